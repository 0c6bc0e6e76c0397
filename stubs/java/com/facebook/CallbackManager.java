/*
 * Stand-in for the Facebook SDK's CallbackManager: hands the host's login result to the
 * registered FacebookCallback.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
