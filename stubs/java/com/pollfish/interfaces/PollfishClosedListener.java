/*
 * Stand-in for the Pollfish SDK's PollfishClosedListener.
 */
package com.pollfish.interfaces;

public interface PollfishClosedListener {
    void onPollfishClosed();
}
