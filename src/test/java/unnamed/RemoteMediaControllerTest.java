/*
 * Robolectric tests that drive RemoteMediaController through a CastMessaging.Channel acting as the
 * Cast device. Status messages reach the controller and update its state and listeners; the
 * controller's commands are recorded in the channel's received list and answered; failures
 * complete with error codes. Answers arrive through the main looper, so each step idles the looper
 * before asserting. setUp builds a new client, controller and listener before each test, and the
 * listener logs each callback's name in heard so the tests can check which ones fired.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.internal.MediaControlChannel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** RemoteMediaController and SetActiveTrackIdsRequest against the Cast device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RemoteMediaControllerTest {

    /**
     * These durations are in seconds, while the controller reports milliseconds: 120 reads as
     * 120000 and SHORT's 45 as 45000.
     */
    private static final String MOVIE = "{\"media\":{\"duration\":120,\"streamType\":\"BUFFERED\"}}";
    private static final String SHORT = "{\"media\":{\"duration\":45,\"streamType\":\"BUFFERED\"}}";

    private final CastMessaging.Channel device = new CastMessaging.Channel();
    private final List<String> heard = new ArrayList<>();
    private GoogleApiClient client;
    private RemoteMediaController controller;

    @Before
    public void setUp() throws Exception {
        client = new GoogleApiClient.Builder(RuntimeEnvironment.getApplication()).build();
        controller = new RemoteMediaController(new MediaControlChannel(), device);
        // The client is set before attachChannels; the last test repeats this pair after switching
        // clients so that the new client's media is followed.
        controller.setClient(client);
        controller.attachChannels();
        controller.addListener(new RemoteMediaController.MediaListener() {
            public void onQueueChanged() { heard.add("queue"); }
            public void onSendingRequest() { heard.add("sending"); }
            public void onStatusUpdated() { heard.add("status"); }
            public void onMetadataUpdated() { heard.add("metadata"); }
            public void onPreloadStatusChanged() { heard.add("preload"); }
            public void onSendingRemoteMediaRequest() { heard.add("remote"); }
        });
    }

    /** Another sender loads a queue on the device; its status reaches the controller. */
    private void load(String... items) {
        // The queue is sent through the device as if by another sender; the idle lets the
        // resulting status reach the controller before load returns.
        device.sendMessage(client, MediaControlChannel.NAMESPACE, "{\"type\":\"QUEUE_LOAD\",\"items\":[" + String.join(",", items) + "]}");
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Result await(PendingResult<?> call) {
        final Result[] result = new Result[1];
        // A one-slot array is used because a lambda cannot assign a local; if no answer came
        // during the idle, await returns null.
        call.setResultCallback(r -> result[0] = r);
        idle();
        return result[0];
    }

    private static void assertAnswered(Result result) {
        assertTrue(result instanceof RemoteMediaController.MediaResult);
        assertEquals(0, result.getStatus().getStatusCode());
    }

    private JSONObject lastSent() throws Exception {
        // received collects what the device is sent, oldest first, so its newest entry is the
        // latest command, parsed here as JSON.
        return new JSONObject(device.received.get(device.received.size() - 1));
    }

    @Test
    public void incomingStatusUpdatesStateAndListeners() {
        assertNull(controller.getMediaStatus());
        assertEquals(1, controller.getPlayerState());
        assertFalse(controller.isPlaying());

        // After the queue load the player state goes from 1 to 2, and the controller is playing
        // and active.
        load(MOVIE);
        assertEquals(2, controller.getPlayerState());
        assertTrue(controller.isPlaying());
        assertTrue(controller.isActive());
        assertEquals(120000, controller.getStreamDuration());
        assertTrue(heard.contains("status") && heard.contains("metadata") && heard.contains("queue"));

        // A live stream stopped by its sender counts as paused.
        controller.onMessageReceived("{\"type\":\"MEDIA_STATUS\",\"status\":[{\"mediaSessionId\":1,"
                + "\"playerState\":\"IDLE\",\"idleReason\":\"CANCELLED\",\"media\":{\"streamType\":\"LIVE\"}}]}");
        assertTrue(controller.isLiveStream());
        assertTrue(controller.isPaused());
        assertFalse(controller.isPlaying());

        // A breakStatus key, even an empty object, is enough for isPlayingAd.
        controller.onMessageReceived("{\"type\":\"MEDIA_STATUS\",\"status\":[{\"mediaSessionId\":1,"
                + "\"playerState\":\"PLAYING\",\"breakStatus\":{},\"media\":{\"duration\":30}}]}");
        assertTrue(controller.isPlayingAd());
    }

    @Test
    public void commandsAreSentAndAnswered() throws Exception {
        load(MOVIE, SHORT);

        assertAnswered(await(controller.seek(30000)));
        assertEquals("SEEK", lastSent().getString("type"));
        // The 30000 ms seek goes out as currentTime 30.0 seconds, and right after the answer the
        // approximate position reads 30000.
        assertEquals(30.0, lastSent().getDouble("currentTime"), 0);
        assertEquals(30000, controller.getApproximateStreamPosition());
        assertTrue(heard.contains("sending"));

        // With the movie playing, the first toggle sends PAUSE and the second PLAY; each needs an
        // idle before the state follows.
        controller.togglePlayback();
        idle();
        assertEquals("PAUSE", lastSent().getString("type"));
        assertTrue(controller.isPaused());
        controller.togglePlayback();
        idle();
        assertEquals("PLAY", lastSent().getString("type"));
        assertTrue(controller.isPlaying());

        // jump 1 moves from MOVIE to SHORT, so the duration becomes 45000; the jump -1 below
        // returns it to 120000.
        assertAnswered(await(controller.queueNext()));
        assertEquals(1, lastSent().getInt("jump"));
        assertEquals(45000, controller.getStreamDuration());
        assertAnswered(await(controller.queuePrevious()));
        assertEquals(-1, lastSent().getInt("jump"));
        assertEquals(120000, controller.getStreamDuration());

        assertAnswered(await(controller.requestStatus()));
        assertEquals("GET_STATUS", lastSent().getString("type"));

        // A SetActiveTrackIdsRequest is enqueued on the controller like its own commands and goes
        // out as EDIT_TRACKS_INFO listing ids 2 and 5.
        assertAnswered(await(controller.enqueue(new SetActiveTrackIdsRequest(controller, client, new long[]{2, 5}))));
        assertEquals("EDIT_TRACKS_INFO", lastSent().getString("type"));
        assertEquals("[2,5]", lastSent().getJSONArray("activeTrackIds").toString());
    }

    @Test
    public void failedCommandsCompleteWithErrorStatus() throws Exception {
        // No media session: nothing is sent.
        assertEquals(2100, await(controller.seek(1000)).getStatus().getStatusCode());
        assertTrue(device.received.isEmpty());

        // The device refuses a jump before the first item.
        load(MOVIE);
        // MOVIE is the only queue item, and so the first, so the device refuses the jump back and
        // the call also ends in 2100.
        assertEquals(2100, await(controller.queuePrevious()).getStatus().getStatusCode());

        // A request still unanswered when the client changes is dropped.
        PendingResult<?> pending = controller.requestStatus();
        // Only one looper task runs here, not a full idle, so the request is still unanswered when
        // setClient swaps the client; it then completes with 2103.
        shadowOf(Looper.getMainLooper()).runOneTask();
        controller.setClient(new GoogleApiClient.Builder(RuntimeEnvironment.getApplication()).build());
        assertEquals(2103, await(pending).getStatus().getStatusCode());
    }

    @Test
    public void progressListenersTickWhilePlaying() throws Exception {
        final List<long[]> ticks = new ArrayList<>();
        load(MOVIE);
        assertTrue(controller.addProgressListener((position, duration) -> ticks.add(new long[]{position, duration}), 1000));

        // One second of looper time at the 1000 ms interval gives one tick reporting position 1000
        // of 120000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, ticks.size());
        assertEquals(1000, ticks.get(0)[0]);
        assertEquals(120000, ticks.get(0)[1]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2000, ticks.get(1)[0]);

        // Once playback is paused, three more seconds add no ticks, so the count stays at 2.
        controller.togglePlayback();
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(2, ticks.size());

        // Another client takes over and its media plays: the ticks resume.
        client = new GoogleApiClient.Builder(RuntimeEnvironment.getApplication()).build();
        // As in setUp, the new client is set and the channels attached before loading; only then
        // do the ticks resume.
        controller.setClient(client);
        controller.attachChannels();
        load(MOVIE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ticks.size() > 2);
    }
}
