/*
 * Stand-in for Play services' Auth entry points under a second name: the same token and the same
 * sign-in object as AuthApi.
 */
package unnamed;

public final class AuthApis {

    public static final Object SIGN_IN_API = AuthApi.GOOGLE_SIGN_IN_API;
    public static final AuthApi.SignInApi SIGN_IN = AuthApi.GOOGLE_SIGN_IN;

    private AuthApis() {
    }
}
