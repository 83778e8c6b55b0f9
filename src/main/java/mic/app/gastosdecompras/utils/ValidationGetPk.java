/*
 * Every getter asks the one Utilities built at construction again instead of caching a value.
 */
package mic.app.gastosdecompras.utils;

import android.content.Context;

/**
 * The keys that own the rows of the session. Without a login, and for an owner, getPk() is the user
 * key and getOwner() is 1; for a sub-user getPk() is the sub-user key, getFk() the owner's user key
 * and getOwner() is 0.
 */
public class ValidationGetPk {

    private final Utilities utilities;

    public ValidationGetPk(Context context) {
        utilities = new Utilities(context);
    }

    public int getOwner() {
        // Only a logged-in non-owner gives 0; when nobody is logged in, isOwner is never
        // consulted.
        return utilities.isLogged() && !utilities.isOwner() ? 0 : 1;
    }

    public int getPk() {
        return getOwner() == 1 ? utilities.getPkUser() : utilities.getPkSubUser();
    }

    public int getFk() {
        return utilities.getFkUser();
    }

    public int getPk_subscription() {
        return utilities.getFkSubscription();
    }
}
