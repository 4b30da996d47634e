/*
 * Callbacks for future grid cells, a name, and symbol outcome.
 */
package model;

public interface IFutureListener {
	void updateValue(int row, int col, String value);
	
	void updateName(String name);
	
	void onSymbolSucess(int row, String sym);
	void onSymbolFail(String sym, String reason);
}
