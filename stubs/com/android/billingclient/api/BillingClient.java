/*
 * Stand-in for the Google Play Billing library (not the real library): answers unpaid. It lists
 * every queried product at a fixed price, and a billing flow ends as cancelled by the user unless
 * a test's own call to recordPurchaseForTest recorded a purchase of that product first.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Answers every call at once on the caller's thread, where the real library reports results later
 * through its listeners; recorded purchases sit in one static list shared by all clients.
 */
public class BillingClient {

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private static final List<Purchase> recordedPurchases = new ArrayList<>();
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Only tests call this: the next billing flow for productId ends with this purchase. */
    public static synchronized void recordPurchaseForTest(String productId, String orderId) {
        recordedPurchases.add(new Purchase(productId, orderId));
    }

    private static synchronized Purchase takeRecordedPurchase(String productId) {
        for (Purchase purchase : recordedPurchases) {
            if (purchase.getProducts().contains(productId)) {
                recordedPurchases.remove(purchase);
                return purchase;
            }
        }
        return null;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void endConnection() {
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                         ProductDetailsResponseListener responseListener) {
        List<ProductDetails> list = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            list.add(new ProductDetails(product.productId, product.productType));
        }
        responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), list);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.productDetailsParams.get(0).productDetails.getProductId();
        Purchase purchase = takeRecordedPurchase(productId);
        if (purchase != null) {
            // Calls the listener before launchBillingFlow returns, while the real library first
            // shows the purchase screen and reports afterwards.
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK),
                    Collections.singletonList(purchase));
        } else {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
