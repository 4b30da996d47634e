package monitor;

import static com.tq.LoggedOnApp.cell;
import static com.tq.LoggedOnApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.tq.LoggedOnApp;
import com.tq.R;

import java.util.stream.IntStream;

import misc.TQMisc;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TQForexTest {

	LoggedOnApp app;

	@Before
	public void setUp() throws Exception {
		app = new LoggedOnApp();
	}

	@After
	public void tearDown() throws Exception {
		app.close();
	}

	/** Clicks the item with this title in the popup the title bar's menu button opens. */
	static void menu(TQForex forex, int title) {
		forex.findViewById(R.id.menu).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		for (int i = 0; i < popup.getMenu().size(); i++) {
			MenuItem item = popup.getMenu().getItem(i);
			if (item.getTitle().toString().equals(forex.getString(title))) {
				shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + forex.getString(title));
	}

	/**
	 * From the main menu: the 16 default pairs fill; Add refuses an empty code, takes "usd" after
	 * the selected row and fills it; the list is kept for the next start; reset asks first and then
	 * brings the defaults back.
	 */
	@Test
	public void addUsdFillsIsKeptAndResetRestoresDefaults() throws Exception {
		TQForex forex = app.open(3, TQForex.class).get();
		ListView list = forex.findViewById(R.id.forex_items);
		assertEquals(TQForex.syms_hk.length, list.getAdapter().getCount());
		waitFor("EUR bid", () -> !cell(list, 0, R.id.col1).equals(""));

		menu(forex, R.string.ADD);
		EditorDialog editor = (EditorDialog) ShadowDialog.getLatestDialog();
		EditText code = editor.findViewById(R.id.code_edit);
		code.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue("an empty code is refused", editor.isShowing());
		assertEquals(16, list.getAdapter().getCount());
		code.setText("usd");
		code.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(17, list.getAdapter().getCount());
		assertEquals("USD", cell(list, 1, R.id.code));
		waitFor("USD bid", () -> cell(list, 1, R.id.col1).equals(app.server.value("USD", '1')));
		assertEquals(app.server.value("USD", '2'), cell(list, 1, R.id.col2));

		SharedPreferences prefs = forex.getSharedPreferences("TQAndroid", 0);
		assertTrue(prefs.getString("Forex", "").startsWith("EUR,USD,JPY,"));
		ListView again = app.start(TQForex.class, null).get().findViewById(R.id.forex_items);
		assertEquals(17, again.getAdapter().getCount());
		assertEquals("USD", cell(again, 1, R.id.code));

		menu(forex, R.string.DEFAUT_CODES);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(16, list.getAdapter().getCount());
		assertEquals("EUR,JPY,GBP,CHF,AUD,NZD,CAD,HKD,RM,RMB,HKDRMB,SIN,RP,IND,LGD,LSI,", prefs.getString("Forex", ""));
	}

	/**
	 * Two unknown codes typed (each "not found", then deleted), the link dropped by the server and
	 * taken again: a trade on every pair still reaches its row.
	 */
	@Test
	public void everyPairUpdatesAfterReconnectOnceTwoCodesFailed() throws Exception {
		TQForex forex = app.open(3, TQForex.class).get();
		ListView list = forex.findViewById(R.id.forex_items);
		waitFor("EUR bid", () -> !cell(list, 0, R.id.col1).equals(""));
		for (String code : new String[] { "usdx", "qzq" }) {
			menu(forex, R.string.ADD);
			EditText edit = ShadowDialog.getLatestDialog().findViewById(R.id.code_edit);
			edit.setText(code);
			edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
			// the not-found dialog: Robolectric prepares it (sets its title) only the first time it shows
			waitFor(code + " not found", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
					&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().endsWith(" not found"));
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			menu(forex, R.string.DEL);
		}
		assertEquals(16, list.getAdapter().getCount());
		ShadowToast.reset();
		app.server.drop(null);
		// the menu says "Logged in" again at the end of its IOStarted
		waitFor("logged on again", () -> app.context.getString(R.string.lOGOK).equals(ShadowToast.getTextOfLatestToast())
				&& TQMisc.brokenType == TQMisc.BROKEN_NORMAL);
		String[] before = new String[16];
		for (int r = 0; r < 16; r++) {
			before[r] = cell(list, r, R.id.col1);
			app.server.trade(TQForex.syms_hk[r], 1.01 * Double.parseDouble(app.server.value(TQForex.syms_hk[r], '3').replace(",", "")), 1000);
		}
		waitFor("a new bid in every row", () -> IntStream.range(0, 16).allMatch(r -> !cell(list, r, R.id.col1).equals(before[r])));
	}

	/** Turned to landscape: the 16 pairs stay and fill again, and a delete then saves the other 15. */
	@Test
	public void turningKeepsThePairsAndTheSavedList() throws Exception {
		ActivityController<TQForex> controller = app.open(3, TQForex.class);
		TQForex forex = controller.get();
		TQFutureTest.turnToLandscape(controller);
		ListView list = forex.findViewById(R.id.forex_items);
		assertEquals(16, list.getAdapter().getCount());
		waitFor("EUR bid", () -> !cell(list, 0, R.id.col1).equals(""));
		assertEquals("EUR", cell(list, 0, R.id.code));

		menu(forex, R.string.DEL);
		assertEquals("JPY,GBP,CHF,AUD,NZD,CAD,HKD,RM,RMB,HKDRMB,SIN,RP,IND,LGD,LSI,", forex.getSharedPreferences("TQAndroid", 0).getString("Forex", ""));
	}
}
