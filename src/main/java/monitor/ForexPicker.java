/*
 * Searchable picker dialog over forex entries, where typing filters the list by code or name and
 * tapping a row fills the input field. The host supplies data through updateForexHash, a
 * code-to-entry map used by search and show, and updateForexList, the full list shown when no
 * filter applies; show dereferences the map, so it must be set first. MyTextWatcher calls
 * getStocks on each edit and points the adapter at either the filtered buffer or the full list.
 * The watcher is removed whenever the code itself writes into the field, so that text does not
 * re-filter. OK is enabled by picking a row whose code forex.checkIsExist rejects, and disabled
 * again by edits that change the text.
 */
package monitor;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tq.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import model.CellData;

public class ForexPicker extends Dialog{
	/**
	 * Stored by show and compared in the OK handler.
	 */
	public static final int SHOW_MODE_ADD = 0; 
    public static final int SHOW_MODE_MODIFY = 1;
    
    /**
     * Keys are codes; getStocks searches them and show looks up its preset code here.
     */
    HashMap<String, CellData> forexHash ;
    /**
     * Full unfiltered list, shown when the search text is blank.
     */
    ArrayList<CellData> forexArray ;
    
    /**
     * Entry picked from the list or preset by show; Cancel resets it to null.
     */
    CellData selectData; 
    int showMode ;
    int showIndex ;
    
    Context context;
    TQForex forex;
    EditText codeNameInput;
    EfficientAdapter adapter;
    Button okBt;
    Button cancelBt;
    MyTextWatcher textWat;
    
    /**
     * Shared buffer of search hits, cleared and refilled on each edit and handed to the adapter by
     * reference.
     */
    ArrayList<CellData> filterLM = new ArrayList<CellData>() ;
    
	/**
	 * The TQForex activity serves as context, owner activity and the source of checkIsExist.
	 */
	public ForexPicker(TQForex forex) {
		super(forex);
		this.context = forex;
		this.forex = forex;
		setOwnerActivity(forex);
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.forex_picker);
		setTitle(context.getResources().getString(R.string.FOREX) + context.getResources().getString(R.string.SELECT));
		ListView items = (ListView)findViewById(R.id.forex_picker_items) ;
		adapter = new EfficientAdapter(context) ;
		items.setAdapter(adapter) ;
		
		codeNameInput = (EditText)findViewById(R.id.curr_code_name);
		codeNameInput.setHint(R.string.SEARCH_KEY);
		codeNameInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
		
		textWat = new MyTextWatcher(codeNameInput);
		
		items.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				CellData data = null;
				// Rows map to the adapter's current array when it has one, else to the full list;
				// a position past that array leaves data null, which clears the field.
				if(adapter.listArray != null){
					if(position < adapter.listArray.size()){
						data = adapter.listArray.get(position);
					}
				}else{
					data = forexArray.get(position);
				}
				if(data != null){
					// An entry already present in forex is shown in red with the existed marker
					// and OK is disabled; the watcher is removed around setText so this text does
					// not start a search.
					if(forex.checkIsExist(data.getCode())){
						codeNameInput.removeTextChangedListener(textWat);
						codeNameInput.setText(data.getCode() + " " + 
								data.getCurrentName().trim() + " " +
								context.getResources().getString(R.string.SYM_EXISTED));
						// Selecting everything lets the next keystroke replace the whole message.
						codeNameInput.selectAll();
						codeNameInput.addTextChangedListener(textWat);
						codeNameInput.setTextColor(context.getResources().getColor(R.drawable.red));
						okBt.setEnabled(false);
					}else{
						// Otherwise the entry becomes the selection, shown in blue as "code name",
						// and OK is enabled.
						selectData = data;
						codeNameInput.setTextColor(context.getResources().getColor(R.drawable.blue));
						codeNameInput.removeTextChangedListener(textWat);
						codeNameInput.setText(selectData.getCode() + " " + 
								selectData.getCurrentName().trim());
						codeNameInput.addTextChangedListener(textWat);
						okBt.setEnabled(true);
					}
				}else{
					codeNameInput.removeTextChangedListener(textWat);
					codeNameInput.setText("");
					codeNameInput.addTextChangedListener(textWat);
				}
				
			}
			
		}) ;
		
		okBt = (Button)findViewById(R.id.forex_ok);
		cancelBt = (Button)findViewById(R.id.forex_cancel);
		
		okBt.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Rechecks at confirm time because show can preset selectData without checking it;
				// a code that already exists keeps the dialog open and shows a toast.
				if(!forex.checkIsExist(selectData.getCode())){
					dismiss();

					// The watcher stays off while the dialog is hidden; show adds it again.
					codeNameInput.removeTextChangedListener(textWat);
					if(showMode == SHOW_MODE_ADD){
						
					}else if(showMode == SHOW_MODE_MODIFY){
						
					}
				}else{
					Toast.makeText(context, R.string.SYM_EXISTED, Toast.LENGTH_SHORT).show();
				}
			}
			
		});
		
		cancelBt.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Cancel drops the selection and detaches the watcher before closing.
				selectData = null;
				codeNameInput.removeTextChangedListener(textWat);
				dismiss();
			}
		});
	}
	/**
	 * Case-insensitive substring search in two passes: first over codes, then over current names,
	 * adding a name hit's code only if not already listed, so each entry appears once and code
	 * hits come first. Order within a pass follows HashMap iteration. Returns null, not an empty
	 * list, when the map is null, the query is blank or nothing matches. For example "us" takes a
	 * code "USDJPY" in the first pass and an entry named "Australian dollar" in the second.
	 */
	public ArrayList<CellData> getStocks(String symbolStr){
		ArrayList<CellData> nameList = new ArrayList<CellData>();
		try{
			if(forexHash != null){
				Set<String> codeSet = forexHash.keySet();
				Iterator<String> codeIt = codeSet.iterator();
			
				ArrayList<String> matchList = new ArrayList<String>();
				
				// A blank query skips both passes, leaving matchList empty so the method returns
				// null.
				if(!symbolStr.trim().equals("")){
					// match by code
					while(codeIt.hasNext()){
						String symbol = codeIt.next();
						if(symbol.toLowerCase().indexOf(symbolStr.toLowerCase()) != -1){
							matchList.add(symbol);
						}
					} 
					// match by name
					Iterator<String> it = codeSet.iterator();
					while(it.hasNext()){
						// Each entry has its own try, so a failure on one is logged and the loop
						// goes on to the next.
						try{
							String symbol = it.next();
							CellData tempSD = forexHash.get(symbol);
							int index = tempSD.getCurrentName().toLowerCase().indexOf(symbolStr.toLowerCase());
							if(tempSD != null){
								if(index != -1){
									if(!matchList.contains(tempSD.getCode())){
										matchList.add(tempSD.getCode());
									}
								}
							}
						}catch(Exception e){
							Log.e("TQAndroid","ex:" + e.getLocalizedMessage());
						}
					}
				}
				
				if(matchList.size() > 0){
					for(int i = 0 ; i< matchList.size(); i ++){
						try{
							// Codes are turned back into entries; a code with no map entry is
							// dropped.
							CellData sd = forexHash.get(matchList.get(i));
							if(sd != null){
								nameList.add(sd);
							}
						}catch(Exception e){
							Log.e("TQAndroid","ex:" + e.getLocalizedMessage());
						}
						
					}
				}
			}
		}catch(Exception ex){
			Log.e("TQAndroid", "Exception at ForexPicker.getStocks() " + ex.getMessage());
		}
		// Callers test for null to detect no hits.
		if(nameList.isEmpty()){
			return null;
		}else{
			return nameList;
		}
	}
	
	/**
	 * super.show() comes first because the first show runs onCreate, which creates the field,
	 * adapter and buttons used below. The watcher is off while the preset "code name" text is
	 * written, so it does not trigger a search. The list is reset to the full array and OK
	 * disabled even when the code is found; an unknown code leaves the field text and selectData
	 * as they were.
	 */
	public void show(String code, int showMode, int index){
		super.show();
		codeNameInput.removeTextChangedListener(textWat);
		this.showMode = showMode;
		this.showIndex = index;
		
		CellData curCD = forexHash.get(code);
		if(curCD != null){
			selectData = curCD;
			String name = "";
			if(codeNameInput != null){
				name = curCD.getCurrentName();
				name = name.trim();
				codeNameInput.setText(selectData.getCode() + " " + name);
			}
			
		}
		
		// Only swaps the adapter's array reference; no change notification is sent here.
		this.adapter.updateArray(forexArray);
		
		okBt.setEnabled(false);
		codeNameInput.addTextChangedListener(textWat);
	}

	public void updateForexHash(HashMap<String, CellData> hash){
		this.forexHash = hash;
	}
	
	/**
	 * Notifies the adapter if onCreate has run, but an adapter already holding an array keeps that
	 * reference until show or the watcher hands it a new one.
	 */
	public void updateForexList(ArrayList<CellData> list){
		this.forexArray = list;
		if(adapter != null)
			adapter.notifyDataSetChanged();
	}
	
	/**
	 * Rows come from listArray when it is set, otherwise from forexArray; getCount and getView
	 * follow the same rule. getItem returns the position, not the entry, so the click handler
	 * reads the arrays itself.
	 */
	private class EfficientAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        ArrayList<CellData> listArray ;
        public EfficientAdapter(Context context) {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(ForexPicker.this.context);

            

        }
         public int getCount() {
        	 if(listArray != null){
        		 return listArray.size();
        	 }
             return forexArray.size();
         }
         
         public void updateArray(ArrayList<CellData> array){
        	 this.listArray = array;
         }
         
         public Object getItem(int position) {
             return position;
         }

         public long getItemId(int position) {
             return position;
         }
         
         public View getView(int position, View convertView, ViewGroup parent) {
             
        
             // A ViewHolder keeps references to children views to avoid unneccessary calls
             // to findViewById() on each row.
             ViewHolder holder;
              
             // When convertView is not null, we can reuse it directly, there is no need
             // to re-inflate it. We only inflate a new View when the convertView supplied
             // by ListView is null.
             if (convertView == null) {
                 convertView = mInflater.inflate(R.layout.forex_picker_item, null);
                 
                 // Creates a ViewHolder and store references to the two children views
                 // we want to bind data to.
                 holder = new ViewHolder();
                 holder.code = (TextView) convertView.findViewById(R.id.code);
                 holder.name = (TextView) convertView.findViewById(R.id.name);
                  
                 convertView.setTag(holder);
             } else {
                 // Get the ViewHolder back to get fast access to the TextViews.
                 holder = (ViewHolder) convertView.getTag();
             }
             // Alternates colours by parity: even rows use nature_a3 behind the row and
             // vintage_ex7 behind both cells, odd rows nature_a4 and vintage_ex6. Position 3 gives
             // l = 1, so it takes the odd colours.
             int l = position % 2 ;
             int cIndex = R.drawable.nature_a3;
             if(l == 0){//even row
            	 cIndex = R.drawable.nature_a3;
             }else{//odd row
            	 cIndex = R.drawable.nature_a4;
             }
             convertView.setBackgroundColor(context.getResources().getColor(cIndex));
          
             cIndex = R.drawable.vintage_ex6;
             if(l == 0){
            	 cIndex = R.drawable.vintage_ex7;
             }else{
            	 cIndex = R.drawable.vintage_ex6;
             }
             holder.code.setBackgroundColor(context.getResources().getColor(cIndex));
             
             if(l == 0){
            	 holder.name.setBackgroundColor(context.getResources().getColor(R.drawable.vintage_ex7));
             }else{
            	 holder.name.setBackgroundColor(context.getResources().getColor(R.drawable.vintage_ex6));
             }
             // A position outside the chosen array sets no text, so a recycled row keeps its
             // previous code and name.
             if(listArray != null){
            	 if(position < listArray.size()){
            		 String code = listArray.get(position).getCode();
            		 holder.code.setText(code);
	            	 String p = listArray.get(position).getCurrentName();
	                 holder.name.setText(p);   
            	 }
             }else{
            	 if(position < forexArray.size()){
            	 String code = forexArray.get(position).getCode();
        		 holder.code.setText(code);
            	 String p = forexArray.get(position).getCurrentName();
                 holder.name.setText(p);
            	 }
             }
             return convertView;
         }
         
         class ViewHolder {
             TextView code;
             TextView name;
             
         }
	}
	
	/**
	 * beforeTextChanged saves the old text, onTextChanged re-filters the list, and
	 * afterTextChanged compares old and new text to toggle OK.
	 */
	private class MyTextWatcher implements TextWatcher{
		private EditText et;
		public MyTextWatcher(EditText cet){
			et = cet;
		}
		String oldStr = "";
		public void afterTextChanged(Editable s) {
			String content = s.toString();
			// Any real change disables OK; for example typing after a row fills "EURUSD Euro"
			// disables it until a row is picked again, while a change that leaves the text equal
			// enables it.
			if(!oldStr.equals(content)){
				okBt.setEnabled(false);
			}else{
				okBt.setEnabled(true);
			}
			
		}
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			oldStr = s.toString();
			
		}
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String name = s.toString();
			name = name.trim();
			
			try{
				if(!name.equals("")){
					// The buffer is cleared before searching, so stale hits from the previous
					// query never remain.
					filterLM.clear();
					
					ArrayList<CellData> nameList = getStocks(name);
					if(nameList != null){
						int size = nameList.size();
						for(int i=0;i<size;i++){
							filterLM.add(nameList.get(i));
						}
						
						// The adapter gets the shared buffer, so later clears also empty what it
						// shows until the next notify.
						adapter.updateArray(filterLM) ;
						adapter.notifyDataSetChanged();
					}else{//not found
						if(codeNameInput.getText().equals("")){
							adapter.updateArray(forexArray) ;
							adapter.notifyDataSetChanged();
						}else{
							// Shows the just-cleared buffer, an empty list, when the search found
							// nothing.
							adapter.updateArray(filterLM) ;
							adapter.notifyDataSetChanged();
						}
					}
				}else{
					// Blank or whitespace-only text restores the full list.
					adapter.updateArray(forexArray) ;
					adapter.notifyDataSetChanged();
				}
			}catch(Exception ex){
				Log.e("TQAndroid","exception at ForexPicker.onTextChanged ");
				
			}
		}
		
	}
	
	
}
