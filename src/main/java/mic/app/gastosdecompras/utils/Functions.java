/*
 * Helpers bound to one Context: reading the private preferences, resolving strings and arrays,
 * parsing and formatting dates and times, and rounding numbers. Dates are read by fixed character
 * positions (year 0-3, month 5-6, day 8-9), so either separator works. Times are read around the
 * first colon. Display helpers re-read the preferences on every call, so a settings change takes
 * effect without building a new Functions.
 */
package mic.app.gastosdecompras.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.files.DatabaseV2;

/**
 * Shared helpers: the "store_values" preferences, resources, toasts, dates, times and numbers.
 * Dates are stored as yyyy/MM/dd (yyyy-MM-dd is read too) and times as "hh:mm am", "hh:mm pm"
 * or, in 24-hour mode, "HH:mm hrs".
 */
public class Functions {

    private final Context context;

    public Functions(Context context) {
        this.context = context;
    }

    /**
     * Fetched on every call; each setting-dependent helper below goes through this method rather
     * than a cached copy.
     */
    public SharedPreferences getSharedPreferences() {
        return context.getSharedPreferences("store_values", Context.MODE_PRIVATE);
    }

    public String getstr(int id) {
        return context.getString(id);
    }

    public String getHeader(int id) {
        return getstr(id).toUpperCase();
    }

    public List<String> getListFromResource(int id) {
        return Arrays.asList(context.getResources().getStringArray(id));
    }

    /**
     * Loads the whole array on each call; an index outside it throws IndexOutOfBoundsException
     * from List.get.
     */
    public String getElementFromResource(int index, int id) {
        return getListFromResource(id).get(index);
    }

    public void toast(int id) {
        Toast.makeText(context, id, Toast.LENGTH_SHORT).show();
    }

    /**
     * 7 gives "07" and 12 gives "12"; values of 100 or more pass through unchanged.
     */
    public String doubleDigit(int number) {
        return (number < 10 ? "0" : "") + number;
    }

    /**
     * Today as yyyy/MM/dd.
     */
    public String getDate() {
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the +1: March is 2 and is written as "03".
        return calendar.get(Calendar.YEAR) + "/" + doubleDigit(calendar.get(Calendar.MONTH) + 1) + "/"
                + doubleDigit(calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Parsing by position: "2024/03/15" gives 2024, 3 and 15. A string shorter than 10 characters
     * throws StringIndexOutOfBoundsException, while non-digits in place become 0 through strToInt.
     */
    public int getYearInteger(String date) {
        return strToInt(date.substring(0, 4));
    }

    public int getMonthInteger(String date) {
        return strToInt(date.substring(5, 7));
    }

    public int getDayInteger(String date) {
        return strToInt(date.substring(8, 10));
    }

    public int getWeekNumber(String date) {
        Calendar calendar = Calendar.getInstance();
        // Week numbering follows the default locale's first-day-of-week rules, so the same date
        // can get a different number under another locale.
        calendar.set(getYearInteger(date), getMonthInteger(date) - 1, getDayInteger(date));
        return calendar.get(Calendar.WEEK_OF_YEAR);
    }

    /**
     * Fortnight of the year, 1 to 24: days 1 to 15 are the first of their month, the rest the second.
     */
    public int getBiWeekInteger(String date) {
        // Example: "2024/03/20" is month 3, day 20, so (3 - 1) * 2 + 2 = 6.
        return (getMonthInteger(date) - 1) * 2 + (getDayInteger(date) <= 15 ? 1 : 2);
    }

    /**
     * Sort key of a movement, also used to find it again: yyyyMMddHHmm of its date and time (the
     * hour in 24-hour form), so the same date and time always give the same key.
     */
    public String getDateIdx(String date, String time) {
        // Example: "2024/03/05" with "02:07 pm" gives 2024, "03", "05", "14", "07", which join to
        // "202403051407".
        return getYearInteger(date) + doubleDigit(getMonthInteger(date)) + doubleDigit(getDayInteger(date))
                + doubleDigit(getHours24(time)) + doubleDigit(getMinutes(time));
    }

    /**
     * The date in the order chosen in the settings ("date_format").
     */
    public String getDateToDisplay(String date) {
        String year = String.valueOf(getYearInteger(date));
        String month = doubleDigit(getMonthInteger(date));
        String day = doubleDigit(getDayInteger(date));
        // Any other stored value, including a missing key, falls through to day-first order.
        switch (getSharedPreferences().getString("date_format", "dd/mm/yyyy")) {
            case "mm/dd/yyyy":
                return month + "/" + day + "/" + year;
            case "yyyy/mm/dd":
                return year + "/" + month + "/" + day;
            default:
                return day + "/" + month + "/" + year;
        }
    }

    /**
     * For example "Monday, 15 March 2024".
     */
    public String getCompleteDate(String date) {
        Calendar calendar = Calendar.getInstance();
        // Only year, month and day are set; the time of day stays at now, which does not change
        // the weekday. DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 indexes week_days
        // from 0, and that array must start with Sunday.
        calendar.set(getYearInteger(date), getMonthInteger(date) - 1, getDayInteger(date));
        return getElementFromResource(calendar.get(Calendar.DAY_OF_WEEK) - 1, R.array.week_days) + ", "
                + getDayInteger(date) + " " + getElementFromResource(getMonthInteger(date) - 1, R.array.months)
                + " " + getYearInteger(date);
    }

    public boolean is24HoursMode() {
        // Only the exact text "24:00 hrs" selects 24-hour mode; a missing key means 12-hour.
        return getSharedPreferences().getString("time_format", "12:00 pm").equals("24:00 hrs");
    }

    /**
     * 0 for am, 1 for pm, as Calendar.AM_PM.
     */
    public int getAmPm(int hourOfDay) {
        return hourOfDay >= 12 ? Calendar.PM : Calendar.AM;
    }

    /**
     * The current time, as getTime(hour, minute, amPm) writes it.
     */
    public String getTime() {
        Calendar calendar = Calendar.getInstance();
        // Calendar.HOUR runs 0 to 11, with noon and midnight both 0, and AM_PM tells them apart.
        return getTime(calendar.get(Calendar.HOUR), calendar.get(Calendar.MINUTE), calendar.get(Calendar.AM_PM));
    }

    /**
     * hour may be 0 to 11 or 0 to 23; amPm decides. Gives "HH:mm hrs" in 24-hour mode, else "hh:mm am"
     * or "hh:mm pm".
     */
    public String getTime(int hour, int minute, int amPm) {
        // Taking the hour modulo 12 lets both input ranges share one path. The 24-hour value is
        // rebuilt as hour12 + amPm * 12: 15 with PM gives 3 + 12 = 15, and 0 with AM gives 0.
        int hour12 = hour % 12;
        if (is24HoursMode()) {
            return doubleDigit(hour12 + amPm * 12) + ":" + doubleDigit(minute) + " hrs";
        }
        // Hour 0 of the 12-hour clock is shown as 12, so midnight is "12:00 am" and noon is "12:00
        // pm".
        return doubleDigit(hour12 == 0 ? 12 : hour12) + ":" + doubleDigit(minute) + (amPm == Calendar.AM ? " am" : " pm");
    }

    /**
     * A stored time of either form in the form the settings choose now.
     */
    public String getTimeToDisplay(String time) {
        // Converting to 24-hour first lets getAmPm choose the half. For "09:30 pm" hour24 is 21
        // and amPm is PM, so 12-hour mode returns "09:30 pm" again and 24-hour mode returns "21:30
        // hrs".
        int hour24 = getHours24(time);
        return getTime(hour24, getMinutes(time), getAmPm(hour24));
    }

    /**
     * The hour as written in the time text.
     */
    public int getHours(String time) {
        // With no colon, indexOf returns -1 and substring throws.
        return strToInt(time.substring(0, time.indexOf(':')));
    }

    public int getMinutes(String time) {
        int colon = time.indexOf(':');
        // Exactly two characters after the colon are read, so "9:05 am" gives 5; fewer than two
        // characters there throws.
        return strToInt(time.substring(colon + 1, colon + 3));
    }

    private int getHours24(String time) {
        int hour = getHours(time);
        if (time.contains("hrs")) return hour;
        // Example: "12:15 am" gives 0, "12:15 pm" gives 12 and "01:15 pm" gives 13.
        return hour % 12 + (time.contains("pm") ? 12 : 0);
    }

    /**
     * Older records hold "h:mm am"; a 7-character time gets its leading zero.
     */
    public String lengthTime7(String time) {
        return time.length() == 7 ? "0" + time : time;
    }

    /**
     * Trims before parsing. Empty or non-numeric text returns 0 instead of throwing, so a caller
     * cannot tell it apart from a real zero.
     */
    public int strToInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public double strToDouble(String value) {
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Rounds to the number of decimals set in "decimal_number"; counts other than 3 to 6 round to
     * two places. '.' is always the separator, so strToDouble reads the result back.
     */
    public String roundDouble(double value) {
        int decimals = getSharedPreferences().getInt("decimal_number", 2);
        // Example: 4 decimals keep the first 6 characters, "#.####". The '#' drops trailing zeros,
        // so 2.5 prints "2.5" and 3.0 prints "3".
        String format = decimals >= 3 && decimals <= 6 ? "#.######".substring(0, 2 + decimals) : "#.##";
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        // Without this the symbols follow the default locale, which may use a comma. The pattern
        // has no grouping, so no thousands separator appears.
        symbols.setDecimalSeparator('.');
        return new DecimalFormat(format, symbols).format(value);
    }

    public String roundString(String value) {
        return roundDouble(strToDouble(value));
    }

    /**
     * The amount as sent to the server: rounded as roundDouble, '.' separated.
     */
    public String decimalFormat(double value) {
        return roundDouble(value);
    }

    /**
     * For example 12.5 gives "12.50 %".
     */
    public String percentDouble(double value) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        // "0.00" always keeps two decimals and at least one integer digit, so 0.5 gives "0.50 %".
        return new DecimalFormat("0.00", symbols).format(value) + " %";
    }

    public boolean isTablet() {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public boolean isLandscape() {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public boolean isTabletLandscape() {
        return isTablet() && isLandscape();
    }

    public String getCurrentProject() {
        return new DatabaseV2(context).getSelectedProjectName();
    }

    /**
     * The store path after "market://" or "http://play.google.com/store/apps/".
     */
    public String getPackageApp() {
        return "details?id=" + context.getPackageName();
    }

    public void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With nothing focused there is no window token to hide the keyboard from, so the call is
        // skipped.
        if (view != null) {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * True only after a purchase the billing screen recorded ("is_pro") or while the subscription
     * row the server sync stored is not finished.
     */
    public boolean hasPlan() {
        // The preference is checked first; the database is opened only when it is false.
        return getSharedPreferences().getBoolean("is_pro", false) || isSubscriptionPaid();
    }

    public boolean isSubscriptionPaid() {
        // Inverts finishSubscription, so any state it does not report as finished counts as paid.
        return !new DatabaseV2(context).finishSubscription();
    }

    /**
     * Builds installed from Huawei's AppGallery use Huawei's ad services.
     */
    public boolean isHuaweiCompilation() {
        // Calling equals on the literal keeps a null installer name, as for an app with no
        // recorded installer, from throwing.
        return "com.huawei.appmarket".equals(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
    }
}
