/*
 * Callbacks for row-indexed forex values and symbol results, where success also carries a name.
 */
package model;

public interface IForexListener {

	void updateValue(int row, int code, String value);  
	
	void onSymbolSuccess(int row, String sym, String name);
	void onSymbolFail(int row, String sym, String reason);

}
