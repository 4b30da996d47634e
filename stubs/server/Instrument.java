// Stand-in for the quote server that the app talks to (the real one can't be had here): one instrument.
// What the data files say about a stock, warrant, index, forex pair, future, option series or rank page,
// its daily bars, and its live state for the current session (last, open, high, low, volume, turnover,
// the session's ticks), which trades change.
package server;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

final class Instrument {
    enum Kind { STOCK, WARRANT, INDEX, FOREX, FUTURE, OPTION, RANK }

    record Bar(LocalDate date, double open, double high, double low, double close, long volume, double turnover) {
    }

    record Tick(LocalDateTime time, double price, long qty) {
    }

    final String code;
    final Kind kind;
    String nameEn = "", nameZh = "";
    String market = "HKSE", currency = "HKD", page = "";
    String group;
    char type;
    int lot = 1, decimals = 2;
    double mult = 1;
    /** Stocks, indices, forex: the price the computed daily bars end near (the current session's close). */
    double ref;

    // stocks
    List<String> ranks = new ArrayList<>();
    double sharesM, eps, dps;
    // warrants, futures, options
    Instrument underlying;
    char callPut;
    double strike, ratio, premium, vol, issueM;
    LocalDate expiry;
    List<Double> strikes = new ArrayList<>();
    // rank pages: the group (HS, SI50, ...), the list letter for markets 5-12, and the "20" part
    String rankGroup = "", rankList = "";
    boolean rankPart2;

    /** Past sessions, oldest first; the last one is the day before the current session. */
    final List<Bar> daily = new ArrayList<>();
    /** Target bar of the current session: its ticks are spread over the trading day. */
    Bar today;

    // live state of the current session
    double prevClose, open, high, low, last, turnover;
    long volume;
    int seq;
    final List<Tick> ticks = new ArrayList<>();

    Instrument(String code, Kind kind) {
        this.code = code;
        this.kind = kind;
        switch (kind) {
            case STOCK, WARRANT -> { group = "003"; type = kind == Kind.STOCK ? 'S' : 'W'; page = "HKEXS.FPG"; }
            case INDEX -> { group = "001"; type = 'I'; market = "INDEX"; }
            case FOREX -> { group = "002"; type = 'X'; market = "FOREX"; currency = ""; }
            case FUTURE -> { group = "004"; type = 'F'; market = "HKFE"; }
            case OPTION -> { group = "005"; type = 'O'; market = "HKFE"; }
            case RANK -> { group = "000"; type = 'R'; market = "RANK"; }
        }
    }

    boolean priced() {
        return kind != Kind.OPTION && kind != Kind.RANK;
    }

    boolean hkSecurity() {
        return (kind == Kind.STOCK || kind == Kind.WARRANT) && market.equals("HKSE");
    }

    /** Name used by the back-end in history requests (DQRF full symbol). */
    String backEnd() {
        return hkSecurity() ? "0000".substring(Math.min(4, code.length())) + code + ".HK" : code;
    }

    /** Price decimals: HK securities quote 3 below 10 and 2 above, the rest as their data says. */
    int dec(double p) {
        if (kind == Kind.STOCK || kind == Kind.WARRANT) return p < 10 ? 3 : 2;
        return decimals;
    }

    /** Decimals used in history price codes (fixed per instrument). */
    int histDec() {
        return (kind == Kind.STOCK || kind == Kind.WARRANT) ? 3 : decimals;
    }

    /** Price step: the HKEX spread table for HK securities, else one unit of the last decimal. */
    double tick(double p) {
        if (!hkSecurity()) return Math.pow(10, -dec(p));
        double[][] t = {{0.25, 0.001}, {0.5, 0.005}, {10, 0.01}, {20, 0.02}, {100, 0.05}, {200, 0.1},
                {500, 0.2}, {1000, 0.5}, {2000, 1}, {5000, 2}};
        for (double[] r : t) if (p < r[0]) return r[1];
        return 5;
    }

    /** The price rounded to its tick. */
    double onTick(double p) {
        double t = tick(p);
        return Market.round(Math.round(p / t) * t, histDec());
    }

    /** Applies one trade to the session state and appends it to the ticks. */
    void trade(LocalDateTime t, double price, long qty) {
        if (open == 0) {
            open = high = low = price;
        } else {
            high = Math.max(high, price);
            low = Math.min(low, price);
        }
        last = price;
        volume += qty;
        turnover += qty * price * mult;
        seq++;
        ticks.add(new Tick(t, price, qty));
    }

    double change() {
        return prevClose == 0 || last == 0 ? 0 : last - prevClose;
    }

    double changePct() {
        return prevClose == 0 || last == 0 ? 0 : (last - prevClose) * 100 / prevClose;
    }
}
