/*
 * Gathers the constants that the chart code shares: integer codes for kinds of chart change and
 * for curve types, string names for chart types and studies, single-character period-unit codes,
 * and opaque ARGB line colours. It has no behaviour, so an implementing or referencing class reads
 * these values directly.
 */
package chart;

public interface IChartField {
	/**
	 * Change codes run from 0 to 9 and no constant has the value 5; each value is distinct, so
	 * they can serve as switch cases.
	 */
	public static final int CHANGE_TYPE_SYMBOL = 0; //改變代碼不同於移動，會重新請求數據
	public static final int CHANGE_TYPE_SPAN = 1; //周期類型、周期尺度等改變, 影響MainChart和StudyChart圖形
	public static final int CHANGE_TYPE_CURVETYPE = 2; //圖形顯示類型、參數型式等改變，影響同上
	public static final int CHANGE_TYPE_MAINSTUDY = 3;	//改變圖上的Study,只影響MainChart圖形
	public static final int CHANGE_TYPE_STUDY = 4; //改變圖下方的Study,只影響StudyChart圖形
	public static final int CHANGE_TYPE_RESIZE = 6;//區域大小發生變化,要重新調整
	public static final int CHANGE_TYPE_UPDATE = 7;//更新
	public static final int CHANGE_TYPE_UPDATE_MOVE= 8;//更新並要滾動圖形到最右邊
	public static final int CHANGE_TYPE_MOVEZOOM= 9;//滾動、放大到某一位置

	public static final int CURVE_TYPE_BASE = 0; //基礎曲線
	public static final int CURVE_TYPE_MAIN_STUDY = 1;//主圖曲線
	public static final int CURVE_TYPE_SUB_STUDY = 1; //副圖曲線
	public static final int MAX_CURVES = 5;	//副圖最大的曲線數（還需要另有一根基準(0)曲線

	public static final String MAIN_TYPE = "Main_Type";
	public static final String SUB_TYPE = "Sub_Type";
	
	/**
	 * NOMA and NOSUB name the empty choice for the main and sub chart, and the next four name
	 * drawing styles.
	 */
	public static final String NOMA = "NoMain";
	public static final String NOSUB = "NoSub";
	public static final String CANDLE = "Candle";
	public static final String HLC = "HLC";
	public static final String LINE = "Line";
	public static final String BAR = "Bar";
	
	/**
	 * Study identifiers; several values differ from their field names, for example VOL is "Volume"
	 * and WILL is "Will" with that capitalisation, so match on the string value.
	 */
	public static final String OINT = "OINT";
	public static final String VOL = "Volume";
	public static final String TURN = "Turnover";
	public static final String ADDVOL = "AddupVolume";
	public static final String ADDTURN = "AddupTurnover";
	public static final String OBV = "OBV";
	public static final String MACD = "MACD";
	public static final String KDL = "KDL";
	public static final String SKDL = "SKDL";
	public static final String SKDL2 = "SKDL2";
	public static final String DMI = "DMI";
	public static final String RSI = "RSI";
	public static final String PSY = "PSY";
	public static final String SMI = "SMI";
	public static final String CCI = "CCI";
	public static final String OBT = "OBT";
	public static final String BWAO = "BWAO";
	public static final String BWAC = "BWAC";
	public static final String BWAG = "BWAG";
	public static final String PCI = "PCI";
	public static final String WILL = "Will";
	public static final String ARBR = "ARBR";
	public static final String SMA = "SMA";
	public static final String EMA = "EMA";
	public static final String WMA = "WMA";
	public static final String ATR = "ATR";
	public static final String ICH = "ICH";
	public static final String BB = "BB";
	public static final String TRIX = "TRIX";
	public static final String SAR = "SAR";
	public static final String PIVOTAL = "PIVOTAL"; //支撐阻力
	public static final String F1 = "F1";
	public static final String BOLL = "BOLL";
	
	/**
	 * Period units are single characters, each distinct from the others.
	 */
	public static final char UNIT_TYPE_INTRADAY = ';';
	public static final char UNIT_TYPE_PERTICK = 'R';
	public static final char UNIT_TYPE_PERCH = 'T';
	public static final char UNIT_TYPE_MONTH = 'O';
	public static final char UNIT_TYPE_WEEK = 'W';
	public static final char UNIT_TYPE_DAY = 'D';
	public static final char UNIT_TYPE_HOUR4 = 'K';
	public static final char UNIT_TYPE_HOUR3 = 'J';
	public static final char UNIT_TYPE_HOUR2 = 'I';
	public static final char UNIT_TYPE_HOUR = 'H';
	public static final char UNIT_TYPE_HALFDAY = 'S';
	public static final char UNIT_TYPE_MIN15 = 'Q';
	public static final char UNIT_TYPE_HALFHOUR = 'F';
	public static final char UNIT_TYPE_MIN5 = 'V';
	public static final char UNIT_TYPE_MINUTE = 'M';
	
	/**
	 * Every colour has alpha 0xFF, so each one is fully opaque and can go straight to
	 * Paint.setColor.
	 */
	public static final int dark_red = 0xFF800000;
	public static final int dark_gray = 0xFF808080;
	public static final int saddlebrown = 0xFF8b4513;
	public static final int olive = 0xFF808000;
	public static final int steelblue = 0xFF4682B4;
	public static final int orange = 0xFFFF8000;
	public static final int purple = 0xFF8000FF;
	public static final int darkcyan = 0xFF008B8B;
	public static final int royalblue = 0xFF4169E1;
	public static final int peru = 0xFFCD833F;
	public static final int darkkhaki = 0xFFBDB76B;
	public static final int teal = 0xFF008080;
	public static final int light_blue = 0xFF8080ff;
	public static final int dark_green = 0xFF008000;
	public static final int dark_blue = 0xFF004891;
	public static final int darkblue = 0xFF00008B;
	public static final int light_red = 0xFFff8080;
}
