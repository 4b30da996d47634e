package com.tq;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import misc.TQCompatActivity;
import misc.TQMisc;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.QuoteServer;

/**
 * Test helper for the tests that log on: the stand-in quote server of stubs/ on a free port of
 * 127.0.0.1, the login preferences as the login screen stores them, and a wait that runs the main
 * looper while the app's socket threads work.
 */
public final class StandIn {

	private static final List<ActivityController<?>> screens = new ArrayList<>();

	private StandIn() {
	}

	/** Builds and starts a screen with the intent its caller made; stop() ends it. */
	public static <T extends Activity> ActivityController<T> screen(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		screens.add(controller);
		return controller;
	}

	/** Starts the stand-in server, after resetting the login statics that survive earlier tests. */
	public static QuoteServer start() throws Exception {
		TQMisc.setLogonFlag(TQMisc.STATE_NOT_CONNECT);
		TQMisc.brokenType = TQMisc.BROKEN_INIT;
		TQCompatActivity.lastLoginHost = "";
		TQCompatActivity.reconnectCount = 0;
		QuoteServer server = new QuoteServer(Paths.get("stubs/data"), 0);
		server.start();
		return server;
	}

	/** host1 = 127.0.0.1, no other host, the server's port, the id and auto_login, as TQLogin saves them. */
	public static void savePrefs(Context context, int port, String id, boolean autoLogin) {
		context.getSharedPreferences("TQAndroid", 0).edit().putString("host1", "127.0.0.1").putString("host2", "")
				.putString("host3", "").putInt("host_port", port).putString("id", id)
				.putBoolean("auto_login", autoLogin).commit();
	}

	/** Runs the main looper until done holds, and once more after; fails after 20 s. */
	public static void await(String what, BooleanSupplier done) throws InterruptedException {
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

	/** Ends the screens (their watchdogs), the app's socket threads (no callbacks after this) and the server. */
	public static void stop(QuoteServer server) {
		for (int i = screens.size() - 1; i >= 0; i--)
			screens.get(i).close();
		screens.clear();
		((TQApp) RuntimeEnvironment.getApplication()).getIData().destroy();
		server.stop();
	}
}
