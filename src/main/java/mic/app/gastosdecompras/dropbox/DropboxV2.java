/*
 * Uploads, lists and downloads backup database files in one Dropbox folder, and restores a
 * downloaded file over the app database. Each public start method sets action, file and fileName,
 * then start() either runs the action on a worker thread or, with no stored token, saves the
 * request in preferences and opens ActivityDropboxLogin. The worker sets message and failed, then
 * posts to the main thread to update the progress dialog, which can go on to the backups dialog or
 * a restore confirmation. listFiles is filled from the folder listing, sorted newest first and
 * pruned of older automatic backups. Each instance holds the state of one request; choosing a
 * backup to download creates a new instance.
 */
package mic.app.gastosdecompras.dropbox;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.users.FullAccount;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.activities.ActivityUpdateTables;
import mic.app.gastosdecompras.dialogs.DialogBackups;
import mic.app.gastosdecompras.files.BackupManager;
import mic.app.gastosdecompras.files.DatabaseV2;
import mic.app.gastosdecompras.models.ModelFileBackup;
import mic.app.gastosdecompras.utils.CustomDialog;
import mic.app.gastosdecompras.utils.Functions;

public class DropboxV2 {

    /*
     * Class to upload and download Backup files with Dropbox
     */

    private static final String TAG = "DROPBOX_V2";
    private static final String ACCESS_TOKEN = "ACCESS_KEY";

    /**
     * Action codes stored in action; executeOnBackground dispatches on them and the posted UI step
     * uses them to decide what follows.
     */
    private static final int UPLOAD_DOCUMENT = 1;
    private static final int UPLOAD_BACKUP = 2;
    private static final int DOWNLOAD_BACKUP = 3;
    private static final int GET_BACKUPS_LIST = 4;
    private static final int UPLOAD_AUTOMATIC_BACKUP = 5;

    private final Context context;
    private ProgressBar progressAction;
    private Button buttonClose;
    private TextView textMessage;
    private TextView textFileName;
    private final BackupManager backupManager;
    private final SharedPreferences preferences;
    private Dialog dlgProgress;
    /**
     * Filled by setListFiles and pruned by cleanBackupFolder; showDialogBackups passes it to the
     * dialog.
     */
    private final List<ModelFileBackup> listFiles = new ArrayList<>();
    private final Functions functions;

    /**
     * The fields from client to file are written by the start methods and the worker thread, then
     * read by the task posted back to the main thread.
     */
    private DbxClientV2 client;
    private String message;
    private String fileName;
    private int action;
    private boolean failed;
    private File file;

    private final String folderDropbox;

    public DropboxV2(Context context) {
        this.context = context;
        this.functions = new Functions (context);
        this.preferences = functions.getSharedPreferences();
        // Remote paths are this folder plus the file name, e.g. "/" + app_folder +
        // "/database.db".
        this.folderDropbox = "/" + functions.getstr(R.string.app_folder) + "/";
        this.backupManager = new BackupManager(context);

        // Default result text: if getClient returns null, no action runs and the dialog shows this
        // message.
        message = functions.getstr(R.string.message_error_try_again);
    }

    /**
     * Opens ActivityUpdateTables only when the restored database has the "movimientos" table;
     * context must be an Activity or the cast throws.
     */
    private void activityUpdateTables() {
        DatabaseV2 database = new DatabaseV2(context);
        if (database.isTableExists("movimientos")) {
            Activity activity = (Activity) context;
            Intent intent = new Intent(activity, ActivityUpdateTables.class);
            activity.startActivity(intent);
        }
    }

    /**
     * Relies on sortListFiles putting the newest dated files first: the first eight positions are
     * always kept, and later entries are deleted only if their format label is the automatic one.
     * For example, twelve automatic backups lose the four oldest, at positions 8 to 11.
     */
    private void cleanBackupFolder() {
        logMessage("cleanBackupFolder()");

        sortListFiles();

        for (int i = 0; i < listFiles.size(); i++) {
            ModelFileBackup modelFileBackup = listFiles.get(i);
            String fileName = modelFileBackup.getFileName();

            // Delete automatic backup files beyond the first eight entries of the sorted list:

            if (i > 7) {
                String fileFormat = modelFileBackup.getFileFormat();
                // getFileType gives this label only to 22-character ".db" names, so the user copy
                // "database.db" is never pruned.
                boolean isAutomatic = fileFormat.equals(functions.getstr(R.string.automatic));

                if (isAutomatic) {
                    deleteFile(fileName);
                    // Dropped from the list as well, so the backups dialog does not offer it.
                    listFiles.remove(i--);
                }
            }
        }
    }

    /**
     * With the token removed, isLogged is false and the next request goes through the login
     * activity again.
     */
    private void clearKeyToken() {
        SharedPreferences pref = functions.getSharedPreferences();
        pref.edit().putInt("dropbox", 0).apply();
        pref.edit().remove(ACCESS_TOKEN).apply();
    }

    /**
     * Close the Progress dialog and LoginActivity.
     *
     */

    private void close() {
        dlgProgress.dismiss();

        // A login activity exists only if a sign-in was started in this process; otherwise only
        // the dialog is dismissed.
        Activity activityLogin = ActivityDropboxLogin.getInstance();
        if (activityLogin != null) {
            activityLogin.finish();
        }
    }

    /**
     * Delete file from cloud.
     *
     */

    private void deleteFile(String fileName) {
        logMessage("deleteFile(): " + fileName);

        try {
            String remoteFilePath = folderDropbox + fileName;
            // The path is resolved through getMetadata first; any Dropbox error is logged and
            // swallowed, so the pruning loop continues with the next entry.
            Metadata metadata = client.files().getMetadata(remoteFilePath);
            client.files().deleteV2(metadata.getPathLower());
            logMessage("The file: " + fileName + " was successfully deleted!");
        } catch (DbxException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            logMessage("Error" + ": " + e.getMessage());
        }
    }

    /**
     * Called from the task posted to the main thread after a successful download; confirming
     * restores the file just written.
     */
    private void dialogConfirmRestore() {
        logMessage("dialogConfirmRestore()");

        final CustomDialog customDialog = new CustomDialog(context);
        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm);

        final TextView textBody = dialog.findViewById(R.id.textBody);
        textBody.setText(R.string.message_question_04);

        final ImageButton buttonOk = dialog.findViewById(R.id.buttonOk);
        final ImageButton buttonCloseDialog = dialog.findViewById(R.id.buttonClose);

        buttonOk.setOnClickListener(v -> {
            dialog.dismiss();
            restore(file);
        });

        buttonCloseDialog.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Download Backup file from Dropbox into the local file.
     *
     */

    private void downloadBackup() throws IOException, DbxException {
        logMessage("downloadBackup(): " + fileName);

        String remoteFilePath = folderDropbox + fileName;
        // A missing remote path surfaces as a DbxException, which executeOnBackground catches and
        // turns into the failure message.
        Metadata metadata = client.files().getMetadata(remoteFilePath);

        if (metadata != null) {
            // Download the file
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                client.files().download(metadata.getPathLower()).download(outputStream);
            }
            message = functions.getstr(R.string.message_file_downloaded) + "\n\n" + fileName;
        }
    }

    /**
     * Process the Action in an executor.
     *
     */

    private void executeOnBackground() {
        // client is null when no token is stored; the worker then skips the action and only the
        // default message is shown.
        client = getClient();
        // The dialog is built on the calling thread before the worker starts, so the views the
        // posted task updates already exist.
        showDialogConnection();

        // Each request gets its own single-thread executor running one task.
        Executor executor = Executors.newSingleThreadExecutor();

        executor.execute(() -> {
            if (client != null) {
                try {
                    switch (action) {
                        case UPLOAD_AUTOMATIC_BACKUP:
                            logMessage("automatic backup");
                            // falls through to the upload

                        case UPLOAD_BACKUP:
                            uploadBackup();
                            break;

                        case DOWNLOAD_BACKUP:
                            downloadBackup();
                            break;

                        case GET_BACKUPS_LIST:
                            getBackups();
                            break;

                        case UPLOAD_DOCUMENT:
                            uploadDocument();
                            break;
                    }

                } catch (DbxException | IOException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    // Blocks the restore confirmation for a failed download.
                    failed = true;
                    message = context.getString(R.string.message_error_try_again) +
                            "\n\n" + e.getMessage();

                    // Both token error texts clear the stored key, so the next request opens the
                    // login activity instead of failing again.
                    if (message.contains("token is malformed")) {
                        clearKeyToken();
                    }
                    if (message.contains("oauth2-access-token")) {
                        clearKeyToken();
                    }

                    // An invalid token replaces the raw error with a hint that points the user to
                    // the Dropbox entry in settings.
                    if (message.contains("invalid_access_token")) {
                        message = context.getString(R.string.message_dropbox_03) +
                                "\n\n" + context.getString(R.string.title_settings) + "-" +
                                context.getString(R.string.dropbox);
                    }

                    logMessage("Error: " + e.getMessage());
                }
            }

            // Views may only be changed on the main thread, so the result is posted to the main
            // looper.
            Handler handler = new Handler(Looper.getMainLooper());

            handler.post(() -> {
                textMessage.setText(message);
                progressAction.setVisibility(View.GONE);

                // Automatic backups close the dialog without waiting for the user; every other
                // action shows the close button.
                if (action == UPLOAD_AUTOMATIC_BACKUP) {
                    dlgProgress.dismiss();
                } else {
                    buttonClose.setVisibility(View.VISIBLE);

                    // With an empty list, the "no backups" message set by getBackups stays in the
                    // dialog instead.
                    if (action == GET_BACKUPS_LIST && !listFiles.isEmpty()) {
                        showDialogBackups();
                    }

                    if (action == DOWNLOAD_BACKUP && !failed) {
                        dialogConfirmRestore();
                    }
                }
            });
        });
    }

    /**
     * Compares the entries of this one listing result with the app folder name and stops at the
     * first match.
     */
    private boolean existAppFolder(ListFolderResult result) {
        for (Metadata metadata : result.getEntries()) {
            String name = metadata.getName();
            String appFolder = functions.getstr(R.string.app_folder);

            if (name.equals(appFolder)) {
                logMessage("App folder was found!");
                return true;
            }
        }

        return false;
    }

    private void getBackups() throws DbxException {
        logMessage("getBackups()");

        // Get files and folder metadata from dropbox account

        boolean appFolderExist;
        // Lists the account root to find out whether the app folder exists before listing inside
        // it.
        ListFolderResult result = client.files().listFolder("");
        appFolderExist = existAppFolder(result);

        // A missing folder and an empty folder both end with the same "no backups" message.
        if (appFolderExist) {
            setListFiles(client.files().listFolder(folderDropbox));
            if (listFiles.isEmpty()) {
                message = functions.getstr(R.string.message_dropbox_05);
            }
        } else {
            message = functions.getstr(R.string.message_dropbox_05);
        }
    }

    /**
     * Authenticate the app with Dropbox server.
     *
     */

    private DbxClientV2 getClient() {
        String accessToken = preferences.getString(ACCESS_TOKEN, null);
        // The config carries the client identifier "dropbox"; the client is built only when a
        // token is stored.
        DbxRequestConfig config = new DbxRequestConfig("dropbox");
        DbxClientV2 client = null;

        if (accessToken != null) {
            client = new DbxClientV2(config, accessToken);
        }

        return client;
    }

    /**
     * Get the last logged e-mail from Dropbox account.
     *
     */

    private String getEmail() {
        try {
            // A network call also made from the main thread in showDialogConnection; start() sets
            // a permissive StrictMode policy before this runs. Returns "" on any Dropbox error.
            FullAccount dropboxAccount = client.users().getCurrentAccount();
            return dropboxAccount.getEmail();
        } catch (DbxException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            logMessage(e.getMessage());
        }

        return "";
    }

    private String getExtension(String fileName) {
        // Takes the text after the last dot: "database.db" gives "db"; a name without a dot gives
        // lastIndexOf -1, so the whole name is returned.
        return fileName.substring(fileName.lastIndexOf(".")+1, fileName.length());
    }

    private String getFileDate(String fileName) {
        String result = "";
        int length = fileName.length();

        // "database-YYYY-MM-DD.db" has 9 prefix characters, 10 date characters and ".db", 22 in
        // all; characters 9 to 18 are the date. Any other name gives "".
        if (length == 22 && getExtension(fileName).equals("db")) {
            result = fileName.substring(9, 19);
        }

        return result;
    }

    /**
     * "database.db" gives the user label and a 22-character ".db" name, the dated automatic
     * backup "database-YYYY-MM-DD.db", gives the automatic label.
     * Any other name, and null, is returned unchanged.
     */
    private String getFileType(String fileName) {
        String result = fileName;
        boolean isUserFile;

        if (fileName != null) {
            isUserFile = fileName.equals("database.db");

            if (isUserFile) {
                result = functions.getstr(R.string.user) + " db";
            } else {
                int length = fileName.length();
                String extension = getExtension(fileName);
                boolean isAutomaticFile;
                // Only length and extension decide, so any 22-character ".db" name counts as
                // automatic.
                isAutomaticFile = length == 22 && extension.equals("db");

                if (isAutomaticFile) {
                    result = functions.getstr(R.string.automatic);
                }
            }
        }

        return result;
    }

    private int getMessageConnection() {
        // The listing action keeps this default caption; uploads and downloads get their own.
        int captionText = R.string.message_progress_07;

        if (action == UPLOAD_DOCUMENT || action == UPLOAD_BACKUP || action == UPLOAD_AUTOMATIC_BACKUP) {
            captionText = R.string.message_dropbox_01;
        }

        if (action == DOWNLOAD_BACKUP) {
            captionText = R.string.message_dropbox_02;
        }

        return captionText;
    }

    private boolean isLogged() {
        // Only the presence of a token is checked; an expired or invalid one is detected when a
        // request fails.
        String key = preferences.getString(ACCESS_TOKEN, null);
        return key != null;
    }

    private void logMessage(String msg) {
        Log.i(TAG, msg);
    }

    private void restore(File fileOutput) {
        logMessage("restore(): " + fileName);

        // The downloaded file is copied over the app database named "database"; on success the
        // table check may open ActivityUpdateTables.
        File dbFile = new File(context.getDatabasePath("database").toString());
        boolean success = new BackupManager(context).copyFile(fileOutput, dbFile);

        if (success) {
            // File has been restored
            textMessage.setText(R.string.message_information_02);
            textFileName.setText(fileName);
            textFileName.setVisibility(View.VISIBLE);
            activityUpdateTables();
        } else {
            // Error!
            textMessage.setText(R.string.message_attention_04);
        }
    }

    private void setListFiles(ListFolderResult result) {
        // Only ".db" entries become models, with the date and label derived from the name and 0 as
        // the last argument.
        for (Metadata metadata : result.getEntries()) {
            String fileName = metadata.getName();
            String extension = getExtension(fileName);

            if (extension.equals("db")) {
                ModelFileBackup model = new ModelFileBackup(fileName, getFileDate(fileName), getFileType(fileName), 0);
                listFiles.add(model);
            }
        }

        // Pruning runs on each fill, so both listing and uploading remove older automatic backups.
        cleanBackupFolder();
    }

    private void showDialogBackups() {
        logMessage("showDialogBackups()");

        // Choosing a backup starts a download in a new DropboxV2 instance with its own progress
        // dialog; a null choice closes this instance's dialog and the login screen.
        DialogBackups dialog = DialogBackups.newInstance(context, getEmail(), listFiles, modelBackup -> {
            if (modelBackup != null) {
                File file = new BackupManager(context).getFileContainer(modelBackup.getFileName());
                DropboxV2 dropboxV2 = new DropboxV2(context);
                dropboxV2.startDownloadBackup(file);
            } else {
                close();
            }
        });

        dialog.setType(R.string.dropbox, BackupManager.BACKUP_DROPBOX);

        FragmentActivity activity = (FragmentActivity) context;
        dialog.show(activity.getSupportFragmentManager(), "");
    }

    /**
     * Show the progress dialog while connecting.
     *
     */

    private void showDialogConnection() {
        logMessage("showDialogConnection()");

        dlgProgress = new Dialog(context);
        dlgProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlgProgress.setContentView(R.layout.dialog_connection);
        // Being cancelable, the dialog can be dismissed before the worker's result is posted.
        dlgProgress.setCancelable(true);
        dlgProgress.show();

        ImageView imageLogo = dlgProgress.findViewById(R.id.imageLogo);
        TextView textTitle = dlgProgress.findViewById(R.id.textTitle);
        imageLogo.setImageResource(R.drawable.dropbox);
        textTitle.setText(R.string.dropbox);

        TextView textEmail = dlgProgress.findViewById(R.id.textEmail);
        // These views are kept in fields because the posted result task and restore write to them
        // later.
        progressAction = dlgProgress.findViewById(R.id.progressAction);
        textMessage = dlgProgress.findViewById(R.id.textMessage);
        textFileName = dlgProgress.findViewById(R.id.textFileName);
        buttonClose = dlgProgress.findViewById(R.id.buttonClose);

        textEmail.setText(getEmail());
        textMessage.setText(getMessageConnection());
        buttonClose.setVisibility(View.GONE);
        buttonClose.setOnClickListener(v -> close());
    }

    private void sortListFiles() {
        // Comparing strings orders dates because they are YYYY-MM-DD; after the reverse, the
        // newest come first and undated names ("") come last.
        Comparator <ModelFileBackup> comparator = (backup1, backup2) -> {
            String date1 = backup1.getFileDate();
            String date2 = backup2.getFileDate();
            return date1.compareToIgnoreCase(date2);
        };
        Collections.sort(listFiles, comparator);
        Collections.reverse(listFiles);
    }

    /**
     * Checks whether the app is linked to Dropbox.
     * If the app is linked, execute the Action, if it is not linked
     * open the login activity.
     *
     */

    private void start() {
        // The permissive policy allows network calls on the main thread, such as getEmail while
        // the progress dialog is built.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll()
                .build();
        StrictMode.setThreadPolicy(policy);

        if (isLogged()) {
            executeOnBackground();
            logMessage("Dropbox: app is linked.");
        } else {
            // Without a token, the request is stored and the login activity opens instead of
            // running the action.
            startActivityLogin(context, action, file, fileName);
            logMessage("Dropbox: app isn't linked, open the ActivityLogin.");
        }
    }

    private void startActivityLogin(Context context, int action, File file, String fileName) {
        logMessage("startActivityLogin()");

        // The pending request is kept under these keys; "dropbox_show_message" is reset so
        // ActivityDropboxLogin closes itself after a successful sign-in.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("dropbox_action", action);
        editor.putString("file_name", fileName);
        editor.putBoolean("dropbox_show_message", false);

        if (file != null) {
            // Only the file name is stored, not its path.
            editor.putString("file_output", file.getName());
        }

        editor.apply();

        Activity activity = (Activity) context;
        Intent intent = new Intent(activity, ActivityDropboxLogin.class);
        activity.startActivity(intent);
    }

    /**
     * Upload the backup file, overwriting any previous version.
     *
     */

    private void uploadBackup() throws IOException, DbxException {
        logMessage("uploadBackup(): " + fileName);

        String remoteFilePath = folderDropbox + fileName;

        // Upload file to Dropbox folder
        FileInputStream in = new FileInputStream(file);
        // OVERWRITE replaces any file already at the same remote path.
        client.files().uploadBuilder(remoteFilePath)
                .withMode(WriteMode.OVERWRITE)
                .uploadAndFinish(in);

        // The folder is listed again after the upload, so older automatic backups are pruned each
        // time one is uploaded.
        ListFolderResult result = client.files().listFolder("");
        boolean appFolderExist = existAppFolder(result);

        if (appFolderExist) {
            setListFiles(client.files().listFolder(folderDropbox));
        }

        message = functions.getstr(R.string.message_file_uploaded) + "\n\n" + fileName;

        // Saved with the Dropbox place code for both manual and automatic uploads.
        backupManager.saveBackupDate(BackupManager.BACKUP_DROPBOX);
    }

    /**
     * Upload a document file.
     *
     */

    private void uploadDocument() throws IOException, DbxException {
        logMessage("uploadDocument(): " + fileName);

        String remoteFilePath = folderDropbox + fileName;

        // Upload file to Dropbox folder
        FileInputStream in = new FileInputStream(file);
        // Unlike uploadBackup, no listing, pruning or backup date follows this upload.
        client.files().uploadBuilder(remoteFilePath)
                .withMode(WriteMode.OVERWRITE)
                .uploadAndFinish(in);

        message = functions.getstr(R.string.message_file_uploaded) + "\n\n" + fileName;
    }

    /**
     * Starts the listing and display of available backup files
     *
     */

    public void requestBackupList() {
        // The result is shown by the backups dialog once the worker has filled listFiles.
        action = GET_BACKUPS_LIST;
        start();
    }

    /**
     * Download the given backup file from the Dropbox folder to be restored.
     *
     */

    public void startDownloadBackup(File file) {
        action = DOWNLOAD_BACKUP;
        this.file = file;
        // The remote name is taken from the local file name, so the file given here decides which
        // remote path is fetched and where it is written.
        this.fileName = file.getName();
        start();
    }

    /**
     * Upload the backup file.
     *
     * @param automatic true for automatic backup.
     */

    public void startUploadBackup(File file, boolean automatic) {
        this.file = file;
        action = automatic ? UPLOAD_AUTOMATIC_BACKUP : UPLOAD_BACKUP;
        // A manual backup always goes to "database.db", replacing the single user copy; an
        // automatic one keeps its local name, so each dated file stays separate until pruned.
        fileName = automatic ? file.getName() : "database.db";
        start();
    }

    public void startUploadFile(File file) {
        action = UPLOAD_DOCUMENT;
        this.file = file;
        // The document keeps its local name in the Dropbox app folder.
        this.fileName = file.getName();
        start();
    }
}
