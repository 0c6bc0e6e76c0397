/*
 * Stand-in for the Facebook SDK's LoginResult: the token of a successful login.
 */
package unnamed;

import com.facebook.AccessToken;

public final class LoginResult {

    public final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }
}
