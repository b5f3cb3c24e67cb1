// Stand-in for Google Play Billing: one product of the store's listing for this app.
package com.android.billingclient.api;

/**
 * No title, price or offer details in this stub, unlike the real class.
 */
public class ProductDetails {
    private final String productId;
    private final String productType;
    private final String name;
    private final String description;

    ProductDetails(String productId, String productType, String name, String description) {
        this.productId = productId;
        this.productType = productType;
        this.name = name;
        this.description = description;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
