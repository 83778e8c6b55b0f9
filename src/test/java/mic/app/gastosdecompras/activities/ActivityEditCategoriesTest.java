/*
 * Drives the category editor through its dialogs. New categories are added on the first tab and
 * then on the second, one row is renamed and another deleted through the row menu, and the stored
 * rows are checked at the end. The helpers build list rows through the adapter's getView and click
 * them, and they read the newest dialog through ShadowDialog, so each step relies on the previous
 * dialog having been replaced by the next one. Deleted rows stay in the table with their deleted
 * flag set, while the list hides them.
 */
package mic.app.gastosdecompras.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.TestServers;
import mic.app.gastosdecompras.files.DatabaseV2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Settings -> categories: add on both tabs, rename and delete through the row menu. */
@RunWith(RobolectricTestRunner.class)
public class ActivityEditCategoriesTest {

    @Test
    public void addRenameDeleteOnBothTabs() throws Exception {
        TestServers.start();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().visible().get();
        main.findViewById(R.id.buttonSettings).performClick();
        TestServers.waitFor(() -> main.findViewById(R.id.listSettings) != null);
        ((ListView) main.findViewById(R.id.listSettings)).performItemClick(null, 0, 0); // logged out: row 0 is categories
        Intent next = shadowOf(main).getNextStartedActivity();
        ActivityEditCategories activity = Robolectric.buildActivity(ActivityEditCategories.class, next).setup().visible().get();
        assertNull("its own header, no app bar", activity.getSupportActionBar());
        ListView list = activity.findViewById(R.id.listViewCategory);

        // The screen opens on the tab whose rows are saved with sign +, so Salary goes there;
        // tabItem1 then switches to the tab that holds Food and Rent.
        add(activity, "Salary");
        activity.findViewById(R.id.tabItem1).performClick();
        add(activity, "Food");
        add(activity, "Rent");
        assertEquals(List.of("Food", "Rent"), rows(list));

        // Row 0's menu, action 0, opens the rename dialog filled with the current name.
        rowMenu(list, 0, 0);
        EditText edit = ShadowDialog.getLatestDialog().findViewById(R.id.editCategory);
        assertEquals("Food", edit.getText().toString());
        edit.setText("Groceries");
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        // Row 1's menu, action 1, asks to delete, and OK confirms.
        rowMenu(list, 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        // Polls for up to 10 s until the list shows a single row.
        TestServers.waitFor(() -> rows(list).size() == 1);
        assertEquals(List.of("Groceries"), rows(list));

        activity.findViewById(R.id.tabItem).performClick();
        assertEquals(List.of("Salary"), rows(list));
        Cursor cursor = new DatabaseV2(activity).getCursor("SELECT category_name, sign, deleted FROM categories ORDER BY category_name");
        List<String> saved = new ArrayList<>();
        while (cursor.moveToNext()) saved.add(cursor.getString(0) + cursor.getString(1) + cursor.getInt(2));
        cursor.close();
        // Rows are sorted by name, each joining name, sign and deleted flag: Rent keeps its row
        // with deleted 1, and the renamed row keeps sign -.
        assertEquals(List.of("Groceries-0", "Rent-1", "Salary+0"), saved);
    }

    /**
     * Opens the new-category dialog, types the name and confirms; the dialog used is whichever one
     * ShadowDialog saw last.
     */
    private static void add(ActivityEditCategories activity, String name) {
        activity.findViewById(R.id.textNewCategory).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editCategory)).setText(name);
        dialog.findViewById(R.id.buttonOk).performClick();
    }

    private static void rowMenu(ListView list, int row, int action) {
        // Passing the built row as the clicked view gives the item listener a real row; the menu
        // is the list inside the dialog that opens.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.listMenu);
        menu.performItemClick(null, action, action);
    }

    /**
     * Reads names by building each row with getView, so the result follows the adapter's data even
     * for rows that are not laid out.
     */
    private static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textSimple)).getText().toString());
        return names;
    }
}
