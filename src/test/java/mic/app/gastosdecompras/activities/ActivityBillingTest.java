/*
 * Checks the purchase screen against the test billing client: a purchase counts only once it is
 * recorded through BillingClient.recordPurchaseForTest, and a completed purchase shows the thanks
 * dialog and finishes the screen. One test enters from the main screen's Pro button and expects a
 * single professional plan. The other enters right after registering a new account, expects a
 * single monthly plan and checks that the subscription is stored locally for that new user. open
 * and assertThanked both wait on the main looper because the plan list and the purchase result
 * arrive asynchronously.
 */
package mic.app.gastosdecompras.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.TestServers;
import mic.app.gastosdecompras.files.DatabaseV2;
import mic.app.gastosdecompras.utils.Functions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The Pro screen is unpaid until a purchase the test records; purchases are sent and thanked. */
@RunWith(RobolectricTestRunner.class)
public class ActivityBillingTest {

    @Test
    public void unpaidUntilTheLicenceIsBought() throws Exception {
        TestServers.start();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.imageButtonPro).performClick();
        ActivityBilling billing = open(shadowOf(main).getNextStartedActivity());
        ListView plans = billing.findViewById(R.id.listPlans);
        assertEquals(1, plans.getCount());
        assertTrue(plans.getItemAtPosition(0).toString().startsWith(billing.getString(R.string.professional)));

        // Clicking the plan with nothing recorded must show no dialog and grant no plan, so the
        // click by itself unlocks nothing.
        plans.performItemClick(null, 0, 0);
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(new Functions(billing).hasPlan());

        // Recording the purchase before the second click makes the billing client report that
        // product id as bought.
        BillingClient.recordPurchaseForTest("pro_licence", "order-licence");
        plans.performItemClick(null, 0, 0);
        assertThanked(billing);
        assertTrue(new Functions(billing).hasPlan());
    }

    @Test
    public void newAccountSubscriptionIsSentAndThanked() throws Exception {
        TestServers.start();
        ActivityRegisterUser register = Robolectric.buildActivity(ActivityRegisterUser.class,
                new Intent().putExtra("email", "buyer@example.com")).setup().get();
        ((EditText) register.findViewById(R.id.editPassword)).setText("pass1234");
        ((EditText) register.findViewById(R.id.editConfirmPassword)).setText("pass1234");
        // Registering starts the billing screen directly; open checks the started intent.
        register.findViewById(R.id.buttonRegister).performClick();
        ActivityBilling billing = open(shadowOf(register).getNextStartedActivity());
        ListView plans = billing.findViewById(R.id.listPlans);
        assertEquals(1, plans.getCount());
        assertTrue(plans.getItemAtPosition(0).toString().startsWith(billing.getString(R.string.monthly_plan_title)));

        BillingClient.recordPurchaseForTest("monthly_plan", "order-monthly");
        plans.performItemClick(null, 0, 0);
        assertThanked(billing);
        // The local database must now hold the registered user and a subscription row whose
        // fk_user is that user's key.
        DatabaseV2 database = new DatabaseV2(billing);
        try (Cursor user = database.getCursor("SELECT pk_user FROM users WHERE email = 'buyer@example.com'");
             Cursor subscription = database.getCursor("SELECT fk_user FROM subscriptions")) {
            assertTrue(user.moveToFirst() && subscription.moveToFirst());
            assertTrue(user.getInt(0) > 0);
            assertEquals(user.getInt(0), subscription.getInt(0));
        }
    }

    private static ActivityBilling open(Intent intent) throws Exception {
        // Checking the class first gives a clear failure when the previous screen started
        // something else.
        assertEquals(ActivityBilling.class.getName(), intent.getComponent().getClassName());
        ActivityBilling billing = Robolectric.buildActivity(ActivityBilling.class, intent).setup().get();
        ListView plans = billing.findViewById(R.id.listPlans);
        // Waits up to 10 s for the plans to load; callers then assert the count themselves.
        TestServers.waitFor(() -> plans.getCount() > 0);
        return billing;
    }

    private static void assertThanked(ActivityBilling billing) throws Exception {
        // ShadowDialog keeps the latest dialog for the whole test, so this wait depends on no
        // earlier dialog having been shown; the first test asserts that none was.
        TestServers.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(billing.getString(R.string.billing_thanks),
                ((TextView) dialog.findViewById(R.id.textLine1)).getText().toString());
        // Pressing OK on the thanks dialog is what must finish the billing screen.
        dialog.findViewById(R.id.buttonOk).performClick();
        assertTrue(billing.isFinishing());
    }
}
