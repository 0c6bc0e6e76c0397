/*
 * Handles the cancel button by clearing the tweet text and brief, hiding the detail pane and
 * showing the compose area again. It writes the activity's package-visible fields directly.
 */
package in.opinionated.app.twitterinteraction;

import android.view.View;

final class ResetComposeListener implements View.OnClickListener {
    ResetComposeListener(in.opinionated.app.twitterinteraction.MainActivity activity) {this.activity =activity ;}

    final MainActivity activity;

    @Override
    public final void onClick(View view) {
        this.activity.tweetInput.setText("");
        this.activity.briefText.setText("");
        this.activity.detailLayout.setVisibility(View.GONE);
        this.activity.composeLayout.setVisibility(View.VISIBLE);
    }



}
