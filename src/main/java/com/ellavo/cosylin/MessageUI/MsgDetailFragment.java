/*
 * Shows the details of one MsgManager.Msg. setMsg only stores the message. onCreateView inflates
 * the layout, wires the return button, registers this fragment as MainActivity's back listener and
 * calls initView. initView marks the message read and fills the title, date, body and icon
 * according to the message type. Each time the fragment is shown again, onHiddenChanged repeats
 * initView so the latest message from setMsg is drawn. When hidden, it drops the back listener.
 * Both the return button and a back press ask MainActivity to show the message list.
 */
package com.ellavo.cosylin.MessageUI;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellavo.cosylin.Interface.OnBackPressedListener;
import com.ellavo.cosylin.Interface.OnFragmentInteractionListener;
import com.ellavo.cosylin.MainActivity;
import com.ellavo.cosylin.MsgManager;
import com.ellavo.cosylin.R;
import com.umeng.analytics.MobclickAgent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link MsgDetailFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MsgDetailFragment extends Fragment implements View.OnClickListener, OnBackPressedListener {
    private final static String TAG = "MsgDetailFragment";
    /**
     * Host activity, set in onAttach and cleared in onDetach; only onButtonPressed uses it.
     */
    private OnFragmentInteractionListener mListener;

    private TextView mTitleView;
    private TextView mDateView;
    private TextView mBodyView;
    private ImageView mImageView;

    /**
     * Message to display, given by setMsg; while it is null, initView leaves the views untouched
     * and marks nothing read.
     */
    private MsgManager.Msg mMsg;

    public MsgDetailFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment MsgDetailFragment.
     */
    public static MsgDetailFragment newInstance() {
        // Takes no arguments bundle, so the message must be supplied afterwards through setMsg.
        MsgDetailFragment fragment = new MsgDetailFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false so the fragment manager adds the view to the container itself.
        View v = inflater.inflate(R.layout.fragment_message_detail, container, false);
        ImageButton mReturn = (ImageButton) v.findViewById(R.id.frag_msg_detail_btn_return);
        mImageView = (ImageView) v.findViewById(R.id.imageView6);
        mTitleView = (TextView) v.findViewById(R.id.frag_msg_detail_device_name);
        mDateView = (TextView) v.findViewById(R.id.textView16);
        mBodyView = (TextView) v.findViewById(R.id.textView17);

        mReturn.setOnClickListener(this);
        // MainActivity now routes back presses to onBack while this view exists.
        setBackListener(this);
        // Runs after all views are looked up, because initView writes into them; a message set
        // before creation is drawn here.
        initView();
        return v;
    }

    private void initView() {
        // A null message or a null type skips both rendering and marking read.
        if (mMsg != null && mMsg.type() != null) {
            // The message is marked read as soon as it is rendered, before any type-specific text
            // is set.
            setMsgRead();
            // System messages first get a generic icon, raw title, date and detail, and the checks
            // below then override these for known titles.
            if (mMsg.type().equals("evsystem")) {        //系统消息：上线、下线、添加设备、管理员消息
                mImageView.setBackgroundResource(R.drawable.new_icon_other_log);
                mTitleView.setText(mMsg.title());
                mDateView.setText(getDate(mMsg.date()));
                mBodyView.setText(mMsg.detail());
                // The first match wins: online and offline are matched on the title, addDev on
                // abstracts, youmeng on the title again. For example, a message titled online
                // whose abstracts is addDev shows as online.
                if (mMsg.title().equals("online")) {
                    mTitleView.setText(R.string.device_online);
                    mBodyView.setText(mMsg.detail());
                    mImageView.setBackgroundResource(R.drawable.new_icon_online_log);
                } else if (mMsg.title().equals("offline")) {
                    mTitleView.setText(R.string.device_offline);
                    mBodyView.setText(mMsg.detail());
                    mImageView.setBackgroundResource(R.drawable.new_icon_offline_log);
                } else if (mMsg.abstracts().equals("addDev")) {
                    mTitleView.setText(R.string.frag_device_device_add_by_another_account);
                    mBodyView.setText(mMsg.detail());
                    mImageView.setBackgroundResource(R.drawable.new_icon_add_log);
                } else if (mMsg.title().equals("youmeng")) {
                    // An empty abstracts falls back to the generic administrator title; otherwise
                    // the abstracts text itself becomes the title.
                    if (mMsg.abstracts().isEmpty()) {
                        mTitleView.setText(R.string.message_from_the_administrator);
                    } else {
                        mTitleView.setText(mMsg.abstracts());
                    }
                    mBodyView.setText(mMsg.detail());
                }
            } else if (mMsg.type().equals("evtimer")) {
                mTitleView.setText(R.string.frag_event_timer_message);
                mDateView.setText(getDate(mMsg.date()));
                mBodyView.setText(parseTimerMsg(mMsg.abstracts()));
                mImageView.setBackgroundResource(R.drawable.new_icon_timer_log);
            } else if (mMsg.type().equals("evtrigger")) {
                mTitleView.setText(R.string.frag_event_timer_message);
                mDateView.setText(getDate(mMsg.date()));
                mBodyView.setText(parseTimerMsg(mMsg.abstracts()));
                mImageView.setBackgroundResource(R.drawable.new_icon_trigger_selected);
            } else if (mMsg.type().equals("state")) {
                mTitleView.setText(R.string.frag_event_state_change);
                mDateView.setText(getDate(mMsg.date()));
                // The body only reports open or close, as chosen by parseStateMsg from the
                // abstracts.
                mBodyView.setText(parseStateMsg(mMsg.abstracts()));
                mImageView.setBackgroundResource(R.drawable.new_icon_other_log);
            } else if (mMsg.type().equals("leftOn")) {
                mTitleView.setText(mMsg.title());
                // For leftOn and unknown types, the date is read as minutes of the day rather than
                // Unix seconds.
                mDateView.setText(getTimeOfDayString(mMsg.date()));
                mBodyView.setText(mMsg.abstracts());
                mImageView.setBackgroundResource(R.drawable.new_icon_other_log);
            } else {
                mTitleView.setText(mMsg.title());
                mDateView.setText(getTimeOfDayString(mMsg.date()));
                mBodyView.setText(mMsg.detail());
                mImageView.setBackgroundResource(R.drawable.new_icon_other_log);
            }
        }
    }

    /**
     * Only stores the reference; the views are refreshed on the next onCreateView or when the
     * fragment is shown through onHiddenChanged.
     */
    public void setMsg(MsgManager.Msg msg) {
        mMsg = msg;
    }

    /**
     * 将以分钟计的"date"转换成"HH:mm"格式的时间字符串
     *
     * @param date 分钟数
     *
     * @return "HH:mm"格式的时间
     */
    private String getTimeOfDayString(int date) {
        // Example: 1505 minutes gives h = 25 % 24 = 1 and m = 5, so the result is "01:05"; 1440
        // wraps to "00:00".
        int h = (date / 60) % 24;
        int m = date % 60;
        String hour = String.valueOf(h);
        String minute = String.valueOf(m);
        // Pads single digits with a zero so both fields are always two characters for non-negative
        // input.
        if (h < 10) hour = "0" + hour;
        if (m < 10) minute = "0" + minute;
        return hour + ":" + minute;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG, "onStart");
        // isVisible is false while the fragment is hidden, so a hidden detail page does not hide
        // the tab bar when the activity restarts.
        if (isVisible()) {
            hideTab();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause so each visit is counted as one page session.
        MobclickAgent.onPageStart("MessageDetailPage"); //统计页面
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("MessageDetailPage");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // On being shown: hide the tabs, redraw from mMsg, then take back-press handling again.
        if (!hidden) {
            hideTab();
            initView();
            setBackListener(this);
        } else {          //设为null,以便Activity处理
            setBackListener(null);
        }
    }

    private void hideTab() {
        ((MainActivity) getActivity()).hideTab();
    }

    private void setBackListener(OnBackPressedListener listener) {
        // Skipped when detached, since onHiddenChanged can run without a host activity.
        if (getActivity() != null) ((MainActivity) getActivity()).setOnBackPressedListener(listener);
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
            // The host must implement the listener; otherwise the exception is rethrown with a
            // message naming the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // Cleared so the fragment keeps no reference to the detached activity.
        mListener = null;
        super.onDetach();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.frag_msg_detail_btn_return:
                showMsgFragment();
                break;
            default:
                break;
        }
    }

    private void showMsgFragment() {
        MainActivity ma = (MainActivity) getActivity();
        ma.showMsgFragment();
    }
    /**
     * 将当前消息设置为已读
     */
    private void setMsgRead() {
        if (mMsg != null) {
            //如果<0说明id是数据库中的id
            if (mMsg.id() < 0) {
                // Zero and positive ids go to markMsgRead instead.
                MsgManager.instance().markMsgReadAtDB(mMsg.id());
            } else {
                MsgManager.instance().markMsgRead(mMsg.id());
            }
        }
    }

    /**
     * 将Unix时间戳转换成时间字符串
     *
     * @param time Unix时间戳（秒）
     *
     * @return 格式化后的时间
     */
    private String getDate(long time) {
        // 格式化时间
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
        // Seconds are multiplied as a long, so large timestamps do not overflow; for example 60
        // becomes 60000 ms. The result is formatted in the default time zone, with two spaces
        // between the date and the time.
        Date netDate = (new Date(time * 1000));
        return sdf.format(netDate);
    }

    private String parseStateMsg(String abstracts) {
        // Any abstracts containing "open" anywhere gives the open text; everything else, including
        // an empty string, gives the close text. Needs an attached activity.
        return (abstracts.contains("open")) ? getActivity().getString(R.string.frag_event_timer_message_open_device) : getActivity().getString(R.string.frag_event_timer_message_close_device);
    }

    /**
     * 解析定时开关机消息字符串，返回定时器的执行的结果(open, close).
     *
     * @param timerAbstract:开关机定时信息,格式为"设备:open"或"设备:close".
     *
     * @return 定时器的执行的结果(open, close).
     */
    private String parseTimerMsg(String timerAbstract) {
        // Null and empty input both return an empty string.
        if (timerAbstract == null || timerAbstract.equals("")) {
            timerAbstract = "";
        } else {
            // Example: "lamp:open" splits into lamp and open, giving the open text. "lamp:off"
            // gives the close text. "a:b:open" looks at b and gives close. "lamp" has no colon and
            // is returned unchanged.
            String[] strings = timerAbstract.split(":");
            if (strings.length >= 2) {
                timerAbstract = (strings[1].equals("open")) ?
                        getString(R.string.frag_event_timer_message_open_device) :
                        getString(R.string.frag_event_timer_message_close_device);
            }
        }
        return timerAbstract;
    }

    @Override
    public void onBack() {
        // A back press behaves exactly like the return button.
        showMsgFragment();
    }
}
