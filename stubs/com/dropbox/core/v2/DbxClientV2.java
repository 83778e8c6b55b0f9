// Stand-in for the Dropbox SDK's DbxClientV2 (not the real SDK): the account's files are kept in
// the local folder named by the system property "dropbox.dir" (default "dropbox" in java.io.tmpdir).
package com.dropbox.core.v2;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.files.DbxUserFilesRequests;
import com.dropbox.core.v2.users.DbxUserUsersRequests;

import java.io.File;

public class DbxClientV2 {

    private final DbxUserFilesRequests files;
    private final DbxUserUsersRequests users = new DbxUserUsersRequests();

    /**
     * The config and token are ignored, so any token reaches the same local files.
     */
    public DbxClientV2(DbxRequestConfig config, String accessToken) {
        File root = new File(System.getProperty("dropbox.dir",
                new File(System.getProperty("java.io.tmpdir"), "dropbox").getPath()));
        root.mkdirs();
        files = new DbxUserFilesRequests(root);
    }

    public DbxUserFilesRequests files() {
        return files;
    }

    public DbxUserUsersRequests users() {
        return users;
    }
}
