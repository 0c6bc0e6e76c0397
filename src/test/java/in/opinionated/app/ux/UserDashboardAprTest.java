/*
 * Drives the main dashboard against the local backend server. It answers single-choice,
 * multi-choice and free-text questions in turn, and passes the ad gate either through the video ad
 * or through the survey button. It also opens each drawer screen with the user's opId, logs out,
 * and checks that the screen closes when there is no network. waitFor, choose and hold are the
 * shared steps. A question counts as ready once its text matches and the loading layout is gone, a
 * response is picked by its button text, and a long press on the progress bar submits it. The
 * server is started and reset before each test.
 */
package in.opinionated.app.ux;

import static in.opinionated.app.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.internal.CallbackManagerImpl;
import com.google.android.gms.auth.api.Auth;

import in.opinionated.app.R;
import in.opinionated.app.facebookinteraction.ProcessActivityDup;
import in.opinionated.app.twitterinteraction.MainActivity;
import in.opinionated.app.util.MyAppUtility;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.BackendServer;
import unnamed.AccountStore;

@RunWith(RobolectricTestRunner.class)
public class UserDashboardAprTest {

    @Before
    public void server() {
        BackendServer.start();
        BackendServer.reset();
    }

    private static UserDashboardApr open(String opId) {
        Intent intent = new Intent().putExtra("opId", opId);
        return Robolectric.buildActivity(UserDashboardApr.class, intent).setup().get();
    }

    /**
     * Waits for the question text to match and the loading layout to be gone, so that a response
     * is chosen only once the screen is ready for it.
     */
    private static void waitFor(final UserDashboardApr a, final String question) {
        until(() -> {
            TextView q = a.findViewById(R.id.question_view);
            return q.getVisibility() == View.VISIBLE && q.getText().toString().equals(question)
                    && a.findViewById(R.id.user_dashboard_loading_layout).getVisibility() == View.GONE;
        }, 30000);
    }

    /**
     * Clicks every Button in the responses layout whose text equals the wording. The loop does not
     * stop at the first match, and other child views such as a text field are skipped.
     */
    private static void choose(UserDashboardApr a, String wording) {
        ViewGroup responses = a.findViewById(R.id.responsesLayout);
        for (int i = 0; i < responses.getChildCount(); i++) {
            View v = responses.getChildAt(i);
            if (v instanceof Button && ((Button) v).getText().toString().equals(wording)) {
                v.performClick();
            }
        }
    }

    /**
     * A long press on the progress bar submits the current response.
     */
    private static void hold(UserDashboardApr a) {
        a.findViewById(R.id.progress_bar).performLongClick();
    }

    @Test
    public void answersEveryQuestionType() {
        final UserDashboardApr a = open("new@mail.example");
        // The list returned here is checked later, so it reflects submissions made after this
        // call; its last entry is the latest rid sent.
        List<String> rids = QuestionScreensTest.sentRids();
        waitFor(a, "Which drink starts your day?");
        // The header image must have loaded as well before answering starts.
        until(() -> ((ImageView) a.findViewById(R.id.user_dashboard_header_image)).getDrawable() != null, 30000);

        choose(a, "Coffee");
        hold(a);
        waitFor(a, "Which of these do you use in a normal week?");

        // two choices go out as rid "121,123"
        choose(a, "Bus");
        choose(a, "Car");
        hold(a);
        waitFor(a, "What one thing would make your daily commute better?");
        assertEquals("121,123", rids.get(rids.size() - 1));

        // Submitting while the text field is empty gives the toast asserted below.
        hold(a);
        assertEquals("Please add a response!", ShadowToast.getTextOfLatestToast());
        ViewGroup responses = a.findViewById(R.id.responsesLayout);
        ((EditText) responses.getChildAt(0)).setText("More trains");
        hold(a);
        // After the free-text answer, an information text is shown in the question view.
        waitFor(a, "Did you know? Every question you answer gets a report in the Reports menu, showing how everyone answered.");

        Toolbar toolbar = a.findViewById(R.id.toolbar);
        // The refresh item must be visible in the toolbar menu at this point.
        assertTrue(toolbar.getMenu().findItem(R.id.refresh_action).isVisible());
        shadowOf(a).clickMenuItem(R.id.refresh_action);
        // the fifth new question is the server's ad gate
        until(() -> a.findViewById(R.id.adOptionsLayout).getVisibility() == View.VISIBLE, 30000);
    }

    @Test
    public void videoAdOpensTheGate() {
        final UserDashboardApr a = open("asha@mail.example");
        // The video button is clicked only once the gate is shown and the rewarded video ad has
        // loaded.
        until(() -> a.findViewById(R.id.adOptionsLayout).getVisibility() == View.VISIBLE && a.rewardedVideoAd.isLoaded(), 30000);
        a.findViewById(R.id.videoAdButton).performClick();
        waitFor(a, "Do you shop online at least once a month?");
        // Passing the gate hides it, and the rewarded video ad then reports loaded again.
        assertEquals(View.GONE, a.findViewById(R.id.adOptionsLayout).getVisibility());
        until(() -> a.rewardedVideoAd.isLoaded(), 30000);
    }

    @Test
    public void pollfishSurveyOpensTheGate() {
        final UserDashboardApr a = open("asha@mail.example");
        // Unlike the video path, this path needs only the gate to be visible.
        until(() -> a.findViewById(R.id.adOptionsLayout).getVisibility() == View.VISIBLE, 30000);
        a.findViewById(R.id.pollfishButton).performClick();
        waitFor(a, "Do you shop online at least once a month?");
        assertEquals(View.GONE, a.findViewById(R.id.adOptionsLayout).getVisibility());
    }

    @Test
    public void drawerOpensEachScreen() {
        UserDashboardApr a = open("asha@mail.example");
        NavigationView nav = a.findViewById(R.id.user_dashboard_nav_view);
        // items and screens are parallel arrays: the menu item at index i must start the screen at
        // index i, each started with the user's opId.
        int[] items = {R.id.nav_profile, R.id.nav_help, R.id.nav_time_money, R.id.nav_get_an_opinion,
                R.id.nav_reports, R.id.nav_assests};
        Class<?>[] screens = {ProfilePage.class, HelpActivity.class, CreateViewCouponActivity.class,
                GetAnOpinionWeb.class, ReportsActivity.class, MainActivity.class};
        for (int i = 0; i < items.length; i++) {
            nav.getMenu().performIdentifierAction(items[i], 0);
            // Each next-started intent is read and removed, so each turn of the loop sees only its
            // own start.
            Intent started = shadowOf(a).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            assertEquals("asha@mail.example", started.getStringExtra("opId"));
        }

        DrawerLayout drawer = a.findViewById(R.id.user_dashboard_drawer_layout);
        // Opened without animation, so the drawer is open at once.
        drawer.openDrawer(GravityCompat.START, false);
        // The first back press closes the drawer, not the screen.
        a.onBackPressed();
        // the drawer slides shut over the next frames
        for (int i = 0; i < 50 && drawer.isDrawerOpen(GravityCompat.START); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(a.isFinishing());
        // With the drawer shut, a second back press finishes the screen.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void logoutSignsOutAndOpensLogin() {
        Context c = RuntimeEnvironment.getApplication();
        // Sets up a Facebook login, a Google sign-in and the stored login keys, so the checks
        // below show each one being cleared.
        new CallbackManagerImpl().onActivityResult(AccountStore.LOGIN_REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra(AccountStore.EXTRA_ID, "42").putExtra(AccountStore.EXTRA_NAME, "Asha"));
        Auth.GoogleSignInApi.getSignInResultFromIntent(new Intent().putExtra(AccountStore.EXTRA_EMAIL, "asha@mail.example"));
        MyAppUtility u = MyAppUtility.getInstance();
        u.savePreference("DBPerfsFile", "userLoggedInType", "facebook");
        u.savePreference("DBPerfsFile", "userLoggedIn", "true");
        u.savePreference("DBPerfsFile", "opId", "asha@mail.example");

        UserDashboardApr a = open("asha@mail.example");
        ((NavigationView) a.findViewById(R.id.user_dashboard_nav_view)).getMenu()
                .performIdentifierAction(R.id.nav_log_out, 0);
        // Idling the main looper lets any posted logout steps finish before the checks run.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(u.readString("DBPerfsFile", "userLoggedIn"));
        assertNull(u.readString("DBPerfsFile", "opId"));
        assertNull(AccessToken.getCurrentAccessToken());
        assertFalse(Auth.GoogleSignInApi.silentSignIn(null).get().isSuccess());
        assertEquals(ProcessActivityDup.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void finishesWithoutNetwork() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the dashboard is expected to be finishing right after setup.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertTrue(open("asha@mail.example").isFinishing());
    }
}
