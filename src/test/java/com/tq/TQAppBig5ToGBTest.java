package com.tq;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import misc.TQMisc;

import model.HeadLine;
import model.INewsModelListener;
import model.NewsModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Chinese news (sent in Big5) reaches Simplified-Chinese readers in GB characters through TQApp.big5ToGB. */
@RunWith(RobolectricTestRunner.class)
public class TQAppBig5ToGBTest {

	@Test
	public void big5StoryShowsInGBForSimplifiedChinese() throws Exception {
		TQApp app = (TQApp) RuntimeEnvironment.getApplication();
		SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.PREF_NAME), Context.MODE_PRIVATE);
		prefs.edit().putInt("Language Index", 0).commit();
		Robolectric.buildActivity(TQAndroid.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("zh_CN", TQMisc.LOCALE);

		final List<String> shown = new ArrayList<String>();
		NewsModel news = app.getNewsModel();
		news.addINewsModelListener(new INewsModelListener() {
			public void onNewsHeadlineNone() {}
			public void onNewsHeadlineEnd(List<HeadLine> data) {}
			public void onNewsStory(String story) { shown.add(story); }
			public void onSearchFound() {}
			public void onSearchNotFound() {}
			public void onSendRegister() {}
		});
		// News is registered in C (Chinese) while connected; no server is needed for that.
		TQMisc.setLogonFlag(TQMisc.STATE_CONNECTED);
		try {
			news.startNews();
		} finally {
			TQMisc.setLogonFlag(TQMisc.STATE_NOT_CONNECT);
		}

		// TQPackParser decodes a C story from Big5.
		String story = new String("恆生指數收市上升，銀行股領漲。HSI 25,000".getBytes("Big5"), "Big5");
		news.onNewsStory(story);
		assertEquals("恒生指数收市上升，银行股领涨。HSI 25,000", shown.get(0));

		// Traditional-Chinese readers get the story as it was sent.
		prefs.edit().putInt("Language Index", 1).commit();
		news.onNewsStory(story);
		assertEquals(story, shown.get(1));

		// Headlines: C ones become GB under zh_CN, GB ones (S) become Big5 under zh_TW.
		assertEquals("银行股领涨", new HeadLine("C0000000123001", "", "銀行股領漲").getPerHeadLine(app));
		TQMisc.LOCALE = "zh_TW";
		assertEquals("銀行股領漲", new HeadLine("S0000000123001", "", "银行股领涨").getPerHeadLine(app));
	}
}
