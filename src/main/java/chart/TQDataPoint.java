/*
 * Holds one bar of price data (open, high, low, close, volume, turnover) with its time label, span
 * flag and a buy/sell marker. Constructors replace the missing-value markers with usable numbers,
 * so a bar built from only a close price starts flat at that close. The update methods then grow
 * it in place: high and low only widen, volume and turnover only increase, and open and close are
 * overwritten. The ID, worked and update flags are stored for callers and are not read by any
 * logic here.
 */
package chart;

public class TQDataPoint implements IChartField {
	double open;
	double high;
	double low;
	double close;
	long vol;
	long turnover;

	private int bsSigle = 0; // 标记买点/卖点 (0- 无买卖点, 1- 买点, -1 - 卖点)
	private int pointID;
	String datetime;
	private boolean isWorked;
	char spanType;
	private boolean isUpdate;

	public TQDataPoint() {
		this.datetime = "";
		this.open = 0.0D;
		this.high = 0.0D;
		this.low = 0.0D;
		this.close = 0.0D;
		this.vol = 0L;
		this.turnover = 0L;
		this.bsSigle = 0;
		this.isWorked = true;
		this.isUpdate = true;
	}

	public TQDataPoint(String date, double o, double h, double l, double c,
			long v, long t, char flag) {
		open = 0.0D;
		high = 0.0D;
		low = 0.0D;
		close = 0.0D;
		vol = 0L;
		turnover = 0L;
		bsSigle = 0;
		isWorked = true;
		isUpdate = true;
		spanType = flag;
		datetime = date;
		// -Double.MAX_VALUE marks a missing price. A missing open,
		// high or low falls back to close.
		open = o == -Double.MAX_VALUE ? c : o;
		high = h == -Double.MAX_VALUE ? c : h;
		low = l == -Double.MAX_VALUE ? c : l;
		close = c;
		// A volume or turnover equal to 0x8000000000000001L is stored as 0, so later updateVol and
		// updateTurnover calls raise the value from 0.
		vol = v == 0x8000000000000001L ? 0L : v;
		turnover = t == 0x8000000000000001L ? 0L : t;
	}

	public void setIsUpdate(boolean flag) {
		isUpdate = flag;
	}

	public boolean isUpdate() {
		return isUpdate;
	}
	
	public void updateOpen(double open0) {
		this.open = open0;
	}

	/**
	 * High only rises and low only falls. For example, a bar built with close 10 starts with high
	 * 10 and low 10; updateHigh(12) gives 12, updateLow(9) gives 9, and a later updateHigh(11) is
	 * ignored.
	 */
	public void updateHigh(double price) {
		if (price > high)
			this.high = price;
	}

	public void updateLow(double price) {
		if (price < low)
			this.low = price;
	}

	public void updateClose(double close0) {
		this.close = close0;
	}
	
	public TQDataPoint(String date, double c, long v, long t, char flag) {
		// Open, high and low are passed as the missing marker, so they start at close until the
		// update methods change them.
		this(date, -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE, c, v, t, flag);
		spanType = flag;
		datetime = date;
		close = c;
		vol = v == 0x8000000000000001L ? 0L : v;
		turnover = t == 0x8000000000000001L ? 0L : t;
	}

	/**
	 * Volume and turnover start at 0, and the span flag is char 0.
	 */
	public TQDataPoint(String date, double c) {
		this(date, c, 0, 0, (char)0);
	}

	public TQDataPoint(String date) {
		this(date, 0);
	}

	public void setBSSigle(int sigle) {
		bsSigle = sigle;
	}

	public int getBSSigle() {
		return bsSigle;
	}
	
	/**
	 * Keeps the largest value passed so far, so a smaller later value never lowers the stored
	 * volume.
	 */
	public void updateVol(long v) {
		if(v > vol) {
			vol = v;
		}			
	}
	
	public void updateTurnover(long t) {
		if(t > turnover) {
			turnover = t;
		}
	}

	public double getOpen() {
		return open;
	}

	public double getHigh() {
		return high;
	}

	public double getLow() {
		return low;
	}

	public double getClose() {
		return close;
	}

	public long getVolume() {
		return vol;
	}

	public long getTurnover() {
		return turnover;
	}

	public String getDateTime() {
		return datetime;
	}

	public char getSpanType() {
		return spanType;
	}

	public void setID(int id) {
		pointID = id;
	}
	
	public int getID() {
		return pointID;
	}
	
	public void setWorked(boolean isWork) {
		isWorked = isWork;
	}
	
	public boolean getIsWorked() {
		return isWorked;
	}
}
