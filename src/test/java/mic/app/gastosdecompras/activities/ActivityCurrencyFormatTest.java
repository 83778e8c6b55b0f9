/*
 * Walks once through the currency format screen, opened from the settings list. It changes the
 * format, the symbol side, the decimals and the symbol and ISO switches, checks the live example
 * text, picks another currency and leaves. It then reads the saved preferences row and opens a
 * fresh main screen to see the balance in the new format. The welcome click at the start writes
 * the default projects and preferences that the expected strings depend on.
 */
package mic.app.gastosdecompras.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.TestServers;
import mic.app.gastosdecompras.files.DatabaseV2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Settings -> currency format: currency, side, separators, decimals and switches change how amounts show. */
@RunWith(RobolectricTestRunner.class)
public class ActivityCurrencyFormatTest {

    @Test
    public void formatChoicesShowInExampleAndBalance() throws Exception {
        TestServers.start();
        Robolectric.buildActivity(ActivityWelcome.class).setup().get().findViewById(R.id.buttonStart).performClick();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().visible().get();
        main.findViewById(R.id.buttonSettings).performClick();
        // Settings is a fragment added after the click, so the list is awaited before a row is
        // tapped.
        TestServers.waitFor(() -> main.findViewById(R.id.listSettings) != null);
        ((ListView) main.findViewById(R.id.listSettings)).performItemClick(null, 1, 1); // logged out: row 1 is currency
        Intent next = shadowOf(main).getNextStartedActivity();
        ActivityCurrencyFormat activity = Robolectric.buildActivity(ActivityCurrencyFormat.class, next).setup().visible().get();
        assertNull("its own header, no app bar", activity.getSupportActionBar());
        TextView example = activity.findViewById(R.id.textExample);
        // Default example: symbol on the left, comma for thousands, point for decimals, two
        // decimals.
        assertEquals("د.إ 6,785.99", example.getText().toString().trim());

        activity.findViewById(R.id.textFormat2).performClick();
        activity.findViewById(R.id.textPositionRight).performClick();
        activity.findViewById(R.id.spinnerDecimalNum).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listMenu)).performItemClick(null, 2, 2); // "3"
        ((Switch) activity.findViewById(R.id.switchIsoCode)).setChecked(true);
        ((Switch) activity.findViewById(R.id.switchSymbols)).setChecked(false);
        // Row 2 of the decimals menu selects three decimals, which the spinner text then shows.
        assertEquals("3", ((TextView) activity.findViewById(R.id.spinnerDecimalNum)).getText().toString());
        // After these changes the example uses points for thousands, a comma for decimals and
        // three decimals, with the ISO code on the right in place of the symbol.
        assertEquals("6.785,990 AED", example.getText().toString().trim());
        ListView currencies = activity.findViewById(R.id.listView);
        // getView builds the row directly, and clicking that view picks the currency; OK in the
        // confirmation dialog applies it.
        currencies.getAdapter().getView(23, null, currencies).performClick(); // EUR
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();

        // Going back is the step after which the preferences read below must be saved.
        activity.findViewById(R.id.imageGoBack).performClick();
        Cursor cursor = new DatabaseV2(activity).getCursor(
                "SELECT symbol_side, decimal_format, show_symbol, show_iso_code, decimal_number FROM preferences");
        cursor.moveToFirst();
        // Expected values in column order: symbol_side 1, decimal_format 1, show_symbol 0,
        // show_iso_code 1, decimal_number 3, matching the right side, second format, symbol off,
        // ISO on and three decimals chosen above.
        assertEquals("1,1,0,1,3", cursor.getInt(0) + "," + cursor.getInt(1) + "," + cursor.getInt(2) + "," + cursor.getInt(3) + "," + cursor.getInt(4));
        cursor.close();

        ActivityMain again = Robolectric.buildActivity(ActivityMain.class).setup().visible().get();
        TestServers.waitFor(() -> ((TextView) again.findViewById(R.id.textBalanceFinal)).length() > 0);
        // A new main screen reads the stored preferences, so the selected project's balance shows
        // as 5.000,000 EUR.
        assertEquals("5.000,000 EUR", ((TextView) again.findViewById(R.id.textBalanceFinal)).getText().toString().trim());
    }
}
