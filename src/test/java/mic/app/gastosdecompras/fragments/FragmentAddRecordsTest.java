/*
 * Tests drive the home screen's add-record form end to end through the real UI under Robolectric,
 * then read the stored row straight from DatabaseV2. The income test walks the form in the order a
 * user would: an empty save that is refused, then a new category, a date from the previous month,
 * an afternoon time, an amount and a detail, and finally the home balance after going back. The
 * expense test only checks that the form keeps its minus sign after the activity is recreated.
 */
package mic.app.gastosdecompras.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.activities.ActivityMain;
import mic.app.gastosdecompras.files.DatabaseV2;
import mic.app.gastosdecompras.utils.Currency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Adding an income from the home screen: empty amount refused, category created and picked, date, time, detail. */
@RunWith(RobolectricTestRunner.class)
public class FragmentAddRecordsTest {

    @Test
    public void addIncomeStoresRowAndHomeBalanceShowsIt() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        DatabaseV2 database = new DatabaseV2(main);
        // Seeds the default rows only on a fresh database, so the project that
        // getSelectedProjectPk later returns exists before anything is saved.
        if (database.isTableEmpty("projects")) database.insertDefault();
        main.findViewById(R.id.buttonAddIncome).performClick();
        ShadowLooper.idleMainLooper();

        // Saving with no amount must only show the attention toast; the query below proves no
        // movement row was written.
        main.findViewById(R.id.buttonOk).performClick();
        assertEquals(main.getString(R.string.message_attention_01), ShadowToast.getTextOfLatestToast());
        assertFalse(database.getCursor("SELECT * FROM movements").moveToFirst());

        // The new category is created from its own dialog, so it only appears in the spinner's
        // list after that dialog's OK.
        main.findViewById(R.id.imageAddCategory).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editCategory)).setText("Bonus");
        dialog.findViewById(R.id.buttonOk).performClick();

        main.findViewById(R.id.spinnerCategory).performClick();
        ListView categories = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // The position is looked up by text rather than fixed, because the list also holds the
        // default categories.
        shadowOf(categories).performItemClick(shadowOf(categories).findIndexOfItemContainingText("Bonus"));
        assertEquals("Bonus", ((TextView) main.findViewById(R.id.spinnerCategory)).getText().toString());

        main.findViewById(R.id.textDate).performClick();
        dialog = ShadowDialog.getLatestDialog();
        // The left arrow steps the calendar back one month, which is why the expected date below
        // is built from the current month minus one.
        dialog.findViewById(R.id.buttonLeft).performClick();
        // Only the first week row is searched: day 1 always falls there, and any leading cells
        // from the prior month show numbers of 23 or more, so a cell reading "1" can only be the
        // first.
        for (int id : new int[]{R.id.r1c1, R.id.r1c2, R.id.r1c3, R.id.r1c4, R.id.r1c5, R.id.r1c6, R.id.r1c7}) {
            TextView cell = dialog.findViewById(id);
            if (cell.getText().toString().equals("1")) cell.performClick();
        }
        dialog.findViewById(R.id.buttonOk).performClick();
        Calendar month = Calendar.getInstance();
        month.add(Calendar.MONTH, -1);
        // The stored form is year/MM/01 while the label shows 01/MM/year; both are built from the
        // same Calendar so they agree.
        String date = String.format("%d/%02d/01", month.get(Calendar.YEAR), month.get(Calendar.MONTH) + 1);
        assertEquals(String.format("01/%02d/%d", month.get(Calendar.MONTH) + 1, month.get(Calendar.YEAR)),
                ((TextView) main.findViewById(R.id.textDate)).getText().toString());

        main.findViewById(R.id.textTime).performClick();
        ShadowLooper.idleMainLooper();
        android.app.TimePickerDialog time = (android.app.TimePickerDialog) ShadowDialog.getLatestDialog();
        // 14:30 is stored as "02:30 pm", while date_idx joins the date digits with "1430", e.g.
        // year, month, "01", "1430" in one string.
        time.updateTime(14, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        ((EditText) main.findViewById(R.id.editAmount)).setText("150.5");
        ((EditText) main.findViewById(R.id.editDescription)).setText("March bonus");
        main.findViewById(R.id.buttonOk).performClick();
        ShadowLooper.idleMainLooper();

        Cursor row = database.getCursor("SELECT amount, m.sign, detail, date, time, date_idx, fk_project,"
                + " category_name FROM movements m, categories WHERE fk_category = pk_category");
        assertEquals(1, row.getCount());
        row.moveToFirst();
        int project = database.getSelectedProjectPk();
        assertEquals(150.5, row.getDouble(0), 0);
        // One joined string checks sign, detail, date, time, date_idx, project key and category
        // name at once; the income sign is "+".
        assertEquals("+ March bonus " + date + " 02:30 pm " + date.replace("/", "") + "1430 " + project + " Bonus",
                row.getString(1) + " " + row.getString(2) + " " + row.getString(3) + " " + row.getString(4)
                        + " " + row.getString(5) + " " + row.getInt(6) + " " + row.getString(7));

        // Going back reloads the home screen, whose final balance must equal the project's initial
        // balance plus 150.5, formatted the same way Currency formats it.
        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(new Currency(main).format(database.getInitialBalance(project) + 150.5),
                ((TextView) main.findViewById(R.id.textBalanceFinal)).getText().toString());
    }

    /** After a rotation the recreated expense form still lists and saves under its sign. */
    @Test
    public void recreatedExpenseFormKeepsItsSign() {
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        DatabaseV2 database = new DatabaseV2(controller.get());
        if (database.isTableEmpty("projects")) database.insertDefault();
        controller.get().findViewById(R.id.buttonAddExpense).performClick();
        ShadowLooper.idleMainLooper();
        // recreate() destroys and rebuilds the activity as a rotation does; the form must come
        // back as an expense and not fall back to income.
        ActivityMain main = controller.recreate().get();
        ShadowLooper.idleMainLooper();

        main.findViewById(R.id.spinnerCategory).performClick();
        // Any category will do here, so the first list entry is picked.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).performItemClick(0);
        ((EditText) main.findViewById(R.id.editAmount)).setText("20");
        main.findViewById(R.id.buttonOk).performClick();
        Cursor row = database.getCursor("SELECT amount, sign FROM movements");
        assertEquals(1, row.getCount());
        row.moveToFirst();
        // getDouble turns 20 into "20.0", and an expense is stored with the "-" sign.
        assertEquals("20.0 -", row.getDouble(0) + " " + row.getString(1));
    }
}
