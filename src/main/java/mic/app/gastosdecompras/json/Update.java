/*
 * Pushes edits of locally stored records (users, categories, movements, preferences, projects,
 * sub-users and the account password) to the server's update endpoint as JSON POST requests
 * through Volley. Each public method first checks the login and subscription values captured in
 * the constructor. When offline it shows an attention dialog and calls localUpdate with 1 on the
 * affected row. When online it builds the parameters and queues a request whose callbacks store
 * the returned server_date and call localUpdate with 0 on success, or with 1 on failure. The
 * showDialog field is shared by all methods and never reset, so one instance shows at most one
 * dialog.
 */
package mic.app.gastosdecompras.json;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;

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

/**
 * Relies on helpers inherited from Services (getStatus, getData, getString, getMessage,
 * captureException, showLogs, showToast) to read the server's JSON envelope and to log.
 */
public class Update extends Services {

    //Objects
    private final Context context;
    /**
     * Used only to format amounts and to split a date string into day, week, fortnight, month and
     * year numbers for movements.
     */
    private final Functions functions;
    /**
     * Local store for every table touched here; localUpdate(table, value, where) is the call that
     * records whether a row still has to reach the server.
     */
    private final DatabaseV2 database;
    /**
     * Shows the attention dialogs; each call is guarded by showDialog, so a later error is silent
     * once one dialog has been shown.
     */
    private final CustomDialog customDialog;
    /**
     * The application's request queue. Every request built here goes through it and runs
     * asynchronously, so each public method returns before the server answers.
     */
    private final RequestQueue queue;
    //Text
    private static final String TAG = "UPDATE_JSON";
    //Boolean
    private boolean showDialog = false;
    /**
     * Read once in the constructor, together with isOnline and getFinish, so an instance keeps the
     * values it saw at creation; a new Update is needed to see a changed login or network state.
     */
    private final boolean isLogged;
    private final boolean isOnline;
    //Constants
    private static final int SUCCESS = 1;
    /**
     * Every sending method proceeds only when this is 0; jsonUpdatePassword reports false
     * otherwise, and jsonUpdatePreferencesCurrency is the only method that shows a dialog for a
     * nonzero value.
     */
    private final int getFinish;

    /**
     * Captures all environment state up front; no method re-reads the network or login state, so a
     * request can be queued while offline if the connection dropped after construction.
     */
    public Update(Context context) {
        showLogs("Update()");
        this.context = context;
        functions = new Functions(context);
        // Shared application queue, so requests from several Update instances are interleaved in
        // one queue.
        queue = AppController.getInstance().getRequestQueue();
        database = new DatabaseV2(context);
        Utilities utilities = new Utilities(context);
        getFinish = utilities.getFinish();
        isLogged = utilities.isLogged();
        isOnline = new NetworkState(context).isOnline();
        customDialog = new CustomDialog(context);
    }

    /**
     * Builds the users payload for jsonUpdateUserName. With option "email" it sends pk, name,
     * email and option; with any other option, for example "password", the email argument is sent
     * under the key "password" and name is dropped. pk is sent as a string here, while the other
     * methods send it as an int.
     */
    private JSONObject getParamsUpdateEmail(String option, int pk_user, String name, String email) {
        JSONObject parameters = new JSONObject();
        // String.equals on option means a null option throws here before any request is built.
        if (option.equals("email")) {
            try {
                parameters.put("pk", pk_user + "");
                parameters.put("name", name);
                parameters.put("email", email);
                parameters.put("option", option);
                parameters.put("get", "users");
            } catch (JSONException e) {
                // A failing put is only logged; the partly filled object is still returned and
                // sent.
                captureException(TAG, e);
            }
        } else {
            try {
                parameters.put("pk", pk_user + "");
                parameters.put("password", email);
                parameters.put("get", "users");
                parameters.put("option", option);
            } catch (JSONException e) {
                captureException(TAG, e);
            }
        }
        return parameters;
    }

    //Update currency in user / subscription
    public void jsonChangeCurrency(int pk, int fk_currency) {
        // Sends a currency change for both the user row and the subscription row, using the
        // subscription key stored in Utilities.
        showLogs("jsonChangeCurrency()");
        // Not logged in, or a nonzero getFinish, makes the call a silent no-op with no dialog and
        // no local marker.
        if (isLogged && getFinish == 0) {
            if (!isOnline) {
                if (!showDialog) {
                    customDialog.createDialog(R.string.not_internet, "", R.layout.dialog_attention);
                    showDialog = true;
                }
                // Offline marks only the users row, not sub_users.
                database.localUpdate("users", 1, "pk_user = " + pk);
            } else {
                JSONObject parameters = new JSONObject();
                Utilities utilities = new Utilities(context);
                // Read at call time, unlike the values captured in the constructor, so it reflects
                // the latest stored subscription key.
                int fk_subscription = utilities.getFkSubscription();
                try {
                    parameters.put("get", "users");
                    parameters.put("option", "currency");
                    parameters.put("pk", pk);
                    parameters.put("fk_subscription", fk_subscription);
                    parameters.put("fk_currency", fk_currency);
                } catch (JSONException e) {
                    captureException(TAG, e);
                }
                showLogs("params " + parameters);
                // The callbacks run later on Volley's delivery thread, after this method has
                // returned; pk, fk_currency and fk_subscription are captured as effectively final
                // values.
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, UrlJson.update, parameters, response -> {
                    if (getStatus(response) == SUCCESS) {
                        JSONArray json_data = getData(response);
                        String server_date = getString(json_data, "server_date");
                        // Writes the new currency and server_date into users by pk_user and into
                        // sub_users by fk_subscription, then clears the marker on both rows.
                        database.setDataServerCurrencies(pk, "users ", server_date, fk_currency,"pk_user");
                        database.setDataServerCurrencies(fk_subscription, "sub_users ", server_date, fk_currency,"fk_subscription");
                        database.localUpdate("users", 0, "pk_user = " + pk);
                        database.localUpdate("sub_users", 0, "fk_subscription = " + fk_subscription);
                    } else {
                        if (!showDialog) {
                            // The dialog detail text is the server's own message from the response
                            // envelope.
                            customDialog.createDialog(R.string.message_server_save_error, getMessage(response), R.layout.dialog_attention);
                            showDialog = true;
                        }
                        // A non-success status marks both rows with 1, while the transport-error
                        // callback below marks only the users row.
                        database.localUpdate("users", 1, "pk_user = " + pk);
                        database.localUpdate("sub_users", 1, "fk_subscription = " + fk_subscription);
                    }
                }, error -> {
                    if (!showDialog) {
                        customDialog.createDialog(R.string.message_server_save_error, error.getMessage() + "", R.layout.dialog_attention);
                        showDialog = true;
                    }
                    captureException(TAG, error);
                    database.localUpdate("users", 1, "pk_user = " + pk);
                });
                queue.add(jsonObjectRequest);
            }
        }
    }

    //Update category / subscription
    public void jsonUpdateCategories(int pk_category, String category_name) {
        // Same offline and online flow as the other single-table updates, here for the categories
        // row keyed by pk_category.
        showLogs("jsonUpdateCategories()");
        if (isLogged && getFinish == 0) {
            if (!isOnline) {
                if (!showDialog) {
                    customDialog.createDialog(R.string.not_internet, "", R.layout.dialog_attention);
                    showDialog = true;
                }
                database.localUpdate("categories", 1, "pk_category = " + pk_category);
            } else {
                JSONObject parameters = new JSONObject();
                try {
                    parameters.put("pk", pk_category);
                    parameters.put("category_name", category_name);
                    parameters.put("get", "categories");
                } catch (JSONException e) {
                    captureException(TAG, e);
                    // The row is marked 1 here, but execution continues and the request is still
                    // queued with whatever fields were put before the exception.
                    database.localUpdate("categories", 1, "pk_category = " + pk_category);
                }
                showLogs("" + parameters);
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, UrlJson.update, parameters, response -> {
                    if (getStatus(response) == SUCCESS) {
                        // On success the marker is cleared before the server_date is written; for
                        // movements and projects the order is reversed.
                        database.localUpdate("categories", 0, "pk_category = " + pk_category);
                        JSONArray json_data = getData(response);
                        String server_date = getString(json_data, "server_date");
                        database.updateServerDate("categories", "pk_category", server_date, pk_category);
                    } else {
                        if (!showDialog) {
                            customDialog.createDialog(R.string.message_server_save_error, getMessage(response), R.layout.dialog_attention);
                            showDialog = true;
                        }
                        database.localUpdate("categories", 1, "pk_category = " + pk_category);
                    }
                }, error -> {
                    if (!showDialog) {
                        customDialog.createDialog(R.string.message_server_save_error, error.getMessage() + "", R.layout.dialog_attention);
                        showDialog = true;
                    }
                    captureException(TAG, error);
                    database.localUpdate("categories", 1, "pk_category = " + pk_category);
                });
                queue.add(jsonObjectRequest);
            }
        }
    }

    //Update movement / subscription
    public void jsonUpdateMovements(int pk_movement, double amount, String detail, String date_idx, String date, String hour, int fk_category) {
        // Sends a full movement record and also derives calendar fields from the date so the
        // server receives them precomputed.
        showLogs("jsonUpdateMovements()");
        if (isLogged && getFinish == 0) {
            if (!isOnline) {
                // Here the row is marked before the dialog is shown; the result is the same as in
                // the other methods.
                database.localUpdate("movements", 1, "pk_movement = " + pk_movement);
                if (!showDialog) {
                    customDialog.createDialog(R.string.not_internet, "", R.layout.dialog_attention);
                    showDialog = true;
                }
            } else {
                JSONObject parameters = new JSONObject();
                try {
                    parameters.put("pk", pk_movement);
                    // The amount is sent as the string from functions.decimalFormat rather than as
                    // a raw double.
                    parameters.put("amount", functions.decimalFormat(amount));
                    parameters.put("detail", detail);
                    parameters.put("date_idx", date_idx);
                    parameters.put("date", date);
                    parameters.put("hour", hour);
                    //date time
                    int day = functions.getDayInteger(date);
                    int month = functions.getMonthInteger(date);
                    int week = functions.getWeekNumber(date);
                    int fortnight = functions.getBiWeekInteger(date);
                    int year = functions.getYearInteger(date);
                    parameters.put("day", day);
                    parameters.put("week", week);
                    parameters.put("fortnight", fortnight);
                    parameters.put("month", month);
                    parameters.put("year", year);

                    parameters.put("fk_category", fk_category);
                    parameters.put("get", "movements");
                } catch (JSONException e) {
                    captureException(TAG, e);
                    database.localUpdate("movements", 1, "pk_movement = " + pk_movement);
                }
                showLogs("" + parameters);
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, UrlJson.update, parameters, response -> {
                    if (getStatus(response) == SUCCESS) {
                        JSONArray json_data = getData(response);
                        String server_date = getString(json_data, "server_date");
                        // Stores the server's timestamp for the movement, then sets the local
                        // marker to 0.
                        database.updateServerDate("movements", "pk_movement", server_date, pk_movement);
                        database.localUpdate("movements", 0, "pk_movement =" + pk_movement);
                    } else {
                        if (!showDialog) {
                            customDialog.createDialog(R.string.message_server_save_error, getMessage(response), R.layout.dialog_attention);
                            showDialog = true;
                        }
                        database.localUpdate("movements", 1, "pk_movement = " + pk_movement);
                    }
                }, error -> {
                    if (!showDialog) {
                        customDialog.createDialog(R.string.message_server_save_error, error.getMessage() + "", R.layout.dialog_attention);
                        showDialog = true;
                    }
                    captureException(TAG, error);
                    database.localUpdate("movements", 1, "pk_movement = " + pk_movement);
                });
                queue.add(jsonObjectRequest);
            }
        }
    }

    //Update password / user
    public void jsonUpdatePassword(String email, String password, OnFinished onFinished) {
        // Unlike the other methods this one does not check isLogged, only getFinish, and it
        // reports its outcome through onFinished.
        showLogs("jsonUpdatePassword");
        // Every path calls onFinished.onFinish exactly once: false when offline, on a non-success
        // status, on a request error or when getFinish is nonzero, and true only on a success
        // status.
        if (getFinish == 0) {
            // The offline branch reports false without a request.
            if (!isOnline) {
                if (!showDialog) {
                    customDialog.createDialog(R.string.not_internet, "", R.layout.dialog_attention);
                    showDialog = true;
                }
                // The email is quoted with DatabaseUtils.sqlEscapeString before being placed in
                // the where clause; String.valueOf turns a null email into the text null.
                database.localUpdate("users", 1, "email = " + DatabaseUtils.sqlEscapeString(String.valueOf(email)));
                onFinished.onFinish(false);
            } else {
                JSONObject parameters = new JSONObject();
                try {
                    parameters.put("get", "password");
                    parameters.put("email", email);
                    parameters.put("password", password);
                } catch (JSONException e) {
                    captureException(TAG, e);
                    // As elsewhere, a parameter failure marks the row but does not stop the
                    // request from being sent.
                    database.localUpdate("users", 1, "email = " + DatabaseUtils.sqlEscapeString(String.valueOf(email)));
                }
                Log.i(TAG, "jsonUpdatePassword: " + email);
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, UrlJson.update, parameters, response -> {
                    Log.i(TAG, "jsonUpdatePassword: " + response);
                    if (getStatus(response) == SUCCESS) {
                        // The callback fires before the users row marker is cleared, so code run
                        // from onFinish still sees the old marker value.
                        onFinished.onFinish(true);
                        database.localUpdate("users", 0, "email = " + DatabaseUtils.sqlEscapeString(String.valueOf(email)));
                    } else {
                        if (!showDialog) {
                            customDialog.createDialog(R.string.message_server_save_error, getMessage(response), R.layout.dialog_attention);
                            showDialog = true;
                        }
                        onFinished.onFinish(false);
                        database.localUpdate("users", 1, "email = " + DatabaseUtils.sqlEscapeString(String.valueOf(email)));
                    }
                }, error -> {
                    if (!showDialog) {
                        customDialog.createDialog(R.string.message_server_save_error, error.getMessage() + "", R.layout.dialog_attention);
                        showDialog = true;
                    }
                    captureException(TAG, error);
                    onFinished.onFinish(false);
                    database.localUpdate("users", 1, "email = " + DatabaseUtils.sqlEscapeString(String.valueOf(email)));
                });
                queue.add(jsonObjectRequest);
            }
        } else {
            onFinished.onFinish(false);
        }
    }

    //Send preferences to server
    public void jsonUpdatePreferencesCurrency(int pk_preferences, int symbol_side, int show_symbol, int show_iso_code, int decimal_format, int decimal_number) {
        // Unlike the other methods, a nonzero getFinish shows the subscription_finish_validation
        // dialog instead of doing nothing; a logged-out user still gets no effect.
        showLogs("jsonUpdatePreferencesCurrency()");
        JSONObject parameters = new JSONObject();
        if (isLogged) {
            if (getFinish == 0) {
                if (!isOnline) {
                    if (!showDialog) {
                        customDialog.createDialog(R.string.not_internet, "", R.layout.dialog_attention);
                        showDialog = true;
                    }
                    // The offline path is the only place in this method that marks the preferences
                    // row with 1; the success, failure and error callbacks never call localUpdate.
                    database.localUpdate("preferences", 1, "pk_preference = " + pk_preferences);
                } else {
                    try {
                        parameters.put("get", "preferences");
                        parameters.put("option", "currency");
                        parameters.put("pk", pk_preferences);
                        parameters.put("symbol_side", symbol_side);
                        parameters.put("show_symbol", show_symbol);
                        // The JSON key is show_isocode, without the underscore used by the
                        // parameter name.
                        parameters.put("show_isocode", show_iso_code);
                        parameters.put("decimal_format", decimal_format);
                        parameters.put("decimal_number", decimal_number);
                    } catch (JSONException e) {
                        captureException(TAG, e);
                    }
                    showLogs("párams " + parameters);
                    JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, UrlJson.update, parameters, response -> {
                        if (getStatus(response) == SUCCESS) {
                            int fk_user;
                            int fk_sub_user;
                            int date_format;
                            int time_format;
                            // On success the existing preferences row is read back to keep the
                            // fields this request does not change (owner keys and date and time
                            // formats) when the row is rewritten.
                            String sql = "SELECT * FROM preferences WHERE pk_preference = " + pk_preferences;
                            Cursor cursor = database.getCursor(sql);
                            // The cursor is read from its first row only; one row is expected for
                            // the primary key.
                            cursor.moveToFirst();
                            fk_user = database.getInteger(cursor, "fk_user");
                            fk_sub_user = database.getInteger(cursor, "fk_sub_user");
                            date_format = database.getInteger(cursor, "date_format");
                            time_format = database.getInteger(cursor, "time_format");
                            cursor.close();
                            JSONArray json_data = getData(response);
                            String server_date = getString(json_data, "server_date");
                            //store the updated preferences locally
                            database.insertPreferences(pk_preferences, fk_user, fk_sub_user, symbol_side, decimal_format, show_symbol, show_iso_code, decimal_number, date_format, time_format, server_date);
                        } else {
                            //result error
                            if (!showDialog) {
                                // A non-success status here uses the server_error title rather
                                // than message_server_save_error, and leaves the local row as it
                                // was.
                                customDialog.createDialog(R.string.server_error, getMessage(response), R.layout.dialog_attention);
                                showDialog = true;
                            }
                        }
                    }, error -> {
                        if (!showDialog) {
                            customDialog.createDialog(R.string.message_server_save_error, error.getMessage() + "", R.layout.dialog_attention);
                            showDialog = true;
                        }
                        captureException(TAG, error);
                    });
                    queue.add(jsonObjectRequest);
                }
            } else {
                if (!showDialog) {
                    customDialog.createDialog(R.string.subscription_finish_validation, "", R.layout.dialog_attention);
                    showDialog = true;
                }
            }
        }
    }

    //Send Preferences to server
    public void jsonUpdatePreferencesDate(int pk_preferences, int date_format, int time_format) {
        // Updates only the date and time format preferences, keyed by pk_preference.
        showLogs("jsonUpdatePreferencesDate()");
        if (isLogged && getFinish == 0) {
            if (!isOnline) {
                if (!showDialog) {
                    customDialog.createDialog(R.string.not_internet, "", R.layout.dialog_attention);
                    showDialog = true;
                }
                database.localUpdate("preferences", 1, "pk_preference = " + pk_preferences);
            } else {
                JSONObject parameters = new JSONObject();
                try {
                    parameters.put("get", "preferences");
                    parameters.put("option", "date");
                    parameters.put("pk", pk_preferences);
                    parameters.put("date_format", date_format);
                    parameters.put("time_format", time_format);
                } catch (JSONException e) {
                    captureException(TAG, e);
                    database.localUpdate("preferences", 1, "pk_preference = " + pk_preferences);
                }
                showLogs("párams " + parameters);
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, UrlJson.update, parameters, response -> {
                    if (getStatus(response) == SUCCESS) {
                        JSONArray json_data = getData(response);
                        String server_date = getString(json_data, "server_date");
                        // On success the new formats and the server_date are written locally
                        // before the marker is cleared.
                        database.setPreferencesDate(pk_preferences, date_format, time_format,server_date);
                        database.localUpdate("preferences", 0, "pk_preference = " + pk_preferences);
                    } else {
                        // A non-success status only shows the dialog and leaves the marker
                        // unchanged, while a transport error below marks the row with 1.
                        if (!showDialog) {
                            customDialog.createDialog(R.string.message_server_save_error, getMessage(response), R.layout.dialog_attention);
                            showDialog = true;
                        }
                    }
                }, error -> {
                    if (!showDialog) {
                        customDialog.createDialog(R.string.message_server_save_error, error.getMessage() + "", R.layout.dialog_attention);
                        showDialog = true;
                    }
                    captureException(TAG, error);
                    database.localUpdate("preferences", 1, "pk_preference = " + pk_preferences);
                });
                queue.add(jsonObjectRequest);
            }
        }
    }

    //Update projects / subscription
    public void jsonUpdateProjects(int pk_project, String project_name, final double initial_balance) {
        // Sends the project name and opening balance for one project row.
        showLogs("jsonUpdateProjects()");
        if (isLogged && getFinish == 0) {
            if (!isOnline) {
                //internet off
                if (!showDialog) {
                    customDialog.createDialog(R.string.not_internet, "", R.layout.dialog_attention);
                    showDialog = true;
                }
                database.localUpdate("projects", 1, "pk_project = " + pk_project);
            } else {
                JSONObject parameters = new JSONObject();
                try {
                    parameters.put("pk", pk_project);
                    parameters.put("project_name", project_name);
                    // The balance goes through the same decimalFormat as movement amounts, so the
                    // server receives a formatted string.
                    parameters.put("initial_balance", functions.decimalFormat(initial_balance));
                    parameters.put("get", "projects");
                } catch (JSONException e) {
                    captureException(TAG, e);
                    database.localUpdate("projects", 1, "pk_project = " + pk_project);
                }
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, UrlJson.update, parameters, response -> {
                    if (getStatus(response) == SUCCESS) {
                        //response success 1
                        JSONArray json_data = getData(response);
                        String server_date = getString(json_data, "server_date");
                        // Success writes the server_date first and then sets the project marker to
                        // 0.
                        database.updateServerDate("projects", "pk_project", server_date, pk_project);
                        database.localUpdate("projects", 0, "pk_project = " + pk_project);
                    } else {
                        if (!showDialog) {
                            customDialog.createDialog(R.string.message_server_save_error, getMessage(response) + "", R.layout.dialog_attention);
                            showDialog = true;
                        }
                        database.localUpdate("projects", 1, "pk_project = " + pk_project);
                    }
                }, error -> {
                    if (!showDialog) {
                        customDialog.createDialog(R.string.message_server_save_error, error.getMessage() + "", R.layout.dialog_attention);
                        showDialog = true;
                    }
                    captureException(TAG, error);
                    database.localUpdate("projects", 1, "pk_project = " + pk_project);
                });
                queue.add(jsonObjectRequest);
            }
        }
    }

    //Update Sub-User / subscription
    public void jsonUpdateSubUsers(int pk_sub_user, String email, String password, int column_add, int column_update, int column_delete) {
        // Sends a sub-user's email, password and the three column permission values to the server.
        showLogs("jsonUpdateSubUsers()");
        if (isLogged && getFinish == 0) {
            if (!isOnline) {
                //internet off
                if (!showDialog) {
                    customDialog.createDialog(R.string.not_internet, "", R.layout.dialog_attention);
                    showDialog = true;
                }
                database.localUpdate("sub_users", 1, "pk_sub_user = " + pk_sub_user);
            } else {
                //internet on
                JSONObject parameters = new JSONObject();
                try {
                    parameters.put("pk", pk_sub_user);
                    parameters.put("email", email);
                    parameters.put("column_add", column_add);
                    parameters.put("column_update", column_update);
                    parameters.put("column_delete", column_delete);
                    parameters.put("password", password);
                    // The get value is sub_user while the local table name is sub_users.
                    parameters.put("get", "sub_user");
                } catch (JSONException e) {
                    captureException(TAG, e);
                    database.localUpdate("sub_users", 1, "pk_sub_user = " + pk_sub_user);
                }
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, UrlJson.update, parameters, response -> {
                    if (getStatus(response) == SUCCESS) {
                        //response success 1
                        JSONArray json_data = getData(response);
                        String server_date = getString(json_data, "server_date");
                        // Success writes the server_date for the sub-user row and then clears its
                        // marker.
                        database.updateServerDate("sub_users", "pk_sub_user", server_date, pk_sub_user);
                        database.localUpdate("sub_users", 0, "pk_sub_user = " + pk_sub_user);
                    } else {
                        //result error
                        if (!showDialog) {
                            customDialog.createDialog(R.string.message_server_save_error, getMessage(response), R.layout.dialog_attention);
                            showDialog = true;
                        }
                        database.localUpdate("sub_users", 1, "pk_sub_user = " + pk_sub_user);
                    }
                }, error -> {
                    if (!showDialog) {
                        customDialog.createDialog(R.string.message_server_save_error, error.getMessage() + "", R.layout.dialog_attention);
                        showDialog = true;
                    }
                    captureException(TAG, error);
                    database.localUpdate("sub_users", 1, "pk_sub_user = " + pk_sub_user);
                });
                queue.add(jsonObjectRequest);
            }
        }
    }

    //Update Name / user
    public void jsonUpdateUserName(int pk_user, String name, String email, String option) {
        // Sends either a name and email change or a password change for the user row, depending on
        // option, with the payload built by getParamsUpdateEmail.
        showLogs("jsonUpdateUserName()");
        if (isLogged && getFinish == 0) {
            if (!isOnline) {
                if (!showDialog) {
                    customDialog.createDialog(R.string.not_internet, "", R.layout.dialog_attention);
                    showDialog = true;
                }
                database.localUpdate("users", 1, "pk_user = " + pk_user);
            } else {
                // Both branches of the success callback store the server_date; only the email
                // option also shows the server's message as a toast.
                JSONObject parameters = getParamsUpdateEmail(option, pk_user, name, email);
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, UrlJson.update, parameters, response -> {
                    if (getStatus(response) == SUCCESS) {
                        if (option.equals("email")) {
                            JSONArray json_data = getData(response);
                            String server_date = getString(json_data, "server_date");
                            database.updateServerDate("users", "pk_user", server_date, pk_user);
                            showToast(getMessage(response), context);
                        } else {
                            JSONArray json_data = getData(response);
                            String server_date = getString(json_data, "server_date");
                            database.updateServerDate("users", "pk_user", server_date, pk_user);
                        }
                        database.localUpdate("users", 0, "pk_user = " + pk_user);
                    } else {
                        if (!showDialog) {
                            customDialog.createDialog(R.string.message_server_save_error, getMessage(response), R.layout.dialog_attention);
                            showDialog = true;
                        }
                        // Any non-success status marks the users row with 1, whichever option was
                        // sent.
                        database.localUpdate("users", 1, "pk_user = " + pk_user);
                    }
                }, e -> {
                    if (!showDialog) {
                        customDialog.createDialog(R.string.message_server_save_error, e.getMessage() + "", R.layout.dialog_attention);
                        showDialog = true;
                    }
                    captureException(TAG, e);
                    database.localUpdate("users", 1, "pk_user = " + pk_user);
                });
                queue.add(jsonObjectRequest);
            }
        }
    }

}
