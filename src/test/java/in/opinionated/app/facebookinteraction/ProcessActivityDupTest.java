/*
 * Checks the login screen ProcessActivityDup for Facebook and Google sign-ins, maintenance mode
 * and cancellation. A button click starts an activity for result; the test answers it with
 * AccountStore extras as the provider would, then waits for a started TermsAndConditions and reads
 * the LoggedInUser parcelled in its "loggedInUser" extra. A new screen built after a login must
 * reach terms again without a click. setUp restarts and resets the backend stub and signs out of
 * both providers, so no earlier session can log in by itself.
 */
package in.opinionated.app.facebookinteraction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import in.opinionated.app.R;
import in.opinionated.app.TestSupport;
import in.opinionated.app.pojo.LoggedInUser;
import in.opinionated.app.util.MyAppUtility;
import in.opinionated.app.ux.TermsAndConditions;
import stubs.backend.BackendServer;
import unnamed.AccountStore;

@RunWith(RobolectricTestRunner.class)
public class ProcessActivityDupTest {

    @Before
    public void setUp() {
        // The stub is started before it is reset, so reset always acts on a running server.
        BackendServer.start();
        BackendServer.reset();
        LoginManager.getInstance().logOut();
        Auth.GoogleSignInApi.signOut(null);
    }

    @Test
    public void facebookLoginOpensTermsAndACurrentTokenLogsInByItself() {
        ProcessActivityDup activity = Robolectric.buildActivity(ProcessActivityDup.class).setup().get();
        activity.findViewById(R.id.login_button).performClick();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        // The same start is also recorded as a plain started activity; taking it out here keeps
        // awaitTerms from mistaking the login screen for the terms screen.
        shadowOf(activity).getNextStartedActivity();
        // The Facebook request code can be anything except 9001, the code used for Google.
        assertNotEquals(9001, login.requestCode);
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, new Intent()
                .putExtra(AccountStore.EXTRA_ID, "1001")
                .putExtra(AccountStore.EXTRA_NAME, "Asha Rao")
                .putExtra(AccountStore.EXTRA_EMAIL, "asha@mail.example")
                .putExtra(AccountStore.EXTRA_TOKEN, "fb-token-1"));

        LoggedInUser user = awaitTerms(activity);
        assertEquals("facebook", user.userLoggedInType);
        assertEquals("asha@mail.example", user.opId);
        assertEquals("Asha Rao", user.loggedInUserName);
        assertEquals("1001", user.fbId);
        assertTrue(activity.isFinishing());

        // With the Facebook token still current, a new screen goes to terms with no click.
        ProcessActivityDup again = Robolectric.buildActivity(ProcessActivityDup.class).setup().get();
        assertEquals("asha@mail.example", awaitTerms(again).opId);
    }

    @Test
    public void googleLoginSavesTheProfileAndOpensTermsAndSilentSignInLogsInByItself() {
        ProcessActivityDup activity = Robolectric.buildActivity(ProcessActivityDup.class).setup().get();
        signInWithGoogle(activity);

        LoggedInUser user = awaitTerms(activity);
        assertEquals("google", user.userLoggedInType);
        assertEquals("ravi@mail.example", user.opId);
        assertEquals("Ravi Kumar", user.loggedInUserName);
        // The Google photo URL is stored as userLoggedInGPlusProfile and the name as
        // loggedInUserName, both in DBPerfsFile.
        assertEquals("http://localhost/img/ravi.png",
                MyAppUtility.getInstance().readString("DBPerfsFile", "userLoggedInGPlusProfile"));
        assertEquals("Ravi Kumar", MyAppUtility.getInstance().readString("DBPerfsFile", "loggedInUserName"));
        assertTrue(activity.isFinishing());

        ProcessActivityDup again = Robolectric.buildActivity(ProcessActivityDup.class).setup().get();
        assertEquals("ravi@mail.example", awaitTerms(again).opId);
    }

    @Test
    public void serverDownTurnsMaintenanceOnAndClosesTheScreens() {
        // Maintenance is switched on before the screen opens, so the login call reaches a server
        // that is down.
        BackendServer.setMaintenance(true);
        final ProcessActivityDup activity = Robolectric.buildActivity(ProcessActivityDup.class).setup().get();
        signInWithGoogle(activity);

        TestSupport.until(activity::isFinishing, 10000);
        assertEquals("true", MyAppUtility.getInstance().readString("DBPerfsFile", "maintainc_mode"));
        // No terms screen is started when the server is down.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Opened directly while maintenance is on, TermsAndConditions finishes during setup.
        Intent terms = new Intent(activity, TermsAndConditions.class)
                .putExtra("loggedInUser", new LoggedInUser("true", "google", "ravi@mail.example", "Ravi Kumar", null));
        assertTrue(Robolectric.buildActivity(TermsAndConditions.class, terms).setup().get().isFinishing());
    }

    @Test
    public void cancelledLoginsOpenNothing() {
        ProcessActivityDup activity = Robolectric.buildActivity(ProcessActivityDup.class).setup().get();
        activity.findViewById(R.id.login_button).performClick();
        // Both providers' screens are taken as plain started activities and answered with
        // RESULT_CANCELED and no data.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        activity.findViewById(R.id.sign_in_button).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(activity).getNextStartedActivity());
        // After two cancels the progress container is hidden again and the screen stays open with
        // nothing new started.
        assertEquals(View.GONE, activity.findViewById(R.id.processProgressContainer).getVisibility());
        // the name and mobile form, which the screen never uses, stays hidden
        assertEquals(View.GONE, activity.findViewById(R.id.activityProcessFormLayout).getVisibility());
        assertFalse(activity.isFinishing());
    }

    /**
     * Clicks Google sign-in, takes out the plain copy of the start, requires request code 9001,
     * and returns Ravi Kumar's email, name, id and photo URL.
     */
    private static void signInWithGoogle(Activity activity) {
        activity.findViewById(R.id.sign_in_button).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).getNextStartedActivity();
        assertEquals(9001, signIn.requestCode);
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent()
                .putExtra(AccountStore.EXTRA_EMAIL, "ravi@mail.example")
                .putExtra(AccountStore.EXTRA_NAME, "Ravi Kumar")
                .putExtra(AccountStore.EXTRA_ID, "g-7")
                .putExtra(AccountStore.EXTRA_PHOTO, "http://localhost/img/ravi.png"));
    }

    /**
     * Login work finishes on another thread, so the start is peeked without being taken until one
     * appears; it is then taken, must be TermsAndConditions, and its LoggedInUser is returned.
     */
    private static LoggedInUser awaitTerms(final Activity activity) {
        TestSupport.until(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TermsAndConditions.class.getName(), next.getComponent().getClassName());
        return next.getParcelableExtra("loggedInUser");
    }
}
