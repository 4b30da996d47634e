package data;

import com.tq.TQApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import misc.TQMisc;

/**
 * 외부에서 받은 데이타를 처리, 응용에 맞게 재가공 해주는 Class
 */

 public class TQCaster implements ICast
{
	public static final String SYM_NOT_FOUND = "SymbolNotFound";
	public List<IDUPListener> listRBTimer = new ArrayList<IDUPListener>();   //날자및 시간을 위해 필요한 Listener registry table
	public List<String> listRDRI = new ArrayList<String>();   //모아서 처리할 RDRI 요청 목록
	private IParse iparse;
	private ByteArrayOutputStream byOut = new ByteArrayOutputStream(1024);
	private Object obj = new Object();
	private long packSend = 0;
	private long cmpByteSend = 0;
	private long uncmpByteSend = 0;
	private SeqMgr seqqer = new SeqMgr();   //Sequence Number Manager
	private IDMgr ider = new IDMgr();   //ID Manager
	private IndexMgr idxer = new IndexMgr();      //Index Manager
	private SymbolMgr symber = new SymbolMgr(); //Symbol Manager
	private IDMap idmaper = new IDMap();
	private CPMgr cper = new CPMgr();
	private TQHistory hder;
	private NewsMgr newser;
	private BrokerMgr bker;
	private FileMgr filer;
	private ISend isend;
	private SymListMgr symlister;
	private FLMgr fler;
	private ThreadMgr tmer;
	private ICast icast;


	/**
	 * 생성자
	 * @param p data object
	 */
	public TQCaster(IData p) {
		// ider is registered as the connection listener, so connection start and loss reset
		// sequence numbers, IDs, indices and the symbol and history tables. icast is handed to
		// every TQSymbol built later.
		hder = new TQHistory(p);
		newser = new NewsMgr();
		bker = new BrokerMgr();
		filer = new FileMgr();
		symlister = new SymListMgr();
		fler = new FLMgr();
		tmer = new ThreadMgr();

		icast = this;
		p.registerConnListener(ider);
	}

	/**
	 * Class가 가지고 있던 Object들에 대해 destroy 절차를 시작한다.
	 */
	public void destroy()
	{
		listRBTimer.clear();
		tmer.destroy();

		symber.destroy();
		idxer.destroy();
		idmaper.destroy();
		cper.destroy();
		hder.destroy();
		newser.destroy();
	}

	/**
	 * Time을 위한 Listener를 등록한다.
	 * @param  idl
	 */
	public void addRBTimerListener(IDUPListener idl)
	{
		listRBTimer.add(idl);
	}
	/**
	 * Time을 위한 Listener를 제거한다.
	 * @param   idl
	 */
	public void removeRBTimerListener(IDUPListener idl)
	{
		listRBTimer.remove(idl);
	}

    /**
	 * Symbol관련 정보를 Symbol Manager에 요청한다.<br>
	 * 이때, 정보는 Symbol Name(String), Base Name(String), Base Code(String),
	 * 		  Symbol Group(String), Full Page(String), Decimal Point(int)이다.<br>
     */
	public void registerSymbol(int row, ISymbolListener isli, String sym)
	{
		symber.requestSymbol(row, isli, sym);
	}

    /**
	 * History Data를 요청한다. DR[ID] [symbol name] [unit] #[ticks] [lastTime] [columns]<br>
     */
	public void registerHDData(int row, IHDListener ihli, String sym, char unit, int ticks,
							   String lastTime, String columns)
	{
		hder.registerHDData(row, ihli, sym, unit, ticks, lastTime, columns);
	}
	public void registerHDData(int row, IHDListener ihli, String sym, char unit,
							   String firstTime, String lastTime, String columns)
	{
		hder.registerHDData(row, ihli, sym, unit, firstTime, lastTime, columns);
	}

	public void unRegisterHDData(int row, IHDListener ihli)
	{
		hder.unRegisterHDData(row, ihli);
	}

	/**
	 * Plain frame: 0x01, the body bytes, then 0x2e 0x2e 0x04 0x0d, so the frame is the body length
	 * plus 5. A 9-byte body gives 14 bytes. Null or empty input yields null. The body uses the
	 * platform default charset.
	 */
	private byte[]  getEnve(String str)
	{
		if(str == null  || str.equals("")) return null;

		byte[] body = str.getBytes();
		byte[] buff = new byte[body.length + 1 + 2 + 1 + 1 ];     //Header = 0x01, 0x2e 0x2e, 0x04, 0x0d
		int i = 0;
		int j = 0;

		//Header
    	buff[j] = 0x01;
    	j++;

    	//Body
    	while( i < body.length ) {
    		buff[j] = body[i];
    		i++;
    		j++;
		}

    	//Trailer
    	buff[j++] = 0x2e;
    	buff[j++] = 0x2e;
    	buff[j++] = 0x04;
    	buff[j++] = 0x0d;

		return buff;

	}

	/**
	 * Builds one compressed frame: 0x01, a two-byte length, a two-byte packet sequence, the
	 * compressed body, a one-byte sum and 0x04. The 7 in dataSize counts those fixed bytes
	 * (1+2+2+1+1), so a 100-byte compressed body gives a 107-byte frame.
	 */
	private byte[]  getPackEnve(byte[] body)
	{
		short packseq = seqqer.nextPackSeq();
		byte[] cps = TQMisc.compressfile(body, -1, body.length*10);   // default_Compression_Level
		short dataSize = (short)(cps.length + 7);  //packet size ( hearder, len, seq, cps, lrc ,end)
		byte[] msg = new byte[dataSize];
		int i = 0;
		int iSum = 0;

		//Header
    	msg[i] = 0x01;
    	i++;

    	//Length
    	msg[i] = (byte)(dataSize&0xff);
    	i++;
    	msg[i] = (byte)(dataSize>>8);
    	i++;
    	//Seq
    	msg[i] = (byte)(packseq&0xff);
    	i++;
    	msg[i] = (byte)(packseq>>8);
    	i++;

    	//header.len.seq lrc
    	iSum = msg[0]+msg[1]+msg[2]+msg[3]+msg[4];

    	//Body
    	int j = 0;
    	while ( j < cps.length )
    	{
    		msg[i] = cps[j];
    		iSum = iSum + cps[j];
    		i++;
    		j++;
    	}

    	//LRC Sum
    	msg[i] = (byte)(iSum & 0xff);
    	i++;

    	//End
    	msg[i] = 0x04;

    	return msg;
	}

	public byte[]  getHNI()
	{
		String locTemp, osTemp;
		try {
			//Locale
			if( TQMisc.LOCALE.equals("en") || !(TQMisc.LOCALE.equals("zh_TW") || TQMisc.LOCALE.equals("zh_CN")) )
				locTemp = "E";
			else
				locTemp = "C";
			//OS
			osTemp = System.getProperty("os.name")+" "+System.getProperty("os.version")+"      ";
			// The OS name and version are padded with six spaces before the cut, so this field is
			// always exactly six characters.
			osTemp = osTemp.substring(0,6);  // 6 char
	        return getEnve( seqqer.nextSeq()
				+ider.nextID()
				+ "HNI"
				+ "        " + 38400
				+ "30000" + "000" + "TQPDA-A"
				+ " " + "20240311"
				+ "v" + "3.5"
				+ locTemp + osTemp );

		} catch ( Exception e ) {
			return null;
		}



	}

	/**
	 * 압축 packet으로 보낼 HNI 본문을 만든다.
	 */
	public String  getPackHNI()
	{

		try {
	        return
             "               "
			+ "60000" + "000"+ "TQPDA-A"
			+ " " + "20240311"
			+ "v" + "3.5"
			+  (TQMisc.LOCALE.equals("en") || !(TQMisc.LOCALE.equals("zh_TW") || TQMisc.LOCALE.equals("zh_CN"))?"E":"C")
			+ System.getProperty("os.version");

		} catch ( Exception e ) {
			return null;
		}



	}


	public void parseDQRH(byte[] msg, int len)
	{
		hder.parseDQRH(msg, len);
	}

	public void receiveDFV(long lastuptime, long size, String filename) {
		filer.receiveDFV(lastuptime, size, filename);
	}


	public void receiveBOD(String requestid, String filename) {
		filer.receiveBOD(requestid, filename);
	}


	public void receiveDDT(String requestid, byte[] body) {
		filer.receiveDDT(requestid, body);
	}


	public void receiveEOD(String requestid) {
		filer.receiveEOD(requestid);
	}

	/**
	 * requestid에 대한 정보를 클리어 함.
	 * call : parseApplicationPacket()
	 * @param - reqid - 4bytes request id
	 */
	public void receiveHKK(String reqid)
	{
		idmaper.receiveHKK(reqid);
	}


	/**
	 * 심볼의 존재여부를 알려줌
	 * call : parseApplicationPacket()
	 * @param - sym - 기본코드
	 * @param - cause - 심볼이 없을 경우 사유 코드
	 */
	public void receiveSymHKK(String sym, String cause)
	{
		symber.receiveSymHKK(sym, cause);
	}




	/**
	 * 회사에 대한 내용을 담고있음
	 * call : parseApplicationPacket()
	 * @param - id - 4bytes request id
	 * @param - cpcode - ?
	 * @param - body - 내용
	 */
	public void receiveDQRC(String id, String cpcode, String body)
	{
		cper.receiveDQRC(id, cpcode, body);
	}

	/**
	 * FutureList를 설정함
	 * call : parseApplicationPacket()
	 * @param - reqid - 4bytes request id
	 * @param - body - ?
	 */
	public void receiveDQRL(String reqid, String body)
	{
		fler.receiveDQRL(reqid, body);
	}

	public void receiveDQRM(String idx, String story)
	{
		newser.receiveDQRM(idx, story);
	}


	public void receiveDQRR(boolean last, String id, String hl, String top)
	{
		newser.receiveDQRR(last, id, hl, top);
	}

	public void receiveDQRF(String sym, String name, String bg, String bc,
							String sg, String fp, String dp, String flag,
							String tz, String icon, String localid)
	{
		symber.receiveDQRF(sym, name, bg, bc, sg, fp, dp, flag, tz, icon, localid);
	}

	/**
	 * Forwarded only while the index is live in IndexMgr and mapped to a TQSymbol. Updates for
	 * freed indices are dropped.
	 */
	public void receiveDUPxi(String idx, String itemCode, String itemValue)
	{
		String sym = idxer.getItem(idx);
		if (sym != null) {
			TQSymbol obj = symber.getObjByIdx(idx);
			if ( obj != null )
				obj.receiveDUPxi(sym, itemCode, itemValue);
		}

	}



	/**
	 * 시간이 날라온다. 	yyMMdd - hour - mint  sec.ss
	 * Timer Listener가 있을 경우, Listener를 구동시킨다.
	 * call : parseApplicationPacket()
	 */
	public void receiveDUPxT(String date, String hour, String mint, String sec)
	{

		TQMisc.updateGMTime(hour+" : "+mint);
		// date arrives as yyMMdd and is rearranged to ddMMyy before hour, minute and second are
		// appended. A date shorter than four characters throws.
		String formHKTime = date.substring(4)+date.substring(2, 4)+date.substring(0, 2)
							+ hour + mint +sec;
		TQMisc.updateHKTime(TQMisc.adjustTimeZone(formHKTime, 8.0));  //8시간 time zone 날림
		String tzTime = TQMisc.adjustTimeZone(formHKTime);
		TQMisc.updateTZTime(tzTime);
		updateTime( tzTime );

	}



	/**
	 * TQNews
	 * 갱신된 Headline을 News Manager에 전달한다.
	 */
	public void receiveDUPxN(String id, String hl, String basic)
	{
		newser.receiveDUPxN(id, hl, basic);
	}
	/**
	 * TQSymbol
	 * @param idl 등록할 Listener
	 * @param idp 등록위한 상대위치
	 */
	public void addIDUPListener(int connMode, int row, IDUPListener idl, String sym, int idp)
	{
		// idp is passed as plain decimal here, while addIDUPListenerOffset passes the "(NNN" form.
		// Remove with the method that uses the same form: removeIDUPListenerUnify for this one,
		// removeIDUPListener for the offset one.
		TQSymbol obj = symber.getObjByName(sym);
		if (obj != null )
			obj.addIDUPListener(connMode, row, idl, idp+"");
	}


	public void addIDUPListenerOffset(int connMode, int row, IDUPListener idl, String sym, int idp)
	{
		String tmp = "000" + idp;
		// Keeps the last three digits behind "(": 12 becomes "(012", 5 becomes "(005", and 1234
		// becomes "(234".
		String offsetConv = "("+tmp.substring(tmp.length()-3);  //0이 3개
		TQSymbol obj = symber.getObjByName(sym);
		if (obj != null )
			obj.addIDUPListener(connMode, row, idl, offsetConv);
	}



  	/**
  	 * TQNews
  	 */
	public void addINewsListener(INewsListener inli, long pDate, char locale)
	{
		if(locale == 'E')
			newser.addINewsListener(inli, pDate);
		else
			newser.addINewsListenerC(inli, pDate);
	}
	public void addINewsStoryListener(INewsListener inli, String storyID)
	{
		newser.addINewsStoryListener(inli, storyID);
	}

  	/**
  	 * TQCompanyProfile
  	 */
	public void addICPListener(ICPListener cpli, String sym)
	{
		cper.addICPListener(cpli, sym);
	}

  	/**
  	 * TQFutureList
  	 */
	public void addIFLListener(IFutureListListener fli, String key)
	{
		fler.addIFLListener(fli, key);
	}


	/**
	 * 기본 1번영역을 Value를 String으로 넘겨준다.<p>
	 * 1) 사용이유<br>
	 * 	Symbol[id] 형태로 디렉토리의 2단계까지만 타고 내려가면 사용할 수 있도록 하기 위해서.<br>
	 * 2) 사용노트<br>
	 * 	Tqmanager, Tqstart등에서 상태 및 정보를 문자열로 표시하여 사용할 수 있다.
	 * @return Value
	 * @param sym Symbol Name(ex. ^DJI)
	 * @param id Data Code
	 */
	public String getDispItemValue(String sym, int id)
	{
		return symber.getDispItemValue(sym, id);
	}

	/**
	 * Quote 와 Index를 Return한다.
	 * @return Value
	 * @param sym Symbol Name(ex. ^DJI)
	 */
	public String getSymbolIList(String sym)
	{
		return symber.getIList(sym);
	}

	/**
	 * Quote Code를 Return한다.
	 * @return Value
	 * @param sym Symbol Name(ex. ^DJI)
	 */
	public String getBaseItem(String sym)
	{
		return symber.getBaseItem(sym);
	}

	/**
	 * International Code를 Return한다.
	 * @return Value
	 * @param sym Symbol Name(ex. ^DJI)
	 */
	public String getBaseCode(String sym)
	{
		return symber.getBaseCode(sym);
	}

	/**
	 * Symbol Group을 Return한다.
	 * @return Value
	 * @param sym Symbol Name(ex. ^DJI)
	 */
	public String getSymGroup(String sym)
	{
		return symber.getSymGroup(sym);
	}

	/**
	 * Full Page를 Return한다.
	 * @return Value
	 * @param sym Symbol Name(ex. ^DJI)
	 */
	public String getFullpage(String sym)
	{
		return symber.getFullpage(sym);
	}

	/**
	 * Decimal Point를 return한다.
	 * @return Value
	 * @param sym Symbol Name(ex. HSI-0508)
	 */
	public int getFraction(String sym)
	{
		return symber.getFraction(sym);
	}

	/**
	 * 증권사 코드를 넣으면 증권사명을  return한다.
	 * @return Value
	 * @param code 증권사 코드
	 * @param locale 'C'이면 중문, 그외는 영문
	 */
	public String getBrokerName(int code, char locale)
	{
		return bker.getBrokerName(code, locale);
	}

	/**
	 * 현재 Symbol을 Symbol파일에서 get한다. (정적요소 제외)
	 * @return Value
	 * @param key Symbol 파일의 key
	 */
	public String[] getLocalSymbolInfo(String key)
	{
		return symlister.getLocalSymbolInfo(key);
	}

	public void startDownloadFile()
	{
		filer.startDownloadFile();
	}


	/**
	 * Offset과 Symbol을 이용해 Value를 return한다.
	 * @param sym Symbol Name(ex. ^HSI, HSI-0508, HSI-MCI0508, 01212)
	 * @param pOffset offset Code(ex. 12 => 012, 11 => 011)
	 * @return offset번째 영역에 대한 value
	 */
	public String getOffsetItemValue(String sym, int pOffset)
	{
		String tmp = "000" + pOffset;
		String offsetConv = "("+tmp.substring(tmp.length()-3);  //0이 3개
		return symber.getOffsetItemValue(sym, offsetConv);
	}




	/////////////////////////////////////////////////////////////////////////////
	//Send Packet
	//
	/////////////////////////////////////////////////////////////////////////////
	private boolean sendEnve(String str)
	{
		if (isend == null || !isend.isSocketReady()) return false;

		byte[] buff = getEnve(seqqer.nextSeq() + str);
		if (buff == null)
			return false;
		else
			return sendEnve(buff);
	}


	/**
	 * Empty or null input is not sent and returns false.
	 */
	private boolean  sendEnve(byte[] buff)
	{
		if (buff == null || buff.length == 0) return false;

		return isend.writeSocket(buff);
	}

	/**
	 * Queues one record in byOut: a 0 separator before every record except the first, then the
	 * one-byte key, then the body. Nothing is framed or sent until packAndSendEnve runs. With
	 * bCheck false the socket state is not looked at.
	 */
	private boolean packEnve(byte key, String body, boolean bCheck)
	{
		if (bCheck) {
			if (isend == null || !isend.isSocketReady()) return false;
		}

		// This is the same lock packAndSendEnve takes, so a record is never split between two
		// frames.
		synchronized(obj) {
			if (byOut.size() > 0)
				byOut.write(0);
			byOut.write(key);
			try {
				byOut.write(body.getBytes());
				return true;
			} catch (Exception e) {
				return false;
			}
		}
	}

	/**
	 * Same as the other packEnve, but the body uses the given charset. An unknown charset returns
	 * false.
	 */
	private boolean packEnve(byte key, String body, String encoding, boolean bCheck)
	{
		if (bCheck) {
			if (isend == null || !isend.isSocketReady()) return false;
		}

		synchronized(obj) {
			if (byOut.size() > 0)
				byOut.write(0);
			byOut.write(key);
			try {
				byOut.write(body.getBytes(encoding));
				return true;
			} catch (Exception e) {
				return false;
			}
		}
	}

	/**
	 * Wraps everything queued into one frame. The buffer is reset before writeSocket, so records
	 * are not kept for another try if the write fails. An empty buffer returns false before isend
	 * is touched, which lets ThreadMgr poll before setISend has been called.
	 */
	public boolean packAndSendEnve()
	{
		synchronized(obj) {
			if (byOut.size() == 0)  return false;

			byte[] buff = getPackEnve(byOut.toByteArray());
			byOut.reset();
			return isend.writeSocket(buff);
		}
	}

	/**
	 * 접속 해제 요청(HDR)을 보낸다.
	 */
	public boolean sendHDR()
	{
		String msg = "HDR";
		msg += "U" + "User has left the current web page which contains this applet. The applet should disconnect now.";
		return packEnve(IRB.RB_HDR, msg, true);
	}



	/**
	 * Login Packet(HNI)을 보낸다.
	 */
	public boolean  sendHNI()
	{
		packEnve(IRB.RB_HNI, getPackHNI(), false);
		packAndSendEnve();
		return true;
	}

	/**
	 * LOR Packet을 보낸다.
	 * @param lor
	 */
	public boolean  sendLOR(String lor)
	{
		packEnve(IRB.RB_LOR, lor, false);
		packAndSendEnve();
		return true;
	}

	public boolean  sendHPG()
	{
		String msg = "";
		return packEnve(IRB.RB_HPG, msg, true);
	}

	/**
	 * A few data codes above 128 map to fixed one-character codes. Any other code above 128 is
	 * refused with false. Codes up to 128 are sent as the char with that value, so 65 goes as "A".
	 */
	public boolean updateDataToHost(String symbol, int dataCode, String value) {
		String dc;

		if(dataCode == 154){
        	dc = "O";
        }
        else if(dataCode == 144){
        	dc = "4";
        }
        else if(dataCode == 145){
        	dc = "5";
        }
        else if(dataCode == 133){
        	dc = "3";
        }
        else if(dataCode == 147){
        	dc = "6";
        }
        else if(dataCode == 148){
        	dc = "E";
        }
        else if(dataCode == 129){
        	dc = "1";
        }
        else if(dataCode == 130){
        	dc = "2";
        }
        else if(dataCode > 128) return false;
        else dc = (char)dataCode + "";

		return packEnve(IRB.RB_IUPU, ider.nextReqID()+symbol + dc + value, true);
	}

	/**
	 * Index 정보를 요청한다.<p>
	 * RARI[new idx][symbol][datacode]
	 * @param sym - Symbol Code(ex. HSI-0409, TXUSD, ^DJI)
	 * @param idc - 요구된 Offset 코드
	 */
	public boolean sendRARIOffset(String sym, String idc)
	{
		String idx = idxer.nextIndex(idc);
		if (idx != null ) {
			// idc has the "(NNN" form. Dropping the '(' and appending "001" turns "(012" into "
			// 012001".
			boolean send = sendRARIOffsetDirect( sym, idx, " "+idc.substring(1)+"001" );
			symber.RARISent(sym, idx, idc);
			return send;
		}
		return false;
	}

	/**
	 * Index 정보를 연속적인지 체크함
	 * @param curIndex - 현재 Index
	 * @param prevIndex - 이전 Index
	 * @return boolean
	 */
	public boolean isNextIndex(String curIndex, String prevIndex) // Int형변환안하면 문자열 그대로 비교해서 안된다
	{
		int curInt, preInt;
		try{
			curInt = Integer.parseInt(curIndex);
			preInt = Integer.parseInt(prevIndex);
		} catch(Exception e) {
			TQMisc.debugEx("TQCaster.isNextIndex() "+curIndex+" "+prevIndex+e.toString());
			return false;
		}

		if(curInt - preInt == 1)
			return true;
		else
			return false;
	}

	/**
	 * RDRI send
	 * @param sym SYmbol
	 * @param index Index
	 * @return boolean
	 */
	public boolean sendRDRI(String sym, int index)
	{
		// The key is the symbol, '|' and the code in decimal. This matches what sendRARI and
		// sendRARIExt record, e.g. "^DJI|65".
		String idx = symber.getIdxBySymOff(sym+"|"+index);
		if (idx != null ) {
			combineRDRI(idx+"|"+sym+"|"+index);
		}

		return true;
	}

	/**
	 * RDRI send
	 * @param sym SYmbol
	 * @param idc Index
	 * @return boolean
	 */
	public boolean sendRDRIOffset(String sym, String idc)
	{
		String idx = symber.getIdxBySymOff(sym+"|"+idc);
		if (idx != null ) {
			combineRDRI(idx+"|"+sym+"|"+idc);
		}
		return true;
	}


	/**
	 * RDRI를 모아두고 50개가 되면 한번에 처리한다.
	 * @param idx idx|sym|offset
	 */
	public void combineRDRI(String idx) {
		listRDRI.add(idx);
		if(listRDRI.size() >= 50) { //numbers of item is 'n'
			//SORT
			sortVecRDRI();
			sendCombineRDRI();
		}
	}


	/**
	 * Orders entries by their first six characters. These are the zero-padded index from
	 * nextIndex, so string order equals numeric order. The swap sort is quadratic, but the list
	 * never holds more than 50 entries.
	 */
	public void sortVecRDRI() {
		int iMin, size;

		size = listRDRI.size();

		//sort
		for (int i = 0; i < size-1; i++) {
			iMin = i + 1;
			for (int j = iMin; j < size; j++) {
				String strMin = listRDRI.get(i);
				String str = listRDRI.get(j);
				if (str.substring(0, 6).compareTo(strMin.substring(0, 6)) < 0){
					listRDRI.set(i, str);
					listRDRI.set(j, strMin);
				}

			}
		}
	}


	/**
	 * For each entry, removes the index and sym|code mappings and returns the index to IndexMgr.
	 * The list is emptied afterwards.
	 */
	public void sendCombineRDRI() {
		String nextIdx = "";
		boolean first = true;
		int size = listRDRI.size();

		for (int i = 0; i < size; i++) {

			// info[0] is the index, info[1] the symbol and info[2] the code, in the order
			// combineRDRI built them.
			String[] info = TQMisc.extract(listRDRI.get(i), "|");

			sendRDRIDirect(info[1], info[0], info[2]);
			symber.RDRISent(info[1], info[0], info[2]);
			idxer.freeIndex(info[0]);

			if (first) {
				first = false;
			}
			if (!nextIdx.equals("")) {
				isNextIndex(info[0], nextIdx);
			}

			nextIdx = info[0];
		}

		listRDRI.clear();
	}


	/**
	 * Index 정보를 요청한다.<p>
	 * RARI[new idx][symbol][datacode]
	 * @param sym - Symbol Code(ex. HSI-0409, TXUSD, ^DJI)
	 * @param dc - 요구된 Data Code
	 */
	public boolean sendRARI(String sym, int dc)
	{
		String dcc = "" + (char)dc;
		String idx = idxer.nextIndex("" + dc);
		if (idx != null ) {
			boolean send = sendRARIDirect( sym, idx, dcc );
			symber.RARISent(sym, idx, "" + dc);
			return send;
		}
		return false;
	}

	/**
	 * Index 정보를 요청한다.<p>
	 * @param sym - Symbol Code(ex. HSI-0409, TXUSD, ^DJI)
	 * @param idx - 요청할 Index
	 * @param dc - 요구된 Data Code
	 */
	public boolean sendRARIDirect(String sym, String idx, String dc )
	{
		// The symbol is space-padded or cut to exactly 10 characters.
		sym += "          ";
		sym = sym.substring(0,10);
		return packEnve(IRB.RB_RARi, ider.nextReqID() +idx + sym + dc, true );
	}

	/**
	 * Index 정보를 요청한다.<p>
	 * RARI[new idx][symbol][datacode]
	 * @param sym - Symbol Code(ex. HSI-0409, TXUSD, ^DJI)
	 * @param dc - 요구된 Data Code
	 */
	public boolean sendRARIExt(String sym, int dc)
	{
		String dcc = "" + dc ;
		String idx = idxer.nextIndex(dcc);
		if (idx != null ) {
			boolean send = sendRARIExtDirect( sym, idx, dcc );
			symber.RARISent(sym, idx, dcc);
			return send;
		}
		return false;
	}


	/**
	 * Index 정보를 요청한다.<p>
	 * Symbol이 10자를 넘으면 20자 형식으로 보낸다.
	 * @param sym - Symbol Code(ex. HSI-0409, TXUSD, ^DJI)
	 * @param idx - 요청할 Index
	 * @param dc - 요구된 Data Code
	 */
	public boolean sendRARIExtDirect(String sym, String idx, String dc )
	{
		// Symbols of up to 10 characters use key 3 and a 10-character field. Longer ones use key
		// 33 and a 20-character field, cutting anything past 20. The data code is sent as decimal
		// text.
		if (sym.length() <= 10) {
			sym += "          ";
			sym = sym.substring(0,10);
			return packEnve(IRB.RB_RARx, ider.nextReqID() +idx + sym + dc, true );
		}
		else {
			sym += "                    ";
			sym = sym.substring(0,20);
			return packEnve(IRB.RB_RARX, ider.nextReqID() +idx + sym + dc, true );
		}

	}


	/**
	 * Offset정보를 요청한다.<p>
	 * Symbol의 Base Item 앞에 '#'을 붙여 10자로 보낸다.<p>
	 * @param sym - Symbol Code
	 * @param idx - 요청할 Index
	 * @param dc - 요구된 Data Code
	 */
	public boolean sendRARIOffsetDirect(String sym, String idx, String dc)
	{
		// The base item is right-aligned into 9 characters and prefixed with '#', giving a
		// 10-character field. A base item longer than 9 keeps only its last 9 characters.
		sym = "          " + getBaseItem(sym);
		sym = "#" + sym.substring(sym.length()-9);       // new casting ( 길이 = 10)
		return packEnve(IRB.RB_RARi, ider.nextReqID() + idx + sym + dc, true);
	}

	/**
	 * Index 해제를 요청한다.<p>
	 * @param sym - Symbol Code(ex. HSI-0409, TXUSD, ^DJI)
	 * @param idx - 해제할 Index
	 * @param dc - Data Code
	 */
	public boolean sendRDRIDirect(String sym, String idx, String dc)
	{
		return packEnve(IRB.RB_RDRi, ider.nextReqID() +idx + dc, true);
	}

	/**
	 * 회사에 대한 요청을 보낸다.<p>
	 * RQRC[req id][symbol]
	 * @param sym - 심볼이름
	 */
	private boolean sendRQRC(String sym)
	{
		return sendRQRCDirect(sym);
	}

	/**
	 * 회사에 대한 요청을 보낸다.<p>
	 * RQRC[req id][symbol]
	 * @param sym - 심볼이름
	 */
	private boolean sendRQRCDirect(String sym)
	{
		String reqid = ider.nextReqID();
		cper.tblID.put(reqid, sym);
		idmaper.addIDMap(reqid, "C", sym, "");
		return packEnve(IRB.RB_RQRC, reqid +sym, true);
	}

	/**
	 * FutureList에 대한 요청을 보낸다.<p>
	 * RQRL[req id][key]
	 * @param sym - 심볼이름
	 */
	private boolean sendRQRL(String sym)
	{
		return sendRQRLDirect(sym);
	}

	/**
	 * FutureList에 대한 요청을 보낸다.<p>
	 * RQRL[req id][key]
	 * @param sym - 심볼이름
	 */
	private boolean sendRQRLDirect(String sym)
	{
		String reqid = ider.nextReqID();
		fler.tblID.put(reqid, sym);
		idmaper.addIDMap(reqid, "FL", sym, "");
		return packEnve(IRB.RB_RQRL, reqid +sym, true);
	}

	/**
	 * 정적인 Symbol정보를 요청한다.<p>
	 * RQRF[req id][Symbol Code]
	 * @param sym - 심볼이름
	 */
	public boolean sendRQRF(String sym)
	{
		//already sent or in process
		if (symber.isRQRFSent(sym))	return true;

		boolean send = sendRQRFDirect(sym);
		symber.RQRFSent(sym);
		return send;
	}

	/**
	 * 정적인 Symbol정보를 요청한다.<p>
	 * @param sym - 심볼이름
	 */
	public boolean sendRQRFDirect(String sym)
	{
		// Uses the same 10/20-character split as sendRARIExtDirect, with keys 10 and 34. The
		// request is recorded in IDMap as "Symbol", which IDMap.receiveHKK removes without
		// forwarding.
		if (sym.length() <= 10) {
			String reqid = ider.nextReqID();
			idmaper.addIDMap(reqid, "Symbol", sym, "");

			sym += "          ";
			sym = sym.substring(0, 10);
			return packEnve(IRB.RB_RQRF, reqid + sym, true);
		}
		else {
			String reqid = ider.nextReqID();
			idmaper.addIDMap(reqid, "Symbol", sym, "");

			sym += "                    ";                // 20 char
			sym = sym.substring(0, 20);
			return packEnve(IRB.RB_RQRs, reqid + sym, true);
		}


	}

	/**
	 * History 정보를 요청한다.<p>
	 * @param query - DR로 시작하는 요청 문자열
	 */
	public boolean sendRQRH(String query)
	{
		return sendRQRHDirect(query);
	}

	/**
	 * History 정보를 요청한다.<p>
	 * @param query - DR로 시작하는 요청 문자열
	 */
	private boolean sendRQRHDirect(String query)
	{

		return packEnve(IRB.RB_RQRH, ider.nextReqID() + query, true);

	}

	/**
	 * NEWS
	 * News Headline 정보를 요청한다.<p>
	 * @param dateTime - 기준 시각
	 * @param locale - 'E' 또는 'C'
	 */
	private boolean sendRQRRDirect(long dateTime, char locale)
	{
		String reqid = ider.nextReqID();
		// The request is the req id, the time padded or cut to 10 characters, the locale char,
		// then "G000". Req id "  12", time 1234567 and locale E give "  121234567   EG000".
		String query = reqid +(dateTime+"           ").substring(0, 10) +locale;

		// Recorded as "N" with the locale, so a refusal reaches NewsMgr.receiveHKK for the right
		// listener table.
		idmaper.addIDMap(reqid, "N", "" + locale, "");
		query += "G000";   //langage code + 0+Page No.(000)

		return packEnve(IRB.RB_RQRR, query, true);
	}
	/**
	 * News Story를 요청한다.<p>
	 * RQRM[req id][story id]
	 */
	private boolean sendRQRMDirect(String storyid)
	{
		return packEnve(IRB.RB_RQRM, ider.nextReqID() +storyid, true);
	}

	private boolean sendRARNDirect(String querytype) {
		return packEnve(IRB.RB_RARN, ider.nextReqID() + "001" + querytype + "000", true);
	}

	public void setISend(ISend isend)
	{
		this.isend = isend;
	}

	/**
	 * 시간을 Timer Listener들에게 날려준다.
	 * @param str 시간 문자열
	 */
	private void updateTime(String str)
	{
		//Timer Listener
		for (int i = 0; i < listRBTimer.size(); i++) {
			IDUPListener idp = listRBTimer.get(i);
			if (idp != null) idp.valueUpdated(1, 1, str, true, "Time", "128");
		}
	}

	public void setIParse(IParse iparse) {
		this.iparse = iparse;
	}

	/**
	 * TQSymbol
	 * Unregisters a Subject listener <p>
	 * @param connMode 범위를 나타내는 값
	 * @param row field 나타내는 Byte Code
	 * @param idp DUP의 상대위치
	 * @param sym Symbol이름(HSI, HSI-MCI0405, ^HSI, HSI-0405)
	 */
	public void removeIDUPListenerUnify(int connMode, int row, IDUPListener idl, String sym, int idp)
	{
		// Pairs with addIDUPListener, which registered idp in plain decimal.
		TQSymbol obj = symber.getObjByName(sym);
		if (obj != null )
			obj.removeIDUPListener(connMode, row, idl, idp+"");
	}

	/**
	 * TQSymbol
	 * Unregisters a Subject listener <p>
	 * @param connMode 범위를 나타내는 값
	 * @param row field 나타내는 Byte Code
	 * @param idp Offset순번
	 * @param sym Symbol이름(HSI, HSI-MCI0405, ^HSI, HSI-0405)
	 */
	public void removeIDUPListener(int connMode, int row, IDUPListener idl, String sym, int idp)
	{
		// Pairs with addIDUPListenerOffset, which registered the "(NNN" form.
		String tmp = "000" + idp;
		String offsetConv = "("+tmp.substring(tmp.length()-3);  //0이 3개
		TQSymbol obj = symber.getObjByName(sym);
		if (obj != null )
			obj.removeIDUPListener(connMode, row, idl, offsetConv);
	}
	/**
  	 * TQNews
  	 */
	public void removeINewsListener(INewsListener inli, char locale)
	{
		newser.removeINewsListener(inli, locale);
	}
	/**
  	 * TQNews
  	 */
	public void removeINewsStoryListener(INewsListener inli, String id)
	{
		newser.removeINewsStoryListener(inli, id);
	}

	/**
	 * Sequence Number Manager
	 * 보내고자 하는 Packet에 대해 순차적으로 Sequence Number을 발급하는 Class이다.
	 */
	private class SeqMgr
	{
		private final int SEQ_MAX = 9999;
		private final int PAK_SEQ_MAX = 65535;
		private short seq;
		private Object locker;


		public SeqMgr()
		{
			seq = -1;
			locker = new Object();
		}
		/**
		 * Seq Number를 차례로 발급하는 Method이다.
		 * @return 차례로 발급되는 Seq Number
		 */
		public String nextSeq()
		{
			synchronized(locker) {
				if (++seq > SEQ_MAX)    seq = 1;

				String tmp = "0000"+ seq;
				return tmp.substring(tmp.length()-4);
			}
		}

		/**
		 * packet sequence no
		 * @return 차례로 발급되는 Seq Number
		 */
		public short nextPackSeq()
		{
			synchronized(locker) {
				if (++seq > PAK_SEQ_MAX)    seq = 1;

				return seq;
			}
		}


		public void clearUp()
		{
			seq = -1;
		}
	}


	/**
	 * ID Manager
	 * 각 Packet에 붙는 ID와 Request ID를 발급한다.
	 */
	private class IDMgr implements IConnListener
	{
		private final int MAX = 9999;
		private int pointer;
		private Object locker;
		private byte c1, c2;


		/**
		 * Constructor
		 */
		public IDMgr()
		{
			pointer = -1;
			locker = new Object();
			c1 = 'A'; c2 = 'A'-1;
		}

		/**
		 * Yields two letters AA, AB ... AZ, BA ... ZZ, then back to AA. c2 starts one below 'A',
		 * so the first call returns AA.
		 */
		public String nextID()
		{
			synchronized (locker) {
				if (++c2 > 'Z')
				{
					c2='A';
					c1++;
				}
				if (c1 > 'Z')    c1='A';

				return "" + (char) c1 + (char) c2;
			}
		}


		/**
		 * Request ID를 차례로 발급하는 Method이다.
		 * @return 차례로 발급되는 Reuest ID Number
		 */
		public String nextReqID()
		{
			synchronized(locker) {
				if (++pointer > MAX)    pointer = 0;

				String tmp = "    "+ pointer;
				return tmp.substring(tmp.length()-4);
			}
		}

		/**
		 * ID 상태 초기화
		 */
		public void clearUp()
		{
			c1 = 'A'; c2 = 'A'-1;
			pointer = -1;
		}


		/**
		 * Connection 정보를 보고받는 Function
		 */
		public void IOStarted()
		{
			clearUp();
			seqqer.clearUp();
			idmaper.clearUp();
			idxer.clearUp();   //index manager
			symber.clearUp();  //symbol manager
			hder.clearUp();    //history manager

		}
		/**
		 * Connection 정보를 보고받는 Function
		 */
		public void connBroken()
		{
			clearUp();
			seqqer.clearUp();
			idmaper.clearUp();
			idxer.clearUp();   //index manager
			symber.clearUp();  //symbol manager
			hder.clearUp();    //history manager
		}
		/**
		 * Connection 정보를 보고받는 Function
		 */
		public void connFailed() {
		}
		/**
		 * Connection 정보를 보고받는 Function
		 */
		public void connSuccessed() {
		}
		/**
		 * Connection 정보를 보고받는 Function
		 */
		public void logonFailed() {
		}

		/**
		 * Connection 정보를 보고받는 Function
		 */
		public void doubleLogon() {
		}

	}

	/**
	 * Background flusher. Its thread starts in the constructor, so it runs from the moment
	 * TQCaster is built until destroy sets bExit.
	 */
	private class ThreadMgr implements Runnable{
		private int counter = 1;
		private volatile boolean bExit = false;
		private Thread que = new Thread(this);

		public ThreadMgr()
		{
			que.start();
		}

		public void destroy() {
			bExit = true;
		}

		public void run()
		{
			while(!bExit) {
				//약 0.2초마다 또는 300 byte 이상 쌓이면 Send
				if (++counter >= 5 || byOut.size() >= 300) {
					counter = 1;
					packAndSendEnve();
				}


				TQMisc.faint(50);
			}
		}
	}

	/**
	 * Index Manager
	 * RQxx Request시 필요한 Index를 발급, 해제하는 Class이다.
	 * 1) 사용이유<br>
	 * 받아들인 정보를 Index로 등록된 대상체로 전송
	 * 2) 사용노트<br>
	 * Socket 해제시 Reset<br>
	 */
	private class IndexMgr
	{
		private final int MIN = 0;
		private final int MAX = 9999;
		private int Upper = 1000;
		private String[] idx = new String[MAX+1];
		private int freeCount;
		private int pointer;
		private Object locker;

		/**
		 * Constructor
		 */
		public IndexMgr()
		{
			for(int i=MIN;i<=MAX;i++)     idx[i]=null;
			freeCount = Upper +1;
			pointer = MIN;
			locker = new Object();
		}

		/**
		 * Index table clear
		 */
		public void clearUp()
		{
			Upper = 1000;
			freeCount = Upper +1;
			pointer = MIN;
			for(int i=MIN;i<=MAX;i++)      idx[i]=null;
		}
		/**
		 * A non-numeric index gives null.
		 */
		private String getItem(String strIdx)
		{
			try {
				int i = Integer.parseInt(strIdx);
				return idx[i];
			} catch ( NumberFormatException e ) {
				return null;
			}
		}

		/**
		 * Index를 나타내는 String을 넣으면 Index를 버린다
		 * @param strIdx
		 * @return
		 */
		public boolean freeIndex(String strIdx)
		{
			synchronized(locker) {
				try {
					int i = Integer.parseInt(strIdx);
					if (idx[i] != null) {
						idx[i] = null;
						freeCount++;
					}
				} catch ( Exception e ) {
					return false;
				}
			}
			return true;
		}


		// 빈 Index를 찾아 value를 넣고 6자리 Index 문자열을 return한다.
		public String nextIndex(String value)
		{
			int i;

			if(freeCount <= 0){
				TQMisc.debugEx("* TQCaster: RARI index full!");
				return null;
			} else {
				synchronized(locker) {
					// pointer wraps to 0 once it passes Upper, so the search starts again from the
					// bottom of the range.
					if (pointer > Upper)    pointer = MIN;

					// Below 200 free slots the symbols are first asked to drop unused items. If
					// the count is still under 200, the usable range grows by 200 slots.
					if(freeCount < 200) {
						symber.clearUnuseItem();
					}

					// 여유 Index가 부족하면 범위를 200 늘린다
					if (freeCount < 200) {
						Upper += 200;
						freeCount += 200;
					}

					//Finding Empty Index
					while( idx[pointer] != null )  pointer++;
					idx[pointer] = value;
					freeCount--;
					i = pointer;

				}// end of synchronied()
			}

			String tmp = "00000"+i;
			return tmp.substring(tmp.length()-6);
		}

		private void destroy()
		{ }
	}

	/**
	 * Symbol Manager
	 * RQxx Request시 필요한 Symbol의 기본정보 및
	 * 라인데이터를 관리하는 Class이다.
	 * 1) 사용노트<br>
	 * Index - Symbol, Symbol|Offset - Index, Symbol - TQSymbol table을 관리한다.<br>
	 * Symbol 등록요청시 서버로부터 정보 수신하고 대기중인 Listener에 결과를 알린다.<br>
	 */
	private class SymbolMgr
	{
		private final int SYMBOL_TABLE_SIZE = 50;
		private final int INDEX_PER_SYMBOL = 10;
		//Symbol
		private Hashtable tIdxName;
		private Hashtable tOffIdx;
		private Hashtable tNameObj;
		private Hashtable tNames;  // RQRF Sent flag table
		private Hashtable tWat;


		/**
		 * Constructor
		 */
		public SymbolMgr()
		{
 			tIdxName = new Hashtable(SYMBOL_TABLE_SIZE*INDEX_PER_SYMBOL);
			tOffIdx = new Hashtable(SYMBOL_TABLE_SIZE*INDEX_PER_SYMBOL);
			tNameObj = new Hashtable(SYMBOL_TABLE_SIZE);
 			tNames = new Hashtable(SYMBOL_TABLE_SIZE);
 			tWat = new Hashtable(SYMBOL_TABLE_SIZE);
		}
		private void destroy()
		{
			tNames.clear();
			tIdxName.clear();
			tOffIdx.clear();
			tWat.clear();
			Enumeration e = tNameObj.elements();
			while (e.hasMoreElements())    ((TQSymbol)e.nextElement()).destroy();
			tNameObj.clear();

		}
		/**
		 * Connection Close시 Index-Name, Symbol-Name table clear
		 */
		private void clearUp()
		{
			try{
				tNames.clear();
				tIdxName.clear();
				tOffIdx.clear();
				tWat.clear();

				TQSymbol sym;
				Enumeration e = tNameObj.elements();
				while (e.hasMoreElements()) {
					sym = (TQSymbol)e.nextElement();
					tNameObj.remove(sym.getSym());
					sym.clearUp();
				}
			}catch(Exception e) {
				TQMisc.debugEx("SymbolMgr.clearUp "+e.toString());
			}

		}

		private TQSymbol getObjByIdx(String idx)
		{
			Object sym = tIdxName.get(idx);
			if (sym == null)
				return null;
			else
				return getObjByName( (String)sym );
		}


		private TQSymbol getObjByName(String sym)
		{
			Object temp = tNameObj.get(sym);
			return (TQSymbol) temp;
		}
		private String getIdxBySymOff(String symoff)
		{
			Object idx = tOffIdx.get(symoff);
			return (String) idx;
		}

		public boolean isRQRFSent(String sym) { return tNames.containsKey(sym); }

		private void RARISent(String sym, String idx)
		{
			tIdxName.put(idx, sym);

		}
		private void RARISent(String sym, String idx, String symflag)
		{
			tIdxName.put(idx, sym);
			tOffIdx.put(sym+"|"+symflag, idx);
		}

		private void RDRISent(String sym, String idx, String symflag)
		{
			tIdxName.remove(idx);
			tOffIdx.remove(sym+"|"+symflag);
		}

		/**
		 * Symbol 정보로 TQSymbol을 만들어 저장하고
		 * 대기중인 Listener에 성공을 알린다.
		 */
		private void receiveDQRF(String sym, String symDesc, String fullPage, String baseCode,
								 String iEx, String groupHeader, String offset, String dc,
								 String tz, String offsetListInfo, String symGroup)
		{
			// An existing TQSymbol is kept, so a repeated reply only notifies waiting listeners.
			TQSymbol obj =(TQSymbol) tNameObj.get(sym);

			if(obj==null) {
				obj = new TQSymbol(icast, sym, symDesc, fullPage, baseCode, iEx, groupHeader, offset,
									dc, tz, offsetListInfo, symGroup);
				tNameObj.put(sym, obj);
			}

			//notify pending request
			Hashtable h = (Hashtable) tWat.get(sym.trim());
			if(h!=null) {
				Enumeration e = h.keys();
				while (e.hasMoreElements()) {
					Integer key = (Integer)e.nextElement();
					ISymbolListener isl = (ISymbolListener) h.get(key);
					isl.onSymbolSuccess(key.intValue(), sym);
				}
				tWat.remove(sym.trim());
			}
		}


		private void receiveSymHKK(String sym, String cause) {
			// A failure is cached as TQSymbol(sym, cause). Later requestSymbol calls are answered
			// from the cache without resending until clearUp.
			TQSymbol obj =(TQSymbol) tNameObj.get(sym);
			if(obj==null) {
				obj = new TQSymbol(sym, cause);
				tNameObj.put(sym, obj);
			}

			//notify pending request
			Hashtable h = (Hashtable) tWat.get(sym.trim());
			if(h!=null) {
				Enumeration e = h.keys();
				while (e.hasMoreElements()) {
					Integer key = (Integer)e.nextElement();
					ISymbolListener isl = (ISymbolListener) h.get(key);
					isl.onSymbolFail(key.intValue(), sym, cause);
				}
				tWat.remove(sym.trim());
			}
		}



		private void RQRFSent(String sym)
		{
			tNames.put(sym, "");
		}


		/**
		 * Symbol의 Item Value를 return한다.
		 * Symbol이 없으면 정보를 요청하고 null을 return한다.
		 * @param sym - Symbol Code(ex. HSI-0409, TXUSD, ^DJI)
		 * @param key 요구된 Data Code
		 */
		private String getDispItemValue(String sym, int key)
		{
			String rtns;
			TQSymbol obj = getObjByName(sym);
			if (obj == null) {
				//Request Data
				sendRQRF(sym);
				return null;

			} else {
				rtns = obj.getDispItemValue(key);
				return rtns;
			}

		}
		private int getFraction(String sym)
		{
			TQSymbol obj = getObjByName(sym);
			if (obj == null) {
				//Request Data
				sendRQRF(sym);
				return -1;
			}
			return obj.getFraction();
		}

		private String getIList(String sym)
		{
			TQSymbol obj = getObjByName(sym);
			if (obj == null) {
				//Request Data
				sendRQRF(sym);
				return null;
			}
			return obj.getIList();
		}

		private String getBaseItem(String sym)
		{
			TQSymbol obj = getObjByName(sym);
			if (obj == null) {
				//Request Data
				sendRQRF(sym);
				return null;
			}
			return obj.getBaseItem();
		}
		private String getBaseCode(String sym)
		{
			TQSymbol obj = getObjByName(sym);
			if (obj == null) {
				//Request Data
				sendRQRF(sym);
				return null;
			}
			return obj.getBaseCode();
		}
		private String getFullpage(String sym)
		{
			TQSymbol obj = getObjByName(sym);
			if (obj == null) {
				//Request Data
				sendRQRF(sym);
				return null;
			}
			return obj.getFullpage();
		}

		private String getSymGroup(String sym)
		{
			TQSymbol obj = getObjByName(sym);
			if (obj == null) {
				//Request Data
				sendRQRF(sym);
				return null;
			}
			return obj.getSymGroup();
		}

		/**
		 * Symbol의 Offset Value를 return한다.
		 * Symbol이 없으면 정보를 요청하고 null을 return한다.
		 * @param sym - Symbol Code(ex. HSI-0409, TXUSD, ^DJI)
		 * @param key DUP Response에 대한 Offset Code
		 */
		private String getOffsetItemValue(String sym, String key)
		{
			TQSymbol obj = getObjByName(sym);
			if (obj == null) {
				//Request Data
				sendRQRF(sym);
				return null;
			} else{
				return obj.getOffsetItemValue(key);
			}

		}



		/**
		 * Symbol 정보를 요청한다.
		 * 이미 있으면 바로 Listener에 결과를 알리고,
		 * 없으면 Listener를 대기 table에 넣고 RQRF를 보낸다.
		 * @param connMode Listener 구분 key
		 * @param isli 결과를 받을 Listener
		 * @param sym - Symbol Code(ex. HSI-0409, TXUSD, ^DJI)
		 */
		public void requestSymbol(int connMode, ISymbolListener isli, String sym)
		{

			TQSymbol obj = (TQSymbol)tNameObj.get(sym);
			if (obj == null) {
				//pool pending request
				//receiveDQRF() downloading
				Hashtable h = (Hashtable) tWat.get(sym);
				if(h==null) {
					h = new Hashtable(3);
					h.put(new Integer(connMode), isli);
					tWat.put(sym, h);
				} else {
					h.put(new Integer(connMode), isli);
					tWat.put(sym, h);
				}
				//Request Data
				sendRQRF(sym);
			} else {
				if(obj.isAvailable())
					isli.onSymbolSuccess(connMode, sym);
				else
					isli.onSymbolFail(connMode, sym, obj.getCause());

			}
		}

		/**
		 * 사용하지 않는 아이템들 clear
		 */
		public void clearUnuseItem()
		{
			Enumeration e = tNameObj.elements();
			while (e.hasMoreElements()) ((TQSymbol)e.nextElement()).clearUnuseItem();
		}
	}

	/**
	 * Bloker Manager
	 * 증권사명을 저장하고 있는 Hashtable
	 */
	private class BrokerMgr
	{
		//Broker Table
		private Hashtable tbl = new Hashtable(800);
		private Hashtable tblC = new Hashtable(800);

		/**
		 * Constructor
		 */
		public BrokerMgr() {

			this.readBrokerFile();
		}

		/**
		 * 'C' selects the Chinese table and any other locale the English one. An unknown code
		 * gives null.
		 */
		public String getBrokerName(int code, char locale) {
			Integer key = new Integer(code);
			Object temp;
			if (locale == 'C') {
				temp = tblC.get(key);
			}
			else {
				temp = tbl.get(key);
			}

			return (String) temp;
		}

		/**
		 * broker_e.txt goes to the English table and any other name to the Chinese one. Entries
		 * are written over the asset data: existing codes are overwritten and nothing is cleared.
		 */
		private void readBrokerFile2(String filename) {

			InputStream is;
			try {
				String msg = TQApp.getContext().getFilesDir() + "/" + filename;

				File file = new File(msg);
				is = new FileInputStream(file);

				if (filename.equals("broker_e.txt"))
					loadBroker(tbl, is);
				else //broker_c.txt
					loadBroker(tblC, is);

				is.close();

			} catch (Exception e) {
				TQMisc.debugEx("BrokerMgr.readBrokerFile2:"+e.getMessage());
			}
		}
		/**
		 * Runs from the constructor using the bundled assets, so names can be looked up before any
		 * download finishes.
		 */
		private void readBrokerFile() {
			InputStream is1, is2;
			try {
				is1 = TQApp.getContext().getResources().getAssets().open("broker_e.txt");
				is2 = TQApp.getContext().getResources().getAssets().open("broker_c.txt");

				loadBroker(tbl, is1);
				loadBroker(tblC, is2);

				is1.close();
				is2.close();

			} catch (Exception e) {
				TQMisc.debugEx("BrokerMgr.readBrokerFile:"+e.getMessage());
			}
		}

		/**
		 * The whole stream is read and decoded as Big5. Each CRLF-terminated line has fixed
		 * columns: a code in characters 0-7, a second code in 9-16, and the name from 18. Reading
		 * stops at the first empty line, and a last line without CRLF is ignored. Both code
		 * columns go into the same table. A malformed line ends the load and keeps the entries
		 * read so far.
		 */
		private void loadBroker(Hashtable t, InputStream is)
		{
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];

				int len;
				while ((len = is.read(buf)) != -1)
					baos.write(buf, 0, len);

				String osCon = new String(baos.toString("Big5"));
				baos.close();
				is.close();

				int f = 0;
				int e = osCon.indexOf("\r\n");
				// 빈 줄을 만나면 읽기를 끝낸다
				while (e != -1 && e != f) {
					String line = osCon.substring(f, e);

					String bifCode = line.substring(0, 8).trim();
					String chfCode = line.substring(9, 17).trim();
					String name = line.substring(18).trim();

					if(!bifCode.equals("")) {
						int iBif = bifCode.indexOf("/");
						if (iBif == -1) {
							t.put(new Integer(bifCode), name);
						}
						else {
							//범위 표기: 0100/9 => 100 ~ 109
							int count = bifCode.length() - iBif -1;
							int n = Integer.parseInt( bifCode.substring(0, iBif ) );
							int end = Integer.parseInt( bifCode.substring(0, iBif-count )
													   +bifCode.substring(iBif+1, iBif+count+1) );
							for( ; n<=end; n++)
							t.put( new Integer(n), name ) ;

						}
					}

					if(!chfCode.equals("")) {
						int iChf = chfCode.indexOf("/");
						if (iChf == -1) {
							t.put(new Integer(chfCode), name);
						}
						else {
							int count = chfCode.length() - iChf -1;
							int n = Integer.parseInt( chfCode.substring(0, iChf ) );
							int end = Integer.parseInt( chfCode.substring(0, iChf-count )
													   +chfCode.substring(iChf+1, iChf+count+1) );
							for( ; n<=end; n++)
							t.put( new Integer(n), name ) ;
						}
					}

					f = e +2;  // '\r\n' skip
					e = osCon.indexOf("\r\n", f);

				}//end of while

			} catch (Exception e) {
				TQMisc.debugEx("BrokerMgr.loadBroker:"+e.toString());
			}
		}

		private void destroy()
		{
			tbl.clear();
			tblC.clear();
		}

	}


	private class FileMgr
	{
		Hashtable tblName = new Hashtable(5);
		Hashtable tblID = new Hashtable(5);
		Hashtable tblBuf = new Hashtable(5);
		Vector vFile = new Vector(5, 5);
		long counter = 0;

		public FileMgr()
		{	}


		public void startDownloadFile()
		{
			sendRFV("newsgroupname.txt");
			sendRFV("broker_c.txt");
			sendRFV("broker_e.txt");
			sendRFV("tqsymbols.hkse");
			sendRFV("tqsymbols.indices");
			sendRFV("tqsymbols.hkfe");
			sendRFV("tqsymbols.forex");
			sendRFV("tqsymbols.menu");

		}

		private boolean sendRFV(String filename)
		{	return sendRFVDirect(filename);
		}

		private boolean sendRFVDirect(String filename)
		{
			String msg = ider.nextReqID() + filename;
			return packEnve(IRB.RB_RFV, msg, true);
		}
		private boolean sendRDL(String filename)
		{
			String msg = ider.nextReqID() + "         0" + filename;
			return packEnve(IRB.RB_RDL, msg, true);
		}


		// sendRFV 응답 : last update time, filesize, filename
		public void receiveDFV(long lastuptime, long size, String filename)
		{
			String pathName = TQApp.getContext().getFilesDir() + "/"+filename;
			File file = new File(pathName);

			// lastModified is 0 for a missing file, so a missing file is always downloaded. It is
			// in milliseconds, hence the /1000 against lastuptime in seconds.
			long lsymmodtime = file.lastModified();

			if (filename.equals("tqsymbols.hkse")) {
				// tqsymbols.hkse is fetched again only when the local copy is more than 7 days
				// (604800 s) older than the server time. Other files are fetched whenever they are
				// older at all.
				if (lsymmodtime/1000 < lastuptime-60*60*24*7) {  // 7days update
					sendRDL(filename);
					tblName.put(filename, new Long(size));
				} else
					symlister.readSYMFile(filename);
			}
			else

				if (lsymmodtime/1000 < lastuptime) {
					sendRDL(filename);
					tblName.put(filename, new Long(size));
				}
				else {
					if( filename.indexOf("broker")>-1 )
						bker.readBrokerFile2(filename);
					else if( filename.indexOf("symbols.")>-1 )
						symlister.readSYMFile(filename);

				}

		}

		public void receiveBOD(String requestid, String filename)
		{
			tblID.put(requestid, filename);
		}

		// 받은 파일 조각을 이어 붙인다
		public void receiveDDT(String requestid, byte[] body)
		{
			byte[] concat = (byte[]) tblBuf.get(requestid);

			if (concat != null) {
				byte[] dest = new byte[concat.length + body.length];
				System.arraycopy(concat, 0, dest, 0, concat.length);
				System.arraycopy(body, 0, dest, concat.length, body.length);

				tblBuf.put(requestid, dest);
			} else
				tblBuf.put(requestid, body);
		}

		public void receiveEOD(String requestid)
		{
			try{
				// All three entries are removed first, so the request id is finished whether or
				// not the file is written.
				byte[] buf = (byte[]) tblBuf.remove(requestid);
				String filename = (String) tblID.remove(requestid);
				Long size = (Long) tblName.remove(filename);

				if (buf != null && filename != null) {
					// When the expected size is known, the data must match it exactly. Otherwise
					// the file is requested again.
					if ((filename == null) || (size == null) || (buf.length == size.longValue())) {
						String filepath = TQApp.getContext().getFilesDir() + "/";
						File baseDir = new File(filepath);
						File newFile = new File(baseDir, filename);
						String basePath = baseDir.getCanonicalPath() + File.separator;
						// The canonical path must stay under the files directory. A name such as
						// "../x" is refused and nothing is written.
						if (!newFile.getCanonicalPath().startsWith(basePath)) {
							TQMisc.debugEx("Invalid file name in downloading " + filename);
							return;
						}
						newFile.createNewFile();
						FileOutputStream os = new FileOutputStream(newFile);
						os.write(buf);
						os.close();
						if( filename.indexOf("broker")>-1 )
							bker.readBrokerFile2(filename);
						else if( filename.indexOf("symbols.")>-1 )
							symlister.readSYMFile(filename);


					} else {
						sendRDL(filename);
						TQMisc.debugEx("Bad file length in downloading " + filename);
					}

				}// end if
			}catch(Exception e) {
				TQMisc.debugEx("FileMgr.receiveEOD():"+e.toString());
			}

		}

		private void destroy()
		{
			tblID.clear();
			tblBuf.clear();
		}

	}


	/**
	 * Local Symbol 파일 정보를 관리한다.
	 */
    private class SymListMgr
    {

		private Hashtable tbl = new Hashtable(6000);
		private Hashtable twat = new Hashtable(10);
		private Hashtable tNF = new Hashtable(10);

		public SymListMgr()
		{ }

        /**
         * Symbol 정보를 리턴하는 함수
         * @param ucid Symbol key
         */
		public String[] getLocalSymbolInfo(String ucid) {

			return (String[])tbl.get(ucid);
		}

        /**
         * Local에 저장된 Symbol file을 읽는 함수
         * @param filename file name
         */
		private void readSYMFile(String filename) {
			InputStream is;

			try {
				String msg = TQApp.getContext().getFilesDir() + "/"+filename;

				File file = new File(msg);
				is = new FileInputStream(file);

				if( filename.equals("tqsymbols.hkse"))
					readHKSESymbol(tbl, is);

				is.close();
			} catch (Exception e) {
				TQMisc.debugEx("SymbolMgr.readFile:" + e.getMessage());
			}
		}

        /**
         * HKSE Symbol 정보를 읽어 table에 넣는 함수
         * @param table Hashtable
         * @param is InputStream
         */
		@SuppressWarnings("unchecked")
		private void readHKSESymbol(Hashtable table, InputStream is) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];

				int len;
				while ((len = is.read(buf)) != -1)
					baos.write(buf, 0, len);

				String symbolStr = new String(baos.toString("Big5"));
				baos.close();
				is.close();

				int s = 0;
				int e = symbolStr.indexOf("\r\n");

				String fpg = "HKEXS.FPG";
				while (e != -1) {
					String line = symbolStr.substring(s, e);

					// '#' lines are skipped.
					if (line.startsWith("#")) {
						s = e+2;
						e = symbolStr.indexOf("\r\n", s);
						continue;
					}

					// A section header sets fpg for the lines that follow it: HKEXW.FPG when it
					// mentions Warrant or Callable, HKEXS.FPG otherwise.
					if (line.startsWith("[")) {
						if (line.indexOf("Warrant")>-1 || line.indexOf("Callable")>-1)
							fpg = "HKEXW.FPG";
						else
							fpg = "HKEXS.FPG";
					}

					// The line splits at the first '='. A single token is used as both code and
					// name. An empty value stores three nulls.
					if (line.indexOf("=")>-1) {
						int split = line.indexOf("=");
						String key1 = line.substring(0, split);
						String value = line.substring(split+1);

						//String[]로 array 구성
						String[] symbol = new String[3];
						StringTokenizer tokens = new StringTokenizer(value, "," );
						int tokenCT = tokens.countTokens();
						String[] token = new String[tokenCT];

						int k=0;
						while(tokens.hasMoreTokens()){
							token[k] = tokens.nextToken();
							k++;
						}

						//value값들 index
						if(tokenCT >= 2) {
							symbol[0] = token[0];  //code
							symbol[1] = token[1];  //name
							symbol[2] = fpg;
						}
						else if(tokenCT >= 1) {
							symbol[0] = token[0]; //code
							symbol[1] = token[0]; //name
							symbol[2] = fpg;
						}
						table.put(key1, symbol);
					}

					s = e + 2;
					e = symbolStr.indexOf("\r\n", s);
				}
			} catch (Exception e) {
				TQMisc.debugEx("SymListMgr.readHKSESymbol()"+e.toString());

			}
		}

		private void destroy()
		{
			tbl.clear();
		}

    }
	/**
	 * NEWS
	 */
	private class NewsMgr {
		private final int STORY_BUFFER = 10;
		private final int SAVE_BUFFER = 20;
		private Hashtable tbl = new Hashtable(STORY_BUFFER);
		private Hashtable tblStory = new Hashtable(STORY_BUFFER);
		private Hashtable tblID = new Hashtable(2);
		private String[] bufStoID = new String[STORY_BUFFER];
		private String[] bufSto = new String[STORY_BUFFER];
		private boolean bGo;
		private Hashtable tblC = new Hashtable(STORY_BUFFER);

		public NewsMgr() { }

		private void addINewsListener(INewsListener inli, long pDate)
		{
			tbl.put(inli, "");
			sendRQRRDirect(pDate, 'E');
		}
		private void addINewsListenerC(INewsListener inli, long pDate)
		{
			tblC.put(inli, "");
			sendRQRRDirect(pDate, 'C');
		}
		/**
		 * A cached story is delivered at once. Otherwise only the first listener for a story
		 * triggers RQRM, and later ones wait on the same reply.
		 */
		private void addINewsStoryListener(INewsListener inli, String storyID)
		{
			//최근 Story 10개를 가지고 있는 buffer
			String tmp = popStory(storyID);
			if (tmp != null) {
				inli.onNewsStory(tmp);
			}
			else {
				//record table
				Hashtable ht = (Hashtable) tblStory.get(storyID);
				if (ht == null) {
					ht = new Hashtable(10);
					ht.put(inli, "");
					tblStory.put(storyID, ht);
					sendRQRMDirect(storyID);
				} else {
					//listener만 추가
					ht.put(inli, "");
				}
			}
		}

		private void clearBuffer()
		{
			for (int i=0; i<STORY_BUFFER; i++) {
				bufStoID[i] = null;
				bufSto[i] = null;
			}
		}

		private void destroy()
		{
			tbl.clear();
			tblC.clear();
			tblStory.clear();
			clearBuffer();
		}

		private String popStory(String storyID)
		{
			for(int i=0; i<STORY_BUFFER; i++)
				if(storyID.equals(bufStoID[i])) return bufSto[i];

			return null;
		}

		/**
		 * Shifts every entry one slot toward 0, dropping the oldest at 0. The newest goes to slot
		 * 9.
		 */
		private void pushStory(String storyID, String source)
		{
			int i=0;
			while( i!=(STORY_BUFFER-1) ) {
				bufStoID[i] = bufStoID[i+1];
				bufSto[i] = bufSto[i+1];
				i++;
			}
			bufStoID[i] = storyID;
			bufSto[i] = source;
		}


		/**
		 * The story is cached even when nobody waits. Waiting listeners are notified once and
		 * removed.
		 */
		private void receiveDQRM(String pStoryID, String story)
		{
			pushStory(pStoryID, story);

			Hashtable ht = (Hashtable) tblStory.remove(pStoryID);
			if (ht != null) {
				Enumeration e = ht.keys();
				while(e.hasMoreElements())
					((INewsListener) e.nextElement()).onNewsStory(story);
				ht.clear();
			}

		}

		/**
		 * A refused headline request tells every listener of that locale there are no headlines,
		 * then still asks for the next page.
		 */
		private void receiveHKK(String reqid, String locale)
		{

			if (locale.equals("E")) {
				Enumeration e = tbl.keys();
				while(e.hasMoreElements())
					//no news
					((INewsListener)e.nextElement()).onNewsHeadlineNone();
				sendRARNDirect("E");
			}
			else {
				Enumeration e = tblC.keys();
				while(e.hasMoreElements())
					((INewsListener)e.nextElement()).onNewsHeadlineNone();
				sendRARNDirect("C");
			}
		}

		/**
		 * The first char of id picks the table: 'E' English, anything else Chinese. On the last
		 * row each listener is told the headlines ended, and a next-page RARN is queued once per
		 * listener.
		 */
		private void receiveDQRR(boolean last, String id, String hl, String top)
		{
			if (id.substring(0,1).equals("E")) {
				Enumeration en = tbl.keys();
				while(en.hasMoreElements()) {
					INewsListener inl = (INewsListener)en.nextElement();
					inl.onNewsHeadline(id, hl, top);
					if(last) {
						inl.onNewsHeadlineEnd();
						//next page send
						sendRARNDirect("E");
					}
				}
			}
			else {
				Enumeration en = tblC.keys();
				while(en.hasMoreElements()) {
					INewsListener inl = (INewsListener)en.nextElement();
					inl.onNewsHeadline(id, hl, top);
					if(last) {
						inl.onNewsHeadlineEnd();
						//next page send
						sendRARNDirect("C");
					}
				}
			}
		}

		/**
		 * 갱신된 Headline을 Listener들에게 알린다.
		 */
		private void receiveDUPxN(String Symbol, String HL, String BasicNews)
		{
			// An empty Symbol throws here.
			if (Symbol.substring(0,1).equals("E"))
			{
				Enumeration en = tbl.keys();

				while(en.hasMoreElements()) {
					INewsListener inl = (INewsListener)en.nextElement();
					inl.onUpdatedHeadline(Symbol, HL, BasicNews);
				}
			}
			else {
				Enumeration en = tblC.keys();

				while(en.hasMoreElements()) {
					INewsListener inl = (INewsListener)en.nextElement();
					inl.onUpdatedHeadline(Symbol, HL, BasicNews);
				}
			}
		}

		private void removeINewsListener(INewsListener inli, char locale)
		{
			if('E'==locale)
				tbl.remove(inli);
			else
				tblC.remove(inli);
		}

		private void removeINewsStoryListener(INewsListener inli, String storyID)
		{
			Hashtable tt = (Hashtable) tblStory.get(storyID);
			if (tt != null) {
				tt.remove(inli);
				if(tt.isEmpty())
					tblStory.remove(storyID);
			}
		}
	}

	public class TQHistory {
		Hashtable tbl = new Hashtable(10);
		Hashtable tblID = new Hashtable(10);
		private IData pdata;

		private char c1,c2;

		public TQHistory(IData pdata) {
			this.pdata = pdata;
			c1 = 'A'; c2 = 'A'-1;
		}

		/**
		 * Both characters run from 'A' through 'a', which includes the six punctuation characters
		 * between 'Z' and 'a'. The first ID is "AA". clearUp does not reset them.
		 */
		public String next_ID() {
			if (++c2 > 'a') {
				c2 = 'A';
				c1 ++;
				if (c1 > 'a')  c1='A';
			}
			return ""+c1+c2;
		}

		/**
		 * Tick Data를 요청한다.<p>
		 */
		public boolean registerHDData( int row, IHDListener wat, String sym, char unit, int ticks, String lastTime, String columns) {
			// The ID must exist before TQHDdata is built, because its constructor sends the
			// request with it. Registering a row again overwrites its row-to-ID mapping.
			String ID = next_ID();
			TQHDdata hddata = new TQHDdata( pdata, row, ID, wat, sym, unit, ticks, lastTime, columns);
			tblID.put(new Integer(row), ID);
			tbl.put(ID, hddata);
			return true;
		}

		/**
		 * 기간 Data를 요청한다.<p>
		 */
		public boolean registerHDData( int row, IHDListener wat, String sym, char unit, String firstTime, String lastTime, String columns) {
			String ID = next_ID();
			TQHDdata hddata = new TQHDdata( pdata, row, ID, wat, sym, unit, firstTime, lastTime, columns);
			tblID.put(new Integer(row), ID);
			tbl.put(ID, hddata);
			return true;
		}


		/**
		 * History Data 등록을 해제한다.<p>
		 */
		public void unRegisterHDData(int row, IHDListener wat) {
			String ID = (String) tblID.remove(new Integer(row));
			TQHDdata hddata;
			if(ID!=null) {
				hddata = (TQHDdata) tbl.remove(ID);
				if (hddata != null) {
					hddata.unsetIHDListener(wat);
				}
			}
		}


		public void parseDQRH(byte[] msg, int len)
		{
			// The ID is the two bytes after the two-byte key, msg[len+2] and msg[len+3].
			String ID = new String(msg, len+2, 2); // msg[len+2] ~ msg[len+3] - Req ID

			TQHDdata hddata = (TQHDdata) tbl.get(ID);

			if( hddata != null )
				hddata.parseDQRH(msg, len);
		}

		/**
		 * Socket Close시 사용될 table clear
		 */
		private void clearUp()
		{
			tbl.clear();
			tblID.clear();

		}

		public void destroy()
		{
			tbl.clear();
			tblID.clear();
		}


	} // class end

	/*
	 * TQHistory 밑에서 작동하는 요청 단위 객체
	 */

	public class TQHDdata  {
		private String t_bename = "";
		private String t_firstTime = "";
		private int t_row;
		private String t_columns;
		private String t_sym;
		private int t_ticks;
		private char t_unit;
		private String t_ID;
		private IHDListener t_wat;
		private String t_lastTime;

		/*
		 * count 방식
		 */
		public TQHDdata(IData pdata, int row, String ID, IHDListener wat, String sym, char unit, int ticks, String lastTime, String columns) {
			t_firstTime = "";
			t_row = row;
			t_columns = columns;
			t_sym = sym;
			t_ticks = ticks;
			t_unit = unit;
			t_ID = ID;
			t_wat = wat;
			t_lastTime = lastTime;
			t_bename = iparse.getBEName(t_sym);
			requestHDData();
		}

		public TQHDdata(IData pdata, int row, String ID, IHDListener wat, String sym, char unit, String firstTime, String lastTime, String columns) {
			t_ticks = 0;
			t_row = row;
			t_columns = columns;
			t_sym = sym;
			t_unit = unit;
			t_ID = ID;
			t_wat = wat;
			t_firstTime = firstTime;
			t_lastTime = lastTime;
			t_bename = iparse.getBEName(t_sym);
			requestHDDataPeriod();
		}
		private void cancel() {
			IHDListener wat = t_wat;
			t_wat = null;
			t_ID = "";
			if(wat != null)
				wat.onDataCancel();
		}

		public void unsetIHDListener(IHDListener wat) {
		}


		public void destroy() {

			cancel();
		}

		/**
		 * Clears the ID but keeps the listener. cancel drops both and calls onDataCancel.
		 */
		private void finish() {
			t_ID = "";
			IHDListener wat = t_wat;
			if(wat != null)
				wat.onDataFinish();
		}


		public void parseDQRH(byte[] msg, int len)
		{
			try {

				// Layout: a two-byte key ("DS" or "DT"), then the ID, then a flag byte at the
				// original len+4. For DS, any flag other than '+' ends the request.
				String key = new String(msg, len, 2);

				len += 2; //DS, DT, DQ

				if (key.equals("DS")) {
					if ( !(new String(msg,len+2,1)).equals("+") )
						finish();
				}
				else if (key.equals("DT")) {
					parseDT(msg, len);
				}
			} catch (Exception e) {
				TQMisc.debugEx("TQHistory.parseDQRH():"+new String(msg)+e.toString());
			}
		}

		private void parseDT(byte[] msg, int len)
		{
			// Skips the ID. A '.' in the flag position means no more data. Otherwise everything
			// after the first space goes to the listener. A missing space throws, and parseDQRH
			// catches it.
			len += 2;

			if(msg[len++]=='.') {		// end of data
				finish(); return;
			}
			// 첫 공백까지 건너뜀
			while(msg[len]!=' ') len++;
			len++; // ' '

			byte[] body = new byte[msg.length-len];
			for (int i=0; i<body.length; i++) {
				body[i] = msg[i+len];
			}
			sendData(t_row, body);
		}

		private void sendData(int row, byte[] s) {
			IHDListener wat = t_wat;
			if(wat != null) wat.onData(row, s);
		}


		public boolean requestHDData() {
			// Count form: "DR" and the ID, then the back-end name, unit, "#" with ticks, lastTime
			// and columns, separated by spaces. sendRQRH adds the request id in front.
			String tmp = "DR" + t_ID + " "+t_bename
					+ " " + t_unit
					+ " #" + t_ticks + " " + t_lastTime + " " + t_columns;

			sendRQRH(tmp);
			return true;
		}

		public boolean requestHDDataPeriod() {
			// Period form: "@" with firstTime takes the place of the tick count.
			String tmp = "DR" +  t_ID + " "+t_bename
					+ " " + t_unit + " @" + t_firstTime + " " + t_lastTime + " " + t_columns;

			sendRQRH(tmp);
			return true;
		}



	}






	/*
	 * 회사프로파일 manager
	 */
	private class CPMgr
	{
		Hashtable tblProfile = new Hashtable(10);
		Hashtable tblID = new Hashtable(10);
		private final int PROFILE_BUFFER = 10;
		private String[] bufCP = new String[PROFILE_BUFFER];
		private String[] bufProfile = new String[PROFILE_BUFFER];


		private void addICPListener(ICPListener cpl, String strSymbol)
		{
			String tmp = popProfile(strSymbol);

			if (tmp != null) {
				cpl.onCompanyProfile(strSymbol, tmp);
			} else {
				//record table
				Hashtable ht = (Hashtable) tblProfile.get(strSymbol);
				if (ht == null) {
					ht = new Hashtable(10);
					ht.put(cpl, "");
					tblProfile.put(strSymbol, ht);
					//RQRC
					sendRQRC(strSymbol);
				} else {
					//listener만 추가
					ht.put(cpl, "");
				}
			}
		}


		private String popProfile(String strSymbol)
		{
			for(int i=0; i<PROFILE_BUFFER; i++)
				if( strSymbol.equals(bufCP[i]) ) return bufProfile[i];

			return null;
		}

		private void pushProfile(String strSymbol, String strProfile)
		{
			for(int i=0; i<PROFILE_BUFFER-1; i++) {
				bufCP[i] = bufCP[i+1];
				bufProfile[i] = bufProfile[i+1];
			}
			bufCP[PROFILE_BUFFER-1] = strSymbol;
			bufProfile[PROFILE_BUFFER-1] = strProfile;
		}


		private void receiveDQRC(String requestID, String strSymbol, String strProfile)
		{
			// The symbol comes from the request id recorded by sendRQRCDirect. The cpcode argument
			// is overwritten and not used.
			strSymbol = (String) tblID.get(requestID);
			if (strSymbol != null) {
				pushProfile(strSymbol, strProfile);
				Hashtable ht = (Hashtable) tblProfile.remove(strSymbol);
				if (ht != null) {
					Enumeration e = ht.keys();
					while(e.hasMoreElements())
						((ICPListener) e.nextElement()).onCompanyProfile(strSymbol, strProfile);
					ht.clear();
					tblID.remove(strSymbol);
				}
			}
		}

		private void receiveHKK(String reqid, String locale)
		{
			String sym = (String) tblID.remove(reqid);
			if (sym != null)
				tblProfile.remove(sym);
		}

		private void destroy()
		{
			tblProfile.clear();
			tblID.clear();
		}

	}

	/*
	 * RQRL(Future List) manager
	 */
	private class FLMgr
	{
		Hashtable tblWat = new Hashtable(10);
		Hashtable tblID = new Hashtable(10);

		/**
		 * One listener per key, so a second add for the same key replaces the first. Each add
		 * sends its own request.
		 */
		private void addIFLListener(IFutureListListener ifli, String key)
		{
			//record
			tblWat.put(key, ifli);
			sendRQRL(key);
		}

		private void receiveDQRL(String requestID, String body)
		{
			String key = (String)tblID.get(requestID);
			IFutureListListener ifli;

			if(key!=null) {
				// The listener is removed, so it is notified at most once per add.
				ifli = (IFutureListListener) tblWat.remove(key);
				if(ifli!=null) {
				  ifli.onFutureList(key, body);
				}
				tblID.remove(requestID);
			}
		}


		private void receiveHKK(String reqid, String locale)
		{
			tblID.remove(reqid);
		}

		private void destroy()
		{
			tblWat.clear();
			tblID.clear();
		}

	}


	/**
	 * Maps a request id to [reqid, kind, value, value2].
	 */
	private class IDMap {
		Hashtable tbl = new Hashtable(10);

		public void addIDMap(String reqid, String key, String value, String value2)
		{
			String [] d = new String [4];
			d[0] = reqid; d[1] = key; d[2] = value; d[3] = value2;
			tbl.put(reqid, d);
		}

		public void receiveHKK(String reqid)
		{
			String[] d = (String[]) tbl.get(reqid);

			if (null != d) {
				tbl.remove(reqid);

				// Forwarded by kind: "C" to the company profile manager, "N" to news, "FL" to the
				// future list. Other kinds are only removed.
				if (d[1].equals("C"))
					cper.receiveHKK(reqid, d[2]);
				else if(d[1].equals("N"))
					newser.receiveHKK(reqid, d[2]);
				else if(d[1].equals("FL"))
					fler.receiveHKK(reqid, d[2]);

			}
		}


		public void clearUp()
		{
			tbl.clear();
		}

		private void destroy()
		{
			tbl.clear();
		}

	}
}
