/*
 * Applies server JSON responses to the local DatabaseV2 store, one method per entity: categories,
 * currencies, movements, preferences, projects, sub users, subscription and user. Each method
 * walks the rows of its JSONArray and inserts or updates local rows. Categories, movements,
 * projects and sub users then delete local rows the response no longer holds. Every method ends by
 * calling the OnFinished callback with true, and SubUserLogin does this through Subscription. The
 * fields tabla, colum and exists are shared scratch state that Categories and Projects overwrite
 * on each call, so calls on one instance must not overlap.
 */
package mic.app.gastosdecompras.json;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdecompras.files.DatabaseV2;
import mic.app.gastosdecompras.utils.Utilities;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Field readers such as getIntArray, getStringArray, getDoubleArray, getInt, getString,
 * getBoolean, getData and getParam come from Services and are used here as they stand.
 */
class DB extends Services {

    private final static String TAG = "DBS";
    private final DatabaseV2 db;
    private final Utilities utilities;
    /**
     * Scratch result of the latest existence lookup, overwritten for each row by Categories and
     * Projects; it carries no meaning between calls.
     */
    private boolean exists = false;
    /**
     * Read once in the constructor, so a subscription changed later in Utilities is not seen by
     * this instance. It is the fallback scope when a response yields fk_subscription 0.
     */
    private final int fk_subscription;
    /**
     * Table and column names set at the start of Categories and Projects and read by their
     * lookups; other methods leave them unchanged.
     */
    private String tabla, colum;

    DB(DatabaseV2 databaseV2, Context context) {
        Log.i(TAG, "DB()");
        db = databaseV2;
        utilities = new Utilities(context);
        fk_subscription = utilities.getFkSubscription();
    }

    /**
     * Upserts categories and then prunes local ones. A row counts as existing if its pk_category
     * is found under fk_s, or if a row with the same sign and category_name is found; either match
     * updates, otherwise the row is inserted.
     */
    void Categories(JSONArray jsonA, final OnFinished finished) {
        Log.i(TAG, "Categories()");
        tabla = "categories";
        colum = "category_name";
        int pk_category, fk_s = 0;
        String category, sign, server_date;
        List<Integer> listServerImportCategories = new ArrayList<>();
        for (int x = 0; x < jsonA.length(); x++) {
            pk_category = getIntArray(jsonA, "pk_category", x);
            fk_s = getIntArray(jsonA, "fk_subscription", x);
            category = getStringArray(jsonA, "category_name", x);
            listServerImportCategories.add(pk_category);
            sign = getStringArray(jsonA, "sign", x);
            int delete = getIntArray(jsonA, "deleted", x);
            server_date = getStringArray(jsonA, "server_date", x);
            // The id check comes first, so a renamed category with a known pk is updated rather
            // than duplicated.
            exists = db.existStringSubscription(tabla, "pk_category", String.valueOf(pk_category), fk_s);
            if (!exists) {
                // The fallback match on sign plus name lets a category created locally under the
                // same name be linked to the server's pk instead of inserted again.
                exists = db.existStringSubscriptionCategories(sign, "category_name", category, fk_s);
                if (!exists) {
                    db.insertCategory(pk_category, category, sign, delete, server_date, fk_s);
                } else {
                    db.setDataServerCategory(pk_category, server_date, category, delete);
                }
            } else {
                db.setDataServerCategory(pk_category, server_date, category, delete);
            }
        }
        // fk_s holds only the last row's value. An empty array, or a last row with 0, falls back
        // to the stored subscription, e.g. rows with 4 then 0 give fk = fk_subscription.
        int fk = fk_s == 0 ? fk_subscription : fk_s;
        List<Integer> listCategoriesServer = db.getListIntegerSubscription("categories", "pk_category", "fk_subscription", fk);
        String parametro = "pk_category";
        // Remove local rows that the server no longer returns
        if (jsonA.length() > 0) {
            // Example: the server returns pks 3 and 5 and the subscription has local rows 3, 5 and
            // 7, so only 7 is deleted.
            for (int i : listCategoriesServer) {
                if (!listServerImportCategories.contains(i)) {
                    db.delete(i, "categories", parametro);
                }
            }
        } else {
            // With an empty response every local row is checked one at a time. A row whose
            // server_date is exactly a single space is kept; any other value, including an empty
            // string, leads to deletion.
            for (int i : listCategoriesServer) {
                String SQL = "SELECT * FROM categories WHERE " + parametro + " = " + i;
                Cursor c = db.getCursor(SQL);
                if (c.moveToFirst()) {
                    if (!db.getString(c, "server_date").equals(" ")) {
                        db.delete(i, "categories", parametro);
                    }
                }
                c.close();
            }
        }
        finished.onFinish(true);
    }

    /**
     * Passes each currency straight to setServerCurrencies; nothing is deleted here, so currencies
     * missing from the response stay.
     */
    void Currencies(JSONArray jsonA, final OnFinished finished) {
        Log.i(TAG, "Currencies()");
        int pk_currency;
        String iso_code, symbol;
        for (int c = 0; c < jsonA.length(); c++) {
            pk_currency = getIntArray(jsonA, "pk_currency", c);
            iso_code = getStringArray(jsonA, "iso_code", c);
            symbol = getStringArray(jsonA, "symbol", c);
            db.setServerCurrencies(pk_currency, iso_code, symbol);
        }
        finished.onFinish(true);
    }

    /**
     * Inserts every movement through insertMovement, then prunes local movements of one user. The
     * user comes from the last row, and when comefromrefresh is set the pruning is limited to
     * pk_project.
     */
    void Movements(JSONArray jsonA, int pk_project, boolean comefromrefresh, final OnFinished finished) {
        Log.i(TAG, "Movements()");
        int pk_movement, fk_category, fk_project, fk_user = 0, fk_sub_user;
        double amount;
        String sign, detail, date, dateIdx, hour, server_date;
        List<Integer> listServerMovementsData = new ArrayList<>();
        for (int y = 0; y < jsonA.length(); y++) {
            pk_movement = getIntArray(jsonA, "pk_movement", y);
            listServerMovementsData.add(pk_movement);
            amount = getDoubleArray(jsonA, "amount", y);
            sign = getStringArray(jsonA, "sign", y);
            detail = getStringArray(jsonA, "detail", y);
            date = getStringArray(jsonA, "date", y);
            hour = getStringArray(jsonA, "hour", y);
            fk_project = getIntArray(jsonA, "fk_project", y);
            fk_category = getIntArray(jsonA, "fk_category", y);
            fk_user = getIntArray(jsonA, "fk_user", y);
            dateIdx = getStringArray(jsonA, "date_idx", y);
            // fk_sub_user is read as text so that null, "null", ":null" and "" can all map to 0
            // before parsing; any other non-numeric text makes parseInt throw.
            String subUserValue = getStringArray(jsonA, "fk_sub_user", y);
            fk_sub_user = 0;
            if (subUserValue != null) {
                if (!subUserValue.equals("null")) {
                    if (!subUserValue.equals(":null")) {
                        if (!subUserValue.equals("")) {
                            fk_sub_user = Integer.parseInt(subUserValue);
                        }
                    }
                }
            }
            server_date = getStringArray(jsonA, "server_date", y);
            db.insertMovement(pk_movement, amount, sign, detail, date, hour, fk_project, fk_category, fk_user, fk_sub_user, server_date, dateIdx);
        }
        // An empty array, or a last row with fk_user 0, leaves 0 here. The owner (getOwner() == 1)
        // then uses its own pk, and other accounts use getFkUser.
        if (fk_user == 0) {
            if (utilities.getOwner() == 1) {
                fk_user = utilities.getPkUser();
            } else {
                fk_user = utilities.getFkUser();
            }
        }
        List<Integer> listMovementsClient = db.getListIntegerSubscription("movements", "pk_movement", "fk_user", fk_user);

        if (comefromrefresh) {
            // On refresh this replaces the user-wide list with one also filtered by pk_project, so
            // movements of other projects are neither compared nor deleted.
            listMovementsClient = db.getListIntegerSubscriptionMovements("movements", "pk_movement", "fk_user", fk_user, pk_project);
        }

        String parametro = "pk_movement";
        if (jsonA.length() > 0) {
            for (int i : listMovementsClient) {
                if (!listServerMovementsData.contains(i)) {
                    db.delete(i, "movements", parametro);
                }
            }
        } else {
            for (int i : listMovementsClient) {
                String SQL = "SELECT * FROM movements WHERE " + parametro + " = " + i;
                Cursor c = db.getCursor(SQL);
                if (c.moveToFirst()) {
                    // Same rule as for categories: only rows with a server_date other than a
                    // single space are removed when the response is empty.
                    if (!db.getString(c, "server_date").equals(" ")) {
                        db.delete(i, "movements", parametro);
                    }
                }
                c.close();
            }
        }

        finished.onFinish(true);
    }

    /**
     * Upserts preferences by pk_preference and deletes nothing.
     */
    void Preferences(JSONArray jsonA, final OnFinished finished) {
        int pk_preference, fk_sub_user, symbol_side, show_symbol, show_isocode, decimal_format,
                decimal_number, date_format, time_format;
        int fk_user;
        String user, sub_user, server_date, SQL;
        for (int m = 0; m < jsonA.length(); m++) {
            pk_preference = getIntArray(jsonA, "pk_preference", m);
            user = getStringArray(jsonA, "fk_user", m);
            // Literal "null" means no user and maps to 0; other text must parse as an int or
            // parseInt throws.
            fk_user = user.equals("null") ? 0 : Integer.parseInt(user);
            sub_user = getStringArray(jsonA, "fk_sub_user", m);
            symbol_side = getIntArray(jsonA, "symbol_side", m);
            show_symbol = getIntArray(jsonA, "show_symbol", m);
            show_isocode = getIntArray(jsonA, "show_isocode", m);
            decimal_format = getIntArray(jsonA, "decimal_format", m);
            decimal_number = getIntArray(jsonA, "decimal_number", m);
            date_format = getIntArray(jsonA, "date_format", m);
            time_format = getIntArray(jsonA, "time_format", m);
            server_date = getStringArray(jsonA, "server_date", m);
            fk_sub_user = sub_user.equals("null") ? 0 : Integer.parseInt(sub_user);
            SQL = "SELECT * FROM preferences WHERE pk_preference = " + pk_preference;
            Cursor c = db.getCursor(SQL);
            if (c.moveToFirst()) {
                // An update writes only the symbol, decimal and server_date fields. fk_user,
                // fk_sub_user, date_format and time_format are stored only when the row is first
                // inserted.
                db.updatePreferences(pk_preference, symbol_side, decimal_format, show_symbol, show_isocode, decimal_number, server_date);
            } else {
                db.insertPreferences(pk_preference, fk_user, fk_sub_user, symbol_side, decimal_format, show_symbol, show_isocode,
                        decimal_number, date_format, time_format, server_date);
            }
            c.close();
        }
        finished.onFinish(true);
    }

    /**
     * Upserts projects and, unless comeFromRefresh is set, prunes local projects of the
     * subscription that the response does not list.
     */
    void Projects(JSONArray jsonA, boolean comeFromRefresh, final OnFinished finished) {
        Log.i(TAG, "Projects()");
        tabla = "projects";
        colum = "pk_project";
        int pk_project, fk_subs = 0, dele;
        double initial_balance;
        String project_name, server_date;
        List<Integer> listProjects = new ArrayList<>();
        for (int x = 0; x < jsonA.length(); x++) {
            pk_project = getIntArray(jsonA, "pk_project", x);
            fk_subs = getIntArray(jsonA, "fk_subscription", x);
            project_name = getStringArray(jsonA, "project_name", x);
            listProjects.add(pk_project);
            // Up to three existence lookups run in turn: colum against the name, pk_project
            // against the id, and project_name against the name. Any hit leads to
            // setDataServerProject, and only when all three miss is the project inserted.
            exists = db.existStringSubscription(tabla, colum, project_name, fk_subs);
            initial_balance = getDoubleArray(jsonA, "initial_balance", x);
            dele = getIntArray(jsonA, "deleted", x);
            server_date = getStringArray(jsonA, "server_date", x);
            if (!exists) {
                exists = db.existStringSubscription(tabla, "pk_project", String.valueOf(pk_project), fk_subs);
                if (!exists) {
                    exists = db.existStringSubscription(tabla, "project_name", project_name, fk_subs);
                    if (!exists) {
                        db.insertProject(pk_project, project_name, dele, initial_balance, server_date, fk_subs);
                    } else {
                        db.setDataServerProject(pk_project, project_name, dele, initial_balance, server_date);
                    }
                } else {
                    db.setDataServerProject(pk_project, project_name, dele, initial_balance, server_date);
                }
            } else {
                db.setDataServerProject(pk_project, project_name, dele, initial_balance, server_date);
            }
        }
        // As in Categories, the scope comes from the last row, with the stored subscription used
        // when it is 0 or the array is empty.
        int fk = fk_subs == 0 ? fk_subscription : fk_subs;
        List<Integer> listProjectsServer = db.getListIntegerSubscription("projects", "pk_project", "fk_subscription", fk);
        String parametro = "pk_project";
        // A refresh skips pruning entirely, so projects absent from the response survive it.
        if (!comeFromRefresh) {
            if (jsonA.length() > 0) {
                for (int i : listProjectsServer) {
                    if (!listProjects.contains(i)) {
                        db.delete(i, "projects", parametro);
                    }
                }
            } else {
                for (int i : listProjectsServer) {
                    String SQL = "SELECT * FROM projects WHERE pk_project=" + i;
                    Cursor c = db.getCursor(SQL);
                    if (c.moveToFirst()) {
                        if (!db.getString(c, "server_date").equals(" ")) {
                            db.delete(i, "projects", parametro);
                        }
                    }
                    c.close();
                }
            }
        }
        finished.onFinish(true);
    }

    /**
     * Stores every sub user through insertSubUser. When comeFrom is false it then prunes the
     * subscription's local sub users that are missing from the response.
     */
    void SubUser(JSONArray jsonA, boolean comeFrom, final OnFinished finished) {
        Log.i(TAG, "SubUser()");
        String sub_user_email, sub_user_password, sub_user_name, server_date;
        // This local fk_subscription shadows the field, so the field is reached through
        // this.fk_subscription below.
        int pk_sub_user, deleted, column_add, column_update, column_delete, fk_subscription = 0, fk_currency;
        List<Integer> listSubUser = new ArrayList<>();
        for (int x = 0; x < jsonA.length(); x++) {
            pk_sub_user = getIntArray(jsonA, "pk_sub_user", x);
            listSubUser.add(pk_sub_user);
            sub_user_email = getStringArray(jsonA, "email", x);
            sub_user_password = getStringArray(jsonA, "password", x);
            sub_user_name = getStringArray(jsonA, "name", x);
            deleted = getIntArray(jsonA, "deleted", x);
            column_add = getIntArray(jsonA, "column_add", x);
            column_update = getIntArray(jsonA, "column_update", x);
            column_delete = getIntArray(jsonA, "column_delete", x);
            fk_subscription = getIntArray(jsonA, "fk_subscription", x);
            server_date = getStringArray(jsonA, "server_date", x);
            fk_currency = getIntArray(jsonA, "fk_currency", x);
            db.insertSubUser(pk_sub_user, sub_user_email, sub_user_password, sub_user_name, deleted,
                    column_add, column_update, column_delete, fk_subscription, server_date, fk_currency);

        }
        // E.g. an empty array keeps the local 0, so pruning uses the instance's stored
        // subscription.
        int fk_s = fk_subscription == 0 ? this.fk_subscription : fk_subscription;
        if (!comeFrom) {
            List<Integer> listSubUserClient = db.getListIntegerSubscription("sub_users", "pk_sub_user", "fk_subscription", fk_s);
            String parametro = "pk_sub_user";
            if (jsonA.length() > 0) {
                for (int i : listSubUserClient) {
                    if (!listSubUser.contains(i)) {
                        db.delete(i, "sub_users", parametro);
                    }
                }
            } else {
                for (int i : listSubUserClient) {
                    String SQL = "SELECT * FROM sub_users WHERE pk_sub_user=" + i;
                    Cursor c = db.getCursor(SQL);
                    if (c.moveToFirst()) {
                        // A sub user never stored on the server has no server_date (or a single
                        // space), and is kept.
                        if (!db.getString(c, "server_date").trim().isEmpty()) {
                            db.delete(i, "sub_users", parametro);
                        }
                    }
                    c.close();
                }
            }
        }
        finished.onFinish(true);

    }

    /**
     * Handles a login response held in one JSONObject, which getData and getParam split into the
     * sub user rows and the subscription rows. The sub users are stored without any pruning.
     */
    void SubUserLogin(JSONObject jsonA, final OnFinished finished) {
        Log.i(TAG, "SubUserLogin()");
        JSONArray subUser = getData(jsonA);
        JSONArray subScription = getParam(jsonA);
        String sub_user_email, sub_user_password, sub_user_name, server_date;
        int pk_sub_user, deleted, column_add, column_update, column_delete, fk_subscription, fk_currency;
        for (int x = 0; x < subUser.length(); x++) {
            pk_sub_user = getIntArray(subUser, "pk_sub_user", x);
            sub_user_email = getStringArray(subUser, "email", x);
            sub_user_password = getStringArray(subUser, "password", x);
            sub_user_name = getStringArray(subUser, "name", x);
            deleted = getIntArray(subUser, "deleted", x);
            column_add = getIntArray(subUser, "column_add", x);
            column_update = getIntArray(subUser, "column_update", x);
            column_delete = getIntArray(subUser, "column_delete", x);
            fk_subscription = getIntArray(subUser, "fk_subscription", x);
            server_date = getStringArray(subUser, "server_date", x);
            fk_currency = getIntArray(subUser, "fk_currency", x);
            db.insertSubUser(pk_sub_user, sub_user_email, sub_user_password, sub_user_name, deleted,
                    column_add, column_update, column_delete, fk_subscription, server_date, fk_currency);

        }
        // The callback is not called here; Subscription calls it, so it still fires once, and null
        // makes the subscription flag false.
        Subscription(subScription, null, finished);
    }

    /**
     * Updates the local subscription from the response. With an empty array nothing is written,
     * but the callback still receives true.
     */
    void Subscription(JSONArray jsonA, JSONObject jsonO, final OnFinished finished) {
        Log.i(TAG, "Subscription()");
        Log.i(TAG, "jsonARray subscription 0 " + jsonA);
        int pk_subscription, fk_user, type;
        String subscription_start, subscription_finish;
        if (jsonA.length() > 0) {
            pk_subscription = getInt(jsonA, "pk_subscription");
            fk_user = getInt(jsonA, "fk_user");
            subscription_start = getString(jsonA, "subscription_start");
            subscription_finish = getString(jsonA, "subscription_finish");
            type = getInt(jsonA, "type");
            // Only a non-null jsonO supplies the last flag through getBoolean; the login path
            // passes null and so always stores false.
            if (jsonO != null) {
                db.setDataServerSubscription(pk_subscription, fk_user, subscription_start, subscription_finish, type, getBoolean(jsonO));
            } else {
                db.setDataServerSubscription(pk_subscription, fk_user, subscription_start, subscription_finish, type, false);
            }
        }
        finished.onFinish(true);
    }

    /**
     * Reads one user from the array and either updates or inserts it locally, matching on email or
     * pk_user.
     */
    void User(JSONArray jsonA, final OnFinished finished) {
        Log.i(TAG, "User()");
        int pk_user, fk_currency;
        String email, name, password, license_number, country_code, city, server_date;
        pk_user = getInt(jsonA, "pk_user");
        email = getString(jsonA, "email");
        name = getString(jsonA, "name");
        password = getString(jsonA, "password");
        license_number = getString(jsonA, "license");
        country_code = getString(jsonA, "country_code");
        city = getString(jsonA, "city");
        server_date = getString(jsonA, "server_date");
        fk_currency = getInt(jsonA, "fk_currency");
        // Escape single quotes so the e-mail cannot alter the query
        String SQL = "SELECT * FROM users WHERE email ='" + String.valueOf(email).replace("'", "''") + "' OR pk_user = " + pk_user;
        Cursor c = db.getCursor(SQL);
        if (c.moveToFirst()) {
            // A match on either column updates only pk_user, email and server_date; name, password
            // and the other fields are written only on insert.
            db.setDataServerUser(pk_user, email, server_date);
        } else {
            // The lambda passed to insertUser does nothing, so this method does not wait for that
            // insert, and the callback below fires right after the call returns.
            db.insertUser(pk_user, email, name, password, license_number, country_code, city, server_date, fk_currency, true, t -> {
            });
        }
        c.close();
        finished.onFinish(true);
    }

}
