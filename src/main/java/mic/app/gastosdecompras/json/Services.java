/*
 * Shared JSON helpers for the server sync code. Reader methods pull one field out of a response.
 * When the key is missing or has the wrong type, they report the JSONException through
 * captureException and return a fixed fallback (empty array or object, 0, 0.00, empty string,
 * false or -1) instead of throwing. Writer methods turn lists of model objects into JSONArrays,
 * one JSONObject per item in list order, with boolean flags choosing which key and foreign-key
 * fields go in. Sync extends this class and calls these helpers from its Volley response handlers,
 * so parsing errors never escape into those callbacks.
 */
package mic.app.gastosdecompras.json;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.models.ModelCategoryInfo;
import mic.app.gastosdecompras.models.ModelMovementsInfo;
import mic.app.gastosdecompras.models.ModelOldCategories;
import mic.app.gastosdecompras.models.ModelOldMovements;
import mic.app.gastosdecompras.models.ModelOldProjects;
import mic.app.gastosdecompras.models.ModelPreferenceInfo;
import mic.app.gastosdecompras.models.ModelProjectsInfo;
import mic.app.gastosdecompras.models.ModelSubUserInfo;
import mic.app.gastosdecompras.models.ModelUserInfo;
import mic.app.gastosdecompras.utils.CustomDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation") public class Services {

    /**
     * Sync declares its own private TAG, so calls written in Sync's code pass that tag instead of
     * this one.
     */
    private static final String TAG = "JSON_SERVICES";
    /**
     * Single-result callback for asynchronous work; Sync calls onFinish(false) on every offline,
     * bad-status and network-failure path.
     */
    public interface OnFinished {
        void onFinish(Boolean result);
    }

    /**
     * Uses the server-error title with the caller's text as the body; each call builds a new
     * CustomDialog, so repeated calls each open one.
     */
    public void dialogError(Context context, String error) {
        new CustomDialog(context).createDialog(R.string.server_error, error, R.layout.dialog_attention);
    }

    /**
     * The key is chosen by the caller; a missing key or a non-array value yields an empty array,
     * so loops over the result run zero times instead of failing.
     */
    JSONArray getArray(JSONObject data, String param) {
        try {
            return data.getJSONArray(param);
        } catch (JSONException e) {
            captureException(TAG, e);
            return new JSONArray();
        }
    }

    /**
     * Reads the fixed key subscriptionFinish; an absent or non-boolean value counts as false.
     */
    boolean getBoolean(JSONObject data) {
        try {
            return data.getBoolean("subscriptionFinish");
        } catch (JSONException e) {
            captureException(TAG, e);
            return false;
        }
    }

    /**
     * Same fallback as getArray but for the fixed key data, which processLogin reads for the
     * owner's user rows.
     */
    JSONArray getData(JSONObject data) {
        try {
            return data.getJSONArray("data");
        } catch (JSONException e) {
            captureException(TAG, e);
            return new JSONArray();
        }
    }

    /**
     * An index outside the array, a non-object element or a missing key all land in the catch and
     * give 0.00, so a real zero and a parse failure look the same to the caller.
     */
    double getDoubleArray(JSONArray array, String param, int position) {
        double result;
        try {
            result = array.getJSONObject(position).getDouble(param);
        } catch (JSONException e) {
            captureException(TAG, e);
            result = 0.00;
        }
        return result;
    }

    /**
     * Always reads from the first element, so it suits single-row replies; an empty array throws
     * inside getJSONObject(0) and the result is 0.
     */
    int getInt(JSONArray array, String param) {
        int result;
        try {
            result = array.getJSONObject(0).getInt(param);
        } catch (JSONException e) {
            captureException(TAG, e);
            result = 0;
        }
        return result;
    }

    /**
     * Same as getInt but at the given position; any failure also gives 0.
     */
    int getIntArray(JSONArray array, String param, int position) {
        int result;
        try {
            result = array.getJSONObject(position).getInt(param);
        } catch (JSONException e) {
            captureException(TAG, e);
            result = 0;
        }
        return result;
    }

    /**
     * Three shapes come out: forBackup true writes only category_name, sign and deleted; forBackup
     * false adds fk_subscription, and pk_category too when withPk is true. withPk has no effect
     * when forBackup is true.
     */
    JSONArray getJsonArrayListCategories(List<ModelCategoryInfo> list, boolean withPk, boolean forBackup) {
        JSONObject jsonObject;
        JSONArray jsonArray = new JSONArray();
        for (ModelCategoryInfo o : list) {
            jsonObject = new JSONObject();
            try {
                if (!forBackup) {
                    if (withPk) {
                        jsonObject.put("pk_category", o.getPk_category());
                    }
                    jsonObject.put("fk_subscription", o.getFk_subscription());
                }
                jsonObject.put("category_name", o.getCategory_name());
                jsonObject.put("sign", o.getSign());
                jsonObject.put("deleted", o.getDeleted());
            } catch (JSONException e) {
                // A failed put leaves a partly filled object, which is still appended below, so
                // the array always has one element per list item.
                captureException(TAG, e);
            }
            jsonArray.put(jsonObject);
        }
        return jsonArray;
    }

    /**
     * The enhanced for loop unboxes each Integer, so a null element throws NullPointerException
     * before anything is returned.
     */
    JSONArray getJsonArrayListInt(List<Integer> list) {
        JSONArray jsonArray = new JSONArray();
        for (int o : list)
            jsonArray.put(o);
        return jsonArray;
    }

    /**
     * Builds one of three key sets around twelve shared fields. With forBackup, the project and
     * category names go in beside fk_project. Otherwise withPk adds only pk_movement. Without
     * withPk, fk_user and fk_project are written, plus fk_sub_user when isUser is false. Example:
     * forBackup false, withPk false, isUser false gives fk_user, fk_sub_user, fk_project and the
     * twelve shared fields, fifteen keys in all; isUser matters only in that branch.
     */
    JSONArray getJsonArrayListMovements(List<ModelMovementsInfo> list, boolean isUser, boolean withPk, boolean forBackup) {
        JSONArray jsonArray = new JSONArray();
        for (ModelMovementsInfo o : list) {
            JSONObject jsonObject = new JSONObject();
            try {
                if (!forBackup) {
                    if (withPk) {
                        jsonObject.put("pk_movement", o.getPk_movement());
                    } else {
                        jsonObject.put("fk_user", o.getFk_user());
                        if (!isUser)
                            jsonObject.put("fk_sub_user", o.getSub_user());
                        jsonObject.put("fk_project", o.getFk_project());
                    }
                } else {
                    jsonObject.put("fk_project", o.getFk_project());
                    jsonObject.put("project_name", o.getProject_name());
                    jsonObject.put("category_name", o.getCategory_name());
                }
                jsonObject.put("hour", o.getHour());
                jsonObject.put("week", o.getWeek());
                jsonObject.put("fk_category", o.getFk_category());
                jsonObject.put("sign", o.getSign());
                jsonObject.put("detail", o.getDetail());
                jsonObject.put("date_idx", o.getDate_idx());
                jsonObject.put("month", o.getMonth());
                jsonObject.put("fortnight", o.getFortnight());
                jsonObject.put("date", o.getDate());
                jsonObject.put("day", o.getDay());
                jsonObject.put("year", o.getYear());
                jsonObject.put("amount", o.getAmount());
            } catch (JSONException e) {
                captureException(TAG, e);
            }
            jsonArray.put(jsonObject);
        }
        return jsonArray;
    }

    /**
     * Uses Spanish key names rather than the English ones of the other writers, four keys per
     * category and no flags, so every element has the same shape.
     */
    JSONArray getJsonArrayListOldCategories(List<ModelOldCategories> list) {
        JSONArray jsonArray = new JSONArray();
        for (ModelOldCategories o : list) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("proyecto", o.getProject());
                jsonObject.put("categoria", o.getName());
                jsonObject.put("signo", o.getSign());
                jsonObject.put("selecto", o.getSelected());
            } catch (JSONException e) {
                captureException(TAG, e);
            }
            jsonArray.put(jsonObject);
        }
        return jsonArray;
    }

    /**
     * Same Spanish-key layout as the old categories writer, thirteen keys per movement with no
     * variants.
     */
    JSONArray getJsonArrayListOldMovements(List<ModelOldMovements> list) {
        JSONArray jsonArray = new JSONArray();
        for (ModelOldMovements o : list) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("proyecto", o.getProject());
                jsonObject.put("categoria", o.getCategory());
                jsonObject.put("cantidad", o.getAmount());
                jsonObject.put("signo", o.getSign());
                jsonObject.put("detalle", o.getDetail());
                jsonObject.put("fecha_idx", o.getDate_idx());
                jsonObject.put("fecha", o.getDate());
                jsonObject.put("hora", o.getHour());
                jsonObject.put("dia", o.getDay());
                jsonObject.put("semana", o.getWeek());
                jsonObject.put("quincena", o.getFortnight());
                jsonObject.put("mes", o.getMonth());
                jsonObject.put("year", o.getYear());
            } catch (JSONException e) {
                captureException(TAG, e);
            }
            jsonArray.put(jsonObject);
        }
        return jsonArray;
    }

    /**
     * Three Spanish keys per project, with activo taken from getActivate.
     */
    JSONArray getJsonArrayListOldProjects(List<ModelOldProjects> list) {
        JSONArray jsonArray = new JSONArray();
        for (ModelOldProjects o : list) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("proyecto", o.getProject());
                jsonObject.put("saldo_inicial", o.getInitial_balance());
                jsonObject.put("activo", o.getActivate());
            } catch (JSONException e) {
                captureException(TAG, e);
            }
            jsonArray.put(jsonObject);
        }
        return jsonArray;
    }

    /**
     * Only pk_preference depends on the flag: forBackup true drops it, leaving the seven
     * display-format fields.
     */
    JSONArray getJsonArrayListPreferences(List<ModelPreferenceInfo> list, boolean forBackup) {
        JSONArray jsonArray = new JSONArray();
        for (ModelPreferenceInfo preference : list) {
            JSONObject jsonObject = new JSONObject();
            try {
                if (!forBackup) {
                    jsonObject.put("pk_preference", preference.getPk_preference());
                }
                jsonObject.put("symbol_side", preference.getSymbol_side());
                jsonObject.put("show_symbol", preference.getShow_symbol());
                jsonObject.put("show_isocode", preference.getShow_iso_code());
                jsonObject.put("decimal_format", preference.getDecimal_format());
                jsonObject.put("decimal_number", preference.getDecimal_number());
                jsonObject.put("date_format", preference.getDate_format());
                jsonObject.put("time_format", preference.getTime_format());
            } catch (JSONException e) {
                captureException(TAG, e);
            }
            jsonArray.put(jsonObject);
        }
        return jsonArray;
    }

    /**
     * forBackup true writes selected instead of fk_subscription and pk_project. forBackup false
     * writes fk_subscription, plus pk_project when withPk is true.
     */
    JSONArray getJsonArrayListProjects(List<ModelProjectsInfo> list, boolean withPk, boolean forBackup) {
        JSONObject jsonObject;
        JSONArray jsonArray = new JSONArray();
        for (ModelProjectsInfo modelProjectsInfo : list) {
            jsonObject = new JSONObject();
            try {
                if (!forBackup) {
                    jsonObject.put("fk_subscription", modelProjectsInfo.getFk_subscription());
                    if (withPk)
                        jsonObject.put("pk_project", modelProjectsInfo.getPk_project());
                } else {
                    jsonObject.put("selected", modelProjectsInfo.getSelected());
                }
                jsonObject.put("project_name", modelProjectsInfo.getProject_name());
                jsonObject.put("initial_balance", modelProjectsInfo.getInitial_balance());
                // deleted is written as the constant 0 for every project whatever the model holds,
                // unlike the categories writer, which copies getDeleted.
                jsonObject.put("deleted", 0);
            } catch (JSONException e) {
                captureException(TAG, e);
            }
            jsonArray.put(jsonObject);
        }
        return jsonArray;
    }

    /**
     * No flags: every element carries nine keys, including the primary key, the stored password,
     * the three column_* values and fk_currency.
     */
    JSONArray getJsonArrayListSubUsers(List<ModelSubUserInfo> list) {
        JSONArray jsonArray = new JSONArray();
        for (ModelSubUserInfo o : list) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("pk_sub_user", o.getPk_sub_user());
                jsonObject.put("email", o.getEmail());
                jsonObject.put("password", o.getPassword());
                jsonObject.put("name", o.getName());
                jsonObject.put("deleted", o.getDeleted());
                jsonObject.put("column_add", o.getColumn_add());
                jsonObject.put("column_update", o.getColumn_update());
                jsonObject.put("column_delete", o.getColumn_delete());
                jsonObject.put("fk_currency", o.getFk_currency());
            } catch (JSONException e) {
                captureException(TAG, e);
            }
            jsonArray.put(jsonObject);
        }
        return jsonArray;
    }

    /**
     * Six keys per user, including pk_user and password; there is no variant without the key.
     */
    JSONArray getJsonArrayListUsers(List<ModelUserInfo> list) {
        JSONArray jsonArray = new JSONArray();
        for (ModelUserInfo o : list) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("pk_user", o.getPk_user());
                jsonObject.put("email", o.getEmail());
                jsonObject.put("name", o.getName());
                jsonObject.put("password", o.getPassword());
                jsonObject.put("city", o.getCity());
                jsonObject.put("fk_currency", o.getFk_currency());
            } catch (JSONException e) {
                captureException(TAG, e);
            }
            jsonArray.put(jsonObject);
        }
        return jsonArray;
    }

    /**
     * Falls back to a new empty object, so later reads on it fail again and return their own
     * defaults, each one adding another Crashlytics report.
     */
    JSONObject getJsonObject(JSONArray array, int position) {
        JSONObject jsonObject;
        try {
            jsonObject = array.getJSONObject(position);
        } catch (JSONException e) {
            captureException(TAG, e);
            jsonObject = new JSONObject();
        }
        return jsonObject;
    }

    /**
     * The empty object is created up front and replaced only on success, so Sync's getArray calls
     * on a missing section yield empty arrays downstream.
     */
    JSONObject getJsonObject(JSONObject data, String param) {
        JSONObject object = new JSONObject();
        try {
            object = data.getJSONObject(param);
        } catch (JSONException e) {
            captureException(TAG, e);
        }
        return object;
    }

    /**
     * An empty string when message is absent; Sync shows this value as the dialog body.
     */
    String getMessage(JSONObject data) {
        try {
            return data.getString("message");
        } catch (JSONException e) {
            captureException(TAG, e);
            return "";
        }
    }

    /**
     * Returns -1 when owner is missing, which never equals the success value 1 that processLogin
     * compares against.
     */
    int getOwner(JSONObject data) {
        try {
            return data.getInt("owner");
        } catch (JSONException e) {
            captureException(TAG, e);
            return -1;
        }
    }

    /**
     * Reads the fixed key subscription; an empty array when it is absent.
     */
    JSONArray getParam(JSONObject data) {
        try {
            return data.getJSONArray("subscription");
        } catch (JSONException e) {
            captureException(TAG, e);
            return new JSONArray();
        }
    }

    /**
     * -1 on a missing or non-integer status keeps it apart from the success value 1 and from the 0
     * that verifyEmail reports on its own failures, so callers can tell a malformed reply from
     * those outcomes.
     */
    int getStatus(JSONObject data) {
        try {
            return data.getInt("status");
        } catch (JSONException e) {
            captureException(TAG, e);
            return -1;
        }
    }

    /**
     * First element only, like getInt; an empty string on any failure.
     */
    String getString(JSONArray array, String param) {
        String result;
        try {
            result = array.getJSONObject(0).getString(param);
        } catch (JSONException e) {
            captureException(TAG, e);
            result = "";
        }
        return result;
    }

    String getStringArray(JSONArray array, String param, int position) {
        String result;
        try {
            result = array.getJSONObject(position).getString(param);
        } catch (JSONException e) {
            captureException(TAG, e);
            result = "";
        }
        return result;
    }

    void showLogs(String message) {
        Log.i(TAG, message);
    }

    /**
     * Shows the fixed save-error message and logs the same text, resolved through the context's
     * resources so the log holds the localized string.
     */
    void showToast(Context context) {
        Toast.makeText(context, R.string.message_server_save_error, Toast.LENGTH_LONG).show();
        Log.i(TAG, context.getResources().getString(R.string.message_server_save_error));
    }

    /**
     * Shows and logs the caller's text; unlike the other overload, nothing is read from resources.
     */
    void showToast(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        Log.i(TAG, message);
    }

    /**
     * Every exception goes to Crashlytics first, even one with an empty message, for which the
     * Log.e line is then skipped. The TAG parameter shadows the class constant, so the log carries
     * the caller's tag.
     */
    void captureException(String TAG, Exception e) {
        FirebaseCrashlytics.getInstance().recordException(e);
        // Log.e rejects a null message
        if (e != null && e.getMessage() != null && !e.getMessage().isEmpty())
            Log.e(TAG, e.getMessage());
    }

}
