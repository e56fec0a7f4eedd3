/*
 * Immutable holder for one SKU's price string.
 */
package com.jaltanex.smoocci.billing;

public class SkuDetails {

    private final String mPrice;

    public SkuDetails(String price) {
        mPrice = price;
    }

    public String getPrice() {
        return mPrice;
    }
}
