/*
 * Stand-in for Play services' Auth entry points (obfuscated names): aBt is the sign-in API token,
 * aBy the sign-in calls over the Google account in AccountStore: b = silent sign-in, c = revoke
 * access, d = sign out.
 */
package unnamed;

import com.google.android.gms.common.api.Status;

public final class wm {

    public static final Object aBt = new Object();
    public static final a aBy = new a();

    private wm() {
    }

    public static final class a {

        a() {
        }

        /** Silent sign-in: succeeds exactly when an account is signed in. */
        public aae<wz> b(aad client) {
            boolean signedIn = AccountStore.googleAccount() != null;
            return new aae<>(new wz(new Status(signedIn ? 0 : AuthApi.SignInApi.SIGN_IN_REQUIRED)));
        }

        /** Revoke access. */
        public aae<wz> c(aad client) {
            AccountStore.signOutGoogle();
            return new aae<>(new wz(new Status(AuthApi.SignInApi.SIGNED_OUT)));
        }

        /** Sign out. */
        public aae<wz> d(aad client) {
            AccountStore.signOutGoogle();
            return new aae<>(new wz(new Status(AuthApi.SignInApi.SIGNED_OUT)));
        }
    }
}
