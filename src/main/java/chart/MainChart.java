/*
 * Draws the main price pane of a chart onto an Android Canvas: the price curve, one curve and one
 * legend row per main study, a horizontal grid and a right-hand value axis. computeChart takes the
 * value range from the chart data and the study highs and lows, and when that range changes it
 * recomputes unit, scales, base price and row count before rebuilding curves and axis.
 * paintBGLayer then clears and redraws from that state. setDrawObjets and setBounds must run
 * first, because drawing uses the stored canvas and paint and the scales are derived from the
 * rectangles; curves and axis read the results back through the getters.
 */
package chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.text.NumberFormat;
import java.util.ArrayList;

import misc.TQMisc;

import model.ChartModel;

public class MainChart implements IChartField, IUIChart {
	TQUICurve mainCurve = null ;
	ArrayList<TQUICurve> studyCurves = null ;
	double xScale = 1D ;
	double yScale = 1D ;
	double basePrice = 0 ;
	double yUnit  = 0;
	/**
	 * Candidate grid steps, largest first; getPreferredUnit takes the first step that fits at
	 * least twice into the range, and the last entry (0.00001) is the epsilon added in
	 * computeAttibute before truncating the row count.
	 */
	public final static double[] unitlist = {5000, 2000, 1000, 500, 200, 100, 50, 20
		    , 10, 5, 2, 1, .5, .2, .1, .05, .02, .01, .005, .002, .001, .0005, .0002, .0001, 0.00005, 0.00002, 0.00001 };
	
	/**
	 * Number of grid intervals between the rounded max and min; drawBkGrid draws currentRows + 1
	 * lines.
	 */
	int currentRows = 0; 
	int yBaseLine = 5;
	
	public final static int REST_LEFTRIM = 1;
	public final static int REST_RIGHTRIM = 5;
	public final static int REST_BOTTOMRIM = 5;
	
	public final static int MAX_GRID_ROW = 10;
	public final static int MIN_GRID_ROW = 2;

	/**
	 * Static and not final, so setBounds on any instance overwrites the top rim that every
	 * instance uses.
	 */
	public static int REST_TOPRIM = 15;
	
	Rectangle bounds = new Rectangle();
	Rectangle chartBounds = new Rectangle();
	/**
	 * Axis bounds from before the latest setBounds; drawAxis fills this area with axisBack to
	 * erase the old axis.
	 */
	Rectangle lastAxisRec = new Rectangle();
	
	int bkColor = Color.WHITE;
	int gridColor = Color.LTGRAY;
	int axisBack = Color.WHITE ;
	int axisFC = Color.BLACK;
	/**
	 * -1 means no fixed decimal count, so updateStudyValue picks fraction digits from the value's
	 * size; 0 or more forces exactly that many digits.
	 */
	int digLength = -1 ;
	
	Typeface font = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
	NumberFormat legFormat = NumberFormat.getInstance();
	
	String exInfo = "" ;
	boolean isNeedComputeAll = false ;
	/**
	 * Time of the last throttled repaint; paintBGLayer skips non-forced repaints within 500 ms of
	 * it.
	 */
	long lastpaintTime = 0 ;
	
	Context context = null; 
	TQUIYAxis uiyMainAxis = null;
	IChartPane ichartpane = null ;
	DataMain dataMain = null ;
	Canvas canvas = null ;
	Paint paint = null ;
	
	/**
	 * Per-study legend strings rewritten with live values; they are element copies, so rewriting
	 * them leaves the arrays returned by getLegendTexts untouched.
	 */
	ArrayList<String[]> updateLegTexts = null ;
	ArrayList<String[]> legTexts = null ;
	
	double lastMax = 0 ;
	double lastMin = 0 ;
	/**
	 * Bar index last shown in the legend, reused by setLastStudyValue after the curves are
	 * rebuilt.
	 */
	int lastPID = 0 ;
	
	 public MainChart(IChartPane ichartpane, Context context) {
		 this.ichartpane = ichartpane;
		 this.context = context;
		 uiyMainAxis = new TQUIYAxis(this);
		 uiyMainAxis.setYAxisType(1);
		 mainCurve = new TQUICurve(this, 0);
		 studyCurves = new ArrayList<TQUICurve>();
		 dataMain = new DataMain(this.ichartpane, this.context);
		 
		 updateLegTexts = new ArrayList<String[]>();
		 legTexts = new ArrayList<String[]>();
		 legFormat.setMaximumFractionDigits(4); 
		 legFormat.setMinimumFractionDigits(2);
		 // Without grouping, 12345.5 prints as "12345.5" rather than with a thousands separator.
		 legFormat.setGroupingUsed(false);
	}
	
	 /**
	  * A positive length fixes both minimum and maximum digits at once; 0 or below leaves the
	  * format alone, though updateStudyValue still reads digLength (negative means automatic, 0
	  * means no decimals).
	  */
	 public void updateDigLength( int length ) {
		 digLength = length;
		 if (length > 0 ) {
 			legFormat.setMaximumFractionDigits(digLength); 
			legFormat.setMinimumFractionDigits(digLength);
		 }
	 }
	 
	  public void setBkColor(int bkColor) {
		this.bkColor = bkColor;
	}

	public void setGridColor(int gridColor) {
		this.gridColor = gridColor;
	}

	public void setAxisBkColor(int axisBack) {
		this.axisBack = axisBack;
		uiyMainAxis.setAxisBkColor( axisBack );
		
	}

	public void setAxisColor(int axisFC) {
		this.axisFC = axisFC;
		uiyMainAxis.setAxisColor(axisFC);
	}
	 
	public void setDrawObjets(Canvas canvas, Paint paint)  {
		this.canvas = canvas;
		this.paint = paint  ;
		
	}
	public void initGrid() {
		try {
			
			// Nothing can be drawn until setDrawObjets has supplied canvas and paint.
			if (canvas == null || paint == null )
				return ;
			
			clearChart( true );
			
			paint.setColor(axisFC);
			paint.setStyle(Paint.Style.STROKE);
			// The bottom axis line sits REST_BOTTOMRIM + 1 pixels above the lower edge; for
			// bounds.y 0 and height 300 it is drawn at y 294.
			int curBaseY = (bounds.y + bounds.height -REST_BOTTOMRIM - 1);
			int curTopY = ( bounds.y +REST_TOPRIM) ;
			
			int curBaseX = bounds.x + REST_LEFTRIM -1 ;
			int curRightX = ( bounds.x + bounds.width -TQUIYAxis.YAXIX_WIDTH ) ;
			canvas.drawLine(curBaseX , curTopY , curBaseX, curBaseY, paint);
			canvas.drawLine(curBaseX  , curBaseY , curRightX, curBaseY, paint);
			uiyMainAxis.initGrid (canvas, paint);

		} catch (Exception x ) {
			TQMisc.debugEx("Exception at initGrid() " + x.getMessage());
		}
	}
	
	public void requestPivotal(String symbol,char span) 
	{	
		dataMain.requestPivotal(symbol,span);
	}
	
	public void computeChart( boolean force )  {
		try {
			try {
				if (ichartpane.getMainStudies().size() > 0) {
				dataMain.computeStudies( ichartpane.getMainStudies() );
				}
			} catch (Exception x) {
				 TQMisc.debugEx("Exception while compute " + x.getMessage());
			}
			
			// Starting from the widest possible pair means that, with no studies, the max and min
			// below come from the chart data alone.
			double[] curMaxMin = new double[2] ;
			
			curMaxMin[0] = -Double.MAX_VALUE;
			curMaxMin[1] = Double.MAX_VALUE;
			if (ichartpane.getMainStudies().size() > 0 )
				curMaxMin = dataMain.getMHighLow(ichartpane.getMainStudies());
			
			double[] sourceMaxMin = null ;
			// "Line" charts scale to closing prices only; every other line type scales to the full
			// value range.
			if (ichartpane.getLineType().equals("Line"))
				sourceMaxMin = ichartpane.getChartData().getMaxMinClose();
			else
				sourceMaxMin = ichartpane.getChartData().getMaxMinVal();
			
			// Widest of both ranges: the larger maximum and the smaller minimum.
			sourceMaxMin[0] = Math.max(curMaxMin[0], sourceMaxMin[0]);
			sourceMaxMin[1] = Math.min(curMaxMin[1], sourceMaxMin[1]);
			
			 // Only a forced call or a changed range rescales; otherwise curves are updated with
			 // computeAll false and the axis is left as it is.
			 if ( force || sourceMaxMin[0]  !=  lastMax || sourceMaxMin[1] != lastMin ) {
					lastMax = sourceMaxMin[0];
					lastMin = sourceMaxMin[1];
					computeAttibute (sourceMaxMin[0], sourceMaxMin[1]);
					
					// widen the range by 20 pixels on each side for F1
					if (ichartpane.getMainStudies().contains("F1")) {
					// The first computeAttibute call supplies yScale, so 20 pixels become a value
					// amount: at 2 pixels per unit plus is 10, and the range is recomputed with
					// that margin.
					double plus = 20 / yScale ;
					sourceMaxMin[0] += plus ;
					sourceMaxMin[1] -= plus ;
					 computeAttibute (sourceMaxMin[0], sourceMaxMin[1]);
					}
					isNeedComputeAll = true ;
				
			} else {
				isNeedComputeAll = false ;
			}
			computeTypeCurve(isNeedComputeAll);
			if (ichartpane.getMainStudies().size() > 0 )
				computeMainStudy(isNeedComputeAll);
			
			if( isNeedComputeAll)
				uiyMainAxis.computeAxis()  ;

		} catch (Exception x ) {
			TQMisc.debugEx("Exception at MainChart.computeChart() " + x.getMessage());
		}
	}//computeChart()
	
	/**
	 * Order matters: yUnit must be set first because getPreferredMax and getPreferredMin round to
	 * it, and computeYScale uses both. For max 105.3 and min 98.7 the unit is 2, the rounded range
	 * is 98 to 106, and currentRows is (int)(8 / 2 + 0.00001) = 4; the epsilon keeps a result like
	 * 3.9999 from truncating to 3.
	 */
	private void computeAttibute( double maxVal, double minVal ) {
		try {
			yUnit = getPreferredUnit(maxVal , minVal ) ;
			yScale = computeYScale( maxVal, minVal ) ;
			ChartModel chartData = ichartpane.getChartData();
			int startId = chartData.getSelLeft();
			int endId = chartData.getSelRight();
			// Pixels per bar across the selected bars; a selection from 10 to 59 is 50 bars.
			xScale = computeXScale(endId - startId + 1 );
			
				basePrice = getPreferredMin ( maxVal ,  minVal )   ;
					yBaseLine = bounds.y + (bounds.height - REST_BOTTOMRIM) ;
				currentRows = (int) (( getPreferredMax( maxVal, minVal ) - getPreferredMin( maxVal, minVal ) )/yUnit + unitlist[26]);
	
		} catch (Exception x) {
			TQMisc.debugEx("Exception at MainChart.computeAttibute() " + x.getMessage());
		}
	}
	
	@Override
	public ArrayList<ArrayList<TQDataPoint>> getStudyPoints( String studyName ) {
		return dataMain.getStudyPoints(studyName );
	}
	
	private void computeTypeCurve(boolean computeAll) {
		
		mainCurve.computeUI( computeAll );
		
	}//computeTypeCurve(

	
	/**
	 * With computeAll a fresh curve of type 1 is built per study; otherwise curves are reused by
	 * index, which needs studyCurves to match the study list in count and order. The legend lists
	 * are always rebuilt, and then filled with values for lastPID.
	 */
	private void computeMainStudy( boolean computeAll ) {

		ArrayList<String> studys =  ichartpane.getMainStudies();
		if (computeAll) 
			studyCurves.clear();
		updateLegTexts.clear();
		legTexts.clear();
		for (int i = 0 ; i <  studys.size() ; i++) {
			TQUICurve currentCurve;
			String study = studys.get( i );
			if (computeAll) {
				currentCurve = new TQUICurve(this, 1);
				currentCurve.computeMainStudy( study ,computeAll);
				studyCurves.add(currentCurve);
				
			} else {
				currentCurve =  studyCurves.get(i);
				currentCurve.computeMainStudy(study, computeAll);
			}
			
			String[] str = currentCurve.getLegendTexts();
			legTexts.add(str);
			
			String[] upStr = new String[str.length];
			for (int ss = 0; ss < str.length; ss++)
				upStr[ss] = str[ss];
			updateLegTexts.add(upStr);
		}
		
		setLastStudyValue();

	}
	
	public void setLastStudyValue() {
		updateStudyValue(lastPID);
	}
	
	/**
	 * For each study, resets each legend entry to its caption and then appends the value of the
	 * point at bar pid, before redrawing that study's legend row. The loop is bounded by all three
	 * lists so they cannot be indexed past their ends when they differ in size.
	 */
	public void updateStudyValue( int pid ) {
		lastPID = pid;
		try {
			//updating study values
			ArrayList<String> studys =  ichartpane.getMainStudies();
			
			for (int i = 0 ; i <  studys.size() && i < studyCurves.size() && i < updateLegTexts.size(); i++) {
				String study = studys.get( i );
				ArrayList<ArrayList<TQDataPoint>> studyPoints = dataMain.getStudyPoints( study ) ;
				
				String[] currentCurveTexts =	studyCurves.get(i).getLegendTexts();
				String[] upLegTexts = updateLegTexts.get(i);
				
				if( studyPoints != null ) {
				for( int j=0; j < studyPoints.size() && j < currentCurveTexts.length ; j++){
					upLegTexts[j] = currentCurveTexts[j];
					ArrayList<TQDataPoint> studyLine = studyPoints.get(j);
					TQDataPoint point = null ;
					// PIVOTAL shows its first point whatever pid is; F1 keeps only the plain
					// caption set just above.
					if ( study.equals("PIVOTAL")) { 
						if ( studyLine.size() > 0 )
							point = studyLine.get( 0 ); //default to the first
					} else if ( study.equals ( "F1")) 
						  continue  ;
					else if (pid < studyLine.size())			
						point = studyLine.get(pid);
					if (point != null) {
						double value = point.getClose();
						// legFormat is shared, so a value of 10 or less keeps whatever digits the
						// previous call left. For an SMA of 12345.678 the maximum drops to 0, and
						// NumberFormat lowers the minimum with it, giving "12346".
						if (digLength < 0) {
							if ( value > 10000 ) {
								if( "SMA".equals( study ) || "EMA".equals( study ) || "WMA".equals( study) )
									legFormat.setMaximumFractionDigits(0);
								else
									legFormat.setMaximumFractionDigits(1);
							} else if (value > 1000) {
								if( "SMA".equals( study ) || "EMA".equals( study ) || "WMA".equals( study) )
									legFormat.setMaximumFractionDigits(0);
								else
									legFormat.setMaximumFractionDigits(2);
							} else if (value > 100) {
								legFormat.setMaximumFractionDigits(3);
							}
							else if (value > 10) {
								legFormat.setMaximumFractionDigits(4);
							}
						} else {
							legFormat.setMaximumFractionDigits(digLength); 
							legFormat.setMinimumFractionDigits(digLength);
						}
						
						String strValue = legFormat.format(value);
						// Points that were not computed show "N/A"; the studies listed below also
						// show "N/A" for span types 'T' and 'R'.
						if (!point.getIsWorked() ) 
							strValue = "N/A";
						else if (study.equals("SAR") || study.equals("PCI") || study.equals("ICH") || study.equals("BWAG") ) {
							if (getSpanType() == 'T' || getSpanType() == 'R' ) {
								strValue = "N/A" ;
							}
						} else if (study.equals("F1") && (j == 0 || j == 1) ){
							strValue = "" ;
						}
						
						// Moving averages put the caption only on their first line, so two SMA
						// lines read "SMA:123.45," then "124.10"; other studies prefix every value
						// with its own caption, and every entry except the last gets a trailing
						// comma.
						if ("SMA".equals( study ) || "EMA".equals( study ) || "WMA".equals( study)) {
							if(j == 0)    upLegTexts[0] = currentCurveTexts[j] +":"+ strValue;
	                        else 
	                        	upLegTexts[j] = strValue;
							if (j !=studyPoints.size() -1 && !upLegTexts[j].equals("")) 
								upLegTexts[j] =  upLegTexts[j] +  ","; //sma: 67890,
						} else {
							upLegTexts[j] = currentCurveTexts[j] + ":" + strValue; //sar:0.89
							if (j != studyPoints.size()-1 && !upLegTexts[j].equals(""))
								upLegTexts[j] =  upLegTexts[j] + ","; //sar:0.89,
						}                
					}
				}
				}
					// Runs even when the study has no points, so the row is still redrawn with its
					// plain captions.
					drawLegend(study, i);
			}
			
			

		} catch (Exception x) {
			TQMisc.debugEx("Exception at MainChart.updateStudyValue() " + x.getMessage());
		}
	}
	
	/**
	 * Forced repaints always run; others run at most once per 500 ms. Grid and axis are redrawn
	 * only when forced, and when no rescale happened clearChart erases just the strip around the
	 * latest bar.
	 */
	public void paintBGLayer( boolean computeAll) {
		try {
			long curPaint  = System.currentTimeMillis();
			if( computeAll ||  curPaint - lastpaintTime > 500 ) {
				
				clearChart( isNeedComputeAll ) ;
				if (computeAll)
					drawBkGrid();
				drawCurves(computeAll);
				if (computeAll)
					 drawAxis();
				
				if (exInfo != null && ! exInfo.isEmpty() ) 
					drawInfo();
				
				lastpaintTime = System.currentTimeMillis();
				
			}
		} catch (Exception x ) {
			TQMisc.debugEx("Ex while TQUIMainChart.paintBGLayer() " + x.getMessage());
		}
		
	}
	
	private void drawBkGrid() {
		paint.setColor(gridColor);
		paint.setStyle(Paint.Style.STROKE);
		for (int i =0 ; i < currentRows +1 ;  i ++) {
			int curHeight = 0 ;
			// Row i sits i * yUnit * yScale pixels above the baseline; with unit 2 and 25 pixels
			// per unit the lines are 50 pixels apart.
			curHeight = yBaseLine - (int)(i * yUnit * yScale );
			canvas.drawLine( 0, curHeight, bounds.width - TQUIYAxis.YAXIX_WIDTH, curHeight, paint);
		}
	}
	
	public void setExInfo( String info) {
		exInfo = info ;
	}
	
	private void drawInfo() {
 		int left= chartBounds.x;
		paint.setColor(bkColor);
		paint.setStyle(Paint.Style.FILL);
		Paint.FontMetrics fmetrics = paint.getFontMetrics();
		// Font ascent is negative, so descent - ascent is the text height, with one pixel of
		// padding added above and below.
		int height = (int)(1 + Math.ceil(fmetrics.descent - fmetrics.ascent) + 1);
		// The info box fills the second text row below the top of the pane.
		int bottom = bounds.y + height + height ;
		int width = (int) paint.measureText(exInfo);
		
		Rect clipRect = new Rect(left, bounds.y + height, left + width, bottom);
		
		canvas.drawRect(clipRect.left, clipRect.top, clipRect.right, clipRect.bottom, paint);
		
		// Centres the text baseline vertically in the box using the font's top and bottom metrics.
		int y = (int) (clipRect.bottom + clipRect.top - fmetrics.bottom - fmetrics.top) / 2;
		
		paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.STROKE);
		
		canvas.drawText(exInfo, left,  y, paint);
	}
	
	private void drawAxis() {
		//clear
		paint.setColor(axisBack);
		paint.setStyle(Paint.Style.FILL);
		// Erases the previous axis area before the axis is drawn at its new bounds.
		canvas.drawRect(lastAxisRec.x, lastAxisRec.y, lastAxisRec.x+lastAxisRec.width, lastAxisRec.y+lastAxisRec.height, paint);
		//draw x line 
		paint.setColor(axisFC);
		paint.setStyle(Paint.Style.STROKE);
		int curBaseY = (bounds.y + bounds.height );
		int curRightX = ( bounds.x + bounds.width - TQUIYAxis.YAXIX_WIDTH );
		canvas.drawLine(bounds.x , curBaseY , curRightX, curBaseY, paint);
		
		uiyMainAxis.draw(canvas, paint);
	}
	
	private void drawCurves( boolean computeAll ) {
		try {
			if (mainCurve != null)
			    mainCurve.drawCurve("", canvas, paint, computeAll);
			//draw the curves
			int i = 0 ;
			// Study curves are looked up by the study's position in the list; if studyCurves is
			// shorter, the exception is logged and the remaining curves are not drawn.
			for( String str : ichartpane.getMainStudies()) {
				TQUICurve uicurve = studyCurves.get( i );
				uicurve.drawCurve( str , canvas, paint, computeAll  );
				drawLegend(str, i );
				i++ ;
			}
		} catch ( Exception x ) {
			TQMisc.debugEx("Exception at TQUIMainChart.drawCurves() " + x.getMessage());
		}
	}
	
	/**
	 * Each study owns one row at height * legIndex from the top of the canvas: the row is filled
	 * with the background color, then its captions are drawn left to right, each in its matching
	 * legend color.
	 */
	private void drawLegend( String study, int legIndex ) {
		try {
			if (legIndex >= studyCurves.size() || legIndex >= legTexts.size() || legIndex >= updateLegTexts.size())
				return;
		
		 TQUICurve curCurve = studyCurves.get( legIndex );
		 int[] colors = curCurve.getLegendColors();
		 String[] updateCaps = updateLegTexts.get(legIndex);
		
		int left= chartBounds.x;
		paint.setColor(bkColor);
		int width = bounds.width- TQUIYAxis.YAXIX_WIDTH - left ;
		int srcLeft = 0 ;
		// With SCALE 1.5 this is round(18.5) = 19; large screens at SCALE 1.0 use 16 instead.
		int fontSize = (int) Math.round( ChartPanel.SCALE * 12.0 + 0.5 );
		if (ChartPanel.S_HEIGHT> 1000 || ChartPanel.S_WIDTH > 1000) {
			if (ChartPanel.SCALE == 1.0)
				fontSize =16;
		}
		paint.setTextSize(fontSize + TQChart.FONT_ADJ);
		
		paint.setStyle(Paint.Style.FILL);
		Paint.FontMetrics fmetrics = paint.getFontMetrics();
		int height = (int)(1 + Math.ceil(fmetrics.descent - fmetrics.ascent) + 1);
		// The row also covers the axis column, so text left over from a longer caption is erased.
		Rect clipRect = new Rect(left, height * legIndex, left + width + TQUIYAxis.YAXIX_WIDTH, height * ( legIndex + 1 ));
		int y = (int) (clipRect.bottom + clipRect.top - fmetrics.bottom - fmetrics.top) / 2;
		
		canvas.drawRect(clipRect.left, clipRect.top, clipRect.right, clipRect.bottom, paint);
		int leftLength = srcLeft ;
		// Drawing stops once the next start position reaches the width; the caption that crosses
		// the width is still drawn whole, and each caption advances the position by its measured
		// width plus 2 pixels.
		for( int i=0 ; i< colors.length && i < updateCaps.length && leftLength < width; i++ ) {
		  if (updateCaps[i] == null )
			  continue;
		  	paint.setColor(colors[i]);
			canvas.drawText(updateCaps[i], leftLength, y, paint);
			leftLength += paint.measureText(updateCaps[i]) + 2  ;
		}
		
		} catch (Exception x) {
			TQMisc.debugEx("Exception at TQUIMainChart.drawLegend() " + x.getMessage());
		}
	}//drawLegend
	
	//return computed yScale
	private double computeYScale( double maxVal, double minVal ) {
		double yscale = 1D ;
		maxVal = getPreferredMax( maxVal, minVal ); 
		minVal = getPreferredMin(  maxVal,  minVal  );
			// Pixels per value unit over the rounded range; a 200-pixel chart height and a range
			// of 98 to 106 give 25.
			yscale = chartBounds.height / (maxVal - minVal  );
		return yscale ;
		
	}
	
	/**
	 * Rounds up to the next multiple of yUnit, and an exact multiple still gains one unit (106
	 * with unit 2 becomes 108). The check below only fires for negative values, where % keeps the
	 * sign: -3.5 first gives 0, which is cut back to -2.
	 */
	private double getPreferredMax( double maxVal, double minVal) {
		double max  = 0  ;
		if (yUnit != 0 )
			max =  maxVal + yUnit - (maxVal % yUnit) ;
		else
			max = maxVal;
		if( max > maxVal + yUnit )  //reset when scale
			max -= yUnit ;
				
		return max ;
	}
	
	
	/**
	 * Rounds down to a multiple of yUnit; for negative values % gives -2 for -3.5, which is
	 * corrected to -4. With yUnit 0 the result is 0.
	 */
	private double  getPreferredMin(double maxVal, double minVal) {
		double min = 0 ;
		if (yUnit != 0 )
			min =  minVal - (minVal % yUnit ) ;
		if( min > minVal) //reset when scale
			min -= yUnit ;
		return min ;
	}
	
	/**
	 * A flat range uses a tenth of the value instead, so a flat 50 gives delta 5 and unit 2. The
	 * result is 0 when delta is below 0.00002, since no step then fits twice.
	 */
	private double getPreferredUnit(double maxVal, double minVal) {
		double delta = maxVal - minVal ;
		if( delta == 0 ) 
			delta  = maxVal / 10 ;
		
		for(int i=0; i < unitlist.length; i++) {
			 if( (int)(delta / unitlist[i]) >= 2 ){
			      return unitlist[i] ;
			 }
		}
		return 0 ;
	}
	
	private double computeXScale ( int barCount ) {
		return (double)chartBounds.width/barCount;
	}

	/**
	 * A full clear fills from the pane's origin to the right edge of the chart area; a partial
	 * clear paints only the strip around the latest bar, and save and restore keep that clip from
	 * affecting later drawing.
	 */
	public void clearChart ( boolean clearAll ) {
			paint.setColor(bkColor);
			paint.setStyle(Paint.Style.FILL);
			if( clearAll )
				canvas.drawRect( bounds.x, bounds.y , chartBounds.x + chartBounds.width , bounds.y + bounds.height -1, paint);
			else {
				Rectangle rec = getLatestRect();
				
				Rect clipRect = new Rect( rec.x, rec.y, rec.x + rec.width, rec.y + rec.height  ) ;
				canvas.save( );
				canvas.clipRect(clipRect);
				canvas.drawColor( bkColor);
				canvas.restore();
			}
		
	}
	//compute last point rec
	public Rectangle getLatestRect() {
		Rectangle rec = new Rectangle(0,0,0,0);
		TQUIPoint uiPoint = mainCurve.getLatesUIPoint(  ) ;
		if(uiPoint!= null ) {
			rec = new Rectangle((int)(uiPoint.x - xScale ), chartBounds.y , (int)(xScale * 2) , bounds.height  ) ;
		} 
		return rec ;
	}
	
	/**
	 * The top rim reserves one legend row per main study, measured with the monospace font at 10 *
	 * SCALE; without a paint it falls back to 40 on large screens or 10 * SCALE, and to 0 with no
	 * studies. The chart area is then inset by the rims and the axis width, and the axis takes the
	 * right-hand column.
	 */
	public void setBounds( int x, int y, int w, int h ) {
		int height= 0 ;
		
		int mainstudies = ichartpane.getMainStudies().size();
		if (mainstudies > 0) {
			if (paint != null ) {
				paint.setTypeface(font);
				int fontSize = (int) Math.round( ChartPanel.SCALE * 10.0 + 0.5 );
				if (ChartPanel.S_HEIGHT> 1000 || ChartPanel.S_WIDTH > 1000) {
					if (ChartPanel.SCALE == 1.0)
						fontSize =16;
				}
				paint.setTextSize( fontSize );
				Paint.FontMetrics fmetrics = paint.getFontMetrics();
				height = (int)(1+ Math.ceil(fmetrics.descent - fmetrics.ascent) + 1); // ascent and descent is neg value.
		
				REST_TOPRIM = mainstudies * height ;
			} 
			else if( ChartPanel.S_HEIGHT> 1000 || ChartPanel.S_WIDTH > 1000)
				REST_TOPRIM = 40 ;
			else
				REST_TOPRIM = (int) (ChartPanel.SCALE * 10.0 );
		} else
			REST_TOPRIM = 0 ;

		bounds = new Rectangle( x, y, w, h);

		chartBounds = new Rectangle( x + REST_LEFTRIM , REST_TOPRIM + y,
				 w - TQUIYAxis.YAXIX_WIDTH  - REST_LEFTRIM - REST_RIGHTRIM, bounds.height - REST_BOTTOMRIM - REST_TOPRIM) ;
		
		Rectangle axisBound = new Rectangle( w - TQUIYAxis.YAXIX_WIDTH, y +  REST_TOPRIM, TQUIYAxis.YAXIX_WIDTH, h ) ;
		// The old axis bounds are kept before being replaced so drawAxis can erase where the axis
		// used to be.
		lastAxisRec = uiyMainAxis.getVirtualBounds(); 
		uiyMainAxis.setVirtualBounds(  axisBound );
	}

	public TQUIPoint seekUIPoint( int id ) {
		return mainCurve.getUIPoint( id ) ;
	}

public TQUICurve getUICurve() {
	  return mainCurve ;
  }
  
  @Override
  public ChartModel getChartData() {
	  return ichartpane.getChartData() ;
  }
  
  public DataMain getDataMain(){
	  return dataMain;
  }

  @Override
  public char getSpanType() {
	return ichartpane.getChartData().getSpanType();  
  }
  
  @Override
  public String getLineType() {
	  return ichartpane.getLineType();
  }

public TQUIYAxis getYAxis() {
	return uiyMainAxis;
}

@Override
public double getXScale() {
	return xScale;
}

@Override
public double getYScale() {
	return yScale;
}

@Override
public int getZeroBaseLine() {
	return 0;
}

@Override
public double getBasePrice() {
	return basePrice;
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
public double getUnit() {
	return yUnit;
}

@Override
public int getBaseLine() {
	return yBaseLine;
}

@Override
public int getCurrentRows() {
	return currentRows;
	}

@Override
public ArrayList<String> getStudyNames() {
	return ichartpane.getMainStudies(); 
}
 
}
