/*
 * Base activity that ties each screen to the shared connection: on start it registers itself with
 * the data layer as a connection listener and, unless it is the login page, polls the login state
 * on a timer; on stop it unregisters and cancels the timer. Connection callbacks update the shared
 * flags in TQMisc, retry login while configured hosts remain, and report outcomes through fragment
 * dialogs and a login progress dialog. Every dialog request is posted as a Message to a handler on
 * the main looper, so the callbacks and the timer thread can call them from any thread. Dialog
 * button presses come back through the confirm-listener interface.
 */
package misc;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.tq.R;
import com.tq.TQAndroid;
import com.tq.TQApp;

import data.IConnListener;
import data.IData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class TQCompatActivity extends AppCompatActivity
        implements IConnListener, TQDialogFragment.IConfirmDialogListener {

    protected TQApp app;
    protected IData idata;
    //是否正在登录
    public static boolean isLoginNow = true;
    /**
     * Host of the most recent login attempt, shared by all instances; while it is empty, retries
     * still run but no progress dialog is shown and nothing is recorded in everTryHosts.
     */
    public static String lastLoginHost = "";

    protected String msgString = "";

    /**
     * Single progress dialog created lazily by logingProcessHandler and reused for every later
     * login attempt of this activity.
     */
    ProgressDialog mLogingDialog;
    int showingDialogID = -1;
    /**
     * True before the first onStart and after each onStop; connection callbacks check it so
     * broken-connection and double-login dialogs are not raised for a screen that is not started.
     */
    boolean isStoped = true;
    String sym = "";
    String failSym = "";
    /**
     * 0 simplified Chinese, 1 traditional Chinese, 2 English, as mapped in loadSavedLang.
     */
    protected int lang_index = 0;
    /**
     * Shared across all screens and compared in connFailed and logonFailed with the number of
     * distinct configured hosts to decide whether another login is tried.
     */
    public static int reconnectCount = 0;

    // 整合后的dialog fragment
    TQDialogFragment dialogFragment = null;
    // Dialog类型
    public static final int COM_DIALOG_COMMON_MESSAGE = 0;
    /**
     * These ids are passed to TQDialogFragment and handed back in onConfirmDialogPositiveListener;
     * id 0 goes through onCreateCommFragmentDialog with free text, the others through
     * onCreateFragmentDialog with a fixed string resource.
     */
    public static final int COM_DIALOG_CONNFAIL_MESSAGE = 1;
    public static final int COM_DIALOG_DBLOGIN_MESSAGE = 2;
    public static final int COM_DIALOG_LOGINFAIL_MESSAGE = 3;
    public static final int COM_DIALOG_CONNBRK_MESSAGE = 4;
    public static final int COM_DIALOG_NETWORK_NOT_AVAILABLE = 5;
    public static final int COM_DIALOG_ID_NOT_SET = 7;
    public static final int COM_DIALOG_IS_LOGIN = 8;
    public static final int COM_DIALOG_NOT_CONN = 9;
    String className = "";
    /**
     * Hour offset; 8 unless a saved value exists, and loadSavedLang passes it on to TQMisc.
     */
    protected float timezone = 8;
    /**
     * When true, onStart does not schedule the login-state check, so the timer raises no
     * broken-connection dialog on this screen.
     */
    boolean isLoginPage = false;
    /**
     * Latest outcome per host for this activity ("ConnFailed", "LogonFailed" or "Sucess"); a later
     * attempt on the same host overwrites the entry.
     */
    public HashMap<String, String> everTryHosts = new HashMap<String, String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // app and idata must be set here, before onStart registers the listener through idata.
        app = (TQApp) getApplicationContext();
        idata = app.getIData();

        // Applied before the window is set up, so string resources this activity loads afterwards
        // use the chosen locale.
        loadSavedLang();
        //修正界面顶部bar的背景
        Window window = getWindow();
        // The translucent flag must be cleared and system bar background drawing enabled,
        // otherwise the status bar color set below is not drawn.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) window.setStatusBarColor(getResources().getColor(R.drawable.bar_blue));
    }

    /**
     * With FLAG_ACTIVITY_SINGLE_TOP, a login screen already on top of the task receives the intent
     * instead of a new one being created.
     */
    public void showLogin() {
        Intent intent = new Intent();
        intent.setClass(this, TQLogin.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Picks a language index from the device country (CN gives 0, HK or TW gives 1, anything else
     * 2), lets a saved index override it, then maps it to a Locale and applies it to the
     * resources; a TW device with nothing saved gets 1 and Locale.TRADITIONAL_CHINESE. A saved
     * index outside 0 to 2 keeps the default locale.
     */
    public void loadSavedLang() {
        SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.PREF_NAME), MODE_PRIVATE);
        Configuration config = getResources().getConfiguration();
        lang_index = 2;
        String country = config.locale.getCountry();
        if (country.equals("CN")) lang_index = 0;
        else if (country.equals("HK") || country.equals("TW")) {
            lang_index = 1;
        }
        lang_index = settings.getInt(SAVED_LANG_KEY, lang_index);
        timezone = settings.getFloat(TQAndroid.SAVED_TIMEZONE_KEY, 8);
        TQMisc.setTimeZone(timezone);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        Locale lc = Locale.getDefault();
        if (lang_index == 0) lc = Locale.SIMPLIFIED_CHINESE;
        else if (lang_index == 1) lc = Locale.TRADITIONAL_CHINESE;
        else if (lang_index == 2) lc = Locale.ENGLISH;
        config.locale = lc;
        // Stored as Locale.toString(), so it holds for example "en" or "zh_CN".
        TQMisc.LOCALE = lc.toString();
        getResources().updateConfiguration(config, dm);
    }

    Timer timer;

    @Override
    protected void onStart() {
        idata.registerConnListener(this);
        // A new Timer is made on each start because onStop cancels the previous one and a
        // cancelled Timer cannot schedule again.
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                checkLoginState();
            }
        };
        // First check after 3 s, then every 10 s, on the Timer's own thread; the timer exists even
        // on the login page, so onStop always has one to cancel.
        if (!isLoginPage) timer.schedule(timerTask, 3000, 10000);
        super.onStart();
        // Set only after super.onStart, so a callback arriving between registration and here still
        // sees the screen as stopped and raises no dialog.
        isStoped = false;
    }

    @Override
    protected void onStop() {
        // Unregistering and cancelling here stops callbacks and polling from reaching a hidden
        // screen; each started screen registers again in its own onStart.
        idata.unregisterConnListener(this);
        if (timer != null) {
            timer.cancel();
        }
        super.onStop();
        isStoped = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * Runs on the timer thread. It does nothing after a user logout, during initialisation or
     * while connecting; otherwise the link counts as broken when the flag is NOT_CONNECT or no
     * update has arrived for over 60 s, e.g. a last update 70,000 ms ago gives an offset of 70000,
     * which exceeds 60000.
     */
    public void checkLoginState() {
        if (TQMisc.brokenType == TQMisc.BROKEN_USER_LOGOUT || TQMisc.brokenType == TQMisc.BROKEN_INIT) return;
        if (TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTING) return;
        long offset = System.currentTimeMillis() - TQMisc.getLastUpdateTime();
        if (TQMisc.getLogonFlag() == TQMisc.STATE_NOT_CONNECT || offset > 60000) {
            // On a broken link the timer is cancelled so the check fires once per start, the flag
            // is forced to NOT_CONNECT, and the broken dialog is posted unless the break type is
            // back disconnect or double login.
            if (!isStoped) {
                if (timer != null) {
                    timer.cancel();
                }
                TQMisc.setLogonFlag(TQMisc.STATE_NOT_CONNECT);
                if (TQMisc.brokenType != TQMisc.BROKEN_BACK_DISC && TQMisc.brokenType != TQMisc.BROKEN_DBLOGIN)
                    showConnInfoDialog(COM_DIALOG_CONNBRK_MESSAGE);
            }
        }
    }

    @Override
    public void doubleLogon() {
        // Marking the break as a double login makes checkLoginState and connBroken skip their
        // broken-connection dialog, and connBroken also skips reconnecting.
        TQMisc.brokenType = TQMisc.BROKEN_DBLOGIN;
        TQMisc.setLogonFlag(TQMisc.STATE_NOT_CONNECT);
        if (!isStoped) {
            showConnInfoDialog(COM_DIALOG_DBLOGIN_MESSAGE);
        }
    }

    @Override
    public void connFailed() {
        // Records the failure for the last host, then counts distinct non-empty hosts from the
        // TQAndroid preferences, at most three. While reconnectCount is below that count another
        // login starts; otherwise the progress dialog closes and the connection-failed dialog is
        // shown. Example: two different hosts and host3 unset give 2, so a reconnectCount of 2
        // stops retrying.
        if(lastLoginHost!=null&&!lastLoginHost.equals(""))
            everTryHosts.put(lastLoginHost, "ConnFailed");
        SharedPreferences settings = getSharedPreferences("TQAndroid", MODE_PRIVATE);
        String optionHost1 = settings.getString("host1", "ra.host.example");
        String optionHost2 = settings.getString("host2", "rb.host.example");
        String optionHost3 = settings.getString("host3", "");
        ArrayList<String> addrs = new ArrayList<String>();
        if (!optionHost1.equals("") && !addrs.contains(optionHost1)) addrs.add(optionHost1);
        if (!optionHost2.equals("") && !addrs.contains(optionHost2)) addrs.add(optionHost2);
        if (!optionHost3.equals("") && !addrs.contains(optionHost3)) addrs.add(optionHost3);
        if (reconnectCount < addrs.size()) {
            app.getIUI().login();
            // The progress title needs a host; brokenType goes back to normal so the timer check
            // and connBroken raise their dialogs again for this attempt.
            if (!lastLoginHost.equals("")) {
                showLogingDialog(lastLoginHost);
                TQMisc.brokenType = TQMisc.BROKEN_NORMAL;
            }
        } else {
            dismissProcess();
            TQMisc.setLogonFlag(TQMisc.STATE_NOT_CONNECT);
            showConnInfoDialog(COM_DIALOG_CONNFAIL_MESSAGE);
        }
    }

    @Override
    public void logonFailed() {
        // Same retry rule as connFailed; the default hosts are listed in another order, but only
        // the number of distinct entries is compared.
        if(lastLoginHost!=null&&!lastLoginHost.equals(""))
            everTryHosts.put(lastLoginHost, "LogonFailed");
        SharedPreferences settings = getSharedPreferences("TQAndroid", MODE_PRIVATE);
        String optionHost1 = settings.getString("host1", "rb.host.example");
        String optionHost2 = settings.getString("host2", "ra.host.example");
        String optionHost3 = settings.getString("host3", "");
        ArrayList<String> addrs = new ArrayList<String>();
        if (!optionHost1.equals("") && !addrs.contains(optionHost1)) addrs.add(optionHost1);
        if (!optionHost2.equals("") && !addrs.contains(optionHost2)) addrs.add(optionHost2);
        if (!optionHost3.equals("") && !addrs.contains(optionHost3)) addrs.add(optionHost3);
        if (reconnectCount < addrs.size()) {
            app.getIUI().login();
            if (!lastLoginHost.equals("")) {
                showLogingDialog(lastLoginHost);
                TQMisc.brokenType = TQMisc.BROKEN_NORMAL;
            }
        } else {
            dismissProcess();
            // The flag is read before being reset, so the login-failed dialog appears only when a
            // connection had been reached (CONNECTED or CONNECTING); a failure while already
            // NOT_CONNECT ends without a dialog.
            if (TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED || TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTING)
                showConnInfoDialog(COM_DIALOG_LOGINFAIL_MESSAGE);
            TQMisc.setLogonFlag(TQMisc.STATE_NOT_CONNECT);
        }
    }

    @Override
    public void IOStarted() {
        // Once data starts flowing, info and progress dialogs close, retry flags clear, success is
        // recorded for the host, and the state becomes CONNECTED, so checkLoginState judges the
        // link only by update age.
        dissmissFragmentDialog();
        dismissProcess();
        app.getIUI().clearReTryFlags();
        if(lastLoginHost!=null&&!lastLoginHost.equals(""))
            everTryHosts.put(lastLoginHost, "Sucess");
        TQMisc.brokenType = TQMisc.BROKEN_NORMAL;
        TQMisc.setLogonFlag(TQMisc.STATE_CONNECTED);
        TQApp app = (TQApp) getApplicationContext();
        app.setIsUserDisconnected(false);
        app.setIOStart();
    }

    @Override
    public void connBroken() {
        // Data requests stop in every case, and after a user logout nothing more happens.
        // Otherwise the broken dialog is posted if the screen is started and the break is neither
        // a back disconnect nor a double login, and a new login starts unless it was a double
        // login; a back disconnect reconnects without a progress dialog and keeps its break type.
        TQMisc.setLogonFlag(TQMisc.STATE_NOT_CONNECT);
        //暂停数据请求和更新
        TQApp app = (TQApp) getApplicationContext();
        app.stopAll();
        if (TQMisc.brokenType != TQMisc.BROKEN_USER_LOGOUT) {
            if (!isStoped) {
                if (TQMisc.brokenType != TQMisc.BROKEN_BACK_DISC && TQMisc.brokenType != TQMisc.BROKEN_DBLOGIN)
                    showConnInfoDialog(COM_DIALOG_CONNBRK_MESSAGE);
            }
            if (TQMisc.brokenType != TQMisc.BROKEN_DBLOGIN) {
                app.setActivityLogining();
                app.getIUI().login();
                if (!lastLoginHost.equals("") && TQMisc.brokenType != TQMisc.BROKEN_BACK_DISC) {
                    showLogingDialog(lastLoginHost);
                    TQMisc.brokenType = TQMisc.BROKEN_NORMAL;
                }
            }
        }
    }

    @Override
    public void connSuccessed() {
        // A successful connection stays CONNECTING until IOStarted moves it to CONNECTED;
        // checkLoginState skips its check in this state.
        TQMisc.setLogonFlag(TQMisc.STATE_CONNECTING);
        Log.e("connsucessed", "Connsucessed");
    }

    /**
     * Runs on the main looper so showMsg can be called from any thread; the text arrives under the
     * "Message" key.
     */
    protected Handler msgHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(android.os.Message msg) {
            msgString = msg.getData().getString("Message");
            onCreateCommFragmentDialog(COM_DIALOG_COMMON_MESSAGE, msgString);
            super.handleMessage(msg);
        }
    };

    public void showMsg(String msg) {
        Bundle bundle = new Bundle();
        bundle.putString("Message", msg);
        android.os.Message message = new android.os.Message();
        message.setData(bundle);
        msgHandler.sendMessage(message);
    }

    /**
     * The type travels under "MessageType"; a missing key reads as 0, which onCreateFragmentDialog
     * has no case for, so nothing is shown.
     */
    public void showConnInfoDialog(int type) {
        Bundle bundle = new Bundle();
        bundle.putInt("MessageType", type);
        android.os.Message message = new android.os.Message();
        message.setData(bundle);
        connDialogHandler.sendMessage(message);
    }

    /**
     * Dismisses only a dialog that exists, is showing and is not already being removed, so
     * repeated calls from several handlers do nothing.
     */
    public void dissmissFragmentDialog() {
        if (dialogFragment != null) {
            if (dialogFragment.getDialog() != null) {
                if (dialogFragment.getDialog().isShowing() && !dialogFragment.isRemoving()) {
                    dialogFragment.dismiss();
                }
            }
        }
    }

    protected Handler connDialogHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (msg != null && msg.getData() != null) {
                int type = msg.getData().getInt("MessageType");
                // The current dialog closes before the new one is made, so a later connection
                // report replaces an earlier one instead of stacking on it.
                dissmissFragmentDialog();
                onCreateFragmentDialog(type);
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Only COM_DIALOG_COMMON_MESSAGE is handled; any other type is ignored.
     */
    public void onCreateCommFragmentDialog(int type, String msg) {
        switch (type) {
            case COM_DIALOG_COMMON_MESSAGE:
                dialogFragment = TQDialogFragment.newInstance(msg, type);
                // Server messages also come while another screen is in front and this one's state is
                // saved; show() would throw then, so the dialog is added to appear when it starts again.
                getSupportFragmentManager().beginTransaction().add(dialogFragment, "commMessage").commitAllowingStateLoss();
                break;
        }
    }

    /**
     * Each type gets its own string resource and fragment tag and keeps its id, which the fragment
     * returns to onConfirmDialogPositiveListener; types 0, 6 and unknown values show nothing. The
     * new fragment replaces dialogFragment, so dissmissFragmentDialog acts only on the most recent
     * one.
     */
    public void onCreateFragmentDialog(int type) {
        switch (type) {
            case COM_DIALOG_CONNFAIL_MESSAGE:
                dialogFragment = TQDialogFragment.newInstance(getResources().getString(R.string.CONNFAIL), type);
                dialogFragment.show(getSupportFragmentManager(), "dialogConnFail");
                break;
            case COM_DIALOG_DBLOGIN_MESSAGE:
                dialogFragment = TQDialogFragment.newInstance(getResources().getString(R.string.DB_LOGIN), type);
                dialogFragment.show(getSupportFragmentManager(), "dialogDbLogin");
                break;
            case COM_DIALOG_LOGINFAIL_MESSAGE:
                dialogFragment = TQDialogFragment.newInstance(getResources().getString(R.string.LOGFAIL), type);
                dialogFragment.show(getSupportFragmentManager(), "dialogLoginFail");
                getClass().getName().equals("TQLogin");
                break;
            case COM_DIALOG_CONNBRK_MESSAGE:
                dialogFragment = TQDialogFragment.newInstance(getResources().getString(R.string.CONNECTBRK), type);
                dialogFragment.show(getSupportFragmentManager(), "dialogBroken");
                break;
            case COM_DIALOG_NETWORK_NOT_AVAILABLE:
                dialogFragment = TQDialogFragment.newInstance(getResources().getString(R.string.NETNOTAVL), type);
                dialogFragment.show(getSupportFragmentManager(), "dialogNetNotAva");
                break;
            case COM_DIALOG_ID_NOT_SET:
                dialogFragment = TQDialogFragment.newInstance(getResources().getString(R.string.TIP_SETTING), type);
                dialogFragment.show(getSupportFragmentManager(), "dialogIdNotSet");
                break;
            case COM_DIALOG_IS_LOGIN:
                dialogFragment = TQDialogFragment.newInstance(getResources().getString(R.string.TIP_ISLOGINNOW), type);
                dialogFragment.show(getSupportFragmentManager(), "dialogIsLogin");
                break;
            case COM_DIALOG_NOT_CONN:
                dialogFragment = TQDialogFragment.newInstance(getResources().getString(R.string.NOTCONN), type);
                dialogFragment.show(getSupportFragmentManager(), "dialogNotConn");
                break;
        }
    }

    /**
     * what 0 asks logingProcessHandler to hide the progress dialog and what 1 to show it; both go
     * through the main looper so callbacks on other threads can use them.
     */
    public void dismissProcess() {
        Bundle bundle = new Bundle();
        android.os.Message msg = new android.os.Message();
        msg.what = 0;
        msg.setData(bundle);
        logingProcessHandler.sendMessage(msg);
    }

    public void showLogingDialog(String host) {
        showLogingProcess(host);
    }

    public void showLogingProcess(String host) {
        Bundle bundle = new Bundle();
        bundle.putString("Title", getResources().getString(R.string.LOGING) + " " + host);
        android.os.Message msg = new android.os.Message();
        msg.setData(bundle);
        msg.what = 1;
        logingProcessHandler.sendMessage(msg);
    }

    public Handler logingProcessHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(android.os.Message msg) {
            // Any info dialog closes first, so showing or hiding progress also removes a shown
            // connection message.
            dissmissFragmentDialog();
            if (msg.what == 0) {
                if (mLogingDialog != null) {
                    mLogingDialog.dismiss();
                }
            } else if (msg.what == 1) {
                String title = msg.getData().getString("Title");
                // Created once per activity and reused; cancelable, so back hides it while the
                // login attempt goes on.
                if (mLogingDialog == null) {
                    mLogingDialog = new ProgressDialog(TQCompatActivity.this);
                    mLogingDialog.setCancelable(true);
                }
                mLogingDialog.setTitle(title);
                mLogingDialog.show();
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Preference key for the saved language index read in loadSavedLang.
     */
    public static String SAVED_LANG_KEY = "Language Index";
    public static String SAVED_TIMEZONE_KEY = "TimeZone";

    /**
     * 确定按钮回调
     *
     * @param dialogId 回调对应的id
     */
    @Override
    public void onConfirmDialogPositiveListener(int dialogId) {
        // Broken connection, missing id and not connected lead to the login screen; the "is login"
        // dialog retries login directly, with progress when the host is known; other ids need
        // nothing beyond the dialog closing.
        switch (dialogId) {
            case COM_DIALOG_CONNBRK_MESSAGE:
            case COM_DIALOG_ID_NOT_SET:
                showLogin();
                break;
            case COM_DIALOG_IS_LOGIN:
                TQApp app = (TQApp) getApplicationContext();
                app.getIUI().login();
                if (!lastLoginHost.equals("")) {
                    showLogingProcess(lastLoginHost);
                }
                break;
            case COM_DIALOG_NOT_CONN:
                showLogin();
                break;
        }
    }

    /**
     * 取消按钮回调
     *
     * @param dialogId 回调对应的id
     */
    @Override
    public void onConfirmDialogCancelListener(int dialogId) {

    }
}
