/*
 * Converts timer settings between the phone's default time zone and UTC, and between two weekday
 * numberings. Calendar weekdays run from Sunday=1 to Saturday=7, while the device numbering runs
 * from Monday=1 to Sunday=7; the two weekday converter methods map between them, and
 * colon-separated weekday strings use the device form. Times travel either as minutes in the day
 * (hour*60+minute) or as TimerParams, whose fields are read from a GregorianCalendar in the target
 * zone. A weekday and a time of day are converted together, because crossing midnight during the
 * zone shift can move the weekday too.
 */
package com.ellavo.cosylin.Helper;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class TimerHelper {
    public static final String UTC_TIMEZONE = "UTC";

    /**
     * Splits a colon-separated list such as "1:3:5" into {1,3,5}. An empty string gives an empty
     * array, and a non-numeric part throws NumberFormatException.
     */
    private static int[] splitWeeklyString(String weekly) {
        int[] myWeekly;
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

    /**
     * @param minutesInDay        UTC分钟数
     * @param loopWeekdayInCalender
     * @return
     */
    public static ArrayList<Integer> getLocalLoopWeekdays(int minutesInDay, int[] loopWeekdayInCalender) {
        // Each UTC calendar weekday is shifted using the same UTC time of day, so a day that
        // crosses midnight moves to the next or previous day. It is then renumbered to device
        // form, and the list keeps the input order.
        ArrayList<Integer> loops = new ArrayList<>();
        for (int num : loopWeekdayInCalender) {
            int localWeekday = getLocalWeekday(num, minutesInDay);
            int deviceWeekday = calendarWeekday2DeviceWeekday(localWeekday);
            loops.add(deviceWeekday);
        }
        return loops;
    }


    /**
     *  计算UTC时间对应的本地的weekday
     * @param weekdayUTC UTC时区的weekday
     * @param minutesInDay UTC时区的分钟数
     * @return
     */
    public static int getLocalWeekday(int weekdayUTC, int minutesInDay) {
        Log.e("TimerHelper", "getLocalWeekday minutesInDay: " + minutesInDay);
        // Takes today's UTC date at the given time, then moves by the weekday difference within
        // the same week. Example: UTC Monday (2) at 1380 (23:00) is 07:00 on Tuesday in a UTC+8
        // zone, so 3 is returned.
        GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone(UTC_TIMEZONE));
        c.set(GregorianCalendar.HOUR_OF_DAY, minutesInDay / 60);
        c.set(GregorianCalendar.MINUTE, minutesInDay % 60);
        int weekdayNow = c.get(Calendar.DAY_OF_WEEK);
        int gap = weekdayUTC - weekdayNow;
        //根据对应的星期做加减
        c.add(GregorianCalendar.DAY_OF_MONTH, gap);
        GregorianCalendar localDate = new GregorianCalendar(TimeZone.getDefault());
        localDate.setTime(c.getTime());
        return localDate.get(Calendar.DAY_OF_WEEK);
    }

    /**
     *
     * @param minutesInDayUTC UTC时区的分钟数
     * @return
     */
    public static int convertUTC2Local(int minutesInDayUTC) {
        GregorianCalendar c = null;
        Log.e("TimerHelper", "minutesInDay: " + minutesInDayUTC);
        c = new GregorianCalendar(TimeZone.getTimeZone(UTC_TIMEZONE));
        c.set(GregorianCalendar.HOUR_OF_DAY, minutesInDayUTC / 60);
        c.set(GregorianCalendar.MINUTE, minutesInDayUTC % 60);
        // Only the time of day carries over, and any date change is dropped. Example: 1380 (23:00
        // UTC) becomes 420 in a UTC+8 zone. Use getLocalWeekday with the same minutes to get the
        // shifted weekday.
        GregorianCalendar localDate = new GregorianCalendar(TimeZone.getDefault());
        localDate.setTime(c.getTime());
        int minuteInDayLocal = localDate.get(Calendar.HOUR_OF_DAY) * 60 + localDate.get(Calendar.MINUTE);
        Log.e("TimerHelper", "convertUTC2Local " +
                " year: " + localDate.get(Calendar.YEAR) + ", month: " + localDate.get(Calendar.MONTH) + ", day: " + localDate.get(Calendar.DAY_OF_MONTH) + "hour: " + localDate.get(Calendar.HOUR_OF_DAY));
        return minuteInDayLocal;
    }

    /**
     * {1,3,5} becomes "1:3:5" and an empty list becomes "". This is the reverse of
     * splitWeeklyString.
     */
    public static String convertWeekdayArray2String(ArrayList<Integer> numbers) {
        StringBuilder builder = new StringBuilder();
        for (int number : numbers) {
            builder.append(number).append(":");
        }
        // Strips the trailing colon; the length check leaves an empty list as "".
        if (builder.length() > 0) {
            builder.setLength(builder.length() - 1);
        }
        return builder.toString();
    }

    /**
     * Converts device weekdays to calendar weekdays in place, so "1:7" (Monday, Sunday) becomes
     * {2, 1}.
     */
    public static int[] convertWeekdayString2WeekdayArrayInCalender(String weeklysLocal) {
        int[] weeklys = splitWeeklyString(weeklysLocal);
        for (int i = 0; i < weeklys.length; i++) {
            weeklys[i] = deviceWeekday2calendarWeekday(weeklys[i]);
        }
        return weeklys;
    }

    /**
     * Adding one turns device 1..7 into 2..8, and 8 (device Sunday) wraps to calendar Sunday, 1.
     */
    public static int deviceWeekday2calendarWeekday(int localWeekday) {
        int weekdayCalendar = localWeekday + 1;
        weekdayCalendar = (weekdayCalendar == 8) ? 1 : weekdayCalendar;
        return weekdayCalendar;
    }

    /**
     * Calendar Sunday (1) drops to 0 and wraps to 7; every other day drops by one.
     */
    public static int calendarWeekday2DeviceWeekday(int weekdayCalendar) {
        int deviceWeekday = weekdayCalendar - 1;
        deviceWeekday = (deviceWeekday == 0) ? 7 : deviceWeekday;
        return deviceWeekday;
    }

    /**
     * Compares the end of the window with c's current time. The end hour is not wrapped, so a
     * window ending after midnight (hour 24 or more) never counts as passed. Example: 8:50 plus 20
     * minutes ends at 9:10, which counts as passed at 9:11 but not at 9:10.
     */
    private static boolean endTimeHasPassed(GregorianCalendar c, int hourInDay, int minutesInHour, int duration) {
        int endHourInDay = hourInDay + (minutesInHour + duration) / 60;
        int endMinutesInHour = (minutesInHour + duration) % 60;
        return (endHourInDay < c.get(GregorianCalendar.HOUR_OF_DAY) ||
                (endHourInDay == c.get(GregorianCalendar.HOUR_OF_DAY) && endMinutesInHour < c.get(GregorianCalendar.MINUTE)));
    }

    /**
     * Works like getLocalWeekday in the other direction: moves date to the requested local
     * calendar weekday within its week, then reads the weekday of that instant in UTC.
     */
    private static int getUTCWeekday(int weekdayLocal, Date date) {
        GregorianCalendar c = new GregorianCalendar();
        c.setTime(date);
        int weekdayNow = c.get(Calendar.DAY_OF_WEEK);
        int gap = weekdayLocal - weekdayNow;
        //根据对应的星期做加减
        c.add(Calendar.DAY_OF_MONTH, gap);
        GregorianCalendar utcDate = new GregorianCalendar(TimeZone.getTimeZone(UTC_TIMEZONE));
        utcDate.setTime(c.getTime());
        return utcDate.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Renumbers each local calendar weekday as a UTC device weekday, measured at the given run
     * date, and keeps the input order.
     */
    private static ArrayList<Integer> getUTCLoopWeekdays(Date date, int[] loopWeekdayInCalender) {
        ArrayList<Integer> loops = new ArrayList<>();
        for (int num : loopWeekdayInCalender) {
            int utcWeekday = getUTCWeekday(num, date);
            int deviceWeekday = calendarWeekday2DeviceWeekday(utcWeekday);
            loops.add(deviceWeekday);
        }
        return loops;
    }

    /**
     * Finds the next local day on which a looping timer runs and returns that start time in UTC,
     * plus the loop weekdays in UTC device numbering. loopWeekdayInCalender holds calendar
     * weekdays from 1 to 7 and needs at least one, since the scan below stops only at a selected
     * day.
     */
    public static TimerParams getUTCTimerParamsOfLoop(int[] loopWeekdayInCalender, int hourInDay, int minutesInHour, int duration) {
        // Indexed by calendar weekday, so slot 0 stays unused.
        int[] loopWeekday = new int[8];
        for (int weekday : loopWeekdayInCalender) {
            loopWeekday[weekday] = 1;
        }
        int offset = 0;
        GregorianCalendar c = new GregorianCalendar();
        // Checked against the current time before c is moved to the start time. If today's run has
        // already ended, the search starts tomorrow.
        boolean skipToday = endTimeHasPassed(c, hourInDay, minutesInHour, duration);
        c.set(GregorianCalendar.HOUR_OF_DAY, hourInDay);
        c.set(GregorianCalendar.MINUTE, minutesInHour);
        int executeWeekday = c.get(GregorianCalendar.DAY_OF_WEEK);
        if (skipToday) {
            offset++;
            executeWeekday++;
        }
        // Walks forward one day at a time and wraps Saturday (7) to Sunday (1). Example: on
        // Wednesday (4) with loop {2,6} and today's run ended, Thursday (5) is skipped and Friday
        // (6) is found with offset 2.
        while (true) {
            if (executeWeekday == 8) {
                executeWeekday = 1;
            }
            if (loopWeekday[executeWeekday] == 1) {
                break;
            }
            offset++;
            executeWeekday++;
        }
        Log.e("TimerHelper", "offset: " + offset);
        TimerParams tp = new TimerParams();
        c.add(GregorianCalendar.DAY_OF_MONTH, offset);
        // The weekday shift is worked out at the run date, so these weekdays match the UTC day and
        // time returned with them.
        tp.loopWeekdayInDevice = getUTCLoopWeekdays(c.getTime(), loopWeekdayInCalender);
        GregorianCalendar utcDate = new GregorianCalendar(TimeZone.getTimeZone(UTC_TIMEZONE));
        utcDate.setTime(c.getTime());
        tp.day = (utcDate.get(Calendar.DAY_OF_MONTH));
        // MONTH is stored as read, so January is 0 here, unlike getLocalTimeByUtcParams, which
        // adds one.
        tp.month = (utcDate.get(Calendar.MONTH));
        tp.year = (utcDate.get(Calendar.YEAR));
        tp.hour = (utcDate.get(Calendar.HOUR_OF_DAY));
        tp.minutes = (utcDate.get(Calendar.MINUTE));
        // Seconds are never set in this method, so they hold the second at which c was created.
        tp.second = (utcDate.get(Calendar.SECOND));
        tp.minutesContainHour = utcDate.get(Calendar.MINUTE) + utcDate.get(Calendar.HOUR_OF_DAY) * 60;
        return tp;
    }

    /**
     * Sets a one-shot timer for the given local time today, or tomorrow when isOverNow is true.
     * isOverNow is unboxed, so it must not be null, and duration is only logged.
     */
    public static TimerParams getUTCTimerParamsOfOnce(int hourInDay, int minutesInHour, int duration, Boolean isOverNow) {
        Log.e("TimerParams", "local hourInDay: " + hourInDay + ", minutesInHour" + minutesInHour + ", duration" + duration);
        GregorianCalendar c = new GregorianCalendar();
        c.set(GregorianCalendar.HOUR_OF_DAY, hourInDay);
        c.set(GregorianCalendar.MINUTE, minutesInHour);
        if (isOverNow) {
            c.add(GregorianCalendar.DAY_OF_MONTH, 1);
        }
        GregorianCalendar utcDate = new GregorianCalendar(TimeZone.getTimeZone(UTC_TIMEZONE));
        utcDate.setTime(c.getTime());
        TimerParams tp = new TimerParams();
        tp.day = utcDate.get(Calendar.DAY_OF_MONTH);
        tp.month = utcDate.get(Calendar.MONTH);
        tp.hour = utcDate.get(Calendar.HOUR_OF_DAY);
        tp.year = utcDate.get(Calendar.YEAR);
        tp.minutes = utcDate.get(Calendar.MINUTE);
        tp.second = utcDate.get(Calendar.SECOND);
        tp.minutesContainHour = utcDate.get(Calendar.MINUTE) + utcDate.get(Calendar.HOUR_OF_DAY) * 60;
        Log.e("TimerParams", "UTC day: " + tp.day + ", month: " + tp.month + ", year: " + tp.year + ", minute: " + tp.minutesContainHour);
        return tp;
    }

    /**
     * 获取本地当前时间
     *
     * @return
     */
    public static TimerParams getLocalNowTime() {
        // The fields are local time, with a 0-based month as Calendar returns it;
        // loopWeekdayInDevice stays null.
        TimerParams tp = new TimerParams();
        Calendar rightNow = Calendar.getInstance();
        tp.day = rightNow.get(Calendar.DAY_OF_MONTH);
        tp.month = rightNow.get(Calendar.MONTH);
        tp.year = rightNow.get(Calendar.YEAR);
        tp.hour = rightNow.get(Calendar.HOUR_OF_DAY);
        tp.minutesContainHour = rightNow.get(Calendar.HOUR_OF_DAY) * 60 + rightNow.get(Calendar.MINUTE);
        tp.minutes = rightNow.get(Calendar.MINUTE);
        tp.second = rightNow.get(Calendar.SECOND);
        return tp;
    }

    /**
     * timeStamp is in seconds since the epoch. For example, 0 in a UTC+8 zone gives 1970, month 1,
     * day 1, 08:00; the month is made 1-based here.
     */
    public static TimerParams getLocalTimeByUtcParams(long timeStamp) {
        TimerParams tp = new TimerParams();

        Date date = new Date(timeStamp * 1000L);//s to ms

        GregorianCalendar utcDate = new GregorianCalendar(TimeZone.getTimeZone(UTC_TIMEZONE));
        SimpleDateFormat sf = new SimpleDateFormat("yyyy年MM月dd日 hh时mm分ss秒");
        Log.e("", "getLocalTimeByTimestamp: " + sf.format(date));
        utcDate.setTime(date);
        Date utc = utcDate.getTime();

        // Changing the zone after setTime keeps the same instant, so the fields read below are in
        // local time.
        utcDate.setTimeZone(TimeZone.getDefault());

        tp.day = (utcDate.get(Calendar.DAY_OF_MONTH));
        tp.month = (utcDate.get(Calendar.MONTH) + 1);
        tp.year = (utcDate.get(Calendar.YEAR));
        tp.hour = (utcDate.get(Calendar.HOUR_OF_DAY));
        tp.minutesContainHour = utcDate.get(Calendar.HOUR_OF_DAY) * 60 + utcDate.get(Calendar.MINUTE);
        tp.minutes = utcDate.get(Calendar.MINUTE);
        tp.second = utcDate.get(Calendar.SECOND);

        return tp;
    }

    // 获取当前时间
    public String getTime() {
        // Formats the current moment with a 24-hour pattern. Unlike the other members, this one
        // needs an instance.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日   HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
        String time = formatter.format(curDate);
        return time;
    }

    /**
     * Holds a date and time split into Calendar fields. minutesContainHour equals hour*60+minutes,
     * and loopWeekdayInDevice is set only by getUTCTimerParamsOfLoop.
     */
    public static class TimerParams {
        public int hour;
        public int minutes;
        public int second;
        public int day;
        public int month;
        public int year;
        public int minutesContainHour;
        public ArrayList<Integer> loopWeekdayInDevice;
    }
}
