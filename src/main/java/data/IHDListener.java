package data;

/**
 * register historic data interface

 */
public interface IHDListener {
	/**
	 * successfully located  symbol, first callback
	 * @param nReqID
	 * @param bytes
	 */
	public void onData(int nReqID, byte[] bytes);
	
	/**
	 * just once to call onDataCancel() or onDataFinish()
	 */
	public void onDataCancel();
	
	/**
	 * just once to call onDataCancel() or onDataFinish()
	 */
	public void onDataFinish();
}
