/*
 * Lets the user pick a local date and time, an on/off action and a remark for one device's
 * one-shot timed plan, then posts it to the server as a new or updated plan. The fragment works in
 * add mode, or in edit mode when a DelayTask was handed in with isEdit set, and both onCreateView
 * and onHiddenChanged fill the views for the current mode. Confirm runs createDelayTask, which
 * rejects times not in the future, converts the choice to UTC and, after a confirmation dialog,
 * calls createPlan to send the JSON. onRequestCompleted then records analytics and returns to the
 * task list. It relies on MainActivity as host for the token, unique id, tab bar and back
 * handling.
 */
package com.ellavo.cosylin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ellavo.cosylin.App.CosyLinApp;
import com.ellavo.cosylin.Helper.UIHelper;
import com.ellavo.cosylin.Interface.OnBackPressedListener;
import com.ellavo.cosylin.Net.Analytics;
import com.ellavo.cosylin.Net.ServerRequest;
import com.ellavo.cosylin.data.DelayTask;
import com.ellavo.cosylin.data.ServerError;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets newPostJSONRequest from ServerRequestFragment and passes itself as the listener, so its own
 * onRequestCompleted receives every result.
 */
public class DelayTaskEditFragment extends ServerRequest.ServerRequestFragment implements View.OnClickListener, OnBackPressedListener, ServerRequest.IServerRequestListener {
    private static final String TAG = "DelayTaskEditFragment";
    /**
     * New plans post to PATH_CREATE_PLAN and edits to UPDATE_PLAN, but both requests carry the
     * same tag.
     */
    private static final String PATH_CREATE_PLAN = "/createPlan";
    private static final String UPDATE_PLAN = "/updatePlan2";
    private static final String ARG_PARAM1 = "param1";
    /**
     * Comes from the arguments in onCreate or from setDeviceId/setParams; it is sent as "cid" and
     * handed back when returning to the task list.
     */
    private String mDeviceId;
    /**
     * The chosen local date and time, with the month zero-based as Calendar uses it; year, month
     * and day all zero means no date was picked, so createDelayTask falls back to today.
     */
    private int settingDay;
    private int settingMonth;
    private int settingYear;
    private int settingHour;
    private int settingMinute;

    private TextView title;
    private ImageButton rtnBtn;
    private Button dateCalender;
    private Button timeCalender;
    private Button confirmBtn;
    private EditText remarkEditText;
    private Switch actionSwitch;
    private View mProgressForm;
    /**
     * Edit mode needs both delayTask non-null and isEdit true; onHiddenChanged clears both when
     * the fragment is hidden.
     */
    private DelayTask delayTask;
    private boolean isEdit;

    public static DelayTaskEditFragment newInstance(String deviceID) {
        DelayTaskEditFragment fragment = new DelayTaskEditFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, deviceID);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only the device id goes into the arguments bundle; the task and edit flag are set directly
     * as fields.
     */
    public static DelayTaskEditFragment newDelayTaskEditFragment(DelayTask task,String deviceID){
        DelayTaskEditFragment fragment = new DelayTaskEditFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, deviceID);
        fragment.delayTask=task;
        fragment.isEdit=true;
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Puts a reused instance into edit mode; the views change only when onHiddenChanged(false) or
     * onCreateView refills them.
     */
    public void setParams(DelayTask task,String deviceId){
        delayTask=task;
        mDeviceId=deviceId;
        isEdit=true;
    }

    public void setDeviceId(String mDeviceId){
        this.mDeviceId=mDeviceId;
    }

    public DelayTaskEditFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When arguments exist, their id replaces any id set through setDeviceId before onCreate
        // ran.
        if (getArguments() != null) {
            mDeviceId = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_delay_task_add_item, container, false);
        title = (TextView) v.findViewById(R.id.textView3);
        rtnBtn= (ImageButton)v.findViewById(R.id.frag_add_delay_task_btn_return);
        rtnBtn.setOnClickListener(this);


        final Calendar mCurrentDate = Calendar.getInstance();
        dateCalender = (Button) v.findViewById(R.id.frag_add_delay_task_date_calender);
        // Current Date
        dateCalender.setText((checkDigit(mCurrentDate.get(Calendar.MONTH)+1) + "/" +
                checkDigit(mCurrentDate.get(Calendar.DAY_OF_MONTH))) + "/" +
                checkDigit(mCurrentDate.get(Calendar.YEAR)));
        dateCalender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker always opens at today, not at the date picked before.
                final Calendar mCurrentDate = Calendar.getInstance();
                int mYear = mCurrentDate.get(Calendar.YEAR);
                int mMonth = mCurrentDate.get(Calendar.MONTH);
                int mDay = mCurrentDate.get(Calendar.DAY_OF_MONTH);
                // date picker dialog
                DatePickerDialog mDatePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker datepicker, int selectedYear, int selectedMonth, int selectedDay) {
                        // set selected date into textview
                        settingYear = selectedYear;
                        settingMonth = selectedMonth;
                        settingDay = selectedDay;


                        // selectedMonth is zero-based, so it gets one added for display only, e.g.
                        // 2 shows as "03".
                        dateCalender.setText(checkDigit(selectedMonth + 1) + "/" +
                                checkDigit(selectedDay) + "/" + selectedYear);

                    }
                }, mYear, mMonth, mDay);
                mDatePicker.setTitle(getString(R.string.select_date));
                mDatePicker.show();
            }
        });
        timeCalender = (Button) v.findViewById(R.id.frag_add_delay_task_time_calender);
        // Shows 00:00, which matches settingHour and settingMinute while they are still 0.
        timeCalender.setText(checkDigit(0) +
                ":" + checkDigit(0));
        timeCalender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar mCurrentDate = Calendar.getInstance();
                // The time picker opens at the current local time in 24-hour form, not at the time
                // picked before.
                int selectedHour = mCurrentDate.get(Calendar.HOUR_OF_DAY);
                int selectedMinute = mCurrentDate.get(Calendar.MINUTE);
                TimePickerDialog mTimePicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        // set selected time into textview
                        settingHour = selectedHour;
                        settingMinute = selectedMinute;

                        timeCalender.setText(checkDigit(selectedHour) + ":" +
                                checkDigit(selectedMinute));
                    }
                }, selectedHour, selectedMinute, true);//Yes 24 hour time
                mTimePicker.setTitle(getString(R.string.select_time));
                mTimePicker.show();
            }
        });
        remarkEditText = (EditText) v.findViewById(R.id.frag_add_delay_task_event_mark);
        actionSwitch = (Switch) v.findViewById(R.id.frag_add_delay_task_switch);
        confirmBtn = (Button) v.findViewById(R.id.frag_add_delay_task_confirm);
        confirmBtn.setOnClickListener(this);
        mProgressForm = v.findViewById(R.id.common_progress_form);
        // The overlay takes clicks and focus so taps do not reach the form underneath while a
        // request is running.
        mProgressForm.setClickable(true);
        mProgressForm.setFocusable(true);

        setBackListener(this);
        // Picks the mode: the stored task's values in edit mode, otherwise a blank add form.
        if(delayTask!=null&&isEdit){
            initViewWithEdit();
        }else {
            initView();
        }
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG, "onStart");
        // A fragment started while hidden leaves the tab bar alone; onHiddenChanged hides it when
        // shown.
        if (this.isVisible()) {
            hideTab();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    private void initView(){
        if(title!=null){
            title.setText(getActivity().getString(R.string.frag_delay_task_add_task_title));
        }
        final Calendar mCurrentDate = Calendar.getInstance();
        // Current Date
        dateCalender.setText((checkDigit(mCurrentDate.get(Calendar.MONTH)+1) + "/" +
                checkDigit(mCurrentDate.get(Calendar.DAY_OF_MONTH))) + "/" +
                checkDigit(mCurrentDate.get(Calendar.YEAR)));

        timeCalender.setText(checkDigit(0) +
                ":" + checkDigit(0));
        remarkEditText.setText("");
        // The fields hold what is sent: no date picked (today) and 00:00, as shown.
        settingYear = settingMonth = settingDay = settingHour = settingMinute = 0;
    }

    private void initViewWithEdit(){
        initTitle();
        initDate();
        initTime();
        initRemark();
        initAction();
    }

    private void initTitle(){
        if(title!=null){
            title.setText(getActivity().getString(R.string.frag_edit_delay_task_title));
        }
    }

    private void initDate(){
        // Shows the task's stored values as they are, without padding, and keeps them as the
        // date to send (the month zero-based, as the DatePicker gives it).
        dateCalender.setText(""+delayTask.getSettingMonth()+"/"+delayTask.getSettingDay()+"/"+delayTask.getSettingYear());
        settingYear = delayTask.getSettingYear();
        // The stored month is one-based, as createPlan sends month + 1, so subtracting 1 gives
        // back the picker's form.
        settingMonth = delayTask.getSettingMonth() - 1;
        settingDay = delayTask.getSettingDay();
    }

    private void initTime(){
        // startTime is minutes after midnight, e.g. 390 shows as "6:30", with the hour unpadded
        // and the minute padded.
        timeCalender.setText((delayTask.getStartTime()/60)+":"+checkDigit(delayTask.getStartTime()%60));
        settingHour = delayTask.getStartTime() / 60;
        settingMinute = delayTask.getStartTime() % 60;
    }

    private void initRemark(){
        remarkEditText.setText(delayTask.getMark());
    }

    private void initAction(){
        // Only action 1 checks the switch; any other value leaves it off.
        if(delayTask.getAction()==1){
            actionSwitch.setChecked(true);
        }else{
            actionSwitch.setChecked(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When shown, back handling is taken again and the views are refilled for the current
        // mode.
        if (!hidden) {
            hideTab();
            setBackListener(this);
            if(delayTask!=null&&isEdit){
                initViewWithEdit();
            }else {
                initView();
            }
        }else{
            // When hidden, back handling is released and the edit state is dropped, so the next
            // show is add mode unless setParams is called first.
            setBackListener(null);
            delayTask=null;
            isEdit=false;
        }
    }

    private void hideTab() {
        MainActivity ma = (MainActivity) getActivity();
        ma.hideTab();
    }

    private void setBackListener(OnBackPressedListener listener) {
        // A detached fragment has no host to register with, so the call is skipped.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setOnBackPressedListener(listener);
        }
    }

    private void showDelayTaskFragment() {
        MainActivity ma = (MainActivity) getActivity();
        ma.showDelayTaskFragment(mDeviceId);
    }


    private void createDelayTask() {
        if (dateCalender.getText() == null) {
            Log.e(TAG, "createDelayTask: date is null");
            UIHelper.promptError(getActivity(), getString(R.string.frag_delay_task_add_setting_date_null));
        } else if (timeCalender.getText() == null) {
            Log.e(TAG, "createDelayTask: time is null");
            UIHelper.promptError(getActivity(), getString(R.string.frag_delay_task_add_setting_time_null));
        }else {
            //获取当前时间
            Calendar rightNow = Calendar.getInstance();
            int year = rightNow.get(Calendar.YEAR);
            int month = rightNow.get(Calendar.MONTH);
            int day = rightNow.get(Calendar.DAY_OF_MONTH);
            // Year followed by the two-digit zero-based month and day, e.g. month 2 and day 5 give
            // the year then "0205", so as an int it orders dates the same way setDate is built.
            String nowDate = year + checkDigit(month) + checkDigit(day);
            // All three zero means the date picker was never used; today's date is stored so the
            // comparison and the request use it.
            if (settingYear == 0 && settingMonth == 0 && settingDay == 0) {
                settingYear = year;
                settingMonth = month;
                settingDay = day;
                Log.e(TAG, "createDelayTask: the date is no select");
                Log.e(TAG, "createDelayTask: " + settingDay + "/" + settingMonth + "/" + settingYear);
            }
            String setDate = checkDigit(settingYear) + checkDigit(settingMonth) + checkDigit(settingDay);
            int nDay = Integer.parseInt(nowDate);
            int sDay = Integer.parseInt(setDate);
            int nowTime = rightNow.get(Calendar.HOUR_OF_DAY) * 60 + rightNow.get(Calendar.MINUTE);
            int setTime = settingHour * 60 + settingMinute;
            //判断时间是否可设为闹钟
            if (nDay > sDay || (nDay == sDay && nowTime >= setTime)) {
                Log.e(TAG, "createDelayTask: the setting date less then now time");
                UIHelper.promptError(getActivity(), getString(R.string.frag_delay_task_add_setting_time_less_then_now));
            } else {
                boolean settingAction = actionSwitch.isChecked();
                final int action;
                if (settingAction) {
                    action = 1;
                } else {
                    action = 0;
                }

                // The picked values are set as local fields on a calendar in the default time
                // zone.
                GregorianCalendar c = new GregorianCalendar();

                c.set(Calendar.YEAR, settingYear);
                c.set(Calendar.MONTH, settingMonth);
                c.set(Calendar.DAY_OF_MONTH, settingDay);
                c.set(Calendar.HOUR_OF_DAY, settingHour);
                c.set(Calendar.MINUTE, settingMinute);
                // getTime fixes the instant from the local fields before the zone changes;
                // otherwise the unresolved fields would be read as UTC.
                c.getTime();
                Log.e(TAG, "TimerParams  :Local day: " + c.get(Calendar.DAY_OF_MONTH) + ", month: " + c.get(Calendar.MONTH) + ", year: "
                        + c.get(Calendar.YEAR) + ", hour: " + c.get(Calendar.HOUR_OF_DAY) + ", minute: " + c.get(Calendar.MINUTE));

                // From here get() returns UTC fields, so the date can move by a day, e.g. 01:00
                // local at UTC+2 becomes 23:00 of the day before, giving startTime 1380.
                c.setTimeZone(TimeZone.getTimeZone("UTC"));
                final int d, y, m;
                d = c.get(Calendar.DAY_OF_MONTH);
                m = c.get(Calendar.MONTH);
                y = c.get(Calendar.YEAR);
                final int startTime = c.get(Calendar.MINUTE) + c.get(Calendar.HOUR_OF_DAY) * 60;
                c.getTime();
                Log.e(TAG, "createDelayTask: start time " + startTime);
                Log.e(TAG, "UTC day: " + c.get(Calendar.DAY_OF_MONTH) + ", month: " + c.get(Calendar.MONTH) + ", year: "
                        + c.get(Calendar.YEAR) + ", hour: " + c.get(Calendar.HOUR_OF_DAY) + ", minute: " + c.get(Calendar.MINUTE));


                AlertDialog.Builder db = new AlertDialog.Builder(getActivity());
                // The dialog text follows the mode; the request is sent only on OK, and cancel
                // leaves the form as it is.
                if (delayTask != null && isEdit) {
                    db.setTitle(R.string.frag_regular_task_edit_title);
                    db.setMessage(getActivity().getString(R.string.frag_regular_task_edit));
                } else {
                    db.setTitle(R.string.frag_regular_task_add_success);
                    db.setMessage(getActivity().getString(R.string.frag_regular_task_add_success_go_to_regular_fragment));
                }
                // Not cancelable, so only the two buttons can close it.
                db.setCancelable(false);
                db.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        createPlan(startTime,action, y, m, d);
                    }
                });
                db.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                db.create().show();
            }
        }

    }

    private void createPlan(int startTime,int action,int y,int m,int d){
        // Shown before the request and hidden again in onRequestCompleted, or here on a
        // JSONException.
        mProgressForm.setVisibility(View.VISIBLE);
        String token = ((MainActivity) getActivity()).getToken();
        String uniqueId = ((MainActivity) getActivity()).getUniqueId();
        String remarkText;
        if (remarkEditText.getText() == null) {
            remarkText = "";
        } else {
            remarkText = remarkEditText.getText().toString();
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cid", mDeviceId);
            // planId 0 marks a new plan; edit mode sends the existing task's id.
            if(delayTask!=null&&isEdit){
                jsonObject.put("planId", delayTask.getPlanId());
            }else {
                jsonObject.put("planId",0);
            }
            jsonObject.put("start_time", startTime);
            jsonObject.put("start_action", action);
            jsonObject.put("status", "true");
            jsonObject.put("year", y);
            // m comes from a zero-based Calendar month, so the server receives 1 to 12.
            jsonObject.put("month", m + 1);
            jsonObject.put("day", d);
            jsonObject.put("remark", remarkText);
            jsonObject.put("type", "timer");
            final String body = (jsonObject.toString());
            Log.e(TAG, "createTask: body is " + body);

            final ServerRequest request;
            // The body is the same for both modes; only the path differs.
            if(delayTask!=null&&isEdit){
                request = newPostJSONRequest(DelayTaskEditFragment.this, token, uniqueId,
                        UPDATE_PLAN, body);
            }else {
                request = newPostJSONRequest(DelayTaskEditFragment.this, token, uniqueId,
                        PATH_CREATE_PLAN, body);
            }
            // onRequestCompleted switches on this tag, and updates are tagged "createPlan" too.
            request.setTag("createPlan");
            request.execute();
        } catch (JSONException e) {
            e.printStackTrace();
            mProgressForm.setVisibility(View.GONE);
        }
    }

    /**
     * 日期和时间的整理
     *
     * @param number
     * @return String
     */
    private String checkDigit(int number) {

        // Pads to two digits, e.g. 7 gives "07" and 12 gives "12"; a year passes through
        // unchanged.
        return number <= 9 ? "0" + number : String.valueOf(number);
    }


    /**
     * Back returns to the task list for the same device without sending anything.
     */
    @Override
    public void onBack() {
        Log.e(TAG, "onBack");
        showDelayTaskFragment();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.frag_add_delay_task_btn_return:
                showDelayTaskFragment();
                break;
            case R.id.frag_add_delay_task_confirm:
                createDelayTask();
                break;
            default:
                break;
        }
    }

    private void postCreateDelayTaskEvent(String result) {
        String account = CosyLinApp.getAccount();
        String eventName = "delay";
        String reason = "Create delay task";
        String startTime = "";

        String token = ((MainActivity) getActivity()).getToken();
        String uniqueId = ((MainActivity) getActivity()).getUniqueId();
        // The event is posted only when both the token and the unique id are present; the start
        // time field is always sent empty.
        if (token != null && uniqueId != null) {
            Analytics.Event event = new Analytics.Event(account, eventName, result, reason,
                    startTime);
            Analytics.instance().postEvent(event, token, uniqueId);
        }
    }

    @Override
    public void onRequestCompleted(ServerRequest request, boolean isSuccess,
            ServerError error, String respBody) {

        // Hidden first, so the overlay is cleared on success, on failure and when detached alike.
        mProgressForm.setVisibility(View.GONE);

        // Without a host the MainActivity casts below would fail, so nothing more is done.
        if (getActivity() == null) {
            return;
        }
        if (isSuccess) {
            String tag = request.tag();
            switch (tag) {
                case "createPlan":
                    ((MainActivity) getActivity()).setUmengEvent("CreateDelayTaskSuccess", null);
                    String result = "CREATE DELAY TASK SUCCESS";
                    postCreateDelayTaskEvent(result);
                    Log.e(TAG, "create task");
                    // Returns to the list only on a non-empty body; an empty body leaves the form
                    // open with the progress hidden.
                    if (!respBody.isEmpty()) {
                        back2DelayTaskFragment(mDeviceId);
                    }
                    break;
            }
        } else {
            // Failures that come without a ServerError record no analytics event.
            if (error != null) {
                ((MainActivity) getActivity()).setUmengEvent("CreateDelayTaskError", null);
                String result = "CREATE DELAY TASK FAILED";
                postCreateDelayTaskEvent(result);
            }
        }
    }

    private void back2DelayTaskFragment(String mDeviceId) {
        MainActivity ma = (MainActivity) getActivity();
        ma.showDelayTaskFragment(mDeviceId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page tracking starts here and is ended in onPause, so each visible period is counted
        // once.
        MobclickAgent.onPageStart("DelayTaskEditPage");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("DelayTaskEditPage");
    }
}
