/*
 * Entry screen that picks the next screen after a 500 ms pause: the password screen if a password
 * is enabled, the welcome screen on first run, otherwise ActivityMain. A failed lookup of a
 * bundled drawable sends the user to ActivityAppCorrupted instead.
 */
package mic.app.gastosdecompras.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import mic.app.gastosdecompras.R;

public class ActivitySplash extends AppCompatActivity {


    /**
     * Loads a known drawable; a Resources.NotFoundException means the resources cannot be read,
     * and the result is false.
     */
    private boolean canAccessToResources() {

        try {
            getResources().getDrawable(R.drawable.pixel);
            return true;
        } catch (Resources.NotFoundException ex) {
            return false;
        }
    }


    private void startActivityAppCorrupted() {
        Intent intent = new Intent(this, ActivityAppCorrupted.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }


    private void startActivityMain() {
        Intent intent = new Intent(this, ActivityMain.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }


    private void startActivityPassword() {
        Intent intent = new Intent(this, ActivityPassword.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }


    private void startActivityWelcome() {
        Intent intent = new Intent(this, ActivityWelcome.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if(!canAccessToResources()) {
            // super.onCreate still runs before leaving, as an Activity must call it; the app theme
            // and layout are skipped on this path.
            super.onCreate(savedInstanceState);
            startActivityAppCorrupted();
            return;
        }

        // The theme has to be set before super.onCreate to take effect for this activity.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        SharedPreferences sharedPreferences = getSharedPreferences("store_values", Context.MODE_PRIVATE);

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // password_enabled wins over first_open, and first_open defaults to true, so a fresh
            // install with no stored values goes to ActivityWelcome.
            if(sharedPreferences.getBoolean("password_enabled", false)) {
                startActivityPassword();
            } else {
                boolean firstOpen = sharedPreferences.getBoolean("first_open", true);
                if (firstOpen) {
                    startActivityWelcome();
                } else {
                    startActivityMain();
                }
            }
        }, 500);

    }

}
