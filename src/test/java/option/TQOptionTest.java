package option;

import static com.tq.LoggedOnApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tq.LoggedOnApp;
import com.tq.R;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Locale;

import misc.TQMisc;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import server.QuoteServer;

/** Through the app: the option chain from the main menu cell 9, logged on to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TQOptionTest {
	LoggedOnApp standIn;

	@Before
	public void setUp() {
		TQMisc.setLogonFlag(TQMisc.STATE_NOT_CONNECT);
	}

	@After
	public void tearDown() throws Exception {
		if (standIn != null)
			standIn.close();
	}

	static String text(TQOption option, int id) {
		return ((TextView) option.findViewById(id)).getText().toString();
	}

	/** Cell col of a row in one of the three lists, as its adapter draws it. */
	static String cell(TQOption option, int listId, int row, int colId) {
		ListView list = option.findViewById(listId);
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(colId)).getText().toString();
	}

	/** The month code the app adds to a root: the current month letter and year digit. */
	static String monthCode(int add) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.MONTH, add);
		return "" + TQOption.FUTURE_MONTHS.charAt(c.get(Calendar.MONTH)) + c.get(Calendar.YEAR) % 10;
	}

	static String monthName(int add) {
		return YearMonth.now(ZoneId.systemDefault()).plusMonths(add).format(DateTimeFormatter.ofPattern("MMM yy", Locale.ENGLISH));
	}

	@Test
	public void rootDoneShowsChainAndMonthsStep() throws Exception {
		// the server's clock in the middle of this month, so its two listed months are this one and the next
		Instant mid = YearMonth.now(ZoneId.systemDefault()).atDay(15).atTime(11, 0).atZone(QuoteServer.HK).toInstant();
		standIn = new LoggedOnApp(Clock.offset(Clock.system(QuoteServer.HK), Duration.between(Instant.now(), mid)));
		standIn.logOn();
		QuoteServer server = standIn.server;
		Intent intent = standIn.tap(9, TQOption.class);
		ActivityController<TQOption> controller = standIn.start(TQOption.class, intent);
		TQOption option = controller.get();

		// the root HKBO and Done: the month code is added, then the header and the three lists fill in
		EditText sym = option.findViewById(R.id.option_sym);
		sym.setText("HKBO");
		sym.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("HKBO" + monthCode(0), sym.getText().toString());
		waitFor("the chain", () -> cell(option, R.id.option_price_items, 6, R.id.price_item).equals("70.00")
				&& !text(option, R.id.option_cash_val).isEmpty() && !text(option, R.id.option_future_val).isEmpty());
		assertEquals("HSBC Options " + monthName(0), text(option, R.id.option_name));
		assertEquals(server.value("5", '3'), text(option, R.id.option_cash_val));
		assertEquals(server.value("HKB" + monthCode(0), '3'), text(option, R.id.option_future_val));
		for (int row = 0; row < 7; row++) {
			assertEquals(String.format(Locale.ROOT, "%.2f", 55 + 2.5 * row), cell(option, R.id.option_price_items, row, R.id.price_item));
			// bid/ask of the call in its second column, of the put in its second last (mirrored)
			assertTrue(cell(option, R.id.option_left_items, row, R.id.left_item_col1).contains("/"));
			assertTrue(cell(option, R.id.option_right_items, row, R.id.right_item_col6).contains("/"));
			// the put's bid and ask with their sizes, mirrored: the bid in its third column, the ask in its second
			String[] put = cell(option, R.id.option_right_items, row, R.id.right_item_col6).split("/");
			assertTrue(cell(option, R.id.option_right_items, row, R.id.right_item_col2).startsWith(put[0] + "("));
			assertTrue(cell(option, R.id.option_right_items, row, R.id.right_item_col1).startsWith(put[1] + "("));
		}
		assertEquals("", cell(option, R.id.option_price_items, 7, R.id.price_item));

		// OP_DOWN (next month) and OP_UP (previous month) step the series
		option.switchMenuItem(new RoboMenuItem(1));
		assertEquals("HKBO" + monthCode(1), sym.getText().toString());
		waitFor("next month", () -> text(option, R.id.option_name).equals("HSBC Options " + monthName(1)));
		option.switchMenuItem(new RoboMenuItem(0));
		assertEquals("HKBO" + monthCode(0), sym.getText().toString());
		waitFor("this month", () -> text(option, R.id.option_name).equals("HSBC Options " + monthName(0)));

		// the symbol is kept and restored when the screen opens again
		controller.pause().stop().destroy();
		TQOption again = standIn.start(TQOption.class, intent).get();
		assertEquals("HKBO" + monthCode(0), text(again, R.id.option_sym));
		waitFor("the restored chain", () -> text(again, R.id.option_name).equals("HSBC Options " + monthName(0)));
	}

	/** An unknown series: its "Requesting" progress closes and the not-found dialog names it. */
	@Test
	public void unknownSeriesIsReported() throws Exception {
		standIn = new LoggedOnApp();
		TQOption option = standIn.open(9, TQOption.class).get();
		EditText sym = option.findViewById(R.id.option_sym);
		sym.setText("NOSUCHO");
		sym.onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitFor("the not-found dialog", () -> ShadowDialog.getLatestDialog() != option.mProcessDialog);
		Dialog shown = ShadowDialog.getLatestDialog();
		assertEquals("NOSUCHO" + monthCode(0) + " not found", shadowOf((AlertDialog) shown).getTitle().toString());
		assertTrue(shown.isShowing());
		assertFalse(option.mProcessDialog.isShowing());
	}

	/** The first request of a fresh screen made by OP_DOWN, with no progress shown before it, still fills the chain. */
	@Test
	public void firstRequestByMonthStepFills() throws Exception {
		standIn = new LoggedOnApp();
		TQOption option = standIn.open(9, TQOption.class).get();
		EditText sym = option.findViewById(R.id.option_sym);
		sym.setText("HKBO" + monthCode(0));
		option.switchMenuItem(new RoboMenuItem(1));
		assertEquals("HKBO" + monthCode(1), sym.getText().toString());
		waitFor("next month", () -> text(option, R.id.option_name).equals("HSBC Options " + monthName(1)));
	}

	/** The month code rules of OP_UP / OP_DOWN: the year digit carries, a root gets this month first. */
	@Test
	public void monthStepsWrapTheYear() {
		TQOption option = Robolectric.buildActivity(TQOption.class).setup().get();
		EditText sym = option.findViewById(R.id.option_sym);
		String[][] steps = { { "HKBOZ6", "1", "HKBOF7" }, { "HKBOF7", "0", "HKBOZ6" }, { "HKBOZ9", "1", "HKBOF0" },
				{ "hkbom6", "1", "HKBON6" }, { "HKBO", "1", "HKBO" + monthCode(1) }, { "HKBO", "0", "HKBO" + monthCode(-1) },
				// "K" of HKB is a month letter, but without a year digit after it HKB is a root too
				{ "HKB", "1", "HKB" + monthCode(1) } };
		for (String[] step : steps) {
			sym.setText(step[0]);
			option.switchMenuItem(new RoboMenuItem(Integer.parseInt(step[1])));
			assertEquals(step[0] + " " + step[1], step[2], sym.getText().toString());
		}
		// with no symbol typed, the steps do nothing
		sym.setText(" ");
		option.switchMenuItem(new RoboMenuItem(1));
		assertEquals(" ", sym.getText().toString());
		assertFalse(option.isFinishing());
	}
}
