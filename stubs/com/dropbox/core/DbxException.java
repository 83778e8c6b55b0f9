// Stand-in for the Dropbox SDK's DbxException (not the real SDK).
package com.dropbox.core;

public class DbxException extends Exception {

    public DbxException(String message) {
        super(message);
    }
}
