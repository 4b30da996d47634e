// Stand-in for the quote server that the app talks to (the real one can't be had here): price history.
// The session calendar (the current session and the weekdays before it), the ticks of a trading day
// (spread deterministically through that day's daily bar, 09:30-12:00 and 13:00-16:00 HK time), and the
// answer to a history request (RQRH "DR ..."): bars of any span aggregated from
// those ticks and the live trades, or from the daily bars, in the unit and columns the request asks for.
package server;

import java.time.Clock;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.SplittableRandom;

final class History {
    private static final int SLOTS = 330;

    private final Market market;
    private final Clock clock;
    /** The current session: today once 09:30 HK has passed on a weekday, else the weekday before. */
    final LocalDate session;

    /** One history bar; volume and turnover are running day totals for intraday spans. */
    record Row(LocalDateTime stamp, double open, double high, double low, double close, long volume, double turnover) {
    }

    History(Market market, Clock clock) {
        this.market = market;
        this.clock = clock;
        LocalDateTime now = LocalDateTime.now(clock);
        LocalDate d = now.toLocalDate();
        if (now.toLocalTime().isBefore(LocalTime.of(9, 30))) d = d.minusDays(1);
        while (weekend(d)) d = d.minusDays(1);
        session = d;
    }

    private static boolean weekend(LocalDate d) {
        return d.getDayOfWeek() == DayOfWeek.SATURDAY || d.getDayOfWeek() == DayOfWeek.SUNDAY;
    }

    /** Date of session day k (0 = current, -1 = the weekday before, ...). */
    LocalDate dateOf(int k) {
        LocalDate d = session;
        for (int n = 0; n < -k; n++) {
            d = d.minusDays(1);
            while (weekend(d)) d = d.minusDays(1);
        }
        return d;
    }

    private static LocalTime slotTime(int s) {
        return s < 150 ? LocalTime.of(9, 30).plusMinutes(s) : LocalTime.of(13, 0).plusMinutes(s - 150);
    }

    /**
     * The ticks of session day k, one a minute, through open, high, low and close of that day's bar.
     * Day 0 gives the whole day; the market keeps only those up to now, and trades add to them.
     */
    List<Instrument.Tick> dayTicks(Instrument i, int k) {
        Instrument.Bar bar = k == 0 ? i.today : (i.daily.size() + k >= 0 ? i.daily.get(i.daily.size() + k) : null);
        List<Instrument.Tick> out = new ArrayList<>();
        if (bar == null) return out;
        LocalDate date = k == 0 ? session : bar.date();
        SplittableRandom r = new SplittableRandom(i.code.hashCode() * 1_000_003L + date.toEpochDay());
        boolean upDay = bar.close() >= bar.open();
        int a = 20 + r.nextInt(120), b = 170 + r.nextInt(140);
        double first = upDay ? bar.low() : bar.high(), second = upDay ? bar.high() : bar.low();
        double range = bar.high() - bar.low();
        double[] w = new double[SLOTS];
        double wsum = 0;
        for (int s = 0; s < SLOTS; s++) {
            double x = (s - SLOTS / 2.0) / (SLOTS / 2.0);
            w[s] = 1 + 1.5 * x * x + r.nextDouble();
            wsum += w[s];
        }
        int lot = Math.max(1, i.lot);
        long left = bar.volume();
        double prev = Double.NaN;
        for (int s = 0; s < SLOTS; s++) {
            double p;
            if (s == 0) p = bar.open();
            else if (s == a) p = first;
            else if (s == b) p = second;
            else if (s == SLOTS - 1) p = bar.close();
            else {
                double base = s < a ? lerp(bar.open(), first, s / (double) a)
                        : s < b ? lerp(first, second, (s - a) / (double) (b - a))
                        : lerp(second, bar.close(), (s - b) / (double) (SLOTS - 1 - b));
                p = base + (r.nextDouble() - 0.5) * range * 0.15;
                p = Math.max(bar.low(), Math.min(bar.high(), i.onTick(p)));
            }
            p = Market.round(p, i.histDec());
            long q = s == SLOTS - 1 ? left : Math.min(left, Math.round(bar.volume() * w[s] / wsum / lot) * lot);
            left -= q;
            if (q > 0 || p != prev)
                out.add(new Instrument.Tick(LocalDateTime.of(date, slotTime(s)).withSecond(1 + r.nextInt(58)), p, q));
            prev = p;
        }
        return out;
    }

    private static double lerp(double x, double y, double f) {
        return x + (y - x) * f;
    }

    /**
     * Answers "DR" + id + " " + back-end + " " + unit + " #count end cols" or " @start end cols" with the
     * DQRH records (data packets, then the '.' end packet).
     */
    List<byte[]> answer(String reqid, String query) {
        String id = query.length() >= 4 ? query.substring(2, 4) : "AA";
        List<byte[]> out = new ArrayList<>();
        String[] t = query.length() > 4 ? query.substring(4).trim().split(" +") : new String[0];
        Instrument inst = t.length >= 5 ? backEnd(t[0]) : null;
        if (inst != null && inst.priced() && t[1].length() == 1) {
            char unit = t[1].charAt(0);
            String cols = t[4];
            char span = unit == 'I' || unit == 'J' || unit == 'K' ? 'H' : unit;
            LocalDateTime end = Wire.parseTime(t[3], span, true);
            LocalDateTime now = LocalDateTime.now(clock);
            // The client's clock is the last time record, a few seconds behind: "now" means everything.
            if (end == null || end.isAfter(now.minusMinutes(5))) end = LocalDateTime.MAX;
            List<Row> rows;
            synchronized (market) {
                if (t[2].startsWith("#")) {
                    int count = Math.max(1, Integer.parseInt(t[2].substring(1)));
                    rows = bars(inst, span, end, null, count);
                } else {
                    LocalDateTime start = Wire.parseTime(t[2].substring(1), span, false);
                    rows = bars(inst, span, end, start == null ? LocalDateTime.MIN : start, Integer.MAX_VALUE);
                }
            }
            int dec = inst.histDec();
            StringBuilder sb = new StringBuilder();
            int n = 0;
            for (Row r : rows) {
                if (sb.length() > 0) sb.append(' ');
                sb.append('R').append(Wire.timeCode(r.stamp(), span));
                for (char c : cols.toCharArray()) {
                    switch (c) {
                        case 'O' -> sb.append(" O").append(Wire.price(r.open(), dec));
                        case 'H' -> sb.append(" H").append(Wire.price(r.high(), dec));
                        case 'L' -> sb.append(" L").append(Wire.price(r.low(), dec));
                        case 'C' -> sb.append(" C").append(Wire.price(r.close(), dec));
                        case 'V' -> sb.append(" V").append(Wire.count(r.volume()));
                        case 'T' -> { if (span != ';') sb.append(" T").append(Wire.count(Math.round(r.turnover()))); }
                        default -> { }
                    }
                }
                if (++n % 40 == 0) {
                    out.add(data(reqid, id, sb));
                    sb.setLength(0);
                }
            }
            if (sb.length() > 0) out.add(data(reqid, id, sb));
        }
        out.add(new Wire.Rec('m').a(reqid + "DT" + id + ".").bytes());
        return out;
    }

    private static byte[] data(String reqid, String id, StringBuilder body) {
        return new Wire.Rec('m').a(reqid + "DT" + id + "  ").a(body.toString()).bytes();
    }

    private Instrument backEnd(String be) {
        for (Instrument i : market.all.values()) if (i.backEnd().equalsIgnoreCase(be)) return i;
        return null;
    }

    /**
     * Bars of a span up to end: the last count of them, or those stamped from start on. Intraday bars
     * are stamped with the end of their period, as the client rolls its live bars.
     */
    List<Row> bars(Instrument i, char span, LocalDateTime end, LocalDateTime start, int count) {
        List<Row> out = new ArrayList<>();
        if (span == 'D' || span == 'W' || span == 'O') {
            List<Instrument.Bar> days = new ArrayList<>(i.daily);
            if (i.volume > 0 || i.open > 0)
                days.add(new Instrument.Bar(session, i.open, i.high, i.low, i.last, i.volume, i.turnover));
            for (Instrument.Bar b : days) {
                LocalDateTime stamp = b.date().atStartOfDay();
                if (span == 'W') stamp = stamp.minusDays(b.date().getDayOfWeek().getValue() % 7);
                if (span == 'O') stamp = stamp.withDayOfMonth(1);
                if (b.date().atStartOfDay().isAfter(end)) continue;
                Row last = out.isEmpty() ? null : out.get(out.size() - 1);
                if (last != null && last.stamp().equals(stamp))
                    out.set(out.size() - 1, new Row(stamp, last.open(), Math.max(last.high(), b.high()), Math.min(last.low(), b.low()),
                            b.close(), last.volume() + b.volume(), last.turnover() + b.turnover()));
                else out.add(new Row(stamp, b.open(), b.high(), b.low(), b.close(), b.volume(), b.turnover()));
            }
            return cut(out, start, count);
        }
        // intraday: walk back day by day until enough bars
        for (int k = 0; -k <= i.daily.size(); k--) {
            LocalDate date = dateOf(k);
            if (start != null && date.isBefore(start.toLocalDate())) break;
            if (date.atStartOfDay().isAfter(end)) continue;
            List<Instrument.Tick> ticks = k == 0 ? i.ticks : dayTicks(i, k);
            List<Row> day = new ArrayList<>();
            long vol = 0;
            double to = 0, prev = Double.NaN;
            for (Instrument.Tick t : ticks) {
                if (t.time().isAfter(end)) break;
                vol += t.qty();
                to += t.qty() * t.price() * i.mult;
                if (span == ';' || span == 'R' || span == 'T') {
                    if (span != 'T' || t.price() != prev)
                        day.add(new Row(t.time(), t.price(), t.price(), t.price(), t.price(), span == ';' ? t.qty() : vol, to));
                    prev = t.price();
                    continue;
                }
                LocalDateTime stamp = bucketEnd(t.time(), span);
                Row last = day.isEmpty() ? null : day.get(day.size() - 1);
                if (last != null && last.stamp().equals(stamp))
                    day.set(day.size() - 1, new Row(stamp, last.open(), Math.max(last.high(), t.price()), Math.min(last.low(), t.price()),
                            t.price(), vol, to));
                else day.add(new Row(stamp, t.price(), t.price(), t.price(), t.price(), vol, to));
            }
            out.addAll(0, day);
            if (span == ';') break;
            if (start == null && out.size() >= count) break;
        }
        return cut(out, start, count);
    }

    private static List<Row> cut(List<Row> rows, LocalDateTime start, int count) {
        List<Row> out = new ArrayList<>();
        for (Row r : rows) if (start == null || !r.stamp().isBefore(start)) out.add(r);
        return out.size() > count ? new ArrayList<>(out.subList(out.size() - count, out.size())) : out;
    }

    /** End of the period holding t: the next whole 1, 5, 15, 30 or 60 minutes. */
    static LocalDateTime bucketEnd(LocalDateTime t, char span) {
        int p = switch (span) {
            case 'V' -> 5;
            case 'Q' -> 15;
            case 'F' -> 30;
            case 'H' -> 60;
            default -> 1;
        };
        LocalDateTime m = t.truncatedTo(ChronoUnit.MINUTES);
        long minuteOfDay = m.getHour() * 60L + m.getMinute();
        return m.minusMinutes(minuteOfDay % p).plusMinutes(p);
    }
}
