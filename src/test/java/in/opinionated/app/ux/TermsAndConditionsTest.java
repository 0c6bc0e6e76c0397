/*
 * Drives the terms screen, which receives a LoggedInUser as an intent extra. Accepting after the
 * page reports full progress saves that user's five login values and opens the dashboard. Pressing
 * up removes the stored login, deletes a cached file and logs the user out of the Facebook or
 * Google provider. A Google user is also shown a reminder toast and is signed out once the screen
 * is destroyed. Each test begins with both providers logged out, so any sign-in state is set up
 * inside the test itself.
 */
package in.opinionated.app.ux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import in.opinionated.app.R;
import in.opinionated.app.pojo.LoggedInUser;
import in.opinionated.app.util.MyAppUtility;
import unnamed.AccountStore;

@RunWith(RobolectricTestRunner.class)
public class TermsAndConditionsTest {

    /**
     * The keys follow the order of the LoggedInUser constructor arguments, so index i of an
     * expected-values array lines up with key i.
     */
    private static final String[] LOGIN_KEYS = {"userLoggedIn", "userLoggedInType", "opId", "loggedInUserName", "fbId"};

    @Before
    public void setUp() {
        LoginManager.getInstance().logOut();
        Auth.GoogleSignInApi.signOut(null);
    }

    @Test
    public void acceptAfterThePageLoadsSavesTheLoginAndOpensTheDashboard() {
        TermsAndConditions terms = start(new LoggedInUser("true", "facebook", "asha@mail.example", "Asha Rao", "1001")).get();
        WebView page = terms.findViewById(R.id.terns_and_cond_web_view);
        View accept = terms.findViewById(R.id.term_and_cond_accept_btn);
        assertEquals("http://localhost/terms.php", shadowOf(page).getLastLoadedUrl());
        // The accept button stays hidden until the page has loaded.
        assertEquals(View.GONE, accept.getVisibility());

        // Reporting progress 100 through the chrome client makes the page visible, and the accept
        // click comes after it.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        assertEquals(View.VISIBLE, page.getVisibility());
        accept.performClick();

        Intent next = shadowOf(terms).getNextStartedActivity();
        assertEquals(UserDashboardApr.class.getName(), next.getComponent().getClassName());
        assertEquals("asha@mail.example", next.getStringExtra("opId"));
        // Expected values in LOGIN_KEYS order, matching the constructor arguments of the user
        // above.
        String[] saved = {"true", "facebook", "asha@mail.example", "Asha Rao", "1001"};
        for (int i = 0; i < LOGIN_KEYS.length; i++) {
            assertEquals(saved[i], MyAppUtility.getInstance().readString("DBPerfsFile", LOGIN_KEYS[i]));
        }
        assertTrue(terms.isFinishing());
    }

    @Test
    public void upRemovesTheLoginClearsTheCacheAndLogsOutOfTheProvider() throws Exception {
        // Feeds a successful Facebook login result first, so that the access-token check after up
        // shows a real logout.
        new CallbackManagerImpl().onActivityResult(AccountStore.LOGIN_REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra(AccountStore.EXTRA_ID, "1001"));
        // Every login key gets a value first, so the null checks below show that the keys were
        // removed.
        for (String key : LOGIN_KEYS) {
            MyAppUtility.getInstance().savePreference("DBPerfsFile", key, "x");
        }
        // An empty page.html in the app cache directory, which the up action is expected to
        // delete.
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "page.html");
        assertTrue(cached.createNewFile());

        TermsAndConditions terms = start(new LoggedInUser("true", "facebook", "asha@mail.example", "Asha Rao", "1001")).get();
        // clickMenuItem returns true when the home item is handled.
        assertTrue(shadowOf(terms).clickMenuItem(android.R.id.home));
        assertNull(AccessToken.getCurrentAccessToken());
        // The loop covers the first four keys, up to loggedInUserName.
        for (int i = 0; i < 4; i++) {
            assertNull(MyAppUtility.getInstance().readString("DBPerfsFile", LOGIN_KEYS[i]));
        }
        assertFalse(cached.exists());
        assertTrue(terms.isFinishing());

        // A second round presses up for a Google user, whose id argument is null, and checks that
        // a silent sign-in no longer succeeds.
        signInWithGoogle();
        terms = start(new LoggedInUser("true", "google", "ravi@mail.example", "Ravi Kumar", null)).get();
        shadowOf(terms).clickMenuItem(android.R.id.home);
        assertFalse(Auth.GoogleSignInApi.silentSignIn(null).get().isSuccess());
    }

    @Test
    public void aSignedInGoogleUserIsRemindedAndSignedOutWhenTheScreenCloses() {
        signInWithGoogle();
        ActivityController<TermsAndConditions> controller =
                start(new LoggedInUser("true", "google", "ravi@mail.example", "Ravi Kumar", null));
        // The reminder toast appears as soon as setup finishes for a signed-in Google user.
        assertEquals("Dear User, Please accept Terms And Conditions to move forward", ShadowToast.getTextOfLatestToast());

        // After pause, stop and destroy run in lifecycle order, the Google account no longer signs
        // in silently.
        controller.pause().stop().destroy();
        assertFalse(Auth.GoogleSignInApi.silentSignIn(null).get().isSuccess());
    }

    private static void signInWithGoogle() {
        // Places a signed-in Google account with that email before a screen starts.
        Auth.GoogleSignInApi.getSignInResultFromIntent(new Intent().putExtra(AccountStore.EXTRA_EMAIL, "ravi@mail.example"));
    }

    /**
     * Builds the screen with the user as the loggedInUser extra and runs it through setup, which
     * covers create, start and resume.
     */
    private static ActivityController<TermsAndConditions> start(LoggedInUser user) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TermsAndConditions.class)
                .putExtra("loggedInUser", user);
        return Robolectric.buildActivity(TermsAndConditions.class, intent).setup();
    }
}
