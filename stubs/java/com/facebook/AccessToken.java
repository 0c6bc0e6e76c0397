/*
 * Stand-in for the Facebook SDK's AccessToken: the token of the logged-in Facebook account,
 * kept in unnamed.AccountStore.
 */
package com.facebook;

import unnamed.AccountStore;

public final class AccessToken {

    public final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    /** The current token, or null when no Facebook account is logged in. */
    public static AccessToken getCurrentAccessToken() {
        return AccountStore.currentFacebookToken();
    }

    /** The same as getCurrentAccessToken, under its obfuscated name. */
    public static AccessToken kz() {
        return AccountStore.currentFacebookToken();
    }
}
