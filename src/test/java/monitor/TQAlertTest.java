package monitor;

import static com.tq.LoggedOnApp.cell;
import static com.tq.LoggedOnApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;
import android.widget.ListView;

import com.tq.LoggedOnApp;
import com.tq.R;
import com.tq.TQAndroid;
import com.tq.TQApp;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import misc.TQMisc;

import model.AlertModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TQAlertTest {

	LoggedOnApp app;

	@Before
	public void setUp() throws Exception {
		app = new LoggedOnApp();
	}

	@After
	public void tearDown() throws Exception {
		app.close();
	}

	/** The alert model's sound pool, told that R.raw.alert has loaded, as the device tells it. */
	static ShadowSoundPool sound(AlertModel model) throws Exception {
		java.lang.reflect.Field f = AlertModel.class.getDeclaredField("mSoundPool");
		f.setAccessible(true);
		ShadowSoundPool pool = shadowOf((SoundPool) f.get(model));
		pool.notifyResourceLoaded(R.raw.alert, true);
		return pool;
	}

	/** Whether the latest toast is an alert ("Alert:Code 5,..."); the app's other toasts say "Logged in". */
	static boolean alerted(android.content.Context c) {
		String t = ShadowToast.getTextOfLatestToast();
		return t != null && t.startsWith(c.getString(R.string.ALERT) + ":");
	}

	/**
	 * From the main menu: an alert on 5 with only an upper limit of 62. With the pop-up toggle off
	 * a trade above it adds a history row (at most 20 kept, Clear empties them) but no toast or sound.
	 * After leaving the screen, and after the server has made the app reconnect, a trade above the
	 * limit gives the toast and the alarm sound while the main menu shows.
	 */
	@Test
	public void tradeAboveUpperLimitAlertsOnTheMainMenuAfterReconnect() throws Exception {
		TQAndroid menu = app.menu;
		ShadowSoundPool pool = sound(((TQApp) menu.getApplication()).getAlertModel());
		ShadowToast.reset();
		app.server.trade("5", 61, 1000);
		ActivityController<TQAlert> controller = app.open(11, TQAlert.class);
		TQAlert alert = controller.get();
		alert.findViewById(R.id.add).performClick();
		AlertEditorDialog editor = (AlertEditorDialog) ShadowDialog.getLatestDialog();
		((EditText) editor.findViewById(R.id.code_edit)).setText("5");
		((EditText) editor.findViewById(R.id.up_limit)).setText("62");
		editor.findViewById(R.id.okButton).performClick();
		ListView rows = alert.findViewById(R.id.alert_items);
		waitFor("5 live", () -> cell(rows, 0, R.id.col2).equals("61.00"));

		alert.findViewById(R.id.is_dlg_tip).performClick();
		app.server.trade("5", 62.5, 1000);
		ListView history = alert.findViewById(R.id.alert_hist_items);
		waitFor("history row", () -> history.getAdapter().getCount() == 1);
		assertEquals("5", cell(history, 0, R.id.code));
		assertEquals("62.50", cell(history, 0, R.id.price));
		assertEquals(alert.getString(R.string.ALERT_UL) + " 62", cell(history, 0, R.id.limit));
		assertFalse(alerted(alert));
		assertFalse(pool.wasResourcePlayed(R.raw.alert));

		for (int i = 0; i < 21; i++) {
			alert.updateValue(0, 1, "63.00");
			alert.timerHandler.sendMessage(new Message());
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("at most 20", 20, history.getAdapter().getCount());
		alert.findViewById(R.id.clear).performClick();
		assertEquals(0, history.getAdapter().getCount());

		alert.findViewById(R.id.is_dlg_tip).performClick();
		controller.pause().stop().destroy();
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		app.server.setLog(new PrintStream(log, true));
		app.server.kick("1001");
		waitFor("logged on again", () -> log.toString().contains("logon 1001") && TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED);
		app.server.trade("5", 63.5, 1000);
		waitFor("toast", () -> alerted(menu));
		String toast = ShadowToast.getTextOfLatestToast();
		assertTrue(toast, toast.startsWith(menu.getString(R.string.ALERT) + ":" + menu.getString(R.string.CODE) + " 5,"));
		assertTrue(toast, toast.contains("63.50") && toast.contains(menu.getString(R.string.ALERT_UL) + " 62"));
		assertTrue(pool.wasResourcePlayed(R.raw.alert));
	}
}
