package news;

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
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.tq.R;
import com.tq.TQAndroid;
import com.tq.TQApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import misc.TQMisc;

import model.HeadLine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.QuoteServer;

/** J9 through the app: News from the main menu cell 8, logged on to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TQNewsTest {
	QuoteServer server;
	TQApp app;
	ActivityController<TQAndroid> menu;

	@Before
	public void setUp() throws Exception {
		server = new QuoteServer(Paths.get("stubs", "data"), 0);
		server.start();
		app = (TQApp) RuntimeEnvironment.getApplication();
		app.getSharedPreferences("TQAndroid", 0).edit().clear().putString("host1", "127.0.0.1").putString("host2", "")
				.putInt("host_port", server.getPort()).putString("id", "1001").putBoolean("auto_login", true).commit();
		TQMisc.setLogonFlag(TQMisc.STATE_NOT_CONNECT);
	}

	@After
	public void tearDown() {
		if (menu != null)
			menu.pause().stop().destroy();
		server.stop();
	}

	static void idleUntil(String what, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	static List<String> rows(TQNews news) {
		ListView list = news.findViewById(R.id.news_headlines);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.content)).getText().toString());
		return rows;
	}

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
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void headlinesPushStorySearchAndGroups() throws Exception {
		menu = Robolectric.buildActivity(TQAndroid.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		idleUntil("logon", () -> TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED);
		((GridView) menu.get().findViewById(R.id.myGridView)).performItemClick(null, 8, 8);
		Intent intent = shadowOf(menu.get()).getNextStartedActivity();
		assertEquals(TQNews.class.getName(), intent.getComponent().getClassName());
		TQNews news = Robolectric.buildActivity(TQNews.class, intent).setup().get();

		// the 12 English headlines of stubs/data/news.txt, newest first
		idleUntil("headlines", () -> rows(news).size() == 12);
		assertTrue(rows(news).get(0), rows(news).get(0).startsWith("11:00   Ping An and CCB gain"));
		assertTrue(rows(news).get(11), rows(news).get(11).startsWith("16:20   Hang Seng Index ends higher"));

		// a headline typed on the server appears at the top
		server.news("Typed headline at the top");
		idleUntil("the pushed headline", () -> rows(news).size() == 13);
		assertTrue(rows(news).get(0).endsWith("Typed headline at the top"));
		// and the day's cache file holds every headline
		File cache = new File(app.getFilesDir(), app.getNewsModel().getNewsFileName() + "E.dat");
		List<String> cached = Files.readAllLines(cache.toPath(), StandardCharsets.UTF_8);
		assertEquals(13, cached.size());
		assertEquals("Typed headline at the top", new HeadLine(cached.get(12)).getHeader().substring(8).trim());

		// a second tap on row 1 opens its story, Font + enlarges it
		ListView list = news.findViewById(R.id.news_headlines);
		list.performItemClick(null, 1, 1);
		list.performItemClick(null, 1, 1);
		idleUntil("the story", () -> shadowOf(news).peekNextStartedActivity() != null);
		Intent story = shadowOf(news).getNextStartedActivity();
		assertEquals(TQNewsStory.class.getName(), story.getComponent().getClassName());
		TQNewsStory storyScreen = Robolectric.buildActivity(TQNewsStory.class, story).setup().get();
		TextView text = storyScreen.findViewById(R.id.text_story);
		assertEquals("Mainland financials gained on hopes of further policy support.", text.getText().toString());
		float size = text.getTextSize();
		storyScreen.adjustFontSize(1);
		assertTrue(text.getTextSize() > size);

		// search: empty keyword, not found, then by code 5 (HSBC) with the cancel bar
		search(news, "", false);
		assertEquals(app.getString(R.string.NEWS_KEYWORD) + app.getString(R.string.NEWS_NOT_EMPTY),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ShadowDialog.getLatestDialog().dismiss();
		search(news, "zzzz", false);
		assertEquals(app.getString(R.string.NO_MATCH), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		search(news, "5", true);
		assertEquals(2, rows(news).size());
		assertTrue(rows(news).get(0).contains("Short selling turnover rises in HSBC"));
		assertTrue(rows(news).get(1).contains("HSBC says wealth unit"));
		assertEquals(View.VISIBLE, news.findViewById(R.id.CancelLayout).getVisibility());
		news.findViewById(R.id.Cancel).performClick();
		shadowOf(Looper.getMainLooper()).idle();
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
		assertEquals("10111", app.getSharedPreferences("TQAndroid", 0).getString("NewsGroup_en", ""));
		assertEquals(8, rows(news).size());
		assertTrue(rows(news).get(0).endsWith("Typed headline at the top"));
		assertTrue(!any(rows(news), "Ping An and CCB") && any(rows(news), "HK stocks open higher"));
	}
}
