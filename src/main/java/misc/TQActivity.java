/*
 * Base class for the app's screens that keeps the shared connection alive and reports its state to
 * the user. Each instance registers as the IData connection listener from onStart to onStop. The
 * IConnListener callbacks (connSuccessed, IOStarted, connFailed, logonFailed, connBroken,
 * doubleLogon) update the process-wide flags in TQMisc, and each either starts another login
 * through the app's IUI or queues a dialog. A timer started in onStart polls checkLoginState to
 * catch a link that has gone silent. Dialog and progress requests pass through Handlers, so calls
 * from the timer thread reach a looper before onCreateDialog builds the numbered dialog and
 * onPrepareDialog refreshes its changing title.
 */
package misc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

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

// The retry count and the last tried host are the statics of TQCompatActivity that TQAndroid's
// login() updates: while the count is below the number of distinct hosts, a failed connect or
// logon starts another login.
import static misc.TQCompatActivity.lastLoginHost;
import static misc.TQCompatActivity.reconnectCount;

/**
 * Subclasses supply getPageTitle and may override onButtonRight, which the connection-break and
 * not-connected dialogs call instead of opening the login screen when className is "Login".
 */
public abstract class TQActivity extends Activity implements IConnListener {

	protected TQApp app;

	protected IData idata;

	protected abstract String getPageTitle();
	
	public void onButtonRight() {
		
	}
	
	public static String SAVED_LANG_KEY = "Language Index";
	public static String SAVED_TIMEZONE_KEY = "TimeZone";

	/**
	 * Dialog IDs are passed to showDialog or showConnInfoDialog and switched on in onCreateDialog,
	 * so they must stay distinct; logingProcessHandler removes only IDs above 0.
	 */
	public static final int DIALOG_COMMON_MESSAGE = 0;
	public static final int DIALOG_CONNFAIL_MESSAGE = 1;
	public static final int DIALOG_DBLOGIN_MESSAGE = 2;
	public static final int DIALOG_LOGINFAIL_MESSAGE = 3;
	public static final int DIALOG_CONNBRK_MESSAGE = 4;
	public static final int DIALOG_NETWORK_NOT_AVAILABLE = 5;
	public static final int DIALOG_SYM_NOT_FOUNT = 6;
	public static final int DIALOG_ID_NOT_SET=7;
	public static final int DIALOG_IS_LOGIN=8;
	public static final int DIALOG_NOT_CONN=9;

	public static String DIA_ID = "DialogId";

	/**
	 * Title for DIALOG_COMMON_MESSAGE, set by msgHandler just before showDialog and read by
	 * onCreateDialog and onPrepareDialog.
	 */
	protected String msgString = "";
	/**
	 * One progress dialog is reused for every login stage and is created lazily by
	 * logingProcessHandler.
	 */
	ProgressDialog mLogingDialog;
	/**
	 * ID of the last dialog built by onCreateDialog, or -1 when none is tracked.
	 */
	int showingDialogID = -1;
	/**
	 * True outside onStart..onStop; while it is set, doubleLogon, connBroken and checkLoginState
	 * skip their dialogs.
	 */
	boolean isStoped = true;
	String sym = "";
	public static boolean isLoginNow=true;

	/**
	 * Symbol placed in the title of DIALOG_SYM_NOT_FOUNT.
	 */
	String failSym = "";

	/**
	 * Replaced on each onStart and cancelled in onStop, because a cancelled Timer cannot be
	 * scheduled again.
	 */
	Timer timer;
	/**
	 * Compared with "Login" by the connection-break and not-connected dialogs to choose between
	 * showLogin and onButtonRight.
	 */
	String className = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.app = (TQApp) this.getApplicationContext();
		this.idata = app.getIData();

		// Runs inside onCreate, so the locale is set before a subclass inflates views after
		// calling super.
		loadSavedLang();

		// Clearing the translucent flag and asking the window to draw system bar backgrounds lets
		// the status bar color below take effect.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

		// setStatusBarColor exists only from API 21 (Lollipop), hence the guard.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			getWindow().setStatusBarColor(getResources().getColor(R.drawable.bar_blue));

	}

	/**
	 * Language choice: 0 is Simplified Chinese, 1 Traditional Chinese and 2 English; any other
	 * value keeps the default locale.
	 */
	protected int lang_index = 0;
	/**
	 * Hour offset handed to TQMisc.setTimeZone; it is 8 when nothing is saved.
	 */
	protected float timezone = 8;
	/**
	 * When true, onStart does not schedule the connection check.
	 */
	boolean isLoginPage=false;

	/**
	 * Reads the saved language and timezone from the PREF_NAME preferences, forces the app's
	 * resources onto the matching locale, and publishes that locale in TQMisc.LOCALE.
	 */
	public void loadSavedLang() {
		SharedPreferences settings = getSharedPreferences(getResources()
				.getString(R.string.PREF_NAME), MODE_PRIVATE);

		Configuration config = getResources().getConfiguration();
		String country = config.locale.getCountry();
		// The first-run default comes from the device country. For example, TW with nothing saved
		// gives index 1, Traditional Chinese, and any country other than CN, HK or TW falls back
		// to 2, English.
		int defaultIndex = 2;
		if (country.equals("CN"))
			defaultIndex = 0;
		else if (country.equals("HK") || country.equals("TW"))
			defaultIndex = 1;

		this.lang_index = settings.getInt(SAVED_LANG_KEY, defaultIndex);

		this.timezone = settings.getFloat(TQAndroid.SAVED_TIMEZONE_KEY, (float) 8);
		TQMisc.setTimeZone(this.timezone);
		DisplayMetrics metrics = getResources().getDisplayMetrics();

		Locale locale = Locale.getDefault();

		if (this.lang_index == 0) {
			locale = Locale.SIMPLIFIED_CHINESE;
		} else if (this.lang_index == 1) {
			locale = Locale.TRADITIONAL_CHINESE;
		} else if (this.lang_index == 2) {
			locale = Locale.ENGLISH;
		}

		config.locale = locale;
		TQMisc.LOCALE = locale.toString();
		// updateConfiguration changes the shared Resources, so strings loaded after this call come
		// in the chosen language.
		getResources().updateConfiguration(config, metrics);
	}

	@Override
	protected void onStart() {
		// Cleared first, so callbacks that arrive once registration is done may show dialogs.
		isStoped = false;
		idata.registerConnListener(this);
		timer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				checkLoginState();
			}
		};
		// The first check runs after 3 s and then every 10 s on the timer's own thread; login
		// pages do not poll.
		if(!isLoginPage)
		timer.schedule(task, 3000, 10000);
		super.onStart();
	}

	@Override
	protected void onStop() {
		// Undoes onStart: the listener is removed and the polling timer cancelled, while isStoped
		// keeps any callback still in flight from raising dialogs.
		isStoped = true;
		idata.unregisterConnListener(this);
		if (timer != null) {
			timer.cancel();
		}
		super.onStop();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Configuration config = getResources().getConfiguration();
		Resources resources = getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();

		Locale locale = Locale.getDefault();

		if (this.lang_index == 0) {
			locale = Locale.SIMPLIFIED_CHINESE;
		} else if (this.lang_index == 1) {
			locale = Locale.TRADITIONAL_CHINESE;
		} else if (this.lang_index == 2) {
			locale = Locale.ENGLISH;
		}

		config.locale = locale;
		TQMisc.LOCALE = locale.toString();
		resources.updateConfiguration(config, metrics);
	}

	/**
	 * Created without a Looper, so it uses the looper of the thread that constructs the activity;
	 * showMsg posts here so that showDialog runs on that thread.
	 */
	protected Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle msgBundle = msg.getData();
			// Kept in msgString because onPrepareDialog reads it to retitle the reused common
			// dialog.
			msgString = msgBundle.getString("Message");
			showDialog(DIALOG_COMMON_MESSAGE);
			super.handleMessage(msg);
		}
	};

	/**
	 * Shows msg as the title of the common alert and may be called from any thread.
	 */
	public void showMsg(String msg) {
		Bundle msgBundle = new Bundle();
		msgBundle.putString("Message", msg);
		Message myMsg = new Message();
		myMsg.setData(msgBundle);
		msgHandler.sendMessage(myMsg);
	}

	/*
	 * 连接相关
	 */
	protected Handler logingProcessHandler = new Handler() {
		public void handleMessage(Message msg) {
			// A tracked dialog with an ID above 0 is removed before each progress change, so the
			// next showDialog builds it again; the common message dialog (ID 0) is left alone.
			if(showingDialogID>0){
				removeDialog(showingDialogID);
				showingDialogID=-1;
			}
			// what 0 hides the progress dialog, and what 1 shows it with the bundle's Title,
			// creating it on first use.
			if (msg.what == 0) {
				if (mLogingDialog != null && mLogingDialog.isShowing())
					mLogingDialog.dismiss();
			} else if (msg.what == 1) {
				String title = msg.getData().getString("Title");
				if (mLogingDialog == null) {
					mLogingDialog = new ProgressDialog(TQActivity.this);
					mLogingDialog.setCancelable(true);
				}
				mLogingDialog.setTitle(title);
				mLogingDialog.show();
			}
			super.handleMessage(msg);
		}
	};

	public void dismissProcessDlg() {
		Bundle myBundle = new Bundle();
		Message msg = new Message();
		msg.what = 0;
		msg.setData(myBundle);
		logingProcessHandler.sendMessage(msg);
	}

	/**
	 * Queues a show or retitle request for the shared progress dialog.
	 */
	public void updateProcessDlg(String title) {
		Bundle myBundle = new Bundle();
		Message msg = new Message();
		msg.what = 1;
		myBundle.putString("Title", title);
		msg.setData(myBundle);
		logingProcessHandler.sendMessage(msg);
	}

	// 显示连接信息相关对话框
	protected Handler superDialogHandler = new Handler(
			Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the main looper given at construction, which lets checkLoginState call
			// showConnInfoDialog from the timer thread. A Symbol in the bundle updates sym, and
			// for DIALOG_SYM_NOT_FOUNT also failSym, before showDialog runs.
			if (msg != null && msg.getData() != null) {
				int dialogID = msg.getData().getInt("MessageType");
				if(msg.getData().getString("Symbol")!=null){
					sym = msg.getData().getString("Symbol");
					if(dialogID==DIALOG_SYM_NOT_FOUNT)
						failSym= msg.getData().getString("Symbol");
				}
				
				showDialog(dialogID);

			}
			super.handleMessage(msg);
		}
	};

	/**
	 * While the break comes from a double login, the connection-broken dialog is dropped so that
	 * only the double-login notice appears.
	 */
	public void showConnInfoDialog(int dialogID) {
		if (TQMisc.brokenType == TQMisc.BROKEN_DBLOGIN && dialogID==DIALOG_CONNBRK_MESSAGE) //双登录时不显示连接中断对话框
			return;
		Bundle myBundle = new Bundle();
		myBundle.putInt("MessageType", dialogID);
		Message msg = new Message();
		msg.setData(myBundle);
		superDialogHandler.sendMessage(msg);
	}

	@Override
	public void doubleLogon() {
		// Setting the break type first makes the connBroken that follows skip both its dialog and
		// its reconnect.
		TQMisc.brokenType = TQMisc.BROKEN_DBLOGIN;
		TQMisc.setLogonFlag(TQMisc.STATE_NOT_CONNECT);
		if (!isStoped) {
			 showConnInfoDialog(DIALOG_DBLOGIN_MESSAGE);
		}
	}

	/**
	 * Maps each host tried to the outcome of its last try: "ConnFailed", "LogonFailed" or
	 * "Sucess".
	 */
	public HashMap<String,String> everTryHosts = new HashMap<String, String>();
	@Override
	public void connFailed() {
		
		if(lastLoginHost!=null&&!lastLoginHost.equals(""))
			everTryHosts.put(lastLoginHost, "ConnFailed");
		
		SharedPreferences settings = getSharedPreferences(
				 "TQAndroid", MODE_PRIVATE);
		String host0=settings.getString("host1", "ra.server.example");
		String host1=settings.getString("host2", "rb.server.example");
		String host2=settings.getString("host3", "");
		ArrayList<String> tryHosts=new ArrayList<String>();
		if(!host0.equals("")&&!tryHosts.contains(host0))
			tryHosts.add(host0);
		if(!host1.equals("")&&!tryHosts.contains(host1))
			tryHosts.add(host1);
		if(!host2.equals("")&&!tryHosts.contains(host2))
			tryHosts.add(host2);
		// The retry limit is the number of distinct non-empty hosts among host1..host3. If host1
		// and host2 name the same host and host3 is empty, the list has one entry, so once
		// reconnectCount reaches 1 the next failure shows DIALOG_CONNFAIL_MESSAGE instead of
		// retrying.
		if(reconnectCount<tryHosts.size())
		{
			app.getIUI().login();
			// The progress title uses lastLoginHost as login() left it; an empty value shows no
			// progress dialog.
			if(!lastLoginHost.equals("")){
				showLogingDialog(lastLoginHost);
				// Reset to normal so that a break during this new attempt is handled as an
				// ordinary one.
				TQMisc.brokenType=TQMisc.BROKEN_NORMAL;
			}
		}
		else
		{
			dismissProcessDlg();
			TQMisc.setLogonFlag(TQMisc.STATE_NOT_CONNECT);
			showConnInfoDialog(DIALOG_CONNFAIL_MESSAGE);
		}
	}

	@Override
	public void logonFailed() {
		if(lastLoginHost!=null&&!lastLoginHost.equals(""))
			everTryHosts.put(lastLoginHost, "LogonFailed");
		SharedPreferences settings = getSharedPreferences(
				"TQAndroid", MODE_PRIVATE);
		String host0=settings.getString("host1", "rb.server.example");
		String host1=settings.getString("host2", "ra.server.example");
		String host2=settings.getString("host3", "");
		ArrayList<String> tryHosts=new ArrayList<String>();
		if(!host0.equals("")&&!tryHosts.contains(host0))
			tryHosts.add(host0);
		if(!host1.equals("")&&!tryHosts.contains(host1))
			tryHosts.add(host1);
		if(!host2.equals("")&&!tryHosts.contains(host2))
			tryHosts.add(host2);
		if(reconnectCount<tryHosts.size())
		{	
			app.getIUI().login();
			if(!lastLoginHost.equals("")){
				showLogingDialog(lastLoginHost);
				TQMisc.brokenType=TQMisc.BROKEN_NORMAL;
			}
		}	
		else
		{
			dismissProcessDlg();
			// The flag is tested before it is reset, so the logon-failure dialog appears only when
			// a connection or logon was in progress.
			if (TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED
					|| TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTING) {
				showConnInfoDialog(DIALOG_LOGINFAIL_MESSAGE);
			}
			TQMisc.setLogonFlag(TQMisc.STATE_NOT_CONNECT);
		}
	}

	@Override
	public void IOStarted() {
		dismissProcessDlg();
		// On success the IUI's retry flags are cleared before the state is marked connected.
		app.getIUI().clearReTryFlags();
		if(lastLoginHost!=null&&!lastLoginHost.equals(""))
			everTryHosts.put(lastLoginHost, "Sucess");
		TQMisc.brokenType = TQMisc.BROKEN_NORMAL;
		TQMisc.setLogonFlag(TQMisc.STATE_CONNECTED);
		final TQApp myApp = (TQApp) getApplicationContext();
		myApp.setIsUserDisconnected(false);
		myApp.setIOStart();
	}

	@Override
	public void connBroken() {
		TQMisc.setLogonFlag(TQMisc.STATE_NOT_CONNECT);
		TQApp myApp = (TQApp) getApplicationContext();
		myApp.stopAll();
		// A user logout stops here, with no dialog and no reconnect. A double login also gets no
		// dialog and no reconnect. BROKEN_BACK_DISC reconnects without any dialog.
		if (TQMisc.brokenType != TQMisc.BROKEN_USER_LOGOUT) {
			if (!isStoped) {
				if (TQMisc.brokenType != TQMisc.BROKEN_BACK_DISC && TQMisc.brokenType != TQMisc.BROKEN_DBLOGIN)
					showConnInfoDialog(DIALOG_CONNBRK_MESSAGE);
			}

			if (TQMisc.brokenType != TQMisc.BROKEN_DBLOGIN) {
				myApp.setActivityLogining();
				myApp.getIUI().login();
				if(!lastLoginHost.equals("")&&TQMisc.brokenType!=TQMisc.BROKEN_BACK_DISC)
				{
					showLogingDialog(lastLoginHost);
					TQMisc.brokenType=TQMisc.BROKEN_NORMAL;
				}
			}
		}
	}

	// 当长时间没有数据返回，进行连接状态检测
	public void checkLoginState() {
		// Skipped after a user logout, in the BROKEN_INIT state, or while a logon is in flight, so
		// a slow logon is left to its own timeout.
		if (TQMisc.brokenType == TQMisc.BROKEN_USER_LOGOUT || TQMisc.brokenType == TQMisc.BROKEN_INIT
				|| TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTING) { // 正在登陆中，等待登陆超时
			return;
		} else {
			long offset = System.currentTimeMillis() - TQMisc.getLastUpdateTime();
			 // The link counts as lost when the flag already says not connected or no update came
			 // for over 60 s; with checks every 10 s, detection comes 60 to 70 s after the last
			 // data.
			 if ((TQMisc.getLogonFlag() == TQMisc.STATE_NOT_CONNECT)  || offset > 60000L)
			 {
				if (!isStoped) {
					// Cancelling the timer raises the dialog once; polling resumes only when
					// onStart creates a new timer.
					if(timer!=null)
						timer.cancel();
					TQMisc.setLogonFlag(TQMisc.STATE_NOT_CONNECT);
					if(TQMisc.brokenType!=TQMisc.BROKEN_BACK_DISC)
						showConnInfoDialog(DIALOG_CONNBRK_MESSAGE);
				}
			}
		}
	}
	
	

	@Override
	public void connSuccessed() {
		// The transport is up but logon is pending; CONNECTING makes checkLoginState wait, and the
		// progress title changes to the CHECKID string unless brokenType is BROKEN_BACK_DISC.
		TQMisc.setLogonFlag(TQMisc.STATE_CONNECTING);
		if(TQMisc.brokenType!=TQMisc.BROKEN_BACK_DISC)
		updateProcessDlg(getResources().getString(R.string.CHECKID));
		Log.e("connsucessed", "Connsucessed");
	}
	
	public void tipNotConnect(){
		showConnInfoDialog(DIALOG_NOT_CONN);
	}

	/**
	 * Works like updateProcessDlg, with the LOGING string followed by the host as the title.
	 */
	public void showLogingDialog(String ip) {
		Bundle myBundle = new Bundle();
		myBundle.putString("Title", getResources().getString(R.string.LOGING)+" "+ip);
			Message msg = new Message();
			msg.setData(myBundle);
			msg.what = 1;
			logingProcessHandler.sendMessage(msg);
	}
	public void showLogin() {
		Intent intent = new Intent();
		intent.setClass(TQActivity.this, TQLogin.class);
		// 添加标记
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	@Override
	protected void onPrepareDialog(int dialogID, Dialog dialog) {
		// showDialog reuses a dialog it has already created, so the two titles that change between
		// showings are reset here each time.
		if(dialogID==DIALOG_SYM_NOT_FOUNT)
			dialog.setTitle(failSym+" "+getResources().getString(R.string.SYM_NOTFOUND));
		else if(dialogID==DIALOG_COMMON_MESSAGE)
			dialog.setTitle(msgString);
		
	}
	
	@Override
	protected Dialog onCreateDialog(int dialogID) {
		// Recorded so that logingProcessHandler can remove this dialog when a progress update
		// arrives.
		showingDialogID=dialogID;
		Dialog dialog = null;
		switch (dialogID) {
		case DIALOG_COMMON_MESSAGE:
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(msgString)
					.setPositiveButton(R.string.OK,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		case DIALOG_CONNFAIL_MESSAGE:
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.CONNFAIL)
					.setPositiveButton(R.string.OK,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		case DIALOG_DBLOGIN_MESSAGE:
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.DB_LOGIN)
					.setPositiveButton(R.string.OK,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
			break;
		case DIALOG_LOGINFAIL_MESSAGE:
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.LOGFAIL)
					.setPositiveButton(R.string.OK,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
			break;
		case DIALOG_CONNBRK_MESSAGE:
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.CONNECTBRK)
					.setPositiveButton(R.string.OK,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Goes to the login screen unless this page set className to
									// "Login", in which case the page's own onButtonRight runs.
									if (!className.equals("Login")) {
										showLogin();
									} else {
										onButtonRight();
									}
								}
							})
					.setNegativeButton(R.string.CANCEL,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
			break;
		case DIALOG_NETWORK_NOT_AVAILABLE:
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.NETNOTAVL)
					.setPositiveButton(R.string.OK,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
			break;
		case DIALOG_SYM_NOT_FOUNT:
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(failSym+" "+getResources().getString(R.string.SYM_NOTFOUND))
					.setPositiveButton(R.string.OK,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
			break;
		
		case DIALOG_ID_NOT_SET:
			dialog=new AlertDialog.Builder(this)
			.setIcon(R.drawable.alert_dialog_icon)
			.setTitle(getResources().getString(R.string.TIP_SETTING))
			.setPositiveButton(R.string.OK,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

							showLogin();
						}
					})
			.setNegativeButton(R.string.CANCEL,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

						}
					}).create();
			break;
		case DIALOG_IS_LOGIN:
			dialog=new AlertDialog.Builder(this)
			.setIcon(R.drawable.alert_dialog_icon)
			.setTitle(getResources().getString(R.string.TIP_ISLOGINNOW))
			.setPositiveButton(R.string.OK,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// OK starts a fresh login attempt with the same progress display that
							// the automatic retries use.
							app.getIUI().login();
							if(!lastLoginHost.equals("")){
							showLogingDialog(lastLoginHost);
							TQMisc.brokenType=TQMisc.BROKEN_NORMAL;
							}
						}
					})
			.setNegativeButton(R.string.CANCEL,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

						}
					}).create();
			break;
		case DIALOG_NOT_CONN:
			dialog=new AlertDialog.Builder(this)
			.setIcon(R.drawable.alert_dialog_icon)
			.setTitle(R.string.NOTCONN)
			.setPositiveButton(R.string.OK,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							if (!className.equals("Login")) {
								showLogin();
							} else {
								onButtonRight();
							}
						}
					})
			.setNegativeButton(R.string.CANCEL,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Declining clears the static isLoginNow, which all activities share.
							isLoginNow=false;
						}
					}).create();
			break;
		// Unknown IDs make onCreateDialog return null.
		default:
			break;
		}
		return dialog;
	}
}
