/*
 * Starts the app the way the launcher does and follows the chain of activities it opens under
 * Robolectric, then prints the visible texts of the screen it settles on. Each pass of the loop
 * builds the activity named by the last started intent, runs work waiting on the main looper, and
 * takes the next recorded start. The loop ends once no new activity has started for three seconds.
 * Saved login preferences, when asked for, are written before the first activity is built.
 */
package in.opinionated.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import in.opinionated.app.util.MyAppUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.BackendServer;

/**
 * The start (README): launches the app from LauncherActivity as the launcher does, follows every
 * activity that one starts, and prints the screen it reaches.
 * {@code mvn -q test -Dtest=AppStart} is a first start; {@code -Dstart.opId=<email>} starts with
 * that login saved.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        MyAppUtility app = MyAppUtility.getInstance();
        // An empty default means a first start; any other value is saved as a logged-in opId in
        // DBPerfsFile before launch.
        String opId = System.getProperty("start.opId", "");
        if (!opId.isEmpty()) {
            app.savePreference("DBPerfsFile", "userLoggedIn", "true");
            app.savePreference("DBPerfsFile", "opId", opId);
        }
        BackendServer.start();

        // Same action and category as a home-screen launch, aimed at LauncherActivity.
        Intent next = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, LauncherActivity.class);
        Activity screen = null;
        // Deadline for the quiet period; 0 lets the loop run only while a start is pending.
        long settled = 0;
        // start each activity as it is asked for, until nothing new starts for 3 s
        while (next != null || System.currentTimeMillis() < settled) {
            if (next != null) {
                // The class comes from the intent's explicit component, so every followed start
                // must name its activity class.
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class);
                Activity started = Robolectric.buildActivity(type, next).setup().get();
                // The first activity is always kept; later ones replace it only if they stay open,
                // so a launcher that forwards and finishes gives way to the screen it opened.
                if (screen == null || !started.isFinishing()) {
                    screen = started;
                }
                // Each new start pushes the deadline 3000 ms ahead; at 50 ms a pass that is about
                // 60 quiet passes before exit.
                settled = System.currentTimeMillis() + 3000;
            }
            // Runs posted main-thread work, which may be what starts the next activity.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            // Takes one recorded start per pass, or null when none is waiting.
            next = shadowOf(app).getNextStartedActivity();
        }
        System.out.println("Screen: " + screen.getClass().getName());
        print(screen.getWindow().getDecorView());
    }

    /**
     * Walks the tree depth-first; a hidden view is skipped with all its children, and each line is
     * indented two spaces regardless of depth.
     */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // An empty EditText prints its hint instead; text that is still null or empty prints
            // nothing.
            if (text.length() == 0 && view instanceof EditText) {
                text = ((EditText) view).getHint();
            }
            if (text != null && text.length() > 0) {
                System.out.println("  " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
