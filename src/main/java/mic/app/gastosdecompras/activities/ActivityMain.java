/*
 * Main screen that hosts FragmentHome and the sections it swaps into the same container, and acts
 * as the balance and title listener those fragments call. onCreate adds the home fragment once,
 * starts the banner and preloads an interstitial, runs the automatic backup if it is on, and for a
 * logged user whose subscription has ended offers the plans screen. Back and the up arrow lead to
 * home first and only then leave the app. Banner pause, resume and destroy follow the activity's
 * lifecycle.
 */
package mic.app.gastosdecompras.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import mic.app.gastosdecompras.OnUpdateBalanceListener;
import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.ads.BannerManager;
import mic.app.gastosdecompras.ads.InterstitialManager;
import mic.app.gastosdecompras.files.BackupManager;
import mic.app.gastosdecompras.fragments.FragmentHome;
import mic.app.gastosdecompras.utils.CustomDialog;
import mic.app.gastosdecompras.utils.Functions;
import mic.app.gastosdecompras.utils.Utilities;

/**
 * Main screen. FragmentHome sits in R.id.fragmentContainer, and each section it opens replaces it
 * there; back and the up arrow bring home back.
 */
public class ActivityMain extends AppCompatActivity implements OnUpdateBalanceListener,
        FragmentHome.OnUpdateTitleListener {

    private static final String TAG = "ACTIVITY_MAIN";
    private SharedPreferences preferences;
    private BannerManager bannerManager;
    private InterstitialManager interstitialManager;


    /**
     * Puts a fresh FragmentHome in the container and restores the app title and the action bar
     * without an up arrow.
     */
    private void displayHome() {
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.right_in, R.anim.right_out)
                .replace(R.id.fragmentContainer, new FragmentHome())
                .commit();
        setTitle(R.string.app_name);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }


    private void showDialogFinishSubscription() {
        Log.i(TAG, "showDialogFinishSubscription()");

        Dialog dialog = new CustomDialog(this).buildDialog(R.layout.dialog_confirm);

        TextView textBody = (TextView) dialog.findViewById(R.id.textBody);
        ImageButton buttonOk = (ImageButton) dialog.findViewById(R.id.buttonOk);
        ImageButton buttonClose = (ImageButton) dialog.findViewById(R.id.buttonClose);

        textBody.setText(R.string.subscription_finish_validation);

        // Both buttons share one listener class, which passes the clicked view so that
        // onFinishSubscriptionDialogClick can tell them apart.
        buttonOk.setOnClickListener(new ActivityMainSubscriptionListener(this, dialog));
        buttonClose.setOnClickListener(new ActivityMainSubscriptionListener(this, dialog));

        dialog.show();
    }


    /**
     * OK opens the plans; both buttons close the dialog.
     */
    public void onFinishSubscriptionDialogClick(Dialog dialog, View v) {
        dialog.dismiss();
        if (v.getId() == R.id.buttonOk) {
            startActivity(new Intent(this, ActivityBilling.class));
            overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
        }
    }


    @Override
    public void setToolbar(int title, boolean isLandscape) {
        setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(!isLandscape);

        // FragmentHome stores true here for every section but adding an income or an expense.
        if (preferences.getBoolean("fragment_interstitial", false)) {
            interstitialManager.showInterstitial();
            interstitialManager.requestNewInterstitial(R.string.admob_interstitial_id);
        }
    }


    @Override
    public void updateBalance() {
        // Only a visible FragmentHome is refreshed; while another section fills the container the
        // call does nothing.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        if (fragment instanceof FragmentHome && fragment.isVisible()) {
            ((FragmentHome) fragment).updateBalance();
        }
    }


    @Override
    public void onBackPressed() {
        // Back from home uses the default behaviour and leaves the activity; from any other
        // section it first returns to home.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        if (fragment instanceof FragmentHome) {
            super.onBackPressed();
        } else {
            displayHome();
        }
    }


    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        preferences = new Functions(this).getSharedPreferences();

        // After recreation the fragment manager restores the container's fragment, so adding home
        // again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragmentContainer, new FragmentHome())
                    .commit();
        }

        bannerManager = new BannerManager(this);
        bannerManager.initializeAdMob();
        bannerManager.setBanner(R.string.admob_banner_id);

        interstitialManager = new InterstitialManager(this);
        // Requested early so an interstitial can already be loaded when setToolbar first needs it.
        interstitialManager.requestNewInterstitial(R.string.admob_interstitial_id);

        // ActivityWelcome turns this on, and FragmentDatabase's check box switches it.
        if (preferences.getBoolean("automatic_backup", false)) {
            new BackupManager(this).createAutomaticBackup();
        }

        Utilities utilities = new Utilities(this);
        // getFinish() equal to 1 for a logged user makes the screen offer the plans on every
        // start.
        if (utilities.isLogged() && utilities.getFinish() == 1) {
            showDialogFinishSubscription();
        }
    }


    @Override
    protected void onDestroy() {
        // The banner's pause, resume and destroy calls mirror the activity's lifecycle so the ad
        // stops and frees along with the screen.
        bannerManager.setDestroy();
        super.onDestroy();
    }


    @Override
    protected void onPause() {
        bannerManager.setPause();
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
        bannerManager.setResume();
    }

}
