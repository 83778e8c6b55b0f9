/*
 * All the loading happens in the Utilities constructor. The listener is then called synchronously,
 * before this constructor returns, always with true.
 */
package mic.app.gastosdecompras.utils;

import android.content.Context;

import mic.app.gastosdecompras.json.Services;

/**
 * Loads the session user's row of the preferences table into the "store_values" preferences again
 * (as Utilities does when built), then reports true.
 */
public class SetUserPreference extends Utilities {

    public SetUserPreference(Context context, Services.OnFinished listener) {
        super(context);
        listener.onFinish(true);
    }
}
