/*
 * Runs one Google Drive session as an activity. The launching intent chooses between uploading a
 * backup and listing backups to download and restore. Control moves through Task callbacks:
 * onResume starts sign-in, handleSignInResult builds the Drive client and DriveService,
 * searchAppFolder resolves or creates the app folder, and executeAction dispatches on driveAction.
 * Uploads replace a same-named file or create a new one. Automatic uploads also record the backup
 * date, prune old automatic backups and close the activity. A listed backup is downloaded to a
 * local container, confirmed by the user, then copied over the app database.
 */
package mic.app.gastosdecompras.google;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.activities.ActivityUpdateTables;
import mic.app.gastosdecompras.adapters.AdapterFileBackup;
import mic.app.gastosdecompras.files.BackupManager;
import mic.app.gastosdecompras.files.DatabaseV2;
import mic.app.gastosdecompras.models.ModelFileBackup;
import mic.app.gastosdecompras.utils.CustomDialog;
import mic.app.gastosdecompras.utils.Functions;

public class DriveV3 extends Activity {

    /**
     * Action codes read from the drive_action extra. Any other value, including the default 9 used
     * in onCreate, makes executeAction finish the activity.
     */
    public static final int UPLOAD_FILE = 0;
    public static final int GET_FILE_LIST = 2;
    public static final int UPLOAD_AUTOMATIC_BACKUP = 3;
    // Google Drive.
    private static final String TAG = "DRIVE_API_REST";
    /**
     * Matches the sign-in result in onActivityResult to the intent started by signInGoogleDrive.
     */
    private static final int REQUEST_CODE_SIGN_IN = 1001;
    /**
     * Code passed to backupManager.saveBackupDate and to AdapterFileBackup in this Drive flow.
     */
    private static final int BACKUP_DRIVE = 1;
    /**
     * Never cleared. Filled by setListFiles; cleanBackupFolder removes the entries it deletes.
     */
    private final List<ModelFileBackup> listFiles = new ArrayList<>();
    /**
     * Name the upload gets on Drive, and the name searchFileOnFolder matches against existing
     * files to choose overwrite or create.
     */
    private String fileName;
    /**
     * Local path of the file read for upload, from the file_path extra.
     */
    private String fileSource;
    /**
     * One of the action constants above. It is read again in upload callbacks to decide whether to
     * record the date and close.
     */
    private int driveAction;
    private Drive driveClient;
    private BackupManager backupManager;
    private DriveService driveService;
    private CustomDialog customDialog;
    private Functions functions;
    private Context context;
    private Button buttonClose;
    private String folderAppName;
    /**
     * Set by searchAppFolder or createAppFolder. Every file query and upload uses it, so it must
     * be non-null before executeAction runs.
     */
    private String folderId;
    /**
     * Limits sign-in to one launch per activity instance, even though onResume runs again when the
     * sign-in screen returns.
     */
    private boolean isFirstOpen = true;
    // Widgets
    private TextView textEmail;
    private TextView textMessage;
    private TextView textFileName;
    private ProgressBar progressAction;
    /**
     * Account email set after sign-in and shown in the backup list dialog.
     */
    private String email;

    /**
     * Opens ActivityUpdateTables only when the restored database still has a movimientos table.
     * Otherwise nothing more happens after the restore.
     */
    private void activityUpdateTables() {
        DatabaseV2 databaseV2 = new DatabaseV2(context);
        if (databaseV2.isTableExists("movimientos")) {
            Activity activity = (Activity) context;
            Intent intent = new Intent(activity, ActivityUpdateTables.class);
            activity.startActivity(intent);
        }
    }

    /**
     * After sorting, keeps the eight newest entries (indexes 0–7). Only older entries labelled
     * automatic are deleted from Drive, so user backups are never removed here. Deleted entries
     * are removed from listFiles too.
     */
    private void cleanBackupFolder() {
        logMessage("cleanBackupFolder()");

        sortListFiles();
        for (int i = 0; i < listFiles.size(); i++) {
            ModelFileBackup backupFile = listFiles.get(i);
            if (i > 7) {
                String fileFormat = backupFile.getFileFormat();
                String automatic = functions.getstr(R.string.automatic);
                Log.i(TAG, "name: " + backupFile.getFileName() + ", format: " + backupFile.getFileFormat());
                if (fileFormat.equals(automatic)) {
                    // The Drive delete runs asynchronously, and the entry is dropped from the list
                    // at once without waiting for confirmation.
                    delete(backupFile.getFileName(), backupFile.getFileId());
                    // remove(i--) steps the index back so the entry shifted into slot i is still
                    // checked. For example, removing index 8 moves old index 9 to 8, and the
                    // loop's i++ brings i back to 8.
                    listFiles.remove(i--);
                }
            }
        }
    }

    /**
     * Runs only when no folder named folderAppName was found. After creation, executeAction(false)
     * makes GET_FILE_LIST report that no backups exist, while upload actions go on to upload.
     */
    private void createAppFolder() {
        logMessage("createAppFolder()");
        driveService.createFolder(folderAppName)
                .addOnSuccessListener(newFolderId -> {
                    logMessage("Folder was created successfully!");
                    folderId = newFolderId;
                    executeAction(false);
                })
                .addOnFailureListener(failureListener("createAppFolder"));
    }

    /**
     * Appends the folder's db files to listFiles, pruning old automatic backups along the way,
     * then shows the backup chooser.
     */
    private void createListFromAppFolder() {
        logMessage("createListFromAppFolder()");
        driveService.queryFiles(folderId)
                .addOnSuccessListener(fileList -> {
                    setListFiles(fileList);
                    showDialogBackups();
                    logMessage("Backup list has items: " + listFiles.size());
                })
                .addOnFailureListener(failureListener("createListFromAppFolder"));
    }

    /**
     * Asks before overwriting the database with the downloaded file. Closing the dialog keeps the
     * downloaded copy but restores nothing.
     */
    private void customDialogRestoreBackup(File file) {
        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm);
        TextView textBody = dialog.findViewById(R.id.textBody);
        textBody.setText(R.string.message_question_04);
        ImageButton buttonOk = dialog.findViewById(R.id.buttonOk);
        ImageButton buttonClose = dialog.findViewById(R.id.buttonClose);

        buttonOk.setOnClickListener(v -> {
            dialog.dismiss();
            restore(file);
        });

        buttonClose.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Only logs on success. On failure, the shared failure listener shows the error and the close
     * button.
     */
    private void delete(String fileName, String fileId) {
        driveService.deleteFile(fileId)
                .addOnSuccessListener(aVoid -> logMessage(fileName + " file was deleted!"))
                .addOnFailureListener(failureListener("deleteFile"));
    }

    /**
     * found matters only for GET_FILE_LIST. Both upload actions go straight to searchFileOnFolder,
     * which finds out whether the file already exists.
     */
    private void executeAction(boolean found) {
        switch (driveAction) {
            case UPLOAD_FILE:
                logMessage("UPLOAD_FILE");
                searchFileOnFolder();
                break;
            case GET_FILE_LIST:
                logMessage("GET_FILE_LIST");
                if (found) {
                    createListFromAppFolder();
                } else {
                    // No se encontró la carpeta para el backup.
                    updateMessage(R.string.message_drive_02, true);
                }
                break;
            case UPLOAD_AUTOMATIC_BACKUP:
                logMessage("UPLOAD_AUTOMATIC_BACKUP");
                searchFileOnFolder();
                break;
            default:
                logMessage("Unrecognized action: " + driveAction);
                logMessage("Session is over...");
                finish();
                break;
        }
    }

    /**
     * Builds a listener that writes "method(): error" to the log and the screen, hides progress
     * and shows the close button so the user can leave after any failed step. The views used are
     * whichever were last assigned, which are the download dialog's once startDownload has run.
     */
    private OnFailureListener failureListener(final String methodName) {
        return e -> {
            String message = methodName + "(): " + e.getMessage();
            logMessage(message);
            textMessage.setText(message);
            buttonClose.setVisibility(View.VISIBLE);
            progressAction.setVisibility(View.GONE);
        };
    }

    /**
     * Only a 22-character name ending in db, such as database-YYYY-MM-DD.db, yields a date:
     * substring(9, 19) takes YYYY-MM-DD. Any other name gives an empty string.
     */
    private String getDate(String backupName) {
        String date = "";
        if (backupName != null) {
            if (backupName.length() == 22) {
                String ext = getExtension(backupName);
                if (ext.equals("db")) {
                    date = backupName.substring(9, 19);
                }
            }
        }
        return date;
    }

    /**
     * Returns the text after the last dot. With no dot, lastIndexOf gives -1 and the whole name
     * comes back, for example "notes" gives "notes". A null name throws.
     */
    private String getExtension(String fileName) {
        int dotPosition = fileName.lastIndexOf(".");
        int length = fileName.length();
        return fileName.substring(dotPosition + 1, length);
    }

    /**
     * "database.db" becomes the user label plus " db", and a 22-character name ending in "db" (the
     * dated automatic backup "database-YYYY-MM-DD.db") gets the automatic label. Any other name is
     * returned unchanged, and null stays null.
     */
    private String getType(String backupName) {
        Functions functions = new Functions(this);
        String type = backupName;
        if (type != null) {
            if (type.equals("database.db")) {
                type = functions.getstr(R.string.user) + " " + "db";
            } else if (type.length() == 22) {
                String ext = getExtension(type);
                if (ext.equals("db")) {
                    type = functions.getstr(R.string.automatic);
                }
            }
        }
        return type;
    }

    /**
     * Builds the Drive client from the signed-in account with only the DRIVE_FILE scope, then
     * starts the folder search. driveService must exist before any later Drive step runs, so every
     * other step is reached only from this success path.
     */
    private void handleSignInResult(Intent result) {
        logMessage("handleSignInResult()");
        GoogleSignIn.getSignedInAccountFromIntent(result)
                .addOnSuccessListener(googleAccount -> {
                    email = googleAccount.getEmail();
                    textEmail.setText(email);
                    logMessage("Signed in as: " + email);
                    // Use the authenticated account to sign in to the Drive service.
                    GoogleAccountCredential credential =
                            GoogleAccountCredential.usingOAuth2(this, Collections.singleton(DriveScopes.DRIVE_FILE));
                    credential.setSelectedAccount(googleAccount.getAccount());
                    // When set, the drive.url system property replaces Drive's default root URL.
                    // Otherwise the standard endpoint is used.
                    driveClient = new Drive.Builder(new NetHttpTransport(), new GsonFactory(), credential)
                            .setApplicationName(folderAppName)
                            .setRootUrl(System.getProperty("drive.url", Drive.DEFAULT_ROOT_URL))
                            .build();
                    driveService = new DriveService(driveClient);
                    updateMessage(R.string.message_drive_01, false);
                    searchAppFolder();
                })
                .addOnFailureListener(failureListener("handleSignInResult"));
    }

    private void logMessage(String message) {
        Log.i(TAG, message);
    }

    /**
     * For automatic backups, success records the backup date and closes the activity. A manual
     * upload leaves the screen open with the close button. A null fileId from a missing local file
     * also takes this success path.
     */
    private void newFileInFolder() {
        logMessage("newFileOnFolder()");
        driveService.createFile(fileName, fileSource, folderId)
                .addOnSuccessListener(fileId -> {
                    logMessage(fileName + " was created!");
                    updateMessage(R.string.message_file_uploaded, fileName);
                    if (driveAction == UPLOAD_AUTOMATIC_BACKUP) {
                        backupManager.saveBackupDate(BACKUP_DRIVE);
                        logMessage("Session is over...");
                        finish();
                    }
                })
                .addOnFailureListener(failureListener("newFileOnFolder"));
    }

    /**
     * Handles outcomes the same way as newFileInFolder, but the service first deletes the existing
     * Drive file with this id and then uploads a new one, so the file id changes.
     */
    private void overwriteFileInFolder(String fileId) {
        logMessage("overwriteFileInFolder()");
        driveService.overwriteFile(fileName, fileSource, folderId, fileId)
                .addOnSuccessListener(newFileId -> {
                    logMessage(fileName + " was updated!");
                    updateMessage(R.string.message_file_uploaded, fileName);
                    if (driveAction == UPLOAD_AUTOMATIC_BACKUP) {
                        backupManager.saveBackupDate(BACKUP_DRIVE);
                        logMessage("Session is over...");
                        finish();
                    }
                })
                .addOnFailureListener(failureListener("overwriteFileInFolder"));
    }

    /**
     * Copies the downloaded file over the app's "database" file. On success it reports the file
     * name and may open the table update screen; if the copy fails it shows an attention dialog.
     */
    private void restore(File file) {
        // databasePath -> data/data/mic.app.gastosdecompras/databases/database
        File databasePath = new File(context.getDatabasePath("database").toString());
        if (backupManager.copyFile(file, databasePath)) {
            customDialog.createDialog(R.string.message_information_02, file.getName(), R.layout.dialog_information);
            activityUpdateTables();
        } else {
            customDialog.createDialog(R.string.message_attention_04, "", R.layout.dialog_attention);
        }
    }

    /**
     * Takes the first listed folder whose name equals folderAppName. If none matches, folderId
     * stays null and the folder is created instead.
     */
    private void searchAppFolder() {
        logMessage("searchAppFolder()");
        driveService.queryFolders()
                .addOnSuccessListener(fileList -> {
                    for (com.google.api.services.drive.model.File file : fileList.getFiles()) {
                        if (folderAppName.equals(file.getName())) {
                            logMessage("Folder: " + file.getName() + " -> " + file.getId());
                            folderId = file.getId();
                            break;
                        }
                    }
                    if (folderId != null) {
                        executeAction(true);
                    } else {
                        createAppFolder();
                    }
                })
                .addOnFailureListener(failureListener("searchAppFolder"));
    }

    /**
     * Finds a Drive file named fileName in the app folder. A match is overwritten by id; otherwise
     * a new file is created.
     */
    private void searchFileOnFolder() {
        logMessage("searchFileOnFolder() -> " + fileName);
        driveService.queryFiles(folderId)
                .addOnSuccessListener(fileList -> {
                    String searchId = null;
                    for (com.google.api.services.drive.model.File file : fileList.getFiles()) {
                        logMessage("file: " + file.getName());
                        if (fileName.equals(file.getName())) {
                            searchId = file.getId();
                            break;
                        }
                    }
                    if (searchId != null) {
                        overwriteFileInFolder(searchId);
                    } else {
                        newFileInFolder();
                    }

                    // Automatic backups reuse this listing to fill listFiles and prune old
                    // automatic backups. The listing was taken before the current upload, so the
                    // new file is not among the entries.
                    if (driveAction == UPLOAD_AUTOMATIC_BACKUP) {
                        setListFiles(fileList);
                    }
                })
                .addOnFailureListener(failureListener("searchFileOnFolder"));
    }

    /**
     * Keeps only names whose extension is db and derives each one's date and type label from the
     * name. Pruning runs after every fill.
     */
    private void setListFiles(FileList fileList) {
        for (com.google.api.services.drive.model.File file : fileList.getFiles()) {
            String name = file.getName();
            String date = getDate(name);
            String type = getType(name);
            String extension = getExtension(name);
            if (extension.equals("db")) {
                listFiles.add(new ModelFileBackup(name, date, type, file.getId()));
            }
        }
        cleanBackupFolder();
    }

    /**
     * Tapping an entry downloads that backup by its Drive id. Closing the dialog ends the whole
     * activity.
     */
    private void showDialogBackups() {
        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_backups);
        TextView titleDialog = dialog.findViewById(R.id.titleDialog);
        TextView textEmail = dialog.findViewById(R.id.textEmail);
        ListView listBackups = dialog.findViewById(R.id.listBackups);
        Button buttonDeleteAll = dialog.findViewById(R.id.buttonDeleteAll);
        Button buttonClose = dialog.findViewById(R.id.buttonClose);

        if (listFiles.isEmpty()) {
            buttonDeleteAll.setEnabled(false);
        }

        textEmail.setText(email);
        titleDialog.setText(R.string.drive);
        // No se utiliza en Google Drive.
        buttonDeleteAll.setVisibility(View.INVISIBLE);
        listBackups.setAdapter(new AdapterFileBackup(context, listFiles, BACKUP_DRIVE));

        // position indexes listFiles directly, which matches the rows because the adapter was
        // given this same list object.
        listBackups.setOnItemClickListener((parent, view, position, id) -> {
            ModelFileBackup item = listFiles.get(position);
            startDownload(item.getFileName(), item.getFileId());
        });

        buttonClose.setOnClickListener(v -> {
            logMessage("Session is over...");
            dialog.dismiss();
            finish();
        });
    }

    /**
     * Shows a separate progress dialog and repoints progressAction, textMessage, textFileName and
     * buttonClose at its views. Later updateMessage and failure calls therefore write to this
     * dialog instead of the activity layout.
     */
    private Dialog showDialogDownloading() {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_connection);
        dialog.setCancelable(true);
        dialog.show();

        ImageView imageLogo = dialog.findViewById(R.id.imageLogo);
        TextView textTitle = dialog.findViewById(R.id.textTitle);
        imageLogo.setImageResource(R.drawable.drive);
        textTitle.setText(R.string.drive);

        progressAction = dialog.findViewById(R.id.progressAction);
        textMessage = dialog.findViewById(R.id.textMessage);
        textFileName = dialog.findViewById(R.id.textFileName);
        textMessage.setText(R.string.message_dropbox_02);

        buttonClose = dialog.findViewById(R.id.buttonClose);
        buttonClose.setVisibility(View.GONE);
        // This close button only dismisses the download dialog and leaves the activity running.
        buttonClose.setOnClickListener(v -> dialog.dismiss());

        return dialog;
    }

    /**
     * Requests the account email and the DRIVE_FILE scope. The result returns through
     * onActivityResult with REQUEST_CODE_SIGN_IN.
     */
    private void signInGoogleDrive() {
        logMessage("signInGoogleDrive()");
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                .requestEmail()
                .build();
        GoogleSignInClient client = GoogleSignIn.getClient(this, options);
        startActivityForResult(client.getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }

    /**
     * Sorts by date text ascending, ignoring case, then reverses so the newest comes first.
     * YYYY-MM-DD strings order correctly as text, and entries with an empty date, such as
     * database.db, end up last.
     */
    private void sortListFiles() {
        Collections.sort(listFiles, (backup1, backup2) -> backup1.getFileDate().compareToIgnoreCase(backup2.getFileDate()));
        Collections.reverse(listFiles);
    }

    /**
     * Downloads into the local container backupManager picks for this name, then asks for
     * confirmation before restoring from it.
     */
    private void startDownload(String fileName, String fileId) {
        logMessage("startDownload() -> " + fileName);
        final Dialog dialog = showDialogDownloading();

        final File fileContainer = backupManager.getFileContainer(fileName);
        driveService.downloadFile(fileContainer, fileId)
                .addOnSuccessListener(aVoid -> {
                    logMessage("Download finished!");
                    dialog.dismiss();
                    updateMessage(R.string.message_file_downloaded, fileName);
                    customDialogRestoreBackup(fileContainer);
                })
                .addOnFailureListener(failureListener("startDownload"));
    }

    /**
     * Final state after a file step: shows the message, the file name and the close button, and
     * hides the progress bar.
     */
    private void updateMessage(int message, String fileName) {
        textMessage.setText(message);
        textFileName.setText(fileName);
        textFileName.setVisibility(View.VISIBLE);
        buttonClose.setVisibility(View.VISIBLE);
        progressAction.setVisibility(View.GONE);
    }

    /**
     * finished true shows the close button and hides progress. False shows progress and hides
     * close while a step is still running.
     */
    private void updateMessage(int message, boolean finished) {
        textMessage.setText(message);
        if (finished) {
            buttonClose.setVisibility(View.VISIBLE);
            progressAction.setVisibility(View.GONE);
        } else {
            buttonClose.setVisibility(View.GONE);
            progressAction.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any sign-in result other than RESULT_OK with data, including a cancelled account chooser,
     * shows the authentication error and the close button.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SIGN_IN) {
            logMessage("REQUEST_CODE_SIGN_IN");
            if (resultCode == RESULT_OK && data != null) {
                logMessage("Signed in successfully!");
                handleSignInResult(data);
            } else {
                logMessage("resultCode: " + resultCode);
                updateMessage(R.string.message_authentication_error, true);
            }
        }
    }

    /**
     * Reads the file_drive, file_path and drive_action extras and sets up the progress layout. No
     * Drive work starts until onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_connection);

        context = this;
        backupManager = new BackupManager(this);
        functions = new Functions(this);
        customDialog = new CustomDialog(this);

        Intent intent = getIntent();
        fileName = intent.getStringExtra("file_drive");
        fileSource = intent.getStringExtra("file_path");
        // The default 9 matches no action constant, so a launch without this extra ends in
        // executeAction's default branch after sign-in.
        driveAction = intent.getIntExtra("drive_action", 9);
        folderAppName = functions.getstr(R.string.app_folder);

        ImageView imageLogo = findViewById(R.id.imageLogo);
        TextView textTitle = findViewById(R.id.textTitle);
        imageLogo.setImageResource(R.drawable.drive);
        textTitle.setText(R.string.drive);

        progressAction = findViewById(R.id.progressAction);
        textEmail = findViewById(R.id.textEmail);
        textMessage = findViewById(R.id.textMessage);
        textFileName = findViewById(R.id.textFileName);
        textMessage.setText(R.string.message_progress_07);

        buttonClose = findViewById(R.id.buttonClose);
        buttonClose.setVisibility(View.GONE);
        buttonClose.setOnClickListener(v -> {
            logMessage("Session is over...");
            finish();
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isFirstOpen) {
            signInGoogleDrive();
            // Cleared after the call so that returning from the sign-in screen, which resumes this
            // activity, does not start sign-in again.
            isFirstOpen = false;
        }
    }
}
