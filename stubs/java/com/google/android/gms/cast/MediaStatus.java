/*
 * Stand-in for Cast's MediaStatus: the device's player state as of its last MEDIA_STATUS.
 */
package com.google.android.gms.cast;

import java.util.ArrayList;
import java.util.List;

public final class MediaStatus {

    /** Player state: 1 idle, 2 playing, 3 paused, 4 buffering. */
    public int aFt;
    /** Idle reason: 0 none, 1 finished, 2 cancelled, 3 interrupted, 4 error. */
    public int aFu;
    /** Playback rate. */
    public double aFs;
    /** Position in ms when the status was received. */
    public long aFv;
    /** Id of the queue item being loaded; 0 for none. */
    public int aFz;
    /** True while an ad break plays. */
    public boolean aFD;
    public MediaInfo mediaInfo;
    public final List<MediaQueueItem> items = new ArrayList<>();

    /** The queue item with this id, or null. */
    public MediaQueueItem cu(int itemId) {
        for (MediaQueueItem item : items) {
            if (item.itemId == itemId) {
                return item;
            }
        }
        return null;
    }
}
