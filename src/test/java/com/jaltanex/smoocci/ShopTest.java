/*
 * Drives the shop screen under Robolectric. openShop creates and logs in a new user, opens the
 * activity and waits until the list holds five rows with a price on the last one. The tests then
 * read rows by index: headers at 0 and 3, items at 1, 2 and 4. Purchase tests compare request
 * counters read before and after a click and switch the billing service's paying flag on, then off
 * again in finally. The last test sends every connection to an unreachable proxy, expects the shop
 * to close, and restores the old selector afterwards.
 */
package com.jaltanex.smoocci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.jaltanex.smoocci.firebase.FirebaseStorage;
import com.jaltanex.smoocci.ui.ShopActivity;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ShopTest extends AppTestBase {

    private ShopActivity openShop(String email) throws Exception {
        createUser(email, "secret123", "Ann", 2, 55.75, 37.62);
        logIn(email, "secret123");
        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class).setup().get();
        LinearLayout list = shop.findViewById(R.id.shop_list);
        // Rows and prices are checked together: five children alone could still show no price, so
        // a "$" on row 4, the last item, is also required.
        waitUntil("shop rows with prices", () -> list.getChildCount() == 5
                && rowText(shop, 4, R.id.shop_button).startsWith("$"));
        return shop;
    }

    private static String rowText(ShopActivity shop, int row, int id) {
        // An id of 0 reads the row itself as the TextView (group headers such as "Chats"); any
        // other id reads that child view of the row.
        View view = id == 0 ? row(shop, row) : row(shop, row).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static View row(ShopActivity shop, int row) {
        return ((LinearLayout) shop.findViewById(R.id.shop_list)).getChildAt(row);
    }

    @Test
    public void shopListsGroupsWithStorePricesAndUnpaidBuySendsNothing() throws Exception {
        // The counter is read before the shop opens, so the later equality shows this click sent
        // nothing, whatever earlier tests sent.
        int chatBuys = requestCount("POST buy/chat");
        ShopActivity shop = openShop("shop1@example.com");

        assertEquals("Chats", rowText(shop, 0, 0));
        assertEquals("5 chats", rowText(shop, 1, R.id.title));
        assertEquals("Five more chats right now", rowText(shop, 1, R.id.desc));
        assertEquals("$0.99", rowText(shop, 1, R.id.shop_button));
        assertEquals("$1.79", rowText(shop, 2, R.id.shop_button));
        assertEquals("VIP", rowText(shop, 3, 0));
        assertEquals("VIP for 1 month", rowText(shop, 4, R.id.title));
        assertEquals("$4.99", rowText(shop, 4, R.id.shop_button));
        assertNotNull(((ImageView) row(shop, 1).findViewById(R.id.icon)).getDrawable());

        row(shop, 1).findViewById(R.id.shop_button).performClick();
        runFor(300);
        assertEquals("Purchase not completed", text(shop, R.id.msg));
        assertEquals(chatBuys, requestCount("POST buy/chat"));
        // Still 5 for the new user: the unpaid click added no chats.
        assertEquals(5, FirebaseStorage.getInstance().getAvailableChatsCount());
    }

    @Test
    public void paidChatPackAddsChatsAndPaidSubscriptionBuysVip() throws Exception {
        int chatBuys = requestCount("POST buy/chat");
        int vipBuys = requestCount("POST buy/vip-account");
        ShopActivity shop = openShop("shop2@example.com");
        // Reset in finally so a failed assertion cannot leave paying on for other tests.
        InAppBillingService.setPaying(true);
        try {
            row(shop, 2).findViewById(R.id.shop_button).performClick();
            // Row 2's pack takes the count from 5 to 15, i.e. ten chats.
            waitUntil("chats bought", () -> FirebaseStorage.getInstance().getAvailableChatsCount() == 15);
            assertEquals(chatBuys + 1, requestCount("POST buy/chat"));

            row(shop, 4).findViewById(R.id.shop_button).performClick();
            waitUntil("vip bought", () -> requestCount("POST buy/vip-account") == vipBuys + 1);
            // The chat counter is unchanged by the VIP click, so the subscription did not use the
            // chat endpoint.
            assertEquals(chatBuys + 1, requestCount("POST buy/chat"));
        } finally {
            InAppBillingService.setPaying(false);
        }
    }

    @Test
    public void shopClosesWhenShopGetFails() {
        ProxySelector old = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        try {
            ShopActivity shop = Robolectric.buildActivity(ShopActivity.class).setup().get();
            waitUntil("shop closed", shop::isFinishing);
        } finally {
            // Restores the previous selector so later tests connect normally.
            ProxySelector.setDefault(old);
        }
    }
}
