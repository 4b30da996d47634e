/*
 * Callbacks for row-indexed alert values and per-row symbol success or failure.
 */
package model;

public interface IAlertListener {

	void updateValue(int row, int code, String value);  
	
	void onSymbolSuccess(int row, String sym);
	void onSymbolFail(int row, String sym, String reason);

}
