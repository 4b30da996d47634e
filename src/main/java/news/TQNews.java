/*
 * Shows the news headline list held by the application's shared NewsModel and opens a story when
 * the same row is selected twice. onStart registers the activity as a model listener and onStop
 * removes it, so model callbacks only reach a started activity. Those callbacks replace the
 * adapter's list and post messages to Handlers that refresh the list or show a dialog. The button
 * bar, the popup menu and the options menu all route to switchMenuItem, whose item IDs 0 to 8 must
 * match in every builder. The "TQAndroid" preferences hold a per-language group choice string and
 * a font adjustment that the menus, onSet and the adapter all read.
 */
package news;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.tq.R;
import com.tq.TQApp;

import data.IData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import misc.IUI;
import misc.TQActivity;
import misc.TQMisc;

import model.HeadLine;
import model.INewsModelListener;
import model.NewsGroupModel;
import model.NewsModel;

public class TQNews extends TQActivity implements INewsModelListener,
		SearchDialog.SearchDialogListener {
	EfficientAdapter adapter;
	NewsModel newsModel;
	IData idata;
	IUI iui;
	List<Map<String, Object>> list;
	boolean isInited = false;
	ProgressDialog mProcessDialog;

	/**
	 * Group choice string read when onSet opens; the dialog's Cancel button writes it back to undo
	 * toggles made meanwhile.
	 */
	String lastSaved = "";
	TQApp app = null;
	/**
	 * Set once headlines arrive; nothing in this class sets it back to false, so later "no
	 * headline" callbacks stop showing the no-news dialog.
	 */
	boolean isGotNews = false;
	/**
	 * Density used to turn the row's measured pixel text size into sp; onCreate replaces this
	 * default with the display's scaledDensity.
	 */
	float scale = (float) 1.5;
	/**
	 * Cached sp size applied to every row; 0 means getView must recompute it from the base size
	 * and the stored adjustment.
	 */
	float headlineFontSize = 0;
	/**
	 * Row text size in sp as measured from the first inflated row, without the user adjustment.
	 */
	float headlineBaseFontSize = 0;

	/**
	 * Dialog IDs passed to showDialog and built in onCreateDialog.
	 */
	public static final int DIALOG_EMPTY_KEY = 100;
	public static final int DIALOG_NOT_FOUND = 101;
	public static final int DIALOG_NO_NEWS = 102;

	/**
	 * Popup choices go through the same switchMenuItem as the options menu.
	 */
	PopupMenu.OnMenuItemClickListener popupClickWat = new PopupMenu.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			return switchMenuItem(item);
		}
	};

	/**
	 * Dispatches on the tag string that onCreate set on each button, so a tag changed in one place
	 * must change in the other.
	 */
	View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String tag = (String) v.getTag();
			ListView listView = (ListView) findViewById(R.id.news_headlines);
			if (tag.equals("search")) {
				Dialog dlg = new SearchDialog(TQNews.this, TQNews.this,
						TQNews.this);
				dlg.show();
			} else if (tag.equals("go bottom")) {
				listView.setSelection(listView.getAdapter().getCount() - 1);
			} else if (tag.equals("go top")) {
				listView.setSelection(0);
			} else if (tag.equals("cancel")) {
				// Leaving search mode re-applies the group choice and reloads the full list before
				// the cancel bar is hidden and the model's search flag is cleared.
				newsModel.onNewsChoiceChanged();
				newsModel.updateNewsList();
				LinearLayout layout = (LinearLayout) findViewById(R.id.CancelLayout);
				layout.setVisibility(View.GONE);
				newsModel.setisSearching(false);
			} else if (tag.equals("set")) {
				onSet();

			} else if (tag.equals("menu")) {
				// Builds the same items as onMenuOpened and onPrepareOptionsMenu.
				View menu = findViewById(R.id.menu);
				PopupMenu popup = new PopupMenu(TQNews.this, menu);
				MenuInflater inflater = popup.getMenuInflater();
				inflater.inflate(R.menu.popup_menu, popup.getMenu());
				Menu popupMenu = popup.getMenu();
				popupMenu.add(0, 0, 0, R.string.STORY);
				popupMenu.add(0, 1, 1, R.string.SEARCH);
				popupMenu.add(0, 2, 2, R.string.GO_BOTTOM);
				popupMenu.add(0, 3, 3, R.string.GO_TOP);
				popupMenu.add(0, 4, 4, R.string.SET);
				SharedPreferences prefs = getSharedPreferences("TQAndroid",
						Activity.MODE_PRIVATE);
				// A stored adjustment of 2 labels the font items "(CURRENT:+2)" and -1 gives
				// "(CURRENT:-1)", because a negative number prints its own sign; 0 adds no suffix.
				int fontAdj = prefs.getInt("fontadj_news", 0);
				String addText = getResources().getString(R.string.FONT_ADD);
				String reduceText = getResources().getString(
						R.string.FONT_REDUCE);
				if (fontAdj > 0) {
					addText = addText
							+ "("
							+ getResources().getString(R.string.CURRENT)
							+ ":+" + fontAdj + ")";
					reduceText = reduceText
							+ "("
							+ getResources().getString(R.string.CURRENT)
							+ ":+" + fontAdj + ")";
				} else if (fontAdj < 0) {
					addText = addText
							+ "("
							+ getResources().getString(R.string.CURRENT) + ":"
							+ fontAdj + ")";
					reduceText = reduceText
							+ "("
							+ getResources().getString(R.string.CURRENT) + ":"
							+ fontAdj + ")";
				}
				popupMenu.add(0, 5, 5, addText);
				popupMenu.add(0, 6, 6, reduceText);
				// The login item is offered only while not connected.
				if (TQMisc.getLogonFlag() == TQMisc.STATE_NOT_CONNECT) {

					popupMenu.add(0, 7, 7, getString(R.string.LOGIN));
				}
				popupMenu.add(0, 8, 8, R.string.BACK);
				popup.setOnMenuItemClickListener(popupClickWat);
				popup.show();
			}
		}
	};

	/**
	 * requestWindowFeature has to come before setContentView, as Android requires, for the custom
	 * title bar to apply.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.news);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.news_title_bar);
		app = (TQApp) this.getApplicationContext();
		newsModel = app.getNewsModel();
		adapter = new EfficientAdapter(this);
		ListView listView = (ListView) findViewById(R.id.news_headlines);
		ImageButton button = null;
		listView.setAdapter(adapter);
		// The first selection of a row only highlights it; selecting the highlighted row again
		// requests its story. selectedIndex starts at 0, so the first row opens on its first
		// selection.
		listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (position == adapter.getSelected()) {
					adapter.requestNewsStory();
				}
				adapter.setSelected(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position == adapter.getSelected()) {
					adapter.requestNewsStory();
				}
				adapter.setSelected(position);
			}
		});

		button = (ImageButton) findViewById(R.id.search);
		button.setTag("search");
		button.setOnClickListener(mClickListener);
		button = (ImageButton) findViewById(R.id.goBottom);
		button.setTag("go bottom");
		button.setOnClickListener(mClickListener);
		button = (ImageButton) findViewById(R.id.goTop);
		button.setTag("go top");
		button.setOnClickListener(mClickListener);
		button = (ImageButton) findViewById(R.id.setNews);
		button.setTag("set");
		button.setOnClickListener(mClickListener);
		Button newsCancel = (Button) findViewById(R.id.Cancel);
		newsCancel.setTag("cancel");
		newsCancel.setOnClickListener(mClickListener);
		LinearLayout layout = (LinearLayout) findViewById(R.id.CancelLayout);
		// The model outlives this activity, so the cancel bar is shown again if a search is still
		// active.
		if (newsModel.getIsSearching()) {
			layout.setVisibility(View.VISIBLE);
		} else {
			layout.setVisibility(View.GONE);
		}
		scale = this.getApplicationContext().getResources()
				.getDisplayMetrics().scaledDensity;
		button = (ImageButton) findViewById(R.id.menu);
		button.setTag("menu");
		button.setOnClickListener(mClickListener);
	}

	/**
	 * Each news group of the current language gets one character in a string stored under
	 * "NewsGroup_" plus the first two locale characters: '1' means shown, '0' means hidden.
	 * Toggles are saved at once, OK makes the model reload, and Cancel restores lastSaved.
	 */
	public void onSet() {
		SharedPreferences prefs = getSharedPreferences("TQAndroid",
				Context.MODE_PRIVATE);
		String groupKey = "NewsGroup_" + TQMisc.LOCALE.substring(0, 2); // 2 chars
		this.lastSaved = prefs.getString(groupKey, "11111");
		NewsGroupModel newsGroupModel = newsModel.getNewsGroup();
		// Without group data there is nothing to choose, so only the no-news dialog is shown.
		if (newsGroupModel == null) {
			showDialog(DIALOG_NO_NEWS);
			return;
		}
		ArrayList<HashMap<String, String>> groupInLang = newsGroupModel
				.getGroupInLang();
		CharSequence[] items = new CharSequence[groupInLang.size()];
		for (int i = 0; i < groupInLang.size(); i++) {
			items[i] = groupInLang.get(i).get(NewsGroupModel.kGroupHeader);
		}

		int size = groupInLang.size();
		boolean[] isSelected = new boolean[size];
		StringBuilder defValue = new StringBuilder();
		for (int i = 0; i < size; ++i)
			defValue.append(1);

		// Short strings are padded with '1' so groups missing from the string count as selected;
		// stored "101" with 5 groups reads as "10111".
		String value = prefs.getString(groupKey, defValue.toString());
		while (value.length() < size)
			value = value + "1";
		for (int i = 0; i < size && i < value.length(); i++) {
			isSelected[i] = (value.charAt(i) == '1');
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.NEWS_GROUP_SET);
		builder.setMultiChoiceItems(items, isSelected,
				new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
						// Rereads and rewrites the preference on each toggle so successive toggles
						// build on each other. With stored "10" and 4 groups, the value is padded
						// to "1011", and unchecking index 3 saves "1010".
						String groupKey = "NewsGroup_"
								+ TQMisc.LOCALE.substring(0, 2);
						StringBuilder defValue = new StringBuilder();
						for (int i = 0; i < newsModel.getNewsGroup()
								.getGroupInLang().size(); ++i)
							defValue.append(1);
						SharedPreferences prefs = getSharedPreferences(
								"TQAndroid", Context.MODE_PRIVATE);
						String value = prefs.getString(groupKey,
								defValue.toString());
						int i = 0;
						if (value.length() < defValue.length()) {
							value = value
									+ defValue.toString().substring(
											value.length());
						}
						// Character codes 49 and 48 are '1' and '0', the same characters the
						// loader compares against.
						if (isChecked) {
							i = 49;
						} else {
							i = 48;
						}
						char[] chars = value.toCharArray();
						// Toggles beyond the end of the string are not saved.
						if (which < chars.length) {
							chars[which] = (char) i;
							String newvalue = new String(chars);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString(groupKey, newvalue);
							editor.commit();
						}
					}
				});
		builder.setPositiveButton(R.string.OK,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						newsModel.onNewsChoiceChanged();
						newsModel.updateNewsList();
					}
				});
		builder.setNegativeButton(R.string.CANCEL,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String groupKey = "NewsGroup_"
								+ TQMisc.LOCALE.substring(0, 2);
						SharedPreferences prefs = getSharedPreferences(
								"TQAndroid", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString(groupKey, lastSaved);
						editor.commit(); // restore the choice saved before the dialog
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	protected String getPageTitle() {
		return getResources().getString(R.string.NEWS);
	}

	/**
	 * Handles item IDs 0 to 8 for both menus and always returns true, so the selection counts as
	 * handled.
	 */
	public boolean switchMenuItem(MenuItem menuItem) {
		ListView listView = (ListView) findViewById(R.id.news_headlines);
		switch (menuItem.getItemId()) {
		case 0:
			// When the story is refused here, only the not-connected tip is shown; otherwise the
			// adapter itself asks the model only while connected.
			if (TQMisc.getLogonFlag() != TQMisc.STATE_CONNECTED
					&& isLoginNow == true) {
				this.tipNotConnect();
				break;
			}
			adapter.requestNewsStory();
			break;
		case 1:
			Dialog dlg = new SearchDialog(this, this, this);
			dlg.show();
			break;
		case 2:
			listView.setSelection(listView.getAdapter().getCount() - 1);
			break;
		case 3:
			listView.setSelection(0);
			break;
		case 4:
			onSet();
			break;
		case 5:
			adjustFontSize(1);
			break;
		case 6:
			adjustFontSize(-1);
			break;
		case 7:
			showLogin();
			break;
		case 8:
			finish();
			break;
		}
		return true;
	}

	/**
	 * The model's search result goes back to SearchDialog unchanged.
	 */
	@Override
	public boolean onSearch(String keyword, boolean byCode) {
		return newsModel.onNewsSearch(keyword, byCode);
	}

	@Override
	public void onEmptyInput() {
		showDialog(DIALOG_EMPTY_KEY);
	}

	/**
	 * Clearing the registration flag makes the next onStart call startNews instead of
	 * updateNewsList.
	 */
	@Override
	public void connBroken() {
		super.connBroken();
		newsModel.setRegisterNews(false);
	}

	@Override
	public void IOStarted() {
		super.IOStarted();
		newsModel.startNews();
	}

	@Override
	public void onSearchFound() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.CancelLayout);
		layout.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the progress dialog, which onNewsHeadlineEnd, onNewsHeadlineNone and onNewsStory
	 * dismiss.
	 */
	public void onSendRegister() {
		showProcessDialog(getResources().getString(R.string.CHART_INF_REQUEST));
	}

	public void onNewsHeadlineNone() {
		/** if already got news and now still got none, ignore it */
		if (isGotNews == true)
			return;
		// The progress dialog is dismissed directly, but the no-news dialog is shown through
		// noNewsHandler on the thread that created the handler.
		if (mProcessDialog != null && mProcessDialog.isShowing())
			mProcessDialog.dismiss();
		Message message = new Message();
		noNewsHandler.sendMessage(message);
	}

	public void onSearchNotFound() {
		showDialog(DIALOG_NOT_FOUND);
	}

	@Override
	public void onStart() {
		// must set headlineFontSize to 0, so it recalculate when plotted next time
		headlineFontSize = 0;
		// The listener is registered before startNews or updateNewsList so their results reach
		// this activity.
		newsModel.addINewsModelListener(this);
		// After a language change the old headlines are dropped and the list redrawn empty before
		// new ones are requested.
		if (newsModel.getIsLangChanged() == true) {
			adapter.headlines.clear();
			adapter.headlines = new ArrayList<HeadLine>();
			Message message = new Message();
			updateHandler.sendMessage(message);
			newsModel.setLangChanged(false);
		}

		if (newsModel.isRegisterNews() == false)
			newsModel.startNews();
		else
			newsModel.updateNewsList();

		super.onStart();
	}

	/**
	 * One cancelable progress dialog is created lazily and reused; only its title changes between
	 * requests.
	 */
	public void showProcessDialog(String message) {
		if (mProcessDialog == null) {
			mProcessDialog = new ProgressDialog(this);
			mProcessDialog.setCancelable(true);
		}
		mProcessDialog.setTitle(message);
		mProcessDialog.show();
	}

	@Override
	public void onStop() {
		TQApp app = (TQApp) this.getApplicationContext();
		// Pairs with the registration in onStart.
		app.getNewsModel().removeINewsModelListener(this);
		super.onStop();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public boolean isInited() {
		return isInited;
	}

	/**
	 * Holds this activity's copy of the headlines and the highlighted position; rows are drawn
	 * with the shared font size and a background that marks the selection.
	 */
	private class EfficientAdapter extends BaseAdapter {
		List<HeadLine> headlines = new ArrayList<HeadLine>();
		private LayoutInflater mInflater;
		int selectedIndex = 0;

		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return headlines.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		public int getSelected() {
			return selectedIndex;
		}

		/**
		 * Position -1, AdapterView's invalid position, leaves the highlight where it is.
		 */
		public void setSelected(int position) {
			if (position != -1) {
				selectedIndex = position;
				notifyDataSetChanged();
			}
		}

		/**
		 * Looks at the header text after its first 8 characters, trimmed; a leading '*' means
		 * there is no separate story. For "ABCDEFGH *text" the checked part is "*text", so this
		 * returns false.
		 */
		public boolean checkIsHaveStory() {
			String header = headlines.get(selectedIndex).getHeader();
			return ((header.substring(8).trim()).startsWith("*") == false);
		}

		/**
		 * Indices past the end of the list do nothing. A '*' headline opens its own header text as
		 * the story; any other headline is requested from the model by ID while connected, with
		 * the progress dialog shown.
		 */
		public void requestNewsStory() {
			if (selectedIndex < headlines.size()) {
				/* a headline marked with * is shown as its own story */
				if (checkIsHaveStory() == false) {
					onNewsStory(headlines.get(selectedIndex).getHeader());
				} else {
					if (TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED) {
						String itemid = headlines.get(selectedIndex).getID();
						showProcessDialog(getResources().getString(
								R.string.CHART_INF_REQUEST));
						newsModel.requestNewsStory(itemid);
					}
				}

			}
		}

		/**
		 * Rows are recycled through ViewHolder so each row's TextView is looked up only once.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.news_headline, null);
				holder = new ViewHolder();
				holder.content = (TextView) convertView
						.findViewById(R.id.content);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// With a 24px text size and scale 1.5 the base is 16sp; a stored adjustment of -1
			// makes every row 15sp until headlineFontSize is reset.
			if (headlineFontSize == 0) {
				if (headlineBaseFontSize == 0)
					headlineBaseFontSize = holder.content.getTextSize() / scale;
				headlineFontSize = headlineBaseFontSize;
				SharedPreferences prefs = getSharedPreferences("TQAndroid",
						Activity.MODE_PRIVATE);
				int fontAdj = prefs.getInt("fontadj_news", 0);
				if (fontAdj != 0) {
					headlineFontSize = headlineFontSize + fontAdj;
				}
			}

			holder.content.setTextSize(headlineFontSize);
			if (position < headlines.size()) {
				String content = headlines.get(position).getHeader();
				holder.content.setText(content);
			}
			// The selected row gets the orange color and other rows alternate two colors by even
			// or odd position.
			if (position == selectedIndex) {
				convertView.setBackgroundDrawable(null);
				convertView.setBackgroundColor(getResources().getColor(
						R.color.orange));
			} else
				convertView
						.setBackgroundColor(position % 2 == 0 ? 0xFFE9FFF3
								: 0xFFFFFFDD);
			return convertView;
		}

		/** this is needed for ListView */
		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			/** news text view */
			TextView content;
		}

	}

	/**
	 * Opens the story screen with no "Data" extra, unlike onNewsStory.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		/* the news story page */
		Intent intent = new Intent();
		intent.setClass(TQNews.this, TQNewsStory.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Copies references into a new list, so later changes to the caller's list do not alter the
	 * adapter's list; the HeadLine objects themselves are shared.
	 */
	public static List<HeadLine> cloneList(List<HeadLine> headlines) {
		List<HeadLine> clone = new ArrayList<HeadLine>(headlines.size());
		for (HeadLine item : headlines) {
			clone.add(item);
		}
		return clone;
	}

	/**
	 * Refreshes the list on the thread that created the handler, the one that initialized this
	 * activity.
	 */
	private Handler updateHandler = new Handler() {
		public void handleMessage(Message msg) {
			adapter.notifyDataSetChanged();
			super.handleMessage(msg);
		}
	};

	/**
	 * Swaps in a copy of the new headlines and posts a refresh; selectedIndex is kept, so the
	 * highlight stays on the same position.
	 */
	public void onNewsHeadlineEnd(List<HeadLine> headlines) {
		isGotNews = true;
		adapter.headlines.clear();
		adapter.headlines = new ArrayList<HeadLine>();
		adapter.headlines = cloneList(headlines);
		if (mProcessDialog != null && mProcessDialog.isShowing())
			mProcessDialog.dismiss();
		Message message = new Message();
		updateHandler.sendMessage(message);
	}

	/**
	 * Removes leading newlines, then reflows by lang_index. For 0 or 1, each run of newlines
	 * becomes one, so "a\n\n\nb" gives "a\nb". Otherwise each "\n\n" pair becomes one newline and
	 * single newlines stay, so "a\n\n\nb" gives "a\n\nb".
	 */
	public String spliteNewsStory(String original) {
		StringBuilder result = new StringBuilder();

		while (original.startsWith("\n")) {
			original = original.substring(1);
		}
		if (lang_index == 0 || lang_index == 1) {
			while (true) {
				int index = original.indexOf("\n");
				if (index == -1) {
					break;
				}
				if ((index + 1) < original.length()) {
					if (original.substring(index + 1, index + 2).equals("\n")) {
						result.append(original.substring(0, index));
						original = original.substring(index + 1);
						continue;
					}
				}
				result.append(original.substring(0, index));
				result.append("\n");
				original = original.substring(index + 1);
			}
			result.append(original);
		} else {
			while (true) {
				int index = original.indexOf("\n\n");
				if (index == -1) {
					break;
				}
				result.append(original.substring(0, index));
				result.append("\n");
				original = original.substring(index + 2);
			}
			result.append(original);
		}
		return result.toString();

	}

	/**
	 * Shows the no-news dialog on the thread that created the handler.
	 */
	private Handler noNewsHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			showDialog(DIALOG_NO_NEWS);
		}
	};

	/**
	 * The reflowed story goes to TQNewsStory under the "Data" extra.
	 */
	public void onNewsStory(String story) {
		if (mProcessDialog != null && mProcessDialog.isShowing())
			mProcessDialog.dismiss();
		Intent intent = new Intent();
		intent.setClass(TQNews.this, TQNewsStory.class);
		Bundle bundle = new Bundle();
		String data = spliteNewsStory(story);

		bundle.putString("Data", data);
		intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Shows the popup anchored to the menu button; returning false keeps the panel menu itself
	 * from opening.
	 */
	@Override
	public boolean onMenuOpened(int featureid, Menu menu) {
		PopupMenu popup = new PopupMenu(this, findViewById(R.id.menu));
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.popup_menu, popup.getMenu());
		Menu popupMenu = popup.getMenu();
		popupMenu.add(0, 0, 0, R.string.STORY);
		popupMenu.add(0, 1, 1, R.string.SEARCH);
		popupMenu.add(0, 2, 2, R.string.GO_BOTTOM);
		popupMenu.add(0, 3, 3, R.string.GO_TOP);
		popupMenu.add(0, 4, 4, R.string.SET);
		SharedPreferences prefs = getSharedPreferences("TQAndroid",
				Activity.MODE_PRIVATE);
		int fontAdj = prefs.getInt("fontadj_news", 0);
		String addText = getResources().getString(R.string.FONT_ADD);
		String reduceText = getResources().getString(R.string.FONT_REDUCE);
		if (fontAdj > 0) {
			addText = addText + "("
					+ getResources().getString(R.string.CURRENT) + ":+"
					+ fontAdj + ")";
			reduceText = reduceText + "("
					+ getResources().getString(R.string.CURRENT) + ":+"
					+ fontAdj + ")";
		} else if (fontAdj < 0) {
			addText = addText + "("
					+ getResources().getString(R.string.CURRENT) + ":" + fontAdj
					+ ")";
			reduceText = reduceText + "("
					+ getResources().getString(R.string.CURRENT) + ":" + fontAdj
					+ ")";
		}
		popupMenu.add(0, 5, 5, addText);
		popupMenu.add(0, 6, 6, reduceText);
		if (TQMisc.getLogonFlag() == TQMisc.STATE_NOT_CONNECT) {

			popupMenu.add(0, 7, 7, getString(R.string.LOGIN));
		}
		popupMenu.add(0, 8, 8, R.string.BACK);
		popup.setOnMenuItemClickListener(popupClickWat);
		popup.show();

		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cleared and rebuilt each time so the font labels and the login item reflect the current
	 * adjustment and connection state.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		menu.add(0, 0, 0, R.string.STORY);
		menu.add(0, 1, 1, R.string.SEARCH);
		menu.add(0, 2, 2, R.string.GO_BOTTOM);
		menu.add(0, 3, 3, R.string.GO_TOP);
		menu.add(0, 4, 4, R.string.SET);
		SharedPreferences prefs = getSharedPreferences("TQAndroid",
				Activity.MODE_PRIVATE);
		int fontAdj = prefs.getInt("fontadj_news", 0);
		String addText = getResources().getString(R.string.FONT_ADD);
		String reduceText = getResources().getString(R.string.FONT_REDUCE);
		if (fontAdj > 0) {
			addText = addText + "("
					+ getResources().getString(R.string.CURRENT) + ":+"
					+ fontAdj + ")";
			reduceText = reduceText + "("
					+ getResources().getString(R.string.CURRENT) + ":+"
					+ fontAdj + ")";
		} else if (fontAdj < 0) {
			addText = addText + "("
					+ getResources().getString(R.string.CURRENT) + ":" + fontAdj
					+ ")";
			reduceText = reduceText + "("
					+ getResources().getString(R.string.CURRENT) + ":" + fontAdj
					+ ")";
		}
		menu.add(0, 5, 5, addText);
		menu.add(0, 6, 6, reduceText);
		if (TQMisc.getLogonFlag() == TQMisc.STATE_NOT_CONNECT) {
			menu.add(0, 7, 7, getString(R.string.LOGIN));
		}
		menu.add(0, 8, 8, R.string.BACK);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		super.onOptionsItemSelected(menuItem);
		return switchMenuItem(menuItem);
	}

	/**
	 * The stored adjustment accumulates, so from 0 two increases give 2, and a later decrease back
	 * to 0 removes the label suffix.
	 */
	public void adjustFontSize(int change) {
		SharedPreferences prefs = getSharedPreferences("TQAndroid",
				Activity.MODE_PRIVATE);
		int fontAdj = prefs.getInt("fontadj_news", 0);
		SharedPreferences.Editor editor = prefs.edit();
		fontAdj = fontAdj + change;
		editor.putInt("fontadj_news", fontAdj);
		editor.commit();

		// The cached size moves by the same step as the stored adjustment, so the rows change
		// without a recompute. An unset cache is left at 0 so the next draw computes it.
		if (headlineFontSize != 0)
			headlineFontSize = headlineFontSize + change;
		adapter.notifyDataSetChanged();
	}

	/**
	 * The three news dialog IDs each get a one-button alert; other IDs go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder;
		switch (id) {
		case DIALOG_EMPTY_KEY:
			builder = new AlertDialog.Builder(this);
			dialog = builder
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(
							getResources().getString(R.string.NEWS_KEYWORD)
									+ getResources().getString(
											R.string.NEWS_NOT_EMPTY))
					.setPositiveButton(R.string.OK,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// do nothing
								}
							}).create();
			break;
		case DIALOG_NOT_FOUND:
			builder = new AlertDialog.Builder(this);
			dialog = builder
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.NO_MATCH)
					.setPositiveButton(R.string.OK,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// do nothing
								}
							}).create();
			break;
		case DIALOG_NO_NEWS:
			builder = new AlertDialog.Builder(this);
			dialog = builder
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.NO_NEWS)
					.setPositiveButton(R.string.OK,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// do nothing
								}
							}).create();

			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
}
