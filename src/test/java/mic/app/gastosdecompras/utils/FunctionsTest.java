package mic.app.gastosdecompras.utils;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import mic.app.gastosdecompras.files.DatabaseV2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The date rules a stored movement gets: day, week, fortnight, month, year and its sort key, at month and year edges. */
@RunWith(RobolectricTestRunner.class)
public class FunctionsTest {

    @Test
    public void movementDateColumnsAtMonthEdges() {
        DatabaseV2 db = new DatabaseV2(RuntimeEnvironment.getApplication());
        String[][] cases = {
                // date, time, then day week fortnight month year date_idx
                {"2024/01/15", "11:59 pm", "15 3 1 1 2024 202401152359"},
                {"2024/01/16", "12:05 am", "16 3 2 1 2024 202401160005"},
                {"2024/02/29", "12:05 pm", "29 9 4 2 2024 202402291205"},
                {"2024/12/31", "23:59 hrs", "31 1 24 12 2024 202412312359"},
                {"2025-03-01", "07:00 am", "1 9 5 3 2025 202503010700"},
        };
        for (String[] c : cases) {
            db.insertMovement(1, "-", c[0], c[0], c[1], 1, 1, 0, 0);
            Cursor row = db.getCursor("SELECT day, week, fortnight, month, year, date_idx FROM movements WHERE detail = '" + c[0] + "'");
            row.moveToFirst();
            assertEquals(c[0], c[2], row.getString(0) + " " + row.getString(1) + " " + row.getString(2) + " "
                    + row.getString(3) + " " + row.getString(4) + " " + row.getString(5));
            row.close();
        }
    }
}
