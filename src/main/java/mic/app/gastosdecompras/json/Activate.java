/*
 * Posts one request per record group (categories, projects or sub-users) for a member to the
 * activate URL, then stores the server date that comes back. The constructor reads the login
 * state, the finish flag and network reachability once, so each public method acts on those values
 * as they were when the instance was made. Each method sends a JSON body holding the pk and a
 * group name on the shared Volley queue. On a success status it writes the returned server_date
 * into the matching local table; otherwise it toasts the server's message, and transport errors
 * open an error dialog.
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

public class Activate extends Services {
    /**
     * Status value that marks a successful reply; any other status is handled as a refusal and its
     * message is shown.
     */
    private static final int SUCCESS = 1;
    private static final String TAG = "ACTIVATE_JSON";
    private final Context context;
    private final DatabaseV2 database;
    private final String url;
    private final RequestQueue queue;
    /**
     * Read once at construction; requests are sent only while it is 0.
     */
    private final int getFinish;
    /**
     * Fixed at construction, so this instance never sees a connection gained or lost later.
     */
    private final boolean isOnline;
    private final CustomDialog customDialog;
    private final boolean isLogged;

    public Activate(Context context) {
        Log.i(TAG, "ACTIVATE()");
        this.context = context;
        this.database = new DatabaseV2(context);
        this.url = UrlJson.activate;
        // Every Activate instance shares the application's Volley request queue.
        this.queue = AppController.getInstance().getRequestQueue();
        this.getFinish = new Utilities(context).getFinish();
        this.isOnline = new NetworkState(context).isOnline();
        this.customDialog = new CustomDialog(context);
        this.isLogged = new Utilities(context).isLogged();
    }

    /**
     * Does nothing at all when the user is not logged in or getFinish is nonzero. When offline it
     * only shows a toast and sends nothing.
     */
    public void categories(int pkMember) {
        Log.i(TAG, "categories()");
        JSONObject params = new JSONObject();
        if (isLogged) {
            if (getFinish == 0) {
                if (!isOnline) {
                    showToast(context);
                } else {
                    try {
                        // The body carries just these two fields; for member 5 it holds pk 5 and
                        // get "categories".
                        params.put("pk", pkMember);
                        params.put("get", "categories");
                    } catch (JSONException error) {
                        // A put failure is only reported; the request below is still built and
                        // queued.
                        captureException(TAG, error);
                    }
                    Log.i(TAG, "params " + params);
                    // Volley calls the first lambda with the parsed JSON reply and the second on a
                    // network or parse error. Appending an empty string turns a null error message
                    // into the text "null" for the dialog.
                    JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, params,
                            response -> {
                                if (getStatus(response) == SUCCESS) {
                                    String serverDate = getString(getData(response), "server_date");
                                    // Stores the returned date against the categories table's
                                    // pk_category column for this member; this callback runs after
                                    // categories has already returned.
                                    database.updateServerDate("categories", "pk_category", serverDate, pkMember);
                                } else {
                                    showToast(getMessage(response), context);
                                }
                            }, error -> customDialog.createDialog(R.string.title_error,
                            error.getMessage() + "", R.layout.dialog_attention));
                    queue.add(request);
                }
            }
        }
    }

    /**
     * Same guards and flow as categories, but it requests "projects" and dates the pk_project
     * column of the projects table.
     */
    public void projects(int pkMember) {
        Log.i(TAG, "projects()");
        if (isLogged) {
            if (getFinish == 0) {
                if (!isOnline) {
                    showToast(context);
                } else {
                    JSONObject params = new JSONObject();
                    try {
                        params.put("pk", pkMember);
                        params.put("get", "projects");
                    } catch (JSONException error) {
                        captureException(TAG, error);
                    }
                    Log.i(TAG, "params " + params);
                    JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, params,
                            response -> {
                                if (getStatus(response) == SUCCESS) {
                                    String serverDate = getString(getData(response), "server_date");
                                    database.updateServerDate("projects", "pk_project", serverDate, pkMember);
                                } else {
                                    showToast(getMessage(response), context);
                                }
                            }, error -> customDialog.createDialog(R.string.title_error,
                            error.getMessage() + "", R.layout.dialog_attention));
                    queue.add(request);
                }
            }
        }
    }

    /**
     * Same guards and flow again for sub-users. Here pk is sent and used for the local update
     * exactly as pkMember is in the other two methods.
     */
    public void subUsers(int pk) {
        Log.i(TAG, "subUser()");
        if (isLogged) {
            if (getFinish == 0) {
                if (!isOnline) {
                    showToast(context);
                } else {
                    JSONObject params = new JSONObject();
                    try {
                        params.put("pk", pk);
                        params.put("get", "sub_users");
                    } catch (JSONException error) {
                        captureException(TAG, error);
                    }
                    Log.i(TAG, "params " + params);
                    JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, params,
                            response -> {
                                if (getStatus(response) == SUCCESS) {
                                    String serverDate = getString(getData(response), "server_date");
                                    database.updateServerDate("sub_users", "pk_sub_user", serverDate, pk);
                                } else {
                                    showToast(getMessage(response), context);
                                }
                            }, error -> customDialog.createDialog(R.string.title_error,
                            error.getMessage() + "", R.layout.dialog_attention));
                    queue.add(request);
                }
            }
        }
    }
}
