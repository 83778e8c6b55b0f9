// Stand-in for the AdMob SDK's AdSize (not the real SDK): a banner size in dp.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {

    final int width;
    final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * The given width in dp and the standard banner height of 50 dp.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, 50);
    }
}
