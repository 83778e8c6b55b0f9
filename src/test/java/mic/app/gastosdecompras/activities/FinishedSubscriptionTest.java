package mic.app.gastosdecompras.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import backend.BackendServer;
import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.TestServers;
import mic.app.gastosdecompras.utils.Functions;

import org.json.JSONObject;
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
        TestServers.start();
        int user = post("/JSON/inserts.php", "get", "users", "email", "ended@example.com", "password", "secret77",
                "name", "Ned", "fk_currency", 1).getJSONArray("data").getJSONObject(0).getJSONArray("users")
                .getJSONObject(0).getInt("pk_user");
        post("/JSON/insert_subscription.php", "fk_user", user, "token", "order-9", "type", 1, "time", 1);
        BackendServer.advanceClockForTest(32);

        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.imageButtonLogin).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, next).setup().get();
        ((EditText) login.findViewById(R.id.editTextEmail)).setText("ended@example.com");
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("secret77");
        login.findViewById(R.id.buttonLogin).performClick();
        TestServers.waitFor(login::isFinishing);
        assertFalse(new Functions(login).hasPlan());

        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.subscription_finish_validation),
                ((TextView) dialog.findViewById(R.id.textBody)).getText().toString());
        dialog.findViewById(R.id.buttonOk).performClick();
        assertEquals(ActivityBilling.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private static JSONObject post(String path, Object... pairs) throws Exception {
        JSONObject body = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) body.put((String) pairs[i], pairs[i + 1]);
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("backend.url") + path).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        JSONObject reply = new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals(reply.toString(), 1, reply.getInt("status"));
        return reply;
    }
}
