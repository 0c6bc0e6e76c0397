/*
 * Lets the user sign in to a Google account, sign out, or revoke the app's access, and switches
 * the screen between a signed-in and a signed-out state. onCreate builds one GoogleApiClient with
 * the default sign-in options plus email. Each onStart first tries a silent sign-in, and the
 * buttons start interactive sign-in, sign-out or revoke through that same client. The interactive
 * result comes back through onActivityResult. Every path ends in handleSignInResult or
 * setSignedIn, which update the status text and show either the sign-in button or the
 * sign-out/disconnect group.
 */
package in.opinionated.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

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

/**
 * Lets the user sign in with Google, sign out and revoke access.
 */
public class GoogleSignInActivity extends AppCompatActivity implements
        GoogleApiClient.OnConnectionFailedListener,
        View.OnClickListener {

    /**
     * Log tag shared by every Log.d call in this activity.
     */
    private static final String TAG = "SignInActivity";
    /**
     * Request code passed to startActivityForResult and checked in onActivityResult, so only the
     * sign-in screen's result is parsed as a GoogleSignInResult.
     */
    private static final int RC_SIGN_IN = 9001;

    /**
     * Built once in onCreate and used by silent sign-in, the sign-in intent, sign-out and revoke.
     * enableAutoManage ties its connection to the activity lifecycle and sends unresolvable
     * failures to onConnectionFailed.
     */
    private GoogleApiClient signInClient;

    /**
     * Created on the first onStart that has no cached result and reused on later starts. The
     * callback only hides it; onDestroy dismisses it.
     */
    private ProgressDialog progressDialog;
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sign_in);

        // Kept as a field because handleSignInResult and setSignedIn both write to it after
        // onCreate.
        statusText = (TextView) findViewById(R.id.status);

        // All three buttons share this activity as their listener, and onClick tells them apart by
        // view id.
        findViewById(R.id.sign_in_button).setOnClickListener(this);
        findViewById(R.id.sign_out_button).setOnClickListener(this);
        findViewById(R.id.disconnect_button).setOnClickListener(this);

        // Configure the sign-in options.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // Build the API client with the sign-in options.
        signInClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        // Set the dimensions of the sign-in button.
        SignInButton signInButton = (SignInButton) findViewById(R.id.sign_in_button);
        signInButton.setSize(SignInButton.SIZE_STANDARD);
        // The scope array comes from the same options the client was built with, so the button
        // reflects the email scope that is requested.
        signInButton.setScopes(gso.getScopeArray());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Tries to sign in without UI using an account that was signed in before. The result may
        // already be available, or it may arrive later.
        OptionalPendingResult<GoogleSignInResult> pendingResult = Auth.GoogleSignInApi.silentSignIn(signInClient);
        if (pendingResult.isDone()) {
            // There's immediate result available.
            Log.d(TAG, "Got cached sign-in");
            GoogleSignInResult result = pendingResult.get();
            handleSignInResult(result);
        } else  {
            // There's no immediate result ready, displays some progress indicator and waits for the
            // async callback.
            if (progressDialog == null) {
                // Built only once; later starts reuse the same dialog.
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.setIndeterminate(true);
            }
            progressDialog.show();
            // The deferred result takes the same route as the cached one, after the loading dialog
            // is hidden.
            pendingResult.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                @Override
                public final void onResult(GoogleSignInResult result) {
                    // hide rather than dismiss keeps the dialog for reuse the next time onStart
                    // has to wait.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.hide();
                    }
                    handleSignInResult(result);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The callback only hides the dialog, so it is released here when the activity ends.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the sign-in Intent
        if (requestCode == RC_SIGN_IN) {
            // Turns the returned Intent into the same result type that silent sign-in produces, so
            // both flows share handleSignInResult.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    /**
     * Common end point for cached silent, deferred silent and interactive sign-in. On success it
     * puts the account's display name into the signed_in_fmt string before switching the buttons.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        Log.d(TAG, "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            // Signed in successfully, show authenticated UI.
            GoogleSignInAccount acct = result.getSignInAccount();
            statusText.setText(getString(R.string.signed_in_fmt, acct.getDisplayName()));
            setSignedIn(true);
        } else {
            // Signed out, show unauthenticated UI.
            setSignedIn(false);
        }
    }

    /**
     * Only logs the failure. The buttons and status text keep whatever state they had.
     */
    @Override
    public final void onConnectionFailed(ConnectionResult connectionResult) {
        // An unresolvable error has occurred and Google APIs (including Sign-In) will not
        // be available.
        Log.d(TAG, "onConnectionFailed:" + connectionResult);
    }

    /**
     * Toggles the sign-in button against the container that holds sign-out and disconnect. Only
     * the signed-out branch writes the status text, because handleSignInResult sets the signed-in
     * text before calling this.
     */
    final void setSignedIn(boolean signedIn) {
        if (signedIn) {
            findViewById(R.id.sign_in_button).setVisibility(View.GONE);
            findViewById(R.id.sign_out_and_disconnect).setVisibility(View.VISIBLE);
        } else {
            statusText.setText(R.string.signed_out);

            findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
            findViewById(R.id.sign_out_and_disconnect).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.sign_in_button) {
            // The sign-in screen's outcome returns to onActivityResult tagged with RC_SIGN_IN.
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(signInClient);
            startActivityForResult(signInIntent, RC_SIGN_IN);
        } else if (i == R.id.sign_out_button) {
            // The returned Status is not checked; the signed-out UI is shown whatever the outcome.
            Auth.GoogleSignInApi.signOut(signInClient).setResultCallback(new ResultCallback<Status>() {
                @Override
                public final void onResult(Status status) {
                    setSignedIn(false);
                }
            });
        } else if (i == R.id.disconnect_button) {
            // Revoking also withdraws the granted scopes. As with sign-out, the Status is ignored
            // and the signed-out UI is shown.
            Auth.GoogleSignInApi.revokeAccess(signInClient).setResultCallback(new ResultCallback<Status>() {
                @Override
                public final void onResult(Status status) {
                    setSignedIn(false);
                }
            });
        }
    }
}
