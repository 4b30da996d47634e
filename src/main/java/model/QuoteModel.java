/*
 * Keeps the quote screen for one market symbol in step with live data. requestSymbol asks IData to
 * resolve a symbol, and onSymbolSuccess then drops the previous symbol's subscriptions and
 * registers new ones. Detail updates go through ItemsWat and bid/ask updates through BSWat; both
 * pass each value to the IQuoteListener and cache it so updateUIWithCache can redraw the screen
 * later. setQuoteModelListener must be called before any symbol callback or clearLast, because
 * those use the listener without a null check. The model also holds font sizes that
 * loadSavedFontSize shifts by a stored offset.
 */
package model;

import android.content.Context;
import android.content.SharedPreferences;

import data.IDUPListener;
import data.IData;
import data.ISymbolListener;

import java.util.HashMap;

import misc.TQL;
import misc.TQMisc;

public class QuoteModel implements ISymbolListener {

	/**
	 * Each entry is registered with its array position as the index, and that position is the item
	 * slot passed to updateItemValue.
	 */
	private static final int unifyV[] = {133, 140, 139, 144, 145, 154, 153, 147, 148, 129, 130, 151, 152};
	/**
	 * Position decides the meaning in BSWat: 0-3 are bid values, 4-7 bid volumes, 8-11 ask values
	 * and 12-15 ask volumes.
	 */
	private static final int bsReqs[] = {191, 193, 195, 197, 199, 201, 203, 205,
										 192, 194, 196, 198, 200, 202, 204, 206};

	IData idata;
	IQuoteListener l;
	Context cxt;
	ItemsWat items = new ItemsWat();
	BSWat bsWat = new BSWat();
	boolean isSymRequested = false;
	/**
	 * Trimmed symbol that is currently registered; empty means none, and clearLast uses it to
	 * unregister.
	 */
	String symbol = "";
	float codeFontSize = 20;
	float nameFontSize = 38;
	float lineLabValFontSize = 22;
	float lineLabValLandFontSize = 20;
	float ltradeFontSize = 40;
	float baLandFontSize = 19;
	float baFontSize = 22;

	public QuoteModel(Context cxt, IData idata) {

		this.idata = idata;
		this.cxt = cxt;
	}

	public void updateCodeFontSize(float fontSize) {
		codeFontSize = fontSize;
	}

	public float getCodeFontSize() {
		return codeFontSize;
	}

	public void updateNameFontSize(float fontSize) {
		nameFontSize = fontSize;
	}

	public float getNameFontSize() {
		return nameFontSize;
	}

	public void updateLineLabValFontSize(float fontSize) {
		lineLabValFontSize = fontSize;
	}

	public float getLineLabValFontSize() {
		return lineLabValFontSize;
	}

	public void updateLTradeFontSize(float fontSize) {
		ltradeFontSize = fontSize;
	}

	public float getLTradeFontSize() {
		return ltradeFontSize;
	}

	public void updateLineLabValLandFontSize(float fontSize) {
		lineLabValLandFontSize = fontSize;
	}

	public float getLineLabValLandFontSize() {
		return lineLabValLandFontSize;
	}

	public void setQuoteModelListener(IQuoteListener l) {
		this.l = l;
	}

	public void updateBaLandFontSize(float fontSize) {
		baLandFontSize = fontSize;
	}

	public float getBaLandFontSize() {
		return baLandFontSize;
	}

	public void updateBaFontSize(float fontSize) {
		baFontSize = fontSize;
	}

	public float getBaFontSize() {
		return baFontSize;
	}

	public void loadSavedFontSize() {
		
		// The stored offset defaults to 0, and each call adds it again. With an offset of 2, code
		// goes 20 to 22 and baLand goes 19 to 23 because it gets double; baFontSize is not
		// adjusted.
		SharedPreferences setting = cxt.getSharedPreferences("TQAndroid", Context.MODE_PRIVATE);
		int fontDiff = setting.getInt("fontadj_quote", 0);
		
		codeFontSize += fontDiff;
		nameFontSize += fontDiff;
		ltradeFontSize += fontDiff;
		lineLabValFontSize += fontDiff;
		lineLabValLandFontSize += fontDiff;
		baLandFontSize += fontDiff * 2;
	}

	public void setSymRequested(boolean flag) {
		isSymRequested = flag;
	}

	public boolean isSymRequested() {
		return isSymRequested;
	}

	/* Market Symbol */
	public void requestSymbol(String symbol) {

		// Uses request id 1; the result arrives through onSymbolSuccess or onSymbolFail on this
		// object.
		idata.registerSymbol(1, this, symbol);
	}

	/* Listener interface of ISymbolListener */

	public void onSymbolSuccess(int reqid, String symbol) {
		
		// The listener gets the symbol untrimmed; only registration uses the trimmed form.
		l.onSymbolSucess(symbol);

		symbol = symbol.trim();
		
		// Must run before this.symbol is replaced below, since it unregisters by the old symbol.
		clearLast();

		/* Name and Code */
		idata.registerUnify(-1, 0, items, symbol, 142);
		
		/* Details */
		for (int i = 0; i < unifyV.length; i++) {
			
			if(unifyV[i] == 20) {
				idata.registerOffset(i, 0, items, symbol, unifyV[i]);
			} else {
				idata.registerUnify(i, 0, items, symbol, unifyV[i]);
			}
		}
		
		// Bid/ask fields go to bsWat, with the array position as the index.
		for (int i = 0; i < bsReqs.length; i++) {
			idata.registerUnify(i, 0, bsWat, symbol, bsReqs[i]);
		}
		
		this.symbol = symbol;
	}

	public void onSymbolFail(int reqid, String symbol, String errMsg) {

		l.onSymbolFail(symbol, errMsg);
	}

	/* Update UI of items with cache */
	public void updateUIWithCache() {
		
		items.updateCache(-1);
		
		for (int i = 0; i < unifyV.length; i++) {
			
			items.updateCache(i);
		}
		
		for(int i = 0; i < bsReqs.length; i++) {
			
			bsWat.updateCache(i);
		}
	}

	/* Clear the information of last symbol before register new symbol */
	public void clearLast() {

		// Item subscriptions are dropped only when a symbol was set, but the bid/ask loop below
		// runs on every call, even with the empty symbol.
		if(!symbol.equals("")) {

			/* Name and Code */
			idata.unregisterUnify(-1, 0, items, symbol, 142);

			/* Details */
			for (int i = 0; i < unifyV.length; i++) {

				idata.unregisterUnify(i, 0, items, symbol, unifyV[i]);
			}
		}
		
		for (int i = 0; i < bsReqs.length; i++) {
			idata.unregisterUnify(i, 0, bsWat, symbol, bsReqs[i]);
		}
		
		items.clearCache();
		bsWat.clearCache();
		
		/* Clear UI */
		for (int i = 0; i < unifyV.length; i++) {
			
			l.updateItemValue(i, "");
		}
		
		// Four price levels per side, matching the BSWat index ranges.
		for (int i = 0; i < 4; i++) {
			
			l.updateBidValue(i, "");
			l.updateAskValue(i, "");
			l.updateBidVol(i, "");
			l.updateAskVol(i, "");
		}
	}

	/**
	 * Index -1 is the name row and every other index a detail item; values are cached under "Name"
	 * and "Item" plus the index.
	 */
	private class ItemsWat implements IDUPListener{
		
		private HashMap<String, String> cache;
		
		public ItemsWat() {
			
			cache = new HashMap<String, String>();
		}
		
		/* Listener interface of IDUPListener */
		public void valueUpdated(int index, int reqid, String msg, boolean flag, String loc_time, String field) {

			if (msg == null) {
				return;
			}

			String name = "";
			
			if (index == -1) {
				// A name message may look like "ABC|xyz": the "en" locale shows "ABC", and other
				// locales show the decoded "xyz". Without a bar, both branches show the whole
				// message.
				int pos = msg.indexOf("|");
				if (pos != -1) {
					
					name = msg.substring(0, pos);
					msg = TQL.decodeMiscUnicode(msg.substring(pos + 1));
				} else {
				
					name = msg;
				}
				
				if (TQMisc.LOCALE.equals("en")) {				
					l.updateTeleName(name);					
					cache.put("Name", name);
				} else {
					l.updateTeleName(msg);					
					cache.put("Name", msg);
				}
				

			} else {

				// Formats by field code: 54 and 69 go through formatVol, 51 loses a trailing A or
				// B (so "12.5A" becomes "12.5"), and 89 gets a percent sign.
				if (field.trim().equals("54") || field.trim().equals("69")) {
					msg = TQMisc.formatVol(msg);
				} else if (field.trim().equals("51")) {
					if (msg.endsWith("A") || msg.endsWith("B")) {
						msg = msg.substring(0, msg.length() - 1);
					}
				} else if (field.trim().equals("89")) {
					msg = msg + "%";
				}

				l.updateItemValue(index, msg);

				cache.put("Item" + index, msg);
			}
		}
		
		/**
		 * Replays the cached value, or a blank when there is none, so a cleared slot shows as
		 * empty.
		 */
		public void updateCache(int index) {
			
			if(index == -1) {
				
				String cacheName = cache.get("Name");
				if(cacheName != null) {					
					l.updateTeleName(cacheName);
				} else {
					l.updateTeleName("");
				}
			} else {
				
				String cacheItem = cache.get("Item" + index);
				if(cacheItem != null) {
					l.updateItemValue(index, cacheItem);
				} else {
					l.updateItemValue(index, "");
				}
			}
		}
		
		public void clearCache() {
			
			cache.clear();
		}
	}

	private class BSWat implements IDUPListener {
		
		private HashMap<String, String> cache;
		
		public BSWat() {
			
			cache = new HashMap<String, String>();
		}
		
		/* Listener interface of IDUPListener */
		public void valueUpdated(int index, int reqid, String msg, boolean flag, String loc_time, String field) {

			try {
				// Empty values are ignored, so the screen and cache keep the previous value.
				if (msg == null || msg.equals("")) {
					return;
				}
				// For example, index 9 updates ask level 1 and is cached as "Ask1".
				if (index < 4) {
					l.updateBidValue(index, msg);
					cache.put("Bid" + index, msg);
				} else if (index < 8) {
					l.updateBidVol(index - 4, msg);
					cache.put("BV" + (index - 4), msg);
				} else if (index < 12) {
					l.updateAskValue(index - 8, msg);
					cache.put("Ask" + (index - 8), msg);
				} else {
					l.updateAskVol(index - 12, msg);
					cache.put("AV" + (index - 12), msg);
				}
			} catch (Exception e) {
				
				// Errors are printed and not rethrown, so they do not propagate back to the data
				// source.
				System.out.println("Exception at Quote$BidWat.valueUpdated() " + msg + " " + e.getMessage());
			}
		}
		
		/**
		 * Uses the same ranges as valueUpdated; index 6 reads "BV2" and redraws bid volume 2.
		 */
		public void updateCache(int index) {
			
			if(index < 4) {
				
				String cacheBid = cache.get("Bid" + index);
				if(cacheBid == null) {
					cacheBid = "";
				}
				l.updateBidValue(index, cacheBid);
			} else if(index < 8) {
				
				String cacheBV = cache.get("BV" + (index - 4));
				if(cacheBV == null) {
					cacheBV = "";
				}
				l.updateBidVol(index - 4, cacheBV);
			} else if(index < 12) {
				
				String cacheAsk = cache.get("Ask" + (index - 8));
				if(cacheAsk == null) {
					cacheAsk = "";
				}
				l.updateAskValue(index - 8, cacheAsk);
			} else {
				
				String cacheAV = cache.get("AV" + (index - 12));
				if(cacheAV == null) {
					cacheAV = "";
				}
				l.updateAskVol(index - 12, cacheAV);
			}
		}
		
		/**
		 * Clears only the cache; clearLast blanks the screen separately.
		 */
		public void clearCache() {
			
			cache.clear();
		}
	}
}
