/*
 * Sets up the app's storage folders and moves files out of a folder named after the app at the
 * root of shared external storage. The constructor creates backups, documents and temporary under
 * the app-specific external files directory. Then, if the root folder exists, searchFiles sorts
 * its files by name and moveFiles copies each one and deletes the source, after which the emptied
 * folders are removed. The remaining methods return those folder paths, copy files, trim old
 * automatic backups and empty the temporary folder, using sortFilesByDate for newest-first order.
 */
package mic.app.gastosdecompras.files;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import mic.app.gastosdecompras.R;

public class FileManager {

    private static final String TAG = "FILE_MANAGER";

    private final Context context;
    private final File folderApp, folderTemp;

    public FileManager(Context context) {
        this.context = context;
        // folderApp and folderTemp are the old locations on the storage root. The three new
        // folders live under getExternalFilesDir and are made with mkdir, which does not create
        // missing parents.
        folderApp = new File(getRootDirectory(), getFolderApp());
        folderTemp = new File(getRootDirectory(), getFolderApp() + "/temp");
        createFolder(getFolderStorage(), "backups");
        createFolder(getFolderStorage(), "documents");
        createFolder(getFolderStorage(), "temporary");
        // Migration runs on every construction while the old folder still exists.
        if (folderApp.exists()) searchFiles();
    }// FileManager

    private void createFolder(File folderStorage, String type) {
        File newFolder = new File(folderStorage, "/" + type);
        if (!newFolder.exists()) {
            if (newFolder.mkdir()) {
                Log.i(TAG, type + " was created successfully!");
            } else {
                Log.i(TAG, type + " could not be created!");
            }
        }
    }//createFolder

    private String getFolderApp() {
        return context.getString(R.string.app_folder);
    }//getFolderApp

    private File getFolderStorage() {
        return context.getExternalFilesDir(null);
    }//getFolderStorage

    /**
     * Donde se crean carpetas de las diferentes aplicaciones,
     * no confundir con Android/data que son carpetas que solo estan disponibles
     * para la aplicacion a Android y para el usuario.
     *
     * @return ruta carpeta
     */
    private File getRootDirectory() {
        return Environment.getExternalStorageDirectory();
    }//getRootDirectory

    /**
     * @param listFiles Files to moveFiles
     * @param folder    From where to take the files
     * @param target    Destination folder
     */
    private void moveFiles(List<String> listFiles, String folder, String target){
        Log.i(TAG, "moveFiles() -> " + target);

        for (String filename : listFiles) {
            // Sources are resolved against the storage root and targets against the app-specific
            // directory. A source is deleted only after its copy succeeds, so a failed copy leaves
            // it in place for the next run.
            File fileSource = new File(getRootDirectory(), folder + "/" + filename);
            File fileTarget = new File(getFolderStorage(), target + "/" + filename);
            if (copyFile(fileSource, fileTarget))fileSource.delete();
        }
    }//moveFiles

    private void searchFiles() {
        
        Log.i(TAG, "searchFiles():");

        List<String> listBackup = new ArrayList<>(), listDocs = new ArrayList<>(), listTemp = new ArrayList<>();
        File[] listFiles;

        try {
            listFiles = folderApp.listFiles();
            // A null listing throws here and is caught, leaving the lists empty. Any file whose
            // name contains ".db" goes to backups, and all other files go to documents; subfolders
            // such as temp are skipped.
            for (File file : Objects.requireNonNull(listFiles)) {
                String name = file.getName();

                if (file.isFile()) {
                    if (name.contains(".db")) {
                        listBackup.add(name);
                    } else {
                        listDocs.add(name);
                    }
                }
            }
        } catch (NullPointerException ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Log.i(TAG, "No app folder!");
        }

        try {
            listFiles = folderTemp.listFiles();
            for (File file : Objects.requireNonNull(listFiles)) {
                listTemp.add(file.getName());
            }
        } catch (NullPointerException ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Log.i(TAG, "No temp folder!");
        }

        if (!listBackup.isEmpty()) moveFiles(listBackup, getFolderApp(), "backups");
        if (!listDocs.isEmpty()) moveFiles(listDocs, getFolderApp(), "documents");

        // Files in the old temp folder are deleted, not moved. The folder itself is removed only
        // when it was found empty, which after this deletion happens on a later run.
        if (!listTemp.isEmpty()) {
            for (File file : Objects.requireNonNull(folderTemp.listFiles())) {
                file.delete();
            }
        }

        if (listTemp.isEmpty()) {
            folderTemp.delete();
        }

        // The old app folder is removed only when no files were found in it. File.delete fails on
        // a non-empty directory, so a leftover temp subfolder keeps it in place.
        if (listDocs.isEmpty() && listBackup.isEmpty()) {
            folderApp.delete();
        }

    }//searchFiles

    public void cleanFolderBackups() {

        Log.i(TAG, "cleanFolderBackup()");

        File[] fileArray;
        // Limit 7 keeps indices 0 to 7, the eight newest qualifying files. For example, with 10
        // automatic backups, the two oldest at indices 8 and 9 are deleted.
        int limit = 7;

        if (getFolderBackups().exists()) {

            //Ordenar archivos desde 0 = más reciente
            fileArray = sortFilesByDate(getFolderBackups().listFiles());
            List<File> listBackups = new ArrayList<>();

            if (fileArray != null && fileArray.length > 0) {

                /*
                Crear lista con archivos que tengan 20 carácteres o más,
                así solo se consideran los backups automáticos
                y no hay problemas si hay backups personalizados con nombres más cortos.
                 */
                for (File file : fileArray) {
                    // A dated name such as database-YYYY-MM-DD.db has 22 characters and qualifies,
                    // while database.db with 11 does not.
                    if (file.getName().length() >= 20) {
                        Log.i(TAG, file.getName() + ": " + file.getName().length());
                        listBackups.add(file);
                    }
                }

                // Conservar los 8 backups más recientes y eliminar el resto
                for (int i = 0; i < listBackups.size(); i++) {
                    if (i > limit) {
                        listBackups.get(i).delete();
                    }
                }
            }
        }
    }//cleanFolderBackups

    public void cleanFolderTemporary() {

        Log.i(TAG, "cleanFolderTemp()");

        if (getFolderTemporary().exists()) {
            try {
                // The sorted result is used just to test for entries. Deletion goes over a fresh
                // listing and removes plain files, leaving subfolders.
                File[] fileArray = sortFilesByDate(getFolderTemporary().listFiles());

                if (fileArray != null && fileArray.length > 0) {
                    for (File file : Objects.requireNonNull(getFolderTemporary().listFiles())) {
                        if (file.isFile()) file.delete();
                    }
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                Log.i(TAG, "Error: " + ex.getMessage());
            }
        }

    }//cleanFolderTemporary

    /**
     * Does the same channel copy as BackupManager.copyFile but with no writable check. Failures
     * are sent to Crashlytics, logged with both paths, and return false.
     */
    boolean copyFile(File fileSource, File fileTarget) {

        Log.i(TAG, "copyFile()");

        try {

            if (!fileTarget.exists()) fileTarget.createNewFile();
            try (FileChannel src = new FileInputStream(fileSource).getChannel();
                 FileChannel dst = new FileOutputStream(fileTarget).getChannel()) {
                dst.transferFrom(src, 0, src.size());
            }

            return true;

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, "error: " + e.getMessage());
            Log.e(TAG, "source: " + fileSource.getAbsolutePath());
            Log.e(TAG, "target: " + fileTarget.getAbsolutePath());
        }

        return false;
    }//copyFile

    /**
     * Each folder getter builds a new File on every call and does not create the folder; the
     * constructor does that.
     */
    File getFolderBackups() {
        return new File(getFolderStorage(), "/backups");
    }//getFolderBackups


    File getFolderDocuments() {
        return new File(getFolderStorage(), "/documents");
    }//getFolderDocuments


    File getFolderTemporary() {
        return new File(getFolderStorage(), "/temporary");
    }


    /**
     * @param listFiles Ordenar de más reciente a más antigua
     * @return Array ordenado
     */
    File[] sortFilesByDate(File[] listFiles) {
        // Sorts the given array in place, newest modification time first, and returns the same
        // array; null or empty input comes back unchanged.
        if (listFiles != null && listFiles.length > 0)
            // Sort the array in descending order
            Arrays.sort(listFiles, (file1, file2) ->
                    // Compare last modified time of two files and return the result
                    Long.compare(file2.lastModified(), file1.lastModified()));
        return listFiles;
    }//sortFilesByDate

}
