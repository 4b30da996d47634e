/*
 * Shows the contract list of a futures symbol. openFuture asks IData for the list, onFutureList
 * keeps up to 25 codes and resolves each one, and onSymbolSuccess registers the unifyV fields for
 * each resolved row with a per-row ItemsWat. Row 0 also registers field 142 on the model itself,
 * whose valueUpdated splits the value into English and Chinese names and sends the one matching
 * TQMisc.LOCALE to IFutureListener objects. ItemsWat shortens and caches values so that
 * requestCache can replay them.
 */
package model;

import data.IDUPListener;
import data.IData;
import data.IFutureListListener;
import data.ISymbolListener;

import java.util.ArrayList;
import java.util.List;

import misc.TQL;
import misc.TQMisc;

public class FutureModel implements ISymbolListener, IDUPListener, IFutureListListener{
	boolean isRequested;
	/**
	 * Field codes registered for each row; a code's position in the array is its column index.
	 */
	int [] unifyV = {175, 140, 139, 133, 129,
			151, 152, 
			130, 147, 154,
	    	144, 145, 160, 
	    	155}; 
	/**
	 * Parallel to syms; entries are created lazily in symbolChanged.
	 */
	ItemsWat [] items = null;
	String [] syms = null;
	String actionsymbol = "";
	IData idata;
	String engName = "";
	String chiName = "";
	List<IFutureListener> futureList = new ArrayList<IFutureListener>();
	float codeFontSize = 0;
	
	public FutureModel(IData idata) {
		this.idata = idata;
	}
	
	public void addFutrueListener(IFutureListener list) {
		futureList.add(list);
	}
	/**
	 * Also unregisters everything and drops the symbol list, whether or not other listeners
	 * remain.
	 */
	public void removeFutureListener(IFutureListener list) {
		futureList.remove(list);
		clearLast();
	}
	
	public void updateCodeFontSize(float textsize) {
		codeFontSize = textsize;
	}
	public float getCodeFontSize() {
		return codeFontSize;
	}
	/**
	 * Marks whether the model has been requested.
	 * 
	 * @param val
	 */
	public void setIsRequested(boolean val) {
		isRequested = val;
	}

	/**
	 * Returns whether the model has been requested.
	 */
	public boolean isRequested() {
		return isRequested;
	}
	
	/**
	 * Unregisters the previous list and blanks the name plus rows 1 to 24, columns 0 to 4, for
	 * every listener. It then requests the list for the upper-cased symbol; the answer arrives in
	 * onFutureList.
	 */
	public void openFuture(String symbol) {
		try {
			isRequested = true;
			actionsymbol = symbol.toUpperCase();
			if (syms != null) {
				if (items != null) {
					unRegisterAll();
				}
			}
			for(IFutureListener list : futureList) {
				list.updateName("");
				for(int i=1; i<25;i++) {
					for(int j=0; j<5;j++) {
						list.updateValue(i,j, "");
					}
				}
			}
		
			if(items != null) {
				items = null;
			}
			if(!actionsymbol.equals("")) {
				idata.registerFutureList(this, actionsymbol);
			}
		} catch (Exception e) {
			System.out.println("Exception at openFuture() "+symbol);
		}
	}
	
	
	
	public String [] getSymList() {
		return syms;
	}

	/**
	 * Only row 0 is reported to listeners and registers the name field on this model; every
	 * resolved row registers its value fields.
	 */
	public void onSymbolSuccess(int row, String symbol) {
		if (row == 0) {
			for(IFutureListener list : futureList) {
				list.onSymbolSucess(row, symbol);
			}
			idata.registerUnify(0, 0, this, symbol, 142);
		}
		symbolChanged(row);
	}

	public void onSymbolFail(int row, String symbol, String sterror) {
		for(IFutureListener list : futureList) {
			list.onSymbolFail(symbol, sterror);
		}
	}
	
	public void clearLast() {
		unRegisterAll();
		syms = null;
	}
		
	/**
	 * Replays each row's cached values and the stored name in the current locale.
	 */
	public void requestCache() {
		if(items != null) {
			for(int x=0; x < items.length; x++) {
				if (items[x] != null) {
					items[x].updateCache(x);
				}
			}
		}
		if (TQMisc.LOCALE.equals("en")) {
			for(IFutureListener list : futureList) {
				list.updateName(engName);
			}
		} else {
			for(IFutureListener list : futureList) {
				list.updateName(chiName);
			}
		}
	}
	
	/**
	 * Requires onFutureList to have set syms and items first.
	 */
	public void symbolChanged(int row) {
		if(row < syms.length) {
			if(syms[row] != null) {
				if(!syms[row].equals("")) {
					for(int z = 0; z < unifyV.length; z++) {
						if(row < items.length) {
							if(items[row]==null) {
								items[row] = new ItemsWat();
							}
							idata.registerUnify(row, z, items[row], syms[row], unifyV[z]);
						}
					}
				}
			}
		}
	}
	
	public void onFutureList(String indexCode, String sList) {
		if(sList != null) {
			if(!sList.equals("")) {
				// Splits on commas and keeps at most 25 codes; e.g. a list of 30 codes yields rows
				// 0 to 24, and the rest are dropped.
				String [] arr = TQMisc.extract(sList, ",");
				if(arr != null) {
					int n = Math.min(25, arr.length);
					syms = new String[n];
					for(int x=0; x<n; x++) {
						syms[x] = arr[x];
					}
					this.items = new ItemsWat[n];
				}
				for (int x=0; x < syms.length; x++) {
					idata.registerSymbol(x, this, syms[x]);
				}
			}	
		}

					
	}

	
	/**
	 * Each field's unregister is caught separately, so one failing call does not stop the others.
	 */
	public void unRegisterAll() {
		if (syms != null) {
			try {
				if (syms.length > 0) {
					idata.unregisterUnify(0, 0, this, syms[0], 142);
				}
				for(int y=0; y < syms.length; y++) {
					if (y < items.length) {
					if(syms[y] != null) {
					if(!syms[y].equals("") && items[y] != null) {
						items[y].clearLast();

						for(int x=0; x < unifyV.length; x++) {
							try {
								idata.unregisterUnify(y, x, items[y], syms[y], unifyV[x]);
							} catch (Exception e) {
								TQMisc.debugEx("Exception at unregisterUnify at row "+y+ " reason: "+e.getMessage());
							}
						}
					}
					}
					}
			}
			} catch (Exception e) {
				TQMisc.debugEx("Exception at unregisterUnify "+e.getMessage());
			}
		}
	}


	/**
	 * Callback for field 142 on row 0: text before "|" is the English name and text after it is
	 * decoded as the Chinese name; without "|", both come from the whole value.
	 */
	public void valueUpdated(int row, int col, String valueStr,
			boolean isSnapShot, String symbolCode, String fldcode) {
		try {
		int pos = valueStr.indexOf("|");
		if (pos != -1) {
		engName = valueStr.substring(0, pos);
		chiName = TQL.decodeMiscUnicode(valueStr.substring(pos+1));
		} else {
			engName = valueStr;
			chiName = TQL.decodeMiscUnicode(valueStr);
		}
	
		if (TQMisc.LOCALE.equals("en")) {
			for(IFutureListener list : futureList) {
				list.updateName(engName);
			}
		} else {
			for(IFutureListener list : futureList) {
				list.updateName(chiName);
			}
		}
		} catch (Exception e) {
			System.out.println("Exception at TQFuture. name udpate() "+e.getMessage());
		}
	}

	/**
	 * Caches one row's shown values per column.
	 */
	private class ItemsWat implements IDUPListener {
		String[] vals = new String[unifyV.length];
		int cutNum = 6;
		public void clearLast() {
			for(int y=0; y < vals.length; y++) {
				vals[y] = "";
			}
		}
		
		public void updateCache(int x) {
			for(IFutureListener list : futureList) {
				for(int y=0; y < vals.length; y++) {
					if(vals[y] == null) {
						vals[y] = "";	
					}
					list.updateValue(x, y, vals[y]);
				}
				
			}
		}
		
		

		/**
		 * A trailing A or B is removed for field 51. Values are cut to 7 characters when signed or
		 * for fields 54 and 155, otherwise to 6, and a trailing point is dropped; e.g. "-1234.567"
		 * becomes "-1234.5".
		 */
		public void valueUpdated(int row, int col, String valueStrC,
				boolean isSnapShot, String symbolCode, String fldcode) {
			if (valueStrC != null) {
				try {
					String valueStr = valueStrC.trim();;
					if (fldcode.trim().equals("51")) {
						if (valueStr.endsWith("A") || valueStr.endsWith("B")) {
							valueStr = valueStr.substring(0, valueStr.length()-1);
						}
					}

					if (valueStr.startsWith("+") || valueStr.startsWith("-")) {
						cutNum = 7;
					} else {
						if (fldcode.trim().equals("54")|| fldcode.trim().equals("155")) {
							cutNum = 7;
						} else {
							cutNum = 6;
						}
					}
					
					if (valueStr.length() > cutNum) {
						valueStr = valueStr.substring(0, cutNum);
						if (valueStr.endsWith(".")) {		//prevent value like 12345.
							valueStr = valueStr.substring(0, valueStr.length()-1);
						}
					}
					if (col < vals.length) {
						vals[col] = valueStr;
					}
					for(IFutureListener list : futureList) {
						list.updateValue(row, col, vals[col]);
					}
				} catch (Exception e) {
					System.out.println("Exception at TQFuture Items.valueUpdated() "+e.getMessage());
				}
			}
		}
	}
	
}
