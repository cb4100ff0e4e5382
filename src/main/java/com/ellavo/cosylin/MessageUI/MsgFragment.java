/*
 * Lists the stored system messages and hosts a popup menu of app actions. onCreateView inflates
 * the views, wires the buttons, and registers the fragment with MsgManager and as MainActivity's
 * back listener. The list is loaded only in initListView, which onHiddenChanged calls each time
 * the fragment is shown. Until then messageList stays null and notifications add nothing.
 * onJSONNotify puts new system messages at the top of the same list the adapter shows. The
 * clean-all and single-delete dialogs remove messages from MsgManager and from that list, then
 * refresh the adapter and MainActivity's message tag. A back press asks whether to exit the app.
 */
package com.ellavo.cosylin.MessageUI;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ellavo.cosylin.Adapter.MessageAdapter;
import com.ellavo.cosylin.Interface.OnBackPressedListener;
import com.ellavo.cosylin.Interface.OnFragmentInteractionListener;
import com.ellavo.cosylin.MainActivity;
import com.ellavo.cosylin.MsgManager;
import com.ellavo.cosylin.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass. Activities that contain this fragment
 * must implement the {@link OnFragmentInteractionListener} interface to handle
 * interaction events. Use the {@link MsgFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MsgFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener, MsgManager.NotifyListener, OnBackPressedListener {
    private final static String TAG = "MsgFragment";
    private OnFragmentInteractionListener mListener;
    /**
     * Kept from onCreateView so initListView can build the adapter later.
     */
    private LayoutInflater layoutInflater;
    /**
     * Null until the first show; the adapter holds this same object, so every change to it is
     * followed by notifyDataSetChanged.
     */
    private ArrayList<MsgManager.Msg> messageList;
    private ListView mMsgListView;
    /**
     * Popup menu view; any touch on the main layout or the list hides it.
     */
    private View mMenuView;
    private MessageAdapter msgAdapter;


    public MsgFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment MsgFragment.
     */
    public static MsgFragment newInstance() {
        MsgFragment fragment = new MsgFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_messages, container, false);
        layoutInflater = inflater;
        mMsgListView = (ListView) v.findViewById(R.id.frag_messages_list);

        mMenuView = v.findViewById(R.id.frag_main_menu_view);
        v.findViewById(R.id.frag_messages_btn_clean).setOnClickListener(this);
        v.findViewById(R.id.frag_main_menu_logout).setOnClickListener(this);
        v.findViewById(R.id.frag_main_menu_guied).setOnClickListener(this);
        v.findViewById(R.id.frag_main_menu_measure).setOnClickListener(this);
        v.findViewById(R.id.frag_main_menu_feedback).setOnClickListener(this);
        // 点击其他地方让menu消失
        LinearLayout mainLayout = (LinearLayout) v.findViewById(R.id.layout_message);
        // Returns false so the touch is not consumed and child views still receive it.
        mainLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mMenuView.setVisibility(View.GONE);
                return false;
            }
        });

        // Also registered again on every show; removed when hidden or when the view is destroyed,
        // so a visible list keeps receiving notifications.
        MsgManager.instance().addListener(this);
        // MainActivity now sends back presses to onBack, which asks about exiting.
        setBackListener(this);
        return v;
    }

    /**
     * Builds a new list and adapter from loadSystemMessages on every show, replacing whatever the
     * previous list held.
     */
    private void initListView() {
        //获取保存的消息
        messageList = MsgManager.instance().loadSystemMessages();
        MsgManager.sortMsg(messageList);

        // The adapter wraps messageList itself, so in-place changes to it appear after
        // notifyDataSetChanged.
        msgAdapter = new MessageAdapter(layoutInflater, messageList);
        mMsgListView.setAdapter(msgAdapter);
        // Hides the menu on any list touch, returning false so scrolling and item clicks still
        // work.
        mMsgListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mMenuView.setVisibility(View.GONE);
                return false;
            }
        });
        mMsgListView.setOnItemClickListener(this);
        mMsgListView.setOnItemLongClickListener(this);
    }


    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG, "onStart");
        // A hidden fragment does not reselect the message tab when the activity restarts.
        if (isVisible()) {
            selectMessageTab();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("MessagePage"); //统计页面
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("MessagePage");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // On show: select the tab, close the menu, reload the list, listen again, refresh the tag,
        // and take over back presses.
        if (!hidden) {
            selectMessageTab();
            mMenuView.setVisibility(View.GONE);
            initListView();
            MsgManager.instance().addListener(this);
            ((MainActivity) getActivity()).showMessageTag();
            setBackListener(this);
        } else {
            //隐藏时停止监听
            MsgManager.instance().removeListener(this);
            // While hidden, back presses are left to the activity.
            setBackListener(null);
        }
    }

    private void setBackListener(OnBackPressedListener listener) {
        // Skipped when detached, because onHiddenChanged may run without a host activity.
        if (getActivity() != null) ((MainActivity) getActivity()).setOnBackPressedListener(listener);
    }

    private void selectMessageTab() {
        ((MainActivity) getActivity()).selectTab(2);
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

    @Override
    public void onDestroyView() {
        // Stops notifications before the views go away, so onJSONNotify does not update a list
        // whose views are gone.
        MsgManager.instance().removeListener(this);
        super.onDestroyView();
    }

    /**
     * 清除信息
     */
    private void cleanMessage() {
        // Deletes each message through MsgManager by id and flag, then clears the list in place so
        // the adapter, which holds the same object, becomes empty.
        for (MsgManager.Msg msg : messageList) {
            MsgManager.instance().deleteSystemMessages(msg.id(), msg.flag());
        }
        messageList.clear();
        msgAdapter.notifyDataSetChanged();
        if (getActivity() != null) {
            ((MainActivity) getActivity()).showMessageTag();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.frag_messages_btn_clean:
                // Only shows the confirmation dialog; the actual deletion happens in cleanMessage.
                showCleanAllMessagesDialog();
                break;
            case R.id.frag_main_menu_feedback:
                // Toggles the menu's visibility before running the chosen action.
                showMenuView();
                if (getActivity() != null) ((MainActivity) getActivity()).showFeedbackActivity();
                break;
            case R.id.frag_main_menu_logout:
                showMenuView();
                logout();
                break;
            case R.id.frag_main_menu_guied:
                showMenuView();
                ((MainActivity) getActivity()).showAppGuideActivity();
                break;
            case R.id.frag_main_menu_measure:
                // Unlike the other menu items, this one opens its fragment without toggling the
                // menu first.
                showMeasureFragment();
                break;
            default:
                break;
        }
    }

    private void showCleanAllMessagesDialog() {
        // The dialog is skipped when the list has not loaded yet or is empty, so cleanMessage
        // always gets a list.
        if (messageList == null) {
            Log.e(TAG, "showCleanAllMessagesDialog: messageList is null");
            return;
        }
        if (messageList.size() == 0) {
            Log.e(TAG, "showCleanAllMessagesDialog: messageList.size() ==0");
            return;
        }
        AlertDialog.Builder db = new AlertDialog.Builder(getActivity());
        db.setTitle(R.string.tip);
        db.setMessage(R.string.delete_all_message);
        // Back and outside taps cannot close the dialog; only OK or Cancel can.
        db.setCancelable(false);
        db.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cleanMessage();
            }
        });
        db.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog ad = db.create();
        ad.show();
    }

    private void showMenuView() {
        // isShown is also false when a parent view is hidden, in which case the menu is made
        // visible.
        if (mMenuView.isShown()) {
            mMenuView.setVisibility(View.GONE);
        } else {
            mMenuView.setVisibility(View.VISIBLE);
        }
    }

    private void logout() {
        MainActivity ma = (MainActivity) getActivity();
        ma.onLogout();
    }

    private void showMeasureFragment() {
        MainActivity ma = (MainActivity) getActivity();
        ma.showMeasureFragment();
    }

    private void showMsgDetailFragment(MsgManager.Msg msg) {
        MainActivity ma = (MainActivity) getActivity();
        ma.showMsgDetailFragment(msg);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The position indexes messageList directly, which lines up because the adapter shows that
        // same list.
        MsgManager.Msg msg = messageList.get(position);
        showMsgDetailFragment(msg);
    }

    @Override
    public void onJSONNotify(int msgId, String type, JSONObject jsonObject, boolean isLoadMessage) {
        // Every notification is parsed, even before the list has loaded; only the null check below
        // skips the update.
        MsgManager.Msg msg = MsgManager.instance().parseMsg(jsonObject);
        if (messageList != null && msgAdapter != null) {
            // Only evsystem messages are added, at index 0 and without re-sorting; other types are
            // ignored here.
            if (msg.type().equals("evsystem")) {   //新的系统消息添加到列表顶部
                messageList.add(0, msg);
                msgAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onBack() {
        // Confirming finishes the host activity; cancelling just closes the dialog.
        AlertDialog.Builder db = new AlertDialog.Builder(getActivity());
        db.setTitle(R.string.frag_main_exit_app);
        db.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                getActivity().finish();
            }
        });
        db.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        db.create().show();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The message object is captured now, so the dialog still refers to it if the list
        // changes.
        MsgManager.Msg msg = messageList.get(position);
        // Returning true consumes the long press, so the list does not also deliver an item click.
        showDeleteMessageDialog(msg.id(), msg, msg.flag());
        return true;
    }

    /**
     * The long-pressed message itself is removed from messageList, so a message inserted at the
     * top while the dialog is open does not shift it.
     */
    private void showDeleteMessageDialog(final int msgId, final MsgManager.Msg msg, final int flag) {
        AlertDialog.Builder db = new AlertDialog.Builder(getActivity());
        db.setTitle(R.string.tip);
        db.setMessage(R.string.delete_this_message);
        db.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Deletes through MsgManager, then marks the message read according to the sign of
                // its id, then removes it from the list by equals.
                MsgManager.instance().deleteSystemMessages(msgId, flag);
                setMsgRead(msgId);
                messageList.remove(msg);
                msgAdapter.notifyDataSetChanged();
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).showMessageTag();
                }
                dialogInterface.dismiss();
            }
        });
        db.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        AlertDialog ad = db.create();
        ad.show();
    }
    /**
     * 将消息设置为已读
     */
    private void setMsgRead(int msgId) {
        //如果<0说明id是数据库中的id
        if (msgId < 0) {
            MsgManager.instance().markMsgReadAtDB(msgId);
        } else {
            // Zero and positive ids go to markMsgRead instead.
            MsgManager.instance().markMsgRead(msgId);
        }
    }
}
