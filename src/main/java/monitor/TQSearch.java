/*
 * Lets the user type a query, looks it up in the application-wide SearchModel, and lists the
 * matching CellData rows; the selected row can be opened in a teletext, quote or chart screen.
 * onStart starts loading the model on a background thread. search() copies the model's matches for
 * the trimmed input into defaultLM, which EfficientAdapter renders while tracking one selected
 * row. Both popup menus, from the menu button and from a long press, read the adapter's selected
 * index against defaultLM and attach that row's code as a "symbol" extra. switchMenuItem opens the
 * chosen screen only while logged on.
 */
package monitor;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import chart.TQChart;

import com.tq.R;
import com.tq.TQApp;

import hk.TQTeletext;

import image.KeyboardLayout;

import java.util.ArrayList;

import misc.TQActivity;
import misc.TQMisc;

import model.CellData;
import model.ISearchListener;
import model.SearchModel;

import quote.TQQuote;

public class TQSearch extends TQActivity implements IListListener,ISearchListener{

	/**
	 * Shared instance taken from the application object, so its loaded state persists across
	 * visits to this screen; this activity is its listener from onCreate until onDestroy.
	 */
	SearchModel	searchModel;
	/**
	 * Text written back into the search box when the keyboard layout reports state -2.
	 */
	String searchkey="";
	boolean isFirstShow=true;
	
	EditText searchInput;
	EfficientAdapter adapter;
	/**
	 * Rows backing the list adapter; search() refills this same list in place, so the adapter
	 * keeps a valid reference.
	 */
	ArrayList<CellData> defaultLM=new ArrayList<CellData>();//需要显示出来的data
	int ROWS=20;
	
	ProgressBar pbLarge;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search);
		// The cast relies on the application object being a TQApp.
		searchModel = ((TQApp) getApplicationContext()).getSearchModel();
		
		searchModel.setSearchListener(this);
		
		
		searchInput = (EditText) findViewById(R.id.search_key);

		searchInput.setOnEditorActionListener(mEditorActionListener);
		searchInput.setTag("search_key");

		// Build.VERSION.SDK is the API level as a string; the keyboard-state listener is attached
		// only above level 10.
		if (Integer.parseInt(Build.VERSION.SDK) > 10) {
			KeyboardLayout kl = (KeyboardLayout) findViewById(R.id.keyboardLayout4);
			kl.setOnkbdStateListener(new KeyboardLayout.onKybdsChangeListener() {
				public void onKeyBoardStateChange(int state) {
					switch (state) {
					case -2:
						EditText et = (EditText) findViewById(R.id.search_key);
						et.setText(searchkey);
						break;
					}
				}
			});
		}
		searchInput.setOnClickListener(mClickListener);
		ListView items = (ListView) findViewById(R.id.search_items);
		adapter = new EfficientAdapter(this);
		
		items.setAdapter(adapter);
		items.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// A tap only records the highlighted row; the popup menus read this index to
				// decide what to open.
				adapter.setSelected(position);
				
			}
		});
		
		ImageButton menu = (ImageButton) findViewById(R.id.menu);
		menu.setTag("menu");
		menu.setOnClickListener(mClickListener);
	}
	
	@Override
	public void onStart(){
		// Bound before doLoadData starts, so onSearchDataLoaded can find the progress bar to hide
		// it.
		pbLarge=(ProgressBar) findViewById(R.id.pbLarge);
		
		doLoadData();
		super.onStart();
	}
	
	public void doLoadData(){
		// Loading runs off the UI thread: if the model is not loaded yet startParse is called,
		// otherwise the loaded callback is invoked directly to hide the progress bar. Any
		// exception is printed and swallowed, and the screen stays as it is.
		Thread thread=new Thread(new Runnable(){
			public void run(){
				try{
					if(!searchModel.isLoaded()){
						searchModel.startParse();
					}else{
						onSearchDataLoaded();
					}
				}catch(Exception e){e.printStackTrace();}
			}
		});
		thread.start();
	}
	
	
	@Override
	protected String getPageTitle() {
		return getResources().getString(R.string.SEARCH);
	}
	
	
	
	public void search(){
	    // Hidden first so a no-match tip left from a previous search does not stay visible.
	    TextView tipNoMatch=(TextView)findViewById(R.id.no_match_tip);
		if(tipNoMatch!=null)tipNoMatch.setVisibility(View.INVISIBLE);
		
		// Blank or whitespace-only input shows a message and returns before the old results are
		// cleared, so they stay on screen.
		if(searchInput==null ||searchInput.getText().toString().trim().equals("")){
			showMsg(getString(R.string.NEWS_NOT_EMPTY));
			return;
		}
		
		String searchText=searchInput.getText().toString().trim();
		
		
		// Old results are cleared before the lookup, so a null result leaves an empty list rather
		// than the previous matches.
		if(pbLarge!=null)pbLarge.setVisibility(View.VISIBLE);
		
		//search symbol
		defaultLM.clear();
		ArrayList<CellData> stocks=searchModel.getStocks(searchText);
		
		// Only a null result shows the no-match tip; a non-null empty list just leaves the list
		// empty. Example: input " 0005 " is trimmed to "0005", and each returned CellData is
		// appended in order.
		if(stocks!=null){
			if(tipNoMatch!=null)tipNoMatch.setVisibility(View.INVISIBLE);
			int ks=stocks.size();
			
			for(int i=0;i<ks;i++){
				defaultLM.add(i, stocks.get(i));
			}
			adapter.notifyDataSetChanged();
		}else{
			adapter.notifyDataSetChanged();
			if(tipNoMatch!=null){
				tipNoMatch.setVisibility(View.VISIBLE);
			}
		}
		
		// The progress bar is shown and hidden within this one synchronous call.
		if(pbLarge!=null)pbLarge.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onSearchDataLoaded(){
		// Reached through the model's callback, and also directly from doLoadData when the data
		// was already loaded.
		if(pbLarge!=null)pbLarge.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onDestroy() {
		// The model lives in the application object, so clearing the listener stops callbacks from
		// reaching this destroyed activity.
		searchModel.setSearchListener(null);
		super.onDestroy();
	}

	TextView.OnEditorActionListener mEditorActionListener=new TextView.OnEditorActionListener(){
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

			// Fires on the keyboard's search action or on an Enter key event; event is null for
			// plain IME actions, hence the null check.
			if (actionId == EditorInfo.IME_ACTION_SEARCH
					|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
				if (!v.getText().toString().trim().equals("")) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					search();
				}
			}
			// Returning false leaves the event unconsumed, so the editor's default handling still
			// runs.
			return false;
		
			
		}
	};
	
	View.OnClickListener mClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Dispatches by view tag; the search box's tag "search_key" matches neither branch, so
			// clicking it does nothing here.
			if (v.getTag().equals("set"))
				onSet();
			else if (v.getTag().equals("menu"))
				openUserPopupMenu();
			
		}
	};
	public void onSet() {
		
	}

	public void openUserPopupMenu() {
		PopupMenu popupMenu = new PopupMenu(this,
				findViewById(R.id.menu));
		popupMenu.getMenuInflater().inflate(R.menu.popup_menu,
				popupMenu.getMenu());
		Menu menu = popupMenu.getMenu();
		
		// The bounds check is needed because selectedIndex is not reset when a new search shortens
		// defaultLM.
		if(defaultLM!=null && defaultLM.size()>0){
			if(adapter.getSelected()<defaultLM.size() && adapter.getSelected()>=0){
				String symbol = defaultLM.get(adapter.getSelected()).getCode();
				String fullpage= defaultLM.get(adapter.getSelected()).getFullPage();
				
				
				if (symbol != null && !symbol.equals("")) {
					Intent intent = new Intent();
					// One intent object is shared by every item added below; switchMenuItem later
					// sets its target class.
					intent.putExtra("symbol", symbol);
					((TQApp) getApplicationContext()).getIData();
					
					if(fullpage==null)fullpage="";
					// Case is normalised so that only the hkexs.fpg and hkexw.fpg pages add the
					// teletext item (id 0); any other page, including a null one, gets only quote
					// (1) and chart (2).
					fullpage=fullpage.toLowerCase();
					
					if(fullpage.equalsIgnoreCase("hkexs.fpg") || fullpage.equalsIgnoreCase("hkexw.fpg") || fullpage.equalsIgnoreCase("hkexw.fpg")){
						menu.add(0, 0, 0, getString(R.string.GOTO)
								+ getString(R.string.MENU_TELE))
								.setIntent(intent);
						menu.add(0, 1, 0, getString(R.string.GOTO)
								+ getString(R.string.QUOTE)).setIntent(
								intent);
						menu.add(0, 2, 0, getString(R.string.GOTO)
								+ getString(R.string.CHART)).setIntent(
								intent);
					}else{
						menu.add(0, 1, 0, getString(R.string.GOTO)
								+ getString(R.string.QUOTE)).setIntent(
								intent);
						menu.add(0, 2, 0, getString(R.string.GOTO)
								+ getString(R.string.CHART)).setIntent(
								intent);
					}
				}
			}
		}
		
		
		
		// Back (3) is always added and Login (4) only while not connected, so the menu has at
		// least one item even with no usable selection.
		menu.add(0, 3, 0, R.string.BACK);
		if (TQMisc.getLogonFlag() == TQMisc.STATE_NOT_CONNECT)
			menu.add(0, 4, 0, getString(R.string.LOGIN));
		
		popupMenu.setOnMenuItemClickListener(popupClickWat);
		popupMenu.show();
	}

	PopupMenu.OnMenuItemClickListener popupClickWat = new PopupMenu.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			switchMenuItem(item);
			return true;
		}
	};

	public void switchMenuItem(MenuItem item) {
		Intent intent;
		// Ids 0 to 2 target TQTeletext, TQQuote and TQChart. Each re-reads the current selection
		// and starts the screen only when logged on and the selected code is non-empty.
		switch (item.getItemId()) {
		case 0:
			intent = item.getIntent();
			intent.setClass(this, TQTeletext.class);
			if (TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED) {
				if(defaultLM!=null && defaultLM.size()>0){
					if(adapter.getSelected()<defaultLM.size() && adapter.getSelected()>=0){
						String symbol = defaultLM.get(adapter.getSelected()).getCode();
						if (symbol != null && !symbol.equals("")) {
							Bundle bundle = new Bundle();
							bundle.putString("symbol", symbol);
							intent.putExtras(bundle);
							// The symbol goes in again through a bundle under the same key, and
							// FLAG_ACTIVITY_NEW_TASK is set on the intent.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
					}
				}
			} else if(isLoginNow) {
				tipNotConnect();
			}
			break;
		case 1:
			intent = item.getIntent();
			intent.setClass(this, TQQuote.class);
			if (TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED) {
				if(defaultLM!=null && defaultLM.size()>0){
					if(adapter.getSelected()<defaultLM.size() && adapter.getSelected()>=0){
						String symbol = defaultLM.get(adapter.getSelected()).getCode();
						if (symbol != null && !symbol.equals("")) {
							Bundle bundle = new Bundle();
							bundle.putString("symbol", symbol);
							intent.putExtras(bundle);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
					}
				}
			} else if(isLoginNow) {
				tipNotConnect();
			}
			break;

		case 2:
			intent = item.getIntent();
			intent.setClass(this, TQChart.class);
			if (TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED) {
				if(defaultLM!=null && defaultLM.size()>0){
					if(adapter.getSelected()<defaultLM.size() && adapter.getSelected()>=0){
						String symbol = defaultLM.get(adapter.getSelected()).getCode();
						if (symbol != null && !symbol.equals("")) {
							Bundle bundle = new Bundle();
							bundle.putString("symbol", symbol);
							intent.putExtras(bundle);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
					}
				}
			} else if(isLoginNow) {
				tipNotConnect();
			}
			break;
		// 3 closes this screen; 4 opens the login flow.
		case 3:
			finish();
			break;
		case 4:
			showLogin();
			break;
		}
	}
	
	
	private class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		/**
		 * Starts at 0, so the first row is highlighted before any tap; setSelected ignores -1.
		 */
		int selectedIndex=0;

		public EfficientAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);

		}

		/**
		 * The number of items in the list is the number of search results.
		 */
		public int getCount() {
			return defaultLM.size();
		}

		/**
		 * Returns the index itself as the item.
		 */
		public Object getItem(int position) {
			// Returns the position itself, not the CellData.
			return position;
		}
		
		public int getSelected(){
			return selectedIndex;
		}
		
		public void setSelected(int i){
			if(i!=-1){
				selectedIndex=i;
				// Redraws so both the old and the new highlighted row get their colours.
				notifyDataSetChanged();
			}
		}

		/**
		 * Use the array index as a unique id.
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Make a view to hold each row.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid unnecessary
			// calls
			// to findViewById() on each row.
			ViewHolder holder;

			// When convertView is not null, we can reuse it directly, there is no
			// need
			// to re-inflate it. We only inflate a new View when the convertView
			// supplied
			// by ListView is null.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.search_item, null);

				// Creates a ViewHolder and store references to the two children
				// views
				// we want to bind data to.
				holder = new ViewHolder();
				holder.code = (TextView) convertView.findViewById(R.id.code);
				holder.name = (TextView) convertView.findViewById(R.id.name);

				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextViews.
				holder = (ViewHolder) convertView.getTag();
			}

			// Bind the data efficiently with the holder.
			final CellData data = defaultLM.get(position);

			holder.code.setText(data.getCode());
			holder.name.setText(data.getCurrentName());

			// Example: with selectedIndex 7, row 7 is orange, rows 0-4 and 10-14 use relax5, and
			// rows 5, 6, 8 and 9 are white. Every branch sets a colour, so a recycled view never
			// keeps the previous row's highlight.
			if (position==selectedIndex){
				convertView.setBackgroundDrawable(null);
				convertView.setBackgroundColor(getResources()
						.getColor(R.drawable.orange));
			}else{
				// alternate the row colour every five rows
				if ((position / 5) % 2 == 0)
					convertView.setBackgroundColor(getResources()
							.getColor(R.drawable.relax5));
				else
					convertView.setBackgroundColor(getResources()
							.getColor(R.drawable.white));
			}
			return convertView;
		}

		class ViewHolder {
			TextView code;
			TextView name;
		}
	}

	/**
	 * Plain touches and moves from IListListener are ignored; only a long touch acts.
	 */
	@Override
	public void onListTouched(int index) {
		
	}

	public void onTouchMoved(int index) {
		
	}
	public void onLongTouched(View v,int index, int pos) {
		// The index argument is not used here; showMenu builds the menu from the adapter's
		// selected row.
		showMenu(v,index);
	}
	
	public void showMenu(View v,int index) {
		 PopupMenu popupMenu = new PopupMenu(this,
					v);
		popupMenu.setOnMenuItemClickListener(popupClickWat);
		// Inflated first, so its items come before the navigation items added below; clicks on any
		// item go through switchMenuItem.
		popupMenu.inflate(R.layout.popupmenu);
		if(defaultLM!=null && defaultLM.size()>0){
			if(adapter.getSelected()<defaultLM.size() && adapter.getSelected()>=0){
				final String symbol = defaultLM.get(adapter.getSelected()).getCode();
				Menu menu = popupMenu.getMenu();
				if (symbol != null && !symbol.equals("")) {
					Intent intent = new Intent();
					intent.putExtra("symbol", symbol);
					// Unlike openUserPopupMenu, the page comes from the application data, looked
					// up by the upper-cased code rather than read from the CellData; a null page
					// falls to the quote/chart branch.
					String fullpage = ((TQApp) getApplicationContext()).getIData().getFullpage(symbol.toUpperCase());
					
					if(fullpage!=null && (fullpage.equalsIgnoreCase("hkexs.fpg") || fullpage.equalsIgnoreCase("hkexw.fpg") ) ){
						menu.add(0, 0, 0, getString(R.string.GOTO)
								+ getString(R.string.MENU_TELE))
								.setIntent(intent);
						menu.add(0, 1, 0, getString(R.string.GOTO)
								+ getString(R.string.QUOTE)).setIntent(
								intent);
						menu.add(0, 2, 0, getString(R.string.GOTO)
								+ getString(R.string.CHART)).setIntent(
								intent);
					}else{	
						menu.add(0, 1, 0, getString(R.string.GOTO)
								+ getString(R.string.QUOTE)).setIntent(
								intent);
						menu.add(0, 2, 0, getString(R.string.GOTO)
								+ getString(R.string.CHART)).setIntent(
								intent);
					}
				}
				
			}
		}
		popupMenu.show();
	}
}
