package in.opinionated.app.ux;

import static in.opinionated.app.TestSupport.until;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import in.opinionated.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.BackendServer;

/** Job 21: password settings against the password calls of the backend (E13). */
@RunWith(RobolectricTestRunner.class)
public class PasswordActivityTest {

    private static PasswordActivity open(String opId) {
        PasswordActivity screen = Robolectric.buildActivity(PasswordActivity.class,
                new Intent().putExtra("opId", opId)).setup().get();
        until(() -> screen.existingPasswordLayout.getVisibility() == View.VISIBLE
                || screen.setPasswordLayout.getVisibility() == View.VISIBLE, 10000);
        return screen;
    }

    @Test
    public void setThenChangeThePassword() {
        BackendServer.start();
        BackendServer.reset();

        PasswordActivity first = open("rita@mail.example");
        assertEquals(View.VISIBLE, first.setPasswordLayout.getVisibility());
        first.findViewById(R.id.set_password_button).performClick();
        until(first::isFinishing, 10000);
        assertEquals("Password Set Successfully", ShadowToast.getTextOfLatestToast());

        PasswordActivity second = open("rita@mail.example");
        assertEquals(View.GONE, second.setPasswordLayout.getVisibility());
        second.findViewById(R.id.change_password_button).performClick();
        assertEquals(View.VISIBLE, second.updatePasswordLayout.getVisibility());
        second.findViewById(R.id.update_password_button).performClick();
        until(second::isFinishing, 10000);
        assertEquals("Password Updated Successfully", ShadowToast.getTextOfLatestToast());
    }
}
