/*
 * Edits one device's settings: name, description, message-notify flag, picture, a light switch and
 * a timed reminder. The device id comes from the arguments or from setDevId, and refreshUI copies
 * the matching Device from the host MainActivity's Main into the views. Saving, switching the
 * light and setting the reminder each build a JSON body and post it with newPostJSONRequest under
 * a tag. onRequestCompleted picks its branch by that tag, updates the cached Device and redraws.
 * Switch listeners are detached around every programmatic setChecked so that redrawing sends no
 * request.
 */
package com.ellavo.cosylin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TextView;

import com.ellavo.cosylin.Helper.UIHelper;
import com.ellavo.cosylin.Interface.OnBackPressedListener;
import com.ellavo.cosylin.Interface.OnFragmentInteractionListener;
import com.ellavo.cosylin.Net.ServerRequest;
import com.ellavo.cosylin.data.Device;
import com.ellavo.cosylin.data.Main;
import com.ellavo.cosylin.data.ServerError;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

//编辑用户设备界面
public class EditDevFragment extends ServerRequest.ServerRequestFragment implements ServerRequest.IServerRequestListener, View.OnClickListener, OnBackPressedListener {
    /**
     * Bundle key under which newInstance stores the device id, which onCreate reads back into
     * mDeviceId.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String TAG = "EditDevFragment";

    private String mParam1;


    /**
     * Each path is used as the request path and is also copied into the body's "uri" field.
     */
    private static final String PATH_EDIT_DEV_REQUEST = "/editDev";
    private static final String PATH_NOTIFICATION = "/setLeftOnTime";
    private static final String PATH_LIGHT_REQUEST = "/setCtlFlags";

    /**
     * Set from the host activity in onAttach and cleared in onDetach, so it is null while
     * detached.
     */
    private OnFragmentInteractionListener mListener;
    private EditText mDeviceNameEdit;
    private EditText mDescriptionEdit;
    private CheckBox mMsgNotifyCheck;
    private Button mSaveBtn;
    /**
     * Shown checked when the stored Device's enableNotify is 1.
     */
    private Switch mNotifySwitch;
    /**
     * Inverted against the stored control flag: shown checked when ctlFlags is anything but 1.
     */
    private Switch mLightSwitch;
    /**
     * Together with mSettingMinute, shows the reminder duration split into hours and minutes;
     * turning the reminder off sends these shown values back.
     */
    private TextView mSettingHour;
    private TextView mSettingMinute;

    private ImageView mDeviceImage;
    private ImageButton mReturnBtn;
    /**
     * refreshUI calls equals on this, so it must be non-null before the view is built or re-shown.
     */
    private String mDeviceId;

    /**
     * Progress overlay, shown while a request is pending and hidden on its reply or when its JSON
     * body cannot be built.
     */
    private View mProgressForm;

    //输入最大长度
    final int maxLen = 100;
    //限制100个字节(非ASCII字符按2个字节计算)
    InputFilter filter = new InputFilter() {
        // Counts text length in bytes, with ASCII characters as 1 and all others as 2. The first
        // loop measures the existing text outside the replaced range and stops as soon as it
        // passes maxLen.
        @Override
        public CharSequence filter(CharSequence source, int sStart, int sEnd, Spanned destSpanned, int start, int end) {
            //当前字符位置
            int curIndex = 0;
            //已输入长度
            int curLen = 0;
            // curIndex is incremented before the range test, so it works as a 1-based position and
            // the characters at indices start to end-1 are skipped. For example, with dest "abcd",
            // start 1 and end 3, 'b' and 'c' are skipped and curLen ends at 2.
            while (curLen <= maxLen && curIndex < destSpanned.length()) {
                char c = destSpanned.charAt(curIndex++);
                if (curIndex > start && curIndex <= end) {
                    continue;
                }
                if (c < 128) {
                    curLen++;
                } else {
                    curLen += 2;
                }
            }
            //如果已输入长度>设置长度
            if (curLen > maxLen) {
                // curIndex points one past the character that pushed the count over maxLen, so the
                // prefix returned stops just before that character.
                return destSpanned.subSequence(0, curIndex - 1);
            } else {
                //输入内容字节长度
                int inputLen = 0;
                curIndex = 0;
                // Adds source characters from index 0 while the total stays within maxLen. With
                // curLen 98 and source "a" followed by a non-ASCII character, 'a' brings the total
                // to 99 and the second character to 101, so the loop stops with curIndex 2.
                while (curLen + inputLen <= maxLen && curIndex < source.length()) {
                    char c = source.charAt(curIndex++);
                    if (c < 128) {
                        inputLen++;
                    } else {
                        inputLen += 2;
                    }
                }
                // The last character read is the one that crossed the limit, so it is dropped; in
                // the example above only "a" is inserted.
                if (curLen + inputLen > maxLen) {
                    curIndex--;
                }
                return source.subSequence(0, curIndex);
            }
        }
    };
    /**
     * Opens the same default-picture dialog as tapping the image.
     */
    private TextView mChangeIcon;
    /**
     * Kept in fields so they can be detached before programmatic setChecked calls and then
     * reattached.
     */
    private CompoundButton.OnCheckedChangeListener mNotifySwitchListener;
    private CompoundButton.OnCheckedChangeListener mLightSwitchListener;
    /**
     * The Device found by mDeviceId in refreshUI, or an empty placeholder when the lookup fails.
     * Reply handlers write new flags and durations into it.
     */
    private Device dd;
    /**
     * Reminder dialog built in showSettingTimeDialog; its confirm and cancel buttons dismiss it
     * through this field.
     */
    Dialog setTimeDialog;
    /**
     * Reminder duration in minutes, loaded from dd to prefill the dialog.
     */
    private int settingTime;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @return A new instance of fragment EditDevFragment.
     */
    public static EditDevFragment newInstance(String param1) {
        // The device id is passed through the arguments Bundle so it survives fragment
        // re-creation.
        EditDevFragment fragment = new EditDevFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    public EditDevFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, mDeviceId keeps whatever setDevId set, which may be null.
        if (getArguments() != null) {
            mDeviceId = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_edit_device, container, false);
        mDeviceNameEdit = (EditText) v.findViewById(R.id.frag_edit_device_device_name);
        mDescriptionEdit = (EditText) v.findViewById(R.id.frag_edit_device_descript);
        mSettingHour = (TextView) v.findViewById(R.id.frag_edit_device_hour);
        mSettingMinute = (TextView) v.findViewById(R.id.frag_edit_device_minute);

        mMsgNotifyCheck = (CheckBox) v.findViewById(R.id.frag_edit_device_msg_notify);
        mSaveBtn = (Button) v.findViewById(R.id.frag_edit_device_save_btn);
        mSaveBtn.setOnClickListener(this);
        mLightSwitch = (Switch) v.findViewById(R.id.frag_edit_device_light);
        mNotifySwitch = (Switch) v.findViewById(R.id.frag_edit_device_open_or_not);

        mDeviceImage = (ImageView) v.findViewById(R.id.device_image);
        mDeviceImage.setOnClickListener(this);
        mReturnBtn = (ImageButton) v.findViewById(R.id.frag_edit_device_btn_return);
        mReturnBtn.setOnClickListener(this);
        mProgressForm = v.findViewById(R.id.common_progress_form);

        // Only the name field gets the byte-length filter; the description length is checked in
        // save instead.
        mDeviceNameEdit.setFilters(new InputFilter[]{filter});

        mChangeIcon = (TextView) v.findViewById(R.id.change_image);
        mChangeIcon.setOnClickListener(this);
        v.findViewById(R.id.frag_edit_device_photo).setOnClickListener(this);
        //注册Fragment返回键监听的事件
        setBackListener(this);
        // Runs before the switch listeners are attached, so its setChecked calls send no request.
        refreshUI();

        mLightSwitchListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Passes the inverse of the switch state, so a checked switch sends set 0 and an
                // unchecked one sends set 1, matching how refreshUI reads ctlFlags.
                doSetLight(!isChecked);

            }
        };
        mNotifySwitchListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    /*
                    * 1.点击开启开关的时候弹出定时提醒dialog
                    * 2.点击关闭按钮时,用当前显示的时间请求关闭提醒
                    * */
                    showSettingTimeDialog();
                } else {
                    // Empty fields count as 0. For example, "1" and "30" give 90 minutes, which is
                    // sent with leftOnEnable 0.
                    String strHour = mSettingHour.getText().toString();
                    String strMinute = mSettingMinute.getText().toString();

                    if (strHour.equals("")) {
                        strHour = "0";
                    }
                    if (strMinute.equals("")) {
                        strMinute = "0";
                    }
                    int hour = Integer.valueOf(strHour);
                    int minute = Integer.valueOf(strMinute);
                    int settingTime = hour * 60 + minute;
                    enableOrDisableNotification(false, settingTime);
                }
            }
        };

        // Attached only now, after refreshUI has set the initial states.
        mLightSwitch.setOnCheckedChangeListener(mLightSwitchListener);
        mNotifySwitch.setOnCheckedChangeListener(mNotifySwitchListener);
        return v;
    }

    //显示设定提醒时间dialog
    private void showSettingTimeDialog() {
        // Closes a dialog that is still showing, so that only one reminder dialog exists at a
        // time.
        if (setTimeDialog != null && setTimeDialog.isShowing()) {
            setTimeDialog.dismiss();
            setTimeDialog = null;
            Log.e(TAG, "showSettingTimeDialog: ");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.notify_setting);
        final View view = View.inflate(getActivity(), R.layout.dialog_notify_setting, null);
        final EditText settingHour = (EditText) view.findViewById(R.id.notify_setting_hour);
        final EditText settingMinute = (EditText) view.findViewById(R.id.notify_setting_minute);
        // Prefills from the stored duration: 135 minutes shows as 2 and 15, while 0 leaves both
        // fields blank.
        if (dd != null) {
            settingTime = dd.getNotifyDuration();
        } else {
            settingTime = 0;
        }
        Log.e(TAG, "showSettingTimeDialog: " + settingTime);
        if (settingTime != 0) {
            settingHour.setText(String.valueOf(settingTime / 60));
            settingMinute.setText(String.valueOf(settingTime % 60));
        }

        view.findViewById(R.id.notify_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String hour = settingHour.getText().toString();
                String minute = settingMinute.getText().toString();
                if (minute.equals("")) {
                    minute = "0";
                }
                if (hour.equals("")) {
                    hour = "0";
                }
                // isAvailable is true only for a positive number, so the error appears only when
                // both hour and minute are zero or less. A positive value in either field is
                // enough to pass on.
                if (!isAvailable(minute) && !isAvailable(hour)) {
                    UIHelper.promptError(getActivity(), getString(R.string.ERR_SETTING_TIME_IS_INVALID));
                } else {
                    int time = Integer.parseInt(hour) * 60 + Integer.parseInt(minute);
                    // Keeps the hour part below 100: 99 h 59 min (5999 minutes) is accepted and
                    // 100 h is rejected. A total of 0 is rejected as well.
                    if (time / 60 < 100 && time != 0) {
                        enableOrDisableNotification(true, time);
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        // The switch stays checked here; the reply's refreshUI brings it in line
                        // with the server's leftOnEnable.
                        setTimeDialog.dismiss();
                    } else {
                        UIHelper.promptError(getActivity(), getString(R.string.ERR_SETTING_TIME_TOO_LONG_NOTIFICATION));
                    }
                }
            }

        });
        view.findViewById(R.id.notify_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unchecks the switch with its listener removed, so cancelling sends no disable
                // request.
                mNotifySwitch.setOnCheckedChangeListener(null);
                mNotifySwitch.setChecked(false);
                mNotifySwitch.setOnCheckedChangeListener(mNotifySwitchListener);
                Log.e(TAG, "onClick: hideSoftKeyboard");
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                setTimeDialog.dismiss();
            }
        });
        builder.setView(view);
        setTimeDialog = builder.show();
        // With cancel disabled, only the two buttons can close it, so the switch state is always
        // settled by one of them.
        setTimeDialog.setCancelable(false);
    }

    // 判断提醒定时设置时间是否是有效的
    private boolean isAvailable(String str) {
        // An empty string gives false; a non-numeric string makes parseInt throw
        // NumberFormatException.
        if (!str.isEmpty())
            if (Integer.parseInt(str) > 0)
                return true;
        return false;
    }

    /**
     * Called by the host with a picked bitmap; null is ignored. The image tag is not changed, so
     * save still sends the tag's picture name.
     */
    public void setImage(Bitmap bitmap) {
        if (null != bitmap) {
            mDeviceImage.setImageBitmap(bitmap);
        }
    }

    private void refreshUI() {
        // Skips everything while the id is empty or the fragment is detached.
        if (mDeviceId.equals("") || getActivity() == null) {
            return;
        }


        MainActivity ma = (MainActivity) getActivity();
        Main m = ma.getMain();
        if (m == null) {
            return;
        }
        dd = m.getDevice(mDeviceId);
        // When the device is not found, dd gets a placeholder so the reply handlers have an object
        // to write into, and the views keep their current contents.
        if (dd == null) {
            dd = new Device();
            return;
        }
        setDeviceImage(dd.getDeviceImage());
        mDeviceNameEdit.setText(dd.getDeviceName());
        mDescriptionEdit.setText(dd.getDescription());
        mMsgNotifyCheck.setChecked("true".equals(dd.getMessageNotify()));
        // ctlFlags is stored as a string; Integer.valueOf throws NumberFormatException if it is
        // not numeric.
        int ctlFlags = Integer.valueOf(dd.getCtlFlags());
        Log.e(TAG, "dd.getCtlFlags() : " + dd.getCtlFlags() + "\n " + ctlFlags);
        int notifyDuration = dd.getNotifyDuration();
        Log.e(TAG, "refreshUI: notifyDuration : " + notifyDuration);
        if (notifyDuration != 0) {
            String hour = String.valueOf(notifyDuration / 60);
            String min = String.valueOf(notifyDuration % 60);
            mSettingHour.setText(hour);
            mSettingMinute.setText(min);
        }
        int enableNotify = dd.getEnableNotify();
        Log.e(TAG, "refreshUI: enableNotify : " + enableNotify);
        // Only the value 1 turns the reminder switch on.
        if (enableNotify == 1) {
            mNotifySwitch.setChecked(true);
        } else {
            mNotifySwitch.setChecked(false);
        }
        // A flag of 1 means the light switch is shown off; any other value shows it on.
        if (ctlFlags == 1) {
            mLightSwitch.setChecked(false);
        } else {
            mLightSwitch.setChecked(true);
        }
    }

    /**
     * Passing null releases back-press handling, as onHiddenChanged does while the fragment is
     * hidden.
     */
    private void setBackListener(OnBackPressedListener listener) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setOnBackPressedListener(listener);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG, "onStart");
        // Hides the host's tab bar only when the fragment is actually visible.
        if (this.isVisible()) {
            hideTab();
        }

    }


    @Override
    public void onResume() {
        super.onResume();
        // Starts analytics page timing; onPause ends it under the same page name.
        MobclickAgent.onPageStart("EditDeviceInfoPage"); //统计页面
        Log.e(TAG, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e(TAG, "onPause");
        MobclickAgent.onPageEnd("EditDeviceInfoPage");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // On re-show, the listeners are still the null values set on hide, so initView and
        // refreshUI can call setChecked without sending requests; the listeners are reattached
        // afterwards.
        if (!hidden) {
            initView();
            hideTab();
            setBackListener(this);
            refreshUI();
            mNotifySwitch.setOnCheckedChangeListener(mNotifySwitchListener);
            mLightSwitch.setOnCheckedChangeListener(mLightSwitchListener);
        } else {
            // Detaching while hidden keeps state changes from sending requests, and the back
            // handler is released.
            mNotifySwitch.setOnCheckedChangeListener(null);
            mLightSwitch.setOnCheckedChangeListener(null);
            setBackListener(null);
        }
    }

    /**
     * Clears every field so that, when refreshUI returns early, the values of a previously shown
     * device do not remain.
     */
    private void initView() {
        mDeviceNameEdit.setText("");
        mDescriptionEdit.setText("");
        mNotifySwitch.setChecked(false);
        mLightSwitch.setChecked(false);
        mSettingHour.setText("");
        mSettingMinute.setText("");
    }

    private void hideTab() {
        MainActivity ma = (MainActivity) getActivity();
        ma.hideTab();
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(this, uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails at once with a message naming the
            // activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

    /**
     * Used to switch devices before re-showing; the next onHiddenChanged(false) reads this id in
     * refreshUI.
     */
    public void setDevId(String devId) {
        this.mDeviceId = devId;
    }

    /**
     * Dispatches by view id: the return button hides the keyboard and goes back, the image and its
     * label open the default-picture grid, save validates and posts, and the photo button asks the
     * host for an image.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.frag_edit_device_btn_return:
                UIHelper.hideSoftKeyboard(getActivity());
                showDeviceFragment();
                break;
            case R.id.device_image:
            case R.id.change_image:
                showDeviceImageDialog();
                break;
            case R.id.frag_edit_device_save_btn:
                save();
                break;
            case R.id.frag_edit_device_photo:
                getImage();
                break;
        }

    }

    /**
     * Shows the default-picture grid in a plain dialog; choosing an item shows that drawable and
     * stores its name in the image tag, which save sends.
     */
    private void showDeviceImageDialog() {
        final Dialog builder = new Dialog(getActivity());
        final GridView gridView = getDeviceImageGrid();
        builder.setContentView(gridView);
        builder.setTitle(getString(R.string.frag_edit_device_the_default_image));

        builder.show();
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String str = "";
                // Position 0 maps to the "00" suffix. Position p of 1 or more maps to index p-1
                // padded to three digits, so position 1 gives "000" and position 12 gives "011",
                // matching how getDeviceImageGrid filled the grid.
                if (position == 0) {
                    str = "vesync_appliances_00";
                } else {
                    int i = position - 1;
                    if (i < 10) {
                        str = "vesync_appliances_00" + i;
                    } else if (i < 100) {
                        str = "vesync_appliances_0" + i;
                    } else {
                        str = "vesync_appliances_" + i;
                    }
                }
                setDeviceImage(str);
                Log.e(TAG, "onItemClick: mDeviceImage.setTag(str);" + str);
                // setDeviceImage already stores the same name in the tag.
                mDeviceImage.setTag(str);
                builder.dismiss();
            }
        });
    }

    /**
     * IMG_NUMBER is a compile-time constant, so it already holds its value here even though it is
     * declared further down.
     */
    private int[] imageIds = new int[IMG_NUMBER];

    // 可选设备图片的数量
    private static final int IMG_NUMBER = 26;

    /**
     * The tag is set before the lookup, so the name is kept even when no drawable with that name
     * exists. The resource id is read by reflection from the static field of R.drawable with that
     * name.
     */
    private void setDeviceImage(String name) {
        if (name != null) {
            mDeviceImage.setTag(name);
            try {
                int imageId = Integer.parseInt(R.drawable.class.getDeclaredField(name).get(null).toString());
                mDeviceImage.setImageResource(imageId);
            } catch (SecurityException | NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "setDeviceImage: Image name is null");
        }
    }

    /**
     * Fills imageIds by looking up each name through reflection on R.drawable. A missing field
     * ends the loop through the catch, and the grid then shows only the entries found before it.
     */
    private GridView getDeviceImageGrid() {
        GridView gridView = new GridView(getActivity());
        List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
        try {
            imageIds[0] = Integer.parseInt(R.drawable.class.getDeclaredField("vesync_appliances_" + "00").get(null).toString());

            Map<String, Object> listItem0 = new HashMap<String, Object>();
            listItem0.put("image", imageIds[0]);
            listItems.add(listItem0);

            for (int i = 0; i < IMG_NUMBER - 1; i++) {
                if (i < 10) {
                    // Pads the index to three digits: i = 5 gives "005" and i = 12 gives "012".
                    imageIds[i + 1] = Integer.parseInt(R.drawable.class.getDeclaredField("vesync_appliances_" + "00" + i).get(null).toString());
                } else if (i < 100) {
                    imageIds[i + 1] = Integer.parseInt(R.drawable.class.getDeclaredField("vesync_appliances_" + "0" + i).get(null).toString());
                } else {
                    imageIds[i + 1] = Integer.parseInt(R.drawable.class.getDeclaredField("vesync_appliances_" + i).get(null).toString());
                }

                Map<String, Object> listItem = new HashMap<String, Object>();
                listItem.put("image", imageIds[i + 1]);
                listItems.add(listItem);
            }
        } catch (SecurityException | IllegalArgumentException | IllegalAccessException | NoSuchFieldException e) {
            e.printStackTrace();
        }

        // SimpleAdapter binds each map's "image" value to the ImageView with id device_grid_image
        // in every cell.
        SimpleAdapter simpleAdapter = new SimpleAdapter(getActivity(), listItems, R.layout.device_image_item, new String[]{"image"}, new int[]{R.id.device_grid_image});
        gridView.setAdapter(simpleAdapter);
        // Five columns, so the 26 pictures fill six rows.
        gridView.setNumColumns(5);
        gridView.setBackgroundColor(Color.rgb(214, 211, 214));
        gridView.setHorizontalSpacing(1);
        gridView.setVerticalSpacing(1);
        gridView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        gridView.setGravity(Gravity.CENTER);
        return gridView;
    }


    /**
     * The host picks the image and hands the bitmap back through setImage.
     */
    public void getImage() {
        ((MainActivity) getActivity()).getImage(this);

    }

    /**
     * Checks run in this order: name non-empty after trimming, name at most 100 chars, a picture
     * chosen, no name clash, description at most 18 chars. Only if all pass is doEditDev called.
     */
    private void save() {
        if (getActivity() == null) {
            return;
        }
        String str = mDeviceNameEdit.getText().toString();
        str = str.trim();
        if (str.equals("")) {
            UIHelper.promptError(getActivity(), getString(R.string.frag_edit_device_name_can_not_null));
            return;
        }
        // Counts chars, not the filter's bytes; a 60-char non-ASCII name passes the filter's limit
        // of 100 bytes only up to 50 chars.
        if (str.length() > 100) {
            UIHelper.promptError(getActivity(), getString(R.string.frag_edit_device_name_too_long));
            return;
        }
        if (mDeviceImage.getTag() == null) {
            UIHelper.promptError(getActivity(), getString(R.string.frag_edit_device_name_not_available));
            Log.e(TAG, "save: mDeviceImage.getTag() is null ");
            return;
        }
        String imgName = mDeviceImage.getTag().toString();

        MainActivity ma = (MainActivity) getActivity();
        Main m = ma.getMain();
        if (m == null) {
            return;
        }
        ArrayList<Device> dd = m.getDevices();
        for (Device d : dd) {
            Log.e(TAG, "save: d.getDeviceImage() : " + d.getDeviceImage());
            // A clash needs the same name and the same picture on a different device; the same
            // name with a different picture is accepted.
            if (d.getDeviceName().equals(str) && !d.getId().equals(mDeviceId) && imgName.equals(d.getDeviceImage())) {
                UIHelper.promptError(getActivity(), getString(R.string.frag_device_name_exist));
                return;
            }
        }

        String descript = mDescriptionEdit.getText().toString();
        // Checked here because the description field has no input filter.
        if (descript.length() > 18) {
            UIHelper.promptError(getActivity(), getString(R.string.frag_edit_device_description_too_long));
            return;
        }
        boolean messageNotify = mMsgNotifyCheck.isChecked();

        doEditDev(str, descript, messageNotify, imgName);
    }


    //请求服务器打开或者关闭指定设备的提醒定时功能
    private void enableOrDisableNotification(Boolean setting, int settingTime) {
        // Posts the reminder state: leftOnEnable is 1 to turn it on and 0 to turn it off, and
        // leftOnTime is the duration in minutes.
        mProgressForm.setVisibility(View.VISIBLE);
        int settingState = 0;
        if (setting) {
            settingState = 1;
        }
        String token = ((MainActivity) getActivity()).getToken();
        String uniqueId = ((MainActivity) getActivity()).getUniqueId();
        JSONObject jo = new JSONObject();
        try {
            jo.put("cid", mDeviceId);
            jo.put("leftOnTime", settingTime);
            jo.put("leftOnEnable", settingState);
            jo.put("uri", PATH_NOTIFICATION);
            String body = jo.toString();
            // The reply arrives in this fragment's onRequestCompleted, where the tag selects the
            // branch.
            ServerRequest r = newPostJSONRequest(EditDevFragment.this, token, uniqueId, PATH_NOTIFICATION, body);
            r.setTag("setLeftOnTime");
            r.execute();
        } catch (JSONException e) {
            // No request is sent in this case, so the overlay is hidden here because no reply will
            // hide it.
            e.printStackTrace();
            mProgressForm.setVisibility(View.GONE);
        }
    }

    // 请求服务器控制设备灯光的开关
    private void doSetLight(boolean checked) {
        // Posts the light control flag: set is 1 or 0 and flag is always "0".
        mProgressForm.setVisibility(View.VISIBLE);
        int lightSwitch = 0;
        if (checked) {
            lightSwitch = 1;
        }
        String token = ((MainActivity) getActivity()).getToken();
        String uniqueId = ((MainActivity) getActivity()).getUniqueId();
        JSONObject jo = new JSONObject();
        try {
            jo.put("cid", mDeviceId);
            jo.put("flag", "0");
            jo.put("set", lightSwitch);
            jo.put("uri", PATH_LIGHT_REQUEST);
            String body = jo.toString();
            ServerRequest r = newPostJSONRequest(EditDevFragment.this, token, uniqueId, PATH_LIGHT_REQUEST, body);
            r.setTag("doSetLight");
            r.execute();
        } catch (JSONException e) {
            e.printStackTrace();
            mProgressForm.setVisibility(View.GONE);
        }
    }

    /**
     * messageNotify is sent as the string "true" or "false", the same form refreshUI compares
     * against.
     */
    private void doEditDev(String devName, String desc, boolean messageNotify, String imgName) {
        mProgressForm.setVisibility(View.VISIBLE);
        String msg = "false";
        if (messageNotify) {
            msg = "true";
        }

        String token = ((MainActivity) getActivity()).getToken();
        String uniqueId = ((MainActivity) getActivity()).getUniqueId();
        JSONObject jo = new JSONObject();
        try {
            jo.put("deviceId", mDeviceId);
            jo.put("deviceName", devName);
            jo.put("remark", desc);
            jo.put("messageNotify", msg);
            jo.put("imgName", imgName);
            String body = jo.toString();
            ServerRequest r = newPostJSONRequest(EditDevFragment.this, token, uniqueId, PATH_EDIT_DEV_REQUEST, body);
            r.setTag("editDev");
            r.execute();
        } catch (JSONException e) {
            e.printStackTrace();
            mProgressForm.setVisibility(View.GONE);
        }

    }

    @Override
    public void onRequestCompleted(ServerRequest r, boolean ok, ServerError error, String respBody) {
        // The overlay is hidden first, before the detached check, so it never stays up.
        mProgressForm.setVisibility(View.GONE);
        if (getActivity() == null) {
            return;
        }

        String tag = r.tag();
        if (ok) {
            switch (tag) {
                case "editDev":
                    // parseResult applies the reply to the cached device and checks that it
                    // belongs to this device.
                    if (parseResult(respBody)) {
                        AlertDialog.Builder db = new AlertDialog.Builder(getActivity());
                        db.setMessage(R.string.frag_edit_device_name_edit_success);
                        db.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }

                        });
                        AlertDialog d = db.create();
                        d.show();
                    } else {
                        UIHelper.promptError(getActivity(), getString(R.string.frag_edit_device_name_edit_failed));
                    }
                    break;
                case "doSetLight":
                    // Stores the flag in the form refreshUI expects: a checked switch becomes "0"
                    // and an unchecked one becomes "1".
                    String setLight = "1";
                    if (mLightSwitch.isChecked()) {
                        setLight = "0";
                    }
                    // dd is null if refreshUI never got as far as the device lookup.
                    if (null != dd) {
                        dd.setCtlFlags(setLight);
                    }
                    break;
                case "setLeftOnTime":
                    Log.e(TAG, "onRequestCompleted: respBody : " + respBody);
                    try {
                        JSONObject jo = new JSONObject(respBody);
                        if (jo.has("leftOnTime")) {
                            // Stores the returned duration and shows it split; 90 becomes "1" and
                            // "30".
                            dd.setNotifyDuration(jo.getInt("leftOnTime"));
                            String hour = String.valueOf(jo.getInt("leftOnTime") / 60);
                            String min = String.valueOf(jo.getInt("leftOnTime") % 60);
                            mSettingHour.setText(hour);
                            mSettingMinute.setText(min);
                        }
                        if (jo.has("leftOnEnable")) {
                            dd.setEnableNotify(jo.getInt("leftOnEnable"));
                        }
                        // Listeners are removed around refreshUI so that redrawing the switches
                        // does not post again.
                        mLightSwitch.setOnCheckedChangeListener(null);
                        mNotifySwitch.setOnCheckedChangeListener(null);
                        refreshUI();
                        mNotifySwitch.setOnCheckedChangeListener(mNotifySwitchListener);
                        mLightSwitch.setOnCheckedChangeListener(mLightSwitchListener);
                        // The success dialog appears only when the reminder was turned on. getInt
                        // throws JSONException if the key is missing, which the catch below
                        // handles.
                        if (jo.getInt("leftOnEnable") == 1) {  //状态为1,表明此时是打开定时提醒开关
                            showSaveSuccessDialog();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
            }

        }
        // After a failed light or reminder request, redraws from the cached Device so the switch
        // the user flipped returns to its stored state. Failed edits are not redrawn.
        if (error != null && (tag.equals("doSetLight") || tag.equals("setLeftOnTime"))) {
            mLightSwitch.setOnCheckedChangeListener(null);
            mNotifySwitch.setOnCheckedChangeListener(null);
            refreshUI();
            mNotifySwitch.setOnCheckedChangeListener(mNotifySwitchListener);
            mLightSwitch.setOnCheckedChangeListener(mLightSwitchListener);
        }
    }

    //显示保存设置成功dialog
    private void showSaveSuccessDialog() {
        // Confirms that the reminder was turned on; OK simply closes it.
        AlertDialog.Builder db = new AlertDialog.Builder(getActivity());
        db.setTitle(R.string.bind_success);
        db.setMessage(R.string.notify_tip);
        db.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        db.show();

    }

    /**
     * Returns false for an empty body, a reply id that differs from mDeviceId (with an error
     * prompt), a missing Main, a failed updateBasicInfo or unparsable JSON. For example, a reply
     * with no "id" leaves devId as "", which does not match, so the result is false.
     */
    private boolean parseResult(String respBody) {
        if (respBody.equals("")) {
            return false;
        }
        try {
            JSONObject jo = new JSONObject(respBody);
            String devId = "";
            if (jo.has("id")) {
                devId = jo.getString("id");
            }

            if (!devId.equals(mDeviceId)) {
                UIHelper.promptError(getActivity(), getString(R.string.ERR_UNKNOWN));
                return false;
            }

            MainActivity ma = (MainActivity) getActivity();
            Main m = ma.getMain();
            if (m == null) {
                return false;
            }

            Device d = m.getDevice(devId);
            // A device absent from the list (see refreshUI) takes the reply into a placeholder.
            if (d == null) {
                d = new Device();
            }
            if (!d.updateBasicInfo(jo)) {
                return false;
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A back press leaves the same way as the return button, but without hiding the keyboard.
     */
    @Override
    public void onBack() {
        showDeviceFragment();
    }

    /**
     * Passes the current device id so the host can return to that device's page.
     */
    private void showDeviceFragment() {
        MainActivity ma = (MainActivity) getActivity();
        ma.showDeviceFragment(mDeviceId);
    }

}
