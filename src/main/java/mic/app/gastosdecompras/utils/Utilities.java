/*
 * Loads the signed-in account's display preferences and identity once, in the constructor, and
 * exposes them through getters. The constructor reads user ids from the "store_values"
 * SharedPreferences and fetches the matching preferences row through DatabaseV2. It copies that
 * row's numeric settings back into SharedPreferences and also stores readable date and time
 * pattern strings. It then resolves the subscription id from the subscriptions table, going
 * through the parent user for a sub-user. The format setters update both the field and
 * SharedPreferences with apply(), while the id, email, owner, finish and subscription setters only
 * change the field.
 */
package mic.app.gastosdecompras.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import mic.app.gastosdecompras.files.DatabaseV2;

public class Utilities {

    /**
     * Private "store_values" file; the constructor reads ids and flags from it, and the format
     * setters write back to it.
     */
    private final SharedPreferences preferences;

    private int pk_user;
    private int pk_sub_user;
    private int fk_user;
    private int owner;
    private int finish;
    private String email;
    private int fk_subscription;
    private int decimal_format;
    private int decimal_number;
    private int symbol_side;
    private int show_symbol;
    private int show_iso_code;
    private int show_decimal;
    private int date_format;
    private int time_format;

    /**
     * Missing ids default to 0, which the rest of the class treats as "no such user", for example
     * in isLogged.
     */
    public Utilities(Context context) {
        preferences = context.getSharedPreferences("store_values", Context.MODE_PRIVATE);
        DatabaseV2 db = new DatabaseV2(context);
        pk_user = preferences.getInt("pk_user", 0);
        setPkUser(pk_user);
        pk_sub_user = preferences.getInt("pk_sub_user", 0);
        setPkSubUser(pk_sub_user);
        Cursor cursor;
        // A main user's own row is matched on fk_user together with fk_sub_user = 0, so rows
        // belonging to that user's sub-users are excluded; a sub-user's row is found by
        // fk_sub_user alone.
        if (pk_sub_user == 0) {
            cursor = db.getCursor("SELECT * FROM preferences WHERE fk_user= "+ pk_user +" AND fk_sub_user= "+ pk_sub_user);
        } else {
            cursor = db.getCursorByPk(pk_sub_user, "preferences", "fk_sub_user");
        }
        // With no matching row, every format field keeps its default of 0, and the setters below
        // store those zeros.
        if (cursor.moveToFirst()) {
            symbol_side = db.getInteger(cursor, "symbol_side");
            show_symbol = db.getInteger(cursor, "show_symbol");
            show_iso_code = db.getInteger(cursor, "show_iso_code");
            decimal_format = db.getInteger(cursor, "decimal_format");
            decimal_number = db.getInteger(cursor, "decimal_number");
            date_format = db.getInteger(cursor, "date_format");
            time_format = db.getInteger(cursor, "time_format");
            String date_str;
            // The code maps to a pattern: 2 gives "mm/dd/yyyy", 3 gives "yyyy/mm/dd", and any
            // other value, including 0 or 1, gives "dd/mm/yyyy". For example, date_format 3 stores
            // "yyyy/mm/dd" under "date_format".
            if (date_format == 2) {
                date_str = "mm/dd/yyyy";
            } else if (date_format == 3) {
                date_str = "yyyy/mm/dd";
            } else {
                date_str = "dd/mm/yyyy";
            }
            String time_str;
            // Only code 2 selects the 24-hour sample; every other value gives the 12-hour one.
            if (time_format == 2) {
                time_str = "24:00 hrs";
            } else {
                time_str = "12:00 pm";
            }

            preferences.edit().putInt("symbol_side", symbol_side).apply();
            preferences.edit().putInt("show_symbol", show_symbol).apply();
            preferences.edit().putInt("show_iso_code", show_iso_code).apply();
            preferences.edit().putInt("decimal_format", decimal_format).apply();
            preferences.edit().putInt("decimal_number", decimal_number).apply();
            // The numeric codes use the "_num" keys because "date_format" and "time_format" hold
            // the pattern strings written below, so each key keeps a single type.
            preferences.edit().putInt("date_format_num", date_format).apply();
            preferences.edit().putInt("time_format_num", time_format).apply();

            preferences.edit().putString("date_format", date_str).apply();
            preferences.edit().putString("time_format", time_str).apply();
        }
        cursor.close();

        setSymbolSide(symbol_side);
        setShowSymbol(show_symbol);
        setShowIsoCode(show_iso_code);
        setDecimal(decimal_format);
        setShowDecimal(show_decimal);
        setDecimalNumber(decimal_number);
        setDateFormat(date_format);
        setTimeFormat(time_format);

        Cursor c;
        // This branch runs only when both ids are 0, so the lookups below search for id 0.
        if (!isLogged()) {
            email = preferences.getString("email", "");
            owner = preferences.getInt("owner", 0);
            finish = preferences.getInt("finish", 0);
            setFinish(finish);
            setOwner(owner);
            if (db.getCursorByPk(pk_user, "users", "pk_user").moveToFirst()) {
                setPkUser(pk_user);
                c = db.getCursorByPk(pk_user, "subscriptions", "fk_user");
                if (c.moveToFirst()) {
                    setSubscription(db.getInteger(c, "pk_subscription"));
                }
            } else {
                c = db.getCursorByPk(pk_sub_user, "sub_users", "pk_sub_user");
                if (c.moveToFirst()) {
                    // A sub-user has no subscription of its own; the lookup uses the parent's
                    // fk_user read from preferences.
                    fk_user = preferences.getInt("fk_user", 0);
                    c = db.getCursorByPk(fk_user, "subscriptions", "fk_user");
                    setSubscription(db.getInteger(c, "pk_subscription"));
                    setFkUser(fk_user);
                    setPkSubUser(pk_sub_user);
                }
            }
        } else {
            email = preferences.getString("email", "");
            owner = preferences.getInt("owner", 0);
            finish = preferences.getInt("finish", 0);
            setEmail(email);
            setFinish(finish);
            setOwner(owner);
            // A sub-user resolves the subscription through fk_user and a main user through
            // pk_user; when no row is found, fk_subscription stays 0.
            if (pk_sub_user > 0) {
                fk_user = preferences.getInt("fk_user", 0);
                setFkUser(fk_user);
                c = db.getCursorByPk(fk_user, "subscriptions", "fk_user");
                if (c.moveToFirst()) {
                    setSubscription(db.getInteger(c, "pk_subscription"));
                }
            } else {
                c = db.getCursorByPk(pk_user, "subscriptions", "fk_user");
                if (c.moveToFirst()) {
                    setSubscription(db.getInteger(c, "pk_subscription"));
                }
            }
        }

        c.close();
    }

    public int getDecimal_number() {
        return decimal_number;
    }

    /**
     * Returns the same digit count as getDecimal_number.
     */
    public int getDecimals() {
        return decimal_number;
    }

    public String getEmail() {
        return email;
    }

    public int getFinish() {
        return finish;
    }

    private void setFinish(int finish) {
        this.finish = finish;
    }

    public int getFkSubscription() {
        return fk_subscription;
    }

    public int getFkUser() {
        return fk_user;
    }

    public void setFkUser(int fk_user) {
        this.fk_user = fk_user;
    }

    /**
     * Returns the decimal format code, not the number of digits, which comes from getDecimals.
     */
    public int getFormat() {
        return decimal_format;
    }

    public int getOwner() {
        return owner;
    }

    private void setOwner(int owner) {
        this.owner = owner;
    }

    public int getPkSubUser() {
        return pk_sub_user;
    }

    public void setPkSubUser(int pk_sub_user) {
        this.pk_sub_user = pk_sub_user;
    }

    public int getPkUser() {
        return pk_user;
    }

    public int getShowIsoCode() {
        return show_iso_code;
    }

    public int getShowSymbol() {
        return show_symbol;
    }

    public int getSymbolSide() {
        return symbol_side;
    }

    /**
     * Either id being positive counts as logged in, since a missing id reads as 0.
     */
    public boolean isLogged() {
        return getPkUser() > 0 || getPkSubUser() > 0;
    }

    /**
     * Only the exact value 1 marks an owner; the default of 0 and any other value do not.
     */
    public boolean isOwner() {
        return getOwner() == 1;
    }

    /**
     * Only the numeric code changes; the pattern string that the constructor stored under
     * "date_format" stays as it was.
     */
    public void setDateFormat(int num) {
        preferences.edit().putInt("date_format_num", num).apply();
        date_format = num;
    }

    public void setDecimal(int num) {
        decimal_format = num;
        preferences.edit().putInt("decimal_format", num).apply();
    }

    private void setShowDecimal(int num) {
        show_decimal = num;
        preferences.edit().putInt("show_decimal", num).apply();
    }

    public void setDecimalNumber(int num) {
        decimal_number = num;
        preferences.edit().putInt("decimal_number", num).apply();
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPkUser(int pk) {
        this.pk_user = pk;
    }

    /**
     * Holds a pk_subscription id in memory only, and getFkSubscription returns it.
     */
    public void setSubscription(int num) {
        fk_subscription = num;
    }

    public void setShowIsoCode(int show_iso_code) {
        this.show_iso_code = show_iso_code;
        preferences.edit().putInt("show_iso_code", show_iso_code).apply();
    }

    public void setShowSymbol(int show_symbol) {
        this.show_symbol = show_symbol;
        preferences.edit().putInt("show_symbol", show_symbol).apply();
    }

    public void setSymbolSide(int symbol_side) {
        this.symbol_side = symbol_side;
        preferences.edit().putInt("symbol_side", symbol_side).apply();
    }

    /**
     * Like setDateFormat, this leaves the "time_format" pattern string unchanged.
     */
    public void setTimeFormat(int num) {
        preferences.edit().putInt("time_format_num", num).apply();
        time_format = num;
    }

}
