/*
 * Tests the question screens hosted in UserDashboardApr against the stub backend. Covered are
 * choice, multi-choice and text answers in QuestionFragment and QuestionFragment2, skipping ahead
 * by menu, a maintenance error, the update dialog for a reply needing a newer app, and how
 * LabeledRadioButton draws. Screens load in background tasks, so each step polls until the
 * expected question text is visible. sentRids swaps the AsyncTask executor to record each
 * request's rid while still running the tasks serially. Some tests call a load task's
 * onPostExecute on a hand-built reply.
 */
package in.opinionated.app.ux;

import static in.opinionated.app.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import in.opinionated.app.R;
import in.opinionated.app.util.MyAppUtility;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class QuestionScreensTest {

    @Before
    public void server() {
        // Starts the stub server and resets its state so every test meets the same question
        // sequence.
        BackendServer.start();
        BackendServer.reset();
    }

    @After
    public void serverUp() {
        // One test switches maintenance on; turning it off after each test keeps it from breaking
        // the next.
        BackendServer.setMaintenance(false);
    }

    /**
     * A dashboard with the fragment, for opId, added beside the dashboard's own question screen.
     * The dashboard's user has a next question without an image.
     */
    private static UserDashboardApr host(String opId, Fragment f) {
        // The dashboard always loads as ravi. Only the added fragment uses the given opId, so the
        // two screens fetch for different users.
        UserDashboardApr a = Robolectric.buildActivity(UserDashboardApr.class,
                new Intent().putExtra("opId", "ravi@mail.example")).setup().get();
        Bundle args = new Bundle();
        args.putString("opId", opId);
        f.setArguments(args);
        // commitNow adds the fragment at once, so its view exists before any polling starts.
        a.getSupportFragmentManager().beginTransaction().add(R.id.dynamic_fragment_container, f).commitNow();
        return a;
    }

    /**
     * Polls for up to 30 s until view id in the fragment is visible and shows exactly question.
     */
    private static void waitFor(final Fragment f, final int id, final String question) {
        until(() -> {
            TextView q = f.getView().findViewById(id);
            return q.getVisibility() == View.VISIBLE && q.getText().toString().equals(question);
        }, 30000);
    }

    /**
     * Depth-first walk that collects views of type in layout order, which the index picks in the
     * tests rely on. A match's own children are not searched.
     */
    private static <T extends View> List<T> options(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(options(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /**
     * The rid of each request that the question screens start from now on, in order; the requests
     * still run, one at a time. Tasks without params (images, the hold bar) are left out.
     */
    public static List<String> sentRids() {
        // A synchronized list, so the test thread can read it while submitted tasks add to it.
        final List<String> rids = Collections.synchronizedList(new ArrayList<String>());
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            try {
                // The runnable's this$0 field holds the task that made it. That task's private
                // params map supplies the rid, and a map without rid adds null.
                Field outer = r.getClass().getDeclaredField("this$0");
                outer.setAccessible(true);
                Object task = outer.get(r);
                Field params = task.getClass().getDeclaredField("params");
                params.setAccessible(true);
                rids.add(((Map<String, String>) params.get(task)).get("rid"));
            } catch (NoSuchFieldException e) {
                // not a request
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
            // Every runnable, recorded or not, runs on the serial executor, so requests still go
            // out one at a time and in order.
            AsyncTask.SERIAL_EXECUTOR.execute(r);
        });
        return rids;
    }

    @Test
    public void questionFragmentAnswersWithHoldBarAndSubmit() {
        final QuestionFragment f = new QuestionFragment();
        final UserDashboardApr a = host("new@mail.example", f);
        List<String> rids = sentRids();
        waitFor(f, R.id.question, "Which drink starts your day?");
        until(() -> ((ImageView) a.findViewById(R.id.user_dashboard_header_image)).getDrawable() != null, 30000);

        // This question has no submit button; touching the hold bar sends the second choice.
        options(f.getView(), LabeledRadioButton.class).get(1).setChecked(true);
        f.getView().findViewById(R.id.progress_bar).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        waitFor(f, R.id.question, "Which of these do you use in a normal week?");

        List<CheckBox> boxes = options(f.getView(), CheckBox.class);
        boxes.get(0).setChecked(true);
        boxes.get(2).setChecked(true);
        f.getView().findViewById(R.id.submit_btn).performClick();
        waitFor(f, R.id.question, "What one thing would make your daily commute better?");
        // Boxes 0 and 2 were checked, and the last request's rid lists both answers joined by a
        // comma.
        assertEquals("121,123", rids.get(rids.size() - 1));

        options(f.getView(), EditText.class).get(0).setText("More trains");
        f.getView().findViewById(R.id.submit_btn).performClick();
        waitFor(f, R.id.question, "Did you know? Every question you answer gets a report in the Reports menu, showing how everyone answered.");
        // The info card is skipped with the next-question menu item.
        shadowOf(a).clickMenuItem(R.id.next_question);
        waitFor(f, R.id.question, "Do you shop online at least once a month?");
        // the choices after the text box get the list's own height back, not the box's 500 px
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, f.getView().findViewById(R.id.layout_main).getLayoutParams().height);

        // a server error turns maintenance on and closes the host
        BackendServer.setMaintenance(true);
        options(f.getView(), LabeledRadioButton.class).get(0).setChecked(true);
        f.getView().findViewById(R.id.progress_bar).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The dashboard closing is the sign that the error was handled; the stored flag then shows
        // maintenance recorded.
        until(a::isFinishing, 30000);
        assertEquals("true", MyAppUtility.getInstance().readString("DBPerfsFile", "maintainc_mode"));
    }

    @Test
    public void questionFragment2AnswersEveryTypeWithSubmit() {
        final QuestionFragment2 f = new QuestionFragment2();
        final UserDashboardApr a = host("new@mail.example", f);
        List<String> rids = sentRids();
        waitFor(f, R.id.question_view, "Which drink starts your day?");
        until(() -> ((ImageView) f.getView().findViewById(R.id.question_image)).getDrawable() != null, 30000);

        options(f.getView(), RadioButton.class).get(0).setChecked(true);
        f.getView().findViewById(R.id.submit_btn).performClick();
        waitFor(f, R.id.question_view, "Which of these do you use in a normal week?");

        List<CheckBox> boxes = options(f.getView(), CheckBox.class);
        boxes.get(1).setChecked(true);
        boxes.get(3).setChecked(true);
        f.getView().findViewById(R.id.submit_btn).performClick();
        waitFor(f, R.id.question_view, "What one thing would make your daily commute better?");
        // Boxes 1 and 3 were checked, and the last rid lists both answers joined by a comma.
        assertEquals("122,124", rids.get(rids.size() - 1));

        options(f.getView(), EditText.class).get(0).setText("More trains");
        f.getView().findViewById(R.id.submit_btn).performClick();
        waitFor(f, R.id.question_view, "Did you know? Every question you answer gets a report in the Reports menu, showing how everyone answered.");

        Toolbar toolbar = a.findViewById(R.id.toolbar);
        // On the info card the view-later item is shown, and here it is what moves past the card.
        assertTrue(toolbar.getMenu().findItem(R.id.action_view_later).isVisible());
        shadowOf(a).clickMenuItem(R.id.action_view_later);
        waitFor(f, R.id.question_view, "Do you shop online at least once a month?");
        // Same height check as in the other fragment, on this screen's responses view.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, f.getView().findViewById(R.id.responses_view).getLayoutParams().height);
    }

    @Test
    public void newerRequiredVersionShowsUpdateDialog() {
        UserDashboardApr a = Robolectric.buildActivity(UserDashboardApr.class,
                new Intent().putExtra("opId", "new@mail.example")).setup().get();
        SurveyFragment f = (SurveyFragment) a.getSupportFragmentManager().findFragmentByTag("home_fragment");
        // Built with empty params and fed through responseBuffer and onPostExecute by hand, so no
        // request is sent.
        SurveyFragment.QuestionLoadTask reply = f.new QuestionLoadTask(new HashMap<String, String>());
        reply.responseBuffer.append("{\"qid\":\"11\",\"author_name\":\"Asha\",\"author_url\":\"http://localhost/a\","
                + "\"version\":\"1\",\"type\":\"0\",\"question\":\"Q\",\"image\":\"no\",\"responses\":[],"
                + "\"ad\":\"no\",\"ad_setting\":\"1\"}");
        reply.onPostExecute(true);
        // A reply with version 1 opens no dialog.
        assertNull(ShadowDialog.getLatestDialog());

        reply = f.new QuestionLoadTask(new HashMap<String, String>());
        reply.responseBuffer.append(NEWER);
        reply.onPostExecute(true);
        // When the update dialog appears, the question view is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.question_view).getVisibility());
        assertEquals("market://details?id=in.opinionated.app", storePage(a));

        // the older question screen's dialog opens the same store page
        QuestionFragment older = new QuestionFragment();
        UserDashboardApr b = host("new@mail.example", older);
        QuestionFragment.FetchQuestionTask olderReply = older.new FetchQuestionTask(new HashMap<String, String>());
        olderReply.responseBuffer.append(NEWER);
        olderReply.onPostExecute(true);
        assertEquals("market://details?id=in.opinionated.app", storePage(b));
    }

    /** A reply that needs a newer app than the installed one. */
    private static final String NEWER = "{\"qid\":\"11\",\"author_name\":\"Asha\",\"author_url\":\"http://localhost/a\","
            + "\"version\":\"2\",\"type\":\"1\",\"question\":\"Q\",\"image\":\"no\",\"responses\":[],"
            + "\"ad\":\"no\",\"ad_setting\":\"1\"}";

    /** Clicks OK on the update dialog; the screen closes, and the store page that it opened is returned. */
    private static String storePage(UserDashboardApr a) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // After the click, the main looper is idled so anything the click posted runs before the
        // checks.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        // The store page is the data string of the activity the click started.
        return shadowOf(a).getNextStartedActivity().getDataString();
    }

    @Test
    public void labeledRadioButtonDrawsLabelOverRoundedBackground() {
        UserDashboardApr a = Robolectric.buildActivity(UserDashboardApr.class).setup().get();
        final List<String> drawn = new ArrayList<>();
        // Records instead of drawing: each rounded rectangle's paint color in hex and each
        // non-empty text run, in call order.
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 60, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRoundRect(float l, float t, float r, float b, float rx, float ry, Paint paint) {
                drawn.add(Integer.toHexString(paint.getColor()));
            }

            @Override
            public void drawText(CharSequence s, int start, int end, float x, float y, Paint paint) {
                if (end > start) {
                    drawn.add(s.subSequence(start, end).toString());
                }
            }
        };
        LabeledRadioButton button = new LabeledRadioButton(a);
        // The button gets a 200 × 60 size before it is drawn.
        button.layout(0, 0, 200, 60);
        button.setTextForButton("Tea");
        // With 0 the background uses the option_unselected color, and with 1 it uses ff67653b, as
        // the assertion below expects.
        button.setBGForButton(0);
        button.onDraw(canvas);
        button.setBGForButton(1);
        button.onDraw(canvas);
        String unselected = Integer.toHexString(a.getResources().getColor(R.color.option_unselected));
        // Each draw paints the background first and the label after it.
        assertEquals(Arrays.asList(unselected, "Tea", "ff67653b", "Tea"), drawn);
    }
}
