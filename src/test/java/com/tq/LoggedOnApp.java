package com.tq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import misc.TQMisc;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.QuoteServer;

/**
 * Test helper: the app started from its launcher intent as a new user with id 1001, logged on to the
 * in-process stand-in server (stubs/). close() ends the screens, the app's connection and the server,
 * so that nothing of one test (timers, socket threads, the static logon flag) reaches the next.
 */
public class LoggedOnApp {

	public final QuoteServer server;
	public final TQAndroid menu;
	private final List<ActivityController<?>> screens = new ArrayList<>();

	public LoggedOnApp() throws Exception {
		TQMisc.setLogonFlag(TQMisc.STATE_NOT_CONNECT);
		server = new QuoteServer(Paths.get("stubs/data"), 0);
		server.start();
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences("TQAndroid", 0).edit().putString("host1", "127.0.0.1").putString("host2", "")
				.putInt("host_port", server.getPort()).putString("id", "1001").putBoolean("auto_login", true).commit();
		menu = start(TQAndroid.class, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).get();
		// The logon flag alone comes too early: TQComm sets it about 100 ms before IOStarted clears
		// the caster's tables, and a screen that requests in between loses its requests. The menu
		// says "Logged in" at the end of its IOStarted.
		waitFor("logon", () -> TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED
				&& context.getString(R.string.lOGOK).equals(ShadowToast.getTextOfLatestToast()));
	}

	public <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		screens.add(controller);
		return controller;
	}

	/** Taps a cell of the main menu and starts the screen it asks for. */
	public <T extends Activity> ActivityController<T> open(int cell, Class<T> screen) {
		((GridView) menu.findViewById(R.id.myGridView)).performItemClick(null, cell, cell);
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return start(screen, intent);
	}

	public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	public void close() {
		for (int i = screens.size() - 1; i >= 0; i--)
			if (!screens.get(i).get().isDestroyed())
				screens.get(i).pause().stop().destroy();
		((TQApp) RuntimeEnvironment.getApplication()).getIData().disconnect();
		server.stop();
	}
}
