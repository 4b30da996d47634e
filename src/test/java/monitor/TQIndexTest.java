package monitor;

import static com.tq.LoggedOnApp.cell;
import static com.tq.LoggedOnApp.swipeLeft;
import static com.tq.LoggedOnApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import chart.TQChart;

import com.tq.LoggedOnApp;
import com.tq.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import quote.TQQuote;

/** The index board from the main menu fills with the 17 indices, live; the header swipe scrolls the columns. */
@RunWith(RobolectricTestRunner.class)
public class TQIndexTest {

	LoggedOnApp standIn;

	@Before
	public void setUp() throws Exception {
		standIn = new LoggedOnApp();
	}

	@After
	public void tearDown() throws Exception {
		standIn.close();
	}

	@Test
	public void boardFillsLiveScrollsAndGoesToChartAndQuote() throws Exception {
		TQIndex index = standIn.open(4, TQIndex.class).get();
		ListView rows = index.findViewById(R.id.index_items);
		assertEquals(17, rows.getAdapter().getCount());
		waitFor("the 17 indices", () -> {
			for (int r = 0; r < 17; r++)
				if (cell(rows, r, R.id.col4).isEmpty())
					return false;
			return true;
		});
		assertEquals(index.getString(R.string.HSI), cell(rows, 0, R.id.code));
		assertEquals(index.getString(R.string.AXJO), cell(rows, 16, R.id.code));
		// Last (field 133) as sent, cut to 6 characters; change (140) signed.
		assertTrue(standIn.server.value("DJIA", '3').startsWith(cell(rows, 5, R.id.col1)));
		assertTrue(cell(rows, 5, R.id.col2).matches("[+-][\\d.]+"));

		// A trade in the HSI reaches the board live.
		standIn.server.trade("HSI", 30000, 1);
		waitFor("the HSI trade", () -> cell(rows, 0, R.id.col1).equals("30000"));

		// Swiping the header moves the four portrait columns one to the right: change, change %, high, low.
		swipeLeft(index.findViewById(R.id.index_tit_col1));
		assertEquals(index.getString(R.string.TELE_CH), ((TextView) index.findViewById(R.id.index_tit_col1)).getText());
		assertEquals(index.getString(R.string.TELE_LOW), ((TextView) index.findViewById(R.id.index_tit_col4)).getText());
		assertTrue(cell(rows, 0, R.id.col1).matches("[+-][\\d.]+"));

		// Go to Chart / Quote for the selected row (DJIA).
		shadowOf(rows).performItemClick(5);
		shadowOf(index).clickMenuItem(0);
		Intent chart = shadowOf(index).getNextStartedActivity();
		assertEquals(TQChart.class.getName(), chart.getComponent().getClassName());
		assertEquals("DJIA", chart.getStringExtra("symbol"));
		shadowOf(index).clickMenuItem(1);
		Intent quote = shadowOf(index).getNextStartedActivity();
		assertEquals(TQQuote.class.getName(), quote.getComponent().getClassName());
		assertEquals("DJIA", quote.getStringExtra("symbol"));
	}

	/** With no row selected (the list reports nothing selected), Go to Chart from the menu and from the popup opens nothing. */
	@Test
	public void goToChartWithNothingSelectedOpensNothing() throws Exception {
		TQIndex index = standIn.open(4, TQIndex.class).get();
		ListView rows = index.findViewById(R.id.index_items);
		rows.getOnItemSelectedListener().onNothingSelected(rows);
		shadowOf(index).clickMenuItem(0);
		index.findViewById(R.id.menu).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(0));
		assertNull(shadowOf(index).getNextStartedActivity());
	}
}
