/*
 * Stand-in for the Facebook SDK's CallbackManagerImpl. For the login request code:
 * RESULT_OK with an account id in the extras (see AccountStore) logs the account in, makes its
 * token current and posts onSuccess(LoginResult); RESULT_CANCELED posts onCancel(); anything
 * else posts onError.
 */
package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

import java.util.UUID;

import unnamed.AccountStore;

public class CallbackManagerImpl implements CallbackManager {

    private FacebookCallback<LoginResult> callback;

    public CallbackManagerImpl() {
    }

    /** Called by LoginButton.registerCallback. */
    public void register(FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != AccountStore.LOGIN_REQUEST_CODE) {
            return false;
        }
        final FacebookCallback<LoginResult> target = callback;
        if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra(AccountStore.EXTRA_ID) != null) {
            String token = data.getStringExtra(AccountStore.EXTRA_TOKEN);
            final AccessToken accessToken = new AccessToken(token != null ? token : UUID.randomUUID().toString());
            AccountStore.logInFacebook(data.getStringExtra(AccountStore.EXTRA_ID),
                    data.getStringExtra(AccountStore.EXTRA_NAME),
                    data.getStringExtra(AccountStore.EXTRA_EMAIL), accessToken);
            // Unlike the Facebook SDK, which runs the login callback during onActivityResult, this
            // stub posts it to the main looper, so onSuccess, onCancel or onError arrive only once
            // that looper runs.
            AccountStore.post(new Runnable() {
                @Override
                public void run() {
                    if (target != null) {
                        target.onSuccess(new LoginResult(accessToken));
                    }
                }
            });
        } else {
            final boolean cancelled = resultCode == Activity.RESULT_CANCELED;
            AccountStore.post(new Runnable() {
                @Override
                public void run() {
                    if (target == null) {
                        return;
                    }
                    if (cancelled) {
                        target.onCancel();
                    } else {
                        target.onError(new FacebookException("Login failed"));
                    }
                }
            });
        }
        return true;
    }
}
