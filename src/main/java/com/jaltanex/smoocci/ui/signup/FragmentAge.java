/*
 * Age step of sign-up: a wheel offers ages from MIN_AGE up to 99, and each selection is written to
 * the shared SignUpData before acceptData is called. When the view is created, the wheel starts
 * from a stored age if there is one, else from the whole years between a stored birthday and now,
 * else from 27, and that starting age is stored as well. create() hands out one cached instance
 * through a weak reference. getDiffYears, using getCalendar, counts the full years between two
 * Dates.
 */
package com.jaltanex.smoocci.ui.signup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aigestudio.wheelpicker.WheelItem;
import com.aigestudio.wheelpicker.WheelPicker;
import com.jaltanex.smoocci.R;
import com.jaltanex.smoocci.ui.view.TouchDelegateLinearLayout;
import com.jaltanex.smoocci.utils.FontUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class FragmentAge extends SignUpPageFragment {

    public static final int MIN_AGE = 18;

    protected static WeakReference<SignUpPageFragment> mInstance;

    private TouchDelegateLinearLayout touchView;
    private WheelPicker mAge;

    /**
     * Returns the cached fragment while something else still holds it strongly; once the weak
     * reference is unset or cleared, a new fragment is made and cached.
     */
    protected static SignUpPageFragment create() {
        if (mInstance==null || mInstance.get()==null) {
            mInstance = new WeakReference<SignUpPageFragment>(new FragmentAge());
        }
        return mInstance.get();
    }


    public static void fillWheel(WheelPicker wv) {
        ArrayList data = new ArrayList();
        // Wheel position p holds the label for age p + MIN_AGE, so 82 items cover 18 to 99; the
        // selection listener and the restore code below both rely on this offset.
        for (int i=MIN_AGE; i<100; i++) {
            data.add(new WheelItem(""+i));
        }

        wv.setData(data);
        wv.setVisibleItemCount(5);

        wv.setTypeface(FontUtils.getTypeface());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.signup_age, container, false);

        touchView = (TouchDelegateLinearLayout) rootView.findViewById(R.id.touch_view);
        mAge = (WheelPicker) rootView.findViewById(R.id.age_wheel);
        fillWheel(mAge);

        touchView.setTouchTarget(mAge);

        mAge.setOnWheelChangeListener(new WheelPicker.OnWheelChangeListener() {
            @Override
            public void onWheelScrolled(int offset) {
            }

            @Override
            public void onWheelSelected(int position) {
                SignUpData.getInstance().setAge(position+MIN_AGE);
                acceptData();
            }

            @Override
            public void onWheelScrollStateChanged(int state) {

            }
        });


        if (SignUpData.getInstance().isAgeExists()) {
            int age = SignUpData.getInstance().getAge();
            // A stored age of 30 maps to position 30 - 18 = 12.
            mAge.setSelectedItemPosition(age - MIN_AGE);
        }
        else if (SignUpData.getInstance().isBirthdayExists()){
            int diffYears = getDiffYears(SignUpData.getInstance().getBirthday(), new Date());
            mAge.setSelectedItemPosition(diffYears-MIN_AGE);
            SignUpData.getInstance().setAge(diffYears);
        }
        else {
            // default age of 27
            mAge.setSelectedItemPosition(9);
            // Position 9 plus MIN_AGE gives the same 27, so the wheel and the stored age agree
            // before any scroll.
            SignUpData.getInstance().setAge(MIN_AGE+9);
        }

        // Every branch above leaves an age in SignUpData, so the page is accepted without the user
        // touching the wheel.
        acceptData();



        return rootView;
    }



    // method returns difference of year between to date's
    public static int getDiffYears(Date first, Date last) {
        Calendar a = getCalendar(first);
        Calendar b = getCalendar(last);
        int diff = b.get(Calendar.YEAR) - a.get(Calendar.YEAR);
        // Subtracts one when the last date has not yet reached the first date's month and day in
        // its own year; for example, a year difference of 24, with first at month 5 day 10 and
        // last at month 5 day 9, yields 23.
        if (a.get(Calendar.MONTH) > b.get(Calendar.MONTH)
                || (a.get(Calendar.MONTH) == b.get(Calendar.MONTH) && a.get(Calendar.DATE) > b
                .get(Calendar.DATE))) {
            diff--;
        }
        return diff;
    }


    //The method returns calendar instance for date param
    public static Calendar getCalendar(Date date) {
        // Calendar.getInstance uses the default time zone and locale, so YEAR, MONTH and DATE are
        // read in device-local terms.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }
}
