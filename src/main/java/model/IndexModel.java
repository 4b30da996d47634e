/*
 * Keeps one index symbol per row. Once idata confirms a symbol, it registers that symbol for each
 * unify code through the row's ItemsWat, which trims values, caches them and passes each one to
 * every added IIndexListener. onSymbolFail only relays to listeners. requestCache replays a row's
 * cache, and unRegisterAll drops all registrations.
 */
package model;

import android.util.Log;

import data.IDUPListener;
import data.IData;
import data.ISymbolListener;

import java.util.ArrayList;
import java.util.List;

import misc.TQMisc;

import monitor.TQIndex;

/**
 * Index module index data model
 *
 */
public class IndexModel implements ISymbolListener {

	/**
	 * Unify codes registered for every row symbol; a code's position here is the column used in
	 * ItemsWat.vals and in updateValue.
	 */
	private static final int[] unifyV = new int[] {133, 140, 139, 144, 145, 154};
	
	List<IIndexListener> indexList = new ArrayList<IIndexListener>();
	IData idata;
	String[] syms;
	ItemsWat[] items = null;
	boolean isRequested = false;  
	
	float codeFontSize = 0f;
	
	public IndexModel(IData idata) {
		this.idata = idata;
		
		if(TQMisc.isIndia){
			syms = new String[TQIndex.syms_ind.length];
			items = new ItemsWat[TQIndex.syms_ind.length];
		}else{
			syms = new String[TQIndex.syms_hk.length];
			items = new ItemsWat[TQIndex.syms_hk.length];
		}
		
	}
	
	
	public void updateCodeFontSize(float codeFontSize) {
		this.codeFontSize = codeFontSize;
	}
	
	public float getCodeFontSize() {
		return codeFontSize;
	}

	public void addIIndexModel(IIndexListener l) {
		indexList.add(l);
	}

	public void removeIndexModel(IIndexListener l) {
		indexList.remove(l);
	}
	
	public void setIsRequested(boolean isRequested) {
		this.isRequested = isRequested;
	}

	
	public boolean isRequested() {
		return isRequested;
	}
	
	/**
	 * isRequested turns true even when sym is null or empty, and then nothing is registered.
	 */
	public void requestSym(int row, String sym) {
		isRequested = true;
		if (sym != null && !sym.equals("")) {
			idata.registerSymbol(row, this, sym);			
		}		
	}

	@Override
	public void onSymbolSuccess(int row, String sym) {
		sym = sym.trim();
		
		// The row's ItemsWat is created once and reused, so the same object is passed to both
		// register and unregister.
		if (items[row] == null) { items[row] = new ItemsWat(row); }	
		
		// The old symbol's codes are dropped and the cache cleared before the new registrations,
		// so requestCache never replays stale values.
		if (syms[row]!=null && !syms[row].equals("")) {
			items[row].clearLast();
			for (int k=0;  k<unifyV.length; k++) {				
				idata.unregisterUnify(row, k, items[row],  syms[row], unifyV[k]);
			}
		}
		
		for (int k=0;  k<unifyV.length; k++) {				
			idata.registerUnify(row, k,  items[row], sym, unifyV[k]);
		}
		
		if (row<syms.length) {
			syms[row] = sym;
		}
		
	}

	@Override
	public void onSymbolFail(int row, String sym, String reason) {
		sym = sym.trim();
		for (IIndexListener l: indexList) {
			l.onSymbolFail(row, sym, reason);
		}
	}	
	
	public void requestCache(int i) {
		if (syms[i]!=null && !syms[i].equals("")) {
			items[i].updateCache();
		}		
	}
	
	public void unRegisterAll() {
		
		for (int i=0;i<syms.length;i++) {
			if (syms[i]!=null && !syms[i].equals("")  && items[i]!=null) {
				
				items[i].clearLast();
				for (int k=0;  k<unifyV.length; k++) {				
					idata.unregisterUnify(i, k,   items[i], syms[i], unifyV[k]);
				}			
			}			
		}
		
	}
	
	private class ItemsWat implements IDUPListener {
		String[] vals = new String[unifyV.length];
		int cutNum = 6; 
		int row;
		
		public ItemsWat(int row) {
			this.row = row;
			clearLast();
		}

		
		public void updateCache() {
			for (IIndexListener l: indexList) {
				for (int i=0; i<vals.length; i++) {
					l.updateValue(row, i, vals[i]);
				}
			}			
		}
		
		public void clearLast() {
			for (int i=0;i<vals.length; i++) {
				vals[i] = "";
			}		
		}
		
		@Override
		public void valueUpdated(int row, int symbolID, String value, boolean fromTele, String sym,
				String code) {
			try {
				if (value!=null) {					
					value = value.trim();
					
					// Per-code formatting runs before comma removal and truncation, so formatVol
					// output is also cut to six or seven characters.
					if(code.trim().equals("147") || code.trim().equals("148")){								
						value = TQMisc.formatVol(value);
					}else if (code.trim().equals("133") && (value.endsWith("A") || value.endsWith("B")) ) {
						value = value.substring(0,value.length()-1);													
					}
					
					// Commas are dropped before the length check, so "12,345.6" counts as seven
					// characters and ends up "12345".
					if (value.indexOf(",")!=-1) {
						value = TQMisc.removeCharInString(value, ",");
					}
					
					// signed values keep one extra character for the sign
					if (value.startsWith("+") || value.startsWith("-")) {
						cutNum = 7;
					} else {
						cutNum = 6;
					}
					
					// Example: "12345.678" is cut to "12345." and then loses the dot, giving
					// "12345"; "+1234.56" keeps seven characters as "+1234.5".
					if (value.length()>cutNum) { 
						value = value.substring(0, cutNum);
						
						if (value.endsWith(".")) {
							value = value.substring(0, value.length()-1);
						}
					}
					// vals is indexed by position in unifyV, matching the k passed to
					// registerUnify, and listeners receive the cached entry.
					if(symbolID < vals.length){
						vals[symbolID] = value;
					}
					
					for (IIndexListener l: indexList) {
						l.updateValue(row, symbolID, vals[symbolID]);
					}
					
				}
			} catch (Exception e) {
				// Any exception, such as one from a null code, is logged and the update is
				// dropped.
				Log.e("TQAndroid", "Exception at TQIndex Items.valueUpdated() " + e.getMessage());
			}		
		}

	}

}
