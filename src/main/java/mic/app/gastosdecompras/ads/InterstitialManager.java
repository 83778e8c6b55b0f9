/*
 * Loads and shows full-screen interstitial ads through Huawei Ads or Google AdMob, as
 * Functions.isHuaweiCompilation() decides, and does nothing when Functions.hasPlan() is true.
 * requestNewInterstitial has to come before showInterstitial. The AdMob path keeps the loaded ad
 * in interstitialAd, and the Huawei path keeps its ad object in interstitialHuawei. Showing only
 * displays what the matching field holds. The constructor casts the Context to Activity, so it
 * needs an Activity.
 */
package mic.app.gastosdecompras.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.huawei.hms.ads.AdListener;
import com.huawei.hms.ads.AdParam;

import mic.app.gastosdecompras.utils.Functions;

public class InterstitialManager {

    private static final String ADS = "AD_INTERSTITIAL";
    /**
     * The same object as context; InterstitialAd.show needs an Activity.
     */
    private final Activity activity;
    private final Context context;
    private final Functions functions;
    /**
     * Null until an AdMob load succeeds, and set back to null on failure.
     */
    private InterstitialAd interstitialAd;
    private com.huawei.hms.ads.InterstitialAd interstitialHuawei;

    public InterstitialManager(Context context) {
        this.activity = (Activity) context;
        this.context = context;
        functions = new Functions(context);
    }


    /**
     * On failure, the old ad is dropped and a new request for the same unit starts at once. On
     * success, the ad is kept for showAdMobInterstitial.
     */
    private void requestAdMobInterstitial(final int id) {
        Log.i(ADS, "requestAdMobInterstitial()");
        String unitId = functions.getstr(id);
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAdLoadCallback adLoadCallback = new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.i(ADS, "onAdFailedToLoad(): "+loadAdError.getMessage());
                Log.i(ADS, "configured to read one interstitial per minute.");
                interstitialAd = null;
                requestAdMobInterstitial(id);
            }
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                Log.i(ADS, "onAdLoaded()");
                interstitialAd = ad;
            }
        };

        // The load runs asynchronously, and its result arrives only through the callback above.
        InterstitialAd.load(context, unitId, adRequest, adLoadCallback);
    }

    /**
     * Each call replaces interstitialHuawei with a new object. The listener only logs, and
     * readiness is checked with isLoaded when the ad is shown.
     */
    private void requestHuaweiInterstitial() {
        Log.i(ADS, "requestHuaweiInterstitial()");
        // Create an InterstitialAd object.
        interstitialHuawei = new com.huawei.hms.ads.InterstitialAd(context);
        // Set an ad unit ID.
        interstitialHuawei.setAdId("YOUR_HUAWEI_INTERSTITIAL_AD_ID");
        // Create an ad request.
        AdParam adParam = new AdParam.Builder().build();
        // Set an ad listener.
        interstitialHuawei.setAdListener(new AdListener() {
            @Override
            public void onAdFailed(int errorCode) {
                super.onAdFailed(errorCode);
                Log.i(ADS, "failed error: "+errorCode);
            }
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.i(ADS, "interstitial has been loaded!");
            }
        });
        interstitialHuawei.loadAd(adParam);
    }

    private void showAdMobInterstitial() {
        // Shows only after a load has succeeded. The field is not cleared after showing;
        // requestNewInterstitial replaces it.
        if (interstitialAd != null) {
            Log.i(ADS, "showAdMobInterstitial()");
            interstitialAd.show(activity);
        } else {
            Log.i(ADS, "interstitialAd is null");
        }
    }

    private void showHuaweiInterstitial() {
        // Two checks: the object exists only after a request, and isLoaded is true only when that
        // request has finished. Otherwise nothing is shown.
        if(interstitialHuawei != null) {
            Log.i(ADS, "showHuaweiInterstitial()");
            if (interstitialHuawei.isLoaded()) {
                interstitialHuawei.show();
            }else{
                Log.i(ADS, "interstitial was not loaded!");
            }
        }
    }

    /**
     * The id is used only on the AdMob path; the Huawei path ignores it.
     */
    public void requestNewInterstitial(int id) {
        if(!functions.hasPlan()) {
            if(functions.isHuaweiCompilation()) requestHuaweiInterstitial();
            else requestAdMobInterstitial(id);
        }
    }

    public void showInterstitial (){
        // The plan is checked again here, so a plan gained after the request stops the ad from
        // being shown.
        if(!functions.hasPlan()) {
            if(functions.isHuaweiCompilation()) showHuaweiInterstitial();
            else showAdMobInterstitial();
        }
    }

}
