/*
 * Builds the AdMob settings that the banner code needs. getBannerSize turns a container width in
 * pixels into an anchored adaptive banner size for the current orientation, and
 * requestConfiguration wraps the test device list into a RequestConfiguration. getBannerSize casts
 * the stored Context to Activity to read the display, so it needs an Activity context.
 */
package mic.app.gastosdecompras.ads;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.RequestConfiguration;

import java.util.ArrayList;
import java.util.List;

public class AdMob {

    /**
     * Must be an Activity for getBannerSize, which casts it to reach the window manager.
     */
    private final Context context;

    public AdMob(Context context) {
        this.context = context;
    }

    /**
     * IDs de dispositivos de teste que recebem anúncios de teste do AdMob.
     */
    private List<String> getTestDevices() {
        // These IDs feed requestConfiguration, so the listed devices are sent test ads.
        List<String> mTestDevices = new ArrayList<>();
            mTestDevices.add("B3EEABB8EE11C2BE770B684D95219ECB");
        return mTestDevices;
    }

    public AdSize getBannerSize (final float layoutBannerWith){
        //determine the screen width (less decorations) to use for the ad width.
        final Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
        final DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        final float density = outMetrics.density;

        // A width of 0 means the container has not been laid out yet, so the full screen width is
        // used instead.
        final float adWidthPixels = (layoutBannerWith == 0) ? outMetrics.widthPixels : layoutBannerWith;
        // Converts pixels to dp, the unit the adaptive size call takes, and truncates the result;
        // for example, 1080 px at density 2.75 gives 392.7, which becomes 392.
        final int adWidth = (int) (adWidthPixels / density);

        Log.i("AD_SIZE", "layoutBanner.getWidth(): "+layoutBannerWith);
        Log.i("AD_SIZE", "outMetrics.widthPixels: "+outMetrics.widthPixels);
        Log.i("AD_SIZE", "density: "+density);
        Log.i("AD_SIZE", "adWidthPixels: "+adWidthPixels);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
    }

    /**
     * The result is meant for MobileAds.setRequestConfiguration before an ad is requested, as
     * loadBannerAdMob does.
     */
    public RequestConfiguration requestConfiguration(){
        return new RequestConfiguration
                .Builder()
                .setTestDeviceIds(getTestDevices())
                .build();
    }
}
