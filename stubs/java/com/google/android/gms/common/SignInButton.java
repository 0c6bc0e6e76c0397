/*
 * Stand-in for Play services' SignInButton: a clickable "Sign in" frame. The app sets its own
 * click listener, which starts the sign-in intent.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SignInButton extends FrameLayout {

    public static final int SIZE_STANDARD = 0;

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextView label = new TextView(context);
        label.setText("Sign in with Google");
        addView(label);
        setClickable(true);
    }

    public void setSize(int size) {
    }

    public void setScopes(String[] scopes) {
    }
}
