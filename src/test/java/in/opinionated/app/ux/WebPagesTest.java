/*
 * Checks two web screens that load a per-user page into a WebView: the profile page and the
 * get-an-opinion page. The test calls the WebViewClient callbacks by hand. A finish on the page's
 * own URL hides the progress bar, and a finish on end.php makes each screen show a thank-you toast
 * and close. With maintenance mode set, the profile screen instead starts the maintenance screen
 * and closes itself.
 */
package in.opinionated.app.ux;

import static in.opinionated.app.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import in.opinionated.app.MaintenanceMode;
import in.opinionated.app.R;
import in.opinionated.app.util.MyAppUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.BackendServer;

/** The profile and get-an-opinion pages (ProfilePage, GetAnOpinionWeb). */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    @Before
    public void startServer() {
        BackendServer.start();
        BackendServer.reset();
    }

    @Test
    public void profilePageLoadsTheUsersFormAndThanksAtTheEnd() {
        // appId is set before the screen is built because its value goes into the profile URL.
        MyAppUtility.getInstance().appId = "1700000000000";
        ActivityController<ProfilePage> controller = Robolectric.buildActivity(ProfilePage.class,
                new Intent().putExtra("opId", "rita@mail.example")).setup();
        ProfilePage screen = controller.get();
        WebView web = screen.findViewById(R.id.webView);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // The profile URL uses https and carries appid and op_id, with the email not URL-encoded.
        assertEquals("https://localhost/profile.php?appid=1700000000000&op_id=rita@mail.example",
                shadowOf(web).getLastLoadedUrl());
        client.onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, screen.findViewById(R.id.progressBar).getVisibility());
        client.onPageFinished(web, "http://localhost/end.php");
        assertEquals("Thank you!", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        controller.destroy();
    }

    @Test
    public void profilePageGivesWayToTheMaintenanceScreen() {
        // Maintenance mode is set before the screen is built, and the screen then finishes by
        // itself within the wait.
        MyAppUtility.setMaintenanceMode("true");
        ActivityController<ProfilePage> controller = Robolectric.buildActivity(ProfilePage.class,
                new Intent().putExtra("opId", "rita@mail.example")).setup();
        ProfilePage screen = controller.get();

        until(screen::isFinishing, 3000);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MaintenanceMode.class.getName(), next.getComponent().getClassName());
        controller.destroy();
    }

    @Test
    public void opinionPageLoadsForTheUserAndThanksAtTheEnd() {
        GetAnOpinionWeb screen = Robolectric.buildActivity(GetAnOpinionWeb.class,
                new Intent().putExtra("opId", "rita@mail.example")).setup().get();
        WebView web = screen.findViewById(R.id.opinion_web_view);
        WebViewClient client = shadowOf(web).getWebViewClient();

        assertEquals("http://localhost/opinion.php?op_id=rita@mail.example", shadowOf(web).getLastLoadedUrl());
        // shouldOverrideUrlLoading returns true here, and the screen loads end.php itself in the
        // same WebView, as the next assertion shows.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://localhost/end.php"));
        assertEquals("http://localhost/end.php", shadowOf(web).getLastLoadedUrl());
        client.onPageFinished(web, "http://localhost/end.php");
        assertEquals("Thank you!", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }
}
