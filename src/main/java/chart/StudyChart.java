/*
 * Draws one technical study beneath the main chart on an Android Canvas; the study is the first
 * name in the pane's sub-study list. computeChart first picks the vertical range for that study:
 * the grid rows, the value between rows, the base value and the y scale. It then computes the
 * study's curve, which is cached per study name, and the y axis. paintBGLayer clears the area and
 * redraws the grid, curves, legend, axis and an info line. setDrawObjets has to supply the canvas
 * and paint before any painting, and setBounds sets the rectangles that the scale computation
 * divides by. updateStudyValue rebuilds the legend text for one data index and repaints the
 * legend.
 */
package chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

import misc.TQMisc;

import model.ChartModel;

public class StudyChart implements IChartField, IUIChart {
	Canvas canvas;
	Context context;

	IChartPane ichartpane;
	/**
	 * Curves to draw. The list is only rebuilt on a forced compute, when it is cleared and the
	 * current study's curve is re-added, so it holds at most that one curve.
	 */
	ArrayList<TQUICurve> curvesVec;
	/**
	 * One curve per study name, created on first use and reused on later computes, so switching
	 * studies back and forth keeps earlier curve objects.
	 */
	HashMap<String, TQUICurve> curvesHash;
	DataStudy dataStudy;
	TQUIYAxis uiyStudyAxis;

	/**
	 * Data index whose values the legend shows; setLastStudyValue reuses it after every compute.
	 */
	int lastPID;
	/**
	 * Previous yScale, compared in computeAttributes to decide whether everything must be
	 * recomputed and cleared.
	 */
	double lastYScale;
	Paint paint;
	/**
	 * Refreshed only by getXScale; getLatestRect reads whatever value was stored last.
	 */
	double xScale = 1.0;
	double yScale = 1.0;
	double basePrice = 0.0; // 图表底部值
	double yUnit = 0.0; // y坐标两行之间的值
	int currentRows = 0; // row数
	int yBaseLine = 0; // 底部Y坐标位置
	/**
	 * Only the MACD-style branch of computeAttributes sets this; other studies leave the previous
	 * value.
	 */
	int yZeroBaseLine; // 零平线位置
	String lineType = "Line";

	Rectangle bounds = new Rectangle();
	Rectangle chartBounds = new Rectangle();
	/**
	 * Zero, so every subtraction of the bottom margin leaves the baseline at the bottom edge of
	 * bounds.
	 */
	public static final int REST_BOTTOMRIM = 0;
	// 网格之间的行数(根据调整数值)
	public final static int MIN_GRID_ROW = 1;
	public final static int MAX_GRID_ROW = 5;
	public final static int MIN_GRID_ROWS = 3;

	public final static int GRID_ROWS = 2;
	/**
	 * Static and mutable. The constructor and setBounds both overwrite it, so every instance
	 * shares the most recent value.
	 */
	public static int REST_TOPRIM = 15;
	/**
	 * Candidate grid steps in descending order; getPreferredUnit takes the first that fits at
	 * least three times into the value range.
	 */
	public static final double[] unitlist = { 500000, 250000, 200000, 100000, 50000,
			25000, 20000, 10000, 5000, 2500, 2000, 1000, 500, 250, 200, 100,
			50, 25, 20, 10, 5, 2.5, 2, 1, 0.5, 0.25, 0.2, 0.1, 0.05, 0.025,
			0.02, 0.01, 0.005, 0.0025, 0.002, 0.001, 0.0005, 0.00025, 0.0002,
			0.0001, 0.00005, 0.000025, 0.00002, 0.00001 };

	int bkColor = Color.WHITE;
	int gridColor = Color.LTGRAY;
	int axisBack = Color.WHITE;
	int axisFC = Color.BLACK;
	Typeface font = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
	String[] updateLegTexts = null;
	/**
	 * Shared formatter whose grouping and fraction-digit settings are changed per study in
	 * updateStudyValue; nothing resets them, so the settings carry over to the next study.
	 */
	NumberFormat legendForm;
	/**
	 * Set by computeAttributes. It decides whether curves are rebuilt and whether paintBGLayer
	 * clears the whole area or only the latest point.
	 */
	boolean isNeedComputeAll = false;

	/**
	 * End time of the last paint, used to throttle unforced repaints to one per 500 ms.
	 */
	long lastpaintTime = 0;
	String exInfo = "";

	public StudyChart(IChartPane ichartpane, Context context) {
		this.ichartpane = ichartpane;
		this.context = context;
		
		// The top margin grows with the display scale; screens over 1000 px at scale 1.0 get a
		// fixed 50 instead. setBounds recomputes it later.
		REST_TOPRIM = (int) (15 * ChartPanel.SCALE) + 1;
		if ((ChartPanel.S_HEIGHT > 1000 || ChartPanel.S_WIDTH > 1000) && ChartPanel.SCALE == 1.0) {
			REST_TOPRIM = 50;
		}
		curvesVec = new ArrayList<TQUICurve>();
		curvesHash = new HashMap<String, TQUICurve>();
		dataStudy = new DataStudy(ichartpane,context);
		uiyStudyAxis = new TQUIYAxis(this);
		uiyStudyAxis.setYAxisType(2);

		updateLegTexts = new String[3];
		// Legend default: no digit grouping and at most two decimals. updateStudyValue changes
		// this per study.
		legendForm = NumberFormat.getInstance();
		legendForm.setGroupingUsed(false);
		legendForm.setMaximumFractionDigits(2);
	}

	/**
	 * Does nothing without a canvas and paint. Otherwise it clears the whole chart, draws the left
	 * and bottom border lines in a colour contrasting with the background, and lets the y axis
	 * draw its grid. Any exception is swallowed.
	 */
	public void initGrid() {
		try {
			if (canvas == null || paint == null) {
				return;
			}
			clearChart(true);

			if (ChartSettingDialog.isdark(bkColor)) {
				paint.setColor(Color.WHITE);
			} else {
				paint.setColor(Color.BLACK);
			}

			int baseline = bounds.y + bounds.height - REST_BOTTOMRIM;
			int topline = bounds.y + REST_TOPRIM;
			int sX = bounds.x;
			// The bottom line stops where the y-axis strip begins.
			int eX = bounds.x + bounds.width - TQUIYAxis.YAXIX_WIDTH;
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawLine(sX, topline, sX, baseline, paint);
			canvas.drawLine(sX, baseline, eX, baseline, paint);
			uiyStudyAxis.initGrid(canvas, paint);
		} catch (Exception e) {
		}
	}

	public void setBkColor(int c) {
		bkColor = c;
	}

	public void setAxisBkColor(int c) {
		axisBack = c;
		uiyStudyAxis.setAxisBkColor(c);
	}

	public void setGridColor(int c) {
		gridColor = c;
	}

	public void setAxisColor(int c) {
		axisFC = c;
		uiyStudyAxis.setAxisColor(c);
	}

	/**
	 * The order matters: computeAttributes sets yScale and isNeedComputeAll, and that flag then
	 * decides whether the curves are rebuilt from scratch.
	 */
	public void computeChart(boolean isForceUpdate) {
		computeAttributes(isForceUpdate);
		computeStudy(isNeedComputeAll);
	}

	/**
	 * Chooses the vertical layout for the current study. Turnover, Volume, OBV and OBT store
	 * yScale as value per pixel. The oscillator and MACD-style branches store it as pixels per
	 * value unit, which is why drawBkGrid divides for the first group and multiplies for the
	 * second. A study name matching no branch keeps the previous layout.
	 */
	private void computeAttributes(boolean isForceUpdate) {

		String depicttype = getStudyNames().get(0);
		dataStudy.computeStudy(depicttype);

		if (depicttype.equals("Turnover")) {
			long highHap = ichartpane.getChartData().getMaxMinTover()[0];

			// Rounds the peak up to a round top. For example, a peak of 123456 gives 150000 from
			// getPreferredLongMax, so each of the two rows is 75000. A chart 100 px high then gets
			// a yScale of 1500 per pixel.
			long yUnitLong = getPreferredLongMax(highHap);
			currentRows = GRID_ROWS;

			yUnit = (double) yUnitLong / GRID_ROWS;
			yScale = (double) yUnitLong / (chartBounds.height - REST_BOTTOMRIM);
			yBaseLine = bounds.y + bounds.height - REST_BOTTOMRIM;
			basePrice = 0;
		} else if (depicttype.equals("Volume")) {
			long highHap = ichartpane.getChartData().getMaxMinVol()[0];

			long yUnitLong = getPreferredLongMax(highHap);
			currentRows = GRID_ROWS;

			yUnit = (double) yUnitLong / GRID_ROWS;
			yScale = (double) yUnitLong / (chartBounds.height - REST_BOTTOMRIM);
			yBaseLine = bounds.y + bounds.height - REST_BOTTOMRIM;
			basePrice = 0;
		} else if (depicttype.equals("RSI") || depicttype.equals("KDL")
				|| depicttype.equals("SKDL") || depicttype.equals("SKDL2")
				|| depicttype.equals("PSY")) {

			currentRows = MAX_GRID_ROW;

			// A fixed 0 to 100 range in five rows of 20; the integer division gives exactly 20.
			yUnit = 100 / MAX_GRID_ROW;
			yScale = (double) (chartBounds.height - REST_BOTTOMRIM) / 100;
			yBaseLine = bounds.y + bounds.height - REST_BOTTOMRIM;
			basePrice = 0;

		} else if (depicttype.equals("Will")) {

			currentRows = MAX_GRID_ROW;
			yUnit = 100 / MAX_GRID_ROW;
			yScale = (double) (chartBounds.height - REST_BOTTOMRIM) / 100;

			yBaseLine = bounds.y + bounds.height - REST_BOTTOMRIM;
			// Same 100-point span as the oscillators, but starting at -100, so the range is -100
			// to 0.
			basePrice = -100;
		} else if (depicttype.equals("MACD") || depicttype.equals("SMI")
				|| depicttype.equals("ARBR") || depicttype.equals("TRIX")
				|| depicttype.equals("CCI") || depicttype.equals("HLC")
				|| depicttype.equals("DMI") || depicttype.equals("BB")
				|| depicttype.equals("BWAC") || depicttype.equals("BWAO")
				|| depicttype.equals("ATR")) {

			// Index 0 is passed as the high and index 1 as the low in the calls below.
			double[] mxofMacd = dataStudy.getMHighLow(depicttype);

			// the unit must be set before computing the preferred bounds
			yUnit = getPreferredUnit(mxofMacd[0], mxofMacd[1]);
			double mx = getPreferredMax(mxofMacd[0], mxofMacd[1]);
			double min = getPreferredMin(mxofMacd[0], mxofMacd[1]);
			double unit = mx - min;

			// Example: high 3.7 and low -1.2 give a unit of 1, a max of about 4 and a min of -2.
			// The span is 6, so there are 6 rows, and a 120 px chart gets a yScale of 20 px per
			// unit.
			currentRows = (int) TQMisc.round(unit / yUnit, 0);
			yScale = (chartBounds.height - REST_BOTTOMRIM) / unit;
			basePrice = min;
			yBaseLine = bounds.y + bounds.height - REST_BOTTOMRIM;
			// The zero line sits a whole number of rows above the baseline. With min -2, unit 1
			// and yScale 20, it is 40 px up.
			yZeroBaseLine = yBaseLine
					- (int) ((int) (Math.abs(min) / yUnit) * yUnit * yScale);
		} else if (depicttype.equals("OBV") || depicttype.equals("OBT")) {
			double[] dLowHigh = dataStudy.getMHighLow(depicttype);
			// The values are truncated to long before the long-range unit is chosen.
			long minMax = (long) dLowHigh[0];
			long maxMax = (long) dLowHigh[1];

			// Example: high 2500000 and low 300000 give a unit of 500000, a max of 3000000 and a
			// min of 0, so there are 6 rows and yScale is 3000000 divided by the chart height.
			yUnit = getPreferredLongUnit(minMax, maxMax);
			long mx = (long) getPreferredMax(minMax, maxMax);
			long min = (long) getPreferredMin(minMax, maxMax);

			long unit = mx - min;

			currentRows = (int) TQMisc
					.round((unit / yUnit), 0);
			yScale = (double) unit / (chartBounds.height - REST_BOTTOMRIM);

			yBaseLine = bounds.y + bounds.height - REST_BOTTOMRIM;
			basePrice = min;
		}

		// Exact comparison: any change in yScale, even a tiny one, forces a full recompute and a
		// full clear.
		if (isForceUpdate || (lastYScale != yScale)) {
			lastYScale = yScale;
			isNeedComputeAll = true;
		} else {
			isNeedComputeAll = false;
		}
	}

	/**
	 * The parameter only controls whether curves are rebuilt; computeChart passes
	 * isNeedComputeAll. An axis failure is logged and does not stop the legend refresh.
	 */
	public void computeStudy(boolean isForceUpdate) {
		computeCurveStudy(isForceUpdate);
		try {
			uiyStudyAxis.computeAxis();
		} catch (Exception e) {
			TQMisc.debugEx("Compute substudy chart y Axis "
					+ getStudyNames().get(0) + " Exception: " + e.getMessage());
		}
		setLastStudyValue();
	}

	/**
	 * A non-forced call updates the cached curve in place and leaves curvesVec as it was. For
	 * "NoSub", no curve is touched, and a forced call leaves curvesVec empty.
	 */
	private void computeCurveStudy(boolean isForceUpdate) {
		try {
			if (isForceUpdate) {
				curvesVec.clear();
			}

			String dp = getStudyNames().get(0);
			if (!dp.equals("NoSub")) {
				TQUICurve curve = curvesHash.get(dp);
				if (curve == null) {
					curve = new TQUICurve(this, 1);
					curve.computeStudy(dp, isForceUpdate);
					curvesHash.put(dp, curve);
				} else {
					curve.computeStudy(dp, isForceUpdate);
					curvesHash.put(dp, curve);
				}
				if (isForceUpdate)
					curvesVec.add(curve);
			}

		} catch (Exception e) {
			TQMisc.debugEx("Exception at StudyChart.computeCurveStudy() "
					+ e.getMessage());
		}
	}

	/**
	 * An unforced call within 500 ms of the previous paint returns at once. Otherwise the grid and
	 * axis are redrawn only when forced. The clear covers the whole area only after a scale change
	 * or a forced compute; otherwise it covers just the newest point's strip.
	 */
	public void paintBGLayer(boolean isForceUpdate) {
		
		try {
			long nowtime =  System.currentTimeMillis();
			// throttle repaints that are not forced
			if (!isForceUpdate && nowtime - lastpaintTime <= 500) {
				return;
			}
			
			clearChart(isNeedComputeAll);
			if (isForceUpdate) {
				drawBkGrid();
			}
			
			drawCurves(isForceUpdate);
			drawLegend();
			if (isForceUpdate) {
				drawAxis();
			}
			drawInfo();
			
			// Taken after drawing, so the 500 ms window counts from the end of the last paint.
			lastpaintTime = System.currentTimeMillis();

		} catch (Exception e) {
			TQMisc.debugEx("Ex while StudyChart.paintBGLayer() " + e.getMessage());
		}

	}
	
	public void setExInfo(String in){
		exInfo = in;
	}

	/**
	 * Draws exInfo in red on a background-coloured box exactly as wide as the text, one font
	 * height below the top of bounds, which is the row under the legend. It relies on the text
	 * size that drawLegend set on the shared paint earlier in paintBGLayer.
	 */
	private void drawInfo() {
		int sX = chartBounds.x;
		paint.setColor(bkColor);
		paint.setStyle(Paint.Style.FILL);
		Paint.FontMetrics metrics = paint.getFontMetrics();
		double fontHeight = Math.ceil(metrics.descent - metrics.ascent) + 2;

		int lengthwidth = (int) paint.measureText(exInfo) + sX;

		int y1 = bounds.y + (int) fontHeight;
		int y2 = (int) (y1 + fontHeight);
		
		Rect rectMainArea = new Rect(sX, y1, lengthwidth, y2);
		canvas.drawRect(rectMainArea.left, rectMainArea.top,
				rectMainArea.right, rectMainArea.bottom, paint);

		// Puts the text baseline so that the font's top-to-bottom box is centred vertically within
		// the rectangle.
		int middleLeg = (int) (rectMainArea.bottom + rectMainArea.top
				- metrics.bottom - metrics.top) / 2;
		
		paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawText(exInfo, sX, middleLeg, paint);
	}

	@Override
	public ArrayList<ArrayList<TQDataPoint>> getStudyPoints(String subStudy) {

		return dataStudy.getStudyPoints(subStudy);

	}

	/**
	 * For the listed studies, nothing is drawn when the span type is 'T' or 'R'; updateStudyValue
	 * shows "N/A" for the same cases.
	 */
	private void drawCurves(boolean force) {

		String subStudy = getStudyNames().get(0);

		if (subStudy.equals("KDL") || subStudy.equals("SKDL") || subStudy.equals("SKDL2")
				|| subStudy.equals("SMI") || subStudy.equals("Will") || subStudy.equals("DMI")
				|| subStudy.equals("ARBR") || subStudy.equals("CCI")
				|| subStudy.equals("HLC") || subStudy.equals("BWAC")
				|| subStudy.equals("BWAO") || subStudy.equals("ATR")) {
			if (getSpanType() == 'T' || getSpanType() == 'R') {
				return;
			}
		}

		for (int i = 0; i < curvesVec.size(); i++) {
			TQUICurve curve = curvesVec.get(i);
			if (curve != null) {
				curve.drawCurve(subStudy, canvas, paint, force);
			}
		}
	}

	/**
	 * Colour of the first legend entry for Volume or Turnover: index 0 of the colour table when
	 * the bar at lastPID closed at or above its open, otherwise index 1. It returns blue when
	 * lastPID is past the data, and 0 when there is no data or the study is another one.
	 */
	private int getLegVolTurnColor() {
		String depicttype = getStudyNames().get(0);
		int result = 0;
		ArrayList<TQDataPoint> datas = ichartpane.getChartData().getDatas();
		if (datas == null || datas.size() <= 0) {
			return result;
		}

		ArrayList<TQDataPoint> points;
		TQDataPoint data = null;
		points = datas;
		if (lastPID < points.size()) {
			data = points.get(lastPID);
		}
		if (data != null) {
			if (data.getClose() >= data.getOpen()) {
				if (depicttype.equals("Volume")) {
					result = DataStudy.volParamColors[0];
				} else if (depicttype.equals("Turnover")) {
					result = DataStudy.turnParamColors[0];
				}
			} else {
				if (depicttype.equals("Volume")) {
					result = DataStudy.volParamColors[1];
				} else if (depicttype.equals("Turnover")) {
					result = DataStudy.turnParamColors[1];
				}
			}
		} else {
			result = Color.BLUE;
		}
		return result;
	}

	/**
	 * Clears a strip one font height tall at the top of the chart, then writes each non-null
	 * legend text left to right in its curve colour with 5 px gaps. It stops when the texts or
	 * colours run out or the x position passes the plot width, and restores the paint colour
	 * afterwards.
	 */
	private void drawLegend() {
		try {
			String subStudy = "";
			if (getStudyNames() != null) {
				subStudy = getStudyNames().get(0);
			}
			TQUICurve curve = curvesHash.get(subStudy);
			if (curve != null) {
				int[] colors = curve.getLegendColors();
				int startx = chartBounds.x;
				int prevColor = paint.getColor();
				if (updateLegTexts == null) {
					updateLegTexts = curve.getLegendTexts();
				}

				int lengthwidth = bounds.width - TQUIYAxis.YAXIX_WIDTH - startx;
				paint.setColor(bkColor);
				// For example, a SCALE of 1.5 gives Math.round(18.5) = 19; screens over 1000 px at
				// scale 1.0 use 16.
				int legtextsize = (int) Math.round(12 * ChartPanel.SCALE + 0.5);
				
				if ((ChartPanel.S_HEIGHT > 1000 || ChartPanel.S_WIDTH > 1000) && ChartPanel.SCALE == 1.0) {
					legtextsize = 16;
				}
				
				paint.setTextSize(legtextsize + TQChart.FONT_ADJ);
				paint.setStyle(Paint.Style.FILL);
				Paint.FontMetrics metrics = paint.getFontMetrics();
				double fontHeight = Math.ceil(metrics.descent - metrics.ascent) + 2;

				int y1 = bounds.y;
				y1 += (int) fontHeight;
				Rect rectMainArea = new Rect(0, bounds.y, lengthwidth, y1);
				canvas.drawRect(rectMainArea.left, rectMainArea.top,
						rectMainArea.right, rectMainArea.bottom, paint);
				int middleLeg = (int) (rectMainArea.bottom + rectMainArea.top
						- metrics.bottom - metrics.top) / 2;
				int color = Color.BLACK;
				int stepx = 0;
				for (int i = 0; (stepx < lengthwidth) && i < colors.length
						&& i < updateLegTexts.length; i++) {
					if (updateLegTexts[i] != null) {

						color = colors[i];
						if (i == 0
								&& (subStudy.equals("Volume") || subStudy
										.equals("Turnover"))) {

							color = getLegVolTurnColor();
						}

						paint.setColor(color);
						canvas.drawText(updateLegTexts[i], stepx, middleLeg,
								paint);
						stepx += (int) paint.measureText(updateLegTexts[i]) + 5;
					}
				}
				paint.setColor(prevColor);
			}
		} catch (Exception e) {
			TQMisc.debugEx("Exception at StudyChart.drawLegend() "
					+ e.getMessage());
		}
	}

	public void setLastStudyValue() {
		updateStudyValue(lastPID);
	}

	/**
	 * Stores aPID even when it returns early. It copies the curve's base labels and appends
	 * ":value" for each study series at that index. A series shorter than the index keeps its bare
	 * label, and a point not marked as worked shows "N/A". It finishes by repainting the legend.
	 */
	public void updateStudyValue(int aPID) {
		String subStudy = getStudyNames().get(0);
		TQUICurve curve = curvesHash.get(subStudy);
		lastPID = aPID;
		ArrayList<ArrayList<TQDataPoint>> iStudyPoints = dataStudy
				.getStudyPoints(subStudy);

		if (curve == null || iStudyPoints == null
				|| iStudyPoints.size() <= 0) {
			return;
		}

		updateLegTexts = new String[curve.getLegendTexts().length];
		for (int i = 0; i < updateLegTexts.length; i++) {
			updateLegTexts[i] = curve.getLegendTexts()[i];
		}

		// Dropping the maximum to 0 also lowers any larger minimum, as NumberFormat keeps the
		// minimum no greater than the maximum.
		if (subStudy.equals("OBV") || subStudy.equals("OBT")) {
			legendForm.setGroupingUsed(true);
			legendForm.setMaximumFractionDigits(0);
		}

		if (subStudy.equals("MACD") || subStudy.equals("SMI")
				|| subStudy.equals("ARBR") || subStudy.equals("TRIX")
				|| subStudy.equals("CCI") || subStudy.equals("BB")
				|| subStudy.equals("BWAC") || subStudy.equals("BWAO")
				|| subStudy.equals("ATR")) {
			legendForm.setGroupingUsed(false);
			legendForm.setMaximumFractionDigits(4);
			legendForm.setMinimumFractionDigits(4);
		} else if (subStudy.equals("RSI") || subStudy.equals("KDL")
				|| subStudy.equals("SKDL") || subStudy.equals("SKDL2")
				|| subStudy.equals("Will") || subStudy.equals("DMI")
				|| subStudy.equals("PSY") || subStudy.equals("DMI")) {
			legendForm.setMaximumFractionDigits(2);
			legendForm.setMinimumFractionDigits(2);
		}
		int pointSize;
		ArrayList<TQDataPoint> points;
		if (iStudyPoints != null) {

			for (int i = 0; i < iStudyPoints.size(); i++) {
				points = iStudyPoints.get(i);
				String dp = updateLegTexts[i];

				TQDataPoint data = null;
				pointSize = points.size();
				if (lastPID < pointSize) {
					data = points.get(lastPID);
				} else {
					continue;
				}

				String value = "";
				// For Volume and Turnover, the first series shows the bar's own volume or turnover
				// in the axis format; the other series show their close value.
				if (subStudy.equals("Volume")) {
					if (i == 0) {
						value = uiyStudyAxis.axisFormat.format(data.getVolume());
					} else {
						value = uiyStudyAxis.axisFormat
								.format(data.getClose());
					}
				} else if (subStudy.equals("Turnover")) {
					if (i == 0) {
						value = uiyStudyAxis.axisFormat.format(data
								.getTurnover());
					} else {
						value = uiyStudyAxis.axisFormat
								.format(data.getClose());
					}
				} else if (subStudy.equals("OBV") || subStudy.equals("OBT")) {
					value = legendForm.format(data.getClose());
				} else if (subStudy.equals("KDL") || subStudy.equals("SKDL") || subStudy.equals("SKDL2")
						|| subStudy.equals("SMI") || subStudy.equals("Will")
						|| subStudy.equals("DMI") || subStudy.equals("ARBR")
						|| subStudy.equals("CCI") || subStudy.equals("HLC")
						|| subStudy.equals("BWAC") || subStudy.equals("BWAO")
						|| subStudy.equals("ATR")) {
					if (getSpanType() == 'T' || getSpanType() == 'R') {
						value = "N/A";
					} else {
						value = legendForm.format(data.getClose());
					}
				} else {
					value = legendForm.format(data.getClose());
				}

				if (!data.getIsWorked()) {
					value = "N/A";
				}
				if (dp != null) {
					dp += ":" + value;
					updateLegTexts[i] = dp;
				}

			}
			drawLegend();
		}

	}

	/**
	 * Fills the y-axis strip with the axis background, draws the left line from the top margin
	 * down and the bottom line up to the axis strip, and then lets the axis draw its labels.
	 */
	private void drawAxis() {
		Rectangle virtualBound = uiyStudyAxis.getVirtualBounds();

		paint.setColor(axisBack);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(virtualBound.x, virtualBound.y, virtualBound.x
				+ virtualBound.width, virtualBound.y + virtualBound.height,
				paint);
		paint.setColor(axisFC);
		paint.setStyle(Paint.Style.STROKE);

		canvas.drawLine(bounds.x, bounds.y + REST_TOPRIM, bounds.x, bounds.y
				+ bounds.height, paint);
		canvas.drawLine(bounds.x, bounds.y + bounds.height, bounds.x
				+ bounds.width - TQUIYAxis.YAXIX_WIDTH, bounds.y + bounds.height,
				paint);
		uiyStudyAxis.draw(canvas, paint);

	}

	/**
	 * Rounds a positive value up to a round chart top based on its digit count. Above three
	 * digits: when the length is a multiple of 3, the first two digits go to the next multiple of
	 * 5 (123456 gives 150000, and 15 becomes 20); when the length leaves remainder 1, the first
	 * digit goes to the next even number (4321 gives 6000); otherwise the first digit gains 1
	 * (54321 gives 60000). Up to three digits: one digit goes to the next multiple of 4 (3 gives
	 * 4), 37 gives 40, and 370 gives 400.
	 */
	protected long getPreferredLongMax(long hval) {
		long tempval = 0;

		if (hval == 0) {
			return 0;
		}

		String tempstr = hval + "";
		int tempmaxlen = tempstr.length();
		double tempval_aux_dou = 0;
		int tempval_aux_int = 0;
		if (tempmaxlen > 3) {
			int tempval2 = tempmaxlen % 3;

			if (tempval2 == 0) {
				tempval_aux_int = Integer.parseInt(tempstr.substring(0, 2));

				tempval_aux_dou = tempval_aux_int
						+ (5 - (tempval_aux_int % 5));
				tempval_aux_dou = tempval_aux_dou
						* Math.pow(10, tempmaxlen - 2);
			} else if (tempval2 == 1) {
				tempval_aux_int = Integer.parseInt(tempstr.substring(0, 1));

				tempval_aux_dou = tempval_aux_int
						+ (2 - (tempval_aux_int % 2));
				tempval_aux_dou = tempval_aux_dou
						* Math.pow(10, tempmaxlen - 1);
			} else {
				tempval_aux_int = Integer.parseInt(tempstr.substring(0, 1));
				tempval_aux_dou = tempval_aux_int + 1;
				tempval_aux_dou = tempval_aux_dou
						* Math.pow(10, tempmaxlen - 1);
			}

		} else {
			switch (tempmaxlen) {
			case 1:
				int tempval2 = Integer.parseInt(tempstr.substring(0, 1));
				return tempval2 + (4 - (tempval2 % 4));
			case 2:
				tempval2 = Integer.parseInt(tempstr.substring(0, 1));
				tempval_aux_dou = tempval2 + (2 - (tempval2 % 2));
				tempval_aux_dou = tempval_aux_dou
						* Math.pow(10, tempmaxlen - 1);
				break;
			case 3:
				tempval2 = Integer.parseInt(tempstr.substring(0, 1));
				tempval_aux_dou = tempval2 + 1;
				tempval_aux_dou = tempval_aux_dou
						* Math.pow(10, tempmaxlen - 1);
				break;
			}
		}

		tempval = (long) tempval_aux_dou;
		return tempval;
	}

	/**
	 * Above three digits it rounds down with the same digit rules: 123456 gives 100000, 4321 gives
	 * 4000, and 54321 gives 40000. For three digits or fewer it applies the same upward rounding
	 * as getPreferredLongMax.
	 */
	protected long getPreferredLongMin(long hval) {
		long tempval = 0;

		if (hval == 0) {
			return 0;
		}

		String tempstr = hval + "";
		int tempmaxlen = tempstr.length();
		double tempval_aux_dou = 0;
		int tempval_aux_int = 0;

		if (tempmaxlen > 3) {
			int tempval2 = tempmaxlen % 3;

			if (tempval2 == 0) {
				tempval_aux_int = Integer.parseInt(tempstr.substring(0, 2));

				tempval_aux_dou = tempval_aux_int - (tempval_aux_int % 5);
				tempval_aux_dou = tempval_aux_dou
						* Math.pow(10, tempmaxlen - 2);
			} else if (tempval2 == 1) {
				tempval_aux_int = Integer.parseInt(tempstr.substring(0, 1));

				tempval_aux_dou = tempval_aux_int - (tempval_aux_int % 2);
				tempval_aux_dou = tempval_aux_dou
						* Math.pow(10, tempmaxlen - 1);
			} else {
				tempval_aux_int = Integer.parseInt(tempstr.substring(0, 1));
				tempval_aux_dou = tempval_aux_int - 1;
				tempval_aux_dou = tempval_aux_dou
						* Math.pow(10, tempmaxlen - 1);
			}

		} else {

			switch (tempmaxlen) {
			case 1:
				int tempval2 = Integer.parseInt(tempstr.substring(0, 1));
				return tempval2 + (4 - (tempval2 % 4));
			case 2:
				tempval2 = Integer.parseInt(tempstr.substring(0, 1));
				tempval_aux_dou = tempval2 + (2 - (tempval2 % 2));
				tempval_aux_dou = tempval_aux_dou
						* Math.pow(10, tempmaxlen - 1);
				break;
			case 3:
				tempval2 = Integer.parseInt(tempstr.substring(0, 1));
				tempval_aux_dou = tempval2 + 1;
				tempval_aux_dou = tempval_aux_dou
						* Math.pow(10, tempmaxlen - 1);
				break;
			}
		}

		tempval = (long) tempval_aux_dou;
		return tempval;
	}

	/**
	 * unitlist stops at 500000, so large ranges are first scaled down by 10^9, 10^6 or 10^3,
	 * depending on how many digits the difference has. A unit is chosen on the scaled values and
	 * then scaled back. For example, 2500000 and 300000 become 2.5 and 0.3, which give 0.5, so the
	 * result is 500000.
	 */
	protected long getPreferredLongUnit(long high, long low) {
		long ret = 0;
		String strdifer = ((high - low)) + "";
		int difeler = strdifer.length();
		if (difeler > 0) {

			if (difeler > 9) {
				ret = (long) (getPreferredUnit(high
						/ Math.pow(10, 9), low
						/ Math.pow(10, 9)) * Math.pow(10f,
						9));
			} else if (difeler > 6) {
				ret = (long) (getPreferredUnit(high
						/ Math.pow(10, 6), low
						/ Math.pow(10, 6)) * Math.pow(10f,
						6));

			} else if (difeler > 3) {

				ret = (long) (getPreferredUnit(high
						/ Math.pow(10, 3), low
						/ Math.pow(10, 3)) * Math.pow(10f,
						3));

			} else {
				ret = (long) getPreferredUnit(high, low);
			}
		}

		return ret;

	}

	/**
	 * Returns the largest step from unitlist that fits at least three times into the range. A
	 * range of 4.9 skips 5, 2.5 and 2 and returns 1. A zero range uses a tenth of the value
	 * instead, and a range too small for any step returns 0.
	 */
	private double getPreferredUnit(double high, double low) {

		double ret = high - low;
		if (ret == 0) // 如果只有一个值
		{
			ret = high / 10;// 自定义一个值除10
		}
		int quocient;
		for (int i = 0; i < unitlist.length; i++) {
			quocient = (int) (ret / unitlist[i]);
			if (quocient >= 3) {
				return unitlist[i];
			}
		}
		return 0;
	}

	private double getPreferredMax(double high, double low) {

		// Moves to the next multiple of yUnit strictly above high, so a high of exactly 4 with
		// unit 1 gives 5. yUnit must already be set.
		double ret = yUnit + high - (high % yUnit);

		if (yUnit == 0) {
			ret = high;
		}
		return ret;

	}

	/**
	 * Rounds low down to a multiple of yUnit. Lows at or below zero always go one step further:
	 * -1.2 gives -2, -2 gives -3, and 0 gives -yUnit.
	 */
	private double getPreferredMin(double high, double low) {
		double ret = 0;

		if (yUnit == 0) {
			return 0;
		}

		if (low > 0) {
			ret = low - (low % yUnit);
		} else {
			ret = low - (yUnit - (Math.abs(low) % yUnit));
		}

		return ret;
	}

	/**
	 * Pixels per bar across the chart width; a length of 0 yields an infinite double, not an
	 * exception.
	 */
	protected double computeXScale(int selLen) {

		double xscale = 1;

		xscale = (double) (chartBounds.width) / selLen;

		return xscale;
	}

	/**
	 * Inside the selected range, it returns the centre of the curve's point. Outside it, it
	 * extrapolates from the first point by the main axis's average bar width. For example, selLeft
	 * 100, lPID 95 and width 8 place the point 40 px left of the first centre. It returns 0 when
	 * no curve exists or on an exception.
	 */
	public int computeX(String subStudy, int lPID) {

		int xPoint = 0;
		try {
			int selLeft = ichartpane.getChartData().getSelLeft();
			int relPID = lPID - selLeft;

			int currentWidth = ichartpane.getMainXAxis().getAvgWidth();

			TQUICurve curve = curvesHash.get(subStudy);
			if (curve != null) {

				if (lPID >= ichartpane.getChartData().getSelLeft() && lPID <= ichartpane.getChartData().getSelRight()) {
					xPoint = curve.getStudyUIPoint(relPID).getMiddle();
				} else {
					xPoint = relPID * currentWidth
							+ curve.getUIPoint(0).getMiddle();
				}
			}
		} catch (Exception e) {
			TQMisc.debugEx("ex at StudyChart.computX() " + e.getMessage());
		}

		return xPoint;

	}

	public int computeY(String subStudy, double sPvalue) {
		int yPoint = 0;

		try {
			TQUICurve curve = curvesHash.get(subStudy);
			if (curve != null && !subStudy.equals("Volume")
					&& !subStudy.equals("Turnover")) {

			}
		} catch (Exception e) {
			TQMisc.debugEx("ex at StudyChart.computY() " + e.getMessage());
		}
		return yPoint;
	}

	/**
	 * With a paint, the top margin is one line of the 12-point (scaled) font plus 2 px. Without
	 * one, it is 30 px on screens over 1000 px and 15 times the scale otherwise. The plot starts 1
	 * px right of leftX and is narrower than the width by the axis width plus 6 px. The axis strip
	 * is placed at width minus the axis width, not offset by leftX.
	 */
	public void setBounds(int leftX, int topY, int width, int height) {
		
		if (paint != null) {
			paint.setTypeface(font);
			int textsize = (int) Math.round(12 * ChartPanel.SCALE + 0.5);
			if ((ChartPanel.S_HEIGHT > 1000 || ChartPanel.S_WIDTH > 1000) && ChartPanel.SCALE == 1.0) {
				textsize = 16;
			}
			paint.setTextSize(textsize);
			Paint.FontMetrics metrics = paint.getFontMetrics();
			REST_TOPRIM = (int) (Math.ceil(metrics.descent - metrics.ascent) + 2);
		} else {
			if (ChartPanel.S_HEIGHT > 1000 || ChartPanel.S_WIDTH > 1000) {
				REST_TOPRIM = 30;
			} else {
				REST_TOPRIM = (int) (15 * ChartPanel.SCALE);
			}
		}
		
		bounds = new Rectangle(leftX, topY, width, height);
		chartBounds = new Rectangle(leftX + 1, topY, width
				- TQUIYAxis.YAXIX_WIDTH - 1 - 5, bounds.height
				- REST_BOTTOMRIM - REST_TOPRIM);
		Rectangle bounde = new Rectangle(width - TQUIYAxis.YAXIX_WIDTH, topY, 
				TQUIYAxis.YAXIX_WIDTH, height);
		uiyStudyAxis.setVirtualBounds(bounde);
	}

	/**
	 * Must be called before any paint or clear, as those methods use the canvas and paint without
	 * null checks.
	 */
	public void setDrawObjets(Canvas cas, Paint paint) {
		this.canvas = cas;
		this.paint = paint;

	}

	/**
	 * Forced: fills everything from the left edge to the plot's right edge, leaving the axis
	 * strip. Otherwise it clips to the strip around the newest point and floods just that area, so
	 * the older parts of the curve stay on screen.
	 */
	public void clearChart(boolean isForce) {

		paint.setColor(bkColor);
		paint.setStyle(Paint.Style.FILL);
		if (isForce) {
			canvas.drawRect(bounds.x, bounds.y, chartBounds.x
					+ chartBounds.width, bounds.y + bounds.height - 1, paint);

		} else {
			Rectangle rf = getLatestRect();
			Rect rect = new Rect(rf.x, rf.y, rf.x + rf.width, rf.y + rf.height);
			canvas.save();
			canvas.clipRect(rect);
			canvas.drawColor(bkColor);
			canvas.restore();
		}

	}

	/**
	 * A strip two xScale units wide, centred on the newest point of the first curve and reaching
	 * down from the chart top. It is an empty rectangle when there is no curve or no point.
	 */
	public Rectangle getLatestRect() {
		Rectangle ret = new Rectangle(0, 0, 0, 0);
		if (curvesVec.size() > 0) {
			TQUICurve curve = curvesVec.get(0);
			TQUIPoint p = curve.getLatestStudyUIPoint();
			if (p != null) {
				int sx = (int) (p.x - xScale);
				int sy = chartBounds.y;
				int x = (int) (xScale * 2);
				int y = bounds.height;
				ret = new Rectangle(sx, sy, x, y);
			}

		}
		return ret;
	}

	/**
	 * Draws currentRows + 1 horizontal lines upward from yBaseLine. For the value-per-pixel
	 * studies the row spacing is yUnit / yScale (75000 / 1500 = 50 px); otherwise it is yUnit ×
	 * yScale.
	 */
	private void drawBkGrid() {
		String dp = getStudyNames().get(0);
		paint.setColor(gridColor);
		paint.setStyle(Paint.Style.STROKE);
		Point[] Spoint = new Point[currentRows + 1];
		Point[] Epoint = new Point[currentRows + 1];
		for (int i = 0; i < currentRows + 1; i++) {
			int y;
			if (dp.equals("Volume") || dp.equals("Turnover")
					|| dp.equals("OBV") || dp.equals("OBT")) {
				y = yBaseLine - ((int) ((i * yUnit) / yScale));
			} else {
				y = yBaseLine - ((int) (i * yUnit * yScale));
			}
			Spoint[i] = new Point(bounds.x, y);
			Epoint[i] = new Point(bounds.width - TQUIYAxis.YAXIX_WIDTH, y);
			canvas.drawLine(Spoint[i].x, Spoint[i].y, Epoint[i].x, Epoint[i].y,
					paint);
		}
	}

	// -------------get funtions---------------------
	@Override
	public ChartModel getChartData() {
		return ichartpane.getChartData();  
	}

	@Override
	public char getSpanType() {
		return ichartpane.getChartData().getSpanType();
	}

	@Override
	public String getLineType() {
		return lineType;
	}

	public TQUIYAxis getYAxis() {
		return uiyStudyAxis;
	}

	@Override
	public double getYScale() {
		return yScale;
	}

	/**
	 * Prefers the main x axis's scale so that the sub-chart bars line up with the main chart;
	 * without that axis it divides the plot width by the number of selected bars. Either way the
	 * result is cached in xScale.
	 */
	@Override
	public double getXScale() {
		TQUIXAxis xAxis = ichartpane.getMainXAxis();
		if (xAxis != null) {
			xScale = xAxis.getXScale();
		} else {
			xScale = computeXScale(ichartpane.getChartData().getSelRight() - ichartpane.getChartData().getSelLeft() + 1);
		}
		return xScale;
	}

	@Override
	public double getBasePrice() {
		return basePrice;
	}

	@Override
	public int getCurrentRows() {
		return currentRows;
	}

	@Override
	public double getUnit() {
		return yUnit;
	}

	@Override
	public int getBaseLine() {
		return yBaseLine;
	}

	@Override
	public int getZeroBaseLine() {
		return yZeroBaseLine;
	}

	@Override
	public Rectangle getBounds() {

		return bounds;
	}

	@Override
	public Rectangle getChartBounds() {
		return chartBounds;
	}

	@Override
	public ArrayList<String> getStudyNames() {
		return ichartpane.getSubStudies();
	}

}
