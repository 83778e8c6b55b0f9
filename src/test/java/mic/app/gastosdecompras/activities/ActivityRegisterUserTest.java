/*
 * Covers registration. A Google account the backend does not know is sent from the main screen's
 * login dialog to ActivityRegisterUser, with the address filled in and locked. A valid, matching
 * password pair then opens ActivityBilling, carrying the email and password as extras. A second
 * test feeds three bad password pairs and expects the screen to stay on the form, showing one
 * message for each.
 */
package mic.app.gastosdecompras.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.SignInActivity;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.TestServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** An unknown Google account is sent to registration, whose password checks lead to billing. */
@RunWith(RobolectricTestRunner.class)
public class ActivityRegisterUserTest {

    /** On a landscape tablet the home screen logs in through its own dialog. */
    @Test
    @Config(qualifiers = "sw600dp-land")
    public void unknownGoogleAccountRegistersThenOpensBilling() throws Exception {
        // The servers are started before the main screen, so the login can reach the backend.
        TestServers.start();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // The device account that the Google sign-in flow returns.
        shadowOf(AccountManager.get(main)).addAccount(new Account("new.user@gmail.com", "com.google"));
        main.findViewById(R.id.imageButtonLogin).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonGoogle).performClick();
        // Waits for the Google sign-in request that the button starts.
        TestServers.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);

        Intent signIn = shadowOf(main).getNextStartedActivity();
        // Runs SignInActivity on a copy of the request to get the result the main screen expects.
        // Feeding that result back continues the login.
        ShadowActivity picker = shadowOf(Robolectric.buildActivity(SignInActivity.class, new Intent(signIn)).setup().get());
        shadowOf(main).receiveResult(signIn, picker.getResultCode(), picker.getResultIntent());
        // The backend has no user for this address, so the next screen started is registration.
        TestServers.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityRegisterUser.class.getName(), next.getComponent().getClassName());
        ActivityRegisterUser register = Robolectric.buildActivity(ActivityRegisterUser.class, next).setup().get();
        EditText email = register.findViewById(R.id.editEmail);
        assertEquals("new.user@gmail.com", email.getText().toString());
        // The address comes from the Google account and cannot be edited.
        assertFalse(email.isEnabled());
        Intent billing = register(register, "pass1234", "pass1234");
        assertEquals(ActivityBilling.class.getName(), billing.getComponent().getClassName());
        assertEquals("new.user@gmail.com", billing.getStringExtra("email"));
        assertEquals("pass1234", billing.getStringExtra("password"));
    }

    @Test
    public void passwordChecks() {
        // The registration screen only needs the email extra to start.
        Intent intent = new Intent().putExtra("email", "x@gmail.com");
        ActivityRegisterUser register = Robolectric.buildActivity(ActivityRegisterUser.class, intent).setup().get();
        // The cases in order are: both fields empty, a mismatch, and a matching seven-character
        // pair. messages[i] is the dialog text expected for cases[i].
        String[][] cases = {{"", ""}, {"pass1234", "pass1235"}, {"pass123", "pass123"}};
        int[] messages = {R.string.valid_password, R.string.password_not_match, R.string.message_password_length};
        for (int i = 0; i < cases.length; i++) {
            // Null means no activity was started, so the screen stayed on the form.
            assertNull(register(register, cases[i][0], cases[i][1]));
            TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.textLine1);
            assertEquals(register.getString(messages[i]), message.getText().toString());
        }
    }

    /** Types the passwords, taps register and returns the screen it opened, if any. */
    private static Intent register(Activity register, String password, String confirm) {
        ((EditText) register.findViewById(R.id.editPassword)).setText(password);
        ((EditText) register.findViewById(R.id.editConfirmPassword)).setText(confirm);
        register.findViewById(R.id.buttonRegister).performClick();
        // getNextStartedActivity also takes the intent off the queue, so each call sees only what
        // this tap started.
        return shadowOf(register).getNextStartedActivity();
    }
}
