/*
 * Shows a user-editable list of forex symbols with up to eight quote columns per row, fed by the
 * application-wide ForexModel. onCreate builds the symbol list from a comma-joined preference or
 * from regional defaults, and the inner adapter holds it as parallel lists of codes, display names
 * and value arrays. The model calls back into updateValue and onSymbolSuccess, which write into
 * those lists and raise isDataCome. A one-second Timer posts to timerHandler, which redraws the
 * list only when that flag is set. Add, edit, delete and reset go through popup or options menus
 * and EditorDialog, and each change is saved back with saveSymbols.
 */
package monitor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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

import com.tq.R;
import com.tq.TQApp;

import image.TouchableTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import misc.TQActivity;
import misc.TQMisc;

import model.ForexModel;
import model.IForexListener;

import quote.TQQuote;

public class TQForex extends TQActivity implements IForexListener, IListListener, EditorDialog.EditorDialogListener {
	/**
	 * Taken from the application object in onCreate; this activity registers itself as a listener
	 * in onStart and removes itself in onStop.
	 */
	ForexModel forexModel;
	EfficientAdapter adapter;
	/**
	 * Dirty flag raised by updateValue and onSymbolSuccess and cleared by timerHandler after a
	 * redraw, so many quote updates cost at most one list refresh per timer tick.
	 */
	boolean isDataCome = false;
	/**
	 * Scheduled in onCreate to fire every second and cancelled in onDestroy.
	 */
	Timer timer = new Timer();
	public static final String PREF_FOREX = "Forex";
	/**
	 * Portrait column offset into each row's eight values; onTouchMoved keeps it in 0..4 so x + 3
	 * never passes the last index 7.
	 */
	int x = 0;
	/**
	 * Overwritten with the display's scaledDensity in onCreate; getView divides pixel text sizes
	 * by it to get sp values.
	 */
	float scale = 1.5f;

	/**
	 * Set in onCreate to true when a saved symbol list was found and false when the defaults were
	 * used.
	 */
	boolean isUseUserCodes = false;

	/**
	 * String resource ids index-aligned with arraySyms, giving the display name of each default
	 * code.
	 */
	int[] head_ids;

	public static final String[] syms_hk = { "EUR", "JPY", "GBP", "CHF", "AUD", "NZD", "CAD", "HKD", "RM", "RMB", "HKDRMB", "SIN", "RP", "IND", "LGD", "LSI" };

	public static final String[] syms_ind = { "IND", "EURIND", "GBPIND", "JPYIND", "CADIND", "AUDIND", "EUR", "JPY", "GBP", "CHF", "AUD", "NZD", "CAD", "HKD", "RM", "RMB", "HKDRMB", "SIN", "LGD", "LSI" };

	/**
	 * Maps each default code to its localized display name; filled once in onCreate and takes
	 * priority over names from the model wherever a row's name is set.
	 */
	HashMap<String,String> shortNameHash = new HashMap<String,String>();

	String[] arraySyms;

	/**
	 * The add action refuses to open the editor once the list has this many rows and shows
	 * showMaxLineTip instead.
	 */
	public static final int MAX_ROW = 100;

	/**
	 * Stores the codes as one comma-joined string with a trailing comma, e.g. EUR,JPY, ; the
	 * StringTokenizer in onCreate skips the empty last token. Called after every add, delete, edit
	 * and reset.
	 */
	public void saveSymbols() {
		SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.PREF_NAME), 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREF_FOREX, adapter.getFormatedSyms());
		editor.commit();
	}

	/**
	 * Drops all model subscriptions and cached values, rebuilds the adapter from the regional
	 * defaults, requests each symbol by its row index when connected, then saves the new list.
	 */
	public void resetToDefault(){
		ArrayList<String> tickerList = null;
		
		forexModel.unRegisterAll();
		forexModel.clearLast();
		tickerList = new ArrayList();

		if (TQMisc.isIndia) {
			tickerList = new ArrayList<String>(Arrays.asList(syms_ind));
			arraySyms = syms_ind;
			head_ids = new int[] { R.string.IND, R.string.EURIND, R.string.GBPIND, R.string.JPYIND, R.string.CADIND, R.string.AUDIND, R.string.EUR, R.string.JPY, R.string.GBP, R.string.CHF, R.string.AUD, R.string.NZD, R.string.CAD, R.string.HKD, R.string.RM, R.string.RMB, R.string.HKDRMB, R.string.SIN, R.string.LGD, R.string.LSI };
		} else {
			tickerList = new ArrayList<String>(Arrays.asList(syms_hk));
			arraySyms = syms_hk;
			head_ids = new int[] { R.string.EUR, R.string.JPY, R.string.GBP, R.string.CHF, R.string.AUD, R.string.NZD, R.string.CAD, R.string.HKD, R.string.RM, R.string.RMB, R.string.HKDRMB, R.string.SIN, R.string.RP, R.string.IND, R.string.LGD, R.string.LSI };
		}

		// initStringArrays only appends, so the old rows must be cleared first or the defaults
		// would be added after them.
		adapter.clearLastCodes();
		adapter.initStringArrays(tickerList);
		adapter.notifyDataSetChanged();
		// Only a connected session requests symbols here; when not connected, IOStarted requests
		// them later if the model is not marked as requested.
		if (TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED) {
			for (int k = 0; k < adapter.codeArray.size(); k++) {
				forexModel.requestSym(k, adapter.codeArray.get(k));
			}
		}
		//store
		saveSymbols();
	}
	
	public void showResetWarning() {
		// English joins the two phrases with a space; other locales join them directly.
		String symsTip="";
		if (TQMisc.LOCALE.equals("en")){
			symsTip=" ";
		}
		new AlertDialog.Builder(TQForex.this).setIcon(R.drawable.alert_dialog_icon).setTitle(R.string.WARNING).setMessage(getString(R.string.AREUSURE) + symsTip + getString(R.string.DEFAUT_CODES) + "?").setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {}
		}).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				resetToDefault();
			}
		}).show();
	}


	/**
	 * Handles the title-bar menu button, which gets the tag "menu" in onCreate and
	 * onConfigurationChanged. It builds a popup whose item ids 0–9 match the cases in
	 * popupClickWat.
	 */
	View.OnClickListener mClickListener = new View.OnClickListener(){
		public void onClick(View v){
			// The tag is cast to String, so this listener must only be attached to views whose tag
			// is a String.
			if(((String)v.getTag()).equals("menu")){
				PopupMenu popup = new PopupMenu(TQForex.this, findViewById(R.id.menu));
				MenuInflater inflater = popup.getMenuInflater();
				inflater.inflate(R.menu.popup_menu, popup.getMenu());
				Menu menu = popup.getMenu();
				menu.add(0, 0, 0, getString(R.string.GOTO) + getString(R.string.CHART));
				menu.add(0, 1, 1, getString(R.string.GOTO) + getString(R.string.QUOTE));
	
				SharedPreferences sets=getSharedPreferences("TQAndroid", 0);
				int fontadj=sets.getInt("fontadj_forex", 0);
	
				String STR_FONT_ADD=getResources().getString(R.string.FONT_ADD);
				String STR_FONT_REDUCE=getResources().getString(R.string.FONT_REDUCE);
	
				// Appends the current adjustment to both labels, e.g. fontadj 2 adds
				// "(<CURRENT>:+2)" and fontadj -1 adds "(<CURRENT>:-1)"; the minus sign comes from
				// the number itself, so only the positive branch writes a plus sign.
				if (fontadj>0){
					STR_FONT_ADD+="("+getResources().getString(R.string.CURRENT)+":+"+fontadj+")";
					STR_FONT_REDUCE+="("+getResources().getString(R.string.CURRENT)+":+"+fontadj+")";
				}else if (fontadj<0){
					STR_FONT_ADD+="("+getResources().getString(R.string.CURRENT)+":"+fontadj+")";
					STR_FONT_REDUCE+="("+getResources().getString(R.string.CURRENT)+":"+fontadj+")";
				}		
	
				menu.add(0, 2, 2, STR_FONT_ADD);
				menu.add(0, 3, 3, STR_FONT_REDUCE);
	
				menu.add(0, 4, 4, getString(R.string.ADD));
				menu.add(0, 5, 5, getString(R.string.DEL));
				menu.add(0, 6, 6, getString(R.string.EDIT));
	    		menu.add(0, 7, 7, getString(R.string.DEFAUT_CODES));
				menu.add(0, 8, 8, R.string.BACK);
				// The login entry appears only when there is no connection.
				if(TQMisc.getLogonFlag() == TQMisc.STATE_NOT_CONNECT){
					menu.add(0, 9, 9, getString(R.string.LOGIN));
				}
				popup.setOnMenuItemClickListener(popupClickWat);
				popup.show();	
			}
		}
	};
	
	/**
	 * Shared by the title-bar popup, the popup from onMenuOpened and the long-press popup. Ids: 0
	 * chart, 1 quote, 2/3 font up/down, 4 add, 5 delete, 6 edit, 7 reset to defaults, 8 close the
	 * screen, 9 login. The options menu uses a different numbering and has its own handler.
	 */
	PopupMenu.OnMenuItemClickListener popupClickWat = new PopupMenu.OnMenuItemClickListener(){
		@Override
		public boolean onMenuItemClick(MenuItem item){
			Intent intent;
			Bundle bundle;
			String code; 
			switch (item.getItemId()) {
				case 0:
					intent = new Intent();
					intent.setClass(TQForex.this, chart.TQChart.class);
					bundle = new Bundle();
					// The selection is -1 after the last row is deleted, and getSelectedSymbol
					// returns "" for any out-of-range index, so in those cases nothing is started.
					if (adapter.getSelected() >= 0) {
						code = adapter.getSelectedSymbol();
						if (code != null && !code.equals("")) {
							bundle.putString("symbol", code);
							intent.putExtras(bundle);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
					}
					break;
				case 1:
					intent = new Intent();
					intent.setClass(TQForex.this, TQQuote.class);
					bundle = new Bundle();
					if (adapter.getSelected() >= 0) {
						code = adapter.getSelectedSymbol();
						if (code != null && !code.equals("")) {
							bundle.putString("symbol", code);
							intent.putExtras(bundle);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
					}
					break;
				case 2: //放大字体
					adjustFontSize(1);
					break;
				case 3: //缩小字体
					adjustFontSize(-1);	
					break;
				case 4:
					// Adding is allowed only below MAX_ROW rows; at 100 rows the tip dialog is
					// shown instead.
					if (adapter.codeArray.size() < MAX_ROW) {
						EditorDialog cncodesDlg = new EditorDialog(TQForex.this, TQForex.this, TQForex.this);
						// The dialog is given the current row and the edit type; its results come
						// back through onAdd, onEdit or onCancelClick below.
						cncodesDlg.setLastIndex(adapter.getSelected());
						cncodesDlg.setEditType("add");
						cncodesDlg.show();
						cncodesDlg.setLastCode("");
					} else {
						showMaxLineTip();
					}
					break;
				case 5:
					// Passes the selected index unchanged, even -1; onDel checks the range before
					// removing a row.
					onDel(adapter.getSelected());
					break;
				case 6:
					EditorDialog cncodesDlg = new EditorDialog(TQForex.this, TQForex.this, TQForex.this);
					cncodesDlg.setLastIndex(adapter.getSelected());
					cncodesDlg.setEditType("edit");
					cncodesDlg.show();
					cncodesDlg.setLastCode(adapter.getSelectedSymbol());
					break;
				case 7:
					showResetWarning();
					break;
				case 8:
					finish();
					break;
				case 9:
					showLogin();
					break;
				default:
			}
			return true;
		}
	};
	
	Menu mMenu;

	public void showMaxLineTip() {
		// Formats the MAX_LINES resource with the row limit of 100.
		String tip = getString(R.string.MAX_LINES, MAX_ROW);
		new AlertDialog.Builder(TQForex.this).setIcon(R.drawable.alert_dialog_icon).setTitle(R.string.TIP).setMessage(tip).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton){}
		}).show();
	}

	/**
	 * Uses exact String.equals matching, so case matters; codes entered through onAdd and onEdit
	 * are stored in upper case.
	 */
	public boolean checkIsExist(String code) {
		return adapter.codeArray.contains(code);
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView; the custom title
		// layout is then applied after the content is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.forex);
		forexModel = ((TQApp) getApplicationContext()).getForexModel();
		// The model parses its forex data only the first time any screen asks for it.
		if (forexModel.isLoadForex() == false) {
			forexModel.parseForex();
		}
		isDataCome = false;
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.forex_title_bar);

		SharedPreferences setting = getSharedPreferences("TQAndroid", 0);
		String syms = setting.getString(PREF_FOREX, null);
		ArrayList<String> tickerList = null;
		// A saved value that is neither null nor empty replaces the defaults; otherwise the
		// regional default list is used.
		if (syms != null && !syms.equals("")) {
			isUseUserCodes=true;
			StringTokenizer st;
			// A value without a comma is taken as one code.
			if (syms.indexOf(",") != -1) {
				st = new StringTokenizer(syms, ",");
				tickerList = new ArrayList<String>();
				while (st.hasMoreElements()){
					tickerList.add(st.nextToken());
				}
			} else {
				tickerList=new ArrayList();
				tickerList.add(syms);
			}
			// Even with saved codes, arraySyms and head_ids are set to the regional defaults so
			// shortNameHash can still give names to the default codes.
			if (TQMisc.isIndia){
				arraySyms = syms_ind;
				head_ids = new int[] { R.string.IND, R.string.EURIND, R.string.GBPIND, R.string.JPYIND, R.string.CADIND, R.string.AUDIND, R.string.EUR, R.string.JPY, R.string.GBP, R.string.CHF, R.string.AUD, R.string.NZD, R.string.CAD, R.string.HKD, R.string.RM, R.string.RMB, R.string.HKDRMB, R.string.SIN, R.string.LGD, R.string.LSI };
			}else{
				arraySyms = syms_hk;
				head_ids = new int[] { R.string.EUR, R.string.JPY, R.string.GBP, R.string.CHF, R.string.AUD, R.string.NZD, R.string.CAD, R.string.HKD, R.string.RM, R.string.RMB, R.string.HKDRMB, R.string.SIN, R.string.RP, R.string.IND, R.string.LGD, R.string.LSI };
			}
		} else {
			isUseUserCodes=false;
			if (TQMisc.isIndia) {
				tickerList = new ArrayList<String>(Arrays.asList(syms_ind));
				arraySyms = syms_ind;
				head_ids = new int[] { R.string.IND, R.string.EURIND, R.string.GBPIND, R.string.JPYIND, R.string.CADIND, R.string.AUDIND, R.string.EUR, R.string.JPY, R.string.GBP, R.string.CHF, R.string.AUD, R.string.NZD, R.string.CAD, R.string.HKD, R.string.RM, R.string.RMB, R.string.HKDRMB, R.string.SIN, R.string.LGD, R.string.LSI };
			} else {
				tickerList = new ArrayList<String>(Arrays.asList(syms_hk));
				arraySyms = syms_hk;
				head_ids = new int[] { R.string.EUR, R.string.JPY, R.string.GBP, R.string.CHF, R.string.AUD, R.string.NZD, R.string.CAD, R.string.HKD, R.string.RM, R.string.RMB, R.string.HKDRMB, R.string.SIN, R.string.RP, R.string.IND, R.string.LGD, R.string.LSI };
			}

		}

		// Both arrays are index-aligned: the code at arraySyms[i] gets the display name from
		// head_ids[i], so they must keep the same length and order.
		for(int index = 0; index < arraySyms.length; index++){
			shortNameHash.put(arraySyms[index],getResources().getString(head_ids[index]));
		}

		ListView listView = (ListView) findViewById(R.id.forex_items);
		// Created after shortNameHash is filled, because initStringArrays reads that map to choose
		// each row's name.
		adapter = new EfficientAdapter(this);
		adapter.initStringArrays(tickerList);

		listView.setAdapter(adapter);
		// Both keyboard selection and touch clicks move the highlighted row.
		listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View v, int i, long l) {
				adapter.setSelected(i);
			}
			public void onNothingSelected(AdapterView<?> adapterView) {}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				adapter.setSelected(position);
			}
		});
		// The first tick comes after 1 s and then one every second. TimerTask runs on the Timer's
		// own thread, so it only posts a message and the redraw happens in timerHandler on the
		// main thread.
		timer.schedule(task, 1000, 1000);
		// For example, with scaledDensity 1.5, a 24 px text size becomes 16 in getView.
		scale = getApplicationContext().getResources().getDisplayMetrics().scaledDensity;

		ImageButton rb=(ImageButton)findViewById(R.id.menu);
		rb.setTag("menu"); //menu icon, refer to resource file
		rb.setOnClickListener(mClickListener);
	}
	
	/**
	 * Title resources for the eight value columns; their order is the index order of each row's
	 * value array written by updateValue. Landscape shows all eight, portrait shows four starting
	 * at x, and indices 2 and 3 are coloured by sign in getView.
	 */
	int[] titKey_ids = { R.string.DN_BID, R.string.DN_ASK, R.string.DN_CH_S, R.string.DN_CHP_S, R.string.DN_HIGH, R.string.DN_LOW, R.string.DN_OPRICE, R.string.DN_PCLOSE };

	/**
	 * Holds three row-indexed lists (codes, display names and eight-string value arrays).
	 * initStringArrays, delRow and the three-argument addCode change all three together, and the
	 * row position is also the index used in model requests.
	 */
	private class EfficientAdapter extends BaseAdapter {
		ArrayList<String> codeArray;
		ArrayList<String> nameArray;
		private LayoutInflater mInflater;
		private ArrayList<String[]> arrays;

		/**
		 * Highlighted row; delRow sets it to -1 when the list becomes empty.
		 */
		int selectedIndex = 0;

		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			codeArray = new ArrayList<String>();
			nameArray = new ArrayList<String>();
			arrays = new ArrayList<String[]>();
		}

		public void clearLastCodes() {
			codeArray.clear();
			nameArray.clear();
			arrays.clear();
		}

		/**
		 * Appends one row per ticker. The name comes from shortNameHash or else from the model,
		 * and the values start as empty strings so the startsWith checks in getView never see
		 * null.
		 */
		private void initStringArrays(ArrayList<String> tickerList) {
			Iterator<String> it = tickerList.iterator();
			while (it.hasNext()) {
				String code = it.next();
				codeArray.add(code);
				if(shortNameHash.containsKey(code)){
					nameArray.add(shortNameHash.get(code));
				}else{
					nameArray.add(forexModel.getForexName(code));
				}
				String[] newRow = new String[titKey_ids.length];
				for (int k = 0; k < titKey_ids.length; k++) {
					newRow[k] = "";
				}
				arrays.add(newRow);
			}
		}

		public int getCount() {return codeArray.size();}

		/**
		 * Returns the position itself, not the row's data.
		 */
		public Object getItem(int position) {return position;}

		public void setSelected(int i) {
			selectedIndex = i;
			notifyDataSetChanged();
		}

		/**
		 * Removes row i from all three lists and keeps a nearby row selected. With 5 rows,
		 * deleting index 4 leaves size 4 == i, so row 3 is selected; deleting index 1 keeps index
		 * 1, which is now the next row. It saves the list but does not notify; onDel does that.
		 */
		public void delRow(int i) {
			codeArray.remove(i);
			nameArray.remove(i);
			arrays.remove(i);
			if (codeArray.size() == 0) {
				selectedIndex = -1;
			} else if (i == codeArray.size()) {
				selectedIndex = i - 1;
			} else {
				selectedIndex = i;
			}
			saveSymbols();
		}

		/**
		 * Inserts directly after row i and selects the new row; the name is added only when the
		 * code is in shortNameHash.
		 */
		public void addCode(int i, String code) {
			codeArray.add(i + 1, code);
			if(shortNameHash.containsKey(code)){
				nameArray.add(i + 1, shortNameHash.get(code));
			}

			String[] newRow = new String[titKey_ids.length];
			for (int k = 0; k < titKey_ids.length; k++) {
				newRow[k] = "";
			}
			arrays.add(i + 1, newRow);
			selectedIndex = i + 1;
			saveSymbols();
		}

		/**
		 * Inserts after row i, so i = -1 (no selection) puts the code at the top. Because
		 * ArrayList.add(i + 1) needs i + 1 <= size, i must be in -1..size-1. The new row is
		 * selected and the list is saved.
		 */
		public void addCode(int i, String code, String name) {
			codeArray.add(i + 1, code);
			if(shortNameHash.containsKey(code)){
				nameArray.add(i + 1, shortNameHash.get(code));
			}else{
				nameArray.add(i + 1, name);
			}

			String[] newRow = new String[titKey_ids.length];
			for (int k = 0; k < titKey_ids.length; k++) {
				newRow[k] = "";
			}
			arrays.add(i + 1, newRow);
			selectedIndex = i + 1;
			saveSymbols();
		}

		/**
		 * Every code is followed by a comma, e.g. [EUR, JPY] gives "EUR,JPY,".
		 */
		public String getFormatedSyms() {
			StringBuffer symsBuf = new StringBuffer();
			for (int k = 0; k < codeArray.size(); k++) {
				symsBuf.append(codeArray.get(k));
				symsBuf.append(",");
			}
			return symsBuf.toString();
		}

		public String getSelectedSymbol(){return getSymbol(getSelected());}

		/**
		 * Any index outside the list, including -1, gives "", which callers treat as no symbol.
		 */
		public String getSymbol(int i){
			if (i >= 0 && i < codeArray.size()){return codeArray.get(i);}
			else{return "";}
		}

		public int getSelected() {return selectedIndex;}

		/**
		 * Reuses views through ViewHolder. Columns 4–7 are looked up only if the view was inflated
		 * in landscape; onConfigurationChanged replaces the adapter and layout on rotation, so
		 * recycled views do not cross orientations.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.forex_item, null);
				holder = new ViewHolder();
				holder.code = (TextView) convertView.findViewById(R.id.code);
	
				holder.cols[0] = (TouchableTextView) convertView.findViewById(R.id.col1);
				holder.cols[1] = (TouchableTextView) convertView.findViewById(R.id.col2);
				holder.cols[2] = (TouchableTextView) convertView.findViewById(R.id.col3);
				holder.cols[3] = (TouchableTextView) convertView.findViewById(R.id.col4);
				holder.cols[0].setIListListener(TQForex.this);
				holder.cols[1].setIListListener(TQForex.this);
				holder.cols[2].setIListListener(TQForex.this);
				holder.cols[3].setIListListener(TQForex.this);
				int orientation = getResources().getConfiguration().orientation;
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					holder.cols[4] = (TouchableTextView) convertView.findViewById(R.id.col5);
					holder.cols[5] = (TouchableTextView) convertView.findViewById(R.id.col6);
					holder.cols[6] = (TouchableTextView) convertView.findViewById(R.id.col7);
					holder.cols[7] = (TouchableTextView) convertView.findViewById(R.id.col8);
					holder.cols[4].setIListListener(TQForex.this);
					holder.cols[5].setIListListener(TQForex.this);
					holder.cols[6].setIListListener(TQForex.this);
					holder.cols[7].setIListListener(TQForex.this);
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Each bound column is told its row, so its touch callbacks can report which row was
			// touched.
			for (int k = 0; k < holder.cols.length; k++) {
				if (holder.cols[k] != null) {
					holder.cols[k].setPosition(position);
				}
			}
			
			// The selected row is orange; other rows alternate between two colours by even or odd
			// position.
			if (position == selectedIndex) {
				convertView.setBackgroundColor(getResources().getColor(R.drawable.orange));
			} else {
				convertView.setBackgroundColor((position % 2 == 0) ? getResources().getColor(R.drawable.vintage_ex7) : getResources().getColor(R.drawable.vintage_ex6));
			}

			// Leaves the label unchanged when this position has no name entry.
			if (position >= nameArray.size()) {
			} else {
				// English shows the short name from shortNameHash or the raw code; other locales
				// show the stored name.
				if (TQMisc.LOCALE.equals("en")) {
					String theCode = codeArray.get(position);
					if (shortNameHash.containsKey(theCode)){
						holder.code.setText(shortNameHash.get(theCode));
					}else{
					holder.code.setText(theCode);
					}
				} else {
					holder.code.setText(nameArray.get(position));
				}
			}
			
			float nameSize=forexModel.getCodeNameFontSize();
			SharedPreferences sets=getSharedPreferences("TQAndroid", 0);
			int fontadj=sets.getInt("fontadj_forex", 0);
			// A size of 0 in the model means not yet computed. The first bound view sets it from
			// its own text size in sp plus the saved adjustment, e.g. 24 px / 1.5 = 16, plus
			// fontadj 2 gives 18, and the result is cached for all rows.
			if (nameSize==0){
				nameSize=holder.code.getTextSize()/scale;
				if (fontadj!=0){
					nameSize+=fontadj;
				}
				forexModel.updateCodeNameFontSize(nameSize);
			}
			
			float valSize=forexModel.getValFontSize();
			if (valSize==0){
				valSize=holder.cols[0].getTextSize()/scale;
				if (fontadj!=0){
					valSize+=fontadj;
				}
				forexModel.updateValFontSize(valSize);
			}
			holder.code.setTextSize(nameSize);

			int orientation = getResources().getConfiguration().orientation;
			// Portrait shows four value columns; landscape shows all eight.
			int valueSize = 4;
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				valueSize = holder.cols.length;

				for (int k = 0; k < valueSize; k++) {
					holder.cols[k].setText(arrays.get(position)[k]);
					holder.cols[k].setTextSize(valSize);
				}

			} else {
				// portrait shows four columns starting at the scroll offset x
				for (int k = 0; k < valueSize; k++) {
					// Shows values x..x+3, e.g. x = 2 shows indices 2–5; x ≤ 4 keeps this within
					// the eight values.
					holder.cols[k].setText(arrays.get(position)[x + k]);
					holder.cols[k].setTextSize(valSize);
				}
			}

			// Value index 3 appears in view column 3 - x, e.g. at x = 1 it sits in column 2. Once
			// x > 3 it is scrolled out of view and is not styled. A signed value gets a red or
			// green badge with white text two sizes smaller.
			if ((3 - x) >= 0 && arrays.get(position)[3].startsWith("-")) {
				holder.cols[3 - x].setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_red));
				holder.cols[3 - x].setTextColor(Color.WHITE);
				holder.cols[3 - x].setTextSize(valSize-2);
			}else if ((3 - x) >= 0 && arrays.get(position)[3].startsWith("+")) {
				holder.cols[3 - x].setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_green));
				holder.cols[3 - x].setTextColor(Color.WHITE);
				holder.cols[3 - x].setTextSize(valSize-2);
			} 
			
			// Same styling for value index 2, shown in view column 2 - x.
			if ((2 - x) >= 0 && arrays.get(position)[2].startsWith("-")) {
				holder.cols[2 - x].setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_red));
				holder.cols[2 - x].setTextColor(Color.WHITE);
				holder.cols[2 - x].setTextSize(valSize-2);
			} else if ((2 - x) >= 0 && arrays.get(position)[2].startsWith("+")) {
				holder.cols[2 - x].setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_green));
				holder.cols[2 - x].setTextColor(Color.WHITE);
				holder.cols[2 - x].setTextSize(valSize-2);
			} 

			// Recycled views may still carry a badge from another row. The loop clears the
			// background and sets black text on each of the first four columns except one that now
			// shows a signed change value.
			boolean signed2 = arrays.get(position)[2].startsWith("-") || arrays.get(position)[2].startsWith("+");
			boolean signed3 = arrays.get(position)[3].startsWith("-") || arrays.get(position)[3].startsWith("+");
			for (int k = 0; k < 4; k++) {
				
				if ((k != 2 - x || !signed2) && (k != 3 - x || !signed3)) {
					holder.cols[k].setBackgroundDrawable(null);
					holder.cols[k].setTextColor(Color.BLACK);
				}
			}
			
			return convertView;
		}

		class ViewHolder {
			TextView code;
			TouchableTextView cols[] = new TouchableTextView[titKey_ids.length];
		}

		public long getItemId(int position) {return position;}
	}

	/**
	 * Runs on the main thread. It redraws only when new data has arrived since the last tick, then
	 * clears the flag.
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

	/**
	 * Runs on the Timer thread once a second and only sends an empty message to timerHandler.
	 */
	TimerTask task = new TimerTask() {
		public void run() {
			Message message = new Message();
			timerHandler.sendMessage(message);
		}
	};

	/**
	 * Removes the row only when the index is inside the list, then tells the model to delete at
	 * the same index and refreshes. Any exception is logged and not thrown on.
	 */
	public void onDel(int index) {
		try {
			// codeArray related action
			if (index >= 0 && index < adapter.codeArray.size()) {
				adapter.delRow(index);
			}
			// Deletion
			forexModel.requestAddDelSym(index, "", false);
			adapter.notifyDataSetChanged();
		} catch (Exception ex) {
			Log.e("TQAndroid", "exception at TQForex.onDel");
		}
	}

	/**
	 * Shows the popup in place of the standard menu and returns false. Its item ids follow
	 * popupClickWat, and it has no reset item (id 7).
	 */
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		//replace standard menu by popup menu
		PopupMenu popup = new PopupMenu(TQForex.this, findViewById(R.id.menu));
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.popup_menu, popup.getMenu());
		
		// Only the local variable is reassigned; the menu passed in is left unchanged.
		menu=popup.getMenu();
		menu.add(0, 0, 0, getString(R.string.GOTO) + getString(R.string.CHART));
		menu.add(0, 1, 1, getString(R.string.GOTO) + getString(R.string.QUOTE));
		
		SharedPreferences sets=getSharedPreferences("TQAndroid", 0);
		int fontadj=sets.getInt("fontadj_forex", 0);
		
		String STR_FONT_ADD=getResources().getString(R.string.FONT_ADD);
		String STR_FONT_REDUCE=getResources().getString(R.string.FONT_REDUCE);
		
		if (fontadj>0){
			STR_FONT_ADD+="("+getResources().getString(R.string.CURRENT)+":+"+fontadj+")";
			STR_FONT_REDUCE+="("+getResources().getString(R.string.CURRENT)+":+"+fontadj+")";
		}else if (fontadj<0){
			STR_FONT_ADD+="("+getResources().getString(R.string.CURRENT)+":"+fontadj+")";
			STR_FONT_REDUCE+="("+getResources().getString(R.string.CURRENT)+":"+fontadj+")";
		}		
		
		menu.add(0, 2, 2, STR_FONT_ADD);
		menu.add(0, 3, 3, STR_FONT_REDUCE);
		
		menu.add(0, 4, 4, getString(R.string.ADD));
		menu.add(0, 5, 5, getString(R.string.DEL));
		menu.add(0, 6, 6, getString(R.string.EDIT));
		menu.add(0, 8, 8, R.string.BACK);
		if (TQMisc.getLogonFlag() == TQMisc.STATE_NOT_CONNECT){
			menu.add(0, 9, 9, getString(R.string.LOGIN));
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
		menu.clear();
		
		menu.add(0, 0, 0, getString(R.string.GOTO) + getString(R.string.CHART));
		menu.add(0, 1, 1, getString(R.string.GOTO) + getString(R.string.QUOTE));
		
		SharedPreferences sets=getSharedPreferences("TQAndroid", 0);
		int fontadj=sets.getInt("fontadj_forex", 0);
		
		String STR_FONT_ADD=getResources().getString(R.string.FONT_ADD);
		String STR_FONT_REDUCE=getResources().getString(R.string.FONT_REDUCE);
		
		if (fontadj>0){
			STR_FONT_ADD+="("+getResources().getString(R.string.CURRENT)+":+"+fontadj+")";
			STR_FONT_REDUCE+="("+getResources().getString(R.string.CURRENT)+":+"+fontadj+")";
		}else if (fontadj<0){
			STR_FONT_ADD+="("+getResources().getString(R.string.CURRENT)+":"+fontadj+")";
			STR_FONT_REDUCE+="("+getResources().getString(R.string.CURRENT)+":"+fontadj+")";
		}		
		
		menu.add(0, 2, 2, STR_FONT_ADD);
		menu.add(0, 3, 3, STR_FONT_REDUCE);		
		
		menu.add(0, 4, 4, getString(R.string.ADD));
		menu.add(0, 5, 5, getString(R.string.DEL));
		menu.add(0, 6, 6, getString(R.string.EDIT));
		menu.add(0, 7, 7, R.string.BACK);
		if(TQMisc.getLogonFlag() == TQMisc.STATE_NOT_CONNECT)
			menu.add(0, 8, 8, getString(R.string.LOGIN));
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		Intent intent;
		Bundle bundle;
		String code;
		switch (item.getItemId()) {
			case 0:
				intent = new Intent();
				intent.setClass(TQForex.this, chart.TQChart.class);
				bundle = new Bundle();
				if (adapter.getSelected() >= 0) {
					code = adapter.getSelectedSymbol();
					if (code != null && !code.equals("")) {
						bundle.putString("symbol", code);
						intent.putExtras(bundle);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				}
				break;
			case 1:
				intent = new Intent();
				intent.setClass(TQForex.this, TQQuote.class);
				bundle = new Bundle();
				if (adapter.getSelected() >= 0) {
					code = adapter.getSelectedSymbol();
					if (code != null && !code.equals("")) {
						bundle.putString("symbol", code);
						intent.putExtras(bundle);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				}
				break;
			case 2: //放大字体
				adjustFontSize(1);
				break;
			case 3: //缩小字体
				adjustFontSize(-1);	
				break;
			case 4:
				if (adapter.codeArray.size() < MAX_ROW) {
					EditorDialog cncodesDlg = new EditorDialog(TQForex.this, TQForex.this, TQForex.this);
					cncodesDlg.setLastIndex(adapter.getSelected());
					cncodesDlg.setEditType("add");
					cncodesDlg.show();
					cncodesDlg.setLastCode("");
				} else {
					showMaxLineTip();
				}
				break;
			case 5:
				onDel(adapter.getSelected());
				break;
			case 6:
				EditorDialog cncodesDlg = new EditorDialog(TQForex.this, TQForex.this, TQForex.this);
				cncodesDlg.setLastIndex(adapter.getSelected());
				cncodesDlg.setEditType("edit");
				cncodesDlg.show();
				cncodesDlg.setLastCode(adapter.getSelectedSymbol());
				break;
			case 7:
				finish();
				break;
			case 8:
				showLogin();
				break;
			default:
			
		}
		return true;
	}

	@Override
	public void onStart() {
		// In portrait the four header title cells forward swipes to this activity through
		// IListListener, which reaches onTouchMoved.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			TouchableTextView col1 = (TouchableTextView) findViewById(R.id.forex_tit_col1);
			TouchableTextView col2 = (TouchableTextView) findViewById(R.id.forex_tit_col2);
			TouchableTextView col3 = (TouchableTextView) findViewById(R.id.forex_tit_col3);
			TouchableTextView col4 = (TouchableTextView) findViewById(R.id.forex_tit_col4);
			col1.setIListListener(this);
			col2.setIListListener(this);
			col3.setIListListener(this);
			col4.setIListListener(this);
		}

		// Registers before requesting so model callbacks reach this screen. When connected, every
		// row is requested by index; otherwise, if the model has already requested data, it is
		// asked to replay cached values for each row.
		forexModel.addIForexModel(this);
		int logonFlag = TQMisc.getLogonFlag();
		if (logonFlag == TQMisc.STATE_CONNECTED) {
			for (int k = 0; k < adapter.codeArray.size(); k++) {
				forexModel.requestSym(k, adapter.codeArray.get(k));
			}
		} else if (forexModel.isRequested()) {
			for (int k = 0; k < adapter.codeArray.size(); k++) {
				forexModel.requestCache(k);
			}
		}
		super.onStart();
	}

	@Override
	public void onStop() {
		// Stops model callbacks and removes this activity from the connection listeners while it
		// is not visible.
		forexModel.removeForexModel(this);
		TQApp app = (TQApp) getApplicationContext();
		app.getIData().unregisterConnListener(this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Stops the once-a-second ticks so no more messages are posted after the activity is
		// destroyed.
		timer.cancel();
		super.onDestroy();
	}

	@Override
	protected String getPageTitle() {
		return getResources().getString(R.string.MENU_FOREX);
	}

	/**
	 * Saves the adjustment plus step under fontadj_forex, raises the cached name size by step and
	 * writes the value size back unchanged, then redraws. For example, with fontadj 0 and name
	 * size 16, step 1 stores 1 and sets the name size to 17.
	 */
	public void adjustFontSize(int step){
		SharedPreferences settings=getSharedPreferences("TQAndroid", 0);
		int fontsize=settings.getInt("fontadj_forex", 0);
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("fontadj_forex",fontsize+step);
		editor.commit();
		
		float nameFontSize=forexModel.getCodeNameFontSize();
		float valFontSize=forexModel.getValFontSize();

		forexModel.updateCodeNameFontSize(nameFontSize+step);
		forexModel.updateValFontSize(valFontSize);
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Reloads the layout on rotation and builds a new adapter from the old codes. The new rows
		// start blank until requestCache replays each row's values, and the selection goes back to
		// row 0.
		super.onConfigurationChanged(newConfig);
		setContentView(R.layout.forex);
		try {
			ListView listView = (ListView) findViewById(R.id.forex_items);
			EfficientAdapter lastAdapter = adapter;
			adapter = new EfficientAdapter(TQForex.this);
			// initStringArrays copies the codes into the new adapter's own list by iterating over
			// them.
			adapter.initStringArrays(lastAdapter.codeArray);
			listView.setAdapter(adapter);
			listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> adapterView, View v, int i, long l) {
					adapter.setSelected(i);
				}
				public void onNothingSelected(AdapterView<?> adapterView) {}
			});
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				public void onItemClick(AdapterView<?> parent, View view, int position, long id){
					adapter.setSelected(position);
				}
			});
			int orientation = this.getResources().getConfiguration().orientation;
			if (orientation == Configuration.ORIENTATION_PORTRAIT)  {
				TouchableTextView col1 = (TouchableTextView) findViewById(R.id.forex_tit_col1);
				TouchableTextView col2 = (TouchableTextView) findViewById(R.id.forex_tit_col2);
				TouchableTextView col3 = (TouchableTextView) findViewById(R.id.forex_tit_col3);
				TouchableTextView col4 = (TouchableTextView) findViewById(R.id.forex_tit_col4);
				col1.setIListListener(this);
				col2.setIListListener(this);
				col3.setIListListener(this);
				col4.setIListListener(this);
			} else {
				// Landscape shows every column from index 0, so the portrait offset is reset.
				x = 0;
			}
	
			for (int k = 0; k < adapter.codeArray.size(); k++) {
				forexModel.requestCache(k);
			}
			
			ImageButton rb=(ImageButton)findViewById(R.id.menu);
			rb.setTag("menu");//menu icon, refer to resource file
			rb.setOnClickListener(mClickListener);
		} catch (Exception e) {
			TQMisc.debugEx("Exception at onConfigurationChanged() " + e.getLocalizedMessage());
			Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Only acts in portrait. direct 1 moves the window right while x < 4, and direct 0 moves it
	 * back while x > 0. The header is updated and the list redrawn at once, and the flag ends
	 * cleared because the redraw has already happened.
	 */
	public void onTouchMoved(int direct) {	
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)  {
			if (direct == 1) {
				if (x < 4) {
					x++;
					isDataCome = true;
					updateTitle();
					adapter.notifyDataSetChanged();
					isDataCome = false;
				}
			} else if (direct == 0) {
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

	/**
	 * A touch on a row's cell selects that row.
	 */
	public void onListTouched(int index) {
		adapter.setSelected(index);
	}

	/**
	 * Selects the pressed row before showing the menu, so the chart, quote, edit and delete
	 * actions in popupClickWat act on that row.
	 */
	public void onLongTouched(View v, int row, int col) {
		adapter.setSelected(row);
		adapter.notifyDataSetChanged();
		//menu
		showMenu(v,row);
	}

	/**
	 * Builds a popup anchored to the pressed view with the same ids as popupClickWat. Chart and
	 * quote items carry an intent with the row's symbol, and they appear only when pos is a valid
	 * row.
	 */
	public void showMenu(View v,int pos){
		PopupMenu popup = new PopupMenu(this, v);
		popup.setOnMenuItemClickListener(popupClickWat);
		popup.inflate(R.layout.popupmenu);
		Menu menu=popup.getMenu();
		Intent intent = new Intent();
		if(pos<adapter.codeArray.size()){
			intent.putExtra("symbol", adapter.codeArray.get(pos));
			menu.add(0, 0, 0, getString(R.string.GOTO) + getString(R.string.CHART)).setIntent(intent);
			menu.add(0, 1, 1, getString(R.string.GOTO) + getString(R.string.QUOTE)).setIntent(intent);
		}
		
		SharedPreferences sets=getSharedPreferences("TQAndroid", 0);
		int fontadj=sets.getInt("fontadj_forex", 0);
		
		String STR_FONT_ADD=getResources().getString(R.string.FONT_ADD);
		String STR_FONT_REDUCE=getResources().getString(R.string.FONT_REDUCE);
		
		if (fontadj>0){
			STR_FONT_ADD+="("+getResources().getString(R.string.CURRENT)+":+"+fontadj+")";
			STR_FONT_REDUCE+="("+getResources().getString(R.string.CURRENT)+":+"+fontadj+")";
		}else if (fontadj<0){
			STR_FONT_ADD+="("+getResources().getString(R.string.CURRENT)+":"+fontadj+")";
			STR_FONT_REDUCE+="("+getResources().getString(R.string.CURRENT)+":"+fontadj+")";
		}		
		
		menu.add(0, 2, 2, STR_FONT_ADD);
		menu.add(0, 3, 3, STR_FONT_REDUCE);

		menu.add(0, 4, 4, getString(R.string.ADD));
		menu.add(0, 5, 5, getString(R.string.DEL));
		menu.add(0, 6, 6, getString(R.string.EDIT));
		menu.add(0, 8, 8, R.string.BACK);
		if (TQMisc.getLogonFlag() == TQMisc.STATE_NOT_CONNECT){
			menu.add(0, 9, 9, getString(R.string.LOGIN));
		}
		popup.show();
	}

	@Override
	public void connBroken() {
		super.connBroken();
		forexModel.setIsRequested(false);
	}

	@Override
	public void IOStarted() {
		super.IOStarted();
		if (forexModel.isRequested() == false) {
			for (int k = 0; k < adapter.codeArray.size(); k++) {
				forexModel.requestSym(k, adapter.codeArray.get(k));
			}
		}
	}

	/**
	 * Sets the four portrait header labels to titles x..x+3, matching the value columns shown by
	 * getView.
	 */
	public void updateTitle() {
		TextView col1 = (TextView) findViewById(R.id.forex_tit_col1);
		TextView col2 = (TextView) findViewById(R.id.forex_tit_col2);
		TextView col3 = (TextView) findViewById(R.id.forex_tit_col3);
		TextView col4 = (TextView) findViewById(R.id.forex_tit_col4);
		col1.setText(getResources().getString(titKey_ids[x]));
		col2.setText(getResources().getString(titKey_ids[x + 1]));
		col3.setText(getResources().getString(titKey_ids[x + 2]));
		col4.setText(getResources().getString(titKey_ids[x + 3]));
	}

	/**
	 * Upper-cases the code and replaces row index. The name comes from shortNameHash or is the
	 * code itself. The model is then asked for the new code at the same index and the list is
	 * saved. An out-of-range index makes nameArray.set throw, and the catch logs it.
	 */
	public void onEdit(String code, int index) {
		code = code.toUpperCase();
		try {
			if (index >= 0 && index < adapter.codeArray.size()) {
				adapter.codeArray.set(index, code);
			}
			if(shortNameHash.containsKey(code)){
				adapter.nameArray.set(index, shortNameHash.get(code));
			}else{
				adapter.nameArray.set(index, code);
			}
			adapter.notifyDataSetChanged();
			forexModel.requestSym(index, code);
			saveSymbols();
		} catch (Exception ex) {
			Log.e("TQAndroid", "exception at TQForex.onEdit");
		}
	}

	/**
	 * Upper-cases the code and inserts it after row index, using the code as its name, then asks
	 * the model to add it at index + 1. For example, index -1 puts the row first and sends model
	 * index 0.
	 */
	public void onAdd(String code, int index) {
		try {
			code = code.toUpperCase();
			if (index < adapter.codeArray.size() + 1) {
				adapter.addCode(index, code, code);
			}
			adapter.notifyDataSetChanged();
			forexModel.requestAddDelSym(index + 1, code, true);
		} catch (Exception ex) {
			Log.e("TQAndroid", "exception at TQForex.onAdd");
		}
	}

	@Override
	public void onCancelClick() {}

	/**
	 * Keeps only the trimmed text before the first space, e.g. "EUR 1" becomes "EUR". It then
	 * passes it with MessageType 6 to superDialogHandler, whose handling lives in the TQActivity
	 * base class.
	 */
	public void onSymbolFail(int pos, String symbol, String info) {
		Bundle bundle = new Bundle();
		bundle.putInt("MessageType", 6);
		symbol = symbol.trim();
		int posSpace = symbol.indexOf(" ");
		if (posSpace != -1) {
			symbol = symbol.substring(0, posSpace);
		}
		bundle.putString("Symbol", symbol);
		Message message = new Message();
		message.setData(bundle);
		superDialogHandler.sendMessage(message);
	}

	/**
	 * The index only gates the update; the row is found by code with indexOf, which gives the
	 * first matching row. Its name is taken from shortNameHash when present, or else from the
	 * model, and the redraw waits for the next timer tick.
	 */
	public void onSymbolSuccess(int index, String code, String name) {
		if (index >= 0 && index < adapter.codeArray.size()) {
			int curIndex = adapter.codeArray.indexOf(code);
			// such code not exits
			if (curIndex >= 0 && curIndex < adapter.nameArray.size()) {
				if(shortNameHash.containsKey(code)){
					adapter.nameArray.set(curIndex, shortNameHash.get(code));
				} else {
					adapter.nameArray.set(curIndex, name);
				}
			}
			isDataCome = true;
		}
	}

	public void onChangePrice(String symbol, int index, int col, int uni) {}

	/**
	 * Writes one value into row pos at column valueID (0–7, in titKey_ids order) without
	 * redrawing. The list refreshes on the next timer tick, and pos must be a valid row or the
	 * lookup throws.
	 */
	public void updateValue(int pos, int valueID, String value) {
		adapter.arrays.get(pos)[valueID] = value;
		isDataCome = true;
	}
}
