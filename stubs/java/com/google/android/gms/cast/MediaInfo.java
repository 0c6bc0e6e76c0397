/*
 * Stand-in for Cast's MediaInfo: the media a device plays, as its MEDIA_STATUS describes it.
 */
package com.google.android.gms.cast;

import java.util.List;

public final class MediaInfo {

    /** Duration in ms; 0 when unknown. */
    private long streamDuration;
    /** Stream type: 1 buffered, 2 live. */
    private int streamType;
    /** Ad breaks, set by the controller's break status provider. */
    private List<AdBreakInfo> adBreaks;

    public long getStreamDuration() {
        return streamDuration;
    }

    public void setStreamDuration(long streamDuration) {
        this.streamDuration = streamDuration;
    }

    public int getStreamType() {
        return streamType;
    }

    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    public void setAdBreaks(List<AdBreakInfo> adBreaks) {
        this.adBreaks = adBreaks;
    }
}
