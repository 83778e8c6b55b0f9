// Stand-in for the Dropbox SDK's WriteMode (not the real SDK): uploads always overwrite.
package com.dropbox.core.v2.files;

public enum WriteMode {
    OVERWRITE
}
