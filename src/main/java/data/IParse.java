package data;

/**
 * network layer data parse interface
 */
public interface IParse {
	/**
	 * Smallest complete envelope: 1 + 2 + 3 + 4 + 4 = 14 bytes; anything shorter cannot hold a
	 * message.
	 */
	public static final int MIN_ENVE_SIZE = 14;//1+2+3+4+4
	
	/**
	short header term Index (only UCHAR!)
	TAG_SOH
	01H
	Start of Heading (denotes beginning of header)
	*/
	public static final int TAG_SOH = 1;
	
	/**
  	TAG_EOT
  	04H
  	End Of Transmission (end of complete message)
  	*/
	public static final int TAG_EOT = 4;
	
	/**
  	TAG_NL
  	0DH
  	*/
  	public static final int TAG_NL = 13;
	public static final int HHI_SIZE = 100;
	
	/**
	 * parse cookie to get useful information
	 * 
	 * @param strInfo
	 * @return
	 */
	public String getBEName(String strInfo);
	
	/**
	 * parse CHAN_HHI(metadata), no data parse, no data update
	 * @param chainData cookie data
	 * @return true if irb_HHI, 
	 * 			false if not irb_HHI
	 */
	public boolean parseHHI(byte[] chainData);			
	
	/**
	 * parse CHAN_HHI(metadata)
	 * @param ChanData
	 * @return true if irb_HHI, and bResumeData exists 
	 * 			false if not irb_HHI, or bResumeData not exist
	 */
	public boolean parseHHIExt(byte[] ChanData, int iLen);
	
	/**
	 * destroy parameters
	 */
	public void destroy();
}
