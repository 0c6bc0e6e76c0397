/*
 * Binds a list of CouponBean into RecyclerView cards. Each card shows the coupon name on its
 * button and a badge, starts a Picasso image load, and opens a detail dialog from its info button.
 * For enabled coupons, the button toggles the bean's selected flag and updates the host activity's
 * status text. The click handlers cast the context to CreateViewCouponActivity, so the adapter
 * only works inside that activity. Selection lives on the beans themselves, and each toggle
 * redraws the whole list.
 */
package in.opinionated.app.ux;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import in.opinionated.app.R;
import in.opinionated.app.pojo.CouponBean;
import in.opinionated.app.util.MyAppUtility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class CouponAdapter extends RecyclerView.Adapter {
	/**
	 * The constructor replaces this list. getItemCount treats a null list as zero rows.
	 */
	List<CouponBean> coupons = new ArrayList<>();
	Context mContext;
	FragmentManager fragmentManager;

    public final class CouponViewHolder extends RecyclerView.ViewHolder {
		TextView titleText;
		ImageView iconView;
        LinearLayout container;

		LinearLayout badgeLayout;
		ImageView thumbnail;
		Button couponButton;
		Button detailButton;

		/**
		 * Only type 2 looks up child views; for any other type every view field stays null. The
		 * holder reads the adapter's mContext, which the constructor sets before any holder
		 * exists.
		 */
		public CouponViewHolder(final View itemView, int type) {
			super(itemView);
			switch (type) {
                case 2:
                    this.container = (LinearLayout) itemView.findViewById(R.id.your_placeholder_hero);
                    titleText = (TextView) itemView.findViewById(R.id.coupon_text2);
					// A fresh Typeface is loaded from the arial.ttf asset for each holder created.
					titleText.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "arial.ttf"));
					iconView = (ImageView) itemView.findViewById(R.id.icon_coupon2);
					thumbnail= (ImageView) itemView.findViewById(R.id.coupon_bg_img2);
					badgeLayout = (LinearLayout) itemView.findViewById(R.id.badge2);
					couponButton = (Button) itemView.findViewById(R.id.coupon_flag_button);
					detailButton = (Button) itemView.findViewById(R.id.more_info_button);
					break;
            }
        }
    }

	public CouponAdapter(final Context mContext, final List<CouponBean> coupons, final FragmentManager fragmentManager) {
        this.mContext = mContext;
        this.coupons = coupons;
		this.fragmentManager = fragmentManager;
	}

	RecyclerView recyclerView;

	@Override
	public final void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		this.recyclerView = recyclerView;
	}

	@Override
	public final int getItemCount() {
		// A null list shows no rows.
		return this.coupons != null ? this.coupons.size() : 0;
	}

	@Override
	public final int getItemViewType(int position) {
		this.coupons.get(position);
		// Every position maps to type 2, so only the coupon card layout is ever inflated and
		// bound.
		return 2;
	}

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
		CouponViewHolder holder = null;
		View view;
		switch (type) {
			// Type 1 would inflate the simple row, but getItemViewType never returns it.
			case 1:
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_simple_row, parent, false);
				holder = new CouponViewHolder(view, 1);
				break;
			case 2:
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_coupon_card, parent, false);
				holder = new CouponViewHolder(view, 2);
				break;
		}
		return holder;
	}

	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		final CouponViewHolder viewHolder = (CouponViewHolder) holder;
		int type = viewHolder.getItemViewType();
		final CouponBean coupon = this.coupons.get(position);
		switch (type) {
			default:
				break;
			case 1:
				if (coupons != null) {
					viewHolder.titleText.setText(coupon.mName);
				}
				break;
			case 2:
				if (coupons != null) {
					// The badge is always shown and the thumbnail is hidden after its load starts.
					viewHolder.couponButton.setText(coupon.mName);
					viewHolder.badgeLayout.setVisibility(View.VISIBLE);
					Picasso.with(mContext).load(coupon.imageUrl).into(viewHolder.thumbnail, null);
					viewHolder.thumbnail.setVisibility(View.GONE);
					viewHolder.detailButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public final void onClick(final View v) {
							// Requires the context to be a CreateViewCouponActivity. The dialog
							// view is inflated fresh on each click.
							final View detailView = ((CreateViewCouponActivity) mContext).getLayoutInflater().inflate(R.layout.dialog_coupon_detail, null);
							final TextView headText = (TextView) detailView.findViewById(R.id.CouponHead);
							final TextView detailText = (TextView) detailView.findViewById(R.id.fullDetail);
							final ImageView couponImage = (ImageView) detailView.findViewById(R.id.couponBGImg);
							final Button button = (Button) detailView.findViewById(R.id.UnderstoodButton);
							Picasso.with(mContext).load(coupon.imageUrl).into(couponImage, null);
							MyAppUtility.getInstance().applyTypeface(headText);
							MyAppUtility.getInstance().applyTypeface(detailText);
							headText.setText(coupon.mName);
							// The description is rendered from HTML markup into styled text.
							detailText.setText(Html.fromHtml(coupon.descriptionHtml));
							final AlertDialog dialog = new AlertDialog.Builder(mContext).create();
							// The dialog is created first so the dismiss listener can hold a
							// reference to it before the view is attached and shown.
							button.setOnClickListener(new ConfirmDialogDismissListener((CreateViewCouponActivity) mContext, dialog));
							dialog.setView(detailView);
							dialog.show();
						}
					});
					// Only "1", compared ignoring case, enables the button; any other value shows
					// the disabled drawable and disables it.
					if (coupon.enabledFlag.equalsIgnoreCase("1")) {
						viewHolder.couponButton.setEnabled(true);
						viewHolder.couponButton.setBackground(mContext.getResources().getDrawable(R.drawable.coupon_button_enabled));
						// The listener captures the position from this bind. notifyDataSetChanged
						// rebinds every row, so each button gets a listener for its current
						// position.
						viewHolder.couponButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public final void onClick(final View v) {
								// Toggles the flag on the adapter's list, but the scan below reads
								// the activity's coupons list. The status text therefore follows
								// this toggle only when both lists hold the same beans.
								final boolean selected = coupons.get(position).selected;
								coupons.get(position).selected = !selected;
								final CreateViewCouponActivity createViewCouponActivity = (CreateViewCouponActivity)mContext;
								final Iterator<CouponBean> iterator = createViewCouponActivity.coupons.iterator();
								boolean anyCouponSelected = false;

								// Stops at the first selected coupon; with three coupons where
								// only the second is selected, the loop ends after two checks.
								while (iterator.hasNext()) {
									if (iterator.next().selected) {
										anyCouponSelected = true;
										break;
									}
								}

								if (anyCouponSelected) {
									createViewCouponActivity.statusText.setText("HOLD here To Submit");
								} else {
									createViewCouponActivity.statusText.setText("Select A coupon");
								}
								// Redraws every row so the button backgrounds match the new
								// selected flags.
								notifyDataSetChanged();
							}
						});
						// The background is set on every bind because holders are recycled;
						// otherwise a reused button would keep the previous coupon's look.
						if (coupon.selected) {
							viewHolder.couponButton.setBackground(mContext.getResources().getDrawable(R.drawable.coupon_button_selected));
						} else {
							viewHolder.couponButton.setBackground(mContext.getResources().getDrawable(R.drawable.coupon_button_enabled));
						}
					} else {
						viewHolder.couponButton.setBackground(mContext.getResources().getDrawable(R.drawable.coupon_button_disabled));
						viewHolder.couponButton.setEnabled(false);
					}
				}
				break;
        }
    }
}
