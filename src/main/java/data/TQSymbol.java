/*
 * Caches live quote data for one symbol and passes it on to registered cell listeners. Display ids
 * 0 to 218 live in values, ids 256 to 425 in valuesExt, and string ids starting with "(" in
 * tRARIOffset. addIDUPListener and getDispItemValue raise reference counts and, the first time an
 * item is needed, send the matching request through ICast. receiveDUPxi routes each reply to
 * updateStorage, updateExt or updateOffset, which store it, derive dependent ids through upTable
 * and per-id cases, and push the results through the inner RegiMgr. removeIDUPListener only lowers
 * counts, so clearUnuseItem must run afterwards to send the release requests for items whose count
 * reached zero.
 */
package data;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;

import misc.TQMisc;

public class TQSymbol
{
	/**
	 * Set false only by the two-argument constructor, which builds a placeholder for a symbol that
	 * failed to load.
	 */
	private boolean isAvailable = true;
	/**
	 * Maps an offset id to its last received data. An entry of "" means a request was sent but no
	 * reply has arrived yet. The presence of a key is what stops a second sendRARIOffset for the
	 * same id.
	 */
	private Hashtable tRARIOffset = new Hashtable(10);
  /**
   * Depth levels 1 to 10, kept as strings. "" means no data for that level, and getDisplay leaves
   * a composed row blank only while all four strings of that level are "".
   */
  private String bidValue1 = "";
  private String bidValue2 = "";
  private String bidValue3 = "";
  private String bidValue4 = "";
  private String bidValue5 = "";
  private String bidValue6 = "";
  private String bidValue7 = "";
  private String bidValue8 = "";
  private String bidValue9 = "";
  private String bidValue10 = "";
  private String sellValue1 = "";
  private String sellValue2 = "";
  private String sellValue3 = "";
  private String sellValue4 = "";
  private String sellValue5 = "";
  private String sellValue6 = "";
  private String sellValue7 = "";
  private String sellValue8 = "";
  private String sellValue9 = "";
  private String sellValue10 = "";
  private String bidQty1 = "";
  private String bidQty2 = "";
  private String bidQty3 = "";
  private String bidQty4 = "";
  private String bidQty5 = "";
  private String bidQty6 = "";
  private String bidQty7 = "";
  private String bidQty8 = "";
  private String bidQty9 = "";
  private String bidQty10 = "";
  private String sellQty1 = "";
  private String sellQty2 = "";
  private String sellQty3 = "";
  private String sellQty4 = "";
  private String sellQty5 = "";
  private String sellQty6 = "";
  private String sellQty7 = "";
  private String sellQty8 = "";
  private String sellQty9 = "";
  private String sellQty10 = "";

  /**
   * Shared formatter. Several updateStorage cases change its fraction-digit limits and never reset
   * them, so a later format call inherits whatever limits the previous case set.
   */
  private NumberFormat fmt = NumberFormat.getInstance();
  private ICast icast ;
  private String sym;
  private String cause;
  private String EText;
  private String CText;
  /**
   * Each character's code is a storage id that the feed carries for this symbol. Its position in
   * the string is the index into IListSent and bListSent.
   */
  private String IList; //storage idups
  private String fullpage;
  private String accessGroup;
  private String remark;
  private String market;
  private String type;
  private String baseItem;
  private String baseCode;
  private RegiMgr regger;

  /**
   * Parallel to IList. IListSent counts the current users of each storage char, and bListSent
   * records that sendRARI was issued for it. A char is therefore requested once and released only
   * when its count is back to zero.
   */
  private int[] IListSent;
  private boolean[] bListSent;
  /**
   * Indexed directly by display id, with length DISPLAY_MAX + 1. Every slot starts as "", and
   * empty means not yet received.
   */
  private String[] values;
  /**
   * Slot n holds id n + 256. Slots start as a single space rather than "", so checks against " "
   * detect missing ext data.
   */
  private String[] valuesExt;
  /**
   * Per ext slot: whether sendRARIExt was issued and how many users the slot has. clearUnuseItem
   * releases a slot whose flag is set and whose count is zero.
   */
  private boolean[] bExtSent;
  private int[] extSent;

  private static final int DISPLAY_MAX = 218;
  /**
   * updateStorage accepts only ids in this inclusive range and drops every other id.
   */
  private static final int STORAGE_MAX = 126;
  private static final int STORAGE_MIN = 33;
  /**
   * Gives ext ids 256 to 425. addIDUPListener rejects 426 and above.
   */
  private static final int EXT_DISPLAY_SIZE = 170;
  /**
   * One row per display id, with three columns. Column 0, when non-empty, holds one char whose
   * code is a second values index that receives a copy of the stored value. Column 1 lists chars
   * whose codes are display ids to refresh after the value changes, where 'L' means the whole
   * last-price history. Column 2 is a space-separated list of alternative storage-char groups that
   * must be requested for a listener of this id.
   */
  private static final String[][] upTable = new String[DISPLAY_MAX+1][3];

  static {
    // Ids 0 to 32 have no mirror, no refresh list and nothing to request.
    for(int i = 0; i <= 32;i++)
		{
		  upTable[i][0] = "";
		  upTable[i][1] = "";
		  upTable[i][2] = "";
		}
	  upTable[33] = new String[]{"\u0097","","!"};
	  upTable[34] = new String[]{"\u00a0","","\""};
	  upTable[35] = new String[]{"","",""};
	  upTable[36] = new String[]{"\u008a","","$"};
    upTable[37] = new String[]{"","",""};
    upTable[38] = new String[]{"","",""};
    upTable[39] = new String[]{"","",""};
    upTable[40] = new String[]{"","\u00a4\u00a5\u00a6\u009e","("};
    upTable[41] = new String[]{"","\u00a4\u00a5\u00a6\u009f",")"};
    upTable[42] = new String[]{"","",""};
    upTable[43] = new String[]{"","",""};
    upTable[44] = new String[]{"","",""};
    upTable[45] = new String[]{"","",""};
    upTable[46] = new String[]{"","",""};
    upTable[47] = new String[]{"","",""};
	  upTable[48] = new String[]{"\u0099","","0"};
	  upTable[49] = new String[]{"\u0081","\u0083","1"};
	  upTable[50] = new String[]{"\u0082","\u0083","2"};
	  upTable[51] = new String[]{"\u0085","L\u00a2\u00a3","3"};
	  upTable[52] = new String[]{"\u0090","\u0092","4"};
	  upTable[53] = new String[]{"\u0091","\u0092","5"};
	  upTable[54] = new String[]{"\u0093","","6"};
	  upTable[55] = new String[]{"\u00be","","7"};
	  upTable[56] = new String[]{"","",""};
	  upTable[57] = new String[]{"\u0083","\u0081\u0082\u0084","9"};
	  upTable[58] = new String[]{"","",""};
	  upTable[59] = new String[]{"","\u00be",";"};
	  upTable[60] = new String[]{"","\u00a6\u00a7\u00a8\u009c","<"};
	  upTable[61] = new String[]{"","",""};
	  upTable[62] = new String[]{"","\u00a6\u00a7\u00a8\u009d",">"};
	  upTable[63] = new String[]{"","",""};
	  upTable[64] = new String[]{"\u0098","","@"};
	  upTable[65] = new String[]{"","\u00a4\u009c","A"};
	  upTable[66] = new String[]{"","\u00a5\u009c","B"};
	  upTable[67] = new String[]{"","\u00a4\u009d","C"};
	  upTable[68] = new String[]{"","\u00a5\u009d","D"};
	  upTable[69] = new String[]{"\u0094","","E"};
	  upTable[70] = new String[]{"","",""};
	  upTable[71] = new String[]{"","",""};
	  upTable[72] = new String[]{"","L\u0085\u00a2\u00a3","H"};
	  upTable[73] = new String[]{"\u009b","","I"};
	  upTable[74] = new String[]{"\u00bb","","J"};
	  upTable[75] = new String[]{"\u00bc","","K"};
	  upTable[76] = new String[]{"","L\u0085\u00a2\u00a3","L"};
	  upTable[77] = new String[]{"\u0084","","M"};
	  upTable[78] = new String[]{"","\u0093\u0094","N"};
	  upTable[79] = new String[]{"\u009a","","O"};
	  upTable[80] = new String[]{"","\u0099\u009a","P"};
	  upTable[81] = new String[]{"","",""};
	  upTable[82] = new String[]{"","",""};
	  upTable[83] = new String[]{"","",""};
	  upTable[84] = new String[]{"","",""};
	  upTable[85] = new String[]{"","\u009c\u009d","U"};
	  upTable[86] = new String[]{"","\u0093\u009b","V"};
	  upTable[87] = new String[]{"","",""};
	  upTable[88] = new String[]{"","\u00a0\u009b","X"};
	  upTable[89] = new String[]{"\u008b","","Y"};
	  upTable[90] = new String[]{"\u008c","","Z"};
	  upTable[91] = new String[]{"","\u00a7\u00a8\u009e","["};
	  upTable[92] = new String[]{"","",""};
	  upTable[93] = new String[]{"","\u00a7\u00a8\u009f","]"};
	  upTable[94] = new String[]{"\u00b8","","^"};
	  upTable[95] = new String[]{"\u00b9","","_"};
	  upTable[96] = new String[]{"\u00ba","","`"};
	  upTable[97] = new String[]{"\u00bf","","a"};
	  upTable[98] = new String[]{"\u00c0","","b"};
	  upTable[99] = new String[]{"\u00c1","","c"};
	  upTable[100] = new String[]{"\u00c2","","d"};
	  upTable[101] = new String[]{"\u00c3","","e"};
	  upTable[102] = new String[]{"\u00c4","","f"};
	  upTable[103] = new String[]{"\u00c5","","g"};
	  upTable[104] = new String[]{"\u00c6","","h"};
	  upTable[105] = new String[]{"\u00c7","","i"};
	  upTable[106] = new String[]{"\u00c8","","j"};
	  upTable[107] = new String[]{"\u00c9","","k"};
	  upTable[108] = new String[]{"\u00ca","","l"};
	  upTable[109] = new String[]{"\u00cb","","m"};
	  upTable[110] = new String[]{"\u00cc","","n"};
	  upTable[111] = new String[]{"\u00cd","","o"};
	  upTable[112] = new String[]{"\u00ce","","p"};
	  upTable[113] = new String[]{"\u00b0","","q"};
	  upTable[114] = new String[]{"\u00b3","\u00b1\u00b2","r"};
	  upTable[115] = new String[]{"\u00b6","\u00b4\u00b5","s"};
	  upTable[116] = new String[]{"\u00b7","","t"};
	  upTable[117] = new String[]{"","",""};
	  upTable[118] = new String[]{"v","","v"};
	  upTable[119] = new String[]{"w","","w"};
	  upTable[120] = new String[]{"","",""};
	  upTable[121] = new String[]{"","",""};
	  upTable[122] = new String[]{"","",""};
	  upTable[123] = new String[]{"","\u009c","{"};
	  upTable[124] = new String[]{"","\u0095\u0096\u0097\u0098","|"};
	  upTable[125] = new String[]{"","\u009d","}"};
	  upTable[126] = new String[]{"~","","~"};
	  upTable[127] = new String[]{"\u007f","","\u007f"};
	  upTable[128] = new String[]{"","",""};
	  upTable[129] = new String[]{"","1","19"};
	  upTable[130] = new String[]{"","2","2 9"};
	  // Column 2 with two tokens. addchar first tries "9", and goes on to "12" (which needs both
	  // '1' and '2') only if that char is not carried or its request fails.
	  upTable[131] = new String[]{"","9","9 12"};
    upTable[132] = new String[]{"","M","M 9 12"};
    upTable[133] = new String[]{"","3","3 L H 1"};
    upTable[134] = new String[]{"","","3 H L 1 9"};
    upTable[135] = new String[]{"","","3 H L 1 9"};
    upTable[136] = new String[]{"","","3 H L 1 9"};
    upTable[137] = new String[]{"","","3 H L 1 9"};
    upTable[138] = new String[]{"","$","$"};
    upTable[139] = new String[]{"","Y","Y ZX3 03 P12"};
    upTable[140] = new String[]{"","Z","Z YX3 03 P12"};
    upTable[141] = new String[]{"","",""};
	  upTable[142] = new String[]{"","",""};
	  upTable[143] = new String[]{"","",""};
	  upTable[144] = new String[]{"","4","4"};
	  upTable[145] = new String[]{"","5","5"};
	  upTable[146] = new String[]{"","","45"};
	  upTable[147] = new String[]{"","6","6 N V"};
	  upTable[148] = new String[]{"","N","N E"};
	  upTable[149] = new String[]{"","!","| !"};
	  upTable[150] = new String[]{"","@","| @"};
	  upTable[151] = new String[]{"","!","| !("};
	  upTable[152] = new String[]{"","@","| @)"};
	  upTable[153] = new String[]{"","0","P 0"};
	  upTable[154] = new String[]{"","O","P O"};
	  upTable[155] = new String[]{"","I","V X I"};
	  upTable[156] = new String[]{"","","{< ABU"};
	  upTable[157] = new String[]{"","","}> CDU"};
	  upTable[158] = new String[]{"","","(["};
	  upTable[159] = new String[]{"","",")]"};
	  upTable[160] = new String[]{"","\"","\"X"};
	  upTable[161] = new String[]{"","",""};
	  upTable[162] = new String[]{"","F","3 1"};
	  upTable[163] = new String[]{"","G","3 2"};
	  upTable[164] = new String[]{"","","()AC"};
	  upTable[165] = new String[]{"","","()BD"};
	  upTable[166] = new String[]{"","","()<>"};
	  upTable[167] = new String[]{"","","<>[]"};
	  upTable[168] = new String[]{"","","<>[]"};
    upTable[169] = new String[]{"","S","S"};
    upTable[170] = new String[]{"","","3 H L 1 9"};
    upTable[171] = new String[]{"","","3 H L 1 9"};
    upTable[172] = new String[]{"","","3 H L 1 9"};
    upTable[173] = new String[]{"","","3 H L 1 9"};
    upTable[174] = new String[]{"","","3 H L 1 9"};
    upTable[175] = new String[]{"","",""};
    upTable[176] = new String[]{"","q","q"};
    upTable[177] = new String[]{"","","r"};
    upTable[178] = new String[]{"","","r"};
    upTable[179] = new String[]{"","r","r"};
    upTable[180] = new String[]{"","","s"};
    upTable[181] = new String[]{"","","s"};
    upTable[182] = new String[]{"","s","s"};
    upTable[183] = new String[]{"","t","t"};
    upTable[184] = new String[]{"","^","^"};
    upTable[185] = new String[]{"","_","_"};
    upTable[186] = new String[]{"","`","`"};
    upTable[187] = new String[]{"","J","J"};
    upTable[188] = new String[]{"","K","K"};
    upTable[189] = new String[]{"","",""};
	  upTable[190] = new String[]{"","7","7 ;"};
	  upTable[191] = new String[]{"","a","a<"};
	  upTable[192] = new String[]{"","b","b>"};
	  upTable[193] = new String[]{"","c","c<"};
	  upTable[194] = new String[]{"","d","d>"};
	  upTable[195] = new String[]{"","e","e"};
	  upTable[196] = new String[]{"","f","f"};
	  upTable[197] = new String[]{"","g","g"};
	  upTable[198] = new String[]{"","h","h"};
	  upTable[199] = new String[]{"","i","i("};
	  upTable[200] = new String[]{"","j","j)"};
	  upTable[201] = new String[]{"","k","k("};
	  upTable[202] = new String[]{"","l","l)"};
	  upTable[203] = new String[]{"","m","m["};
	  upTable[204] = new String[]{"","n","n]"};
	  upTable[205] = new String[]{"","o","o["};
	  upTable[206] = new String[]{"","p","p]"};

  }

  /**
   * Builds a loaded symbol. Page is lower-cased and trimmed here, so it must not be null. IList
   * fixes the sizes of the storage counters. The constructor seeds the name, the month string from
   * calFutureMonth and the market into their values slots before any data arrives.
   */
  public TQSymbol(ICast icast, String sym, String EText
    , String CText, String IList, String Page
    , String aGroup, String remark, String market, String type
    , String baseItem, String baseCode)
  {
    this.icast = icast;
		this.sym = sym;
		this.EText = EText;
		this.CText = CText;
		this.IList = IList;
		fullpage = Page.toLowerCase().trim();
		accessGroup = aGroup;
    this.remark = remark;
    this.market = market;
    this.type = type;
    this.baseItem = baseItem;
    this.baseCode = baseCode;
    regger = new RegiMgr();
		int subsize = IList.length();

	  // With an empty IList the counter arrays stay null. The public addIDUPListener and
	  // getDispItemValue check for an empty IList before anything uses them.
	  if(subsize > 0) {
	    IListSent = new int[subsize];
	    bListSent = new boolean[subsize];

		  while(--subsize >=0) {

        IListSent[subsize] = 0;
	      bListSent[subsize] = false;

      }
    }
	  values = new String[DISPLAY_MAX + 1];

		for(int ii = 0; ii < values.length; ii++)
			values[ii] = "";
    //name
		values[142] = EText + "|" + CText;
    values[175] = calFutureMonth(sym);
    values[141] = this.market.trim() ;

		// All three ext arrays share the same index, id minus 256.
		valuesExt = new String[EXT_DISPLAY_SIZE];
		bExtSent = new boolean[EXT_DISPLAY_SIZE];
		extSent = new int[EXT_DISPLAY_SIZE];

		for(int ii = 0; ii<EXT_DISPLAY_SIZE;ii++) {
			valuesExt[ii] = " ";
      bExtSent[ii] = false;
      extSent[ii] = 0;
		}
  }

  /**
   * Stands for a symbol that could not be loaded. Only isAvailable, getCause, getSym, clearUp
   * and destroy are usable, since IList, type, regger and the arrays stay null.
   */
  public TQSymbol(String sym, String cause)
  {
    this.sym = sym;
    this.cause = cause;
    isAvailable = false;
  }

  public boolean isAvailable()
	{
		return isAvailable;
	}

	public String getCause()
	{
		return cause;
	}

	public String getSym()
	{
		return sym;
	}
  /**
   * True for type "O" when the third-from-last char of the trimmed symbol is not 'O'. Such symbols
   * get their fields from one offset reply instead of per-id storage requests.
   */
  public boolean isVirtualOption() {
    String str = sym.trim(); 
    return ( type.equals("O") && str.charAt(str.length() - 3) != 'O' );
  }
  
  /**
   * Turns the last two chars of the symbol into "MM-YY". The second-to-last char is a month letter
   * looked up in sq; the last is a single year digit placed in the current or next decade. Any
   * lookup or parse failure returns "", including a letter outside sq or a non-digit last char,
   * and so does a symbol of two chars or fewer. Example: an ending of "H7" gives month index 2, so
   * the result starts with "03-".
   */
  private String calFutureMonth(String sym) {
    try {
      String self = sym.trim();
    
      if (self.length() <= 2) return "";
      
      String[] months = { "01", "02", "03", "04", "05", "06", "07", "08", "09" , "10", "11", "12" };
      String sq = "FGHJKMNQUVXZ";
      int nM = sq.indexOf(self.substring(self.length() - 2, self.length() - 1));
      int nY = Integer.parseInt(self.substring(self.length() - 1));
      Calendar cal = Calendar.getInstance();
      int yr = cal.get(Calendar.YEAR);
      int dec = yr / 10;
      int lastYr = yr % 10;
      int symY = dec * 10 + nY;
      // A year digit below the current year's last digit is placed in the next decade. The % 100
      // then keeps only the last two digits of that year.
      if(nY < lastYr) symY += 10;
      symY = symY % 100;
      return months[nM] + "-" + symY;
    }catch(Exception ee) {return "";}
  }
  
  /**
   * Returns false when the tokenizer yields null; otherwise delegates to the array form.
   */
  private boolean addchar(String str)
  {
    String[] v = TQMisc.extract(str," ");
    if(v==null) return false;
    return addchar(v);
  }

  private boolean removechar(String str)
  {
    String[] v = TQMisc.extract(str," ");
    if(v==null) return false;
    return removechar(v);
  }

  /**
   * Requests the storage chars of the first token whose chars can all be served. For each char
   * found in IList, an already-requested char just gains a user. A new char is sent with sendRARI
   * and its count set to 1, and a false return fails the token. A char absent from IList also
   * fails the token. Counts raised while trying a failed token are kept. Returns true at the first
   * fully successful token, or false if none succeeds or the array is empty.
   */
  private boolean addchar(String[] v)
  {
    String tempList = IList;
    for(int ii=0;ii<v.length;ii++)
    {
      String str = v[ii];
      boolean tt = true;
      for(int i2 = 0;i2<str.length();i2++)
      {
        char cc = str.charAt(i2);
        // indexOf finds the first position, so a char repeated in IList always shares the counters
        // of its first occurrence.
        int index = tempList.indexOf(cc);
        if(index!=-1)
        {
          if(bListSent[index])
          {
            IListSent[index]++;
            continue;
          }

          boolean b = icast.sendRARI(sym,cc);
          IListSent[index] = 1;
          bListSent[index] = true;
          if(b)continue;
        }
        tt = false;
      }
      if(tt == true)
        return true;
    }
    return false;
  }

  /**
   * Mirrors addchar. It lowers the count of each char of the first token whose chars are all in
   * IList, only for chars already requested and never below zero. Nothing is sent here;
   * clearUnuseItem later releases chars whose count is zero.
   */
  private boolean removechar(String[] v)
  {
    String tempList = IList;
    for(int ii=0;ii<v.length;ii++)
    {
      String str = v[ii];
      boolean tt = true;
      for(int i2 = 0;i2<str.length();i2++)
      {
        char cc = str.charAt(i2);
        int index = tempList.indexOf(cc);
        if(index==-1)
          tt = false;
        else
        {
          if(bListSent[index])
          {
            if(IListSent[index]>0)
            {
              IListSent[index]--;
            }
          }
        }
      }
      if(tt == true)
        return true;
    }
    return false;
  }

  /**
   * Drops all listeners and the offset table without sending any release request. regger is null
   * on a placeholder symbol, hence the check.
   */
  public void destroy()
	{
		if(regger != null) regger.destroy();
    tRARIOffset.clear();
	}

  /**
   * Same local effect as destroy: listeners and offset entries are dropped, and nothing is sent to
   * icast.
   */
  public void clearUp() {
    if(regger != null) regger.clearUp();
    tRARIOffset.clear();
  }

  /**
   * Splits on '/' when the data contains one; otherwise it hands the whole string to
   * TQMisc.extract2. The result may be null, which several updateStorage cases test for. RegiMgr
   * also uses this to split its row/column/class keys.
   */
  private String[] extract(String data) {
    if(data.indexOf('/') != -1)
      return TQMisc.extract(data,"/");
    else
      return TQMisc.extract2(data);
  }

  /**
   * Builds the text a listener sees for an id. Ids 164 to 168 compose depth levels 1 to 5, and 282
   * to 286 compose levels 6 to 10, from the bid and sell fields; a row is blank when its level is
   * empty. Ids 156 to 159 join five levels with "/". Ids 131, 146, 179 and 182 join two values
   * slots. Ids 256 to 281 and those above 286 read valuesExt, and everything else reads values
   * directly, so 282 to 286 never read valuesExt.
   */
  private String getDisplay(int whichone)
  {
    String display = "";
    
    // A level row is the value right-aligned to six chars, the quantity via qvAlign, a space, then
    // the sell pair formatted the same way.
    if(whichone == 164) {
      if(!bidValue1.equals("") || !bidQty1.equals("") || !sellValue1.equals("") || !sellQty1.equals("") )
        display = TQMisc.rAlign(bidValue1,6) + TQMisc.qvAlign(bidQty1) + " " + 
          TQMisc.rAlign(sellValue1,6) + TQMisc.qvAlign(sellQty1);
    }else if(whichone == 165) {
      if(!bidValue2.equals("") || !bidQty2.equals("") || !sellValue2.equals("") || !sellQty2.equals("") )
        display = TQMisc.rAlign(bidValue2,6) + TQMisc.qvAlign(bidQty2) + " " + 
          TQMisc.rAlign(sellValue2,6) + TQMisc.qvAlign(sellQty2);
    }else if(whichone == 166) {
      if(!bidValue3.equals("") || !bidQty3.equals("") || !sellValue3.equals("") || !sellQty3.equals("") )
        display = TQMisc.rAlign(bidValue3,6) + TQMisc.qvAlign(bidQty3) + " " + 
          TQMisc.rAlign(sellValue3,6) + TQMisc.qvAlign(sellQty3);
    }else if(whichone == 167) {
      if(!bidValue4.equals("") || !bidQty4.equals("") || !sellValue4.equals("") || !sellQty4.equals("") )
        display = TQMisc.rAlign(bidValue4,6) + TQMisc.qvAlign(bidQty4) + " " + 
          TQMisc.rAlign(sellValue4,6) + TQMisc.qvAlign(sellQty4);
    }else if(whichone == 168) {
      if(!bidValue5.equals("") || !bidQty5.equals("") || !sellValue5.equals("") || !sellQty5.equals("") )
        display = TQMisc.rAlign(bidValue5,6) + TQMisc.qvAlign(bidQty5) + " " + 
          TQMisc.rAlign(sellValue5,6) + TQMisc.qvAlign(sellQty5);
    }else if(whichone == 282) {
      if(!bidValue6.equals("") || !bidQty6.equals("") || !sellValue6.equals("") || !sellQty6.equals("") )
        display = TQMisc.rAlign(bidValue6,6) + TQMisc.qvAlign(bidQty6) + " " + 
          TQMisc.rAlign(sellValue6,6) + TQMisc.qvAlign(sellQty6);
    }else if(whichone == 283) {
      if(!bidValue7.equals("") || !bidQty7.equals("") || !sellValue7.equals("") || !sellQty7.equals("") )
        display = TQMisc.rAlign(bidValue7,6) + TQMisc.qvAlign(bidQty7) + " " + 
          TQMisc.rAlign(sellValue7,6) + TQMisc.qvAlign(sellQty7);
    }else if(whichone == 284) {
      if(!bidValue8.equals("") || !bidQty8.equals("") || !sellValue8.equals("") || !sellQty8.equals("") )
        display = TQMisc.rAlign(bidValue8,6) + TQMisc.qvAlign(bidQty8) + " " + 
          TQMisc.rAlign(sellValue8,6) + TQMisc.qvAlign(sellQty8);
    }else if(whichone == 285) {
      if(!bidValue9.equals("") || !bidQty9.equals("") || !sellValue9.equals("") || !sellQty9.equals("") )
        display = TQMisc.rAlign(bidValue9,6) + TQMisc.qvAlign(bidQty9) + " " + 
          TQMisc.rAlign(sellValue9,6) + TQMisc.qvAlign(sellQty9);
    }else if(whichone == 286) {
      if(!bidValue10.equals("") || !bidQty10.equals("") || !sellValue10.equals("") || !sellQty10.equals("") )
        display = TQMisc.rAlign(bidValue10,6) + TQMisc.qvAlign(bidQty10) + " " + 
          TQMisc.rAlign(sellValue10,6) +TQMisc.qvAlign(sellQty10);
    }
    else if(whichone== 158){
      // Empty levels still contribute their separator: bidValue1 "10.2" with the rest empty gives
      // "10.2////".
      if(!bidValue1.equals("") || !bidValue2.equals("") || !bidValue3.equals("") || !bidValue4.equals("") || !bidValue5.equals(""))
        display = bidValue1 + "/" + bidValue2 + "/" + bidValue3 + "/" + bidValue4 + "/" + bidValue5;
    }else if(whichone== 159){
      if(!sellValue1.equals("") || !sellValue2.equals("") || !sellValue3.equals("") || !sellValue4.equals("") || !sellValue5.equals(""))
        display = sellValue1 + "/" + sellValue2 + "/" + sellValue3 + "/" + sellValue4 + "/" + sellValue5;
    }else if(whichone== 156){
      if(!bidQty1.equals("") || !bidQty2.equals("") || !bidQty3.equals("") || !bidQty4.equals("") || !bidQty5.equals(""))
        display = bidQty1 + "/" + bidQty2 + "/" + bidQty3 + "/" + bidQty4 + "/" + bidQty5;
    }else if(whichone== 157){
      if(!sellQty1.equals("") || !sellQty2.equals("") || !sellQty3.equals("") || !sellQty4.equals("") || !sellQty5.equals(""))
        display = sellQty1 + "/" + sellQty2 + "/" + sellQty3 + "/" + sellQty4 + "/" + sellQty5;
    }
    else if(whichone== 131)
      display = values[49].trim() + "/" + values[50].trim();
    else if(whichone== 146)
      display = values[52].trim() + "/" + values[53].trim();
    else if(whichone== 179)
      display = values[177] + "/" + values[178];
    else if(whichone== 182)
      display = values[180] + "/" + values[181];
    else if((whichone > 255 && whichone< 282)|| whichone > 286)
      display = valuesExt[whichone-256];
     else
      display = values[whichone];

    return display;
  }


  /**
   * Returns "" both for an id never requested and for one requested but not yet answered.
   */
  private String getDisplayOffset(String idUp)
  {

    Object obj = tRARIOffset.get(idUp);
    return (obj == null) ? "" : (String) obj;
  }

	/**
	 * Entry point for a cell that wants an id. Does nothing on a placeholder symbol (regger null)
	 * or when IList is null or empty, so no request is sent for such symbols. The returned display
	 * is not needed here because the listener already receives it on registration.
	 */
	public void addIDUPListener(int rowindex, int columnindex, IDUPListener listener,String idUp)
	{
    if(regger != null) {
	    String tempList = IList;
	    if(tempList != null && !tempList.equals(""))
        addIDUPListener(rowindex, columnindex, listener, idUp, "");
    }
  }

  /**
   * Dispatches by id. A non-numeric id goes to the offset path, 0 to 218 is storage, and 278, 282
   * to 286 and the rest of 256 to 425 take ext paths. Ids 219 to 255 return "" without
   * registering, and ids 426 and above return null. In each path the request is issued before the
   * display is read and the listener registered, so the listener gets whatever value is already
   * cached.
   */
  private String addIDUPListener(int rowindex, int columnindex, IDUPListener listener,String idUp, String display)
  {
    int whichone;
    try
    {
      whichone = Integer.parseInt(idUp);
    }catch(NumberFormatException ex)
    {
      return addIDUPListenerOffset(rowindex, columnindex, listener,idUp, "");
    }

    if(whichone > DISPLAY_MAX && whichone <= 255)
      return "";

    // For a virtual option no storage char is requested. The listener is registered under the
    // numeric id, and the single offset "(000" is requested once; updateVirtualOption splits its
    // replies into the storage ids.
    if(isVirtualOption() && whichone <= 255) {
      display = getDisplay(whichone);
      if(listener != null)
        regger.addIDUPListener(rowindex, columnindex, listener,idUp, display);
      requestVirtualOptionOffset("(000");
    }
    else if(whichone <=255) {
    	if(upTable[whichone][2] != null)
    	  addchar(upTable[whichone][2]);
      display = getDisplay(whichone);
      if(listener != null)
        regger.addIDUPListener(rowindex, columnindex, listener,idUp, display);
    }
    else if(whichone == 278)
        return addIDUPListenerExt278(rowindex, columnindex,listener,idUp,whichone);
    else if(whichone >= 282 && whichone <= 286)
        return addIDUPListenerExt282to286(rowindex, columnindex,listener,idUp,whichone);
    else if(whichone< 256+EXT_DISPLAY_SIZE)
        return addIDUPListenerExt(rowindex, columnindex,listener,idUp,whichone);
    else
      return null;

      return display;
  }

  /**
   * Generic ext id. The first request sends sendRARIExt and sets the slot's count and flag; later
   * calls for the same slot send nothing and leave the count as it is. The display is the raw
   * valuesExt slot.
   */
  private String addIDUPListenerExt(int rowindex, int columnindex
    , IDUPListener listener,String idUp, int whichone)
  {
    if( bExtSent[whichone-256] == false)
    {
      bExtSent[whichone-256] = true;
      extSent[whichone-256]++;
      icast.sendRARIExt(sym,whichone);
    }
    String display = valuesExt[whichone-256];
    if(listener != null)
      regger.addIDUPListener(rowindex, columnindex, listener,idUp, display);
    return display;
  }

  /**
   * Id 278 is not requested itself. It needs ext 271 and storage char 'r', from which updateExt
   * and updateStorage case 114 compute slot 22 (id 278). Its display is whatever slot 22 holds,
   * which is the blank " " until it is computed.
   */
  private String addIDUPListenerExt278(int rowindex, int columnindex
    , IDUPListener listener,String idUp, int whichone)
  {
    if(bExtSent[271-256] == false)
    {
      bExtSent[271-256] = true;
      extSent[271-256]++;
      icast.sendRARIExt(sym, 271);
    }
    addchar("r"); //for IDUP 114
    String display = valuesExt[whichone-256];
    if(listener != null)
      regger.addIDUPListener(rowindex, columnindex, listener,idUp, display);
    return display;
  }

   /**
    * Levels 6 to 10 come from depth fields filled by storage ids 60, 62, 91 and 93. The single
    * token "<>[]" therefore requests those four chars together, and it fails if any of them is
    * missing from IList.
    */
   private String addIDUPListenerExt282to286(int rowindex, int columnindex
    , IDUPListener listener,String idUp, int whichone)
  {
    addchar("<>[]"); //for IDUPs 282-286
    String display = getDisplay(whichone);
    if(listener != null)
      regger.addIDUPListener(rowindex, columnindex, listener,idUp, display);
    return display;
  }
  
  /**
   * Offset ids are requested once per key. The "" placeholder marks the request as outstanding and
   * is what getDisplayOffset returns until updateOffset stores the reply. Returns "" on a
   * placeholder symbol.
   */
  private String addIDUPListenerOffset(int rowindex, int columnindex, IDUPListener listener,String idUp, String display)
  {
    if(regger==null)
      return "";
    if(!tRARIOffset.containsKey(idUp))
    {
      tRARIOffset.put(idUp, "");
      icast.sendRARIOffset(sym,idUp);
    }
    display = getDisplayOffset(idUp);
    if(listener != null)
      regger.addIDUPListener(rowindex, columnindex, listener,idUp, display);
    return display;	
  }
  /**
   * The same once-only request as the offset path, but with no listener and no return value.
   */
  private void requestVirtualOptionOffset(String idUp) {
    if(!tRARIOffset.containsKey(idUp))
    {
      tRARIOffset.put(idUp, "");
      icast.sendRARIOffset(sym,idUp);
    }
    
  }

	/**
	 * One-off read of an id's current value without a listener. It still runs the request path, so
	 * an id not yet subscribed gets requested and its counters raised. Returns null for an empty
	 * value and when IList is null or empty.
	 */
	public String getDispItemValue(int whichone)
	{
    String tempList = IList;
    if(tempList == null) return null;
    if(tempList.equals("")) return null;
    String colValue = addIDUPListener(1,1, null, "" + whichone,null);
    return colValue.equals("") ? null : colValue;
	}

	/**
	 * One-off read of an offset id. The first call sends the request, so this returns null until
	 * updateOffset has stored a non-empty reply, and also returns null on a placeholder symbol.
	 */
	public String getOffsetItemValue(String str)
	{
		String colValue = addIDUPListenerOffset(1,1, null, str, null);
		return colValue.equals("") ? null : colValue;
	}

  public String getIList() {
    return IList;
  }

  public String getBaseItem() {
    return baseItem;
  }

  public String getBaseCode() {
    return baseCode;
  }

	/**
	 * Options with no page of their own fall back to "option.fpg". type is null on a placeholder
	 * symbol, hence the guard.
	 */
	public String getFullpage()
	{
    if(type != null)
    {
      if(type.equals("O") && fullpage.equals("")) {
        return "option.fpg";
      }
    }

    return fullpage;
	}

	public String getSymGroup()
	{
		return accessGroup;
	}

	/**
	 * Returns the number after the first '/' in remark, or -1 when remark is empty or that part is
	 * not an integer. With no '/', indexOf gives -1 and the whole remark is parsed. Examples:
	 * "1/32" gives 32, "8" gives 8, and "1/x" gives -1.
	 */
	public int getFraction()
	{
		if(remark.equals("")) return -1;

		int index = remark.indexOf('/');
		String str = remark.substring(index+1);
		try
		{
			return Integer.parseInt(str);
		}catch(Exception e){}
		return -1;
	}

  /**
   * Moves the last-price history one step older: 134 to 135 to 136 to 137, then on through 170 to
   * 174, dropping the old 174. Slot 134 keeps its value, so each caller overwrites it with the
   * newest price right after.
   */
  private void shiftLast() {
    values[174] = values[173];
    values[173] = values[172];
    values[172] = values[171];
    values[171] = values[170];
    values[170] = values[137];
    values[137] = values[136];
    values[136] = values[135];
    values[135] = values[134];
  }

	/**
	 * Undoes one addIDUPListener. Counts are lowered, but the release request waits for
	 * clearUnuseItem. Placeholder symbols return at once.
	 */
	public void removeIDUPListener(int rowindex, int columnindex, IDUPListener listener, String idUp)
	{
		int whichone;
		if(regger == null) return;
		try
		{
			whichone = Integer.parseInt(idUp);
		}catch(NumberFormatException ex)
		{
      // Offset ids only leave the listener table. An offset whose table ends up empty is released
      // by clearUnuseItem.
      regger.removeIDUPListener(rowindex, columnindex, listener, idUp);
      return;
		}

		// Virtual options requested no storage chars, so only the registration is removed.
		if(isVirtualOption()) {
		  regger.removeIDUPListener(rowindex, columnindex, listener, idUp);
		}else if(whichone <=255) {
			// Lowers the counts of the same column-2 token that addIDUPListener requested. Ids 219
			// to 255 registered nothing and skip removechar.
			if(whichone <= DISPLAY_MAX && upTable[whichone][2] != null)
			removechar(upTable[whichone][2]); 
      regger.removeIDUPListener(rowindex, columnindex, listener, idUp);
		}else{

      // 278 was built from ext 271 and storage 'r', so both are released here. Execution then
      // continues to the final else below, which lowers slot 22's count and removes the
      // registration under "278".
      if(whichone == 278)
      {
        if(extSent[271-256]>=1) extSent[271-256]--;
        regger.removeIDUPListener(rowindex, columnindex, listener, "271");
        removeIDUPListener(rowindex, columnindex, listener, "114");
      }

      // Mirrors addIDUPListenerExt282to286, which requested the four depth chars as one token.
      if(whichone >= 282 && whichone <= 286) {
        removechar("<>[]");
        regger.removeIDUPListener(rowindex, columnindex, listener, idUp);
      }else{
			if(extSent[whichone-256]>=1)
				extSent[whichone-256]--;
        regger.removeIDUPListener(rowindex, columnindex, listener, idUp);
      }
		}
  }

  /**
   * Forgets the offset locally and sends the release, so a later add for the same id sends a new
   * request.
   */
  public void sendRDRIOffset(String idUp) {
    tRARIOffset.remove(idUp);
    icast.sendRDRIOffset(sym, idUp);
  }

  /**
   * Sends the deferred releases in three passes: storage chars that were requested and now have a
   * zero count, offset ids with no listeners left, and ext slots as described in the note below.
   * Flags are cleared as each storage or ext release is sent, so those are not sent twice. Must be
   * called on an available symbol, since it reads IList and regger directly.
   */
  public void clearUnuseItem() {
    //clear storage
		for(int ll=0; ll < IList.length(); ll++)
		{
      if(bListSent[ll] == true && IListSent[ll]==0)
			{
        bListSent[ll] = false;
				icast.sendRDRI(sym, IList.charAt(ll));
      }
    }

    //clear offset
    Enumeration enumer = regger.listenersById.keys();
    // sendRDRIOffset removes the key from tRARIOffset, not from listenersById, so this enumeration
    // is not disturbed and the emptied table stays in listenersById.
    while (enumer.hasMoreElements()){
      String key = (String) enumer.nextElement();
      Hashtable tb = (Hashtable) regger.listenersById.get(key);
      if(tb.isEmpty() && key.startsWith("(") )
        sendRDRIOffset(key);
    }

    //clear ext
    for(int whichone = 0; whichone < EXT_DISPLAY_SIZE; whichone++)
		{
        // An ext slot that was requested and now has a zero count gets an RDRI for id slot+256,
        // and its bExtSent is cleared so the next add for it sends RARIExt again.
        if(bExtSent[whichone] == true && extSent[whichone] == 0)
        {
          bExtSent[whichone] = false;
          icast.sendRDRI(sym, whichone + 256);
        }
      }
	}

  /**
   * Forwards a watch request to icast. A leading "(" selects the offset form and is stripped, and
   * the remainder must parse as an int: "(012" becomes offset 12, and "57" becomes id 57. Any
   * parse failure or exception from icast is silently dropped.
   */
  public void sendWatch(int rowindex, int columnindex, IDUPListener listener,String idUp) {
    try {
      boolean offsetPar = false;

      if(idUp.startsWith("(")) {
        idUp = idUp.substring(1);
        offsetPar = true;
      }

      int whichone = Integer.parseInt(idUp);

      if(offsetPar) 
        icast.addIDUPListenerOffset(rowindex, columnindex, listener,sym,whichone) ;
      else 
        icast.addIDUPListener(rowindex, columnindex, listener,sym,whichone) ;

    }catch(Exception ee) {
    }
  }

  /**
   * Pushes an id's current display with the update flag false; updateLast uses it for the history
   * slots.
   */
  private void updateDisplay(int whichone)
  {
    String display = getDisplay(whichone);
    regger.updateListener(""+whichone, display);
	}

  /**
   * Pushes an id's display, and a sendSource of "U" marks it as an update in RegiMgr. Char
   * arguments widen to their code, which is how upTable chars address ids.
   */
  private void updateDisplay(int whichone,String sendSource)
  {
    String display = getDisplay(whichone);

    regger.updateListener(""+whichone, display, sendSource);
	}

  /**
   * Routes one reply. Ids starting with "(" are offsets: for a virtual option the data is first
   * split into storage ids, and then the raw text is stored under the offset id either way. Other
   * non-numeric ids are ignored. Numbers up to 255 go to storage, and larger ones go to ext.
   */
  public void receiveDUPxi(String idUp, String data, String sendSource)
  {
    int whichone;
  	if(idUp.charAt(0)=='(')
    {
      if(isVirtualOption()) 
        updateVirtualOption(data, sendSource);
      
      updateOffset(idUp, data, sendSource);
      return;
    }else
    {
      try{
        whichone = Integer.parseInt(idUp);
      }catch(NumberFormatException ex)
      {
        return;
      }
    }
    if(whichone <= 255)
      updateStorage(whichone, data, sendSource);
    else
      updateExt(whichone, data, sendSource);
  }

  /**
   * Refreshes the nine history slots that shiftLast moves, oldest first. They are reported with
   * the update flag false whatever the source.
   */
  private void updateLast() {
    updateDisplay(174);
    updateDisplay(173);
    updateDisplay(172);
    updateDisplay(171);
    updateDisplay(170);
    updateDisplay(137);
    updateDisplay(136);
    updateDisplay(135);
    updateDisplay(134);
  }

  /**
   * The data is stored before listeners are notified, so a listener that reads back through
   * getOffsetItemValue sees the new value.
   */
  private void updateOffset(String idUp, String data, String sendSource)
  {
  	tRARIOffset.put(idUp, data);
    regger.updateListener(idUp, data, sendSource);
	}

  /**
   * Stores the reply in slot id minus 256 and notifies the listeners of that id.
   */
  private void updateExt(int whichone, String data, String sendSource)
  {
  	valuesExt[whichone-256] = data;
    regger.updateListener(""+whichone, data, sendSource);

    // A 271 reply also yields id 278 once the contract size in values[217] is known. The value is
    // abs(value) times size divided by 100, with at most two decimals and grouping. Example: "5.5"
    // with size "10000" gives 550, shown as "550". A local formatter is used, so the shared fmt's
    // settings are untouched here.
    if(whichone == 271 && !values[217].equals("")) {
      try {
        NumberFormat fmt = NumberFormat.getInstance();
        fmt.setMaximumFractionDigits(2);
        fmt.setGroupingUsed(true);
        String myData = TQMisc.trim_alphabet(data);

        double updatedValue = Math.abs(Double.valueOf(myData).doubleValue());
        double contractSize = Double.valueOf(TQMisc.trim_alphabet(values[217])).doubleValue();
        double contractValue = (contractSize * updatedValue) / 100;
        valuesExt[22] = fmt.format(contractValue);
        regger.updateListener("278", valuesExt[22], sendSource);
      }catch(NumberFormatException ewe) {}
    }
  }

  /**
   * Splits one fixed-layout offset reply into storage ids. After two leading chars, IList holds
   * groups of three: an id char and a two-digit start position. Example: IList "xxA00B05" gives
   * two tags. Id 65 gets data chars 0 to 4 and id 66 gets chars 5 to the end, each with '/', ' ',
   * '(' and ')' removed. Any failure is logged and stops the remaining fields.
   */
  private void updateVirtualOption(String data, String sendSource)
  {
    try{
      int numTag = (IList.length() - 2) / 3;
      String tags = IList.substring(2) + " "; 
      // Room for at most 20 tags; a longer layout throws and is logged.
      int[] idUpList = new int[20];
      int[] posList = new int[20];
        
      for(int x = 0; x < numTag; x++) {
        int pp = 3 * x;
        idUpList[x] = tags.charAt(pp);
        posList[x] = Integer.parseInt(tags.substring(pp + 1, pp + 3));
      }
      int y;
      for(y = 0; y < numTag - 1; y++)
        updateStorage(idUpList[y],  TQMisc.removeCharInString(data.substring(posList[y],posList[y+1]),"/ ()"), sendSource);
      updateStorage(idUpList[y],  TQMisc.removeCharInString(data.substring(posList[y]),"/ ()"), sendSource);
    }catch(Exception ee) {
      TQMisc.debugEx("Exception in updateVirtualOption" + ee.toString());
    }
	}

  /**
   * Strips leading spaces only; trailing spaces and other whitespace stay.
   */
  private String trimLeft(String str) {
		char[] sq = str.toCharArray();      
		int jj = sq.length;
		if(jj == 0) return "";
		int ii = 0; 
		while(ii < jj && sq[ii] == ' ') ii++;
				
		return new String(sq ,ii , sq.length-ii);
  }  

  /**
   * Applies a storage reply. The left-trimmed value is stored, pushed and copied to the column-0
   * mirror id, and then the per-id case derives other slots and depth fields. The ids in
   * displayChar are refreshed only after the switch, so they show the derived values. Finally, a
   * "U" source stamps the update time. Any exception is logged and ends the update, which skips
   * the later refreshes.
   */
  private void updateStorage(int whichone, String data, String sendSource)
  {
    if(whichone < STORAGE_MIN || whichone > STORAGE_MAX)
      return;

    String displayChar;
    String clientone = data;
      try
      {
      //remove leading spaces
    	  clientone = trimLeft(data);
		String oldData = values[whichone];

    	  // oldData, read above, is what cases 49 and 51 push into the price history.
    	  values[whichone] = clientone;
        updateDisplay(whichone, sendSource);

      // Mirror ids are written directly rather than through this method, so they get no
      // derivations of their own.
      if(upTable[whichone][0].equals("") == false)
      {
    	  char cc = upTable[whichone][0].charAt(0);

        values[cc] = clientone;
        updateDisplay(cc, sendSource);
      }

      // Cases append extra ids to this list when they change more slots than the row names.
      displayChar = upTable[whichone][1];

      // Splits the value into fields, or yields null. Cases that index result without a null check
      // rely on the surrounding catch when a field is missing.
      String[] result = extract(clientone);

      switch(whichone)
      {
      // Three bid prices arrive together. accessGroup "003" formats them with formatValueHK, and
      // other groups use formatValue. A null result clears the three levels, and the mirrors 151,
      // 199 and 201 are refreshed either way.
      case 40:
        if(result == null) {
          bidValue1 = "";
          bidValue2 = "";
          bidValue3 = "";
        }else{
        if(accessGroup.equals("003")) {
          bidValue1 = TQMisc.formatValueHK(result[0]);
          bidValue2 = TQMisc.formatValueHK(result[1]);
          bidValue3 = TQMisc.formatValueHK(result[2]);
        }else{
          bidValue1 = TQMisc.formatValue(result[0]);
          bidValue2 = TQMisc.formatValue(result[1]);
          bidValue3 = TQMisc.formatValue(result[2]);
        }
        }
        values[151] = bidValue1;
        values[199] = bidValue2;
        values[201] = bidValue3;
        updateDisplay(151, sendSource);
        updateDisplay(199, sendSource);
        updateDisplay(201, sendSource);
        break;
      case 41:
        if(result == null) {
          sellValue1 = "";
          sellValue2 = "";
          sellValue3 = "";
        }else{
          if(accessGroup.equals("003")) {
            sellValue1 = TQMisc.formatValueHK(result[0]);
            sellValue2 = TQMisc.formatValueHK(result[1]);
            sellValue3 = TQMisc.formatValueHK(result[2]);
          }else{
            sellValue1 = TQMisc.formatValue(result[0]);
            sellValue2 = TQMisc.formatValue(result[1]);
            sellValue3 = TQMisc.formatValue(result[2]);
          }
        }
        values[152] = sellValue1;
        values[200] = sellValue2;
        values[202] = sellValue3;
        updateDisplay(152, sendSource);
        updateDisplay(200, sendSource);
        updateDisplay(202, sendSource);
        break;
      // A new base value recomputes percent change (139) and absolute change (140) against the
      // last price in values[51]. Each is computed only when the feed does not send it itself,
      // that is, when IList lacks 'Y' (89) or 'Z' (90). Example: base 100 and last 105 give 0.05,
      // so 139 becomes "+5" with fmt's current digits and 140 becomes "+5.0000".
      case 48:
        if(IList.indexOf(89) == -1) {
          try {
            double baseValue = Double.valueOf(TQMisc.trim_alphabet(clientone)).doubleValue();
            double lastValue = Double.valueOf(TQMisc.trim_alphabet(values[51])).doubleValue();
            if(baseValue != 0.0 && lastValue != 0.0) {
              double change = (lastValue - baseValue) / baseValue;
              values[139] = (change >= 0.0 ? "+" : "") + fmt.format(change * 100.0);
              updateDisplay(139, sendSource);
            }
          }catch(NumberFormatException nfe) {}
        }
        if(IList.indexOf(90) == -1) {
          try {
            double baseValue = Double.valueOf(TQMisc.trim_alphabet(clientone)).doubleValue();
            double lastValue = Double.valueOf(TQMisc.trim_alphabet(values[51])).doubleValue();
            if(baseValue != 0.0) {
              double change = lastValue - baseValue;
              fmt.setMaximumFractionDigits(4);
              fmt.setMinimumFractionDigits(4);
              values[140] = (change >= 0.0 ? "+" : "") + fmt.format(change);
              updateDisplay(140, sendSource);
            }
          }catch(NumberFormatException nfe) {}
        }
        break;
      case 65:
        bidQty1 = clientone;
        break;
      case 66:
        bidQty2 = clientone;
        break;
      case 67:
        sellQty1 = clientone;
        break;
      case 68:
        sellQty2 = clientone;
        break;
      // Both quantities come from one split value and are stored unformatted, unlike the prices of
      // cases 40 and 41.
      case 85:
        bidQty1 = result[0];
        sellQty1 = result[1];
        break;
      case 123:
        bidQty1 = result[0];
        bidQty2 = result[1];
        break;
      case 125:
        sellQty1 = result[0];
        sellQty2 = result[1];
        break;
      // Id 49 stands in for the last price only when IList lacks '3' (51). Its value then goes to
      // 51 and 133, to the calls-and-puts slots, and to the newest history entry, with the
      // previous 49 value shifted down. displayChar gains the extra refreshes, 'L' included.
      case 49:
        if(IList.indexOf(51) == -1) {
          values[51] = clientone;
          values[133] = values[51];
          updateDisplay(51, sendSource);
          updateDisplay(133, sendSource);

          //update calls & puts
					values[70] = clientone;
          values[71] = clientone;
          values[162] = clientone;
          values[163] = clientone;

          shiftLast();

          values[134] = oldData;

          displayChar += "\u00a2\u00a3L";

          // With neither 'Y' nor 'Z' carried and a base in values[48], change = round(new - base,
          // 4) and percent = round(change * 100 / base, 2). Example: 10.5 against 10 gives
          // "+0.5000" and "+5.00". A non-numeric new value leaves change at 0.0, so 140 shows
          // "+0.0000".
          if(IList.indexOf(89) == -1 && IList.indexOf(90) == -1) {
            try {
              if (!values[48].equals("")) {
                double present = 0.0;
                try {
                  present = TQMisc.round(
                      Double.valueOf(TQMisc.trim_alphabet(clientone)).
                      doubleValue() -
                      Double.valueOf(TQMisc.trim_alphabet(values[48])).doubleValue(),
                      4);
                }catch (NumberFormatException ee) {}

                fmt.setMaximumFractionDigits(4);
                fmt.setMinimumFractionDigits(4);
                values[140] = fmt.format(present);
                    
                if (!values[140].startsWith("-")) {
                  values[140] = "+" + values[140];
                }
            
                double percentage = TQMisc.round(present * 100.00 /
                    Double.valueOf(TQMisc.trim_alphabet(values[48]))
                    .doubleValue(), 2);
            
                fmt.setMaximumFractionDigits(2);
                fmt.setMinimumFractionDigits(2);
                values[139] = fmt.format(percentage);
                    
                if (!values[139].startsWith("-")) {
                  values[139] = "+" + values[139];
                }
                    
                updateDisplay(139, sendSource);
                updateDisplay(140, sendSource);
              }
            }
            catch (NumberFormatException nfe) {}
          }
        }

        break;
      // A direct last price. The previous value goes into history, and then 51 and the
      // calls-and-puts slots take the new one.
      case 51:
        shiftLast();
        values[134] = oldData;
        values[51] = clientone;
        //update calls & puts
        values[70] = clientone;
        values[71] = clientone;
        values[162] = clientone;
        values[163] = clientone;

        // When the feed sends the premium 'Z' but not the percent 'Y', percent = premium / (last -
        // premium). Example: last 12 and premium 2 give 0.2, shown as "+20" with fmt's current
        // digits.
        if(IList.indexOf(89) == -1 && IList.indexOf(90) > -1) {
          try {
            double lastValue = Double.valueOf(TQMisc.trim_alphabet(clientone)).doubleValue();
            if(lastValue != 0.0 && !values[90].trim().equals("")) {
              double premium = Double.valueOf(TQMisc.trim_alphabet(values[90])).doubleValue();
              double change = premium / (lastValue - premium);
              values[139] = (change >= 0.0 ? "+" : "") + fmt.format(change * 100.0);
              updateDisplay(139, sendSource);
            }
          }catch(NumberFormatException nfe) {}
        }
        // With neither carried, percent = (last - base) / base, as in case 48.
        if(IList.indexOf(89) == -1 && IList.indexOf(90) == -1) {
          try {
            double lastValue = Double.valueOf(TQMisc.trim_alphabet(clientone)).doubleValue();
            double baseValue = Double.valueOf(TQMisc.trim_alphabet(values[48])).doubleValue();
            if(lastValue != 0.0 && baseValue != 0.0) {
              double change = (lastValue - baseValue) / baseValue;
              values[139] = (change >= 0.0 ? "+" : "") + fmt.format(change * 100.0);
              updateDisplay(139, sendSource);
            }
          }catch(NumberFormatException nfe) {}
        }
        // A non-numeric value here is caught by the inner try, so the display refresh and the
        // time stamp at the end of this method still run.
        if(IList.indexOf(90) == -1 && !values[48].trim().equals("")) {
          try {
            double lastValue = Double.valueOf(TQMisc.trim_alphabet(clientone)).doubleValue();
            double baseValue = Double.valueOf(TQMisc.trim_alphabet(values[48])).doubleValue();
            if(lastValue != 0.0 && baseValue != 0.0) {
              double change = lastValue - baseValue;
              fmt.setMaximumFractionDigits(4);
              values[140] = (change >= 0.0 ? "+" : "") + fmt.format(change);
              updateDisplay(140, sendSource);
            }
          }catch(NumberFormatException nfe) {}
        }
        break;
      // A pair of values: the first goes to 49 and 129, and the second to 50 and 130. If no last
      // price has arrived yet, values[77] becomes the newest history entry instead.
      case 57:
        values[49] = result[0];
        values[129] = result[0];
        if(values[51].equals("")) {
          shiftLast();
          values[134] = values[77];
          displayChar += "L";
        }
        values[50] = result[1];
        values[130] = result[1];
        break;
      // Four fields: the last price, followed by three history prices that are written into 134 to
      // 136 after the shift.
      case 72:
        values[51] = result[0];
        values[133] = result[0];
        //update calls & puts
				values[70] = result[0];
        values[71] = result[0];
        values[162] = result[0];
        values[163] = result[0];

        shiftLast();
        values[134] = result[1];
        values[135] = result[2];
        values[136] = result[3];

        break;
      // The current last price moves into history and the second field becomes the new last price;
      // the first field is not stored.
      case 76:
        shiftLast();
        values[134] = values[51];
        values[51] = result[1];
        values[133] = result[1];
        //update calls & puts
				values[70] = result[1];
				values[71] = result[1];
        values[162] = result[1];
        values[163] = result[1];
        break;
      // Two fields, split into 54/147 and 69/148.
      case 78:
        values[54] = result[0];
        values[147] = result[0];
        values[69] = result[1];
        values[148] = result[1];
        break;
      // Each field is written only if present, so a one-field reply updates 48 and 153 and keeps
      // 79 and 154.
      case 80:
    	      if(result == null) break;
    	      if(result.length>=1)
	    	  {
    	    	  values[48] = result[0];
	    	      values[153] = result[0];
	    	  }
    	      if(result.length>=2)
    	      {
    	    	  values[79] = result[1];
	    	      values[154] = result[1];
    	      }
		  		break;
      // Shares slots 54/147 with case 78. The second field goes to 73 and 155, which case 88 also
      // writes.
      case 86:
        values[54] = result[0];
        values[147] = result[0];
        values[73] = result[1];
        values[155] = result[1];
        break;
      case 88:
        if(result == null) break;
        if(result.length>=1)
        {
    	      values[34] = result[0];
	    	      values[160] = result[0];
        }
        if(result.length>=2)
        {
	    	  values[73] = result[1];
          values[155] = result[1];
        }
        break;
      // For types W, C and P, the whole value goes to 215 and the two fields to 216 and 217, the
      // contract size used for id 278. Other types use 177 to 179 instead. A null result leaves
      // everything unchanged.
      case 114:
        if(result == null) break;
        if(type.equals("W") || type.equals("C") || type.equals("P"))
        {
          values[215] = clientone;
          values[216] = result[0];
          values[217] = result[1];
          displayChar += "\u00d7\u00d8\u00d9";

          // Recomputes 278 when ext slot 15 (id 271) has data, as abs(value) * size / 100
          // formatted with the shared fmt.
          if(!valuesExt[15].equals(" ") && !values[217].equals(" ") && !clientone.equals(" ")) {
            try {
              double currentvalue = Math.abs(Double.valueOf(TQMisc.trim_alphabet(valuesExt[15])).doubleValue());
              double contractSize = Double.valueOf(TQMisc.trim_alphabet(values[217])).doubleValue();
              double contractValue = (contractSize * currentvalue) / 100;
              valuesExt[22] = fmt.format(contractValue);
              regger.updateListener("278", valuesExt[22], sendSource);
            }catch(NumberFormatException ewe) {}

          }

        }else{
          values[179] = clientone;
          values[177] = result[0];
          values[178] = result[1];
          displayChar += "\u00b3\u00b1\u00b2";
        }
        break;
      // Two fields for 180 and 181, which getDisplay joins as id 182.
      case 115:
        values[180] = result[0];
        values[181] = result[1];
        break;
      // Fields go both to 149/150 and to 151/152, the same slots cases 40 and 41 use for the first
      // bid and sell price.
      case 124:
    	  if(result == null) break;
    	  if(result.length >= 1)
    	  {
    		  values[149] = result[0];
    		  values[151] = result[0];
    	  }
    	  if(result.length >= 2)
    	  {
    		  values[150] = result[1];
    		  values[152] = result[1];
    	  }
        break;
        // The premium arrives directly: percent = premium / (last - premium) * 100, rounded to two
        // places. This is skipped while 'Y' is carried or the last price is zero. Example: last 12
        // and premium 2 give "+20.00".
        case 90:

          if(IList.indexOf(89) == -1)
          {
            try
            {
              String premium = TQMisc.trim_alphabet(clientone);
              String dupdata = TQMisc.trim_alphabet(values[51]);

              if(Double.valueOf(dupdata).doubleValue() != 0)
              {
                double percentage = TQMisc.round(Double.valueOf(premium).doubleValue() / (Double.valueOf(dupdata).doubleValue() - Double.valueOf(premium).doubleValue()) * 100.00, 2);
                fmt.setMaximumFractionDigits(2);
                fmt.setMinimumFractionDigits(2);
                values[139] = ((percentage >= 0.0) ? "+" : "") + fmt.format(percentage);
                updateDisplay(139, sendSource);
              }
            }catch(NumberFormatException e){}
          }
          break;
        // Sell quantities. Without 'A' (65) in IList the three fields are levels 1 to 3; with it
        // they are levels 3 to 5, with levels 1 and 2 coming from cases 67 and 68. An eight-field
        // reply also fills levels 6 to 10. A null result sets the affected levels to "0", and the
        // composed level rows are refreshed afterwards.
        case 62:
          if(IList.indexOf('A') == -1)
          {
            if(result != null)
            {
              sellQty1 = result[0];
              sellQty2 = result[1];
              sellQty3 = result[2];
            }else{
              sellQty1 = "0";
              sellQty2 = "0";
              sellQty3 = "0";
            }
          }else{
            if(result != null)
            {
              sellQty3 = result[0];
              sellQty4 = result[1];
              sellQty5 = result[2];
            }else{
              sellQty3 = "0";
              sellQty4 = "0";
              sellQty5 = "0";
            }

            // With id 65 carried and a null result, levels 3 to 5 are set to "0" and levels 6
            // to 10 keep their values.
            if(result != null && result.length == 8)
            {
              sellQty6 = result[3];
              sellQty7 = result[4];
              sellQty8 = result[5];
              sellQty9 = result[6];
              sellQty10 = result[7];
            }

            updateDisplay(166, sendSource);
            updateDisplay(167, sendSource);
            updateDisplay(168, sendSource);
          }
          updateDisplay(164, sendSource);
          updateDisplay(165, sendSource);
          updateDisplay(282, sendSource);
          updateDisplay(283, sendSource);
          updateDisplay(284, sendSource);
          updateDisplay(285, sendSource);
          updateDisplay(286, sendSource);
          break;
        // Bid counterpart of case 62. When 'A' is carried, levels 1 and 2 come from cases 65 and
        // 66.
        case 60:
          if(IList.indexOf('A') == -1)
          {
            if(result != null)
            {
              bidQty1 = result[0];
              bidQty2 = result[1];
              bidQty3 = result[2];
            }else{
              bidQty1 = "0";
              bidQty2 = "0";
              bidQty3 = "0";
            }
          }else{

            if(result != null)
            {
              bidQty3 = result[0];
              bidQty4 = result[1];
              bidQty5 = result[2];
            }else{
              bidQty3 = "0";
              bidQty4 = "0";
              bidQty5 = "0";
            }

            if(result != null && result.length == 8)
            {
              bidQty6 = result[3];
              bidQty7 = result[4];
              bidQty8 = result[5];
              bidQty9 = result[6];
              bidQty10 = result[7];
            }

          }
          updateDisplay(164, sendSource);
          updateDisplay(165, sendSource);
          updateDisplay(282, sendSource);
          updateDisplay(283, sendSource);
          updateDisplay(284, sendSource);
          updateDisplay(285, sendSource);
          updateDisplay(286, sendSource);
          break;
        // Takes chars 9 to 13 of a value at least 14 chars long into 55 and 190; shorter values
        // change nothing. Example: "0123456789ABCDEF" gives "9ABCD".
        case 59:
          if(clientone.length() > 13)
          {
            values[55] = clientone.substring(9,14);
            values[190] = values[55];
          }
          break;
        // Bid levels 4 and 5. Only accessGroup "003" also writes slots 203 and 205 and, with seven
        // fields, fills levels 6 to 10 and refreshes them. Other groups update just the two
        // fields.
        case 91:
          if(result == null) {
            bidValue4 = "";
            bidValue5 = "";
          } else{
            if(accessGroup.equals("003")) {
              bidValue4 = TQMisc.formatValueHK(result[0]);
              bidValue5 = TQMisc.formatValueHK(result[1]);
              values[203] = bidValue4;
              values[205] = bidValue5;
              updateDisplay(203, sendSource);
              updateDisplay(205, sendSource);

              if(result.length == 7)
              {
                bidValue6 = TQMisc.formatValueHK(result[2]);
                bidValue7 = TQMisc.formatValueHK(result[3]);
                bidValue8 = TQMisc.formatValueHK(result[4]);
                bidValue9 = TQMisc.formatValueHK(result[5]);
                bidValue10 = TQMisc.formatValueHK(result[6]);

              updateDisplay(282, sendSource);
              updateDisplay(283, sendSource);
              updateDisplay(284, sendSource);
              updateDisplay(285, sendSource);
              updateDisplay(286, sendSource);

              }
            } else{
              bidValue4 = TQMisc.formatValue(result[0]);
              bidValue5 = TQMisc.formatValue(result[1]);
            }
          }
          break;
        // Sell counterpart of case 91, using slots 204 and 206.
        case 93:
          if(result == null) {
            sellValue4 = "";
            sellValue5 = "";
          } else{
            if(accessGroup.equals("003")) {
              sellValue4 = TQMisc.formatValueHK(result[0]);
              sellValue5 = TQMisc.formatValueHK(result[1]);
              values[204] = sellValue4;
              values[206] = sellValue5;
              updateDisplay(204, sendSource);
              updateDisplay(206, sendSource);
              if(result.length == 7)
              {
                sellValue6 = TQMisc.formatValueHK(result[2]);
                sellValue7 = TQMisc.formatValueHK(result[3]);
                sellValue8 = TQMisc.formatValueHK(result[4]);
                sellValue9 = TQMisc.formatValueHK(result[5]);
                sellValue10 = TQMisc.formatValueHK(result[6]);

                updateDisplay(282, sendSource);
              updateDisplay(283, sendSource);
              updateDisplay(284, sendSource);
              updateDisplay(285, sendSource);
              updateDisplay(286, sendSource);

              }
            } else{
              sellValue4 = TQMisc.formatValue(result[0]);
              sellValue5 = TQMisc.formatValue(result[1]);
            }
          }
        	}
        

        // Each char code in displayChar is a display id to refresh, so one reply can update
        // several cells.
        char[] charone = displayChar.toCharArray();

        for(int dis1 = 0;dis1 < charone.length;dis1++)
        {
        	char cc2 = charone[dis1];
        	if(cc2 == 'L') // 'L' refreshes the whole last-price history
        		updateLast();
        	else
          	  updateDisplay(cc2, sendSource);
        }
		
    	String myDisp;
    
        // Only live updates are stamped: 128 from TQMisc.getGMTime and 161 from
        // TQMisc.getLocalTime, each followed by ":" and two-digit seconds, so second 7 gives
        // ":07".
        if(sendSource.equals("U"))
        {
          myDisp = ":" + ((TQMisc.getPastSecond() >= 10) ? "" + TQMisc.getPastSecond() : "0" + TQMisc.getPastSecond());
  
          values[128] = TQMisc.getGMTime() + myDisp;
          values[161] = TQMisc.getLocalTime() + myDisp;
          updateDisplay(128, sendSource);
          updateDisplay(161, sendSource);
        }
      }catch(Exception f)
      {
        TQMisc.debugEx("TQSymbol.updateStorage: sym=" + sym + "code=" + whichone +
          "data=" + clientone + f.toString());
      }
	}


  /**
   * Per-symbol listener registry. listenersById maps an id string to a table of the listeners
   * watching that id.
   */
  private class RegiMgr {
    private Hashtable listenersById;

	  public RegiMgr()
	  {
      listenersById = new Hashtable(20);
    }

	  public void destroy()
	  {
      listenersById.clear();
    }

	  public void clearUp()
	  {
      listenersById.clear();
    }

    /**
     * Registers one listener for an id. Unless the id is 128 or 161 or the display is empty, the
     * listener is sent the current display at once, so a new cell does not wait for the next
     * reply. A null listener throws inside, and the exception is only logged.
     */
    public void addIDUPListener(int rowindex, int columnindex, IDUPListener listener, String whichone, String display)
    {
      try
      {
        Hashtable hh = (Hashtable) listenersById.get(whichone);
        if(hh == null)
        {
          hh = new Hashtable(10);
          listenersById.put(whichone,hh);
        }
        // The key is row/column/class name, so one cell holds at most one listener per class and
        // adding again replaces it. updateListener parses the row and column back from this key.
        hh.put(rowindex + "/" + columnindex + "/" + listener.getClass().getName(), listener);
        if(!whichone.equals("128") && !whichone.equals("161") && !display.equals("")) {
          listener.valueUpdated(rowindex, columnindex, display, false, sym, whichone);
        }
      }catch(Exception e)
      {
        TQMisc.debugEx("TQSymbol.RegiMgr.addIDUPListener:" + e.toString());
      }
    }

    /**
     * Matches on the same key, so any listener of the same class in that cell is removed.
     */
    public void removeIDUPListener(int rowindex, int columnindex, IDUPListener listener, String whichone)
    {
      try
      {
        Hashtable hh = (Hashtable) listenersById.get(whichone);

        if(hh != null)
          hh.remove(rowindex + "/" + columnindex + "/" + listener.getClass().getName());
      }catch(Exception ee) {
        TQMisc.debugEx("RegiMgr.removeIDUPListener" + ee.toString());
      }
    }

  /**
   * Pushes data to every listener of the id with the update flag false. An exception stops the
   * remaining listeners and is logged.
   */
  public void  updateListener(String whichone, String data)
  {
    try{
      Hashtable h = (Hashtable) listenersById.get(whichone);
      String[] result;
      if(h != null) {

        int rowindex;
        int colindex;

        Enumeration enumer = h.keys();
        while (enumer.hasMoreElements()){
          String key = (String) enumer.nextElement();
          // extract splits the key on '/', and fields 0 and 1 are row and column, so "3/5/..."
          // gives row 3, column 5.
          result = extract(key);

          rowindex = Integer.parseInt(result[0]);
          colindex = Integer.parseInt(result[1]);

          IDUPListener lis = (IDUPListener) h.get(key);
          lis.valueUpdated(rowindex, colindex, data, false, sym, whichone);
        }
      }
    } catch(Exception e){
      TQMisc.debugEx("RegiMgr.updateListener" + e.toString());
      }
	}

  /**
   * Same as the two-argument form, but the flag passed to valueUpdated is true only when
   * sendSource is "U".
   */
  public void updateListener(String whichone, String data, String sendSource)
  {
    try{
      Hashtable h = (Hashtable) listenersById.get(whichone);
      String[] result;
      if(h != null)
      {
        int rowindex;
        int colindex;

        Enumeration enumer = h.keys();
        while (enumer.hasMoreElements()){
          String key = (String) enumer.nextElement();
          result = extract(key);

          IDUPListener lis = (IDUPListener) h.get(key);
          rowindex = Integer.parseInt(result[0]);
          colindex = Integer.parseInt(result[1]);

          if(sendSource.equals("U"))
            lis.valueUpdated(rowindex, colindex, data, true, sym, whichone);
          else
            lis.valueUpdated(rowindex, colindex, data, false, sym, whichone);
        }
      }
    } catch(Exception e){
      TQMisc.debugEx("RegiMgr.updateListener" + e.toString());
    }
	}

  /**
   * The same offset release pass as the middle part of clearUnuseItem, run from inside the
   * registry.
   */
  public void clearUnuseItemOffset() {
      Enumeration enumer = listenersById.keys();
      while (enumer.hasMoreElements()){
        String key = (String) enumer.nextElement();
        Hashtable tb = (Hashtable) listenersById.get(key);
        if(tb.isEmpty() && key.startsWith("(") )
          TQSymbol.this.sendRDRIOffset(key);
      }
  }
  }
}
