package mic.app.gastosdecompras.fragments;

import static mic.app.gastosdecompras.TestServers.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.signin.SignInActivity;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import drive.DriveServer;
import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.TestServers;
import mic.app.gastosdecompras.activities.ActivityDatabase;
import mic.app.gastosdecompras.activities.ActivityMain;
import mic.app.gastosdecompras.activities.ActivityUpdateTables;
import mic.app.gastosdecompras.dropbox.ActivityDropboxLogin;
import mic.app.gastosdecompras.files.DatabaseV2;
import mic.app.gastosdecompras.google.DriveV3;
import mic.app.gastosdecompras.server.ServerApi;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The database screen: backups to the device, Drive, Dropbox and email, their restores, reset, details, test data. */
@RunWith(RobolectricTestRunner.class)
public class FragmentDatabaseTest {

    /**
     * All DatabaseV2 instances made here share this application context, so they open the same
     * database the activities under test write to.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Gives the Dropbox folder and the email outbox a fresh directory for each test, removed when
     * it ends.
     */
    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();

    private static void idle() {
        // One second of main-looper time lets posted work and short delays run after a tap.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static void clickItem(ListView list, int position) {
        // Builds the row view from the adapter and passes the position as the id too, so the
        // list's item listener gets what a real tap would give it.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** A tap the buttons answer again: execute() turns them off for 3 s. */
    private static void idleButtons() {
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }

    private static void clickOk() {
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        idle();
    }

    /** Main screen, settings, the database entry (row 3 logged out: the profile row is hidden). */
    private static ActivityController<ActivityDatabase> openDatabaseScreen(int row) throws Exception {
        TestServers.start();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle();
        main.findViewById(R.id.buttonSettings).performClick();
        idle();
        clickItem(main.findViewById(R.id.listSettings), row);
        // The settings row only fires an intent; the database activity is then built from that
        // recorded intent, so it gets the extras it was started with.
        return Robolectric.buildActivity(ActivityDatabase.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /** The create (backup) or search (restore) button, then device 0, Drive 1, Dropbox 2 or email 3. */
    private static void choose(Activity activity, int button, int option) {
        activity.findViewById(button).performClick();
        // Waits three seconds instead of one, so the next choose() in the same test finds the
        // buttons enabled again.
        clickItem(ShadowDialog.getLatestDialog().findViewById(R.id.listBackups), option);
        idleButtons();
    }

    private static String latestText(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // A missing view gives an empty string, so callers get a failed equality check rather than
        // a NullPointerException.
        return view == null ? "" : view.getText().toString();
    }

    /** The stand-in Google sign-in screen answers the caller's request with the device account. */
    private static void signIn(Activity caller) {
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        Activity signIn = Robolectric.buildActivity(SignInActivity.class, request.intent).setup().get();
        shadowOf(caller).receiveResult(request.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        idle();
    }

    /** The list of backups (DialogBackups) the activity shows. */
    private static Dialog backupsDialog(FragmentActivity activity) throws InterruptedException {
        // The backups list is a DialogFragment added under an empty tag, and it may appear only
        // after background listing finishes, hence the wait before it is read.
        TestServers.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("") != null);
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("")).requireDialog();
    }

    /** The dated (automatic) backups in a Drive folder. */
    private static long datedBackups(Drive client, String folder) {
        try {
            // Counts only files whose names start with "database-", leaving out the plain
            // database.db that the screen's own backup writes.
            return client.files().list().setQ("'" + folder + "' in parents").execute().getFiles()
                    .stream().filter(file -> file.getName().startsWith("database-")).count();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private String rows() {
        StringBuilder text = new StringBuilder();
        // Serialises each movement as amount, sign and detail followed by ';' in primary-key
        // order, so two calls match only if the same rows with the same values are present in the
        // same order.
        try (Cursor cursor = new DatabaseV2(context).getCursor("SELECT amount, sign, detail FROM movements ORDER BY pk_movement")) {
            while (cursor.moveToNext()) text.append(cursor.getString(0)).append(cursor.getString(1)).append(cursor.getString(2)).append(';');
        }
        return text.toString();
    }

    private String projects() {
        StringBuilder text = new StringBuilder();
        try (Cursor cursor = new DatabaseV2(context).getCursor("SELECT project_name FROM projects")) {
            while (cursor.moveToNext()) text.append(cursor.getString(0)).append(';');
        }
        return text.toString();
    }

    private void addMovement(double amount, String detail) {
        DatabaseV2 database = new DatabaseV2(context);
        // Every test movement is an expense ("-") with the same date and time, so only amount and
        // detail tell rows apart in rows().
        database.insertMovement(amount, "-", detail, "2026-03-01", "10:00", 4, database.getSelectedProjectPk(), 0, 0);
    }

    @Test
    public void deviceBackupRestoreOldFormatAndDeleteAll() throws Exception {
        // Row 3 reaches the database entry because, logged out, the profile row is not listed.
        ActivityDatabase activity = openDatabaseScreen(3).get();
        addMovement(12.5, "lunch");
        addMovement(40, "fuel");
        String saved = rows();

        choose(activity, R.id.buttonCreate, 0);
        File backups = new File(context.getExternalFilesDir(null), "backups");
        // A device backup is written as backups/database.db under the app's external files folder.
        assertTrue(new File(backups, "database.db").isFile());

        // Deleting one row and adding another makes the live data differ from the snapshot in
        // saved, so the later equality can only come from the restore.
        new DatabaseV2(context).deleteMovement(1);
        addMovement(99, "changed");
        assertNotEquals(saved, rows());

        choose(activity, R.id.buttonSearch, 0);
        ListView list = backupsDialog(activity).findViewById(R.id.listBackups);
        TextView date = list.getAdapter().getView(0, null, list).findViewById(R.id.textDate);
        assertEquals(View.VISIBLE, date.getVisibility());
        // The listed date must begin with the file's modification day in java.sql.Date form,
        // yyyy-mm-dd.
        assertTrue(date.getText().toString().startsWith(new java.sql.Date(new File(backups, "database.db").lastModified()).toString()));
        clickItem(list, 0);
        clickOk();
        assertEquals(saved, rows());

        // A backup of the old format (table movimientos) goes on to the table update.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(new File(backups, "database-2020-01-01.db"), null);
        old.execSQL("CREATE TABLE movimientos (_id INTEGER PRIMARY KEY, cantidad REAL)");
        old.close();
        // Backdating database.db to the epoch is what leaves the old-format file at position 0 for
        // the pick that follows.
        new File(backups, "database.db").setLastModified(0);
        choose(activity, R.id.buttonSearch, 0);
        clickItem(backupsDialog(activity).findViewById(R.id.listBackups), 0);
        clickOk();
        // A backup holding the movimientos table is not restored directly; the screen starts
        // ActivityUpdateTables instead.
        assertEquals(ActivityUpdateTables.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        choose(activity, R.id.buttonSearch, 0);
        backupsDialog(activity).findViewById(R.id.buttonDeleteAll).performClick();
        idle();
        clickOk();
        // Delete all, once confirmed, must leave the backups folder with no files.
        assertEquals(0, backups.list().length);
    }

    @Test
    public void dropboxSignInRoundTripBackupAndRestore() throws Exception {
        System.setProperty("dropbox.dir", temp.getRoot().getPath());
        ActivityController<ActivityDatabase> screen = openDatabaseScreen(3);
        ActivityDatabase activity = screen.get();
        addMovement(12.5, "lunch");
        String saved = rows();

        // Not linked yet: the sign-in screen opens, and the database screen resumes the upload.
        choose(activity, R.id.buttonCreate, 2);
        ActivityController<ActivityDropboxLogin> login = Robolectric.buildActivity(ActivityDropboxLogin.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        // Pausing and resuming the login screen, as returning from a browser would, is what makes
        // it finish.
        login.pause().resume();
        assertTrue(login.get().isFinishing());
        // Resuming the database screen after the login is what restarts the pending upload;
        // without it nothing would be written to the cloud folder.
        screen.pause().resume();
        File cloud = new File(temp.getRoot(), "Expenses/database.db");
        TestServers.waitFor(cloud::isFile);
        assertTrue(cloud.isFile());

        addMovement(99, "changed");
        choose(activity, R.id.buttonSearch, 2);
        clickItem(backupsDialog(activity).findViewById(R.id.listBackups), 0);
        // The restore confirmation only has a body once the download is done, so the OK tap waits
        // for it.
        TestServers.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.textBody) != null);
        clickOk();
        assertEquals(saved, rows());

        // More than eight automatic backups: the oldest are deleted, and only what is left is listed.
        File folder = cloud.getParentFile();
        // Ten dated files plus database.db make eleven entries before the list is fetched.
        for (int day = 1; day <= 10; day++) new File(folder, String.format("database-2026-01-%02d.db", day)).createNewFile();
        choose(activity, R.id.buttonSearch, 2);
        ListView list = backupsDialog(activity).findViewById(R.id.listBackups);
        // Nine listed and nine left on disk means the eight newest dated backups plus database.db:
        // the two oldest dated files were deleted before the list was shown.
        assertEquals(9, list.getCount());
        assertEquals(9, folder.list().length);

        // A backup gone from the cloud before it is picked fails to download: no restore is offered.
        new File(folder, "database-2026-01-10.db").delete();
        // Position 0 is the file just deleted, so its download fails.
        clickItem(list, 0);
        TestServers.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.buttonClose).isShown());
        // On that failure the dialog shows a close button and no confirmation body, so no restore
        // can be confirmed.
        assertEquals(null, ShadowDialog.getLatestDialog().findViewById(R.id.textBody));
    }

    @Test
    public void emailBackupIsMailedByTheBackend() throws Exception {
        // The backend writes each mail into a folder under this property's path instead of sending
        // it.
        System.setProperty("backend.outbox", temp.getRoot().getPath());
        shadowOf(AccountManager.get(context)).addAccount(new Account("ana@gmail.com", "com.google"));
        ActivityDatabase activity = openDatabaseScreen(3).get();

        choose(activity, R.id.buttonCreate, 3);
        Intent send = shadowOf(activity).getNextStartedActivity();
        Activity failed = Robolectric.buildActivity(ServerApi.class, send).setup().get();
        // A sign-in result that is OK but has no account in its data must end in the
        // authentication error with a close button, not an upload.
        shadowOf(failed).receiveResult(shadowOf(failed).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()); // no account in it
        assertEquals(failed.getString(R.string.message_authentication_error), ((TextView) failed.findViewById(R.id.textMessage)).getText().toString());
        assertEquals(View.VISIBLE, failed.findViewById(R.id.buttonClose).getVisibility());
        // A second ServerApi built from the same intent repeats the send, this time with a real
        // sign-in.
        Activity server = Robolectric.buildActivity(ServerApi.class, send).setup().get();
        signIn(server);
        TestServers.waitFor(() -> temp.getRoot().list().length > 0);
        File mail = temp.getRoot().listFiles()[0];
        assertTrue(new File(mail, "database.db").length() > 0);
        // The mail folder holds the database file and a message text addressed to the device
        // account.
        assertTrue(new String(Files.readAllBytes(new File(mail, "message.txt").toPath())).startsWith("To: ana@gmail.com"));
    }

    /** The database backed up to Drive from this screen is listed and restored from it. */
    @Test
    public void driveBackupIsListedAndRestored() throws Exception {
        if (System.getProperty("drive.url") == null) System.setProperty("drive.url", DriveServer.start(0));
        shadowOf(AccountManager.get(context)).addAccount(new Account("ana@gmail.com", "com.google"));
        ActivityDatabase activity = openDatabaseScreen(3).get();
        addMovement(12.5, "lunch");
        addMovement(40, "fuel");
        String saved = rows();

        choose(activity, R.id.buttonCreate, 1);
        DriveV3 upload = Robolectric.buildActivity(DriveV3.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        signIn(upload);
        TextView message = upload.findViewById(R.id.textMessage);
        // The upload runs in the background, so the test waits until the message view shows the
        // uploaded text.
        TestServers.waitFor(() -> upload.getString(R.string.message_file_uploaded).equals(message.getText().toString()));
        assertEquals(upload.getString(R.string.message_file_uploaded), message.getText().toString());

        new DatabaseV2(context).deleteMovement(1);
        addMovement(99, "changed");
        choose(activity, R.id.buttonSearch, 1);
        DriveV3 restore = Robolectric.buildActivity(DriveV3.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        signIn(restore);
        // The backups dialog shows the signed-in email once the Drive listing has arrived, so that
        // view's presence marks the list as ready.
        TestServers.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.textEmail) != null);
        clickItem(ShadowDialog.getLatestDialog().findViewById(R.id.listBackups), 0);
        TestServers.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.textBody) != null);
        clickOk();
        assertEquals(saved, rows());

        // More than eight automatic backups: the oldest are deleted, and only what is left is listed.
        Drive client = new Drive.Builder(new NetHttpTransport(), new GsonFactory(), request -> request.getHeaders()
                .setAuthorization("Bearer test")).setRootUrl(System.getProperty("drive.url")).build();
        // The backup folder is looked up by its name Expenses; the first match is the one the
        // upload created.
        String folder = client.files().list().setQ("name = 'Expenses'").execute().getFiles().get(0).getId();
        for (int day = 1; day <= 10; day++) client.files().create(new com.google.api.services.drive.model.File().setParents(List.of(folder))
                .setName(String.format("database-2026-01-%02d.db", day)).setMimeType("text/plain")).execute();
        choose(activity, R.id.buttonSearch, 1);
        signIn(Robolectric.buildActivity(DriveV3.class, shadowOf(activity).getNextStartedActivity()).setup().get());
        TestServers.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.textEmail) != null);
        // Nine listed means the eight newest dated backups plus the database.db uploaded above.
        assertEquals(9, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listBackups)).getCount());
        // The oldest Drive files are deleted in the background, so the count is polled until it
        // reaches eight.
        TestServers.waitFor(() -> datedBackups(client, folder) == 8);
        assertEquals(8, datedBackups(client, folder));
    }

    @Test
    public void detailsTestDataFillAndReset() throws Exception {
        ActivityDatabase activity = openDatabaseScreen(3).get();
        activity.findViewById(R.id.buttonDetails).performClick();
        idle();
        TextView version = ShadowDialog.getLatestDialog().findViewById(R.id.textVersion);
        // A new database shows 0 in the first count row of the details dialog.
        assertEquals("0", latestText(R.id.database_row_1));
        // Three taps on the version text unlock the test-data prompt, and its OK fills the tables.
        for (int tap = 0; tap < 3; tap++) version.performClick();
        idle();
        clickOk();
        // The fill runs in the background; the test waits until movements holds 31 rows, which the
        // details dialog then shows.
        TestServers.waitFor(() -> new DatabaseV2(context).getCount("movements", "_ROW_") == 31);
        activity.findViewById(R.id.buttonDetails).performClick();
        idle();
        assertEquals("31", latestText(R.id.database_row_1));

        activity.findViewById(R.id.buttonReset).performClick();
        idle();
        clickOk();
        // Reset also runs off the main thread, so emptiness of movements is polled before it is
        // asserted.
        TestServers.waitFor(() -> new DatabaseV2(context).isTableEmpty("movements"));
        assertTrue(new DatabaseV2(context).isTableEmpty("movements"));
    }

    @Test
    public void automaticBackupSwitchMakesOneDailyBackup() throws Exception {
        ActivityDatabase activity = openDatabaseScreen(3).get();
        TextView last = activity.findViewById(R.id.textLastBackup);
        // A screen with no backup yet shows the database_no_backup text.
        assertEquals(activity.getString(R.string.database_no_backup), last.getText().toString());
        CheckBox check = activity.findViewById(R.id.checkBackup);
        check.performClick();
        addMovement(12.5, "lunch");

        // The next start of the main screen makes today's backup, once.
        Robolectric.buildActivity(ActivityMain.class).setup();
        File backups = new File(context.getExternalFilesDir(null), "backups");
        String[] names = backups.list();
        assertEquals(1, names.length);
        // Automatic backups are named database-yyyy-mm-dd.db, unlike the manual database.db.
        assertTrue(names[0].matches("database-\\d{4}-\\d{2}-\\d{2}\\.db"));
        new File(backups, names[0]).delete();
        // A second start on the same day makes no new backup even after the first was deleted, so
        // the check goes by the last recorded backup, not by the file.
        Robolectric.buildActivity(ActivityMain.class).setup();
        assertEquals(0, backups.list().length);

        ActivityDatabase again = Robolectric.buildActivity(ActivityDatabase.class).setup().get();
        assertTrue(((CheckBox) again.findViewById(R.id.checkBackup)).isChecked());
        String shown = ((TextView) again.findViewById(R.id.textLastBackup)).getText().toString();
        // A fresh screen reads back both the switch and the last backup, whose line ends with
        // "(Device)" for a device backup.
        assertTrue(shown, shown.startsWith(activity.getString(R.string.database_backup_last)) && shown.endsWith("(Device)"));
    }

    private static String serverProjects(int fkSubscription) throws Exception {
        // Reads the subscription's projects straight from the sync endpoint and returns the JSON
        // data array as text for contains() checks.
        return post("/JSON/sync/getData.php?get=projects&fk_subscription=" + fkSubscription, "{}").getJSONArray("data").toString();
    }

    @Test
    public void resetWhenLoggedInAlsoResetsTheServer() throws Exception {
        // The second element of owner()'s result is the subscription key the project rows are
        // filed under.
        int fkSubscription = TestServers.owner("reset@example.com", "secret123")[1];
        post("/JSON/inserts.php", "{get:'projects',project_name:'Trip',initial_balance:0,fk_subscription:" + fkSubscription + "}");
        TestServers.login(null, "reset@example.com", "secret123");
        assertTrue(serverProjects(fkSubscription).contains("Trip"));
        // After login the server's Trip project has been synced down to the device.
        assertTrue(projects().contains("Trip"));

        // Row 4 here because, logged in, the profile row adds one entry before the database entry.
        ActivityDatabase activity = openDatabaseScreen(4).get();
        activity.findViewById(R.id.buttonReset).performClick();
        idle();
        clickOk();
        TestServers.waitFor(() -> !projects().contains("Trip"));
        assertTrue(!serverProjects(fkSubscription).contains("Trip"));
        // Reset removes Trip both on the server and locally, yet the local projects table is not
        // left empty.
        assertTrue(!projects().contains("Trip") && !projects().isEmpty());
    }
}
