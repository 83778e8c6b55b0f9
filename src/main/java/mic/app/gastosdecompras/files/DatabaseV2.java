/*
 * Keeps a local SQLite store of projects, income and expense categories, signed money movements,
 * currencies, preferences, users, sub-users and subscriptions, and keeps it in step with a remote
 * account. Local edits write the row and, when the subscription id from Utilities is above zero,
 * pass the change on through Insert, Update, Delete or Activate. Server rows arrive through
 * setDataServer* and the server-valued insert overloads, which first move any local row holding
 * the server's key to a fresh key. verifyLogin tries local users, then local sub-users, then the
 * server, and stores account ids in shared preferences. Rows with fk_subscription 0 predate any
 * subscription, and changeSubscriptionData merges them in.
 */
package mic.app.gastosdecompras.files;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.json.Activate;
import mic.app.gastosdecompras.json.Delete;
import mic.app.gastosdecompras.json.Insert;
import mic.app.gastosdecompras.json.Services;
import mic.app.gastosdecompras.json.Sync;
import mic.app.gastosdecompras.json.Update;
import mic.app.gastosdecompras.models.ModelCategory;
import mic.app.gastosdecompras.models.ModelCurrencies;
import mic.app.gastosdecompras.models.ModelProjectSelector;
import mic.app.gastosdecompras.models.ModelSubuser;
import mic.app.gastosdecompras.utils.Functions;
import mic.app.gastosdecompras.utils.NetworkState;
import mic.app.gastosdecompras.utils.Utilities;

public class DatabaseV2 extends SQLiteOpenHelper {

    private static final String TAG = "DATABASE_V2";
    /**
     * Every table is created with IF NOT EXISTS, so onCreate can run again on an existing database
     * without failing. onUpgrade and reset both depend on that.
     */
    private static final String CREATE = "CREATE TABLE IF NOT EXISTS ";
    /**
     * Opens the column list with the local autoincrement key and a trailing comma, so it must sit
     * right after the table name and be followed by the first domain column. The domain keys
     * (pk_category, pk_project and so on) are separate columns that can carry server-assigned
     * values.
     */
    private static final String PRIMARY_KEY = " (_id INTEGER PRIMARY KEY AUTOINCREMENT,";
    private final Context context;
    private final SharedPreferences preferences;
    private final Functions functions;
    /**
     * Category pks found to be duplicates by processCategoryDuplicateName. changeDataCategories
     * deletes them after its loop. Entries are only ever added, so they build up for the life of
     * this helper instance.
     */
    private final List<Integer> listCategoriesToDelete = new ArrayList<>();
    /**
     * Project pks found to be duplicates by processProjectDuplicateName. changeDataProjects
     * deletes them after its loop. Like the category list, it only grows for the life of the
     * instance.
     */
    private final List<Integer> listProjectsToDelete = new ArrayList<>();

    public DatabaseV2(Context context) {
        // The database file is named "database" at schema version 12. Raising the number makes
        // SQLiteOpenHelper call onUpgrade, which only creates tables that are missing.
        super(context, "database", null, 12);
        this.context = context;
        functions = new Functions(context);
        // The SharedPreferences come from Functions. The login methods write pk_user, email, owner
        // and related keys here, and Utilities later reads them back as the current account.
        preferences = functions.getSharedPreferences();
    }

    private void addCurrency(String isoCode, String symbol) {
        // getMaxPk returns one more than the larger of pk_currency and _id. On an empty table both
        // maxima read as 0, so the first currency gets 1, the next 2, and so on, in call order.
        int pk = getMaxPk("currencies", "pk_currency");
        ContentValues values = new ContentValues();
        values.put("pk_currency", pk);
        values.put("iso_code", isoCode);
        values.put("symbol", symbol);
        insertValues("currencies", values);
    }

    /**
     * Moves pre-subscription categories (fk_subscription 0) into the current subscription. It
     * walks one row per distinct name, GROUP BY collapsing repeats, and counts how many default or
     * subscription rows share that name. Sign is not part of the match, so an income and an
     * expense category with the same name count as duplicates.
     */
    private void changeDataCategories() {
        Log.i(TAG, "changeDataCategory()");
        SQLiteDatabase database = getWritableDatabase();
        String SQL = "SELECT * FROM categories " +
                "WHERE fk_subscription = 0 " +
                "OR fk_subscription = " + getFkSubscription() +
                " GROUP BY category_name";
        @SuppressLint("Recycle") Cursor cursor = getCursor(SQL);
        while (cursor.moveToNext()) {
            String name = getString(cursor, "category_name");
            Cursor cursor2 = getCursor("SELECT * FROM categories " +
                    "WHERE category_name = ? AND " +
                    "(fk_subscription = " + getFkSubscription() +
                    " OR fk_subscription = 0)", new String[]{name});
            cursor2.moveToFirst();
            // Exactly one row with this name: the row is re-tagged with the current subscription
            // if it was a default row. If it already belonged to the subscription, the UPDATE
            // matches nothing.
            if (cursor2.getCount() == 1) {
                database.execSQL("UPDATE categories " +
                        "SET fk_subscription = " + getFkSubscription() +
                        " WHERE fk_subscription = 0 AND category_name = ?", new Object[]{name});
            } else if (cursor2.getCount() >= 2) {
                processCategoryDuplicateName(database, name);
            }
            cursor2.close();
        }
        // Queued rows are removed only after every name has been processed, once their movements
        // already point at the surviving pk. The delete uses pk_category alone, without the
        // subscription id.
        if (listCategoriesToDelete.size() > 0) for (int i : listCategoriesToDelete) {
            String where = "pk_category = ";
            database.delete("categories", where + i, null);
        }
        cursor.close();
    }

    /**
     * Gives movements with fk_user 0 an owner. The default statement is the sub-user form: fk_user
     * becomes the subscription owner from getFkUser and fk_sub_user becomes the sub-user's pk.
     * When getPkUser is above zero the account is an owner and only fk_user is set. For example,
     * owner 7 sets fk_user = 7, while a sub-user 5 of owner 3 sets fk_user = 3 and fk_sub_user =
     * 5.
     */
    private void changeDataMovements() {
        Log.i(TAG, "changeMovements()");
        SQLiteDatabase database = getWritableDatabase();
        Utilities utilities = new Utilities(context);
        String sql = "UPDATE movements " +
                "SET fk_user = " + utilities.getFkUser() +
                ", fk_sub_user = " + utilities.getPkSubUser() +
                " WHERE fk_user = '0'";
        String sql2 = "UPDATE movements " +
                "SET fk_user = " + utilities.getPkUser()
                + " WHERE fk_user=0";
        if (utilities.getPkUser() > 0) sql = sql2;
        database.execSQL(sql);
    }

    /**
     * Project version of changeDataCategories. Each distinct project name found among default and
     * current-subscription rows is either re-tagged to the subscription (one row) or de-duplicated
     * by processProjectDuplicateName (two or more). The queued pks are deleted at the end.
     */
    private void changeDataProjects() {
        Log.i(TAG, "changeDataProjects()");
        SQLiteDatabase database = getWritableDatabase();
        String SQL = "SELECT * FROM projects " +
                "WHERE fk_subscription = 0 " +
                "OR fk_subscription = " + getFkSubscription() +
                " GROUP BY project_name";
        @SuppressLint("Recycle") Cursor cursor = getCursor(SQL);
        while (cursor.moveToNext()) {
            String name = getString(cursor, "project_name");
            Cursor cursor2 = getCursor("SELECT * FROM projects " +
                    "WHERE project_name = ? AND " +
                    "(fk_subscription = " + getFkSubscription() +
                    " OR fk_subscription = 0)", new String[]{name});
            cursor2.moveToFirst();
            if (cursor2.getCount() == 1) {
                database.execSQL("UPDATE projects " +
                        "SET fk_subscription = " + getFkSubscription() +
                        " WHERE fk_subscription = 0 AND project_name = ?", new Object[]{name});
            } else if (cursor2.getCount() >= 2) {
                processProjectDuplicateName(database, name);
            }
            cursor2.close();
        }
        // Deleting after the loop keeps a project row alive until processProjectDuplicateName has
        // moved its movements to the surviving pk.
        if (listProjectsToDelete.size() > 0) for (int i : listProjectsToDelete) {
            String where = "pk_project = ";
            database.delete("projects", where + i, null);
        }
        cursor.close();
    }

    /**
     * Categories carry a server-side pk_category and a sign ('+' income, '-' expense). deleted is
     * a soft-delete flag that reads filter on. server_date holds a single space until the server
     * confirms the row, and the duplicate merge tells unconfirmed rows apart by that value.
     */
    private void createTableCategories(SQLiteDatabase db) {
        Log.i(TAG, "createTableCategories()");
        String sql = CREATE + "categories " +
                PRIMARY_KEY +
                " pk_category INT, " +
                "category_name TEXT, " +
                "sign TEXT, " +
                "server_date TEXT, " +
                "deleted INT, " +
                "fk_subscription INT, " +
                "local_update INT" +
                ")";
        db.execSQL(sql);
    }

    /**
     * Besides the raw date and time, a movement stores day, week, fortnight, month and year
     * derived by Functions, plus date_idx. date_idx is the sort key for listings and the match key
     * used when syncing and de-duplicating. local_delete marks rows hidden from sums and lists
     * until deleteWhereLocalDelete purges them.
     */
    private void createTableMovements(SQLiteDatabase db) {
        Log.i(TAG, "createTableMovements()");
        String sql = CREATE +
                "movements " +
                PRIMARY_KEY + "pk_movement INT, " +
                "amount REAL, " +
                " sign TEXT, " +
                "detail TEXT, " +
                "date_idx TEXT, " +
                "date TEXT, " +
                "time TEXT, " +
                "day TEXT, " +
                "week TEXT, " +
                "fortnight TEXT, " +
                "month TEXT, " +
                "year TEXT, " +
                "fk_project INT, " +
                "fk_category INT, " +
                "fk_user INT, " +
                "fk_sub_user INT, " +
                "server_date TEXT, " +
                "local_update INT," +
                " local_delete INT" +
                ")";
        db.execSQL(sql);
    }

    /**
     * selected marks the project the app is showing. setSelectedProject keeps it at 1 on one row
     * and 0 on all others. initial_balance is the starting amount returned by getInitialBalance.
     */
    private void createTableProjects(SQLiteDatabase db) {
        Log.i(TAG, "createTableProjects()");
        String sql = CREATE + "projects " +
                PRIMARY_KEY + "pk_project INT, " +
                "project_name TEXT, " +
                "initial_balance REAL, " +
                "server_date TEXT, " +
                "deleted INT, " +
                "selected INT, " +
                "fk_subscription INT, " +
                "local_update INT" +
                ")";
        db.execSQL(sql);
    }

    private void deleteTableCategoriesSubscription(SQLiteDatabase db, int pk, boolean reset) {
        // pk 0 stands for local, pre-subscription data, so those rows are removed only when reset
        // is true. Any nonzero subscription id is always deleted.
        if (pk != 0 || reset) {
            String SQL = "DELETE FROM categories " +
                    "WHERE fk_subscription = " + pk;
            db.execSQL(SQL);
        }
    }

    /**
     * Movements have no subscription column, so they are found through the projects of that
     * subscription. This must run before deleteTableProjectSubscription, because once the project
     * rows are gone the movements can no longer be found.
     */
    private void deleteTableMovementsSubscription(SQLiteDatabase db, int pk, boolean reset) {
        if (pk != 0 || reset) {
            String SQL = "SELECT * FROM projects " +
                    "WHERE fk_subscription = " + pk;
            @SuppressLint("Recycle") Cursor cursor = getCursor(SQL);
            while (cursor.moveToNext()) {
                String where = "DELETE FROM movements " +
                        "WHERE fk_project = ";
                db.execSQL(where +
                        getInteger(cursor, "pk_project"));
            }
            cursor.close();
        }
    }

    private void deleteTableProjectSubscription(SQLiteDatabase db, int pk, boolean reset) {
        if (pk != 0 || reset) {
            String SQL = "DELETE FROM projects " +
                    "WHERE fk_subscription= " + pk;
            db.execSQL(SQL);
        }
    }

    private void deleteTableSubUsersSubscription(SQLiteDatabase db, int pk, boolean reset) {
        if (pk != 0 || reset) {
            String SQL = "Delete FROM sub_users " +
                    "WHERE fk_subscription= " + pk;
            db.execSQL(SQL);
        }
    }

    /**
     * Finds the owning user through the subscription row and deletes that user. It has to run
     * before the subscription row itself is deleted.
     */
    private void deleteTableUsersSubscription(SQLiteDatabase db, int pk, boolean reset) {
        if (pk != 0 || reset) {
            Cursor cursor = getCursor("SELECT * FROM subscriptions " +
                    "WHERE pk_subscription=" + pk);
            if (cursor.moveToFirst()) {
                int fk = getInteger(cursor, "fk_user");
                String SQL = "DELETE FROM users " +
                        "WHERE pk_user=" + fk;
                db.execSQL(SQL);
            }
            cursor.close();
        }
    }

    /**
     * Matches on both email and password as bound arguments. The caller positions and closes the
     * returned cursor.
     */
    @SuppressLint("Recycle")
    private Cursor getCursorLogin(String table, String user, String password) {
        String SQL =
                "SELECT * " +
                        "FROM " + table +
                        " WHERE email = ?" +
                        " AND password = ?";
        return getWritableDatabase().rawQuery(SQL,
                new String[]{String.valueOf(user), String.valueOf(password)});
    }

    /**
     * The cursor is moved to the first row before it is returned, so callers read columns straight
     * away. The caller closes it.
     */
    private Cursor getCursorSubscription(int pkSubscription) {
        Log.i(TAG, "getSubscription()");
        Cursor cursor = getCursor("SELECT * " +
                "from subscriptions  WHERE pk_subscription = " + pkSubscription);
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * A new Utilities reads the current subscription id on every call. Zero means no subscription:
     * data stays local and nothing is sent to the server. Any value above zero turns on server
     * mirroring throughout this class.
     */
    private int getFkSubscription() {
        return new Utilities(context).getFkSubscription();
    }

    /**
     * New keys must exceed both the domain key and the local _id. For example, pk_category max 10
     * and _id max 12 give 13. getMax turns an empty table into 0, so the first key is 1.
     */
    private int getMaxPk(String tableName, String columnName) {
        int maxPk = getMax(tableName, columnName) + 1;
        int maxId = getMax(tableName, "_id") + 1;
        return Math.max(maxId, maxPk);
    }

    /**
     * Per-category totals for one project and sign. The columns come back as name, count, sum,
     * sign, and getListReport reads count at index 1 and sum at index 2, so the select order must
     * stay. Deleted categories and locally deleted movements are left out.
     */
    private String getSQL(int pk, String sign) {
        return "SELECT c.category_name, count(m.fk_category), sum(m.amount), c.sign " +
                "FROM movements m, categories c " +
                "WHERE c.pk_category=m.fk_category " +
                "and m.fk_project=" + pk + " " +
                "and m.sign='" + sign + "' AND c.deleted=0 " +
                "AND m.local_delete=0 " +
                "GROUP BY m.fk_category ORDER BY c.category_name ASC";
    }

    /**
     * The default names come from string-array resources. Each goes through insertCategory(String,
     * String), so a soft-deleted row with the same name is revived instead of duplicated, and with
     * a subscription the server is told.
     */
    private void insertDefaultCategories() {
        String[] categoriesIncome = context.getResources()
                .getStringArray(R.array.categories_income);
        for (String categoryIncome : categoriesIncome)
            insertCategory(categoryIncome, "+");
        String[] categoriesExpense =
                context.getResources().getStringArray(R.array.categories_expense);
        for (String categoryExpense : categoriesExpense)
            insertCategory(categoryExpense, "-");
    }

    /**
     * Each call takes the next pk_currency from getMaxPk, so on a fresh table the order of these
     * calls fixes which pk every code gets. users.fk_currency and sub_users.fk_currency refer to
     * these pks, so reordering or inserting lines changes what stored references mean.
     */
    private void insertDefaultCurrencies() {
        addCurrency("AED", "د.إ");//AED United Arab Emirates dirham
        addCurrency("AKZ", "Kz");//AKZ Angolan kwanza
        addCurrency("AFS", "Af");//AFS Afghan Afghani
        addCurrency("ARS", "$");//ARS Argentine peso
        addCurrency("AUD", "$");//AUD Australian dollar
        addCurrency("AZN", "ман.");//AZN Azerbaijani manat
        addCurrency("BAM", "KM");//BAM Convertible Marks
        addCurrency("BDT", "৳");//BDT Bangladeshi taka
        addCurrency("BGN", "лв.");//BGN Bulgarian lev
        addCurrency("BHD", "\t.\u062f.\u0628");//BHD Bahraini dinar
        addCurrency("BOB", "Bs.");//BOB Bolivian Boliviano
        addCurrency("BTC", "Ƀ");//BTC Bitcoin
        addCurrency("BRL", "R$");//BRL Brazilian real
        addCurrency("CAD", "C$");//CAD Canadian dollar
        addCurrency("CHF", "Fr.");//CHF Swiss franc
        addCurrency("CLP", "$");//CLP Chilean peso
        addCurrency("CNY", "¥");//CNY Chinese yuan
        addCurrency("COP", "$");//COP Colombian peso
        addCurrency("CRC", "₡");//CRC Costa Rica Colón
        addCurrency("CZK", "Kč");//CZK Czech koruna
        addCurrency("DKK", "kr");//DKK Danish krone
        addCurrency("DOP", "RD$");//DOP Dominican peso
        addCurrency("EGP", "ج.م");//EGP Egyptian pound
        addCurrency("EUR", "€");//EUR Euro
        addCurrency("GBP", "£");//GBP Pound sterling
        addCurrency("GTQ", "Q");//GTQ Guatemalan Quetzal
        addCurrency("HKD", "$");//HKD Hong Kong dollar
        addCurrency("HNL", "L");//HNL Honduran Lempira
        addCurrency("HRK", "kn");//HRK Croatian kuna
        addCurrency("HUF", "Ft");//HUF Hungarian forint
        addCurrency("IDR", "Rp");//IDR Indonesian rupiah
        addCurrency("ILS", "₪");//ILS Israeli shekel
        addCurrency("INR", "₹");//INR Indian rupee
        addCurrency("JPY", "¥");//JPY Japanese yen
        addCurrency("KES", "KSh");//KES Kenyan Shilling
        addCurrency("KRW", "₩");//KRW South Korean won
        addCurrency("KWD", "\t\u062f.\u0643");//KWD Kuwaiti dinar
        addCurrency("KZT", "T");//KZT Kazakhstani tenge
        addCurrency("MAD", "درهم");//MAD Moroccan Dirham
        addCurrency("LBP", "ل.ل.");//LBP Lebanese lira
        addCurrency("LKR", "Rs");//LKR Sri Lanka Rupee
        addCurrency("MXN", "$");//MXN Mexican peso
        addCurrency("MYR", "RM");//MYR Malaysian ringgit
        addCurrency("NGN", "₦");//NGN Nigerian naira
        addCurrency("NIO", "C$");//NIO Córdoba Oro
        addCurrency("NOK", "kr");//NOK Norwegian krone
        addCurrency("NZD", "$");//NZD New Zealand dollar
        addCurrency("OMR", "\u0631.\u0639.");//OMR Omani rial
        addCurrency("PAB", "$");//PAB Panamanian Balboa
        addCurrency("PEN", "S/.");//PEN Sol
        addCurrency("PHP", "₱");//PHP Philippine peso
        addCurrency("PKR", "Rs");//PKR Pakistan Rupee
        addCurrency("PLN", "zł");//PLN Polish zloty
        addCurrency("PYG", "Gs.");//PYG Paraguayan guarani
        addCurrency("RON", "lei");//RON Romanian leu
        addCurrency("RUB", "₽");//RUB Russian rouble
        addCurrency("RWF", "R₣");//RWF Rwanda Franc
        addCurrency("SAR", "ر.س");//SAR Saudi riyal
        addCurrency("SEK", "kr");//SEK Swedish krona
        addCurrency("SGD", "$");//SGD Singapore dollar
        addCurrency("SVC", "₡");//SVC Salvadoran El Colon
        addCurrency("THB", "฿");//THB Thai baht
        addCurrency("TND", "د.ت");//TND Tunisian dinar
        addCurrency("TRY", "₺");//TRY Turkish lira
        addCurrency("TWD", "$");//TWD Taiwan New dollar
        addCurrency("TZS", "Tsh");//TZS Tanzanian shilling
        addCurrency("UAH", "₴");//UAH Ukrainian hrivnia
        addCurrency("USD", "$");//USD United States dollar
        addCurrency("UYU", "$U");//UYU Uruguayan peso
        addCurrency("VEF", "Bs.");//VEF Venezuelan bolivar
        addCurrency("VND", "₫");//VND Vietnamese dong
        addCurrency("XOF", "CFA");//XOF West African franc
        addCurrency("ZAR", "R");//ZAR South African rand
    }

    /**
     * Failures are not passed to the caller. The row id returned by insert is dropped, and a
     * thrown SQLiteException is only logged.
     */
    private void insertValues(String tableName, ContentValues values) {
        SQLiteDatabase database = getWritableDatabase();
        try {
            database.insert(tableName, null, values);
        } catch (SQLiteException e) {
            logMessage(e.getMessage());
        }
    }

    /**
     * Used from inside other catch blocks, so the wrapper stops a failure in the log call itself
     * from escaping to the caller.
     */
    private void logMessage(String message) {
        try {
            Log.e(TAG, message);
        } catch (RuntimeException e) {
            Log.i(TAG, "RuntimeException");
        }
    }

    /**
     * Resolves a category name that appears more than once among default and current-subscription
     * rows. For example, "Food" pk 4 with fk_subscription 0 and "Food" pk 20 in subscription 9: pk
     * 4 is queued for deletion and movements with fk_category 4 are set to 20. cursorSubscription
     * is the cursor closed at the end.
     */
    private void processCategoryDuplicateName(SQLiteDatabase database, String name) {
        Log.i(TAG, "processCategoryDuplicateName()");
        int fkCategory;
        String[] nameArgs = new String[]{name};
        Cursor cursorDefault =
                getCursor("SELECT * " +
                        "FROM categories " +
                        "WHERE fk_subscription = 0 " +
                        "AND category_name = ?", nameArgs);
        Cursor cursorSubscription;
        // A default row exists. It is the one dropped, and its movements move to the first
        // subscription row with the same name, if there is one.
        if (cursorDefault.moveToFirst()) {
            //Existe un nombre de categoría default
            fkCategory = getInteger(cursorDefault, "pk_category");
            listCategoriesToDelete.add(fkCategory);
            cursorSubscription =
                    getCursor("SELECT * " +
                            "FROM categories " +
                            "WHERE fk_subscription = " + getFkSubscription() +
                            " AND category_name = ?", nameArgs);
            if (cursorSubscription.moveToFirst()) {
                int fk = getInteger(cursorSubscription, "pk_category");
                database.execSQL("UPDATE movements " +
                        "SET fk_category = " + fk +
                        " WHERE fk_category = " + fkCategory);
            }
        } else {
            //Existe un nombre de categoría de subscription
            cursorSubscription =
                    getCursor("SELECT * " +
                            "FROM categories " +
                            "WHERE fk_subscription = " + getFkSubscription() +
                            " AND category_name = ?", nameArgs);
            // No default row, so both copies belong to the subscription. At least two are needed
            // before one can be dropped.
            if (cursorSubscription.moveToFirst() && cursorSubscription.getCount() >= 2) {
                // A server_date of a single space marks a row the server has not confirmed. The
                // first such row is the one removed.
                Cursor cursorNotActivated =
                        getCursor("SELECT pk_category " +
                                "FROM categories " +
                                "WHERE server_date = ' ' " +
                                "AND fk_subscription = " + getFkSubscription() +
                                " AND category_name = ?", nameArgs);
                if (cursorNotActivated.moveToFirst()) {
                    fkCategory = cursorNotActivated.getInt(0);
                    listCategoriesToDelete.add(fkCategory);
                    // The surviving row is one the server has confirmed (server_date other than a
                    // space). Its pk receives the dropped row's movements.
                    cursorSubscription =
                            getCursor("SELECT * " +
                                    "FROM categories " +
                                    "WHERE fk_subscription = " + getFkSubscription() +
                                    " AND category_name = ?" +
                                    " AND server_date != ' '", nameArgs);
                    if (cursorSubscription.moveToFirst()) {
                        int fk = getInteger(cursorSubscription, "pk_category");
                        database.execSQL("UPDATE movements " +
                                "SET fk_category = " + fk +
                                " WHERE fk_category = " + fkCategory);
                    }
                }
            }
        }
        cursorSubscription.close();
    }

    /**
     * Project version of processCategoryDuplicateName. A default row is dropped in favour of the
     * subscription copy, and between two subscription copies the unconfirmed one is dropped.
     * Either way the dropped row's movements are re-pointed to the survivor and its pk is queued
     * in listProjectsToDelete.
     */
    private void processProjectDuplicateName(SQLiteDatabase database, String name) {
        Log.i(TAG, "processProjectDuplicateName()");
        int fkProject;
        int fk;
        // Read once, so every query in this pass uses the same subscription id.
        int fkSubscription = getFkSubscription();
        String[] nameArgs = new String[]{name};
        Cursor cursorDefault =
                getCursor("SELECT * " +
                        "FROM projects " +
                        "WHERE fk_subscription = 0 " +
                        "AND project_name = ?", nameArgs);
        Cursor cursorSubscription;
        if (cursorDefault.moveToFirst()) {
            //Existe un nombre de proyecto default
            fkProject = getInteger(cursorDefault, "pk_project");
            listProjectsToDelete.add(fkProject);
            cursorSubscription =
                    getCursor("SELECT * " +
                            "FROM projects " +
                            "WHERE fk_subscription = " + fkSubscription +
                            " AND project_name = ?", nameArgs);
            if (cursorSubscription.moveToFirst()) {
                fk = getInteger(cursorSubscription, "pk_project");
                database.execSQL("UPDATE movements " +
                        "SET fk_project = " + fk +
                        " WHERE fk_project = " + fkProject);
            }
        } else {
            //Existe un nombre de proyecto de subscription
            cursorSubscription =
                    getCursor("SELECT * " +
                            "FROM projects " +
                            "WHERE fk_subscription = " + fkSubscription +
                            " AND project_name = ?", nameArgs);
            // Without a default row, a removal happens only when at least two rows with this name
            // exist in the subscription.
            if (cursorSubscription.moveToFirst() && cursorSubscription.getCount() >= 2) {
                Cursor cursorNotActivated =
                        getCursor("SELECT pk_project " +
                                "FROM projects " +
                                "WHERE server_date = ' ' " +
                                "AND fk_subscription = " + fkSubscription +
                                " AND project_name = ?", nameArgs);
                if (cursorNotActivated.moveToFirst()) {
                    fkProject = cursorNotActivated.getInt(0);
                    listProjectsToDelete.add(fkProject);
                    cursorSubscription =
                            getCursor("SELECT * " +
                                    "FROM projects " +
                                    "WHERE fk_subscription = " + fkSubscription +
                                    " AND project_name = ?" +
                                    " AND server_date != ' '", nameArgs);
                    if (cursorSubscription.moveToFirst()) {
                        fk = getInteger(cursorSubscription, "pk_project");
                        database.execSQL("UPDATE movements " +
                                "SET fk_project = " + fk +
                                " WHERE fk_project = " + fkProject);
                    }
                }
            }
        }
        cursorSubscription.close();
    }

    /**
     * COUNT(pk_project) counts rows in every subscription. When exactly one project exists, it is
     * selected. insertProject calls this after each new row, so the first project created on an
     * empty table becomes the current one.
     */
    private void selectDefaultProject() {
        if (getCount("projects", "pk_project") == 1) {
            int pk = getMax("projects", "pk_project");
            setSelectedProject(pk);
        }
    }

    /**
     * Overwrites the subscription row with every value in values, including pk_subscription
     * itself.
     */
    private void setFinishSubscription(int pk, ContentValues values) {
        String where = "pk_subscription = " + pk;
        updateValues("subscriptions", values, where);
    }

    private void updateColumnInteger(String table, String columnToUpdate,
                                     int pk, String whereClause) {
        // A null whereArgs means the where clause already contains its literal values.
        updateColumnInteger(table, columnToUpdate, pk, whereClause, null);
    }

    private void updateColumnInteger(String table, String columnToUpdate,
                                     int pk, String whereClause, String[] whereArgs) {
        ContentValues values = new ContentValues();
        values.put(columnToUpdate, pk);
        updateValues(table, values, whereClause, whereArgs);
    }

    /**
     * Only server_date is written, under whatever where clause the caller builds.
     */
    private void updateColumnString(String table, String serverDate, String whereClause) {
        ContentValues values = new ContentValues();
        values.put("server_date", serverDate);
        updateValues(table, values, whereClause);
    }

    private void updateValues(String table, ContentValues values, String whereClause) {
        updateValues(table, values, whereClause, null);
    }

    /**
     * The number of rows changed is not checked. An SQLiteException is logged and swallowed, so
     * callers go on as if the update had run.
     */
    private void updateValues(String table, ContentValues values, String whereClause,
                              String[] whereArgs) {
        SQLiteDatabase database = getWritableDatabase();
        try {
            database.update(table, values, whereClause, whereArgs);
        } catch (SQLiteException e) {
            logMessage(e.getMessage());
        }
    }

    /**
     * First clears selected on every project in every subscription, then reads the row from the
     * MIN(pk_project) query for the given subscription and marks the project whose pk it reads
     * from that row.
     */
    private void validationProjectSelected(int fkSubscription) {
        SQLiteDatabase database = getWritableDatabase();
        database.execSQL("UPDATE projects SET selected=0 WHERE selected = 1");
        String SQL =
                "SELECT MIN(pk_project) " +
                        "FROM projects " +
                        "WHERE fk_subscription = " + fkSubscription;
        @SuppressLint("Recycle") Cursor cursor = database.rawQuery(SQL, null);
        if (cursor.moveToFirst()) {
            int pk = getInteger(cursor, "pk_project");
            String SQL2 =
                    "UPDATE projects " +
                            "SET selected = 1 " +
                            "WHERE pk_project = " + pk;
            database.execSQL(SQL2);
        }
        cursor.close();
    }

    /**
     * Applies server values to a category. If a row already holds the server pk, a default row in
     * that slot is first given a fresh pk so the subscription row can take the key, and then the
     * values are written by pk. Otherwise the local row is found by name in the current
     * subscription, updated, and its movements are moved from the old local pk to the server pk.
     */
    private void validationSetDataServerCategory(int pkCategory, String name, ContentValues values) {
        SQLiteDatabase database = getWritableDatabase();
        Cursor cursorServer = getCursor("SELECT * FROM categories WHERE pk_category = " + pkCategory);
        Cursor cursorNotServer;
        if (cursorServer.moveToFirst()) {
            cursorServer.close();
            cursorNotServer = getCursor("SELECT * FROM categories WHERE pk_category = " + pkCategory + " AND fk_subscription = 0");
            if (cursorNotServer.moveToFirst()) {
                int fk = getMaxPk("categories", "pk_category");
                String SQL = "UPDATE categories SET pk_category = " + fk;
                database.execSQL(SQL + " WHERE pk_category = " + pkCategory + " AND fk_subscription = 0");
            }
            updateValues("categories", values, "pk_category = " + pkCategory);
        } else {
            cursorNotServer = getCursor("SELECT * " +
                    "FROM categories " +
                    "WHERE category_name = ? " +
                    "AND fk_subscription = " + getFkSubscription(), new String[]{name});
            if (cursorNotServer.moveToFirst()) {
                int fk = getInteger(cursorNotServer, "pk_category");
                // This update matches on category_name alone, so same-named rows of other
                // subscriptions receive the server values too.
                updateValues("categories", values, "category_name = ?", new String[]{name});
                // Example: local "Rent" pk 3 gets server pk 15, so movements with fk_category 3
                // become 15. fk is read before the update, while the row still has the old pk.
                database.execSQL("UPDATE movements SET fk_category = " + pkCategory + " WHERE fk_category = " + fk);
            }
        }
        cursorNotServer.close();
    }

    /**
     * Project version of validationSetDataServerCategory. The by-name update is limited to the
     * current subscription. After it, the movements of the old local pk are moved to the server
     * pk.
     */
    private void validationSetDataServerProject(int pkProject, String projectName, ContentValues values) {
        Log.i(TAG, "validationSetDataServerProject()");
        SQLiteDatabase database = getWritableDatabase();
        Cursor cursorServer = getCursor("SELECT * FROM projects WHERE pk_project = " + pkProject);
        Cursor cursorNotServer;
        if (cursorServer.moveToFirst()) {
            cursorServer.close();
            cursorNotServer = getCursor("SELECT * FROM projects WHERE pk_project = " + pkProject + " AND fk_subscription = 0");
            if (cursorNotServer.moveToFirst()) {
                int fk = getMaxPk("projects", "pk_project");
                String SQL = "UPDATE projects SET pk_project =" + fk;
                database.execSQL(SQL + " WHERE pk_project = " + pkProject + " AND fk_subscription = 0");
            }
            updateValues("projects", values, "pk_project = " + pkProject);
        } else {
            cursorNotServer = getCursor("SELECT * " +
                    "FROM projects " +
                    "WHERE project_name = ? " +
                    "AND fk_subscription = " + getFkSubscription(), new String[]{projectName});
            if (cursorNotServer.moveToFirst()) {
                updateValues("projects", values, "project_name = ? " +
                        "AND fk_subscription = " + getFkSubscription(), new String[]{projectName});
                // The cursor row was read before the update, so pk_project here is still the old
                // local key, not pkProject.
                database.execSQL("UPDATE movements SET fk_project = " + pkProject + " WHERE fk_project = " + getInteger(cursorNotServer, "pk_project"));
            }
        }
        cursorNotServer.close();
    }

    /**
     * The account was found in the local users table. The pk, email and owner = 1 are stored
     * first, and a full Sync.getAll follows only when a subscription row has this user as fk_user.
     * After the sync, the lowest pk_project of that subscription is selected and the listener gets
     * true. Without a subscription row the listener is not called.
     */
    private void verifyLoginLocalUser(int pkUser, String user, OnFinish listener) {
        Log.i(TAG, "verifyLoginLocalUser()");
        preferences.edit().putInt("pk_user", pkUser).apply();
        preferences.edit().putString("email", user).apply();
        preferences.edit().putInt("owner", 1).apply();
        Cursor cursorSubscriptions;
        cursorSubscriptions = getCursorByPk(pkUser, "subscriptions", "fk_user");
        if (cursorSubscriptions.moveToFirst()) {
            Log.i(TAG, "se movio el primer cursor");
            int fk = getInteger(cursorSubscriptions, "pk_subscription");
            new Sync(context).getAll(finished -> {
                String SQL =
                        "SELECT MIN(pk_project) " +
                                "FROM projects " +
                                "WHERE fk_subscription = " + fk;
                Cursor cursor = getCursor(SQL);
                if (cursor.moveToFirst()) {
                    Log.i(TAG, "se movio el segundo cursor");
                    int pk = cursor.getInt(0);
                    setSelectedProject(pk);
                    cursor.close();
                }
                listener.finished(true);
            });
        }
        cursorSubscriptions.close();
    }

    /**
     * Only runs when the device is online. Otherwise a toast is shown and the listener is not
     * called. Sync.getLogin fetches the account, and the local users and sub_users tables are
     * checked again afterwards, presumably filled by that sync. auth == 1 matches on email alone,
     * any other value on email and password.
     */
    private void verifyLoginServer(String email, String password,
                                   int auth, OnFinish listener) {
        NetworkState networkState = new NetworkState(context);
        if (networkState.isOnline()) {
            new Sync(context).getLogin(email, password, auth, finished -> {
                String table = "users";
                Cursor cursorLogin;
                if (auth == 1) {
                    cursorLogin = verifyLoginServiceUser(email, table);
                } else {
                    cursorLogin = getCursorLogin(table, email, password);
                }
                // Found as an owner: the ids are stored with owner = 1, everything is synced, the
                // lowest project of the current subscription is selected, and the listener
                // receives getAll's own result.
                if (cursorLogin.moveToFirst()) {
                    int pkUser = getInteger(cursorLogin, "pk_user");
                    preferences.edit().putInt("pk_user", pkUser).apply();
                    preferences.edit().putString("email", email).apply();
                    preferences.edit().putInt("owner", 1).apply();
                    new Sync(context).getAll(finished2 -> {
                        Cursor cursor = getCursor("SELECT MIN(pk_project) " +
                                "FROM projects WHERE fk_subscription = " + getFkSubscription());
                        if (cursor.moveToFirst()) {
                            setSelectedProject(cursor.getInt(0));
                            cursor.close();
                        }
                        listener.finished(finished2);
                    });
                } else {
                    cursorLogin.close();
                    Cursor cursorLogin2;
                    // Not an owner, so the same credentials are tried against sub_users.
                    table = "sub_users";
                    if (auth == 1) {
                        cursorLogin2 = verifyLoginServiceUser(email, table);
                    } else cursorLogin2 = getCursorLogin(table, email, password);
                    if (cursorLogin2.moveToFirst()) {
                        // A sub-user flagged deleted is refused with a toast and false.
                        int delete = getInteger(cursorLogin2, "deleted");
                        if (delete == 0) {
                            int pkSubUser = getInteger(cursorLogin2, "pk_sub_user");
                            int fkSubscription = getInteger(cursorLogin2, "fk_subscription");
                            // A sub-user session stores its own pk, the subscription owner's pk as
                            // fk_user, owner = 0 and subscriptions = 0. Utilities reads these to
                            // tell owner and sub-user sessions apart.
                            preferences.edit().putInt("pk_sub_user", pkSubUser).apply();
                            Cursor cursorSubscription = getCursorSubscription(fkSubscription);
                            int fkUser = getInteger(cursorSubscription, "fk_user");
                            cursorSubscription.close();
                            preferences.edit().putInt("fk_user", fkUser).apply();
                            preferences.edit().putString("email", email).apply();
                            preferences.edit().putInt("owner", 0).apply();
                            preferences.edit().putInt("subscriptions", 0).apply();
                            // The data sync starts only when getLogin reported success. With
                            // finished false the listener is not called on this path.
                            if (finished) {
                                new Sync(context).getAll(finished2 -> {
                                    Cursor cursor = getCursor("SELECT MIN(pk_project) " +
                                            "FROM projects WHERE fk_subscription = " + getFkSubscription());
                                    if (cursor.moveToFirst()) {
                                        setSelectedProject(cursor.getInt(0));
                                        cursor.close();
                                    }
                                    listener.finished(true);
                                });
                            }
                        } else {
                            Toast.makeText(context, R.string.delete_subuser, Toast.LENGTH_SHORT)
                                    .show();
                            listener.finished(false);
                        }
                    } else listener.finished(false);
                }
            });
        } else Toast.makeText(context, R.string.not_internet, Toast.LENGTH_SHORT).show();
    }

    @SuppressLint("Recycle")
    private Cursor verifyLoginServiceUser(String email, String table) {
        String SQL =
                "SELECT * FROM " + table +
                        " WHERE email = ?";
        return getWritableDatabase().rawQuery(SQL, new String[]{String.valueOf(email)});
    }

    /**
     * Returns true only once a sync has been started for a live sub-user, and then the listener
     * will be called from the sync. It returns false when the email or password does not match,
     * when the row is flagged deleted (after a toast), or when the subscription row is missing,
     * and verifyLogin then tries the server.
     */
    private boolean verifyLoginSubUser(String email, String password, int auth, OnFinish listener) {
        String table = "sub_users";
        Cursor cursor;
        Cursor cursorSubscription;
        int pkSubUser;
        int fkSubscription;
        if (auth == 1) cursor = verifyLoginServiceUser(email, table);
        else cursor = getCursorLogin(table, email, password);
        if (cursor.moveToFirst()) {
            int delete = getInteger(cursor, "deleted");
            if (delete == 0) {
                pkSubUser = getInteger(cursor, "pk_sub_user");
                fkSubscription = getInteger(cursor, "fk_subscription");
                cursor.close();
                // These preference writes happen before the subscription row is checked, so they
                // stay set even when the method goes on to return false.
                preferences.edit().putInt("pk_sub_user", pkSubUser).apply();
                cursorSubscription = getCursorSubscription(fkSubscription);
                int fkUser = getInteger(cursorSubscription, "fk_user");
                preferences.edit().putInt("fk_user", fkUser).apply();
                preferences.edit().putString("email", email).apply();
                preferences.edit().putInt("owner", 0).apply();
                if (cursorSubscription.moveToFirst()) {
                    cursorSubscription.close();
                    new Sync(context).getAll(finished -> {
                        String SQL =
                                "SELECT MIN(pk_project) " +
                                        "FROM projects " +
                                        "WHERE fk_subscription = " + fkSubscription;
                        Cursor cursor2 = getCursor(SQL);
                        if (cursor2.moveToFirst()) {
                            int pk = cursor2.getInt(0);
                            setSelectedProject(pk);
                            cursor2.close();
                        }
                        listener.finished(true);
                    });
                    return true;
                }
            } else
                Toast.makeText(context, R.string.delete_subuser, Toast.LENGTH_SHORT).show();
        }
        cursor.close();
        return false;
    }

    /**
     * Runs the three merge passes in sequence for callers that do not need to know when they end.
     */
    public void changeSubscriptionData() {
        Log.i(TAG, "changeSubscriptionData()");
        changeDataCategories();
        changeDataProjects();
        changeDataMovements();
    }

    /**
     * Same passes. The listener gets true once all three have finished, since nothing in them
     * reports a failure.
     */
    public void changeSubscriptionData(OnFinish listener) {
        Log.i(TAG, "changeSubscriptionData()");
        changeDataCategories();
        changeDataProjects();
        changeDataMovements();
        listener.finished(true);
    }

    /**
     * pk_currency is the key other tables store in fk_currency. iso_code and symbol are the values
     * getCurrency and getListCurrencies return.
     */
    public void createTableCurrencies(SQLiteDatabase db) {
        Log.i(TAG, "createTableCurrencies()");
        String SQL = CREATE +
                " currencies (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "pk_currency INT, " +
                "iso_code TEXT, " +
                "symbol TEXT)";
        db.execSQL(SQL);
    }

    /**
     * One row per owner (fk_user) or sub-user (fk_sub_user). insertPreferences gives a row with
     * fk_user 0 a pk_preference of 0, and setPreferencesFkUserZero renumbers such a row the same
     * way.
     */
    public void createTablePreferences(SQLiteDatabase db) {
        Log.i(TAG, "createTablePreferences()");
        String SQL = CREATE +
                " preferences  (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "pk_preference INT, " +
                "fk_user INT, " +
                "fk_sub_user INT, " +
                "symbol_side INT, " +
                "decimal_format INT, " +
                "show_symbol INT, " +
                "show_iso_code INT, " +
                "decimal_number INT," +
                "date_format INT," +
                "time_format INT, " +
                "server_date TEXT, " +
                "local_update INT" +
                ")";
        db.execSQL(SQL);
    }

    /**
     * The email identifies the sub-user for login and upserts. The three column_* integers are
     * written by insertSubUser and updateSubUsers and sent to the server with them.
     */
    public void createTableSubUsers(SQLiteDatabase db) {
        Log.i(TAG, "createTableSubUsers()");
        String SQL = CREATE +
                " sub_users (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "pk_sub_user INT, " +
                "email TEXT, " +
                "password TEXT, " +
                "name TEXT, " +
                "deleted INT, " +
                "column_add INT, " +
                "column_update INT, " +
                "column_delete INT , " +
                "fk_subscription INT, " +
                "server_date TEXT, " +
                "fk_currency INT, " +
                "local_update INT" +
                ")";
        db.execSQL(SQL);
    }

    /**
     * finish is 1 or 0. finishSubscription reads it and setDataServerSubscription mirrors it into
     * shared preferences.
     */
    public void createTableSubscriptions(SQLiteDatabase db) {
        Log.i(TAG, "createTableSubscriptions()");
        String SQL = CREATE +
                " subscriptions  (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "pk_subscription INT ," +
                "fk_user INT, " +
                "subscription_start TEXT, " +
                "subscription_finish TEXT, " +
                "type INT, " +
                "finish INT, " +
                "local_update INT" +
                ")";
        db.execSQL(SQL);
    }

    /**
     * The owner account. fk_currency points at currencies.pk_currency and is read by getCurrency
     * and getListCurrencies.
     */
    public void createTableUsers(SQLiteDatabase db) {
        Log.i(TAG, "createTableUsers()");
        String SQL = CREATE +
                " users  (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "pk_user INT, " +
                "email TEXT, " +
                "name TEXT, " +
                "password TEXT, " +
                "license TEXT, " +
                "country_code TEXT, " +
                "city TEXT, " +
                "server_date TEXT, " +
                "fk_currency INT, " +
                "local_update INT" +
                ")";
        db.execSQL(SQL);
    }

    /**
     * Hard delete of rows whose column equals pk. Both names are placed straight into the SQL
     * text, so they must be real table and column names.
     */
    public void delete(int pk, String table, String column) {
        Log.i(TAG, "delete()");
        getWritableDatabase()
                .execSQL("DELETE FROM " + table + " where " + column + "=" + pk);
    }

    /**
     * Same hard delete, narrowed by a second column that must equal fk.
     */
    public void delete(int pkToDelete, String tableToDelete, String columnToDelete,
                       String where, int fk) {
        getWritableDatabase()
                .execSQL("DELETE FROM " + tableToDelete + " where " + columnToDelete +
                        "=" + pkToDelete + " AND " + where + " = " + fk);
    }

    /**
     * Removes only the movements whose fk_user is the logged-in owner's pk.
     */
    public void deleteAllMovements() {
        String SQL = "DELETE FROM movements WHERE fk_user=" + new Utilities(context).getPkUser();
        getWritableDatabase().execSQL(SQL);
    }

    /**
     * Removal order matters: movements need the project rows to be found, and the user needs the
     * subscription row. Users, sub-users and the subscription row are removed only when Utilities
     * reports no logged-in account. The listener always gets true.
     */
    public void deleteDataSubscription(boolean reset, OnFinish listener) {
        SQLiteDatabase database = getWritableDatabase();
        int fk = new Utilities(context).getFkSubscription();
        deleteTableMovementsSubscription(database, fk, reset);
        deleteTableProjectSubscription(database, fk, reset);
        deleteTableCategoriesSubscription(database, fk, reset);
        if (!new Utilities(context).isLogged()) {
            deleteTableUsersSubscription(database, fk, reset);
            deleteTableSubUsersSubscription(database, fk, reset);
            delete(fk, "subscriptions", "pk_subscription");
        }
        listener.finished(true);
    }

    /**
     * Without a subscription the row is removed here. With one, nothing is removed locally by this
     * method; the removal is left to the Delete helper.
     */
    public void deleteMovement(int pk) {
        SQLiteDatabase database = getWritableDatabase();
        if (getFkSubscription() == 0) {
            String where = "DELETE FROM movements ";
            String SQL = where + "WHERE pk_movement = " + pk;
            database.execSQL(SQL);
        } else new Delete(context).jsonDeleteMovements(pk);
    }

    /**
     * Returns false and changes nothing when the project is the selected one, so the current
     * project cannot be deleted. Otherwise the row is soft-deleted (deleted = 1), the server is
     * told when a subscription exists, and true is returned.
     */
    public boolean deleteProjects(int pkProject) {
        Log.i(TAG, "deleteProjects()");
        boolean result = true;
        SQLiteDatabase database = getWritableDatabase();
        int fkSubscription = getFkSubscription();
        String SQL =
                "SELECT pk_project FROM projects " +
                        "where pk_project=" + pkProject + " and selected=1;";
        Cursor cursor = getCursor(SQL);
        if (cursor.moveToFirst()) {
            if (cursor.getInt(0) > 0) {
                result = false;
                cursor.close();
            }
            result = false;
            cursor.close();
        } else {
            database.execSQL("update projects" +
                    " set deleted=1 where pk_project=" + pkProject);
            if (fkSubscription > 0) new Delete(context).jsonDeleteProjects(pkProject);
        }
        return result;
    }

    /**
     * Owners are matched by their own pk, and sub-users by the owner's pk kept in fk_user. This
     * matches changeDataMovements, which stores the owner in fk_user for both kinds of account.
     */
    public void deleteWhereLocalDelete() {
        SQLiteDatabase database = getWritableDatabase();
        Utilities utilities = new Utilities(context);
        int fk;
        if (utilities.getOwner() == 1) fk = utilities.getPkUser();
        else fk = utilities.getFkUser();
        String SQL = "DELETE FROM movements " +
                "WHERE local_delete = 1 " +
                "AND fk_user = '" + fk + "'";
        database.execSQL(SQL);
    }

    /**
     * Used to check for duplicate names within a subscription. The value is bound, while table and
     * column go into the SQL text.
     */
    public boolean existStringSubscription(String table, String column, String find, int fk) {
        Cursor cursor = getCursor("SELECT * " +
                "FROM " + table +
                " WHERE " + column + " = ?" +
                " AND fk_subscription = " + fk, new String[]{find});
        boolean exist = cursor.moveToFirst();
        cursor.close();
        return exist;
    }

    /**
     * Like existStringSubscription for categories, but also requires the same sign, so "Gifts" may
     * exist once as '+' and once as '-'.
     */
    public boolean existStringSubscriptionCategories(String sign, String column,
                                                     String find, int fk) {
        Log.i(TAG, "existStringSubscriptionCategories()");
        String SQL =
                "SELECT * FROM categories " +
                        "WHERE " + column + " = ? AND " +
                        "fk_subscription = " + fk +
                        " AND sign = ?";
        Log.i(TAG, "sql " + SQL);
        Cursor cursor = getCursor(SQL, new String[]{find, sign});
        if (cursor.moveToFirst()) {
            cursor.close();
            return true;
        }
        return false;
    }

    /**
     * Looks up the current subscription through a separate helper instance. When no row exists,
     * isFinish stays 1, so no subscription (id 0) counts as finished.
     */
    public boolean finishSubscription() {
        DatabaseV2 database = new DatabaseV2(context);
        int pkSubscription = new Utilities(context).getFkSubscription();
        Cursor cursor = database.getCursorByPk(pkSubscription, "subscriptions",
                "pk_subscription");
        int isFinish = 1;
        if (cursor.moveToFirst())
            isFinish = database.getInteger(cursor, "finish");
        return isFinish == 1;
    }

    /**
     * Only a stored 1 gives true. Any other value, a null cursor or a read error gives false.
     */
    public boolean getBoolean(Cursor cursor, String column) {
        boolean result = false;
        if (cursor != null) {
            try {
                int value = getInteger(cursor, column);
                if (value == 1) result = true;
            } catch (IllegalStateException | SQLiteException e) {
                logMessage(column + ": " + e.getMessage());
            }
        }
        return result;
    }

    public String getCategoryName(int pk) {
        String name = "";
        // Returns "" when no category has this pk.
        String SQL = "SELECT * FROM categories where pk_category = '" + pk + "'";
        Cursor cursor = getCursor(SQL);
        if (cursor.moveToFirst()) name = getString(cursor, "category_name");
        cursor.close();
        return name;
    }

    /**
     * Matches name and sign within the current subscription. Zero means not found, the same value
     * insertMovement stores when a name cannot be resolved.
     */
    public int getCategoryPk(String name, String sign) {
        int fkCategory = 0;
        Cursor cursor = getCursor("SELECT * FROM categories " +
                "where category_name = ?" +
                " AND fk_subscription = " + getFkSubscription() +
                " AND sign = ?", new String[]{name, sign});
        if (cursor.moveToFirst()) fkCategory = getInteger(cursor, "pk_category");
        cursor.close();
        return fkCategory;
    }

    /**
     * "_ROW_" and "_COLUMN_" are special tokens that return the row count or column count of the
     * whole table, and give 0 when the table is empty. Any other value is taken as a column, and
     * COUNT of it skips NULLs. For example, getCount("projects", "pk_project") counts projects in
     * every subscription.
     */
    public int getCount(String table, String type) {
        Cursor cursor;
        int result = 0;
        if (type.equals("_COLUMN_") || type.equals("_ROW_")) {
            cursor = getCursor("SELECT * FROM " + table);
            if (cursor.moveToFirst()) {
                if (type.equals("_ROW_")) result = cursor.getCount();
                else result = cursor.getColumnCount();
            }
        } else {
            String SQL = "SELECT COUNT(" + type + ") FROM " + table;
            cursor = getCursor(SQL);
            if (cursor.moveToFirst()) result = cursor.getInt(0);
        }
        cursor.close();
        return result;
    }

    /**
     * column is chosen by the caller, such as iso_code or symbol, and read through the user's
     * fk_currency. Returns "" when the user or its currency is not found.
     */
    public String getCurrency(int pkUser, String column) {
        String fondo = "";
        String SQL = "SELECT " + column + " " +
                "FROM users u, currencies c " +
                "WHERE u.fk_currency = c.pk_currency " +
                "AND pk_user =" + pkUser;
        Cursor cursor = getCursor(SQL);
        if (cursor.moveToFirst()) fondo = cursor.getString(0);
        cursor.close();
        return fondo;
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor getCursor(String SQL) throws SQLException {
        return getWritableDatabase().rawQuery(SQL, null);
    }

    private Cursor getCursor(String SQL, String[] selectionArgs) throws SQLException {
        return getWritableDatabase().rawQuery(SQL, selectionArgs);
    }

    /**
     * An empty sign lists every non-deleted category of the subscription except sign 'z',
     * unsorted. Any other sign lists only that sign, sorted by name without regard to case. The
     * caller closes the cursor.
     */
    public Cursor getCursorAllCategories(String sign, int fkSubscription) {
        Log.i(TAG, "getCursorAllCategories()");
        String SQL = "SELECT * from categories ";
        String where = "where deleted=0 and sign='" + sign + "' and fk_subscription="
                + fkSubscription + " ORDER BY category_name COLLATE NOCASE";
        if (sign.equals(""))
            SQL = SQL + "where deleted=0 and sign!='z' and fk_subscription=" + fkSubscription;
        else SQL = SQL + where;
        return getCursor(SQL);
    }

    /**
     * The cursor comes back already positioned on the first row. Callers that must know whether a
     * row exists call moveToFirst again, as finishSubscription does.
     */
    public Cursor getCursorByPk(int pk, String table, String where) {
        //Obtener el cursor a partir de un id
        Cursor cursor = getCursor("SELECT * from " + table + " " +
                " where " + where + " = " + pk);
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Active categories of one sign in the current subscription, sorted by name and positioned on
     * the first row.
     */
    public Cursor getCursorCategories(String sign) {
        //Obtener el cursor de categorias a partir del fkSubscription
        Cursor cursor = getCursor("SELECT * from categories " +
                "where sign = '" + sign + "' " +
                "AND fk_subscription = " + getFkSubscription() +
                " AND deleted = 0 ORDER BY category_name ASC");
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Movements of one category, project and sign joined to the category name, leaving out locally
     * deleted rows.
     */
    public Cursor getCursorMovementsByCategory(int pkCategory, int pkProject, String sign) {
        Cursor cursor = getCursor(
                "SELECT m._id," +
                        "m.pk_movement," +
                        "category_name," +
                        "amount," +
                        "date," +
                        "m.sign," +
                        "detail," +
                        "time" +
                        " from movements m,categories " +
                        "where fk_category = " + pkCategory +
                        " and fk_category = pk_category" +
                        " and fk_project = " + pkProject + " AND m.local_delete=0 " +
                        "AND m.sign='" + sign + "'");
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * The sign "+-" asks for both income and expense. Any other value filters on m.sign. Both
     * queries hide deleted categories and locally deleted movements and sort by date_idx
     * descending. pk_movement appears twice in the column list.
     */
    public Cursor getCursorMovementsByProject(int fkProject, String sign) {
        //Devuelve todos los movimientos de acuerdo al fkProject seleccionado
        Log.i(TAG, "getMovementsByProjectCursor()");
        String SQL;
        if (sign.equals("+-")) {
            SQL =
                    "SELECT " +
                            "m._id," +
                            "m.pk_movement," +
                            "c.pk_category," +
                            "m.pk_movement," +
                            "m.detail," +
                            "m.amount," +
                            "m.sign," +
                            "c.category_name," +
                            "m.date," +
                            "m.time," +
                            "c.deleted " +
                            "from movements m, categories c where  " +
                            "m.fk_project = " + fkProject +
                            " and c.pk_category = m.fk_category " +
                            "AND c.deleted = 0 " +
                            "AND m.local_delete = 0 " +
                            "ORDER BY date_idx DESC";
        } else {
            SQL =
                    "SELECT " +
                            "m._id ," +
                            "m.pk_movement," +
                            "c.pk_category," +
                            "m.pk_movement," +
                            "m.detail," +
                            "m.amount," +
                            "m.sign," +
                            "c.category_name," +
                            "m.date," +
                            "m.time," +
                            "c.deleted " +
                            "from movements m, categories c where  " +
                            "m.fk_project = " + fkProject +
                            " and c.pk_category = m.fk_category " +
                            "and m.sign = '" + sign + "' " +
                            "AND c.deleted = 0 " +
                            "AND m.local_delete=0 " +
                            "ORDER BY date_idx DESC";
        }
        Log.i(TAG, "consult " + SQL);
        Cursor cursor = getCursor(SQL);
        cursor.moveToFirst();
        return cursor;
    }

    public Cursor getCursorProject(int pkProject) {
        Cursor cursor = getCursor("SELECT * from  projects where pk_project = "
                + pkProject);
        cursor.moveToFirst();
        return cursor;
    }

    public Cursor getCursorProjectsBySubscription() {
        //Devuelve los proyecto por fkSubscription
        Log.i(TAG, "getCursorProjectsBySubscription()");
        // Limited to non-deleted projects of the current subscription, sorted by name. A failure
        // to position is logged and the cursor is still returned.
        Cursor cursor = getCursor("SELECT * from projects " +
                "where fk_subscription = " + getFkSubscription() + " " +
                "and deleted = '0'  ORDER BY project_name");
        try {
            cursor.moveToFirst();
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
        return cursor;
    }

    /**
     * Returns 0 for a null cursor or a failed read, so a missing value and a real 0.0 look the
     * same.
     */
    public double getDouble(Cursor cursor, String column) {
        double result = 0;
        if (cursor != null) {
            try {
                result = cursor.getDouble(cursor.getColumnIndex(column));
            } catch (IllegalStateException | SQLiteException e) {
                logMessage(column + ": " + e.getMessage());
            }
        }
        return result;
    }

    /**
     * Returns 0 when the project does not exist.
     */
    public double getInitialBalance(int pk) {
        double initialBalance = 0;
        Cursor cursorProject =
                getCursor("SELECT * FROM projects " +
                        "WHERE pk_project = '" + pk + "'");
        if (cursorProject.moveToFirst())
            initialBalance = getDouble(cursorProject, "initial_balance");
        cursorProject.close();
        return initialBalance;
    }

    /**
     * Returns 0 for a null cursor or a failed read. Many callers treat 0 as "not found", which
     * works because generated pks start at 1.
     */
    public int getInteger(Cursor cursor, String column) {
        int result = 0;
        if (cursor != null) {
            try {
                result = cursor.getInt(cursor.getColumnIndex(column));
            } catch (IllegalStateException | SQLiteException e) {
                logMessage(column + ": " + e.getMessage());
            }
        }
        return result;
    }

    /**
     * tableUser and column name the account table and its key, for example users and pk_user.
     * Every currency is returned, and only those whose pk equals the account's fk_currency are
     * flagged true. With no account row fk_currencies stays 0, so none is flagged unless a
     * currency has pk 0.
     */
    public List<ModelCurrencies> getListCurrencies
            (String tableUser, String column, int pk) {
        Log.i(TAG, "getListCurrencies()");
        int fk_currencies = 0;
        List<ModelCurrencies> currencies = new ArrayList<>();
        Cursor cursor =
                getCursor("SELECT fk_currency FROM " + tableUser + " WHERE " + column + " = '" + pk + "'");
        if (cursor.moveToFirst())
            fk_currencies = cursor.getInt(0);
        cursor.close();

        Cursor cursor2 = getCursor("SELECT * FROM currencies");
        while (cursor2.moveToNext()) {
            String iso_code = getString(cursor2, "iso_code");
            String symbol = getString(cursor2, "symbol");
            int pkCurrency = getInteger(cursor2, "pk_currency");
            if (getInteger(cursor2, "pk_currency") == fk_currencies)
                currencies.add(new ModelCurrencies(pkCurrency, iso_code, symbol, true));
            else
                currencies.add(new ModelCurrencies(pkCurrency, iso_code, symbol, false));
        }
        cursor2.close();
        return currencies;
    }

    public List<Integer> getListIntegerSubscription
            (String table, String column, String whereClause, int fk) {
        Log.i("DBS", "getListIntegerSubscription()");
        List<Integer> list = new ArrayList<>();
        // Collects one integer column for every row where whereClause equals fk, for example all
        // pk_project values of a subscription.
        Cursor cursor = getCursor("SELECT " +
                column + " " +
                "FROM " + table +
                " WHERE " + whereClause + " = " + fk);
        while (cursor.moveToNext()) list.add(getInteger(cursor, column));
        cursor.close();
        return list;
    }

    public List<Integer> getListIntegerSubscriptionMovements
            (String table, String column, String whereClause, int fk, int pkProject) {
        Log.i("DBS", "getListIntegerSubscription()");
        List<Integer> list = new ArrayList<>();
        // Same as getListIntegerSubscription, also limited to one project. Intended for movement
        // pks.
        Cursor cursor = getCursor("SELECT " +
                column + " " +
                "FROM " + table +
                " WHERE " + whereClause + " = " + fk + " AND fk_project=" + pkProject);
        while (cursor.moveToNext()) list.add(getInteger(cursor, column));
        cursor.close();
        return list;
    }

    public List<ModelSubuser> getListModelSubusers
            (String table, int fk, String column, String column2) {
        Log.i(TAG, "getListSubUsers()");
        boolean delete;
        // The query already keeps only deleted = '0', so the delete flag given to each
        // ModelSubuser is false for every row returned. column and column2 choose the id and text
        // fields.
        Cursor cursor = getCursor("SELECT * from " + table +
                " where fk_subscription ='" + fk + "'" +
                " AND deleted = '0'");
        List<ModelSubuser> users = new ArrayList<>();
        while (cursor.moveToNext()) {
            delete = getInteger(cursor, "deleted") == 1;
            users.add(new ModelSubuser(getInteger(cursor, column), getString(cursor, column2), delete));
        }
        cursor.close();
        return users;
    }

    /**
     * Non-deleted projects of one subscription in name order, each with its selected flag, for a
     * project picker.
     */
    public List<ModelProjectSelector> getListProjects(int fkSubscription) {
        List<ModelProjectSelector> modelProjects = new ArrayList<>();
        String SQL =
                "SELECT * FROM projects " +
                        "WHERE fk_subscription = " + fkSubscription +
                        " AND deleted = 0 " +
                        "ORDER BY project_name ASC";
        Cursor cursor = getCursor(SQL);
        Log.i(TAG, "getCount(): " + cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                boolean selected = getBoolean(cursor, "selected");
                int pkProject = getInteger(cursor, "pk_project");
                String projectName = getString(cursor, "project_name");
                modelProjects.add(new ModelProjectSelector(pkProject, projectName, selected));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return modelProjects;
    }

    /**
     * With "+-" both signs are queried and income rows are added before expense rows. Whatever the
     * sign, the final list is sorted by amount descending, so signs mix. For example, Salary
     * +1000, Food -300 and Bonus +200 come out as Salary, Food, Bonus.
     */
    public List<ModelCategory> getListReport(int pk, String sign) {
        Cursor cursor2;
        List<ModelCategory> movements = new ArrayList<>();
        if ((sign.equals("+-"))) {

            //INGRESOS - GASTOS

            Cursor cursor = getCursor(getSQL(pk, "+"));
            if (cursor.moveToFirst()) {
                do {
                    movements.add(new ModelCategory(
                            getString(cursor, "category_name"),
                            cursor.getDouble(2), cursor.getInt(1), "+"));
                }
                while (cursor.moveToNext());
            }
            cursor2 = getCursor(getSQL(pk, "-"));
            if (cursor2.moveToFirst()) {
                do {
                    movements.add(new ModelCategory(
                            getString(cursor2, "category_name"),
                            cursor2.getDouble(2), cursor2.getInt(1), "-"));
                } while (cursor2.moveToNext());
            }
            cursor2.close();
        } else {

            //INGRESO || GASTOS

            Cursor cursor = getCursor(getSQL(pk, sign));
            if (cursor.moveToFirst()) {
                do {
                    movements.add(new ModelCategory(
                            getString(cursor, "category_name"),
                            cursor.getDouble(2), cursor.getInt(1), sign));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // Largest amount first. Double.compare is called with the second category before the first
        // to get descending order.
        Collections.sort(movements, (category1, category2) -> Double.compare(category2.getAmount(), category1.getAmount()));
        return movements;
    }

    /**
     * MAX over an empty table is NULL, and Cursor.getInt reads a NULL as 0, so an empty table
     * gives 0 and getMaxPk then starts at 1.
     */
    public int getMax(String tableName, String columnName) {
        // Consultar el valor máximo en una columna determinada
        int max = 0;
        Cursor cursor = getCursor("SELECT MAX(" + columnName + ") FROM " + tableName);
        if (cursor.moveToFirst()) max = cursor.getInt(0);
        cursor.close();
        return max;
    }

    /**
     * Sum of one sign for one project, leaving out movements of deleted categories and locally
     * deleted movements. A NULL sum (no rows) reads as 0.
     */
    public double getMovementsSum(int fkProject, String sign) {
        //Obtener la cantidad gastada de acuerdo al project
        double amount = 0;
        String SQL;
        SQL = "SELECT SUM(m.amount) " +
                "FROM movements m, categories c " +
                "WHERE m.sign = '" + sign + "' " +
                "AND m.fk_project = '" + fkProject + "' " +
                "AND m.fk_category = c.pk_category " +
                "AND c.deleted=0 " +
                "AND m.local_delete=0";
        Cursor cursor = getCursor(SQL);
        if (cursor.moveToFirst()) amount = cursor.getDouble(0);
        cursor.close();
        return amount;
    }

    /**
     * Matches the name in any subscription and takes the first row. Returns 0 when no project has
     * the name.
     */
    public int getProjectByNameInt(String name) {
        int fkProject = 0;
        Cursor cursor = getCursor("SELECT * from  projects where project_name = ?",
                new String[]{name});
        if (cursor.moveToFirst()) fkProject = getInteger(cursor, "pk_project");
        cursor.close();
        return fkProject;
    }

    /**
     * First selected project of any subscription, or "" when none is selected.
     */
    public String getSelectedProjectName() {
        String name = "";
        Cursor cursor = getCursor("SELECT * from  projects where selected = '1'");
        if (cursor.moveToFirst()) name = getString(cursor, "project_name");
        cursor.close();
        return name;
    }

    /**
     * Without a subscription, the selected default project is returned. Otherwise the lowest pk in
     * the table is selected and returned. With a subscription, the selected project of that
     * subscription is returned, and if none is selected the lowest pk of that subscription is
     * selected. For example, subscription 9 with projects 12 and 15 and none selected returns 12
     * and marks it selected.
     */
    public int getSelectedProjectPk() {
        int fkProject = 0;
        int fkSubscription = getFkSubscription();
        if (fkSubscription == 0) {
            Cursor cursor = getCursor("SELECT * from  projects where selected = '1' AND fk_subscription = 0");
            if (cursor.moveToFirst()) {
                fkProject = getInteger(cursor, "pk_project");
            } else {
                Cursor cursor2 = getCursor("SELECT MIN(pk_project) FROM projects");
                cursor2.moveToFirst();
                // With no projects at all MIN is NULL and reads as 0, and setSelectedProject(0)
                // then clears the flag on every project.
                fkProject = cursor2.getInt(0);
                setSelectedProject(fkProject);
                cursor2.close();
            }
            cursor.close();
        } else {
            String SQL = "SELECT * FROM projects " +
                    "WHERE fk_subscription = " + fkSubscription +
                    " AND selected = 1";
            Cursor cursor = getCursor(SQL);
            if (cursor.moveToFirst()) {
                if (cursor.getCount() != 0) {
                    fkProject = getInteger(cursor, "pk_project");
                    cursor.close();

                } else validationProjectSelected(fkSubscription);
            } else if (cursor.getCount() == 0) {
                String SQL2 = "SELECT MIN(pk_project) " +
                        "FROM projects WHERE fk_subscription = " + fkSubscription;
                Cursor cursor2 = getCursor(SQL2);
                cursor2.moveToFirst();
                fkProject = cursor2.getInt(0);
                setSelectedProject(fkProject);
                cursor2.close();
            }
            cursor.close();
        }
        return fkProject;
    }

    /**
     * NULL values and failed reads both become "", so callers never receive null.
     */
    public String getString(Cursor cursor, String column) {
        String result = "";
        if (cursor != null) {
            try {
                result = cursor.getString(cursor.getColumnIndex(column));
            } catch (IllegalStateException | SQLiteException e) {
                logMessage(column + ": " + e.getMessage());
            }
        }
        if (result == null) result = "";
        return result;
    }

    /**
     * "+-" gives the net balance, income minus expenses. For example, income 1200 and expenses 450
     * give 750. A single sign gives that sign's total. In both cases deleted categories and
     * locally deleted movements are left out.
     */
    public double getSumMovements(String sign, int pk) {
        double suma;
        if (sign.equals("+-")) {
            Cursor cursor;
            //SUMA TODOS LOS -
            cursor = getCursor("SELECT sum(m.amount) from movements m, " +
                    "categories c " +
                    "WHERE m.fk_project=" + pk + " AND m.sign='-' " +
                    "AND c.pk_category = m.fk_category AND c.deleted = 0 " +
                    "AND m.local_delete=0");
            //Obtener la suma
            double gasto = 0;
            if (cursor.moveToFirst()) gasto = cursor.getDouble(0);
            cursor = getCursor("SELECT sum(m.amount) from movements m, " +
                    "categories c " +
                    "where m.fk_project=" + pk + " AND m.sign='+' " +
                    "AND c.pk_category = m.fk_category AND c.deleted = 0  " +
                    "AND m.local_delete=0");
            //SUMA TODOS LOS +
            //Obtener la suma
            double ingreso = 0;
            if (cursor.moveToFirst()) ingreso = cursor.getDouble(0);
            suma = ingreso - gasto;
            cursor.close();
        } else {
            String SQL =
                    "SELECT sum(m.amount) from movements m, categories c " +
                            "where m.fk_project=" + pk + " " +
                            "AND m.sign='" + sign + "' " +
                            "AND m.fk_category = c.pk_category " +
                            "AND c.deleted = 0  " +
                            "AND m.local_delete=0";
            Cursor cursor = getCursor(SQL);
            if (cursor.moveToFirst()) {
                suma = cursor.getDouble(0);//Obtener la suma
                cursor.close();
            } else suma = 0;
        }
        return suma;
    }

    /**
     * Total for one category, project and sign. Unlike getMovementsSum it does not check whether
     * the category is deleted.
     */
    public double getSumMovementsCategory(int categoryPk, int pkProject, String sign) {
        //Obtener la cantidad gastada de acuerdo a categorie y project
        Cursor cursor;
        double cantidad;
        cursor = getCursor("SELECT SUM(amount) " +
                "FROM movements " +
                "WHERE fk_project=" + pkProject + " AND fk_category = '" +
                categoryPk + "' AND local_delete=0 " +
                "AND sign='" + sign + "'");
        if (cursor.moveToFirst()) {
            cantidad = cursor.getDouble(0);
            cursor.close();
        } else {
            cantidad = 0;
            cursor.close();
        }
        return cantidad;
    }

    /**
     * After the helper has opened the database, this is the version passed to the constructor, as
     * text.
     */
    public String getVersion() {
        return String.valueOf(getWritableDatabase().getVersion());
    }

    /**
     * Stores a category sent by the server under the server's pk. If that pk is free, the row is
     * inserted. If a default row (fk_subscription 0) holds it, that row is moved to a fresh pk and
     * the server row is inserted. If a subscription row already holds it, nothing is written.
     */
    public void insertCategory(int pkCategory, String categoryName, String sign,
                               int deleted, String serverDate, int fkSubscription) {
        Log.i(TAG, "insertCategory() ");
        ContentValues values = new ContentValues();
        values.put("pk_category", pkCategory);
        values.put("category_name", categoryName);
        values.put("sign", sign);
        values.put("deleted", deleted);
        values.put("server_date", serverDate);
        values.put("fk_subscription", fkSubscription);
        Cursor cursor = getCursor("SELECT * from categories where pk_category = '" + pkCategory + "'");
        if (cursor.moveToFirst()) {
            int fk = getInteger(cursor, "fk_subscription");
            if (fk == 0) {
                int pk = getMaxPk("categories", "pk_category");
                String table = "categories";
                updateColumnInteger(table, "pk_category", pk, "pk_category = '" + pkCategory + "'");
                insertValues(table, values);
            }
        } else insertValues("categories", values);
        cursor.close();
    }

    public void insertCategory(String categoryName, String sign) {
        Log.i(TAG, "insertCategory()");
        // Apostrophes are removed before the name is used, so "Kid's" is stored and matched as
        // "Kids".
        if (categoryName.contains("'")) categoryName = categoryName.replace("'", "");
        String table = "categories";
        String SQL =
                "SELECT * " +
                        "FROM " + table +
                        " WHERE category_name = ? COLLATE NOCASE " +
                        " AND fk_subscription=" + getFkSubscription() + " AND sign = ? AND deleted=1";
        // Looks for a soft-deleted category with the same sign in this subscription, matching the
        // name without regard to case. Reviving that row keeps old movements attached instead of
        // creating a second row.
        Cursor cursor = getCursor(SQL, new String[]{categoryName, sign});
        if (cursor.moveToFirst()) {
            int fk = getInteger(cursor, "pk_category");
            setDelete(table, fk, "pk_category", 0);
            if (getFkSubscription() > 0) new Activate(context).categories(fk);
        } else {
            int pk = getMaxPk(table, "pk_category");
            ContentValues values = new ContentValues();
            values.put("category_name", categoryName);
            values.put("sign", sign);
            values.put("deleted", 0);
            // A single space marks the row as not yet confirmed by the server. setDataServer*
            // later replaces it, and the duplicate merge in processCategoryDuplicateName relies on
            // it.
            values.put("server_date", " ");
            values.put("fk_subscription", getFkSubscription());
            values.put("pk_category", pk);
            insertValues(table, values);
            if (getFkSubscription() > 0)
                new Insert(context).jsonInsertCategories(categoryName, sign, getFkSubscription());
        }
        cursor.close();
    }

    /**
     * Variant for values coming from sync: the server's date and deleted flag are stored as given,
     * and the server is not notified, so the change does not echo back.
     */
    public void insertCategory(String categoryName, String sign,
                               String date_json, int deleted_json) {
        Log.i(TAG, "insertCategory()");
        if (categoryName.contains("'"))
            categoryName = categoryName.replace("'", "");
        String table = "categories";
        String SQL =
                "SELECT * " +
                        "FROM " + table +
                        " WHERE category_name = ? COLLATE NOCASE " +
                        " AND fk_subscription=" + getFkSubscription() + " AND sign = ? AND deleted=1";
        Cursor cursor = getCursor(SQL, new String[]{categoryName, sign});
        if (cursor.moveToFirst()) {
            int fk = getInteger(cursor, "pk_category");
            setDelete(table, fk, "pk_category", 0);
            if (getFkSubscription() > 0) new Activate(context).categories(fk);
        } else {
            int pk = getMaxPk(table, "pk_category");
            ContentValues values = new ContentValues();
            values.put("category_name", categoryName);
            values.put("sign", sign);
            values.put("deleted", deleted_json);
            values.put("server_date", date_json);
            values.put("fk_subscription", getFkSubscription());
            values.put("pk_category", pk);
            insertValues(table, values);
        }
        cursor.close();
    }

    /**
     * Seeds a new database with three sample projects, the resource default categories and the
     * full currency list, in that order.
     */
    public void insertDefault() {
        Log.i(TAG, "insertDefault()");
        insertDefaultProjects();
        insertDefaultCategories();
        insertDefaultCurrencies();
    }

    /**
     * Because the table starts empty, the first insertProject finds one project and selects it
     * through selectDefaultProject, so "<name> 1" becomes the current project.
     */
    public void insertDefaultProjects() {
        Log.i(TAG, "projectsDefault()");
        String name = functions.getstr(R.string.project);
        insertProject(name + " 1", 5000.00, 0);
        insertProject(name + " 2", 10000.00, 0);
        insertProject(name + " 3", 15000.00, 0);
    }

    /**
     * Records a movement entered on the device under a new local pk, with the date fields derived
     * by Functions. server_date is a single space until the server answers, and with a
     * subscription the same values are sent through Insert.
     */
    public void insertMovement(double amount, String sign, String detail,
                               String date, String time, int fkCategory, int fkProject,
                               int fkUser, int fkSubUser) {
        Log.i(TAG, "insertMovement()");
        int pk = getMaxPk("movements", "pk_movement");
        ContentValues values = new ContentValues();
        values.put("pk_movement", pk);
        values.put("amount", amount);
        values.put("sign", sign);
        values.put("detail", detail);
        values.put("fk_project", fkProject);
        values.put("fk_user", fkUser);
        values.put("fk_sub_user", fkSubUser);
        values.put("server_date", " ");
        values.put("fk_category", fkCategory);
        values.put("date", date);
        values.put("time", time);
        values.put("local_delete", 0);
        int day = functions.getDayInteger(date);
        int month = functions.getMonthInteger(date);
        int year = functions.getYearInteger(date);
        String dateIdx = functions.getDateIdx(date, time);
        int week = functions.getWeekNumber(date);
        int fortnight = functions.getBiWeekInteger(date);
        values.put("date_idx", dateIdx);
        values.put("day", day);
        values.put("week", week);
        values.put("fortnight", fortnight);
        values.put("month", month);
        values.put("year", year);
        insertValues("movements", values);
        if (getFkSubscription() > 0) {
            new Insert(context).jsonInsertMovements(amount, sign, detail,
                    date, time, fkProject, fkCategory, fkUser, fkSubUser);
        }
    }

    /**
     * Import-style insert that resolves project and category by name within the current
     * subscription. A name that is not found leaves its key at 0. The movement is owned by
     * getPkUser with no sub-user and is not sent to the server.
     */
    public void insertMovement(double amount, String sign, String detail, String date,
                               String time, String category, String project) {
        Log.i(TAG, "insertMovement()");
        int fkProject = 0;
        int fkSubUser = 0;
        String SQL = "SELECT * FROM projects " +
                "WHERE fk_subscription = " + getFkSubscription() +
                " AND project_name = ?";
        Cursor cursor = getCursor(SQL, new String[]{project});
        if (cursor.moveToFirst()) fkProject = getInteger(cursor, "pk_project");
        Log.i(TAG, "sql 1 project " + SQL + "fk_project " + fkProject);
        cursor.close();

        int fkCategory = 0;
        String SQL2 = "SELECT * FROM categories c " +
                "WHERE fk_subscription = " + getFkSubscription() +
                " AND category_name = ?";
        Cursor cursor2 = getCursor(SQL2, new String[]{category});
        if (cursor2.moveToFirst()) fkCategory = getInteger(cursor2, "pk_category");
        Log.i(TAG, "sql 2 categories " + SQL2 + " fk_category " + fkCategory);
        cursor2.close();
        int pkMovement = getMaxPk("movements", "pk_movement");
        ContentValues values = new ContentValues();
        values.put("pk_movement", pkMovement);
        values.put("amount", amount);
        values.put("sign", sign);
        values.put("detail", detail);
        values.put("fk_project", fkProject);
        values.put("fk_user", new Utilities(context).getPkUser());
        values.put("fk_sub_user", fkSubUser);
        values.put("server_date", " ");
        values.put("fk_category", fkCategory);
        values.put("date", date);
        values.put("time", time);
        values.put("local_delete", 0);
        int day = functions.getDayInteger(date);
        int month = functions.getMonthInteger(date);
        int year = functions.getYearInteger(date);
        String dateIdx = functions.getDateIdx(date, time);
        int week = functions.getWeekNumber(date);
        int fortnight = functions.getBiWeekInteger(date);
        values.put("date_idx", dateIdx);
        values.put("day", day);
        values.put("week", week);
        values.put("fortnight", fortnight);
        values.put("month", month);
        values.put("year", year);
        // date_idx works as a duplicate key here: when any movement already has the same date_idx,
        // nothing is inserted, so two entries for the same date and time do not both arrive
        // through this path.
        String SQLfecha = "SELECT * FROM movements WHERE date_idx = ?";
        Cursor cursor1 = getCursor(SQLfecha, new String[]{dateIdx});
        if (!cursor1.moveToFirst()) insertValues("movements", values);
    }

    /**
     * Applies a movement sent by the server. An empty date skips it completely, since the derived
     * date columns cannot be computed.
     */
    public void insertMovement(int pk_movement, double amount, String sign, String detail,
                               String date, String time, int fkProject, int fkCategory,
                               int fkUser, int fkSubUser, String server_date, String date_idx) {
        ContentValues values = new ContentValues();
        values.put("pk_movement", pk_movement);
        values.put("amount", amount);
        values.put("sign", sign);
        values.put("detail", detail);
        values.put("date", date);
        values.put("time", time);
        values.put("fk_project", fkProject);
        values.put("fk_sub_user", fkSubUser);
        values.put("fk_user", fkUser);
        values.put("fk_category", fkCategory);
        values.put("local_delete", 0);
        values.put("server_date", server_date);
        values.put("date_idx", date_idx);
        if (date.length() > 0) {
            int day = functions.getDayInteger(date);
            int month = functions.getMonthInteger(date);
            int year = functions.getYearInteger(date);
            int week = functions.getWeekNumber(date);
            int fortnight = functions.getBiWeekInteger(date);
            values.put("week", week);
            values.put("day", day);
            values.put("year", year);
            values.put("month", month);
            values.put("fortnight", fortnight);
            String SQL = "SELECT * from movements WHERE pk_movement = " + pk_movement;
            Cursor cursor = getCursor(SQL);
            String table = "movements";
            // The server pk is already used locally. A row with fk_user 0 is local and unowned, so
            // it is moved to a fresh pk and the server row is inserted. An owned row is updated
            // only when its server_date differs from the incoming one, so re-sending the same
            // version writes nothing.
            if (cursor.moveToFirst()) {
                int fk = getInteger(cursor, "fk_user");
                if (fk == 0) {
                    int pk = getMaxPk(table, "pk_movement");
                    updateColumnInteger(table, "pk_movement", pk, "pk_movement = " + pk_movement);
                    insertValues(table, values);
                } else
                    updateValues(table, values,
                            "pk_movement = '" + pk_movement + "' AND server_date != ?",
                            new String[]{server_date});
            } else {
                // No row has the server pk, so the movement is matched by date_idx. A match is
                // overwritten with the server values and its local flags are cleared. Otherwise a
                // new row is inserted.
                String where_sql = "date_idx = ?";
                String[] whereArgs = new String[]{date_idx};
                String SQLfecha = "SELECT * FROM movements WHERE " + where_sql;
                cursor = getCursor(SQLfecha, whereArgs);
                if (cursor.moveToFirst()) {
                    values.put("local_update", 0);
                    values.put("local_delete", 0);
                    updateValues(table, values, where_sql, whereArgs);
                } else insertValues(table, values);
            }
            cursor.close();
        }
    }

    /**
     * Writes one row into old_categories with all values as given. An insert error is logged by
     * insertValues and not thrown.
     */
    public void insertOldCategories(String category, String sign, String project, String select) {
        ContentValues prueba = new ContentValues();
        prueba.put("categoria", category);
        prueba.put("signo", sign);
        prueba.put("proyecto", project);
        prueba.put("selecto", select);
        insertValues("old_categories", prueba);
    }

    /**
     * Writes one row into old_movements. The date parts are kept as the caller passed them and are
     * not derived here.
     */
    public void insertOldMovements(String proyecto, String categoria, String cantidad, String signo,
                                   String detalle, String fecha_idx, String date, String time,
                                   String day, String semana, String quincena, String mes, String año) {
        ContentValues prueba = new ContentValues();
        prueba.put("proyecto", proyecto);
        prueba.put("categoria", categoria);
        prueba.put("cantidad", cantidad);
        prueba.put("signo", signo);
        prueba.put("detalle", detalle);
        prueba.put("fecha_idx", fecha_idx);
        prueba.put("fecha", date);
        prueba.put("hora", time);
        prueba.put("dia", day);
        prueba.put("semana", semana);
        prueba.put("quincena", quincena);
        prueba.put("mes", mes);
        prueba.put("year", año);
        insertValues("old_movements", prueba);
    }

    /**
     * Writes one row into old_projects with its initial balance and active marker.
     */
    public void insertOldProjects(String proyecto, double saldo_inicial, String activo) {
        ContentValues prueba = new ContentValues();
        prueba.put("proyecto", proyecto);
        prueba.put("saldo_inicial", saldo_inicial);
        prueba.put("activo", activo);
        insertValues("old_projects", prueba);
    }

    /**
     * Local preferences insert. With no owner (fkUser 0) the row gets pk_preference 0, which
     * setPreferencesFkUserZero also uses. Otherwise it gets the next pk. server_date is a single
     * space, marking the row as unconfirmed.
     */
    public void insertPreferences(int fkUser, int fkUserSub, int symbolSide,
                                  int decimalFormat, int showSymbol, int showIsoCode, int decimalNumber,
                                  int dateFormat, int timeFormat) {
        Log.i(TAG, "insertPreferences()");
        int pkPreference = 0;
        if (fkUser > 0) pkPreference = getMaxPk("preferences", "pk_preference");
        ContentValues values = new ContentValues();
        values.put("fk_user", fkUser);
        values.put("fk_sub_user", fkUserSub);
        values.put("symbol_side", symbolSide);
        values.put("decimal_format", decimalFormat);
        values.put("show_symbol", showSymbol);
        values.put("show_iso_code", showIsoCode);
        values.put("decimal_number", decimalNumber);
        values.put("date_format", dateFormat);
        values.put("time_format", timeFormat);
        values.put("pk_preference", pkPreference);
        values.put("server_date", " ");
        insertValues("preferences", values);
    }

    /**
     * Applies preferences sent by the server under its pk. A local row with fk_user 0 that holds
     * that pk is moved to a fresh pk first. An existing owned row is updated only when server_date
     * differs, and a missing row is inserted.
     */
    public void insertPreferences(int pkPreference, int fkUserServer, int fkUserSubServer,
                                  int symbol_side, int decimal_format, int show_symbol,
                                  int show_iso_code, int decimal_number, int date_format,
                                  int time_format, String server_date) {
        Log.i(TAG, "insertPreferences()");
        ContentValues values = new ContentValues();
        values.put("pk_preference", pkPreference);
        values.put("fk_user", fkUserServer);
        values.put("fk_sub_user", fkUserSubServer);
        values.put("symbol_side", symbol_side);
        values.put("decimal_format", decimal_format);
        values.put("show_symbol", show_symbol);
        values.put("show_iso_code", show_iso_code);
        values.put("decimal_number", decimal_number);
        values.put("date_format", date_format);
        values.put("time_format", time_format);
        values.put("server_date", server_date);
        SQLiteDatabase database = getWritableDatabase();
        String table = "preferences";
        Cursor cursor = getCursor(
                "SELECT * from " + table + " " +
                        "WHERE pk_preference = " + pkPreference);
        if (cursor.moveToFirst()) {
            int fk = getInteger(cursor, "fk_user");
            if (fk == 0) {
                int pk = getMaxPk(table, "pk_preference");
                String where = "UPDATE " + table + " SET pk_preference = " + pk;
                database.execSQL(where + " WHERE pk_preference = " + pkPreference);
                insertValues(table, values);
            } else
                updateValues(table, values, "pk_preference = " + pkPreference
                        + " AND server_date != ?", new String[]{server_date});
        } else insertValues(table, values);
        cursor.close();
        if (getFkSubscription() > 0) {
            // A server_date of a single space means the values started on this device, so only
            // then are they sent to the server. This keeps server data from being sent back.
            if (server_date.equals(" ")) {
                new Insert(context).jsonInsertPreferences(fkUserServer, fkUserSubServer, symbol_side,
                        show_symbol, show_iso_code, decimal_format, decimal_number, date_format, time_format);
            }
        }
    }

    /**
     * Keyed by fk_user instead of pk_preference. Because the select filters on fk_user, the fk ==
     * 0 branch is reached only when fk_user itself is 0. That branch renumbers the existing rows
     * to the current maximum pk_preference, not one above it, before inserting.
     */
    public void insertPreferences(int fk_user, int fkUserSub, int symbolSide,
                                  int showSymbol, int showIsoCode, int decimalFormat,
                                  int decimalNumber, int dateFormat, int timeFormat, String server_date) {
        ContentValues values = new ContentValues();
        values.put("fk_user", fk_user);
        values.put("fk_sub_user", fkUserSub);
        values.put("symbol_side", symbolSide);
        values.put("decimal_format", decimalFormat);
        values.put("show_symbol", showSymbol);
        values.put("show_iso_code", showIsoCode);
        values.put("decimal_number", decimalNumber);
        values.put("date_format", dateFormat);
        values.put("time_format", timeFormat);
        values.put("server_date", server_date);
        SQLiteDatabase database = getWritableDatabase();
        String table = "preferences";
        Cursor cursor = getCursor("SELECT * from " + table + " " +
                "WHERE fk_user = " + fk_user);
        if (cursor.moveToFirst()) {
            int fk = getInteger(cursor, "fk_user");
            if (fk == 0) {
                int pk = getMax(table, "pk_preference");
                database.execSQL("UPDATE " + table + " SET pk_preference = " + pk
                        + " WHERE fk_user = " + fk_user);
                insertValues(table, values);
            } else updateValues(table, values,
                    "fk_user = " + fk_user + " AND server_date != ?", new String[]{server_date});
        } else insertValues(table, values);
        cursor.close();
    }

    /**
     * Same pk-collision rule as the server category insert. A default row holding the pk is moved
     * aside and the server row inserted. An existing subscription row is updated only when
     * server_date differs, and a free pk is inserted.
     */
    public void insertProject(int pkServer, String nameServer, int deleteServer,
                              double initialServer, String dateServer, int fkSubscriptionServer) {
        Log.i(TAG, "insertProject()");
        ContentValues values = new ContentValues();
        values.put("pk_project", pkServer);
        values.put("project_name", nameServer);
        values.put("initial_balance", initialServer);
        values.put("deleted", deleteServer);
        values.put("server_date", dateServer);
        values.put("fk_subscription", fkSubscriptionServer);
        String table = "projects";
        Cursor cursor = getCursor("SELECT * FROM " + table
                + " WHERE pk_project = '" + pkServer + "'");
        if (cursor.moveToFirst()) {
            int fk = getInteger(cursor, "fk_subscription");
            if (fk == 0) {
                int pk = getMaxPk(table, "pk_project");
                updateColumnInteger(table, "pk_project", pk, "pk_project = " + pkServer);
                insertValues(table, values);
            } else updateValues(table, values, "pk_project = '" + pkServer + "'"
                    + " AND server_date != ?", new String[]{dateServer});
        } else insertValues(table, values);
        cursor.close();
    }

    /**
     * Local project creation. A soft-deleted project with the same name in the subscription is
     * revived instead of duplicated. With an equal initial balance only the deleted flag is
     * cleared. With a different balance the row is rewritten, marked unconfirmed, and the server
     * is sent an update and an activation. For example, deleted "Trip" at 500 re-added at 800
     * keeps its pk and gets balance 800.
     */
    public void insertProject(String projectName, double projectInitialBalance, int deleted) {
        Log.i(TAG, "insertProject()");
        String table = "projects";
        Cursor cursor = getCursor("SELECT * FROM " + table
                + " WHERE project_name = ?"
                + " AND fk_subscription = " + getFkSubscription()
                + " AND deleted=1", new String[]{projectName});
        ContentValues values = new ContentValues();
        int fkSubscription = getFkSubscription();
        if (cursor.moveToFirst()) {
            int fkProject = getInteger(cursor, "pk_project");
            double initialBalance = getDouble(cursor, "initial_balance");
            if (initialBalance == projectInitialBalance) {
                setDelete(table, fkProject, "pk_project", 0);
                if (getFkSubscription() > 0) new Activate(context).projects(fkProject);
            } else {
                values.put("project_name", projectName);
                values.put("initial_balance", projectInitialBalance);
                values.put("deleted", 0);
                values.put("fk_subscription", fkSubscription);
                values.put("server_date", " ");
                values.put("pk_project", fkProject);
                updateValues(table, values, "pk_project = " + fkProject);
                if (getFkSubscription() > 0) {
                    new Update(context).jsonUpdateProjects(fkProject, projectName, projectInitialBalance);
                    new Activate(context).projects(fkProject);
                }
            }
        } else {
            int pkProject = getMaxPk(table, "pk_project");
            values.put("project_name", projectName);
            values.put("initial_balance", projectInitialBalance);
            values.put("deleted", deleted);
            values.put("fk_subscription", fkSubscription);
            values.put("server_date", " ");
            values.put("pk_project", pkProject);
            insertValues(table, values);
            // Checks whether this is now the only project and, if so, selects it.
            selectDefaultProject();
            if (getFkSubscription() > 0)
                new Insert(context).jsonInsertProjects(projectName, projectInitialBalance, getFkSubscription());
        }
        cursor.close();
    }

    /**
     * Sync variant keyed by project name within the current subscription. The fk == 0 branch is
     * reached only when the current subscription is 0. There, the matching rows take the current
     * maximum pk before the new row is inserted under a fresh one. Other matches are updated only
     * when server_date differs.
     */
    public void insertProject(String projectName, double projectInitialBalance, int deleted, String serverDate) {
        ContentValues values = new ContentValues();
        int pkProject = getMaxPk("projects", "pk_project");
        values.put("pk_project", pkProject);
        values.put("project_name", projectName);
        values.put("initial_balance", projectInitialBalance);
        values.put("deleted", deleted);
        values.put("server_date", serverDate);
        values.put("fk_subscription", getFkSubscription());
        String table = "projects";
        Cursor cursor = getCursor("SELECT * FROM " + table + " WHERE project_name = ?" +
                " AND fk_subscription =" + getFkSubscription(), new String[]{projectName});
        if (cursor.moveToFirst()) {
            int fk = getInteger(cursor, "fk_subscription");
            if (fk == 0) {
                int pk = getMax(table, "pk_project");
                updateColumnInteger(table, "pk_project", pk, "project_name = ?" +
                        " AND fk_subscription =" + getFkSubscription(), new String[]{projectName});
                insertValues("projects", values);
            } else updateValues(table, values, "project_name = ?" +
                    " AND fk_subscription =" + getFkSubscription() + " AND server_date != ?",
                    new String[]{projectName, serverDate});
        } else insertValues(table, values);
        cursor.close();
    }

    /**
     * Upsert by email. An existing sub-user with this email is overwritten with the server's pk
     * and values, and otherwise a row is inserted.
     */
    public void insertSubUser(int pkSubUserServer, String email, String passwordServer,
                              String nameServer, int deleteServer, int columnAddServer,
                              int columnUpdateServer, int columnDeleteServer,
                              int fkSubscriptionServer, String serverDate, int fkCurrencyServer) {
        Log.i(TAG, "insertSubUser()");
        ContentValues values = new ContentValues();
        values.put("pk_sub_user", pkSubUserServer);
        values.put("email", email);
        values.put("password", passwordServer);
        values.put("name", nameServer);
        values.put("deleted", deleteServer);
        values.put("column_add", columnAddServer);
        values.put("column_update", columnUpdateServer);
        values.put("column_delete", columnDeleteServer);
        values.put("fk_subscription", fkSubscriptionServer);
        values.put("server_date", serverDate);
        values.put("fk_currency", fkCurrencyServer);
        Cursor cursor = getCursor("SELECT * FROM sub_users WHERE email = ?", new String[]{email});
        String table = "sub_users";
        if (cursor.moveToFirst()) updateValues(table, values, " email = ?", new String[]{email});
        else insertValues(table, values);
        cursor.close();
    }

    /**
     * A new email creates the sub-user under a fresh pk and copies the owner's preference values
     * into a preferences row for it. The server is told only when the owner's preferences exist
     * and a subscription is active. A known email that is soft-deleted is revived and the listener
     * gets true. A known, active email changes nothing and the listener is not called.
     */
    public void insertSubUser(String email, String password, int columnAdd, int columnUpdate,
                              int columnDelete, int fkSubscription, int fkCurrencyServer, Services.OnFinished listener) {
        Log.i(TAG, "insertSubUser()");
        Cursor cursor = getCursor("SELECT * FROM sub_users WHERE email = ?", new String[]{email});
        Utilities utilities = new Utilities(context);
        int pk;
        if (!cursor.moveToFirst()) {
            pk = getMaxPk("sub_users", "pk_sub_user");
            ContentValues values = new ContentValues();
            values.put("pk_sub_user", pk);
            values.put("email", email);
            values.put("password", password);
            values.put("column_add", columnAdd);
            values.put("column_update", columnUpdate);
            values.put("column_delete", columnDelete);
            values.put("deleted", 0);
            values.put("fk_subscription", fkSubscription);
            values.put("fk_currency", fkCurrencyServer);
            insertValues("sub_users", values);
            Cursor cursor2 = getCursor("SELECT * FROM preferences WHERE fk_user = '" +
                    utilities.getPkUser() + "'");
            if (cursor2.moveToFirst()) {
                int symbolSide = getInteger(cursor2, "symbol_side");
                int decimalFormat = getInteger(cursor2, "decimal_format");
                int showSymbol = getInteger(cursor2, "show_symbol");
                int showIsoCode = getInteger(cursor2, "show_iso_code");
                int decimalNumber = getInteger(cursor2, "decimal_number");
                int dateFormat = getInteger(cursor2, "date_format");
                int timeFormat = getInteger(cursor2, "time_format");
                int pkUser = utilities.getPkUser();
                // Arguments follow the nine-int local overload: owner pk, the new sub-user pk,
                // then the copied format values.
                insertPreferences(pkUser, pk, symbolSide, decimalFormat, showSymbol,
                        showIsoCode, decimalNumber, dateFormat, timeFormat);
                if (getFkSubscription() > 0) {
                    new Insert(context).jsonInsertSubUsers(email, password, columnAdd, columnUpdate,
                            columnDelete, fkSubscription, fkCurrencyServer, listener);
                }
            }
        } else {
            int delete = getInteger(cursor, "deleted");
            pk = getInteger(cursor, "pk_sub_user");
            if (delete == 1) {
                String SQL = "UPDATE sub_users SET deleted=0 WHERE pk_sub_user=" + pk;
                getWritableDatabase().execSQL(SQL);
                new Activate(context).subUsers(pk);
                listener.onFinish(true);
            }
        }
        cursor.close();
    }

    /**
     * Stores the account returned by the server. A row with the same pk is overwritten. Otherwise,
     * when no row has this email, the row is inserted and, if pkServer is above zero and error is
     * false, the user is also registered through Insert with the listener. An email already stored
     * under another pk is left as it is.
     */
    public void insertUser(int pkServer, String mailServer, String nameServer,
                           String passwordServer, String licenceServer, String countryCodeServer,
                           String cityServer, String serverDate, int currencyServer, boolean error,
                           OnFinish listener) {
        Log.i(TAG, "insertUser() databaseV2");
        ContentValues values = new ContentValues();
        values.put("pk_user", pkServer);
        values.put("email", mailServer);
        values.put("name", nameServer);
        values.put("password", passwordServer);
        values.put("license", licenceServer);
        values.put("country_code", countryCodeServer);
        values.put("city", cityServer);
        values.put("server_date", serverDate);
        values.put("fk_currency", currencyServer);
        String table = "users";
        Cursor cursor = getCursor("SELECT * from " + table + " where pk_user = " + pkServer);
        if (cursor.moveToFirst()) updateValues(table, values, "pk_user = " + pkServer);
        else {
            cursor = getCursor("SELECT * FROM users WHERE email = ?", new String[]{mailServer});
            if (!cursor.moveToFirst()) {
                updateValues(table, values, "email = ?", new String[]{mailServer});
                insertValues(table, values);
                if (pkServer > 0 && !error)
                    new Insert(context).jsonInsertUsers(mailServer, nameServer,
                            passwordServer, licenceServer, countryCodeServer, cityServer,
                            currencyServer, listener::finished);
            }
        }
        cursor.close();
    }

    /**
     * COUNT(_id) counts every row, because _id is never NULL.
     */
    public boolean isTableEmpty(String tableName) {
        int count = getCount(tableName, "_id");
        return count == 0;
    }

    /**
     * Reads the SQLite catalogue for a table of that name. It returns false for a null name or a
     * closed database instead of failing.
     */
    public boolean isTableExists(String tableName) {
        SQLiteDatabase database = getReadableDatabase();
        boolean exist = false;
        if (tableName != null && database != null && database.isOpen()) {
            String SQL =
                    "SELECT COUNT(*) " +
                            "FROM SQLITE_MASTER " +
                            "WHERE TYPE = ? AND NAME = ?";
            Cursor cursor = database.rawQuery(SQL, new String[]{"table", tableName});
            if (cursor.moveToFirst()) exist = cursor.getInt(0) > 0;
            cursor.close();
        }
        return exist;
    }

    /**
     * Sets local_delete on the rows the raw where clause selects. 1 hides movements from the sums
     * and lists, and deleteWhereLocalDelete later purges them.
     */
    public void localDelete(String table, int value, String whereClause) {
        String SQL = "UPDATE " + table + " SET local_delete = " + value +
                " WHERE " + whereClause;
        getWritableDatabase().execSQL(SQL);
    }

    /**
     * Sets local_update on the rows the raw where clause selects. setDataServerLocalUpdate clears
     * it once the server has accepted the change.
     */
    public void localUpdate(String table, int value, String whereClause) {
        String SQL = "UPDATE " + table + " SET local_update = " + value + " WHERE " + whereClause;
        getWritableDatabase().execSQL(SQL);
    }

    /**
     * Creates all eight tables. Since each uses IF NOT EXISTS, onUpgrade and reset can call this
     * again on an existing database.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(TAG, "onCreate()");
        if (db.isReadOnly()) db = getWritableDatabase();
        createTableCategories(db);
        createTableCurrencies(db);
        createTableMovements(db);
        createTablePreferences(db);
        createTableProjects(db);
        createTableSubUsers(db);
        createTableSubscriptions(db);
        createTableUsers(db);
    }

    /**
     * An upgrade only adds tables that are missing. Existing tables keep their columns and rows,
     * so a new column in an existing table would not appear through this path.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) Log.i(TAG, "onUpgrade()");
        onCreate(db);
    }

    public void renameTable(SQLiteDatabase db, String oldTable, String newTable) {
        Log.i(TAG, "renameTable()");
        // Plain SQLite rename. It fails if newTable already exists.
        db.execSQL("AlTER TABLE " + oldTable + " RENAME TO " + newTable);
    }

    /**
     * Drops the data tables in the list, recreates missing tables and reseeds the defaults. The
     * users, currencies and preferences tables are not in the drop list, so their rows remain.
     * Drop errors are logged, and recreation still runs.
     */
    void reset() {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.execSQL("DROP TABLE IF EXISTS categories");
            db.execSQL("DROP TABLE IF EXISTS movements");
            db.execSQL("DROP TABLE IF EXISTS projects");
            db.execSQL("DROP TABLE IF EXISTS sub_users");
            db.execSQL("DROP TABLE IF EXISTS subscribtions");
        } catch (IllegalStateException | SQLiteException e) {
            logMessage(e.getMessage());
        }
        onCreate(db);
        insertDefault();
    }

    public void setDataServerCategory(int pk, String date, String categorieName, int deleted) {
        Log.i(TAG, "setDataServerCategory()");
        ContentValues values = new ContentValues();
        values.put("pk_category", pk);
        values.put("category_name", categorieName);
        values.put("server_date", date);
        values.put("deleted", deleted);
        // The values carry the server pk, so the validation step can write them by pk or move them
        // onto the local row with the same name.
        validationSetDataServerCategory(pk, categorieName, values);

    }

    /**
     * Records the server's date and the chosen currency in one statement. table and whereClause
     * name the account table and key column, for example users and pk_user.
     */
    public void setDataServerCurrencies
            (int pk, String table, String serverDate, int fk, String whereClause) {
        Log.i(TAG, "updateCurrenciesFk()");
        String SQL = "UPDATE " + table + " SET server_date = ?" +
                " , fk_currency = " + fk +
                " WHERE " + whereClause + " = " + pk;
        getWritableDatabase().execSQL(SQL, new Object[]{serverDate});
    }

    /**
     * Marks a row as accepted by the server: the server date is stored and local_update is reset
     * to 0. column is both the key written and the key matched.
     */
    public void setDataServerLocalUpdate(int pk, String serverDate, String column, String table) {
        int localUpdate = 0;
        ContentValues values = new ContentValues();
        values.put(column, pk);
        values.put("server_date", serverDate);
        values.put("local_update", localUpdate);
        updateValues(table, values, column + " = " + pk);
    }

    /**
     * Gives the server's pk to the local movement identified by date_idx. A different row already
     * using that pk is first moved to MAX(pk_movement) + 1, so two rows do not end up sharing it.
     * For example, with server pk 40 and a row at 40 when the max is 40, that row becomes 41, and
     * then the date_idx row becomes 40.
     */
    public void setDataServerMovement(int pk, String date, String dateIdx) {
        Log.i(TAG, "setDataServerMovement()");
        String table = "movements";
        String sql = "update " + table + " set pk_movement=" + pk
                + ", server_date = ? where date_idx = ?";
        SQLiteDatabase database = getWritableDatabase();
        Cursor cursor = getCursor("SELECT * FROM " + table + " WHERE pk_movement = " + pk);
        if (cursor.moveToFirst()) {
            if (cursor.getCount() > 0) {
                cursor.close();
                cursor = getCursor("SELECT MAX(pk_movement) FROM movements");
                cursor.moveToFirst();
                int pk_movement = cursor.getInt(0) + 1;
                database.execSQL("UPDATE " + table + " set pk_movement = "
                        + pk_movement + " WHERE pk_movement = " + pk);
            }
        }
        database.execSQL(sql, new Object[]{date, dateIdx});
        cursor.close();
    }

    /**
     * When the row exists, its pk is set to the current maximum pk_preference and its server date
     * is stored. With a single preferences row, the maximum is its own pk, so only the date
     * changes.
     */
    public void setDataServerPreferences(int pk, String serverDate) {
        Log.i(TAG, "setDataServerPreferences()");
        Cursor cursor = getCursor("SELECT * FROM preferences WHERE pk_preference = '" + pk + "'");
        String table = "preferences";
        if (cursor.moveToFirst()) {
            int newPk = getMax(table, "pk_preference");
            ContentValues values = new ContentValues();
            values.put("pk_preference", newPk);
            values.put("server_date", serverDate);
            String where = "pk_preference = '" + pk + "'";
            updateValues(table, values, where);
        }
        cursor.close();
    }

    public void setDataServerProject(int pkServer, String nameServer, int deleteServer,
                                     double initialServer, String dateServer) {
        Log.i(TAG, "seTDataServerProject()");
        ContentValues values = new ContentValues();
        values.put("pk_project", pkServer);
        values.put("project_name", nameServer);
        values.put("deleted", deleteServer);
        values.put("initial_balance", initialServer);
        values.put("server_date", dateServer);
        // Goes through the same key and name rules as categories, limited to the current
        // subscription when matching by name.
        validationSetDataServerProject(pkServer, nameServer, values);
    }

    /**
     * Gives the server pk to the local project named nameServer. Any row already using that pk is
     * moved to a fresh key first. The rename by name is tried within the current subscription, and
     * the final check repeats it across all subscriptions when no row holds pkServer afterwards.
     */
    public void setDataServerProject(int pkServer, String dateServer, String nameServer) {
        Log.i(TAG, "setDataServerProject()");
        SQLiteDatabase database = getWritableDatabase();
        Cursor cursor = getCursor("SELECT * FROM projects WHERE pk_project = '" + pkServer + "'");
        if (cursor.moveToFirst()) {
            if (cursor.getCount() > 0) {
                int pk = getMaxPk("projects", "pk_project");
                updateColumnInteger("projects", "pk_project", pk, "pk_project = '" + pkServer + "'");
            }
        } else {
            Cursor cursorNotEqualFk = getCursor("SELECT * FROM projects " +
                    "WHERE pk_project = " + pkServer + " AND fk_subscription != " + getFkSubscription());
            if (cursorNotEqualFk.moveToFirst()) {
                int pk = getMaxPk("projects", "pk_project");
                updateColumnInteger("projects", "pk_project", pk, "pk_project = '" + pkServer + "'");
            }
            database.execSQL("UPDATE projects SET pk_project = " + pkServer
                    + ", server_date = ?" + " WHERE project_name = ?"
                    + " AND fk_subscription = " + getFkSubscription(),
                    new Object[]{dateServer, nameServer});

        }
        Cursor cursor2 = getCursor("SELECT * FROM projects WHERE pk_project = " + pkServer);
        // No project holds pkServer yet, either because none existed or because the holder was
        // just moved away, so the name match here is not limited to one subscription.
        if (!cursor2.moveToFirst()) {
            if (cursor2.getCount() == 0) {
                database.execSQL("UPDATE projects SET pk_project = " + pkServer + ", server_date = ?"
                        + " WHERE project_name = ?", new Object[]{dateServer, nameServer});
            }
        }
        cursor2.close();
    }

    /**
     * Gives the server pk to the sub-user with this email. A row already holding that pk is moved
     * to a fresh key. Otherwise the sub-user's preferences are sent to the server under the new pk
     * and re-linked to it locally. The last update then stores the pk and server date by email.
     */
    public void setDataServerSubUser(int pk, String email, String date) {
        Log.i(TAG, "setDataServerSubUser()");
        Cursor cursor = getCursor("SELECT * FROM sub_users WHERE pk_sub_user = '" + pk + "'");
        String table = "sub_users";
        if (cursor.moveToFirst())
            updateColumnInteger(table, "pk_sub_user",
                    getMaxPk(table, "pk_sub_user"), "pk_sub_user = '" + pk + "'");
        else {
            cursor = getCursor("SELECT * " +
                    "FROM preferences p, sub_users s " +
                    "WHERE email = ? " +
                    "AND p.fk_sub_user = s.pk_sub_user", new String[]{email});
            if (cursor.moveToFirst()) {
                int pkPreference = getInteger(cursor, "pk_preference");
                int symbolSide = getInteger(cursor, "symbol_side");
                int showSymbol = getInteger(cursor, "show_symbol");
                int showIsoCode = getInteger(cursor, "show_iso_code");
                int decimalFormat = getInteger(cursor, "decimal_format");
                int decimalNumber = getInteger(cursor, "decimal_number");
                int dateFormat = getInteger(cursor, "date_format");
                int timeFormat = getInteger(cursor, "time_format");
                int pkUser = new Utilities(context).getPkUser();
                new Insert(context).jsonInsertPreferences(pkUser, pk, symbolSide, showSymbol, showIsoCode,
                        decimalFormat, decimalNumber, dateFormat, timeFormat);
                updateColumnInteger("preferences", "fk_sub_user", pk, "pk_preference = '" + pkPreference + "'");
            }
        }
        String SQL = "UPDATE sub_users SET pk_sub_user = " + pk + ", server_date = ?" +
                " WHERE email = ?";
        getWritableDatabase().execSQL(SQL, new Object[]{date, email});
        cursor.close();
    }

    /**
     * Mirrors the finish flag into shared preferences as 1 or 0, then upserts the subscription row
     * by pk.
     */
    public void setDataServerSubscription(int pk, int fkUser, String date, String date2, int type, boolean finish) {
        Log.i(TAG, "setDataServerSubscription");
        int finishInt = finish ? 1 : 0;
        preferences.edit().putInt("finish", finishInt).apply();
        ContentValues values = new ContentValues();
        values.put("pk_subscription", pk);
        values.put("subscription_start", date);
        values.put("fk_user", fkUser);
        values.put("subscription_finish", date2);
        values.put("type", type);
        values.put("finish", finishInt);
        Cursor cursor = getCursor("SELECT * from subscriptions where pk_subscription = " + pk);
        if (cursor.moveToFirst()) setFinishSubscription(pk, values);
        else insertValues("subscriptions", values);
        cursor.close();
    }

    /**
     * Stores the server pk and date on the owner account. It matches by pk first, then by email
     * through the local _id, which changes the pk of a row created before the server assigned one.
     */
    public void setDataServerUser(int pk, String email, String dateServer) {
        Log.i(TAG, "setDataServerUser()");
        String SQL = "SELECT * FROM users WHERE pk_user = '" + pk + "'";
        Log.i(TAG, "SQL SELECT " + SQL);
        @SuppressLint("Recycle") Cursor cursor = getCursor(SQL);
        ContentValues values = new ContentValues();
        values.put("email", email);
        values.put("pk_user", pk);
        values.put("server_date", dateServer);
        if (cursor.moveToFirst()) {
            Log.i(TAG, "se movio el cursor");
            updateValues("users", values, "pk_user = '" + pk + "'");
        } else {
            Log.i(TAG, "No se movio el cursor");
            String SQL2 = "SELECT * FROM users  WHERE email = ?";
            cursor = getCursor(SQL2, new String[]{email});
            Log.i(TAG, "consulta de email  " + SQL2);
            if (cursor.moveToFirst()) {
                int pkLocal = getInteger(cursor, "_id");
                Log.i(TAG, "Hemos encontrado este email: " + email +
                        ", pk_user: " + pk + ", _id: " + pkLocal);
                updateValues("users", values, "_id = '" + pkLocal + "'");
            }
        }
        cursor.close();
    }

    /**
     * deleted is set to the given value (1 hides, 0 revives). With a subscription, projects and
     * categories are also passed to Activate whatever that value is.
     */
    public void setDelete(String table, int fk, String pkColumn, int delete) {
        updateColumnInteger(table, "deleted", delete, pkColumn + "= '" + fk + "'");
        if (getFkSubscription() > 0) {
            Activate activate = new Activate(context);
            if (table.equals("projects")) activate.projects(fk);
            else if (table.equals("categories")) activate.categories(fk);
        }
    }

    /**
     * Applies date and time formats from the server only when the stored server_date differs from
     * the incoming one.
     */
    public void setPreferencesDate(int pkPreference, int dateFormat, int timeFormat, String server_date) {
        Log.i(TAG, "insertPreferences()");
        ContentValues values = new ContentValues();
        values.put("pk_preference", pkPreference);
        values.put("date_format", dateFormat);
        values.put("time_format", timeFormat);
        values.put("server_date", server_date);
        updateValues("preferences", values, "pk_preference=" + pkPreference +
                " AND server_date != ?", new String[]{server_date});
    }

    /**
     * Renumbers the preferences row that has pk 1 and no owner to pk 0, the pk insertPreferences
     * gives rows without an owner.
     */
    public void setPreferencesFkUserZero() {
        Cursor cursor = getCursor("SELECT * FROM preferences WHERE pk_preference=1 AND fk_user=0");
        if (cursor.moveToFirst()) {
            int pk = getInteger(cursor, "pk_preference");
            Log.i(TAG, "preference: " + pk);
            String SQL = "UPDATE preferences SET pk_preference=0 WHERE pk_preference=" + pk;
            getWritableDatabase().execSQL(SQL);
        }
    }

    /**
     * Two statements keep exactly one project selected when the pk exists. Projects of other
     * subscriptions are also set to 0, and a pk with no row leaves no project selected.
     */
    public void setSelectedProject(int selectedProject) {
        Log.i(TAG, "setSelectedProject()");
        SQLiteDatabase database = getWritableDatabase();
        database.execSQL("UPDATE projects SET selected = 1 WHERE pk_project = " + selectedProject);
        database.execSQL("UPDATE projects SET selected = 0 WHERE pk_project != " + selectedProject);
    }

    /**
     * Adds a server currency only when its pk is not present. Existing rows keep their code and
     * symbol.
     */
    public void setServerCurrencies(int pk, String isoCode, String symbol) {
        Log.i(TAG, "setServerCurrencies()");
        String SQL = "SELECT * FROM currencies WHERE pk_currency = '" + pk + "'";
        Cursor cursor = getCursor(SQL);
        if (!cursor.moveToFirst()) {
            ContentValues values = new ContentValues();
            values.put("pk_currency", pk);
            values.put("iso_code", isoCode);
            values.put("symbol", symbol);
            insertValues("currencies", values);
        }
        cursor.close();
    }

    /**
     * Only the name changes. The sign and pk stay, so movements keep pointing at the category.
     */
    public void updateCategory(int pkCategory, String nameCategory) {
        String SQL = "UPDATE categories SET category_name = ? " +
                "WHERE pk_category = " + pkCategory;
        getWritableDatabase().execSQL(SQL, new Object[]{nameCategory});
        if (getFkSubscription() > 0) {
            new Update(context).jsonUpdateCategories(pkCategory, nameCategory);
        }
    }

    public void updateCurrenciesFk(int pk, String table, int fkCurrency, String whereClause) {
        Log.i(TAG, "updateCurrenciesFk()");
        // table and whereClause name the account table and key column, for example sub_users and
        // pk_sub_user. The server is told only when a subscription exists.
        String SQL = "UPDATE " + table + " SET fk_currency = " + fkCurrency + "  WHERE " + whereClause + " = " + pk;
        getWritableDatabase().execSQL(SQL);
        if (getFkSubscription() > 0) new Update(context).jsonChangeCurrency(pk, fkCurrency);
    }

    /**
     * Recomputes every derived date column from the new date and time, so listings, sorting and
     * grouping follow the edit. Sign and project are not changed here.
     */
    public void updateMovement(int pkMovement, double amountMovement, String detailMovement,
                               String dateMovement, String timeMovement, int fkCategoryMovement) {
        /*Actualizar los datos del movimiento*/
        ContentValues values = new ContentValues();
        values.put("amount", amountMovement);
        values.put("detail", detailMovement);
        values.put("date", dateMovement);
        values.put("time", timeMovement);
        values.put("fk_category", fkCategoryMovement);
        int day = functions.getDayInteger(dateMovement);
        int month = functions.getMonthInteger(dateMovement);
        int year = functions.getYearInteger(dateMovement);
        int week = functions.getWeekNumber(dateMovement);
        String dateIdx = functions.getDateIdx(dateMovement, timeMovement);
        int fortnight = functions.getBiWeekInteger(dateMovement);
        values.put("date_idx", dateIdx);
        values.put("day", day);
        values.put("week", week);
        values.put("fortnight", fortnight);
        values.put("month", month);
        values.put("year", year);
        updateValues("movements", values, " pk_movement = '" + pkMovement + "'");
        if (getFkSubscription() > 0) {
            new Update(context).jsonUpdateMovements(pkMovement, amountMovement, detailMovement,
                    dateIdx, dateMovement, timeMovement, fkCategoryMovement);
        }
    }

    /**
     * decision 1 changes the name and 2 the password. Any other value changes the email. The new
     * value is bound, while table and key column go into the SQL text.
     */
    public void updateNamePasswordEmail(int pk, String table, String pkColumn, String account,
                                        int decision) {
        Log.i(TAG, "updateUserName()");
        String SQL;
        if (decision == 1) {
            SQL = "UPDATE " + table + " SET name = ? WHERE " + pkColumn + " = " + pk;
        } else if (decision == 2) {
            SQL = "UPDATE " + table + " SET password = ? WHERE " + pkColumn + " = " + pk;
        } else SQL = "UPDATE " + table + " SET email = ? WHERE " + pkColumn + " = " + pk;
        getWritableDatabase().execSQL(SQL, new Object[]{account});
    }

    /**
     * Local edit of the currency display settings. With a subscription it is sent to the server
     * through Update.
     */
    public void updatePreferences(int pkPreference, int symbolSide, int decimalFormat,
                                  int showSymbol, int showIsoCode, int decimalNumber) {
        Log.i(TAG, "updatePreferences()");
        ContentValues values = new ContentValues();
        values.put("symbol_side", symbolSide);
        values.put("decimal_format", decimalFormat);
        values.put("show_symbol", showSymbol);
        values.put("show_iso_code", showIsoCode);
        values.put("decimal_number", decimalNumber);
        updateValues("preferences", values, "pk_preference = " + pkPreference);
        if (getFkSubscription() > 0)
            new Update(context).jsonUpdatePreferencesCurrency(pkPreference, symbolSide,
                    showSymbol, showIsoCode, decimalFormat, decimalNumber);
    }

    /**
     * Server variant: the values are written only when server_date differs from the incoming one,
     * and nothing is sent back.
     */
    public void updatePreferences(int pkPreference, int symbolSide, int decimalFormat,
                                  int showSymbol, int showIsoCode, int decimalNumber,
                                  String server_date) {
        Log.i(TAG, "updatePreferences()");
        ContentValues values = new ContentValues();
        values.put("symbol_side", symbolSide);
        values.put("decimal_format", decimalFormat);
        values.put("show_symbol", showSymbol);
        values.put("show_iso_code", showIsoCode);
        values.put("decimal_number", decimalNumber);
        values.put("server_date", server_date);
        updateValues("preferences", values, "pk_preference = " + pkPreference +
                " AND server_date != ?", new String[]{server_date});
    }

    /**
     * Local edit of the date and time formats, sent to the server when a subscription exists.
     */
    public void updatePreferencesFormat(int pkPreference, int dateFormat, int timeFormat) {
        Log.i(TAG, "updatePreferencesFormat()");
        String SQL = "UPDATE preferences SET date_format = " + dateFormat +
                " , time_format = " + timeFormat +
                " WHERE pk_preference = " + pkPreference;
        getWritableDatabase().execSQL(SQL);
        if (getFkSubscription() > 0)
            new Update(context).jsonUpdatePreferencesDate(pkPreference, dateFormat, timeFormat);
    }

    /**
     * Local edit of a project's name and starting balance. The selected and deleted flags are left
     * alone.
     */
    public void updateProject(int pk, String projectName, double projectInitialBalance) {
        ContentValues values = new ContentValues();
        values.put("project_name", projectName);
        values.put("initial_balance", projectInitialBalance);
        updateValues("projects", values, "pk_project = '" + pk + "'");
        if (getFkSubscription() > 0)
            new Update(context).jsonUpdateProjects(pk, projectName, projectInitialBalance);
    }

    public void updateServerDate(String table, String whereClause, String serverDate, int fkServer) {
        Log.i(TAG, "updateServerDate()");
        // The key is quoted in the where clause, for example pk_user = '7'.
        updateColumnString(table, serverDate, whereClause + " = '" + fkServer + "'");
    }

    /**
     * An empty password means this is a profile edit: only the email and the three column_* values
     * are written. Any other password changes only the password. The server receives all values in
     * both cases.
     */
    public void updateSubUsers(int pk, String email, String password,
                               int columnAdd, int columnUpdate, int columnDelete) {
        String SQL = "update sub_users set password = ?" +
                " where pk_sub_user = " + pk;
        Object[] bindArgs = new Object[]{password};
        if (password.equals("")) {
            SQL = "update sub_users set email = ?" +
                    ", column_add = " + columnAdd +
                    ", column_update = " + columnUpdate +
                    ", column_delete = " + columnDelete +
                    " where pk_sub_user = " + pk;
            bindArgs = new Object[]{email};
        }
        getWritableDatabase().execSQL(SQL, bindArgs);
        if (getFkSubscription() > 0)
            new Update(context)
                    .jsonUpdateSubUsers
                            (pk, email, password, columnAdd, columnUpdate, columnDelete);
    }

    /**
     * Login order: local owner, then local sub-user, then the server. A local owner match does not
     * contact the login service, though verifyLoginLocalUser still syncs when the owner has a
     * subscription. auth == 1 matches on email alone, and other values on email and password.
     */
    public void verifyLogin(String user, String password, int auth, OnFinish listener) {
        Log.i(TAG, "verifyLogin()");
        Cursor cursorLocal;
        String table = "users";
        int pk;
        if (auth == 1) {
            cursorLocal = verifyLoginServiceUser(user, table);
            if (cursorLocal.moveToFirst()) {
                pk = getInteger(cursorLocal, "pk_user");
                verifyLoginLocalUser(pk, user, listener);
            } else {
                if (!verifyLoginSubUser(user, password, auth, listener))
                    verifyLoginServer(user, password, auth, listener);
            }
        } else {
            cursorLocal = getCursorLogin(table, user, password);
            if (cursorLocal.moveToFirst()) {
                pk = getInteger(cursorLocal, "pk_user");
                verifyLoginLocalUser(pk, user, listener);
            } else {
                if (!verifyLoginSubUser(user, password, auth, listener))
                    verifyLoginServer(user, password, auth, listener);
            }
        }
        cursorLocal.close();
    }

    /**
     * Single-method callback used by the login, merge and delete flows. The flag reports whether
     * the operation succeeded.
     */
    public interface OnFinish {
        void finished(boolean finished);
    }
}
