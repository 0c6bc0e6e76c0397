/*
 * Takes one account through setting a password and then changing it twice, each step on a newly
 * opened PasswordActivity against the stub backend. Opening waits until the screen shows either
 * the set-password or the existing-password layout, whichever the server's status reply calls for.
 * Each step ends when the screen finishes itself and shows its success toast.
 */
package in.opinionated.app.ux;

import static in.opinionated.app.TestSupport.until;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import in.opinionated.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.BackendServer;

/** Password settings against the backend's index.php password calls (pwStatus, pwSet, pwUpdate). */
@RunWith(RobolectricTestRunner.class)
public class PasswordActivityTest {

    private static PasswordActivity open(String opId) {
        PasswordActivity screen = Robolectric.buildActivity(PasswordActivity.class,
                new Intent().putExtra("opId", opId)).setup().get();
        // Neither layout is visible until the status reply arrives, so this polls for either one.
        until(() -> screen.existingPasswordLayout.getVisibility() == View.VISIBLE
                || screen.setPasswordLayout.getVisibility() == View.VISIBLE, 10000);
        return screen;
    }

    /** Types the old and the new password on a new open of the screen, and updates. */
    private static void change(String old, String newPassword) {
        PasswordActivity screen = open("rita@mail.example");
        // Once a password exists, the set-password layout stays hidden.
        assertEquals(View.GONE, screen.setPasswordLayout.getVisibility());
        screen.findViewById(R.id.change_password_button).performClick();
        assertEquals(View.VISIBLE, screen.updatePasswordLayout.getVisibility());
        ((EditText) screen.findViewById(R.id.old_password_input)).setText(old);
        ((EditText) screen.findViewById(R.id.new_password_input)).setText(newPassword);
        screen.findViewById(R.id.update_password_button).performClick();
        // Success closes the screen, so isFinishing marks the end of the update call.
        until(screen::isFinishing, 10000);
        assertEquals("Password Updated Successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setThenChangeThePasswordTwice() {
        BackendServer.start();
        BackendServer.reset();

        // For a fresh account the screen offers to set a password.
        PasswordActivity first = open("rita@mail.example");
        assertEquals(View.VISIBLE, first.setPasswordLayout.getVisibility());
        ((EditText) first.findViewById(R.id.password_input)).setText("first secret");
        first.findViewById(R.id.set_password_button).performClick();
        until(first::isFinishing, 10000);
        assertEquals("Password Set Successfully", ShadowToast.getTextOfLatestToast());

        // Each change types the password the step before it set, so it passes only if the server
        // kept that password.
        change("first secret", "second secret");
        change("second secret", "third secret");
    }
}
