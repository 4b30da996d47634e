package monitor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.tq.TQAndroid;
import com.tq.TQApp;

import data.IData;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import misc.TQMisc;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.QuoteServer;

/**
 * The stand-in quote server in-process on a free port and the app started from its launcher,
 * logged on to it as subscriber 1001; then a main menu cell is clicked as a user would.
 */
final class StandIn {
	final QuoteServer server;
	final TQAndroid main;

	StandIn() throws Exception {
		TQMisc.setLogonFlag(TQMisc.STATE_NOT_CONNECT);
		TQMisc.brokenType = TQMisc.BROKEN_INIT;
		server = new QuoteServer(Paths.get("stubs/data"), 0);
		server.start();
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences("TQAndroid", 0).edit().putString("host1", "127.0.0.1").putString("host2", "")
				.putInt("host_port", server.getPort()).putString("id", "1001").putBoolean("auto_login", true).commit();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		main = Robolectric.buildActivity(TQAndroid.class, launcher).setup().get();
		// The flag reads CONNECTED some 100 ms before the socket takes requests (requests sent then
		// are lost); IOStarted, called once it does, sets brokenType back to normal.
		idleUntil(() -> TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED && TQMisc.brokenType == TQMisc.BROKEN_NORMAL);
	}

	/** Clicks main menu cell pos and returns the intent it starts. */
	Intent clickCell(int pos) {
		GridView grid = main.findViewById(com.tq.R.id.myGridView);
		grid.performItemClick(null, pos, pos);
		return shadowOf(main).getNextStartedActivity();
	}

	/** A finger drawn 100 px leftwards over v, as on a list header (TouchableTextView reports onTouchMoved(1)). */
	static void swipeLeft(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 200, 10, 0));
	}

	/** Runs the main looper until ok holds, for at most 10 s. */
	static void idleUntil(BooleanSupplier ok) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (ok.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(50);
		}
	}

	/**
	 * Logs off as the login screen's Logout does (no re-login follows), waits for the app to see the
	 * connection broken, ends its socket thread, then the server: nothing of this test reaches the next.
	 */
	void stop() throws InterruptedException {
		IData idata = ((TQApp) RuntimeEnvironment.getApplication()).getIData();
		TQMisc.brokenType = TQMisc.BROKEN_USER_LOGOUT;
		idata.logoff();
		idleUntil(() -> TQMisc.getLogonFlag() == TQMisc.STATE_NOT_CONNECT);
		idata.destroy();
		server.stop();
	}
}
