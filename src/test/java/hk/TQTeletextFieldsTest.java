/*
 * Exercises TeletextModel's formatting and TQTeletext's display and colouring without a network.
 * setUp builds the activity, wraps a reflective IData proxy in a model, attaches the page as the
 * model's listener and reports the symbols "HSI" and "H5" as found. Each test then pushes raw
 * values through the captured listeners and reads the resulting TextViews. The map of listeners
 * must be filled by the end of setUp, or deliver fails with a NullPointerException.
 */
package hk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.widget.TextView;

import com.tq.R;

import data.IDUPListener;
import data.IData;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import misc.TQMisc;

import model.TeletextModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The page's field rules: TeletextModel formats the values the data layer delivers and TQTeletext
 * shows and colours them. The data layer is stood in by a proxy that keeps the listeners the model
 * registers, keyed by row and display id, so each value can be delivered as TQSymbol would.
 */
@RunWith(RobolectricTestRunner.class)
public class TQTeletextFieldsTest {

	final Map<String, IDUPListener> registered = new HashMap<>();
	ActivityController<TQTeletext> controller;
	TQTeletext page;

	@Before
	public void setUp() {
		// Resets the shared static logon flag before the activity is built, so state left by an
		// earlier test does not carry over.
		TQMisc.setLogonFlag(TQMisc.STATE_NOT_CONNECT);
		controller = Robolectric.buildActivity(TQTeletext.class).setup();
		page = controller.get();
		IData data = (IData) Proxy.newProxyInstance(IData.class.getClassLoader(), new Class<?>[] { IData.class },
				(proxy, method, args) -> {
					// The first and fifth arguments form the key, in the same "row/id" form
					// deliver looks up, for example "7/54".
					if (method.getName().equals("registerUnify") || method.getName().equals("registerOffset"))
						registered.put(args[0] + "/" + args[4], (IDUPListener) args[2]);
					// Each proxied call returns a default; a proxy that returns null from a method
					// with a primitive return type throws on unboxing, so boolean and int calls
					// get false and 0.
					return method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null;
				});
		TeletextModel model = new TeletextModel(data);
		model.addITeleListener(page);
		model.onSymbolSuccess(0, "HSI");
		model.onSymbolSuccess(1, "H5");
	}

	@After
	public void tearDown() {
		// Takes the activity through the rest of its lifecycle so the next test starts with a new
		// one.
		controller.pause().stop().destroy();
	}

	void deliver(int row, int id, String value) {
		// Calls the listener as the data layer would, with the symbol "H5" and the id as a string,
		// then idles the main looper so any work posted there runs before the view is read.
		registered.get(row + "/" + id).valueUpdated(row, 0, value, true, "H5", "" + id);
		shadowOf(Looper.getMainLooper()).idle();
	}

	TextView view(int id) {
		return page.findViewById(id);
	}

	String text(int id) {
		return view(id).getText().toString();
	}

	@Test
	public void itemsAreFormattedByField() {
		// The display name is the part before "|" with its trailing spaces removed.
		deliver(-1, 142, "HSBC HOLDINGS       |\u5331\u8c50\u63a7\u80a1  ");
		assertEquals("HSBC HOLDINGS", text(R.id.tele_name));
		// A trailing letter after the price is dropped: "61.20A" shows as "61.20".
		deliver(0, 51, "61.20A");
		assertEquals("61.20", text(R.id.tele_last));
		// Large counts are scaled: 9050800 shows as "9.05M", 563540000 as "563.54M", and 12345 as
		// "12.3K".
		deliver(7, 54, "9050800");
		assertEquals("9.05M", text(R.id.tele_volume));
		deliver(8, 69, "563540000");
		assertEquals("563.54M", text(R.id.tele_turnover));
		deliver(7, 54, "12345");
		assertEquals("12.3K", text(R.id.tele_volume));
		// The change percentage gains a "%" sign.
		deliver(2, 89, "-0.34");
		assertEquals("-0.34%", text(R.id.tele_ch_per));
		// P/E with yield, and EPS with DPS, come as "a/b" pairs split over two rows each.
		deliver(11, 115, "13.8/5.39");
		deliver(12, 115, "13.8/5.39");
		deliver(13, 114, "4.42/3.30");
		deliver(14, 114, "4.42/3.30");
		assertEquals("13.8 5.39 4.42 3.30", text(R.id.tele_per) + " " + text(R.id.tele_y) + " " + text(R.id.tele_eps) + " " + text(R.id.tele_dps));
		// A lone "-" is shown as it comes.
		deliver(11, 115, "-");
		assertEquals("-", text(R.id.tele_per));
	}

	@Test
	public void queueRowsSplitIntoBidAndAsk() {
		// The queue row splits into a bid half and an ask half.
		deliver(0, 164, "  9.2K (  4)  8.0K (  2)");
		assertEquals("9.2K (  4)", text(R.id.tele_bid1));
		assertEquals("8.0K (  2)", text(R.id.tele_ask1));
		deliver(10, 126, "81.2K 80.8K"); // the totals row splits at its space
		assertEquals("81.2K", text(R.id.tele_biddiff));
		assertEquals("80.8K", text(R.id.tele_askdiff));
	}

	@Test
	public void changesAreRedOrGreenBySign() {
		// The colour before any update serves as the uncoloured baseline.
		int plain = view(R.id.tele_high).getCurrentTextColor();
		deliver(1, 90, "-0.21");
		deliver(2, 89, "+0.50");
		deliver(3, 52, "62.00");
		// A negative change turns red and a positive one dark green (0, 128, 0); a price field
		// such as high keeps the baseline colour.
		assertEquals(Color.RED, view(R.id.tele_ch).getCurrentTextColor());
		assertEquals(Color.rgb(0, 0x80, 0), view(R.id.tele_ch_per).getCurrentTextColor());
		assertEquals(plain, view(R.id.tele_high).getCurrentTextColor());
		// A zero change also shows dark green, not the baseline colour.
		deliver(1, 90, "0.00");
		assertEquals(Color.rgb(0, 0x80, 0), view(R.id.tele_ch).getCurrentTextColor());
		// The HSI header uses plain green.
		registered.get("1/140").valueUpdated(1, 0, "-203.39", true, "HSI", "140");
		// The HSI listener is called directly with the symbol "HSI", since deliver always passes
		// "H5".
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Color.RED, view(R.id.tele_hsi_ch).getCurrentTextColor());
		registered.get("1/140").valueUpdated(1, 0, "+203.39", true, "HSI", "140");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Color.GREEN, view(R.id.tele_hsi_ch).getCurrentTextColor());
	}
}
