package monitor;

import static com.tq.LoggedOnApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.tq.LoggedOnApp;
import com.tq.R;
import com.tq.TQApp;

import hk.TQTeletext;

import java.util.ArrayList;
import java.util.List;

import misc.TQMisc;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import quote.TQQuote;

/** Through the app: symbol search from the main menu cell 12, logged on to the stand-in server for Go to. */
@RunWith(RobolectricTestRunner.class)
public class TQSearchTest {
	LoggedOnApp standIn;
	TQApp app;

	@Before
	public void setUp() throws Exception {
		TQMisc.LOCALE = "en";
		app = (TQApp) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws Exception {
		if (standIn != null)
			standIn.close();
	}

	/** Types the keyword and presses Search; returns the rows shown, "code name". */
	static List<String> search(TQSearch search, String keyword) {
		EditText key = search.findViewById(R.id.search_key);
		key.setText(keyword);
		key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = search.findViewById(R.id.search_items);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.code)).getText() + " " + ((TextView) row.findViewById(R.id.name)).getText());
		}
		return rows;
	}

	/** Opens the menu for the selected row and taps item id; returns the screen it starts. */
	static Intent goTo(TQSearch search, int id) {
		search.findViewById(R.id.menu).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
		return shadowOf(search).getNextStartedActivity();
	}

	@Test
	public void keywordOrCodeListsMatchesByMarket() throws Exception {
		standIn = new LoggedOnApp();
		TQSearch search = standIn.open(12, TQSearch.class).get();
		waitFor("the symbol files", () -> app.getSearchModel().isLoaded()
				&& search.findViewById(R.id.pbLarge).getVisibility() != View.VISIBLE);

		// names: HK stocks and warrants first (by number), then the HK futures and options
		List<String> rows = search(search, "HSBC");
		assertEquals(8, rows.size());
		assertEquals("[5 HSBC Holdings, 13001 HSBC SG C 65A, 13002 HSBC UB C 70A, 13003 HSBC SG P 55A]",
				rows.subList(0, 4).toString());
		for (String row : rows.subList(4, 8))
			assertTrue(row, row.matches("HKBO?[A-Z]\\d HSBC (Futures|Options) .*"));

		// no match: the tip, and the list empties on the screen too
		assertEquals(0, search(search, "zzzz").size());
		assertEquals(0, ((ListView) search.findViewById(R.id.search_items)).getChildCount());
		assertEquals(View.VISIBLE, search.findViewById(R.id.no_match_tip).getVisibility());

		// a code or a name containing "5", grouped by market: HK, then indices
		rows = search(search, "5");
		assertEquals("[5 HSBC Holdings, 13001 HSBC SG C 65A, 13003 HSBC SG P 55A, 17001 TENCENT SG C 450A, "
				+ "17002 TENCENT JP C 500A, 17003 TENCENT SG P 350A, SNI Nikkei 225, SPX S&P 500]", rows.toString());
		assertEquals(View.INVISIBLE, search.findViewById(R.id.no_match_tip).getVisibility());

		// Go to Teletext on the HK stock (page hkexs.fpg); an index row offers Quote and Chart only
		Intent tele = goTo(search, 0);
		assertEquals(TQTeletext.class.getName(), tele.getComponent().getClassName());
		assertEquals("5", tele.getStringExtra("symbol"));
		((ListView) search.findViewById(R.id.search_items)).performItemClick(null, 7, 7);
		search.findViewById(R.id.menu).performClick();
		assertNull(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(0));
		Intent quote = goTo(search, 1);
		assertEquals(TQQuote.class.getName(), quote.getComponent().getClassName());
		assertEquals("SPX", quote.getStringExtra("symbol"));
	}

	/** A soft keyboard's Next comes without a key event: no search, and the screen stays up. */
	@Test
	public void nextWithoutKeyEventDoesNotSearch() throws Exception {
		ActivityController<TQSearch> screen = Robolectric.buildActivity(TQSearch.class).setup();
		TQSearch search = screen.get();
		waitFor("the symbol files", () -> app.getSearchModel().isLoaded());
		EditText key = search.findViewById(R.id.search_key);
		key.setText("5");
		key.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ((ListView) search.findViewById(R.id.search_items)).getAdapter().getCount());
		screen.close();
	}
}
