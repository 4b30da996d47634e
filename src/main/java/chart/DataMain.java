/*
 * Holds the chart's study settings, computes technical studies from chart bars and loads
 * pivot-point history from the data service. The constructor fills the static parameter and color
 * arrays from the "TQAndroid" SharedPreferences, so every instance and any other reader see the
 * same values. requestPivotal registers this object as a history listener; onData parses each
 * payload into TQDataPoint bars appended to points, and onDataFinish tells the chart pane.
 * computeStudies sends each study name to a computeAdd method that reads the pane's bars (or
 * points for PIVOTAL) and replaces that name's entry in studyHash with a list of lines.
 * getStudyPoints and getMHighLow then read those entries to draw and scale the chart.
 */
package chart;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;

import com.tq.TQApp;

import data.IData;
import data.IHDListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import misc.TQMisc;

import model.ChartModel;

/**
 * Acts as a listener through IHDListener, whose onData, onDataFinish and onDataCancel callbacks
 * receive the pivotal history requested in requestPivotal.
 */
public class DataMain implements IChartField, IHDListener {
	
	///////////////////////////////////////////////////
	//DEFAULT PARAMS
	///////////////////////////////////////////////////
	public static final int[] maDefaultParams = new int[] {5,10,20,30,50};
	/**
	 * Period 20 and band multiplier 2; computeStudy passes bollParams[0] as the integer window and
	 * bollParams[1] as stdDEV to computeAddBoll.
	 */
	public static final double[] bollDefaultParams = new double[] {20, 2};
	/**
	 * Read by computeAddSAR as: index 0 the first bar that gets a value, index 1 the cap on the
	 * acceleration factor, and index 2 both the starting acceleration and the step added on each
	 * new extreme.
	 */
	public static final double[] sarDefaultParams = new double[] {9,0.2,0.02};
	/**
	 * Single look-back length for computeAddPCI; it also sizes that method's two rolling arrays.
	 */
	public static final int[] pciDefaultParams = new int[] {10};
	/**
	 * Five values in the order computeAddICH reads its params array: tenkan window, kijun window,
	 * senkou B window, backward shift, forward shift.
	 */
	public static final int[] ichDefaultParams = new int[] {9,26,52,26,26};
	/**
	 * Smoothing periods for the three computeWilders lines; computeAddBWAG pairs them by index
	 * with the shifts 3, 5 and 8.
	 */
	public static final int[] bwagDefaultParams = new int[]{5,8,13};
    /**
     * Index 0 is the buy look-back k and index 1 the sold look-back l used by computeAddF1.
     */
    public static final int[] f1DefaultParams = new int[]{2,2};
	/**
	 * One value; loadParams reads "PIVOTAL_Param_0" into pivotalParam with the literal 68 as its
	 * fallback.
	 */
	public static final int[] pivotalDefaultParams = new int[]{68};
	
	///////////////////////////////////////////////
	///////////////////////////////////////////////
    public static int[] smaParams = new int[] {5,10,20,30,50};
    public static int[] wmaParams = new int[] {5,10,20,30,50};
    public static int[] emaParams = new int[] {5,10,20,30,50};    
    /**
     * Kept as double because index 1 is a fractional multiplier; computeStudy truncates index 0 to
     * int, so 20.0 becomes a 20-bar window.
     */
    public static double[] bollParams = new double[] {20,2};
    /**
     * Index 0 is read from preferences with getInt and widened to double; indices 1 and 2 are read
     * with getFloat.
     */
    public static double[] sarParams = new double[] {9,0.2,0.02};
    public static int[] pciParams = new int[] {10};    
    public static int[] bwagParam = new int[] {5,8,13};
    public static int[] pivotalParam = new int[] {68};
	public static int[] f1Param = new int[] {2,2};
	
	/**
	 * Fallback colors for SMA, WMA and EMA, one per period in maDefaultParams, applied by index in
	 * loadParams.
	 */
	public static final int[] maDefaultColors = new int[]{
			Color.RED,
			0xff006400,
			0xffff8000,
			0xff004891,
			0xff808000
	};
	
	/**
	 * Three fallback colors, the same count as the three lines computeAddBoll stores.
	 */
	public static final int[] bollDefaultColors = new int[]{
		0xff006400,
		0xffff8000,
		0xff006400,
	};
	
	/**
	 * One fallback color, matching the single line that computeAddSAR stores.
	 */
	public static final int[] sarDefaultColors = new int[]{
		0xff006400,
	};
	
	/**
	 * Two fallback colors, matching the high and low lines that computeAddPCI stores.
	 */
	public static final int[] pciDefaultColors = new int[]{
		0xff006400,
		0xffff8000,
	};
	
	/**
	 * Three fallback colors, matching the three computeWilders lines that computeAddBWAG stores.
	 */
	public static final int[] bwagDefaultColors = new int[]{
		0xff4169e1,
		0xff808000,
	    0xff8b4513,
	};
	
	/**
	 * Two fallback colors, matching the buy and sold lists that computeAddF1 stores.
	 */
	public static final int[] f1DefaultColors = new int[]{
		Color.BLUE,
	    Color.RED,
	};
	
	/**
	 * Three fallback colors applied by index to pivotalParamColors.
	 */
	public static final int[] pivotalDefaultColors = new int[]{
		Color.RED,
		Color.GREEN,
		Color.BLUE,
	};
	/**
	 * Indicate the settings of study now.
	 * And the model will invoked these settings while be computing.
	 * User can change these value.
	 * 
	 */
	public static int[] smaParamColors = new int[]{
			Color.RED,
			0xff006400,
			0xffff8000,
			0xff004891,
			0xff808000
	};
	/**
	 * Current WMA colors, overwritten in place from "WMA_Color_i" with maDefaultColors as
	 * fallback.
	 */
	public static int[] wmaParamColors = new int[]{
			Color.RED,
			0xff006400,
			0xffff8000,
			0xff004891,
			0xff808000
	};
	/**
	 * Current EMA colors, overwritten in place from "EMA_Color_i" with maDefaultColors as
	 * fallback.
	 */
	public static int[] emaParamColors = new int[]{
			Color.RED,
			0xff006400,
			0xffff8000,
			0xff004891,
			0xff808000
	};
	/**
	 * Current Bollinger colors, overwritten from "BOLL_Color_i" for each index of
	 * bollDefaultColors.
	 */
	public static int[] bollParamColors = new int[]{
		0xff006400,
		0xffff8000,
		0xff006400,
	};
	/**
	 * Current SAR color, overwritten from "SAR_Color_0".
	 */
	public static int[] sarParamColors = new int[]{
		0xff006400
	};
	/**
	 * Current PCI colors, overwritten from "PCI_Color_0" and "PCI_Color_1".
	 */
	public static int[] pciParamColors = new int[]{
		0xff006400,
		0xffff8000
	};

    /**
     * bigwave color param
     */
    public static int[] bwagParamColors = new int[]{
		0xff4169e1,
		0xff808000,
	    0xff8b4513,
    };
    /**
     * f1 study color param
     */
    public static int[] f1ParamColors = new int[]{
		Color.BLUE,
	    Color.RED,
	};

	/**
	 * Declared final, which only fixes the array reference; loadParams still overwrites its three
	 * entries from preferences.
	 */
	public static final int[] pivotalParamColors = new int[]{
		Color.RED,
		Color.GREEN,
		Color.BLUE,
	};
	
	/**
	 * Index 0 comes from "line_color_up" and index 1 from "line_color_down" in loadNormalParams.
	 */
	public static int[] lineParamColors = new int[] {
		Color.BLUE,Color.BLUE
	};
	/**
	 * Index 0 is the up color and index 1 the down color, read from "bar_color_up" and
	 * "bar_color_down".
	 */
	public static int[] barParamColors = new int[] {
		Color.BLUE,Color.RED
	};
	/**
	 * Index 0 is the up color and index 1 the down color, read from "candle_color_up" and
	 * "candle_color_down".
	 */
	public static int[] candleParamColors = new int[] {
		0xff006400,Color.RED
	};
	//////////////////////////////////////////////////
	//////////////////////////////////////////////////
		
	String studyName = "";
	
	/**
	 * Bars filled by onData from the pivotal history request; computeStudy hands them to
	 * computeAddPIVOTAL only when at least one has arrived.
	 */
	ArrayList<TQDataPoint> points = new ArrayList<TQDataPoint>();	
	
	/**
	 * Supplies the chart bars, the selection range, the span type and the latest time, and is told
	 * through onPivotalDataFinish when the history has arrived.
	 */
	IChartPane ichartpane;
	/**
	 * Used to open SharedPreferences and, in requestPivotal, cast to TQApp to reach IData; that
	 * cast requires the application context to be a TQApp.
	 */
	Context context;
	
	/**
	 * Maps a study name such as "SMA" or "BOLL" to its lines, each line a list of TQDataPoint
	 * aligned bar by bar with the input; each computeAdd method replaces its entry whole.
	 */
	HashMap<String,ArrayList<ArrayList<TQDataPoint>>> studyHash;
    
    /**
     * The value -1 means no fraction conversion; requestPivotal sets it from
     * IData.requestFraction, and parseDouble and applyFraction read it.
     */
    private int t_fraction = -1;  

	/**
	 * Creates studyHash and then loads saved settings, so constructing any instance refreshes the
	 * shared static arrays and TQChart settings from preferences.
	 */
	public DataMain(IChartPane ichartpane,Context context) {
		this.ichartpane = ichartpane;
		this.context = context;		
		studyHash = new HashMap<String,ArrayList<ArrayList<TQDataPoint>>>();
		
		loadSavedParams();
	}
	
	/**
	 * Starts loading history for symbol at the given span, with this object as the listener that
	 * receives the bars in onData and the completion in onDataFinish.
	 */
	public void requestPivotal(final String symbol,final char span){
	    IData iData = ((TQApp) context.getApplicationContext()).getIData();
        final String theDate = TQMisc.getHKTime();
        // Set before registering so that price parsing in any onData call caused by the
        // registration already uses this symbol's fraction.
        this.t_fraction = iData.requestFraction(symbol);
        // The span is passed both as the data type, which returns as datatype in onData and is
        // cast back to char there, and as the request span; the date is formatted for that span by
        // ChartModel.norm2fmt.
        iData.registerHDData(span, this, symbol, span, 3,
                ChartModel.norm2fmt(theDate, span), ChartModel.cols);
	}
    
    /**
     * Splits a space-separated payload into fields whose first byte names them, fills one bar's
     * values and flushes a bar each time the next field is a datetime. Example: slices R1 C1 R2 C2
     * give, at i = 1, a bar from R1 and C1 (1 < 2 and the next slice starts with 'R'), then after
     * the loop a second bar from R2 and C2.
     */
    @Override
    public void onData(final int datatype, final byte[] data) {
        try {

            // <OPEN> OPEN price O
            // <HIGH> High price H
            // <LOW> Low price L
            // <CLOSE> CLOSE price C
            // <VOLUME> Volume V
            // <TURNOVER> T
            // <DATETIME> R

            @SuppressWarnings("unchecked") final ArrayList<byte[]> slices = TQMisc.split(data, 0, data.length, ' ');
            // The data type carries the span character that registerHDData was given.
            final char span = (char) datatype;

            String datetime = "";

            // Minus one marks a field the record did not contain; the sentinels are restored after
            // each flushed bar.
            long volume = -1;
            long turnover = -1;
            double vopen = -1;
            double vhigh = -1;
            double vlow = -1;
            double vclose = -1;
            String chunk = "";
            byte[] chunk_byte;

            for (int i = 0; i < slices.size(); i++) {
                chunk_byte = slices.get(i);
                // A zero-length slice would throw here; the outer catch logs it and keeps any bars
                // already added.
                final char fieldID = (char) chunk_byte[0];

                chunk = new String(chunk_byte);

                if (fieldID == 'C') {
                    // The whole chunk, field letter included, goes to parseDouble, which skips the
                    // first character itself.
                    vclose = this.parseDouble(chunk);
                } else if (fieldID == 'O') {
                    vopen = this.parseDouble(chunk);
                } else if (fieldID == 'H') {
                    vhigh = this.parseDouble(chunk);
                } else if (fieldID == 'L') {
                    vlow = this.parseDouble(chunk);
                } else if (fieldID == 'V') {
                    // The field letter is removed before ChartModel.parseLong parses the volume.
                    final String vg = chunk.substring(1);
                    volume = ChartModel.parseLong(vg);
                } else if (fieldID == 'T') {
                    final String vg = chunk.substring(1);
                    turnover = ChartModel.parseLong(vg);
                } else if (fieldID == 'R') {
                    // The datetime is decoded from the raw bytes with the span, because its format
                    // depends on it.
                    datetime = ChartModel.unParseTime(chunk_byte, span, true);
                }
                // a following datetime field starts the next record
                if (i < (slices.size() - 2) && (char) slices.get(i + 1)[0] == 'R') {
                    // Fields missing from this record are still -1 in the new bar.
                    final TQDataPoint dp = new TQDataPoint(datetime, vopen, vhigh, vlow, vclose, volume, turnover, span);
                    this.points.add(dp);
                    volume = -1;
                    turnover = -1;
                    vopen = -1;
                    vhigh = -1;
                    vlow = -1;
                    vclose = -1;
                }
            }
            // The last record has no following datetime, so it is flushed here; if slices is
            // empty, one bar with an empty datetime and all values at -1 is still added.
            final TQDataPoint dp = new TQDataPoint(datetime, vopen, vhigh, vlow, vclose, volume, turnover, span);
            this.points.add(dp);
        } catch (final Exception e) {
            // The whole payload is logged; bars appended before the failure stay in points.
            TQMisc.debugEx("Exception at DataMain.onData() " + new String(data) + " Because " + e.getMessage());
        }

    }
    
    /**
     * Decodes a price field laid out as field letter, hex digits, then one scale character.
     * Example "C1F42": the last character '2' gives 10^-2, "1F4" is hex 500, so the value is 5.0.
     * The result is rounded to four decimals and then converted through applyFraction when a
     * fraction is set; a hex part that does not parse returns Double.MIN_VALUE, the smallest
     * positive double.
     */
    public double parseDouble(final String mgval) {

        double mgClose_uni = 1.0;

        // The final character picks the multiplier; uppercase letters scale up and lowercase ones
        // negate.
        switch (mgval.charAt(mgval.length() - 1)) {

            case 'M':
                mgClose_uni = 1e6;
                break;

            case 'm':
                mgClose_uni = -1e6;
                break;

            case 't':
                mgClose_uni = -1e3;
                break;

            case 'T':
                mgClose_uni = 1e3;
                break;

            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
            case '0':
                // A digit d gives 10^-d, so '3' multiplies by 0.001.
                mgClose_uni = Math.pow(10.0, 0 - (mgval.charAt(mgval.length() - 1) - 0x30));
                break;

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
                // Letters 'a' to 'j' map to 0 to 9 like the digits, with the sign negated; 'b'
                // gives -0.1.
                mgClose_uni = -1.0 * Math.pow(10.0, 0 - (mgval.charAt(mgval.length() - 1) - 'a'));
                break;

            default:
                // Any other final character leaves the factor at 1, but it is still dropped from
                // the hex part below.
                mgClose_uni = 1.0;
                break;

        }

        
        final double ret_val;
        try{
            // Drops the field letter and the scale character. A string of length 1 throws
            // StringIndexOutOfBoundsException here, which is not caught in this method and reaches
            // the handler in onData; hex values beyond int range fail as NumberFormatException.
            ret_val = Integer.parseInt(mgval.substring(1, mgval.length() - 1), 16) * mgClose_uni;
        }catch(NumberFormatException e){
            return Double.MIN_VALUE;
        }
        try{
            // keep four decimal places
            final double rounded = Math.round(ret_val * 10000.0) / 10000.0;
            if (this.t_fraction == -1) {
                return rounded;
            }
            return this.applyFraction(rounded);
        }catch(NumberFormatException ex){
            return Double.MIN_VALUE;
        }

    }
    
    /**
     * Keeps the integer part and reads the decimal digits as a count of 1/t_fraction steps.
     * Example t_fraction 32: power is 100, so 101.16 becomes 101 plus 16/32, about 101.5. Example
     * t_fraction 8: power is 10, so 3.5 becomes 3 plus 5/8 = 3.625. The digit count that power
     * assumes grows with t_fraction: one below 10, two below 100, three from 100 on.
     */
    double applyFraction(double val) {
        if (this.t_fraction == -1) {
            return val;
        }
        // the decimal digits are read as a count of 1/t_fraction units
        final double unit = 1.0 / this.t_fraction;
        int power = 1000;
        if (this.t_fraction < 10) {
            power = 10;
        } else if (this.t_fraction >= 100) {
            power = 1000;
        } else {
            power = 100;
        }

        // The int cast truncates toward zero, so for -2.5 the integer part is -2 and the remainder
        // is -0.5.
        final double floor = (int)val;
        
        final double floor_diff = val - floor;

        final double sub_floor_value = floor_diff * power;
        return floor + sub_floor_value * unit;

    }
    
    /**
     * Called once the history is complete; the pane is told so that it can act on the bars now in
     * points.
     */
    @Override
    public void onDataFinish() {
        Log.e("DataMain", "pivotal data  finish");
        this.ichartpane.onPivotalDataFinish();
    }

    /**
     * A cancelled request leaves points with whatever bars arrived before it.
     */
    @Override
    public void onDataCancel() {
    }

	/**
	 * Load the params and main color of study.
	 */
	public void loadSavedParams(){
		// Each call reads only its own study's keys, so the order of these calls does not matter.
		this.loadParams("SMA");
		this.loadParams("WMA");
		this.loadParams("EMA");
		this.loadParams("BOLL");
		this.loadParams("SAR");
		this.loadParams("PCI");
		this.loadParams("ICH");
		this.loadParams("BWAG");
		this.loadParams("F1");
		this.loadParams("PIVOTAL");
		this.loadNormalParams();
	}
	
	/**
	 * Colors of lines,bars,bgcolor and so on.
	 */
	public void loadNormalParams(){
		// Loads drawing settings from the same preferences file into this class's color arrays and
		// TQChart's static fields; the key strings must match those used when the settings were
		// saved.
		SharedPreferences sp  = context.getSharedPreferences("TQAndroid", Context.MODE_PRIVATE);
		lineParamColors[0] = sp.getInt("line_color_up", Color.BLUE);
		lineParamColors[1] = sp.getInt("line_color_down", Color.BLUE);
		barParamColors[0] = sp.getInt("bar_color_up", Color.BLUE);
		barParamColors[1] = sp.getInt("bar_color_down", Color.RED);
		candleParamColors[0] = sp.getInt("candle_color_up", 0xff006400);
		candleParamColors[1] = sp.getInt("candle_color_down", Color.RED);
		
		TQChart.backgroundColor = sp.getInt("chart_backgroud", Color.WHITE);
		TQChart.gridColor = sp.getInt("grid_color", Color.LTGRAY);
		TQChart.axisBackgroundColor = sp.getInt("axis_backgroud", Color.WHITE);
		TQChart.axisColor = sp.getInt("axis_color",Color.BLACK);
		// Falls back to 100 ticks and line width index 0 when nothing is saved.
		TQChart.MAX_TICKS = sp.getInt("max_ticks", 100);
		TQChart.LINE_WIDTH_INDEX = sp.getInt("line_width", 0);
	}
	
	/**
	 * Load all the params and colors of study at present program user has saved.
	 * 
	 */
	public void loadParams(String strategy){
		// Overwrites the named study's periods and colors from keys of the form name + "_Param_" +
		// i and name + "_Color_" + i, using the default arrays as fallbacks. Example:
		// "BOLL_Param_1" is read as a float with fallback 2.0. A name without a branch changes
		// nothing. SharedPreferences throws ClassCastException if a key was saved with a different
		// type than the getter used here.
		SharedPreferences sp  = context.getSharedPreferences("TQAndroid", Context.MODE_PRIVATE);
		// One counter serves both if-chains; the names they test never overlap, so whichever chain
		// runs starts at 0.
		int i=0;
		float value = 0;
		int colorVal = 0;
		if(strategy.equals("BOLL")){
			while(i < bollDefaultParams.length){
				value = sp.getFloat(strategy+"_Param_"+i,(float)bollDefaultParams[i]);
				bollParams[i] = value;
				i++;
			}
			i = 0;
			while(i < bollDefaultColors.length){
				colorVal = sp.getInt(strategy+"_Color_"+i,bollDefaultColors[i]);
				bollParamColors[i] = colorVal;
				i++;
			}
		}else if(strategy.equals("SAR")){
			while(i < sarDefaultParams.length){
				if(i==0){
					// Only the first SAR value is stored as an int, so the saved key must be an
					// int for this read to succeed.
					value = sp.getInt(strategy+"_Param_"+i,(int)sarDefaultParams[i]);
					sarParams[i] = value;
				}
				else{
				value = sp.getFloat(strategy+"_Param_"+i,(float)sarDefaultParams[i]);
					sarParams[i] = value;
				}
				i++;
			}
			i = 0;
			while(i < sarDefaultColors.length){
				colorVal = sp.getInt(strategy+"_Color_"+i,sarDefaultColors[i]);
				sarParamColors[i] = colorVal;
				i++;
			}
		}
		
		if(strategy.equals("SMA")){
			while(i < maDefaultParams.length){
				int p = sp.getInt(strategy+"_Param_"+i, maDefaultParams[i]);
				smaParams[i] = p;
				i++;
			}
			i = 0;
			// Loops over the live color array but indexes maDefaultColors, which holds the same
			// five entries.
			while(i < smaParamColors.length){
				int col= sp.getInt(strategy+"_Color_"+i, maDefaultColors[i]);
				smaParamColors[i] = col;
				i++;
			}
		}else if(strategy.equals("EMA")){
			while(i<maDefaultParams.length){
				int p = sp.getInt(strategy+"_Param_"+i, maDefaultParams[i]);
				emaParams[i] = p;
				i++;
			}
			i = 0;
			while(i < emaParamColors.length){
				int col = sp.getInt(strategy+"_Color_"+i, maDefaultColors[i]);
				emaParamColors[i] = col;
				i++;
			}
		}else if(strategy.equals("WMA")){
			while(i < maDefaultParams.length){
				int p = sp.getInt(strategy+"_Param_"+i, maDefaultParams[i]);
				wmaParams[i] = p;
				i++;
			}
			i = 0;
			while(i < wmaParamColors.length){
				int col = sp.getInt(strategy+"_Color_"+i, maDefaultColors[i]);
				wmaParamColors[i] = col;
				i++;
			}
		}else if(strategy.equals("PCI")){
			while(i < pciDefaultParams.length){
				int p = sp.getInt(strategy+"_Param_"+i, pciDefaultParams[i]);
				pciParams[i] = p;
				i++;
			}
			i = 0; 
			while(i< pciDefaultColors.length){
				int col = sp.getInt(strategy+"_Color_"+i, pciDefaultColors[i]);
				pciParamColors[i] = col;
				i++;
			}
		}else if(strategy.equals("BWAG")){
            while(i<bwagDefaultParams.length){
                int p = sp.getInt(strategy+"_Param_"+i, bwagDefaultParams[i]);
                bwagParam[i] = p;
                i++;
            }
            i=0;
            while(i<bwagDefaultColors.length){
                int col = sp.getInt(strategy+"_Color_"+i, bwagDefaultColors[i]);
                bwagParamColors[i] = col;
                i++;
            }
        }else if(strategy.equals("F1")){
            while(i<f1DefaultParams.length){
                int p = sp.getInt(strategy + "_Param_" + i, f1DefaultParams[i]);
                f1Param[i] = p;
                i++;
            }
            i = 0;
            while (i < f1DefaultColors.length) {
                final int col = sp.getInt(strategy + "_Color_" + i, DataMain.f1DefaultColors[i]);
                f1ParamColors[i] = col;
                i++;
            }
        }else if(strategy.equals("PIVOTAL")){
			while(i < pivotalDefaultParams.length){
				// Falls back to the literal 68, the same value as pivotalDefaultParams[0].
				int p = sp.getInt(strategy+"_Param_"+i, 68);
				pivotalParam[i]=p;
				i++;
			}
			i=0;
			while(i<pivotalDefaultColors.length){
				int col = sp.getInt(strategy+"_Color_"+i,pivotalDefaultColors[i]);
				pivotalParamColors[i]=col;
				i++;
			}
		}
	}
	
	
	
    /**
     * Get the highest and lowest values over several studies.
     * 
     * @param studies
     * @return double[] Array[0] is the highest and Array[1] is the lowest value.
     */
    public double[] getMHighLow(ArrayList<String> studies) {
        // Each study's range starts from the chart's own range, so any non-empty list yields at
        // least the price range; an empty list returns the untouched pair {-Double.MAX_VALUE,
        // Double.MAX_VALUE}.
        double[] T_maxminVal = new double[2];
        T_maxminVal[0] = -Double.MAX_VALUE;
        T_maxminVal[1] = Double.MAX_VALUE;

        for (final Iterator<String> i = studies.iterator(); i.hasNext();) {
            final String curStudy = i.next();
            double[] tMaxminVal = getOneStudyHighLow(curStudy);
            T_maxminVal[0] = Math.max(tMaxminVal[0], T_maxminVal[0]);
            T_maxminVal[1] = Math.min(tMaxminVal[1], T_maxminVal[1]);
        }
        return T_maxminVal;
    }
    
    /**
     * Get the highest and lowest values of one study, starting from the max/min values
     * of the chart data. For PIVOTAL the single level values are used, otherwise the
     * non-zero values inside the selected range.
     * 
     * @param studyid
     * @return double[] Array[0] is the highest and Array[1] is the lowest value.
     */
    private double[] getOneStudyHighLow(String studyid) {
        // The array returned by getMaxMinVal is widened in place and returned as the result.
        double[] maxMinVal = ichartpane.getChartData().getMaxMinVal();
        // Null when the study has not been computed; both branches below check for it.
        ArrayList<ArrayList<TQDataPoint>> points=getStudyPoints(studyid);
        if (studyid.equals("PIVOTAL")) {
            for(int i=0;points!=null && i<points.size();i++){
                ArrayList<TQDataPoint> list=points.get(i);
                    // Each PIVOTAL line holds a single level point, so only index 0 is read.
                    TQDataPoint dp=list.get(0);
                    maxMinVal[0]=Math.max(dp.getClose(), maxMinVal[0]);
                    maxMinVal[1]=Math.min(dp.getClose(), maxMinVal[1]);
            }
            
        } else {
            // The selection bounds are inclusive, hence the loops run to plotTo + 1, and each is
            // also capped at the line's size.
            int plotFrom = ichartpane.getChartData().getSelLeft();
            int plotTo = ichartpane.getChartData().getSelRight();

            if (points != null) {
                for (int i = 0; i < points.size(); i++) {
                    ArrayList<TQDataPoint> curval = points.get(i);
                    if (curval != null) {
                        for (int j = plotFrom; j < plotTo  +1 && j < curval.size(); j++) {
                            TQDataPoint adp = curval.get(j);
                            // Points with a close of exactly 0 are left out of the range.
                            if (adp.getClose() != 0) {
                                maxMinVal[0] = Math.max(adp.getClose(), maxMinVal[0]);
                            }
                        }
                        for (int j = plotFrom; j < plotTo + 1 && j < curval.size(); j++) {
                            TQDataPoint adp = curval.get(j);
                            if (adp.getClose() != 0) {
                                maxMinVal[1] = Math.min(adp.getClose(), maxMinVal[1]);
                            }
                        }
                    }
                }
            }
        }
        return maxMinVal;
    }
	
		
	
	/**
	 * The chart pane's bar list, the input for every study except PIVOTAL.
	 */
	public ArrayList<TQDataPoint> getOriData(){
		return ichartpane.getChartData().getDatas();
	}
	

	/**
	 * Caller invoke it and then compute the array of studys user wanted.
	 * Studys computed will be put into database of studys and invoke by other caller.
	 * @param studys
	 */
	public void computeStudies(ArrayList<String> studys) {
		// Studies are computed one after another in list order, each replacing only its own
		// studyHash entry.
		Iterator<String> it = studys.iterator();
		String study = "";
		while(it.hasNext()){
			study = it.next();
			computeStudy(study);
		}
	}

	/**
	 * 
	 * @param curStudy
	 */
	private void computeStudy(String curStudy) {
		// Null or empty names are skipped, and names without a branch below are ignored.
		if(curStudy==null || curStudy.length()==0)
			return;
		if(curStudy.equals("SMA") || curStudy.equals("WMA") || curStudy.equals("EMA")){
			if(studyHash.get(curStudy) != null){
				
				try{
					// An exception inside one moving-average family is logged here, so the
					// remaining studies in computeStudies still run.
					computeAddMA(curStudy);
				}catch(Exception ex){
					TQMisc.debugEx("Exception while TQDataMinaChart.computeAddMA" + ex.getMessage());
				}
			}else{
				try{
					computeAddMA(curStudy);
				}catch(Exception ex){
					TQMisc.debugEx("Exception while TQDataMinaChart.computeAddMA" + ex.getMessage());
				}
			}
		}
		
		else if(curStudy.equals("BOLL")){
			ArrayList<ArrayList<TQDataPoint>> boll = studyHash.get(curStudy);
			if(boll == null){
				// Bollinger bands are rebuilt from the chart bars with the current bollParams
				// whether or not an entry already exists.
				ArrayList<TQDataPoint> curval = getOriData();
				if(curval != null)
					computeAddBoll(curval, (int)bollParams[0], bollParams[1]);
			}else{
				ArrayList<TQDataPoint> curval = getOriData();
				if(curval != null)
					if(boll != null)
						computeAddBoll(curval, (int)bollParams[0], bollParams[1]);
					else
						computeAddBoll(curval, (int)bollParams[0],	bollParams[1]);
			}
		}
		
		else if(curStudy.equals("SAR")){
			// SAR, PCI, BWAG and F1 all read the chart bars and skip work when getOriData returns
			// null.
			ArrayList<TQDataPoint> curval = getOriData();
			if(curval != null)
				computeAddSAR(curval);
		}
		
		else if(curStudy.equals("PCI")){
			ArrayList<TQDataPoint> curval = getOriData();
			if(curval != null)
				computeAddPCI(curval);
		}
		
		else if(curStudy.equals("BWAG")){
			ArrayList<TQDataPoint> curval = getOriData();
			if(curval != null)
				computeAddBWAG(curval);
		}
        else if(curStudy.equals("F1")){
            final ArrayList<TQDataPoint> curval = this.getOriData();
            if(curval != null){
                this.computeAddF1(curval, DataMain.f1Param);
            }
            
        }
		else if(curStudy.equals("PIVOTAL")){
			// PIVOTAL uses the history from onData rather than the chart bars, and runs only after
			// at least one bar has arrived.
			if(this.points!=null && this.points.size()>0){
                computeAddPIVOTAL(points);
			}
		}
		
	}

	

	/**
	 * 
	 * @param curStudy
	 */
	protected void computeAddMA(String curStudy) {
		// Builds one line per non-zero period, so list positions can differ from parameter
		// positions: periods {5, 0, 20} store two lines, for 5 and 20. A period whose computation
		// throws is skipped the same way. A null chart list makes getOriData().size() throw, which
		// computeStudy catches.
		if(curStudy.equals("SMA")){
			ArrayList<ArrayList<TQDataPoint>> sma = new ArrayList<ArrayList<TQDataPoint>>();
			for(int i=0;i<DataMain.smaParams.length;i++){
				if(getOriData().size()>0 && DataMain.smaParams[i] != 0){
					try{
						sma.add(computeSMA(getOriData(), DataMain.smaParams[i]));
					}catch(Exception ex){
						TQMisc.debugEx("Exception while TQDataMinaChart.computeSMA"+DataMain.smaParams[i] + ex.getMessage());
					}
				}
			}
			studyHash.put("SMA", sma);
		}else if(curStudy.equals("WMA")){
			ArrayList<ArrayList<TQDataPoint>> wma = new ArrayList<ArrayList<TQDataPoint>>();
			for(int i=0;i<DataMain.wmaParams.length;i++){
				if(getOriData().size()>0 && DataMain.wmaParams[i] != 0){
					try{
						wma.add(computeWMA(getOriData(), DataMain.wmaParams[i]));
					}catch(Exception ex){
						TQMisc.debugEx("Exception while TQDataMinaChart.computeWMA"+DataMain.wmaParams[i] + ex.getMessage());
					}
				}
			}
			studyHash.put("WMA", wma);
		}else if(curStudy.equals("EMA")){
			ArrayList<ArrayList<TQDataPoint>> ema = new ArrayList<ArrayList<TQDataPoint>>();
			for(int i=0;i<DataMain.emaParams.length;i++){
				if(getOriData() != null && getOriData().size()>0 && DataMain.emaParams[i] !=0){
					try{
						ema.add(computeEMA(getOriData(), DataMain.emaParams[i]));
					}catch(Exception ex){
						TQMisc.debugEx("Exception while TQDataMinaChart.computeEMA"+DataMain.emaParams[i] + ex.getMessage());
					}
				}
			}
			studyHash.put("EMA", ema);
		}
		
	}

	
	/**
	 * Calculate simple move average(SMA,moving average)
	 * @param curval
	 * @param pointNUMForMA
	 * @return ArrayList<TQDataPoint> ArrayList of SMA, one point per data point
	 */
	public ArrayList<TQDataPoint> computeSMA(ArrayList<TQDataPoint> curval, int pointNUMForMA) {
		
		// Returns one point per input bar: the first n-1 are marked not worked, and each later one
		// is the running window sum divided by n. Example n = 3, closes 1, 2, 3, 4: bars 0 and 1
		// are empty, bar 2 gives 6/3 = 2.0, and bar 3 drops the 1 and adds the 4, giving 9/3 =
		// 3.0.
		ArrayList<TQDataPoint> maData = new ArrayList<TQDataPoint>();
		if(pointNUMForMA == 0){
			return maData;
		}
		
		double currentValue;
		String currentDate;
		double theLastDayAverage = 0.0;
		int currentHostLevel ;
		ArrayList<Double> arrayOfSum = new ArrayList<Double>();
		for (int i = 0; i < curval.size(); i++) {
			TQDataPoint dp = curval.get(i);
			currentValue = dp.getClose();
			currentDate = dp.getDateTime();
			currentHostLevel = dp.getID();
			
			if (i < (pointNUMForMA -1) ) {// not enough data points yet
				theLastDayAverage += currentValue;
				arrayOfSum.add(new Double(currentValue));
				TQDataPoint ave = new TQDataPoint(currentDate);
				ave.setID(currentHostLevel);
				ave.setWorked(false);
				maData.add(ave);//Add a empty obj to keep place
			} else  {
				// At the first full bar the list holds only n-1 closes, so nothing is subtracted;
				// from then on the oldest close leaves the sum before the new one enters.
				if (arrayOfSum.size()>=pointNUMForMA)
					theLastDayAverage -= arrayOfSum.get(0).doubleValue();
				theLastDayAverage += currentValue;
				TQDataPoint ave = new TQDataPoint(currentDate, theLastDayAverage / pointNUMForMA);
				ave.setID(currentHostLevel);
				
				maData.add(ave);
				
				//slide the window
				if (arrayOfSum.size()>=pointNUMForMA)
					arrayOfSum.remove(0);
				arrayOfSum.add(new Double(currentValue));

			}
		}

		return maData;
	}

	
	
	/**
	 * Calculate Weighted Moving Average(WMA)
	 * Using:weights of 1,2,3...n divided by n(n+1)/2.
	 * @param curval
	 * @param pointNUMForMA
	 * @return ArrayList<TQDataPoint> ArrayList of WMA
	 */
	private ArrayList<TQDataPoint> computeWMA(ArrayList<TQDataPoint> curval,
			int pointNUMForMA) {
		// Weights the window's closes 1 to n from oldest to newest and divides by n(n+1)/2.
		// Example n = 3, closes 1, 2, 3: (1*1 + 2*2 + 3*3) / 6 = 14/6, about 2.333. The first n-1
		// bars get points marked not worked.
		ArrayList<TQDataPoint> wmaData = new ArrayList<TQDataPoint>();
		
		//store the close price of N days
		double[] arrayOfSum = new double[pointNUMForMA];
		if(pointNUMForMA == 0){
			return wmaData;
		}
			
		double currentValue;
		String currentDate;
		double theLastDayWeightedAverage = 0.0;
		int currentHostLevel;
		for (int i = 0; i < curval.size(); i++) {
			TQDataPoint dp = curval.get(i);
			currentValue = dp.getClose();
			currentDate = dp.getDateTime();
			currentHostLevel = dp.getID();
			// The weight total is the same every pass, e.g. n = 5 gives 15.
			int sum = (1 + pointNUMForMA)*pointNUMForMA/2 ;
			if (i < (pointNUMForMA -1)) {// if data points lower than n days
				arrayOfSum[i] = currentValue;
				
				TQDataPoint ave = new TQDataPoint(currentDate);
				ave.setID(currentHostLevel);
				ave.setWorked(false);
				wmaData.add(ave);//Add a empty obj to keep place
			} else {
				try{
					// True only at i = n-1, the first full window, which fills the last slot in
					// place; later bars shift the window left by one before adding the newest
					// close.
					if(i < pointNUMForMA){
						arrayOfSum[i] = currentValue;
						theLastDayWeightedAverage = 0.0;
						for(int ii = 0;ii < pointNUMForMA;ii++){
							theLastDayWeightedAverage += arrayOfSum[ii]*(ii+1);
						}
					}
					else{
						for(int ii = 1;ii<pointNUMForMA;ii++){
							arrayOfSum[ii-1] = arrayOfSum[ii];
						}
						arrayOfSum[pointNUMForMA -1] = currentValue;
						theLastDayWeightedAverage = 0.0;
						for(int ii = 0;ii < pointNUMForMA;ii++){
							theLastDayWeightedAverage += arrayOfSum[ii]*(ii+1);
						}
					}
				}catch(Exception e){
					TQMisc.debugEx("exception :"+ e.getMessage()+"computeWMA"+pointNUMForMA);
				}
				TQDataPoint ave = new TQDataPoint(currentDate, theLastDayWeightedAverage / sum);
				ave.setID(currentHostLevel);
				wmaData.add(ave);
			}
		}
		
		return wmaData;
	}

	/**
	 * Calculate Exponential Moving Average(EMA)
	 * using 2/(N+1)
	 * @param curval
	 * @param pointNUMForMA
	 * @return ArrayList<TQDataPoint> ArrayList of EMA
	 */
	public ArrayList<TQDataPoint> computeEMA(ArrayList<TQDataPoint> curval,
			int pointNUMForMA) {
		// Seeds the average with the first close and blends each later close in with factor
		// 2/(n+1), so every bar gets a value and none is marked not worked. Example n = 3: the
		// factor is 0.5, so closes 10 and 20 give 10, then 20*0.5 + 10*0.5 = 15.
		ArrayList<TQDataPoint> emaData = new ArrayList<TQDataPoint>();
		if(pointNUMForMA <= 0){
			return emaData;
		}
			
		String currentDate;
		double currentValue;//close
		double currentEMA = 0;
		double lastEMA = 0;
		int currentHostLevel ;
		double smoothFactor = 2.0 / (pointNUMForMA + 1);

		for(int ii = 0;ii<curval.size();ii++){
			TQDataPoint dp = curval.get(ii);
			currentValue = dp.getClose();
			currentDate = dp.getDateTime();
			currentHostLevel = dp.getID();
			if(ii == 0){
				currentEMA = currentValue;
				TQDataPoint ema = new TQDataPoint(currentDate, currentValue);
				ema.setID(currentHostLevel);
				emaData.add(ema);
			}
			else{
				currentEMA = currentValue*smoothFactor + lastEMA*(1-smoothFactor);
				
				TQDataPoint ema = new TQDataPoint(currentDate, currentEMA);
				ema.setID(currentHostLevel);
				emaData.add(ema);
			}
			lastEMA = currentEMA;
		}
		
		return emaData;
	}

	
	/**
	 * Compute the Bollinger bands (upper, middle and lower line) and store them.
	 * @param curval
	 * @param pointNUMForBoll
	 * @param stdDEV
	 */
	protected void computeAddBoll(ArrayList<TQDataPoint> curval,
			int pointNUMForBoll, double stdDEV) {
		// Stores three lines under "BOLL": the SMA plus and minus stdDEV times the population
		// standard deviation of the same window (dividing by n). Example n = 3, closes 1, 2, 3:
		// mean 2, squared deviations sum to 2, std = sqrt(2/3), about 0.816, so with stdDEV 2 the
		// bands are about 3.633 and 0.367. A period of at most 0, or at least the bar count,
		// returns without storing, so any earlier entry stays.
		int length = curval.size();
		ArrayList<ArrayList<TQDataPoint>> boll = new ArrayList<ArrayList<TQDataPoint>>();
		ArrayList<ArrayList<TQDataPoint>> sma;
		ArrayList<TQDataPoint> up_sma= new ArrayList<TQDataPoint>();
		ArrayList<TQDataPoint> down_sma = new ArrayList<TQDataPoint>();
		if(pointNUMForBoll<=0 ||pointNUMForBoll>= length)
			return;

		sma = new ArrayList<ArrayList<TQDataPoint>>();
		//the middle line
		ArrayList<TQDataPoint> sma_only = computeSMA(curval, pointNUMForBoll); 
		try{
			for (int i = 0; i < length; i++){
				if(i< pointNUMForBoll -1){
					// The leading empty bars reuse the SMA's own point objects, so the three lines
					// share those instances.
					up_sma.add(sma_only.get(i));
					down_sma.add(sma_only.get(i));
					continue;
				}
				TQDataPoint dp = sma_only.get(i);//get the sma value
				double sumX2 = 0.0;
				// Covers the n bars from i+1-n through i, the same window the SMA at i averaged.
				for (int n = (i + 1) - pointNUMForBoll; n < i + 1; n++) {
					if (n < curval.size()){
						sumX2 += TQMisc.pow(curval.get(n).getClose() - dp.getClose(), 2);
						
					}

				}
				double std = Math.sqrt(sumX2 / pointNUMForBoll);
				
				TQDataPoint temp = curval.get(i);
				String currentDate = temp.getDateTime();
				int currentHostLevel = temp.getID();
				
				double upNormVal = dp.getClose() + stdDEV * std;
				double downNormVal = dp.getClose() - stdDEV * std;
				// Band values are clamped so that none falls below 0.
				if(upNormVal <= 0)
					upNormVal = 0;
				if(downNormVal <= 0)
					downNormVal = 0;
				
				TQDataPoint udp = new TQDataPoint(currentDate, upNormVal);
				TQDataPoint down = new TQDataPoint(currentDate,downNormVal);
				udp.setID(currentHostLevel);
				down.setID(currentHostLevel);
				
				up_sma.add(udp);
				down_sma.add(down);
			}
		}catch(Exception ex){
			TQMisc.debugEx("Exception while compute BollingerBands" + ex.getMessage());
			// On an exception nothing is stored and the earlier "BOLL" entry stays.
			return;
		}
		// Stored in the order upper, middle, lower.
		boll.add(up_sma);
		boll.add(sma_only);
		boll.add(down_sma);
		
		studyHash.put("BOLL", boll);
	}

	

	/**
	 * Parabolic SAR.
	 */
    private void computeAddSAR(final ArrayList<TQDataPoint> curval) {
        // Builds one Parabolic SAR line. Bars before the start index get empty points while the
        // lowest low (seeded with the first bar's low) and the highest high are tracked. At the
        // start bar a close below the first close switches to a falling trend with the SAR at that
        // high. Each later bar moves the SAR toward the extreme by the acceleration, raises the
        // acceleration on a new extreme up to the cap, and on a cross of the SAR swaps the trend,
        // puts the SAR at the old extreme and resets the acceleration.
        if (curval != null && !curval.isEmpty()) {
            double acceleration = DataMain.sarParams[2];// acceleration factor
            final int count_data = curval.size();
            final ArrayList<ArrayList<TQDataPoint>> SAR = new ArrayList<ArrayList<TQDataPoint>>();
            final ArrayList<TQDataPoint> sar_only = new ArrayList<TQDataPoint>();
            final TQDataPoint firstdp = curval.get(0);
            final double firstClose = firstdp.getClose();
            double sar = firstdp.getLow();
            // If this index is not below the bar count, no points are built, and an empty line is
            // still stored under "SAR".
            final int start = (int) DataMain.sarParams[0];// first bar with a value

            if (start < count_data) {
                int trend = 1;// 1 means rising, 2 means falling
                // Starts at 0 and is raised by each warm-up bar's high.
                double extreme = 0.0;// extreme price of the current trend
                for (int count = 0; count < count_data; count++) {
                    final TQDataPoint dp = curval.get(count);
                    final String currentdate = dp.getDateTime();
                    final int currentHostLevel = dp.getID();
                    if (count < start) {
                        final TQDataPoint sardp = new TQDataPoint(currentdate);
                        sardp.setID(currentHostLevel);
                        sar_only.add(sardp);
                        sar = Math.min(sar, dp.getLow());
                        extreme = Math.max(extreme, dp.getHigh());
                    } else if (count == start) {
                        if (dp.getClose() < firstClose) {
                            sar = extreme;
                            trend = 2;
                        }
                        final TQDataPoint sardp = new TQDataPoint(currentdate, sar);
                        sardp.setID(currentHostLevel);
                        sar_only.add(sardp);
                        if (trend == 1) {
                            extreme = Math.max(extreme, dp.getHigh());
                        } else {
                            // In a falling trend the extreme becomes the smaller of the SAR just
                            // set and this bar's low.
                            extreme = Math.min(sar, dp.getLow());
                        }
                    } else {
                        // Example: SAR 10, extreme 12 and acceleration 0.02 move the SAR to 10.04.
                        sar += (extreme - sar) * acceleration;
                        if (trend == 1) {
                            if (dp.getHigh() > extreme) {
                                // With step 0.02 and cap 0.2 the factor reaches the cap after nine
                                // new extremes.
                                acceleration = Math.min(acceleration + DataMain.sarParams[2], DataMain.sarParams[1]);
                                extreme = dp.getHigh();
                            }
                        } else if (dp.getLow() < extreme) {
                            acceleration = Math.min(acceleration + DataMain.sarParams[2], DataMain.sarParams[1]);
                            extreme = dp.getLow();
                        }
                        // trend reversal
                        if (trend == 1 && dp.getLow() < sar) {
                            final double newExtreme = dp.getLow();
                            acceleration = DataMain.sarParams[2];
                            trend = 2;
                            sar = extreme;
                            extreme = newExtreme;
                        } else if (trend == 2 && dp.getHigh() > sar) {
                            final double newExtreme = dp.getHigh();
                            acceleration = DataMain.sarParams[2];
                            trend = 1;
                            sar = extreme;
                            extreme = newExtreme;
                        }
                        final TQDataPoint sardp = new TQDataPoint(currentdate, sar);
                        sardp.setID(currentHostLevel);
                        sar_only.add(sardp);
                    }
                }
            }
            SAR.add(sar_only);
            this.studyHash.put("SAR", SAR);
        }
    }
	
    /**
     * Highest high and lowest low of the previous pciParams[0] bars.
     * @param orignal
     */
    private void computeAddPCI(final ArrayList<TQDataPoint> orignal) {
        // Stores two lines under "PCI": the highest high and the lowest low of the previous p
        // bars, not counting the current one. The first p bars get one shared point object, marked
        // not worked, in both lines. Example p = 3, highs 5, 7, 6, 8: bar 3 gets 7, and the window
        // then moves on to 7, 6, 8. Nothing is stored unless p is below the bar count.
        if (orignal != null) {
            double lowp = Double.MAX_VALUE;
            double highp = 0.0;
            final int size = orignal.size();
            final ArrayList<TQDataPoint> rsv = new ArrayList<TQDataPoint>();
            final ArrayList<TQDataPoint> stv = new ArrayList<TQDataPoint>();
            final ArrayList<ArrayList<TQDataPoint>> result = new ArrayList<ArrayList<TQDataPoint>>();
            // Rolling copies of the last p lows and highs, shifted left by one each bar from bar p
            // onward.
            final double lowerp[] = new double[DataMain.pciParams[0]];
            final double highp_array[] = new double[DataMain.pciParams[0]];

            if (DataMain.pciParams[0] < size) {
                for (int i = 0; i < size; i++) {
                    final TQDataPoint adp = orignal.get(i);
                    final String date = adp.getDateTime();
                    final int id = adp.getID();
                    if (i < DataMain.pciParams[0]) {
                        highp = Math.max(highp, adp.getHigh());
                        highp_array[i] = adp.getHigh();
                        lowp = Math.min(lowp, adp.getLow());
                        lowerp[i] = adp.getLow();

                        final TQDataPoint adp_n = new TQDataPoint(date);
                        adp_n.setID(id);
                        adp_n.setWorked(false);
                        rsv.add(adp_n);
                        stv.add(adp_n);

                    } else {
                        // At the first full bar the maxima tracked while filling are already
                        // correct, so they are used directly; later bars rescan the arrays.
                        if (i == DataMain.pciParams[0]) {
                            final TQDataPoint adp_hp = new TQDataPoint(date, highp);
                            adp_hp.setID(id);
                            rsv.add(adp_hp);

                            final TQDataPoint adp_lp = new TQDataPoint(date, lowp);
                            adp_lp.setID(id);
                            stv.add(adp_lp);

                        } else {
                            lowp = Double.MAX_VALUE;
                            highp = 0.0;
                            for (int j = 0; j < DataMain.pciParams[0]; j++) {
                                highp = Math.max(highp_array[j], highp);
                                lowp = Math.min(lowp, lowerp[j]);
                            }

                            final TQDataPoint adp_hp = new TQDataPoint(date, highp);
                            adp_hp.setID(id);
                            rsv.add(adp_hp);

                            final TQDataPoint adp_lp = new TQDataPoint(date, lowp);
                            adp_lp.setID(id);
                            stv.add(adp_lp);

                        }

                        for (int j = 1; j < DataMain.pciParams[0]; j++) {
                            lowerp[j - 1] = lowerp[j];
                            highp_array[j - 1] = highp_array[j];
                        }
                        lowerp[DataMain.pciParams[0] - 1] = adp.getLow();
                        highp_array[DataMain.pciParams[0] - 1] = adp.getHigh();

                    }
                }

                result.add(rsv);
                result.add(stv);

                this.studyHash.put("PCI", result);
            }
        }

    }
    
    /**
     * Compute tenkansen, kijunsen, chikou span, senkouspan_a and senkouspan_b
     * for a ichimoku chart.
     */
    public void computeAddICH(final ArrayList<TQDataPoint> curval, final int[] params) {
        // Builds five lines in this order: tenkan (midpoint of the high and low over tenkan bars),
        // kijun (the same over kijun bars), chikou (the close of a later bar), senkou A (mean of
        // tenkan and kijun from shifted_plus bars earlier) and senkou B (midpoint over
        // senkouspan_b bars ending shifted_plus bars earlier). Bars without enough data get points
        // marked not worked, and the result replaces the "ICH" entry.
        final int ndays = curval.size();

        final int tenkan_sen = params[0];
        final int kijun_sen = params[1];
        final int senkouspan_b = params[2];
        final int shifted_minus = params[3];
        final int shifted_plus = params[4];

        final ArrayList<ArrayList<TQDataPoint>> ich = new ArrayList<ArrayList<TQDataPoint>>();
        final ArrayList<TQDataPoint> tenkansen_p = new ArrayList<TQDataPoint>();
        final ArrayList<TQDataPoint> kijunsensen_p = new ArrayList<TQDataPoint>();
        final ArrayList<TQDataPoint> chikouspan_p = new ArrayList<TQDataPoint>();
        final ArrayList<TQDataPoint> senkouspan_a_p = new ArrayList<TQDataPoint>();
        final ArrayList<TQDataPoint> senkouspan_b_p = new ArrayList<TQDataPoint>();

        for (int i = 0; i < ndays; i++) {
            final TQDataPoint adp = curval.get(i);
            final String date = adp.getDateTime();
            final int id = adp.getID();

            if (tenkan_sen > 0) {
                // A window of n bars needs indices i+1-n through i, so the first value is at i =
                // n-1.
                if (i < tenkan_sen - 1) {
                    final TQDataPoint adp_n = new TQDataPoint(date);
                    adp_n.setID(id);
                    adp_n.setWorked(false);
                    tenkansen_p.add(adp_n);
                } else {
                    final double[] hl = getMaxInPoints(curval, i + 1 - tenkan_sen, i);
                    final double h_l = hl[0] + hl[1];
                    final TQDataPoint adp_n = new TQDataPoint(date, h_l / 2.0);
                    adp_n.setID(id);
                    tenkansen_p.add(adp_n);
                }
            }

            if (kijun_sen > 0) {
                if (i < kijun_sen - 1) {
                    final TQDataPoint adp_n = new TQDataPoint(date);
                    adp_n.setID(id);
                    adp_n.setWorked(false);
                    kijunsensen_p.add(adp_n);
                } else {
                    final double[] hl = getMaxInPoints(curval, i + 1 - kijun_sen, i);
                    final double h_l = (hl[0] + hl[1]) / 2.0;
                    final TQDataPoint adp_n = new TQDataPoint(date, h_l);
                    adp_n.setID(id);
                    kijunsensen_p.add(adp_n);
                }
            }

            if (shifted_minus > 0) {
                // the close shifted_minus - 1 bars later
                if (i < ndays - shifted_minus + 1) {
                    final int shifted = i + shifted_minus - 1;
                    if (shifted < curval.size()) {
                        final TQDataPoint _dp = curval.get(shifted);
                        final TQDataPoint adp_n = new TQDataPoint(date, _dp.getClose());
                        adp_n.setID(id);
                        chikouspan_p.add(adp_n);
                        continue;
                    }
                }
                final TQDataPoint adp_n = new TQDataPoint(date);
                adp_n.setID(id);
                adp_n.setWorked(false);
                chikouspan_p.add(adp_n);
            }
        }

        for (int i = 0; i < ndays; i++) {

            final TQDataPoint adp = curval.get(i);
            final String date = adp.getDateTime();
            final int id = adp.getID();

            // Senkou A waits until both source lines have a value at i - shifted_plus. With the
            // defaults 9, 26 and 26, bars up to 50 are empty and bar 51 reads index 25, the first
            // kijun value.
            int max_window = kijun_sen >= tenkan_sen ? kijun_sen : tenkan_sen;
            if (max_window > 0) {
                if (i < max_window + shifted_plus - 1) {
                    final TQDataPoint adp_n = new TQDataPoint(date);
                    adp_n.setID(id);
                    adp_n.setWorked(false);
                    senkouspan_a_p.add(adp_n);
                } else {
                    final int bcmpv = i - shifted_plus;
                    final TQDataPoint tenkansen_bcmpv = tenkansen_p.get(bcmpv);
                    final TQDataPoint kijunsen_bcmpv = kijunsensen_p.get(bcmpv);

                    final double avg = (tenkansen_bcmpv.getClose() + kijunsen_bcmpv.getClose()) / 2.0;
                    final TQDataPoint adp_n = new TQDataPoint(date, avg);
                    adp_n.setID(id);
                    senkouspan_a_p.add(adp_n);
                }
            }
            if (senkouspan_b > 0) {
                if (i < shifted_plus + senkouspan_b - 1) {
                    final TQDataPoint adp_n = new TQDataPoint(date);
                    adp_n.setID(id);
                    adp_n.setWorked(false);
                    senkouspan_b_p.add(adp_n);
                } else {
                    // With b = 52 and a shift of 26, the first value is at bar 77 and covers bars
                    // 0 to 51.
                    final double[] hl = getMaxInPoints(curval, i + 1 - shifted_plus - senkouspan_b, i - shifted_plus);
                    final double h_l = hl[0] + hl[1];
                    final TQDataPoint adp_n = new TQDataPoint(date, h_l / 2.0);
                    adp_n.setID(id);
                    senkouspan_b_p.add(adp_n);
                }
            }

        }

        ich.add(tenkansen_p);
        ich.add(kijunsensen_p);
        ich.add(chikouspan_p);
        ich.add(senkouspan_a_p);
        ich.add(senkouspan_b_p);

        this.studyHash.put("ICH", ich);
    }

	
	/**
	 * @param curval
	 * @param val1 first index
	 * @param val2 last index
	 * @return double[] Array[0] is the highest and Array[1] is the lowest value.
	 */
	private double[] getMaxInPoints(ArrayList<TQDataPoint> curval, int val1,int val2) {
		// Scans indices val1 through val2 inclusive, using only closes for span types 'R' and 'T'
		// and highs and lows otherwise. An index out of range is caught and ends the scan with the
		// partial result; an empty range returns {-Double.MAX_VALUE, Double.MAX_VALUE}.
		double[] lowAndHigh = {-Double.MAX_VALUE,Double.MAX_VALUE};
		if(curval != null){
			for(int i = val1;i<val2+1;i++){
				try{
					TQDataPoint _dp = curval.get(i);
					if(ichartpane.getSpanType() == 'R' || ichartpane.getSpanType() == 'T')
					{
						lowAndHigh[0] = Math.max(_dp.getClose(),lowAndHigh[0]);
						lowAndHigh[1] = Math.min(_dp.getClose(),lowAndHigh[1]);
					}
					else{
						lowAndHigh[0] = Math.max(_dp.getHigh(),lowAndHigh[0]);
						lowAndHigh[1] = Math.min(_dp.getLow(),lowAndHigh[1]);
					}
				}catch(Exception ex){
					TQMisc.debugEx("Exception while TQDataMainChart.getMaxInPoints() " + ex.getMessage());
					break;
				}
			}
		}
		
		return lowAndHigh;
	}

	
	/**
	 * @return the particular study data points(SMA,WMA...),original data using getOriData() method
	 */
	public  ArrayList<ArrayList<TQDataPoint>> getStudyPoints(String s){
		// Returns null for a study that has not been computed; the empty list is returned only for
		// a null name.
		ArrayList<ArrayList<TQDataPoint>> empty=new ArrayList<ArrayList<TQDataPoint>> ();
		if(s!=null){
		    return studyHash.get(s);
		}
		return empty;
	}

	
	/**
	 * Stores three lines under "BWAG", one computeWilders result per period from bwagParam, paired
	 * by index with shifts 3, 5 and 8; on an exception the earlier entry stays.
	 */
	private void computeAddBWAG(final ArrayList<TQDataPoint> curval) {
		try{
			final ArrayList<ArrayList<TQDataPoint>> bwag = new ArrayList<ArrayList<TQDataPoint>>();

            final int[] period = new int[3];
            period[0] = DataMain.bwagParam[0];
            period[1] = DataMain.bwagParam[1];
            period[2] = DataMain.bwagParam[2];

            final int[] paraB = { 3, 5, 8 };

            for (int j = 0; j < 3; j++) {
                bwag.add(this.computeWilders(curval, period[j], paraB[j]));
            }
            this.studyHash.put("BWAG", bwag);
		}catch(Exception ex){
			TQMisc.debugEx("Exception at computeAddBWAG() "+ex.getMessage());
		}
	}

	/**
	 * Computes floor pivot levels from one earlier bar: P = (H+L+C)/3, R1 = 2P-L, R2 = P+H-L, S1 =
	 * 2P-H, S2 = P-H+L. Example H 12, L 8, C 10: P 10, R1 12, R2 14, S1 8, S2 6. Each level is a
	 * one-point line with an empty date, stored in the order R2, R1, P, S1, S2.
	 */
	private void computeAddPIVOTAL(ArrayList<TQDataPoint> curval){
		ArrayList<ArrayList<TQDataPoint>> pivotal = new ArrayList<ArrayList<TQDataPoint>>();
		ArrayList<TQDataPoint> pivotalValue = new ArrayList<TQDataPoint>();
		ArrayList<TQDataPoint> r1value=new ArrayList<TQDataPoint>();
		ArrayList<TQDataPoint> r2value=new ArrayList<TQDataPoint>();
		ArrayList<TQDataPoint> s1value=new ArrayList<TQDataPoint>();
		ArrayList<TQDataPoint> s2value=new ArrayList<TQDataPoint>();
		
		char span=this.ichartpane.getSpanType();
		double p,r1,r2,s1,s2;
        final String latestTime = this.ichartpane.getLatestTime();
        TQDataPoint prevDataPoint = null;
        // Span types 'D', 'W' and 'O' use the last bar; the listed intraday types use the last bar
        // unless it shares its first eight characters with latestTime, and then the bar before it.
        // Any other span leaves prevDataPoint null, and nothing is stored.
        switch (span) {
            case 'D':
            case 'W':
            case 'O':
                if (curval.size() > 0) {
                    prevDataPoint = curval.get(curval.size() - 1);
                }
                break;
            case 'R':
            case 'T':
            case 'H':
            case 'M':
            case 'V':
            case 'Q':
            case 'F':
                if (curval.size() > 0) {
                    prevDataPoint = curval.get(curval.size() - 1);
                }
                // use the previous day when the last point is today
                if (latestTime.substring(0, 8).equals(prevDataPoint.datetime
                        .substring(0, 8))) {
                    if (curval.size() > 1)
                        prevDataPoint = curval.get(curval.size() - 2);
                }
                break;
        }
        if(prevDataPoint != null){
            Log.e("compute pivotal with point date ",prevDataPoint.datetime);
			p = (prevDataPoint.high+prevDataPoint.low+prevDataPoint.close)/3; 
			r1 = 2*p - prevDataPoint.low;
			r2 = p+prevDataPoint.high - prevDataPoint.low;
			s1 = 2*p - prevDataPoint.high;
			s2 = p-prevDataPoint.high+prevDataPoint.low;
			pivotalValue.add(new TQDataPoint("",p));
			r1value.add(new TQDataPoint("",r1));
			r2value.add(new TQDataPoint("",r2));
			s1value.add(new TQDataPoint("",s1));
			s2value.add(new TQDataPoint("",s2));
			pivotal.add(r2value);
			pivotal.add(r1value);
			pivotal.add(pivotalValue);
			pivotal.add(s1value);
			pivotal.add(s2value);
			this.studyHash.put("PIVOTAL",pivotal);
		}
		
	}

    /**
     * Buy signals when the close breaks the highest high of the previous k bars,
     * sold signals when it breaks the lowest low of the previous l bars.
     * @param curval
     */
    public void computeAddF1(final ArrayList<TQDataPoint> curval, final int[] F1Param) {
        // Stores a buy list and a sold list under "F1". A bar's buy point sits at its low with
        // signal 1 when its close exceeds the highest high of the previous k bars; its sold point
        // sits at its high with signal -1 when its close is below the lowest low of the previous l
        // bars. The signal variable makes buys and solds alternate, so two buys never follow each
        // other. The three branches differ only in how the shorter window warms up. Example k = 2:
        // highs 5 and 6, then a close of 7 at bar 2 gives a buy.
        final int N = curval.size();
        final int k = F1Param[0];
        final int l = F1Param[1];
        final ArrayList<TQDataPoint> buy = new ArrayList<TQDataPoint>(N);
        final ArrayList<TQDataPoint> sold = new ArrayList<TQDataPoint>(N);
        final ArrayList<Double> high = new ArrayList<Double>(N);
        final ArrayList<Double> low = new ArrayList<Double>(N);
        final boolean buy_first = k < l;
        final boolean same_period = k == l;
        final boolean sold_first = k > l;
        // If either look-back is not below the bar count, both lists stay empty but are still
        // stored.
        if (k < N && l < N) {
            //1 after a buy signal, -1 after a sold signal
            int signal = 0;
            for (int i = 0; i < N; i++) {
                final TQDataPoint dp = curval.get(i) ;
                final String date = dp.getDateTime();
                final int id = dp.getID();
                if (buy_first) {
                    if (i < k) {
                        high.add(new Double(dp.high));
                        low.add(new Double(dp.low));
                        final TQDataPoint adp_n = new TQDataPoint(date);
                        adp_n.setID(id);
                        buy.add(adp_n);
                        sold.add(adp_n);
                    } else if (i == k) {
                        int buy_signal = 0;
                        // At i == k the high list holds exactly the k earlier highs; from then on
                        // the oldest is removed before each test and the current high is added
                        // after it, so the window stays k long.
                        if (dp.close > computeMaxMin(high)[0] && signal <= 0) {
                            buy_signal = 1;
                            signal = 1;
                        }
                        //place the buy signal at the bottom
                        final TQDataPoint adp_b = new TQDataPoint(date, dp.getLow());
                        adp_b.setBSSigle(buy_signal);
                        buy.add(adp_b);
                        high.add(new Double(dp.high));
                        low.add(new Double(dp.low));
                        final TQDataPoint adp_l = new TQDataPoint(date);
                        adp_l.setID(id);
                        sold.add(adp_l);
                    } else if (i <= l) {
                        high.remove(0);
                        int buy_signal = 0;
                        if (dp.close > computeMaxMin(high)[0] && signal <= 0) {
                            buy_signal = 1;
                            signal = 1;
                        }
                        final TQDataPoint adp_b = new TQDataPoint(date, dp.low);
                        adp_b.setBSSigle(buy_signal);
                        buy.add(adp_b);
                        high.add(new Double(dp.high));

                        int sold_signal = 0;
                        if (dp.close < computeMaxMin(low)[1] && signal >= 0) {
                            sold_signal = -1;
                            signal = -1;
                        }
                        //place the sold signal at the top
                        final TQDataPoint adp_l = new TQDataPoint(date, dp.high);
                        adp_l.setBSSigle(sold_signal);
                        sold.add(adp_l);
                        low.add(new Double(dp.low));
                    } else {
                        high.remove(0);
                        int buy_signal = 0;
                        if (dp.close > computeMaxMin(high)[0] && signal <= 0) {
                            buy_signal = 1;
                            signal = 1;
                        }
                        final TQDataPoint adp_b = new TQDataPoint(date, dp.low);
                        adp_b.setBSSigle(buy_signal);
                        buy.add(adp_b);
                        high.add(new Double(dp.high));

                        low.remove(0);
                        int sold_signal = 0;
                        if (dp.close < computeMaxMin(low)[1] && signal >= 0) {
                            sold_signal = -1;
                            signal = -1;
                        }
                        final TQDataPoint adp_l = new TQDataPoint(date, dp.high);
                        adp_l.setBSSigle(sold_signal);
                        sold.add(adp_l);
                        low.add(new Double(dp.low));
                    }
                } else if (same_period) {
                    if (i < k) {
                        high.add(new Double(dp.high));
                        low.add(new Double(dp.low));
                        final TQDataPoint adp_n = new TQDataPoint(date);
                        adp_n.setID(id);
                        buy.add(adp_n);
                        sold.add(adp_n);
                    } else if (i == k) {
                        int buy_signal = 0;
                        if (dp.close > computeMaxMin(high)[0] && signal <= 0) {
                            buy_signal = 1;
                            signal = 1;
                        }
                        final TQDataPoint adp_b = new TQDataPoint(date, dp.low);
                        adp_b.setBSSigle(buy_signal);
                        buy.add(adp_b);
                        high.add(new Double(dp.high));

                        int sold_signal = 0;
                        if (dp.close < computeMaxMin(low)[1] && signal >= 0) {
                            sold_signal = -1;
                            signal = -1;
                        }
                        final TQDataPoint adp_l = new TQDataPoint(date, dp.high);
                        adp_l.setBSSigle(sold_signal);
                        sold.add(adp_l);
                        low.add(new Double(dp.low));
                    } else {
                        high.remove(0);
                        int buy_signal = 0;
                        if (dp.close > computeMaxMin(high)[0] && signal <= 0) {
                            buy_signal = 1;
                            signal = 1;
                        }
                        final TQDataPoint adp_b = new TQDataPoint(date, dp.low);
                        adp_b.setBSSigle(buy_signal);
                        buy.add(adp_b);
                        high.add(new Double(dp.high));

                        low.remove(0);
                        int sold_signal = 0;
                        if (dp.close < computeMaxMin(low)[1] && signal >= 0) {
                            sold_signal = -1;
                            signal = -1;
                        }
                        final TQDataPoint adp_l = new TQDataPoint(date, dp.high);
                        adp_l.setBSSigle(sold_signal);
                        sold.add(adp_l);
                        low.add(new Double(dp.low));
                    }
                } else if (sold_first) {
                    if (i < l) {
                        high.add(new Double(dp.high));
                        low.add(new Double(dp.low));
                        final TQDataPoint adp_n = new TQDataPoint(date);
                        adp_n.setID(id);
                        buy.add(adp_n);
                        sold.add(adp_n);
                    } else if (i == l) {
                        int sold_signal = 0;
                        if (dp.close < computeMaxMin(low)[1] && signal >= 0) {
                            sold_signal = -1;
                            signal = -1;
                        }
                        final TQDataPoint adp_l = new TQDataPoint(date, dp.high);
                        adp_l.setBSSigle(sold_signal);
                        sold.add(adp_l);
                        low.add(new Double(dp.low));
                        high.add(new Double(dp.high));
                        final TQDataPoint adp_tmp = new TQDataPoint(date);
                        adp_tmp.setID(id);
                        buy.add(adp_tmp);
                    } else if (i <= k) {
                        low.remove(0);
                        int sold_signal = 0;
                        if (dp.close < computeMaxMin(low)[1] && signal >= 0) {
                            sold_signal = -1;
                            signal = -1;
                        }
                        final TQDataPoint adp_l = new TQDataPoint(date, dp.high);
                        adp_l.setBSSigle(sold_signal);
                        sold.add(adp_l);
                        low.add(new Double(dp.low));

                        int buy_signal = 0;
                        if (dp.close > computeMaxMin(high)[0] && signal <= 0) {
                            buy_signal = 1;
                            signal = 1;
                        }
                        final TQDataPoint adp_b = new TQDataPoint(date, dp.low);
                        adp_b.setBSSigle(buy_signal);
                        buy.add(adp_b);
                        high.add(new Double(dp.high));
                    } else {
                        high.remove(0);
                        int buy_signal = 0;
                        if (dp.close > computeMaxMin(high)[0] && signal <= 0) {
                            buy_signal = 1;
                            signal = 1;
                        }
                        final TQDataPoint adp_b = new TQDataPoint(date, dp.low);
                        adp_b.setBSSigle(buy_signal);
                        buy.add(adp_b);
                        high.add(new Double(dp.high));

                        low.remove(0);
                        int sold_signal = 0;
                        if (dp.close < computeMaxMin(low)[1] && signal >= 0) {
                            sold_signal = -1;
                            signal = -1;
                        }
                        final TQDataPoint adp_l = new TQDataPoint(date, dp.high);
                        adp_l.setBSSigle(sold_signal);
                        sold.add(adp_l);
                        low.add(new Double(dp.low));
                    }
                }
            }
        }
        // The capacity argument only sizes the list; it always holds the buy and sold lists.
        final ArrayList<ArrayList<TQDataPoint>> f1_interface = new ArrayList<ArrayList<TQDataPoint>>(f1Param.length);
        f1_interface.add(buy);
        f1_interface.add(sold);
        this.studyHash.put("F1", f1_interface);
    }
    
    /**
     * Returns {max, min} of the list; an empty list returns {-Double.MAX_VALUE, Double.MAX_VALUE}.
     */
    private double[] computeMaxMin(final ArrayList<Double> tmp_l) {
        final double[] tmp_da = {-Double.MAX_VALUE, Double.MAX_VALUE};
        for(final Iterator<Double> it=tmp_l.iterator();it.hasNext();){
            final Double tmp_d = it.next();
            tmp_da[0] = Math.max(tmp_d, tmp_da[0]);
            tmp_da[1] = Math.min(tmp_d, tmp_da[1]);
        }
        return tmp_da;
    }
    

	/**
	 * Produces a Wilder-smoothed line with period m, shifted forward by n-1 bars. Example m = 5, n
	 * = 3: bars 0 and 1 are empty, bars 2 to 6 add up the median prices of bars 0 to 4 with empty
	 * points, bar 7 shows their mean, and from bar 8 on each value moves a fifth of the way toward
	 * the close of bar i-2.
	 */
	private ArrayList<TQDataPoint> computeWilders(ArrayList<TQDataPoint> curval,
			int m, int n) {
		ArrayList<TQDataPoint> list = null;
		if(curval != null){
			try{
			int l = curval.size();
			list = new ArrayList<TQDataPoint>();
			int i=0;
			// Returns an empty list when m + n is not positive.
			if((m + n)<= 0){
				return list;
			}
			
			double preWilders = 0.0d;
			while(i<l){
				TQDataPoint dp = curval.get(i);
				String date = dp.getDateTime();
				int id = dp.getID();
				
				if(i<n-1){
					TQDataPoint tdp = new TQDataPoint(date);
					tdp.setID(id);
					tdp.setWorked(false);
					list.add(tdp);
				}
				
				else if(i<n+m-1){
					//sum the median prices of the first m bars
					preWilders += getMedianPrice(curval.get(i-(n-1)));
					TQDataPoint tdp = new TQDataPoint(date);
					tdp.setID(id);
					tdp.setWorked(false);
					list.add(tdp);
				}
				
				else if(i==n+m-1){
					preWilders = preWilders / m;
					TQDataPoint tdp = new TQDataPoint(date,preWilders);
					tdp.setID(id);
					list.add(tdp);
				}
				
				else{
					preWilders = preWilders + ((curval.get(i-(n-1)).getClose() - preWilders)/ m);
					TQDataPoint tdp = new TQDataPoint(date,preWilders);
					tdp.setID(id);
					list.add(tdp);
				}
				
				i++;
			}
			}catch(Exception ex){
				// An exception returns the list filled so far rather than null.
				TQMisc.debugEx("Exception at computeWilders() "+ex.getMessage());
			}
		}
		
		return list;
	}
	

	/**
	 * The midpoint of a bar's high and low, used to seed computeWilders.
	 */
	private double getMedianPrice(TQDataPoint dp) {
		return (dp.getHigh() + dp.getLow())/2;
	}
	
}
