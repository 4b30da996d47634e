package misc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.tq.R;
import com.tq.TQAndroid;
import com.tq.TQApp;

import data.IConnListener;
import data.IData;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import static misc.TQCompatActivity.lastLoginHost;
import static misc.TQCompatActivity.reconnectCount;

/**
 * Base of the list menu screens: the ListActivity counterpart of TQActivity. It applies the saved
 * language, and while visible listens for connection events, runs the periodic login-state check
 * and shows the connection dialogs. onCreate sets no content, so a subclass may still request
 * window features after super.onCreate; the list itself comes from ListActivity.
 */
public abstract class TQMenuActivity extends ListActivity implements IConnListener {

	protected TQApp app;

	protected IData idata;

	protected abstract String getPageTitle();

	protected int lang_index = 0;
	ProgressDialog mLogingDialog;
	/**
	 * Set in onCreateDialog and removed before the progress dialog is shown.
	 */
	int showingDialogID = -1;
	boolean isStoped = true;
	Timer timer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.app = (TQApp) this.getApplicationContext();
		this.idata = app.getIData();

		// Applied before subclasses build their lists, so their strings resolve in that language.
		loadSavedLang();
	}

	/**
	 * Same rules as TQActivity.loadSavedLang: default index 0 for CN, 1 for HK or TW, 2 otherwise;
	 * timezone defaults to 8.
	 */
	public void loadSavedLang() {
		SharedPreferences settings = getSharedPreferences(getResources()
				.getString(R.string.PREF_NAME), MODE_PRIVATE);

		Configuration config = getResources().getConfiguration();
		String country = config.locale.getCountry();
		int defaultIndex = 2;
		if (country.equals("CN"))
			defaultIndex = 0;
		else if (country.equals("HK") || country.equals("TW"))
			defaultIndex = 1;

		this.lang_index = settings.getInt(TQActivity.SAVED_LANG_KEY, defaultIndex);
		TQMisc.setTimeZone(settings.getFloat(TQAndroid.SAVED_TIMEZONE_KEY, (float) 8));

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
		getResources().updateConfiguration(config, getResources().getDisplayMetrics());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The new configuration carries the system locale; the saved one is put back.
		loadSavedLang();
	}

	@Override
	protected void onStart() {
		isStoped = false;
		idata.registerConnListener(this);
		// A cancelled Timer cannot be reused, so each start gets a new one. First check after 3 s,
		// then every 10 s.
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				checkLoginState();
			}
		}, 3000, 10000);
		super.onStart();
	}

	@Override
	protected void onStop() {
		isStoped = true;
		idata.unregisterConnListener(this);
		if (timer != null) {
			timer.cancel();
		}
		super.onStop();
	}

	/**
	 * what 0 closes the login progress dialog, what 1 shows it with the "Title" text.
	 */
	protected Handler logingProcessHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			if (showingDialogID > 0) {
				removeDialog(showingDialogID);
				showingDialogID = -1;
			}
			if (msg.what == 0) {
				if (mLogingDialog != null && mLogingDialog.isShowing())
					mLogingDialog.dismiss();
			} else if (msg.what == 1) {
				if (mLogingDialog == null) {
					mLogingDialog = new ProgressDialog(TQMenuActivity.this);
					mLogingDialog.setCancelable(true);
				}
				mLogingDialog.setTitle(msg.getData().getString("Title"));
				mLogingDialog.show();
			}
			super.handleMessage(msg);
		}
	};

	public void dismissProcessDlg() {
		logingProcessHandler.sendEmptyMessage(0);
	}

	public void updateProcessDlg(String title) {
		Bundle myBundle = new Bundle();
		myBundle.putString("Title", title);
		Message msg = new Message();
		msg.what = 1;
		msg.setData(myBundle);
		logingProcessHandler.sendMessage(msg);
	}

	public void showLogingDialog(String ip) {
		updateProcessDlg(getResources().getString(R.string.LOGING) + " " + ip);
	}

	/**
	 * Shows the dialog of the given TQActivity id on the main thread.
	 */
	protected Handler superDialogHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			showDialog(msg.what);
			super.handleMessage(msg);
		}
	};

	public void showConnInfoDialog(int dialogID) {
		// No broken-connection dialog after a double login.
		if (TQMisc.brokenType == TQMisc.BROKEN_DBLOGIN && dialogID == TQActivity.DIALOG_CONNBRK_MESSAGE)
			return;
		superDialogHandler.sendEmptyMessage(dialogID);
	}

	public void showLogin() {
		Intent intent = new Intent();
		intent.setClass(this, TQLogin.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	/**
	 * Distinct non-empty hosts of "host1" to "host3"; a failed connect or logon starts another login
	 * while reconnectCount is below this.
	 */
	int getTryHostCount() {
		SharedPreferences settings = getSharedPreferences("TQAndroid", MODE_PRIVATE);
		ArrayList<String> tryHosts = new ArrayList<String>();
		String[] hosts = { settings.getString("host1", "ra.server.example"),
				settings.getString("host2", "rb.server.example"), settings.getString("host3", "") };
		for (String host : hosts) {
			if (!host.equals("") && !tryHosts.contains(host))
				tryHosts.add(host);
		}
		return tryHosts.size();
	}

	@Override
	public void doubleLogon() {
		TQMisc.brokenType = TQMisc.BROKEN_DBLOGIN;
		TQMisc.setLogonFlag(TQMisc.STATE_NOT_CONNECT);
		if (!isStoped) {
			showConnInfoDialog(TQActivity.DIALOG_DBLOGIN_MESSAGE);
		}
	}

	@Override
	public void connFailed() {
		if (reconnectCount < getTryHostCount()) {
			app.getIUI().login();
			if (!lastLoginHost.equals("")) {
				showLogingDialog(lastLoginHost);
				TQMisc.brokenType = TQMisc.BROKEN_NORMAL;
			}
		} else {
			dismissProcessDlg();
			TQMisc.setLogonFlag(TQMisc.STATE_NOT_CONNECT);
			showConnInfoDialog(TQActivity.DIALOG_CONNFAIL_MESSAGE);
		}
	}

	@Override
	public void logonFailed() {
		if (reconnectCount < getTryHostCount()) {
			app.getIUI().login();
			if (!lastLoginHost.equals("")) {
				showLogingDialog(lastLoginHost);
				TQMisc.brokenType = TQMisc.BROKEN_NORMAL;
			}
		} else {
			dismissProcessDlg();
			// The failure dialog appears only if the state was connected or connecting.
			if (TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED
					|| TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTING) {
				showConnInfoDialog(TQActivity.DIALOG_LOGINFAIL_MESSAGE);
			}
			TQMisc.setLogonFlag(TQMisc.STATE_NOT_CONNECT);
		}
	}

	@Override
	public void IOStarted() {
		dismissProcessDlg();
		app.getIUI().clearReTryFlags();
		TQMisc.brokenType = TQMisc.BROKEN_NORMAL;
		TQMisc.setLogonFlag(TQMisc.STATE_CONNECTED);
		app.setIsUserDisconnected(false);
		app.setIOStart();
	}

	@Override
	public void connBroken() {
		TQMisc.setLogonFlag(TQMisc.STATE_NOT_CONNECT);
		app.stopAll();
		if (TQMisc.brokenType != TQMisc.BROKEN_USER_LOGOUT) {
			if (!isStoped && TQMisc.brokenType != TQMisc.BROKEN_BACK_DISC && TQMisc.brokenType != TQMisc.BROKEN_DBLOGIN)
				showConnInfoDialog(TQActivity.DIALOG_CONNBRK_MESSAGE);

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

	/**
	 * Runs on the Timer thread: when disconnected, or with no update for over 60 s, the
	 * broken-connection dialog is shown once per onStart.
	 */
	public void checkLoginState() {
		if (TQMisc.brokenType == TQMisc.BROKEN_USER_LOGOUT || TQMisc.brokenType == TQMisc.BROKEN_INIT
				|| TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTING) {
			return;
		}
		long offset = System.currentTimeMillis() - TQMisc.getLastUpdateTime();
		if ((TQMisc.getLogonFlag() == TQMisc.STATE_NOT_CONNECT) || offset > 60000L) {
			if (!isStoped) {
				if (timer != null)
					timer.cancel();
				TQMisc.setLogonFlag(TQMisc.STATE_NOT_CONNECT);
				if (TQMisc.brokenType != TQMisc.BROKEN_BACK_DISC)
					showConnInfoDialog(TQActivity.DIALOG_CONNBRK_MESSAGE);
			}
		}
	}

	@Override
	public void connSuccessed() {
		// Connected but not yet logged in; CONNECTING pauses checkLoginState until the login ends.
		TQMisc.setLogonFlag(TQMisc.STATE_CONNECTING);
		if (TQMisc.brokenType != TQMisc.BROKEN_BACK_DISC)
			updateProcessDlg(getResources().getString(R.string.CHECKID));
		Log.e("connsucessed", "Connsucessed");
	}

	@Override
	protected Dialog onCreateDialog(int dialogID) {
		showingDialogID = dialogID;
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setIcon(R.drawable.alert_dialog_icon)
				.setPositiveButton(R.string.OK, null);
		switch (dialogID) {
		case TQActivity.DIALOG_CONNFAIL_MESSAGE:
			return builder.setTitle(R.string.CONNFAIL).create();
		case TQActivity.DIALOG_DBLOGIN_MESSAGE:
			return builder.setTitle(R.string.DB_LOGIN).create();
		case TQActivity.DIALOG_LOGINFAIL_MESSAGE:
			return builder.setTitle(R.string.LOGFAIL).create();
		case TQActivity.DIALOG_CONNBRK_MESSAGE:
			return builder.setTitle(R.string.CONNECTBRK)
					.setPositiveButton(R.string.OK,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									showLogin();
								}
							})
					.setNegativeButton(R.string.CANCEL, null).create();
		default:
			return null;
		}
	}
}
