/*
 * Static helpers for an Android market-data client. They split and pad text, shorten volume and
 * value figures with K/M/B/G suffixes, shift server time strings in yyyyMMddHHmm[ss] form by hour
 * offsets, run zlib deflate and inflate through JZlib, and read device and resource details.
 * Several members share static state. timeZone feeds updateLocalTime and the one-argument
 * adjustTimeZone. updateHKTime(String) sets the stored time string, the date and last_timer, and
 * getHKTime and getPastSecond read them back. updateGMTime stores the GMT string and derives
 * localTime from it. Both compression methods report every status other than Z_OK through
 * CHECK_ERR, which throws.
 */
package misc;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;

import com.jcraft.jzlib.JZlib;
import com.jcraft.jzlib.ZStream;
import com.tq.TQApp;

import java.io.InputStreamReader;
import java.io.StringBufferInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class TQMisc {

	/**
	 * Hour offset used by updateLocalTime and adjustTimeZone(String); it starts at 8 and may hold
	 * a fraction such as 5.5.
	 */
	private static double timeZone = 8;

	public static final int BROKEN_NORMAL = 0;
	public static final int BROKEN_USER_LOGOUT = 1;
	public static final int BROKEN_DBLOGIN = 2;
	public static final int BROKEN_BACK_DISC = 3;
	public static final int BROKEN_INIT = 4;
	/**
	 * Starts at BROKEN_INIT, one of the five BROKEN_* codes above.
	 */
	public static int brokenType = BROKEN_INIT;

	public static final String STOCKFILE = "hkexs.fpg";
	public static final String WARRANTFILE = "hkexw.fpg";
	public static final String DEFAULT_HOST1 = "ra.server.example";
	public static final String DEFAULT_HOST2 = "rb.server.example";

	public static int STATE_NOT_CONNECT = 0;
	public static int STATE_CONNECTING = 1;
	public static int STATE_CONNECTED = 2;

	public static IApp iapp;

	/**
	 * Durations in milliseconds: HOUR is 3,600,000 and DAY is 86,400,000.
	 */
	public static final long MIN = 60000;
	public static final long HOUR = MIN * 60;
	public static final long DAY = HOUR * 24;
	/**
	 * Wall-clock milliseconds of the last time update, set by both updateHKTime overloads and read
	 * by getPastSecond.
	 */
	public static long last_timer = 0;
	public static final float GESTURE_THRESHOLD_DIP = 5.0f;
	public static float curr_hold_dip = GESTURE_THRESHOLD_DIP;

	private static String HKTime = "";
	private static String GMTime = "";
	private static String localTime = "";
	private static Date HKDate;
	private static long lastUpdateTime;

	private static String TZTime = "";
    /**
     * The limits ±1,000,000,000, kept both as numbers and as the matching strings below.
     */
    public static long MAX_LONG=1000000000;
    public static long MIN_LONG=-1000000000;
    public static String MIN_VALUE="-1000000000";
    public static String MAX_VALUE="1000000000";
    public static String LOCALE="zh_TW";
    public static final String msgVersion = "20240311v3.5";
    public static boolean isSg=false;
    public static boolean isIndia=false;

    public static void setIApp(IApp ict) {
		iapp = ict;
	}

	public static IApp getIApp() {
		return iapp;
	}

	/**
	 * Calls the hidden SystemProperties.get through reflection. Because get is static, the
	 * receiver passed to invoke does not matter. If reflection fails, the stack trace is printed
	 * and null is returned.
	 */
	public static String getEMUI() {
		String manufacturer = null;
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getDeclaredMethod("get", String.class);
			manufacturer = (String) (get.invoke(c, "ro.build.version.emui"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return manufacturer;
	}

	public static String getSystemVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getSystemModel() {
		return Build.MODEL;
	}

	public static String getDeviceBrand() {
		return Build.BRAND;
	}

	/**
	 * True only for the large and xlarge screen-size buckets; normal and small screens give false.
	 */
	public static boolean isTablet(Context context) {

		boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		return (xlarge || large);
	}

	public static boolean isScreenOriatationPortrait(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * Returns null for null or empty input, or when no token is found. StringTokenizer treats each
	 * character of delimeter as its own separator and skips runs of them, so "a,,b" split on ","
	 * gives ["a","b"].
	 */
	public static String[] extract(String src, String delimeter) {
		if ((src == null) || (delimeter == null) || src.equals("")
				|| delimeter.equals("")) {
			return null;
		}

		StringTokenizer st = new StringTokenizer(src, delimeter);

		String[] result;

		int size = st.countTokens();
		if (size <= 0) {
			return null;
		}
		result = new String[size];

		for (int i = 0; i < size; i++) {
			result[i] = st.nextToken();
		}

		return result;

	}

	/**
	 * Reads a static int field by name from c, such as a generated resource class. The receiver
	 * given to getInt does not matter for a static field. Any failure, such as a missing field,
	 * prints the trace and returns -1.
	 */
	public static int getResId(String variableName, Context context,
			Class<?> c) {
		try {
			Field idField;
			idField = c.getDeclaredField(variableName);
			return idField.getInt(idField);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Splits on spaces and trims the rest after each cut, so runs of spaces count as one break: "a
	 * b c" gives ["a","b","c"]. A leading space yields an empty first piece, and "a " gives
	 * ["a",""]. The fixed array holds at most 100 pieces.
	 */
	public static String[] extract2(String src) {

		String[] tmp = new String[100];

		int idx = src.indexOf(" ");
		int cnt = 0;
		while (idx > -1) {
			tmp[cnt] = src.substring(0, idx);
			src = src.substring(idx);
			src = src.trim();
			cnt++;
			idx = src.indexOf(" ");
		}
		tmp[cnt] = src;
		String[] result = new String[cnt + 1];
		for (int i = 0; i <= cnt; i++) {
			result[i] = tmp[i];
		}
		return result;
	}

	/**
	 * Sleeps for 20 ms; see faint(long).
	 */
	public static void faint() {
		faint(20);
	}

	/**
	 * StringBufferInputStream turns each char into its low 8 bits, so this re-decodes a string
	 * whose chars each carry one raw byte (as byteArrayToString builds) using the charset enc.
	 * Multi-byte sequences give fewer chars than data_len. Empty input, or any exception such as
	 * an unknown charset name, returns msg unchanged.
	 */
	public static String getUnicodeString(String msg, String enc) {
		int data_len = msg.length();
		if (data_len > 0) {
			try {
				StringBufferInputStream bin = new StringBufferInputStream(msg);
				InputStreamReader reader = new InputStreamReader(bin, enc);
				char[] buffer = new char[data_len];
				int r = reader.read(buffer, 0, data_len);
				String decoded = new String(buffer, 0, r);
				reader.close();
				msg = decoded;
			} catch (Exception e) {
			}
		}
		return msg;
	}

	/**
	 * An interrupt ends the sleep early and the exception is swallowed.
	 */
	public static void faint(long millisecond) {
		try {
			Thread.sleep(millisecond);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Returns def_value when the text does not parse or falls outside the inclusive range [min,
	 * max]. For example ("42", 0, 10, 5) gives 5. A null init makes parseInt throw
	 * NumberFormatException, which also yields def_value.
	 */
	public static int parseStringToInt(String init, int min, int max,
			int def_value) {
		try {
			int value = Integer.parseInt(init);
			if ((value >= min) && (value <= max)) {
				return value;
			} else {
				return def_value;
			}

		} catch (NumberFormatException e) {
		}
		return def_value;
	}

	/**
	 * Compares a signed byte with a char, so only chars 0–127 can match. Returns the first index
	 * at or after start_index, or -1.
	 */
	public static int FindCharInByteArray(char char_, byte[] src, int start_index) {
		for (int i = start_index; i < src.length; i++) {
			if (src[i] == char_)
				return i;
		}
		return -1;
	}

 /**
  * Restarts the elapsed-seconds clock without changing the stored time string.
  */
 public static void updateHKTime() {
  last_timer = System.currentTimeMillis();
 }

	/**
	 * Whole seconds since last_timer, capped at 59. Before any update last_timer is 0, so the
	 * result is 59.
	 */
	public static int getPastSecond() {
		long now = System.currentTimeMillis();

		int sec = (int) ((now - last_timer) / 1000);

		if (sec > 59) {
			sec = 59;
		}
		return sec;

	}

	public static void debugEx(String str) {
		Log.e("Ex", str);
	}

	public static void debugMes(String str) {
		Log.d("TQAndroid", str);
	}

	/**
	 * Repeats the character with code encode len times; a len of 0 gives "". getNumberString uses
	 * this for zero padding.
	 */
	public static String getStringOf(int encode, int len) {
		StringBuffer buff = new StringBuffer(len);
		for (int i = 0; i < len; i++) {
			buff.append((char) encode);
		}
		return buff.toString();
	}
	/**
	 * Shortens an integer figure. The input comes back unchanged when it is empty, already ends in
	 * B/M/K, contains '.', is 1000 or less, or fails to parse. Commas are stripped before parsing.
	 */
	public static String formatVol(String vol){
		String vol_str = "";
		String orig_str = vol;
		try{
			vol_str = vol;
			if (vol_str.equals("") || vol_str.endsWith("B") || vol_str.endsWith("M") || vol_str.endsWith("K"))
				return orig_str;
			if(vol_str.indexOf(",") != -1)
				vol_str = removeCharInString(vol_str, ",");
			if(vol_str.indexOf(".") != -1)
				return orig_str;
			// A non-numeric string throws here and the catch returns the original text.
			long iv = Long.parseLong(vol_str);
			// Billions keep three zero-padded decimals: 2,005,000,000 gives "2.005B" and
			// 1,234,567,890 gives "1.234B".
			if(iv >= 1000000000){
				long tmp = 1000000000;
				long v = iv/tmp;
				long delta = (iv % tmp)/1000000;
				if (delta > 0) {
					String temp = "" + delta;
					if (((delta % 10) == 0) && (delta < 10))
						delta = delta/10;
					while (temp.length() < 3) temp = "0"+temp;
					vol_str = v + "." + temp + "B";
				}else
					vol_str = v + "B";	
			}else if (iv > 1000000){
				// Keeps two decimals and drops trailing zeros. 1,234,567 gives "1.23M", 1,050,000
				// gives "1.05M" and 1,200,000 gives "1.2M". Exactly 1,000,000 does not pass the >
				// test above and comes out as "1000K".
				long tmp = 1000000;
				long v = iv/tmp;
				long delta = (iv % tmp)/10000;
				if (delta > 0) {
					while (((delta % 10) == 0) && (delta > 10))
						delta = delta/10;
					vol_str = v + "." + ((iv % tmp)/10000 < 10 ? "0" : "") + delta + "M";
				}else
					vol_str = v + "M";
			}else if (iv > 1000){
				// Keeps one decimal: 1,500 gives "1.5K" and 1,050 gives "1K".
				long tmp = 1000;
				long v = iv/1000;
				long delta = ((iv % tmp)/100);
				if (delta > 0) {
					if (((delta % 10) == 0) && (delta < 10))
						delta  = delta/10;
					vol_str  = v + "." + delta + "K";
				}else
					vol_str = v + "K";
			}else
				vol_str = orig_str;
		}catch(Exception e){
			System.out.println("Exception at Format vol/turnover " + vol_str + " " + e.getMessage());
			vol_str = orig_str;
		}
		return vol_str;
	}
	
	/**
	 * Like formatVol but parses a float and handles negatives. Input that contains '.' comes back
	 * with commas stripped rather than unchanged. Magnitudes of 1000 or less also come back
	 * comma-stripped. Float keeps about seven significant digits, so the low digits of large
	 * figures may shift before the split.
	 */
	public static String formatFloat(String vol){
		String vol_str = "";
		String orig_str = vol;
		try{
			vol_str = vol;
			if (vol_str.equals("") || vol_str.endsWith("B") || vol_str.endsWith("M") || vol_str.endsWith("K"))
				return orig_str;
			if(vol_str.indexOf(",") != -1)
				vol_str = removeCharInString(vol_str, ",");
			if(vol_str.indexOf(".") != -1)
				return vol_str;
			float f = Float.valueOf(vol_str);
			int sign = -1;
			if(f >= 0)
				sign = 1;
			f = Math.abs(f);
			if(f >= 1000000000){
				long iv = (long)f;
				long tmp = 1000000000;
				long v = iv/tmp;
				long delta = (iv % tmp)/1000000;
				if (delta > 0) {
					String temp = "" + delta;
					if (((delta % 10) == 0) && (delta < 10))
						delta = delta/10;

					while (temp.length() < 3) temp = "0"+temp;
					vol_str = v + "." + temp + "B";
				}else
					vol_str = v + "B";	
			}else if (f > 1000000){
				long iv = (long)f;
				long tmp = 1000000;
				long v = iv/tmp;
				long delta = (iv % tmp)/10000;
				if (delta > 0) {
					while (((delta % 10) == 0) && (delta > 10))
						delta = delta/10;
					vol_str = v + "." + ((iv % tmp)/10000 < 10 ? "0" : "") + delta + "M";
				}else
					vol_str = v + "M";
			}else if (f > 1000){
				long iv = (long)f;
				long tmp = 1000;
				long v = iv/1000;
				long delta = ((iv % tmp)/100);
				if (delta > 0) {
					if (((delta % 10) == 0) && (delta < 10))
						delta  = delta/10;
					vol_str  = v + "." + delta + "K";
				}else
					vol_str = v + "K";
			}
			// The sign is restored only on abbreviated results; -2,500 gives "-2.5K", while -500
			// keeps its own text.
			if(sign<0 && f > 1000)
					vol_str = "-"+vol_str;
		}catch(Exception e){
			System.out.println("Exception at Format vol/turnover " + vol + " " + e.getMessage());
		}
		return vol_str;
	}
	
	/**
	 * Splits source[start, start+num) on splitChar into new arrays. Separators next to each other
	 * give empty arrays, and the last piece is always added, so n separators yield n+1 pieces. A
	 * piece longer than the 100-byte buffer overflows it.
	 */
	public static ArrayList<byte[]> split(byte[] source, int start, int num,
			char splitChar) {
		ArrayList<byte[]> list = new ArrayList<byte[]>();
		byte[] temp = new byte[100];
		int cnt = 0;
		for (int i = start; i < start + num; i++) {
			if (source[i] != splitChar) {
				temp[cnt] = source[i];
				cnt++;
			} else {
				byte[] list_obj = new byte[cnt];
				for (int j = 0; j < cnt; j++) {
					list_obj[j] = temp[j];
				}
				list.add(list_obj);
				cnt = 0;
			}
		}
		byte[] list_obj = new byte[cnt];
		for (int j = 0; j < cnt; j++) {
			list_obj[j] = temp[j];
		}
		list.add(list_obj);
		return list;
	}

	/**
	 * Looks up a string resource by name in the app's package; getIdentifier returns 0 when no
	 * such resource exists.
	 */
	public static int getIdByString(Context context, String nameString) {
		String packageName = TQApp.getMyPackageName();
		return context.getResources().getIdentifier(nameString, "string", packageName);
	
	}

	
    /**
     * Prints only the free part of the current heap, not the total or maximum heap.
     */
    public static void checkMemory(String functionName){
    	long freeSize = 0L;
        freeSize = Runtime.getRuntime().freeMemory();
		System.out.println("Open "+functionName+" Free Memory="+freeSize);
    }
    
	/**
	 * Returns the server time string once updateHKTime(String) has stored one. Until then it
	 * formats the device's current time in its default zone as yyyyMMddHHmmss, each field
	 * zero-padded to two digits.
	 */
	public static String getHKTime() {
		if (HKTime != null && !HKTime.equals("")) {
			return HKTime;
		}
		Calendar c = Calendar.getInstance();		
		long ms = c.getTime().getTime();
		c.setTime(new Date(ms));
		StringBuffer str = new StringBuffer();
		int t = c.get(Calendar.YEAR);
		str.append(t);
		t = c.get(Calendar.MONTH) + 1;
		if (t < 10) {
			str.append("0");
			str.append(t);
		} else {
			str.append(t);
		}
		t = c.get(Calendar.DAY_OF_MONTH);
		if (t < 10) {
			str.append("0");
			str.append(t);
		} else {
			str.append(t);
		}
		t = c.get(Calendar.HOUR_OF_DAY);
		if (t < 10) {
			str.append("0");
			str.append(t);
		} else {
			str.append(t);
		}
		t = c.get(Calendar.MINUTE);
		if (t < 10) {
			str.append("0");
			str.append(t);
		} else {
			str.append(t);
		}
		t = c.get(Calendar.SECOND);
		if (t < 10) {
			str.append("0");
			str.append(t);
		} else {
			str.append(t);
		}
		return str.toString();
	}

	/**
	 * Reads yyyyMMddHHmm with optional seconds as GMT and returns the wall time eight hours ahead,
	 * with the date rolling over as needed. Seconds are printed only if the input had more than 12
	 * chars. Bad or short input returns GMT unchanged.
	 */
	public static String convertHKTime(String GMT) {
		boolean hasseconds = false;
		try {
			int year = Integer.parseInt(GMT.substring(0, 4));
			int month = Integer.parseInt(GMT.substring(4, 6));
			int day = Integer.parseInt(GMT.substring(6, 8));
			int hour = Integer.parseInt(GMT.substring(8, 10));
			int min = Integer.parseInt(GMT.substring(10, 12));
			int sec = 0;
			if (GMT.length() > 12) {
				sec = Integer.parseInt(GMT.substring(12));
				hasseconds = true;
			}

			// Reading and printing both in the GMT calendar keeps the device zone and daylight
			// time out of the result.
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			c.set(Calendar.YEAR, year);
			c.set(Calendar.MONTH, month - 1);
			c.set(Calendar.DAY_OF_MONTH, day);
			c.set(Calendar.HOUR_OF_DAY, hour);
			c.set(Calendar.MINUTE, min);
			c.set(Calendar.SECOND, sec);
			long ms = c.getTime().getTime();

			// A fixed eight hours, separate from the timeZone field.
			ms += 1000 * 60 * 60 * 8;
			c.setTime(new Date(ms));

			StringBuffer str = new StringBuffer();
			int t = c.get(Calendar.YEAR);
			str.append(t);
			t = c.get(Calendar.MONTH) + 1;
			if (t < 10) {
				str.append("0");
				str.append(t);
			} else {
				str.append(t);
			}
			t = c.get(Calendar.DAY_OF_MONTH);
			if (t < 10) {
				str.append("0");
				str.append(t);
			} else {
				str.append(t);
			}
			t = c.get(Calendar.HOUR_OF_DAY);
			if (t < 10) {
				str.append("0");
				str.append(t);
			} else {
				str.append(t);
			}
			t = c.get(Calendar.MINUTE);
			if (t < 10) {
				str.append("0");
				str.append(t);
			} else {
				str.append(t);
			}
			if (hasseconds) {
				t = c.get(Calendar.SECOND);
				if (t < 10) {
					str.append("0");
					str.append(t);
				} else {
					str.append(t);
				}
			}

			return str.toString();
		} catch (Exception e) {
			return GMT;
		}

	}

	/**
	 * Returns the trimmed text right-aligned in a field of the given length;
	 * "0" is shown as blank.
	 * 
	 * @param txt
	 * @param length
	 * @return
	 */
	public static String rAlign(String txt, int length) {
		// The pad is 12 spaces, so length may be at most the trimmed length plus 12. Longer text
		// keeps its last length chars: rAlign("12345", 3) gives "345" and rAlign("5", 3) gives "
		// 5".
		txt = txt.trim();
		String initial = "            ";

		if (txt.equals("0"))
			txt = "";

		txt = initial + txt;
		return txt.substring(txt.length() - length);
	}

	/**
	 * Short values get a leading space and width 3, so "7" gives " (  7)" and "0" gives " (   )"
	 * because rAlign blanks "0".
	 */
	public static String qvAlign(String vol) {
		// Add the () for the occurrence >= 4 digit such as 1000
		String response = "";
		vol = vol.trim();
		if (vol.length() >= 4) {
			response = "(" + vol + ")";
		} else {
			response = " (" + rAlign(vol, 3) + ")";
		}
		return response;
	}

	/**
	 * Returns the trimmed text left-aligned in a field of the given length;
	 * "0" is shown as blank.
	 * 
	 * @param txt
	 * @param length
	 * @return
	 */
	public static String lAlign(String txt, int length) {

		// Truncates or pads on the right with up to 12 spaces: lAlign("ab", 4) gives "ab  ".
		txt = txt.trim();

		if (txt.equals("0"))
			txt = "";

		String initial = "            ";

		txt += initial;
		return txt.substring(0, length);
	}

	/**
	 * Left-pads with ten fill chars and keeps the last digit chars. fillNumber("7", 2, '0') gives
	 * "07" and fillNumber("123", 2, '0') gives "23". digit may be at most the length of number
	 * plus 10.
	 */
	public static String fillNumber(String number, int digit, char fillchar) {
		String taillist = "";
		for (int i = 0; i < 10; i++) {
			taillist += fillchar;
		}
		taillist += number;
		return taillist.substring(taillist.length() - digit);
	}

	/**
	 * Splits on each occurrence of d and keeps empty fields, unlike extract: "a,,b" gives
	 * ["a","","b"] and "" gives [""]. The fixed array holds at most 10 pieces.
	 */
	public static String[] token(String txt, String d) {
		String[] tmp = new String[10];

		int idx = txt.indexOf(d);
		int cnt = 0;
		int lastidx = -1;
		while (idx > -1) {
			tmp[cnt] = txt.substring(lastidx + 1, idx);
			cnt++;
			lastidx = idx;
			idx = txt.indexOf(d, idx + 1);

		}
		tmp[cnt] = txt.substring(lastidx + 1);

		String[] response = new String[cnt + 1];
		for (int i = 0; i <= cnt; i++) {
			response[i] = tmp[i];
		}
		return response;

	}

	/**
	 * Fills at most count slots. If count delimiters are found first, the text after the last one
	 * used is dropped: ("a,b,c", ",", 2) gives ["a","b"]. Otherwise empty slots become "": ("a,b",
	 * ",", 4) gives ["a","b","",""].
	 */
	public static String[] token(String txt, String d, int count) {
		String[] tmp = new String[count];

		int idx = txt.indexOf(d);
		int cnt = 0;
		int lastidx = -1;
		while (idx > -1 && cnt < count) {
			tmp[cnt] = txt.substring(lastidx + 1, idx);
			cnt++;
			lastidx = idx;
			idx = txt.indexOf(d, idx + 1);

		}
		if (cnt < count) {
			tmp[cnt] = txt.substring(lastidx + 1);
		} else {
			return tmp;
		}

		String[] response = new String[count];
		for (int i = 0; i < count; i++) {
			response[i] = tmp[i];
			if (tmp[i] == null)
				response[i] = "";
		}
		return response;

	}

	/**
	 * Replaces each byte pair 0xF9 0xDA with 0xAB 0xED.
	 * 
	 * @param data
	 */
	public static void replaceData(byte[] data) {
		// Edits the array in place; arrays shorter than two bytes are left as they are.
		int size = data.length;
		for (int i = 0; i < size - 1; i++) {
			if (data[i] == -7 && data[i + 1] == -38) {
				data[i] = -85;
				data[i + 1] = -19;
			}
		}
	}

	/**
	 * Replaces every non-overlapping match from left to right. toReplace must not be empty: an
	 * empty match is found at index 0 every time and from never gets shorter.
	 */
	public static String replaceString(String from, String toReplace,
			String newString) {
		StringBuffer result = new StringBuffer();
		while (true) {
			int i = from.indexOf(toReplace);
			if (i == -1)
				break;
			result.append(from.substring(0, i));
			result.append(newString);
			from = from.substring(i + toReplace.length());
		}
		result.append(from);

		return result.toString();
	}

	 /**
	  * Plain stored flag; any int is accepted.
	  */
	 private static int logonFlag;
     public static int getLogonFlag(){
    	return logonFlag;
     }
     public static void setLogonFlag(int flag){
    	 logonFlag=flag;
     }
    
    
	/**
	 * Keeps digits, '.' and '-' wherever they occur, so "HK$1,234.5" gives "1234.5". The result is
	 * not checked to be a number: "1-2" stays "1-2".
	 */
	public static String trim_alphabet(String data) {
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < data.length(); i++) {

			if (Character.isDigit(data.charAt(i)) || data.charAt(i) == '.' || data.charAt(i) == '-') {
				buff.append(data.charAt(i));
			}
		}
		return buff.toString();
	}

	/**
	 * Drops every char that appears anywhere in removeCharSet; passing ", " removes both commas
	 * and spaces.
	 */
	public static String removeCharInString(String src, String removeCharSet) {

		StringBuffer str = new StringBuffer();
		int len = src.length();

		for (int i = 0; i < len; i++) {
			if (removeCharSet.indexOf(src.charAt(i)) == -1) {
				str.append(src.charAt(i));
			}
		}
		return str.toString();
	}

	/**
	 * return a String made from a byte array from offset to offset + length - 1,
	 * after putting each byte into a character. No charset conversion is
	 * applied.
	 * 
	 * @param data
	 *            the data to convert to string.
	 * @param offset
	 *            start of the data in 'data'.
	 * @param length
	 *            length of data to be used.
	 */
	public static String byteArrayToString(byte[] data, int offset, int length) {

		char[] temp = new char[length];
		int s = offset;
		int e = s + length;

		if (length == 0)
			return "";
		for (int i = 0, j = s; j < e; i++, j++) {
			// Adding 256 to a negative byte gives its unsigned value, so -1 becomes char 255.
			if (data[j] >= 0)
				temp[i] = (char) data[j];
			else
				temp[i] = (char) (data[j] + 256);
		}

		return new String(temp, 0, length);
	}

	/**
	 * Truncates to digit decimals rather than rounding. With digit 0 the int cast drops the
	 * fraction, so 3.9 gives "3". Otherwise 3.14159 with 2 gives "3.14".
	 */
	public static String getNumberString(double d, int digit) {
		String num = "";
		if (digit == 0) {
			num = "" + (int) d;
		} else {
			// expand scientific notation into plain digits
			num = Double.toString(d);
			// Double.toString writes large and small magnitudes with an exponent. For 1.2345E7:
			// c=7 and s="12345", giving "12345000.", then "12345000.00" for two digits. For
			// 1.5E-4: "0." + "000" + "15" gives "0.00015", which two digits cut to "0.00".
			int index_of_e = num.indexOf('E');
			if (index_of_e != -1) {
				int index_of_point = num.indexOf('.');
				int c = Integer.parseInt(num.substring(index_of_e + 1));
				// Takes the digit before the point, so for a negative value the '-' is dropped
				// here and put back below.
				String s = num.charAt(index_of_point - 1)
						+ num.substring(index_of_point + 1, index_of_e);
				if (c > s.length() - 1) {
					num = s + getStringOf('0', c - s.length() + 1) + ".";
				} else if (c < 0) {
					if (d >= 0)
						num = "0." + getStringOf('0', -1 - c) + s;
					else
						num = "-0." + getStringOf('0', -1 - c) + s;
				} else {
					num = s.substring(0, c + 1) + "." + s.substring(c + 1);
				}
				if (c >= 0 && d < 0)
					num = "-" + num;
			}
		}
		int dec_pos = num.indexOf('.');
		if (dec_pos == -1) {
			num = num + getStringOf('0', digit);
		}
		if (num.length() - dec_pos - 1 < digit) {
			num = num + getStringOf('0', digit - (num.length() - dec_pos - 1));
		}
		if (dec_pos != -1) {
			num = num.substring(0, dec_pos + digit + 1);
		}

		return num;
	}

	/**
	 * Stores the GMT clock string and derives localTime from it at once.
	 */
	public static void updateGMTime(String t) {
		GMTime = t;
		updateLocalTime(t);

	}

	/**
	 * Expects "HH:mm". The hour is shifted by timeZone and wrapped into 0–24, and any fractional
	 * hour becomes minutes with a carry. With timeZone 5.5, "20:45" gives 1.5, then 1 h and
	 * 30+45=75 min, then "02:15". With -3.5, "01:10" gives "21:40". Without a colon, h stays ""
	 * and Double.valueOf throws.
	 */
	public static void updateLocalTime(String GM_Time) {
		int d = GM_Time.indexOf(":");
		String h = "";
		String m = "";
		if (d != -1) {
			h = GM_Time.substring(0, d);
			m = GM_Time.substring(d + 1);
		}
		double gm_decimal = Double.valueOf(h.trim());
		// time zones may have fractional hours, e.g. GMT+5:30
		double localTime_d = 0;
		if (timeZone >= 0) {
			localTime_d = gm_decimal + timeZone;
			if (localTime_d >= 24)
				localTime_d -= 24;
		} else {
			localTime_d = gm_decimal + timeZone;
			if (localTime_d < 0)
				localTime_d += 24;
		}

		int local_hour = (int) (localTime_d / 1);
		int local_min = ((int) ((localTime_d - local_hour) * 60))
				+ Integer.parseInt(m.trim());
		if (local_min >= 60) {
			local_min -= 60;
			local_hour++;
		}

		if (local_hour >= 24) {
			local_hour -= 24;

		}

		String tmp = "" + local_hour;
		if (local_hour < 10) {
			tmp = "0" + tmp;
		}
		h = tmp;

		tmp = "" + local_min;
		if (local_min < 10)
			tmp = "0" + tmp;
		m = tmp;

		localTime = h + ":" + m;
	}

	public static String getGMTime() {
		return GMTime;
	}

	public static String getLocalTime() {
		return localTime;
	}

	private TQMisc() {
	}

	/**
	 * Uses the first eight chars as yyyyMMdd and builds local midnight through the Date
	 * constructor, which takes years since 1900 and zero-based months.
	 */
	public static void updateHKDate(String hkdate) {
		int year = Integer.parseInt(hkdate.substring(0, 4));
		int month = Integer.parseInt(hkdate.substring(4, 6));
		int day = Integer.parseInt(hkdate.substring(6, 8));
		HKDate = new Date(year - 1900, month - 1, day);
	}

	/**
	 * The timer and string are stored before the date is parsed, so a string shorter than eight
	 * chars keeps both and then throws from updateHKDate.
	 */
	public static void updateHKTime(String hktime) {
		last_timer = System.currentTimeMillis();
		HKTime = hktime;
		updateHKDate(hktime);
	}

	public static Date getHKDate() {
		return HKDate;
	}

	public static void updateTZTime(String tzTime) {
		TZTime = tzTime;
	}

	public static String getTZTime() {
		return TZTime;
	}

	public static double getTimeZone() {
		return timeZone;
	}

	public static void setTimeZone(double tz) {
		timeZone = tz;
	}

	public static long getLastUpdateTime() {
		return lastUpdateTime;
	}

	/**
	 * A separate timestamp from last_timer; updateHKTime does not touch it.
	 */
	public static void setLastUpdateTime() {
		lastUpdateTime = System.currentTimeMillis();
	}

	/**
	 * Takes yyyyMM followed by optional dd, HH, mm and ss; missing parts start at 0. tzchange
	 * hours become whole minutes, so 5.5 adds 330. Output always has minutes, and any seconds text
	 * is copied from the input rather than the calendar. For example, time ending 2330 with
	 * tzchange 1 gives the next day at 0030. Failure logs the error and returns time.
	 */
	public static String adjustTimeZone(String time, double tzchange) {
		try {
			int year = Integer.parseInt(time.substring(0, 4));
			int month = Integer.parseInt(time.substring(4, 6));

			int day = 0, hour = 0, minute = 0, second = 0;
			if (time.length() > 6) {
				day = Integer.parseInt(time.substring(6, 8));
			}
			if (time.length() > 8) {
				hour = Integer.parseInt(time.substring(8, 10));
			}
			if (time.length() > 10) {
				minute = Integer.parseInt(time.substring(10, 12));
			}
			if (time.length() > 12) {
				second = Integer.parseInt(time.substring(12));
			}

			Calendar c = new GregorianCalendar(year, month - 1, day, hour,
					minute, second);

			c.add(Calendar.MINUTE, (int) (tzchange * 60));

			String adjustedTime = "" + c.get(Calendar.YEAR)
					+ fillNumber("" + (1 + c.get(Calendar.MONTH)), 2, '0')
					+ fillNumber("" + c.get(Calendar.DAY_OF_MONTH), 2, '0')
					+ fillNumber("" + c.get(Calendar.HOUR_OF_DAY), 2, '0')
					+ fillNumber("" + c.get(Calendar.MINUTE), 2, '0');

			if (time.length() > 12) {
				adjustedTime += time.substring(12);
			}

			return adjustedTime;
		} catch (Exception e) {
			TQMisc.debugEx("TQMisc.adjustTimeZone():" + time + e.toString());
		}
		return time;
	}

	/**
	 * Same as the two-argument form, but it needs at least yyyyMMddHHmm and uses the timeZone
	 * field.
	 */
	public static String adjustTimeZone(String time) {
		try {
			int year = Integer.parseInt(time.substring(0, 4));
			int month = Integer.parseInt(time.substring(4, 6));
			int day = Integer.parseInt(time.substring(6, 8));
			int hour = Integer.parseInt(time.substring(8, 10));
			int minute = Integer.parseInt(time.substring(10, 12));
			int second = 0;
			if (time.length() > 12) {
				second = Integer.parseInt(time.substring(12));
			}

			Calendar c = new GregorianCalendar(year, month - 1, day, hour,
					minute, second);
			c.add(Calendar.MINUTE, (int) (timeZone * 60));

			String adjustedTime = "" + c.get(Calendar.YEAR)
					+ fillNumber("" + (1 + c.get(Calendar.MONTH)), 2, '0')
					+ fillNumber("" + c.get(Calendar.DAY_OF_MONTH), 2, '0')
					+ fillNumber("" + c.get(Calendar.HOUR_OF_DAY), 2, '0')
					+ fillNumber("" + c.get(Calendar.MINUTE), 2, '0');

			if (time.length() > 12) {
				adjustedTime += time.substring(12);
			}

			return adjustedTime;
		} catch (Exception e) {
			TQMisc.debugEx("TQMisc.adjustTimeZone():" + time + e.toString());
		}
		return time;
	}

	/**
	 * Zero becomes "". 0 < f < 1 gives whole units of 1000f, so 0.5 gives "500". Anything else
	 * below 1000, negatives included, gets "K". From 1000 to under 9550 the value is divided by
	 * 1000 and rounded to one decimal, so 3000 gives "3.0M". Above 1e6 it is divided by 1e6 with
	 * "G". The rest gives whole "M", so 12000 gives "12M". On a parse failure the comma-stripped
	 * text is returned.
	 */
	public static String formatValueHK(String value) {
		String ret = removeCharInString(value.trim(), ",");
		if (value.equals(""))
			return ret;
		try {
			float f = Float.valueOf(ret);
			if (f == 0)
				ret = "";
			else if ((f > 0) && (f < 1)) {
				ret = "" + (long) round((1000 * f), 1);
			} else if (f < 1000)
				ret = ret + "K";
			else if (f < 9.55e3)
				ret = round(f / 1e3f, 1) + "M";
			else if (f > 1e6)
				ret = round(f / 1e6f, 1) + "G";
			else
				ret = (long) round(f / 1e3f, 0) + "M";
		} catch (Exception e) {
			debugEx("TQMisc.formatValueHK:" + value + e.toString());

		}
		return ret;
	}

	/**
	 * Below 9550, negatives included, the comma-stripped text is returned as is. 12,345 gives
	 * "12.3K" and 12,345,678 gives "12.3M". Above 1e9 the value is divided by 1e9 with "G". Zero
	 * gives "".
	 */
	public static String formatValue(String value) {
		String ret = removeCharInString(value.trim(), ",");
		try {
			float f = Float.valueOf(ret);
			if (f == 0)
				ret = "";
			else if (f < 9.55e3)
				ret = ret + "";
			else if (f < 9.55e6)
				ret = round(f / 1e3f, 1) + "K";
			else if (f > 1e9)
				ret = round(f / 1e9f, 1) + "G";
			else
				ret = round(f / 1e6f, 1) + "M";
		} catch (Exception e) {
			debugEx("TQMisc.FormatValue:" + value + e.toString());
		}
		return ret;
	}

	/**
	 * Rounds half away from zero: 0.5 is added, or subtracted for values of 0 or less, before the
	 * long cast truncates toward zero. round(-1.25, 1) gives -12.5 - 0.5 = -13, so -1.3.
	 */
	public static double round(double valueOrig, int digits) {
		long n = 1;
		for (int i = 0; i < digits; i++)
			n *= 10;

		double value;
		if (valueOrig > 0)
			value = (valueOrig * n + 0.5);
		else
			value = (valueOrig * n - 0.5);

		return (long) value * 1.0 / n;
	}

	/**
	 * Digit pairs parse the whole string, so "07" gives 7. Uppercase pairs map to 100–359: "A0"
	 * gives 100, "B0" gives 110 and "Z9" gives 359. Lowercase continues from "a0" at 360. Other
	 * forms give 0. Input shorter than two chars throws from charAt, which this catch does not
	 * handle.
	 */
	public static int ConvertOptionCode2Int(String inp) {
		int outp = 0;
		try {
			if (('0' <= inp.charAt(0)) && (inp.charAt(0) <= '9')
					&& ('0' <= inp.charAt(1)) && (inp.charAt(1) <= '9')) {
				outp = Integer.parseInt(inp);
			} else if (('A' <= inp.charAt(0)) && (inp.charAt(0) <= 'Z')
					&& ('0' <= inp.charAt(1)) && (inp.charAt(1) <= '9')) {
				outp = 99 + 10 * (inp.charAt(0) - 'A') + (inp.charAt(1) - '0') + 1;
			} else if (('a' <= inp.charAt(0)) && (inp.charAt(0) <= 'z')
					&& ('0' <= inp.charAt(1)) && (inp.charAt(1) <= '9')) {
				// lowercase codes follow the 26 uppercase ones
				outp = 99 + 10 * (26 + inp.charAt(0) - 'a')
						+ (inp.charAt(1) - '0') + 1;
			}
		} catch (NumberFormatException e) {
			debugEx("Error parse option page's row number:" + inp);
		}
		return outp;
	}

	/** Compress data with the deflate method */
	public static byte[] compressfile(byte[] input_bytes, int level,
			int output_length) {
		// Compresses into a buffer of output_length bytes, one input byte and one output byte per
		// deflate call. output_length must hold the whole compressed stream. The result is copied
		// into an array of exactly total_out bytes.
		ZStream strm = new ZStream();
		byte[] output = new byte[output_length];
		int n = output_length;
		int err = strm
				.deflateInit(level);
		CHECK_ERR(strm, err, "deflateInit");
		strm.next_in = input_bytes;
		strm.next_in_index = 0;
		strm.next_out = output;
		strm.next_out_index = 0;
		while (strm.total_in != input_bytes.length && strm.total_out < n) {
			strm.avail_out = 1;
			strm.avail_in = 1;
			err = strm.deflate(JZlib.Z_NO_FLUSH);
			CHECK_ERR(strm, err, "deflate");
		}
		// Z_FINISH is repeated one output byte at a time until Z_STREAM_END, which flushes the
		// pending data and the stream trailer.
		for (;;) {
			strm.avail_out = 1;
			err = strm.deflate(JZlib.Z_FINISH);
			if (err == JZlib.Z_STREAM_END) {
				break;
			}
			CHECK_ERR(strm, err, "deflate");
		}
		err = strm.deflateEnd();
		CHECK_ERR(strm, err, "deflateEnd");
		int totalLength = (int) strm.total_out;
		byte[] rtn = new byte[totalLength];
		System.arraycopy(output, 0, rtn, 0, totalLength);
		return rtn;
	}

	/**
	 * Inflates one byte in and out per call using JZlib's default zlib wrapper. It stops at
	 * Z_STREAM_END, or once output_length bytes have been written or read. The result is trimmed
	 * to the bytes produced.
	 */
	public static byte[] uncompressfile(byte[] input, int output_length) {
		ZStream strm = new ZStream();
		int err;
		int n = output_length;
		byte[] output = new byte[output_length];

		err = strm
				.inflateInit();
		CHECK_ERR(strm, err, "inflateInit");

		strm.next_in = input;
		strm.next_in_index = 0;
		strm.next_out = output;
		strm.next_out_index = 0;

		while (strm.total_out < n && strm.total_in < n) {
			strm.avail_out = 1;
			strm.avail_in = 1;
			err = strm.inflate(JZlib.Z_NO_FLUSH);
			if (err == JZlib.Z_STREAM_END)
				break;
			CHECK_ERR(strm, err, "inflate");

		}
		err = strm.inflateEnd();
		CHECK_ERR(strm, err, "inflateEnd");
		int totalLength = (int) strm.total_out;
		byte[] rtn = new byte[totalLength];
		System.arraycopy(output, 0, rtn, 0, totalLength);
		return rtn;

	}

	/**
	 * Any result other than Z_OK is thrown to the caller as an IllegalStateException. Z_STREAM_END
	 * must be handled before calling this, as the inflate and finish loops do.
	 */
	static void CHECK_ERR(ZStream z, int err, String msg) {
		// Prints the stream's own message and the step name to stdout before throwing.
		if (err != JZlib.Z_OK) {
			if (z.msg != null)
				System.out.print(z.msg + " ");
			System.out.println(msg + " error: " + err);

			throw new IllegalStateException(msg + " error: " + err);
		}
	}

	/**
	 * Empty body; calls have no effect.
	 */
	public static void debugLogon(String str) {
	}
	/***
	 * This method will remain silent if d is 0, return 1 if exp is 0, and return
	 * d^exp otherwise
	 * @param d
	 * @param exp
	 * @return
	 */
	public static double pow(double d, int exp){
		// Multiplies or divides exp times. pow(2, -3) is 0.125, and exp 0 gives 1 for any d. With
		// d 0 and a negative exp, double division gives Infinity instead of throwing.
		double result = 1;
		if (exp>0){
			for (int i=0;i<exp;i++){
				result=result*d;
			}
		} else if (exp == 0){
            // do nothing
		} else {
			for (int i=0;i<exp*-1;i++){
				result=result/d;
			}
		}
		return result;
	}
}
