/*
 * Sets which tracks are active. When executed it calls the controller's
 * mediaManager.setActiveTrackIds with the stored ids under the controller's lock, and completes
 * with Status(2100) when sending fails or there is no media session; otherwise the result arrives
 * through resultCallback.
 */
package unnamed;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.MediaControlChannel;

import java.io.IOException;

final class SetActiveTrackIdsRequest extends RemoteMediaController.PendingRequest {
    /**
     * Stored as passed, without a copy, so changes to the caller's array before execution change
     * what is sent.
     */
    final long[] trackIds;
    final RemoteMediaController remoteMediaController;

    SetActiveTrackIdsRequest(RemoteMediaController remoteMediaController, GoogleApiClient googleApiClient, long[] trackIds) {
        super(googleApiClient);
        this.remoteMediaController = remoteMediaController;
        this.trackIds = trackIds;
    }

    @Override
    protected final void onExecute(ServiceApi.Connection client) {
        execute();
    }

    @Override
    protected final void execute() {
        // Shares the controller's lock so this call does not interleave with other requests or
        // status reads.
        synchronized (remoteMediaController.lock) {
            try {
                remoteMediaController.mediaManager.setActiveTrackIds(resultCallback, this.trackIds);
                return;
            } catch (IOException e) {
            } catch (MediaControlChannel.NoMediaSessionException e) {
            }
            deliverResult(createResult(new Status(2100)));
        }
    }
}
