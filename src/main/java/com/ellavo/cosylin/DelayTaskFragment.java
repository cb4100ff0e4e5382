/*
 * Shows the scheduled timer plans of one device and lets the user add, edit and delete them. Plans
 * are fetched from the server for the device id. The JSON array that comes back is parsed into
 * DelayTask items, and their UTC dates are converted to local time. The items are then placed in a
 * list that the list adapter shares. Each request carries a tag, and onRequestCompleted dispatches
 * on that tag: load and create results rebuild the list, while a delete result removes one item.
 * Navigation and credentials come from the host MainActivity. A MsgManager "evtimer" notification
 * triggers a fresh load.
 */
package com.ellavo.cosylin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Switch;

import com.ellavo.cosylin.Adapter.DelayTaskFragmentAdapter;
import com.ellavo.cosylin.Helper.UIHelper;
import com.ellavo.cosylin.Interface.OnBackPressedListener;
import com.ellavo.cosylin.Interface.OnFragmentInteractionListener;
import com.ellavo.cosylin.Net.ServerRequest;
import com.ellavo.cosylin.data.DelayTask;
import com.ellavo.cosylin.data.ServerError;
import com.umeng.analytics.MobclickAgent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object serves as fragment, list click handler, back handler, server response listener and
 * message listener, so all callbacks share the fields below.
 */
public class DelayTaskFragment extends ServerRequest.ServerRequestFragment implements View.OnClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, OnBackPressedListener, ServerRequest.IServerRequestListener, MsgManager.NotifyListener {

    /**
     * Bundle key that carries the device id from newInstance to onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private View mProgressForm;

    private static final String TAG = "DelayTaskFragment";

    /**
     * Server paths: load and delete are used by loadTask and deletePlan, create by createTask;
     * each request is tagged so its response can be routed.
     */
    private static final String PATH_LOAD_DELAY_TASK = "/loadPlan";

    private static final String PATH_CREATE_PLAN = "/createDelayTask";
    private static final String PATH_DELETE_PLAN = "/deletePlan";

    /**
     * Handed to the adapter by reference in onCreateView, so refreshUI edits this same list in
     * place rather than replacing it.
     */
    private ArrayList<DelayTask> mDelayTaskList;
    private DelayTaskFragmentAdapter mDelayTaskListAdapter;

    /**
     * Sent with every server request and passed along when navigating to the device, add and edit
     * screens.
     */
    private String mDeviceId;

    private OnFragmentInteractionListener mListener;


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @return A new instance of fragment DelayTaskFragment.
     */
    public static DelayTaskFragment newInstance(String param1) {
        // The device id goes into the arguments bundle so that onCreate can restore it.
        DelayTaskFragment fragment = new DelayTaskFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * If this is called before onCreate and arguments exist, onCreate overwrites the value with
     * the argument.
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_delay_task, container, false);
        // The return and add buttons both route to onClick, which tells them apart by view id.
        ImageButton mReturnBtn = (ImageButton)v.findViewById(R.id.frag_delay_task_btn_return);
        mReturnBtn.setOnClickListener(this);

        ImageButton mAddTaskBtn = (ImageButton) v.findViewById(R.id.frag_delay_task_btn_add);
        mAddTaskBtn.setOnClickListener(this);

        mProgressForm = v.findViewById(R.id.common_progress_form);

        ListView mDelayTaskListView = (ListView)v.findViewById(R.id.frag_delay_task_list);
        // A new list and adapter are built each time the view is created, so earlier contents are
        // dropped.
        mDelayTaskList = new ArrayList<>();
        mDelayTaskListAdapter = new DelayTaskFragmentAdapter(mDelayTaskList, inflater, this);
        mDelayTaskListView.setAdapter(mDelayTaskListAdapter);
        mDelayTaskListView.setOnItemLongClickListener(this);
        mDelayTaskListView.setOnItemClickListener(this);

        setBackListener(this);

        // loadTask below shows mProgressForm, so the progress view must be looked up before the
        // load starts.
        MsgManager.instance().addListener(this);

        loadTask();

        return v;
    }


    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG, "onStart");
        // Hides the tab bar only when the fragment is already visible; showing a hidden fragment
        // is handled in onHiddenChanged.
        if (isVisible()) {
            hideTab();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page timing starts here and is closed by the matching onPageEnd in onPause.
        MobclickAgent.onPageStart("DelayTaskPage"); //统计页面
        Log.e(TAG, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("DelayTaskPage");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When the fragment becomes visible again it takes back the back-press handler and reloads
        // the plans from the server.
        if(!hidden) {
            hideTab();
            setBackListener(this);
            loadTask();

            // Registered in onCreateView and again each time the fragment is shown; removed when
            // it is hidden or its view is destroyed.
            MsgManager.instance().addListener(this);
        } else{
            // Clears the handler so the activity stops routing back presses to this hidden
            // fragment.
            setBackListener(null);
            MsgManager.instance().removeListener(this);

        }
    }

    private void hideTab() {
        // Requires the fragment to be attached to a MainActivity; any other host fails the cast.
        MainActivity ma = (MainActivity)getActivity();
        ma.hideTab();
    }

    private void setBackListener(OnBackPressedListener listener) {
        // Skipped while detached, when getActivity returns null.
        if (getActivity() != null) {
            ((MainActivity)getActivity()).setOnBackPressedListener(listener);
        }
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
            // The host must implement OnFragmentInteractionListener; otherwise attaching fails
            // with a message that names the activity.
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
        // Balances the addListener call in onCreateView so no notifications arrive after the view
        // is gone.
        MsgManager.instance().removeListener(this);
        super.onDestroyView();
    }
    @Override
    public void onClick(View view) {
        // Return goes back to the device screen; add opens the add screen for this device.
        switch (view.getId()){
            case R.id.frag_delay_task_btn_return:
                showDeviceFragment();
                break;
            case R.id.frag_delay_task_btn_add:
                showAddDelayTaskFragment(mDeviceId);
                break;
            default:
                break;
        }
    }

    private void showAddDelayTaskFragment(String mDeviceId) {
        MainActivity ma =(MainActivity)getActivity();
        ma.showDelayTaskAddFragment(mDeviceId);
    }

    /**
     * Builds a dialog with day, hour and minute fields and an action switch; its button checks the
     * three fields.
     */
    private void showSetTimeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.frag_delay_task_setting_task);
        View view = View.inflate(getActivity(), R.layout.dialog_delay_time_setting, null);
        final EditText dayView = (EditText) view.findViewById(R.id.dialog_delay_time_day);
        final EditText hourView = (EditText) view.findViewById(R.id.dialog_delay_time_hour);
        final EditText minuteView = (EditText) view.findViewById(R.id.dialog_delay_time_minute);

        Switch s = (Switch)view.findViewById(R.id.dialog_delay_time_action);

        view.findViewById(R.id.dialog_delay_time_setting_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String dayText = dayView.getText().toString();
                String hourText = hourView.getText().toString();
                String minuteText = minuteView.getText().toString();

                // The error shows only when no field holds a positive number; for example "0", ""
                // and "5" pass because minutes is 5.
                if (!isAvailable(dayText) && !isAvailable(hourText) && !isAvailable(minuteText)) {
                    UIHelper.promptError(getActivity(), getString(R.string.frag_delay_time_err_input));
                }
            }
        });
        builder.setView(view);
        builder.show();
    }


    private void doDelayTime(String days, String hours, String minutes, boolean actionA) {

        int day;
        int hour;
        int minute;

        // A null or empty field counts as 0; non-numeric text makes parseInt throw
        // NumberFormatException, and nothing here catches it.
        day = (days == null || days.isEmpty() ) ? 0 : Integer.parseInt(days);
        hour = (hours == null || hours.isEmpty() ) ? 0 : Integer.parseInt(hours);
        minute = (minutes == null || minutes.isEmpty() ) ? 0 : Integer.parseInt(minutes);


        // Example: 1 day, 2 hours, 30 minutes gives 1440 + 120 + 30 = 1590 minutes.
        int totalMinutes = day * 24 * 60 + hour * 60 + minute;

        // The delay must stay below 100 days
        if (totalMinutes < 100 * 24 * 60) {
            // The limit is 144000 minutes, so 99 days 23 hours 59 minutes (143999) is accepted and
            // exactly 100 days is rejected.
            createTask(day, hour, minute, actionA);
        } else {
            AlertDialog.Builder db = new AlertDialog.Builder(getActivity());
            db.setTitle(R.string.dlg_error_title);
            db.setMessage(R.string.frag_delay_task_day_so_big);
            db.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog d = db.create();
            d.show();
        }
    }

    /**
     * True only for a positive integer: "" and "0" give false, as does "-3"; non-numeric text
     * throws from parseInt.
     */
    private boolean isAvailable(String input) {
        boolean available = false;
        if (!input.isEmpty()) {
            int value = Integer.parseInt(input);
            if (value > 0) {
                available = true;
            }
        }
        return available;
    }

    private void showDeviceFragment() {
        MainActivity ma = (MainActivity)getActivity();
        ma.showDeviceFragment(mDeviceId);
    }

    @Override
    public void onBack() {
        showDeviceFragment();
    }

    private void createTask(int days, int hours, int minutes, boolean actionA) {
        // The progress view is hidden again in onRequestCompleted, or in the catch block if
        // building the JSON fails.
        mProgressForm.setVisibility(View.VISIBLE);

        final String token = ((MainActivity)getActivity()).getToken();
        final String uniqueId = ((MainActivity)getActivity()).getUniqueId();

        final JSONObject jsonObject = new JSONObject();
        // Example: 1 day, 2 hours, 30 minutes gives 86400 + 7200 + 1800 = 95400 seconds for
        // "duration".
        int totalSeconds = days * 24 * 60 * 60 + hours * 60 * 60;
        try {
            totalSeconds += minutes * 60;
            jsonObject.put("cid", mDeviceId);
            jsonObject.put("planId", 0);
            jsonObject.put("duration", totalSeconds);
            // The boolean action is sent as 1 for true and 0 for false; "status" is sent as the
            // string "true".
            jsonObject.put("startAction", actionA ? 1 : 0);
            jsonObject.put("status", "true");
            final String body = jsonObject.toString();
            // The response comes back to onRequestCompleted, and the "createTask" tag selects the
            // handling branch.
            final ServerRequest request = newPostJSONRequest(this, token, uniqueId, PATH_CREATE_PLAN, body);
            request.setTag("createTask");
            request.execute();
        } catch (JSONException e) {
            e.printStackTrace();
            mProgressForm.setVisibility(View.GONE);
        }

    }

    private void loadTask() {
        mProgressForm.setVisibility(View.VISIBLE);
        Log.e(TAG, "loadDelayTask, mDeviceId is: "+mDeviceId);
        if (getActivity() != null) {
            String token = ((MainActivity) getActivity()).getToken();
            String uniqueId = ((MainActivity) getActivity()).getUniqueId();
            // Posts the device id to the load path; the response is routed under the "loadPlan"
            // tag.
            final ServerRequest request = newPostRequestWithDeviceId(this, token, uniqueId, PATH_LOAD_DELAY_TASK, mDeviceId);
            request.setTag("loadPlan");
            request.execute();
        }
    }

    @Override
    public void onRequestCompleted(ServerRequest request, boolean success, ServerError error, String respBody) {
        // The progress view is hidden first, whatever the outcome; failed requests and responses
        // that arrive after detaching then return with no further change.
        mProgressForm.setVisibility(View.GONE);
        if (getActivity() != null) {

            if (success == false) {
                return;
            }
            String tag = request.tag();
            switch(tag) {
                case "loadPlan":
                    refreshUI(respBody);
                    break;
                // A create response is parsed the same way as a load response, so the returned
                // array replaces the whole list.
                case "createTask":
                    ((MainActivity)getActivity()).setUmengEvent("CreateDelayTaskSuccess",null);
                    refreshUI(respBody);
                    break;
                case "deletePlan":
                    // A delete response body is read as the removed plan's integer id; a body that
                    // is not an integer makes parseInt throw.
                    deleteDelayTask(Integer.parseInt(respBody));
                    break;
                default:
                    break;
            }
        }
    }

    private void deleteDelayTask(int planId) {
        // Removal by plan id is left to the adapter's deleteItem.
        mDelayTaskListAdapter.deleteItem(planId);
    }

    private void refreshUI(String body) {
        // An empty body leaves the current list untouched; otherwise the list is cleared and
        // rebuilt from the array.
        if (!body.isEmpty()) {
            Log.e(TAG, "refreshUI: body is :" + body);
            mDelayTaskList.clear();
            try {
                JSONArray plan = new JSONArray(body);
                Log.e(TAG, "refreshUI: plan length is " + plan.length());
                for (int i = 0; i < plan.length(); i++) {
                    // Each element is taken as text and parsed into its own JSONObject.
                    String planJson = plan.getString(i);
                    JSONObject jsonObject = new JSONObject(planJson);
                    // Entries with no "type", or with any type other than "timer", are skipped.
                    if (jsonObject.has("type")) {
                        String type = jsonObject.getString("type");
                        if (type != null) {
                            if (type.equals("timer")) {
                                Log.e(TAG, "refreshUI: plan type : " + type);
                                // "start_time" is in minutes after midnight, UTC; for example 615
                                // means 10:15.
                                int start_time = jsonObject.getInt("start_time");
                                String status = jsonObject.getString("status");
                                int planId = jsonObject.getInt("planId");
                                int start_action = jsonObject.getInt("start_action");

                                int year = jsonObject.getInt("year");
                                int month = jsonObject.getInt("month");
                                int day = jsonObject.getInt("day");

                                String setting_time = jsonObject.getString("utc");
                                DelayTask delayTask;

                                String remark = "";
                                if (jsonObject.has("remark")) {
                                    remark = jsonObject.getString("remark");
                                }

                                String settingTime = "";
                                // "utc" holds seconds, which are multiplied by 1000 for Date;
                                // values of five characters or fewer leave settingTime empty.
                                if (setting_time != null && setting_time.length() > 5) {
                                    long time = Long.parseLong(setting_time);
                                    // SimpleDateFormat uses the device's default time zone, so the
                                    // setting time is shown in local time.
                                    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
                                    Date curDate = new Date(time * 1000);
                                    settingTime = formatter.format(curDate);
                                }


                                Log.e(TAG, "refreshUI: utc time ,  year  :" + year + ", month :" + month + ", day : " + day + ", startTime :" + start_time);

                                // Convert the UTC start time into the local time zone
                                int settingHour = start_time / 60;
                                int settingMinute = start_time % 60;
                                GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                                c.set(Calendar.YEAR, year);
                                // Calendar months start at 0, so the server's 1-based month is
                                // lowered by one here and raised again when DelayTask is built.
                                c.set(Calendar.MONTH, month - 1);
                                c.set(Calendar.DAY_OF_MONTH, day);
                                c.set(Calendar.HOUR_OF_DAY, settingHour);
                                c.set(Calendar.MINUTE, settingMinute);
                                GregorianCalendar defaultCalendar = new GregorianCalendar(TimeZone.getDefault());
                                // Example: 23:30 UTC (1410) in a UTC+8 zone becomes 07:30 on the
                                // next day, so day moves forward and start_time becomes 450.
                                defaultCalendar.setTime(c.getTime());
                                year = defaultCalendar.get(Calendar.YEAR);
                                month = defaultCalendar.get(Calendar.MONTH);
                                day = defaultCalendar.get(Calendar.DAY_OF_MONTH);
                                settingHour = defaultCalendar.get(Calendar.HOUR_OF_DAY);
                                settingMinute = defaultCalendar.get(Calendar.MINUTE);
                                start_time = settingHour * 60 + settingMinute;

                                Log.e(TAG, "refreshUI:local time ,  year :" + year + ", month :" + month + ", day : " + day + ", startTime :" + start_time + ", settingHour :" + settingHour + ", settingMinute :" + settingMinute);

                                // The month returned by defaultCalendar is 0-based, so one is
                                // added back.
                                delayTask = new DelayTask(year, month + 1, day, start_time, start_action, remark, planId, settingTime, status);
                                mDelayTaskList.add(delayTask);
                            } else {
                                Log.e(TAG, "refreshUI: not timer action");
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // A malformed entry ends parsing; entries added before it stay in the list, and
                // the list is still notified and sorted.
                e.printStackTrace();
            }
            mDelayTaskListAdapter.notifyDataSetChanged();

            sortTask(mDelayTaskList);
        }
    }

    /**
     * Sorts the given list in place, placing larger getSettingDate values first because o2 is
     * compared with o1; an empty list is left untouched.
     */
    public static void sortTask(ArrayList<DelayTask> lists) {
        if (lists.size() > 0) {
            Log.e(TAG, "sortTask: sort task ,task number is : " + lists.size());

            Collections.sort(lists, new Comparator<DelayTask>() {
                @Override
                public int compare(DelayTask o1, DelayTask o2) {
                    return o2.getSettingDate().compareTo(o1.getSettingDate());
                }
            });
        }
    }

    private void deletePlan(int planId) {
        // The plan id is sent as a string along with the device id; the result is handled under
        // the "deletePlan" tag.
        mProgressForm.setVisibility(View.VISIBLE);
        Log.e(TAG, "deletePlan, mDeviceId is: "+mDeviceId);
        String token = ((MainActivity) getActivity()).getToken();
        String uniqueId = ((MainActivity) getActivity()).getUniqueId();
        final ServerRequest request = newDeletePlanRequest(this, token, uniqueId, PATH_DELETE_PLAN, mDeviceId, String.valueOf(planId));
        request.setTag("deletePlan");
        request.execute();
    }


    @Override
    public void onJSONNotify(int msgId, String event, JSONObject payload, boolean fromInit) {
        // Only "evtimer" events trigger a reload; other events are ignored.
        if (event.equals("evtimer")) {
            loadTask();
            return;
        }
    }


    private void editTask(DelayTask task) {
        // Hands the selected task and device id to MainActivity, which opens the edit screen.
        MainActivity ma =(MainActivity)getActivity();
        ma.editDelayTask(task, mDeviceId);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view,
                            final int position, long l) {
        // The position indexes mDelayTaskList directly, which is valid because the adapter was
        // built on this same list.
        if (mDelayTaskList != null && mDelayTaskList.get(position) != null) {
            DelayTask task = mDelayTaskList.get(position);
            editTask(task);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Log.e(TAG, "onItemLoginClick...");

        // The plan id is read now and kept in a final variable, so the OK handler can use it after
        // the dialog has closed.
        final int planId = mDelayTaskList.get(position).getPlanId();

        AlertDialog.Builder db = new AlertDialog.Builder(getActivity());
        db.setTitle(R.string.frag_regular_task_delete_dialog_title);
        db.setMessage(R.string.frag_regular_task_delete_dialog_content);
        db.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                deletePlan(planId);
            }
        });
        db.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog d = db.create();
        d.show();
        // Returning true consumes the long press, so onItemClick does not also fire for it.
        return true;
    }
}
