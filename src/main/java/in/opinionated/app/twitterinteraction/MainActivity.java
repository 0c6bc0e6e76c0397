/*
 * Lets a user sign in to Twitter with OAuth, pick an item from a list fetched from the app's
 * server, tweet about it and report the tweet back to the server. The login button starts
 * RequestTokenTask, which opens Main2Activity; the verifier it returns arrives in onActivityResult
 * and goes to AccessTokenTask, which stores the tokens in prefs and starts OpportunityFetchTask to
 * fill the RecyclerView. Tapping a row calls composeOpportunity, and the tweet button runs
 * TweetTask, whose result goes to TweetResultHandler, which starts ReportPostTask. The static
 * twitter and requestToken fields carry state between the two token tasks, so AccessTokenTask
 * relies on RequestTokenTask having run first in the same process.
 */
package in.opinionated.app.twitterinteraction;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import in.opinionated.app.R;
import in.opinionated.app.util.MyAppUtility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.IDs;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

import in.opinionated.app.pojo.NamedRecordBean;

public class MainActivity extends AppCompatActivity {

    /**
     * Overwritten in onCreate from the first two entries of the oauth_keys array; every Twitter
     * client built in this class reads these statics.
     */
    static String consumerKey = "";
    static String consumerSecret = "";
    static String prefsName = "twitter_oauth";

    /**
     * Static so that TweetResultHandler can read the stored tokens and screen name; onCreate
     * assigns it before any listener that reads it can fire.
     */
    static SharedPreferences prefs;
    /**
     * Built by RequestTokenTask and reused by AccessTokenTask to exchange the verifier; TweetTask
     * builds its own client instead.
     */
    private static Twitter twitter;
    /**
     * Kept between the two token tasks because the access token exchange needs the same request
     * token the sign-in page was opened for.
     */
    private static RequestToken requestToken;

    Button loginButton;
    Button tweetButton;
    Button logoutButton;
    EditText tweetInput;
    TextView screenNameLabel;
    TextView tokenLabel;
    RecyclerView recyclerView;
    Button cancelButton;

    /**
     * Returns false when the flag was never stored or was removed by logout. The key must match
     * the spelling AccessTokenTask writes.
     */
    private static boolean isLoggedIn(){
        return prefs.getBoolean("isTwitterLogedIn",false);
    }
    LinearLayout composeLayout;
    LinearLayout detailLayout;
    TextView charCounter;
    String[] consumerKeys;

    ProgressBar progressBar;

    /**
     * Comes from the opId intent extra and is sent as opid in every fetch and report; it is null
     * when the caller supplies none.
     */
    String opportunityId;
    /**
     * Written by TweetTask on its background thread and read by TweetResultHandler on the UI
     * thread for the report.
     */
    String followerCount;
    ItemAdapter adapter;
    /**
     * Backing list shared with adapter. OpportunityFetchTask replaces its rows and ReportPostTask
     * removes one, each followed by notifyDataSetChanged.
     */
    List<NamedRecordBean> opportunities;
    /**
     * Set when a row is tapped. TweetResultHandler reads its name and id, and ReportPostTask
     * removes it from the list and resets it to null.
     */
    NamedRecordBean selectedOpportunity;
    TextView briefText;

    /**
     * Holds "@" plus the screen name, set either from prefs at startup or from the fresh access
     * token, and shown by composeOpportunity.
     */
    String screenName;

    @Override
    public void onCreate(Bundle savedStates) {
        super.onCreate(savedStates);
        setContentView(R.layout.activity_main);


        Intent i = getIntent();
        opportunityId=i.getStringExtra("opId");
        String opTitle=i.getStringExtra("title");
        // Falls back to the compose string resource when the caller passes no title.
        if(opTitle==null){
            opTitle=getResources().getString(R.string.compose);
        }
        Toolbar toolbar=(Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(opTitle);
        setSupportActionBar(toolbar);
        getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Index 0 is taken as the consumer key and index 1 as the secret, so the array needs at
        // least two entries.
        consumerKeys = getResources().getStringArray(R.array.oauth_keys);
        consumerKey=consumerKeys[0];
        consumerSecret=consumerKeys[1];
        if (consumerKey.trim().length() == 0 || consumerSecret.trim().length() == 0) {
            Toast.makeText(this, "Please set your twitter oauth tokens first!", Toast.LENGTH_SHORT).show();
            // Returns before any view is looked up or listener attached, so with blank keys the
            // layout shows but none of its buttons respond.
            return;
        }
        loginButton = (Button) findViewById(R.id.loginButton);
        tweetButton=(Button)findViewById(R.id.tweetButton);
        logoutButton=(Button)findViewById(R.id.logoutButton);
        tweetInput=(EditText)findViewById(R.id.tweetInput);
        screenNameLabel=(TextView)findViewById(R.id.screen_name);
        tokenLabel=(TextView)findViewById(R.id.tokenLabel);
        cancelButton=(Button)findViewById(R.id.cancelButton);
        detailLayout=(LinearLayout)findViewById(R.id.detail);
        composeLayout=(LinearLayout)findViewById(R.id.compose_area);
        briefText=(TextView)findViewById(R.id.brief);
        charCounter=(TextView)findViewById(R.id.char_count);

        // The compose area stays hidden until a login is confirmed, either by the stored flag
        // below or by AccessTokenTask.
        composeLayout.setVisibility(View.GONE);

        progressBar=(ProgressBar)findViewById(R.id.progress_bar);
        recyclerView =(RecyclerView)findViewById(R.id.opportunities);
        opportunities = new ArrayList<>();
        adapter = new ItemAdapter(this,opportunities);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // Reports only single taps as handled, so the item touch listener below can tell a tap on
        // a row from a scroll.
        final GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });

        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // child is null when the touch falls between rows. The adapter position indexes
                // straight into opportunities because the adapter was built on that same list.
                View child = rv.findChildViewUnder(e.getX(),e.getY());
                if(child!=null && gestureDetector.onTouchEvent(e)){
                    int position = rv.getChildAdapterPosition(child);
                    selectedOpportunity = opportunities.get(position);
                    composeOpportunity(selectedOpportunity);
                    return true;
                }
                return false;
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

                Log.v("TAG","Child doesnot want to process");

            }
        });





        // Shared Preferences
        prefs = getApplicationContext().getSharedPreferences(
                "MyPref", MODE_PRIVATE);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a stored login this starts the OAuth flow. Otherwise it reuses the
                // stored token and fetches the list directly.
                if(!isLoggedIn()){
                    new RequestTokenTask().execute();
                }else{


                    String oAuthToken=prefs.getString("oauth_token",null);
                    String loggedInUser=prefs.getString("logged_in_user", null);

                    if(oAuthToken!=null){
                        loginButton.setVisibility(View.GONE);
                        // Unlike the startup fetch below, this request carries only opid and has
                        // no method entry.
                        HashMap<String,String> myParams = new HashMap<String, String>();
                        myParams.put("opid",opportunityId);
                        new OpportunityFetchTask(myParams).execute();
                    }
                }
            }
        });

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes both tokens and the login flag but keeps logged_in_user. commit writes
                // synchronously, so isLoggedIn already reads false when this handler returns.
                SharedPreferences.Editor editor =prefs.edit();
                editor.remove("oauth_token");
                editor.remove("oauth_token_secret");
                editor.remove("isTwitterLogedIn");
                editor.commit();
                logoutButton.setVisibility(View.GONE);
                tweetButton.setVisibility(View.GONE);
                tweetInput.setVisibility(View.GONE);
                screenNameLabel.setVisibility(View.GONE);
                tokenLabel.setText("");
                tokenLabel.setVisibility(View.GONE);
                // Only the login button comes back; the list and compose area keep their current
                // state.
                loginButton.setVisibility(View.VISIBLE);
            }
        });

        MyAppUtility.getInstance().applyTypeface(tweetInput);
        tweetInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int changed, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int added) {
                // The counter shows characters typed, not characters left, and turns red from 130
                // on. For example, 129 characters leave 11 and stay black, while 130 leave 10 and,
                // since the test is <=10, turn red.
                int count = text.length();
                int charsLeft= 140-count;
                if(charsLeft<=10){
                    charCounter.setTextColor(Color.RED);
                }else{
                    charCounter.setTextColor(Color.BLACK);
                }
                charCounter.setText(String.valueOf(count));
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }

        });
        tweetButton.setOnClickListener(new  View.OnClickListener() {

            // Appends a space and the current time in milliseconds to the typed text, so repeated
            // texts are never identical. The button then stays disabled until TweetResultHandler
            // re-enables it, which it does only when a status came back.
            @Override
            public void onClick(View view) {
                // Call Twitter AsyncTask
                new TweetTask().execute(new String[]{tweetInput.getText().toString()+" "+System.currentTimeMillis()});
                tweetButton.setEnabled(false);
            }
        });

        // Check if loggedin or not
        if(isLoggedIn()){
            // At startup with a stored login, this shows the compose area and fetches the list
            // with method getReports plus opid.
            composeLayout.setVisibility(View.VISIBLE);

            String oAuthToken=prefs.getString("oauth_token",null);
            String loggedInUser=prefs.getString("logged_in_user", null);

            if(oAuthToken!=null){
                loginButton.setVisibility(View.GONE);
                // The screen name comes from logged_in_user, which logout keeps.
                this.screenName = "@"+loggedInUser;
                // fetch opportunity data here
                HashMap<String,String> myParams = new HashMap<String, String>();
                myParams.put("method","getReports");
                myParams.put("opid",opportunityId);
                new OpportunityFetchTask(myParams).execute();
            }
        }

    }

    /**
     * Switches from the compose area to the detail pane for the tapped row. It shows the item's
     * url field, which OpportunityFetchTask fills from the JSON brief value, and wires the cancel
     * button to return to composing.
     */
    private void composeOpportunity(NamedRecordBean opportunity) {
        detailLayout.setVisibility(View.VISIBLE);
        composeLayout.setVisibility(View.GONE);
        screenNameLabel.setText(this.screenName);

        MyAppUtility.getInstance().applyTypeface(briefText);
        briefText.setText(opportunity.url);
        cancelButton.setOnClickListener(new ResetComposeListener(this));

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any RESULT_OK reply, whatever its requestCode, is taken to be the Main2Activity reply
        // carrying oauth_verifier. A sign-in left with the back button returns RESULT_CANCELED and
        // does nothing here.
        if (resultCode == RESULT_OK) {
            String verifier = data.getExtras().getString("oauth_verifier");
            // Getting oAuth authentication token
            new AccessTokenTask().execute(new String[]{verifier});
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    // Fetch Request Token
    public final class RequestTokenTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {
            return requestToken();
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A null result, which happens when the request token call failed on the first
            // attempt, leaves the screen unchanged.
            RequestToken requestToken = (RequestToken)result;
            super.onPostExecute(requestToken);
            if (requestToken != null) {
                Intent webViewIntent = new Intent(MainActivity.this,Main2Activity.class);
                webViewIntent.putExtra(Main2Activity.EXTRA_URL,requestToken.getAuthenticationURL());
                // The sign-in page opens in Main2Activity, whose verifier comes back through
                // onActivityResult.
                startActivityForResult(webViewIntent, 1001);
            }
        }
        // Fetch Request Token
        private RequestToken requestToken() {
            // Builds a fresh client from the consumer key and secret on every login attempt and
            // publishes it in the static twitter field for AccessTokenTask.
            ConfigurationBuilder builder = new ConfigurationBuilder();
            builder.setOAuthConsumerKey(MainActivity.consumerKey);
            builder.setOAuthConsumerSecret(MainActivity.consumerSecret);
            Configuration configuration = builder.build();
            twitter = new TwitterFactory(configuration).getInstance();
            try {
                // This callback address is the one OAuthRedirectClient looks for, so the two
                // strings must stay identical for the verifier to be captured. On TwitterException
                // the static field keeps its previous value, and that value is returned.
                MainActivity.requestToken = twitter.getOAuthRequestToken("http://oauth-callback.example");
            } catch (TwitterException e) {
                e.printStackTrace();
            }
            return MainActivity.requestToken;
        }
    }

    // Fetch Access Token
    public final class AccessTokenTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {
            // params is the String[] given to execute, and its first element is the verifier.
            return accessToken(((String[])params));
        }

        @Override
        protected final void onPostExecute(Object result) {
            AccessToken accessToken = (AccessToken)result;
            super.onPostExecute(accessToken);
            // A null token means the exchange failed; nothing is then stored and the screen stays
            // as it is.
            if (accessToken != null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("oauth_token",accessToken.getToken());
                editor.putString("oauth_token_secret",accessToken.getTokenSecret());
                editor.putString("logged_in_user",accessToken.getScreenName());
                editor.putBoolean("isTwitterLogedIn", true);
                // commit is synchronous, so isLoggedIn is already true before the fetch below
                // starts.
                editor.commit();
                Log.e("Twitter OAuth Token", "> received");
                loginButton.setVisibility(View.GONE);
                composeLayout.setVisibility(View.VISIBLE);
                MainActivity.this.screenName = "@"+accessToken.getScreenName();
                // fetch opportunity data here
                HashMap<String,String> myParams = new HashMap<String, String>();
                myParams.put("opid",opportunityId);
                new OpportunityFetchTask(myParams).execute();
            }
        }
        // Fetch Access Token
        private AccessToken accessToken(String[] strings) {
            AccessToken accessToken = null;
            String verifier = strings[0];
            try {
                // Uses the static client and request token left by RequestTokenTask. Any exception
                // is caught and logged, and null is returned.
                accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
                Log.v("TAG","Access token received");
            } catch (Exception e) {
                Log.e("Twitter Login Failed",  e.getMessage());
            }
            return accessToken;
        }
    }

    // Update tweet
    public final class TweetTask extends AsyncTask {

        /**
         * Exposed so TweetResultHandler can reach the activity's views and fields through the
         * task.
         */
        final MainActivity activity = MainActivity.this;

        @Override
        protected final Object doInBackground(Object[] params) {
            return updateTweet(((String[])params));
        }
        @Override
        protected final void onPostExecute(Object result) {
            twitter4j.Status status = (twitter4j.Status)result;
            // onPostExecute already runs on the UI thread, so runOnUiThread runs the handler at
            // once; a null status is passed on as well.
            MainActivity.this.runOnUiThread(new TweetResultHandler(this,status));
        }
        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
        }
        /**
         * Builds a client from the consumer keys plus the stored access token and secret. It then
         * reads one page of follower IDs, records its size in followerCount, looks up each
         * follower in turn and finally posts msg. A TwitterException at any of these steps returns
         * null, so a failed follower call also means no tweet is posted.
         */
        private twitter4j.Status updateTweet(String[] strings) {
            twitter4j.Status response = null;
            String msg = strings[0];
            try {
                ConfigurationBuilder builder = new ConfigurationBuilder();
                builder.setOAuthConsumerKey(consumerKey);
                builder.setOAuthConsumerSecret(consumerSecret);
                // Access Token
                String access_token = prefs.getString("oauth_token", null);
                // Access Token Secret
                String access_token_secret = prefs.getString("oauth_token_secret", null);
                AccessToken accesstoken = new AccessToken(access_token,  access_token_secret);
                Twitter twitter = new TwitterFactory(builder.build()).getInstance(accesstoken);
                // Cursor -1 asks for the first page only, so followerCount is the size of that
                // page rather than necessarily the full follower total.
                IDs ids =twitter.getFollowersIDs(-1L);

                long followers[]=ids.getIDs();
                Log.v("TAG","Followers Count :"+followers.length);
                followerCount =followers.length+"";
                for(long followerId: followers){
                    User user=twitter.showUser(followerId);
                }

                response = twitter.updateStatus(msg);

            } catch (TwitterException e) {
                // Error in updating status
                response  = null;
            }
            return response;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            // The Up arrow just finishes this screen with a fade-out exit animation instead of
            // navigating to a parent.
            MainActivity.this.finish();
            overridePendingTransition(0,R.anim.abc_fade_out);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public final class OpportunityFetchTask extends AsyncTask {

        /**
         * Records the HTTP status of the last request; it is 0 when the connection failed before a
         * status was read.
         */
        int responseCode =0;
        HashMap<String, String> params;
        /**
         * Response lines are appended without separators, which is enough for the single JSON
         * array expected here.
         */
        StringBuffer responseBody = new StringBuffer("");
        public OpportunityFetchTask(HashMap<String,String> postParams){
            this.params=postParams;
        }


        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the request, so the progress bar is visible while
            // postRequest blocks.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected final Object doInBackground(Object[] params1) {
            return this.postRequest();
        }

        @Override
        protected final void onPostExecute(Object result) {
            // true only when the server answered HTTP 200; network errors give false.
            Boolean status = (Boolean)result;
            MainActivity.this.progressBar.setVisibility(View.GONE);
            MainActivity.this.recyclerView.setVisibility(View.VISIBLE);

            // Parses only a successful, non-empty body. It expects a top-level JSON array of
            // objects with id, brief, name, hashtag and handle; brief goes into url, hashtag into
            // type and handle into description. A missing key throws JSONException, which stops
            // the loop and is printed.
            if(status && responseBody!=null && !responseBody.toString().equalsIgnoreCase("")){

                try {
                    JSONArray array = new JSONArray(responseBody.toString());
                    // a fetch after logging in again replaces the list instead of adding to it
                    MainActivity.this.opportunities.clear();
                    for(int i=0 ;i<array.length();i++){
                        JSONObject jsonObject=array.getJSONObject(i);
                        NamedRecordBean opportunity = new NamedRecordBean();
                        opportunity.id = jsonObject.getString("id");
                        opportunity.url = jsonObject.getString("brief");
                        opportunity.name = jsonObject.getString("name");
                        opportunity.type = jsonObject.getString("hashtag");
                        opportunity.description = jsonObject.getString("handle");
                        MainActivity.this.opportunities.add(opportunity);
                    }
                    MainActivity.this.adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }

        }


        /**
         * POSTs the params form-encoded in UTF-8 to the MyAppUtility host plus the
         * user_reports_service path. It reads the body only on HTTP 200 and returns true only in
         * that case; an IOException is logged and gives false.
         */
        private Boolean postRequest() {
            Boolean result = false;
            try {
                MyAppUtility appUtility = MyAppUtility.getInstance();
                String webMethod = appUtility.getResources().getString(R.string.user_reports_service);
                String urlStr = "http://"+appUtility.getHost()+webMethod;
                URL url = new URL(urlStr);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                String encodedParams = MyAppUtility.getInstance().encodeParams(params);
                // drop a trailing '&' left by the encoder
                String lastChar = encodedParams.substring(encodedParams.length()-1);
                // For example, "opid=7&method=getReports&" becomes "opid=7&method=getReports",
                // while a string without the trailing '&' is left as it is.
                if(lastChar.equalsIgnoreCase("&")){
                    encodedParams = encodedParams.substring(0,encodedParams.length()-1);
                }
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(encodedParams);
                writer.flush();
                writer.close();

                os.close();

                // getResponseCode sends the request and waits for the reply. Any status other than
                // 200 leaves result false and responseBody empty.
                responseCode=urlConnection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br=new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    while ((line=br.readLine()) != null) {
                        responseBody.append(line);
                    }
                    br.close();
                    result = true;
                }
                urlConnection.disconnect();

            } catch(IOException e) {
                Log.v("Message", e.getMessage());
                e.printStackTrace();
            }


            return result;
        }

        @Override
        protected final void onProgressUpdate(Object[] values) {
            super.onProgressUpdate((Integer[])values);
        }
    }


    /**
     * Reports a posted tweet to the report_insert_service path. Its request code matches
     * OpportunityFetchTask's postRequest except for the service path; only the result handling
     * differs.
     */
    public final class ReportPostTask extends AsyncTask {

        int responseCode =0;
        HashMap<String, String> params;
        StringBuffer responseBody = new StringBuffer("");
        public ReportPostTask(HashMap<String,String> postParams){
            this.params=postParams;
        }


        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected final Object doInBackground(Object[] params1) {
            return this.postRequest();
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The UI updates below happen whether or not the POST succeeded: the detail pane
            // closes, the tweeted item leaves the list, the selection is cleared and the compose
            // area reappears.
            Boolean status = (Boolean)result;
            MainActivity.this.progressBar.setVisibility(View.GONE);
            MainActivity.this.recyclerView.setVisibility(View.VISIBLE);
            detailLayout.setVisibility(View.GONE);
            MainActivity.this.opportunities.remove(MainActivity.this.selectedOpportunity);
            MainActivity.this.adapter.notifyDataSetChanged();
            MainActivity.this.selectedOpportunity = null;
            composeLayout.setVisibility(View.VISIBLE);
            if(status && responseBody!=null && !responseBody.toString().equalsIgnoreCase("")){

            }

        }


        /**
         * Returns true only on HTTP 200. The response body is collected, but onPostExecute does
         * nothing with it.
         */
        private Boolean postRequest() {
            Boolean result = false;
            try {
                MyAppUtility appUtility = MyAppUtility.getInstance();
                String webMethod = appUtility.getResources().getString(R.string.report_insert_service);
                String urlStr = "http://"+appUtility.getHost()+webMethod;
                URL url = new URL(urlStr);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                String encodedParams = MyAppUtility.getInstance().encodeParams(params);
                // drop a trailing '&' left by the encoder
                String lastChar = encodedParams.substring(encodedParams.length()-1);
                if(lastChar.equalsIgnoreCase("&")){
                    encodedParams = encodedParams.substring(0,encodedParams.length()-1);
                }
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(encodedParams);
                writer.flush();
                writer.close();

                os.close();

                responseCode=urlConnection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br=new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    while ((line=br.readLine()) != null) {
                        responseBody.append(line);
                    }
                    br.close();
                    result = true;
                }
                urlConnection.disconnect();

            } catch(IOException e) {
                e.printStackTrace();
            }


            return result;
        }

        @Override
        protected final void onProgressUpdate(Object[] values) {
            super.onProgressUpdate((Integer[])values);
        }
    }

}
