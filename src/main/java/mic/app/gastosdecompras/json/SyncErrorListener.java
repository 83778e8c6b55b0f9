package mic.app.gastosdecompras.json;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Volley error listener that passes the error and the stored callback to Sync.onProjectError.
 */
public final class SyncErrorListener implements Response.ErrorListener {
    public final Services.OnFinished onFinished;

    public SyncErrorListener(Services.OnFinished onFinished) {
        this.onFinished = onFinished;
    }

    @Override
    public final void onErrorResponse(VolleyError volleyError) {
        Sync.onProjectError(onFinished, volleyError);
    }
}
