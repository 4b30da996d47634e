package data;

/**
 * symbol callback interface
 */
public interface ISymbolListener {
	
	/**
	 * successfully locate  symbol, first callback
	 * @param nReqID			request ID
	 * @param strSymCode		PseudoCode
	 */
	public void onSymbolSuccess(int nReqID, String strSymCode);
	
	/**
	 * symbol not exist
	 * @param nReqID			request ID
	 * @param strSymCode		PseudoCode
	 * @param strInfo			currently symbol info
	 */
	public void onSymbolFail(int nReqID, String strSymCode, String strInfo);
}
