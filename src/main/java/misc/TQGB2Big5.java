package misc;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * Converts text to Big5 bytes, turning simplified characters into traditional ones. The table is
 * the reverse of TQBig5ToGB's, built from the same asset once by getInstance. A character with no
 * entry, or any character when the asset is missing, is encoded as Big5 directly; one that Big5
 * lacks becomes '?'.
 */
public class TQGB2Big5 {

	private static final Charset GB2312 = Charset.forName("GB2312");
	private static final Charset BIG5 = Charset.forName("Big5");
	private static TQGB2Big5 instance = null;

	/**
	 * Big5 code per GB2312 double-byte code, 94 trail slots per lead byte from 0xA1; 0 means no
	 * entry.
	 */
	private int[] tbl = new int[87 * 94];

	public static synchronized TQGB2Big5 getInstance(Context aContext) {
		if (instance == null) {
			instance = new TQGB2Big5();
			instance.readConvertedTbl(aContext);
		}
		return instance;
	}

	/**
	 * Runs every Big5 code through TQBig5ToGB and keeps, for each GB code, the first Big5 code
	 * that gives it.
	 */
	private void readConvertedTbl(Context aContext) {
		TQBig5ToGB big5ToGB = new TQBig5ToGB();
		if (!big5ToGB.readConvertedTbl(aContext))
			return;
		byte[] big5 = new byte[2];
		for (int b0 = 0xa1; b0 <= 0xf9; b0++) {
			for (int b1 = 0x40; b1 <= 0xfe; b1++) {
				if (b1 > 0x7e && b1 < 0xa1)
					continue;
				big5[0] = (byte) b0;
				big5[1] = (byte) b1;
				byte[] gb = big5ToGB.big5ToGB(big5, 0, 2);
				int g0 = gb[0] & 0xff, g1 = gb[1] & 0xff;
				if (g0 >= 0xa1 && g0 <= 0xf7 && g1 >= 0xa1 && g1 <= 0xfe) {
					int i = (g0 - 0xa1) * 94 + g1 - 0xa1;
					if (tbl[i] == 0)
						tbl[i] = b0 * 256 + b1;
				}
			}
		}
	}

	public byte[] gb2big5(String src) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(src.length() * 2);
		for (int i = 0; i < src.length(); i++) {
			String ch = src.substring(i, i + 1);
			int code = 0;
			byte[] gb = ch.getBytes(GB2312);
			if (gb.length == 2) {
				int g0 = gb[0] & 0xff, g1 = gb[1] & 0xff;
				if (g0 >= 0xa1 && g0 <= 0xf7 && g1 >= 0xa1 && g1 <= 0xfe)
					code = tbl[(g0 - 0xa1) * 94 + g1 - 0xa1];
			}
			if (code != 0) {
				out.write(code / 256);
				out.write(code % 256);
			} else {
				byte[] b = ch.getBytes(BIG5);
				out.write(b, 0, b.length);
			}
		}
		return out.toByteArray();
	}
}
