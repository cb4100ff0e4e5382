/*
 * Holds one scheduled plan: the minutes-from-midnight start time, the duration, the start and end
 * actions, an on/off flag, a weekday list, the date parts and a setting-time string. The
 * constructor takes the flag and the weekday list as strings and turns them into a boolean and an
 * int array. Display helpers then turn these fields into a clock time, a parsed Date or a joined
 * list of weekday names.
 */
package com.ellavo.cosylin.data;

import android.content.Context;

import com.ellavo.cosylin.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class RegularTask {
	private int startTime;
	private int duration;
	private int planId;
	private int startAction;
	private int endAction;
	private boolean isOpen;
	private String settingTime;
	private int[] weekly;
	private int year;
	private int month;
	private int day;
	/**
	 * Indexed from 0, so it is used only by getWeeklyStringWithMyWeekly and not by the 1-based
	 * numbering in getWeeklyString.
	 */
	private final String[] weekString = new String[] { "Mon", "Tue", "Wed",
			"Thr", "Fri", "Sat", "Sun" };

	public RegularTask(int planId, int start_time, int start_action,
			int duration, int end_action, String status, String weekly,
			String settingTime, int year, int month, int day) {
		this.planId = planId;
		this.startTime = start_time;
		this.duration = duration;
		this.startAction = start_action;
		this.endAction = end_action;
		this.settingTime = settingTime;
		this.year = year;
		this.month = month;
		this.day = day;
		// Only the exact text "true" turns the plan on; any other value, including "TRUE", leaves
		// it off, and a null status throws.
		if (status.equals("true")) {
			isOpen = true;
		} else {
			isOpen = false;
		}
		// A null weekly string throws at isEmpty, and a non-numeric element throws
		// NumberFormatException from parseInt.
		this.weekly = splitWeeklyString(weekly);
	}

	// parses a colon separated list of weekday numbers, e.g. "1:3:5"
	private int[] splitWeeklyString(String weekly) {
		int[] myWeekly;
			// An empty string gives a zero-length array, so getWeeklyString then returns an empty
			// string.
			if (weekly.isEmpty()) {
			myWeekly = new int[0];
		} else {
			String[] w = weekly.split(":");
			myWeekly = new int[w.length];
			for (int i = 0; i < w.length; i++) {
				myWeekly[i] = Integer.parseInt(w[i]);
			}
		}
		return myWeekly;
	}
	

	public int getYear(){
		return year;
	}
	
	public int getMonth(){
		return month;
	}
	
	public int getDay(){
		return day;
	}

	public void setStartTime(int start_time) {
		this.startTime = start_time;
	}

	public int getStartTime() {
		return startTime;
	}

	public int getDuration() {
		return duration;
	}

	public void setPlanId(int planId) {
		this.planId = planId;
	}

	public int getPlanId() {
		return planId;
	}

	public void setStartAction(int startAction) {
		this.startAction = startAction;

	}

	public int getStartAction() {
		return startAction;
	}

	public void setEndAction(int endAction) {
		this.endAction = endAction;
	}

	public int getEndAction() {
		return endAction;
	}

	public String getSettingTime() {
		return settingTime;
	}

	public void setSettingTime(String settingTime) {
		this.settingTime = settingTime;
	}

	public Date getSettingDate() {
		// The setting-time text must match this pattern exactly, including the two spaces between
		// the date and the time.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");

		// This Date is returned unchanged when the text is empty or cannot be parsed.
		Date date = new Date(2013 - 1900, 10 - 1, 10, 10, 10, 10);
		try {
			if (this.settingTime != "") {
				date = df.parse(this.settingTime);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;

	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	/**
	 * Not wrapped at 24 hours, so a plan crossing midnight returns a value of 1440 or more.
	 */
	public int getCloseTimeInt() {
		return duration + startTime;
	}

	/**
	 * get open or close time string of this Plan
	 * 
	 * @param isOpenTime
	 *            true - open time, false -off time
	 * @param is24Hour
	 *            true - 24 hour format , false - 12 hour format with AM/PM
	 * @return string of open or close time
	 */
	public String getOpenOrCloseTimeString(boolean isOpenTime, boolean is24Hour) {
		SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm aa");
		if (is24Hour) {
			timeFormat = new SimpleDateFormat("HH:mm");
		}
		int h;
		int m;
		// Both times are minutes since midnight; the close time is the start plus the duration.
		int x = duration + startTime;
		if (isOpenTime) {
			x = startTime;
		}
		// The % 24 wraps a close time past midnight: a start of 1380 plus a duration of 120 gives
		// 1500, so h = 1 and m = 0, which prints "01:00" in 24-hour form.
		h = (x / 60) % 24;
		m = x % 60;
		// The calendar keeps today's date and its seconds, and only the hour and minute are
		// replaced; the format prints only those fields.
		GregorianCalendar c = new GregorianCalendar();
		c.set(GregorianCalendar.HOUR_OF_DAY, h);
		c.set(GregorianCalendar.MINUTE, m);
		return timeFormat.format(c.getTime());
	}

	public void setSwitch(boolean isOpen) {
		this.isOpen = isOpen;
	}

	public boolean getSwitch() {
		return isOpen;
	}

	public void setWeekly(int[] weekly) {
		this.weekly = weekly;
	}

	public int[] getWeekly() {
		return weekly;
	}

	public String getWeeklyString(Context context) {
		String weeklyString = "";
		for (int value : weekly) {
			String Week = "";
			// Numbers 1 to 7 map to Monday through Sunday; any other value adds an empty name but
			// still adds a separator.
			switch (value) {
			case 1:
				Week = context.getString(R.string.frag_add_regular_task_mon);
				break;
			case 2:
				Week = context.getString(R.string.frag_add_regular_task_tue);
				break;
			case 3:
				Week = context.getString(R.string.frag_add_regular_task_wed);
				break;
			case 4:
				Week = context.getString(R.string.frag_add_regular_task_thu);
				break;
			case 5:
				Week = context.getString(R.string.frag_add_regular_task_fri);
				break;
			case 6:
				Week = context.getString(R.string.frag_add_regular_task_sat);
				break;
			case 7:
				Week = context.getString(R.string.frag_add_regular_task_sun);
				break;
			default:
				break;
			}
			// Every name gets a leading ". ", so {1,3} first builds ". <mon>. <wed>", and the
			// replaceFirst calls below trim the ends.
			weeklyString = weeklyString + ". " + Week;
		}
		return weeklyString.replaceFirst("^. ", "").replaceFirst(". $", "");
	}

	public String getWeeklyStringWithMyWeekly(int[] myWeekly) {
		String weeklyString = "";
		for (int i = 0; i < myWeekly.length; i++) {
			int value = myWeekly[i];
			if (i > 0) {
				weeklyString = weeklyString + ". ";
			}
			// The values index weekString directly, so they must be 0 to 6: 0 gives "Mon", and 7
			// throws ArrayIndexOutOfBoundsException.
			weeklyString = weeklyString + weekString[value];
		}
		return weeklyString;
	}

	public static enum Weekday {
		/**
		 * Unknown sits at ordinal 0, so ordinals 1 to 7 line up with the weekday numbers handled
		 * in getWeeklyString.
		 */
		Unknown, MonDay, Tuesday, Wednesday, Thursday, Friday, Saturday, SunDay;
	}

}
