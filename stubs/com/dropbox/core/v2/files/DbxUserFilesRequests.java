// Stand-in for the Dropbox SDK's file requests (not the real SDK): works on real files under the
// local "cloud" folder. Paths start at its root ("" or "/" is the root) and, as on Dropbox, match
// names whatever their case.
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DbxUserFilesRequests {

    private final File root;

    public DbxUserFilesRequests(File root) {
        this.root = root;
    }

    private File resolve(String path) {
        File file = root;
        for (String name : path.split("/")) {
            if (name.isEmpty()) continue;
            File next = new File(file, name);
            String[] names = file.list();
            if (names != null) {
                for (String existing : names) {
                    if (existing.equalsIgnoreCase(name)) next = new File(file, existing);
                }
            }
            file = next;
        }
        return file;
    }

    private File existing(String path) throws DbxException {
        File file = resolve(path);
        if (!file.exists()) throw new DbxException("path/not_found/: " + path);
        return file;
    }

    private Metadata metadata(File file) {
        String path = root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
        return new Metadata(file.getName(), ("/" + path).toLowerCase());
    }

    /**
     * Always a plain Metadata, never the file or folder subclasses the SDK returns.
     */
    public Metadata getMetadata(String path) throws DbxException {
        return metadata(existing(path));
    }

    public ListFolderResult listFolder(String path) throws DbxException {
        File[] files = existing(path).listFiles();
        if (files == null) throw new DbxException("path/not_folder/: " + path);
        List<Metadata> entries = new ArrayList<>();
        for (File file : files) entries.add(metadata(file));
        return new ListFolderResult(entries);
    }

    public void deleteV2(String path) throws DbxException {
        // File.delete fails on a folder that still holds entries, so such a folder throws here,
        // while Dropbox deletes a folder with everything in it.
        if (!existing(path).delete()) throw new DbxException("path_write/cannot_delete/: " + path);
    }

    public DbxDownloader download(String path) throws DbxException {
        File file = existing(path);
        if (!file.isFile()) throw new DbxException("path/not_file/: " + path);
        return new DbxDownloader(file);
    }

    public UploadBuilder uploadBuilder(String path) {
        return new UploadBuilder(resolve(path));
    }
}
