/*
 * Displays a live quote for one stock symbol, fed by the application-wide QuoteModel. In onStart
 * the activity registers itself as the model's listener, fills the screen from the model's cache
 * and requests the symbol taken from the launching intent or from the "quote_symbol" preference.
 * The model then calls the update* methods, which pack each value into a Message for
 * updateHandler, and updateValue writes it into the matching TextView. A symbol request puts up a
 * progress dialog that onSymbolSucess or onSymbolFail takes down through processHandler. Font
 * sizes are kept both in the model and as a running offset in preferences, and
 * onConfigurationChanged has to rebuild the layout and rebind every view reference.
 */
package quote;

import android.app.ActionBar;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import chart.TQChart;

import com.tq.R;
import com.tq.TQApp;

import image.KeyboardLayout;

import misc.TQActivity;
import misc.TQMisc;

import model.IQuoteListener;
import model.QuoteModel;

/**********************************************************************
 *  TQQuote - Mobile Quote Screen
 *
 **********************************************************************/
@SuppressWarnings("deprecation")
public class TQQuote extends TQActivity implements IQuoteListener
{
	/**
	 * Shared model fetched from TQApp in onStart; connBroken, IOStarted and the font and menu code
	 * all dereference it, so none of them can run before onStart.
	 */
	QuoteModel quoteModel;
	/**
	 * Created on the first showProcessDialog call and reused after that, so later requests only
	 * change the title.
	 */
	ProgressDialog mProcessDialog;
	EditText codeinput;
	/**
	 * Last symbol entered or accepted by the server. The soft-keyboard listener writes it back
	 * into the input box, and the chart menu item passes it on.
	 */
	String symbol = "";
    /**
     * When true, updateBidValue and updateAskValue remove the whitespace between a price and its
     * bracketed part.
     */
    boolean needCutBA = false;
    
	/************************************************************************
	 *  onCreate
	 ************************************************************************/
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Sets window chrome first, then inflates the quote layout; view references and input
		// listeners are bound later, in onStart.
		super.onCreate(savedInstanceState);

        ActionBar ab = getActionBar();
        if ( ab!=null )
        {
            ab.setDisplayShowTitleEnabled(true);
            ab.setDisplayShowHomeEnabled(false);
        }
        
        // setStatusBarColor exists only from Lollipop on, so older devices keep their default
        // status bar.
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(R.drawable.black));
        }

		setContentView(R.layout.quote);
		setTitle(getString(R.string.MENU_QUOTE));
		
		// The keyboard-state callback is wired only above SDK level 10. On those levels a tap
		// clears the input box (see mClickListener), so this listener is what brings the symbol
		// back.
		if(Integer.parseInt(android.os.Build.VERSION.SDK) > 10)
		{
			KeyboardLayout mKeyboardlayout = (KeyboardLayout) findViewById(R.id.keyboardLayout5);
			mKeyboardlayout.setOnkbdStateListener(new KeyboardLayout.onKybdsChangeListener()
      		{

				public void onKeyBoardStateChange(int state)
				{
					// -2: soft keyboard hidden, restore the current symbol
					if(state == -2){
						// State -2 means the soft keyboard was hidden; the box goes back to the
						// current symbol, discarding any half-typed text.
						EditText cInput = (EditText) findViewById(R.id.code_input);
						cInput.setText(symbol);
					}
					
				}      			
      		});
		}
	}
	
	@Override
	public void connBroken()
	{
		super.connBroken();
		// Clearing the flag makes the next IOStarted send the request again for whatever is in the
		// input box.
		quoteModel.setSymRequested(false);
	}
	
	@Override
	public void IOStarted()
	{
		super.IOStarted();
		// Runs when I/O restarts. A new request goes out only when the model has no symbol marked
		// as requested and the input box is not empty.
		if(!quoteModel.isSymRequested())
		{
			String s = codeinput.getText().toString();
			
			if (s!=null && !s.equals(""))
			{
				Bundle b = new Bundle();
				b.putString("title", getResources().getString(R.string.CHART_INF_REQUEST) + " " + s);
				Message msg = new Message();
				msg.setData(b);
				// The dialog is posted through dialogHandler, whose Handler is built on the main
				// thread with the activity, so it is shown from the UI thread.
				dialogHandler.sendMessage(msg);
				quoteModel.requestSymbol(s);
			}
		}
	}
	
	@Override
    protected String getPageTitle()
    {
        return getResources().getString(R.string.MENU_QUOTE);
    }
	
	/**
	 * Reuses the one dialog instance. Because setCancelable(true) is used, the user can dismiss it
	 * with Back before a reply arrives.
	 */
	public void showProcessDialog(String title)
	{
		if ( mProcessDialog == null )
		{
			mProcessDialog = new ProgressDialog(this);
			mProcessDialog.setCancelable(true);
		}
		mProcessDialog.setTitle(title);

		mProcessDialog.show();
	}

    /************************************************************************
     *  updateHandler
     ************************************************************************/
	private Handler updateHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// Unpacks what the update* methods packed: "type" picks the widget group, msg.what is
			// the column or row index, and "value" is the text.
			String type = msg.getData().getString("type");
			int idx = msg.what;
			String a = msg.getData().getString("value");

			updateValue(type, a, idx);
            super.handleMessage(msg);
        }
	};

    /************************************************************************
     *  onStart
     ************************************************************************/	
	@Override
	public void onStart()
	{

		// The listener has to be registered before updateUIWithCache, because the cache replay
		// comes back through the update* callbacks into this activity.
		quoteModel = ((TQApp)this.getApplicationContext()).getQuoteModel();
		quoteModel.setQuoteModelListener(this);
				
		quoteModel.updateUIWithCache();
		quoteModel.loadSavedFontSize();
		
		codeinput = (EditText) findViewById(R.id.code_input);
		// The "symbol" tag is what mClickListener checks before it clears or selects the box.
		codeinput.setTag("symbol");
		codeinput.setImeOptions(EditorInfo.IME_ACTION_DONE);
		codeinput.setOnEditorActionListener(mEditorActionListener);
		codeinput.setOnClickListener(mClickListener);

    	// Starts from the saved symbol, and a non-blank "symbol" intent extra overrides it. The
    	// local variable hides the field, so only the input box gets the value here.
    	SharedPreferences settings = getSharedPreferences("TQAndroid", 0);
        String s = settings.getString("quote_symbol", "").trim();
        String symbol = "";
        
        if(getIntent() != null && getIntent().getExtras() != null)
        	symbol = getIntent().getExtras().getString("symbol");
        
        // Example: saved "0005" with extra " 0700 " gives s = "0700"; no extra gives "0005"; both
        // blank leaves s empty and nothing is requested.
        if(symbol != null && !symbol.trim().equals(""))
        	s = symbol.trim();
        else if(s.equals(""))
        	s = "";
        
        if (!s.equals(""))
		{
        	codeinput.setText(s);
        	// When not connected the box is filled but nothing is requested; IOStarted sends the
        	// request once the connection comes up.
        	if(TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED){
          		showProcessDialog(getResources().getString(R.string.CHART_INF_REQUEST) + " " + s);
          		quoteModel.requestSymbol(s);
        	}
		}
        
		// Runs after codeinput is assigned, since updateFontSize sizes it first.
		updateFontSize();

        // super.onStart is called last, after the model link and views are ready.
        super.onStart();
        
	}

	/************************************************************************
	 *  onConfigurationChanged
	 ************************************************************************/
	
	   @Override 
	    public void onConfigurationChanged(Configuration newConfig)
	    { 
	        super.onConfigurationChanged(newConfig);
	        
			// Re-inflating replaces every view, so the keyboard listener, codeinput and its
			// listeners below must all be bound again; without this, old references would point at
			// detached views.
			setContentView(R.layout.quote);
			
			if(Integer.parseInt(android.os.Build.VERSION.SDK) > 10)
			{
				KeyboardLayout mKeyboardlayout = (KeyboardLayout) findViewById(R.id.keyboardLayout5);
				mKeyboardlayout.setOnkbdStateListener(new KeyboardLayout.onKybdsChangeListener()
	      		{
					public void onKeyBoardStateChange(int state)
					{
						if(state == -2){
							EditText et_code = (EditText) findViewById(R.id.code_input);
							et_code.setText(symbol);
						}
						
					}      			
	      		    
	      		});
			}
			
	    
 			codeinput = (EditText) findViewById(R.id.code_input);
			codeinput.setTag("symbol");
			codeinput.setImeOptions(EditorInfo.IME_ACTION_DONE);
			codeinput.setOnEditorActionListener(mEditorActionListener);
			codeinput.setOnClickListener(mClickListener);

	    	SharedPreferences settings = getSharedPreferences("TQAndroid", 0);
	        String s = settings.getString("quote_symbol", "").trim();
	        // Unlike onStart, this path stores the chosen symbol in the field, with the extra
	        // first and the saved preference second. It sends no new request and relies on the
	        // model's cache to repaint.
	        String symbol = "";
	        
	        if(getIntent() != null && getIntent().getExtras() != null)
	        	symbol = getIntent().getExtras().getString("symbol");
	        
	        if(symbol != null && !symbol.trim().equals(""))
	        	this.symbol = symbol.trim();
	        else if(!s.equals(""))
	        	this.symbol = s;
	        
	        if (this.symbol!=null && !this.symbol.equals(""))
			{
	        	codeinput.setText(this.symbol);
			}      
	               							
		   // Replays cached quote values into the new views, then applies the stored font sizes to
		   // them.
		   quoteModel.updateUIWithCache();
		   updateFontSize(); 
				    
	    }

	public void updateTeleName(String name)
	{
		// With a zh_CN locale the name goes through app.big5ToGB before display.
		if ( TQMisc.LOCALE.equals("zh_CN") )
			name = app.big5ToGB( name );
		
		Bundle b = new Bundle();
		b.putString("value", name.trim());
		b.putString("type", "Name");
		Message msg = new Message();
		// updateValue does not read the index for "Name"; 0 only fills the field.
		msg.what = 0;
		msg.setData(b);
		updateHandler.sendMessage(msg);
	}
	
	public void updateItemValue(int col, String value)
	{
		Bundle b = new Bundle();
		b.putString("value", value);
		b.putString("type", "Item");
		Message msg = new Message();
		msg.what = col;
		msg.setData(b);
		updateHandler.sendMessage(msg);
	}
	
	public void updateBidValue(int row, String value)
	{
		Bundle b = new Bundle();
        if (needCutBA)
        {
            // Example: "12.34 (500)" has pos 6, left "12.34" is longer than 3, so it becomes
            // "12.34(500)". "1.2 (9)" stays as it is, and so does a value without "(" or starting
            // with it.
            int pos = value.indexOf("(");
            if ( pos > 0 )
            {
                String left = value.substring(0, pos).trim();
                String right = value.substring(pos);
                if (left.length()>3)
                    value = left + right;
            }
        }
		b.putString("value", value);
		b.putString("type", "Bid");
		Message msg = new Message();
		msg.what = row;
		msg.setData(b);
		updateHandler.sendMessage(msg);
	}
	
	/**
	 * Same bracket handling as updateBidValue; row 0 to 3 selects one of the four ask price cells.
	 */
	public void updateAskValue(int row, String value)
	{
		Bundle b = new Bundle();
        if (needCutBA)
        {
            int pos = value.indexOf("(");
            if ( pos > 0 )
            {
                String left = value.substring(0, pos).trim();
                String right = value.substring(pos);
                if (left.length()>3)
                    value = left + right;
            }
        }
		b.putString("value", value);
		b.putString("type", "Ask");
		Message msg = new Message();
		msg.what = row;
		msg.setData(b);
		updateHandler.sendMessage(msg);
	}
	
	/**
	 * Row 0 to 3 selects one of the four bid volume cells; other rows are ignored in updateValue.
	 */
	public void updateBidVol(int row, String value)
	{
		Bundle b = new Bundle();
		b.putString("value", value);
		b.putString("type", "BV");
		Message msg = new Message();
		msg.what = row;
		msg.setData(b);
		updateHandler.sendMessage(msg);
	}	
	
	public void updateAskVol(int row, String value)
	{
		Bundle b = new Bundle();
		b.putString("value", value);
		b.putString("type", "AV");
		Message msg = new Message();
		msg.what = row;
		msg.setData(b);
		updateHandler.sendMessage(msg);
	}	
	
	public void onSymbolSucess(String symbol)
	{
		// The symbol is trimmed and, if not empty, saved synchronously with commit so the next
		// onStart reloads it.
		this.symbol = symbol.trim();
		
		//Saved symbol to Preference
    	SharedPreferences settings = getSharedPreferences("TQAndroid", 0);
        
        if (!this.symbol.equals(""))
        {
        	SharedPreferences.Editor editor = settings.edit();
            editor.putString("quote_symbol", this.symbol);
            editor.commit();
        }
		
		//Make the process dialog disappear:
		Message msg = new Message();
		msg.what=0;
		processHandler.sendMessage(msg);
	}
	
	public void onSymbolFail(String symbol,String detail)
	{
		Bundle b = new Bundle();
		b.putInt("MessageType",6);
		// Only the part before the first space is reported, for example "0005 ABC" becomes "0005".
		// Message type 6 goes to the inherited superDialogHandler.
		String invalid_code = symbol.trim();
		int pos = invalid_code.indexOf(" ");
		if (pos!=-1)
			invalid_code = invalid_code.substring(0, pos);
		b.putString("Symbol",invalid_code);
		Message msg = new Message();
		msg.setData(b);
		superDialogHandler.sendMessage(msg);

		//Make the process dialog disappear:
		msg = new Message();
    	// processHandler dismisses the dialog for any message; the value of what is not read.
    	msg.what = 1;
		processHandler.sendMessage(msg);
	}
	
	/************************************************************************
	 *  onOptionsItemSelected
	 ************************************************************************/
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The menu is cleared and rebuilt on every display, so the font labels and the Login item
        // follow the current preference and connection state.
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.popup_menu, menu);
        
        menu.add(0, 0, 0, getString(R.string.GOTO) + getString(R.string.CHART));
        
        String sFontAdd = getResources().getString(R.string.FONT_ADD);
        String sFontReduce = getResources().getString(R.string.FONT_REDUCE);
        
        SharedPreferences settings = getSharedPreferences("TQAndroid", 0);
        int fontAdjust = settings.getInt("fontadj_quote", 0);
        // Example: an offset of 2 appends "(Current:+2)" with the localized word; -1 appends
        // "(Current:-1)" because the number supplies its own minus sign. An offset of 0 adds
        // nothing.
        if ( fontAdjust > 0 )
        {
        	sFontAdd += "(" + getResources().getString(R.string.CURRENT) + ":+";
        	sFontAdd += fontAdjust + ")";
        	sFontReduce += "(" + getResources().getString(R.string.CURRENT) + ":+";
        	sFontReduce += fontAdjust + ")";
        }
        else if ( fontAdjust < 0 )
        {
        	sFontAdd += "(" + getResources().getString(R.string.CURRENT) + ":";
        	sFontAdd += fontAdjust + ")";
        	sFontReduce += "(" + getResources().getString(R.string.CURRENT) + ":";
        	sFontReduce += fontAdjust + ")";
        }
        menu.add(0, 1, 1, sFontAdd);
        menu.add(0, 2, 2, sFontReduce);
        menu.add(0, 3, 3, R.string.BACK);
        // Login is offered only while not connected.
        if(TQMisc.getLogonFlag() == TQMisc.STATE_NOT_CONNECT)
            menu.add(0, 4, 4, getString(R.string.LOGIN));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Item ids 0 to 4 are the ones added in onPrepareOptionsMenu; any other id only reaches
        // the superclass.
        super.onOptionsItemSelected(item);
        switch (item.getItemId())
        {
            case 0:
            	Intent intent = new Intent();
                intent.setClass(this, TQChart.class);
                Bundle bundle = new Bundle();

                // Uses the field, so the chart opens only after a symbol has been submitted,
                // accepted or restored on a configuration change.
                String s = symbol;
         	
                if (s != null && !s.equals(""))
                {
                	bundle.putString("symbol", s);
                	intent.putExtras(bundle);
                	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                	startActivity(intent);
                }
                break;

            case 1:
            	adjustFontSize(1);
            	break;
            case 2:
            	adjustFontSize(-1);
            	break;
            case 3:
                finish();
                break;
	        case 4:
	        	showLogin();
	        	break;      		

        }
        // Returns true for every item, including ids this switch does not handle.
        return true;
    }					
		
	public void adjustFontSize(int val)
	{
		SharedPreferences settings = getSharedPreferences("TQAndroid", 0);
        int fontAdjust = settings.getInt("fontadj_quote", 0);
        
		SharedPreferences.Editor editor = settings.edit();
        // The preference keeps the sum of all steps, for example three "add" taps and one "reduce"
        // leave +2, which the menu labels show.
        editor.putInt("fontadj_quote", fontAdjust + val);
        editor.commit();
        
        float fontsize;
        float newFontSize;
		
		// Each group is resized from the model's current size plus val, and the new size is
		// written back to the model so updateFontSize and later sessions use it.
		fontsize = quoteModel.getCodeFontSize();
		newFontSize = fontsize + val;
		codeinput.setTextSize(newFontSize);
		quoteModel.updateCodeFontSize(newFontSize);

		fontsize = quoteModel.getNameFontSize();
		newFontSize = fontsize + val;
		TextView nameView = (TextView) findViewById(R.id.quote_name);
		nameView.setTextSize(newFontSize);
		quoteModel.updateNameFontSize(newFontSize);
		
		// The last-trade field is reapplied at its stored size; val is not added to it.
		fontsize = quoteModel.getLTradeFontSize();
		TextView lTradeView = (TextView) findViewById(R.id.ltrade_val);
		lTradeView.setTextSize(fontsize);
		
		//LineLab/LineVal
		fontsize = quoteModel.getLineLabValFontSize();
		// When isScreenOriatationPortrait is true, the "Land" size is read, and below it is stored
		// under both keys.
		if (TQMisc.isScreenOriatationPortrait(this))
			fontsize = quoteModel.getLineLabValLandFontSize();
		newFontSize = fontsize + val;
		((TextView) findViewById(R.id.high_lab)).setTextSize(newFontSize);
		((TextView) findViewById(R.id.low_lab)).setTextSize(newFontSize);
		((TextView) findViewById(R.id.open_lab)).setTextSize(newFontSize);
		((TextView) findViewById(R.id.last_lab)).setTextSize(newFontSize);
		((TextView) findViewById(R.id.volume_lab)).setTextSize(newFontSize);
		((TextView) findViewById(R.id.turnover_lab)).setTextSize(newFontSize);
		((TextView) findViewById(R.id.change_val)).setTextSize(newFontSize);
		((TextView) findViewById(R.id.change_per)).setTextSize(newFontSize);
		((TextView) findViewById(R.id.high_value)).setTextSize(newFontSize);
		((TextView) findViewById(R.id.low_value)).setTextSize(newFontSize);
		((TextView) findViewById(R.id.open_value)).setTextSize(newFontSize);
		((TextView) findViewById(R.id.last_value)).setTextSize(newFontSize);
		((TextView) findViewById(R.id.volume_value)).setTextSize(newFontSize);
		((TextView) findViewById(R.id.turnover_value)).setTextSize(newFontSize);
		quoteModel.updateLineLabValFontSize(newFontSize);
		// Stores under the plain key always and also under the "Land" key when the same check is
		// true, keeping both in step.
		if (TQMisc.isScreenOriatationPortrait(this))
			quoteModel.updateLineLabValLandFontSize(newFontSize);		
		
		//BAValue
		fontsize = quoteModel.getBaFontSize();
		if (TQMisc.isScreenOriatationPortrait(this))
			fontsize = quoteModel.getBaLandFontSize();
		newFontSize = fontsize + val;
		
		// bid_lab and ask_lab are null-checked because the current layout variant may not contain
		// them; the other cells are assumed to exist.
		TextView bidLab = (TextView) findViewById(R.id.bid_lab);
		if(bidLab!=null){
			bidLab.setTextSize(newFontSize);
		}
		
		TextView askLab = (TextView) findViewById(R.id.ask_lab);
		if(askLab!=null){
			askLab.setTextSize(newFontSize);
		}

		((TextView) findViewById(R.id.quote_bid)).setTextSize(newFontSize);
		((TextView) findViewById(R.id.quote_ask)).setTextSize(newFontSize);
		((TextView) findViewById(R.id.quote_bidv)).setTextSize(newFontSize);
		((TextView) findViewById(R.id.quote_askv)).setTextSize(newFontSize);
		
		((TextView) findViewById(R.id.quote_bid1)).setTextSize(newFontSize);
		((TextView) findViewById(R.id.quote_bid2)).setTextSize(newFontSize);
		((TextView) findViewById(R.id.quote_bid3)).setTextSize(newFontSize);
		((TextView) findViewById(R.id.quote_bid4)).setTextSize(newFontSize);
		((TextView) findViewById(R.id.quote_ask1)).setTextSize(newFontSize);
		((TextView) findViewById(R.id.quote_ask2)).setTextSize(newFontSize);
		((TextView) findViewById(R.id.quote_ask3)).setTextSize(newFontSize);
		((TextView) findViewById(R.id.quote_ask4)).setTextSize(newFontSize);
		((TextView) findViewById(R.id.quote_bidv1)).setTextSize(newFontSize);
		((TextView) findViewById(R.id.quote_bidv2)).setTextSize(newFontSize);
		((TextView) findViewById(R.id.quote_bidv3)).setTextSize(newFontSize);
		((TextView) findViewById(R.id.quote_bidv4)).setTextSize(newFontSize);
		((TextView) findViewById(R.id.quote_askv1)).setTextSize(newFontSize);
		((TextView) findViewById(R.id.quote_askv2)).setTextSize(newFontSize);
		((TextView) findViewById(R.id.quote_askv3)).setTextSize(newFontSize);
		((TextView) findViewById(R.id.quote_askv4)).setTextSize(newFontSize);	
		
		quoteModel.updateBaFontSize(newFontSize);
		if (TQMisc.isScreenOriatationPortrait(this))
			quoteModel.updateBaLandFontSize(newFontSize);
	}

	public void updateFontSize()
	{
		float fontsize;
		
		// Applies stored sizes without changing them; codeinput must already be bound by onStart
		// or onConfigurationChanged.
		fontsize = quoteModel.getCodeFontSize();
		codeinput.setTextSize(fontsize);
		
		fontsize = quoteModel.getNameFontSize();
		((TextView) findViewById(R.id.quote_name)).setTextSize(fontsize);
		
		fontsize = quoteModel.getLTradeFontSize();
		((TextView) findViewById(R.id.ltrade_val)).setTextSize(fontsize);
		
		//Line Lab Val
		fontsize = quoteModel.getLineLabValFontSize();
		if (TQMisc.isScreenOriatationPortrait(this))
			fontsize = quoteModel.getLineLabValLandFontSize();
		((TextView) findViewById(R.id.high_lab)).setTextSize(fontsize);
		((TextView) findViewById(R.id.low_lab)).setTextSize(fontsize);
		((TextView) findViewById(R.id.open_lab)).setTextSize(fontsize);
		((TextView) findViewById(R.id.last_lab)).setTextSize(fontsize);
		((TextView) findViewById(R.id.volume_lab)).setTextSize(fontsize);
		((TextView) findViewById(R.id.turnover_lab)).setTextSize(fontsize);		
		((TextView) findViewById(R.id.change_val)).setTextSize(fontsize);
		((TextView) findViewById(R.id.change_per)).setTextSize(fontsize);

		((TextView) findViewById(R.id.high_value)).setTextSize(fontsize);
		((TextView) findViewById(R.id.low_value)).setTextSize(fontsize);
		((TextView) findViewById(R.id.open_value)).setTextSize(fontsize);
		((TextView) findViewById(R.id.last_value)).setTextSize(fontsize);
		((TextView) findViewById(R.id.volume_value)).setTextSize(fontsize);
		((TextView) findViewById(R.id.turnover_value)).setTextSize(fontsize);
		
		//BA Values
		fontsize = quoteModel.getBaFontSize();
		// Uses the same orientation check as adjustFontSize, so a resize and a repaint read the
		// same stored value.
		if (TQMisc.isScreenOriatationPortrait(this))
			fontsize = quoteModel.getBaLandFontSize();
		
		// These labels may be absent from the layout, so they are sized only when found.
		TextView bidLab = (TextView) findViewById(R.id.bid_lab);
		if(bidLab!=null){
			bidLab.setTextSize(fontsize);
		}
		
		TextView askLab = (TextView) findViewById(R.id.ask_lab);
		if(askLab!=null){
			askLab.setTextSize(fontsize);
		}
		
		((TextView) findViewById(R.id.quote_bid)).setTextSize(fontsize);
		((TextView) findViewById(R.id.quote_ask)).setTextSize(fontsize);
		((TextView) findViewById(R.id.quote_bidv)).setTextSize(fontsize);
		((TextView) findViewById(R.id.quote_askv)).setTextSize(fontsize);
		
		((TextView) findViewById(R.id.quote_bid1)).setTextSize(fontsize);
		((TextView) findViewById(R.id.quote_bid2)).setTextSize(fontsize);
		((TextView) findViewById(R.id.quote_bid3)).setTextSize(fontsize);
		((TextView) findViewById(R.id.quote_bid4)).setTextSize(fontsize);
		((TextView) findViewById(R.id.quote_ask1)).setTextSize(fontsize);
		((TextView) findViewById(R.id.quote_ask2)).setTextSize(fontsize);
		((TextView) findViewById(R.id.quote_ask3)).setTextSize(fontsize);
		((TextView) findViewById(R.id.quote_ask4)).setTextSize(fontsize);
		
		((TextView) findViewById(R.id.quote_bidv1)).setTextSize(fontsize);
		((TextView) findViewById(R.id.quote_bidv2)).setTextSize(fontsize);
		((TextView) findViewById(R.id.quote_bidv3)).setTextSize(fontsize);
		((TextView) findViewById(R.id.quote_bidv4)).setTextSize(fontsize);
		((TextView) findViewById(R.id.quote_askv1)).setTextSize(fontsize);
		((TextView) findViewById(R.id.quote_askv2)).setTextSize(fontsize);
		((TextView) findViewById(R.id.quote_askv3)).setTextSize(fontsize);
		((TextView) findViewById(R.id.quote_askv4)).setTextSize(fontsize);		
	}
	
	public void updateValue(String type, String a, int idx)
	{
		TextView t = null;
		
		// Name fills the name field. The other types either map an index to a cell or, for row
		// types, skip unknown rows.
		if (type.equals("Name"))
		{
			t = (TextView) findViewById(R.id.quote_name);
			t.setText(a);
		}
		else
		{
			int color = Color.WHITE;
			if ( type.equals("Item"))
			{
				// Item index order: 0 last trade, 1 change, 2 change percent, 3 to 8 high, low,
				// open, last, volume, turnover, and 9 to 12 the single bid, ask and their volumes.
				if ( idx == 0 )
					t = (TextView) findViewById(R.id.ltrade_val);
				else if ( idx == 1 )
				{
					// Only the change and percent cells are colored: red when the text starts with
					// "-", green otherwise, including "0.00".
					if ( a.startsWith("-") )
						color = Color.RED;
					else
						color = Color.GREEN;
					t = (TextView) findViewById(R.id.change_val);
				}
				else if ( idx == 2 )
				{
					if ( a.startsWith("-") )
						color = Color.RED;
					else
						color = Color.GREEN;
					t = (TextView) findViewById(R.id.change_per);
					
				}
				else if ( idx == 3 )
					t = (TextView) findViewById(R.id.high_value);
				else if ( idx == 4 )
					t = (TextView) findViewById(R.id.low_value);
				else if ( idx == 5 )
					t = (TextView) findViewById(R.id.open_value);
				else if ( idx == 6 )
					t = (TextView) findViewById(R.id.last_value);
				else if ( idx == 7 )
					t = (TextView) findViewById(R.id.volume_value);
				else if ( idx == 8 )
					t = (TextView) findViewById(R.id.turnover_value);
				else if ( idx == 9 )
					t = (TextView) findViewById(R.id.quote_bid);
				else if ( idx == 10 )
					t = (TextView) findViewById(R.id.quote_ask);
				else if ( idx == 11 )
					t = (TextView) findViewById(R.id.quote_bidv);
				else if ( idx == 12 )
					t = (TextView) findViewById(R.id.quote_askv);
				// Setting the color only for indices 1 and 2 leaves the other cells in their
				// layout color.
				t.setText(a);
				if ( idx==1 || idx==2 )
					t.setTextColor(color);
			}
			else if ( type.equals("Bid"))
			{
				if ( idx == 0 )
					t = (TextView) findViewById(R.id.quote_bid1);
				else if ( idx == 1 )
					t = (TextView) findViewById(R.id.quote_bid2);
				else if ( idx == 2 )
					t = (TextView) findViewById(R.id.quote_bid3);
				else if ( idx == 3 )
					t = (TextView) findViewById(R.id.quote_bid4);
				
				// Rows outside 0 to 3 leave t null and are ignored. In portrait the text is
				// trimmed, and in landscape it keeps its padding.
				if(t!=null){
					if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
						t.setText(a.trim());
					}else{
						t.setText(a);
					}
				}
			}
			else if ( type.equals("Ask"))
			{
				if ( idx == 0 )
					t = (TextView) findViewById(R.id.quote_ask1);
				else if ( idx == 1 )
					t = (TextView) findViewById(R.id.quote_ask2);
				else if ( idx == 2 )
					t = (TextView) findViewById(R.id.quote_ask3);
				else if ( idx == 3 )
					t = (TextView) findViewById(R.id.quote_ask4);
				
				if(t!=null){
					if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
						t.setText(a.trim());
					}else{
						t.setText(a);
					}
				}
			}
			else if ( type.equals("BV"))
			{
				if ( idx == 0 )
					t = (TextView) findViewById(R.id.quote_bidv1);
				else if ( idx == 1 )
					t = (TextView) findViewById(R.id.quote_bidv2);
				else if ( idx == 2 )
					t = (TextView) findViewById(R.id.quote_bidv3);
				else if ( idx == 3 )
					t = (TextView) findViewById(R.id.quote_bidv4);
				
				if(t!=null){
					if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
						t.setText(a.trim());
					}else{
						t.setText(a);
					}
				}
			}
			else if ( type.equals("AV"))
			{
				if ( idx == 0 )
					t = (TextView) findViewById(R.id.quote_askv1);
				else if ( idx == 1 )
					t = (TextView) findViewById(R.id.quote_askv2);
				else if ( idx == 2 )
					t = (TextView) findViewById(R.id.quote_askv3);
				else if ( idx == 3 )
					t = (TextView) findViewById(R.id.quote_askv4);
				
				if(t!=null){
					if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
						t.setText(a.trim());
					}else{
						t.setText(a);
					}
				}
			}
		}
	}
	
	//Process Dialog
	private Handler processHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
        	// Dismisses only when the dialog is showing, so a reply that arrives after the user
        	// cancelled changes nothing.
        	if ( mProcessDialog.isShowing() )
        		mProcessDialog.dismiss();
            super.handleMessage(msg);
        }
	};	
	
	private Handler dialogHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// Reads the "title" string that IOStarted put in the Bundle and shows the dialog with
			// it.
			if(msg != null && msg.getData() != null){
				String title = msg.getData().getString("title");
				showProcessDialog(title);		        
			}
        	
            super.handleMessage(msg);
        }
	};

/************************************************************************
 *  mEditorActionListener
 ************************************************************************/
	TextView.OnEditorActionListener mEditorActionListener = new TextView.OnEditorActionListener()
    {
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            // Accepts the IME Done action, or an Enter key for hardware keyboards that send a key
            // event instead.
            if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
            {
                String s = v.getText().toString().trim();
                
                // Blank input is ignored: the keyboard stays up and nothing is sent.
                if (!s.equals(""))
				{
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                	// The symbol field is set at request time, before the server replies;
                	// onSymbolSucess later replaces it with the trimmed reply.
                	if(TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED){
                      		showProcessDialog(getResources().getString(R.string.CHART_INF_REQUEST) + " " + s);
                      		quoteModel.requestSymbol(s);
                      		symbol = s;
                	}
                	else
                		tipNotConnect();//no connect when quote
                }
            }
            // Returning false lets the system's default handling of the action run as well.
            return false;
        }
    };

    /************************************************************************
	 *  mClickListener
	 ************************************************************************/
    View.OnClickListener mClickListener = new View.OnClickListener() 
    { 
        public void onClick(View v) 
        { 
        	String tag = (String)v.getTag();
    		if(tag!=null)
    		{
    			if(tag.equals("symbol"))
    			{
    				try
    				{
                        EditText et = (EditText)findViewById(R.id.code_input);
                        int sdk = Integer.parseInt(android.os.Build.VERSION.SDK);
                    
                        if(et!=null)
                        {
                            // Above SDK level 10 a tap empties the box for fresh input, and hiding
                            // the keyboard restores the symbol; older levels select all the text
                            // instead. Exceptions are caught and dropped.
                            if (sdk > 10)
                                et.setText("");
                            else
                                et.selectAll();
                        }
    				}
    				catch(Exception e){}
    			}	
    		}
    		
    	}
    };    
}
