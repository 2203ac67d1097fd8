// Stand-in for the Play Billing Library type of the same name (see BillingClient).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
    List<String> skus = new ArrayList<>();
    String type;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skus) {
            params.skus = new ArrayList<>(skus);
            return this;
        }

        public Builder setType(String type) {
            params.type = type;
            return this;
        }

        /**
         * Unlike the library, build never throws for a missing type or list.
         */
        public SkuDetailsParams build() {
            return params;
        }
    }
}
