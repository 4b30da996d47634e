/*
 * Drives the HK stock page end to end against the QuoteServer held by LoggedOnApp. Each test opens
 * the page through main-menu cell 0, types a code and polls with waitFor until the asynchronously
 * filled views match. server.trade pushes live trades to check that the page and its dialogs
 * follow them. The tests also cover the popup menu's font, broker, intraday and background
 * actions, the warrant picker, and which symbol the page restores when reopened.
 */
package hk;

import static com.tq.LoggedOnApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.tq.LoggedOnApp;
import com.tq.R;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** The HK stock page from main-menu cell 0, logged on to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TQTeletextTest {

	/**
	 * A new LoggedOnApp per test, closed in tearDown, keeps server state from leaking between
	 * tests.
	 */
	LoggedOnApp app;
	Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		app = new LoggedOnApp();
	}

	@After
	public void tearDown() throws Exception {
		app.close();
	}

	/**
	 * Works for activity decor views and adapter rows alike, because it searches under any root
	 * view.
	 */
	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Sends IME_ACTION_DONE as the keyboard's Done key would, which is how the page takes the
	 * typed code.
	 */
	static void enter(TQTeletext tele, String code) {
		EditText sym = tele.findViewById(R.id.tele_sym);
		sym.setText(code);
		sym.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	/** Taps the "more" button and an item of the popup menu it opens. */
	static void popup(TQTeletext tele, int itemId) {
		// Opening the popup through the button registers it with ShadowPopupMenu; its click
		// listener is then called directly with the chosen item, since Robolectric does not show
		// the menu for a real tap.
		tele.findViewById(R.id.more_bt).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
	}

	@Test
	public void code5FillsThePageAndFollowsTrades() throws Exception {
		ActivityController<TQTeletext> first = app.open(0, TQTeletext.class);
		TQTeletext tele = first.get();
		View page = tele.getWindow().getDecorView();
		enter(tele, "5");
		// Views from different parts of the page are checked because they fill independently;
		// waiting on one alone could assert too early.
		waitFor("the page of 5", () -> !text(page, R.id.tele_sma10).isEmpty() && !text(page, R.id.tele_ask10).isEmpty()
				&& !text(page, R.id.tele_intra4).isEmpty() && !text(page, R.id.tele_hsic1).isEmpty());
		assertEquals("HSBC Holdings", text(page, R.id.tele_name));
		// The expected last price comes from the server's own data for "5" under key '3', so the
		// test does not depend on fixed prices.
		assertEquals(app.server.value("5", '3'), text(page, R.id.tele_last));
		assertEquals("400", text(page, R.id.tele_unit));
		assertEquals("HKD", text(page, R.id.tele_currency));
		// Volume is digits with a K, M or B suffix; bid1 is like "9.2K (  4)"; each intraday row
		// starts with a time and ends with a price to three decimals.
		assertTrue(text(page, R.id.tele_volume).matches("[0-9.]+[KMB]"));
		assertTrue(text(page, R.id.tele_bid1).matches("[0-9.]+K? \\( *\\d+\\)"));
		assertTrue(text(page, R.id.tele_intra1).matches("\\d\\d:\\d\\d.*\\.\\d{3}"));
		assertEquals(app.server.value("HSI", '3'), text(page, R.id.tele_hsi));
		assertEquals(context.getString(R.string.TELE_PER), text(page, R.id.tele_per_lab));

		// The trade at 62.00 should update the last price and add an intraday row ending "62.000".
		app.server.trade("5", 62.00, 4000);
		waitFor("the typed trade", () -> text(page, R.id.tele_last).equals("62.00"));
		waitFor("its intraday row", () -> text(page, R.id.tele_intra1).endsWith("62.000"));

		float size = ((TextView) page.findViewById(R.id.tele_last)).getTextSize();
		// Item 2 is Font +: it stores fontadj_tele = 1 in the "TQAndroid" preferences and enlarges
		// the text.
		popup(tele, 2); // Font +
		assertEquals(1, context.getSharedPreferences("TQAndroid", 0).getInt("fontadj_tele", 0));
		assertTrue(((TextView) page.findViewById(R.id.tele_last)).getTextSize() > size);

		// Back, and cell 0 again: tele_symbol brings 5 back.
		first.pause().stop().destroy();
		// Reopening cell 0 restores the saved symbol "5", and the page shows 62.00 from the
		// earlier trade.
		TQTeletext again = app.open(0, TQTeletext.class).get();
		assertEquals("5", ((EditText) again.findViewById(R.id.tele_sym)).getText().toString());
		waitFor("the restored page", () -> text(again.getWindow().getDecorView(), R.id.tele_last).equals("62.00"));

		// "Go to Teletext" from another screen: its "symbol" extra wins over the saved one.
		ActivityController<TQTeletext> third = app.start(TQTeletext.class, new Intent(context, TQTeletext.class).putExtra("symbol", "700"));
		// The "symbol" extra loads 700 even though 5 was saved.
		TQTeletext other = third.get();
		waitFor("the page of 700", () -> text(other.getWindow().getDecorView(), R.id.tele_name).equals("Tencent Holdings"));

		// The model asks for H99999, and the dialog names that symbol.
		enter(other, "99999");
		// Polls all dialogs shown so far for a visible AlertDialog whose title ends with "99999 "
		// and the not-found string.
		waitFor("the not-found dialog", () -> {
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d.isShowing() && d instanceof AlertDialog
						&& shadowOf((AlertDialog) d).getTitle().toString().endsWith("99999 " + context.getString(R.string.SYM_NOTFOUND)))
					return true;
			return false;
		});
		// Back, and cell 0 again: the last good symbol comes back, not the code not found.
		third.pause().stop().destroy();
		// The code that was not found is not saved, so reopening cell 0 brings back "700".
		assertEquals("700", ((EditText) app.open(0, TQTeletext.class).get().findViewById(R.id.tele_sym)).getText().toString());
	}

	@Test
	public void brokerIntradayBackgroundAndWarrants() throws Exception {
		// The page opens fresh for "5" and waits only for its name before using the menus.
		TQTeletext tele = app.open(0, TQTeletext.class).get();
		View page = tele.getWindow().getDecorView();
		enter(tele, "5");
		waitFor("the page of 5", () -> !text(page, R.id.tele_name).isEmpty());

		popup(tele, R.id.item_broker);
		BrokerDialog brokers = tele.brokerDialog;
		// Broker rows come in asynchronously, so the wait covers the first bid row and the tenth
		// ask row.
		waitFor("broker rows", () -> !brokers.bidArray.get(0).isEmpty() && !brokers.askArray.get(9).isEmpty());
		assertTrue(brokers.bidArray.get(0).matches("\\d{4} .*"));
		// The switch shows the per-broker list: 40 bid rows, each with a four-digit code and the
		// name looked up from brokers.txt.
		brokers.findViewById(R.id.switch_broker).performClick();
		ListView bids = brokers.findViewById(R.id.broker_bid_items);
		assertEquals(40, bids.getAdapter().getCount());
		View row = bids.getAdapter().getView(0, null, bids);
		String code = text(row, R.id.broker_code);
		assertTrue(code.matches("\\d{4}"));
		assertEquals(brokerName(code), text(row, R.id.broker_name));
		brokers.dismiss();

		popup(tele, R.id.item_intraday);
		ListView ticks = tele.intradayDialog.findViewById(R.id.intraday_items);
		waitFor("intraday ticks", () -> ticks.getAdapter().getCount() > 0);
		// The progress view is hidden once ticks have loaded.
		assertEquals(View.GONE, tele.intradayDialog.findViewById(R.id.progress).getVisibility());
		String last = app.server.value("5", '3');
		// Rows show prices to three decimals, so the latest tick ends with the last price plus
		// "0", for example "61.20" becomes "61.200".
		assertTrue(text(ticks.getAdapter().getView(0, null, ticks), R.id.intraline).matches("\\d\\d:\\d\\d.* " + last + "0"));
		int count = ticks.getAdapter().getCount();
		app.server.trade("5", 60.55, 8000);
		// A live trade adds exactly one row, at the top of the list.
		waitFor("the live tick", () -> ticks.getAdapter().getCount() == count + 1);
		assertTrue(text(ticks.getAdapter().getView(0, null, ticks), R.id.intraline).endsWith("60.550"));
		tele.intradayDialog.dismiss();

		popup(tele, R.id.item_background);
		waitFor("the profile", () -> shadowOf(tele).peekNextStartedActivity() != null);
		// The profile opens as a started activity, so its intent is taken from the shadow and
		// launched by hand.
		Intent profile = shadowOf(tele).getNextStartedActivity();
		View text = app.start(ComProfileDialog.class, profile).get().getWindow().getDecorView();
		assertTrue(text(text, R.id.text_profile).startsWith("HSBC Holdings plc is a banking"));
		((EditText) tele.findViewById(R.id.tele_sym)).setText("11"); // no profile on the server
		// With "11" typed but not entered, the background request uses that code; the server has
		// no profile for it, so the "value" extra is the WHITOUT string followed by BACKGROUND.
		popup(tele, R.id.item_background);
		waitFor("the empty profile", () -> shadowOf(tele).peekNextStartedActivity() != null);
		assertEquals(context.getString(R.string.WHITOUT) + context.getString(R.string.BACKGROUND),
				shadowOf(tele).getNextStartedActivity().getStringExtra("value"));

		tele.findViewById(R.id.warrent_bt).performClick();
		ListView warrants = tele.warrentPicker.findViewById(R.id.warrent_items);
		// The warrant list for 5 is expected to hold exactly three entries, the first with code
		// 13001.
		waitFor("the warrants of 5", () -> warrants.getAdapter().getCount() == 3);
		assertEquals("13001", text(warrants.getAdapter().getView(0, null, warrants), R.id.code));
		// Choosing a warrant loads its page, which then uses the warrant P/E label instead of the
		// stock one.
		warrants.performItemClick(null, 0, 0);
		waitFor("the warrant's page", () -> text(page, R.id.tele_name).equals("HSBC SG C 65A"));
		assertEquals(context.getString(R.string.TELE_PER_W), text(page, R.id.tele_per_lab));
	}

	/** The English name of a broker in the stand-in's brokers.txt, from which broker_e.txt was written. */
	static String brokerName(String code) throws Exception {
		// The path is relative to the working directory; lines are "code|name…" and the name is
		// the second field, and null comes back when no line matches.
		for (String line : Files.readAllLines(Paths.get("stubs/data/brokers.txt")))
			if (line.startsWith(code + "|"))
				return line.split("\\|")[1];
		return null;
	}
}
