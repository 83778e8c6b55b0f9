/*
 * Runs database maintenance: creating and searching backups, resetting data, and a details dialog
 * with row and column counts. The create and search buttons open one list of destinations built by
 * getListOptions. The tapped position goes straight to execute(), which checks login and
 * subscription state before dispatching to the device, Drive, Dropbox or email routine. Drive and
 * email hand off to separate activities through intent extras, while a pending Dropbox step is
 * resumed in onResume from flags kept in shared preferences. The automatic-backup checkbox writes
 * its preference on each change.
 */
package mic.app.gastosdecompras.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.adapters.AdapterBackupOption;
import mic.app.gastosdecompras.dropbox.DropboxV2;
import mic.app.gastosdecompras.files.BackupManager;
import mic.app.gastosdecompras.files.DatabaseV2;
import mic.app.gastosdecompras.files.FillDatabase;
import mic.app.gastosdecompras.files.ResetDatabase;
import mic.app.gastosdecompras.files.SearchBackupsOnDevice;
import mic.app.gastosdecompras.google.DriveV3;
import mic.app.gastosdecompras.google.SetAnalytics;
import mic.app.gastosdecompras.json.Delete;
import mic.app.gastosdecompras.models.ModelImageText;
import mic.app.gastosdecompras.server.ServerApi;
import mic.app.gastosdecompras.utils.CustomDialog;
import mic.app.gastosdecompras.utils.Functions;
import mic.app.gastosdecompras.utils.Utilities;

public class FragmentDatabase extends Fragment {

    private static final String TAG = "FRAGMENT_DATABASE";

    /**
     * One file name serves the device backup, the Drive upload name and the temporary copy sent by
     * email.
     */
    private static final String BACKUP_NAME = "database.db";
    private static final int BACKUP_CREATE = 0;
    private static final int BACKUP_SEARCH = 1;
    /**
     * Passed in place of a column name to DatabaseV2.getCount; the results fill the row and column
     * fields of the details dialog.
     */
    private static final String ROW = "_ROW_";
    private static final String COLUMN = "_COLUMN_";
    private SharedPreferences preferences;
    private Activity activity;
    private Context context;
    private DatabaseV2 database;
    private BackupManager backupManager;
    private Button buttonCreate;
    private Button buttonSearch;
    private Button buttonReset;
    private Button buttonDetails;
    private CustomDialog customDialog;
    private Utilities utilities;
    private Functions functions;

    /**
     * isFirstOpen separates the first resume, which only records analytics, from later resumes
     * that may continue a Dropbox step. counter counts taps on the version label and lives as long
     * as the fragment.
     */
    private boolean isFirstOpen = true;
    private int counter = 1;

    public FragmentDatabase() {
        super(R.layout.fragment_database);
    }

    /**
     * counter starts at 1 and is raised on the first two taps, so the third tap and every later
     * one reach the check. With any movement stored, an attention dialog is shown. The
     * confirmation is offered only when the movements table is empty and the activity is not
     * finishing.
     */
    private void activateTest(Dialog parent) {
        Log.i(TAG, "activateTest()");
        if (counter < 3) {
            counter++;
        } else {
            boolean result = database.isTableEmpty("movements");
            if (!result) {
                customDialog.createDialog(R.string.message_attention_20, "", R.layout.dialog_attention);
            } else if (!activity.isFinishing()) {
                showDialogActivateTest(parent);
            }
        }
    }

    /**
     * Labels a destination and adds the plan label in parentheses when plan is true and the user
     * lacks access. That means logged in with getFinish() not 0 and no plan, or logged out with no
     * plan. For example, a logged-out user without a plan sees the Drive entry with the suffix,
     * while the device entry never gets one because it passes plan as false.
     */
    private ModelImageText add(int text, int image, boolean plan) {
        String title = functions.getstr(text);

        boolean isLogged = utilities.isLogged();
        if (isLogged) {
            if (utilities.getFinish() == 0 || functions.hasPlan()) {
                return new ModelImageText(title, image);
            } else {
                return new ModelImageText(title + (plan ? " (" + functions.getstr(R.string.dialog_plan) + ")" : ""), image);
            }
        } else {
            if (functions.hasPlan()) {
                return new ModelImageText(title, image);
            } else {
                return new ModelImageText(title + (plan ? " (" + functions.getstr(R.string.dialog_plan) + ")" : ""), image);
            }
        }
    }

    /**
     * Starts DriveV3 as an activity; the drive_action extra selects the task it runs.
     */
    private void drive(int gd_action) {
        Intent intent = new Intent(activity, DriveV3.class);
        intent.putExtra("drive_action", gd_action);

        // Only UPLOAD_FILE uploads, and it sends the database file path. Any other value only
        // requests the file list.
        if (gd_action == DriveV3.UPLOAD_FILE) {
            File file = backupManager.getFileDatabase();
            String path = file.getAbsolutePath();
            intent.putExtra("file_drive", BACKUP_NAME);
            intent.putExtra("file_path", path);
            Log.i(TAG, "Save backup on Google Drive...");
        } else {
            Log.i(TAG, "Get file list from Google Drive...");
        }

        context.startActivity(intent);
    }

    /**
     * option is the list position from showDialogBackup, so cases 0 to 3 must match the order in
     * getListOptions. Any non-device option disables all four buttons for 3 seconds to block
     * repeat taps. The plan dialog stops a non-device option only for a logged-in user whose
     * getFinish() is not 0 and who has no plan; device backup is never stopped here. Searching is
     * allowed only while logged out, and a logged-in user gets an attention dialog for every
     * search option.
     */
    private void execute(int action, int option) {
        Log.i(TAG, "execute()");
        if (option != 0) {
            setEnableButtons(false);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> setEnableButtons(true), 3000);
        }
        boolean result = validationSubscription();
        Log.i(TAG, "validationSubscription " + result);
        if (option != 0 && !functions.hasPlan() && result) {
            customDialog.showDialogPlanRequired();
            return;
        }
        if (action == BACKUP_CREATE) {
            switch (option) {
                case 0:
                    saveBackupOnDevice();
                    break;
                case 1:
                    drive(DriveV3.UPLOAD_FILE);
                    break;
                case 2:
                    uploadToDropbox();
                    break;
                case 3:
                    sendMailByServer();
                    break;
            }
        } else {
            Utilities utilities = new Utilities(context);
            if (action == BACKUP_SEARCH && !utilities.isLogged()) {
                switch (option) {
                    case 0:
                        new SearchBackupsOnDevice(context).executeOnBackground();
                        break;
                    case 1:
                        drive(DriveV3.GET_FILE_LIST);
                        break;
                    case 2:
                        getBackupListFromDropbox();
                        break;
                }
            } else {
                customDialog.createDialog(R.string.message_attention_31, "", R.layout.dialog_attention);
            }
        }
    }

    private void getBackupListFromDropbox() {
        Log.i(TAG, "Get file list from Dropbox...");
        new DropboxV2(context).requestBackupList();
    }

    private String getCount(String table, String column) {
        return String.valueOf(database.getCount(table, column));
    }

    /**
     * The order fixes the positions execute() switches on: device 0, Drive 1, Dropbox 2 and, only
     * when creating, email 3. The device entry never carries the plan suffix.
     */
    private List<ModelImageText> getListOptions(int action) {
        List<ModelImageText> list = new ArrayList<>();

        list.add(add(R.string.device, R.drawable.cellphone_medium, false));
        list.add(add(R.string.drive, R.drawable.drive_medium, true));
        list.add(add(R.string.dropbox, R.drawable.dropbox_medium, true));

        if (action == BACKUP_CREATE) {
            list.add(add(R.string.email, R.drawable.email_medium, true));
        }

        return list;
    }

    /**
     * createBackupOnDevice reports through an array: index 0 holds the status, compared with
     * success, and index 2 holds the text shown in the result dialog.
     */
    private void saveBackupOnDevice() {
        String[] result = backupManager.createBackupOnDevice(BACKUP_NAME);
        if (result[0].equals("success")) {
            customDialog.createDialog(R.string.message_information_04, result[2], R.layout.dialog_information);
        } else {
            customDialog.createDialog(R.string.message_attention_21, result[2], R.layout.dialog_attention);
        }
    }

    /**
     * A temporary copy is made first. If it cannot be created (null), an attention dialog names
     * the backup file and no email is requested.
     */
    private void sendMailByServer() {
        Log.i(TAG, "sendMailByServer()");
        File file = backupManager.createBackupTemp(BACKUP_NAME);
        if (file != null) {
            Intent sendEmail = new Intent(context, ServerApi.class);
            // The email upload is sent as server_action SEND_EMAIL_FILE, together with the path of
            // a temporary backup copy.
            sendEmail.putExtra("server_action", ServerApi.SEND_EMAIL_FILE);
            sendEmail.putExtra("server_file_path", file.getAbsolutePath());
            context.startActivity(sendEmail);
        } else {
            customDialog.createDialog(R.string.message_attention_21, BACKUP_NAME, R.layout.dialog_attention);
        }
    }

    private void setEnableButtons(boolean enabled) {
        buttonCreate.setEnabled(enabled);
        buttonSearch.setEnabled(enabled);
        buttonReset.setEnabled(enabled);
        buttonDetails.setEnabled(enabled);
    }

    /**
     * Confirming closes this dialog and also the details dialog that opened it, then fills the
     * database in the background through FillDatabase.
     */
    private void showDialogActivateTest(Dialog parent) {
        Dialog d = customDialog.buildDialog(R.layout.dialog_confirm);
        TextView textBody = d.findViewById(R.id.textBody);
        ImageButton buttonOk = d.findViewById(R.id.buttonOk);
        ImageButton buttonClose = d.findViewById(R.id.buttonClose);

        textBody.setText("Activate test mode?");
        buttonOk.setOnClickListener(v -> {
            d.dismiss();
            parent.dismiss();
            new FillDatabase(context).excuteOnBackground();
        });

        buttonClose.setOnClickListener(v -> d.dismiss());

        d.show();
    }

    /**
     * The same dialog serves both actions; only the title and whether the email entry is listed
     * differ. Choosing an entry closes the dialog and passes the position to execute.
     */
    private void showDialogBackup(int action) {
        Dialog d = customDialog.buildDialog(R.layout.dialog_backup);
        ListView listBackups = d.findViewById(R.id.listBackups);
        TextView titleDialog = d.findViewById(R.id.titleDialog);
        ImageButton buttonClose = d.findViewById(R.id.buttonClose);

        List<ModelImageText> list = getListOptions(action);
        int titleString = action == BACKUP_CREATE ? R.string.database_backup : R.string.database_search;

        titleDialog.setText(titleString);
        listBackups.setAdapter(new AdapterBackupOption(context, list));

        listBackups.setOnItemClickListener((parent, view, position, id) -> {
            d.dismiss();
            execute(action, position);
        });

        buttonClose.setOnClickListener(v -> d.dismiss());
    }

    /**
     * Fills a 3 by 3 grid of row and column counts for the movements, categories and projects
     * tables. The version label also feeds the tap counter in activateTest, passing this dialog so
     * it can be closed.
     */
    private void showDialogDetails() {
        Dialog d = customDialog.buildDialog(R.layout.dialog_database_details);

        TextView row01 = d.findViewById(R.id.database_row_1);
        TextView row02 = d.findViewById(R.id.database_row_2);
        TextView row03 = d.findViewById(R.id.database_row_3);

        TextView col01 = d.findViewById(R.id.database_col_1);
        TextView col02 = d.findViewById(R.id.database_col_2);
        TextView col03 = d.findViewById(R.id.database_col_3);

        row01.setText(getCount("movements", ROW));
        row02.setText(getCount("categories", ROW));
        row03.setText(getCount("projects", ROW));

        col01.setText(getCount("movements", COLUMN));
        col02.setText(getCount("categories", COLUMN));
        col03.setText(getCount("projects", COLUMN));

        TextView textVersion = d.findViewById(R.id.textVersion);
        String version = functions.getstr(R.string.database_version) + " " + database.getVersion();
        textVersion.setText(version);
        textVersion.setOnClickListener(v -> activateTest(d));

        ImageButton buttonOk = d.findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(v -> d.dismiss());
    }

    /**
     * Logged-out users reset the local database in the background and the dialog closes at once.
     * Logged-in users reset through Delete, and the dialog closes only when its callback runs.
     */
    private void showDialogReset() {
        final Dialog d = customDialog.buildDialog(R.layout.dialog_reset);
        ImageButton buttonOk = d.findViewById(R.id.buttonOk);
        ImageButton buttonClose = d.findViewById(R.id.buttonClose);

        buttonOk.setOnClickListener(v -> {
            Utilities utilities = new Utilities(context);
            if (!utilities.isLogged()) {
                new ResetDatabase(context).executeOnBackground();
                d.dismiss();
            } else {
                new Delete(context).resetDb(result -> d.dismiss());
            }
        });

        buttonClose.setOnClickListener(v -> d.dismiss());
    }

    /**
     * Also called from onResume when a stored Dropbox action of 2 is continued.
     */
    private void uploadToDropbox() {
        Log.i(TAG, "Save backup on Dropbox...");
        new DropboxV2(context).startUploadBackup(backupManager.getFileDatabase(), false);
    }

    /**
     * True only for a logged-in user with getFinish() not 0 and no plan; execute uses it to decide
     * when a plan is required.
     */
    private boolean validationSubscription() {
        return utilities.isLogged() && utilities.getFinish() != 0 && !functions.hasPlan();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (Activity) context;
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_database, container, false);
        // context is replaced with the container's context before the helpers below are built from
        // it.
        context = container.getContext();
        functions = new Functions(context);
        customDialog = new CustomDialog(context);
        preferences = functions.getSharedPreferences();
        database = new DatabaseV2(context);
        backupManager = new BackupManager(context);
        utilities = new Utilities(context);

        CheckBox checkboxBackup = rootView.findViewById(R.id.checkBackup);
        // The checkbox starts from the automatic_backup preference, false when unset, and each
        // change is saved at once with apply.
        checkboxBackup.setChecked(preferences.getBoolean("automatic_backup", false));

        buttonCreate = rootView.findViewById(R.id.buttonCreate);
        buttonSearch = rootView.findViewById(R.id.buttonSearch);
        buttonReset = rootView.findViewById(R.id.buttonReset);
        buttonDetails = rootView.findViewById(R.id.buttonDetails);
        TextView textLastBackup = rootView.findViewById(R.id.textLastBackup);

        String date = backupManager.getBackupDate();
        textLastBackup.setText(date);

        checkboxBackup.setOnCheckedChangeListener((buttonView, isChecked) -> preferences.edit().putBoolean("automatic_backup", isChecked).apply());

        buttonCreate.setOnClickListener(v -> showDialogBackup(BACKUP_CREATE));

        buttonSearch.setOnClickListener(v -> showDialogBackup(BACKUP_SEARCH));

        buttonReset.setOnClickListener(v -> showDialogReset());

        buttonDetails.setOnClickListener(v -> showDialogDetails());

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isFirstOpen) {
            new SetAnalytics(context);
            isFirstOpen = false;
        } else {
            // When returned from the connection in Dropbox.
            if (preferences.getBoolean("dropbox_continue", false)) {
                // The flag is cleared before acting, so the pending Dropbox step runs on one
                // resume only.
                preferences.edit().putBoolean("dropbox_continue", false).apply();
                int action = preferences.getInt("dropbox_action", 0);
                // A stored action of 4 requests the backup list and 2 uploads the database; the
                // other actions were started outside this screen.
                if (action == 4) {
                    getBackupListFromDropbox();
                } else if (action == 2) {
                    uploadToDropbox();
                }
            }
        }
    }

}
