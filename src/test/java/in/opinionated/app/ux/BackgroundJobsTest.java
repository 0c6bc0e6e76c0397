/*
 * Drives the app's background paths under Robolectric against the stub backend: the update alarm
 * and its intent service, the picture-notification service, a plain notification, and an event
 * request that clears the maintenance flag. Each test starts from a reset backend and a stored
 * opId, and counts served requests through the installed RequestLog. Robolectric only records
 * service starts. So each test takes the next started-service intent, checks it, then builds that
 * service and calls onHandleIntent itself.
 */
package in.opinionated.app.ux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import in.opinionated.app.LauncherActivity;
import in.opinionated.app.RequestLog;
import in.opinionated.app.TestSupport;
import in.opinionated.app.util.MyAppUtility;

import java.net.CookieHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    private MyAppUtility app;
    private RequestLog log;

    @Before
    public void setUp() {
        // The backend is reset and the opId stored before the log is installed, so the log's
        // counts cover only this test's requests.
        BackendServer.reset();
        app = MyAppUtility.getInstance();
        app.savePreference("DBPerfsFile", "opId", "asha@mail.example");
        log = RequestLog.install();
    }

    @After
    public void tearDown() {
        // Clears the process-wide default cookie handler so cookies from this test's requests do
        // not reach the next test.
        CookieHandler.setDefault(null);
    }

    /**
     * Pops the next service intent the app asked to start and fails unless it names type and
     * carries the stored opId. The intent is returned so the caller can run that service by hand.
     */
    private Intent startedService(Class<?> type) {
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), service.getComponent().getClassName());
        assertEquals("asha@mail.example", service.getStringExtra("opId"));
        return service;
    }

    @Test
    public void updateAlarmAsksForTheNextQuestion() throws Exception {
        new CrkAlarmReceiver().scheduleAlarm(app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The repeat interval is six hours in milliseconds: 6 × 60 × 60 × 1000 = 21,600,000.
        assertEquals(6 * 60 * 60 * 1000L, alarm.getIntervalMs());

        // Fires the receiver with the intent saved in the alarm's PendingIntent, as the alarm
        // going off would.
        new CrkAlarmReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        Intent service = startedService(UpdateCheckIntentService.class);
        Robolectric.buildService(UpdateCheckIntentService.class, service).create().get().onHandleIntent(service);
        // Exactly one successful question request, with the @ in the opId sent as %40.
        assertEquals(1, log.count("200 OK https://localhost/question.php?appid=" + app.appId + "&opid=asha%40mail.example"));
    }

    @Test
    public void pictureNotificationOpensTheDashboard() {
        new EnhancedNotificationAlarmReceiver().onReceive(app, new Intent(app, EnhancedNotificationAlarmReceiver.class));
        Intent service = startedService(EnhancedNotificationCheckIntentService.class);
        Robolectric.buildService(EnhancedNotificationCheckIntentService.class, service).create().get().onHandleIntent(service);

        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 300 is not yet posted when onHandleIntent returns, so this polls for up to
        // 10 s.
        TestSupport.until(() -> shadowOf(nm).getNotification(300) != null, 10000);
        Notification n = shadowOf(nm).getNotification(300);
        assertEquals("A new report is ready", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("See how everyone answered: Which drink starts your day?",
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
        // The content intent can hold several intents; the last saved one is the screen that
        // opens.
        Intent[] opens = shadowOf(n.contentIntent).getSavedIntents();
        assertEquals(UserDashboardApr.class.getName(), opens[opens.length - 1].getComponent().getClassName());
        assertEquals("asha@mail.example", opens[opens.length - 1].getStringExtra("opId"));
    }

    @Test
    public void plainNotificationOpensTheLauncher() {
        // showNotification returns the id it posted under, here 1, which the lookup below uses.
        assertEquals(1, app.showNotification("Hello", "Your report is ready"));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals("Hello", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your report is ready", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        Intent[] opens = shadowOf(n.contentIntent).getSavedIntents();
        assertEquals(LauncherActivity.class.getName(), opens[opens.length - 1].getComponent().getClassName());
        assertEquals("asha@mail.example", opens[opens.length - 1].getStringExtra("opId"));
    }

    @Test
    public void eventPingReachesTheServerAndClearsMaintenance() {
        // Maintenance starts on, so seeing it flip to false shows the server's reply was handled.
        app.savePreference("DBPerfsFile", "maintainc_mode", "true");
        app.submitRequest(app, "signup");
        TestSupport.until(() -> "false".equals(app.readString("DBPerfsFile", "maintainc_mode")), 10000);
        assertEquals(1, log.count("200 OK https://localhost/user.php"));
    }
}
