/*
 * Checks the server status service in two rounds. With maintenance on, one start writes the
 * maintenance flag and stops the service. With maintenance off and the maintenance screen open, a
 * second start sets the flag to false, shows a toast and closes that screen. maxAttempts is set
 * through reflection so that each start makes one attempt.
 */
package in.opinionated.app.ux;

import static in.opinionated.app.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import in.opinionated.app.MaintenanceMode;
import in.opinionated.app.util.MyAppUtility;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.BackendServer;

/** The server status watch (CheckServerStatusNormalService) and the maintenance screen it releases. */
@RunWith(RobolectricTestRunner.class)
public class ServerStatusTest {

    /**
     * Reads the maintenance flag that the service, the screens and the tests share in DBPerfsFile.
     */
    static String flag() {
        return MyAppUtility.getInstance().readString("DBPerfsFile", "maintainc_mode");
    }

    @Test
    public void statusWatchMarksMaintenanceAndLaterReleasesTheScreen() throws Exception {
        BackendServer.start();
        BackendServer.reset();
        BackendServer.setMaintenance(true);
        CheckServerStatusNormalService watch = Robolectric.buildService(CheckServerStatusNormalService.class).create().get();
        // One 30-s attempt per start, instead of 1440
        Field attempts = CheckServerStatusNormalService.class.getDeclaredField("maxAttempts");
        // setAccessible lets the test write the field whatever its declared access.
        attempts.setAccessible(true);
        attempts.setInt(watch, 1);

        watch.onStartCommand(new Intent(), 0, 1);
        // The wait limit of 45000 is above the single 30-s attempt.
        until(() -> "true".equals(flag()), 45000);
        assertTrue(shadowOf(watch).isStoppedBySelf());

        BackendServer.setMaintenance(false);
        MaintenanceMode screen = Robolectric.buildActivity(MaintenanceMode.class).setup().get();
        // The second start gets a new start id, and the maintenance screen must already exist
        // because the test waits for it to finish.
        watch.onStartCommand(new Intent(), 0, 2);
        until(screen::isFinishing, 45000);
        assertEquals("false", flag());
        assertEquals("Now its OK!", ShadowToast.getTextOfLatestToast());
    }
}
