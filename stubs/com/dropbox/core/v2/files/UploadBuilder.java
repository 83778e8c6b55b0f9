// Stand-in for the Dropbox SDK's UploadBuilder (not the real SDK): writes the stream to a file of
// the local "cloud" folder, making its folders.
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class UploadBuilder {

    private final File file;

    UploadBuilder(File file) {
        this.file = file;
    }

    public UploadBuilder withMode(WriteMode mode) {
        return this;
    }

    /**
     * Overwrites even without withMode, unlike the SDK, whose default mode is add.
     */
    public void uploadAndFinish(InputStream in) throws DbxException, IOException {
        file.getParentFile().mkdirs();
        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
