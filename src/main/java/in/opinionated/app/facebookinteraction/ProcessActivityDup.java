/*
 * Runs a sign-in screen that logs the user in with Facebook or Google, posts the resulting
 * identity to the app's session URL over HTTPS on a background AsyncTask, and on an accepted reply
 * opens TermsAndConditions with a LoggedInUser. Facebook identity comes from a Graph "me" request,
 * made at once in onCreate when a token already exists, or after the login button succeeds; Google
 * identity comes from the sign-in intent (via onActivityResult) or from silent sign-in in onStart,
 * and both feed handleSignInResult. Each path fills a parameter map, shows the progress views and
 * starts a login task, cancelling any earlier task of the same kind; the task's onPostExecute
 * hides the progress views again. A 5xx reply stores maintenance mode as "true" and finishes, and
 * onResume finishes the screen whenever that stored flag reads "true". The Graph callbacks write
 * userName and facebookId into activity fields, which FacebookLoginTask reads only when it
 * completes.
 */
package in.opinionated.app.facebookinteraction;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import in.opinionated.app.R;
import in.opinionated.app.pojo.LoggedInUser;
import in.opinionated.app.util.MyAppUtility;
import in.opinionated.app.ux.TermsAndConditions;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AdditionalApi;

public class ProcessActivityDup extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {

    AccessTokenTracker accessTokenTracker;
    /**
     * Token captured in onCreate; the first Graph callback reads this field when it runs, not a
     * copy taken at request time.
     */
    AccessToken accessToken;
    ProfileTracker profileTracker;
    private LoginButton facebookLoginButton;
    ProgressBar progressBar;
    ImageView profileImage;
    TextView titleText;
    TextView subtitleText;
    LinearLayout progressContainer;

    /**
     * Holds the latest Facebook login task; starting a new one cancels the previous one, so a
     * stale reply never reaches onPostExecute, which AsyncTask skips for cancelled tasks.
     */
    FacebookLoginTask facebookLoginTask;
    CallbackManager callbackManager;

    /**
     * Written on the main thread by the Graph callbacks; userName and facebookId are read later by
     * FacebookLoginTask.onPostExecute, so they hold whatever the most recent Graph response set.
     */
    String userName; String userEmail; String facebookId;

    private GoogleApiClient googleApiClient;
    GoogleLoginTask googleLoginTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView because the inflated layout contains a Facebook LoginButton,
        // which needs the SDK initialised first.
        FacebookSdk.sdkInitialize(this.getApplicationContext());
        // Receives the Facebook activity results that onActivityResult forwards, and dispatches
        // them to the LoginButton callback registered below.
        callbackManager = new CallbackManagerImpl();

        setContentView(R.layout.activity_process_modified);
        // Keeps a dialog-styled window from being dismissed by a touch outside it while a login is
        // running.
        this.setFinishOnTouchOutside(false);
        FacebookSdk.setApplicationId(getString(R.string.facebook_app_id));
        //Initialising Widgets
        formLayout          = (LinearLayout) this.findViewById(R.id.activityProcessFormLayout);
        firstNameInput      = (EditText) this.findViewById(R.id.processNameEditText);
        lastNameInput       = (EditText) this.findViewById(R.id.processNameLastEditText);
        facebookLoginButton = (LoginButton) this.findViewById(R.id.login_button);
        mobileInput         = (EditText) this.findViewById(R.id.processMobileEditText);
        submitButton        = (Button) this.findViewById(R.id.processSubmitButton);
        progressContainer   = (LinearLayout) this.findViewById(R.id.processProgressContainer);
        progressBar         = (ProgressBar) this.findViewById(R.id.progressBar);
        profileImage        = (ImageView) this.findViewById(R.id.profile_picture);
        titleText           = (TextView) this.findViewById(R.id.name);
        subtitleText        = (TextView) this.findViewById(R.id.profile_sub_title);
        manualLoginLayout   = (LinearLayout) this.findViewById(R.id.manual_login_layout);
        manualEmailInput    = (EditText) this.findViewById(R.id.manual_login_email_input);
        manualSubmitButton  = (Button) this.findViewById(R.id.manual_login_submit_button);

        // The manual email login section starts hidden; nothing in this class makes it visible
        // again.
        manualLoginLayout.setVisibility(View.GONE);
        //Apply Custom Type Face
        MyAppUtility.getInstance().applyTypeface(titleText);
        MyAppUtility.getInstance().applyTypeface(subtitleText);

        // A non-null token means a Facebook session already exists, so the profile is requested at
        // once without a button tap.
        accessToken = AccessToken.getCurrentAccessToken();
        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged() {

            }
        };
        if(accessToken != null) {
            // The callback runs on the main thread once the Graph response arrives, which is why
            // it can touch the progress views directly.
            GraphRequest request = GraphRequest.newMeRequest(
                    accessToken,
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject object, GraphResponse response) {
                            // The raw token string is forwarded to the server as "fb_access" for
                            // it to check against the Facebook id.
                            String facebookAccessToken = accessToken.getToken();
                            if (object != null) {
                                MyAppUtility.getInstance().log("-------------" + object.toString());
                                // Each field is parsed in its own try, so a missing key leaves
                                // only that field unchanged while the other fields still parse.
                                try {
                                    facebookId = object.getString("id");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    userName = object.getString("name");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    userEmail = object.getString("email");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // With no "email" in the response, the field keeps its previous
                                // value, which is null on first use, so the Facebook id replaces
                                // it; for example id "123" with no email sends email "123".
                                if (userEmail == null) {
                                    userEmail = facebookId;
                                }

                                // Request body sent to the session URL; "verified" is always "1"
                                // because the identity was vouched for by Facebook.
                                HashMap<String, String> dataObject = new HashMap<>();
                                dataObject.put("method", "loginFB");
                                dataObject.put("email", userEmail);
                                dataObject.put("verified", "1");
                                dataObject.put("fb_id", facebookId);
                                dataObject.put("fb_access", facebookAccessToken);

                                // Progress is shown before the task starts and hidden in the
                                // task's onPostExecute; if the executor rejects the task, nothing
                                // hides it again.
                                progressContainer.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.VISIBLE);
                                if (facebookLoginTask != null && !facebookLoginTask.isCancelled()) {
                                    facebookLoginTask.cancel(true);
                                }
                                facebookLoginTask = new FacebookLoginTask(dataObject);
                                try {
                                    // THREAD_POOL_EXECUTOR lets this request run alongside other
                                    // AsyncTasks instead of queueing behind them on the default
                                    // serial executor.
                                    facebookLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } catch (RejectedExecutionException e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    });
            Bundle parameters = new Bundle();
            // Graph returns only the listed fields, and "email" appears only when the user granted
            // that permission and has an address on file.
            parameters.putString("fields", "id,name,link,gender,email");
            request.setParameters(parameters);
            request.executeAsync();
        }
        // Anonymous subclass with no overrides, so it reacts to no token changes.
        accessTokenTracker = new AccessTokenTracker() {
        };


        //LoginButton Related Initialisation
        facebookLoginButton = (LoginButton) this.findViewById(R.id.login_button);
        // "email" has to be requested here for the Graph response to carry the email field read
        // below.
        facebookLoginButton.setReadPermissions(Arrays.asList("public_profile", "email"));
        facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                // The final local shadows the field, so this callback sends the token from the
                // fresh login result rather than the one cached at startup.
                final AccessToken accessToken = result.getAccessToken();
                GraphRequest request = GraphRequest.newMeRequest(
                        result.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                // A null object means the Graph request failed; then nothing is
                                // sent and no progress is shown.
                                if (object != null) {
                                    String facebookAccessToken = null;
                                    if(accessToken != null){
                                        facebookAccessToken = accessToken.getToken();
                                    }
                                    MyAppUtility.getInstance().log("GraphResponse: " + "-------------" + object.toString());
                                    try {
                                        facebookId = object.getString("id");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        userName = object.getString("name");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // Unlike the startup path, the fallback here runs inside the
                                    // catch, so a missing email always becomes the Facebook id
                                    // even when an earlier email was stored.
                                    try {
                                        userEmail = object.getString("email");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        userEmail = facebookId;
                                    }

                                    HashMap<String, String> dataObject = new HashMap<>();
                                    dataObject.put("method", "loginFB");
                                    dataObject.put("email", userEmail);
                                    dataObject.put("verified", "1");
                                    dataObject.put("fb_id", facebookId);
                                    dataObject.put("fb_access", facebookAccessToken);

                                    progressContainer.setVisibility(View.VISIBLE);
                                    progressBar.setVisibility(View.VISIBLE);
                                    if (facebookLoginTask != null && !facebookLoginTask.isCancelled()) {
                                        facebookLoginTask.cancel(true);
                                    }
                                    facebookLoginTask = new FacebookLoginTask(dataObject);
                                    try {
                                        facebookLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    } catch (RejectedExecutionException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        });
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,name,link,gender,email");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
            }

            // Cancel and error leave the screen as it is; errors are only logged.
            @Override
            public void onError(FacebookException facebookException) {
                MyAppUtility.getInstance().log("Login Failure " + facebookException);
            }
        });



        //Initialise google signIn
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // Build an API client with access to the Google Sign-In API and the
        // options specified by gso.
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                    }
                })
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addApi(AdditionalApi.API)
                .build();
        SignInButton signInButton = (SignInButton) findViewById(R.id.sign_in_button);
        signInButton.setSize(SignInButton.SIZE_STANDARD);

        // Matches the button's scopes to the options the client was built with.
        signInButton.setScopes(gso.getScopeArray());

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result comes back through onActivityResult under RC_SIGN_IN.
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
                startActivityForResult(signInIntent, RC_SIGN_IN);
            }
        });

    }

    /**
     * Request code that separates the Google sign-in result from Facebook results in
     * onActivityResult.
     */
    private static final int RC_SIGN_IN = 9001;
    private Button submitButton;

    /**
     * Called from onActivityResult and from onStart's silent sign-in; a null or unsuccessful
     * result is ignored without any message. The account is posted through the same "loginFB"
     * method as Facebook, with the email in both "email" and "fb_id" and no "fb_access" key, e.g.
     * {method=loginFB, email=a@b, verified=1, fb_id=a@b}.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        if (result != null && result.isSuccess()) {
            MyAppUtility.getInstance().log("handleSignInResult:" + result.isSuccess());
            GoogleSignInAccount acct = result.getSignInAccount();

            HashMap<String, String> rRegistrationDict = new HashMap<>();
            rRegistrationDict.put("method", "loginFB");
            rRegistrationDict.put("email", acct.getEmail());
            rRegistrationDict.put("verified", "1");
            rRegistrationDict.put("fb_id", acct.getEmail());

            progressContainer.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            // Without a network the progress views are hidden at once and no request is made.
            if (MyAppUtility.getInstance().isNetworkAvailable(ProcessActivityDup.this)) {
                if(googleLoginTask != null && !googleLoginTask.isCancelled()){
                    googleLoginTask.cancel(true);
                }
                googleLoginTask = new GoogleLoginTask(acct, rRegistrationDict);
                try {
                    googleLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (RejectedExecutionException e) {
                    e.printStackTrace();
                }
            } else {
                progressContainer.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }

        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from the Google sign-in intent
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }else{
            // Every other request code goes to the Facebook callback manager, which ignores codes
            // that are not its own.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void onStart() {
        super.onStart();

        // Runs on every onStart, so a previously signed-in Google account logs in without a tap
        // each time the screen becomes visible; a repeated start cancels the earlier Google task
        // in handleSignInResult.
        OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(googleApiClient);
        if (opr.isDone()) {
            // A cached sign-in result is available immediately.
            Log.d("TAG", "Got cached sign-in");
            // A result that is already done is handled synchronously, before onStart returns.
            GoogleSignInResult result = opr.get();
            handleSignInResult(result);
        } else {
            // Otherwise wait for the silent sign-in to complete.
            opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                @Override
                public void onResult(GoogleSignInResult googleSignInResult) {
                    handleSignInResult(googleSignInResult);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Visible progress means a login request was started and had not completed, and only in
        // that case is the Google account signed out; the isConnected check is needed because the
        // auto-managed client may already have disconnected.
        if(progressContainer != null && progressContainer.getVisibility() == View.VISIBLE){
            if (googleApiClient != null && googleApiClient.isConnected()) {
                Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {

                    }
                });
            }
        }
        // Cancelling both tasks stops their onPostExecute from touching views or starting
        // activities after the screen is gone.
        if(googleLoginTask != null && !googleLoginTask.isCancelled()){
            googleLoginTask.cancel(true);
        }
        if(facebookLoginTask != null && !facebookLoginTask.isCancelled()){
            facebookLoginTask.cancel(true);
        }
    }
    private LinearLayout formLayout;
    private EditText firstNameInput;
    private EditText lastNameInput;
    private EditText mobileInput;
    private LinearLayout manualLoginLayout;
    private EditText manualEmailInput;
    private Button manualSubmitButton;

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with deactivateApp in onPause so Facebook app events record each time the screen
        // is in use.
        AppEventsLogger.activateApp(this);
        // Checked on every resume: the stored value "true" in any letter case closes the screen,
        // while null or any other value lets it stay.
        String maintenance_mode = MyAppUtility.getInstance().readString("DBPerfsFile", "maintainc_mode");
        if(maintenance_mode != null && maintenance_mode.equalsIgnoreCase("true")){
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        //Log app closed event
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Only logs; connection failures from the auto-managed client are routed to the separate
        // listener passed in onCreate.
        Log.d("TAG", "onConnectionFailed:" + connectionResult);
    }



    /**
     * Posts the Google identity on a worker thread; doInBackground returns the Boolean from
     * sendLoginRequest, while responseBody and responseCode are written on the worker and read in
     * onPostExecute on the main thread, which AsyncTask makes visible across threads.
     */
    public final class GoogleLoginTask extends AsyncTask {
        StringBuffer responseBody = new StringBuffer("");
        /**
         * Stays 0 when the connection fails before a status arrives, so such failures never count
         * as a 5xx reply.
         */
        int responseCode;
        GoogleSignInAccount mAccount;
        HashMap<String, String> requestParams;

        public GoogleLoginTask(GoogleSignInAccount acc, HashMap<String, String> params){
            requestParams = params;
            mAccount = acc;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return sendLoginRequest();
        }

        @Override
        protected void onPostExecute(Object result) {
            // sendLoginRequest returns only the literals true or false, so the cast and unboxing
            // always receive a Boolean.
            Boolean booleanResult = (Boolean) result;
            progressContainer.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);

            if (booleanResult) {
                // An empty body after a 200 ends the flow quietly with the progress hidden and the
                // screen still open.
                if (responseBody != null && !responseBody.toString().equalsIgnoreCase("")) {
                    try {
                        JSONObject rootObject = new JSONObject(responseBody.toString());
                        // Expects a reply shaped like {"Success":"logged in","0":{"op_id":...}};
                        // "registered" is accepted the same way, and any other value leaves the
                        // user on this screen.
                        String loginSuccess = rootObject.getString("Success");
                        if(loginSuccess.equalsIgnoreCase("logged in") || loginSuccess.equalsIgnoreCase("registered")){
                            JSONObject successContent = rootObject.getJSONObject("0");
                            // Reading op_id makes its presence required: if "0" or "op_id" is
                            // missing, a JSONException skips the navigation below.
                            String newlyCreatedMobileNo = successContent.getString("op_id");

                            String accountName = mAccount.getEmail();
                            String userName = mAccount.getDisplayName();
                            Uri profilePictureUri = mAccount.getPhotoUrl();
                            // The Google account id goes into a local that shadows the activity
                            // field of the same name.
                            String facebookId = mAccount.getId();
                            MyAppUtility.getInstance().log("Profile Url X: "+profilePictureUri);
                            // The photo URL and display name are saved only when Google supplies
                            // them, so earlier saved values survive an account without them.
                            if(profilePictureUri != null) {
                                MyAppUtility.getInstance().savePreference("DBPerfsFile"
                                        , "userLoggedInGPlusProfile"
                                        , profilePictureUri.toString()
                                );
                            }
                            if(userName != null) {
                                MyAppUtility.getInstance().savePreference("DBPerfsFile"
                                        , "loggedInUserName"
                                        , userName
                                );
                            }

                            // Passed as an intent extra, so LoggedInUser must be Parcelable or
                            // Serializable.
                            LoggedInUser user = new LoggedInUser("true", "google", accountName, userName, facebookId);
                            Intent processActivityIntent = new Intent(ProcessActivityDup.this, TermsAndConditions.class);
                            processActivityIntent.putExtra("loggedInUser", user);
                            ProcessActivityDup.this.startActivity(processActivityIntent);
                            // Finishing removes this screen from the back stack once the next one
                            // is launched.
                            finish();

                        }
                    } catch (JSONException exception) {
                        exception.printStackTrace();
                    }
                }
            } else {
                // Only 5xx codes switch maintenance mode on and close the screen; 4xx codes, I/O
                // failures and cancellation leave the user here to try again.
                if (responseCode >= 500) {
                    // set maintain mode to true
                    MyAppUtility.getInstance().setMaintenanceMode("true");
                    finish();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            super.onProgressUpdate((Integer[]) values);
        }

        /**
         * Returns true only when the POST gets HTTP 200 and the whole body has been read into
         * responseBody; any other status, an IOException, a certificate or key store exception, or
         * a task cancelled before the start returns false.
         */
        private Boolean sendLoginRequest() {

            try {
                if (!isCancelled()) {
                    String sessionUrl = MyAppUtility.getInstance().getSessionUrl();
                    URL url = new URL(sessionUrl);
                    // openTrustedConnection declares the certificate, algorithm, key store and key
                    // management exceptions caught below.
                    HttpsURLConnection httpAuth = MyAppUtility.getInstance().openTrustedConnection(sessionUrl);
                    httpAuth.setRequestMethod("POST");

                    httpAuth.setDoInput(true);
                    httpAuth.setDoOutput(true);

                    String params = MyAppUtility.getInstance().encodeParams(requestParams);
                    // Drops a trailing "&" left by encodeParams, e.g. "a=1&b=2&" becomes
                    // "a=1&b=2".
                    if (params.substring(params.length() - 1).equalsIgnoreCase("&")) {
                        params = params.substring(0, params.length() - 1);
                    }
                    OutputStream os = httpAuth.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(params);
                    writer.flush();
                    writer.close();
                    os.close();

                    // Only 200 counts as success; any other 2xx code returns false with an empty
                    // body.
                    responseCode = httpAuth.getResponseCode();
                    if (responseCode == HttpsURLConnection.HTTP_OK) {
                        String line;
                        InputStream inputStream = httpAuth.getInputStream();
                        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));

                        // readLine strips line breaks, so a multi-line reply is joined into one
                        // string before JSON parsing.
                        while ((line = br.readLine()) != null) {
                            responseBody.append(line);
                        }
                        br.close();
                        httpAuth.disconnect();
                        return true;
                    } else {

                        return false;
                    }
                }
            } catch (IOException exception) {
                // A stack trace is printed only when the exception carries a non-empty message;
                // either way the result is false.
                String excPtnMsg = exception.getMessage();
                if(excPtnMsg != null && !excPtnMsg.equalsIgnoreCase("")){
                    exception.printStackTrace();
                }
                return false;

            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            }

            // Reached after a certificate or key exception, or when the task was cancelled before
            // sending.
            return false;
        }

    }


    /**
     * Same request and reply protocol as GoogleLoginTask, but built from the map assembled in the
     * Graph callbacks and completed using the activity's userName and facebookId fields.
     */
    public final class FacebookLoginTask extends AsyncTask {
        StringBuffer responseBody = new StringBuffer("");
        int responseCode;
        HashMap<String, String> requestParams;

        public FacebookLoginTask(HashMap<String, String> params){
            requestParams = params;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return sendLoginRequest();
        }

        @Override
        protected void onPostExecute(Object result) {
            // sendLoginRequest returns only true or false, so this cast always succeeds.
            Boolean booleanResult = (Boolean) result;
            progressContainer.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);

            if (booleanResult) {
                if (responseBody != null && !responseBody.toString().equalsIgnoreCase("")) {

                    try {
                        JSONObject rootObject = new JSONObject(responseBody.toString());
                        String successString = "Success";

                        String loginSuccess = rootObject.getString(successString);
                        // Accepts the same two status strings as the Google task; any other value
                        // keeps the user on this screen.
                        if(loginSuccess.equalsIgnoreCase("logged in") || loginSuccess.equalsIgnoreCase("registered")){
                            JSONObject successContent = rootObject.getJSONObject("0");
                            String newlyCreatedMobileNo = successContent.getString("op_id");

                            String newCreatedMobileNo;
                            // In debug mode a fixed test value replaces op_id; otherwise the
                            // server's op_id becomes the user's third LoggedInUser value, the slot
                            // the Google path fills with the email.
                            if(MyAppUtility.getInstance().debugMode){
                                newCreatedMobileNo = "success.user@mail.example";
                            }else {
                                newCreatedMobileNo = newlyCreatedMobileNo;
                            }

                            // userName and facebookId are read here at completion time, so a Graph
                            // response that arrived during the request changes what is passed on.
                            LoggedInUser user = new LoggedInUser("true", "facebook", newCreatedMobileNo, userName, facebookId);
                            Intent intent = new Intent(ProcessActivityDup.this, TermsAndConditions.class);
                            intent.putExtra("loggedInUser", user);
                            ProcessActivityDup.this.startActivity(intent);
                            // An accepted login clears maintenance mode before the screen closes.
                            MyAppUtility.getInstance().setMaintenanceMode("false");
                            finish();
                        }
                    } catch (JSONException exception) {
                        exception.printStackTrace();
                    }
                }
            } else {
                // A 5xx reply switches maintenance mode on and closes the screen; other failures
                // keep the user here with progress hidden.
                if (responseCode >= 500) {
                    // set maintain mode to true
                    MyAppUtility.getInstance().setMaintenanceMode("true");
                    finish();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            super.onProgressUpdate((Integer[]) values);
        }

        private Boolean sendLoginRequest() {

            try {
                if (!isCancelled()) {

                    String sessionUrl = MyAppUtility.getInstance().getSessionUrl();
                    HttpsURLConnection httpAuth = MyAppUtility.getInstance().openTrustedConnection(sessionUrl);
                    httpAuth.setRequestMethod("POST");

                    httpAuth.setDoInput(true);
                    httpAuth.setDoOutput(true);

                    String params = MyAppUtility.getInstance().encodeParams(requestParams);
                    // Trims a trailing "&" only when the encoded string is non-null and non-empty,
                    // e.g. "a=1&" becomes "a=1".
                    if (params != null && params.length() > 0 && params.substring(params.length() - 1).equalsIgnoreCase("&")) {
                        params = params.substring(0, params.length() - 1);
                    }
                    OutputStream os = httpAuth.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(params);
                    writer.flush();
                    writer.close();
                    os.close();

                    responseCode = httpAuth.getResponseCode();
                    MyAppUtility.getInstance().log("FB Login requestion connection code "+responseCode);
                    // Only 200 is treated as success, and any other code returns false with
                    // responseBody left empty.
                    if (responseCode == HttpsURLConnection.HTTP_OK) {
                        String line;
                        InputStream inputStream = httpAuth.getInputStream();
                        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));

                        while ((line = br.readLine()) != null) {
                            responseBody.append(line);
                        }
                        br.close();
                        httpAuth.disconnect();
                        // Any 200 reply clears maintenance mode here, before the body has been
                        // parsed or checked for an accepted status.
                        MyAppUtility.getInstance().setMaintenanceMode("false");
                        return true;
                    } else {

                        return false;
                    }
                }
            } catch (IOException exception) {
                // The message and stack trace are logged, then control falls through to return
                // false.
                MyAppUtility.getInstance().log("Message "+exception.getMessage());
                exception.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            }

            // Reached after any caught exception or when the task was cancelled before sending.
            return false;
        }

    }



}
