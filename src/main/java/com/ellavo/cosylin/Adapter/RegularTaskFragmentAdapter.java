/*
 * Shows a list of RegularTask entries as rows with open and close times, start and end actions, a
 * weekday summary and an on/off switch. Switch changes become calls on the owning
 * RegularTaskFragment. getView binds each row through a cached ViewHolder and attaches a listener
 * that reads the row position from the switch tag. When a task with no weekdays is switched on,
 * isOverTime and isTodayOrEarlier compare its stored date and minutes with the clock to choose
 * between starting the plan, setting it up for tomorrow directly, or asking first in a dialog. The
 * isCancelSetTimer field is shared between that dialog's cancel button and the listener, and
 * updateData and deleteItem change the backing list and then redraw through invalidate.
 */
package com.ellavo.cosylin.Adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.ellavo.cosylin.Helper.TimerHelper;
import com.ellavo.cosylin.R;
import com.ellavo.cosylin.RegularTaskFragment;
import com.ellavo.cosylin.data.RegularTask;

import java.util.ArrayList;
import java.util.Calendar;

public class RegularTaskFragmentAdapter extends BaseAdapter {

    private final static String TAG = "RegularTaskAdapter";

    /**
     * Set only by the dialog's cancel button just before it unchecks the switch. The listener run
     * by that uncheck sees it and skips stopOrStartPlan, and every listener run clears it again at
     * its end.
     */
    private boolean isCancelSetTimer;

    /**
     * Holds the caller's list reference, so deleteItem removes from the same list object that was
     * passed in.
     */
    private ArrayList<RegularTask> regularTasks;
    private final LayoutInflater viewInflater;
    private final RegularTaskFragment mFragment;

    public RegularTaskFragmentAdapter(ArrayList<RegularTask> regularTasks_, LayoutInflater viewInflater_,
                                      RegularTaskFragment fragment) {
        this.viewInflater = viewInflater_;
        this.regularTasks = regularTasks_;
        this.mFragment = fragment;
    }

    @Override
    public int getCount() {
        return this.regularTasks.size();
    }

    @Override
    public Object getItem(int i) {
        return this.regularTasks.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are row positions, so they change when deleteItem shifts later items up.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder vh;
        if (convertView == null) {
            // Inflated only when no recycled row is offered; the ViewHolder stored in the row tag
            // saves the findViewById lookups on later reuse.
            convertView = this.viewInflater.inflate(R.layout.fragment_regular_task_list_item, null);
            vh = new ViewHolder();

            vh.openTimeView = (TextView) convertView.findViewById(R.id.open_time);
            vh.closeTimeView = (TextView) convertView.findViewById(R.id.close_time);
            vh.switchView = (Switch) convertView.findViewById(R.id.task_switch);
            vh.weeklyView = (TextView) convertView.findViewById(R.id.weekly);
            vh.timeAActionView = (TextView) convertView.findViewById(R.id.time_a_action);
            vh.timeBActionView = (TextView) convertView.findViewById(R.id.time_b_action);
            vh.weeklyRepeat = (TextView) convertView.findViewById(R.id.weekly_repeat);

            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        RegularTask t = this.regularTasks.get(position);

        // Each time is formatted with the device's 12- or 24-hour preference, read through the
        // fragment's activity.
        vh.openTimeView.setText(t.getOpenOrCloseTimeString(true, DateFormat.is24HourFormat(mFragment.getActivity())));
        vh.closeTimeView.setText(t.getOpenOrCloseTimeString(false, DateFormat.is24HourFormat(mFragment.getActivity())));

        // A recycled row's switch still carries the listener bound for the task shown before.
        // Without removing it first, setChecked would fire it and start or stop that other task's
        // plan.
        vh.switchView.setOnCheckedChangeListener(null);
        vh.switchView.setChecked(t.getSwitch());

        String weekly = t.getWeeklyString(mFragment.getActivity());
        vh.weeklyView.setText(weekly);

        // An empty weekday summary marks a one-off task, which gets the only-once label instead of
        // the weekly one.
        if (weekly.isEmpty()) {
            vh.weeklyRepeat.setText(R.string.frag_regular_task_list_weekly_only_once);
        } else {
            vh.weeklyRepeat.setText(R.string.frag_regular_task_list_item_text_weekly);
        }

        // An action code of 1 is shown as open; any other value is shown as close.
        if (t.getStartAction() == 1) {
            vh.timeAActionView.setText(R.string.frag_regular_task_list_item_text_open);
        } else {
            vh.timeAActionView.setText(R.string.frag_regular_task_list_item_text_close);
        }

        if (t.getEndAction() == 1) {
            vh.timeBActionView.setText(R.string.frag_regular_task_list_item_text_open);
        } else {
            vh.timeBActionView.setText(R.string.frag_regular_task_list_item_text_close);
        }

        // The listener is attached anew at each bind, so the position stored on the switch tells
        // it which task the switch belongs to.
        vh.switchView.setTag(position);
        vh.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int position = (int) buttonView.getTag();
                final int planId = regularTasks.get(position).getPlanId();
                // Turning a task off, or toggling a task that repeats on some weekday, goes
                // straight to stopOrStartPlan with the new state. The call is skipped when the
                // flag shows the change came from the dialog's cancel.
                if (!buttonView.isChecked() || regularTasks.get(position).getWeekly().length != 0) {
                    Log.e(TAG, "dialog.dismiss");
                    if(!isCancelSetTimer){
                        mFragment.stopOrStartPlan(planId, buttonView.isChecked());
                        isCancelSetTimer = false;
                    }
                } else if (regularTasks.get(position).getWeekly().length == 0) {
                    // A one-off task being switched on whose date or time is still ahead is
                    // handled without asking; one whose time has passed gets the dialog.
                    if (!isOverTime(position)) {
                        Log.e(TAG, "onCheckedChanged: not tomorrow task");
                        // Since isOverTime returned false, this holds only for a task dated today
                        // whose start or close minute is still ahead. It goes to
                        // createTaskForTomorrow with false, while the dialog's OK passes true.
                        if (isTodayOrEarlier(position)) {
                            mFragment.createTaskForTomorrow(planId, false);
                        } else {
                            // A task dated after today keeps its date.
                            mFragment.stopOrStartPlan(planId, true);
                        }
                    } else {
                        Log.e(TAG, "onCheckedChanged: is check");
                        AlertDialog.Builder db = new AlertDialog.Builder(mFragment.getActivity());
                        // Back presses and outside taps cannot close the dialog, so the switch
                        // cannot stay checked with neither button's action run.
                        db.setCancelable(false);
                        db.setTitle(R.string.tip);
                        db.setMessage(R.string.regular_task_dialog_text);
                        db.setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Log.e(TAG, "onCheckedChanged: tomorrow task");
                                        mFragment.createTaskForTomorrow(planId, true);
                                    }
                                });
                        db.setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The flag must be set before setChecked(false), because
                                        // that call runs this same listener at once. With the flag
                                        // set, that run skips stopOrStartPlan.
                                        isCancelSetTimer = true;
                                        vh.switchView.setChecked(false);
                                        dialog.dismiss();
                                    }
                                });
                        db.create().show();
                    }
                }
                // Clears the flag on every path, including the nested run caused by the cancel
                // button, so the next user toggle is handled normally.
                isCancelSetTimer = false;
            }
        });

        return convertView;
    }

    /**
     * Pads one-digit values to two characters, e.g. 7 becomes "07" and 12 stays "12", so dates
     * join into fixed-width yyyyMMdd numbers.
     */
    private String checkDigit(int number) {
        return number <= 9 ? "0" + number : String.valueOf(number);
    }

    private boolean isTodayOrEarlier(int position) {
        Calendar rightNow = Calendar.getInstance();

        int year = rightNow.get(Calendar.YEAR);
        int month = rightNow.get(Calendar.MONTH);
        int newDay = rightNow.get(Calendar.DAY_OF_MONTH);

        boolean todayOrEarlier = false;

        RegularTask task = regularTasks.get(position);

        // The task's month is used as stored, while Calendar's 0-based month gets +1, so both
        // sides are 1-based; month 3, day 7 contributes "0307". Fixed widths make the resulting
        // numbers compare in date order.
        String tStartDate = task.getYear() + checkDigit(task.getMonth()) +
                checkDigit(task.getDay());
        String tNewDate = year + checkDigit(month + 1) +
                checkDigit(newDay);

        int sDate = Integer.valueOf(tStartDate);
        int nDate = Integer.valueOf(tNewDate);

        Log.e(TAG, "isOverTime: sDate :" + sDate);
        Log.e(TAG, "isOverTime: nDate :" + nDate);

        // Equal dates count, so a task dated today returns true.
        if (sDate <= nDate) {
            todayOrEarlier = true;
        }
        return todayOrEarlier;
    }

    /**
     * 判断时间是否超过当前时间
     */
    private boolean isOverTime(int position) {

        boolean isOverTime = false;

        Calendar rightNow = Calendar.getInstance();

        // Minutes since midnight, e.g. 14:30 gives 870; the task's start and close times are
        // compared on this scale.
        int nowTime = rightNow.get(Calendar.HOUR_OF_DAY) * 60 + rightNow.get(Calendar.MINUTE);

        RegularTask task = regularTasks.get(position);

        int mStartTime = task.getStartTime();
        int mNewEndTime = task.getCloseTimeInt();

        int year = task.getYear();
        int month = task.getMonth();
        int day = task.getDay();
        // TimerHelper's month is 0-based, as the +1 in the log and in the date below show.
        TimerHelper.TimerParams now = TimerHelper.getLocalNowTime();
        Log.e(TAG, "isOverTime: year " + year);
        Log.e(TAG, "isOverTime: month " + month);
        Log.e(TAG, "isOverTime: day " + day);
        Log.e(TAG, "isOverTime: nowYear " + TimerHelper.getLocalNowTime().year);
        Log.e(TAG, "isOverTime: nowMonth " + (TimerHelper.getLocalNowTime().month + 1));
        Log.e(TAG, "isOverTime: nowDay " + TimerHelper.getLocalNowTime().day);
        Log.e(TAG, "isOverTime: mStartTime " + mStartTime);
        Log.e(TAG, "isOverTime: mNewEndTime " + mNewEndTime);
        Log.e(TAG, "isOverTime: nowTime " + nowTime);
        // The task still counts as upcoming when its date (yyyyMMdd, the task's month 1-based) is
        // after today, or is today and its start or close minute is after now.
        int taskDate = year * 10000 + month * 100 + day;
        int today = now.year * 10000 + (now.month + 1) * 100 + now.day;
        if (taskDate > today || taskDate == today && (mStartTime > nowTime ||
                mNewEndTime > nowTime)) {
            isOverTime = false;
        } else {
            // Reached for any earlier date, or for today when both minutes are at or before now.
            // For example, start 480 and close 600 with now at 870.
            isOverTime = true;
        }

        return isOverTime;
    }

    public void invalidate(){
        notifyDataSetChanged();
    }

    public void updateData(ArrayList<RegularTask> regularTasks_) {
        this.regularTasks = regularTasks_;
        // Replaces the list reference and redraws; later deleteItem and getTask calls act on the
        // new list.
        invalidate();
    }

    /**
     * Removes only the first task with a matching plan id, and redraws even when none matched.
     */
    public void deleteItem(int planId) {
        for (int i = 0; i < this.regularTasks.size(); i++) {
            if (this.regularTasks.get(i).getPlanId() == planId) {
                this.regularTasks.remove(i);
                break;
            }
        }
        invalidate();
    }

    /**
     * Linear search; returns null when no task has that plan id.
     */
    public RegularTask getTask(int planId) {
        for (RegularTask task : this.regularTasks) {
            if (task.getPlanId() == planId) {
                return task;
            }
        }
        return null;
    }

    /**
     * Caches a row's child views; one instance lives in each inflated row's tag.
     */
    private class ViewHolder {
        public TextView openTimeView;
        public TextView closeTimeView;
        public Switch switchView;
        public TextView weeklyView;
        public TextView timeAActionView;
        public TextView timeBActionView;
        public TextView weeklyRepeat;
    }
}
