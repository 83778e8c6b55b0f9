/*
 * Lists the backup files stored on the device, lets the user pick one to restore or delete them
 * all, and checks the database after a restore. executeOnBackground fetches the list from
 * BackupManager on a background thread and, back on the main thread, either opens DialogBackups or
 * shows the error it caught. Picking a file leads through a confirm dialog to restore, and a
 * successful restore goes on to activityUpdateTables. The listing, its error message and the
 * success flag are fields written by the background task and read by the main-thread callback it
 * posts afterwards. The context must be a FragmentActivity, since the dialog and activity launch
 * cast it.
 */
package mic.app.gastosdecompras.files;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.activities.ActivityUpdateTables;
import mic.app.gastosdecompras.dialogs.DialogBackups;
import mic.app.gastosdecompras.models.ModelFileBackup;
import mic.app.gastosdecompras.utils.CustomDialog;
import mic.app.gastosdecompras.utils.Utilities;

public class SearchBackupsOnDevice {

    private static final String TAG = "SEARCH_BACKUPS";
    private final Context context;
    private ProgressDialog progressDialog;
    private final CustomDialog customDialog;
    private String message;
    /**
     * Starts true and is set false only when building the listing throws a RuntimeException.
     */
    private boolean success = true;
    /**
     * Replaced by the listing result, handed to DialogBackups, and emptied after all backups are
     * deleted.
     */
    private List<ModelFileBackup> listFiles = new ArrayList<>();
    private final BackupManager backupManager;

    public SearchBackupsOnDevice(Context context) {
        this.context = context;
        customDialog = new CustomDialog(context);
        backupManager = new BackupManager(context);
    }

    /**
     * If a table named movimientos exists after the restore, hands off to ActivityUpdateTables;
     * otherwise it looks for movements whose fk_user differs from the current user's key and, when
     * at least one exists, shows an attention dialog saying the restored backup holds another
     * user's data.
     */
    private void activityUpdateTables() {
        boolean isTableExists = new DatabaseV2(context).isTableExists("movimientos");
        if (isTableExists) {
            Activity activity = (Activity) context;
            activity.startActivity(new Intent(activity, ActivityUpdateTables.class));
        } else {
            String sSQL = "SELECT * FROM movements WHERE fk_user != " + new Utilities(context).getPkUser();
            Cursor cursor = new DatabaseV2(context).getCursor(sSQL);
            if (cursor.moveToFirst()) {
                customDialog.createDialog(R.string.detail, "En el repaldo que se rescato hay informacion de otro usuario...", R.layout.dialog_attention);
            }
            // Closed whether or not a row was found.
            cursor.close();
        }
    }

    private void dialogBackups() {
        // A null selection is ignored; a chosen file goes through a confirm dialog before anything
        // is restored.
        DialogBackups dlg = DialogBackups.newInstance(context, "", listFiles, modelFileBackup -> {
            if ((modelFileBackup) != null) {
                showDialogRestoreBackup(modelFileBackup.getFileName());
            }
        });
        dlg.setType(R.string.device, BackupManager.BACKUP_DEVICE);
        dlg.setOnButtonDeletePressed(() -> showDialogDeleteBackups());
        dlg.show(((FragmentActivity) context).getSupportFragmentManager(), "");
    }

    private void restore(String fileName) {
        // This local shadows the success field, so a failed restore does not change the flag used
        // for the listing.
        boolean success = backupManager.restoreBackup(fileName);
        if (success) {
            customDialog.createDialog(R.string.message_information_02, "", R.layout.dialog_information);
            activityUpdateTables();
        } else {
            customDialog.createDialog(R.string.message_attention_04, "", R.layout.dialog_attention);
        }
    }

    private void showDialogDeleteBackups() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm);
        TextView tvBody = dialog.findViewById(R.id.textBody);
        ImageButton btOk = dialog.findViewById(R.id.buttonOk);
        ImageButton btClose = dialog.findViewById(R.id.buttonClose);

        tvBody.setText(R.string.message_question_10);
        btOk.setOnClickListener(v -> {
            Toast.makeText(context, R.string.message_toast_15, Toast.LENGTH_LONG).show();
            // Deletes the files first, then clears the list held here so it no longer names
            // backups that are gone.
            backupManager.deleteAllBackups();
            listFiles.clear();
            dialog.dismiss();
        });

        btClose.setOnClickListener(v -> dialog.dismiss());
    }

    private void showDialogRestoreBackup(String fileName) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm);
        TextView tvBody = dialog.findViewById(R.id.textBody);
        ImageButton btOk = dialog.findViewById(R.id.buttonOk);
        ImageButton btCloseDialog = dialog.findViewById(R.id.buttonClose);

        tvBody.setText(R.string.message_question_04);

        btOk.setOnClickListener(v -> {
            // The confirm dialog is closed before restore runs, so the result dialog that restore
            // opens is the only one left showing.
            dialog.dismiss();
            restore(fileName);
        });

        btCloseDialog.setOnClickListener(v -> dialog.dismiss());
    }

    public void executeOnBackground() {
        progressDialog = ProgressDialog.show(context, context.getString(R.string.dialog_progress),
                context.getString(R.string.message_progress_05));
        progressDialog.setCancelable(false);

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {

            try {
                // Only a RuntimeException is caught; its message is kept for the error dialog
                // shown on the main thread.
                listFiles = backupManager.createListBackups();
            } catch (RuntimeException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.i(TAG, "error: " + e.getMessage());
                message = e.getMessage();
                success = false;
            }

            Handler handler = new Handler(Looper.getMainLooper());
            // Posted after the assignments above in the same task, so the main thread reads the
            // finished list, flag and message.
            handler.post(() -> {

                progressDialog.dismiss();

                if (success) {
                    dialogBackups();
                } else {
                    customDialog.createDialog(R.string.message_error_try_again, message, R.layout.dialog_attention);
                }
            });
        });
    }
}
