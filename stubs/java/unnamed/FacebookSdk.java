/*
 * Stand-in for the Facebook SDK's set-up calls. The stand-in SDK needs no set-up.
 */
package unnamed;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }

    /** Sets the application id. */
    public static void I(String applicationId) {
    }
}
