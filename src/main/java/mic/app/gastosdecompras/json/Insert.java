/*
 * Sends records created on the device to a remote service as JSON POST requests through the shared
 * Volley queue, then writes the server-assigned key and server date back into the local DatabaseV2
 * store. Each public method builds a request body whose "get" value names the record kind and
 * queues it. The reply is handled later in lambdas, so the local update happens after the method
 * has returned. Login state, the getFinish value and connectivity are read once in the constructor
 * and gate most calls. A per-instance showDialog flag keeps the guarded paths from stacking
 * attention dialogs. Sign-up replies are unpacked by insertUser and insertPreferences.
 */
package mic.app.gastosdecompras.json;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Locale;

import mic.app.gastosdecompras.AppController;
import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.files.DatabaseV2;
import mic.app.gastosdecompras.utils.CustomDialog;
import mic.app.gastosdecompras.utils.Functions;
import mic.app.gastosdecompras.utils.NetworkState;
import mic.app.gastosdecompras.utils.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Insert extends Services {
    private static final String TAG = "INSERT_JSON";
    /**
     * Reply status that counts as accepted; any other value returned by getStatus takes the
     * failure branch of each handler.
     */
    private static final int SUCCESS = 1;

    private final RequestQueue queue;
    private final CustomDialog customDialog;
    /**
     * Read once at construction; the gated methods only send anything while this is 0.
     */
    private final int getFinish;
    /**
     * Starts false and is only ever set to true in this class, so after the first guarded dialog
     * every later guarded path on the same instance stays silent. Create a new Insert to show
     * dialogs again.
     */
    private boolean showDialog = false;
    private final DatabaseV2 database;
    private final Context context;
    /**
     * Both flags are snapshots taken in the constructor and never refreshed, so an instance kept
     * after the network or login state changes still acts on the old values.
     */
    private final boolean isLogged;
    private final boolean isOnline;
    private Functions functions;
    private final Utilities utilities;

    public Insert(Context context){
        this.context = context;
        this.utilities = new Utilities(context);
        this.functions = new Functions(context);
        this.getFinish = utilities.getFinish();
        // The queue is shared through AppController, so requests from every Insert instance run on
        // the same Volley queue.
        this.queue = AppController.getInstance().getRequestQueue();
        this.isOnline = new NetworkState(context).isOnline();
        this.customDialog = new CustomDialog(context);
        this.database = new DatabaseV2(context);
        this.isLogged = utilities.isLogged();
    }

    // Insertar Preferencias
    private void insertPreferences(JSONArray jsonArray){
        // Reads one preference record from the array. An empty array inserts nothing and raises no
        // error.
        showLogs("insertPreferences");
        Log.i(TAG, "jsonArray " + jsonArray);

        try {
            if(jsonArray.length() > 0){
                int pkPreference = getInt(jsonArray,"pk_preference");
                String str_fk_user = getString(jsonArray, "fk_user");
                // The text "null" maps to 0 and any other text is parsed, so "17" gives 17.
                // Non-numeric text throws NumberFormatException, which the catch below absorbs,
                // and then nothing is inserted.
                int fkUser = str_fk_user.equals("null") ? 0 : Integer.parseInt(str_fk_user);
                int symbolSide = getInt(jsonArray, "symbol_side");
                int showSymbol = getInt(jsonArray, "show_symbol");
                int showIsocode = getInt(jsonArray, "show_isocode");
                int decimalFormat = getInt(jsonArray, "decimal_format");
                int decimalNumber = getInt(jsonArray, "decimal_number");
                int dateFormat = getInt(jsonArray, "date_format");
                int timeFormat = getInt(jsonArray, "time_format");
                String serverDate = getString(jsonArray, "server_date");

                // The argument order is not the read order: decimalFormat goes right after
                // symbolSide, before showSymbol. The third argument is a fixed 0. Match the
                // DatabaseV2 signature when adding fields.
                database.insertPreferences(pkPreference, fkUser, 0, symbolSide, decimalFormat,
                        showSymbol, showIsocode, decimalNumber, dateFormat, timeFormat,
                        serverDate);
            }
        } catch(Exception e){
            // Every exception in this block is reported and swallowed, so insertUser carries on
            // and still reports success.
            captureException(TAG, e);
        }
    }

    // Insertar Datos en Tabla Subscription
    private void insertSubscription(int pk_user, JSONArray data){
        // Has no try block, unlike insertPreferences, so anything thrown here reaches the caller's
        // response lambda.
        Log.i(TAG, "insertSubscription() ");
        Log.i(TAG, "jsonArray subscription" + data);
        if(data.length() > 0){
            int pk_subscription = getInt(data,"pk_subscription");
            String subscription_start = getString(data,"subscription_start");
            String subscription_finish = getString(data,"subscription_finish");

            // pk_user comes from the caller, which reads it from the reply's fk_user. The trailing
            // 1 and false are fixed for every call.
            database.setDataServerSubscription(pk_subscription, pk_user, subscription_start, subscription_finish,
                    1, false);
        }
    }

    // Insertar User
    private void insertUser(final String email, @NonNull JSONObject response, OnFinished listener){
        showLogs("insertUser() insercion response ");
        // The reply's data array is positional: element 0 must hold the "users" array and element
        // 1 the "preferences" array.
        JSONArray jsonArray = getData(response);

        // users
        JSONArray jsonUser = getArray(getJsonObject(jsonArray,0), "users");
        Log.i(TAG, "jsonUser " + jsonUser);

        // Insertar los datos en la base de datos de Users
        int pk_user = getInt(jsonUser,"pk_user");
        String server_date = getString(jsonUser,"server_date");
        // The local user row is keyed by the email the caller passed in, not by anything in the
        // reply.
        database.setDataServerUser(pk_user, email, server_date);

        // preferences
        JSONArray jsonPreferences = getArray(getJsonObject(jsonArray,1), "preferences");
        Log.i(TAG, "jsonPreferences " + jsonPreferences);

        // Preferences are stored after the user row, so by the time they are saved the user
        // already carries the server key.
        insertPreferences(jsonPreferences);
        // Called with true whether or not insertPreferences hit an exception, because that method
        // swallows its own errors.
        listener.onFinish(true);
    }

    // Insertar Categorias que son enviadas a JSON formato
    public void jsonInsertCategories(@NonNull final String category_name, String sign, int fk_subscription) {
        Log.i(TAG, "getDataServerCategory()");

        // Nothing is sent and no dialog appears unless the user is logged in and getFinish was 0
        // when this instance was built.
        if (isLogged && getFinish == 0) {
            if (!isOnline) {       //Internet no disponible
                // The offline dialog appears only if no guarded dialog has been shown yet by this
                // instance.
                if (!showDialog) {
                    customDialog.createDialog(R.string.not_internet, "", R.layout.dialog_attention);
                    showDialog = true;
                }
            } else {
                // Pedir Datos
                JSONObject jsonObject = new JSONObject();
                // Runs when the reply arrives. category_name is captured so setDataServerCategory
                // can find the local row by name. A non-success status is ignored here, without a
                // dialog.
                Response.Listener<JSONObject> res_ok = response -> {
                    int status = getStatus(response);

                    if (status == SUCCESS) {
                        JSONArray jsonArray = getData(response);
                        int pk_category = getInt(jsonArray, "pk_category");
                        String server_date = getString(jsonArray, "server_date");

                        // Guarda la clave y la fecha del servidor en la categoría local
                        database.setDataServerCategory(pk_category, server_date, category_name, 0);
                    }
                };

                // Transport or HTTP errors show at most one dialog, but every error is passed to
                // captureException.
                Response.ErrorListener res_error = error -> {
                    if (!showDialog) {
                        customDialog.createDialog(R.string.server_error, error.getMessage() + "", R.layout.dialog_attention);
                        showDialog = true;
                    }
                    captureException(TAG, error);
                };

                // If put throws, the exception is reported and the request is still queued with
                // whatever keys were already added.
                try {
                    jsonObject.put("category_name", category_name);
                    jsonObject.put("sign", sign);
                    jsonObject.put("fk_subscription", fk_subscription);
                    jsonObject.put("get", "categories");
                } catch (JSONException e) {
                    captureException(TAG, e);
                }

                // queue.add returns at once; the listeners above run only when Volley delivers the
                // response or error.
                JsonObjectRequest newJsonObjectRequest = new JsonObjectRequest(Request.Method.POST, UrlJson.insert, jsonObject, res_ok, res_error);
                queue.add(newJsonObjectRequest);
            }
        }
    }

    // Insertar Datos Device
    public void jsonInsertDevice() {
        showLogs("jsonInsertDevice()");

        // Checks only connectivity, not login or getFinish, and shows no dialog when offline.
        if (isOnline) {
            // Pedir Datos
            JSONObject jsonObject = new JSONObject();
            // The reply is ignored and nothing is written locally for the device.
            Response.Listener<JSONObject> res_ok = response -> {

            };

            Response.ErrorListener res_error = error -> captureException(TAG, error);

            try {
                jsonObject.put("get", "device");
                jsonObject.put("name","");
                jsonObject.put("model", Build.MODEL);
                jsonObject.put("phone_version", "ANDROID " + Build.VERSION.RELEASE);
                // The app version comes from CustomDialog.getVersion on a fresh instance for the
                // same context.
                jsonObject.put("app_version", new CustomDialog(context).getVersion() );
                Utilities utilities = new Utilities(context);
                // Exactly one of fk_user or fk_sub_user is sent, depending on whether the current
                // user is the owner.
                if(utilities.isOwner()){
                    jsonObject.put("fk_user", utilities.getPkUser());
                } else {
                    jsonObject.put("fk_sub_user", utilities.getPkSubUser());
                }

            } catch (JSONException e) {
                captureException(TAG, e);
            }

            JsonObjectRequest newJsonObjectRequest = new JsonObjectRequest(Request.Method.POST, UrlJson.insert, jsonObject, res_ok, res_error);
            queue.add(newJsonObjectRequest);
        }
    }

    // Insertar Datos Movements
    public void jsonInsertMovements(double amount, String sign, final String detail,
                                    final String date, final String hour, int fk_project,
                                    int fk_category, int fk_user, int fk_sub_user) {
        Log.i(TAG, "jsonInsertMovements()");
        // Same gate as the other guarded inserts: logged in, getFinish 0, then the connectivity
        // check.
        if (isLogged && getFinish == 0) {
            if (!isOnline) {       //Internet no disponible
                if (!showDialog) {
                    customDialog.createDialog(R.string.not_internet, "", R.layout.dialog_attention);
                    showDialog = true;
                }
            } else {
                // Pedir Datos
                JSONObject jsonObject = new JSONObject();

                // The calendar parts are derived from date by Functions before sending, and are
                // sent next to the raw date and hour strings.
                final int day = functions.getDayInteger(date);
                final int month = functions.getMonthInteger(date);
                final int year = functions.getYearInteger(date);
                // dateIdx combines date and hour. It is captured by the response lambda and used
                // to find the local movement when the server key comes back.
                final String dateIdx = functions.getDateIdx(date, hour);
                final int week = functions.getWeekNumber(date);
                final int fortnight = functions.getBiWeekInteger(date);

                Response.Listener<JSONObject> res_ok = response -> {
                    int status = getStatus(response);

                    if (status == SUCCESS) {
                        JSONArray jsonArray = getData(response);
                        int pk_movement = getInt(jsonArray, "pk_movement");
                        String server_date = getString(jsonArray, "server_date");
                        // Stores the server key and date on the local movement that matches
                        // dateIdx.
                        database.setDataServerMovement(pk_movement, server_date, dateIdx);
                    } else {
                        // A non-success reply shows the server's message, but only if no guarded
                        // dialog was shown earlier.
                        if (!showDialog) {
                            customDialog.createDialog(R.string.server_error, getMessage(response), R.layout.dialog_attention);
                            showDialog = true;
                        }
                    }
                };

                // Uses title_error rather than server_error, so transport failures read
                // differently from rejected inserts.
                Response.ErrorListener res_error = error -> {
                    if (!showDialog) {
                        customDialog.createDialog(R.string.title_error, error.getMessage() + "", R.layout.dialog_attention);
                        showDialog = true;
                    }
                    captureException(TAG, error);
                };

                try {
                    // The amount is sent as the text produced by functions.decimalFormat, not as
                    // the raw double.
                    jsonObject.put("amount", functions.decimalFormat(amount));
                    jsonObject.put("sign", sign);
                    jsonObject.put("detail", detail);
                    jsonObject.put("date_idx", dateIdx);
                    jsonObject.put("date", date);
                    jsonObject.put("hour", hour);
                    jsonObject.put("day", day);
                    jsonObject.put("week", week);
                    jsonObject.put("fortnight", fortnight);
                    jsonObject.put("month", month);
                    jsonObject.put("year", year);
                    jsonObject.put("fk_project", fk_project);
                    jsonObject.put("fk_user", fk_user);
                    // fk_sub_user is added only when positive, so 0 leaves the key out. fk_user is
                    // always sent, even when 0.
                    if(fk_sub_user > 0) {
                        jsonObject.put("fk_sub_user", fk_sub_user);
                    }
                    jsonObject.put("fk_category", fk_category);
                    // Every request to UrlJson.insert carries a different "get" value: categories,
                    // device, movements, preferences, projects, sub_user or users.
                    jsonObject.put("get", "movements");
                } catch (JSONException e) {
                    captureException(TAG, e);
                }
                Log.i(TAG, jsonObject + "");

                // Logged above before queueing, so the logged body is exactly what is sent.
                JsonObjectRequest newJsonObjectRequest = new JsonObjectRequest(Request.Method.POST, UrlJson.insert, jsonObject, res_ok, res_error);
                queue.add(newJsonObjectRequest);
            }
        }
    }

    // Inserta los cambios del usuario en preferencias en el servidor
    public void jsonInsertPreferences(int fk_user, int fk_sub_user,
                                      int symbol_side, int show_symbol, int show_iso_code, int decimal_format,
                                      int decimal_number, int date_format, int time_format) {
        showLogs("jsonInsertPreferencesSubUser()");
        // The log text says SubUser, but this path serves both owners and sub-users, depending on
        // which keys are positive.
        if(isLogged && getFinish == 0) {

            if (!isOnline) {    // Not Internet
                if (!showDialog) {
                    customDialog.createDialog(R.string.not_internet, "", R.layout.dialog_attention);
                    showDialog = true;
                }

            } else {
                JSONObject jsonObject = new JSONObject();

                // On success the local preferences row is updated by pk_preference with the server
                // date.
                Response.Listener<JSONObject> responseOk = response -> {
                    int status = getStatus(response);

                    if (status == SUCCESS) {
                        JSONArray data = getData(response);
                        int pkPreference = getInt(data, "pk_preference");
                        String serverDate = getString(data, "server_date");

                        //Actualiza la tabla preferences con el server date
                        DatabaseV2 database = new DatabaseV2(context);
                        // Opens its own DatabaseV2 for the same context instead of using the
                        // field.
                        database.setDataServerPreferences(pkPreference, serverDate);
                    } else {
                        if (!showDialog) {
                            customDialog.createDialog(R.string.server_error, getMessage(response), R.layout.dialog_attention);
                            showDialog = true;
                        }
                    }
                };

                Response.ErrorListener errorListener = error -> {
                    if (!showDialog) {
                        customDialog.createDialog(R.string.title_error, error.getMessage() + "", R.layout.dialog_attention);
                        showDialog = true;
                    }
                    captureException(TAG, error);
                };

                try {
                    // Each id is included only when positive. For example, fk_user 5 and
                    // fk_sub_user 0 sends only fk_user; two zeros send neither.
                    if(fk_user > 0) {
                        jsonObject.put("fk_user", fk_user);
                    }

                    if(fk_sub_user > 0) {
                        jsonObject.put("fk_sub_user", fk_sub_user);
                    }

                    jsonObject.put("symbol_side", symbol_side);
                    jsonObject.put("show_symbol", show_symbol);
                    // The key is show_isocode, the same key insertPreferences reads back from the
                    // server.
                    jsonObject.put("show_isocode", show_iso_code);
                    jsonObject.put("decimal_format", decimal_format);
                    jsonObject.put("decimal_number", decimal_number);
                    jsonObject.put("date_format", date_format);
                    jsonObject.put("time_format", time_format);
                    jsonObject.put("get","preferences");
                } catch (JSONException e) {
                    captureException(TAG, e);
                }

                showLogs("params " + jsonObject);

                JsonObjectRequest newJsonObjectRequest = new JsonObjectRequest(Request.Method.POST, UrlJson.insert, jsonObject, responseOk, errorListener);
                queue.add(newJsonObjectRequest);
            }
        }
    }

    // Insertar Proyectos
    public void jsonInsertProjects(final String project_name,
                                   double initial_balance,
                                   int fk_subscription) {
        Log.i(TAG, "jsonInsertProjects()");

        // Same login, getFinish and connectivity gate as the category and movement inserts.
        if (isLogged && getFinish == 0) {
            if (!isOnline) {       //Internet no disponible
                if (!showDialog) {
                    // Here the flag is set before the dialog is created; the outcome is the same
                    // as in the other methods.
                    showDialog = true;
                    customDialog.createDialog(R.string.not_internet, "", R.layout.dialog_attention);
                }
            } else {
                // Pedir Datos
                JSONObject jsonObject = new JSONObject();

                // project_name is captured so setDataServerProject can find the local project by
                // name.
                Response.Listener<JSONObject> res_ok = response -> {
                    int status = getStatus(response);

                    if (status == SUCCESS) {
                        JSONArray jsonArray = getData(response);
                        int pk_project = getInt(jsonArray, "pk_project");
                        String server_date = getString(jsonArray, "server_date");

                        // Guarda la clave y la fecha del servidor en el proyecto local
                        database.setDataServerProject(pk_project, server_date, project_name);
                    } else {
                        if (!showDialog) {
                            customDialog.createDialog(R.string.server_error, getMessage(response), R.layout.dialog_attention);
                            showDialog = true;
                        }
                    }
                };

                // Escuchador de errores del  servidor
                Response.ErrorListener res_error = error -> {
                    if (!showDialog) {
                        customDialog.createDialog(R.string.title_error, error.getMessage() + "", R.layout.dialog_attention);
                        showDialog = true;
                    }
                    captureException(TAG, error);
                };

                try {
                    jsonObject.put("project_name", project_name);
                    // initial_balance is formatted the same way as the movement amount.
                    jsonObject.put("initial_balance", functions.decimalFormat(initial_balance));
                    jsonObject.put("fk_subscription", fk_subscription);
                    jsonObject.put("get", "projects");
                } catch (JSONException e) {
                    captureException(TAG, e);
                }

                JsonObjectRequest newJsonObjectRequest = new JsonObjectRequest(Request.Method.POST, UrlJson.insert, jsonObject, res_ok, res_error);
                queue.add(newJsonObjectRequest);
            }
        }
    }

    // Insertar SubUsuarios
    public void jsonInsertSubUsers(final String email, String password, final int column_add,
                                   int column_update, final int column_delete,
                                   int fk_subscription, int fk_currencies, OnFinished listener) {
        Log.i(TAG, "jsonInsertUsers()");

        // When isLogged is false the method returns without sending anything and without calling
        // listener.
        if (isLogged) {
            if (getFinish == 0) {
                if (!isOnline) {       //Internet no disponible
                    if (!showDialog) {
                        customDialog.createDialog(R.string.not_internet, "", R.layout.dialog_attention);
                        showDialog = true;
                    }
                    // Reports false even when the dialog was suppressed because one had already
                    // been shown.
                    listener.onFinish(false);
                } else {
                    // Pedir Datos
                    JSONObject jsonObject = new JSONObject();
                    Response.Listener<JSONObject> res_ok = response -> {
                        int status = getStatus(response);
                        if(status == SUCCESS) {
                            JSONArray jsonArray = getData(response);
                            int pk_sub_user = getInt(jsonArray,"pk_sub_user");
                            String server_date = getString(jsonArray,"server_date");
                            database.setDataServerSubUser(pk_sub_user, email, server_date);
                            // true is reported only after the local sub-user row has received its
                            // server key and date.
                            listener.onFinish(true);
                        } else {
                            if(!showDialog) {
                                customDialog.createDialog(R.string.server_error, getMessage(response), R.layout.dialog_attention);
                                showDialog = true;
                            }
                            // Every branch that runs after the request is queued calls listener
                            // exactly once.
                            listener.onFinish(false);
                        }
                    };

                    // Escuchador de errores del  servidor
                    Response.ErrorListener res_error = error -> {
                        if (!showDialog) {
                            customDialog.createDialog(R.string.title_error, error.getMessage() + "", R.layout.dialog_attention);
                            showDialog = true;
                        }
                        captureException(TAG, error);
                        listener.onFinish(false);
                    };

                    try {
                        jsonObject.put("email", email);
                        jsonObject.put("password", password);
                        jsonObject.put("name", "");
                        jsonObject.put("column_add", column_add);
                        jsonObject.put("column_update", column_update);
                        jsonObject.put("column_delete", column_delete);
                        jsonObject.put("fk_subscription", fk_subscription);
                        jsonObject.put("fk_currency", fk_currencies);
                        jsonObject.put("get", "sub_user");
                    } catch (JSONException e) {
                        // Records the JSONException directly with Crashlytics and also passes it
                        // to captureException.
                        FirebaseCrashlytics.getInstance().recordException(e);
                        captureException(TAG, e);
                    }

                    // Logs a copy of the body with the password removed; the queued body still
                    // contains it.
                    Log.i(TAG, withoutPassword(jsonObject));

                    JsonObjectRequest newJsonObjectRequest = new JsonObjectRequest(Request.Method.POST, UrlJson.insert, jsonObject, res_ok, res_error);
                    queue.add(newJsonObjectRequest);
                }
            } else {
                // A non-zero getFinish reports false without a dialog.
                listener.onFinish(false);
            }
        }
    }

    public void jsonInsertSubscription(String productId, String email, String orderId, OnFinished listener){
        // Has no login, getFinish or connectivity check, and its dialogs ignore the showDialog
        // flag.
        Log.i(TAG, "jsonInsertSubscription()");

        String v_email;
        // A null or empty email falls back to the stored email from Utilities.
        if(email == null || email.equals("")) {
            v_email = utilities.getEmail();
        } else {
            v_email = email;
        }

        JSONObject jsonObject = new JSONObject();
        // The plan code comes only from the product id; see getTimePlan.
        final int type = getTimePlan(productId);

        // sqlEscapeString quotes and escapes the email, so a value such as o'neil@x cannot break
        // the query.
        Cursor c = database.getCursor("SELECT * FROM users WHERE email=" + DatabaseUtils.sqlEscapeString(v_email));
        final int pk_user;
        // No matching local user leaves pk_user at 0, and 0 is still sent as fk_user.
        if(c.moveToFirst()){
            pk_user = database.getInteger(c, "pk_user");
        } else {
            pk_user = 0;
        }

        try {
            jsonObject.put("fk_user", pk_user);
            jsonObject.put("token", orderId);
            jsonObject.put("type", type);
            // The same plan code is sent under both type and time.
            jsonObject.put("time",  type);
        } catch (JSONException e) {
            captureException(TAG, e);
        }

        Response.Listener<JSONObject> response = res -> {
            int status = getStatus(res);
            if(status == SUCCESS) {
                JSONArray data = getData(res);
                Log.i(TAG, "response  data " + data);
                // The user key written locally is the fk_user echoed in the reply, not the pk_user
                // looked up above. It goes to insertSubscription together with the same data
                // array.
                int fk_user = getInt(data, "fk_user");
                insertSubscription(fk_user, data);
                listener.onFinish(true);
            } else {
                // A rejected subscription shows a dialog but does not call listener, so only
                // success reaches the caller.
                customDialog.createDialog(R.string.server_error, "InsertSubscription " + getMessage(res), R.layout.dialog_attention);
            }
        };

        // Transport errors also only show a dialog; listener is not called and nothing is passed
        // to captureException.
        Response.ErrorListener errorListener = error -> customDialog.createDialog(R.string.server_error, "InsertSubscription " + error.getMessage(), R.layout.dialog_attention);

        // Preparar Request
        JsonObjectRequest newJsonObjectRequest = new JsonObjectRequest(Request.Method.POST, UrlJson.insertSubscription, jsonObject, response, errorListener);
        queue.add(newJsonObjectRequest);
    }

    private int getTimePlan(String product_id) {
        int time;
        // "monthly_plan" gives 1 and any other id gives 0. A null id throws, because equals is
        // called on it.
        if(product_id.equals("monthly_plan")) {
            time = 1;
        } else {
            time = 0;
        }
        return time;
    }

    // Copia de los parámetros para los logs, sin la contraseña
    private String withoutPassword(JSONObject jsonObject) {
        try {
            // Re-parsing the serialized text builds a separate object, so removing the password
            // leaves the request body unchanged.
            JSONObject copy = new JSONObject(jsonObject.toString());
            copy.remove("password");
            return copy.toString();
        } catch (JSONException e) {
            // If the copy fails, the log gets an empty string rather than the body with the
            // password.
            return "";
        }
    }

    // Insertar User
    public void jsonInsertUsers(final String email,
                                String name,
                                String password,
                                String license,
                                String country_code,
                                String city,
                                int fk_currencies,
                                OnFinished listener) {
        // Sign-up needs no login or getFinish check; only connectivity is tested.
        Log.i(TAG, "jsonInsertUsers() JSON");
        // Pedir Datos
        if (!isOnline) {       //Internet no disponible
            // listener gets false only inside this branch. If a guarded dialog was already shown,
            // an offline call returns without calling listener.
            if(!showDialog) {
                customDialog.createDialog(R.string.not_internet, "", R.layout.dialog_attention);
                showDialog = true;
                listener.onFinish(false);
            }
        } else {
            JSONObject jsonObject = new JSONObject();

            Response.Listener<JSONObject> res_ok = response -> {
                int status = getStatus(response);
                if (status == SUCCESS) {
                    // insertUser stores the user and preferences and then reports true to
                    // listener.
                    insertUser(email, response, listener);
                } else {
                    if (!showDialog) {
                        customDialog.createDialog(R.string.server_error, "InsertUsers " + getMessage(response), R.layout.dialog_attention);
                        showDialog = true;
                        // As with the offline case, false is reported only when the dialog is
                        // actually shown.
                        listener.onFinish(false);
                    }
                }
            };

            // Escuchador de errores del  servidor
            Response.ErrorListener res_error = error -> {
                // Every transport error is reported and ends with listener false, whether or not
                // the dialog is shown.
                captureException(TAG, error);
                if (!showDialog) {
                    customDialog.createDialog(R.string.server_error, "InsertUsers " + error.getMessage(), R.layout.dialog_attention);
                    showDialog = true;
                }
                listener.onFinish(false);
            };

            try {
                jsonObject.put("email", email);
                jsonObject.put("name", name);
                jsonObject.put("password", password);
                jsonObject.put("license", license);
                jsonObject.put("country_code", country_code);
                jsonObject.put("city", city);
                jsonObject.put("fk_currency", fk_currencies);
                jsonObject.put("get", "users");
            } catch (JSONException e) {
                captureException(TAG, e);
            }

            // The password is stripped from the logged copy only.
            showLogs(withoutPassword(jsonObject));

            JsonObjectRequest newJsonObjectRequest = new JsonObjectRequest(Request.Method.POST, UrlJson.insert, jsonObject, res_ok, res_error);
            queue.add(newJsonObjectRequest);
        }
    }


    // Solicitar Cambio de Password
    public void sendEmailCode(String email, int code, String password, OnFinished listener){
        showLogs("sendEmailCode()");
        // Offline shows the dialog unconditionally, sets the flag and does not call listener.
        if(!isOnline){
            customDialog.createDialog(R.string.not_internet,"",R.layout.dialog_attention);
            showDialog = true;
        } else {
            JSONObject jsonObject = new JSONObject();

            // Any parsed reply counts as success; the status is not checked here, unlike the other
            // methods.
            Response.Listener<JSONObject> res_ok = response -> listener.onFinish(true);

            // Escuchador de errores del  servidor
            Response.ErrorListener res_error = error -> listener.onFinish(false);

            try {
                jsonObject.put("email",email);
                // code is sent only when positive and password only when non-empty. password must
                // not be null, since equals is called on it.
                if(code > 0){
                    jsonObject.put("code", code);
                }
                if(!password.equals("")){
                    jsonObject.put("password",password);
                }
                // Sends the default locale's language code, for example "es" on a Spanish device.
                jsonObject.put("language", Locale.getDefault().getLanguage());

            } catch (JSONException e) {
                captureException(TAG, e);
            }

            showLogs("params send email " + withoutPassword(jsonObject));

            // Goes to UrlJson.recover_password, not the shared insert URL, and the body carries no
            // "get" key.
            JsonObjectRequest newJsonObjectRequest = new JsonObjectRequest(Request.Method.POST, UrlJson.recover_password, jsonObject, res_ok, res_error);
            queue.add(newJsonObjectRequest);

        }
    }
}
