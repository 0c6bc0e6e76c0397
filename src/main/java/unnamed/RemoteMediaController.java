/*
 * Bridges a Cast media control channel to app code. Incoming messages go to mediaManager, its
 * status callbacks become MediaListener events, and ProgressTimers on a main-looper Handler report
 * playback position at fixed intervals. Commands such as seek, play or pause, and queue jumps are
 * wrapped in PendingRequest objects that are enqueued on the current GoogleApiClient and, when
 * run, call mediaManager under the shared lock; a send failure or a missing media session
 * completes them with Status(2100). Outgoing messages need a client set through setClient, and
 * incoming ones arrive only after attachChannels registers this object for the manager's
 * namespace. Most public methods must run on the main thread.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.AdBreakInfo;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.MediaControlChannel;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Media API for controlling Cast media playback.
 */
public final class RemoteMediaController implements CastMessaging.MessageHandler {

    public static final String NAMESPACE = MediaControlChannel.NAMESPACE;
    /**
     * Null until setClient is given one; checkConnected throws while it is null, so no command can
     * be enqueued before a client is set.
     */
    GoogleApiClient client;
    private final CastMessaging.Channel messagingChannel;
    /**
     * A copy-on-write list lets a listener add or remove listeners from inside a callback while
     * the list is being iterated.
     */
    private final List<MediaListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Each progress listener maps to exactly one timer, while timers with the same interval are
     * shared, so the two maps must be updated together in addProgressListener and
     * removeProgressListener.
     */
    private final Map<ProgressListener, ProgressTimer> progressTimersByListener = new ConcurrentHashMap<>();
    private final Map<Long, ProgressTimer> progressTimersByInterval = new ConcurrentHashMap<>();
    /**
     * Held around every call into mediaManager and every read of its state;
     * SetActiveTrackIdsRequest also locks on it, so requests do not interleave with status reads.
     */
    final Object lock = new Object();
    final MediaControlChannel mediaManager;
    /**
     * Runs all timer ticks on the main thread, which is needed because the progress path calls
     * methods that check for the main thread.
     */
    private final Handler mHandler;
    private final ClientMessageSender messageSender = new ClientMessageSender();
    /**
     * When non-null, its break state is copied into the current status on every status and
     * metadata update.
     */
    private BreakStatusProvider breakStatusProvider;

    public RemoteMediaController(MediaControlChannel mediaManager, CastMessaging.Channel messagingChannel) {
        this.mHandler = new Handler(Looper.getMainLooper());
        this.messagingChannel = messagingChannel;
        this.mediaManager = Checks.checkNotNull(mediaManager);
        // This replaces any listener set earlier on this manager, so the manager reports status to
        // this controller only.
        this.mediaManager.listener = new MediaControlChannel.Listener() {
            @Override
            public final void onStatusUpdated() {
                // Break state is copied first so that timers and listeners notified below already
                // see the ad flag.
                updateMediaInfo();

                // Each timer follows the active state: it starts when media becomes active and
                // stops when it is no longer active, so no ticks run while nothing is loaded.
                for (ProgressTimer progressTimer : progressTimersByInterval.values()) {
                    if (isActive() && !progressTimer.started) {
                        progressTimer.start();
                    } else if (!isActive() && progressTimer.started) {
                        progressTimer.stop();
                    }
                    // This gives listeners an immediate report instead of waiting a full interval.
                    // Since notifyProgressListeners returns early while loading or paused, only
                    // the case with a nonzero loading item id and neither loading nor paused
                    // produces a report here.
                    if (progressTimer.started && (isLoading() || isPaused() || hasQueueItems())) {
                        notifyProgressListeners(progressTimer.listeners);
                    }
                }

                // Media listeners are told after the timers have been updated, so a listener
                // reading progress state sees the new timer state.
                for (MediaListener mediaListener : listeners) {
                    mediaListener.onStatusUpdated();
                }
            }

            @Override
            public final void onMetadataUpdated() {
                updateMediaInfo();

                for (MediaListener mediaListener : listeners) {
                    mediaListener.onMetadataUpdated();
                }
            }

            @Override
            public final void onQueueStatusUpdated() {
                for (MediaListener mediaListener : listeners) {
                    mediaListener.onQueueChanged();
                }
            }

            @Override
            public final void onPreloadStatusUpdated() {
                for (MediaListener mediaListener : listeners) {
                    mediaListener.onPreloadStatusChanged();
                }
            }

            @Override
            public final void onSendingRemoteMediaRequest() {
                for (MediaListener mediaListener : listeners) {
                    mediaListener.onSendingRemoteMediaRequest();
                }
            }

            // Copies the break state reported by the provider into the current status and media info.
            private void updateMediaInfo() {
                // With no provider, the status and media info stay exactly as the manager reported
                // them.
                if (breakStatusProvider != null) {
                    MediaStatus mediaStatus = getMediaStatus();
                    if (mediaStatus != null) {
                        // getMediaStatus returns the manager's own status object, so the flag set
                        // here is what isPlayingAd and later readers see.
                        mediaStatus.setPlayingAd(breakStatusProvider.isPlayingBreak());
                        List<AdBreakInfo> adBreakInfoList = breakStatusProvider.getBreakInfos();
                        MediaInfo mediaInfo = getMediaInfo();
                        if (mediaInfo != null) {
                            mediaInfo.setAdBreaks(adBreakInfoList);
                        }
                    }
                }
            }
        };
        // The manager sends its outgoing messages through this sender, which uses whatever client
        // setClient last stored.
        this.mediaManager.messageSender = messageSender;
        if (this.mediaManager.messageSender == null) {
            this.mediaManager.reset();
        }
    }

    /**
     * Setting the same client again does nothing. Switching clients resets the manager, drops the
     * old namespace handler and removes every pending handler post, including timer ticks, so the
     * timers are marked stopped and the next active status starts them again. The new client only
     * receives messages after attachChannels.
     */
    public final void setClient(GoogleApiClient client) throws IOException {
        if (this.client != client) {
            if (this.client != null) {
                mediaManager.reset();
                // This goes through getNamespace, which checks the main thread, so replacing an
                // existing client must happen on the main thread.
                messagingChannel.removeMessageHandler(this.client, getNamespace());
                messageSender.client = null;
                mHandler.removeCallbacksAndMessages(null);
                for (ProgressTimer progressTimer : progressTimersByInterval.values()) {
                    progressTimer.started = false;
                }
            }

            this.client = client;

            if (this.client != null) {
                // When the new client is null, the sender keeps no client and its sends throw
                // IOException.
                messageSender.client = this.client;
            }
        }
    }

    /**
     * The request is enqueued on the client; when executed it calls mediaManager.seek with resume
     * state 0 and no custom data, and its result arrives later through resultCallback.
     */
    public final PendingResult<Result> seek(final long position) {
        Checks.checkMainThread("Must be called from the main thread.");
        // Throws IllegalStateException before any request is created when there is no client.
        checkConnected();
        return enqueue(new PendingRequest(client) {
            final int resumeState = 0;
            final JSONObject customData = null;

            @Override
            protected final void onExecute(ServiceApi.Connection client) {
                execute();
            }

            @Override
            protected final void execute() {
                synchronized (lock) {
                    try {
                        mediaManager.seek(resultCallback, position, resumeState, customData);
                        // Returning here skips the local failure result; the real result is
                        // delivered later through resultCallback.
                        return;
                    } catch (IOException e) {
                    } catch (MediaControlChannel.NoMediaSessionException e) {
                    }
                    deliverResult(createResult(new Status(2100)));
                }
            }
        });
    }

    /**
     * Returns 0 when there is no media or no media session. Otherwise it returns the last
     * reported position. Only in state 2 with a nonzero rate is that position passed to
     * mediaManager.approximateStreamPosition together with the rate and the duration.
     */
    public final long getApproximateStreamPosition() {
        synchronized (lock) {
            Checks.checkMainThread("Must be called from the main thread.");
            MediaInfo mediaInfo = mediaManager.getMediaInfo();
            if (mediaInfo == null || mediaManager.mediaSessionId == 0L) {
                return 0;
            } else {
                double playbackRate = mediaManager.mediaStatus.getPlaybackRate();
                long position = mediaManager.mediaStatus.getStreamPosition();
                int playerState = mediaManager.mediaStatus.getPlayerState();
                // Example: with status in state 3 and any rate, the stored position is returned
                // unchanged, because no approximation is computed outside state 2.
                if (playbackRate != 0.0D && playerState == 2) {
                    position = mediaManager.approximateStreamPosition(playbackRate, position, mediaInfo.getStreamDuration());
                }
                return position;
            }
        }
    }

    public final long getStreamDuration() {
        synchronized (lock) {
            Checks.checkMainThread("Must be called from the main thread.");
            MediaInfo mediaInfo = mediaManager.getMediaInfo();
            return mediaInfo != null ? mediaInfo.getStreamDuration() : 0L;
        }
    }


    public final MediaStatus getMediaStatus() {
        synchronized (lock) {
            Checks.checkMainThread("Must be called from the main thread.");
            return mediaManager.mediaStatus;
        }
    }

    public final int getPlayerState() {
        synchronized (lock) {
            Checks.checkMainThread("Must be called from the main thread.");
            MediaStatus mediaStatus = getMediaStatus();
            // Returns 1 when there is no status, which matches none of the states 2, 3 or 4 that
            // the other state checks test for.
            return mediaStatus != null ? mediaStatus.getPlayerState() : 1;
        }
    }

    private int getIdleReason() {
        synchronized (lock) {
            Checks.checkMainThread("Must be called from the main thread.");
            MediaStatus mediaStatus = getMediaStatus();
            return mediaStatus != null ? mediaStatus.getIdleReason() : 0;
        }
    }

    public final boolean isLiveStream() {
        Checks.checkMainThread("Must be called from the main thread.");
        MediaInfo mediaInfo = getMediaInfo();
        return mediaInfo != null && mediaInfo.getStreamType() == 2;
    }

    public final boolean isPlaying() {
        Checks.checkMainThread("Must be called from the main thread.");
        MediaStatus mediaStatus = getMediaStatus();
        return mediaStatus != null && mediaStatus.getPlayerState() == 2;
    }

    public final boolean isPaused() {
        Checks.checkMainThread("Must be called from the main thread.");
        MediaStatus mediaStatus = getMediaStatus();
        // True in state 3, or for a live stream (stream type 2) whose idle reason is 2, whatever
        // the player state; getIdleReason gives 0 when there is no status.
        return mediaStatus != null && (mediaStatus.getPlayerState() == 3 || isLiveStream() && getIdleReason() == 2);
    }

    public final boolean isLoading() {
        Checks.checkMainThread("Must be called from the main thread.");
        MediaStatus mediaStatus = getMediaStatus();
        return mediaStatus != null && mediaStatus.getPlayerState() == 4;
    }

    public final boolean hasQueueItems() {
        Checks.checkMainThread("Must be called from the main thread.");
        MediaStatus mediaStatus = getMediaStatus();
        // Any nonzero loading item id counts as having queue items. The same id is passed to
        // status.getQueueItemById when reporting queue progress.
        return mediaStatus != null && mediaStatus.getLoadingItemId() != 0;
    }

    /**
     * In state 4 or 2 this sends mediaManager.pause, otherwise mediaManager.play, both with no
     * custom data.
     */
    public final void togglePlayback() {
        Checks.checkMainThread("Must be called from the main thread.");
        int playerState = getPlayerState();

        // Example: with no status getPlayerState returns 1, so this branch is skipped and a play
        // request is sent.
        if (playerState == 4 || playerState == 2) {
            Checks.checkMainThread("Must be called from the main thread.");
            checkConnected();
            enqueue(new PendingRequest(client) {
                final JSONObject customData = null;

                @Override
                protected final void onExecute(ServiceApi.Connection client) {
                    execute();
                }

                @Override
                protected final void execute() {
                    synchronized (lock) {
                        try {
                            mediaManager.pause(resultCallback, customData);
                            return;
                        } catch (IOException e) {
                        } catch (MediaControlChannel.NoMediaSessionException e) {
                        }
                        deliverResult(createResult(new Status(2100)));
                    }
                }
            });
        } else {
            Checks.checkMainThread("Must be called from the main thread.");
            checkConnected();
            enqueue(new PendingRequest(client){
                final JSONObject customData = null;
                @Override
                protected final void onExecute(ServiceApi.Connection client) {
                    execute();
                }

                @Override
                protected final void execute() {
                    synchronized (lock) {
                        try {
                            mediaManager.play(resultCallback, customData);
                            return;
                        } catch (IOException e) {
                        } catch (MediaControlChannel.NoMediaSessionException e) {
                        }
                        deliverResult(createResult(new Status(2100)));
                    }
                }
            });
        }
    }

    /**
     * Returns false for a null listener or one already registered, even with a different interval,
     * so each listener belongs to exactly one timer. Example: two listeners added with 1000 ms
     * share one timer and one handler post.
     */
    public final boolean addProgressListener(ProgressListener progressListener, long timeIntervalMs) {
        Checks.checkMainThread("Must be called from the main thread.");
        boolean result;
        if (progressListener != null && !progressTimersByListener.containsKey(progressListener)) {
            ProgressTimer progressTimer = progressTimersByInterval.get(timeIntervalMs);
            if (progressTimer == null) {
                progressTimer = new ProgressTimer(timeIntervalMs);
                progressTimersByInterval.put(timeIntervalMs, progressTimer);
            }
            progressTimer.listeners.add(progressListener);
            progressTimersByListener.put(progressListener, progressTimer);
            // When media is not active the timer waits for the next status update to start it.
            if (isActive()) {
                progressTimer.start();
            }
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * An unregistered listener is ignored. When the last listener of a timer leaves, the timer is
     * removed from the interval map and its pending tick cancelled, so status updates no longer
     * restart it.
     */
    public final void removeProgressListener(ProgressListener progressListener) {
        Checks.checkMainThread("Must be called from the main thread.");
        ProgressTimer progressTimer = progressTimersByListener.remove(progressListener);
        if (progressTimer != null) {
            progressTimer.listeners.remove(progressListener);
            if (progressTimer.listeners.isEmpty()) {
                progressTimersByInterval.remove(progressTimer.intervalMs);
                progressTimer.stop();
            }
        }
    }

    public final boolean isPlayingAd() {
        Checks.checkMainThread("Must be called from the main thread.");
        MediaStatus mediaStatus = getMediaStatus();
        // Reflects the flag updateMediaInfo copies from the break status provider when one is set.
        return mediaStatus != null && mediaStatus.isPlayingAd();
    }

    private String getNamespace() {
        Checks.checkMainThread("Must be called from the main thread.");
        return mediaManager.namespace;
    }

    private void notifyProgressListeners(Set<ProgressListener> progressListeners) {
        // No report is given while loading or paused, even when a timer fires.
        if (isLoading() || isPaused()) {
            return;
        }

        // Iterating a copy lets a listener add or remove progress listeners during onProgress,
        // which changes the timer's HashSet, without breaking this loop.
        Set<ProgressListener> copy = new HashSet<>(progressListeners);
        if (isPlaying()) {
            for (ProgressListener progressListener : copy) {
                // Position and duration are read again for each listener, so later listeners may
                // see a slightly later approximate position.
                progressListener.onProgress(getApproximateStreamPosition(), getStreamDuration());
            }
        } else if (hasQueueItems()) {
            long streamDuration = 0;
            Checks.checkMainThread("Must be called from the main thread.");
            MediaStatus status = getMediaStatus();
            // If the loading item cannot be found or has no media, no listener is called on this
            // tick.
            MediaQueueItem loadingItem = status == null ? null : status.getQueueItemById(status.getLoadingItemId());
            if (loadingItem != null) {
                if (loadingItem.getMedia() != null) {
                    streamDuration = loadingItem.getMedia().getStreamDuration();
                    for (ProgressListener progressListener : copy) {
                        progressListener.onProgress(0, streamDuration);
                    }
                }
            }
        } else {
            // Neither playing nor a loading item: listeners get 0 for both progress and duration.
            for (ProgressListener progressListener : copy) {
                progressListener.onProgress(0, 0);
            }
        }
    }

    /**
     * Always returns the request. If enqueue throws IllegalStateException, the request completes
     * with Status(2100) instead.
     */
    final PendingRequest enqueue(PendingRequest pendingRequest) {
        try {
            try {
                client.enqueue(pendingRequest);
            } catch (IllegalStateException e) {
                pendingRequest.deliverResult(pendingRequest.createResult(new Status(2100)));
            }
        } catch (Throwable e) {
        }

        return pendingRequest;
    }

    public final void addListener(MediaListener mediaListener) {
        Checks.checkMainThread("Must be called from the main thread.");
        // Null is ignored, but the same listener can be added twice and then receives each event
        // twice; removeListener removes one occurrence per call.
        if (mediaListener != null) {
            listeners.add(mediaListener);
        }
    }

    @Override
    public final void onMessageReceived(String message) {
        // The raw message is passed to the manager unchanged.
        mediaManager.onMessageReceived(message);
    }

    public final void removeListener(MediaListener mediaListener) {
        Checks.checkMainThread("Must be called from the main thread.");
        if (mediaListener != null) {
            listeners.remove(mediaListener);
        }
    }

    /**
     * Does nothing without a client, so it must follow setClient; it registers this controller for
     * the manager's namespace, which is checked on the main thread.
     */
    public final void attachChannels() throws IOException {
        if (client != null) {
            messagingChannel.setMessageHandler(client, getNamespace(), this);
        }
    }

    /**
     * Only IOException from requestStatus is turned into Status(2100); otherwise the result
     * arrives through resultCallback.
     */
    public final PendingResult<Result> requestStatus() {
        Checks.checkMainThread("Must be called from the main thread.");
        checkConnected();

        return enqueue(new PendingRequest(client){
            @Override
            protected final void onExecute(ServiceApi.Connection client) {
                execute();
            }

            @Override
            protected final void execute() {
                synchronized(lock) {
                    try {
                        mediaManager.requestStatus(resultCallback);
                    } catch (IOException e) {
                        deliverResult(createResult(new Status(2100)));
                    }
                }
            }
        });
    }

    public final PendingResult<Result> queuePrevious() {
        Checks.checkMainThread("Must be called from the main thread.");
        checkConnected();
        // Same as queueNext but passes -1 to mediaManager.queueJump instead of 1.
        return enqueue(new PendingRequest(client) {
            final JSONObject customData = null;

            @Override
            protected final void onExecute(ServiceApi.Connection client) {
                execute();
            }

            @Override
            protected final void execute() {
                synchronized (lock) {
                    try {
                        mediaManager.queueJump(resultCallback, -1, customData);
                        return;
                    } catch (IOException e) {
                    } catch (MediaControlChannel.NoMediaSessionException e) {
                    }
                    deliverResult(createResult(new Status(2100)));
                }
            }
        });
    }

    /**
     * When executed this calls mediaManager.queueJump with offset 1 and no custom data.
     */
    public final PendingResult<Result> queueNext() {
        Checks.checkMainThread("Must be called from the main thread.");
        checkConnected();
        return enqueue(new PendingRequest(client) {
            final JSONObject customData = null;

            @Override
            protected final void onExecute(ServiceApi.Connection client) {
                execute();
            }

            @Override
            protected final void execute() {
                synchronized (lock) {
                    try {
                        mediaManager.queueJump(resultCallback, 1, customData);
                        return;
                    } catch (IOException e) {
                    } catch (MediaControlChannel.NoMediaSessionException e) {
                    }
                    deliverResult(createResult(new Status(2100)));
                }
            }
        });
    }

    public final MediaInfo getMediaInfo() {
        synchronized (lock) {
            Checks.checkMainThread("Must be called from the main thread.");
            return mediaManager.getMediaInfo();
        }
    }

    /**
     * Used to decide when progress timers start and stop.
     */
    public final boolean isActive() {
        Checks.checkMainThread("Must be called from the main thread.");
        return isLoading() || isPlaying() || isPaused() || hasQueueItems();
    }

    final void checkConnected() {
        if (client == null) {
            throw new IllegalStateException("No connection");
        }
    }

    /**
     * Base class for commands: subclasses override execute to call mediaManager with
     * resultCallback, and onExecute just runs execute.
     */
    static abstract class PendingRequest extends ApiCall {

        /**
         * Turns the manager's callbacks into results: onFailure completes with Status(2103), and
         * onResult wraps the status code and, only when data is a JSONObject, its payload; any
         * other data becomes null.
         */
        RequestCallback resultCallback = new RequestCallback() {
            @Override
            public final void onFailure() {
                deliverResult(createResult(new Status(2103)));
            }

            @Override
            public final void onResult(int statusCode, Object data) {
                JSONObject jsonObject = data instanceof JSONObject ? (JSONObject) data : null;
                deliverResult(new MediaResult(new Status(statusCode), jsonObject));
            }
        };

        @Override
        protected void onExecute(ServiceApi.Connection client) {
            execute();
        }

        @Override
        public final com.google.android.gms.common.api.Result createResult(Status status) {
            return new Result() {
                @Override
                public final Status getStatus() {
                    return status;
                }
            };
        }

        @Override
        public final void setResult(Object result) {
            // A value that is not a Result makes this cast throw ClassCastException.
            super.deliverResult((Result) result);
        }

        PendingRequest(GoogleApiClient googleApiClient) {
            super(googleApiClient);
        }

        protected void execute() {
        }
    }

    /**
     * Result of a completed command: the receiver's status code plus its JSON payload, or null
     * when no JSON came back.
     */
    static final class MediaResult implements Result {
        private final Status status;
        private final JSONObject data;

        @Override
        public final Status getStatus() {
            return status;
        }

        MediaResult(Status status, JSONObject data) {
            this.status = status;
            this.data = data;
        }
    }

    /**
     * Sends mediaManager's messages over messagingChannel on the current client and hands out
     * request ids.
     */
    final class ClientMessageSender implements MessageSender {
        GoogleApiClient client;

        private long requestCounter = 0L;

        @Override
        public final void sendCustomMessage(String namespace, String message, long requestId) throws IOException {
            // Without a client nothing is sent and no listener is told about a request.
            if (client == null) {
                throw new IOException("No GoogleApiClient available");
            }
            // Listeners are told before the message is handed to the channel, so they hear of a
            // request even if sending later fails.
            for (MediaListener mediaListener : listeners) {
                mediaListener.onSendingRequest();
            }
            // The send outcome arrives asynchronously and is checked in SendResultCallback with
            // this message's id.
            messagingChannel.sendMessage(client, namespace, message).setResultCallback(new SendResultCallback(requestId));
        }

        @Override
        public final long nextRequestId() {
            // Pre-increment, so the first id is 1, then 2, 3 and so on for the life of this
            // sender.
            return ++requestCounter;
        }

        final class SendResultCallback implements com.google.android.gms.common.api.ResultCallback<Status> {
            /**
             * Identifies the message whose send outcome this callback receives, so trackers can
             * match a failure to its request.
             */
            private final long requestId;

            @Override
            public final void onResult(Status status) {
                // Trackers are told only when isSuccess() is false, with this request's id, status
                // code and no data.
                if (!status.isSuccess()) {
                    for (RequestTracker requestTracker : mediaManager.requestTrackers) {
                        requestTracker.handleResult(requestId, status.getStatusCode(), null);
                    }
                }
            }


            SendResultCallback(long requestId) {
                this.requestId = requestId;
            }
        }
    }

    public interface Result extends com.google.android.gms.common.api.Result {
    }

    /**
     * Receives the manager's status events forwarded from the constructor's listener, plus
     * onSendingRequest from the sender before each message.
     */
    public interface MediaListener {
        void onQueueChanged();

        void onSendingRequest();

        void onStatusUpdated();

        void onMetadataUpdated();

        void onPreloadStatusChanged();

        void onSendingRemoteMediaRequest();
    }

    /**
     * Called with the approximate position and duration while playing, with 0 and the loading
     * item's duration for a queued item, and with 0 and 0 otherwise.
     */
    public interface ProgressListener {
        void onProgress(long progressMs, long durationMs);
    }

    /**
     * Consulted on every status and metadata update to mark ad playback and attach break infos.
     */
    public interface BreakStatusProvider {
        boolean isPlayingBreak();

        List<AdBreakInfo> getBreakInfos();
    }

    /**
     * One timer per interval; its listener set is shared by every listener registered with that
     * interval, and started records whether a tick is scheduled.
     */
    final class ProgressTimer {
        final Set<ProgressListener> listeners = new HashSet<>();
        final long intervalMs;
        boolean started;
        private final Runnable task;

        public ProgressTimer(long intervalMs) {
            this.intervalMs = intervalMs;
            // The task is only posted to the handler as a Runnable. It reposts itself after each
            // run, so ticks continue until stop or a removal of the handler's callbacks, and the
            // period is the interval plus the time spent notifying.
            task = new TimerTask() {
                @Override
                public final void run() {
                    notifyProgressListeners(listeners);
                    mHandler.postDelayed(this, ProgressTimer.this.intervalMs);
                }
            };
        }

        public final void start() {
            // Removing first keeps a repeated start from leaving two ticks scheduled; it also
            // restarts the countdown.
            mHandler.removeCallbacks(task);
            started = true;
            mHandler.postDelayed(task, intervalMs);
        }

        public final void stop() {
            // Cancels only a tick that has not run yet.
            mHandler.removeCallbacks(task);
            started = false;
        }
    }
}
