/*
 * Checks that the lock screen's recover link, with the lock turned on in the store_values
 * preferences, sends a mail to the typed address that contains the stored lock password. The
 * backend writes each mail as a folder holding a message.txt under the directory named by the
 * backend.outbox property, and the test reads the first such folder.
 */
package mic.app.gastosdecompras.activities;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.TestServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The lock screen's password recovery mails the lock password through the backend. */
@RunWith(RobolectricTestRunner.class)
public class ActivityPasswordTest {

    @Test
    public void recoverMailsThePassword() throws Exception {
        // A fresh temporary directory for each run, so the first entry found in it is this test's
        // mail.
        File outbox = Files.createTempDirectory("outbox").toFile();
        System.setProperty("backend.outbox", outbox.getPath());
        TestServers.start();
        // Written before the activity is built, so the lock screen starts with the lock enabled
        // and a known password to recover.
        RuntimeEnvironment.getApplication().getSharedPreferences("store_values", Context.MODE_PRIVATE).edit()
                .putBoolean("password_enabled", true).putString("password", "lock77").apply();
        ActivityPassword activity = Robolectric.buildActivity(ActivityPassword.class).setup().get();

        // The recover link opens a dialog that asks for an address, and getLatestDialog returns
        // that dialog.
        activity.findViewById(R.id.textRecover).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editEmail)).setText("ana@example.com");
        dialog.findViewById(R.id.buttonOk).performClick();
        // The mail is sent asynchronously, so the test waits until a folder appears in the outbox
        // before reading it.
        TestServers.waitFor(() -> outbox.list().length > 0);

        String mail = new String(Files.readAllBytes(outbox.listFiles()[0].toPath().resolve("message.txt")));
        // The whole mail text is the assertion message, so a failure shows what was actually sent.
        assertTrue(mail, mail.contains("To: ana@example.com") && mail.contains("lock77"));
    }
}
