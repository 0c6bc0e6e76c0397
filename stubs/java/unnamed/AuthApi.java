/*
 * Stand-in for Play services' Auth entry points: the sign-in API token to add to an ApiClient and
 * the sign-in calls, over the Google account in AccountStore. See AccountStore for the sign-in
 * intent's action and the extras of the result the host returns.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

public final class AuthApi {

    public static final Object GOOGLE_SIGN_IN_API = new Object();
    public static final SignInApi GOOGLE_SIGN_IN = new SignInApi();

    private AuthApi() {
    }

    /** The sign-in calls; AuthApis.SIGN_IN is the same object. */
    public static final class SignInApi {

        /** Status code of a failed or cancelled sign-in. */
        public static final int SIGN_IN_FAILED = 1;
        /** Status code of a silent sign-in with no account signed in. */
        public static final int SIGN_IN_REQUIRED = 4;
        /** Status code of a sign-out or revoke result: no account. */
        public static final int SIGNED_OUT = 5;

        SignInApi() {
        }

        public Intent getSignInIntent(ApiClient client) {
            return new Intent(AccountStore.ACTION_GOOGLE_SIGN_IN);
        }

        public SignInResult getSignInResultFromIntent(Intent data) {
            String email = data == null ? null : data.getStringExtra(AccountStore.EXTRA_EMAIL);
            if (email == null) {
                return new SignInResult(new Status(SIGN_IN_FAILED), null);
            }
            String photo = data.getStringExtra(AccountStore.EXTRA_PHOTO);
            AccountStore.signInGoogle(email, data.getStringExtra(AccountStore.EXTRA_NAME),
                    data.getStringExtra(AccountStore.EXTRA_ID), photo == null ? null : Uri.parse(photo));
            return new SignInResult(new Status(0), AccountStore.googleAccount());
        }

        public OptionalResult<SignInResult> silentSignIn(ApiClient client) {
            GoogleSignInAccount account = AccountStore.googleAccount();
            return new OptionalResult<>(new SignInResult(new Status(account != null ? 0 : SIGN_IN_REQUIRED), account));
        }

        public OptionalResult<SignInResult> signOut(ApiClient client) {
            AccountStore.signOutGoogle();
            return new OptionalResult<>(new SignInResult(new Status(SIGNED_OUT), null));
        }

        public OptionalResult<SignInResult> revokeAccess(ApiClient client) {
            AccountStore.signOutGoogle();
            return new OptionalResult<>(new SignInResult(new Status(SIGNED_OUT), null));
        }
    }
}
