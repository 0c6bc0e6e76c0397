/*
 * Stand-in for Cast's MediaQueueItem: one item of the device's queue.
 */
package com.google.android.gms.cast;

public final class MediaQueueItem {

    public int itemId;
    /** The item's media; null when the status left it out. */
    public MediaInfo aFh;
}
