/*
 * Keeps a list of watched rows: each row pairs a symbol string in syms with an ItemsWat at the
 * same index, which caches one display value per field id in unifyV and passes changes to every
 * registered IMonitorListener. A row enters through requestSym, which passes the symbol to IData
 * for checking with this model as the ISymbolListener. The onSymbolSuccess callback then grows
 * both lists and registers the row's item for every field id. Moves, inserts and deletes
 * unregister the affected rows, rearrange the lists, then register them again under their new
 * indexes, because each registration carries a row index.
 */
package model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import data.IDUPListener;
import data.IData;
import data.ISymbolListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import misc.TQL;
import misc.TQMisc;

public class MonitorModel implements ISymbolListener
{
	// model reference
	IData idata;
	List<IMonitorListener> monitorList = new ArrayList<IMonitorListener>();
	
	// state vars
	List<ItemsWat> items = new ArrayList<ItemsWat>();
	/**
	 * syms and items are kept the same length by onSymbolSuccess, requestAddDelSym and the append
	 * case of moving down; an empty string marks a row slot with no registered symbol, and the
	 * loops below skip such rows.
	 */
	List<String> 	 syms = new ArrayList<String>();
	/**
	 * Set to true by each requestSym call and changed back only through setIsRequested.
	 */
	boolean isRequested = false;
	
	float codeFontSize = 	10f;
	float nameFontSize = 	14f;
	float titleFontSize = 16f;
	float valFontSize = 	16f;

	
	
	public MonitorModel(Context ctx, IData idata)
	{
		// assign model ref
		this.idata = idata;
		
		// setup fonts
		SharedPreferences settings = ctx.getSharedPreferences("TQAndroid", Context.MODE_PRIVATE);
		// A stored integer adjustment, 0 when absent, is added to all four base sizes; with 2,
		// code becomes 12, name 16, and title and value 18.
		int adj = settings.getInt("fontadj_monitor", 0);
		codeFontSize += adj;
		nameFontSize += adj;
		titleFontSize += adj;
		valFontSize += adj;
	}

	// add listener
	public void addIMonitorModel(IMonitorListener monitor)
	{
		monitorList.add(monitor);
		Log.d("TQMonitor", "addIMonitorModel");
	}

	// get data model ref
	public IData getIData()
	{
		return idata;
	}

	// update fonts
	public void updateNameFontSize(float f)
	{
		// The update methods set an absolute size, replacing the base size plus the preference
		// adjustment.
		nameFontSize = f;
	}

	// update fonts
	public void updateCodeFontSize(float f)
	{
		codeFontSize = f;
	}
	
	// update fonts
	public void updateTitleFontSize(float f)
	{
		titleFontSize = f;
	}

	// update fonts
	public void updateValFontSize(float f)
	{
		valFontSize = f;
	}

	// get fonts
	public float getCodeFontSize()
	{
		return codeFontSize;
	}

	// get fonts
	public float getNameFontSize()
	{
		return nameFontSize;
	}
	
	// get fonts
	public float getTitleFontSize()
	{
		return titleFontSize;
	}
	
	// get fonts
	public float getValFontSize()
	{
		return valFontSize;
	}
	
	// remove listener
	public void removeIMonitorModel(IMonitorListener monitor)
	{
		monitorList.remove(monitor);
		Log.d("TQMonitor", "removeIMonitorModel");
		Log.d("TQMonitor", "unRegisterAll");
		// Removing any listener unregisters every row and empties both lists, so the whole watch
		// list is dropped even if other listeners remain in monitorList.
		unRegisterAll();
		items.clear();
		syms.clear();
	}

	// move up or down a row
	public void requestSymUpDown(int row, int action)
	{
		Log.d("TQMonitor", "requestSymUpDown:"+action);
		
		// action is up and row is not first one
		if (action == -1)
		{
			// Moving up needs row between 1 and the last index and touches only rows row-1 and
			// row; e.g. row 3 unregisters rows 2 and 3, swaps their symbols, then registers rows 2
			// and 3 again.
			if (row > 0 && row < syms.size())
			{
				// get min row and max row
				int minrow = row - 1;
				int maxrow = row + 1;
				
				for (int i = minrow; (i < maxrow && i < syms.size()) ; i++)
				{
					if (i >= items.size() || syms.get(i).equals("")) continue;
					Log.d("TQMonitor", "unregisterUnify row:" + i+" sym:" + syms.get(i) + " item@"+items.get(i).hashCode() + " At:requestSyumUpDown()");
					
					for (int k = 0; k < unifyV.length; k++)
					{
						idata.unregisterUnify(i, k,
										items.get(i),
										syms.get(i), unifyV[k]);
					}
				}
				
				// target row
				int newRow = row + action;
				
				// update symbol
				if (newRow >= 0)
					Collections.swap(syms, row, newRow);
				
				// register all
				for (int i = newRow; (i < maxrow && i < syms.size()); i++)
				{
					if (i >= items.size() || syms.get(i).equals("")) continue;
					
					Log.d("TQMonitor", "registerUnify row:" + i+" sym:" + syms.get(i) + " item@"+items.get(i).hashCode() + " At:requestSymUpDown()");
					
					for (int k = 0; k < unifyV.length; k++)
					{
						idata.registerUnify(i,
											k,
											items.get(i),
											syms.get(i),
											unifyV[k]);
					}
				}
			}
		}
		// any other action moves down
		else if (row >= 0 && row < syms.size())
		{
			// get min row and max row
			int minrow = row;
			// Moving down touches rows row and row+1, hence the exclusive bound row+2.
			int maxrow = row + 2;
			
			// remove cache
			for (int i = minrow; (i < maxrow && i<syms.size()); i++)
			{
				if (i >= items.size() || syms.get(i).equals("")) continue;

				Log.d("TQMonitor", "unregisterUnify row:" + i+" sym:" + syms.get(i) + " item@"+items.get(i).hashCode() + " At:rquestSymUpdown(1)");
				
				for (int k = 0; k < unifyV.length; k++)
				{
					idata.unregisterUnify(i,
										k,
										items.get(i),
										syms.get(i), unifyV[k]);
				}
			}
			
			// target row
			int newRow = row + action;

			// symbol
			String code = syms.get(row);
			
			// if next row within bound
			if (newRow < syms.size())
			{
				// swap symbols
				Collections.swap(syms, row, newRow);
			}
			// if not then create dummy symbol and add row
			else
			{
				// When no row follows there is nothing to swap with, so the row is blanked and its
				// symbol appended with a new ItemsWat; e.g. [A,B] with row 1 becomes [A,"",B] and
				// only B at index 2 is registered again.
				syms.set(row,"");
				syms.add(code);
				items.add(new ItemsWat());
			}
					
			// register all
			for (int i = row; (i < maxrow && i<syms.size()); i++)
			{
				if (i >= items.size() || syms.get(i).equals("")) continue;
				
				Log.d("TQMonitor", "registerUnify row:" + i+" sym:" + syms.get(i) + " item@"+items.get(i).hashCode() + " At:requestSymUpdown(1)");
				
				for (int k = 0; k < unifyV.length; k++)
				{
					idata.registerUnify(i,
							k,
							items.get(i),
							syms.get(i),
							unifyV[k]);
				}
			}
		}
			
	}
	
	// add or delete
	public void requestAddDelSym(int row, String sym, boolean isAdd)
	{
		if (isAdd)
		{
			// A row equal to the size appends at the end; a larger row is ignored.
			if (row > syms.size()) return;
			
			// Every row from the insertion point on shifts down by one, so its registrations under
			// the old index are dropped first.
			for (int i = row; i< syms.size(); i++)
			{
				String code = syms.get(i);
				if(code == null || code.equals("")) continue;
				
				Log.d("TQMonitor", "unregisterUnify row:" + i+" sym:" + syms.get(i) + " item@"+items.get(i).hashCode() + "requestAddDelSym(add)");
				
				for (int k = 0; k < unifyV.length; k++)
				{
					idata.unregisterUnify(i,
							k,
							items.get(i),
							code, unifyV[k]);
				}
			}
			
			syms.add(row, sym);
			items.add(row, new ItemsWat());
			// requestSym blanks this slot and passes the symbol to IData; the row's fields are
			// registered only in onSymbolSuccess.
			requestSym(row, sym);
			
			// Rows after the insert are registered again under their shifted indexes.
			for (int i = row + 1; i< syms.size(); i++)
			{
				if (syms.get(i).equals("")) continue;
				
				Log.d("TQMonitor", "registerUnify row:" + i+" sym:" + syms.get(i) + " item@"+items.get(i).hashCode() + " At:requestAddDelSym(add)");
				
				for (int k = 0; k < unifyV.length; k++)
				{
					idata.registerUnify(i, k,
							items.get(i),
							syms.get(i), unifyV[k]);
				}
			}
		}
		else
		{
			if (row >= syms.size()) return;
			
			for (int i = row; i< syms.size(); i++)
			{
				String code = syms.get(i);
				if(code == null || code.equals("")) continue;
				
				Log.d("TQMonitor", "unregisterUnify row:" + i+" sym:" + syms.get(i) + " item@"+items.get(i).hashCode() + " At:requestAddDelSym(del)");
				
				for (int k = 0; k < unifyV.length; k++)
				{
					idata.unregisterUnify(i,
							k,
							items.get(i),
							code, unifyV[k]);
				}
			}
			
			// Removing from both lists keeps them aligned; the rows that followed move up one
			// index and the next loop registers them again.
			syms.remove(row);
			items.remove(row);

			for (int i = row + 0; i< syms.size(); i++)
			{
				if (syms.get(i).equals("")) continue;
				
				Log.d("TQMonitor", "registerUnify row:" + i+" sym:" + syms.get(i) + " item@"+items.get(i).hashCode() + " At:requestAddDelSym(del)");
				
				for (int k = 0; k < unifyV.length; k++)
				{
					idata.registerUnify(i, k,
							items.get(i),
							syms.get(i), unifyV[k]);
				}
			}
		}
	}

	
	// set isRequested
	public void setIsRequested(boolean b)
	{
		isRequested = b;
	}

	// check requested
	public boolean isRequested()
	{
		return isRequested;
	}

	// send a price change to the host
	public void requestChangePrice(int row, String sym, int bs, String priceStr)
	{
		idata.updateDataToHost(sym,bs, priceStr);
	}

	
	// request a symbol for a row
	public void requestSym(int row, String sym)
	{
		isRequested = true;
		
		// If the row already holds a symbol, its subscriptions are dropped and its blanked values
		// are pushed to listeners by updateCache before the slot is emptied, so the old symbol's
		// values leave the display.
		if (row < syms.size() && !syms.get(row).equals(""))
		{
			Log.d("TQMonitor", "unregisterUnify row:" + row+" sym:" + syms.get(row) + " item@"+items.get(row).hashCode() + " At:requestSym()");
			
			for (int i = 0; i < unifyV.length; i++)
			{
				idata.unregisterUnify(row, i,
						items.get(row),
						syms.get(row), unifyV[i]);
			}
	
			items.get(row).clearLast();
			items.get(row).updateCache();
			syms.set(row, "");
		}
		
		// A null or blank symbol only clears the row; otherwise the trimmed, upper-cased symbol
		// goes to IData.registerSymbol.
		if (sym == null || sym.trim().equals("")) return;
		
		sym = sym.trim();
		Log.d("TQMonitor", "registerSymbol row:"+row+" sym:"+sym);
		idata.registerSymbol(row, this, sym.toUpperCase());
	}
	
	
	//*****************************************************************
	// ISymbolListener
	// symbol is correct
	//*****************************************************************
	@Override
	public void onSymbolSuccess(int row, String sym)
	{
		sym = sym.trim();
		Log.d("TQMonitor", "onSymbolSuccess with row:"+row+" with sym:"+sym);
		
		// add it in
		while (items.size() < row+1)
		{
			// A success for a row past the end pads both lists up to that row; e.g. with 2 rows, a
			// success for row 4 adds rows 2, 3 and 4, leaving 2 and 3 blank.
			ItemsWat iw = new ItemsWat();
			items.add(iw);
			syms.add("");
		}
		
		// set symbol
		if (row < syms.size())
			syms.set(row,sym);
	
		Log.d("TQMonitor", "registerUnify row:" + row+" sym:" + sym + " item@"+items.get(row).hashCode() + " At:onSymbolSuccess()");
		
		// The position k of each field id in unifyV is the column index used for that field's
		// values.
		for (int i = 0; i < unifyV.length; i++)
		{
			idata.registerUnify(row, i,
								items.get(row),
								sym, unifyV[i]);
		}
	}
	
	// fail the symbol for subscription
	@Override
	public void onSymbolFail(int row, String sym, String reason)
	{
		sym = sym.trim();
		// Failures only reach the listeners; syms and items are left unchanged.
		for (IMonitorListener iml : monitorList)
		{
			iml.onSymbolFail(row, sym, reason);
		}
	}
	
	/**
	 * Replays the cached values of a row that holds a symbol to all listeners; rows out of range
	 * or blank do nothing.
	 */
	public void requestCache(int row)
	{
		if (syms == null || row >= syms.size() || syms.get(row) == null || syms.get(row).equals("")) return;
		items.get(row).updateCache();
	}
	
	/**
	 * Blanks each watched item's values and drops its subscriptions but leaves syms and items in
	 * place; removeIMonitorModel clears them afterwards.
	 */
	public void unRegisterAll()
	{
		for (int i = 0; i < syms.size(); i++)
		{
			String sym = syms.get(i);
			if(sym == null || sym.equals("")) continue;
			ItemsWat item = items.get(i);
			if (item == null) continue;
			
			item.clearLast();
			Log.d("TQMonitor", "unregisterUnify row:" + i+" sym:" + syms.get(i) + " item@"+items.get(i).hashCode() + " At:unRegisterAll()");
			
			for (int k = 0; k < unifyV.length; k++)
				idata.unregisterUnify(i, k,
						item,
						sym, unifyV[k]);
		}
	}
	
	
	// unify field ids watched per row
	public static int[] unifyV = {
		142,
		133,
		140,
		139,
		129,
		130,
		144,
		145,
		154,
		153,
		147,
		148,
		161,
		155
	};


	
	// inner class for watching
	private class ItemsWat implements IDUPListener
	{
		/**
		 * One slot per entry of unifyV, indexed by the same column k used at registration.
		 */
		String[] vals = new String[unifyV.length];
		int cutNum = 6;
		
		public ItemsWat()
		{
			clearLast();
		}

		/**
		 * Looks up this item's current index so listeners get the row it now occupies, then sends
		 * every cached column.
		 */
		public void updateCache()
		{
			for (IMonitorListener iml : monitorList)
			{
				int r = items.indexOf(this);
				for (int i = 0; i < vals.length; i++)
				{
					iml.updateValue(r, i, vals[i]);
				}
			}
		}

		public void clearLast()
		{
			for (int i = 0; i < vals.length; i++)
				vals[i] = "";
		}

		// update value
		@Override
		public void valueUpdated(int row,
				int col,
				String val,
				final boolean forceupdate,
				String initval,
				String tag)
		{
			try
			{
				// use the current position of this item if it moved
				int pos = items.indexOf(this);
				// The item's current index replaces the row it was registered with, because
				// inserts and deletes shift items in the list.
				if (pos != -1 && pos != row)
					row = pos;
				
				// A null value is ignored; otherwise it is trimmed, reformatted by field tag,
				// stripped of commas, and spaces after a leading sign are removed, e.g. "+ 1,234"
				// becomes "+1234", before it is cached and sent to listeners.
				if (val == null) return;
				
				// trim value
				val = val.trim();
				
				// if name
				if (tag.trim().equals("142"))
				{
					// Text before '|' is the English name and the rest goes through
					// TQL.decodeMiscUnicode; an English locale shows the English part, others show
					// at most the first 4 characters of the decoded part, and without '|' both use
					// the whole value.
					int minPos = val.indexOf("|");
					String eng = val;
					
					if (minPos != -1)
					{
						eng = val.substring(0, minPos);
						val = TQL.decodeMiscUnicode(val.substring(minPos+1));
					}

					// get cut name for non eng version
					if (!TQMisc.LOCALE.equals("en"))
					{
						if (val.length() > 4) val= val.substring(0, 4);
					}
					else
					{
						val = eng;
					}
					
				} 
				else if (tag.trim().equals("147") || tag.trim().equals("148"))
				{
					val = TQMisc.formatVol(val);
				}
				else if (tag.trim().equals("133"))
				{
					// A trailing A or B is stripped from this field, e.g. 12.5A becomes 12.5.
					if (val.endsWith("A") || val.endsWith("B"))
						val = val.substring(0,val.length()-1);
				}

				// remove all the commas
				if (val.indexOf(",") != -1)
					val = TQMisc.removeCharInString(val, ",");

				// adjust tail
				if (val.startsWith("+") || val.startsWith("-"))
					val = val.substring(0, 1) + val.substring(1).trim();

				// update
				if (col < vals.length)
					vals[col] = val;
				
				// update ui
				for (IMonitorListener iml : monitorList)
					iml.updateValue(row, col, vals[col]);
				
			} catch (Exception e)
			{
				// Any exception in formatting or delivery is logged and that update is dropped.
				Log.e("TQAndroid", "Exception at TQForex Items.valueUpdated() " + e.getMessage());
			}
		}
	}

}
