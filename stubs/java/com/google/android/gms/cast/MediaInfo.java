/*
 * Stand-in for Cast's MediaInfo: the media a device plays, as its MEDIA_STATUS describes it.
 */
package com.google.android.gms.cast;

import java.util.List;

public final class MediaInfo {

    /** Duration in ms; 0 when unknown. */
    public long aEV;
    /** Stream type: 1 buffered, 2 live. */
    public int aES;
    /** Ad breaks, set by the controller's break status provider. */
    public List<AdBreakInfo> aEY;
}
