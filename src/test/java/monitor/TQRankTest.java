package monitor;

import static com.tq.LoggedOnApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TextView;

import com.tq.LoggedOnApp;
import com.tq.R;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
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

import server.QuoteServer;

/** Rankings from the main menu: RankMenu's 13 markets, the HK tabs in order, live, the last tab kept. */
@RunWith(RobolectricTestRunner.class)
public class TQRankTest {

	LoggedOnApp standIn;

	@Before
	public void setUp() {
		RuntimeEnvironment.getApplication().getSharedPreferences("TQAndroid", 0).edit().clear().commit();
	}

	@After
	public void tearDown() throws Exception {
		if (standIn != null)
			standIn.close();
	}

	/** The text of one cell of a ranking row, as the list's adapter draws it. */
	static String cell(ListView list, int row, int id) {
		return LoggedOnApp.cell(list, row, id).trim();
	}

	static List<String> codes(ListView list) {
		List<String> codes = new ArrayList<String>();
		for (int r = 0; r < list.getAdapter().getCount(); r++)
			if (!cell(list, r, R.id.symbol).isEmpty())
				codes.add(cell(list, r, R.id.symbol));
		return codes;
	}

	@Test
	public void hkMainBoardGainLossLiveAndLastTabKept() throws Exception {
		// Wednesday 6 March 2024 after the close, so that no tick of the server's day reorders the lists meanwhile
		Instant start = ZonedDateTime.of(2024, 3, 6, 17, 0, 0, 0, QuoteServer.HK).toInstant();
		standIn = new LoggedOnApp(Clock.offset(Clock.system(QuoteServer.HK), Duration.between(Instant.now(), start)));
		standIn.logOn();
		ActivityController<RankMenu> menuCtl = standIn.open(1, RankMenu.class);
		RankMenu menu = menuCtl.get();
		assertEquals(13, menu.getListAdapter().getCount());
		shadowOf(menu.getListView()).performItemClick(0);
		Intent toRank = shadowOf(menu).getNextStartedActivity();
		assertEquals(TQRank.class.getName(), toRank.getComponent().getClassName());
		assertEquals(0, toRank.getIntExtra("market", -1));

		ActivityController<TQRank> rankCtl = standIn.start(TQRank.class, toRank);
		TQRank rank = rankCtl.get();
		ListView gain = rank.findViewById(R.id.rank_gain_items);
		waitFor("10 gainers", () -> codes(gain).size() == 10);
		// Gainers: change % (last column) falls row by row, its sign gives the colour.
		for (int r = 1; r < 10; r++)
			assertTrue(Double.parseDouble(cell(gain, r - 1, R.id.ch_per)) >= Double.parseDouble(cell(gain, r, R.id.ch_per)));
		assertEquals("HSBC Holdings", cell(gain, codes(gain).indexOf("5"), R.id.name));
		List<String> gainOrder = codes(gain);

		TabHost tabs = rank.findViewById(R.id.TabHostRank);
		tabs.setCurrentTab(1);
		ListView loss = rank.findViewById(R.id.rank_loss_items);
		List<String> reversed = new ArrayList<String>(gainOrder);
		Collections.reverse(reversed);
		waitFor("the losers reversed", () -> codes(loss).equals(reversed));
		assertEquals(1, rank.getSharedPreferences("TQAndroid", 0).getInt("rank_0", -1));

		// A trade far above the last gainer's close lifts it to the top of the gain list, live.
		tabs.setCurrentTab(0);
		String last = gainOrder.get(9);
		double close = Double.parseDouble(cell(gain, 9, R.id.ltrade)) / (1 + Double.parseDouble(cell(gain, 9, R.id.ch_per)) / 100);
		waitFor("the gain order", () -> codes(gain).equals(gainOrder));
		standIn.server.trade(last, Math.round(close * 150) / 100.0, 1000);
		waitFor("the lifted gainer on top", () -> codes(gain).get(0).equals(last));

		// Back in the menu, SELECT reopens the last market, which opens on the tab used last there.
		tabs.setCurrentTab(1);
		rankCtl.pause().stop().destroy();
		shadowOf(menu).clickMenuItem(0);
		Intent again = shadowOf(menu).getNextStartedActivity();
		assertEquals(0, again.getIntExtra("market", -1));
		TQRank reopened = standIn.start(TQRank.class, again).get();
		assertEquals(1, ((TabHost) reopened.findViewById(R.id.TabHostRank)).getCurrentTab());
	}

	/** Font + steps "fontadj_rank", and a screen opened later starts from that same key. */
	@Test
	public void fontStepsAreKeptUnderFontadjRank() {
		TQMisc.setLogonFlag(TQMisc.STATE_NOT_CONNECT);
		RuntimeEnvironment.getApplication().getSharedPreferences("TQAndroid", 0).edit().putInt("fontadj_rank", 2).commit();
		TQRank rank = Robolectric.buildActivity(TQRank.class, new Intent().putExtra("market", 0)).setup().get();
		ListView gain = rank.findViewById(R.id.rank_gain_items);
		float scale = rank.getResources().getDisplayMetrics().scaledDensity;
		TextView plain = LayoutInflater.from(rank).inflate(R.layout.rank_item, null).findViewById(R.id.symbol);
		TextView code = gain.getAdapter().getView(0, null, gain).findViewById(R.id.symbol);
		assertEquals(plain.getTextSize() / scale + 2, code.getTextSize() / scale, 0.01);

		rank.findViewById(R.id.menu).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		MenuItem fontAdd = popup.getMenu().findItem(2);
		assertEquals(rank.getString(R.string.FONT_ADD) + "(" + rank.getString(R.string.CURRENT) + ":+2)", fontAdd.getTitle());
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(fontAdd);
		assertEquals(3, rank.getSharedPreferences("TQAndroid", 0).getInt("fontadj_rank", 0));
		code = gain.getAdapter().getView(0, null, gain).findViewById(R.id.symbol);
		assertEquals(plain.getTextSize() / scale + 3, code.getTextSize() / scale, 0.01);
	}

	/** Rows 0-4 open TQRank, 5-6 TQRank_SM, 7-12 TQRank_HS, each with its row as "market"; SELECT repeats the last. */
	@Test
	public void menuRoutesMarketsAndSelectRepeatsTheLast() {
		RankMenu menu = Robolectric.buildActivity(RankMenu.class, new Intent()).setup().get();
		int[] rows = { 4, 5, 6, 7, 12 };
		Class<?>[] screens = { TQRank.class, TQRank_SM.class, TQRank_SM.class, TQRank_HS.class, TQRank_HS.class };
		for (int i = 0; i < rows.length; i++) {
			shadowOf(menu.getListView()).performItemClick(rows[i]);
			Intent started = shadowOf(menu).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			assertEquals(rows[i], started.getIntExtra("market", -1));
		}
		shadowOf(menu).clickMenuItem(0);
		Intent select = shadowOf(menu).getNextStartedActivity();
		assertEquals(TQRank_HS.class.getName(), select.getComponent().getClassName());
		assertEquals(12, select.getIntExtra("market", -1));
	}

	/** A tab visited before the screen turns gets the new layout's list when it is shown again. */
	@Test
	public void tabVisitedBeforeTurningListsAgain() {
		TQMisc.setLogonFlag(TQMisc.STATE_NOT_CONNECT);
		ActivityController<TQRank> screen = Robolectric.buildActivity(TQRank.class, new Intent().putExtra("market", 0)).setup();
		TQRank rank = screen.get();
		((TabHost) rank.findViewById(R.id.TabHostRank)).setCurrentTab(1);
		RuntimeEnvironment.setQualifiers("+land");
		screen.configurationChange();
		((TabHost) rank.findViewById(R.id.TabHostRank)).setCurrentTab(0);
		assertNotNull(((ListView) rank.findViewById(R.id.rank_gain_items)).getAdapter());
		screen.close();
	}
}
