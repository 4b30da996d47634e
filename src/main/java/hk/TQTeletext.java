/*
 * Activity that shows a quote page for one symbol: the user enters a code, the shared
 * TeletextModel is asked for it, and the model calls back through the ITeleListener methods with
 * index figures, quote items, bid/ask queues, studies, warrant lists and broker or intraday data.
 * Each callback packs a type, a value and a row index into a Message for updateHandler, which runs
 * on the activity's main thread and sends it on to updateValue or to a dialog. The last successful
 * symbol and a cumulative font offset are kept in the "TQAndroid" preferences. onStart registers
 * with the model and re-requests the intent or saved symbol, and onStop and onDestroy unregister.
 * The flags isSoftKBShow, isOKPressed and isInputed are shared by the key, editor and keyboard
 * listeners and decide whether the first keystroke replaces the symbol on show.
 */
package hk;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import chart.TQChart;

import com.tq.R;
import com.tq.TQApp;

import data.IData;

import image.KeyboardLayout;

import java.util.ArrayList;
import java.util.StringTokenizer;

import misc.TQActivity;
import misc.TQMisc;

import model.ITeleListener;
import model.TeletextModel;

public class TQTeletext extends TQActivity implements ITeleListener{
	
	/**
	 * Shared model taken from TQApp in onStart and again in onStop; it stays null until onStart
	 * runs, so menu actions, IOStarted and connBroken depend on onStart having happened first.
	 */
	TeletextModel teleModel = null;
	View sub_view;
	/**
	 * Created on first use by showProcessDialog and reused after that; processHandler dismisses it
	 * when a symbol request succeeds or fails.
	 */
	ProgressDialog mProcessDialog;
	/**
	 * Built once in onCreate and filled with warrant entries by updateWarrent through
	 * updateHandler.
	 */
	WarrentPicker warrentPicker;
	EditText syminput = null;
	PopupWindow mPopupWindow;
	/**
	 * Both dialogs are created on first use from the popup menu and kept, so later openings reuse
	 * them and may be filled from the model cache instead of a new request.
	 */
	IntradayDialog intradayDialog;	
	BrokerDialog brokerDialog;
	/**
	 * Current symbol used for chart, broker and intraday requests; the request paths strip its
	 * leading zeros, and onSymbolSucess replaces it with the trimmed symbol the model reports.
	 */
	String symbol = "";
	/**
	 * Set in onCreate from the display height; when true, updateBidValue and updateAskValue remove
	 * the blanks in front of a "(" before display.
	 */
	boolean needCutBA;
	/**
	 * isSoftKBShow and isOKPressed are written by the listeners below; isInputed becomes true once
	 * a keystroke has replaced the field's text in the current editing session.
	 */
	boolean isSoftKBShow = false;
	boolean isOKPressed = false;
	boolean isInputed = false;
	/**
	 * False from onStart until onResume sets it.
	 */
	boolean isInited = false;
	
	/**
	 * Lets the first character typed replace the symbol on show instead of appending to it.
	 * Returning false hands every event on to the EditText, so its own editing still runs after
	 * this listener.
	 */
	View.OnKeyListener keyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			switch(keyCode){
				case KeyEvent.KEYCODE_DEL:
					// Delete before any other input clears the whole field instead of removing one
					// character.
					if (!isInputed){
						syminput.setText("");
					}
					break;
				case KeyEvent.KEYCODE_ENTER:
					isOKPressed = true;
					break;
				case KeyEvent.KEYCODE_BACK:
				case KeyEvent.KEYCODE_POWER:
					break;
				case KeyEvent.KEYCODE_VOLUME_UP:
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					break;
				default:
					// Relies on KEYCODE_0..KEYCODE_9 and KEYCODE_A..KEYCODE_Z each being a
					// contiguous range in KeyEvent.
					if ((keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)||
						(keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z)){
						if (!isInputed){
							isInputed = true;
							// For an ordinary key press getCharacters() is null, so the field is
							// emptied here and the EditText's own handling then inserts the typed
							// character; for example "00005" on show plus the key 7 leaves "7".
							if (event.getCharacters()!=null){
								String inputString = ""+ event.getCharacters();
								syminput.setText(inputString);
							} else {
								syminput.setText("");
							}
						}
					}
					break;
				}
			// False keeps the default key handling, which is what actually inserts the character
			// after the field has been cleared.
			return false;
		}
	};
	
	/**
	 * Attached only on API levels above 10. When the keyboard shows, the per-session flags are
	 * reset so the next keystroke replaces the field. When it hides, the field is restored to the
	 * symbol field, which drops any text the user typed but did not confirm.
	 */
	KeyboardLayout.onKybdsChangeListener keybdsListener = new KeyboardLayout.onKybdsChangeListener(){
		@Override
		public void onKeyBoardStateChange(int state) {
			switch(state){
				case -3: // soft keyboard shown
					isSoftKBShow = true;
					isOKPressed = false;
					isInputed = false;
					break;
				case -2: // soft keyboard hidden
					isSoftKBShow = false;
					syminput.setText(symbol);
					break;
			}
		}
	};
	
    /**
     * Inflates the layout, creates the warrant picker, applies the saved font offset and wires the
     * symbol field and the two buttons to the shared listeners. addTitleClickWatch must run after
     * setContentView because it looks up views in the inflated layout.
     */
    @SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.teletext);
        
        warrentPicker = new WarrentPicker(TQTeletext.this);
        
        // Build.VERSION.SDK is the API level as a string; on level 10 and below the keyboard-state
        // listener is not attached, so the show and hide resets in keybdsListener do not happen
        // there.
        if (Integer.parseInt(Build.VERSION.SDK) > 10){
            KeyboardLayout keybdLayout = (KeyboardLayout)findViewById(R.id.keyboardLayout1);
            keybdLayout.setOnkbdStateListener(keybdsListener);
        }
        
        // Exact match only: a display exactly 854 pixels tall turns bid/ask trimming on, while 800
        // or 960 leave it off.
        if (getApplicationContext().getResources().getDisplayMetrics().heightPixels == 854){
        	needCutBA = true;
        } else{
        	needCutBA = false;
        }
        
        addTitleClickWatch();
        SharedPreferences sharedPreferences = this.getSharedPreferences("TQAndroid", Context.MODE_PRIVATE);
        // The stored value is the total number of steps taken so far, for example +2 after two
        // increases; updateFontSize adds to the sizes the fresh layout has, so applying the total
        // once restores the saved size.
        int adj = sharedPreferences.getInt("fontadj_tele", 0);
        if (adj !=0)
        	updateFontSize(adj);
        
        syminput = (EditText) this.findViewById(R.id.tele_sym);
        // Tags route every click to the single mClickListener, which switches on the tag string.
        syminput.setTag("symbol");
        syminput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        syminput.setOnEditorActionListener(mEditorActionListener);
        syminput.setOnClickListener(mClickListener);
        syminput.setOnKeyListener(keyListener);
        
        Button warrbt = (Button)findViewById(R.id.warrent_bt);
        warrbt.setTag("warrent");
        warrbt.setOnClickListener(mClickListener);
        
        Button moreBt = (Button)findViewById(R.id.more_bt);
        moreBt.setTag("more");
        moreBt.setOnClickListener(mClickListener);
    }
    
    /**
     * Registers with the model, repaints from its cache and, when connected, requests the symbol
     * from the intent extra or else the saved "tele_symbol". The progress dialog and clearLast run
     * before the request so the previous symbol's values are not left on screen while the new one
     * loads.
     */
    @Override
	protected void onStart() {
    	isInited = false;
    	// The listener is added before updateUIWithCache so that anything the model sends to its
    	// listeners during the repaint can reach this activity.
    	teleModel = ((TQApp)getApplicationContext()).getTeleModel();
    	teleModel.addITeleListener(this);
		teleModel.updateUIWithCache();
		
		if (TQMisc.getLogonFlag()==TQMisc.STATE_CONNECTED){
			teleModel.requestHSI();
		}
		SharedPreferences sharedPreferences = this.getSharedPreferences("TQAndroid", Context.MODE_PRIVATE);
        // This local variable hides the field of the same name, so the field is not changed here;
        // it is set later when onSymbolSucess reports the symbol.
        String symbol = sharedPreferences.getString("tele_symbol", "").trim();
        
        String tempsym = "";
		if (this.getIntent()!=null){
			if(this.getIntent().getExtras()!=null)
			tempsym = this.getIntent().getExtras().getString("symbol");
		}
		// A non-blank intent extra wins over the saved symbol; for example an extra of " 00005 "
		// becomes "00005", and a missing or blank extra keeps the saved value.
		if (tempsym != null && !tempsym.trim().equals("")){
			symbol = tempsym.trim();
		}else if (symbol.equals("")){
			symbol = "";
		}
		if (!symbol.equals("")){
			// A leading "H" is hidden in the field only; the request still carries the full symbol
			// with just its leading zeros removed.
			if (symbol.startsWith("H"))
				syminput.setText(symbol.substring(1));
			else
				syminput.setText(symbol);
	        if (TQMisc.getLogonFlag()==TQMisc.STATE_CONNECTED){
				showProcessDialog( getResources().getString(R.string.CHART_INF_REQUEST)
									+" "+symbol);
				// Strips zeros one at a time, for example "00700" becomes "700"; "000" ends up
				// empty because the loop stops once the string no longer starts with "0".
				while (symbol.startsWith("0")){
					symbol = symbol.substring(1);
				}
				clearLast();
				teleModel.requestSymbol(symbol);
			}
		}
		// The superclass onStart runs after the request has been sent.
		super.onStart();
	}
    
	/**
	 * Unregisters so the model stops calling this activity while it is not visible; onStart adds
	 * it back.
	 */
	@Override
	protected void onStop() {
		teleModel = ((TQApp)getApplicationContext()).getTeleModel();
    	teleModel.removeITeleListener(this);
		super.onStop();
	}
    
	@Override
    protected void onRestart() {
    	super.onRestart();
    }
	
	/**
	 * Marks the activity as resumed, the end of the window that onStart opens by clearing
	 * isInited.
	 */
	@Override
    protected void onResume() {
    	super.onResume();
		isInited = true;
    }
    
    /**
     * Re-inflates the layout for the new configuration and then repeats the wiring from onCreate
     * for the keyboard listener, symbol field and buttons, since the new views carry none of the
     * old listeners or tags. No new request is sent; the values come back through
     * updateUIWithCache.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	setContentView(R.layout.teletext);
    	SharedPreferences sharedPreferences = this.getSharedPreferences("TQAndroid", Context.MODE_PRIVATE);
        int adj = sharedPreferences.getInt("fontadj_tele", 0);
        // The saved offset is applied again because the new views start at the layout's default
        // sizes.
        if (adj !=0)
        	updateFontSize(adj);
        if (Integer.parseInt(Build.VERSION.SDK) > 10){

            KeyboardLayout keybdLayout = (KeyboardLayout)findViewById(R.id.keyboardLayout1);
            keybdLayout.setOnkbdStateListener(keybdsListener);
        }
        // Unlike onStart, this path assigns the symbol field: a non-blank intent extra first, then
        // the saved symbol, and if both are empty the current value stays.
        String tempsym1 = sharedPreferences.getString("tele_symbol", "").trim();
        String tempsym1a = "";
		if (this.getIntent()!=null){
			if(this.getIntent().getExtras()!=null)
				tempsym1a = this.getIntent().getExtras().getString("symbol");
		}
        
        syminput = (EditText) this.findViewById(R.id.tele_sym);
        syminput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        syminput.setOnEditorActionListener(mEditorActionListener);
        syminput.setOnClickListener(mClickListener);
        syminput.setOnKeyListener(keyListener);
        syminput.setTag("symbol");
        
        Button warrbt = (Button)findViewById(R.id.warrent_bt);
        warrbt.setTag("warrent");
        warrbt.setOnClickListener(mClickListener);
        
        Button moreBt = (Button)findViewById(R.id.more_bt);
        moreBt.setTag("more");
        moreBt.setOnClickListener(mClickListener);
        
		if (tempsym1a != null && !tempsym1a.trim().equals("")){
			symbol = tempsym1a.trim();
		}else if (!tempsym1.equals("")){
			symbol = tempsym1;
		}
        // A leading "H" is hidden from the field here, the same as in onStart.
        if (symbol!=null && !symbol.equals("")){
        	if (symbol.startsWith("H"))
        		syminput.setText(symbol.substring(1));
        	else
        		syminput.setText(symbol);
        }
	    // Repaints the fresh views from the model cache, since everything shown before the
	    // re-inflation is gone.
	    teleModel.updateUIWithCache();
    }
    
    @Override
    protected String getPageTitle(){
    	return getResources().getString(R.string.MENU_TELE);
	}
    
    @Override
    protected void onDestroy() {
    	TeletextModel teleModel = ((TQApp)getApplicationContext()).getTeleModel();
    	teleModel.removeITeleListener(this);
        super.onDestroy();
    }
    
    /**
     * Clears the model's "already requested" flags so the next IOStarted asks for the index
     * figures and the symbol again.
     */
    @Override
    public void connBroken(){
    	super.connBroken();
    	teleModel.setIsHSIRequested(false);
    	teleModel.setSymRequested(false);
    }
    
    /**
     * Runs when connection I/O starts and re-sends whatever the model has not yet requested. It
     * uses the saved "tele_symbol", not the symbol field. The progress dialog is posted through
     * dialogHandler so it is shown on the main thread that owns the handler.
     */
    @Override
    public void IOStarted(){
    	super.IOStarted();
    	if (!teleModel.isHSIRequested()){
    		teleModel.requestHSI();
    	}
    	if (!teleModel.isSymRequested()){
    		SharedPreferences sharedPreferences = this.getSharedPreferences("TQAndroid", Context.MODE_PRIVATE);
    		String lastsym = sharedPreferences.getString("tele_symbol", "").trim();
    		if (lastsym != null && !lastsym.equals("")){
    			Bundle b = new Bundle();
                b.putString("title", getResources().getString(R.string.CHART_INF_REQUEST)+" "+lastsym);
                Message msg = new Message();
                msg.setData(b);
                dialogHandler.sendMessage(msg);
				// Leading zeros are stripped only for the request, for example "0005" is sent as
				// "5"; the dialog title keeps the saved form.
				while (lastsym.startsWith("0")){
					lastsym = lastsym.substring(1);
				}
				teleModel.requestSymbol(lastsym);
    		}
    	}
    }

	/**
	 * Keeps one dialog for the activity's lifetime and only changes its title between requests; it
	 * is cancelable, so the user can close it before a reply arrives.
	 */
	public void showProcessDialog(String title){
		if (mProcessDialog == null){
			mProcessDialog = new ProgressDialog(TQTeletext.this); 
			mProcessDialog.setCancelable(true);
		}
		mProcessDialog.setTitle(title);
		mProcessDialog.show();
	}
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
	/**
	 * A single placeholder item makes the system menu open at all; onMenuOpened then shows the
	 * real choices as a PopupMenu.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
	    menu.add("menu");
		return super.onCreateOptionsMenu(menu);

    }
	
	/**
	 * Builds the same popup as the "more" button: the inflated teletextmenu items plus chart (0),
	 * font up (2), font down (3), login (5, only when not connected) and back (4). Returning false
	 * stops the system menu from opening, so only the popup appears.
	 */
	@Override
    public boolean onMenuOpened(int featureId, Menu menu) {
    	PopupMenu popup = new PopupMenu(TQTeletext.this, findViewById(R.id.more_bt));
        popup.getMenuInflater().inflate(R.menu.teletextmenu, popup.getMenu());
        Menu popupMenu = popup.getMenu();
        popupMenu.add(0, 0, 0, getString(R.string.GOTO)+getString(R.string.CHART));
        
        SharedPreferences sharedPreferences = this.getSharedPreferences("TQAndroid", Context.MODE_PRIVATE);
        int adj = sharedPreferences.getInt("fontadj_tele", 0);
        String enStr = getResources().getString(R.string.FONT_ADD);
        String tcStr = getResources().getString(R.string.FONT_REDUCE);
        // The "+" is written by hand because Java prints a positive int without a sign: an offset
        // of 2 shows "(CURRENT:+2)", -1 shows "(CURRENT:-1)", and 0 adds no suffix.
        if (adj>0){
        	enStr += "("+getResources().getString(R.string.CURRENT)+":+"+adj+")";
        	tcStr += "("+getResources().getString(R.string.CURRENT)+":+"+adj+")";
        }else if (adj<0){
        	enStr += "("+getResources().getString(R.string.CURRENT)+":"+adj+")";
        	tcStr += "("+getResources().getString(R.string.CURRENT)+":"+adj+")";
        }
        popupMenu.add(0, 2, 2, enStr);
        popupMenu.add(0, 3, 3, tcStr);
        if (TQMisc.getLogonFlag()==TQMisc.STATE_NOT_CONNECT)
        	popupMenu.add(0, 5, 5, this.getString(R.string.LOGIN));
        popupMenu.add(0, 4, 4, R.string.BACK);
        
        popup.setOnMenuItemClickListener(popupClickWat);
        
        popup.show();
		return false;
    }
	
    /**
     * Rebuilt on every opening so the font labels show the current stored offset and the login
     * item follows the current connection state.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	menu.clear();
        menu.add(0, 0, 0, getString(R.string.GOTO)+getString(R.string.CHART));
        menu.add(0, 4, 4, R.string.BACK);
        SharedPreferences sharedPreferences = this.getSharedPreferences("TQAndroid", Context.MODE_PRIVATE);
        int adj = sharedPreferences.getInt("fontadj_tele", 0);
        String enStr = getResources().getString(R.string.FONT_ADD);
        String tcStr = getResources().getString(R.string.FONT_REDUCE);
        
        if (adj>0){
        	enStr += "("+getResources().getString(R.string.CURRENT)+":+"+adj+")";
        	tcStr += "("+getResources().getString(R.string.CURRENT)+":+"+adj+")";
        }else if (adj<0){
        	enStr += "("+getResources().getString(R.string.CURRENT)+":"+adj+")";
        	tcStr += "("+getResources().getString(R.string.CURRENT)+":"+adj+")";
        }
        menu.add(0, 2, 2, enStr);
        menu.add(0, 3, 3, tcStr);
        
        if (TQMisc.getLogonFlag()==TQMisc.STATE_NOT_CONNECT)
        	menu.add(0, 5, 5, this.getString(R.string.LOGIN));
        return super.onPrepareOptionsMenu(menu);
    }
	
    /**
     * Handles the system menu items by id. Font steps store the new total and apply a single step
     * to the sizes already on screen, so the stored total and the shown sizes stay in step.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	super.onOptionsItemSelected(item);
        switch(item.getItemId())
        {
            case 0:
            	Intent i = new Intent();
            	i.setClass(this, TQChart.class);
                Bundle b = new Bundle();
                // With no current symbol the chart is not opened, but true is still returned so
                // the selection counts as handled.
                if (symbol==null || symbol.equals(""))
                	return true;
                b.putString("symbol", symbol);
                i.putExtras(b);
                // The chart activity is started with FLAG_ACTIVITY_NEW_TASK and receives the
                // symbol field as its "symbol" extra.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            startActivity(i);
                break;
            case 1:
            	finish();
        		break;
        	case 2:
        		SharedPreferences sharedPreferences = this.getSharedPreferences("TQAndroid", Context.MODE_PRIVATE);
        		int adj = sharedPreferences.getInt("fontadj_tele", 0);
        		SharedPreferences.Editor editor = sharedPreferences.edit();
        		// For example a stored 1 becomes 2, and each text grows by one scaled pixel on top
        		// of its present size.
        		editor.putInt("fontadj_tele", adj+1);
    			editor.commit();
        		updateFontSize(1);
        		break;
        	case 3:
        		sharedPreferences = this.getSharedPreferences("TQAndroid", Context.MODE_PRIVATE);
        		adj = sharedPreferences.getInt("fontadj_tele", 0);
        		editor = sharedPreferences.edit();
        		editor.putInt("fontadj_tele", adj-1);
    			editor.commit();
        		updateFontSize(-1);
    			break;
        	case 4:
        		showLogin();
        		break;
        }
        return true;
    }
    
    /**
     * Tags the views of the two index rows with the group names "hsi" and "hsic1" and routes their
     * clicks to mClickListener.
     */
    private void addTitleClickWatch(){
        TextView mTb = (TextView) this.findViewById(R.id.tele_hsi_lab);
        mTb.setTag("hsi");
        mTb.setOnClickListener(mClickListener);
        mTb = (TextView) this.findViewById(R.id.tele_hsi);
        mTb.setTag("hsi");
        mTb.setOnClickListener(mClickListener);
        mTb = (TextView) this.findViewById(R.id.tele_hsi_ch);
        mTb.setTag("hsi");
        mTb.setOnClickListener(mClickListener);
        mTb = (TextView) this.findViewById(R.id.tele_hsi_to_lab);
        mTb.setTag("hsi");
        mTb.setOnClickListener(mClickListener);
        mTb = (TextView) this.findViewById(R.id.tele_hsi_to);
        mTb.setTag("hsi");
        mTb.setOnClickListener(mClickListener);
        
        mTb = (TextView) this.findViewById(R.id.tele_hsic1_lab);
        mTb.setTag("hsic1");
        mTb.setOnClickListener(mClickListener);
        mTb = (TextView) this.findViewById(R.id.tele_hsic1);
        mTb.setTag("hsic1");
        mTb.setOnClickListener(mClickListener);
        mTb = (TextView) this.findViewById(R.id.tele_hsic1_ch);
        mTb.setTag("hsic1");
        mTb.setOnClickListener(mClickListener);
        mTb = (TextView) this.findViewById(R.id.tele_hsic1_v_lab);
        mTb.setTag("hsic1");
        mTb.setOnClickListener(mClickListener);
        mTb = (TextView) this.findViewById(R.id.tele_hsic1_v);
        mTb.setTag("hsic1");
        mTb.setOnClickListener(mClickListener);
        mTb = (TextView) this.findViewById(R.id.tele_oint_lab);
        mTb.setTag("hsic1");
        mTb.setOnClickListener(mClickListener);
        mTb = (TextView) this.findViewById(R.id.tele_oint);
        mTb.setTag("hsic1");
        mTb.setOnClickListener(mClickListener);    
    }
    
    /**
     * Dispatches on the clicked view's tag; a view without a tag is ignored.
     */
    View.OnClickListener mClickListener = new View.OnClickListener(){
    	@Override
    	public void onClick(View v) { 
    		String type = (String)v.getTag();
    		if (type!=null){
    			if (type.equals("symbol")){
        			EditText et = (EditText)findViewById(R.id.tele_sym);
        			int version = Integer.parseInt(Build.VERSION.SDK);
        			if (et!=null){
        				// On API levels above 10 a tap clears the field; on older levels it
        				// selects all of the text so the next keystroke overwrites it.
        				if(version > 10)
        					et.setText("");
        				else
        					et.selectAll();
        			}
        		} else if (type.equals("warrent")){
        			warrentPicker.show();
        		} else if (type.equals("more")){
        		    // Builds the same popup as onMenuOpened, anchored on the "more" button and
        		    // handled by popupClickWat.
        		    PopupMenu popup = new PopupMenu(TQTeletext.this, findViewById(R.id.more_bt));
        	        popup.getMenuInflater().inflate(R.menu.teletextmenu, popup.getMenu());
        	        Menu menu = popup.getMenu();
        	        menu.add(0, 0, 0, getString(R.string.GOTO)+getString(R.string.CHART));
        	        
        	        SharedPreferences sharedPreferences = TQTeletext.this.getSharedPreferences("TQAndroid", Context.MODE_PRIVATE);
        	        int adj = sharedPreferences.getInt("fontadj_tele", 0);
        	        String enStr = getResources().getString(R.string.FONT_ADD);
        	        String tcStr = getResources().getString(R.string.FONT_REDUCE);
        	        if (adj>0){
        	        	enStr += "("+getResources().getString(R.string.CURRENT)+":+"+adj+")";
        	        	tcStr += "("+getResources().getString(R.string.CURRENT)+":+"+adj+")";
        	        }else if (adj<0){
        	        	enStr += "("+getResources().getString(R.string.CURRENT)+":"+adj+")";
        	        	tcStr += "("+getResources().getString(R.string.CURRENT)+":"+adj+")";
        	        }
        	        menu.add(0, 2, 2, enStr);
        	        menu.add(0, 3, 3, tcStr);
        	        if (TQMisc.getLogonFlag()==TQMisc.STATE_NOT_CONNECT)
        	        	menu.add(0, 5, 5, TQTeletext.this.getString(R.string.LOGIN));
        	        menu.add(0, 4, 4, R.string.BACK);
        	        
        	        popup.setOnMenuItemClickListener(popupClickWat);
        	        
        	        popup.show();
        		}	
    		}

        }
    };
    
    /**
     * Handles the popup items. The current name shown in tele_name is used in the broker and
     * intraday dialog titles. Chart, font, back and login items repeat the system menu's handling.
     */
    PopupMenu.OnMenuItemClickListener popupClickWat = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
        	String text="";
        	TextView n = (TextView)findViewById(R.id.tele_name);
            text = n.getText().toString();
            switch (item.getItemId()) {
                case R.id.item_broker:
                		// The dialog is shown before the request or the cache replay because
                		// updateBrokerBid and updateBrokerAsk drop values unless brokerDialog is
                		// showing.
                		if (brokerDialog== null){
	                		brokerDialog = new BrokerDialog(TQTeletext.this);
	                		brokerDialog.setTitle(text +" "+ getResources().getString(R.string.BROKER));
	            			brokerDialog.show();
	                		teleModel.requestBroker(symbol);
                		}else{
                			brokerDialog.setTitle(text +" "+ getResources().getString(R.string.BROKER));
                			brokerDialog.show();
                			// If the model already holds broker data it is replayed from the cache
                			// for both sides instead of being requested again.
                			if (!teleModel.isBrokerRequested())
                				teleModel.requestBroker(symbol);
                			else{
                				teleModel.updateUIWithCache("BrokerBid");
	            				teleModel.updateUIWithCache("BrokerAsk");
                			}
                		}
                    break;  
                case R.id.item_background:
                	// Uses the raw text in the field, not the symbol field, so text that was typed
                	// but not confirmed is what gets registered; an empty field sends nothing.
                	String profile = syminput.getText().toString().trim();
                	if(!profile.equals("")) 
                		teleModel.registerProfile(profile);
                	break;
	           	case R.id.item_intraday:
            		// The dialog is created before requestIntraday because updateIntradayList
            		// drops the list while intradayDialog is null.
            		if (intradayDialog== null){
	            		intradayDialog = new IntradayDialog(TQTeletext.this);
	            		teleModel.requestIntraday(symbol);
		        		setProgressBarIndeterminateVisibility(true);
	            	}else{
	            		// preShow runs before any new request or cache replay so the reused dialog
	            		// is prepared before values arrive.
	            		intradayDialog.preShow();
	            		if (!teleModel.isIntradayRequested()){
				  			teleModel.requestIntraday(symbol);
							setProgressBarIndeterminateVisibility(true);
	            		}else{
	            			teleModel.updateUIWithCache("IntradayList");
	            		}
	            	}
            		intradayDialog.setTitle(text +" "+ getResources().getString(R.string.INTRADAY));
					intradayDialog.show();
	
		        	break;
                case 0:
                	Intent i = new Intent();
                	i.setClass(TQTeletext.this, TQChart.class);
                    Bundle b = new Bundle();
                    // Like the system menu, an empty symbol leaves the chart closed and the item
                    // still counts as handled.
                    if (symbol==null || symbol.equals(""))
                    	return true;
                    b.putString("symbol", symbol);
                    i.putExtras(b);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	            startActivity(i);
                	break;
                case 4:
                	finish();
            		break;
            	case 2:
            		SharedPreferences sharedPreferences = TQTeletext.this.getSharedPreferences("TQAndroid", Context.MODE_PRIVATE);
            		int adj = sharedPreferences.getInt("fontadj_tele", 0);
            		SharedPreferences.Editor editor = sharedPreferences.edit();
            		editor.putInt("fontadj_tele", adj+1);
        			editor.commit();
            		updateFontSize(1);
            		break;
            	case 3:
            		sharedPreferences = TQTeletext.this.getSharedPreferences("TQAndroid", Context.MODE_PRIVATE);
            		adj = sharedPreferences.getInt("fontadj_tele", 0);
            		editor = sharedPreferences.edit();
            		editor.putInt("fontadj_tele", adj-1);
        			editor.commit();
            		updateFontSize(-1);
        			break;
            	case 5:
            		showLogin();
            		break;
            }
        	return true;
			
        }
    };
    
   
	/**
	 * Confirms the symbol when the IME Done action fires or Enter is pressed. When connected, it
	 * hides the keyboard, shows the progress dialog, strips leading zeros and requests the code,
	 * then stores the stripped code as the symbol. When not connected, tipNotConnect runs and the
	 * symbol is unchanged.
	 */
	TextView.OnEditorActionListener mEditorActionListener = new TextView.OnEditorActionListener (){
		@Override
		public boolean onEditorAction(TextView v, int keyCode, KeyEvent event) {
			if (keyCode == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
				{
				isOKPressed = true;
				String code = v.getText().toString().trim();
				// An empty code only sets isOKPressed; nothing is requested.
				if (!code.equals("")){
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                	if (TQMisc.getLogonFlag()==TQMisc.STATE_CONNECTED){
    					showProcessDialog( getResources().getString(R.string.CHART_INF_REQUEST)+" "+code);
						// For example "00005" is requested as "5" and stored as "5" until
						// onSymbolSucess replaces it.
						while (code.startsWith("0")){
							code = code.substring(1);
						}
        				teleModel.requestSymbol(code);
        				TQTeletext.this.symbol = code;
                	}else{
                		tipNotConnect();
                	}
				}
				
				}
			else
			{
				// Any other editor action counts as input, so the next keystroke no longer clears
				// the field.
				isInputed = true;
			}
				// False lets the TextView carry out its default handling of the action as well.
				return false;	
		}
	};
    
	/**
	 * Model callback after a symbol loads. It looks up the symbol's full-page name through idata;
	 * the exact name "hkexw.fpg" selects the warrant captions (what 1), and any other name,
	 * including null, selects the stock captions (what 0). The label switch and the dialog
	 * dismissal go through handlers because they touch views.
	 */
	@Override
	public void onSymbolSucess(String symbol){
		this.symbol = symbol.trim();
		String picture = idata.getFullpage(this.symbol);
		Message msg = new Message();
		if (picture!=null && picture.equals("hkexw.fpg")){ 
			msg.what = 1;
		}else
			msg.what = 0;
		switchHandler.sendMessage(msg);
		
		SharedPreferences sharedPreferences = this.getSharedPreferences("TQAndroid", Context.MODE_PRIVATE);
		// Saves only a non-empty symbol, so onStart and IOStarted can request it again later.
		if (!this.symbol.equals("")){
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("tele_symbol", this.symbol);
			editor.commit();
		}
		
		// Dismisses the progress dialog through processHandler.
		msg = new Message();
		msg.what = 0;
		processHandler.sendMessage(msg);
		
		// Dialogs still open from the previous symbol are asked to fetch the new one unless the
		// model reports the data as already requested.
		if (brokerDialog!=null && brokerDialog.isShowing()){
			if (!teleModel.isBrokerRequested()){
				teleModel.requestBroker(this.symbol);
			}
		}
		if (intradayDialog!=null && intradayDialog.isShowing()){
			if (!teleModel.isIntradayRequested()){
				teleModel.requestIntraday(this.symbol);
			}
		}
		
	}
	
	/**
	 * Model callback when a symbol cannot be loaded: hands a type-6 message to the inherited
	 * superDialogHandler and dismisses the progress dialog.
	 */
	@Override
	public void onSymbolFail(String symbol, String errmg){
		Bundle b = new Bundle();
        b.putInt("MessageType", 6);
        symbol = symbol.trim();
        // Only the part before the first space is reported, for example " 1234 XYZ " becomes
        // "1234".
        int index = symbol.indexOf(" ");
        if (index!=-1){
        	symbol = symbol.substring(0, index);
        }
    	b.putString("Symbol", symbol);
    	Message msg = new Message();
        msg.setData(b);
		superDialogHandler.sendMessage(msg);
		
		// processHandler ignores what, so this 1 closes the dialog the same way the 0 from
		// onSymbolSucess does.
		msg = new Message();
		msg.what = 1;
		processHandler.sendMessage(msg);
	}
	
	/**
	 * Switches the captions on the main thread; what 1 selects the warrant set and any other value
	 * selects the stock set.
	 */
	private Handler switchHandler = new Handler(){
	    @Override
	    public void handleMessage(Message msg) {
	        if (msg.what == 1){
	        	switchStockWarrentLab(true);
	        }else{
	        	switchStockWarrentLab(false);
	        }
	    }
	};
	
	/**
	 * Central dispatcher for the value callbacks. Bundle "type" chooses the target, msg.what
	 * carries the row index, and "value" holds either a String or an ArrayList<String>, depending
	 * on the type.
	 */
	private Handler updateHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
        	// type must not be null; every sender in this class that posts to this handler sets
        	// it.
        	String type = msg.getData().getString("type");
        	int index= msg.what;
        	if (type.equals("HSI")||type.equals("HFI")){
	        	String value = msg.getData().getString("value");
	        	updateValue(type, value, index);
        	}else if (type.equals("Intraday")){
        		String value = msg.getData().getString("value");
        		intradayDialog.updateIntradayValue(value);
        	}
        	// List types go to their dialog or picker; Name, Item, Bid, Ask, Intra, Hkex and Study
        	// reach updateValue through the final else.
        	if (type.equals("IntradayList")){
        		ArrayList<String> value = msg.getData().getStringArrayList("value");
        		intradayDialog.updateIntradayList(value);
        	}else if (type.equals("Warr")){
        		ArrayList<String> value = msg.getData().getStringArrayList("value");
        		warrentPicker.updateWarrList(value);
        	}else if (type.equals("BrokerBid")){
	        	String value = msg.getData().getString("value");
	        	brokerDialog.updateBid(index, value);
	        }else if (type.equals("BrokerAsk")){
	        	String value = msg.getData().getString("value");
	        	brokerDialog.updateAsk(index, value);
	        }else{
	        	String value = msg.getData().getString("value");
	        	updateValue(type, value, index);
	        }
        	
        	super.handleMessage(msg);
        }
    };
    
    /**
     * Closes the progress dialog if it is open; msg.what is not read, so success and failure are
     * handled the same way.
     */
    private Handler processHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
        	if (mProcessDialog!=null && mProcessDialog.isShowing()){
        		mProcessDialog.dismiss();
        	}
        	super.handleMessage(msg);
        }
    };
    
    /**
     * Shows the progress dialog with the title carried in the bundle, so callers on other threads
     * can open it on the main thread.
     */
    private Handler dialogHandler = new Handler(){
    	  @Override
    	  public void handleMessage(Message msg) {
          if(msg != null && msg.getData() != null){
        	  String title = msg.getData().getString("title");
        	  showProcessDialog(title);        
          } 
          super.handleMessage(msg);
    	  }
    };
    
    /**
     * Adds sizeadj to the text size of each value and caption field. The loop counts must match
     * the index branches in the helpers, for example 17 base fields numbered 0 to 16 and 11 bid or
     * ask rows 0 to 10; an index with no branch leaves the view null and is skipped.
     */
    public void updateFontSize(int sizeadj){
    	for (int i=0;i<17;i++){
    		updateFontSize_base(sizeadj, i);
		}
		
		for (int i=0;i<17;i++){
			updateFontSize_baseLab(sizeadj, i);
		}
		
		for (int i=0;i<10;i++){
			updateFontSize_study(sizeadj, i);
		}
		
		for (int i=0;i<10;i++){
			updateFontSize_studyLab(sizeadj, i);
		}
		
		for (int i=0;i<11;i++){
			updateFontSize_bid(sizeadj, i);
			updateFontSize_ask(sizeadj, i);
		}
		for (int i=0;i<4;i++){
			updateFontSize_intra(sizeadj, i);
		}
		for (int i=0;i<2;i++){
			updateFontSize_hkex(sizeadj, i);
		}
    }
    
    /**
     * getTextSize() returns pixels, and dividing by scaledDensity turns it into scaled pixels, the
     * unit setTextSize(float) expects. For example 30px at scaledDensity 2.0 is 15, plus 1 gives
     * 16, which shows as 32px. Each helper below does the same conversion on its own set of views.
     */
    private void updateFontSize_hkex(int sizeadj, int index) {
    	TextView desc = null;
		if (index == 0){
			desc = (TextView)this.findViewById(R.id.tele_hkex1);
			
		} else if (index == 1){
			desc = (TextView)this.findViewById(R.id.tele_hkex2);
			
		} 
		if (desc!=null){
			float size = desc.getTextSize();
			desc.setTextSize(size/getApplicationContext().getResources().getDisplayMetrics().scaledDensity + sizeadj);
		 }
	}

	/**
	 * Covers the 17 quote value fields that updateValue fills for type "Item", in the same index
	 * order.
	 */
	private void updateFontSize_base(int sizeadj, int index){
		TextView desc = null;
		if (index == 0){
			desc = (TextView)this.findViewById(R.id.tele_last);
		} else if (index == 1){
			desc = (TextView)this.findViewById(R.id.tele_ch);
		} else if (index == 2){
			desc = (TextView)this.findViewById(R.id.tele_ch_per);
		} else if (index == 3){
			desc = (TextView)this.findViewById(R.id.tele_high);
		} else if (index == 4){
			desc = (TextView)this.findViewById(R.id.tele_low);
		} else if (index == 5){
			desc = (TextView)this.findViewById(R.id.tele_open);
		} else if(index == 6){
			desc = (TextView)this.findViewById(R.id.tele_pclose);
		} else if(index == 7){
			desc = (TextView)this.findViewById(R.id.tele_volume);
		} else if(index == 8){
			desc = (TextView)this.findViewById(R.id.tele_turnover);
		} else if(index == 9){
			desc = (TextView)this.findViewById(R.id.tele_unit);
		} else if(index == 10){
			desc = (TextView)this.findViewById(R.id.tele_currency);
		} else if(index == 11){
			desc = (TextView)this.findViewById(R.id.tele_per);
		} else if(index == 12){
			desc = (TextView)this.findViewById(R.id.tele_y);
		} else if(index == 13){
			desc = (TextView)this.findViewById(R.id.tele_eps);
		} else if(index == 14){
			desc = (TextView)this.findViewById(R.id.tele_dps);
		} else if(index == 15){
			desc = (TextView)this.findViewById(R.id.tele_bid);
		} else if(index == 16){
			desc = (TextView)this.findViewById(R.id.tele_ask);
		}
		if (desc!=null){
			float size = desc.getTextSize();
			desc.setTextSize(size/getApplicationContext().getResources().getDisplayMetrics().scaledDensity + sizeadj);
		 }
	}

	/**
	 * Captions for the same 17 quote rows; the per, y, eps and dps captions are also the ones
	 * switchStockWarrentLab relabels.
	 */
	private void updateFontSize_baseLab(int sizeadj, int index){
		TextView desc = null;
		if (index == 0){
			desc = (TextView)this.findViewById(R.id.tele_last_lab);
		} else if (index == 1){
			desc = (TextView)this.findViewById(R.id.tele_ch_lab);
		} else if (index == 2){
			desc = (TextView)this.findViewById(R.id.tele_ch_per_lab);
		} else if (index == 3){
			desc = (TextView)this.findViewById(R.id.tele_high_lab);
		} else if (index == 4){
			desc = (TextView)this.findViewById(R.id.tele_low_lab);
		} else if (index == 5){
			desc = (TextView)this.findViewById(R.id.tele_open_lab);
		} else if(index == 6){
			desc = (TextView)this.findViewById(R.id.tele_pclose_lab);
		} else if(index == 7){
			desc = (TextView)this.findViewById(R.id.tele_volume_lab);
		} else if(index == 8){
			desc = (TextView)this.findViewById(R.id.tele_turnover_lab);
		} else if(index == 9){
			desc = (TextView)this.findViewById(R.id.tele_unit_lab);
		} else if(index == 10){
			desc = (TextView)this.findViewById(R.id.tele_currency_lab);
		} else if(index == 11){
			desc = (TextView)this.findViewById(R.id.tele_per_lab);
		} else if(index == 12){
			desc = (TextView)this.findViewById(R.id.tele_y_lab);
		} else if(index == 13){
			desc = (TextView)this.findViewById(R.id.tele_eps_lab);
		} else if(index == 14){
			desc = (TextView)this.findViewById(R.id.tele_dps_lab);
		} else if(index == 15){
			desc = (TextView)this.findViewById(R.id.tele_bid_lab);
		} else if(index == 16){
			desc = (TextView)this.findViewById(R.id.tele_ask_lab);
		}
		if (desc!=null){
			float size = desc.getTextSize();
			desc.setTextSize(size/getApplicationContext().getResources().getDisplayMetrics().scaledDensity + sizeadj);
		 }
	}
	
	/**
	 * Bid rows 0 to 9 plus the bid difference field at index 10, matching updateValue's "Bid"
	 * branch.
	 */
	private void updateFontSize_bid(int sizeadj, int index){
		TextView desc = null;
		if (index == 0){
			desc = (TextView)this.findViewById(R.id.tele_bid1);
		} else if (index == 1){
			desc = (TextView)this.findViewById(R.id.tele_bid2);
		} else if (index == 2){
			desc = (TextView)this.findViewById(R.id.tele_bid3);
		} else if (index == 3){
			desc = (TextView)this.findViewById(R.id.tele_bid4);
		} else if (index == 4){
			desc = (TextView)this.findViewById(R.id.tele_bid5);
		} else if (index == 5){
			desc = (TextView)this.findViewById(R.id.tele_bid6);
		} else if(index == 6){
			desc = (TextView)this.findViewById(R.id.tele_bid7);
		} else if(index == 7){
			desc = (TextView)this.findViewById(R.id.tele_bid8);
		} else if(index == 8){
			desc = (TextView)this.findViewById(R.id.tele_bid9);
		} else if(index == 9){
			desc = (TextView)this.findViewById(R.id.tele_bid10);
		} else if(index == 10){
			desc = (TextView)this.findViewById(R.id.tele_biddiff);
		}
		if (desc!=null){
			float size = desc.getTextSize();
			desc.setTextSize(size/getApplicationContext().getResources().getDisplayMetrics().scaledDensity + sizeadj);
		 }
	}
	
	/**
	 * Ask rows 0 to 9 plus the ask difference field at index 10, matching updateValue's "Ask"
	 * branch.
	 */
	private void updateFontSize_ask(int sizeadj, int index){
		TextView desc = null;
		if (index == 0){
			desc = (TextView)this.findViewById(R.id.tele_ask1);
		} else if (index == 1){
			desc = (TextView)this.findViewById(R.id.tele_ask2);
		} else if (index == 2){
			desc = (TextView)this.findViewById(R.id.tele_ask3);
		} else if (index == 3){
			desc = (TextView)this.findViewById(R.id.tele_ask4);
		} else if (index == 4){
			desc = (TextView)this.findViewById(R.id.tele_ask5);
		} else if (index == 5){
			desc = (TextView)this.findViewById(R.id.tele_ask6);
		} else if(index == 6){
			desc = (TextView)this.findViewById(R.id.tele_ask7);
		} else if(index == 7){
			desc = (TextView)this.findViewById(R.id.tele_ask8);
		} else if(index == 8){
			desc = (TextView)this.findViewById(R.id.tele_ask9);
		} else if(index == 9){
			desc = (TextView)this.findViewById(R.id.tele_ask10);
		} else if(index == 10){
			desc = (TextView)this.findViewById(R.id.tele_askdiff);
		}
		if (desc!=null){
			float size = desc.getTextSize();
			desc.setTextSize(size/getApplicationContext().getResources().getDisplayMetrics().scaledDensity + sizeadj);
		 }
	}
    
	/**
	 * The four fields filled by updateValue for type "Intra".
	 */
	private void updateFontSize_intra(int sizeadj, int index){
		TextView desc = null;
		if (index == 0){
			desc = (TextView) findViewById(R.id.tele_intra1);
		} else if (index == 1){
			desc = (TextView) findViewById(R.id.tele_intra2);
		} else if (index == 2){
			desc = (TextView) findViewById(R.id.tele_intra3);
		} else if (index == 3){
			desc = (TextView) findViewById(R.id.tele_intra4);
		}
		if (desc!=null){
			float size = desc.getTextSize();
			desc.setTextSize(size/getApplicationContext().getResources().getDisplayMetrics().scaledDensity + sizeadj);
		 }
	}
	
	/**
	 * Study values 0 to 9; the same index order is used by updateValue for type "Study".
	 */
	private void updateFontSize_study(int sizeadj, int index){
		TextView desc = null;
		if (index == 0){
			desc = (TextView) findViewById(R.id.tele_sma10);
		} else if (index == 1){
			desc = (TextView) findViewById(R.id.tele_sma50);
		} else if (index == 2){
			desc = (TextView) findViewById(R.id.tele_rsi9);
		} else if (index == 3){
			desc = (TextView) findViewById(R.id.tele_rsi18);
		} else if (index == 4){
			desc = (TextView) findViewById(R.id.tele_sar14);
		} else if (index == 5){
			desc = (TextView) findViewById(R.id.tele_abv);
		} else if (index == 6){
			desc = (TextView) findViewById(R.id.tele_abt);
		} else if (index == 7){
			desc = (TextView) findViewById(R.id.tele_52w);
		} else if (index == 8){
			desc = (TextView) findViewById(R.id.tele_ts);
		} else if (index == 9){
			desc = (TextView) findViewById(R.id.tele_kd955);
		} 
		if (desc!=null){
			float size = desc.getTextSize();
			desc.setTextSize(size/getApplicationContext().getResources().getDisplayMetrics().scaledDensity + sizeadj);
		 }
	}
	/**
	 * Captions for the ten study values, in the same index order.
	 */
	private void updateFontSize_studyLab(int sizeadj, int index){
		TextView desc = null;
		if (index == 0){
			desc = (TextView) findViewById(R.id.tele_sma10_lab);
		} else if (index == 1){
			desc = (TextView) findViewById(R.id.tele_sma50_lab);
		} else if (index == 2){
			desc = (TextView) findViewById(R.id.tele_rsi9_lab);
		} else if (index == 3){
			desc = (TextView) findViewById(R.id.tele_rsi18_lab);
		} else if (index == 4){
			desc = (TextView) findViewById(R.id.tele_sar14_lab);
		} else if (index == 5){
			desc = (TextView) findViewById(R.id.tele_abv_lab);
		} else if (index == 6){
			desc = (TextView) findViewById(R.id.tele_abt_lab);
		} else if (index == 7){
			desc = (TextView) findViewById(R.id.tele_52w_lab);
		} else if (index == 8){
			desc = (TextView) findViewById(R.id.tele_ts_lab);
		} else if (index == 9){
			desc = (TextView) findViewById(R.id.tele_kd955_lab);
		} 
		if (desc!=null){
			float size = desc.getTextSize();
			desc.setTextSize(size/getApplicationContext().getResources().getDisplayMetrics().scaledDensity + sizeadj);
		 }
	}
	
    /**
     * Swaps eight captions between the stock set and the warrant set. It touches views, so
     * callbacks reach it through switchHandler.
     */
    public void switchStockWarrentLab(boolean isWarrent){
    	TextView per_lab = (TextView)findViewById(R.id.tele_per_lab);
    	TextView y_lab = (TextView)findViewById(R.id.tele_y_lab);
    	TextView eps_lab = (TextView)findViewById(R.id.tele_eps_lab);
    	TextView dps_lab = (TextView)findViewById(R.id.tele_dps_lab);
    	TextView ts_lab = (TextView)findViewById(R.id.tele_ts_lab);
    	TextView div_lab = (TextView)findViewById(R.id.tele_curr_div_lab);
    	TextView date_lab = (TextView)findViewById(R.id.tele_ex_date_lab);
    	TextView pay_lab = (TextView)findViewById(R.id.tele_pay_date_lab);
    	
    	if (isWarrent){
    		per_lab.setText(R.string.TELE_PER_W);
    		y_lab.setText(R.string.TELE_Y_W);
    		eps_lab.setText(R.string.TELE_EPS_W);
    		dps_lab.setText(R.string.TELE_DPS_W);
    		ts_lab.setText(R.string.TELE_ED);
    		div_lab.setText(R.string.TELE_TIME_MAT);
    		date_lab.setText(R.string.TELE_BREAK_EVEN);
    		pay_lab.setText(R.string.TELE_MONEYNESS);
    	}else{
    		per_lab.setText(R.string.TELE_PER);
    		y_lab.setText(R.string.TELE_Y);
    		eps_lab.setText(R.string.TELE_EPS);
    		dps_lab.setText(R.string.TELE_DPS);
    		ts_lab.setText(R.string.TELE_TS);
    		div_lab.setText(R.string.TELE_CURR_DIV);
    		date_lab.setText(R.string.TELE_EX_DATE);
    		pay_lab.setText(R.string.TELE_PAY_DATE);
    	}
    }
    
    /**
     * Blanks the name, items 0 to 15 and ask and bid rows 0 to 9 directly, so it must run on the
     * main thread; it is called before each new request from the UI paths.
     */
    private void clearLast(){
    	updateValue("Name", "", 0);
    	for (int i=0;i<16;i++){
    		updateValue("Item", "", i);
    	}
    	for (int i=0;i<10;i++){
    		updateValue("Ask", "", i);
    	}
    	for (int i=0;i<10;i++){
    		updateValue("Bid", "", i);
    	}

    }
    
    /**
     * Writes one value into the view chosen by type and index; a type with no branch changes
     * nothing. The HSI and HFI branches call setText without a null check, so they rely on the
     * index being one that has a branch.
     */
    public void updateValue(String type, String value, int index){
    	if (type.equals("HSI")){
    		TextView desc = null;
    		int col = 0;
			if (index == 0){
				desc = (TextView)this.findViewById(R.id.tele_hsi);
			} else if (index == 1){
				desc = (TextView)this.findViewById(R.id.tele_hsi_ch);
    			// The change cell is red when the text starts with "-" and green otherwise, so
    			// "0.00" is shown green.
    			if (value.startsWith("-")){
    				col = Color.RED; 
    			}else{
    				col = Color.GREEN;
    			}
    				
			} else if (index == 2){
				desc = (TextView)this.findViewById(R.id.tele_hsi_to);
			} 
			
			desc.setText(value);
			if (index == 1){
				desc.setTextColor(col);
			}
			
    	}else if (type.equals("HFI")){
    		TextView desc = null;
			if (index == 0){
				desc = (TextView)this.findViewById(R.id.tele_hsic1);
			} else if (index == 1){
				desc = (TextView) this.findViewById(R.id.tele_hsic1_ch);
			} else if (index == 2){
				desc = (TextView) this.findViewById(R.id.tele_hsic1_v);
			} else if (index == 3){
				desc = (TextView) this.findViewById(R.id.tele_oint);
			}
			desc.setText(value);
    		
    	}else if (type.equals("Name")){
			TextView desc = (TextView)this.findViewById(R.id.tele_name);
			desc.setText(value);
    	}else if (type.equals("Item")){
			// For the change and change-percent rows, "-1.20" turns red and "1.20" or "+1.20"
			// turns dark green (0x008000); other rows keep the colour they already have.
			TextView desc = null;
			int col = 0;
			if (index == 0){
				desc = (TextView)this.findViewById(R.id.tele_last);
			} else if (index == 1){
				desc = (TextView)this.findViewById(R.id.tele_ch);
				if (value.startsWith("-")){
    				col = Color.RED; 
    			}else{
    				col = Color.rgb(0x00, 0x80, 0x00);
    			}
			} else if (index == 2){
				desc = (TextView)this.findViewById(R.id.tele_ch_per);
				if (value.startsWith("-")){	
					col = Color.RED; 
				}else
					col = Color.rgb(0x00, 0x80, 0x00);
				
			} else if (index == 3){
				desc = (TextView)this.findViewById(R.id.tele_high);
			} else if (index == 4){
				desc = (TextView)this.findViewById(R.id.tele_low);
			} else if (index == 5){
				desc = (TextView)this.findViewById(R.id.tele_open);
			} else if(index == 6){
				desc = (TextView)this.findViewById(R.id.tele_pclose);
			} else if(index == 7){
				desc = (TextView)this.findViewById(R.id.tele_volume);
			} else if(index == 8){
				desc = (TextView)this.findViewById(R.id.tele_turnover);
			} else if(index == 9){
				desc = (TextView)this.findViewById(R.id.tele_unit);
			} else if(index == 10){
				desc = (TextView)this.findViewById(R.id.tele_currency);
			} else if(index == 11){
				desc = (TextView)this.findViewById(R.id.tele_per);
			} else if(index == 12){
				desc = (TextView)this.findViewById(R.id.tele_y);
			} else if(index == 13){
				desc = (TextView)this.findViewById(R.id.tele_eps);
			} else if(index == 14){
				desc = (TextView)this.findViewById(R.id.tele_dps);
			} else if(index == 15){
				desc = (TextView)this.findViewById(R.id.tele_bid);
			} else if(index == 16){
				desc = (TextView)this.findViewById(R.id.tele_ask);
			}
			if (desc!=null){
				desc.setText(value);
				if (index == 1 || index == 2){
					desc.setTextColor(col);
				}
			}
    		
    	} else if (type.equals("Bid")){
			TextView desc = null;
			if (index == 0){
				desc = (TextView)this.findViewById(R.id.tele_bid1);
			} else if (index == 1){
				desc = (TextView)this.findViewById(R.id.tele_bid2);
			} else if (index == 2){
				desc = (TextView)this.findViewById(R.id.tele_bid3);
			} else if (index == 3){
				desc = (TextView)this.findViewById(R.id.tele_bid4);
			} else if (index == 4){
				desc = (TextView)this.findViewById(R.id.tele_bid5);
			} else if (index == 5){
				desc = (TextView)this.findViewById(R.id.tele_bid6);
			} else if(index == 6){
				desc = (TextView)this.findViewById(R.id.tele_bid7);
			} else if(index == 7){
				desc = (TextView)this.findViewById(R.id.tele_bid8);
			} else if(index == 8){
				desc = (TextView)this.findViewById(R.id.tele_bid9);
			} else if(index == 9){
				desc = (TextView)this.findViewById(R.id.tele_bid10);
			} else if(index == 10){
				desc = (TextView)this.findViewById(R.id.tele_biddiff);
			}
			if (desc!=null){
				// Portrait drops the padding around the queue text to fit the narrower screen;
				// landscape shows the text as received.
				if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
					desc.setText(value.trim());
				}else 
					desc.setText(value);
	
			}
    	} else if (type.equals("Ask")){
			TextView desc = null;
			if (index == 0){
				desc = (TextView)this.findViewById(R.id.tele_ask1);
			} else if (index == 1){
				desc = (TextView)this.findViewById(R.id.tele_ask2);
			} else if (index == 2){
				desc = (TextView)this.findViewById(R.id.tele_ask3);
			} else if (index == 3){
				desc = (TextView)this.findViewById(R.id.tele_ask4);
			} else if (index == 4){
				desc = (TextView)this.findViewById(R.id.tele_ask5);
			} else if (index == 5){
				desc = (TextView)this.findViewById(R.id.tele_ask6);
			} else if(index == 6){
				desc = (TextView)this.findViewById(R.id.tele_ask7);
			} else if(index == 7){
				desc = (TextView)this.findViewById(R.id.tele_ask8);
			} else if(index == 8){
				desc = (TextView)this.findViewById(R.id.tele_ask9);
			} else if(index == 9){
				desc = (TextView)this.findViewById(R.id.tele_ask10);
			} else if(index == 10){
				desc = (TextView)this.findViewById(R.id.tele_askdiff);
			}
			if (desc!=null){
				// Same portrait trimming as the bid rows.
				if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
					desc.setText(value.trim());
				}else 
					desc.setText(value);
			}
    	}
    	
    	else if(type.equals("Intra")){
			TextView desc = null;
			if (index == 0){
				desc = (TextView) findViewById(R.id.tele_intra1);
			} else if (index == 1){
				desc = (TextView) findViewById(R.id.tele_intra2);
			} else if (index == 2){
				desc = (TextView) findViewById(R.id.tele_intra3);
			} else if (index == 3){
				desc = (TextView) findViewById(R.id.tele_intra4);
			}
			if (desc!=null){
				desc.setText(value);
			}
		}else if(type.equals("Hkex")){
			TextView desc = null;
			if (index == 0){
				desc = (TextView) findViewById(R.id.tele_hkex1);
			} else if (index == 1){
				desc = (TextView) findViewById(R.id.tele_hkex2);
			} 
			if (desc!=null){
				desc.setText(value);
			}
		
		}else if(type.equals("Study")){
			TextView desc = null;
			if (index == 0){
				desc = (TextView) findViewById(R.id.tele_sma10);
			} else if (index == 1){
				desc = (TextView) findViewById(R.id.tele_sma50);
			} else if (index == 2){
				desc = (TextView) findViewById(R.id.tele_rsi9);
			} else if (index == 3){
				desc = (TextView) findViewById(R.id.tele_rsi18);
			} else if (index == 4){
				desc = (TextView) findViewById(R.id.tele_sar14);
			} else if (index == 5){
				desc = (TextView) findViewById(R.id.tele_abv);
			} else if (index == 6){
				desc = (TextView) findViewById(R.id.tele_abt);
			} else if (index == 7){
				desc = (TextView) findViewById(R.id.tele_52w);
			} else if (index == 8){
				desc = (TextView) findViewById(R.id.tele_ts);
			} else if (index == 9){
				desc = (TextView) findViewById(R.id.tele_kd955);
			} else if (index == 10){
				desc = (TextView) findViewById(R.id.tele_curr_div);
			} else if (index == 11){
				desc = (TextView) findViewById(R.id.tele_ex_date);
			} else if (index == 12){
				desc = (TextView) findViewById(R.id.tele_pay_date);
			} 
			if (desc!=null){
				desc.setText(value);
			}
		}
    }
    
    /**
     * Posts one bid row to updateHandler, first tightening the text on displays where needCutBA is
     * set.
     */
    public void updateBidValue(int index, String value ){
    	 Bundle b = new Bundle();
    	 if (needCutBA ){
	    	int indexBracket = value.indexOf ("(");
	    	 if (indexBracket>0){
	    		 // The part before "(" must be longer than three characters after trimming:
	    		 // "12.340 (5)" becomes "12.340(5)", while "1.2 (3)" stays as it is. A "(" at
	    		 // position 0 or no bracket at all leaves the text unchanged.
	    		 if(value.substring(0, indexBracket).trim().length()>3){
	    			 value = value.substring(0, indexBracket).trim()+ value.substring(indexBracket);
	    		 }
	    	 }
    	 }
         b.putString("value", value);
         b.putString("type", "Bid");
         Message msg = new Message();
         msg.what = index;
         msg.setData(b);
         updateHandler.sendMessage(msg);
    }
    
    /**
     * Mirror of updateBidValue for the ask side, with the same bracket tightening.
     */
    public void updateAskValue(int index, String value ){
   	 	Bundle b = new Bundle();
	   	 if (needCutBA ){
		    	int indexBracket = value.indexOf ("(");
		    	 if (indexBracket>0){
		    		 if(value.substring(0, indexBracket).trim().length()>3){
		    			 value = value.substring(0, indexBracket).trim()+ value.substring(indexBracket);
		    		 }
		    	 }
	   	 }
    	b.putString("value", value);
        b.putString("type", "Ask");
        Message msg = new Message();
        msg.what = index;
        msg.setData(b);
        updateHandler.sendMessage(msg);
    }
    
	/**
	 * Posts one of the four "Intra" fields; msg.what carries the index.
	 */
	public void updateIntraValue(int index, String value ){
	    	Bundle b = new Bundle();
	        b.putString("value", value);
	        b.putString("type", "Intra");
	        Message msg = new Message();
	        msg.what = index;
	        msg.setData(b);
	        updateHandler.sendMessage(msg);
	}
	
    /**
     * Posts one of the two "Hkex" fields.
     */
    public void updateHkexValue(int index, String value ){
    	Bundle b = new Bundle();
        b.putString("value", value);
        b.putString("type", "Hkex");
        Message msg = new Message();
        msg.what = index;
        msg.setData(b);
        updateHandler.sendMessage(msg);
    }
    
    /**
     * Posts one study value by index; updateValue handles indices 0 to 12.
     */
    public void updateStudyValue(int index, String value ){
    	Bundle b = new Bundle();
        b.putString("value", value);
        b.putString("type", "Study");
        Message msg = new Message();
        msg.what = index;
        msg.setData(b);
        updateHandler.sendMessage(msg);
    }
    
    /**
     * Dropped while intradayDialog is null, which is why popupClickWat creates the dialog before
     * requesting.
     */
    public void updateIntradayList(ArrayList<String> value ){
    	if (intradayDialog != null){
        	Bundle b = new Bundle();
            b.putStringArrayList("value", value);
            b.putString("type", "IntradayList");
            Message msg = new Message();
            msg.setData(b);
            updateHandler.sendMessage(msg);
        }
    }
    /**
     * Posts a single intraday value to the dialog, with no index.
     */
    public void updateIntradayValue(String value ){
    	Bundle b = new Bundle();
        b.putString("value", value);
        b.putString("type", "Intraday");
        Message msg = new Message();
        msg.setData(b);
        updateHandler.sendMessage(msg);
    }
    
    public void updateWarrent(int index, String value){
		// Entries are separated by commas, and each "sym<=name" entry adds its symbol only (the
		// picker looks the name up). An entry without "<=" is added whole as a single item. When
		// nothing is parsed, the list holds one placeholder message instead.
		StringTokenizer tokenizer=new StringTokenizer(value , ",");
		ArrayList<String> warrList = new ArrayList<String>();
		while (tokenizer.hasMoreElements()){
        	String nodevalue=tokenizer.nextToken();
        	// Blank tokens are skipped, and an entry without "<=" is kept untrimmed; for example
        	// "123<=A, 456<=B" gives ["123", "456"].
        	if (!nodevalue.trim().equals("")){
        		int sep_index = nodevalue.indexOf("<=");
        		if (sep_index!=-1){
        			String sym = nodevalue.substring(0, sep_index).trim();
        			warrList.add(sym);
        		}else
        			warrList.add(nodevalue);
        	}
		} 
		if (warrList.size()==0){
			String info = getResources().getString(R.string.WHITOUT)+getResources().getString(R.string.TELE_WARR);
			warrList.add(info);
		}
    	// The finished list goes to the warrant picker through updateHandler with what 0.
    	Bundle b = new Bundle();
        b.putStringArrayList("value", warrList);
        b.putString("type", "Warr");
        Message msg = new Message();
        msg.what = 0;
        msg.setData(b);
        updateHandler.sendMessage(msg);
    }
    public void updateTeleName(String name){
    	Bundle b = new Bundle();
    	if (TQMisc.LOCALE.equals("zh_CN"))
        	name = app.big5ToGB(name);
        // In the zh_CN locale the name is converted with big5ToGB before trimming and posting.
        b.putString("value", name.trim());
        b.putString("type", "Name");
        Message msg = new Message();
        msg.what = 0;
        msg.setData(b);
        updateHandler.sendMessage(msg);
    }
    
    /**
     * Posts quote item i, which updateValue maps to one of the 17 quote fields.
     */
    public void updateItemValue(int i, String value){
    	Bundle b = new Bundle();
        b.putString("value", value);
        b.putString("type", "Item");
        Message msg = new Message();
        msg.what = i;
        msg.setData(b);
        updateHandler.sendMessage(msg);
    }
    /**
     * Index 1 is the change cell, which updateValue colours by sign.
     */
    public void updateHSIValue(int i, String value){
    	Bundle b = new Bundle();
        b.putString("value", value);
        b.putString("type", "HSI");
        Message msg = new Message();
        msg.what = i;
        msg.setData(b);
        updateHandler.sendMessage(msg);
    }
    /**
     * Posts one of the four fields of the second index row.
     */
    public void updateHFIValue(int i, String value){
    	Bundle b = new Bundle();
        b.putString("value", value);
        b.putString("type", "HFI");
        Message msg = new Message();
        msg.what = i;
        msg.setData(b);
        updateHandler.sendMessage(msg);
    }
    /**
     * Dropped unless the broker dialog is showing, so popupClickWat shows it before requesting or
     * replaying the cache.
     */
    public void updateBrokerBid(int i, String value){
    	if (brokerDialog!=null && brokerDialog.isShowing()){
        	Bundle b = new Bundle();
            b.putString("value", value);
            b.putString("type", "BrokerBid");
            Message msg = new Message();
            msg.what = i;
            msg.setData(b);
            updateHandler.sendMessage(msg);
        }
    }
    /**
     * Same showing check as the bid side.
     */
    public void updateBrokerAsk(int i, String value){
	   	if (brokerDialog!=null && brokerDialog.isShowing()){
	    	Bundle b = new Bundle();
	        b.putString("value", value);
	        b.putString("type", "BrokerAsk");
	        Message msg = new Message();
	        msg.what = i;
	        msg.setData(b);
	        updateHandler.sendMessage(msg);
		}
    }
    
    /**
     * Opens ComProfileDialog in a new task. A blank value is replaced by the "without background"
     * text, and any other value, including null, is passed on unchanged. In zh_CN the value is
     * converted first.
     */
    public void updateComProfile(String value){
    	if (TQMisc.LOCALE.equals("zh_CN"))
    		value = app.big5ToGB(value);
	        Intent i = new Intent();
	        i.setClass(this, ComProfileDialog.class);
	        Bundle b = new Bundle();
	        b.putString("value",
	        		value!=null && value.trim().equals("")?getResources().getString(R.string.WHITOUT)+getResources().getString(R.string.BACKGROUND):value );
	        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        i.putExtras(b);
	        startActivity(i); 	
	    }
    
	
	/**
	 * Picks a symbol for the page. The field and symbol keep the symbol as given, while only the
	 * request drops its leading zeros, so symbol keeps them until onSymbolSucess reports the
	 * loaded symbol. An empty symbol is ignored.
	 */
	public void onWarrentChanged(String symbol){
		if (!symbol.equals("")){
			this.symbol = symbol;
			isInputed = true;
			// isInputed is set first so that this setText is not treated as the start of fresh
			// typing.
			syminput.setText(this.symbol);
			clearLast();
			if (TQMisc.getLogonFlag()==TQMisc.STATE_CONNECTED){
				showProcessDialog( getResources().getString(R.string.CHART_INF_REQUEST)+" "+symbol);
				// Only the parameter loses its zeros, for example "07123" is requested as "7123".
				while (symbol.startsWith("0")){
					symbol = symbol.substring(1);
				}
				teleModel.requestSymbol(symbol);
			}else{
				tipNotConnect();
			}
		}
	}
	/**
	 * Returns the locally stored name for a symbol: index 0 for the en locale and index 1
	 * otherwise, converted with big5ToGB in zh_CN. It returns "" when no info is found.
	 */
	public String getWarrentName(String symbol){
		TQApp app = (TQApp)getApplicationContext();
		String[] syminfo = app.getIData().getLocalSymbolInfo(symbol);
		String json = "";
		if (syminfo!=null && syminfo.length>0){
			if (TQMisc.LOCALE.equals("en")){
			  json = syminfo[0];
			}else{
			  json = syminfo[1];
			  if (TQMisc.LOCALE.equals("zh_CN")){
				  json = app.big5ToGB(json);
			  }
			}
		}
		return json;
	}
	
	/**
	 * Looks up a broker by its numeric code: 'E' in the en locale, otherwise 'C', converted with
	 * big5ToGB in zh_CN. A null or empty code returns "", and a non-numeric code makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	public String getBrokerName(String code) {
    	TQApp application = (TQApp)getApplicationContext();
    	IData idata = application.getIData();
    	String brokerName ="";
    	if (code!= null && !code.equals("")){
    		if(TQMisc.LOCALE.equals("en")){
    			brokerName = idata.getBrokerName(Integer.parseInt(code), 'E');
    		}else {
				brokerName = idata.getBrokerName(Integer.parseInt(code), 'C');
				if (TQMisc.LOCALE.equals("zh_CN")){
					brokerName = application.big5ToGB(brokerName);
				}
			}
    	}
		return brokerName;
	}

}
