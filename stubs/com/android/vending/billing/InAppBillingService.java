// Stand-in for Google Play's in-app billing service: the store lists the products it sells
// with their prices and answers every purchase as not paid, unless a test's own call to
// setPaying(true) makes it pay. Not the real Play Store.
package com.android.vending.billing;

import java.util.HashMap;
import java.util.Map;

public class InAppBillingService {

    private static final Map<String, String> PRICES = new HashMap<>();
    private static volatile boolean sPaying = false;

    static {
        PRICES.put("com.smocci.buy5chat", "$0.99");
        PRICES.put("com.smocci.buy10chat", "$1.79");
        PRICES.put("com.smocci.vip1month", "$4.99");
    }

    public static String getPrice(String sku) {
        return PRICES.get(sku);
    }

    public static boolean purchase(String sku) {
        return sPaying && PRICES.containsKey(sku);
    }

    public static void setPaying(boolean paying) {
        sPaying = paying;
    }
}
