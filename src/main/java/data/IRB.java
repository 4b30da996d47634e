package data;

/**
 * resource bundle
 */
public interface IRB {
	
	public int IDX_LEN = 6; //All resource_id is 6 byte, constant
	
	/**
	 * Client request codes all lie in 0x01–0x22 with bit 6 (0x40) clear. Every code must be
	 * unique, so check both ranges before adding one.
	 */
	public byte RB_LOR = (byte)0x01;
	public byte RB_RARi = (byte)0x02;
	public byte RB_RARN = (byte)0x04;
	public byte RB_RARx = (byte)0x03;
	public byte RB_RDRi = (byte)0x05;
	public byte RB_RDRH = (byte)0x06;
	public byte RB_RQRM = (byte)0x07;
	public byte RB_RQRH = (byte)0x09;
	
	// codes from client to server in compact protocol
	public byte RB_RQRI = (byte)0x08;
	public byte RB_RQRF = (byte)0x0A;
	public byte RB_RQRR = (byte)0x0B;
	public byte RB_RQRC = (byte)0x0C;
	public byte RB_RQRG = (byte)0x0D;
	public byte RB_RQRL = (byte)0x0E;
	public byte RB_RQRE = (byte)0x0F;
	public byte RB_RFV = (byte)0x10;
	public byte RB_RDL = (byte)0x11;
	public byte RB_RCD = (byte)0x12;
	
	// IUP Resources
	public byte RB_IUPI = (byte)0x13;
	public byte RB_IUPU = (byte)0x14;
	public byte RB_IUP0 = (byte)0x15;

	// Broker Resources
	public byte RB_GSA = (byte)0x19;
	public byte RB_GCN = (byte)0x1A;
	
	// Machine Resources
	public byte RB_HDR = (byte)0x16;
	public byte RB_HNI = (byte)0x17;	//old protocol, use Ascii
	public byte RB_HPG = (byte)0x18;
	
	// General Data Resources (messages to client in compact protocol)
	public byte RB_GDT = (byte)0x1C;
	public byte RB_GDR = (byte)0x1B;

	public byte RB_RHAI = (byte)0x1E;	// Response to HAI (HTTP data message)
    public byte RB_RHAT = (byte)0x1D;	// Response to HAT (HTTP table)

    public byte RB_RHC = (byte)0x1F;
    public byte RB_RARX = (byte)0x21; //33
    /**
     * Java bytes are signed, so a code of 0x80, like RB_DQRs below, reads as -128 and compares
     * unequal to the int 128.
     */
    public byte RB_DQRA = (byte)0x67; //103
	
    //for IsHTTPResp
	public byte RB_DQRs= (byte) 0x80 ;//-128
	
	public byte RB_RQRs = (byte)0x22; // 34
	/*
	 * responde messages in compact protocol (i.e. the first byte bit 6 set, "&" 64)
	*/

	public byte RB_DQRC = (byte)0x70;  // 112 Category Headers

	/**
	 * Response codes 0x64–0x7E all have 0x40 set, for example 0x6E = 110 = 64 + 46.
	 */
	public byte RB_DQRF = (byte)0x6E;

	public byte RB_DQRG = (byte)0x71; //not exist

	public byte RB_DQRV = (byte)0x69; //not exist

	public byte RB_DQRN = (byte)0x68; //104 Headlines

	public byte RB_DQRR = (byte)0x6F;  // List of IODEs (extended )]
	public byte RB_DQRM = (byte)0x6B;  // StoryID
	public byte RB_DQRI = (byte)0x6C;	// List of IODEs
	public byte RB_DQRH = (byte)0x6D;
	public byte RB_DQRE = (byte)0x73;

	public byte RB_DQRL = (byte)0x72;

	// IUPx in compact protocol
	public byte RB_DUPT = (byte)0x64;
	public byte RB_DUPi = (byte)0x65;
	public byte RB_DUPN = (byte)0x66;

	public byte RB_DFV = (byte)0x74;  // variation data 

	public byte RB_BOD = (byte)0x75;	// bond and repo-relevant data
	public byte RB_EOD = (byte)0x77;	// end of data
	
	public byte RB_DDT = (byte)0x76;  // intraday data(order book)

	//Historical Data Control
	public byte RB_HDC = (byte)0x78;	// informaion regarding datatillable symbols, start/update/end historical data
	public byte RB_HHI = (byte)0x79;	// History data layout information

	/*
	 *  Messages Machine -> Machine (no codes between 0..99 allowed)...
	 */
	public byte RB_HKK = (byte)0x7A;	// Msg sent frim broker to IRB (keepalive, parms)
	public byte RB_HOK = (byte)0x7B;	// Ack machine-to-machine (usually osn key)

	// retired Rb's (but still used)...
	public byte RB_DHO = (byte)(62+64);	//DHO data header

	/**
	 * 61 + 64 = 125 (0x7D) and 60 + 64 = 124 (0x7C). RB_DHO is 62 + 64 = 126 (0x7E), all above
	 * RB_HOK at 0x7B.
	 */
	public byte RB_GSL = (byte)(61+64);	// listing data
	public byte RB_GDC = (byte)(60+64);	// genereal data, categoties left, etc.

	/**
	 * Interface fields are implicitly static final, so this is always true and cannot be switched
	 * at run time.
	 */
	public boolean is_compress = true;
}
