// Stand-in for the Dropbox SDK's DbxRequestConfig (not the real SDK): the client identifier only.
package com.dropbox.core;

public class DbxRequestConfig {

    /**
     * The identifier is not kept.
     */
    public DbxRequestConfig(String clientIdentifier) {
    }
}
