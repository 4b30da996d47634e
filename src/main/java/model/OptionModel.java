/*
 * Keeps an option chain for one symbol and pushes its header and row values to every registered
 * IOptionListener. onSymbolSuccess blanks the header, registers the main header feed, and derives
 * a cash and a future symbol that the inner SymWat resolves and subscribes to for header slots 1
 * to 4. The row count comes from the first two characters of the symbol list, and symbolChanged
 * registers one TQOptionItem per id (two per row) with registerOffset. Item updates return through
 * onValueUpdate, where "C" ids map to left values and "P" ids to right values of the same row.
 * unRegisterAll depends on lastTotRow and localSymbol, so it must run before symbolChanged
 * overwrites them.
 */
package model;

import data.IDUPListener;
import data.IData;
import data.ISymbolListener;

import java.util.ArrayList;
import java.util.HashMap;

import misc.TQL;
import misc.TQMisc;

public class OptionModel implements ISymbolListener, IOption, IDUPListener {
	public static final int COL = 8 ;
	ArrayList<IOptionListener> list = new ArrayList<IOptionListener>() ;
	IData idata ;
	boolean isRequest=false ;
	/**
	 * Indexed by header slot: 0 for the main symbol, 1 and 2 for the cash symbol, 3 and 4 for the
	 * future symbol.
	 */
	int[] unifyV = new int[] {142, 133, 140, 133, 140} ;
	SymWat innerSymWat ;
	int[] ps ;
	String globalSymbol = "" ;
	String localSymbol = "" ;
	String lastInput = "" ;
	String cash = "" ;
	String future = "" ;
	/**
	 * Static, so it is shared by every instance; symbolChanged raises it when a chain has more
	 * rows than it.
	 */
	public static int MAXROW = 270;
	/**
	 * Two ids per row: the even id is the item read on "C" updates and the odd id the item read on
	 * "P" updates.
	 */
	TQOptionItem[] items = new TQOptionItem[OptionModel.MAXROW*2] ;
	String symList = "" ;
	String[] titles = null;
	int optionType = 0;
	int totRow = 0;
	int lastTotRow = 0;
	String cacheName = "" ;
	/**
	 * Rows whose price has already gone to updatePrice since the last clear, so that each row
	 * sends it once.
	 */
	HashMap<Integer, Boolean> priceFlags = new HashMap<Integer, Boolean>() ;
	public OptionModel(IData d) {
		idata = d ;
		init() ;
	}
	public void addIOptionListener(IOptionListener listener) {
		list.add(listener) ; 
	}
	public void removeIOptionListener(IOptionListener listener) { 
		list.remove(listener) ; 
	}
	
	public void clearLastHeader() {
		innerSymWat.clearCache() ;
		for(int i=0;i<5;i++) {
			for(IOptionListener l:list) {
				l.updateHeaderValue(i, "") ;
			}
		}
	}
	
	public void clearLastItems() {
		priceFlags.clear() ;
		// The bounds check covers a totRow that has grown past the current array before
		// symbolChanged reallocates it.
		for(int i=0;i<totRow*2;i++) {
			if(i<items.length) 
				if(items[i]!=null) items[i].clearLast()  ;
		}
		for(IOptionListener l:list) {
			l.clearLastUI() ;
		}
	}
	@Override public void onSymbolSuccess(int t, String symbol) {
		symbol = symbol.trim() ;
		clearLastHeader() ;
		for(IOptionListener l:list) {
			l.onSymbolSucess(symbol);
		}
		// globalSymbol only changes when SymWat sees the future succeed, so this drops the feed
		// registered under that earlier input.
		if(!globalSymbol.equals("") ) idata.unregisterUnify(0, 0, this, globalSymbol, unifyV[0]);
		idata.registerUnify(0, 0, this, symbol, unifyV[0]);
		lastInput = symbol ;
		// The cash symbol is the text before the first "O". For example, "XYZO3" gives cash "XYZ",
		// and the block below gives future "XYZ3" by removing that "O".
		int i = symbol.indexOf("O") ;
		if(i!=-1) {
			cash = symbol.substring(0, i) ;
			idata.registerSymbol(1, innerSymWat, cash);
		}
		int n = symbol.indexOf("O") ;
		if(n != -1) {
			future = symbol.substring(0,n) + symbol.substring(n+1) ;
			idata.registerSymbol(2, innerSymWat, future);
		}
		// The first two characters encode the row count; computePs parses the rest.
		symList = idata.getSymbolIList(symbol) ;
		if(symList!=null && !symList.equals("")) {
			String str = symList.substring(0, 2);
			try {
				totRow = TQMisc.ConvertOptionCode2Int(str);
			} catch (NumberFormatException e) {
				TQMisc.debugEx("Number format Exception at OptionModel" + e.getMessage());
			}
		}
		this.symbolChanged(symbol);
		computePs() ;
	}
	
	public void init() {
		items = new TQOptionItem[OptionModel.MAXROW*2] ;
		innerSymWat = new SymWat() ;
	}
	
	public void symbolChanged(String new_symbol) {
		try {
			if(symList==null || symList.equals("")) return;
			String str = symList.substring(0, 2);
			try {
				totRow = TQMisc.ConvertOptionCode2Int(str);
			} catch (NumberFormatException e) {
				TQMisc.debugEx("Number format Exception at OptionModel" + e.getMessage());
			}
			
			boolean restart = false;
			// Growing MAXROW to totRow+1 makes the reallocation fit. For example, totRow 300 gives
			// MAXROW 301 and an array of 602.
			if(totRow>MAXROW){
				MAXROW = totRow+1;
			}
			if(totRow*2>items.length){
				restart = true;
			}
			// Old registrations are removed under the previous lastTotRow and localSymbol before
			// items may be replaced; otherwise they would stay registered.
			this.unRegisterAll();
			this.clearLastItems();
			if(restart)
				items = new TQOptionItem[OptionModel.MAXROW*2] ;
			int i=0;
			// Ids 0 to 2*totRow-1 are registered, and existing items are reused rather than
			// recreated.
			while(i<totRow*2){
				if(i<totRow*2){
					if(items[i]==null) items[i] = new TQOptionItem(this, i) ;
					idata.registerOffset(i, i, items[i], new_symbol, i);
				}
				i++;
			}
			lastTotRow = totRow;
			localSymbol = new_symbol;
		}catch (NumberFormatException e) {
			TQMisc.debugEx("Number format Exception at TQOption" + e.getMessage());
		}catch (Exception e) {
			TQMisc.debugEx("Exception at TQOptionPanel symbolChanged() ");
		}
	}
	
	@Override public void onSymbolFail(int t, String symbol, String why) {
		for(IOptionListener l:list) {
			l.onSymbolFail(symbol, why);
		}
	}

	public boolean isRequested() {
		return isRequest ;
	}

	public void setIsRequested(boolean r) {
		isRequest = r ;
	}

	public void updateUIWithCache() {
		if(!cacheName.equals("")) {
			for(IOptionListener l:list) {
				l.updateHeaderValue(0, cacheName) ;
			}
		}
		innerSymWat.updateCache() ;
		
		// Clearing the flags lets the next "C" update resend each row's price.
		priceFlags.clear() ;
		
		for(int i=0;i<totRow*2;i++) {
			if(i<totRow*2){
				if(items[i]!=null)items[i].updateCache() ;
			}
		}
	}
	
	
	public void unRegisterAll() {
		for(int i=0;i<lastTotRow*2;i++) {
			if(items[i]!=null)idata.unregisterOffset(i, i, items[i], localSymbol, i);
		}
	}
	
	/**
	 * Receives the results of the cash and future lookups and the header values for slots 1 to 4.
	 * It caches those values by slot id so that updateCache can replay them.
	 */
	private class SymWat implements ISymbolListener , IDUPListener {
		HashMap<String, String> cache = new HashMap<String, String>() ;
		String regCash = "" ;
		public void valueUpdated(int id, int tag, String symbol, boolean delay, String value, String c) {
			cache.put(id+"", symbol) ;
			for(IOptionListener l:list) {
				l.updateHeaderValue(id, symbol);
			}
		}
		public void clearCache() {
			cache.clear() ;
		}
		public void updateCache() {
			// Slot 0 is replayed from cacheName instead; slots with no cached entry send null.
			for(int i=1;i<5;i++) {
				String symbol = cache.get(i+"") ;
				for(IOptionListener l:list) {
					l.updateHeaderValue(i, symbol) ;
				}
			}
		}
		@Override public void onSymbolSuccess(int type, String symbol) {
			try {
				symbol = symbol.trim() ;
				// The result is matched by comparing the name with the current cash and future
				// fields; the type argument is not used.
				if(symbol.equalsIgnoreCase(cash)) {
					if(!regCash.equals("")) {
						idata.unregisterUnify(1, 0, this, regCash, unifyV[1]);
						idata.unregisterUnify(2, 0, this, regCash, unifyV[2]);
					}
					idata.registerUnify(1, 0, this, cash, unifyV[1]);
					idata.registerUnify(2, 0, this, cash, unifyV[2]);
					regCash = cash ;
				}
				else if(symbol.equalsIgnoreCase(future)) {
					// The local future built from globalSymbol shadows the field, so the
					// unregister calls use the old future and the register calls use the field's
					// new one.
					int index = globalSymbol.indexOf("O") ;
					if(index!=-1) {
						String future = globalSymbol.substring(0, index) + globalSymbol.substring(index+1) ;
						idata.unregisterUnify(3, 0, this, future, unifyV[3]);
						idata.unregisterUnify(4, 0, this, future, unifyV[4]);
					}
					
					
					idata.registerUnify(3, 0, this, future, unifyV[3]);
					idata.registerUnify(4, 0, this, future, unifyV[4]);
					// Recording lastInput here lets the next switch unregister this future and the
					// main feed.
					globalSymbol = lastInput ;
				}
			} catch (Exception e) {
				TQMisc.debugEx("Exception at TQOption onsymbolRespone() " + e.getMessage());
			}
		}
		@Override public void onSymbolFail(int type, String symbol, String why) {
			symbol = symbol.trim() ;
			// Fallback for failed symbols with these prefixes: the character three from the end
			// must be "W", and those three characters are stripped before the lookup is retried.
			if(symbol.toUpperCase().startsWith("GHSW") || symbol.toUpperCase().startsWith("HSIW")) {
				if(type==1) {
					if(symbol.substring(symbol.length()-3).toUpperCase().startsWith("W")) {
						cash = symbol.substring(0, symbol.length()-3) ;
						  // This retries with type 0 rather than 1; it works because
						  // onSymbolSuccess matches by name.
						  idata.registerSymbol(0, innerSymWat, cash);
					}
				}
				else if(type==2) {
					// The part of lastInput after its "O" is searched for in the failed symbol. If
					// the prefix before it passes the same "W" test, the prefix is trimmed by
					// three and rejoined with that part as the new future.
					int index = lastInput.indexOf("O") ;
					if(index!=-1) {
						String back = lastInput.substring(index+1) ;
						int where = symbol.indexOf(back) ;
						if(where!=-1) {
							String cash_code = symbol.substring(0, where) ;
							if(cash_code.substring(cash_code.length()-3).toUpperCase().startsWith("W")) {
								cash_code = cash_code.substring(0, cash_code.length()-3) ;
								future = cash_code + back ;
								idata.registerSymbol(2, innerSymWat, future) ;
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void valueUpdated(int id, int tag, String symbol, boolean delay, String value,
			String c) {
		// A value of the form "name|text" is split: the name before the bar and the decoded text
		// after it. The "en" locale shows the name and the others show the text; without a bar,
		// both are the whole value.
		int where = symbol.indexOf("|") ;
		
		
		
		String tmpValue= symbol;
		String name = "" ;
		if(where!=-1) {
			name = symbol.substring(0, where) ;
			tmpValue = symbol.substring(where+1) ;
			tmpValue = TQL.decodeMiscUnicode(tmpValue);
		}
		else {
			name = symbol ;
		}
		
		if(TQMisc.LOCALE.equals("en")) name = name.trim() ;
		else {
			name = tmpValue.trim() ; 
		}
		// Kept so that updateUIWithCache can restore header slot 0.
		cacheName = name ;
		for(IOptionListener l:list) {
			l.updateHeaderValue(id, name) ;
		}
		
	}
	public void requestOption(String newSym) {
		idata.registerSymbol(0, this, newSym);
	}
	@Override
	public void onValueUpdate(int id, String time, TQOptionItem item) {
		try {
			if(id<items.length) {
				// For "C", the row is id/2 (id 6 gives row 3), and the price drops its last
				// character before being trimmed.
				if(time.equals("C")) {
					int row = id/2;
					String[] col = items[id].cols;
					String price = items[id].getCPPrice();
					if(price!=null && !price.equals("")) price = price.substring(0,price.length()-1).trim();
					for(IOptionListener l:list) {
						l.updateLeftVals(row, col, price) ;
					}
					if(priceFlags.get(row)==null){
						priceFlags.put(row, true);
						for(IOptionListener l:list) {
							l.updatePrice(row, price) ;
						}
					}
				}else if(time.equals("P")) {
					// For "P", the row is (id-1)/2 and the price comes from the paired item id-1
					// without trimming. For example, id 7 reads item 6 for row 3.
					int row = (id-1)/2;
					String price = items[id-1].getCPPrice();
					String[] col = items[id].cols;
					
					for(IOptionListener l:list) {
						l.updateRightVals(row, col, price) ;
					}
				}
			}
		} catch (Exception e) {
			TQMisc.debugEx("Exception at OptionModel.ouValueUpdate() " + e.getMessage());
		}
	}

	public void computePs() {
		try {
			if(symList==null || symList.equals("")) return;
			// The part after the count is split into three-character entries. For example,
			// "C05P10" gives titles {"C","P"} and ps {5,10}; if the length is not a multiple of
			// three, the last substring throws and the catch leaves the earlier entries filled.
			String copyS = symList.substring(2).trim();
			ps = new int[copyS.length()/3];
			titles = new String[copyS.length()/3];
			int i=0;
			String subS = "";
			String sign = "";
			String title = "";
			// each entry is three characters: a one-character title followed by a two-digit value
			while(copyS.length()>0){
				subS = copyS.substring(0,3);
				copyS = copyS.substring(3);
				title = subS.substring(0,1);
				sign = subS.substring(1);
				int z = Integer.parseInt(sign);
				if(i<ps.length){
					ps[i] = z;
					titles[i] = title;
				}
				i++;
			}
		} catch (Exception e) {
			TQMisc.debugEx("Exception at computePs() " + e.getMessage());
		}
	}

	@Override
	public int[] getPs() {
		// Null until computePs has run on a non-empty symbol list.
		return ps;
	}

	@Override
	public String[] getUs() {
		return titles;
	}
	public int getOptionType(){
		return optionType;
	}

}
