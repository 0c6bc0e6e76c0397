/*
 * Stand-in for Cast's media channel: builds the media commands as JSON and sends them through
 * its MessageSender, tracks each request id until the device answers, parses the device's
 * MEDIA_STATUS messages into a MediaStatus and tells its callback, and extrapolates the play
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

public class zzza {

    public static final String NAMESPACE = "urn:x-cast:com.google.cast.media";
    static final String[] PLAYER_STATES = {"UNKNOWN", "IDLE", "PLAYING", "PAUSED", "BUFFERING"};
    static final String[] IDLE_REASONS = {"NONE", "FINISHED", "CANCELLED", "INTERRUPTED", "ERROR"};

    /** Told of every status change. */
    public a cMo;
    public MessageSender messageSender;
    /** The device's media session id; 0 when no media is loaded. */
    public long cMl;
    /** The last status; null when no media is loaded. */
    public MediaStatus cMm;
    public String cJC = NAMESPACE;
    /** The requests still waiting for an answer. */
    public List<RequestTracker> cMn = new CopyOnWriteArrayList<>();
    private long statusTime;
    private String lastMedia;
    private String lastItems;
    private int lastPreloaded;

    /** Forgets the media session and fails every request still waiting. */
    public void reset() {
        cMl = 0L;
        cMm = null;
        lastMedia = null;
        lastItems = null;
        lastPreloaded = 0;
        for (RequestTracker tracker : cMn) {
            ((Tracker) tracker).callback.onFailure();
        }
        cMn.clear();
    }

    public MediaInfo rm() {
        return cMm == null ? null : cMm.getMediaInfo();
    }

    /** The position now, from the one reported at the last status; within the duration if known. */
    public long a(double rate, long position, long duration) {
        long now = position + (long) (rate * (SystemClock.elapsedRealtime() - statusTime));
        if (duration > 0 && now > duration) {
            now = duration;
        }
        return Math.max(0L, now);
    }

    /** Seek to a position in ms; resume state 1 plays and 2 pauses afterwards, 0 keeps the state. */
    public void a(RequestCallback callback, long position, int resumeState, JSONObject customData) throws IOException, zzb {
        JSONObject json = command("SEEK", customData);
        put(json, "currentTime", position / 1000.0);
        if (resumeState != 0) {
            put(json, "resumeState", resumeState == 1 ? "PLAYBACK_START" : "PLAYBACK_PAUSE");
        }
        send(callback, json);
    }

    /** Pause. */
    public void a(RequestCallback callback, JSONObject customData) throws IOException, zzb {
        send(callback, command("PAUSE", customData));
    }

    /** Play. */
    public void b(RequestCallback callback, JSONObject customData) throws IOException, zzb {
        send(callback, command("PLAY", customData));
    }

    /** Jump by this many items in the queue. */
    public void a(RequestCallback callback, int jump, JSONObject customData) throws IOException, zzb {
        JSONObject json = command("QUEUE_UPDATE", customData);
        put(json, "jump", jump);
        send(callback, json);
    }

    /** Make these tracks the active ones. */
    public void a(RequestCallback callback, long[] trackIds) throws IOException, zzb {
        JSONObject json = command("EDIT_TRACKS_INFO", null);
        JSONArray ids = new JSONArray();
        for (long id : trackIds) {
            ids.put(id);
        }
        put(json, "activeTrackIds", ids);
        send(callback, json);
    }

    /** Ask for the status; needs no media session. */
    public void a(RequestCallback callback) throws IOException {
        JSONObject json = new JSONObject();
        put(json, "type", "GET_STATUS");
        if (cMl != 0L) {
            put(json, "mediaSessionId", cMl);
        }
        send(callback, json);
    }

    /**
     * A message from the device. MEDIA_STATUS replaces the status and answers its request id with
     * code 0; any other message that names a request id refuses it with code 2100.
     */
    public void eS(String message) {
        try {
            JSONObject json = new JSONObject(message);
            long requestId = json.optLong("requestId");
            if (!"MEDIA_STATUS".equals(json.optString("type"))) {
                // Any other answer to a request is the device refusing it.
                for (RequestTracker tracker : cMn) {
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
                cMl = 0L;
                cMm = null;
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
                cMl = status.getLong("mediaSessionId");
                cMm = mediaStatus;
            }
            boolean mediaChanged = media == null ? lastMedia != null : !media.equals(lastMedia);
            boolean itemsChanged = items == null ? lastItems != null : !items.equals(lastItems);
            lastMedia = media;
            lastItems = items;
            boolean preloadChanged = preloaded != lastPreloaded;
            lastPreloaded = preloaded;
            for (RequestTracker tracker : cMn) {
                tracker.handleResult(requestId, 0, status);
            }
            if (cMo != null) {
                cMo.rw();
                if (mediaChanged) {
                    cMo.rx();
                }
                if (itemsChanged) {
                    cMo.rA();
                }
                if (preloadChanged) {
                    cMo.ry();
                }
            }
        } catch (JSONException e) {
            // Not a status this channel can read; it is dropped.
        }
    }

    private JSONObject command(String type, JSONObject customData) throws zzb {
        if (cMl == 0L) {
            throw new zzb();
        }
        JSONObject json = new JSONObject();
        put(json, "type", type);
        put(json, "mediaSessionId", cMl);
        if (customData != null) {
            put(json, "customData", customData);
        }
        return json;
    }

    private void send(RequestCallback callback, JSONObject json) throws IOException {
        long requestId = messageSender.nextRequestId();
        put(json, "requestId", requestId);
        Tracker tracker = new Tracker(requestId, callback);
        cMn.add(tracker);
        if (cMo != null) {
            cMo.rz();
        }
        try {
            messageSender.sendCustomMessage(cJC, json.toString(), requestId);
        } catch (IOException e) {
            cMn.remove(tracker);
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
            if (requestId == this.requestId && cMn.remove(this)) {
                callback.onResult(statusCode, data);
            }
        }
    }

    /** Told of changes in what the device reports. */
    public abstract static class a {
        /** The status changed. */
        public abstract void rw();

        /** The media changed. */
        public abstract void rx();

        /** The queue items changed. */
        public abstract void rA();

        /** The preloaded item changed. */
        public abstract void ry();

        /** A command is about to be sent. */
        public abstract void rz();
    }

    /** No media session: a command that needs one cannot be sent. */
    public static class zzb extends Exception {
        public zzb() {
            super("No current media session");
        }
    }
}
