/*
 * Stand-in for Cast's MediaQueueItem: one item of the device's queue.
 */
package com.google.android.gms.cast;

public final class MediaQueueItem {

    private int itemId;
    /** The item's media; null when the status left it out. */
    private MediaInfo media;

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public MediaInfo getMedia() {
        return media;
    }

    public void setMedia(MediaInfo media) {
        this.media = media;
    }
}
