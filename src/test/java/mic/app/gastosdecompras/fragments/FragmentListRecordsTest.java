/*
 * Seeds movements into the database that the main screen reads, opens the records list and checks
 * its total as filters, edits and deletes are applied through dialogs. Each dialog is fetched with
 * ShadowDialog.getLatestDialog, so the click that opens it must come right before the lookup. The
 * main looper is idled after clicks whose results are posted. The closing query reads the table
 * directly, to prove the changes were stored and not only shown.
 */
package mic.app.gastosdecompras.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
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

/** The list of records: total by filter, edit (time picker at noon, 24-hour mode) and delete of the tapped row. */
@RunWith(RobolectricTestRunner.class)
public class FragmentListRecordsTest {

    @Test
    public void filterEditAndDeleteTheTappedRow() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Stored before any record screen opens, so the time picker later starts in 24-hour mode.
        main.getSharedPreferences("store_values", Context.MODE_PRIVATE).edit().putString("time_format", "24:00 hrs").apply();
        DatabaseV2 db = new DatabaseV2(main);
        // A fresh database has no project, and getSelectedProjectPk needs one, so the defaults are
        // inserted first.
        if (db.isTableEmpty("projects")) db.insertDefault();
        int project = db.getSelectedProjectPk();
        int income = db.getInteger(db.getCursorCategories("+"), "pk_category");
        int expense = db.getInteger(db.getCursorCategories("-"), "pk_category");
        db.insertMovement(1000, "+", "pay", "2024/03/01", "09:00 am", income, project, 0, 0);
        db.insertMovement(200, "-", "rent", "2024/03/10", "09:00 am", expense, project, 0, 0);
        db.insertMovement(50.25, "-", "food", "2024/03/05", "12:30 hrs", expense, project, 0, 0);
        // Filed under another project key, so no total below may include its 999.
        db.insertMovement(999, "-", "other project", "2024/03/05", "09:00 am", expense, project + 1, 0, 0);
        Currency currency = new Currency(main);

        main.findViewById(R.id.buttonList).performClick();
        ShadowLooper.idleMainLooper();
        TextView total = main.findViewById(R.id.textTotal);
        // Only the selected project counts: 1000 - 200 - 50.25 = 749.75.
        assertEquals(currency.format(749.75), total.getText().toString());

        main.findViewById(R.id.spinnerFilter).performClick();
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listMenu)).performItemClick(2);
        ShadowLooper.idleMainLooper();
        ListView records = main.findViewById(R.id.listRecords);
        assertEquals(2, records.getAdapter().getCount());
        // Filter row 2 keeps only the expenses: two rows, 200 + 50.25 = 250.25.
        assertEquals(currency.format(250.25), total.getText().toString());

        // Rows go newest first: rent, then food. Edit food.
        shadowOf(records).performItemClick(1);
        // Menu row 0 edits the tapped movement, and the edit dialog opens filled with its amount.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listMenu)).performItemClick(0);
        Dialog edit = ShadowDialog.getLatestDialog();
        assertEquals("50.25", ((EditText) edit.findViewById(R.id.editAmount)).getText().toString());
        ((EditText) edit.findViewById(R.id.editAmount)).setText("75");
        edit.findViewById(R.id.textTime).performClick();
        ShadowLooper.idleMainLooper();
        ((android.app.TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        edit.findViewById(R.id.buttonOk).performClick();
        ShadowLooper.idleMainLooper();
        // Editing food to 75 gives 200 + 75 = 275.
        assertEquals(currency.format(275), total.getText().toString());

        shadowOf(records).performItemClick(0);
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listMenu)).performItemClick(1);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        ShadowLooper.idleMainLooper();
        // Menu row 1 deletes rent after a confirmation dialog, leaving only the edited 75.
        assertEquals(currency.format(75), total.getText().toString());

        Cursor rows = db.getCursor("SELECT detail, amount, time FROM movements WHERE sign = '-' AND fk_project = " + project);
        rows.moveToFirst();
        assertEquals(1, rows.getCount());
        // One expense row is left in the project: food, with its new amount and its original time.
        assertEquals("food 75.0 12:30 hrs", rows.getString(0) + " " + rows.getDouble(1) + " " + rows.getString(2));
    }
}
