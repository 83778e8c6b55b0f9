/*
 * Application subclass that stores itself in a static field when created and hands out one shared
 * Volley request queue and one Google Analytics tracker, each built on first use; getInstance()
 * returns null until onCreate has run.
 */
package mic.app.gastosdecompras;

import android.app.Application;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The application: holds the Volley request queue and the analytics tracker.
 */
public class AppController extends Application {

    private static final String TAG = "APP_CONTROLLER";
    private static AppController instance;
    private RequestQueue requestQueue;
    private Tracker tracker;

    public static synchronized AppController getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * Built from the application context, so the queue is not tied to any one activity's lifetime.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        // A null or empty tag falls back to TAG, so every queued request carries a tag.
        request.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(request);
    }

    /**
     * Synchronized so that two callers on different threads create only one tracker, named after
     * the package.
     */
    public synchronized Tracker getDefaultTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(getPackageName());
        }
        return tracker;
    }
}
