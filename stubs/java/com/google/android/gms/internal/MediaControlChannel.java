/*
 * Stand-in for Cast's media channel: builds the media commands as JSON and sends them through
 * its MessageSender, tracks each request id until the device answers, parses the device's
 * MEDIA_STATUS messages into a MediaStatus and tells its listener, and extrapolates the play
 * position between two statuses.
 */
package com.google.android.gms.internal;

import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.MessageSender;
import unnamed.RequestCallback;
import unnamed.RequestTracker;

public class MediaControlChannel {

    public static final String NAMESPACE = "urn:x-cast:com.google.cast.media";
    static final String[] PLAYER_STATES = {"UNKNOWN", "IDLE", "PLAYING", "PAUSED", "BUFFERING"};
    static final String[] IDLE_REASONS = {"NONE", "FINISHED", "CANCELLED", "INTERRUPTED", "ERROR"};

    /** Told of every status change. */
    public Listener listener;
    public MessageSender messageSender;
    /** The device's media session id; 0 when no media is loaded. */
    public long mediaSessionId;
    /** The last status; null when no media is loaded. */
    public MediaStatus mediaStatus;
    public String namespace = NAMESPACE;
    /** The requests still waiting for an answer. */
    public List<RequestTracker> requestTrackers = new CopyOnWriteArrayList<>();
    private long statusTime;
    private String lastMedia;
    private String lastItems;
    private int lastPreloaded;

    /** Forgets the media session and fails every request still waiting. */
    public void reset() {
        mediaSessionId = 0L;
        mediaStatus = null;
        lastMedia = null;
        lastItems = null;
        lastPreloaded = 0;
        for (RequestTracker tracker : requestTrackers) {
            ((Tracker) tracker).callback.onFailure();
        }
        requestTrackers.clear();
    }

    public MediaInfo getMediaInfo() {
        return mediaStatus == null ? null : mediaStatus.getMediaInfo();
    }

    /** The position now, from the one reported at the last status; within the duration if known. */
    public long approximateStreamPosition(double rate, long position, long duration) {
        long now = position + (long) (rate * (SystemClock.elapsedRealtime() - statusTime));
        if (duration > 0 && now > duration) {
            now = duration;
        }
        return Math.max(0L, now);
    }

    /** Seek to a position in ms; resume state 1 plays and 2 pauses afterwards, 0 keeps the state. */
    public void seek(RequestCallback callback, long position, int resumeState, JSONObject customData) throws IOException, NoMediaSessionException {
        JSONObject json = command("SEEK", customData);
        put(json, "currentTime", position / 1000.0);
        if (resumeState != 0) {
            put(json, "resumeState", resumeState == 1 ? "PLAYBACK_START" : "PLAYBACK_PAUSE");
        }
        send(callback, json);
    }

    /** Pause. */
    public void pause(RequestCallback callback, JSONObject customData) throws IOException, NoMediaSessionException {
        send(callback, command("PAUSE", customData));
    }

    /** Play. */
    public void play(RequestCallback callback, JSONObject customData) throws IOException, NoMediaSessionException {
        send(callback, command("PLAY", customData));
    }

    /** Jump by this many items in the queue. */
    public void queueJump(RequestCallback callback, int jump, JSONObject customData) throws IOException, NoMediaSessionException {
        JSONObject json = command("QUEUE_UPDATE", customData);
        put(json, "jump", jump);
        send(callback, json);
    }

    /** Make these tracks the active ones. */
    public void setActiveTrackIds(RequestCallback callback, long[] trackIds) throws IOException, NoMediaSessionException {
        JSONObject json = command("EDIT_TRACKS_INFO", null);
        JSONArray ids = new JSONArray();
        for (long id : trackIds) {
            ids.put(id);
        }
        put(json, "activeTrackIds", ids);
        send(callback, json);
    }

    /** Ask for the status; needs no media session. */
    public void requestStatus(RequestCallback callback) throws IOException {
        JSONObject json = new JSONObject();
        put(json, "type", "GET_STATUS");
        if (mediaSessionId != 0L) {
            put(json, "mediaSessionId", mediaSessionId);
        }
        send(callback, json);
    }

    /**
     * A message from the device. MEDIA_STATUS replaces the status and answers its request id with
     * code 0; any other message that names a request id refuses it with code 2100.
     */
    public void onMessageReceived(String message) {
        try {
            JSONObject json = new JSONObject(message);
            long requestId = json.optLong("requestId");
            if (!"MEDIA_STATUS".equals(json.optString("type"))) {
                // Any other answer to a request is the device refusing it.
                for (RequestTracker tracker : requestTrackers) {
                    tracker.handleResult(requestId, 2100, json);
                }
                return;
            }
            JSONArray statuses = json.optJSONArray("status");
            JSONObject status = statuses == null ? null : statuses.optJSONObject(0);
            statusTime = SystemClock.elapsedRealtime();
            String media = null;
            String items = null;
            int preloaded = 0;
            if (status == null) {
                mediaSessionId = 0L;
                mediaStatus = null;
            } else {
                MediaStatus mediaStatus = new MediaStatus();
                mediaStatus.setPlayerState(indexOf(PLAYER_STATES, status.optString("playerState")));
                mediaStatus.setIdleReason(indexOf(IDLE_REASONS, status.optString("idleReason")));
                mediaStatus.setPlaybackRate(status.optDouble("playbackRate", 1.0));
                mediaStatus.setStreamPosition((long) (status.optDouble("currentTime", 0) * 1000));
                mediaStatus.setLoadingItemId(status.optInt("loadingItemId"));
                mediaStatus.setPlayingAd(status.has("breakStatus"));
                preloaded = status.optInt("preloadedItemId");
                JSONObject mediaJson = status.optJSONObject("media");
                mediaStatus.setMediaInfo(mediaInfo(mediaJson));
                media = mediaJson == null ? null : mediaJson.toString();
                JSONArray itemsJson = status.optJSONArray("items");
                if (itemsJson != null) {
                    items = itemsJson.toString();
                    for (int i = 0; i < itemsJson.length(); i++) {
                        JSONObject itemJson = itemsJson.getJSONObject(i);
                        MediaQueueItem item = new MediaQueueItem();
                        item.setItemId(itemJson.optInt("itemId"));
                        item.setMedia(mediaInfo(itemJson.optJSONObject("media")));
                        mediaStatus.items.add(item);
                    }
                }
                mediaSessionId = status.getLong("mediaSessionId");
                this.mediaStatus = mediaStatus;
            }
            boolean mediaChanged = media == null ? lastMedia != null : !media.equals(lastMedia);
            boolean itemsChanged = items == null ? lastItems != null : !items.equals(lastItems);
            lastMedia = media;
            lastItems = items;
            boolean preloadChanged = preloaded != lastPreloaded;
            lastPreloaded = preloaded;
            for (RequestTracker tracker : requestTrackers) {
                tracker.handleResult(requestId, 0, status);
            }
            if (listener != null) {
                listener.onStatusUpdated();
                if (mediaChanged) {
                    listener.onMetadataUpdated();
                }
                if (itemsChanged) {
                    listener.onQueueStatusUpdated();
                }
                if (preloadChanged) {
                    listener.onPreloadStatusUpdated();
                }
            }
        } catch (JSONException e) {
            // Not a status this channel can read; it is dropped.
        }
    }

    private JSONObject command(String type, JSONObject customData) throws NoMediaSessionException {
        if (mediaSessionId == 0L) {
            throw new NoMediaSessionException();
        }
        JSONObject json = new JSONObject();
        put(json, "type", type);
        put(json, "mediaSessionId", mediaSessionId);
        if (customData != null) {
            put(json, "customData", customData);
        }
        return json;
    }

    private void send(RequestCallback callback, JSONObject json) throws IOException {
        long requestId = messageSender.nextRequestId();
        put(json, "requestId", requestId);
        Tracker tracker = new Tracker(requestId, callback);
        requestTrackers.add(tracker);
        if (listener != null) {
            listener.onSendingRemoteMediaRequest();
        }
        try {
            messageSender.sendCustomMessage(namespace, json.toString(), requestId);
        } catch (IOException e) {
            requestTrackers.remove(tracker);
            throw e;
        }
    }

    private static MediaInfo mediaInfo(JSONObject json) {
        if (json == null) {
            return null;
        }
        MediaInfo info = new MediaInfo();
        info.setStreamType("LIVE".equals(json.optString("streamType")) ? 2 : 1);
        info.setStreamDuration((long) (json.optDouble("duration", 0) * 1000));
        return info;
    }

    private static int indexOf(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        return 0;
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Answers one request id once, then stops waiting. */
    final class Tracker implements RequestTracker {
        final long requestId;
        final RequestCallback callback;

        Tracker(long requestId, RequestCallback callback) {
            this.requestId = requestId;
            this.callback = callback;
        }

        @Override
        public void handleResult(long requestId, int statusCode, Object data) {
            if (requestId == this.requestId && requestTrackers.remove(this)) {
                callback.onResult(statusCode, data);
            }
        }
    }

    /** Told of changes in what the device reports. */
    public abstract static class Listener {
        /** The status changed. */
        public abstract void onStatusUpdated();

        /** The media changed. */
        public abstract void onMetadataUpdated();

        /** The queue items changed. */
        public abstract void onQueueStatusUpdated();

        /** The preloaded item changed. */
        public abstract void onPreloadStatusUpdated();

        /** A command is about to be sent. */
        public abstract void onSendingRemoteMediaRequest();
    }

    /** No media session: a command that needs one cannot be sent. */
    public static class NoMediaSessionException extends Exception {
        public NoMediaSessionException() {
            super("No current media session");
        }
    }
}
