/*
 * Seeds movements with known sums, then checks what the reports screen, its category detail dialog
 * and the graph activity show. The graph is drawn into a bitmap, which needs native graphics mode,
 * and ring compares pixel colours at chosen angles. category picks a category key by sign and row,
 * so movements land in separate categories. The last test shows the same seeded data on home, the
 * records list and reports, and requires them to agree.
 */
package mic.app.gastosdecompras.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.activities.ActivityGraph;
import mic.app.gastosdecompras.activities.ActivityMain;
import mic.app.gastosdecompras.files.DatabaseV2;
import mic.app.gastosdecompras.utils.Currency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Reports by category: filter, detail with edit and delete, the graph; and the balances the screens agree on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FragmentReportsTest {

    /**
     * Returns the key at the given row of getCursorCategories for that sign; callers rely on rows
     * 0 and 1 being different categories.
     */
    private static int category(DatabaseV2 db, String sign, int position) {
        Cursor cursor = db.getCursorCategories(sign);
        cursor.moveToPosition(position);
        return db.getInteger(cursor, "pk_category");
    }

    @Test
    public void filterDetailEditDeleteAndGraph() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        DatabaseV2 db = new DatabaseV2(main);
        if (db.isTableEmpty("projects")) db.insertDefault();
        int project = db.getSelectedProjectPk();
        // big gets 200 + 100 = 300 of the 400 spent, so it leads both the report and the graph.
        int big = category(db, "-", 0);
        db.insertMovement(200, "-", "a", "2024/03/01", "09:00 am", big, project, 0, 0);
        db.insertMovement(100, "-", "b", "2024/03/02", "09:00 am", big, project, 0, 0);
        db.insertMovement(100, "-", "c", "2024/03/03", "09:00 am", category(db, "-", 1), project, 0, 0);
        db.insertMovement(500, "+", "d", "2024/03/04", "09:00 am", category(db, "+", 0), project, 0, 0);
        Currency currency = new Currency(main);

        main.findViewById(R.id.buttonReports).performClick();
        ShadowLooper.idleMainLooper();
        TextView balance = main.findViewById(R.id.textBalance);
        // The screen opens on the expenses sum: 200 + 100 + 100 = 400.
        assertEquals(currency.format(400), balance.getText().toString());
        main.findViewById(R.id.spinnerFilter).performClick();
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listMenu)).performItemClick(0);
        // Filter row 0 shows income plus the project's initial balance; row 1, chosen next,
        // returns to expenses, as the graph intent's sign confirms.
        assertEquals(currency.format(500 + db.getInitialBalance(project)), balance.getText().toString());
        main.findViewById(R.id.spinnerFilter).performClick();
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listMenu)).performItemClick(1);

        // The graph of expenses: the biggest category (300 of 400) sweeps from 0 to 270 degrees.
        main.findViewById(R.id.buttonGraph).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("-", intent.getStringExtra("sign"));
        // 300 / 400 * 360 = 270, so 90 and 260 degrees fall inside big's slice and 280 falls in
        // the other category's slice.
        int[] at = ring(intent, 90, 260, 280);
        assertNotEquals(Color.WHITE, at[0]);
        assertEquals(at[0], at[1]);
        assertNotEquals(at[1], at[2]);

        // Detail of the biggest category: edit its second movement, delete its first.
        ListView reports = main.findViewById(R.id.listReports);
        shadowOf(reports).performItemClick(0);
        Dialog detail = ShadowDialog.getLatestDialog();
        assertEquals(currency.format(300), ((TextView) detail.findViewById(R.id.textTotal)).getText().toString());
        ListView movements = detail.findViewById(R.id.listDetail);
        shadowOf(movements).performItemClick(1);
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listMenu)).performItemClick(0);
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.editAmount)).setText("150");
        edit.findViewById(R.id.buttonOk).performClick();
        ShadowLooper.idleMainLooper();
        // Editing b from 100 to 150 gives 200 + 150 = 350 in the detail dialog that is still open.
        assertEquals(currency.format(350), ((TextView) detail.findViewById(R.id.textTotal)).getText().toString());
        shadowOf(movements).performItemClick(0);
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listMenu)).performItemClick(1);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        ShadowLooper.idleMainLooper();
        // Deleting a takes its 200 away, leaving 150 + 100 = 250 on the reports screen.
        assertEquals(currency.format(250), balance.getText().toString());
        Cursor rows = db.getCursor("SELECT detail, amount FROM movements WHERE fk_category = " + big);
        rows.moveToFirst();
        assertEquals(1, rows.getCount());
        assertEquals("b 150.0", rows.getString(0) + " " + rows.getDouble(1));
    }

    /** Amounts below one unit still fill the ring: 0.6 and 0.3 of 0.9 sweep 240 and 120 degrees. */
    @Test
    public void graphOfAmountsBelowOne() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        DatabaseV2 db = new DatabaseV2(main);
        if (db.isTableEmpty("projects")) db.insertDefault();
        int project = db.getSelectedProjectPk();
        db.insertMovement(0.6, "-", "a", "2024/03/01", "09:00 am", category(db, "-", 0), project, 0, 0);
        db.insertMovement(0.3, "-", "b", "2024/03/02", "09:00 am", category(db, "-", 1), project, 0, 0);
        // Builds the graph activity straight from an intent. At 0.6 / 0.9 the first slice ends at
        // 240 degrees, so 90 and 230 fall inside it and 250 and 350 fall in the second slice.
        int[] at = ring(new Intent(main, ActivityGraph.class).putExtra("sign", "-"), 90, 230, 250, 350);
        assertNotEquals(Color.WHITE, at[0]);
        assertEquals(at[0], at[1]);
        assertNotEquals(Color.WHITE, at[2]);
        assertNotEquals(at[1], at[2]);
        assertEquals(at[2], at[3]);
    }

    /** Draws the graph and reads the ring's colour at each angle (degrees clockwise from 3 o'clock). */
    private static int[] ring(Intent intent, int... degrees) {
        // visible() attaches the window, so the chart is measured and has a size for the bitmap
        // below.
        ActivityGraph graph = Robolectric.buildActivity(ActivityGraph.class, intent).setup().visible().get();
        View chart = ((ViewGroup) graph.findViewById(android.R.id.content)).getChildAt(0);
        Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        // The ring's top sits 60 pixels below the chart's top and its bottom 15 above the chart's
        // bottom: a height of 475 gives a diameter of 400 and cy = 260.
        int diameter = chart.getHeight() - 15 - 60;
        int cy = 60 + diameter / 2;
        int left = 0;
        while (bitmap.getPixel(left, cy) == Color.WHITE) left++;
        int cx = left + diameter / 2;
        int[] at = new int[degrees.length];
        for (int i = 0; i < degrees.length; i++) {
            double angle = Math.toRadians(degrees[i]);
            // Samples at three quarters of the radius; diameter * 3 / 8 is done in int first, so
            // 400 gives 150. Screen y grows downward, which is why positive angles turn clockwise.
            at[i] = bitmap.getPixel(cx + (int) (diameter * 3 / 8 * Math.cos(angle)), cy + (int) (diameter * 3 / 8 * Math.sin(angle)));
        }
        return at;
    }

    /** Initial balance + income - expense per project, as home, the list's total by filter and reports show it. */
    @Test
    public void balancesAgreeOnHomeListAndReports() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        DatabaseV2 db = new DatabaseV2(main);
        if (db.isTableEmpty("projects")) db.insertDefault();
        int project = db.getSelectedProjectPk();
        // The initial balance of 100.5 goes into home's balance and the reports income, but into
        // none of the list totals.
        db.updateProject(project, db.getSelectedProjectName(), 100.5);
        // Sums of this size with a .5 part cannot be held exactly in a float, so the totals
        // asserted below are reached only with double sums.
        db.insertMovement(123456789, "+", "in", "2024/03/01", "09:00 am", category(db, "+", 0), project, 0, 0);
        db.insertMovement(39, "-", "out", "2024/03/02", "09:00 am", category(db, "-", 0), project, 0, 0);
        // Filed under another project key, so no total includes its 70.
        db.insertMovement(70, "-", "elsewhere", "2024/03/03", "09:00 am", category(db, "-", 0), project + 1, 0, 0);
        db.insertMovement(50, "-", "gone", "2024/03/04", "09:00 am", category(db, "-", 0), project, 0, 0);
        // Once localDelete has run, gone's 50 is in none of the totals below.
        db.localDelete("movements", 1, "detail = 'gone'");
        Currency currency = new Currency(main);

        main.findViewById(R.id.buttonList).performClick();
        ShadowLooper.idleMainLooper();
        // List filters 0, 1 and 2 show the net 123456789 - 39, the income alone and the expenses
        // alone.
        String[] totals = {currency.format(123456750), currency.format(123456789), currency.format(39)};
        for (int filter = 0; filter < 3; filter++) {
            main.findViewById(R.id.spinnerFilter).performClick();
            shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listMenu)).performItemClick(filter);
            assertEquals(totals[filter], ((TextView) main.findViewById(R.id.textTotal)).getText().toString());
        }

        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        // Home adds the initial balance: 100.5 + 123456750 = 123456850.5.
        assertEquals(currency.format(123456850.5), ((TextView) main.findViewById(R.id.textBalanceFinal)).getText().toString());
        main.findViewById(R.id.buttonReports).performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.spinnerFilter).performClick();
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listMenu)).performItemClick(2);
        // Reports filter row 2 shows income with the initial balance, 123456789 + 100.5, and a
        // balance 39 lower that matches home.
        assertEquals(currency.format(123456889.5), ((TextView) main.findViewById(R.id.textIncome)).getText().toString());
        assertEquals(currency.format(123456850.5), ((TextView) main.findViewById(R.id.textBalance)).getText().toString());
    }
}
