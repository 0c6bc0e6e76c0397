/*
 * Stand-in for Cast's MediaStatus: the device's player state as of its last MEDIA_STATUS.
 */
package com.google.android.gms.cast;

import java.util.ArrayList;
import java.util.List;

public final class MediaStatus {

    /** Player state: 1 idle, 2 playing, 3 paused, 4 buffering. */
    private int playerState;
    /** Idle reason: 0 none, 1 finished, 2 cancelled, 3 interrupted, 4 error. */
    private int idleReason;
    /** Playback rate. */
    private double playbackRate;
    /** Position in ms when the status was received. */
    private long streamPosition;
    /** Id of the queue item being loaded; 0 for none. */
    private int loadingItemId;
    /** True while an ad break plays. */
    private boolean playingAd;
    private MediaInfo mediaInfo;
    public final List<MediaQueueItem> items = new ArrayList<>();

    public int getPlayerState() {
        return playerState;
    }

    public void setPlayerState(int playerState) {
        this.playerState = playerState;
    }

    public int getIdleReason() {
        return idleReason;
    }

    public void setIdleReason(int idleReason) {
        this.idleReason = idleReason;
    }

    public double getPlaybackRate() {
        return playbackRate;
    }

    public void setPlaybackRate(double playbackRate) {
        this.playbackRate = playbackRate;
    }

    public long getStreamPosition() {
        return streamPosition;
    }

    public void setStreamPosition(long streamPosition) {
        this.streamPosition = streamPosition;
    }

    public int getLoadingItemId() {
        return loadingItemId;
    }

    public void setLoadingItemId(int loadingItemId) {
        this.loadingItemId = loadingItemId;
    }

    public boolean isPlayingAd() {
        return playingAd;
    }

    public void setPlayingAd(boolean playingAd) {
        this.playingAd = playingAd;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public void setMediaInfo(MediaInfo mediaInfo) {
        this.mediaInfo = mediaInfo;
    }

    /** The queue item with this id, or null. */
    public MediaQueueItem getQueueItemById(int itemId) {
        for (MediaQueueItem item : items) {
            if (item.getItemId() == itemId) {
                return item;
            }
        }
        return null;
    }
}
