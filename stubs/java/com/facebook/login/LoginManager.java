/*
 * Stand-in for the Facebook SDK's LoginManager: logging out clears the current token and account.
 */
package com.facebook.login;

import unnamed.AccountStore;

public final class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logOut() {
        AccountStore.logOutFacebook();
    }
}
