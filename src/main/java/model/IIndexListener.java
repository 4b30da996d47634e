/*
 * Receives index cell values by row and column, plus per-row symbol results.
 */
package model;

public interface IIndexListener {

	public void updateValue(int row, int col, String value);
	
	public void onSymbolSuccess(int row, String sym);
	public void onSymbolFail(int row, String sym, String reason);
	
}
