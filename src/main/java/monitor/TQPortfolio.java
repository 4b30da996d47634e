/*
 * Shows a saved list of symbols as a table and keeps it on screen while quotes arrive. Symbol
 * codes and each row's op, qt and ba fields load from shared preferences, and save writes them
 * back after every add, edit, move or delete and again in onStop. The inner adapter holds two
 * parallel lists, codes and nine-slot column arrays, and every edit changes both at the same
 * index. Values from the shared PortfolioModel enter through updateValue, which fills a slot,
 * recomputes the row's cost, value and gain slots in computeGL, and raises isDataCome so that a
 * one-second timer refreshes the list. The offset x picks which slots the visible columns show,
 * and buttons, options menu and popups all lead to the same onAdd, onEdit, onDel and onUpDown
 * paths, which also tell the model what to request.
 */
package monitor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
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

import chart.TQChart;

import com.tq.R;
import com.tq.TQApp;

import hk.TQTeletext;

import image.TouchableTextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import misc.TQActivity;
import misc.TQMisc;

import model.IPortfolioListener;
import model.PortfolioModel;

import quote.TQQuote;

public class TQPortfolio extends TQActivity implements IPortfolioListener,IListListener,PortEditorDialog.PortEditorDialogListener{
	/**
	 * Rebuilt from preferences in onConfigurationChanged, so every listener below must reach it
	 * through this field and not keep a copy.
	 */
	EfficientAdapter  adapter;
	ListView listView;
	int width;
	int[] tit_ids;
	/**
	 * Application-wide model; this activity registers as its listener in onStart and unregisters
	 * in onStop, so quote callbacks only arrive while it is started.
	 */
	PortfolioModel portModel;
	/**
	 * Raised by updateValue for each incoming value and cleared by timerHandler, so a burst of
	 * updates costs at most one list refresh per timer tick.
	 */
	boolean isDataCome = false;
	Timer timer = new Timer();
	/**
	 * Horizontal column offset: visible column i shows slot i+x. onTouchMoved keeps it within 0..5
	 * in portrait (four columns) and 0..2 in landscape (seven columns), so slot x+3 or x+6 never
	 * passes slot 8.
	 */
	int x=0;
	/**
	 * Replaced by the display's scaledDensity in onCreate; getView divides pixel text sizes by it
	 * to get sp values for setTextSize.
	 */
	float scale = (float)1.5;
	/**
	 * One header string per slot, and its length (9) sets the size of every row array. Slots 2, 3
	 * and 8 hold the saved op, qt and ba values, slot 1 is read as the last price, and slots 4 to
	 * 7 are filled by computeGL.
	 */
	int[] titKey_ids = new int[]{R.string.DN_NAME,	R.string.DN_LTRADE, R.string.PORT_OP, R.string.PORT_QT, R.string.PORT_COST,
			 													R.string.PORT_MKTVAL, R.string.PORT_GL, R.string.PORT_GL_P, R.string.ISBID};
	/**
	 * Prefix of the four preference keys _syms, _ops, _qts and _bas that save writes and the
	 * adapter constructor reads.
	 */
	public static final String PREF_PORT = "Portfolio";
	public static final int DEFAULT_ROWS = 0;
	int lastUpdateRow=0;
	/**
	 * Distinct symbols reported by onSymbolFail; cleared before each new batch of requests so the
	 * toast lists only failures since the last change.
	 */
	ArrayList<String> failedSyms = new ArrayList<String>();
	/**
	 * Reused by computeGL; formats with the default locale's grouping, which the later "." and "-"
	 * checks rely on.
	 */
	NumberFormat nfm = NumberFormat.getInstance();

   @Override
   protected String getPageTitle(){
      return getResources().getString(R.string.PORT);
   }
	
	 /** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before setContentView, and setFeatureInt after it, or the
        // custom title bar is not applied.
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.portfolio);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.port_title_bar);
        listView = (ListView) this.findViewById(R.id.port_items);
		
       // The adapter reads saved rows from preferences in its constructor, so the list is filled
       // before any quote arrives.
       adapter = new EfficientAdapter(this);
 		listView.setAdapter(adapter);
 		// onNothingSelected passes -1, which setSelected ignores, so the last chosen row stays
 		// highlighted.
 		listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
 			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
 				adapter.setSelected(pos);
 				
 			}
 			public void onNothingSelected(AdapterView<?> parent) {
 				adapter.setSelected(-1);
 			}
 		});
 		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
 			public void onItemClick(AdapterView<?> arg0, View view, int position,
 					long arg3) {
 				adapter.setSelected(position);
 			}
 		});
 		
 		// Each button's tag is the key mClickListener compares against to pick the action.
 		Button bt_add = (Button)this.findViewById(R.id.add);
 		bt_add.setTag("add");
 		bt_add.setOnClickListener(mClickListener);
 		Button bt_up = (Button)this.findViewById(R.id.up);
 		bt_up.setTag("up");
 		bt_up.setOnClickListener(mClickListener);
 		Button bt_edit = (Button)this.findViewById(R.id.edit);
 		bt_edit.setTag("edit");
 		bt_edit.setOnClickListener(mClickListener);
 		Button bt_down = (Button)this.findViewById(R.id.down);
 		bt_down.setTag("down");
 		bt_down.setOnClickListener(mClickListener);
 		Button bt_del = (Button)this.findViewById(R.id.del);
 		bt_del.setTag("del");
 		bt_del.setOnClickListener(mClickListener);
 		ImageButton bt_menu = (ImageButton)this.findViewById(R.id.menu);
 		bt_menu.setTag("menu");
 		bt_menu.setOnClickListener(mClickListener);
 		
   	// Same model instance for the whole app, so requests and cached values outlive this activity.
   	portModel = ((TQApp)this.getApplicationContext()).getPortfolioModel();
   	
   	isDataCome=false;
   	
   	Resources resources = this.getApplicationContext().getResources();   
   	DisplayMetrics dm = resources.getDisplayMetrics();
   	scale = dm.scaledDensity;
    	width = dm.widthPixels;
    	 
    	// First tick after one second, then every second until onDestroy cancels the timer.
    	timer.schedule(task, 1000, 1000);
    }
	
	/**
	 * Swaps rows idx and idx+off in the adapter and the model's request rows alike, then saves.
	 * Callers check that both indexes are in range.
	 */
	public void onUpDown(int idx,int off){
		adapter.onUpDown( idx, off);
		// Cleared before the model is asked again, so a later failure toast lists only symbols
		// from this request.
		failedSyms.clear();
		portModel.requestSymUpDown( idx, off);
		
		save();
	}
	
	/**
	 * Removes the row if idx is valid, tells the model to drop that index (empty code, flag
	 * false), saves, and redraws.
	 */
	public void onDel(int idx){
		if(idx>=0&&idx<adapter.codeArray.size()) adapter.delRow(idx);
		failedSyms.clear();
		portModel.requestAddDelSym(idx, "", false, "");
		
		save();
		adapter.notifyDataSetChanged();
 		// Setting the adapter again forces the list to rebuild its rows after the removal.
 		listView.setAdapter(adapter);
	}
	
	/**
	 * Replaces the row at idx with the dialog's values and asks the model for the new code at the
	 * same index. The selection does not change.
	 */
	public void onEdit(String code,String op,String qt,int ba,int idx){
		if(idx>=0&&idx<adapter.codeArray.size())adapter.updateCode(idx, code,op,qt,ba);
		failedSyms.clear();
		portModel.requestSym( idx, code);
 		
 		save();
	}
	
	/**
	 * idx is the selected row, and the new row goes after it. Example: selection 2 inserts at 3
	 * and the model is told index 3; an empty list has selection -1, so the row goes to 0.
	 */
	public void onAdd(String code,String op,String qt,int ba,int idx){
		if(idx<adapter.codeArray.size()+1)
		adapter.addCode(idx, code,op,qt,ba);
		failedSyms.clear();
		adapter.notifyDataSetChanged();
 		save();
		// Saving before the model request means the new row is stored even if the request fails.
		portModel.requestAddDelSym(idx+1, code, true, op);
	}

   /**
    * Handles the buttons tagged in onCreate; each branch matches a numbered case in
    * switchMenuItem.
    */
   View.OnClickListener mClickListener = new View.OnClickListener(){
   	
   	public void onClick(View v) {
   		String type = (String)v.getTag();
   		if(type.equals("add")){
      		  PortEditorDialog dialog = new PortEditorDialog( TQPortfolio.this, TQPortfolio.this,TQPortfolio.this);
      		  dialog.setLastIndex(adapter.getSelectIndex());
				    dialog.setEditType(type);
				    dialog.show();
				    dialog.setLastCode("");
        }else if(type.equals("edit")){
        	// Edit needs a selected row; the dialog is then filled with that row's code and its
        	// op, qt and ba slots.
        	if(adapter.getSelectIndex()>=0){
      		  PortEditorDialog dialog = new PortEditorDialog( TQPortfolio.this, TQPortfolio.this,TQPortfolio.this);
      		  dialog.setLastIndex(adapter.getSelectIndex());
			    dialog.setEditType(type);
			    dialog.show();
			    dialog.setLastCode(adapter.getSelectCode());
			    String []s = adapter.getSelectCols();
			    // Slot 8 must parse as an integer; if it does not, the exception is logged and the
			    // dialog keeps its defaults.
			    if(s!=null) 
			    	try{ dialog.updateLastCols(s[2], s[3],Integer.parseInt(s[8]) );
			    	}catch(Exception e){ Log.e("Portfolio","Exception at OnClickListener edit"); }
			    
        	}
        }else if(type.equals("del")){
	    		if(adapter.getSelectIndex()>=0){
	    			onDel(adapter.getSelectIndex());
            }
            
        }else if(type.equals("up")){
        	// Up needs a row above, so index 0 is excluded.
        	if(adapter.getSelectIndex()>0){
        		onUpDown(adapter.getSelectIndex(), -1);
            }
            
        }else if(type.equals("down")){
        	// Down needs a row below, so the last index is excluded.
        	if(adapter.getSelectIndex()>=0&&adapter.getSelectIndex()<adapter.codeArray.size()-1){
        		onUpDown(adapter.getSelectIndex(), + 1);
            }
            
        }else if(type.equals("menu")){
        	showUserPopupMenu();
        	
        }
   	}
		
	};
	
	/**
	 * Shared by every popup here, so their item IDs go to the same switch as the options menu.
	 */
	PopupMenu.OnMenuItemClickListener popupClickWat = new PopupMenu.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			return switchMenuItem(item);
		}
	};
	
	/**
	 * Splits a saved comma list. null or "" gives an empty array, and a string without commas
	 * gives a single element. Empty fields keep their place, so the lists stay aligned by row; a
	 * trailing comma adds no element.
	 */
	public static String[] getArrayFromSaved(String str){
		String[] arr;
		if(str != null && !str.equals("")){
			if(str.indexOf(",")!=-1){
				// String.split drops trailing empty strings, which is how the comma that save
				// writes after the last field adds nothing.
				arr = str.split(",");
			}else
				arr = new String[]{str};
		}else{ arr = new String[0]; }
		return arr;
	}
	
   /**
    * Owns the table's rows. codeArray and arrays are parallel, with row i's code at codeArray[i]
    * and its nine slots at arrays[i], so each method that inserts, removes or swaps does it to
    * both lists.
    */
   private class EfficientAdapter extends BaseAdapter {   	
      private LayoutInflater mInflater;
      private List<String> codeArray = new ArrayList<String>();
      private List<String[]> arrays = new ArrayList<String[]>();
      /**
       * Highlighted row index, or -1 when the list is empty; most actions use it as their target.
       */
      int selectedIndex=0;

      /**
       * Loads the four saved comma lists. Row count follows the symbol list, and the other lists
       * fill slots by position.
       */
      public EfficientAdapter(Context context) {
         mInflater = LayoutInflater.from(context);
         SharedPreferences p = getSharedPreferences(getResources().getString(R.string.PREF_NAME), Context.MODE_PRIVATE);
         
         String syms = p.getString(PREF_PORT+"_syms",null);
         String ops = p.getString(PREF_PORT+"_ops",null);
         String qts = p.getString(PREF_PORT+"_qts",null);
         String bas = p.getString(PREF_PORT+"_bas",null);
         
         String[] a = getArrayFromSaved(syms);
			String[] oa = getArrayFromSaved(ops);
			String[] qa = getArrayFromSaved(qts);
			String[] bs = getArrayFromSaved(bas);
			
			for(int i=0;i<a.length && a[i]!=null;i++){
				// Empty fields and the literal text "null" both become an empty code, which
				// getView shows as a blank row.
				if(!a[i].equals("") &&  !a[i].equals("null"))
					codeArray.add(a[i]);
				else
					codeArray.add("");
				// Starts all slots null; initStringArrays right after fills each one, so later
				// code can call methods on them.
				arrays.add(new String[titKey_ids.length]);
         }
			
			initStringArrays(oa,qa,bs);
			// Starts on the last row; an empty list gives -1, so add inserts at index 0.
			selectedIndex = codeArray.size() -1 ;
      }

      public int getCount() {
         return codeArray.size();
      }

      public Object getItem(int position) {
         return position;
      }
      
      public int getSelectIndex(){
      	return selectedIndex;
      }
      
      public String [] getSelectCols(){
      	if(selectedIndex>=0&&selectedIndex<arrays.size())
      		return arrays.get(selectedIndex);
      	else
      		return null;
      }
      
      public String getSelectCode(){
      	if(selectedIndex>=0&&selectedIndex<codeArray.size())
      		return codeArray.get(selectedIndex);
      	else
      		return "";
      }
      
      public String getSymbol(int idx){
      	if(idx>=0&&idx<codeArray.size())return codeArray.get(idx);
      	else return "";
      }
      
      /**
       * Ignores -1, so only a real position moves the highlight, and redraws to move it.
       */
      public void setSelected(int position){
      	if(position!=-1){
	      	selectedIndex = position;
	      	notifyDataSetChanged();
	      }
      }
      
      /**
       * Inserts after idx with only slots 2, 3 and 8 set; the rest stay empty until quotes come.
       * Example: idx 1 puts the row at 2 and selects it.
       */
      public void addCode(int idx ,String code,String op,String qt,int ba){
			 codeArray.add(idx+1,code);
			 int n = titKey_ids.length;
			 String []s = new String[n];
			 for(int i=0;i<n;i++){
				 if(i==2){ s[i] = op;
				 }else if(i==3){ s[i] = qt;
				 }else if(i==8){ s[i] = ""+ba;
				 }else{ s[i] = "";
				 }
			 }
			 arrays.add(idx+1,s);
			 selectedIndex = idx + 1;
		}
      
      /**
       * Replaces the whole slot array, so quote and gain slots are blank until new values arrive
       * for this row.
       */
      public void updateCode(int idx,String code,String op,String qt,int ba){
			codeArray.set(idx,code);
			 int n = titKey_ids.length;
			 String []s = new String[n];
			 for(int i=0;i<n;i++)
				 if(i==2){ s[i] = op;
				 }else if(i==3){ s[i]=qt;
				 }else if(i==8){ s[i]=""+ba;
				 }else{ s[i]= "";
				 }
			arrays.set(idx,s);
		}
		
		/**
		 * Keeps a valid selection: with three rows, deleting index 2 leaves two and selects 1;
		 * deleting index 0 selects the new row 0; deleting the only row gives -1.
		 */
		public void delRow(int idx){
			codeArray.remove(idx);
			arrays.remove(idx);
			if(codeArray.size()==0){
				selectedIndex = -1;
			}else{
				if(idx==codeArray.size())
					selectedIndex = idx - 1;
				else
					selectedIndex = idx;
			}
			
		}
		
		/**
		 * Swaps code and slots together, so row data stays with its symbol, then moves the
		 * highlight along. Both idx and idx+off must be valid.
		 */
		public void onUpDown(int idx,int off){
			String tmp = codeArray.get(idx);
			String[] ts = arrays.get(idx);
			codeArray.set(idx,codeArray.get(idx+off));
			codeArray.set(idx+off,tmp);
			arrays.set(idx,arrays.get(idx+off));
			arrays.set(idx+off,ts);
			
			setSelected(idx+off);
			notifyDataSetChanged();
		}
		
		/**
		 * Slots of total gain and gain percent; getView finds their on-screen columns as slot
		 * minus x.
		 */
		int gl_totalIdx=6;
		int gl_percIdx=7;
		
      /**
       * Fills one row: widths and font size first, then slot texts shifted by x, then colours for
       * the gain columns.
       */
      public View getView(int position, View convertView, ViewGroup parent) {
     	  
     	  ViewHolder holder;
         // Rows are inflated once and reused through the ViewHolder tag. The extra landscape cells
         // are only looked up in landscape, which is safe because the adapter is rebuilt after a
         // rotation.
         if (convertView == null) {
            convertView = mInflater.inflate(R.layout.port_item, null);
            holder = new ViewHolder();
            holder.code = (TextView) convertView.findViewById(R.id.code);
            holder.cols[0] = (TouchableTextView) convertView.findViewById(R.id.col1);
            holder.cols[1] = (TouchableTextView) convertView.findViewById(R.id.col2);
            holder.cols[2] = (TouchableTextView) convertView.findViewById(R.id.col3);
            holder.cols[3] = (TouchableTextView) convertView.findViewById(R.id.col4);
            
            holder.cols[0].setIListListener(TQPortfolio.this);
            holder.cols[1].setIListListener(TQPortfolio.this);
            holder.cols[2].setIListListener(TQPortfolio.this);
            holder.cols[3].setIListListener(TQPortfolio.this);
            
            if(TQPortfolio.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            	holder.cols[4] = (TouchableTextView) convertView.findViewById(R.id.col5);
            	holder.cols[5] = (TouchableTextView) convertView.findViewById(R.id.col6);
            	holder.cols[6] = (TouchableTextView) convertView.findViewById(R.id.col7);
            	
            	holder.cols[4].setIListListener(TQPortfolio.this);
            	holder.cols[5].setIListListener(TQPortfolio.this);
            	holder.cols[6].setIListListener(TQPortfolio.this);
            }
            
            
            convertView.setTag(holder);
         } else {
            holder = (ViewHolder) convertView.getTag();
         }
         
         // A size of 0 means not yet computed. It is then derived once: pixel size / scale plus
         // the saved step, e.g. 24px / 1.5 = 16sp, plus a step of 2 gives 18. The result is cached
         // in the model for all rows.
         float codeFontSize = portModel.getCodeFontSize();
         if(codeFontSize == 0f) {
        	 codeFontSize = holder.code.getTextSize()/scale;
        	 int adj = getSharedPreferences("TQAndroid",0).getInt("fontadj_port", 0);
  			  if(adj!=0){
  				codeFontSize = codeFontSize + adj;
  			}
        	 portModel.updateCodeFontSize(codeFontSize);
         }
        	 holder.code.setTextSize(codeFontSize);
			
			 int n = 4;
			 // Portrait: code plus four columns, each a fifth of the screen width. Landscape: code
			 // at a tenth plus seven columns at an eighth each.
			 if(TQPortfolio.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
				 holder.code.setMaxWidth((width)/5); 
				 holder.code.setMinWidth((width)/5);
				 
				 	for(int i=0;i<n;i++){
				 		holder.cols[i].setMaxWidth((width)/5);
				 		holder.cols[i].setMinWidth((width)/5);
				 		holder.cols[i].setTextSize(codeFontSize);

				 	}
			}
			 
			 else{
				 holder.code.setMaxWidth((width)/10); 
				 holder.code.setMinWidth((width)/10);
				 
				 n = 7;
				 	for(int i=0;i<n &&i<holder.cols.length;i++){
				 		holder.cols[i].setMaxWidth((width)/8);
				 		holder.cols[i].setMinWidth((width)/8);
				 		holder.cols[i].setTextSize(codeFontSize);
				 	}
			 
			 }
			 
			 // Each cell learns its row, so touch callbacks such as onListTouched and
			 // onLongTouched report the right row.
			 for(int i=0;i<n && i<holder.cols.length;i++){
				 if(holder.cols[i]!=null){
				     holder.cols[i].setPosition(position);
				 }
			 }
			
			// Selected row is orange; others alternate between two shades by even or odd position.
			if(position == selectedIndex){
		 			convertView.setBackgroundDrawable(null);
		 			convertView.setBackgroundColor(getResources().getColor(R.drawable.orange));
		 	}else{
		 		if(position%2==0)
					convertView.setBackgroundColor(getResources().getColor(R.drawable.nature_b4));
				else
					convertView.setBackgroundColor(getResources().getColor(R.drawable.nature_b3));
		 	}
			
			
         holder.code.setText(codeArray.get(position));
        
         // Both orientations fill text the same way, with n columns. A row with an empty code
         // shows blanks, and slot 8 shows the ASK text for "-1", the BID text for "1", and any
         // other value as is.
         if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
        	 for(int i=0;i<n; i++){
        		 if( position<arrays.size() && (i+x)<arrays.get(position).length){
        			 if(codeArray.get(position).equals("")){
        				holder.cols[i].setText("");
        			 }else{
            			 if((i+x)==8)
     						if(arrays.get(position)[i+x].equals("-1"))
     							holder.cols[i].setText(getResources().getString(R.string.ASK));
     						else if(arrays.get(position)[i+x].equals("1"))
     							holder.cols[i].setText(getResources().getString(R.string.BID));
     						else
     							holder.cols[i].setText(arrays.get(position)[i+x]);
     					else
     						holder.cols[i].setText(arrays.get(position)[i+x]);	 
        			 }
        		 }
        	 }
         }
         else{
        	 for(int i=0;i<n ; i++){
        		 if( position<arrays.size() && (i+x)<arrays.get(position).length){
        			 if(codeArray.get(position).equals("")){
        				holder.cols[i].setText("");
        			 }else{
        				 if((i+x)==8)
	        						if(arrays.get(position)[i+x].equals("-1"))
	        							holder.cols[i].setText(getResources().getString(R.string.ASK));
	        						else if(arrays.get(position)[i+x].equals("1"))
	        							holder.cols[i].setText(getResources().getString(R.string.BID));
	        						else
	        							holder.cols[i].setText(arrays.get(position)[i+x]);
	        					else
	        						holder.cols[i].setText(arrays.get(position)[i+x]);	 
        			 }
        		 }
        	 }
         }
         
		         
		 // The gain columns are reset first, then coloured red for a leading "-" or green for a
		 // leading "+"; an empty slot keeps the plain style. The gl_*Idx - x >= 0 checks skip a
		 // gain slot once it is scrolled off to the left.
		 for(int i=0;i<n; i++){
			 if(i==gl_totalIdx-x || i==gl_percIdx-x){
				 holder.cols[i].setBackgroundDrawable(null);
				 holder.cols[i].setTextColor(Color.BLACK);
			 }
		 }
		 if(arrays.get(position)[gl_totalIdx].startsWith("-") ){
         	if(gl_totalIdx-x >= 0 && holder.cols[gl_totalIdx-x]!=null){
         		holder.cols[gl_totalIdx-x].setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_red));
         		holder.cols[gl_totalIdx-x].setTextColor(Color.WHITE);
         	}
         }else if(arrays.get(position)[gl_totalIdx].startsWith("+")){
         	if(gl_totalIdx-x >= 0 && holder.cols[gl_totalIdx-x]!=null){
	         	holder.cols[gl_totalIdx-x].setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_green));
	         	holder.cols[gl_totalIdx-x].setTextColor(Color.WHITE);
         	}
         }
         
         if(arrays.get(position)[gl_percIdx].startsWith("-")){
         	if(gl_percIdx-x >= 0 && holder.cols[gl_percIdx-x]!=null){
         		holder.cols[gl_percIdx-x].setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_red));
         		holder.cols[gl_percIdx-x].setTextColor(Color.WHITE);
         	}
         }else if(arrays.get(position)[gl_percIdx].startsWith("+")){
         	if(gl_percIdx-x >= 0 && holder.cols[gl_percIdx-x]!=null){
         		holder.cols[gl_percIdx-x].setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_green));
         		holder.cols[gl_percIdx-x].setTextColor(Color.WHITE);
         	}
         }
         
         // Every column that is not a gain column goes back to plain black text, because a reused
         // view may have been coloured for another offset.
         for(int i=0;i<n; i++){
        	 if(i!=gl_totalIdx-x && i!=gl_percIdx-x){
        		 holder.cols[i].setBackgroundDrawable(null);
        		 holder.cols[i].setTextColor(Color.BLACK);
        		 
        	 }
         }
			
			
			return convertView;
      }
      
      /**
       * Fills each row's slots from the saved lists by row index. A missing op or qt becomes
       * empty; a missing, empty or non-numeric ba becomes "1".
       */
      private void initStringArrays(String[] opa,String[] qta,String[] ba){
			for(int i=0;i<codeArray.size();i++){
				for(int j=0;j<arrays.get(i).length;j++){
					if(j==2 ){
						if(opa==null || i>=opa.length || opa[i]==null  )
							arrays.get(i)[j] = "";
						else
							arrays.get(i)[j] = opa[i];
					}
					else if(j==3){
						if(qta==null || i>=qta.length || qta[i]==null ) 
							arrays.get(i)[j] = "";
						else
							arrays.get(i)[j] = qta[i];
					}else if(j==8){
						if(ba==null || i>=ba.length||ba[i]==null || ba[i].equals("")){
							arrays.get(i)[j] = "1";
						}else{
							try{
								// Only 1 or -1 is copied into slot 8; the same values getView and
								// computeGL check.
								int bai = Integer.parseInt(ba[i]);
								if(bai==1 || bai == -1){
									arrays.get(i)[j] = ba[i];
								}
							}catch(NumberFormatException e){
								arrays.get(i)[j] = "1";
								Log.e("EfficientAdapter.initStringArrays","load ba val wrang value "+ba[i]);
							}
						}
					}else
						arrays.get(i)[j] = "";
				}
			}
		}
      
      /**
       * Each code is followed by a comma, e.g. rows A, (empty), B give "A,,B,", which
       * getArrayFromSaved splits back into three rows.
       */
      public String getFormatedSyms(){
      	StringBuffer sb = new StringBuffer();
			for(int i=0;i<codeArray.size();i++){
				sb.append(codeArray.get(i));
				sb.append(",");
         }
			return sb.toString();
      }
      
      /**
       * Writes slot i of each row in the same layout as getFormatedSyms; a row with an empty code
       * writes an empty field so rows stay aligned.
       */
      public String getFormatedCols(int i){
      	StringBuffer sb = new StringBuffer();
			for(int j=0;j<codeArray.size() && j<arrays.size();j++){
				if(codeArray.get(j).equals("") )
					sb.append("");
				else
					sb.append(arrays.get(j)[i]);
				sb.append(",");
         }
			return sb.toString();
      }

      public long getItemId(int position) {
         return position;
      }

      /**
       * cols is sized to the slot count, but getView fills only the first four cells, or seven in
       * landscape.
       */
      class ViewHolder {
         TextView code;
         TouchableTextView[] cols = new TouchableTextView[titKey_ids.length];
      }
   }
   
   /**
    * lifecycle methods
    */

   @Override
   public void onStart() {
   	
   	// Header cells take the same listener as row cells, so swipes on the title bar also move x.
   	TouchableTextView v1 = (TouchableTextView)findViewById(R.id.port_tit_col1);
   	TouchableTextView v2 = (TouchableTextView)findViewById(R.id.port_tit_col2);
   	TouchableTextView v3 = (TouchableTextView)findViewById(R.id.port_tit_col3);
   	TouchableTextView v4 = (TouchableTextView)findViewById(R.id.port_tit_col4);
   	
   	v1.setIListListener(this);
   	v2.setIListListener(this);
   	v3.setIListListener(this);
   	v4.setIListListener(this);
   	if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
	   	TouchableTextView v5 = (TouchableTextView)findViewById(R.id.port_tit_col5);
	   	TouchableTextView v6 = (TouchableTextView)findViewById(R.id.port_tit_col6);
	   	TouchableTextView v7 = (TouchableTextView)findViewById(R.id.port_tit_col7);
	   	v5.setIListListener(this);
	   	v6.setIListListener(this);
	   	v7.setIListListener(this);
   	}
   	
   	
   	// Registers before sending requests, so replies to the requests below reach this listener.
   	portModel.addIPortfolioModel(this);
   	// When connected, each non-empty symbol is requested at its row index; otherwise, if the model
   	// already sent requests, each row gets its cached values again.
   	if(TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED){
   		this.failedSyms.clear();
   		 for(int i=0;i<adapter.codeArray.size();i++){
   		 	String sym = adapter.codeArray.get(i);
   		    if(sym != null && !sym.equals("") && !sym.equals("null")){
   		        portModel.requestSym( i, sym);
   		     }
   		  }
   	}else{
   		if(portModel.isRequested()){
   			for(int i=0;i<adapter.codeArray.size();i++){
   				portModel.requestCache( i);
   			}
   		}
   	}
   	
      super.onStart();
   }

   /**
    * Writes the four comma lists from the adapter; the adapter constructor reads the same keys.
    */
   public void save(){
   	SharedPreferences.Editor ed = getSharedPreferences(getResources().getString(R.string.PREF_NAME), Context.MODE_PRIVATE).edit();
   	ed.putString(PREF_PORT+"_syms", adapter.getFormatedSyms());
   	ed.putString(PREF_PORT+"_ops", adapter.getFormatedCols(2));
   	ed.putString(PREF_PORT+"_qts", adapter.getFormatedCols(3));
   	ed.putString(PREF_PORT+"_bas", adapter.getFormatedCols(8));
   	ed.commit();
   }

   @Override
   public void onDestroy(){
      // Stops the timer thread, so no more messages reach timerHandler after the activity is gone.
      timer.cancel();
      super.onDestroy();
   }

   @Override
   public void onStop(){
   	// Unregisters first so no values change rows while they are being saved.
   	portModel.removeIPortfolioModel(this);
      save();
      super.onStop();
   }

  @Override
   public void onConfigurationChanged(Configuration config) {
      super.onConfigurationChanged(config);
      try {
      	
      	setContentView(R.layout.portfolio);
      	
      	Resources resources = this.getApplicationContext().getResources();   
     	
     	DisplayMetrics dm = resources.getDisplayMetrics();
      	width = dm.widthPixels;
     	
         listView = (ListView) this.findViewById(R.id.port_items);
		
      	adapter = new EfficientAdapter(this);
    		listView.setAdapter(adapter);
    		listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
    			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
    				adapter.setSelected(pos);
    				
    	        	
    			}

    			public void onNothingSelected(AdapterView<?> parent) {
    				adapter.setSelected(-1);
    			}
    		});
    		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
    			public void onItemClick(AdapterView<?> arg0, View view, int position,
    					long arg3) {
    				adapter.setSelected(position);
    			}
    		});
    		
    		
    		TouchableTextView v1 = (TouchableTextView)findViewById(R.id.port_tit_col1);
		   	TouchableTextView v2 = (TouchableTextView)findViewById(R.id.port_tit_col2);
		   	TouchableTextView v3 = (TouchableTextView)findViewById(R.id.port_tit_col3);
		   	TouchableTextView v4 = (TouchableTextView)findViewById(R.id.port_tit_col4);
		   	
		   	v1.setIListListener(this);
		   	v2.setIListListener(this);
		   	v3.setIListListener(this);
		   	v4.setIListListener(this);
		   	if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			   	TouchableTextView v5 = (TouchableTextView)findViewById(R.id.port_tit_col5);
			   	TouchableTextView v6 = (TouchableTextView)findViewById(R.id.port_tit_col6);
			   	TouchableTextView v7 = (TouchableTextView)findViewById(R.id.port_tit_col7);
			   	if(v5!=null)v5.setIListListener(this);
			   	if(v6!=null)v6.setIListListener(this);
			   	if(v7!=null)v7.setIListListener(this);
		   	}
		   	
    		// The new layout's columns start at slot 0, so the offset resets to match.
    		this.x=0;
    		 for(int i=0;i<adapter.codeArray.size();i++){
    		    portModel.requestCache( i);
    		 }

      }catch (Exception ex) {
      	TQMisc.debugEx("Exception at Portfolio.onConfigurationChanged()" + ex.getLocalizedMessage());
         Toast.makeText(this, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
      }
   }
   
   @Override
   public boolean onMenuOpened(int featureId, Menu menu){
   	
   	showUserPopupMenu();
   	
   	return false;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      return super.onCreateOptionsMenu(menu);
   }

   /**
    * Rebuilt on each opening so items match the current selection, font step and connection state.
    * IDs 0 to 11 are the cases in switchMenuItem.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
   	
   	menu.clear();
   	
   	final String sym =  adapter.getSelectCode();
   	
   	if(sym!=null&&!sym.equals("")){
   	String fp = ((TQApp)getApplicationContext()).getIData().getFullpage(sym.toUpperCase());
   	Intent intent = new Intent();
   	intent.putExtra("symbol", sym);
   	
   	MenuItem mi;
   	// The teletext item (ID 0) is only added when the symbol's full page string equals "hkexs.fpg"
   	// or "hkexw.fpg", ignoring case.
   	if(fp!=null&&(fp.equalsIgnoreCase("hkexs.fpg") || fp.equalsIgnoreCase("hkexw.fpg"))){
   		mi = menu.add(Menu.NONE, 0, 0, getString(R.string.GOTO)+getString(R.string.MENU_TELE));
   		mi.setIntent(intent);
   		mi = menu.add(Menu.NONE, 1, 0, getString(R.string.GOTO)+getString(R.string.QUOTE));
   		mi.setIntent(intent);
   		mi = menu.add(Menu.NONE, 2, 0, getString(R.string.GOTO)+getString(R.string.CHART));
   		mi.setIntent(intent);
   	}else{
   		mi = menu.add(Menu.NONE, 1, 0, getString(R.string.GOTO)+getString(R.string.QUOTE));
   		mi.setIntent(intent);
   		mi = menu.add(Menu.NONE, 2, 0, getString(R.string.GOTO)+getString(R.string.CHART));
   		mi.setIntent(intent);
   	}
   }
   	
   	menu.add(Menu.NONE, 3, 0, R.string.BACK);
   	menu.add(Menu.FIRST, 4, 0, R.string.ADD);
   	
   	// Up appears only above row 0 and down only before the last row; switchMenuItem checks the
   	// same bounds again before moving.
   	if(adapter.getCount()>0){
	   	if(adapter.getSelectIndex()> 0){  menu.add(Menu.FIRST, 5, 0, R.string.UP);  }
	   	if(adapter.getSelectIndex()< adapter.getCount()-1){  menu.add(Menu.FIRST, 6, 0, R.string.DN); }
	   	if(adapter.getSelectIndex()>=0){  menu.add(Menu.FIRST, 7, 0, R.string.EDIT);  }
	   	if(adapter.getSelectIndex()>=0){  menu.add(Menu.FIRST, 8, 0, R.string.DEL); }
   	}
   	
	   // The current step is added to both font titles: a step of 2 gives "(CURRENT:+2)" and a
	   // step of -1 gives "(CURRENT:-1)", because a negative int already prints its sign. A step
	   // of 0 adds nothing.
	   int adj = getSharedPreferences("TQAndroid",0).getInt("fontadj_port", 0);
		String title = getResources().getString(R.string.FONT_ADD);
		String title2 = getResources().getString(R.string.FONT_REDUCE);
		if(adj>0){title = title + "("+getResources().getString(R.string.CURRENT)+":"+"+"+adj+")";
			title2 = title2 + "("+getResources().getString(R.string.CURRENT)+":"+"+"+adj+")";
		}else if(adj<0){title = title + "("+getResources().getString(R.string.CURRENT)+":"+adj+")";
			title2 = title2 + "("+getResources().getString(R.string.CURRENT)+":"+adj+")";
		}
	   
	   menu.add(Menu.NONE, 9, 0, title);
	   menu.add(Menu.NONE, 10, 0, title2);
      // Login appears only while the connection flag is STATE_NOT_CONNECT.
      if(TQMisc.getLogonFlag() == TQMisc.STATE_NOT_CONNECT)
         menu.add(Menu.FIRST+1, 11, 0, getString(R.string.LOGIN));
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      super.onOptionsItemSelected(item);
      return switchMenuItem(item);
   }
   
   /**
    * Shared handler for the options menu and all popups. Navigation items open the quote, chart or
    * teletext screen with the selected symbol as "symbol", and do nothing when no symbol is
    * selected. Always returns true.
    */
   public boolean switchMenuItem(MenuItem item){
   	switch (item.getItemId()) {
          case 1: // quote
       	   Intent intentq = new Intent();
           	String symq =  adapter.getSelectCode();
           	intentq.setClass(TQPortfolio.this, TQQuote.class);
           	Bundle bundleq= new Bundle();
           	if(symq!=null&&!symq.equals("")){
           		bundleq.putString("symbol", symq);
           		intentq.putExtras(bundleq);
               intentq.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               startActivity(intentq);
       		}
             break;
          case 2: // chart
        	   Intent intentChart = new Intent();
            	String symChart =  adapter.getSelectCode();
            	intentChart.setClass(TQPortfolio.this, TQChart.class);
            	Bundle bundleChart= new Bundle();
            	if(symChart!=null&&!symChart.equals("")){
            		bundleChart.putString("symbol", symChart);
                	intentChart.putExtras(bundleChart);
                intentChart.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intentChart);
            	}
              break;
        case 0: // teletext
     	   Intent intentT = new Intent();
        	String symT =  adapter.getSelectCode();
        	intentT.setClass(TQPortfolio.this, TQTeletext.class);
        	Bundle bundleT= new Bundle();
        	if(symT!=null&&!symT.equals("")){
        		bundleT.putString("symbol", symT);
        		intentT.putExtras(bundleT);
            intentT.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intentT);
    		}
          break;
          case 3: // back
        	  finish();
            break;
          case 4: // add
        	  PortEditorDialog dialog0 = new PortEditorDialog( TQPortfolio.this, TQPortfolio.this,TQPortfolio.this);
        	  dialog0.setLastIndex(adapter.getSelectIndex());
			  dialog0.setEditType("add");
			  dialog0.show();
			  dialog0.setLastCode("");
        	
            break;
          case 5: // up
        	  // Same bounds as the up and down buttons, so a menu item shown for selection -1 has
        	  // no effect.
        	  if(adapter.getSelectIndex()>0){
            		onUpDown(adapter.getSelectIndex(), -1);
                }
          	break;
          case 6: // down
        	  if(adapter.getSelectIndex()>=0&&adapter.getSelectIndex()<adapter.codeArray.size()-1){
            		onUpDown(adapter.getSelectIndex(), + 1);
                }
             break;
          case 7: // edit
            	if(adapter.getSelectIndex()>=0){
            		  PortEditorDialog dialog = new PortEditorDialog( TQPortfolio.this, TQPortfolio.this,TQPortfolio.this);
            		  dialog.setLastIndex(adapter.getSelectIndex());
      			    dialog.setEditType("edit");
      			    dialog.show();
      			    dialog.setLastCode(adapter.getSelectCode());
      			    String []s = adapter.getSelectCols();
      			    if(s!=null) 
      			    	try{ dialog.updateLastCols(s[2], s[3],Integer.parseInt(s[8]) );
      			    	}catch(Exception e){ Log.e("Portfolio","Exception at OnClickListener edit"); }
      			    
            	}
        	  
             	break;
          case 8: // delete
            	if(adapter.getSelectIndex()>=0){
            		onDel(adapter.getSelectIndex());
                }
        	  
        	break;
          case 9: // font larger
        	  adjustFontSize(1);
        	  break;
          case 10: // font smaller
        	  adjustFontSize(-1);
              break;
          case 11: // login
              showLogin();
              break;
          default:
             break;
      }
      return true;
   }
   
   /**
    * The saved step and the cached model size, once computed, move by the same delta. A size recomputed later from
    * the layout plus the saved step therefore matches.
    */
   public void adjustFontSize(int delta){
   	SharedPreferences settings = getSharedPreferences("TQAndroid",0);
   	int fontadj = settings.getInt("fontadj_port", 0);
   	SharedPreferences.Editor editor = settings.edit();
		editor.putInt("fontadj_port", fontadj +delta);
		editor.commit();
	   // Example: cached size 18 with saved step 2 and delta +1 stores step 3 and size 19; a later
	   // recompute from a 16sp layout gives 16 + 3 = 19.
	   float newFontSize = portModel.getCodeFontSize() + delta; 
        // An uncomputed size stays 0, so getView derives it with the new step instead of adding
        // delta to zero.
        portModel.updateCodeFontSize(portModel.getCodeFontSize() == 0f ? 0f : newFontSize);
		  
		  adapter.notifyDataSetChanged();
    	  // Setting the adapter again makes every row read the new font size.
    	  listView.setAdapter(adapter);
   }
   
   /**
    * Builds the same items as onPrepareOptionsMenu on top of the inflated popup layout, anchored
    * to the menu button.
    */
   public void showUserPopupMenu(){
      
   	PopupMenu popupMenu = new PopupMenu(this, this.findViewById(R.id.menu));
		MenuInflater inflater = popupMenu.getMenuInflater();
		inflater.inflate(R.menu.popup_menu, popupMenu.getMenu());
		
		Menu menu = popupMenu.getMenu();
		
		final String sym =  adapter.getSelectCode();
		if(sym!=null&&!sym.equals("")){
		String fp = ((TQApp)getApplicationContext()).getIData().getFullpage(sym.toUpperCase());
		Intent intent = new Intent();
		intent.putExtra("symbol", sym);
		
		MenuItem mi;
		if(fp!=null&&(fp.equalsIgnoreCase("hkexs.fpg") || fp.equalsIgnoreCase("hkexw.fpg"))){
			mi =menu.add(Menu.NONE, 0, 0, getString(R.string.GOTO)+getString(R.string.MENU_TELE));
			mi.setIntent(intent);
			mi = menu.add(Menu.NONE, 1, 0, getString(R.string.GOTO)+getString(R.string.QUOTE));
			mi.setIntent(intent);
			mi = menu.add(Menu.NONE, 2, 0, getString(R.string.GOTO)+getString(R.string.CHART));
			mi.setIntent(intent);
		}else{
			mi = menu.add(Menu.NONE, 1, 0, getString(R.string.GOTO)+getString(R.string.QUOTE));
			mi.setIntent(intent);
			mi = menu.add(Menu.NONE, 2, 0, getString(R.string.GOTO)+getString(R.string.CHART));
			mi.setIntent(intent);
		}
	}
		
		menu.add(Menu.NONE, 3, 0, R.string.BACK);
	   	menu.add(Menu.FIRST, 4, 0, R.string.ADD);
	   	
	   	if(adapter.getCount()>0){
	   		if(adapter.getSelectIndex()> 0){  menu.add(Menu.FIRST, 5, 0, R.string.UP);  }
	   		if(adapter.getSelectIndex()< adapter.getCount()-1){  menu.add(Menu.FIRST, 6, 0, R.string.DN); }
	   		if(adapter.getSelectIndex()>=0){  menu.add(Menu.FIRST, 7, 0, R.string.EDIT);  }
	   		if(adapter.getSelectIndex()>=0){  menu.add(Menu.FIRST, 8, 0, R.string.DEL); }
	   	}
	   
		   int adj = getSharedPreferences("TQAndroid",0).getInt("fontadj_port", 0);
			String title = getResources().getString(R.string.FONT_ADD);
			String title2 = getResources().getString(R.string.FONT_REDUCE);
			if(adj>0){title = title + "("+getResources().getString(R.string.CURRENT)+":"+"+"+adj+")";
				title2 = title2 + "("+getResources().getString(R.string.CURRENT)+":"+"+"+adj+")";
			}else if(adj<0){title = title + "("+getResources().getString(R.string.CURRENT)+":"+adj+")";
				title2 = title2 + "("+getResources().getString(R.string.CURRENT)+":"+adj+")";
			}
		   
		   menu.add(Menu.NONE, 9, 0, title);
		   menu.add(Menu.NONE, 10, 0, title2);
		   if(TQMisc.getLogonFlag() == TQMisc.STATE_NOT_CONNECT)
              menu.add(Menu.FIRST+1, 11, 0, getString(R.string.LOGIN));
		
		   popupMenu.setOnMenuItemClickListener(popupClickWat);
		
		   popupMenu.show();
   }
  
   /************************************************************************************
    *
    * timer
    *
    *************************************************************************************/
   Handler timerHandler = new Handler(){
  	   // Runs on the looper of the thread that built the activity, so the adapter is changed there
  	   // and not on the timer thread; it refreshes only if new data came since the last tick.
  	   public void handleMessage(Message msg) {
  		   if(isDataCome){
  			   adapter.notifyDataSetChanged();
  			  isDataCome = false;
  		   }
  		   super.handleMessage(msg);
  	   }
   };
   
   
   
   /**
    * Runs on the Timer's own thread and only posts an empty message to timerHandler.
    */
   TimerTask task = new TimerTask() {
  	   public void run() {
  		   Message message = new Message();
  		 timerHandler.sendMessage(message);
  	   }
   };
   /********************* implements interface IPortfolioListener **************************/
   
   public void connBroken(){
   	// Marks the model as not requested, so the next IOStarted requests every symbol again.
   	super.connBroken();
		portModel.setIsRequested(false);
	}
	
	public void IOStarted(){
		super.IOStarted();
		// Requests each non-empty symbol by row index, but only if the model has not already done
		// so since the connection started.
		if(!portModel.isRequested())
			 for(int i=0;i<adapter.codeArray.size();i++){
		   		 	String sym = adapter.codeArray.get(i);
		   		    if(sym != null && !sym.equals("") && !sym.equals("null")){
		   		        portModel.requestSym( i, sym);
		   		     }
		   		  }
	}
	
	/**
	 * Derives slots 4 to 7 from last price (slot 1), op (slot 2), qt (slot 3) and ba (slot 8).
	 * Example with ba 1, op 10, last 12, qt "1K": qt 1000, total 10000, mv 12000, gain 2000,
	 * percent 20, giving "+2,000" and "+20%". With ba -1, total and mv swap and the gain is -2000
	 * at -16.67%. Any parse error is logged and leaves the slots as they were.
	 */
	private void computeGL(int row){
		double total = 0.0D;
		double mv = 0.0D;
		try {
			String s1 = adapter.arrays.get(row)[1];
			double last = 0.0D;

			if (!s1.equals("")) {
				// A trailing A, B or s is removed before parsing, so only the number is used.
				if ((s1.endsWith("A")) || (s1.endsWith("B")) || (s1.endsWith("s"))) {
					s1 = s1.substring(0, s1.length() - 1);
				}
				last = Double.valueOf(s1).doubleValue();
			}

			String s2 = adapter.arrays.get(row)[2];
			// A blank op falls back to the last price, which gives zero gain for that row.
			double op = last;
			if (!s2.equals("")) {
				op = Double.valueOf(s2).doubleValue();
			}

			String s3 = adapter.arrays.get(row)[3];
			long qt = 0L;

			if (!s3.equals("")) {
				// K means thousands and M means millions, in either case, e.g. "2.5M" gives
				// 2500000; the result is cut to a whole number.
				if ((s3.endsWith("K")) || (s3.endsWith("k"))) {
					s3 = s3.substring(0, s3.length() - 1);
					qt = (long) (Double.valueOf(s3) * 1000.0D);
				} else if ((s3.endsWith("M")) || (s3.endsWith("m"))) {
					s3 = s3.substring(0, s3.length() - 1);
					qt = (long) (Double.valueOf(s3) * 1000000.0D);
				} else {
					qt = (long) Double.valueOf(s3).doubleValue();
				}
			}

			nfm.setMaximumFractionDigits(2);

			String sign = "";
			String gl = "";
			String glPercent = "";

			// With no price or no quantity, total and mv are 0 and gain texts stay empty, so slot
			// 7 keeps its old text below.
			if (last==0.0D || qt == 0L) {
				total = 0.0D;
				mv = 0.0D;
			} else {
				int ba = Integer.parseInt(adapter.arrays.get(row)[8]);
				if (ba == 1) {
					total = qt * op;
					mv = qt * last;
				} else {
					total = qt * last;
					mv = qt * op;
				}

				// ba sets the sign: 1 gains when last is above op, -1 gains when it is below. The
				// percent is taken against total, which for ba 1 is qt × op and for ba -1 is qt ×
				// last.
				double glValue = ba * (last - op) * qt;
				double glPercentValue = (100.0D * glValue) / total;
				gl = nfm.format(glValue);
				glPercent = nfm.format(glPercentValue);
				sign = "+";
				// The sign is split off into its own variable; with total positive, the percent
				// has the same sign as the gain, so one character is cut from both.
				if (gl.startsWith("-")) {
					sign = gl.substring(0, 1);
					gl = gl.substring(1);
					glPercent = glPercent.substring(1);
				}				
				if(gl.length()>7)
					gl = TQMisc.formatVol(gl);
			}
			s1 = nfm.format(total);
			s2 = nfm.format(mv);
			// Decimals are cut from total and mv at the first "." before TQMisc.formatFloat runs;
			// strings without a "." go through it only when longer than five characters.
			int index = s1.indexOf(".");
			if (index != -1) {
				s1 = s1.substring(0, index);
				s1 = TQMisc.formatFloat(s1);
			}else if(s1.length()>5){
				s1 = TQMisc.formatFloat(s1);
			}
			index = s2.indexOf(".");
			if (index != -1) {
				s2 = s2.substring(0, index);
				s2 = TQMisc.formatFloat(s2);
			}else if(s2.length()>5){
				s2 = TQMisc.formatFloat(s2);
			}
			s2 = TQMisc.formatFloat(s2);
			adapter.arrays.get(row)[4] = s1;
			adapter.arrays.get(row)[5] = s2;
			adapter.arrays.get(row)[6] = (sign + gl);
			// Slot 7 is written only when a percent was computed; slot 6 always gets sign plus
			// gain, which is empty when nothing was computed.
			if (!"".equals(glPercent)) {
				adapter.arrays.get(row)[7] = (sign + glPercent + "%");
			}
		} catch (Exception e) {
			Log.e("Portfolio","Exception at computGL");
		}
	}
	
	public void onSymbolSuccess(int idx, String symbol){
	}
	
	/**
	 * Keeps the text before the first space of the trimmed symbol (e.g. "AB CD" becomes "AB"),
	 * adds it once, and shows all failures so far on one toast through superDialogHandler.
	 */
	public void onSymbolFail(int idx, String symbol, String reason){
		new Bundle().putInt("MessageType", 6);
		String s = symbol.trim();
		int i= s.indexOf(" ");
		if(i!=-1) s = s.substring(0, i);
		if(!failedSyms.contains(s))
			failedSyms.add(s);
		StringBuilder sb = new StringBuilder();
		for(int j=0;j<failedSyms.size();j++){
			sb.append(failedSyms.get(j));
			if(j!=failedSyms.size()-1)sb.append(",");
		}
		final String text = sb.toString()+" "+getResources().getString(R.string.SYM_NOTFOUND);
		superDialogHandler.post(new Runnable(){
			public void run(){
				Toast.makeText(TQPortfolio.this, text, Toast.LENGTH_SHORT ).show();
			}
		});
	}
	
	/**
	 * Called by the model for each incoming value. Indexes outside the current rows are ignored;
	 * otherwise the slot is set, the row's gain slots are recomputed, and the next timer tick
	 * redraws.
	 */
	public void updateValue(int row, int col, String val){
		if(row < adapter.arrays.size() && col < adapter.arrays.get(row).length){

			if(TQMisc.LOCALE.equals("zh_CN"))
			{
				// Text is converted with app.big5ToGB only when TQMisc.LOCALE is "zh_CN".
				val = app.big5ToGB(val);
			}
			
			adapter.arrays.get(row)[col] = val;
		   	computeGL(row);
		   	lastUpdateRow = row;
		   	isDataCome = true;
		}
	}
	
	/**
	 * dir 1 moves columns right and dir 0 moves left. n is the number of visible columns minus
	 * one, so the last visible slot is x+n: the bound x+n < 8 stops at x 5 in portrait and 2 in
	 * landscape. Header and rows are redrawn at once, not on the timer.
	 */
	public void onTouchMoved(int dir){
		int n = 3;
		if(TQPortfolio.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			n = 3;
		}else if(TQPortfolio.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			n = 6;
		}
		
		
		if(dir==1){
			if(x+n < titKey_ids.length-1){
				x ++;
				
				isDataCome  = true;
				updateTitle();
				adapter.notifyDataSetChanged();
				isDataCome  = false;
			}
		}else if(dir==0){
			if(x >0){
				x --;
				isDataCome  = true;
				updateTitle();
				adapter.notifyDataSetChanged();
				isDataCome  = false;
			}
		}
	}
	
	@Override
	public void onCancelClick() {
		
	}
	
	/**
	 * A touch on any cell selects its row, through the position set in getView.
	 */
	public void onListTouched(int row){
  		 adapter.setSelected(row);
  	}
	
	public void onLongTouched(View v, int row, int col){
		showMenu(v, row);
	}
	
	/**
	 * Long-press popup for the touched row's symbol. It has the navigation and font items but no
	 * edit items, and uses the shared popupClickWat, so its choices go through switchMenuItem.
	 */
	public void showMenu(View v, final int row){
		
		PopupMenu popupMenu = new PopupMenu(this, v);
		popupMenu.setOnMenuItemClickListener(popupClickWat);
		MenuInflater inflater = popupMenu.getMenuInflater();
		inflater.inflate(R.layout.popupmenu, popupMenu.getMenu());
		
		Menu menu = popupMenu.getMenu();
		
		final String sym =  adapter.getSymbol(row);
		if(sym!=null&&!sym.equals("")){
		String fp = ((TQApp)getApplicationContext()).getIData().getFullpage(sym.toUpperCase());
		Intent intent = new Intent();
		intent.putExtra("symbol",sym);
		
		MenuItem mi;
		if(fp!=null&&(fp.equalsIgnoreCase("hkexs.fpg") || fp.equalsIgnoreCase("hkexw.fpg"))){
			mi = menu.add(Menu.NONE, 0, 0, getString(R.string.GOTO)+getString(R.string.MENU_TELE));
			mi.setIntent(intent);
			mi = menu.add(Menu.NONE, 1, 0, getString(R.string.GOTO)+getString(R.string.QUOTE));
			mi.setIntent(intent);
			mi = menu.add(Menu.NONE, 2, 0, getString(R.string.GOTO)+getString(R.string.CHART));
			mi.setIntent(intent);
		}else{
			mi = menu.add(Menu.NONE, 1, 0, getString(R.string.GOTO)+getString(R.string.QUOTE));
			mi.setIntent(intent);
			mi = menu.add(Menu.NONE, 2, 0, getString(R.string.GOTO)+getString(R.string.CHART));
			mi.setIntent(intent);
		}
	}
		int adj = getSharedPreferences("TQAndroid",0).getInt("fontadj_port", 0);
		String title = getResources().getString(R.string.FONT_ADD);
		String title2 = getResources().getString(R.string.FONT_REDUCE);
		if(adj>0){title = title + "("+getResources().getString(R.string.CURRENT)+":"+"+"+adj+")";
					title2 = title2 + "("+getResources().getString(R.string.CURRENT)+":"+"+"+adj+")";
		}else if(adj<0){title = title + "("+getResources().getString(R.string.CURRENT)+":"+adj+")";
					title2 = title2 + "("+getResources().getString(R.string.CURRENT)+":"+adj+")";
					}
		menu.add(Menu.NONE, 9, 8, title);
		menu.add(Menu.NONE, 10, 9, title2);
		popupMenu.show();
	}
	
	/**
	 * Header cell k shows the title of slot x+k, matching the row cells getView fills at the same
	 * offset; in landscape, cells five to seven show slots x+4 to x+6.
	 */
	public void updateTitle(){
		TextView col1 = (TextView)findViewById(R.id.port_tit_col1);	
		TextView col2 = (TextView)findViewById(R.id.port_tit_col2);
		TextView col3 = (TextView)findViewById(R.id.port_tit_col3);
		TextView col4 = (TextView)findViewById(R.id.port_tit_col4);
		col1.setText(getResources().getString(titKey_ids[x]));
		col2.setText(getResources().getString(titKey_ids[x+1]));
		col3.setText(getResources().getString(titKey_ids[x+2]));
		col4.setText(getResources().getString(titKey_ids[x+3]));
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){ 
			TouchableTextView col5 = (TouchableTextView)findViewById(R.id.port_tit_col5);	
			TouchableTextView col6 = (TouchableTextView)findViewById(R.id.port_tit_col6);	
			TouchableTextView col7 = (TouchableTextView)findViewById(R.id.port_tit_col7);
			
			if(titKey_ids.length>4){
				col5.setText(getResources().getString(titKey_ids[x+4]));
			}else{
				col5.setText("");
			}
			
			if(titKey_ids.length>5){
				col6.setText(getResources().getString(titKey_ids[x+5]));
			}else{
				col6.setText("");
			}
			
			if(titKey_ids.length>6){
				col7.setText(getResources().getString(titKey_ids[x+6]));
			}else{
				col7.setText("");
			}
		}
		
		
	}
}
