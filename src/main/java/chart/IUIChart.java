/*
 * Describes what a drawn chart area exposes to the code that renders it: point-type and Y-axis
 * codes, the bounds of the whole area and of the plotted part, scale values, the base line and
 * base price, and the point lists for each study.
 */
package chart;

import java.util.ArrayList;

import model.ChartModel;

public interface IUIChart {
	/**
	 * Point-type codes run from 1 to 7 and Y-axis codes from 1 to 2, and each is distinct within
	 * its group.
	 */
	public static final int POINT_TYPE_LINE = 1; //线, 只有一个value点
	public static final int POINT_TYPE_CANDLE = 2; //K线, 四个值 低开收高
	public static final int POINT_TYPE_BAR = 3; //bar图, 五个值 以Candel图为基础,化头去尾, 画Open竖线长度小于高度70%,Open朝向zoom小的，Close线长度小于高度70%，竖线朝向zoom大的
	public static final int POINT_TYPE_VOLUME = 4; // 量,只有一个value点，配上Close按Close的涨跌分红绿画柱形图
	public static final int POINT_TYPE_SAR = 5; // SAR 只有一个value, 但是rdl,
												// rdr一样,画一个方块形,并按收盘价在点子上方或下方以红绿画点
	public static final int POINT_TYPE_PIVOTAL = 6; // 支撑阻力 五个value, 边界5根线,中间两点之间红绿线+填色,按中间线收盘价与上一天比较,如果第n天大于第n-1天,中间两点用红线+填色,反之用绿线+填色
	public static final int POINT_TYPE_F1 = 7;
	
	public static final int SAR_HEIGHT=2;
	
	public static final int YAXIS_MAIN = 1; //主图, 右边
	public static final int YAXIS_STUDY = 2; //副图, 左边

	Rectangle getBounds();
	Rectangle getChartBounds();
	
	int getCurrentRows();
	double getUnit();
	char getSpanType();
	String getLineType();
	double getXScale();
	
	double getYScale();
	int getBaseLine();
	double getBasePrice();
	
	int getZeroBaseLine();
	
	ArrayList<String> getStudyNames();
	ArrayList<ArrayList<TQDataPoint>> getStudyPoints(String studyName);
	
	ChartModel getChartData();
}
