// Stand-in for the quote server that the app talks to (the real one can't be had here): the wire format.
// Pack frames (SOH, length, sequence, one zlib stream, LRC, EOT), records split on 0x00, the fixed-width
// and Big5 fields, and the number and time codes of history bars, as the client's data/ classes read them.
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

final class Wire {
    static final Charset BIG5 = Charset.forName("Big5");
    /** News text of registers other than 'C' is read as GB2312. */
    static final Charset GB = Charset.forName("GB2312");
    static final Charset LATIN1 = StandardCharsets.ISO_8859_1;
    /** Raw payload kept per frame, well under the 16-bit frame length even when stored uncompressed. */
    static final int MAX_RAW = 16000;

    private Wire() {
    }

    /** Reads one frame (resyncing on SOH like TQPackPool) and returns its records; null at end of stream. */
    static List<byte[]> readFrame(DataInputStream in) throws IOException {
        while (true) {
            int b;
            do {
                b = in.read();
                if (b < 0) return null;
            } while (b != 0x01);
            int len = in.readUnsignedByte() | (in.readUnsignedByte() << 8);
            if (len < 8) continue;
            byte[] rest = new byte[len - 3];
            in.readFully(rest);
            if (rest[rest.length - 1] != 0x04) continue;
            byte[] raw = inflate(rest, 2, rest.length - 4);
            if (raw != null) return split(raw);
        }
    }

    private static byte[] inflate(byte[] b, int off, int len) {
        Inflater inf = new Inflater();
        try {
            inf.setInput(b, off, len);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (!inf.finished()) {
                int n = inf.inflate(buf);
                if (n == 0 && (inf.needsInput() || inf.needsDictionary())) break;
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (DataFormatException e) {
            return null;
        } finally {
            inf.end();
        }
    }

    static List<byte[]> split(byte[] raw) {
        List<byte[]> recs = new ArrayList<>();
        int start = 0;
        for (int i = 0; i <= raw.length; i++) {
            if (i == raw.length || raw[i] == 0) {
                if (i > start) {
                    byte[] r = new byte[i - start];
                    System.arraycopy(raw, start, r, 0, r.length);
                    recs.add(r);
                }
                start = i + 1;
            }
        }
        return recs;
    }

    /** Packs records into as many frames as their size needs; returns the bytes to write. */
    static byte[] frames(List<byte[]> records, int[] seq) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (byte[] r : records) {
            if (raw.size() > 0 && raw.size() + 1 + r.length > MAX_RAW) {
                frame(raw.toByteArray(), seq[0]++, all);
                raw.reset();
            }
            if (raw.size() > 0) raw.write(0);
            raw.write(r, 0, r.length);
        }
        if (raw.size() > 0) frame(raw.toByteArray(), seq[0]++, all);
        return all.toByteArray();
    }

    private static void frame(byte[] raw, int seq, ByteArrayOutputStream out) {
        byte[] z = deflate(raw, Deflater.DEFAULT_COMPRESSION);
        // The client inflates into a buffer of 20 x the compressed size; stored blocks never exceed it.
        if (raw.length > 20 * z.length) z = deflate(raw, Deflater.NO_COMPRESSION);
        int len = z.length + 7;
        byte[] f = new byte[len];
        f[0] = 0x01;
        f[1] = (byte) len;
        f[2] = (byte) (len >> 8);
        f[3] = (byte) seq;
        f[4] = (byte) (seq >> 8);
        System.arraycopy(z, 0, f, 5, z.length);
        int sum = 0;
        for (int i = 0; i < len - 2; i++) sum += f[i];
        f[len - 2] = (byte) sum;
        f[len - 1] = 0x04;
        out.write(f, 0, len);
    }

    private static byte[] deflate(byte[] raw, int level) {
        Deflater d = new Deflater(level);
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length / 2 + 64);
        byte[] buf = new byte[4096];
        while (!d.finished()) out.write(buf, 0, d.deflate(buf));
        d.end();
        return out.toByteArray();
    }

    /** Builds one record: a type byte, then text (chars 0-255 as bytes) and Big5 parts. */
    static final class Rec {
        private final ByteArrayOutputStream b = new ByteArrayOutputStream();

        Rec(int type) {
            b.write(type);
        }

        Rec a(String s) {
            byte[] x = s.getBytes(LATIN1);
            b.write(x, 0, x.length);
            return this;
        }

        Rec big5(String s) {
            return text(s, BIG5);
        }

        Rec text(String s, Charset cs) {
            byte[] x = s.getBytes(cs);
            b.write(x, 0, x.length);
            return this;
        }

        Rec raw(byte[] x) {
            b.write(x, 0, x.length);
            return this;
        }

        byte[] bytes() {
            return b.toByteArray();
        }
    }

    /** Left-aligned in exactly n chars. */
    static String pad(String s, int n) {
        StringBuilder sb = new StringBuilder(s.length() > n ? s.substring(0, n) : s);
        while (sb.length() < n) sb.append(' ');
        return sb.toString();
    }

    static String rpad(String s, int n) {
        StringBuilder sb = new StringBuilder(s.length() > n ? s.substring(s.length() - n) : s);
        while (sb.length() < n) sb.insert(0, ' ');
        return sb.toString();
    }

    /** Big5 bytes of s in exactly n bytes, cut on a character boundary and padded with spaces. */
    static byte[] big5Field(String s, int n) {
        byte[] out = new byte[n];
        java.util.Arrays.fill(out, (byte) ' ');
        int pos = 0;
        for (int i = 0; i < s.length(); i++) {
            byte[] c = String.valueOf(s.charAt(i)).getBytes(BIG5);
            if (pos + c.length > n) break;
            System.arraycopy(c, 0, out, pos, c.length);
            pos += c.length;
        }
        return out;
    }

    /** Price as the history reader wants it: hex mantissa and a digit for the decimals (C1F42 = 5.00). */
    static String price(double v, int dec) {
        long m = Math.round(v * Math.pow(10, dec));
        return m < 0 ? Long.toHexString(-m).toUpperCase() + (char) ('a' + dec)
                : Long.toHexString(m).toUpperCase() + dec;
    }

    /** Volume or turnover: hex mantissa and the unit suffix 0. */
    static String count(long v) {
        return Long.toHexString(Math.max(0, v)).toUpperCase() + "0";
    }

    /**
     * Time code of a bar stamp (ChartModel.norm2fmt/unParseTime): year 'A'+yyyy-1980, month, day, hour
     * 'C'+HH, minute by span, seconds digits for ticks. Bars are stamped with their end time.
     */
    static String timeCode(LocalDateTime t, char unit) {
        StringBuilder sb = new StringBuilder();
        sb.append((char) ('A' + t.getYear() - 1980));
        sb.append((char) ('A' + t.getMonthValue() - 1));
        if (unit == 'O') return sb.append("***").toString();
        sb.append((char) ('A' + t.getDayOfMonth() - 1));
        if (unit == 'D' || unit == 'W') return sb.append("**").toString();
        int h = t.getHour(), m = t.getMinute();
        if (unit == 'H') return sb.append((char) ('C' + h)).append('*').toString();
        if (unit == 'F') {
            // 'A' = hh:30, 'B' = (hh+1):00
            if (m == 30) return sb.append((char) ('C' + h)).append('A').toString();
            return sb.append((char) ('C' + h - 1)).append('B').toString();
        }
        sb.append((char) ('C' + h));
        if (unit == 'Q') return sb.append((char) ('C' + m / 15)).toString();
        sb.append((char) ('G' + m));
        if (unit == 'R' || unit == 'T' || unit == ';') {
            int s = t.getSecond();
            sb.append(s < 10 ? "0" + s : "" + s);
        }
        return sb.toString();
    }

    /**
     * Reads a request time code (ChartModel.norm2fmt) back. Missing parts ('*') give the start of the
     * period, or its last moment when ceil is set. Returns null when it cannot be read.
     */
    static LocalDateTime parseTime(String c, char unit, boolean ceil) {
        try {
            if (c.length() < 3 || c.charAt(0) == '*') return null;
            int y = c.charAt(0) - 'A' + 1980;
            if (c.charAt(1) == '*') return ceil ? LocalDateTime.of(y, 12, 31, 23, 59, 59) : LocalDateTime.of(y, 1, 1, 0, 0);
            int mo = c.charAt(1) - 'A' + 1;
            LocalDateTime month = LocalDateTime.of(y, mo, 1, 0, 0);
            if (c.charAt(2) == '*') return ceil ? month.plusMonths(1).minusSeconds(1) : month;
            LocalDateTime day = month.withDayOfMonth(c.charAt(2) - 'A' + 1);
            if (c.length() < 4 || c.charAt(3) == '*') return ceil ? day.plusDays(1).minusSeconds(1) : day;
            LocalDateTime hour = day.withHour(c.charAt(3) - 'C');
            if (c.length() < 5 || c.charAt(4) == '*') return ceil ? hour.plusHours(1).minusSeconds(1) : hour;
            char mc = c.charAt(4);
            // requests code half hours as norm2fmt does: 'A' = hh:00, 'B' = hh:30
            if (unit == 'F') return hour.plusMinutes(mc == 'B' ? 30 : 0).plusSeconds(ceil ? 29 * 60 + 59 : 0);
            if (unit == 'Q') return hour.plusMinutes((mc - 'C') * 15L).plusSeconds(ceil ? 14 * 60 + 59 : 0);
            LocalDateTime min = hour.withMinute(mc - 'G');
            if (c.length() >= 7 && Character.isDigit(c.charAt(5)) && Character.isDigit(c.charAt(6)))
                return min.withSecond(Integer.parseInt(c.substring(5, 7)));
            return ceil ? min.plusSeconds(59) : min;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
