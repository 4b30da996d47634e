/*
 * Callbacks a chart model uses to report a waiting status, pivotal requests, symbol results, touch
 * actions, missing or finished data, a name and extra info, and bid and ask prices, all as
 * strings.
 */
package model;

/**
 * chart model listener, receives all info from realtime updates
 *
 */
public interface IChartListener {

	public void showWaiting(int sts);
	
	public void requestPivotal();
	
	public void onSymbolSucess(String msg) ;
	public void onSymbolFail(String sym, String reason) ;
	
	public void onTouchAction();
	
	public void onDataNo();
	
	public void onDataFinished(boolean hasUpdate);
	
    public void updateName(String name, String sym); 
    
    public void updateExInfo(String msg);
    public void updateExInfo2(String msg);    
    
    public void updateBid(String bid);
    public void updateAsk(String ask);
    
}
