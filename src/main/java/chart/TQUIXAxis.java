/*
 * Lays out and paints the horizontal axis of a chart pane: it works out one pixel slot for each
 * data point in the selected range, picks date labels for small and large tick marks, and draws
 * them on an Android Canvas. After setBounds, computeAttributes must run first, because it fills
 * xScale, spaceArray and idsArray. computeMarks then reads idsArray and the UI curve's points to
 * fill the parallel location and label lists, and draw renders those lists. seekPoint maps a pixel
 * x to a slot index by bisecting spaceArray, and the date strings are cut by character position
 * according to the chart's span type.
 */
package chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Typeface;

import java.util.ArrayList;

import misc.TQMisc;

public class TQUIXAxis implements IChartField 
{
	/**
	 * Pixels per data point, set by computeAttributes; draw uses it to decide on split lines and
	 * computeMarks uses it to space labels.
	 */
	double xScale = 1.0;
	
	private Rectangle bounds ;
	private Rectangle axisBounds ; //Excluding scale area
	int bkColor = Color.WHITE, axisBack = Color.WHITE,axisFC = Color.BLACK;
	
	//Small and large marks
	ArrayList<Point> locVec_L ,locVec_S ;
	/**
	 * Each label list runs parallel to its location list: entry i of dateVec_S is drawn at
	 * locVec_S entry i, and the same holds for the large marks.
	 */
	ArrayList<String> dateVec_L, dateVec_S;
	
	Point[] gpMonth,gpYear;
	int years;
	String[] gpMonthTexts,gpYearTexts;
	Point[] textsMonthPosi,textsYearPosi;
	
	boolean isHLChanged = false;
	boolean isNeedClear = false;
	
	long lastpaintTime = 0;
	int selRegion[];
	
	/**
	 * Each Point holds a slot's left pixel in x and right pixel in y, not a coordinate pair;
	 * idsArray gives the data index for the same slot.
	 */
	Point[] spaceArray = null;
	int[] idsArray = null;
	IChartPane ichart = null;
	
	public TQUIXAxis(IChartPane ichart) 
	{
		this.ichart = ichart;
		locVec_S = new ArrayList<Point> () ;
		dateVec_S = new ArrayList<String> ();
		
		locVec_L = new ArrayList<Point> () ;
		dateVec_L = new ArrayList<String> ();	
	}

	public Point getLocation()
	{
		return new Point(bounds.x,bounds.y);	
	}
	
	public void setAxisBkColor(int axisBack)
	{
		this.axisBack = axisBack;
	}
	
	public void setAxisColor(int axisFC)
	{
		this.axisFC = axisFC;
	}
	
	public void initGrid(Canvas g, Paint paint) 
	{
		paint.setColor(axisFC);
		paint.setStyle(Style.STROKE);
		Point p1 = new Point(bounds.x,bounds.y);
		// The end x is not offset by bounds.x, so the line stops at axisBounds.width plus 6
		// pixels.
		Point p2 = new Point(axisBounds.width+1+5,bounds.y);
		g.drawLine(p1.x, p1.y, p2.x, p2.y, paint);		
	}
	
	public void draw(Canvas g, Paint paint)
	{
		try
		{	
			initGrid(g,paint);
			
			Typeface font = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
			int size = (int) (12*ChartPanel.SCALE);
			
			//If the target resolution is larger than 1000 at unit scale, set size to 16.
			if ((ChartPanel.S_HEIGHT>1000||ChartPanel.S_WIDTH>1000)&&ChartPanel.SCALE==1)
			{
				size = 16;
			}
			paint.setTextSize(size+TQChart.FONT_ADJ);
			paint.setTypeface(font);
			paint.setColor(axisFC);
			paint.setStyle(Style.FILL);
			
			//When points are wide enough, draw split lines.
			if (xScale>3)
			{	
				int posi = bounds.x;
				int i = 0;
				TQUICurve uiCurve = ichart.getUICurve();
				// Walks the UI points until a point's middle reaches the right edge less 6 pixels,
				// or the curve runs out of points.
				while(posi<bounds.width-1-5)
				{
					TQUIPoint uiPoint = uiCurve.getUIPoint(i);
					if (uiPoint==null) break;
					posi = uiPoint.getMiddle();
					g.drawLine(posi, bounds.y, posi, bounds.y, paint);
					i++;
				}
			}
			
			int i=0;
			for (i=0; i<locVec_S.size()&&i<dateVec_S.size(); i++) 
			{
				String date = dateVec_S.get(i);
				Point p = locVec_S.get(i) ;
				
				// At scales of 1.75 and above only every other small label is drawn, but every
				// tick is still drawn.
				if (ChartPanel.SCALE>=1.75)
				{
					if(i%2==0) g.drawText(date, p.x+2, p.y, paint);
				}
				else
				{
					g.drawText(date, p.x+2, p.y, paint);
				}
				// The tick runs from the top of the axis down to 10 pixels above the label's
				// baseline.
				g.drawLine(p.x, bounds.y, p.x, p.y-10, paint);
			}
			
			for (i=0; i<locVec_L.size()&&i<dateVec_L.size(); i++) 
			{
				String date = dateVec_L.get(i);
				Point p = locVec_L.get(i) ;
				
				g.drawText(date, p.x+2, p.y, paint);
				g.drawLine(p.x, bounds.y, p.x, p.y-10, paint);
			}
		}
		catch(Exception e)
		{
			TQMisc.debugEx("Exception at TQXAxis.draw() "+e.getMessage());
		}
	}
	
	public void paintBGLayer(Canvas g, Paint paint)
	{
		// Repaints at most once every 500 ms; calls inside that window draw nothing.
		if (System.currentTimeMillis()-lastpaintTime>500)
		{
			clearAxis(g,paint);
			draw(g,paint);
			lastpaintTime = System.currentTimeMillis();
		}
	}
	
	public void clearAxis(Canvas g, Paint paint) 
	{
		paint.setColor(axisBack);
		paint.setStyle(Style.FILL);
		
		if (g!=null)
			g.drawRect(bounds.x,bounds.y,bounds.x + bounds.width ,bounds.y +bounds.height,paint);
	}

	public void setBounds(int x, int y, int width, int height) 
	{
		bounds = new Rectangle(x, y, width, height);
		// The plotting width is the full width less the Y axis width and 6 more pixels, and
		// computeXScale divides it among the points.
		axisBounds = new Rectangle(x+1, y, width-TQUIYAxis.YAXIX_WIDTH-1-5, height);
	}

	public Rectangle getBounds() 
	{
		return bounds ;	
	}
	
	public Rectangle getAxisSize()
	{
		return axisBounds;
	}

	public void computeMarks(Paint paint)
	{	
		try
		{	
			ArrayList<TQDataPoint> dpVec = ichart.getChartData().getDatas();
			
			// For example, with xScale 12 the step becomes 5, because 4 × 12 = 48 is under 50 and
			// 5 × 12 = 60 is not. The break stops the loop when xScale is 0 or step passes 500.
			int step = 1; // Step between marked points, so marks are at least 50 pixels apart
			while (step * xScale < 50)
			{
				step++;
				if (xScale == 0 || step > 500) break;
			}
			String dateTime1 = "";
			
			locVec_L.clear();
			dateVec_L.clear();
			locVec_S.clear();
			dateVec_S.clear();

			FontMetrics fm = paint.getFontMetrics();
			// One text line's height plus 2 pixels; small labels sit one line below the axis top
			// and large labels two lines below it.
			int  height = (int)(Math.ceil(fm.descent - fm.ascent) + 2);
			
			int i = 0;
			int x = 0;
			int y = bounds.y;
			
			// Short Marks
			
			TQUICurve uiCurve = ichart.getUICurve();
		
			while(uiCurve!=null&&x<bounds.width-1-5)
			{
				TQUIPoint uiPoint = uiCurve.getUIPoint(i);
				if (uiPoint==null) break;
				// Needs idsArray from computeAttributes; i indexes both the curve's points and
				// idsArray.
				int index = idsArray[i];
				
				x = uiPoint.getMiddle();
				y = bounds.y+height;
				
				if (index < dpVec.size()) 
				{
					TQDataPoint dataPoint = dpVec.get(index);
					locVec_S.add(new Point(x,y));
					String dateTime = formatTime(dataPoint.getDateTime());
					dateVec_S.add(dateTime);
					
					//Set big marks
					String dateTime2 = getLargerDate(dataPoint.getDateTime());
					// The first marked point always gets a large label. Later points get one only
					// when the larger-date text changes, so daily 'D' data is labelled at each
					// change of month.
					if (i == 0)
					{
						locVec_L.add(new Point(x,y+height));
						dateVec_L.add(dateTime2); //"2001"
						dateTime1 = dateTime2;
					}
					else
					{
						if (dateTime2!=null&&!dateTime2.equals(dateTime1))
						{	
							locVec_L.add(new Point(x,y+height));
							dateVec_L.add(dateTime2); //"2001"
							dateTime1 = dateTime2;
						}
					}
				}
				i+=step;
			}
		}
		catch(Exception e)
		{
			TQMisc.debugEx("Exception at TQUIXAxis.computeMark() "+e.getMessage());
		}
	}
	
	public void computeAttributes(boolean isAdjust)
	{
		try
		{	
			ArrayList<TQDataPoint> dpVec = ichart.getChartData().getDatas();
			int left = ichart.getChartData().getSelLeft();
			int right = ichart.getChartData().getSelRight();
			// Clamps right so the count cannot exceed the data size; for example, left 10, right
			// 200 and 100 points give right 99, so n is 90.
			if (right - left >= dpVec.size()) right = dpVec.size()-1;
				
			int n = right-left+1;
			xScale = computeXScale(n);
			spaceArray = new Point[n];
			idsArray = new int[n];
			
			for (int i = 0; i < n; i++) 
			{
				try
				{
					// Slot i spans from floor(xScale*i)+1 to floor(xScale*(i+1))+1, so
					// neighbouring slots share a boundary pixel; with xScale 2.5, slot 1 is 3 to
					// 6.
					int x1 = (int)(xScale*i)+1;
					int x2 = (int)(xScale*i+xScale)+1;
					spaceArray[i] = new Point(x1,x2);
					idsArray[i] = left+i;
				}
				catch(Exception e)
				{
					TQMisc.debugEx("Exception while UI Axis compute attribute: "+e.getMessage());
					break;
				}
			}
		}
		catch(Exception e)
		{
			TQMisc.debugEx("Exception while UI Axis compute attribute: "+e.getMessage());
		}
	}
	
	protected double computeXScale(int nTotal)
	{
		return (double)axisBounds.width/nTotal;
	}
	
	/**
	 * point holds a range of slot indices (low in x, high in y), not pixels. The method returns
	 * low when xLogic is left of the first slot and high when it is past the last slot. Otherwise
	 * it tests both ends and the middle, then recurses into the upper or lower half. It returns 0
	 * when there is no point or spaceArray, or when an exception occurs.
	 */
	public int seekPoint(int xLogic,Point point)
	{
		try
		{
			if (point!=null&&spaceArray!=null)
			{
				if (xLogic<spaceArray[0].x)
				{
					return point.x;
				}
				if (xLogic>=spaceArray[spaceArray.length-1].y)
				{
					return point.y;
				}
				
				if (xLogic>=spaceArray[0].x&&xLogic<spaceArray[spaceArray.length-1].y)
				{
					Point point1 = spaceArray[point.x];
					Point point2 = spaceArray[point.y];
					Point point3 = spaceArray[point.x+(point.y-point.x)/2];
					
					if (xLogic>=point1.x&&xLogic<=point1.y)
					{
						return point.x;
					}
					else if (xLogic>=point2.x&&xLogic<=point2.y)
					{
						return point.y;
					}
					else if (xLogic>=point3.x)
					{
						if (xLogic<=point3.y)
						{
							return point.x+(point.y-point.x)/2;
						}
						else
						{
							return seekPoint(xLogic,new Point(point.x+(point.y-point.x)/2,point.y));
						}
					}
					else
					{
						return seekPoint(xLogic,new Point(point.x,point.x+(point.y-point.x)/2));
					}
				}
			}
		}
		catch(Exception e)
		{
			TQMisc.debugEx("Exception while seek point,TQUIXAxis.seekPoint"+e.getMessage());
		}
		
		return 0;
	}	
	
	public void clearChart(Canvas g,Paint paint) 
	{
		paint.setColor(axisBack);
		paint.setStyle(Style.FILL);
		
		g.drawRect(bounds.x,bounds.y,bounds.x + bounds.width ,bounds.y +bounds.height,paint);
	}
	
	public void updateLang()
	{}
	
	public String formatTime(String time)
	{
		String format = "";
		// Null or empty input gives an empty label.
		if (time==null||time.equals("")) return format;
		
		char spanType = ichart.getChartData().getSpanType();
		// R and T take characters 10–13 as two pairs joined by a colon. The V, M, Q, F and H types
		// take characters 8–11 the same way, and D, W and O use the day (6–7) and month (4–5)
		// characters.
		if (spanType=='R'||spanType=='T') {
			format = time.substring(10, 12)+":"+time.substring(12,14);
		}
		if (spanType=='V'||spanType=='M'||spanType=='Q'||spanType=='F') {
			format = time.substring(8, 10)+":"+time.substring(10,12);
		}
		else if (spanType=='H') {
			format = time.substring(8, 10)+":"+time.substring(10,12);
		}
		else if (spanType=='D') {
			format = time.substring(6, 8);
		}
		else if (spanType=='W') {
			format = time.substring(6, 8) +"/"+ getMonthStr(time.substring(4, 6));
		}
		else if (spanType=='O') {
			format = getMonthStr(time.substring(4, 6));
		}
		
		return format;
	}
	
	public static String getMonthStr(String str) {
		// parseInt drops a leading zero, so "03" becomes "3"; non-digit input throws
		// NumberFormatException.
		return Integer.parseInt(str)+"";
	}

	private String getLargerDate(String time) 
	{
		if (time==null||time.equals("")) return "";
		
		char spanType = ichart.getChartData().getSpanType();
		String format = "";
		
		if (spanType=='R'||spanType=='T') {
			format = time.substring(8, 10);
			// If the hour characters are not numeric, the label keeps the raw two characters.
			try
			{
				int nHour = Integer.parseInt(format);
				// Hour 13 becomes "1 PM"; hour 12 becomes "12 PM" and hour 0 becomes "12 AM".
				if (nHour>=12) format = (nHour==12?12:nHour-12)+" PM";
				else format = (nHour==0?12:nHour)+" AM";
			}
			catch(NumberFormatException nfe)
			{
				TQMisc.debugEx("Exception TQUIXAxis.getLagerDate() " +nfe.getMessage());
			}
		}
																			
		// Larger labels go one unit up: day/month for intraday spans, month for D, and the year
		// (characters 0–3) for W and O.
		if (spanType=='V'||spanType=='M'||spanType=='Q'||spanType=='F') {
			format = time.substring(6, 8) +"/"+ getMonthStr(time.substring(4, 6));
		}
		else if (spanType=='H') {
			format = time.substring(6, 8) +"/"+ getMonthStr(time.substring(4, 6));
		}
		else if (spanType=='D') {
			format = getMonthStr(time.substring(4, 6));
		}
		else if (spanType=='W') {
			format = time.substring(0,4);
		}
		else if (spanType=='O') {
			format = time.substring(0,4);
		}
		
		return format;
	}
	
	public Point[] getSpaceArray()
	{
		return spaceArray;
	}
	
	public int[] getIDArray()
	{
		return idsArray;
	}
	
	public double getXScale ()
	{
		return xScale;
	}
	
	public int getAvgWidth()
	{
		// Rounds xScale half up with a floor of 1; for example, 2.5 gives 3 and 0.3 gives 1.
		int ret = (int)xScale;
		if (xScale-ret>=0.5)
		{
			ret +=1;
		}
		if (ret==0) ret = 1;
		
		return ret;
	}
	
	public int getBkColor()
	{
		return bkColor;
	}
	
}
