/*
 * Covers the home screen end to end. After the welcome writes the defaults, two movements are
 * added to the selected project and the balance line is checked. The project is then switched
 * through the popup list, and each section button is opened and left again with up navigation. The
 * test also checks that opening main produced the day's backup file.
 */
package mic.app.gastosdecompras.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Date;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.files.DatabaseV2;
import mic.app.gastosdecompras.fragments.FragmentAddRecords;
import mic.app.gastosdecompras.fragments.FragmentHome;
import mic.app.gastosdecompras.fragments.FragmentListRecords;
import mic.app.gastosdecompras.fragments.FragmentProjects;
import mic.app.gastosdecompras.fragments.FragmentReports;
import mic.app.gastosdecompras.fragments.FragmentSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The main screen: balance of the selected project, project switch, each section and back, the daily backup. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

    /**
     * Reads a view's text by id; a view that is not a TextView throws ClassCastException.
     */
    private static String text(ActivityMain main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Joins initial balance, income, expense and final balance with spaces, so one assertion
     * covers all four.
     */
    private static String balance(ActivityMain main) {
        return text(main, R.id.textBalanceInitial) + " " + text(main, R.id.textIncome) + " "
                + text(main, R.id.textExpense) + " " + text(main, R.id.textBalanceFinal);
    }

    @Test
    public void balanceProjectSwitchSectionsAndDailyBackup() {
        Context app = RuntimeEnvironment.getApplication();
        // The first run's welcome turns the automatic backup on and writes the default projects and
        // preferences (symbol, two decimals).
        Robolectric.buildActivity(ActivityWelcome.class).setup().get().findViewById(R.id.buttonStart).performClick();
        DatabaseV2 database = new DatabaseV2(app);
        String project = database.getSelectedProjectName();
        String income = app.getResources().getStringArray(R.array.categories_income)[0];
        String expense = app.getResources().getStringArray(R.array.categories_expense)[0];
        // The first income and expense category names from resources are used, so the new rows
        // refer to categories that exist.
        database.insertMovement(250.40, "+", "", "2026/12/01", "10:00 am", income, project);
        database.insertMovement(1000, "-", "", "2026/12/02", "11:00 am", expense, project);

        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Runs work posted during creation so the balance and backup are in place before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(project, text(main, R.id.spinnerProject));
        // Final balance traced: 5,000.00 initial + 250.40 income - 1,000.00 expense = 4,250.40.
        assertEquals("د.إ 5,000.00 د.إ 250.40 د.إ 1,000.00 د.إ 4,250.40", balance(main));
        // The daily automatic backup copied the database into the backups folder under today's date.
        assertTrue(new File(app.getExternalFilesDir(null), String.format("backups/database-%tF.db", new Date())).isFile());

        main.findViewById(R.id.spinnerProject).performClick();
        // The project spinner opens a popup window whose content view is the list of projects.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Row 1 is the second project; it has no movements, so its final balance equals its
        // initial 10,000.00.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("Project 2", text(main, R.id.spinnerProject));
        assertEquals("د.إ 10,000.00 د.إ 0.00 د.إ 0.00 د.إ 10,000.00", balance(main));

        // The three arrays run in parallel: button i must show section i with title i, and income
        // and expense both use FragmentAddRecords.
        int[] buttons = {R.id.buttonAddIncome, R.id.buttonAddExpense, R.id.buttonList, R.id.buttonReports, R.id.buttonProjects, R.id.buttonSettings};
        int[] titles = {R.string.title_add_income, R.string.title_add_expense, R.string.title_list, R.string.title_reports, R.string.title_projects, R.string.title_settings};
        Class<?>[] sections = {FragmentAddRecords.class, FragmentAddRecords.class, FragmentListRecords.class, FragmentReports.class, FragmentProjects.class, FragmentSettings.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(sections[i], main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).getClass());
            assertEquals(main.getString(titles[i]), main.getTitle().toString());
            // Up navigation must return to FragmentHome with the app name as title before the next
            // button is tried.
            main.onSupportNavigateUp();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof FragmentHome);
            assertEquals(main.getString(R.string.app_name), main.getTitle().toString());
        }
    }
}
