// Stand-in for the Dropbox SDK's DbxDownloader (not the real SDK): copies a file of the local
// "cloud" folder to a stream.
package com.dropbox.core;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

public class DbxDownloader {

    private final File file;

    public DbxDownloader(File file) {
        this.file = file;
    }

    /**
     * Returns nothing, where the SDK gives the downloaded file's metadata.
     */
    public void download(OutputStream out) throws DbxException, IOException {
        Files.copy(file.toPath(), out);
    }
}
