/*
 * Keeps a list of forex symbol rows for a watch display and relays live field values for them to
 * registered IForexListener objects. A symbol is first resolved through IData.registerSymbol.
 * onSymbolSuccess then registers each unifyV field code for that row with a per-row ItemsWat,
 * whose valueUpdated trims and shortens each value, caches it and forwards it to the listeners.
 * The parallel lists syms and items are indexed by row, so inserting or deleting a row unregisters
 * every later row and re-registers it at its new index. Separately, parseForex loads the symbol
 * definition file into allMarkets, which getForexName, getForexs and getForexsHash read.
 */
package model;

import android.content.Context;
import android.util.Log;

import com.tq.TQApp;

import data.IDUPListener;
import data.IData;
import data.ISymbolListener;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import misc.TQMisc;

public class ForexModel implements ISymbolListener {

	/**
	 * Field codes registered for every populated row; a code's position in this array is the
	 * column index passed to IData and to listeners.
	 */
	private static final int[] unifyV = {129, 130, 140, 139, 144, 145, 79, 153};
	List<IForexListener> forexList = new ArrayList<IForexListener>();
	/**
	 * Parallel to syms: entry i caches the column values for row i, so both lists must keep the
	 * same length and order.
	 */
	List<ItemsWat> items = new ArrayList<ItemsWat>();
	/**
	 * Symbol code per row, with "" marking a row that has no registered fields.
	 */
	ArrayList<String> syms = new ArrayList<String>();
	IData idata = null;
	boolean isRequested = false;
	Context context;
	float codeNameFontSize = 0;
	float valFontSize = 0;

	public ForexModel(Context context, IData idata) {
		this.idata = idata;
		this.context = context;
		
	}
	
	public void updateCodeNameFontSize(float textSize) {
		codeNameFontSize = textSize;
	}
	
	public float getCodeNameFontSize() {
		return codeNameFontSize;
	}

	public void updateValFontSize(float textSize) {
		valFontSize = textSize;
	}
	
	public float getValFontSize() {
		return valFontSize;
	}

	public void addIForexModel(IForexListener list) {
    	forexList.add(list);
    }
    
    public void removeForexModel(IForexListener list) {
    	forexList.remove(list);
    }

    public void setIsRequested(boolean val) {
    	isRequested = val;
    }
    
    public boolean isRequested() {
    	return isRequested;
    }
    public String getForexName(String code) {
    	// Dereferences the FOREX map directly, so parseForex must have run first; an unknown code
    	// or a missing name yields "".
    	CellData data = allMarkets.get("FOREX").get(code);
    	if (data != null) {
    		if (data.getCurrentName() != null) {
    			return data.getCurrentName();
    		} else {
    			return "";
    		}
    	} else {
    		return "";
    	}
    }
    
    public void clearLast() {
    	syms.clear();
    	items.clear();
    }
    
    /**
     * Frees the row's current fields, then asks IData to resolve the new symbol; its fields are
     * registered later in onSymbolSuccess, and a failure arrives through onSymbolFail.
     */
    public void requestSym(int index, String sym) {
    	
    	isRequested = true;
    	
    	if (index < syms.size()) {
	    	if (!syms.get(index).equals("")) {
	    		Log.d("TQForex", "unregisterUnify row:"+index+" sym:"+ syms.get(index) + " item@"+items.get(index).hashCode() +" At:requestSym()");
	    		for(int x=0; x < unifyV.length; x++) {
	    			idata.unregisterUnify(index, x, items.get(index), syms.get(index), unifyV[x]);
	    		}
	    		// Blanking and then pushing the cache makes listeners show empty cells for the row
	    		// before any new values arrive.
	    		items.get(index).clearLast();
	    		items.get(index).updateCache();
	    		syms.set(index, "");
	    	}
    	}
    	if (sym != null) {
	    	if (!sym.trim().equals("")) {
	    		String var = sym.trim();
	    		Log.d("TQForex", "registerSymbol row:"+index+" sym:"+var);
	    		// Sent in upper case; a null or blank sym leaves the row empty.
	    		idata.registerSymbol(index, this, var.toUpperCase());
	    	}
    	}
    }
    
    /**
     * Callback from IData once a symbol resolves. Listeners get the name from the forex file, or
     * the code itself when no name is found.
     */
    public void onSymbolSuccess(int row, String symbolCode) {
    	String sym = getForexName(symbolCode.trim());
    	String code = symbolCode.trim();
    	if(sym == null || sym.equals("")) {
    		sym = code;
    	}
		for(IForexListener list : forexList) {
			list.onSymbolSuccess(row, code, sym);
		}
		
		// Pads both lists with blank rows so that row is a valid index; e.g. with two rows and row
		// 4, three blank rows are appended.
		while(items.size() < row+1) {
    		ItemsWat ite = new ItemsWat();
    		items.add(ite);
    		syms.add("");
    	}
    	
    	if(row < syms.size()) {
    		syms.set(row, code);
    	}
    	// Column x of the row receives field unifyV[x], delivered to that row's ItemsWat.
    	for(int x=0; x < unifyV.length; x++) {
    		idata.registerUnify(row, x, items.get(row), code, unifyV[x]);
    	}
    }
    
    public void onSymbolFail(int row, String symbolCode, String errorMessage) {
    	String code = symbolCode.trim();
    	for(IForexListener list : forexList) {
			list.onSymbolFail(row, code, errorMessage);
		}
    }
    
    /**
     * Inserts (add true) or deletes the row at index row. IData registrations carry the row index,
     * so every populated row from row onward is unregistered before the lists shift and
     * re-registered at its new index afterwards; e.g. deleting row 0 from [A, B, C] re-registers B
     * at 0 and C at 1.
     */
    public void requestAddDelSym(int row, String s, boolean add) {
		if (add) {
			// A row equal to the size appends at the end; larger indexes are ignored.
			if (row <= syms.size()) {
				
				for(int z = row; z < syms.size(); z++) {
	    			if (syms.get(z) != null && !syms.get(z).equals("")) {
	    				{
	    					
	    					Log.d("TQForex", "unregisterUnify row:"+z+" sym:"+ syms.get(z)+" item@"+items.get(z).hashCode() + "requestAddDelSym(add)");
	    					for(int x=0; x < unifyV.length; x++) {
	    						idata.unregisterUnify(z, x, items.get(z), syms.get(z), unifyV[x]);
	    					}
	    					
	    				}
	    			}
	    		}
				
				syms.add(row, s);
				items.add(row, new ItemsWat());
				// The inserted symbol goes through requestSym, so its fields are registered only
				// once IData resolves it.
				this.requestSym(row, s);
				
				// Starts after the new row, which requestSym handles.
				for(int z = row+1; z < syms.size(); z++) {
	    			if (!syms.get(z).equals("")) {
	    				{
	    					Log.d("TQForex", "registerUnify row:"+z+" sym:"+ syms.get(z)+" item@"+items.get(z).hashCode() +" At:requestAddDelSym(add)");
	    					for(int x=0; x < unifyV.length; x++) {
	    						idata.registerUnify(z, x, items.get(z), syms.get(z), unifyV[x]);
	    					}
	    				}
	    			}
	    		}
				
				
			}
		} else {
			if (row < syms.size()) {
				for(int z = row; z < syms.size(); z++) {
	    			if (syms.get(z) != null && !syms.get(z).equals("")) {
	    				{
	    					Log.d("TQForex", "unregisterUnify row:"+z+" sym:"+ syms.get(z)+" item@"+items.get(z).hashCode() +" At:requestAddDelSym(del)");
	    					for(int x=0; x < unifyV.length; x++) {
	    						idata.unregisterUnify(z, x, items.get(z), syms.get(z), unifyV[x]);
	    					}
	    				}
	    			}
	    		}
				
				
				syms.remove(row);
				items.remove(row);

				for(int z = row+0; z < syms.size(); z++) {
	    			if (!syms.get(z).equals("")) {
	    				{
	    					Log.d("TQForex", "registerUnify row:"+z+" sym:"+ syms.get(z)+" item@"+items.get(z).hashCode() +" At:requestAddDelSym(del)");
	    					for(int x=0; x < unifyV.length; x++) {
	    						idata.registerUnify(z, x, items.get(z), syms.get(z), unifyV[x]);
	    					}
	    				}
	    			}
	    		}
				
				
			}
		}
	}
	
	/**
	 * Replays a populated row's cached values to listeners without contacting IData.
	 */
	public void requestCache(int index) {
		if(syms != null) {
			if (index < syms.size()) {
				String code = syms.get(index);
				if(code != null) {
					if(!code.equals("")) {
						items.get(index).updateCache();
					}
				}
			}
		}
	}
    
	/**
	 * Unregisters every populated row and blanks its cache, but keeps syms and items so the rows
	 * can be requested again.
	 */
	public void unRegisterAll() {
		for(int y=0; y<syms.size();y++) {
			if (syms.get(y) != null) {
				if (!syms.get(y).equals("")) {
					if (items.get(y) != null) {
						
						items.get(y).clearLast();
						Log.d("TQForex", "unregisterUnify row:"+y+" sym:"+ syms.get(y)+" item@"+items.get(y).hashCode() +" At:unRegisterAll()");
						for(int x=0; x < unifyV.length; x++) {
							idata.unregisterUnify(y, x, items.get(y), syms.get(y), unifyV[x]);
						}
					}
				}
			}
		}
		
	}
	
	public HashMap<String, CellData> getForexsHash() {
		return allMarkets.get("FOREX");
	}
	
	/**
	 * Returns the loaded forex entries ordered by code, ignoring case. The sorted codes are used
	 * as keys back into the FOREX map, which works because readStockFiles stores each entry under
	 * its own code.
	 */
	public ArrayList<CellData> getForexs() {
		ArrayList<CellData> listByCode = new ArrayList<CellData>();
		SortArrayList sarr = new SortArrayList(new StringCompare());
		
		HashMap<String, CellData> ds = allMarkets.get("FOREX");
		Iterator<String> it = ds.keySet().iterator();
		while(it.hasNext()) {
			try {
				String code = it.next();
				
				CellData data = ds.get(code);
				sarr.add(data.getCode());
				
			} catch (Exception e) {
				TQMisc.debugEx("ex:"+e.getLocalizedMessage());
			}	
		}
		
		if (sarr.size() > 0) {
			sarr.sort();
			
			for (int i=0; i < sarr.size(); i++) {
				try {
					CellData g = ds.get(sarr.get(i));
					if( g != null) {
					listByCode.add(g);
					}
				} catch (Exception e) {
					System.out.println("ex:"+e.getLocalizedMessage());
				}
			}
		}
		return listByCode;
	}
	private HashMap<String, HashMap<String, CellData>> allMarkets = new HashMap<String, HashMap<String, CellData>>();
	private HashMap<String, CellData> boardList = new HashMap<String, CellData>();
	private HashMap<String, SortArrayList> boardData = new HashMap<String, SortArrayList>();
	/**
	 * Reads the whole stream as text, converts it from Big5, splits it on CRLF and parses each
	 * line. Lines starting with # are skipped, and section lines change the current board. Lines
	 * with "=" become CellData, stored under their code in the market map for key and added
	 * without duplicates to boardData under "key|board". Text after the last CRLF is not parsed.
	 */
	private void readStockFiles(InputStream fstream, String key) {
		String lines = "";
		String board = "";
		if (fstream != null) {
			try {
				int bytesRead;
				byte[] binaryData = new byte[4096];
				while((bytesRead = fstream.read(binaryData)) != -1) {
					lines = lines+TQMisc.byteArrayToString(binaryData, 0, bytesRead);
				}
				fstream.close();
				
				lines = TQMisc.getUnicodeString(lines, "Big5");

				HashMap<String, CellData> arr = allMarkets.get(key);
				int position = 0;
				while(position!=-1) {
					int newposition = lines.indexOf("\r\n", position);
					if(newposition!=-1) {
						String newline = lines.substring(position, newposition);
						if (!newline.trim().startsWith("#")) {
							if(SearchModel.isSection(newline)) {
								board = SearchModel.getSection(newline);
							} else {
								if (newline.indexOf("=") != -1) {
									CellData data = new CellData(context, newline);
									String code = data.getCode();
									
									if (!code.equals("")) {
										if(arr != null) {
											arr.put(code, data);
										}
										
										SortArrayList sarr = boardData.get(key+"|"+board);
										if(sarr == null) {
											sarr = new SortArrayList(new StringCompare());
											sarr.add(code);
											boardData.put(key+"|"+board, sarr);
										} else {
											if(!sarr.contains(code)) {
												sarr.add(code);
											}
										}
									}
								}
							}
						}
						// Moves past the two CRLF characters to the start of the next line.
						position = newposition+2;
					} else {
						break;
					}
				}
			} catch (Exception e) {
				Log.e("TQAndroid", "Exception at TQSearchParser.readRootFile "+e.getMessage());
			}
		}
	}
	
	public boolean isLoadForex() {
		return allMarkets.containsKey("FOREX")? true:false;
	}
	
	/**
	 * Resets the FOREX map to empty before reading, so isLoadForex reports true even when the file
	 * is absent. The file read is tqsymbols.forex in the app files directory. A missing file is
	 * only logged and still returns true; false comes from an exception that is not an IOException
	 * and escapes outside readStockFiles.
	 */
	public boolean parseForex() {
		boolean ret = true;
		try {
			allMarkets.put("FOREX", new HashMap<String, CellData>());
			
			try {
				String foldpath = TQApp.getContext().getFilesDir()+"/";
				String filename = foldpath+"tqsymbols.".concat("FOREX").toLowerCase();
				InputStream fstream = null;
				fstream = new FileInputStream(filename);
				readStockFiles(fstream, "FOREX".toUpperCase());
			}catch (IOException e) {
				Log.e("TQAndroid", "File not found at SearchParser.startParseStocks().FileInputStream() "+e.getMessage());
			}
		} catch (Exception e) {
			ret = false;
			Log.e("TQAndroid", "Exception at SearchParser.startParseStocks() "+e.getMessage());
		}
		return ret;
	}

	class StringCompare implements Compare {
		/**
		 * Compares lower-cased copies, so ordering ignores case.
		 */
		public boolean lessThan(Object one, Object two) {
			String first = (String) one;
			String second = (String) two;
			first = first.toLowerCase();
			second = second.toLowerCase();
			return (first.compareTo(second) < 0);
		}

		public boolean lessThanorEqual(Object one, Object two) {
			String first = (String) one;
			String second = (String) two;
			first = first.toLowerCase();
			second = second.toLowerCase();
			return (first.compareTo(second) <= 0);
		}
	}

	private interface Compare {
		public boolean lessThan(Object o1, Object o2);

		public boolean lessThanorEqual(Object o1, Object o2);

	}

	class SortArrayList extends ArrayList<String> {
		private Compare compare;

		public SortArrayList(Compare compare) {
			this.compare = compare;
		}
		boolean issorted = false;
		public void sort() {
			issorted = true;
			quickSort(0, size() - 1);
		}
		
		public boolean isSorted() {
			return issorted;
		}

		/**
		 * Partitions around the last element: i moves right past smaller items, j moves left past
		 * larger ones down to index 0, and out-of-place pairs are swapped. The pivot is finally
		 * swapped into position i before each side is sorted.
		 */
		private void quickSort(int low, int high) {
			if (high > low) {
				String pivot = get(high);
				int i = low - 1;
				int j = high;
				while (true) {
					while (compare.lessThan(get(++i), pivot))
						;

					while (j > 0)
						if (compare.lessThanorEqual(get(--j), pivot))
							break;
					if (i >= j)
						break;

					swap(i, j);
				}

				swap(i, high);
				quickSort(low, i - 1);
				quickSort(i + 1, high);
			}
		}

		private void swap(int i, int j) {
			String temp = get(i);
			set(i, get(j));
			set(j, temp);
		}
	}

	/**
	 * Receives IData updates for one row's fields and caches the shown string per column.
	 */
	private class ItemsWat implements IDUPListener {
		String [] vals;
		int cutNum = 6;
		public ItemsWat() {
			vals = new String[unifyV.length];
			clearLast();
		}

		public void updateCache() {
			for(IForexListener list : forexList) {
				
				// Looks up its current position rather than storing a row, so a replay stays
				// correct after rows shift.
				int row = items.indexOf(this);
				for(int col=0; col < vals.length; col++) {
					list.updateValue(row, col, vals[col]);
				}
			}
		}
		

		public void clearLast() {
			for(int y=0; y < vals.length; y++) {
				vals[y] = "";
			}
		}

		/**
		 * Fields 147 and 148 go through formatVol, a trailing A or B is cut from field 133, and
		 * commas are removed. The result is then shortened to 6 characters, or 7 when it carries a
		 * sign, and a trailing point is dropped: "12345.67" becomes "12345." and then "12345".
		 */
		public void valueUpdated(int row, int col, String valStrC, boolean isSnapShot,
				String symbolCode, String fldcode) {
			if (valStrC != null) {
				try {
					String valStr = valStrC.trim();
					if (fldcode.trim().equals("147")|| fldcode.trim().equals("148")) {
						valStr = TQMisc.formatVol(valStr);
					} else if (fldcode.trim().equals("133")) {
						if (valStr.endsWith("A") || valStr.endsWith("B")) {
							valStr = valStr.substring(0, valStr.length()-1);
						}
					}
					 
					if (valStr.indexOf(",") != -1) {
						valStr = TQMisc.removeCharInString(valStr, ",");
					}
					
					
					if (valStr.startsWith("+") || valStr.startsWith("-")) {
						cutNum = 7;
					} else {
						cutNum = 6;
					}
					
					if (valStr.length() > cutNum) {
						valStr = valStr.substring(0, cutNum);
						if (valStr.endsWith(".")) {		//prevent value like 12345.
							valStr = valStr.substring(0, valStr.length()-1);
						}
					}
					if (col < vals.length) {
						vals[col] = valStr;
					}
					// Listeners are given the row from the IData callback, not the item's list
					// position.
					for(IForexListener list : forexList) {
						list.updateValue(row, col, vals[col]);
					}
					
				} catch (Exception e) {
					Log.e("TQAndroid", "Exception at TQForex Items.valueUpdated() "+e.getMessage());
				}
			}
		}
	}
	
}
