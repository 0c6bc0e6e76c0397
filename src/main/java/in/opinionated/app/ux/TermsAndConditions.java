/*
 * Shows the terms page from the support URL in a WebView and lets the user either accept it or
 * back out. The login details arrive as a LoggedInUser parcel under the "loggedInUser" extra.
 * Accepting copies its fields into the "DBPerfsFile" preferences, opens UserDashboardApr with the
 * opId and closes this screen. The Up button instead removes those same keys, clears the cache and
 * signs out of the provider named by the parcel's userLoggedInType. A GoogleApiClient built in
 * onCreate serves a silent sign-in in onStart and sign-out on Up and in onDestroy, and onResume
 * closes the screen whenever the stored maintenance flag reads "true".
 */
package in.opinionated.app.ux;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import in.opinionated.app.R;
import in.opinionated.app.pojo.LoggedInUser;
import in.opinionated.app.util.MyAppUtility;

import unnamed.AdditionalApi;

public class TermsAndConditions extends AppCompatActivity {

    /**
     * Built at the end of onCreate and auto-managed by this activity, so it exists before onStart,
     * onOptionsItemSelected or onDestroy use it.
     */
    GoogleApiClient googleApiClient;

    private WebView webView;
    private ProgressBar progressBar;
    RelativeLayout rootLayout;
    /**
     * Made visible, together with the WebView, only when the page reports 100 percent progress, so
     * the user cannot accept before the terms have loaded.
     */
    private Button acceptButton;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_and_conditions_mar);

        rootLayout = (RelativeLayout) findViewById(R.id.activity_terms_and_conditions_mar_layout);
        webView = (WebView) findViewById(R.id.terns_and_cond_web_view);
        progressBar = (ProgressBar) findViewById(R.id.terns_and_cond_progress_bar);
        acceptButton = (Button) findViewById(R.id.term_and_cond_accept_btn);


        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Terms are served from the support URL held by the MyAppUtility singleton, with
        // JavaScript and automatic image loading enabled below.
        String serviceUrl = MyAppUtility.getInstance().getHttpSupportUrl();

        // toolbar title string resource
        toolbar.setTitle(R.string.terms_title);

        setSupportActionBar(toolbar);

        // The Up arrow is handled in onOptionsItemSelected as android.R.id.home, where it logs the
        // user out rather than simply navigating back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // TermsWebViewClient returns false from shouldOverrideUrlLoading, so links tapped in the
        // terms page load inside this WebView instead of going to another app.
        webView.setWebViewClient(new TermsWebViewClient());
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.loadUrl(serviceUrl);
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress * 100);
                // Show the page and the accept button once loading is complete
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                    acceptButton.setVisibility(View.VISIBLE);
                }
            }
        });
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The parcel is read from the launching intent at click time; nothing is cached
                // from onCreate.
                LoggedInUser loggedInUser = null;

                Intent iin = getIntent();

                if (iin != null) {
                    loggedInUser = iin.getParcelableExtra("loggedInUser");
                    // The dashboard receives only opId as an extra; it reads the login type and
                    // name back from the DBPerfsFile keys saved below.
                    Intent profsIntent = new Intent(TermsAndConditions.this, UserDashboardApr.class);
                    profsIntent.putExtra("opId", loggedInUser.opId);
                    startActivity(profsIntent);


                    String userLoggedInType = loggedInUser.userLoggedInType;
                    String opId = loggedInUser.opId;

                    String userName = loggedInUser.loggedInUserName;
                    String userLoggedIn = loggedInUser.userLoggedIn;
                    String fbId = loggedInUser.fbId;


                    // These five keys are the ones the Up handler removes again; the dashboard's
                    // logout removes them too, except fbId.
                    MyAppUtility.getInstance().savePreference("DBPerfsFile", "userLoggedIn", userLoggedIn);
                    MyAppUtility.getInstance().savePreference("DBPerfsFile", "userLoggedInType", userLoggedInType);
                    MyAppUtility.getInstance().savePreference("DBPerfsFile", "opId", opId);
                    MyAppUtility.getInstance().savePreference("DBPerfsFile", "loggedInUserName", userName);
                    MyAppUtility.getInstance().savePreference("DBPerfsFile", "fbId", fbId);
                    // Finishing here keeps Back on the dashboard from returning to the terms
                    // screen.
                    TermsAndConditions.this.finish();
                }
            }
        });

        // The client asks for the email scope; enableAutoManage ties its connection to this
        // activity's lifecycle, and the connection-failure listener does nothing, so a failed
        // connect leaves isConnected() false and signOutGoogle then skips its work.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
// Build a GoogleApiClient with access to the Google Sign-In API and the
// options specified by gso.
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(TermsAndConditions.this, new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {


                    }
                })
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addApi(AdditionalApi.API)
                .build();


    }


    @Override
    protected void onResume() {
        super.onResume();
        // The key is spelled "maintainc_mode" in storage; any case of "true", such as "TRUE",
        // closes the screen, while null or any other value keeps it open.
        String maintenance_mode_indicator = MyAppUtility.getInstance().readString("DBPerfsFile","maintainc_mode");

        if((maintenance_mode_indicator != null) && (maintenance_mode_indicator.equalsIgnoreCase("true"))) {
            this.finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override

    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent iin = getIntent();

                if (iin != null) {
                    // The provider to sign out of comes from the parcel, not from the preferences
                    // removed just below, so removing the keys first does not affect the check.
                    LoggedInUser loggedInUser = iin.getParcelableExtra("loggedInUser");
                    String userLoggedInType = loggedInUser.userLoggedInType;
                    MyAppUtility.getInstance().removePreference("DBPerfsFile", "userLoggedInType");
                    MyAppUtility.getInstance().removePreference("DBPerfsFile", "userLoggedIn");
                    MyAppUtility.getInstance().removePreference("DBPerfsFile", "opId");
                    MyAppUtility.getInstance().removePreference("DBPerfsFile", "loggedInUserName");
                    MyAppUtility.getInstance().removePreference("DBPerfsFile", "fbId");
                    // Cache is cleared for every login type; the provider-specific sign-out below
                    // runs only for "facebook" or "google", compared without regard to case.
                    MyAppUtility.getInstance().clearCache(TermsAndConditions.this);
                    if ((userLoggedInType != null) && (userLoggedInType.equalsIgnoreCase("facebook"))) {
                        LoginManager.getInstance().logOut();

                    } else if ((userLoggedInType != null) && (userLoggedInType.equalsIgnoreCase("google"))) {
                        signOutGoogle();
                    }
                }
                // Reached even when there is no intent, so Up always closes the screen; the 0
                // means no enter animation, and the old screen leaves with exit_to_right.
                TermsAndConditions.this.finish();
                TermsAndConditions.this.overridePendingTransition(0, R.anim.exit_to_right);

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }


    /**
     * Issues signOut and then revokeAccess without waiting for the first to finish; both callbacks
     * are empty. If the client is not connected at call time, neither request is sent.
     */
    private void signOutGoogle() {
        if (googleApiClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {

                }
            });
            Auth.GoogleSignInApi.revokeAccess(googleApiClient).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                }
            });


        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // When a cached sign-in exists the result is available at once through get(); otherwise
        // handleSignInResult runs later from the callback. Either way the only effect is the
        // reminder toast.
        OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(googleApiClient);
        if (opr.isDone()) {
            Log.d("TAG", "Got cached sign-in");
            GoogleSignInResult result = opr.get();
            handleSignInResult(result);
        } else {
            // If the user has not previously signed in on this device or the sign-in has expired,
            // this asynchronous branch will attempt to sign in the user silently.  Cross-device
            // single sign-on will occur in this branch.

            opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                @Override
                public void onResult(GoogleSignInResult googleSignInResult) {
                    handleSignInResult(googleSignInResult);
                }

            });
        }
    }

    /**
     * The reminder toast is shown only when result.isSuccess() returns true.
     */
    private void handleSignInResult(GoogleSignInResult result) {

        if (result != null) {
            if (result.isSuccess()) {
                Toast.makeText(TermsAndConditions.this, "Dear User, Please accept Terms And Conditions to move forward", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returning false lets the WebView load each URL itself; onPageFinished only defers to the
     * base class, and the visibility switch is driven by the chrome client's progress instead.
     */
    final class TermsWebViewClient extends WebViewClient {

        public boolean shouldOverrideUrlLoading(WebView webView, String urlString) {
            return false;
        }

        public void onPageFinished(WebView webView, String urlString) {

            super.onPageFinished(webView, urlString);

        }

    }

    ;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Goes through signOutGoogle, which acts only if the auto-managed client is still
        // connected at this point.
        signOutGoogle();
    }


}
