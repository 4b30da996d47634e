package data;

/***
 * interface for futurelist listener, callback method specification for future list data parse
 * mainly deal with future symbol code
 *
 */
public interface IFutureListListener {
	
	/**
	 * update list of future symbol code
	 * @param szSymbol				symbol
	 * @param szList				the list of future symbol code
	 */
	public void onFutureList(String szSymbol, String szList);
	
}
