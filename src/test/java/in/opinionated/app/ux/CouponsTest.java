/*
 * Exercises the coupon screens under Robolectric against the stub backend: the list with rewards,
 * the detail popup, redeeming by holding the bar, the reward threshold, a refused redeem,
 * past-coupon row reuse, the older list screen and the HTML description screen. Loading runs in
 * background tasks, so helpers open CreateViewCouponActivity for an opId and poll until the first
 * load is done. Some tests feed a canned reply straight into FetchCouponsTask.onPostExecute. One
 * reads the private redeemTask by reflection to see a result the screen does not show.
 */
package in.opinionated.app.ux;

import static in.opinionated.app.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import in.opinionated.app.R;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.BackendServer;
import in.opinionated.app.pojo.Coupon;

/** The coupon screens (CreateViewCouponActivity, CreateCoupanActivity, CoupanDescriptionActivity) against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class CouponsTest {

    @Before
    public void setUp() throws Exception {
        // Picasso keeps one instance per JVM, and Robolectric clears its threads' queues between
        // tests: a download left running by the previous test must not hold this one's requests.
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        // A fresh backend with maintenance off, so a balance spent by an earlier test or a
        // leftover maintenance flag cannot change this test's data.
        BackendServer.reset();
        BackendServer.setMaintenance(false);
    }

    /**
     * Runs the screen through setup with the opId extra, then blocks until its first load ends.
     * The controller is returned so callers can take the activity from it.
     */
    private static ActivityController<CreateViewCouponActivity> open(String opId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateViewCouponActivity.class)
                .putExtra("opId", opId);
        ActivityController<CreateViewCouponActivity> c =
                Robolectric.buildActivity(CreateViewCouponActivity.class, intent).setup();
        awaitLoad(c.get());
        return c;
    }

    private static void awaitLoad(CreateViewCouponActivity a) {
        View loading = a.findViewById(R.id.coupon_loading);
        // Waits for both the hidden loading view and a laid-out first row, so the row lookups that
        // follow do not get null.
        until(() -> loading.getVisibility() == View.GONE && row(a, R.id.coupon_recycler, 0) != null, 10000);
    }

    /**
     * Returns the item view at adapter position i in the recycler with id list. It gives null when
     * the recycler is absent or the row is not laid out, and never throws for a missing row, so
     * until can poll it.
     */
    private static View row(CreateViewCouponActivity a, int list, int i) {
        RecyclerView rv = (RecyclerView) a.findViewById(list);
        RecyclerView.ViewHolder h = rv == null ? null : rv.findViewHolderForAdapterPosition(i);
        return h == null ? null : h.itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Rewards, the coupon rows with their enabled state, and the empty past list. */
    @Test
    public void viewCouponsShowsRewardsAndCoupons() {
        CreateViewCouponActivity a = open("asha@mail.example").get();
        assertEquals("Rs 25", text(a.getWindow().getDecorView(), R.id.rewards_text));
        Button book = (Button) row(a, R.id.coupon_recycler, 0).findViewById(R.id.coupon_flag_button);
        Button phones = (Button) row(a, R.id.coupon_recycler, 1).findViewById(R.id.coupon_flag_button);
        assertEquals("Book voucher", book.getText().toString());
        assertTrue(book.isEnabled());
        assertEquals("Wireless headphones", phones.getText().toString());
        assertFalse(phones.isEnabled());
        // For this user the past list is present but has no rows.
        assertEquals(0, ((RecyclerView) a.findViewById(R.id.past_coupon_list)).getChildCount());
    }

    /** More info opens the detail popup; Understood dismisses it. */
    @Test
    public void moreInfoShowsTheDetailPopup() {
        CreateViewCouponActivity a = open("asha@mail.example").get();
        // The more-info button opens a dialog; getLatestDialog returns the one shown most
        // recently.
        row(a, R.id.coupon_recycler, 0).findViewById(R.id.more_info_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Book voucher", ((TextView) dialog.findViewById(R.id.CouponHead)).getText().toString());
        TextView detail = (TextView) dialog.findViewById(R.id.fullDetail);
        assertEquals("Book voucher worth Rs 20 at any partner book store.", detail.getText().toString().trim());
        ImageView image = (ImageView) dialog.findViewById(R.id.couponBGImg);
        // The coupon picture arrives after the popup opens, so this polls until the ImageView has
        // a drawable.
        until(() -> image.getDrawable() != null, 10000);
        dialog.findViewById(R.id.UnderstoodButton).performClick();
        assertFalse(dialog.isShowing());
    }

    private static void holdToRedeem(CreateViewCouponActivity a) {
        // Redeeming is started by a long click on the progress bar; a plain click does not start
        // it.
        a.findViewById(R.id.redeem_progress).performLongClick();
    }

    /** Select, hold the bar to redeem; the list reloads with the balance and the past coupon. */
    @Test
    public void holdingTheBarRedeemsTheSelectedCoupon() {
        CreateViewCouponActivity a = open("asha@mail.example").get();
        row(a, R.id.coupon_recycler, 0).findViewById(R.id.coupon_flag_button).performClick();
        // Selecting a coupon turns the status line into the hold prompt.
        assertEquals("HOLD here To Submit", a.statusText.getText().toString());
        holdToRedeem(a);
        TextView rewards = (TextView) a.findViewById(R.id.rewards_text);
        // The balance drops from 25 to 5 and the reload fills the past list. Both come only after
        // the redeem and the refetch finish, so the test waits for both together.
        until(() -> "Rs 5".equals(rewards.getText().toString()) && row(a, R.id.past_coupon_list, 0) != null, 10000);
        assertEquals("Book voucher", text(row(a, R.id.past_coupon_list, 0), R.id.coupon_header));
    }

    private static Button couponButton(CreateViewCouponActivity a, int i) {
        return (Button) row(a, R.id.coupon_recycler, i).findViewById(R.id.coupon_flag_button);
    }

    /** Hands the activity a coupon reply, as FetchCouponsTask gets it from the server. */
    private static void reply(CreateViewCouponActivity a, String rewardsDue) {
        // Clears the list and resets the status so the checks see only what this reply produces.
        a.coupons.clear();
        a.statusText.setText("Select A coupon");
        // The task is built with empty params; its responseBody is filled by hand and
        // onPostExecute is called directly, so no request goes out.
        CreateViewCouponActivity.FetchCouponsTask task = a.new FetchCouponsTask(new HashMap<String, String>());
        // The coupon has enabled set to "1", so only the rewards_due value decides whether it can
        // be selected.
        task.responseBody.append("{\"newcoupons\":{\"rewards_due\":\"" + rewardsDue + "\",\"coupons\":[{\"id\":\"7\","
                + "\"name\":\"Book voucher\",\"image\":\"http://localhost/img/c7.png\",\"description\":\"Book\","
                + "\"howtouse\":\"Show\",\"denomination\":\"Rs+5\",\"enabled\":\"1\"}]},"
                + "\"oldcoupons\":{\"total_rewards\":\"40\"}}");
        task.onPostExecute(Boolean.TRUE);
        // Polls until the new reply's first row is bound before the caller inspects it.
        until(() -> row(a, R.id.coupon_recycler, 0) != null, 5000);
    }

    /** A coupon is selectable only when the server enables it and the rewards are at least 10. */
    @Test
    public void couponNeedsTenRewards() {
        CreateViewCouponActivity a = open("ravi@mail.example").get();
        // This user has only Rs 5, so both server coupons are disabled.
        assertEquals("Rs 5", text(a.getWindow().getDecorView(), R.id.rewards_text));
        assertFalse(couponButton(a, 0).isEnabled());
        assertFalse(couponButton(a, 1).isEnabled());
        // A coupon that the server enables stays disabled below 10 rewards.
        reply(a, "9.5");
        assertFalse(couponButton(a, 0).isEnabled());
        assertEquals("Not enough rewards", a.statusText.getText().toString());
        // 9.5 fails and 10 passes, so the threshold is at least 10, not above 10.
        reply(a, "10");
        assertTrue(couponButton(a, 0).isEnabled());
        assertEquals("Select A coupon", a.statusText.getText().toString());
    }

    /** A redeem the server refuses (the balance went below 10 elsewhere) leaves the screen as it was. */
    @Test
    public void refusedRedeemChangesNothing() throws Exception {
        CreateViewCouponActivity stale = open("asha@mail.example").get();
        // Both screens load the same balance of 25. The second one redeems first, leaving 5 on the
        // server while the first still shows 25.
        CreateViewCouponActivity other = open("asha@mail.example").get();
        couponButton(other, 0).performClick();
        holdToRedeem(other);
        until(() -> "Rs 5".equals(text(other.getWindow().getDecorView(), R.id.rewards_text)), 10000);

        couponButton(stale, 0).performClick();
        holdToRedeem(stale);
        // redeemTask is private, so reflection is used both to wait for the task to finish and to
        // read its response code.
        Field field = CreateViewCouponActivity.class.getDeclaredField("redeemTask");
        field.setAccessible(true);
        // The field stays null until the hold starts the task, so it is checked before its status
        // is read.
        until(() -> field.get(stale) != null
                && ((AsyncTask) field.get(stale)).getStatus() == AsyncTask.Status.FINISHED, 10000);
        // The server refuses the stale redeem with HTTP 403.
        assertEquals(403, ((CreateViewCouponActivity.RedeemCouponTask) field.get(stale)).responseCode);
        // No reload: the selection and the old balance stay.
        assertEquals(View.GONE, stale.findViewById(R.id.coupon_loading).getVisibility());
        assertTrue(stale.coupons.get(0).selected);
        assertEquals("Rs 25", text(stale.getWindow().getDecorView(), R.id.rewards_text));
        // A newly opened screen lists exactly one past coupon: the other screen's redeem, and
        // nothing from the refused one.
        CreateViewCouponActivity fresh = open("asha@mail.example").get();
        until(() -> row(fresh, R.id.past_coupon_list, 0) != null, 5000);
        assertEquals(1, ((RecyclerView) fresh.findViewById(R.id.past_coupon_list)).getAdapter().getItemCount());
    }

    /**
     * Sets only the fields a past-coupon row shows. The second coupon below leaves dates, pin,
     * valid date and code empty.
     */
    private static Coupon past(String status, String dates, String pin, String valid, String code) {
        Coupon c = new Coupon();
        c.mName = "Book voucher";
        c.status = status;
        c.dates = dates;
        c.pin = pin;
        c.valid = valid;
        c.code = code;
        return c;
    }

    /** A past-coupon row reused for another coupon shows none of the earlier coupon's lines. */
    @Test
    public void recycledPastCouponRowShowsOnlyItsOwnCoupon() {
        PastCouponAdapter adapter = new PastCouponAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(
                past("Redeemed", "2024-05-01", "1234", "2024-12-31", "BOOK7"), past("Processing", "", "", "", "")), null);
        // One holder is bound twice, first to the full coupon and then to the empty one, as a
        // reused row would be.
        RecyclerView.ViewHolder row = adapter.createViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 2);
        adapter.bindViewHolder(row, 0);
        adapter.bindViewHolder(row, 1);
        // After the second bind no date line or action from the redeemed coupon remains.
        assertEquals("", text(row.itemView, R.id.coupon_redeemed_on));
        assertEquals("", text(row.itemView, R.id.coupon_valid_till));
        assertEquals(View.GONE, row.itemView.findViewById(R.id.coupon_action).getVisibility());
    }

    /** The v1 coupon list shows the rewards and the coupons as the server enables them. */
    @Test
    public void couponListV1ShowsRewardsAndCoupons() {
        // The older list screen uses its own view ids; the same user gives the same Rs 25 balance
        // and enabled states.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateCoupanActivity.class)
                .putExtra("opId", "asha@mail.example");
        CreateCoupanActivity a = Robolectric.buildActivity(CreateCoupanActivity.class, intent).setup().get();
        RecyclerView list = (RecyclerView) a.findViewById(R.id.coupon_list);
        // Waits for row 1, the second coupon, so both rows are bound.
        until(() -> list.findViewHolderForAdapterPosition(1) != null, 10000);
        assertEquals("Rs 25", ((TextView) a.findViewById(R.id.rewards_due)).getText().toString());
        Button book = (Button) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.coupon_flag_button);
        Button phones = (Button) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.coupon_flag_button);
        assertEquals("Book voucher", book.getText().toString());
        assertTrue(book.isEnabled());
        assertFalse(phones.isEnabled());
    }

    /** The description screen shows its title and the HTML text. */
    @Test
    public void descriptionShowsTitleAndHtml() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CoupanDescriptionActivity.class)
                .putExtra("title", "Book voucher").putExtra("couponDescription", "<b>Book</b> voucher");
        CoupanDescriptionActivity a = Robolectric.buildActivity(CoupanDescriptionActivity.class, intent).setup().get();
        assertEquals("Book voucher", ((Toolbar) a.findViewById(R.id.myToolbar)).getTitle().toString());
        TextView description = (TextView) a.findViewById(R.id.descriptionView);
        // The tags are rendered rather than shown, leaving the plain text "Book voucher".
        assertEquals("Book voucher", description.getText().toString());
        // The range 0 to 4 covers "Book", and exactly one StyleSpan there means <b> became bold
        // styling.
        StyleSpan[] bold = ((Spanned) description.getText()).getSpans(0, 4, StyleSpan.class);
        assertEquals(1, bold.length);
    }
}
