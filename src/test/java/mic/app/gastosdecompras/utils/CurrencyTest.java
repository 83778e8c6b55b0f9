package mic.app.gastosdecompras.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import mic.app.gastosdecompras.files.DatabaseV2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How amounts are rounded and shown for each currency setting of the preferences row. */
@RunWith(RobolectricTestRunner.class)
public class CurrencyTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final DatabaseV2 database = new DatabaseV2(context);

    @Test
    public void separatorsDecimalsSymbolSideAndIso() {
        database.setServerCurrencies(7, "EUR", "€");
        database.insertUser(0, "", "", "", "", "", "", " ", 7, true, result -> { });
        database.insertPreferences(0, 0, 0, 0, 1, 0, 2, 0, 0);

        assertEquals("€ 1,234.50", shown(0, 0, 1, 0, 2, 1234.5));
        assertEquals("1.234,500 €", shown(1, 1, 1, 0, 3, 1234.5));
        assertEquals("EUR 1,234.50", shown(0, 0, 0, 1, 2, 1234.5));
        assertEquals("1,234.50 EUR", shown(1, 0, 0, 1, 2, 1234.5));
        assertEquals("1,235", shown(0, 0, 0, 0, 0, 1234.6));
        // A value that rounds to zero at the chosen count loses its minus sign; one that does not keeps it.
        assertEquals("0.000", shown(0, 0, 0, 0, 3, -0.0004));
        assertEquals("-0.001", shown(0, 0, 0, 0, 3, -0.001));
        assertEquals("0.0000", shown(0, 0, 0, 0, 4, 0));
        assertEquals("1.2346", new Functions(context).roundDouble(1.23456));
    }

    private String shown(int side, int format, int symbol, int iso, int decimals, double value) {
        database.updatePreferences(0, side, format, symbol, iso, decimals);
        return new Currency(context).format(value);
    }
}
