/*
 * Tracks one quote symbol and two index feeds for listening screens. It asks the IData source to
 * register a symbol, and on success it subscribes a fixed set of fields, each through one of
 * several private watcher objects. Each watcher reshapes the updates it receives where needed,
 * pushes them to every ITeleListener and keeps the last value per row, so updateUIWithCache can
 * replay them. The symbol and fullpage fields record what was subscribed, and clearLast uses them
 * to remove the same registrations, so they must change only after clearLast runs. Intraday
 * history arrives as encoded records that IntradayWat decodes into text lines, newest first.
 */
package model;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import data.ICPListener;
import data.IDUPListener;
import data.IData;
import data.IHDListener;
import data.ISymbolListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import misc.ILang;
import misc.TQL;
import misc.TQMisc;

public class TeletextModel implements ISymbolListener, ICPListener, ILang{
	/**
	 * Receives the quote fields for the current symbol; row -1 carries the name and rows 0 to 16
	 * follow the positions in unifyV.
	 */
	ItemsWat items;
	
	BSWat bsWat;
	
	IntraWat intraWat;
	
	HSIWat hsiWat;
	HFIWat hfiWat;
	
	HkexWat hkexWat;
	StudyWat studyWat;
	
	WarrWat warrWat;
	IntradayWat intradayWat;
	
	BrokerBidWat brokerBidWat;
	BrokerAskWat brokerAskWat;
	
	/**
	 * Every watcher's valueUpdated stores into its cache inside the loop over this list, so with
	 * no listener registered nothing is cached.
	 */
	List<ITeleListener> teleList = new ArrayList<ITeleListener>();

	
	/**
	 * Trimmed symbol of the last successful non-index request, empty until then; clearLast skips
	 * the quote part while it is empty.
	 */
	String symbol = "";
	/**
	 * Page name for symbol; the value "hkexw.fpg" selects the alternate study registrations, both
	 * when subscribing and in clearLast.
	 */
	String fullpage = "";
	String lastFullpage = "";
	
	IData idata;
	
	/**
	 * In each table below, a value's position i is passed as the first argument of the register
	 * call, and the watchers report and cache that value under row i, so reordering an array moves
	 * a value to another row.
	 */
	private static final int []hsiUnify = {133,140, 148};
	/**
	 * The English and Chinese sets differ only in the second entry and have the same length, which
	 * updateUIWithCache relies on when it replays hfiWat using the English length.
	 */
	private static final int []hfiUnify_e= {51,118,54,155};
	private static final int []hfiUnify_c= {51,119,54,155};
	
	/**
	 * Positions 11 and 12 both hold 115, and 13 and 14 both hold 114; ItemsWat gives the lower
	 * position the text before '/' and the higher one the text after it. The 20 at position 9 goes
	 * through registerOffset rather than registerUnify.
	 */
	private static final int []unifyV = { 51, 90, 89, 52, 53, 79, 
		48, 54, 69, 20, 275, 115, 115, 114, 114, 49, 50};
	
	private static final int []intraReqs ={25,24,23,22};
	/**
	 * BSWat splits the value at the last position (index 10) on a space and all the others after
	 * ')'.
	 */
	private static final int []queueReqs = {164,165,166,167,168,
		282,283,284,285,286,126};
	private static final int []hkexReqs = {26,27};
	/**
	 * In the hkexw.fpg layout, positions 10, 11 and 12 are registered under other numbers (329,
	 * 331, and 332 with 333), while 61 and 62 always go through registerOffset.
	 */
	private static final int []studyReqs = {258,259,260,261,
		263,61,62, 116,113,262,317,300,316};
	private static final int []bidReqs = {30, 32, 34, 36,
			38, 40, 42, 44, 46, 48};
	private static final int []askReqs = {31, 33, 35, 37,
			39, 41, 43, 45, 47, 49};
	
	/**
	 * requestSymbol clears the broker and intraday flags, and removeITeleListener clears the
	 * symbol and index flags.
	 */
	boolean isHSIRequested = false;
	boolean isSymRequested = false;
	boolean isBrokerRequested = false;
	boolean isIntradayRequested = false;
	
	/**
	 * Every watcher is built up front, so the same instances are used to register and to
	 * unregister; nothing is requested until a request or register method is called.
	 */
	public TeletextModel(IData ldata){
		items = new ItemsWat();
		bsWat = new BSWat();
		intraWat = new IntraWat();
		hsiWat = new HSIWat();
		hfiWat = new HFIWat();
		hkexWat = new HkexWat();
		studyWat = new StudyWat();
		warrWat = new WarrWat();
		intradayWat = new IntradayWat();
		brokerBidWat = new BrokerBidWat();
		brokerAskWat = new BrokerAskWat();
		this.idata = ldata;		
	}
	
	/**
	 * Locale used by the last registerHFI, so unRegisterHFI removes the set that was actually
	 * registered even after TQMisc.LOCALE changes.
	 */
	String lastRegiLang = "";
	
	/**
	 * Swaps the future field set for the current locale, but only while index data is wanted. The
	 * unregister must come first, because it reads lastRegiLang, which registerHFI then
	 * overwrites.
	 */
	public void updateLang(){
		if(isHSIRequested){
			this.unRegisterHFI();
			this.registerHFI();
		}
	}
	
	public void addITeleListener(ITeleListener lListener){
		teleList.add(lListener);
	}
	
	/**
	 * Removing a listener also drops the symbol and index flags, so callers that check them see no
	 * request outstanding.
	 */
	public void removeITeleListener(ITeleListener lListener){
		teleList.remove(lListener);
		isSymRequested = false;
		isHSIRequested = false;
	}
	
	public void setSymRequested(boolean isrequested){
		isSymRequested = isrequested;
	}
	
	public boolean isSymRequested(){
		return isSymRequested;
	}
	
	public boolean isHSIRequested(){
		return isHSIRequested;
	}
	
	public void setIsHSIRequested(boolean rqst){
		this.isHSIRequested = rqst;		
	}
	
	public boolean isIntradayRequested(){
		return this.isIntradayRequested;
	}
	
	public boolean isBrokerRequested(){
		return this.isBrokerRequested;
	}
	
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();		
		if(action.equals("com.tq.lang"))
			;		
	}
	
	/**
	 * Registers with request id 1; the result arrives through onSymbolSuccess or onSymbolFail, and
	 * the field subscriptions are made there, not here. A bare code such as "5" becomes "H5", and
	 * a symbol already starting with H is kept as it is.
	 */
	public void requestSymbol(String symbol){
		isSymRequested = true;
		Log.e("teletext model ", "requestSymbol "+symbol);
		
		if(!symbol.startsWith("H"))
			symbol = "H"+symbol;
		
		idata.registerSymbol(1, this, symbol);
		isBrokerRequested = false;
		isIntradayRequested = false;
	}
	/**
	 * Uses the same H prefix rule as requestSymbol; the locale "en" asks with 'E' and any other
	 * locale with 'C', and the text comes back through onCompanyProfile.
	 */
	public void registerProfile(String symbol){
		if(!symbol.startsWith("H"))
			symbol = "H"+symbol;
		if(TQMisc.LOCALE.equals("en")){
			idata.registerCompanyProfile(this, symbol, 'E');
		}
		else{
			idata.registerCompanyProfile(this, symbol, 'C');
		}
	}
	
	public String getLastSymbol(){
		return symbol;
	}
	
	/**
	 * Both index symbols use request id 0; onSymbolSuccess recognises them by name and then
	 * registers their fields.
	 */
	public void requestHSI(){
		idata.registerSymbol(0, this, "HSI");
		idata.registerSymbol(0, this, "HSIC1");
	}
	
	/**
	 * Sets the flag before registering, so updateLang knows to refresh the future set later.
	 */
	public void registerHSI(){
		isHSIRequested = true;
		for(int i =0; i < hsiUnify.length;++i){
			idata.registerUnify(i, 0, hsiWat, "HSI", hsiUnify[i]);
		}
	}
	
	/**
	 * With LOCALE "en" the English set is used; any other value, including an empty one, selects
	 * the Chinese set.
	 */
	public void registerHFI(){
		if(TQMisc.LOCALE.equals("en")){
			for(int i = 0;i < hfiUnify_e.length;++i){
				idata.registerUnify(i,0,hfiWat,"HSIC1",hfiUnify_e[i]);
			}
		}
		else{
			for(int i = 0;i < hfiUnify_c.length;++i){
				idata.registerUnify(i,0,hfiWat,"HSIC1",hfiUnify_c[i]);
			}
		}
		lastRegiLang = TQMisc.LOCALE;
	}
	
	public void unRegisterHSI(){
		for(int i = 0;i < hsiUnify.length;++i){
			idata.unregisterUnify(i,0,hsiWat,"HSI",hsiUnify[i]);
		}
	}
	/**
	 * Chooses the set from lastRegiLang, not from the current locale; before any registerHFI it is
	 * empty, so the Chinese set is the one unregistered.
	 */
	public void unRegisterHFI(){
		if(lastRegiLang.equals("en")){
			for(int i = 0;i < hfiUnify_e.length;++i){
				idata.unregisterUnify(i,0,hfiWat,"HSIC1",hfiUnify_e[i]);
			}
		}
		else{
			for(int i = 0;i < hfiUnify_c.length;++i){
				idata.unregisterUnify(i,0,hfiWat,"HSIC1",hfiUnify_c[i]);
			}
		}
		
	}

	/**
	 * An index symbol only refreshes its own field set, unregistering first so a repeated success
	 * does not register twice; any other symbol replaces the current quote subscription.
	 */
	public void onSymbolSuccess(int reqId, String sym) {
		if(sym.trim().equals("HSI")){
			this.unRegisterHSI();
			this.registerHSI();
		}
		else if(sym.trim().equals("HSIC1")){
			this.unRegisterHFI();
			this.registerHFI();
		}
		else{
			// Must run before symbol and fullpage are reassigned below, because clearLast
			// unregisters by the previous symbol and its page layout.
			this.clearLast(false);
			for(ITeleListener ite : teleList){
				ite.onSymbolSucess(sym);				
			}
			String lSymbol = sym.trim();
			
			// Row -1 is the name, which ItemsWat later splits into English and Chinese.
			idata.registerUnify(-1, 0, items, lSymbol, 142);
			// Read before the study loop, because the page name decides which study numbers are
			// registered; it is also kept so clearLast can make the same choice.
			this.fullpage = idata.getFullpage(lSymbol);
			for(int i =0;i < unifyV.length;++i){
				// Position 9 holds 20, which is subscribed as an offset.
				if(unifyV[i] == 20){
					idata.registerOffset(i, 0, items,lSymbol,unifyV[i]);
				}
				else{
					idata.registerUnify(i,0,items,lSymbol,unifyV[i]);					
				}
			}
			
			if(fullpage != null && fullpage.equals("hkexw.fpg")){
				for(int i = 0;i < studyReqs.length;++i){	
					if(studyReqs[i] == 61 || studyReqs[i] == 62)
						idata.registerOffset(i,0,studyWat,lSymbol,studyReqs[i]);
					else{
						// These three branches must match the ones in clearLast, or the old
						// registrations remain after a symbol change.
						if(i == 10)
							idata.registerUnify(i, 0, studyWat, lSymbol, 329);
						else if(i == 11)
							idata.registerUnify(i, 0, studyWat, lSymbol, 331);
						else if(i == 12){
							// Row 12 takes two parts under sub-indexes 1 and 2, and StudyWat joins
							// them with a space into one value.
							idata.registerUnify(i, 1, studyWat, lSymbol, 332);
							idata.registerUnify(i, 2, studyWat, lSymbol, 333);
						}
						else {
							idata.registerUnify(i,0,studyWat,lSymbol,studyReqs[i]);							
						}
					}						
				}
				
			}
			else{
				// Pages other than hkexw.fpg register every study number exactly as listed.
				for(int i = 0;i < studyReqs.length;++i){					
					if(studyReqs[i] == 61 || studyReqs[i] == 62)
						idata.registerOffset(i,0,studyWat,lSymbol,studyReqs[i]);
					else
						idata.registerUnify(i,0,studyWat,lSymbol,studyReqs[i]);
				}
			}
			
			for(int i = 0;i < queueReqs.length;++i){					
				idata.registerUnify(i,0,bsWat,lSymbol,queueReqs[i]);
			}
			
			for(int i = 0;i < intraReqs.length;++i){					
				idata.registerOffset(i,0,intraWat,lSymbol,intraReqs[i]);
			}
			for(int i = 0;i <hkexReqs.length;++i){					
				idata.registerOffset(i,0,hkexWat,lSymbol,hkexReqs[i]);
			}
			// The warrant feed has a single value at row 0.
			idata.registerOffset(0, 0, warrWat, lSymbol, 29);
			
			// Stored only after every registration, so the next clearLast removes exactly these
			// subscriptions.
			symbol = lSymbol;						
		}
	}

	/**
	 * Asks for history starting at the current Hong Kong time, encoded by norm2fmt. Records arrive
	 * in IntradayWat.onData, and after onDataFinish the live lines come through offset 25 on the
	 * model's stored symbol, not on this argument.
	 */
	public void requestIntraday(String symbol){		
		String unifyDate = norm2fmt( TQMisc.getHKTime());
		idata.registerHDData(0, intradayWat, symbol, ';' , 300, unifyDate, "CVTF");
		
		
		isIntradayRequested = true;
	}	
	
	/**
	 * Registers ten bid and ten ask rows; clearLast removes them by the model's stored symbol, so
	 * the argument must match it for the removal to take effect.
	 */
	public void requestBroker(String symbol){		
		for(int i = 0;i < bidReqs.length;++i){
			idata.registerOffset(i, 0, brokerBidWat, symbol, bidReqs[i]);
		}
		for(int i = 0;i < askReqs.length;++i){
			idata.registerOffset(i, 0, brokerAskWat, symbol, askReqs[i]);
		}		
		isBrokerRequested = true;
	}
	
	/**
	 * Only forwards the failure to listeners; no flag or subscription changes, so the previous
	 * symbol stays subscribed.
	 */
	public void onSymbolFail(int reqId, String sym, String reason){
		for(ITeleListener ite : teleList){
			ite.onSymbolFail(sym, reason);
		}
	}
	
	/**
	 * Replays every watcher's cached rows to all listeners, for example after a screen attaches
	 * again. Rows with no cached value are sent as empty strings, and the intraday list is resent
	 * whole.
	 */
	public void updateUIWithCache(){
		for(int i = 0; i < hsiUnify.length;++i){
			hsiWat.updateCache(i);
		}
		for(int i = 0; i < hfiUnify_e.length;++i){
			hfiWat.updateCache(i);
		}
		// Row -1 replays the name.
		items.updateCache(-1);
		for(int i = 0; i < unifyV.length;++i){
			items.updateCache(i);
		}
		for(int i = 0; i < queueReqs.length;++i){
			bsWat.updateCache(i);
		}
		for(int i = 0; i < intraReqs.length;++i){
			intraWat.updateCache(i);
		}
		for(int i = 0; i < hkexReqs.length;++i){
			hkexWat.updateCache(i);
		}
		for(int i = 0; i<studyReqs.length; ++i){
			studyWat.updateCache(i);
		}
		warrWat.updateCache();
		
		intradayWat.updateCache();
		for(int i = 0; i < bidReqs.length;++i){
			brokerBidWat.updateCache(i);
		}
		for(int i = 0; i < askReqs.length;++i){
			brokerAskWat.updateCache(i);
		}
		
	}
	
	/**
	 * Only "BrokerBid", "BrokerAsk" and "IntradayList" have an effect; any other type is ignored.
	 */
	public void updateUIWithCache(String type){
		if(type.equals("BrokerBid")){
			for(int i = 0; i < bidReqs.length;++i){
				brokerBidWat.updateCache(i);
			}
		}
		else if(type.equals("BrokerAsk")){
			for(int i = 0; i < askReqs.length;++i){
				brokerAskWat.updateCache(i);
			}
		}
		else if(type.equals("IntradayList")){
			intradayWat.updateCache();
		}
	
	}
	
	/**
	 * The symbol argument is not used; every listener gets the same profile text.
	 */
	public void onCompanyProfile(String symbol,String profile){
		for(ITeleListener ite : teleList){			
			ite.updateComProfile(profile);
		}
	}
	
	/**
	 * With removeHSI true the index feeds are dropped as well. Each unregister mirrors a register
	 * in onSymbolSuccess, requestBroker or IntradayWat.onDataFinish.
	 */
	public void clearLast(boolean removeHSI){
		if(removeHSI){
			this.unRegisterHSI();
			this.unRegisterHFI();
			isHSIRequested = false;
		}
		// The index part above still runs when no symbol is stored.
		if(symbol.equals("")) return;
		
		isBrokerRequested = false;
		
		idata.unregisterUnify(-1,0,items,symbol,142);
		for(int i =0;i < unifyV.length;++i){
			if(unifyV[i] == 20){
				idata.unregisterOffset(i, 0, items,symbol,unifyV[i]);
			}
			else		
				idata.unregisterUnify(i,0,items,symbol,unifyV[i]);
		}
		for(int i = 0;i < queueReqs.length;++i){					
			idata.unregisterUnify(i,0,bsWat,symbol,queueReqs[i]);
		}
		for(int i = 0; i < intraReqs.length;++i){
			idata.unregisterOffset(i,0,intraWat,symbol,intraReqs[i]);
		}
		for(int i = 0; i < hkexReqs.length;++i){
			idata.unregisterOffset(i,0,hkexWat,symbol,hkexReqs[i]);
		}		
		// Uses the fullpage of the symbol being removed, because onSymbolSuccess has not replaced
		// it yet.
		if(fullpage != null && fullpage.equals("hkexw.fpg")){
			for(int i = 0;i < studyReqs.length;++i){
				if(studyReqs[i] == 61 || studyReqs[i] == 62)
					idata.unregisterOffset(i,0,studyWat,symbol,studyReqs[i]);
				else{
					if(i == 10)
						idata.unregisterUnify(i, 0, studyWat, symbol, 329);
					else if(i == 11)
						idata.unregisterUnify(i, 0, studyWat, symbol, 331);
					else if(i == 12){
						idata.unregisterUnify(i, 1, studyWat, symbol, 332);
						idata.unregisterUnify(i, 2, studyWat, symbol, 333);
					}
					else {
						idata.unregisterUnify(i,0,studyWat,symbol,studyReqs[i]);						
					}
				}
			}
			
		}
		else{
			for(int i = 0;i < studyReqs.length;++i){
				if(studyReqs[i] == 61 || studyReqs[i] == 62)
					idata.unregisterOffset(i,0,studyWat,symbol,studyReqs[i]);
				else
					idata.unregisterUnify(i,0,studyWat,symbol,studyReqs[i]);
			}
		}
		// Broker rows are unregistered even if requestBroker was never called for this symbol.
		for(int i = 0;i < bidReqs.length;++i){
			idata.unregisterOffset(i, 0, brokerBidWat, symbol, bidReqs[i]);
		}
		for(int i = 0;i < askReqs.length;++i){
			idata.unregisterOffset(i, 0, brokerAskWat, symbol, askReqs[i]);
		}
		idata.unregisterOffset(0, 0, warrWat, symbol, 29);
		// Ends the history request and the live offset 25 registration that onDataFinish adds.
		idata.unRegisterHDData(0,intradayWat);
		idata.unregisterOffset(0,0,intradayWat,symbol,25);
		
		// hsiWat and hfiWat are not cleared here, so their values stay available for replay.
		items.clearCache();
		bsWat.clearCache();
		intraWat.clearCache();
		hkexWat.clearCache();
		studyWat.clearCache();
		warrWat.clearCache();
		brokerBidWat.clearCache();
		brokerAskWat.clearCache();
		intradayWat.clearCache();
	}
	
	// Encodes a yyyyMMddHH... time as letters, padding missing parts with '*'.
	private String norm2fmt(String raw){
		try{
			StringBuffer sb = new StringBuffer();
			
			int year = Integer.parseInt(raw.substring(0,4));
			char yearEnd = (char)(year - 1980 + 65);
			
			String tmp = raw.substring(4);
			if(tmp.equals("")){
				return sb.append(yearEnd).append("******").toString();
			}
			int month = Integer.parseInt(raw.substring(4,6));
			if(month == 0)
				return sb.append(yearEnd).append("******").toString();
			
			char monthEnd = (char)(month + 65 -1);
			
			tmp = raw.substring(6);
			if(tmp.equals("")){
				return sb.append(yearEnd).append(monthEnd).append("*****").toString();					
			}
			
			int day = Integer.parseInt(raw.substring(6,8));
			if(day == 0)
				return sb.append(yearEnd).append(monthEnd).append("*****").toString();	
			
			char dayEnd = (char)(day+65-1);
			
			tmp = raw.substring(8);
			if(tmp.equals("")){
				return sb.append(yearEnd).append(monthEnd).append(dayEnd).append("****").toString();						
			}
			
			int hour = Integer.parseInt(raw.substring(8, 10));
			char hourEnd = (char)(hour + 67);
			
			tmp = raw.substring(10);
			if(tmp.equals("")){				
				return sb.append(yearEnd).append(monthEnd).append(dayEnd).append(hourEnd).append("***").toString();
			}
			else
				return sb.append(yearEnd).append(monthEnd).append(dayEnd).append("****").toString();			
		}
		catch(Exception ex){
			TQMisc.debugEx("Exception at ChartData.norm2fmt() "+ raw);
        	return "";
		}		
	}	
	
	/**
	 * Caches the last future value per row under "Col"+row and relays it to listeners; null fields
	 * are ignored.
	 */
	private class HFIWat implements IDUPListener{
		private HashMap<String, String> cache = new HashMap<String, String>();
		public void valueUpdated(int offset, int undlen, String field, boolean over, String newval, String unistr) {
			if(field != null){
				for(ITeleListener ite : teleList){			
					ite.updateHFIValue(offset,field);
					cache.put("Col"+offset, field);
				}
			}			
		}
		
		public void updateCache(int row){
			String data = cache.get("Col"+row);
			if(data == null)
				data = "";					
			for(ITeleListener ite: teleList){
				ite.updateHFIValue(row,data);
			}			
		}
	}
	
	/**
	 * Same relay and cache as HFIWat, for the index rows.
	 */
	private class HSIWat implements IDUPListener{
		private HashMap<String, String> cache = new HashMap<String, String>();
		public void valueUpdated(int offset, int undlen, String field, boolean over, String newval, String unistr) {
			if(field != null){
				for(ITeleListener ite : teleList){			
					ite.updateHSIValue(offset,field);
					cache.put("Col"+offset, field);
				}
			}			
		}
		
		public void updateCache(int row){
			String data = cache.get("Col"+row);
			if(data == null)
				data = "";
			for(ITeleListener ite: teleList){
				ite.updateHSIValue(row, data);
			}			
		}
	}

	/**
	 * Holds the quote rows, keyed "Item"+row, and the name, under "Name".
	 */
	private class ItemsWat implements IDUPListener{
		private HashMap<String, String> cache = new HashMap<String, String>();
		/**
		 * Row -1 replays the name and any other row replays its item value; missing entries are
		 * sent as empty text.
		 */
		public void updateCache(int row){
			if(row == -1){
				String data = cache.get("Name");
				
				if(data != null){
					for(ITeleListener ite : teleList)
						ite.updateTeleName(data);
				}
				else{
					for(ITeleListener ite : teleList)
						ite.updateTeleName("");
				}				
			}
			else{
				String data = cache.get("Item"+row);
				if(data == null)
					data ="";
				for(ITeleListener ite: teleList){
					ite.updateItemValue( row, data);
				}
			}			
		}		
		public void valueUpdated(int offset, int undlen, String field, boolean over, String newval, String unistr) {
			if(field != null){
				String data = field;
				if(offset == -1){
					// The name arrives as "english|encoded chinese"
					int index = field.indexOf("|");
					String strET;
					String strCH;
					// Without '|', the same text serves both languages; with it, the part after
					// the bar is decoded by TQL.decodeMiscUnicode.
					if(index == -1){
						strET = field;
						strCH = field;
					}
					else{
						strET = field.substring(0, index);
						index++;
						strCH = TQL.decodeMiscUnicode(field.substring(index));
					}
					
					for(ITeleListener ite : teleList){
						// The cached name is in the locale current when it arrived, so after a
						// locale change a replay shows the old language until the name is sent
						// again.
						if(TQMisc.LOCALE.equals("en")){
							ite.updateTeleName(strET);
							cache.put("Name", strET);
						}
						else{
							ite.updateTeleName(strCH);
							cache.put("Name", strCH);
						}						
					}						
				}
				else{
					for(ITeleListener ite: teleList){
						// unistr is compared with numbers that also appear in unifyV; values for
						// any other number pass through unchanged.
						if(unistr.trim().equals("54") || unistr.trim().equals("69")){
							data = TQMisc.formatVol(field);
						}
						else if(unistr.trim().equals("51")){							
							// A trailing A or B is dropped, so "12.5A" shows as "12.5".
							if(field.endsWith("A")||field.endsWith("B")){
								data = field.substring(0, field.length() - 1);
							}
							else{
								data = field;
							}
						}
						else if(unistr.trim().equals("89")){							
							data = field + "%";
						}
						
						else if(unistr.trim().equals("115")){
							// Rows 11 and 12 share one value: for "10/20", row 11 gets "10" and
							// row 12 gets "20", and without a '/' both get the whole field. Rows
							// 13 and 14 do the same for 114.
							if(offset == 11){
								int intIndex = field.indexOf("/");
								if(intIndex == -1)
									data = field;
								else
									data = field.substring(0,intIndex);
							}									
							else if(offset == 12){
								int intIndex = field.indexOf("/");
								if(intIndex == -1)
									data = field;
								else
									data = field.substring(intIndex+1);
							}
						}
						else if(unistr.trim().equals("114")){
							if(offset == 13){
								int intIndex = field.indexOf("/");
								if(intIndex == -1)
									data = field;
								else
									data = field.substring(0,intIndex);
							}									
							else if(offset == 14){
								int intIndex = field.indexOf("/");
								if(intIndex == -1)
									data = field;
								else
									data = field.substring(intIndex+1);
							}
						}
						ite.updateItemValue(offset, data);
						cache.put("Item"+offset, data);
					}
				}						
			}			
		}
		
		public void clearCache(){
			cache.clear();
		}
	}
	
	/**
	 * Four intraday rows, cached as "Intra"+row.
	 */
	private class IntraWat implements IDUPListener{
		private HashMap<String, String> cache = new HashMap<String, String>();
		public void valueUpdated(int offset, int undlen, String field, boolean over, String newval, String unistr) {
			if(field != null){
				for(ITeleListener ite : teleList){			
					ite.updateIntraValue(offset,field);
					cache.put("Intra"+offset, field);
				}
			}			
		}
		
		public void clearCache(){
			cache.clear();
		}
		public void updateCache(int row){
			String data = cache.get("Intra"+row);
			if(data == null)
				data = "";
			for(ITeleListener ite: teleList){
				ite.updateIntraValue( row, data);
			}			
		}
	}
	
	
	
	private class StudyWat implements IDUPListener{
		private HashMap<String, String> cache = new HashMap<String, String>();
		public void updateCache(int row){			
			String data = cache.get("Study"+row);
			if(data == null)
				data = "";
			for(ITeleListener ite: teleList){
				ite.updateStudyValue(row, data);
			}			
		}
		
		/**
		 * In the two-part row, a left part (undlen 1) keeps whatever follows the first space in
		 * the cached text, and a right part (undlen 2) keeps whatever precedes it. Trace: a left
		 * "1.2" with no cache gives "1.2 "; a right "3.4" then gives "1.2 3.4"; a new left "1.5"
		 * gives "1.5 3.4". Blank parts are ignored for row 12, and undlen 0 replaces the whole
		 * row.
		 */
		public void valueUpdated(int offset, int undlen, String field, boolean over, String newval, String unistr) {
			if(field != null){
				for(ITeleListener ite : teleList){
					// Row 12 is built from two halves separated by a space
					if(offset == 12){
						if(field.trim().length() > 0){
							if(undlen == 0){
								ite.updateStudyValue(offset,field);
								cache.put("Study"+offset, field);
							}	
							else if(undlen == 1){
								String tmp = cache.get("Study"+offset);
								if(tmp == null){
									field = field.trim() + " ";
									cache.put("Study"+offset, field);
								}
								else{
									if(tmp.startsWith(" ")){
										field = field.trim()+tmp;
									}
									else{
										String strTmp = null;
										int index = -1;
										index = tmp.indexOf(" ");
										if(index != -1){
											strTmp = tmp.substring(index);
											field = field + strTmp;
										}
									}
									cache.put("Study"+offset, field);
								}																		
								ite.updateStudyValue(offset,field);
							}
							else if(undlen == 2){
								String tmp = cache.get("Study"+offset);
								if(tmp == null){
									field = " "+field.trim();
									cache.put("Study"+offset, field);
								}
								else{
									if(tmp.endsWith(" ")){
										field = tmp + field.trim();
									}
									else{
										int index = -1;
										index = tmp.indexOf(" ");
										if(index != -1){
											String strTmp = tmp.substring(0, index + 1);
											field = strTmp + field;
										}
									}
									cache.put("Study"+offset, field);
								}																		
								ite.updateStudyValue(offset,field);
							}
						}						
					}
					else{
						ite.updateStudyValue(offset,field);
						cache.put("Study"+offset, field);
					}					
				}
			}			
		}
		public void clearCache(){
			cache.clear();
		}		
	}
	
	/**
	 * HKEX rows are trimmed before they are sent and cached.
	 */
	private class HkexWat implements IDUPListener{
		private HashMap<String, String> cache = new HashMap<String, String>();
		public void updateCache(int row){
			String data = cache.get("Hkex"+row);
			if(data == null)
				data = "";
			for(ITeleListener ite: teleList){
				ite.updateHkexValue(row, data);
			}			
		}
		
		public void valueUpdated(int offset, int undlen, String field, boolean over, String newval, String unistr) {
			if(field != null){
				for(ITeleListener ite : teleList){			
					ite.updateHkexValue(offset, field.trim());
					cache.put("Hkex"+offset, field.trim());
				}
			}			
		}
		public void clearCache(){
			cache.clear();
		}		
	}
	
	/**
	 * Queue rows: one field carries both a bid and an ask, which are split apart and cached as
	 * "Bid"+row and "Ask"+row.
	 */
	private class BSWat implements IDUPListener{
		private HashMap<String, String> cache = new HashMap<String, String>();
		/**
		 * Replays the bid and ask for one row, sending empty text where nothing is cached.
		 */
		public void updateCache(int offset){
			String dataBid = cache.get("Bid"+offset);
			String dataAsk = cache.get("Ask"+offset);
			if(dataBid == null)
				dataBid = "";
			for(ITeleListener ite: teleList){
				ite.updateBidValue( offset, dataBid);
			}
			if(dataAsk == null)
				dataAsk = "";
			for(ITeleListener ite: teleList){
				ite.updateAskValue( offset, dataAsk);
			}
		}
		
		public void valueUpdated(int offset, int undlen, String field, boolean over, String newval, String unistr) {
			String bid;
			String ask;
			String séparateur;
			String séparateur_A = " ";
			
			int index;
			
			try{				
				if(field == null || field.equals(""))
					return;
				// The last row splits on a space, the others after ')'
				if(offset == TeletextModel.queueReqs.length-1)	
					séparateur = séparateur_A;
				else
					séparateur = ")";				
				
				// The separator stays with the bid: "A)B" gives bid "A)" and ask "B", and on the
				// last row "X Y" gives "X " and "Y". Without the separator nothing is sent or
				// cached.
				index = field.indexOf(séparateur);					
				
				if( index != -1){
					bid = field.substring(0,index + 1);
					ask = field.substring(index+1);
					for(ITeleListener ite : teleList){			
						ite.updateBidValue(offset, bid);
						ite.updateAskValue(offset, ask);
						cache.put("Bid"+offset, bid);
						cache.put("Ask"+offset, ask);
					}
				}	
			}	
			catch(Exception ex){
				System.out.println("Exception at TQTeletex$BSWat.valueUpdated() "+field + " "+ex.getMessage());
			}
		}
		public void clearCache(){
			cache.clear();
		}
	}
	
	/**
	 * One warrant value is cached under a single key whatever the offset, and replay always uses
	 * row 0.
	 */
	private class WarrWat implements IDUPListener{
		private HashMap<String, String> cache = new HashMap<String, String>();
		public void valueUpdated(int offset, int undlen, String field, boolean over, String newval, String unistr) {
			if(field != null){
				for(ITeleListener ite : teleList){			
					ite.updateWarrent(offset, field);
					cache.put("Warr", field);
				}
			}			
		}
		public void updateCache(){
			String data = cache.get("Warr");
			if(data == null)
				data = "";
			for(ITeleListener ite: teleList){
				ite.updateWarrent(0, data);
			}			
		}
		public void clearCache(){
			cache.clear();
		}
	}
	
	/**
	 * Collects intraday lines: the history from onData, then live lines through valueUpdated once
	 * onDataFinish has registered offset 25. New lines go to the front, so the list is newest
	 * first.
	 */
	private class IntradayWat implements IHDListener, IDUPListener{
		ArrayList<String> intradayList = new ArrayList<String>();	
		
		// Hex mantissa followed by a scale suffix: 'M', 'T' or a digit count of decimals
		private long parseLong(String datum){
			double num = 1.0;
			switch (datum.charAt (datum.length()-1)){
				case 'M':
					num = 1.0e6;
					break;
				case 'T':
					num = 1.0e3;
					break;
				case '0':	case '1':	case '2':
				case '3':	case '4':	case '5':
				case '6':	case '7':	case '8':
				case '9':
					num = TQMisc.pow(10.0,'0' - datum.charAt(datum.length()-1));
					break;
				default:    
					num = 1.0;
			}
			long mantissax;
			try{
				mantissax = Long.parseLong (datum.substring (0, datum.length() - 1), 16);
			}
			catch(NumberFormatException nfe){
				TQMisc.debugEx("Exception at parseLong() "+ nfe.getMessage());
				return (long)-1;
			}
			return (long) (mantissax * num);
		}		
		
		// Decodes a letter-encoded time into yyMMddHHmm[ss] digits
		private String unParseTime(byte[]date, char series){
			try{
				if( date.length < 6 )
					return null;
	
				int year = date[1];
				int month = date[2];
				int day = date[3];
				int hour = date[4];
				int minute = date[5] > 0 ? date[5] : (date[5] + 256);
	
				if (year != '*')
					year = 1980 + year - 'A';
				else
					year = 0;
	
				if (month != '*')
					month = 1 + month - 'A';
				else
					month = 0;
	
				if (day != '*')
					day = 1 + day - 'A';
				else
					day = 1;
	
				if (hour != '*')
					hour = hour - 'C';
				else
					hour = 0;
	
				if (minute != '*')
					minute = minute - 'G';
				else
					minute = 0;
	
				int second = 0;
				if( date.length >= 8 )
					second = Integer.parseInt(new String(date, 6, 2));
	
				StringBuffer sb = new StringBuffer();
	
				if (year < 10)
					sb.append(0).append(year);
				else
					sb.append(year);
	
				if (month < 10)
					sb.append(0).append(month);
				else
					sb.append(month);
	
				if (day < 10)
					sb.append(0).append(day);
				else
					sb.append(day);
	
				if (hour < 10)
					sb.append(0).append(hour);
				else
					sb.append(hour);
	
				if (minute < 10)
					sb.append(0).append(minute);
				else
					sb.append(minute);
	
				if( date.length >= 8 )
				{
					if (second < 10)
						sb.append(0).append(second);
					else
						sb.append(second);
				}
				return sb.toString();
	
			}
			catch(Exception ex){
				TQMisc.debugEx("TQHistory.unParseTime():" + ex.toString());
				return "";
			}
		}
		
		// Hex value whose last character gives the number of decimals
		private String computeX2A(String unitConst){
			StringBuffer sb = new StringBuffer();
			try{
				int numDecimals = Integer.parseInt(unitConst.substring(unitConst.length()-1,unitConst.length()));
				sb.append(Long.parseLong( unitConst.substring(0, unitConst.length()-1), 16));
				int len = sb.length();
				if( numDecimals != 0 ){
					if( numDecimals < len )
						sb.insert(len-numDecimals, ".");				
					else if( numDecimals == len ){
						sb.insert(0, ".");
						sb.insert(0,"0");
					}
					else{
						while( sb.length() < numDecimals )
							sb.insert(0,"0");
						sb.insert(0, ".");
						sb.insert(0,"0");
					}
				}
				
			}catch(Exception ex){
				TQMisc.debugEx("Exception at computeX2A:"+unitConst);
			}
			return sb.toString();
		}
		
		/**
		 * Fields are separated by spaces and tagged by their first byte, and each tagged value
		 * fills one argument of sendIntraday. When the next field is tagged R, the collected
		 * values are sent and reset before it is read; the last record is sent after the loop. Any
		 * exception, including an empty price string, ends the decoding of this chunk.
		 */
		public void onData(int series, byte[]date) {
			try{
				ArrayList<byte[]> fields = TQMisc.split( date, 0, date.length, ' ');
				char series_char = (char)series;
				String R="";
				String T="";
				
				String F="";
				long V =-1;
				double C = -1;
	
				for (int i = 0; i < fields.size(); i++){
					byte[] field = fields.get(i);
					char field_head = (char)field[0];
					String field_s = new String(field);
					if( field_head == 'C' ){	
						C = Double.parseDouble(computeX2A(field_s.substring(1)));					 
					}
					else if( field_head == 'V' ){
						V = parseLong(field_s.substring(1));
					}
					else if( field_head == 'T' )
						T = field_s.substring(1);
					else if( field_head == 'F' )
						F = field_s.substring(1);
					else if( field_head == 'R' )
						R = unParseTime(field, series_char);
					
					// The next field is read only while at least two fields remain after i, which
					// keeps i+1 inside the list.
					if( i >= fields.size()-2 )
						;
					else if( fields.get(i+1)[0] == 'R' ){												
						sendIntraday(R, T, V, C, F);
						R = "";
						T = "";
						F = "";
						V = -1;
						C = -1;
					}
				}	
				sendIntraday(R, T, V, C, F);
			}
			catch(Exception e){
				TQMisc.debugEx("exception at TeletextModel.intradaywat.ondata"+e.getMessage());
			}
		}
		
		/**
		 * Builds one fixed-width line: "HH:MM" from positions 8 to 11 of the decoded time plus any
		 * T text, then a space if that is under five characters. Next comes the formatted volume,
		 * left-padded to five characters and followed by three spaces, then the price with at
		 * least three decimals and the F text. For C=12.3 the price part is "12.300". A null time
		 * from a short R field throws here, and onData absorbs it.
		 */
		private void sendIntraday(String arg0, String arg1,
				final long arg2, final double arg3, String arg4) {
			
			StringBuffer time = new StringBuffer("");
			
			if( arg0.length() > 8 ){
				String tmp = arg0.substring(8, 12);
				time.append(tmp.substring(0,2));
				time.append(":");
				time.append(tmp.substring(2,4));
			}
			
			time.append(arg1);
			
			if (time.toString().length() < 5) {
				time.append(' ') ;
			}
			
			StringBuffer vol = new StringBuffer("");			
			vol.append(TQMisc.formatVol(arg2+""));
			while(vol.toString().length() < 5){
				vol.insert(0,' ');
			}
			vol.append(' ').append(' ').append(' ');
			
			StringBuffer price = new StringBuffer("");
			String tmp = arg3 + "" ;
			
			
			int index = tmp.indexOf(".");
			while(tmp.substring(index+1).length() < 3) tmp = tmp+"0"; 
			price.append(tmp).append(arg4);
			
			StringBuffer finalTxt = new StringBuffer("");				
			finalTxt.append(time.toString())
				    .append(vol.toString())
				    .append(price.toString());
			
			
			intradayList.add(0,finalTxt.toString());
		}

		public void onDataCancel() {
		}

		/**
		 * Sends the full history, then subscribes live lines at offset 25 on the model's current
		 * symbol; clearLast removes that same registration.
		 */
		public void onDataFinish() {
			for(ITeleListener ite: teleList){
				ite.updateIntradayList(intradayList);
			}
			idata.registerOffset(0, 0, this, symbol, 25);
		}

		public void valueUpdated(int offset, int undlen, String field, boolean over, String newval, String unistr) {
			// Only values with over set are added, at the front of the list.
			if(field != null && over){
				for(ITeleListener ite : teleList){			
					ite.updateIntradayValue(field);
					intradayList.add(0, field);
				}
			}			
		}
		/**
		 * Resends the whole list rather than single rows.
		 */
		public void updateCache(){
			for(ITeleListener ite: teleList){
				ite.updateIntradayList(intradayList);
			}			
		}
		public void clearCache(){
			intradayList.clear();
		}
	}
	
	
	
	/**
	 * Ten bid broker rows, cached as "BrokerBid"+row.
	 */
	private class BrokerBidWat implements IDUPListener{
		private HashMap<String, String> cache = new HashMap<String, String>();
		public void updateCache(int row){
			String data = cache.get("BrokerBid"+row);
			if(data == null)
				data = "";
			for(ITeleListener ite: teleList){
				ite.updateBrokerBid( row, data);
			}			
		}
		
		public void valueUpdated(int offset, int undlen, String field, boolean over, String newval, String unistr) {
			if(field != null){
				for(ITeleListener ite : teleList){
					ite.updateBrokerBid( offset, field);
					cache.put("BrokerBid"+offset, field);
				}
			}			
		}
		public void clearCache(){
			cache.clear();
		}		
	}
	
	/**
	 * Ten ask broker rows, cached as "BrokerAsk"+row.
	 */
	private class BrokerAskWat implements IDUPListener{
		private HashMap<String, String> cache = new HashMap<String, String>();
		public void updateCache(int row){
			String data = cache.get("BrokerAsk"+row);
			if(data == null)
				data = "";
			for(ITeleListener ite: teleList){
				ite.updateBrokerAsk( row, data);
			}			
		}
		
		public void valueUpdated(int offset, int undlen, String field, boolean over, String newval, String unistr) {
			if(field != null){
				for(ITeleListener ite : teleList){
					ite.updateBrokerAsk( offset, field);
					cache.put("BrokerAsk"+offset, field);
				}
			}			
		}
		public void clearCache(){
			cache.clear();
		}		
	}
}
