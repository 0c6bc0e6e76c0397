/*
 * Builds two sample screens under Robolectric and checks what they show once created.
 * ScrollingActivitySample must host ContentFragment in content_container, start with its app bar
 * collapsed, and show a title and header image. TempResponse must show its "responseString" extra
 * and, after a tap on its floating button, a snackbar, which shows() finds by walking the decor
 * view.
 */
package in.opinionated.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.CollapsingToolbarLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SampleScreensTest {

    @Test
    public void scrollingSampleHoldsContentAndTitlesTheCollapsedBar() {
        ScrollingActivitySample activity = Robolectric.buildActivity(ScrollingActivitySample.class).setup().get();
        // Runs work posted during setup before the fragment and the app bar are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_container) instanceof ContentFragment);
        // A top equal to minus the total scroll range means the bar is fully collapsed: a range of
        // 200 px puts the top at -200.
        assertEquals(-activity.appBar.getTotalScrollRange(), activity.appBar.getTop());
        assertEquals("This is title", ((CollapsingToolbarLayout) activity.findViewById(R.id.collapsing_toolbar)).getTitle());
        assertNotNull(((ImageView) activity.findViewById(R.id.header_image)).getDrawable());
    }

    @Test
    public void tempResponseShowsTextAndSnackbar() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TempResponse.class)
                .putExtra("responseString", "{\"ok\":\"yes\"}");
        TempResponse activity = Robolectric.buildActivity(TempResponse.class, intent).setup().get();
        assertEquals("{\"ok\":\"yes\"}", activity.responseText.getText().toString());
        assertNotNull(activity.findViewById(R.id.toolbar).getBackground());
        assertNotNull(((ImageView) activity.findViewById(R.id.fab)).getDrawable());

        activity.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The snackbar text is searched for across the whole window, not inside the activity's
        // content view.
        assertTrue(shows(activity.getWindow().getDecorView(), "Replace with your own action"));
    }

    /**
     * Depth-first search that is true if any TextView with exactly this text is shown; a matching
     * but hidden view lets the search go on through its siblings.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
