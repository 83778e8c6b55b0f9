/*
 * Checks where the splash screen sends the user, using a Robolectric shadow of Resources that can
 * make every getDrawable call fail. The welcome's start button is pressed first, after which the
 * splash routes to ActivityMain. With drawables unreadable, the splash goes to
 * ActivityAppCorrupted and starts nothing else.
 */
package mic.app.gastosdecompras.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.util.concurrent.TimeUnit;

import mic.app.gastosdecompras.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowResources;

/** The splash routes: after the welcome, the next start goes to the main screen; unreadable resources stop at ActivityAppCorrupted. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ActivitySplashTest.UnreadableResources.class)
public class ActivitySplashTest {

    /** Resources whose drawables can not be read while unreadable is set. */
    @Implements(Resources.class)
    public static class UnreadableResources extends ShadowResources {
        /**
         * Static because Robolectric creates the shadow itself. The test turns it on only around a
         * single splash start.
         */
        static boolean unreadable;
        /**
         * The real Resources behind this shadow, used while reading is allowed.
         */
        @RealObject Resources real;

        /**
         * Replaces Resources.getDrawable(int) for the whole test class. When reading is allowed,
         * it delegates to the two-argument form with no theme.
         */
        @Implementation
        protected Drawable getDrawable(int id) {
            if (unreadable) throw new Resources.NotFoundException();
            return real.getDrawable(id, null);
        }
    }

    /**
     * Builds a screen and advances the main looper by one second, so routing that setup posted
     * with a delay runs before the caller checks what started.
     */
    private static Activity next(Class<? extends Activity> screen) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return activity;
    }

    @Test
    public void routesToMainAfterWelcomeAndToCorruptedScreen() {
        Activity welcome = Robolectric.buildActivity(ActivityWelcome.class).setup().get();
        welcome.findViewById(R.id.buttonStart).performClick();
        // Takes the welcome's started intent off its queue; only the splash's starts are checked
        // below.
        shadowOf(welcome).getNextStartedActivity();

        Activity splash = next(ActivitySplash.class);
        assertEquals(ActivityMain.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        UnreadableResources.unreadable = true;
        // The flag is reset in finally, so a failure here cannot leave drawables unreadable for
        // the rest of the test.
        try {
            splash = next(ActivitySplash.class);
        } finally {
            UnreadableResources.unreadable = false;
        }
        assertEquals(ActivityAppCorrupted.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // The corrupted-app screen is the only start; no main screen follows it.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
