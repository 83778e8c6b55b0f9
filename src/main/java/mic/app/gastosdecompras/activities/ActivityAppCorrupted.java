/*
 * Fallback screen with a fixed English message in a centred TextView built in code, so it needs no
 * layout or string resources.
 */
package mic.app.gastosdecompras.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Shown by ActivitySplash when the app's resources can not be read, so this screen reads none:
 * a plain Activity with its text built in code.
 */
public class ActivityAppCorrupted extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView textMessage = new TextView(this);
        textMessage.setGravity(Gravity.CENTER);
        // setPadding takes pixels, so the margin is 48 px on every side whatever the screen
        // density.
        textMessage.setPadding(48, 48, 48, 48);
        textMessage.setText("The app is damaged and can not start. Please uninstall it and install it again.");

        setContentView(textMessage);
    }

}
