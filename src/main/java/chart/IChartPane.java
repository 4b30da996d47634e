/*
 * Declares what a chart pane offers: handling of the setting-dialog tab, one-time setup with a
 * Canvas and Paint, drawing, access to the main and sub charts and their X axis and curve, touch,
 * crosshair, scrolling and zoom handling, and queries for the line type, span unit, studies,
 * latest time and chart data.
 */
package chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import java.util.ArrayList;

import model.ChartModel;

public interface IChartPane {
    public void setSettingTabIndex(int tabIndex);
    public int getSettingTabIndex();
    public void showSettingDlg(int tabIndex);

	//初始化
	public void initCharts(Canvas canvas, Paint p);
	
	//显示
	public void drawChart();

	public TQUIXAxis getMainXAxis();
	public TQUICurve getUICurve();
	
	//获取主图对象
	public MainChart getMainChart();
	//获取副图指标图型对象
	public StudyChart getSubChart();
	
	//onTouchBegan处理
	public void onTouchBeganAtP1(Point p1, Point mOldPoint);
	public void onCancelCross();
	
	// 移动屏幕处理
	public void onXMove(int deltaX, int deltaY);

	public void onZoomOut();
	public void onZoomIn();
	
	public void showMainStudySettingChoice();
	
	public String getLineType();
	public char getSpanType();
	
	public DataMain getDataMain();
	
	public ArrayList<String> getMainStudies();
	public ArrayList<String> getSubStudies();
	
	/**
	 * 计算图形，包括计算指标、坐标
	 * @param isTest 模拟参数
	 */
	public void computeChart(boolean isTest);

	public boolean checkFGCross(Point mReceivedP1);
	
	public Point computeFGCross(Point pt);
	
	/**
	 * 支撑压力线数据准备完成
	 */
	public void onPivotalDataFinish();
	
	public String getLatestTime();
	
	public ChartModel getChartData();
}
