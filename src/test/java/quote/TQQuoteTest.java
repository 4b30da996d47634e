/*
 * Drives the quote screen through a logged-on app. A code is typed into the input and submitted
 * with the Done action, and the test then polls until the name, the turnover and eight depth
 * fields are filled. Fields are compared against the server's own values, each picked by a
 * one-letter field key. The test also checks that a trade pushed by the server updates the last
 * price, that the chart menu item passes the symbol on, that the symbol comes back when the screen
 * reopens, and that updateValue colours the change fields by their sign.
 */
package quote;

import static com.tq.LoggedOnApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import chart.TQChart;

import com.tq.LoggedOnApp;
import com.tq.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The quote page from main-menu cell 10, logged on to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TQQuoteTest {

	/**
	 * These are the depth views that waitForDepth polls: the first and fourth levels of the bids,
	 * the asks and their volumes. A quote counts as filled only when every one of them shows text.
	 */
	static final int[] DEPTH = { R.id.quote_bid1, R.id.quote_bid4, R.id.quote_bidv1, R.id.quote_bidv4,
			R.id.quote_ask1, R.id.quote_ask4, R.id.quote_askv1, R.id.quote_askv4 };

	LoggedOnApp app;

	@Before
	public void setUp() throws Exception {
		// Each test gets a fresh logged-on app, and tearDown closes it after the test.
		app = new LoggedOnApp();
	}

	@After
	public void tearDown() throws Exception {
		app.close();
	}

	static TextView view(TQQuote quote, int id) {
		return quote.findViewById(id);
	}

	static String text(TQQuote quote, int id) {
		return view(quote, id).getText().toString();
	}

	static void enter(TQQuote quote, String code) {
		EditText input = quote.findViewById(R.id.code_input);
		input.setText(code);
		// The request goes through the editor action, as when a user presses Done, and not through
		// the text change alone.
		input.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	static void waitForDepth(TQQuote quote, String name) throws InterruptedException {
		waitFor(name + " with its depth", () -> {
			for (int id : DEPTH)
				if (text(quote, id).isEmpty())
					return false;
			// The name check ties the wait to the code just entered. Without it, depth left over
			// from the previous code (EUR before 700) would pass the wait at once.
			return text(quote, R.id.quote_name).equals(name) && !text(quote, R.id.turnover_value).isEmpty();
		});
	}

	@Test
	public void eurAnd700WithDepthLiveAndRestored() throws Exception {
		ActivityController<TQQuote> first = app.open(10, TQQuote.class);
		TQQuote quote = first.get();
		enter(quote, "EUR");
		waitForDepth(quote, "Euro/US Dollar");
		assertEquals(app.server.value("EUR", '1'), text(quote, R.id.quote_bid));
		assertEquals(app.server.value("EUR", 'a'), text(quote, R.id.quote_bid1));
		assertEquals(app.server.value("EUR", 'h'), text(quote, R.id.quote_ask4));

		enter(quote, "700");
		waitForDepth(quote, "Tencent Holdings");
		assertEquals(app.server.value("700", '3'), text(quote, R.id.ltrade_val));
		assertEquals(app.server.value("700", 'i'), text(quote, R.id.quote_bidv1));
		// The server pushes a trade at 400.2 for 1000, and the screen shows its price with two
		// decimals, so the wait looks for "400.20".
		app.server.trade("700", 400.2, 1000);
		waitFor("the typed trade", () -> text(quote, R.id.ltrade_val).equals("400.20"));

		// Go to Chart passes the symbol on.
		shadowOf(quote).clickMenuItem(0);
		// Menu item 0 starts the chart screen. Robolectric records the intent instead of launching
		// the screen, so the extras can be read from it.
		Intent chart = shadowOf(quote).getNextStartedActivity();
		assertEquals(TQChart.class.getName(), chart.getComponent().getClassName());
		assertEquals("700", chart.getStringExtra("symbol"));

		// Back, and cell 10 again: quote_symbol brings 700 back.
		first.pause().stop().destroy();
		// The first screen is destroyed before this one opens, so the code shown here can only
		// come from what was saved.
		TQQuote again = app.open(10, TQQuote.class).get();
		assertEquals("700", text(again, R.id.code_input));
		waitForDepth(again, "Tencent Holdings");
	}

	/** Change and change % are red when negative, green otherwise; the other fields keep their colour. */
	@Test
	public void changeColoursBySign() {
		TQQuote quote = app.open(10, TQQuote.class).get();
		int plain = view(quote, R.id.high_value).getCurrentTextColor();
		// The third argument picks the field: 1 is the change and 2 the change percent. Index 3
		// feeds a field that must keep the colour read from high_value above.
		quote.updateValue("Item", "-1.25", 1);
		quote.updateValue("Item", "+0.40%", 2);
		quote.updateValue("Item", "12.00", 3);
		assertEquals(Color.RED, view(quote, R.id.change_val).getCurrentTextColor());
		assertEquals(Color.GREEN, view(quote, R.id.change_per).getCurrentTextColor());
		assertEquals(plain, view(quote, R.id.high_value).getCurrentTextColor());
		quote.updateValue("Item", "0.00", 1);
		// Zero is not negative, so "0.00" turns the change green instead of leaving it red.
		assertEquals(Color.GREEN, view(quote, R.id.change_val).getCurrentTextColor());
		// Depth values are trimmed in portrait; a fifth level has no view and is dropped.
		quote.updateValue("Bid", " 7.85 ", 0);
		// Index 4 would be a fifth depth level, which has no view. The call must not overwrite
		// level one, which still reads the trimmed "7.85".
		quote.updateValue("Bid", "7.80", 4);
		assertEquals("7.85", text(quote, R.id.quote_bid1));
	}
}
