/*
 * Turns byte envelopes into typed field values and hands them on. A thread started by start()
 * repeatedly drains envelopes from the IPool, and parseEnve dispatches each one on its first byte
 * to one parser per packet type. Most parsers cut fixed-width fields at hard-coded offsets and
 * pass them to ICast, while heartbeat, login and double-login cases go to TQComm or IData.
 * setICast and start must both have run before envelopes arrive, since the parsers call these
 * collaborators without null checks. DQRF and DQRs packets fill the symbol table that getBEName
 * reads, and the static cp_buf carries DQRC text across packets.
 */
package data;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import misc.TQMisc;

public class TQPackParser implements IParse, Runnable {
	private ICast icast;
	/**
	 * destroy sets this on another thread and the run loop reads it; volatile makes the write
	 * visible to the loop.
	 */
	private volatile boolean bExit = false;
	private IData idata;
	private TQComm icomm;
	private Thread parseThread = null;
	/**
	 * Static, so every parser instance shares it; it holds DQRC text from chunks not yet marked
	 * final.
	 */
	private static String cp_buf = "";
	private IPool ipool;
	/**
	 * Maps a trimmed upper-case short symbol to its upper-case full symbol, which is kept
	 * untrimmed; a later packet for the same symbol overwrites the entry.
	 */
	private Hashtable tblSymbol = new Hashtable(30);

	public TQPackParser() {
	}

	public void destroy() {
		// The run loop checks the flag only after it has drained the pool and paused, so the
		// thread can finish one more round; getBEName returns null once the table is cleared.
		bExit = true;
		tblSymbol.clear();
	}

	public String getBEName(String sFullName) {
		return tblSymbol != null ? (String) tblSymbol.get(sFullName) : null;
	}

	/**
	 * 根据首字节分发解析收到的数据包
	 */
	private void parseEnve(byte[] enve) {
		try {
			// The type byte is at index 0 and most parsers get start 1; 'y' and 'd' receive the
			// whole envelope and use absolute offsets, and 'h' and 'i' share one parser.
			if (enve[0] == 'x') {
				icomm.HDCReceived();
			} else if (enve[0] == 'y') {
				icomm.HHIReceived();
				parseHHI(enve);
			} else if (enve[0] == 'd') {
				parseDUPT(enve);
			} else if (enve[0] == 'e') {
				parseDUPi(enve, 1);
			} else if (enve[0] == 'f') {
				parseDUPN(enve, 1);
			} else if (enve[0] == 'g') {
				parseDQRA(enve, 1);
			} else if (enve[0] == 'h') {
				parseDQRN(enve, 1);
			} else if (enve[0] == 'i') {
				parseDQRN(enve, 1);
			} else if (enve[0] == 'k') {
				parseDQRM(enve, 1);
			} else if (enve[0] == 'm') {
				parseDQRH(enve, 1);
			} else if (enve[0] == 'o') {
				parseDQRR(enve, 1);
			} else if (enve[0] == 'p') {
				parseDQRC(enve, 1);
			} else if (enve[0] == 'n') {
				parseDQRF(enve, 1);
			} else if (enve[0] == 't') {
				parseDFV(enve, 1);
			} else if (enve[0] == 'u') {
				parseBOD(enve, 1);
			} else if (enve[0] == 'v') {
				parseDDT(enve, 1);
			} else if (enve[0] == 'w') {
				parseEOD(enve, 1);
			} else if (enve[0] == 'z') {
				parseHKK(enve, 1);
			} else if (enve[0] == 'r') {
				parseDQRL(enve, 1);
			} else if (enve[0] == (byte) 0x80)
			{
				// Java bytes are signed, so the 0x80 type code is compared as (byte) 0x80, which
				// is -128.
				parseDQRs(enve, 1);
			} else {
				TQMisc.debugEx("TQPackParser.ParseEnve Unknow Enve:" + new String(enve));
			}
		} catch (Exception ex) {
			TQMisc.debugEx("TQPackParser.parseEnve" + ex.toString());
		}
	}

	private void parseDQRH(byte[] enve, int start) {
		// Skips a 4-byte header after the type byte; with start 1 the payload begins at offset 5.
		int pos = start + 4;
		icast.parseDQRH(enve, pos);
	}

	private void parseDQRA(byte[] enve, int start) {
		String text;
		int pos = start;
		try {
			// One byte after the type byte is skipped, so the Big5 text runs from offset 2 to the
			// end.
			pos++;
			text = new String(enve, pos, enve.length - pos, "Big5");
			if (text.indexOf("double login") != -1) {
				// A double-login notice calls doubleLogon, disconnect and setAutoRetry(false) in
				// that order; other text is shown as a message, and any exception is swallowed.
				idata.doubleLogon();
				idata.disconnect();
				idata.setAutoRetry(false);
			} else
				TQMisc.getIApp().getIUI().showMsg(text);
		} catch (Exception ex) {

		}
	}

	private void parseDQRN(byte[] enve, int start) {
		String text;
		int pos = start;
		try {
			// Same layout and handling as parseDQRA.
			pos++;
			text = new String(enve, pos, enve.length - pos, "Big5");
			if (text.indexOf("double login") != -1) {
				idata.doubleLogon();
				idata.disconnect();
				idata.setAutoRetry(false);
			} else
				TQMisc.getIApp().getIUI().showMsg(text);
		} catch (Exception ex) {

		}
	}

	/**
	 * 解析DQRF包
	 */
	private void parseDQRF(byte[] enve, int start) {
		// Fields have fixed widths from start+4. With start 1 the symbol is bytes 5-14, the full
		// symbol 15-24, the status 25-34, the info 35-54 and the Big5 name 55-74, and the amount
		// starts at 75.
		int pos = start + 4;
		try {
			String symbol = new String(enve, pos, 10).toUpperCase().trim();
			pos += 10;
			String full_symbol = new String(enve, pos, 10).toUpperCase();
			// The mapping is stored before the later fields are read, so it stays even if a later
			// field overruns and the catch below discards the packet.
			storeSymName(symbol, full_symbol);
			pos += 10;
			String markstatus = new String(enve, pos, 10).toUpperCase();
			pos += 10;
			String symbolInfo = new String(enve, pos, 20);
			pos += 20;
			String name = new String(enve, pos, 20, "Big5");

			pos += 20;
			// The amount runs from pos through the first space found from pos, inclusive; if that
			// space is at 79 with pos 75, nLen is 5 and the amount keeps the trailing space.
			int nLen = TQMisc.FindCharInByteArray(' ', enve, pos) - pos + 1;
			String amount = new String(enve, pos, nLen);
			pos += nLen;

			nLen = 3;
			String unit = new String(enve, pos, nLen);
			pos += nLen;
			String yestclose = new String(enve, pos, 10);
			pos += 10;

			String flag = new String(enve, pos, 1);
			pos += 1;
			// Skips one separator byte after the flag.
			pos += 1;

			nLen = TQMisc.FindCharInByteArray('*', enve, pos) - pos + 1;
			// Each agio value runs up to the next '*' with the star left out, and pos then moves
			// past the star.
			String agio_bid = new String(enve, pos, nLen - 1);
			pos += nLen;
			nLen = TQMisc.FindCharInByteArray('*', enve, pos) - pos + 1;
			String agio_ask = new String(enve, pos, nLen - 1);

			icast.receiveDQRF(symbol, symbolInfo, name, amount, agio_bid, unit, agio_ask, yestclose, flag,
					markstatus, full_symbol);
		} catch (Exception _ex) {

		}
	}

	/**
	 * 解析DQRs包, symbol 字段为20字节
	 */
	private void parseDQRs(byte[] enve, int start) {
		// Same layout as parseDQRF except that the symbol and full symbol are 20 bytes each, so
		// with start 1 the status begins at 45 and the name at 75. Outside the name decoding there
		// is no catch here, so errors reach parseEnve.
		int pos = start + 4;
		String symbol = new String(enve, pos, 20).toUpperCase();
		pos += 20;
		symbol = symbol.toUpperCase().trim();
		String full_symbol = new String(enve, pos, 20).toUpperCase();
		storeSymName(symbol, full_symbol);

		pos += 20;
		String markstatus = new String(enve, pos, 10).toUpperCase();
		pos += 10;
		String symbolInfo = new String(enve, pos, 20);
		pos += 20;
		String name = null;
		try {
			name = new String(enve, pos, 20, "Big5");
		} catch (UnsupportedEncodingException e) {
			// If Big5 is unavailable, the name is decoded with the platform default charset
			// instead.
			name = new String(enve, pos, 20);
			TQMisc.debugEx("TQParser.parseDQRF:" + name + e.toString());
		}
		pos += 20;
		int nLen = TQMisc.FindCharInByteArray(' ', enve, pos) - pos + 1;
		String amount = new String(enve, pos, nLen);
		pos += nLen;
		nLen = 3;
		String unit = new String(enve, pos, nLen);
		pos += nLen;
		String yestclose = new String(enve, pos, 10);
		pos += 10;
		String flag = new String(enve, pos, 1);
		pos++;
		pos++;
		nLen = TQMisc.FindCharInByteArray('*', enve, pos) - pos + 1;
		String agio_bid = new String(enve, pos, nLen - 1);
		pos += nLen;
		nLen = TQMisc.FindCharInByteArray('*', enve, pos) - pos + 1;
		String agio_ask = new String(enve, pos, nLen - 1);
		// Reported through receiveDQRF, the same callback as the 10-byte form.
		icast.receiveDQRF(symbol, symbolInfo, name, amount, agio_bid, unit, agio_ask, yestclose, flag,
				markstatus, full_symbol);
	}

	private void parseDFV(byte[] enve, int start) {
		int pos = start + 4;
		try {
			// start_position,last_position
			long start_position = Long.parseLong(new String(enve, pos, 10).trim());
			pos += 10;
			long last_position = Long.parseLong(new String(enve, pos, 10).trim());
			pos += 10;
			String resp = new String(enve, pos, enve.length - pos);
			icast.receiveDFV(start_position, last_position, resp);
		} catch (Exception e) {
			TQMisc.debugEx("TQParser.parseDFV" + e.toString());
		}
	}

	/**
	 * 解析BOD包
	 */
	private void parseBOD(byte[] enve, int start) {
		int pos = start + 4;
		String flag = new String(enve, pos, 2);
		pos += 2;
		// The 20 bytes after the 2-byte flag are skipped; the remainder is the symbol text.
		pos += 20;
		String symbol = new String(enve, pos, enve.length - pos);
		icast.receiveBOD(flag, symbol);
	}

	/**
	 * 解析DDT包
	 */
	private void parseDDT(byte[] enve, int start) {
		// Unlike most parsers there is no 4-byte skip. The flag is at start and start+1, one byte
		// is skipped, and a 3-digit count at start+3 gives how many bytes to copy, so "012" copies
		// 12.
		int pos = start;
		String flag = new String(enve, pos, 2);
		pos += 2;
		pos += 1;
		byte amount_of_symbol_in_this_pkg[] = null;
		try {
			int len = Integer.parseInt(new String(enve, pos, 3));
			amount_of_symbol_in_this_pkg = new byte[len];
			pos += 3;
			System.arraycopy(enve, pos, amount_of_symbol_in_this_pkg, 0, len);
		} catch (Exception e) {
			TQMisc.debugEx("TQParser.parseDDT" + e.toString());
		}
		// receiveDDT is called even after a failure: the array is null if the count is not a
		// number, and stays all zeros if the copy overruns.
		icast.receiveDDT(flag, amount_of_symbol_in_this_pkg);
	}

	private void parseEOD(byte[] enve, int start) {
		String sFlag = new String(enve, start, 2);
		icast.receiveEOD(sFlag);
	}

	private void parseHKK(byte[] enve, int start) {
		// The first four bytes after the type byte go to receiveHKK; the first of them is also
		// passed on separately, with the rest as the message.
		String sFlag = new String(enve, start, 4);
		icast.receiveHKK(sFlag);
		String error_or_symbol = new String(enve, start, 1);
		start += 1;
		int len = enve.length - start;
		String msg = new String(enve, start, len);
		String symName;
		// Matching is case-insensitive and ordered, so a message mentioning a symbol is never
		// treated as a login or password failure; the symbol name is the text between the first
		// '(' and the first ')'.
		if (msg.toUpperCase().indexOf("SYMBOL") != -1) {
			symName = msg.substring(msg.indexOf('(') + 1, msg.indexOf(')')).toUpperCase().trim();
			icast.receiveSymHKK(symName, error_or_symbol);

		} else if (msg.toUpperCase().indexOf("LOGIN FAIL") != -1) {
			icomm.LoginFailedReceived();
		} else if (msg.toUpperCase().indexOf("PASSWORD") != -1) {
			icomm.WrongPasswordReceived();
		}

	}

	/**
	 * 解析DQRC包, 所有具体的处理转由 Cast 做.
	 */
	private void parseDQRC(byte[] enve, int start) {
		try {
			int pos = start;
			// Layout from start: a 4-byte flag, a 1-byte final mark, a 10-byte symbol, then Big5
			// text.
			String sFlag = new String(enve, pos, 4);
			pos += 4;
			String markstatus = new String(enve, pos, 1);
			pos += 1;
			String symbol = new String(enve, pos, 10);
			pos += 10;
			String sText = new String(enve, pos, enve.length - pos, "Big5");
			cp_buf = cp_buf + sText;
			// Only a "Y" mark delivers the accumulated text and clears the buffer, using the flag
			// and symbol of this final chunk; any other mark keeps appending.
			if (markstatus.equals("Y")) {
				icast.receiveDQRC(sFlag, symbol, cp_buf);
				cp_buf = "";
			}
		}
		catch (Exception e) {
			TQMisc.debugEx("TQParser.parseDQRC" + e.toString());
		}
	}

	/**
	 * 解析DQRL包, 所有具体的处理转由 Cast 做.
	 */
	private void parseDQRL(byte[] enve, int start) {
		try {
			int pos = start;
			String sFlag = new String(enve, pos, 4);
			pos += 4;
			int nLen = enve.length - pos;
			String symbols = new String(enve, pos, nLen);
			icast.receiveDQRL(sFlag, symbols);
		} catch (Exception e) {
			TQMisc.debugEx("TQParser.parseDQRL" + e.toString());
		}

	}

	// 解析新闻内容的公共函数
	private String[] parseNewsHeader(byte[] enve, int start) {
		try {
			int pos = start;
			String register = new String(enve, pos, 20);
			pos += 20;

			String uniqueKey = "";
			int nLen = pos;
			// The key runs up to the first '*' after the 20-byte register and is empty when the
			// star comes first; with no star the scan overruns and the catch returns empty fields.
			while (enve[nLen] != '*') {
				nLen++;
			}
			if (nLen != pos) {
				uniqueKey = new String(enve, pos, nLen - pos);
			}
			// Same as pos = nLen + 1, which moves past the star.
			pos += nLen - pos + 1;

			// Registers starting with "C" are decoded as Big5, all others as GB2312.
			String charset = register.startsWith("C") ? "Big5" : "GB2312";
			String text = new String(enve, pos, enve.length - pos, charset);
			return new String[] { register, uniqueKey, text };
		} catch (Exception e) {
			TQMisc.debugEx(new String(enve));
			TQMisc.debugEx("TQParser.parseNewsHeader()" + e.toString());
		}
		// Three empty strings on failure keep the callers' fixed indexing in range.
		return new String[] { "", "", "" };
	}

	/**
	 * 解析DQRR包
	 */
	private void parseDQRR(byte[] enve, int start) {

		int pos = start + 4;
		String flag = new String(enve, pos, 1);
		pos += 1;
		String data[] = parseNewsHeader(enve, pos);

		boolean mark;
		if (flag.equals("Y"))
			mark = true;
		else
			mark = false;
		// Characters 11-13 of the register pick a category that is delivered only when the flag is
		// "Y"; other registers are delivered either way. If the header failed, the empty register
		// makes substring throw, which parseEnve logs.
		if (data[0].substring(11, 14).equals("015")) {
			if (mark) {
				icast.receiveDQRR(mark, data[0], data[1], data[2]);
			}
		} else
			icast.receiveDQRR(mark, data[0], data[1], data[2]);
	}

	/**
	 * 解析DQRM包
	 */
	private void parseDQRM(byte[] enve, int start) {

		int pos = start + 4;
		try {
			String register = new String(enve, pos, 20);
			// Same charset rule as parseNewsHeader.
			String charset = register.startsWith("C") ? "Big5" : "GB2312";
			pos += 20;
			String text = new String(enve, pos, enve.length - pos, charset);
			icast.receiveDQRM(register, text);
		} catch (Exception e) {

		}
	}

	/**
	 * 解析DUPi包
	 */
	private void parseDUPi(byte[] enve, int start) {
		int pos = start;
		try {
			// No 4-byte skip here: a 1-byte mark and a 6-byte register start at start.
			String mark = new String(enve, pos, 1);
			pos += 1;
			String register = new String(enve, pos, 6);
			pos += 6;
			// With no data after the register, one callback still goes out, with a single space as
			// data.
			if (pos >= enve.length) {
				icast.receiveDUPxi(register, " ", mark);
				return;
			}
			// The rest is split on 0x00 into Big5 records, each delivered separately; after the
			// register, "A", 0x00, "B" gives "A" then "B", and back-to-back separators yield an
			// empty record.
			while (pos < enve.length) {
				int nLen = pos;
				while ((nLen < enve.length) && (enve[nLen] != 0x00))
					nLen++;
				String data = new String(enve, pos, nLen - pos, "Big5");
				TQMisc.setLastUpdateTime();
				icast.receiveDUPxi(register, data, mark);
				// skip the 0x00 separator
				pos = nLen + 1;
			}
		} catch (Exception e) {
			TQMisc.debugEx("TQParser.parseDUPi:" + e.getMessage());
		}

	}

	/**
	 * 解析DUPT包
	 */
	private void parseDUPT(byte[] enve) {
		// Absolute offsets: bytes 1-8 are the register and bytes 9-14 the time as HHMMSS, so
		// "093015" gives 09, 30 and 15.
		String register = new String(enve, 1, 8);
		String time = new String(enve, 9, 6);
		String hour = time.substring(0, 2);
		String minute = time.substring(2, 4);
		String second = time.substring(4);
		TQMisc.setLastUpdateTime();
		icast.receiveDUPxT(register, hour, minute, second);
	}

	/**
	 * 解析DUPN包
	 */
	private void parseDUPN(byte[] enve, int start) {

		int pos = start;
		// One byte after start is skipped before the news header.
		pos += 1;
		String data[] = parseNewsHeader(enve, pos);
		icast.receiveDUPxN(data[0], data[1], data[2]);
	}

	public boolean parseHHI(byte[] enve) {
		// Logs at most the first 24 bytes.
		TQMisc.debugLogon(new String(enve, 0, Math.min(enve.length, 24)));
		try {
			// The fixed fields start after the type byte and take 86 bytes, so any envelope
			// shorter than 87 bytes makes a read fail and the method return false.
			int pos = 1;
			String sFlag = new String(enve, pos, 8);

			pos += 8;
			String version = new String(enve, pos, 4);
			pos += 4;
			String dns = new String(enve, pos, 3);
			pos += 3;
			String beTrading = new String(enve, pos, 1);
			pos += 1;
			String pingInterval = new String(enve, pos, 1);
			pos += 1;
			String identify = new String(enve, pos, 6);
			pos += 6;
			String userName = new String(enve, pos, 16);
			pos += 16;
			String oemKey = new String(enve, pos, 8);
			pos += 8;
			String password = new String(enve, pos, 12);
			pos += 12;
			String forceSymbolId = new String(enve, pos, 3);
			pos += 3;

			String lastLogonDate = new String(enve, pos, 4);
			pos += 4;
			String lastLogonTime = new String(enve, pos, 4);
			pos += 4;
			String beLastLogonDate = new String(enve, pos, 4);
			pos += 4;
			String beLastLogonTime = new String(enve, pos, 4);
			pos += 4;
			String gmtLastLogonDate = new String(enve, pos, 4);
			pos += 4;
			String gmtLastLogonTime = new String(enve, pos, 4);
			pos += 4;
			// The last three bytes are left out of the trailing roadmap text.
			int nLen = enve.length - 3 - pos;
			if (nLen > 0) {
				String roadmap = new String(enve, pos, nLen);
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * 假如包里带上了Enve
	 */
	public boolean parseHHIExt(byte[] enve, int len) {
		if (!parseHHI(enve)) {
			return false;
		}
		// search for CR
		int pos_cr = 0;
		// Precondition: the bytes hold a 0x0D before len; the scan starts at index 0 and has no
		// bound.
		while (enve[pos_cr] != TQPackPool.TAG_NL)
			pos_cr++;
		// The bytes after the first CR, up to len, form a second envelope; with len 100 and the CR
		// at 90, bytes 91-99 are copied and dispatched.
		int enve_len = len - pos_cr - 1;
		if (enve_len > 0) {
			byte en[] = new byte[enve_len];
			int st = pos_cr + 1;
			for (int i = 0; i < en.length; i++) {
				en[i] = enve[st++];
			}
			parseEnve(en);
		}
		return true;
	}

	public void run() {
		byte enve[];
		// Each round drains every queued envelope, then pauses through TQMisc.faint(100L) before
		// checking the exit flag again.
		while (!bExit) {
			while (true) {
				enve = ipool.readPool();
				if (enve != null)
					parseEnve(enve);
				else
					break;
			}
			TQMisc.faint(100L);
		}
	}

	public void setICast(ICast ic) {
		icast = ic;
	}

	/**
	 * The collaborators are replaced on every call, but the thread is created only on the first
	 * call, so calling start again does not launch a second parser.
	 */
	public void start(IData id, TQComm ic, IPool ip) {
		idata = id;
		icomm = ic;
		ipool = ip;
		if (parseThread == null) {
			parseThread = new Thread(this);
			parseThread.start();
		}
	}

	private void storeSymName(String sbe, String sfull) {
		if (tblSymbol != null)
			tblSymbol.put(sbe, sfull);
	}
}
