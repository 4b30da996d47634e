/*
 * Shows a list of price-alert rows and a history of limits that were hit. Each row holds a symbol
 * plus live columns and its lower and upper limits. Rows are loaded in EfficientAdapter's
 * constructor from three comma-joined preference strings, changed through the button, menu and
 * dialog callbacks, and written back by save() after each edit and in onStop. Live values arrive
 * through updateValue, which only stores the text and raises isDataCome. A one-second Timer posts
 * to timerHandler, which runs checkAlert on the last updated row and refreshes the list. The
 * shared offset x picks which columns are visible, and getView, updateTitle and onTouchMoved must
 * agree on it.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import chart.TQChart;

import com.tq.R;
import com.tq.TQApp;

import hk.TQTeletext;

import image.TouchableTextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import misc.TQActivity;
import misc.TQMisc;

import model.AlertModel;
import model.IAlertListener;

import quote.TQQuote;

/**
 * AlertModel calls back through IAlertListener (updateValue, onSymbolFail, connection events).
 * TouchableTextView cells and headers call back through IListListener (touch, long touch,
 * horizontal move). AlertEditorDialog reports onAdd, onEdit and onCancelClick through its
 * listener.
 */
public class TQAlert extends TQActivity implements IAlertListener, IListListener, AlertEditorDialog.AlertEditorDialogListener {
	// SharePrefence stuff
	public final static String PREF_ALERT = "alert";
	// Adapter stuff
	EfficientAdapter adapter;
	// Alert history adapter
	AlertAdapter alertAdapter;
	// Alert model
	AlertModel alertModel;
	
	ListView listView;
	/**
	 * updateValue sets this flag and timerHandler clears it after a refresh, so any number of
	 * updates within one second cause at most one redraw and one checkAlert call.
	 */
	boolean isDataCome = false;
	Timer timer = new Timer();
	/**
	 * Screen width in pixels, read in onCreate and again in onConfigurationChanged; getView
	 * divides it to size the columns.
	 */
	int width;
	/**
	 * Offset of the first visible data column: visible cell i shows row column x+i. Only
	 * onTouchMoved changes it, and onConfigurationChanged resets it to 0.
	 */
	int x=0;
	/**
	 * scaledDensity, used in getView to turn a pixel text size into the sp value that setTextSize
	 * expects.
	 */
	float scale=1.5f;
	int[] tit_ids;
	/**
	 * Its length (6) sets the size of every row array and the number of header titles. Its order
	 * must match the row layout that the EfficientAdapter index constants and checkAlert rely on:
	 * column 1 is read as the price, 2 and 3 are the change columns, 4 and 5 are the limits.
	 */
	int[] titKey_ids = { R.string.DN_NAME, R.string.DN_LTRADE, R.string.TELE_CH,
			 R.string.TELE_CHP_S, R.string.ALERT_LL, R.string.ALERT_UL };
	/**
	 * Holds only the most recent row passed to updateValue, so the timer tick checks that one row.
	 */
	int lastUpdateRow= 0;
	public static final int DEFAULT_ROWS = 0;

	/**
	 * A single listener serves every button and dispatches on the tag string set in onCreate, so
	 * each tag here must match the setTag call on its button.
	 */
	View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String tag = (String) v.getTag();
			if (tag.equals("add")) {
				AlertEditorDialog addDialog = new AlertEditorDialog(TQAlert.this, TQAlert.this, TQAlert.this);
				addDialog.setTitle(TQAlert.this.getResources().getString(R.string.ALERT));
				// The dialog hands this index back as the position argument of onAdd, and the new
				// row goes right after it; with -1 (an empty list) it becomes row 0.
				addDialog.setLastIndex(adapter.getSelectIndex());
				addDialog.setEditType(tag);
				addDialog.show();
				addDialog.setLastCode("");
			} else if (tag.equals("edit")) {
				if (adapter.getSelectIndex()>= 0){
					AlertEditorDialog addDialog = new AlertEditorDialog(TQAlert.this, TQAlert.this, TQAlert.this);
					addDialog.setTitle(TQAlert.this.getResources().getString(R.string.ALERT));
					addDialog.setLastIndex(adapter.getSelectIndex());
					addDialog.setEditType(tag);
					addDialog.show();
					addDialog.setLastCode(adapter.getSelectCode());
					// Indexes 4 and 5 are the lower and upper limits of the selected row, so the
					// edit dialog opens prefilled with the current limits.
					String[] lastCols= adapter.getSelectCols();
					if (lastCols!=null){
						try {
							addDialog.updateLastCols(lastCols[4], lastCols[5]);
						} catch (Exception e){
							Log.e(PREF_ALERT, "Exception at OnClickListener edit");
						}
					}
				}
			} else if (tag.equals("del")) {
				if (adapter.getSelectIndex() >= 0)
					onDel(adapter.getSelectIndex());
			} else if (tag.equals("up")) {
				// Moving up swaps with position-1, so row 0 cannot move up.
				if (adapter.getSelectIndex() > 0)
					onUpDown(adapter.getSelectIndex(), -1);
			} else if (tag.equals("down")) {
				// Moving down swaps with position+1, so the selection must not be the last row.
				if (adapter.getSelectIndex() >= 0&& adapter.getSelectIndex() < adapter.codeArray.size()-1)
					onUpDown(adapter.getSelectIndex(), 1);
			} else if (tag.equals("clear")) {
				// Only the history list is emptied; the alert rows and their limits stay.
				alertAdapter.alertHistList.clear();
				alertAdapter.notifyDataSetChanged();
				alertModel.reLoadSound();
			} else if (tag.equals("istip")) {
				// Stored as the string "1" or "0". onCreate reads it back with a default of "1",
				// so the toggle starts checked when nothing has been saved yet.
				String v2 = ((ToggleButton)v).isChecked()?"1":"0";
				SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.PREF_NAME), Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(PREF_ALERT+"_istip", v2);
				editor.commit();
			} else if (tag.equals("menu")) {
				showUserPopupMenu();
			}
		}
	};

	/**
	 * Both popup menus (showUserPopupMenu and showMenu) route their item clicks through
	 * switchMenuItem, the same dispatcher the options menu uses.
	 */
	PopupMenu.OnMenuItemClickListener popupClickWat = new PopupMenu.OnMenuItemClickListener(){
		@Override
		public boolean onMenuItemClick(MenuItem mi) {
			return switchMenuItem(mi);
		}
	};

	/**
	 * Runs on the Timer's own thread and only sends an empty message, so all list and adapter work
	 * happens on the handler's thread.
	 */
	class UpdateDataTask extends TimerTask {  
        public void run() {
        	Message msg = new Message();  
        	timerHandler.sendMessage(msg); 
        }  
    }  
	
    /**
     * A Handler built with no Looper argument binds to the looper of the thread that builds it.
     * This field is set up while the activity is constructed, which ties it to the main thread.
     */
    Handler timerHandler = new Handler(){  
        @Override  
        public void handleMessage(Message msg) {  
        	if (isDataCome){
        		// The check runs before the redraw, so a hit added to the history appears in the
        		// same tick as the new values.
        		checkAlert(lastUpdateRow);
	    		adapter.notifyDataSetChanged();
				isDataCome= false;
        	}
            super.handleMessage(msg);  
        }  
    };

    TimerTask task = new UpdateDataTask();

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Android requires requestWindowFeature to come before setContentView, and setFeatureInt
		// to come after it, for the custom title to take effect.
		super.onCreate(savedInstanceState);
		// request a custom title
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// load  activity layout
		setContentView(R.layout.alert);
		// Use custom title bar
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.alert_title_bar);
		// Create List view items
		listView = (ListView)findViewById(R.id.alert_items);
		// Create Adapter, loading the saved alerts
		adapter = new EfficientAdapter(this);
		// Bind the data efficiently with the adapter
		listView.setAdapter(adapter);
		// Keyboard and trackball selection and plain clicks both update the adapter's
		// selectedIndex. onNothingSelected passes -1, which setSelected ignores, so the last
		// selection is kept.
		listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				adapter.setSelected(position);
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				adapter.setSelected(-1);
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				adapter.setSelected(position);
			}
		});

		// Create alert list view items
		ListView alertListView = (ListView)findViewById(R.id.alert_hist_items);
		// Create the alert history adapter
		alertAdapter = new AlertAdapter(this);
		// Bind the data efficiently with the adapter
		alertListView.setAdapter(alertAdapter);

		// Add button
		Button add = (Button) findViewById(R.id.add);
		add.setTag("add");
		add.setOnClickListener(mClickListener);
		// Move up button
		Button up = (Button) findViewById(R.id.up);
		up.setTag("up");
		up.setOnClickListener(mClickListener);
		// Edit button 
		Button edit = (Button) findViewById(R.id.edit);
		edit.setTag("edit");
		edit.setOnClickListener(mClickListener);
		// Move down button
		Button down = (Button) findViewById(R.id.down);
		down.setTag("down");
		down.setOnClickListener(mClickListener);
		// Delete button
		Button del = (Button) findViewById(R.id.del);
		del.setTag("del");
		del.setOnClickListener(mClickListener);
		
		// onConfigurationChanged wires these three controls again after it reloads the layout.
		ImageButton _clear = (ImageButton) findViewById(R.id.clear);
		_clear.setTag("clear");
		_clear.setOnClickListener(mClickListener);
		ImageButton _menu = (ImageButton) findViewById(R.id.menu);
		_menu.setTag("menu");
		_menu.setOnClickListener(mClickListener);
		ToggleButton _istip = (ToggleButton) findViewById(R.id.is_dlg_tip);
		_istip.setTag("istip");
		_istip.setOnClickListener(mClickListener);
		
		// Same preference file and key that the "istip" branch of mClickListener writes.
		SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.PREF_NAME), Context.MODE_PRIVATE);
		String v = settings.getString(PREF_ALERT+"_istip", "1");
		_istip.setChecked(v.equals("1"));

		// The AlertModel comes from the application object, so its rows, font size and requested
		// flag outlive this activity.
		alertModel = ((TQApp)getApplicationContext()).getAlertModel();
		isDataCome = false;
		DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
		scale = dm.scaledDensity;
		width = dm.widthPixels;
		// The task is scheduled only here, and onDestroy cancels the Timer, which can't be
		// scheduled again after that.
		timer.schedule(task, 1000, 1000); // 延时1秒，每隔1秒执行1次task
	}

	/**
	 * format the saved string to array
	 * @param savedString String formatted as 'x,y,z,'
	 * @return String[] items of the splited string.
	 */
	public static String[] getArrayFromSaved(String savedString){
		// Empty items keep their place, so "700,,5," gives {"700","","5"} and the lists stay
		// aligned by row; only the trailing empties are dropped. A single item without a comma
		// gives a one-element array. Null or "" gives an empty array, never null.
		String[] strs=null;
		if (savedString == null || savedString.equals("")){
			strs = new String[0];
		} else {
			if (savedString.indexOf(",")!=-1){
				strs = savedString.split(",");
			} else {
				strs = new String[]{savedString};
			}
		}
		return strs;
	}

	@Override
	protected String getPageTitle() {
		return getResources().getString(R.string.MENU_ALERT);
	}

	/**
	 * The adapter swap comes first and the model gets the same swap right after, so row indices in
	 * the model keep matching the adapter rows. The new order is then saved.
	 */
	public void onUpDown(int position, int direction) {
		adapter.onUpDown(position, direction);
		alertModel.requestSymUpDown(position, direction);
		save();
	}
	/* (non-Javadoc)
	 * @see monitor.AlertEditorDialog.AlertEditorDialogListener#onEdit(java.lang.String, java.lang.String, java.lang.String, int)
	 */
	@Override
	public void onEdit(String code, String ll, String ul, int position) {
		// The stored row is replaced only for a valid position, but requestSym is sent in every
		// case so the model subscribes the code for that row.
		if (position >= 0 && position < adapter.codeArray.size()) {
			adapter.updateCode(position, code, ll, ul);
			alertModel.updateRow(position, ll, ul);
		}
		alertModel.requestSym(position, code);
		save();
	}

	/* (non-Javadoc)
	 * @see monitor.AlertEditorDialog.AlertEditorDialogListener#onAdd(java.lang.String, java.lang.String, java.lang.String, int)
	 */
	@Override
	public void onAdd(String code, String ll, String ul, int position) {
		// addCode inserts at position+1, so the model is told position+1 as well. For example,
		// with row 2 selected the new row becomes row 3 in both.
		if (position < adapter.codeArray.size() + 1)
			adapter.addCode(position, code, ll, ul);
		adapter.notifyDataSetChanged();
		save();
		// Saving happens before the model request, so the new row is already in preferences when
		// the model answers.
		alertModel.requestAddDelSym(position+1, code, true,ll,ul);
	}

	/**
	 * The model receives the same position that the adapter deleted. Setting the adapter on the
	 * list view again makes it rebind after the change in size.
	 */
	public void onDel(int position) {
		if (position >= 0 && position < adapter.codeArray.size())
			adapter.delRow(position);
		alertModel.requestAddDelSym(position, "", false,"","");
		save();
		adapter.notifyDataSetChanged();
        listView.setAdapter(adapter);
	}

    /**
     * Uses reflection to set ViewConfiguration's private field sHasPermanentMenuKey to false on
     * the current instance. Any reflection error is only printed.
     */
    private void forceShowOverflowMenu() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Each action is matched both by its XML menu id and by the plain number used with menu.add in
	 * the code-built menus. Ids 0 to 2 open other screens for a symbol, 8 and 9 change the font
	 * size, and 10 and 11 handle login and closing.
	 */
	public boolean switchMenuItem(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_add:
		case 3:
			AlertEditorDialog addDialog = new AlertEditorDialog(TQAlert.this, TQAlert.this, TQAlert.this);
			addDialog.setLastIndex(adapter.getSelectIndex());
			addDialog.setEditType("add");
			addDialog.show();
			addDialog.setLastCode("");
			return true;
		case R.id.menu_edit:
		case 6:
			// Edit acts on the current selection, even when the popup was opened by a long touch
			// on another row.
			if (adapter.getSelectIndex() >= 0){
				AlertEditorDialog addDialog2 = new AlertEditorDialog(TQAlert.this, TQAlert.this, TQAlert.this);
				addDialog2.setLastIndex(adapter.getSelectIndex());
				addDialog2.setEditType("edit");
				addDialog2.show();
				addDialog2.setLastCode(adapter.getSelectCode());
				String[] lastCols= adapter.getSelectCols();
				if (lastCols!=null){
					try {
						addDialog2.updateLastCols(lastCols[4], lastCols[5]);
					} catch (Exception e){
						Log.e(PREF_ALERT, "Exception at OnClickListener edit");
					}
				}
			}
			return true;
		case R.id.menu_up:
		case 4:
			if (adapter.getSelectIndex() > 0) {
				onUpDown(adapter.getSelectIndex(), -1);
			}
			return true;
		case R.id.menu_down:
		case 5:
			if ((adapter.getSelectIndex() >= 0)
					&& (adapter.getSelectIndex() < adapter.codeArray.size() - 1)) {
				onUpDown(adapter.getSelectIndex(), 1);
			}
			return true;
		case R.id.menu_del:
		case 7:
			if (adapter.getSelectIndex() >= 0)
				onDel(adapter.getSelectIndex());
			return true;
		case 10:
			showLogin();
		case 11:
			finish();
			return true;
		case 8:
			adjustFontSize(1);
			return true;
		case 9:
			adjustFontSize(-1);
			return true;
		case 0:
			// getIntent returns the Intent attached by setIntent when the menu was built; it
			// carries the "symbol" extra. Ids 0 to 2 are only ever added with such an Intent, and
			// setClass retargets it to the screen that was picked.
			Intent intentTele = item.getIntent();
			intentTele.setClass(TQAlert.this, TQTeletext.class);
			intentTele.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intentTele);
			return true;
		case 1:
			Intent intentQuote = item.getIntent();
			intentQuote.setClass(TQAlert.this, TQQuote.class);
			intentQuote.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intentQuote);
			return true;
		case 2:
			Intent intentChart = item.getIntent();
			intentChart.setClass(TQAlert.this, TQChart.class);
			intentChart.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intentChart);
			return true;
		}
		return true;
	}

    /**
     * The menu is rebuilt on each call, so its entries follow the current selection. Go-to entries
     * appear only when the selected row has a code, and the teletext entry only when IData reports
     * one of the two listed full-page names for it.
     */
    public void showUserPopupMenu(){
    	PopupMenu popup = new PopupMenu(this, findViewById(R.id.menu));
    	MenuInflater inflate = popup.getMenuInflater();
    	inflate.inflate(R.menu.popup_menu, popup.getMenu());
    	Menu menu = popup.getMenu();
		String code = adapter.getSelectCode();
		if (code != null && !code.equals("")) {
			Intent qt = new Intent();
			qt.putExtra("symbol", code);
			String fp = ((TQApp)getApplicationContext()).getIData().getFullpage(code.toUpperCase());
			if (fp != null && (fp.equalsIgnoreCase("hkexs.fpg") || fp.equalsIgnoreCase("hkexw.fpg"))) {
				menu.add(Menu.NONE, 0, Menu.NONE, getString(R.string.GOTO) + getString(R.string.MENU_TELE)).setIntent(qt);
				menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.GOTO) + getString(R.string.QUOTE)).setIntent(qt);
				menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.GOTO) + getString(R.string.CHART)).setIntent(qt);
			} else {
				menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.GOTO) + getString(R.string.QUOTE)).setIntent(qt);
				menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.GOTO) + getString(R.string.CHART)).setIntent(qt);
			}
		}

		// The font adjustment is shown with an explicit sign because an int prints no "+". For
		// example, 2 gives "(…:+2)", -1 gives "(…:-1)", and 0 adds no suffix.
		int fontadj = getSharedPreferences("TQAndroid", 0).getInt("fontadj_port", 0);
		String strfontadd = getResources().getString(R.string.FONT_ADD);
		String strfontreduce = getResources().getString(R.string.FONT_REDUCE);
		if (fontadj > 0) {
			strfontadd += "(" + getResources().getString(R.string.CURRENT) + ":+"+ fontadj+ ")";
			strfontreduce += "(" + getResources().getString(R.string.CURRENT) + ":+"+ fontadj+ ")";
		}
		else if (fontadj < 0) {
			strfontadd += "(" + getResources().getString(R.string.CURRENT) + ":"+ fontadj+ ")";
			strfontreduce += "(" + getResources().getString(R.string.CURRENT) + ":"+ fontadj+ ")";
		}
		// Add font size menu items
		menu.add(Menu.NONE, 8, Menu.NONE, strfontadd);
		menu.add(Menu.NONE, 9, Menu.NONE, strfontreduce);
		if (TQMisc.getLogonFlag() == TQMisc.STATE_NOT_CONNECT){
			// The login entry is offered only while TQMisc reports no connection.
			menu.add(2, 10, Menu.NONE, getString(R.string.LOGIN));
		}
		popup.setOnMenuItemClickListener(popupClickWat);
    	popup.show();
    }
    
	/**
	 * Opening the menu panel shows the popup instead, and returning false keeps the standard menu
	 * panel from opening.
	 */
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		showUserPopupMenu();
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}


	/* (non-Javadoc)
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
        // The menu is cleared and rebuilt on every prepare, with the same entries as
        // showUserPopupMenu, so it always matches the current selection and font adjustment.
        menu.clear();

		String code = adapter.getSelectCode();
		if (code != null && !code.equals("")) {
			Intent qt = new Intent();
			qt.putExtra("symbol", code);
			String fp = ((TQApp)getApplicationContext()).getIData().getFullpage(code.toUpperCase());
			if (fp != null && (fp.equalsIgnoreCase("hkexs.fpg") || fp.equalsIgnoreCase("hkexw.fpg"))) {
				menu.add(Menu.NONE, 0, Menu.NONE, getString(R.string.GOTO) + getString(R.string.MENU_TELE)).setIntent(qt);
				menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.GOTO) + getString(R.string.QUOTE)).setIntent(qt);
				menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.GOTO) + getString(R.string.CHART)).setIntent(qt);
			} else {
				menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.GOTO) + getString(R.string.QUOTE)).setIntent(qt);
				menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.GOTO) + getString(R.string.CHART)).setIntent(qt);
			}
		}

		int fontadj = getSharedPreferences("TQAndroid", 0).getInt("fontadj_port", 0);
		String strfontadd = getResources().getString(R.string.FONT_ADD);
		String strfontreduce = getResources().getString(R.string.FONT_REDUCE);
		if (fontadj > 0) {
			strfontadd += "(" + getResources().getString(R.string.CURRENT) + ":+"+ fontadj+ ")";
			strfontreduce += "(" + getResources().getString(R.string.CURRENT) + ":+"+ fontadj+ ")";
		}
		else if (fontadj < 0) {
			strfontadd += "(" + getResources().getString(R.string.CURRENT) + ":"+ fontadj+ ")";
			strfontreduce += "(" + getResources().getString(R.string.CURRENT) + ":"+ fontadj+ ")";
		}
		// Add font size menu items
		menu.add(Menu.NONE, 8, Menu.NONE, strfontadd);
		menu.add(Menu.NONE, 9, Menu.NONE, strfontreduce);
		if (TQMisc.getLogonFlag() == TQMisc.STATE_NOT_CONNECT){
			menu.add(2, 10, Menu.NONE, getString(R.string.LOGIN));
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The value returned by the superclass is not used; switchMenuItem alone decides the
		// result.
		super.onOptionsItemSelected(item);

		item.getItemId();
		return switchMenuItem(item);
	}

    /**
     * The saved adjustment is cumulative. The model's size moves by delta only once it is known.
     * While it is still 0 it stays 0, and getView later works it out from the default size plus
     * the saved adjustment. Example: saved 1, model 14, delta +1 gives saved 2 and model 15.
     */
    public void adjustFontSize(int delta){
		SharedPreferences settings = getSharedPreferences("TQAndroid", 0);
		int fontadj = settings.getInt("fontadj_port", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("fontadj_port", fontadj+delta);
		editor.commit();
		float newFontSize= alertModel.getCodeFontSize()+delta;
		// Each adjustment is saved to the preferences right away with commit.
		alertModel.updateCodeFontSize(alertModel.getCodeFontSize() == 0f ? 0f : newFontSize);
		adapter.notifyDataSetChanged();
    	listView.setAdapter(adapter);
	}    
    
	@Override
	public void onStart(){
		// The header cells report horizontal drags to onTouchMoved. Landscape has two more
		// headers, so only then are col5 and col6 wired.
		TouchableTextView colTitle1 = (TouchableTextView)findViewById(R.id.alert_tit_col1);
		TouchableTextView colTitle2 = (TouchableTextView)findViewById(R.id.alert_tit_col2);
		TouchableTextView colTitle3 = (TouchableTextView)findViewById(R.id.alert_tit_col3);
		TouchableTextView colTitle4 = (TouchableTextView)findViewById(R.id.alert_tit_col4);

		colTitle1.setIListListener(this);
		colTitle2.setIListListener(this);
		colTitle3.setIListListener(this);
		colTitle4.setIListListener(this);
		
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			TouchableTextView colTitle5 = (TouchableTextView)findViewById(R.id.alert_tit_col5);
			TouchableTextView colTitle6 = (TouchableTextView)findViewById(R.id.alert_tit_col6);
			colTitle5.setIListListener(this);
			colTitle6.setIListListener(this);
		}

		// The activity registers with the model before asking for cached values, so those
		// callbacks reach it. onStop removes it again.
		alertModel.addIAlertModel(this);
		// When connected, only rows with a real symbol ask for cached values. Otherwise every row
		// asks, but only if the model has already sent its symbol requests.
		if (TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED){
			for (int i = 0; i < adapter.codeArray.size(); i++) {
	            String symbol = adapter.codeArray.get(i);
	            if (symbol != null && !symbol.equals("") && !symbol.equals("null"))
	            	alertModel.requestCache(i);
            }
		} else {
			if (alertModel.isRequested()){
				for (int i = 0; i < adapter.codeArray.size(); i++)
	            	alertModel.requestCache(i);
			}
		}

        super.onStart();
	}

	/**
	 * Writes three parallel lists with one comma-ended entry per row, in the layout the
	 * EfficientAdapter constructor reads back. For example, rows "700" (limits 10 and 20) and an
	 * empty row give "700,,", "10,," and "20,,".
	 */
	public void save(){
		SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.PREF_NAME), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREF_ALERT+"_syms", adapter.getFormatedSyms());
		editor.putString(PREF_ALERT+"_lls", adapter.getFormatedCols(4));
		editor.putString(PREF_ALERT+"_uls", adapter.getFormatedCols(5));
		editor.commit();
	}
	
	@Override
	public void onStop(){
		// Unregistering here stops model callbacks while the screen is hidden; onStart registers
		// again.
		alertModel.removeIAlertModel(this);
		((TQApp) getApplicationContext()).getIData().unregisterConnListener(this);
		save();
		super.onStop();
	}

	@Override
	public void onDestroy(){
		// Stops the Timer thread, so no more ticks post to timerHandler after the activity is
		// gone.
		timer.cancel();
		super.onDestroy();
	}
	
	/**
	 * The history of limit hits, newest first and capped at 20. Each entry holds four strings:
	 * code, price, limit text and time.
	 */
	private class AlertAdapter extends BaseAdapter {
		List<String[]> alertHistList = new ArrayList<>();
		String[] alert_titles= new String[]{"code", "price", "limit", "time"};
		
		public AlertAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return alertHistList.size();
		}
		@Override
		public Object getItem(int position) {
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// Rows are recycled through the ViewHolder in the tag, so the four findViewById
			// lookups run only once per inflated row.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.alert_hist_item, null);
				holder = new ViewHolder();
				holder.cols[0] = (TextView) convertView.findViewById(R.id.code);
				holder.cols[1] = (TextView) convertView.findViewById(R.id.price);
				holder.cols[2] = (TextView) convertView.findViewById(R.id.limit);
				holder.cols[3] = (TextView) convertView.findViewById(R.id.time);
				convertView.setTag(holder);
			} else {
			    holder = (ViewHolder) convertView.getTag();
			}
			if (position < alertHistList.size()) {
				String[] alertRows = alertHistList.get(position);
				if (holder != null && alertRows != null) {
					// Entries come from updateAlertList and are sized to alert_titles, so i stays
					// within holder.cols.
					for (int i=0; i< alertRows.length; i++) 
						holder.cols[i].setText(alertRows[i]);
				}
			}
			// Alternating backgrounds are set on every bind, because a recycled row may have been
			// the other parity before.
			if (position % 2 ==0 ){
				convertView.setBackgroundColor(getResources().getColor(R.drawable.nature_c4));
			} else {
				convertView.setBackgroundColor(getResources().getColor(R.drawable.nature_c3));
			}
			return convertView;
		}
		
		/**
		 * Example: code "5", price "60.5", isBelow true, limit "61" at 9:05:03 gives {"5", "60.5",
		 * <lower-limit label> + " 61", "09:05:03"}.
		 */
		private void updateAlertList(String code, String price, boolean isBelow, String limit){
			String[] buffer = new String[alert_titles.length];
			buffer[0] = code;
			buffer[1] = price;
			if (isBelow){
				buffer[2] = getResources().getString(R.string.ALERT_LL) +" " + limit;
			} else {
				buffer[2] = getResources().getString(R.string.ALERT_UL) +" " + limit;
			}
			
			Calendar calendar = Calendar.getInstance();
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			int seconds = calendar.get(Calendar.SECOND);

			StringBuffer sb = new StringBuffer();
			// Each field below 10 gets a leading "0", so the time is always HH:mm:ss.
			if (hour < 10){
				sb.append("0");
				sb.append(hour);
			} else {
				sb.append(hour);
			}
			sb.append(":");
			if (minute < 10){
				sb.append("0");
				sb.append(minute);
			} else {
				sb.append(minute);
			}
			sb.append(":");
			if (seconds < 10){
		   	sb.append("0");
		   	sb.append(seconds);
			} else {
				sb.append(seconds);
			}
			buffer[3] = sb.toString();
			
			// Entries are inserted at the front, and a single trim per insert keeps the list at 20
			// or fewer.
			alertHistList.add(0, buffer);
			int listSize = alertHistList.size();
			if (listSize > 20){
				alertHistList.remove(listSize-1);
			}
			notifyDataSetChanged();
		}
		
		private LayoutInflater mInflater;
		class ViewHolder {
			TextView[] cols = new TextView[alert_titles.length];
		}
	}
	
	/**
	 * 
	 * EfficientAdapter
	 * 
	 */
	private class EfficientAdapter extends BaseAdapter {
		/**
		 * LayoutInflater
		 */
		private LayoutInflater mInflater;
		/**
		 * codeArray and arrays are parallel: the same index is the same row, and every method that
		 * changes one changes the other at the same index.
		 */
		private List<String> codeArray = new ArrayList<>();
		/**
		 * Each row holds titKey_ids.length strings. The limit columns come from preferences or the
		 * dialog, and the rest are filled by updateValue.
		 */
		private List<String[]> arrays = new ArrayList<>();
		public static final int CHP_INDEX = 3, CH_INDEX = 2, LL_INDEX = 4, UL_INDEX = 5;
		/**
		 * The selected row, or -1 when there is none. getSelectCode, getSelectCols and the button
		 * checks all test it against the list bounds.
		 */
		int selectedIndex = 0;

		/**
		 * EfficientAdapter
		 * 
		 * @param context
		 */
		public EfficientAdapter(Context context) {
			// The three saved lists are matched by index. The number of codes sets the row count,
			// and extra limits are ignored. A code stored as "" or "null" becomes an empty row.
			mInflater = LayoutInflater.from(context);
			SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.PREF_NAME), Context.MODE_PRIVATE);
			String syms = settings.getString(PREF_ALERT+"_syms", null);
			String alertLLStrings = settings.getString(PREF_ALERT+"_lls", null); // lower limit
			String alertULStrings = settings.getString(PREF_ALERT+"_uls", null); // upper limit
			
			String[] codes = getArrayFromSaved(syms);
			String[] alertULs = getArrayFromSaved(alertULStrings);
			String[] alertLLs = getArrayFromSaved(alertLLStrings);
			
			for (int i = 0; i < codes.length; i++) {
				if (codes[i] == null)
					break;
				if(codes[i].equals("") || codes[i].equals("null"))
					codeArray.add("");
				else
					codeArray.add(codes[i]);
				arrays.add(new String[titKey_ids.length]);
			}
			initStringArrays(alertLLs, alertULs);
			// The last row is selected at start, so an add goes to the end of the list; an empty
			// list gives -1.
			selectedIndex = codeArray.size()-1;
		}

		/**
		 * @see android.widget.ListAdapter#getCount()
		 */
		@Override
		public int getCount() {
		    return codeArray.size();
		}

		/**
		 * @see android.widget.ListAdapter#getItem(int)
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		/**
		 * @see android.widget.ListAdapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		public int getSelectIndex() {
			return selectedIndex;
		}


		/**
		 * get the selected row code
		 * @return String
		 * 			the selected row code
		 */
		public String getSelectCode(){
			// Returns "" rather than null when nothing is selected, and callers test for an empty
			// string.
			return (selectedIndex>=0&&selectedIndex<codeArray.size())?codeArray.get(selectedIndex):"";
		}

		/**
		 * get the selected row columns
		 * @return String[]
		 * 			the selected row columns, or null if none is selected
		 */
		public String[] getSelectCols(){
			return (selectedIndex>=0&&selectedIndex<arrays.size())?arrays.get(selectedIndex):null;
		}

		public String getSymbol(int pos) {
			return (pos>=0&&pos<codeArray.size())?codeArray.get(pos):"";
		}


		/**
		 * -1 is ignored, so losing focus never clears the selection.
		 */
		public void setSelected(int position) {
			if (position != -1){
				selectedIndex = position;
				notifyDataSetChanged();
			}
		}

		/**
		 * add a row after the given row
		 * @param rowPosition
		 *          index of the row to insert after
		 * @param code
		 *          code string
		 * @param ll
		 *          lower limit
		 * @param ul
		 *          upper limit
		 */
		public void addCode(int rowPosition, String code, String ll, String ul){
			// A rowPosition of -1 inserts at 0. onAdd only calls this when rowPosition+1 is at
			// most the size, which the List insert requires. The new row is selected, and its live
			// columns stay "" until the model fills them.
			codeArray.add(rowPosition+1,code);
			int len = titKey_ids.length;
			String[] values = new String[len];
			for (int i = 0; i < len; i++) {
				if (i == LL_INDEX)
					values[i]=ll;
				else if (i == UL_INDEX)
					values[i]=ul;
				else 
					values[i] = "";
            }
			
			arrays.add(rowPosition+1,values);
			selectedIndex = rowPosition+1;
		}

		/**
		 * The whole row array is replaced, so the live columns read "" until the model sends
		 * values for this row again.
		 */
		public void updateCode(int rowPosition, String code, String ll, String ul){
			codeArray.set(rowPosition,code);
			int len = titKey_ids.length;
			String[] values = new String[len];
			for (int i = 0; i < len; i++) {
				if (i == LL_INDEX)
					values[i]=ll;
				else if (i == UL_INDEX)
					values[i]=ul;
				else 
					values[i] = "";
            }
			arrays.set(rowPosition, values);
		}

		/**
		 * The selection stays at the same index when a row follows, moves back one when the last
		 * row was deleted, and becomes -1 when the list is empty. For example, deleting row 2 of 3
		 * selects row 1.
		 */
		public void delRow(int rowPosition){
			codeArray.remove(rowPosition);
			arrays.remove(rowPosition);
			if (codeArray.size() == 0)
				selectedIndex = -1;
			else if (rowPosition==codeArray.size())
				selectedIndex = rowPosition-1;
			else 
				selectedIndex = rowPosition;
		}

		/**
		 * The caller must ensure position+direction is a valid row. For example, position 2 with
		 * direction -1 swaps rows 1 and 2 and selects row 1.
		 */
		public void onUpDown(int position, int direction){
			String tmpSym= codeArray.get(position);
			String[] tmpCols= arrays.get(position);
			codeArray.set(position, codeArray.get(position+direction));
			codeArray.set(position+direction, tmpSym);
			arrays.set(position, arrays.get(position+direction));
			arrays.set(position+direction, tmpCols);
			setSelected(position+direction);
			notifyDataSetChanged();
		}
		
		/**
		 * make a {@link ViewHolder} to hold the code view and the column views
		 */
		class ViewHolder {
			TextView code;
			/**
			 * Portrait rows never look up col5 and col6, so cols[4] and cols[5] stay null there;
			 * loops over cols either check for null or stop at len.
			 */
			TouchableTextView[] cols = new TouchableTextView[titKey_ids.length];
		}

		/**
		 * @see android.widget.Adapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.alert_item, null);
				holder = new ViewHolder();
				holder.code = (TextView) convertView.findViewById(R.id.code);
				holder.cols[0] = (TouchableTextView) convertView.findViewById(R.id.col1);
				holder.cols[1] = (TouchableTextView) convertView.findViewById(R.id.col2);
				holder.cols[2] = (TouchableTextView) convertView.findViewById(R.id.col3);
				holder.cols[3] = (TouchableTextView) convertView.findViewById(R.id.col4);
				holder.cols[0].setIListListener(TQAlert.this);
				holder.cols[1].setIListListener(TQAlert.this);
				holder.cols[2].setIListListener(TQAlert.this);
				holder.cols[3].setIListListener(TQAlert.this);
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
					holder.cols[4] = (TouchableTextView) convertView.findViewById(R.id.col5);
					holder.cols[5] = (TouchableTextView) convertView.findViewById(R.id.col6);
					holder.cols[4].setIListListener(TQAlert.this);
					holder.cols[5].setIListListener(TQAlert.this);
				}
				convertView.setTag(holder);
			} else {
			    holder = (ViewHolder) convertView.getTag();
			}
			// The model keeps the size in sp, and 0 means not yet known. For example, a 21px
			// default at scale 1.5 gives 14sp, and a saved adjustment of +2 makes it 16.
			float fontsize = alertModel.getCodeFontSize();
			if (fontsize==0){
				fontsize= (holder.code.getTextSize())/scale;
				fontsize+= getSharedPreferences("TQAndroid", 0).getInt("fontadj_port", 0);
				alertModel.updateCodeFontSize(fontsize);
			}
			holder.code.setTextSize(fontsize);
			
			int len=4;
			// Portrait gives the code and four cells width/5 each. Landscape gives the code
			// width/10 and six cells width/8. For example, at width 1080 that is 216 each, or 108
			// and 135.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
				len = 4;
				holder.code.setMaxWidth(width/5);
				holder.code.setMinWidth(width/5);
				for (int i = 0; i < len; i++) {
					holder.cols[i].setMaxWidth(width/5);
					holder.cols[i].setMinWidth(width/5);
					holder.cols[i].setTextSize(fontsize);
	            }
			} else {
				len = 6;
				holder.code.setMaxWidth(width/10);
				holder.code.setMinWidth(width/10);
				for (int i = 0; i < len&&i<holder.cols.length; i++) {
					holder.cols[i].setMaxWidth(width/8);
					holder.cols[i].setMinWidth(width/8);
					holder.cols[i].setTextSize(fontsize);
				}
			}
            // Each cell records its row so its touch callbacks report the right position.
            for (int i = 0; i < holder.cols.length; i++) {
            	if (holder.cols[i]!=null)
    				holder.cols[i].setPosition(position);
            }
			
			// The selected row is orange. Other rows alternate, and every recycled view is
			// recoloured on each bind.
			if(position == selectedIndex){
				convertView.setBackgroundDrawable(null);
				convertView.setBackgroundColor(getResources().getColor(R.drawable.orange));
			} else {
				if (position % 2 ==0){
					convertView.setBackgroundColor(getResources().getColor(R.drawable.nature_b4));
				} else {
					convertView.setBackgroundColor(getResources().getColor(R.drawable.nature_b3));
				}
			}
			holder.code.setText(codeArray.get(position));
			// Visible cell i shows row column x+i, and rows with an empty code show blanks. For
			// example, in portrait with x=1 the cells show columns 1 to 4.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				for (int i = 0; i < len; i++) {
		            if (position < arrays.size() && x+i < arrays.get(position).length) {
						if (!codeArray.get(position).equals("")){
							holder.cols[i].setText(arrays.get(position)[x+i]);
						} else {
							holder.cols[i].setText("");
						}
		            }
	            }
			} else {
				for (int i = 0; i < len; i++) {
		            if (position < arrays.size() && x+i < arrays.get(position).length) {
		            	if (!codeArray.get(position).equals("")){
						    holder.cols[i].setText(arrays.get(position)[x+i]);
		            	} else {
		            		holder.cols[i].setText("");
		            	}
		            }
	            }
			}
			// A change column sits in visible cell CH_INDEX-x: red for a "-" value, green for a
			// "+" value, with white text.
			if (arrays.get(position)[CH_INDEX].startsWith("-")) {
				if ((CH_INDEX-x)>=0 && holder.cols[CH_INDEX-x]!=null){
					holder.cols[CH_INDEX-x].setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_red));
					holder.cols[CH_INDEX-x].setTextColor(Color.WHITE);
				}
			} else {
				if (arrays.get(position)[CH_INDEX].startsWith("+")) {
					if (((CH_INDEX+2)-x)>=0 && holder.cols[CH_INDEX-x]!=null){
						holder.cols[CH_INDEX-x].setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_green));
						holder.cols[CH_INDEX-x].setTextColor(Color.WHITE);
					}
				}
			}
			
			if (arrays.get(position)[CHP_INDEX].startsWith("-")) {
				if ((CH_INDEX-x)>=0 && holder.cols[CHP_INDEX-x]!=null){
					holder.cols[CHP_INDEX-x].setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_red));
					holder.cols[CHP_INDEX-x].setTextColor(Color.WHITE);
				}
			} else {
				if (arrays.get(position)[CHP_INDEX].startsWith("+")) {
					if (((CHP_INDEX+1)-x)>=0 && holder.cols[CHP_INDEX-x]!=null){
						holder.cols[CHP_INDEX-x].setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_green));
						holder.cols[CHP_INDEX-x].setTextColor(Color.WHITE);
					}
				}
			}
			// Recycled rows keep earlier colours, so every column other than a change column
			// showing a sign is reset to no background and black text.
			String chStr = arrays.get(position)[CH_INDEX], chpStr = arrays.get(position)[CHP_INDEX];
			// len limits this loop to the cells that were looked up for the current orientation.
			for (int i = 0; i < len; i++) {
				if ((i == (CH_INDEX-x) && (chStr.startsWith("-") || chStr.startsWith("+")))
						|| (i == (CHP_INDEX-x) && (chpStr.startsWith("-") || chpStr.startsWith("+"))))
					continue;
	            holder.cols[i].setBackgroundDrawable(null);
	            holder.cols[i].setTextColor(Color.BLACK);
            }
			return convertView;
		}

		/**
		 * fill each row with its saved limits, other columns empty
		 */
		private void initStringArrays(String[] alertLLs, String[] alertULs) {

			for (int i = 0; i < codeArray.size(); i++) {
				for (int j = 0; j < arrays.get(i).length; j++) {
					if (j == LL_INDEX)
						if (alertLLs != null && i < alertLLs.length && alertLLs[i] != null)
							arrays.get(i)[j] = alertLLs[i];
						else {
							arrays.get(i)[j] = "";
						}
					else if (j == UL_INDEX)
						if (alertULs != null && i < alertULs.length && alertULs[i] != null)
							arrays.get(i)[j] = alertULs[i];
						else {
							arrays.get(i)[j] = "";
						}
					else {
						arrays.get(i)[j] = "";
					}
				}
			}
		}

		/**
		 * formated the code
		 */
		public String getFormatedSyms() {
			// Every code, including the last, is followed by a comma. This is the 'x,y,z,' form
			// that getArrayFromSaved parses.
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < codeArray.size(); i++) {
				sb.append(codeArray.get(i));
				sb.append(",");
			}
			return sb.toString();
		}

		/**
		 * formated String of the column
		 */
		public String getFormatedCols(int columnIndex) {
			StringBuffer sb = new StringBuffer();
			int i = 0;
			// Rows with an empty code still write an empty field, so each column entry stays at
			// the same index as its code in the saved symbol list.
			for (i = 0; i < codeArray.size() && i < arrays.size(); i++) {
				if (codeArray.get(i).equals("")) {
					sb.append("");
					sb.append(",");
				} else {
					sb.append(arrays.get(i)[columnIndex]);
					sb.append(",");
				}
			}
			return sb.toString();
		}
	}

	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try{
			// The layout is reloaded for the new orientation and the row adapter is rebuilt from
			// preferences, so its live values are empty until the requestCache calls below refill
			// them.
			setContentView(R.layout.alert);
			DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
			width = dm.widthPixels;	 // get the x size
			
			listView = (ListView)findViewById(R.id.alert_items);
			adapter = new EfficientAdapter(this);
			listView.setAdapter(adapter);
			listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					adapter.setSelected(position);
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					adapter.setSelected(-1);
				}
			});
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					adapter.setSelected(position);
				}
			});
	
			// keep the alert history across the new layout
			ListView alertListView = (ListView)findViewById(R.id.alert_hist_items);
			// The new AlertAdapter starts with an empty list, so the old entries are copied across
			// in order to keep the history.
			ArrayList<String[]> list = new ArrayList<>();
			for (String[] array : alertAdapter.alertHistList) {
				list.add(array);
			}
	
			// Create the alert history adapter
			alertAdapter = new AlertAdapter(this);
			//add rows to adapters.
			for (int i = 0; i < list.size(); i++) {
				alertAdapter.alertHistList.add(list.get(i));
			}
			alertListView.setAdapter(alertAdapter);
	
			ImageButton _clear = (ImageButton) findViewById(R.id.clear);
			_clear.setTag("clear");
			_clear.setOnClickListener(mClickListener);
			ToggleButton _istip = (ToggleButton) findViewById(R.id.is_dlg_tip);
			_istip.setTag("istip");
			_istip.setOnClickListener(mClickListener);
			SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.PREF_NAME), Context.MODE_PRIVATE);
			String v = settings.getString(PREF_ALERT+"_istip", "1");
			_istip.setChecked(v.equals("1"));
	
			TouchableTextView colTitle1 = (TouchableTextView)findViewById(R.id.alert_tit_col1);
			TouchableTextView colTitle2 = (TouchableTextView)findViewById(R.id.alert_tit_col2);
			TouchableTextView colTitle3 = (TouchableTextView)findViewById(R.id.alert_tit_col3);
			TouchableTextView colTitle4 = (TouchableTextView)findViewById(R.id.alert_tit_col4);
			colTitle1.setIListListener(this);
			colTitle2.setIListListener(this);
			colTitle3.setIListListener(this);
			colTitle4.setIListListener(this);
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				TouchableTextView colTitle5 = (TouchableTextView)findViewById(R.id.alert_tit_col5);
				TouchableTextView colTitle6 = (TouchableTextView)findViewById(R.id.alert_tit_col6);
				colTitle5.setIListListener(this);
				colTitle6.setIListListener(this);
			}
			
			// x goes back to the first column because the new orientation shows a different number
			// of cells.
			x = 0;
			for (int i = 0; i < adapter.codeArray.size(); i++) {
				alertModel.requestCache(i);
			}
		}catch(Exception e){
			// Any failure while rebuilding is shown to the user as a toast and is not thrown.
			Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onTouchMoved(int direction) {
		// e is the offset of the last visible cell: 3 for four portrait cells, 5 for six landscape
		// cells. With six columns, portrait x can range from 0 to 2, and in landscape the bound is
		// never met, so x stays 0.
		int e = 3;
		// The flag is set for the redraw and then put back to its earlier value, so a refresh the
		// timer has pending is neither lost nor created here.
		boolean pending = isDataCome;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			e = 5;
		}
		if (direction == 1){
			if (x+e<titKey_ids.length-1){
				x ++;
				isDataCome = true;
				updateTitle();
				adapter.notifyDataSetChanged();
				isDataCome = pending;
			}
		} else if (direction == 0){
			if (x > 0){
				x --;
				isDataCome = true;
				updateTitle();
				adapter.notifyDataSetChanged();
				isDataCome = pending;
			}
		}
	}

	@Override
	public void onListTouched(int position) {
		adapter.setSelected(position);
		return;
	}

	/**
	 * The popup is anchored to the touched cell and built for that row's symbol, not for the
	 * current selection.
	 */
	@Override
	public void onLongTouched(View v, int position, int colIndex) {
    	showMenu(v, position);
	}

	/**
	 * The items use the same numeric ids as showUserPopupMenu, so switchMenuItem handles them. The
	 * go-to entries carry the symbol at pos, while edit, move and delete still act on
	 * selectedIndex.
	 */
	public void showMenu(View arg0, int pos){
    	PopupMenu popup = new PopupMenu(this, arg0);
    	popup.setOnMenuItemClickListener(popupClickWat);

		popup.inflate(R.layout.popupmenu);
		Menu menu = popup.getMenu();
		String code = adapter.getSymbol(pos);
		if (code != null && !code.equals("")) {
			Intent qt = new Intent();
			qt.putExtra("symbol", code);
			String fp = ((TQApp)getApplicationContext()).getIData().getFullpage(code.toUpperCase());
			if (fp != null && (fp.equalsIgnoreCase("hkexs.fpg") || fp.equalsIgnoreCase("hkexw.fpg"))) {
				menu.add(Menu.NONE, 0, Menu.NONE, getString(R.string.GOTO) + getString(R.string.MENU_TELE)).setIntent(qt);
				menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.GOTO) + getString(R.string.QUOTE)).setIntent(qt);
				menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.GOTO) + getString(R.string.CHART)).setIntent(qt);
			} else {
				menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.GOTO) + getString(R.string.QUOTE)).setIntent(qt);
				menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.GOTO) + getString(R.string.CHART)).setIntent(qt);
			}
		}
		
		int fontadj = getSharedPreferences("TQAndroid", 0).getInt("fontadj_port", 0);
		String strfontadd = getResources().getString(R.string.FONT_ADD);
		String strfontreduce = getResources().getString(R.string.FONT_REDUCE);
		if (fontadj > 0) {
			strfontadd += "(" + getResources().getString(R.string.CURRENT) + ":+"+ fontadj+ ")";
			strfontreduce += "(" + getResources().getString(R.string.CURRENT) + ":+"+ fontadj+ ")";
		}
		else if (fontadj < 0) {
			strfontadd += "(" + getResources().getString(R.string.CURRENT) + ":"+ fontadj+ ")";
			strfontreduce += "(" + getResources().getString(R.string.CURRENT) + ":"+ fontadj+ ")";
		}
		menu.add(Menu.NONE, 8, 8, strfontadd);
		menu.add(Menu.NONE, 9, 9, strfontreduce);
		popup.show();
	}
	/**
	 * update title when move the menu
	 */
	public void updateTitle() {
		TextView colTit1 = (TextView)findViewById(R.id.alert_tit_col1);
		TextView colTit2 = (TextView)findViewById(R.id.alert_tit_col2);
		TextView colTit3 = (TextView)findViewById(R.id.alert_tit_col3);
		TextView colTit4 = (TextView)findViewById(R.id.alert_tit_col4);
		colTit1.setText(getResources().getString(titKey_ids[x]));
		colTit2.setText(getResources().getString(titKey_ids[x+1]));
		colTit3.setText(getResources().getString(titKey_ids[x+2]));
		colTit4.setText(getResources().getString(titKey_ids[x+3]));
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			TouchableTextView colTit5 = (TouchableTextView)findViewById(R.id.alert_tit_col5);
			TouchableTextView colTit6 = (TouchableTextView)findViewById(R.id.alert_tit_col6);
			if (titKey_ids.length>4){
				colTit5.setText(getResources().getString(titKey_ids[x+4]));
			} else {
				colTit5.setText("");
			}
			if (titKey_ids.length>5){
				colTit6.setText(getResources().getString(titKey_ids[x+5]));
			} else {
				colTit6.setText("");
			}
		}
	}

	@Override
	public void connBroken() {
		super.connBroken();
		// Clearing the flag makes IOStarted send the symbol requests again once the connection is
		// back.
		alertModel.setIsRequested(false);
	}

	@Override
	public void IOStarted() {
		super.IOStarted();
		// Symbol requests are sent only once per connection; onStart and onConfigurationChanged
		// rely on the cache afterwards.
		if (alertModel.isRequested())
			return;
		for (int i = 0; i < adapter.codeArray.size(); i++) {
            String code = adapter.codeArray.get(i);
            if (code != null && !code.equals("") && !code.equals("null"))
            	alertModel.requestSym(i, code);
        }
	}

	/**
	 * A trailing "A", "B" or "s" is removed from the price before parsing, so "12.5A" is read as
	 * 12.5. An empty limit or a zero price skips the test. A row at or beyond both limits adds two
	 * entries, and a parse error is only logged.
	 */
	public void checkAlert(int row){
		try{
			double price = 0.0;
			String priceStr = adapter.arrays.get(row)[1];
			if (!priceStr.equals("")){
				if (priceStr.endsWith("A")||priceStr.endsWith("B")||priceStr.endsWith("s")){
					priceStr = priceStr.substring(0, priceStr.length()-1);
				}
				price = Double.valueOf(priceStr);
			}
			String llStr= adapter.arrays.get(row)[EfficientAdapter.LL_INDEX];
			double ll = 0.0;
			if (!llStr.equals("")){
				ll = Double.valueOf(llStr);
			}
			String ulStr= adapter.arrays.get(row)[EfficientAdapter.UL_INDEX];
			double ul = 0.0;
			if (!ulStr.equals("")){
				ul = Double.valueOf(ulStr);
			}
			if (price!= 0.0 && !llStr.equals("") && price <= ll){
				alertAdapter.updateAlertList(adapter.codeArray.get(row), priceStr, true, llStr);
			}
			if (price!= 0.0 && !ulStr.equals("") && price >= ul){
				alertAdapter.updateAlertList(adapter.codeArray.get(row), priceStr, false, ulStr);
			}
		} catch (Exception e){
			Log.e("TQAlert",e.getMessage());
		}
	}

	@Override
	public void onSymbolFail(int row, String symbol, String reason) {
		Bundle bd = new Bundle();
		bd.putInt("MessageType", 6);
		// Only the text before the first space is kept after trimming; for example, " 700 X"
		// becomes "700". It is sent to superDialogHandler as MessageType 6.
		String sym = symbol.trim();
		int index = sym.indexOf(" ");
		if (index != -1){
			sym = sym.substring(0, index);
		}
		bd.putString("Symbol", sym);
		Message msg = new Message();
		msg.setData(bd);
		superDialogHandler.sendMessage(msg);
	}

	@Override
	public void onSymbolSuccess(int row, final String sym) {
	}


	@Override
	public void updateValue(int row, int col, String msg) {
		String valu = msg;
		// An out-of-range row or column is dropped without any effect.
		if (row >= adapter.arrays.size() || col >= adapter.arrays.get(row).length)
			return;
		// In the zh_CN locale the text is passed through app.big5ToGB before it is stored.
		if (TQMisc.LOCALE.equals("zh_CN")){
			valu = app.big5ToGB(msg);
		}
		// Only the value is stored and flags are set here; the next timer tick does the check and
		// the redraw.
		adapter.arrays.get(row)[col] = valu;
		lastUpdateRow= row;
		isDataCome = true;
	}

	/**
	 * Cancelling the dialog leaves the rows and preferences unchanged.
	 */
	@Override
	public void onCancelClick() {
	}

}
