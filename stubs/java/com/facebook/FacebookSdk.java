/*
 * Stand-in for the Facebook SDK's set-up calls. The stand-in SDK needs no set-up.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }

    public static void setApplicationId(String applicationId) {
    }
}
