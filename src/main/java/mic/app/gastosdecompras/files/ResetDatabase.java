/*
 * Clears the database on a background thread while a non-cancelable progress dialog is up, then
 * reports back on the main thread. The dialog is shown as soon as the object is constructed, so
 * executeOnBackground has to be called afterwards, because only its main-thread callback dismisses
 * it. After the reset it shows a toast and builds a SetUserPreference whose callback ignores its
 * result.
 */
package mic.app.gastosdecompras.files;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.utils.Functions;
import mic.app.gastosdecompras.utils.SetUserPreference;

public class ResetDatabase {

    private final Context context;
    private final Functions functions;
    private final DatabaseV2 database;
    private final ProgressDialog dlg;

    public ResetDatabase(Context context) {
        this.context = context;
        functions = new Functions(context);
        database = new DatabaseV2(context);

        dlg = ProgressDialog.show(context, functions.getstr(R.string.dialog_progress),
                functions.getstr(R.string.message_progress_05));
        dlg.setCancelable(false);
    }

    public void executeOnBackground() {
        Executor executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            database.reset();
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                dlg.dismiss();
                functions.toast(R.string.message_toast_04);
                new SetUserPreference(context, aBoolean -> {
                });
            });
        });
    }
}
