/*
 * Plain data holder for a survey: an ordered list of its questions.
 */
package in.opinionated.app.pojo;

import java.util.ArrayList;

public final class SurveyBean {
	public ArrayList<QuestionBean> questions;
}
