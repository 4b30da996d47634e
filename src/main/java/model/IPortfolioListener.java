/*
 * Callbacks for portfolio values by row and code, and per-row symbol results.
 */
package model;

public interface IPortfolioListener {
	
	public void updateValue(int row, int code, String value);  
	
	public void onSymbolSuccess(int row, String sym);
	public void onSymbolFail(int row, String sym, String reason);
	
}
