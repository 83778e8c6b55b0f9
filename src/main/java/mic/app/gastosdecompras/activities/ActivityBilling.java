/*
 * Lists Google Play plans, starts the purchase flow for the tapped row and records the result.
 * onCreate connects the BillingClient and, once setup succeeds, posts a delayed query that fills
 * listProducts and the adapter side by side, so a row's position picks its ProductDetails. Play
 * answers in onPurchasesUpdated, which passes each purchase to savePurchase; that sets the local
 * licence flag, makes the server calls needed for an account, then shows the thanks dialog, whose
 * button closes the screen. The billing connection is ended in onDestroy.
 */
package mic.app.gastosdecompras.activities;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.files.DatabaseV2;
import mic.app.gastosdecompras.json.Insert;
import mic.app.gastosdecompras.utils.CustomDialog;
import mic.app.gastosdecompras.utils.Functions;
import mic.app.gastosdecompras.utils.Utilities;

/**
 * Pro plans from Google Play. The one-time "pro_licence" grants the plan on this device ("is_pro");
 * the "monthly_plan" subscription is the account's, listed for a logged user or one coming from
 * ActivityRegisterUser (extras subscription, email, password, fk_currency, is_pro), who is first
 * inserted on the server. Every purchase with an account is sent with jsonInsertSubscription, then
 * thanked; without one, the licence is thanked at once.
 */
public class ActivityBilling extends AppCompatActivity implements PurchasesUpdatedListener {

    private static final String TAG = "ACTIVITY_BILLING";
    private static final String PRODUCT_PRO = "pro_licence";
    private static final String PRODUCT_MONTHLY = "monthly_plan";
    /**
     * Kept in the same order as the adapter's rows; the list click looks up a product by row
     * position, so both must be cleared and filled together.
     */
    private final List<ProductDetails> listProducts = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private BillingClient billingClient;
    /**
     * The launching intent's extras; null when none were passed, which isRegister handles.
     */
    private Bundle bundle;


    private String getPlanTitle(String productId) {
        int title = productId.equals(PRODUCT_MONTHLY) ? R.string.monthly_plan_title : R.string.professional;
        return getString(title);
    }


    /**
     * A subscription shows the formatted price of its first offer's first pricing phase; any other
     * product uses its one-time offer price.
     */
    private String getPrice(ProductDetails details) {
        if (details.getSubscriptionOfferDetails() != null) {
            return details.getSubscriptionOfferDetails().get(0).getPricingPhases()
                    .getPricingPhaseList().get(0).getFormattedPrice();
        }
        return details.getOneTimePurchaseOfferDetails().getFormattedPrice();
    }


    /**
     * True only when the intent carried subscription=true, the case of a user who is registering.
     */
    private boolean isRegister() {
        return bundle != null && bundle.getBoolean("subscription", false);
    }


    private void launchPurchase(ProductDetails details) {
        Log.i(TAG, "launchPurchase(): " + details.getProductId());

        BillingFlowParams.ProductDetailsParams.Builder params = BillingFlowParams.ProductDetailsParams
                .newBuilder()
                .setProductDetails(details);
        // A subscription needs an offer token, and the first offer is always the one bought; a
        // one-time product has no offer details and sets none.
        if (details.getSubscriptionOfferDetails() != null) {
            params.setOfferToken(details.getSubscriptionOfferDetails().get(0).getOfferToken());
        }

        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(params.build()))
                .build();
        billingClient.launchBillingFlow(this, flowParams);
    }


    private QueryProductDetailsParams.Product product(String productId, String productType) {
        return QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(productType)
                .build();
    }


    /**
     * Which products are asked for depends on the user: someone registering sees only the monthly
     * plan, a logged user sees the licence and the monthly plan, anyone else sees only the
     * licence.
     */
    public void queryGooglePlayProductsDelayed() {
        Log.i(TAG, "queryGooglePlayProductsDelayed()");

        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        if (!isRegister()) products.add(product(PRODUCT_PRO, BillingClient.ProductType.INAPP));
        if (isRegister() || new Utilities(this).isLogged()) {
            products.add(product(PRODUCT_MONTHLY, BillingClient.ProductType.SUBS));
        }

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();

        // The answer arrives asynchronously, so the list and adapter are rebuilt on the UI thread;
        // stale rows are cleared first, and on any non-OK result the list is left empty.
        billingClient.queryProductDetailsAsync(params, (billingResult, list) -> runOnUiThread(() -> {
            listProducts.clear();
            adapter.clear();
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for (ProductDetails details : list) {
                    listProducts.add(details);
                    adapter.add(getPlanTitle(details.getProductId()) + " - " + getPrice(details));
                }
            }
        }));
    }


    private void savePurchase(Purchase purchase) {
        // Only the first product of a purchase is read, because each flow buys a single product.
        String productId = purchase.getProducts().get(0);
        Log.i(TAG, "savePurchase(): " + productId);

        // The one-time licence is the plan Functions.hasPlan() reads; the monthly plan counts
        // through the subscription row the server sends back.
        if (productId.equals(PRODUCT_PRO)) {
            new Functions(this).getSharedPreferences().edit().putBoolean("is_pro", true).apply();
        }

        Insert insert = new Insert(this);
        if (isRegister()) {
            String email = bundle.getString("email");
            // The local row first: jsonInsertUsers gives it the server's pk, found by its email.
            new DatabaseV2(this).insertUser(0, email, "", bundle.getString("password"), bundle.getString("is_pro"),
                    "", "", " ", bundle.getInt("fk_currency"), true, null);
            // The subscription is sent only after the server accepts the user; if that insert
            // fails, no subscription is sent and no thanks dialog appears.
            insert.jsonInsertUsers(email, "", bundle.getString("password"),
                    bundle.getString("is_pro"), "", "", bundle.getInt("fk_currency"), inserted -> {
                        if (inserted) {
                            insert.jsonInsertSubscription(productId, email, purchase.getOrderId(),
                                    saved -> showDialogThanks(productId));
                        }
                    });
        } else if (new Utilities(this).isLogged()) {
            // A logged user's subscription is sent with an empty email.
            insert.jsonInsertSubscription(productId, "", purchase.getOrderId(),
                    saved -> showDialogThanks(productId));
        } else showDialogThanks(productId);
    }


    private void showDialogThanks(String productId) {
        Dialog dialog = new CustomDialog(this).buildDialog(R.layout.dialog_information);

        TextView textLine1 = (TextView) dialog.findViewById(R.id.textLine1);
        TextView textLine2 = (TextView) dialog.findViewById(R.id.textLine2);
        ImageButton buttonOk = (ImageButton) dialog.findViewById(R.id.buttonOk);

        textLine1.setText(R.string.billing_thanks);
        textLine2.setText(getPlanTitle(productId));
        buttonOk.setOnClickListener(new ActivityBillingThanksListener(this, dialog));

        dialog.show();
    }


    /**
     * Closing the thanks dialog also finishes the activity, which returns the buyer to the
     * previous screen.
     */
    public void onThanksDialogClick(Dialog dialog, View v) {
        dialog.dismiss();
        finish();
    }


    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.i(TAG, "onPurchasesUpdated(): " + billingResult.getResponseCode());
        // Non-OK results, including a user who cancels, and a null purchase list change nothing.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                savePurchase(purchase);
            }
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.bottom_out);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.professional);
        setContentView(R.layout.activity_billing);

        bundle = getIntent().getExtras();

        ListView listPlans = (ListView) findViewById(R.id.listPlans);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        listPlans.setAdapter(adapter);
        listPlans.setOnItemClickListener((parent, view, position, id) ->
                launchPurchase(listProducts.get(position)));

        // enablePendingPurchases is required by the billing library before the client can be
        // built.
        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The query is posted on the main looper 500 ms after setup, and only when
                    // setup returned OK; otherwise the list stays empty.
                    new Handler(Looper.getMainLooper()).postDelayed(
                            new ActivityBillingQueryRunnable(ActivityBilling.this), 500);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A lost connection is only logged; no reconnect is tried, so the shown list stays
                // as it was.
                Log.i(TAG, "onBillingServiceDisconnected()");
            }
        });
    }


    @Override
    protected void onDestroy() {
        // Ends the billing connection before the activity is gone, since startConnection bound it
        // to this activity.
        billingClient.endConnection();
        super.onDestroy();
    }

}
