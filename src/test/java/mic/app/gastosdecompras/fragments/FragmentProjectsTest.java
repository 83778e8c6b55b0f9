/*
 * Takes the projects screen of the main activity through add, rename, select and delete, and
 * checks each step in the list adapter and in the database. menu taps a row and then an action in
 * the dialog that opens; the actions used are 0 to select, 1 to edit and 2 to delete. fill types a
 * name and a balance into the project dialog and confirms it.
 */
package mic.app.gastosdecompras.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.activities.ActivityMain;
import mic.app.gastosdecompras.files.DatabaseV2;
import mic.app.gastosdecompras.utils.Currency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Projects: add, edit, select, delete (refused for the selected one). */
@RunWith(RobolectricTestRunner.class)
public class FragmentProjectsTest {

    /**
     * Idles first so the adapter reflects the last change before the row is tapped; returns
     * whatever dialog the action opened.
     */
    private static Dialog menu(ListView projects, int row, int action) {
        ShadowLooper.idleMainLooper();
        shadowOf(projects).performItemClick(row);
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listMenu)).performItemClick(action);
        return ShadowDialog.getLatestDialog();
    }

    private static void fill(Dialog dialog, String name, String balance) {
        ((EditText) dialog.findViewById(R.id.editProjectName)).setText(name);
        ((EditText) dialog.findViewById(R.id.editInitialBalance)).setText(balance);
        dialog.findViewById(R.id.buttonOk).performClick();
    }

    @Test
    public void addEditSelectAndDeleteProjects() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        DatabaseV2 db = new DatabaseV2(main);
        if (db.isTableEmpty("projects")) db.insertDefault();
        // The name of the project selected at the start, used later to show that deleting it only
        // flags its row.
        String first = db.getSelectedProjectName();
        main.findViewById(R.id.buttonProjects).performClick();
        ShadowLooper.idleMainLooper();
        ListView projects = main.findViewById(R.id.listProjects);
        int count = projects.getAdapter().getCount();

        main.findViewById(R.id.textNewProject).performClick();
        fill(ShadowDialog.getLatestDialog(), "Trip", "250.75");
        assertEquals(count + 1, projects.getAdapter().getCount());
        assertEquals(250.75, db.getInitialBalance(db.getProjectByNameInt("Trip")), 0);

        // Rows are sorted by name: the last is Trip, the one before it is edited.
        Dialog edit = menu(projects, count - 1, 1);
        String edited = ((TextView) edit.findViewById(R.id.editProjectName)).getText().toString();
        fill(edit, "Holidays", "300");
        // The old name no longer resolves: getProjectByNameInt gives 0 when no project has that
        // name.
        assertEquals(0, db.getProjectByNameInt(edited));
        assertEquals(300, db.getInitialBalance(db.getProjectByNameInt("Holidays")), 0);

        // Holidays sorts before Trip, so Trip is still at row count when it is selected here.
        menu(projects, count, 0);
        assertEquals("Trip", db.getSelectedProjectName());
        menu(projects, count, 2).findViewById(R.id.buttonOk).performClick();
        // Deleting the selected project is refused with a message dialog instead of a
        // confirmation.
        assertEquals(main.getString(R.string.message_delete_project),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textLine1)).getText().toString());
        menu(projects, 1, 2).findViewById(R.id.buttonOk).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(count, projects.getAdapter().getCount());
        // Deletion is soft: the row leaves the list, so the count drops back, but it stays in the
        // table with deleted set to 1.
        assertEquals(1, db.getInteger(db.getCursorByPk(db.getProjectByNameInt(first), "projects", "pk_project"), "deleted"));
        assertEquals(0, db.getInteger(db.getCursorByPk(db.getProjectByNameInt("Trip"), "projects", "pk_project"), "deleted"));

        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals("Trip", ((TextView) main.findViewById(R.id.spinnerProject)).getText().toString());
        // Home now shows Trip, and since Trip has no movements its final balance equals its
        // initial balance.
        assertEquals(new Currency(main).format(250.75), ((TextView) main.findViewById(R.id.textBalanceFinal)).getText().toString());
    }
}
