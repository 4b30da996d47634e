/*
 * Logs the app onto a local QuoteServer, opens the index board from grid cell 4 over the menu, and
 * checks what the board does when its connection is ended from outside. setUp routes the server's
 * log into serverLog, and logons are counted from that text. tearDown closes everything through
 * standIn.close().
 */
package misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.tq.LoggedOnApp;
import com.tq.R;
import com.tq.TQAndroid;
import com.tq.TQApp;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import monitor.TQIndex;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import data.TQData;
import server.QuoteServer;

/** On a TQActivity screen (the index board, opened from the logged-on main menu): double login and background logoff. */
@RunWith(RobolectricTestRunner.class)
public class TQActivityConnTest {

	LoggedOnApp standIn;
	QuoteServer server;
	ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
	TQApp app;
	ActivityController<TQAndroid> menu;
	ActivityController<TQIndex> screen;

	@Before
	public void setUp() throws Exception {
		standIn = LoggedOnApp.serverOnly();
		server = standIn.server;
		server.setLog(new PrintStream(serverLog, true));
		app = (TQApp) RuntimeEnvironment.getApplication();
		menu = standIn.logOn();
		Intent intent = standIn.tap(4, TQIndex.class);
		// The menu is paused, the board is started and then the menu is stopped and its state
		// saved, the order Android uses when one activity covers another.
		menu.pause();
		screen = standIn.start(TQIndex.class, intent);
		menu.stop().saveInstanceState(new Bundle());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() throws Exception {
		standIn.close();
	}

	int logons() {
		// A limit of -1 keeps trailing empty pieces, so a match at the very end of the log still
		// counts; two matches give three pieces, hence the minus one.
		return serverLog.toString().split("logon 1001 from", -1).length - 1;
	}

	@Test
	public void secondLogonWithSameIdShowsDoubleLoginAndStaysOff() throws Exception {
		// A second client that logs on with the same id 1001 the app already uses.
		TQData other = new TQData(app, app);
		other.start();
		other.connect("127.0.0.1", server.getPort());
		other.logon("1001");
		try {
			String dbLogin = app.getString(R.string.DB_LOGIN);
			LoggedOnApp.waitFor("DB_LOGIN", () -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& dbLogin.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// Two more seconds pass; the same dialog must still be showing with no newer one, and
			// the log must hold just two logons, the app's and this client's.
			LoggedOnApp.run(2000);
			assertTrue(dialog.isShowing());
			assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
			assertEquals(2, logons());
		} finally {
			// Closed in finally, so a failed wait does not leave the second connection open.
			other.destroy();
		}
	}

	/** Back after the 180 s background timeout: the screen's connBroken logs on again through the main menu, with no dialog. */
	@Test
	public void returnAfterBackgroundTimeoutLogsOnAgainSilently() throws Exception {
		screen.pause().stop();
		// Called while the board is stopped, so the restart and resume below act as the return
		// from the background.
		LoggedOnApp.backgroundTimedOut(app);
		screen.restart().resume();
		LoggedOnApp.waitFor("logoff", () -> serverLog.toString().contains("logoff 1001"));
		// Waits for the app's second logon and for TQMisc.brokenType to read BROKEN_NORMAL.
		LoggedOnApp.waitFor("second logon", () -> logons() == 2 && TQMisc.brokenType == TQMisc.BROKEN_NORMAL);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog latest = ShadowDialog.getLatestDialog();
		// The latest dialog may be null; only a showing one fails the test.
		assertFalse(latest != null && latest.isShowing());
		assertEquals(TQMisc.STATE_CONNECTED, TQMisc.getLogonFlag());
	}
}
