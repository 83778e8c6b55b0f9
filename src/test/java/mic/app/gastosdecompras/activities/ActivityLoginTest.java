/*
 * Tests login against the replacement backend and what it leaves in the local database. account
 * creates an owner with a subscription, a project, a category and a movement on the server and
 * returns their keys; the tests then log in through the UI and look those keys up locally with
 * value. Two tests check how server keys that collide with local keys are resolved, and one checks
 * the sync callback for a known sub-user. logout checks that the second logout question keeps or
 * wipes the account's rows. Each test uses its own email because the servers and their accounts
 * are shared across the JVM.
 */
package mic.app.gastosdecompras.activities;

import static mic.app.gastosdecompras.TestServers.data;
import static mic.app.gastosdecompras.TestServers.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Login with email and password from the home screen: a wrong password is refused, the right one
 * downloads the account's projects, categories and movements; logout keeps or wipes them. */
@RunWith(RobolectricTestRunner.class)
public class ActivityLoginTest {

    @Test
    public void emailLoginDownloadsTheAccount() throws Exception {
        // keys[0] is the project, keys[1] the category, keys[2] the subscription.
        int[] keys = account("eva@example.com");
        ActivityLogin login = TestServers.openLogin(Robolectric.buildActivity(ActivityMain.class).setup().get(),
                "eva@example.com", "wrong77");
        // The wrong password must be refused with a dialog, and the screen must not finish.
        TestServers.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog refused = ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.user_not_found),
                ((TextView) refused.findViewById(R.id.textLine1)).getText().toString());
        refused.findViewById(R.id.buttonOk).performClick();

        // Retyping on the same screen after dismissing the refusal must succeed.
        TestServers.type(login, "eva@example.com", "secret77");
        TestServers.waitFor(login::isFinishing);
        assertTrue(login.isFinishing());
        DatabaseV2 database = new DatabaseV2(login);
        // The project must arrive with both its server key and the subscription key.
        assertEquals("House", value(database, "SELECT project_name FROM projects WHERE pk_project = " + keys[0]
                + " AND fk_subscription = " + keys[2]));
        assertEquals("Rent", value(database, "SELECT category_name FROM categories WHERE pk_category = " + keys[1]));
        // The movement must link to the downloaded project and category and keep its amount of 40.
        assertEquals("May", value(database, "SELECT detail FROM movements WHERE fk_project = " + keys[0]
                + " AND fk_category = " + keys[1] + " AND amount = 40"));
    }

    /** On a device with the default projects, the account's project takes its server key from a local
     * project, which moves to a free key; home then shows the account's project and its totals. */
    @Test
    public void loginOnAFreshInstallShowsTheAccountsProject() throws Exception {
        int[] keys = account("gus@example.com");
        // Pressing start on welcome writes the default projects, so local rows already hold low
        // keys.
        ActivityWelcome welcome = Robolectric.buildActivity(ActivityWelcome.class).setup().get();
        welcome.findViewById(R.id.buttonStart).performClick();
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class, shadowOf(welcome).getNextStartedActivity()).setup();
        DatabaseV2 database = new DatabaseV2(welcome);
        // A local project holds the key that the backend gave the account's project.
        for (int n = 4; database.getMax("projects", "pk_project") < keys[0]; n++) database.insertProject("Project " + n, 0, 0);
        TestServers.login(main.get(), "gus@example.com", "secret77");
        // Pausing and resuming makes the home screen reload after the login changed the database.
        main.pause().resume();
        assertEquals("House", ((TextView) main.get().findViewById(R.id.spinnerProject)).getText().toString());
        // 60.00 is the project's initial 100.00 minus the downloaded 40.00 expense.
        assertTrue(((TextView) main.get().findViewById(R.id.textBalanceFinal)).getText().toString().endsWith(" 60.00"));
        // COUNT(*) minus the distinct keys is 0 only when no two project rows share a key.
        assertEquals("0", value(database, "SELECT COUNT(*) - COUNT(DISTINCT pk_project) FROM projects"));
    }

    /** A server row that takes a local row's key moves the local row to a free key, not onto another row's. */
    @Test
    public void serverKeysMoveLocalRowsToFreeKeys() {
        // Works on the database directly, with no screens or servers.
        DatabaseV2 database = new DatabaseV2(RuntimeEnvironment.getApplication());
        database.insertDefault();
        // Writes a server project with key 1, which a local default row already holds, so the
        // local row must move.
        database.setDataServerProject(1, "Trip", 0, 800, "2026-12-01 10:00:00");
        database.setDataServerCategory(1, "2026-12-01 10:00:00", "Gifts", 0);
        // Category key 2 is taken as well, so a local category moved off key 1 cannot just take
        // key 2.
        database.insertCategory(2, "Rent", "-", 0, "2026-12-01 10:00:00", 7);
        // The server answers a project and a movement added here with keys that other local rows hold.
        database.insertProject("Beach", 0, 0);
        database.setDataServerProject(2, "2026-12-01 10:00:00", "Beach");
        database.insertMovement(10, "-", "first", "2026/03/05", "09:30 am", 1, 1, 0, 0);
        database.insertMovement(20, "-", "second", "2026/03/06", "10:30 am", 1, 1, 0, 0);
        // The movement is matched by its date_idx, read back from the row whose detail is second;
        // the server gives it key 1, which the first movement holds.
        database.setDataServerMovement(1, "2026-12-01 10:00:00", value(database, "SELECT date_idx FROM movements WHERE detail = 'second'"));
        for (String table : new String[]{"projects", "categories", "movements"}) {
            String key = table.equals("projects") ? "pk_project" : table.equals("movements") ? "pk_movement" : "pk_category";
            // For each table the duplicate-key count must be 0.
            assertEquals(table, "0", value(database, "SELECT COUNT(*) - COUNT(DISTINCT " + key + ") FROM " + table));
        }
        // All three default-named projects remain, moved rather than overwritten.
        assertEquals("3", value(database, "SELECT COUNT(*) FROM projects WHERE project_name LIKE 'Project _'"));
        assertEquals("2", value(database, "SELECT pk_project FROM projects WHERE project_name = 'Beach'"));
        // The matched movement now carries the server's key 1.
        assertEquals("1", value(database, "SELECT pk_movement FROM movements WHERE detail = 'second'"));
    }

    /** A sub-user the device knows from the owner's login finishes logging in once, after the sync. */
    @Test
    public void knownSubUserLoginFinishesOnceAfterTheSync() throws Exception {
        int[] keys = account("ned@example.com");
        // Creates an active sub-user, deleted 0, on the owner's subscription.
        subUser("ned-sub@example.com", keys[2], 0);
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
        TestServers.login(main.get(), "ned@example.com", "secret77");
        main.pause().resume();
        // On a logged-in home screen the login button starts logout: OK on the first question,
        // then OK on the second, which keeps the data.
        main.get().findViewById(R.id.imageButtonLogin).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();

        int[] calls = {0};
        // The callback must not run during the call: the count is 0 right after it and exactly 1
        // once the sync reply has been delivered on the main looper.
        new DatabaseV2(main.get()).verifyLogin("ned-sub@example.com", "secret88", 0, ok -> calls[0]++);
        assertEquals(0, calls[0]);
        TestServers.waitFor(() -> calls[0] > 0);
        assertEquals(1, calls[0]);
    }

    /** A deleted sub-user is told so and refused; the login screen stays open. */
    @Test
    public void deletedSubUserIsRefused() throws Exception {
        // deleted 1 marks the sub-user as deleted on the server.
        subUser("ona-sub@example.com", account("ona@example.com")[2], 1);
        // With no main screen, ActivityLogin is built on its own.
        ActivityLogin login = TestServers.openLogin(null, "ona-sub@example.com", "secret88");
        TestServers.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // The deleted notice shows as a toast, followed by the usual not-found dialog.
        assertEquals(login.getString(R.string.delete_subuser), ShadowToast.getTextOfLatestToast());
        assertEquals(login.getString(R.string.user_not_found),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textLine1)).getText().toString());
        assertFalse(login.isFinishing());
    }

    @Test
    public void logoutKeepsTheAccountData() throws Exception {
        // OK on the second question keeps the project, so its name is still found.
        assertEquals("House", logout("kai@example.com", R.id.buttonOk));
    }

    @Test
    public void logoutWipesTheAccountData() throws Exception {
        // Close on the second question wipes it, so the lookup finds no row.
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

        // A logged-in home screen asks two questions: the first is always confirmed, and the
        // second is answered with the button given.
        main.get().findViewById(R.id.imageButtonLogin).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        assertFalse(new Utilities(login).isLogged());
        return value(new DatabaseV2(login), "SELECT project_name FROM projects WHERE pk_project = " + keys[0]
                + " AND fk_subscription = " + keys[2]);
    }

    /** The account, its subscription and its data, made through the backend's endpoints. */
    private static int[] account(String email) throws Exception {
        // owner[0] is the user key and owner[1] the subscription key that the rows below belong
        // to.
        int[] owner = TestServers.owner(email, "secret77");
        int project = data(post("/JSON/inserts.php", "{get:'projects',project_name:'House',initial_balance:'100.00',fk_subscription:"
                + owner[1] + "}")).getInt("pk_project");
        int category = data(post("/JSON/inserts.php", "{get:'categories',category_name:'Rent',sign:'-',fk_subscription:"
                + owner[1] + "}")).getInt("pk_category");
        // An expense of 40.00 on the project, whose initial balance is 100.00.
        post("/JSON/inserts.php", "{get:'movements',amount:'40.00',sign:'-',detail:'May',date:'2026-05-02',hour:'10:30',"
                + "date_idx:'202605021030',fk_project:" + project + ",fk_category:" + category + ",fk_user:" + owner[0] + "}");
        // Callers rely on this order: project, category, subscription.
        return new int[]{project, category, owner[1]};
    }

    /**
     * A sub-user that may add but not update or delete; deleted is 0 or 1.
     */
    private static void subUser(String email, int fkSubscription, int deleted) throws Exception {
        post("/JSON/inserts.php", "{get:'sub_users',email:'" + email + "',password:'secret88',name:'',column_add:1,column_update:0,"
                + "column_delete:0,fk_currency:1,deleted:" + deleted + ",fk_subscription:" + fkSubscription + "}");
    }

    /**
     * Returns the first column of the first row as text, or null when there is no row; the cursor
     * is closed either way.
     */
    private static String value(DatabaseV2 database, String sql) {
        try (Cursor cursor = database.getCursor(sql)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
