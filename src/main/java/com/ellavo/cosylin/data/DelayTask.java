/*
 * Holds one delayed task as plain fields: a date split into year, month and day, an int start
 * time, an int action, a user mark, a plan id, a status string and the time the task was set, as
 * text. Every field has a getter and a setter, and no method checks ranges, so callers must
 * validate values. getSettingDate is the only derived value and parses the stored text back into a
 * Date.
 */
package com.ellavo.cosylin.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

//每一个DelayTask为一个任务
public class DelayTask {
    private int settingYear;//设置年
    private int settingMonth;//设置月
    private int settingDay;//设置天
    private String status;
    private int startTime;//设置Timer
    private int action;//执行动作
    private String mark;//为用户标记
    private int planId;//id标记
    private String taskSettingTime;//任务设置时间

    /**
     * The settingTime argument is stored as startTime, and status is the last argument although it
     * is declared as the fourth field.
     */
    public DelayTask(int settingYear, int settingMonth, int settingDay, int settingTime, int action,
                     String mark, int planId, String taskSettingTime, String status) {
        this.settingYear = settingYear;
        this.settingMonth = settingMonth;
        this.settingDay = settingDay;
        this.startTime = settingTime;
        this.action = action;
        this.mark = mark;
        this.planId = planId;
        this.taskSettingTime = taskSettingTime;
        this.status = status;
    }

    public void setSettingYear(int year) {
        this.settingYear = year;
    }

    public void setSettingMonth(int month) {
        this.settingMonth = month;
    }

    public void setSettingDay(int day) {
        this.settingDay = day;
    }

    public void setStartTime(int settingTime) {
        this.startTime = settingTime;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setPlanId(int planId) {
        this.planId = planId;
    }

    public void setTaskSettingTime(String taskSettingTime) {
        this.taskSettingTime = taskSettingTime;
    }

    public int getSettingYear() {
        return settingYear;
    }

    public String getStatus() {
        return status;
    }

    public int getSettingMonth() {
        return settingMonth;
    }

    public int getSettingDay() {
        return settingDay;
    }

    public int getStartTime() {
        return startTime;
    }

    public int getAction() {
        return action;
    }

    public String getMark() {
        return mark;
    }

    public int getPlanId() {
        return planId;
    }

    public String getTaskSettingTime() {
        return taskSettingTime;
    }

    public Date getSettingDate() {
        // The pattern has two spaces between the date and the time, so taskSettingTime must use
        // the same spacing to parse.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
        // Fallback returned when the text is skipped or fails to parse; this deprecated
        // constructor takes the year minus 1900 and a zero-based month.
        Date date = new Date(2013 - 1900, 10 - 1, 10, 10, 10, 10);
        try {
            if (taskSettingTime != "") {
                date = df.parse(taskSettingTime);
            }
        } catch (ParseException e) {
            // A parse failure is only printed, and the fallback Date is still returned.
            e.printStackTrace();
        }
        return date;
    }
}
