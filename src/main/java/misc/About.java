package misc;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.icu.util.Calendar;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tq.R;

public class About extends Activity {
		
    /**
     * Number of recent logo taps kept in mHits.
     */
    static final int COUNTS = 5;
    /**
     * Window in milliseconds within which COUNTS taps count as one series.
     */
    static final long DURATION = 1000;
    /**
     * Uptime stamps of the last COUNTS taps, oldest first; a zero means no tap has filled that
     * slot yet.
     */
    long[] mHits = new long[COUNTS];

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS); 
		setTitle(getString(R.string.ABOUT));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = this.getWindow();  
			window.setStatusBarColor(this.getResources().getColor(R.drawable.bar_blue));
		}
		initUI();
	}
	
	public void initUI() {
			
	setContentView(R.layout.about);
	
	Button cfButton = (Button)findViewById(R.id.confirm);
	cfButton.setOnClickListener(new View.OnClickListener() {
		public void onClick(View arg0) {
			finish();
		}
	});
	
	// 显示用户ID 
	SharedPreferences share = this.getSharedPreferences("TQAndroid", MODE_PRIVATE);
	// A missing id gives an empty string, so the view shows only the prefix.
	String usernumber = share.getString("id", "");
	StringBuffer useridbuf = new StringBuffer();
	useridbuf.append("ID:");
	if(!usernumber.equals("")){
		int i = 0;
		// Copies only the leading digits and stops at the first other character, so "12345ab"
		// shows as "ID:12345".
		while (i < usernumber.length() && usernumber.charAt(i) >= '0'  && usernumber.charAt(i) <= '9') {
			useridbuf.append(usernumber.charAt(i));
			i ++;
		}
	}
	
	ImageView imgView = (ImageView)findViewById(R.id.logo);
	imgView.setOnClickListener(new View.OnClickListener() {
		public void onClick(View arg0) {
			continuousClick(COUNTS, DURATION);
		}
	});
	
	TextView uid = (TextView)findViewById(R.id.userid);
	uid.setText(useridbuf.toString());
	
	TextView copyrightView = (TextView)findViewById(R.id.copyright);
	String curyearstrGmt8 = "";
	// Device calendar year as a string, used when the remote time string is too short.
	curyearstrGmt8 = curyearstrGmt8 + Calendar.getInstance().get(Calendar.YEAR);
	
	
	String copyright = TQMisc.isSg ? 
			getResources().getString(R.string.COPYRIGHT_IN) 
			: getResources().getString(R.string.COPYRIGHT);
	int oriindex = TQMisc.isSg ?
			copyright.indexOf("2013-") : copyright.indexOf("2010-");
	if (oriindex != -1) {
		try {
			// With "2010-2020 X" at index 0: prefix "2010-", endYear "2020", postfix " X". Fewer than
			// four characters after the dash throws, and the catch keeps the text unchanged.
			String prefix = copyright.substring(0, oriindex + 5);
			String postfix = copyright.substring(oriindex + 9);
			String endYear = copyright.substring(oriindex + 5, oriindex + 9);
			String HKyearstrGMT8 = TQMisc.getHKTime();
	        // A remote time string longer than four characters supplies the year from its first
	        // four; otherwise the device year is used. String compareTo orders four-digit years as
	        // numbers would, so the end year is only ever raised.
	        if (HKyearstrGMT8.length() > 4) {
	        	HKyearstrGMT8 = HKyearstrGMT8.substring(0, 4);
		        if (endYear.compareTo(HKyearstrGMT8) < 0 ) {
		        	copyright = prefix + HKyearstrGMT8 + postfix;
		        }
	        } else if (endYear.compareTo(curyearstrGmt8) < 0) {
	        	copyright = prefix + curyearstrGmt8 + postfix;
	        }
		} catch (Exception ex) {
			
		}
	}
	copyrightView.setText(copyright);
	
	// 显示在哪个Density上
	TextView densityView = (TextView)findViewById(R.id.density);
	if (densityView != null) {
		densityView.setText("density:" + getResources().getDisplayMetrics().density);
	}

	// 显示Version
	try {
		PackageManager pm = this.getPackageManager();
		PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
		String versionname = pi.versionName;
		String appname = pi.packageName;
		// Reduced to a suffix: "_cn" when the package name contains the marker, else empty.
		appname = appname.indexOf("telequote") != -1 ? "_cn" : "";
		
		TextView versionView = (TextView)findViewById(R.id.version);
		TextView buildView = (TextView)findViewById(R.id.Build);
		
		if (TQMisc.isSg) {
			versionView.setText(getResources().getString(R
					.string.app_name_full_in)
					+ " " + versionname + appname);
		} else {
			versionView.setText(getResources().getString(R
					.string.app_name_full)
					+ " " + versionname + appname);
		}
		if (buildView != null) {
			buildView.setText("Build" + "20240311");
			
			}
	} catch (Exception ex) {
		// Lookup and view failures are only logged, and the version text stays as the layout set
		// it.
		TQMisc.debugEx("Exception at About.initUI()" + ex.getLocalizedMessage());
	}
	
	}
	
	/**
	 * Rebuilds the whole screen and re-binds its listeners, since initUI calls setContentView
	 * afresh; mHits keeps its stamps.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    initUI();
	}
	
	private void continuousClick(int count, long time) {
        // Shifts the stamps left, dropping the oldest, and stores the current tap in the last
        // slot.
        System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
        mHits[mHits.length - 1] = SystemClock.uptimeMillis();
        // True when the oldest of the five stamps lies within DURATION of now: taps at 0, 200,
        // 400, 600 and 800 ms give 0 >= 800 - 1000.
        if (mHits[0] >= (SystemClock.uptimeMillis() - DURATION)){
        	// enough clicks within the interval: start counting again
			mHits = new long[COUNTS];
        }
    }

}
