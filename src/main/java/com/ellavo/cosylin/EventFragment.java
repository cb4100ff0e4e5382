/*
 * Shows the messages of one device, identified by mDeviceId, in a list. Messages are loaded from
 * MsgManager, sorted, reported read, and bound to a MessageAdapter that shares the same eventList
 * object, so later edits to eventList plus notifyDataSetChanged update the view. While visible,
 * the fragment is MainActivity's back handler and a MsgManager listener; newly notified messages
 * from the same device are put at the top. Deleting one message (long press) or all of them
 * (delete button) asks for confirmation first, deletes through MsgManager, and edits eventList in
 * place.
 */
package com.ellavo.cosylin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.ellavo.cosylin.Adapter.MessageAdapter;
import com.ellavo.cosylin.Interface.OnBackPressedListener;
import com.ellavo.cosylin.Interface.OnFragmentInteractionListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link EventFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class EventFragment extends Fragment implements OnBackPressedListener, View.OnClickListener, AdapterView.OnItemClickListener, MsgManager.NotifyListener, AdapterView.OnItemLongClickListener {
    /**
     * Bundle key under which newInstance stores the device id; onCreate reads it back.
     */
    private static final String ARG_PARAM1 = "param1";

    private static final String TAG = "EventFragment";
    /**
     * Compared with each notified message's sender in onJSONNotify, used to load messages in
     * refreshUI, and passed back to MainActivity when leaving.
     */
    private String mDeviceId;

    private OnFragmentInteractionListener mListener;
    private ImageButton mReturnBtn;
    private ListView mListView;
    private LayoutInflater layoutInflater;
    /**
     * The same list instance the adapter holds, so adding or removing here followed by
     * notifyDataSetChanged changes the screen; refreshUI replaces it with a freshly loaded list.
     */
    private ArrayList<MsgManager.Msg> eventList;
    private MessageAdapter messageListAdapter;
    private ImageButton mDeleteMessage;

    public EventFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @return A new instance of fragment EventFragment.
     */
    public static EventFragment newInstance(String param1) {
        // The id goes into the arguments Bundle rather than only a field, so it survives when the
        // framework recreates the fragment through the empty constructor.
        EventFragment fragment = new EventFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Takes effect on the next refreshUI, for example when the fragment is shown again; if called
     * before onCreate on an instance with arguments, the argument value replaces it.
     */
    public void setDevId(String devId) {
        mDeviceId = devId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mDeviceId = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept because refreshUI builds a new MessageAdapter with it on every refresh, including
        // later ones from onHiddenChanged.
        layoutInflater = inflater;
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_events, container, false);
        mReturnBtn = (ImageButton) v.findViewById(R.id.frag_event_btn_return);
        mReturnBtn.setOnClickListener(this);
        mDeleteMessage = (ImageButton) v.findViewById(R.id.delete_all_message);
        mDeleteMessage.setOnClickListener(this);
        mListView = (ListView) v.findViewById(R.id.frag_messages_list);
        // The back handler and message listener are taken here and again each time the fragment is
        // shown in onHiddenChanged; they are released when it is hidden, and the listener also when
        // the view is destroyed.
        setBackListener(this);
        MsgManager.instance().addListener(this);
        // Must come after mListView is found, since refreshUI sets its adapter.
        refreshUI();
        return v;
    }

    // to mark the seen messages to the readed, and send the message ids to the server
    private void markMessagesRead(ArrayList<MsgManager.Msg> messages) {
        if (messages.size() > 0) {
            ArrayList<String> msgIds = new ArrayList<>();
            for(MsgManager.Msg msg : messages) {
                // Flag 1 means already read; e.g. flags 1, 0, 0 give two database updates and one
                // server call carrying two ids, while an all-read or empty list makes no server
                // call.
                if(msg.flag() == 1) continue;
                MsgManager.instance().markMsgReadAtDB(msg.id());
                msgIds.add(String.valueOf(msg.id()));
            }

            if (msgIds.size() > 0) {
                MsgManager.instance().markMsgsReadAtServer(msgIds);
            }
        }
    }

    private void refreshUI() {
        // Loads a new list every time, so messages that arrived while the fragment was hidden
        // appear when it is shown again.
        eventList = MsgManager.instance().loadMessages(null, mDeviceId);
        MsgManager.sortMsg(eventList);
        markMessagesRead(eventList);
        // A new adapter is needed because eventList is now a different list object from the one
        // the old adapter holds.
        messageListAdapter = new MessageAdapter(layoutInflater, eventList);
        mListView.setAdapter(messageListAdapter);
        mListView.setOnItemLongClickListener(EventFragment.this);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG, "onStart");
        // isVisible is false for a fragment that is added but hidden, so the tab is only hidden
        // here for the shown fragment; onHiddenChanged covers the case where it is shown later.
        if(isVisible()) hideTab();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("NoticeEventPage");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("NoticeEventPage");

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // On showing, hide the tab, reload and take back the handlers; on hiding, release them so
        // a hidden fragment no longer reacts to back presses or new messages.
        if(!hidden) {
            hideTab();
            refreshUI();
            setBackListener(this);
            MsgManager.instance().addListener(this);
        } else {
            setBackListener(null);
            MsgManager.instance().removeListener(this);
        }
    }

    private void hideTab() {
        // Assumes the host is MainActivity and that the fragment is attached.
        MainActivity ma = (MainActivity) getActivity();
        ma.hideTab();
    }

    private void setBackListener(OnBackPressedListener oListener) {
        if(getActivity() != null) {
            ((MainActivity) getActivity()).setOnBackPressedListener(oListener);
        }
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(this, uri);
        }
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        try {
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            // Rethrows with the host's name so a wrong host activity fails at attach time with a
            // clear message.
            throw new ClassCastException(context.toString()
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
        // Pairs with the addListener in onCreateView, so notifications stop once the list view is
        // gone.
        MsgManager.instance().removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onBack() {
        // The back key and the return button both lead to the device screen for the same device
        // id.
        showDeviceFragment();
    }

    private void showDeviceFragment() {
        MainActivity ma = (MainActivity) getActivity();
        ma.showDeviceFragment(mDeviceId);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.frag_event_btn_return:
                showDeviceFragment();
                break;

            case R.id.delete_all_message:
                // Deletion only happens after the user confirms in the dialog.
                showCleanAllMessagesDialog();
            default:
                break;
        }
    }

    private void showCleanAllMessagesDialog() {
        AlertDialog.Builder db = new AlertDialog.Builder(getActivity());
        db.setTitle(R.string.tip);
        db.setMessage(R.string.delete_all_message);
        // Not cancelable, so only OK or Cancel closes the dialog.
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
        db.create().show();
    }

    private void cleanMessage() {
        // Each shown message is deleted by id with second argument 1; clearing the shared list in
        // place, instead of replacing it, lets the existing adapter show the empty state.
        for(MsgManager.Msg msg : eventList) {
            MsgManager.instance().deleteSystemMessages(msg.id(), 1);
        }
        eventList.clear();
        messageListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onJSONNotify(int msgId, String type, JSONObject jsonObject, boolean isLoadMessage) {
        // The payload is parsed into a Msg; only messages whose sender equals mDeviceId are kept,
        // and they are dropped if the list or adapter does not exist yet.
        MsgManager.Msg msg = MsgManager.instance().parseMsg(jsonObject);
        if(mDeviceId.equals(msg.from())) {
            if (eventList != null && messageListAdapter != null) {
                // Index 0 puts the new message at the top of the list.
                eventList.add(0, msg);
                messageListAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes eventList directly because the adapter is backed by the same list.
        final MsgManager.Msg msg = eventList.get(position);
        final int msgId = msg.id();
        AlertDialog.Builder db = new AlertDialog.Builder(getActivity());
        db.setTitle(R.string.tip);
        db.setMessage(R.string.delete_this_message);
        db.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MsgManager.instance().deleteSystemMessages(msgId, 1);
                // Removal is by object, not by position, so the right entry goes even if a
                // notification inserted a message at index 0 while the dialog was open.
                eventList.remove(msg);
                messageListAdapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });
        db.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        db.create().show();
        // Returning true consumes the long press.
        return true;
    }
}
