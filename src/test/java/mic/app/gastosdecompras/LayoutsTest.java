/*
 * One Robolectric test seeds default data and one movement, then starts every manifest activity
 * and opens each main-screen section and its first-row menu. It also covers chosen settings rows,
 * several custom dialogs, the database-screen buttons, the category menu and password recovery.
 * After each screen or dialog appears, rows() builds every list row. dialogShown dismisses each
 * checked dialog, so the next wait sees a newly shown one.
 */
package mic.app.gastosdecompras;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.TimeUnit;

import mic.app.gastosdecompras.activities.ActivityDatabase;
import mic.app.gastosdecompras.activities.ActivityEditCategories;
import mic.app.gastosdecompras.activities.ActivityMain;
import mic.app.gastosdecompras.activities.ActivityPassword;
import mic.app.gastosdecompras.files.DatabaseV2;
import mic.app.gastosdecompras.utils.CustomDialog;
import mic.app.gastosdecompras.utils.Functions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Every layout inflates through the code that uses it: every activity of the manifest, the fragments
 * they host, their list rows, and the dialogs their buttons and menus open. A layout that fails to
 * inflate, or lacks a view the code looks up, fails here.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void everyScreenFragmentRowAndDialogInflates() throws Exception {
        TestServers.start();
        Context context = RuntimeEnvironment.getApplication();
        DatabaseV2 database = new DatabaseV2(context);
        database.insertDefault();
        Functions functions = new Functions(context);
        // A single movement dated now gives the list sections and their row menus a row at index
        // 0.
        database.insertMovement(100, "+", "pay", functions.getDate(), functions.getTime(), 1, 1, 0, 0);

        for (ActivityInfo info : context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_ACTIVITIES).activities) {
            // Every activity gets the "sign" extra, so screens that read it find a value.
            Intent intent = new Intent().setClassName(context, info.name).putExtra("sign", "+");
            Activity activity = start(Class.forName(info.name).asSubclass(Activity.class), intent);
            rows(activity.getWindow().getDecorView());
        }

        int[] sections = {R.id.buttonAddIncome, R.id.buttonAddExpense, R.id.buttonList, R.id.buttonReports,
                R.id.buttonProjects, R.id.buttonSettings};
        for (int section : sections) {
            // A fresh ActivityMain for each section, with its home fragment captured before the
            // click so the switch can be detected.
            ActivityMain main = start(ActivityMain.class, null);
            Object home = fragment(main);
            main.findViewById(section).performClick();
            // The fragment change may land later on the looper, so waitFor polls until the
            // container holds another fragment, and the assertion fails if it never does.
            TestServers.waitFor(() -> fragment(main) != home);
            assertTrue(fragment(main) != home);
            rows(main.getWindow().getDecorView());
            ListView list = firstList(main.getWindow().getDecorView());
            // Settings is left out because its rows are clicked in the next loop. An empty list
            // has no row 0 to click.
            if (list != null && list.getAdapter().getCount() > 0 && section != R.id.buttonSettings) {
                // Passing a freshly built row view triggers the item click listener as a tap on
                // the first row would.
                list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
                dialogShown("row menu of section " + section);
            }
        }
        int[] settingsDialogs = {2, 4, 5, 6}; // logged out: date format, password, rate, about
        for (int row : settingsDialogs) {
            ActivityMain main = start(ActivityMain.class, null);
            main.findViewById(R.id.buttonSettings).performClick();
            TestServers.waitFor(() -> main.findViewById(R.id.listSettings) != null);
            ((ListView) main.findViewById(R.id.listSettings)).performItemClick(null, row, row);
            dialogShown("settings row " + row);
        }
        ActivityMain main = start(ActivityMain.class, null);
        main.findViewById(R.id.imageButtonAbout).performClick(); // login opens ActivityLogin on a phone
        dialogShown("about");
        CustomDialog customDialog = new CustomDialog(main);
        customDialog.showDialogPlanRequired();
        dialogShown("custom dialog");
        customDialog.showDialogPermission(0);
        dialogShown("custom dialog");
        customDialog.showDialogCategoryCreate("+");
        dialogShown("custom dialog");
        customDialog.showDialogCalendar(new android.widget.TextView(main), 2024, 2, 29, date -> { });
        dialogShown("custom dialog");

        ActivityDatabase databaseScreen = start(ActivityDatabase.class, null);
        // Each button must open a dialog; dialogShown dismisses it before the next click.
        for (int button : new int[]{R.id.buttonCreate, R.id.buttonSearch, R.id.buttonReset, R.id.buttonDetails}) {
            databaseScreen.findViewById(button).performClick();
            dialogShown("database button " + button);
        }
        ActivityEditCategories categories = start(ActivityEditCategories.class, null);
        ListView list = categories.findViewById(R.id.listViewCategory);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ((ListView) dialogShown("category menu").findViewById(R.id.listMenu)).performItemClick(null, 0, 0);
        dialogShown("custom dialog");
        start(ActivityPassword.class, null).findViewById(R.id.textRecover).performClick();
        dialogShown("password recovery");
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) throws InterruptedException {
        T activity;
        try {
            // setup() drives create, start, postCreate and resume. Idling the main looper for up
            // to a second then runs tasks posted during startup.
            activity = Robolectric.buildActivity(type, intent).setup().visible().get();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        } catch (RuntimeException e) {
            throw new AssertionError(type.getSimpleName() + " does not start", e);
        }
        return activity;
    }

    private static Object fragment(Activity activity) {
        // Returns null when no fragment sits in fragmentContainer; the cast throws if the activity
        // is not a FragmentActivity.
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private static Dialog dialogShown(String what) throws InterruptedException {
        // Every earlier dialog has been dismissed, so waiting for the latest one to be showing
        // tells a new dialog apart from the previous one.
        TestServers.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(what, dialog != null && dialog.isShowing());
        // The rows are checked before dismiss, while the dialog's window still holds its views.
        rows(dialog.getWindow().getDecorView());
        dialog.dismiss();
        return dialog;
    }

    /** Builds every row of every list under root, as the list does when it shows them. */
    private static void rows(View root) {
        if (root instanceof ListView && ((ListView) root).getAdapter() != null) {
            ListView list = (ListView) root;
            // getView with a null convertView inflates each position afresh, so every row layout
            // is checked, not only the rows on screen.
            for (int i = 0; i < list.getAdapter().getCount(); i++) assertNotNull(list.getAdapter().getView(i, null, list));
        } else if (root instanceof ViewGroup) {
            // The recursion stops at a ListView, so views inside a list's rows are not walked
            // further.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) rows(((ViewGroup) root).getChildAt(i));
        }
    }

    private static ListView firstList(View root) {
        // Depth-first, first child first: returns the first ListView in view order, or null if
        // there is none.
        if (root instanceof ListView) return (ListView) root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            ListView list = firstList(((ViewGroup) root).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }
}
