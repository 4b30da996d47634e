/*
 * Shows a three-tab chart settings dialog. The tabs hold general colors with tick-count and
 * line-width options, the parameters and line colors of the selected main-chart study, and those
 * of the first sub-chart study. After the dialog is created, loadStudySetting picks the main study
 * from the pane's list and shows or hides each parameter row and color button for that study. It
 * fills the rows from SharedPreferences, using the static DataMain and DataStudy arrays as
 * defaults, and then loads the general tab. Color buttons open one shared ColorPickerDialog, whose
 * colorChanged callback updates the button and the color kept in mainbtColors, subbtColors or a
 * general color field. OK runs saveSetting, which checks the visible inputs and then writes each
 * value to the preferences and to the static DataMain, DataStudy and TQChart fields; the
 * visibility set at load time decides which rows are checked and saved.
 */
package chart;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.tq.R;

import java.util.ArrayList;

/**
 * The dialog is its own click listener for every button it wires in onCreate and its own color
 * listener for the picker, so all button presses arrive in onClick and all picked colors in
 * colorChanged.
 */
public class ChartSettingDialog extends Dialog implements View.OnClickListener, IChartField, ColorPickerDialog.OnColorChangedListener
{
	/**
	 * Number of main-study rows in the layout. The five-entry main id arrays and mainbtColors
	 * match it, while the sub tab has only three rows and its loops use a literal 3.
	 */
	public static final int MAX_PARA = 5;
	/**
	 * The TYPE_ values are passed to the picker as its type argument and come back unchanged in
	 * colorChanged, where they choose between the main buttons, the sub buttons and the
	 * general-tab buttons.
	 */
	public static final int TYPE_MAIN = 1;
	public static final int TYPE_SUB = 2;
	public static final int TYPE_NORM = 3;
	String editType = "";
	/**
	 * Name of the sub-chart study being edited. loadStudySetting sets it from the first entry of
	 * the pane's sub-study list and saveSetting reads it; before any load it is empty and matches
	 * no study branch.
	 */
	String subStudy = "";
	/**
	 * Replaced by the pane's list on each loadStudySetting call; currentIndex picks the one entry
	 * whose parameters the main tab shows and saves.
	 */
	ArrayList<String> mainStudies = new ArrayList<String>();
	/**
	 * Position in mainStudies of the study being edited, set by loadStudySetting and read again by
	 * saveSetting, so both must refer to the same list.
	 */
	int currentIndex = 0;
	/**
	 * Used for resources, preferences, toasts and the picker; the owner activity is used only for
	 * the title string in onCreate.
	 */
	Context context;
	// 暂存参数的颜色，用于取色板返回时更新按钮的颜色
	int[] mainbtColors = new int[MAX_PARA];
	/**
	 * Sub-tab counterpart of mainbtColors, filled by loadStudy_sub and colorChanged and read by
	 * saveStudy_sub and onClick; only indexes 0 to 2 are touched because the sub tab has three
	 * color buttons.
	 */
	int[] subbtColors = new int[MAX_PARA];
	/**
	 * Created on the first color-button click and reused for every later one, so it keeps this
	 * dialog as its listener.
	 */
	ColorPickerDialog colorPicker;
	/**
	 * Receives onOKClick after a successful save, onCancelClick after cancel, and
	 * onPivotalParamsChanged when the pivot choice changes during a save.
	 */
	private ChartSettingDialogListener listener;
	/**
	 * Supplies the main and sub study lists, stores the tab to reopen on, and opens the main-study
	 * chooser when asked.
	 */
	IChartPane ichartpane;

	/**
	 * Only stores the collaborators; no views exist until onCreate runs, so the load methods must
	 * not be called before the dialog has been created or shown.
	 */
	public ChartSettingDialog(Activity ownerActivity, Context context, ChartSettingDialogListener listener, IChartPane ichartpane)
	{
		super(context);
		this.context = context;
		this.listener = listener;
		this.ichartpane = ichartpane;
		// The owner activity is needed in onCreate, where its resources supply the dialog title.
		this.setOwnerActivity(ownerActivity);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The content view must be set first, because every findViewById in this class searches
		// the chart_setting layout.
		setContentView(R.layout.chart_setting);
		Resources res = getOwnerActivity().getResources();
		setTitle(res.getString(R.string.SET));
		TabHost tabHost = (TabHost) findViewById(R.id.TabHostChartSetting);
		// setup() prepares a TabHost that is not hosted by a TabActivity; addTab cannot be used
		// before it.
		tabHost.setup();

		DisplayMetrics dm = context.getApplicationContext().getResources().getDisplayMetrics();
		// Tab indicator height in pixels, picked by screen density band. For example, a 480 dpi
		// screen gets 100, a 320 dpi screen 70, a 240 dpi screen 60, a 160 dpi screen 50 and
		// anything below 120 dpi keeps 40.
		int height = 40;
		if (dm.densityDpi >= 420)
			height = 100;
		else if (dm.densityDpi >= 320 && dm.densityDpi < 420)
			height = 70;
		else if (dm.densityDpi >= 240 && dm.densityDpi < 320)
			height = 60;
		else if (dm.densityDpi >= 120 && dm.densityDpi < 240)
			height = 50;
		else
			height = 40;
		
		// rids and resIds pair by index: tab 0 is the general tab, tab 1 the main-study tab and
		// tab 2 the sub-study tab. The index stored by setSettingTabIndex and restored below
		// refers to this order.
		int[] rids = { R.id.layout_normal, R.id.layout_main_study, R.id.layout_sub_study };
                int[] resIds = { R.string.CHART_PARAM_TITLE, R.string.CHART_MAIN, R.string.CHART_SUB };
		for (int i = 0; i < 3; i++)
		{
			// Each tab's tag is its index as a string, "0", "1" or "2".
			TabHost.TabSpec tabSpec = tabHost.newTabSpec("" + i);
                        tabSpec.setIndicator(context.getResources().getString(resIds[i]));
			tabSpec.setContent(rids[i]);
			tabHost.addTab(tabSpec);		
			// The height is set after addTab, because the indicator view at position i exists in
			// the tab widget only once its tab has been added.
			tabHost.getTabWidget().getChildAt(i).getLayoutParams().height = height;
		}
		// Reopens on the tab the pane remembered, for example the main tab after the user went to
		// the study chooser through other_main_bt.
		tabHost.setCurrentTab(ichartpane.getSettingTabIndex());

		Button okButton = (Button) findViewById(R.id.okButton);
		Button cancelButton = (Button) findViewById(R.id.cancelButton);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		// The order of these ids matches the index each button passes to the picker in onClick, so
		// button n edits mainbtColors[n - 1].
		int[] mainColorIds = { R.id.main_color_bt_1, R.id.main_color_bt_2, R.id.main_color_bt_3, R.id.main_color_bt_4, R.id.main_color_bt_5 };
		for (int i = 0; i < MAX_PARA; i++)
		{
			Button button = (Button) findViewById(mainColorIds[i]);
			button.setOnClickListener(this);
		}

		// The sub tab has three color buttons, so this loop runs over the array length rather than
		// MAX_PARA.
		int[] subColorIds = { R.id.sub_color_bt_1, R.id.sub_color_bt_2, R.id.sub_color_bt_3 };
		for (int i = 0; i < subColorIds.length; i++)
		{
			Button button = (Button) findViewById(subColorIds[i]);
			button.setOnClickListener(this);
		}

		// The six general-tab color buttons; onClick maps them to picker indexes 0 to 5, and
		// colorChanged maps the same indexes back to the fields upc, downc, gridc, chartbc, axisc
		// and axisbc.
		Button upButton = (Button) findViewById(R.id.normal_color_up);
		Button downButton = (Button) findViewById(R.id.normal_color_down);
		Button gridButton = (Button) findViewById(R.id.normal_grid_bt);
		Button backButton = (Button) findViewById(R.id.normal_back_bt);
		Button axisButton = (Button) findViewById(R.id.normal_axis_bt);
		Button axisbackButton = (Button) findViewById(R.id.normal_axis_back_bt);

		upButton.setOnClickListener(this);
		downButton.setOnClickListener(this);
		gridButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		axisButton.setOnClickListener(this);
		axisbackButton.setOnClickListener(this);
		
		// The button that leads to the main-study chooser; loadStudySetting shows it only when the
		// pane has more than one main study.
		Button mainButton = (Button) findViewById(R.id.other_main_bt);
		mainButton.setOnClickListener(this);
	}

	/**
	 * A true argument hides the pivot radio group and shrinks its three buttons to width 0. A
	 * false argument shows the group and the first label, gives each radio 80 dp and hides the
	 * value rows so only the radio choice remains on the main tab.
	 */
	public void setHideRadio(boolean enable)
	{
		RadioButton rad1 = (RadioButton) findViewById(R.id.rad1);
		RadioButton rad2 = (RadioButton) findViewById(R.id.rad2);
		RadioButton rad3 = (RadioButton) findViewById(R.id.rad3);
		RadioGroup group1 = (RadioGroup) findViewById(R.id.radioGroup);

		int[] paraTxtids = { R.id.main_param_txt_1, R.id.main_param_txt_2, R.id.main_param_txt_3,
                                     R.id.main_param_txt_4, R.id.main_param_txt_5 };
		int[] paraLabids = { R.id.main_param_lab_1, R.id.main_param_lab_2, R.id.main_param_lab_3,
                                     R.id.main_param_lab_4, R.id.main_param_lab_5 };
		if (!enable)
		{
			group1.setVisibility(View.VISIBLE);
			TextView lab1 = (TextView) findViewById(R.id.main_param_lab_1);

			lab1.setVisibility(View.VISIBLE);
			rad1.setVisibility(View.VISIBLE);
			rad2.setVisibility(View.VISIBLE);
			rad3.setVisibility(View.VISIBLE);
			// Converts 80 dp to pixels with the current density; on a screen with density 2.0 this
			// gives 160 pixels per radio button.
			int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, context.getResources().getDisplayMetrics());
			rad1.setWidth(height);
			rad2.setWidth(height);
			rad3.setWidth(height);
			
			// 不被使用的EditText全部隐藏
			for (int i = 0; i < MAX_PARA; i++)
			{
				// GONE removes the edit texts from the layout, so the radio group takes the row
				// where the first value would be.
				EditText editText = (EditText) findViewById(paraTxtids[i]);
				if (editText != null)
					editText.setVisibility(View.GONE);
			}
			// 除第一个外的参数标签全部隐藏
			for (int i = 1; i < MAX_PARA; i++)
			{
				TextView txtview = (TextView) findViewById(paraLabids[i]);
				if (txtview != null)
					txtview.setVisibility(View.GONE);
			}
		}
		else
		{
			// Width 0 together with GONE leaves no trace of the radio buttons when a study other
			// than PIVOTAL is shown.
			group1.setVisibility(View.GONE);
			rad1.setVisibility(View.GONE);
			rad2.setVisibility(View.GONE);
			rad3.setVisibility(View.GONE);

			rad1.setWidth(0);
			rad2.setWidth(0);
			rad3.setWidth(0);
		}
	}

	// 设置主图参数的输入框和颜色按钮是否隐藏
	public void setHideParamColor_main(boolean para,boolean color,int index)
	{
                // A true para hides both the label and the edit text of row index, and a true
                // color hides its button; false shows them. Index must be 0 to 4, or the id lookup
                // throws ArrayIndexOutOfBoundsException.
                int[] colorIds = { R.id.main_color_bt_1, R.id.main_color_bt_2, R.id.main_color_bt_3,
                                   R.id.main_color_bt_4, R.id.main_color_bt_5 };
                Button button1 = (Button) findViewById(colorIds[index]);
                int[] labIds = { R.id.main_param_lab_1, R.id.main_param_lab_2, R.id.main_param_lab_3,
                                 R.id.main_param_lab_4, R.id.main_param_lab_5 };
                TextView txtview = (TextView) findViewById(labIds[index]);
                int[] txtIds = { R.id.main_param_txt_1, R.id.main_param_txt_2, R.id.main_param_txt_3,
                                 R.id.main_param_txt_4, R.id.main_param_txt_5 };
                EditText editText = (EditText) findViewById(txtIds[index]);
                // INVISIBLE keeps the view's space, so hiding a value or a button does not shift
                // the other rows out of line.
                if(para == false)
                {
                    txtview.setVisibility(View.VISIBLE);
                    editText.setVisibility(View.VISIBLE);
                }
                else
                {
                    // Save and check code later tests getVisibility() == VISIBLE, so the state set
                    // here decides whether the row is validated and stored.
                    txtview.setVisibility(View.INVISIBLE);
                    editText.setVisibility(View.INVISIBLE);
                }
		if(color == false)
                    button1.setVisibility(View.VISIBLE);
                else
                    button1.setVisibility(View.INVISIBLE);
	}
	
	// 方法名称与作用相同，说明见上
	public void setHideParamColor_sub(boolean para,boolean color,int index)
	{
            // Same rule as the main version, for the three sub rows; index must be 0 to 2.
            int[] colorIds = { R.id.sub_color_bt_1, R.id.sub_color_bt_2, R.id.sub_color_bt_3 };
            Button button1 = (Button) findViewById(colorIds[index]);
            int[] labIds = { R.id.sub_param_lab_1, R.id.sub_param_lab_2, R.id.sub_param_lab_3 };
            TextView txtview = (TextView) findViewById(labIds[index]);
            int[] txtIds = { R.id.sub_param_txt_1, R.id.sub_param_txt_2, R.id.sub_param_txt_3 };
            EditText editText = (EditText) findViewById(txtIds[index]);
            if(para == false)
            {
                txtview.setVisibility(View.VISIBLE);
                editText.setVisibility(View.VISIBLE);
            }
            else
            {
                txtview.setVisibility(View.INVISIBLE);
                editText.setVisibility(View.INVISIBLE);
            }
            if(color == false)
                button1.setVisibility(View.VISIBLE);
            else
                button1.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Weighs the color channels with the luma weights 0.299, 0.587 and 0.114 and calls a color
	 * dark below 192. Red (255,0,0) gives 76 and counts as dark, so it gets white text; yellow
	 * (255,255,0) gives 225 and white gives 255, so both get black text.
	 */
	public static boolean isdark(int color)
	{
		int grey = (int) (Color.red(color) * 0.299 + Color.green(color) * 0.587 + Color.blue(color) * 0.114);
		return grey < 192;
	}

	/**
	 * Prepares both study tabs for the main study at position in the pane's list and for the
	 * pane's first sub study, then reloads the general tab. For each study a branch first sets
	 * which rows show a value, a color or neither, and then loadStudy_main or loadStudy_sub fills
	 * the visible rows; saveSetting later relies on exactly this visibility.
	 */
	public void loadStudySetting(int position)
	{
		currentIndex = position;
	        mainStudies = ichartpane.getMainStudies();
		Button mainButton = (Button) findViewById(R.id.other_main_bt);
		// With a single main study there is nothing to switch to, so the switch button is removed
		// from the layout.
		if(mainStudies.size() > 1)
			mainButton.setVisibility(View.VISIBLE);
		else
			mainButton.setVisibility(View.GONE);

		ArrayList<String> subStudies =  ichartpane.getSubStudies(); 
		// Only the first sub study is edited; an empty list makes get(0) throw
		// IndexOutOfBoundsException, so the pane must return at least one entry.
		subStudy = subStudies.get(0);
		int len1 = 5,len2 = 3;// 最大的参数条数

		String main = "";
		// If the list is empty or position is past its end, main stays empty and the final else
		// branch hides the first rows.
		if (mainStudies.size() > 0 && currentIndex < mainStudies.size())
			main = mainStudies.get(currentIndex);
		// The moving averages use all five rows, each with a period and a color.
		if (main.equals("SMA") || main.equals("WMA") || main.equals("EMA"))
		{
			setHideRadio(true);
			for (int i = 0; i < MAX_PARA; i++)
			{
				if(i < len1)
				{
					loadStudy_main(main, i);
					setHideParamColor_main(false,false,i);
				}
				else
				{
					// 把不用的editText和颜色按钮隐藏掉
					setHideParamColor_main(true,true,i);
				}
			}
		}
		else if (main.equals("BOLL") || main.equals("SAR"))
		{
			// BOLL uses rows 0 and 1 with a value and a color and row 2 with a color only. SAR
			// shows a color only on row 0, and rows 1 and 2 show only a value; rows 3 and 4 are
			// hidden for both.
			setHideRadio(true);
			len1 = 3;
			for (int i = 0; i < MAX_PARA; i++)
				if (i < len1)
				{
					loadStudy_main(main, i);
					if (main.equals("BOLL"))
					{
						if(i == 0 || i == 1)
						    setHideParamColor_main(false,false,i);
						else
						    setHideParamColor_main(true,false,i);
					}
					else
					{
						if(i == 0)
						    setHideParamColor_main(false,false,i);
						else
						    setHideParamColor_main(false,true,i);
					}
				}
				else
				{
					setHideParamColor_main(true,true,i);
				}
		}
		else if (main.equals("BWAG"))
		{
			// BWAG shows three rows, each with a value and a color.
			setHideRadio(true);
			len1 = 3;
			for (int i = 0; i < MAX_PARA; i++)
				if (i < len1)
				{
					setHideParamColor_main(false,false,i);
					loadStudy_main(main, i);
				}
				else
				{
					setHideParamColor_main(true,true,i);
				}
		}
		else if (main.equals("PCI"))
		{
			// PCI shows a value and a color on row 0 and only a color on row 1.
			setHideRadio(true);
			len1 = 2;
			for (int i = 0; i < MAX_PARA; i++)
				if (i < len1)
				{
					if(i == 0)
						setHideParamColor_main(false,false,i);
					else
						setHideParamColor_main(true,false,i);
					loadStudy_main(main, i);
				}
				else
				{
					setHideParamColor_main(true,true,i);
				}
		}
		else if (main.equals("PIVOTAL"))
		{
			// PIVOTAL rows carry colors only. setHideRadio(false) has to come after the loop: it
			// makes the first label visible and hides all edit texts, which the loop's per-row
			// calls would otherwise undo.
			len1 = 3;
			for (int i = 0; i < MAX_PARA; i++)
				if (i < len1)
				{
					setHideParamColor_main(true,false,i);
					loadStudy_main(main, i);
				}
				else
				{
					setHideParamColor_main(true,true,i);
				}
			setHideRadio(false);
		}
		else if (main.equals("F1"))
		{
			// F1 shows two rows, each with a value and a color.
			setHideRadio(true);
			len1 = 2;
			for (int i = 0; i < MAX_PARA; i++)
				if (i < len1)
				{
					setHideParamColor_main(false,false,i);
					loadStudy_main(main, i);
				}
				else
				{
					setHideParamColor_main(true,true,i);
				}
		}
		else
		{
			// For a study not listed above, the value and color of the first three rows are
			// hidden.
			setHideRadio(true);
			len1 = 3;
			for (int i = 0; i < MAX_PARA; i++)
				if(i < len1)
				    setHideParamColor_main(true,true,i);
		}

		// Volume, Turnover and OINT show up and down colors on rows 0 and 1 with no value, and a
		// single value without a color on row 2.
		if (subStudy.equals("Volume") || subStudy.equals("Turnover") || subStudy.equals("OINT"))
		{
			len2 = 3;
			for (int i = 0; i < 3; i++)
				if (i < len2)
				{
					if(i == 0 || i == 1)
						setHideParamColor_sub(true,false,i);
					else
						setHideParamColor_sub(false,true,i);
					loadStudy_sub(subStudy, i);
				}
				else
				{
					setHideParamColor_sub(true,true,i);
				}
		}
		else if (subStudy.equals("RSI") || subStudy.equals("Will") || subStudy.equals("PSY") || subStudy.equals("TRIX") || subStudy.equals("CCI") || subStudy.equals("ATR"))
		{
			// Will, PSY, TRIX, CCI and ATR use one row; RSI uses two.
			len2 = 1;
			if (subStudy.equals("RSI"))
				len2 = 2;
			// RSI fills two full rows, while the single-row studies fill row 0 and hide rows 1 and
			// 2.
			for (int i = 0; i < 3; i++)
				if (i < len2)
				{
					setHideParamColor_sub(false,false,i);
					loadStudy_sub(subStudy, i);
				}
				else
				{
					setHideParamColor_sub(true,true,i);
				}
		}
		else if (subStudy.equals("MACD"))
		{
			// MACD shows three full rows, each with a value and a color.
			len2 = 3;
			for (int i = 0; i < 3; i++)
				if (i < len2)
				{
					setHideParamColor_sub(false,false,i);
					loadStudy_sub(subStudy, i);
				}
				else
				{
					setHideParamColor_sub(true,true,i);
				}
		}
		else if (subStudy.equals("KDL"))
		{
			// KDL shows two full rows and hides row 2.
			len2 = 2;
			for (int i = 0; i < 3; i++)
				if (i < len2)
				{
					setHideParamColor_sub(false,false,i);
					loadStudy_sub(subStudy, i);
				}
				else
				{
					setHideParamColor_sub(true,true,i);
				}
		}
		else if (subStudy.equals("SKDL") || subStudy.equals("SKDL2"))
		{
			// SKDL and SKDL2 show a value and a color on rows 0 and 1 and a value only on row 2.
			len2 = 3;
			for (int i = 0; i < 3; i++)
				if (i < len2)
				{
					if(i == 2)
						setHideParamColor_sub(false,true,i);
					else
						setHideParamColor_sub(false,false,i);
					loadStudy_sub(subStudy, i);
				}
				else
				{
					setHideParamColor_sub(true,true,i);
				}
		}
		else if (subStudy.equals("SMI"))
		{
			// SMI shows a value and a color on row 0 and values only on rows 1 and 2.
			len2 = 3;
			for (int i = 0; i < 3; i++)
				if (i < len2)
				{
					if(i == 1 || i == 2)
						setHideParamColor_sub(false,true,i);
					else
						setHideParamColor_sub(false,false,i);
					loadStudy_sub(subStudy, i);
				}
				else
				{
					setHideParamColor_sub(true,true,i);
				}
		}
		else if (subStudy.equals("DMI"))
		{
			// DMI shows a value and a color on row 0 and colors only on rows 1 and 2.
			len2 = 3;
			for (int i = 0; i < 3; i++)
				if (i < len2)
				{
					if(i == 1 || i == 2)
						setHideParamColor_sub(true,false,i);
					else
						setHideParamColor_sub(false,false,i);
					loadStudy_sub(subStudy, i);
				}
				else
				{
					setHideParamColor_sub(true,true,i);
				}
		}
		else if (subStudy.equals("ARBR"))
		{
			// ARBR uses two rows and hides row 2.
			len2 = 2;
			for (int i = 0; i < 3; i++)
				if (i < len2)
				{
					// ARBR: row 0 has a value and a color, row 1 only a color.
					if(i == 1)
						setHideParamColor_sub(true,false,i);
					else
						setHideParamColor_sub(false,false,i);
					loadStudy_sub(subStudy, i);
				}
				else
				{
					setHideParamColor_sub(true,true,i);
				}
		}
		else
		{
			len2 = 3;
			for (int i = 0; i < 3; i++)
				if (i < len1)
					setHideParamColor_sub(true,true,i);
		}
		// The general tab is reloaded on every study load, so it also shows the stored colors
		// again and drops any picks from a previous showing that were not saved.
		loadNormalSetting();
	}

	/**
	 * Returns true only if every visible value passes its check and the general-tab values are
	 * saved. The lengths here set how many rows are visited per study, mirroring the row counts in
	 * loadStudySetting, and checkMainPara and checkSubPara then skip the rows that are hidden.
	 */
	public boolean saveSetting()
	{
		String main = "";
		if (mainStudies.size() > 0)
			main = mainStudies.get(currentIndex);
		int len1 = 3,len2 = 3;// 最大的参数条数
		// 需要检验的最大参数条数,有些指标给定了固定参数条数,有些则是由用户决定参数的个数，因此目前这里给出最大的条数，后面的逻辑判断中，根据可见性筛选出用户设置的实际个数，比如SDK指标，用户可能只用到第一个参数和第二个参数，那么此处记录下为2，而在实际验证的时候，因为第三个参数不可见，因此也不做验证。
		if (main.equals("SMA") || main.equals("WMA") || main.equals("EMA"))
			len1 = 5;
		if (main.equals("BOLL") || main.equals("SAR") || main.equals("BWAG") || main.equals("PIVOTAL"))
			len1 = 3;
		if (main.equals("PCI") || main.equals("F1"))
			len1 = 2;

		if (subStudy.equals("Volume") || subStudy.equals("Turnover") || subStudy.equals("OINT"))
			len2 = 3;
		// The conditions are disjoint, so their order does not matter; RSI is set further down.
		if (subStudy.equals("Will") || subStudy.equals("PSY") || subStudy.equals("TRIX") || subStudy.equals("CCI") || subStudy.equals("ATR"))
			len2 = 1;
		if (subStudy.equals("MACD"))
			len2 = 3;
		if (subStudy.equals("KDL"))
			len2 = 2;
		if (subStudy.equals("SKDL") || subStudy.equals("SKDL2"))
			len2 = 3;
		if (subStudy.equals("SMI"))
			len2 = 3;
		if (subStudy.equals("DMI"))
			len2 = 3;
		if (subStudy.equals("ARBR"))
			len2 = 2;
		if (subStudy.equals("RSI"))
			len2 = 2;
		// All checks run before any write, so a rejected study value returns false with nothing
		// from the study tabs stored; the check methods have already shown a toast.
		for (int i = 0; i < MAX_PARA; i++)
			if (i < len1)
			{
				if (!checkMainPara(main, i))
					return false;
			}
		for (int i = 0; i < 3; i++)
			if (i < len2)
			{
				if (!checkSubPara(subStudy, i))
					return false;
			}
		// Both study tabs are written before the general tab is checked; if saveNormalSetting then
		// rejects the tick count, the study values stay stored and the method returns false.
		for (int i = 0; i < MAX_PARA; i++)
			if (i < len1)
			{
				saveStudy_main(main, i);
			}
		for (int i = 0; i < 3; i++)
			if (i < len2)
			{
				saveStudy_sub(subStudy, i);
			}
		return saveNormalSetting();
	}

	// 验证输入参数的合法性
	private boolean checkInt(String study, String value, int index)
	{
		// Accepts only a whole number above zero. "14" passes; "0", "-3", "2.5", an empty string
		// and "3000000000" (beyond int range) all fail, the last three through
		// NumberFormatException.
		boolean valid = false;
		try 
		{
			int temp = Integer.parseInt(value);
			if(  temp > 0 )
				valid = true;
		} 
		catch(NumberFormatException ex)
		{
		}
		return valid;
	}

	private boolean checkDouble(String study, String value, int index)
	{
		// Accepts any decimal above zero. "0.02" and "14" pass; "0", "-1", "abc" and an empty
		// string fail, and "NaN" parses but fails the > 0 test.
		boolean valid = false;
		try 
		{
			double temp = Double.parseDouble(value);
			if(  temp > 0 )
				valid = true;
		}
		catch(NumberFormatException ex)
		{
		}
		return valid;
	}

	/**
	 * Picks white or black text with the isdark threshold so the label stays readable on the new
	 * background; both study tabs and colorChanged use it.
	 */
	private void updateTextColor(Button btn, int color)
	{
		// 如果颜色接近黑色，将字体颜色改为白色
		if( isdark(color) ) 
			btn.setTextColor(Color.WHITE);
		else
			btn.setTextColor(Color.BLACK);	
	}

	/**
	 * Checks the edit text of main row index only when it is visible and shows a toast naming the
	 * study and field when it fails. BOLL and SAR accept decimals, SAR row 0 must also be a whole
	 * number, and all other studies need a whole number above zero; any exception, such as an
	 * index past 4, yields false.
	 */
	private boolean checkMainPara(String study, int index)
	{
		boolean valid = false;
		try
		{
			int[] viewIds = { R.id.main_param_txt_1, R.id.main_param_txt_2, R.id.main_param_txt_3, R.id.main_param_txt_4, R.id.main_param_txt_5 };
			EditText editText = (EditText) findViewById(viewIds[index]);
			// Hidden rows count as valid, because their values are not saved either.
			if (study.equals("BOLL") || study.equals("SAR"))
			{
				if( editText.getVisibility() == View.VISIBLE )
				{
					valid = checkDouble(study, editText.getText().toString(), index);
					if( !valid )
					{
						String strp2 = context.getResources().getString(R.string.CHART_PARAM_PERIOD) + (index + 1);
						String msg = context.getResources().getString(R.string.CHART_PARAM_CHECK_WARNING_INT);
						// The label and message depend on the row. For a BOLL row 1 failure, the
						// toast names the BOLL width field with the decimal warning, while a BOLL
						// row 0 failure names "period 1" with the integer warning.
						if (study.equals("BOLL") && index == 1)
						{
							strp2 = context.getResources().getString(R.string.CHART_PARAM_BOLL_SW);
							msg = context.getResources().getString(R.string.CHART_PARAM_CHECK_WARNING_DOU);
						}
						else if (study.equals("SAR"))
						{
							if (index == 1)
							{
								strp2 = context.getResources().getString(R.string.CHART_PARAM_SAR_STEP);
								msg = context.getResources().getString(R.string.CHART_PARAM_CHECK_WARNING_DOU);
							}
							else if (index == 2)
							{
								strp2 = context.getResources().getString(R.string.CHART_PARAM_SAR_MAX);
								msg = context.getResources().getString(R.string.CHART_PARAM_CHECK_WARNING_DOU);
							}
						}
						Toast.makeText(context, study + " " + strp2 + msg, Toast.LENGTH_LONG).show();
					}
					// SAR的第一个参数是int型参数
					else if ( study.equals("SAR") && index == 0 )
					{
						// The decimal check has already passed here, so this second check is what
						// rejects, for example, "2.5" as the SAR row 0 value while accepting "14".
						valid = checkInt(study, editText.getText().toString(), index);
						if( !valid )
						{
							String strp2 = context.getResources().getString(R.string.CHART_PARAM_PERIOD) + (index + 1);
							String msg = context.getResources().getString(R.string.CHART_PARAM_CHECK_WARNING_INT);
							Toast.makeText(context, study + " " + strp2 + msg, Toast.LENGTH_LONG).show();
						}
					}
				}
				else
					valid = true;
			}
			else
			{
				if( editText.getVisibility() == View.VISIBLE )
				{
					// The integer rule applies to every study outside BOLL and SAR, including
					// PIVOTAL, whose edit texts are hidden and so always pass.
					valid = checkInt(study, editText.getText().toString(), index);
					if( !valid )
					{
						String strp2 = context.getResources().getString(R.string.CHART_PARAM_PERIOD) + (index + 1);
						String msg = context.getResources().getString(R.string.CHART_PARAM_CHECK_WARNING_INT);
						Toast.makeText(context, study + " " + strp2 + msg, Toast.LENGTH_LONG).show();
					}
				}
				else
					valid = true;
			}
		}
		catch (Exception ex)
		{
			// Any runtime failure here, such as a missing view, counts as invalid, so saveSetting
			// stops and saves nothing.
			valid = false;
		}
		return valid;
	}	

	/**
	 * Writes main row index under the keys study + "_Param_" + index and study + "_Color_" +
	 * index, for example "SMA_Param_2" and "SMA_Color_2", and copies the same values into the
	 * matching DataMain array. Only visible views are written; the color comes from mainbtColors
	 * rather than from the button.
	 */
	private boolean saveStudy_main(String study, int index)
	{
		boolean valid = true;
		try
		{
			int[] btnids = { R.id.main_color_bt_1, R.id.main_color_bt_2, R.id.main_color_bt_3, R.id.main_color_bt_4, R.id.main_color_bt_5 };
			int[] viewIds = { R.id.main_param_txt_1, R.id.main_param_txt_2, R.id.main_param_txt_3, R.id.main_param_txt_4, R.id.main_param_txt_5 };
                        Button button = (Button) findViewById(btnids[index]);
			EditText editText = (EditText) findViewById(viewIds[index]);
			// Mode 0 is Context.MODE_PRIVATE; every load and save in this class uses this same
			// file, so keys written here are the ones the load methods read.
			SharedPreferences settings = context.getSharedPreferences("TQAndroid", 0);
			
			SharedPreferences.Editor editor = settings.edit();
			if (study.equals("SMA"))
			{
				if( editText.getVisibility() == View.VISIBLE )
				{
					int value = Integer.parseInt(editText.getText().toString());
					editor.putInt(study + "_Param_" + index, value);
					// The in-memory array is updated together with the preference, so the new
					// value is in use without reading the preferences again.
					DataMain.smaParams[index] = value;
				}
				if( button.getVisibility() == View.VISIBLE )
				{
					editor.putInt(study + "_Color_" + index, mainbtColors[index]);
					DataMain.smaParamColors[index] = mainbtColors[index];
				}
			}
			else if (study.equals("WMA"))
			{
				if( editText.getVisibility() == View.VISIBLE )
				{
					int value = Integer.parseInt(editText.getText().toString());
					editor.putInt(study + "_Param_" + index, value);
					DataMain.wmaParams[index] = value;
				}
				if( button.getVisibility() == View.VISIBLE )
				{
					editor.putInt(study + "_Color_" + index, mainbtColors[index]);
					DataMain.wmaParamColors[index] = mainbtColors[index];
				}
			}
			else if (study.equals("EMA"))
			{
				if( editText.getVisibility() == View.VISIBLE )
				{
					int value = Integer.parseInt(editText.getText().toString());
					editor.putInt(study + "_Param_" + index, value);
					DataMain.emaParams[index] = value;
				}
				if( button.getVisibility() == View.VISIBLE )
				{
					editor.putInt(study + "_Color_" + index, mainbtColors[index]);
					DataMain.emaParamColors[index] = mainbtColors[index];
				}
			}
			else if (study.equals("BOLL"))
			{
				if( editText.getVisibility() == View.VISIBLE )
				{
					// BOLL values are stored as floats, and loadStudy_main reads them with
					// getFloat. SharedPreferences throws ClassCastException when a key is read as
					// a different type than it was written, so each key's type must match on both
					// sides.
					float value = Float.parseFloat(editText.getText().toString());
					editor.putFloat(study + "_Param_" + index, value);
					DataMain.bollParams[index] = value;
				}
				if( button.getVisibility() == View.VISIBLE )
				{
					editor.putInt(study + "_Color_" + index, mainbtColors[index]);
					DataMain.bollParamColors[index] = mainbtColors[index];
				}
			}
			else if (study.equals("SAR"))
			{
				if( editText.getVisibility() == View.VISIBLE )
				{
					// SAR row 0 is stored as an int to match its getInt in loadStudy_main. The
					// text is parsed as a float and truncated, so "14" becomes 14.
					if(index == 0)
					{
					    int value = (int) Float.parseFloat(editText.getText().toString());
					    editor.putInt(study + "_Param_" + index, value);
					    DataMain.sarParams[index] = value;
					}
					else
					{
					    // SAR rows 1 and 2 are stored as floats, matching their getFloat reads.
					    float value = Float.parseFloat(editText.getText().toString());
					    editor.putFloat(study + "_Param_" + index, value);
					    DataMain.sarParams[index] = value;
					}
				}
				if( button.getVisibility() == View.VISIBLE )
				{
					editor.putInt(study + "_Color_" + index, mainbtColors[index]);
					DataMain.sarParamColors[index] = mainbtColors[index];
				}
			}
			else if (study.equals("PCI"))
			{
				if( editText.getVisibility() == View.VISIBLE )
				{
					int value = Integer.parseInt(editText.getText().toString());
					editor.putInt(study + "_Param_" + index, value);
					DataMain.pciParams[index] = value;
				}
				if( button.getVisibility() == View.VISIBLE )
				{
					editor.putInt(study + "_Color_" + index, mainbtColors[index]);
					DataMain.pciParamColors[index] = mainbtColors[index];
				}
			}
			else if (study.equals("BWAG"))
			{
				if( editText.getVisibility() == View.VISIBLE )
				{
					int value = Integer.parseInt(editText.getText().toString());
					editor.putInt(study + "_Param_" + index, value);
					DataMain.bwagParam[index] = value;
				}
				if( button.getVisibility() == View.VISIBLE )
				{
					editor.putInt(study + "_Color_" + index, mainbtColors[index]);
					DataMain.bwagParamColors[index] = mainbtColors[index];
				}
			}
			else if (study.equals("PIVOTAL"))
			{
				// The pivot choice lives in the radio group, not in an edit text, so only row 0
				// stores a value and it is derived from the checked button.
				if (index == 0)
				{
					RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
					int id = radioGroup.getCheckedRadioButtonId();
					int value = 0;
					// Each radio button maps to one stored code. With no button checked,
					// getCheckedRadioButtonId returns -1 and the code stays 0.
					if (id == R.id.rad1)
					    value = 68;
					else if (id == R.id.rad2)
					    value = 87;
					else if (id == R.id.rad3)
					    value = 79;
					// Only a changed choice is written. It is committed at once, before the
					// listener runs, so onPivotalParamsChanged sees both the preference and
					// DataMain.pivotalParam[0] updated.
					if (DataMain.pivotalParam[0] != value)
					{
						editor.putInt(study + "_Param_" + 0, value);
						DataMain.pivotalParam[0] = value;
						editor.commit();
						listener.onPivotalParamsChanged();
					}
				}
				if( button.getVisibility() == View.VISIBLE )
				{
					editor.putInt(study + "_Color_" + index, mainbtColors[index]);
					DataMain.pivotalParamColors[index] = mainbtColors[index];
				}
			}
			else if (study.equals("F1"))
			{
				if( editText.getVisibility() == View.VISIBLE )
				{
					int value = Integer.parseInt(editText.getText().toString());
					editor.putInt(study + "_Param_" + index, value);
					DataMain.f1Param[index] = value;
				}
				if( button.getVisibility() == View.VISIBLE )
				{
					editor.putInt(study + "_Color_" + index, mainbtColors[index]);
					DataMain.f1ParamColors[index] = mainbtColors[index];
				}
			}
			// The single commit comes last. If parsing throws earlier, the catch skips it and the
			// puts queued for this row are dropped.
			editor.commit();
		}
		catch (Exception ex)
		{
			valid = false;
		}
		return valid;
	}

	/**
	 * Fills main row index for study from the preferences, using the key scheme of saveStudy_main
	 * with the DataMain arrays as defaults. It also records each loaded color in mainbtColors,
	 * which onClick hands to the picker and saveStudy_main writes back.
	 */
	private void loadStudy_main(String study, int index)
	{
		int[] btnids = { R.id.main_color_bt_1, R.id.main_color_bt_2, R.id.main_color_bt_3, R.id.main_color_bt_4, R.id.main_color_bt_5 };
		int[] txtids = { R.id.main_param_lab_1, R.id.main_param_lab_2, R.id.main_param_lab_3, R.id.main_param_lab_4, R.id.main_param_lab_5 };
		int[] viewIds = { R.id.main_param_txt_1, R.id.main_param_txt_2, R.id.main_param_txt_3, R.id.main_param_txt_4, R.id.main_param_txt_5 };
		Button button = (Button) findViewById(btnids[index]);
		TextView txtview = (TextView) findViewById(txtids[index]);
		EditText editText = (EditText) findViewById(viewIds[index]);
		// Black is only a starting value; every branch that colors a button overwrites it first.
		int color = Color.BLACK;
		SharedPreferences settings = context.getSharedPreferences("TQAndroid", 0);
		
		if (study.equals("SMA"))
		{
			if (index == 0)
                            button.setText(study);
                        txtview.setText(context.getResources().getString(R.string.CHART_PARAM_PERIOD) + (index + 1));
			// Reads "SMA_Param_" + index as an int, falling back to the DataMain default.
			// Concatenating with "" turns 14 into "14", which checkInt accepts unchanged.
			editText.setText("" + settings.getInt(study + "_Param_" + index, DataMain.smaParams[index]));
			color = settings.getInt(study + "_Color_" + index, DataMain.smaParamColors[index]);
			button.setBackgroundColor(color);
			mainbtColors[index] = color;
			updateTextColor(button, color);
		}
		else if (study.equals("WMA"))
		{
			if (index == 0)
                            button.setText(study);
			txtview.setText(context.getResources().getString(R.string.CHART_PARAM_PERIOD) + (index + 1));
			editText.setText("" + settings.getInt(study + "_Param_" + index, DataMain.wmaParams[index]));
			color = settings.getInt(study + "_Color_" + index, DataMain.wmaParamColors[index]);
			button.setBackgroundColor(color);
			mainbtColors[index] = color;
			updateTextColor(button, color);
		}
		else if (study.equals("EMA"))
		{
			if (index == 0)
                            button.setText(study);
			txtview.setText(context.getResources().getString(R.string.CHART_PARAM_PERIOD) + (index + 1));
			editText.setText("" + settings.getInt(study + "_Param_" + index, DataMain.emaParams[index]));
			color = settings.getInt(study + "_Color_" + index, DataMain.emaParamColors[index]);
			button.setBackgroundColor(color);
			mainbtColors[index] = color;
			updateTextColor(button, color);
		}
		else if (study.equals("BOLL"))
		{
			if (index == 0)
			{
				button.setText("BOLL");
				txtview.setText(context.getResources().getString(R.string.CHART_PARAM_PERIOD) + (index + 1));
				// BOLL values are read as floats, so a stored 2 appears as "2.0"; checkDouble
				// accepts that text as it is.
				editText.setText("" + settings.getFloat(study + "_Param_" + index, (float) DataMain.bollParams[index]));
			}
			else if (index == 1)
			{
				button.setText("Middle");
				txtview.setText(context.getResources().getString(R.string.CHART_PARAM_BOLL_SW) + (index + 1));
				editText.setText("" + settings.getFloat(study + "_Param_" + index, (float) DataMain.bollParams[index]));
			}
			else if (index == 2)
			{
				button.setText("Lower");
			}
			color = settings.getInt(study + "_Color_" + index, DataMain.bollParamColors[index]);
			button.setBackgroundColor(color);
			mainbtColors[index] = color;
			updateTextColor(button, color);
		}
		else if (study.equals("SAR"))
		{
			// Only row 0 gets a button label and color; rows 1 and 2 set text only, matching
			// loadStudySetting, which hides their buttons.
			if (index == 0)
			{
				button.setText(study);
				txtview.setText(context.getResources().getString(R.string.CHART_PARAM_PERIOD));
				editText.setText("" + settings.getInt(study + "_Param_" + index, (int)DataMain.sarParams[index]));
				color = settings.getInt(study + "_Color_" + index, DataMain.sarParamColors[index]);
				button.setBackgroundColor(color);
				mainbtColors[index] = color;
			}
			else if (index == 1)
			{
				txtview.setText(context.getResources().getString(R.string.CHART_PARAM_SAR_MAX));
				editText.setText("" + settings.getFloat(study + "_Param_" + index, (float) DataMain.sarParams[index]));
			}
			else if (index == 2)
			{
				txtview.setText(context.getResources().getString(R.string.CHART_PARAM_SAR_STEP));
				editText.setText("" + settings.getFloat(study + "_Param_" + index, (float) DataMain.sarParams[index]));
			}			
		}
		else if (study.equals("PCI"))
		{
			if (index == 0)
			{
				button.setText(study);
				txtview.setText(context.getResources().getString(R.string.CHART_PARAM_PERIOD) + (index + 1));
				editText.setText("" + settings.getInt(study + "_Param_" + index, DataMain.pciParams[index]));
			}
			color = settings.getInt(study + "_Color_" + index, DataMain.pciParamColors[index]);
			button.setBackgroundColor(color);
			mainbtColors[index] = color;
			updateTextColor(button, color);
		}
		else if (study.equals("PIVOTAL"))
		{
			// Row 0 restores the stored pivot code by checking its radio button. A code matching
			// none of the three leaves the group's check state as it was.
			if (index == 0)
			{
				button.setText("R1,R2");
				txtview.setText(context.getResources().getString(R.string.CHART_PARAM_PERIOD));
				int value = settings.getInt(study + "_Param_" + index, DataMain.pivotalParam[index]);
				RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
				if (value == 68)
					radioGroup.check(R.id.rad1);
				else if (value == 87)
					radioGroup.check(R.id.rad2);
				else if (value == 79)
					radioGroup.check(R.id.rad3);
			}
			else if (index == 1)
			{
				button.setText("PP");
			}
			else if (index == 2)
			{
				button.setText("S1,S2");
			}
			color = settings.getInt(study + "_Color_" + index, DataMain.pivotalParamColors[index]);
			button.setBackgroundColor(color);
			mainbtColors[index] = color;
			updateTextColor(button, color);
		}
		else if (study.equals("F1"))
		{
			// Both F1 rows share the study name on the button and differ only in label and stored
			// values.
			if (index == 0)
			{
				button.setText(study);
				txtview.setText(context.getResources().getString(R.string.BID));
			}
			else
			{
				button.setText(study);
				txtview.setText(context.getResources().getString(R.string.ASK));
			}
			editText.setText("" + settings.getInt(study + "_Param_" + index, DataMain.f1Param[index]));
			color = settings.getInt(study + "_Color_" + index, DataMain.f1ParamColors[index]);
			button.setBackgroundColor(color);
			mainbtColors[index] = color;
			updateTextColor(button, color);
		}
		else if (study.equals("BWAG"))
		{
			// BWAG labels its button only on row 0; all three rows show a numbered period label
			// and a color.
			if (index == 0)
			{
				button.setText(study);
			}
			txtview.setText(context.getResources().getString(R.string.CHART_PARAM_PERIOD) + (index + 1));
			editText.setText("" + settings.getInt(study + "_Param_" + index, DataMain.bwagParam[index]));
			color = settings.getInt(study + "_Color_" + index, DataMain.bwagParamColors[index]);
			button.setBackgroundColor(color);
			mainbtColors[index] = color;
			updateTextColor(button, color);
		}
	}

	/**
	 * Starts as valid, so studies without a branch and rows whose edit text is hidden pass. Each
	 * listed study needs a whole number above zero; the branches differ only in how the warning
	 * names the field.
	 */
	private boolean checkSubPara(String study, int index)
	{
		boolean valid = true;
		int[] viewids = { R.id.sub_param_txt_1, R.id.sub_param_txt_2, R.id.sub_param_txt_3 };
		EditText editText = (EditText) findViewById(viewids[index]);

		if (study.equals("Volume") || study.equals("Turnover") || study.equals("OINT") || study.equals("RSI") || study.equals("SMI") || study.equals("Will")
				|| study.equals("DMI") || study.equals("CCI") || study.equals("ATR") || study.equals("TRIX") || study.equals("PSY") || study.equals("ARBR"))
		{
			if( editText.getVisibility() == View.VISIBLE )
			{
				valid = checkInt(study, editText.getText().toString(), index);
				if( !valid )
				{
					String strp2 = context.getResources().getString(R.string.CHART_PARAM_PERIOD) + (index+1);
					String msg = context.getResources().getString(R.string.CHART_PARAM_CHECK_WARNING_INT);
					Toast.makeText(context, study + " " + strp2 + msg, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (study.equals("MACD"))
		{
			if( editText.getVisibility() == View.VISIBLE )
			{
				valid = checkInt(study, editText.getText().toString(), index);
				if( !valid )
				{
					String strp2 = context.getResources().getString(R.string.CHART_PARAM_PERIOD) + (index+1);
					String msg = context.getResources().getString(R.string.CHART_PARAM_CHECK_WARNING_INT);
					// For MACD row 2, the warning names the MACD field instead of "period 3".
					if (index == 2)
						strp2 = context.getResources().getString(R.string.CHART_PARAM_MACD);
					Toast.makeText(context, study + " " + strp2 + msg, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (study.equals("KDL"))
		{
			if( editText.getVisibility() == View.VISIBLE )
			{
				valid = checkInt(study, editText.getText().toString(), index);
				if( !valid )
				{
					String strp2 = context.getResources().getString(R.string.CHART_PARAM_PERIOD) + (index+1);
					String msg = context.getResources().getString(R.string.CHART_PARAM_CHECK_WARNING_INT);
					// KDL warnings name the field without the study prefix: row 0 gets the K label
					// and row 1 the D label.
					if (index == 0)
						strp2 = context.getResources().getString(R.string.CHART_PARAM_KDLK);
					else if (index == 1)
						strp2 = context.getResources().getString(R.string.CHART_PARAM_KDLD);
					Toast.makeText(context, strp2 + msg, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (study.equals("SKDL") || study.equals("SKDL2"))
		{
			if( editText.getVisibility() == View.VISIBLE )
			{
				valid = checkInt(study, editText.getText().toString(), index);
				if( !valid )
				{
					String strp2 = context.getResources().getString(R.string.CHART_PARAM_PERIOD) + (index+1);
					String msg = context.getResources().getString(R.string.CHART_PARAM_CHECK_WARNING_INT);
					// SKDL and SKDL2 shift those names by one row: row 1 gets the K label and row
					// 2 the D label.
					if (index == 1)
						strp2 = context.getResources().getString(R.string.CHART_PARAM_KDLK);
					else if (index == 2)
						strp2 = context.getResources().getString(R.string.CHART_PARAM_KDLD);
					Toast.makeText(context, strp2 + msg, Toast.LENGTH_LONG).show();
				}
			}
		}
		return valid;
	}

	/**
	 * Sub-tab counterpart of saveStudy_main: visible edit texts and buttons for row index are
	 * written under study + "_Param_" + index and study + "_Color_" + index and copied into the
	 * matching DataStudy array, with colors taken from subbtColors.
	 */
	private boolean saveStudy_sub(String study, int index)
	{
		boolean valid = true;
		try
		{
			int[] btnids = { R.id.sub_color_bt_1, R.id.sub_color_bt_2, R.id.sub_color_bt_3 };
			int[] viewIds = { R.id.sub_param_txt_1, R.id.sub_param_txt_2, R.id.sub_param_txt_3 };
                        Button button = (Button) findViewById(btnids[index]);
			EditText editText = (EditText) findViewById(viewIds[index]);
			SharedPreferences settings = context.getSharedPreferences("TQAndroid", 0);
			
			SharedPreferences.Editor editor = settings.edit();
			if (study.equals("Volume"))
			{
				if( editText.getVisibility() == View.VISIBLE )
				{
					int value = Integer.parseInt(editText.getText().toString());
					editor.putInt(study + "_Param_" + index, value);
					// For Volume only row 2 has a visible edit text, so the key is
					// "Volume_Param_2" while the value goes to volParam[0]; loadStudy_sub reads
					// the same key with volParam[0] as its default.
					DataStudy.volParam[0] = value;
				}
				if( button.getVisibility() == View.VISIBLE )
				{
					editor.putInt(study + "_Color_" + index, subbtColors[index]);
					DataStudy.volParamColors[index] = subbtColors[index];
				}
			}
			else if (study.equals("Turnover"))
			{
				if( editText.getVisibility() == View.VISIBLE )
				{
					int value = Integer.parseInt(editText.getText().toString());
					editor.putInt(study + "_Param_" + index, value);
					DataStudy.turnParam[0] = value;
				}
				if( button.getVisibility() == View.VISIBLE )
				{
					editor.putInt(study + "_Color_" + index, subbtColors[index]);
					DataStudy.turnParamColors[index] = subbtColors[index];
				}
			}
			else if (study.equals("RSI"))
			{
				if( editText.getVisibility() == View.VISIBLE )
				{
					int value = Integer.parseInt(editText.getText().toString());
					editor.putInt(study + "_Param_" + index, value);
					DataStudy.rsiParam[index] = value;
				}
				if( button.getVisibility() == View.VISIBLE )
				{
					editor.putInt(study + "_Color_" + index, subbtColors[index]);
					DataStudy.rsiParamColors[index] = subbtColors[index];
				}
			}
			else if (study.equals("MACD"))
			{
				if( editText.getVisibility() == View.VISIBLE )
				{
					int value = Integer.parseInt(editText.getText().toString());
					editor.putInt(study + "_Param_" + index, value);
					DataStudy.macdParam[index] = value;
				}
				if( button.getVisibility() == View.VISIBLE )
				{
					editor.putInt(study + "_Color_" + index, subbtColors[index]);
					DataStudy.macdParamColors[index] = subbtColors[index];
                                }
			}
			else if (study.equals("KDL"))
			{
				if( editText.getVisibility() == View.VISIBLE )
				{
					int value = Integer.parseInt(editText.getText().toString());
					editor.putInt(study + "_Param_" + index, value);
					DataStudy.kdlParam[index] = value;
				}
				if( button.getVisibility() == View.VISIBLE )
				{
					editor.putInt(study + "_Color_" + index, subbtColors[index]);
					DataStudy.kdlParamColors[index] = subbtColors[index];
				}
			}
			else if (study.equals("SKDL"))
			{
				if( editText.getVisibility() == View.VISIBLE )
				{
					int value = Integer.parseInt(editText.getText().toString());
					editor.putInt(study + "_Param_" + index, value);
					DataStudy.skdlParam[index] = value;
				}
				if( button.getVisibility() == View.VISIBLE )
				{
					editor.putInt(study + "_Color_" + index, subbtColors[index]);
					DataStudy.skdlParamColors[index] = subbtColors[index];
				}
			}
			else if (study.equals("SKDL2"))
			{
				if( editText.getVisibility() == View.VISIBLE )
				{
					int value = Integer.parseInt(editText.getText().toString());
					editor.putInt(study + "_Param_" + index, value);
					DataStudy.skdl2Param[index] = value;
				}
				if( button.getVisibility() == View.VISIBLE )
				{
					editor.putInt(study + "_Color_" + index, subbtColors[index]);
					DataStudy.skdl2ParamColors[index] = subbtColors[index];
				}
			}
			else if (study.equals("SMI"))
			{
				if( editText.getVisibility() == View.VISIBLE )
				{
					int value = Integer.parseInt(editText.getText().toString());
					editor.putInt(study + "_Param_" + index, value);
					DataStudy.smiParam[index] = value;
				}
				if( button.getVisibility() == View.VISIBLE )
				{
					editor.putInt(study + "_Color_" + index, subbtColors[index]);
					DataStudy.smiParamColors[index] = subbtColors[index];
				}
			}
			else if (study.equals("Will"))
			{
				if( editText.getVisibility() == View.VISIBLE )
				{
					int value = Integer.parseInt(editText.getText().toString());
					editor.putInt(study + "_Param_" + index, value);
					DataStudy.willParam[index] = value;
				}
				if( button.getVisibility() == View.VISIBLE )
				{
					editor.putInt(study + "_Color_" + index, subbtColors[index]);
					DataStudy.willParamColors[index] = subbtColors[index];
				}
			}
			else if (study.equals("PSY"))
			{
				if( editText.getVisibility() == View.VISIBLE )
				{
					int value = Integer.parseInt(editText.getText().toString());
					editor.putInt(study + "_Param_" + index, value);
					DataStudy.psyParam[index] = value;
				}
				if( button.getVisibility() == View.VISIBLE )
				{
					editor.putInt(study + "_Color_" + index, subbtColors[index]);
					DataStudy.psyParamColors[index] = subbtColors[index];
				}
			}
			else if (study.equals("TRIX"))
			{
				if( editText.getVisibility() == View.VISIBLE )
				{
					int value = Integer.parseInt(editText.getText().toString());
					editor.putInt(study + "_Param_" + index, value);
					DataStudy.trixParam[index] = value;
				}
				if( button.getVisibility() == View.VISIBLE )
				{
					editor.putInt(study + "_Color_" + index, subbtColors[index]);
					DataStudy.trixParamColors[index] = subbtColors[index];
				}
			}
			else if (study.equals("CCI"))
			{
				if( editText.getVisibility() == View.VISIBLE )
				{
					int value = Integer.parseInt(editText.getText().toString());
					editor.putInt(study + "_Param_" + index, value);
					DataStudy.cciParam[index] = value;
				}
				if( button.getVisibility() == View.VISIBLE )
				{
					editor.putInt(study + "_Color_" + index, subbtColors[index]);
					DataStudy.cciParamColors[index] = subbtColors[index];
				}
			}
			else if (study.equals("ATR"))
			{
				if( editText.getVisibility() == View.VISIBLE )
				{
					int value = Integer.parseInt(editText.getText().toString());
					editor.putInt(study + "_Param_" + index, value);
					DataStudy.atrParam[index] = value;
				}
				if( button.getVisibility() == View.VISIBLE )
				{
					editor.putInt(study + "_Color_" + index, subbtColors[index]);
					DataStudy.atrParamColors[index] = subbtColors[index];
				}
			}
			else if (study.equals("DMI"))
			{
				if( editText.getVisibility() == View.VISIBLE )
				{
					int value = Integer.parseInt(editText.getText().toString());
					editor.putInt(study + "_Param_" + index, value);
					DataStudy.dmiParam[index] = value;
				}
				if( button.getVisibility() == View.VISIBLE )
				{
					editor.putInt(study + "_Color_" + index, subbtColors[index]);
					DataStudy.dmiParamColors[index] = subbtColors[index];
				}
			}
			else if (study.equals("ARBR"))
			{
				if( editText.getVisibility() == View.VISIBLE )
				{
					int value = Integer.parseInt(editText.getText().toString());
					editor.putInt(study + "_Param_" + index, value);
					DataStudy.arbrParam[index] = value;
				}
				if( button.getVisibility() == View.VISIBLE )
				{
					editor.putInt(study + "_Color_" + index, subbtColors[index]);
					DataStudy.arbrParamColors[index] = subbtColors[index];
				}
			}
			// As with the main rows, a parse failure skips this commit and yields false.
			editor.commit();
		}
		catch (Exception ex)
		{
			valid = false;
		}
		return valid;
	}

	/**
	 * Fills sub row index for study from the preferences with DataStudy defaults, following the
	 * layout loadStudySetting chose, and records each loaded color in subbtColors.
	 */
	private void loadStudy_sub(String study, int index)
	{
		int[] btnids = { R.id.sub_color_bt_1, R.id.sub_color_bt_2, R.id.sub_color_bt_3 };
		int[] txtids = { R.id.sub_param_lab_1, R.id.sub_param_lab_2, R.id.sub_param_lab_3 };
		int[] viewIds = { R.id.sub_param_txt_1, R.id.sub_param_txt_2, R.id.sub_param_txt_3 };
                Button button = (Button) findViewById(btnids[index]);
		TextView txtview = (TextView) findViewById(txtids[index]);
		EditText editText = (EditText) findViewById(viewIds[index]);
		int color = Color.BLACK;
		SharedPreferences settings = context.getSharedPreferences("TQAndroid", 0);

		// Rows 0 and 1 are the up and down color buttons, labeled from resources, and row 2 is the
		// period.
		if (study.equals("Volume") || study.equals("Turnover") || study.equals("OINT"))
		{
			if (index == 0)
				button.setText(context.getResources().getString(R.string.CHART_PARAM_VT_UP));
			else if (index == 1)
				button.setText(context.getResources().getString(R.string.CHART_PARAM_VT_DOWN));
			else if (index == 2)
			{
				if (study.equals("Volume"))
				{
					txtview.setText(context.getResources().getString(R.string.CHART_PARAM_PERIOD));
					// Reads key index 2 explicitly into the array's slot 0, mirroring
					// saveStudy_sub.
					editText.setText("" + settings.getInt(study + "_Param_" + 2, DataStudy.volParam[0]));
				}
				else if (study.equals("Turnover"))
				{
					txtview.setText(context.getResources().getString(R.string.CHART_PARAM_PERIOD));
					editText.setText("" + settings.getInt(study + "_Param_" + 2, DataStudy.turnParam[0]));
				}
				else if (study.equals("OINT"))
				{
				}
			}
			// Only rows 0 and 1 carry colors here, since row 2's button is hidden.
			if (index < 2)
			{
				if (study.equals("Volume"))
				{
					color = settings.getInt(study + "_Color_" + index, DataStudy.volParamColors[index]);
					button.setBackgroundColor(color);
					subbtColors[index] = color;
					updateTextColor(button, color);
				}
				else if (study.equals("Turnover"))
				{
					color = settings.getInt(study + "_Color_" + index, DataStudy.turnParamColors[index]);
					button.setBackgroundColor(color);
					subbtColors[index] = color;
					updateTextColor(button, color);
				}
				else if (study.equals("OINT"))
				{
				}
			}
		}
		else if (study.equals("RSI"))
		{
                    // Both RSI rows get the study name on the button, a numbered period label, a
                    // value and a color.
                    button.setText(study);
                    txtview.setText(context.getResources().getString(R.string.CHART_PARAM_PERIOD) + (index+1));
                    editText.setText("" + settings.getInt(study + "_Param_" + index, DataStudy.rsiParam[index]));
                    color = settings.getInt(study + "_Color_" + index, DataStudy.rsiParamColors[index]);
                    button.setBackgroundColor(color);
                    subbtColors[index] =  color;
                    updateTextColor(button, color);
		}
		else if (study.equals("MACD"))
		{
                    // Every MACD row starts with a numbered period label; row 2 then replaces it
                    // with the MACD label.
                    txtview.setText(context.getResources().getString(R.string.CHART_PARAM_PERIOD) + (index + 1));
                    if (index == 0)
                    {
                        button.setText("MACD");
                    }
                    else if (index == 1)
                    {
			button.setText("DAV");
                    }
                    else if ( index == 2)
                    {
			button.setText("DIF");
			txtview.setText(context.getResources().getString(R.string.CHART_PARAM_MACD));
                    }
                    editText.setText("" + settings.getInt(study + "_Param_" + index, DataStudy.macdParam[index]));
                    color = settings.getInt(study + "_Color_" + index, DataStudy.macdParamColors[index]);
                    button.setBackgroundColor(color);
                    subbtColors[index] =  color;
                    updateTextColor(button, color);
		}
		else if (study.equals("KDL") || study.equals("SKDL") || study.equals("SKDL2"))
		{
                    // Labels are set in two passes. The common pass gives row 1 the K label and
                    // row 2 the D label, then the KDL pass moves them to rows 0 and 1: for KDL,
                    // row 1 ends with the D label, while for SKDL it keeps the K label.
                    txtview.setText(context.getResources().getString(R.string.CHART_PARAM_PERIOD) + (index + 1));
                    if (index == 0)
                    {
                        if(study.equals("KDL"))
                            button.setText("SStK");
                        else if(study.equals("SKDL"))
                            button.setText("SStK");
                        else if (study.equals("SKDL2"))
                            button.setText("SStK2");
                    }
                    else if (index == 1)
                    {
                        txtview.setText(context.getResources().getString(R.string.CHART_PARAM_KDLK));
                        if(study.equals("KDL"))
                            button.setText("FStD");
                        else if(study.equals("SKDL"))
                            button.setText("SStD");
                        else if (study.equals("SKDL2"))
                            button.setText("SStD2");
                    }
                    else if ( index == 2)
                        txtview.setText(context.getResources().getString(R.string.CHART_PARAM_KDLD));

                    if (study.equals("KDL"))
                    {
                        if (index == 0)
                            txtview.setText(context.getResources().getString(R.string.CHART_PARAM_KDLK));
                        else if ( index == 1)
                            txtview.setText(context.getResources().getString(R.string.CHART_PARAM_KDLD));
                        editText.setText("" + settings.getInt(study + "_Param_" + index, DataStudy.kdlParam[index]));
                        // Row 2's color is not loaded because its button is hidden for these
                        // studies; for KDL the whole row is hidden.
                        if ( index < 2 )
                        {
                            color = settings.getInt(study + "_Color_" + index, DataStudy.kdlParamColors[index]);
                            button.setBackgroundColor(color);
                            subbtColors[index] =  color;
                            updateTextColor(button, color);
                        }
                    }
                    else if (study.equals("SKDL"))
                    {
                        editText.setText("" + settings.getInt(study + "_Param_" + index, DataStudy.skdlParam[index]));
                        if (index < 2)
                        {
                            color = settings.getInt(study + "_Color_" + index, DataStudy.skdlParamColors[index]);
                            button.setBackgroundColor(color);
                            subbtColors[index] =  color;
                            updateTextColor(button, color);
                        }
                    }
                    else if (study.equals("SKDL2"))
                    {
                        editText.setText("" + settings.getInt(study + "_Param_" + index, DataStudy.skdl2Param[index]));
                        if (index < 2)
                        {
                            color = settings.getInt(study + "_Color_" + index, DataStudy.skdl2ParamColors[index]);
                            button.setBackgroundColor(color);
                            subbtColors[index] =  color;
                            updateTextColor(button, color);
                        }
                    }
		}
		else if (study.equals("SMI"))
		{
                    txtview.setText(context.getResources().getString(R.string.CHART_PARAM_PERIOD) + (index + 1));
                    // SMI loads a color only for row 0; rows 1 and 2 show values without buttons.
                    if (index == 0)
                    {
                        button.setText(study);
                        color = settings.getInt(study + "_Color_" + index, DataStudy.smiParamColors[index]);
                        button.setBackgroundColor(color);
                        subbtColors[index] =  color;
                        updateTextColor(button, color);	
                    }
                    editText.setText("" + settings.getInt(study + "_Param_" + index, DataStudy.smiParam[index]));
		}
		else if (study.equals("Will") || study.equals("PSY") || study.equals("TRIX") || study.equals("CCI") || study.equals("ATR"))
		{
                    if (index == 0)
                    {
                        button.setText(study);
                    }
                    // The five single-row studies share one layout and differ only in which
                    // DataStudy arrays supply the defaults.
                    if(study.equals("Will"))
                    {
                        editText.setText("" + settings.getInt(study + "_Param_" + index, DataStudy.willParam[index]));
                        color = settings.getInt(study + "_Color_" + index, DataStudy.willParamColors[index]);
                    }
                    else if(study.equals("PSY"))
                    {
                        editText.setText("" + settings.getInt(study + "_Param_" + index, DataStudy.psyParam[index]));
                        color = settings.getInt(study + "_Color_" + index, DataStudy.psyParamColors[index]);
                    }
                    else if(study.equals("TRIX"))
                    {
                        editText.setText("" + settings.getInt(study + "_Param_" + index, DataStudy.trixParam[index]));
                        color = settings.getInt(study + "_Color_" + index, DataStudy.trixParamColors[index]);
                    }
                    else if(study.equals("CCI"))
                    {
                        editText.setText("" + settings.getInt(study + "_Param_" + index, DataStudy.cciParam[index]));
                        color = settings.getInt(study + "_Color_" + index, DataStudy.cciParamColors[index]);
                    }
                    else if(study.equals("ATR"))
                    {
                        editText.setText("" + settings.getInt(study + "_Param_" + index, DataStudy.atrParam[index]));
                        color = settings.getInt(study + "_Color_" + index, DataStudy.atrParamColors[index]);
                    }
                    button.setBackgroundColor(color);
                    subbtColors[index] =  color;
                    updateTextColor(button, color);
		}
		else if (study.equals("DMI") || study.equals("ARBR"))
		{
                    txtview.setText(context.getResources().getString(R.string.CHART_PARAM_PERIOD) + (index + 1));

                    // For DMI and ARBR only row 0 has a value; the other rows set a button label
                    // and color.
                    if (study.equals("DMI"))
                    {
                        if (index == 0)
                        {
                            button.setText("+DI");
                            editText.setText("" + settings.getInt(study + "_Param_" + index, DataStudy.dmiParam[index]));
                        }
                        else if (index == 1)
                            button.setText("-DI");
                        else if (index == 2)
                            button.setText("ADX");
                        color = settings.getInt(study + "_Color_" + index, DataStudy.dmiParamColors[index]);
                        button.setBackgroundColor(color);
                        subbtColors[index] =  color;
                        updateTextColor(button, color);
                    }
                    else if (study.equals("ARBR"))
                    {
                        if (index == 0)
                        {
                            button.setText("AR");
                            editText.setText("" + settings.getInt(study + "_Param_" + index, DataStudy.arbrParam[index]));
                        }
                        else if (index == 1)
                            button.setText("BR");
                        
                        color = settings.getInt(study + "_Color_" + index, DataStudy.arbrParamColors[index]);
                        button.setBackgroundColor(color);
                        subbtColors[index] =  color;
                        updateTextColor(button, color);
                    }
		}
	}

	/**
	 * Loads the general tab from the preferences, with DataMain and TQChart fields as defaults,
	 * into the color fields that colorChanged edits and saveNormalSetting writes.
	 */
	public void loadNormalSetting()
	{
		Button upButton = (Button) findViewById(R.id.normal_color_up);
		Button downButton = (Button) findViewById(R.id.normal_color_down);
		Button gridButton = (Button) findViewById(R.id.normal_grid_bt);
		Button backButton = (Button) findViewById(R.id.normal_back_bt);
		Button axisButton = (Button) findViewById(R.id.normal_axis_bt);
		Button axisbackButton = (Button) findViewById(R.id.normal_axis_back_bt);
		
		SharedPreferences settings = context.getSharedPreferences("TQAndroid", 0);
		// The stored line type picks which pair of up and down keys the two top buttons edit; the
		// same index later decides where saveNormalSetting writes them.
		curLineTypeIndex = settings.getInt("line_type", 0);
                String strup = context.getResources().getString(R.string.CHART_PARAM_VT_UP) + context.getResources().getString(R.string.CHART_COLOR);
                String strdown = context.getResources().getString(R.string.CHART_PARAM_VT_DOWN) + context.getResources().getString(R.string.CHART_COLOR);
                CharSequence[] lines = context.getResources().getTextArray(R.array.line_types);
		// With line type 1, for example, upc and downc come from "bar_color_up" and
		// "bar_color_down", and both labels start with the second entry of the line_types array. A
		// line type outside 0 to 2 keeps the previous upc and downc and leaves the labels
		// unprefixed.
		if (curLineTypeIndex == 0)
		{
			upc = settings.getInt("line_color_up", DataMain.lineParamColors[0]);
			downc = settings.getInt("line_color_down", DataMain.lineParamColors[1]);
			strup = lines[0].toString() + " " + strup;
			strdown = lines[0].toString() + " " + strdown;
		}
		else if (curLineTypeIndex == 1)
		{
			upc = settings.getInt("bar_color_up", DataMain.barParamColors[0]);
			downc = settings.getInt("bar_color_down", DataMain.barParamColors[1]);
			strup = lines[1].toString() + " " + strup;
			strdown = lines[1].toString() + " " + strdown;
		}
		else if (curLineTypeIndex == 2)
		{
			upc = settings.getInt("candle_color_up", DataMain.candleParamColors[0]);
			downc = settings.getInt("candle_color_down", DataMain.candleParamColors[1]);
			strup = lines[2].toString() + " " + strup;
			strdown = lines[2].toString() + " " + strdown;
		}
		upButton.setBackgroundColor(upc);
		downButton.setBackgroundColor(downc);

                if(isdark(upc))
                    upButton.setTextColor(Color.WHITE);
                else
                    upButton.setTextColor(Color.BLACK);

                if(isdark(downc))
                    downButton.setTextColor(Color.WHITE);
                else
                    downButton.setTextColor(Color.BLACK);

		upButton.setText(strup);
		downButton.setText(strdown);

		String strback = context.getResources().getString(R.string.CHART) + context.getResources().getString(R.string.CHART_BACK) + context.getResources().getString(R.string.CHART_COLOR);
		String strgrid = context.getResources().getString(R.string.CHART_GRID) + context.getResources().getString(R.string.CHART_COLOR);
		String straxis = context.getResources().getString(R.string.CHART_AXIS) + context.getResources().getString(R.string.CHART_COLOR);
		String strXY = context.getResources().getString(R.string.CHART_AXIS) + context.getResources().getString(R.string.CHART_BACK) + context.getResources().getString(R.string.CHART_COLOR);

		// The four chart colors are read from their own keys and default to the current TQChart
		// values.
		chartbc = settings.getInt("chart_backgroud", TQChart.backgroundColor);
		gridc = settings.getInt("grid_color", TQChart.gridColor);
		axisbc = settings.getInt("axis_backgroud", TQChart.axisBackgroundColor);
		axisc = settings.getInt("axis_color", TQChart.axisColor);

		backButton.setText(strback);
		gridButton.setText(strgrid);
		axisButton.setText(straxis);
		axisbackButton.setText(strXY);

		backButton.setBackgroundColor(chartbc);
		gridButton.setBackgroundColor(gridc);
		axisbackButton.setBackgroundColor(axisbc);
		axisButton.setBackgroundColor(axisc);
                if(isdark(chartbc))
                    backButton.setTextColor(Color.WHITE);
                else
                    backButton.setTextColor(Color.BLACK);

                if(isdark(gridc))
                    gridButton.setTextColor(Color.WHITE);
                else
                    gridButton.setTextColor(Color.BLACK);

                if(isdark(axisbc))
                    axisbackButton.setTextColor(Color.WHITE);
                else
                    axisbackButton.setTextColor(Color.BLACK);

                if(isdark(axisc))
                    axisButton.setTextColor(Color.WHITE);
                else
                    axisButton.setTextColor(Color.BLACK);

		TextView tickLab = (TextView) findViewById(R.id.normal_tick_lab);
		EditText etTick = (EditText) findViewById(R.id.normal_tick_txt);
		tickLab.setText(R.string.CHART_PARAM_ADV_TICKLAB);
		// The tick count is shown as text and checked against the range in saveNormalSetting.
		etTick.setText("" + settings.getInt("max_ticks", TQChart.MAX_TICKS));

		Spinner spinner = (Spinner) findViewById(R.id.line_width);
		int width_index = settings.getInt("line_width", 0);
		// The stored index is applied only if the spinner has that many entries, so a larger
		// stored value leaves the current selection.
		if( width_index < spinner.getAdapter().getCount() )
                    spinner.setSelection(width_index);
	}

	int upc;// 常规设置中当前选中的颜色值
	int chartbc;
	int gridc;
	int downc;
	int axisc;
	int axisbc;
	/**
	 * Set in loadNormalSetting from the "line_type" preference; saveNormalSetting uses it to
	 * choose the keys and DataMain array for upc and downc.
	 */
	int curLineTypeIndex;
	/**
	 * Validates the tick count, then writes the up and down colors for the current line type, the
	 * four chart colors and the line width to both the preferences and the static fields,
	 * committing once. Returns false, with a toast, when the tick count is not a whole number from
	 * 11 to 500.
	 */
	public boolean saveNormalSetting()
	{
		SharedPreferences settings = context.getSharedPreferences("TQAndroid", 0);
		SharedPreferences.Editor editor = settings.edit();

		int max_ticks = TQChart.MAX_TICKS;
		String str = ((EditText) findViewById(R.id.normal_tick_txt)).getText().toString();
		
		try
		{
		    max_ticks = Integer.parseInt(str);
		    // The bounds give the range 11 to 500: 10 is rejected, while 11 and 500 are accepted.
		    // Returning here leaves every queued put uncommitted.
		    if(max_ticks <= 10 || max_ticks > 500)
		    {
		    	String msg = context.getString(R.string.CHART_PARAM_CHECK_WARNING_INT);
				Toast.makeText(context, msg + "(10~500)", Toast.LENGTH_LONG).show();
				return false;
		    }
		    editor.putInt("max_ticks", max_ticks);
		}
		catch( NumberFormatException e )
		{
			String msg = context.getString(R.string.CHART_PARAM_CHECK_WARNING_INT);
			Toast.makeText(context, msg + "(10~500)", Toast.LENGTH_LONG).show();
			return false;
		}
				
		// Only the arrays of the current line type change; the other types keep their stored
		// colors.
		if (curLineTypeIndex == 0)
		{
			DataMain.lineParamColors[0] = upc;
			DataMain.lineParamColors[1] = downc;
			editor.putInt("line_color_up", upc);
			editor.putInt("line_color_down", downc);
		}
		else if (curLineTypeIndex == 1)
		{
			DataMain.barParamColors[0] = upc;
			DataMain.barParamColors[1] = downc;
			editor.putInt("bar_color_up", upc);
			editor.putInt("bar_color_down", downc);
		}
		else if (curLineTypeIndex == 2)
		{
			DataMain.candleParamColors[0] = upc;
			DataMain.candleParamColors[1] = downc;
			editor.putInt("candle_color_up", upc);
			editor.putInt("candle_color_down", downc);
		}

		TQChart.backgroundColor = chartbc;
		editor.putInt("chart_backgroud", chartbc);

		TQChart.gridColor = gridc;
		editor.putInt("grid_color", gridc);

		TQChart.axisBackgroundColor = axisbc;
		editor.putInt("axis_backgroud", axisbc);

		TQChart.axisColor = axisc;
		editor.putInt("axis_color", axisc);

		// The spinner position itself is stored and copied to TQChart.LINE_WIDTH_INDEX, matching
		// the index loadNormalSetting restores.
		Spinner spinner = (Spinner) findViewById(R.id.line_width);
		editor.putInt("line_width", spinner.getSelectedItemPosition());
		TQChart.LINE_WIDTH_INDEX = spinner.getSelectedItemPosition();

		editor.commit();
		return true;
	}

	/**
	 * Callback from the picker with the type and index passed to showColorPickerDialog. Main and
	 * sub picks update the button, the matching color array and the text color. General picks
	 * update one of the six color fields and the background only, so their text color is
	 * recomputed on the next loadNormalSetting.
	 */
	@Override
	public void colorChanged(int color, int type, int index)
	{
		Button button = null;
		if (TYPE_MAIN == type)
		{
			if (index == 0)
			    button = (Button) findViewById(R.id.main_color_bt_1);
			else if (1 == index)
			    button = (Button) findViewById(R.id.main_color_bt_2);
			else if (2 == index)
			    button = (Button) findViewById(R.id.main_color_bt_3);
			else if (3 == index)
			    button = (Button) findViewById(R.id.main_color_bt_4);
			else if (4 == index)
                            button = (Button) findViewById(R.id.main_color_bt_5);
			button.setBackgroundColor(color);
			mainbtColors[index] = color;
			updateTextColor(button, color);
		} 
		else if (TYPE_SUB == type)
		{
			if (index == 0)
			    button = (Button) findViewById(R.id.sub_color_bt_1);
			else if (1 == index)
			    button = (Button) findViewById(R.id.sub_color_bt_2);
			else if (2 == index)
			    button = (Button) findViewById(R.id.sub_color_bt_3);
			button.setBackgroundColor(color);
			subbtColors[index] = color;
			updateTextColor(button, color);
		} 
		else if (TYPE_NORM == type)
		{
			if (index == 0)
			{
				button = (Button) findViewById(R.id.normal_color_up);
				upc = color;
			}
			else if (1 == index)
			{
				button = (Button) findViewById(R.id.normal_color_down);
				downc = color;
			}
			else if (2 == index)
			{
				button = (Button) findViewById(R.id.normal_grid_bt);
				gridc = color;
			}
			else if (3 == index)
			{
				button = (Button) findViewById(R.id.normal_back_bt);
				chartbc = color;
			}
			else if (4 == index)
			{
				button = (Button) findViewById(R.id.normal_axis_bt);
				axisc = color;
			}
			else if (5 == index)
			{
				button = (Button) findViewById(R.id.normal_axis_back_bt);
				axisbc = color;
			}
			button.setBackgroundColor(color);
		}
	}

	/**
	 * Creates the picker once with this dialog as its listener, then shows it and hands it the
	 * target type, index and current color; the chosen color comes back through colorChanged.
	 */
	protected void showColorPickerDialog(int type, int index, int _color)
	{
		if(colorPicker == null)
		{
		    colorPicker = new ColorPickerDialog(context, this);
		}
        colorPicker.show();
		colorPicker.onPrepareDialogBuilder(type, index, _color);
	}

	@Override
	public void onClick(View v)
	{
		// Routes every button wired in onCreate. Color buttons pass their current color so the
		// picker opens on it.
		switch (v.getId())
		{
		case R.id.okButton:
		{
			// On a failed save, the dialog stays open with the check's toast shown and the
			// listener is not called.
			if (saveSetting())
			{
				listener.onOKClick();
				dismiss();
			}
		}
			break;
		case R.id.cancelButton:
			// Nothing is saved on cancel; colors picked since the last load remain only in this
			// dialog's fields until the next load replaces them.
			cancel();
			listener.onCancelClick();
			break;
                case R.id.other_main_bt:
		{
			// The current tab is saved before dismissing, so onCreate can reopen on it once the
			// user returns from the main-study chooser.
			TabHost tabHost = (TabHost) findViewById(R.id.TabHostChartSetting);
			ichartpane.setSettingTabIndex(tabHost.getCurrentTab());
		        dismiss();
			ichartpane.showMainStudySettingChoice();
		}
		   break;
		case R.id.main_color_bt_1:
			showColorPickerDialog(TYPE_MAIN, 0, mainbtColors[0]);
			break;
		case R.id.main_color_bt_2:
			showColorPickerDialog(TYPE_MAIN, 1, mainbtColors[1]);
			break;
		case R.id.main_color_bt_3:
			showColorPickerDialog(TYPE_MAIN, 2, mainbtColors[2]);
			break;
		case R.id.main_color_bt_4:
			showColorPickerDialog(TYPE_MAIN, 3, mainbtColors[3]);
			break;
		case R.id.main_color_bt_5:
			showColorPickerDialog(TYPE_MAIN, 4, mainbtColors[4]);
			break;	
		case R.id.sub_color_bt_1:
			showColorPickerDialog(TYPE_SUB, 0, subbtColors[0]);
			break;
		case R.id.sub_color_bt_2:
			showColorPickerDialog(TYPE_SUB, 1, subbtColors[1]);
			break;
		case R.id.sub_color_bt_3:
			showColorPickerDialog(TYPE_SUB, 2, subbtColors[2]);
			break;
		case R.id.normal_color_up:
                        showColorPickerDialog(TYPE_NORM, 0, upc);
			break;
		case R.id.normal_color_down:
                        showColorPickerDialog(TYPE_NORM, 1, downc);
			break;
		case R.id.normal_grid_bt:
                        showColorPickerDialog(TYPE_NORM, 2, gridc);
			break;
		case R.id.normal_back_bt:
                        showColorPickerDialog(TYPE_NORM, 3, chartbc);
			break;
		case R.id.normal_axis_bt:
                        showColorPickerDialog(TYPE_NORM, 4, axisc);
			break;
		case R.id.normal_axis_back_bt:
                        showColorPickerDialog(TYPE_NORM, 5, axisbc);
			break;
		default:
			break;
		}
	}

	/**
	 * Implemented by the owner of the dialog; the methods are called from onClick and from the
	 * pivot save in saveStudy_main.
	 */
	interface ChartSettingDialogListener
	{
		public void onOKClick();

		public void onCancelClick();
		
		public void onPivotalParamsChanged();
	}
}
