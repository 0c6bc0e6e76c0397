/*
 * Checks the sign-in screen of GoogleSignInActivity by replaying what the account picker would
 * return. A click on the sign-in button must start an activity for result with request code 9001;
 * the test answers it with RESULT_OK and an Intent carrying the AccountStore email and name
 * extras. The screen is then judged by its status text and the visibility of the sign-in button
 * and the sign-out group. Freshly built activities show whether the sign-in or its removal
 * outlasts the instance that made it.
 */
package in.opinionated.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import unnamed.AccountStore;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInActivityTest {

    @Before
    public void setUp() {
        // Each test must begin signed out, since new activity instances read whatever sign-in
        // earlier ones left.
        Auth.GoogleSignInApi.signOut(null);
    }

    @Test
    public void signInShowsTheNameAndSignOutShowsSignedOut() {
        GoogleSignInActivity activity = Robolectric.buildActivity(GoogleSignInActivity.class).setup().get();
        assertSignedOut(activity);
        signIn(activity);
        assertEquals("Signed in as Ravi Kumar", status(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.sign_in_button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_out_and_disconnect).getVisibility());

        // A second instance built afterwards shows the same name, so the sign-in is kept beyond
        // the activity that received it.
        GoogleSignInActivity later = Robolectric.buildActivity(GoogleSignInActivity.class).setup().get();
        assertEquals("Signed in as Ravi Kumar", status(later));

        later.findViewById(R.id.sign_out_button).performClick();
        // Runs work the click posted to the main looper before the views are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertSignedOut(later);
    }

    @Test
    public void revokeShowsSignedOutAndForgetsTheAccount() {
        GoogleSignInActivity activity = Robolectric.buildActivity(GoogleSignInActivity.class).setup().get();
        signIn(activity);
        activity.findViewById(R.id.disconnect_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSignedOut(activity);
        // A new instance after revoke is also signed out, so the stored account is removed and not
        // only the first screen's state.
        assertSignedOut(Robolectric.buildActivity(GoogleSignInActivity.class).setup().get());
    }

    /**
     * Clicks sign-in, requires request code 9001, and delivers RESULT_OK with Ravi Kumar's email
     * and name as the picker's reply.
     */
    private static void signIn(Activity activity) {
        activity.findViewById(R.id.sign_in_button).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9001, signIn.requestCode);
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent()
                .putExtra(AccountStore.EXTRA_EMAIL, "ravi@mail.example")
                .putExtra(AccountStore.EXTRA_NAME, "Ravi Kumar"));
    }

    private static String status(Activity activity) {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    /**
     * Signed out means the status reads "Signed out", the sign-in button is visible and the
     * sign-out and disconnect group is gone.
     */
    private static void assertSignedOut(Activity activity) {
        assertEquals("Signed out", status(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_in_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.sign_out_and_disconnect).getVisibility());
    }
}
