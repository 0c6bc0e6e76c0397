/*
 * Click handler that dismisses the AlertDialog it was built with each time the view is clicked; it
 * also holds the coupon activity passed in alongside the dialog.
 */
package in.opinionated.app.ux;

import android.view.View;

import android.support.v7.app.AlertDialog;

public final class ConfirmDialogDismissListener implements View.OnClickListener {
   final CreateViewCouponActivity activity;
   final AlertDialog dialog;

   public ConfirmDialogDismissListener(CreateViewCouponActivity activity, AlertDialog dialog) {
      this.activity = activity;
      this.dialog = dialog;
   }

   public final void onClick(View view) {
      this.dialog.dismiss();
   }
}
