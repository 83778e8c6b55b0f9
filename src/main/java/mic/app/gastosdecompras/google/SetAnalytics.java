/*
 * Logs the hosting activity as a screen view on construction, both to a Firebase wrapper and to
 * the Analytics Tracker kept by AppController. Later calls to setTracker send each event to both
 * services. The context must be an Activity whose application is AppController, or the casts fail.
 */
package mic.app.gastosdecompras.google;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import mic.app.gastosdecompras.AppController;

public class SetAnalytics{
    private final AnalyticsFirebase analyticsFirebase;
    private final Tracker tracker;

    public SetAnalytics(Context context){
        Activity activity = (Activity) context;
        analyticsFirebase = new AnalyticsFirebase(context);
        analyticsFirebase.logEvent(activity);
        AppController application = (AppController) activity.getApplication();
        tracker = application.getDefaultTracker();
        tracker.setScreenName(activity.getClass().getSimpleName());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Every event carries a fixed value of 1. The Firebase wrapper receives the literal name
     * "event" followed by the action and then the category.
     */
    public void setTracker(String action, String category) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setValue(1)
                .build());
        analyticsFirebase.logEvent("event", action, category);
    }
}
