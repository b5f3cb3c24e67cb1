// Stand-in for Google Play Billing (the store on the device is not rebuilt). It answers unpaid: it
// holds no purchase unless a test's own call to setPurchasesForTest puts one there, and a purchase
// flow only records what was asked for and ends as cancelled. Callbacks come on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BillingClient {
    /** The store's listing for this app. */
    private static final List<ProductDetails> LISTING = Arrays.asList(
            new ProductDetails("subscriptiononeyear", ProductType.SUBS, "Langganan setahun",
                    "Semua ciri premium selama setahun, tanpa iklan"),
            new ProductDetails("donation_removeads", ProductType.INAPP, "Buang iklan",
                    "Sumbangan sekali bayar yang membuang semua iklan"));
    private static final List<Purchase> purchases = new ArrayList<>();
    private static String lastFlowProductId;

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public interface BillingResponseCode {
        int USER_CANCELED = 1;
        int OK = 0;
        int ITEM_ALREADY_OWNED = 7;
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** For tests only: the purchases the store holds for this user. */
    public static void setPurchasesForTest(List<Purchase> held) {
        purchases.clear();
        purchases.addAll(held);
    }

    /** The product of the last purchase flow started, or null. */
    public static String getLastFlowProductId() {
        return lastFlowProductId;
    }

    /**
     * The context is ignored in this stub, unlike the real client, which binds to the Play Store
     * service through it.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds with no listener and without enablePendingPurchases in this stub, unlike the real
         * builder, which throws IllegalArgumentException in either case.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Ready at once and always reporting OK on a later main-looper turn in this stub, unlike the
     * real client, which connects to a service and can fail.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    private static String typeOf(String productId) {
        for (ProductDetails details : LISTING) {
            if (details.getProductId().equals(productId)) {
                return details.getProductType();
            }
        }
        return null;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> ofType = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (params.productType.equals(typeOf(purchase.getProducts().get(0)))) {
                ofType.add(purchase);
            }
        }
        main.post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), ofType));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            for (ProductDetails details : LISTING) {
                if (details.getProductId().equals(product.productId) && details.getProductType().equals(product.productType)) {
                    found.add(details);
                }
            }
        }
        main.post(() -> responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        lastFlowProductId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        return new BillingResult(BillingResponseCode.OK);
    }

    /**
     * Always answers OK and changes no held purchase in this stub, so isAcknowledged keeps its
     * JSON value.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        main.post(() -> ackListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK)));
    }
}
