/*
 * Shows a price chart for one symbol: a header with name, bid, ask, open/high/low/close and
 * change, then a main chart, an optional sub study chart and an x axis, all drawn through a
 * ChartPanel. The user's choices (span, line type, main studies, sub study, font adjustment,
 * colours, symbol) are stored in the "TQAndroid" shared preferences, and onStart restores them.
 * Typing a symbol calls chartModel.requestSymbol. The model answers through onSymbolSucess, which
 * requests the data, then through onDataFinished or onDataNo and the name, bid and ask updates.
 * These callbacks only post Messages to Handlers held as fields, and the view changes happen in
 * those handlers. Touch callbacks from the panel turn pixel moves into moves by data id for the
 * model, and computeChart followed by drawChart repaints the charts. chartModel is fetched in
 * onStart, so every path that uses it depends on onStart having run.
 */
package chart;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.tq.R;
import com.tq.TQApp;

import image.KeyboardLayout;

import java.text.NumberFormat;
import java.util.ArrayList;

import misc.TQActivity;
import misc.TQMisc;

import model.ChartModel;
import model.IChartListener;

public class TQChart extends TQActivity implements IChartListener,IChartPane,
IChartField,ChartSettingDialog.ChartSettingDialogListener {
	/**
	 * Pixel amount added to each header text size, persisted as "fontadj_chart". It is static, so
	 * it is shared by every instance, and onCreate and adjustFontSize reload it.
	 */
	public static int FONT_ADJ;
	public static int LINE_WIDTH_INDEX;
	/**
	 * Count of data points requested from the model, and the maximum of the horizontal progress
	 * bar; onOKClick replaces it with the stored "max_ticks" value.
	 */
	public static int MAX_TICKS = 100;
	final static String[] lineTypes = new String[] { "Line", "Bar", "Candle" };
	/**
	 * Span letters indexed by spanIndex, in the same order as the R.array.spans labels shown on
	 * the span button. After onStart or a confirmed choice, spanType equals spanTypes[spanIndex];
	 * 'R' and 'T' limit the line type to the first entry.
	 */
	final static char[] spanTypes = new char[] { 'R', 'T', 'M', 'V', 'Q', 'F',
			'H', 'I', 'J', 'K', 'D', 'W', 'O' };
	/**
	 * Main study ids in R.array.main_studies order; bit i of the stored "main_study" mask selects
	 * main_IDS[i].
	 */
	final static String[] main_IDS = new String[] { "SMA", "EMA", "WMA",
			"BOLL", "SAR", "PCI", "BWAG", "PIVOTAL", "F1" };
	/**
	 * Sub study ids indexed by subStudyIndex; entry 0, "NoSub", means no sub chart is computed or
	 * painted.
	 */
	final static String[] sub_IDS = new String[] { "NoSub", "Volume", "Turnover", "RSI",
		"MACD", "KDL", "SKDL", "SKDL2", "SMI", "Will", "DMI", "CCI", "ATR" };
	/**
	 * Chart colours shared by all instances; onStart and onConfigurationChanged reload them from
	 * preferences, and updateColor pushes them to the charts and the header.
	 */
	public static int backgroundColor = Color.WHITE;
	public static int axisBackgroundColor = Color.WHITE;
	public static int gridColor = Color.LTGRAY;
	public static int axisColor = Color.BLACK;
	EditText syminput = null;
	String symbol = "";
	String lineType = "Line";
	char spanType = 'D';
	/**
	 * Position in lineTypes and R.array.line_types; showLineTypeChoice changes it while the dialog
	 * is open.
	 */
	int lineTypeIndex;
	int spanIndex;
	Button spanBt;
	Button typeBt;
	Button mainBt;
	Button subBt;
	AlertDialog spanDlg;
	AlertDialog lineDlg;
	AlertDialog mainDlg;
	AlertDialog subDlg;
	ImageButton menuBt;
	/**
	 * The underscore copies hold the last confirmed choices; each dialog's Cancel button copies
	 * them back into the working fields.
	 */
	int _lineTypeIndex;
	int _spanIndex;
	int _subStudyIndex;
	int _mainStudySettingIndex;
	/**
	 * Spinner shown while a symbol or its data is requested; created lazily and reused.
	 */
	ProgressDialog mProcessDialog = null;
	/**
	 * Horizontal progress bar driven by processHandler messages whose what is above zero.
	 */
	ProgressDialog mProcessDialog2 = null;
	ChartModel chartModel;
	/**
	 * Working checkbox state of the main study dialog, one entry per main_IDS item; mainStudies is
	 * rebuilt from it when the choice is confirmed.
	 */
	boolean mainStudyIndices[];
	int mainStudySettingIndex;
	/**
	 * Ids of the selected main studies in main_IDS order; getMainStudies hands out this same list,
	 * so it is rebuilt in place.
	 */
	ArrayList<String> mainStudies = new ArrayList<String>();
	int subStudyIndex;
	String subStudy = "NoSub";
	boolean _mainStudyIndices[];
	TextView name;
	TextView datetime;
	TextView bid;
	TextView ask;
	TextView open;
	TextView high;
	TextView low;
	TextView close;
	TextView change;
	TQUIXAxis uixMainAxis;
	MainChart mainChart = null;
	StudyChart studyChart = null;
	ChartPanel chartPanel = null;
	/**
	 * Input state reset each time the soft keyboard opens; keyListener uses isInputed so the first
	 * key typed replaces the old symbol text.
	 */
	boolean isSoftKBShow = false;
	boolean isOKPressed = false;
	boolean isInputed = false;

	/**
	 * Index into chartModel.getDatas() whose values fill the header; the cross sets it, and
	 * onCancelCross moves it to the last point.
	 */
	int selectPointId = 0;
	int lastCrossX = 0;
	/**
	 * Axis slot positions and their data ids captured when a touch begins; onXMove does nothing
	 * while they are null.
	 */
	Point lastXSpaceArray[] = null;
	int lastIDsArray[] = null;

	/**
	 * Data ids under the first and second touch when the touch began, and the ids last sent to the
	 * model, so repeated identical moves are not sent again.
	 */
	int startID1 = 0;
	int startID2 = 0;
	int lastTouchID1 = 0;
	int lastTouchID2 = 0;
	/**
	 * Text sizes read from the layout once, so each FONT_ADJ is added to the base size instead of
	 * piling up on earlier adjustments.
	 */
	float baseValSize;
	float baTxtSize;
	float nameTxtSize;
	float dateTxtSize;
	float changeTxtSize;
	/**
	 * Kind of the last user change: 0 symbol, 1 span, 2 line type, 4 study.
	 */
	int changeType;
	long lastMills;
	/**
	 * Time of the last full redraw; paintCharthandler skips redraws that come within 500 ms of it.
	 */
	long lastRefreshTime;
	int showPoints = 0;
	int currChartSettingTabIndex = 0;
	NumberFormat chFormat = NumberFormat.getInstance();
	NumberFormat baseFormat = NumberFormat.getInstance();
	boolean isColorSet = false;
	/**
	 * Set once data has arrived or none was found, so later progress posts do not reopen a dialog;
	 * onSymbolSucess clears it for the next request.
	 */
	boolean isDataFinishedTrans = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// chartModel and syminput are not set here; onStart sets them before anything that uses
		// them runs.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		SharedPreferences sharedata = getSharedPreferences("TQAndroid", 0);
		FONT_ADJ = sharedata.getInt("fontadj_chart", 0);

		setContentView(R.layout.chart);
		// Build.VERSION.SDK is a numeric string; above API level 10 the keyboard layout reports
		// when the soft keyboard is shown or hidden.
		if (Integer.parseInt(Build.VERSION.SDK) > 10) {
			KeyboardLayout keyboardLayout = (KeyboardLayout) findViewById(R.id.keyboardLayout2);
			keyboardLayout.setOnkbdStateListener(keybdsListener);
		}
		// Placeholders sized to main_IDS; onStart replaces both arrays from the stored mask.
		mainStudyIndices = new boolean[main_IDS.length];
		_mainStudyIndices = new boolean[main_IDS.length];
		chartPanel = (ChartPanel) findViewById(R.id.chartpanel);
		chartPanel.setIChartPane(this);
		mainChart = new MainChart(this, this);
		studyChart = new StudyChart(this, this);
		uixMainAxis = new TQUIXAxis(this);

		name = (TextView) findViewById(R.id.name);
		datetime = (TextView) findViewById(R.id.date);
		bid = (TextView) findViewById(R.id.bid);
		ask = (TextView) findViewById(R.id.ask);
		open = (TextView) findViewById(R.id.open);
		high = (TextView) findViewById(R.id.high);
		low = (TextView) findViewById(R.id.low);
		close = (TextView) findViewById(R.id.close);
		change = (TextView) findViewById(R.id.change);

		// Header texts are capped at 60 pixels high.
		name.setMaxHeight(60);
		datetime.setMaxHeight(60);
		bid.setMaxHeight(60);
		ask.setMaxHeight(60);
		open.setMaxHeight(60);
		high.setMaxHeight(60);
		low.setMaxHeight(60);
		close.setMaxHeight(60);
		change.setMaxHeight(60);
		
		// Base sizes must be read before applyFontAdj, which changes the text sizes these calls
		// return.
		nameTxtSize = name.getTextSize();
		dateTxtSize = datetime.getTextSize();
		baTxtSize = bid.getTextSize();
		baseValSize = open.getTextSize();
		changeTxtSize = change.getTextSize();
		applyFontAdj();
	}

	/** Sets the header texts to their layout sizes plus FONT_ADJ. */
	private void applyFontAdj() {
		// getTextSize returns pixels, so COMPLEX_UNIT_PX keeps the base size plus FONT_ADJ in the
		// same unit; for example, 30 px with FONT_ADJ 2 becomes 32 px.
		name.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameTxtSize + FONT_ADJ);
		datetime.setTextSize(TypedValue.COMPLEX_UNIT_PX, dateTxtSize + FONT_ADJ);
		bid.setTextSize(TypedValue.COMPLEX_UNIT_PX, baTxtSize + FONT_ADJ);
		ask.setTextSize(TypedValue.COMPLEX_UNIT_PX, baTxtSize + FONT_ADJ);
		open.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseValSize + FONT_ADJ);
		high.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseValSize + FONT_ADJ);
		low.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseValSize + FONT_ADJ);
		close.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseValSize + FONT_ADJ);
		change.setTextSize(TypedValue.COMPLEX_UNIT_PX, changeTxtSize + FONT_ADJ);
	}

	/**
	 * Opens the chart setting dialog on the given study tab; this activity serves as the dialog's
	 * context, pane, field source and listener, and onOKClick and onCancelClick are its callbacks.
	 */
	@Override
	public void showSettingDlg(int setTabIndex) {
		ChartSettingDialog chartSettingDlg = new ChartSettingDialog(this,this,this,this);
		chartSettingDlg.show();
		chartSettingDlg.loadStudySetting(setTabIndex);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The layout is inflated again, so every view reference, tag and listener is fetched and
		// set again before use. The symbol passed in the intent wins over the stored one.
		super.onConfigurationChanged(newConfig);
		setContentView(R.layout.chart);
		if (Integer.parseInt(Build.VERSION.SDK) > 10) {
			KeyboardLayout keyboardLayout = (KeyboardLayout) findViewById(R.id.keyboardLayout2);
			keyboardLayout.setOnkbdStateListener(keybdsListener);
		}
		chartPanel = (ChartPanel) findViewById(R.id.chartpanel);
		chartPanel.setIChartPane(this);		
		SharedPreferences sharedata = getSharedPreferences("TQAndroid", 0);
		syminput = (EditText) findViewById(R.id.chart_sym);
		syminput.setTag("sym_input");
		syminput.setImeOptions(EditorInfo.IME_ACTION_DONE);
		syminput.setOnEditorActionListener(mEditorActionListener);
		syminput.setOnClickListener(mClickListener);
		syminput.setOnKeyListener(keyListener);
		backgroundColor = sharedata.getInt("chart_backgroud", Color.WHITE);
		gridColor = sharedata.getInt("grid_color", Color.LTGRAY);
		axisBackgroundColor = sharedata.getInt("axis_backgroud", Color.WHITE);
		axisColor = sharedata.getInt("axis_color", Color.BLACK);
		String symbol_j = sharedata.getString("chart_symbol", "");
		String symbol_i = "";
		if (getIntent() != null && getIntent().getExtras() != null) {
			symbol_i = getIntent().getExtras().getString("symbol");
		}
		// A non-blank intent symbol is used trimmed; otherwise the stored symbol is used if it is
		// not empty.
		if (symbol_i != null && !symbol_i.trim().equals(""))
			symbol = symbol_i.trim();
		else if (!symbol_j.equals("")) {
			symbol = symbol_j;
		}
		if (!symbol.equals("")) {
			syminput.setText(symbol);
		}
		// Buttons are relabelled from the current indices, and the panel size is laid out again
		// for the new orientation.
		loadHeaderButtons();
		computeDimensions();
		// The header views are new objects after setContentView, so they are looked up again
		// before updateColor and setLatestData write to them.
		name = (TextView) findViewById(R.id.name);
		datetime = (TextView) findViewById(R.id.date);
		bid = (TextView) findViewById(R.id.bid);
		ask = (TextView) findViewById(R.id.ask);
		open = (TextView) findViewById(R.id.open);
		high = (TextView) findViewById(R.id.high);
		low = (TextView) findViewById(R.id.low);
		close = (TextView) findViewById(R.id.close);
		change = (TextView) findViewById(R.id.change);
		// Colours are applied, the model's name and bid/ask caches are refreshed, and the header
		// is refilled from the latest point.
		updateColor();
		chartModel.updateNameCache();
		chartModel.updateBidAskCache();
		setLatestData();
		onCancelCross();
	}

	@Override
	protected String getPageTitle() {
		return getResources().getString(R.string.CHART);
	}

	/**
	 * Labels the four header buttons from the resource arrays at the current indices, and tags
	 * them so mClickListener can route each click by tag. The main study button always shows the
	 * generic label. The settings button is optional in the layout and is only wired when found.
	 */
	private void loadHeaderButtons() {
		spanBt = (Button) findViewById(R.id.chart_span); 
		spanBt.setTag("span");
		spanBt.setOnClickListener(mClickListener);
		CharSequence[] entries = getResources()
				.getTextArray(R.array.spans);
		spanBt.setText(entries[spanIndex].toString());
		typeBt = (Button) findViewById(R.id.chart_line_type); 
		typeBt.setTag("line_type");
		typeBt.setOnClickListener(mClickListener);
		entries = getResources()
				.getTextArray(R.array.line_types);
		typeBt.setText(entries[lineTypeIndex].toString());
		mainBt = (Button) findViewById(R.id.chart_main_study); 
		mainBt.setTag("main_study");
		mainBt.setOnClickListener(mClickListener);
		entries = getResources()
				.getTextArray(R.array.main_studies);
		mainBt.setText(getString(R.string.CHART_MAIN));
		subBt = (Button) findViewById(R.id.chart_sub_study); 
		subBt.setTag("sub_study");
		subBt.setOnClickListener(mClickListener);
		entries = getResources()
				.getTextArray(R.array.sub_studies);
		subBt.setText(entries[subStudyIndex].toString());		
		ImageButton chart_set = (ImageButton) findViewById(R.id.chart_set_bt);
		if(chart_set!=null){
			chart_set.setTag("chart_set");
			chart_set.setOnClickListener(mClickListener);
		}
		menuBt = (ImageButton) findViewById(R.id.menu);
		menuBt.setTag("menu");
		menuBt.setOnClickListener(mClickListener);
	}

	/**
	 * Single choice over R.array.spans. A tap only changes spanIndex; OK applies it, and Cancel
	 * restores _spanIndex. When connected with a symbol typed, OK requests the symbol again, and
	 * onSymbolSucess then requests data for spanTypes[spanIndex].
	 */
	public void showSpanChoice() {
		AlertDialog.Builder span_tip = new AlertDialog.Builder(this);
		span_tip.setTitle(R.string.CHART_SPAN);
		span_tip.setSingleChoiceItems(R.array.spans, spanIndex,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int n) {
					// Taps change spanIndex right away; it is committed only by OK.
					spanIndex = n;
				}
			});
		span_tip.setPositiveButton(R.string.OK,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int n) {
					CharSequence[] entries = getResources()
					.getTextArray(R.array.spans);
					spanBt.setText(entries[spanIndex].toString());
					SharedPreferences preferences = getSharedPreferences(
							"TQAndroid", 0);
					SharedPreferences.Editor preferencesEd = preferences.edit();
					spanType = spanTypes[spanIndex];
					// Per tick and per change spans allow only the first line type, so the line
					// type is forced to index 0 and stored.
					if(spanType=='R'||spanType=='T'){
						//if is perTick or perChange
						lineTypeIndex = 0;
						entries = getResources().getTextArray(
								R.array.line_types);
						typeBt.setText(entries[lineTypeIndex].toString());
						preferencesEd.putInt("line_type", lineTypeIndex);
						preferencesEd.commit();
						lineType = lineTypes[lineTypeIndex];
						_lineTypeIndex = lineTypeIndex;
					}
					// The span is stored as its character; for example 'D' is stored as 68.
					// onStart reads values outside 0 to 10 as a span character.
					preferencesEd.putInt("chart_span", spanType);
					preferencesEd.commit();
					_spanIndex = spanIndex;
					changeType = 1;
					// The symbol is requested again only when connected and the input is not
					// empty; otherwise the new span is only stored.
					String strSymbol = syminput.getText().toString();
					if(TQMisc.getLogonFlag()==TQMisc.STATE_CONNECTED
							&&!strSymbol.equals("")){
						// The intent extra is updated only when the intent already carries extras,
						// so that onStart later picks up this symbol.
						if (getIntent().getExtras() != null) 
							getIntent().putExtra("symbol", strSymbol);
						showProcessDialog(
								getResources().getString(R.string.CHART_SYM_REQUEST)+" "+strSymbol);
						chartModel.requestSymbol(strSymbol);
						symbol=strSymbol;
					}
				}
			});
		span_tip.setNegativeButton(R.string.CANCEL,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int n) {
						// Cancel restores the span confirmed last.
						spanIndex = _spanIndex;
					}
				});
		span_tip.create().show();
	}

	/**
	 * List adapter whose rows can be disabled. disableOptions[i] set to true means row i is
	 * enabled, and rows past the array's end are enabled.
	 */
	private static class LineTypeAdapter extends ArrayAdapter<CharSequence> {
		boolean[] disableOptions=null;
		private LineTypeAdapter(Context context, int textViewResourceId,
				CharSequence[] objects,boolean[] disableOptions) {
			super(context, textViewResourceId, objects);
			this.disableOptions=disableOptions;
		}

		public static LineTypeAdapter createFromResource(Context context,
				int textArrayResId, int textViewResId,boolean[] disableOptions) {
			CharSequence[] strings = context.getResources().getTextArray(
					textArrayResId);
			return new LineTypeAdapter(context, textViewResId, strings, disableOptions);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			// Disabled rows are drawn greyed out, in addition to refusing clicks through
			// isEnabled.
			view.setEnabled(isEnabled(position));
			return view;
		}

		@Override
		public boolean isEnabled(int position) {
			// For example, with {true, false, false} only row 0 can be picked.
			if(position<disableOptions.length){
				return disableOptions[position];
			}
			return true;
		}			
		/**
		 * Returning false makes the ListView ask isEnabled for each row.
		 */
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
	}
	
	/**
	 * A custom ListView stands in for the builder's choice list so that rows can be disabled. OK
	 * stores the line type and repaints through onLineTypeChanged, and Cancel restores
	 * _lineTypeIndex.
	 */
	public void showLineTypeChoice() {
		AlertDialog.Builder type_tip = new AlertDialog.Builder(this);
		type_tip.setTitle(R.string.CHART_LINE_TYPE);
		ListView lsv=new ListView(this);
		// Sized from R.array.line_types; the code writes indices 1 and 2, so the array needs at
		// least three entries.
		boolean[] disableOptions= new boolean[getResources().getTextArray(R.array.line_types).length];
		disableOptions[0]=true;
		// For span 'R' or 'T' only "Line" can be chosen; other spans allow all three types.
		if(spanType=='R'||spanType=='T'){
			disableOptions[1]=false;
			disableOptions[2]=false;
		}else{
			disableOptions[1]=true;
			disableOptions[2]=true;
		}
		LineTypeAdapter adapter =LineTypeAdapter.createFromResource(
				this, R.array.line_types,
				 android.R.layout.simple_list_item_single_choice,disableOptions);
		lsv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lsv.setAdapter(adapter);	
		// The current line type starts checked, and clicks only change lineTypeIndex until OK.
		lsv.setItemChecked(lineTypeIndex, true);
		lsv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				lineTypeIndex = position;
			}
		});
		
		type_tip.setView(lsv);
		type_tip.setPositiveButton(R.string.OK,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int n) {
						CharSequence[] entries = getResources()
								.getTextArray(R.array.line_types);
						typeBt.setText(entries[lineTypeIndex].toString());
						SharedPreferences preferences = getSharedPreferences(
								"TQAndroid", 0);
						SharedPreferences.Editor preferencesEd = preferences.edit();
						preferencesEd.putInt("line_type", lineTypeIndex);
						preferencesEd.commit();
						// lineType is looked up in lineTypes by the same index as the resource
						// label, so both arrays must keep the same order.
						lineType = lineTypes[lineTypeIndex];
						_lineTypeIndex = lineTypeIndex;
						changeType = 2;
						onLineTypeChanged();
					}
				});
		type_tip.setNegativeButton(R.string.CANCEL,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int n) {
						lineTypeIndex = _lineTypeIndex;
					}
				});
		type_tip.create().show();

	}

	/**
	 * Stores and returns the tab index used by the chart setting dialog.
	 */
	@Override
	public void setSettingTabIndex(int settingIndex) {
		currChartSettingTabIndex = settingIndex;
	}
	@Override
	public int getSettingTabIndex() {
		return currChartSettingTabIndex;
	}
	@Override
	public void showMainStudySettingChoice() {
		// Each label comes from the string resource named "STUDY_" plus the study id, for example
		// "STUDY_SMA". When no such resource exists (id 0), the raw key is shown.
		String items[] = new String[mainStudies.size()];
		for (int i = 0; i < items.length; i++){
			if (i < mainStudies.size()){
				String strRes = "STUDY_"+mainStudies.get(i);
				int id = TQMisc.getIdByString(this, strRes);
				if (id == 0)
					items[i] = strRes;
				else
					items[i] = getString(id);
			}
		}

		AlertDialog.Builder set_tip = new AlertDialog.Builder(this);
		set_tip.setTitle(R.string.CHART_SEL_MAIN);
		set_tip.setSingleChoiceItems(items, mainStudySettingIndex,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int n) {
					mainStudySettingIndex = n;
				}
			});
		set_tip.setPositiveButton(R.string.OK,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int n) {
					// OK opens the setting dialog on the chosen study's tab; Cancel restores the
					// last confirmed index.
					_mainStudySettingIndex = mainStudySettingIndex;
					showSettingDlg(mainStudySettingIndex);
				}
			});
		set_tip.setNegativeButton(R.string.CANCEL,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int n) {
						mainStudySettingIndex = _mainStudySettingIndex;
					}
				});
		set_tip.create().show();
	}

	
	/**
	 * Multi choice over R.array.main_studies. On OK, the checked boxes are saved as a bitmask,
	 * mainStudies is rebuilt and the charts are recomputed; Cancel copies the saved flags back.
	 */
	public void showMainStudyChoice() {
		AlertDialog.Builder main_tip = new AlertDialog.Builder(this);
		main_tip.setTitle(R.string.CHART_MAIN);
		// The builder gets mainStudyIndices for the initial checks, and each toggle writes back
		// into it.
		main_tip.setMultiChoiceItems(R.array.main_studies, mainStudyIndices,
				new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface d, int n, boolean chk) {
						mainStudyIndices[n] = chk;
					}
				});
		main_tip.setPositiveButton(R.string.OK,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int n) {
						mainBt.setText(getString(R.string.CHART_MAIN));
						SharedPreferences preferences = getSharedPreferences(
								"TQAndroid", 0);
						SharedPreferences.Editor preferencesEd = preferences.edit();
						preferencesEd.putInt("main_study",
								boolarray2int(mainStudyIndices));
						preferencesEd.commit();
						// mainStudies is rebuilt in main_IDS order, whatever order the boxes were
						// checked in, and the flags are copied into _mainStudyIndices for a later
						// Cancel.
						mainStudies.clear();
						for (int i = 0; i < mainStudyIndices.length; i++) {
							if (mainStudyIndices[i]){
								mainStudies.add(main_IDS[i]);
							}
							_mainStudyIndices[i] = mainStudyIndices[i];
						}
						changeType = 4;
						onStudyChanged(0,false);
					}
				});
		main_tip.setNegativeButton(R.string.CANCEL,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int n) {
						// Cancel undoes toggles that were never confirmed.
						for (int i = 0; i < mainStudyIndices.length; i++)
							mainStudyIndices[i] = _mainStudyIndices[i];
					}
				});
		main_tip.create().show();
	}

	/**
	 * Packs flags into an int with bit i set for each true entry; for example, {true, false, true}
	 * gives 1 + 4 = 5. The result is exact for arrays shorter than 31 entries.
	 */
	public static int boolarray2int(boolean[] bArray) {
		int result = 0;
		for (int i = 0; i < bArray.length; i++)
			if (bArray[i])
				result = (int) (result + Math.pow(2, i));

		return result;
	}

	/**
	 * Reverse of boolarray2int over main_IDS.length bits, lowest bit first; for example, 5 gives
	 * true, false, true and then false. Higher bits are ignored.
	 */
	public static boolean[] int2boolarray(int n) {
		int tmp = n;
		int length = main_IDS.length;
		boolean[] result = new boolean[length];
		int bit;
		for (int i = 0; i < length; i++) {
			bit = tmp & 0x0001;
			if (bit == 1)
				result[i] = true;
			else
				result[i] = false;
			tmp = tmp >> 1;
		}
		return result;
	}

	/**
	 * Single choice over R.array.sub_studies. OK stores the index, sets subStudy from sub_IDS and
	 * recomputes through onStudyChanged; Cancel restores _subStudyIndex.
	 */
	public void showSubStudyChoice() {
		AlertDialog.Builder sub_tip = new AlertDialog.Builder(this);
		sub_tip.setTitle(R.string.CHART_SUB);
		CharSequence[] options_list = getResources()
				.getTextArray(R.array.sub_studies);
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
				this, android.R.layout.simple_list_item_single_choice,
				options_list);
		sub_tip.setSingleChoiceItems(adapter, subStudyIndex,
				 new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int n) {
						subStudyIndex = n;
					}
				});
		sub_tip.setPositiveButton(R.string.OK,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int n) {
						CharSequence[] entries = getResources()
								.getTextArray(R.array.sub_studies);
						subBt.setText(entries[subStudyIndex].toString());
						SharedPreferences preferences = getSharedPreferences(
								"TQAndroid", 0);
						SharedPreferences.Editor preferencesEd = preferences.edit();
						preferencesEd.putInt("sub_study", subStudyIndex);
						preferencesEd.commit();
						// True only when the choice moves to or from "NoSub" and has changed: 0 to
						// 3 gives true, 3 to 0 gives true, 3 to 5 gives false, 0 to 0 gives false.
						// It must be computed before _subStudyIndex is overwritten below.
						boolean showSubChart = ((subStudyIndex == 0) || (_subStudyIndex == 0)) && (_subStudyIndex!=subStudyIndex);
						changeType = 4;
						_subStudyIndex = subStudyIndex;
						// subStudy must follow the index, because computeChart, drawChart and
						// updateColor skip the sub chart when it is "NoSub".
						subStudy = sub_IDS[subStudyIndex];
						onStudyChanged(1,showSubChart);
					}
				});
		sub_tip.setNegativeButton(R.string.CANCEL,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int n) {
						subStudyIndex = _subStudyIndex;
					}
				});
		sub_tip.create().show();
	}

	/**
	 * adjustFlag is +1 or -1 from the menu. The new total is persisted and applied to the header,
	 * the panel is laid out again, and when data exists both charts are recomputed and repainted.
	 */
	public void adjustFontSize(int adjustFlag) {
		SharedPreferences sharedata = getSharedPreferences("TQAndroid", 0);
		int tmp_adj = sharedata.getInt("fontadj_chart", 0);
		SharedPreferences.Editor preferencesEd = sharedata.edit();
		// Built from the stored value instead of FONT_ADJ, so the stored value is what gets
		// updated.
		tmp_adj = tmp_adj + adjustFlag;
		preferencesEd.putInt("fontadj_chart", tmp_adj);
		preferencesEd.commit();
		FONT_ADJ = tmp_adj;
		// XAXIS_H carries the positive part of the adjustment, as ChartPanel sets it up.
		ChartPanel.XAXIS_H += Math.max(FONT_ADJ, 0) - Math.max(FONT_ADJ - adjustFlag, 0);
		applyFontAdj();
		computeDimensions();
		ArrayList<TQDataPoint> datas=chartModel.getDatas();
		// With no data loaded, only the layout and the panel are refreshed.
		if(datas!=null&&datas.size()>0){
			mainChart.computeChart(true);
			mainChart.paintBGLayer(true);
			studyChart.computeChart(true);
			studyChart.paintBGLayer(true);
		}
		chartPanel.reDrawChart();
		chartPanel.invalidate();
	}

	/**
	 * Shows a PopupMenu anchored on the menu button in place of the system menu; returning false
	 * keeps the system menu from opening.
	 */
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		PopupMenu popup = new PopupMenu(this, findViewById(R.id.menu));
		popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());
		Menu menuItems = popup.getMenu();
		menuItems.add(0, 0, 0, getString(R.string.CHART_SPAN));
		menuItems.add(0, 1, 1, getString(R.string.CHART_LINE_TYPE));
		menuItems.add(0, 2, 2, getString(R.string.CHART_MAIN));
		menuItems.add(0, 3, 3, getString(R.string.CHART_SUB));
		menuItems.add(0, 4, 4, getString(R.string.CHART)+getString(R.string.SET));
		menuItems.add(0, 5, 5, getString(R.string.CHART_CROSS));
		SharedPreferences sharedata = getSharedPreferences("TQAndroid", 0);
		int fontadj = sharedata.getInt("fontadj_chart", 0);
		String addFontStr=getResources().getString(R.string.FONT_ADD);
		String reduceFontStr=getResources().getString(R.string.FONT_REDUCE);
		// The current adjustment is appended with its sign, for example "(...:+2)" or "(...:-1)";
		// at 0 nothing is appended.
		if(fontadj>0){
			addFontStr+="(" + getResources().getString(R.string.CURRENT) + ":+"
					+ String.valueOf(fontadj) + ")";
			reduceFontStr+="(" + getResources().getString(R.string.CURRENT) + ":+"
					+ String.valueOf(fontadj) + ")";			
		}else if(fontadj<0){
			addFontStr+="(" + getResources().getString(R.string.CURRENT) + ":"
					+ String.valueOf(fontadj) + ")";
			reduceFontStr+="(" + getResources().getString(R.string.CURRENT) + ":"
					+ String.valueOf(fontadj) + ")";			
		}
		menuItems.add(0, 6, 6, addFontStr);
		menuItems.add(0, 7, 7, reduceFontStr);
		// The login item, id 8, is offered only when not connected.
		if (TQMisc.getLogonFlag() == TQMisc.STATE_NOT_CONNECT)
			menuItems.add(0, 8, 8, getString(R.string.LOGIN));
		
		popup.setOnMenuItemClickListener(popupClickWat);
		popup.show();
		// Item ids 0 to 8 match the switches in popupClickWat and onOptionsItemSelected.
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu); 
	}

	/** Builds the menu items */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and rebuilt on each opening, so the font labels and the login item
		// follow the current state.
		menu.clear();
		menu.add(0, 0, 0, getString(R.string.CHART_SPAN));
		menu.add(0, 1, 1, getString(R.string.CHART_LINE_TYPE));
		menu.add(0, 2, 2, getString(R.string.CHART_MAIN));
		menu.add(0, 3, 3, getString(R.string.CHART_SUB));
		menu.add(0, 4, 4, getString(R.string.CHART)+getString(R.string.SET));
		menu.add(0, 5, 5, getString(R.string.CHART_CROSS));
		SharedPreferences sharedata = getSharedPreferences("TQAndroid", 0);
		int fontadj = sharedata.getInt("fontadj_chart", 0);
		String addFontStr=getResources().getString(R.string.FONT_ADD);
		String reduceFontStr=getResources().getString(R.string.FONT_REDUCE);
		if(fontadj>0){
			addFontStr+="(" + getResources().getString(R.string.CURRENT) + ":+"
					+ String.valueOf(fontadj) + ")";
			reduceFontStr+="(" + getResources().getString(R.string.CURRENT) + ":+"
					+ String.valueOf(fontadj) + ")";			
		}else if(fontadj<0){
			addFontStr+="(" + getResources().getString(R.string.CURRENT) + ":"
					+ String.valueOf(fontadj) + ")";
			reduceFontStr+="(" + getResources().getString(R.string.CURRENT) + ":"
					+ String.valueOf(fontadj) + ")";			
		}
		menu.add(0, 6, 6, addFontStr);
		menu.add(0, 7, 7, reduceFontStr);
		if (TQMisc.getLogonFlag() == TQMisc.STATE_NOT_CONNECT)
			menu.add(0, 8, 8, getString(R.string.LOGIN));
		return super.onPrepareOptionsMenu(menu);
	}

	/** Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// Maps the fixed item ids to their actions; popupClickWat uses the same mapping.
		switch (item.getItemId()) {
		case 0:
			showSpanChoice();
			break;
		case 1:
			showLineTypeChoice();
			break;
		case 2:
			showMainStudyChoice();
			break;
		case 3:
			showSubStudyChoice();
			break;
		case 4:
			// Falls back to tab 0 when the remembered index is past the end of the current list,
			// for example after main studies were unchecked.
			if (mainStudySettingIndex < mainStudies.size()){
				showSettingDlg(mainStudySettingIndex);
			}else{
				showSettingDlg(0);
			}			
			break;
		case 5:
			chartPanel.showCross();		
			break;
		case 6:
			adjustFontSize(1);
			break;
		case 7:
			adjustFontSize(-1);
			break;
		case 8:
			showLogin();
			break;			
		default:
			break;
		}
		return (true);
	}

	/**
	 * Same id-to-action mapping as onOptionsItemSelected, for the popup menus.
	 */
	PopupMenu.OnMenuItemClickListener popupClickWat=new PopupMenu.OnMenuItemClickListener(){
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			switch (item.getItemId()) {
			case 0:
				showSpanChoice();
				break;
			case 1:
				showLineTypeChoice();
				break;
			case 2:
				showMainStudyChoice();
				break;
			case 3:
				showSubStudyChoice();
				break;
			case 4:
				if (mainStudySettingIndex < mainStudies.size()){
					showSettingDlg(mainStudySettingIndex);
				}else{
					showSettingDlg(0);
				}			
				break;
			case 5:
				chartPanel.showCross();		
				break;
			case 6:
				adjustFontSize(1);
				break;
			case 7:
				adjustFontSize(-1);
				break;
			case 8:
				showLogin();
				break;
			default:
				break;
			}
			return true;
		}
	};
	
	
	@Override
	public Point computeFGCross(Point startPoint) {
		// Maps the touch x to an axis slot with seekPoint over the whole slot array and stores
		// that slot's data id in selectPointId. The cross snaps to the point's middle x and its
		// y3, or stays at the touch when there is no UI point. It returns (0,0) while the axis has
		// no slots.
		Point result = new Point(0, 0);
		if (uixMainAxis.getSpaceArray() != null) {
			Point range = new Point(0, uixMainAxis.getSpaceArray().length - 1);
			int seekPoint = uixMainAxis.seekPoint(startPoint.x, range);
			selectPointId = uixMainAxis.getIDArray()[seekPoint];
			TQUIPoint point1 = mainChart.seekUIPoint(seekPoint);
			if (point1 != null) {
				result.set(point1.getMiddle(), point1.y3);
			} else {
				result = new Point(startPoint.x, startPoint.y);
			}
		}
		return result;
	}

	@Override
	public boolean checkFGCross(Point point) {
		boolean repaint = false;
		int startID = point.x;
		// When point.x differs from lastCrossX, the header is refilled from selectPointId and a
		// repaint is requested.
		if (lastCrossX != startID) {
			setLatestData();
			repaint = true;
		}
		return repaint;
	}

	@Override
	public void onCancelCross() {
		ArrayList<TQDataPoint> datas=chartModel.getDatas();
		if(datas!=null&&datas.size()>0){
			selectPointId = chartModel.getDatas().size() - 1;
			setLatestData();
		}
	}

	/**
	 * what 0 shows the spinner; any other value shows the progress bar at that value. Both are
	 * skipped once the data has finished arriving.
	 */
	private Handler processHandler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle bd = msg.getData();
			String title = (String) bd.get("title");
			if(!isDataFinishedTrans){
				if (msg.what == 0) {
					showProcessDialog(title);
				} else {
					showProcessDialog2(title, msg.what);
				}
			}
		}
	};
	
	/**
	 * Dismisses both dialogs; what -1 comes from onDataNo and also shows a "No Data" toast.
	 */
	private Handler processHideHandler = new Handler() {
		public void handleMessage(Message msg) {
			if(mProcessDialog!=null&&mProcessDialog.isShowing()){
				mProcessDialog.dismiss();
			}
			if(mProcessDialog2!=null&&mProcessDialog2.isShowing()){
				mProcessDialog2.dismiss();
			}
			if(msg.what==-1){
				Toast.makeText(getApplicationContext(), "No Data", Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Only the spinner is dismissed after a failed symbol request.
	 */
	private Handler processFailHandler = new Handler() {
		public void handleMessage(Message msg) {
			if(mProcessDialog!=null&&mProcessDialog.isShowing())mProcessDialog.dismiss();
			super.handleMessage(msg);
		}
	};
	
	@Override
	public void showWaiting(int fillBars) {
		// mProcessDialog must already exist from showProcessDialog; it is dismissed before the
		// bar, with fillBars as its progress, is posted.
		if(mProcessDialog.isShowing()) mProcessDialog.dismiss();
		Message m = new Message();
		m.what = fillBars;
		Bundle bd = new Bundle();
		bd.putString("title",
				getResources().getString(R.string.CHART_INF_WAITING));
		m.setData(bd);
		processHandler.sendMessage(m);
	}

	public void updateChange(double changeValue,double baseVal){
		// Fraction digits come from getDigLength on the absolute change, and at most 4 integer
		// digits are shown. For example, 0.125 gives 3 digits and the text "+0.125" in green.
		int i = getDigLength(Math.abs(changeValue));
		chFormat.setMaximumIntegerDigits(4);
		chFormat.setMaximumFractionDigits(i);
		String curValStr=chFormat.format(changeValue);
		// Zero and above are green with a "+" added if the format lacks one; negatives are red.
		if(changeValue>=0){
			change.setTextColor(Color.rgb(0, 192, 0));
			if(!curValStr.startsWith("+")) curValStr="+"+curValStr;
		}else{
			change.setTextColor(Color.RED);
		}
		change.setText(curValStr);
	}
	
	public void setLatestData() {
		try {
			ArrayList<TQDataPoint> dataPoints=chartModel.getDatas();
			// Returns quietly when there is no data or selectPointId is past the end.
			if(dataPoints==null||dataPoints.size()<=0) return;
			if(selectPointId>=dataPoints.size())return;
			TQDataPoint dataPoint = dataPoints.get(selectPointId);
			// The change is taken against the previous point's close; for the first point it is
			// skipped, and the change text is left as it was.
			int prevCloseID=selectPointId-1;
			if(prevCloseID>=0){
				TQDataPoint dataPointPrev = dataPoints.get(prevCloseID);
				updateChange(dataPoint.close - dataPointPrev.close,dataPoint.close);
			}
			setBaseData(dataPoint);
			mainChart.updateStudyValue(selectPointId);
			studyChart.updateStudyValue(selectPointId);
		} catch (Exception ex) {
			TQMisc.debugEx("Exception at TQChart.setLatestData() reason "
					+ ex.getMessage());
		}
	}
	
	
	public void setBaseData(TQDataPoint dataPoint){
		try{
			// The date text follows spanType through getFormatedDateFrom and ends with a comma;
			// prices show up to 4 fraction digits.
			String datetime1=getFormatedDateFrom(dataPoint.getDateTime());
			datetime.setText(datetime1+",");
			baseFormat.setMaximumFractionDigits(4);
			open.setText(baseFormat.format(dataPoint.open));
			high.setText(baseFormat.format(dataPoint.high));
			low.setText(baseFormat.format(dataPoint.low));
			close.setText(baseFormat.format(dataPoint.close));
		}catch(Exception ex){
			TQMisc.debugEx("Exception at setBaseData:"+ex.getMessage());
		}
	}
	
	@Override
	public void onTouchBeganAtP1(Point point1,Point point2) {
		try {
			// A non-positive x scale means the axis is not laid out yet, so the touch is ignored.
			if(!(uixMainAxis.xScale>0))return;
			showPoints = chartModel.getSelRight()- chartModel.getSelLeft();
			lastXSpaceArray = uixMainAxis.getSpaceArray();
			lastIDsArray = uixMainAxis.getIDArray();
			if (lastXSpaceArray != null && lastIDsArray != null) {
				Point range = new Point(0, lastXSpaceArray.length - 1);
				int seekPoint = uixMainAxis.seekPoint(point1.x, range);
				startID1 = uixMainAxis.getIDArray()[seekPoint];
				lastTouchID1 = startID1;
				// (0,0) for point2 means there is no second touch, so startID2 keeps its earlier
				// value.
				if (point2.x != 0 || point2.y != 0) {
					int seekPoint2 = uixMainAxis.seekPoint(point2.x, range);
					startID2 = lastIDsArray[seekPoint2];
					lastTouchID2 = startID2;
				}
				chartModel.chartBeganMove();
			}
		} catch (Exception ex) {
			Log.e("TQAndroid",
					"Exception at TQChart.onTouchBeganAtPoint: x1: y1: x2: y2: reason:"
							+ point1.x
							+ ","
							+ point1.y
							+ ","
							+ point2.x
							+ "," + point2.y);
		}
	}


	@Override
	public void onXMove(int pixelXInc, int pixelYInc) {
		try {
			if(!(uixMainAxis.xScale>0))
				return;
			if (lastXSpaceArray == null || lastIDsArray == null)
				return; // abnormal.
			// Pixel moves become whole data ids, cut toward zero; with xScale 4, a 10 pixel move
			// is 2 ids. pixelYInc is converted with the same x scale and applies to the second
			// touch, startID2.
			int idMovedStep1 = (int) (pixelXInc / uixMainAxis.getXScale());
			int newID1 = startID1 + idMovedStep1;
			int idMovedStep2 = (int) (pixelYInc / uixMainAxis.getXScale());
			int newID2 = startID2 + idMovedStep2;
			// Moves smaller than one id on both touches leave the view unchanged.
			if (idMovedStep1 == 0 && idMovedStep2 == 0) // no move,still the
														// same view.
				return;
			// When the ids match those last sent, the model already shows them, so nothing is
			// sent.
			if (lastTouchID1 == newID1 && lastTouchID2 == newID2) { // no more
																	// move,
																	// touching
																	// at limit.
				return; // no id changed.
			}
			lastTouchID1 = newID1;
			lastTouchID2 = newID2;
			// The model gets the total move since the touch began, not the step since the last
			// call.
			int moveID1 = newID1 - startID1;
			int moveID2 = newID2 - startID2;
			chartModel.chartMove(moveID1, moveID2);
		} catch (Exception ex) {
			TQMisc.debugEx("Exception at TQTouchViewController.onXMove: move1: move2:"
							  + pixelXInc + "," + pixelYInc);
		}
	}

	/**
	 * Zooming is handled entirely by the model.
	 */
	@Override
	public void onZoomIn() {
		chartModel.zoomIn();
	}

	@Override
	public void onZoomOut() {
		chartModel.zoomOut();
	}

	View.OnKeyListener keyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Delete clears the whole field when nothing has been typed since the keyboard opened.
			// The first letter or digit clears it too, using event.getCharacters() when that is
			// not null. Returning false lets the EditText still handle each key.
			if (keyCode == KeyEvent.KEYCODE_DEL) {
				if (!isInputed) {
					syminput.setText("");
				}
			} else if (keyCode == KeyEvent.KEYCODE_ENTER) {
				isOKPressed = true;
			} else if (keyCode != KeyEvent.KEYCODE_BACK) {
				if (keyCode != KeyEvent.KEYCODE_POWER) {
					if (keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
						if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
							// Only A to Z and 0 to 9 start new input; Back, Power and the volume
							// keys are left alone.
							if ((keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
									|| (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z)) {
								if (!isInputed) {
									isInputed = true;
									syminput.setText("");
									String t;
									if (event.getCharacters() != null) {
										t = event.getCharacters() + "";
										syminput.setText(t);
									} else {
										syminput.setText("");
									}
								}
							}
						}
					}
				}
			}
			return false;
		}
	};

	TextView.OnEditorActionListener mEditorActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Done or Enter with non-blank text hides the keyboard. When connected, it shows the
			// spinner and requests the symbol, and onSymbolSucess carries on from there; otherwise
			// it shows the not-connected tip.
			if (actionId == EditorInfo.IME_ACTION_DONE
					|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
				String strSymbol = v.getText().toString().trim();
				if (!strSymbol.equals("")) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					if(TQMisc.getLogonFlag()==TQMisc.STATE_CONNECTED){
						changeType = 0;
						SharedPreferences preferences = getSharedPreferences(
								"TQAndroid", 0);
						SharedPreferences.Editor preferencesEd = preferences
								.edit();
						if (!symbol.equals("")) {
							preferencesEd.putString("chart_symbol", symbol);
						}
						if (getIntent().getExtras() != null) {
							getIntent().putExtra("symbol", strSymbol);
						}
						showProcessDialog(getResources().getString(
								R.string.CHART_SYM_REQUEST)+" "+strSymbol);
						Log.d("TQChart", "request symbol "+strSymbol);
						chartModel.requestSymbol(strSymbol);
						symbol = strSymbol;
					}else{
						tipNotConnect();
					}
				}
			}else{
				// Any other editor action marks the field as edited.
				isInputed = true;
			}
			return false;
		}

	};

	View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is cast to String, so every view given this listener must carry a String
			// tag.
			String tag = (String) v.getTag();
			if (tag.equals("sym_input")) {
				EditText et = (EditText) findViewById(R.id.chart_sym);
				// Above API level 10, tapping the symbol field empties it; on older levels the
				// text is selected.
				int iSDK = Integer.parseInt(android.os.Build.VERSION.SDK);
				if (et != null) {
					if (iSDK > 10) {
						et.setText("");
					} else {
						et.selectAll();
					}
				}
			} else if (tag.equals("span")) {
				showSpanChoice();
			} else if (tag.equals("line_type")) {
				showLineTypeChoice();
			} else if (tag.equals("main_study")) {
				showMainStudyChoice();
			} else if (tag.equals("sub_study")) {
				showSubStudyChoice();
			} else if (tag.equals("chart_set")) {
				if (mainStudySettingIndex < mainStudies.size()){
					showSettingDlg(mainStudySettingIndex);
				}else{
					showSettingDlg(0);
				}			
				
			} else if (tag.equals("menu")) {
				// Same items as onMenuOpened, except that this popup never adds the login item.
				PopupMenu popup = new PopupMenu(TQChart.this, findViewById(R.id.menu));
				popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());
				Menu menuItems = popup.getMenu();
				menuItems.add(0, 0, 0, getString(R.string.CHART_SPAN));
				menuItems.add(0, 1, 1, getString(R.string.CHART_LINE_TYPE));
				menuItems.add(0, 2, 2, getString(R.string.CHART_MAIN));
				menuItems.add(0, 3, 3, getString(R.string.CHART_SUB));
				menuItems.add(0, 4, 4, getString(R.string.CHART)+getString(R.string.SET));
				menuItems.add(0, 5, 5, getString(R.string.CHART_CROSS));
				SharedPreferences sharedata = getSharedPreferences("TQAndroid", 0);
				int fontadj = sharedata.getInt("fontadj_chart", 0);
				String addFontStr=getResources().getString(R.string.FONT_ADD);
				String reduceFontStr=getResources().getString(R.string.FONT_REDUCE);
				if(fontadj>0){
					addFontStr+="(" + getResources().getString(R.string.CURRENT) + ":+"
							+ String.valueOf(fontadj) + ")";
					reduceFontStr+="(" + getResources().getString(R.string.CURRENT) + ":+"
							+ String.valueOf(fontadj) + ")";			
				}else if(fontadj<0){
					addFontStr+="(" + getResources().getString(R.string.CURRENT) + ":"
							+ String.valueOf(fontadj) + ")";
					reduceFontStr+="(" + getResources().getString(R.string.CURRENT) + ":"
							+ String.valueOf(fontadj) + ")";			
				}
				menuItems.add(0, 6, 6, addFontStr);
				menuItems.add(0, 7, 7, reduceFontStr);
				popup.setOnMenuItemClickListener(popupClickWat);
				popup.show();
			}
		}
	};

	public String getFormatedDateFrom(String s) {
		String tmp;
		// s starts with yyyyMMdd, followed by HH, mm and ss as the span needs. 'O' gives
		// yyyy/MM/01, 'D' and 'W' give yyyy/MM/dd, the minute and hour spans give MM/dd HH:mm, and
		// 'R' and 'T' give HH:mm:ss.
		String yearStr = s.substring(0, 4);
		String monthStr = s.substring(4, 6);
		if (spanType == 'O')
			tmp = yearStr + "/" + monthStr + "/01";
		else if (spanType == 'D' || spanType == 'W')
			tmp = yearStr + "/" + monthStr + "/" + s.substring(6, 8);
		else if (spanType == 'M' || spanType == 'V' || spanType == 'Q'
				|| spanType == 'F' || spanType == 'H') {
			// Hour is read before the length check, so these spans need at least 10 characters;
			// minutes are used only when the length is exactly 12, otherwise ":00".
			String dayStr = s.substring(6, 8);
			String hourStr = s.substring(8, 10);
			if (s.length() >= 10) {
				String minStr;
				if (s.length() == 12)
					minStr = s.substring(10, 12);
				else
					minStr = "00";
				tmp = monthStr + "/" + dayStr + " " + hourStr + ":" + minStr;
			} else
				tmp = monthStr + "/" + dayStr + " " + hourStr + ":00";
		} else if (spanType == 'I' || spanType == 'J' || spanType == 'K') {
			String dayStr = s.substring(6, 8);
			String hourStr = s.substring(8, 10);
			if (s.length() >= 10) {
				tmp = monthStr + "/" + dayStr + " " + hourStr + ":"
						+ s.substring(10, 12);
			} else
				tmp = monthStr + "/" + dayStr + " " + hourStr + ":00";
		} else {
			// 'R', 'T' and any other letter need at least 12 characters; seconds stay empty unless
			// the string is longer than 12.
			String dayStr = s.substring(6, 8);
			String hourStr = s.substring(8, 10);
			String minStr;
			String secStr = "";
			if (s.length() > 12)
				secStr = s.substring(12, 14);
			minStr = s.substring(10, 12);
			tmp = hourStr + ":" + minStr + ":" + secStr;
		}
		return tmp;
	}

	/**
	 * Created once and reused; only its title changes between requests.
	 */
	public void showProcessDialog(String title) {
		if (mProcessDialog == null) {
			mProcessDialog = new ProgressDialog(this);
			mProcessDialog.setCancelable(true);
			mProcessDialog.setIndeterminate(false);
			mProcessDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}
		mProcessDialog.setTitle(title);
		mProcessDialog.show();
	}

	/**
	 * The bar's maximum is MAX_TICKS; reaching exactly MAX_TICKS dismisses it instead of showing
	 * it.
	 */
	public void showProcessDialog2(String title, int n) {
		if (mProcessDialog2 == null) {
			mProcessDialog2 = new ProgressDialog(this);
			mProcessDialog2.setCancelable(true);
			mProcessDialog2.setIndeterminate(false);
			mProcessDialog2.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		}
		mProcessDialog2.setTitle(title);
		mProcessDialog2.setMax(MAX_TICKS);
		mProcessDialog2.setProgress(n);
		if(MAX_TICKS==n){
			mProcessDialog2.dismiss();
		}else{
			mProcessDialog2.show();
		}
	}

	@Override
	public void requestPivotal() {
		SharedPreferences sharedata = getSharedPreferences("TQAndroid", 0);
		// The pivotal span letter is stored as a char code, with 'D' as the default.
		int pivotalSpanID = sharedata.getInt("PIVOTAL_Param_0", 'D');
		mainChart.requestPivotal(symbol, (char) pivotalSpanID);
	}

	@Override
	public void onSymbolSucess(String s_name) {
		// The old OHLC text is cleared and the spinner is posted before the data request, and
		// isDataFinishedTrans is cleared so the progress messages are shown again.
		clearLastOHLC();
		isDataFinishedTrans = false;
		Message m = new Message();
		m.what = 0;
		Bundle bd = new Bundle();
		bd.putString("title", getResources().getString(R.string.CHART_INF_REQUEST));
		m.setData(bd);
		processHandler.sendMessage(m);
		// -1 resets the digit count until the next bid string sets it.
		mainChart.updateDigLength(-1);
		symbol = s_name.trim();
		// Requests MAX_TICKS points for the current span; the symbol is persisted only after the
		// model accepted it.
		chartModel.requestData(symbol,spanTypes[spanIndex], MAX_TICKS);
		SharedPreferences preferences = getSharedPreferences("TQAndroid", 0);
		SharedPreferences.Editor preferencesEd = preferences.edit();
		preferencesEd.putString("chart_symbol", symbol);
		preferencesEd.commit();
	}
	@Override
	public void onSymbolFail(String sym, String err){
		Bundle bd = new Bundle();
		bd.putInt("MessageType", 6);
		sym = sym.trim();
		// Only the part before the first space of the trimmed symbol is reported; "ABC X" gives
		// "ABC". MessageType 6 goes to superDialogHandler.
		int inx = sym.indexOf(" ");
		String subStr = sym;
		if(inx!=-1){
			subStr = sym.substring(0, inx);
		}
		bd.putString("Symbol", subStr);
		Message msg = new Message();
		msg.setData(bd);
		superDialogHandler.sendMessage(msg);
		Message m = new Message();
		m.what = 1;
		processFailHandler.sendMessage(m);
	}

	@Override
	public void initCharts(Canvas cv, Paint mPaint) {
		// The layout is computed before and after the drawing objects are handed over; the charts
		// get the canvas and paint, and their grids are set up, only when both are non-null.
		computeDimensions();
		if (cv != null && mPaint != null) {
			mainChart.setDrawObjets(cv, mPaint);
			studyChart.setDrawObjets(cv,mPaint);
			mainChart.initGrid();
			studyChart.initGrid();
		}
		computeDimensions();
	}

	/**
	 * Full recompute, repaint of the layers, and invalidate for a touch gesture.
	 */
	@Override
	public void onTouchAction() {
		computeChart(true);
		drawChart();
		chartPanel.invalidate();
	}

	@Override
	public void computeChart(boolean allFlag) {
		try {
			ArrayList<TQDataPoint> datas=chartModel.getDatas();
			if(datas==null||datas.size()<=0)
				return;
			Paint paint = chartPanel.getPaint();
			mainChart.computeChart(allFlag);
			uixMainAxis.computeAttributes(allFlag);
			uixMainAxis.computeMarks(paint);		
			if (!subStudy.equals("NoSub")) {
				if(allFlag){
					studyChart.initGrid();
				}
				studyChart.computeChart(allFlag);
			}		
		} catch (Exception ex) {
			Log.e("TQChart", "Exception at compute Chart");
		}
	}

	@Override
	public void drawChart() {
		Canvas canvas = chartPanel.getCanvas();
		Paint paint = chartPanel.getPaint();
		mainChart.paintBGLayer(true);
		if (!subStudy.equals("NoSub")) {
			studyChart.paintBGLayer(true);
		}
		if (canvas != null && paint != null && uixMainAxis != null) {
			uixMainAxis.paintBGLayer(canvas, paint);
		}
		chartPanel.reDrawChart();
	}
	
	/**
	 * Pivotal data triggers a partial redraw only when the PIVOTAL main study is selected.
	 */
	@Override
	public void onPivotalDataFinish() {
		if(mainStudies.contains("PIVOTAL")){
			onDataFinished(false);
		}
	}

	/**
	 * updateExInfo goes to the sub chart and updateExInfo2 to the main chart.
	 */
	@Override
	public void updateExInfo(String info) {
		studyChart.setExInfo(info);
	}
	@Override
	public void updateExInfo2(String info) {
		mainChart.setExInfo(info);
	}
	
	/**
	 * Hides the dialogs, blocks further progress dialogs, then posts a redraw carrying
	 * isComputeAll.
	 */
	@Override
	public void onDataFinished(boolean isComputeAll) {
		Message msg = new Message();
		processHideHandler.sendMessage(msg);//hide progress dialog
		isDataFinishedTrans = true;
		Message m = new Message();
		m.what = 1;
		Bundle bd = new Bundle();	      
		bd.putBoolean("isComputeAll", isComputeAll);
		m.setData(bd);
		paintCharthandler.sendMessage(m);
	}
	
	/**
	 * Hides the dialogs with the "No Data" toast and blocks later progress dialogs.
	 */
	@Override
	public void onDataNo() {
		Message msg = new Message();
		msg.what = -1;
		processHideHandler.sendMessage(msg);//hide progress dialog
		isDataFinishedTrans = true;
	}

	
	/**
	 * Applies model updates to the views by message code: 0 name, 1 redraw, 2 bid, 3 ask, 4 clear
	 * OHLC.
	 */
	private Handler paintCharthandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// English uses eName; every other locale uses cName. The name arriving also closes
				// the progress bar.
				if(TQMisc.LOCALE.equals("en")){
					name.setText(msg.getData().getString("eName"));
				}else{
					name.setText(msg.getData().getString("cName"));
				}
				if (mProcessDialog2 != null) {
					if (mProcessDialog2.isShowing()){
						mProcessDialog2.dismiss();
					}
				}
			} else if (msg.what == 1) {
				boolean isComputeAll=msg.getData().getBoolean("isComputeAll");
				long currMills = System.currentTimeMillis();
				// Redraws within 500 ms of the last full redraw are skipped, with only lastMills
				// recorded. lastRefreshTime moves only on full redraws: a full redraw at t skips a
				// message at t+200 but draws one at t+600.
				if (currMills - lastRefreshTime > 500) {
					computeChart(isComputeAll);
					drawChart();
					// Unless the cross is showing (status 1), the header follows the newest point.
					if(chartPanel.getCrossStatus()!=1){
						onCancelCross();
					}
					if (isComputeAll) {
						Log.d("TQAndroid", "last redraw All time:"
								+ (currMills - lastRefreshTime));
						lastRefreshTime = currMills;
					}
				} else {
					lastMills = currMills;
				}
			} else if (msg.what == 2) {
				Bundle bd=msg.getData();
				if (bd != null) {
					String bidStr = bd.getString("bid");
					if (bidStr != null) {
						int ii = bidStr.indexOf(".");
						if (ii != -1) {
							// Digits after the dot, minus one for a trailing 'A' or 'B': "12.345A"
							// gives 3. Bids with no dot leave the digit count unchanged.
							int digLength = bidStr.substring(ii + 1).length();
							if (bidStr.endsWith("A") || bidStr.endsWith("B"))
								digLength -= 1;
							mainChart.updateDigLength(digLength);
						}
						bid.setText(bidStr);
					}
				}
			} else if (msg.what == 3) {
				Bundle bd = msg.getData();
				if (bd != null) {
					String askStr = bd.getString("ask");
					if (askStr != null) {
						ask.setText(askStr);
					}
				}
			} else if (msg.what == 4) {
				datetime.setText("");
				open.setText("");
				high.setText("");
				low.setText("");
				close.setText("");
				change.setText("");
			} 
		}

	};

	/**
	 * Lays the panel out again and, when data exists, recomputes and repaints both charts. The
	 * full drawChart runs only when the sub chart appears or disappears.
	 */
	public void onStudyChanged(int indicatorFlag,boolean showSubChart) {
		computeDimensions();
		ArrayList<TQDataPoint> datas=chartModel.getDatas();
		if(datas!=null&&datas.size()>0){
			mainChart.computeChart(true);
			mainChart.paintBGLayer(true);
			studyChart.computeChart(true);
			studyChart.paintBGLayer(true);
		}
		if(showSubChart) drawChart();
		chartPanel.reDrawChart();
		chartPanel.invalidate();
	}

	public void onLineTypeChanged() {
		// Bar and Candle on 'R' or 'T' spans return without a repaint; every other case recomputes
		// and repaints the main chart.
		if(lineType.equals("Line")){
		}else if(lineType.equals("Bar")){
			if(spanType=='R'||spanType=='T'){
				return;
			}
		}else if(lineType.equals("Candle")){
			if(spanType=='R'||spanType=='T'){
				return;
			}
		}
		mainChart.computeChart(true);
		mainChart.paintBGLayer(true);
		chartPanel.reDrawChart();
		chartPanel.invalidate();
	}

	KeyboardLayout.onKybdsChangeListener keybdsListener = new KeyboardLayout.onKybdsChangeListener() {
		@Override
		public void onKeyBoardStateChange(int state) {
			switch (state) {
			case -3: // soft keyboard shown
				isSoftKBShow = true;
				isOKPressed = false;
				isInputed = false;
				break;
			case -2: // soft keyboard hidden
				isSoftKBShow = false;
				// -3 marks the keyboard as shown and resets the input flags; -2, keyboard hidden,
				// puts back the current symbol and drops unconfirmed typing.
				syminput.setText(symbol);
				break;
			}
		}

	};

	/**
	 * Reads the "<id>_params" preference, for example "SMA_params"; returns "" when it is absent.
	 */
	public String getMainParams(String maID) {
		SharedPreferences sharedata = getSharedPreferences("TQAndroid",0);
		return sharedata.getString(maID+"_params", "");
	}

	/**
	 * Cancel in the setting dialog needs no action here.
	 */
	@Override
	public void onCancelClick() {
	}

	@Override
	public void onOKClick() {
		SharedPreferences preferences = getSharedPreferences("TQAndroid", 0);
		int maxTicks=preferences.getInt("max_ticks", MAX_TICKS);
		int orgTicks=MAX_TICKS;
		// A larger "max_ticks" requests more data right away; a smaller one is only stored. For
		// example, 100 to 200 requests 200, and 200 to 100 requests nothing.
		if(maxTicks!=orgTicks){
			if(maxTicks>orgTicks){
				chartModel.requestData(symbol, spanTypes[spanIndex],maxTicks);
			}
			MAX_TICKS=maxTicks;
		}
		updateColor();
		computeChart(true);
		drawChart();
		onCancelCross();
	}

	@Override
	public void onPivotalParamsChanged() {
		requestPivotal();
	}

	/**
	 * The header colours go through colorHandler; the charts get their colours directly, and the
	 * sub chart only when a sub study is set.
	 */
	public void updateColor(){
		Message m = new Message();
		colorHandler.sendMessage(m);
		mainChart.setBkColor(backgroundColor);
		mainChart.setAxisBkColor(axisBackgroundColor);
		mainChart.setAxisColor(axisColor);
		mainChart.setGridColor(gridColor);
		uixMainAxis.setAxisBkColor(axisBackgroundColor);
		uixMainAxis.setAxisColor(axisColor);
		if (!subStudy.equals("NoSub")) {
			studyChart.setBkColor(backgroundColor);
			studyChart.setAxisBkColor(axisBackgroundColor);
			studyChart.setAxisColor(axisColor);
			studyChart.setGridColor(gridColor);
		}
	}
	private Handler colorHandler = new Handler() {
		public void handleMessage(Message msg) {
			LinearLayout upTitleLinear = (LinearLayout) findViewById(R.id.titleLinear1);
			upTitleLinear.setBackgroundColor(backgroundColor);
			name.setBackgroundColor(backgroundColor);
			datetime.setBackgroundColor(backgroundColor);
			TextView bLab = (TextView) findViewById(R.id.bLab);
			bLab.setBackgroundColor(backgroundColor);
			bid.setBackgroundColor(backgroundColor);
			TextView aLab = (TextView) findViewById(R.id.aLab);
			aLab.setBackgroundColor(backgroundColor);
			ask.setBackgroundColor(backgroundColor);
			TextView oLab = (TextView) findViewById(R.id.oLab);
			oLab.setBackgroundColor(backgroundColor);
			open.setBackgroundColor(backgroundColor);
			TextView hLab = (TextView) findViewById(R.id.hLab);
			hLab.setBackgroundColor(backgroundColor);
			high.setBackgroundColor(backgroundColor);
			TextView lLab = (TextView) findViewById(R.id.lLab);
			lLab.setBackgroundColor(backgroundColor);
			low.setBackgroundColor(backgroundColor);
			TextView cLab = (TextView) findViewById(R.id.cLab);
			cLab.setBackgroundColor(backgroundColor);
			close.setBackgroundColor(backgroundColor);
			change.setBackgroundColor(backgroundColor);
			// A dark background gives a white name and date and yellow OHLC; otherwise black and
			// blue. Bid, ask and change keep their own text colours.
			if(ChartSettingDialog.isdark(backgroundColor)){
				name.setTextColor(Color.WHITE);
				datetime.setTextColor(Color.WHITE);
				open.setTextColor(Color.YELLOW);
				high.setTextColor(Color.YELLOW);
				close.setTextColor(Color.YELLOW);
				low.setTextColor(Color.YELLOW);
			}else{
				name.setTextColor(Color.BLACK);
				datetime.setTextColor(Color.BLACK);
				open.setTextColor(Color.BLUE);
				high.setTextColor(Color.BLUE);
				close.setTextColor(Color.BLUE);
				low.setTextColor(Color.BLUE);
			}
		}
	};

	@Override
	protected void onStart() {
		SharedPreferences sharedata = getSharedPreferences("TQAndroid", 0);
		// The model comes from the application and is shared; this activity registers as its
		// listener here and unregisters in onStop.
		chartModel=((TQApp)getApplicationContext()).getChartModel();
		chartModel.addIChartListener(this);
		syminput = (EditText) findViewById(R.id.chart_sym);
		syminput.setTag("sym_input");
		syminput.setImeOptions(EditorInfo.IME_ACTION_DONE);
		syminput.setOnEditorActionListener(mEditorActionListener);
		syminput.setOnClickListener(mClickListener);
		syminput.setOnKeyListener(keyListener);
		backgroundColor = sharedata.getInt("chart_backgroud", Color.WHITE);
		gridColor = sharedata.getInt("grid_color", Color.LTGRAY);
		axisBackgroundColor = sharedata.getInt("axis_backgroud", Color.WHITE);
		axisColor = sharedata.getInt("axis_color", Color.BLACK);
		int span = sharedata.getInt("chart_span", -1);
		// A missing key gives -1 and falls to the default 'D', so spanIndex is 10. Values outside
		// 0 to 10 are read as a span character; 5 to 10 are read as an index shifted by 3, so 7
		// becomes 10; 0 to 4 leave spanIndex as it was.
		if(span<0||span>10){// stored as a span character
			span=(char)sharedata.getInt("chart_span", 'D');
			for(int i=0;i<spanTypes.length;i++){
				if(span==spanTypes[i]){
					spanIndex=i;
					_spanIndex=i;
					break;
				}
			}
		}else if(span>=5){// stored as an index
			span=span+3;//skip 5,6,7
			spanIndex=span;
			_spanIndex=span;
		}
		lineTypeIndex = sharedata.getInt("line_type", 0);
		_lineTypeIndex = lineTypeIndex;
		// Defaults: line type 0, sub study 1 (the second entry, "Volume"), and no main studies.
		subStudyIndex = sharedata.getInt("sub_study", 1);
		_subStudyIndex = subStudyIndex;
		mainStudyIndices = int2boolarray(sharedata.getInt("main_study", 0));
		// The copy is kept apart, so toggles in the main study dialog do not change the saved
		// flags.
		_mainStudyIndices = mainStudyIndices.clone();
		lineType = lineTypes[lineTypeIndex];
		spanType = spanTypes[spanIndex];
		mainStudies.clear();
		for (int i = 0; i < mainStudyIndices.length; i++) {
			if (mainStudyIndices[i]){
				mainStudies.add(main_IDS[i]);
			}		
		}
		subStudy = sub_IDS[subStudyIndex];
		String symbol_j = sharedata.getString("chart_symbol", "");
		String symbol_i = "";
		// True when the intent's symbol differs from the stored one, which forces a fresh request
		// instead of the cached data.
		boolean diffSymbol=false;
		if (getIntent().getExtras() != null) {
			symbol_i = getIntent().getExtras().getString("symbol");
			if (symbol_i != null && (!symbol_i.trim().equals("")))
				symbol = symbol_i.trim();
			if(!symbol_j.equals(symbol)){
				diffSymbol=true;
			}
		} else {
			symbol = symbol_j;
		}
		if (!symbol.equals("")){
			syminput.setText(symbol);
			String strSymSpan;
			if (TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED){
				strSymSpan = symbol + "|" +getSpanType();
				// Cached data is reused only when the symbol is unchanged, data exists under
				// "symbol|span" and the model still counts it as requested; otherwise the spinner
				// is posted and the symbol is requested again.
				if((!diffSymbol)&&chartModel.getSymSpanDatas(strSymSpan)!=null&&chartModel.getRequested()){
					chartModel.updateNameCache();
					chartModel.updateBidAskCache();
					onCancelCross();
				}else{
					Log.v("TQAndroid", "request symbol:"+strSymSpan);
					Message m = new Message();
					m.what = 0;
					Bundle bd = new Bundle();
					bd.putString("title",
							getResources().getString(R.string.CHART_SYM_REQUEST)+" "+symbol);
					m.setData(bd);
					processHandler.sendMessage(m);
					chartModel.requestSymbol(symbol);	
				}
			}
		}
		loadHeaderButtons();
		// isColorSet is only ever false, so updateColor runs on every start.
		if(!isColorSet){
			updateColor();
			isColorSet = false;
		}
		super.onStart();
	}

	/**
	 * Unregistered so the model stops calling back while the activity is stopped.
	 */
	@Override
	protected void onStop() {
		chartModel=((TQApp)getApplicationContext()).getChartModel();
		chartModel.removeIChartListener(this);
		super.onStop();
	}
	
	/**
	 * updateName, updateBid, updateAsk and clearLastOHLC only post message codes 0, 2, 3 and 4 to
	 * paintCharthandler.
	 */
	@Override
	public void updateName(String eName,String cName) {
		Message m = new Message();
		m.what = 0;
		Bundle bd = new Bundle();
		bd.putString("eName", eName);
		bd.putString("cName", cName);
		m.setData(bd);
		paintCharthandler.sendMessage(m);
	}

	@Override
	public void updateBid(String bidStr) {
		Message m = new Message();
		m.what = 2;
		Bundle bd = new Bundle();
		bd.putString("bid", bidStr);
		m.setData(bd);
		paintCharthandler.sendMessage(m);
	}

	public void clearLastOHLC(){
		Message m = new Message();
		m.what = 4;
		Bundle bd = new Bundle();
		m.setData(bd);
		paintCharthandler.sendMessage(m);	
	}
	
	@Override
	public void updateAsk(String askStr) {
		Message m = new Message();
		m.what = 3;
		Bundle bd = new Bundle();
		bd.putString("ask", askStr);
		m.setData(bd);
		paintCharthandler.sendMessage(m);
	}

	@Override
	public void connBroken() {
		super.connBroken();
		clearLastData();
	}
	
	/**
	 * Clearing the requested flag makes the next onStart or IOStarted request the symbol again
	 * instead of reusing the cache.
	 */
	public void clearLastData(){
		chartModel.setRequested(false);
	}
	
	/**
	 * When a connection starts, cached data for the typed symbol and span is reused if still
	 * marked requested; otherwise the current symbol is requested again.
	 */
	@Override
	public void IOStarted(){
		super.IOStarted();
		String strSymbol = syminput.getText().toString();
		if (!strSymbol.equals("")){
			String strSymSpan = strSymbol + "|" + getSpanType();
			if(chartModel.getSymSpanDatas(strSymSpan)!=null&&chartModel.getRequested()){
				chartModel.updateNameCache();
				chartModel.updateBidAskCache();
				onCancelCross();
			}else{
				Log.v("TQAndroid", "request symbol:"+strSymSpan);
				chartModel.requestSymbol(symbol);
			}
		}		
	}
	
	/**
	 * Localized span label; 'I', 'J', 'K' and unknown letters give "".
	 */
	public String getSpanName(){
		return spanType=='R'?getResources().getString(R.string.CHART_PERTICH):(spanType=='T'?
				getResources().getString(R.string.CHART_PERCHANGE):
				(spanType=='M'?getResources().getString(R.string.CHART_M1):
				(spanType=='V'?getResources().getString(R.string.CHART_M5):
				(spanType=='Q'?getResources().getString(R.string.CHART_M15):
				(spanType=='F'?getResources().getString(R.string.CHART_M30):
				(spanType=='H'?getResources().getString(R.string.CHART_H):
				(spanType=='D'?getResources().getString(R.string.CHART_DAILY):
				(spanType=='W'?getResources().getString(R.string.CHART_WEEKLY):
				(spanType=='O'?getResources().getString(R.string.CHART_MONTHLY):"")))))))));
	}
	public int getDigLength(double val){
		long leftValue=(long)val;
		// Counts the significant fraction digits, up to 5; the tiny bias absorbs binary rounding.
		// For 1.25, z*100000 is 25000, the first non-zero remainder is %10000, so the result is 2.
		// For 0.00001 it is 1 and the result is 5.
		double z=val-leftValue+(val-leftValue>=0?0.00000001:-0.00000001);
		int rightValue=(int)(z*100000);
		int i = 0;
		if (rightValue % 10 > 0) {
			i=5;
		} else if (rightValue % 100 > 0) {
			i=4;
		} else if (rightValue % 1000 > 0) {
			i=3;
		} else if (rightValue % 10000 > 0) {
			i=2;
		} else if (rightValue % 100000 > 0) {
			i=1;
		} else
			i = 0;	
		return i;
	}

	/**
	 * Lays out the main chart, the sub chart and the x axis from the panel's size.
	 */
	public void computeDimensions() {
		// The panel may not be found yet, so a null panel is skipped.
		if (chartPanel != null)
			chartPanel.computeDimensions();
	}

	/**
	 * The requested span letter. Unlike ChartModel.getSpanType, 'I', 'J' and 'K' stay apart from
	 * 'H', as the cache keys need.
	 */
	@Override
	public char getSpanType() {
		return spanType;
	}

	@Override
	public ChartModel getChartData() {
		return chartModel;
	}

	/**
	 * Current date and time as yyyyMMddHHmmss, server time once known.
	 */
	@Override
	public String getLatestTime() {
		return TQMisc.getHKTime();
	}

	/**
	 * One entry, the current sub study, "NoSub" when none; never empty.
	 */
	@Override
	public ArrayList<String> getSubStudies() {
		ArrayList<String> subStudies = new ArrayList<String>();
		subStudies.add(subStudy);
		return subStudies;
	}

	@Override
	public ArrayList<String> getMainStudies() {
		// The live list, not a copy; the dialogs rebuild it in place with clear and add, so
		// holders see each change.
		return mainStudies;
	}

	@Override
	public DataMain getDataMain() {
		return mainChart.getDataMain();
	}

	@Override
	public String getLineType() {
		return lineType;
	}

	@Override
	public MainChart getMainChart() {
		return mainChart;
	}

	@Override
	public StudyChart getSubChart() {
		return studyChart;
	}

	@Override
	public TQUIXAxis getMainXAxis() {
		return uixMainAxis;
	}

	@Override
	public TQUICurve getUICurve() {
		return mainChart.getUICurve();
	}
}
