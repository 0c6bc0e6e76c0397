/*
 * Plain data holder pairing a name and url with a boolean flag.
 */
package in.opinionated.app.pojo;

public final class SimpleItemBean {
    public boolean flag;
    public String url;
    public String mName;
}
