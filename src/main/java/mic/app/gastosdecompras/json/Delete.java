/*
 * Sends delete requests for single categories, movements, projects and sub-users to the sync
 * server's delete endpoint through the shared Volley queue, and records each outcome in the local
 * DatabaseV2 tables. Each per-record method follows the same path: it checks the finish value and
 * connectivity captured at construction, posts a JSON body holding the primary key and a table
 * selector, and writes a status flag into the matching local row when the reply arrives. Movements
 * are the exception: their local row is removed once the server confirms the delete. The four
 * per-record methods share one showDialog flag, so together they raise at most one error dialog
 * per instance. resetDb asks the server to clear the whole subscription, then empties and reseeds
 * the local store.
 */
package mic.app.gastosdecompras.json;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;

import mic.app.gastosdecompras.AppController;
import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.files.DatabaseV2;
import mic.app.gastosdecompras.utils.CustomDialog;
import mic.app.gastosdecompras.utils.NetworkState;
import mic.app.gastosdecompras.utils.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds per-instance state, so a new Delete picks up fresh connectivity and finish values, while
 * reusing one instance keeps them fixed.
 */
public class Delete extends Services {

    private static final String TAG = "DELETE_JSON";
    /**
     * ERROR and SUCCESS share the value 1 but are used differently: SUCCESS is compared with
     * getStatus of a server reply, while ERROR and TRUE (0) are the flags written into local rows
     * through localUpdate or localDelete.
     */
    private static final int ERROR = 1;
    private static final int SUCCESS = 1;
    private static final int TRUE = 0;
    /**
     * Starts false and becomes true after the first dialog, so later failures on this instance,
     * including asynchronous callbacks, do not stack more dialogs.
     */
    private boolean showDialog;
    private final Context context;
    private final DatabaseV2 database;
    private final RequestQueue queue;
    /**
     * Read once in the constructor, so the record methods do not see later changes to this value;
     * resetDb reads it again on each call.
     */
    private final int getFinish;
    /**
     * Connectivity is also sampled only at construction time, so a long-lived instance can act on
     * a stale online state.
     */
    private final boolean isOnline;
    private final CustomDialog customDialog;

    public Delete(Context context) {
        this.context = context;
        database = new DatabaseV2(context);
        queue = AppController.getInstance().getRequestQueue();
        getFinish = new Utilities(context).getFinish();
        isOnline = new NetworkState(context).isOnline();
        customDialog = new CustomDialog(context);
    }

    /**
     * Each outcome ends in a write to the categories row: TRUE plus the server date after a
     * confirmed delete, and ERROR after a non-zero finish value, no connection, a server failure
     * status or a network error.
     */
    public void jsonDeleteCategories(final int pk_category) {
        Log.i(TAG, "jsonDeleteCategories()");
        // The server is contacted only when the finish value is 0; any other value flags the row
        // with ERROR straight away, with no network call.
        if (getFinish == 0) {
            if (isOnline) {
                final String url = UrlJson.delete;
                Log.i(TAG, "url " + url);

                // For pk_category 7 the body is {"pk":7,"get":"categories"}, and the same delete
                // URL serves every table.
                JSONObject params = new JSONObject();
                try {
                    params.put("pk", pk_category);
                    params.put("get", "categories");

                } catch (JSONException e) {
                    captureException(TAG, e);
                    database.localUpdate("categories", ERROR, "pk_category = " + pk_category);
                }

                // Both lambdas run later on Volley's delivery thread, after this method has
                // returned, so callers cannot rely on the row being updated when the call ends.
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, params, response -> {
                    if (getStatus(response) == SUCCESS) {
                        // The server_date value from the reply's data is stored before the row is
                        // flagged TRUE, which keeps the local copy aligned with the server's time
                        // of deletion.
                        database.updateServerDate("categories", "pk_category", getString(getData(response), "server_date"), pk_category);
                        database.localUpdate("categories", TRUE, "pk_category = " + pk_category);
                    } else {
                        if (!showDialog) {
                            customDialog.createDialog(R.string.server_error, getMessage(response), R.layout.dialog_attention);
                            showDialog = true;
                        }
                        // A failure status from the server leaves the row flagged ERROR, as a
                        // transport error does.
                        database.localUpdate("categories", ERROR, "pk_category = " + pk_category);
                    }
                }, error -> {
                    captureException(TAG, error);
                    if (!showDialog) {
                        customDialog.createDialog(R.string.server_error, error.getMessage() + "", R.layout.dialog_attention);
                        showDialog = true;
                    }
                    database.localUpdate("categories", ERROR, "pk_category = " + pk_category);
                });
                // Queuing is the last step; the result arrives only through the response and error
                // handlers above.
                queue.add(request);
            } else {
                if (!showDialog) {
                    customDialog.createDialog(R.string.not_internet, context.getString(R.string.message_server_save_error), R.layout.dialog_attention);
                    showDialog = true;
                }
                database.localUpdate("categories", ERROR, "pk_category = " + pk_category);
            }
        } else {
            database.localUpdate("categories", ERROR, "pk_category = " + pk_category);
        }
    }

    /**
     * Unlike the other record methods, this one uses localDelete for every failure path and
     * removes the movement row outright on success, without storing a server date.
     */
    public void jsonDeleteMovements(final int pk_movement) {
        Log.i(TAG, "jsonDeleteMovements() ");

        // A non-zero finish value skips the server and calls localDelete with ERROR directly.
        if (getFinish == 0) {
            if (isOnline) {
                JSONObject params = new JSONObject();
                try {
                    params.put("pk", pk_movement);
                    params.put("get", "movements");
                } catch (JSONException e) {
                    captureException(TAG, e);
                    database.localDelete("movements", ERROR, "pk_movement = " + pk_movement);
                }

                // The URL constant is passed inline here; the body is
                // {"pk":<id>,"get":"movements"}.
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, UrlJson.delete, params, response -> {
                    if (getStatus(response) == SUCCESS) {
                        // Only a SUCCESS status removes the row, by its pk_movement column.
                        database.delete(pk_movement, "movements", "pk_movement");
                    } else {
                        if (!showDialog) {
                            customDialog.createDialog(R.string.server_error, getMessage(response), R.layout.dialog_attention);
                            showDialog = true;
                        }
                        database.localDelete("movements", ERROR, "pk_movement = " + pk_movement);
                    }
                }, error -> {
                    if (!showDialog) {
                        customDialog.createDialog(R.string.server_error, error.getMessage() + "", R.layout.dialog_attention);
                        showDialog = true;
                    }
                    captureException(TAG, error);
                    database.localDelete("movements", ERROR, "pk_movement = " + pk_movement);
                });
                queue.add(request);
            } else {
                if (!showDialog) {
                    customDialog.createDialog(R.string.not_internet, context.getString(R.string.message_server_save_error), R.layout.dialog_attention);
                    showDialog = true;
                }
                database.localDelete("movements", ERROR, "pk_movement = " + pk_movement);
            }
        } else {
            database.localDelete("movements", ERROR, "pk_movement = " + pk_movement);
        }
    }

    /**
     * Follows the same flow as the category delete, with "projects" as both the server selector
     * and the local table.
     */
    public void jsonDeleteProjects(final int pk_project) {
        Log.i(TAG, "jsonDeleteProjects()");

        if (getFinish == 0) {
            if (isOnline) {
                JSONObject params = new JSONObject();
                try {
                    params.put("pk", pk_project);
                    params.put("get", "projects");
                } catch (JSONException e) {
                    captureException(TAG, e);
                    database.localUpdate("projects", ERROR, "pk_project = " + pk_project);
                }

                // Logs the full JSON body before sending it, which helps match server-side records
                // with local ones.
                Log.i(TAG, "params " + params);

                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, UrlJson.delete, params, response -> {
                    if (getStatus(response) == SUCCESS) {
                        // On success the project's server_date is refreshed from the reply's data,
                        // and the row is then flagged TRUE.
                        database.updateServerDate("projects", "pk_project", getString(getData(response), "server_date"), pk_project);
                        database.localUpdate("projects", TRUE, "pk_project = " + pk_project);
                    } else {
                        if (!showDialog) {
                            customDialog.createDialog(R.string.server_error, getMessage(response), R.layout.dialog_attention);
                            showDialog = true;
                        }
                        database.localUpdate("projects", ERROR, "pk_project = " + pk_project);
                    }
                }, error -> {
                    if (!showDialog) {
                        customDialog.createDialog(R.string.server_error, error.getMessage() + "", R.layout.dialog_attention);
                        showDialog = true;
                    }
                    captureException(TAG, error);
                    database.localUpdate("projects", ERROR, "pk_project = " + pk_project);
                });
                queue.add(request);
            } else {
                if (!showDialog) {
                    customDialog.createDialog(R.string.not_internet, context.getString(R.string.message_server_save_error), R.layout.dialog_attention);
                    showDialog = true;
                }
                database.localUpdate("projects", ERROR, "pk_project = " + pk_project);
            }
        } else {
            database.localUpdate("projects", ERROR, "pk_project = " + pk_project);
        }
    }

    /**
     * The server selector here is "sub_user" in the singular, while the local table and key column
     * use "sub_users" and pk_sub_user.
     */
    public void jsonDeleteSubUsers(final int pk_sub_user) {
        Log.i(TAG, "jsonDeleteSubUsers()");
        if (getFinish == 0) {
            if (isOnline) {
                JSONObject params = new JSONObject();
                try {
                    params.put("pk", pk_sub_user);
                    params.put("get", "sub_user");
                } catch (JSONException e) {
                    captureException(TAG, e);
                    database.localUpdate("sub_users", ERROR, "pk_sub_user = " + pk_sub_user);
                }

                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, UrlJson.delete, params, response -> {
                    if (getStatus(response) == SUCCESS) {
                        // The reply's server_date is saved against pk_sub_user before the row is
                        // marked TRUE.
                        database.updateServerDate("sub_users", "pk_sub_user", getString(getData(response), "server_date"), pk_sub_user);
                        database.localUpdate("sub_users", TRUE, "pk_sub_user = " + pk_sub_user);
                    } else {
                        if (!showDialog) {
                            customDialog.createDialog(R.string.server_error, getMessage(response), R.layout.dialog_attention);
                            showDialog = true;
                        }
                        database.localUpdate("sub_users", ERROR, "pk_sub_user = " + pk_sub_user);
                    }
                }, error -> {
                    if (!showDialog) {
                        customDialog.createDialog(R.string.server_error, error.getMessage() + "", R.layout.dialog_attention);
                        showDialog = true;
                    }
                    captureException(TAG, error);
                    database.localUpdate("sub_users", ERROR, "pk_sub_user = " + pk_sub_user);
                });
                queue.add(request);
            } else {
                if (!showDialog) {
                    customDialog.createDialog(R.string.not_internet, context.getString(R.string.message_server_save_error), R.layout.dialog_attention);
                    showDialog = true;
                }
                database.localUpdate("sub_users", ERROR, "pk_sub_user = " + pk_sub_user);
            }
        } else {
            database.localUpdate("sub_users", ERROR, "pk_sub_user = " + pk_sub_user);
        }
    }

    /**
     * The listener hears true only after a SUCCESS reply and the local subscription data has been
     * deleted, and false after a failure status or network error.
     */
    public void resetDb(OnFinished listener) {
        // When offline, a not-internet dialog is shown unless one was already raised, and the
        // listener is not called on this path.
        if (!isOnline) {
            if (!showDialog)
                customDialog.createDialog(R.string.not_internet, "", R.layout.dialog_attention);
        } else {
            // The finish value is read fresh here instead of using the cached getFinish field;
            // when it is non-zero, nothing is sent.
            int finish = new Utilities(context).getFinish();
            if (finish == 0) {
                JSONObject params = new JSONObject();
                try {
                    // The body carries only the subscription key, so the server resets everything
                    // under that subscription.
                    params.put("fk_subscription", new Utilities(context).getFkSubscription());
                } catch (JSONException e) {
                    captureException(TAG, e);
                }
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, UrlJson.url_reset, params, response -> {
                    if (getStatus(response) == SUCCESS) {
                        // The listener fires from deleteDataSubscription's own callback, and
                        // insertDefault is called right after that call returns to reseed default
                        // rows.
                        database.deleteDataSubscription(true, finished -> listener.onFinish(true));
                        database.insertDefault();
                    } else {
                        // The listener is told of the failure before the error dialog opens with
                        // the server's message.
                        listener.onFinish(false);
                        dialogError(context, getMessage(response));
                    }
                }, error -> {
                    // This dialog is skipped if the instance already showed one; in every case the
                    // listener still receives false.
                    if (!showDialog) {
                        dialogError(context, error.getMessage() + "");
                    }
                    listener.onFinish(false);
                });
                queue.add(request);
            }
        }
    }

}
