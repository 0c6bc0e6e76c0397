/*
 * Stand-in for Play services' Auth entry points: the sign-in API token to add to a
 * GoogleApiClient and the sign-in calls, over the Google account in unnamed.AccountStore.
 */
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

public final class Auth {

    public static final Object GOOGLE_SIGN_IN_API = new Object();
    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();

    private Auth() {
    }
}
