package monitor;

import static com.tq.LoggedOnApp.cell;
import static com.tq.LoggedOnApp.swipeLeft;
import static com.tq.LoggedOnApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import chart.TQChart;

import com.tq.LoggedOnApp;
import com.tq.R;
import com.tq.TQApp;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** A futures slot: type HSI, Done, the contract months fill live; the menu then shows HSI in that slot. */
@RunWith(RobolectricTestRunner.class)
public class TQFutureTest {

	LoggedOnApp standIn;

	@Before
	public void setUp() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("TQAndroid", 0).edit().clear().commit();
		standIn = new LoggedOnApp();
	}

	@After
	public void tearDown() throws Exception {
		standIn.close();
	}

	static String slot(FutureMenu menu, int pos) {
		return (String) ((Map<?, ?>) menu.getListAdapter().getItem(pos)).get("extend");
	}

	@Test
	public void slotOneWithHsiListsTheMonthsAndTheMenuShowsHsi() throws Exception {
		ActivityController<FutureMenu> menuCtl = standIn.open(2, FutureMenu.class);
		FutureMenu menu = menuCtl.get();
		assertEquals(50, menu.getListAdapter().getCount());
		assertEquals("1", slot(menu, 0));
		assertEquals("50", slot(menu, 49));

		shadowOf(menu.getListView()).performItemClick(0);
		Intent toFuture = shadowOf(menu).getNextStartedActivity();
		assertEquals(0, toFuture.getIntExtra("index", -1));
		menuCtl.pause().stop();
		ActivityController<TQFuture> futureCtl = standIn.start(TQFuture.class, toFuture);
		TQFuture future = futureCtl.get();
		EditText sym = future.findViewById(R.id.future_sym);
		sym.setText("hsi");
		sym.onEditorAction(EditorInfo.IME_ACTION_DONE);

		// The stand-in lists 4 HSI months: each row gets its month and the fields of every column.
		ListView rows = future.findViewById(R.id.future_items);
		TextView name = future.findViewById(R.id.future_name);
		waitFor("the HSI months", () -> !cell(rows, 3, R.id.col4).isEmpty() && cell(rows, 4, R.id.month).isEmpty()
				&& name.getText().toString().startsWith("HSI Futures"));
		for (int r = 0; r < 4; r++) {
			assertTrue(cell(rows, r, R.id.month).matches("\\d\\d-\\d\\d"));
			assertTrue(cell(rows, r, R.id.col1).matches("[+-]\\d+"));
		}
		// Live: a trade in the front month shows in its Last column.
		String front = ((TQApp) future.getApplication()).getFutureModel().getSymList()[0];
		standIn.server.trade(front, 26000, 5);
		waitFor("the front month trade", () -> cell(rows, 0, R.id.col3).equals("26000"));

		// A swipe on the header shows the later columns; at the end the open interest (field 155) is there.
		for (int i = 0; i < 9; i++)
			swipeLeft(future.findViewById(R.id.future_tit_col2));
		assertEquals(future.getString(R.string.DN_OINT), ((TextView) future.findViewById(R.id.future_tit_col4)).getText());
		waitFor("the open interest", () -> !cell(rows, 0, R.id.col4).isEmpty());

		// Go to Chart on the second month opens the chart of that contract.
		future.onListTouched(1);
		shadowOf(future).clickMenuItem(0);
		Intent chart = shadowOf(future).getNextStartedActivity();
		assertEquals(TQChart.class.getName(), chart.getComponent().getClassName());
		assertTrue(chart.getStringExtra("symbol").matches("HSI[FGHJKMNQUVXZ]\\d"));

		futureCtl.pause().stop().destroy();
		menuCtl.restart().resume();
		assertEquals("HSI", slot(menu, 0));
		assertEquals("2", slot(menu, 1));
	}

	/** Turns the screen as a device turns: only the orientation and the screen size change, the locale the app set stays. */
	static void turnToLandscape(ActivityController<?> controller) {
		Configuration land = new Configuration(controller.get().getResources().getConfiguration());
		RuntimeEnvironment.setQualifiers("+land");
		Configuration turned = RuntimeEnvironment.getApplication().getResources().getConfiguration();
		land.orientation = turned.orientation;
		land.screenWidthDp = turned.screenWidthDp;
		land.screenHeightDp = turned.screenHeightDp;
		controller.configurationChange(land);
	}

	/** On a wide low-density device, columns scrolled to the end in portrait, then turned to landscape: all 13 columns show from the first. */
	@Test
	@Config(qualifiers = "w800dp-h1280dp-port-mdpi")
	public void turningAWideScreenAfterScrollingShowsAllThirteenColumns() throws Exception {
		ActivityController<TQFuture> futureCtl = standIn.start(TQFuture.class, new Intent(standIn.context, TQFuture.class).putExtra("index", 0));
		TQFuture future = futureCtl.get();
		for (int i = 0; i < 9; i++)
			swipeLeft(future.findViewById(R.id.future_tit_col2));
		assertEquals(future.getString(R.string.DN_OINT), ((TextView) future.findViewById(R.id.future_tit_col4)).getText());

		turnToLandscape(futureCtl);
		assertEquals(future.getString(R.string.DN_CH_S), ((TextView) future.findViewById(R.id.future_tit_col1)).getText());
		assertEquals(future.getString(R.string.DN_OINT), ((TextView) future.findViewById(R.id.future_tit_col13)).getText());
	}
}
