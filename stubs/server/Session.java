// Stand-in for the quote server that the app talks to (the real one can't be had here): one connection.
// The logon dialogue ("select", tqtp, "subscriber", LOR, HHI or HKK "LOGIN FAIL", HNI), then every
// request record of the session: symbols (RQRF), field and offset subscriptions (RARi/RARx) with their
// snapshots and live updates, history (RQRH), news (RQRR/RARN/RQRM), company profiles (RQRC), futures
// lists (RQRL), file downloads (RFV/RDL), price edits (IUPU); pings are ignored, HDR or close is a logoff.
package server;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Session implements Runnable {
    /** One subscription: an idx the client chose, for a storage char, an ext id or an offset line. */
    private static final class Sub {
        final Instrument inst;
        final char item;
        final int ext, offset;
        String last;
        int lastSeq;

        Sub(Instrument inst, char item, int ext, int offset) {
            this.inst = inst;
            this.item = item;
            this.ext = ext;
            this.offset = offset;
        }
    }

    private final QuoteServer server;
    private final Socket socket;
    private final OutputStream out;
    private final Map<String, Sub> subs = new LinkedHashMap<>();
    /** In the frame being handled: instruments whose book chars were subscribed, depth idx subscribed. */
    private final Set<Instrument> book = new HashSet<>();
    private final Set<String> depth = new HashSet<>();
    private final int[] seq = {0};
    private int fileId;
    private boolean newsE, newsC;
    volatile String id = "";
    volatile boolean loggedOn;

    Session(QuoteServer server, Socket socket) throws IOException {
        this.server = server;
        this.socket = socket;
        this.out = socket.getOutputStream();
    }

    String peer() {
        return socket.getRemoteSocketAddress().toString();
    }

    @Override
    public void run() {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            if (!logon(in)) return;
            while (true) {
                List<byte[]> recs = Wire.readFrame(in);
                if (recs == null) break;
                List<byte[]> reply = new ArrayList<>();
                boolean bye = false;
                synchronized (this) {
                    book.clear();
                    depth.clear();
                    for (byte[] r : recs) bye |= handle(r, reply);
                    // The book chars ( ) [ ] also fill display ids 199-206 that the quote depth (a-p)
                    // uses, so depth snapshots go after them, and again when a book char comes later.
                    for (Map.Entry<String, Sub> e : subs.entrySet())
                        if (depth.contains(e.getKey()) || isDepth(e.getValue().item) && book.contains(e.getValue().inst))
                            reply.add(new Wire.Rec('e').a(" " + e.getKey()).big5(e.getValue().last).bytes());
                    send(reply);
                }
                if (bye) break;
            }
        } catch (IOException e) {
            // connection gone
        } finally {
            close();
            server.loggedOff(this);
        }
    }

    /** The text prompts and the first frame; true once the subscriber is accepted. */
    private boolean logon(DataInputStream in) throws IOException {
        socket.setSoTimeout(20000);
        raw("Select service:\r\n");
        StringBuilder got = new StringBuilder();
        while (got.indexOf("tqtp\r\n") < 0) {
            int b = in.read();
            if (b < 0) return false;
            got.append((char) b);
        }
        raw("Subscriber ID: ");
        String subscriber = null;
        while (subscriber == null) {
            List<byte[]> recs = Wire.readFrame(in);
            if (recs == null) return false;
            for (byte[] r : recs)
                if (r[0] == 0x01) subscriber = new String(r, 1, r.length - 1, StandardCharsets.UTF_8).trim();
        }
        id = subscriber;
        if (!server.accepts(subscriber)) {
            server.log("logon refused: id " + subscriber + " from " + peer());
            send(List.of(new Wire.Rec('z').a("   0LOGIN FAIL: subscriber " + subscriber + " is not known").bytes()));
            // the client closes on its side; wait for that
            try {
                while (Wire.readFrame(in) != null) {
                    // ignore
                }
            } catch (IOException e) {
                // timeout or close
            }
            return false;
        }
        socket.setSoTimeout(0);
        synchronized (this) {
            send(List.of(new Wire.Rec('y').bytes()));
            loggedOn = true;
        }
        server.loggedOn(this);
        return true;
    }

    /** Handles one request record; true for a logoff. Snapshots of quote-depth chars are left to the caller. */
    private boolean handle(byte[] r, List<byte[]> reply) {
        String b = new String(r, 1, r.length - 1, StandardCharsets.UTF_8);
        String reqid = b.length() >= 4 ? b.substring(0, 4) : "   0";
        String body = b.length() >= 4 ? b.substring(4) : "";
        Market m = server.market;
        switch (r[0]) {
            case 0x16:
                return true;
            case 0x17: case 0x18: case 0x01:
                return false;
            case 0x0A: case 0x22:
                symbol(reqid, body.trim(), r[0] == 0x22, reply);
                return false;
            case 0x02: case 0x03: case 0x21: {
                int w = r[0] == 0x21 ? 20 : 10;
                if (body.length() < 6 + w) return false;
                String idx = body.substring(0, 6), sym = body.substring(6, 6 + w), tail = body.substring(6 + w);
                Sub s;
                if (r[0] == 0x02 && sym.startsWith("#")) {
                    // offset: '#' + last 9 chars of the base item, ' ', 3-digit offset, "001"
                    Instrument i = m.byKey(sym.substring(1));
                    int n = tail.length() >= 4 ? parse(tail.substring(1, 4)) : -1;
                    if (i == null || n < 0) return false;
                    s = new Sub(i, (char) 0, 0, n);
                } else {
                    Instrument i = m.lookup(sym);
                    if (i == null || tail.isEmpty()) return false;
                    s = r[0] == 0x02 ? new Sub(i, tail.charAt(0), 0, -1) : new Sub(i, (char) 0, parse(tail.trim()), -1);
                }
                subs.put(idx, s);
                s.last = value(s);
                s.lastSeq = s.inst.seq;
                if ("()[]".indexOf(s.item) >= 0) book.add(s.inst);
                if (isDepth(s.item)) depth.add(idx);
                else reply.add(new Wire.Rec('e').a(" " + idx).big5(s.last).bytes());
                return false;
            }
            case 0x05:
                if (body.length() >= 6) subs.remove(body.substring(0, 6));
                return false;
            case 0x09:
                reply.addAll(m.history.answer(reqid, body));
                return false;
            case 0x0B: {
                char lang = body.length() > 10 ? body.charAt(10) : 'E';
                long since = parseLong(body.length() >= 10 ? body.substring(0, 10).trim() : "0");
                List<NewsDesk.Item> items = server.news.since(lang == 'C' ? 'C' : 'E', since);
                if (items.isEmpty()) reply.add(new Wire.Rec('z').a(reqid + "No news").bytes());
                for (int k = 0; k < items.size(); k++)
                    reply.add(headline(new Wire.Rec('o').a(reqid + (k == items.size() - 1 ? "Y" : "N")), items.get(k)));
                return false;
            }
            case 0x04:
                if (body.length() >= 4) {
                    if (body.charAt(3) == 'C') newsC = true;
                    else newsE = true;
                }
                return false;
            case 0x07: {
                String reg = body.length() >= 20 ? body.substring(0, 20) : body;
                NewsDesk.Item it = server.news.story(reg);
                Wire.Rec k = new Wire.Rec('k').a(reqid + Wire.pad(reg, 20));
                if (it != null) k.text(it.story(), it.lang() == 'C' ? Wire.BIG5 : Wire.GB);
                reply.add(k.bytes());
                return false;
            }
            case 0x0C: {
                char lang = body.isEmpty() ? 'E' : body.charAt(0);
                String sym = body.length() > 1 ? body.substring(1) : "";
                String text = m.profile(m.lookup(sym), lang);
                String sym10 = Wire.pad(sym, 10);
                int step = 300;
                for (int k = 0; k == 0 || k < text.length(); k += step) {
                    boolean lastPart = k + step >= text.length();
                    reply.add(new Wire.Rec('p').a(reqid + (lastPart ? "Y" : "N") + sym10)
                            .big5(text.substring(k, Math.min(text.length(), k + step))).bytes());
                }
                return false;
            }
            case 0x0E: {
                List<String> list = m.futureList(body);
                reply.add(list == null ? new Wire.Rec('z').a(reqid + "No future list for " + body.trim()).bytes()
                        : new Wire.Rec('r').a(reqid + String.join(",", list)).bytes());
                return false;
            }
            case 0x10: {
                String name = body.trim();
                byte[] f = server.files.files.get(name);
                reply.add(f == null ? new Wire.Rec('z').a(reqid + "No such file " + name).bytes()
                        : new Wire.Rec('t').a(reqid + Wire.rpad(Long.toString(server.filesTime), 10)
                        + Wire.rpad(Integer.toString(f.length), 10) + name).bytes());
                return false;
            }
            case 0x11: {
                String name = body.length() > 10 ? body.substring(10).trim() : "";
                byte[] f = server.files.files.get(name);
                if (f == null) {
                    reply.add(new Wire.Rec('z').a(reqid + "No such file " + name).bytes());
                    return false;
                }
                String fid = String.format("%02d", ++fileId % 100);
                reply.add(new Wire.Rec('u').a(reqid + fid + Wire.pad("", 20) + name).bytes());
                for (int k = 0; k < f.length; k += 999) {
                    int n = Math.min(999, f.length - k);
                    byte[] part = new byte[n];
                    System.arraycopy(f, k, part, 0, n);
                    reply.add(new Wire.Rec('v').a(fid + " " + String.format("%03d", n)).raw(part).bytes());
                }
                reply.add(new Wire.Rec('w').a(fid).bytes());
                return false;
            }
            case 0x14: {
                // price edit from the monitor: sym10, storage char, value; a last price ('3') is taken as a trade
                if (body.length() > 11 && body.charAt(10) == '3') {
                    try {
                        server.tradeLater(body.substring(0, 10).trim(), Double.parseDouble(body.substring(11).trim()), 0);
                    } catch (RuntimeException e) {
                        // not a price or not a symbol: ignored
                    }
                }
                return false;
            }
            default:
                return false;
        }
    }

    private void symbol(String reqid, String name, boolean wide, List<byte[]> reply) {
        Market m = server.market;
        Instrument i = m.lookup(name);
        if (i == null) {
            reply.add(new Wire.Rec('z').a(reqid + "Unknown SYMBOL (" + name + ")").bytes());
            return;
        }
        int w = wide ? 20 : 10;
        Wire.Rec rec = new Wire.Rec(wide ? 0x80 : 'n').a(reqid + Wire.pad(name.toUpperCase(), w) + Wire.pad(i.backEnd(), w)
                + " " + Wire.pad(i.code, 9) + Wire.pad(i.nameEn, 20));
        rec.raw(Wire.big5Field(i.nameZh, 20));
        rec.a(m.iList(i) + " " + i.group + Wire.pad(i.market, 10) + i.type + " " + i.page + "**");
        reply.add(rec.bytes());
    }

    private static byte[] headline(Wire.Rec rec, NewsDesk.Item it) {
        rec.a(it.register() + it.keys() + "*");
        return rec.text(it.text(), it.lang() == 'C' ? Wire.BIG5 : Wire.GB).bytes();
    }

    private String value(Sub s) {
        Market m = server.market;
        if (s.offset >= 0) return m.line(s.inst, s.offset);
        if (s.ext > 0) return m.ext(s.inst, s.ext);
        return m.field(s.inst, s.item);
    }

    /** Pushes every subscribed value that changed since it was last sent (after trades). */
    synchronized void refresh() {
        if (!loggedOn) return;
        List<byte[]> up = new ArrayList<>();
        book.clear();
        for (Map.Entry<String, Sub> e : subs.entrySet()) {
            Sub s = e.getValue();
            String v = value(s);
            // a new intraday line is pushed even when its text repeats the one before
            boolean newTrade = s.offset == 25 && s.inst.seq != s.lastSeq && !v.isEmpty();
            s.lastSeq = s.inst.seq;
            if (isDepth(s.item) || v.equals(s.last) && !newTrade) continue;
            s.last = v;
            if ("()[]".indexOf(s.item) >= 0) book.add(s.inst);
            up.add(new Wire.Rec('e').a("U" + e.getKey()).big5(v).bytes());
        }
        // depth last, and all of it again after a book char, which overwrote display ids 199-206
        for (Map.Entry<String, Sub> e : subs.entrySet()) {
            Sub s = e.getValue();
            if (!isDepth(s.item)) continue;
            String v = value(s);
            if (v.equals(s.last) && !book.contains(s.inst)) continue;
            s.last = v;
            up.add(new Wire.Rec('e').a("U" + e.getKey()).big5(v).bytes());
        }
        send(up);
    }

    synchronized void time(LocalDateTime utc) {
        if (loggedOn) send(List.of(new Wire.Rec('d').a(utc.format(DateTimeFormatter.ofPattern("ddMMyyyyHHmmss"))).bytes()));
    }

    synchronized void pushNews(NewsDesk.Item it) {
        if (loggedOn && (it.lang() == 'C' ? newsC : newsE)) send(List.of(headline(new Wire.Rec('f').a(" "), it)));
    }

    /** A server message (DQRA); "double login" in it makes the client drop the connection. */
    synchronized void message(String text) {
        send(List.of(new Wire.Rec('g').a(" ").big5(text).bytes()));
    }

    /** HDC: the client reconnects. */
    synchronized void disconnect() {
        send(List.of(new Wire.Rec('x').bytes()));
    }

    private void raw(String s) throws IOException {
        synchronized (this) {
            out.write(s.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
    }

    private void send(List<byte[]> records) {
        if (records.isEmpty()) return;
        try {
            out.write(Wire.frames(records, seq));
            out.flush();
        } catch (IOException e) {
            close();
        }
    }

    void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private static boolean isDepth(char item) {
        return item >= 'a' && item <= 'p';
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static long parseLong(String s) {
        try {
            return s.isEmpty() ? 0 : Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
