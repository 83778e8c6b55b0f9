/*
 * Drives the help screen under Robolectric and reads the intents it starts from the activity's
 * shadow, where each getNextStartedActivity call takes the oldest queued intent. It checks the
 * manual link, and that only the third tap on the list title starts the table update screen with
 * the force flag set.
 */
package mic.app.gastosdecompras.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.activities.ActivityHelp;
import mic.app.gastosdecompras.activities.ActivityUpdateTables;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Help: the manual link, and the third tap on the list title forcing the table rebuild. */
@RunWith(RobolectricTestRunner.class)
public class FragmentHelpTest {

    @Test
    public void manualLinkAndForcedTableRebuild() {
        Activity help = Robolectric.buildActivity(ActivityHelp.class).setup().get();
        help.findViewById(R.id.textWebSite).performClick();
        // The website text starts a plain view intent, so the link is checked by its action and
        // data string rather than by a component.
        Intent intent = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://vendor.example/shopping-expenses/manual/?lang=en", intent.getDataString());

        help.findViewById(R.id.textList).performClick();
        help.findViewById(R.id.textList).performClick();
        // Two taps queue nothing, so the tap count must reach three before anything starts.
        assertNull(shadowOf(help).getNextStartedActivity());
        help.findViewById(R.id.textList).performClick();
        intent = shadowOf(help).getNextStartedActivity();
        assertEquals(ActivityUpdateTables.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("force_update_tables", false));
    }
}
