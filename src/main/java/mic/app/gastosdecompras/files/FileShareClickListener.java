/*
 * Forwards a click on any view to the FileShare it holds, passing along the Dialog it was built
 * with and the clicked view.
 */
package mic.app.gastosdecompras.files;

import android.app.Dialog;
import android.view.View;

public final class FileShareClickListener implements View.OnClickListener {
    public final FileShare share;
    public final Dialog dialog;

    public FileShareClickListener(FileShare share, Dialog dialog) {
        this.share = share;
        this.dialog = dialog;
    }


    @Override
    public final void onClick(View view) {
        share.handleShareClick(dialog, view);
    }
}
