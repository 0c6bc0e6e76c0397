/*
 * Runs the SSLTesting and CodeVerifier screens against the backend stub and judges them by the
 * HTTP replies they receive. RequestLog is installed as the JDK default cookie handler, so every
 * reply is logged as status line and URL, and checks count entries by prefix. TestSupport.until
 * idles the main looper while waiting for a count or a stored preference to change. tearDown turns
 * maintenance off and removes the cookie handler so the next test starts clean.
 */
package in.opinionated.app.demotester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class DemoTesterTest {
    /**
     * RequestLog drops the "HTTP/1.x " part of the status line, so entries begin with "200 OK"
     * followed by the URL.
     */
    private static final String CONVERSION = "200 OK https://localhost/test/conversion.php";
    private RequestLog log;
    private MyAppUtility app;

    @Before
    public void setUp() {
        BackendServer.reset();
        app = MyAppUtility.getInstance();
        log = RequestLog.install();
    }

    @After
    public void tearDown() {
        BackendServer.setMaintenance(false);
        // Without this, later tests would keep logging into this test's RequestLog.
        CookieHandler.setDefault(null);
    }

    @Test
    public void sslTestingFetchesOverThePinnedCertificate() {
        Robolectric.buildActivity(SSLTesting.class).setup();
        // Exactly one successful reply from conversion.php is the sign of success.
        TestSupport.until(() -> log.count(CONVERSION) == 1, 10000);
    }

    @Test
    public void codeVerifierPostsItsTokenAndClearsMaintenance() {
        app.savePreference("DBPerfsFile", "maintainc_mode", "true");
        Robolectric.buildActivity(CodeVerifier.class).setup();
        // The screen is done once maintainc_mode goes from "true" to "false"; by then two
        // conversion fetches and one user.php reply must have arrived.
        TestSupport.until(() -> "false".equals(app.readString("DBPerfsFile", "maintainc_mode")), 10000);
        assertEquals(2, log.count(CONVERSION));
        assertEquals(1, log.count("200 OK https://localhost/user.php"));
    }

    @Test
    public void codeVerifierFinishesWhenTheServerIsDown() throws Exception {
        CodeVerifier activity = Robolectric.buildActivity(CodeVerifier.class).setup().get();
        // both fetches answered; the token post is still waiting on the main looper
        long end = System.currentTimeMillis() + 10000;
        // Plain sleeping here, not idling the main looper, keeps the token post queued until
        // maintenance is switched on, so it meets a server that is down.
        while (log.count(CONVERSION) < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        BackendServer.setMaintenance(true);
        TestSupport.until(activity::isFinishing, 10000);
        // The screen records maintenance mode as "true" and closes.
        assertEquals("true", app.readString("DBPerfsFile", "maintainc_mode"));
    }
}
