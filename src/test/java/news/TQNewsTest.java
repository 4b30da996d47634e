package news;

import static com.tq.LoggedOnApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tq.LoggedOnApp;
import com.tq.R;
import com.tq.TQAndroid;
import com.tq.TQApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import misc.TQActivity;
import model.HeadLine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.QuoteServer;

/** Through the app: News from the main menu cell 8, logged on to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TQNewsTest {
	LoggedOnApp standIn;
	QuoteServer server;
	TQApp app;

	@Before
	public void setUp() throws Exception {
		standIn = new LoggedOnApp();
		server = standIn.server;
		app = (TQApp) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws Exception {
		standIn.close();
	}

	/**
	 * Builds each row with getView(i, null, list) instead of reading the list's children, so rows
	 * that were never laid out on screen are counted too.
	 */
	static List<String> rows(TQNews news) {
		ListView list = news.findViewById(R.id.news_headlines);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.content)).getText().toString());
		return rows;
	}

	/**
	 * True if any row contains the text; used to check which groups' headlines a filter left in
	 * place.
	 */
	static boolean any(List<String> rows, String text) {
		for (String r : rows)
			if (r.contains(text))
				return true;
		return false;
	}

	/** Types a keyword (by code or not) into the search dialog and taps OK. */
	static void search(TQNews news, String keyword, boolean byCode) {
		news.findViewById(R.id.search).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.code_edit)).setText(keyword);
		((CheckBox) dialog.findViewById(R.id.isStockNumber)).setChecked(byCode);
		dialog.findViewById(R.id.okButton).performClick();
		// The search result is posted to the main thread, so without this idle the caller would
		// still see the old rows.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void headlinesPushStorySearchAndGroups() throws Exception {
		TQNews news = standIn.open(8, TQNews.class).get();

		// the 12 English headlines of stubs/data/news.txt, newest first
		waitFor("headlines", () -> rows(news).size() == 12);
		assertTrue(rows(news).get(0), rows(news).get(0).startsWith("11:00   Ping An and CCB gain"));
		assertTrue(rows(news).get(11), rows(news).get(11).startsWith("16:20   Hang Seng Index ends higher"));

		// a headline typed on the server appears at the top
		server.news("Typed headline at the top");
		// 12 loaded plus 1 pushed gives 13.
		waitFor("the pushed headline", () -> rows(news).size() == 13);
		assertTrue(rows(news).get(0).endsWith("Typed headline at the top"));
		// and the day's cache file holds every headline
		File cache = new File(app.getFilesDir(), app.getNewsModel().getNewsFileName() + "E.dat");
		List<String> cached = Files.readAllLines(cache.toPath(), StandardCharsets.UTF_8);
		assertEquals(13, cached.size());
		// substring(8) drops the time prefix, e.g. "11:00   " is 5 characters plus 3 spaces.
		assertEquals("Typed headline at the top", new HeadLine(cached.get(12)).getHeader().substring(8).trim());

		// a second tap on row 1 opens its story, Font + enlarges it
		ListView list = news.findViewById(R.id.news_headlines);
		list.performItemClick(null, 1, 1);
		list.performItemClick(null, 1, 1);
		// The started screen is peeked first so that getNextStartedActivity consumes it only once
		// it exists.
		waitFor("the story", () -> shadowOf(news).peekNextStartedActivity() != null);
		Intent story = shadowOf(news).getNextStartedActivity();
		assertEquals(TQNewsStory.class.getName(), story.getComponent().getClassName());
		TQNewsStory storyScreen = standIn.start(TQNewsStory.class, story).get();
		TextView text = storyScreen.findViewById(R.id.text_story);
		assertEquals("Mainland financials gained on hopes of further policy support.", text.getText().toString());
		float size = text.getTextSize();
		storyScreen.adjustFontSize(1);
		assertTrue(text.getTextSize() > size);

		// the pushed headline is found by search
		search(news, "Typed", false);
		// Search replaces the list with its matches; only the pushed headline contains "Typed".
		assertEquals(1, rows(news).size());

		// search: empty keyword, not found, then by code 5 (HSBC) with the cancel bar
		search(news, "", false);
		// An empty keyword is refused with an alert whose title joins the two strings; dismissing
		// it keeps it from being taken for the next search's dialog.
		assertEquals(app.getString(R.string.NEWS_KEYWORD) + app.getString(R.string.NEWS_NOT_EMPTY),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ShadowDialog.getLatestDialog().dismiss();
		search(news, "zzzz", false);
		assertEquals(app.getString(R.string.NO_MATCH), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// True marks the keyword as a stock code, giving HSBC's two headlines instead of a text
		// match.
		search(news, "5", true);
		assertEquals(2, rows(news).size());
		assertTrue(rows(news).get(0).contains("Short selling turnover rises in HSBC"));
		assertTrue(rows(news).get(1).contains("HSBC says wealth unit"));
		assertEquals(View.VISIBLE, news.findViewById(R.id.CancelLayout).getVisibility());
		news.findViewById(R.id.Cancel).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Cancel restores the full 13 and hides the cancel bar.
		assertEquals(13, rows(news).size());
		assertEquals(View.GONE, news.findViewById(R.id.CancelLayout).getVisibility());

		// SET: turning "Company News" (002) off hides its five headlines, the pushed one stays
		news.findViewById(R.id.setNews).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog groups = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Company News", groups.getListView().getAdapter().getItem(1).toString());
		groups.getListView().performItemClick(groups.getListView(), 1, 1);
		groups.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// One character per group, where row 1 (Company News) is now the only 0, so "10111".
		assertEquals("10111", app.getSharedPreferences("TQAndroid", 0).getString("NewsGroup_en", ""));
		// 13 headlines minus the five company headlines leaves 8.
		assertEquals(8, rows(news).size());
		assertTrue(rows(news).get(0).endsWith("Typed headline at the top"));
		assertTrue(!any(rows(news), "Ping An and CCB") && any(rows(news), "HK stocks open higher"));
	}

	/** In Chinese a blank line between paragraphs closes up, and no paragraph is lost. */
	@Test
	public void chineseStoryKeepsEveryParagraph() {
		// Language 1 is saved before the screen starts, so it opens in Chinese; it is started
		// directly rather than from the main menu.
		app.getSharedPreferences("TQAndroid", 0).edit().putInt(TQActivity.SAVED_LANG_KEY, 1).commit();
		TQNews news = standIn.start(TQNews.class, new Intent(app, TQNews.class)).get();
		assertEquals("港股收市上升。\n成交額與本月平均水平相若。", news.spliteNewsStory("港股收市上升。\n\n成交額與本月平均水平相若。"));
	}
}
