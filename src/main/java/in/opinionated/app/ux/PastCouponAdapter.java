/*
 * Binds a list of Coupon objects to RecyclerView rows. getItemViewType reports type 2 for each
 * row, so onCreateViewHolder inflates the item_coupon layout and builds a CouponViewHolder that
 * looks up its child views once. onBindViewHolder then reads the coupon at the row's position and
 * writes its name, status, redemption date, pin, validity and code into those views. The list is
 * read through the items field, which getItemCount treats as zero rows when it is null.
 */
package in.opinionated.app.ux;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.opinionated.app.R;
import in.opinionated.app.pojo.Coupon;

import java.util.ArrayList;
import java.util.List;

public final class PastCouponAdapter extends RecyclerView.Adapter {
    /**
     * The constructor replaces this with the caller's list reference, which may be null;
     * getItemCount guards against that.
     */
    List<Coupon> items = new ArrayList<>();
    FragmentManager fragmentManager;
    private Context mContext;

    /**
     * Keeps the list, context and fragment manager as passed, without copying the list.
     */
    public PastCouponAdapter(Context context, List<Coupon> items, FragmentManager fragmentManager) {
        mContext = context;
        this.items = items;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public final void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Chooses the layout from the view type: 1 inflates item_coupon_slithly, 2 inflates
     * item_coupon, and any other value returns a null holder.
     */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        CouponViewHolder couponViewHolder;
        View v;
        switch (type) {
        case 1:
            // Inflating against parent with attachToRoot false gives the row the parent's layout
            // params while leaving RecyclerView to add the view itself.
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_coupon_slithly, parent, false);
            couponViewHolder = new CouponViewHolder(v, 1);
            break;
        case 2:
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_coupon, parent, false);
            couponViewHolder = new CouponViewHolder(v, 2);
            break;
        default:
            couponViewHolder = null;
            break;
        }
        return couponViewHolder;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final CouponViewHolder holder = (CouponViewHolder) viewHolder;
        // The branch is chosen from the holder's view type, not from the position.
        int type = holder.getItemViewType();
        // position lies in 0 to getItemCount() - 1, since RecyclerView binds only rows the adapter
        // reported.
        Coupon coupon = items.get(position);
        switch (type) {
        case 1:
            if (items != null) {
                holder.titleText.setText(coupon.mName);
            }
            break;
        case 2:
            if (items != null) {
                holder.titleText.setText(coupon.mName);
                // status is always shown. The "Redeemed On" line is set only when status is not
                // "Processing" (any case) and dates is non-empty, and cleared otherwise. status, dates,
                // pin, valid and code must be non-null, or the equalsIgnoreCase calls throw.
                if (coupon.status.equalsIgnoreCase("Processing") || coupon.dates.equalsIgnoreCase("")) {
                    holder.statusText.setText(coupon.status);
                    // Clearing matters because holders are recycled; without it a row would keep
                    // the redemption line of the coupon it showed before.
                    holder.redeemedOnText.setText("");
                } else {
                    holder.statusText.setText(coupon.status);
                    holder.redeemedOnText.setText("Redeemed On " + coupon.dates);
                }
                // The pin is written even when empty, which blanks the view for a reused holder.
                holder.extraText.setText(coupon.pin);
                // "Valid till" is written only when both pin and valid are non-empty, and cleared
                // otherwise.
                if (!coupon.pin.equalsIgnoreCase("") && !coupon.valid.equalsIgnoreCase("")) {
                    holder.validTillText.setText("Valid till " + coupon.valid);
                } else {
                    // Example: pin "1234" with valid "" takes this branch and blanks the line, as
                    // does pin "" with any valid.
                    holder.validTillText.setText("");
                }
                holder.codeText.setText(coupon.code);
                if (!coupon.code.equalsIgnoreCase("")) {
                    // The action view is shown only for coupons with a non-empty code.
                    holder.actionText.setVisibility(View.VISIBLE);
                } else {
                    // GONE rather than INVISIBLE also removes the action view's space from the
                    // row.
                    holder.actionText.setVisibility(View.GONE);
                }
            }
            break;
        default:
            break;
        }
    }

    @Override
    public final int getItemCount() {
        // A null list counts as zero rows, so nothing is bound.
        return items != null ? items.size() : 0;
    }

    /**
     * Type 2 sends both onCreateViewHolder and onBindViewHolder down their full coupon branch; the
     * type-1 paths are not reached from this method.
     */
    @Override
    public final int getItemViewType(int position) {
        items.get(position);
        // every item uses the full coupon layout
        return 2;
    }

    /**
     * Caches a row's child views so binding avoids repeated findViewById calls. For type 2 each
     * field is looked up from the item_coupon ids; for any other type every field stays null.
     */
    public final class CouponViewHolder extends RecyclerView.ViewHolder {
        LinearLayout container;
        TextView titleText;
        ImageView iconView;
        LinearLayout detailsLayout;
        TextView validTillText;
        TextView codeText;
        TextView statusText;
        TextView subtitleText;
        TextView extraText;
        TextView actionText;
        TextView redeemedOnText;

        public CouponViewHolder(View view, int type) {
            super(view);
            switch (type) {
            case 2:
                container = (LinearLayout)view.findViewById(R.id.coupon_container);
                titleText = (TextView)view.findViewById(R.id.coupon_header);
                iconView = (ImageView)view.findViewById(R.id.icon_logo);

                detailsLayout = (LinearLayout)view.findViewById(R.id.coupon_details_container);
                statusText = (TextView)view.findViewById(R.id.coupon_status);
                subtitleText = (TextView)view.findViewById(R.id.coupon_subheader);
                extraText = (TextView)view.findViewById(R.id.coupon_text);
                validTillText = (TextView)view.findViewById(R.id.coupon_valid_till);
                codeText = (TextView)view.findViewById(R.id.coupon_code);
                actionText = (TextView)view.findViewById(R.id.coupon_action);
                redeemedOnText = (TextView)view.findViewById(R.id.coupon_redeemed_on);
                break;
            default:
                break;
            }
        }
    }
}
