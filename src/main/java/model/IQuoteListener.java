/*
 * Quote callbacks: bid and ask values and volumes by row, item values by row, a name, and symbol
 * success or failure messages.
 */
package model;

public interface IQuoteListener {

	public void updateBidValue(int row, String value);
	
	public void updateAskValue(int row, String value);
	
	public void onSymbolSucess(String sym);
	public void onSymbolFail(String sym, String msg);
	
	public void updateBidVol(int row, String value);
	public void updateAskVol(int row, String value);

	public void updateItemValue(int row, String value);	
	
	public void updateTeleName(String name);	
		
}
