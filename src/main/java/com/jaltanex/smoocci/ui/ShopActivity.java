/*
 * Shop screen that lists server-provided groups of items with prices from the app store. onCreate
 * requests shop_get and, given an ArrayList, stores it in mGroups and renders it; any other result
 * or an error closes the screen. The anonymous BillingHelper connects to the store. Its inventory
 * supplies prices, and a finished purchase is reported through buy_chat for non-subscriptions or
 * buy_vip_account for subscriptions, followed by a re-render. Its wait and alert callbacks reuse
 * BasicActivity's overlay. updateUI rebuilds the whole list, a header row per group followed by
 * its item rows.
 */
package com.jaltanex.smoocci.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaltanex.smoocci.R;
import com.jaltanex.smoocci.billing.BillingHelper;
import com.jaltanex.smoocci.billing.Inventory;
import com.jaltanex.smoocci.model.User;
import com.jaltanex.smoocci.network.OnResponseListener;
import com.jaltanex.smoocci.network.ServerAPI;

import java.util.ArrayList;

import org.json.JSONObject;

public class ShopActivity extends BasicActivity implements View.OnClickListener {
    private LinearLayout shop_list;

    /**
     * Icons are picked by running item index, cycling through these five.
     */
    private int[] icons = new int[]{R.drawable.shop_0, R.drawable.shop_1, R.drawable.shop_2, R.drawable.shop_3, R.drawable.shop_4};

    public static void show(Context context) {
        context.startActivity(new Intent(context, ShopActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);

        shop_list = (LinearLayout) findViewById(R.id.shop_list);
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ServerAPI.getInstance().shop_get(new OnResponseListener() {
            @Override
            public void OnResponse(Object someobj) {
                // A null or unexpected response type closes the shop.
                if (someobj == null || !(someobj instanceof ArrayList)) {
                    finish();
                    return;
                }
                shop_list.removeAllViews();
                // Unchecked cast: the list is assumed to hold ShopGroup elements.
                mGroups = (ArrayList<ServerAPI.ShopGroup>) someobj;
                updateUI();
            }

            @Override
            public void OnErrorResponse(int http_rc, JSONObject responseJson) {
                finish();
            }
        });

        Log.d("ShopActivity", "onCreate");
        // The shop request and the billing setup both run asynchronously and can finish in either
        // order. Each path calls updateUI, so the list is redrawn with prices once both are ready.
        mBillingHelper.onCreate(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mBillingHelper.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // pass on the activity result to the helper for handling
        if (!mBillingHelper.onActivityResult(requestCode, resultCode, data)) {
            // not handled by the helper, so let the superclass handle it
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {

    }

    private ArrayList<ServerAPI.ShopGroup> mGroups = null;

    /**
     * Store callbacks are mapped onto this screen: purchases go to the server, and the wait and
     * alert callbacks go to the overlay.
     */
    private BillingHelper mBillingHelper = new BillingHelper() {
        @Override
        public void onPurchaseFinished(String sku) {
            Log.d("ShopActivity", "mBillingHelper.onPurchaseFinished sku=" + sku);
            // Subscriptions are reported as VIP account purchases; everything else is treated as a
            // chat purchase.
            if (!mBillingHelper.isSubscription(sku)) {
                ServerAPI.getInstance().buy_chat(User.getInstance().getUserId(), sku, new OnResponseListener() {
                    @Override
                    public void OnResponse(Object someobj) {
                        Log.d("ShopActivity", "buy_chat.OnResponse someobj=" + someobj);
                        // Re-renders after the server confirms, so the buttons reflect current
                        // inventory.
                        updateUI();
                    }

                    @Override
                    public void OnErrorResponse(int http_rc, JSONObject responseJson) {
                        Log.e("ShopActivity", "buy_chat.OnErrorResponse http_rc=" + http_rc + " responseJson=" + responseJson);
                    }
                });
            } else {
                ServerAPI.getInstance().buy_vip_account(User.getInstance().getUserId(), sku, new OnResponseListener() {
                    @Override
                    public void OnResponse(Object someobj) {
                        Log.d("ShopActivity", "buy_vip_account.OnResponse someobj=" + someobj);
                        updateUI();
                    }

                    @Override
                    public void OnErrorResponse(int http_rc, JSONObject responseJson) {
                        Log.e("ShopActivity", "buy_vip_account.OnErrorResponse http_rc=" + http_rc + " responseJson=" + responseJson);
                    }
                });
            }
        }

        @Override
        public void updateUi() {
            Log.d("ShopActivity", "mBillingHelper.updateUi");
            // Redraws so prices from the helper's inventory replace the placeholder buy text.
            updateUI();
        }

        @Override
        public void setWaitScreen(boolean set) {
            Log.d("ShopActivity", "mBillingHelper.setWaitScreen set=" + set);
            if (set) {
                showWaitDialog();
            } else {
                removeCustomDialog();
            }
        }

        @Override
        public void alert(String message) {
            Log.e("ShopActivity", "mBillingHelper.alert message=" + message);
            // A null listener gives the default close action, which hides the overlay.
            showMessageDialog(message, null);
        }
    };

    private void updateUI() {
        // Does nothing until the shop list has arrived.
        if (mGroups != null) {
            shop_list.removeAllViews();
            // z keeps counting across groups so icons cycle over the whole list. For example,
            // groups of 3 and 4 items get icons 0,1,2,3,4,0,1.
            int z = 0;
            for (ServerAPI.ShopGroup group : mGroups) {
                shop_list.addView(createCategoryView(group));
                for (final ServerAPI.ShopItem item : group.items) {
                    shop_list.addView(createItemView(item, z));
                    z++;
                }
            }
        }
    }

    private View createCategoryView(ServerAPI.ShopGroup group) {
        View v = LayoutInflater.from(this).inflate(R.layout.row_shop_group, null, false);
        ((TextView) v.findViewById(R.id.title)).setText(group.name);
        return v;
    }

    private View createItemView(final ServerAPI.ShopItem item, int i) {
        View v = LayoutInflater.from(this).inflate(R.layout.row_shop, null, false);
        ImageView icon = (ImageView) v.findViewById(R.id.icon);
        TextView title = (TextView) v.findViewById(R.id.title);
        TextView desc = (TextView) v.findViewById(R.id.desc);
        final TextView shop_button = (TextView) v.findViewById(R.id.shop_button);

        icon.setImageResource(icons[i % icons.length]);
        title.setText(item.title);
        desc.setText(item.desc);

        Log.d("myTag/ShopAct", "item.sku: " + item.sku);

        // With no inventory, the button shows generic buy text and has no click action. With an
        // inventory that lacks this sku, it keeps the layout's default text and also can't be
        // clicked.
        Inventory inventory = mBillingHelper.getInventory();
        if(inventory != null) {
            if (inventory.getSkuDetails(item.sku) != null) {
                Log.d("myTag/ShopAct", "inventory!=null, inventory.getSkuDetails(item.sku).getPrice(): " + inventory.getSkuDetails(item.sku).getPrice());
                shop_button.setText(inventory.getSkuDetails(item.sku).getPrice());

                shop_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("myTag/ShopAct", "onClick BuyButton");
                        // Starts the store purchase; the result comes back through
                        // onActivityResult and the helper, ending in onPurchaseFinished.
                        mBillingHelper.buy(ShopActivity.this, item.sku);
                    }
                });
            }
        } else {
            shop_button.setText(getString(R.string.buy_button_text));
        }

        return v;
    }
}
