/*
 * Drives the report list, the help list and the reports fragment against the local backend server.
 * For each, it reads the row names shown and checks the intent that a row tap sends to
 * SurveyWeboriginal, then checks that page by itself. Every test starts and resets the server
 * first, and maintenance is switched off after each one. The names helper lays the list out at a
 * fixed 480 by 800 size so that RecyclerView creates its child rows. tap must come after that
 * layout, because it finds a row by child index and reads its position.
 */
package in.opinionated.app.ux;

import static in.opinionated.app.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import in.opinionated.app.R;
import in.opinionated.app.util.MyAppUtility;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.BackendServer;

/** The report and help lists (ReportsActivity, HelpActivity, ReportsFragment), and the page that a row opens. */
@RunWith(RobolectricTestRunner.class)
public class ReportsScreensTest {

    // Seeded: asha answered questions 11-13 (and saw the view-only 14) and has a profile
    static final String ASHA = "asha@mail.example";

    /**
     * Starting and then resetting the server gives every test the seeded data described on ASHA.
     */
    @Before
    public void startServer() {
        BackendServer.start();
        BackendServer.reset();
    }

    /**
     * JUnit runs this after each test, even a failing one, so a maintenance switch set by one test
     * does not carry into the next.
     */
    @After
    public void serverUp() {
        BackendServer.setMaintenance(false);
    }

    @Test
    public void reportsListTheUsersReportsAndATapOpensOne() {
        ReportsActivity screen = Robolectric.buildActivity(ReportsActivity.class,
                new Intent().putExtra("opId", ASHA)).setup().get();
        RecyclerView list = screen.findViewById(R.id.responses_list);
        // Rows are read only after the list has turned visible.
        until(() -> list.getVisibility() == View.VISIBLE, 10000);

        // The three answered questions come back in order, followed by the Demographics entry for
        // the profile; the view-only question 14 gets no row.
        assertEquals("[Which drink starts your day?, Which of these do you use in a normal week?, "
                + "What one thing would make your daily commute better?, Demographics]", names(list).toString());
        // Index 3 is the fourth name asserted above, Demographics.
        Intent page = tap(screen, list, 3);
        assertEquals(SurveyWeboriginal.class.getName(), page.getComponent().getClassName());
        assertEquals("Demographics", page.getStringExtra("surveyName"));
        // The opid parameter carries the user id URL-encoded, so the @ in the address becomes %40.
        assertEquals("http://localhost/report.php?qid=demographics&opid=asha%40mail.example",
                page.getStringExtra("surveyUrl"));
    }

    @Test
    public void noReportsShowsThePlaceholderThatOpensNothing() {
        ReportsActivity screen = Robolectric.buildActivity(ReportsActivity.class,
                new Intent().putExtra("opId", "new@mail.example")).setup().get();
        RecyclerView list = screen.findViewById(R.id.responses_list);
        until(() -> list.getVisibility() == View.VISIBLE, 10000);

        // A user with no answers gets one placeholder row in place of reports.
        assertEquals("[No new reports as of now!]", names(list).toString());
        // Tapping the placeholder starts no activity, so tap returns null.
        assertNull(tap(screen, list, 0));
    }

    @Test
    public void helpListsTheTopicsAndATapOpensOne() {
        HelpActivity screen = Robolectric.buildActivity(HelpActivity.class,
                new Intent().putExtra("opId", ASHA)).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        until(() -> list.getVisibility() == View.VISIBLE, 10000);

        assertEquals("[How do I earn rewards?, How do I redeem a coupon?, What are reports?, Privacy]",
                names(list).toString());
        // Once the topics show, the root progress bar is gone.
        assertEquals(View.GONE, screen.findViewById(R.id.root_progressBar).getVisibility());
        // Index 2 is the third topic, which opens help_page.php with id 3.
        Intent page = tap(screen, list, 2);
        assertEquals(SurveyWeboriginal.class.getName(), page.getComponent().getClassName());
        assertEquals("What are reports?", page.getStringExtra("surveyName"));
        assertEquals("http://localhost/help_page.php?id=3", page.getStringExtra("surveyUrl"));
    }

    @Test
    public void helpOnAServerErrorTurnsMaintenanceOnAndCloses() {
        // Maintenance is switched on before the screen is built, so the very first request it
        // makes meets the server error.
        BackendServer.setMaintenance(true);
        HelpActivity screen = Robolectric.buildActivity(HelpActivity.class,
                new Intent().putExtra("opId", ASHA)).setup().get();
        // The screen closes by itself and leaves maintainc_mode stored as the string true.
        until(screen::isFinishing, 10000);
        assertEquals("true", MyAppUtility.getInstance().readString("DBPerfsFile", "maintainc_mode"));
    }

    @Test
    public void reportsFragmentListsEveryAnsweredQuestion() {
        // The fragment is hosted in a bare FragmentActivity and added with commitNow, which runs
        // the transaction at once, so its views exist before findViewById is called.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ReportsFragment fragment = new ReportsFragment();
        Bundle args = new Bundle();
        args.putString("opId", ASHA);
        fragment.setArguments(args);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView list = host.findViewById(R.id.recycler_view_fragment_response);
        until(() -> list.getVisibility() == View.VISIBLE, 10000);

        // The fragment shows four rows, the same count the reports screen shows for this user.
        assertEquals(4, names(list).size());
        assertEquals(View.GONE, host.findViewById(R.id.widget_progress).getVisibility());
        Intent page = tap(host, list, 0);
        assertEquals(SurveyWeboriginal.class.getName(), page.getComponent().getClassName());
        assertEquals("Which drink starts your day?", page.getStringExtra("surveyName"));
        // Unlike the reports screen, the fragment's row URL carries only the question id, with no
        // opid parameter.
        assertEquals("http://localhost/report.php?qid=11", page.getStringExtra("surveyUrl"));
    }

    @Test
    public void surveyPageLoadsTheUrlUnderItsNameAndClosesAtTheEnd() {
        Intent start = new Intent().putExtra("surveyName", "Privacy")
                .putExtra("surveyUrl", "http://localhost/help_page.php?id=4");
        SurveyWeboriginal screen = Robolectric.buildActivity(SurveyWeboriginal.class, start).setup().get();
        WebView web = screen.findViewById(R.id.survey_web_view);
        // The test calls the WebViewClient callbacks directly and reads the shadow's last loaded
        // URL instead of waiting on real page loads.
        WebViewClient client = shadowOf(web).getWebViewClient();

        assertEquals("Privacy", screen.getSupportActionBar().getTitle());
        assertEquals("http://localhost/help_page.php?id=4", shadowOf(web).getLastLoadedUrl());
        // Finishing the first page hides the survey progress bar.
        client.onPageFinished(web, "http://localhost/help_page.php?id=4");
        assertEquals(View.GONE, screen.findViewById(R.id.survey_progress).getVisibility());
        // A link to end.php is loaded in the same WebView, as the next assertion shows.
        client.shouldOverrideUrlLoading(web, "http://localhost/end.php");
        assertEquals("http://localhost/end.php", shadowOf(web).getLastLoadedUrl());
        // The thank-you toast and the finish come only once end.php has finished loading.
        client.onPageFinished(web, "http://localhost/end.php");
        assertEquals("Thank you!", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    /** The row names that the list shows, after a layout pass. */
    static List<String> names(RecyclerView list) {
        // Measuring and laying out at an exact 480 by 800 makes RecyclerView bind child rows
        // before they are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> names = new ArrayList<>();
        // Only rows that fit in the 800-pixel height become children, so a longer list would be
        // cut short here.
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row must hold a TextView with the id name_text; otherwise the cast or getText
            // call fails.
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name_text)).getText().toString());
        }
        return names;
    }

    /** Taps the row at the index and returns the activity that the tap started, or null. */
    static Intent tap(Activity screen, RecyclerView list, int index) {
        // The index counts laid-out children, so names (or another layout pass) must run first;
        // otherwise getChildAt returns null.
        View row = list.getChildAt(index);
        // Touching one pixel inside the row's top-left corner keeps the touch point on that row.
        float x = row.getLeft() + 1, y = row.getTop() + 1;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same spot 50 ms apart count as a single tap, not as a drag or a
        // long press.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // getNextStartedActivity removes the intent it returns, so each call sees only starts that
        // have not been read yet, and null when nothing was started.
        return shadowOf(screen).getNextStartedActivity();
    }
}
