// Stand-in for the AdMob SDK's MobileAds (not the real SDK): logs the settings and reports the
// initialization complete on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    private static final String TAG = "MobileAds";

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        Log.i(TAG, "initialize()");
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onInitializationComplete(new InitializationStatus() {}));
    }

    /**
     * Only logged; nothing else reads the IDs.
     */
    public static void setRequestConfiguration(RequestConfiguration requestConfiguration) {
        Log.i(TAG, "test devices: " + requestConfiguration.testDeviceIds);
    }
}
