// Stand-in for the Dropbox SDK's Auth (not the real SDK): starting authentication grants a token,
// which getOAuth2Token hands back from then on; before that it gives null.
package com.dropbox.core.android;

import android.content.Context;

public class Auth {

    private static String token;

    public static void startOAuth2Authentication(Context context, String appKey) {
        token = "token-" + appKey;
    }

    public static String getOAuth2Token() {
        return token;
    }
}
