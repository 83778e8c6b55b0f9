/*
 * Sends locally changed expense records to a backup web service as JSON POSTs and writes what the
 * server returns into the local SQLite database. Each public entry point first checks the finished
 * value and the network state, both read once in the constructor. It then builds a request body
 * from rows read through DatabaseV2, posts it to UrlJson.backupData on the shared Volley queue,
 * and passes the response to a private handler. That handler stores server keys through DB or
 * server dates through DatabaseV2. Offline, refused and failed calls report false to the caller's
 * OnFinished, and one showDialog flag limits each instance to a single error dialog.
 */
package mic.app.gastosdecompras.json;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdecompras.AppController;
import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.files.DatabaseV2;
import mic.app.gastosdecompras.models.ModelCategoryInfo;
import mic.app.gastosdecompras.models.ModelMovementsInfo;
import mic.app.gastosdecompras.models.ModelPreferenceInfo;
import mic.app.gastosdecompras.models.ModelProjectsInfo;
import mic.app.gastosdecompras.models.ModelSubUserInfo;
import mic.app.gastosdecompras.models.ModelUserInfo;
import mic.app.gastosdecompras.utils.CustomDialog;
import mic.app.gastosdecompras.utils.Functions;
import mic.app.gastosdecompras.utils.NetworkState;
import mic.app.gastosdecompras.utils.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers such as getArray, getJsonObject, getData, getStatus, getMessage, getIntArray,
 * getStringArray and the getJsonArrayList builders are not defined here and are inherited from
 * Services.
 */
public class UploadInformation extends Services {

    private static final String TAG = "UPLOAD_INFORMATION";
    /**
     * Both values are captured once in the constructor, so a change to the subscription or the
     * finish value is only seen by a new instance. Every public method proceeds only while
     * finished is 0.
     */
    private final int fk_subscription, finished;
    private final Utilities utilities;
    private final DatabaseV2 database;
    private final Context context;
    private final RequestQueue queue;
    /**
     * Read from shared preferences, defaulting to false. It changes the query projectsTable uses
     * for unsent projects.
     */
    private final boolean changeSubscription;
    /**
     * A snapshot taken at construction. A connection lost or regained afterwards is not noticed by
     * this instance.
     */
    private final boolean isOnline;
    private final CustomDialog customDialog;
    /**
     * Starts false and is only ever set to true. After the first dialog, later failures on the
     * same instance still report false but show nothing.
     */
    private boolean showDialog;
    /**
     * Both fields are overwritten by each public call, so they only hold the most recently built
     * request and body.
     */
    private JsonObjectRequest request;
    private JSONObject params;
    /**
     * Used by the save handlers to store the keys the server assigns to categories, projects and
     * movements.
     */
    private final DB db;

    public UploadInformation(Context context) {
        showLogs("UploadInformation()");
        this.context = context;
        Functions functions = new Functions(context);
        // Each instance uses the application's Volley queue.
        queue = AppController.getInstance().getRequestQueue();
        changeSubscription = functions.getSharedPreferences().getBoolean("changeSubscription", false);
        database = new DatabaseV2(context);
        utilities = new Utilities(context);
        fk_subscription = utilities.getFkSubscription();
        finished = utilities.getFinish();
        db = new DB(database, context);
        NetworkState networkState = new NetworkState(context);
        isOnline = networkState.isOnline();
        customDialog = new CustomDialog(context);
    }

    /**
     * Expects data[0] to hold "categories" and data[1] to hold "projects", the same order
     * getParamsProjectCategory sends them in. An empty data array finishes with true without
     * touching the database.
     */
    private void UploadCategoriesProjectsPk(JSONObject response, boolean refresh, OnFinished onFinished) {
        showLogs("UploadCategoriesProjectsPk()");
        JSONArray jsonArray = getArray(response, "data");
        if (jsonArray.length() != 0) {
            JSONArray jsonArrayCategories = getArray(getJsonObject(jsonArray, 0), "categories");
            JSONArray jsonArrayProjects = getArray(getJsonObject(jsonArray, 1), "projects");
            Log.i(TAG, "jsonArrayProjects: " + jsonArrayProjects);
            // If both lists have rows, categories are stored first and projects in their callback.
            // If only categories have rows, projects are skipped. Any other case, including both
            // lists empty, goes to db.Projects alone.
            if (jsonArrayCategories.length() > 0 && jsonArrayProjects.length() > 0) {
                // OnFinished fires only from the last callback in the chain, so the caller sees
                // true only after both tables have been handled.
                db.Categories(jsonArrayCategories, done -> db.Projects(jsonArrayProjects, refresh, done1 -> onFinished.onFinish(true)));
            } else if (jsonArrayCategories.length() > 0) {
                db.Categories(jsonArrayCategories, done -> onFinished.onFinish(true));
            } else {
                // refresh is passed through unchanged to db.Projects. This method does not use it
                // itself.
                db.Projects(jsonArrayProjects, refresh, done -> onFinished.onFinish(true));
            }
        } else {
            onFinished.onFinish(true);
        }
    }

    /**
     * Only data[0].movements is read, although getParamsMovements sends a second entry for
     * sub-user movements. The 0 and false arguments are passed to db.Movements as they stand.
     */
    private void UploadMovementsPk(JSONObject response, OnFinished onFinished) {
        showLogs("UploadMovementsPk()");
        JSONArray jsonArray = getData(response);
        JSONArray jsonArrayMovements = getArray(getJsonObject(jsonArray, 0), "movements");
        db.Movements(jsonArrayMovements, 0, false, done -> onFinished.onFinish(true));
    }

    /**
     * With localUpdate true it selects rows flagged local_update = 1 and keeps pk_category so
     * existing server rows can be matched. With false it selects rows whose server_date is a
     * single space and sends them without a key.
     */
    private List<ModelCategoryInfo> categoriesTable(boolean localUpdate) {
        showLogs("categoriesTable()");
        String SQL = localUpdate ? "SELECT * FROM categories WHERE local_update = 1" : "SELECT * from categories where server_date = ' '";
        // The appended condition applies to either base query. For example, with fk_subscription 7
        // and localUpdate true the SQL becomes "SELECT * FROM categories WHERE local_update = 1
        // AND fk_subscription = 7".
        SQL += " AND fk_subscription = " + fk_subscription;
        Cursor cursor = database.getCursor(SQL);
        List<ModelCategoryInfo> beanCategoryInfoList = new ArrayList<>();
        while (cursor.moveToNext()) {
            int pk_category = database.getInteger(cursor, "pk_category");
            String category_name = database.getString(cursor, "category_name");
            String sign = database.getString(cursor, "sign");
            int deleted = database.getInteger(cursor, "deleted");
            // This local shadows the field. Both values come from utilities.getFkSubscription(),
            // so they agree unless the stored subscription changes after construction.
            int fk_subscription = utilities.getFkSubscription();
            if (localUpdate) {
                beanCategoryInfoList.add(new ModelCategoryInfo(pk_category, category_name, sign, deleted, fk_subscription));
            } else {
                beanCategoryInfoList.add(new ModelCategoryInfo(category_name, sign, deleted, fk_subscription));
            }
        }
        // The cursor is closed only after the loop. An exception inside the loop would skip this
        // close.
        cursor.close();
        return beanCategoryInfoList;
    }

    /**
     * Builds the "update" body with six table entries in the order categories, projects,
     * sub_users, movements, users, preferences. localUpdateInformation reads the reply in a
     * different order, sub_users first, so the two orders are independent and must each match the
     * server.
     */
    private JSONObject getFailedUpload(String get) {
        showLogs("getFailedUpload()");
        JSONObject jsonObject = new JSONObject();
        // All six lists are read before any JSON is built. Tables with nothing flagged still
        // produce an entry with an empty records array.
        List<ModelCategoryInfo> modelCategoryInfos = categoriesTable(true);
        List<ModelProjectsInfo> modelProjectsInfos = projectsTable(true);
        List<ModelSubUserInfo> modelSubUserInfos = subUsersTable();
        List<ModelMovementsInfo> modelMovementsInfos = movementsTableUser(true);
        List<ModelUserInfo> modelUserInfos = usersTable();
        List<ModelPreferenceInfo> modelPreferenceInfos = preferencesTable();
        try {
            jsonObject.put("get", get);
            jsonObject.put("pk_subscription", utilities.getFkSubscription());
            JSONObject projects = new JSONObject();
            projects.put("table", "projects");
            projects.put("records", getJsonArrayListProjects(modelProjectsInfos, true, false));
            JSONObject categories = new JSONObject();
            categories.put("table", "categories");
            categories.put("records", getJsonArrayListCategories(modelCategoryInfos, true, false));
            JSONObject sub_users = new JSONObject();
            sub_users.put("table", "sub_users");
            sub_users.put("records", getJsonArrayListSubUsers(modelSubUserInfos));
            JSONObject movements = new JSONObject();
            movements.put("table", "movements");
            movements.put("records", getJsonArrayListMovements(modelMovementsInfos, true, true, false));
            JSONObject users = new JSONObject();
            users.put("table", "users");
            users.put("records", getJsonArrayListUsers(modelUserInfos));
            JSONObject preferences = new JSONObject();
            preferences.put("table", "preferences");
            preferences.put("records", getJsonArrayListPreferences(modelPreferenceInfos, false));
            JSONArray jsonArrayData = new JSONArray();
            jsonArrayData.put(categories);
            jsonArrayData.put(projects);
            jsonArrayData.put(sub_users);
            jsonArrayData.put(movements);
            jsonArrayData.put(users);
            jsonArrayData.put(preferences);
            jsonObject.put("data", jsonArrayData);
        } catch (JSONException e) {
            // On a JSONException the partly filled object is still returned, and upInformation
            // posts it as it is.
            captureException(TAG, e);
        }
        // The request holds user and sub-user passwords, so its content is not logged
        showLogs("getFailedUpload() request built");
        return jsonObject;
    }

    /**
     * Owners (getOwner() == 1) match movements on their own pk_user, while other accounts match on
     * fk_user. Only pk_movement values of rows marked local_delete = 1 are collected.
     */
    private List<Integer> getJsonArrayListDelete() {
        showLogs("getJsonArrayListDelete()");
        List<Integer> integers = new ArrayList<>();
        String SQL;
        SQL = utilities.getOwner() == 1 ? "SELECT * FROM movements WHERE local_delete=1 AND fk_user = " + utilities.getPkUser() : "SELECT * FROM movements WHERE local_delete=1 AND fk_user=" + utilities.getFkUser();
        Cursor cursor = database.getCursor(SQL);
        while (cursor.moveToNext()) {
            int pk_movement = database.getInteger(cursor, "pk_movement");
            integers.add(pk_movement);
        }
        cursor.close();
        return integers;
    }

    /**
     * Returns null when no movement is marked for deletion. deleteInformation treats that as
     * nothing to send and reports false without making a request.
     */
    private JSONObject getLocalDelete(String get) {
        showLogs("getLocalDelete()");
        JSONObject jsonObject = new JSONObject();
        List<Integer> integers = getJsonArrayListDelete();
        if (integers.size() > 0) {
            try {
                jsonObject.put("get", get);
                jsonObject.put("data", getJsonArrayListInt(integers));
            } catch (JSONException e) {
                captureException(TAG, e);
            }
            showLogs("" + jsonObject);
            return jsonObject;
        }
        return null;
    }

    /**
     * The body holds two entries: the user's own unsent movements first, then unsent movements
     * made by sub-users. The differing boolean arguments decide how getJsonArrayListMovements
     * serialises each list.
     */
    private JSONObject getParamsMovements(String get) {
        showLogs("getParamsMovements()");
        List<ModelMovementsInfo> modelMovementsInfos = movementsTableUser(false);
        List<ModelMovementsInfo> modelMovementsInfosSubUser = movementsTableSubUser();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("get", get);
            jsonObject.put("pk_subscription", utilities.getFkSubscription());
            JSONObject movements = new JSONObject();
            movements.put("table", "movements");
            movements.put("records", getJsonArrayListMovements(modelMovementsInfos, true, false, false));
            JSONObject movements_sub_user = new JSONObject();
            movements_sub_user.put("table", "movements_sub_user");
            movements_sub_user.put("records", getJsonArrayListMovements(modelMovementsInfosSubUser, false, false, false));
            JSONArray jsonArrayData = new JSONArray();
            jsonArrayData.put(movements);
            jsonArrayData.put(movements_sub_user);
            jsonObject.put("data", jsonArrayData);
        } catch (JSONException e) {
            captureException(TAG, e);
        }
        showLogs("" + jsonObject);
        return jsonObject;
    }

    /**
     * Unsent categories go at index 0 and unsent projects at index 1. UploadCategoriesProjectsPk
     * reads the server's reply at those same two positions.
     */
    private JSONObject getParamsProjectCategory(String get) {
        showLogs("getParamsProjectCategory()");
        List<ModelCategoryInfo> modelCategoryInfos = categoriesTable(false);
        List<ModelProjectsInfo> modelProjectsInfos = projectsTable(false);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("get", get);
            jsonObject.put("pk_subscription", utilities.getFkSubscription());
            JSONObject categories = new JSONObject();
            categories.put("table", "categories");
            categories.put("records", getJsonArrayListCategories(modelCategoryInfos, false, false));
            JSONObject projects = new JSONObject();
            projects.put("table", "projects");
            projects.put("records", getJsonArrayListProjects(modelProjectsInfos, false, false));
            JSONArray jsonArrayData = new JSONArray();
            jsonArrayData.put(categories);
            jsonArrayData.put(projects);
            jsonObject.put("data", jsonArrayData);
        } catch (JSONException e) {
            captureException(TAG, e);
        }
        showLogs("" + jsonObject);
        return jsonObject;
    }

    /**
     * Reads the six arrays by position as sub_users, categories, projects, movements, users,
     * preferences. All six are read before any write, so a missing position throws, reports false
     * and leaves the database unchanged.
     */
    private void localUpdateInformation(JSONObject response, OnFinished onFinished) {
        showLogs("localUpdateInformation()");
        JSONArray jsonArray = getData(response);
        try {
            JSONArray sub_users = getArray(jsonArray.getJSONObject(0), "sub_users");
            JSONArray categories = getArray(jsonArray.getJSONObject(1), "categories");
            JSONArray projects = getArray(jsonArray.getJSONObject(2), "projects");
            JSONArray movements = getArray(jsonArray.getJSONObject(3), "movements");
            JSONArray users = getArray(jsonArray.getJSONObject(4), "users");
            JSONArray preferences = getArray(jsonArray.getJSONObject(5), "preferences");
            // Each upload method writes the returned server dates and then calls the next one. The
            // tables are therefore stored in the order shown, and true is reported only after
            // preferences.
            uploadSubUsers(sub_users, subUsers -> uploadCategories(categories, category -> uploadProjects(projects, project -> uploadMovements(movements, move -> uploadUsers(users, user -> uploadPreferences(preferences, prefer -> onFinished.onFinish(true)))))));
        } catch (JSONException e) {
            captureException(TAG, e);
            onFinished.onFinish(false);
        }
    }

    /**
     * Collects movements made by this subscription's sub-users (fk_sub_user > 0) that were never
     * uploaded. As in movementsTableUser, GROUP BY date_idx keeps one row per date_idx value.
     */
    private List<ModelMovementsInfo> movementsTableSubUser() {
        showLogs("movementsTableSubUser()");
        // m.fk_sub_user > 0 limits the query to sub-user movements. The two joins keep only
        // sub-users that belong to the current subscription.
        String SQL = "SELECT m.time, m.week, m.fk_category, m.fk_project, m.sign, m.detail, m.date_idx, m.month, m.fortnight"
                + ", m.date, m.day, m.year, m.fk_user, m.fk_sub_user, m.amount FROM movements m, subscriptions s, sub_users" +
                " su WHERE m.server_date=' ' and m.fk_sub_user>0 and m.fk_sub_user=su.pk_sub_user and " +
                "su.fk_subscription=s.pk_subscription  and s.pk_subscription=" + fk_subscription +
                " group by m.date_idx";
        Cursor cursor = database.getCursor(SQL);
        List<ModelMovementsInfo> modelMovementsInfos = new ArrayList<>();
        while (cursor.moveToNext()) {
            String time = database.getString(cursor, "time");
            String week = database.getString(cursor, "week");
            int fk_category = database.getInteger(cursor, "fk_category");
            int fk_project = database.getInteger(cursor, "fk_project");
            String sign = database.getString(cursor, "sign");
            String detail = database.getString(cursor, "detail");
            String date_idx = database.getString(cursor, "date_idx");
            String month = database.getString(cursor, "month");
            String fortnight = database.getString(cursor, "fortnight");
            String date = database.getString(cursor, "date");
            String day = database.getString(cursor, "day");
            String year = database.getString(cursor, "year");
            int fk_user = database.getInteger(cursor, "fk_user");
            int fk_sub_user = database.getInteger(cursor, "fk_sub_user");
            double amount = database.getDouble(cursor, "amount");
            modelMovementsInfos.add(new ModelMovementsInfo(time, week, fk_category, fk_project, sign, detail, date_idx, month, fortnight, date, day, year, fk_user, fk_sub_user, amount));
        }
        cursor.close();
        return modelMovementsInfos;
    }

    /**
     * With localUpdate true it picks rows flagged local_update = 1 for the current user (pk_user
     * for owners, fk_user otherwise) and keeps pk_movement. With false it picks unsent rows with
     * no sub-user.
     */
    private List<ModelMovementsInfo> movementsTableUser(boolean localUpdate) {
        showLogs("movementsTableUser()");
        String SQL;
        if (localUpdate) {
            SQL = utilities.getOwner() == 1 ? "SELECT * FROM movements WHERE local_update = 1 AND fk_user = " + utilities.getPkUser() : "SELECT * FROM movements WHERE local_update = 1 AND fk_user = " + utilities.getFkUser();
        } else {
            // The users table is listed without a join condition, so GROUP BY m.date_idx is what
            // cuts the result down to one row per date_idx. fk_user = 0 also includes movements
            // that have no user set.
            SQL = "SELECT * FROM movements m, users u WHERE m.server_date=' ' AND m.fk_sub_user<=0 AND (m.fk_user= " + utilities.getPkUser() + " OR m.fk_user = 0) GROUP BY m.date_idx";
        }
        Log.i(TAG, "sql: " + SQL);
        Cursor cursor = database.getCursor(SQL);
        List<ModelMovementsInfo> modelMovementsInfos = new ArrayList<>();
        while (cursor.moveToNext()) {
            int pk_movement = database.getInteger(cursor, "pk_movement");
            String time = database.getString(cursor, "time");
            String week = database.getString(cursor, "week");
            int fk_category = database.getInteger(cursor, "fk_category");
            int fk_project = database.getInteger(cursor, "fk_project");
            String sign = database.getString(cursor, "sign");
            String detail = database.getString(cursor, "detail");
            String date_idx = database.getString(cursor, "date_idx");
            String month = database.getString(cursor, "month");
            String fortnight = database.getString(cursor, "fortnight");
            String date = database.getString(cursor, "date");
            String day = database.getString(cursor, "day");
            String year = database.getString(cursor, "year");
            int fk_user = database.getInteger(cursor, "fk_user");
            double amount = database.getDouble(cursor, "amount");
            // The update form keeps pk_movement but drops fk_project and fk_user. The new-record
            // form drops pk_movement and keeps both foreign keys.
            if (localUpdate) {
                modelMovementsInfos.add(new ModelMovementsInfo(pk_movement, time, week, fk_category, sign, detail, date_idx, month, fortnight, date, day, year, amount));
            } else {
                modelMovementsInfos.add(new ModelMovementsInfo(time, week, fk_category, fk_project, sign, detail, date_idx, month, fortnight, date, day, year, fk_user, amount));
            }
        }
        cursor.close();
        return modelMovementsInfos;
    }

    /**
     * Owners with a pk_user above 0 get their own preferences (fk_sub_user = 0). Owners without a
     * pk_user run no query and get an empty list. Other accounts are matched on pk_sub_user.
     */
    private List<ModelPreferenceInfo> preferencesTable() {
        showLogs("preferencesTable()");
        List<ModelPreferenceInfo> modelPreferenceInfos = new ArrayList<>();
        String SSQL = "";
        if (utilities.getOwner() == 1) {
            if (utilities.getPkUser() > 0) {
                SSQL = "SELECT * FROM preferences WHERE fk_user = " + utilities.getPkUser() + " AND fk_sub_user=0 AND local_update=1";
            }
        } else {
            SSQL = "SELECT * FROM preferences WHERE fk_sub_user = " + utilities.getPkSubUser() + " AND local_update=1";
        }
        // An empty SQL string means no query applies, and the empty list is returned.
        if (!SSQL.equals("")) {
            Cursor cursor = database.getCursor(SSQL);
            while (cursor.moveToNext()) {
                int pk_preference = database.getInteger(cursor, "pk_preference");
                int symbol_side = database.getInteger(cursor, "symbol_side");
                int show_symbol = database.getInteger(cursor, "show_symbol");
                int show_iso_code = database.getInteger(cursor, "show_iso_code");
                int decimal_format = database.getInteger(cursor, "decimal_format");
                int decimal_number = database.getInteger(cursor, "decimal_number");
                int date_format = database.getInteger(cursor, "date_format");
                int time_format = database.getInteger(cursor, "time_format");
                modelPreferenceInfos.add(new ModelPreferenceInfo(pk_preference, symbol_side, show_symbol, show_iso_code, decimal_format, decimal_number, date_format, time_format));
            }
            cursor.close();
        }
        return modelPreferenceInfos;
    }

    /**
     * With localUpdate true it returns flagged projects of this subscription, keyed by pk_project.
     * With false it returns unsent projects without their key.
     */
    private List<ModelProjectsInfo> projectsTable(boolean localUpdate) {
        showLogs("projectsTable()");
        String SQL;
        if (localUpdate) {
            SQL = "SELECT * FROM projects WHERE local_update = 1 AND fk_subscription = " + fk_subscription;
        } else {
            SQL = "SELECT * from projects WHERE server_date = ' '";
            // Unless changeSubscription is set, unsent projects are limited to this subscription
            // and grouped by project_name, so only one row per name is sent. When it is set,
            // unsent projects from every subscription are sent ungrouped.
            if (!changeSubscription) {
                SQL = "SELECT * from projects WHERE server_date = ' ' AND fk_subscription = " + fk_subscription + " group by project_name";
            }
        }
        Cursor cursor = database.getCursor(SQL);
        List<ModelProjectsInfo> beanProjectsInfoList = new ArrayList<>();
        while (cursor.moveToNext()) {
            int pk_project = database.getInteger(cursor, "pk_project");
            String project_name = database.getString(cursor, "project_name");
            double initial_balance = database.getDouble(cursor, "initial_balance");
            if (localUpdate) {
                beanProjectsInfoList.add(new ModelProjectsInfo(pk_project, project_name, initial_balance, utilities.getFkSubscription(), database.getInteger(cursor, "deleted")));
            } else {
                beanProjectsInfoList.add(new ModelProjectsInfo(project_name, initial_balance, utilities.getFkSubscription(), database.getInteger(cursor, "deleted")));
            }
        }
        cursor.close();
        return beanProjectsInfoList;
    }

    /**
     * Returns sub-users of this subscription flagged local_update = 1, including their stored
     * password and permission columns, for the update body.
     */
    private List<ModelSubUserInfo> subUsersTable() {
        List<ModelSubUserInfo> beanSubUserInfoList = new ArrayList<>();
        String SQL = "SELECT * FROM sub_users WHERE fk_subscription = " + fk_subscription + " AND local_update = 1";
        Cursor cursor = database.getCursor(SQL);
        while (cursor.moveToNext()) {
            int pk_sub_user = database.getInteger(cursor, "pk_sub_user");
            String email = database.getString(cursor, "email");
            String password = database.getString(cursor, "password");
            String name = database.getString(cursor, "name");
            int deleted = database.getInteger(cursor, "deleted");
            int column_add = database.getInteger(cursor, "column_add");
            int column_update = database.getInteger(cursor, "column_update");
            int column_delete = database.getInteger(cursor, "column_delete");
            int fk_currency = database.getInteger(cursor, "fk_currency");
            beanSubUserInfoList.add(new ModelSubUserInfo(pk_sub_user, email, password, name, deleted, column_add, column_update, column_delete, fk_currency));
        }
        cursor.close();
        return beanSubUserInfoList;
    }

    /**
     * For each returned element, writes server_date against the row whose pk_category matches,
     * using setDataServerLocalUpdate. An empty array writes nothing and still calls
     * onFinish(true).
     */
    private void uploadCategories(JSONArray jsonArray, OnFinished onFinished) {
        showLogs("uploadCategories");
        for (int x = 0; x < jsonArray.length(); x++) {
            int pk_category = getIntArray(jsonArray, "pk_category", x);
            String server_date = getStringArray(jsonArray, "server_date", x);
            database.setDataServerLocalUpdate(pk_category, server_date, "pk_category", "categories");
        }
        onFinished.onFinish(true);
    }

    /**
     * Uses the same pattern as uploadCategories, applied to movements keyed by pk_movement.
     */
    private void uploadMovements(JSONArray jsonArray, OnFinished onFinished) {
        for (int x = 0; x < jsonArray.length(); x++) {
            int pk_movement = getIntArray(jsonArray, "pk_movement", x);
            String server_date = getStringArray(jsonArray, "server_date", x);
            database.setDataServerLocalUpdate(pk_movement, server_date, "pk_movement", "movements");
        }
        onFinished.onFinish(true);
    }

    /**
     * Uses the same pattern as uploadCategories, applied to preferences keyed by pk_preference.
     */
    private void uploadPreferences(JSONArray jsonArray, OnFinished onFinished) {
        for (int x = 0; x < jsonArray.length(); x++) {
            int pk_preference = getIntArray(jsonArray, "pk_preference", x);
            String server_date = getStringArray(jsonArray, "server_date", x);
            database.setDataServerLocalUpdate(pk_preference, server_date, "pk_preference", "preferences");
        }
        onFinished.onFinish(true);
    }

    /**
     * Uses the same pattern as uploadCategories, applied to projects keyed by pk_project.
     */
    private void uploadProjects(JSONArray jsonArray, OnFinished onFinished) {
        for (int x = 0; x < jsonArray.length(); x++) {
            int pk_project = getIntArray(jsonArray, "pk_project", x);
            String server_date = getStringArray(jsonArray, "server_date", x);
            database.setDataServerLocalUpdate(pk_project, server_date, "pk_project", "projects");
        }
        onFinished.onFinish(true);
    }

    /**
     * Uses the same pattern as uploadCategories, applied to sub_users keyed by pk_sub_user.
     */
    private void uploadSubUsers(JSONArray jsonArray, OnFinished onFinished) {
        for (int x = 0; x < jsonArray.length(); x++) {
            int pk_sub_user = getIntArray(jsonArray, "pk_sub_user", x);
            String server_date = getStringArray(jsonArray, "server_date", x);
            database.setDataServerLocalUpdate(pk_sub_user, server_date, "pk_sub_user", "sub_users");
        }
        onFinished.onFinish(true);
    }

    /**
     * Uses the same pattern as uploadCategories, applied to users keyed by pk_user. It is the
     * fifth step of the chain in localUpdateInformation.
     */
    private void uploadUsers(JSONArray jsonArray, OnFinished onFinished) {
        for (int x = 0; x < jsonArray.length(); x++) {
            int pk_user = getIntArray(jsonArray, "pk_user", x);
            String server_date = getStringArray(jsonArray, "server_date", x);
            database.setDataServerLocalUpdate(pk_user, server_date, "pk_user", "users");
        }
        onFinished.onFinish(true);
    }

    /**
     * Queries only when a pk_user above 0 is stored, and then returns at most the current user's
     * row if it is flagged local_update = 1.
     */
    private List<ModelUserInfo> usersTable() {
        List<ModelUserInfo> beanUserInfoList = new ArrayList<>();
        if (utilities.getPkUser() > 0) {
            String SQL = "SELECT * FROM users WHERE " +
                    "pk_user = " + utilities.getPkUser() + " AND local_update=1";
            Cursor cursor = database.getCursor(SQL);
            while (cursor.moveToNext()) {
                int pk_user = database.getInteger(cursor, "pk_user");
                String email = database.getString(cursor, "email");
                String name = database.getString(cursor, "name");
                String password = database.getString(cursor, "password");
                String city = database.getString(cursor, "city");
                int fk_currency = database.getInteger(cursor, "fk_currency");
                beanUserInfoList.add(new ModelUserInfo(pk_user, email, name, password, city, fk_currency));
            }
            cursor.close();
        }
        return beanUserInfoList;
    }

    public void deleteInformation(OnFinished onFinished) {
        // We remove the items marked for deletion locally through the pk in the cloud

        showLogs("deleteInformation()");
        // Every public method returns false at once when finished is not 0, without contacting the
        // server or showing a dialog.
        if (finished == 0) {
            if (!isOnline) {
                if (!showDialog) {
                    customDialog.createDialog(R.string.not_internet, "", R.layout.dialog_attention);
                    showDialog = true;
                }
                onFinished.onFinish(false);
            } else {
                // A null body means nothing is marked for deletion, which is handled by the else
                // branch below.
                params = getLocalDelete("delete");
                if (params != null) {
                    request = new JsonObjectRequest(Request.Method.POST, UrlJson.backupData, params,
                            response -> {
                                showLogs("" + response);
                                // Only a status of 1 counts as success. The local rows are removed
                                // only after the server confirms, so a failed request leaves them
                                // marked for the next attempt.
                                if (getStatus(response) == 1) {
                                    database.deleteWhereLocalDelete();
                                    onFinished.onFinish(true);
                                } else {
                                    if (!showDialog) {
                                        // The server's own message is shown under the generic
                                        // server-error title.
                                        customDialog.createDialog(R.string.server_error, getMessage(response), R.layout.dialog_attention);
                                        showDialog = true;
                                    }
                                    onFinished.onFinish(false);
                                }
                            },
                            error -> {
                                if (!showDialog) {
                                    // The exception is recorded only together with the first
                                    // dialog. Later network errors on this instance just report
                                    // false.
                                    captureException(TAG, error);
                                    customDialog.createDialog(R.string.server_error, "" + error.getMessage(), R.layout.dialog_attention);
                                    showDialog = true;
                                }
                                onFinished.onFinish(false);
                            });
                    queue.add(request);
                } else {
                    // With nothing to delete the caller receives false, the same value as a
                    // failure.
                    onFinished.onFinish(false);
                }
            }
        } else {
            onFinished.onFinish(false);
        }
    }

    public void saveMovements(OnFinished onFinished) {
        // Save the movement table
        showLogs("saveMovements()");
        if (finished == 0) {
            if (!isOnline) {
                if (!showDialog) {
                    customDialog.createDialog(R.string.not_internet, "", R.layout.dialog_attention);
                    showDialog = true;
                }
                onFinished.onFinish(false);
            } else {
                // Uses the same "save_all_tables" command as saveProjectCategory. What gets saved
                // depends on the tables listed in the body.
                params = getParamsMovements("save_all_tables");
                // Any successful HTTP response goes to UploadMovementsPk, and its status field is
                // not checked at this point.
                request = new JsonObjectRequest(Request.Method.POST, UrlJson.backupData, params,
                        response -> UploadMovementsPk(response, onFinished),
                        error -> {
                            if (!showDialog) {
                                showDialog = true;
                                // Network errors show a fixed failure message, unlike
                                // deleteInformation, which shows the error's own text.
                                String message = context.getString(R.string.server_response_failed);
                                customDialog.createDialog(R.string.title_error, message, R.layout.dialog_attention);
                            }
                            onFinished.onFinish(false);
                        });
                queue.add(request);
            }
        } else {
            onFinished.onFinish(false);
        }
    }

    /**
     * refresh is not used here. It is only carried to UploadCategoriesProjectsPk, which passes it
     * to db.Projects.
     */
    public void saveProjectCategory(boolean refresh, OnFinished onFinished) {
        showLogs("saveProjectCategory()");
        if (finished == 0) {
            if (!isOnline) {
                if (!showDialog) {
                    customDialog.createDialog(R.string.not_internet, "", R.layout.dialog_attention);
                    showDialog = true;
                }
                onFinished.onFinish(false);
            } else {
                params = getParamsProjectCategory("save_all_tables");
                // As with saveMovements, the success path parses the reply directly, and
                // OnFinished receives true once the DB callbacks complete.
                request = new JsonObjectRequest(Request.Method.POST, UrlJson.backupData, params,
                        response -> UploadCategoriesProjectsPk(response, refresh, onFinished),
                        error -> {
                            if (!showDialog) {
                                String message = context.getString(R.string.server_response_failed);
                                customDialog.createDialog(R.string.title_error, message, R.layout.dialog_attention);
                                showDialog = true;
                            }
                            onFinished.onFinish(false);
                        });
                queue.add(request);
            }
        } else {
            onFinished.onFinish(false);
        }
    }

    public void upInformation(OnFinished onFinished) {
        // Sends locally updated records of every table and stores the server dates it returns
        showLogs("upInformation()");
        if (finished == 0) {
            if (!isOnline) {
                if (!showDialog) {
                    customDialog.createDialog(R.string.not_internet, "", R.layout.dialog_attention);
                    showDialog = true;
                }
                onFinished.onFinish(false);
            } else {
                // The "update" body holds every locally flagged record. localUpdateInformation
                // then writes the returned server dates back table by table.
                params = getFailedUpload("update");
                request = new JsonObjectRequest(Request.Method.POST, UrlJson.backupData, params,
                        response -> localUpdateInformation(response, onFinished),
                        error -> {
                            // showDialog is set after the dialog is created here, while
                            // saveMovements sets it before. Either way, only the first failure on
                            // this instance shows a dialog.
                            if (!showDialog) {
                                String message = context.getString(R.string.server_response_failed);
                                customDialog.createDialog(R.string.title_error, message, R.layout.dialog_attention);
                                showDialog = true;
                            }
                            onFinished.onFinish(false);
                        });
                queue.add(request);
            }
        } else {
            onFinished.onFinish(false);
        }
    }
}
