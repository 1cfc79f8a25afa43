// Stand-in for Google Play Billing Library's QueryPurchasesParams (not served here).
package com.android.billingclient.api;

import androidx.annotation.NonNull;

public final class QueryPurchasesParams {

    private final String productType;

    private QueryPurchasesParams(String productType) {
        this.productType = productType;
    }

    String getProductType() {
        return productType;
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private String productType;

        private Builder() {
        }

        @NonNull
        public Builder setProductType(@NonNull @BillingClient.ProductType String productType) {
            this.productType = productType;
            return this;
        }

        @NonNull
        public QueryPurchasesParams build() {
            // A missing product type builds here, while the library's build throws when none is
            // set.
            return new QueryPurchasesParams(productType);
        }
    }
}
