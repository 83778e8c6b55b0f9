/*
 * Places one banner ad in the activity's layoutBanner container, using Huawei Ads or Google AdMob
 * as Functions.isHuaweiCompilation() decides, and hides the container when Functions.hasPlan() is
 * true or a load fails. setBanner clears the container and builds a new ad view on each call.
 * setPause, setResume and setDestroy pass lifecycle calls to whichever view exists. layoutBanner
 * is only assigned in setBanner, so showBanner and setResume expect setBanner to have run first.
 * initializeAdMob starts the Google SDK on non-Huawei builds only.
 */
package mic.app.gastosdecompras.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.BannerAdSize;
import com.huawei.hms.ads.banner.BannerView;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.utils.Functions;

public class BannerManager {

    private static final String ADS = "AD_BANNER";

    /**
     * Cast to Activity when looking up layoutBanner, so it must be an Activity.
     */
    private final Context context;
    private final Functions functions;
    /**
     * Reassigned on each setBanner call and read later by showBanner, setResume and
     * loadBannerAdMob.
     */
    private FrameLayout layoutBanner;
    private AdView bannerAdMob;
    private BannerView bannerHuawei;

    public BannerManager(Context context) {
        this.context = context;
        functions = new Functions(context);
    }

    /**
     * Sizes the banner from the container's current width, which may be 0 before layout and then
     * falls back to the screen width in AdMob.getBannerSize. It applies the test device
     * configuration and then requests an ad. The size is set before loadAd because an AdView needs
     * a size to load. A NullPointerException is recorded in Crashlytics and logged, not rethrown,
     * so the container stays as it was.
     */
    private void loadBannerAdMob() {
        try {
            AdMob admob = new AdMob(context);
            AdSize adSize = admob.getBannerSize(layoutBanner.getWidth());
            bannerAdMob.setAdSize(adSize);
            MobileAds.setRequestConfiguration(admob.requestConfiguration());
            AdRequest adRequest = new AdRequest.Builder().build();
            bannerAdMob.loadAd(adRequest);
        } catch (NullPointerException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.i(ADS, "Error: " + e.getMessage());
        }
    }

    /**
     * id is a string resource ID that resolves to the AdMob ad unit.
     */
    private void setBannerAdMob(int id) {
        Log.i(ADS, "setBannerAdMob()");
        Log.i(ADS, "functions.hasPlan: " + functions.hasPlan());
        Log.i(ADS, "functions.isSubscriptionPaid(): " + functions.isSubscriptionPaid());
        functions.getSharedPreferences().getBoolean("is_pro", false);
        Log.i(ADS, "is_pro: " + true);
        layoutBanner = ((Activity)context).findViewById(R.id.layoutBanner);
        // Drops any banner left from an earlier call, so the container holds at most one ad view.
        layoutBanner.removeAllViews();

        // Users with a plan get no ad view, and the container is hidden.
        if (!functions.hasPlan()) {
            // Create an ad.
            bannerAdMob = new AdView(context);
            bannerAdMob.setAdUnitId(functions.getstr(id));
            layoutBanner.addView(bannerAdMob);

            //load Ad
            loadBannerAdMob();

            // The load result decides the container's visibility: a loaded ad shows it and a
            // failure hides it. When an ad is closed, a fresh one is requested.
            bannerAdMob.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    loadBannerAdMob(); //Always load a new ad
                }
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    Log.i(ADS, "AdMob - onAdFailedToLoad(): "+loadAdError.getMessage());
                    showBanner(false);
                }
                @Override
                public void onAdLoaded() {
                    Log.i(ADS, "AdMob - onAdLoaded()");
                    showBanner(true);
                }
            });
        } else {
            showBanner(false);
        }
    }

    /**
     * Uses a fixed 360x57 size instead of the adaptive size used by the AdMob path.
     */
    private void setBannerHuawei() {

        Log.i(ADS, "setBannerHuawei()");

        layoutBanner = ((Activity)context).findViewById(R.id.layoutBanner);
        layoutBanner.removeAllViews();
        if (!functions.hasPlan()) {
            // removeAllViews has already detached the old view; this also destroys it before the
            // field points to a new one.
            if(bannerHuawei !=null){
                layoutBanner.removeView(bannerHuawei);
                bannerHuawei.destroy();
            }
            // Obtain BannerView.
            bannerHuawei = new BannerView(context);
            // Set a banner ad unit ID.
            bannerHuawei.setAdId("YOUR_HUAWEI_BANNER_AD_ID");
            // Set the banner ad size.
            bannerHuawei.setBannerAdSize(BannerAdSize.BANNER_SIZE_360_57);
            bannerHuawei.setBackgroundResource(R.color.background);
            layoutBanner.addView(bannerHuawei);
            // Used only for the first load below; the onAdClosed reload builds its own AdParam.
            AdParam adParam = new AdParam.Builder().build();
            // Set an ad listener for the banner.
            bannerHuawei.setAdListener(new com.huawei.hms.ads.AdListener() {
                @Override
                public void onAdClicked() {
                    Log.i(ADS, "Huawei - onAdClicked()");

                }
                @Override
                public void onAdClosed() {
                    Log.i(ADS, "Huawei - onAdClosed");
                    AdParam adParam = new AdParam.Builder().build();
                    bannerHuawei.loadAd(adParam);
                }
                @Override
                public void onAdFailed(int errorCode) {
                    Log.i(ADS, "Huawei - onAdFailed(): "+errorCode);
                    showBanner(false);
                }
                @Override
                public void onAdLeave() {
                    Log.i(ADS, "Huawei - onAdLeave()");
                }
                @Override
                public void onAdLoaded() {
                    Log.i(ADS, "Huawei - onAdLoaded()");
                    showBanner(true);
                }
                @Override
                public void onAdOpened() {
                    Log.i(ADS, "Huawei - onAdOpened()");
                }
            });
            // The load starts after the listener is attached, so the load callbacks reach it.
            bannerHuawei.loadAd(adParam);

        } else {
            showBanner(false);
        }
    }

    /**
     * GONE rather than INVISIBLE, so a hidden container takes no layout space.
     */
    private void showBanner(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        layoutBanner.setVisibility(visibility);
    }

    /**
     * Inicializar anúncios AdMob
     */
    public void initializeAdMob(){
        try {
            // Huawei builds skip the Google SDK; the empty callback means nothing waits for
            // initialization to finish.
            if (!functions.isHuaweiCompilation()) {
                MobileAds.initialize(context, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                    }
                });
            }
        } catch (NullPointerException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(ADS, "" + e);
        }
    }

    /**
     * The id matters only on the AdMob path; the Huawei path ignores it.
     */
    public void setBanner(int id) {
        if(functions.isHuaweiCompilation()) {
            setBannerHuawei();
        }else{
            setBannerAdMob(id);
        }
    }

    public void setDestroy() {
        if(functions.isHuaweiCompilation()) {
            // The null checks cover the cases where setBanner never ran or took the plan branch
            // and created no view.
            if (bannerHuawei != null) bannerHuawei.destroy();
        }else{
            if (bannerAdMob != null) bannerAdMob.destroy();
        }
    }

    public void setPause() {
        if(functions.isHuaweiCompilation()) {
            if (bannerHuawei != null) bannerHuawei.pause();
        }else{
            if (bannerAdMob != null) bannerAdMob.pause();
        }
    }

    public void setResume() {
        if(functions.isHuaweiCompilation()) {
            if (bannerHuawei != null) bannerHuawei.resume();
        }else{
            if (bannerAdMob != null) bannerAdMob.resume();
        }
        // hasPlan is checked again at resume time, so a plan gained since setBanner hides the
        // banner without rebuilding it.
        if (functions.hasPlan()) layoutBanner.setVisibility(View.GONE);
   }
}
