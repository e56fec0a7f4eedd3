/*
 * Hosts the sign-up wizard as a ViewPager of SignUpPageFragment pages, with a row of dots for the
 * full flow and a progress button that moves one page forward. The adapter exposes only the pages
 * unlocked so far: when a page accepts its data the adapter grows and calls onCountChanged, and
 * when geolocation or city answers change the page set it calls needToUpdatePager, which rebuilds
 * the adapter. The demo flag and date given to show decide whether finishing leads to the demo
 * info screen or the welcome screen. Back steps to the previous page before leaving.
 */
package com.jaltanex.smoocci.ui.signup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jaltanex.smoocci.R;
import com.jaltanex.smoocci.ui.BasicActivity;
import com.jaltanex.smoocci.ui.DemoInfoActivity;
import com.jaltanex.smoocci.ui.WelcomeActivity;
import com.jaltanex.smoocci.ui.view.ProgressButton;
import com.jaltanex.smoocci.utils.DinamicDimensions;

import java.util.Date;

public class SignUpActivity extends BasicActivity implements SignUpPagerAdapter.AdapterListener {

    private static final String IS_DEMO_KEY = "is_demo";
    private static final String DEMO_DATE_KEY = "demo_date";

    private ViewPager mViewPager;
    private LinearLayout mDotsLayout;

    private ImageView[] mDots;
    private SignUpPagerAdapter mSignUpPagerAdapter;

    private ProgressButton progress_button;

    private boolean mIsDemo = false;
    private Date mDemoDate = null;

    /**
     * demoDate must not be null when isDemo is true, because its time is put in the intent;
     * otherwise it is ignored.
     */
    public static void show(Context context, boolean isDemo, Date demoDate){
        Intent intent = new Intent(context, SignUpActivity.class);
        intent.putExtra(IS_DEMO_KEY, isDemo);

        if(isDemo)
            intent.putExtra(DEMO_DATE_KEY, demoDate.getTime());

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mIsDemo = intent.getBooleanExtra(IS_DEMO_KEY, false);
        if(mIsDemo){
            // -1 marks a missing date and leaves mDemoDate null.
            long demoDateLong = intent.getLongExtra(DEMO_DATE_KEY, -1);

            if(demoDateLong != -1){
                mDemoDate = new Date(demoDateLong);
            }
        }

        setContentView(R.layout.activity_sign_up);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mDotsLayout = (LinearLayout) findViewById(R.id.dots_layout);
        progress_button = (ProgressButton) findViewById(R.id.progress_button);

        mViewPager.setOffscreenPageLimit(1);
        mSignUpPagerAdapter = new SignUpPagerAdapter(getSupportFragmentManager(), this);
        mViewPager.setAdapter(mSignUpPagerAdapter);
        // Builds the dots for the initial adapter; the current page is still 0 here.
        updatePages();

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateDots();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The listener is attached only when the layout contains the button.
        if (progress_button != null)
            progress_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNext();
                }
            });
    }

    public void onFinishSignup() {
        if(mIsDemo){
            DemoInfoActivity.show(this, mDemoDate);
        }else {
            WelcomeActivity.show(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears the static page instances so a later sign-up builds fresh pages.
        SignUpPageFragment.destroyFragments();
    }

    /**
     * Moving past the last unlocked page does nothing, since ViewPager keeps the index within the
     * adapter's count.
     */
    public void onNext() {
        try {
            int currentItem = mViewPager.getCurrentItem();
            mViewPager.setCurrentItem(currentItem + 1);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void updatePages() {
        mViewPager.getAdapter().notifyDataSetChanged();
        updateDotsCount();
    }

    private void updateDotsCount() {
        mDotsLayout.removeAllViews();
        // One dot per page of the full flow, not per unlocked page; getTotalCount drops one page
        // for geolocation and one for a Facebook id.
        mDots = new ImageView[mSignUpPagerAdapter.getTotalCount()];
        for (int i = 0; i < mDots.length; i++) {
            mDots[i] = new ImageView(this);
            mDots[i].setImageResource(R.drawable.round_unselected);

            mDotsLayout.addView(mDots[i]);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // A 5 dp margin in pixels, e.g. 10 px at density 2.0.
            int margin = (int) (5 * DinamicDimensions.getInstance().getDisplayDensity());
            params.setMargins(margin, margin, margin, margin);
            mDots[i].setLayoutParams(params);
        }
        mDots[0].setImageResource(R.drawable.round_selected);
        updateDots();
    }

    private void updateDots() {
        int current = mViewPager.getCurrentItem();
        for (int i = 0; i < mDots.length; i++) {
            if (i == current) {
                mDots[i].setImageResource(R.drawable.round_selected);
            } else {
                mDots[i].setImageResource(R.drawable.round_unselected);
            }
        }
        // Progress is the current index over total count minus 2; with 8 pages the divisor is 6,
        // so page 3 shows 0.5 and page 6 shows 1.
        progress_button.setProgress((float) current / (float) (mSignUpPagerAdapter.getTotalCount() - 2));
        showHideProgressButton(current);
    }


    @Override
    public void onCountChanged() {
        showHideProgressButton(mViewPager.getCurrentItem());
    }

    /**
     * Hidden on the geolocation and photo pages and on the last unlocked page; with 3 unlocked
     * pages, page 2 hides it until that page accepts data and the count becomes 4.
     */
    private void showHideProgressButton(int current) {
        progress_button.setVisibility((current != SignUpPageFragment.getGeoIndex() && current != SignUpPageFragment.getPhotoIndex() && current < mSignUpPagerAdapter.getCount() - 1) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void needToUpdatePager() {
        // The new adapter exposes pages up to position + 1, e.g. position 4 gives count 6; its
        // fresh fragments take their indices from the current SignUpData.
        int position = mViewPager.getCurrentItem();
        int count = position + 2;
        mSignUpPagerAdapter = new SignUpPagerAdapter(getSupportFragmentManager(), this);
        mSignUpPagerAdapter.setCount(count);
        mViewPager.setAdapter(mSignUpPagerAdapter);
        // Index count is past the last page, so ViewPager moves to count - 1, the page after the
        // one shown before the rebuild.
        mViewPager.setCurrentItem(count);
        updateDotsCount();
        updateDots();
    }

    @Override
    public void showNextButton(boolean visible) {
        progress_button.setVisibility(visible? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        Log.d("myTag/SignUpAct", "onBackPressed");
        // Back moves one page left with animation; only on the first page, or before the pager
        // exists, does it leave the activity.
        if (mViewPager != null) {
            int position = mViewPager.getCurrentItem();
            if (position > 0) {
                mViewPager.setCurrentItem(position - 1, true);
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }
}
