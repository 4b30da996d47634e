/*
 * Shows a scrolling list of market index rows, using one of two fixed symbol sets chosen by
 * TQMisc.isIndia. IndexModel pushes cell text through updateValue into the adapter's string grid
 * and sets isDataCome. A one-second Timer posts to timerHandler, which redraws the list only when
 * that flag is set, so a burst of updates costs at most one redraw per tick. onStart registers
 * with the model and requests live or cached data, and onStop unregisters. In portrait only four
 * of the six value columns fit, and swipes move the offset x between 0 and 2, which getView and
 * updateTitle both read.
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
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import chart.TQChart;

import com.tq.R;
import com.tq.TQApp;

import image.TouchableTextView;

import java.util.Timer;
import java.util.TimerTask;

import misc.TQActivity;
import misc.TQMisc;

import model.IIndexListener;
import model.IndexModel;

import quote.TQQuote;

/**
 * 大盘指数面版
 * 
 */
public class TQIndex extends TQActivity implements IIndexListener,
		IListListener {
	/**
	 * Number of value columns per row: landscape shows all six, while portrait shows four starting
	 * at column x.
	 */
	public static final int LAND_COLS = 6;
	/**
	 * Order must match the tit_ids array built in onCreate, because row i requests syms[i] and is
	 * labelled by tit_ids[i].
	 */
	public static final String syms_ind[] = { "SINX", "SINC1", "INSEI", "NIFTY",
			"LGD", "LSI", "LPL", "PAD", "HSI", "SHICOM", "SZI9901", "DJIA",
			"SPX", "NDXI", "SNI", "FTSE", "DAX", "CAC", "KCOM", "TSEI" };
	/**
	 * Same pairing rule as syms_ind: each entry lines up index-for-index with the other tit_ids
	 * array in onCreate.
	 */
	public static final String syms_hk[] = { "HSI", "SHICOM", "SZI9901",
			"SHIB", "SZIB", "DJIA", "SPX", "NDXI", "SNI", "FTSE", "DAX", "CAC",
			"KCOM", "TSEI", "INSEI", "JKSCI", "AXJO" };
	EfficientAdapter adapter;
	IndexModel indexModel;
	/**
	 * String resource ids for the row labels, one per entry of syms.
	 */
	int tit_ids[];
	/**
	 * Set by updateValue and onTouchMoved, cleared by timerHandler after a redraw, so the list is
	 * not redrawn on ticks with no new data.
	 */
	boolean isDataCome = false;
	Timer timer = new Timer();
	String syms[] = null;
	/**
	 * Portrait column offset, kept in 0..2 by onTouchMoved so the four visible cells x..x+3 stay
	 * within the six columns.
	 */
	int x = 0;
	/**
	 * Replaced in onCreate by the display's scaledDensity and used in getView to turn a pixel text
	 * size into sp.
	 */
	float scale = 1.5f;

	/**
	 * Only reacts to the view tagged "menu", which is the title-bar button; it builds the same
	 * items as onMenuOpened and routes them to popupClickWat.
	 */
	View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (((String) v.getTag()).equals("menu")) {
				PopupMenu popup = new PopupMenu(TQIndex.this, findViewById(R.id.menu));
				MenuInflater inflater = popup.getMenuInflater();
				inflater.inflate(R.menu.popup_menu, popup.getMenu());
				Menu menuPop = popup.getMenu();
				menuPop.add(0, 0, 0, getString(R.string.GOTO) + getString(R.string.CHART));
				menuPop.add(0, 1, 1, getString(R.string.GOTO) + getString(R.string.QUOTE));
				SharedPreferences sp = getSharedPreferences("TQAndroid",
						Context.MODE_PRIVATE);
				// Cumulative font step saved by adjustFontSize and shown in both labels, e.g. 2
				// gives "(CURRENT:+2)", -1 gives "(CURRENT:-1)" because the minus comes from the
				// number itself, and 0 adds nothing.
				int adj = sp.getInt("fontadj_index", 0);
				String tipAdd = getResources().getString(R.string.FONT_ADD);
				String tipRed = getResources().getString(R.string.FONT_REDUCE);
				if (adj > 0) {
					tipAdd = tipAdd + "(" + getResources().getString(R.string.CURRENT)
							+ ":+" + adj + ")";
					tipRed = tipRed + "(" + getResources().getString(R.string.CURRENT)
							+ ":+" + adj + ")";
				} else if (adj < 0) {
					tipAdd = tipAdd + "(" + getResources().getString(R.string.CURRENT)
							+ ":" + adj + ")";
					tipRed = tipRed + "(" + getResources().getString(R.string.CURRENT)
							+ ":" + adj + ")";
				}
				menuPop.add(0, 2, 2, tipAdd);
				menuPop.add(0, 3, 3, tipRed);
				menuPop.add(0, 4, 4, R.string.BACK);
				// The login item is offered only while not connected.
				if (TQMisc.getLogonFlag() == TQMisc.STATE_NOT_CONNECT) {
					menuPop.add(0, 5, 5, getString(R.string.LOGIN));
				}
				popup.setOnMenuItemClickListener(popupClickWat);
				popup.show();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature has to be requested before setContentView, and the title layout
		// is set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.index);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.index_title_bar);
		if (TQMisc.isIndia) {
			// syms and tit_ids are assigned together and must be set before the adapter is built,
			// because its constructor sizes its arrays from syms and reads tit_ids.
			syms = syms_ind;
			tit_ids = new int[] { R.string.SINX, R.string.SINC1, R.string.INSEI,
					R.string.NIFTY, R.string.LGD, R.string.LSI, R.string.LPL,
					R.string.PAD, R.string.HSI, R.string.SHICOM,
					R.string.SZI9901, R.string.DJIA, R.string.SPX,
					R.string.NDXI, R.string.SNI, R.string.FTSE, R.string.DAX,
					R.string.CAC, R.string.KCOM, R.string.TSEI };
		} else {
			syms = syms_hk;
			tit_ids = new int[] { R.string.HSI, R.string.SHICOM,
					R.string.SZI9901, R.string.SHIB, R.string.SZIB,
					R.string.DJIA, R.string.SPX, R.string.NDXI, R.string.SNI,
					R.string.FTSE, R.string.DAX, R.string.CAC, R.string.KCOM,
					R.string.TSEI, R.string.INSEI, R.string.JKSCI,
					R.string.AXJO };
		}
		ListView list = (ListView) findViewById(R.id.index_items);
		adapter = new EfficientAdapter(this);
		list.setAdapter(adapter);
		// Keyboard or trackball selection and plain taps both move the highlighted row, which menu
		// actions use as the target symbol; losing selection sets -1 so those actions do nothing.
		list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View itemView,
					int position, long id) {
				adapter.setSelected(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
				adapter.setSelected(-1);
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View itemView, int position,
					long id) {
				adapter.setSelected(position);
			}
		});
		scale = getApplicationContext().getResources().getDisplayMetrics().scaledDensity;
		indexModel = ((TQApp) getApplicationContext()).getIndexModel();
		isDataCome = false;
		// First tick after one second, then every second. The TimerTask runs on the timer's
		// thread, so it only posts a message, and the views are updated in timerHandler.
		timer.schedule(task, 1000, 1000);
		ImageButton menuBtn = (ImageButton) findViewById(R.id.menu);
		menuBtn.setTag("menu");
		menuBtn.setOnClickListener(mClickListener); 
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		PopupMenu popup = new PopupMenu(this, findViewById(R.id.menu));
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.popup_menu, popup.getMenu());
		Menu menuPop = popup.getMenu();
		menuPop.add(0, 0, 0, getString(R.string.GOTO) + getString(R.string.CHART));
		menuPop.add(0, 1, 1, getString(R.string.GOTO) + getString(R.string.QUOTE));
		SharedPreferences sp = getSharedPreferences("TQAndroid",
				Context.MODE_PRIVATE);
		int adj = sp.getInt("fontadj_index", 0);
		String tipAdd = getResources().getString(R.string.FONT_ADD);
		String tipRed = getResources().getString(R.string.FONT_REDUCE);
		if (adj > 0) {
			tipAdd = tipAdd + "(" + getResources().getString(R.string.CURRENT)
					+ ":+" + adj + ")";
			tipRed = tipRed + "(" + getResources().getString(R.string.CURRENT)
					+ ":+" + adj + ")";
		} else if (adj < 0) {
			tipAdd = tipAdd + "(" + getResources().getString(R.string.CURRENT)
					+ ":" + adj + ")";
			tipRed = tipRed + "(" + getResources().getString(R.string.CURRENT)
					+ ":" + adj + ")";
		}
		menuPop.add(0, 2, 2, tipAdd);
		menuPop.add(0, 3, 3, tipRed);
		menuPop.add(0, 4, 4, R.string.BACK);
		if (TQMisc.getLogonFlag() == TQMisc.STATE_NOT_CONNECT) {
			menuPop.add(0, 5, 5, getString(R.string.LOGIN));
		}
		popup.setOnMenuItemClickListener(popupClickWat);
		popup.show();
		return false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) { 
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Rebuilt on every preparation so the font labels show the current saved adjustment.
		menu.clear();
		menu.add(0, 0, 0, getString(R.string.GOTO) + getString(R.string.CHART));
		menu.add(0, 1, 1, getString(R.string.GOTO) + getString(R.string.QUOTE));
		SharedPreferences sp = getSharedPreferences(
				"TQAndroid", Context.MODE_PRIVATE);
		int adj = sp.getInt("fontadj_index", 0);
		String tipAdd = getResources().getString(R.string.FONT_ADD);
		String tipRed = getResources().getString(R.string.FONT_REDUCE);
		if (adj > 0) {
			tipAdd = tipAdd + "(" + getResources().getString(R.string.CURRENT)
					+ ":+" + adj + ")";
			tipRed = tipRed + "(" + getResources().getString(R.string.CURRENT)
					+ ":+" + adj + ")";
		} else if (adj < 0) {
			tipAdd = tipAdd + "(" + getResources().getString(R.string.CURRENT)
					+ ":" + adj + ")";
			tipRed = tipRed + "(" + getResources().getString(R.string.CURRENT)
					+ ":" + adj + ")";
		}
		menu.add(0, 2, 2, tipAdd);
		menu.add(0, 3, 3, tipRed);
		menu.add(0, 4, 4, R.string.BACK);
		if (TQMisc.getLogonFlag() == TQMisc.STATE_NOT_CONNECT) {
			menu.add(0, 5, 5, getString(R.string.LOGIN));
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// Item ids 0-5 match those added in onPrepareOptionsMenu. popupClickWat applies the same
		// mapping.
		switch (item.getItemId()) {
		case 0:
			Intent intent0 = new Intent();
			intent0.setClass(TQIndex.this, TQChart.class);
			Bundle bundle = new Bundle();
			// A negative selection gives "", so nothing starts. The selection starts at 0, so the
			// first row is the default target.
			String symbol = adapter.getSelected() < 0 ? "" : syms[adapter.getSelected()];
			if (symbol != null && !symbol.equals("")) {
				bundle.putString("symbol", symbol);
				intent0.putExtras(bundle);
				intent0.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent0);
			}
			break;
		case 1:
			Intent intent1 = new Intent();
			intent1.setClass(TQIndex.this, TQQuote.class);
			Bundle bundle1 = new Bundle();
			String symbol1 = adapter.getSelected() < 0 ? "" : syms[adapter.getSelected()];

			if (symbol1 != null && !symbol1.equals("")) {
				bundle1.putString("symbol", symbol1);
				intent1.putExtras(bundle1);
				intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent1);
			}
			break;
		case 2:
			adjustFontSize(1);
			break;
		case 3:
			adjustFontSize(-1);
			break;
		case 4:
			finish();
			break;
		case 5:
			showLogin();
			break;
		}
		return true;
	}
	
	/**
	 * Shared by the title-bar popup, onMenuOpened and long-press menus. Chart and quote go to the
	 * adapter's selected row, not to the intent attached to the item in showMenu.
	 */
	PopupMenu.OnMenuItemClickListener popupClickWat = new PopupMenu.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			switch (item.getItemId()) {
			case 0:
				Intent intent0 = new Intent();
				intent0.setClass(TQIndex.this, TQChart.class);
				Bundle bundle = new Bundle();
				String symbol = adapter.getSelected() < 0 ? "" : syms[adapter.getSelected()];
				if (symbol != null && !symbol.equals("")) {
					bundle.putString("symbol", symbol);
					intent0.putExtras(bundle);
					intent0.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent0);
				}
				break;
			case 1:
				Intent intent = new Intent();
				intent.setClass(TQIndex.this, TQQuote.class);
				Bundle bundle1 = new Bundle();
				String symbol1 = adapter.getSelected() < 0 ? "" : syms[adapter.getSelected()];
				if (symbol1 != null && !symbol1.equals("")) {
					bundle1.putString("symbol", symbol1);
					intent.putExtras(bundle1);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
				break;
			case 2:
				adjustFontSize(1);
				break;
			case 3:
				adjustFontSize(-1);
				break;
			case 4:
				finish();
				break;
			case 5:
				showLogin();
				break;
			default:
				break;
			}
			return true;
		}
	};

	/**
	 * Saves the new cumulative step and shifts the model's cached code font size by the same
	 * amount, then redraws. E.g. saved 1 and size 14 with adj +1 becomes saved 2 and size 15. If
	 * the model size is still 0, getView later derives it from the layout plus the saved step.
	 */
	public void adjustFontSize(int adj) {
		SharedPreferences sp = getSharedPreferences("TQAndroid",
				Context.MODE_PRIVATE);
		int up = sp.getInt("fontadj_index", 0);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("fontadj_index", up + adj);
		editor.commit();
		float size = indexModel.getCodeFontSize();
		size += adj;
		indexModel.updateCodeFontSize(size);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Holds one label per row and a rows-by-LAND_COLS grid of cell strings written by updateValue,
	 * plus the highlighted row index.
	 */
	private class EfficientAdapter extends BaseAdapter  {
		String[] codeArray;
		String[][] arrays;
		private LayoutInflater mInflater;
		int selectedIndex = 0;

		class ViewHolder {
			TextView code;
			/**
			 * Sized for landscape. Views created in portrait fill only the first four entries,
			 * leaving 4 and 5 null.
			 */
			TouchableTextView[] cols = new TouchableTextView[LAND_COLS];
		}

		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			codeArray = new String[syms.length];
			arrays = new String[syms.length][LAND_COLS];
			initStringArrays();
		}

		@Override
		public int getCount() {
			return syms.length;
		}

		public String getSymbol(int index) {

			// Returns "" for an index outside the label array instead of throwing.
			return index < 0 || index >= codeArray.length ? "" : codeArray[index];
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * -1 clears the highlight. Any value triggers a full redraw so backgrounds are repainted.
		 */
		public void setSelected(int index) {
			this.selectedIndex = index;
			notifyDataSetChanged();
		}

		public int getSelected() {
			return selectedIndex;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				// View-holder pattern: the views are looked up once per inflated row and reused
				// through the tag.
				convertView = mInflater.inflate(R.layout.index_item, null);
				holder = new ViewHolder();
				holder.code = (TextView) convertView.findViewById(R.id.code);
				holder.cols[0] = (TouchableTextView) convertView
						.findViewById(R.id.col1);
				holder.cols[1] = (TouchableTextView) convertView
						.findViewById(R.id.col2);
				holder.cols[2] = (TouchableTextView) convertView
						.findViewById(R.id.col3);
				holder.cols[3] = (TouchableTextView) convertView
						.findViewById(R.id.col4);
				holder.cols[0].setIListListener(TQIndex.this);
				holder.cols[1].setIListListener(TQIndex.this);
				holder.cols[2].setIListListener(TQIndex.this);
				holder.cols[3].setIListListener(TQIndex.this);
				// The two extra cells are bound only when the view is created in landscape. A
				// rotation rebuilds the list and adapter in onConfigurationChanged, so views are
				// not reused across orientations.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					holder.cols[4] = (TouchableTextView) convertView
							.findViewById(R.id.col5);
					holder.cols[4].setIListListener(TQIndex.this);
					holder.cols[5] = (TouchableTextView) convertView
							.findViewById(R.id.col6);
					holder.cols[5].setIListListener(TQIndex.this);
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Tells each cell its row so touch callbacks can report which row was touched or
			// long-pressed.
			for(int i=0; i<holder.cols.length; i++){
				if(holder.cols[i] != null){
					holder.cols[i].setPosition(position);
				}
			}

			// The selected row is orange, and other rows alternate two colors by even or odd
			// position.
			if (position == selectedIndex) {
				convertView.setBackgroundDrawable(null);
				convertView.setBackgroundColor(getResources().getColor(
						R.drawable.orange));
			} else {
				if (position % 2 == 0) {
					convertView.setBackgroundColor(getResources().getColor(
							R.drawable.vintage_ex8));
				} else {
					convertView.setBackgroundColor(getResources().getColor(
							R.drawable.vintage_ex9));
				}
			}
			holder.code.setText(codeArray[position]);
			float size = indexModel.getCodeFontSize();
			// A size of 0 means the model has no font size yet. The first row drawn converts the
			// layout's pixel size to sp, adds the saved step and caches it, e.g. 21px / 1.5 = 14,
			// and a step of -1 gives 13.
			if (size == 0) {
				size = holder.code.getTextSize() / scale;
				SharedPreferences sp = getSharedPreferences(
						"TQAndroid", Context.MODE_PRIVATE);
				int adj = sp.getInt("fontadj_index", 0);
				if (adj != 0) {
					size = size + adj;
				}
				indexModel.updateCodeFontSize(size);
			}
			holder.code.setTextSize(size);
			// Landscape shows columns 0-5 directly. Portrait cell i shows column i+x, e.g. with
			// x=2 the cells show columns 2 to 5.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				for (int i = 0; i < holder.cols.length; i++) {
					holder.cols[i].setText(arrays[position][i]);
					holder.cols[i].setTextSize(size);
				}
			} else {
				for (int i = 0; i < 4; i++) {
					holder.cols[i].setText(arrays[position][i + x]);
					holder.cols[i].setTextSize(size);
				}
			}
			//涨跌颜色显示
			if (arrays[position][2].startsWith("-")) {
				if(2 - x >= 0){
					holder.cols[2 - x].setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_red));
					holder.cols[2 - x].setTextColor(Color.WHITE);
				}
			} else if (arrays[position][2].startsWith("+")) {
				if(2 - x >= 0){
					if(Double.valueOf(arrays[position][2].substring(1)) == 0){
						holder.cols[2 - x].setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_gray));
						holder.cols[2 - x].setTextColor(Color.WHITE);
					}else {
						holder.cols[2 - x].setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_green));
						holder.cols[2 - x].setTextColor(Color.WHITE);
					}
					
				}
			} else {
				if(2 - x >= 0){
					holder.cols[2 - x].setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_gray));
					holder.cols[2 - x].setTextColor(Color.WHITE);
				}
			}
			
			// Same coloring for column 1, which is off screen once x reaches 2, e.g. with x=1 it
			// appears at cell 0.
			if (arrays[position][1].startsWith("-")) {
				if(1 - x >= 0){
					holder.cols[1 - x].setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_red));
					holder.cols[1 - x].setTextColor(Color.WHITE);
				}
			} else if (arrays[position][1].startsWith("+")) {
				if(1 - x >= 0){
					if(Double.valueOf(arrays[position][1].substring(1)) == 0){
						holder.cols[1 - x].setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_gray));
						holder.cols[1 - x].setTextColor(Color.WHITE);
					}else {
						holder.cols[1 - x].setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_green));
						holder.cols[1 - x].setTextColor(Color.WHITE);
					}
				}
			} else {
				if(1 - x >= 0){
					holder.cols[1 - x].setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_gray));
					holder.cols[1 - x].setTextColor(Color.WHITE);
				}
			}

			// Recycled rows keep earlier colors, so every visible cell other than the two change
			// cells is reset to no background and black text.
			for (int i = 0; i < 4; i++) {
				if (i != 2 - x && i != 1 - x) {
					holder.cols[i].setBackgroundDrawable(null);
					holder.cols[i].setTextColor(Color.BLACK);
				}
			}
			return convertView;
		}

		/**
		 * Cells start as empty strings so the startsWith checks in getView have non-null text
		 * before data arrives.
		 */
		private void initStringArrays() {
			for (int i = 0; i < syms.length; i++) {
				codeArray[i] = getResources().getString(tit_ids[i]);
				for (int j = 0; j < arrays[i].length; j++) {
					arrays[i][j] = "";
				}
			}

		}
	}

	@Override
	public void onStart() {
		if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {
			TouchableTextView tit1 = (TouchableTextView) findViewById(R.id.index_tit_col1);
			TouchableTextView tit2 = (TouchableTextView) findViewById(R.id.index_tit_col2);
			TouchableTextView tit3 = (TouchableTextView) findViewById(R.id.index_tit_col3);
			TouchableTextView tit4 = (TouchableTextView) findViewById(R.id.index_tit_col4);
			tit1.setIListListener(TQIndex.this);
			tit2.setIListListener(TQIndex.this);
			tit3.setIListListener(TQIndex.this);
			tit4.setIListListener(TQIndex.this);
		}
		indexModel.addIIndexModel(this);
		if (TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED) {
			for (int i = 0; i < syms.length; i++) {
				indexModel.requestSym(i, syms[i]);
			}
		} else {
			if (indexModel.isRequested()) {
				for (int i = 0; i < syms.length; i++) {
					indexModel.requestCache(i);
				}
			}
		}
		super.onStart();
	}

	@Override
	public void onStop() {
		// Undoes the model registration from onStart and drops the connection listener, so no
		// callbacks reach a stopped activity.
		indexModel.removeIndexModel(this);
		((TQApp) getApplicationContext()).getIData().unregisterConnListener(
				this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// A cancelled Timer cannot be rescheduled, so ticks end for this instance.
		timer.cancel();
		super.onDestroy();
	}

	@Override
	protected String getPageTitle() {
		return getResources().getString(R.string.MENU_INDEX);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try {
			setContentView(R.layout.index);
			ListView list = (ListView) findViewById(R.id.index_items);
			adapter = new EfficientAdapter(this);
			list.setAdapter(adapter);
			list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parentView, View itemView,
						int position, long id) {
					adapter.setSelected(position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parentView) {
					adapter.setSelected(-1);
				}
			});
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parentView, View itemView,
						int position, long id) {
					adapter.setSelected(position);
				}
			});
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				TouchableTextView tit1 = (TouchableTextView) findViewById(R.id.index_tit_col1);
				TouchableTextView tit2 = (TouchableTextView) findViewById(R.id.index_tit_col2);
				TouchableTextView tit3 = (TouchableTextView) findViewById(R.id.index_tit_col3);
				TouchableTextView tit4 = (TouchableTextView) findViewById(R.id.index_tit_col4);
				tit1.setIListListener(TQIndex.this);
				tit2.setIListListener(TQIndex.this);
				tit3.setIListListener(TQIndex.this);
				tit4.setIListListener(TQIndex.this);
			} else {
				x = 0;
			}
			for (int i = 0; i < syms.length; i++) {
				indexModel.requestCache(i);
			}
		} catch (Exception e) {
			Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();

		}
	}

	@Override
	public void updateValue(int row, int col, String result) {
		adapter.arrays[row][col] = result;
		isDataCome = true;
	}

	@Override
	public void onSymbolSuccess(int index, String symbol) {

	}

	@Override
	public void onSymbolFail(int index, String symbol, String errcode) {
		Bundle bundle = new Bundle();
		bundle.putInt("MessageType", 6);
		String sym = symbol.trim();
		int posSpace = sym.indexOf(" ");
		if (posSpace != -1) {
			sym = sym.substring(0, posSpace);
		}
		bundle.putString("Symbol", sym);
		Message msg = new Message();
		msg.setData(bundle);
		superDialogHandler.sendMessage(msg);
	}

	/**
	 * Runs on the thread that built the activity, so it can touch views. It redraws only if data
	 * arrived since the last tick.
	 */
	Handler timerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isDataCome) {
				adapter.notifyDataSetChanged();
				isDataCome = false;
			}
			super.handleMessage(msg);
		}
	};

	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			Message msg = new Message();
			timerHandler.sendMessage(msg);
		}
	};

	@Override
	public void onTouchMoved(int direction) {
		if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {
			if (direction == 1) {
				if (x < 2) {
					x++;
					isDataCome = true;
					updateTitle();
					adapter.notifyDataSetChanged();
					isDataCome = false;
				}
			} else if (direction == 0) {
				if (x > 0) {
					x--;
					isDataCome = true;
					updateTitle();
					adapter.notifyDataSetChanged();
					isDataCome = false;
				}
			}
		}
	}

	@Override
	public void onListTouched(int position) {
		adapter.setSelected(position);
	}

	@Override
	public void onLongTouched(View view, int position, int col) {
		showMenu(view, position);
	}

	/**
	 * The long-pressed row's symbol is attached as an intent extra. The chart and quote handlers
	 * in popupClickWat still read the adapter's selected row. This menu offers no back or login
	 * items.
	 */
	public void showMenu(View view, int position) {
		PopupMenu popup = new PopupMenu(this, view);
		popup.setOnMenuItemClickListener(popupClickWat);
		popup.inflate(R.layout.popupmenu);
		Menu menu = popup.getMenu();
		Intent intent = new Intent();
		String symbol = syms[position];
		if (position < syms.length) {
			intent.putExtra("symbol", symbol);
			menu.add(0, 0, 0, getString(R.string.GOTO) + getString(R.string.CHART)).setIntent(intent);
			menu.add(0, 1, 1, getString(R.string.GOTO) + getString(R.string.QUOTE)).setIntent(intent);
		}
		SharedPreferences sp = getSharedPreferences("TQAndroid",
				Context.MODE_PRIVATE);
		int adj = sp.getInt("fontadj_index", 0);
		String tipAdd = getResources().getString(R.string.FONT_ADD);
		String tipRed = getResources().getString(R.string.FONT_REDUCE);
		if (adj > 0) {
			tipAdd = tipAdd + "(" + getResources().getString(R.string.CURRENT)
					+ ":+" + adj + ")";
			tipRed = tipRed + "(" + getResources().getString(R.string.CURRENT)
					+ ":+" + adj + ")";
		} else if (adj < 0) {
			tipAdd = tipAdd + "(" + getResources().getString(R.string.CURRENT)
					+ ":" + adj + ")";
			tipRed = tipRed + "(" + getResources().getString(R.string.CURRENT)
					+ ":" + adj + ")";
		}
		menu.add(0, 2, 2, tipAdd);
		menu.add(0, 3, 3, tipRed);
		popup.show();
	}


	public void updateTitle() {
		// Six column labels in data order. The four header cells show labels x to x+3, e.g. x=1
		// shows TELE_CH, TELE_CHP_S, TELE_HIGH and TELE_LOW.
		int tit_id[] = { R.string.TELE_LT, R.string.TELE_CH,
				R.string.TELE_CHP_S, R.string.TELE_HIGH, R.string.TELE_LOW,
				R.string.TELE_OPEN };
		TextView tit1 = (TextView) findViewById(R.id.index_tit_col1);
		TextView tit2 = (TextView) findViewById(R.id.index_tit_col2);
		TextView tit3 = (TextView) findViewById(R.id.index_tit_col3);
		TextView tit4 = (TextView) findViewById(R.id.index_tit_col4);
		tit1.setText(getResources().getString(tit_id[x]));
		tit2.setText(getResources().getString(tit_id[x + 1]));
		tit3.setText(getResources().getString(tit_id[x + 2]));
		tit4.setText(getResources().getString(tit_id[x + 3]));
	}

	@Override
	public void IOStarted() {
		super.IOStarted();
		// When a connection starts, every row is requested unless the model already records a
		// request, so the same symbols are not requested twice.
		if (!indexModel.isRequested()) {
			for (int i = 0; i < syms.length; i++) {
				indexModel.requestSym(i, syms[i]);
			}
		}
	}

	@Override
	public void connBroken() {
		super.connBroken();
		// Clearing the flag makes the next IOStarted request again and stops onStart from
		// replaying the cache while disconnected.
		indexModel.setIsRequested(false);
	}

}
