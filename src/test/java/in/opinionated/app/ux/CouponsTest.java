package in.opinionated.app.ux;

import static in.opinionated.app.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import in.opinionated.app.R;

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

/** Jobs 18-20: the coupon screens against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class CouponsTest {

    @Before
    public void setUp() {
        BackendServer.reset();
        BackendServer.setMaintenance(false);
    }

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
        until(() -> loading.getVisibility() == View.GONE && row(a, R.id.coupon_recycler, 0) != null, 10000);
    }

    private static View row(CreateViewCouponActivity a, int list, int i) {
        RecyclerView rv = (RecyclerView) a.findViewById(list);
        RecyclerView.ViewHolder h = rv == null ? null : rv.findViewHolderForAdapterPosition(i);
        return h == null ? null : h.itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Job 18: rewards, the coupon rows with their enabled state, and the empty past list. */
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
        assertEquals(0, ((RecyclerView) a.findViewById(R.id.past_coupon_list)).getChildCount());
    }

    /** Job 18: more info opens the detail popup; Understood dismisses it. */
    @Test
    public void moreInfoShowsTheDetailPopup() {
        CreateViewCouponActivity a = open("asha@mail.example").get();
        row(a, R.id.coupon_recycler, 0).findViewById(R.id.more_info_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Book voucher", ((TextView) dialog.findViewById(R.id.CouponHead)).getText().toString());
        TextView detail = (TextView) dialog.findViewById(R.id.fullDetail);
        assertEquals("Book voucher worth Rs 20 at any partner book store.", detail.getText().toString().trim());
        ImageView image = (ImageView) dialog.findViewById(R.id.couponBGImg);
        until(() -> image.getDrawable() != null, 10000);
        dialog.findViewById(R.id.UnderstoodButton).performClick();
        assertFalse(dialog.isShowing());
    }

    private static void holdToRedeem(CreateViewCouponActivity a) {
        a.findViewById(R.id.redeem_progress).performLongClick();
    }

    /** Job 18: select, hold the bar to redeem; the list reloads with the balance and the past coupon. */
    @Test
    public void holdingTheBarRedeemsTheSelectedCoupon() {
        ActivityController<CreateViewCouponActivity> c = open("asha@mail.example");
        CreateViewCouponActivity a = c.get();
        row(a, R.id.coupon_recycler, 0).findViewById(R.id.coupon_flag_button).performClick();
        assertEquals("HOLD here To Submit", a.statusText.getText().toString());
        holdToRedeem(a);
        TextView rewards = (TextView) a.findViewById(R.id.rewards_text);
        until(() -> "Rs 5".equals(rewards.getText().toString()) && row(a, R.id.past_coupons_container, 0) != null, 10000);
        // The server fulfils the redeem by the next visit: the row shows its date, pin and code.
        c.pause().resume();
        until(() -> row(a, R.id.past_coupon_list, 0) != null
                && text(row(a, R.id.past_coupon_list, 0), R.id.coupon_status).equals("Redeemed"), 10000);
        View past = row(a, R.id.past_coupon_list, 0);
        assertEquals("Book voucher", text(past, R.id.coupon_header));
        assertTrue(text(past, R.id.coupon_redeemed_on).startsWith("Redeemed On "));
        assertTrue(text(past, R.id.coupon_valid_till).startsWith("Valid till "));
        assertEquals(6, text(past, R.id.coupon_text).length());
        assertEquals(View.VISIBLE, past.findViewById(R.id.coupon_action).getVisibility());
    }
}
