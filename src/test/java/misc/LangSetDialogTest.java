/*
 * Opens the language and time-zone dialog from the main menu's SET cell, answers it and feeds its
 * result back to the menu. Each test then checks grid labels, the saved preference values and
 * TQMisc's locale and zone. The set helpers pair the menu's startActivityForResult request with
 * the dialog's result, and idle runs the main-looper tasks the menu posts in response. One test
 * destroys the menu and starts it again on an English device, which shows that the saved language
 * choice outlasts the first menu.
 */
package misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.GridView;
import android.widget.RadioButton;

import com.tq.R;
import com.tq.TQAndroid;
import com.tq.TQApp;

import java.util.Map;

import model.ChartModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** SET on the main menu opens LangSetDialog; its OK result switches language and time zone. */
@RunWith(RobolectricTestRunner.class)
public class LangSetDialogTest {

	TQApp app;
	SharedPreferences prefs;

	@Before
	public void setUp() {
		app = (TQApp) RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences(app.getString(R.string.PREF_NAME), Context.MODE_PRIVATE);
		// The zone is set through TQMisc's static setter, and one test changes it, so each test
		// starts from zone 8.
		TQMisc.setTimeZone(8);
	}

	static void idle() {
		// Runs every task queued on the main looper, so results the activities post are applied
		// before assertions read them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ActivityController<TQAndroid> start() {
		Context context = RuntimeEnvironment.getApplication();
		// Uses the package's own launch intent, so the menu starts as it would from the launcher.
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		ActivityController<TQAndroid> menu = Robolectric.buildActivity(TQAndroid.class, launcher).setup();
		idle();
		return menu;
	}

	static String label(TQAndroid menu, int cell) {
		// Each adapter item is a map whose "ItemText" value is the cell's label, so labels are
		// read without drawing the grid.
		return (String) ((Map<?, ?>) ((GridView) menu.findViewById(R.id.myGridView)).getAdapter().getItem(cell)).get("ItemText");
	}

	static void set(TQAndroid menu, int radioId) {
		set(menu, radioId, R.id.okButton);
	}

	/** Taps SET (cell 14), checks one radio button, taps OK or Cancel and hands the result back to the menu. */
	static void set(TQAndroid menu, int radioId, int buttonId) {
		GridView grid = menu.findViewById(R.id.myGridView);
		// Position and id 14 both name the SET cell.
		grid.performItemClick(null, 14, 14);
		// The same request intent is handed back with the result below, so the menu can match it
		// to its pending request.
		Intent request = shadowOf(menu).getNextStartedActivityForResult().intent;
		assertEquals(LangSetDialog.class.getName(), request.getComponent().getClassName());
		LangSetDialog dialog = Robolectric.buildActivity(LangSetDialog.class, request).setup().get();
		((RadioButton) dialog.findViewById(radioId)).performClick();
		dialog.findViewById(buttonId).performClick();
		assertTrue(dialog.isFinishing());
		// OK must set RESULT_OK and any other button RESULT_CANCELED before the result is
		// delivered.
		assertEquals(buttonId == R.id.okButton ? Activity.RESULT_OK : Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
		// Delivers the dialog's code and data to the menu as if the dialog had just returned.
		shadowOf(menu).receiveResult(request, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		idle();
	}

	@Test
	public void languageSwitchesGridAtOnceAndHoldsAfterRestart() {
		ActivityController<TQAndroid> first = start();
		TQAndroid menu = first.get();
		assertEquals("Settings", label(menu, 14));

		// A new user on an English device: Simplified Chinese must take effect too.
		set(menu, R.id.chs);
		assertEquals("设置", label(menu, 14));
		// Saved codes seen in this test: 0 for Simplified, 1 for Traditional and 2 for English.
		assertEquals(0, prefs.getInt(TQCompatActivity.SAVED_LANG_KEY, -1));
		assertEquals("zh_CN", TQMisc.LOCALE);

		set(menu, R.id.cht);
		assertEquals("設定", label(menu, 14));
		assertEquals("關於", label(menu, 15));
		assertEquals(1, prefs.getInt(TQCompatActivity.SAVED_LANG_KEY, -1));
		assertEquals("zh_TW", TQMisc.LOCALE);

		// Another screen opens in the chosen language.
		((GridView) menu.findViewById(R.id.myGridView)).performItemClick(null, 15, 15);
		About about = Robolectric.buildActivity(About.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		assertEquals("確定", ((android.widget.Button) about.findViewById(R.id.confirm)).getText().toString());

		// Restart on an English device: the saved choice still applies.
		first.pause().stop().destroy();
		// The qualifiers change only after the first menu is destroyed, so the next start runs on
		// an English device.
		RuntimeEnvironment.setQualifiers("en-rUS");
		TQAndroid again = start().get();
		assertEquals("設定", label(again, 14));

		set(again, R.id.eng);
		assertEquals("Settings", label(again, 14));
		assertEquals("About", label(again, 15));
		assertEquals("en", TQMisc.LOCALE);

		set(again, R.id.cht, R.id.cancelButton);
		assertEquals("Settings", label(again, 14));
		assertEquals(2, prefs.getInt(TQCompatActivity.SAVED_LANG_KEY, -1));
	}

	@Test
	public void timeZoneZeroMovesChartTimesEightHoursEarlier() {
		TQAndroid menu = start().get();
		ChartModel chart = app.getChartModel();
		// A 1-minute bar stamped 2024-03-11 10:30 by the feed (HK time).
		byte[] bar = { 'R', 'm', 'C', 'K', 'M', 'e' };
		assertEquals("202403111030", ChartModel.unParseTime(bar, 'M', true));
		// Set first, so the test can see the zone change clear it.
		chart.setRequested(true);

		set(menu, R.id.p0);
		assertEquals("Settings", label(menu, 14)); // an English device with no language saved stays English
		// The default of 8 means a missing value fails here instead of reading as 0.
		assertEquals(0f, prefs.getFloat(TQCompatActivity.SAVED_TIMEZONE_KEY, 8), 0);
		assertFalse(chart.getRequested());
		// With zone 0, the bar shown at 10:30 moves to 02:30, eight hours earlier than in zone 8.
		assertEquals("202403110230", ChartModel.unParseTime(bar, 'M', true));

		// The zone is read back by the next screen and offered checked in the dialog.
		TQMisc.setTimeZone(8);
		TQAndroid again = start().get();
		assertEquals("202403110230", ChartModel.unParseTime(bar, 'M', true));
		((GridView) again.findViewById(R.id.myGridView)).performItemClick(null, 14, 14);
		LangSetDialog dialog = Robolectric.buildActivity(LangSetDialog.class,
				shadowOf(again).getNextStartedActivityForResult().intent).setup().get();
		// The dialog opens with the saved zone's button already checked.
		assertTrue(((RadioButton) dialog.findViewById(R.id.p0)).isChecked());
	}
}
