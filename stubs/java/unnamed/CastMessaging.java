/*
 * Stand-in for Cast's messaging API, with a plain Cast device at the far end of the Channel.
 *
 * The device keeps one media session. It takes each message on the main looper, as
 * GoogleApiClient runs its calls, and answers media commands (urn:x-cast:com.google.cast.media) to
 * the sender's handler for that namespace: a MEDIA_STATUS with the command's requestId, or
 * INVALID_REQUEST when there is no such session or queue item. A namespace with no handler on that client is not
 * open: the message is not delivered and its call fails with code 7.
 *
 * Media reaches the device as another sender would load it: a QUEUE_LOAD message with "items"
 * (each {"media":{"duration":seconds,"streamType":"BUFFERED"|"LIVE"}}) and an optional
 * "startIndex". It plays at once, and its position runs with the clock while playing.
 */
package unnamed;

import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.MediaControlChannel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CastMessaging {

    private CastMessaging() {
    }

    /** Receives the device's messages of one namespace. */
    public interface MessageHandler {
        void onMessageReceived(String message);
    }

    public static class Channel {

        /** Every message the device received, oldest first. */
        public final List<String> received = new ArrayList<>();
        private final Map<GoogleApiClient, Map<String, MessageHandler>> handlers = new HashMap<>();
        /** The media session's status; null while nothing is loaded. */
        private JSONObject status;
        private long sessionId;
        private long since;

        public void setMessageHandler(GoogleApiClient client, String namespace, MessageHandler handler) throws IOException {
            if (client == null || !client.isConnected()) {
                throw new IOException("Not connected");
            }
            Map<String, MessageHandler> byNamespace = handlers.get(client);
            if (byNamespace == null) {
                byNamespace = new HashMap<>();
                handlers.put(client, byNamespace);
            }
            byNamespace.put(namespace, handler);
        }

        public void removeMessageHandler(GoogleApiClient client, String namespace) throws IOException {
            if (client == null) {
                throw new IOException("Not connected");
            }
            Map<String, MessageHandler> byNamespace = handlers.get(client);
            if (byNamespace != null) {
                byNamespace.remove(namespace);
            }
        }

        public PendingResult<Status> sendMessage(final GoogleApiClient client, final String namespace, final String message) {
            return client.enqueue(new ApiCall(client) {
                @Override
                protected void onExecute(ServiceApi.Connection connection) {
                    Map<String, MessageHandler> byNamespace = handlers.get(client);
                    MessageHandler handler = byNamespace == null ? null : byNamespace.get(namespace);
                    if (handler == null) {
                        deliverResult(new Status(7));
                        return;
                    }
                    received.add(message);
                    deliverResult(new Status(0));
                    if (MediaControlChannel.NAMESPACE.equals(namespace)) {
                        String answer = answer(message);
                        if (answer != null) {
                            handler.onMessageReceived(answer);
                        }
                    }
                }

                @Override
                public Result createResult(Status status) {
                    return status;
                }
            });
        }

        /** Applies one media command and returns the device's answer, or null for none. */
        private String answer(String message) {
            try {
                JSONObject command = new JSONObject(message);
                String type = command.getString("type");
                long requestId = command.optLong("requestId");
                advance();
                if ("QUEUE_LOAD".equals(type)) {
                    JSONArray items = command.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        items.getJSONObject(i).put("itemId", i + 1);
                    }
                    status = new JSONObject().put("mediaSessionId", ++sessionId).put("playbackRate", 1)
                            .put("items", items);
                    toItem(command.optInt("startIndex"));
                } else if (!"GET_STATUS".equals(type)) {
                    if (status == null || command.optLong("mediaSessionId") != sessionId) {
                        return refusal(requestId, "INVALID_MEDIA_SESSION_ID");
                    }
                    if ("SEEK".equals(type)) {
                        status.put("currentTime", command.getDouble("currentTime"));
                        String resume = command.optString("resumeState");
                        if (resume.length() > 0) {
                            status.put("playerState", "PLAYBACK_PAUSE".equals(resume) ? "PAUSED" : "PLAYING");
                        }
                    } else if ("PAUSE".equals(type)) {
                        status.put("playerState", "PAUSED");
                    } else if ("PLAY".equals(type)) {
                        status.put("playerState", "PLAYING");
                    } else if ("QUEUE_UPDATE".equals(type)) {
                        int index = indexOfItem(status.getInt("currentItemId")) + command.optInt("jump");
                        if (index < 0 || index >= status.getJSONArray("items").length()) {
                            return refusal(requestId, "INVALID_ITEM");
                        }
                        toItem(index);
                    } else if ("EDIT_TRACKS_INFO".equals(type)) {
                        status.put("activeTrackIds", command.getJSONArray("activeTrackIds"));
                    } else {
                        return refusal(requestId, "INVALID_COMMAND");
                    }
                }
                JSONArray statuses = new JSONArray();
                if (status != null) {
                    statuses.put(status);
                }
                return new JSONObject().put("type", "MEDIA_STATUS").put("requestId", requestId)
                        .put("status", statuses).toString();
            } catch (JSONException e) {
                return null;
            }
        }

        /** Moves the playing position on to now. */
        private void advance() throws JSONException {
            long now = SystemClock.elapsedRealtime();
            if (status != null && "PLAYING".equals(status.optString("playerState"))) {
                double duration = status.getJSONObject("media").optDouble("duration", 0);
                double position = status.getDouble("currentTime") + (now - since) / 1000.0;
                status.put("currentTime", duration > 0 ? Math.min(position, duration) : position);
            }
            since = now;
        }

        private void toItem(int index) throws JSONException {
            JSONObject item = status.getJSONArray("items").getJSONObject(index);
            status.put("currentItemId", item.getInt("itemId")).put("media", item.getJSONObject("media"))
                    .put("currentTime", 0).put("playerState", "PLAYING");
        }

        private int indexOfItem(int itemId) throws JSONException {
            JSONArray items = status.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                if (items.getJSONObject(i).getInt("itemId") == itemId) {
                    return i;
                }
            }
            return -1;
        }

        private static String refusal(long requestId, String reason) throws JSONException {
            return new JSONObject().put("type", "INVALID_REQUEST").put("requestId", requestId)
                    .put("reason", reason).toString();
        }
    }
}
