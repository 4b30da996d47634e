/*
 * Callbacks for rank cells by row and column, and per-row symbol results.
 */
package model;

public interface IRankListener {

	void updateRankValue(int row, int col, String value);
	
	void onSymbolFail(int row, String sym, String reason);
	void onSymbolSuccess(int row, String sym);
}
