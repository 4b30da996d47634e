package data;

/**
 *  app data layer outer interface
 */
public interface IData {
	
	/**
	 * TQApp calls start() once in onCreate, before creating the models, which all share this one
	 * instance. It calls logoff() after a no-data timeout.
	 */
	String getSymbolIList(String sCode);
	
	/**
	 *  set Cast server domain name
	 * @param szNewName
	 * @param port
	 */
	void setHostName(String szNewName, int port);
	
	/**
	 * connect to cast server
	 */
	void connect(String szHostName, int port);
	
	/**
	 * before connect cast server, must setSubscriberID, cast server need this parameter
	 * @param szSubID
	 */
	void setSubscriberID(String szSubID);
	
	/**
	 * stop reconnect after disconnect
	 * @param bNotAutoRetry
	 */
	void setAutoRetry(boolean bNotAutoRetry);
	
	/**
	 * disconnect
	 */
	void disconnect();
	
	/**
	 * data resource initialization, must be called in onCreate() method
	 */
	void start();

	/**
	 * data destruction, must be called in onDestroy() method
	 */
	void destroy();
	
	/**
	 * get stickyURL
	 */
	void logon(String url);
	
	/**
	 * data can not send again, holding user logging info
	 */
	void doubleLogon();
	
	/**
	 * if login failed, log off to clear data
	 */
	void logoff();

	/**
	 * just once when application start, update fraction file to local database
	 */
	void startDownloadFile();
	
	/**
	 * get symbol fraction
	 * @param strSymcode
	 * @return 
	 */
	int requestFraction(String strSymcode);
	
	//chart model
	/**
	 * get chart info[OHLV...] from database for later update
	 * @param symbol
	 * @param nField
	 * @return
	 */
	String requestOffset(String symbol, int nField);
	
	/**
	 * Http method get data, require some pseudo url data
	 * @param symbol
	 * @param nField
	 * @return
	 */
	String requestUnify(String symbol, int nField);
	
	/**
	 * m_vPseudoCode to m_vSymbolCode's one-to-many method, because iNTELligence use pseudo url to get data
	 * need to change pseudo data to the data we needed
	 * @param szPseudoCode
	 * @return
	 */
	String getFullpage(String szPseudoCode);
	
	/**
	 * m_vSymbolCode to m_vPseudoCode
	 * @param szSymName
	 * @return
	 */
	String[] getLocalSymbolInfo(String szSymName);
	
	/**
	 * get base code[base of base]
	 * @param strCode
	 * @return
	 */
	String getBaseCode(String strCode);
	
	/**
	 * get base item, get base code first, then get base item from base code
	 * @param strCode
	 * @return
	 */
	String getBaseItem(String strCode);
	
	String getBrokerName(int brokerId, char nAddUpdate);
	
	/**
	 * get future list
	 * @param szBaseItem
	 * @return
	 */	
	String requestSymGroup(String szBaseItem);
	
	/**
	 * register unify data listener
	 * @param pListener
	 * @param szPseudoCode
	 */
	void registerUnify(int nPosition, int Field, IDUPListener pListener, String szPseudoCode, int nWndID);
	
	/**
	 * unregister Chart data listener
	 * @param pListener
	 * @param szPseudoCode
	 * @param Field
	 */
	void unregisterUnify(int nPosition, int Field, IDUPListener pListener, String szPseudoCode, int nWndID);
	
	/**
	 * register offset data listener
	 * @param pListener
	 */
	void registerOffset(int nPosition, int Field, IDUPListener pListener, String szPseudoCode, int nWndID);

	/**
	 * unregister offset data listener
	 * @param pListener
	 */
	void unregisterOffset(int nPosition, int Field, IDUPListener pListener, String szPseudoCode, int nWndID);
	
	/**
	 * register CompanyProfile
	 * @param pListener
	 */
	void registerCompanyProfile(ICPListener pListener, String szPseudoCode, char nOperation);
	
	/**
	 * register timer to receive REFresh command
	 * @param pListener
	 */
	void registerRBTimer(IDUPListener pListener);
	
	/**
	 * unregister timer
	 */
	void unregisterRBTimer(IDUPListener pListener);
	
	/**
	 * register3 future symcode
	 * @param pListener
	 */
	void registerFutureList(IFutureListListener pListener, String szPseudoCode);
	
	/**
	 * register3 futuremodel trading time data
	 * @param nReqID
	 * @param pListener
	 * @param szPseudoCode
	 * @param szInterval
	 * @param nBarNo
	 * @param szTz
	 * @param szrdi
	 */
	void registerHDData(int nReqID, IHDListener pListener, String szPseudoCode, char szInterval, int nBarNo, String szTz, String szrdi);
	
	/**
	 * register3 chartmodel
	 * @param nReqID
	 * @param pListener
	 * @param szPseudoCode
	 * @param szInterval
	 * @param szrdi
	 * @param szTz
	 * @param nDaysOrBar
	 */
	void registerHDData(int nReqID, IHDListener pListener, String szPseudoCode, char szInterval, String szrdi, String szTz, String nDaysOrBar);

	/**
	 * unregister register3 model
	 * @param nReqID
	 * @param Listener
	 */
	void unRegisterHDData(int nReqID, IHDListener Listener);
	
	/**
	 * register connection listener
	 * @param ListenerConn
	 */
	void registerConnListener(IConnListener ListenerConn);
	
	/**
	 * unregister connection listener
	 * @param ListenerConn
	 */
	void unregisterConnListener(IConnListener ListenerConn);
	
	/**
	 * register NewsModel
	 * @param Listener
	 */
	void registerNews(INewsListener Listener, long dwCookie, char cLanguage);
	
	/**
	 * unregister NewsModel
	 * @param Listener
	 */
	void unregisterNews(INewsListener Listener, char cLanguage);
	
	/**
	 * register News
	 * @param Listener
	 * @param pszStoryID
	 */
	void registerNewsStory(INewsListener Listener, String pszStoryID);
	
	/**
	 * unregister News
	 * @param Listener
	 * @param pszStoryID
	 */
	void unregisterNewsStory(INewsListener Listener, String pszStoryID);
	
	/**
	 * register symbol
	 * @param dwCookie
	 * @param Listener
	 * @param pszPseudoCode
	 */
	void registerSymbol(int dwCookie, ISymbolListener Listener, String pszPseudoCode);
	
	/**
	 *  update string with symbol code
	 * @param pszColName
	 * @param iValueFlag
	 * @param pszSymbol
	 */
	void updateDataToHost(String pszColName, int iValueFlag, String pszSymbol);
}
