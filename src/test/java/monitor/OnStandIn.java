package monitor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.tq.R;
import com.tq.TQAndroid;
import com.tq.TQApp;

import java.nio.file.Paths;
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
 * Shared by the tests of the forex, monitor, portfolio and alert screens: the stand-in quote server on
 * a free port of 127.0.0.1, the main menu logged on to it as id 1001, menu cells opened as the app
 * opens them, and a wait that runs the main looper while the socket threads work.
 */
public final class OnStandIn {

	private static final List<ActivityController<?>> started = new ArrayList<>();

	private OnStandIn() {
	}

	/** The login statics as a fresh process has them; they survive from one test to the next. */
	static void resetLogin() {
		TQMisc.setLogonFlag(TQMisc.STATE_NOT_CONNECT);
		TQMisc.brokenType = TQMisc.BROKEN_INIT;
		TQCompatActivity.lastLoginHost = "";
		TQCompatActivity.reconnectCount = 0;
	}

	/** Resets the login statics, starts the server and saves the login prefs. */
	public static QuoteServer start() throws Exception {
		resetLogin();
		QuoteServer server = new QuoteServer(Paths.get("stubs/data"), 0);
		server.start();
		RuntimeEnvironment.getApplication().getSharedPreferences("TQAndroid", 0).edit().putString("host1", "127.0.0.1")
				.putString("host2", "").putInt("host_port", server.getPort()).putString("id", "1001")
				.putBoolean("auto_login", true).commit();
		return server;
	}

	/** Closes the screens, ends the app's socket threads (no callbacks after this) and the server, and resets the login statics. */
	public static void stop(QuoteServer server) {
		closeScreens();
		((TQApp) RuntimeEnvironment.getApplication()).getIData().destroy();
		server.stop();
		resetLogin();
	}

	/**
	 * The main menu from the launcher intent, once auto-login has connected and the menu has said
	 * "Logged in". The logon flag alone comes too early: TQComm sets it about 100 ms before
	 * IOStarted clears the caster's tables, and requests made in between are lost.
	 */
	public static TQAndroid logOn() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		TQAndroid menu = setup(TQAndroid.class, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()))
				.get();
		await("logon", () -> TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED
				&& context.getString(R.string.lOGOK).equals(ShadowToast.getTextOfLatestToast()));
		return menu;
	}

	/** Clicks a cell of the main menu and returns the intent of the screen it starts. */
	public static Intent click(TQAndroid menu, int cell) {
		GridView grid = menu.findViewById(R.id.myGridView);
		grid.performItemClick(grid.getChildAt(cell), cell, cell);
		return shadowOf(menu).getNextStartedActivity();
	}

	/** Clicks a cell of the main menu and starts the screen it asks for, with its intent. */
	public static Activity open(TQAndroid menu, int cell) {
		return start(click(menu, cell));
	}

	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) {
		try {
			return setup((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Builds and starts a screen; closeScreens ends it with the test. */
	public static <T extends Activity> ActivityController<T> setup(Class<T> c, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(c, intent).setup();
		started.add(controller);
		return controller;
	}

	/**
	 * Takes the screens the test started through onStop to onDestroy, which cancels their
	 * login-check timers; left running, those would show their dialogs during later tests.
	 */
	public static void closeScreens() {
		for (ActivityController<?> c : started)
			if (!c.get().isDestroyed())
				c.close();
		started.clear();
	}

	/** Text of the view with the given id in the row the list would show at that position. */
	public static String cell(ListView list, int row, int id) {
		View v = list.getAdapter().getView(row, null, list);
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Runs the main looper until done holds; fails after 20 s. */
	public static void await(String what, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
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
}
