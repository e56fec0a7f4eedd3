/*
 * Countdown screen to a demo date passed in as epoch milliseconds. onCreate sizes the number
 * panels, shows the user id and schedules the intro animations. onResume starts a timer that
 * reposts itself every second and redraws the eight digit views through updateDate. onPause clears
 * the field the timer checks, which ends the chain. updateDate splits the remaining whole seconds
 * into two-digit day, hour, minute and second groups.
 */
package com.jaltanex.smoocci.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaltanex.smoocci.R;
import com.jaltanex.smoocci.TheApp;
import com.jaltanex.smoocci.model.User;
import com.jaltanex.smoocci.ui.view.NumberView;
import com.jaltanex.smoocci.utils.DinamicDimensions;

import java.util.Date;

public class DemoInfoActivity extends BasicActivity {

    private static final String DEMO_DATE_KEY = "demo_date";

    private Date mDemoDate = null;

    public static void show(Context context, Date date) {
        Intent intent = new Intent(context, DemoInfoActivity.class);
        // date must be non-null; only its millisecond value travels in the intent.
        intent.putExtra(DEMO_DATE_KEY, date.getTime());
        context.startActivity(intent);
    }

    private TextView number;

    private NumberView number_day0;
    private NumberView number_day1;
    private NumberView number_hour0;
    private NumberView number_hour1;
    private NumberView number_min0;
    private NumberView number_min1;
    private NumberView number_sec0;
    private NumberView number_sec1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo_info);

        // -1 marks a missing extra, which leaves mDemoDate null.
        long demo_date_long = getIntent().getLongExtra(DEMO_DATE_KEY, -1);
        if (demo_date_long != -1) {
            mDemoDate = new Date(demo_date_long);
        }

        // After DURATION0 (1000 ms) the logo slides to the top margin over 1300 ms. The nested
        // post then waits DURATION1 so the buttons fade in (500 ms) only after the slide ends,
        // about 2300 ms after onCreate.
        TheApp.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final View buttons_panel = findViewById(R.id.buttons_panel);
                View logo_panel = findViewById(R.id.logo_panel);
                ObjectAnimator.ofFloat(logo_panel, View.Y, new float[]{logo_panel.getY(), getResources().getDimension(R.dimen.border_margin_double)})
                        .setDuration(DURATION1).start();

                buttons_panel.setVisibility(View.VISIBLE);
                TheApp.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ObjectAnimator.ofFloat(buttons_panel, View.ALPHA, new float[]{0f, 1f}).setDuration(DURATION2).start();
                    }
                }, DURATION1);
            }
        }, DURATION0);

        View demo_number_panel = findViewById(R.id.demo_number_panel);
        View demo_number_bottom_panel = findViewById(R.id.demo_number_bottom_panel);
        // The panel is 70% of the narrower screen side, with a 930:470 aspect ratio. For example,
        // a 1000 px minimum width gives w=700, h=700*470/930=353 and bottom_h=700*93/930=70.
        int w = (int) (DinamicDimensions.getInstance().getDisplayMinWidth() * 0.7f);
        int h = w * 470 / 930;
        int bottom_h = w * 93 / 930;
        demo_number_panel.setLayoutParams(new LinearLayout.LayoutParams(w, h));
        demo_number_bottom_panel.setLayoutParams(new LinearLayout.LayoutParams(w, bottom_h));

        number = (TextView) findViewById(R.id.number);
        number.setText("" + User.getInstance().getUserId());

        number_day0 = (NumberView) findViewById(R.id.number_day0);
        number_day1 = (NumberView) findViewById(R.id.number_day1);
        number_hour0 = (NumberView) findViewById(R.id.number_hour0);
        number_hour1 = (NumberView) findViewById(R.id.number_hour1);
        number_min0 = (NumberView) findViewById(R.id.number_min0);
        number_min1 = (NumberView) findViewById(R.id.number_min1);
        number_sec0 = (NumberView) findViewById(R.id.number_sec0);
        number_sec1 = (NumberView) findViewById(R.id.number_sec1);
        updateDate();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The pending runnable sees null on its next tick and stops reposting.
        timer = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The runnable reads the field rather than itself, so replacing or clearing timer stops
        // this instance.
        timer = new Runnable() {
            @Override
            public void run() {
                if (timer != null) {
                    updateDate();
                    TheApp.getInstance().runOnUiThread(timer, 1000);
                }

            }
        };
        // Draws immediately so the digits aren't a second stale after resume.
        updateDate();
        TheApp.getInstance().runOnUiThread(timer, 1000);
    }

    private Runnable timer = null;

    private void updateDate() {
        long res = mDemoDate.getTime() - System.currentTimeMillis();
        // Integer division drops the leftover milliseconds.
        res = res / 1000;

        // Example: res=93784 gives sec=4, min=1563%60=3, hour=26%24=2 and day=1, so the display
        // reads 01 02 03 04.
        long sec = res % 60;
        number_sec0.setNumber(sec / 10);
        number_sec1.setNumber(sec % 10);

        long v = res / 60;
        long min = v % 60;
        number_min0.setNumber(min / 10);
        number_min1.setNumber(min % 10);

        long hour = (res / 60 / 60) % 24;
        number_hour0.setNumber(hour / 10);
        number_hour1.setNumber(hour % 10);

        long day = res / 24 / 60 / 60;
        number_day0.setNumber(day / 10);
        number_day1.setNumber(day % 10);
    }
}
