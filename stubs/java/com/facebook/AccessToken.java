/*
 * Stand-in for the Facebook SDK's AccessToken: the token of the logged-in Facebook account,
 * kept in unnamed.AccountStore.
 */
package com.facebook;

import unnamed.AccountStore;

public final class AccessToken {

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    /** The current token, or null when no Facebook account is logged in. */
    public static AccessToken getCurrentAccessToken() {
        return AccountStore.currentFacebookToken();
    }
}
