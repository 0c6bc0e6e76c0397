/*
 * Stand-in for the Facebook SDK's LoginButton. A click starts the login Intent (action
 * AccountStore.ACTION_FACEBOOK_LOGIN) for result with AccountStore.LOGIN_REQUEST_CODE from the
 * host activity, with the read permissions in the string-list extra "permissions"; the host's result reaches the registered callback through
 * CallbackManager.onActivityResult. See unnamed.AccountStore for the result's extras.
 */
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

import unnamed.AccountStore;

public class LoginButton extends Button {

    private List<String> readPermissions = new ArrayList<>();

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Log in with Facebook");
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = hostActivity();
                if (activity != null) {
                    Intent intent = new Intent(AccountStore.ACTION_FACEBOOK_LOGIN);
                    intent.putStringArrayListExtra("permissions", new ArrayList<>(readPermissions));
                    activity.startActivityForResult(intent, AccountStore.LOGIN_REQUEST_CODE);
                }
            }
        });
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions = new ArrayList<>(permissions);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).register(callback);
    }

    private Activity hostActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
