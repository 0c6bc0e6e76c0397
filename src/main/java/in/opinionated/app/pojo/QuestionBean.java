/*
 * Plain data holder for one survey question and its list of answer choices. The question's
 * attributes are kept as strings with public fields.
 */
package in.opinionated.app.pojo;

import java.util.ArrayList;

public final class QuestionBean {
    public String base;
	public ArrayList<ChoiceBean> choices;

	public String questionOrder;
	public String questionId;
	public String question;
	public String randomize;
	public String other;
	public String extra;
	public String none;
	public String notSure;
	public String decline;
	public String responseType;

    @Override
    public final String toString() {
        // Builds a one-line summary for logging. It leaves out the choices list and the extra
        // field, so two questions that differ only there print the same.
        return "QuestionBean{questionId='" + questionId + "', question='" + question
                + "', questionOrder='" + questionOrder + "', base='" + base
                + "', responseType='" + responseType + "', randomize='" + randomize + "', other='"
                + other + "', none='" + none + "', notsure='" + notSure + "', decline='" + decline + "'}";
    }
}
