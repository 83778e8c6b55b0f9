/*
 * Drives the app's server synchronization over the shared Volley request queue. Each public method
 * checks the connectivity and login state captured when the object was built, then sends one JSON
 * request. On a reply whose status is 1, it hands the parsed arrays to DB, whose steps run one
 * after another through nested completion callbacks. Any offline, bad-status or network failure
 * shows at most one dialog per instance, guarded by showDialog, and reports false to the caller.
 * Because online, login, owner, finish and project values are read once in the constructor, a
 * long-lived instance keeps acting on that snapshot.
 */
package mic.app.gastosdecompras.json;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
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
 * Servicios para sincronización con el servidor
 * verifyEmail - JSON para verificar e-mail
 * getProject - JSON para sincronizar un proyecto
 * getLogin - JSON para ingresar al sistema
 * getAll - JSON para sincronizar toda la base de datos
 */
@SuppressWarnings("deprecation") public class Sync extends Services {

    private static final String TAG = "SYNC";
    /**
     * Success value for both status and owner; Services returns -1 for missing fields, so a
     * malformed reply never matches.
     */
    private static final int SUCCESS = 1;
    private final boolean isOnline;
    private final Context context;
    private final RequestQueue queue;
    private final CustomDialog customDialog;
    private final DB db;
    private final Utilities utilities;
    private final boolean isLogged;
    /**
     * owner, getFinish, fk_project and the flags are fixed at construction; only pk_user and
     * pk_sub_user change later, in getAll.
     */
    private final int owner;
    /**
     * pk_sub_user keeps its default 0 unless getAll runs with owner 0.
     */
    private int pk_user, pk_sub_user;
    private final int getFinish;
    private final int fk_project;
    /**
     * Set after the first dialog and never reset, so later failures on the same instance reach
     * only the callback.
     */
    private boolean showDialog = false;

    /**
     * Reads everything from preferences, the local database, Utilities and NetworkState right
     * away. fk_project is the project selected at this moment, and pk_user is the pk_user
     * preference, or 0 when absent.
     */
    public Sync(Context context) {
        Log.i(TAG, "Sync()");
        SharedPreferences preferences = new Functions(context).getSharedPreferences();
        DatabaseV2 LocalDB = new DatabaseV2(context);
        this.context = context;
        queue = AppController.getInstance().getRequestQueue();
        fk_project = LocalDB.getSelectedProjectPk();
        pk_user = preferences.getInt("pk_user", 0);
        db = new DB(LocalDB, context);
        utilities = new Utilities(context);
        owner = utilities.getOwner();
        getFinish = new Utilities(context).getFinish();
        isOnline = new NetworkState(context).isOnline();
        customDialog = new CustomDialog(context);
        isLogged = utilities.isLogged();
    }

    /**
     * Procesa los datos del servicio para sincronizar toda la base de datos
     *
     * @param data     JSON con los datos
     * @param callback CallBack de la respuesta
     */
    private void processAll(JSONObject data, final OnFinished callback) {
        Log.i(TAG, "processAll()");
        JSONArray jsonMovements, jsonUser, jsonSubUser, jsonSubscription,
                jsonProjects, jsonCategories, jsonPreferences;
        JSONObject userData, subscriptionData, projectData;

        // A missing section becomes an empty object and then empty arrays, so DB receives
        // zero-length arrays rather than null.
        userData = getJsonObject(data, "userData");
        projectData = getJsonObject(data, "projectData");
        subscriptionData = getJsonObject(data, "subscriptionData");

        jsonPreferences = getArray(userData, "preferences");
        jsonUser = getArray(userData, "user");
        jsonSubscription = getArray(userData, "subscriptions");

        jsonSubUser = getArray(subscriptionData, "sub_user");
        jsonProjects = getArray(subscriptionData, "projects");
        jsonCategories = getArray(subscriptionData, "categories");

        jsonMovements = getArray(projectData, "movements");

        // User and then Subscription run first. validationFinish is checked only inside the
        // Subscription callback, so it reads the subscriptions table after that step has reported
        // done. When the finish flag is 1, the remaining steps are skipped and the caller still
        // gets true.
        db.User(jsonUser, userDone -> db.Subscription(jsonSubscription, data, subscriptionDone -> {
            if (!validationFinish()) {
                // Each DB step starts only when the previous one calls back, and the caller's
                // callback fires only after Preferences completes; a step that never calls back
                // stops the chain there.
                db.SubUser(jsonSubUser, false, sUser_done -> db.Projects(jsonProjects, false, pro_done -> db.Categories(jsonCategories, categ_done -> db.Movements(jsonMovements, 0, false, movConsulta -> db.Preferences(jsonPreferences, pref_done -> callback.onFinish(true))))));
            } else {
                callback.onFinish(true);
            }
        }));
    }

    /**
     * Procesa los datos del servicio para ingresar
     *
     * @param data     JSON con los datos
     * @param callback CallBack de la respuesta
     */
    private void processLogin(JSONObject data, OnFinished callback) {
        Log.i(TAG, "processLogin()");
        // An owner equal to 1 sends the data array to db.User with the caller's callback. Any
        // other value, including -1 for a missing key, hands the whole response to
        // db.SubUserLogin.
        if (getOwner(data) == SUCCESS) {
            JSONArray user = getData(data);
            db.User(user, callback);
        } else {
            db.SubUserLogin(data, callback);
        }
    }

    /**
     * Procesa los datos del servicio para sincronizar un proyecto
     *
     * @param data     JSON con los datos
     * @param callback CallBack de la respuesta
     */
    private void processProject(JSONObject data, final boolean comeFromRefresh, final OnFinished callback) {
        showLogs("processProject()");
        JSONArray jsonMovements, jsonProjects, jsonCategories;
        JSONObject subscriptionData, projectData;
        subscriptionData = getJsonObject(data, "subscriptionData");
        projectData = getJsonObject(data, "projectData");

        jsonProjects = getArray(subscriptionData, "projects");
        jsonCategories = getArray(subscriptionData, "categories");
        jsonMovements = getArray(projectData, "movements");
        Log.i(TAG, "jsonMovements " + jsonMovements);
        // Unlike processAll, Movements gets the fk_project captured at construction and true, and
        // the caller's callback goes straight to that last step.
        db.Projects(jsonProjects, comeFromRefresh, pro_done -> db.Categories(jsonCategories, categ_done -> db.Movements(jsonMovements, fk_project, true, callback)));
    }

    /**
     * Looks up the row whose pk_subscription matches utilities.getFkSubscription() and returns
     * true only when its finish column is 1. No matching row gives false, so processAll goes on
     * with the full sync.
     */
    private boolean validationFinish() {
        showLogs("validationFinish()");
        boolean validation;
        Cursor suscripcionCursor;
        DatabaseV2 processLocalDB = new DatabaseV2(context);
        suscripcionCursor = processLocalDB.getCursorByPk(utilities.getFkSubscription(), "subscriptions", "pk_subscription");
        if (suscripcionCursor.moveToFirst()) {
            validation = processLocalDB.getInteger(suscripcionCursor, "finish") == 1;
        } else {
            validation = false;
        }
        return validation;
    }

    public void getAll(final OnFinished callback) {
        Log.i(TAG, "getAll()");
        if (!isOnline) {
            if (!showDialog) {
                customDialog.createDialog(R.string.not_internet, "", R.layout.dialog_attention);
                showDialog = true;
            }
            showLogs(context.getString(R.string.not_internet));
            callback.onFinish(false);
        } else {
            // For owner 0, both ids come from Utilities; otherwise pk_user stays the preference
            // value and pk_sub_user stays 0. Example: owner 1 and pk_user 12 build sync_All
            // followed by 12&pk_sub_user=0.
            if (owner == 0) {
                pk_user = utilities.getFkUser();
                pk_sub_user = utilities.getPkSubUser();
            }
            String url = UrlJson.sync_All + pk_user + "&pk_sub_user=" + pk_sub_user;

            // A POST with a null body, so both ids travel only in the URL.
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, null, response -> {
                if (getStatus(response) == SUCCESS) {
                    processAll(response, callback);
                } else {
                    if (!showDialog) {
                        customDialog.createDialog(R.string.server_error, getMessage(response), R.layout.dialog_attention);
                        showDialog = true;
                    }
                    callback.onFinish(false);
                }
            }, error -> {
                if (!showDialog) {
                    // Concatenating with an empty string turns a null Volley message into the text
                    // null rather than passing null to the dialog.
                    String errorMessage = "" + error.getMessage();
                    customDialog.createDialog(R.string.server_error, errorMessage, R.layout.dialog_attention);
                    showDialog = true;
                }
                callback.onFinish(false);
            });
            queue.add(jsonRequest);
        }
    }

    /**
     * The owner parameter shadows the field and is sent to the server as service.
     */
    public void getLogin(String email, String passw, int owner, final OnFinished callback) {
        Log.i(TAG, "getLogin()");
        if (!isOnline) {
            if (!showDialog) {
                customDialog.createDialog(R.string.not_internet, "", R.layout.dialog_attention);
                showDialog = true;
            }
            callback.onFinish(false);
        } else {
            JSONObject params = new JSONObject();
            try {
                params.put("email", email);
                params.put("service", owner);
                params.put("password", passw);
            } catch (JSONException e) {
                captureException(TAG, e);
            }
            // Logs the email and service only; the password is not written to the log.
            showLogs("params email " + email + ", service " + owner);
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, UrlJson.login, params, response -> {
                if (getStatus(response) == SUCCESS) {
                    processLogin(response, callback);
                } else {
                    // A non-success status reports false without any dialog, unlike getAll and
                    // getProject.
                    callback.onFinish(false);
                }
            }, error -> {
                if (!showDialog) {
                    customDialog.createDialog(R.string.server_error, error.getMessage(), R.layout.dialog_attention);
                    showDialog = true;
                }
                callback.onFinish(false);
            });
            queue.add(jsonRequest);
        }
    }

    /**
     * Gates in order: not logged in returns false with no dialog, a non-zero finish value shows
     * the subscription dialog, and offline shows the connection dialog; only then is the GET sent.
     */
    public void getProject(final boolean comeFromRefresh, final OnFinished callback) {
        showLogs("getProject()");
        if (isLogged) {
            if (getFinish == 0) {
                if (!isOnline) {
                    if (!showDialog) {
                        customDialog.createDialog(R.string.not_internet, "", R.layout.dialog_attention);
                        showDialog = true;
                    }
                    callback.onFinish(false);
                } else {
                    // fk_project is the project captured in the constructor, appended as the
                    // pk_project query parameter.
                    String url = UrlJson.getSync_All_Project + "?pk_project=" + fk_project;
                    JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null, response -> {
                        if (getStatus(response) == SUCCESS) {
                            processProject(response, comeFromRefresh, callback);
                        } else {
                            if (!showDialog) {
                                customDialog.createDialog(R.string.server_error, getMessage(response), R.layout.dialog_attention);
                                showDialog = true;
                            }
                            callback.onFinish(false);
                        }
                    }, new SyncErrorListener(callback));
                    queue.add(jsonRequest);
                }
            } else {
                if (!showDialog) {
                    customDialog.createDialog(R.string.subscription_finish_validation, "", R.layout.dialog_attention);
                    showDialog = true;
                }
                callback.onFinish(false);
            }
        } else {
            callback.onFinish(false);
        }
    }

    /**
     * Ignores the error itself and only reports false; it shows no dialog and leaves showDialog
     * untouched.
     */
    static void onProjectError(OnFinished callback, VolleyError error) {
        callback.onFinish(false);
    }

    /**
     * Interface para verificar email
     */
    public interface verifyStatus {
        /**
         * Receives the raw server status, 0 when offline or on a network error, and -1 when the
         * reply has no integer status.
         */
        void onFinishVerify(int result);
    }

    /**
     * Verifica si el e-mail ya esta en uso
     *
     * @param email    Email a verificar
     * @param callback Callback de la respuesta
     */
    public void verifyEmail(String email, final verifyStatus callback) {
        showLogs("verifyEmail()");
        if (!isOnline) {
            if (!showDialog) {
                customDialog.createDialog(R.string.not_internet, "", R.layout.dialog_attention);
                showDialog = true;
            }
            callback.onFinishVerify(0);
        } else {
            JSONObject mail = new JSONObject();
            try {
                mail.put("email", email);
            } catch (JSONException e) {
                captureException(TAG, e);
            }
            Log.i(TAG, "params email " + mail);
            // A successful HTTP reply passes getStatus straight through without a SUCCESS check,
            // so callers must read the number themselves.
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, UrlJson.verify, mail, response -> callback.onFinishVerify(getStatus(response)), error -> {
                if (!showDialog) {
                    customDialog.createDialog(R.string.server_error, "" + error.getMessage(), R.layout.dialog_attention);
                    showDialog = true;
                }
                callback.onFinishVerify(0);
                // The VolleyError is also recorded through captureException under the SYNC tag,
                // which the other request methods do not do.
                captureException(TAG, error);
            });
            queue.add(jsonRequest);
        }
    }
}
