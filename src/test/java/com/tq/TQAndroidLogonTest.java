/*
 * Tests how the main menu logs on when launched from the launcher intent, against a QuoteServer on
 * a free loopback port. Each test writes the TQAndroid preferences and launches the menu. It then
 * polls with LoggedOnApp.waitFor on the logon flag, on brokenType, on toasts, on dialog fragments
 * found by tag, or on lines the server writes to serverLog. setUp also routes HTTPS through the
 * server's HTTP listener with its own trust store. tearDown clears those JVM-wide properties
 * before LoggedOnApp.close logs off and stops the server.
 */
package com.tq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import misc.TQCompatActivity;
import misc.TQLogin;
import misc.TQMisc;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import data.TQData;
import server.QuoteServer;

/**
 * The startup prompt and auto-login, reference files, double login, background logoff and
 * the watchdog, server messages, region host map: the main menu as the launcher starts it,
 * against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class TQAndroidLogonTest {

	/**
	 * The reference files a logon fetches; autoLoginDownloadsReferenceFiles waits until every one
	 * of them exists in the app's files directory.
	 */
	static final String[] FILES = { "newsgroupname.txt", "broker_c.txt", "broker_e.txt", "tqsymbols.hkse",
			"tqsymbols.indices", "tqsymbols.hkfe", "tqsymbols.forex", "tqsymbols.menu" };

	LoggedOnApp standIn;
	QuoteServer server;
	/**
	 * Collects the server's log for the whole test; count() and contains() read it as one string.
	 */
	ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
	TQApp app;
	ActivityController<TQAndroid> menu;

	@Before
	public void setUp() throws Exception {
		standIn = LoggedOnApp.serverOnly();
		server = standIn.server;
		// Autoflush sends each printed line to the buffer at once, so the polling loops can see
		// it.
		server.setLog(new PrintStream(serverLog, true));
		app = (TQApp) RuntimeEnvironment.getApplication();
		// before the JVM's first TLS use: the stand-in's certificate is the only one trusted
		System.setProperty("javax.net.ssl.trustStore", "stubs/data/" + QuoteServer.TLS_STORE);
		System.setProperty("javax.net.ssl.trustStorePassword", QuoteServer.TLS_PASSWORD);
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(server.startHttp(0)));
	}

	@After
	public void tearDown() throws Exception {
		// System properties outlive a test in the same JVM, so they are cleared before the next
		// test starts.
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
		standIn.close();
	}

	TQAndroid launch() {
		menu = standIn.launch();
		return menu.get();
	}

	int logons() {
		return count("logon 1001 from");
	}

	/** How many times the server's log says this. */
	int count(String line) {
		// split treats line as a regular expression, and the limit -1 keeps trailing empty pieces,
		// so a match at the very end still counts. The number of pieces minus one is the count: a
		// log "x logon 1001 from y logon 1001 from" splits into three pieces, giving 2.
		return serverLog.toString().split(line, -1).length - 1;
	}

	static String fragmentText(TQAndroid activity, String tag) {
		DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		// null means the dialog is not shown: there is no fragment with that tag, it has no dialog
		// yet, or its dialog is already dismissed.
		return f == null || f.getDialog() == null || !f.getDialog().isShowing() ? null
				: shadowOf((AlertDialog) f.getDialog()).getMessage().toString();
	}

	/** Launched with auto_login: logs on at once with the progress dialog, then fetches the eight files into files/. */
	TQAndroid autoLogin() throws Exception {
		standIn.savePrefs("1001", true);
		TQAndroid activity = launch();
		shadowOf(Looper.getMainLooper()).idle();
		// After one idle the newest dialog must already be the progress dialog, titled LOGING plus
		// the host it connects to.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		assertEquals(app.getString(R.string.LOGING) + " 127.0.0.1", shadowOf((ProgressDialog) progress).getTitle().toString());
		String ok = app.getString(R.string.lOGOK);
		// Both conditions are needed: the progress dialog is gone and the lOGOK toast has
		// appeared.
		LoggedOnApp.waitFor("logon", () -> !progress.isShowing() && ok.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(TQMisc.STATE_CONNECTED, TQMisc.getLogonFlag());
		return activity;
	}

	@Test
	public void autoLoginDownloadsReferenceFiles() throws Exception {
		autoLogin();
		LoggedOnApp.waitFor("files", () -> {
			for (String name : FILES)
				if (!new File(app.getFilesDir(), name).isFile())
					return false;
			// Files on disk are not enough; the broker lookup for 1021 must also answer before the
			// test reads it.
			return app.getIData().getBrokerName(1021, 'E') != null;
		});
		assertEquals("Harbour Securities", app.getIData().getBrokerName(1021, 'E').trim());
		assertEquals(1, logons());
		assertEquals("no host map for an id outside 30000-30399", 0, count("HostMap.txt from"));
	}

	/** Logging on walks the hosts in turn: host 1 refuses the connect, so host 2 (host:port) is logged on to. */
	@Test
	public void loginWalksToTheNextHostWhenOneIsDead() throws Exception {
		// deadPort makes the connect to host1 be refused. host_port is set to 80, so reaching the
		// server shows that the port written after host2's colon is the one used.
		int dead = LoggedOnApp.deadPort();
		String live = "127.0.0.1:" + server.getPort();
		standIn.savePrefs("1001", true);
		app.getSharedPreferences("TQAndroid", 0).edit().putString("host1", "127.0.0.1:" + dead).putString("host2", live)
				.putInt("host_port", 80).commit();
		launch();
		String title = app.getString(R.string.LOGING) + " " + live;
		// The progress dialog's title names the host being tried, so waiting for host 2's title
		// shows that the walk has moved on.
		LoggedOnApp.waitFor("host 2", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& title.equals(String.valueOf(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getTitle())));
		assertEquals(live, TQCompatActivity.lastLoginHost);
		LoggedOnApp.waitFor("logon", () -> TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED);
		assertEquals(1, logons());
	}

	/** A host with no port number after its colon is passed over: host 2 is logged on to. */
	@Test
	public void loginSkipsAHostWithoutPortNumber() throws Exception {
		String live = "127.0.0.1:" + server.getPort();
		standIn.savePrefs("1001", true);
		// host_port still holds the server's port here, yet host 2 is the host logged on to, and
		// only once.
		app.getSharedPreferences("TQAndroid", 0).edit().putString("host1", "127.0.0.1:").putString("host2", live).commit();
		launch();
		LoggedOnApp.waitFor("logon", () -> TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED);
		assertEquals(live, TQCompatActivity.lastLoginHost);
		assertEquals(1, logons());
	}

	@Test
	public void idWithoutAutoLoginAsksFirst() throws Exception {
		// Without auto_login, a saved id only brings up the TIP_ISLOGINNOW prompt; nothing
		// connects until its positive button is clicked.
		standIn.savePrefs("1001", false);
		TQAndroid activity = launch();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.TIP_ISLOGINNOW), fragmentText(activity, "dialogIsLogin"));
		assertEquals(TQMisc.STATE_NOT_CONNECT, TQMisc.getLogonFlag());

		DialogFragment ask = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialogIsLogin");
		((AlertDialog) ask.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		LoggedOnApp.waitFor("logon", () -> TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED);
		assertTrue(server.loggedOnIds().contains("1001"));
	}

	@Test
	public void secondLogonWithSameIdShowsDoubleLoginWithoutRetry() throws Exception {
		TQAndroid activity = autoLogin();
		// A second client opens its own socket and logs on as 1001, so the server sees two logons
		// and the app shows DB_LOGIN.
		TQData other = new TQData(app, app);
		other.start();
		other.connect("127.0.0.1", server.getPort());
		other.logon("1001");
		try {
			LoggedOnApp.waitFor("DB_LOGIN", () -> fragmentText(activity, "dialogDbLogin") != null);
			assertEquals(app.getString(R.string.DB_LOGIN), fragmentText(activity, "dialogDbLogin"));
			assertEquals(TQMisc.BROKEN_DBLOGIN, TQMisc.brokenType);
			// Two more seconds with no third logon and no dialogBroken show that a double login is
			// not retried.
			LoggedOnApp.run(2000);
			assertEquals(2, logons());
			assertEquals(app.getString(R.string.DB_LOGIN), fragmentText(activity, "dialogDbLogin"));
			assertNull(fragmentText(activity, "dialogBroken"));
		} finally {
			// The extra client is ended here, because LoggedOnApp.close only logs off the app's
			// own connection.
			other.destroy();
		}
	}

	@Test
	public void serverMessageShowsAsMessageDialog() throws Exception {
		TQAndroid activity = autoLogin();
		server.message("Trading resumes at 14:00");
		LoggedOnApp.waitFor("message", () -> fragmentText(activity, "commMessage") != null);
		assertEquals("Trading resumes at 14:00", fragmentText(activity, "commMessage"));

		// Another screen in front: the menu is stopped and its state saved; the message waits for it.
		DialogFragment shown = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("commMessage");
		((AlertDialog) shown.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Dismissing the first message frees the commMessage tag. The second message arrives while
		// the menu is stopped with its state saved, and it must show after restart and resume.
		menu.pause().stop().saveInstanceState(new Bundle());
		server.message("Market closed");
		LoggedOnApp.run(1000);
		menu.restart().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Market closed", fragmentText(activity, "commMessage"));
	}

	/** Back after the 180 s background timeout: logged off 0.5 s later, then logged on again with no dialog. */
	@Test
	public void returnAfterBackgroundTimeoutLogsOnAgainSilently() throws Exception {
		TQAndroid activity = autoLogin();
		menu.pause().stop();
		// Sets the flag the 180 s timer would set, so resuming brings the logoff and then a second
		// logon.
		LoggedOnApp.backgroundTimedOut(app);
		menu.restart().resume();
		LoggedOnApp.waitFor("logoff", () -> serverLog.toString().contains("logoff 1001"));
		// Waiting on brokenType as well as on the count makes the dialog checks below run after
		// the second logon has completed.
		LoggedOnApp.waitFor("second logon", () -> logons() == 2 && TQMisc.brokenType == TQMisc.BROKEN_NORMAL);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(fragmentText(activity, "dialogBroken"));
		Dialog latest = ShadowDialog.getLatestDialog();
		// Silent means that neither the broken-connection fragment nor a progress dialog is
		// showing.
		assertFalse(latest instanceof ProgressDialog && latest.isShowing());
	}

	/**
	 * Id 30001 pings T1101, K1155 and S.D05, all known (111); the [111] hosts of the stand-in's HostMap.txt,
	 * fetched over HTTPS from the app's fixed URL through the proxy settings, become host1-host3, and the next logon goes to host1.
	 */
	@Test
	public void regionIdTakesItsHostsFromTheHostMap() throws Exception {
		String port = String.valueOf(server.getPort());
		standIn.savePrefs("30001", true);
		launch();
		SharedPreferences prefs = app.getSharedPreferences("TQAndroid", 0);
		LoggedOnApp.waitFor("host map", () -> !prefs.getString("host1", "").equals("127.0.0.1"));
		assertEquals("localhost:" + port, prefs.getString("host1", null));
		assertEquals("127.0.0.1:" + port, prefs.getString("host2", null));
		assertEquals("", prefs.getString("host3", null));

		menu.pause().stop();
		LoggedOnApp.backgroundTimedOut(app);
		menu.restart().resume();
		// After the background timeout the logon repeats and the host map is fetched again, so the
		// log holds two of each, and the new logon goes to host1, localhost.
		LoggedOnApp.waitFor("second logon", () -> count("logon 30001 from") == 2
				&& count("https GET /temp/HostMap.txt from ") == 2);
		assertEquals("localhost:" + port, TQCompatActivity.lastLoginHost);
	}

	/** The watchdog: disconnected, a check shows CONNECTBRK, whose OK opens the login screen; not after a user logout. */
	@Test
	public void watchdogShowsConnectionBrokenUnlessUserLoggedOut() throws Exception {
		// Without auto_login nothing logs on, so the flags below are set by hand and
		// checkLoginState is called directly.
		standIn.savePrefs("1001", false);
		TQAndroid activity = launch();
		TQMisc.setLogonFlag(TQMisc.STATE_NOT_CONNECT);
		TQMisc.brokenType = TQMisc.BROKEN_USER_LOGOUT;
		activity.checkLoginState();
		shadowOf(Looper.getMainLooper()).idle();
		// After a user logout the check shows no dialog.
		assertNull(fragmentText(activity, "dialogBroken"));

		TQMisc.setLogonFlag(TQMisc.STATE_NOT_CONNECT);
		TQMisc.brokenType = TQMisc.BROKEN_NORMAL;
		activity.checkLoginState();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.CONNECTBRK), fragmentText(activity, "dialogBroken"));
		DialogFragment broken = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialogBroken");
		((AlertDialog) broken.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// OK on CONNECTBRK starts TQLogin from the menu.
		assertEquals(TQLogin.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
