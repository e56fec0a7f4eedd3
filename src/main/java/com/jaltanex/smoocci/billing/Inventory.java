/*
 * Maps each SKU to its loaded price details. Only the billing package can add entries, and an SKU
 * never added returns null.
 */
package com.jaltanex.smoocci.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    private final Map<String, SkuDetails> mSkuMap = new HashMap<>();

    void addSkuDetails(String sku, SkuDetails details) {
        mSkuMap.put(sku, details);
    }

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }
}
