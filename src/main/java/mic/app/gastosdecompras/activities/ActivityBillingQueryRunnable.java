/*
 * Wraps ActivityBilling.queryGooglePlayProductsDelayed in a Runnable so the product query can be
 * scheduled or posted; each run makes one call on the held activity.
 */
package mic.app.gastosdecompras.activities;

/**
 * Runnable that asks {@link ActivityBilling} to query the Google Play products.
 */
public final class ActivityBillingQueryRunnable implements Runnable {
    public final ActivityBilling billing;

    public ActivityBillingQueryRunnable(ActivityBilling billing) {
        this.billing = billing;
    }

    @Override
    public final void run() {
        billing.queryGooglePlayProductsDelayed();
    }
}
