// Stand-in for the Dropbox SDK's user requests (not the real SDK): the local folder's one account.
package com.dropbox.core.v2.users;

import com.dropbox.core.DbxException;

public class DbxUserUsersRequests {

    public FullAccount getCurrentAccount() throws DbxException {
        return new FullAccount("user@dropbox.local");
    }
}
