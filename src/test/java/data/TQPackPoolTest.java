/*
 * Builds server frames by hand and feeds them to TQPackPool in chunks, checking which records
 * readPool gives back and in what order. Partial frames must yield nothing until completed.
 * Leading junk and frames with a bad terminator or corrupt compressed data must be skipped without
 * losing the good frames around them. Each test uses a fresh pool, since the pool buffers bytes
 * between writePool calls.
 */
package data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.Deflater;

import org.junit.Test;

/** The framing rules of TQPackPool: SOH, length, sequence, deflated records split on 0x00, LRC, EOT. */
public class TQPackPoolTest {

	/** A session frame as the server sends it: 0x01, len16 (whole frame), seq16, deflate(body), lrc, 0x04. */
	static byte[] frame(String body) {
		// Deflater here uses the default zlib format, so the compressed body starts with a zlib
		// header.
		Deflater d = new Deflater();
		d.setInput(body.getBytes(StandardCharsets.ISO_8859_1));
		d.finish();
		// A 64-byte margin over the body length leaves room for deflate output, which can be
		// longer than a very short input, in a single call.
		byte[] z = new byte[body.length() + 64];
		int n = d.deflate(z);
		d.end();
		// SOH, two length bytes, two sequence bytes, LRC and EOT add 7 bytes, so a body that
		// deflates to 20 bytes gives a length of 27.
		int len = n + 7;
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		f.write(0x01);
		// The length is written low byte first, so 27 goes out as 0x1B then 0x00.
		f.write(len & 0xff);
		f.write(len >> 8);
		f.write(7);
		f.write(0);
		f.write(z, 0, n);
		// A fixed byte fills the LRC slot.
		f.write(0x5a);
		f.write(0x04);
		return f.toByteArray();
	}

	/**
	 * Each expected record must come from readPool in order, and a final null shows the pool holds
	 * nothing more.
	 */
	static void assertRecords(TQPackPool pool, String... records) {
		for (String r : records)
			assertArrayEquals(r, r.getBytes(StandardCharsets.ISO_8859_1), pool.readPool());
		assertNull(pool.readPool());
	}

	@Test
	public void frameSplitOverTwoReadsAtAnyPointGivesItsRecordsOnceComplete() {
		byte[] f = frame("y\0d 17122026093015\0g message");
		// k runs from 1 to length − 1, so both halves are non-empty and every split point is
		// tried, including splits inside the length field.
		for (int k = 1; k < f.length; k++) {
			TQPackPool pool = new TQPackPool();
			pool.writePool(Arrays.copyOfRange(f, 0, k), k);
			assertNull("split at " + k, pool.readPool());
			pool.writePool(Arrays.copyOfRange(f, k, f.length), f.length - k);
			assertRecords(pool, "y", "d 17122026093015", "g message");
		}
	}

	@Test
	public void twoFramesInOneReadAndNoiseBeforeAFrame() {
		TQPackPool pool = new TQPackPool();
		ByteArrayOutputStream read = new ByteArrayOutputStream();
		read.writeBytes("Subscriber ID: ".getBytes(StandardCharsets.ISO_8859_1));
		read.writeBytes(frame("y"));
		read.writeBytes(frame("z   0LOGIN FAIL"));
		pool.writePool(read.toByteArray(), read.size());
		assertRecords(pool, "y", "z   0LOGIN FAIL");
	}

	@Test
	public void frameWithoutEotAtItsLengthIsDroppedAndTheNextReadResyncs() {
		TQPackPool pool = new TQPackPool();
		byte[] bad = frame("g lost");
		// Replacing the final 0x04 leaves no EOT at the position the length field names.
		bad[bad.length - 1] = 0x05;
		pool.writePool(bad, bad.length);
		assertNull(pool.readPool());
		byte[] good = frame("x");
		pool.writePool(good, good.length);
		assertRecords(pool, "x");
	}

	@Test
	public void framesAfterADroppedFrameInTheSameReadAreKept() {
		TQPackPool pool = new TQPackPool();
		ByteArrayOutputStream read = new ByteArrayOutputStream();
		byte[] bad = frame("g lost");
		bad[bad.length - 1] = 0x05;
		read.writeBytes(bad);
		// and one whose records do not inflate
		byte[] broken = frame("g broken");
		// Index 5 is the first byte of the deflated data; zeroing it spoils the zlib header, so
		// this frame's records cannot be inflated.
		broken[5] = 0;
		read.writeBytes(broken);
		read.writeBytes(frame("e 000001 12.34"));
		read.writeBytes(frame("x"));
		pool.writePool(read.toByteArray(), read.size());
		assertRecords(pool, "e 000001 12.34", "x");
	}
}
