/*
 * Logs an owner in after the backend's clock has been moved 32 days ahead, so the monthly
 * subscription counts as ended. It then checks that the next main screen shows the renewal dialog
 * and that its OK starts ActivityBilling.
 */
package mic.app.gastosdecompras.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import backend.BackendServer;
import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.TestServers;
import mic.app.gastosdecompras.utils.Functions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A monthly subscription the server's clock has run past: the main screen asks to renew and OK opens the plans. */
@RunWith(RobolectricTestRunner.class)
public class FinishedSubscriptionTest {

    @Test
    public void endedSubscriptionShowsTheDialogAndOkOpensBilling() throws Exception {
        TestServers.owner("ended@example.com", "secret77");
        // 32 days is more than a month, so the owner's subscription has run out by the time of the
        // login.
        BackendServer.advanceClockForTest(32);

        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ActivityLogin login = TestServers.login(main, "ended@example.com", "secret77");
        // Right after the login, the app already reports no plan.
        assertFalse(new Functions(login).hasPlan());

        // A new main screen is built after the login, and this one shows the dialog.
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.subscription_finish_validation),
                ((TextView) dialog.findViewById(R.id.textBody)).getText().toString());
        dialog.findViewById(R.id.buttonOk).performClick();
        assertEquals(ActivityBilling.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
