/*
 * Tests the share button of the list and report sections. Without a plan it leads to
 * ActivityBilling and writes nothing. With a plan it writes XLS or CSV files under the app's
 * external documents folder, or hands them to mail, Dropbox or Google Drive. mainWithRecords opens
 * the main screen over the default project with a 1500 income and a 250.5 expense. buyPlan buys
 * the pro_licence product, and share drives the format and destination pickers of the share
 * dialog. The outside services are reached through the folders and server named by the
 * backend.outbox, dropbox.dir and drive.url properties.
 */
package mic.app.gastosdecompras.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.auth.api.signin.SignInActivity;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import drive.DriveServer;
import jxl.DateCell;
import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;
import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.TestServers;
import mic.app.gastosdecompras.activities.ActivityBilling;
import mic.app.gastosdecompras.activities.ActivityMain;
import mic.app.gastosdecompras.dropbox.ActivityDropboxLogin;
import mic.app.gastosdecompras.google.DriveV3;
import mic.app.gastosdecompras.server.ServerApi;
import mic.app.gastosdecompras.utils.Currency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Export of the list and the report to XLS or CSV, sent to the device, mail, Drive or Dropbox. */
@RunWith(RobolectricTestRunner.class)
public class FileShareTest {

    @Test
    public void withoutPlanExportOpensPlanRequiredDialog() throws Exception {
        ActivityMain main = mainWithRecords();
        open(main, R.id.buttonList);
        main.findViewById(R.id.buttonShare).performClick();
        // The first OK confirms the export. Without a plan, a second dialog follows, and its OK
        // goes to the plans screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        assertEquals(ActivityBilling.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The documents folder exists but is empty, so nothing was exported.
        assertEquals(0, new File(main.getExternalFilesDir(null), "documents").list().length);
    }

    @Test
    public void listExportsXlsToDevice() throws Exception {
        ActivityMain main = mainWithRecords();
        // The plan is bought after the records exist and before the list opens.
        buyPlan();
        open(main, R.id.buttonList);
        main.findViewById(R.id.buttonShare).performClick();
        // The dialog's default choices give an XLS saved on the device.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        File[] files = new File(main.getExternalFilesDir(null), "documents").listFiles();
        assertEquals(1, files.length);
        // The name is List_ followed by a 14-digit timestamp.
        assertTrue(files[0].getName(), files[0].getName().matches("List_\\d{14}\\.xls"));
        Sheet sheet = Workbook.getWorkbook(files[0]).getSheet(0);
        // Seven rows, with the two records on rows 5 and 6. Column 7 holds the detail, column 6
        // the expense amount and column 5 the income amount.
        assertEquals(7, sheet.getRows());
        assertEquals("lunch", sheet.getCell(7, 5).getContents());
        assertEquals(250.5, ((NumberCell) sheet.getCell(6, 5)).getValue(), 0);
        assertEquals("pay", sheet.getCell(7, 6).getContents());
        assertEquals(1500, ((NumberCell) sheet.getCell(5, 6)).getValue(), 0);
    }

    /** A record just after midnight with quotes in its detail, exported while the documents folder is missing. */
    @Test
    public void listExportsMidnightTimesAndQuotesToAMissingFolder() throws Exception {
        ActivityMain main = mainWithRecords();
        DatabaseV2 database = new DatabaseV2(main);
        String detail = "a \"big\", lunch";
        // The time is stored in 12-hour text as 12:15 am, and it must export as 00:15.
        database.insertMovement(5, "-", detail, "2026/03/07", "12:15 am", firstCategory(database, "-"), database.getSelectedProjectPk(), 0, 0);
        buyPlan();
        open(main, R.id.buttonList);
        main.findViewById(R.id.buttonShare).performClick();
        File documents = new File(main.getExternalFilesDir(null), "documents");
        // The folder is deleted while the dialog is open, to check that the export creates it
        // again.
        assertTrue(documents.delete());
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        Sheet sheet = Workbook.getWorkbook(documents.listFiles()[0]).getSheet(0);
        int row = sheet.findLabelCell(detail).getRow();
        // jxl reads date cells back as GMT instants, so formatting in GMT shows the stored clock
        // time.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        assertEquals("00:15", format.format(((DateCell) sheet.getCell(2, row)).getDate()));

        // Send-to 0 with CSV. The detail field is quoted as a whole and its inner quotes are
        // doubled.
        share(main, 0, true);
        File csv = documents.listFiles((dir, file) -> file.endsWith(".csv"))[0];
        assertTrue(Files.readAllLines(csv.toPath()).stream().anyMatch(line -> line.endsWith(",\"a \"\"big\"\", lunch\",")));
    }

    @Test
    public void reportExportsCsvByMailToDropboxAndDrive() throws Exception {
        // Each run gets its own outbox and Dropbox folders. The Drive server is started on a free
        // port only when no URL was given.
        File outbox = Files.createTempDirectory("outbox").toFile();
        File dropbox = Files.createTempDirectory("dropbox").toFile();
        System.setProperty("backend.outbox", outbox.getPath());
        System.setProperty("dropbox.dir", dropbox.getPath());
        if (System.getProperty("drive.url") == null) System.setProperty("drive.url", DriveServer.start(0) + "/");
        ActivityMain main = mainWithRecords();
        buyPlan();
        // The Google account that both the mail and Drive sign-ins return.
        shadowOf(AccountManager.get(main)).addAccount(new Account("x@gmail.com", "com.google"));
        // The report section, whose CSV totals by category.
        open(main, R.id.buttonReports);

        // Mail: the CSV goes to the signed-in Google account through the backend.
        Activity server = Robolectric.buildActivity(ServerApi.class, share(main, 1, true)).setup().get();
        // The mail way first asks for a Google sign-in, and the mail goes to that account.
        signIn(server);
        TestServers.waitFor(() -> outbox.list().length > 0);
        File mail = outbox.listFiles()[0];
        assertTrue(new String(Files.readAllBytes(new File(mail, "message.txt").toPath())).startsWith("To: x@gmail.com"));
        File csv = mail.listFiles((dir, file) -> file.endsWith(".csv"))[0];
        List<String> lines = Files.readAllLines(csv.toPath());
        assertEquals(4, lines.size());
        assertEquals("\"\",\"CATEGORY\",\"AMOUNT\",", lines.get(2));
        assertTrue(lines.get(3), lines.get(3).endsWith(" (1)\",\"" + new Currency(main).format(250.5) + "\","));

        // Dropbox: the first try opens the login; once linked, the next one uploads.
        Robolectric.buildActivity(ActivityDropboxLogin.class, share(main, 2, false)).setup().pause().resume();
        // The first try started the Dropbox login, which was then resumed to link the account.
        // This second try uploads into the Expenses folder.
        share(main, 2, false);
        File folder = new File(dropbox, "Expenses");
        TestServers.waitFor(() -> folder.list() != null && folder.list().length > 0);
        // The Dropbox copy holds the same lines as the mailed CSV.
        assertEquals(lines, Files.readAllLines(folder.listFiles()[0].toPath()));

        // Drive: signed in with the device account, uploaded into the app folder.
        Activity drive = Robolectric.buildActivity(DriveV3.class, share(main, 3, false)).setup().get();
        // The Drive sign-in is answered the same way as the mail one.
        signIn(drive);
        TextView message = drive.findViewById(R.id.textMessage);
        // The upload is done once the screen shows message_file_uploaded. The uploaded name is
        // then read from textFileName.
        TestServers.waitFor(() -> message.getText().toString().equals(main.getString(R.string.message_file_uploaded)));
        String name = ((TextView) drive.findViewById(R.id.textFileName)).getText().toString();
        // A separate Drive client with a fixed bearer header lists files by that name at the same
        // root URL. The uploaded size must equal the mailed CSV's length in bytes.
        Drive client = new Drive.Builder(new NetHttpTransport(), new GsonFactory(),
                request -> request.getHeaders().setAuthorization("Bearer test"))
                .setRootUrl(System.getProperty("drive.url")).build();
        assertEquals(Long.valueOf(csv.length()), client.files().list().setQ("name = '" + name + "'")
                .execute().getFiles().get(0).getSize());
    }

    /** Opens the share dialog, picks the send-to way (and CSV when asked) and taps OK. */
    private static Intent share(ActivityMain main, int way, boolean csv) {
        // Each call opens a new share dialog. Each spinner tap opens a list dialog that is
        // answered by position, so the format must be chosen before the destination. Ways used
        // here: 0 device, 1 mail, 2 Dropbox, 3 Drive.
        main.findViewById(R.id.buttonShare).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (csv) {
            dialog.findViewById(R.id.spinnerFormat).performClick();
            pick(1);
        }
        dialog.findViewById(R.id.spinnerSendTo).performClick();
        pick(way);
        dialog.findViewById(R.id.buttonOk).performClick();
        // The intent that OK started, or null when the export finished inside the app.
        return shadowOf(main).getNextStartedActivity();
    }

    private static void open(ActivityMain main, int button) {
        // Opens a section and idles for a second, so its views are built before share is tapped.
        main.findViewById(button).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static void pick(int index) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // The item click is sent with no view, since the picker's list only needs the position and
        // id.
        list.performItemClick(null, index, index);
    }

    /** Answers the stand-in Google sign-in the activity asked for. */
    private static void signIn(Activity activity) {
        // Takes the sign-in request the activity started for a result, runs SignInActivity on it,
        // and hands its result code and data back to the activity.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity signIn = Robolectric.buildActivity(SignInActivity.class, request).setup().get();
        shadowOf(activity).receiveResult(request, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
    }

    /** A plan bought through the billing screen, from a purchase the test recorded. */
    private static void buyPlan() {
        // A pro_licence purchase that the billing client will report to the billing screen.
        BillingClient.recordPurchaseForTest("pro_licence", "GPA.0001");
        ActivityBilling billing = Robolectric.buildActivity(ActivityBilling.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ListView plans = billing.findViewById(R.id.listPlans);
        // Tapping the first listed plan buys it.
        plans.performItemClick(null, 0, 0);
    }

    /** The main screen over the app's default project and categories with an income and an expense. */
    private static ActivityMain mainWithRecords() throws Exception {
        // The servers are started before the main screen, so it can reach the backend.
        TestServers.start();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        DatabaseV2 database = new DatabaseV2(main);
        // The default project and categories are inserted only when the projects table is empty.
        if (database.isTableEmpty("projects")) database.insertDefault();
        int project = database.getSelectedProjectPk();
        // A 1500 income and a 250.5 expense on consecutive days in the selected project, each
        // under the first category of its sign.
        database.insertMovement(1500, "+", "pay", "2026/03/05", "09:30 am", firstCategory(database, "+"), project, 0, 0);
        database.insertMovement(250.5, "-", "lunch", "2026/03/06", "07:15 pm", firstCategory(database, "-"), project, 0, 0);
        return main;
    }

    /**
     * Returns the key of the first category with the given sign, read from the cursor that
     * getCursorCategories returns.
     */
    private static int firstCategory(DatabaseV2 database, String sign) {
        Cursor cursor = database.getCursorCategories(sign);
        return database.getInteger(cursor, "pk_category");
    }
}
