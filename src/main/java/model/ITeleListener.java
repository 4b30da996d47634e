/*
 * Callbacks delivering string values by row or column for bid and ask, an intraday list and
 * values, items, studies, broker bid and ask, warrants, HKEX, HSI and HFI fields, a company
 * profile, a name, and symbol success or failure.
 */
package model;

import java.util.ArrayList;

public interface ITeleListener {

	public void updateBidValue(int row, String value);
	
	public void updateAskValue(int row, String value);
	
	//for intraday 
	public void updateIntradayList(ArrayList<String> list);
	
	public void onSymbolSucess(String sym);
	
	public void onSymbolFail(String sym, String msg);

	public void updateHkexValue(int col, String value);
	
	public void updateIntradayValue(String min);
	
	public void updateIntraValue(int row, String value);
	
	public void updateItemValue(int row, String value);
	
	public void updateComProfile(String msg);
	
	public void updateTeleName(String name);
	
	public void updateHSIValue(int row, String value);

	public void updateHFIValue(int row, String value);
	
	public void updateBrokerBid(int row, String value);

	public void updateBrokerAsk(int row, String value);

	public void updateStudyValue(int row, String value);
	
	public void updateWarrent(int row, String value);
}
