// Stand-in for the AdMob SDK's LoadAdError (not the real SDK): the stand-in ads always load, so
// nothing makes one; it only carries a message.
package com.google.android.gms.ads;

public class LoadAdError {

    private final String message;

    LoadAdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
