/*
 * Shows an option chain as three side-by-side lists: an eight-column left table, a one-column
 * price list in the middle and an eight-column right table, each backed by a 270-row grid of
 * strings. The OptionModel reports data through update methods that write into the adapters' grids
 * and set dirty flags. A Timer posts to timerHandler every second, and that handler calls
 * notifyDataSetChanged only for flagged lists. A shared scroll listener and locationHandler keep
 * the three lists on the same row. onConfigurationChanged rebuilds the layout and restores the row
 * and horizontal offsets through delayed messages.
 */
package option;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.tq.R;
import com.tq.TQApp;

import image.KeyboardLayout;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import misc.TQActivity;
import misc.TQMisc;

import model.IOptionListener;
import model.OptionModel;

public class TQOption extends TQActivity implements IOptionListener{
	/**
	 * Fixed row count for all three grids; each adapter reports this many rows whether or not they
	 * hold data, and rows without data show blank strings.
	 */
	final static public  int ROWS=270;
	//期权合约的月份助记码
	public static final String FUTURE_MONTHS = "FGHJKMNQUVXZ";
	/**
	 * Runs task on its own background thread; onDestroy cancels it.
	 */
	Timer timer=new Timer();
	EfficientAdapter left_adapter;
	EfficientAdapter right_adapter;
	EfficientAdapter price_adapter;
	
	//是否需要强制刷新列表    
    boolean isLeftDataCome=false;
    /**
     * Set by the update methods and clearLastUI, and cleared by timerHandler once it has notified
     * the matching adapter, so a burst of updates causes at most one redraw per list each second.
     */
    boolean isPriceDataCome=false;
    boolean isRightDataCome=false;
    
    OptionModel optionModel;	
    String symbol;
    ProgressDialog mProcessDialog;
    
    ListView left_list=null;
    ListView price_list=null;
    ListView right_list=null;
    EditText syminput=null;
    
    /**
     * Relative column weights: rscs is lscs reversed, and cps is the weight of the middle price
     * column; computeTitleWidth turns them into pixels.
     */
    int[] lscs={8,12,8,6,12,13, 13,13,};
    int[] rscs={13,13,13,12,6, 8, 12,8};
    int  cps=8;
    int[] lWidths=new int[8];	
    int[] rWidths=new int[8];
    int middleW=0;
    /**
     * Pixels per weight unit; computeTitleWidth raises it on dense, large screens and otherwise
     * leaves it as it is.
     */
    int unit=8;
    
    
    /**
     * Last row and pixel offset handled by locationHandler; onConfigurationChanged reuses them to
     * put every list back on that row after the layout is rebuilt.
     */
    int firstVisibleItem;
	int yToTop;
    HorizontalScrollView leftHS=null;
    HorizontalScrollView rightHS=null;
    
    /**
     * onCreate replaces this with lAligned, the full pixel width of the left table; smoothScrollTo
     * clamps to the largest scroll, so the left scroller starts at its right end.
     */
    int lastLeftLocX=472;
    int lastRightLocX=0;
     
    int lAligned=0;
	int rAligned=0;
	
	/**
	 * Sizes in scaled pixels; zero means getView must recompute them, and the two base sizes are
	 * read once from the inflated TextView's pixel size divided by scale.
	 */
	float priceFontSize=0;
	float itemFontSize=0;
	float priceBaseFontSize=0;
	float itemBaseFontSize=0;
	/**
	 * Used until onCreate overwrites it at its end with the display's scaledDensity.
	 */
	float scale = 1.5f;
	
    /**
     * Order matters here: computeTitleWidth must run before lAligned is copied and before
     * updateTitleWidth or any getView call reads the width arrays.
     */
    public void onCreate(Bundle savedInstanceState) {
    		super.onCreate(savedInstanceState);
    		
    		computeTitleWidth();
    		lastLeftLocX=lAligned;
    		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    		setContentView(R.layout.option);
    		syminput=(EditText)this.findViewById(R.id.option_sym);
    		// Build.VERSION.SDK is the API level as a string; above level 10 the KeyboardLayout
    		// listener writes the current symbol back into the field when it reports state -2.
    		if (Integer.parseInt(Build.VERSION.SDK) >10){
    	        KeyboardLayout mainView = (KeyboardLayout) findViewById(R.id.keyboardLayout3);
    	        mainView.setOnkbdStateListener(new KeyboardLayout.onKybdsChangeListener() {
    				public void onKeyBoardStateChange(int state) {
    					if(state == -2){
    						EditText et = (EditText)findViewById(R.id.option_sym);
    						et.setText(symbol);
    					}
    				}
    			});
    		}
    		syminput.setImeOptions(EditorInfo.IME_ACTION_DONE);
    		syminput.setOnEditorActionListener(mEditorActionListener);
    		// mClickListener uses this tag to tell the symbol field apart from the menu button.
    		syminput.setTag("syminput");
    		syminput.setOnClickListener(mClickListener);
    		
    		left_list=(ListView)this.findViewById(R.id.option_left_items);
    		price_list=(ListView)this.findViewById(R.id.option_price_items);
    		right_list=(ListView)this.findViewById(R.id.option_right_items);
    		// All three lists share one listener, and the tags set below tell it which list a
    		// scroll event came from.
    		left_list.setOnScrollListener(listener);
    		price_list.setOnScrollListener(listener);
    		right_list.setOnScrollListener(listener);
    		
    		leftHS=(HorizontalScrollView)this.findViewById(R.id.left_scrollview);
    		rightHS=(HorizontalScrollView)this.findViewById(R.id.right_scrollview);
    		
    		left_list.setTag("l");
    		price_list.setTag("p");
    		right_list.setTag("r");
    		left_list.setVerticalScrollBarEnabled(false);
    		price_list.setVerticalScrollBarEnabled(false);
    		right_list.setVerticalScrollBarEnabled(false);
    		
    		// The list type decides the layout, column count and width array each adapter uses.
    		left_adapter=new EfficientAdapter(this,LEFT);
    		price_adapter=new EfficientAdapter(this,PRICE);
    		right_adapter=new EfficientAdapter(this,RIGHT);
    		
    		left_list.setAdapter(left_adapter);
    		price_list.setAdapter(price_adapter);
    		right_list.setAdapter(right_adapter);
    		
    		ImageButton mImageButton = (ImageButton) findViewById(R.id.menu);
    		mImageButton.setTag("menu");
    		mImageButton.setOnClickListener(mClickListener);
    		
    		updateTitleWidth();
    		
    		symbol="";
    		
    		optionModel=((TQApp)getApplicationContext()).getOptionModel();		
    		
    		isLeftDataCome=false;
        	isPriceDataCome=false;
        	isRightDataCome=false;
        	// First run after one second, then every second; the model's data reaches the screen
        	// only on these ticks.
        	timer.schedule(task, 1000,1000);	
        	
        	// After one second x_locationHandler smoothly scrolls the left scroller to
        	// lastLeftLocX and the right one to lastRightLocX.
        	Bundle bundle=new Bundle();
	    	Message msg=new Message(); 	
	    	 
	    	bundle.putInt("left",lastLeftLocX); 	
	    	bundle.putInt("right",lastRightLocX); 
	       	msg.setData(bundle); 
	       	this.x_locationHandler.sendMessageDelayed(msg, 1000); 
    		
    		DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
    		scale = dm.scaledDensity;
    }   
    
    /**
     * Turns weights into pixels. Both tables weigh 85 each and cps is 8, so space_sum is 178.
     * Because wd equals space_sum*unit, each width is exactly weight*unit: with unit 8, the first
     * left column is 1424*8/178 = 64, lAligned and rAligned are 680 each, and middleW is 1424-1360
     * = 64. A 1080x1920 screen at 480 dpi has a sum of 3000, which is not over 3000, so unit
     * becomes 12, lAligned 1020 and middleW 96.
     */
    public void computeTitleWidth(){  
    	lAligned=0;
		rAligned=0;
    	
		int space_sum=0;
    	   	
    	for(int i=0;i<lscs.length;i++){  
        	space_sum+=lscs[i];
        }
    	
    	for(int i=0;i<rscs.length;i++){  
    		space_sum+=rscs[i];
        }
    	
    	space_sum+=cps;
    	
    	DisplayMetrics dm;
		dm = getApplicationContext().getResources().getDisplayMetrics();
		if(dm.densityDpi>=240){	
			//按屏幕分辨率放大每个单位的像素数
			if((dm.widthPixels+dm.heightPixels)>3600){
				unit=24;
			}else if((dm.widthPixels+dm.heightPixels)>3000){
				unit=18;
			}else if((dm.widthPixels+dm.heightPixels)>1820){
				unit=12;
			}
		}
		int wd=space_sum*unit;
		
    	for(int i=0;i<lWidths.length;i++){  
        	lWidths[i]=wd*lscs[i]/(space_sum);
        	lAligned+=lWidths[i];
        }
    	for(int i=0;i<rWidths.length;i++){  
        	rWidths[i]=wd*rscs[i]/(space_sum);
        	rAligned+=rWidths[i];
        }
    	// The remainder is cps*unit, since the side tables use exactly their weight times unit.
    	middleW=wd-(lAligned+rAligned);
    }
    
    /**
     * List type codes, also used as msg.what in locationHandler, where 2 stands for restoring
     * every list after rotation.
     */
    int LEFT=-1;
    int PRICE=0;
    int RIGHT=1;
    
    /**
     * Gives the header TextViews the same pixel widths that getView gives the row cells, so the
     * headers line up with the columns; needs the current layout and computed widths.
     */
    public void updateTitleWidth(){
    	int[] lt={R.id.option_left_tit_col0,R.id.option_left_tit_col1,R.id.option_left_tit_col2,R.id.option_left_tit_col3
	    		,R.id.option_left_tit_col4,R.id.option_left_tit_col5,R.id.option_left_tit_col6,R.id.option_left_tit_col7
		   };
    	int[] rt={R.id.option_right_tit_col0,R.id.option_right_tit_col1,R.id.option_right_tit_col2,R.id.option_right_tit_col3
	    		,R.id.option_right_tit_col4,R.id.option_right_tit_col5,R.id.option_right_tit_col6,R.id.option_right_tit_col7
		   };
    	for(int i=0;i<8;i++){    		
    		TextView tv=(TextView)this.findViewById(lt[i]);
    		tv.getLayoutParams().width=lWidths[i];    		
    	}
    	((TextView)this.findViewById(R.id.option_price_tit)).getLayoutParams().width=middleW;
    	for(int i=0;i<8;i++){  
    		TextView rv=(TextView)this.findViewById(rt[i]);
    		rv.getLayoutParams().width=rWidths[i];
    	}
    	
    }
    
    /**
     * Caches the column TextViews of a row view so recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView[] cols;
    }
    
    /**
     * One adapter class serves all three lists; listType picks the row layout and widths, and
     * arrays holds the cell text, written by the update methods and read by getView.
     */
    private class EfficientAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        String[][] arrays=null;
        int listType=0;
        int colCount=1;
        /**
         * Eight columns for the side tables, one for the price list; the grid is created here
         * filled with empty strings.
         */
        public EfficientAdapter(Context context,int list) {
            mInflater = LayoutInflater.from(context);
            listType=list;
            if(listType==LEFT||listType==RIGHT){     	
            	colCount=8;
            }else{
            	colCount=1;
            }
            initStringArrays();
        }
        
        /**
         * Always ROWS, so the three lists have equal length and setSelectionFromTop can use the
         * same row index on each.
         */
        public int getCount() {
            return ROWS;
        }
        
        public Object getItem(int position) {
            return position;
        }
        
        public long getItemId(int position) {
            return position;
        }
        
        /**
         * Inflates and caches a row on first use, applying the same column widths as the headers.
         * Font sizes are computed lazily: the base is the TextView's pixel size over scale, plus
         * the stored fontadj_option offset. For example, 27 px at scale 1.5 gives a base of 18,
         * and an offset of +2 gives 20. Left and right share itemFontSize.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                holder.cols=new TextView[colCount];

                if(listType==PRICE){
                	convertView = mInflater.inflate(R.layout.option_item_price, null);
                    holder.cols[0] = (TextView) convertView.findViewById(R.id.price_item);
                    holder.cols[0].getLayoutParams().width=middleW;
                }else if(listType==LEFT){
            		convertView = mInflater.inflate(R.layout.option_item_left, null);
            		int[] ids={R.id.left_item_col0,R.id.left_item_col1,R.id.left_item_col2,R.id.left_item_col3
            				,R.id.left_item_col4,R.id.left_item_col5,R.id.left_item_col6,R.id.left_item_col7};
            		for(int i=0;i<colCount;i++){
            			
            			holder.cols[i] = (TextView)convertView.findViewById(ids[i]);
            			holder.cols[i].getLayoutParams().width=lWidths[i];
            		}
            	}else if(listType==RIGHT){
            		convertView = mInflater.inflate(R.layout.option_item_right, null);
            		int[] ids={R.id.right_item_col0,R.id.right_item_col1,R.id.right_item_col2,R.id.right_item_col3
            				,R.id.right_item_col4,R.id.right_item_col5,R.id.right_item_col6,R.id.right_item_col7};
            		for(int i=0;i<colCount;i++){
            			holder.cols[i] = (TextView)convertView.findViewById(ids[i]);
            			holder.cols[i].getLayoutParams().width=rWidths[i];
            		}
            	}
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if(listType==PRICE){
            	if(priceFontSize==0){
            		if(priceBaseFontSize==0){
            			priceBaseFontSize = holder.cols[0].getTextSize()/scale;
            		}
            		priceFontSize = priceBaseFontSize;
            		// Cumulative offset that adjustFontSize writes; zero or missing leaves the
            		// base size as it is.
            		int temp = getSharedPreferences("TQAndroid", Context.MODE_PRIVATE).getInt("fontadj_option", 0);
            		if(temp!=0){
            			priceFontSize+=temp;
            		}
            	}
            	holder.cols[0].setTextSize(priceFontSize);
            }else if(listType==LEFT){
            	if(itemFontSize==0){
            		if(itemBaseFontSize==0){
            			itemBaseFontSize = holder.cols[0].getTextSize()/scale;
            		}
            		itemFontSize = itemBaseFontSize;
            		int temp = getSharedPreferences("TQAndroid", Context.MODE_PRIVATE).getInt("fontadj_option", 0);
            		if(temp!=0){
            			itemFontSize+=temp;
            		}            		
            	}
            	holder.cols[0].setTextSize(itemFontSize);
            }else if(listType==RIGHT){
            	if(itemFontSize==0){
            		if(itemBaseFontSize==0){
            			itemBaseFontSize = holder.cols[0].getTextSize()/scale;
            		}
            		itemFontSize = itemBaseFontSize;
            		int temp = getSharedPreferences("TQAndroid", Context.MODE_PRIVATE).getInt("fontadj_option", 0);
            		if(temp!=0){
            			itemFontSize+=temp;
            		}
            	}
            	holder.cols[0].setTextSize(itemFontSize);
            }            
            // Null entries are skipped; even rows and odd rows get different background colors,
            // and every column gets the current size, not only the first.
            for(int i=0;i<colCount;i++){
            	if(holder.cols[i]!=null){
            		holder.cols[i].setText(arrays[position][i]);
                	holder.cols[i].setBackgroundColor((position%2==0)
                    		?getResources().getColor(R.drawable.nature_b3)
                    				:getResources().getColor(R.drawable.nature_b4));
                	if(listType!=PRICE){
                		holder.cols[i].setTextSize(itemFontSize);
                	}else{
                		holder.cols[i].setTextSize(priceFontSize);
                	}
            	}
            }     
            return convertView;
        }

        /**
         * Replaces the grid with a new one of ROWS x colCount blank strings; the update methods
         * always read adapter.arrays again, so they write into the new grid.
         */
        private void initStringArrays(){
        	if(listType==LEFT){
        		arrays=new String[ROWS][colCount];
        	}else if(listType==PRICE){
        		arrays=new String[ROWS][colCount];
        	}else if(listType==RIGHT){
        		arrays=new String[ROWS][colCount];
        	}    	
        	for(int i=0;i<arrays.length;i++){
        		for(int j=0;j<arrays[i].length;j++){
        			arrays[i][j]="";
        		}
        	}
        }

        /**
         * Blanks the existing grid in place, keeping the same arrays.
         */
        public void clearLastData(){      	
        	for(int i=0;i<arrays.length;i++){
        		for(int j=0;j<arrays[i].length;j++){
        			arrays[i][j]="";
        		}
        	}
        }        
    }	 	
       
    /**
     * Keeps the three lists in vertical step. Only the list whose scroll state last changed
     * (triggerListTag) sends positions, so the setSelectionFromTop calls on the other two lists
     * fire onScroll with a different tag and are ignored. Without this the lists would feed
     * positions back to each other.
     */
    private OnScrollListener listener=new OnScrollListener(){
    	// Stays empty until the first scroll-state change, so onScroll calls caused by layout are
    	// ignored; isStoped is true at idle, so onScroll forwards positions only while
    	// touch-scrolling or flinging.
    	String triggerListTag="";
    	boolean isStoped=true;
    	
    	@Override
		public void onScroll(AbsListView v, int first, int visibleCount, int totalCount) {
			View topView = v.getChildAt(0);		
			if(triggerListTag.equals("")) return;
			// Pixel top of the first visible child, often negative when a row is partly scrolled
			// off; passing it to setSelectionFromTop reproduces the same partial offset.
			int yToTop = topView == null ? 0 : topView.getTop();
			String listTag=(String)v.getTag();
			if(listTag==null||isStoped) return;
			if(!listTag.equals(triggerListTag)) return;
			Message msg = new Message();
			Bundle data =  new Bundle();
			data.putInt("row",first);
			data.putInt("y",yToTop);
			msg.setData(data);
			if (triggerListTag.equals("l")){
				msg.what=LEFT;
			}else if(triggerListTag.equals("p")){
				msg.what=PRICE;
			}else if(triggerListTag.equals("r")){
				msg.what=RIGHT;
			}
			locationHandler.sendMessage(msg);
		}
		// Records the list being touched and sends its position on every state change, including
		// idle, so the other lists also receive the final resting position.
		@Override
		public void onScrollStateChanged(AbsListView lv, int state) {
			View topView = lv.getChildAt(0);
			triggerListTag=(String)lv.getTag();
			int first=lv.getFirstVisiblePosition(); 
			int yToTop = topView == null ? 0 : topView.getTop();
			if (state == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
				isStoped=false;
			}else if(state == OnScrollListener.SCROLL_STATE_IDLE){
				isStoped=true;
			}else if(state == OnScrollListener.SCROLL_STATE_FLING){
				isStoped=false;
			}
			if(triggerListTag==null||triggerListTag.equals("")){
				return;
			}
			
			Message msg = new Message();
			Bundle data =  new Bundle();
			data.putInt("row", first); 
			data.putInt("y",yToTop);
			msg.setData(data);
			if (triggerListTag.equals("l")){
				msg.what=LEFT;
			}else if(triggerListTag.equals("p")){
				msg.what=PRICE;
			}else if(triggerListTag.equals("r")){
				msg.what=RIGHT;
			}
			locationHandler.sendMessage(msg);
		}
    };
    
    /**
     * Finds the scroll views again on every message because onConfigurationChanged calls
     * setContentView, which replaces them.
     */
    Handler x_locationHandler=new Handler(){
    	
	   		@Override
			public void handleMessage(Message msg) { 		
	   			int leftX=msg.getData().getInt("left");
	   			int rightX=msg.getData().getInt("right");
	   			leftHS=(HorizontalScrollView)TQOption.this.findViewById(R.id.left_scrollview);
	   			rightHS=(HorizontalScrollView)TQOption.this.findViewById(R.id.right_scrollview);
	   			leftHS.smoothScrollTo(leftX, 0);
	   			rightHS.smoothScrollTo(rightX, 0);
	   			Log.v("TQAndroid", "left scroll to x:"+leftX);
	   			Log.v("TQAndroid", "right scroll to x:"+rightX);
	   		}   		
   	};
    
    /**
     * Stores the row and offset in fields for later rotation use, then moves the two lists other
     * than the source; what 2 moves all three.
     */
    Handler locationHandler=new Handler(){
    	
   		@Override
		public void handleMessage(Message msg) { 		
   			firstVisibleItem=msg.getData().getInt("row");	
   			yToTop=msg.getData().getInt("y");		
   			if(msg.what==LEFT){
   				price_list.setSelectionFromTop(firstVisibleItem,yToTop);
   				right_list.setSelectionFromTop(firstVisibleItem,yToTop);   				
   			}else if(msg.what==PRICE){
   				left_list.setSelectionFromTop(firstVisibleItem,yToTop);
   				right_list.setSelectionFromTop(firstVisibleItem,yToTop);    	
   			}else if(msg.what==RIGHT){	   				
   				left_list.setSelectionFromTop(firstVisibleItem,yToTop);
   				price_list.setSelectionFromTop(firstVisibleItem,yToTop);
   			}else if(msg.what==2){  //当屏幕旋转后，所有的List刷新到某行，不再经过自动的滚动事件	   	   			
   				price_list.setSelectionFromTop(firstVisibleItem,yToTop);    	
   				left_list.setSelectionFromTop(firstVisibleItem,yToTop);
  				right_list.setSelectionFromTop(firstVisibleItem,yToTop);
   			}
   			super.handleMessage(msg);
   		}
   		
   	};
    /**
     * Bound to the looper of the thread that built the activity, so notifyDataSetChanged runs
     * there and not on the Timer thread; only flagged adapters are notified and then unflagged.
     */
    Handler timerHandler=new Handler(){   
		@Override  
	    public void handleMessage(Message msg) { 
			if(isLeftDataCome){	 
				left_adapter.notifyDataSetChanged();				
				isLeftDataCome=false;					
			}
			if(isPriceDataCome){	
				price_adapter.notifyDataSetChanged();			
				isPriceDataCome=false;
			}
			
			if(isRightDataCome){	 
				right_adapter.notifyDataSetChanged();				
				isRightDataCome=false;	
			}
			super.handleMessage(msg);  
		}
		
    };
    
	/**
	 * Runs on the Timer thread and only posts an empty message, leaving all view work to
	 * timerHandler.
	 */
	TimerTask task=new TimerTask(){		
		@Override
		public void run() {		
			Message message = new Message();   
			timerHandler.sendMessage(message);			
		}    	
	};
	
	@Override
	public void onStop(){
		optionModel.removeIOptionListener(this);    	
    	super.onStop();
	}
	
	@Override
	public void onDestroy(){
		timer.cancel();
		super.onDestroy();
	}
	
	@Override
	public void onStart(){
		priceFontSize=0.0f;
		itemFontSize=0.0f;
		
		SharedPreferences mPrefs = getSharedPreferences("TQAndroid", Context.MODE_PRIVATE);
	    String tempsym=mPrefs.getString("option_symbol", "");
	    tempsym=tempsym.trim();   		
		syminput.setText(tempsym);
		if(tempsym!=null){
			this.symbol=tempsym;
		}
		optionModel.addIOptionListener(this);
		if(!symbol.equals("")){			
			if((TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED)){
				this.showProcessDialog(getResources().getString(R.string.CHART_INF_REQUEST)+" "+this.symbol);
				this.optionModel.requestOption(symbol);
			}else{
				if(optionModel.isRequested()){
					optionModel.updateUIWithCache();
				}
			}  			
		}
		
    	super.onStart();
	}
	
	@Override
	protected String getPageTitle() {
		return getResources().getString(R.string.OPTION);
	}
	
	@Override
	public void connBroken() {
		super.connBroken();
		optionModel.setIsRequested(false);
	}
	@Override
	public void IOStarted() {
		super.IOStarted();
		if(!symbol.equals("")&&!optionModel.isRequested()){
			Bundle data = new Bundle();
			data.putString("title", getResources().getString(R.string.CHART_INF_REQUEST)+" "+this.symbol);
			Message msg = new Message();
			msg.setData(data);			
			this.dialogHandler.sendMessage(msg);
			optionModel.requestOption(this.symbol);
		}
		
	}
	
    /**
     * Rebuilds the whole screen in place: new layout, listeners and adapters with blank grids, and
     * recomputed widths. It then schedules row and horizontal restores one second later and
     * refills the grids from the model's cache.
     */
    public void onConfigurationChanged(Configuration newConfig) {		  	
        super.onConfigurationChanged(newConfig);
        
        //字体大小置零,由getView重新计算
        priceFontSize=0.0f;
        priceBaseFontSize=0.0f;
        itemBaseFontSize=0.0f;
		itemFontSize=0.0f;
		
        setContentView(R.layout.option);
        syminput=(EditText)this.findViewById(R.id.option_sym);
		syminput.setImeOptions(EditorInfo.IME_ACTION_DONE);
		syminput.setOnEditorActionListener(mEditorActionListener);
		syminput.setTag("syminput");
		if (Integer.parseInt(Build.VERSION.SDK) >10){
	        KeyboardLayout mainView = (KeyboardLayout) findViewById(R.id.keyboardLayout3);
	        mainView.setOnkbdStateListener(new KeyboardLayout.onKybdsChangeListener() {
				public void onKeyBoardStateChange(int state) {
					if(state == -2){
						EditText et = (EditText)findViewById(R.id.option_sym);
						et.setText(symbol);
					}
				}
			});
		}
		syminput.setOnClickListener(mClickListener);
		SharedPreferences mPrefs = getSharedPreferences("TQAndroid", Context.MODE_PRIVATE);
	    String tempsym=mPrefs.getString("option_symbol", "");
	    tempsym=tempsym.trim();   		
		syminput.setText(tempsym);
		this.symbol=tempsym;
		
		left_list=(ListView)this.findViewById(R.id.option_left_items);
		price_list=(ListView)this.findViewById(R.id.option_price_items);
		right_list=(ListView)this.findViewById(R.id.option_right_items);
		left_list.setOnScrollListener(listener);
		price_list.setOnScrollListener(listener);
		right_list.setOnScrollListener(listener);
		
		left_list.setTag("l");
		price_list.setTag("p");
		right_list.setTag("r");
		left_list.setVerticalScrollBarEnabled(false);
		price_list.setVerticalScrollBarEnabled(false);
		right_list.setVerticalScrollBarEnabled(false);
		
		left_adapter=new EfficientAdapter(this,LEFT);
		price_adapter=new EfficientAdapter(this,PRICE);
		right_adapter=new EfficientAdapter(this,RIGHT);
		
		left_list.setAdapter(left_adapter);
		price_list.setAdapter(price_adapter);
		right_list.setAdapter(right_adapter);
		
		ImageButton mImageButton = (ImageButton) findViewById(R.id.menu);
		mImageButton.setTag("menu");
		mImageButton.setOnClickListener(mClickListener);
		
		computeTitleWidth();
		updateTitleWidth();
 		
		Message sysMsg = new Message(); 
		Bundle mData=new Bundle();
		mData.putInt("row", firstVisibleItem);
		mData.putInt("y", yToTop);
		sysMsg.setData(mData);
		sysMsg.what=2;
		//延时1秒后让所有列表滚到旋转前的行
		this.locationHandler.sendMessageDelayed(sysMsg, 1000);
		
		Message msg = new Message(); 
		Bundle data=new Bundle();
		//取出当前水平滚动位置
		this.lastLeftLocX=leftHS.getScrollX();
		this.lastRightLocX=rightHS.getScrollX(); 
		
		/*按屏幕方向换算水平滚动位置*/
		if(this.getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT){
			//屏竖屏
			if(lastLeftLocX==335) lastLeftLocX=495;
			else if(lastLeftLocX==498) lastLeftLocX=736;
			else if(lastLeftLocX==456) lastLeftLocX=696;
			else if(lastLeftLocX==89) lastLeftLocX=329;
			// Only the exact offsets listed are swapped for their paired value; for example,
			// turning to portrait with left offset 335 scrolls to 495, and any other offset is
			// reused unchanged.
			if(lastRightLocX==336) lastRightLocX=496;
			else if(lastRightLocX==498) lastRightLocX=736;
			else if(lastRightLocX==456) lastRightLocX=696;
			else if(lastRightLocX==90) lastRightLocX=330;			
		}else if(this.getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE){
			//屏横屏
			if(lastLeftLocX==495) lastLeftLocX=335;
			else if(lastLeftLocX==736) lastLeftLocX=498;
			else if(lastLeftLocX==696) lastLeftLocX=456;
			else if(lastLeftLocX==329) lastLeftLocX=89;
			if(lastRightLocX==496) lastRightLocX=336;
			else if(lastRightLocX==736) lastRightLocX=498;
			else if(lastRightLocX==696) lastRightLocX=456;
			else if(lastRightLocX==330) lastRightLocX=90;
		}
		
		data.putInt("left",lastLeftLocX); 	
		data.putInt("right",lastRightLocX); 
	   	msg.setData(data); 
	   	this.x_locationHandler.sendMessageDelayed(msg, 1000);
		
		optionModel.updateUIWithCache();
		
    }
    /**
     * Shows the progress dialog with the message's "title" string.
     */
    private Handler dialogHandler = new Handler(){
    	public void handleMessage(Message msg){ 
			if(msg != null && msg.getData() != null){	
				String str = msg.getData().getString("title");
				TQOption.this.showProcessDialog(str);
			}
    		super.handleMessage(msg);
    	} 
	};    
    
	
	@Override
	public void onSymbolSucess(String sym) {   
		if(mProcessDialog != null && mProcessDialog.isShowing()){
			mProcessDialog.dismiss();		
		}
		Message msg = new Message();
		msg.what = 0;
		Bundle bundle = new Bundle();
		bundle.putString("title", this.getResources().getString(R.string.CHART_INF_REQUEST));
		msg.setData(bundle);
		processHandler.sendMessage(msg);		
		SharedPreferences mPrefs = this.getSharedPreferences(getResources().getString(R.string.PREF_NAME), 
				Context.MODE_PRIVATE); 
		SharedPreferences.Editor mEditor = mPrefs.edit();
		mEditor.putString("option_symbol", sym.toUpperCase().trim());
		mEditor.commit();
	}

	/**
	 * Keeps only the code's first space-separated token, so " ABC 1" becomes "ABC", and passes it
	 * to superDialogHandler with MessageType 6.
	 */
	public void onSymbolFail(String code,String msg) {
	        Bundle bundle=new Bundle();
	        bundle.putInt("MessageType", 6);
	        code = code.trim();
	        int pos = code.indexOf(" ");
	        if(pos != -1){
	        	code = code.substring(0, pos);
	        }        
	        bundle.putString("Symbol", code);
	        Message messageTemp=new Message();
	        messageTemp.setData(bundle);
	        superDialogHandler.sendMessage(messageTemp);
	        if(mProcessDialog != null) mProcessDialog.dismiss();
	}
	
	/**
	 * Steps the contract month by addValue. If the text ends in a month letter plus a digit, those
	 * are used; otherwise today's month letter and year digit are appended first. For example,
	 * "XZ5" stepped by +1 has index 11, which wraps to 0 and moves the year to 6, giving "XF6".
	 */
	private void onUpDownPressed(int addValue){
		boolean hasMonthSyn = false;
		EditText et = (EditText)findViewById(R.id.option_sym);
		String netemptext = et.getText().toString().trim().toUpperCase();
		if(netemptext.equals("")){
			return;
		}
		Calendar calendar = Calendar.getInstance();		
		int monthindex = calendar.get(Calendar.MONTH);
		int yindex = (calendar.get(Calendar.YEAR))%10;
		
		if(netemptext.length() >= 2){
			String monthStr = netemptext.substring(netemptext.length() - 2, netemptext.length()-1);
			int index = TQOption.FUTURE_MONTHS.indexOf(monthStr);
			if(index != -1 && Character.isDigit(netemptext.charAt(netemptext.length() - 1))){ //有月份指数
				hasMonthSyn = true;
				//获取年份
				yindex = netemptext.charAt(netemptext.length() - 1);
				// Subtracting 48, the code of '0', turns the digit character into its value, so
				// '7' (55) becomes 7.
				yindex-=48;
				monthindex = index;
			}
		}
		if(!hasMonthSyn){
			netemptext = netemptext + TQOption.FUTURE_MONTHS.charAt(monthindex) + yindex;
		}
		monthindex+=addValue;
		//月份超过本年度的,需要做年份的增加 或者减少,否则只增加月份
		if(monthindex > TQOption.FUTURE_MONTHS.length() - 1){
			monthindex = 0;
			yindex+=addValue;
		}else if(monthindex < 0){
			monthindex = TQOption.FUTURE_MONTHS.length() - 1;
			yindex+=addValue;
		}
		// Wraps the single year digit: 9+1 gives 10, which becomes 0, and 0-1 gives -1, which
		// becomes 9.
		if(yindex >= 10 || yindex < 0){ //超过年度的
			yindex = (yindex+10)%10;
		}
		// Drops the last two characters, which always hold a month letter and digit at this point,
		// and appends the new pair.
		netemptext = netemptext.substring(0, netemptext.length() - 2) + TQOption.FUTURE_MONTHS.charAt(monthindex) + yindex;
		et.setText(netemptext);
		this.symbol = netemptext;
		optionModel.requestOption(netemptext);
		et.requestFocus();
		et.selectAll();
	}
	 
	/**
	 * Item ids 0 to 5 match those added in both showUserPopupMenu and onPrepareOptionsMenu; the
	 * item is always reported as handled.
	 */
	public boolean switchMenuItem(MenuItem item){
    	switch(item.getItemId()){
    		case 0:
    			onUpDownPressed(-1);
    			break;
    		case 1:
    			onUpDownPressed(1);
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
	
	PopupMenu.OnMenuItemClickListener popupClickWat = 
			new PopupMenu.OnMenuItemClickListener(){         
			    public boolean onMenuItemClick(MenuItem item) { 
			    	return TQOption.this.switchMenuItem(item);
			    }
	};
	/**
	 * Builds the same items as onPrepareOptionsMenu. The font items show the current offset: +2 is
	 * shown as ":+2", and -1 as ":-1" from the number's own sign. Login is offered only when not
	 * connected.
	 */
	public void showUserPopupMenu()
	{ 
	    	PopupMenu popup = new PopupMenu(this, this.findViewById(R.id.menu));
	    	MenuInflater inflater = popup.getMenuInflater();  	
	    	inflater.inflate(R.menu.popup_menu, popup.getMenu());
	    	popup.getMenu().add(0,0,0, this.getString(R.string.OP_UP));
	    	popup.getMenu().add(0,1,1, this.getString(R.string.OP_DOWN));
	    	
	    	int op=getSharedPreferences("TQAndroid", Context.MODE_PRIVATE).getInt("fontadj_option",0);
	    	String fontadd=this.getResources().getString(R.string.FONT_ADD);
    		String fontsub=this.getResources().getString(R.string.FONT_REDUCE);
    		if(op>0){
    			fontadd=fontadd+"(" + this.getResources().getString(R.string.CURRENT) + ":+"+op+")";
    			fontsub=fontsub+"(" + this.getResources().getString(R.string.CURRENT) + ":+"+op+")";
    		}else if(op<0){
    			fontadd=fontadd+"(" + this.getResources().getString(R.string.CURRENT) + ":"+op+")";
    			fontsub=fontsub+"(" + this.getResources().getString(R.string.CURRENT) + ":"+op+")";
    		}      		
    		
    		popup.getMenu().add(0,2,2,fontadd);
    		popup.getMenu().add(0,3,3,fontsub);
    		popup.getMenu().add(0,4,4,R.string.BACK);
	    	if ((TQMisc.getLogonFlag() == TQMisc.STATE_NOT_CONNECT)){
	    		popup.getMenu().add(0, 5, 5, this.getString(R.string.LOGIN));
	    	}
	    	popup.setOnMenuItemClickListener(popupClickWat); 
	    	popup.show();   
	    	 
   }
    public boolean onMenuOpened(int featureId, Menu menu) {   
    	showUserPopupMenu();
    	return false;
    } 
    
    @Override   
    public boolean onPrepareOptionsMenu(Menu menu) {  
    	menu.clear(); 
    	menu.add(0,0,0, this.getString(R.string.OP_UP));
    	menu.add(0,1,1, this.getString(R.string.OP_DOWN));
    	
    	int op=getSharedPreferences("TQAndroid", Context.MODE_PRIVATE).getInt("fontadj_option",0);
    	
    	String fontadd=this.getResources().getString(R.string.FONT_ADD);   		
		String fontsub=this.getResources().getString(R.string.FONT_REDUCE); 		
		if(op>0){  			
			fontadd=fontadd+"(" + this.getResources().getString(R.string.CURRENT) + ":+"+op+")";   			
			fontsub=fontsub+"(" + this.getResources().getString(R.string.CURRENT) + ":+"+op+")";   		
		}else if(op<0){   			
			fontadd=fontadd+"(" + this.getResources().getString(R.string.CURRENT) + ":"+op+")";   			
			fontsub=fontsub+"(" + this.getResources().getString(R.string.CURRENT) + ":"+op+")";  		
		} 	 		
		menu.add(0,2,2,fontadd);  		
		menu.add(0,3,3,fontsub); 		
    	menu.add(0,4,4,R.string.BACK); 		
    	
    	if((TQMisc.getLogonFlag() == TQMisc.STATE_NOT_CONNECT)){
    		menu.add(0, 5, 5, this.getString(R.string.LOGIN));
    	}
    	return super.onPrepareOptionsMenu(menu);   
    }
    
    /**
     * Lets the superclass see the item first, then routes it through switchMenuItem.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
    	super.onOptionsItemSelected(item);
    	return switchMenuItem(item);
    }
    
    /**
     * Appends today's month letter and year digit when the symbol has no month suffix, so "IO"
     * gets the letter for Calendar.MONTH plus the last digit of the year. It then blanks all grids
     * and sets every dirty flag so the next tick shows empty lists before requesting data.
     */
    private void onInputAction(String syminput){
      boolean hasMonthSyn = false;
      if(syminput.length() >= 2){
      	String monthStr = syminput.substring(syminput.length() - 2, syminput.length()-1);
      	int index = TQOption.FUTURE_MONTHS.indexOf(monthStr);
      	if(index != -1 && Character.isDigit(syminput.charAt(syminput.length() - 1))){ //有月份指数
      		hasMonthSyn = true;
      	}
      }
      if(!hasMonthSyn){
      	Calendar calendar = Calendar.getInstance();
      	int month = calendar.get(Calendar.MONTH);
          int day = (calendar.get(Calendar.YEAR))%10;
          syminput = syminput + TQOption.FUTURE_MONTHS.charAt(month) + day;
      }

      EditText et = (EditText)findViewById(R.id.option_sym);
      et.setText(syminput);
      this.symbol = syminput;
      this.showProcessDialog(this.getResources().getString(R.string.CHART_SYM_REQUEST)+" "+this.symbol);
      
      left_adapter.initStringArrays();
		price_adapter.initStringArrays();
		right_adapter.initStringArrays();
	  isLeftDataCome=true;
	  isRightDataCome=true;
	  isPriceDataCome=true;
      optionModel.requestOption(this.symbol);
      et.requestFocus();
      et.selectAll();
    } 
    

 
    OnEditorActionListener mEditorActionListener = new OnEditorActionListener(){
	        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
	                	// 6 is the value of EditorInfo.IME_ACTION_DONE, set on the field in
	                	// onCreate; a hardware Enter key is accepted too. Empty input is consumed
	                	// without effect.
	                	if(actionId == 6 ||(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)){
	               		 String syminput = view.getText().toString().toUpperCase().trim();
	               		 if(syminput.equals("")){
	               			 return true;
	               		 }
	               		 InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	               		 imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	               		 if((TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED)){
	                     	TQOption.this.onInputAction(syminput); 
	                     }else{
	                     	// When not connected, the notice is shown only while
	                     	// TQActivity.isLoginNow is set; otherwise the input is dropped.
	                     	if(TQActivity.isLoginNow){
	                     		tipNotConnect();
	                     	}  
	                     }
	                }	
            return true;
        }};
    
    /**
     * Stores the cumulative offset and shifts the current sizes by the same step so visible rows
     * change at once. For example, offset 1 with flag -1 stores 0.
     */
    public void adjustFontSize(int flag){
    	SharedPreferences mPrefs = getSharedPreferences("TQAndroid", Context.MODE_PRIVATE);
    	int op=mPrefs.getInt("fontadj_option", 0);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt("fontadj_option", op+flag);
    	editor.commit(); 
    	priceFontSize+=flag;    	
    	itemFontSize+=flag;    	
    	left_adapter.notifyDataSetChanged();	
    	price_adapter.notifyDataSetChanged();	
    	right_adapter.notifyDataSetChanged();	
    }
    /**
     * Shows the progress dialog with the "title" from the message.
     */
    private Handler processHandler = new Handler(){
    	public void handleMessage(Message msg){
    		String title = (String)msg.getData().get("title");
    		TQOption.this.showProcessDialog(title);
    	}
    };
    /**
     * Creates one cancelable dialog lazily and reuses it, changing only the title on later calls.
     */
    public void showProcessDialog(String title){
    	if(this.mProcessDialog == null){
    		mProcessDialog = new ProgressDialog(this);
        	mProcessDialog.setCancelable(true);
    	}
    	
    	mProcessDialog.setTitle(title);
        mProcessDialog.show();
    }	
	/**
	 * Above API level 10 tapping the symbol field clears it, and the KeyboardLayout listener
	 * restores the symbol later; on older levels the text is selected instead.
	 */
	OnClickListener mClickListener = new OnClickListener(){
		public void onClick(View v) {
			if(v.getTag().equals("syminput")){
				EditText et = (EditText)findViewById(R.id.option_sym);
				int sdkVersion = Integer.parseInt(android.os.Build.VERSION.SDK);
				if(et != null){
					if(sdkVersion> 10){
						et.setText("");
					}else{
						et.selectAll();
					}
				}
			}else if(v.getTag().equals("menu")){
				showUserPopupMenu();
			}
		}
	};
	 /**
	  * Every header update closes the progress dialog. The what codes 0 to 4 pick the target
	  * TextView; change values starting with "+" are shown dark green, others red, and null clears
	  * the text.
	  */
	 private Handler valueHandler = new Handler(){
	    	public void handleMessage(Message msg){
	    		if(TQOption.this.mProcessDialog != null && TQOption.this.mProcessDialog.isShowing()){
	    			TQOption.this.mProcessDialog.dismiss();
	    		}
	    		if(msg.what == 0){
	    			TextView tv = (TextView)findViewById(R.id.option_name);
					tv.setText(msg.getData().getString("val"));
	    		}else if(msg.what == 1){
	    			TextView tv = (TextView)findViewById(R.id.option_cash_val);
					tv.setText(msg.getData().getString("val"));
	    		}else if(msg.what == 2){
	    			TextView tv = (TextView)findViewById(R.id.option_cash_ch);
	    			String ch = msg.getData().getString("val");
					if(ch != null){
						if(ch.trim().startsWith("+")){
							tv.setTextColor(getResources().getColor(R.drawable.dark_green));
						}else{
							tv.setTextColor(getResources().getColor(R.drawable.red));
						}
						tv.setText(ch);
					}else{
						tv.setText("");
					}
	    		}else if(msg.what == 3){
	    			TextView tv = (TextView)findViewById(R.id.option_future_val);
					tv.setText(msg.getData().getString("val"));
	    		}else if(msg.what == 4){
	    			TextView tv = (TextView)findViewById(R.id.option_future_ch);
	    			String ch = msg.getData().getString("val");
					if(ch != null){
						if(ch.trim().startsWith("+")){
							tv.setTextColor(getResources().getColor(R.drawable.dark_green));
						}else{
							tv.setTextColor(getResources().getColor(R.drawable.red));
						}
						tv.setText(ch);
					}else{
						tv.setText("");
					}
	    		}
	    		super.handleMessage(msg);
	    	}
	    };
		/**
		 * 清空上次的列表数据
		 */
		public void clearLastUI(){
			// Blanks the grids in place and flags all lists, so the next timer tick shows them
			// empty.
			left_adapter.clearLastData();
			price_adapter.clearLastData();
			right_adapter.clearLastData();
			isLeftDataCome=true;
			isPriceDataCome=true;
			isRightDataCome=true;
		}
		
		/**
		 * 更新表头的名称、现货价及涨跌、期货价及涨跌
		 * @param flag 表头项
		 * @param val 显示的值
		 */
		public void updateHeaderValue(int flag,String val){
			// The flag becomes msg.what for valueHandler, so the view change happens on that
			// handler's thread and not the caller's.
			Message msg = new Message();
			msg.what = flag;
			Bundle bundle = new Bundle();
			bundle.putString("val", val);
			msg.setData(bundle);
			valueHandler.sendMessage(msg);
		}
		/**
		 * Rows at or past ROWS and values beyond the eighth column are ignored; values that trim
		 * to empty are stored as a single space. The list is flagged even when the row is out of
		 * range.
		 */
		public void updateLeftVals(int row, String[] list, String flag) {
			if(row < left_adapter.arrays.length){
				for(int i=0;i<list.length;i++){
					if(i<left_adapter.arrays[row].length){
						if(list[i].trim().equals("")){
							left_adapter.arrays[row][i] = " ";
						}else{
							left_adapter.arrays[row][i] = list[i].trim();
						}
					}
				}
			}
			isLeftDataCome=true;
		}

		/**
		 * Writes only column 0, trimmed; out-of-range rows are ignored, but the flag is still set.
		 */
		public void updatePrice(int row, String price) {
			if(row<price_adapter.arrays.length){
				price_adapter.arrays[row][0] = price.trim();		
			}
			isPriceDataCome=true;
		}

		/**
		 * Mirror of updateLeftVals for the right table: same row and column bounds, and blank
		 * values become a single space.
		 */
		public void updateRightVals(int row, String[] list, String flag) {
			if(row < right_adapter.arrays.length){
				for(int i=0;i<list.length;i++){
					if(i<right_adapter.arrays[row].length){
						if(list[i].trim().equals("")){
							right_adapter.arrays[row][i] = " ";
						}else{
							right_adapter.arrays[row][i] = list[i].trim();
						}
					}
				}				
			}
			isRightDataCome=true;
		}
}
