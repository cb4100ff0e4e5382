/*
 * Runs most of the app's screens inside one activity, each a fragment in a single container and
 * found again by a fixed tag; screens are switched by first hiding every fragment and then adding
 * or showing the one wanted. Login data comes from the launch intent, from fragment callbacks
 * through onFragmentInteraction, or from activity results, and is kept in static token and id
 * fields that message loading and logout depend on. After sign-in, initMainFragment puts the three
 * tab fragments in place, the bottom tab bar switches among them, and a badge shows the message
 * manager's unread count. Messages pushed by the manager are written to a per-account SQLite file,
 * and notification taps arriving in onNewIntent open the event or message screen. The class also
 * handles push registration, analytics events, feedback, picture picking with thumbnailing, and
 * guide activities started for a result.
 */
package com.ellavo.cosylin;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.alibaba.sdk.android.feedback.util.IUnreadCountCallback;
import com.ellavo.cosylin.App.CosyLinApp;
import com.ellavo.cosylin.Helper.UIHelper;
import com.ellavo.cosylin.Helper.UmengEventHelper;
import com.ellavo.cosylin.Interface.OnBackPressedListener;
import com.ellavo.cosylin.Interface.OnFragmentInteractionListener;
import com.ellavo.cosylin.MessageUI.MsgDetailFragment;
import com.ellavo.cosylin.MessageUI.MsgFragment;
import com.ellavo.cosylin.ResisterUI.MainBaseActivity;
import com.ellavo.cosylin.SettingUI.AboutFragment;
import com.ellavo.cosylin.SettingUI.AlexaFragment;
import com.ellavo.cosylin.SettingUI.BingEmailFragment;
import com.ellavo.cosylin.SettingUI.ChangPasswordFragment;
import com.ellavo.cosylin.SettingUI.MyAccountNewsFragment;
import com.ellavo.cosylin.SettingUI.SettingFragment;
import com.ellavo.cosylin.SettingUI.ShowSecurityCodeFragment;
import com.ellavo.cosylin.data.DelayTask;
import com.ellavo.cosylin.data.Main;
import com.ellavo.cosylin.data.RegularTask;
import com.ellavo.cosylin.google_home.GoogleHomeFragment;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays three listener roles: fragments report sign-in and badge events through
 * onFragmentInteraction, the tab buttons report through onClick, and the message manager reports
 * through onJSONNotify, but only between onResume and onPause, while it is registered.
 */
public class MainActivity extends MainBaseActivity implements OnFragmentInteractionListener, View.OnClickListener, MsgManager.NotifyListener {

    private final static String TAG = "MainActivity";
    /**
     * Bundle keys used to save and restore the two int fields below across recreation.
     */
    private static final String STATE_SCORE = "playerScore";
    private static final String STATE_LEVEL = "playerLevel";

    /**
     * Each tag names one fragment in R.id.container. The show methods look a fragment up by its
     * tag and create one only when the lookup fails, so repeated calls bring back the same hidden
     * instance, with its state, rather than stacking copies.
     */
    private final String MAIN_FRAGMENT_TAG = "MAIN_FRAGMENT_TAG";
    private final String REGISTER_FRAGMENT_TAG = "REGISTER_FRAGMENT_TAG";
    private final String LOGIN_FRAGMENT_TAG = "LOGIN_FRAGMENT_TAG";
    private final String MY_ACCOUNT_NEWS = "MY_ACCOUNT_NEWS";
    private final String BING_EMAIL_CODE_FRAGMENT = "BING_EMAIL_CODE_FRAGMENT";
    private final String MEASURE_REFINE_FRAGMENT_TAG = "MEASURE_REFINE_FRAGMENT_TAG";
    private final String DEVICE_FRAGMENT_TAG = "DEVICE_FRAGMENT_TAG";
    private final String MSG_FRAGMENT_TAG = "MSG_FRAGMENT_TAG";
    private final String SETTING_FRAGMENT_TAG = "SETTING_FRAGMENT_TAG";
    private final String DEVICE_INFO_FRAGMENT_TAG = "DEVICE_INFO_FRAGMENT_TAG";
    private final String EDIT_DEV_FRAGMENT_TAG = "EDIT_DEV_FRAGMENT_TAG";
    private final String REGULAR_TASK_FRAGMENT_TAG = "REGULAR_TASK_FRAGMENT_TAG";
    private final String REGULAR_TASK_ADD_FRAGMENT_TAG = "REGULAR_TASK_ADD_FRAGMENT_TAG";
    private final String DELAY_TASK_ADD_FRAGMENT_TAG = "DELAY_TASK_ADD_FRAGMENT_TAG";
    private final String DELAY_TASK_FRAGMENT_TAG = "DELAY_TASK_FRAGMENT_TAG";
    private final String EVENT_FRAGMENT_TAG = "EVENT_FRAGMENT_TAG";
    private final String TRIGGER_FRAGMENT_TAG = "TRIGGER_FRAGMENT_TAG";
    private final String POWER_HISTORY_FRAGMENT_TAG = "POWER_HISTORY_FRAGMENT_TAG";
    private final String TRIGGER_EDIT_FRAGMENT_TAG = "TRIGGER_EDIT_FRAGMENT_TAG";
    private final String MSG_DETAIL_FRAGMENT_TAG = "MSG_DETAIL_FRAGMENT_TAG";
    private final String DEVICE_CONFIG_FRAGMENT_TAG = "DEVICE_CONFIG_FRAGMENT_TAG";
    private final String REMIND_BING_EMAIL_FRAGMENT_TAG = "REMIND_BING_EMAIL_FRAGMENT_TAG";
    private final String SHOW_CONFIG_GUIDE_FRAGMENT_TAG = "SHOW_CONFIG_GUIDE_FRAGMENT_TAG";
    private final String SHOW_SELECT_WIFI_FRAGMENT_TAG = "SHOW_SELECT_WIFI_FRAGMENT_TAG";
    private final String EDIT_PERSONAL_INFO_FRAGMENT_TAG = "EDIT_PERSONAL_INFO_FRAGMENT_TAG";
    private final String ABOUT_FRAGMENT_TAG = "ABOUT_FRAGMENT_TAG";
    private final String ALEXA_FRAGMENT_TAG = "ALEXA_FRAGMENT_TAG";
    private final String GOOGLE_HOME_FRAGMENT_TAG = "GOOGLE_HOME_FRAGMENT_TAG";


    /**
     * More lookup tags. Their values matter only as keys: two tags with the same value would make
     * two screens find each other's fragment.
     */
    private final String CHANG_PASSWORD_FRAGMENT = "CHANG_PASSWORD_FRAGMENT";
    private final String BIND_EMAIL_FRAGMENT = "BIND_EMAIL_FRAGMENT";
    private final String SHOW_EMAIL_FRAGMENT = "SHOW_EMAIL_FRAGMENT";
    private final String FAQ_FRAGMENT_TAG = "FAQ_FRAGMENT_TAG";
    private final String DEVICE_BIND_TIMER_FRAGMENT_TAG = "DEVICE_BIND_TIMER_FRAGMENT_TAG";

    /**
     * Built lazily by getMyUmengContact and reused for every analytics event. It holds the account
     * read on first use, plus a reason entry only for the length of one setUmengEvent call.
     */
    private Map<String, String> myUmengContact;

    /**
     * Preference names: the first marks whether the app guide has already run; the other two name
     * the file and key that isFirstTimeLogin reads.
     */
    private final String IS_APP_FIRST_TIME_START = "IS_APP_FIRST_TIME_START";
    private final String GUIDE_TAB = "GUIDE_TAB";
    private final String IS_SHOW_GUIDE = "IS_SHOW_GUIDE";

    /**
     * The three tab buttons in device, message, setting order. selectButton walks this list so
     * that the chosen button is selected and the rest are cleared.
     */
    private ArrayList<Button> mButtonList;
    /**
     * Bottom tab bar. onCreate hides it, showTab and selectTab make it visible, and hideTab hides
     * it again.
     */
    private View mTabBarView;

    private Button mTabDeviceBtn;
    private Button mTabMessageBtn;
    private Button mTabSettingBtn;

    /**
     * Unread badge on the message tab, filled and hidden only by showMessageTag.
     */
    private TextView mMessageTag;

    /**
     * Saved in onSaveInstanceState and read back in onCreate and onRestoreInstanceState under
     * STATE_SCORE.
     */
    private int mCurrentScore;

    private int mCurrentLevel;

    /**
     * Static, so token and id outlive this instance. A recreation still sees them (onLogout
     * drops them), and setToken and setmUniqueId set them without an instance.
     */
    private static String mToken;

    private static String mUniqueId;

    /**
     * Key in the LOGIN preferences for the settings-tab dot. onDestroy sets it true, a settings
     * tab click sets it false, and a MASG_NEWS interaction shows the dot only while it is true,
     * which is also the default when it is unset.
     */
    private static final String HAVE_INFORMATION = "HAVE_INFORMATION";

    /**
     * Push registration id. It is read in onCreate and read again by updateStatus once the
     * registration callback fires; getDeviceToken returns whatever it currently holds.
     */
    private String mDeviceToken;

    /**
     * Dot on the settings tab. Update news and feedback news show it; opening the settings tab
     * hides it.
     */
    private TextView settingTag;

    /**
     * Created in onCreate on the main thread, so runnables posted to it run on the UI thread after
     * the current event. Push callbacks and notification routing depend on this.
     */
    private Handler myHandler;

    /**
     * The only handler of the back key. onBackPressed passes the press to it and does nothing
     * while it is null; screens install themselves through setOnBackPressedListener.
     */
    private OnBackPressedListener mBackPressedListener;
    UmengEventHelper umengEventHelper;

    /**
     * Set by getImage and read back when request code 3 returns, so the picked picture reaches the
     * fragment that asked for it.
     */
    private EditDevFragment mEditDevFragment;

    /**
     * Static setter, so code with no activity instance can set the id shared by every instance.
     */
    public static void setmUniqueId(String uid) {
        mUniqueId = uid;
    }

    /**
     * The refresh is posted to myHandler so it runs on the main thread whatever thread the
     * callback arrives on. For that reason onCreate creates myHandler before it passes this
     * callback to enable().
     */
    public IUmengRegisterCallback mRegisterCallback = new IUmengRegisterCallback() {
        public void onRegistered(final String registrationId) {
            myHandler.post(new Runnable() {
                public void run() {
                    updateStatus();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate");

        MobclickAgent.openActivityDurationTrack(false);

        setContentView(R.layout.activity_main);

        // Launch extras may carry a bundle with a token and a unique id. When one is present, the
        // user counts as signed in and goes straight to the tab fragments through onRegister.
        Intent intentParam = getIntent();
        Bundle parmBundle = intentParam.getBundleExtra("bundle");
        if (parmBundle != null) {
            mToken = parmBundle.getString("token");
            mUniqueId = parmBundle.getString("uniqueId");
            onRegister();
        }

        // A launch that asks for the account news screen opens it at once. Any other value, or
        // none, is ignored.
        String devFragment = getIntent().getStringExtra("Fragment");
        if ((devFragment != null) && devFragment.equals("myAccountNewsFragment")) {
            showMyAccountNewsFragment();
        }

        // Only a fresh start adds the login fragment. On recreation the fragment manager restores
        // the fragments it had, and adding another would put a second login screen under the same
        // tag.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, LoginFragment.newInstance(this), LOGIN_FRAGMENT_TAG)
                    .commit();
        } else {
            // Recreation restores the two ints here; onRestoreInstanceState reads them again
            // later.
            mCurrentScore = savedInstanceState.getInt(STATE_SCORE);
            mCurrentLevel = savedInstanceState.getInt(STATE_LEVEL);
        }

        // The bar stays hidden until selectTab or showTab is called, so the login screen appears
        // without tabs.
        mTabBarView = findViewById(R.id.tab_bar);
        mTabBarView.setVisibility(View.GONE);

        mTabDeviceBtn = (Button) findViewById(R.id.tab_btn_device);
        mTabDeviceBtn.setOnClickListener(this);

        mTabMessageBtn = (Button) findViewById(R.id.tab_btn_message);
        mTabMessageBtn.setOnClickListener(this);

        mTabSettingBtn = (Button) findViewById(R.id.tab_btn_setting);
        mTabSettingBtn.setOnClickListener(this);

        mMessageTag = (TextView) findViewById(R.id.tab_message_tag);

        settingTag = (TextView) findViewById(R.id.tab_setting_tag);
        // The list order has no effect on selection; selectButton only compares identities.
        mButtonList = new ArrayList<Button>();
        mButtonList.add(mTabDeviceBtn);
        mButtonList.add(mTabMessageBtn);
        mButtonList.add(mTabSettingBtn);

        myHandler = new Handler();

        // Registered once here and unregistered once in onDestroy; the two calls must stay paired.
        registerBroadcastReceiver();

        // Enabling with mRegisterCallback needs myHandler already created above, because the
        // callback posts to it.
        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.onAppStart();
        mPushAgent.enable(mRegisterCallback);

        // Read at once, so it can still be null before registration completes; updateStatus reads
        // it again later. CosyLinApp receives this first value, null included.
        mDeviceToken = UmengRegistrar.getRegistrationId(MainActivity.this);

        CosyLinApp.saveDeviceToken(mDeviceToken);

        if (mDeviceToken != null) {
            Log.e(TAG, "device_token direct:" + mDeviceToken);
        } else {
            Log.e(TAG, "device_token is null:");
        }

        // The flag is written before the guide opens, so the guide runs once even if it is left
        // early. Its result comes back with request code 2.
        if (isFirstTimeStartApp()) {
            setFirstTimeStartSharedPreferences();
            showAppGuideActivity();
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // The framework calls this only when there is saved state, so the bundle is non-null here.
        // It repeats the restore done in onCreate.
        super.onRestoreInstanceState(savedInstanceState);
        mCurrentScore = savedInstanceState.getInt(STATE_SCORE);
        mCurrentLevel = savedInstanceState.getInt(STATE_LEVEL);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores the two ints alongside the view and fragment state that super writes to the same
        // bundle.
        savedInstanceState.putInt(STATE_SCORE, mCurrentScore);
        savedInstanceState.putInt(STATE_LEVEL, mCurrentLevel);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Null-guarded, unlike goneSettingTag, so it can be called before onCreate has found the view.
     */
    public void setSettingLayoutGone() {
        if (settingTag != null) {
            settingTag.setVisibility(View.GONE);
        }
    }

    /**
     * The default of true makes a fresh install, with nothing stored yet, count as a first start
     * until setFirstTimeStartSharedPreferences writes false.
     */
    private boolean isFirstTimeStartApp() {
        SharedPreferences share = getSharedPreferences(APP_FIRST_TIME_START, Context.MODE_PRIVATE);
        return share.getBoolean(IS_APP_FIRST_TIME_START, true);
    }

    /**
     * Reads a different preferences file from isFirstTimeStartApp, and defaults to false, so
     * nothing is shown until some code stores true under IS_SHOW_GUIDE.
     */
    private boolean isFirstTimeLogin() {
        SharedPreferences share = getSharedPreferences(GUIDE_TAB, Context.MODE_PRIVATE);
        return share.getBoolean(IS_SHOW_GUIDE, false);
    }

    /**
     * Re-reads the registration id once registration has finished and only updates the field; it
     * does not save to CosyLinApp again.
     */
    private void updateStatus() {
        this.mDeviceToken = UmengRegistrar.getRegistrationId(MainActivity.this);
        if (mDeviceToken != null)
            Log.e(TAG, "updateStatus : device_token direct:" + mDeviceToken);
    }

    /**
     * Shows the unread system-message count in the badge. A count of 0 hides the badge, 7 shows
     * "7", and anything above 99, such as 150, shows "99" so the text stays at two digits. A
     * missing badge view or message manager is only logged.
     */
    public final void showMessageTag() {
        if (mMessageTag == null) {
            Log.e(TAG, "showMessageTag fail: mMessageTag is null");
        } else if (MsgManager.instance() == null) {
            Log.e(TAG, "showMessageTag fail: MsgManager.instance() is null");
        } else {
            int messageNum = MsgManager.instance().getUnreadSystemMessageCount();
            if (messageNum == 0) {
                mMessageTag.setVisibility(View.GONE);
            } else {
                mMessageTag.setVisibility(View.VISIBLE);
                if (messageNum > 99) {
                    mMessageTag.setText("99");
                } else {
                    String num = String.valueOf(messageNum);
                    mMessageTag.setText(num);
                }
            }
        }
    }

    /**
     * Handles notification taps while this activity already exists. Nothing happens unless the
     * intent has extras and a non-empty token is held, so a tap with nobody signed in is ignored.
     */
    @Override
    public void onNewIntent(Intent newIntent) {

        Bundle bundle = newIntent.getExtras();
        if (bundle != null && mToken != null && !mToken.isEmpty()) {
            final String cid;
            String type = bundle.getString("type");
            if (type != null) {
                // The four device types open that device's event list by its cid; "logout" opens
                // the login screen unless token and id are both set; any other type opens the
                // message tab. A null type does nothing.
                switch (type) {
                    case "evtrigger":
                    case "evtimer":
                    case "leftOn":
                    case "state":
                        cid = bundle.getString("cid");
                        // Posted so the fragment change runs as a separate main-thread message
                        // after onNewIntent returns; cid is final so the runnable can capture it.
                        myHandler.post(new Runnable() {
                            public void run() {
                                showEventFragmentWithNotifyOpen(cid);
                            }
                        });
                        break;
                    case "logout":
                        myHandler.post(new Runnable() {
                            public void run() {
                                // Token and id are checked when the runnable runs, not when the
                                // intent arrived, so a sign-in that happens in between means the
                                // login screen is not shown.
                                if (getToken() != null && getUniqueId() != null)
                                    Log.e(TAG, "run: it has been login");
                                else
                                    showLoginFragment();
                            }
                        });
                        break;
                    default:
                        myHandler.post(new Runnable() {
                            public void run() {
                                showMsgFragmentWithNotifyOpen();
                            }
                        });
                        break;
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        MobclickAgent.openActivityDurationTrack(false);
        Log.e(TAG, "onStart");
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Log.e(TAG, "onRestart");
    }

    /**
     * Listens for messages only while resumed, paired with the removal in onPause. The badge is
     * refreshed because messages that arrived during the pause were not passed to this activity.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "onResume: ");
        MsgManager.instance().addListener(this);
        showMessageTag();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the listener added in onResume, so a paused activity receives no onJSONNotify
        // calls.
        MsgManager.instance().removeListener(this);
        MobclickAgent.onPause(this);
    }

    /**
     * Shows the settings dot only when isFirstTimeLogin finds its flag set to true.
     */
    private void showUpdateTag() {
        if (isFirstTimeLogin()) {
            settingTag.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e(TAG, "onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerBroadcastReceiver in onCreate. The flag written next makes the next
        // MASG_NEWS interaction, after a restart, show the settings dot again.
        unregisterReceiver(mBroadcastReceiver);
        SharedPreferences share = getSharedPreferences("LOGIN", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = share.edit();
        edit.putBoolean(HAVE_INFORMATION, true);
        edit.apply();
        Log.e(TAG, "onDestroy: ");
    }

    /**
     * Selects b and clears the other buttons. Passing a button that is not in the list clears all
     * three.
     */
    private void selectButton(Button b) {
        for (Button btn : mButtonList) {
            if (b == btn) {
                btn.setSelected(true);
            } else {
                btn.setSelected(false);
            }
        }
    }

    /**
     * Returns the first visible fragment in the manager's list order. It returns null when there
     * are no fragments or none is visible.
     */
    private Fragment getVisibleFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager != null) {
            List<Fragment> fragments = fragmentManager.getFragments();
            if (fragments != null) {
                for (Fragment fragment : fragments) {
                    if (fragment != null && fragment.isVisible())
                        return fragment;
                }
            }
        }
        return null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu and back keys are handled here; every other key goes to the default handling.
        // The menu opens only when the visible fragment's toString, which starts with its class
        // name, names neither login nor register.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            Fragment f = getVisibleFragment();
            if (f != null && !f.toString().contains("LoginFragment") && !f.toString().contains("RegisterFragment")) {
                super.openOptionsMenu();
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back goes to onBackPressed and so to the installed listener; returning true marks
            // the key as handled either way.
            onBackPressed();
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * apply updates the in-memory preferences at once, so showDialog is already true when onLogout
     * restarts the activity and the new instance reads LOGIN.
     */
    public void showLogoutDialog() {
        SharedPreferences share = getSharedPreferences("LOGIN", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = share.edit();
        edit.putBoolean("showDialog", true);
        edit.apply();
        onLogout();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears the saved password and the auto-login and visitor flags in LOGIN, then restarts the
     * activity with no credentials held.
     */
    public void onLogout() {
        SharedPreferences share = getSharedPreferences("LOGIN", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = share.edit();
        edit.putString("Password", "");
        edit.putBoolean("AutoLogin", false);
        edit.putBoolean("IsVisitor", false);
        edit.apply();
        // The same intent starts the new instance after this one finishes, without the token
        // bundle it may carry, and the token and id held for all instances are dropped.
        Intent intent = getIntent();
        intent.removeExtra("bundle");
        mToken = null;
        mUniqueId = null;
        finish();
        startActivity(intent);
    }

    @Override
    public void onFragmentInteraction(Fragment f, Uri uri) {
        // The path must be non-null, because a switch on a null string throws
        // NullPointerException. Paths that match no case are ignored.
        String path = uri.getPath();
        switch (path) {
            // Only registration goes on to build the tab fragments, through onRegister. The two
            // login paths below only store token and id; the tabs follow when onLoginOK or
            // onVisitorLoginOk is called.
            case "/register": {
                String tk = uri.getQueryParameter("token");
                String uuid = uri.getQueryParameter("id");
                mToken = tk;
                mUniqueId = uuid;
                onRegister();
                break;
            }
            case "/login": {
                String tk = uri.getQueryParameter("token");
                String uuid = uri.getQueryParameter("id");
                mToken = tk;
                mUniqueId = uuid;
                break;
            }
            case "/loginVisitor": {
                String tk = uri.getQueryParameter("token");
                String uuid = uri.getQueryParameter("id");
                mToken = tk;
                mUniqueId = uuid;
                break;
            }
            // Matched exactly, without a leading slash. The dot appears only while
            // HAVE_INFORMATION is true, that is, after an onDestroy and before the next settings
            // tab click.
            case "MASG_NEWS": {
                if (isHaveFeedbackInformation()) {
                    settingTag.setVisibility(View.VISIBLE);
                }
                break;
            }
            // Shows the dot with no flag check. Opening the settings tab hides it again.
            case "/app/latest":
                settingTag.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Same steps as onLoginOK: it records the account with the analytics agent, then builds or
     * shows the tab fragments.
     */
    public void onVisitorLoginOk() {
        MobclickAgent.onProfileSignIn(CosyLinApp.getAccount());
        initMainFragment();
    }

    public void onLoginOK() {
        MobclickAgent.onProfileSignIn(CosyLinApp.getAccount());
        initMainFragment();
    }

    /**
     * Hides everything, puts the three tab fragments in place, starts listening for messages,
     * loads unread ones with the static token and id, and resolves the second server's host on a
     * background thread.
     */
    private void initMainFragment() {
        Log.e(TAG, "initMainFragment");
        prevHideAllFragments();
        // Each tab fragment is looked up by tag first, so a second call reuses the existing ones.
        // Here only the message and setting fragments are created; the main one is created in the
        // branch below.
        Fragment mMainFragment = getSupportFragmentManager().findFragmentByTag(MAIN_FRAGMENT_TAG);
        Fragment mFragmentMsg = getSupportFragmentManager().findFragmentByTag(MSG_FRAGMENT_TAG);
        if (mFragmentMsg == null) {
            mFragmentMsg = MsgFragment.newInstance();
        }
        Fragment mFragmentSetting = getSupportFragmentManager().findFragmentByTag(SETTING_FRAGMENT_TAG);
        if (mFragmentSetting == null) {
            mFragmentSetting = SettingFragment.newInstance();
        }
        if (mMainFragment == null) {
            mMainFragment = MainFragment.newInstance(this);
            try {
                // replace first removes every fragment already in the container, such as the login
                // screen. The tab fragments are then added, with the main one shown and the other
                // two hidden. The main one is shown last: each fragment is set up at its show or
                // hide, and the hidden ones give up the back key, which the main one then takes.
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.container, mFragmentMsg, MSG_FRAGMENT_TAG)
                        .add(R.id.container, mFragmentSetting, SETTING_FRAGMENT_TAG)
                        .add(R.id.container, mMainFragment, MAIN_FRAGMENT_TAG)
                        .hide(mFragmentMsg)
                        .hide(mFragmentSetting)
                        .show(mMainFragment)
                        .commit();
            } catch (IllegalStateException e) {
                // A commit after the state has been saved throws IllegalStateException. It is
                // caught and logged, and the fragments stay as they were.
                e.printStackTrace();
            }
        } else {
            try {
                // The tab fragments are still added (a second login in this activity): only show.
                getSupportFragmentManager()
                        .beginTransaction()
                        .show(mMainFragment)
                        .hide(mFragmentMsg)
                        .hide(mFragmentSetting)
                        .commit();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        // When the manager exists, this activity starts listening, and unread messages are fetched
        // with the token and id that must already be set before this call.
        if (MsgManager.instance() != null) {
            MsgManager.instance().addListener(this);
            MsgManager.instance().loadUnreadMsgFromServer(mToken, mUniqueId);
        }
        // A host lookup blocks on the network, which Android does not allow on the main thread, so
        // it runs on a plain thread. On UnknownHostException nothing is stored in CosyLinApp.
        new Thread() {
            public void run() {
                try {
                    InetAddress addr = InetAddress.getByName(getString(R.string.server2_host_name));
                    if (addr != null) {
                        Log.e(TAG, "onLoginOK:  server2 Ip Address : " + addr.getHostAddress());
                        CosyLinApp.setServer2IpAddress(addr.getHostAddress());
                    }
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Registration needs nothing beyond what sign-in does, so it reuses onLoginOK.
     */
    private void onRegister() {
        onLoginOK();
    }

    /**
     * Instance getter for the static token, so every instance returns the same value.
     */
    public String getToken() {
        return mToken;
    }

    public static void setToken(String tk) {
        mToken = tk;
    }

    public String getUniqueId() {
        return mUniqueId;
    }

    /**
     * The tab clicks only switch fragments. This method does not change which button is selected;
     * selectTab does that.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_btn_setting:
                // The settings tab hides the dot and clears its stored flag before showing the
                // screen, so the dot stays off until a later onDestroy or update news.
                goneSettingTag();
                setFeedbackInformationSharedPreferences();
                showSettingFragment();
                break;
            case R.id.tab_btn_device:
                showMainFragment();
                break;
            case R.id.tab_btn_message:
                showMsgFragment();
                break;
        }
    }

    /**
     * Defaults to true, so the flag counts as set until a settings tab click writes false.
     */
    private boolean isHaveFeedbackInformation() {
        SharedPreferences share = getSharedPreferences("LOGIN", Context.MODE_PRIVATE);
        return share.getBoolean(HAVE_INFORMATION, true);
    }

    private void setFeedbackInformationSharedPreferences() {
        SharedPreferences share = getSharedPreferences("LOGIN", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = share.edit();
        edit.putBoolean(HAVE_INFORMATION, false);
        edit.apply();
    }

    private void goneSettingTag() {
        settingTag.setVisibility(View.GONE);
    }

    /**
     * Hides every fragment in one transaction, so the caller's next transaction can show a single
     * screen. A null entry ends the method before commit, which hides nothing; an empty or missing
     * list does nothing. A commit after the state has been saved throws IllegalStateException,
     * which is logged so the caller still runs its own transaction.
     */
    private void prevHideAllFragments() {
        List<Fragment> fl = getSupportFragmentManager().getFragments();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        if (ft != null && fl != null && !fl.isEmpty()) {
            for (Fragment f : fl) {
                if (f != null) {
                    ft.hide(f);
                } else {
                    return;
                }
            }
            try {
                ft.commit();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Two commits run in order: the hide from prevHideAllFragments, then this add or show. Unlike
     * initMainFragment, this creates only the main fragment and leaves the message and setting
     * fragments alone.
     */
    public void showMainFragment() {
        prevHideAllFragments();
        Fragment mMainFragment = getSupportFragmentManager().findFragmentByTag(MAIN_FRAGMENT_TAG);
        if (mMainFragment == null) {
            mMainFragment = MainFragment.newInstance(this);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, mMainFragment, MAIN_FRAGMENT_TAG)
                    .show(mMainFragment)
                    .commit();
        } else {
            getSupportFragmentManager()
                    .beginTransaction()
                    .show(mMainFragment)
                    .commit();
        }
    }

    /**
     * Like showMainFragment, but also hides the message and setting fragments in the same
     * transaction, and reloads the list, first waiting for Wi-Fi when asked.
     */
    public void showMainFragmentAndReloadData(boolean isWaitWifiConnect) {
        prevHideAllFragments();
        Fragment mMainFragment = getSupportFragmentManager().findFragmentByTag(MAIN_FRAGMENT_TAG);
        Fragment mFragmentMsg = getSupportFragmentManager().findFragmentByTag(MSG_FRAGMENT_TAG);
        Fragment mFragmentSetting = getSupportFragmentManager().findFragmentByTag(SETTING_FRAGMENT_TAG);
        if (mFragmentMsg == null) {
            mFragmentMsg = MsgFragment.newInstance();
        }
        if (mFragmentSetting == null) {
            mFragmentSetting = SettingFragment.newInstance();
        }
        if (mMainFragment == null) {
            mMainFragment = MainFragment.newInstance(this);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, mMainFragment, MAIN_FRAGMENT_TAG)
                    .show(mMainFragment)
                    .hide(mFragmentMsg)
                    .hide(mFragmentSetting)
                    .commit();
        } else {
            getSupportFragmentManager()
                    .beginTransaction()
                    .show(mMainFragment)
                    .hide(mFragmentMsg)
                    .hide(mFragmentSetting)
                    .commit();
            ((MainFragment) mMainFragment).reloadDevice(isWaitWifiConnect);
        }
    }

    /**
     * Same pattern as showMainFragment for the message tab: created and added on first use, and
     * shown again afterwards.
     */
    public void showMsgFragment() {
        prevHideAllFragments();
        Fragment mFragmentMsg = getSupportFragmentManager().findFragmentByTag(MSG_FRAGMENT_TAG);
        if (mFragmentMsg == null) {
            mFragmentMsg = MsgFragment.newInstance();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, mFragmentMsg, MSG_FRAGMENT_TAG)
                    .show(mFragmentMsg)
                    .commit();
        } else {
            getSupportFragmentManager()
                    .beginTransaction()
                    .show(mFragmentMsg)
                    .commit();
        }
    }

    /**
     * Hides everything and shows the message fragment in one transaction, instead of calling
     * prevHideAllFragments first. A new message fragment is added in the same transaction. Reached
     * from onNewIntent, so it commits allowing state loss, as showEventFragmentWithNotifyOpen does.
     */
    private void showMsgFragmentWithNotifyOpen() {
        Fragment mFragmentMsg = getSupportFragmentManager().findFragmentByTag(MSG_FRAGMENT_TAG);
        if (mFragmentMsg == null) {
            mFragmentMsg = MsgFragment.newInstance();
        }
        List<Fragment> fl = getSupportFragmentManager().getFragments();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (Fragment f : fl) {
            ft.hide(f);
        }
        // The fragment may be new or already added. Adding it only when isAdded is false keeps a
        // single instance under the tag.
        if (!mFragmentMsg.isAdded()) {
            ft.add(R.id.container, mFragmentMsg, MSG_FRAGMENT_TAG);
        }
        ft.show(mFragmentMsg).commitAllowingStateLoss();
    }

    /**
     * The settings tab keeps one instance. Re-showing it leaves its earlier state as it was,
     * because hidden fragments are not destroyed.
     */
    public void showSettingFragment() {
        prevHideAllFragments();
        Fragment mFragmentSetting = getSupportFragmentManager().findFragmentByTag(SETTING_FRAGMENT_TAG);
        if (mFragmentSetting == null) {
            mFragmentSetting = SettingFragment.newInstance();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, mFragmentSetting, SETTING_FRAGMENT_TAG)
                    .show(mFragmentSetting)
                    .commit();
        } else {
            getSupportFragmentManager()
                    .beginTransaction()
                    .show(mFragmentSetting)
                    .commit();
        }
    }

    /**
     * Created on the first call and shown again on later ones, with whatever state it kept while
     * it was hidden.
     */
    public void showFAQFragment() {
        prevHideAllFragments();
        Fragment faqFragment = getSupportFragmentManager().findFragmentByTag(FAQ_FRAGMENT_TAG);
        if (faqFragment == null) {
            FAQFragment fragment = FAQFragment.newInstance();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, fragment, FAQ_FRAGMENT_TAG)
                    .show(fragment)
                    .commit();
        } else {
            getSupportFragmentManager()
                    .beginTransaction()
                    .show(faqFragment)
                    .commit();
        }
    }

    public void showAboutFragment() {
        prevHideAllFragments();
        Fragment aboutFragment = getSupportFragmentManager().findFragmentByTag(ABOUT_FRAGMENT_TAG);
        if (aboutFragment == null) {
            AboutFragment fragment = AboutFragment.newInstance();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, fragment, ABOUT_FRAGMENT_TAG)
                    .show(fragment)
                    .commit();
        } else {
            getSupportFragmentManager()
                    .beginTransaction()
                    .show(aboutFragment)
                    .commit();
        }
    }

    /**
     * A second call shows the hidden instance that already exists rather than creating a fresh
     * one.
     */
    public void showAlexaFragment() {
        prevHideAllFragments();
        Fragment alexaFragment = getSupportFragmentManager().findFragmentByTag(ALEXA_FRAGMENT_TAG);
        if (alexaFragment == null) {
            AlexaFragment fragment = AlexaFragment.newInstance();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, fragment, ALEXA_FRAGMENT_TAG)
                    .show(fragment)
                    .commit();
        } else {
            getSupportFragmentManager()
                    .beginTransaction()
                    .show(alexaFragment)
                    .commit();
        }
    }

    public void showGoogleHomeFragment() {
        prevHideAllFragments();
        Fragment googleHomeFragment = getSupportFragmentManager().findFragmentByTag(GOOGLE_HOME_FRAGMENT_TAG);
        if (googleHomeFragment == null) {
            GoogleHomeFragment fragment = GoogleHomeFragment.newInstance();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, fragment, GOOGLE_HOME_FRAGMENT_TAG)
                    .show(fragment)
                    .commit();
        } else {
            getSupportFragmentManager()
                    .beginTransaction()
                    .show(googleHomeFragment)
                    .commit();
        }
    }

    /**
     * The factory receives the activity. On later calls the existing fragment is shown unchanged,
     * with no new arguments.
     */
    public void showEmailFragment() {
        prevHideAllFragments();
        Fragment showEmailFragment = getSupportFragmentManager().findFragmentByTag(SHOW_EMAIL_FRAGMENT);
        if (showEmailFragment == null) {
            EmailFragment fragment = EmailFragment.newInstance(this);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, fragment, SHOW_EMAIL_FRAGMENT)
                    .show(fragment)
                    .commit();
        } else {
            getSupportFragmentManager()
                    .beginTransaction()
                    .show(showEmailFragment)
                    .commit();
        }
    }

    public void showBindEmailFragment() {
        prevHideAllFragments();
        Fragment bingEmailFragment = getSupportFragmentManager().findFragmentByTag(BIND_EMAIL_FRAGMENT);
        if (bingEmailFragment == null) {
            BingEmailFragment fragment = BingEmailFragment.newInstance(this);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, fragment, BIND_EMAIL_FRAGMENT)
                    .show(fragment)
                    .commit();
        } else {
            getSupportFragmentManager()
                    .beginTransaction()
                    .show(bingEmailFragment)
                    .commit();
        }
    }

    public void showChangPasswordFragment() {
        prevHideAllFragments();
        Fragment changPasswordFragment = getSupportFragmentManager().findFragmentByTag(CHANG_PASSWORD_FRAGMENT);
        if (changPasswordFragment == null) {
            ChangPasswordFragment fragment = ChangPasswordFragment.newInstance(this);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, fragment, CHANG_PASSWORD_FRAGMENT)
                    .show(fragment)
                    .commit();
        } else {
            getSupportFragmentManager()
                    .beginTransaction()
                    .show(changPasswordFragment)
                    .commit();
        }
    }

    public void showMyAccountNewsFragment() {
        prevHideAllFragments();
        Fragment myAccountNewsFragment = getSupportFragmentManager().findFragmentByTag(MY_ACCOUNT_NEWS);
        if (myAccountNewsFragment == null) {
            MyAccountNewsFragment fragment = MyAccountNewsFragment.newInstance(this);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, fragment, MY_ACCOUNT_NEWS)
                    .show(fragment)
                    .commit();
        } else {
            getSupportFragmentManager()
                    .beginTransaction()
                    .show(myAccountNewsFragment)
                    .commit();
        }
    }

    /**
     * The security-code screen is kept under BING_EMAIL_CODE_FRAGMENT, so any other lookup for it
     * has to use that same tag.
     */
    public void showSecurityCodeFragment() {
        prevHideAllFragments();
        Fragment securityCodeFragment = getSupportFragmentManager().findFragmentByTag(BING_EMAIL_CODE_FRAGMENT);
        if (securityCodeFragment == null) {
            ShowSecurityCodeFragment fragment = ShowSecurityCodeFragment.newInstance(this);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, fragment, BING_EMAIL_CODE_FRAGMENT)
                    .show(fragment)
                    .commit();
        } else {
            getSupportFragmentManager()
                    .beginTransaction()
                    .show(securityCodeFragment)
                    .commit();
        }
    }


    /**
     * The slide-in animation applies only when the fragment is first added; showing an existing
     * one has no animation.
     */
    public void showLoginFragment() {
        prevHideAllFragments();
        Fragment loginFragment = getSupportFragmentManager().findFragmentByTag(LOGIN_FRAGMENT_TAG);
        if (loginFragment == null) {
            LoginFragment fragment = LoginFragment.newInstance(this);
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.slide_left_in, 0)
                    .add(R.id.container, fragment, LOGIN_FRAGMENT_TAG)
                    .show(fragment)
                    .commit();
        } else {
            getSupportFragmentManager()
                    .beginTransaction()
                    .show(loginFragment)
                    .commit();
        }
    }

    /**
     * Still works the usual way: add on first use, show afterwards.
     */
    @Deprecated
    public void showRegisterFragment() {
        prevHideAllFragments();
        Fragment registerFragment = getSupportFragmentManager().findFragmentByTag(REGISTER_FRAGMENT_TAG);
        if (registerFragment == null) {
            RegisterFragment fragment = RegisterFragment.newInstance();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, fragment, REGISTER_FRAGMENT_TAG)
                    .show(fragment)
                    .commit();
        } else {
            getSupportFragmentManager()
                    .beginTransaction()
                    .show(registerFragment)
                    .commit();
        }
    }

    /**
     * A new fragment gets devId through its factory. An existing one is pointed at devId before it
     * is shown, so it displays the device just chosen and not the previous one.
     */
    public void showDeviceFragment(String devId) {
        prevHideAllFragments();
        Fragment fragmentDevice = getSupportFragmentManager().findFragmentByTag(DEVICE_FRAGMENT_TAG);
        if (fragmentDevice == null) {
            DeviceFragment fragment = DeviceFragment.newInstance(devId);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, fragment, DEVICE_FRAGMENT_TAG)
                    .show(fragment)
                    .commit();
        } else {
            ((DeviceFragment) fragmentDevice).updateDevice(devId);
            getSupportFragmentManager()
                    .beginTransaction()
                    .show(fragmentDevice)
                    .commit();
            Log.e(TAG, "showDeviceFragment: fragmentDevice != null");
        }
    }

    /**
     * Returns the Main data of the tagged main fragment. When that fragment is not added, a fresh
     * instance that was never added is asked instead.
     */
    public Main getMain() {
        Fragment mMainFragment = getSupportFragmentManager().findFragmentByTag(MAIN_FRAGMENT_TAG);
        if (mMainFragment == null) {
            mMainFragment = MainFragment.newInstance(this);
        }
        return ((MainFragment) mMainFragment).getMain();
    }

    /**
     * homeWifiSSID must be non-null. An SSID containing "ESP_" only shows the error prompt, and no
     * screen changes. In both other branches the config checkbox is reset to false.
     */
    public void showDeviceCfgFragmentWithParameters(String homeWifiSSID, String homeWifiBSSID, String wifiCapabilities, boolean isSelectWifi) {
        if (homeWifiSSID.contains("ESP_")) {
            UIHelper.promptError(this, getString(R.string.ERR_NEED_JOIN_HOME_WIFI_FIRST));
        } else {
            prevHideAllFragments();
            Fragment deviceConfigFragment = getSupportFragmentManager().findFragmentByTag(DEVICE_CONFIG_FRAGMENT_TAG);
            if (deviceConfigFragment == null) {
                Log.e(TAG, "showDeviceCfgFragmentWithParameters: null");
                DeviceConfigFragment fragment = DeviceConfigFragment.newInstance();
                fragment.saveWifiParameters(homeWifiSSID, homeWifiBSSID, wifiCapabilities, isSelectWifi);
                fragment.refreshUI();
                fragment.changeCheckBoxStatus(false);
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.container, fragment, DEVICE_CONFIG_FRAGMENT_TAG)
                        .show(fragment)
                        .commit();
            } else {
                Log.e(TAG, "showDeviceCfgFragmentWithParameters: not null");
                ((DeviceConfigFragment) deviceConfigFragment).changeCheckBoxStatus(false);
                // On an existing fragment, an empty SSID keeps the Wi-Fi parameters it already
                // had. For example, a call with "" only resets the checkbox and shows the screen,
                // while a new fragment stores the parameters even when they are empty.
                if (!homeWifiSSID.equals("")) {
                    ((DeviceConfigFragment) deviceConfigFragment).saveWifiParameters(homeWifiSSID, homeWifiBSSID, wifiCapabilities, isSelectWifi);
                    ((DeviceConfigFragment) deviceConfigFragment).refreshUI();
                }
                getSupportFragmentManager()
                        .beginTransaction()
                        .show(deviceConfigFragment)
                        .commit();
            }
        }
    }

    /**
     * Plain screen: added once and shown again on later calls.
     */
    public void showSelectWifiFragment() {
        prevHideAllFragments();
        Fragment selectWifiFragment = getSupportFragmentManager().findFragmentByTag(SHOW_SELECT_WIFI_FRAGMENT_TAG);
        if (selectWifiFragment == null) {
            SelectWifiFragment fragment = SelectWifiFragment.newInstance();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, fragment, SHOW_SELECT_WIFI_FRAGMENT_TAG)
                    .show(fragment)
                    .commit();
        } else {
            getSupportFragmentManager()
                    .beginTransaction()
                    .show(selectWifiFragment)
                    .commit();
        }
    }

    /**
     * An existing fragment is switched to devId before it is shown.
     */
    public void showDeviceInfoFragment(String devId) {
        prevHideAllFragments();
        Fragment deviceInfoFragment = getSupportFragmentManager().findFragmentByTag(DEVICE_INFO_FRAGMENT_TAG);
        if (deviceInfoFragment == null) {
            DeviceInfoFragment fragment = DeviceInfoFragment.newInstance(devId);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, fragment, DEVICE_INFO_FRAGMENT_TAG)
                    .show(fragment)
                    .commit();
        } else {
            ((DeviceInfoFragment) deviceInfoFragment).updateDeviceInfo(devId);
            getSupportFragmentManager()
                    .beginTransaction()
                    .show(deviceInfoFragment)
                    .commit();
        }
    }

    /**
     * The countdown screen is kept under DEVICE_BIND_TIMER_FRAGMENT_TAG; an existing one receives
     * the new device id before it is shown.
     */
    public void showDeviceBindTimerFragment(String devId) {
        prevHideAllFragments();
        Fragment deviceBindTimerFragment = getSupportFragmentManager().findFragmentByTag(DEVICE_BIND_TIMER_FRAGMENT_TAG);
        if (deviceBindTimerFragment == null) {
            DeviceCountDownFragment fragment = DeviceCountDownFragment.newInstance(devId);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, fragment, DEVICE_BIND_TIMER_FRAGMENT_TAG)
                    .show(fragment)
                    .commit();
        } else {
            ((DeviceCountDownFragment) deviceBindTimerFragment).updateDeviceInfo(devId);
            getSupportFragmentManager()
                    .beginTransaction()
                    .show(deviceBindTimerFragment)
                    .commit();
        }
    }

    /**
     * An existing edit fragment receives the new device id through setDevId before it is shown.
     */
    public void showEditDevFragment(String devId) {
        prevHideAllFragments();
        Fragment editDevFragment = getSupportFragmentManager().findFragmentByTag(EDIT_DEV_FRAGMENT_TAG);
        if (editDevFragment == null) {
            EditDevFragment fragment = EditDevFragment.newInstance(devId);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, fragment, EDIT_DEV_FRAGMENT_TAG)
                    .show(fragment)
                    .commit();
        } else {
            ((EditDevFragment) editDevFragment).setDevId(devId);
            getSupportFragmentManager()
                    .beginTransaction()
                    .show(editDevFragment)
                    .commit();
        }
    }


    public void showConfigGuideFragment() {
        prevHideAllFragments();
        Fragment showConfigGuideFragment = getSupportFragmentManager().findFragmentByTag(SHOW_CONFIG_GUIDE_FRAGMENT_TAG);
        if (showConfigGuideFragment == null) {
            ShowConfigGuideFragment fragment = ShowConfigGuideFragment.newInstance();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, fragment, SHOW_CONFIG_GUIDE_FRAGMENT_TAG)
                    .show(fragment)
                    .commit();
        } else {
            getSupportFragmentManager()
                    .beginTransaction()
                    .show(showConfigGuideFragment)
                    .commit();
        }
    }

    /**
     * Plain screen with no arguments: created once, shown afterwards.
     */
    public void showMeasureFragment() {
        prevHideAllFragments();
        Fragment fragmentMeasureRefine = getSupportFragmentManager().findFragmentByTag(MEASURE_REFINE_FRAGMENT_TAG);
        if (fragmentMeasureRefine == null) {
            MeasureRefineFragment fragment = MeasureRefineFragment.newInstance();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, fragment, MEASURE_REFINE_FRAGMENT_TAG)
                    .show(fragment)
                    .commit();
        } else {
            getSupportFragmentManager()
                    .beginTransaction()
                    .show(fragmentMeasureRefine)
                    .commit();
        }
    }


    /**
     * A new fragment gets the device id through its factory, an existing one through setDevId.
     */
    public void showRegularTaskFragment(String deviceId) {
        prevHideAllFragments();
        Fragment regularTaskFragment = getSupportFragmentManager().findFragmentByTag(REGULAR_TASK_FRAGMENT_TAG);
        if (regularTaskFragment == null) {
            RegularTaskFragment fragment = RegularTaskFragment.newInstance(deviceId);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, fragment, REGULAR_TASK_FRAGMENT_TAG)
                    .show(fragment)
                    .commit();
        } else {
            ((RegularTaskFragment) regularTaskFragment).setDevId(deviceId);
            getSupportFragmentManager()
                    .beginTransaction()
                    .show(regularTaskFragment)
                    .commit();
        }
    }

    /**
     * Shares REGULAR_TASK_ADD_FRAGMENT_TAG with editRegularTask, so one fragment instance serves
     * both adding and editing.
     */
    public void showRegularTaskAddFragment(String deviceId) {
        prevHideAllFragments();
        Fragment regularTaskAddFragment = getSupportFragmentManager().findFragmentByTag(REGULAR_TASK_ADD_FRAGMENT_TAG);
        if (regularTaskAddFragment == null) {
            RegularTaskEditFragment fragment = RegularTaskEditFragment.newInstance(deviceId);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, fragment, REGULAR_TASK_ADD_FRAGMENT_TAG)
                    .show(fragment)
                    .commit();
        } else {
            ((RegularTaskEditFragment) regularTaskAddFragment).setDevId(deviceId);
            getSupportFragmentManager()
                    .beginTransaction()
                    .show(regularTaskAddFragment)
                    .commit();
        }
    }

    /**
     * Plain screen: created on first use and shown again afterwards.
     */
    public void showRemindBingEmailFragment() {
        prevHideAllFragments();
        Fragment fragmentRemindBingEmail = getSupportFragmentManager().findFragmentByTag(REMIND_BING_EMAIL_FRAGMENT_TAG);
        if (fragmentRemindBingEmail == null) {
            RemindBingEmailFragment fragment = RemindBingEmailFragment.newInstance();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, fragment, REMIND_BING_EMAIL_FRAGMENT_TAG)
                    .show(fragment)
                    .commit();
        } else {
            getSupportFragmentManager()
                    .beginTransaction()
                    .show(fragmentRemindBingEmail)
                    .commit();
        }
    }

    // For editing
    public void editRegularTask(RegularTask task, String deviceId) {
        // A new fragment is built from task and device by its own factory; an existing one under
        // the shared tag receives both through setParams.
        prevHideAllFragments();
        Fragment editFragment = getSupportFragmentManager().findFragmentByTag(REGULAR_TASK_ADD_FRAGMENT_TAG);
        if (editFragment == null) {
            RegularTaskEditFragment fragment = RegularTaskEditFragment.newRegularTaskEditFragment(task, deviceId);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, fragment, REGULAR_TASK_ADD_FRAGMENT_TAG)
                    .show(fragment)
                    .commit();
        } else {
            ((RegularTaskEditFragment) editFragment).setParams(task, deviceId);
            getSupportFragmentManager()
                    .beginTransaction()
                    .show(editFragment)
                    .commit();
        }
    }

    /**
     * The delay-task counterpart of editRegularTask. It shares DELAY_TASK_ADD_FRAGMENT_TAG with
     * showDelayTaskAddFragment, so adding and editing use one instance.
     */
    public void editDelayTask(DelayTask task, String deviceId) {
        prevHideAllFragments();
        Fragment editFragment = getSupportFragmentManager().findFragmentByTag(DELAY_TASK_ADD_FRAGMENT_TAG);
        if (editFragment == null) {
            DelayTaskEditFragment fragment = DelayTaskEditFragment.newDelayTaskEditFragment(task, deviceId);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, fragment, DELAY_TASK_ADD_FRAGMENT_TAG)
                    .show(fragment)
                    .commit();
        } else {
            ((DelayTaskEditFragment) editFragment).setParams(task, deviceId);
            getSupportFragmentManager()
                    .beginTransaction()
                    .show(editFragment)
                    .commit();
        }
    }

    /**
     * An existing delay edit fragment only receives the device id here, through setDeviceId.
     */
    public void showDelayTaskAddFragment(String mDeviceId) {
        prevHideAllFragments();
        Fragment delayTaskAddFragment = getSupportFragmentManager().findFragmentByTag(DELAY_TASK_ADD_FRAGMENT_TAG);
        if (delayTaskAddFragment == null) {
            DelayTaskEditFragment fragment = DelayTaskEditFragment.newInstance(mDeviceId);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, fragment, DELAY_TASK_ADD_FRAGMENT_TAG)
                    .show(fragment)
                    .commit();
        } else {
            ((DelayTaskEditFragment) delayTaskAddFragment).setDeviceId(mDeviceId);
            getSupportFragmentManager()
                    .beginTransaction()
                    .show(delayTaskAddFragment)
                    .commit();
        }
    }

    /**
     * The delay task list for a device: an existing list is pointed at deviceId through setDevId.
     */
    public void showDelayTaskFragment(String deviceId) {
        prevHideAllFragments();
        Fragment delayTaskFragment = getSupportFragmentManager().findFragmentByTag(DELAY_TASK_FRAGMENT_TAG);
        if (delayTaskFragment == null) {
            DelayTaskFragment fragment = DelayTaskFragment.newInstance(deviceId);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, fragment, DELAY_TASK_FRAGMENT_TAG)
                    .show(fragment)
                    .commit();
        } else {
            ((DelayTaskFragment) delayTaskFragment).setDevId(deviceId);
            getSupportFragmentManager()
                    .beginTransaction()
                    .show(delayTaskFragment)
                    .commit();
        }
    }

    /**
     * The event list for a device, reached from the app's own screens; it uses plain commits.
     */
    public void showEventFragment(String deviceId) {
        prevHideAllFragments();
        Fragment eventFragment = getSupportFragmentManager().findFragmentByTag(EVENT_FRAGMENT_TAG);
        if (eventFragment == null) {
            EventFragment fragment = EventFragment.newInstance(deviceId);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, fragment, EVENT_FRAGMENT_TAG)
                    .show(fragment)
                    .commit();
        } else {
            ((EventFragment) eventFragment).setDevId(deviceId);
            getSupportFragmentManager()
                    .beginTransaction()
                    .show(eventFragment)
                    .commit();
        }
    }

    /**
     * Same as showEventFragment, except that its own transactions commit allowing state loss,
     * because it is reached from onNewIntent, which can run after the state has been saved. The
     * hide in prevHideAllFragments uses a plain commit, and a failure there is only logged.
     */
    private void showEventFragmentWithNotifyOpen(String deviceId) {
        prevHideAllFragments();
        Fragment eventFragment = getSupportFragmentManager().findFragmentByTag(EVENT_FRAGMENT_TAG);
        if (eventFragment == null) {
            EventFragment fragment = EventFragment.newInstance(deviceId);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, fragment, EVENT_FRAGMENT_TAG)
                    .show(fragment)
                    .commitAllowingStateLoss();
        } else {
            ((EventFragment) eventFragment).setDevId(deviceId);
            getSupportFragmentManager()
                    .beginTransaction()
                    .show(eventFragment)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * An existing power history screen is switched to deviceId before it is shown.
     */
    public void showPowerHistoryFragment(String deviceId) {
        prevHideAllFragments();
        Fragment powerHistoryFragment = getSupportFragmentManager().findFragmentByTag(POWER_HISTORY_FRAGMENT_TAG);
        if (powerHistoryFragment == null) {
            PowerHistoryFragment fragment = PowerHistoryFragment.newInstance(deviceId);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, fragment, POWER_HISTORY_FRAGMENT_TAG)
                    .show(fragment)
                    .commit();
        } else {
            ((PowerHistoryFragment) powerHistoryFragment).setDevId(deviceId);
            getSupportFragmentManager()
                    .beginTransaction()
                    .show(powerHistoryFragment)
                    .commit();
        }
    }

    /**
     * An existing trigger list is switched to deviceId before it is shown.
     */
    public void showTriggerFragment(String deviceId) {
        prevHideAllFragments();
        Fragment triggerFragment = getSupportFragmentManager().findFragmentByTag(TRIGGER_FRAGMENT_TAG);
        if (triggerFragment == null) {
            TriggerFragment fragment = TriggerFragment.newInstance(deviceId);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, fragment, TRIGGER_FRAGMENT_TAG)
                    .show(fragment)
                    .commit();
        } else {
            ((TriggerFragment) triggerFragment).setDevId(deviceId);
            getSupportFragmentManager()
                    .beginTransaction()
                    .show(triggerFragment)
                    .commit();
        }
    }


    /**
     * An existing trigger editor is switched to deviceId before it is shown.
     */
    public void showTriggerEditFragment(String deviceId) {
        prevHideAllFragments();
        Fragment triggerEditFragment = getSupportFragmentManager().findFragmentByTag(TRIGGER_EDIT_FRAGMENT_TAG);
        if (triggerEditFragment == null) {
            TriggerEditFragment fragment = TriggerEditFragment.newInstance(deviceId);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, fragment, TRIGGER_EDIT_FRAGMENT_TAG)
                    .show(fragment)
                    .commit();
        } else {
            ((TriggerEditFragment) triggerEditFragment).setDevId(deviceId);
            getSupportFragmentManager()
                    .beginTransaction()
                    .show(triggerEditFragment)
                    .commit();
        }
    }

    /**
     * The message is set before the fragment is added, so it is in place at first display; an
     * existing detail fragment receives the new message before it is shown.
     */
    public void showMsgDetailFragment(MsgManager.Msg msg) {
        prevHideAllFragments();
        Fragment msgDetailFragment = getSupportFragmentManager().findFragmentByTag(MSG_DETAIL_FRAGMENT_TAG);
        if (msgDetailFragment == null) {
            MsgDetailFragment fragment = MsgDetailFragment.newInstance();
            fragment.setMsg(msg);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, fragment, MSG_DETAIL_FRAGMENT_TAG)
                    .show(fragment)
                    .commit();
        } else {
            ((MsgDetailFragment) msgDetailFragment).setMsg(msg);
            getSupportFragmentManager()
                    .beginTransaction()
                    .show(msgDetailFragment)
                    .commit();
        }
    }

    /**
     * Maps OPEN_DEVICE_FRAGMENT (1), OPEN_MESSAGE_FRAGMENT (2) and OPEN_SETTING_FRAGMENT (3) to
     * their buttons. Any other value leaves the selection unchanged, but the bar is still shown.
     */
    public void selectTab(int fragment) {
        switch (fragment) {
            case MainActivity.OPEN_DEVICE_FRAGMENT:
                selectButton(mTabDeviceBtn);
                break;
            case MainActivity.OPEN_MESSAGE_FRAGMENT:
                selectButton(mTabMessageBtn);
                break;
            case MainActivity.OPEN_SETTING_FRAGMENT:
                selectButton(mTabSettingBtn);
                break;
        }
        showTab();
    }

    public void hideTab() {
        mTabBarView.setVisibility(View.GONE);
    }

    /**
     * Measured height of the tab bar; 0 means it has not been measured yet.
     */
    private int bottomBarHeight = 0;

    /**
     * On the first call the height is 0, so the icons are set only in the pre-draw callback, once,
     * through initButtons. On later calls the recorded height lets the icons be reset right away,
     * so they match the new selection. The listener returns true so drawing goes on, and each call
     * registers another listener.
     */
    public void showTab() {
        mTabBarView.setVisibility(View.VISIBLE);
        // 已知高度时直接调整按钮图标
        if (bottomBarHeight != 0) {
            reSizeButtonImage(bottomBarHeight);
        }
        Log.e(TAG, "showTab bottomBar hight is: " + bottomBarHeight);
        ViewTreeObserver vto = mTabBarView.getViewTreeObserver();
        vto.addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        int height = mTabBarView.getMeasuredHeight();
                        bottomBarHeight = height;
                        initButtons(height);
                        return true;
                    }
                });
    }


    @Override
    public void onBackPressed() {
        // Does not call super, so back never closes the activity by default; the installed
        // listener decides what happens.
        if (mBackPressedListener != null) {
            mBackPressedListener.onBack();
        }
    }

    public void setOnBackPressedListener(OnBackPressedListener listener) {
        mBackPressedListener = listener;
    }

    /**
     * Set by the first initButtons call so that later pre-draw passes do not reset the icons
     * again.
     */
    private boolean isInitButton = false;

    private void initButtons(final int h) {
        if (!isInitButton) {
            isInitButton = true;
            reSizeButtonImage(h);
        }
    }

    /**
     * h only acts as a gate: 0 or less changes nothing. Each button gets its selected or static
     * icon in the top slot, at the drawable's own size. The relative-drawable call needs API 17,
     * which the annotation states.
     */
    @TargetApi(17)
    private void reSizeButtonImage(final int h) {
        if (h > 0) {
            if (mTabDeviceBtn.isSelected()) {
                Drawable drawable = getResources().getDrawable(R.drawable.new_icon_home_selected);
                mTabDeviceBtn.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawable, null, null);
            } else {
                Drawable drawable = getResources().getDrawable(R.drawable.new_icon_home_static);
                mTabDeviceBtn.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawable, null, null);
            }

            if (mTabMessageBtn.isSelected()) {
                Drawable drawable = getResources().getDrawable(R.drawable.new_icon_notifications_selected);
                mTabMessageBtn.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawable, null, null);
            } else {
                Drawable drawable = getResources().getDrawable(R.drawable.new_icon_notifications_static);
                mTabMessageBtn.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawable, null, null);
            }

            if (mTabSettingBtn.isSelected()) {
                Drawable drawable = getResources().getDrawable(R.drawable.new_icon_me_selected);
                mTabSettingBtn.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawable, null, null);
            } else {
                Drawable drawable = getResources().getDrawable(R.drawable.new_icon_me_static);
                mTabSettingBtn.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawable, null, null);
            }
        }
    }

    /**
     * A locale change finishes the activity. The filter lists only that action, so getAction is
     * non-null here.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.intent.action.LOCALE_CHANGED")) {
                finish();
            }
        }
    };

    /**
     * The receiver lives as long as the activity, from onCreate to onDestroy.
     */
    public void registerBroadcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("android.intent.action.LOCALE_CHANGED");
        registerReceiver(mBroadcastReceiver, myIntentFilter);
    }

    /**
     * May still be null if push registration has not completed.
     */
    public String getDeviceToken() {
        return mDeviceToken;
    }

    /**
     * Joins the device model and OS release; for example, model "X1" with release "9" gives "X1
     * Android 9".
     */
    public String getAndroidVer() {
        String name;
        name = Build.MODEL + " Android " + android.os.Build.VERSION.RELEASE;
        return name;
    }

    /**
     * Returns "0" when the package lookup fails, or else the version code as a string.
     */
    public String getAppVersionCode() {
        int versionCode = 0;
        try {
            // 获取软件版本号，对应AndroidManifest.xml下android:versionCode
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return String.valueOf(versionCode);
    }

    /**
     * Returns "" when the package lookup fails.
     */
    public String getAppVer() {
        String versionName = "";
        try {
            // 获取软件版本名
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Opens the feedback screen, logs the unread feedback count asynchronously, and attaches the
     * signed-in account under the key "Account".
     */
    public void showFeedbackActivity() {
        FeedbackAPI.openFeedbackActivity();
        FeedbackAPI.getFeedbackUnreadCount(new IUnreadCountCallback() {
            @Override
            public void onSuccess(int i) {
                Log.e(TAG, "onSuccess: unread message count is : " + i);
            }

            @Override
            public void onError(int i, String s) {
                Log.e(TAG, "getFeedbackUnreadCount onError :" + s);
            }
        });

        JSONObject extInfo = new JSONObject();
        try {
            extInfo.put(KEY_UMENG_CONTACT_INFO_ACCOUNT_TEXT, CosyLinApp.getAccount());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        FeedbackAPI.setAppExtInfo(extInfo);
    }

    /**
     * Map keys added to analytics events: the reason of a single event and the account that every
     * event carries.
     */
    public static final String KEY_UMENG_EVENT_REASON = "Reason";
    public static final String KEY_UMENG_CONTACT_INFO_ACCOUNT_TEXT = "Account";

    public static final String KEY_UMENG_EVT_CREATE_PLAN_FAILED = "CreatePlanError";
    public static final String KEY_UMENG_EVT_CREATE_PLAN_SUCCESS = "CreatePlanSuccess";

    /**
     * Sends one event with the shared contact map. A reason such as "timeout" is added as Reason
     * for this event only and removed afterwards, so later events carry only the account. A null
     * reason sends the account alone.
     */
    public void setUmengEvent(String eventName, String reason) {

        Log.e(TAG, "setUmengEvent: " + eventName);
        Map<String, String> map = getMyUmengContact();
        if (reason != null)
            map.put(KEY_UMENG_EVENT_REASON, reason);

        MobclickAgent.onEvent(this, eventName, map);
        if (reason != null)
            map.remove(KEY_UMENG_EVENT_REASON);
    }

    /**
     * Built on first use with the account at that moment; later account changes do not update it.
     */
    public Map<String, String> getMyUmengContact() {
        if (myUmengContact == null) {
            myUmengContact = new HashMap<>();
            myUmengContact.put(KEY_UMENG_CONTACT_INFO_ACCOUNT_TEXT, CosyLinApp.getAccount());
        }
        return myUmengContact;
    }

    /**
     * Sets the checkbox of an existing device config fragment to true; when none exists, the call
     * is only logged.
     */
    public void back2ApnConfig() {
        Fragment deviceConfigFragment = getSupportFragmentManager().findFragmentByTag(DEVICE_CONFIG_FRAGMENT_TAG);
        if (deviceConfigFragment != null) {
            Log.e(TAG, "back2ApnConfig: deviceConfigFragment not null");
            ((DeviceConfigFragment) deviceConfigFragment).changeCheckBoxStatus(true);
        } else {
            Log.e(TAG, "back2ApnConfig: deviceConfigFragment is destroyed");
        }
    }

    /**
     * Sets the same checkbox to false, the opposite of back2ApnConfig.
     */
    public void back2SmartConfig() {
        Fragment deviceConfigFragment = getSupportFragmentManager().findFragmentByTag(DEVICE_CONFIG_FRAGMENT_TAG);
        if (deviceConfigFragment != null) {
            Log.e(TAG, "back2SmartConfig: deviceConfigFragment not null");
            ((DeviceConfigFragment) deviceConfigFragment).changeCheckBoxStatus(false);
        } else {
            Log.e(TAG, "back2SmartConfig: deviceConfigFragment is destroyed");
        }
    }

    /**
     * Request code 1; onActivityResult maps result 1 to back2ApnConfig and result 2 to
     * back2SmartConfig.
     */
    public void showApnFirstGuideView() {
        Intent intent = new Intent(MainActivity.this, GuideActivity.class);
        intent.putExtra("command", "showApnFirstGuideView");
        startActivityForResult(intent, 1);
    }

    /**
     * Request code 2; a result of 2 opens the login screen.
     */
    public void showAppGuideActivity() {
        Intent intent = new Intent(MainActivity.this, AppGuideActivity.class);
        startActivityForResult(intent, 2);
    }

    /**
     * Request code 3. The fragment is stored first so onActivityResult can give the picture back
     * to it.
     */
    public void getImage(EditDevFragment editDevFragment) {
        mEditDevFragment = editDevFragment;
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 3);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatches on the request codes set by showApnFirstGuideView (1), showAppGuideActivity
        // (2) and getImage (3).
        Log.e(TAG, "onActivityResult: requestCode : " + requestCode + ", resultCode : " + resultCode);
        if (requestCode == 1) {/*连接Wifi*/
            // Result 1 counts only when GuideActivity's connection check also passes; otherwise
            // nothing changes.
            if (resultCode == 1 && GuideActivity.isConnectESPWifi(this)) {
                back2ApnConfig();
            } else if (resultCode == 2) {
                back2SmartConfig();
            }
        } else if (requestCode == 2) {/*屏幕引导*/
            if (resultCode == 2) {
                showLoginFragment();
            }
        } else if (requestCode == 3) {/*选择图片*/
            // No data or no URI, as when the picker is cancelled, ends here before the token check
            // below.
            if (data == null) {
                return;
            }

            Uri currImageURI = data.getData();
            if (currImageURI == null) {
                return;
            }

            // The picture is decoded from a file path into a 103-by-103 thumbnail.
            // mEditDevFragment must have been set by getImage.
            String path = getRealPathFromURI(currImageURI);
            Bitmap bt = getImageThumbnail(path);

            mEditDevFragment.setImage(bt);
        }

        // A bundle carried by any result, from any request, replaces the static token and id.
        Bundle bundle;
        if (data != null && (bundle = data.getBundleExtra("bundle")) != null) {
            mToken = bundle.getString("token");
            mUniqueId = bundle.getString("uniqueId");
        }

    }

    private String getRealPathFromURI(Uri contentURI) {
        // With no cursor, the URI's own path is used, which fits file URIs. Otherwise the DATA
        // column of the first row gives the file path. A picked document without that column
        // falls back to the URI's path too, which decodes to no picture.
        Cursor cursor = getContentResolver().query(contentURI, null, null, null, null);
        if (cursor == null) {
            return contentURI.getPath();
        } else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            String path = idx < 0 ? contentURI.getPath() : cursor.getString(idx);
            cursor.close();
            return path;
        }
    }

    /**
     * Tab numbers used by selectTab; the preference file name below is used by the first-start
     * helpers.
     */
    public static final int OPEN_DEVICE_FRAGMENT = 1;
    public static final int OPEN_MESSAGE_FRAGMENT = 2;
    public static final int OPEN_SETTING_FRAGMENT = 3;
    public static final String APP_FIRST_TIME_START = "APP_FIRST_TIME_START";
    /**
     * Event names and failure reasons passed to setUmengEvent by the screens.
     */
    public static final String KEY_UMENG_EVT_CREATE_DELAY_SUCCESS = "CreateDelayTaskSuccess";
    public static final String KEY_UMENG_EVT_CREATE_DELAY_FAILED = "CreateDelayTaskError";
    public static final String KEY_UMENG_EVT_DELETE_DELAY_SUCCESS = "DeleteDelayTaskSuccess";
    public static final String KEY_UMENG_EVT_DELETE_DELAY_FAILED = "DeleteDelayTaskError";
    public static final String KEY_UMENG_EVT_APN_SUCCESS = "apn_success";
    public static final String KEY_UMENG_EVT_APN_FAILED = "apn_failed";
    public static final String KEY_UMENG_REASON_APN_FAILED_CAN_NOT_CONNECT_LOCAL = "apn:failed:can-not-connect-local";
    public static final String KEY_UMENG_REASON_APN_FAILED_CAN_NOT_FIND_DEVICE = "apn:failed:can-not-find-device";
    public static final String KEY_UMENG_REASON_APN_FAILED_LOCAL_NO_REPLY = "apn:failed:local-no-reply";
    public static final String KEY_UMENG_REASON_APN_FAILED_REMOTE_NO_REPLY = "apn:failed:remote-no-reply";
    public static final String KEY_UMENG_REASON_APN_FAILED_DEVICE_NOT_TOUCH_SERVER = "apn:failed:device-not-touch-server";
    public static final String KEY_UMENG_REASON_APN_FAILED_CAN_NOT_CONNECT_REMOTE = "apn:failed:can-not-connect-remote";
    public static final String KEY_UMENG_EVT_SWITCH_FAILED = "switch_failed";
    public static final String KEY_UMENG_EVT_SWITCH_SUCCESS = "switch_success";
    public static final String KEY_UMENG_EVT_SMARTCONFIG_SUCCESS = "smc_success";
    public static final String KEY_UMENG_EVT_SMARTCONFIG_FAILED = "smc_failed";
    public static final String KEY_UMENG_REASON_SMARTCONFIG_FAILED_CAN_NOT_CONNECT_LOCAL = "smc:failed:can-not-connect-local";
    public static final String KEY_UMENG_REASON_SMARTCONFIG_FAILED_LOCAL_NO_REPLY = "smc:failed:local-no-reply";
    public static final String KEY_UMENG_REASON_SMARTCONFIG_FAILED_DEVICE_NOT_TOUCH_SERVER = "smc:failed:device-not-touch-server";
    public static final String KEY_UMENG_REASON_SMARTCONFIG_FAILED_CAN_NOT_CONNECT_REMOTE = "smc:failed:can-not-connect-remote";
    public static final String KEY_UMENG_REASON_SMARTCONFIG_FAILED_CAN_NOT_FIND_DEVICE = "smc:failed:can-not-find-device";
    public static final String KEY_UMENG_REASON_SMARTCONFIG_FAILED_REMOTE_NO_REPLY = "smc:failed:remote-no-reply";

    /**
     * Samples the image down toward 103 pixels on its shorter side, then crops it centered to 103
     * by 103. For example, 2060 by 1030 gives 20 and 10, so the smaller, 10, becomes inSampleSize,
     * which the decoder may round down to a power of two. An 80 by 60 image gives 0 and is set to
     * 1.
     */
    public final Bitmap getImageThumbnail(String imagePath) {
        // 获取这个图片的宽和高，注意此处的bitmap为null
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true; // 设为 true
        BitmapFactory.decodeFile(imagePath, options);
        options.inJustDecodeBounds = false; // 设为 false
        // 计算缩放比
        int h = options.outHeight;
        int w = options.outWidth;
        int beWidth = w / 103;
        int beHeight = h / 103;
        int be;
        if (beWidth < beHeight) {
            be = beWidth;
        } else {
            be = beHeight;
        }
        // A side smaller than 103 gives 0, and a sample size below 1 means no subsampling, so it
        // is raised to 1.
        if (be <= 0) {
            be = 1;
        }
        options.inSampleSize = be;
        // 重新读入图片，读取缩放后的bitmap，注意这次要把options.inJustDecodeBounds 设为 false
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
        // 利用ThumbnailUtils来创建缩略图，这里要指定要缩放哪个Bitmap对象
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, 103, 103, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        return bitmap;
    }

    /**
     * Writes false so isFirstTimeStartApp returns false on every later start.
     */
    private void setFirstTimeStartSharedPreferences() {
        SharedPreferences share = getSharedPreferences(APP_FIRST_TIME_START, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = share.edit();
        edit.putBoolean(IS_APP_FIRST_TIME_START, false);
        edit.apply();
    }

    /**
     * True only for the space character; tabs and other whitespace do not count.
     */
    public boolean isHaveBlankSpace(String s) {
        return s.contains(" ");
    }

    /**
     * Checks only the space character. For example, " a" returns true, while "a b" returns false
     * here but true for isHaveBlankSpace. Both tests run, because | does not short-circuit.
     */
    public boolean startOrEndIsBlankSpace(String s) {
        boolean a, b;
        a = s.startsWith(" ");
        b = s.endsWith(" ");
        return (a | b);
    }

    /**
     * jsonObject and type must be non-null. A "logout" message restarts the activity through
     * showLogoutDialog; any other message is stored by id. The badge is then refreshed either way.
     */
    @Override
    public void onJSONNotify(int msgId, String type, JSONObject jsonObject, boolean isLoadMessage) {
        String jsonStr = jsonObject.toString();
        if (jsonStr != null) {
            if (type.equals("logout")) {
                showLogoutDialog();
            } else {
                writeUnreadMsg(msgId, jsonStr);
            }
            showMessageTag();
        }
    }

    /**
     * Opens the database, writes one row and closes it again for each message. With no signed-in
     * account the database is null and the message is dropped. Flag is always written as 0.
     */
    public void writeUnreadMsg(int msgId, String msgText) {
        SQLiteDatabase db = openMsgDB();
        if (db != null) {
            try {
                String insert = String.format(SQL_WRITE_MESSAGE, SQL_MESSAGE_TABLE);
                db.execSQL(insert, new Object[]{msgId, msgText, 0});
            } finally {
                db.close();
            }
        }
    }

    /**
     * One database file per account: account "user1" gives "user1Msg.db" in the app's databases
     * folder. The table is created if it is missing each time the file is opened.
     */
    private SQLiteDatabase openMsgDB() {
        SQLiteDatabase db = null;
        String path = "/data/data/com.ellavo.cosylin/databases/";
        File dbPath = new File(path);
        if (!dbPath.exists()) {
            dbPath.mkdirs();
        }

        String loginAccount = CosyLinApp.getAccount();
        if (loginAccount != null) {
            File dbFile = new File(dbPath, loginAccount + SQL_DB_FILE_NAME);
            db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
            db.execSQL(String.format(SQL_CREATE_MESSAGE_TABLE, SQL_MESSAGE_TABLE));
        }

        return db;
    }

    private static final String SQL_DB_FILE_NAME = "Msg.db";
    private static final String SQL_MESSAGE_TABLE = "msg";
    /**
     * MsgID is the primary key, so INSERT OR REPLACE overwrites a message written again with the
     * same id instead of adding a second row.
     */
    private static final String SQL_CREATE_MESSAGE_TABLE = "CREATE TABLE IF NOT EXISTS %s (MsgID INTEGER PRIMARY KEY, MsgText TEXT, Flag INTEGER)";
    private static final String SQL_WRITE_MESSAGE = "INSERT OR REPLACE INTO %s VALUES (?, ?, ?)";
    /**
     * Update-check values, set and read only through the accessors that follow.
     */
    private String mNewVersionName;

    public String getmNewVersionName() {
        return mNewVersionName;
    }

    public void setmNewVersionName(String mNewVersionName) {
        this.mNewVersionName = mNewVersionName;
    }

    public String getmCurrentVersionName() {
        return mCurrentVersionName;
    }

    public void setmCurrentVersionName(String mCurrentVersionName) {
        this.mCurrentVersionName = mCurrentVersionName;
    }

    private String mCurrentVersionName;

    public String getUpdateMessageStr() {
        return updateMessageStr;
    }

    public void setUpdateMessageStr(String updateMessageStr) {
        this.updateMessageStr = updateMessageStr;
    }

    private String updateMessageStr;

    public int getmNewVersionCode() {
        return mNewVersionCode;
    }

    public void setmNewVersionCode(int mNewVersionCode) {
        this.mNewVersionCode = mNewVersionCode;
    }

    private int mNewVersionCode;

    public int getmCurrentVersionCode() {
        return mCurrentVersionCode;
    }

    public void setmCurrentVersionCode(int mCurrentVersionCode) {
        this.mCurrentVersionCode = mCurrentVersionCode;
    }

    private int mCurrentVersionCode;
}
