/*
 * Shows the user's device list under a socket tab and a controller tab, loads that list from the
 * server, and handles per-device actions: opening, deleting, sharing and sending relay operations.
 * Each server request is tagged, and onRequestCompleted uses the tag to route the reply to the
 * method that parses it; list data lives in the main field and reaches the ListView through
 * MainFragmentDeviceAdapter in refreshUI. Tapping a row sends a "loadDevice" request, and
 * getDeviceState turns its reply into a screen change or EventBus events, one of which comes back
 * to onStringEvent to reload the list. The EventBus subscription lasts from onCreate to onDestroy.
 * The MsgManager listeners and the activity's back listener are attached while the fragment is
 * shown and detached when it is hidden or its view is destroyed.
 */
package com.ellavo.cosylin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellavo.cosylin.Adapter.MainFragmentDeviceAdapter;
import com.ellavo.cosylin.App.CosyLinApp;
import com.ellavo.cosylin.Helper.UIHelper;
import com.ellavo.cosylin.Helper.UmengEventHelper;
import com.ellavo.cosylin.Interface.OnBackPressedListener;
import com.ellavo.cosylin.Interface.OnFragmentInteractionListener;
import com.ellavo.cosylin.Net.ServerRequest;
import com.ellavo.cosylin.data.Device;
import com.ellavo.cosylin.data.Main;
import com.ellavo.cosylin.data.MessageEvent;
import com.ellavo.cosylin.data.OnlineEvent;
import com.ellavo.cosylin.data.ProgressEvent;
import com.ellavo.cosylin.data.ServerError;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own server-reply listener, click and item-click handler, back handler and MsgManager
 * listener, so every one of those callbacks lands in the methods of this one object.
 */
public class MainFragment extends ServerRequest.ServerRequestFragment
        implements ServerRequest.IServerRequestListener, AdapterView.OnItemClickListener, View.OnClickListener,
        OnBackPressedListener, MsgManager.NotifyListener, MsgManager.StatusChangeListener {

    private static final String TAG = "MainFragment";
    /**
     * GET path for the device list; its reply is tagged "main" and parsed by initMainForm.
     */
    private static final String PATH_LOAD_MAIN = "/loadMain";
    /**
     * POST path whose JSON body carries "cid" and "account"; deleteDeviceFromListView expects the
     * reply to echo the removed device under "id".
     */
    private static final String PATH_DELETE_DEV = "/delDevice";
    /**
     * Used both as the request path and as the "uri" value in loadDevice.
     */
    private static final String PATH_LOAD_DEV = "/loadDevice";
    private static final String PATH_SHARE_DEVICE = "/shareDevice";
    /**
     * Key inside the "APP_FIRST_TIME_START" preferences; it reads as true until
     * saveFirstSharedPreferences stores false.
     */
    public static final String IS_FIRST_TIME_USE_VISITOR = "isFistTimeUseVisitor";
    private LayoutInflater layoutInflater;
    private View mProgressForm;
    private ImageView mSocketBtn;
    private ImageView mControllerBtn;
    private ImageView mAddDeviceBtn;

    private Button mMenuBtn;
    private View mMenuView;
    private Button mLogoutBtn;
    private Button mFeedbackBtn;
    private Button mMeasureBtn;
    private ListView viewDeviceList;
    /**
     * Filled by the pre-draw listener set up in onCreateView; it stays 0 until the nav bar is
     * measured, and initButtons does nothing for 0.
     */
    private int mNavLayoutHeight;

    /**
     * Null until the first successful "main" reply creates it, then refreshed in place; refreshUI
     * skips work while it is null, and the item click and context menu handlers read from it
     * directly.
     */
    private Main main;
    private MainFragmentDeviceAdapter deviceListAdapter;

    private OnFragmentInteractionListener mListener;
    /**
     * Built in onCreateView, so its callbacks run on the thread that created the view, which is
     * where waitWifiConnected can touch views and the progress overlay.
     */
    private Handler timerHandler;

    /**
     * Holds the most recent share dialog, so the share success dialog and a new share dialog can
     * close it.
     */
    private Dialog shareDialog;
    /**
     * Progress bar of the current share dialog; every request completion hides it, not only share
     * replies.
     */
    private ProgressBar shareDialogBar;

    /**
     * Read from the "LOGIN" preferences, defaulting to false; it hides the logout button and gates
     * the one-time visitor event in sendUmengEvent.
     */
    private boolean isVisitor;
    private String myAccount;

    /**
     * Set by onItemClick and cleared by getDeviceState, so only the reply to a row tap opens the
     * device screen; other loadDevice replies are broadcast instead.
     */
    private boolean itemIsClick = false;
    /**
     * Counts WiFi poll ticks for waitWifiConnected; reloadDevice resets it before each new wait.
     */
    private int waitWifiCounter = 0;

    /**
     * Stops the pre-draw listener from calling initButtons on every frame; it becomes true after
     * the first pass whatever height was measured then.
     */
    private boolean isInitButton = false;

    /**
     * The activity argument is not used, and the arguments bundle is empty.
     */
    public static MainFragment newInstance(MainActivity mainActivity) {
        MainFragment fragment = new MainFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Registering here and unregistering in onDestroy means onStringEvent keeps receiving posted
     * strings while the fragment is hidden or has no view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        layoutInflater = inflater;
        View v = inflater.inflate(R.layout.fragment_main, container, false);
        ((MainActivity) getActivity()).getSupportActionBar().hide();
        // The account comes from the app object, and the visitor flag comes from the "LOGIN"
        // preferences with false as the default.
        SharedPreferences share = getActivity().getSharedPreferences("LOGIN", Context.MODE_PRIVATE);
        myAccount = CosyLinApp.getAccount();
        isVisitor = share.getBoolean("IsVisitor", false);

        mProgressForm = v.findViewById(R.id.common_progress_form);
        // A clickable, focusable overlay consumes the touches it receives, so taps made while it
        // is shown do not fall through to the list or buttons beneath it.
        mProgressForm.setClickable(true);
        mProgressForm.setFocusable(true);

        mSocketBtn = (ImageView) v.findViewById(R.id.btn_socket);
        mControllerBtn = (ImageView) v.findViewById(R.id.btn_controller);
        mAddDeviceBtn = (ImageView) v.findViewById(R.id.btn_add);

        mSocketBtn.setOnClickListener(this);
        mControllerBtn.setOnClickListener(this);
        mAddDeviceBtn.setOnClickListener(this);

        mMenuBtn = (Button) v.findViewById(R.id.frag_main_btn_men);
        mMenuBtn.setOnClickListener(this);

        mMenuView = v.findViewById(R.id.frag_main_menu_view);
        mLogoutBtn = (Button) v.findViewById(R.id.frag_main_menu_logout);
        // Visitors get no logout entry, but the click listener is still attached in case the
        // button is shown.
        if (isVisitor) {
            mLogoutBtn.setVisibility(View.GONE);
        }
        mLogoutBtn.setOnClickListener(this);
        v.findViewById(R.id.frag_main_menu_guied).setOnClickListener(this);
        mFeedbackBtn = (Button) v.findViewById(R.id.frag_main_menu_feedback);
        mFeedbackBtn.setOnClickListener(this);

        mMeasureBtn = (Button) v.findViewById(R.id.frag_main_menu_measure);
        mMeasureBtn.setOnClickListener(this);

        viewDeviceList = (ListView) v.findViewById(R.id.frag_main_all_device_list);
        viewDeviceList.setOnItemClickListener(this);
        registerForContextMenu(viewDeviceList);

        v.findViewById(R.id.frag_main_btn_update).setOnClickListener(this);

        final LinearLayout mainLayout = (LinearLayout)v.findViewById(R.id.frag_main_all_device);
        // Both touch listeners return false, so after hiding the menu the event still goes on to
        // normal handling such as scrolling and row clicks.
        mainLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                setMenuViewGone();
                return false;
            }
        });

        viewDeviceList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                setMenuViewGone();
                return false;
            }
        });

        final RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.frag_main_nav);
        ViewTreeObserver vto = layout.getViewTreeObserver();
        // The listener stays registered and runs before every draw; returning true lets each draw
        // go ahead, and isInitButton limits the icon setup to the first pass.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mNavLayoutHeight = layout.getMeasuredHeight();
                if (!isInitButton) {
                    initButtons(mNavLayoutHeight);
                }
                isInitButton = true;
                return true;
            }
        });

        timerHandler = new Handler();

        // On a fresh view neither tab is selected, so this marks the socket tab as selected before
        // selectBtn calls attemptLoadData, which lets the selection check in attemptLoadData pass
        // and start the first load.
        selectBtn(mSocketBtn);

        setBackListener(this);
        // Paired with the removals in onHiddenChanged and onDestroyView, so MsgManager callbacks
        // reach this fragment only while its view exists and it is shown.
        MsgManager.instance().addListener(this);
        MsgManager.instance().setStatusChangeListener(this);

        return v;
    }

    /**
     * refreshUI redraws from the existing main object, so the last loaded list shows again without
     * waiting for the server.
     */
    @Override
    public void onStart() {
        super.onStart();
        // isVisible is true only when the fragment is added, not hidden and its view is attached
        // and visible, so a hidden fragment does not switch the activity's tab.
        if (isVisible()) {
            selectDeviceTab();
        }

        refreshUI();

        Log.e(TAG, "onStart");

    }

    /**
     * Starts analytics page timing under "MainPage"; onPause ends it under the same name, so the
     * two names must match.
     */
    @Override
    public void onResume() { //获取焦点开启计时
        super.onResume();
        MobclickAgent.onPageStart("MainPage"); //统计页面，"MainPage"为页面名称，可自定义
    }

    @Override
    public void onPause() { //失去焦点关闭计时
        super.onPause();
        Log.e(TAG, "onPause: ");
        MobclickAgent.onPageEnd("MainPage");
    }

    /**
     * Showing and hiding mirror each other: showing reloads data, selects the tab, and reattaches
     * MsgManager and the back handler, while hiding releases them so that notifications do not
     * start loads on a hidden screen.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        Log.e(TAG, "onHiddenChanged");
        if (!hidden) {
            attemptLoadData("onHiddenChanged");
            selectDeviceTab();
            refreshUI();

            MsgManager.instance().addListener(this);
            MsgManager.instance().setStatusChangeListener(this);

            setBackListener(this);
        } else {
            setBackListener(null);
            // Hides the overlay so it does not stay up behind other screens while a request is
            // still pending.
            setProgressGone();

            MsgManager.instance().removeListener(this);
            MsgManager.instance().setStatusChangeListener(null);
        }
    }

    private void selectDeviceTab() {
        ((MainActivity) getActivity()).selectTab(MainActivity.OPEN_DEVICE_FRAGMENT);
    }

    /**
     * Does nothing without an activity, while it finishes (a logout has dropped its token) or
     * while the controller tab is selected. fromWhere is only logged. The "main" tag routes the
     * reply to initMainForm.
     */
    public void attemptLoadData(String fromWhere) {
        // Also returns before onCreateView has found the socket button, because mSocketBtn is
        // still null then.
        Log.e(TAG, "attemptLoadData: fromWhere : " +fromWhere);
        if (getActivity() == null || getActivity().isFinishing())
            return;

        if (mSocketBtn == null || !mSocketBtn.isSelected())
            return;

        // The overlay is hidden again in onRequestCompleted, whatever the result.
        setProgressVisible();

        String token = ((MainActivity) getActivity()).getToken();
        String uniqueId = ((MainActivity) getActivity()).getUniqueId();

        Log.e(TAG, "attemptLoadData: uniqueId : " +uniqueId);

        // The token and unique id come from MainActivity on every call, so a changed login is
        // picked up by the next request.
        ServerRequest request = newGetRequest(this, token, uniqueId, PATH_LOAD_MAIN);
        request.setTag("main");
        request.execute();
    }

    private void setProgressGone() {
        if (mProgressForm != null)
            mProgressForm.setVisibility(View.GONE);
    }

    private void setProgressVisible() {
        if (mProgressForm != null)
            mProgressForm.setVisibility(View.VISIBLE);
    }

    private void setMenuViewGone() {
        if (mMenuView != null)
            mMenuView.setVisibility(View.GONE);
    }

    private void setMenuViewVisible() {
        if (mMenuView != null)
            mMenuView.setVisibility(View.VISIBLE);
    }

    /**
     * Sends the device id and the chosen account; the overlay stays up until the reply reaches
     * onRequestCompleted.
     */
    private void deleteDevice(String deviceId, String account) {
        setProgressVisible();
        String token = ((MainActivity) getActivity()).getToken();
        String uniqueId = ((MainActivity) getActivity()).getUniqueId();
        JSONObject jsonObject = new JSONObject();
        ServerRequest request;
        try {
            jsonObject.put("cid", deviceId);
            jsonObject.put("account", account);

            String body = jsonObject.toString();

            request = newPostJSONRequest(this, token, uniqueId, PATH_DELETE_DEV, body);
            request.setTag("deleteDevice");
            request.execute();
        } catch (JSONException e) {
            // No request is sent when the body cannot be built, so the overlay has to be hidden
            // here or nothing else would hide it.
            setProgressGone();
            e.printStackTrace();
        }
    }

    /**
     * Wraps a relay action for one device in a "/devRequest" call. The device id goes into the
     * extra tag so that both a success reply and a controller-offline error can be matched back to
     * that device.
     */
    private void sendOperationRequest(String action, String deviceId) {
        Log.e(TAG, "sendOperationRequest: ");
        setProgressVisible();
        String token = ((MainActivity) getActivity()).getToken();
        String uniqueId = ((MainActivity) getActivity()).getUniqueId();
        JSONObject jsonObject = new JSONObject();
        ServerRequest request;
        try {
            jsonObject.put("cid", deviceId);
            jsonObject.put("uri", "/relay");
            jsonObject.put("action", action);

            String body = jsonObject.toString();

            request = newPostJSONRequest(this, token, uniqueId, "/devRequest", body);
            request.setTag("operation");
            request.setExtTag(deviceId);
            request.execute();
        } catch (JSONException e1) {
            setProgressGone();
            e1.printStackTrace();
        }
    }

    /**
     * Public entry to sendOperationRequest, with the same overlay and reply handling.
     */
    public void doOperation(String action, String mDeviceId) {
        sendOperationRequest(action, mDeviceId);
    }

    /**
     * With false the list loads at once; with true the counter is reset and loading waits until
     * WiFi connects.
     */
    public void reloadDevice(final boolean isWaitWifiConnect) {
        if(!isWaitWifiConnect){
            attemptLoadData("reloadDevice");
        }else{
            waitWifiCounter = 0;
            waitWifiConnected();
        }
    }

    /**
     * Polls WiFi once per second on the handler made in onCreateView. The counter is raised before
     * each check and reset to 0 by reloadDevice, so ticks 1 to 15 reschedule and tick 16 gives up
     * if still not connected, about 16 seconds in all. A connected check on any tick wins, even
     * the last. A tick after the fragment has left its activity ends the wait.
     */
    private void waitWifiConnected() {
        setProgressVisible();
        // Each run schedules at most one next run, so a single wait forms one chain of one-second
        // ticks.
        timerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                waitWifiCounter++;

                ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                if (mWifi.isConnected()) {
                    onWifiConnect(true);
                } else if(waitWifiCounter > 15){//最多等待15s
                    onWifiConnect(false);
                }
                else {
                    waitWifiConnected();
                }
            }
        }, 1000);
    }

    /**
     * A successful wait hands over to attemptLoadData, which shows the overlay again if the socket
     * tab is selected; a failed wait shows the network error.
     */
    private void onWifiConnect(boolean isConnected){
        setProgressGone();
        if(isConnected){
            attemptLoadData("onWifiConnect");
        }
        else{
            UIHelper.promptError(getActivity(), getString(R.string.ERR_NETWORK));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnFragmentInteractionListener; otherwise attaching
            // fails with a message that names the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // Drops references held from the host so they are not kept past detachment.
        mListener = null;
        layoutInflater = null;
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        // Undoes the MsgManager registration made in onCreateView.
        MsgManager.instance().removeListener(this);
        MsgManager.instance().setStatusChangeListener(null);
        super.onDestroyView();
    }

    /**
     * Every reply first hides the overlay and the share progress bar. Successful replies are then
     * routed by tag to their handlers, but only while an activity is attached. For failures only a
     * controller-offline error is handled: it marks the device named in the extra tag as offline
     * and redraws the list, and setDeviceOffline ignores a null or empty id.
     */
    @Override
    public void onRequestCompleted(ServerRequest request, boolean success, ServerError error, String respBody) {
        setProgressGone();
        if (shareDialogBar != null) {
            shareDialogBar.setVisibility(View.GONE);
        }
        // loadDevice replies are handled here, before the activity check, which is why the
        // "loadDevice" case in the switch below is empty.
        if (success && request.tag().equals("loadDevice")) {
            getDeviceState(respBody);
        }
        if (getActivity() != null) {
            if (success) {
                String tag = request.tag();
                switch (tag) {
                    case "main":
                        initMainForm(respBody);
                        break;
                    case "deleteDevice":
                        deleteDeviceFromListView(respBody);
                        break;
                    case "shareDevice":
                        showShareSuccess();
                        break;
                    case "loadDevice":
                        break;
                    case "operation":
                        String deviceId = request.extTag();
                        updateDeviceRuntime(respBody, deviceId);
                        break;
                    default:
                        break;
                }
            } else {
                if (error != null && error.getCode() == ServerError.ERR_CONTROLLER_OFFLINE)
                {
                    String deviceId = request.extTag();
                    setDeviceOffline(deviceId);
                    deviceListAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hides the progress shown elsewhere through a ProgressEvent, then reads "status". After a row
     * tap, "online" opens the device screen for CosyLinApp.cid and anything else posts a
     * controller-offline message event. Otherwise the status is broadcast as an OnlineEvent and,
     * unless it is "offline", a reload is requested through EventBus; a reply without "status"
     * only logs the exception.
     */
    private void getDeviceState(String respBody) {
        EventBus.getDefault().post(new ProgressEvent("Gone"));
        try {
            JSONObject jsonObject = new JSONObject(respBody);
            String status = jsonObject.getString("status");
            // The flag is cleared before the status is checked, so one tap is answered by exactly
            // one reply.
            if (itemIsClick) {
                itemIsClick = false;
                if (status.equals("online")) {
                    showDeviceFragment(CosyLinApp.cid);
                } else {
                    EventBus.getDefault().post(new MessageEvent(ServerError.ERR_CONTROLLER_OFFLINE));
                }
            } else {
                EventBus.getDefault().post(new OnlineEvent(status));
                if (status.equals("offline")){
                    //do nothing
                }
                else{
                    // Posting a plain String reaches every String subscriber, including
                    // onStringEvent in this fragment, which reloads the device list on the main
                    // thread.
                    EventBus.getDefault().post("attemptLoadData");
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * ThreadMode.MAIN delivers on the UI thread, so attemptLoadData can touch views; strings other
     * than "attemptLoadData" are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStringEvent(String event){
        if (event.equals("attemptLoadData")) {
            attemptLoadData("onClick");
        }
    }

    /**
     * Changes the Main held by MainActivity, not this fragment's main field; the caller redraws
     * the list afterwards.
     */
    private void setDeviceOffline(String deviceId) {
        if (deviceId == null || deviceId.isEmpty())
            return;

        if (getActivity() == null)
            return;

        MainActivity ma = (MainActivity) getActivity();
        Main m = ma.getMain();
        if (m == null)
            return;

        Device dd = m.getDevice(deviceId);
        if (dd != null)
            dd.setNetStatus("offline");

    }

    /**
     * Applies a relay reply to the matching device in MainActivity's Main, re-sorts the devices
     * and redraws. An empty body, a missing id, activity or Main, or an unknown device leaves
     * everything unchanged.
     */
    private void updateDeviceRuntime(String respBody, String deviceId) {
        if (respBody.isEmpty())
            return;

        if (deviceId == null || deviceId.isEmpty())
            return;

        if (getActivity() == null)
            return;

        MainActivity ma = (MainActivity) getActivity();
        Main m = ma.getMain();
        if (m == null)
            return;


        Device dd = m.getDevice(deviceId);
        if (dd != null) {
            try {
                JSONObject jsonObject = new JSONObject(respBody);
                dd.updateRuntimeInfo(jsonObject);
                m.sortDevices();
                refreshUI();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The confirm button closes the share dialog if it is still referenced and hides the soft
     * keyboard.
     */
    private void showShareSuccess() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(getString(R.string.frag_device_share_success));
        dialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (shareDialog != null) {
                    shareDialog.dismiss();
                    UIHelper.hideSoftKeyboard(getActivity());
                }
            }
        });

        dialogBuilder.show();
    }

    /**
     * Expects the reply to carry the removed device's "id". The device is removed from this
     * fragment's main and the adapter is notified; a body without "id" only logs the exception.
     */
    private void deleteDeviceFromListView(String respBody) {
        if (respBody == null || respBody.length() < 1)
            return;

        Log.e(TAG, "deleteDeviceFromListView, respBody" + respBody);
        try {
            JSONObject jsonObject = new JSONObject(respBody);
            String deviceId = jsonObject.getString("id");

            main.deleteDevice(deviceId);
            deviceListAdapter.notifyDataSetChanged();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Replies that arrive after a switch to the controller tab are dropped. The first reply
     * creates Main and later replies refresh the same object, so the adapter keeps its reference
     * to it.
     */
    private void initMainForm(String respBody) {
        if (mControllerBtn.isSelected())
            return;

        if (respBody == null || respBody.length() < 1)
            return;
        Log.d(TAG, respBody);
        try {
            JSONObject jsonObject = new JSONObject(respBody);
            if (main == null) {
                main = Main.createFromJSONObject(jsonObject);
            } else {
                main.refreshFromJSONObject(jsonObject);
            }
            refreshUI();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the adapter once, on the first data, and afterwards only passes the updated Main in;
     * it needs the list view and inflater from onCreateView.
     */
    private void refreshUI() {
        Log.e(TAG, "refreshUI: ");
        if (main != null) {
            Log.e(TAG, "refreshUI: "+myAccount);
            if (deviceListAdapter == null) {
                deviceListAdapter = new MainFragmentDeviceAdapter(main, layoutInflater, this, myAccount, getActivity());
                viewDeviceList.setAdapter(deviceListAdapter);
            } else {
                deviceListAdapter.updateData(main);
            }
        }
    }

    /**
     * The flag is set when the request is sent, so the reply is treated as a tap, and the chosen
     * id is stored in CosyLinApp.cid, where getDeviceState reads it to open the device screen.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Device d = main.getDeviceByPos(position);
        if (d == null) {
            Log.e(TAG, "onItemClick: the device is null");
            return;
        }
        itemIsClick = true;
        loadDevice(d.getId());
        CosyLinApp.cid = d.getId();
    }

    public void loadDevice(String cid){
        String token = ((MainActivity) getActivity()).getToken();
        String uniqueId = ((MainActivity) getActivity()).getUniqueId();
        ServerRequest request;

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cid", cid);
            jsonObject.put("uri", PATH_LOAD_DEV);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        jsonObject.toString();

        // The device id is attached through newPostRequestWithDeviceId, and the "loadDevice" tag
        // sends the reply to getDeviceState; this method shows no overlay of its own.
        request = newPostRequestWithDeviceId(this, token, uniqueId, PATH_LOAD_DEV, cid);
        request.setTag("loadDevice");
        request.execute();
    }

    /**
     * With isToBeDelete true the dialog offers OK, which deletes, and Cancel; with false it only
     * offers OK, which closes it. The caller in this class always passes true.
     */
    private void showDeleteDeviceDialog(String msgContent, final String deviceId, final String account,final boolean isToBeDelete) {
        AlertDialog.Builder db = new AlertDialog.Builder(getActivity());
        db.setTitle(R.string.frag_main_delete_device_dialog_title);
        db.setMessage(msgContent);
        if (isToBeDelete){
            db.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    deleteDevice(deviceId, account);
                }
            });
            db.setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        else{
            db.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        AlertDialog alert = db.create();
        alert.show();
        alert.getWindow().getAttributes();
        // The message view is looked up after show, when the dialog's views exist, and its text
        // size is set to 16.
        TextView tv = (TextView) alert.findViewById(android.R.id.message);
        tv.setTextSize(16);
    }

    private void showDeviceInfoFragment(String devId) {
        MainActivity ma = (MainActivity) getActivity();
        ma.showDeviceInfoFragment(devId);
    }

    private void showDeviceFragment(String devId) {
        MainActivity ma = (MainActivity) getActivity();
        ma.showDeviceFragment(devId);
    }

    public Main getMain() {
        return main;
    }

    /**
     * Does nothing if the button is already selected. Otherwise it clears the current data and
     * redraws so the old tab's rows disappear, switches the other tab off, loads data only for the
     * socket tab (after the selection so attemptLoadData's check passes) and refreshes the icons.
     */
    private void selectBtn(View btn) {
        if (!btn.isSelected()) {
            btn.setSelected(true);
            if (main != null) {
                main.clean();
            }
            if (deviceListAdapter != null) {
                deviceListAdapter.notifyDataSetChanged();
            }

            if (btn == mSocketBtn) {
                mControllerBtn.setSelected(false);
                attemptLoadData("selectBtn");
            } else {
                mSocketBtn.setSelected(false);
            }
            initButtons(mNavLayoutHeight);
        }
    }

    /**
     * The menu entries call showMenuView, which toggles the menu, so picking an entry while the
     * menu is open closes it; the measure entry leaves the menu as it is.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.frag_main_btn_men:
                showMenuView();
                break;
            case R.id.frag_main_btn_update:
                attemptLoadData("onClick");
                break;
            case R.id.btn_socket:
                selectBtn(mSocketBtn);
                break;
            case R.id.btn_controller:
                selectBtn(mControllerBtn);
                break;
            case R.id.btn_add:
                sendUmengEvent();
                showConfigGuide();
                break;
            case R.id.frag_main_menu_feedback:
                showMenuView();
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).showFeedbackActivity();
                }
                break;
            case R.id.frag_main_menu_logout:
                showMenuView();
                showTipsDialog();
                break;
            case R.id.frag_main_menu_guied:
                showMenuView();
                ((MainActivity) getActivity()).showAppGuideActivity();
                break;
            case R.id.frag_main_menu_measure:
                showMeasureFragment();
                break;
            default:
                break;
        }
    }

    /**
     * Records a one-time event the first time a visitor presses add. The flag is stored in
     * "APP_FIRST_TIME_START" and defaults to true until saveFirstSharedPreferences writes false.
     */
    private void sendUmengEvent() {
        // Runs on every add press, but the event is recorded only when the user is a visitor and
        // the stored flag is still true, and the flag is cleared before the event is sent.
        String visitorID = CosyLinApp.getVisitorID();
        // Formats the current time with a Chinese year-month-day pattern for the event payload.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日   HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        String time = formatter.format(curDate);
        TelephonyManager telephonyManager = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        String imei = telephonyManager.getDeviceId();
        if (isVisitor && isFirstTimeUseVisitor()) {
            saveFirstSharedPreferences();
            Log.e(TAG, "sendUmengEvent is FistUseVisitorMode: " + " time: " +time + " visitor: " +visitorID + " imei : " +imei);
            UmengEventHelper event = new UmengEventHelper();
            event.setUmengEventForVisitor("FistUseVisitorMode", imei, time,visitorID,getActivity());
        }
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so an
     * immediate second press already reads false.
     */
    private void saveFirstSharedPreferences() {
        SharedPreferences share = getActivity().getSharedPreferences("APP_FIRST_TIME_START", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = share.edit();
        edit.putBoolean(IS_FIRST_TIME_USE_VISITOR, false);
        edit.apply();
    }

    /**
     * Returns true when the key has never been written.
     */
    private boolean isFirstTimeUseVisitor()
    {
        return  getActivity().getSharedPreferences("APP_FIRST_TIME_START", Context.MODE_PRIVATE).getBoolean(IS_FIRST_TIME_USE_VISITOR, true);
    }

    /**
     * Not cancelable, so back or an outside tap cannot close it; only the yes or no buttons can.
     */
    private void showTipsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.sure_to_logout))
                .setCancelable(false)
                .setTitle(R.string.Tips_dialog)
                .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        logout();
                    }
                })
                .setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Logging out is left entirely to MainActivity.
     */
    private void logout() {
        MainActivity ma = (MainActivity) getActivity();
        ma.onLogout();
    }

    private void showMeasureFragment() {
        MainActivity ma = (MainActivity) getActivity();
        ma.showMeasureFragment();
    }

    /**
     * The setup guide opens only when isWifiConnect accepts the current network; otherwise that
     * method has already shown the reason.
     */
    private void showConfigGuide() {
        MainActivity ma = (MainActivity) getActivity();
        if (isWifiConnect()) ma.showConfigGuideFragment();
    }

    /**
     * Checks in order that WiFi is enabled, that connection info exists, that WiFi is connected,
     * and on API 21 and above that the frequency is at most 4000 MHz. Each failed check shows its
     * own error and returns false. For example 5180 MHz fails with the 2.4 GHz error, while 2437
     * MHz passes; below API 21 the frequency is not read, so a connected network passes.
     */
    private boolean isWifiConnect() {
        boolean connected = false;
        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {//wifi is not open
            UIHelper.promptError(getActivity(), getActivity().getString(R.string.ERR_WIFI_NOT_ENABLE));
        } else {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                Log.e(TAG, "scanWifi, home wifi information: " + wifiInfo.toString());

                ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (!networkInfo.isConnected()) {//wifi is not connected
                    Log.e(TAG, "parseCurrentWifiInfo:  check witi is connect or not.if not connect the wifi ,this will be executed");
                    UIHelper.promptError(getActivity(), getActivity().getString(R.string.ERR_NEED_JOIN_HOME_WIFI_FIRST));
                } else {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        int frequency = wifiInfo.getFrequency();
                        if (frequency > 4000) {//5Ghz
                            UIHelper.promptError(getActivity(), getActivity().getString(R.string.ERR_NEED_24G_WIFI));
                        } else {
                            connected = true;
                        }
                    } else {
                        connected = true;
                    }
                }
            } else {
                UIHelper.promptError(getActivity(), getActivity().getString(R.string.ERR_NEED_JOIN_HOME_WIFI_FIRST));
            }
        }
        return connected;
    }

    /**
     * isShown is also false when an ancestor is hidden, in which case a press shows the menu.
     */
    private void showMenuView() {
        if (mMenuView != null && mMenuView.isShown()) {
            setMenuViewGone();
        } else {
            setMenuViewVisible();
        }
    }

    /**
     * Back first hides a visible overlay without cancelling its request; otherwise it asks to
     * confirm, and OK finishes the activity.
     */
    @Override
    public void onBack() {
        if (mProgressForm != null && mProgressForm.isShown()) {
            setProgressGone();
        } else {
            AlertDialog.Builder db = new AlertDialog.Builder(getActivity());
            db.setTitle(R.string.frag_main_exit_app);
            db.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    getActivity().finish();
                }
            });
            db.setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            db.create().show();
        }
    }

    /**
     * Passing null releases the activity's back handling while the fragment is hidden.
     */
    private void setBackListener(OnBackPressedListener listener) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setOnBackPressedListener(listener);
        }
    }

    /**
     * Returns early until a height has been measured, then gives each tab its selected or static
     * icon according to its current selection state.
     */
    private void initButtons(int h) {
        if (h == 0) {
            return;
        }

        int i = (h / 5) * 2;
        if (mSocketBtn.isSelected())
            mSocketBtn.setImageResource(R.drawable.new_icon_outlet_selected);
        else
            mSocketBtn.setImageResource(R.drawable.new_icon_outlet_static);

        if (mControllerBtn.isSelected())
            mControllerBtn.setImageResource(R.drawable.new_icon_remote_selected);
        else
            mControllerBtn.setImageResource(R.drawable.new_icon_remote_static);
    }

    /**
     * Turns a drawable resource into a square bitmap drawable of size by size pixels. A
     * BitmapDrawable gives its bitmap directly; any other drawable is drawn at its intrinsic size
     * into an ARGB_8888 bitmap first. A null drawable gives null.
     */
    private Drawable setSize(int image, int size) {
        Drawable dr = getResources().getDrawable(image);
        Bitmap APKIcon;
        if (dr instanceof BitmapDrawable) {
            APKIcon = ((BitmapDrawable) dr).getBitmap();
        } else if (dr != null) {
            Bitmap bitmap = Bitmap.createBitmap(dr.getIntrinsicWidth(),
                    dr.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            dr.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            dr.draw(canvas);
            APKIcon = bitmap;
        } else {
            return null;
        }
        return new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(APKIcon, size, size, true));
    }

    /**
     * Delete is always offered; share is added only when the device's account equals the account
     * read in onCreateView, that is, for the user's own devices.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(Menu.NONE, R.id.delete, Menu.NONE, getString(R.string.frag_device_delete_menu_text));

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;
        Device device = main.getDeviceByPos(position);
        String deviceAccount = device.getAccount();
        if (myAccount.equals(deviceAccount))
            menu.add(Menu.NONE, R.id.share, Menu.NONE, getString(R.string.frag_device_share_menu_text));

    }

    /**
     * The delete text is picked from the account fetched at this moment. For example, a device
     * registered to "a" with status "offline" viewed by account "a" gets the offline message; the
     * same device while online gets the owner message; any other account gets the shared-device
     * message.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;
        Device device = main.getDeviceByPos(position);
        final String deviceId = device.getId();
        switch (item.getItemId()) {
            case R.id.delete:
                String msgContent;
                String account = CosyLinApp.getAccount();
                String register = device.getAccount();
                String netStatus = device.getNetStatus();
                if (register.equals(account) && netStatus.equals("offline")) {//own device that is offline
                    msgContent = getString(R.string.frag_main_delete_device_is_offline);
                } else if (account.equals(register)) {
                    msgContent = getString(R.string.frag_main_delete_device_dialog_content);
                } else {
                    msgContent = getString(R.string.frag_main_delete_share_device_content);
                }
                showDeleteDeviceDialog(msgContent,deviceId,account,true);
                break;
            case R.id.share:
                showShareDialog(deviceId);
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Closes a share dialog that is still showing before building a new one. OK with a non-empty
     * account shows the progress bar, sends the share request, hides the keyboard and closes the
     * dialog; an empty account shows an error and leaves the dialog open. shareDialogBar is
     * repointed to this dialog's bar so that onRequestCompleted hides the right one.
     */
    private void showShareDialog(final String deviceId) {
        Log.e(TAG, "showShareDialog: ");
        if (shareDialog != null) {
            if (shareDialog.isShowing()) {
                shareDialog.dismiss();
                shareDialog = null;
                Log.e(TAG, "showShareDialog: ");
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.frag_device_share_dialog_title);
        final View view = View.inflate(getActivity(), R.layout.dialog_share_device, null);
        final EditText accountEdit = (EditText) view.findViewById(R.id.frag_share_dialog_account_edit);
        shareDialogBar = (ProgressBar) view.findViewById(R.id.frag_share_dialog_progress);
        shareDialogBar.setVisibility(View.GONE);

        view.findViewById(R.id.frag_share_dialog_ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String account = accountEdit.getText().toString();
                if (!account.isEmpty()) {
                    shareDialogBar.setVisibility(View.VISIBLE);
                    doShareDevice(account, deviceId);
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    shareDialog.dismiss();
                } else {
                    UIHelper.promptError(getActivity(), getString(R.string.frag_device_share_account_is_empty));
                }
            }
        });
        view.findViewById(R.id.frag_share_dialog_cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                shareDialog.dismiss();
            }
        });
        builder.setView(view);

        shareDialog = builder.show();
        // Applied to the shown dialog so that back and outside taps cannot close it; only its own
        // buttons do.
        shareDialog.setCancelable(false);
    }

    /**
     * A successful reply is tagged "shareDevice" and leads to showShareSuccess; if the body cannot
     * be built, only the progress bar is hidden.
     */
    private void doShareDevice(String account, String deviceId) {
        String token = ((MainActivity) getActivity()).getToken();
        String uniqueId = ((MainActivity) getActivity()).getUniqueId();
        JSONObject jsonObject = new JSONObject();
        ServerRequest request;
        try {
            jsonObject.put("cid", deviceId);
            jsonObject.put("account", account);
            String body = jsonObject.toString();
            request = newPostJSONRequest(this, token, uniqueId, PATH_SHARE_DEVICE, body);
            request.setTag("shareDevice");
            request.execute();
        } catch (JSONException e) {
            e.printStackTrace();
            if (shareDialogBar != null) {
                shareDialogBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onJSONNotify(int msgId, String type, JSONObject jsonObject, boolean isLoadMessage) {
        // Only notifications flagged as load messages trigger a reload; the others are logged.
        if (isLoadMessage)
            attemptLoadData("onJSONNotify");
        else{
            Log.e(TAG, "onJSONNotify: no load message");
        }

    }

    /**
     * A device status change from MsgManager reloads the whole list, which still needs the socket
     * tab to be selected.
     */
    @Override
    public void onStatusChangeListener() {
        Log.e(TAG, "onStatusChangeListener: reload data when the device is off line");
        attemptLoadData("onStatusChangeListener");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the EventBus subscription started in onCreate, after which onStringEvent receives
        // nothing.
        EventBus.getDefault().unregister(this);
    }
}
