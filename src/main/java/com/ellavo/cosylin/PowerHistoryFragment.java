/*
 * Shows a device's power consumption history: running totals for today, the past 7 days and the
 * past 30 days, plus a chart for a chosen day, month or year. Creating or re-showing the view
 * reads the saved unit price and posts a totals request. Picking a date in the picker dialog posts
 * a chart request. Every request goes through sendGetPowerRequest with a tag, and
 * onRequestCompleted uses that tag to route the reply to calculateData (totals) or drawLine
 * (chart). powerType, powerTypeOld, the three totals and the unit price are fields shared by the
 * click handlers, the dialogs and the reply handlers.
 */
package com.ellavo.cosylin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ellavo.cosylin.Interface.OnBackPressedListener;
import com.ellavo.cosylin.Interface.OnFragmentInteractionListener;
import com.ellavo.cosylin.Net.ServerRequest;
import com.ellavo.cosylin.data.ServerError;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PowerHistoryFragment extends ServerRequest.ServerRequestFragment implements View.OnClickListener, ServerRequest.IServerRequestListener,OnBackPressedListener {
    /**
     * SharedPreferences keys, both stored in the file named by LOGIN_DATA_CATALOG, for the price
     * per kW·h and the currency label used in cost lines.
     */
    public static final String KEY_UNIT_PRICE = "PowerUnitPrice";
    public static final String KEY_UNIT_NAME = "PowerUnitName";
    public static final String LOGIN_DATA_CATALOG = "LOGIN";

    /**
     * Server path that every request in this fragment is posted to, for both totals and chart
     * data.
     */
    private static final String PATH_GET_POWER = "/loadStat";
    private static final String TAG = "PowerHistoryFragment";
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";

    /**
     * Granularity of the pending or current chart ("day", "month" or "year"). The buttons set it
     * before the picker opens; it decides which pickers are shown and which axis label drawLine
     * uses.
     */
    private String powerType = "";
    /**
     * Granularity of the last chart actually requested. Cancelling the picker uses it to restore
     * the segmented image.
     */
    private String powerTypeOld = "day";
    private String powerDate = "";
    /**
     * Totals hold the server value divided by 3600 and are displayed as kW·h. initView zeroes them
     * so stale numbers are not shown before a reply arrives.
     */
    private Double past7dayTotal = 0.0;
    private Double past30dayTotal = 0.0;
    private Double pastTodayTotal = 0.0;

    private String mDeviceId;
    private OnFragmentInteractionListener mListener;
    private View mPowerLayout1;
    private View mPowerLayout2;
    private View mProgressForm;
    private TextView tvToday1;
    private TextView tvToday2;
    private TextView tvMonth1;
    private TextView tvMonth2;
    private TextView tvWeek1;
    private TextView tvWeek2;
    private TextView tvDate;
    private TextView tvDateLog;
    private TextView tvDateNumber;
    private RadioButton mPowerTypeBtn1;
    private RadioButton mPowerTypeBtn2;
    private ImageView historyImageView;
    private TextView mCostTodayTv;
    private TextView mCostPast7Tv;
    private TextView mCostPast30Tv;
    private TextView mCostTendencyTv;
    private RelativeLayout mLineLayout;
    private AlertDialog alertDialog;
    /**
     * A price of 0 means "not set"; while it is 0 the cost lines are hidden.
     */
    private float mPowerUnitPrice;
    private String mPowerUnitName;

    /**
     * The single argument is the device id, which onCreate copies into mDeviceId.
     */
    public static PowerHistoryFragment newInstance(String param1) {
        PowerHistoryFragment fragment = new PowerHistoryFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    public PowerHistoryFragment() {
        // Required empty public constructor
    }

    /**
     * Restores the device id from the arguments. A later setDevId call can still replace it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mDeviceId = getArguments().getString(ARG_PARAM1);
        }
    }

    /**
     * Binds the views and click handlers. It loads the unit price before requesting totals, so
     * that showPowerDataUI formats costs with the saved price when the reply arrives.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_power_history, container, false);

        ImageButton mReturnBtn = (ImageButton) v.findViewById(R.id.frag_power_history_btn_return);
        mReturnBtn.setOnClickListener(this);
        v.findViewById(R.id.frag_power_history_btn_cost).setOnClickListener(this);

        mCostTodayTv = (TextView) v.findViewById(R.id.cost_today);
        mCostPast7Tv = (TextView) v.findViewById(R.id.cost_past7);
        mCostPast30Tv = (TextView) v.findViewById(R.id.cost_past30);
        mCostTendencyTv = (TextView) v.findViewById(R.id.cost_power_tendency);
        mProgressForm = v.findViewById(R.id.common_progress_form);

        mPowerTypeBtn1 = (RadioButton) v.findViewById(R.id.power_type_btn_1);


        mPowerLayout1 = v.findViewById(R.id.layout_power_1);
        mPowerLayout2 = v.findViewById(R.id.layout_power_2);
        tvToday1 = (TextView) v.findViewById(R.id.power_today_1);
        tvToday2 = (TextView) v.findViewById(R.id.power_today_2);
        tvMonth1 = (TextView) v.findViewById(R.id.power_month_1);
        tvMonth2 = (TextView) v.findViewById(R.id.power_month_2);
        tvWeek1 = (TextView) v.findViewById(R.id.power_week_1);
        tvWeek2 = (TextView) v.findViewById(R.id.power_week_2);
        tvDate = (TextView) v.findViewById(R.id.text_date);
        tvDateLog = (TextView) v.findViewById(R.id.text_date_log);
        tvDateNumber = (TextView) v.findViewById(R.id.text_date_number);

        historyImageView = (ImageView) v.findViewById(R.id.history_image_view);


        Button mBtnDay = (Button) v.findViewById(R.id.btn_day);
        Button mBtnYear = (Button) v.findViewById(R.id.btn_year);
        Button mBtnMonth = (Button) v.findViewById(R.id.btn_month);
        mBtnDay.setOnClickListener(this);
        mBtnYear.setOnClickListener(this);
        mBtnMonth.setOnClickListener(this);

        mLineLayout = (RelativeLayout) v.findViewById(R.id.layout_line);

        RadioGroup powerTypeGroup = (RadioGroup) v.findViewById(R.id.power_type_radio_group);
        // Switching to the second tab shows its layout and loads today's chart. The isShown check
        // stops a repeat request when that tab is already visible.
        powerTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.power_type_btn_1) {
                    if (!mPowerLayout1.isShown()) {
                        mPowerLayout1.setVisibility(View.VISIBLE);
                        mPowerLayout2.setVisibility(View.GONE);
                    }
                } else if (checkedId == R.id.power_type_btn_2) {
                    if (!mPowerLayout2.isShown()) {
                        mPowerLayout1.setVisibility(View.GONE);
                        mPowerLayout2.setVisibility(View.VISIBLE);
                        loadTodayPowerHistory();
                    }
                }
            }
        });

        // Reads price and unit first; the totals reply needs them to format the cost lines.
        loadPowerUnitPrice();
        loadPowerTotals();

        // Registers this fragment so the host activity's back key returns to the device screen.
        setBackListener(this);
        return v;
    }

    /**
     * Builds the price/currency dialog, prefilled with the current settings. Confirming persists
     * them and refreshes the cost lines at once.
     */
    private void showSettingCostDialog() {
        View view = View.inflate(getActivity(), R.layout.dialog_setting_cost, null);
        final EditText costTv = (EditText) view.findViewById(R.id.dialog_setting_cost_layout_number);
        final Spinner unitTv = (Spinner) view.findViewById(R.id.dialog_setting_cost_layout_unit);
        String[] array = {"$", "￡", "￥", "HK$"};
        // A zero price is treated as unset, so the field is left blank instead of showing "0.0".
        if (mPowerUnitPrice != 0) {
            costTv.setText(String.valueOf(mPowerUnitPrice));
        }
        if (mPowerUnitName != null) {
            // Selects the spinner entry at the same index as the matching symbol. This relies on
            // the spinner's entries being in the same order as array.
            for (int i = 0; i < array.length; i++) {
                if (mPowerUnitName.equals(array[i])) {
                    unitTv.setSelection(i);
                }
            }
        }

        AlertDialog.Builder db = new AlertDialog.Builder(getActivity());
        db.setTitle(R.string.power_history_set_unit_price);
        db.setView(view);
        db.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Empty or unparsable input falls through as price 0, which hides all cost lines
                // after saving.
                float price = 0;
                String cost = costTv.getText().toString().trim();
                if (!cost.equals("")) {
                    try {
                        price = Float.parseFloat(cost);
                    } catch (NumberFormatException e) {
                        // Text with no number in it, such as a lone ".", counts as empty.
                    }
                }
                // The currency is saved even when the price is 0, so it is still preselected the
                // next time the dialog opens.
                String unit = unitTv.getSelectedItem().toString();
                savePowerUnitPrice(price, unit);
                // Redraws the totals so the cost lines appear or disappear to match the new price.
                showPowerDataUI();

                // Hides the keyboard opened for the price field before the dialog closes.
                InputMethodManager imm =
                        (InputMethodManager) getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                dialog.dismiss();
                MobclickAgent.onPageEnd("SettingCostDialog");
            }
        });
        db.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                InputMethodManager imm =
                        (InputMethodManager) getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                dialog.dismiss();
                MobclickAgent.onPageEnd("SettingCostDialog");
            }
        });
        db.create().show();
        // Starts analytics page timing for the dialog; each button ends it with the same page
        // name.
        MobclickAgent.onPageStart("SettingCostDialog");
    }

    /**
     * Hides the host's tab bar only when the fragment is actually visible, since a hidden fragment
     * also receives onStart.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG, "onStart");
        if (isVisible()) {
            hideTab();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause for analytics timing of this page.
        MobclickAgent.onPageStart("HistoryPowerPage");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e(TAG, "onPause: ");
        MobclickAgent.onPageEnd("HistoryPowerPage");
    }

    /**
     * Sets the device id used by later requests and by the return to the device fragment.
     */
    public void setDevId(String devId) {
        this.mDeviceId = devId;
    }



    /**
     * The fragment is shown and hidden, not recreated. Showing it again resets the first tab and
     * zeroed totals, re-requests the totals and reclaims the back key. Hiding it releases the back
     * key and drops the chart view.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            initView();
            hideTab();
            loadPowerTotals();  //屏蔽此句，则不获取月、周、天的耗電量
            setBackListener(this);
        } else {
            setBackListener(null);
            mLineLayout.removeAllViews();
        }
    }

    /**
     * Resets the view to the totals tab with zero values, so numbers from another device or an
     * earlier visit are not shown while the new request is in flight.
     */
    private void initView() {
        mPowerLayout1.setVisibility(View.VISIBLE);
        mPowerLayout2.setVisibility(View.GONE);
        mPowerTypeBtn1.setChecked(true);

        past7dayTotal = 0.0;
        past30dayTotal = 0.0;
        pastTodayTotal = 0.0;
        if (tvToday2 != null)
            tvToday2.setText("0.00 kW·h");
        if (tvWeek1 != null)
            tvWeek1.setText("0.00 kW·h");
        if (tvWeek2 != null)
            tvWeek2.setText("0.00 kW·h");
        if (tvMonth1 != null)
            tvMonth1.setText("0.00 kW·h");
        if (tvMonth2 != null)
            tvMonth2.setText("0.00 kW·h");
    }

    /**
     * Assumes the host is MainActivity; any other host fails here on the cast.
     */
    private void hideTab() {
        MainActivity ma = (MainActivity) getActivity();
        ma.hideTab();
    }

    /**
     * Guarded against a detached fragment, because it is also called from onHiddenChanged.
     */
    private void setBackListener(OnBackPressedListener listener) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setOnBackPressedListener(listener);
        }
    }

    /**
     * Forwards a URI to the host's interaction listener, and does nothing after onDetach has
     * cleared it.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(this, uri);
        }
    }

    /**
     * The host must implement OnFragmentInteractionListener; otherwise attaching fails with a
     * ClassCastException that names the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

    /**
     * Requests the rolling totals with type "extDay" and today's date as yyyyMMdd. The
     * "getPowerNoDrawLine" tag sends the reply to calculateData instead of the chart.
     */
    private void loadPowerTotals() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String date = sdf.format(new Date());
        sendGetPowerRequest("extDay", date, "getPowerNoDrawLine");
    }

    /**
     * Charts today by the hour. Setting both powerType and powerTypeOld keeps the axis label and
     * the picker's cancel behaviour consistent with the day view.
     */
    private void loadTodayPowerHistory() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String date = sdf.format(new Date());
        powerType = "day";
        powerTypeOld = "day";
        tvDateLog.setText(getString(R.string.this_day_consumption));
        historyImageView.setImageResource(R.drawable.new_segmented_1);
        sendGetPowerRequest(powerType, date, "getPowerDrawLine");
    }

    /**
     * The day, month and year buttons switch the segmented image and the pending type before
     * opening the picker. If the picker is cancelled, the image is restored from powerTypeOld, but
     * powerType keeps the value set here.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.frag_power_history_btn_return:
                showDeviceFragment();
                break;
            case R.id.frag_power_history_btn_cost:
                showSettingCostDialog();
                break;
            case R.id.btn_day:
                historyImageView.setImageResource(R.drawable.new_segmented_1);
                powerType = "day";
                showNumberPickerDialog();
                break;
            case R.id.btn_month:
                historyImageView.setImageResource(R.drawable.new_segmented_2);
                powerType = "month";
                showNumberPickerDialog();
                break;
            case R.id.btn_year:
                historyImageView.setImageResource(R.drawable.new_segmented_3);
                powerType = "year";
                showNumberPickerDialog();
                break;
        }
    }

    /**
     * Takes a 1-based month and returns true for the months with 31 days.
     */
    private boolean isBigMonth(int m) {
        return (m == 1 || m == 3 || m == 5 || m == 7 || m == 8 || m == 10 || m == 12);
    }


    /**
     * Gregorian leap-year rule. For example, 2000 divides by 400 and is a leap year, while 2100
     * divides by 100 but not 400 and is not.
     */
    private boolean isLeapYear(int y) {
        return (y % 100 == 0 && y % 400 == 0) || (y % 100 != 0 && y % 4 == 0);
    }

    /**
     * Builds a month/day/year picker dialog that starts at today. It keeps the day range valid for
     * the chosen month and year, and it carries wraps across month and year boundaries.
     */
    private void showNumberPickerDialog() {
        // Dismisses any picker still showing, so only one is open at a time.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }

        Calendar c = Calendar.getInstance();
        int y = c.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based; m is shifted to 1-based before it is used.
        int m = c.get(Calendar.MONTH);
        int d = c.get(Calendar.DAY_OF_MONTH);


        // Labels shown in place of the month values 1 to 12. There must be exactly 12, one per
        // value in the picker's range.
        final String monthNames[] = {
                getActivity().getString(R.string.year_1)
                , getActivity().getString(R.string.year_2)
                , getActivity().getString(R.string.year_3)
                , getActivity().getString(R.string.year_4)
                , getActivity().getString(R.string.year_5)
                , getActivity().getString(R.string.year_6)
                , getActivity().getString(R.string.year_7)
                , getActivity().getString(R.string.year_8)
                , getActivity().getString(R.string.year_9)
                , getActivity().getString(R.string.year_10)
                , getActivity().getString(R.string.year_11)
                , getActivity().getString(R.string.year_12)
        };


        LinearLayout pickerLayout = new LinearLayout(getActivity());
        pickerLayout.setOrientation(LinearLayout.HORIZONTAL); // 设定为横向
        final NumberPicker aNumberPickerDay;
        final NumberPicker aNumberPickerMonth;
        final NumberPicker aNumberPickerYear;


        aNumberPickerDay = new NumberPicker(getActivity());
        aNumberPickerMonth = new NumberPicker(getActivity());
        aNumberPickerYear = new NumberPicker(getActivity());

        aNumberPickerMonth.setMaxValue(12);
        aNumberPickerMonth.setMinValue(1);

        aNumberPickerMonth.setDisplayedValues(monthNames);


        // m becomes 1-based here to match the month picker's range of 1 to 12.
        m += 1;
        //设置day相关
        if (m == 1 || m == 3 || m == 5 || m == 7 || m == 8 || m == 10 || m == 12) {
            aNumberPickerDay.setMaxValue(31);
        } else if (m == 4 || m == 6 || m == 9 || m == 11) {
            aNumberPickerDay.setMaxValue(30);
        } else if (m == 2) {
            if (isLeapYear(y)) {
                aNumberPickerDay.setMaxValue(29);
            } else {
                aNumberPickerDay.setMaxValue(28);
            }
        }

        aNumberPickerDay.setMinValue(1);
        aNumberPickerDay.setValue(d);

        // The day wheel wraps. Spinning from the minimum to the maximum is read as stepping back
        // into the previous month, and from the maximum to the minimum as stepping forward into
        // the next. Programmatic setValue calls do not notify these listeners, so each handler
        // adjusts the other pickers itself.
        aNumberPickerDay.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                if (oldVal == picker.getMinValue() && newVal == picker.getMaxValue()) {

                    // Steps the month back and resizes the day range. For 30- and 31-day months
                    // the day is placed on the last day. For February the day is left as is;
                    // lowering the maximum pulls the current value down to it.
                    if (aNumberPickerMonth.getValue() > aNumberPickerMonth.getMinValue()) {
                        aNumberPickerMonth.setValue(aNumberPickerMonth.getValue() - 1);

                        int y = aNumberPickerYear.getValue();

                        if (aNumberPickerMonth.getValue() == 2) {
                            if (isLeapYear(y)) {
                                aNumberPickerDay.setMaxValue(29);
                            } else {
                                aNumberPickerDay.setMaxValue(28);
                            }
                        } else if (isBigMonth(aNumberPickerMonth.getValue())) {
                            aNumberPickerDay.setMaxValue(31);
                            aNumberPickerDay.setValue(aNumberPickerDay.getMaxValue());
                        } else {
                            aNumberPickerDay.setMaxValue(30);
                            aNumberPickerDay.setValue(aNumberPickerDay.getMaxValue());
                        }
                    } else {


                        if (aNumberPickerYear.getValue() == aNumberPickerYear.getMinValue()) {
                            aNumberPickerMonth.setValue(aNumberPickerMonth.getMaxValue());
                            aNumberPickerYear.setValue(aNumberPickerYear.getMinValue());
                        } else {
                            aNumberPickerMonth.setValue(aNumberPickerMonth.getMaxValue());
                            aNumberPickerYear.setValue(aNumberPickerYear.getValue() - 1);
                        }
                    }
                }

                // Forward wrap. From December the month goes to January and the year advances
                // unless it is already 2099. Otherwise the month advances and the day range is
                // resized, with the day already at 1 after the wrap.
                if (oldVal == picker.getMaxValue() && newVal == picker.getMinValue()) {


                    if (aNumberPickerMonth.getValue() == aNumberPickerMonth.getMaxValue()) {
                        aNumberPickerMonth.setValue(aNumberPickerMonth.getMinValue());
                        if (aNumberPickerYear.getValue() == aNumberPickerYear.getMaxValue()) {
                            aNumberPickerYear.setValue(aNumberPickerYear.getMaxValue());
                        } else {
                            aNumberPickerYear.setValue(aNumberPickerYear.getValue() + 1);
                        }
                    } else {
                        aNumberPickerMonth.setValue(aNumberPickerMonth.getValue() + 1);

                        int y = aNumberPickerYear.getValue();

                        if (aNumberPickerMonth.getValue() == 2) {
                            if (isLeapYear(y)) {
                                aNumberPickerDay.setMaxValue(29);
                            } else {
                                aNumberPickerDay.setMaxValue(28);
                            }
                        } else if (isBigMonth(aNumberPickerMonth.getValue())) {
                            aNumberPickerDay.setMaxValue(31);
                            aNumberPickerDay.setValue(aNumberPickerDay.getMinValue());
                        } else {
                            aNumberPickerDay.setMaxValue(30);
                            aNumberPickerDay.setValue(aNumberPickerDay.getMinValue());
                        }
                    }
                }


            }

        });


        // The month is set before its listener is attached, so this initial value triggers no year
        // or day adjustment.
        aNumberPickerMonth.setValue(m);
        // A wrap from 1 to 12 steps the year back, and a wrap from 12 to 1 steps it forward; both
        // stop at the year picker's limits. The else pairs only with the second check, so the day
        // range is resized on every change except the 12-to-1 wrap. January has 31 days, so that
        // wrap needs no resize.
        aNumberPickerMonth.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (oldVal == picker.getMinValue() && newVal == picker.getMaxValue()) {
                    if (aNumberPickerYear.getValue() == aNumberPickerYear.getMinValue()) {
                        aNumberPickerYear.setValue(aNumberPickerYear.getValue());
                    } else {
                        aNumberPickerYear.setValue(aNumberPickerYear.getValue() - 1);
                    }
                }

                if (oldVal == picker.getMaxValue() && newVal == picker.getMinValue()) {
                    if (aNumberPickerYear.getValue() == aNumberPickerYear.getMaxValue()) {
                        aNumberPickerYear.setValue(aNumberPickerYear.getValue());
                    } else {
                        aNumberPickerYear.setValue(aNumberPickerYear.getValue() + 1);
                    }
                } else {
                    int y = aNumberPickerYear.getValue();
                    // For February the day is clamped to 29 or 28 depending on the year picker.
                    // For example, 31 becomes 28 in a non-leap year.
                    if (newVal == 2) {
                        int d = aNumberPickerDay.getValue();

                        if (isLeapYear(y)) {
                            aNumberPickerDay.setMinValue(1);
                            aNumberPickerDay.setMaxValue(29);
                            if (d > 29) {
                                aNumberPickerDay.setValue(29);
                            }
                        } else {
                            aNumberPickerDay.setMinValue(1);
                            aNumberPickerDay.setMaxValue(28);
                            if (d > 28) {
                                aNumberPickerDay.setValue(28);
                            }
                        }
                    } else if (isBigMonth(newVal)) {
                        aNumberPickerDay.setMaxValue(31);
                    } else {
                        aNumberPickerDay.setMaxValue(30);
                    }
                }

            }
        });

        // The year picker is limited to 2000 to 2099; the wrap handlers above stop at these
        // bounds.
        aNumberPickerYear.setMaxValue(2099);
        aNumberPickerYear.setMinValue(2000);
        aNumberPickerYear.setValue(y);
        // Only February's length depends on the year, so a year change resizes the day range only
        // when the month picker shows 2.
        aNumberPickerYear.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (isLeapYear(newVal)) {
                    if (aNumberPickerMonth.getValue() == 2) {
                        aNumberPickerDay.setMaxValue(29);
                    }

                } else {
                    if (aNumberPickerMonth.getValue() == 2) {
                        aNumberPickerDay.setMaxValue(28);
                    }
                }
            }
        });


        // Set the width
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(50, 50);
        params.gravity = Gravity.CENTER;
        pickerLayout.setLayoutParams(params);


        // Equal weights split the dialog width evenly among the pickers that are added.
        LinearLayout.LayoutParams dayPickerParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                );
        dayPickerParams.weight = 1;


        LinearLayout.LayoutParams monthPickerParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                );
        monthPickerParams.weight = 1;


        LinearLayout.LayoutParams yearPickerParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                );
        yearPickerParams.weight = 1;


        // All three pickers always exist and keep their values, but only those relevant to
        // powerType are shown: year alone, month and year, or month, day and year.
        if (powerType.equals("year"))
            pickerLayout.addView(aNumberPickerYear, yearPickerParams);
        if (powerType.equals("month")) {
            pickerLayout.addView(aNumberPickerMonth, monthPickerParams);
            pickerLayout.addView(aNumberPickerYear, yearPickerParams);
        }
        if (powerType.equals("day")) {
            pickerLayout.addView(aNumberPickerMonth, monthPickerParams);
            pickerLayout.addView(aNumberPickerDay, dayPickerParams);
            pickerLayout.addView(aNumberPickerYear, yearPickerParams);
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());


        alertDialogBuilder.setTitle(R.string.please_select_a_date);
        alertDialogBuilder.setView(pickerLayout);
        // Not cancelable, so the dialog closes only through OK or Cancel, and each of those
        // updates state.
        alertDialogBuilder.setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    // Builds the date from the pickers as yyyyMMdd, then cuts it to yyyy or yyyyMM
                    // for the year and month views.
                    public void onClick(DialogInterface dialog, int id) {
                        int day = aNumberPickerDay.getValue();
                        String dayStr = String.valueOf(day);

                        int month = aNumberPickerMonth.getValue();
                        String monthStr = String.valueOf(month);

                        int year = aNumberPickerYear.getValue();
                        String yearStr = String.valueOf(year);

                        // month + 1 <= 10 means month <= 9. Month 9 becomes "09", while month 10
                        // stays "10".
                        if (month + 1 <= 10) {
                            monthStr = "0" + String.valueOf(month);
                        }
                        if (day < 10) {
                            dayStr = "0" + dayStr;
                        }

                        String dateLog = getString(R.string.this_day_consumption);

                        powerDate = yearStr + monthStr + dayStr;

                        if (powerType.equals("year")) {
                            dateLog = getString(R.string.this_year_consumption);
                            powerDate = "" + yearStr;
                        }
                        if (powerType.equals("month")) {
                            dateLog = getString(R.string.this_month_consumption);
                            powerDate = yearStr + monthStr;
                        }
                        // powerTypeOld changes only when a request is actually sent.
                        powerTypeOld = powerType;
                        tvDateLog.setText(dateLog);
                        sendGetPowerRequest(powerType, powerDate, "getPowerDrawLine");
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Restores the segmented image to the last confirmed granularity. Any
                        // value other than "day" or "month" shows the year image.
                        switch (powerTypeOld) {
                            case "day":
                                historyImageView.setImageResource(R.drawable.new_segmented_1);
                                break;
                            case "month":
                                historyImageView.setImageResource(R.drawable.new_segmented_2);
                                break;

                            default:
                                historyImageView.setImageResource(R.drawable.new_segmented_3);

                                break;
                        }
                        dialog.cancel();

                    }
                });

        // Kept in a field so the next call can dismiss it if it is still open.
        alertDialog = alertDialogBuilder.create();

        alertDialog.show();

    }


    /**
     * Returns to the device screen for the same device id; this requires the host to be
     * MainActivity.
     */
    private void showDeviceFragment() {
        MainActivity ma = (MainActivity) getActivity();
        ma.showDeviceFragment(mDeviceId);
    }

    /**
     * Posts {cid, type, date, zoneOffset} with the session token and unique id taken from
     * MainActivity. The tag tells onRequestCompleted how to handle the reply. If building the JSON
     * fails, the trace is printed and nothing is sent.
     */
    private void sendGetPowerRequest(String type, String date, String tag) {
        Log.e(TAG, "type: " + type + ", date: " + date);
        // Shows the requested date string exactly as sent, for example yyyyMM for a month view.
        tvDate.setText(date);
        
        String token = ((MainActivity) getActivity()).getToken();
        String uniqueId = ((MainActivity) getActivity()).getUniqueId();
        TimeZone tz = TimeZone.getDefault();
        // Whole hours from the raw offset, ignoring daylight saving, with integer division
        // truncating. For example, +5:30 is 19,800,000 ms, which gives 5.
        int timeZoneOffset = tz.getRawOffset()/(1000*60*60);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cid", mDeviceId);
            jsonObject.put("type", type);
            jsonObject.put("date", date);
            jsonObject.put("zoneOffset", timeZoneOffset);
            String body = jsonObject.toString();
            // This fragment is the listener, so every reply lands in onRequestCompleted.
            ServerRequest request = newPostJSONRequest(this, token, uniqueId, PATH_GET_POWER, body);
            request.setTag(tag);
            request.execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The week and month figures are averages: the total divided by 7 or 30. For example, a
     * past7dayTotal of 14.7 shows "2.10". Costs are total × price followed by the unit name. The
     * pattern "##0.00" always gives at least one integer digit and two decimals.
     */
    private void showPowerDataUI() {
        Log.e(TAG, "showPowerDataUI: "+mPowerUnitName);
        DecimalFormat decimalFormat = new DecimalFormat("##0.00");
        tvWeek1.setText(decimalFormat.format(past7dayTotal / 7) + " kW·h");
        tvWeek2.setText(decimalFormat.format(past7dayTotal) + " kW·h");

        tvMonth1.setText(decimalFormat.format(past30dayTotal / 30) + " kW·h");
        tvMonth2.setText(decimalFormat.format(past30dayTotal) + " kW·h");

        tvToday2.setText(decimalFormat.format(pastTodayTotal) + " kW·h");
        // With no price set, the cost lines are made INVISIBLE rather than GONE, so the layout
        // keeps their space.
        if (mPowerUnitPrice == 0) {
            mCostTodayTv.setVisibility(View.INVISIBLE);
            mCostPast30Tv.setVisibility(View.INVISIBLE);
            mCostPast7Tv.setVisibility(View.INVISIBLE);
        } else {
            String cost = getString(R.string.power_history_cost) + " ";
            mCostTodayTv.setText(cost + decimalFormat.format(pastTodayTotal * mPowerUnitPrice) + " " + mPowerUnitName);
            mCostPast30Tv.setText(cost + decimalFormat.format(past30dayTotal * mPowerUnitPrice) + " " + mPowerUnitName);
            mCostPast7Tv.setText(cost + decimalFormat.format(past7dayTotal * mPowerUnitPrice) + " " + mPowerUnitName);
            mCostTodayTv.setVisibility(View.VISIBLE);
            mCostPast30Tv.setVisibility(View.VISIBLE);
            mCostPast7Tv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each total is replaced only when its key is present, so a missing key keeps the previous
     * value. Values are divided by 3600; for example, 7200 becomes 2.00. On a parse error the old
     * totals are redrawn.
     */
    private void calculateData(String jsString) {
        try {
            JSONObject js = new JSONObject(jsString);
            if (js.has("cuurentDay")) {
                pastTodayTotal = js.getDouble("cuurentDay") / 3600;
            }
            if (js.has("sevenDay")) {
                past7dayTotal = js.getDouble("sevenDay") / 3600;
            }
            if (js.has("thirtyDay")) {
                past30dayTotal = js.getDouble("thirtyDay") / 3600;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        showPowerDataUI();

    }

    /**
     * Parses the reply as a JSON array, one value per hour, day or month. Each entry is kept
     * twice: an int with integer division (5400 gives 1) and a float (5400 gives 1.5). The header
     * shows the sum of the floats. If parsing fails partway, the entries read so far are still
     * charted.
     */
    private void drawLine(String jsString) {
        mLineLayout.removeAllViews();
        List<Integer> lists = new ArrayList<>();
        List<Float> listsDouble = new ArrayList<>();
        float number = 0;
        try {
            JSONArray array = new JSONArray(jsString);
            for (int i = 0; i < array.length(); i++) {
                int n = array.getInt(i) / 3600;
                float d = (float) array.getDouble(i) / 3600;

                Log.e(TAG, "drawLine: d : " + d);
                number += d;
                lists.add(n);
                listsDouble.add(d);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The x-axis label follows powerType: hours by default, days for a month view and months
        // for a year view.
        String xUnit = getString(R.string.hour);
        if (powerType.equals("year")) xUnit = getString(R.string.month);
        if (powerType.equals("month")) xUnit = getString(R.string.day);

        DecimalFormat decimalFormat = new DecimalFormat("##0.00");
        tvDateNumber.setText(decimalFormat.format(number));

        // Unlike the totals, the tendency cost is GONE when no price is set.
        if (mPowerUnitPrice == 0) {
            mCostTendencyTv.setVisibility(View.GONE);
        } else {
            String cost = getString(R.string.power_history_cost) + " ";
            mCostTendencyTv.setText(cost + decimalFormat.format(mPowerUnitPrice * number) + " " + mPowerUnitName);
            mCostTendencyTv.setVisibility(View.VISIBLE);
        }

        // The chart view receives both value lists, the x-axis label and the current type.
        mLineLayout.addView(new BrokenLine(getActivity(), lists, xUnit, listsDouble,powerType));
    }

    private void updatePowerStat( String respBody) {
        Log.e(TAG, "updatepower:" + respBody);
        drawLine(respBody);
    }

    /**
     * Replies that arrive after the fragment has detached are dropped. On failure nothing is
     * updated and the progress form stays visible. Successful replies hide it, even for an unknown
     * tag.
     */
    @Override
    public void onRequestCompleted(ServerRequest r, boolean success, ServerError error, String respBody) {
        if (getActivity() == null) return;
        if (success) {
            String tag = r.tag();
            switch (tag) {
                case "getPowerDrawLine":
                    updatePowerStat(respBody);
                    break;
                case "getPowerNoDrawLine":
                    calculateData(respBody);
                    break;
            }
            mProgressForm.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing when detached. apply writes in the background, and the fields are updated right
     * away so the UI can use the new values at once.
     */
    private void savePowerUnitPrice(float powerUnitPrice, String powerUnitName) {
        if (getActivity() == null) return;
        SharedPreferences share = getActivity().getSharedPreferences(LOGIN_DATA_CATALOG, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = share.edit();
        edit.putFloat(KEY_UNIT_PRICE, powerUnitPrice);
        edit.putString(KEY_UNIT_NAME, powerUnitName);
        edit.apply();
        mPowerUnitPrice = powerUnitPrice;
        mPowerUnitName = powerUnitName;
    }

    /**
     * Called from onCreateView, while the activity is attached. Without a saved value the price is
     * 0, which hides every cost line.
     */
    private void loadPowerUnitPrice() {
        SharedPreferences share = getActivity().getSharedPreferences(LOGIN_DATA_CATALOG, Context.MODE_PRIVATE);
        mPowerUnitPrice = share.getFloat(KEY_UNIT_PRICE, 0);
        mPowerUnitName = share.getString(KEY_UNIT_NAME, "");
    }

    /**
     * The back key does the same as the return button.
     */
    @Override
    public void onBack() {
        showDeviceFragment();
    }
}
