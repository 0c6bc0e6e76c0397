/*
 * Inflates the coupon list layout and keeps its RecyclerView in a public field; the data fields
 * are left for other code to set.
 */
package in.opinionated.app.ux;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import in.opinionated.app.R;
import in.opinionated.app.pojo.Coupon;

import java.util.ArrayList;

/**
 * Holds the list of past coupons. CreateViewCouponActivity fills opId, pastCoupons and adapter
 * once the coupons are fetched.
 */
public class CouponListFragment extends Fragment {
    public String opId;
    public ArrayList<Coupon> pastCoupons;
    /**
     * The fragment never attaches this adapter to recyclerView itself.
     */
    public PastCouponAdapter adapter;
    /**
     * Null until onCreateView runs, so it must not be read before the view exists.
     */
    public RecyclerView recyclerView;

    public CouponListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base result is discarded and the inflated layout below is returned instead.
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_coupon_list, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.past_coupon_list);
        return view;
    }
}
