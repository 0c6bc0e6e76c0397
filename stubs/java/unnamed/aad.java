/*
 * Stand-in for Play services' GoogleApiClient (obfuscated names): ApiClient, built by aad.a. The
 * sign-in calls on it (wm.aBy) use the Google account in AccountStore.
 */
package unnamed;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;

public class aad extends ApiClient {

    /** Called when the client cannot connect; the stand-in always connects. */
    public interface c {
        void a(ConnectionResult result);
    }

    /** The builder. */
    public static final class a {

        public a(Context context) {
        }

        /** enableAutoManage. */
        public a a(FragmentActivity activity, c listener) {
            return this;
        }

        /** addApi with options. */
        public a a(Object api, GoogleSignInOptions options) {
            return this;
        }

        /** addApi. */
        public a a(Object api) {
            return this;
        }

        /** build. */
        public aad sw() {
            return new aad();
        }
    }
}
