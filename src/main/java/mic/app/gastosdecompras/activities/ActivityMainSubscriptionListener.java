/*
 * Routes clicks from the finished-subscription dialog to
 * ActivityMain.onFinishSubscriptionDialogClick, passing the dialog this listener was built with
 * together with the clicked view, so the activity can act on that dialog.
 */
package mic.app.gastosdecompras.activities;

import android.app.Dialog;
import android.view.View;

/**
 * Click listener that forwards clicks in the finished-subscription dialog to {@link ActivityMain}.
 */
public final class ActivityMainSubscriptionListener implements View.OnClickListener {
    public final ActivityMain main;
    public final Dialog dialog;

    public ActivityMainSubscriptionListener(ActivityMain main, Dialog dialog) {
        this.main = main;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        main.onFinishSubscriptionDialogClick(dialog, v);
    }
}
