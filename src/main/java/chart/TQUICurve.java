/*
 * Turns the chart's data rows into drawable series and paints them on an Android Canvas. computeUI
 * builds one price series from the selected range of getChartData().getDatas(), while computeStudy
 * and computeMainStudy build one series per list that getStudyPoints returns. Each builder has a
 * rebuild mode that recreates every point and an incremental mode that replaces only the point at
 * getSelRight(). The study builders end by filling legendTexts, and drawCurve fills legendColors
 * while it paints, so the legend arrays are complete only after both have run. drawCurve either
 * redraws every segment or only the last two of each series, and the getters read points back out
 * of the built series.
 */
package chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.text.NumberFormat;
import java.util.ArrayList;

import misc.TQMisc;

/**
 * Incremental builds and partial draws work on the series left here by an earlier full rebuild, so
 * a rebuild must come first for them to have anything to patch.
 */
public class TQUICurve implements IChartField{
  /**
   * One inner list per series. After computeUI, series 0 is the price series; after a study build,
   * it is the first non-null study list. Every getter except getMainStudyUIPoint reads series 0.
   */
  ArrayList<ArrayList<TQUIPoint>> curves = new ArrayList<ArrayList<TQUIPoint>>();
  String  studyName = ""; //研究名称

  /**
   * Both ends are inclusive: the builders visit every index from startID through endID.
   */
  int     startID = 0;    //相关数据的开区间计算开始的位置
  int     endID   = 0;    //相关数据的开区间计算结束的位置

  IUIChart    iuichart;

  /**
   * Five slots each, indexed by series number. For studies such as SMA, drawCurve writes
   * legendColors[k] for every series, so a sixth series throws and the outer catch in drawCurve
   * stops the draw.
   */
  int         legendColors[] = new int[5];
  String      legendTexts[]  = new String[5];

  /**
   * A value of 0 makes computeStudy, computeLegendTxt and drawCurve treat the study name as empty,
   * so only the price path runs. computeMainStudy blanks the name only when rebuilding.
   */
  int curveType = 0; //曲线类型 0 主图 1 指标图

  /**
   * floatFormat is set up here because computeLegendTxt formats BOLL and SAR parameters with it.
   */
  public TQUICurve(IUIChart p, int ct) {
    iuichart = p;
    curveType = ct;
    floatFormat = NumberFormat.getInstance();
    floatFormat.setMaximumFractionDigits(2);
  }

  /**
   * 计算UI画点坐标值
   */
  public void computeUI(boolean rebuild) {
    // Any exception is logged and swallowed. In rebuild mode a failure leaves curves empty,
    // because the series is added only after the loop finishes.
    try {
      if(rebuild) { //需要从头构建
        curves.clear(); //先清除
        // Rebuild reads both selection ends fresh; the incremental branch below keeps this
        // startID.
        startID = iuichart.getChartData().getSelLeft();
        endID   = iuichart.getChartData().getSelRight();

        ArrayList<TQUIPoint> pvs = new ArrayList<TQUIPoint>();
        // index advances in the for header, so a skipped null row still uses up a slot. With
        // startID 10, endID 14 and row 12 null, four points get indices 0, 1, 3 and 4, and list
        // position no longer equals index after the gap. The loop also stops at datas.size(), so a
        // selection past the end of the data yields fewer points.
        int index = 0;
        ArrayList<TQDataPoint> datas = iuichart.getChartData().getDatas();

        //空数据点也占用一个序号
        for(int i = startID; i < endID + 1 && i < datas.size(); i++, index++) {
          TQDataPoint data = datas.get(i);
          if(data == null) continue;
          TQUIPoint uipt = new TQUIPoint(iuichart, data);
          uipt.setIndex(index);

          // The last flag marks the final row of the whole data list, not of the selection. With
          // 100 rows it is set only when the selection reaches row 99.
          if(i == datas.size() - 1 ) uipt.setLast(true);

          // Each point computes its own screen coordinates before it is stored.
          uipt.computeUI();
          pvs.add(uipt);
        }
        curves.add(pvs);
      }
      else  { //无需从头构建
        //只更新最后一个点
        endID   = iuichart.getChartData().getSelRight() ;
        // Only endID is refreshed here; startID keeps its rebuild value, so the new point's index
        // is counted from the rebuild's left edge. For example, a rebuild over 10..14 followed by
        // selRight 15 gives index 5.
        ArrayList<TQDataPoint> datas = iuichart.getChartData().getDatas();

        // Without a prior rebuild there is no series to patch, and the call does nothing.
        if(curves.size() > 0) { //已有数据才更新
          ArrayList<TQUIPoint> pvs = curves.get(0);
          //用当前的数据更新最后一个点
          if(endID < datas.size()){
            TQDataPoint pt = datas.get(endID);
            if(pt == null)  return;

            TQUIPoint uipt = new TQUIPoint(iuichart, pt);
            uipt.setIndex(endID - startID);

            if(endID == datas.size() - 1 )
              uipt.setLast(true);
            uipt.computeUI();
            // The new point replaces the last one instead of extending the series, so the length
            // stays what the rebuild produced. An empty series makes remove(-1) throw, and the
            // catch below logs it.
            pvs.remove(pvs.size() - 1); //删除掉最后一个
            pvs.add(uipt);
          }
        }
      }
    } catch(Exception ex) {
      TQMisc.debugEx(
          "Exception at computeUI " + ex.getMessage());
    }
  }

  /**
   * 计算主图指标的UI画点坐标值
   */
  public void computeMainStudy(String study, boolean rebuild) {
    // This method has no catch, so exceptions reach the caller, and "NoMain" gets no special
    // treatment here.
    if(rebuild) { //需要从头构建
      curves.clear(); //先清除

      // With curveType 0, a rebuild clears curves and builds nothing. computeLegendTxt is not
      // called, so the legend texts keep their earlier values.
      if(curveType == 0) study = ""; //主图指标不需要研究数据

      startID = iuichart.getChartData().getSelLeft();
      endID   = iuichart.getChartData().getSelRight();

      if(!study.equals("")) {
        //获得研究数据与显示数据的关联
        ArrayList<ArrayList<TQDataPoint>> dpts = iuichart.getStudyPoints(study);
        // A null result leaves curves empty but still runs computeLegendTxt. Every slot then stays
        // blank, because there is no series to label.
        if(dpts != null)
          for(int j = 0; j < dpts.size(); j++) {
            ArrayList<TQDataPoint> cpts = dpts.get(j);
            // Null lists are skipped without adding a series, so later series shift down while
            // setStudySeq keeps the original j. The incremental branch looks series up by j, so
            // the two agree only when no earlier list was null.
            if(cpts == null) continue;

            ArrayList<TQUIPoint> pvs = new ArrayList<TQUIPoint>();
            int index = 0;


            // A PIVOTAL series holds a single point taken from element 0 of its list, with no
            // index, show or last flag set. drawCurve draws only that point.
            if(study.equals("PIVOTAL")) {
              if(cpts.size() > 0) {
                TQDataPoint pt = cpts.get(0);//只要一个点
                TQUIPoint uipt = new TQUIPoint(iuichart, pt);
                uipt.computeStudy(study);
                uipt.setStudySeq(j);
                pvs.add(uipt);
              }
            }
            else {
              // Same walk as computeUI: study lists are indexed like the data rows, i runs from
              // startID to endID inclusive and stops at the list length, and null entries still
              // use up an index.
              for(int i = startID; i < endID + 1 && i < cpts.size(); i++, index++) {
                TQDataPoint pdata = cpts.get(i);
                TQDataPoint pt = pdata;
                if(pt == null) continue;

                TQUIPoint uipt = new TQUIPoint(iuichart, pdata);
                uipt.setIndex(index);
                uipt.setShow(pt.getIsWorked());
                uipt.setStudySeq(j);

                // The last flag is relative to the end of this study list, not to the selection.
                if(i == cpts.size() - 1 )
                  uipt.setLast(true);
                uipt.computeStudy(study);
                pvs.add(uipt);
              }
            }
            curves.add(pvs);
          }
        computeLegendTxt(study);
      }
    }
    else {

      // Unlike computeUI, this branch also rereads startID, so the replacement's index is counted
      // from the current left edge.
      startID = iuichart.getChartData().getSelLeft();
      endID   = iuichart.getChartData().getSelRight();

      // curveType is not checked in this branch, so a type-0 curve still patches its series by
      // study name.
      if(!study.equals("")) {
        //获得研究数据与显示数据的关联
        ArrayList<ArrayList<TQDataPoint>> dpts = iuichart.getStudyPoints(study);
        if(dpts != null)
          for(int j = 0; j < dpts.size(); j++) {
            ArrayList<TQDataPoint> cpts = dpts.get(j);
            if(cpts == null) continue;
            // Series that the last rebuild did not build are left out here.
            if(curves.size() <= j) continue;
            ArrayList<TQUIPoint> pvs = curves.get(j);
            // In this branch a PIVOTAL point is appended, so the series grows by one on each call.
            // drawCurve and the series-0 getters still use its first element.
            if(study.equals("PIVOTAL")) {
              if(cpts.size() > 0) {
                TQDataPoint pt = cpts.get(0);//只要一个点
                TQUIPoint uipt = new TQUIPoint(iuichart, pt);
                uipt.computeStudy(study);
                uipt.setStudySeq(j);
                pvs.add(uipt);
              }
            }
            else {
              if(endID < cpts.size()){
                TQDataPoint pdata = cpts.get(endID);
                TQDataPoint pt = pdata;
                // A null entry at endID skips to the next series and leaves this one unchanged.
                if(pt == null) continue;

                TQUIPoint uipt = new TQUIPoint(iuichart, pdata);
                uipt.setIndex(endID - startID); //替换最后一个点
                uipt.setShow(pt.getIsWorked());
                uipt.setStudySeq(j);

                if(endID == cpts.size() - 1 )
                  uipt.setLast(true);
                uipt.computeStudy(study);
                // The size guard lets an empty series take its first point instead of throwing.
                if(pvs.size() > 0) pvs.remove(pvs.size() - 1); //删除掉最后一个
                pvs.add(uipt);
              }
            }
          }
        computeLegendTxt(study);
      }
    }

  }

  NumberFormat floatFormat;

  /**
   * Same rebuild and patch flow as computeMainStudy, but curveType 0 blanks the study in both
   * modes. "NoMain" is handled like an empty name and builds nothing, and no exception is caught
   * here.
   */
  public void computeStudy(String study, boolean rebuild) {
    if(curveType == 0) study = ""; //主图指标不需要研究数据

    if(rebuild) { //需要从头构建
      curves.clear(); //先清除

      startID = iuichart.getChartData().getSelLeft();
      endID   = iuichart.getChartData().getSelRight();

      // An empty or "NoMain" name leaves curves cleared after a rebuild and the legend texts as
      // they were.
      if(!study.equals("NoMain") && !study.equals("")) {
        //获得研究数据与显示数据的关联
        ArrayList<ArrayList<TQDataPoint>> dpts = iuichart.getStudyPoints(study);
        if(dpts != null)
          for(int j = 0; j < dpts.size(); j++) {
            ArrayList<TQDataPoint> cpts = dpts.get(j);
            if(cpts == null) continue;

            ArrayList<TQUIPoint> pvs = new ArrayList<TQUIPoint>();
            int index = 0;

            if(study.equals("PIVOTAL")) {
              if(cpts.size() > 0) {
                TQDataPoint pt = cpts.get(0);//只要一个点
                TQUIPoint uipt = new TQUIPoint(iuichart, pt);
                uipt.computeStudy(study);
                uipt.setStudySeq(j);
                pvs.add(uipt);
              }
            }
            else {
              for(int i = startID; i < endID + 1 && i < cpts.size(); i++, index++) {
                TQDataPoint pdata = cpts.get(i);
                TQDataPoint pt = pdata;
                if(pt == null) continue;

                TQUIPoint uipt = new TQUIPoint(iuichart, pdata);
                uipt.setIndex(index);
                uipt.setShow(pt.getIsWorked());
                uipt.setStudySeq(j);

                if(i == cpts.size() - 1 )
                  uipt.setLast(true);
                uipt.computeStudy(study);
                pvs.add(uipt);
              }
            }
            curves.add(pvs);
          }

        computeLegendTxt(study);
      }
    }
    else {
      startID = iuichart.getChartData().getSelLeft();
      endID   = iuichart.getChartData().getSelRight();

      if(!study.equals("NoMain") && !study.equals("")) {
        //获得研究数据与显示数据的关联
        ArrayList<ArrayList<TQDataPoint>> dpts = iuichart.getStudyPoints(study);
        if(dpts != null)
          for(int j = 0; j < dpts.size(); j++) {
            ArrayList<TQDataPoint> cpts = dpts.get(j);
            if(cpts == null) continue;
            // Series are looked up by j, matching the rebuild only if no earlier study list was
            // null.
            if(curves.size() <= j) continue;
            ArrayList<TQUIPoint> pvs = curves.get(j);
            // As in computeMainStudy, PIVOTAL appends here rather than replacing.
            if(study.equals("PIVOTAL")) {
              if(cpts.size() > 0) {
                TQDataPoint pt = cpts.get(0);//只要一个点
                TQUIPoint uipt = new TQUIPoint(iuichart, pt);
                uipt.computeStudy(study);
                uipt.setStudySeq(j);
                pvs.add(uipt);
              }
            }
            else {
              if(endID < cpts.size()){
                TQDataPoint pdata = cpts.get(endID);
                TQDataPoint pt = pdata;
                if(pt == null) continue;

                TQUIPoint uipt = new TQUIPoint(iuichart, pdata);
                uipt.setIndex(endID - startID); //替换最后一个点
                uipt.setShow(pt.getIsWorked());
                uipt.setStudySeq(j);

                if(endID == cpts.size() - 1 )
                  uipt.setLast(true);
                uipt.computeStudy(study);

                // Replacing keeps the series length equal to the rebuild's point count.
                if(pvs.size() > 0) pvs.remove(pvs.size() - 1); //删除掉最后一个
                pvs.add(uipt);
              }
            }
          }
        computeLegendTxt(study);
      }
    }
  }


  /**
   * 计算指标曲线的图例文字
   */
  private void computeLegendTxt(String curStudy) {
    // Slot j of legendTexts labels series j. Every slot is blanked first, then each series index i
    // writes to its own slot, or to slot 0 for the moving averages. Studies with fewer series
    // therefore leave the remaining slots empty. An exception, such as a parameter array shorter
    // than the series count, is logged and stops the filling.
    try {
      //通过是第几个指标来确定图例的文字
      if(curveType == 0) curStudy = ""; //主图指标不需要研究数据

      for(int j = 0; j < legendTexts.length; j++)
        legendTexts[j] = "";

      // The loop runs once per built series, so a study name with no branch below, the empty name
      // included, leaves every slot blank.
      for(int i = 0; i < curves.size(); i ++) {
        if(curStudy.equals("SMA")) {
          for(int j = curves.size(); j < legendTexts.length; j++)
            legendTexts[j] = "";

          // Slot 0 accumulates every period, e.g. params 5, 10, 20, 30, 60 give
          // "SMA(5,10,20,30,60)". The closing parenthesis is added at the last series.
          if(i == 0)
            legendTexts[i] = "SMA(" + DataMain.smaParams[i];
          else
            legendTexts[0] += "," + DataMain.smaParams[i];
          if(i == curves.size() - 1)
            legendTexts[0] += ")";
        }
        else if(curStudy.equals("WMA")) {
          for(int j = curves.size(); j < legendTexts.length; j++)
            legendTexts[j] = "";

          if(i == 0)
            legendTexts[i] = "WMA(" + DataMain.wmaParams[i];
          else
            legendTexts[0] += "," + DataMain.wmaParams[i];
          if(i == curves.size() - 1)
            legendTexts[0] += ")";
        }
        else if(curStudy.equals("EMA")) {
          for(int j = curves.size(); j < legendTexts.length; j++)
            legendTexts[j] = "";

          if(i == 0)
            legendTexts[i] = "EMA(" + DataMain.emaParams[i];
          else
            legendTexts[0] += "," + DataMain.emaParams[i];
          if(i == curves.size() - 1)
            legendTexts[0] += ")";
        }
        else if(curStudy.equals("BOLL")){
          for(int j = curves.size(); j < legendTexts.length; j++)
            legendTexts[j] = "";

          // Slot 0 gets the period as an int and the width through floatFormat; for example,
          // params 20 and 2.0 give "BOLL(20,2)". Series 1 and 2 are labelled "M" and "L".
          if(i == 0)
            legendTexts[0] = "BOLL("
                + (int)DataMain.bollParams[0] + ","
                + floatFormat.format(DataMain.bollParams[1]) + ")";
          else {
            if(i == 1)
              legendTexts[1] = "M";
            else if(i == 2)
              legendTexts[2] = "L";
          }
        }
        else if(curStudy.equals("SAR")) {
          // Only series 0 is labelled, with all three parameters; for example, 4, 0.02 and 0.2
          // give "SAR(4,0.02,0.2)".
          if(i == 0)
            legendTexts[0] =  "SAR("
                + (int)DataMain.sarParams[0] + ","
                + floatFormat.format(DataMain.sarParams[1]) + ","
                + floatFormat.format(DataMain.sarParams[2]) + ")";
        }
        else if(curStudy.equals("PCI")) {
          // Two series: the first shows the period with an "H" suffix, the second just "L".
          if(i == 0)
            legendTexts[0] = "PCI(" + DataMain.pciParams[0] + ")H";
          if(i == 1)
            legendTexts[1] = "L";
        }
        else if(curStudy.equals("BWAG")) {
          // Series after the first get a single space rather than an empty string.
          if(i == 0)
            legendTexts[0] =  "BWAG("
                + DataMain.bwagParam[0] + ","
                + DataMain.bwagParam[1] + ","
                + DataMain.bwagParam[2] + ")";
          else
            legendTexts[i] = " ";
        }
        else if(curStudy.equals("PIVOTAL")) {
          // The five series are labelled in order from R2 down to S2; any sixth series stays
          // blank.
          if(i == 0)
            legendTexts[i] = "R2";
          else if(i == 1)
            legendTexts[i] = "R1";
          else if(i == 2)
            legendTexts[i] = "PP";
          else if(i == 3)
            legendTexts[i] = "S1";
          else if(i == 4)
            legendTexts[i] = "S2";
        }
        else if(curStudy.equals("F1")) {
          if(i == 0)
            legendTexts[i] = "F1(" + DataMain.f1Param[0] + "," + DataMain.f1Param[1] + ")";
        }
        else if(curStudy.equals("Volume")) {
          // Volume and Turnover label series 0 with the plain name and series 1 with the SMA
          // period from DataStudy; for example, "SMA(5)" when volParam[0] is 5.
          if(i == 0)
            legendTexts[i] = "VOL";
          else if(i == 1)
            legendTexts[i] = "SMA(" + DataStudy.volParam[0] + ")";
        }
        else if(curStudy.equals("Turnover")) {
          if(i == 0)
            legendTexts[i] = "TURN";
          else if(i == 1)
            legendTexts[i] = "SMA(" + DataStudy.turnParam[0] + ")";
        }
        else if(curStudy.equals("RSI")) {
          if(i == 0)
            legendTexts[0] = "RSI(" + DataStudy.rsiParam[0] + ")";
          if(i == 1)
            legendTexts[1] = "RSI("+ DataStudy.rsiParam[1] + ")";
        }
        else if(curStudy.equals("MACD")) {
          // This inner catch limits a MACD failure to this one series, so the loop goes on to the
          // next.
          try {
            if(i == 0)
              legendTexts[0] = "MACD(" + DataStudy.macdParam[0] + ","
                  + DataStudy.macdParam[1] + "," + DataStudy.macdParam[2] + ")";
            if(i == 1)
              legendTexts[1] = "DAV";
            if(i == 2)
              legendTexts[2] = "DIF";
          }catch(Exception ex) {
            TQMisc.debugEx("TQUICurve compute study MACD exception");
          }
        }
        else if(curStudy.equals("KDL")) {
          if(i == 0)
            legendTexts[0] = "FStK(" + DataStudy.kdlParam[0] + "," + DataStudy.kdlParam[1] + ")";
          if(i == 1)
            legendTexts[1] = "FStD";
        }
        else if(curStudy.equals("SKDL")) {
          if(i == 0)
            legendTexts[0] = "SStK(" + DataStudy.skdlParam[0] + "," + DataStudy.skdlParam[1] + "," + DataStudy.skdlParam[2] + ")";
          if(i == 1)
            legendTexts[1] = "SStD";
        }
        else if(curStudy.equals("SKDL2")) {
          if(i == 0)
            legendTexts[0] = "SStK2(" + DataStudy.skdl2Param[0] + "," + DataStudy.skdl2Param[1] + "," + DataStudy.skdl2Param[2] + ")";
          if(i == 1)
            legendTexts[1] = "SStD2";
        }
        else if(curStudy.equals("SMI")) {
          if(i == 0)
            legendTexts[0] = "SMI(" + DataStudy.smiParam[0] + "," + DataStudy.smiParam[1] + "," + DataStudy.smiParam[2] + ")";
        }
        else if(curStudy.equals("Will")) {
          if(i == 0)
            legendTexts[0] = "William%R(" + DataStudy.willParam[0] + ")";
        }
        else if(curStudy.equals("DMI")) {
          // DMI labels its three series +DI and -DI, then ADX with its period.
          if(i == 0)
            legendTexts[0] = "+DI";
          else if(i == 1)
            legendTexts[1] = "-DI";
          else if(i == 2)
            legendTexts[2] = "ADX(" + DataStudy.dmiParam[0] + ")";
        }
        else if(curStudy.equals("CCI")) {
          if(i == 0)
            legendTexts[0] = "CCI(" + DataStudy.cciParam[0] + ")";
        }
        else if(curStudy.equals("ATR")) {
          if(i == 0)
            legendTexts[0] = "ATR(" + DataStudy.atrParam[0] + ")";
        }
      }
    }
    catch(Exception ex) {
      TQMisc.debugEx("Exception at TQUICurve.computeLegendTxt() " + ex.getMessage());
    }
  }

  /**
   * Paints each series in curves with a per-study color and records the color of series k in
   * legendColors[k]. With FullPhaseDraw true it redraws every segment; with false it redraws only
   * the last two segments of each series, to follow an incremental compute. Any exception is
   * logged and ends drawing of the remaining series.
   */
  public void drawCurve(String curStudy, Canvas c, Paint p, boolean FullPhaseDraw) {
    try{

      // A curveType of 0 forces the price path below.
      if(curveType == 0) curStudy = ""; //主图指标不需要研究数据

      // The color is saved before the loop so the finally block hands the Paint back unchanged
      // even if a draw throws.
      int cl = p.getColor();     //保存当前的颜色
      c.save();
      try {

      for(int k = 0; k < curves.size(); k++) {
        ArrayList<TQUIPoint> pvs = curves.get(k);

        // Colors are looked up by series index, so each color array needs at least as many entries
        // as its study has series. Studies such as SAR, KDL or CCI color only the listed series;
        // the others keep whatever paint color the previous series left.
        if(curStudy.equals("SMA")){
          legendColors[k] = DataMain.smaParamColors[k];
          p.setColor(DataMain.smaParamColors[k]);
        }
        else if(curStudy.equals("WMA")) {
          legendColors[k] = DataMain.wmaParamColors[k];
          p.setColor(DataMain.wmaParamColors[k]);
        }
        else if(curStudy.equals("EMA")) {
          legendColors[k] = DataMain.emaParamColors[k];
          p.setColor(DataMain.emaParamColors[k]);
        }
        else if(curStudy.equals("BOLL")) {
          legendColors[k] = DataMain.bollParamColors[k];
          p.setColor(DataMain.bollParamColors[k]);
        }
        else if(curStudy.equals("SAR")) {
          if(k == 0){ //以第一个为准
            legendColors[0] = DataMain.sarParamColors[0];
            p.setColor(DataMain.sarParamColors[0]);
          }
        }
        else if(curStudy.equals("PCI")) {
          if(k < DataMain.pciParamColors.length){
            legendColors[k] = DataMain.pciParamColors[k];
            p.setColor(DataMain.pciParamColors[k]);
          }
        }
        else if(curStudy.equals("BWAG")) {
          if(k < DataMain.bwagParamColors.length){
            legendColors[k] = DataMain.bwagParamColors[k];
            p.setColor(DataMain.bwagParamColors[k]);
          }
        }
        else if(curStudy.equals("PIVOTAL")) {
          if(k < 5){
            if(k == 0 || k == 1)
              legendColors[k] = DataMain.pivotalParamColors[0];
            else if(k == 3 || k == 4)
              legendColors[k] = DataMain.pivotalParamColors[2];
            else
              legendColors[k] = DataMain.pivotalParamColors[1];

            p.setColor(legendColors[k]);
          }
        }
        else if(curStudy.equals("F1")) {
          // F1 records a legend color but leaves the paint color as it was.
          legendColors[k] = DataMain.f1ParamColors[k];
        }
        else if(curStudy.equals("RSI")) {
          legendColors[k] = DataStudy.rsiParamColors[k];
          p.setColor(DataStudy.rsiParamColors[k]);
        }
        else if(curStudy.equals("MACD")) {
          try {
          legendColors[k] = DataStudy.macdParamColors[k];
          p.setColor(DataStudy.macdParamColors[k]);
          }catch(Exception ex) {
              TQMisc.debugEx("TQUICurve compute study MACD exception");
          }
        }
        else if(curStudy.equals("KDL")) {
          if(k == 0){
            legendColors[0] = DataStudy.kdlParamColors[0];
            p.setColor(DataStudy.kdlParamColors[0]);
          }
          if(k == 1){
            legendColors[1] = DataStudy.kdlParamColors[1];
            p.setColor(DataStudy.kdlParamColors[1]);
          }
        }
        else if(curStudy.equals("SKDL")) {
          if(k == 0){
            legendColors[0] = DataStudy.skdlParamColors[0];
            p.setColor(DataStudy.skdlParamColors[0]);
          }
          if(k == 1){
            legendColors[1] = DataStudy.skdlParamColors[1];
            p.setColor(DataStudy.skdlParamColors[1]);
          }
        }
        else if(curStudy.equals("SKDL2")) {
          if(k == 0){
            legendColors[0] = DataStudy.skdl2ParamColors[0];
            p.setColor(DataStudy.skdl2ParamColors[0]);
          }
          if(k == 1){
            legendColors[1] = DataStudy.skdl2ParamColors[1];
            p.setColor(DataStudy.skdl2ParamColors[1]);
          }
        }
        else if(curStudy.equals("SMI")) {
          if(k == 0){
            legendColors[0] = DataStudy.smiParamColors[0];
            p.setColor(DataStudy.smiParamColors[0]);
          }
        }
        else if(curStudy.equals("Will")) {
          if(k == 0){
            legendColors[0] = DataStudy.willParamColors[0];
            p.setColor(DataStudy.willParamColors[0]);
          }
        }
        else if(curStudy.equals("DMI")) {
          if(k < DataStudy.dmiParamColors.length){
            legendColors[k] = DataStudy.dmiParamColors[k];
            p.setColor(DataStudy.dmiParamColors[k]);
          }
        }
        else if(curStudy.equals("CCI")) {
          if(k == 0){
            legendColors[k] = DataStudy.cciParamColors[k];
            p.setColor(DataStudy.cciParamColors[k]);
          }
        }
        else if(curStudy.equals("ATR")) {
          if(k == 0){
            legendColors[k] = DataStudy.atrParamColors[k];
            p.setColor(DataStudy.atrParamColors[k]);
          }
        }
        else if(curStudy.equals("Volume")) {
          // Series 0 only records its legend color and keeps the current paint. Series 1 takes
          // color entry k + 1 = 2, skipping entry 1.
          if(k == 0)
            legendColors[k] = DataStudy.volParamColors[k];
          else if(k == 1)
            p.setColor(legendColors[k] = DataStudy.volParamColors[k + 1]);
        }
        else if(curStudy.equals("Turnover")) {
          if(k == 0)
            legendColors[k] = DataStudy.turnParamColors[k];
          if(k == 1)
            p.setColor(legendColors[k] = DataStudy.turnParamColors[k + 1]);
        }
        else {
          // Every other name, including the empty name used for price, draws in blue.
          p.setColor(Color.BLUE);
        }

        int posnum = pvs.size();
        //生成画图片段
        if(FullPhaseDraw){  //全构建的修复历史数据
          // lineType selects the price drawing style: "Line" uses point type 1, "Bar" type 3 and
          // "Candle" type 2.
          String lineType   = iuichart.getLineType();

          if(curStudy.equals("")) { //是股价则画
            int istart = 0;
            // Line draws segments from point i - 1 to i, so it starts at 1; Bar and Candle start
            // at 0 so that the first point can be drawn on its own.
            if(lineType.equals("Line")) istart = 1; //只有线图要跳过1点 否则还是从第一个点画
            for(int i = istart; i < posnum; i++) {
              TQUIPoint ppt1 = null, ppt2 = null;

              if(lineType.equals("Line")) {
                ppt1 = pvs.get(i - 1);
                ppt2 = pvs.get(i);
              }
              else {
                // At i == 0 there is no previous point, so ppt1 stays null.
                ppt1 = i == 0? null:pvs.get(i - 1); //前一个点
                ppt2 = pvs.get(i);
                if(ppt2 == null)
                  continue;

                // Only ppt2's type is set here; ppt1 already got its type on the previous
                // iteration.
                if(lineType.equals("Bar"))    //柱图
                  ppt2.setPointType(3);
                else if(lineType.equals("Candle")) //蜡烛图
                  ppt2.setPointType(2);
              }

              if(lineType.equals("Line")) {
                ppt1.setPointType(1);
                ppt2.setPointType(1);
                if(ppt2.y3 != 0 && ppt1.y3 != 0)
                  ppt2.draw(c, p, ppt1);
                else
                  ppt2.draw(c, p, ppt1);
              }
              else {
                //柱图与蜡烛图特定的线
                if(i == 0) {//第一个点
                  //画第一个点
                  ppt2.draw(c, p, null);
                }

                // After the first point, each Bar or Candle point is drawn against its
                // predecessor.
                if(ppt1 != null){
                  if(ppt2.y3 != 0 && ppt1.y3 != 0)
                    ppt2.draw(c, p, ppt1);
                  else
                    ppt2.draw(c, p, ppt1);
                }
              }
            }

          }
          else if (curStudy.equals("PIVOTAL")) { //多交易日一条线
            // Each PIVOTAL series draws only its element 0, with type 6.
            if(pvs.size() > 0) {
              TQUIPoint ppt1 = pvs.get(0); //直接取第一点 保证在有效范围内
              ppt1.setPointType(6);
              ppt1.draw(c, p, null);
            }
          }
          else { //画指标线
            // Segments start at i = 1, so a series with fewer than two points draws nothing.
            for(int i = 1; i < posnum; i++) {
              TQUIPoint ppt1 = pvs.get(i - 1);
              TQUIPoint ppt2 = pvs.get(i);

              // The type depends only on the study and the series: series 0 of Volume or Turnover
              // and series 2 of MACD use 4, SAR uses 5, F1 uses 7 and everything else uses 1.
              int type = 1;

                if(curStudy.equals("SMA") || curStudy.equals("SMA") || curStudy.equals("SMA")) {
                  type = 1;
                }
                else if(curStudy.equals("Volume") || curStudy.equals("Turnover")) {
                  if(k == 0)
                    type = 4;
                  else
                    type = 1;
                }
                else if(curStudy.equals("SAR")) {
                  type = 5;
                }
                else if(curStudy.equals("F1")) {
                  type = 7;
                }
                else if(curStudy.equals("MACD")) {
                  if(k == 2) //第三条曲线 DIF
                    type = 4;
                  else
                    type = 1;
                }
                else
                  type = 1;

                // Non-line types skip a pair with a null point, and they draw the series' first
                // point alone before its first segment.
                if(type != 1) {
                  if(ppt1 == null || ppt2 == null)
                    continue;

                  ppt1.setPointType(type);
                  ppt2.setPointType(type);
                  if(i == 1) { //只画这一段的第一个点
                    ppt1.draw(c, p, null);
                  }

                  if(type == 4 || type == 5 || type == 7) //这些类型不判断y3
                    ppt2.draw(c, p, ppt1);
                  else {
                    if(ppt2.y3 != 0 && ppt1.y3 != 0)
                      ppt2.draw(c, p, ppt1);
                    else
                      ppt2.draw(c, p, ppt1);
                  }
                }
                else { //普通线模式
                  // A line segment is drawn only when both ends have a non-zero y3, so a zero y3
                  // leaves a gap around that point. For example, y3 of zero at point 7 skips both
                  // segments 6–7 and 7–8.
                  ppt1.setPointType(type);
                  ppt2.setPointType(type);
                  if(ppt2.y3 != 0 && ppt1.y3 != 0)
                    ppt2.draw(c, p, ppt1);
                }
            }
          }
        }
        else { //只修补未构建部分
          String lineType = iuichart.getLineType();
          // This partial pass assumes every earlier segment is already on the canvas and redraws
          // only the tail.
          if(curStudy.equals("")) { //是股价则画
            // Redraws only the last two segments, i = posnum - 2 and posnum - 1. For example,
            // posnum 50 draws 47 to 48 and 48 to 49. With fewer than three points the start is
            // held at 1, so only the segments that exist are drawn.
            int istart = Math.max(posnum - 2, 1);

            if(lineType.equals("Line")) { //线图 还要多画一个 这个可以直接与第一个相接
              for(int i = istart; i < posnum; i++) {
                TQUIPoint ppt1 = pvs.get(i - 1);
                TQUIPoint ppt2 = pvs.get(i);

                ppt1.setPointType(1);
                ppt2.setPointType(1);
                if(ppt2.y3 != 0 && ppt1.y3 != 0)
                  ppt2.draw(c, p, ppt1);
              }
            }
            else {
              for(int i = istart; i < posnum; i++) {
                TQUIPoint ppt1 = pvs.get(i - 1);
                TQUIPoint ppt2 = pvs.get(i);

                if(ppt1 == null || ppt2 == null)
                  continue;

                // Both ends get their type here, because a partial pass does not run over the
                // earlier point.
                if(lineType.equals("Bar")) {        //设定画图模式
                  ppt1.setPointType(3);
                  ppt2.setPointType(3);
                }
                else if(lineType.equals("Candle")) { //设定画图模式
                  ppt1.setPointType(2);
                  ppt2.setPointType(2);
                }

                // With istart = posnum - 2 held at 1, i equals 1 only when posnum is 2 or 3.
                if(i == 1) { //只画这一段的第一个点
                  ppt1.draw(c, p, null); //第一段画有效范围内的第一个点
                }

                // Unlike the full redraw, the partial pass applies the y3 check to Bar and Candle
                // segments as well.
                if(ppt2.y3 != 0 && ppt1.y3 != 0)
                  ppt2.draw(c, p, ppt1);
              }
            }
          }
          else if (curStudy.equals("PIVOTAL")) { //多交易日一条线
            // Same single-point drawing as on the full redraw.
            if(pvs.size() > 0) {
              TQUIPoint ppt1 = pvs.get(0); //直接取第一点 保证在有效范围内
              ppt1.setPointType(6);
              ppt1.draw(c, p, null);
            }
          }
          else { //画指标线
            // F1 takes type 7 here, as on the full redraw.
            int type = 1;
            if(curStudy.equals("SMA") || curStudy.equals("SMA") || curStudy.equals("SMA")) {
              type = 1;
            }
            else if(curStudy.equals("Volume") || curStudy.equals("Turnover")) {
              if(k == 0)
                type = 4;
              else
                type = 1;
            }
            else if(curStudy.equals("SAR")) {
              type = 5;
            }
            else if(curStudy.equals("F1")) {
              type = 7;
            }
            else if(curStudy.equals("MACD")) {
              if(k == 2) //第三条曲线 DIF
                type = 4;
              else
                type = 1;
            }
            else
              type = 1;

            // Same per-type rules as the full redraw, limited to the last two segments. i equals 1
            // only when the series has two or three points, so only then is the first point
            // redrawn on its own.
            if(type != 1) {
              for(int i = Math.max(posnum - 2, 1); i < posnum; i++) {
                TQUIPoint ppt1 = pvs.get(i - 1);
                TQUIPoint ppt2 = pvs.get(i);

                if(ppt1 == null || ppt2 == null)
                  continue;

                ppt1.setPointType(type);
                ppt2.setPointType(type);
                if(i == 1) { //只画这一段的第一个点
                  ppt1.draw(c, p, null);
                }

                if(type == 4 || type == 5 || type == 7) //这些类型不判断y3
                  ppt2.draw(c, p, ppt1);
                else {
                  if(ppt2.y3 != 0 && ppt1.y3 != 0)
                    ppt2.draw(c, p, ppt1);
                }
              }
            }
            else {
              // Type-1 indicator segments still need a non-zero y3 at both ends.
              int istart = Math.max(posnum - 2, 1);
              for(int i = istart; i < posnum; i++) {
                TQUIPoint ppt1 = pvs.get(i - 1);
                TQUIPoint ppt2 = pvs.get(i);

                ppt1.setPointType(type);
                ppt2.setPointType(type);
                if(ppt2.y3 != 0 && ppt1.y3 != 0)
                  ppt2.draw(c, p, ppt1);
              }
            }

          }
        }
      }
      } finally {
        // Restores the caller's paint color and canvas state whether drawing finished or threw.
        p.setColor(cl);    //恢复原来的颜色
        c.restore();
      }
    } catch(Exception ex){
      // The exception is logged, and the caller gets no error.
      TQMisc.debugEx("Exception at TQUICurve.drawCruve() " + ex.getMessage());
    }
  }

  /**
   * 获得与显示数据相关的画点位置
   */
  public TQUIPoint getUIPoint(int id){
    // Reads series 0 by list position, which differs from a point's index once a null row has been
    // skipped. A negative id passes the size check and throws.
    if(curves.size() > 0){
      ArrayList<TQUIPoint> pvs = curves.get(0);
      if(pvs.size() > id)
        return pvs.get(id);
      else
        return null;
    }
    else
      return null;
  }

  /**
   * 获得研究画点
   */
  public TQUIPoint getLatestStudyUIPoint(){
    // Returns the last point of series 0, or null when nothing has been built.
    if(curves == null || curves.size() == 0) return null;
    ArrayList<TQUIPoint> pvs = curves.get(0);
    if(pvs == null || pvs.size() <= 0) return null;
    return pvs.get(pvs.size() - 1);
  }

  /**
   * 获得研究画点
   */
  public TQUIPoint getStudyUIPoint(int idx){
    // Both bounds are checked, so any out-of-range idx gives null.
    if(curves == null || curves.size() == 0) return null;
    ArrayList<TQUIPoint> pvs = curves.get(0);
    if(pvs == null || idx < 0 || idx >= pvs.size()) return null;
    return pvs.get(idx);
  }

  /**
   * 获得与显示数据相关的画点位置
   */
  public TQUIPoint getLatesUIPoint(){
    // Same result as getLatestStudyUIPoint for the last point of series 0.
    if(curves.size() > 0){
      ArrayList<TQUIPoint> pvs = curves.get(0);
      if(pvs.size() > 0)
        return pvs.get(pvs.size() - 1);
      else
        return null;
    }
    else
      return null;
  }

  /**
   * 获得某个研究数据画点（在已显示的指标线中的）
   */
  public TQUIPoint getMainStudyUIPoint(int k, int id){
    // k selects the series and id the position within it. Both must be non-negative, since neither
    // is checked against zero before its get call.
    if(curves == null || curves.size() <= 0 || k >= curves.size()) return null;
    ArrayList<TQUIPoint> pvs = curves.get(k);
    if(pvs == null || k < 0 || id >= pvs.size()) return null;
    return pvs.get(id);
  }

  /**
   * 获得指标研究数据的颜色
   */
  public int[] getLegendColors() {
    // Returns the array itself, which each drawCurve rewrites, so callers see later changes and
    // any writes they make alter it.
    return legendColors;
  }

  /**
   * Filled by the study builders' legend step; computeUI does not change it.
   */
  public String[] getLegendTexts() {
    return legendTexts;
  }

}
