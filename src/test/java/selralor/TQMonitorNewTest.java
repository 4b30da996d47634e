/*
 * Exercises the monitor pages end to end. These are the page list opened from main menu cell 5, a
 * page screen whose header and rows are RecyclerViews, and a column chooser that returns its
 * choice as an activity result. Names, codes and columns are carried between openings in the
 * "TQAndroid" shared preferences. The helpers read whatever text views a header or row has laid
 * out, after idling the main looper so that pending layout and posted updates have run. Some tests
 * go through the UI and others seed the preferences directly, then check that the screens read
 * them and save them back.
 */
package selralor;

import static com.tq.LoggedOnApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tq.LoggedOnApp;
import com.tq.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import monitor.EditorDialog;
import monitor.MonitorMenu;
import monitor.TQMonitor;
import monitor.TQMonitorTitleEditor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class TQMonitorNewTest {

	LoggedOnApp app;

	@Before
	public void setUp() throws Exception {
		app = new LoggedOnApp();
	}

	@After
	public void tearDown() throws Exception {
		app.close();
	}

	/**
	 * Runs the tasks already queued on the main looper, so adapter changes and posted updates are
	 * laid out before any row is read.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts of the text views of a RecyclerView's child (a header cell or a row), in layout order. */
	static List<String> texts(View v, List<String> out) {
		// The walk is depth-first, so indices follow layout order: the tests find a row's code at
		// index 1 and its first value column at index 2. Texts are trimmed, so padded cells still
		// compare equal.
		if (v instanceof TextView)
			out.add(((TextView) v).getText().toString().trim());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	static List<String> row(RecyclerView rv, int i) {
		idle();
		// getChildAt counts laid-out children, so i is the i-th visible row and not the adapter
		// position i.
		return texts(rv.getChildAt(i), new ArrayList<>());
	}

	/** The visible header cells; the first five columns fit on the screen. */
	static List<String> header(TQMonitorNew monitor) {
		// Only bound header cells are children of the header view, so this returns the visible
		// columns, while columns() counts all of them through the adapter.
		return texts(monitor.findViewById(R.id.rv_tab_right), new ArrayList<>());
	}

	static int columns(TQMonitorNew monitor) {
		return ((RecyclerView) monitor.findViewById(R.id.rv_tab_right)).getAdapter().getItemCount();
	}

	static TextView cell(RecyclerView rows, int row, int column) {
		// Each row holds its own horizontal RecyclerView of value cells, and column indexes the
		// laid-out children of that inner list.
		return (TextView) ((RecyclerView) rows.getChildAt(row).findViewById(R.id.rv_item_right)).getChildAt(column);
	}

	/** Renames page 1 in edit mode (a name with a comma is refused), then opens the page as the menu does. */
	static Intent renameAndOpenPage1(MonitorMenu pages) {
		// In edit mode an item click opens the rename dialog instead of opening the page; after
		// done, the same click starts the page.
		pages.findViewById(R.id.edit).performClick();
		ListView list = pages.getListView();
		// The comma name goes first and is refused with the NO_DOT message. The second pass then
		// saves a valid name on the same item.
		for (String name : new String[] { "HK,blue", "HK blue" }) {
			list.performItemClick(null, 0, 0);
			AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) input.findViewById(R.id.monitor_name)).setText(name);
			input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			if (name.contains(","))
				assertEquals(pages.getString(R.string.NO_DOT), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		}
		pages.findViewById(R.id.done).performClick();
		assertEquals("HK blue", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.ext)).getText());
		list.performItemClick(null, 0, 0);
		Intent page = shadowOf(pages).getNextStartedActivity();
		assertEquals(TQMonitorNew.class.getName(), page.getComponent().getClassName());
		// Page 1 is passed as index 0, and its saved name travels in the same intent.
		assertEquals(0, page.getIntExtra("index", -1));
		assertEquals("HK blue", page.getStringExtra("name"));
		return page;
	}

	/**
	 * From the main menu: rename page 1, open it, add 5 and 700, which fill; in the column chooser
	 * hide Chg and move Chg% up: the header and the cells follow, and a falling stock stays red.
	 * Leaving and coming back keeps the name, the rows and the columns, and the rows fill again.
	 */
	@Test
	public void renamedPageKeepsRowsAndChosenColumnsLive() throws Exception {
		MonitorMenu pages = app.open(5, MonitorMenu.class).get();
		assertEquals(10, pages.getListView().getAdapter().getCount());
		Intent page = renameAndOpenPage1(pages);

		ActivityController<TQMonitorNew> controller = app.start(TQMonitorNew.class, page);
		TQMonitorNew monitor = controller.get();
		assertEquals("HK blue", ((TextView) monitor.findViewById(R.id.tv_left_code)).getText());
		// A fresh page shows 13 columns. The chooser later hides one, which leaves 12.
		assertEquals(13, columns(monitor));
		for (String code : new String[] { "5", "700" }) {
			monitor.findViewById(R.id.btn_add).performClick();
			EditorDialog editor = (EditorDialog) ShadowDialog.getLatestDialog();
			((EditText) editor.findViewById(R.id.code_edit)).setText(code);
			editor.findViewById(R.id.okButton).performClick();
		}
		RecyclerView rows = monitor.findViewById(R.id.recycler_content);
		// The trade gives 5 a known last price, "58.50", while 700 is compared with the server's
		// current value.
		app.server.trade("5", 58.5, 1000);
		waitFor("5 and 700 live", () -> row(rows, 0).contains("58.50") && row(rows, 1).contains(app.server.value("700", '3')));
		assertEquals("5", row(rows, 0).get(1));
		assertEquals("700", row(rows, 1).get(1));

		// Up and Down move 700, the row added last and selected, to the top and back; through the
		// rebinds each row's list keeps one scroll listener.
		monitor.findViewById(R.id.btn_up).performClick();
		// 700 was added last and stays selected, so Up moves it to the top and Down moves it back.
		assertEquals("700", row(rows, 0).get(1));
		monitor.findViewById(R.id.btn_down).performClick();
		assertEquals("5", row(rows, 0).get(1));
		// Reads RecyclerView's private listener list by reflection. Exactly one listener must
		// remain on a row's inner list after the rebinds caused by Up and Down.
		Field scrollListeners = RecyclerView.class.getDeclaredField("mScrollListeners");
		scrollListeners.setAccessible(true);
		assertEquals(1, ((List<?>) scrollListeners.get(rows.getChildAt(0).findViewById(R.id.rv_item_right))).size());

		monitor.findViewById(R.id.btn_menu).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// Popup item 9 starts the column chooser for a result. The test starts the chooser itself
		// from the recorded intent.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(9));
		Intent chooser = shadowOf(monitor).getNextStartedActivityForResult().intent;
		TQMonitorTitleEditor titles = app.start(TQMonitorTitleEditor.class, chooser).get();
		ListView titleList = titles.findViewById(R.id.monitor_title_items);
		((CheckBox) titleList.getAdapter().getView(1, null, titleList).findViewById(R.id.check)).performClick();
		titleList.performItemClick(null, 2, 2);
		titles.findViewById(R.id.title_up).performClick();
		titles.findViewById(R.id.title_ok).performClick();
		assertTrue(titles.isFinishing());
		// The chooser's result intent is delivered to the monitor by hand, as the system would on
		// return.
		shadowOf(monitor).receiveResult(chooser, Activity.RESULT_OK, shadowOf(titles).getResultIntent());
		idle();

		List<String> chosen = header(monitor);
		assertEquals(12, columns(monitor));
		assertEquals(monitor.getString(R.string.TELE_CHP_S), chosen.get(1));
		assertEquals(monitor.getString(R.string.TELE_BID), chosen.get(2));
		// Row texts sit two places after the header cells, so index 3 is the Chg% column and index
		// 4 is Bid. The wait ends once the reordered cells carry a minus sign.
		waitFor("cells in the new order", () -> row(rows, 0).get(3).startsWith("-"));
		assertEquals(app.server.value("5", '1'), row(rows, 0).get(4));
		// Inner column 1 is now Chg%, and a negative value is still drawn red after the reorder.
		assertEquals("5 falls: red", Color.RED, cell(rows, 0, 1).getCurrentTextColor());

		controller.pause().stop().destroy();
		idle();
		// The monitor is destroyed and the page list is started without an intent, so everything
		// checked next is read back from saved preferences.
		MonitorMenu again = app.start(MonitorMenu.class, null).get();
		ListView list = again.getListView();
		assertEquals("HK blue", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.ext)).getText());
		list.performItemClick(null, 0, 0);
		TQMonitorNew back = app.start(TQMonitorNew.class, shadowOf(again).getNextStartedActivity()).get();
		// The header matches the one seen before leaving, which shows that the column choice was
		// saved.
		assertEquals(chosen, header(back));
		RecyclerView rowsBack = back.findViewById(R.id.recycler_content);
		app.server.trade("700", 410, 500);
		// Index 2 is the first value column: 700 shows the new trade at 410, and 5 keeps its
		// earlier 58.50.
		waitFor("rows kept and live", () -> row(rowsBack, 1).get(2).equals("410.00")
				&& row(rowsBack, 0).get(2).equals("58.50"));
		assertEquals("5", row(rowsBack, 0).get(1));

		RecyclerView head = back.findViewById(R.id.rv_tab_right);
		float size = ((TextView) head.getChildAt(0)).getTextSize();
		back.findViewById(R.id.btn_menu).performClick();
		popup = ShadowPopupMenu.getLatestPopupMenu();
		// Popup item 10 enlarges the font, and the header cells must grow along with the rows.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(10));
		idle();
		assertTrue("Font + grows the header too", ((TextView) head.getChildAt(0)).getTextSize() > size);
	}

	/** Columns saved before the last two were added (11 titles, 11 checks): the chooser saves them as they are. */
	@Test
	public void chooserSavesColumnsKeptBeforeNewOnes() {
		String titles = "", checks = "";
		// Each saved entry ends in a comma, including the last, with all 11 checks set.
		for (int i = 0; i < 11; i++) {
			titles += TQMonitor.head_strs[i] + ",";
			checks += "1,";
		}
		app.context.getSharedPreferences("TQAndroid", 0).edit().putString("Monitor_Title1", titles)
				.putString("Monitor_Title_Checks1", checks).commit();
		// Index 0 selects the keys with suffix 1, such as "Monitor_Title1".
		TQMonitorTitleEditor chooser = app.start(TQMonitorTitleEditor.class, new Intent().putExtra("index", 0)).get();
		ListView titleList = chooser.findViewById(R.id.monitor_title_items);
		// The chooser lists only the 11 saved titles and does not add the newer ones.
		assertEquals(11, titleList.getAdapter().getCount());
		chooser.findViewById(R.id.title_ok).performClick();
		assertTrue(chooser.isFinishing());
		// Confirming without changes writes the title list back exactly as it was read.
		assertEquals(titles, app.context.getSharedPreferences("TQAndroid", 0).getString("Monitor_Title1", ""));
	}

	/** A page saved with one code and one column, so without commas, opens with that row and column live. */
	@Test
	public void singleSavedCodeAndColumnOpenLive() throws Exception {
		// Keys are the PREF_ constants plus 1 for index 0. Each value is a single item with no
		// comma, so the screen must read it as a list of one.
		app.context.getSharedPreferences("TQAndroid", 0).edit().putString(TQMonitorNew.PREF_MONITOR + 1, "5")
				.putString(TQMonitorNew.PREF_MONITOR_TIT + 1, "DN_LTRADE").putString(TQMonitorNew.PREF_MONITOR_TIT_CHK + 1, "1").commit();
		TQMonitorNew monitor = app.start(TQMonitorNew.class, new Intent(app.context, TQMonitorNew.class).putExtra("index", 0)).get();
		assertEquals(1, columns(monitor));
		RecyclerView rows = monitor.findViewById(R.id.recycler_content);
		app.server.trade("5", 58.5, 1000);
		waitFor("5 live", () -> row(rows, 0).contains("58.50"));
		assertEquals("5", row(rows, 0).get(1));
	}
}
