/*
 * Lets the user reorder the monitor column titles for one page, switch each one on or off, and
 * save both lists to shared preferences. onCreate reads the saved comma-joined title and check
 * strings for the page index passed in the intent. When nothing is saved it falls back to
 * TQMonitor.head_strs with every entry checked, then hands both arrays to EfficientAdapter, which
 * owns the working lists and the selected row. The Up and Down buttons and menu items swap the
 * selected row with its neighbour through onUpDown. OK saves only after checkTitle passes and then
 * finishes with RESULT_OK, while Cancel finishes with RESULT_CANCELED and writes nothing.
 */
package monitor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.tq.R;

import java.util.ArrayList;
import java.util.StringTokenizer;

import misc.TQActivity;
import misc.TQMisc;

public class TQMonitorTitleEditor extends TQActivity{
	
	EfficientAdapter adapter;
	/**
	 * Zero-based page number taken from the "index" extra, defaulting to 0; preference keys add
	 * one, so page 0 reads and writes "Monitor_Title1" and "Monitor_Title_Checks1".
	 */
	int pageIndex=0;
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.monitor_title_editor);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.monitor_title_editor_bar);
		
		getApplicationContext().getResources().getDisplayMetrics();
		
		Intent intent=this.getIntent();
		pageIndex=intent.getIntExtra("index",0);
		
		// retrieve settings from the last time the app was run
		SharedPreferences preferences = getSharedPreferences(
				getResources().getString(R.string.PREF_NAME), 0);

		// Both keys return null when this page has never been saved, which selects the default
		// branches below.
		String title = preferences.getString("Monitor_Title"+(pageIndex+1), null);
		String checks = preferences.getString("Monitor_Title_Checks"+(pageIndex+1), null);
		// Sized to the default column count; the saved branch replaces it with an array of the
		// token count, so its length follows what was saved.
		String[] tits=new String[TQMonitor.head_strs.length];
		String[] chks=new String[TQMonitor.head_strs.length];
		
		// Always one flag per default column, whatever number of titles was saved.
		Boolean[] bTits=new Boolean[TQMonitor.head_strs.length];
		
		try{
			if (title != null && !title.equals("")) {
				// StringTokenizer skips empty tokens, so the trailing comma written by
				// getFormatedTits adds no empty entry: "A,B," yields two tokens.
				if (title.indexOf(",") != -1) {
					StringTokenizer st = new StringTokenizer(title, ",");
					tits = new String[st.countTokens()];
					int i = 0;
					while (st.hasMoreElements()) {
						 tits[i++]=st.nextToken();
					}
				}
				else {
					tits = new String[1];
					tits[0] = title;
				}
			}
			else{
				for(int i=0;i<tits.length;i++)
					tits[i] = TQMonitor.head_strs[i];
			}

			if (checks != null && !checks.equals("")) {
				// A single saved value with no comma stays as a one-element array.
				chks = new String[]{checks};
				if (checks.indexOf(",") != -1) {
					StringTokenizer st = new StringTokenizer(checks, ",");
					chks = new String[st.countTokens()];
					int i = 0;
					while (st.hasMoreElements()) {
						 chks[i++]=st.nextToken();
					}
				}
				// Checks pair with titles by position: "1" means shown, anything else hidden. Entries
				// past the end of the saved checks start checked.
				for(int i=0;i<bTits.length;i++){
					// Example: saved checks "1,0," give chks ["1","0"]; with five default columns
					// bTits becomes true, false, true, true, true.
					if(i>=chks.length || chks[i].equals("1"))
						bTits[i]=Boolean.TRUE;
					else
						bTits[i]=Boolean.FALSE;
				}
			}
			else{
				for(int i=0;i<bTits.length;i++)
					bTits[i]=Boolean.TRUE;
			}
		}
		catch(Exception e){
			
		}
		
		
		ListView lv = (ListView)this.findViewById(R.id.monitor_title_items);
		// The adapter copies the titles, dropping empty and "null" entries, so its title list can
		// be shorter than its check list.
		adapter = new EfficientAdapter(this,tits,bTits);
        lv.setAdapter(adapter);
        
        // onNothingSelected passes -1, which setSelected ignores, so the last highlighted row
        // stays selected.
        lv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> parent,
					View v, int position, long id) {
				
				adapter.setSelected(position);
			}

			public void onNothingSelected(AdapterView<?> parent) {
				adapter.setSelected(-1);
			}
		});
        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				adapter.setSelected(position);
			}
        });
        
        Button okBtn = (Button)this.findViewById(R.id.title_ok);
        // Each button's tag string tells the shared mClickListener which action to run.
        okBtn.setTag("ok");
        okBtn.setOnClickListener(mClickListener);
        
        Button upBtn = (Button)this.findViewById(R.id.title_up);
        upBtn.setTag("up");
        upBtn.setOnClickListener(mClickListener);
        
        Button downBtn = (Button)this.findViewById(R.id.title_down);
        downBtn.setTag("down");
        downBtn.setOnClickListener(mClickListener);
        
        Button cancelBtn = (Button)this.findViewById(R.id.title_cancel);
        cancelBtn.setTag("cancel");
        cancelBtn.setOnClickListener(mClickListener);
        
        
        
	}
	protected String getPageTitle(){
    	return this.getResources().getString(R.string.TIT);
    }
	View.OnClickListener mClickListener = new View.OnClickListener() {
		
		
		@Override
		public void onClick(View v) {
			String obj=(String)v.getTag();
			
			if(obj.equals("up")){
				// Row 0 cannot move up, so the swap runs only for index 1 or higher.
				if(adapter.getSelectIndex()>0 ){
					onUpDown(adapter.getSelectIndex(),-1);
				}
			}
			else if(obj.equals("down")){
				// The last row cannot move down; with five titles, a selected index of 4 is
				// ignored.
				if(adapter.getSelectIndex()>=0 && 
						adapter.getSelectIndex()<adapter.titArray.size()-1){
					onUpDown(adapter.getSelectIndex(), 1);
				}
			}
			else if(obj.equals("ok")){
				// When fewer than four rows are checked, checkTitle shows its dialog and the
				// editor stays open with nothing saved.
				if(checkTitle()){
					onSaveTitle();
					TQMonitorTitleEditor.this.setResult(RESULT_OK, (new Intent()).setAction("OK"));
					TQMonitorTitleEditor.this.finish();
				}
			}
			else if(obj.equals("cancel")){
				TQMonitorTitleEditor.this.setResult(RESULT_CANCELED, (new Intent()).setAction("Cancel"));
				TQMonitorTitleEditor.this.finish();
			}
			
		}	
		
	};
	
	
	public boolean checkTitle(){

		// Counts checked flags across the whole check list; below four, it stores the NOT_ENOUGH
		// text in msgString and shows dialog 0.
		if(adapter.getCheckedRows() < 4){
			this.msgString=getString(R.string.NOT_ENOUGH);
			showDialog(0);
			return false;
		}
		else
			return true;
	}
	
	/**
	 * Writes the same comma-joined format that onCreate parses, trailing comma included, under the
	 * keys for this page.
	 */
	public void onSaveTitle(){
		String tits=adapter.getFormatedTits();
		String chks=adapter.getFormatedChks();
		SharedPreferences preferences = getSharedPreferences(
				getResources().getString(R.string.PREF_NAME), 0);

		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("Monitor_Title"+(pageIndex+1), tits);
		editor.putString("Monitor_Title_Checks"+(pageIndex+1), chks);
		// commit writes synchronously before the activity finishes.
		editor.commit();
	}
	
	public void onUpDown(int from,int step){
		adapter.onUpDown(from,step);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override 
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time it is prepared, so Up and Down appear only when the
		// selected row can actually move.
		menu.clear();
		if(adapter.getCount()>0){
			if(adapter.getSelectIndex()>0){
				menu.add(1, 0, 0, R.string.UP);
			}
			if(adapter.getSelectIndex()<adapter.getCount()-1){
				menu.add(1, 1, 1, R.string.DN);
			}
		}
		
		menu.add(2, 2, 2, R.string.OK);
		menu.add(2, 3, 3, R.string.CANCEL);
	
		// A login entry with id 8 is offered only while the logon flag reports no connection.
		if(TQMisc.getLogonFlag()==TQMisc.STATE_NOT_CONNECT){
			menu.add(2,8,8,this.getString(R.string.LOGIN));  
		}
		
		
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Ids 0 to 3 repeat the Up, Down, OK and Cancel button actions with the same bounds
		// checks; id 8 opens the login screen.
		super.onOptionsItemSelected(item);
		// Handle item selection
		boolean isFinished=false;
		switch (item.getItemId()) {
		case 0:
			if(adapter.getSelectIndex()>0){
				this.onUpDown(adapter.getSelectIndex(),-1);
			}
			break;
		case 1:
			if(adapter.getSelectIndex()>=0 && 
					adapter.getSelectIndex()<adapter.getCount()-1){
				this.onUpDown(adapter.getSelectIndex(), 1);
			}
			break;
		case 2:
			isFinished=false;
			if(this.checkTitle()){
				onSaveTitle();
				isFinished=true;
			}
			
			if(isFinished){
				this.setResult(RESULT_OK, (new Intent()).setAction("OK"));
				this.finish();	
			}
			break;
		case 3:
			this.setResult(RESULT_CANCELED,(new Intent()).setAction("Cancel"));
			this.finish();
			break;
			
		case 8:
			showLogin();
			break;	
		default:
			
		}
		// Every item, including unknown ids, is reported as handled.
		return true;
	}
	@Override
	public void onStart(){
		super.onStart();
		
	}
	@Override
	public void onStop(){
		super.onStop();
	} 
	
	
	
	public void onListTouched(int index) {
		adapter.setSelected(index);
	}
	
	/**
	 * Keeps titles and check flags in two parallel lists indexed by row, plus the highlighted row;
	 * swaps, checkbox changes and the saved strings all work on these lists by position.
	 */
	private class EfficientAdapter extends BaseAdapter {
		
        private ArrayList<String> titArray=new ArrayList<String>();
        private ArrayList<Boolean> checkArray = new ArrayList<Boolean>();
        /**
         * Starts at 0, so the first row is highlighted and can be moved down before the user
         * selects anything.
         */
        private int selectedIndex=0;
        private LayoutInflater mInflater;
        Context cnt;

        public EfficientAdapter(Context context,String[] arrs,Boolean[] check) {
            mInflater = LayoutInflater.from(context);
            cnt=context;
            // Stops at the first null title and skips "" and "null", so later entries after a null
            // are never added.
            for(int i=0;i<arrs.length && arrs[i]!=null;i++){
            	if(!arrs[i].equals("") && !arrs[i].equals("null"))
            		titArray.add(arrs[i]);
            }
            for(int i=0;i<check.length;i++){
            	checkArray.add(check[i]);
            }
            selectedIndex=0;
            
        }

        public int getCount() {
            return titArray.size();
        }

        public Object getItem(int position) {
            // Returns the position itself rather than row data.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public int getSelectIndex(){
        	return selectedIndex;
        }
        
        public void setSelected(int index){
        	// -1 is ignored so losing focus does not clear the highlight; any other index is
        	// stored without a range check.
        	if(index != -1){
        		selectedIndex=index;
        		notifyDataSetChanged();
        	}
        }
        
		/**
		 * Callers check the bounds first; example: from 2, step -1 swaps rows 2 and 1 in both
		 * lists and moves the highlight to row 1.
		 */
		public void onUpDown(int from,int step){
			String tit=titArray.get(from);
			Boolean check=checkArray.get(from);
			titArray.set(from, titArray.get(from+step));
			titArray.set(from+step, tit);
			checkArray.set(from, checkArray.get(from+step));
			checkArray.set(from+step, check);
			setSelected(from+step);
			notifyDataSetChanged();
		}
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            if (convertView == null) {
            	
                convertView = mInflater.inflate(R.layout.monitor_title_item, null);
                
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.check = (CheckBox)convertView.findViewById(R.id.check);
                // The listener is attached once per inflated view; because views are recycled, it
                // finds its row through the tag, which is reset on every bind.
                holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if(isChecked){
							checkArray.set(Integer.parseInt((String)buttonView.getTag()), new Boolean(true));
						}
						else{
							checkArray.set(Integer.parseInt((String)buttonView.getTag()), new Boolean(false));
						}
						
					}
                });
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            } 
            // Stored titles are string resource names; TQMisc.getResId turns the name into an id,
            // so the list shows the localized text while saving the name.
            int id= TQMisc.getResId(titArray.get(position), cnt, R.string.class);
            String title=cnt.getResources().getString(id);
            holder.title.setText(title );
            // The tag is set before setChecked because setChecked can fire the listener, which
            // must write to this position and not to the row the recycled view showed before.
            holder.check.setTag(""+position);
            holder.check.setChecked(checkArray.get(position));
            
            
            // Only the selected row gets the orange background; other rows are reset to
            // transparent because recycled views keep their old colour.
            if(position==selectedIndex)
            	convertView.setBackgroundColor(getResources().getColor(R.drawable.orange));
            else
            	convertView.setBackgroundColor(Color.argb(0, 255, 255, 255));
            

            return convertView;
        }
        
        /**
         * Counts over checkArray, not over the visible titles, so flags beyond the title list also
         * count.
         */
        public int getCheckedRows(){
        	int count=0;
        	for(int i=0;i<this.checkArray.size();i++){
        		if(this.checkArray.get(i))
        			count++;
        	}
        	return count;
        }
        /**
         * Each title is followed by a comma, so titles A and B give "A,B,".
         */
        public String getFormatedTits(){
        	StringBuilder sb1=new StringBuilder("");
        	for(int j=0;j<titArray.size();j++){
        		sb1.append(titArray.get(j));
        		sb1.append(",");
        	}
        	return sb1.toString();
        }
        /**
         * Writes "1" for checked and "0" for unchecked, one per flag, so true, false gives "1,0,".
         */
        public String getFormatedChks(){
        	StringBuilder sb2=new StringBuilder("");
        	for(int j=0;j<checkArray.size();j++){
        		sb2.append(checkArray.get(j)?"1":"0");
        		sb2.append(",");
        	}
        	return sb2.toString();
        }
        class ViewHolder {
            TextView title;
            CheckBox check;  
        }
    }
}
