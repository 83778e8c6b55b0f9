/*
 * Downloads categories, currencies, preferences, projects, sub-users and subscription data from
 * the sync server's getData.php with Volley GET requests, and hands each returned data array to a
 * DB helper that writes it into DatabaseV2. Login state, finish value and connectivity are
 * captured once in the constructor. Most methods stop early when the finish value is non-zero, and
 * they report false through OnFinished when offline, not logged in, or when the server replies
 * without success. On success the DB helper receives the listener and is responsible for the final
 * callback. getDataSubscription instead passes the token from the reply to a finishRequest
 * callback.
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

import org.json.JSONArray;

@SuppressWarnings("FieldCanBeLocal")
public class GetData extends Services {

    private static final String TAG = "GET-DATA";
    private static final int SUCCESS = 1;
    /**
     * Only the category and project methods check and set this flag; the other methods open their
     * dialogs unconditionally.
     */
    private boolean showDialog = false;
    private final Context context;
    private final RequestQueue queue;
    private final DB db;
    private final Utilities utilities;
    private final boolean isOnline;
    private final CustomDialog customDialog;
    /**
     * Read once at construction; a non-zero value makes the category, preference, project and
     * sub-user methods return at once.
     */
    private final int finished;
    /**
     * This cached login state is used only by getDataCategories' early exit; the other methods ask
     * utilities again at call time.
     */
    private final boolean isLogged;

    public GetData(Context context) {
        Log.i(TAG, "getData()");
        this.context = context;
        queue = AppController.getInstance().getRequestQueue();
        db = new DB(new DatabaseV2(context), context);
        utilities = new Utilities(context);
        finished = utilities.getFinish();
        isOnline = new NetworkState(context).isOnline();
        customDialog = new CustomDialog(context);
        isLogged = new Utilities(context).isLogged();
    }

    /**
     * Fetches every category for the current subscription and passes the array to DB.Categories,
     * which gets the listener to signal completion.
     */
    public void getDataCategories(OnFinished listener) {
        showLogs("getDataCategories()");
        // This early return does not call the listener, so a caller waiting on it receives no
        // callback.
        if (!isLogged || finished != 0) return;
        if (isOnline) {
            if (utilities.isLogged()) {
                // With subscription key 42, the query part becomes
                // getData.php?get=categories&fk_subscription=42, appended to the sync base URL.
                String url = UrlJson.sync + "getData.php?get=categories&fk_subscription=" + utilities.getFkSubscription();
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, response -> {
                    if (getStatus(response) == SUCCESS) {
                        JSONArray data = getData(response);
                        db.Categories(data, listener);
                    } else {
                        if (!showDialog) {
                            customDialog.createDialog(R.string.server_error, getMessage(response), R.layout.dialog_attention);
                            showDialog = true;
                        }
                        listener.onFinish(false);
                    }
                }, error -> {
                    if (!showDialog) {
                        customDialog.createDialog(R.string.server_error, error.getMessage() + "", R.layout.dialog_attention);
                        showDialog = true;
                    }
                    captureException(TAG, error);
                    listener.onFinish(false);
                });
                queue.add(request);
            } else {
                listener.onFinish(false);
            }
        } else {
            if (!showDialog) {
                customDialog.createDialog(R.string.not_internet, "", R.layout.dialog_attention);
                showDialog = true;
            }
            listener.onFinish(false);
        }
    }

    /**
     * This method checks neither login nor the finish value, and its URL has no subscription or
     * user key, so the currency list is the same for every account.
     */
    public void getDataCurrencies(final OnFinished listener) {
        showLogs("getDataCurrencies()");
        //Check the internet connection
        if (isOnline) {
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, UrlJson.sync + "getData.php?get=currencies", null, response -> {
                showLogs(response + "");
                if (getStatus(response) == SUCCESS) {
                    JSONArray data = getData(response);
                    db.Currencies(data, listener);
                } else {
                    listener.onFinish(false);
                }
            }, error -> {
                // Network errors open a dialog every time, because this method ignores the
                // showDialog flag.
                customDialog.createDialog(R.string.title_error, error.getMessage() + "", R.layout.dialog_attention);
                showLogs(error.getMessage() + "");
                listener.onFinish(false);
            });
            queue.add(request);
        } else {
            // Offline is reported with a toast rather than a dialog, then the listener gets false.
            showToast(context.getString(R.string.not_internet), context);
            listener.onFinish(false);
        }
    }

    /**
     * Preferences are stored per person rather than per subscription, so the query key depends on
     * whether the current account is the owner.
     */
    public void getDataPreferences(OnFinished listener) {
        showLogs("getDataPreferences");
        if (finished != 0) return;
        if (isOnline) {
            if (utilities.isLogged()) {
                String url;
                // Owners query by their user key as fk_user; sub-users query by their own key as
                // fk_sub_user.
                if (utilities.isOwner()) {
                    url = UrlJson.sync + "getData.php?get=preferences&fk_user=" + utilities.getPkUser();
                } else {
                    url = UrlJson.sync + "getData.php?get=preferences&fk_sub_user=" + utilities.getPkSubUser();
                }
                showLogs(url);
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, response -> {
                    if (getStatus(response) == SUCCESS) {
                        JSONArray data = getData(response);
                        // The listener is wrapped in GetDataFinishListener before it reaches
                        // DB.Preferences, so the caller is notified through that wrapper rather
                        // than directly.
                        db.Preferences(data, new GetDataFinishListener(listener));
                    } else {
                        listener.onFinish(false);
                    }
                }, error -> {
                    customDialog.createDialog(R.string.server_error, error.getMessage() + "", R.layout.dialog_attention);
                    captureException(TAG, error);
                    listener.onFinish(false);
                });
                queue.add(request);
            } else {
                listener.onFinish(false);
            }
        } else {
            customDialog.createDialog(R.string.not_internet, "", R.layout.dialog_attention);
            listener.onFinish(false);
        }
    }

    /**
     * Reports true to the listener whatever value saved holds.
     */
    static void onPreferencesSaved(OnFinished listener, Boolean saved) {
        listener.onFinish(true);
    }

    /**
     * Same gating and dialog handling as getDataCategories, except that a false login check calls
     * the listener with false instead of returning silently.
     */
    public void getDataProjects(OnFinished listener) {
        showLogs("getDataProjects()");
        if (finished != 0) return;
        if (isOnline) {
            if (utilities.isLogged()) {
                final String url = UrlJson.sync + "getData.php?get=projects&fk_subscription=" + utilities.getFkSubscription();
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, response -> {
                    if (getStatus(response) == SUCCESS) {
                        JSONArray data = getData(response);
                        // The false argument is passed through to DB.Projects with the data and
                        // listener.
                        db.Projects(data, false, listener);
                    } else {
                        if (!showDialog) {
                            customDialog.createDialog(R.string.server_error, getMessage(response), R.layout.dialog_attention);
                            showDialog = true;
                        }
                        listener.onFinish(false);
                    }
                }, error -> {
                    if (!showDialog) {
                        customDialog.createDialog(R.string.server_error, error.getMessage() + "", R.layout.dialog_attention);
                        showDialog = true;
                    }
                    captureException(TAG, error);
                    listener.onFinish(false);
                });
                queue.add(request);
            } else {
                listener.onFinish(false);
            }
        } else {
            if (!showDialog) {
                customDialog.createDialog(R.string.not_internet, "", R.layout.dialog_attention);
                showDialog = true;
            }
            listener.onFinish(false);
        }
    }

    /**
     * The sync flag is passed unchanged to DB.SubUser along with the returned array.
     */
    public void getDataSubUsers(boolean sync, OnFinished listener) {
        showLogs("getDataProjects()");
        if (finished != 0) return;
        if (isOnline) {
            if (utilities.isLogged()) {
                String url = UrlJson.sync + "getData.php?get=sub_users&fk_subscription=" + utilities.getFkSubscription();
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, response -> {
                    if (getStatus(response) == SUCCESS) {
                        JSONArray data = getData(response);
                        db.SubUser(data, sync, listener);
                    } else {
                        listener.onFinish(false);
                    }
                }, error -> {
                    // A network error opens a dialog on every failure, since the showDialog flag
                    // is not consulted here.
                    customDialog.createDialog(R.string.title_error, error.getMessage() + "", R.layout.dialog_attention);
                    captureException(TAG, error);
                    listener.onFinish(false);
                });
                queue.add(request);
            } else {
                listener.onFinish(false);
            }
        } else {
            customDialog.createDialog(R.string.not_internet, "", R.layout.dialog_attention);
            listener.onFinish(false);
        }
    }

    /**
     * Callback that receives the subscription token once getDataSubscription has a reply.
     */
    public interface finishRequest{
        void request(String token);
    }

    /**
     * Unlike the other fetches, this request is sent without checking connectivity, login state or
     * the finish value.
     */
    public void getDataSubscription(finishRequest listener) {
        Log.i(TAG, "getDataSubscription() " + utilities.getPkUser());
        // The subscription key stored locally as the foreign key is sent as the pk_subscription
        // parameter.
        String url = UrlJson.sync + "getData.php?get=subscription&pk_subscription=" + utilities.getFkSubscription();
        Log.i(TAG, "url: " + url);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, response -> {
            Log.i(TAG, "getDataSubscription: " + response);
            // A reply without success status calls no callback, so the listener hears nothing in
            // that case.
            if(getStatus(response) == SUCCESS){
                String token = getString(getData(response), "token");
                listener.request(token);
            }
        }, error -> {
            Log.e(TAG, "getDataSubscription: " + error);
            // A network error hands the listener an empty token, so callers need to handle that
            // value.
            listener.request("");
        });
        queue.add(request);
    }


}
