/*
 * Stand-in for Play services' GoogleSignInResult: a status and, on success, the account.
 */
package unnamed;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

public final class SignInResult implements Result, ApiResult {

    public final Status status;
    public final GoogleSignInAccount signInAccount;

    public SignInResult(Status status, GoogleSignInAccount signInAccount) {
        this.status = status;
        this.signInAccount = signInAccount;
    }
}
