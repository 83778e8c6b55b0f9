/*
 * Formats money amounts as text using the user's stored display settings and currency. The
 * constructor first resolves which user row applies: the logged-in owner, a sub-user's parent
 * user, or the local user when nobody is logged in. It then reads the show-symbol and show-ISO
 * flags and loads the ISO code and symbol through setCurrency. Both format methods build a
 * DecimalFormat pattern from the decimal count, separator style and symbol side, pass the value
 * through cleanMinus, and place the ISO code beside the number.
 */
package mic.app.gastosdecompras.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import mic.app.gastosdecompras.files.DatabaseV2;

public class Currency
{
    private static final String TAG = "CURRENCY_CLASS";

    private final Utilities utilities;
    private final DatabaseV2 database;
    private final SharedPreferences preferences;

    /**
     * User key used for the symbol lookup in setIsoCode; it is set by validationLogin, which must
     * run before setCurrency.
     */
    private int pk_user;
    /**
     * Both stay empty when no currency row is found; getSymbol then falls back to the stored
     * preference.
     */
    private String isoCode = "";
    private String symbol = "";

    private final boolean isVisibleIsoCode;
    private final boolean isVisibleSymbol;

    /**
     * Only the symbol uses GRAVITY_LEFT as its test and the ISO code uses GRAVITY_RIGHT, so any
     * other side value puts the symbol on the right and the ISO code on the left.
     */
    private static final int GRAVITY_LEFT = 0;
    private static final int GRAVITY_RIGHT = 1;

    public Currency(Context context)
    {
        this.database = new DatabaseV2(context);
        this.preferences = context.getSharedPreferences("store_values", Context.MODE_PRIVATE);
        this.utilities = new Utilities(context);

        // Must run before setCurrency, because setIsoCode reads pk_user to fetch the symbol.
        validationLogin();

        isVisibleSymbol = showSymbol();
        isVisibleIsoCode = showIsoCode();

        setCurrency();
    }

    // Turns a value that rounds to zero (e.g. "-0") into a plain zero
    private double cleanMinus(double value)
    {
        try
        {
            // Rounding uses the "decimal_number" preference, so -0.001 with 2 decimals becomes
            // "-0".
            String formattedValue = roundDouble(value);

            double doubleValue = Double.parseDouble(formattedValue);

            // Only a value that rounds to zero is replaced, by the unsigned parse, so -0.001
            // returns 0.0 and prints as "0.00" rather than "-0.00".
            if (doubleValue == 0)
            {
                String cleanedValue = formattedValue.replace("-", "");

                doubleValue = Double.parseDouble(cleanedValue);

                return doubleValue;
            }

            // Non-zero results return the original unrounded value; the caller's formatter does
            // the visible rounding.
            return value;
        }
        catch (NumberFormatException ne)
        {
            // On a parse failure the problem is reported and the input passes through unchanged.
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

            crashlytics.recordException(ne);

            return value;
        }
    }

    private String getDecimals(int decimals)
    {
        StringBuilder value = new StringBuilder();

        // Appends decimals + 1 zeros, for example 2 gives "000". The format methods then call
        // setMaximumFractionDigits, which lowers the minimum to match, so exactly 2 digits print.
        for (int i = 0; i <= decimals; i++)
        {
            value.append("0");
        }

        // With 0 decimals the pattern gets "00", and the later maximum of 0 also drops the minimum
        // to 0, so no fraction or separator is printed.
        if (decimals == 0)
        {
            value = new StringBuilder("00");
        }

        return value.toString();
    }

    private int getFkCurrency()
    {
        Log.i(TAG, "getFkCurrency()");

        Cursor cursor;
        int pk = utilities.getPkUser();
        String table = "users";
        String fieldName = "pk_user";

        // A logged sub-user reads its own fk_currency from sub_users, while the owner and the
        // local user read from users.
        if (utilities.isLogged())
        {
            if (!utilities.isOwner())
            {
                pk = utilities.getPkSubUser();
                table = "sub_users";
                fieldName = "pk_sub_user";
            }
        }
        else
        {
            cursor = database.getCursorByPk(0, table, fieldName);

            // When not logged in, the local user is the row with key 0 if it exists, otherwise the
            // highest pk_user.
            pk = cursor.moveToFirst() ? 0 : database.getMax(table, fieldName);
            cursor.close();
        }

        cursor = database.getCursorByPk(pk, table, fieldName);

        if (cursor.moveToFirst())
        {
            int fkCurrency = database.getInteger(cursor, "fk_currency");

            cursor.close();

            return fkCurrency;
        }
        else
        {
            cursor.close();

            // A missing row yields 0, which setCurrency then looks up as a currency key.
            return 0;
        }
    }

    private String getIsoCode()
    {
        return isoCode == null || isoCode.isEmpty() ? "" : this.isoCode;
    }

    private String getSymbol()
    {
        // An empty or null symbol from the database falls back to the "currency_symbol"
        // preference, which defaults to "".
        return symbol == null || symbol.isEmpty() ? preferences.getString("currency_symbol", "") : this.symbol;
    }

    private String roundDouble(double value)
    {
        int numberDecimals = preferences.getInt("decimal_number", 2);

        String format = "#.##";

        // Settings 3 to 6 widen the pattern, and any other value, including 0 and 1, keeps two
        // optional decimals.
        switch (numberDecimals)
        {
            case 3:
            {
                format = "#.###";
                break;
            }
            case 4:
            {
                format = "#.####";
                break;
            }
            case 5:
            {
                format = "#.#####";
                break;
            }
            case 6:
            {
                format = "#.######";
            }
        }

        // The separator is forced to '.' so that Double.parseDouble in cleanMinus can read the
        // result.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');

        DecimalFormat formatter = new DecimalFormat(format, symbols);

        return formatter.format(value);
    }

    private void setCurrency()
    {
        Log.i(TAG, "setCurrency(): " + getFkCurrency());

        // getFkCurrency is called twice, once for the log line and once here, and each call
        // queries the database.
        final Cursor cursor = database.getCursorByPk(getFkCurrency(), "currencies", "pk_currency");

        if (cursor.moveToFirst())
        {
            setIsoCode(database.getString(cursor, "iso_code"));
        }

        cursor.close();
    }

    private void setIsoCode(String isoCode)
    {
        this.isoCode = isoCode;

        // The symbol is looked up by pk_user, while the ISO code comes from the currency key of
        // the row picked in getFkCurrency.
        setSymbol(database.getCurrency(pk_user, "symbol"));
    }

    private void setSymbol(String symbol)
    {
        this.symbol = symbol;
    }

    private boolean showIsoCode()
    {
        return utilities.getShowIsoCode() == 1;
    }

    private boolean showSymbol()
    {
        return utilities.getShowSymbol() == 1;
    }

    private void validationLogin()
    {
        if (utilities.isLogged())
        {
            if (utilities.isOwner())
            {
                pk_user = utilities.getPkUser();
            }
            else
            {
                pk_user = utilities.getFkUser();
            }
        }
        else
        {
            // Same choice of local user as in getFkCurrency: key 0 if present, else the maximum
            // key.
            final Cursor cursor = database.getCursorByPk(0, "users", "pk_user");

            if (cursor.moveToFirst())
            {
                pk_user = 0;
            }
            else
            {
                pk_user = database.getMax("users", "pk_user");
            }
            cursor.close();
        }
    }

    public String format(double value)
    {
        String format;

        // This overload takes its decimal count from getDecimal_number, while the three-argument
        // overload uses getDecimals.
        int numberDecimals = utilities.getDecimal_number();
        int separatorStyle = utilities.getFormat();
        int gravity = utilities.getSymbolSide();

        String currencySymbol = getSymbol();
        String currencyIsoCode = getIsoCode();

        DecimalFormatSymbols decimalFormatSymbol = new DecimalFormatSymbols();

        int thousandsSeparator = ',';
        int fractionSeparator = '.';

        // Style 1 swaps the separators, so 1234.5 prints as "1.234,50"; every other style gives
        // "1,234.50".
        switch (separatorStyle)
        {
            case 1:
            {
                thousandsSeparator = '.';
                fractionSeparator = ',';
                break;
            }
            default:
        }

        format = "#,##0." + getDecimals(numberDecimals);

        if (isVisibleSymbol)
        {
            decimalFormatSymbol.setCurrencySymbol(currencySymbol);
            // With the symbol "$" on the left, 1234.5 prints as "$ 1,234.50", and on the right as
            // "1,234.50 $".
            format = gravity == GRAVITY_LEFT ? "¤ #,##0." + getDecimals(numberDecimals) : "#,##0." + getDecimals(numberDecimals) + " ¤";
        }

        decimalFormatSymbol.setGroupingSeparator((char) thousandsSeparator);
        decimalFormatSymbol.setDecimalSeparator((char) fractionSeparator);
        // Patterns with ¤ use the monetary separators, so they have to match the plain ones.
        decimalFormatSymbol.setMonetaryDecimalSeparator((char) fractionSeparator);
        // Android 14 added this separator; earlier ones group money with the plain one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            decimalFormatSymbol.setMonetaryGroupingSeparator((char) thousandsSeparator);

        final DecimalFormat formatter = new DecimalFormat(format, decimalFormatSymbol);
        // Lowers the pattern's minimum fraction digits to this count as well; see getDecimals.
        formatter.setMaximumFractionDigits(numberDecimals);

        double currencyValue = cleanMinus(value);

        String formattedValue = formatter.format(currencyValue);

        if (isVisibleIsoCode)
        {
            // The ISO code is added to whatever the symbol step produced. With both shown and the
            // side set to left, the result is "USD $ 1,234.50", where "USD" and "$" are example
            // values.
            formattedValue = gravity == GRAVITY_RIGHT ? formatter.format(currencyValue) + " " + currencyIsoCode : currencyIsoCode + " " + formatter.format(currencyValue);
        }

        return formattedValue;
    }

    /**
     * Uses the given ISO code and symbol instead of the loaded ones. The symbol still appears only
     * when the stored show-symbol flag is on, and the ISO code is always added.
     */
    public String format(double value, String isoCode, String symbol)
    {
        String format;

        int numberDecimals = utilities.getDecimals();
        int separatorStyle = utilities.getFormat();
        int gravity = utilities.getSymbolSide();

        DecimalFormatSymbols decimalFormatSymbol = new DecimalFormatSymbols();

        int thousandsSeparator = ',';
        int fractionSeparator = '.';

        switch (separatorStyle)
        {
            case 1:
            {
                thousandsSeparator = '.';
                fractionSeparator = ',';
                break;
            }
            default:
        }

        format = "#,##0." + getDecimals(numberDecimals);

        if (isVisibleSymbol)
        {
            decimalFormatSymbol.setCurrencySymbol(symbol);
            format = gravity == GRAVITY_LEFT ? "¤ #,##0." + getDecimals(numberDecimals) : "#,##0." + getDecimals(numberDecimals) + " ¤";
        }

        decimalFormatSymbol.setGroupingSeparator((char) thousandsSeparator);
        decimalFormatSymbol.setDecimalSeparator((char) fractionSeparator);
        decimalFormatSymbol.setMonetaryDecimalSeparator((char) fractionSeparator);
        // Android 14 added this separator; earlier ones group money with the plain one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            decimalFormatSymbol.setMonetaryGroupingSeparator((char) thousandsSeparator);

        final DecimalFormat formatter = new DecimalFormat(format, decimalFormatSymbol);
        formatter.setMaximumFractionDigits(numberDecimals);

        double currencyValue = cleanMinus(value);

        // Unlike the one-argument overload, this ignores isVisibleIsoCode and uses the same side
        // rule: right only for GRAVITY_RIGHT.
        return gravity == GRAVITY_RIGHT ? formatter.format(currencyValue) + " " + isoCode : isoCode + " " + formatter.format(currencyValue);
    }

    public boolean isCurrencyHidden()
    {
        // True only when both the symbol and the ISO code flags are off.
        return !isVisibleIsoCode && !isVisibleSymbol;
    }
}
