/*
 * Option view callbacks: indexed header and price values, left and right rows with a strike, UI
 * clearing, and symbol results.
 */
package model;

public interface IOptionListener {

	public void updateHeaderValue(int ind, String value);
	
	public void updatePrice(int ind, String value);
	
	public void updateLeftVals(int pos, String[] vals, String strike);
	public void updateRightVals(int pos, String[] vals, String strike);
	
	public void clearLastUI();
	
	public void onSymbolSucess(String syms);
	public void onSymbolFail(String code, String msg);
	
}
