/*
 * Plain data holder for one answer choice, with public string fields.
 */
package in.opinionated.app.pojo;

public final class ChoiceBean {
    public String code;
    public String text;
    public String value;
}
