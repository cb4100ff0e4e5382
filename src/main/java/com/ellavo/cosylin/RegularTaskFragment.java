/*
 * Lists the scheduled plans of one device and lets the user toggle, delete, edit or add them
 * through the host MainActivity. Every server call shows the progress overlay, tags its
 * ServerRequest and returns through onRequestCompleted, which hides the overlay and dispatches on
 * the tag. The list is loaded from a JSON array whose UTC start times and dates are turned into
 * local ones, and it is sorted newest setting date first. It reloads whenever the fragment is
 * shown again or a MsgManager "evtimer" notification arrives. The back handler and the message
 * listener are registered only while the fragment is visible.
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
import android.widget.ImageButton;
import android.widget.ListView;

import com.ellavo.cosylin.Adapter.RegularTaskFragmentAdapter;
import com.ellavo.cosylin.Helper.TimerHelper;
import com.ellavo.cosylin.Interface.OnBackPressedListener;
import com.ellavo.cosylin.Interface.OnFragmentInteractionListener;
import com.ellavo.cosylin.Net.ServerRequest;
import com.ellavo.cosylin.data.RegularTask;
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

public class RegularTaskFragment extends ServerRequest.ServerRequestFragment implements View.OnClickListener,
        OnBackPressedListener,
        ServerRequest.IServerRequestListener,
        AdapterView.OnItemLongClickListener,
        AdapterView.OnItemClickListener,
        MsgManager.NotifyListener {
    private static final String TAG = "RegularTaskFragment";
    /**
     * Bundle key under which newInstance stores the device id; onCreate copies it into mDeviceId.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String PATH_DELETE_PLAN = "/deletePlan";
    private static final String PATH_LOAD_REGULAR_TASK = "/loadPlan";
    private static final String PATH_START_OR_STOP_PLAN = "/startOrStopPlan";
    private static final String UPDATE_PLAN = "/updatePlan";
    /**
     * The same list instance is handed to the adapter in onCreateView, so refreshUI clears and
     * fills it in place rather than replacing it.
     */
    private ArrayList<RegularTask> mRegularTaskList;
    private OnFragmentInteractionListener mListener;
    private RegularTaskFragmentAdapter mRegularTaskListAdapter;
    private String mDeviceId;
    /**
     * Shared loading overlay: each request method makes it visible and onRequestCompleted hides it
     * again for every reply, success or not.
     */
    private View mProgressForm;
    private LayoutInflater layoutInflater;
    /**
     * Start time of the task captured in createTaskForTomorrow before its request goes out, then
     * written back onto that task in replaceTask when the reply arrives.
     */
    private String oldSettingTime;

    public RegularTaskFragment() {
    }

    /**
     * The device id passed here is the one used in every request; setDevId can overwrite it later.
     */
    public static RegularTaskFragment newInstance(String param1) {
        RegularTaskFragment fragment = new RegularTaskFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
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
        View v = inflater.inflate(R.layout.fragment_regular_task, container, false);
        ImageButton mReturnBtn = (ImageButton) v.findViewById(R.id.frag_regular_task_btn_return);
        ImageButton mAddBtn = (ImageButton) v.findViewById(R.id.frag_regular_task_btn_add);
        mReturnBtn.setOnClickListener(this);
        mAddBtn.setOnClickListener(this);

        ListView mRegularTaskListView = (ListView) v.findViewById(R.id.frag_regular_task_list);
        mProgressForm = v.findViewById(R.id.common_progress_form);
        // Clickable and focusable so that, while visible, the overlay takes the touches that would
        // otherwise reach the list underneath.
        mProgressForm.setClickable(true);
        mProgressForm.setFocusable(true);

        mRegularTaskList = new ArrayList<>();
        // The adapter also receives this fragment, and getTask and deleteItem look tasks up
        // through it by plan id.
        mRegularTaskListAdapter = new RegularTaskFragmentAdapter(mRegularTaskList, inflater, this);
        mRegularTaskListView.setAdapter(mRegularTaskListAdapter);
        mRegularTaskListView.setOnItemLongClickListener(this);
        mRegularTaskListView.setOnItemClickListener(this);
        // Must run after mProgressForm is assigned, because loadRegularTask shows the overlay
        // straight away.
        loadRegularTask();

        // Registered here and again in onHiddenChanged. Hiding the fragment removes both the back
        // handler and the message listener; destroying its view removes the message listener.
        setBackListener(this);

        MsgManager.instance().addListener(this);

        return v;
    }

    /**
     * Sorts in place by setting date, newest first: the comparator passes r2 before r1, which
     * reverses the natural order. An empty list is left untouched.
     */
    public static void sortTask(ArrayList<RegularTask> lists) {
        if (lists.size() > 0) {
            Log.e(TAG, "sortTask: sort task ,task number is : " + lists.size());
            // Newest setting date first
            Collections.sort(lists, new Comparator<RegularTask>() {
                @Override
                public int compare(RegularTask r1, RegularTask r2) {
                    return r2.getSettingDate().compareTo(r1.getSettingDate());
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG, "onStart");
        // The tab bar is hidden here only when the fragment is already showing; when it is shown
        // later, onHiddenChanged hides the tab instead.
        if (isVisible()) {
            hideTab();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("RegularTaskPage");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e(TAG, "onPause: ");
        MobclickAgent.onPageEnd("RegularTaskPage");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing the fragment again re-registers the back handler and message listener removed
        // when it was hidden, and reloads so the list reflects changes made elsewhere.
        if (!hidden) {
            hideTab();
            setBackListener(RegularTaskFragment.this);
            loadRegularTask();
            MsgManager.instance().addListener(this);
        } else {

            setBackListener(null);
            MsgManager.instance().removeListener(this);

        }
    }

    /**
     * Assumes the host activity is MainActivity and that the fragment is still attached.
     */
    private void hideTab() {
        MainActivity ma = (MainActivity) getActivity();
        ma.hideTab();
    }

    public void setDevId(String devId) {
        mDeviceId = devId;
    }

    /**
     * Passing null clears the activity's back handler; nothing happens while the fragment is
     * detached.
     */
    private void setBackListener(OnBackPressedListener listener) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setOnBackPressedListener(listener);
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
        // The host must implement OnFragmentInteractionListener; otherwise attaching fails with a
        // ClassCastException that names the activity.
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        MsgManager.instance().removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onBack() {
        showDeviceFragment();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.frag_regular_task_btn_return:
                showDeviceFragment();
                break;
            case R.id.frag_regular_task_btn_add:
                showRegularTaskAddFragment();
                break;
        }
    }

    private void showDeviceFragment() {
        MainActivity ma = (MainActivity) getActivity();
        ma.showDeviceFragment(mDeviceId);
    }

    private void showRegularTaskAddFragment() {
        MainActivity ma = (MainActivity) getActivity();
        ma.showRegularTaskAddFragment(mDeviceId);
    }

    /**
     * Posts the device id, plan id and desired state to the start/stop path. The plan id goes into
     * extTag so that a successful reply can find the task again and flip its switch in
     * updateTaskStatus. If the JSON cannot be built, no request is sent and the overlay is hidden
     * again.
     */
    public void stopOrStartPlan(final int planId, boolean status) {
        mProgressForm.setVisibility(View.VISIBLE);
        final String token = ((MainActivity) getActivity()).getToken();
        final String uniqueId = ((MainActivity) getActivity()).getUniqueId();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cid", mDeviceId);
            jsonObject.put("planId", planId);
            // The state is sent as text, "true" or "false", not as a JSON boolean.
            jsonObject.put("status", String.valueOf(status));
            String body = jsonObject.toString();
            ServerRequest request = newPostJSONRequest(this, token, uniqueId, PATH_START_OR_STOP_PLAN, body);
            request.setTag("startOrStopPlan");
            request.setExtTag(String.valueOf(planId));
            request.execute();
        } catch (JSONException e) {
            e.printStackTrace();
            mProgressForm.setVisibility(View.GONE);
        }
    }

    private void loadRegularTask() {
        mProgressForm.setVisibility(View.VISIBLE);
        Log.e(TAG, "loadRegularTask, mDeviceId is: " + mDeviceId);
        if (getActivity() != null) {
            String token = ((MainActivity) getActivity()).getToken();
            String uniqueId = ((MainActivity) getActivity()).getUniqueId();
            // The request carries the device id; a successful reply is handed to refreshUI as a
            // JSON array of plans.
            ServerRequest request = newPostRequestWithDeviceId(RegularTaskFragment.this, token, uniqueId, PATH_LOAD_REGULAR_TASK, mDeviceId);
            request.setTag("loadPlan");
            request.execute();
        }
    }

    /**
     * On success the reply body is expected to be the deleted plan's id, which onRequestCompleted
     * passes to deleteRegularTask.
     */
    private void deletePlan(int planId) {
        mProgressForm.setVisibility(View.VISIBLE);
        Log.e(TAG, "loadRegularTask, mDeviceId is: " + mDeviceId);
        String token = ((MainActivity) getActivity()).getToken();
        String uniqueId = ((MainActivity) getActivity()).getUniqueId();
        ServerRequest request = newDeletePlanRequest(RegularTaskFragment.this, token, uniqueId, PATH_DELETE_PLAN, mDeviceId, String.valueOf(planId));
        request.setTag("deletePlan");
        request.execute();
    }

    /**
     * Replies that arrive after the fragment has detached are dropped. Tags with no case here,
     * including requests that set no tag, are ignored.
     */
    @Override
    public void onRequestCompleted(ServerRequest r, boolean success, ServerError error, String respBody) {
        mProgressForm.setVisibility(View.GONE);
        if (getActivity() != null) {
            if (success) {
                String tag = r.tag();
                switch (tag) {
                    case "loadPlan":
                        refreshUI(respBody);
                        break;
                    case "deletePlan":
                        // The body must be a bare integer such as "42"; anything else makes
                        // parseInt throw.
                        deleteRegularTask(Integer.parseInt(respBody));
                        break;
                    case "createTaskForTomorrow": {
                        Log.e(TAG, "onRequestCompleted: createTaskForTomorrow " + respBody);
                        replaceTask(respBody);
                        break;
                    }
                    case "startOrStopPlan": {
                        // extTag holds the plan id set in stopOrStartPlan.
                        updateTaskStatus(r.extTag());
                        break;
                    }
                }
            } else {
                if (error != null) {
                    Log.e(TAG, "onRequestCompleted: error is : " + error.getCode());
                    // For a failed toggle with error code 1, the rows are redrawn from the task
                    // data, whose switch was not flipped.
                    if (r.tag().equals("startOrStopPlan") && error.getCode() == 1) {
                        mRegularTaskListAdapter.notifyDataSetChanged();
                    }
                }

            }
        }


    }

    /**
     * Flips the switch instead of setting a value, so it must run only once for each successful
     * start or stop reply. An empty or missing id, or a plan no longer listed, changes nothing.
     */
    private void updateTaskStatus(String planId) {
        if (planId != null && !planId.isEmpty()) {
            // The id string comes from extTag and must be numeric for parseInt.
            RegularTask task = mRegularTaskListAdapter.getTask(Integer.parseInt(planId));
            if (task != null) {
                boolean isOpen = task.getSwitch();
                task.setSwitch(!isOpen);
            }
        }
    }

    /**
     * Expects a reply such as {"planId":7,"status":"true"} and sets the matching task's switch
     * from it. The task's setting time is then set back to the value captured in
     * createTaskForTomorrow.
     */
    private void replaceTask(String respBody) {
        mProgressForm.setVisibility(View.GONE);
        Log.e(TAG, "replaceTask: " + respBody);
        try {
            JSONObject plan = new JSONObject(respBody);
            int planId = plan.getInt("planId");
            String status = plan.getString("status");
            RegularTask task = mRegularTaskListAdapter.getTask(planId);
            // A reload may have dropped the plan before the reply came.
            if (task == null) {
                return;
            }
            // Only the exact string "true" turns the switch on; any other value, including "TRUE",
            // turns it off.
            if (status.equals("true")) {
                task.setSwitch(true);
            } else {
                task.setSwitch(false);
            }
            if (oldSettingTime != null) {
                task.setSettingTime(oldSettingTime);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the stored plan as a one-off run: weekly is empty and status is "true". TimerHelper
     * derives the UTC time and date from the plan's local start minutes, its duration and
     * isOverNow. Nothing is sent if the plan is not in the adapter. The reply, tagged
     * "createTaskForTomorrow", is applied by replaceTask.
     */
    public void createTaskForTomorrow(int planId, Boolean isOverNow) {
        Log.e(TAG, "createTaskForTomorrow: old planId " + planId);
        RegularTask task = mRegularTaskListAdapter.getTask(planId);
        if (task != null) {
            oldSettingTime = task.getSettingTime();
            int duration = task.getDuration();
            int startAction = task.getStartAction();
            int endAction = task.getEndAction();
            String weekly = "";
            String status = "true";

            String token = ((MainActivity) getActivity()).getToken();
            String uniqueId = ((MainActivity) getActivity()).getUniqueId();
            int startTime = task.getStartTime();
            // startTime counts minutes from midnight, so 510 splits into hour 8 and minute 30.
            int hourInDay = startTime / 60;
            int minutes = startTime % 60;

            TimerHelper.TimerParams timerParams = TimerHelper.getUTCTimerParamsOfOnce(hourInDay, minutes, duration, isOverNow);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("cid", mDeviceId);
                jsonObject.put("planId", planId);
                jsonObject.put("start_time", timerParams.minutesContainHour);
                jsonObject.put("start_action", startAction);
                jsonObject.put("duration", duration);
                jsonObject.put("end_action", endAction);
                jsonObject.put("weekly", weekly);
                jsonObject.put("status", status);
                jsonObject.put("year", timerParams.year);
                // Adding 1 gives a 1-based month, the form that refreshUI reads back and lowers by
                // 1 before setting Calendar.MONTH.
                jsonObject.put("month", timerParams.month + 1);
                jsonObject.put("day", timerParams.day);
                String body = jsonObject.toString();
                Log.e(TAG, "createTaskForTomorrow: " + body);
                ServerRequest request = newPostJSONRequest(this, token, uniqueId, UPDATE_PLAN, body);
                request.setTag("createTaskForTomorrow");
                request.setExtTag(String.valueOf(planId));
                request.execute();
                // The overlay is shown only after the request has been started.
                mProgressForm.setVisibility(View.VISIBLE);
            } catch (JSONException e) {
                e.printStackTrace();
                mProgressForm.setVisibility(View.GONE);
            }

        }
    }


    /**
     * An empty body leaves the current list as it is. Otherwise the list is cleared first, so a
     * JSONException part-way through keeps only the plans parsed before it. Each element is read
     * with getString and parsed again, which accepts both an embedded object and an object held as
     * a string.
     */
    private void refreshUI(String respBody) {
        if (!respBody.isEmpty()) {
            Log.e(TAG + " ", "respBody: " + respBody);
            mRegularTaskList.clear();
            try {
                JSONArray plans = new JSONArray(respBody);
                for (int i = 0; i < plans.length(); ++i) {
                    String jsonString = plans.getString(i);
                    JSONObject plan = new JSONObject(jsonString);
                    int start_time = plan.getInt("start_time");
                    int duration = plan.getInt("duration");
                    String status = plan.getString("status");
                    String weekly = plan.getString("weekly");
                    int planId = plan.getInt("planId");
                    int start_action = plan.getInt("start_action");
                    int end_action = plan.getInt("end_action");
                    String setting_time = plan.getString("utc");
                    String settingTime;
                    int year = plan.getInt("year");
                    int month = plan.getInt("month");
                    int day = plan.getInt("day");
                    // A "utc" value longer than five characters is read as epoch seconds,
                    // multiplied by 1000 for Date, and formatted in the device's default time
                    // zone. A shorter value gives an empty setting time.
                    if (setting_time != null && setting_time.length() > 5) {
                        long st = Long.parseLong(setting_time);
                        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
                        Date netDate = (new Date(st * 1000));
                        settingTime = sdf.format(netDate);

                    } else {
                        settingTime = "";
                    }
                    // Plans with a duration of 0 are skipped and never reach the list.
                    if (duration != 0) {
                        // The weekday string is passed through TimerHelper together with the UTC
                        // start minutes to get the local weekday string that is shown.
                        int[] weekdays = TimerHelper.convertWeekdayString2WeekdayArrayInCalender(weekly);
                        weekly = TimerHelper.convertWeekdayArray2String(TimerHelper.getLocalLoopWeekdays(start_time, weekdays));
                        int settingHour = start_time / 60;
                        int settingMinute = start_time % 60;

                        // Builds the plan's UTC date and time, then reads the same instant back in
                        // the default zone. For example, start_time 1410 (23:30 UTC) in a UTC+2
                        // zone becomes 90 (01:30) on the following day.
                        Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                        c.set(Calendar.YEAR, year);
                        c.set(Calendar.MONTH, month - 1);
                        c.set(Calendar.DAY_OF_MONTH, day);
                        c.set(Calendar.HOUR_OF_DAY, settingHour);
                        c.set(Calendar.MINUTE, settingMinute);
                        Calendar defaultCalendar = new GregorianCalendar(TimeZone.getDefault());
                        defaultCalendar.setTime(c.getTime());

                        year = defaultCalendar.get(Calendar.YEAR);
                        // Calendar.MONTH is zero-based here; the +1 when the task is built returns
                        // it to the server's 1-based form.
                        month = defaultCalendar.get(Calendar.MONTH);
                        day = defaultCalendar.get(Calendar.DAY_OF_MONTH);
                        settingHour = defaultCalendar.get(Calendar.HOUR_OF_DAY);
                        settingMinute = defaultCalendar.get(Calendar.MINUTE);
                        start_time = settingHour * 60 + settingMinute;
                        Log.e(TAG, "refreshUI:local time ,  year :" + year + ", month :" + month + ", day : " + day + ", startTime :" + start_time + ", settingHour :" + settingHour + ", settingMinute :" + settingMinute);
                        RegularTask task;
                        task = new RegularTask(planId, start_time, start_action, duration, end_action, status, weekly, settingTime, year, month + 1, day);
                        mRegularTaskList.add(task);

                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            mRegularTaskListAdapter.notifyDataSetChanged();
            sortTask(mRegularTaskList);
        }

    }

    private void deleteRegularTask(int taskId) {
        // Removes the task by plan id, not by list position.
        mRegularTaskListAdapter.deleteItem(taskId);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long l) {
        Log.e(TAG, "onItemLoginClick...");
        // The plan id is read now and kept final, so the dialog callback deletes the plan that was
        // long-pressed, whatever the list holds when OK is tapped.
        final int planId = mRegularTaskList.get(position).getPlanId();

        final AlertDialog.Builder db = new AlertDialog.Builder(getActivity());
        db.setTitle(R.string.frag_regular_task_delete_dialog_title);
        db.setMessage(R.string.frag_regular_task_delete_dialog_content);
        db.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        deletePlan(planId);
                    }
                });

        db.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = db.create();
        alertDialog.show();
        // Returning true consumes the long press, so onItemClick does not also open the editor.
        return true;
    }

    private void editTask(RegularTask task) {
        MainActivity ma = (MainActivity) getActivity();
        ma.editRegularTask(task, mDeviceId);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mRegularTaskList != null) {
            if (mRegularTaskList.get(position) != null) {
                RegularTask task = mRegularTaskList.get(position);
                editTask(task);
            }
        }

    }

    /**
     * Sends the device and plan ids to the update path using the delete-plan request form.
     * isOverNow travels as the text "true" or "false" in extTag. The overlay is shown until a
     * reply arrives.
     */
    public void deleteTaskForTomorrow(int planId, boolean isOverNow) {
        mProgressForm.setVisibility(View.VISIBLE);
        Log.e(TAG, "deleteTaskForTomorrow, mDeviceId is: " + mDeviceId);
        Log.e(TAG, "deleteTaskForTomorrow, planID is: " + planId);
        String token = ((MainActivity) getActivity()).getToken();
        String uniqueId = ((MainActivity) getActivity()).getUniqueId();
        ServerRequest request = newDeletePlanRequest(this, token, uniqueId, UPDATE_PLAN, mDeviceId, String.valueOf(planId));
        if (isOverNow) {
            request.setExtTag("true");
        } else {
            request.setExtTag("false");
        }

        request.execute();
    }

    @Override
    public void onJSONNotify(int msgId, String type, JSONObject jsonObject, boolean isLoadMessage) {
        Log.e(TAG, " regular type " +
                type + "\n jsonObject " + jsonObject);
        if (type.equals("evtimer")) {
            //load regular task list, so that update time UI
            loadRegularTask();
        }
    }

}
