// Stand-in for the Dropbox SDK's Metadata (not the real SDK): a file or folder's name and its
// lower-case path from the root.
package com.dropbox.core.v2.files;

public class Metadata {

    private final String name;
    private final String pathLower;

    Metadata(String name, String pathLower) {
        this.name = name;
        this.pathLower = pathLower;
    }

    public String getName() {
        return name;
    }

    public String getPathLower() {
        return pathLower;
    }
}
