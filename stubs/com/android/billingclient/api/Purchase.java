/*
 * Stand-in for the Google Play Billing library (not the real library): a purchase that only a
 * test's own call to BillingClient.recordPurchaseForTest creates.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    private final String productId;
    private final String orderId;

    Purchase(String productId, String orderId) {
        this.productId = productId;
        this.orderId = orderId;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public String getOrderId() {
        return orderId;
    }
}
