package in.opinionated.app.ux;

import android.view.View;

import unnamed.ConfirmDialog;

/**
 * A click handler that only dismisses the given confirm dialog.
 */
public final class ConfirmDialogDismissListener implements View.OnClickListener {
   final CreateViewCouponActivity activity;
   final ConfirmDialog dialog;

   public ConfirmDialogDismissListener(CreateViewCouponActivity activity, ConfirmDialog dialog) {
      this.activity = activity;
      this.dialog = dialog;
   }

   public final void onClick(View view) {
      this.dialog.dismiss();
   }
}
