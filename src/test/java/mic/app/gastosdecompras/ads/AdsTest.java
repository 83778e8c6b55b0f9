/*
 * Checks which ads the main screen shows when the list section opens. By default there is an AdMob
 * AdView banner, and a Huawei BannerView when the installer is the Huawei store; in both cases an
 * interstitial appears as a dialog. After a plan is bought through ActivityBilling, the banner
 * layout is hidden and no dialog appears.
 */
package mic.app.gastosdecompras.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.AdView;
import com.huawei.hms.ads.banner.BannerView;

import java.util.concurrent.TimeUnit;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.TestServers;
import mic.app.gastosdecompras.activities.ActivityBilling;
import mic.app.gastosdecompras.activities.ActivityMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Banner in layoutBanner and an interstitial between sections, AdMob or Huawei, none with a plan. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Idles the looper after the start and after tapping the list, so delayed work posted by the
     * start and by the section change runs before the checks.
     */
    private static ActivityMain openListFromMain() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        main.findViewById(R.id.buttonList).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return main;
    }

    private static View banner(ActivityMain main) {
        ViewGroup layoutBanner = main.findViewById(R.id.layoutBanner);
        // Null when the layout is hidden, which is how having a plan shows here. Otherwise the
        // layout's first child is the banner view.
        return layoutBanner.getVisibility() == View.VISIBLE ? layoutBanner.getChildAt(0) : null;
    }

    @Test
    public void adMobBannerAndInterstitialWithoutPlan() {
        ActivityMain main = openListFromMain();
        assertTrue(banner(main) instanceof AdView);
        Dialog interstitial = ShadowDialog.getLatestDialog();
        assertTrue(interstitial != null && interstitial.isShowing());
    }

    @Test
    public void huaweiInstallShowsHuaweiAds() {
        Context context = RuntimeEnvironment.getApplication();
        // The installer package name decides which ad classes the app uses.
        context.getPackageManager().setInstallerPackageName(context.getPackageName(), "com.huawei.appmarket");
        ActivityMain main = openListFromMain();
        assertTrue(banner(main) instanceof BannerView);
        Dialog interstitial = ShadowDialog.getLatestDialog();
        assertTrue(interstitial != null && interstitial.isShowing());
    }

    @Test
    public void noAdsAfterBuyingThePlan() throws Exception {
        TestServers.start();
        // Records a purchase for the billing client to report, so the billing screen lists exactly
        // one plan.
        BillingClient.recordPurchaseForTest("pro_licence", "GPA.test-ads");
        ActivityBilling billing = Robolectric.buildActivity(ActivityBilling.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ListView plans = billing.findViewById(R.id.listPlans);
        assertEquals(1, plans.getCount());
        // The purchase ends with a dialog. reset clears it, so the later null check sees only
        // dialogs raised by the main screen.
        shadowOf(plans).performItemClick(0);
        TestServers.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.reset();

        ActivityMain main = openListFromMain();
        assertNull(banner(main));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
