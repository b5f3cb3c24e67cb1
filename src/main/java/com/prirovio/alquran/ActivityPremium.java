/*
 * Sets up a Play Billing client in onCreate and queries the two product ids once the connection
 * reports OK. Each returned product is listed as a buy button followed by its description. A tap
 * launches the store's purchase flow for that one product. Every step goes through the same
 * client, so the queries and the purchase flows depend on the connection having been set up first;
 * onDestroy closes it.
 */
package com.prirovio.alquran;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;


import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The premium offers from the store: the yearly subscription and the one-time removal of ads. A
 * purchase made here reaches the home screen through the store's purchase list, where it is
 * checked before anything is granted.
 */
public class ActivityPremium extends ActivityBase {

    private BillingClient billingClient;
    private LinearLayout productsLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showScreen(R.layout.activity_premium);
        productsLayout = findViewById(R.id.premium_products);
        // The billing builder requires pending purchases to be enabled; here they are enabled for
        // one-time products.
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .setListener((result, purchases) -> setResult(RESULT_OK))
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Products are queried only after a successful setup; otherwise the list stays
                // empty.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryProducts();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void queryProducts() {
        // Each id is paired with its type: the yearly one as a subscription, the ad removal as a
        // one-time product. Both go in one query.
        List<QueryProductDetailsParams.Product> products = Arrays.asList(
                QueryProductDetailsParams.Product.newBuilder().setProductId("subscriptiononeyear")
                        .setProductType(BillingClient.ProductType.SUBS).build(),
                QueryProductDetailsParams.Product.newBuilder().setProductId("donation_removeads")
                        .setProductType(BillingClient.ProductType.INAPP).build());
        billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                (result, details) -> runOnUiThread(() -> showProducts(details)));
    }

    private void showProducts(List<ProductDetails> details) {
        // Clearing first keeps a repeated query from listing the products twice.
        productsLayout.removeAllViews();
        for (ProductDetails product : details) {
            TextView description = new TextView(this);
            description.setText(product.getDescription());
            Button buy = new Button(this);
            buy.setText(product.getName());
            // Each button captures its own ProductDetails, which the flow needs as returned by the
            // query.
            buy.setOnClickListener(v -> buy(product));
            productsLayout.addView(buy);
            productsLayout.addView(description);
        }
    }

    private void buy(ProductDetails product) {
        // The outcome of the flow comes back through the listener set in onCreate, not through
        // this call.
        billingClient.launchBillingFlow(this, BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(
                        BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product).build()))
                .build());
    }

    @Override
    protected void onDestroy() {
        // The connection is ended only while it is ready, so it is skipped when setup never
        // finished.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
        }
        super.onDestroy();
    }
}
