/*
 * Sends Firebase Analytics select-content events. One overload names the given activity by its
 * simple class name, and the other uses an id, name and content type from the caller. Both build a
 * fresh Bundle and log it through the FirebaseAnalytics instance fetched once in the constructor.
 */
package mic.app.gastosdecompras.google;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

class AnalyticsFirebase {

    private final FirebaseAnalytics firebaseAnalytics;

    AnalyticsFirebase(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    void logEvent(Activity activity) {
        Bundle params = new Bundle();
        // Obtenemos el nombre de la actividad, sin el nombre completo del paquete.
        params.putString(FirebaseAnalytics.Param.ITEM_ID, activity.getClass().getSimpleName());
        // Item id and item name both hold the simple class name, so two activities with the same
        // simple name in different packages log identical events.
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, activity.getClass().getSimpleName());
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "activity");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

    void logEvent(String id, String name, String type) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

}
