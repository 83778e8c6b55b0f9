/*
 * Routes clicks from the thanks dialog to ActivityBilling.onThanksDialogClick, passing the dialog
 * this listener was built with together with the clicked view, so the activity can act on that
 * dialog.
 */
package mic.app.gastosdecompras.activities;

import android.app.Dialog;
import android.view.View;

/**
 * Click listener that forwards clicks in the thanks dialog to {@link ActivityBilling}.
 */
public final class ActivityBillingThanksListener implements View.OnClickListener {
    public final ActivityBilling billing;
    public final Dialog dialog;

    public ActivityBillingThanksListener(ActivityBilling billing, Dialog dialog) {
        this.billing = billing;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        billing.onThanksDialogClick(dialog, v);
    }
}
