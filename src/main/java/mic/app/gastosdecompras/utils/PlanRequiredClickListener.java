package mic.app.gastosdecompras.utils;

import android.app.Dialog;
import android.view.View;

// Listener de click del diálogo "plan requerido"; delega el click en CustomDialog.
public final class PlanRequiredClickListener implements View.OnClickListener {
    public final CustomDialog customDialog;
    public final Dialog dialog;

    public PlanRequiredClickListener(CustomDialog customDialog, Dialog dialog) {
        this.customDialog = customDialog;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        // Passes the dialog captured at construction with the clicked view, so the handler acts on
        // that dialog.
        this.customDialog.onPlanRequiredClick(this.dialog, view);
    }
}
