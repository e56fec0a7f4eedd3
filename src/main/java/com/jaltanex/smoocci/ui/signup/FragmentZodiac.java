/*
 * Sign-up page where the user picks a zodiac sign on a wheel, plus static lookups from a 1-based
 * zodiac id to its icon and title. The three arrays share one index order: index is id minus 1,
 * and the wheel position is that same index. On creation the wheel starts from the id already in
 * SignUpData, else from the sign derived from the stored birthday, else from position 9. Each
 * selection writes position + 1 back to SignUpData and calls acceptData.
 */
package com.jaltanex.smoocci.ui.signup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aigestudio.wheelpicker.WheelItem;
import com.aigestudio.wheelpicker.WheelPicker;
import com.jaltanex.smoocci.R;
import com.jaltanex.smoocci.TheApp;
import com.jaltanex.smoocci.ui.view.TouchDelegateLinearLayout;
import com.jaltanex.smoocci.utils.FontUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class FragmentZodiac extends SignUpPageFragment {
    protected static WeakReference<SignUpPageFragment> mInstance = null;
    private WheelPicker mSelect;
    private TouchDelegateLinearLayout touchView;

    /**
     * Icons in wheel order; index i belongs to zodiac id i + 1 and must line up with zodiac_names
     * and zodiac_dates.
     */
    private static final int[] zodiac_icon={
            R.drawable.capricorn,
            R.drawable.aquarius,
            R.drawable.pisces,
            R.drawable.aries,
            R.drawable.taurus,
            R.drawable.gemini,
            R.drawable.cancer,
            R.drawable.leo,
            R.drawable.virgo,
            R.drawable.libra,
            R.drawable.scorpio,
            R.drawable.sagittarius
    };

    private static final int[] zodiac_names={
            R.string.capricorn,
            R.string.aquarius,
            R.string.pisces,
            R.string.aries,
            R.string.taurus,
            R.string.gemini,
            R.string.cancer,
            R.string.leo,
            R.string.virgo,
            R.string.libra,
            R.string.scorpio,
            R.string.sagittarius
    };

    /**
     * Each row is {index, last day of that sign}, with the day encoded as month * 100 + day of
     * month, so 119 is January 19. The rows must stay in ascending order because getZodiacIndex
     * returns the first row that matches.
     */
    private static final int zodiac_dates[][]={
            {0,119},//19 января - Козерог
            {1,218},//18 февраля – Водолей
            {2,320},//20 марта – Рыбы
            {3,419},//19 апреля – Овен
            {4,520},//20 мая – Телец
            {5,620},//20 июня - Близнецы
            {6,722},//22 июля – Рак
            {7,822},//22 августа Лев
            {8,922},//22 сентября – Дева
            {9,1022},//22 октября - Весы
            {10,1121},//21 ноября – Скорпион
            {11,1221}//21 декабря – Стрелец
    };

    /**
     * Takes a 1-based id. Any id outside 1..12, such as 0, which gives index -1, is logged and
     * falls back to the first icon instead of throwing.
     */
    public static int getZodiacIconResId(int zodiacId)
    {
        try {
            return zodiac_icon[zodiacId-1];
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            e.printStackTrace();
            return zodiac_icon[0];
        }
    }
    /**
     * Same 1-based lookup and same first-entry fallback as getZodiacIconResId, but for the title
     * string.
     */
    public static int getZodiacTitleResId(int zodiacId)
    {
        try {
            return zodiac_names[zodiacId-1];
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            e.printStackTrace();
            return zodiac_names[0];
        }
    }

    public FragmentZodiac() {}

    /**
     * Returns the cached page while the weak reference still resolves, otherwise creates and
     * caches a new one.
     */
    protected static SignUpPageFragment create() {
        if (mInstance == null || mInstance.get() == null) {
            mInstance = new WeakReference<SignUpPageFragment>(new FragmentZodiac());
        }
        return mInstance.get();
    }

    /**
     * Static, so any wheel can be filled the same way: twelve items built from the names and icons
     * through the application context, five visible at once, in the app typeface. Wheel positions
     * 0..11 therefore match the array indices.
     */
    public static void fillWheel(WheelPicker wheelPicker)
    {
        ArrayList<WheelItem> data = new ArrayList<>();
        for(int i = 0; i < 12; i++)
            data.add(new WheelItem(TheApp.getStaticApplicationContext().getString(zodiac_names[i]),TheApp.getDrawableResId(zodiac_icon[i])));
        wheelPicker.setData(data);
        wheelPicker.setVisibleItemCount(5);
        wheelPicker.setTypeface(FontUtils.getTypeface());
    }

    /**
     * Scans the boundaries in order and returns the first sign whose last day falls on or after
     * the birthday. For March 25 the key is 325: it exceeds 119, 218 and 320 but not 419, so index
     * 3 is returned.
     */
    private int getZodiacIndex(Date birthday)
    {
        Calendar cal=Calendar.getInstance();
        cal.setTime(birthday);
        int day=(cal.get(Calendar.MONTH)+1)*100+cal.get(Calendar.DAY_OF_MONTH);
        for (int i=0;i<zodiac_dates.length;i++)
        {
            if (day<=zodiac_dates[i][1])
                return zodiac_dates[i][0];
        }
        // after the last boundary the year wraps around to Capricorn
        return zodiac_dates[0][0];
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.signup_zodiac, container, false);
        touchView=(TouchDelegateLinearLayout)rootView.findViewById(R.id.touch_view);
        mSelect = (WheelPicker) rootView.findViewById(R.id.zodiac_wheel);
        fillWheel(mSelect);
        touchView.setTouchTarget(mSelect);
        mSelect.setOnWheelChangeListener(new WheelPicker.OnWheelChangeListener() {
            @Override
            public void onWheelScrolled(int offset) {

            }

            @Override
            public void onWheelScrollStateChanged(int state) {

            }

            @Override
            public void onWheelSelected(int position) {
                // Stores the 1-based id, so position 3 becomes id 4.
                SignUpData.getInstance().setZodiacId(position+1);
                acceptData();
            }
        });
        // A stored id wins; otherwise a stored birthday picks the sign and saves it; otherwise
        // position 9 and id 10 are set. In every case SignUpData holds an id after this block.
        if (SignUpData.getInstance().isZodiacIdExists())
                mSelect.setSelectedItemPosition(SignUpData.getInstance().getZodiacId()-1);
            else
            if (SignUpData.getInstance().isBirthdayExists())
            {
                int i=getZodiacIndex(SignUpData.getInstance().getBirthday());
                mSelect.setSelectedItemPosition(i);
                SignUpData.getInstance().setZodiacId(i+1);
            }
            else
            {
                mSelect.setSelectedItemPosition(9);
                SignUpData.getInstance().setZodiacId(10);
            }
        // Called after the initial value is stored, just as onWheelSelected calls it after each
        // change.
        acceptData();
        return rootView;
    }

} // класс FragmentZodiac
