/*
 * Maintains portfolio rows in which codeArray[i] holds a row's symbol code and items[i] holds the
 * ItemsWat that receives its values; the two lists are kept the same length. requestSym resolves a
 * code through registerSymbol, and onSymbolSuccess then subscribes one feed per unifyV entry for
 * that row. ItemsWat formats each incoming value and forwards it to every IPortfolioListener.
 * Registrations carry the row index, so moves, inserts and deletes unregister affected rows under
 * their old indices and re-register them under new ones. An empty code marks a row with no
 * registrations.
 */
package model;

import android.content.Context;
import android.util.Log;

import data.IDUPListener;
import data.IData;
import data.ISymbolListener;

import java.util.ArrayList;
import java.util.List;

import misc.TQL;
import misc.TQMisc;

public class PortfolioModel implements ISymbolListener {
	List<IPortfolioListener> portList = new ArrayList<IPortfolioListener>() ;
	/**
	 * Column j of a row is fed by unifyV[j].
	 */
	int[] unifyV = new int[] {142, 133} ;
	List<ItemsWat> items = new ArrayList<ItemsWat>() ;
	List<String> codeArray = new ArrayList<String>();
	boolean isRequested = false ;
	float codeFontSize = 0 ;
	Context context ;
	IData idata ;
	public PortfolioModel(Context c,IData t) {
		context = c ;
		idata = t ; 
	}
	
	public void updateCodeFontSize(float size) {
		codeFontSize = size ; 
	}
	
	public float getCodeFontSize() {
		return codeFontSize ;
		
	}
	
	public void addIPortfolioModel(IPortfolioListener listener) {
		portList.add(listener);
	}
	public void removeIPortfolioModel(IPortfolioListener listener) {
		portList.remove(listener);
		// Removing a listener also drops every feed and all rows.
		unRegisterAll() ;
		items = new ArrayList<ItemsWat>() ;
		codeArray = new ArrayList<String>();
	}
	public void requestSymUpDown(int row, int direction) {
		if(direction == -1){//swap row with the one above it
			if(row>0 && row<codeArray.size()){
				// This unregisters rows row-1 and row, the two rows whose codes are swapped.
				for(int i=row-1;i<row+1;i++){
					if(!codeArray.get(i).equals("")){
						for(int j=0;j<unifyV.length;j++) {
							idata.unregisterUnify(i, j, items.get(i), codeArray.get(i), unifyV[j]);
						}
					}
				}
				String sym = codeArray.get(row);
				codeArray.set(row, codeArray.get(row+direction));
				codeArray.set(row+direction, sym);
				// ItemsWat objects are not swapped: each index keeps its object, which now
				// receives the other code's values.
				for(int i=row+direction;i<row+1;i++){
					if(!codeArray.get(i).equals("")){
						for(int j=0;j<unifyV.length;j++) {
							idata.registerUnify(i, j, items.get(i), codeArray.get(i), unifyV[j]);
						}
					}
				}
			}
		}
		else{ //swap row with the one below it
			if(row>=0 && row<codeArray.size()){
				for(int i=row;i<row+2;i++){
					if(i<codeArray.size()) {
						if(!codeArray.get(i).equals("")){
							for(int j=0;j<unifyV.length;j++) {
								idata.unregisterUnify(i, j, items.get(i), codeArray.get(i), unifyV[j]);
							}
						}
					}
				}
				String sym = codeArray.get(row);
				int newPos = row+direction;
				// At the last row there is no row below, so the codes stay put and are
				// re-registered unchanged.
				if(newPos<codeArray.size()){
					codeArray.set(row, codeArray.get(row+direction));
					codeArray.set(row+direction, sym);
				}
				for(int i=row;i<row+2;i++) {
					if(i<codeArray.size()) {
						if(!codeArray.get(i).equals("")){
							for(int j=0;j<unifyV.length;j++) {
								idata.registerUnify(i, j, items.get(i), codeArray.get(i), unifyV[j]);
							}
						}
					}
				}
			}
		}
	}
	
	public void requestAddDelSym(int row, String sym, boolean isAdd, String title) {
		if(isAdd) {
			// The check allows row equal to the size, which appends. Rows from row onward are
			// unregistered first because the insert shifts their indices by one.
			if(row<=codeArray.size()){
				for(int i=row;i<codeArray.size();i++){
					String code = codeArray.get(i);
					if(code==null || code.equals("")) continue;
					for(int j=0;j<unifyV.length;j++) {
						idata.unregisterUnify(i, j, items.get(i), code, unifyV[j]);
					}
				}
				codeArray.add(row,sym) ;
				items.add(row, new ItemsWat());
				// Since the code at row is already sym, requestSym unregisters it, blanks the row,
				// and resolves sym again; the code is restored on success.
				requestSym(row,sym);
				for(int i=row+1;i<codeArray.size();i++){
					if(!codeArray.get(i).equals("")){
						for(int j=0;j<unifyV.length;j++) {
							idata.registerUnify(i, j, items.get(i), codeArray.get(i), unifyV[j]);
						}
					}
				}
			}
		}else {
			if(row<codeArray.size()){
				for(int i=row;i<codeArray.size();i++){
					String code = codeArray.get(i);
					if(code==null || code.equals("")) continue;
					for(int j=0;j<unifyV.length;j++) {
						idata.unregisterUnify(i, j, items.get(i), code, unifyV[j]);
					}
				}
				// Each later row moves up one, and the loop below re-registers it under its new
				// index.
				codeArray.remove(row);
				items.remove(row);
				
				for(int i=row+0;i<codeArray.size();i++){
					if(codeArray.get(i).equals("")) continue;
					for(int j=0;j<unifyV.length;j++) {
						idata.registerUnify(i, j, items.get(i), codeArray.get(i), unifyV[j]);
					}
				}
				
			}
		}
	}
	public void setIsRequested(boolean b) {
		this.isRequested = b ;
	}
	public boolean isRequested() {
		return isRequested ;
	}
	
	public void requestSym(int row, String code) {
		isRequested = true;
		if(row<codeArray.size() && !codeArray.get(row).equals("")){
			for(int i=0;i<unifyV.length;i++) {
				idata.unregisterUnify(row, i, items.get(row), codeArray.get(row), unifyV[i]);
			}
			// Clearing and then replaying pushes blank values to the listeners for this row.
			items.get(row).clearLast();
			items.get(row).updateCache();
			codeArray.set(row, "");
		}
		
		// An empty or null code only clears the row.
		if(code==null || code.equals("")) return ;
		idata.registerSymbol(row, this, code);
	}
	
	public void requestCache(int row) {
		String sym = "";
		if(row<codeArray.size()){
			sym = codeArray.get(row);
			if(sym==null || sym.equals("")) return ;
			items.get(row).updateCache();
		}
	}
	
	@Override public void onSymbolSuccess(int row, String symbol) {
		symbol = symbol.trim() ;
		// Pads both lists with empty rows so that the index is valid. For example, row 5 on empty
		// lists adds six rows.
		while(items.size()<row+1) {
			ItemsWat wat = new ItemsWat() ;
			items.add(wat) ;
			codeArray.add("");
		}
		for(int i=0;i<unifyV.length;i++) {
			idata.registerUnify(row, i, items.get(row), symbol, unifyV[i]);
		}
		if(row<codeArray.size()) codeArray.set(row, symbol.trim());
	}
	@Override public void onSymbolFail(int row, String symbol, String why) {
		symbol = symbol.trim() ;
		for(IPortfolioListener l:portList) {
			l.onSymbolFail(row, symbol, why);
		}
	}
	
	private class ItemsWat implements IDUPListener {
		String[] vals = new String[unifyV.length] ;
		int cutNum = 6 ;
		public ItemsWat() {
			clearLast() ;
		}
		public void updateCache() {
			for(IPortfolioListener l:portList) {
				for(int i=0;i<vals.length;i++) {
					// The row is looked up by position, so it follows inserts and deletes.
					l.updateValue(items.indexOf(this), i, vals[i]);
				}
			}
		}
		public void clearLast() {
			for(int i=0;i<vals.length;i++) {
				vals[i] = "" ;
			}
		}
		@Override public void valueUpdated(int row, int col, String symbol, boolean delay, String value, String subName) {
			if (symbol != null) {
				try {
					symbol = symbol.trim();
					// These literals match the unifyV entries. The first is a "name|text" pair
					// that shows the name in "en" and the decoded text otherwise; the second drops
					// a trailing "A", "B" or "s".
					if (subName.trim().equals("142")) {
						int del_index = symbol.indexOf("|");
						String comName = symbol;
						if (del_index != -1) {
							comName = symbol.substring(0, del_index);
							String value1 = symbol.substring(del_index + 1);
							symbol = TQL.decodeMiscUnicode(value1);
						}
						
						if (TQMisc.LOCALE.equals("en"))
							symbol = comName;
						
					} else if (subName.trim().equals("133")) {
						
						if (symbol.endsWith("A") || symbol.endsWith("B") || symbol.endsWith("s")) {
							symbol = symbol.substring(0, symbol.length() - 1);
						}
						
					}
	
					// Commas are removed, and the value is cut to 6 characters (7 if signed) with
					// a trailing "." dropped. For example, "1234.567" becomes "1234.5" and
					// "12345.67" becomes "12345".
					if(symbol.indexOf(",") != -1) {
						symbol = TQMisc.removeCharInString(symbol, ",");
					}
					if(symbol.startsWith("+") || symbol.startsWith("-")) {
						cutNum = 7 ;
					}
					else {
						cutNum = 6 ;
					}
					if(symbol.length()>cutNum) {
						symbol = symbol.substring(0,cutNum);
						if(symbol.endsWith(".")) symbol = symbol.substring(0, symbol.length()-1) ;
					}
					if(col<vals.length) vals[col] = symbol ;
					for (IPortfolioListener l : portList) {
						l.updateValue(row, col, vals[col]);
					}
				} catch (Exception e) {
					Log.e("TQAndroid", "Exception at TQForex Items.valueUpdated() "+e.getMessage());
				}
			}
		}
	}
	/**
	 * Codes and rows are kept; only the values are cleared (listeners are not told) and the feeds
	 * are unregistered.
	 */
	public void unRegisterAll() {
		String code = "" ;
		for(int i=0;i<codeArray.size();i++) {
			code = codeArray.get(i) ;
			if(code==null || code.equals("")) continue;
			if(items.get(i)==null) continue ;
			items.get(i).clearLast() ;
			for(int j=0;j<unifyV.length;j++) {
				idata.unregisterUnify(i, j, items.get(i), code, unifyV[j]);
			}
		}
	}
	
}
