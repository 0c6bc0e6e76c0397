/*
 * Stand-in for the Facebook SDK's ProfileTracker. The stand-in SDK keeps no profile, so
 * onCurrentProfileChanged is never called.
 */
package com.facebook;

public abstract class ProfileTracker {

    public ProfileTracker() {
    }

    protected abstract void onCurrentProfileChanged();
}
