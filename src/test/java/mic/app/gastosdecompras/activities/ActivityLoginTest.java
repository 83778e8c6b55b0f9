package mic.app.gastosdecompras.activities;

import static mic.app.gastosdecompras.TestServers.data;
import static mic.app.gastosdecompras.TestServers.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.widget.TextView;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.TestServers;
import mic.app.gastosdecompras.files.DatabaseV2;
import mic.app.gastosdecompras.utils.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Login with email and password from the home screen: a wrong password is refused, the right one
 * downloads the account's projects, categories and movements; logout keeps or wipes them. */
@RunWith(RobolectricTestRunner.class)
public class ActivityLoginTest {

    @Test
    public void emailLoginDownloadsTheAccount() throws Exception {
        int[] keys = account("eva@example.com");
        ActivityLogin login = TestServers.openLogin(Robolectric.buildActivity(ActivityMain.class).setup().get(),
                "eva@example.com", "wrong77");
        TestServers.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog refused = ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.user_not_found),
                ((TextView) refused.findViewById(R.id.textLine1)).getText().toString());
        refused.findViewById(R.id.buttonOk).performClick();

        TestServers.type(login, "eva@example.com", "secret77");
        TestServers.waitFor(login::isFinishing);
        assertTrue(login.isFinishing());
        DatabaseV2 database = new DatabaseV2(login);
        assertEquals("House", value(database, "SELECT project_name FROM projects WHERE pk_project = " + keys[0]
                + " AND fk_subscription = " + keys[2]));
        assertEquals("Rent", value(database, "SELECT category_name FROM categories WHERE pk_category = " + keys[1]));
        assertEquals("May", value(database, "SELECT detail FROM movements WHERE fk_project = " + keys[0]
                + " AND fk_category = " + keys[1] + " AND amount = 40"));
    }

    @Test
    public void logoutKeepsTheAccountData() throws Exception {
        assertEquals("House", logout("kai@example.com", R.id.buttonOk));
    }

    @Test
    public void logoutWipesTheAccountData() throws Exception {
        assertNull(logout("liv@example.com", R.id.buttonClose));
    }

    /** Logs in, logs out from the home screen with the button given on the second question, and
     * returns the name of the account's project left on the device. */
    private static String logout(String email, int button) throws Exception {
        int[] keys = account(email);
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityLogin login = TestServers.login(main.get(), email, "secret77");
        main.pause().resume();
        assertTrue(new Utilities(login).isLogged());

        main.get().findViewById(R.id.imageButtonLogin).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        assertFalse(new Utilities(login).isLogged());
        return value(new DatabaseV2(login), "SELECT project_name FROM projects WHERE pk_project = " + keys[0]
                + " AND fk_subscription = " + keys[2]);
    }

    /** The account, its subscription and its data, made through the backend's endpoints. */
    private static int[] account(String email) throws Exception {
        int[] owner = TestServers.owner(email, "secret77");
        int project = data(post("/JSON/inserts.php", "{get:'projects',project_name:'House',initial_balance:'100.00',fk_subscription:"
                + owner[1] + "}")).getInt("pk_project");
        int category = data(post("/JSON/inserts.php", "{get:'categories',category_name:'Rent',sign:'-',fk_subscription:"
                + owner[1] + "}")).getInt("pk_category");
        post("/JSON/inserts.php", "{get:'movements',amount:'40.00',sign:'-',detail:'May',date:'2026-05-02',hour:'10:30',"
                + "date_idx:'202605021030',fk_project:" + project + ",fk_category:" + category + ",fk_user:" + owner[0] + "}");
        return new int[]{project, category, owner[1]};
    }

    private static String value(DatabaseV2 database, String sql) {
        try (Cursor cursor = database.getCursor(sql)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
