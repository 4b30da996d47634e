// Stand-in for the quote server that the app talks to (the real one can't be had here): the market.
// Loads the instruments of stubs/data (computing the daily bars that daily.txt doesn't give), answers
// symbol look-ups (with the aliases the app uses: H<code>, <root>C1, the option cash symbol), keeps the
// live state that trades change, and computes every field value, page line, rank page, option row,
// futures list and company profile from it.
package server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SplittableRandom;
import java.util.TreeMap;
import java.util.function.ToDoubleFunction;

final class Market {
    static final String MONTHS = "FGHJKMNQUVXZ";
    /** Sessions of computed daily bars, the current one included. */
    private static final int DAYS = 150;
    private static final String[] MONTH_EN = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    final Clock clock;
    final History history;
    /** Every instrument by its own code, in data order. */
    final Map<String, Instrument> all = new LinkedHashMap<>();
    /** Every name the app may ask for (codes and aliases). */
    private final Map<String, Instrument> names = new LinkedHashMap<>();
    final Map<String, List<Instrument>> futureRoots = new LinkedHashMap<>();
    final Map<String, String[]> brokers = new TreeMap<>();
    private final Map<String, String> profiles = new LinkedHashMap<>();

    Market(Path dir, Clock clock) throws IOException {
        this.clock = clock;
        this.history = new History(this, clock);
        for (String[] f : rows(dir, "stocks.txt", 11)) {
            Instrument i = new Instrument(f[0], Instrument.Kind.STOCK);
            i.market = f[1];
            for (String r : f[2].split(",")) i.ranks.add(r.trim());
            i.currency = f[3];
            i.lot = Integer.parseInt(f[4]);
            i.sharesM = Double.parseDouble(f[5]);
            i.eps = Double.parseDouble(f[6]);
            i.dps = Double.parseDouble(f[7]);
            i.ref = Double.parseDouble(f[8]);
            names(i, f[9], f[10]);
            if (!i.market.equals("HKSE")) {
                i.page = "";
                i.group = i.market.startsWith("S") && i.market.length() == 4 ? "006" : "007";
            }
            add(i);
        }
        for (String[] f : rows(dir, "warrants.txt", 10)) {
            Instrument i = new Instrument(f[0], Instrument.Kind.WARRANT);
            i.underlying = all.get(f[1]);
            i.callPut = f[2].charAt(0);
            i.type = i.callPut;
            i.strike = Double.parseDouble(f[3]);
            i.ratio = Double.parseDouble(f[4]);
            i.expiry = history.session.plusMonths(Integer.parseInt(f[5])).withDayOfMonth(1).plusMonths(1).minusDays(1);
            i.lot = Integer.parseInt(f[6]);
            i.issueM = Double.parseDouble(f[7]);
            i.page = "HKEXW.FPG";
            names(i, f[8], f[9]);
            add(i);
        }
        for (String[] f : rows(dir, "indices.txt", 5)) {
            Instrument i = new Instrument(f[0], Instrument.Kind.INDEX);
            i.decimals = Integer.parseInt(f[1]);
            i.ref = Double.parseDouble(f[2]);
            i.mult = 0.0004;
            names(i, f[3], f[4]);
            add(i);
        }
        for (String[] f : rows(dir, "forex.txt", 5)) {
            Instrument i = new Instrument(f[0], Instrument.Kind.FOREX);
            i.decimals = Integer.parseInt(f[1]);
            i.ref = Double.parseDouble(f[2]);
            names(i, f[3], f[4]);
            add(i);
        }
        for (String[] f : rows(dir, "daily.txt", 7)) {
            Instrument i = all.get(f[0]);
            if (i == null) continue;
            int day = Integer.parseInt(f[1]);
            double o = Double.parseDouble(f[2]), h = Double.parseDouble(f[3]), l = Double.parseDouble(f[4]),
                    c = Double.parseDouble(f[5]);
            addBar(i, history.dateOf(day), o, h, l, c, Long.parseLong(f[6]));
        }
        for (Instrument i : all.values())
            if (i.daily.isEmpty() && i.today == null) {
                if (i.kind == Instrument.Kind.WARRANT) warrantBars(i);
                else walk(i);
            }
        for (String[] f : rows(dir, "futures.txt", 7)) {
            Instrument u = all.get(f[1]);
            List<Instrument> months = new ArrayList<>();
            for (int k = 0; k < Integer.parseInt(f[2]); k++) {
                LocalDate m = history.session.plusMonths(k);
                Instrument i = new Instrument(f[0] + monthCode(m), Instrument.Kind.FUTURE);
                i.underlying = u;
                i.mult = Double.parseDouble(f[3]);
                i.decimals = Integer.parseInt(f[4]);
                i.lot = 1;
                i.premium = 0.0015 * (k + 1);
                i.expiry = m.withDayOfMonth(1).plusMonths(1).minusDays(1);
                names(i, f[5] + " " + MONTH_EN[m.getMonthValue() - 1] + " " + (m.getYear() % 100), f[6] + m.getMonthValue() + "月");
                double vf = Math.pow(0.6, k) / (u.kind == Instrument.Kind.INDEX ? 100000.0 : 50000.0);
                for (Instrument.Bar b : u.daily) i.daily.add(derive(i, b, vf));
                i.today = derive(i, u.today, vf);
                add(i);
                months.add(i);
            }
            futureRoots.put(f[0], months);
            alias(f[0] + "C1", months.get(0));
            if (months.size() > 1) alias(f[0] + "C2", months.get(1));
        }
        for (String[] f : rows(dir, "options.txt", 8)) {
            Instrument u = all.get(f[2]);
            alias(f[1], u);
            for (int k = 0; k < Integer.parseInt(f[3]); k++) {
                LocalDate m = history.session.plusMonths(k);
                Instrument i = new Instrument(f[0] + monthCode(m), Instrument.Kind.OPTION);
                i.underlying = u;
                i.vol = Double.parseDouble(f[4]);
                for (String s : f[5].split(",")) i.strikes.add(Double.parseDouble(s.trim()));
                i.expiry = m.withDayOfMonth(1).plusMonths(1).minusDays(1);
                names(i, f[6] + " " + MONTH_EN[m.getMonthValue() - 1] + " " + (m.getYear() % 100), f[7] + m.getMonthValue() + "月");
                add(i);
            }
        }
        for (String[] f : rows(dir, "brokers.txt", 3)) brokers.put(f[0], new String[] {f[1], f[2]});
        for (String[] f : rows(dir, "profiles.txt", 3)) profiles.merge(f[0] + "|" + f[1], f[2].replace("\\n", "\n"), (a, b) -> a + "\n" + b);
        rankPages();
        for (Instrument i : all.values()) if (i.priced()) openSession(i);
    }

    private void addBar(Instrument i, LocalDate d, double o, double h, double l, double c, long v) {
        Instrument.Bar b = new Instrument.Bar(d, o, h, l, c, v, v * (h + l + c) / 3 * i.mult);
        if (d.equals(history.session)) i.today = b;
        else i.daily.add(b);
    }

    /** Days -149..0 of an instrument daily.txt gives no bars: a walk seeded from its code, ending near its reference price. */
    private void walk(Instrument i) {
        SplittableRandom r = new SplittableRandom(i.code.hashCode());
        double sd = i.kind == Instrument.Kind.FOREX ? 0.004 : i.kind == Instrument.Kind.INDEX ? 0.01 : 0.018;
        double vol = i.kind == Instrument.Kind.STOCK ? i.sharesM * 1500 : i.kind == Instrument.Kind.INDEX ? 2e9 : 5e4;
        double[] c = new double[DAYS + 1];
        c[0] = 1;
        for (int k = 1; k <= DAYS; k++) c[k] = c[k - 1] * (1 + 1.7 * sd * (2 * r.nextDouble() - 1));
        double s = i.ref / c[DAYS];
        for (int k = 0; k < DAYS; k++) {
            double o = c[k] * s * (1 + sd / 4 * (2 * r.nextDouble() - 1)), cl = c[k + 1] * s;
            double h = Math.max(o, cl) * (1 + sd / 2 * r.nextDouble()), l = Math.min(o, cl) * (1 - sd / 2 * r.nextDouble());
            addBar(i, history.dateOf(k + 1 - DAYS), i.onTick(o), i.onTick(h), i.onTick(l), i.onTick(cl),
                    Math.round(vol * (0.5 + r.nextDouble()) / i.lot) * i.lot);
        }
    }

    /** A warrant's bars priced from its underlying's (Black-Scholes, volatility 0.3); its volume a share of the issue. */
    private void warrantBars(Instrument w) {
        SplittableRandom r = new SplittableRandom(w.code.hashCode());
        List<Instrument.Bar> u = new ArrayList<>(w.underlying.daily);
        if (w.underlying.today != null) u.add(w.underlying.today);
        boolean call = w.callPut == 'C';
        for (Instrument.Bar b : u) {
            double t = (w.expiry.toEpochDay() - b.date().toEpochDay()) / 365.0;
            addBar(w, b.date(), warrantPrice(w, b.open(), t), warrantPrice(w, call ? b.high() : b.low(), t),
                    warrantPrice(w, call ? b.low() : b.high(), t), warrantPrice(w, b.close(), t),
                    Math.round(w.issueM * 1e6 * 0.05 * (0.5 + r.nextDouble()) / w.lot) * w.lot);
        }
    }

    private static double warrantPrice(Instrument w, double s, double t) {
        return w.onTick(Math.max(0.01, bs(s, w.strike, t, 0.3, w.callPut == 'C') / w.ratio));
    }

    private static Instrument.Bar derive(Instrument f, Instrument.Bar b, double vf) {
        double k = 1 + f.premium;
        double o = round(b.open() * k, f.decimals), h = round(b.high() * k, f.decimals), l = round(b.low() * k, f.decimals),
                c = round(b.close() * k, f.decimals);
        long v = Math.max(1, Math.round(b.volume() * vf));
        return new Instrument.Bar(b.date(), o, h, l, c, v, v * (h + l + c) / 3 * f.mult);
    }

    /** The rank pages of RankModel: markets 0-4 share one page per group (and its "20" page), 5-12 one per list. */
    private void rankPages() {
        String[][] hk = {{"HS", "HSU", "HSD", "HSV", "HST"}, {"HR", "HRU", "HRD", "HRV", "HRT"},
                {"HC", "HCU", "HCD", "HCV", "HCT"}, {"HWC", "HWUC", "HWDC", "HWVC", "HWTC"},
                {"HWP", "HWUP", "HWDP", "HWVP", "HWTP"}};
        for (String[] g : hk) {
            for (int part = 0; part < 2; part++) {
                Instrument r = new Instrument("@" + g[0] + (part == 1 ? "20" : ""), Instrument.Kind.RANK);
                r.rankGroup = g[0];
                r.rankPart2 = part == 1;
                names(r, "Rank " + g[0], "排行榜");
                all.put(r.code, r);
                for (int s = 1; s < g.length; s++) names.put(g[s] + (part == 1 ? "20" : ""), r);
            }
        }
        String[][] other = {{"SI50", "GLVTUD"}, {"KL50", "GLVTUD"}, {"SHA", "UDVT"}, {"SZA", "UDVT"},
                {"SHB", "UDVT"}, {"SZB", "UDVT"}, {"SZG", "UDVT"}, {"SZM", "UDVT"}};
        for (String[] g : other) {
            for (char l : g[1].toCharArray()) {
                Instrument r = new Instrument(g[0] + l, Instrument.Kind.RANK);
                r.rankGroup = g[0];
                r.rankList = String.valueOf(l);
                names(r, "Rank " + r.code, "排行榜");
                add(r);
            }
        }
    }

    /** Seeds the session state from the ticks of the current session up to now. */
    private void openSession(Instrument i) {
        i.prevClose = i.daily.isEmpty() ? (i.today != null ? i.today.open() : 0) : i.daily.get(i.daily.size() - 1).close();
        LocalDateTime now = LocalDateTime.now(clock);
        if (i.today != null)
            for (Instrument.Tick t : history.dayTicks(i, 0)) if (!t.time().isAfter(now)) i.trade(t.time(), t.price(), t.qty());
        if (i.last == 0) i.last = i.prevClose;
    }

    private static List<String[]> rows(Path dir, String file, int cols) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String line : Files.readAllLines(dir.resolve(file), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            if (f.length < cols) throw new IOException(file + ": expected " + cols + " fields: " + line);
            out.add(f);
        }
        return out;
    }

    private static void names(Instrument i, String en, String zh) {
        i.nameEn = en;
        i.nameZh = zh;
    }

    private void add(Instrument i) {
        all.put(i.code, i);
        names.put(i.code, i);
        if (i.hkSecurity()) names.put("H" + i.code, i);
    }

    private void alias(String name, Instrument i) {
        names.put(name, i);
    }

    static String monthCode(LocalDate m) {
        return "" + MONTHS.charAt(m.getMonthValue() - 1) + (m.getYear() % 10);
    }

    /** The instrument a name stands for, or null: codes, aliases, and HK codes with leading zeros. */
    synchronized Instrument lookup(String name) {
        String n = name.trim().toUpperCase(Locale.ROOT);
        Instrument i = names.get(n);
        if (i == null && n.matches("H?0+[0-9]+")) {
            String digits = n.startsWith("H") ? n.substring(1) : n;
            i = names.get("H" + digits.replaceFirst("^0+", ""));
        }
        return i;
    }

    /** Instrument whose base item is this offset key (DQRF base item minus its first char). */
    synchronized Instrument byKey(String k9) {
        return all.get(k9.trim());
    }

    /** Applies a trade; the caller pushes the changes. */
    synchronized Instrument trade(String code, double price, long qty) {
        Instrument i = lookup(code);
        if (i == null || !i.priced()) throw new IllegalArgumentException("unknown or untradable symbol " + code);
        if (price <= 0 || qty < 0) throw new IllegalArgumentException("price must be > 0 and quantity >= 0");
        i.trade(LocalDateTime.now(clock), price, qty);
        return i;
    }

    synchronized List<String> futureList(String key) {
        List<Instrument> m = futureRoots.get(key.trim().toUpperCase(Locale.ROOT));
        if (m == null) return null;
        List<String> out = new ArrayList<>();
        for (Instrument i : m) out.add(i.code);
        return out;
    }

    synchronized String profile(Instrument i, char lang) {
        if (i == null) return "";
        String p = profiles.get(i.code + "|" + (lang == 'C' ? "C" : "E"));
        return p == null ? "" : p;
    }

    // ----------------------------------------------------------------------------------------------
    // Field values (DUPi). Storage chars as TQSymbol files them, ext ids, and offset lines.

    /** Storage chars each kind carries; the DQRF IList. */
    String iList(Instrument i) {
        return switch (i.kind) {
            case STOCK, WARRANT -> i.hkSecurity()
                    ? "0123456EOYZ!@()<>[]ABCDabcdefghijklmnopqrst~" : "0123456EOYZ!@abcdefghijklmnop";
            case INDEX -> "03456EOYZ";
            case FOREX -> "0123456EOYZ!@abcdefghijklmnop";
            case FUTURE -> "0123456EOYZ!@abcdefghijklmnopI\"vw";
            case OPTION -> optionIList(i);
            case RANK -> "";
        };
    }

    synchronized String field(Instrument i, char c) {
        if (!i.priced() || iList(i).indexOf(c) < 0) return "";
        double last = i.last, t = i.tick(last);
        int lv;
        switch (c) {
            case '0': return px(i, i.prevClose);
            case '1': return px(i, last);
            case '2': return px(i, last + t);
            case '3': return px(i, last);
            case '4': return px(i, i.high);
            case '5': return px(i, i.low);
            case 'O': return px(i, i.open);
            case '6': return Long.toString(i.volume);
            case 'E': return Long.toString(Math.round(i.turnover));
            case 'Y': return i.prevClose == 0 ? "" : signed(i.changePct(), 2);
            case 'Z': return i.prevClose == 0 ? "" : signed(i.change(), i.dec(last));
            case '!': return Long.toString(depth(i, 0, 1));
            case '@': return Long.toString(depth(i, 1, 1));
            case '(': case ')': return levels(i, c == '(' ? 0 : 1, 1, 3, true);
            case '[': case ']': return levels(i, c == '[' ? 0 : 1, 4, 10, true);
            case '<': case '>': return levels(i, c == '<' ? 0 : 1, 3, 10, false);
            case 'A': case 'B': return Integer.toString(orders(i, 0, c - 'A' + 1));
            case 'C': case 'D': return Integer.toString(orders(i, 1, c - 'C' + 1));
            case '~': return shortNum(total(i, 0)) + " " + shortNum(total(i, 1));
            case 'q': return i.kind == Instrument.Kind.WARRANT ? i.expiry.toString() : fmt(t, t < 0.01 ? 3 : 2);
            case 'r': return i.kind == Instrument.Kind.WARRANT ? px(i.underlying, i.strike) + "/" + fmt(i.ratio, 0)
                    : fmt(i.eps, 2) + "/" + fmt(i.dps, 2);
            case 's':
                if (i.kind == Instrument.Kind.WARRANT) return fmt(warrantPremium(i), 1) + "/" + fmt(gearing(i), 1);
                return (i.eps > 0 ? fmt(last / i.eps, 1) : "-") + "/" + fmt(last > 0 ? i.dps * 100 / last : 0, 2);
            case 't': return px(i, yearLow(i)) + "-" + px(i, yearHigh(i));
            case 'I': return Long.toString(openInterest(i));
            case '"': return px(i, i.prevClose);
            case 'v': case 'w': {
                double prem = i.underlying == null ? 0 : last - i.underlying.last;
                String chg = signed(i.change(), i.decimals);
                return c == 'v' ? chg + " Prem " + signed(prem, i.decimals) : chg + (prem >= 0 ? " 高水" : " 低水") + fmt(Math.abs(prem), i.decimals);
            }
            default:
                lv = "acegbdfhikmojlnp".indexOf(c);
                if (lv < 0) return "";
                int side = (lv / 4) % 2, level = lv % 4 + 1;
                if (lv < 8) return px(i, side == 0 ? last - (level - 1) * t : last + level * t);
                return Long.toString(depth(i, side, level));
        }
    }

    /** Ext display ids (256-425): study values, currency, dividend dates, warrant figures. */
    synchronized String ext(Instrument i, int id) {
        if (!i.priced()) return "";
        List<Double> closes = closes(i);
        switch (id) {
            case 258: return px(i, sma(closes, 10));
            case 259: return px(i, sma(closes, 50));
            case 260: return fmt(rsi(closes, 9), 2);
            case 261: return fmt(rsi(closes, 18), 2);
            case 262: return kd(i);
            case 263: return px(i, sar(i));
            case 275: return i.currency;
            case 300: return i.dps > 0 ? date(history.session.plusDays(21)) : "";
            case 316: return i.dps > 0 ? date(history.session.plusDays(45)) : "";
            case 317: return i.dps > 0 ? fmt(i.dps / 2, 3) : "";
            case 329: return i.expiry == null ? "" : (i.expiry.toEpochDay() - history.session.toEpochDay()) + " days";
            case 331: return i.kind == Instrument.Kind.WARRANT ? px(i.underlying, breakEven(i)) : "";
            case 332: return i.kind == Instrument.Kind.WARRANT ? fmt(Math.abs(moneyness(i)), 1) + "%" : "";
            case 333: return i.kind == Instrument.Kind.WARRANT ? (Math.abs(moneyness(i)) < 0.5 ? "ATM" : moneyness(i) > 0 ? "ITM" : "OTM") : "";
            default: return "";
        }
    }

    /** Offset line n of the instrument's page: teletext lines, broker queues, rank cells, option rows. */
    synchronized String line(Instrument i, int n) {
        if (i.kind == Instrument.Kind.RANK) return rankCell(i, n);
        if (i.kind == Instrument.Kind.OPTION) return optionRow(i, n);
        if (!i.hkSecurity()) return "";
        List<Instrument.Tick> ticks = i.ticks;
        switch (n) {
            case 20: return Integer.toString(i.lot);
            case 22: case 23: case 24: case 25: {
                int k = ticks.size() - 1 - (25 - n);
                if (k < 0) return "";
                Instrument.Tick t = ticks.get(k);
                // laid out as IntradayWat lays out the history rows: time, volume in 5, 3 spaces, price
                return t.time().format(DateTimeFormatter.ofPattern("HH:mm")) + rpad(tradeVol(t.qty()), 5) + "   " + fmt(t.price(), 3);
            }
            case 26: return i.kind == Instrument.Kind.WARRANT ? "Issue size " + shortNum(Math.round(i.issueM * 1e6))
                    : "Issued shares " + shortNum(Math.round(i.sharesM * 1e6));
            case 27: return i.kind == Instrument.Kind.WARRANT ? "Underlying " + i.underlying.code + " " + px(i.underlying, i.underlying.last)
                    : "Market cap " + shortNum(Math.round(i.sharesM * 1e6 * i.last));
            case 29: {
                StringBuilder sb = new StringBuilder();
                for (Instrument w : all.values())
                    if (w.kind == Instrument.Kind.WARRANT && w.underlying == i) sb.append(sb.length() > 0 ? "," : "").append(w.code).append("<=").append(w.nameEn);
                return sb.toString();
            }
            case 61: case 62: {
                double q = 0, v = 0, prev = i.prevClose;
                for (Instrument.Tick t : ticks) {
                    if ((n == 61) == (t.price() >= prev)) { q += t.qty(); v += t.qty() * t.price(); }
                    prev = t.price();
                }
                return q == 0 ? "" : px(i, v / q);
            }
            default:
                if (n >= 30 && n <= 49) return brokerRow(i, (n - 30) % 2, (n - 30) / 2);
                return "";
        }
    }

    // ---- order book (made up around the last price, changing with every trade) ----

    private static long mix(long x) {
        x += 0x9E3779B97F4A7C15L;
        x = (x ^ (x >>> 30)) * 0xBF58476D1CE4E5B9L;
        x = (x ^ (x >>> 27)) * 0x94D049BB133111EBL;
        return x ^ (x >>> 31);
    }

    private static int hash(Instrument i, int side, int level, int salt) {
        long h = mix(i.code.hashCode() * 31L + i.seq);
        h = mix(h ^ (side * 1000L + level * 10L + salt));
        return (int) (h >>> 33);
    }

    private long depth(Instrument i, int side, int level) {
        long lotUnit = i.kind == Instrument.Kind.FOREX ? 1_000_000 : i.lot;
        return lotUnit * (1 + hash(i, side, level, 1) % 40);
    }

    private int orders(Instrument i, int side, int level) {
        return 1 + hash(i, side, level, 2) % 9;
    }

    private long total(Instrument i, int side) {
        long s = 0;
        for (int l = 1; l <= 10; l++) s += depth(i, side, l);
        return s;
    }

    /** Space-separated values of levels from..to: share volumes in thousands, or order counts. */
    private String levels(Instrument i, int side, int from, int to, boolean volumes) {
        StringBuilder sb = new StringBuilder();
        for (int l = from; l <= to; l++) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(volumes ? fmt(depth(i, side, l) / 1000.0, 1) : Integer.toString(orders(i, side, l)));
        }
        return sb.toString();
    }

    /** Row r (0-9) of the bid (0) or ask (1) broker queue: four 4-char entries, spread markers between levels. */
    private String brokerRow(Instrument i, int side, int r) {
        List<String> codes = new ArrayList<>(brokers.keySet());
        List<String> slots = new ArrayList<>();
        for (int level = 1; slots.size() < 40 && level <= 10; level++) {
            if (level > 1) slots.add((side == 0 ? "-" : "+") + (level - 1));
            int n = Math.min(3, orders(i, side, level)), first = hash(i, side, level, 10);
            for (int k = 0; k < n && !codes.isEmpty(); k++) slots.add(codes.get((first + 5 * k) % codes.size()));
        }
        StringBuilder sb = new StringBuilder();
        for (int k = 4 * r; k < 4 * r + 4 && k < slots.size(); k++) sb.append(rpad(slots.get(k), 4)).append(' ');
        return sb.toString();
    }

    // ---- studies over the daily closes and the live last ----

    private List<Double> closes(Instrument i) {
        List<Double> c = new ArrayList<>();
        for (Instrument.Bar b : i.daily) c.add(b.close());
        c.add(i.last);
        return c;
    }

    private static double sma(List<Double> c, int n) {
        n = Math.min(n, c.size());
        double s = 0;
        for (int k = c.size() - n; k < c.size(); k++) s += c.get(k);
        return n == 0 ? 0 : s / n;
    }

    private static double rsi(List<Double> c, int n) {
        double up = 0, down = 0;
        for (int k = Math.max(1, c.size() - n); k < c.size(); k++) {
            double d = c.get(k) - c.get(k - 1);
            if (d > 0) up += d;
            else down -= d;
        }
        return up + down == 0 ? 50 : 100 * up / (up + down);
    }

    private String kd(Instrument i) {
        List<Instrument.Bar> bars = new ArrayList<>(i.daily);
        bars.add(new Instrument.Bar(history.session, i.open, i.high, i.low, i.last, i.volume, i.turnover));
        double k = 50, d = 50;
        for (int x = Math.max(8, bars.size() - 60); x < bars.size(); x++) {
            double hi = Double.MIN_VALUE, lo = Double.MAX_VALUE;
            for (int y = x - 8; y <= x; y++) {
                hi = Math.max(hi, bars.get(y).high() == 0 ? bars.get(y).close() : bars.get(y).high());
                lo = Math.min(lo, bars.get(y).low() == 0 ? bars.get(y).close() : bars.get(y).low());
            }
            double rsv = hi == lo ? 50 : 100 * (bars.get(x).close() - lo) / (hi - lo);
            k = (4 * k + rsv) / 5;
            d = (4 * d + k) / 5;
        }
        return fmt(k, 1) + "/" + fmt(d, 1);
    }

    /** Parabolic SAR (step 0.02, max 0.2) over the last 14 sessions. */
    private double sar(Instrument i) {
        List<Instrument.Bar> b = new ArrayList<>(i.daily.subList(Math.max(0, i.daily.size() - 14), i.daily.size()));
        if (i.high > 0) b.add(new Instrument.Bar(history.session, i.open, i.high, i.low, i.last, i.volume, i.turnover));
        if (b.size() < 2) return i.last;
        boolean up = b.get(1).close() >= b.get(0).close();
        double sar = up ? b.get(0).low() : b.get(0).high(), ep = up ? b.get(0).high() : b.get(0).low(), af = 0.02;
        for (int k = 1; k < b.size(); k++) {
            sar = sar + af * (ep - sar);
            Instrument.Bar x = b.get(k);
            if (up ? x.low() < sar : x.high() > sar) {
                up = !up;
                sar = ep;
                ep = up ? x.high() : x.low();
                af = 0.02;
            } else if (up ? x.high() > ep : x.low() < ep) {
                ep = up ? x.high() : x.low();
                af = Math.min(0.2, af + 0.02);
            }
        }
        return sar;
    }

    private double yearHigh(Instrument i) {
        double h = i.high;
        for (Instrument.Bar b : i.daily) h = Math.max(h, b.high());
        return h;
    }

    private double yearLow(Instrument i) {
        double l = i.low > 0 ? i.low : Double.MAX_VALUE;
        for (Instrument.Bar b : i.daily) l = Math.min(l, b.low());
        return l == Double.MAX_VALUE ? 0 : l;
    }

    private long openInterest(Instrument i) {
        long base = i.daily.isEmpty() ? 0 : i.daily.get(i.daily.size() - 1).volume();
        return base * 2 + i.volume / 10;
    }

    // ---- warrants ----

    private double breakEven(Instrument w) {
        return w.callPut == 'C' ? w.strike + w.last * w.ratio : w.strike - w.last * w.ratio;
    }

    private double warrantPremium(Instrument w) {
        double s = w.underlying.last;
        return s == 0 ? 0 : (w.callPut == 'C' ? breakEven(w) - s : s - breakEven(w)) * 100 / s;
    }

    private double gearing(Instrument w) {
        return w.last == 0 ? 0 : w.underlying.last / (w.last * w.ratio);
    }

    private double moneyness(Instrument w) {
        double s = w.underlying.last;
        return (w.callPut == 'C' ? s - w.strike : w.strike - s) * 100 / w.strike;
    }

    // ---- rank pages ----

    private List<Instrument> members(String group) {
        List<Instrument> m = new ArrayList<>();
        for (Instrument i : all.values()) {
            if (i.kind == Instrument.Kind.STOCK && i.ranks.contains(group)) m.add(i);
            else if (i.kind == Instrument.Kind.WARRANT && ("HW" + (i.callPut == 'C' ? "C" : "P")).equals(group)) m.add(i);
        }
        return m;
    }

    private List<Instrument> ranked(String group, char list) {
        List<Instrument> m = members(group);
        ToDoubleFunction<Instrument> key = switch (list) {
            case 'G', 'L' -> Instrument::changePct;
            case 'U', 'D' -> group.length() == 3 ? Instrument::changePct : Instrument::change;
            case 'V' -> x -> x.volume;
            default -> x -> x.turnover;
        };
        Comparator<Instrument> cmp = Comparator.comparingDouble(key);
        if (list != 'L' && list != 'D') cmp = cmp.reversed();
        m.sort(cmp.thenComparing(x -> x.code));
        return m;
    }

    private String rankCell(Instrument r, int n) {
        String g = r.rankGroup;
        if (g.startsWith("H")) {
            // Four lists, each row four cells: English code+name, Chinese code+name, number, last+change.
            int size = r.rankPart2 ? 16 : 64, list = n / size, row = (n % size) / 4 + (r.rankPart2 ? 16 : 0), cell = n % 4;
            char l = "VTGL".charAt(Math.min(3, list));
            List<Instrument> m = ranked(g, l);
            if (row >= m.size()) return "";
            Instrument i = m.get(row);
            return switch (cell) {
                case 0 -> rpad(i.code, 5) + i.nameEn;
                case 1 -> rpad(i.code, 5) + i.nameZh;
                case 2 -> Long.toString(l == 'T' ? Math.round(i.turnover) : i.volume);
                // the change % without a '%': TQRank's colouring parses what follows the sign
                default -> rpad(px(i, i.last), 7) + signed(i.changePct(), 2);
            };
        }
        char l = r.rankList.charAt(0);
        List<Instrument> m = ranked(g, l);
        boolean vt = l == 'V' || l == 'T';
        if (g.equals("SI50") || g.equals("KL50")) {
            // Cells c + 4r for c = 0, 2, 3 at the fixed widths RankModel slices.
            int row = n / 4, cell = n % 4;
            if (row >= m.size()) return "";
            Instrument i = m.get(row);
            boolean si = g.equals("SI50");
            String num = shortNum(l == 'T' ? Math.round(i.turnover) : i.volume);
            String chg = (l == 'G' || l == 'L') ? signed(i.changePct(), 2) : signed(i.change(), i.dec(i.last));
            return switch (cell) {
                case 0 -> pad(i.code, 8) + i.nameEn;
                case 2 -> vt ? num : chg;
                case 3 -> vt ? rpad(px(i, i.last), si ? 5 : 6) + rpad(signed(i.change(), i.dec(i.last)), si ? 6 : 8)
                        : rpad(px(i, i.last), si ? 5 : 7) + rpad(num, si ? 6 : 8);
                default -> "";
            };
        }
        // China boards: one line per row at offset 1 + 2r, split on spaces by the client.
        if (n % 2 == 0) return "";
        int row = (n - 1) / 2;
        if (row >= m.size()) return "";
        Instrument i = m.get(row);
        // five tokens, the last one change % (up/down) or change (volume/turnover, headed Chg by TQRank_HS)
        return pad(i.code, 9) + pad(i.nameZh, 6) + " " + shortNum(l == 'T' ? Math.round(i.turnover) : i.volume) + " "
                + px(i, i.last) + " " + (vt ? signed(i.change(), i.dec(i.last)) : signed(i.changePct(), 2));
    }

    // ---- option series: rows priced from the underlying with Black-Scholes ----

    /** Columns of an option row, in line order, with their widths (TQOptionItem slices them by the IList). */
    private static final String OPT_KEYS = "SI0O6Z31!2@45";
    private static final int[] OPT_WIDTH = {8, 6, 12, 7, 7, 7, 7, 8, 5, 8, 5, 7, 7};

    /** Row count (2 digits), then each column key with its 2-digit start. */
    private String optionIList(Instrument o) {
        StringBuilder sb = new StringBuilder(String.format("%02d", o.strikes.size()));
        for (int k = 0, pos = 0; k < OPT_KEYS.length(); pos += OPT_WIDTH[k], k++)
            sb.append(OPT_KEYS.charAt(k)).append(String.format("%02d", pos));
        return sb.toString();
    }

    /** Offset 2r is the call and 2r+1 the put at strike r. */
    private String optionRow(Instrument o, int n) {
        int row = n / 2;
        if (row >= o.strikes.size()) return "";
        boolean call = n % 2 == 0;
        Instrument u = o.underlying;
        double k = o.strikes.get(row), s = u.last;
        double t = Math.max(0, o.expiry.toEpochDay() - history.session.toEpochDay()) / 365.0;
        double p = optPrice(s, k, t, o.vol, call);
        double prev = optPrice(u.prevClose, k, t + 1 / 365.0, o.vol, call);
        double a = optPrice(u.high > 0 ? Math.max(u.high, s) : s, k, t, o.vol, call);
        double b = optPrice(u.low > 0 ? Math.min(u.low, s) : s, k, t, o.vol, call);
        int h = (int) (mix(o.code.hashCode() * 131L + n + 1000L * u.seq) >>> 40);
        long vol = (h % 50) * 10L, oi = (h >> 10) % 500 * 10L, bidQ = 1 + h % 20, askQ = 1 + (h >> 5) % 20;
        double bid = Math.max(0.01, round(p - 0.02, 2)), ask = round(p + 0.02, 2);
        String[] v = {fmt(k, 2) + (call ? "C" : "P"), Long.toString(oi), fmt(bid, 2) + "/" + fmt(ask, 2), fmt(ask, 2),
                Long.toString(vol), signed(p - prev, 2), fmt(p, 2), fmt(bid, 2) + "(", bidQ + ")", fmt(ask, 2) + "(", askQ + ")",
                fmt(Math.max(a, b), 2), fmt(Math.min(a, b), 2)};
        StringBuilder sb = new StringBuilder();
        for (int x = 0; x < v.length; x++) {
            // counts follow their price directly ("1.23(5)"), so they are left-aligned
            char key = OPT_KEYS.charAt(x);
            sb.append(key == '!' || key == '@' ? pad(v[x], OPT_WIDTH[x]) : rpad(v[x], OPT_WIDTH[x]));
        }
        return sb.toString();
    }

    private static double optPrice(double s, double k, double t, double vol, boolean call) {
        return round(Math.max(0.01, bs(s, k, t, vol, call)), 2);
    }

    private static double bs(double s, double k, double t, double vol, boolean call) {
        if (t <= 0 || s <= 0) return Math.max(0, call ? s - k : k - s);
        double d1 = (Math.log(s / k) + 0.5 * vol * vol * t) / (vol * Math.sqrt(t)), d2 = d1 - vol * Math.sqrt(t);
        return call ? s * ncdf(d1) - k * ncdf(d2) : k * ncdf(-d2) - s * ncdf(-d1);
    }

    private static double ncdf(double x) {
        // Abramowitz-Stegun 26.2.17
        double t = 1 / (1 + 0.2316419 * Math.abs(x));
        double y = 1 - Math.exp(-x * x / 2) / Math.sqrt(2 * Math.PI)
                * t * (0.319381530 + t * (-0.356563782 + t * (1.781477937 + t * (-1.821255978 + t * 1.330274429))));
        return x >= 0 ? y : 1 - y;
    }

    // ---- formatting ----

    static double round(double v, int dec) {
        double f = Math.pow(10, dec);
        return Math.round(v * f) / f;
    }

    static String fmt(double v, int dec) {
        return String.format(Locale.ROOT, "%." + dec + "f", v);
    }

    /** Price in the instrument's decimals; 0 (no value yet) is blank. */
    static String px(Instrument i, double v) {
        return v == 0 ? "" : fmt(v, i.dec(v));
    }

    static String signed(double v, int dec) {
        String s = fmt(v, dec);
        if (Double.parseDouble(s) == 0) return "+" + fmt(0, dec);
        return s.startsWith("-") ? s : "+" + s;
    }

    /** 1234 -> 1.2K, 2500000 -> 2.5M, 1.2e9 -> 1.20B. */
    static String shortNum(long v) {
        if (v < 1000) return Long.toString(v);
        if (v < 1_000_000) return fmt(v / 1e3, 1) + "K";
        if (v < 1_000_000_000) return fmt(v / 1e6, 1) + "M";
        if (v < 1_000_000_000_000L) return fmt(v / 1e9, 2) + "B";
        return fmt(v / 1e12, 2) + "T";
    }

    /** A trade's volume as TQMisc.formatVol shortens it: 12345 -> 12.3K, 2500000 -> 2.5M. */
    static String tradeVol(long v) {
        if (v >= 1_000_000_000) return v / 1_000_000_000 + (v % 1_000_000_000 / 1_000_000 > 0 ? "." + String.format("%03d", v % 1_000_000_000 / 1_000_000) : "") + "B";
        if (v > 1_000_000) return v / 1_000_000 + (v % 1_000_000 / 10_000 > 0 ? "." + (v % 1_000_000 / 10_000 + "").replaceAll("0+$", "") : "") + "M";
        if (v > 1000) return v / 1000 + (v % 1000 / 100 > 0 ? "." + v % 1000 / 100 : "") + "K";
        return Long.toString(v);
    }

    static String date(LocalDate d) {
        return d.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
    }

    static String pad(String s, int n) {
        return Wire.pad(s, n);
    }

    static String rpad(String s, int n) {
        return Wire.rpad(s, n);
    }
}
