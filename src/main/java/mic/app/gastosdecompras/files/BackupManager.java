/*
 * Copies the app's database file into a backups folder under app storage, and sends daily
 * automatic copies on to Drive or Dropbox depending on stored preferences. createAutomaticBackup
 * is the entry point for the automatic path. It calls sendBackupTo at most once per day, which
 * checks plan and network and then lets generateBackup make the dated copy and hand it to the
 * upload step. Manual paths copy the database to a named backup or a temporary file, list and
 * delete backups, and restore one over the live database. State is shared through
 * SharedPreferences, where saveBackupDate writes the keys that createAutomaticBackup and
 * getBackupDate read.
 */
package mic.app.gastosdecompras.files;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.dropbox.DropboxV2;
import mic.app.gastosdecompras.google.DriveV3;
import mic.app.gastosdecompras.models.ModelFileBackup;
import mic.app.gastosdecompras.utils.Functions;
import mic.app.gastosdecompras.utils.NetworkState;

public class BackupManager {

    private static final String TAG = "BACKUP_MANAGER";
    /**
     * Destination codes stored under "backup_send_to" and passed to saveBackupDate; sendBackupTo
     * acts only on the device, Drive and Dropbox codes.
     */
    public static final int BACKUP_DEVICE = 0;
    public static final int BACKUP_DRIVE = 1;
    public static final int BACKUP_DROPBOX = 2;
    public static final int BACKUP_EMAIL = 3;
    public static final int BACKUP_SERVER = 4;
    /**
     * Values of the "backup_connection" preference: 0 requires Wi-Fi and 1 accepts any available
     * network, with Wi-Fi only as the default.
     */
    private static final int CONNECTION_ONLY_WIFI = 0;
    private static final int CONNECTION_WIFI_OR_CELLULAR = 1;

    private final Context context;
    private final Activity activity;
    private final Functions functions;
    private final SharedPreferences preferences;
    private final File fileDatabase, folderBackups, folderTemporary;
    private final FileManager fileManager;

    public BackupManager(Context context) {
        // The context must be an Activity, because it is cast here and later used to start
        // DriveV3; any other Context throws ClassCastException.
        this.activity = (Activity) context;
        this.context = context;
        functions = new Functions(context);
        preferences = functions.getSharedPreferences();
        // The live database file that backups copy from and restores copy onto.
        fileDatabase = new File(context.getDatabasePath(
                "database").toString());
        // Building FileManager also creates the backups, documents and temporary folders and moves
        // legacy files, so the two folder fields below normally exist.
        fileManager = new FileManager(context);
        folderBackups = fileManager.getFolderBackups();
        folderTemporary = fileManager.getFolderTemporary();
    }// BackupManager


    /**
     * Generate backup in the backups folder
     * Lógica:
     * 1) Se verifica si hay movimientos en la base de datos
     * 2) Se crea el nombre del archivo según la fecha
     * 3) Si existe el archivo no se crea
     */
    private File generateBackup() {
        Log.i(TAG, "generateBackup()");

        String fileName = "database";
        String date = functions.getDate();
        DatabaseV2 database = new DatabaseV2(context);

        // Only a 10-character date becomes a dated name, with day and month padded to two digits
        // (day 5 gives "05"), giving database-YYYY-MM-DD.db. That name has 22 characters, enough
        // for cleanFolderBackups to treat it as automatic; any other length leaves the plain name
        // "database" with no extension.
        switch (date.length()) {
            case 10:
                // Hay fecha
                String day = functions.doubleDigit(functions.getDayInteger(date));
                String month = functions.doubleDigit(functions.getMonthInteger(date));
                fileName = "database-" + functions.getYearInteger(date) + "-" + month + "-" + day + ".db";
                break;
        }

        // An empty movements table yields null, which both upload methods skip.
        if (database.isTableEmpty("movements")) {
            // No hay movimientos en la base de datos.
            return null;
        } else {
            // Backup
            File fileBackup = new File(folderBackups, fileName);
            Log.i(TAG, "backup: " + fileBackup.getPath());
            // If today's file already exists it is returned without copying again and without
            // updating the stored backup date.
            if (!fileBackup.exists()) {
                Log.i(TAG, "Trying to copy...");
                if (copyFile(fileDatabase, fileBackup)) {
                    // The copy is recorded as a device backup even when sendBackupTo is about to
                    // upload it. This also sets automatic_backup_daily to today, which stops
                    // createAutomaticBackup from starting another run until the date changes.
                    saveBackupDate(BACKUP_DEVICE);
                } else {
                    // A failed copy returns null, so no upload starts.
                    return null;
                }
            }
            return fileBackup;
        }
    }//generateBackup

    /**
     * Generate backup file and open intent(activity)
     * para Drive o Dropbox según preferencia.
     */
    private void sendBackupTo() {
        // The destination defaults to the device, and the connection rule defaults to Wi-Fi only.
        int sendTo = preferences.getInt("backup_send_to", BACKUP_DEVICE);
        int connectionType = preferences.getInt("backup_connection", CONNECTION_ONLY_WIFI);
        NetworkState networkState = new NetworkState(context);

        Log.i(TAG, "sendBackupTo(): " + sendTo);

        // Cloud destinations need a plan and a network matching the connection rule. If either is
        // missing, nothing is generated and no date is saved, so the next createAutomaticBackup
        // call tries again. Codes other than Drive, Dropbox and device fall through with no
        // action.
        switch (sendTo) {
            case BACKUP_DRIVE:
                if (functions.hasPlan()) {
                    Log.i(TAG, "Backup on drive...");
                    if (connectionType == CONNECTION_ONLY_WIFI && networkState.isWiFiAvailable()) {
                        Log.i(TAG, "wifi is available...");
                        uploadToDrive(generateBackup());
                    } else if (connectionType == CONNECTION_WIFI_OR_CELLULAR && networkState.isNetworkAvailable()) {
                        Log.i(TAG, "network is available...");
                        uploadToDrive(generateBackup());
                    }
                }
                break;
            case BACKUP_DROPBOX:
                if (functions.hasPlan()) {
                    Log.i(TAG, "Backup on dropbox...");
                    if (connectionType == CONNECTION_ONLY_WIFI && networkState.isWiFiAvailable()) {
                        Log.i(TAG, "wifi is available...");
                        uploadToDropbox(generateBackup());
                    } else if (connectionType == CONNECTION_WIFI_OR_CELLULAR && networkState.isNetworkAvailable()) {
                        Log.i(TAG, "network is available...");
                        uploadToDropbox(generateBackup());
                    }
                }
                break;
            case BACKUP_DEVICE:
                Log.i(TAG, "Backup on device...");
                generateBackup();
                break;
        }
    }//sendBackupTo

    /**
     * Iniciar proceso.
     *
     * @param file file to backup
     */
    private void uploadToDrive(File file) {
        Log.i(TAG, "uploadToDrive()");

        // A null file starts nothing; otherwise DriveV3 is started as an activity with the file
        // name, absolute path and the automatic-upload action as extras.
        if (file != null) {
            Intent intent = new Intent(activity, DriveV3.class);
            intent.putExtra("file_drive", file.getName());
            intent.putExtra("file_path", file.getAbsolutePath());
            intent.putExtra("drive_action", DriveV3.UPLOAD_AUTOMATIC_BACKUP);
            context.startActivity(intent);
        }
    }//uploadToDrive

    private void uploadToDropbox(File file) {
        if (file != null) {
            // The Dropbox upload is handed to DropboxV2 directly rather than started through an
            // activity like Drive.
            DropboxV2 dropboxV2 = new DropboxV2(context);
            dropboxV2.startUploadBackup(file, true);
        }
    }

    /**
     * Copies source onto dest in one channel transfer of the whole source size and returns true.
     * It returns false if the backups folder is not writable or any exception occurs, which is
     * only logged. The writable check is on the backups folder whatever dest is, so restores and
     * temporary copies also depend on it.
     */
    public boolean copyFile(File source, File dest) {
        try {
            if (folderBackups.canWrite()) {
                if (!dest.exists()) dest.createNewFile();
                // Opening dest with FileOutputStream truncates any existing content, so an older
                // file is fully replaced, and try-with-resources closes both channels even if the
                // transfer throws.
                try (FileChannel src = new FileInputStream(source).getChannel();
                     FileChannel dst = new FileOutputStream(dest).getChannel()) {
                    dst.transferFrom(src, 0, src.size());
                }
                return true;
            }
        } catch (Exception e) {
            Log.i(TAG, "" + e.getMessage());
        }

        return false;
    }//copyFile


    public void createAutomaticBackup() {
        // Starts sendBackupTo whenever the stored daily date differs from today's. That value is
        // written by saveBackupDate, so one successful copy per day stops further runs that day.
        String dateCurrent = functions.getDate();

        Log.i(TAG, "createAutomaticBackups()");

        ////// DAILY //////
        String automaticDaily = preferences.getString("automatic_backup_daily", "");
        //Hoy no se ha hecho el backup
        if (!automaticDaily.equals(dateCurrent)) {
            Log.i(TAG, "PERIOD_DAILY: " + automaticDaily + " != " + dateCurrent);
            sendBackupTo();
        } else {
            Log.i(TAG, "PERIOD_DAILY: today is not necessary...");
        }
    }//createAutomaticBackup


    /**
     * Copies the database into the backups folder under the given name, overwriting any file of
     * that name. Returns {status, message, path}, where status is "success" or "error".
     */
    public String[] createBackupOnDevice(String filename) {

        File fileBackup = new File(folderBackups, filename);

        if (copyFile(fileDatabase, fileBackup)) {
            return new String[]{"success",
                    functions.getstr(R.string.message_information_04),
                    fileBackup.toString()};
        } else {
            return new String[]{"error",
                    functions.getstr(R.string.message_attention_21),
                    fileBackup.toString()};
        }
    }//createBackupOnDevice


    public File createBackupTemp(String fileName) {

        if (folderTemporary.exists()) {

            // The target goes into the temporary folder, which is not created here when missing.
            File fileTempTarget = new File(folderTemporary, fileName);
            // Null means the temporary folder is missing or the copy failed.
            if (!copyFile(fileDatabase, fileTempTarget)) return null;

            return fileTempTarget;

        } else {
            return null;
        }
    }//createBackupTemp


    /**
     * Lists backups newest first by modification time, keeping only files. The exact name
     * database.db is labelled as a user backup, any other name with a db extension as automatic,
     * and everything else is left out.
     */
    List<ModelFileBackup> createListBackups() {

        File[] fileArray = fileManager.sortFilesByDate(folderBackups.listFiles());
        List<ModelFileBackup> list = new ArrayList<>();

        if (fileArray != null && folderBackups.exists() && fileArray.length > 0) {
            for (File file : fileArray) {
                if (file.isFile()) {
                    String name = file.getName();
                    String path = file.getAbsolutePath();
                    // The extension is what follows the last dot in the full path; with no dot the
                    // whole path is compared and does not match "db".
                    int index = path.lastIndexOf(".");
                    String ext = path.substring(index + 1);

                    if (name.equals("database.db")) {
                        list.add(new ModelFileBackup(file,
                                functions.getstr(R.string.user) + " db"));
                    } else if (ext.equals("db")) {
                        list.add(new ModelFileBackup(file,
                                functions.getstr(R.string.automatic) + " db"));
                    }
                }
            }
        }

        return list;
    }//createListBackups


    /**
     * Deletes every entry directly inside the backups folder and ignores each delete result, so a
     * non-empty subfolder would remain.
     */
    void deleteAllBackups() {

        //Verifica que la carpeta Backups exista
        if (folderBackups.exists()) {
            File[] files = folderBackups.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    file.delete();
                }
            }
        }
    }//deleteAllBackups


    /**
     * Builds three lines from the values saveBackupDate stores: a label, then the displayed date
     * with time, then the place in parentheses. When the stored date is empty it returns the
     * no-backup message instead.
     */
    public String getBackupDate() {
        String backupDate = preferences.getString("last_backup_date", "");
        String backupTime = preferences.getString("last_backup_time", "");
        String backupPlace = preferences.getString("last_backup_place", "");
        if (backupDate.isEmpty()) return functions.getstr(R.string.database_no_backup);
        return functions.getstr(R.string.database_backup_last) + "\n" +
                functions.getDateToDisplay(backupDate) +
                ", " +
                backupTime + "\n" + " (" + backupPlace + ")";
    }//getBackupDate


    /**
     * Creates an empty file of that name in the temporary folder if absent and returns it. On
     * IOException the message is shown in a Toast and logged, and the File is still returned even
     * though it may not exist.
     */
    public File getFileContainer(String filename) {
        File filePath = new File(folderTemporary, filename);
        try {
            //noinspection ResultOfMethodCallIgnored
            filePath.createNewFile();
        } catch (IOException e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
            Log.e(TAG, "Error: " + e.getMessage());
        }
        return filePath;
    }


    public File getFileDatabase() {
        return fileDatabase;
    }


    /**
     * Only names containing ".db" are restored. The backup is copied over the live database file
     * through copyFile, so the result also depends on the backups folder being writable.
     */
    boolean restoreBackup(String filename) {
        if (filename.contains(".db")) {
            File fileBackup = new File(folderBackups, filename);
            return copyFile(fileBackup, fileDatabase);
        }
        return false;
    }//restoreBackup


    public void saveBackupDate(int backupPlace) {
        Log.i(TAG, "saveBackupDate()");

        // Any code other than Drive or Dropbox is recorded as the device.
        String backupPlaceString = functions.getstr(R.string.device);

        switch (backupPlace) {
            case BACKUP_DRIVE:
                backupPlaceString = functions.getstr(R.string.drive);
                break;
            case BACKUP_DROPBOX:
                backupPlaceString = functions.getstr(R.string.dropbox);
                break;
        }

        // One date value feeds the last-backup date and the daily, weekly and monthly markers, so
        // they all agree.
        String date = functions.getDate();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("last_backup_date", date);
        editor.putString("last_backup_time", functions.getTime());
        editor.putString("last_backup_place", backupPlaceString);
        // DAILY
        editor.putString("automatic_backup_daily", date);
        // WEEKLY
        editor.putInt("automatic_backup_weekly", functions.getWeekNumber(date));
        // MONTHLY
        editor.putInt("automatic_backup_monthly", functions.getMonthInteger(date));

        // apply() makes the values visible to preference readers at once and writes them to disk
        // later.
        editor.apply();
    }//saveBackupDate

}
