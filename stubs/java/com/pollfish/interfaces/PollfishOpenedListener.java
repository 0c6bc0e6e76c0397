/*
 * Stand-in for the Pollfish SDK's PollfishOpenedListener.
 */
package com.pollfish.interfaces;

public interface PollfishOpenedListener {
    void onPollfishOpened();
}
