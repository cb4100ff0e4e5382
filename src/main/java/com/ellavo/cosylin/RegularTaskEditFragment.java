/*
 * Lets the user create or edit a timed open/close schedule for one device: a start and an end time
 * in minutes since midnight, an on/off action for each, and a set of weekdays, where no weekdays
 * means the task runs once. Views are bound in onCreateView and filled either with defaults or
 * from the RegularTask handed in by newRegularTaskEditFragment or setParams. onHiddenChanged
 * refills them each time the fragment is shown again and clears the edit state when it is hidden.
 * The confirm button checks the input and shows a summary dialog; on OK, createTask converts the
 * local time to UTC timer values through TimerHelper and posts them as JSON to the create or
 * update path. onRequestCompleted hides the progress view, records analytics and returns to the
 * task list on success, and the host activity is cast to MainActivity throughout.
 */
package com.ellavo.cosylin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ellavo.cosylin.App.CosyLinApp;
import com.ellavo.cosylin.Helper.TimerHelper;
import com.ellavo.cosylin.Helper.UIHelper;
import com.ellavo.cosylin.Interface.OnBackPressedListener;
import com.ellavo.cosylin.Interface.OnFragmentInteractionListener;
import com.ellavo.cosylin.Net.Analytics;
import com.ellavo.cosylin.Net.ServerRequest;
import com.ellavo.cosylin.data.RegularTask;
import com.ellavo.cosylin.data.ServerError;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the return, confirm, time and sunrise/sunset views, as the
 * activity's back-press handler, and as the listener for the requests it sends.
 */
public class RegularTaskEditFragment extends ServerRequest.ServerRequestFragment implements View.OnClickListener, OnBackPressedListener, ServerRequest.IServerRequestListener {
    private static final String TAG = "RegularTaskAddFragment";

    /**
     * Server path used when an existing task is being edited; createTask uses PATH_CREATE_PLAN
     * otherwise.
     */
    private static final String UPDATE_PLAN = "/updatePlan2";
    private static final String PATH_CREATE_PLAN = "/createPlan";
    /**
     * Bundle key for the device id; both factory methods store it and onCreate reads it back into
     * mDeviceId.
     */
    private static final String ARG_PARAM1 = "param1";

    private OnFragmentInteractionListener mListener;
    private View mProgressForm;
    private TextView title;
    /**
     * Device the schedule belongs to; it is sent as "cid" and passed back to the task list when
     * leaving.
     */
    private String mDeviceId;

    /**
     * A checked switch means action 1 and an unchecked one means 0; createRegularTask refuses the
     * form unless the two differ.
     */
    private Switch mTimeAAction;
    private Switch mTimeBAction;

    private Button mStartTimeView;
    private Button mEndTimeView;

    private Button mMonday;
    private Button mTuesday;
    private Button mWednesday;
    private Button mThursday;
    private Button mFriday;
    private Button mSaturday;
    private Button mSunday;

    /**
     * Minutes since midnight, e.g. 7:18 is 438; the pickers give 0..1439, and createRegularTask
     * may add a day to the end time in a local copy without storing it here.
     */
    private int mStartTime;
    private int mEndTime;

    /**
     * Edit mode holds only when this is non-null and isEditTask is true; it changes the title, the
     * dialog title, the planId sent and the request path.
     */
    private RegularTask regularTask;
    public boolean isEditTask = false;

    /**
     * Comma-joined day names, rebuilt as a side effect of getWeekly and read afterwards for the
     * confirm dialog.
     */
    private String weeklyString = "";

    private ArrayList<Button> mButtonList;

    /**
     * Creates the fragment in add mode; only the device id travels in the arguments bundle.
     */
    public static RegularTaskEditFragment newInstance(String param1) {
        RegularTaskEditFragment fragment = new RegularTaskEditFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Creates the fragment in edit mode; the task is put straight into a field rather than into
     * the arguments bundle, so only the device id is kept there.
     */
    public static RegularTaskEditFragment newRegularTaskEditFragment(RegularTask task, String param1) {
        RegularTaskEditFragment fragment = new RegularTaskEditFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.regularTask = task;
        fragment.isEditTask = true;
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Switches an existing instance to edit mode; call it before the fragment is shown again,
     * because onHiddenChanged reads these fields when it becomes visible. If arguments are set,
     * onCreate later replaces mDeviceId with the argument value.
     */
    public void setParams(RegularTask task, String param1) {
        regularTask = task;
        mDeviceId = param1;
        isEditTask = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate");
        // Arguments are null only when neither factory method was used; mDeviceId then keeps
        // whatever setParams or setDevId put there.
        if (getArguments() != null) {
            mDeviceId = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.e(TAG, "onCreateView");
        View v = inflater.inflate(R.layout.fragment_regular_task_add_item, container, false);

        title = (TextView) v.findViewById(R.id.regular_fragment_title);

        ImageButton mReturnBtn = (ImageButton) v.findViewById(R.id.frag_regular_task_add_btn_return);
        Button confirmBtn = (Button) v.findViewById(R.id.frag_regular_task_add_confirm);

        mReturnBtn.setOnClickListener(this);
        confirmBtn.setOnClickListener(this);


        mStartTimeView = (Button) v.findViewById(R.id.time_a);
        mEndTimeView = (Button) v.findViewById(R.id.time_b);

        mStartTimeView.setOnClickListener(this);
        mEndTimeView.setOnClickListener(this);

        mMonday = (Button) v.findViewById(R.id.weekly_mon);
        mTuesday = (Button) v.findViewById(R.id.weekly_tue);
        mWednesday = (Button) v.findViewById(R.id.weekly_wed);
        mThursday = (Button) v.findViewById(R.id.weekly_thu);
        mFriday = (Button) v.findViewById(R.id.weekly_fri);
        mSaturday = (Button) v.findViewById(R.id.weekly_sat);
        mSunday = (Button) v.findViewById(R.id.weekly_sun);

        mMonday.setOnClickListener(onWeeklyClick);
        mTuesday.setOnClickListener(onWeeklyClick);
        mWednesday.setOnClickListener(onWeeklyClick);
        mThursday.setOnClickListener(onWeeklyClick);
        mFriday.setOnClickListener(onWeeklyClick);
        mSaturday.setOnClickListener(onWeeklyClick);
        mSunday.setOnClickListener(onWeeklyClick);

        TextView mSunriseAndSunsetBtn = (TextView) v.findViewById(R.id.frag_regular_task_sunrise_sunset);
        mSunriseAndSunsetBtn.setOnClickListener(this);

        mTimeAAction = (Switch) v.findViewById(R.id.time_a_action);
        mTimeBAction = (Switch) v.findViewById(R.id.time_b_action);

        mProgressForm = v.findViewById(R.id.common_progress_form);
        // Registers this fragment as the back-press handler; setBackListener skips this when no
        // activity is attached.
        setBackListener(this);

        // Clearing first is needed because initWeeklySetting only turns days on, so a selection
        // left from before would otherwise survive.
        setAllWeekdaysSelected(false);

        // Edit mode needs both a task and the flag; either one alone falls back to the add-mode
        // defaults.
        if (regularTask != null && isEditTask) {
            initViewWithEdit();
        } else {
            initView();
        }

        return v;
    }

    /**
     * The selected state of each day button is the only record of the chosen weekdays; getWeekly
     * reads it back when the task is confirmed.
     */
    private void setAllWeekdaysSelected(boolean isCheck) {
        mMonday.setSelected(isCheck);
        mTuesday.setSelected(isCheck);
        mWednesday.setSelected(isCheck);
        mThursday.setSelected(isCheck);
        mFriday.setSelected(isCheck);
        mSaturday.setSelected(isCheck);
        mSunday.setSelected(isCheck);
    }

    /**
     * Toggles the tapped day's selected state, so a second tap deselects it; ids other than the
     * seven day buttons are ignored.
     */
    View.OnClickListener onWeeklyClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.weekly_mon:
                    if (mMonday.isSelected()) {
                        mMonday.setSelected(false);
                    } else {
                        mMonday.setSelected(true);
                    }
                    break;
                case R.id.weekly_tue:
                    if (mTuesday.isSelected()) {
                        mTuesday.setSelected(false);
                    } else {
                        mTuesday.setSelected(true);
                    }
                    break;
                case R.id.weekly_wed:
                    if (mWednesday.isSelected()) {
                        mWednesday.setSelected(false);
                    } else {
                        mWednesday.setSelected(true);
                    }
                    break;
                case R.id.weekly_thu:
                    if (mThursday.isSelected()) {
                        mThursday.setSelected(false);
                    } else {
                        mThursday.setSelected(true);
                    }
                    break;
                case R.id.weekly_fri:
                    if (mFriday.isSelected()) {
                        mFriday.setSelected(false);
                    } else {
                        mFriday.setSelected(true);
                    }
                    break;
                case R.id.weekly_sat:
                    if (mSaturday.isSelected()) {
                        mSaturday.setSelected(false);
                    } else {
                        mSaturday.setSelected(true);
                    }
                    break;
                case R.id.weekly_sun:
                    if (mSunday.isSelected()) {
                        mSunday.setSelected(false);
                    } else {
                        mSunday.setSelected(true);
                    }
                    break;
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG, "onStart");
        // Hides the activity's tab bar only if the fragment is already visible; a hidden fragment
        // does this later in onHiddenChanged.
        if (isVisible()){
            hideTab();
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Page timing is paired with onPageEnd in onPause.
        MobclickAgent.onPageStart("RegularTaskEditPage");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e(TAG, "onPause: " );
        MobclickAgent.onPageEnd("RegularTaskEditPage");
    }

    /**
     * Add-mode defaults are a start of 0 minutes and an end of 720, which match the midnight and
     * noon labels taken from resources chosen by the clock setting; both actions start unchecked.
     */
    private void initView() {
        if (title != null) {
            title.setText(getActivity().getString(R.string.frag_add_regular_task_title));
        }

        if (DateFormat.is24HourFormat(getActivity())) {
            mStartTimeView.setText(getActivity().getString(R.string.frag_regular_task_zero_clock));
            mEndTimeView.setText(getActivity().getString(R.string.frag_regular_task_twelve_clock));
        } else {
            mStartTimeView.setText(getActivity().getString(R.string.frag_regular_task_zero_clock_with_am));
            mEndTimeView.setText(getActivity().getString(R.string.frag_regular_task_twelve_clock_with_pm));
        }
        mStartTime = 0;
        mEndTime = 720;

        mTimeAAction.setChecked(false);
        mTimeBAction.setChecked(false);
    }

    private void initViewWithEdit() {
        initTimeSetting();
        initWeeklySetting();
        initFragmentTitle();
    }

    /**
     * Copies the task's times into the fields so that confirming without touching the pickers
     * keeps them, then shows them formatted. An action of 1 checks its switch; any other value
     * leaves it unchecked.
     */
    private void initTimeSetting() {
        mStartTime = regularTask.getStartTime();
        mEndTime = regularTask.getCloseTimeInt();
        int startAction = regularTask.getStartAction();
        int endAction = regularTask.getEndAction();
        setTimeTextView(mStartTime, mStartTimeView);
        setTimeTextView(mEndTime, mEndTimeView);

        if (startAction == 1){
            mTimeAAction.setChecked(true);
        }else {
            mTimeAAction.setChecked(false);
        }
        if (endAction == 1){
            mTimeBAction.setChecked(true);
        }else {
            mTimeBAction.setChecked(false);
        }
    }

    /**
     * Day numbers run from 1 for Monday to 7 for Sunday. An array of exactly seven entries selects
     * every day without checking its contents; otherwise each listed number selects its day, and
     * numbers outside 1..7 are ignored.
     */
    private void initWeeklySetting() {
        int[] weeklies = regularTask.getWeekly();
        if (weeklies == null || weeklies.length == 0) {
            setAllWeekdaysSelected(false);
            return;
        }
        if (weeklies.length == 7) {
            setAllWeekdaysSelected(true);
        } else {
            for (int weekly : weeklies) {
                switch (weekly) {
                    case 1:
                        mMonday.setSelected(true);
                        break;
                    case 2:
                        mTuesday.setSelected(true);
                        break;
                    case 3:
                        mWednesday.setSelected(true);
                        break;
                    case 4:
                        mThursday.setSelected(true);
                        break;
                    case 5:
                        mFriday.setSelected(true);
                        break;
                    case 6:
                        mSaturday.setSelected(true);
                        break;
                    case 7:
                        mSunday.setSelected(true);
                        break;
                }
            }
        }
    }

    private void initFragmentTitle() {
        title.setText(getActivity().getString(R.string.frag_edit_regular_task_title));
    }

    /**
     * Casts the host to MainActivity, so this fragment works only inside that activity.
     */
    private void hideTab() {
        MainActivity ma = (MainActivity) getActivity();
        ma.hideTab();
    }

    public void setDevId(String devId) {
        mDeviceId = devId;
    }

    /**
     * onHiddenChanged passes null here to unregister the fragment, so back presses go elsewhere
     * while it is hidden.
     */
    private void setBackListener(OnBackPressedListener l) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setOnBackPressedListener(l);
        }
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(this, uri);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.e(TAG, "onHiddenChanged:");

        // Shown again: the same setup as onCreateView runs, because the views are reused and may
        // still hold the previous task's values.
        if (!hidden) {
            hideTab();
            setBackListener(this);
            setAllWeekdaysSelected(false);
            if (regularTask != null && isEditTask) {
                initViewWithEdit();
            } else {
                initView();
            }
        } else {
            // Hidden: the edit state is dropped, so the next showing opens in add mode unless
            // setParams is called before it.
            setBackListener(null);
            regularTask = null;
            isEditTask = false;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails fast with a clearer message when the host does not implement the listener.
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // Drops the listener and the edit state, so a later attach starts in add mode.
        mListener = null;
        regularTask = null;
        isEditTask = false;
        super.onDetach();
    }

    /**
     * The back button returns to the task list for the same device, the same as the on-screen
     * return button.
     */
    @Override
    public void onBack() {
        showRegularTaskFragment();
    }

    private void showRegularTaskFragment() {
        MainActivity ma = (MainActivity) getActivity();
        ma.showRegularTaskFragment(mDeviceId);
    }

    /**
     * Routes every click registered with this fragment; the weekday buttons use onWeeklyClick
     * instead.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.frag_regular_task_add_btn_return:
                showRegularTaskFragment();
                break;
            case R.id.time_a:
                showOpenTimePickerDialog();
                break;
            case R.id.time_b:
                showCloseTimePickerDialog();
                break;
            case R.id.frag_regular_task_sunrise_sunset:
                setSunriseAndSunsetByTimezone();
                break;
            case R.id.frag_regular_task_add_confirm:
                createRegularTask();
                break;
        }
    }

    /**
     * Fills in a whole-week preset for four North American zone names: every weekday selected, the
     * start action off, the end action on, and a start and end time picked by the current month's
     * quarter.
     */
    private void setSunriseAndSunsetByTimezone() {
        Date date = new Date();
        TimeZone zone = TimeZone.getDefault();
        // The default zone's whole English name, so that e.g. "Australian Eastern Standard Time"
        // or "China Standard Time" matches none of the four zones.
        String nowTimezone = zone.getDisplayName(zone.inDaylightTime(date), TimeZone.LONG, Locale.US);
        // The helper's month gets one added here, so 1 is January and the cases run 1..12,
        // matching the month + 1 sent in createTask.
        int month = TimerHelper.getLocalNowTime().month + 1;
        // Preset sunrise/sunset times per season, chosen by the zone name
        if (nowTimezone.equals("Eastern Standard Time") || nowTimezone.equals("Eastern Daylight Time")) {
            Log.e(TAG, "setSunriseAndSunsetByTimezone: EST || EDT");
            // Both the standard and daylight names are matched, so the whole year falls in one
            // branch.
            setAllWeekdaysSelected(true);
            mTimeAAction.setChecked(false);
            mTimeBAction.setChecked(true);

            // Times are minutes since midnight; for January, setTimeTextView shows 438 and 1013 as
            // 07:18 and 16:53.
            switch (month) {
                case 1:
                case 2:
                case 12:
                    mStartTime = 438;
                    mEndTime = 1013;
                    Log.e(TAG, "setSunriseAndSunsetByTimezone:" +
                            "mStartTime : " + mStartTime + ", mEndTime : " + mEndTime);
                    setTimeTextView(mStartTime, mStartTimeView);
                    setTimeTextView(mEndTime, mEndTimeView);
                    break;
                case 3:
                case 4:
                case 5:
                    mStartTime = 377;
                    mEndTime = 1176;
                    Log.e(TAG, "setSunriseAndSunsetByTimezone:" +
                            "mStartTime : " + mStartTime + ", mEndTime : " + mEndTime);
                    setTimeTextView(mStartTime, mStartTimeView);
                    setTimeTextView(mEndTime, mEndTimeView);
                    break;
                case 6:
                case 7:
                case 8:
                    mStartTime = 338;
                    mEndTime = 1226;
                    Log.e(TAG, "setSunriseAndSunsetByTimezone:" +
                            "mStartTime : " + mStartTime + ", mEndTime : " + mEndTime);
                    setTimeTextView(mStartTime, mStartTimeView);
                    setTimeTextView(mEndTime, mEndTimeView);
                    break;
                case 9:
                case 10:
                case 11:
                    mStartTime = 428;
                    mEndTime = 1095;
                    Log.e(TAG, "setSunriseAndSunsetByTimezone:" +
                            "mStartTime : " + mStartTime + ", mEndTime : " + mEndTime);
                    setTimeTextView(mStartTime, mStartTimeView);
                    setTimeTextView(mEndTime, mEndTimeView);
                    break;
            }

        } else if (nowTimezone.equals("Pacific Standard Time") || nowTimezone.equals("Pacific Daylight Time")) {
            Log.e(TAG, "setSunriseAndSunsetByTimezone: PST || PDT");
            setAllWeekdaysSelected(true);
            mTimeAAction.setChecked(false);
            mTimeBAction.setChecked(true);

            switch (month) {
                case 1:
                case 2:
                case 12:
                    mStartTime = 420;
                    mEndTime = 1023;
                    Log.e(TAG, "setSunriseAndSunsetByTimezone:" +
                            "mStartTime : " + mStartTime + ", mEndTime : " + mEndTime);
                    setTimeTextView(mStartTime, mStartTimeView);
                    setTimeTextView(mEndTime, mEndTimeView);
                    break;
                case 3:
                case 4:
                case 5:
                    mStartTime = 422;
                    mEndTime = 1140;
                    Log.e(TAG, "setSunriseAndSunsetByTimezone:" +
                            "mStartTime : " + mStartTime + ", mEndTime : " + mEndTime);
                    setTimeTextView(mStartTime, mStartTimeView);
                    setTimeTextView(mEndTime, mEndTimeView);
                    break;
                case 6:
                case 7:
                case 8:
                    mStartTime = 349;
                    mEndTime = 1206;
                    Log.e(TAG, "setSunriseAndSunsetByTimezone:" +
                            "mStartTime : " + mStartTime + ", mEndTime : " + mEndTime);
                    setTimeTextView(mStartTime, mStartTimeView);
                    setTimeTextView(mEndTime, mEndTimeView);
                    break;
                case 9:
                case 10:
                case 11:
                    mStartTime = 418;
                    mEndTime = 1096;
                    Log.e(TAG, "setSunriseAndSunsetByTimezone:" +
                            "mStartTime : " + mStartTime + ", mEndTime : " + mEndTime);
                    setTimeTextView(mStartTime, mStartTimeView);
                    setTimeTextView(mEndTime, mEndTimeView);
                    break;
            }

        } else if (nowTimezone.equals("Mountain Standard Time") || nowTimezone.equals("Mountain Daylight Time")) {
            Log.e(TAG, "setSunriseAndSunsetByTimezone: MST || MDT");
            setAllWeekdaysSelected(true);
            mTimeAAction.setChecked(false);
            mTimeBAction.setChecked(true);

            switch (month) {
                case 1:
                case 2:
                case 12:
                    mStartTime = 439;
                    mEndTime = 1019;
                    Log.e(TAG, "setSunriseAndSunsetByTimezone:" +
                            "mStartTime : " + mStartTime + ", mEndTime : " + mEndTime);
                    setTimeTextView(mStartTime, mStartTimeView);
                    setTimeTextView(mEndTime, mEndTimeView);
                    break;
                case 3:
                case 4:
                case 5:
                    mStartTime = 382;
                    mEndTime = 1179;
                    Log.e(TAG, "setSunriseAndSunsetByTimezone:" +
                            "mStartTime : " + mStartTime + ", mEndTime : " + mEndTime);
                    setTimeTextView(mStartTime, mStartTimeView);
                    setTimeTextView(mEndTime, mEndTimeView);
                    break;
                case 6:
                case 7:
                case 8:
                    mStartTime = 345;
                    mEndTime = 1227;
                    Log.e(TAG, "setSunriseAndSunsetByTimezone:" +
                            "mStartTime : " + mStartTime + ", mEndTime : " + mEndTime);
                    setTimeTextView(mStartTime, mStartTimeView);
                    setTimeTextView(mEndTime, mEndTimeView);
                    break;
                case 9:
                case 10:
                case 11:
                    mStartTime = 431;
                    mEndTime = 1098;
                    Log.e(TAG, "setSunriseAndSunsetByTimezone:" +
                            "mStartTime : " + mStartTime + ", mEndTime : " + mEndTime);
                    setTimeTextView(mStartTime, mStartTimeView);
                    setTimeTextView(mEndTime, mEndTimeView);
                    break;
            }

        } else if (nowTimezone.equals("Central Standard Time") || nowTimezone.equals("Central Daylight Time")) {
            Log.e(TAG, "setSunriseAndSunsetByTimezone: CST || CDT");
            setAllWeekdaysSelected(true);
            mTimeAAction.setChecked(false);
            mTimeBAction.setChecked(true);

            switch (month) {
                case 1:
                case 2:
                case 12:
                    mStartTime = 436;
                    mEndTime = 1001;
                    Log.e(TAG, "setSunriseAndSunsetByTimezone:" +
                            "mStartTime : " + mStartTime + ", mEndTime : " + mEndTime);
                    setTimeTextView(mStartTime, mStartTimeView);
                    setTimeTextView(mEndTime, mEndTimeView);
                    break;
                case 3:
                case 4:
                case 5:
                    mStartTime = 369;
                    mEndTime = 1172;
                    Log.e(TAG, "setSunriseAndSunsetByTimezone:" +
                            "mStartTime : " + mStartTime + ", mEndTime : " + mEndTime);
                    setTimeTextView(mStartTime, mStartTimeView);
                    setTimeTextView(mEndTime, mEndTimeView);
                    break;
                case 6:
                case 7:
                case 8:
                    mStartTime = 329;
                    mEndTime = 1224;
                    Log.e(TAG, "setSunriseAndSunsetByTimezone:" +
                            "mStartTime : " + mStartTime + ", mEndTime : " + mEndTime);
                    setTimeTextView(mStartTime, mStartTimeView);
                    setTimeTextView(mEndTime, mEndTimeView);
                    break;
                case 9:
                case 10:
                case 11:
                    mStartTime = 423;
                    mEndTime = 1088;
                    Log.e(TAG, "setSunriseAndSunsetByTimezone:" +
                            "mStartTime : " + mStartTime + ", mEndTime : " + mEndTime);
                    setTimeTextView(mStartTime, mStartTimeView);
                    setTimeTextView(mEndTime, mEndTimeView);
                    break;
            }

        } else {
            // Any other zone name leaves every field and view as it was and only shows an error.
            UIHelper.promptError(getActivity(), getString(R.string.frag_regular_task_add_err_time_zone_wrong));
        }

    }

    /**
     * Turns minutes since midnight into button text: 1013 gives hour 16 and minute 53, shown as
     * 16:53 with a 24-hour clock and as 04:53 PM otherwise, with the marker following the default
     * locale. Only the time of today's calendar is formatted, so its date does not matter. A null
     * view is skipped.
     */
    private void setTimeTextView(int time, Button view) {
        if (view != null) {
            int hourOfDay = time / 60;
            int minute = time % 60;
            Log.e(TAG, "setTimeTextView: hourOfDay : " + hourOfDay
                    + ", minute : " + minute);
            SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm aa");

            if (DateFormat.is24HourFormat(getActivity())) {
                timeFormat = new SimpleDateFormat("HH:mm");
            }
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.set(GregorianCalendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(GregorianCalendar.MINUTE, minute);
            view.setText(timeFormat.format(calendar.getTime()));
        }
    }

    /**
     * Stores the picked start time as minutes, e.g. 22:30 becomes 1350, and formats it the same
     * way setTimeTextView does.
     */
    private TimePickerDialog.OnTimeSetListener openTimePickerListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            mStartTime = hourOfDay * 60 + minute;
            SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm aa");

            if (DateFormat.is24HourFormat(getActivity())) {
                timeFormat = new SimpleDateFormat("HH:mm");
            }
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.set(GregorianCalendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(GregorianCalendar.MINUTE, minute);
            mStartTimeView.setText(timeFormat.format(calendar.getTime()));
        }
    };

    /**
     * Same as openTimePickerListener, but for the end-time field and button.
     */
    private TimePickerDialog.OnTimeSetListener closeTimePickerListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            mEndTime = hourOfDay * 60 + minute;
            SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm aa");

            if (DateFormat.is24HourFormat(getActivity())) {
                timeFormat = new SimpleDateFormat("HH:mm");
            }
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.set(GregorianCalendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(GregorianCalendar.MINUTE, minute);
            mEndTimeView.setText(timeFormat.format(calendar.getTime()));
        }
    };

    /**
     * The picker opens at the current clock time, not at the stored start time.
     */
    private void showOpenTimePickerDialog() {
        TimePickerDialog dialog = new TimePickerDialog(getActivity(),
                openTimePickerListener,
                Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
                Calendar.getInstance().get(Calendar.MINUTE),
                DateFormat.is24HourFormat(getActivity()));
        dialog.show();
    }

    private void showCloseTimePickerDialog() {
        TimePickerDialog dialog = new TimePickerDialog(getActivity(),
                closeTimePickerListener,
                Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
                Calendar.getInstance().get(Calendar.MINUTE),
                DateFormat.is24HourFormat(getActivity()));
        dialog.show();
    }

    /**
     * Builds the colon-separated day list passed on to TimerHelper: Tuesday and Thursday give
     * ":2:4", which becomes "2:4" once the leading colon is stripped. No selected days gives an
     * empty string, which callers treat as a one-time task. As a side effect it rebuilds
     * weeklyString from the day names in the same order.
     */
    private String getWeekly() {
        // Calendar numbers Sunday as 1, so subtracting one gives 0 for Sunday through 6 for
        // Saturday, the numbering getDayOfWeek expects.
        int week = Calendar.getInstance().get(GregorianCalendar.DAY_OF_WEEK) - 1;
        String weekly = "";
        weeklyString = "";
        int dayWeek = 7;
        if (mMonday.isSelected()) {
            // Appending the int 1 to the empty string gives "1", so a list starting with Monday
            // has no leading colon.
            weekly += 1;
            // Monday assigns rather than appends, which restarts the name list without a leading
            // comma.
            weeklyString = getActivity().getString(R.string.frag_add_regular_task_mon);
            int day = getDayOfWeek(week, 1);
            if (day < dayWeek) {
                dayWeek = day;
            }
        }
        if (mTuesday.isSelected()) {
            weekly += ":2";
            weeklyString += "," + getActivity().getString(R.string.frag_add_regular_task_tue);
            int day = getDayOfWeek(week, 2);
            if (day < dayWeek) {
                dayWeek = day;
            }
        }
        if (mWednesday.isSelected()) {
            weekly += ":3";
            weeklyString += "," + getActivity().getString(R.string.frag_add_regular_task_wed);
            int day = getDayOfWeek(week, 3);
            if (day < dayWeek) {
                dayWeek = day;
            }
        }
        if (mThursday.isSelected()) {
            weekly += ":4";
            weeklyString += "," + getActivity().getString(R.string.frag_add_regular_task_thu);
            int day = getDayOfWeek(week, 4);
            if (day < dayWeek) {
                dayWeek = day;
            }
        }
        if (mFriday.isSelected()) {
            weekly += ":5";
            weeklyString += "," + getActivity().getString(R.string.frag_add_regular_task_fri);
            int day = getDayOfWeek(week, 5);
            if (day < dayWeek) {
                dayWeek = day;
            }
        }
        if (mSaturday.isSelected()) {
            weekly += ":6";
            weeklyString += "," + getActivity().getString(R.string.frag_add_regular_task_sat);
            int day = getDayOfWeek(week, 6);
            if (day < dayWeek) {
                dayWeek = day;
            }
        }
        if (mSunday.isSelected()) {
            weekly += ":7";
            weeklyString += "," + getActivity().getString(R.string.frag_add_regular_task_sun);
            getDayOfWeek(week, 0);
        }

        if (weekly.isEmpty()) {
            weekly = "";
        } else {
            // Removes the leading separator left when Monday is not selected, e.g. a comma in
            // front of the first name when Saturday and Sunday are the only days.
            weekly = weekly.replaceFirst("^:", "").replaceFirst(":$", "");
            weeklyString = weeklyString.replaceFirst("^,", "");
            weeklyString = weeklyString.replaceFirst(",$", "");
        }

        return weekly;
    }

    /**
     * Counts days forward from nowWeek to selectWeek, both numbered 0 for Sunday to 6 for
     * Saturday, giving 0..6. With today Friday (5) and Monday (1) selected, 5 > 1, so the result
     * is 7 - 5 + 1 = 3; the same day gives 0.
     */
    private int getDayOfWeek(int nowWeek, int selectWeek) {
        int day;
        if (nowWeek <= selectWeek) {
            day = selectWeek - nowWeek;
        } else {
            day = 7 - nowWeek + selectWeek;
        }

        // For Sunday on any other day this gives 7 - nowWeek, e.g. 4 from Wednesday.
        if (selectWeek == 0 && nowWeek != 0) {
            day = 7 - nowWeek;
        }

        return day;
    }

    /**
     * Checks the form, works out whether a one-time task must run tomorrow, and asks for
     * confirmation before createTask sends anything; nothing is sent if either check fails.
     */
    private void createRegularTask() {
        // Equal times would give a zero duration.
        if (mStartTime == mEndTime) {
            UIHelper.promptError(getActivity(), getString(R.string.frag_regular_task_add_err_time_different));
            return;
        }

        int mNewEndTime = mEndTime;
        // An end before the start means the next day: a start of 1320 (22:00) and an end of 360
        // (06:00) become 1320 and 1800, a duration of 480 minutes. Only the local copy changes, so
        // the fields and buttons keep the times as entered.
        if (mStartTime > mEndTime) {
            mNewEndTime = mEndTime + 1440;

            Log.e(TAG, "createRegularTask: mNewEndTime is " + mNewEndTime);
            Log.e(TAG, "createRegularTask: mEndTime is " + mEndTime);
        }
        Log.e(TAG, "createRegularTask: mStartTime : " + mStartTime);
        Log.e(TAG, "createRegularTask:  mEndTime : " + mNewEndTime);

        // Must run before weeklyString is read below, because getWeekly rebuilds it.
        final String localWeekly = getWeekly();
        String weeklyMsg;
        final boolean isTomorrowTask;
        if (localWeekly.isEmpty()) {//one time
            weeklyMsg = getString(R.string.frag_regular_task_list_weekly_only_once);
            int nowTime = TimerHelper.getLocalNowTime().minutesContainHour;
            // A one-time task moves to tomorrow if its window has already ended today, or if it
            // has started and runs past midnight. With now at 600: start 480 and end 540 has
            // ended, so it moves to tomorrow; start 480 and end 720 is still running and stays
            // today; with now at 1330, start 1320 and end 1800 has started and reaches 1440, so it
            // moves to tomorrow.
            if ((mStartTime <= nowTime && mNewEndTime >= 1440)
                    || mNewEndTime <= nowTime) {
                isTomorrowTask = true;
            } else {
                isTomorrowTask = false;
            }
        } else {//loop
            weeklyMsg = getActivity().getString(R.string.frag_regular_task_list_item_text_weekly)
                    + ":  " + weeklyString;
            // Repeating tasks never use the tomorrow flag; TimerHelper works from the weekday list
            // instead.
            isTomorrowTask = false;
        }

        final boolean actionA = mTimeAAction.isChecked();
        final boolean actionB = mTimeBAction.isChecked();
        // One action must open and the other close; both on or both off is refused. This check
        // runs after getWeekly, so weeklyString is rebuilt even when the form is refused.
        if (actionA == actionB) {
            UIHelper.promptError(getActivity(), getString(R.string.frag_regular_task_add_err_action_different));
            return;
        }

        // Final copies for the dialog's listener, which cannot capture the reassigned locals
        // directly.
        final int finalEndTime = mNewEndTime;
        final boolean isTomorrowSchedule = isTomorrowTask;
        android.app.AlertDialog.Builder db = new android.app.AlertDialog.Builder(getActivity());
        if (regularTask != null && isEditTask) {
            db.setTitle(R.string.frag_regular_task_edit_title);
        } else {
            db.setTitle(R.string.frag_regular_task_add_success);
        }
        // The tomorrow message adds one extra line from regular_task_dialog_text; otherwise both
        // messages list the two shown times with their actions and the weekday text.
        if (isTomorrowTask) {
            db.setMessage(getActivity().getString(R.string.frag_regular_task_add_success_go_to_regular_fragment)
                    + "\n" + mStartTimeView.getText()
                    + (actionA ? "  " + getActivity().getString(R.string.frag_regular_task_list_item_text_open)
                    : "  " + getActivity().getString(R.string.frag_regular_task_list_item_text_close))
                    + "\n" + mEndTimeView.getText()
                    + (actionB ? "  " + getActivity().getString(R.string.frag_regular_task_list_item_text_open)
                    : "  " + getActivity().getString(R.string.frag_regular_task_list_item_text_close))
                    + "\n" + weeklyMsg
                    + "\n" + getActivity().getString(R.string.regular_task_dialog_text));
        } else {
            db.setMessage(getActivity().getString(R.string.frag_regular_task_add_success_go_to_regular_fragment)
                    + "\n" + mStartTimeView.getText()
                    + (actionA ? "  " + getActivity().getString(R.string.frag_regular_task_list_item_text_open)
                    : "  " + getActivity().getString(R.string.frag_regular_task_list_item_text_close))
                    + "\n" + mEndTimeView.getText()
                    + (actionB ? "  " + getActivity().getString(R.string.frag_regular_task_list_item_text_open)
                    : "  " + getActivity().getString(R.string.frag_regular_task_list_item_text_close))
                    + "\n" + weeklyMsg);
        }

        db.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // mStartTime is read from the field when OK is pressed, while the end
                        // time, weekdays and flags were fixed when the dialog was built.
                        createTask(mStartTime, actionA ? 1 : 0, finalEndTime, actionB ? 1 : 0, localWeekly, isTomorrowSchedule);
                    }
                });
        db.create().show();
    }

    /**
     * Turns the local start time and duration into UTC timer values through TimerHelper and posts
     * them, showing the progress view until onRequestCompleted hides it. When both times come from
     * the pickers, the duration is 1..1439, because createRegularTask has already pushed the end
     * past the start.
     */
    private void createTask(int startTime, int actionA, int endTime, int actionB, String weekly, boolean isTomorrowTask) {
        mProgressForm.setVisibility(View.VISIBLE);
        Log.e(TAG, "createTask: isTomorrowTask  :" + isTomorrowTask);
        Log.e(TAG, "startTime: " + startTime + ", timeB: " + endTime + ", weekly: " + weekly);
        int duration = endTime - startTime;

        String token = ((MainActivity) getActivity()).getToken();
        String uniqueId = ((MainActivity) getActivity()).getUniqueId();

        // The start is split back into hour and minute because the TimerHelper calls take them
        // separately.
        int hourOfDay = startTime / 60;
        int minute = startTime % 60;
        String weeklyUTC = "";
        TimerHelper.TimerParams timeParams;
        // An empty weekday string means a single run, dated today or tomorrow by isTomorrowTask,
        // and weeklyUTC stays empty. Otherwise the local day list is converted to Calendar
        // weekdays, and the device-side weekdays that TimerHelper returns become weeklyUTC.
        if (weekly.isEmpty()) {
            timeParams = TimerHelper.getUTCTimerParamsOfOnce(hourOfDay, minute, duration, isTomorrowTask);
        } else {
            int[] loopWeekdayInCalendar = TimerHelper.convertWeekdayString2WeekdayArrayInCalender(weekly);
            timeParams = TimerHelper.getUTCTimerParamsOfLoop(loopWeekdayInCalendar, hourOfDay, minute, duration);
            weeklyUTC = TimerHelper.convertWeekdayArray2String(timeParams.loopWeekdayInDevice);
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cid", mDeviceId);

            // planId 0 marks a new plan; an edit sends the existing plan's id.
            if (regularTask != null && isEditTask) {
                jsonObject.put("planId", regularTask.getPlanId());
            } else {
                jsonObject.put("planId", 0);
            }

            // The start time sent is the converted value from TimerHelper, while the duration is
            // the unconverted local difference.
            jsonObject.put("start_time", timeParams.minutesContainHour);
            jsonObject.put("start_action", actionA);
            jsonObject.put("duration", duration);
            jsonObject.put("end_action", actionB);
            jsonObject.put("weekly", weeklyUTC);
            jsonObject.put("status", "true");

            jsonObject.put("year", timeParams.year);
            // The month from TimerHelper is shifted by one before sending, as in
            // setSunriseAndSunsetByTimezone.
            jsonObject.put("month", timeParams.month + 1);
            jsonObject.put("day", timeParams.day);

            String body = jsonObject.toString();

            Log.e(TAG, "createTask: createTask body is " + body);

            ServerRequest request;
            if (regularTask != null && isEditTask) {
                request = newPostJSONRequest(this, token, uniqueId, UPDATE_PLAN, body);
            } else {
                request = newPostJSONRequest(this, token, uniqueId, PATH_CREATE_PLAN, body);
            }
            // Create and update both use the tag "createPlan", so onRequestCompleted returns to
            // the list after either one succeeds.
            request.setTag("createPlan");
            request.execute();

        } catch (JSONException e) {
            // On a JSON error no request starts and onRequestCompleted will not run, so the
            // progress view is hidden here.
            e.printStackTrace();
            mProgressForm.setVisibility(View.GONE);
        }
    }

    /**
     * Sends an analytics event carrying the given result text; it is skipped when the activity has
     * no token or unique id.
     */
    private void postCreateRegularTaskEvent(String result) {
        String u_id = CosyLinApp.getAccount();
        String e_type = "regular";
        String e_action = "Create regular task";
        String e_label = "";
        String token = ((MainActivity) getActivity()).getToken();
        String uniqueId = ((MainActivity) getActivity()).getUniqueId();

        if (token == null || uniqueId == null) return;
        Analytics.Event event = new Analytics.Event(u_id, e_type, result, e_action, e_label);
        Analytics.instance().postEvent(event, token, uniqueId);
    }

    @Override
    public void onRequestCompleted(ServerRequest request, boolean success, ServerError err, String response) {
        // The progress view is hidden before the attachment check so it cannot stay visible; the
        // rest needs the activity and stops if the fragment has been detached.
        mProgressForm.setVisibility(View.GONE);
        if (getActivity() == null) return;

        // Success records both events and returns to the device's task list; a failure with an
        // error object records the failure events and leaves the form open for another try. A
        // failure without an error object only hides the progress view.
        if (success) {
            ((MainActivity) getActivity()).setUmengEvent("CreatePlanSuccess", null);
            String result = "CREATE REGULAR TASK SUCCESS";
            postCreateRegularTaskEvent(result);
            String tag = request.tag();
            switch (tag) {
                case "createPlan":
                    showRegularTaskFragment();
                    break;
            }
        } else if (err != null) {
            ((MainActivity) getActivity()).setUmengEvent("CreatePlanError", null);
            String result = "CREATE REGULAR TASK FAILED";
            postCreateRegularTaskEvent(result);
        }
    }
}
