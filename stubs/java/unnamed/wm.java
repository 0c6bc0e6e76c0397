/*
 * Stand-in for Play services' Auth entry points (obfuscated names): aBt is AuthApi's sign-in API
 * token, aBy the sign-in calls of AuthApi.GOOGLE_SIGN_IN: b = silent sign-in, c = revoke access,
 * d = sign out.
 */
package unnamed;

public final class wm {

    public static final Object aBt = AuthApi.GOOGLE_SIGN_IN_API;
    public static final a aBy = new a();

    private wm() {
    }

    public static final class a {

        a() {
        }

        /** Silent sign-in: succeeds exactly when an account is signed in. */
        public aae<wz> b(aad client) {
            return result(AuthApi.GOOGLE_SIGN_IN.silentSignIn(client));
        }

        /** Revoke access. */
        public aae<wz> c(aad client) {
            return result(AuthApi.GOOGLE_SIGN_IN.revokeAccess(client));
        }

        /** Sign out. */
        public aae<wz> d(aad client) {
            return result(AuthApi.GOOGLE_SIGN_IN.signOut(client));
        }

        private static aae<wz> result(OptionalResult<SignInResult> r) {
            return new aae<>(new wz(r.get().status));
        }
    }
}
