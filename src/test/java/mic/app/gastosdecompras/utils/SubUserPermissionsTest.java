package mic.app.gastosdecompras.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.TestServers;
import mic.app.gastosdecompras.activities.ActivityLogin;
import mic.app.gastosdecompras.activities.ActivityMain;
import mic.app.gastosdecompras.fragments.FragmentAddRecords;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A sub-user's column_add, column_update and column_delete each allow or refuse adding a record
 * from home and editing or deleting one from the list. */
@RunWith(RobolectricTestRunner.class)
public class SubUserPermissionsTest {

    @Test
    public void eachFlagAllowsOrRefusesItsAction() throws Exception {
        TestServers.start();
        int user = post("get", "users", "email", "perm-owner@example.com", "password", "secret77", "name", "Ona",
                "fk_currency", 1).getJSONArray("data").getJSONObject(0).getJSONArray("users").getJSONObject(0).getInt("pk_user");
        int subscription = data(post("/JSON/insert_subscription.php", "fk_user", user, "token", "order-7",
                "type", 1, "time", 1)).getInt("pk_subscription");
        int project = data(post("get", "projects", "project_name", "Shop", "initial_balance", "100.00",
                "fk_subscription", subscription)).getInt("pk_project");
        int category = data(post("get", "categories", "category_name", "Food", "sign", "-",
                "fk_subscription", subscription)).getInt("pk_category");
        post("get", "movements", "amount", "40.00", "sign", "-", "detail", "Bread", "date", "2026/05/02",
                "hour", "10:30 am", "date_idx", "202605021030", "fk_project", project, "fk_category", category, "fk_user", user);
        post("get", "sub_users", "email", "perm-a@example.com", "password", "pass11", "name", "", "column_add", 1,
                "column_update", 0, "column_delete", 1, "fk_subscription", subscription, "fk_currency", 1);
        post("get", "sub_users", "email", "perm-b@example.com", "password", "pass22", "name", "", "column_add", 0,
                "column_update", 1, "column_delete", 0, "fk_subscription", subscription, "fk_currency", 1);

        assertEquals("+-+", tryActions("perm-a@example.com", "pass11", true));
        assertEquals("-+-", tryActions("perm-b@example.com", "pass22", false));
    }

    /** Logs in as the sub-user and returns + or - for add, edit and delete; then logs out keeping the data. */
    private static String tryActions(String email, String password, boolean logout) throws Exception {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.editTextEmail)).setText(email);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        login.findViewById(R.id.buttonLogin).performClick();
        TestServers.waitFor(login::isFinishing);

        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.buttonList).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView records = main.findViewById(R.id.listRecords);
        StringBuilder allowed = new StringBuilder();
        for (int action = 0; action < 2; action++) {
            shadowOf(records).performItemClick(0);
            Dialog menu = ShadowDialog.getLatestDialog();
            shadowOf((ListView) menu.findViewById(R.id.listMenu)).performItemClick(action);
            Dialog shown = ShadowDialog.getLatestDialog();
            TextView line = shown.findViewById(R.id.textLine1);
            boolean denied = line != null && main.getString(R.string.message_permission_denied).equals(line.getText().toString());
            allowed.append(shown != menu && !denied ? '+' : '-');
            shown.dismiss();
        }
        main.onSupportNavigateUp();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.buttonAddIncome).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        allowed.insert(0, main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof FragmentAddRecords ? '+' : '-');

        if (logout) {
            main.onSupportNavigateUp();
            shadowOf(Looper.getMainLooper()).idle();
            main.findViewById(R.id.imageButtonLogin).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        }
        return allowed.toString();
    }

    private static JSONObject data(JSONObject reply) throws Exception {
        return reply.getJSONArray("data").getJSONObject(0);
    }

    /** POSTs the pairs as JSON to inserts.php, or to the path given first. */
    private static JSONObject post(Object... pairs) throws Exception {
        String path = pairs.length % 2 == 1 ? (String) pairs[0] : "/JSON/inserts.php";
        JSONObject body = new JSONObject();
        for (int i = pairs.length % 2; i < pairs.length; i += 2) body.put((String) pairs[i], pairs[i + 1]);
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
