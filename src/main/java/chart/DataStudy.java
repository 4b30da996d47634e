/*
 * Computes indicator series from the chart pane's price points and caches each result under its
 * study name: volume and turnover averages, RSI, MACD, three stochastic variants, SMI,
 * Williams-style %R, DMI, CCI and ATR. The constructor loads each study's periods and colors from
 * shared preferences into static arrays, and every compute method reads those arrays, so a load on
 * one instance changes them for all. computeStudy fetches the pane's point list, dispatches on the
 * name to a private builder, and that builder puts a list of series into studyHash. getStudyPoints
 * and getMHighLow read that map back. Builders pad bars before their window fills with dated
 * placeholders, so output index i normally matches input bar i.
 */
package chart;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.HashMap;

import misc.TQMisc;

/**
 * Implements IChartField, from which the unqualified color constants used below, such as
 * dark_green, orange and teal, are inherited.
 */
public class DataStudy implements IChartField {

    /**
     * Built-in periods for each study, in the order the matching builder reads them. loadParams
     * uses them only as fallbacks when no preference is stored, and it reads values out of them
     * without ever writing into them.
     */
    public static final int[] volDefaultParam = {10};
    public static final int[] turnDefaultParam = {10};
    public static final int[] rsiDefaultParam = {6, 14};
    public static final int[] macdDefaultParam = {12, 26, 12};
    public static final int[] kdlDefaultParam = {9, 3};
    public static final int[] skdlDefaultParam = {9, 3, 3};
    public static final int[] skdl2DefaultParam = {9, 3, 3};
    public static final int[] smiDefaultParam = {9, 3, 3};
    public static final int[] willDefaultParam = {12};
    public static final int[] dmiDefaultParam = {14};
    public static final int[] arbrDefaultParam = {26};
    public static final int[] psyDefaultParam = {12};
    public static final int[] trixDefaultParam = {12, 9};
    public static final int[] cciDefaultParam = {14};
    public static final int[] hlcDefaultParam = {12};
    public static final int[] bwacDefaultParam = {5, 34};
    public static final int[] bwaoDefaultParam = {5, 34};
    public static final int[] atrDefaultParam = {14};

    /**
     * Live periods read by the compute methods, for example macdParam as fast EMA, slow EMA and
     * signal length, and kdlParam as window and D length. They are static, so loadParams on any
     * instance overwrites them for every DataStudy. They hold the values written here until
     * preferences are loaded.
     */
    public static int[] volParam = {10};
    public static int[] turnParam = {10};
    public static int[] rsiParam = {6, 14};
    public static int[] macdParam = {12, 26, 12};
    public static int[] kdlParam = {9, 3};
    public static int[] skdlParam = {9, 3, 3};
    public static int[] skdl2Param = {9, 3, 3};
    public static int[] smiParam = {9, 3, 3};
    public static int[] willParam = {12};
    public static int[] dmiParam = {14};
    public static int[] arbrParam = {26};
    public static int[] psyParam = {12};
    public static int[] trixParam = {12, 9};
    public static int[] cciParam = {14};
    public static int[] hlcParam = {12};
    public static int[] bwacParam = {5, 34};
    public static int[] bwaoParam = {5, 34};
    public static int[] atrParam = {14};

    /**
     * Default line colors, used as the fallback for each name_Color_index preference. The color
     * loop in loadParams runs to the length of these arrays and writes the same index of the live
     * array, so each live color array must be at least as long as its default.
     */
    public static final int[] volDefaultColors = {
            dark_green, Color.RED, orange
    };

    public static final int[] turnDefaultColors = {
            dark_green, Color.RED, orange
    };

    public static final int[] rsiDefaultColors = {
            teal, olive
    };

    public static final int[] macdDefaultColors = {
            orange, darkcyan, darkblue
    };

    public static final int[] kdlDefaultColors = {
            Color.RED, Color.BLUE
    };

    public static final int[] skdlDefaultColors = {
            saddlebrown, darkblue
    };

    public static final int[] skdl2DefaultColors = {
            steelblue, -3308225
    };

    public static final int[] smiDefaultColors = {
            dark_green
    };

    public static final int[] cciDefaultColors = {
            dark_green
    };

    public static final int[] willDefaultColors = {
            darkcyan
    };

    public static final int[] psyDefaultColors = {
            darkcyan
    };

    public static final int[] trixDefaultColors = {
            darkcyan
    };

    public static final int[] arbrDefaultColors = {
            steelblue, -3308225
    };

    public static final int[] dmiDefaultColors = {
            Color.BLUE, dark_green, darkkhaki
    };

    public static final int[] atrDefaultColors = {
            dark_green
    };

    /**
     * Live colors, overwritten element by element from preferences or from the defaults when the
     * constructor runs loadParams. With nothing stored, volume takes the defaults' order, so index
     * 0 becomes dark_green and index 1 Color.RED, the reverse of the initial values written here.
     */
    public static int[] volParamColors = {
            Color.RED, dark_green, orange
    };

    public static int[] turnParamColors = {
            Color.RED, dark_green, orange
    };

    public static int[] rsiParamColors = {
            teal, olive
    };

    public static int[] macdParamColors = {
            orange, darkcyan, darkblue
    };

    public static int[] kdlParamColors = {
            Color.RED, Color.BLUE
    };

    public static int[] skdlParamColors = {
            saddlebrown, darkblue
    };

    public static int[] skdl2ParamColors = {
            steelblue, -3308225
    };

    public static int[] smiParamColors = {
            dark_green
    };

    public static int[] cciParamColors = {
            dark_green
    };

    public static int[] willParamColors = {
            darkcyan
    };

    public static int[] psyParamColors = {
            darkcyan
    };

    public static int[] trixParamColors = {
            darkcyan
    };

    public static int[] arbrParamColors = {
            steelblue, -3308225
    };

    public static int[] dmiParamColors = {
            Color.BLUE, dark_green, darkkhaki
    };

    public static int[] atrParamColors = {
            dark_green
    };

    /**
     * Source of the raw price list (getChartData().getDatas()), of the selected index range, and
     * of the DataMain whose SMA and EMA helpers are used by MACD, SMI and CCI.
     */
    IChartPane ichartpane;

    // computed study series, keyed by study name
    HashMap<String, ArrayList<ArrayList<TQDataPoint>>> studyHash;

    String studyName = "";

    /**
     * Needed by loadParams to open the preferences, so it must be non-null by the time the
     * constructor calls loadSavedParams.
     */
    Context context;

    /**
     * Pane and context are assigned before the cache is built and preferences are loaded, because
     * loadParams dereferences context. The cache starts empty, so getStudyPoints returns null for
     * a study until computeStudy has run for it.
     */
    public DataStudy(IChartPane ichartpane, Context context) {
        this.ichartpane = ichartpane;
        this.context = context;
        studyHash = new HashMap<String, ArrayList<ArrayList<TQDataPoint>>>();
        loadSavedParams();
    }

    /**
     * Refreshes the static periods and colors for twelve studies. The other parameter arrays, such
     * as arbrParam or trixParam, are not read from preferences here and keep their initial values.
     * After preferences change, rerun this and then recompute the studies so the new values take
     * effect.
     */
    public void loadSavedParams() {
        loadParams("Volume");
        loadParams("Turnover");
        loadParams("RSI");
        loadParams("MACD");
        loadParams("KDL");
        loadParams("SKDL");
        loadParams("SKDL2");
        loadParams("SMI");
        loadParams("Will");
        loadParams("DMI");
        loadParams("CCI");
        loadParams("ATR");
    }


    /**
     * Copies one study's stored periods and colors into the static arrays key by key, using the
     * default for any key that is absent. A name that matches no branch changes nothing.
     */
    public void loadParams(String study) {

        // Every study shares the single private "TQAndroid" preferences file. Keys take the form
        // name_Param_index and name_Color_index, for example "RSI_Param_1" for the second RSI
        // period.
        SharedPreferences sharedPrefs =
                context.getSharedPreferences("TQAndroid", Context.MODE_PRIVATE);


        if (study.equals("Volume")) {

            int i = 0;
            // Volume keeps a single period, but its key index is offset by two. So volParam[0]
            // comes from "Volume_Param_2", while the colors still start at "Volume_Color_0".
            for (i = 0; i < 1; i ++) {
                int defVollParam = volDefaultParam[i];
                int vol_i = sharedPrefs.getInt(study + "_" + "Param" + "_" + (i + 2), defVollParam);
                volParam[i] = vol_i;
            }

            // Reads as many colors as the default array holds, so volume reads "Volume_Color_0"
            // through "Volume_Color_2" into the live array at the same positions.
            for (i = 0; i < volDefaultColors.length; i ++) {
                int defVolColor = volDefaultColors[i];
                int color_i = sharedPrefs.getInt(study+"_"+"Color" + "_"+i, defVolColor);
                volParamColors[i] = color_i;
            }
        } else
        if (study.equals("Turnover")) {

            int i = 0;
            for (i = 0; i < 1; i ++) {
                int defTurnParam = turnDefaultParam[i];
                int turn_i = sharedPrefs.getInt(study + "_" + "Param" + "_" + (i + 2), defTurnParam);
                turnParam[i] = turn_i;
            }

            for (i = 0; i < turnDefaultColors.length; i++) {
                int defTurnColor = turnDefaultColors[i];
                int color_i = sharedPrefs.getInt(study+"_"+"Color" + "_"+i, defTurnColor);
                turnParamColors[i] = color_i;
            }
        }

        // Starts a second if-chain, independent of the volume and turnover chain above. Since
        // every tested name is distinct, at most one branch across both chains runs per call.
        if (study.equals("RSI")) {

            int i = 0;
            // Loads as many periods as the default array holds, so RSI fills rsiParam[0] and
            // rsiParam[1]. A stored preference with a higher index is never read.
            for (i = 0; i < rsiDefaultParam.length; i ++) {
                int defRSIParam = rsiDefaultParam[i];
                int rsi_i = sharedPrefs.getInt(study + "_" + "Param" + "_" + i, defRSIParam);
                rsiParam[i] = rsi_i;
            }

            for (i = 0; i < rsiDefaultColors.length; i ++) {
                int defRSIColor = rsiDefaultColors[i];
                int color_i = sharedPrefs.getInt(study+"_"+"Color" + "_"+i, defRSIColor);
                rsiParamColors[i] = color_i;
            }

        } else
        if (study.equals("MACD")) {

            int i = 0;
            for (i = 0; i < macdDefaultParam.length; i ++) {
                int defMacdParam = macdDefaultParam[i];
                int macd_i = sharedPrefs.getInt(study + "_" + "Param" + "_" + i, defMacdParam);
                macdParam[i] = macd_i;
            }

            for (i = 0; i < macdDefaultColors.length; i ++) {
                int defMacdColor = macdDefaultColors[i];
                int mcolor_i = sharedPrefs.getInt(study+"_"+"Color" + "_"+i, defMacdColor);
                macdParamColors[i] = mcolor_i;
            }
        } else if (study.equals("KDL")) {

            int i = 0;
            for (i = 0; i < kdlDefaultParam.length; i ++) {
                int defKdlParam = kdlDefaultParam[i];
                int kdl_i = sharedPrefs.getInt(study + "_" + "Param" + "_" + i, defKdlParam);
                kdlParam[i] = kdl_i;
            }

            for (i = 0; i < kdlDefaultColors.length; i ++) {
                int defKDLColor = kdlDefaultColors[i];
                int kcolor_i = sharedPrefs.getInt(study+"_"+"Color" + "_"+i, defKDLColor);
                kdlParamColors[i] = kcolor_i;
            }

        } else if (study.equals("SKDL")) {

            int i = 0;
            for (i = 0; i < skdlDefaultParam.length; i ++) {
                int defSkdlParam = skdlDefaultParam[i];
                int skdl_i = sharedPrefs.getInt(study + "_" + "Param" + "_" + i, defSkdlParam);
                skdlParam[i] = skdl_i;
            }

            for (i = 0; i < skdlDefaultColors.length; i ++) {
                int defSKDLColor = skdlDefaultColors[i];
                int skcolor_i = sharedPrefs.getInt(study+"_"+"Color" + "_"+i, defSKDLColor);
                skdlParamColors[i] = skcolor_i;
            }

        } else if (study.equals("SKDL2")) {

            int i = 0;
            for (i = 0; i < skdl2DefaultParam.length; i ++) {
                int defSkdlParam = skdl2DefaultParam[i];
                int skdl_i = sharedPrefs.getInt(study + "_" + "Param" + "_" + i, defSkdlParam);
                skdl2Param[i] = skdl_i;
            }

            for (i = 0; i < skdl2DefaultColors.length; i ++) {
                int defSKDLColor = skdl2DefaultColors[i];
                int skcolor_i = sharedPrefs.getInt(study+"_"+"Color" + "_"+i, defSKDLColor);
                skdl2ParamColors[i] = skcolor_i;
            }

        } else
        if (study.equals("SMI")) {

            int i = 0;
            for (i = 0; i < smiDefaultParam.length; i ++) {
                int defSMIParam = smiDefaultParam[i];
                int smi_i = sharedPrefs.getInt(study + "_" + "Param" + "_" + i, defSMIParam);
                smiParam[i] = smi_i;
            }

            for (i = 0; i < smiDefaultColors.length; i ++) {
                int defSMIColor = smiDefaultColors[i];
                int smicolor_i = sharedPrefs.getInt(study+"_"+"Color" + "_"+i, defSMIColor);
                smiParamColors[i] = smicolor_i;
            }

        } else
        if (study.equals("Will")) {

            int i = 0;
            for (i = 0; i < willDefaultParam.length; i ++) {
                int defWillParam = willDefaultParam[i];
                int will_i = sharedPrefs.getInt(study + "_" + "Param" + "_" + i, defWillParam);
                willParam[i] = will_i;
            }

            for (i = 0; i < willDefaultColors.length; i ++) {
                int defWillColor = willDefaultColors[i];
                int color_i = sharedPrefs.getInt(study+"_"+"Color" + "_"+i, defWillColor);
                willParamColors[i] = color_i;
            }

        } else
        if (study.equals("DMI")) {

            int i = 0;
            for (i = 0; i < dmiDefaultParam.length; i ++) {
                int defDMIParam = dmiDefaultParam[i];
                int dmi_i = sharedPrefs.getInt(study + "_" + "Param" + "_" + i, defDMIParam);
                dmiParam[i] = dmi_i;
            }

            for (i = 0; i < dmiDefaultColors.length; i ++) {
                int defDMIColor = dmiDefaultColors[i];
                int dmicolor_i = sharedPrefs.getInt(study+"_"+"Color" + "_"+i, defDMIColor);
                dmiParamColors[i] = dmicolor_i;
            }

        } else
        if (study.equals("CCI")) {

            int i = 0;
            for (i = 0; i < cciDefaultParam.length; i ++) {
                int defCCIParam = cciDefaultParam[i];
                int cci_i = sharedPrefs.getInt(study + "_" + "Param" + "_" + i, defCCIParam);
                cciParam[i] = cci_i;
            }

            for (i = 0; i < cciDefaultColors.length; i ++) {
                int defCCIColor = cciDefaultColors[i];
                int ccicolor_i = sharedPrefs.getInt(study+"_"+"Color" + "_"+i, defCCIColor);
                cciParamColors[i] = ccicolor_i;
            }

        } else
        if (study.equals("ATR")) {

            int i = 0;
            for (i = 0; i < atrDefaultParam.length; i ++) {
                int defATRParam = atrDefaultParam[i];
                int atr_i = sharedPrefs.getInt(study + "_" + "Param" + "_" + i, defATRParam);
                atrParam[i] = atr_i;
            }

            for (i = 0; i < atrDefaultColors.length; i ++) {
                int defATRColor = atrDefaultColors[i];
                int atrcolor_i = sharedPrefs.getInt(study+"_"+"Color" + "_"+i, defATRColor);
                atrParamColors[i] = atrcolor_i;
            }

        }
    }


    // get the original data
    public ArrayList<TQDataPoint> getOriData() {
        // Volume and turnover store whatever list this returns directly as their first series,
        // while the other builders only read from it.
        return ichartpane.getChartData().getDatas();
    }

    // get the highest and lowest value of one study within the selected range
    public double[] getMHighLow(String study) {
        // 0 is the highest, 1 is the lowest
        double high = -Double.MAX_VALUE;
        double low = Double.MAX_VALUE;
        // highlow starts as {-Double.MAX_VALUE, Double.MAX_VALUE}. If the study is missing or
        // every value in the range is zero, these starting values come back unchanged, so the
        // caller sees a high below the low.
        double[] highlow = new double[] {high, low};

        // This is null when the study has not been computed. A null or empty name yields an empty
        // list, and the loops then do nothing.
        ArrayList<ArrayList<TQDataPoint>> datas = getStudyPoints(study);
        int start = ichartpane.getChartData().getSelLeft();
        // end is one past the selected right index, so the selection is inclusive at both ends.
        // Each series is bounds-checked by index, because a series may be shorter than the
        // selection.
        int end = ichartpane.getChartData().getSelRight() + 1;

        if(datas != null) {
            for(int k = 0; k < datas.size(); k++) {
                ArrayList<TQDataPoint> study_k = datas.get(k);

                if(study_k != null) {
                    for(int i = start; i < end; i++) {
                        if(i < study_k.size()) {
                            TQDataPoint tdp_i = study_k.get(i);
                            // Points whose value is exactly zero are skipped. Example: values 5, 0
                            // and 9 in the range give high 9 and low 5, taken across all series of
                            // the study together.
                            if(tdp_i.getClose() != 0) {
                                high = Math.max(tdp_i.getClose(), highlow[0]);
                                low = Math.min(tdp_i.getClose(), highlow[1]);
                                highlow[0] = high;
                                highlow[1] = low;
                            }
                        }
                    }
                }
            }
        }
        return highlow;

    }

    public long[] getMTurnover(boolean timeShare) {
        // Turnover extremes come straight from the chart data rather than from the cached study
        // series. The layout of the returned array is the one getMaxMinTover defines.
        return ichartpane.getChartData().getMaxMinTover();
    }

    public long[] getMVolume(boolean timeShare) {
        // Volume extremes likewise come from the chart data's own max/min, not from the cached
        // volume average.
        return ichartpane.getChartData().getMaxMinVol();
    }

    // compute the study data and reset the hashmap object with the new study
    public void computeStudy(String study) {
        // Null or empty names are ignored. A name with no matching branch below also returns
        // without touching the cache.
        if (study == null || study.length() == 0) {
            return;
        }

        // Fetched once for the branches that need it. Volume and turnover fetch the list again
        // themselves, and their calls are wrapped so that any exception is only logged through
        // TQMisc.debugEx.
        ArrayList<TQDataPoint> oriData = getOriData();

        if (study.equals("Volume")) {
            try {
                computeAddVol();
            } catch (Exception e) {
                TQMisc.debugEx("Exception while DataStudy.computeAddVol" + e.getMessage());
            }
        } else if (study.equals("Turnover")) {
            try {
                computeAddTurn();
            } catch (Exception e) {
                TQMisc.debugEx("Exception while DataStudy.computeAddTurn" + e.getMessage());
            }
        } else if (study.equals("RSI")) {
            // RSI reuses the list already in the cache when there is one, so the same object stays
            // registered under "RSI".
            ArrayList<ArrayList<TQDataPoint>> RSI_array =
                    studyHash.get("RSI");

            if (RSI_array != null) {
                // This list is the cached object, so clearing it empties the stored RSI entry at
                // once. If oriData is null below, the entry is left empty rather than refilled.
                RSI_array.clear();

            } else {
                RSI_array = new ArrayList<ArrayList<TQDataPoint>>();
            }

            if (oriData != null) {

                // Only periods greater than 1 and smaller than the bar count are computed, and
                // skipped periods leave no gap. So RSI_array index k need not match rsiParam index
                // k. Example: rsiParam {1, 14} yields a single series, for period 14, at index 0.
                for (int i = 0; i < rsiParam.length; i++) {
                    if (rsiParam[i] > 1 && rsiParam[i] < oriData.size()) {
                        ArrayList<TQDataPoint> RSI_i = computeAddRSI(oriData, rsiParam[i]);
                        RSI_array.add(RSI_i);
                    }
                }
                studyHash.put("RSI", RSI_array);
            }
        } else if (study.equals("KDL")) {

            // Each remaining builder runs only with a non-null list and stores its result under
            // the same key as the name tested here.
            if(oriData != null) {
                computeAddKDL(oriData);
            }
        } else if (study.equals("SKDL")) {

            if(oriData != null) {
                computeAddSKDL(oriData);
            }
        } else if (study.equals("SKDL2")) {

            if(oriData != null) {
                computeAddSKDL2(oriData);
            }
        } else if (study.equals("SMI")) {

            if(oriData != null) {
                computeAddSMI(oriData);
            }
        } else if (study.equals("MACD")) {

            if(oriData != null) {
                computeAddMACD(oriData);
            }
        } else if (study.equals("Will")) {
            if(oriData != null) {
                computeAddWILL(oriData);
            }
        } else if (study.equals("DMI")) {
            if(oriData != null) {
                computeAddDMI(oriData);
            }
        } else if (study.equals("CCI")) {
            if(oriData != null) {
                computeAddCCI(oriData);
            }
        } else if (study.equals("ATR")) {
            if(oriData != null) {
                computeAddATR(oriData);
            }
        }
    }

    private void computeAddVol() {
        ArrayList<TQDataPoint> dstudy = getOriData();
        if (dstudy != null) {
            // Builds a pair: the raw points, then a simple moving average of volume over
            // volParam[0]. With an empty point list it stores an empty outer list, so a reader
            // must check its size before taking index 1.
            ArrayList<ArrayList<TQDataPoint>> vol_array = new ArrayList<ArrayList<TQDataPoint>>();
            if (dstudy.size() > 0) {

                // Adding the list stores a reference to it, so series 0 is the very list returned
                // by getOriData.
                vol_array.add(dstudy);
                ArrayList<TQDataPoint> vol_sma = computeVolSMA(dstudy, volParam[0]);
                vol_array.add(vol_sma);
            }
            studyHash.put("Volume", vol_array);
        }
    }

    private void computeAddTurn() {
        ArrayList<TQDataPoint> dstudy = getOriData();
        if (dstudy != null) {
            ArrayList<ArrayList<TQDataPoint>> turn_array = new ArrayList<ArrayList<TQDataPoint>>();
            if (dstudy.size() > 0) {

                turn_array.add(dstudy);
                ArrayList<TQDataPoint> turn_sma = computeTurnSMA(dstudy, turnParam[0]);
                turn_array.add(turn_sma);
            }
            studyHash.put("Turnover", turn_array);
        }
    }

    /**
     * Averages getVolume over period bars using a running sum plus a queue arlV of recent values.
     * The first period - 1 outputs are dated placeholders carrying the source ID, and a period of
     * 0 returns an empty list. Example with period 3 and volumes 10, 20, 30, 40: placeholder,
     * placeholder, then 60 / 3 = 20; next 10 leaves the sum and 40 enters, giving 90 / 3 = 30.
     */
    private ArrayList<TQDataPoint> computeVolSMA(ArrayList<TQDataPoint> alVol, int period) {
        ArrayList<TQDataPoint> arlVSMA = new ArrayList<TQDataPoint>();
        if (period == 0)
            return arlVSMA;

        ArrayList<Long> arlV = new ArrayList<Long>();
        long sum = 0;
        for (int i = 0; i < alVol.size(); i++) {
            TQDataPoint dp_i = alVol.get(i);
            long vol_i = dp_i.getVolume();
            String date_i = dp_i.getDateTime();
            int recordNum = dp_i.getID();

            // Warm-up: the sum and the queue grow together, so when i reaches period - 1 they hold
            // exactly period - 1 values.
            if (i < period - 1) {
                sum += vol_i;
                arlV.add(new Long(vol_i));
                TQDataPoint dp_sma = new TQDataPoint(date_i);
                dp_sma.setID(recordNum);
                dp_sma.setWorked(false);
                arlVSMA.add(dp_sma);
            } else {
                // The oldest value leaves the sum only once the queue is full, which happens from
                // the second computed bar on. On the first computed bar the queue still holds
                // period - 1 values, so nothing is subtracted.
                if (arlV.size() >= period) {
                    sum -= arlV.get(0).longValue();
                }

                sum += vol_i;
                double v = sum / period;
                TQDataPoint dp_sma = new TQDataPoint(date_i, v);
                dp_sma.setID(recordNum);
                arlVSMA.add(dp_sma);

                // Removing after the average keeps the queue at exactly period entries between
                // passes, matching the subtraction at the top of the next pass.
                if (arlV.size() >= period) {
                    arlV.remove(0);
                }

                arlV.add(new Long(vol_i));
            }
        }

        return arlVSMA;
    }

    /**
     * Same running-sum average as computeVolSMA, over getTurnover instead of getVolume, with
     * identical warm-up and window rules.
     */
    private ArrayList<TQDataPoint> computeTurnSMA(ArrayList<TQDataPoint> alVol, int period) {
        ArrayList<TQDataPoint> arlVSMA = new ArrayList<TQDataPoint>();
        if (period == 0)
            return arlVSMA;

        ArrayList<Long> arlV = new ArrayList<Long>();
        long sum = 0;
        for (int i = 0; i < alVol.size(); i++) {
            TQDataPoint dp_i = alVol.get(i);
            long vol_i = dp_i.getTurnover();
            String date_i = dp_i.getDateTime();
            int recordNum = dp_i.getID();

            if (i < period - 1) {
                sum += vol_i;
                arlV.add(new Long(vol_i));
                TQDataPoint dp_sma = new TQDataPoint(date_i);
                dp_sma.setID(recordNum);
                dp_sma.setWorked(false);
                arlVSMA.add(dp_sma);
            } else {
                if (arlV.size() >= period) {
                    sum -= arlV.get(0).longValue();
                }

                sum += vol_i;
                double v = sum / period;
                TQDataPoint dp_sma = new TQDataPoint(date_i, v);
                dp_sma.setID(recordNum);
                arlVSMA.add(dp_sma);

                if (arlV.size() >= period) {
                    arlV.remove(0);
                }

                arlV.add(new Long(vol_i));
            }
        }

        return arlVSMA;
    }

    /**
     * Builds one RSI series for the given period from bar-to-bar close changes. Gains accumulate
     * in x1 and losses in y1 up to bar period - 1, where the first averages x2 and y2 are formed
     * by dividing by period. After that each bar blends its change into the averages with weight
     * 1/period. Any exception ends the loop, and the points built so far are returned.
     */
    private ArrayList<TQDataPoint> computeAddRSI(ArrayList<TQDataPoint> alRSI, int period) {
        ArrayList<TQDataPoint> RSIArray = new ArrayList<TQDataPoint>();
        // x1/y1: summed gains and losses, x2/y2: averaged gains and losses
        double x1 = 0, y1 = 0;
        double x2 = 0, y2 = 0;

        try {
            // Requires at least period + 1 bars, otherwise it returns an empty list. computeStudy
            // already limits periods to 2 through size - 1 before calling.
            if (alRSI.size() <= period) {
                return RSIArray;
            }
            // Bar 0 has no previous close, so it is always a placeholder. Unlike every other point
            // it gets ID 0 instead of the source bar's ID.
            TQDataPoint p0 = alRSI.get(0);
            TQDataPoint rsi_0 = new TQDataPoint(p0.getDateTime());
            rsi_0.setID(0);
            RSIArray.add(rsi_0);
            int i = 1;
            while (i < alRSI.size()) {
                // A zero change goes to the loss branch and adds nothing, so only strictly
                // positive changes raise x1.
                if (i < period - 1) {
                    TQDataPoint p_i_1 = alRSI.get(i - 1);
                    TQDataPoint p_i = alRSI.get(i);
                    double change = p_i.getClose() - p_i_1.getClose();
                    if (change > 0) {
                        x1 = x1 + change;
                    } else {
                        y1 = y1 - change;
                    }
                    TQDataPoint rsi = new TQDataPoint(p_i.getDateTime());
                    rsi.setID(p_i.getID());
                    rsi.setWorked(false);
                    RSIArray.add(rsi);

                } else if (i == period - 1) {
                    TQDataPoint p_i_1 = alRSI.get(i - 1);
                    TQDataPoint p_i = alRSI.get(i);
                    double change = p_i.getClose() - p_i_1.getClose();
                    if (change > 0) {
                        x1 = x1 + change;
                    } else {
                        y1 = y1 - change;
                    }
                    // First RSI value, at bar period - 1; with period 6 this is bar 5. RSI = 100 -
                    // 100 / (1 + x2 / y2). For example, average gain 2 and average loss 1 give 100
                    // - 100 / 3 = 66.67.
                    x2 = x1 / period;
                    y2 = y1 / period;
                    double rsi_1 = 100 - 100 / (1 + x2 / y2);
                    TQDataPoint rsi = new TQDataPoint(p_i.getDateTime(), rsi_1);
                    rsi.setID(p_i.getID());
                    RSIArray.add(rsi);

                } else {
                    // x1 and y1 change only in the warm-up branches and in this branch. So once
                    // both are non-zero after bar period - 1, every later bar takes the smoothing
                    // branch. While either sum is zero, the bar gets a placeholder, and the sums
                    // are adjusted with the change from period bars back before the current change
                    // is added.
                    if (x1 == 0 || y1 == 0) {
                        TQDataPoint p_i_1 = alRSI.get(i - 1);
                        TQDataPoint p_i = alRSI.get(i);
                        if (x1 == 0) {
                            TQDataPoint p_i_n = alRSI.get(i - period);
                            TQDataPoint p_i_n1 = alRSI.get(i + 1 - period);
                            y1 = y1 - (-(p_i_n1.getClose() - p_i_n.getClose()));
                        }

                        if (y1 == 0) {
                            TQDataPoint p_i_n = alRSI.get(i - period);
                            TQDataPoint p_i_n1 = alRSI.get(i + 1 - period);
                            x1 = x1 - (p_i_n1.getClose() - p_i_n.getClose());
                        }

                        double change = p_i.getClose() - p_i_1.getClose();
                        if (change > 0) {
                            x1 = x1 + change;
                        } else {
                            y1 = y1 - change;
                        }
                        TQDataPoint rsi = new TQDataPoint(p_i.getDateTime());
                        rsi.setID(p_i.getID());
                        rsi.setWorked(false);
                        RSIArray.add(rsi);
                    } else {
                        TQDataPoint p_i_1 = alRSI.get(i - 1);
                        TQDataPoint p_i = alRSI.get(i);
                        double change = p_i.getClose() - p_i_1.getClose();
                        // A gain raises x2 while y2 decays; otherwise y2 absorbs the loss while x2
                        // decays. Example with period 14, x2 = 1, y2 = 0.5 and a change of +1.4:
                        // x2 = (13 + 1.4) / 14 = 1.0286 and y2 = 6.5 / 14 = 0.4643.
                        if (change > 0) {
                            x2 = (x2 * (period - 1) + change) / period;
                            y2 = y2 * (period - 1) / period;
                        } else {
                            x2 = x2 * (period - 1) / period;
                            y2 = (y2 * (period - 1) - change) / period;
                        }
                        double rsi_1 = 100 - 100 / (1 + x2 / y2);
                        TQDataPoint rsi = new TQDataPoint(p_i.getDateTime(), rsi_1);
                        rsi.setID(p_i.getID());
                        RSIArray.add(rsi);
                    }
                }
                i++;
            }

        }

        catch (Exception e) {
            // Any exception is printed to standard output, and the partly built list is still
            // returned to computeStudy, which adds it to RSI_array.
            System.out.println("exception at computeAddRSI " + e.getMessage());
        }
        return RSIArray;
    }

    /**
     * Stores three series under "MACD". DIFF is the fast EMA minus the slow EMA of the points. DEA
     * is an exponential average of DIFF with weight 2 / (macdParam[2] + 1). The histogram is 2 *
     * (DIFF - DEA). The loop runs over the slow EMA's length and reads the fast EMA and the raw
     * points at the same positions, so both must be at least that long.
     */
    private void computeAddMACD(ArrayList<TQDataPoint> alMACD) {
        if (alMACD != null) {
            ArrayList<ArrayList<TQDataPoint>> MACDArray = new ArrayList<ArrayList<TQDataPoint>>();
            DataMain datamain = ichartpane.getDataMain();
            ArrayList<TQDataPoint> ema1 = datamain.computeEMA(alMACD, macdParam[0]);
            ArrayList<TQDataPoint> ema2 = datamain.computeEMA(alMACD, macdParam[1]);
            ArrayList<TQDataPoint> diff = new ArrayList<TQDataPoint>();
            ArrayList<TQDataPoint> dea = new ArrayList<TQDataPoint>();
            ArrayList<TQDataPoint> macd = new ArrayList<TQDataPoint>();
            double d = 0;
            for (int i = 0; i < ema2.size(); i++) {
                TQDataPoint p_i = alMACD.get(i);
                TQDataPoint p_ema1_i = ema1.get(i);
                TQDataPoint p_ema2_i = ema2.get(i);
                // Bar 0 gets three separate dated points with no value. DEA's running value d
                // starts at 0 and is first updated on bar 1.
                if (i == 0) {
                    TQDataPoint a = new TQDataPoint(p_i.getDateTime());
                    TQDataPoint b = new TQDataPoint(p_i.getDateTime());
                    TQDataPoint c = new TQDataPoint(p_i.getDateTime());
                    int recordNum = p_i.getID();
                    a.setID(recordNum);
                    diff.add(a);
                    b.setID(recordNum);
                    dea.add(b);
                    c.setID(recordNum);
                    macd.add(c);
                } else {
                    double a = p_ema1_i.getClose() - p_ema2_i.getClose();
                    TQDataPoint ap = new TQDataPoint(p_i.getDateTime(), a);
                    // With macdParam[2] = 12 the weight is 2 / 13. A DIFF of 1.3 on bar 1 gives d
                    // = 0 + 1.3 * 2 / 13 = 0.2 and a histogram of 2 * (1.3 - 0.2) = 2.2.
                    d = d + (a - d) * 2 / (macdParam[2] + 1);
                    TQDataPoint bp = new TQDataPoint(p_i.getDateTime(), d);
                    TQDataPoint cp = new TQDataPoint(p_i.getDateTime(), (a - d) * 2);
                    int recordNum = p_i.getID();
                    ap.setID(recordNum);
                    diff.add(ap);
                    bp.setID(recordNum);
                    dea.add(bp);
                    cp.setID(recordNum);
                    macd.add(cp);
                }

            }
            // The order DIFF, DEA, histogram fixes indices 0, 1 and 2 of the cached entry.
            MACDArray.add(diff);
            MACDArray.add(dea);
            MACDArray.add(macd);
            studyHash.put("MACD", MACDArray);
        }
    }

    // KDL: fast stochastic K and D lines

    private void computeAddKDL(ArrayList<TQDataPoint> alKDL) {
        if (alKDL == null) {
            return;
        }
        // K = 100 * (close - lowest low) / (highest high - lowest low) over the last kdlParam[0]
        // bars, and D is the mean of the last kdlParam[1] K values. K starts at bar kdlParam[0] -
        // 1 and D at bar kdlParam[0] + kdlParam[1] - 2; with 9 and 3 these are bars 8 and 10.
        // Earlier bars get a single placeholder object shared by both lists.
        int stockNum = alKDL.size();
        ArrayList<ArrayList<TQDataPoint>> KDLArray = new ArrayList<ArrayList<TQDataPoint>>(3);
        ArrayList<TQDataPoint> kList = new ArrayList<TQDataPoint>(stockNum);
        ArrayList<TQDataPoint> dList = new ArrayList<TQDataPoint>(stockNum);
        // rolling window of the last kdlParam[0] points
        ArrayList<TQDataPoint> tempRSV0 = new ArrayList<TQDataPoint>(kdlParam[0]);

        // Returns before anything is stored when the window plus the D length is not below the bar
        // count, so an older "KDL" entry stays in the cache unchanged.
        if (kdlParam[0] + kdlParam[1] >= stockNum) {
            return;
        }

        // to remember Cn - Cmin
        ArrayList<Double> arlCnCMin = new ArrayList<Double>(kdlParam[1]);
        // to remember Cmax - CMin
        ArrayList<Double> arlCMaxMin = new ArrayList<Double>(kdlParam[1]);
        // to remember the last K points, averaged into D
        ArrayList<TQDataPoint> arlCt = new ArrayList<TQDataPoint>(kdlParam[1]);
        for (int i = 0; i < stockNum; i++) {
            TQDataPoint p_i = alKDL.get(i);

            String date_i = p_i.getDateTime();
            int recordNum = p_i.getID();

            // Warm-up bars only fill the window; computeMaxMin is first called once the window
            // holds kdlParam[0] points.
            if (i < kdlParam[0] - 1) {
                // do not compute but just remember the point

                tempRSV0.add(p_i);
                TQDataPoint placeholder = new TQDataPoint(date_i);
                placeholder.setID(recordNum);
                placeholder.setWorked(false);

                kList.add(placeholder);
                dList.add(placeholder);
            } else if (i == kdlParam[0] - 1) {

                tempRSV0.add(p_i);
                double[] values = computeMaxMin(tempRSV0);

                double rsv = p_i.getClose();
                Double Cn_CMin = new Double(rsv - values[1]);
                arlCnCMin.add(Cn_CMin);

                Double CMax_Min = new Double(values[0] - values[1]);
                arlCMaxMin.add(CMax_Min);

                // Example: window high 20, low 10 and close 18 give K = 8 * 100 / 10 = 80.
                double k = (Cn_CMin.doubleValue() * 100.0) / CMax_Min.doubleValue();
                TQDataPoint kp = new TQDataPoint(date_i, k);
                kp.setID(recordNum);

                TQDataPoint placeholder = new TQDataPoint(date_i);
                placeholder.setID(recordNum);
                placeholder.setWorked(false);

                kList.add(kp);

                dList.add(placeholder);

                // arlCt collects K values so that it holds exactly kdlParam[1] of them when D is
                // first computed.
                arlCt.add(kp);
            } else if (i < (kdlParam[0] - 1 + kdlParam[1] - 1)) {
                // means that kList is filled fully but that dList is not

                tempRSV0.remove(0);
                tempRSV0.add(p_i);
                double[] values = computeMaxMin(tempRSV0);

                double rsv = p_i.getClose();
                Double Cn_CMin = new Double(rsv - values[1]);
                arlCnCMin.add(Cn_CMin);

                Double CMax_Min = new Double(values[0] - values[1]);
                arlCMaxMin.add(CMax_Min);

                double k = (Cn_CMin.doubleValue() * 100.0) / CMax_Min.doubleValue();
                TQDataPoint kp = new TQDataPoint(date_i, k);
                kp.setID(recordNum);

                TQDataPoint placeholder = new TQDataPoint(date_i);
                placeholder.setID(recordNum);
                placeholder.setWorked(false);

                kList.add(kp);

                dList.add(placeholder);

                arlCt.add(kp);
            } else if (i == (kdlParam[0] - 1 + kdlParam[1] - 1)) {
                // first push of dList

                tempRSV0.remove(0);
                tempRSV0.add(p_i);
                double[] values = computeMaxMin(tempRSV0);

                double rsv = p_i.getClose();
                Double Cn_CMin = new Double(rsv - values[1]);
                arlCnCMin.add(Cn_CMin);

                Double CMax_Min = new Double(values[0] - values[1]);
                arlCMaxMin.add(CMax_Min);

                double k = (Cn_CMin.doubleValue() * 100.0) / CMax_Min.doubleValue();
                TQDataPoint kp = new TQDataPoint(date_i, k);
                kp.setID(recordNum);
                kList.add(kp);
                arlCt.add(kp);
                // First D: arlCt now holds kdlParam[1] K values. Example with length 3 and K
                // values 80, 60, 70: D = 210 / 3 = 70.
                double d = sumDataPoints(arlCt) / arlCt.size();
                TQDataPoint dp = new TQDataPoint(date_i, d);
                dp.setID(recordNum);
                dList.add(dp);
            } else {
                // means that both kList and dList are filled before
                tempRSV0.remove(0);
                tempRSV0.add(p_i);
                double rsv = p_i.getClose();
                double[] values = computeMaxMin(tempRSV0);

                Double Cn_CMin = new Double(rsv - values[1]);
                // Every list drops its oldest entry before appending, so the window, both
                // difference lists and arlCt keep constant sizes from here on.
                arlCnCMin.remove(0);
                arlCnCMin.add(Cn_CMin);

                Double CMax_Min = new Double(values[0] - values[1]);
                arlCMaxMin.remove(0);
                arlCMaxMin.add(CMax_Min);

                double k = (Cn_CMin.doubleValue() * 100.0) / CMax_Min.doubleValue();
                TQDataPoint kp = new TQDataPoint(date_i, k);
                kp.setID(recordNum);
                kList.add(kp);
                arlCt.remove(0);
                arlCt.add(kp);
                double d = sumDataPoints(arlCt) / arlCt.size();
                TQDataPoint dp = new TQDataPoint(date_i, d);
                dp.setID(recordNum);
                dList.add(dp);
            }

        }
        KDLArray.add(kList);
        KDLArray.add(dList);

        studyHash.put("KDL", KDLArray);
    }

    // SKDL2: slow stochastic K and D lines built from running averages

    private void computeAddSKDL2(ArrayList<TQDataPoint> alSKDL) {
        if (alSKDL == null) {
            return;
        }
        // A slow stochastic built from chained running averages instead of windows of K values.
        // Raw Fast_K comes from the last skdl2Param[0] bars. Fast_D smooths it with length
        // skdl2Param[1], Slow_K smooths Fast_D with length skdl2Param[2], and Slow_D smooths
        // Slow_K with that same length. Each stage is seeded one bar after the stage below it, so
        // K is first plotted at bar skdl2Param[0] + 1 and D at skdl2Param[0] + 2.
        int stockNum = alSKDL.size();
        ArrayList<ArrayList<TQDataPoint>> SKDLArray = new ArrayList<ArrayList<TQDataPoint>>(3);
        ArrayList<TQDataPoint> kList = new ArrayList<TQDataPoint>(stockNum);
        ArrayList<TQDataPoint> dList = new ArrayList<TQDataPoint>(stockNum);
        // rolling window of the last skdl2Param[0] points
        ArrayList<TQDataPoint> tempRSV0 = new ArrayList<TQDataPoint>(skdl2Param[0]);
        // Needs more bars than the window length; otherwise it returns without replacing the
        // cached "SKDL2" entry.
        if (skdl2Param[0] >= stockNum) {
            return;
        }

        // These running values carry across iterations. Each stage is seeded by copying the stage
        // below it rather than starting from zero.
        double Fast_K = 0, Fast_D = 0;
        double Slow_K = 0, Slow_D = 0;
        for (int i = 0; i < stockNum; i ++) {
            TQDataPoint p_i = alSKDL.get(i);
            double[] values = null;
            String date_i = p_i.getDateTime();
            int recordNum = p_i.getID();
            if (i < skdl2Param[0] - 1) {
                // do not compute but just remember the point

                tempRSV0.add(p_i);
                TQDataPoint placeholder = new TQDataPoint(date_i);
                placeholder.setID(recordNum);
                placeholder.setWorked(false);

                kList.add(placeholder);
                dList.add(placeholder);

            } else if (i == skdl2Param[0] - 1) {
                // first fast K

                tempRSV0.add(p_i);
                values = computeMaxMin(tempRSV0);

                double rsv = p_i.getClose();
                // When the first window's high equals its low, Fast_K is set to 0. In later bars
                // the same case keeps the previous Fast_K instead.
                if (values[0] != values[1]) {
                    Fast_K = 100 * (rsv - values[1]) / (values[0] - values[1]);
                } else {
                    Fast_K = 0;
                }

                TQDataPoint placeholder = new TQDataPoint(date_i);
                placeholder.setID(recordNum);
                placeholder.setWorked(false);

                kList.add(placeholder);

                dList.add(placeholder);

                Fast_D = Fast_K;

            } else if (i == skdl2Param[0]) {
                // first fast D
                tempRSV0.remove(0);
                tempRSV0.add(p_i);
                values = computeMaxMin(tempRSV0);

                double rsv = p_i.getClose();

                if (values[0] != values[1]) {
                    Fast_K = 100 * (rsv - values[1]) / (values[0] - values[1]);
                }
                // Example with skdl2Param[1] = 3: a Fast_D of 50 and a new Fast_K of 80 give (2 *
                // 50 + 80) / 3 = 60.
                Fast_D = ((skdl2Param[1] - 1) * Fast_D + Fast_K) / skdl2Param[1];

                TQDataPoint placeholder = new TQDataPoint(date_i);
                placeholder.setID(recordNum);
                placeholder.setWorked(false);

                kList.add(placeholder);

                dList.add(placeholder);

                // Slow_K is seeded with the first smoothed Fast_D and is first smoothed one bar
                // later.
                Slow_K = Fast_D;

            } else if(i == skdl2Param[0] + 1) {
                // first point of kList
                tempRSV0.remove(0);
                tempRSV0.add(p_i);
                values = computeMaxMin(tempRSV0);

                double rsv = p_i.getClose();
                if (values[0] != values[1]) {
                    Fast_K = 100 * (rsv - values[1]) / (values[0] - values[1]);
                }
                Fast_D = ((skdl2Param[1] - 1) * Fast_D + Fast_K) / skdl2Param[1];
                Slow_K = ((skdl2Param[2] - 1) * Slow_K + Fast_D) / skdl2Param[2];

                TQDataPoint kp = new TQDataPoint(date_i, Slow_K);
                kp.setID(recordNum);
                kList.add(kp);

                TQDataPoint placeholder = new TQDataPoint(date_i);
                placeholder.setID(recordNum);
                placeholder.setWorked(false);

                dList.add(placeholder);

                // Slow_D is seeded from the first plotted Slow_K, so the D line starts one bar
                // after the K line.
                Slow_D = Slow_K;
            } else {
                // both lists are computed
                tempRSV0.remove(0);
                tempRSV0.add(p_i);
                values = computeMaxMin(tempRSV0);

                double rsv = p_i.getClose();
                if (values[0] != values[1]) {
                    Fast_K = 100 * (rsv - values[1]) / (values[0] - values[1]);
                }
                Fast_D = ((skdl2Param[1] - 1) * Fast_D + Fast_K) / skdl2Param[1];
                Slow_K = ((skdl2Param[2] - 1) * Slow_K + Fast_D) / skdl2Param[2];
                TQDataPoint kp = new TQDataPoint(date_i, Slow_K);
                kp.setID(recordNum);
                kList.add(kp);
                // Slow_D uses skdl2Param[2], the same length as Slow_K; it has no length of its
                // own.
                Slow_D = (Slow_D * (skdl2Param[2] - 1) + Slow_K) / skdl2Param[2];
                TQDataPoint dp = new TQDataPoint(date_i, Slow_D);
                dp.setID(recordNum);
                dList.add(dp);

            }
        }

        SKDLArray.add(kList);
        SKDLArray.add(dList);

        studyHash.put("SKDL2", SKDLArray);
    }

    // SKDL: slow stochastic K and D lines

    private void computeAddSKDL(ArrayList<TQDataPoint> alSKDL) {
        if (alSKDL == null) {
            return;
        }
        // K = 100 * the sum of (close - lowest low) divided by the sum of (highest high - lowest
        // low), taken over the last n1 windows of n0 bars. D is the mean of the last n2 K values,
        // where n0, n1 and n2 are skdlParam[0] to [2]. K is first computed at bar n0 + n1 - 2 but
        // plotted only from the next bar, and D is plotted from bar n0 + n1 + n2 - 2. With 9, 3, 3
        // that means K from bar 11 and D from bar 13.
        int stockNum = alSKDL.size();
        ArrayList<ArrayList<TQDataPoint>> SKDLArray = new ArrayList<ArrayList<TQDataPoint>>(3);
        ArrayList<TQDataPoint> kList = new ArrayList<TQDataPoint>(stockNum);
        ArrayList<TQDataPoint> dList = new ArrayList<TQDataPoint>(stockNum);
        // rolling window of the last skdlParam[0] points
        ArrayList<TQDataPoint> tempRSV0 = new ArrayList<TQDataPoint>(kdlParam[0]);

        // The guard compares only n0 + n1 with the bar count. Nothing is stored on early return,
        // so any previous "SKDL" entry remains.
        if (skdlParam[0] + skdlParam[1] >= stockNum) {
            return;
        }

        // to remember Cn - Cmin
        ArrayList<Double> arlCnCMin = new ArrayList<Double>(skdlParam[1]);
        // to remember Cmax - CMin
        ArrayList<Double> arlCMaxMin = new ArrayList<Double>(skdlParam[1]);

        // to remember the last K points, averaged into D
        ArrayList<TQDataPoint> cdl = new ArrayList<TQDataPoint>(skdlParam[2]);
        for (int i = 0; i < stockNum; i++) {
            TQDataPoint p_i = alSKDL.get(i);

            String date_i = p_i.getDateTime();
            int recordNum = p_i.getID();

            if (i < skdlParam[0] - 1) {
                // do not compute but just remember the point

                tempRSV0.add(p_i);
                TQDataPoint placeholder = new TQDataPoint(date_i);
                placeholder.setID(recordNum);
                placeholder.setWorked(false);

                kList.add(placeholder);
                dList.add(placeholder);
            } else if (i == skdlParam[0] - 1) {

                tempRSV0.add(p_i);
                // From bar n0 - 1 on, each bar records its close-minus-low and range. Both lists
                // reach n1 entries at the first K bar and slide after that.
                double[] values = computeMaxMin(tempRSV0);

                double rsv = p_i.getClose();
                Double Cn_CMin = new Double(rsv - values[1]);
                arlCnCMin.add(Cn_CMin);

                Double CMax_Min = new Double(values[0] - values[1]);
                arlCMaxMin.add(CMax_Min);

                TQDataPoint placeholder = new TQDataPoint(date_i);
                placeholder.setID(recordNum);
                placeholder.setWorked(false);

                kList.add(placeholder);
                dList.add(placeholder);
            } else if (i < skdlParam[0] - 1 + skdlParam[1] - 1) {
                // the sums are not filled yet

                tempRSV0.remove(0);
                tempRSV0.add(p_i);
                double rsv = p_i.getClose();
                double[] values = computeMaxMin(tempRSV0);

                Double Cn_CMin = new Double(rsv - values[1]);
                arlCnCMin.add(Cn_CMin);

                Double CMax_Min = new Double(values[0] - values[1]);
                arlCMaxMin.add(CMax_Min);

                TQDataPoint placeholder = new TQDataPoint(date_i);
                placeholder.setID(recordNum);
                placeholder.setWorked(false);

                kList.add(placeholder);
                dList.add(placeholder);

            } else if (i == (skdlParam[0] - 1 + skdlParam[1] - 1)) {
                // first K value, not shown yet

                tempRSV0.remove(0);
                tempRSV0.add(p_i);
                double rsv = p_i.getClose();
                double[] values = computeMaxMin(tempRSV0);

                Double Cn_CMin = new Double(rsv - values[1]);
                arlCnCMin.add(Cn_CMin);

                Double CMax_Min = new Double(values[0] - values[1]);
                arlCMaxMin.add(CMax_Min);

                // Example with n1 = 3: differences 8, 5, 2 over ranges 10, 10, 10 give K = 15 *
                // 100 / 30 = 50. A zero sum of ranges yields K = 0.
                double sumAr = sumPoints(arlCnCMin);
                double sumAr2 = sumPoints(arlCMaxMin);
                double K = 0;
                if (sumAr2 != 0) {
                    K = (sumAr * 100.0) / sumAr2;
                }
                TQDataPoint kp = new TQDataPoint(date_i, K);
                // This first K goes only into cdl, the buffer averaged into D; kList gets a
                // placeholder for this bar.
                cdl.add(kp);

                TQDataPoint placeholder = new TQDataPoint(date_i);
                placeholder.setID(recordNum);
                placeholder.setWorked(false);

                kList.add(placeholder);
                dList.add(placeholder);

            } else if (i < (skdlParam[0] - 1 + skdlParam[1] - 1 + skdlParam[2] - 1)) {
                // For bars between the first plotted K and a full cdl, the difference lists slide
                // while cdl keeps growing toward n2 entries.
                tempRSV0.remove(0);
                tempRSV0.add(p_i);
                double rsv = p_i.getClose();
                double[] values = computeMaxMin(tempRSV0);

                Double Cn_CMin = new Double(rsv - values[1]);
                arlCnCMin.remove(0);
                arlCnCMin.add(Cn_CMin);

                Double CMax_Min = new Double(values[0] - values[1]);
                arlCMaxMin.remove(0);
                arlCMaxMin.add(CMax_Min);

                double sumAr = sumPoints(arlCnCMin);
                double sumAr2 = sumPoints(arlCMaxMin);
                double K = 0;
                if (sumAr2 != 0) {
                    K = (sumAr * 100.0) / sumAr2;
                }
                TQDataPoint kp = new TQDataPoint(date_i, K);
                cdl.add(kp);

                TQDataPoint placeholder = new TQDataPoint(date_i);
                placeholder.setID(recordNum);
                placeholder.setWorked(false);

                kp.setID(recordNum);
                kList.add(kp);

                dList.add(placeholder);

            } else if (i == (skdlParam[0] - 1 + skdlParam[1] - 1 + skdlParam[2] - 1)) {

                tempRSV0.remove(0);
                tempRSV0.add(p_i);
                double rsv = p_i.getClose();
                double[] values = computeMaxMin(tempRSV0);

                Double Cn_CMin = new Double(rsv - values[1]);
                arlCnCMin.remove(0);
                arlCnCMin.add(Cn_CMin);

                Double CMax_Min = new Double(values[0] - values[1]);
                arlCMaxMin.remove(0);
                arlCMaxMin.add(CMax_Min);

                double sumAr = sumPoints(arlCnCMin);
                double sumAr2 = sumPoints(arlCMaxMin);
                double K = 0;
                if (sumAr2 != 0) {
                    K = (sumAr * 100.0) / sumAr2;
                }
                TQDataPoint kp = new TQDataPoint(date_i, K);
                cdl.add(kp);

                // cdl reaches n2 entries here, counting the first, unplotted K.
                double d = sumDataPoints(cdl) / cdl.size();
                TQDataPoint dp = new TQDataPoint(date_i, d);
                kp.setID(recordNum);
                kList.add(kp);

                TQDataPoint placeholder = new TQDataPoint(date_i);
                placeholder.setID(recordNum);
                placeholder.setWorked(false);

                dList.add(placeholder);

            } else {
                // means that both kList and dList are filled before
                tempRSV0.remove(0);
                tempRSV0.add(p_i);

                double rsv = p_i.getClose();
                double[] values = computeMaxMin(tempRSV0);
                Double Cn_CMin = new Double(rsv - values[1]);
                arlCnCMin.remove(0);
                arlCnCMin.add(Cn_CMin);

                Double CMax_Min = new Double(values[0] - values[1]);
                arlCMaxMin.remove(0);
                arlCMaxMin.add(CMax_Min);

                double sumAr = sumPoints(arlCnCMin);
                double sumAr2 = sumPoints(arlCMaxMin);

                double K = 0;
                if (sumAr2 != 0) {
                    K = (sumAr * 100.0) / sumAr2;
                }

                TQDataPoint kp = new TQDataPoint(date_i, K);
                cdl.remove(0);
                cdl.add(kp);

                // D is the plain mean of the last n2 K values; for example, K values 50, 60, 70
                // give D = 60.
                double d = sumDataPoints(cdl) / cdl.size();

                TQDataPoint dp = new TQDataPoint(date_i, d);
                kp.setID(recordNum);
                kList.add(kp);
                dp.setID(recordNum);
                dList.add(dp);

            }

        }

        SKDLArray.add(kList);
        SKDLArray.add(dList);

        studyHash.put("SKDL", SKDLArray);
    }

    // Stores the SMI line under "SMI".

    private void computeAddSMI(ArrayList<TQDataPoint> alSMI) {
        if (alSMI == null) {
            return;
        }
        // Builds the SMI line. For each bar it takes the distance of the close from the midpoint
        // of the last smiParam[0] bars' high and low, and the range of that window. Both series
        // are double-smoothed through DataMain with EMAs of length smiParam[1] and then
        // smiParam[2]. SMI = 200 * smoothed distance / smoothed range. Bars before the window
        // fills get placeholders in the final series.
        int stockNum = alSMI.size();
        ArrayList<ArrayList<TQDataPoint>> SMIArray = new ArrayList<ArrayList<TQDataPoint>>();
        // Needs more bars than the window length; otherwise it returns without storing.
        if (smiParam[0] >= stockNum) {
            return;
        }

        // rolling window of the last smiParam[0] points
        ArrayList<TQDataPoint> tempRSV0 = new ArrayList<TQDataPoint>();
        // close minus the middle of the window's high and low
        ArrayList<TQDataPoint> arlCt = new ArrayList<TQDataPoint>();
        // high minus low of the window
        ArrayList<TQDataPoint> arlRt = new ArrayList<TQDataPoint>();

        for (int i = 0; i < stockNum; i++) {
            TQDataPoint p_i = alSMI.get(i);

            String date_i = p_i.getDateTime();
            int recordNum = p_i.getID();

            if (i < smiParam[0] - 1) {
                // do not compute but just remember the point

                tempRSV0.add(p_i);
                // The same dated point goes into both lists, keeping them index-aligned with the
                // bars before the EMAs run.
                TQDataPoint placeholder = new TQDataPoint(date_i);
                placeholder.setID(recordNum);
                arlCt.add(placeholder);
                arlRt.add(placeholder);
            } else if (i == smiParam[0] - 1) {

                tempRSV0.add(p_i);
                double[] values = computeMaxMin(tempRSV0);

                double rsv = p_i.getClose();
                // Example: window high 20, low 10 and close 17 give hl2 = 15, a distance of 2 and
                // a range of 10.
                double hl2 = (values[0] + values[1]) / 2;

                TQDataPoint kp = new TQDataPoint(date_i, rsv - hl2);
                TQDataPoint rkp = new TQDataPoint(date_i, values[0] - values[1]);
                kp.setID(recordNum);
                arlCt.add(kp);

                rkp.setID(recordNum);
                arlRt.add(rkp);

            } else {
                // means that the window is filled
                tempRSV0.remove(0);
                tempRSV0.add(p_i);
                double rsv = p_i.getClose();
                double[] values = computeMaxMin(tempRSV0);

                double hl2 = (values[0] + values[1]) / 2;

                TQDataPoint kp = new TQDataPoint(date_i, rsv - hl2);
                TQDataPoint rkp = new TQDataPoint(date_i, values[0] - values[1]);
                kp.setID(recordNum);
                arlCt.add(kp);

                rkp.setID(recordNum);
                arlRt.add(rkp);

            }

        }

        DataMain datamain = ichartpane.getDataMain();

        // The same two EMA lengths are applied in the same order to both series, so their lags
        // match before they are divided.
        ArrayList<TQDataPoint> ecma = datamain.computeEMA(arlCt, smiParam[1]);

        ecma = datamain.computeEMA(ecma, smiParam[2]);

        ArrayList<TQDataPoint> ercma = datamain.computeEMA(arlRt, smiParam[1]);
        ercma = datamain.computeEMA(ercma, smiParam[2]);

        ArrayList<TQDataPoint> smi = new ArrayList<TQDataPoint>();

        for (int i = 0; i < stockNum; i++) {
            TQDataPoint p_i = alSMI.get(i);
            int recordNum = p_i.getID();
            String date_i = p_i.getDateTime();
            if (i < smiParam[0] - 1) {

                TQDataPoint placeholder = new TQDataPoint(date_i);
                placeholder.setID(recordNum);
                placeholder.setWorked(false);

                smi.add(placeholder);

            } else {
                // The EMA results are indexed by bar position, so computeEMA must return one point
                // per input point.
                TQDataPoint p2 = ecma.get(i);
                TQDataPoint p3 = ercma.get(i);
                double up = 0;
                if (p3.getClose() != 0) {
                    // Example: a smoothed distance of 1.5 over a smoothed range of 6 gives 2 * 1.5
                    // / 6 * 100 = 50. A zero smoothed range gives 0.
                    up = (2 * p2.getClose() / p3.getClose()) * 100;
                }
                TQDataPoint sp = new TQDataPoint(date_i, up);
                sp.setID(recordNum);
                smi.add(sp);
            }
        }

        SMIArray.add(smi);
        studyHash.put("SMI", SMIArray);
    }

    /**
     * Oscillator over the last willParam[0] bars: ((close - lowest low) / (highest high - lowest
     * low) - 1) * 100. It runs from -100 at the window low to 0 at the high. Example: high 20, low
     * 10 and close 15 give (0.5 - 1) * 100 = -50. A flat window gives 0.
     */
    private void computeAddWILL(ArrayList<TQDataPoint> alWILL) {
        if (alWILL == null) {
            return;
        }
        int stockNum = alWILL.size();
        ArrayList<ArrayList<TQDataPoint>> WILLArray = new ArrayList<ArrayList<TQDataPoint>>();
        ArrayList<TQDataPoint> wr = new ArrayList<TQDataPoint>();

        // Needs more bars than the window; otherwise nothing is stored.
        if (willParam[0] >= stockNum) {
            return;
        }

        ArrayList<TQDataPoint> arlCt = new ArrayList<TQDataPoint>();

        for (int i = 0; i < stockNum; i++) {
            TQDataPoint p_i = alWILL.get(i);

            String date_i = p_i.getDateTime();
            int recordNum = p_i.getID();
            if (i < willParam[0] - 1) {
                arlCt.add(p_i);
                TQDataPoint placeholder = new TQDataPoint(date_i);
                placeholder.setID(recordNum);
                placeholder.setWorked(false);
                wr.add(placeholder);
            } else if (i == willParam[0] - 1) {
                arlCt.add(p_i);
                double[] values = computeMaxMin(arlCt);

                double rsv = p_i.getClose();

                double range = values[0] - values[1];
                double w = 0;
                if (range != 0) {
                    w = ((rsv - values[1]) / range - 1) * 100;
                }
                TQDataPoint wrp = new TQDataPoint(date_i, w);
                wrp.setID(recordNum);
                wr.add(wrp);
            } else {

                // arlCt is a sliding window: the oldest point leaves before the new one enters, so
                // it holds willParam[0] points every time it is measured.
                arlCt.remove(0);
                arlCt.add(p_i);

                double[] values = computeMaxMin(arlCt);

                double rsv = p_i.getClose();

                double range = values[0] - values[1];
                double w = 0;
                if (range != 0) {
                    w = ((rsv - values[1]) / range - 1) * 100;
                }
                TQDataPoint wrp = new TQDataPoint(date_i, w);
                wrp.setID(recordNum);
                wr.add(wrp);

            }

        }

        WILLArray.add(wr);
        studyHash.put("Will", WILLArray);
    }

    /**
     * Directional movement over n = dmiParam[0] bars, in four phases. Bars 1 to n - 1 sum raw +DM,
     * -DM and true range. Bar n forms the first smoothed values and the first +DI and -DI. Bars n
     * to 2n - 1 add each DX into adx0. Bar 2n gives the first ADX, and later bars smooth it. With
     * n = 14, the DI lines start at bar 14 and ADX at bar 28.
     */
    private void computeAddDMI(ArrayList<TQDataPoint> alDMI) {
        if (alDMI == null) {
            return;
        }
        int stockNum = alDMI.size();
        ArrayList<ArrayList<TQDataPoint>> dmiArray = new ArrayList<ArrayList<TQDataPoint>>();
        ArrayList<TQDataPoint> plusDI = new ArrayList<TQDataPoint>();
        ArrayList<TQDataPoint> minusDI = new ArrayList<TQDataPoint>();
        ArrayList<TQDataPoint> adx = new ArrayList<TQDataPoint>();

        // Requires more bars than n. With fewer, nothing is stored and any previous "DMI" entry
        // stays.
        if (dmiParam[0] >= stockNum) {
            return;
        }

        // preHigh, preLow and Close hold the previous bar's values and are refreshed at the end of
        // every branch. pdmi, mdmi and ATR are the smoothed values carried forward.
        double preHigh = 0;
        double preLow = 0;
        double Close = 0;
        double Pdmi = 0;
        double Mdmi = 0;
        double curHigh = 0;
        double curLow = 0;
        double tr = 0;
        double ATR = 0;
        double mdmi = 0;
        double pdmi = 0;
        double plusDm = 0;
        double minusDm = 0;
        double adx0 = 0;
        double adx1 = 0;

        for (int i = 0; i < stockNum; i++) {
            TQDataPoint p_i = alDMI.get(i);
            String date_i = p_i.getDateTime();
            int recordNum = p_i.getID();

            // Bar 0 has no previous bar, so it only seeds preHigh, preLow and Close. One
            // placeholder object is shared by all three lists.
            if (i == 0) {
                TQDataPoint p = new TQDataPoint(date_i);
                p.setID(recordNum);
                p.setWorked(false);
                plusDI.add(p);
                minusDI.add(p);
                adx.add(p);
                preHigh = p_i.getHigh();
                preLow = p_i.getLow();
                Close = p_i.getClose();
            } else if (i < dmiParam[0]) {
                curHigh = p_i.getHigh();
                curLow = p_i.getLow();
                Pdmi = curHigh - preHigh;
                Mdmi = preLow - curLow;
                // Only the larger move counts. If both moves are negative or they are equal, both
                // become 0; otherwise the smaller one is zeroed. Example: high up 3 and low down 1
                // keep +DM 3 and -DM 0.
                if ((Pdmi < 0 && Mdmi < 0) || Pdmi == Mdmi) {
                    Pdmi = 0;
                    Mdmi = 0;
                } else if (Pdmi > Mdmi) {
                    Mdmi = 0;
                } else if (Pdmi < Mdmi) {
                    Pdmi = 0;
                }
                plusDm += Pdmi;
                minusDm += Mdmi;

                // True range is the largest of the bar's high-low span and the distances from the
                // previous close to its high and low. With high 12, low 10 and previous close 9,
                // it is 3.
                double tr1 = Math.abs(p_i.getHigh() - p_i.getLow());
                double tr2 = Math.abs(p_i.getHigh() - Close);
                double tr3 = Math.abs(Close - p_i.getLow());
                tr += (Math.max(Math.max(tr1, tr2), tr3));

                TQDataPoint p = new TQDataPoint(date_i);
                p.setID(recordNum);
                p.setWorked(false);
                plusDI.add(p);
                minusDI.add(p);
                adx.add(p);
                preHigh = p_i.getHigh();
                preLow = p_i.getLow();
                Close = p_i.getClose();
            } else if (i == dmiParam[0]) {
                curHigh = p_i.getHigh();
                curLow = p_i.getLow();
                Pdmi = curHigh - preHigh;
                Mdmi = preLow - curLow;
                if ((Pdmi < 0 && Mdmi < 0) || Pdmi == Mdmi) {
                    Pdmi = 0;
                    Mdmi = 0;
                } else if (Pdmi > Mdmi) {
                    Mdmi = 0;
                } else if (Pdmi < Mdmi) {
                    Pdmi = 0;
                }

                // First smoothing: the sum of the n - 1 earlier moves is scaled by (n - 1) / n,
                // and this bar's move is added. With n = 14 and a +DM sum of 7, a move of 2 gives
                // 2 + 13 * 7 / 14 = 8.5.
                pdmi = Pdmi + (dmiParam[0] - 1) * plusDm / dmiParam[0];
                mdmi = Mdmi + (dmiParam[0] - 1) * minusDm / dmiParam[0];

                double tr1 = Math.abs(p_i.getHigh() - p_i.getLow());
                double tr2 = Math.abs(p_i.getHigh() - Close);
                double tr3 = Math.abs(Close - p_i.getLow());
                ATR = Math.max(Math.max(tr1, tr2), tr3) + (dmiParam[0] - 1) * tr / dmiParam[0];

                // Each DI is its smoothed move as a percentage of ATR. A zero ATR gives 0 instead
                // of a division.
                double pDI = ATR != 0 ? (100 * pdmi) / ATR : 0;
                double mDI = ATR != 0 ? (100 * mdmi) / ATR : 0;

                TQDataPoint p1 = new TQDataPoint(date_i, pDI);
                p1.setID(recordNum);
                plusDI.add(p1);

                TQDataPoint p2 = new TQDataPoint(date_i, mDI);
                p2.setID(recordNum);
                minusDI.add(p2);

                // DX = 100 * |+DI - -DI| / (+DI + -DI), or 0 when both are 0; for example, 30 and
                // 10 give 50. adx0 sums DX over bars n to 2n - 1, n values in all, while the ADX
                // line still holds placeholders.
                adx0 += (pDI + mDI != 0 ? 100 * Math.abs(pDI - mDI) / (pDI + mDI) : 0);
                TQDataPoint p3 = new TQDataPoint(date_i);
                p3.setID(recordNum);
                p3.setWorked(false);
                adx.add(p3);
                preHigh = p_i.getHigh();
                preLow = p_i.getLow();
                Close = p_i.getClose();
            } else if (i < dmiParam[0] * 2) {
                curHigh = p_i.getHigh();
                curLow = p_i.getLow();
                // After bar n, a move counts only if it is positive. When both moves are positive
                // the larger one wins, and a move that does not count only decays its smoothed
                // value by (n - 1) / n.
                Pdmi = curHigh - preHigh;
                Mdmi = preLow - curLow;
                // equal positive moves leave both smoothed values unchanged
                if (Pdmi > 0 && Mdmi > 0) {
                    if (Pdmi > Mdmi) {
                        pdmi = Pdmi + (dmiParam[0] - 1) * pdmi / dmiParam[0];
                        mdmi = (dmiParam[0] - 1) * mdmi / dmiParam[0];
                    } else if (Pdmi != Mdmi) {
                        mdmi = Mdmi + (dmiParam[0] - 1) * mdmi / dmiParam[0];
                        pdmi = (dmiParam[0] - 1) * pdmi / dmiParam[0];
                    }
                } else if (Pdmi > 0 && Mdmi <= 0) {
                    pdmi = Pdmi + (dmiParam[0] - 1) * pdmi / dmiParam[0];
                    mdmi = (dmiParam[0] - 1) * mdmi / dmiParam[0];
                } else if (Pdmi <= 0 && Mdmi > 0) {
                    mdmi = Mdmi + (dmiParam[0] - 1) * mdmi / dmiParam[0];
                    pdmi = (dmiParam[0] - 1) * pdmi / dmiParam[0];
                } else {
                    mdmi = (dmiParam[0] - 1) * mdmi / dmiParam[0];
                    pdmi = (dmiParam[0] - 1) * pdmi / dmiParam[0];
                }

                double tr1 = Math.abs(p_i.getHigh() - p_i.getLow());
                double tr2 = Math.abs(p_i.getHigh() - Close);
                double tr3 = Math.abs(Close - p_i.getLow());
                // ATR is smoothed the same way: the bar's true range plus (n - 1) / n of the
                // previous ATR.
                ATR = Math.max(Math.max(tr1, tr2), tr3) + (dmiParam[0] - 1) * ATR / dmiParam[0];

                double pDI = (ATR != 0 ? (100 * pdmi) / ATR : 0);
                double mDI = (ATR != 0 ? (100 * mdmi) / ATR : 0);
                TQDataPoint p1 = new TQDataPoint(date_i, pDI);
                p1.setID(recordNum);
                plusDI.add(p1);
                TQDataPoint p2 = new TQDataPoint(date_i, mDI);
                p2.setID(recordNum);
                minusDI.add(p2);

                adx0 += (pDI + mDI != 0 ? (100 * Math.abs(pDI - mDI) / (pDI + mDI)) : 0);
                TQDataPoint p3 = new TQDataPoint(date_i);
                p3.setID(recordNum);
                p3.setWorked(false);
                adx.add(p3);

                preHigh = p_i.getHigh();
                preLow = p_i.getLow();
                Close = p_i.getClose();
            } else if (i == dmiParam[0] * 2) {
                curHigh = p_i.getHigh();
                curLow = p_i.getLow();
                Pdmi = curHigh - preHigh;
                Mdmi = preLow - curLow;
                if (Pdmi > 0 && Mdmi > 0) {
                    if (Pdmi > Mdmi) {
                        pdmi = Pdmi + (dmiParam[0] - 1) * pdmi / dmiParam[0];
                        mdmi = (dmiParam[0] - 1) * mdmi / dmiParam[0];
                    } else if (Pdmi != Mdmi) {
                        mdmi = Mdmi + (dmiParam[0] - 1) * mdmi / dmiParam[0];
                        pdmi = (dmiParam[0] - 1) * pdmi / dmiParam[0];
                    }
                } else if (Pdmi > 0 && Mdmi <= 0) {
                    pdmi = Pdmi + (dmiParam[0] - 1) * pdmi / dmiParam[0];
                    mdmi = (dmiParam[0] - 1) * mdmi / dmiParam[0];
                } else if (Pdmi <= 0 && Mdmi > 0) {
                    mdmi = Mdmi + (dmiParam[0] - 1) * mdmi / dmiParam[0];
                    pdmi = (dmiParam[0] - 1) * pdmi / dmiParam[0];
                } else {
                    mdmi = (dmiParam[0] - 1) * mdmi / dmiParam[0];
                    pdmi = (dmiParam[0] - 1) * pdmi / dmiParam[0];
                }

                double tr1 = Math.abs(p_i.getHigh() - p_i.getLow());
                double tr2 = Math.abs(p_i.getHigh() - Close);
                double tr3 = Math.abs(Close - p_i.getLow());
                ATR = Math.max(Math.max(tr1, tr2), tr3) + (dmiParam[0] - 1) * ATR / dmiParam[0];

                double pDI = (ATR != 0 ? (100 * pdmi) / ATR : 0);
                double mDI = (ATR != 0 ? (100 * mdmi) / ATR : 0);
                TQDataPoint p1 = new TQDataPoint(date_i, pDI);
                p1.setID(recordNum);
                plusDI.add(p1);
                TQDataPoint p2 = new TQDataPoint(date_i, mDI);
                p2.setID(recordNum);
                minusDI.add(p2);

                // Example with n = 14: an adx0 of 700 averages to 50, and a DX of 64 then gives
                // (50 * 13 + 64) / 14 = 51.
                double dx = (pDI + mDI != 0 ? (100 * Math.abs(pDI - mDI) / (pDI + mDI)) : 0);
                // the averaged DX sum serves as the previous ADX value
                adx1 = (adx0 / dmiParam[0] * (dmiParam[0] - 1) + dx) / dmiParam[0];
                TQDataPoint p3 = new TQDataPoint(date_i, adx1);
                p3.setID(recordNum);
                adx.add(p3);
                preHigh = p_i.getHigh();
                preLow = p_i.getLow();
                Close = p_i.getClose();
            } else {
                curHigh = p_i.getHigh();
                curLow = p_i.getLow();
                Pdmi = curHigh - preHigh;
                Mdmi = preLow - curLow;
                if (Pdmi > 0 && Mdmi > 0) {
                    if (Pdmi > Mdmi) {
                        pdmi = Pdmi + (dmiParam[0] - 1) * pdmi / dmiParam[0];
                        mdmi = (dmiParam[0] - 1) * mdmi / dmiParam[0];
                    } else if (Pdmi != Mdmi) {
                        mdmi = Mdmi + (dmiParam[0] - 1) * mdmi / dmiParam[0];
                        pdmi = (dmiParam[0] - 1) * pdmi / dmiParam[0];
                    }
                } else if (Pdmi > 0 && Mdmi <= 0) {
                    pdmi = Pdmi + (dmiParam[0] - 1) * pdmi / dmiParam[0];
                    mdmi = (dmiParam[0] - 1) * mdmi / dmiParam[0];
                } else if (Pdmi <= 0 && Mdmi > 0) {
                    mdmi = Mdmi + (dmiParam[0] - 1) * mdmi / dmiParam[0];
                    pdmi = (dmiParam[0] - 1) * pdmi / dmiParam[0];
                } else {
                    mdmi = (dmiParam[0] - 1) * mdmi / dmiParam[0];
                    pdmi = (dmiParam[0] - 1) * pdmi / dmiParam[0];
                }

                double tr1 = Math.abs(p_i.getHigh() - p_i.getLow());
                double tr2 = Math.abs(p_i.getHigh() - Close);
                double tr3 = Math.abs(Close - p_i.getLow());
                ATR = Math.max(Math.max(tr1, tr2), tr3) + (dmiParam[0] - 1) * ATR / dmiParam[0];

                double pDI = (ATR != 0 ? (100 * pdmi) / ATR : 0);
                double mDI = (ATR != 0 ? (100 * mdmi) / ATR : 0);
                TQDataPoint p1 = new TQDataPoint(date_i, pDI);
                p1.setID(recordNum);
                plusDI.add(p1);
                TQDataPoint p2 = new TQDataPoint(date_i, mDI);
                p2.setID(recordNum);
                minusDI.add(p2);

                // From bar 2n + 1 on, ADX = (previous ADX * (n - 1) + DX) / n.
                adx1 = (adx1 * (dmiParam[0] - 1) + (pDI + mDI != 0 ? (100 * Math.abs(pDI - mDI) / (pDI + mDI)) : 0)) / dmiParam[0];
                TQDataPoint p3 = new TQDataPoint(date_i, adx1);
                p3.setID(recordNum);
                adx.add(p3);
                preHigh = p_i.getHigh();
                preLow = p_i.getLow();
                Close = p_i.getClose();
            }
        }
        // The order +DI, -DI, ADX fixes indices 0, 1 and 2 of the cached entry.
        dmiArray.add(plusDI);
        dmiArray.add(minusDI);
        dmiArray.add(adx);

        studyHash.put("DMI", dmiArray);
    }

    /**
     * Channel index over n = cciParam[0] bars. It takes the typical price (close + low + high) /
     * 3, its n-bar simple average from DataMain, and the mean absolute deviation of the last n
     * typical prices from that average. CCI = (typical price - average) / (0.015 * mean
     * deviation). Example with n = 3 and typical prices 10, 12, 14: average 12, deviations 2, 0,
     * 2, mean 4 / 3, so CCI = 2 / 0.02 = 100.
     */
    private void computeAddCCI(ArrayList<TQDataPoint> alCCI) {
        if (alCCI == null) {
            return;
        }
        int stockNum = alCCI.size();
        ArrayList<ArrayList<TQDataPoint>> cciArray = new ArrayList<ArrayList<TQDataPoint>>();
        ArrayList<TQDataPoint> cci = new ArrayList<TQDataPoint>();

        // Requires n of at least 2. Unlike the other builders, this one does not compare n with
        // the bar count.
        if (cciParam[0] - 1 <= 0) {
            return;
        }

        DataMain datamain = ichartpane.getDataMain();
        // Equal weights for close, low and high, in the order computeTypicalPrice applies them.
        int[] formula = {1, 1, 1};
        ArrayList<TQDataPoint> tp = computeTypicalPrice(alCCI, formula);
        // arlMA is read at every bar index, so computeSMA must return one point per typical price.
        ArrayList<TQDataPoint> arlMA = datamain.computeSMA(tp, cciParam[0]);

        for (int i = 0; i < stockNum; i++) {
            TQDataPoint p_i = alCCI.get(i);
            TQDataPoint p_j = arlMA.get(i);
            String date_i = p_i.getDateTime();
            int recordNum = p_i.getID();

            if (i < cciParam[0] - 1) {
                TQDataPoint p = new TQDataPoint(date_i);
                p.setID(recordNum);
                p.setWorked(false);
                cci.add(p);
            } else {
                // tpi: moving average of the typical price, tpCur: current typical price
                double tpi = p_j.getClose();
                double mdi = 0;
                double tpCur = 0;
                // Walks back from bar i over n typical prices; j = 0 is the current bar, whose
                // value becomes tpCur.
                for (int j = 0; j < cciParam[0]; j++) {
                    double xi = tp.get(i - j).getClose();
                    if (j == 0)
                        tpCur = xi;
                    mdi = mdi + Math.abs(tpi - xi);
                }
                double v;
                if (mdi == 0) {
                    // no deviation: repeat the last value, or skip this point
                    int last = cci.size() > 0 ? cci.size() - 1 : 0;
                    // last is 0 whenever cci holds at most one point. In that case no point is
                    // added for this bar, and cci ends up one shorter than the input for each bar
                    // skipped this way.
                    if (last == 0) {
                        continue;
                    }
                    v = cci.get(last).getClose();
                } else {
                    v = (tpCur - tpi) / (0.015 * mdi / cciParam[0]);
                }
                TQDataPoint p = new TQDataPoint(date_i, v);
                p.setID(recordNum);
                cci.add(p);
            }
        }
        cciArray.add(cci);
        studyHash.put("CCI", cciArray);
    }

    /**
     * Average true range over len = atrParam[0] bars. True ranges are summed from bar 0 through
     * len - 2, bar len - 1 stores sum / len, and each later bar applies ATR = (previous ATR * (len
     * - 1) + TR) / len, reading the previous value back from the list itself. Bar 0's true range
     * is just high - low, since it has no previous close.
     */
    private void computeAddATR(ArrayList<TQDataPoint> alATR) {
        ArrayList<ArrayList<TQDataPoint>> atrArray = new ArrayList<ArrayList<TQDataPoint>>(3);
        int stockNum = alATR.size();
        ArrayList<TQDataPoint> atr = new ArrayList<TQDataPoint>(stockNum);

        double preClose = 0;
        double tr = 0;
        int len = atrParam[0];
        for (int k = 0; k < stockNum; k++) {
            TQDataPoint p_i = alATR.get(k);
            String date_i = p_i.getDateTime();
            double high_k = p_i.getHigh();
            double low_k = p_i.getLow();
            int recordNum = p_i.getID();
            if (k == 0) {
                double truRange = high_k - low_k;
                tr += truRange;
                TQDataPoint pp = new TQDataPoint(date_i);
                pp.setID(recordNum);
                pp.setWorked(false);
                atr.add(pp);
            } else if (k < len - 1) {
                preClose = alATR.get(k - 1).getClose();
                tr += Math.max(Math.max(high_k - low_k, Math.abs(preClose - high_k)), Math.abs(preClose - low_k));
                TQDataPoint pp = new TQDataPoint(date_i);
                pp.setID(recordNum);
                pp.setWorked(false);
                atr.add(pp);
            } else if (k == len - 1) {
                // This seed holds a value but is flagged with setWorked(false) like the warm-up
                // points; the next bar still reads it through getClose. Example with len 3 and
                // summed true ranges of 6: seed 6 / 3 = 2.
                TQDataPoint pp = new TQDataPoint(date_i, tr / len);
                pp.setID(recordNum);
                pp.setWorked(false);
                atr.add(pp);
            } else {
                preClose = alATR.get(k - 1).getClose();
                double trueRange = Math.max(Math.max(high_k - low_k, Math.abs(preClose - high_k)), Math.abs(preClose - low_k));
                // Example with len 14: a previous ATR of 2 and a true range of 3.4 give (26 + 3.4)
                // / 14 = 2.1.
                double ATR = (atr.get(k - 1).getClose() * (len - 1) + trueRange) / len;
                TQDataPoint pp = new TQDataPoint(date_i, ATR);
                pp.setID(recordNum);
                atr.add(pp);
            }
        }

        atrArray.add(atr);

        studyHash.put("ATR", atrArray);
    }

    /**
     * compute typical prices
     *
     * @param priceList - price list
     * @param formula   - weights of close, low and high
     */
    private ArrayList<TQDataPoint> computeTypicalPrice(ArrayList<TQDataPoint> priceList, int[] formula) {
        ArrayList<TQDataPoint> returnList = null;
        if (priceList != null) {
            int count = priceList.size();
            returnList = new ArrayList<TQDataPoint>(count);
            for (int i = 0; i < count; i++) {
                TQDataPoint price = priceList.get(i);
                String date = price.getDateTime();
                int recordNum = price.getID();
                double close = price.getClose();
                double low = price.getLow();
                double high = price.getHigh();

                // Weighted mean of close, low and high, using formula[0], formula[1] and
                // formula[2] as weights. With {1, 1, 1}, close 10, low 8 and high 12 give 30 / 3 =
                // 10. A null list returns null rather than an empty list.
                double numerator = 1.0 * formula[0] * close
                        + 1.0 * formula[1] * low
                        + 1.0 * formula[2] * high;
                double denominator = 1.0 * formula[0] + formula[1] + formula[2];
                TQDataPoint dp = new TQDataPoint(date, 1.0 * numerator / denominator);
                dp.setID(recordNum);
                returnList.add(dp);
            }
        }
        return returnList;
    }

    // compute highest high and lowest low of the points with a non-zero close

    private double[] computeMaxMin(ArrayList<TQDataPoint> alMAX) {
        // 0 is the highest, 1 is the lowest
        double max = Double.MIN_VALUE;
        // Only points with a non-zero close contribute, and it is their high and low, not their
        // close, that are compared. With no contributing points, the starting values in maxmin
        // come back unchanged.
        double min = Double.MAX_VALUE;
        double[] maxmin = new double[] {max, min};

        for (int i = 0; i < alMAX.size(); i++) {

            TQDataPoint tdp_i = alMAX.get(i);
            if (tdp_i.getClose() != 0) {
                max = Math.max(tdp_i.getHigh(), maxmin[0]);
                min = Math.min(tdp_i.getLow(), maxmin[1]);
                maxmin[0] = max;
                maxmin[1] = min;
            }

        }
        return maxmin;
    }

    // sum the values of the list
    private double sumPoints(ArrayList<Double> arl) {
        double total = 0;
        for (int i = 0; i < arl.size(); i++) {
            total += arl.get(i).doubleValue();
        }
        return total;
    }

    // sum the close values of the data points
    private double sumDataPoints(ArrayList<TQDataPoint> arl) {
        double total = 0;
        for (int i = 0; i < arl.size(); i++) {
            TQDataPoint tqdp_i = arl.get(i);
            total += tqdp_i.getClose();
        }
        return total;
    }

    /**
     * Returns the cached list itself. RSI clears and refills its list in place, so a caller
     * holding it sees recomputation; the other studies put a new list on each run, so an old
     * reference goes stale. A null or empty name gives an empty list, and an uncomputed name gives
     * null.
     */
    public ArrayList<ArrayList<TQDataPoint>> getStudyPoints(String study) {
        ArrayList<ArrayList<TQDataPoint>> alStudy = new ArrayList<ArrayList<TQDataPoint>>();

        if (study == null || study.equals("")) {
            return alStudy;
        }

        return studyHash.get(study);
    }
}
