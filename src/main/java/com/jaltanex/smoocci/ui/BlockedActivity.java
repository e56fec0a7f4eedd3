/*
 * Dead-end screen that shows activity_blocked. Its empty back handler never calls super, so
 * pressing back cannot finish it.
 */
package com.jaltanex.smoocci.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.jaltanex.smoocci.R;

public class BlockedActivity extends BasicActivity {

    public static void show(Context context) {
        context.startActivity(new Intent(context, BlockedActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked);
    }

    /**
     * Deliberately empty: skipping super keeps the user on this screen.
     */
    @Override
    public void onBackPressed() {
    }
}
