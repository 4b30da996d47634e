package data;

/**
 * Cast protocol calls: send* methods issue requests, and receive* and parse* methods take server
 * messages. Interface fields are implicitly public static final, so OFFSET_PSEUDO_CHAR and
 * OFFSET_PROTOCOL_CHAR cannot be reassigned even without the final keyword.
 */
public interface ICast {
	
	/**
	 * TAG_SOH=0x01
	 * used to imply that the rest part of the data is the message body part.
	 */
	int TAG_SOH = 1;
	
	
	
	/**
	 * for HTTP method get data, offset char for pseudo url parse
	 */
	public static char OFFSET_PSEUDO_CHAR = '(';
	
	/**
	 * for Cast protocol, need to parse data in byte by byte
	 */
	public static char OFFSET_PROTOCOL_CHAR = 0x20;
	
	/**
	 * 4 is 0x04, the same value as IParse.TAG_EOT.
	 */
	int TAG_EOT = 4;
	
	/**
	 * 13 is 0x0D, carriage return rather than line feed; it matches IParse.TAG_NL.
	 */
	int TAG_NL = 13 ;

	/**
	 * for HTTP method get data
	 * @param nPosition
	 * @param Field
	 * @param oIUpdate
	 * @param szPseudoCode
	 * @param nWndID
	 */
	void addIDUPListener(int nPosition, int Field, IDUPListener oIUpdate, String szPseudoCode, int nWndID);
	
	/**
	 * for Cast protocol
	 * @param nPosition
	 * @param nOffset
	 * @param oIUpdate
	 * @param symCode
	 * @param nWndID
	 */
	void addIDUPListenerOffset(int nPosition, int nOffset, IDUPListener oIUpdate, String symCode, int nWndID);

	/**
	 * destroy cast data's parameter, for log off method
	 */
	void destroy();
	
	boolean sendHPG();

	boolean sendHDR();
	
	boolean sendHNI();

	boolean sendLOR(String losp);
	
	/**
	 * 
	 * @param SymCode
	 * @param N
	 * @return
	 */
	boolean sendRARIExt(String SymCode, int N);
	
	/**
	 * 
	 * @param SymCode
	 * @param N
	 * @return
	 */
	boolean sendRARI(String SymCode, int N);
	
	/**
	 * 
	 * @param SymCode
	 * @param offSet
	 * @return
	 */
	boolean sendRARIOffset(String SymCode, String offSet);
	/**
	 * 
	 * @param SymCode
	 * @param N
	 * @return
	 */
	boolean sendRDRI(String SymCode, int N);
	/**
	 * 
	 * @param SymCodeN
	 * @param offSet
	 * @return
	 */
	boolean sendRDRIOffset(String SymCodeN, String offSet);
	/**
	 * 
	 * @param SymCode
	 * @return
	 */
	boolean sendRQRF(String SymCode);
	
	/**
	 * 
	 * @param RecvDataPool
	 * @param currentIndex
	 */
	void parseDQRH(byte[] RecvDataPool, int currentIndex);
	
	/**
	 * 
	 * @param sHNIInfo
	 */
	void receiveHKK(String sHNIInfo) ;
	
	/**
	 * 
	 * @param SymCode2
	 * @param sHNIInfo2
	 */
	void receiveSymHKK(String SymCode2, String sHNIInfo2);
	
	/**
	 * 
	 * @param bFirst
	 * @param szPseudoCode
	 * @param szNames
	 * @param szLastPrice
	 */
	void receiveDQRR(boolean bFirst, String szPseudoCode, String szNames, String szLastPrice);
	
	/**
	 * 
	 * @param sSymbol
	 * @param sCategory
	 * @param sField
	 */
	void receiveDQRC(String sSymbol, String sCategory, String sField);
	
	/**
	 * 
	 * @param symCode
	 * @param netChange
	 * @param netChangPC
	 * @param lastTradeStr
	 * @param Volume
	 * @param dQRFBidPrice
	 * @param dQRFAskPrice
	 * @param dQRFHighPrice
	 * @param dQRFLowPrice
	 * @param dQRFOpenPrice
	 * @param dQRFClosePrice
	 */
	void receiveDQRF(String symCode, String netChange, String netChangPC, 
			String lastTradeStr, String Volume, String dQRFBidPrice,String dQRFAskPrice, 
			String dQRFHighPrice, String dQRFLowPrice, 
			String dQRFOpenPrice, String dQRFClosePrice);
	
	/**
	 *  
	 * @param szWildCard
	 * @param szData
	 */
	void receiveDQRL(String szWildCard, String szData);

	/**
	 * 
	 * @param szPesudoCode
	 * @param szData
	 */
	void receiveDQRM(String szPesudoCode, String szData);

	/**
	 * 
	 * @param sSymbol
	 * @param sIssuerID
	 */
	void receiveBOD(String sSymbol, String sIssuerID);

	/**
	 * packet end signal for BOD data block
	 * @param sSymbol
	 */
	void receiveEOD(String sSymbol);

	/**
	 * receive data unify
	 * @param sSymbol
	 * @param nField
	 * @param sValue
	 */
	void receiveDUPxi(String sSymbol, String nField, String sValue);

	/**
	 * 
	 * @param sSymbol
	 * @param nField
	 * @param sValue
	 */
	void receiveDUPxN(String sSymbol, String nField, String sValue);

	/**
	 * 
	 * @param sSymbol
	 * @param nField
	 * @param sValue
	 * @param type
	 */
	void receiveDUPxT(String sSymbol, String nField, String sValue, String type);
	
	/**
	 * 
	 * @param date
	 * @param time
	 * @param data
	 */
	void receiveDFV(long date, long time, String data);
	
	/**
	 * 	DDT|<2/4 bytes length><data>
	 * @param SymCode
	 * @param data
	 */
	void receiveDDT(String SymCode, byte[] data);
	
	byte[] getHNI();

}
