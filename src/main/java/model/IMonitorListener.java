/*
 * Callbacks for monitor cell values by row and column, and symbol outcomes.
 */
package model;

public interface IMonitorListener {

	void updateValue(int row, int col, String value);
	
	void onSymbolSuccess(int row, String sym);
	void onSymbolFail(int row, String sym, String reason);
	
	
}
