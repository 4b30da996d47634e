/*
 * Computes and paints the vertical scale of a chart: tick marks and text labels at evenly stepped
 * values above a base line. computeAxis reads the base line, base value, scale, step and row count
 * from the IUIChart and fills parallel tick, label and span arrays. draw later reads those arrays
 * to paint them, so the bounds and axis type must be set and computeAxis run before draw. Type 1
 * formats price steps; type 2 formats study values and shortens volume-like numbers with K, M, B
 * and T suffixes. Errors are logged through TQMisc.debugEx instead of being thrown.
 */
package chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

import misc.TQMisc;

public class TQUIYAxis  implements   IChartField
{
	public static int YAXIX_WIDTH = 60;

	/**
	 * Length in pixels of each tick mark, running right from the axis line at bounds.x.
	 */
	private int xMark_Width = 2;
	
	IUIChart       iuichart;	
	/**
	 * Screen area of the axis; only x, y and height are read here.
	 */
	private Rectangle      bounds = new Rectangle();
	
	/**
	 * Any other value, including the default 0, makes computeAxis build no arrays.
	 */
	int yaxistype = 0; //1 - price graduations  2 - study chart
	
	int axisBC = Color.WHITE;
	int axisFC ; //field color of axis
	
	public NumberFormat  axisFormat;	
	
	/**
	 * Parallel arrays indexed by row: the start and end points of a tick share one y, and
	 * graduationTexts holds the label for the same row.
	 */
	Point 	[]pointsYLeft;
	Point 	[]pointsYRight;
	/**
	 * Each span packs two pixel heights into a Point: x is the y of row i-1 and y is the y of row
	 * i, so there is one span fewer than ticks.
	 */
	Point   []graduationSpans;
    String  []graduationTexts;
	
    public TQUIYAxis(IUIChart iuichart)
    {
    	this.iuichart = iuichart; 	
    }
    
	/**
	 * Draws only the vertical line at the left edge of the bounds, with no ticks.
	 */
	public void initGrid(Canvas canvas, Paint paint)
	{
		canvas.drawLine(bounds.x, bounds.y, bounds.x, bounds.y+bounds.height, paint);		
	}     
      
	public void setAxisBkColor(int axisBC)
	{
		this.axisBC = axisBC;
	}	
	
	public void setAxisColor(int axisFC)
	{
		this.axisFC = axisFC;
	}	
	
	public void computeAxis()
	{
		try{
			// Row i stands for basePrice + i*unit, and in most branches sits at pixel height
			// baseLine - i*unit*yScale, so with positive unit and yScale larger values are drawn
			// higher on screen.
			int baseLine     = iuichart.getBaseLine(); 
			double basePrice = iuichart.getBasePrice(); 
			double yScale    = iuichart.getYScale();
			double unit      = iuichart.getUnit();
	
			int row = iuichart.getCurrentRows();
			// A negative count means there is nothing to lay out, and the arrays from an earlier
			// call are kept.
			if(row  < 0)
			{
				return;
			}
			
			int yOff;
			double iPrice = basePrice;
			switch(yaxistype)
			{
			case 1:
				// The fixed ten slots cover rows 0 through 9.
				pointsYLeft  = new Point[10];
				pointsYRight = new Point[10];
				graduationSpans = new Point[9];
				
				this.graduationTexts = new String[10];
				
				try{
					axisFormat  = NumberFormat.getInstance();
					axisFormat.setGroupingUsed(false);			
					axisFormat.setMaximumFractionDigits(4);
				
					// The minimum fraction digits follow the step size, so every label shows the
					// step's precision: a unit of 0.05 gives at least two digits, and a base of 10
					// yields 10.00, 10.05, 10.10 in a locale with a dot decimal. Steps below
					// 0.0001 fall back to two digits.
					if(unit >= 1)
					{
						axisFormat.setMinimumFractionDigits(0);
					}
					else if(unit >= 0.1)
					{
						axisFormat.setMinimumFractionDigits(1);						
					}
					else if(unit >= 0.01)
					{
						axisFormat.setMinimumFractionDigits(2);
					}
					else if(unit >= 0.001)
					{
						axisFormat.setMinimumFractionDigits(3);
					}		
					else if(unit >= 0.0001)
					{
						axisFormat.setMinimumFractionDigits(4);
					}
					else
					{
						axisFormat.setMinimumFractionDigits(2);
					}
				
					for(int i = 0; i <= row; i++)				
					{
						// For example, with baseLine 200, unit 0.5 and yScale 40, row 2 sits at
						// 200 - 40 = 160.
						yOff = baseLine  - (int)(i * unit * yScale);    					
						pointsYLeft[ i] = new Point(bounds.x,                      yOff); 
						pointsYRight[i] = new Point(bounds.x + xMark_Width,        yOff);    		
						graduationTexts[i] = axisFormat.format(iPrice);
						if(i > 0)
						    graduationSpans[i-1] = new Point(pointsYLeft[i-1].y, pointsYLeft[i].y);
						iPrice += unit;
					}
				}catch(Exception e){
					TQMisc.debugEx("Exception when format yAxis graduation" + e.getMessage());			
				}
	
				break;

				
			case 2: //study chart						
				// These arrays are sized from the row count, unlike the fixed price arrays.
				pointsYLeft  = new Point[ row+1];
				pointsYRight = new Point[ row+1];
				graduationSpans = new Point[row];
				
				this.graduationTexts = new String[ row+1];
				
				// The format uses the default locale, and the Volume branch splits its text on
				// that locale's grouping separator.
				axisFormat  = NumberFormat.getInstance();
				String groupSep = String.valueOf(new DecimalFormatSymbols().getGroupingSeparator());
            	
            	// every known study recomputes the graduations from the base price
            	for(String stu : iuichart.getStudyNames())
                {
            		// Each matching study rewrites the same arrays from the base price, so when
            		// several names match, the last one in getStudyNames decides the result; names
            		// in none of the lists change nothing. axisFormat is shared as well, so
            		// fraction-digit settings from an earlier study carry into later branches.
            		iPrice = basePrice;
            		if(stu.equals("Volume") || stu.equals("Turnover"))
            		{
            			axisFormat.setGroupingUsed(true);
            			
    					try{
    						for(int i = 0; i <= row; i++)
    						{
    							// This branch divides the step by yScale, where the other branches
    							// multiply by it.
    							yOff = baseLine  - (int)(i * unit / yScale);    					
    							pointsYLeft[ i] = new Point(bounds.x,                      yOff); 
    							pointsYRight[i] = new Point(bounds.x + xMark_Width,        yOff);    		
    							
    							String txt = axisFormat.format(iPrice);
    							int dpos = txt.indexOf(groupSep);
    							// These are the digits before the first group separator, or empty
    							// when the number has no group.
    							String intPart = (dpos != -1) ? txt.substring(0,dpos) : "";
    							String dd = "";
    							int times = 0;    						
    							// count the thousand groups, keep the first digit after the leading group
    							while((dpos = txt.indexOf(groupSep)) != -1)
    							{
    								txt = txt.substring(dpos + 1);
    								
    								if(times == 0)
    								{
    									if(!txt.startsWith("0"))
    									{
    								 		// The dot is a literal character here, not the
    								 		// locale's decimal sign.
    								 		dd =  ("." + txt.substring(0,1));
    									}
    								}
    								
    								times++;
    							}

    							// With "," as the separator, "1,234,567" gives intPart "1", dd
    							// ".2" from the group "234" and two separators, so the label is
    							// "1.2M". "12,000" gives "12K", because a second group starting
    							// with 0 drops the decimal part. A number with no separator is
    							// shown as formatted.
    							if(times == 0)
    							{
    								graduationTexts[i] = txt;                   				
    							}
    							else if(times == 1)
    							{
    								// When row 1 takes a suffix, the same suffix is also added to
    								// the row 0 label so that the first two labels use the same
    								// scale.
    								if(i == 1)
    									graduationTexts[i-1] += "K";
                   				
    								graduationTexts[i] = intPart + dd +"K";
    							}
    							else if(times == 2)
    							{
    								if(i == 1)
    									graduationTexts[i-1] = graduationTexts[i-1] + "M";                   				
                   				   
    								graduationTexts[i] = intPart + dd + "M";
    							}
    							else if(times == 3)
    							{
    								if(i == 1)
    									graduationTexts[i-1] = graduationTexts[i-1] + "B";                   				
                   				   
    								graduationTexts[i] = intPart + dd + "B";
    							}
    							else
    							{
    								// Four or more separators all map to T.
    								if(i == 1)
    									graduationTexts[i-1] = graduationTexts[i-1] + "T";                   				
                   				   
    								graduationTexts[i] = intPart + dd +"T";
    							}

    							if(i > 0)
    							    graduationSpans[i-1] = new Point(pointsYLeft[i-1].y, pointsYLeft[i].y);
    							iPrice+=unit;
    						}
    					}catch(Exception e){
    						TQMisc.debugEx("Exception when format yAxis graduation" + stu + e.getMessage());			
    					}    				
            		}
            		else if(stu.equals("RSI") || stu.equals("KDL") || stu.equals("SKDL") || stu.equals("SKDL2") || stu.equals("Will") || stu.equals("DMI") || stu.equals("PSY"))
            		{
                		axisFormat.setGroupingUsed(true);
                		// With zero fraction digits these oscillator values round to whole
                		// numbers.
                		axisFormat.setMaximumFractionDigits(0); 					
                		
    					try{
    						for(int i = 0; i <= row; i++)
    						{
    							yOff = baseLine  - (int)(i * unit * yScale);    					
    							pointsYLeft[ i] = new Point(bounds.x,                      yOff); 
    							pointsYRight[i] = new Point(bounds.x + xMark_Width,        yOff);    		
                   				graduationTexts[i] = axisFormat.format(iPrice);                   			
    							if(i > 0)
    							    graduationSpans[i-1] = new Point(pointsYLeft[i-1].y, pointsYLeft[i].y);
    							iPrice+=unit;
    						}
    					}catch(Exception e){
    						TQMisc.debugEx("Exception when format yAxis graduation RSI... " + e.getMessage());			
    					}    				
            		}
            		else if(stu.equals("MACD") || stu.equals("SMI") || stu.equals("ARBR") || stu.equals("TRIX") || stu.equals("CCI") || stu.equals("HLC") || stu.equals("DMI") || stu.equals("BB") || stu.equals("BWAC") || stu.equals("BWAO") || stu.equals("BWAG") || stu.equals("ATR"))
            		{
            			axisFormat.setGroupingUsed(true);
                		// Up to four fraction digits keep small values such as MACD readings
                		// visible.
                		axisFormat.setMaximumFractionDigits(4); 					
                		
    					try{
    						for(int i = 0; i <= row; i++)
    						{
    							yOff = baseLine  - (int)(i * unit * yScale);    					
    							pointsYLeft[ i] = new Point(bounds.x,                      yOff); 
    							pointsYRight[i] = new Point(bounds.x + xMark_Width,        yOff);    		
                   				graduationTexts[i] = axisFormat.format(iPrice);                   			
    							if(i > 0)
    							    graduationSpans[i-1] = new Point(pointsYLeft[i-1].y, pointsYLeft[i].y);
    							iPrice+=unit;
    						}
    					}catch(Exception e){
    						TQMisc.debugEx("Exception when format yAxis graduation MACD... " + e.getMessage());			
    					}    				
            		}
                }	
								
            	break;		
			}
		}catch(Exception e){
			TQMisc.debugEx("Exception at TQUIOYAxis.computeYAxis() " + e.getMessage());
		}
	}		
	
    public void draw(Canvas canvas, Paint paint)
    {
    	try{
    		Typeface    type;// 字型
    		type = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);    
    	
			// The font scales with ChartPanel.SCALE. On screens over 1000 pixels in either
			// dimension with no scaling, it is raised to 16 before FONT_ADJ is added.
			int fontSize = (int)(12.0*ChartPanel.SCALE);
			if((ChartPanel.S_HEIGHT > 1000 || ChartPanel.S_WIDTH > 1000) && ChartPanel.SCALE == 1.0)
			{
				fontSize = 16;
			}
			paint.setTextSize(fontSize+TQChart.FONT_ADJ);
			paint.setTypeface(type);			
			paint.setStyle(Paint.Style.FILL);
			
			//--------------- draw y-axis
			
			Point point0  = new Point(bounds.x,                     bounds.y);
    		Point point1  = new Point(bounds.x,                     bounds.y+bounds.height);    					
    		canvas.drawLine(point0.x, point0.y, point1.x, point1.y, paint);
    		
    		//-------------- draw y-axis graduations
						
    		int row = iuichart.getCurrentRows();
			if(row  < 0)
			{
				return;
			}
			
			// true while all graduations lie on the same height
			boolean isAllFly = true;
			// If every tick shares one height, for example because unit or yScale is zero, ticks
			// and labels are skipped so they don't pile up on one spot; only the axis line is
			// drawn.
			for(int i = 0; i <= row; i++)
			{
				if(pointsYLeft[i].y != pointsYLeft[0].y)
				{
					isAllFly = false;
				}
			}
			
    		for(int i = 0; i <= row; i++)
    		{
    			if(pointsYLeft   != null && pointsYRight != null)    				    				    			
    			{
        			if(pointsYLeft[i] != null && pointsYRight[i] != null)
        			{
       					if(isAllFly == false)							
       					{   				
        				    canvas.drawLine(pointsYLeft[i].x,  pointsYLeft[i].y,  pointsYRight[i].x,  pointsYRight[i].y, paint);    				
       					}
        				
        			    if(graduationTexts[i] != null)        			    
       				    {           				    	
	    			        // The label baselines are offset from the tick: the first label sits 3
	    			        // pixels above its tick, the last price label sits lower by half the
	    			        // text height plus 10, and the rest sit 5 pixels below.
	    			        if(i == 0) //first graduation
	    			        {
		    				    if(isAllFly == false)							
		       					{   				    				    			
	    			        	  canvas.drawText( graduationTexts[i], pointsYRight[i].x + 1,  pointsYRight[i].y - 3,  paint);
		       					}
	    			        }
	    			        else if(i == row && yaxistype == 1)
	    			        {
			    				Paint.FontMetrics fm=paint.getFontMetrics();    
			    				// ceil(descent - ascent) plus 2 gives the line height; ascent is
			    				// negative, so the difference is positive.
			    				int textHeight = (int)(Math.ceil(fm.descent - fm.ascent) + 2);   	    			        						
			    				if(isAllFly == false)							
		       					{   				    				    			    			    			    			    				
	    			        	  canvas.drawText( graduationTexts[i], pointsYRight[i].x + 1,  pointsYRight[i].y + textHeight/2 + 10,  paint);
		       					}
	    			        }				    	    
	    			        else
	    			        {
		    				    if(isAllFly == false)							
		       					{   				    				    			    			    				    				    			    			    				    				    			    			    				
	    			        	  canvas.drawText( graduationTexts[i], pointsYRight[i].x + 1,  pointsYRight[i].y + 5,  paint);
		       					}
	    			        }
    			        }    			    	    			
        			}
    			}
    		}    		    		
    	}catch(Exception e){
    		TQMisc.debugEx("Exception at TQUIYAxis.draw() " + e.getMessage());
    	}
    }
    
    
    
	/**
	 * Stores the given rectangle itself, so later changes by the caller move the axis. Call this
	 * before computeAxis, since tick x positions come from bounds.x.
	 */
	public void setVirtualBounds(Rectangle bounds)
	{
		this.bounds = bounds;
	}

	public Rectangle getVirtualBounds()
	{
		return bounds;
	}
	
	/**
	 * Use 1 for price graduations or 2 for study charts, then rerun computeAxis.
	 */
	public void setYAxisType(int yaxistype)
	{
		this.yaxistype = yaxistype;
	}
}
