package com.tq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import data.IData;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import misc.TQCompatActivity;
import misc.TQMisc;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.QuoteServer;

/**
 * Test helper: the in-process stand-in server (stubs/) on a free port of 127.0.0.1 and the app on it.
 * new LoggedOnApp() starts the app from its launcher intent as a new user with id 1001, logged on;
 * new LoggedOnApp(clock) starts only the server (on that clock), for tests that log on their own way.
 * close() ends the screens, the app's connection and the server, so that nothing of one test
 * (timers, socket threads, the static logon state) reaches the next.
 */
public class LoggedOnApp {

	public final QuoteServer server;
	public final Context context = RuntimeEnvironment.getApplication();
	public TQAndroid menu;
	private final List<ActivityController<?>> screens = new ArrayList<>();

	/** The server on its own clock, the app logged on to it as 1001. */
	public LoggedOnApp() throws Exception {
		this(Clock.system(QuoteServer.HK));
		logOn();
	}

	/** Only the server, on its own clock, for tests that start the app their own way. */
	public static LoggedOnApp serverOnly() throws Exception {
		return new LoggedOnApp(Clock.system(QuoteServer.HK));
	}

	/** Only the server, on this clock; the login statics that survive earlier tests are reset. */
	public LoggedOnApp(Clock clock) throws Exception {
		TQMisc.setLogonFlag(TQMisc.STATE_NOT_CONNECT);
		TQMisc.brokenType = TQMisc.BROKEN_INIT;
		TQCompatActivity.lastLoginHost = "";
		TQCompatActivity.reconnectCount = 0;
		server = new QuoteServer(Paths.get("stubs/data"), 0, clock);
		server.start();
	}

	/** host1 = 127.0.0.1, no other host, the server's port, the id and auto_login, as TQLogin saves them. */
	public void savePrefs(String id, boolean autoLogin) {
		context.getSharedPreferences("TQAndroid", 0).edit().clear().putString("host1", "127.0.0.1").putString("host2", "")
				.putString("host3", "").putInt("host_port", server.getPort()).putString("id", id)
				.putBoolean("auto_login", autoLogin).commit();
	}

	/** Starts the main menu from the launcher intent, with the preferences as they are. */
	public ActivityController<TQAndroid> launch() {
		ActivityController<TQAndroid> controller = start(TQAndroid.class,
				context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
		menu = controller.get();
		return controller;
	}

	/** Launches the app as user 1001 with auto_login and waits until it is logged on and ready. */
	public ActivityController<TQAndroid> logOn() throws InterruptedException {
		savePrefs("1001", true);
		ActivityController<TQAndroid> controller = launch();
		// The logon flag alone comes too early: TQComm sets it about 100 ms before IOStarted clears
		// the caster's tables, and a screen that requests in between loses its requests. IOStarted
		// sets brokenType back to normal, and the menu says "Logged in" at its end.
		waitFor("logon", () -> TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED && TQMisc.brokenType == TQMisc.BROKEN_NORMAL
				&& context.getString(R.string.lOGOK).equals(ShadowToast.getTextOfLatestToast()));
		return controller;
	}

	/** Builds and starts a screen with the intent its caller made; close() ends it. */
	public <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		screens.add(controller);
		return controller;
	}

	/** Taps a cell of the main menu and returns the intent it starts, checked to be for screen. */
	public Intent tap(int cell, Class<? extends Activity> screen) {
		((GridView) menu.findViewById(R.id.myGridView)).performItemClick(null, cell, cell);
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Taps a cell of the main menu and starts the screen it asks for. */
	public <T extends Activity> ActivityController<T> open(int cell, Class<T> screen) {
		return start(screen, tap(cell, screen));
	}

	/** Runs the main looper until done holds, and once more after; fails after 20 s. */
	public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** A loopback port that nothing listens on: it was bound and closed again. */
	public static int deadPort() throws IOException {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	/** Runs the main looper for ms milliseconds. */
	public static void run(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	/** What TQApp's 180 s background timer sets when it fires, without the wait. */
	public static void backgroundTimedOut(TQApp app) {
		app.backgroundTimerOut = true;
	}

	/** The text of the view with this id in the row the list shows at that position. */
	public static String cell(ListView list, int row, int id) {
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
	}

	/** A finger drawn 100 px leftwards over v, as on a list header (TouchableTextView reports onTouchMoved(1)). */
	public static void swipeLeft(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 200, 10, 0));
	}

	/**
	 * Ends the screens (their watchdogs), logs off as the login screen's Logout does (no re-login
	 * follows), waits until the server has seen the logoff, ends the app's socket thread, then the server.
	 * A test ends the connections it made itself before this.
	 */
	public void close() throws InterruptedException {
		for (int i = screens.size() - 1; i >= 0; i--)
			if (!screens.get(i).get().isDestroyed())
				screens.get(i).close();
		IData idata = ((TQApp) context).getIData();
		TQMisc.brokenType = TQMisc.BROKEN_USER_LOGOUT;
		idata.logoff();
		waitFor("logoff", () -> server.loggedOnIds().isEmpty());
		idata.destroy();
		server.stop();
	}
}
