package in.opinionated.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;

import unnamed.ApiClient;
import unnamed.ApiResult;
import unnamed.AuthApis;
import unnamed.OptionalResult;
import unnamed.ResultListener;
import unnamed.SignInResult;

/**
 * Lets the user sign in with Google, sign out and revoke access.
 */
public class GoogleSignInActivity extends AppCompatActivity implements
        ApiClient.ConnectionFailedListener,
        View.OnClickListener {

    private static final String TAG = "SignInActivity";
    private static final int RC_SIGN_IN = 9001;

    private ApiClient signInClient;

    private ProgressDialog progressDialog;
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sign_in);

        statusText = (TextView) findViewById(R.id.status);

        findViewById(R.id.sign_in_button).setOnClickListener(this);
        findViewById(R.id.sign_out_button).setOnClickListener(this);
        findViewById(R.id.disconnect_button).setOnClickListener(this);

        // Configure the sign-in options.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.aCL)
                .qi()
                .build();

        // Build the API client with the sign-in options.
        signInClient = new ApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(AuthApis.SIGN_IN_API, gso)
                .build();

        // Set the dimensions of the sign-in button.
        SignInButton signInButton = (SignInButton) findViewById(R.id.sign_in_button);
        signInButton.setSize(SignInButton.SIZE_STANDARD);
        signInButton.setScopes(gso.getScopeArray());
    }

    @Override
    public void onStart() {
        super.onStart();
        OptionalResult<SignInResult> pendingResult = AuthApis.SIGN_IN.silentSignIn(signInClient);
        if (pendingResult.isDone()) {
            // There's immediate result available.
            Log.d(TAG, "Got cached sign-in");
            SignInResult result = pendingResult.get();
            handleSignInResult(result);
        } else  {
            // There's no immediate result ready, displays some progress indicator and waits for the
            // async callback.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.setIndeterminate(true);
            }
            progressDialog.show();
            pendingResult.setResultCallback(new ResultListener() {
                @Override
                public final void onResult(ApiResult result) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.hide();
                    }
                    handleSignInResult((SignInResult) result);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the sign-in Intent
        if (requestCode == RC_SIGN_IN) {
            SignInResult result = AuthApis.SIGN_IN.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    private void handleSignInResult(SignInResult result) {
        Log.d(TAG, "handleSignInResult:" + result.status.isSuccess());
        if (result.status.isSuccess()) {
            // Signed in successfully, show authenticated UI.
            GoogleSignInAccount acct = result.signInAccount;
            statusText.setText(getString(R.string.signed_in_fmt, acct.aCB));
            setSignedIn(true);
        } else {
            // Signed out, show unauthenticated UI.
            setSignedIn(false);
        }
    }

    @Override
    public final void onConnectionFailed(ConnectionResult connectionResult) {
        // An unresolvable error has occurred and Google APIs (including Sign-In) will not
        // be available.
        Log.d(TAG, "onConnectionFailed:" + connectionResult);
    }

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
            Intent signInIntent = AuthApis.SIGN_IN.getSignInIntent(signInClient);
            startActivityForResult(signInIntent, RC_SIGN_IN);
        } else if (i == R.id.sign_out_button) {
            AuthApis.SIGN_IN.signOut(signInClient).setResultCallback(new ResultListener() {
                @Override
                public final void onResult(ApiResult result) {
                    setSignedIn(false);
                }
            });
        } else if (i == R.id.disconnect_button) {
            AuthApis.SIGN_IN.revokeAccess(signInClient).setResultCallback(new ResultListener() {
                @Override
                public final void onResult(ApiResult result) {
                    setSignedIn(false);
                }
            });
        }
    }
}
