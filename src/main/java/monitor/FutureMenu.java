/*
 * Menu activity listing FUTURE_MAX numbered future slots, each labelled with its stored symbol
 * from shared preferences or with its slot number when none is stored, and opening TQFuture for
 * the tapped slot. The list is rebuilt in every onStart, so a symbol saved while TQFuture was open
 * shows on return. Slot keys run from "Futures1" to "Futures50", and list position p maps to key
 * p+1.
 */
package monitor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.tq.R;

import data.IData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import misc.IUI;
import misc.TQMenuActivity;

public class FutureMenu extends TQMenuActivity{
	/**
	 * Prefix of the preference keys; the slot number is appended.
	 */
	public static final String PREF_FUTURE = "Futures";
	boolean isInited = false;
    
	List<Map<String, Object>> list;
	IData idata;
	IUI iui;
	String menu_key = "FUTURE";
	/**
	 * Number of slots and so of rows.
	 */
	int FUTURE_MAX = 50;

	String[] futureSyms = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // setStatusBarColor exists from API 21, so older versions keep the default bar colour.
        if(Build.VERSION.SDK_INT >= 21) {
            //chang color in lollipop
            getWindow().setStatusBarColor(getResources().getColor(R.drawable.bar_blue));
        }
        
    }
    
    /**
     * initialize the option menu UI with the symbols that stored in aPreference.
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> getListForSimpleAdapter(){
    	
    	// The capacity of 2 is only initial; the list grows to FUTURE_MAX entries.
    	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(2);
    	
    	String perName = getResources().getString(R.string.PREF_NAME);
    	SharedPreferences aPreference = getSharedPreferences(perName, Context.MODE_PRIVATE);
    	
    	int i = 0;
    	// i is incremented before use, so keys run from 1 to FUTURE_MAX; the third row reads
    	// "Futures3".
    	while(i < FUTURE_MAX){
    		i++;
    		String name = PREF_FUTURE + i;
    		String tempSym = aPreference.getString(name, null);
    		Map map = new HashMap<String, Object>();
    		map.put("item", getResources().getString(R.string.FUTURE));
    		// A missing or empty symbol shows the slot number instead, for example "3".
    		if(tempSym == null || tempSym.equals("")){
    			map.put("extend", "" + i);
    		}else{
    			map.put("extend", tempSym);
    		}
    		list.add(map);
    	}
    	
    	return list ;
    }
    
	public void onStart(){
    	list = getListForSimpleAdapter();
        // Map keys "item" and "extend" fill the views R.id.item and R.id.ext of each row.
        setListAdapter(new SimpleAdapter(this, list, 
        		R.layout.menu_item, 
        		new String[]{"item", "extend"}, 
        		new int[]{R.id.item, R.id.ext }));
        
		super.onStart();
    }
    
    public boolean isInited(){
    	return isInited;
    }
    
    
    @SuppressWarnings("unused")
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent();
		intent.setClass(this, TQFuture.class);
		// Positions start at 0 while keys start at 1, hence the +1.
		String code = PREF_FUTURE + (position + 1);
		String perName = getResources().getString(R.string.PREF_NAME);
    	SharedPreferences aPreference = getSharedPreferences(perName, Context.MODE_PRIVATE);
		String symbol = aPreference.getString(code, null);
		// Only the zero-based index is passed, so TQFuture must find the slot's symbol itself.
		intent.putExtra("index", position);
		startActivityForResult(intent, 0);
	}

   
	@Override
	protected String getPageTitle() {
		return getResources().getString(R.string.MENU_FUTURE) + getResources().getString(R.string.MENU);
	}


    
    
}
