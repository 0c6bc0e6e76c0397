/*
 * Launches LauncherActivity with the home-screen intent and checks where it sends the user and
 * what it stores. With no saved login it opens ProcessActivityDup, stores userLoggedIn "false" and
 * a hash_key that is copied into app.appId, and starts StartupKit, CheckServerStatusNormalService
 * and a repeating alarm. With a saved login it opens UserDashboardApr with the saved opId and
 * keeps the existing hash_key. In both cases the launcher finishes itself.
 */
package in.opinionated.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import in.opinionated.app.facebookinteraction.ProcessActivityDup;
import in.opinionated.app.util.MyAppUtility;
import in.opinionated.app.ux.CheckServerStatusNormalService;
import in.opinionated.app.ux.UserDashboardApr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.fabric.sdk.android.Fabric;
import unnamed.StartupKit;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /**
     * setup() takes the activity through create, start and resume with the launcher intent as its
     * starting intent.
     */
    private LauncherActivity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LauncherActivity.class);
        return Robolectric.buildActivity(LauncherActivity.class, main).setup().get();
    }

    @Test
    public void firstStartOpensLoginAndSavesInstallId() {
        LauncherActivity launcher = launch();
        MyAppUtility app = MyAppUtility.getInstance();

        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ProcessActivityDup.class.getName(), next.getComponent().getClassName());
        assertEquals("false", app.readString("DBPerfsFile", "userLoggedIn"));
        long hashKey = app.readLong("DBPerfsFile", "hash_key");
        // The stored id must differ from -1, and appId holds its decimal text.
        assertNotEquals(-1L, hashKey);
        assertEquals(String.valueOf(hashKey), app.appId);
        assertTrue(launcher.isFinishing());
        // the kit bootstrap, the status watch and the update alarm are all started
        assertNotNull(Fabric.getKit(StartupKit.class));
        assertEquals(CheckServerStatusNormalService.class.getName(),
                shadowOf(launcher).getNextStartedService().getComponent().getClassName());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The repeat interval of the scheduled alarm must equal app.cacheTimeoutMs.
        assertEquals(app.cacheTimeoutMs, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void savedLoginOpensDashboardAndKeepsInstallId() {
        MyAppUtility app = (MyAppUtility) RuntimeEnvironment.getApplication();
        // Preferences written before launch stand for an earlier login.
        app.savePreference("DBPerfsFile", "userLoggedIn", "true");
        app.savePreference("DBPerfsFile", "opId", "asha@mail.example");
        // A preset hash_key of 1234567 must survive the launch and show up as "1234567" in appId.
        app.saveLongPreference("DBPerfsFile", "hash_key", 1234567L);

        LauncherActivity launcher = launch();

        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(UserDashboardApr.class.getName(), next.getComponent().getClassName());
        // The saved opId is passed on to the dashboard as the "opId" extra.
        assertEquals("asha@mail.example", next.getStringExtra("opId"));
        assertEquals("1234567", app.appId);
        assertEquals(1234567L, app.readLong("DBPerfsFile", "hash_key"));
        assertTrue(launcher.isFinishing());
    }
}
