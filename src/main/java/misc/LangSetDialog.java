/*
 * Lets the user pick a language and a UTC offset on two tabs and returns the choice to the caller.
 * onCreate reads the saved language index and offset from preferences, falling back to the device
 * locale and +8, and checks the matching radio buttons. The OK button runs saveSetting, which maps
 * the checked buttons back to values and sets a RESULT_OK intent with langIndex and timeZone
 * extras. Cancel sets RESULT_CANCELED. Nothing is written to preferences here.
 */
package misc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

import com.tq.R;
import com.tq.TQAndroid;

public class LangSetDialog extends Activity implements View.OnClickListener {
	
	/**
	 * Saved language: 0 checks chs, 1 checks cht, 2 checks eng.
	 */
	int lang_index = 0;
	/**
	 * Saved offset in hours from UTC.
	 */
	float timezone = (float) 8.0;
	
	/**
	 * Parallel to tzs: the button at each index stands for the offset at the same index, so both
	 * arrays must keep the same 27-entry order.
	 */
	int[] tzIDs = new int[] {
		R.id.p0, R.id.p1, R.id.p2, R.id.p3, R.id.p4, R.id.p5, R.id.p55, R.id.p6,
		R.id.p7, R.id.p8, R.id.p9, R.id.p10, R.id.p11, R.id.p12, R.id.p13	,
		R.id.m1, R.id.m2, R.id.m3, R.id.m4, R.id.m5, R.id.m6, R.id.m7, R.id.m8, R.id.m9, R.id.m10, R.id.m11, R.id.m12
	};
	
	float[] tzs = new float[] {
			(float)0.0, (float)1.0, (float)2.0, (float)3.0, (float)4.0, (float)5.0, (float)5.5, (float)6.0,
			(float)7.0, (float)8.0, (float)9.0, (float)10.0, (float)11.0, (float)12.0, (float)13.0,
			(float)-1.0, (float)-2.0, (float)-3.0, (float)-4.0, (float)-5.0, (float)-6.0, (float)-7.0, (float)-8.0, (float)-9.0, (float)-10.0, (float)-11.0, (float)-12.0
	};
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS); 
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = this.getWindow();  
			window.setStatusBarColor(this.getResources().getColor(R.drawable.bar_blue));
		}
		setContentView(R.layout.setting);
		setTitle(this.getResources().getString(R.string.SET));

		 //Tab Context    
		int[] tabContentIds = new int[] {R.id.layout_lang, R.id.layout_timezone};
		int[] tabTitleIds = new int[] {R.string.LANG, R.string.TIMEZONE};
		
        TabHost tabHost  = (TabHost)findViewById(R.id.TabHostMainSetting);    
        tabHost.setup();
        
        DisplayMetrics displayMetrics = this.getApplicationContext().getResources().getDisplayMetrics();
        // Tab height in pixels by density bucket: 480 dpi gives 100, while 300 dpi falls into the
        // 240 bucket and gives 60.
        int tabHeight = 70;
        if (displayMetrics.densityDpi >= 420) {
        	tabHeight = 100;
        } else if (displayMetrics.densityDpi >= 320) {
        	tabHeight = 70;
        } else if (displayMetrics.densityDpi >= 240) {
        	tabHeight = 60;
        } else if (displayMetrics.densityDpi >= 120) {
        	tabHeight = 50;
        } else {
        	tabHeight = 40;
        }
        
        TabSpec tabSpec;    
        for (int i = 0; i < tabContentIds.length; i++) {
            tabSpec = tabHost.newTabSpec(""+i);    
            tabSpec.setIndicator(getResources().getString(tabTitleIds[i])).setContent(tabContentIds[i]);    
            tabHost.addTab(tabSpec);    
    		// The indicator view exists only after addTab, so its height is set here.
    		tabHost.getTabWidget().getChildAt(i).getLayoutParams().height = tabHeight; 
        }    
        tabHost.setCurrentTab(0);
		
		SharedPreferences prefs = this.getSharedPreferences(this.getResources().getString(R.string.PREF_NAME), Context.MODE_PRIVATE);
        String country = getResources().getConfiguration().locale.getCountry();
        // The saved index wins; without one, country CN gives 0, HK or TW gives 1, and any other
        // country gives 2.
        lang_index = prefs.getInt(TQAndroid.SAVED_LANG_KEY, country.equals("CN") ? 0 : country.equals("HK") || country.equals("TW") ? 1 : 2);
        
        timezone = prefs.getFloat(TQAndroid.SAVED_TIMEZONE_KEY, 8);
        
        RadioButton rad_chs = (RadioButton)findViewById(R.id.chs);
    	RadioButton rad_cht = (RadioButton)findViewById(R.id.cht);
    	RadioButton rad_eng = (RadioButton)findViewById(R.id.eng);
    	
        // An index outside 0 to 2 leaves no language button checked.
        if (lang_index == 0) {
        	rad_chs.setChecked(true);
        } else if (lang_index == 1) {
        	rad_cht.setChecked(true);
        } else if (lang_index == 2) {
        	rad_eng.setChecked(true);
        }
        
        int tz_index = 0;
        for ( ; tz_index < tzs.length; tz_index ++) {
        	// Exact float comparison, so a stored value not listed in tzs, such as 8.25, matches
        	// no entry.
        	if (timezone == tzs[tz_index])
        		break;
        }
        // unknown time zone: fall back to the first entry
        if (tz_index >= tzs.length) {
        	tz_index = 0;
        }
        ((RadioButton)findViewById(tz_index < tzIDs.length ? tzIDs[tz_index] : 0)).setChecked(true);

        Button okButton = (Button)findViewById(R.id.okButton);
        Button cancelButton = (Button)findViewById(R.id.cancelButton);
       
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
	}
	
	
	
	public void saveSetting() {
		
		RadioGroup langG = (RadioGroup)findViewById(R.id.lang_group);
		RadioGroup tzG = (RadioGroup)findViewById(R.id.timezone_group);

		int checkedLang = 0;
		// With no button checked the id is -1, which matches no case and leaves checkedLang at 0.
		switch (langG.getCheckedRadioButtonId()) {
		case R.id.chs:
			checkedLang = 0;
			break;
		case R.id.cht:
			checkedLang = 1;
			break;
		case R.id.eng:	
			checkedLang = 2;
			break;
		}

		Bundle b = new Bundle();
		
		// Either branch stores the checked index, since lang_index equals it in the else case.
		if (checkedLang != lang_index) {
			b.putInt("langIndex", checkedLang);
		} else {
			b.putInt("langIndex", lang_index);
		}
		
		int checkedTZID = tzG.getCheckedRadioButtonId();
		int tz_chIndex = 0;
		for ( ; tz_chIndex < tzIDs.length; tz_chIndex ++) {
			if (checkedTZID == tzIDs[tz_chIndex]) {
				break;
			}
		}
		// nothing checked: fall back to the first entry
		if (tz_chIndex >= tzIDs.length) {
			tz_chIndex = 0;
		}
		
		// Either way the checked offset is returned; checking m5, for example, returns -5.0.
		if (timezone != tzs[tz_chIndex]) {
			b.putFloat("timeZone", tzs[tz_chIndex]);
		} else {
			b.putFloat("timeZone", timezone);
		}
		
		Intent retIntent = new Intent();
		retIntent.putExtras(b);
		// The action string lets the receiver tell this result from the Cancel one.
		retIntent.setAction("OK");
		this.setResult(Activity.RESULT_OK, retIntent);
		
	}

	public void onClick(View v) {
		
		// Both buttons finish the screen; only OK builds a result with extras.
		switch (v.getId()) {
		case R.id.okButton:
			saveSetting();
			this.finish();
			break;
		case R.id.cancelButton:
			this.setResult(Activity.RESULT_CANCELED,  new Intent().setAction("Cancel"));
			this.finish();
			break;
		}
	}

}
