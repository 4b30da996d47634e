package monitor;

import static com.tq.LoggedOnApp.cell;
import static com.tq.LoggedOnApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tq.LoggedOnApp;
import com.tq.R;

import java.util.Arrays;
import java.util.List;

import misc.TQMisc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TQPortfolioTest {

	static final int[] COLS = { R.id.col1, R.id.col2, R.id.col3, R.id.col4 };

	/** The four portrait cells of a row once the header is swiped to show cost, value, gain/loss and %. */
	static List<String> gains(TQPortfolio port, int row) {
		while (port.x < 4)
			port.onTouchMoved(1);
		ListView list = port.findViewById(R.id.port_items);
		String[] s = new String[4];
		for (int i = 0; i < 4; i++)
			s[i] = cell(list, row, COLS[i]);
		return Arrays.asList(s);
	}

	/**
	 * From the main menu: Add 5, buy price 60, quantity 2K, Bid. The last price fills, the cost is
	 * 120,000 (shown shortened as 120K), and the gain/loss follows the trades on the server, green
	 * then red. The row is kept for the next start.
	 */
	@Test
	public void holdingOf5FollowsTrades() throws Exception {
		LoggedOnApp app = new LoggedOnApp();
		try {
			TQPortfolio port = app.open(6, TQPortfolio.class).get();
			port.findViewById(R.id.add).performClick();
			PortEditorDialog editor = (PortEditorDialog) ShadowDialog.getLatestDialog();
			((EditText) editor.findViewById(R.id.code_edit)).setText("5");
			((EditText) editor.findViewById(R.id.open_price)).setText("60");
			((EditText) editor.findViewById(R.id.quantity)).setText("2K");
			assertEquals(true, ((ToggleButton) editor.findViewById(R.id.isbid)).isChecked());
			editor.findViewById(R.id.okButton).performClick();

			ListView list = port.findViewById(R.id.port_items);
			app.server.trade("5", 61.2, 1000);
			waitFor("last 61.20", () -> cell(list, 0, R.id.col2).equals("61.20"));
			assertEquals("5", cell(list, 0, R.id.code));
			assertEquals(Arrays.asList("120K", "122.4K", "+2,400", "+2%"), gains(port, 0));

			app.server.trade("5", 59, 1000);
			waitFor("last 59", () -> gains(port, 0).get(2).equals("-2,000"));
			assertEquals(Arrays.asList("120K", "118K", "-2,000", "-1.67%"), gains(port, 0));
			TextView gl = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.col3);
			assertEquals(Color.WHITE, gl.getCurrentTextColor());
			assertEquals(shadowOf(port.getDrawable(R.drawable.shape_red)).getCreatedFromResId(),
					shadowOf(gl.getBackground()).getCreatedFromResId());

			SharedPreferences p = port.getSharedPreferences("TQAndroid", 0);
			assertEquals(Arrays.asList("5,", "60,", "2K,", "1,"), Arrays.asList(p.getString("Portfolio_syms", ""),
					p.getString("Portfolio_ops", ""), p.getString("Portfolio_qts", ""), p.getString("Portfolio_bas", "")));
		} finally {
			app.close();
		}
	}

	/** Add of an unknown code shows the "not found" toast (the server's answer comes on the socket thread). */
	@Test
	public void unknownCodeToastsNotFound() throws Exception {
		LoggedOnApp app = new LoggedOnApp();
		try {
			TQPortfolio port = app.open(6, TQPortfolio.class).get();
			port.findViewById(R.id.add).performClick();
			PortEditorDialog editor = (PortEditorDialog) ShadowDialog.getLatestDialog();
			((EditText) editor.findViewById(R.id.code_edit)).setText("98765");
			editor.findViewById(R.id.okButton).performClick();
			waitFor("the toast", () -> "98765 not found".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			app.close();
		}
	}

	/**
	 * computeGL's rules, fed through updateValue as the model feeds a last price: a K or M quantity
	 * (either case), Bid (cost = quantity x buy price) and Ask (the sides swap, gain when the price
	 * falls), no buy price (gain 0 against the last price; the empty saved field keeps its row), and
	 * no quantity (cost and value 0).
	 */
	@Test
	public void computeGLQuantitiesAndSides() {
		RuntimeEnvironment.getApplication().getSharedPreferences("TQAndroid", 0).edit()
				.putString("Portfolio_syms", "5,700,11,388,").putString("Portfolio_ops", "10,10,,10,")
				.putString("Portfolio_qts", "2K,1.5m,300,,").putString("Portfolio_bas", "1,-1,1,1,").commit();
		TQMisc.setLogonFlag(TQMisc.STATE_NOT_CONNECT);
		ActivityController<TQPortfolio> screen = Robolectric.buildActivity(TQPortfolio.class).setup();
		TQPortfolio port = screen.get();
		port.updateValue(0, 1, "10.5A");
		port.updateValue(1, 1, "10.5");
		port.updateValue(2, 1, "10.5");
		port.updateValue(3, 1, "10.5");
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList("20K", "21K", "+1,000", "+5%"), gains(port, 0));
		assertEquals(Arrays.asList("15.75M", "15M", "-750,000", "-4.76%"), gains(port, 1));
		assertEquals(Arrays.asList("3,150", "3.1K", "+0", "+0%"), gains(port, 2));
		assertEquals(Arrays.asList("0", "0", "", ""), gains(port, 3));
		port.onTouchMoved(1);
		ListView list = port.findViewById(R.id.port_items);
		assertEquals(port.getString(R.string.BID), cell(list, 0, R.id.col4));
		assertEquals(port.getString(R.string.ASK), cell(list, 1, R.id.col4));
		screen.close();
	}
}
