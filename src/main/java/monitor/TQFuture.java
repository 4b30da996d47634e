/*
 * Shows a scrollable table of futures quotes for one symbol, fed by a shared model that reports
 * back through IFutureListener. The user types a symbol; the model is asked to open it and answers
 * with a name, single cell values, and success or failure. Cell values are written into the
 * adapter's arrays and set a dirty flag. A one-second timer posts to a Handler, which redraws the
 * list only when that flag is set. Views are touched only through Handlers. The visible columns
 * are a window starting at offset x into the 13 column titles; swipes move that window. The last
 * good symbol is saved per slot index and reopened on start, on reconnection, or from the model's
 * cache.
 */
package monitor;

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
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import chart.TQChart;

import com.tq.R;
import com.tq.TQApp;

import image.KeyboardLayout;
import image.TouchableTextView;

import java.util.Timer;
import java.util.TimerTask;

import misc.TQActivity;
import misc.TQMisc;

import model.FutureModel;
import model.IFutureListener;

public class TQFuture extends TQActivity implements IFutureListener,IListListener{
	public static final int LAND1024_COLS=13;
	public static final int PORT480_COLS=4;
	public static final int PORT600_COLS=4;
	public static final int PORT720_COLS=4;
	public static final int LAND720_COLS=6;
	public static final int LAND800_COLS=6;
	/**
	 * ROWS is the fixed number of list rows the adapter reports. COLS is not a column count here:
	 * getView uses it as the height of each colour band, so rows 0 to 4 share one stripe colour
	 * and rows 5 to 9 the other.
	 */
	static public final int ROWS=25;
	static public final int COLS=5;
	EfficientAdapter adapter;
	FutureModel futureModel;
	/**
	 * Slot number from the launching intent; the preference key is "Futures" plus index plus one,
	 * so slot 0 reads and writes "Futures1".
	 */
	int index=0;
	Timer timer=new Timer();
	/**
	 * Dirty flag shared by updateValue, onTouchMoved and the timer handler; true means the arrays
	 * changed since the last redraw.
	 */
	boolean isDataCome=false;
	ProgressDialog mProcessDialog;
	/**
	 * Current symbol; onCreate and onConfigurationChanged turn a missing preference into "", so it
	 * is never null after creation.
	 */
	String symbol="";
	DisplayMetrics metrics;
	int width;
	/**
	 * Index of the first column title shown; every view slot i displays arrays[row][x+i] and
	 * titKey_ids[x+i], so x plus the visible column count must stay at or below 13.
	 */
	int x=0;
	/**
	 * Replaced by the display's scaledDensity in onCreate; getView divides a pixel text size by it
	 * to get the size in sp.
	 */
	float scale=1.5f;
	//List Coloum title
	int[] titKey_ids={
			R.string.DN_CH_S,
			R.string.DN_CHP_S,
			R.string.DN_LTRADE,
			R.string.DN_BID,
			R.string.DN_BV,
			R.string.DN_AV,
			R.string.DN_ASK,
			R.string.DN_VOL,
			R.string.DN_OPRICE,
			R.string.DN_HIGH,
			R.string.DN_LOW,
			R.string.DN_SETT,
			R.string.DN_OINT
			};
	boolean isRequestingFuture=false;
	 /**
	  * Created on the thread that builds the activity, so its messages run there. It redraws the
	  * list at most once per timer tick, and only when new values have arrived.
	  */
	 Handler timerHandler=new Handler(){
			public void handleMessage(Message msg) {
				if (isDataCome){
					adapter.notifyDataSetChanged();
					isDataCome=false;
				}
				super.handleMessage(msg);
			}
		};
		/**
		 * Runs on the Timer's own background thread and only posts an empty message, leaving the
		 * redraw to timerHandler.
		 */
		TimerTask task = new TimerTask(){
			public void run() {
				Message message = new Message();
				timerHandler.sendMessage(message);
			}
		};
		
	/**
	 * Lets IOStarted show the progress dialog through a message, so the dialog is shown by this
	 * Handler's thread rather than by the caller's. The title arrives in the "title" bundle entry.
	 */
	private Handler dialogHandler=new Handler() {
		public void handleMessage(Message msg) {
			if (msg!=null&&msg.getData()!=null){
				String title=msg.getData().getString("title");
				showProcessDialog(title);
			}
			super.handleMessage(msg);
		}
	};
	PopupMenu.OnMenuItemClickListener popupClickWat = new PopupMenu.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			switchMenuItem(item);
			return true;
		}
	}; 
	/**
	 * Dispatches on the view tags set when the layout is built: "syminput" for the symbol field
	 * and "menu" for the menu button. On SDK levels above 10, tapping the field empties it; on
	 * older levels it selects all text instead.
	 */
	View.OnClickListener mClickListener=new View.OnClickListener() {
		public void onClick(View v) {
			if (v.getTag().equals("syminput")){
				int osVer=Integer.parseInt(Build.VERSION.SDK);
				EditText text=(EditText)findViewById(R.id.future_sym);
				if (text!=null){
					if (osVer>10){
						text.setText("");
					}else{
						text.selectAll();
					}						
				}
			}else if (v.getTag().equals("menu")){
				openUserPopupMenu();
			}
		}
	};
	
	/**
	 * Acts on IME Done or an Enter key with non-empty trimmed text. It returns false in every
	 * case, so the field's default handling still runs.
	 */
	TextView.OnEditorActionListener mEditorActionListener=new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId==EditorInfo.IME_ACTION_DONE||(event!=null&&event.getKeyCode()==KeyEvent.KEYCODE_ENTER))	{
				String symbolInput = v.getText().toString().trim();
				if (!symbolInput.equals("")) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					if (TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED) {
						showProcessDialog(getResources().getString(R.string.CHART_INF_REQUEST) + " "+ symbolInput);
						// Blanks every cell before the new request, so values from the previous
						// symbol are not mixed into the new table.
						adapter.initStringArrays();
						isRequestingFuture=true;
						Log.v("TQAndroid","opentFuture:"+symbolInput);
						futureModel.openFuture(symbolInput);
						// The symbol is taken before any success is reported, so IOStarted will
						// reopen this symbol after a reconnect even if the first request never
						// completed.
						symbol = symbolInput;
					} else {
						// isLoginNow is inherited; the not-connected tip is shown only while it is
						// true.
						if (isLoginNow) {
							tipNotConnect();
						}
					}
				}
			}
			return false;
		}
	};
	
	/**
	 * Expects showProcessDialog to have created mProcessDialog before any message arrives. what 0
	 * means success and only dismisses the dialog; any other value also toasts the "Reason" string
	 * from the bundle.
	 */
	private Handler processHandler=new Handler() {
		public void handleMessage(Message msg) {
			if (mProcessDialog.isShowing()){
				mProcessDialog.dismiss();
			}
			if (msg.what!=0){
				String reason=msg.getData().getString("Reason");
				Toast.makeText(TQFuture.this, reason,Toast.LENGTH_LONG).show();
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Writes the name sent by updateName into the header label; only what 0 is handled.
	 */
	private Handler valueHandler=new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what==0){
				TextView name=(TextView)findViewById(R.id.future_name);
				String nameString=msg.getData().getString("name");
				name.setText(nameString);
			}
			super.handleMessage(msg);
		}
	};
	
	 /**
	  * The same setup is repeated in onConfigurationChanged, which rebuilds the layout instead of
	  * recreating the activity. The intent must carry extras, because getExtras() is dereferenced
	  * directly.
	  */
	 @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.future);
		EditText text=(EditText)findViewById(R.id.future_sym);
		text.setImeOptions(EditorInfo.IME_ACTION_DONE);	
		text.setOnEditorActionListener(mEditorActionListener);	
		text.setTag("syminput");
		int osVer=Integer.parseInt(Build.VERSION.SDK);
		 // The keyboard layout listener is installed only above SDK 10, where a tap clears the
		 // field. On state -2 it writes the last accepted symbol back into the field.
		 if (osVer>10){
			 KeyboardLayout rlayout=(KeyboardLayout)findViewById(R.id.keyboardLayout4);
			 rlayout.setOnkbdStateListener(new KeyboardLayout.onKybdsChangeListener(){
				@Override
				public void onKeyBoardStateChange(int state) {
					if (state==-2){
						EditText sym = (EditText) findViewById(R.id.future_sym);
						sym.setText(symbol);
					}
				}
			});
		 }
		text.setOnClickListener(mClickListener);
		ListView lv=(ListView)findViewById(R.id.future_items);
		lv.setAdapter(adapter = new EfficientAdapter(this));
		Bundle bundle = getIntent().getExtras();
		index = bundle.getInt("index");
		SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.PREF_NAME),Context.MODE_PRIVATE);
		symbol = settings.getString("Futures" + (index + 1), null);
		if (symbol != null) {
			text.setText(symbol);
		} else {
			symbol = "";
		}
		
		Context context = getApplicationContext();
		scale = context.getResources().getDisplayMetrics().scaledDensity;
		TQApp app = (TQApp) context;
		futureModel = app.getFutureModel();
		isDataCome=false;
		// Starts the refresh tick after one second, then every second. A TimerTask can be
		// scheduled only once, and onDestroy cancels the timer.
		timer.schedule(task, 1000, 1000);
		ImageButton menuBtn=(ImageButton)findViewById(R.id.menu);
		menuBtn.setTag("menu");
		menuBtn.setOnClickListener(mClickListener);
		
	}
	 
	 /**
	  * Keeps two values in step: the cumulative offset stored under "fontadj_future" and the
	  * model's current cell font size. For example, a stored offset of 2 with size 14 and adjSize
	  * -1 becomes an offset of 1 and size 13. The stored offset is what the menus display.
	  */
	 public void adjustFontSize(int adjSize) {
		SharedPreferences settings =  getSharedPreferences("TQAndroid", Context.MODE_PRIVATE);
		int adj=settings.getInt("fontadj_future", 0);//current adjestment
		SharedPreferences.Editor editor=settings.edit();
		editor.putInt("fontadj_future", adj+adjSize); 
		editor.commit();	
		float codesize=futureModel.getCodeFontSize();
		codesize=codesize+adjSize;
		futureModel.updateCodeFontSize(codesize);
		adapter.notifyDataSetChanged();
	}
	
	 /**
	  * Registers with the model, wires the header cells present in the current orientation, and
	  * reopens the saved symbol. When not connected but the model reports an earlier request, it
	  * asks for cached values instead.
	  */
	 @Override
	 public void onStart(){
		 futureModel.addFutrueListener(this);
		 TouchableTextView col1=(TouchableTextView)findViewById(R.id.future_tit_col1);
		 TouchableTextView col2=(TouchableTextView)findViewById(R.id.future_tit_col2);
		 TouchableTextView col3=(TouchableTextView)findViewById(R.id.future_tit_col3);
		 TouchableTextView col4=(TouchableTextView)findViewById(R.id.future_tit_col4);
		 col1.setIListListener(this);
		 col2.setIListListener(this);
		 col3.setIListListener(this);
		 col4.setIListListener(this);
		 // Width here comes from display metrics; onConfigurationChanged takes it from the default
		 // display instead. Both are compared against the same thresholds.
		 metrics = getApplicationContext().getResources().getDisplayMetrics();
		  width=metrics.widthPixels;
		 Configuration config=getResources().getConfiguration();
		 if (config.orientation==Configuration.ORIENTATION_LANDSCAPE){
			 TouchableTextView col5=(TouchableTextView)findViewById(R.id.future_tit_col5);
			 TouchableTextView col6=(TouchableTextView)findViewById(R.id.future_tit_col6);
			 col5.setIListListener(this);
			 col6.setIListListener(this);
			 // A width over 1000 px with density under 240 dpi selects the 13-column layout. The
			 // same test appears in updateTitle, onTouchMoved, onConfigurationChanged and the
			 // adapter, and must match in all of them.
			 if (width>1000&&metrics.densityDpi<DisplayMetrics.DENSITY_HIGH){
				 TouchableTextView col7=(TouchableTextView)findViewById(R.id.future_tit_col7);
				 TouchableTextView col8=(TouchableTextView)findViewById(R.id.future_tit_col8);
				 TouchableTextView col9=(TouchableTextView)findViewById(R.id.future_tit_col9);
				 TouchableTextView col10=(TouchableTextView)findViewById(R.id.future_tit_col10);
				 TouchableTextView col11=(TouchableTextView)findViewById(R.id.future_tit_col11);
				 TouchableTextView col12=(TouchableTextView)findViewById(R.id.future_tit_col12);
				 TouchableTextView col13=(TouchableTextView)findViewById(R.id.future_tit_col13);
				 col7.setIListListener(this);
				 col8.setIListListener(this);
				 col9.setIListListener(this);
				 col10.setIListListener(this);
				 col11.setIListListener(this);
				 col12.setIListListener(this);
				 col13.setIListListener(this);
			 }
		 }
		//Request Future
		if (!symbol.equals("")){
			if (TQMisc.getLogonFlag()==TQMisc.STATE_CONNECTED){
				showProcessDialog(getResources().getString(R.string.CHART_INF_REQUEST)+" "+ symbol);
				futureModel.openFuture(symbol);
			}else{
				if (futureModel.isRequested()){
					futureModel.requestCache();
				}
			}
		}
		 super.onStart();
	 }
	
	
	/**
	 * Pairs with addFutrueListener in onStart, so the model stops calling this activity while it
	 * is not visible.
	 */
	@Override
	public void onStop(){
		futureModel.removeFutureListener(this);
		TQApp tqApp=(TQApp)getApplicationContext();
		tqApp.getIData().unregisterConnListener(this);
		super.onStop();
	}
	
	@Override
	public void onDestroy(){
		// Stops the timer thread. A cancelled Timer cannot be scheduled again, which is why this
		// happens only at destroy.
		timer.cancel();
		super.onDestroy();
	}
	
	 
	
	@Override
	protected String getPageTitle() {
		return getResources().getString(R.string.MENU_FUTURE);
	}
	
	/**
	 * Writes titles titKey_ids[x] onward into the header: 4 in portrait, 6 in landscape, 13 on the
	 * wide landscape layout. For example, portrait with x=2 shows titles 2 to 5. The caller must
	 * keep x within range, or the array index overflows.
	 */
	public void updateTitle(){
		TouchableTextView col1=(TouchableTextView)findViewById(R.id.future_tit_col1);
		 TouchableTextView col2=(TouchableTextView)findViewById(R.id.future_tit_col2);
		 TouchableTextView col3=(TouchableTextView)findViewById(R.id.future_tit_col3);
		 TouchableTextView col4=(TouchableTextView)findViewById(R.id.future_tit_col4);
		 col1.setText(getResources().getString(titKey_ids[x]));
		 col2.setText(getResources().getString(titKey_ids[x+1]));
		 col3.setText(getResources().getString(titKey_ids[x+2]));
		 col4.setText(getResources().getString(titKey_ids[x+3]));
		 Configuration config=getResources().getConfiguration();
		 if (config.orientation==Configuration.ORIENTATION_LANDSCAPE){
	
			 TouchableTextView col5=(TouchableTextView)findViewById(R.id.future_tit_col5);
			 TouchableTextView col6=(TouchableTextView)findViewById(R.id.future_tit_col6);
			 col5.setText(getResources().getString(titKey_ids[x+4]));
			 col6.setText(getResources().getString(titKey_ids[x+5]));	
			 if (width>1000&&metrics.densityDpi<DisplayMetrics.DENSITY_HIGH){
			 
				 TouchableTextView col7=(TouchableTextView)findViewById(R.id.future_tit_col7);
				 TouchableTextView col8=(TouchableTextView)findViewById(R.id.future_tit_col8);
				 TouchableTextView col9=(TouchableTextView)findViewById(R.id.future_tit_col9);
				 TouchableTextView col10=(TouchableTextView)findViewById(R.id.future_tit_col10);
				 TouchableTextView col11=(TouchableTextView)findViewById(R.id.future_tit_col11);
				 TouchableTextView col12=(TouchableTextView)findViewById(R.id.future_tit_col12);
				 TouchableTextView col13=(TouchableTextView)findViewById(R.id.future_tit_col13);
				
				 col7.setText(getResources().getString(titKey_ids[x+6]));
				 col8.setText(getResources().getString(titKey_ids[x+7]));
				 col9.setText(getResources().getString(titKey_ids[x+8]));
				 col10.setText(getResources().getString(titKey_ids[x+9]));
				 col11.setText(getResources().getString(titKey_ids[x+10]));
				 col12.setText(getResources().getString(titKey_ids[x+11]));
				 col13.setText(getResources().getString(titKey_ids[x+12]));
			 }	 
		 }
	}
	
	
	/**
	 * move 1 shifts the window one column to the right and move 0 shifts it to the left. margin is
	 * the visible column count: 4 in portrait, 6 in landscape, 13 on the wide layout.
	 */
	@Override
	public void onTouchMoved(int move) {
		if (move==1){			
			int margin=6;
			if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
				if (width>1000&&metrics.densityDpi<DisplayMetrics.DENSITY_HIGH){
					margin=13;				
				}
			}else{
				margin=4;
			}
			// Allows a step only while the new window still fits. In portrait, x stops at 9
			// because 9 plus 4 equals 13. On the wide layout, 0 plus 13 is not below 13, so x
			// stays 0.
			if (x+margin<titKey_ids.length){
				x=x+1;
				// The flag is raised for the immediate redraw and cleared right after, so the next
				// timer tick does not redraw again for the same change.
				isDataCome=true;
				updateTitle();
				adapter.notifyDataSetChanged();
				isDataCome=false;
			}
			
		}else if (move==0){
			if (x>0){
				x=x-1;
				isDataCome=true;
				updateTitle();
				adapter.notifyDataSetChanged();
				isDataCome=false;
			}
		}
	}
	
	@Override
	public void onListTouched(int pos) {
		// A position of -1 is ignored by setSelected; otherwise the row is highlighted and becomes
		// the target of the chart item.
		adapter.setSelected(pos);
	}
	
	@Override
	public void onLongTouched(View view, int pos,int col) {
		showMenu(view,pos);	
	}
		
	 /**
	  * Builds the same items as the options menu and openUserPopupMenu, but anchored to the
	  * long-pressed view and checked against pos. Item 0 carries an intent, yet switchMenuItem
	  * reads the adapter's selected row when it is chosen.
	  */
	 public void showMenu(View view, int pos){	
			PopupMenu popup = new PopupMenu(this, view);
			popup.setOnMenuItemClickListener(popupClickWat);
			popup.inflate(R.layout.popupmenu);
			Menu popupMenu = popup.getMenu();
			
			String[] fList = futureModel.getSymList();
			if (fList!=null&&fList.length>0&&pos<fList.length){
				String sym=fList[pos];
				if (sym!=null&&!sym.equals("")){
					Intent intent=new Intent();
					intent.putExtra("symbol", sym);
					popupMenu.add(Menu.NONE, 0, 0, getString(R.string.GOTO)+getString(R.string.CHART)).setIntent(intent);
				}
			}
			
			SharedPreferences settings =  getSharedPreferences("TQAndroid", Context.MODE_PRIVATE);
			int adj=settings.getInt("fontadj_future", 0);//current adjestment
			String fontadd=getResources().getString(R.string.FONT_ADD);
			String fontreduce=getResources().getString(R.string.FONT_REDUCE);
			// Adds the current font offset to both labels: a stored 2 gives "(…:+2)", and -1 gives
			// "(…:-1)" because the minus comes from the number itself. An offset of 0 adds
			// nothing.
			if (adj>0){
				fontadd=fontadd+"("+getResources().getString(R.string.CURRENT)+":+"+adj+")";
				fontreduce=fontreduce+"("+getResources().getString(R.string.CURRENT)+":+"+adj+")";
			}else if (adj<0){
				fontadd=fontadd+"("+getResources().getString(R.string.CURRENT)+":"+adj+")";
				fontreduce=fontreduce+"("+getResources().getString(R.string.CURRENT)+":"+adj+")";
			}
			popupMenu.add(Menu.NONE, 1, 0,fontadd );
			popupMenu.add(Menu.NONE, 2, 0, fontreduce);
			
			// Order values 3 and 4 place Back and Login after the first three items, which all use
			// order 0.
			popupMenu.add(Menu.NONE, 3, 3, R.string.BACK);
			if (TQMisc.getLogonFlag()==TQMisc.STATE_NOT_CONNECT){
				popupMenu.add(Menu.NONE, 4, 4, getString(R.string.LOGIN));
			}
			popup.show();
		}	
	 
	 @Override
	public void connBroken() {
		super.connBroken();
		// Clearing the model's requested flag lets IOStarted reopen the symbol once I/O starts
		// again.
		futureModel.setIsRequested(false);
	}

	/**
	 * Reopens the current symbol when I/O starts, but only if one is set and the model has not
	 * already requested it. The dialog goes through dialogHandler rather than being shown
	 * directly.
	 */
	@Override
	public void IOStarted(){
		super.IOStarted();
		if (symbol!=null&&!symbol.equals("")){
			if (!futureModel.isRequested()){
				Bundle bundlex = new Bundle();
				bundlex.putString("title",getResources().getString(R.string.CHART_INF_REQUEST)+" "+ symbol);
				Message msg = new Message();
				msg.setData(bundlex);
				dialogHandler.sendMessage(msg);
				futureModel.openFuture(symbol);
			}
		}
	}
	
	 /**
	  * Rebuilds the whole screen for the new orientation: new layout, new empty adapter, symbol
	  * reloaded from preferences, x clamped, listeners rewired, and titles redrawn. It ends by
	  * asking the model for cached values to refill the new adapter.
	  */
	 @Override
	    public void onConfigurationChanged(Configuration newConfig) {
	        super.onConfigurationChanged(newConfig);
	        setContentView(R.layout.future);
			EditText text=(EditText)findViewById(R.id.future_sym);
			text.setImeOptions(EditorInfo.IME_ACTION_DONE);	
			text.setOnEditorActionListener(mEditorActionListener);	
			text.setTag("syminput");
			int osVer=Integer.parseInt(Build.VERSION.SDK);
			 if (osVer>10){
				 KeyboardLayout rlayout=(KeyboardLayout)findViewById(R.id.keyboardLayout4);
				 rlayout.setOnkbdStateListener(new KeyboardLayout.onKybdsChangeListener(){
					@Override
					public void onKeyBoardStateChange(int state) {
						if (state==-2){
							EditText sym = (EditText) findViewById(R.id.future_sym);
							sym.setText(symbol);
						}
					}
				});
			 }
			text.setOnClickListener(mClickListener);
			ListView lv=(ListView)findViewById(R.id.future_items);
			// The fresh adapter starts with blank cells and row 0 selected; the cells are filled
			// again through requestCache at the end of this method.
			lv.setAdapter(adapter = new EfficientAdapter(this));
			Bundle bundle = getIntent().getExtras();
			index = bundle.getInt("index");
			SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.PREF_NAME),Context.MODE_PRIVATE);
			symbol = settings.getString("Futures" + (index + 1), null);
			if (symbol != null) {
				text.setText(symbol);
			} else {
				symbol = "";
			}
			
			TouchableTextView col1=(TouchableTextView)findViewById(R.id.future_tit_col1);
			 TouchableTextView col2=(TouchableTextView)findViewById(R.id.future_tit_col2);
			 TouchableTextView col3=(TouchableTextView)findViewById(R.id.future_tit_col3);
			 TouchableTextView col4=(TouchableTextView)findViewById(R.id.future_tit_col4);
			 metrics = getApplicationContext().getResources().getDisplayMetrics();
			 this.width=((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getWidth();
			 int margin=6;
				if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
					if (width>1000&&metrics.densityDpi<DisplayMetrics.DENSITY_HIGH){
						margin=13;				
					}
				}else{
					margin=4;
				}
				// Clamps x so the window fits the new column count. Portrait x=9 rotated to
				// landscape gives 9+6=15, above 13, so x becomes 7. On the wide layout x becomes
				// 0.
				if (x+margin>titKey_ids.length){
					x=titKey_ids.length-margin;
				}		
				col1.setIListListener(this);
				 col2.setIListListener(this);
				 col3.setIListListener(this);
				 col4.setIListListener(this);	
			 WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			 int width=wm.getDefaultDisplay().getWidth();
			 this.width=width;
			 Configuration config=getResources().getConfiguration();
			 if (config.orientation==Configuration.ORIENTATION_LANDSCAPE){
				 TouchableTextView col5=(TouchableTextView)findViewById(R.id.future_tit_col5);
				 TouchableTextView col6=(TouchableTextView)findViewById(R.id.future_tit_col6);
				 col5.setIListListener(this);	
				 col6.setIListListener(this);
				 if (width>1000&&metrics.densityDpi<DisplayMetrics.DENSITY_HIGH){
					 TouchableTextView col7=(TouchableTextView)findViewById(R.id.future_tit_col7);
					 TouchableTextView col8=(TouchableTextView)findViewById(R.id.future_tit_col8);
					 TouchableTextView col9=(TouchableTextView)findViewById(R.id.future_tit_col9);
					 TouchableTextView col10=(TouchableTextView)findViewById(R.id.future_tit_col10);
					 TouchableTextView col11=(TouchableTextView)findViewById(R.id.future_tit_col11);
					 TouchableTextView col12=(TouchableTextView)findViewById(R.id.future_tit_col12);
					 TouchableTextView col13=(TouchableTextView)findViewById(R.id.future_tit_col13);
					 col7.setIListListener(this);
					 col8.setIListListener(this);
					 col9.setIListListener(this);
					 col10.setIListListener(this);
					 col11.setIListListener(this);
					 col12.setIListListener(this);
					 col13.setIListListener(this);
				 }
			 }else{
				 // Portrait screens at least 600 px wide, other than exactly 720, wire a fifth
				 // header cell if the layout has one; the null check covers layouts without it.
				 if (width>=600&&width!=720){		
							TouchableTextView col5=(TouchableTextView)findViewById(R.id.future_tit_col5);
							if (col5!=null){
								col5.setIListListener(this);		
							}
				 }
			 }
			 updateTitle();
		
		// Refills the new adapter from the model's cache without issuing a fresh open request.
		futureModel.requestCache();
	       
	 }
	
	/**
	 * Success dismisses the dialog through processHandler with what 0. It saves the symbol field's
	 * current text, upper-cased, under the slot's key, not the sym argument.
	 */
	@Override
	public void onSymbolSucess(int size, String sym) {
		Message message=new Message();
		message.what=0;
		processHandler.sendMessage(message);	
		SharedPreferences settings =getSharedPreferences(getResources().getString(R.string.PREF_NAME),Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		EditText text = (EditText)findViewById(R.id.future_sym);
		editor.putString("Futures"+(index+1), text.getText().toString().toUpperCase());
		editor.commit();		
	}
	
	@Override
	public void onSymbolFail(String sym, String reason) {
		Bundle bundle = new Bundle();
		bundle.putString("Reason", reason);
		Message message=new Message();
		message.what=1;
		message.setData(bundle);
		processHandler.sendMessage(message);
	}
	
	/**
	 * Replaces the system options panel with the anchored popup. Returning false stops the default
	 * panel from opening.
	 */
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		openUserPopupMenu();
		return false;
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Rebuilt on every opening, because the chart item depends on the selected row and the labels
	 * depend on the stored font offset.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		String[] fList = futureModel.getSymList();
		if (fList!=null&&fList.length>0&&adapter.getSelected()<fList.length){
			String sym=fList[adapter.getSelected()];
			if (sym!=null&&!sym.equals("")){
				menu.add(Menu.NONE, 0, 0, getString(R.string.GOTO)+getString(R.string.CHART));
			}
		}
		
		SharedPreferences settings =  getSharedPreferences("TQAndroid", Context.MODE_PRIVATE);
		int adj=settings.getInt("fontadj_future", 0);//current adjestment
		String fontadd=getResources().getString(R.string.FONT_ADD);
		String fontreduce=getResources().getString(R.string.FONT_REDUCE);
		if (adj>0){
			fontadd=fontadd+"("+getResources().getString(R.string.CURRENT)+":+"+adj+")";
			fontreduce=fontreduce+"("+getResources().getString(R.string.CURRENT)+":+"+adj+")";
		}else if (adj<0){
			fontadd=fontadd+"("+getResources().getString(R.string.CURRENT)+":"+adj+")";
			fontreduce=fontreduce+"("+getResources().getString(R.string.CURRENT)+":"+adj+")";
		}
		menu.add(Menu.NONE, 1, 0,fontadd );
		menu.add(Menu.NONE, 2, 0, fontreduce);
		
		menu.add(Menu.NONE, 3, 3, R.string.BACK);
		if (TQMisc.getLogonFlag()==TQMisc.STATE_NOT_CONNECT){
			menu.add(Menu.NONE, 4, 4, getString(R.string.LOGIN));
		}		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switchMenuItem(item);
		return true;
	}
	
	/**
	 * Handles ids shared by every menu here: 0 opens the chart for the selected row's symbol, 1
	 * and 2 change the font by one step, 3 closes the screen, and 4 shows login. Case 0 does
	 * nothing if the selected row has no symbol.
	 */
	public void switchMenuItem(MenuItem item){
		Intent intent=null;
		switch (item.getItemId()){
		case 0:
			intent=new Intent();
			intent.setClass(TQFuture.this, TQChart.class);
			Bundle bundlex = new Bundle();
			String[] fList = futureModel.getSymList();
			if (fList!=null&&fList.length>0&&adapter.getSelected()<fList.length){
				String sym=fList[adapter.getSelected()];
				if (sym!=null&&!sym.equals("")){
					bundlex.putString("symbol", sym);
					intent.putExtras(bundlex);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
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
	}
	
	public void openUserPopupMenu(){
		// Anchored on the menu button. Items from the popup_menu resource are inflated first, then
		// the same dynamic items as the options menu are added.
		PopupMenu popup = new PopupMenu(this, findViewById(R.id.menu));
		MenuInflater inflater=popup.getMenuInflater();
		inflater.inflate(R.menu.popup_menu,popup.getMenu());
		Menu popupMenu = popup.getMenu();		
		String[] fList = futureModel.getSymList();
		if (fList!=null&&fList.length>0&&adapter.getSelected()<fList.length){
			String sym=fList[adapter.getSelected()];
			if (sym!=null&&!sym.equals("")){
				popupMenu.add(Menu.NONE, 0, 0, getString(R.string.GOTO)+getString(R.string.CHART));
			}
		}
		
		SharedPreferences settings =  getSharedPreferences("TQAndroid", Context.MODE_PRIVATE);
		int adj=settings.getInt("fontadj_future", 0);//current adjestment
		String fontadd=getResources().getString(R.string.FONT_ADD);
		String fontreduce=getResources().getString(R.string.FONT_REDUCE);
		if (adj>0){
			fontadd=fontadd+"("+getResources().getString(R.string.CURRENT)+":+"+adj+")";
			fontreduce=fontreduce+"("+getResources().getString(R.string.CURRENT)+":+"+adj+")";
		}else if (adj<0){
			fontadd=fontadd+"("+getResources().getString(R.string.CURRENT)+":"+adj+")";
			fontreduce=fontreduce+"("+getResources().getString(R.string.CURRENT)+":"+adj+")";
		}
		popupMenu.add(Menu.NONE, 1, 0,fontadd );
		popupMenu.add(Menu.NONE, 2, 0, fontreduce);
		
		popupMenu.add(Menu.NONE, 3, 3, R.string.BACK);
		if (TQMisc.getLogonFlag()==TQMisc.STATE_NOT_CONNECT){
			popupMenu.add(Menu.NONE, 4, 4, getString(R.string.LOGIN));
		}	
	   
	     popup.setOnMenuItemClickListener(popupClickWat); 
	     popup.show();
	
	}
	
	/**
	 * Creates one cancelable dialog on first use and reuses it afterwards, changing only its
	 * title. processHandler depends on it existing.
	 */
	public void showProcessDialog(String title) {
		if (mProcessDialog==null){
			mProcessDialog=new ProgressDialog(TQFuture.this) ;
			mProcessDialog.setCancelable(true);			
		}
		mProcessDialog.setTitle(title);	
		mProcessDialog.show();
	}
	
	@Override
	public void updateName(String name) {
		Message message=new Message();
		message.what = 0;
		Bundle bundle = new Bundle();
		bundle.putString("name", name);
		message.setData(bundle);
		valueHandler.sendMessage(message);		
	}
	
	/**
	 * Column 0 is the month label; any other column c goes to arrays[row][c-1], so column 3 fills
	 * the slot under the third title. Rows at or beyond ROWS and columns beyond the 13 titles are
	 * dropped. Only the dirty flag is set here; the timer tick performs the redraw.
	 */
	@Override
	public void updateValue(int row, int col, String value) {	
		if (row<adapter.monthArray.length){
			if (col==0){
				adapter.monthArray[row]=value;
			}else{
				col=col-1;
				if (col<adapter.arrays[row].length){
					adapter.arrays[row][col]=value;
				}
			}
			isDataCome=true;
		}
	}
	
	
	
	/**
	 * Reports a fixed 25 rows whatever data has arrived, and keeps all cell text in its own
	 * arrays. Row views are recycled through a ViewHolder stored as the view tag.
	 */
	private class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			initStringArrays();
		}
		/**
		 * Row text store: one month label per row and one string for each of the 13 title columns.
		 * initStringArrays fills every slot with "", so no slot is ever null.
		 */
		public String[] monthArray=new String[ROWS];
		public String[][] arrays=new String[ROWS][titKey_ids.length];		
		int selectedIndex = 0;
		@Override
		public int getCount() {
			return ROWS;
		}
		
		public Object getItem(int position) {
			return position;
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		public int getSelected() {
			return selectedIndex;
		}
		
		public void setSelected(int pos) {
			if (pos != -1) {
				selectedIndex = pos;
				notifyDataSetChanged();
			}
		}
		/**
		 * cols has one slot per title. Slots whose view the current layout variant lacks are never
		 * assigned and stay null.
		 */
		class ViewHolder {
			TextView month;
			TouchableTextView[] cols = new TouchableTextView[titKey_ids.length];
		}
		
		/**
		 * Row views are inflated and wired only once, so the orientation checked at inflation
		 * decides which slots exist. onConfigurationChanged installs a new adapter to get fresh
		 * views.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.future_item, null);
				holder = new ViewHolder();
				holder.month =  (TextView) convertView.findViewById(R.id.month);
				holder.cols[0] = (TouchableTextView) convertView.findViewById(R.id.col1); 
				holder.cols[1]= (TouchableTextView) convertView.findViewById(R.id.col2);
				holder.cols[2] = (TouchableTextView) convertView.findViewById(R.id.col3);  
				holder.cols[3] = (TouchableTextView) convertView.findViewById(R.id.col4); 
				holder.cols[0].setIListListener(TQFuture.this);
				holder.cols[1].setIListListener(TQFuture.this);
				holder.cols[2].setIListListener(TQFuture.this);
				holder.cols[3].setIListListener(TQFuture.this);
				if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
					holder.cols[4] = (TouchableTextView) convertView.findViewById(R.id.col5);  
					holder.cols[5] = (TouchableTextView) convertView.findViewById(R.id.col6);  
					holder.cols[4].setIListListener(TQFuture.this);
					holder.cols[5].setIListListener(TQFuture.this);
					 if (width>1000&&metrics.densityDpi<DisplayMetrics.DENSITY_HIGH){
						 holder.cols[6] = (TouchableTextView) convertView.findViewById(R.id.col7);  
						holder.cols[7] = (TouchableTextView) convertView.findViewById(R.id.col8);  
						holder.cols[8] = (TouchableTextView) convertView.findViewById(R.id.col9);  
						holder.cols[9] = (TouchableTextView) convertView.findViewById(R.id.col10);  
						holder.cols[10] = (TouchableTextView) convertView.findViewById(R.id.col11);  
						holder.cols[11] = (TouchableTextView) convertView.findViewById(R.id.col12);  
						holder.cols[12] = (TouchableTextView) convertView.findViewById(R.id.col13);   
						 holder.cols[6].setIListListener(TQFuture.this);
							holder.cols[7].setIListListener(TQFuture.this);
							holder.cols[8].setIListListener(TQFuture.this);
							holder.cols[9].setIListListener(TQFuture.this);
							holder.cols[10].setIListListener(TQFuture.this);
							holder.cols[11].setIListListener(TQFuture.this);
							holder.cols[12].setIListListener(TQFuture.this);
					 }
				}else{
					if (width>=600){
						
					}
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Gives every cell its row number, so touches on a recycled view report the row it
			// currently shows.
			for (int i=0;i<holder.cols.length;i++){
				if (holder.cols[i]!=null){
					holder.cols[i].setPosition(position);
				}
			}
			if (position == selectedIndex) {
				convertView.setBackgroundDrawable(null);
				convertView.setBackgroundColor(getResources().getColor(R.drawable.orange));
			} else {
				// Unselected rows alternate colour in bands of COLS: row 7 gives 7/5=1, which is
				// odd, so it takes the second colour.
				if (position/COLS%2==0){
					convertView.setBackgroundColor(getResources().getColor(R.drawable.light_blue_vintage3));
				}else{
					convertView.setBackgroundColor(getResources().getColor(R.drawable.light_blue_vintage2));
				}
			}
			holder.month.setText(monthArray[position]);
			// A model size of 0 means not yet set. The size is then derived once: month text of 24
			// px at scale 1.5 gives 16; a stored offset of 2 makes it 18. It is saved in the model
			// so later rows skip this step.
			float codeFontSize=futureModel.getCodeFontSize();
			if (codeFontSize==0){//first time: derive the size from the month view's text size plus the saved adjustment
				codeFontSize=holder.month.getTextSize()/scale;
				SharedPreferences settings =  getSharedPreferences("TQAndroid", Context.MODE_PRIVATE);
				int adj=settings.getInt("fontadj_future", 0);//current adjestment
				if (adj!=0){
					codeFontSize=codeFontSize+adj;
				}
				futureModel.updateCodeFontSize(codeFontSize);
			}
			holder.month.setTextSize(codeFontSize);
			if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
				int loop=6;
				if (width>1000&&metrics.densityDpi<DisplayMetrics.DENSITY_HIGH){
					loop=13;				
				}
				// Slot i shows column x+i; in landscape the null check skips slots this layout
				// does not have.
				for (int i=0;i<loop;i++){
					if (holder.cols[i]!=null){
						holder.cols[i].setText(arrays[position][x+i]);
						holder.cols[i].setTextSize(codeFontSize);
					}
				}
			}else{
				
				if (width>=600){
					int loop=4;
					for (int i=0;i<loop;i++){
						holder.cols[i].setText(arrays[position][x+i]);
						holder.cols[i].setTextSize(codeFontSize);						
					}
				}else{
					for (int i=0;i<4;i++){
						holder.cols[i].setText(arrays[position][x+i]);
						holder.cols[i].setTextSize(codeFontSize);						
					}
				}
			}
			
			// Column 1 is tinted by its sign: a leading "-" gives red, "+" gives green, anything
			// else gray. It sits in view slot 1-x, so it is visible only while x is 0 or 1. For
			// example, x=1 puts it in slot 0.
			if (!arrays[position][1].equals("")){				
				if (1-x>=0){
					if (arrays[position][1].startsWith("-")){
						holder.cols[1-x].setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_red));
						holder.cols[1-x].setTextColor(Color.WHITE);
					}else if (arrays[position][1].startsWith("+")){
						holder.cols[1-x].setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_green));
						holder.cols[1-x].setTextColor(Color.WHITE);
					}else{
						holder.cols[1-x].setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_gray));
						holder.cols[1-x].setTextColor(Color.BLACK);
					}
				}
			}else{
				if (1-x>=0){
					holder.cols[1-x].setBackgroundDrawable(null);
				}
			}
			
			// Column 0 appears only when x is 0, in slot 0. It gets the same sign-based tinting,
			// and a blank value clears the background.
			if (!arrays[position][0].equals("")){				
				if (-x>=0){
					if (arrays[position][0].startsWith("-")){
						holder.cols[x].setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_red));
						holder.cols[x].setTextColor(Color.WHITE);
					}else if (arrays[position][0].startsWith("+")){
						holder.cols[-x].setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_green));
						holder.cols[-x].setTextColor(Color.WHITE);
					}else{
						holder.cols[-x].setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_gray));
						holder.cols[-x].setTextColor(Color.BLACK);
					}					
				}
			}else{
				if (-x>=0){
					holder.cols[-x].setBackgroundDrawable(null);
				}
			}
			// Resets the first three slots that do not hold column 0 or 1, so recycled views lose
			// earlier tints. For example, with x=1, slots 1 and 2 are reset.
			for (int i=0;i<3;i++){
				if (i!=1-x&&i!=-x){
					holder.cols[i].setBackgroundDrawable(null);
					holder.cols[i].setTextColor(Color.BLACK);
				}
			}
			return convertView;
		}
		/**
		 * Called on construction and before each new symbol request. It blanks rather than nulls
		 * every cell, because getView calls equals and startsWith on the cell values.
		 */
		private void initStringArrays(){
			for (int i=0;i<ROWS;i++){
				monthArray[i]="";
				for (int j=0;j<arrays[i].length;j++){
					arrays[i][j]="";
				};
			};
		}
	}
		
}
