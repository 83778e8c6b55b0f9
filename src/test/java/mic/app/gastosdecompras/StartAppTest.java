/*
 * Drives a cold start the way a user would: it resolves the launcher activity from the package
 * manager, lets it run, then follows each started intent into the next activity, first welcome and
 * then main. Each step builds the next activity from the intent the previous one started, so the
 * chain fails as soon as a screen starts a different activity. The replacement servers are started
 * first so that network calls made during start reach them. At the end the main screen's window is
 * drawn into a PNG file.
 */
package mic.app.gastosdecompras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import mic.app.gastosdecompras.activities.ActivityMain;
import mic.app.gastosdecompras.activities.ActivityWelcome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The start: the launcher from the manifest, the welcome screen on a first run, then the main screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @Test
    public void launcherOpensWelcomeThenMainScreen() throws Exception {
        TestServers.start();
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest, so the test follows whichever activity is
        // declared as launcher instead of naming it.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Idling the main looper for a second runs messages posted with delays up to a second,
        // which a launcher that starts its successor after a delay needs.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ActivityWelcome.class.getName(), next.getComponent().getClassName());

        Activity welcome = Robolectric.buildActivity(ActivityWelcome.class, next).setup().get();
        welcome.findViewById(R.id.buttonStart).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());

        // visible() attaches the window so the views are laid out and have a size for savePicture.
        Activity main = Robolectric.buildActivity(ActivityMain.class, next).setup().visible().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        TextView balance = main.findViewById(R.id.textBalanceFinal);
        assertNotNull(balance);
        assertEquals(View.VISIBLE, balance.getVisibility());
        savePicture(main, new File("target/screen.png"));
    }

    /**
     * Renders the whole window into an ARGB bitmap and writes it as a full-quality PNG; width and
     * height are kept at least 1 because createBitmap rejects zero, which a view that was never
     * laid out reports.
     */
    private static void savePicture(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates the target folder when missing; a false result because it already exists is
        // ignored.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
