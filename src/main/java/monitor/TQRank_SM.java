/*
 * Shows ranked stock lists for one market in six tabs, each a ListView backed by an
 * EfficientAdapter with a fixed number of rows. Data flows from the shared RankModel: the activity
 * asks for a market and tab with requestSym, and the model calls updateRankValue cell by cell,
 * which writes into the current tab's adapter arrays and raises isDataCome. A one-second Timer
 * posts to timerHandler on the main thread, which redraws the list only when that flag is set. The
 * chosen tab per market and a font-size step are kept in the "TQAndroid" SharedPreferences. Popup
 * and options menus open quote, teletext or chart screens for the selected row's symbol.
 */
package monitor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import chart.TQChart;

import com.tq.R;
import com.tq.TQApp;

import hk.TQTeletext;

import image.TouchableTextView;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

import misc.TQActivity;
import misc.TQMisc;

import model.IRankListener;
import model.RankModel;

import quote.TQQuote;

/**
 * Receives rank data through IRankListener and cell touches through IListListener from the
 * TouchableTextView cells of each row.
 */
public class TQRank_SM extends TQActivity implements
		IRankListener, IListListener, PopupMenu.OnMenuItemClickListener {
	/**
	 * Static, so a value chosen by initUI for one screen size carries over to every instance. Each
	 * EfficientAdapter sizes its arrays from the value current at its construction, while getCount
	 * reads the current value.
	 */
	public static int MAX_ROWS = 20;

	/**
	 * Indexed by tab number 0 to 5; an entry is created for the restored tab in initUI and for
	 * other tabs on their first visit.
	 */
	EfficientAdapter[] adapters = new EfficientAdapter[6];

	/**
	 * Drives the periodic redraw through task and timerHandler; cancelled in onDestroy.
	 */
	Timer timer = new Timer();

	/**
	 * Set by updateRankValue and cleared by timerHandler after a redraw, so many cell updates
	 * within a second cause at most one notifyDataSetChanged.
	 */
	boolean isDataCome = false;

	/**
	 * Parallel to adapters; a null entry tells onTabChanged that the tab's list has not been wired
	 * up yet.
	 */
	ListView[] lists = new ListView[6];
	int width;
	int height;
	float scale;
	/**
	 * When true, updateRankValue shortens long volume strings to fit the narrower screen.
	 */
	boolean needCutVol = false;

	TabHost tabHost = null;

	/**
	 * Current tab 0 to 5; every callback uses it to pick the adapter, and getView uses it to
	 * choose row colours.
	 */
	int index = 0;
	/**
	 * Read from the "market" intent extra; values above 4 route to TQQuote and use the TELE_CH
	 * title, lower values route to TQTeletext, and getView also uses it for column widths.
	 */
	int marketIndex = 0;

	/**
	 * Shared model from TQApp; it also holds the font sizes that every adapter reads in getView.
	 */
	RankModel rankModel;

	ImageButton menuBt;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		initUI();
		// First tick after one second, then one tick every second until onDestroy.
		timer.schedule(task, 1000, 1000);
	}

	
	
	/**
	 * Runs from onCreate and again from onConfigurationChanged, rebuilding the layout, tabs and
	 * the current tab's list from scratch. The new adapter starts with empty cells until fresh
	 * data arrive.
	 */
	public void initUI() {
		this.setContentView(R.layout.rank_sm);
		lists = new ListView[6];
		Bundle b = this.getIntent().getExtras();
		marketIndex = b.getInt("market");
		tabHost = (TabHost) findViewById(R.id.TabHostRank);
		tabHost.setup();
		DisplayMetrics metrics = getApplicationContext().getResources()
				.getDisplayMetrics();
		// Tab indicator height in pixels by density bucket; for example, densityDpi 320 (xhigh)
		// gives 70, and anything below the low bucket keeps 40.
		int indicatorHeight = 40;
		if (metrics.densityDpi >= DisplayMetrics.DENSITY_420)
			indicatorHeight = 100;
		else if (metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH)
			indicatorHeight = 70;
		else if (metrics.densityDpi >= DisplayMetrics.DENSITY_HIGH)
			indicatorHeight = 60;
		else if (metrics.densityDpi >= DisplayMetrics.DENSITY_LOW)
			indicatorHeight = 50;
		width = metrics.widthPixels;
		height = metrics.heightPixels;
		
		scale = metrics.scaledDensity;
		
		// Row count is picked by the exact sum of the pixel width and height. For example, 480x800
		// sums to 1280 and gives 12 rows, and 720x1280 sums to 2000 and gives 20. Any sum not
		// listed leaves MAX_ROWS at its previous value.
		if(width + height == 800 ){
        	this.MAX_ROWS = 12;
        } else if (width + height == 1280 ){
        	this.MAX_ROWS = 12;
        } else if (width + height == 1334 ){
        	this.MAX_ROWS = 12;
        }else if (width + height == 1500 ){
        	this.MAX_ROWS = 20;
        } else if (width + height == 1600 ){
        	this.MAX_ROWS = 20;
        } else if (width + height == 1624 ){
        	this.MAX_ROWS = 20;
        } else if (width + height == 2000 ){
        	this.MAX_ROWS = 20;
        } else if (width + height == 2080 ){
        	this.MAX_ROWS = 20;
        } else if (width + height == 3000 ){
        	this.MAX_ROWS = 20;
        } else if (width + height == 3120 ){
        	this.MAX_ROWS = 20;
        } else if (width + height == 3200 ){
        	this.MAX_ROWS = 20;
        }
		
		// Only screens exactly 854 or 800 pixels high get shortened volume text.
		if (height == 854 || height==800) {
			needCutVol = true;
		} else {
			needCutVol = false;
		}

		// Array order fixes the tab ids "0" to "5", which onTabChanged parses back into index.
		// This order must stay in step with name_array and list_items_ids.
		int[] lay_array = { R.id.layout_gain, R.id.layout_loss, R.id.layout_vol,
				R.id.layout_tover, R.id.layout_up, R.id.layout_down };

		int[] name_array = { R.string.RANK_GAIN, R.string.RANK_LOS,
				R.string.RANK_VOL, R.string.RANK_TURN, R.string.RANK_UP,
				R.string.RANK_DW };
		for (int i = 0; i < 6; i++) {
			TabHost.TabSpec spec = tabHost.newTabSpec(i + "");

			spec.setIndicator(getResources().getString(name_array[i]))
					.setContent(lay_array[i]);

			tabHost.addTab(spec);
			TabWidget tabWidgetTemp = tabHost.getTabWidget();

			// 取得需要设置背影图片的view
			View view = tabWidgetTemp.getChildAt(i);
			// The indicator child for tab i exists only after addTab, so its height and text style
			// are set inside the loop.
			view.getLayoutParams().height = indicatorHeight;
			TextView tv = (TextView) tabWidgetTemp.getChildAt(i).findViewById(
					android.R.id.title);
			tv.setTextSize(11);
			tv.setTextColor(getResources().getColorStateList(
					android.R.color.white));

			// At this point the current tab is the first one added, so this colouring is
			// provisional and is redone after setCurrentTab below.
			if (tabHost.getCurrentTab() == i) {// 选中
				view.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.tab_light));
			} else {// 未选中
				view.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.tab_dark));
			}

			// Field names are chosen by SDK level, with 7 as the cut-off. Any exception, such as a
			// missing field, is printed and the loop goes on to the next tab.
			try {
				// 此处获取TabWidget的左右strip字段.
				String ll, rr;
				if (Integer.valueOf(android.os.Build.VERSION.SDK) <= 7) {
					ll = "mBottomLeftStrip";
					rr = "mBottomRightStrip";
				} else {
					ll = "mLeftStrip";
					rr = "mRightStrip";
				}
				Field field_l = tabWidgetTemp.getClass().getDeclaredField(ll);
				Field field_r = tabWidgetTemp.getClass().getDeclaredField(rr);
				// 取消private 属性
				if (!field_l.isAccessible()) {
					field_l.setAccessible(true);
				}
				if (!field_r.isAccessible()) {
					field_r.setAccessible(true);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Restores the last tab viewed for this market; a stored value of 6 or more falls back to
		// tab 0.
		SharedPreferences pref = getSharedPreferences("TQAndroid", 0);
		index = pref.getInt("rank_" + marketIndex, 0) < 6 ? pref.getInt("rank_"
				+ marketIndex, 0) : 0;

		// The tab-change listener is attached only after this call, so onTabChanged does not run
		// for the restored tab; its list is wired up directly further down instead.
		tabHost.setCurrentTab(index);

		TabWidget tabWidget = tabHost.getTabWidget();
		for (int i = 0; i < tabWidget.getChildCount(); i++) {
			View view = tabWidget.getChildAt(i);
			if (index == i) {// 选中
				view.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.tab_light));
			} else {// 未选中
				view.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.tab_dark));
			}
		}

		int[] list_items_ids = { R.id.rank_gain_items,// 涨幅
				R.id.rank_loss_items,// 跌幅
				R.id.rank_vol_items,// 成交量
				R.id.rank_tover_items,// 换手率
				R.id.rank_up_items,// 升逾
				R.id.rank_down_items,// 跌逾

		};

		// On each tab switch: recolours indicators, saves the tab for this market, wires the list
		// on first visit, sets the volume or turnover column title, and requests data.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				for (int i = 0; i < tabWidget.getChildCount(); i++) {
					View view = tabWidget.getChildAt(i);
					if (tabHost.getCurrentTab() == i) {// 选中
						view.setBackgroundDrawable(getResources().getDrawable(
								R.drawable.tab_light));
					} else {// 未选中
						view.setBackgroundDrawable(getResources().getDrawable(
								R.drawable.tab_dark));
					}
				}
				if (tabId != null) {
					index = Integer.parseInt(tabId);

					SharedPreferences prefTabId = getSharedPreferences(
							"TQAndroid", 0);
					SharedPreferences.Editor editor = prefTabId.edit();
					editor.putInt("rank_" + marketIndex, index);
					editor.commit();

					// Lists and adapters are built only once per tab. Later visits reuse the
					// adapter, which still shows its previous cells until new data overwrite them.
					if (lists[index] == null) {
						adapters[index] = new EfficientAdapter(
								TQRank_SM.this);
						lists[index] = (ListView) findViewById(list_items_ids[index]);
						lists[index].setAdapter(adapters[index]);
						lists[index]
								.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

									public void onItemSelected(
											AdapterView<?> parent, View view,
											int position, long id) {
										// Reads the field index when the event fires, that is, the
										// tab currently shown.
										adapters[index]
												.setSelected(position);
									}

									public void onNothingSelected(
											AdapterView<?> parent) {

									}
								});
						lists[index]
								.setOnItemClickListener(new AdapterView.OnItemClickListener() {

									public void onItemClick(
											AdapterView<?> parent, View view,
											int position, long id) {
										adapters[index]
												.setSelected(position);
									}
								});
					}
					// Tabs 2 and 3 retitle their last column: TELE_CH for markets above 4 and
					// TELE_CHP_S otherwise.
					if (index == 2) {
						TextView tv = (TextView) findViewById(R.id.rank_tit_vol);
						if (tv != null) {
							if (marketIndex > 4){
								tv.setText(getResources().getString(
										R.string.TELE_CH));
							}else{
								tv.setText(getResources().getString(
										R.string.TELE_CHP_S));
							}
						}
					} else if (index == 3) {
						TextView tv = (TextView) findViewById(R.id.rank_tit_tover);
						if (tv != null) {
							if (marketIndex > 4){
								tv.setText(getResources().getString(
										R.string.TELE_CH));
							}else{
								tv.setText(getResources().getString(
										R.string.TELE_CHP_S));
							}
						}
					}
					// Data are requested only while connected; otherwise, when isLoginNow is set,
					// the not-connected tip is shown instead.
					if (TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED) {
						rankModel.requestSym(marketIndex, index);
					} else if (isLoginNow) {
						// show Connection dialog
						tipNotConnect();
					}
				}
			}
		});

		// Cleared so the timer does not redraw until new cells arrive after this rebuild.
		isDataCome = false;

		// Wires the restored tab's list here, because the listener above did not fire for it.
		adapters[index] = new EfficientAdapter(TQRank_SM.this);
		lists[index] = (ListView) findViewById(list_items_ids[index]);
		lists[index].setAdapter(adapters[index]);
		lists[index]
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						adapters[index].setSelected(position);
					}

					public void onNothingSelected(AdapterView<?> parent) {

					}
				});

		lists[index]
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						adapters[index].setSelected(position);
					}
				});
		TQApp app = (TQApp) getApplicationContext();
		rankModel = app.getRankModel();
		// Passes the row count chosen above to the model.
		rankModel.updateMaxItemRow(MAX_ROWS);
		Bundle b2 = this.getIntent().getExtras();
		marketIndex = b2.getInt("market");// 市场
		// The button may be absent from the layout; its "menu" tag is what mClickListener checks.
		menuBt = (ImageButton) this.findViewById(R.id.menu);
		if (menuBt != null) {
			menuBt.setTag("menu");
			menuBt.setOnClickListener(mClickListener);
		}
	}

	protected String getPageTitle() {
		return getResources().getString(R.string.MENU_RANK);
	}

	/**
	 * Holds MAX_ROWS rows as five parallel string arrays indexed by row, filled by updateRankValue
	 * and drawn by getView. Views are recycled through a ViewHolder stored in each row's tag.
	 */
	private class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		String[] symbolArray = new String[MAX_ROWS];
		String[] nameArray = new String[MAX_ROWS];
		String[] ltradeArray = new String[MAX_ROWS];
		String[] volArray = new String[MAX_ROWS];
		String[] chArray = new String[MAX_ROWS];

		/**
		 * Starts at 0, so the first row is highlighted until the user picks another.
		 */
		int selectedIndex;

		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);

			initStringArrays();
		}

		/**
		 * Always reports the full row count whether or not data arrived; unfilled rows show empty
		 * strings.
		 */
		public int getCount() {
			return MAX_ROWS;
		}

		public Object getItem(int position) {
			return position;
		}

		/**
		 * Redraws so the orange highlight moves to the new row.
		 */
		public void setSelected(int index) {
			selectedIndex = index;
			notifyDataSetChanged();
		}

		/**
		 * Positions past the end return an empty string, which callers treat as "no symbol".
		 */
		public String getSymbol(int p) {
			return p < symbolArray.length ? symbolArray[p] : "";
		}
		
		public int getSelected() {
			return selectedIndex;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Column widths are set only when a row view is first inflated, as percentages of the
		 * screen width that add up to 100 in every branch. For example, in landscape with market 0
		 * and width 1280: symbol 192, name 332, volume 268, price and change 243 each.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.rank_item, null);
				holder = new ViewHolder();
				holder.symbol = (TextView) convertView
						.findViewById(R.id.symbol);// 代号
				holder.name = (TouchableTextView) convertView
						.findViewById(R.id.name);// 名称

				// Orientation is read at inflation time only; recycled views keep their widths,
				// which holds because initUI builds a new adapter on every configuration change.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					if (marketIndex < 3) {
						holder.symbol.getLayoutParams().width = width * 15 / 100;
						holder.name.getLayoutParams().width = width * 26 / 100;
						holder.symbol.setGravity(Gravity.RIGHT);
					} else if (marketIndex < 5) {
						holder.symbol.getLayoutParams().width = width * 17 / 100;
						holder.name.getLayoutParams().width = width * 24 / 100;
						holder.symbol.setGravity(Gravity.RIGHT);
					} else if (marketIndex < 6) {
						holder.symbol.getLayoutParams().width = width * 19 / 100;
						holder.symbol.setMinWidth(width * 19 / 100);
						holder.name.getLayoutParams().width = width * 22 / 100;
						holder.symbol.setGravity(Gravity.LEFT);
					} else {
						holder.symbol.getLayoutParams().width = width * 20 / 100;
						holder.name.getLayoutParams().width = width * 21 / 100;
						holder.symbol.setGravity(Gravity.LEFT);
					}
					holder.volume = (TouchableTextView) convertView
							.findViewById(R.id.tvol);// 成交量
					holder.volume.getLayoutParams().width = width * 21 / 100;
					holder.ltrade = (TouchableTextView) convertView
							.findViewById(R.id.ltrade);// 成交价
					holder.ltrade.getLayoutParams().width = width * 19 / 100;
					holder.change = (TouchableTextView) convertView
							.findViewById(R.id.ch_per);
					holder.change.getLayoutParams().width = width * 19 / 100;// 涨跌幅

					// These cells report touches back to this activity through onListTouched and
					// onLongTouched; the symbol and name cells get no listener here.
					holder.volume.setIListListener(TQRank_SM.this);
					holder.ltrade.setIListListener(TQRank_SM.this);
					holder.change.setIListListener(TQRank_SM.this);
				} else {
					LinearLayout ll = (LinearLayout) convertView
							.findViewById(R.id.code_layout);
					ll.getLayoutParams().width = width * 24 / 100;
					holder.volume = (TouchableTextView) convertView
							.findViewById(R.id.tvol);// 成交量
					holder.volume.getLayoutParams().width = width * 28 / 100;
					holder.ltrade = (TouchableTextView) convertView
							.findViewById(R.id.ltrade);// 成交价
					holder.ltrade.getLayoutParams().width = width * 24 / 100;
					holder.change = (TouchableTextView) convertView
							.findViewById(R.id.ch_per);
					holder.change.getLayoutParams().width = width * 24 / 100;// 涨跌幅

					holder.volume.setIListListener(TQRank_SM.this);
					holder.ltrade.setIListListener(TQRank_SM.this);
					holder.change.setIListListener(TQRank_SM.this);
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Unselected rows alternate colours in bands of five: position/5%2 is 0 for rows 0 to
			// 4, 1 for rows 5 to 9, and 0 again for rows 10 to 14. Tabs 4 and 5 reuse the colours
			// of tabs 0 and 1.
			if (position == selectedIndex) // this row is selected
				convertView.setBackgroundColor(getResources().getColor(
						R.drawable.orange));
			else {

				if (index == 0) {// 升幅
					if (position / 5 % 2 == 0)
						convertView
								.setBackgroundColor(getResources().getColor(
										R.drawable.light_blue_vintage2));
					else
						convertView
								.setBackgroundColor(getResources().getColor(
										R.drawable.light_blue_vintage3));
				} else if (index == 1) {// 跌幅
					if (position / 5 % 2 == 0)
						convertView
								.setBackgroundColor(getResources().getColor(
										R.drawable.friendship4));
					else
						convertView
								.setBackgroundColor(getResources().getColor(
										R.drawable.friendship5));
				} else if (index == 2) {// 成交量
					if (position / 5 % 2 == 0)
						convertView
								.setBackgroundColor(getResources().getColor(
										R.drawable.yummy_blue5));
					else
						convertView
								.setBackgroundColor(getResources().getColor(
										R.drawable.yummy_blue6));
				} else if (index == 3) {// 换手率
					if (position / 5 % 2 == 0)
						convertView
								.setBackgroundColor(getResources().getColor(
										R.drawable.vintage_ex9));
					else
						convertView
								.setBackgroundColor(getResources().getColor(
										R.drawable.vintage_ex10));
				}
				if (index == 4) {// up limit
					if (position / 5 % 2 == 0)
						convertView
								.setBackgroundColor(getResources().getColor(
										R.drawable.light_blue_vintage2));
					else
						convertView
								.setBackgroundColor(getResources().getColor(
										R.drawable.light_blue_vintage3));
				} else if (index == 5) {// down limit
					if (position / 5 % 2 == 0)
						convertView
								.setBackgroundColor(getResources().getColor(
										R.drawable.friendship4));
					else
						convertView
								.setBackgroundColor(getResources().getColor(
										R.drawable.friendship5));
				}
			}

			// Markets below 5 get a trailing space after the symbol.
			if (marketIndex < 5) {
				holder.symbol.setText(symbolArray[position] + " ");
			} else {
				holder.symbol.setText(symbolArray[position]);
			}
			holder.name.setText(nameArray[position]);
			holder.volume.setText(volArray[position]);// 成交量
			holder.ltrade.setText(ltradeArray[position]);

			// A code size of 0 means no size has been stored yet. The widget's pixel size is then
			// divided by scaledDensity and shifted by the saved step; for example, 30 px at scale
			// 2.0 gives 15, and a step of +2 makes 17. The results are stored in the model, so
			// later rows skip this branch.
			float codeFontSize = rankModel.getCodeFontSize();
			float nameFontSize = rankModel.getNameFontSize();
			float ltradeFontSize = rankModel.getItemFontSize();
			if (codeFontSize == 0) {// 尚未设置字体大小, 从控件取默认值
				codeFontSize = (holder.symbol.getTextSize()) / scale;
				nameFontSize = (holder.name.getTextSize()) / scale;
				ltradeFontSize = (holder.ltrade.getTextSize()) / scale;
				int fontadj = getSharedPreferences("TQAndroid", 0)
						.getInt("fontadj_rank", 0);
				if (0 != fontadj) {
					codeFontSize = codeFontSize + fontadj;
					nameFontSize = nameFontSize + fontadj;
					ltradeFontSize = ltradeFontSize + fontadj;
				}
				rankModel.updateCodeFontSize(codeFontSize);
				rankModel.updateNameFontSize(nameFontSize);
				rankModel.updateItemFontSize(ltradeFontSize);
			}
			holder.symbol.setTextSize(codeFontSize);
			holder.name.setTextSize(nameFontSize);
			holder.ltrade.setTextSize(ltradeFontSize);
			holder.change.setTextSize(ltradeFontSize);
			holder.volume.setTextSize(ltradeFontSize);

			// Lets each touchable cell report which row it belongs to.
			holder.name.setPosition(position);
			holder.ltrade.setPosition(position);
			holder.volume.setPosition(position);
			holder.change.setPosition(position);

			// A leading "-" gives red, a leading "+" gives green unless the rest parses to 0.0,
			// and no sign gives gray. For example, "+0.00" turns gray and "+1.25" turns green. A
			// null cell keeps whatever styling the recycled view had.
			if (chArray[position] != null) {
				if (chArray[position].trim().startsWith("-")) {// 负数
					holder.change.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.shape_red));
					holder.change.setTextColor(Color.WHITE);
				} else if (chArray[position].trim().startsWith("+")) {
					if (Double.valueOf(chArray[position].trim().substring(1)) == 0.0) {// 0.00%,灰色
						holder.change.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.shape_gray));
						holder.change.setTextColor(Color.WHITE);
					} else {// 正数
						holder.change.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.shape_green));
						holder.change.setTextColor(Color.WHITE);
					}
				} else {// 零,灰色
					holder.change.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.shape_gray));
					holder.change.setTextColor(Color.WHITE);
				}
			}
			holder.change.setText(chArray[position]);
			return convertView;
		}

		/**
		 * Filled with empty strings so getView and getSymbol never meet null before data arrive.
		 */
		private void initStringArrays() {
			int i;
			for (i = 0; i < MAX_ROWS; i++) {
				symbolArray[i] = "";
				nameArray[i] = "";
				ltradeArray[i] = "";
				volArray[i] = "";
				chArray[i] = "";
			}
		}

		class ViewHolder {
			TextView symbol;
			TouchableTextView name;
			TouchableTextView volume;
			TouchableTextView ltrade;
			TouchableTextView change;
		}
	}

	/**
	 * A touch on any touchable cell selects that row in the current tab.
	 */
	public void onListTouched(int position) { // monitor the trigger of
												// touchable textview
		// remember the selected position
		adapters[index].setSelected(position);
	}

	/**
	 * The column is not used; the popup depends only on the row.
	 */
	public void onLongTouched(View view, int position, int col) {
		showMenu(view, position);
	}
	
	/**
	 * The navigation items 0 and 1 are added only when the row has a symbol, each carrying an
	 * Intent with the "symbol" extra. Items 2 and 3 show the saved font step; for example, a step
	 * of 2 gives "(…:+2)", and -1 gives "(…:-1)" because the number carries its own sign.
	 */
	public void showMenu(View view, int position) {
        PopupMenu popupMenu = new PopupMenu(TQRank_SM.this, view);
        popupMenu.setOnMenuItemClickListener(TQRank_SM.this);
        popupMenu.inflate(R.layout.popupmenu);

        Menu menu = popupMenu.getMenu();

		String tmpSymbol = adapters[index].getSymbol(position);
		if (null != tmpSymbol && !tmpSymbol.equals("")) {
			Intent intent = new Intent();

			intent.putExtra("symbol", tmpSymbol);
			if (marketIndex > 4)
				menu.add(0, 0, 0, getString(R.string.GOTO)
						+ getString(R.string.QUOTE)).setIntent(intent);
			else
				menu.add(0, 0, 0, getString(R.string.GOTO)
						+ getString(R.string.MENU_TELE)).setIntent(intent);
			menu.add(0, 1, 0, getString(R.string.GOTO)
					+ getString(R.string.CHART)).setIntent(intent);
		}
		SharedPreferences pref = getSharedPreferences("TQAndroid", 0);
		int fontadj = pref.getInt("fontadj_rank", 0);
		String fontadd = getResources().getString(R.string.FONT_ADD);
		String fontredu = getResources().getString(R.string.FONT_REDUCE);
		if (fontadj > 0) {
			fontadd = fontadd + "(" + getResources().getString(R.string.CURRENT)
					+ ":+" + fontadj + ")";
			fontredu = fontredu + "(" + getResources().getString(R.string.CURRENT)
					+ ":+" + fontadj + ")";
		} else if (fontadj < 0) {
			fontadd = fontadd + "(" + getResources().getString(R.string.CURRENT)
					+ ":" + fontadj + ")";
			fontredu = fontredu + "(" + getResources().getString(R.string.CURRENT)
					+ ":" + fontadj + ")";
		}
		menu.add(0, 2, 2, fontadd);
		menu.add(0, 3, 3, fontredu);
		
		
		// The last listener set handles clicks, so items from this popup go to popupClickWat.
		popupMenu.setOnMenuItemClickListener(popupClickWat);
		popupMenu.show();
	}

	/**
	 * Uses the same item ids as popupClickWat; the item's Intent already holds the symbol, so only
	 * the target class and flags are set here.
	 */
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
		case 0: // goto TLS
			Intent intent = item.getIntent();
			if (marketIndex > 4)
				intent.setClass(TQRank_SM.this, TQQuote.class);
			else
				intent.setClass(TQRank_SM.this, TQTeletext.class);
			startActivity(intent);
			break;
		case 1: // goto chart
			Intent intent1 = item.getIntent();
			intent1.setClass(this, TQChart.class);
			intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent1);
			break;
		case 2: // 放大
			adjustFontSize(1);
			break;
		case 3: // 缩小
			adjustFontSize(-1);
			break;
		default:
			break;
		}
		return false;
	}
	
	/**
	 * Shows a popup anchored on the menu button for the currently selected row, built like the one
	 * in showMenu. Returning false keeps the system menu from opening.
	 */
	public boolean onMenuOpened(int featureId, Menu menu) {
		
		PopupMenu m = new PopupMenu(TQRank_SM.this, findViewById(R.id.menu));
		MenuInflater inflater = m.getMenuInflater();
		inflater.inflate(R.menu.popup_menu, m.getMenu());
		menu = m.getMenu();

		String tmpSymbol = adapters[index].getSymbol(adapters[index].getSelected());
		if (null != tmpSymbol && !tmpSymbol.equals("")) {
			Intent intent = new Intent();

			intent.putExtra("symbol", tmpSymbol);
			if (marketIndex > 4)
				menu.add(0, 0, 0, getString(R.string.GOTO)
						+ getString(R.string.QUOTE)).setIntent(intent);
			else
				menu.add(0, 0, 0, getString(R.string.GOTO)
						+ getString(R.string.MENU_TELE)).setIntent(intent);
			menu.add(0, 1, 0, getString(R.string.GOTO)
					+ getString(R.string.CHART)).setIntent(intent);
		}
		SharedPreferences pref = getSharedPreferences("TQAndroid", 0);
		int fontadj = pref.getInt("fontadj_rank", 0);
		String fontadd = getResources().getString(R.string.FONT_ADD);
		String fontredu = getResources().getString(R.string.FONT_REDUCE);
		if (fontadj > 0) {
			fontadd = fontadd + "(" + getResources().getString(R.string.CURRENT)
					+ ":+" + fontadj + ")";
			fontredu = fontredu + "(" + getResources().getString(R.string.CURRENT)
					+ ":+" + fontadj + ")";
		} else if (fontadj < 0) {
			fontadd = fontadd + "(" + getResources().getString(R.string.CURRENT)
					+ ":" + fontadj + ")";
			fontredu = fontredu + "(" + getResources().getString(R.string.CURRENT)
					+ ":" + fontadj + ")";
		}
		menu.add(0, 2, 2, fontadd);
		menu.add(0, 3, 3, fontredu);
		
		
		m.setOnMenuItemClickListener(popupClickWat);
		m.show();
		
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Rebuilt each time the menu is prepared, so the font labels and the login item reflect
		// current state. Ids 0 to 5 match the switch in onOptionsItemSelected.
		menu.clear();
		if (marketIndex > 4)
			menu.add(0, 0, 0, getString(R.string.GOTO)
					+ getString(R.string.QUOTE));
		else
			menu.add(0, 0, 0,
					getString(R.string.GOTO) + getString(R.string.MENU_TELE));
		menu.add(0, 1, 1, getString(R.string.GOTO) + getString(R.string.CHART));

		int fontadj = getSharedPreferences("TQAndroid", 0).getInt("fontadj_rank", 0);
		String fontadd = getResources().getString(R.string.FONT_ADD);
		String fontredu = getResources().getString(R.string.FONT_REDUCE);
		if (fontadj > 0) {
			fontadd = fontadd + "(" + getResources().getString(R.string.CURRENT)
					+ ":+" + fontadj + ")";
			fontredu = fontredu + "(" + getResources().getString(R.string.CURRENT)
					+ ":+" + fontadj + ")";
		} else if (fontadj < 0) {
			fontadd = fontadd + "(" + getResources().getString(R.string.CURRENT)
					+ ":" + fontadj + ")";
			fontredu = fontredu + "(" + getResources().getString(R.string.CURRENT)
					+ ":" + fontadj + ")";
		}
		menu.add(0, 2, 2, fontadd);
		menu.add(0, 3, 3, fontredu);

		menu.add(0, 4, 4, R.string.BACK);
		if (TQMisc.getLogonFlag() == TQMisc.STATE_NOT_CONNECT) {
			menu.add(0, 5, 5, getString(R.string.LOGIN));
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Navigation reads the symbol of the selected row directly and does nothing when it is empty;
	 * the method always reports the item as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case 0:
			Intent ItemsIntent = new Intent();
			if (marketIndex > 4)
				ItemsIntent.setClass(this, TQQuote.class);
			else
				ItemsIntent.setClass(this, TQTeletext.class);
			// Brings an existing instance of the target screen to the front instead of stacking a
			// new one.
			ItemsIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			Bundle bundle = new Bundle();
			String s = adapters[index].symbolArray[adapters[index].selectedIndex];
			if (null != s && !s.equals("")) {
				bundle.putString("symbol", s);
				ItemsIntent.putExtras(bundle);
				startActivity(ItemsIntent);
			}
			break;
		case 1:
			Intent intent = new Intent();
			intent.setClass(this, TQChart.class);
			Bundle b2 = new Bundle();
			String s1 = adapters[index].symbolArray[adapters[index].selectedIndex];
			if (null != s1 && !s1.equals("")) {
				b2.putString("symbol", s1);
				intent.putExtras(b2);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
			break;
		case 2: {
			adjustFontSize(1);
		}
			break;
		case 3: {
			adjustFontSize(-1);

		}
			break;
		case 4: {
			finish();
		}
			break;
		case 5: {
			showLogin();
		}
			break;
		}

		return true;
	}

	/**
	 * Saves the step cumulatively and shifts all three model font sizes by the same amount. For
	 * example, a stored step of 1 with time -1 becomes 0, and each size drops by 1. Only the
	 * current list is notified; other tabs pick up the model sizes in their next getView.
	 */
	public void adjustFontSize(int time) {
		// +1/-1
		SharedPreferences pref = getSharedPreferences("TQAndroid", 0);
		int fontadj = pref.getInt("fontadj_rank", 0);

		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("fontadj_rank", fontadj + time);
		editor.commit();

		float codeSize = rankModel.getCodeFontSize();
		float nameSize = rankModel.getNameFontSize();
		float priceSize = rankModel.getItemFontSize();
		rankModel.updateCodeFontSize(codeSize + time);
		rankModel.updateNameFontSize(nameSize + time);
		rankModel.updateItemFontSize(priceSize + time);

		adapters[index].notifyDataSetChanged();// 重置列表的字体
	}

	/**
	 * Rebuilds the UI for the new orientation, clears the model's last data for this market and
	 * tab, and asks again if connected so the empty new adapter refills.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig); // this method will be
													// called by system when
													// the orientation changes
		initUI();
		rankModel.clearLast(this.marketIndex, this.index);

		if (TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED) {
			rankModel.requestSym(this.marketIndex, this.index);
		}
	}

	/**
	 * The listener is registered before the request so the model's callbacks reach this activity.
	 */
	public void onStart() {
		rankModel.setIRankListener(this);
		if (TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED) {
			rankModel.requestSym(this.marketIndex, this.index);
		}
		super.onStart();
	}

	/**
	 * Detaches from the model and the connection listener while hidden; onStart reattaches to the
	 * model and requests data again.
	 */
	public void onStop() {
		rankModel.setIRankListener(null);
		rankModel.clearLast(marketIndex, index);
		TQApp app = (TQApp) getApplicationContext();
		app.getIData().unregisterConnListener(this);
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Stops the timer so no further ticks are posted after the activity is gone.
		timer.cancel();
		super.onDestroy();
	}

	public void connBroken() {
		super.connBroken();
	}

	/**
	 * Requests the current market and tab again once I/O starts.
	 */
	public void IOStarted() {
		super.IOStarted();
		rankModel.requestSym(this.marketIndex, this.index);
	}

	// interface implementation
	public void onSymbolSuccess(int position, String symbol) {

	}

	/**
	 * The symbol shown in the dialog is the first word of sym; sym must not be null.
	 */
	public void onSymbolFail(int row, String sym, String reason) {
		// Posts a type-6 message to superDialogHandler carrying only the first word of the trimmed
		// symbol; for example, " 123 XYZ " becomes "123".
		Bundle b = new Bundle();
		b.putInt("MessageType", 6);
		sym = sym.trim();
		int pos = sym.indexOf(" ");
		if(pos != -1) //如果存在
			b.putString("Symbol", sym.substring(0, pos));
		else
			b.putString("Symbol", sym);
		Message m = new Message();
		m.setData(b);
		superDialogHandler.sendMessage(m);
	}

	/**
	 * Writes one cell of the current tab: columns 0 to 4 are symbol, name, volume, price and
	 * change, and other columns are ignored. The row must be below the adapter's array length. The
	 * flag is set in every case, so the next tick redraws.
	 */
	public void updateRankValue(int row, int col, String value) {
		if (col == 0) {// symbol
			adapters[index].symbolArray[row] = value;
		} else if (col == 1) {
			value = value.trim();
			// Under the zh_CN locale, names pass through app.big5ToGB before display.
			if (TQMisc.LOCALE.equals("zh_CN")) {
				value = app.big5ToGB(value);
			}
			adapters[index].nameArray[row] = value;
		} else if (col == 2) {// volume
			// For strings longer than six characters ending in K, M or T, drops the character just
			// before the suffix; for example, "123.45M" becomes "123.4M".
			if (needCutVol) {
				if (null != value && value.length() > 6) {
					if (value.endsWith("K") || value.endsWith("M")
							|| value.endsWith("T")) {
						String temp = value.substring(value.length() - 1);// 获得最后一位K,M,T
						value = value.substring(0, value.length() - 2) + temp;
					}
				}
			}
			adapters[index].volArray[row] = value;
		} else if (col == 3)// trade
			adapters[index].ltradeArray[row] = value;
		else if (col == 4)
			adapters[index].chArray[row] = value;

		// set the repaint flag
		isDataCome = true;
	}

	/**
	 * Runs on the Timer's own thread, so it only posts a message; the list is touched in
	 * timerHandler on the thread that created the activity.
	 */
	TimerTask task = new TimerTask() {
		public void run() {
			Message message = new Message();
			timerHandler.sendMessage(message);
		}
	};

	/**
	 * Redraws the current list at most once per tick, and only when cells changed since the last
	 * redraw.
	 */
	Handler timerHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (isDataCome) {
				adapters[index].notifyDataSetChanged();
				isDataCome = false;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Handles the on-screen menu button by its "menu" tag, building the same popup as onMenuOpened
	 * for the selected row.
	 */
	View.OnClickListener mClickListener = new View.OnClickListener() {
		public void onClick(final View v) {
			String value = (String) v.getTag();
			if (value.equals("menu")) {
				PopupMenu m = new PopupMenu(TQRank_SM.this, findViewById(R.id.menu));
				MenuInflater inflater = m.getMenuInflater();
				inflater.inflate(R.menu.popup_menu, m.getMenu());
				Menu menu = m.getMenu();
				
				String tSymbol = adapters[index].getSymbol(adapters[index].getSelected());
				if (null != tSymbol && !tSymbol.equals("")) {
					Intent intent = new Intent();

					intent.putExtra("symbol", tSymbol);
					if (marketIndex > 4)
						menu.add(0, 0, 0, getString(R.string.GOTO)
								+ getString(R.string.QUOTE)).setIntent(intent);
					else
						menu.add(0, 0, 0, getString(R.string.GOTO)
								+ getString(R.string.MENU_TELE)).setIntent(intent);
					menu.add(0, 1, 0, getString(R.string.GOTO)
							+ getString(R.string.CHART)).setIntent(intent);
				}
				SharedPreferences pref = getSharedPreferences("TQAndroid", 0);
				int fontadj = pref.getInt("fontadj_rank", 0);
				String fontadd = getResources().getString(R.string.FONT_ADD);
				String fontredu = getResources().getString(R.string.FONT_REDUCE);
				if (fontadj > 0) {
					fontadd = fontadd + "(" + getResources().getString(R.string.CURRENT)
							+ ":+" + fontadj + ")";
					fontredu = fontredu + "(" + getResources().getString(R.string.CURRENT)
							+ ":+" + fontadj + ")";
				} else if (fontadj < 0) {
					fontadd = fontadd + "(" + getResources().getString(R.string.CURRENT)
							+ ":" + fontadj + ")";
					fontredu = fontredu + "(" + getResources().getString(R.string.CURRENT)
							+ ":" + fontadj + ")";
				}

				menu.add(0, 2, 2, fontadd);
				menu.add(0, 3, 3, fontredu);

				m.setOnMenuItemClickListener(popupClickWat);
				m.show();
			}
		}
	};

	/**
	 * Handles popup items by id: 0 opens quote or teletext by market, 1 opens the chart, and 2 and
	 * 3 change the font step. Both navigation items start a new task, and true marks the click as
	 * handled.
	 */
	PopupMenu.OnMenuItemClickListener popupClickWat = new PopupMenu.OnMenuItemClickListener() {

		public boolean onMenuItemClick(MenuItem item) {
			switch (item.getItemId()) {
			case 0: // goto TLS
				Intent intent = item.getIntent();
				if (marketIndex > 4)
					intent.setClass(TQRank_SM.this, TQQuote.class);
				else
					intent.setClass(TQRank_SM.this, TQTeletext.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				break;
			case 1: // goto chart
				Intent intent1 = item.getIntent();
				intent1.setClass(TQRank_SM.this, TQChart.class);
				intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent1);
				break;
			case 2:
				adjustFontSize(1);
				break;
			case 3:
				adjustFontSize(-1);
				break;
			default:
				break;
			}
			return true;
		}
	};
	
	/**
	 * Touch moves need no action on this screen.
	 */
	public void onTouchMoved(int p){}
	
}
