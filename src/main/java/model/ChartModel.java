/*
 * Keeps the bar data behind a price chart for one symbol and span at a time. requestData asks
 * IData for history, onData decodes each packet of space-separated fields into points, and
 * onDataFinish turns cumulative volume and turnover into per-bar amounts and opens a visible
 * window [left, right]. After that, live field values reach valueUpdated, which feeds onUpdateData
 * to extend or rewrite the newest bar in both the raw list and the shown list. The pan and zoom
 * methods move the window. Every change is pushed to the registered IChartListener objects, and
 * name, bid and ask quotes arrive through three ItemsWat listeners subscribed in onSymbolSuccess.
 */
package model;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import chart.IChartField;
import chart.TQDataPoint;

import data.IDUPListener;
import data.IData;
import data.IHDListener;
import data.ISymbolListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import misc.TQL;
import misc.TQMisc;

/**
 * The class is the callback target for history packets, symbol lookups and live field updates, so
 * IData calls back into this one object for all of them and they share its fields.
 */
public class ChartModel implements IHDListener, ISymbolListener, IChartField, IDUPListener {
    /**
     * Column letters sent with every history request; onData reads fields tagged with these same
     * letters plus 'R' for the time stamp.
     */
    public static String cols = "OHLCVT";
    Activity activity;
    /**
     * Span letter as the caller asked for it, including 'I', 'J' and 'K'; onData and onUpdateData
     * check it to fold hourly data into multi-hour bars, while the request itself uses 'H'.
     */
    char lastSpanType;
    /**
     * Set by onDataFinish; valueUpdated ignores every live value until then, so live updates never
     * run before both lists for symKey exist.
     */
    boolean bEnd;
    boolean isRequested = false;
    /**
     * Per-bar lists that the chart shows, keyed by symKey; volume and turnover here are amounts
     * within each bar, and left and right index into this list.
     */
    Hashtable<String, ArrayList<TQDataPoint>> symspanHash = new Hashtable();
    /**
     * Raw lists keyed by symKey, holding cumulative volume and turnover as received; onUpdateData
     * subtracts from them to get the per-bar amounts it writes to symspanHash.
     */
    Hashtable<String, ArrayList<TQDataPoint>> addedSymspanHash = new Hashtable();
    /**
     * History collected by onData, kept across requests, so requestData can ask only for the
     * period after the last cached point instead of the whole count again.
     */
    public Hashtable<String, ArrayList<TQDataPoint>> histAddedSymspanHash = new Hashtable();
    /**
     * Symbol and the requested span letter joined by '|', so data for 'I' is cached apart from 'H'
     * even though both are fetched as hourly bars.
     */
    String symKey = "";
    /**
     * Multi-hour bars by bucket key, filled while 'I', 'J' or 'K' history arrives; the same point
     * objects are also in the history list, so merging through the map changes the stored bar.
     */
    HashMap<String, TQDataPoint> hoursMap = new HashMap();
    /**
     * Day, week or month bars by period key; onUpdateData uses it to tell a period never seen from
     * one already shown.
     */
    HashMap<String, TQDataPoint> daysMap = new HashMap();
    String symbol = "";
    /**
     * Field ids registered for live updates in requestUpdate; valueUpdated treats 133 as the
     * price, 147 as cumulative volume and 148 as cumulative turnover.
     */
    int[] unifys = {147, 148, 133};
    /**
     * Results of the last getMaxMin calls, with the maximum at index 0 and the minimum at index 1.
     */
    double[] maxminValue = new double[2];
    double[] maxminClose = new double[2];
    long[] maxminVol = new long[2];
    long[] maxminTover = new long[2];
    /**
     * Stamp of the end of the current live period; null means not yet known, and valueUpdated then
     * seeds it from lastpoint or from the next time field.
     */
    private String last_time = "";
    private String cur_time = "";
    /**
     * -1 after a request and 0 after each history packet; onUpdateData ignores any price that is
     * not above zero, so nothing is drawn until a live price arrives.
     */
    private double cur_price = -1.0D;
    int currentReceived = 0;
    /**
     * -Long.MAX_VALUE marks no live volume or turnover yet.
     */
    private long cur_volume = -Long.MAX_VALUE;
    private long cur_turnover = -Long.MAX_VALUE;
    /**
     * Inclusive indexes of the visible window into the symspanHash list; a live update that
     * appends a bar raises both, so the window keeps its width and follows the newest bar.
     */
    int left = 0;
    int right = 0;
    public final int MOVE = 5;
    Calendar debugCal;
    long UP_INTER_TIME = 3000L;
    /**
     * Wall-clock milliseconds at which history last finished loading.
     */
    long lastUpdateTime = 0L;
    /**
     * Window at the start of a drag; chartMove offsets from these rather than from the current
     * window, so each call applies the whole drag distance from the start.
     */
    int lastLeft = 50;
    int lastRight = 50;
    List<IChartListener> chartList;
    /**
     * Window width carried into the next request, so a new symbol or span opens at the same zoom;
     * 50 whenever it would be 0.
     */
    int lastShowticks = 50;
    /**
     * Denominator from requestFraction; -1 means prices are used as decoded and applyFraction
     * returns its input.
     */
    private int t_fraction = -1;
    /**
     * Raw point of the previous bar; onUpdateData subtracts its cumulative volume and turnover
     * from the live totals to get the newest bar's amounts.
     */
    TQDataPoint lasttimepoint;
    /**
     * Newest point built from history or the previous live period, used as a fallback time source
     * and for duplicate checks on day bars.
     */
    TQDataPoint lastpoint;
    ChartTimeTable timeTable = new ChartTimeTable();
    IData idata;
    int ondataCnt = 0;
    /**
     * Ticks asked for and time stamps received; reComputeVolTover reads a shortfall as the server
     * having no older data.
     */
    int reqTicks = 0;
    int receivedTicks = 0;
    /**
     * Cumulative volume and turnover of the last history bar, and the first live totals seen
     * today; weekly and monthly updates add today's growth to the former. -1 means not set.
     */
    long mInitVolume = -1L;
    long mInitTurnover = -1L;
    long mFirstVolumeOfToDay = -1L;
    long mFirstTurnoverOfToDay = -1L;
    /**
     * Listeners for the name, bid and ask subscriptions, with ids 0, 1 and 2.
     */
    ItemsWat nameItem;
    ItemsWat bidItem;
    ItemsWat askItem;

    /**
     * Prepares the three quote listeners and starts reading the trading-session table once; the
     * update paths depend on that table for their session checks.
     */
    public ChartModel(IData data, Context context) {
        this.chartList = new ArrayList();

        this.idata = data;
        this.nameItem = new ItemsWat(0);
        this.bidItem = new ItemsWat(1);
        this.askItem = new ItemsWat(2);
        if (!this.timeTable.isRead()) {
            this.timeTable.startParse(context);
        }
    }

    /**
     * Moves the name, bid and ask subscriptions from the symbol of the last requestData call to
     * sym, blanking the old bid and ask first so stale quotes are not shown. Only requestData sets
     * this.symbol, so an empty value means nothing was subscribed yet. Only the name registration
     * trims sym.
     */
    public void onSymbolSuccess(int id, String sym) {
        if (!this.symbol.equals("")) {
            this.bidItem.clearLastAB();
            this.askItem.clearLastAB();
            this.idata.unregisterUnify(-1, 0, this.nameItem, this.symbol, 142);
            this.idata.unregisterUnify(1, 1, this.bidItem, this.symbol, 129);
            this.idata.unregisterUnify(1, 2, this.askItem, this.symbol, 130);
        }

        this.idata.registerUnify(-1, 0, this.nameItem, sym.trim(), 142);
        this.idata.registerUnify(1, 1, this.bidItem, sym, 129);
        this.idata.registerUnify(1, 2, this.askItem, sym, 130);

        for (IChartListener cl : this.chartList) {
            cl.onSymbolSucess(sym);
        }
    }

    /**
     * Passes a failed lookup on to every listener unchanged.
     */
    public void onSymbolFail(int id, String symbol, String reason) {
        for (IChartListener cl : this.chartList) {
            cl.onSymbolFail(symbol, reason);
        }
    }

    public void addIChartListener(IChartListener l) {
        this.chartList.add(l);
    }

    public void removeIChartListener(IChartListener l) {
        this.chartList.remove(l);
    }

    public boolean getRequested() {
        return this.isRequested;
    }

    public void setRequested(boolean requested) {
        this.isRequested = requested;
    }

    /**
     * Drops the merge maps and the shown bars but keeps the history cache, so a later request
     * still resumes from the cached points.
     */
    public void clearLast() {
        this.hoursMap.clear();
        this.daysMap.clear();
        this.symspanHash.clear();
    }

    /**
     * Upper-cases the code before the lookup; the answer comes back through onSymbolSuccess or
     * onSymbolFail.
     */
    public void requestSymbol(String sym_unicode) {
        sym_unicode = sym_unicode.toUpperCase();
        this.isRequested = true;
        this.idata.registerSymbol(0, this, sym_unicode);
    }

    /**
     * Starts loading bars for sym at spanType. Live updates for the previous symbol stop first,
     * and all per-request state is reset. With cached history under the same key, only the range
     * from the last cached period to now is asked for; otherwise tickNo bars ending now. Answers
     * arrive through onData, then onDataFinish.
     */
    public void requestData(String sym_unicode, char spanType, int tickNo) {
        String sym = sym_unicode.toUpperCase();

        // Unsubscribes before this.symbol is replaced, since removeUpdate needs the old code.
        removeUpdate(this.symbol);

        this.left = 0;
        this.right = 0;

        this.receivedTicks = 0;
        if (this.lastShowticks == 0)
            this.lastShowticks = 50;
        char hdType = spanType;
        this.symbol = sym;

        this.lastSpanType = hdType;

        this.hoursMap.clear();
        this.daysMap.clear();

        this.ondataCnt = 0;

        // Reset so weekly and monthly live updates take their baselines from this request's
        // history.
        this.mInitVolume = -1L;
        this.mInitTurnover = -1L;
        this.mFirstVolumeOfToDay = -1L;
        this.mFirstTurnoverOfToDay = -1L;

        // 2, 3 and 4 hour spans are requested as hourly data
        if ((hdType == 'I') || (hdType == 'J') || (hdType == 'K')) {
            // Example: 100 bars of 'J' become a request for 300 hourly bars, which onData folds
            // three at a time.
            if (hdType == 'I')
                tickNo *= 2;
            else if (hdType == 'J')
                tickNo *= 3;
            else if (hdType == 'K')
                tickNo *= 4;
            hdType = 'H';
        }

        this.reqTicks = tickNo;

        // Built from the original spanType, not hdType, so 'I', 'J' and 'K' keep their own cache
        // entries.
        this.symKey = (this.symbol + "|" + spanType);
        this.cur_volume = -Long.MAX_VALUE;
        this.cur_turnover = -Long.MAX_VALUE;
        this.last_time = "";
        this.cur_time = "";
        this.cur_price = -1.0D;
        this.currentReceived = 0;
        this.bEnd = false;

        this.lasttimepoint = null;
        this.lastpoint = null;

        // Left null, not empty, so the first live price seeds it from lastpoint.
        this.last_time = null;

        ArrayList<TQDataPoint> temp = this.histAddedSymspanHash.get(this.symKey);
        String startTime, endTime;

        int comres;
        // Cached history exists, so the request resumes after it; right points at the last cached
        // bar, which the new packets may replace.
        if ((temp != null) && (temp.size() > 0)) {
            this.currentReceived = temp.size();
            this.right = (temp.size() - 1);

            this.t_fraction = this.idata.requestFraction(sym);

            endTime = temp.get(temp.size() - 1).getDateTime();
            String curTime = TQMisc.getHKTime();

            // Hourly stamps are compared to the minute; a 10-character stamp first gets "00" as
            // its minutes.
            if (hdType == 'H') {
                if (endTime.length() < 12) {
                    endTime = (endTime + "00").substring(0, 12);
                }
                comres = endTime.substring(0, 12).compareTo(curTime.substring(0, 12));
            } else {
                comres = compareTime(hdType, endTime, curTime);
            }

            // The cached end is at or after now, so the last cached period is refreshed: with two
            // or more points the request runs from the second-last to the last stamp, with one
            // point from the period before now, by getPreviousPeriod, to that point.
            if (comres >= 0) {
                if (temp.size() > 1) {
                    endTime = temp.get(temp.size() - 2).getDateTime();
                    curTime = temp.get(temp.size() - 1).getDateTime();
                } else {
                    startTime = getPreviousPeriod(curTime, hdType, comres);
                    curTime = endTime;
                    endTime = startTime;
                }
            }

            // Both bounds are encoded into the letter form that the history request takes.
            startTime = norm2fmt(endTime, hdType);

            endTime = norm2fmt(curTime, hdType);

            Log.d("TQChart", this.symKey + " registerHDData start time:" + startTime + " end time:" + endTime);
            this.idata.registerHDData(hdType, this, sym, hdType, startTime, endTime, cols);
        } else {
            // No cache: an empty list is stored for onData to fill.
            temp = new ArrayList<>();
            this.histAddedSymspanHash.put(this.symKey, temp);

            this.t_fraction = this.idata.requestFraction(sym);

            endTime = TQMisc.getHKTime();

            endTime = norm2fmt(endTime, hdType);

            Log.d("TQChart", this.symKey + " registerHDData for ticks:" + tickNo);
            // Asks by count; hdType is also passed as the packet id, which onData reads back as
            // the span letter.
            this.idata.registerHDData(hdType, this, sym, hdType, tickNo, endTime, cols);
        }
    }

    public void onDataCancel() {
    }

    /**
     * Decodes one packet of space-separated fields. Each field starts with a tag: O, H, L and C
     * carry prices for parseDouble, V and T carry volume and turnover for parseLong, and R carries
     * a time stamp that opens a record. A record is stored once the next field is an R, and the
     * last one after the loop. A point replaces the last stored one when the period matches, is
     * appended when newer, and is dropped when older.
     */
    public void onData(int pkt_id, byte[] data) {
        try {
            // -Double.MAX_VALUE marks a price not present in the current record.
            double lastclose = -Double.MAX_VALUE;
            double lasthigh = -Double.MAX_VALUE;
            double lastlow = -Double.MAX_VALUE;
            double lastopen = -Double.MAX_VALUE;
            String datetime = "";

            List temp = this.histAddedSymspanHash.get(this.symKey);
            ArrayList lists = TQMisc.split(data, 0, data.length, ' ');

            // -Long.MAX_VALUE marks a volume or turnover not yet seen; it becomes 0 before a
            // point is stored.
            long tover = -Long.MAX_VALUE;
            long vol = -Long.MAX_VALUE;
            // The packet id is the span letter that requestData passed, 'H' for multi-hour spans.
            char spanType = (char) pkt_id;

            for (int i = 0; i < lists.size(); i++) {
                byte[] tmp = (byte[]) lists.get(i);

                char mem = (char) tmp[0];
                String value = new String(tmp);
                // parseDouble gets the field with its tag because it skips the first character
                // itself; V and T fields have the tag cut off because parseLong reads from the
                // start.
                if (mem == 'C') {
                    lastclose = parseDouble(value);
                } else {
                    if (mem == 'O') {
                        lastopen = parseDouble(value);
                    } else {
                        if (mem == 'H') {
                            lasthigh = parseDouble(value);
                        } else {
                            if (mem == 'L') {
                                lastlow = parseDouble(value);
                            } else {
                                if (mem == 'V') {
                                    vol = parseLong(value.substring(1));
                                } else {
                                    if (mem == 'T') {
                                        tover = parseLong(value.substring(1));
                                    } else {
                                        if (mem == 'R') {
                                            // Multi-hour spans keep the stamp unshifted here; the
                                            // bucket key is shifted to local time after bucketing
                                            // instead.
                                            if ((this.lastSpanType != 'I') && (this.lastSpanType != 'J') && (this.lastSpanType != 'K'))
                                                datetime = unParseTime(tmp, spanType, true);
                                            else
                                                datetime = unParseTime(tmp, 'H', false);
                                            this.receivedTicks += 1;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // a following 'R' field starts the next record, so the current one is complete
                if ((i < lists.size() - 2) && (lists.size() >= 2)) {
                    tmp = (byte[]) lists.get(i + 1);
                    // 82 is 'R'.
                    if (tmp[0] == 82) {
                        if ((this.lastSpanType != 'I') && (this.lastSpanType != 'J') && (this.lastSpanType != 'K')) {
                            if (vol == -Long.MAX_VALUE)
                                vol = 0L;
                            if (tover == -Long.MAX_VALUE) {
                                tover = 0L;
                            }
                            // An equal period replaces the last stored point, so a bar sent again
                            // with newer values overwrites the cached one.
                            TQDataPoint last = null;
                            if (temp.size() > 0) {
                                last = (TQDataPoint) temp.get(temp.size() - 1);
                            }
                            if (last != null) {
                                TQDataPoint point = new TQDataPoint(datetime, lastopen, lasthigh, lastlow, lastclose, vol, tover, spanType);
                                int comres = compareTime(spanType, datetime, last.getDateTime());
                                if (comres > 0) {
                                    temp.add(point);
                                    this.right += 1;
                                }

                                if (compareTime(spanType, datetime, last.getDateTime()) == 0) {
                                    temp.set(temp.size() - 1, point);
                                }
                            } else {
                                temp.add(new TQDataPoint(datetime, lastopen, lasthigh, lastlow, lastclose, vol, tover, spanType));
                                this.right += 1;
                            }
                        } else {
                            // unit is the number of hours per bar: 'I' gives 2, 'J' 3 and 'K' 4.
                            int unit = this.lastSpanType - 72 + 1;
                            int bTime = Integer.parseInt(datetime.substring(8, 10));
                            String mins = datetime.substring(10, 12);

                            // Rounds the hour up to a multiple of unit. Example with unit 2: hour
                            // 09 gives 10 and hour 10 stays 10, so 09:00 and 10:00 records land in
                            // the bar keyed 10.
                            if (bTime % unit != 0) {
                                bTime = (bTime / unit + 1) * unit;
                            }
                            String key;
                            // Hour 24 is written as 00 of the next day.
                            if (bTime == 24) {
                                Calendar cal = Calendar.getInstance();
                                SimpleDateFormat dateSdf = new SimpleDateFormat("yyyyMMddHHmm");
                                cal.setTime(dateSdf.parse(datetime));
                                cal.add(Calendar.DAY_OF_YEAR, 1);
                                // Example with unit 2 and hour 23: the bucket is 24, so the key
                                // becomes the next calendar day at hour 00 with the record's
                                // minutes.
                                key = dateSdf.format(cal.getTime()).substring(0, 8);
                                key = key + "00" + mins;
                            } else if (bTime < 10)
                                key = datetime.substring(0, 8) + "0" + bTime + mins;
                            else {
                                key = datetime.substring(0, 8) + bTime + mins;
                            }

                            // Shifts the key by TQMisc.getTimeZone() minus 8 hours, the same shift
                            // unParseTime applies to other intraday stamps.
                            double diff = TQMisc.getTimeZone() - 8.0D;
                            if (diff != 0.0D) {
                                key = TQMisc.adjustTimeZone(key, diff);
                            }

                            // An existing bucket absorbs the record: high, low, close, volume and
                            // turnover are updated while the open stays from the first record. The
                            // map and the history list share that object, so the update calls
                            // reach the stored bar.
                            TQDataPoint hPoint = this.hoursMap.get(key);
                            if (hPoint != null) {
                                hPoint.updateHigh(lasthigh);
                                hPoint.updateLow(lastlow);
                                hPoint.updateClose(lastclose);
                                hPoint.updateVol(vol);
                                hPoint.updateTurnover(tover);
                                this.hoursMap.put(key, hPoint);
                            } else {
                                if (vol == -Long.MAX_VALUE)
                                    vol = 0L;
                                if (tover == -Long.MAX_VALUE) {
                                    tover = 0L;
                                }
                                // First record of a bucket: the bar takes its open from this
                                // record, is mapped, and is appended when its raw stamp is newer
                                // than the last stored point.
                                TQDataPoint hPointadd = new TQDataPoint(key, lastopen, lasthigh, lastlow, lastclose, vol, tover, spanType);

                                this.hoursMap.put(key, hPointadd);

                                TQDataPoint timePoint = null;
                                if (temp.size() > 0) {
                                    timePoint = (TQDataPoint) temp.get(temp.size() - 1);
                                }
                                if (timePoint != null) {
                                    int comres = compareTime(spanType, datetime, timePoint.getDateTime());
                                    if (comres > 0) {
                                        temp.add(hPointadd);

                                        this.right += 1;
                                    }

                                    if (compareTime(spanType, datetime, timePoint.getDateTime()) == 0) {
                                        temp.set(temp.size() - 1, hPointadd);
                                    }
                                } else {
                                    if (vol == -Long.MAX_VALUE)
                                        vol = 0L;
                                    if (tover == -Long.MAX_VALUE)
                                        tover = 0L;
                                    temp.add(hPointadd);
                                    this.lasttimepoint = new TQDataPoint(datetime, lastopen, lasthigh, lastlow, lastclose, vol, tover, spanType);
                                    this.lastpoint = new TQDataPoint(datetime, lastopen, lasthigh, lastlow, lastclose, vol, tover, spanType);
                                    this.right += 1;
                                }
                            }
                        }

                        // Clears the accumulators so a field missing from the next record is not
                        // carried over from this one.
                        lastopen = -Double.MAX_VALUE;
                        lasthigh = -Double.MAX_VALUE;
                        lastlow = -Double.MAX_VALUE;
                        lastclose = -Double.MAX_VALUE;
                        vol = -Long.MAX_VALUE;
                        tover = -Long.MAX_VALUE;
                    }
                }

            }

            // The final record of the packet has no following R, so it is stored here with the
            // same rules as inside the loop.
            if ((this.lastSpanType != 'I') && (this.lastSpanType != 'J') && (this.lastSpanType != 'K')) {
                if (this.lastpoint != null) {
                    // When lastpoint is set, the record is only appended if newer; an equal period
                    // leaves the stored point as it is.
                    int comres = compareTime(spanType, datetime, this.lastpoint.getDateTime());

                    if (comres > 0) {
                        if (vol == -Long.MAX_VALUE)
                            vol = 0L;
                        if (tover == -Long.MAX_VALUE)
                            tover = 0L;

                        temp.add(new TQDataPoint(datetime, lastopen, lasthigh, lastlow, lastclose, vol, tover, spanType));

                        this.lasttimepoint = new TQDataPoint(datetime, lastopen, lasthigh, lastlow, lastclose, vol, tover, spanType);
                        this.lastpoint = new TQDataPoint(datetime, lastopen, lasthigh, lastlow, lastclose, vol, tover, spanType);
                        this.right += 1;
                    }
                } else {
                    TQDataPoint last = null;
                    if (temp.size() > 0) {
                        last = (TQDataPoint) temp.get(temp.size() - 1);
                    }
                    if (last != null) {
                        int comres = compareTime(spanType, datetime, last.getDateTime());
                        if (comres > 0) {
                            if (vol == -Long.MAX_VALUE) {
                                vol = 0L;
                            }
                            if (tover == -Long.MAX_VALUE) {
                                tover = 0L;
                            }
                            temp.add(new TQDataPoint(datetime, lastopen, lasthigh, lastlow, lastclose, vol, tover, spanType));

                            this.lasttimepoint = new TQDataPoint(datetime, lastopen, lasthigh, lastlow, lastclose, vol, tover, spanType);
                            this.lastpoint = new TQDataPoint(datetime, lastopen, lasthigh, lastlow, lastclose, vol, tover, spanType);
                            this.right += 1;
                        } else if (compareTime(spanType, datetime, last.getDateTime()) == 0) {
                            TQDataPoint lPoint2;
                            if (vol == -Long.MAX_VALUE) {
                                vol = 0L;
                            }
                            if (tover == -Long.MAX_VALUE) {
                                tover = 0L;
                            }
                            lPoint2 = new TQDataPoint(datetime, lastopen, lasthigh, lastlow, lastclose, vol, tover, spanType);
                            temp.set(temp.size() - 1, lPoint2);

                            this.lasttimepoint = new TQDataPoint(datetime, lastopen, lasthigh, lastlow, lastclose, vol, tover, spanType);
                            this.lastpoint = new TQDataPoint(datetime, lastopen, lasthigh, lastlow, lastclose, vol, tover, spanType);
                        }
                    } else {
                        if (vol == -Long.MAX_VALUE)
                            vol = 0L;
                        if (tover == -Long.MAX_VALUE) {
                            tover = 0L;
                        }
                        temp.add(new TQDataPoint(datetime, lastopen, lasthigh, lastlow, lastclose, vol, tover, spanType));

                        this.lasttimepoint = new TQDataPoint(datetime, lastopen, lasthigh, lastlow, lastclose, vol, tover, spanType);
                        this.lastpoint = new TQDataPoint(datetime, lastopen, lasthigh, lastlow, lastclose, vol, tover, spanType);
                        this.right += 1;
                    }
                }
            } else {
                // Same hour bucketing as inside the loop, but here the zone shift is applied in
                // both branches before the key is used.
                int unit = this.lastSpanType - 72 + 1;
                int bTime = Integer.parseInt(datetime.substring(8, 10));

                String mins = datetime.substring(10, 12);

                if (bTime % unit != 0) {
                    bTime = (bTime / unit + 1) * unit;
                }

                String key = "";
                double diff = TQMisc.getTimeZone() - 8.0D;
                if (bTime == 24) {
                    Calendar cal = Calendar.getInstance();
                    SimpleDateFormat dateSdf = new SimpleDateFormat("yyyyMMddHHmm");
                    cal.setTime(dateSdf.parse(datetime));
                    cal.add(Calendar.DAY_OF_YEAR, 1);
                    key = dateSdf.format(cal.getTime()).substring(0, 8);
                    key = key + "00" + mins;
                    if (diff != 0.0D) {
                        key = TQMisc.adjustTimeZone(key, diff);
                    }
                } else {
                    if (bTime < 10)
                        key = datetime.substring(0, 8) + "0" + bTime + mins;
                    else {
                        key = datetime.substring(0, 8) + bTime + mins;
                    }
                    if (diff != 0.0D) {
                        key = TQMisc.adjustTimeZone(key, diff);
                    }
                }

                TQDataPoint hPoint = this.hoursMap.get(key);
                if (hPoint != null) {
                    hPoint.updateHigh(lasthigh);
                    hPoint.updateLow(lastlow);
                    hPoint.updateClose(lastclose);
                    hPoint.updateVol(vol);
                    hPoint.updateTurnover(tover);
                    this.hoursMap.put(key, hPoint);
                    // lasttimepoint and lastpoint get copies of the merged bar, so later updates
                    // compare against the bar's totals rather than the last record's.
                    this.lasttimepoint = new TQDataPoint(key, hPoint.getOpen(), hPoint.getHigh(), hPoint.getLow(), hPoint.getClose(), hPoint.getVolume(), hPoint.getTurnover(), spanType);

                    this.lastpoint = new TQDataPoint(key, hPoint.getOpen(), hPoint.getHigh(), hPoint.getLow(), hPoint.getClose(), hPoint.getVolume(), hPoint.getTurnover(), spanType);
                } else {
                    TQDataPoint last = null;
                    if (temp.size() > 0) {
                        last = (TQDataPoint) temp.get(temp.size() - 1);
                    }
                    if (last != null) {
                        int comres = compareTime(spanType, key, last.getDateTime());
                        if (comres > 0) {
                            TQDataPoint hPointadd2;
                            if (vol == -Long.MAX_VALUE)
                                vol = 0L;
                            if (tover == -Long.MAX_VALUE) {
                                tover = 0L;
                            }
                            hPointadd2 = new TQDataPoint(key, lastopen, lasthigh, lastlow, lastclose, vol, tover, spanType);
                            this.hoursMap.put(key, hPointadd2);

                            temp.add(hPointadd2);
                            this.right += 1;

                            this.lasttimepoint = new TQDataPoint(key, lastopen, lasthigh, lastlow, lastclose, vol, tover, spanType);

                            this.lastpoint = new TQDataPoint(key, lastopen, lasthigh, lastlow, lastclose, vol, tover, spanType);
                        } else if (compareTime(spanType, key, last.getDateTime()) == 0) {
                            TQDataPoint hPointadd2;
                            if (vol == -Long.MAX_VALUE)
                                vol = 0L;
                            if (tover == -Long.MAX_VALUE) {
                                tover = 0L;
                            }
                            hPointadd2 = new TQDataPoint(key, lastopen, lasthigh, lastlow, lastclose, vol, tover, spanType);
                            this.hoursMap.put(key, hPointadd2);
                            temp.set(temp.size() - 1, hPointadd2);

                            this.lasttimepoint = new TQDataPoint(key, lastopen, lasthigh, lastlow, lastclose, vol, tover, spanType);

                            this.lastpoint = new TQDataPoint(key, lastopen, lasthigh, lastlow, lastclose, vol, tover, spanType);
                        }
                    } else {
                        TQDataPoint hPointadd2;
                        if (vol == -Long.MAX_VALUE)
                            vol = 0L;
                        if (tover == -Long.MAX_VALUE) {
                            tover = 0L;
                        }
                        hPointadd2 = new TQDataPoint(key, lastopen, lasthigh, lastlow, lastclose, vol, tover, spanType);
                        this.hoursMap.put(key, hPointadd2);

                        temp.add(hPointadd2);
                        this.right += 1;

                        this.lasttimepoint = new TQDataPoint(key, lastopen, lasthigh, lastlow, lastclose, vol, tover, spanType);

                        this.lastpoint = new TQDataPoint(key, lastopen, lasthigh, lastlow, lastclose, vol, tover, spanType);
                    }
                }
            }

            // Snapshot of the window, so a drag that starts while data is arriving uses current
            // bounds.
            this.lastLeft = this.left;
            this.lastRight = this.right;

            // Kept at 0, below onUpdateData's threshold, until a live price arrives.
            this.cur_price = 0.0D;

            this.ondataCnt += 1;
            for (IChartListener cl : this.chartList) {
                // showWaiting receives the bar count reached so far.
                cl.showWaiting(this.right);
            }
        } catch (Exception e) {
            TQMisc.debugEx("Exception at ChartData.onData() " + new String(data) + " Because " + e.getMessage());
        }
    }

    /**
     * Call at the start of a drag, before chartMove, which measures offsets from the window saved
     * here.
     */
    public void chartBeganMove() {
        this.lastLeft = this.left;
        this.lastRight = this.right;
    }

    /**
     * Saves the current width for the next request, 50 when it is zero, and tells listeners to
     * redraw.
     */
    public void moveChart() {
        this.lastShowticks = (this.right - this.left);
        if (this.lastShowticks == 0) {
            this.lastShowticks = 50;
        }

        for (IChartListener cl : this.chartList)
            cl.onTouchAction();
    }

    /**
     * Runs once the history stream ends. It copies the collected history into the raw list used by
     * live updates, recomputes per-bar volume and turnover into the shown list, places the window
     * at the newest bars with the saved width, and subscribes to live updates. Example: 120 shown
     * bars with width 50 give right 119 and left 69.
     */
    public void onDataFinish() {
        try {
            // Opens the gate in valueUpdated.
            this.bEnd = true;

            Log.d("TQChart", this.symKey + " onDataFinish,ondata count:" + this.ondataCnt);

            List temp = this.histAddedSymspanHash.get(this.symKey);

            ArrayList adds = new ArrayList();
            // A separate list, so live bars appended to the raw list do not grow the history
            // cache; the points themselves are shared.
            adds.addAll(temp);

            this.addedSymspanHash.put(this.symKey, (ArrayList<TQDataPoint>) adds);
            if (temp.size() > 0) {
                // Baselines for weekly and monthly live updates.
                this.mInitVolume = ((TQDataPoint) temp.get(temp.size() - 1)).getVolume();
                this.mInitTurnover = ((TQDataPoint) temp.get(temp.size() - 1)).getTurnover();
            }

            ArrayList realLists = reComputeVolTover(adds);

            this.right = (realLists.size() - 1);
            if (this.right - this.lastShowticks >= 0)
                this.left = (this.right - this.lastShowticks);
            else {
                this.left = 0;
            }
            // A window narrower than two bars is widened to start at the first bar.
            if (this.right - this.left < 2) {
                this.left = 0;
            }

            this.symspanHash.put(this.symKey, (ArrayList<TQDataPoint>) realLists);

            // Live updates start only now, after both lists exist, since onUpdateData reads them
            // without a null check.
            requestUpdate(this.symbol, this.lastSpanType);

            TQMisc.updateHKTime();

            this.lastUpdateTime = System.currentTimeMillis();

            if (realLists.size() > 0)
                for (IChartListener cl : this.chartList) {
                    cl.requestPivotal();
                    cl.onDataFinished(true);
                }
            else
                for (IChartListener cl : this.chartList)
                    cl.onDataNo();
        } catch (Exception e) {
            Log.e("TQChart", "Exception at ChartModel.onDataFinish " + e.getMessage());
        }
    }

    /**
     * Returns the shown list for any key, or null when that key was never loaded.
     */
    public ArrayList<TQDataPoint> getSymSpanDatas(String key) {
        return this.symspanHash.get(key);
    }

    public int getSelLeft() {
        return this.left;
    }

    public int getSelRight() {
        return this.right;
    }

    /**
     * Shifts the window toward older bars by moveticks, 5 when 0, keeping its width; near the
     * start it stops at 0. Example: left 3, right 60, moveticks 5 gives left 0 and right 57.
     */
    public void moveLeft(int moveticks) {
        moveticks = moveticks == 0 ? 5 : moveticks;
        if (this.left - moveticks > 0) {
            this.left -= moveticks;
            this.right -= moveticks;
        } else {
            this.right -= this.left;
            this.left = 0;
        }
    }

    /**
     * Shifts toward newer bars; the last step is cut so right ends on the last bar and left moves
     * by the same amount. Example: 100 bars, right 97, moveticks 5 give right 99 and left raised
     * by 2.
     */
    public void moveRight(int moveticks) {
        moveticks = moveticks == 0 ? 5 : moveticks;

        List temp = this.symspanHash.get(this.symKey);
        if ((temp == null) || (temp.size() <= 0)) {
            return;
        }
        if (this.right + moveticks < temp.size() - 1) {
            this.left += moveticks;
            this.right += moveticks;
        } else {
            this.left += temp.size() - 1 - this.right;
            this.right = (temp.size() - 1);
        }
    }

    /**
     * Narrows by raising left 5 while the window is wider than 10 bars; otherwise left goes to
     * right - 5, not below 0. Example: left 40, right 48 gives left 43.
     */
    public void zoomIn() {
        if (this.left + 5 < this.right - 5) {
            this.left += 5;
        } else {
            this.left = Math.max(0, this.right - 5);
        }
        moveChart();
    }

    /**
     * Widens by lowering left 5, floored at 0; right stays, so the newest visible bar does not
     * move.
     */
    public void zoomOut() {
        if (this.left - 5 > 0) {
            this.left -= 5;
        } else {
            this.left = 0;
        }
        moveChart();
    }

    /**
     * Sets the window from the drag start saved by chartBeganMove: dx moves the left edge and dy
     * the right edge, in bars; equal values pan, unequal values resize. Example: saved window
     * 50..100 with dx = dy = 10 gives 40..90. A pan toward newer bars with right already on the
     * last bar, or toward older with left at 0, does nothing.
     */
    public void chartMove(int dx, int dy) {
        try {
            List temp = this.symspanHash.get(this.symKey);
            if ((temp == null) || (temp.size() <= 0)) {
                return;
            }
            int size = temp.size();

            if ((dx < 0) && (dx == dy) && (this.right == size - 1)) {
                return;
            }

            if ((dx > 0) && (dx == dy) && (this.left == 0)) {
                return;
            }

            // The test uses the current left, not the saved one; when it fails the window is
            // pinned to the first bar.
            if (this.left - dx > 0) {
                if (this.lastLeft - dx + 2 < size - 1) {
                    // Rejects a drag that would leave fewer than 5 bars between the new edges.
                    if (this.lastRight - dy - (this.lastLeft - dx) < 5) {
                        return;
                    }
                    this.left = (this.lastLeft - dx);
                    // right must stay above left + 1 and below the last index; too small a right
                    // becomes left + 2, too large the last index.
                    if ((this.lastRight - dy > this.left + 1) && (this.lastRight - dy < size - 1))
                        this.right = (this.lastRight - dy);
                    else if (this.lastRight - dy <= this.left + 2)
                        this.right = (this.left + 2);
                    else
                        this.right = (size - 1);
                }
            } else {
                if (this.lastRight - dy < size - 1)
                    this.right = (this.lastRight - dy);
                else
                    this.right = (size - 1);
                this.left = 0;
            }

            if (this.right > size - 1) {
                this.right = (size - 1);
            }

            // Final width guard: with at least 5 bars, left becomes right - 4, not below 0.
            if (this.right - this.left < 5) {
                if (size >= 5) {
                    this.left = Math.max(0, this.right - 4);
                } else {
                    this.left = 0;
                }
            }

            moveChart();
        } catch (Exception e) {
            TQMisc.debugEx("Exception while TQChartData.chartMove reason " + e.getMessage());
        }
    }

    /**
     * Last index of the shown list, or 0 when there is none.
     */
    public int getMaxRightID() {
        List temp = this.symspanHash.get(this.symKey);
        if ((temp == null) || (temp.size() <= 0)) {
            return 0;
        }
        return temp.size() - 1;
    }

    /**
     * Multi-hour spans report 'H', the letter their bars carry.
     */
    public char getSpanType() {
        return ((this.lastSpanType == 'I') || (this.lastSpanType == 'J') || (this.lastSpanType == 'K')) ? 'H' : this.lastSpanType;
    }


    /**
     * Subscribes this object to each field id in unifys, with the array index as row, plus a
     * timer; valueUpdated then receives the values. type is not used.
     */
    public void requestUpdate(String symbol, char type) {
        for (int i = 0; i < this.unifys.length; i++) {
            this.idata.registerUnify(i, 0, this, symbol, this.unifys[i]);
        }
        this.idata.registerRBTimer(this);
    }

    /**
     * Does nothing before the first request; must get the same symbol that requestUpdate was
     * given.
     */
    public void removeUpdate(String symbol) {
        if (symbol.equals(""))
            return;
        this.idata.unregisterRBTimer(this);

        for (int i = 0; i < this.unifys.length; i++)
            this.idata.unregisterUnify(i, 0, this, symbol, this.unifys[i]);
    }

    /**
     * Same as getMaxMinClose but without caching the result; onUpdateData uses it to decide
     * whether listeners must rescale.
     */
    public double[] getMHighLow() {
        return computeMaxMinClose();
    }

    /**
     * Each getter recomputes over the current window and caches the result in its field.
     */
    public double[] getMaxMinVal() {
        this.maxminValue = computeMaxMinValue();
        return this.maxminValue;
    }

    public double[] getMaxMinClose() {
        this.maxminClose = computeMaxMinClose();
        return this.maxminClose;
    }

    public long[] getMaxMinVol() {
        this.maxminVol = computeMaxMinVol();
        return this.maxminVol;
    }

    public long[] getMaxMinTover() {
        this.maxminTover = computeMaxMinTover();
        return this.maxminTover;
    }

    /**
     * Receives live fields for the current symbol. Volume and turnover fields only store the
     * latest totals. A price field sends an update stamped with last_time, the end of the current
     * period. Any other field id is read as a time; once it reaches last_time, the bar so far is
     * sent once more and last_time moves to the next period. Nothing happens before history has
     * finished.
     */
    public void valueUpdated(int row, int col, String value, boolean bSuc, String symbol, String fid) {
        try {
            if ((value == null) || (value.equals(""))) return;
            if (!this.bEnd) return;
            char hdType = this.lastSpanType;
            int i = Integer.parseInt(fid.trim());
            String time;
            double diff;
            switch (i) {
                case 133:
                    // A trailing A or B letter is dropped before parsing.
                    if (value.endsWith("A"))
                        value = value.substring(0, value.length() - 1);
                    else if (value.endsWith("B")) {
                        value = value.substring(0, value.length() - 1);
                    }
                    if (value.indexOf(",") != -1) {
                        value = TQMisc.removeCharInString(value, ",");
                    }

                    // First price after a request: the period stamp starts from the newest history
                    // point.
                    if (this.last_time == null) {
                        if (this.lastpoint != null) {
                            this.last_time = this.lastpoint.getDateTime();
                        }
                    }
                    this.cur_price = Double.valueOf(value);

                    // Converts fractional notation; see applyFraction.
                    if (this.t_fraction != -1)
                        this.cur_price = applyFraction(this.cur_price);
                    if (this.cur_price == 0.0D)
                        break;
                    // Tick spans 'R' and 'T' get the current second added, so each tick has its
                    // own stamp.
                    if ((hdType == 'R') || (hdType == 'T'))
                        onUpdateData(calSecond(this.last_time), this.cur_price, this.cur_volume, this.cur_turnover, hdType);
                    else
                        onUpdateData(this.last_time, this.cur_price, this.cur_volume, this.cur_turnover, hdType);
                    break;
                case 147:
                    if (value.indexOf(",") != -1) {
                        value = TQMisc.removeCharInString(value, ",");
                    }
                    // Parsed as a double first so a value with a decimal part still gives a whole
                    // count, e.g. "1,234.0" becomes 1234 once commas are removed.
                    this.cur_volume = Double.valueOf(value).longValue();
                    break;
                case 148:
                    if (value.indexOf(",") != -1) {
                        value = TQMisc.removeCharInString(value, ",");
                    }
                    this.cur_turnover = Double.valueOf(value).longValue();
                    break;
                default:
                    TQMisc.updateHKTime();
                    this.cur_time = value.trim();
                    // The time is shifted by 8 hours minus TQMisc.getTimeZone(), moved to the next
                    // period boundary with getNextPeriod, and shifted back, so boundaries such as
                    // whole hours are taken in that shifted zone.
                    if ((this.last_time == null) || (this.cur_time.compareTo(this.last_time) < 0)) {
                        diff = 8.0D - TQMisc.getTimeZone();

                        if (diff != 0.0D) {
                            time = TQMisc.adjustTimeZone(this.cur_time, diff);
                            time = getNextPeriod(time, hdType);
                            this.last_time = TQMisc.adjustTimeZone(time, TQMisc.getTimeZone() - 8.0D);
                        } else {
                            this.last_time = getNextPeriod(this.cur_time, hdType);
                        }

                    } else {
                        // The time has reached or passed the stored boundary, so the bar is sent
                        // once more with the saved price and totals before the boundary moves on.
                        if ((hdType != 'R') && (hdType != 'T') && (this.cur_price > 0.0D)) {
                            onUpdateData(calSecond(this.last_time), this.cur_price, this.cur_volume, this.cur_turnover, hdType);
                        }

                        diff = 8.0D - TQMisc.getTimeZone();
                        if (diff != 0.0D) {
                            time = TQMisc.adjustTimeZone(this.cur_time, diff);
                            time = getNextPeriod(time, hdType);
                            this.last_time = TQMisc.adjustTimeZone(time, TQMisc.getTimeZone() - 8.0D);
                        } else {
                            this.last_time = getNextPeriod(this.cur_time, hdType);
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            TQMisc.debugEx("Exception at ChartData.valueUpdate() " + e.getMessage() + " " + value);
        }
    }

    /**
     * Applies one live price, with cumulative volume and turnover (-Long.MAX_VALUE when unknown),
     * to the raw list and the shown list. Each span family has a branch: ticks, minute to hour,
     * multi-hour, then day, week and month. In each, a stamp in the same period as the last raw
     * point rewrites the last bar, and a later one appends a bar and shifts the window by one.
     * Unchanged price and volume are skipped.
     */
    public void onUpdateData(String pkdatetime, double rpprice, long vol, long tover, char type) {
        if (pkdatetime == null) {
            return;
        }
        try {
            if (pkdatetime.equals("")) {
                return;
            }
            // Also rejects NaN, since the comparison is false for it.
            if (!(rpprice > 0.0D)) {
                return;
            }
            ArrayList<TQDataPoint> adds = this.addedSymspanHash.get(this.symKey);

            int addLen = adds.size();
            char backtype = type;
            if ((type == 'I') || (type == 'J') || (type == 'K')) {
                backtype = 'H';
            }

            // First live point for an empty history: it is only stored as a baseline and nothing
            // is drawn.
            if (addLen <= 0) {
                adds.add(new TQDataPoint(pkdatetime, rpprice, vol, tover, backtype));
                this.lasttimepoint = new TQDataPoint(pkdatetime, rpprice, vol, tover, backtype);
                return;
            }

            TQDataPoint lastadd = adds.get(addLen - 1);
            // lasttimepoint becomes the raw point before the last, whose totals mark the start of
            // the newest bar.
            if (addLen > 1) {
                this.lasttimepoint = adds.get(addLen - 2);
            }

            ArrayList<TQDataPoint> dataList = this.symspanHash.get(this.symKey);

            String lastpktime = lastadd.getDateTime();

            // Each new tick becomes its own bar. A tick is skipped when the cumulative volume did
            // not change; for 'T' it is also skipped when the price did not change.
            if ((type == 'R') || (type == 'T')) {
                long dsVol;
                long dsTover;
                if (vol != -Long.MAX_VALUE) {
                    if (vol == lastadd.getVolume()) {
                        return;
                    }

                    if (type == 'T') {
                        if (lastadd.getClose() == rpprice) {
                            return;
                        }
                        adds.add(new TQDataPoint(pkdatetime, rpprice, rpprice, rpprice, rpprice, vol, tover, type));

                        // 'T' takes the difference as it is; 'R' below falls back to the raw total
                        // when the difference is negative.
                        dsVol = vol - lastadd.getVolume();
                        dsTover = tover - lastadd.getTurnover();

                        dataList.add(new TQDataPoint(pkdatetime, rpprice, rpprice, rpprice, rpprice, dsVol, dsTover, type));

                        this.left += 1;
                        this.right += 1;

                        for (IChartListener l : this.chartList)
                            l.onDataFinished(true);
                        return;
                    }
                    adds.add(new TQDataPoint(pkdatetime, rpprice, rpprice, rpprice, rpprice, vol, tover, type));

                    // A negative difference means the totals restarted, so the raw total is used.
                    // Example: last total 5000 and now 300 gives 300.
                    if (vol - lastadd.getVolume() < 0L)
                        dsVol = vol;
                    else {
                        dsVol = vol - lastadd.getVolume();
                    }
                    if (tover - lastadd.getTurnover() < 0L)
                        dsTover = tover;
                    else {
                        dsTover = tover - lastadd.getTurnover();
                    }

                    dataList.add(new TQDataPoint(pkdatetime, rpprice, rpprice, rpprice, rpprice, dsVol, dsTover, type));

                    this.left += 1;
                    this.right += 1;
                    for (IChartListener l : this.chartList) {
                        l.onDataFinished(true);
                    }

                    return;
                }

                // Volume unknown but turnover known and nonzero: 'T' skips a repeated price, 'R' a
                // repeated turnover.
                if ((tover != -Long.MAX_VALUE) && (tover != 0L)) {
                    if (type == 'T') {
                        if (rpprice == lastadd.getClose()) {
                            return;
                        }
                    } else if (tover == lastadd.getTurnover()) {
                        return;
                    }

                    adds.add(new TQDataPoint(pkdatetime, rpprice, rpprice, rpprice, rpprice, vol, tover, type));

                    if (vol - lastadd.getVolume() < 0L)
                        dsVol = vol;
                    else {
                        dsVol = vol - lastadd.getVolume();
                    }
                    if (tover - lastadd.getTurnover() < 0L)
                        dsTover = tover;
                    else {
                        dsTover = tover - lastadd.getTurnover();
                    }

                    dataList.add(new TQDataPoint(pkdatetime, rpprice, rpprice, rpprice, rpprice, dsVol, dsTover, type));

                    this.left += 1;
                    this.right += 1;

                    for (IChartListener l : this.chartList)
                        l.onDataFinished(true);
                    return;
                }

                if ((type == 'T') && (rpprice == lastadd.getClose())) {
                    return;
                }

                if (vol == -Long.MAX_VALUE) {
                    vol = 0L;
                }
                if (tover == -Long.MAX_VALUE) {
                    tover = 0L;
                }
                adds.add(new TQDataPoint(pkdatetime, rpprice, rpprice, rpprice, rpprice, vol, tover, type));

                // Neither total is known: the shown bar repeats the last raw point's totals.
                dataList.add(new TQDataPoint(pkdatetime, rpprice, rpprice, rpprice, rpprice, lastadd.getVolume(), lastadd.getTurnover(), type));

                this.left += 1;
                this.right += 1;
                for (IChartListener l : this.chartList) {
                    l.onDataFinished(true);
                }

                return;
            }

            // Bars are matched on the first 12 characters of the stamps, down to the minute.
            if ((type == 'H') || (type == 'M') || (type == 'V') || (type == 'Q') || (type == 'F')) {
                String comptime = lastpktime.substring(0, 12);
                String curtime = pkdatetime.substring(0, 12);
                if (comptime.equals(curtime)) {
                    long mvol = 0L;
                    long mta;
                    if (vol != -Long.MAX_VALUE) {
                        // Skips when nothing traded and the price is the same.
                        if (((vol == 0L) || (vol == lastadd.getVolume())) && (lastadd.getClose() == rpprice)) {
                            return;
                        }

                        // Bar volume is the live total minus the total at the end of the previous
                        // bar. When the previous bar is on another date, the session table decides
                        // whether the totals carried over; if not, the live total is used as it
                        // is.
                        if (this.lasttimepoint.getDateTime().substring(0, 8).equals(curtime.substring(0, 8))) {
                            mvol = vol - this.lasttimepoint.getVolume() < 0L ? vol : vol - this.lasttimepoint.getVolume();
                            if (tover - this.lasttimepoint.getTurnover() < 0L)
                                mta = tover;
                            else
                                mta = tover - this.lasttimepoint.getTurnover();
                        } else {
                            String sName = this.idata.requestSymGroup(this.symbol);

                            if (!this.timeTable.isSameSessionDay(this.symbol, sName, this.lasttimepoint.getDateTime(), curtime, type)) {
                                mvol = vol;
                                mta = tover;
                            } else {
                                mvol = vol - this.lasttimepoint.getVolume() < 0L ? vol : vol - this.lasttimepoint.getVolume();
                                if (tover - this.lasttimepoint.getTurnover() < 0L)
                                    mta = tover;
                                else
                                    mta = tover - this.lasttimepoint.getTurnover();
                            }
                        }
                    } else {
                        // Volume unknown: only turnover is worked out, and bar volume stays 0.
                        if (this.lasttimepoint.getDateTime().substring(0, 8).equals(curtime.substring(0, 8))) {
                            if (tover == -Long.MAX_VALUE)
                                tover = 0L;
                            mta = tover - this.lasttimepoint.getTurnover();
                        } else {
                            String sName = this.idata.requestSymGroup(this.symbol);

                            if (!this.timeTable.isSameSessionDay(this.symbol, sName, this.lasttimepoint.getDateTime(), curtime, type)) {
                                if (tover == -Long.MAX_VALUE) {
                                    tover = 0L;
                                }
                                mta = tover;
                            } else {
                                if (tover == -Long.MAX_VALUE) {
                                    tover = 0L;
                                }
                                mta = tover - this.lasttimepoint.getTurnover();
                            }
                        }
                    }
                    // The open stays, high and low widen to take in the price, and the close
                    // becomes the price.
                    double mopen = lastadd.getOpen();
                    double mhigh = Math.max(lastadd.getHigh(), rpprice);
                    double mlow = Math.min(lastadd.getLow(), rpprice);

                    TQDataPoint chartAdded = new TQDataPoint(curtime, mopen, mhigh, mlow, rpprice, mvol, mta, type);
                    // The shown list gets the per-bar amounts, while the raw list keeps the totals
                    // for the next subtraction.
                    dataList.remove(dataList.size() - 1);
                    dataList.add(chartAdded);

                    adds.remove(addLen - 1);
                    adds.add(new TQDataPoint(curtime, mopen, mhigh, mlow, rpprice, vol, tover, type));

                    // Listeners are told to rescale only when the price lies outside the closing
                    // range that getMHighLow reports.
                    double[] mhl = getMHighLow();
                    boolean isrequletime;
                    if ((rpprice > mhl[0]) || (rpprice < mhl[1]))
                        isrequletime = true;
                    else {
                        isrequletime = false;
                    }
                    for (IChartListener l : this.chartList)
                        l.onDataFinished(isrequletime);
                    return;
                }

                // New bar: volume and turnover are differences from the last raw point, or the raw
                // totals across dates or sessions.
                String sName = this.idata.requestSymGroup(this.symbol);
                long mvol;
                long mta = 0L;
                if (vol == -Long.MAX_VALUE) {
                    if (tover != -Long.MAX_VALUE) {
                        if (tover == lastadd.getTurnover()) {
                            return;
                        }

                        if (lastadd.getDateTime().substring(0, 8).equals(curtime.substring(0, 8))) {
                            if (tover - lastadd.getTurnover() >= 0L)
                                mta = tover - lastadd.getTurnover();
                            else
                                mta = tover;
                        } else if (!this.timeTable.isSameSessionDay(this.symbol, sName, comptime, curtime, type)) {
                            mta = tover;
                        } else {
                            if (tover - lastadd.getTurnover() >= 0L)
                                mta = tover - lastadd.getTurnover();
                            else
                                mta = tover;
                        }
                        mvol = 0L;
                    } else {
                        mvol = 0L;
                        // Neither total is known: turnover is stored as -Long.MAX_VALUE.
                        mta = -Long.MAX_VALUE;
                    }
                } else {
                    // Set before the duplicate check, so it changes even when the update is then
                    // skipped.
                    this.lasttimepoint = new TQDataPoint(curtime, rpprice, rpprice, rpprice, rpprice, vol, tover, type);

                    if ((vol == lastadd.getVolume()) && (lastadd.getClose() == rpprice)) {
                        return;
                    }
                    if (lastadd.getDateTime().substring(0, 8).equals(curtime.substring(0, 8))) {
                        if (vol - lastadd.getVolume() < 0L)
                            mvol = vol;
                        else {
                            mvol = vol - lastadd.getVolume();
                        }
                        if (tover != -Long.MAX_VALUE) {
                            mta = tover - lastadd.getTurnover();
                        }
                    } else {
                        mvol = vol;
                        if (tover != -Long.MAX_VALUE) {
                            mta = tover;
                        }
                    }
                }

                // A new bar starts flat at the price.
                dataList.add(new TQDataPoint(curtime, rpprice, rpprice, rpprice, rpprice, mvol, mta, type));

                this.left += 1;
                this.right += 1;

                adds.add(new TQDataPoint(curtime, rpprice, rpprice, rpprice, rpprice, vol, tover, type));

                for (IChartListener l : this.chartList)
                    l.onDataFinished(true);
                return;
            }

            // Both stamps are cut to the minute and shifted by 8 hours minus TQMisc.getTimeZone();
            // the new one is bucketed into a key exactly as onData does, and the bar continues
            // when the previous raw stamp equals that key.
            if ((type == 'I') || (type == 'J') || (type == 'K')) {
                String lastdiff = lastpktime.substring(0, 12);
                String comptime = pkdatetime.substring(0, 12);

                double diff = 8.0D - TQMisc.getTimeZone();
                String lastLocal;
                String curLocal;
                if (diff != 0.0D) {
                    lastLocal = TQMisc.adjustTimeZone(lastdiff, diff);
                    curLocal = TQMisc.adjustTimeZone(comptime, diff);
                } else {
                    lastLocal = lastdiff;
                    curLocal = comptime;
                }

                int unit = this.lastSpanType - 72 + 1;
                // throws on a malformed hour of the previous point
                Integer.parseInt(lastLocal.substring(8, 10));
                String pre = curLocal.substring(10, 12);
                int bTime = Integer.parseInt(curLocal.substring(8, 10));

                // Rounded up as in onData: unit 3 and hour 10 give 12.
                if (bTime % unit != 0) {
                    bTime = (bTime / unit + 1) * unit;
                }

                String key;
                if (bTime == 24) {
                    Calendar cal = Calendar.getInstance();
                    SimpleDateFormat dateSdf = new SimpleDateFormat("yyyyMMddHHmm");
                    cal.setTime(dateSdf.parse(curLocal));
                    cal.add(Calendar.DAY_OF_YEAR, 1);
                    key = dateSdf.format(cal.getTime()).substring(0, 8);
                    key = key + "00" + pre;
                } else if (bTime < 10)
                    key = curLocal.substring(0, 8) + "0" + bTime + pre;
                else {
                    key = curLocal.substring(0, 8) + bTime + pre;
                }

                // Same multi-hour bar: it is rebuilt from the last raw bar and the price, under
                // the key shifted back to local time.
                if (lastLocal.equals(key)) {
                    long mvol;
                    long lasttover;
                    if (vol != -Long.MAX_VALUE) {
                        String lastSymName = this.idata.requestSymGroup(this.symbol);

                        if (((vol == 0L) || (vol == lastadd.getVolume())) && (lastadd.getClose() == rpprice)) {
                            return;
                        }
                        // Bar volume subtracts the total at the end of the previous bar without a
                        // negative guard; across dates the session table decides whether to
                        // subtract.
                        if (this.lasttimepoint.getDateTime().substring(0, 8).equals(comptime.substring(0, 8))) {
                            mvol = vol - this.lasttimepoint.getVolume();
                            lasttover = tover - this.lasttimepoint.getTurnover();
                        } else if (this.timeTable.isSameSessionDay(this.symbol, lastSymName, this.lasttimepoint.getDateTime(), comptime, type)) {
                            mvol = vol - this.lasttimepoint.getVolume();
                            lasttover = tover - this.lasttimepoint.getTurnover();
                        } else {
                            mvol = vol;
                            lasttover = tover;
                        }
                    } else {
                        if (this.lasttimepoint.getDateTime().substring(0, 8).equals(comptime.substring(0, 8))) {
                            if (tover == -Long.MAX_VALUE)
                                tover = 0L;
                            lasttover = tover - this.lasttimepoint.getTurnover();
                        } else {
                            String lastSymName = this.idata.requestSymGroup(this.symbol);
                            if (!this.timeTable.isSameSessionDay(this.symbol, lastSymName, this.lasttimepoint.getDateTime(), comptime, type)) {
                                if (tover == -Long.MAX_VALUE)
                                    tover = 0L;
                                lasttover = tover;
                            } else {
                                if (tover == -Long.MAX_VALUE)
                                    tover = 0L;
                                lasttover = tover - this.lasttimepoint.getTurnover();
                            }
                        }
                        mvol = 0L;
                    }

                    double mopen = lastadd.getOpen();
                    double mhigh = Math.max(lastadd.getHigh(), rpprice);
                    double mlow = Math.min(lastadd.getLow(), rpprice);

                    // The key returns to the local zone before storing, matching the keys onData
                    // wrote.
                    double tzdiff = TQMisc.getTimeZone() - 8.0D;
                    if (tzdiff != 0.0D) {
                        key = TQMisc.adjustTimeZone(key, tzdiff);
                    }

                    TQDataPoint chartAdded = new TQDataPoint(key, mopen, mhigh, mlow, rpprice, mvol, lasttover, 'H');
                    if (dataList.size() > 0) {
                        dataList.remove(dataList.size() - 1);
                    }

                    dataList.add(chartAdded);

                    if (addLen > 0) {
                        adds.remove(addLen - 1);
                    }
                    adds.add(new TQDataPoint(key, mopen, mhigh, mlow, rpprice, vol, tover, backtype));

                    double[] mhl = getMHighLow();
                    boolean isrequletime;
                    if ((rpprice > mhl[0]) || (rpprice < mhl[1]))
                        isrequletime = true;
                    else {
                        isrequletime = false;
                    }
                    for (IChartListener l : this.chartList) {
                        l.onDataFinished(isrequletime);
                    }
                    return;
                }

                // New multi-hour bar: amounts are differences from the last raw point's totals, or
                // the raw totals when the session table puts the stamps in different trading days.
                String sName = this.idata.requestSymGroup(this.symbol);
                long mvol = 0L;
                long mta = -Long.MAX_VALUE;
                String backdiff;
                if (vol != -Long.MAX_VALUE) {
                    this.lasttimepoint = new TQDataPoint(lastLocal, rpprice, rpprice, rpprice, rpprice, vol, tover, 'H');
                    if ((vol == lastadd.getVolume()) && (lastadd.getClose() == rpprice)) {
                        return;
                    }
                    backdiff = lastadd.getDateTime().substring(0, 8);
                    if (backdiff.equals(comptime.substring(0, 8))) {
                        mvol = vol - lastadd.getVolume();
                        if (tover == -Long.MAX_VALUE)
                            mta = 0L;
                        else
                            mta = tover - lastadd.getTurnover();
                    } else if (!this.timeTable.isSameSessionDay(this.symbol, sName, lastdiff, comptime, type)) {
                        mvol = vol;
                        mta = tover;
                    } else {
                        mvol = vol - lastadd.getVolume();
                        if (tover == -Long.MAX_VALUE)
                            mta = 0L;
                        else
                            mta = tover - lastadd.getTurnover();
                    }
                } else if (tover != -Long.MAX_VALUE) {
                    if (tover == lastadd.getTurnover()) {
                        return;
                    }
                    backdiff = lastadd.getDateTime().substring(0, 8);
                    if (backdiff.equals(comptime.substring(0, 8)))
                        mta = tover - lastadd.getTurnover();
                    else if (!this.timeTable.isSameSessionDay(this.symbol, sName, lastdiff, comptime, type))
                        mta = tover;
                    else {
                        mta = tover - lastadd.getTurnover();
                    }
                }

                double tzdiff = TQMisc.getTimeZone() - 8.0D;
                if (tzdiff != 0.0D) {
                    key = TQMisc.adjustTimeZone(key, tzdiff);
                }

                dataList.add(new TQDataPoint(key, rpprice, rpprice, rpprice, rpprice, mvol, mta, backtype));

                this.left += 1;
                this.right += 1;

                adds.add(new TQDataPoint(key, rpprice, rpprice, rpprice, rpprice, vol, tover, backtype));

                for (IChartListener l : this.chartList)
                    l.onDataFinished(true);
                return;
            }

            // Only day, week and month remain; any other span letter ends here.
            if ((type != 'D') && (type != 'W') && (type != 'O')) {
                return;
            }

            // Stamps shorter than 12 characters get "0000" as the time of day, so the session
            // checks have an hour and minute.
            String comptime;
            if (pkdatetime.length() < 12)
                comptime = pkdatetime.substring(0, 8) + "0000";
            else {
                comptime = pkdatetime;
            }
            String lastdiff;
            // A raw stamp shorter than 8 characters falls back to the date of lastpoint.
            if (lastpktime.length() < 8) {
                if (lastpktime.length() < 12)
                    lastdiff = this.lastpoint.getDateTime().substring(0, 8) + "0000";
                else
                    lastdiff = lastpktime;
            } else if (lastpktime.length() < 12)
                lastdiff = lastpktime.substring(0, 8) + "0000";
            else {
                lastdiff = lastpktime;
            }

            String symgroup = this.idata.requestSymGroup(this.symbol);

            // For daily bars, a price outside the trading sessions of the symbol's group is
            // ignored.
            if (!((type == 'W') || (type == 'O'))) {
                if (!this.timeTable.isSession(symgroup, this.symbol, comptime.substring(8, 12)))
                    return;
            }
            // Stamps are cut to the period key: 6 characters, year and month, for 'O', and 8 for
            // 'W' and 'D'.
            if ((type == 'O') && (lastpktime.length() >= 6) && (pkdatetime.length() >= 6)) {
                lastpktime = lastpktime.substring(0, 6);
                pkdatetime = pkdatetime.substring(0, 6);
            } else if ((type == 'W') || ((type == 'D') && (lastpktime.length() >= 8) && (pkdatetime.length() >= 8))) {
                lastpktime = lastpktime.substring(0, 8);
                pkdatetime = pkdatetime.substring(0, 8);
            }

            if (lastpktime.equals(pkdatetime)) {
                long mvol;
                long mta = 0L;
                if (vol != -Long.MAX_VALUE) {
                    if (((vol == 0L) || (vol == lastadd.getVolume())) && (lastadd.getClose() == rpprice)) {
                        return;
                    }
                    // Daily bars take the live totals as the bar's amounts.
                    if ((type != 'W') && (type != 'O')) {
                        if (tover != -Long.MAX_VALUE) {
                            mta = tover;
                        }
                        mvol = vol;
                    } else {
                        // weekly and monthly bars accumulate today's traffic on top of the initial values
                        long firstVol = this.mFirstVolumeOfToDay;
                        // Example: history ended with 5000 for this period; the first live total
                        // today is 800, so the bar shows 5000; a later total of 1200 shows 1200 -
                        // 800 + 5000 = 5400.
                        if (firstVol < 0L) {
                            this.mFirstVolumeOfToDay = vol;
                            mvol = this.mInitVolume;
                        } else {
                            mvol = vol - firstVol + this.mInitVolume;
                        }
                        long firstTover = this.mFirstTurnoverOfToDay;
                        if (firstTover < 0L) {
                            this.mFirstTurnoverOfToDay = tover;
                            mta = this.mInitTurnover;
                        } else {
                            mta = this.mInitTurnover + (tover - firstTover);
                        }
                    }
                } else {
                    // Without a volume, an update is used only if the last raw bar had none
                    // either.
                    if (lastadd.getVolume() != 0L) {
                        return;
                    }
                    if (vol == -Long.MAX_VALUE) {
                        vol = 0L;
                    }
                    if (tover == -Long.MAX_VALUE) {
                        tover = 0L;
                    }
                    mvol = vol;
                    mta = tover;
                }
                double mopen = lastadd.getOpen();
                double mhigh = Math.max(lastadd.getHigh(), rpprice);
                double mlow = Math.min(lastadd.getLow(), rpprice);

                TQDataPoint chartAdded = new TQDataPoint(pkdatetime, mopen, mhigh, mlow, rpprice, mvol, mta, type);

                if (dataList.size() > 0) {
                    dataList.remove(dataList.size() - 1);
                }
                dataList.add(chartAdded);

                TQDataPoint vPoint = new TQDataPoint(pkdatetime, mopen, mhigh, mlow, rpprice, vol, tover, type);
                if (adds.size() > 0) {
                    adds.remove(adds.size() - 1);
                }
                adds.add(vPoint);
                // daysMap keeps the raw point for this period key.
                this.daysMap.put(pkdatetime, vPoint);

                double[] mhl = getMHighLow();
                boolean isrequletime;
                if ((rpprice > mhl[0]) || (rpprice < mhl[1]))
                    isrequletime = true;
                else
                    isrequletime = false;
                for (IChartListener l : this.chartList)
                    l.onDataFinished(isrequletime);
                return;
            }

            // The period key differs from the last raw point.
            this.lasttimepoint = new TQDataPoint(pkdatetime, rpprice, rpprice, rpprice, rpprice, vol, tover, type);
            boolean isInsertPos;
            long mvol = 0L;
            long mta;
            double mopen = 0.0D;
            double mhigh;
            double mlow;
            if (vol != -Long.MAX_VALUE) {
                // Compares with lastpoint rather than the last raw point, and also needs the
                // turnover unchanged.
                if (((vol == 0L) || (vol == this.lastpoint.getVolume())) && (rpprice == this.lastpoint.getClose()) && (tover == this.lastpoint.getTurnover())) {
                    return;
                }
                // A stamp that the session table puts in the same trading day as the last bar
                // extends that bar, e.g. a session running past midnight; otherwise a new bar
                // starts.
                if (this.timeTable.isSameSessionDay(this.symbol, symgroup, lastdiff, comptime, type)) {
                    mvol = vol;
                    mta = tover == -Long.MAX_VALUE ? 0L : tover;
                    mopen = lastadd.getOpen();
                    mhigh = Math.max(lastadd.getHigh(), rpprice);
                    mlow = Math.min(lastadd.getLow(), rpprice);
                    isInsertPos = true;
                } else {
                    mvol = vol;
                    mta = tover == -Long.MAX_VALUE ? 0L : tover;
                    mhigh = 0.0D;
                    mlow = 0.0D;
                    isInsertPos = false;
                }
            } else {
                if (lastadd.getVolume() != 0L) {
                    return;
                }
                isInsertPos = this.timeTable.isSameSessionDay(this.symbol, symgroup, lastdiff, comptime, type);
                mta = tover == -Long.MAX_VALUE ? 0L : tover;
                mopen = lastadd.getOpen();
                mhigh = Math.max(lastadd.getHigh(), rpprice);
                mlow = Math.min(lastadd.getLow(), rpprice);
            }

            // Merges into the last bar under the last raw stamp; listeners redraw without
            // rescaling.
            if (isInsertPos) {
                this.lasttimepoint = new TQDataPoint(lastpktime, rpprice, rpprice, rpprice, rpprice, vol, tover, type);
                if (dataList.size() > 0) {
                    dataList.remove(dataList.size() - 1);
                }
                dataList.add(new TQDataPoint(lastpktime, mopen, mhigh, mlow, rpprice, mvol, mta, type));

                if (adds.size() - 1 >= 0) {
                    adds.remove(adds.size() - 1);
                }
                TQDataPoint temppoint = new TQDataPoint(lastpktime, mopen, mhigh, mlow, rpprice, vol, tover, type);
                adds.add(temppoint);
                this.daysMap.put(lastpktime, temppoint);

                for (IChartListener l : this.chartList)
                    l.onDataFinished(false);
                return;
            }

            // A period never seen is appended as a flat bar at the price, and the window shifts by
            // one.
            if (!this.daysMap.containsKey(pkdatetime)) {
                dataList.add(new TQDataPoint(pkdatetime, rpprice, rpprice, rpprice, rpprice, mvol, mta, type));

                this.left += 1;
                this.right += 1;

                TQDataPoint temppoint = new TQDataPoint(pkdatetime, rpprice, rpprice, rpprice, rpprice, vol, tover, type);
                adds.add(temppoint);
                this.daysMap.put(pkdatetime, temppoint);

                for (IChartListener l : this.chartList)
                    l.onDataFinished(true);
                return;
            }

            // The period is known but is not the last raw one: the last bar is replaced with a
            // flat bar at this price.
            TQDataPoint vPoint = new TQDataPoint(pkdatetime, rpprice, rpprice, rpprice, rpprice, mvol, mta, type);
            if (dataList.size() > 0) {
                dataList.remove(dataList.size() - 1);
            }
            dataList.add(vPoint);
            if (adds.size() > 0) {
                adds.remove(adds.size() - 1);
            }
            TQDataPoint temppoint = new TQDataPoint(pkdatetime, rpprice, rpprice, rpprice, rpprice, vol, tover, type);
            adds.add(temppoint);
            this.daysMap.put(pkdatetime, temppoint);

            for (IChartListener l : this.chartList)
                l.onDataFinished(false);
        } catch (Exception e) {
            TQMisc.debugEx("Exception at ChartData.onUpdate Data() " + e.getMessage());
        }
    }

    /**
     * Returns the two-digit day of month of the Sunday in the current week, with weeks starting on
     * Sunday.
     */
    private String getWeekDate() {
        SimpleDateFormat dateSdf = new SimpleDateFormat("yyyyMMdd");
        Calendar cd = Calendar.getInstance(Locale.CHINA);
        cd.setFirstDayOfWeek(Calendar.SUNDAY);
        cd.setTimeInMillis(System.currentTimeMillis());
        cd.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        String sun = dateSdf.format(cd.getTime());
        return sun.substring(6);
    }

    /**
     * Compares two stamps on the prefix that identifies a period of spanType: 10 characters, to
     * the hour, for 'H'; 12 for 'F', 'M', 'Q' and 'V'; 8 for 'D' and 'W'; 14 for 'R' and 'T'; and
     * 6 for 'O' and any other letter. A stamp too short for the prefix makes it return -1, so the
     * first counts as older.
     */
    private int compareTime(int spanType, String one, String two) {
        int end = 0;
        switch (spanType) {
            case 72:
                end = 10;
                break;
            case 70:
            case 77:
            case 81:
            case 86:
                end = 12;
                break;
            case 68:
            case 87:
                end = 8;
                break;
            case 82:
            case 84:
                end = 14;
                break;
            case 79:
            default:
                end = 6;
        }

        try {
            return one.substring(0, end).compareTo(two.substring(0, end));
        } catch (Exception e) {
            TQMisc.debugEx("Exception at TQHDCenter.compareTime() " + e.getMessage());
        }
        return -1;
    }

    /**
     * Turns cumulative volume and turnover into per-bar amounts for intraday spans; day, week and
     * month lists are copied unchanged, and daysMap is rebuilt from them. The first raw point is
     * only the baseline and is left out, unless fewer ticks arrived than were asked for. Example:
     * totals 100, 250 and 400 that the session table puts in one trading day give bars of 150 and
     * 150.
     */
    private ArrayList<TQDataPoint> reComputeVolTover(ArrayList<TQDataPoint> lists) {
        ArrayList realLists = new ArrayList();

        String lastTime = "";
        long lastVol = 0L;
        long lastTover = 0L;
        char lastType = '0';

        TQDataPoint last = null;
        if (lists.size() > 0) {
            last = lists.get(0);
            lastTime = last.getDateTime();
            lastVol = last.getVolume();
            lastTover = last.getTurnover();
            lastType = last.getSpanType();
        }

        if ((lastType == 'D') || (lastType == 'W') || (lastType == 'O')) {
            this.daysMap.clear();

            for (int i = 0; i < lists.size(); i++) {
                TQDataPoint data = lists.get(i);
                // Month bars are keyed by 6 characters, day and week bars by 8.
                if ((lastType != 'D') && (lastType != 'W')) {
                    this.daysMap.put(data.getDateTime().substring(0, 6), data);
                } else
                    this.daysMap.put(data.getDateTime().substring(0, 8), data);
                realLists.add(data);
            }
        } else {
            if (lists.size() < 2) {
                realLists.addAll(lists);
                return realLists;
            }

            String sName = this.idata.requestSymGroup(this.symbol);
            for (int i = 1; i < lists.size(); i++) {
                String tt = lastTime;
                if (tt.length() > 8) {
                    tt = tt.substring(0, 8);
                }

                TQDataPoint data = lists.get(i);
                String nextTime = data.getDateTime();
                String nt = nextTime;
                if (nt.length() > 8) {
                    nt = nt.substring(0, 8);
                }

                // Same calendar date: a negative difference, from totals that restarted, falls
                // back to the raw total.
                if (tt.equals(nt)) {
                    long vol = 0L;
                    long tover = 0L;
                    if (this.timeTable.isSameSessionDay(this.symbol, sName, lastTime, nextTime, lastType)) {
                        vol = data.getVolume() - lastVol < 0L ? data.getVolume() : data.getVolume() - lastVol;
                        tover = data.getTurnover() - lastTover < 0L ? data.getTurnover() : data.getTurnover() - lastTover;
                    } else {
                        vol = data.getVolume();
                        tover = data.getTurnover();
                    }
                    lastVol = data.getVolume();
                    lastTover = data.getTurnover();

                    TQDataPoint point = new TQDataPoint(nextTime, data.getOpen(), data.getHigh(), data.getLow(), data.getClose(), vol, tover, lastType);

                    lastTime = point.getDateTime();
                    realLists.add(point);
                } else {
                    // Different dates: the difference is used only when positive and when the
                    // session table puts both stamps in one trading day; otherwise the raw total.
                    long vol = 0L;
                    long tover = 0L;
                    if (this.timeTable.isSameSessionDay(this.symbol, sName, lastTime, nextTime, lastType)) {
                        vol = data.getVolume() - lastVol > 0L ? data.getVolume() - lastVol : data.getVolume();
                        tover = data.getTurnover() - lastTover > 0L ? data.getTurnover() - lastTover : data.getTurnover();
                    } else {
                        vol = data.getVolume();
                        tover = data.getTurnover();
                    }
                    lastVol = data.getVolume();
                    lastTover = data.getTurnover();
                    TQDataPoint point = new TQDataPoint(nextTime, data.getOpen(), data.getHigh(), data.getLow(), data.getClose(), vol, tover, lastType);

                    lastTime = data.getDateTime();
                    realLists.add(point);
                }
            }

            // Fewer stamps than asked means the server had no older data, so the baseline point is
            // put back at the front when it is older than the next bar.
            if (this.receivedTicks < this.reqTicks) {
                char type = this.lastSpanType;
                if ((type != 'D') && (type != 'W') && (type != 'O'))
                    if ((type == 'I') || (type == 'J') || (type == 'K')) {
                        if ((realLists.size() > 0) && (last != null)) {
                            TQDataPoint sFirst = (TQDataPoint) realLists.get(0);
                            if (last.getDateTime().compareTo(sFirst.getDateTime()) < 0)
                                realLists.add(0, last);
                        }
                    } else if ((realLists.size() > 0) && (last != null)) {
                        TQDataPoint sFirst = (TQDataPoint) realLists.get(0);

                        int res = last.getDateTime().compareTo(sFirst.getDateTime());
                        if (res < 0) {
                            realLists.add(0, last);
                        }
                    }
            }
        }
        return realLists;
    }

    /**
     * Highest and lowest value over the visible window: closes for tick spans 'R' and 'T', highs
     * and lows otherwise. The loop also stops at the list end, so a right past the end only
     * shortens the scan. An empty list or window returns {-Double.MAX_VALUE, Double.MAX_VALUE}.
     */
    private double[] computeMaxMinValue() {
        double[] vals = {-Double.MAX_VALUE, Double.MAX_VALUE};
        try {
            List temp = this.symspanHash.get(this.symKey);
            if ((temp == null) || (temp.size() <= 0)) {
                return vals;
            }

            TQDataPoint data = null;

            // The span comes from the first bar in the list, not from lastSpanType.
            char stype = ((TQDataPoint) temp.get(0)).getSpanType();
            for (int i = this.left; (i < this.right + 1) && (i < temp.size()) && (i >= 0); i++) {
                data = (TQDataPoint) temp.get(i);

                if ((stype == 'R') || (stype == 'T')) {
                    vals[0] = Math.max(data.getClose(), vals[0]);
                    vals[1] = Math.min(data.getClose(), vals[1]);
                } else {
                    vals[0] = Math.max(data.getHigh(), vals[0]);
                    vals[1] = Math.min(data.getLow(), vals[1]);
                }
            }
        } catch (Exception e) {
            TQMisc.debugEx("Exception while ChartData.computeMaxMinValue() " + e.getMessage());
        }
        return vals;
    }

    private double[] computeMaxMinClose() {
        double[] vals = {-Double.MAX_VALUE, Double.MAX_VALUE};
        try {
            List temp = this.symspanHash.get(this.symKey);
            if ((temp == null) || (temp.size() <= 0)) {
                return vals;
            }

            TQDataPoint data = null;

            for (int i = this.left; (i < this.right + 1) && (i < temp.size()) && (i >= 0); i++) {
                data = (TQDataPoint) temp.get(i);

                vals[0] = Math.max(data.getClose(), vals[0]);
                vals[1] = Math.min(data.getClose(), vals[1]);
            }
        } catch (Exception e) {
            TQMisc.debugEx("Exception while ChartData.computeMaxMinValue() " + e.getMessage());
        }
        return vals;
    }

    /**
     * Starts at {0, TQMisc.MAX_LONG}, so the maximum is never below 0, and an empty window returns
     * these values.
     */
    private long[] computeMaxMinVol() {
        long[] vals = {0L, TQMisc.MAX_LONG};
        try {
            List temp = this.symspanHash.get(this.symKey);
            if ((temp == null) || (temp.size() <= 0)) {
                return vals;
            }

            TQDataPoint data = null;

            for (int i = this.left; (i < this.right + 1) && (i < temp.size()) && (i >= 0); i++) {
                data = (TQDataPoint) temp.get(i);

                vals[0] = Math.max(data.getVolume(), vals[0]);
                vals[1] = Math.min(data.getVolume(), vals[1]);
            }
        } catch (Exception e) {
            TQMisc.debugEx("Exception while ChartData.computeMaxMinVol() " + e.getMessage());
        }
        return vals;
    }

    private long[] computeMaxMinTover() {
        long[] vals = {0L, TQMisc.MAX_LONG};
        try {
            List temp = this.symspanHash.get(this.symKey);
            if ((temp == null) || (temp.size() <= 0)) {
                return vals;
            }

            TQDataPoint data = null;

            for (int i = this.left; (i < this.right + 1) && (i < temp.size()) && (i >= 0); i++) {
                data = (TQDataPoint) temp.get(i);

                vals[0] = Math.max(data.getTurnover(), vals[0]);
                vals[1] = Math.min(data.getTurnover(), vals[1]);
            }
        } catch (Exception e) {
            TQMisc.debugEx("Exception while ChartData.computeMaxMinTover() " + e.getMessage());
        }
        return vals;
    }

    /**
     * Decodes a price field: the first character is the tag and is skipped, the middle is a
     * hexadecimal whole number, and the last character sets the scale. '0' to '9' divide by 10 to
     * that power, and 'a' to 'j' do the same and negate; 'M' and 'T' multiply by a million and a
     * thousand, and 'm' and 't' do so and negate; any other suffix leaves the number as is.
     * Example: "C3E82" is 0x3E8 = 1000 over 100, 10.0.
     */
    public double parseDouble(String stringWithPrefix) {
        char suffix = stringWithPrefix.charAt(stringWithPrefix.length() - 1);
        double unitMultiplier = 1.0D;
        int l;
        switch (suffix) {
            case 'a':
            case 'b':
            case 'c':
            case 'd':
            case 'e':
            case 'f':
            case 'g':
            case 'h':
            case 'i':
            case 'j':
                l = suffix - 'a';
                unitMultiplier = -1.0D * Math.pow(10.0D, 0.0D - l);
                break;
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                l = suffix - '0';
                unitMultiplier = Math.pow(10.0D, 0.0D - l);
                break;
            case 'M':
                unitMultiplier = 1000000.0D;
                break;
            case 'm':
                unitMultiplier = -1000000.0D;
                break;
            case 'T':
                unitMultiplier = 1000.0D;
                break;
            case 't':
                unitMultiplier = -1000.0D;
        }

        try {
            int wholeNum = Integer.parseInt(stringWithPrefix.substring(1, stringWithPrefix.length() - 1), 16);
            // Rounded to four decimal places, before applyFraction runs when t_fraction is set.
            double tmpDouble = wholeNum * unitMultiplier * 10000.0D;
            double retval2 = 0.0D;

            retval2 = Math.round(tmpDouble);

            double retval = retval2 / 10000.0D;
            double ret;
            if (this.t_fraction == -1)
                ret = retval;
            else
                ret = applyFraction(retval);
            return ret;
        } catch (NumberFormatException nfe) {
        }
        // A bad number gives Double.MIN_VALUE, the smallest positive double, not a negative one.
        return Double.MIN_VALUE;
    }

    /**
     * Reads the decimals of input as a count of 1/t_fraction steps. They are scaled by 10, 100 or
     * 1000 for denominators below 10, below 100, and from 100 up. Example with t_fraction 32:
     * 12.05 gives about 12 + 5/32 = 12.15625.
     */
    double applyFraction(double input) {
        if (this.t_fraction == -1) {
            return input;
        }
        double fraction = 1.0D / this.t_fraction;
        int nscale = 100;
        if (this.t_fraction < 10) {
            nscale = 10;
        } else if (this.t_fraction >= 100) {
            nscale = 1000;
        }
        int inputInt = (int) input;
        return inputInt + fraction * (nscale * (input - inputInt));
    }

    /**
     * Encodes a stamp for a history request as letters: year minus 1980 from 'A', month and day
     * from 'A' for 1, hour from 'C' for 0, then a minute letter chosen by span and two more
     * characters. Parts past the span's precision, or missing or zero, become '*'. Example: a
     * stamp at hour 09 for 'H' gives the year, month and day letters, 'L', and "***". unParseTime
     * reads this form back.
     */
    public static String norm2fmt(String timestamp, char spanType) {
        String retString = "";
        try {
            char decade;
            char month;
            char day;
            char hour;
            char minute;
            int temp;
            StringBuffer sb = new StringBuffer();

            decade = (char) (Integer.parseInt(timestamp.substring(0, 4)) - 1980 + 65);

            if (timestamp.substring(4).equals("")) {
                return sb.append(decade).append("******").toString();
            }
            temp = Integer.parseInt(timestamp.substring(4, 6));
            if (temp == 0) {
                return sb.append(decade).append("******").toString();
            }
            month = (char) (temp + 65 - 1);
            if (timestamp.substring(6).equals("")) {
                return sb.append(decade).append(month).append("*****").toString();
            }
            temp = Integer.parseInt(timestamp.substring(6, 8));
            if (temp == 0) {
                return sb.append(decade).append(month).append("*****").toString();
            }
            day = (char) (temp + 65 - 1);
            if (timestamp.substring(8).equals("")) {
                return sb.append(decade).append(month).append(day).append("****").toString();
            }
            hour = (char) (Integer.parseInt(timestamp.substring(8, 10)) + 67);
            if (timestamp.substring(10).equals("")) {
                return sb.append(decade).append(month).append(day).append(hour).append("***").toString();
            }
            temp = Integer.parseInt(timestamp.substring(10, 12));
            // Half-hour spans: minute 30 gives 'B', any other minute 'A'.
            if (spanType == 'F') {
                if (temp == 0) {
                    minute = 'A';
                } else if (temp == 30) {
                    minute = 'B';
                } else {
                    minute = 'A';
                }
            } else if (spanType == 'Q') {
                // Quarter-hour spans: minutes 0, 15, 30 and 45 give 'C', 'D', 'E' and 'F'.
                temp = temp / 15 + 67;
                minute = (char) temp;
            } else if ((spanType == 'V') || (spanType == 'M')
                    || (spanType == 'R') || (spanType == 'T')) {
                // Minute-level spans: minute 0 is 'G', and each minute is one letter further.
                temp += 71;
                minute = (char) temp;
            } else if (spanType == 'H') {
                return sb.append(decade).append(month).append(day).append(hour).append("***").toString();
            }
            else if ( (spanType == 'D') || (spanType == 'W')) {
                return sb.append(decade).append(month).append(day).append("****").toString();
            }
            else
            if (spanType == 'O') {
                return sb.append(decade).append(month).append("*****").toString();
            }
            else {
                minute = 'A';
            }

            sb.append(decade);
            sb.append(month);
            sb.append(day);
            sb.append(hour);
            sb.append(minute);
            // Tick spans keep whatever follows the minutes, the seconds; others end with "**".
            if ((spanType == 'T') || (spanType == 'R')) {
                sb.append(timestamp.substring(12));
            } else {
                sb.append("**");
            }
            retString = sb.toString();
        } catch (Exception e) {
            // A parse error leaves the result empty.
            TQMisc.debugEx("Exception at ChartData.norm2fmt() " + timestamp);
        }
        return retString;
    }


    /**
     * Decodes a volume or turnover field whose tag was already removed: all but the last character
     * is a hexadecimal number, and the last scales it, digits dividing by 10 to that power, 'M'
     * multiplying by a million and 'T' by a thousand. Example: "3E8T" gives 1000 * 1000 = 1000000.
     * The cast to long drops any fraction; a bad number returns -1.
     */
    public static long parseLong(String stringWithPrefix) {
        char suffix = stringWithPrefix.charAt(stringWithPrefix.length() - 1);
        double unitMultiplier = 1.0D;
        int l;
        switch (suffix) {
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                l = suffix - '0';
                unitMultiplier = TQMisc.pow(10.0D, (int) (0.0D - l));
                break;
            case 'M':
                unitMultiplier = 1000000.0D;
                break;
            case 'T':
                unitMultiplier = 1000.0D;
        }
        try {
            long wholenum = 0L;
            wholenum = Long.parseLong(stringWithPrefix.substring(0, stringWithPrefix.length() - 1), 16);
            double tmpLong = wholenum * unitMultiplier;
            return (long) tmpLong;
        } catch (NumberFormatException e) {
            TQMisc.debugEx("Exception at parseLong() " + e.getMessage());
        }
        return -1L;
    }

    /**
     * Parses a yyyyMMddHHmm[ss] stamp and moves it forward by a span-dependent amount. Example for
     * 'F' at 10:17: 60 - 17 = 43 minutes on gives 11:00. Intraday results are cut to 12
     * characters, multi-hour ones to 10, days and weeks to 8; 'W' goes back to the Sunday of the
     * week. An unparsable stamp comes back unchanged.
     */
    private String getNextPeriod2(String timestamp, char spanType) {
        String nextTime = "";
        int yr = -1;
        int m = -1;
        int d = -1;
        int h = -1;
        int mi = -1;
        int sec = -1;
        try {
            yr = Integer.parseInt(timestamp.substring(0, 4));
            if (timestamp.substring(4, 6).startsWith("0"))
                m = Integer.parseInt(timestamp.substring(5, 6));
            else {
                m = Integer.parseInt(timestamp.substring(4, 6));
            }
            if (timestamp.substring(6, 8).startsWith("0"))
                d = Integer.parseInt(timestamp.substring(7, 8));
            else
                d = Integer.parseInt(timestamp.substring(6, 8));
            if (timestamp.substring(8, 10).startsWith("0"))
                h = Integer.parseInt(timestamp.substring(9, 10));
            else
                h = Integer.parseInt(timestamp.substring(8, 10));
            if (timestamp.substring(10, 12).startsWith("0"))
                mi = Integer.parseInt(timestamp.substring(11, 12));
            else {
                mi = Integer.parseInt(timestamp.substring(10, 12));
            }
            if (timestamp.length() > 12) {
                String tempSec = timestamp.substring(12, 14);
                if (tempSec.startsWith("0"))
                    sec = Integer.parseInt(tempSec.substring(1));
                else
                    sec = Integer.parseInt(tempSec);
            } else {
                sec = 0;
            }
        } catch (Exception e) {
            return timestamp;
        }
        Calendar cd = Calendar.getInstance();
        cd.set(Calendar.YEAR, yr);
        cd.set(Calendar.MONTH, m - 1);
        cd.set(Calendar.DAY_OF_MONTH, d);
        cd.set(Calendar.HOUR_OF_DAY, h);
        cd.set(Calendar.MINUTE, mi);
        cd.set(Calendar.SECOND, sec);

        long time = cd.getTime().getTime();
        long timeSpan = 0L;
        switch (spanType) {
            case 'F':
                timeSpan = (60 - mi % 30) * 60000;
                time += timeSpan;
                cd.setTime(new Date(time));
                nextTime = dtToString(cd, spanType);
                nextTime = nextTime.substring(0, 12);
                break;
            case 'V':
                timeSpan = (10 - mi % 5) * 60000;
                time += timeSpan;
                cd.setTime(new Date(time));
                nextTime = dtToString(cd, spanType);
                nextTime = nextTime.substring(0, 12);
                break;
            case 'M':
                timeSpan = 60000;
                time += timeSpan;
                cd.setTime(new Date(time));
                nextTime = dtToString(cd, spanType);
                nextTime = nextTime.substring(0, 12);
                break;
            case 'Q':
                timeSpan = (30 - mi % 15) * 60000;
                time += timeSpan;
                cd.setTime(new Date(time));
                nextTime = dtToString(cd, spanType);
                nextTime = nextTime.substring(0, 12);
                break;
            case 'I':
                timeSpan = h % 2 * 60 + mi;
                timeSpan = (240 - timeSpan % 120) * 60000;
                time += timeSpan;
                cd.setTime(new Date(time));
                nextTime = dtToString(cd, spanType);
                nextTime = nextTime.substring(0, 10);
                break;
            case 'J':
                timeSpan = h % 3 * 60 + mi;
                timeSpan = (360 - timeSpan % 180) * 60000;
                time += timeSpan;
                cd.setTime(new Date(time));
                nextTime = dtToString(cd, spanType);
                nextTime = nextTime.substring(0, 10);
                break;
            case 'K':
                timeSpan = h % 4 * 60 + mi;
                timeSpan = (480 - timeSpan % 240) * 60000;
                time += timeSpan;
                cd.setTime(new Date(time));
                nextTime = dtToString(cd, spanType);
                nextTime = nextTime.substring(0, 10);
                break;
            case 'H':
                timeSpan = (120 - mi % 60) * 60000;
                time += timeSpan;
                cd.setTime(new Date(time));
                nextTime = dtToString(cd, spanType);
                nextTime = nextTime.substring(0, 10) + "00";
                break;
            case 'D':
                time += 86400000L;
                cd.setTime(new Date(time));
                nextTime = dtToString(cd, spanType);
                nextTime = nextTime.substring(0, 8);
                break;
            default:
                nextTime = timestamp;
                break;
            case 'W':
                time += (1 - cd.get(Calendar.DAY_OF_WEEK)) * 86400000;
                cd.setTime(new Date(time));
                nextTime = dtToString(cd, spanType);
                nextTime = nextTime.substring(0, 8);
        }

        return nextTime;
    }

    /**
     * Steps back from timestamp to the start of the period it is in, and one whole period further
     * when compareNum is 0. Example for 'F' at 10:17: compareNum 0 goes 17 + 30 = 47 minutes back
     * to 09:30, any other value 17 back to 10:00. 'D' always goes back one day, 'M' one minute,
     * and 'W' to the Sunday of the week, a week earlier when compareNum is 0. Results are cut to
     * the span's key length.
     */
    private String getPreviousPeriod(String timestamp, char spanType, int compareNum) {
        String previousTime = "";
        int yr = -1;
        int m = -1;
        int d = -1;
        int h = -1;
        int mi = -1;
        int sec = -1;
        try {
            yr = Integer.parseInt(timestamp.substring(0, 4));
            if (timestamp.substring(4, 6).startsWith("0"))
                m = Integer.parseInt(timestamp.substring(5, 6));
            else
                m = Integer.parseInt(timestamp.substring(4, 6));
            if (timestamp.substring(6, 8).startsWith("0"))
                d = Integer.parseInt(timestamp.substring(7, 8));
            else
                d = Integer.parseInt(timestamp.substring(6, 8));
            if (timestamp.substring(8, 10).startsWith("0"))
                h = Integer.parseInt(timestamp.substring(9, 10));
            else
                h = Integer.parseInt(timestamp.substring(8, 10));
            if (timestamp.substring(10, 12).startsWith("0"))
                mi = Integer.parseInt(timestamp.substring(11, 12));
            else {
                mi = Integer.parseInt(timestamp.substring(10, 12));
            }
            if (timestamp.length() > 12) {
                String tempSec = timestamp.substring(12, 14);
                if (tempSec.startsWith("0"))
                    sec = Integer.parseInt(tempSec.substring(1));
                else
                    sec = Integer.parseInt(tempSec);
            } else {
                sec = 0;
            }
        } catch (Exception e) {
            return timestamp;
        }
        // Calendar.MONTH is zero-based, hence m - 1.
        Calendar cd = Calendar.getInstance();
        cd.set(Calendar.YEAR, yr);
        cd.set(Calendar.MONTH, m - 1);
        cd.set(Calendar.DAY_OF_MONTH, d);
        cd.set(Calendar.HOUR_OF_DAY, h);
        cd.set(Calendar.MINUTE, mi);
        cd.set(Calendar.SECOND, sec);

        long time = cd.getTime().getTime();
        long timeSpan = 0L;

        switch (spanType) {
            case 'F':
                timeSpan = mi % 30;
                timeSpan = (compareNum == 0 ? -30 - timeSpan : -timeSpan) * 60000;
                time += timeSpan;
                cd.setTime(new Date(time));
                previousTime = dtToString(cd, spanType);
                previousTime = previousTime.substring(0, 12);
                break;
            case 'V':
                timeSpan = mi % 5;
                timeSpan = (compareNum == 0 ? -5 - timeSpan : -timeSpan) * 60000;
                time += timeSpan;
                cd.setTime(new Date(time));
                previousTime = dtToString(cd, spanType);
                previousTime = previousTime.substring(0, 12);
                break;
            case 'M':
                timeSpan = -60000;
                time += timeSpan;
                cd.setTime(new Date(time));
                previousTime = dtToString(cd, spanType);
                previousTime = previousTime.substring(0, 12);
                break;
            case 'Q':
                timeSpan = mi % 15;
                timeSpan = (compareNum == 0 ? -15 - timeSpan : -timeSpan) * 60000;
                time += timeSpan;
                cd.setTime(new Date(time));
                previousTime = dtToString(cd, spanType);
                previousTime = previousTime.substring(0, 12);
                break;
            case 'I':
                // Minutes into the current two-hour block: e.g. 09:17 gives 60 + 17 = 77.
                timeSpan = h % 2 * 60 + mi;
                timeSpan = (compareNum == 0 ? -120 - timeSpan % 120 : -timeSpan % 120) * 60000;
                time += timeSpan;
                cd.setTime(new Date(time));
                previousTime = dtToString(cd, spanType);
                previousTime = previousTime.substring(0, 10);
                break;
            case 'J':
                timeSpan = h % 3 * 60 + mi;
                timeSpan = (compareNum == 0 ? -180 - timeSpan % 180 : -timeSpan % 180) * 60000;

                time += timeSpan;
                cd.setTime(new Date(time));
                previousTime = dtToString(cd, spanType);
                previousTime = previousTime.substring(0, 10);
                break;
            case 'K':
                timeSpan = h % 4 * 60 + mi;
                timeSpan = (compareNum == 0 ? -240 - timeSpan % 240 : -timeSpan % 240) * 60000;

                time += timeSpan;
                cd.setTime(new Date(time));
                previousTime = dtToString(cd, spanType);
                previousTime = previousTime.substring(0, 10);
                break;
            case 'H':
                timeSpan = mi % 60;
                timeSpan = (compareNum == 0 ? -60 - timeSpan : -timeSpan) * 60000;
                time += timeSpan;
                cd.setTime(new Date(time));
                previousTime = dtToString(cd, spanType);
                previousTime = previousTime.substring(0, 10) + "00";
                break;
            case 'D':
                time -= 86400000L;
                cd.setTime(new Date(time));
                previousTime = dtToString(cd, spanType);
                previousTime = previousTime.substring(0, 8);
                break;
            case 'W':
                time += ((compareNum == 0 ? -7 : 0) + 1 - cd.get(Calendar.DAY_OF_WEEK)) * 86400000L;
                cd.setTime(new Date(time));
                previousTime = dtToString(cd, spanType);
                previousTime = previousTime.substring(0, 8);
                break;
            default:
                previousTime = timestamp;
        }
        return previousTime;
    }

    /**
     * Moves timestamp forward to the next boundary of its span and returns all 14 characters from
     * dtToString. Example for 'Q' at minute 17: 15 - 2 = 13 minutes on gives minute 30. 'I' at
     * 09:17 is 77 minutes into its two-hour block, so 43 minutes on gives 10:00. 'D' keeps the
     * same instant, 'W' goes back to the Sunday of the week, and other spans such as 'R' and 'T'
     * are not moved.
     */
    private String getNextPeriod(String timestamp, char spanType) {
        String nextTime = "";
        int yr = -1;
        int m = -1;
        int d = -1;
        int h = -1;
        int mi = -1;
        int sec = -1;
        try {
            yr = Integer.parseInt(timestamp.substring(0, 4));
            if (timestamp.substring(4, 6).startsWith("0"))
                m = Integer.parseInt(timestamp.substring(5, 6));
            else {
                m = Integer.parseInt(timestamp.substring(4, 6));
            }
            if (timestamp.substring(6, 8).startsWith("0"))
                d = Integer.parseInt(timestamp.substring(7, 8));
            else
                d = Integer.parseInt(timestamp.substring(6, 8));
            if (timestamp.substring(8, 10).startsWith("0"))
                h = Integer.parseInt(timestamp.substring(9, 10));
            else
                h = Integer.parseInt(timestamp.substring(8, 10));
            if (timestamp.substring(10, 12).startsWith("0"))
                mi = Integer.parseInt(timestamp.substring(11, 12));
            else
                mi = Integer.parseInt(timestamp.substring(10, 12));
            if (timestamp.length() > 12) {
                String tempSec = timestamp.substring(12, 14);
                if (tempSec.startsWith("0"))
                    sec = Integer.parseInt(tempSec.substring(1));
                else
                    sec = Integer.parseInt(tempSec);
            } else {
                sec = 0;
            }
        } catch (Exception e) {
            return timestamp;
        }
        Calendar cd = Calendar.getInstance();
        cd.set(Calendar.YEAR, yr);
        cd.set(Calendar.MONTH, m - 1);
        cd.set(Calendar.DAY_OF_MONTH, d);
        cd.set(Calendar.HOUR_OF_DAY, h);
        cd.set(Calendar.MINUTE, mi);
        cd.set(Calendar.SECOND, sec);

        long time = cd.getTime().getTime();
        long timeSpan = 0L;

        switch (spanType) {
            case 'F':
                timeSpan = 30 - mi % 30;
                timeSpan *= 60000L;
                time += timeSpan;
                break;
            case 'M':
                timeSpan = 60000L;
                time += timeSpan;
                break;
            case 'Q':
                timeSpan = 15 - mi % 15;
                timeSpan *= 60000L;
                time += timeSpan;
                break;
            case 'V':
                timeSpan = 5 - mi % 5;
                timeSpan *= 60000L;
                time += timeSpan;
                break;
            case 'I':
                timeSpan = h % 2 * 60 + mi;
                timeSpan = 120 - timeSpan % 120;
                timeSpan *= 60000L;
                time += timeSpan;
                break;
            case 'J':
                timeSpan = h % 3 * 60 + mi;
                timeSpan = 180 - timeSpan % 180;
                timeSpan *= 60000L;
                time += timeSpan;
                break;
            case 'K':
                timeSpan = h % 4 * 60 + mi;
                timeSpan = 240 - timeSpan % 240;
                timeSpan *= 60000L;
                time += timeSpan;
                break;
            case 'H':
                timeSpan = 60 - mi % 60;
                timeSpan *= 60000L;
                time += timeSpan;
                break;
            case 'D':
                break;
            case 'W':
                timeSpan = (1 - cd.get(Calendar.DAY_OF_WEEK)) * 86400000;
                time += timeSpan;
                break;
        }

        cd.setTime(new Date(time));
        nextTime = dtToString(cd, spanType);
        return nextTime;
    }

    /**
     * Formats as yyyyMMddHHmmss with zero padding, or as "HH:mm" when spanType is ';'.
     */
    private String dtToString(Calendar cd, char spanType) {
        String dts = "";
        String yr = cd.get(Calendar.YEAR) + "";
        String mn = TQMisc.fillNumber(cd.get(Calendar.MONTH) + 1 + "", 2, '0');
        String dd = TQMisc.fillNumber(cd.get(Calendar.DAY_OF_MONTH) + "", 2, '0');
        String hh = TQMisc.fillNumber(cd.get(Calendar.HOUR_OF_DAY) + "", 2, '0');
        String mi = TQMisc.fillNumber(cd.get(Calendar.MINUTE) + "", 2, '0');
        String sec = TQMisc.fillNumber(cd.get(Calendar.SECOND) + "", 2, '0');
        if (spanType != ';')
            dts = yr + mn + dd + hh + mi + sec;
        else
            dts = hh + ":" + mi;
        return dts;
    }

    /**
     * Replaces or adds the seconds of a stamp with the current second from TQMisc.getPastSecond:
     * 14 characters have their last two replaced, 12 get them appended, and shorter stamps are
     * padded with zeros to 12 first.
     */
    private String calSecond(String pktime) {
        String retTime = "";
        String seconds = TQMisc.fillNumber(TQMisc.getPastSecond() + "", 2, '0');
        if (pktime.length() == 14)
            retTime = pktime.substring(0, pktime.length() - 2) + seconds;
        else if (pktime.length() == 12) {
            retTime = pktime + seconds;
        } else {
            while (pktime.length() < 12) {
                pktime = pktime + "0";
            }
            retTime = pktime + seconds;
        }
        return retTime;
    }

    /**
     * Decodes a time field in the letter form norm2fmt writes, bytes 1 to 5 holding the year,
     * month, day, hour and minute letters, and returns yyyyMMddHHmm plus seconds when bytes 6 and
     * 7 are present. Intraday stamps are shifted by TQMisc.getTimeZone() minus 8 hours when
     * bAdjustTimeZone is set. Fewer than 6 bytes return null; a parse error returns an empty
     * string.
     */
    public static String unParseTime(byte[] data, char spanType, boolean bAdjustTimeZone) {
        int year = 1977;
        int month = 0;
        int day = 1;
        int hour = 0;
        int min = 0;
        int sec = 0;
        try {
            if (data.length < 6) {
                return null;
            }
            year = data[1];
            month = data[2];
            day = data[3];
            hour = data[4];
            // Minute letters from minute 57 on ('G' + 57 = 128) exceed a signed byte, so
            // non-positive values get 256 added.
            min = data[5] > 0 ? data[5] : data[5] + 256;
            // 42 is '*', which norm2fmt writes for a missing part.
            if (year != 42) {
                year += 1980;
                year -= 65;
            } else {
                year = 0;
            }
            if (month != 42) {
                month += 1;
                month -= 65;
            } else {
                month = 0;
            }
            if (day != 42) {
                day += 1;
                day -= 65;
            } else {
                day = 1;
            }
            if (hour != 42) {
                hour -= 67;
            } else {
                hour = 0;
            }
            if (min != 42) {
                // Half-hour letters are read as the end of the bar: 'A' becomes minute 30 of the
                // same hour, 'B' minute 0 of the next hour. Hour 23 with 'B' gives 24, which the
                // lenient calendar rolls into the next day.
                if (spanType == 'F') {
                    min -= 65;
                    min *= 30;
                    if (min == 0) {
                        min = 30;
                    } else {
                        hour++;
                        min = 0;
                    }
                } else if (spanType == 'Q') {
                    min -= 67;
                    min *= 15;
                } else {
                    min -= 71;
                }
            } else {
                min = 0;
            }

            Calendar cd = new GregorianCalendar(year, month - 1, day, hour, min, sec);

            // Daily, weekly and monthly stamps are never shifted.
            if ((spanType != 'D') && (spanType != 'W') && (spanType != 'O')) {
                if (bAdjustTimeZone) {
                    double hourDiff = TQMisc.getTimeZone() - 8.0D;
                    if (hourDiff != 0.0D) {
                        int addmin = (int) (hourDiff * 60.0D);
                        cd.add(Calendar.MINUTE, addmin);
                    }
                }
            }
            year = cd.get(Calendar.YEAR);
            month = cd.get(Calendar.MONTH);
            day = cd.get(Calendar.DAY_OF_MONTH);
            hour = cd.get(Calendar.HOUR_OF_DAY);
            min = cd.get(Calendar.MINUTE);
            // Seconds are read as two decimal digits, not as a letter.
            if (data.length >= 8)
                sec = Integer.parseInt(new String(data, 6, 2));
            else {
                sec = 0;
            }
            StringBuffer sb = new StringBuffer();
            // Fields are zero-padded to two digits; the year is printed in full.
            if (year < 10) {
                sb.append(0).append(year);
            } else {
                sb.append(year);
            }
            if (month + 1 < 10) {
                sb.append(0).append(month + 1);
            } else {
                sb.append(month + 1);
            }
            if (day < 10) {
                sb.append(0).append(day);
            } else {
                sb.append(day);
            }
            if (hour < 10) {
                sb.append(0).append(hour);
            } else {
                sb.append(hour);
            }
            if (min < 10) {
                sb.append(0).append(min);
            } else {
                sb.append(min);
            }
            if (data.length >= 8) {
                if (sec < 10) {
                    sb.append(0).append(sec);
                } else {
                    sb.append(sec);
                }
            }
            return sb.toString();
        } catch (Exception e) {
            TQMisc.debugEx("TQHistory.unParseTime():" + e.toString());
        }

        return "";
    }

    /**
     * Shown list for the current request, or null before its history has finished.
     */
    public ArrayList<TQDataPoint> getDatas() {
        return this.symspanHash.get(this.symKey);
    }

    /**
     * True once the current request has at least one shown bar.
     */
    public boolean isGotData() {
        List temp = this.symspanHash.get(this.symKey);
        return (temp != null) && (temp.size() > 0);
    }

    public void updateNameCache() {
        this.nameItem.updateName();
    }

    /**
     * Resends the cached bid and ask to listeners.
     */
    public void updateBidAskCache() {
        this.bidItem.updateValue();
        this.askItem.updateValue();
    }

    /**
     * Receives name, bid or ask values for one subscription; id selects which of bid (1) and ask
     * (2) clearLastAB blanks. Values are cached so updateName and updateValue can resend them.
     */
    private class ItemsWat implements IDUPListener {
        String engName = "";
        String chiName = "";
        String val = "";
        int id;
        int row;
        int col;

        public ItemsWat(int id) {
            this.id = id;
        }

        public void valueUpdated(int row, int col, String value, boolean bSuc, String symbol, String fid) {
            if (value == null) {
                return;
            }
            // Row -1 is the name subscription: the part before '|' becomes engName and the rest,
            // decoded by TQL.decodeMiscUnicode, chiName; without '|' both take the whole value.
            if (row == -1) {
                int pos = value.indexOf("|");
                if (pos != -1) {
                    this.engName = value.substring(0, pos);
                    this.chiName = TQL.decodeMiscUnicode(value.substring(pos + 1)).toString();
                } else {
                    this.engName = value;
                    this.chiName = value;
                }

                this.engName = this.engName.trim();
                this.chiName = this.chiName.trim();

                for (IChartListener cl : ChartModel.this.chartList)
                    cl.updateName(this.engName, this.chiName);
            } else if (row == 1) {
                this.row = row;
                this.col = col;
                this.val = value.trim();
                if (col == 1) {
                    for (IChartListener cl : ChartModel.this.chartList)
                        cl.updateBid(this.val);
                } else if (col == 2)
                    for (IChartListener cl : ChartModel.this.chartList)
                        cl.updateAsk(this.val);
            }
        }

        public void updateName() {
            for (IChartListener cl : ChartModel.this.chartList)
                cl.updateName(this.engName, this.chiName);
        }

        /**
         * Blanks the cached value and the shown bid or ask; the name listener, id 0, sends
         * nothing.
         */
        public void clearLastAB() {
            this.val = "";
            for (IChartListener cl : ChartModel.this.chartList) {
                if (this.id == 1)
                    cl.updateBid("");
                else if (this.id == 2)
                    cl.updateAsk("");
            }
        }

        /**
         * Sends nothing until a row-1 value has arrived, since row starts at 0.
         */
        public void updateValue() {
            if (this.row == 1) {
                if (this.col == 1) {
                    for (IChartListener cl : ChartModel.this.chartList)
                        cl.updateBid(this.val);
                } else if (this.col == 2)
                    for (IChartListener cl : ChartModel.this.chartList)
                        cl.updateAsk(this.val);
            }
        }
    }
}
