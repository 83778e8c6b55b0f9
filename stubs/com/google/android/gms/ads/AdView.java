// Stand-in for the AdMob SDK's AdView (not the real SDK): loadAd puts a plain "Ad" label of the
// set size in the view and then, on the main thread, tells the listener the ad loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {

    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Needs setAdSize first, or adSize.width throws a NullPointerException; the ad unit ID is only
     * logged.
     */
    public void loadAd(AdRequest adRequest) {
        Log.i("AdView", "loadAd(): " + adUnitId);
        removeAllViews();
        TextView ad = new TextView(getContext());
        ad.setText("Ad");
        ad.setGravity(Gravity.CENTER);
        ad.setTextColor(Color.BLACK);
        ad.setBackgroundColor(Color.YELLOW);
        float density = getResources().getDisplayMetrics().density;
        addView(ad, new LayoutParams((int) (adSize.width * density), (int) (adSize.height * density)));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener != null) adListener.onAdLoaded();
        });
    }

    /**
     * Does nothing here, as the label never refreshes.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        removeAllViews();
    }
}
