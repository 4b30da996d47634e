/*
 * Converts sample text between Big5 and GB2312 bytes with the table-driven TQBig5ToGB and
 * TQGB2Big5. The JDK charsets are used only to encode inputs and to decode outputs into comparable
 * strings. The table must load in setUp before any conversion runs.
 */
package misc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.nio.charset.Charset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules of the Big5 <-> GB conversion from assets/Big5ToGB.tbl (TQBig5ToGB and TQGB2Big5). */
@RunWith(RobolectricTestRunner.class)
public class TQGB2Big5Test {

	static final Charset BIG5 = Charset.forName("Big5");
	static final Charset GB = Charset.forName("GB2312");

	TQBig5ToGB toGB;
	TQGB2Big5 toBig5;

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		toGB = new TQBig5ToGB();
		// readConvertedTbl must report true, because every conversion below depends on the loaded
		// table.
		assertEquals(true, toGB.readConvertedTbl(context));
		toBig5 = TQGB2Big5.getInstance(context);
	}

	String gb(String traditional) {
		byte[] big5 = traditional.getBytes(BIG5);
		// The whole byte range is converted and then decoded as GB2312, so results are compared as
		// text.
		return new String(toGB.big5ToGB(big5, 0, big5.length), GB);
	}

	String big5(String simplified) {
		return new String(toBig5.gb2big5(simplified), BIG5);
	}

	@Test
	public void charactersThatDifferAreConvertedBothWays() {
		assertEquals("体育", gb("體育"));
		assertEquals("體育", big5("体育"));
		assertEquals("國際銀行", big5("国际银行"));
		assertEquals("国际银行", gb("國際銀行"));
	}

	@Test
	public void sameCharactersAndAsciiPassUnchanged() {
		assertEquals("中文", gb("中文"));
		assertEquals("中文", big5("中文"));
		String ascii = "HSI 0005.HK +1.5%";
		// ASCII takes one byte per character in Big5, so ascii.length() is also the byte count.
		assertArrayEquals(ascii.getBytes(BIG5), toGB.big5ToGB(ascii.getBytes(BIG5), 0, ascii.length()));
		assertArrayEquals(ascii.getBytes(BIG5), toBig5.gb2big5(ascii));
		assertEquals("恒生指数 HSI 上升 1.5%", gb("恆生指數 HSI 上升 1.5%"));
	}

	@Test
	public void edges() {
		// Only the given range is converted; a lead byte with no trail byte is copied.
		byte[] buf = "xx體".getBytes(BIG5);
		// Bytes 0 and 1 are the two x's, so offset 2 with length 2 covers exactly the Big5 pair of
		// 體, and only that character is returned.
		assertEquals("体", new String(toGB.big5ToGB(buf, 2, 2), GB));
		byte[] lone = { 'A', (byte) 0xC5 };
		// 0xC5 lies in the Big5 lead-byte range but ends the buffer, so it has no trail byte.
		assertArrayEquals(lone, toGB.big5ToGB(lone, 0, 2));
		// Text already traditional (not in GB2312) stays as it is.
		assertEquals("體育", big5("體育"));
	}
}
