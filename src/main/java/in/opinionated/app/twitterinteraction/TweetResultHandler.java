/*
 * Runs on the UI thread once TweetTask finishes. When a status came back, it re-enables the tweet
 * button and shows the tweet ID. When that ID is positive, it sends ReportPostTask a report with
 * the stored tokens, screen name, follower count, selected item and tweet text. A null status from
 * a failed post changes nothing and leaves the tweet button disabled.
 */
package in.opinionated.app.twitterinteraction;

import android.widget.Toast;


import java.util.HashMap;

import twitter4j.Status;

final class TweetResultHandler implements Runnable{
    final MainActivity.TweetTask tweetTask;
    final Status status;

    TweetResultHandler(MainActivity.TweetTask tweetTask,Status status){
        this.tweetTask=tweetTask;
        this.status=status;
    }
    @Override
    public final void run() {

        if(status !=null){
            tweetTask.activity.tweetButton.setEnabled(true);
            Toast.makeText(tweetTask.activity.getApplicationContext(),"Status tweeted successfully "+status.getId(),Toast.LENGTH_SHORT).show();
            if(status.getId()>0){
                String oAuthToken= MainActivity.prefs.getString("oauth_token",null);
                String oAuthTokenSecret=MainActivity.prefs.getString("oauth_token_secret", null);
                String loggedInUser=MainActivity.prefs.getString("logged_in_user", null);
                HashMap<String,String> myParams = new HashMap<>();
                myParams.put("opid",tweetTask.activity.opportunityId);
                myParams.put("tweetid",status.getId()+"");
                myParams.put("accesstoken",oAuthToken);
                myParams.put("accesstokensecret", oAuthTokenSecret);
                myParams.put("handle", loggedInUser);
                myParams.put("followercount", tweetTask.activity.followerCount);
                // selectedOpportunity is set when a row is tapped, and ReportPostTask clears it
                // only after this report has been sent.
                myParams.put("appname",tweetTask.activity.selectedOpportunity.name);
                myParams.put("opportunityid",tweetTask.activity.selectedOpportunity.id);
                myParams.put("tweettext",tweetTask.activity.tweetInput.getText().toString());
                // ReportPostTask is an inner class of MainActivity, so it is created through the
                // activity instance.
                tweetTask.activity.new ReportPostTask(myParams).execute();
            }
            tweetTask.activity.tweetInput.setText("");

        }

    }
}
