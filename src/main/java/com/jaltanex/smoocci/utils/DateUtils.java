/*
 * Turns a date into a label relative to now: DateToString gives a coarse bucket such as today or
 * last month, read from app string resources, and TimeToString gives a short display string. Both
 * use Calendar in the default time zone with Monday as the first day of the week, and both use
 * isEqualsDay to detect yesterday.
 */
package com.jaltanex.smoocci.utils;

import android.text.format.Time;

import com.jaltanex.smoocci.R;
import com.jaltanex.smoocci.TheApp;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {
	/**
	 * Buckets are tested from narrowest to widest and the first match wins, so yesterday is tested
	 * before this week.
	 */
	public static String DateToString(Date date) {
		Date curDate = new Date();
        Calendar cal_now = Calendar.getInstance();
        cal_now.setFirstDayOfWeek(Calendar.MONDAY);
        cal_now.setTime(curDate);
        int y = cal_now.get(Calendar.YEAR);
        int m = cal_now.get(Calendar.MONTH);
        int w = cal_now.get(Calendar.WEEK_OF_MONTH);
        int d = cal_now.get(Calendar.DATE);
        // Cloning keeps cal_now intact, and add rolls over month and year boundaries, so on the
        // 1st of a month yesterday is the previous month's last day.
        Calendar cal_yesterday = (Calendar) cal_now.clone();
        cal_yesterday.add(Calendar.DATE, -1);

        Calendar cal_this = Calendar.getInstance();
        cal_this.setFirstDayOfWeek(Calendar.MONDAY);
        cal_this.setTime(date);
        int year = cal_this.get(Calendar.YEAR);
        int month = cal_this.get(Calendar.MONTH);
        int week_of_month = cal_this.get(Calendar.WEEK_OF_MONTH);
        int day_of_month = cal_this.get(Calendar.DAY_OF_MONTH);
        
        if (year==y && month==m && day_of_month==d) {
        	return TheApp.getStaticApplicationContext().getString(R.string.today);
        } else  if (isEqualsDay(cal_yesterday.getTime(), date)) {
        	return TheApp.getStaticApplicationContext().getString(R.string.yesterday);
        } else if (year==y && month==m && week_of_month==w) {  
        	return TheApp.getStaticApplicationContext().getString(R.string.thisweek);
        } else if (year==y && month==m && week_of_month==w-1) {        	
        	return TheApp.getStaticApplicationContext().getString(R.string.lastWeek);
        }  else if (year==y && month==m) {
        	return TheApp.getStaticApplicationContext().getString(R.string.thismonth);
        } else if ((year==y && month==m-1) || (year==y-1 && m==Calendar.JANUARY && month==Calendar.DECEMBER)) {
        	return TheApp.getStaticApplicationContext().getString(R.string.lastMonth);
        } else if (year==y) {
        	return TheApp.getStaticApplicationContext().getString(R.string.thisyear);
        } else if (year==y-1) {
        	return TheApp.getStaticApplicationContext().getString(R.string.lastYear);
        } else {
        	return TheApp.getStaticApplicationContext().getString(R.string.older);
        }
	}
	/**
	 * Today and yesterday show a locale time, while earlier days of the current week or days of
	 * the previous week in the same month show an abbreviated weekday. Other days this month show
	 * month/day, and anything else shows a locale date.
	 */
	public static String TimeToString(Date date) {
        Date curDate = new Date();
		Calendar cal_now = Calendar.getInstance();
        cal_now.setFirstDayOfWeek(Calendar.MONDAY);
        cal_now.setTime(curDate);
        int y = cal_now.get(Calendar.YEAR);
        int m = cal_now.get(Calendar.MONTH);
        int w = cal_now.get(Calendar.WEEK_OF_MONTH);
        int d = cal_now.get(Calendar.DATE);
        Calendar cal_yesterday = (Calendar) cal_now.clone();
        cal_yesterday.add(Calendar.DATE, -1);
		
        Calendar cal_this = Calendar.getInstance();
        cal_this.setFirstDayOfWeek(Calendar.MONDAY);
        cal_this.setTime(date);
        int year = cal_this.get(Calendar.YEAR);
        int month = cal_this.get(Calendar.MONTH);
        int week_of_month = cal_this.get(Calendar.WEEK_OF_MONTH);
        int day_of_month = cal_this.get(Calendar.DATE);
        
        // Used only to format the weekday with %a.
        Time t = new Time();
        t.set(date.getTime());
        
        if ((year==y && month==m && day_of_month==d) || isEqualsDay(cal_yesterday.getTime(), date)) {
        	return android.text.format.DateFormat.getTimeFormat(TheApp.getStaticApplicationContext()).format(date);
        } else if (year==y && month==m && ( (week_of_month==w && day_of_month<=d-2) || week_of_month==w-1)) {
            return t.format("%a");
        }  else if (year==y && month==m) {        	
            // Calendar months start at zero, hence m+1, and m equals month in this branch. Month
            // 2, day 5 gives "3/5", with no leading zeros.
            return (m+1)+"/"+day_of_month;
        } else {
        	return android.text.format.DateFormat.getDateFormat(TheApp.getStaticApplicationContext()).format(date);
        } 
	}
	
	/**
	 * Returns true when both dates share year, month and day of month in the default calendar,
	 * whatever the time of day.
	 */
	public static boolean isEqualsDay(Date cur_date, Date next_date) {
        Calendar cal_this = Calendar.getInstance();
        cal_this.setTime(cur_date);
        int thisYear = cal_this.get(Calendar.YEAR);
        int thisMonth = cal_this.get(Calendar.MONTH);
        int thisDay = cal_this.get(Calendar.DATE);
        
        Calendar cal_next = Calendar.getInstance();
        cal_next.setTime(next_date);
        int nextMonth = cal_next.get(Calendar.MONTH);
        int nextDay = cal_next.get(Calendar.DATE);
        int nextYear = cal_next.get(Calendar.YEAR);
        if (thisMonth==nextMonth && thisDay==nextDay && thisYear==nextYear) {
            return true;
        } else {
            return false;
        }
	}
}
