/*
 * Stand-in for the Facebook SDK's AccessTokenTracker. Its callers override nothing, so it tracks
 * nothing.
 */
package com.facebook;

public abstract class AccessTokenTracker {

    public AccessTokenTracker() {
    }
}
