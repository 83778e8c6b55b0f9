/*
 * Wraps blocking Google Drive REST calls in Play services Tasks so callers get results through
 * listeners. Every method submits its work to one shared single-thread executor, so requests from
 * an instance run one at a time in submission order. Files are uploaded as plain text under a
 * given parent folder, folders are created under the Drive root, and listings are filtered with a
 * Drive query string. An exception thrown inside a job, such as an IOException from execute(),
 * reaches the caller as a failed Task rather than being thrown directly.
 */
package mic.app.gastosdecompras.google;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DriveService {
    private static final String TAG = "DRIVE_API_REST";
    /**
     * A single worker thread serializes all requests, so a deleteFile submitted before a
     * createFile always finishes before the create starts.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    private final Drive driveClient;

    DriveService(Drive driveClient) {
        this.driveClient = driveClient;
    }

    Task<String> createFile(String fileName, String fileSource, String folderId) {
        return Tasks.call(executor, () -> {
            File file = new File()
                    .setParents(Collections.singletonList(folderId))
                    .setMimeType("text/plain")
                    .setName(fileName);

            java.io.File fileContent = new java.io.File(fileSource);
            // A missing local file ends the Task successfully with a null id rather than as a
            // failure, so success listeners may receive null.
            if (!fileContent.exists()) {
                Log.i(TAG, "File not found: " + fileContent);
                return null;
            }

            FileContent mediaContent = new FileContent("text/plain", fileContent);
            // execute() blocks on the network, which is why it runs inside the executor job and
            // not on the caller's thread.
            file = driveClient.files().create(file, mediaContent).execute();

            return file.getId();
        });
    }

    Task<String> createFolder(String folderName) {
        return Tasks.call(executor, () -> {
            // "root" is Drive's alias for the top-level My Drive folder, so the new folder is
            // created there.
            File fileMetadata = new File()
                    .setParents(Collections.singletonList("root"))
                    .setMimeType("application/vnd.google-apps.folder")
                    .setName(folderName);

            File file = driveClient.files().create(fileMetadata).execute();
            if (file == null) {
                throw new IOException("Null result when requesting file creation.");
            }

            return file.getId();
        });
    }

    Task<Void> deleteFile(String fileId) {
        return Tasks.call(executor, () -> {
            driveClient.files().delete(fileId).execute();
            return null;
        });
    }

    Task<Void> downloadFile(java.io.File fileContainer, String fileId) {
        return Tasks.call(executor, () -> {
            // try-with-resources closes the output stream whether the download completes or
            // throws.
            try (FileOutputStream fileOutputStream = new FileOutputStream(fileContainer)) {
                driveClient.files().get(fileId).executeMediaAndDownloadTo(fileOutputStream);
            }
            return null;
        });
    }

    Task<String> overwriteFile(String fileName, String fileSource, String folderId, String fileId) {
        return Tasks.call(executor, () -> {
            // The delete runs before the local file's existence is checked below. If the source is
            // missing, the Task ends with null and no replacement is uploaded.
            driveClient.files().delete(fileId).execute();

            File fileMetadata = new File()
                    .setParents(Collections.singletonList(folderId))
                    .setMimeType("text/plain")
                    .setName(fileName);

            java.io.File fileContent = new java.io.File(fileSource);
            if (!fileContent.exists()) {
                Log.i(TAG, "File not found: " + fileContent);
                return null;
            }

            FileContent mediaContent = new FileContent("text/plain", fileContent);
            fileMetadata = driveClient.files().create(fileMetadata, mediaContent).execute();

            return fileMetadata.getId();
        });
    }

    Task<FileList> queryFiles(String folderId) {
        // The folder id is placed inside single quotes. For example, folder abc gives
        // "mimeType='text/plain' and 'abc' in parents", which matches plain-text files directly
        // inside that folder.
        String q = "mimeType='text/plain' and '" + folderId + "' in parents";
        return Tasks.call(executor, () -> driveClient.files().list().setQ(q).setSpaces("drive").execute());
    }

    Task<FileList> queryFolders() {
        String folderType = "application/vnd.google-apps.folder";
        String query = "mimeType='" + folderType + "'";
        // Without setSpaces or a name filter, this lists every visible folder, and the caller
        // picks the one it wants by name.
        return Tasks.call(executor, () -> driveClient.files().list().setQ(query).execute());
    }

}
