/*
 * Stand-in for the account state that Facebook Login and Google Sign-In keep on a device.
 * One in-memory store backs every Facebook and Google stand-in.
 *
 * Account data enters only through the result Intent that the host returns for a login intent:
 *
 *   Facebook: LoginButton starts an Intent with action ACTION_FACEBOOK_LOGIN for result, request
 *   code LOGIN_REQUEST_CODE. Result RESULT_OK with extras EXTRA_ID (required), EXTRA_NAME,
 *   EXTRA_EMAIL and EXTRA_TOKEN (the access token; a random one when absent) logs in; it reaches
 *   CallbackManager.onActivityResult. RESULT_CANCELED is a cancel; anything else an error.
 *
 *   Google: getSignInIntent returns an Intent with action ACTION_GOOGLE_SIGN_IN (the app starts
 *   it for result 9001). A result Intent with extras EXTRA_EMAIL (required), EXTRA_NAME, EXTRA_ID
 *   and EXTRA_PHOTO (a Uri string) signs in; it is read by getSignInResultFromIntent. Null data
 *   or data without an email is a failure.
 *
 * All callbacks of the stand-ins are posted to the main looper.
 */
package unnamed;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class AccountStore {

    public static final String ACTION_FACEBOOK_LOGIN = "unnamed.action.FACEBOOK_LOGIN";
    public static final String ACTION_GOOGLE_SIGN_IN = "unnamed.action.GOOGLE_SIGN_IN";
    public static final int LOGIN_REQUEST_CODE = 7001;

    public static final String EXTRA_ID = "account_id";
    public static final String EXTRA_NAME = "account_name";
    public static final String EXTRA_EMAIL = "account_email";
    public static final String EXTRA_TOKEN = "account_token";
    public static final String EXTRA_PHOTO = "account_photo";

    /** The Facebook account that is logged in, and its current token. */
    static String facebookId;
    static String facebookName;
    static String facebookEmail;
    static AccessToken facebookToken;

    /** The Google account that is signed in. */
    static GoogleSignInAccount googleAccount;

    private AccountStore() {
    }

    public static synchronized void logInFacebook(String id, String name, String email, AccessToken token) {
        facebookId = id;
        facebookName = name;
        facebookEmail = email;
        facebookToken = token;
    }

    public static synchronized void logOutFacebook() {
        facebookId = null;
        facebookName = null;
        facebookEmail = null;
        facebookToken = null;
    }

    public static synchronized AccessToken currentFacebookToken() {
        return facebookToken;
    }

    /** The account fields of a token as the Graph "me" call reports them, or null for a stale token. */
    public static synchronized String[] facebookAccountOf(AccessToken token) {
        if (token == null || token != facebookToken) {
            return null;
        }
        return new String[]{facebookId, facebookName, facebookEmail};
    }

    public static synchronized void signInGoogle(String email, String name, String id, Uri photo) {
        googleAccount = new GoogleSignInAccount(email, name, id, photo);
    }

    public static synchronized void signOutGoogle() {
        googleAccount = null;
    }

    public static synchronized GoogleSignInAccount googleAccount() {
        return googleAccount;
    }

    /** Runs the callback on the main looper. */
    public static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
