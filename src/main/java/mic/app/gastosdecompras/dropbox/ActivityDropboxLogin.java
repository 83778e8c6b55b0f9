/*
 * Runs the Dropbox OAuth2 sign-in and stores its outcome in shared preferences under keys that
 * DropboxV2 also reads. onCreate starts the Dropbox authentication screen, which sends this
 * activity to the background. The first onResume comes straight after creation and is skipped. The
 * next one, on return from Dropbox, reads the token and sets the link flags. DropboxV2 can finish
 * this screen through the static instance.
 */
package mic.app.gastosdecompras.dropbox;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dropbox.core.android.Auth;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.utils.Functions;

// This activity is automatically created before
// Dropbox login and is automatically closed after.

public class ActivityDropboxLogin extends AppCompatActivity {

    private final static String TAG = "DROPBOX_V2";
    private static final String ACCESS_TOKEN = "ACCESS_KEY";

    /**
     * The first onResume follows onCreate before the user has signed in, so no token can exist
     * yet; only later resumes read it.
     */
    private boolean isFirstOpen = true;
    private TextView textMessage;
    private SharedPreferences preferences;
    /**
     * Set in onCreate and returned by getInstance, so DropboxV2.close can finish this screen from
     * outside.
     */
    private static Activity activityLogin;

    private void getAccessToken() {
        String accessToken = Auth.getOAuth2Token();

        // Store the access key.
        preferences.edit().putString(ACCESS_TOKEN, accessToken).apply();

        Log.i(TAG, "getAccessToken(): " + (accessToken != null ? "token received" : "no token"));
        if (accessToken != null) {
            preferences.edit().putInt("dropbox", 1).apply();
            preferences.edit().putBoolean("dropbox_continue", true).apply();

            textMessage.setText(R.string.message_drive_01);
            // DropboxV2.startActivityLogin writes this flag as false, so after a sign-in it
            // starts, the screen closes by itself; only a true value keeps it open to show the
            // success text.
            boolean showMessage = preferences.getBoolean("dropbox_show_message", false);
            if (!showMessage) {
                finish();
            }
        } else {
            preferences.edit().putInt("dropbox", 0).apply();
            preferences.edit().putBoolean("dropbox_continue", false).apply();

            textMessage.setText(R.string.message_authentication_error);
        }
    }

    public static Activity getInstance() {
        return activityLogin;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dropbox_login);

        Log.i(TAG, "Request Dropbox permission.");

        activityLogin = this;

        preferences = new Functions(this).getSharedPreferences();
        textMessage = findViewById(R.id.textMessage);

        final ImageButton buttonClose = findViewById(R.id.buttonClose);
        buttonClose.setOnClickListener(v -> finish());

        // Opens the Dropbox sign-in; the token it yields is read by getAccessToken on the next
        // onResume.
        Auth.startOAuth2Authentication(this, "YOUR_DROPBOX_APP_KEY");
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (isFirstOpen) {
            isFirstOpen = false;
        } else {
            getAccessToken();
        }
    }
}
