/*
 * Backs up the app's local SQLite data to a remote server and restores it, sending every request
 * as a Volley POST to one backup URL. getJSON turns queried rows into an array of {"table",
 * "records"} objects, and uploadBackup sends that array with the "save_all_tables" action.
 * getListBackups asks for the user's stored backups and maps them to ModelFileBackup entries.
 * recoverBackup fetches one backup's tables, then recoverInformation sorts the records into
 * per-table array fields and inserts them locally. The instance holds shared state across calls:
 * the email (uploadBackup overwrites it before building the payload), the showDialog flag that
 * limits error dialogs, and the per-table arrays.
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
import mic.app.gastosdecompras.models.ModelFileBackup;
import mic.app.gastosdecompras.models.ModelMovementsInfo;
import mic.app.gastosdecompras.models.ModelOldCategories;
import mic.app.gastosdecompras.models.ModelOldMovements;
import mic.app.gastosdecompras.models.ModelOldProjects;
import mic.app.gastosdecompras.models.ModelPreferenceInfo;
import mic.app.gastosdecompras.models.ModelProjectsInfo;
import mic.app.gastosdecompras.utils.CustomDialog;
import mic.app.gastosdecompras.utils.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls helpers not declared here, such as getStringArray, getStatus, getData, dialogError,
 * captureException and showLogs, so they are inherited from Services.
 */
public class BackupsServer extends Services {

  private static final String TAG = "BACKUP_SERVER";
  /**
   * Holds the last successful list response; getListBackups resets it to an empty array before
   * each request.
   */
  private JSONArray data = new JSONArray();;
  /**
   * The per-table arrays start empty, so a table missing from a recovered backup inserts nothing.
   * Because they are fields, a second recovery on the same instance keeps a table's earlier
   * records if the new response leaves that table out.
   */
  private JSONArray jsonCategories = new JSONArray() ;
  private JSONArray jsonMovements =  new JSONArray() ;
  private JSONArray jsonOldCategories =  new JSONArray() ;
  private JSONArray jsonOldMovements =  new JSONArray() ;
  private JSONArray jsonOldProjects =  new JSONArray() ;
  private JSONArray jsonPreferences =  new JSONArray() ;
  private JSONArray jsonProjects =  new JSONArray() ;
  /**
   * Only uploadBackup's network-error path uses this dialog; the other requests go through
   * dialogError.
   */
  private final CustomDialog customDialog;
  private final Context context;
  private final DatabaseV2 database;
  private final Utilities utilities;
  /**
   * Read once in the constructor and replaced by uploadBackup, so later list and recover requests
   * on the same instance send the replaced address.
   */
  private String email;
  private final RequestQueue queue;
  /**
   * Compared with getStatus(response) to decide whether a server reply counts as success.
   */
  private final int SUCCESS = 1;
  /**
   * Once any failure path sets this, error dialogs on this instance are skipped by every path that
   * checks it, so the user sees at most one of those dialogs.
   */
  private boolean showDialog = false;

  public BackupsServer(Context context) {
    queue = AppController.getInstance().getRequestQueue();
    customDialog = new CustomDialog(context);
    utilities = new Utilities(context);
    database = new DatabaseV2(context);
    email = utilities.getEmail();
    this.context = context;
  }

  /**
   * Returns the category_name of the first matching row, or "" when no row matches;
   * getListMovements calls it once per movement row.
   */
  private String getCategoryName(int fk_category) {
    String categoryName = "";
    Cursor cursor = database.getCursor("SELECT * FROM categories WHERE pk_category = '" + fk_category + "'");
    if (cursor.moveToFirst()) {
      categoryName = database.getString(cursor, "category_name");
    }
    cursor.close();
    return categoryName;
  }

  /**
   * The getJson* wrappers below all build the same shape, {"table": name, "records": array}, which
   * recoverInformation reads back by its "table" value. If put throws, the exception is captured
   * and the object is returned, possibly without "records".
   */
  private JSONObject getJSonPreferences() {
    showLogs("getJSonPreferences()");
    JSONObject object = new JSONObject();
    try {
      object.put("table", "preferences");
      object.put("records", getJsonArrayListPreferences(getListPreferences(), true));
    } catch (JSONException e) {
      captureException(TAG, e);
    }
    return object;
  }

  private JSONObject getJSonProjects() {
    showLogs("getJSonProjects()");
    JSONObject object = new JSONObject();
    try {
      object.put("table", "projects");
      object.put("records", getJsonArrayListProjects(getListProjects(), false, true));
    } catch (JSONException e) {
      captureException(TAG, e);
    }
    return object;
  }

  private JSONObject getJsonCategories() {
    showLogs("getJsonCategories()");
    JSONObject object = new JSONObject();
    try {
      object.put("table", "categories");
      object.put("records", getJsonArrayListCategories(getListCategories(), false, true));
    } catch (JSONException e) {
      captureException(TAG, e);
    }
    return object;
  }

  private JSONObject getJsonMovements() {
    showLogs("getJsonMovements()");
    JSONObject object = new JSONObject();
    try {
      object.put("table", "movements");
      object.put("records", getJsonArrayListMovements(getListMovements(), false, false, true));
    } catch (JSONException e) {
      captureException(TAG, e);
    }
    return object;
  }

  private JSONObject getJsonOldCategories() {
    showLogs("getJsonOldCategories()");
    JSONObject object = new JSONObject();
    try {
      object.put("table", "old_categories");
      object.put("records", getJsonArrayListOldCategories(getListOldCategories()));
    } catch (JSONException e) {
      captureException(TAG, e);
    }
    return object;
  }

  private JSONObject getJsonOldMovements() {
    showLogs("getJsonOldMovements()");
    JSONObject object = new JSONObject();
    try {
      object.put("table", "old_movements");
      object.put("records", getJsonArrayListOldMovements(getListOldMovements()));
    } catch (JSONException e) {
      captureException(TAG, e);
    }
    return object;
  }

  private JSONObject getJsonOldProjects() {
    showLogs("getJsonOldProjects()");
    JSONObject object = new JSONObject();
    try {
      object.put("table", "old_projects");
      object.put("records", getJsonArrayListOldProjects(getListOldProjects()));
    } catch (JSONException e) {
      captureException(TAG, e);
    }
    return object;
  }

  /**
   * Builds a one-record "users" table holding the current email. It is called inside getJSON, so
   * uploadBackup must assign email before calling getJSON for the new address to be included.
   */
  private JSONObject getJsonUser() {
    showLogs("getJsonUser()");
    JSONObject object = new JSONObject();
    try {
      object.put("table", "users");
      JSONArray array = new JSONArray();
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("email",  email );
      array.put(jsonObject);
      object.put("records", array);
    } catch (JSONException e) {
     captureException(TAG, e);
    }
    return object;
  }

  /**
   * Maps each server entry to a ModelFileBackup whose display name is "database.db " plus a space
   * and the entry's date_creation value, keeping id_backup for a later recoverBackup call.
   */
  private List<ModelFileBackup> getListBackupsServer(JSONArray data) {
    showLogs("getListBackupsServe()");
    List<ModelFileBackup> modelFileBackups = new ArrayList<>();
    for (int i = 0; i < data.length(); i++) {
      String id_backup = getStringArray(data, "id_backup", i);
      String name = "database.db " + getStringArray(data, "date_creation", i);
      modelFileBackups.add(new ModelFileBackup(name, id_backup));
    }
    return modelFileBackups;
  }

  /**
   * Collects categories shared by everyone (fk_subscription 0), plus the current subscription's
   * categories when that id is nonzero. When the id is 0, the OR clause would repeat the same
   * condition, so the shorter query is used.
   */
  private List<ModelCategoryInfo> getListCategories() {
    showLogs("getListCategories()");
    List<ModelCategoryInfo> modelCategoryInfos = new ArrayList<>();
    String sql = utilities.getFkSubscription() != 0 ?
            "SELECT * FROM categories WHERE fk_subscription = 0 "
                    + " OR fk_subscription = " + utilities.getFkSubscription() :
            "SELECT * FROM categories WHERE fk_subscription = 0 ";
    Cursor cursor = database.getCursor(sql);
    while (cursor.moveToNext()) {
      String category_name = database.getString(cursor, "category_name");
      String sign = database.getString(cursor, "sign");
      int deleted = database.getInteger(cursor, "deleted");
      modelCategoryInfos.add(new ModelCategoryInfo(category_name, sign, deleted));
    }

    cursor.close();
    return modelCategoryInfos;
  }

  /**
   * Selects movements with fk_user 0, plus the current user's movements when pk_user is nonzero.
   * Each row's category and project ids are resolved to names, so the backup carries names that
   * insertMovements later hands back to the database. That means two extra queries per row: 50
   * movements cause 100 lookups.
   */
  private List<ModelMovementsInfo> getListMovements() {
    showLogs("getListMovements()");
    List<ModelMovementsInfo> movementsInfos = new ArrayList<>();
    String query = "SELECT * FROM movements WHERE fk_user = 0";
    if (utilities.getPkUser() != 0) {
      query = "SELECT * FROM movements WHERE fk_user = 0 OR fk_user = " + utilities.getPkUser();
    }
    Log.i(TAG, "sql " + query);
    Cursor cursor = database.getCursor(query);
    while (cursor.moveToNext()){
      double amount = database.getDouble(cursor, "amount");
      String sign = database.getString(cursor, "sign");
      String detail = database.getString(cursor, "detail");
      String date_idx = database.getString(cursor, "date_idx");
      String date = database.getString(cursor, "date");
      String time = database.getString(cursor, "time");
      String day = database.getString(cursor, "day");
      String week = database.getString(cursor, "week");
      String fortnight = database.getString(cursor, "fortnight");
      String month = database.getString(cursor, "month");
      String year = database.getString(cursor, "year");
      int fk_project = database.getInteger(cursor, "fk_project");
      int fk_category = database.getInteger(cursor, "fk_category");
      String category_name = getCategoryName(fk_category);
      String project_name = getProjectName(fk_project);
      movementsInfos.add(new ModelMovementsInfo(time, week, fk_category, category_name, fk_project, project_name, sign, detail, date_idx, month, fortnight, date, day, year, amount));
    }
    cursor.close();
    return movementsInfos;
  }

  /**
   * The old_* tables are read whole, with no user or subscription filter.
   */
  private List<ModelOldCategories> getListOldCategories() {
    showLogs("getListOldCategories()");
    List<ModelOldCategories> oldCategories = new ArrayList<>();
    Cursor cursor = database.getCursor("SELECT * FROM old_categories");
    while (cursor.moveToNext()) {
      String proyecto = database.getString(cursor, "proyecto");
      String categoria = database.getString(cursor, "categoria");
      String signo = database.getString(cursor, "signo");
      String selecto = database.getString(cursor, "selecto");
      oldCategories.add(new ModelOldCategories(proyecto, categoria, signo, selecto));
    }
    cursor.close();
    return oldCategories;
  }

  /**
   * The fecha_idx column is read into date_idx; every other column keeps its own name.
   */
  private List<ModelOldMovements> getListOldMovements() {
    showLogs("getListOldMovements()");
    List<ModelOldMovements> oldMovements = new ArrayList<>();
    String sql = "SELECT * FROM old_movements";
    Cursor cursor = database.getCursor(sql);
    while (cursor.moveToNext()) {
      String proyecto = database.getString(cursor, "proyecto");
      String categoria = database.getString(cursor, "categoria");
      double cantidad = database.getDouble(cursor, "cantidad");
      String signo = database.getString(cursor, "signo");
      String detalle = database.getString(cursor, "detalle");
      String date_idx = database.getString(cursor, "fecha_idx");
      String fecha = database.getString(cursor, "fecha");
      String hora = database.getString(cursor, "hora");
      String dia = database.getString(cursor, "dia");
      String semana = database.getString(cursor, "semana");
      String quincena = database.getString(cursor, "quincena");
      String month = database.getString(cursor, "mes");
      String year = database.getString(cursor, "year");
      oldMovements.add(new ModelOldMovements(proyecto, categoria, cantidad, signo, detalle, date_idx, fecha, hora, dia, semana, quincena, month, year));
    }
    cursor.close();
    return oldMovements;
  }

  private List<ModelOldProjects> getListOldProjects() {
    showLogs("getListOldProjects()");
    List<ModelOldProjects> oldProjects = new ArrayList<>();
    Cursor cursor = database.getCursor(" SELECT * FROM old_projects");
    while (cursor.moveToNext()) {
      String proyecto = database.getString(cursor, "proyecto");
      double saldo_inicial = database.getDouble(cursor, "saldo_inicial");
      String activo = database.getString(cursor, "activo");
      oldProjects.add(new ModelOldProjects(proyecto, saldo_inicial, activo));
    }
    cursor.close();
    return oldProjects;
  }

  /**
   * Unlike movements, this selects only one owner's rows: the current user's when pk_user is
   * positive, otherwise the rows with fk_user 0, never both.
   */
  private List<ModelPreferenceInfo> getListPreferences() {
    showLogs("getListPreferences()");
    List<ModelPreferenceInfo> modelPreferenceInfos = new ArrayList<>();
    String sql;
    if (utilities.getPkUser() > 0) {
      sql = "SELECT * FROM preferences "
              + " WHERE fk_user = " + utilities.getPkUser();
    } else {
      sql = "SELECT * FROM preferences " + " WHERE fk_user = 0";
    }
    Cursor cursor = database.getCursor(sql);
    while (cursor.moveToNext()) {
      int symbol_side = database.getInteger(cursor, "symbol_side");
      int show_symbol = database.getInteger(cursor, "show_symbol");
      int show_iso_code = database.getInteger(cursor, "show_iso_code");
      int decimal_format = database.getInteger(cursor, "decimal_format");
      int decimal_number = database.getInteger(cursor, "decimal_number");
      int date_format = database.getInteger(cursor, "date_format");
      int time_format = database.getInteger(cursor, "time_format");
      modelPreferenceInfos.add(
              new ModelPreferenceInfo(symbol_side, show_symbol, show_iso_code, decimal_format, decimal_number, date_format, time_format));
    }
    cursor.close();
    return modelPreferenceInfos;
  }

  /**
   * Filters by exact subscription, so with subscription 0 only the projects stored with
   * fk_subscription 0 are exported. Every model gets true as its last argument.
   */
  private List<ModelProjectsInfo> getListProjects() {
    showLogs("getListProjects()");
    List<ModelProjectsInfo> modelProjectsInfos = new ArrayList<>();
    String sql = "SELECT * FROM projects" + " WHERE fk_subscription = " + utilities.getFkSubscription();
    Cursor cursor = database.getCursor(sql);
    while (cursor.moveToNext()) {
      String project_name = database.getString(cursor, "project_name");
      double initial_balance = database.getDouble(cursor, "initial_balance");
      int deleted = database.getInteger(cursor, "deleted");
      int selected = database.getInteger(cursor, "selected");
      modelProjectsInfos.add(new ModelProjectsInfo(project_name, initial_balance, selected, deleted, true));
    }
    cursor.close();
    return modelProjectsInfos;
  }

  private String getProjectName(int fk_project) {
    String projectName = "";
    Cursor cursor = database.getCursor("SELECT * FROM projects WHERE pk_project = '" + fk_project + "'");
    if (cursor.moveToFirst()) {
      projectName = database.getString(cursor, "project_name");
    }
    cursor.close();
    return projectName;
  }

  /**
   * Inserts each record with its deleted flag. A missing server_date, or the text "null", is
   * stored as a single space. The callback runs synchronously once the loop ends, which is what
   * lets recoverInformation chain projects and movements after it.
   */
  private void insertCategories(JSONArray array, OnFinished onFinished) {
    showLogs("insertCategories()");
    for (int i = 0; i < array.length(); i++) {
      String categoria = getStringArray(array, "category_name", i);
      String signo = getStringArray(array, "sign", i);
      String server_date = getStringArray(array, "server_date", i);
      int deleted = getIntArray(array, "deleted", i);
      if (server_date == null || server_date.equals("null")) {
        server_date = " ";
      }
      database.insertCategory(categoria, signo, server_date, deleted);
    }
    onFinished.onFinish(true);
  }

  /**
   * Passes category and project by name, relying on the categories and projects inserted before it
   * by recoverInformation's chain.
   */
  private void insertMovements(JSONArray array) {
    showLogs("insertOldMovements()");
    for (int i = 0; i < array.length(); i++) {
      double cantidad = getDoubleArray(array, "amount", i);
      String signo = getStringArray(array, "sign", i);
      String detalle = getStringArray(array, "detail", i);
      String fecha = getStringArray(array, "date", i);
      String hora = getStringArray(array, "hour", i);
      String proyecto = getStringArray(array, "project_name", i);
      String categoria = getStringArray(array, "category_name", i);
      database.insertMovement(cantidad, signo, detalle, fecha, hora, categoria, proyecto);
    }
  }

  private void insertOldCategories(JSONArray array) {
    showLogs("insertOldCategories()");
    for (int i = 0; i < array.length(); i++) {
      String categoria = getStringArray(array, "categoria", i);
      String signo = getStringArray(array, "signo", i);
      String proyecto = getStringArray(array, "proyecto", i);
      String selecto = getStringArray(array, "selecto", i);
      database.insertOldCategories(categoria, signo, proyecto, selecto);
    }
  }

  /**
   * Every field, cantidad included, is read and passed on as a string, although
   * getListOldMovements reads cantidad as a double.
   */
  private void insertOldMovements(JSONArray array) {
    showLogs("insertOldMovements()");
    for (int i = 0; i < array.length(); i++) {
      String proyecto = getStringArray(array, "proyecto", i);
      String categoria = getStringArray(array, "categoria", i);
      String cantidad = getStringArray(array, "cantidad", i);
      String signo = getStringArray(array, "signo", i);
      String detalle = getStringArray(array, "detalle", i);
      String fecha_idx = getStringArray(array, "fecha_idx", i);
      String fecha = getStringArray(array, "fecha", i);
      String hora = getStringArray(array, "hora", i);
      String dia = getStringArray(array, "dia", i);
      String semana = getStringArray(array, "semana", i);
      String quincena = getStringArray(array, "quincena", i);
      String mes = getStringArray(array, "mes", i);
      String year = getStringArray(array, "year", i);
      database.insertOldMovements(proyecto, categoria, cantidad, signo, detalle, fecha_idx, fecha, hora, dia, semana, quincena, mes, year);
    }
  }

  /**
   * saldo_inicial is read as a double; proyecto and activo are passed as strings.
   */
  private void insertOldProjects(JSONArray array) {
    showLogs("insertOldProjects()");
    for (int i = 0; i < array.length(); i++) {
      String proyecto = getStringArray(array, "proyecto", i);
      double saldo_inicial = getDoubleArray(array, "saldo_inicial", i);
      String activo = getStringArray(array, "activo", i);
      database.insertOldProjects(proyecto, saldo_inicial, activo);
    }
  }

  /**
   * Every preference row is inserted under the current pk_user with 0 as the second argument,
   * whatever user it came from. server_date is passed as read, without the space substitution used
   * for categories and projects.
   */
  private void insertPreferences(JSONArray array) {
    showLogs("insertPreferences()");
    for (int i = 0; i < array.length(); i++) {
      int symbol_side = getIntArray(array, "symbol_side", i);
      int show_symbol = getIntArray(array, "show_symbol", i);
      int show_iso_code = getIntArray(array, "show_isocode", i);
      int decimal_format = getIntArray(array, "decimal_format", i);
      int decimal_number = getIntArray(array, "decimal_number", i);
      int date_format = getIntArray(array, "date_format", i);
      int time_format  = getIntArray(array, "time_format", i);
      String server_date = getStringArray(array, "server_date", i);
      database.insertPreferences(utilities.getPkUser(), 0, symbol_side, show_symbol,
              show_iso_code, decimal_format, decimal_number, date_format, time_format,
              server_date);
    }
  }

  /**
   * Same null handling and synchronous callback as insertCategories. Its callback starts
   * insertMovements.
   */
  private void insertProjects(JSONArray array, OnFinished onFinished) {
    showLogs("insertProjects()");
    for (int i = 0; i < array.length(); i++) {
      String project_name = getStringArray(array, "project_name", i);
      double initial_balance = getDoubleArray(array, "initial_balance", i);
      int deleted = getIntArray(array, "deleted", i);
      String server_date = getStringArray(array, "server_date", i);
      if (server_date == null || server_date.equals("null")) {
        server_date =  " ";
      }
      database.insertProject(project_name, initial_balance, deleted, server_date);
    }
    onFinished.onFinish(true);
  }

  /**
   * Routes each table object's "records" into the matching field by its "table" value. Names with
   * no case, such as "users", are ignored. Records for old_* tables are kept only when that table
   * exists on this device, so their insert methods get empty arrays otherwise.
   */
  private void recoverInformation(JSONArray array, OnFinished onFinished) {
    showLogs("recoverInformation()");
    for (int i = 0; i < array.length(); i++) {
      switch (getStringArray(array, "table", i)) {
        case "projects":
            jsonProjects = getArray(getJsonObject(array, i), "records");
            break;
        case "categories":
            jsonCategories = getArray(getJsonObject(array, i), "records");
            break;
        case "movements":
            jsonMovements = getArray(getJsonObject(array, i), "records");
            break;
        case "preferences":
            jsonPreferences = getArray(getJsonObject(array, i), "records");
            break;
        case "old_movements":
          if (database.isTableExists("old_movements")) {
            jsonOldMovements = getArray(getJsonObject(array, i), "records");
          }
          break;
        case "old_projects":
          if (database.isTableExists("old_projects")) {
            jsonOldProjects = getArray(getJsonObject(array, i), "records");
          }
          break;
        case "old_categories":
          if (database.isTableExists("old_categories")) {
            jsonOldCategories = getArray(getJsonObject(array, i), "records");
          }
          break;
      }
    }
    // Categories and projects go in before the movements that refer to them by name
    insertCategories(jsonCategories, finished -> insertProjects(jsonProjects, done -> insertMovements(jsonMovements)));
    // Because the chained inserts above run synchronously, movements are already written when the
    // old tables and preferences are inserted here.
    insertOldCategories(jsonOldCategories);
    insertOldMovements(jsonOldMovements);
    insertOldProjects(jsonOldProjects);
    insertPreferences(jsonPreferences);
    // Reports success unconditionally after all inserts; a failure inside a database insert would
    // not reach this callback through a false value.
    onFinished.onFinish(true);
  }

  /**
   * Orders the payload as users, categories, movements, the optional old tables, preferences, then
   * projects. The single old_movements existence check gates all three old_* tables together.
   */
  public JSONArray getJSON() {
    showLogs("getJSON()");
    JSONArray jsonArray = new JSONArray();
    jsonArray.put(getJsonUser());
    jsonArray.put(getJsonCategories());
    jsonArray.put(getJsonMovements());
    // Only old_movements is checked, so old_categories and old_projects are assumed to be present
    // whenever it is.
    if (database.isTableExists("old_movements")) {
      jsonArray.put(getJsonOldCategories());
      jsonArray.put(getJsonOldMovements());
      jsonArray.put(getJsonOldProjects());
    }
    jsonArray.put(getJSonPreferences());
    jsonArray.put(getJSonProjects());
    return jsonArray;
  }

  /**
   * Requests the backup list for the stored email. The callback gets the mapped list on success,
   * or false with a null list on failure, so callers must check the flag before using the list.
   */
  public void getListBackups(OnFinishedList onFinishedList) {
    showLogs("getListBackups()");
    JSONObject params = new JSONObject();
    // Cleared before sending, so a failed request leaves data empty rather than holding a previous
    // list.
    data = new JSONArray();
    try {
      params.put("get", "get_list_backups");
      params.put("email",  email);
    } catch (JSONException e) {
      captureException(TAG, e);
    }
    JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
            UrlJson.url_backup, params, response -> {
      // Volley delivers this listener on the main thread, so the callback and dialog run there.
      if (getStatus(response) == SUCCESS) {
          data = getData(response);
          onFinishedList.onFinish(true, getListBackupsServer(data));
      } else {
        // Shows the server's message only if no earlier failure on this instance has shown a
        // dialog.
        if (!showDialog) {
          dialogError(context, getMessage(response));
          showDialog = true;
        }
        onFinishedList.onFinish(false, null);
      }
    }, error -> {
      if (!showDialog) {
        dialogError(context,  ""  + error.getMessage());
        showDialog = true;
      }
      onFinishedList.onFinish(false, null);
      // The error is captured after the callback, so the caller hears of the failure first.
      captureException(TAG, error);
    });
    queue.add(request);
  }

  /**
   * Sends the backup id and email to fetch every table of that backup. On success the data goes to
   * recoverInformation, which calls onFinished itself.
   */
  public void recoverBackup(String id_backup, OnFinished onFinished) {
    showLogs("recoverBackup()");
    JSONObject params = new JSONObject();
    try {
      params.put("get", "get_all_tables");
      params.put("id_backup", id_backup);
      params.put("email",  email);
    } catch (JSONException e) {
      captureException(TAG, e);
    }
    showLogs(params + "");
    JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
            UrlJson.url_backup, params, response -> {
      if (getStatus(response) == SUCCESS) {
        Log.i(TAG, "recover " + getData(response));
        recoverInformation(getData(response), onFinished);
      } else {
        // This branch shows the dialog without checking or setting showDialog, so a rejected
        // recovery shows a dialog even after earlier failures.
        dialogError(context, getMessage(response));
        onFinished.onFinish(false);
      }
    }, error -> {
      if (!showDialog) {
        dialogError(context, "" +  error.getMessage());
        showDialog = true;
      }
      // A network error reports false; no local data has been touched at that point.
      onFinished.onFinish(false);
      captureException(TAG, error);
    });
    queue.add(request);
  }

  /**
   * Uploads a snapshot of the local tables. The email is not a top-level parameter here; it
   * travels inside the "users" table record built by getJSON.
   */
  public void uploadBackup(String mail, OnFinished onFinished) {
    showLogs("uploadBackup()");
    JSONObject params = new JSONObject();
    // Must come before getJSON so getJsonUser picks up this address. It also changes the email
    // used by later calls on this instance.
    email = mail;
    try {
      params.put("get", "save_all_tables");
      params.put("data", getJSON());
    } catch (JSONException e) {
      captureException(TAG, e);
    }
    showLogs("params " + params);
    JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
            UrlJson.url_backup, params, response -> {
      // A non-success status just reports false; no dialog is shown, unlike the list and recover
      // requests.
      onFinished.onFinish(getStatus(response) == SUCCESS);
    }, error -> {
      if (!showDialog) {
        showDialog = true;
        // The dialog shows the error's localized message under the server_error title, and
        // showDialog is set before creating it.
        customDialog.createDialog(R.string.server_error, "" + error.getLocalizedMessage(), R.layout.dialog_attention);
      }
      onFinished.onFinish(false);
    });
    queue.add(request);
  }

  /**
   * Callback for getListBackups; backupsList is null whenever success is false.
   */
  public interface OnFinishedList {
    void onFinish(Boolean success, List<ModelFileBackup> backupsList);
  }

}
