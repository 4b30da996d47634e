/*
 * Shows a ranking screen for one market with four tabs, each listing up to MAX_ROWS symbols
 * supplied by the shared RankModel. initUI builds the tabs, restores the saved tab, sizes rows
 * from screen metrics and binds an EfficientAdapter and ListView for a tab the first time it is
 * shown; the tab index is also the slot used in adapters and lists. The model pushes cell values
 * through updateRankValue into the current tab's adapter arrays and sets isDataCome, and a
 * one-second Timer posting to timerHandler redraws the list only when new data has arrived. Popup
 * and options menus open the selected symbol in a quote, teletext or chart activity, or change a
 * font adjustment stored under "fontadj_rank" that getView and adjustFontSize keep in step with
 * the model's font sizes. onStart registers this activity as the model's listener and requests
 * data, and onStop unregisters it and clears the model's data.
 */
package monitor;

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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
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

public class TQRank_HS extends TQActivity implements IRankListener, IListListener, PopupMenu.OnMenuItemClickListener {

	/**
	 * Shared by every instance because it is static. initUI overwrites it only for the listed
	 * screen sizes, so any other size keeps whatever value was last set, starting at 20. Adapter
	 * arrays are sized from it when they are created, so it has to be set before any
	 * EfficientAdapter is built.
	 */
	public static int MAX_ROWS = 20;
	/**
	 * Obtained from TQApp in initUI. It is the source of rank data and holds the three font sizes
	 * that getView and adjustFontSize read and write.
	 */
	RankModel rankModel;
    /**
     * Screen size in pixels from DisplayMetrics, refreshed by each initUI call, so after a
     * rotation width is the new horizontal extent used for column widths.
     */
    int width, height;
    ImageButton menuBt;
    /**
     * scaledDensity, used to turn a view's pixel text size back into sp before it is stored in the
     * model.
     */
    float scale;

    /**
     * Backs one rank tab with five parallel arrays indexed by row (symbol, name, last trade,
     * volume, change) that updateRankValue fills directly; getView turns a row into a coloured,
     * fixed-width line and marks the selected row.
     */
    private class EfficientAdapter extends BaseAdapter {
    	String[] symbolArray = new String[MAX_ROWS];
		String[] nameArray = new String[MAX_ROWS];
		String[] ltradeArray = new String[MAX_ROWS];
		String[] volArray = new String[MAX_ROWS];
		String[] chArray = new String[MAX_ROWS];
		/**
		 * Row highlighted in orange. It starts at 0, so the menus act on the first row until the
		 * user picks another.
		 */
		int selectedIndex;
        
        public EfficientAdapter(Context context) {
        	
            mInflater = LayoutInflater.from(context);
            initStringArrays();	//填入空字符串
        }
        
        @Override
        public int getCount() {
            // Always reports MAX_ROWS rows, even before data arrives, so the list shows blank
            // lines built from the empty strings set by initStringArrays.
            return MAX_ROWS;
        }

        public Object getItem(int position) {
            return position;
        } 

        public long getItemId(int position) {
            
            return position;
        }
        
        /**
         * Redraws the list so the orange highlight moves to the new row at once.
         */
        public void setSelected(int selectedIndex) {
        	this.selectedIndex = selectedIndex;
        	
        	notifyDataSetChanged();
        }
        
        public String getSymbol(int position) {
        	// A position past the array end gives an empty string, which all three callers treat
        	// as no selection, leaving the goto items out of their menus.
        	if (position < symbolArray.length) {
        		return symbolArray[position];
        	}
        	return "";
        }
        
        public int getSelected() {
        	return selectedIndex;
        }
        
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {            
             ViewHolder holder;
             
             // Widths, gravity and cell listeners are set only when a row view is inflated, and
             // recycled views keep them. A rotation goes through initUI, whose setContentView
             // supplies new lists that inflate fresh rows using the new width.
             if (convertView == null) {
            	 convertView = mInflater.inflate(R.layout.rank_item, null);
            	 holder = new ViewHolder();
                 holder.symbol = (TextView) convertView.findViewById(R.id.symbol);
                 holder.name = (TouchableTextView) convertView.findViewById(R.id.name);
             	
             	// In landscape all five columns are sized separately, and each set of percentages
             	// sums to 100; for marketIndex 0-2 it is 15+26+21+19+19. With a width of 1920 the
             	// symbol column gets 1920*15/100 = 288 px and the name 1920*26/100 = 499 px after
             	// integer division.
             	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
             		if (marketIndex < 3) {
                 		
                 		holder.symbol.getLayoutParams().width = width * 15 / 100;
                 		holder.name.getLayoutParams().width = width * 26 / 100;
                 		holder.symbol.setGravity(Gravity.RIGHT);
                 	} else if (marketIndex < 5){
                 		holder.symbol.getLayoutParams().width = width * 17 / 100;
                 		holder.name.getLayoutParams().width = width * 24 / 100;
                 		holder.symbol.setGravity(Gravity.RIGHT);
                 	} else if (marketIndex < 6){
                 		holder.symbol.getLayoutParams().width = width * 19 / 100;
                 		holder.symbol.setMinWidth(width * 19 / 100);
                 		holder.name.getLayoutParams().width = width * 22 / 100;
                 		holder.symbol.setGravity(Gravity.LEFT);
                 	} else {
                 		holder.symbol.getLayoutParams().width = width * 20 / 100;
                 		holder.name.getLayoutParams().width = width * 21 / 100;
                 		holder.symbol.setGravity(Gravity.LEFT);
                 	}
                 	
                 	holder.volume = (TouchableTextView) convertView.findViewById(R.id.tvol);
             		holder.volume.getLayoutParams().width = width * 21 / 100;
             		holder.ltrade = (TouchableTextView) convertView.findViewById(R.id.ltrade);
             		holder.ltrade.getLayoutParams().width = width * 19 / 100;
             		holder.change = (TouchableTextView) convertView.findViewById(R.id.ch_per);
             		holder.change.getLayoutParams().width = width * 19 / 100;
             		// Each touchable cell reports touches back to this activity through
             		// IListListener, which either moves the selection or opens the row menu.
             		holder.volume.setIListListener(TQRank_HS.this);
             		holder.ltrade.setIListListener(TQRank_HS.this);
             		holder.change.setIListListener(TQRank_HS.this);
                 } else {
                	 // In portrait the symbol and name share code_layout at 24% of the width. With
                	 // volume at 28% and last trade and change at 24% each, the row also totals
                	 // 100%.
                	 LinearLayout ll = (LinearLayout) convertView.findViewById(R.id.code_layout);
                	 ll.getLayoutParams().width = width * 24 / 100;
                	 holder.volume = (TouchableTextView) convertView.findViewById(R.id.tvol);
                 	 holder.volume.getLayoutParams().width = width * 28 / 100;
                	holder.ltrade = (TouchableTextView) convertView.findViewById(R.id.ltrade);
                	holder.ltrade.getLayoutParams().width = width * 24 / 100;
                	holder.change = (TouchableTextView) convertView.findViewById(R.id.ch_per);
                	holder.change.getLayoutParams().width = width * 24 / 100;
                	holder.volume.setIListListener(TQRank_HS.this);
					holder.ltrade.setIListListener(TQRank_HS.this);
					holder.change.setIListListener(TQRank_HS.this);
                 }
                 convertView.setTag(holder);
             } else {
                 holder = (ViewHolder) convertView.getTag();
             }
             //用颜色区分
             if (position == selectedIndex) {
            	 convertView.setBackgroundColor(getResources().getColor(R.drawable.orange));
             } else {
                 if (index == 0) {
                	 //第一个
                	 if (position / 5 % 2 == 0) {
                		 convertView.setBackgroundColor(getResources().getColor(R.drawable.light_blue_vintage2));
                	 } else {
                		 convertView.setBackgroundColor(getResources().getColor(R.drawable.light_blue_vintage3));
                	 }
                 } else if (index == 1) {
                	 if (position / 5 % 2 == 0) {
                		 convertView.setBackgroundColor(getResources().getColor(R.drawable.friendship4));
                	 } else {
                		 convertView.setBackgroundColor(getResources().getColor(R.drawable.friendship5));
                	 }
                 } else if (index == 2) {
                	 if (position / 5 % 2 == 0) {
                		 convertView.setBackgroundColor(getResources().getColor(R.drawable.yummy_blue5));
                	 } else {
                		 convertView.setBackgroundColor(getResources().getColor(R.drawable.yummy_blue6));
                	 }
                 } else if (index == 3) {
                	 if (position / 5 % 2 == 0) {
                		 convertView.setBackgroundColor(getResources().getColor(R.drawable.vintage_ex9));
                	 } else {
                		 convertView.setBackgroundColor(getResources().getColor(R.drawable.vintage_ex10));
                	 }
                 }
            	 
                 
                if (index == 4) {
         			 if (position / 5 % 2 == 0) {
                  		convertView.setBackgroundColor(getResources().getColor(R.drawable.light_blue_vintage2));
                  	} else {
                  		convertView.setBackgroundColor(getResources().getColor(R.drawable.light_blue_vintage3));
                  	}
                  } else if (index == 5) {
          			 if (position / 5 % 2 == 0) {
                  		convertView.setBackgroundColor(getResources().getColor(R.drawable.friendship4));
                  	} else {
                  		convertView.setBackgroundColor(getResources().getColor(R.drawable.friendship5));
                }
             }
            }
             
             if (marketIndex < 5) {
	    			holder.symbol.setText(""+symbolArray[position]+" ");	//后隔一空格
	    	} else {
	    		 holder.symbol.setText(symbolArray[position]);
	    	}
             
             holder.name.setText(nameArray[position]);
             holder.volume.setText(volArray[position]);
             holder.ltrade.setText(ltradeArray[position]);
             
             // Font sizes live in the model, so all tabs and rows share them. A code size of 0
             // means they were never set, and the first row drawn then seeds all three sizes.
             float tmpCodeFontSize = rankModel.getCodeFontSize();
             float tmpNamefontSize = rankModel.getNameFontSize();
             float tmpItemFontSize = rankModel.getItemFontSize();

             if (tmpCodeFontSize == 0) { 
            	 // getTextSize is in pixels, so dividing by scaledDensity gives sp for
            	 // setTextSize. For example, 42 px at scale 3.0 is 14 sp, and a stored adjustment
            	 // of 2 makes it 16.
            	 tmpCodeFontSize = (holder.symbol.getTextSize()) / scale;
            	 tmpNamefontSize = (holder.name.getTextSize()) / scale;
            	 tmpItemFontSize = (holder.ltrade.getTextSize()) / scale;
            	 
            	 // The adjustment added here is read from the "fontadj_rank" key.
            	 int fontAdj = getSharedPreferences("TQAndroid", MODE_PRIVATE).getInt("fontadj_rank", 0);
            	 if (fontAdj != 0) { 
            		 tmpCodeFontSize = tmpCodeFontSize + fontAdj;
            		 tmpNamefontSize = tmpNamefontSize + fontAdj;
            		 tmpItemFontSize = tmpItemFontSize + fontAdj;
            	 }
            	 
            	 rankModel.updateCodeFontSize(tmpCodeFontSize);
            	 rankModel.updateNameFontSize(tmpNamefontSize);
            	 rankModel.updateItemFontSize(tmpItemFontSize);
             }
             // setTextSize with a float uses sp, matching the units stored in the model. The three
             // item columns share one size.
             holder.symbol.setTextSize(tmpCodeFontSize);
             holder.name.setTextSize(tmpNamefontSize);
             holder.ltrade.setTextSize(tmpItemFontSize);
             holder.change.setTextSize(tmpItemFontSize);
             holder.volume.setTextSize(tmpItemFontSize);
             
             // Each cell learns its row, so a touch on it reports the right position to
             // onListTouched or onLongTouched.
             holder.name.setPosition(position);
             holder.ltrade.setPosition(position);
             holder.volume.setPosition(position);
             holder.change.setPosition(position);
             
             // The change cell's colour follows its sign. A leading '-' gives red, and a leading
             // '+' gives green unless the rest parses to zero, as in "+0.00", which gives gray.
             // Anything else, including an empty string, is also gray. The text after '+' has to
             // be a number for Double.valueOf to accept it.
             if  (chArray[position] != null) {
             if (chArray[position].trim().startsWith("-")) {
            	 holder.change.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_red));
            	 holder.change.setTextColor(Color.WHITE);
	            } else if (chArray[position].trim().startsWith("+")) {
	            	if (Double.valueOf(chArray[position].trim().substring(1)) == 0) {
	            		//灰色
	            		holder.change.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_gray));
	            		holder.change.setTextColor(Color.WHITE);
	            	} else {
	            		holder.change.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_green));
	            		holder.change.setTextColor(Color.WHITE);
	            	}
	            } else {
	            	holder.change.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_gray));
	            		holder.change.setTextColor(Color.WHITE);
	            }
             }
             holder.change.setText(chArray[position]);
             
             return convertView;
        }
        
        private LayoutInflater mInflater;

	    /**
	     * Fills every slot with an empty string, so getView never sets null text and getSymbol
	     * returns "" for rows with no data yet.
	     */
	    private void initStringArrays() {
	    	for (int i=0; i<MAX_ROWS; ++i) {
	    		symbolArray[i] = "";
	    		nameArray[i] = "";
	    		ltradeArray[i] = "";
	    		volArray[i] = "";
	    		chArray[i] = "";
	    	}
	    }
        
        
        /**
         * Cached child views of one row, stored as the row's tag so a recycled row can skip
         * findViewById.
         */
        class ViewHolder {
            TextView symbol;
            TouchableTextView name;
            TouchableTextView ltrade;
            TouchableTextView volume;
            TouchableTextView change;
        }
        
    } //end EfficientAdapter
    
    @Override
    public void onListTouched(int position) {
		
    	adapters[index].setSelected(position);
	}

	@Override
	public void onLongTouched(View view, int row, int col) {
		showMenu(view, row);
	}

    
    //----------------------------

    EfficientAdapter[] adapters = new EfficientAdapter[6];
    /**
     * Fires task every second from onCreate until onDestroy cancels it. The task only posts a
     * message, and the redraw happens on the handler's thread.
     */
    Timer timer = new Timer();
    /**
     * Set by updateRankValue and cleared after a redraw, so many cell updates within one second
     * cause a single notifyDataSetChanged.
     */
    boolean isDataCome = false;
    /**
     * One ListView per tab slot, left null until that tab is first shown. initUI replaces the
     * array, so after a rotation each tab looks its list up again in the new layout.
     */
    ListView lists[] = new ListView[6];
    /**
     * Computed in initUI from the pixel height. When true, long volume strings are shortened in
     * updateRankValue.
     */
    boolean needCutVol = false;
    
    TabHost tabHost = null;
    /**
     * Current tab, 0-3. It chooses which adapter and list receive data, touches and menu actions,
     * and it is the value saved per market in preferences.
     */
    int index = 0;
    /**
     * Market taken from the launching Intent's "market" extra. Values above 4 send goto actions to
     * TQQuote and change two column titles, and the value also picks the landscape row
     * percentages.
     */
    int marketIndex = 0;

	/**
	 * Must run before onStart, which uses the rankModel assigned here. onCreate and
	 * onConfigurationChanged both call it to rebuild the screen from scratch for the current
	 * orientation.
	 */
	public void initUI() {
		setContentView(R.layout.rank_hs);
		// Fresh list slots make the tab listener and the code below bind lists from the newly set
		// content view rather than the replaced one.
		lists = new ListView[6];
		
		Intent in = getIntent();
		Bundle data = in.getExtras();
    	// getExtras is used without a null check, so the starting Intent has to carry a "market"
    	// extra.
    	marketIndex = data.getInt("market");
		
		tabHost = (TabHost) this.findViewById(R.id.TabHostRank);
    	tabHost.setup();											//设置标签  
		
		DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
	    
	    // Tab height in pixels by density bucket: 420 dpi and up gets 100, 320 dpi (XHIGH) and up
	    // 70, 240 dpi (HIGH) and up 60, 120 dpi (LOW) and up 50, and anything lower 40.
	    int tabH = 0;
	    if (dm.densityDpi >= DisplayMetrics.DENSITY_420) {
	    	tabH = 100;
	    } else if (dm.densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
	    	tabH = 70;
	    } else if (dm.densityDpi >= DisplayMetrics.DENSITY_HIGH) {
	    	tabH = 60;
	    } else if (dm.densityDpi >= DisplayMetrics.DENSITY_LOW) {
	    	tabH = 50;
	    } else {
	    	tabH = 40;
	    }
	    
	    //横竖屏适应
	    width = dm.widthPixels;
	    height = dm.heightPixels;
        scale = dm.scaledDensity;
        
        // The row count is chosen from the sum of the pixel width and height, so it does not
        // change with orientation. Sums of 800, 1280 and 1334 give 12 rows, the other listed sums
        // give 20, and any other sum keeps the current static value.
        if (width + height == 800) {
        	MAX_ROWS = 12;
        } else if (width + height == 1280) {
        	MAX_ROWS = 12;
        } else if (width + height == 1334) {
        	MAX_ROWS = 12;
        } else if (width + height == 1500) {
        	MAX_ROWS = 20;
        } else if (width + height == 1600) {
        	MAX_ROWS = 20;
        } else if (width + height == 1624) {
        	MAX_ROWS = 20;
        } else if (width + height == 2000) {
        	MAX_ROWS = 20;
        } else if (width + height == 2080) {
        	MAX_ROWS = 20;
        } else if (width + height == 3000) {
        	MAX_ROWS = 20;
        } else if (width + height == 3120) {
        	MAX_ROWS = 20;
        } else if (width + height == 3200) {
        	MAX_ROWS = 20;
        } 
        
        // Uses the raw pixel height, so the same device can give different results in portrait and
        // landscape.
        if (height == 854 || height == 800) {
        	needCutVol = true;
        } else {
        	needCutVol = false;
        }
	    
		// Parallel arrays: tab i uses layout rankLayouts[i] and label rankLabels[i]. Its tag is
		// the string form of i, which onTabChanged parses back into index.
		int[] rankLayouts = new int[]{R.id.layout_gain, R.id.layout_loss, R.id.layout_vol, R.id.layout_tover};   
    	int[] rankLabels = new int[]{R.string.RANK_GAIN, R.string.RANK_LOS, R.string.RANK_VOL, R.string.RANK_TURN};
    	
    	//通过循环创建各标签
    	for (int i=0; i<rankLayouts.length; i++) {  
    		TabHost.TabSpec tabspec = tabHost.newTabSpec(""+i);  
    		tabspec.setIndicator(getResources().getString(rankLabels[i])).setContent(rankLayouts[i]);  
    		tabHost.addTab(tabspec);
    		TabWidget tw = tabHost.getTabWidget();  
    		View v = tw.getChildAt(i);
    		// Tab child i exists only after addTab, so its height and colours are set inside the
    		// loop right after adding it.
    		v.getLayoutParams().height = tabH;
    		TextView tv = (TextView)tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
    		//默认tab标签字体颜色为白色
    		tv.setTextColor(this.getResources().getColorStateList(android.R.color.white));
    		
    		if (tabHost.getCurrentTab() == i) {//选中  
    			v.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_light));  
    		} else{//不选中  
    			v.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_dark));
    		}
    		// Field names differ by SDK level. Any reflection failure, such as a missing field, is
    		// caught and printed so tab setup continues.
    		try {
    			String fields_name_left = null;
    			String fields_name_right = null;
    			if(Integer.valueOf(android.os.Build.VERSION.SDK)<=7)
    			{
    			    fields_name_left="mBottomLeftStrip";
    			    fields_name_right="mBottomRightStrip";
    			}
    			else
    			{
    			    fields_name_left="mLeftStrip";
    			    fields_name_right="mRightStrip";
    			}
    			//TabWidget.class中的左右分隔条字段需要反射
    			Field field_left = tw.getClass().getDeclaredField(fields_name_left); 
    			Field field_right = tw.getClass().getDeclaredField(fields_name_right); 
    			if (!field_left.isAccessible()) { 
    				field_left.setAccessible(true);
    			}
    			if (!field_right.isAccessible()) { 
    				field_right.setAccessible(true);
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		} 
    	}
    	
    	SharedPreferences prf = getSharedPreferences("TQAndroid", MODE_PRIVATE);
		// The last tab is remembered per market under "rank_" plus marketIndex, e.g. "rank_3".
		// Stored values of 4 or more fall back to the first tab.
		if (prf.getInt("rank_" + marketIndex, 0) < 4) {
			index = prf.getInt("rank_" + marketIndex, 0);
		} else {
			index = 0;
		}
    	
	    // Called before the change listener is attached, so it does not run onTabChanged. The
	    // initial tab's adapter and list are therefore built explicitly further down.
	    tabHost.setCurrentTab(index);
	    
	    final TabWidget tabWidget = tabHost.getTabWidget();
	    // Repaints the backgrounds because the loop above coloured them while tab 0 was still
	    // current.
	    for (int i=0; i<tabWidget.getChildCount(); i++) {
        	View v = tabWidget.getChildAt(i);
        	if (index == i) {
        		v.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_light));     
	        } else {
	        	v.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_dark));
	        }
        }
    
	    // List view ids in tab order, so listItems[index] is the list inside the tab at that
	    // index.
	    final int[] listItems = new int[]{R.id.rank_gain_items, R.id.rank_loss_items, R.id.rank_vol_items, R.id.rank_tover_items};  
    	
	    tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
            	
                // Repaints every tab so only the newly current one uses the light background.
                for (int i=0; i<tabWidget.getChildCount(); i++) {
                	View v = tabWidget.getChildAt(i);
                	if (tabHost.getCurrentTab() == i) {//选中  
                        v.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_light));     
    		        } else{//不选中  
    		        	v.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_dark));
    		        }
                }
                
                if (tabId != null) {
                	// The tag is the loop counter given to newTabSpec, so it parses to the tab
                	// index 0-3.
                	index = Integer.parseInt(tabId);
                	//tablayout的选择的标签
                    SharedPreferences.Editor preferencesEditor = getSharedPreferences("TQAndroid", MODE_PRIVATE).edit();
                    
                    preferencesEditor.putInt("rank_"+marketIndex, index);
                    preferencesEditor.commit();
                	
                	
                	 // Builds the adapter and list for a tab the first time it is shown after
                	 // initUI. Later visits reuse them, keeping their arrays.
                	 if (lists[index] == null) {
                		 adapters[index] = new EfficientAdapter(TQRank_HS.this);
                		 lists[index] = (ListView)findViewById(listItems[index]);
                    	
                    	lists[index].setAdapter(adapters[index]);
                    	
                    	lists[index].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                    		
                    	    @Override
                    	    public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
                    	            long arg3) {
                    	    	// Reads the field index when it fires, which is the tab shown at
                    	    	// that moment.
                    	    	adapters[index].setSelected(position);
                    	    }

                    	    @Override
                    	    public void onNothingSelected(AdapterView<?> arg0) {
                    	    }
                    	});   
            		 
                    	lists[index].setOnItemClickListener(new AdapterView.OnItemClickListener() {

                 			@Override
                 			public void onItemClick(AdapterView<?> parent, View view,
                 					int position, long id) {
                 				adapters[index].setSelected(position);
                 			}
                 		});
                    }
                	
        			 // Column titles of the volume and turnover tabs depend on the market: markets
        			 // above 4 use TELE_CH and the rest use TELE_CHP_S. findViewById may return
        			 // null, which is why the result is checked.
        			 if (index == 2) { // "历史总成交量";
        				 
     					TextView tv = (TextView) findViewById(R.id.rank_tit_vol);
     					if (tv != null) {
     						if (marketIndex > 4) {
     							tv.setText(getResources().getString(R.string.TELE_CH));
     						} else {
     							tv.setText(getResources().getString(R.string.TELE_CHP_S));
     						}
     					}
         				
         			} else if (index == 3) { //换手率
     					TextView tv = (TextView) findViewById(R.id.rank_tit_tover);
     					if (tv != null) {
     						if (marketIndex > 4) {
     							tv.setText(getResources().getString(R.string.TELE_CH));
     						} else {
     							tv.setText(getResources().getString(R.string.TELE_CHP_S));
     						}
     					} 
         			}
                    
                    // Data for the new tab is requested only while logged on; otherwise a tip is
                    // shown if a login is under way. Other requests come from onStart, IOStarted
                    // and onConfigurationChanged.
                    if (TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED) {
                        //发送实时行情订阅列表
                    	rankModel.requestSym(marketIndex, index);
                    } else if (isLoginNow) {
                    	//dialog
                    	tipNotConnect();
                    }
                    
                }
           }
        });
	    
		// Cleared along with the new adapter, so the timer's next refresh waits for fresh
		// updateRankValue calls.
		isDataCome = false;
		// The initial tab is bound here because setCurrentTab ran before the listener existed. The
		// set-up matches the one in onTabChanged.
		adapters[index] = new EfficientAdapter(this);
    	lists[index] = (ListView)findViewById(listItems[index]);
    	
    	lists[index].setAdapter(adapters[index]);
    	
    	lists[index].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
    		
    	    @Override
    	    public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
    	            long arg3) {
    	    	adapters[index].setSelected(position);
    	    }

    	    @Override
    	    public void onNothingSelected(AdapterView<?> arg0) {
    	    }
    	});   
		 
    	lists[index].setOnItemClickListener(new AdapterView.OnItemClickListener() {

 			@Override
 			public void onItemClick(AdapterView<?> parent, View view,
 					int position, long id) {
 				adapters[index].setSelected(position);
 			}
 		});
    	
    	// onStart depends on this assignment, and it holds because onCreate always calls initUI
    	// before the activity starts.
    	rankModel = ((TQApp) getApplicationContext()).getRankModel();
    	rankModel.updateMaxItemRow(MAX_ROWS);
    	
    	marketIndex = getIntent().getExtras().getInt("market");
    	
    	// The menu button is optional in the layout. Its tag "menu" is what mClickListener matches
    	// on.
    	menuBt = (ImageButton) findViewById(R.id.menu);
    	if (menuBt != null) {
    		menuBt.setTag("menu");
    		menuBt.setOnClickListener(mClickListener);
    	}
    	
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to come before setContentView in initUI, because window features are accepted only
		// before content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		initUI();
		
	    // First refresh tick comes one second after creation, then one every second.
	    timer.schedule(task, 1000, 1000);
	}
	
	@Override
    protected String getPageTitle() {
		
        return getResources().getString(R.string.MENU_RANK);
    }

	/**
	 * Only the menu button is given this listener. It casts the view's tag to String and acts only
	 * on "menu".
	 */
	View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			String tag = (String) v.getTag();

			if (tag.equals("menu")) {
				PopupMenu popup = new PopupMenu(TQRank_HS.this, findViewById(R.id.menu));
			    
			    popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());
			    
			    Menu menu = popup.getMenu();
			    // Goto items are added only when the selected row has a symbol. Both carry an
			    // Intent with the "symbol" extra, which popupClickWat later points at a target
			    // class.
			    String symbol = adapters[index].getSymbol(adapters[index].getSelected());
				if (symbol != null && !symbol.equals("")) {
						
						Intent intent = new Intent();
						intent.putExtra("symbol", symbol);
					
				
					if (marketIndex > 4) {
						menu.add(0, 0, 0, getString(R.string.GOTO) + getString(R.string.QUOTE)).setIntent(intent);
					} else {
						menu.add(0, 0, 0, getString(R.string.GOTO) + getString(R.string.MENU_TELE)).setIntent(intent);
					}
					
					menu.add(0, 1, 0, getString(R.string.GOTO) + getString(R.string.CHART)).setIntent(intent);
				}
				
				
				SharedPreferences prf = getSharedPreferences("TQAndroid", MODE_PRIVATE);
				int fontAdj = prf.getInt("fontadj_rank", 0);

				String fontAddTitle = getResources().getString(R.string.FONT_ADD);
				String fontReduceTitle = getResources().getString(R.string.FONT_REDUCE);
				
				// The current adjustment is shown in both titles with its sign: +2 appears as
				// ":+2", and -1 as ":-1" because the negative number carries its own sign. At 0 no
				// suffix is added.
				if (fontAdj > 0) {
					fontAddTitle = fontAddTitle + "(" + getResources().getString(R.string.CURRENT) + ":+" + fontAdj + ")";
					fontReduceTitle = fontReduceTitle + "(" + getResources().getString(R.string.CURRENT) + ":+" + fontAdj + ")";
				} else if (fontAdj < 0) {
					fontAddTitle = fontAddTitle + "(" + getResources().getString(R.string.CURRENT) + ":" + fontAdj + ")";
					fontReduceTitle = fontReduceTitle + "(" + getResources().getString(R.string.CURRENT) + ":" + fontAdj + ")";
				} 
				
				menu.add(0, 2, 2, fontAddTitle);
				menu.add(0, 3, 3, fontReduceTitle);
				
				// Item ids 0-3 set here are decoded by popupClickWat.
				popup.setOnMenuItemClickListener(popupClickWat);
				popup.show();
    		}
        }
    };
    
    //popupClickWat
    PopupMenu.OnMenuItemClickListener popupClickWat = new PopupMenu.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// Ids 0 and 1 exist only when a symbol was selected, so their items always carry an
			// Intent. Id 0 opens TQQuote for markets above 4 and TQTeletext otherwise; id 1 opens
			// TQChart.
			int i = item.getItemId();
			switch(i) {
				case 0:
					
					Intent intent = item.getIntent();
					if (marketIndex > 4) {
						intent.setClass(TQRank_HS.this, TQQuote.class);
					} else {
					
						intent.setClass(TQRank_HS.this, TQTeletext.class);
					}
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					
					break;
					
				case 1:		//chart
					
					Intent intentChart = item.getIntent();
					intentChart.setClass(TQRank_HS.this, TQChart.class);
					
					intentChart.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intentChart);
					break;
					
				case 2:		//放大字体
					
					adjustFontSize(1);
					break;
					
				case 3:		//缩小字体
					
					adjustFontSize(-1);
					break;
			}
			
			// Returning true marks the click as handled.
			return true;
		}
	};
    
	/**
	 * The parameter index is the touched row, while this.index is the current tab, and both are
	 * used below.
	 */
	public void showMenu(View view, int index) {
		
		PopupMenu popup = new PopupMenu(TQRank_HS.this, view);
	    // Replaced by popupClickWat further down before the popup is shown, so item clicks are
	    // handled there.
	    popup.setOnMenuItemClickListener(this);
	    // Inflates the popupmenu layout before the dynamic items are appended.
	    popup.inflate(R.layout.popupmenu);
	    
	    Menu menu = popup.getMenu();
	    
	    String symbol = adapters[this.index].getSymbol(index);
		if (symbol != null && !symbol.equals("")) {
				
				Intent intent = new Intent();
				intent.putExtra("symbol", symbol);
			
		
				if (marketIndex > 4) {
					menu.add(0, 0, 0, getString(R.string.GOTO) + getString(R.string.QUOTE)).setIntent(intent);
				} else {
					menu.add(0, 0, 0, getString(R.string.GOTO) + getString(R.string.MENU_TELE)).setIntent(intent);
				}
				
				menu.add(0, 1, 0, getString(R.string.GOTO) + getString(R.string.CHART)).setIntent(intent);
		}
		
		
		SharedPreferences prf = getSharedPreferences("TQAndroid", MODE_PRIVATE);
		int fontAdj = prf.getInt("fontadj_rank", 0);

		String fontAddTitle = getResources().getString(R.string.FONT_ADD);
		String fontReduceTitle = getResources().getString(R.string.FONT_REDUCE);
		
		if (fontAdj > 0) {
			fontAddTitle = fontAddTitle + "(" + getResources().getString(R.string.CURRENT) + ":+" + fontAdj + ")";
			fontReduceTitle = fontReduceTitle + "(" + getResources().getString(R.string.CURRENT) + ":+" + fontAdj + ")";
		} else if (fontAdj < 0) {
			fontAddTitle = fontAddTitle + "(" + getResources().getString(R.string.CURRENT) + ":" + fontAdj + ")";
			fontReduceTitle = fontReduceTitle + "(" + getResources().getString(R.string.CURRENT) + ":" + fontAdj + ")";
		} 
		
		menu.add(0, 2, 2, fontAddTitle);
		menu.add(0, 3, 3, fontReduceTitle);
		
		popup.setOnMenuItemClickListener(popupClickWat);
		popup.show();
		
	}
	
	
	@Override
    public boolean onMenuItemClick(MenuItem item) {
		// Handles the same ids as popupClickWat, with id 0 going to TQQuote or TQTeletext by
		// market and id 1 to TQChart.
		int i = item.getItemId();
		switch(i) {
			case 0:
				Intent intent = item.getIntent();
				if (marketIndex > 4) {
					intent.setClass(TQRank_HS.this, TQQuote.class);
				} else {
				
					intent.setClass(TQRank_HS.this, TQTeletext.class);
				}
				
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				
				break;
				
			case 1:		//chart
				
				Intent intentChart = item.getIntent();
				intentChart.setClass(TQRank_HS.this, TQChart.class);
				
				intentChart.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intentChart);
				break;
				
			case 2:
				adjustFontSize(1);
				break;
				
			case 3:
				adjustFontSize(-1);
				break;
		}
        return false;
    }
	
	
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		
		// Intercepts the system options menu and shows an equivalent popup anchored on the menu
		// button, built from the selected row in the same way as mClickListener.
		PopupMenu popup = new PopupMenu(TQRank_HS.this, findViewById(R.id.menu));
	    popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());
	    
	    Menu menu_ = popup.getMenu();
	    
	    String symbol = adapters[index].getSymbol(adapters[index].getSelected());
		if (symbol != null && !symbol.equals("")) {
		
				Intent intent = new Intent();
				intent.putExtra("symbol", symbol);
			
			
				if (marketIndex > 4) {
					menu_.add(0, 0, 0, getString(R.string.GOTO) + getString(R.string.QUOTE)).setIntent(intent);
				} else {
					menu_.add(0, 0, 0, getString(R.string.GOTO) + getString(R.string.MENU_TELE)).setIntent(intent);
				}
				
				menu_.add(0, 1, 0, getString(R.string.GOTO) + getString(R.string.CHART)).setIntent(intent);
		}
		
		
		SharedPreferences prf = getSharedPreferences("TQAndroid", MODE_PRIVATE);
		int fontAdj = prf.getInt("fontadj_rank", 0);

		String fontAddTitle = getResources().getString(R.string.FONT_ADD);
		String fontReduceTitle = getResources().getString(R.string.FONT_REDUCE);
		
		if (fontAdj > 0) {
			fontAddTitle = fontAddTitle + "(" + getResources().getString(R.string.CURRENT) + ":+" + fontAdj + ")";
			fontReduceTitle = fontReduceTitle + "(" + getResources().getString(R.string.CURRENT) + ":+" + fontAdj + ")";
		} else if (fontAdj < 0) {
			fontAddTitle = fontAddTitle + "(" + getResources().getString(R.string.CURRENT) + ":" + fontAdj + ")";
			fontReduceTitle = fontReduceTitle + "(" + getResources().getString(R.string.CURRENT) + ":" + fontAdj + ")";
		} 
		
		menu_.add(0, 2, 2, fontAddTitle);	//字体放大
		menu_.add(0, 3, 3, fontReduceTitle);
		
		
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
    			int i = item.getItemId();
    			switch(i) {
    				case 0:
    					
    					Intent intent = item.getIntent();
    					if (marketIndex > 4) {
    						intent.setClass(TQRank_HS.this, TQQuote.class);
    					} else {
    					
    						intent.setClass(TQRank_HS.this, TQTeletext.class);
    					}
    					
    					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    					startActivity(intent);
    					
    					break;
    					
    				case 1:		//chart
    					
    					Intent intentChart = item.getIntent();
    					intentChart.setClass(TQRank_HS.this, TQChart.class);
    					
    					intentChart.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    					startActivity(intentChart);
    					break;
    					
    				case 2:		//放大字体
    					
    					adjustFontSize(1);
    					break;
    					
    				case 3:		//缩小字体
    					
    					adjustFontSize(-1);
    					break;
    			}
    			
                return true;
            }
        });
		
		popup.show();
		
		// Returning false stops the system menu from opening, so only the popup is seen.
		return false;
	}
	

	 @Override    
    public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
    }  
	 
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Cleared and rebuilt on every preparation, so the font titles reflect the current stored
		// adjustment and the login item tracks the connection state.
		menu.clear();
		
		if (marketIndex > 4) {
			menu.add(0, 0, 0, getString(R.string.GOTO) + getString(R.string.QUOTE));
		} else {
			menu.add(0, 0, 0, getString(R.string.GOTO) + getString(R.string.MENU_TELE));
		}
		
		menu.add(0, 1, 1, getString(R.string.GOTO) + getString(R.string.CHART));

		
		SharedPreferences prf = getSharedPreferences("TQAndroid", MODE_PRIVATE);
		int fontAdj = prf.getInt("fontadj_rank", 0);

		String fontAddTitle = getResources().getString(R.string.FONT_ADD);
		String fontReduceTitle = getResources().getString(R.string.FONT_REDUCE);
		
		if (fontAdj > 0) {
			fontAddTitle = fontAddTitle + "(" + getResources().getString(R.string.CURRENT) + ":+" + fontAdj + ")";
			fontReduceTitle = fontReduceTitle + "(" + getResources().getString(R.string.CURRENT) + ":+" + fontAdj + ")";
		} else if (fontAdj < 0) {
			fontAddTitle = fontAddTitle + "(" + getResources().getString(R.string.CURRENT) + ":" + fontAdj + ")";
			fontReduceTitle = fontReduceTitle + "(" + getResources().getString(R.string.CURRENT) + ":" + fontAdj + ")";
		} 
		
		menu.add(0, 2, 2, fontAddTitle);
		menu.add(0, 3, 3, fontReduceTitle);

		menu.add(0, 4, 4, R.string.BACK);
		
		// The login item, id 5, appears only while not connected.
		if (TQMisc.getLogonFlag() == TQMisc.STATE_NOT_CONNECT) {
			menu.add(0, 5, 5,getString(R.string.LOGIN));
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		super.onOptionsItemSelected(item);
		int i = item.getItemId();
		switch(i) {
			case 0:
				Intent intent = new Intent();
				if (marketIndex > 4) {
					intent.setClass(TQRank_HS.this, TQQuote.class);
				} else {
				
					intent.setClass(TQRank_HS.this, TQTeletext.class);
				}
				
				// REORDER_TO_FRONT brings an existing instance of the target activity forward
				// instead of stacking another.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				
				Bundle bundle = new Bundle();
	    		
				// Reads the array directly at the selected row. The selection defaults to row 0,
				// and an empty symbol means nothing is started.
				String symbol = adapters[index].symbolArray[adapters[index].getSelected()];
	    		if (symbol != null && !symbol.equals("")) {
	    			bundle.putString("symbol", symbol);
	    			
	    			intent.putExtras(bundle);
	    			
	    			startActivity(intent);
	    		}
				
				break;
			case 1:		//chart
				Intent intentChart = new Intent();
				intentChart.setClass(TQRank_HS.this, TQChart.class);
				
				Bundle bundleChart = new Bundle();
	    		
				String symbolChart = adapters[index].symbolArray[adapters[index].getSelected()];
	    		if (symbolChart != null && !symbolChart.equals("")) {
	    			bundleChart.putString("symbol", symbolChart);
	    			
	    			intentChart.putExtras(bundleChart);
	    			intentChart.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    			startActivity(intentChart);
	    		}
				
				break;
			case 2:		//放大字体
				
				adjustFontSize(1);
				break;
				
			case 3:		//缩小字体
				
				adjustFontSize(-1);
				break;
			case 4:
				this.finish();
				break;	
			case 5:
					showLogin();
					break;	
		}
		return true;
		
	}
	
	/**
	 * 调整字体大小
	 * @param adj
	 */
	public void adjustFontSize(int adj) {
	    // The stored adjustment and the model's sizes move together. With a stored 1 and adj of
	    // -1, the preference becomes 0 and each model size drops by 1 sp. The preference is what
	    // getView adds when it seeds the sizes from the views.
	    SharedPreferences prf = getSharedPreferences("TQAndroid", MODE_PRIVATE);
		int orgAdj = prf.getInt("fontadj_rank", 0);
		int newAdj = orgAdj + adj;
		
	    SharedPreferences.Editor preferencesEditor = prf.edit();

	    preferencesEditor.putInt("fontadj_rank", newAdj);
	    preferencesEditor.commit();
	    
	    //adjust by Model.rankModel.ItemFontSize, Code, Name
	    float codeFontSize = rankModel.getCodeFontSize();
	    float nameFontSize = rankModel.getNameFontSize();
	    float itemFontSize = rankModel.getItemFontSize();
	    
	    rankModel.updateCodeFontSize(codeFontSize + adj);
	    rankModel.updateNameFontSize(nameFontSize + adj);
	    rankModel.updateItemFontSize(itemFontSize + adj);
	    
	    //refresh
	 	adapters[index].notifyDataSetChanged();
	    
	}
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	// initUI re-reads the display metrics and rebuilds the tabs for the new orientation. The
    	// model's last data for this market and tab is then cleared and, when connected, requested
    	// again.
    	initUI();
    	rankModel.clearLast(marketIndex, index);
    	if (TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED) {
    		rankModel.requestSym(marketIndex, index);
    	}
    }
    
	@Override
	public void onStart() {
		//model注册
		rankModel.setIRankListener(this);
    	
    	// Registration comes first, so values answering this request reach updateRankValue.
    	if (TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED) {
    		rankModel.requestSym(marketIndex, index);
    	}
		
		super.onStart();
	}
    
	@Override
	public void onStop() {
		
		// Unregistering stops updateRankValue writes while the screen is hidden. clearLast drops
		// the model's data for this market and tab, which onStart requests again.
		rankModel.setIRankListener(null);
		rankModel.clearLast(marketIndex, index);
		
		TQApp myApp = ((TQApp) getApplicationContext());
        // Also removes this activity from the connection listeners of the shared data object.
        myApp.getIData().unregisterConnListener(this);
		
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		// Stops the timer thread; otherwise task would keep posting to timerHandler after the
		// activity is gone.
		timer.cancel();
		super.onDestroy();
	}
	
	@Override
	public void connBroken() {
		
		super.connBroken();
	}

	@Override
	public void IOStarted() {
		super.IOStarted();
		// Requests ranking data for the current market and tab once IO starts, without the logon
		// check that other callers make.
		rankModel.requestSym(marketIndex, index);
	}
	
	@Override
	public void onSymbolFail(int row, String errMnemonic, String errAdditional) {
		
		// Reports the failure through the inherited superDialogHandler with MessageType 6 and only
		// the first word of the trimmed mnemonic, so "ABC DEF" becomes "ABC". errMnemonic must not
		// be null.
		Bundle _bundle = new Bundle();
	    //发送消息
		_bundle.putInt("MessageType", 6);
		errMnemonic = errMnemonic.trim();
		int pos = errMnemonic.indexOf(" ");
		if (pos != -1) {
			errMnemonic = errMnemonic.substring(0, pos);
		}
		_bundle.putString("Symbol", errMnemonic);
		
	 	Message m = new Message();
	 	m.setData(_bundle);
	 	superDialogHandler.sendMessage(m);
	}

	@Override
	public void onSymbolSuccess(int row, String mnemonic) {
		
	}
    
	@Override
	public void updateRankValue(int index, int column, String value) {
		
		// The row argument shadows the tab field, so this.index picks the adapter. Columns map as
		// 0 symbol, 1 name, 2 volume, 3 last trade and 4 change; other columns store nothing but
		// still set isDataCome. The row must be below the adapter's array length.
		if (column == 0) {
			
			adapters[this.index].symbolArray[index] = value;
		} else if (column == 1) {
			value = value.trim();
			// Under the zh_CN locale the trimmed name is passed through app.big5ToGB before it is
			// stored.
			if (TQMisc.LOCALE.equals("zh_CN")) {
				value = app.big5ToGB(value);
				
			}
			adapters[this.index].nameArray[index] = value;
		} else if (column == 2) {
			// When needCutVol is set, volumes longer than six characters that end in K, M or T
			// lose the character just before the suffix, so "1234.56M" becomes "1234.5M".
			if (needCutVol && value != null && value.length() > 6) {
				if (value.endsWith("K") || value.endsWith("M") || value.endsWith("T")) {
					String key = value.substring(value.length() - 1);
					value = value.substring(0, value.length() - 2) + key;
					
				}
			}
			adapters[this.index].volArray[index] = value;
		} else if (column == 3) {
			adapters[this.index].ltradeArray[index] = value;
		} else if (column == 4) {
			adapters[this.index].chArray[index] = value;
		}

        // The list is not redrawn here; the next timer tick does that on the handler's thread.
        isDataCome = true;
		
	}
	
	@Override
	public void onTouchMoved(int position) {
		
	}

	/**
	 * Created with the Looper of the thread constructing the activity, which is the main thread,
	 * so notifyDataSetChanged runs where views may be touched.
	 */
	Handler timerHandler = new Handler() {		  
        @Override
        public void handleMessage(Message msg) {  
        	if (isDataCome) {
        		adapters[index].notifyDataSetChanged();
        		isDataCome = false;
        	}
        	
            super.handleMessage(msg);  
        }  
   };  
     
    /**
     * Runs on the Timer's own thread and only posts an empty message, leaving all view work to
     * timerHandler.
     */
    TimerTask task = new TimerTask() {  
        @Override
        public void run() {  
              
            Message message = new Message();
              
            timerHandler.sendMessage(message);  
        }  
    };
	
}
