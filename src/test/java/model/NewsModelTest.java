package model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tq.TQApp;

import data.IData;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import misc.TQMisc;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The news rules: the group filter, the search by code or by text, and the day's cache files. */
@RunWith(RobolectricTestRunner.class)
public class NewsModelTest {
	TQApp app;
	NewsModel model;
	List<HeadLine> shown;
	int notFound;

	@Before
	public void setUp() {
		TQMisc.LOCALE = "en";
		TQMisc.setLogonFlag(TQMisc.STATE_NOT_CONNECT);
		app = (TQApp) RuntimeEnvironment.getApplication();
		model = new NewsModel(app, null);
		model.addINewsModelListener(new INewsModelListener() {
			public void onNewsHeadlineNone() {}
			public void onNewsHeadlineEnd(List<HeadLine> data) { shown = new ArrayList<HeadLine>(data); }
			public void onNewsStory(String story) {}
			public void onSearchFound() {}
			public void onSearchNotFound() { notFound++; }
			public void onSendRegister() {}
		});
	}

	/** A register: E, the time yyMMddHHmm, the group, a serial. Codes come as ",5,700" (or "," for none). */
	static String ref(int minute, String group) {
		return String.format("E24030609%02d%s%06d", minute, group, minute);
	}

	void receive(String flags, String... headlines) {
		app.getSharedPreferences("TQAndroid", 0).edit().putString("NewsGroup_en", flags).commit();
		for (String h : headlines) {
			String[] f = h.split("\\|");
			model.onNewsHeadline(ref(Integer.parseInt(f[0]), f[1]), f[2], "09:" + f[0] + "   " + f[3]);
		}
		model.onNewsHeadlineEnd();
	}

	List<String> shown() {
		List<String> texts = new ArrayList<String>();
		for (HeadLine h : shown)
			texts.add(h.getHeader().substring(8));
		return texts;
	}

	@Test
	public void groupFlagsFilterByPositionInTheGroupList() {
		// groups of the bundled newsgroupname.txt are 001..005; "015" and groups it doesn't list never show
		receive("10111", "10|001|,5|HSBC a", "11|002|,5|HSBC b", "12|003|,|c", "13|005|,|e", "14|015|,|hidden",
				"15|009|,|unknown", "16|001|,15,2318|f");
		assertEquals(Arrays.asList("f", "e", "c", "HSBC a"), shown());

		// flags shorter than the group list hide the groups past their end
		app.getSharedPreferences("TQAndroid", 0).edit().putString("NewsGroup_en", "01").commit();
		model.onNewsChoiceChanged();
		model.updateNewsList();
		assertEquals(Arrays.asList("HSBC b"), shown());

		// a pushed headline of a hidden group is kept, and shows when its group is turned on
		model.onUpdatedHeadline(ref(17, "001"), ",", "09:17   pushed");
		assertEquals(Arrays.asList("HSBC b"), shown());
		app.getSharedPreferences("TQAndroid", 0).edit().putString("NewsGroup_en", "11").commit();
		model.onNewsChoiceChanged();
		model.updateNewsList();
		assertEquals(Arrays.asList("pushed", "f", "HSBC b", "HSBC a"), shown());
	}

	@Test
	public void searchByCodeMatchesWholeCodesByTextAnyPart() {
		receive("11111", "10|001|,5|HSBC a", "11|002|,15,2318|Ping An", "12|003|,700,5|HSBC and Tencent", "13|004|,|no codes");
		// by code (the dialog's check box): a whole code of the symbol list, "5" is not in "15"
		assertTrue(model.onNewsSearch("5", true));
		assertEquals(Arrays.asList("HSBC and Tencent", "HSBC a"), shown());
		assertTrue(model.getIsSearching());
		// while searching, a pushed headline shows only when it matches
		model.onUpdatedHeadline(ref(20, "001"), ",11", "09:20   Hang Seng Bank");
		model.onUpdatedHeadline(ref(21, "002"), ",5", "09:21   HSBC pushed");
		assertEquals(Arrays.asList("HSBC pushed", "HSBC and Tencent", "HSBC a"), shown());

		// by text: any part of the headline; "5" as text finds nothing, and the last result stays
		model.onNewsChoiceChanged();
		assertTrue(model.onNewsSearch("Ping", false));
		assertEquals(Arrays.asList("Ping An"), shown());
		assertFalse(model.onNewsSearch("5", false));
		assertEquals(1, notFound);
		assertEquals(Arrays.asList("Ping An"), shown());
	}

	@Test
	public void todaysHeadlinesAreCachedAndOlderDaysRemoved() throws Exception {
		receive("11111", "10|001|,5|HSBC a", "11|002|,|b");
		model.onUpdatedHeadline(ref(12, "003"), ",", "09:12   c");
		File today = new File(app.getFilesDir(), model.getNewsFileName() + "E.dat");
		File old = new File(app.getFilesDir(), "20000101E.dat");
		assertTrue(old.createNewFile());

		// a new start: older days go, today's headlines come back from the cache, newest first
		NewsModel next = new NewsModel(app, null);
		assertFalse(old.exists());
		assertTrue(today.exists());
		next.addINewsModelListener(model.newsList.get(0));
		next.startNews();
		assertEquals(Arrays.asList("c", "b", "HSBC a"), shown());
	}

	/**
	 * Connected, with no cache yet: a start after a stop registers again, and a language switch
	 * with a cache of the new language drops the old language's registration.
	 */
	@Test
	public void registrationFollowsStopStartAndLanguage() throws Exception {
		final List<String> calls = new ArrayList<String>();
		IData idata = (IData) Proxy.newProxyInstance(IData.class.getClassLoader(), new Class<?>[] { IData.class },
				(proxy, method, a) -> {
					if (method.getName().equals("registerNews"))
						calls.add("register " + a[2]);
					else if (method.getName().equals("unregisterNews"))
						calls.add("unregister " + a[1]);
					return null;
				});
		TQMisc.setLogonFlag(TQMisc.STATE_CONNECTED);
		NewsModel news = new NewsModel(app, idata);
		news.startNews();
		news.stopNews();
		news.startNews();
		assertEquals(Arrays.asList("register E", "unregister E", "register E"), calls);

		FileOutputStream cache = app.openFileOutput(news.getNewsFileName() + "C.dat", 0);
		cache.write(("C2403060910001000010\t,5\tHSBC\r\n").getBytes());
		cache.close();
		calls.clear();
		TQMisc.LOCALE = "zh_TW";
		news.updateLang();
		assertEquals(Arrays.asList("unregister E", "register C"), calls);
		TQMisc.setLogonFlag(TQMisc.STATE_NOT_CONNECT);
	}
}
