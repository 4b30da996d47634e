/*
 * Shows the main menu grid, keeps the language and time-zone settings, and drives logon to the
 * quote servers held in the "TQAndroid" preferences. onCreate loads the saved language, builds the
 * grid through updateLang and calls checkLogin, which may start login(). login() tries one host
 * per call, using connTrys, reconnectCount and everTryHosts to remember which hosts were already
 * tried in the current round. When IOStarted fires for an id whose first five characters fall in a
 * set range, pingMarket registers three test symbols. MarketSymWat collects the answers, and
 * readHostFile may then replace the saved hosts with a list fetched over HTTP. Tips and warnings
 * from any thread are posted to handlers, so the toasts and dialogs are shown on the UI thread.
 */
package com.tq;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import chart.TQChart;

import data.ISymbolListener;

import hk.TQTeletext;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

import misc.About;
import misc.IUI;
import misc.LangSetDialog;
import misc.TQCompatActivity;
import misc.TQLogin;
import misc.TQMisc;

import monitor.FutureMenu;
import monitor.MonitorMenu;
import monitor.RankMenu;
import monitor.TQAlert;
import monitor.TQForex;
import monitor.TQIndex;
import monitor.TQPortfolio;
import monitor.TQSearch;

import news.TQNews;

import option.TQOption;

import quote.TQQuote;

public class TQAndroid extends TQCompatActivity implements IUI {   
	/**
	 * Opens LangSetDialog (grid item 14); its result callback, registered in onCreate, applies any
	 * change to language or time zone.
	 */
	ActivityResultLauncher<Intent> activityResultLauncher;
	
	private GridView	 mGridView;	
	private AudioManager audioManager;	
	public static int currentVol = 15;
	ArrayList<String> 	connTrys = new ArrayList<String>();		
	/**
	 * Grid labels, parallel to image_ids: index i gives the label and icon of grid position i, and
	 * onItemClick switches on the same positions. Reordering one array means changing the other
	 * and the switch cases as well.
	 */
	int[] str_ids = { R.string.HKSTOCK,R.string.MENU_RANK,R.string.FUTURE, R.string.FOREX,  
						R.string.MENU_INDEX,R.string.MENU_MONITOR, R.string.PORT,R.string.CHART,R.string.NEWS,R.string.OPTION,R.string.QUOTE, R.string.ALERT,
						R.string.SEARCH_SEARCH,R.string.LOGIN, R.string.SET,R.string.ABOUT };	
	
	int[] image_ids =      { R.drawable.hkstock,R.drawable.rank, R.drawable.future, R.drawable.forex,
						R.drawable.index, R.drawable.monitor, R.drawable.portfolio,R.drawable.chart,  R.drawable.news,R.drawable.option,
						R.drawable.quote,R.drawable.alert, R.drawable.search,R.drawable.login, R.drawable.lang_set, R.drawable.about };	
	
	/**
	 * Set once the file download has started, so that onStart does not start it again for this
	 * activity instance.
	 */
	boolean isFileDownload = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app.setIUI(this);
		
		// The custom title bar can only be installed if the window feature was granted before
		// setContentView.
		boolean hasTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); 
		setContentView(R.layout.main);	
		
		// Permits every operation on this thread, so blocking network work done here, such as the
		// HTTP read in readHostFile, is not rejected by the default thread policy.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy);
		}		
		//Set customize Title bar
		if (hasTitle) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar); 
		}
		
		// The saved language index overrides the inherited default; the result callback below also
		// reuses this settings object when it saves changes.
		SharedPreferences settings = getSharedPreferences(this.getResources().getString(R.string.PREF_NAME),MODE_PRIVATE);
		lang_index = settings.getInt(SAVED_LANG_KEY, lang_index);
		// Runs when LangSetDialog returns. Only an intent whose action is "OK" is applied; a
		// cancelled dialog with no data changes nothing. The language and the time zone are each
		// compared with the current value and are only saved and propagated when they differ.
		activityResultLauncher = registerForActivityResult(
			    new ActivityResultContracts.StartActivityForResult(), 
			    result -> {
				Intent resultData = result.getData();
				
				if (resultData !=null) {
					String action = resultData.getAction();
				
					// Persist the new index before asking the application to reprocess the
					// language, then rebuild the grid so its labels come from the updated
					// resources.
					if (action !=null && action.equals("OK")) {
	    			
						int newLangIndex = resultData.getExtras().getInt("langIndex");
						if (lang_index != newLangIndex) {
							lang_index = newLangIndex;
							initLang(newLangIndex);
							
							SharedPreferences.Editor settingsEditor = settings.edit();
							settingsEditor.putInt(SAVED_LANG_KEY, lang_index);
							settingsEditor.commit();
							
							((TQApp)getApplicationContext()).processLang();
							
							updateLang();
						}
						// The time zone is pushed to the application and to TQMisc before it is
						// saved, so that the running code uses the new offset at once.
						float newTimeZone = resultData.getExtras().getFloat("timeZone");
						if (newTimeZone != timezone) {
							timezone = newTimeZone;
							((TQApp)getApplicationContext()).onTimeZoneChanged();
							TQMisc.setTimeZone(timezone);
							SharedPreferences.Editor settingsEditor = settings.edit();
							settingsEditor.putFloat(SAVED_TIMEZONE_KEY, timezone);
							settingsEditor.commit();							
						}
					}
				}
		});				
		// In the TQMisc.isSg mode the title text is fixed; otherwise it comes from the localized
		// resources.
		TextView textView = (TextView)findViewById(R.id.myTitle);
		if (textView != null) {
			if (TQMisc.isSg) {
				textView.setText("In");
			} else {
				textView.setText(getResources().getString(R.string.TQ));
			}
		} 
		
		mGridView = (GridView) findViewById(R.id.myGridView);
		
		// Without the grid there is nothing to show, so the language setup and the login check are
		// skipped entirely.
		if (mGridView != null) {
			mGridView.setOnItemClickListener(mItemClickListener); 
		} else {
			return;
		}
		
		updateLang();
		checkLogin();
	}
	
	/**
	 * Maps 0 to simplified Chinese, 1 to traditional Chinese and 2 to English; any other index
	 * keeps the device's default locale. It also records the locale string in TQMisc.LOCALE (for
	 * example "en" for English) and pushes the new configuration into the shared Resources.
	 */
	private void initLang(int index) {
		lang_index = index;
		Configuration config = getResources().getConfiguration();
		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();		
		Locale defaultLocale = Locale.getDefault();
		if (lang_index == 0 ) {
			defaultLocale = Locale.SIMPLIFIED_CHINESE;
		} else if (lang_index == 1) {
			defaultLocale = Locale.TRADITIONAL_CHINESE;
		} else if (lang_index == 2) {
			defaultLocale = Locale.ENGLISH;
		}
		config.locale = defaultLocale;
		TQMisc.LOCALE = defaultLocale.toString();
		res.updateConfiguration(config, dm);
	}
	
	/**
	 * Rebuilds the grid adapter from the current resources, so it must run after any locale
	 * change. mGridView must already be set, which onCreate and onConfigurationChanged both
	 * ensure.
	 */
	public void updateLang() {
		
		String[] items_name = new String[str_ids.length]; 
		
		for (int i = 0; i < str_ids.length; i++) {
			items_name[i] = this.getResources().getString(str_ids[i]);
		}
		
		ArrayList<HashMap<String, Object>> gride_items = new ArrayList<HashMap<String, Object>>();
				
		for (int i = 0; i < items_name.length; i++) {
			HashMap<String, Object> temp_map = new HashMap<String, Object>();
			temp_map.put("ItemImage", image_ids[i]);
			temp_map.put("ItemText", items_name[i]);			
			gride_items.add(temp_map);
		}		
		
		// The keys "ItemImage" and "ItemText" bind to R.id.ItemImage and R.id.ItemText, in that
		// order, inside each night_item cell.
		SimpleAdapter adapter = new SimpleAdapter(this,gride_items, R.layout.night_item,
				new String[] { "ItemImage", "ItemText" }, new int[] {
						R.id.ItemImage, R.id.ItemText });    
		
		mGridView.setAdapter  (adapter);
	}
	
	public void showLogin() {
		Intent intent = new Intent();
		intent.setClass(TQAndroid.this, TQLogin.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}
	
	protected String getPageTitle() {
		return getResources().getString(R.string.MENU);
	}	

	/**
	 * Dispatches a tap by its grid position, which matches the index in str_ids and image_ids.
	 */
	private android.widget.AdapterView.OnItemClickListener mItemClickListener = new android.widget.AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {		
			// Most cases start a screen in a new task; position 1 also passes market "hk", 13
			// reuses showLogin, and 14 goes through activityResultLauncher so that its result can
			// be read.
			switch (position) {						
				case 0: {
					Intent intent = new Intent();
					intent.setClass(TQAndroid.this, TQTeletext.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);									
					break;
				}
				case 1: {
					Intent intent = new Intent();
					intent.setClass(TQAndroid.this, RankMenu.class);									
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Bundle extras = new Bundle();
					extras.putString("market", "hk");
					intent.putExtras(extras);
					startActivity(intent);
					break;
				}
				case 2: {
					Intent intent = new Intent();
					intent.setClass(TQAndroid.this, FutureMenu.class);								
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					break;
				}
				case 3: {
					Intent intent = new Intent();
					intent.setClass(TQAndroid.this, TQForex.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					break;
				}
				case 4: {
					Intent intent = new Intent();
					intent.setClass(TQAndroid.this, TQIndex.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					break;
				}
				case 5: {
					Intent intent = new Intent();
					intent.setClass(TQAndroid.this, MonitorMenu.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					break;
				}
				case 6: {
					Intent intent = new Intent();
					intent.setClass(TQAndroid.this, TQPortfolio.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					break;
				}
				case 7: {
					Intent intent = new Intent();
					intent.setClass(TQAndroid.this, TQChart.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					break;
				}
				case 8: {
					Intent intent = new Intent();
					intent.setClass(TQAndroid.this, TQNews.class); 
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					break;
				}
				case 9: {										
					Intent intent = new Intent();
					intent.setClass(TQAndroid.this, TQOption.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					break;
				}
				
				case 10: {						
					Intent intent = new Intent();
					intent.setClass(TQAndroid.this, TQQuote.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					break;
				}
				case 11: {						
					Intent intent = new Intent();
					intent.setClass(TQAndroid.this, TQAlert.class);					
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					break;
				}
				case 12: {							
					Intent intent = new Intent();
					intent.setClass(TQAndroid.this, TQSearch.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					break;
				}							
				case 13: {		
					showLogin();	
					break;
				}						
				case 14: {				        
													
					Intent intent = new Intent();
					intent.setClass(TQAndroid.this,LangSetDialog.class);
					activityResultLauncher.launch(intent);
					
					break;
				}					
				case 15: {							
						Intent intent = new Intent();
						intent.setClass(TQAndroid.this, About.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					break;
				}
			}
		}
	};
	/**
	 * Decides what to do at startup from the saved id and hosts. A missing id, or three host
	 * values that are all stored as empty, opens the "id not set" dialog. An existing connection
	 * needs nothing more. When not connected and auto_login is on, login() is called at once; in
	 * every other case the "is login" dialog is shown.
	 */
	public void checkLogin() {
		
		SharedPreferences settings = getSharedPreferences("TQAndroid", MODE_PRIVATE);
		
		String host1 = settings.getString("host1", "ra.quote-server.example");
		
		String host2 = settings.getString("host2", "rb.quote-server.example");
		
		String host3 = settings.getString("host3", "");						
		
		String id = settings.getString("id", "NotSet");	
		
		// An id that is empty or still equal to the placeholder "NotSet" counts as unset.
		if (id.equals("") || id.equals("NotSet")) {
			onCreateFragmentDialog(COM_DIALOG_ID_NOT_SET);
		} else if (host1.equals("") && host2.equals("") && host3.equals("")) {
			onCreateFragmentDialog(COM_DIALOG_ID_NOT_SET);	
		} else {
			if (TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED) {
				return;
			}
			
			boolean auto_login = settings.getBoolean("auto_login", false);			
			
			// Auto login only runs from STATE_NOT_CONNECT. A connecting state, or auto_login being
			// off, falls through to the dialog instead.
			if (TQMisc.getLogonFlag() == TQMisc.STATE_NOT_CONNECT && auto_login == true) {
				if ((host1.equals("") && host2.equals("") && host3.equals("") ) || id.equals(""))
					showLogin();
				else {
					
					login();
					
					if (!lastLoginHost.equals("")) {
						// login() clears lastLoginHost whenever it gives up, so the progress
						// dialog only appears when a connect attempt was actually made.
						showLogingDialog(lastLoginHost);
					}
				}						
				
			} else {
				onCreateFragmentDialog(COM_DIALOG_IS_LOGIN); 
			}
		}
	}

	@Override
	public String getLastLoginHost() {		
		return lastLoginHost;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The file download starts here only when the connection is already up; otherwise
		// IOStarted starts it later.
		if (isFileDownload == false && TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED)  {			
			idata.startDownloadFile ();
			isFileDownload = true;
		}	
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Back asks for confirmation instead of closing straight away. OK finishes the activity, calls
	 * app.destroy() and then kills the process. Returning true stops the key from reaching the
	 * default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
				new AlertDialog.Builder(TQAndroid.this)
				.setIcon(R.drawable.alert_dialog_icon)
				.setTitle(R.string.WARNING)
				.setMessage(R.string.SURE_EXIT)
				.setNegativeButton(R.string.CANCEL,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								}
							}
						)
				.setPositiveButton(R.string.OK,
						new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
									int whichButton) {
									TQAndroid.this.finish();
									app.destroy();
									int pid = android.os.Process.myPid();			
									android.os.Process.killProcess(pid);
								}
					}).show();
				
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	protected void onDestroy() {
		  super.onDestroy();		  
	}

	/**
	 * Looks up the grid again and rebuilds its labels, so that the text matches the resources of
	 * the new configuration.
	 */
	public void onConfigurationChanged(Configuration newConfig) { 
		super.onConfigurationChanged(newConfig);
		
		mGridView = (GridView) findViewById(R.id.myGridView);
		mGridView.setOnItemClickListener(mItemClickListener);
		
		updateLang();
	}	
	
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, R.string.SELECT);
		menu.add(0, 1,1,R.string.EXIT);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Only item 1 (EXIT) acts; item 0 is accepted without effect. Every selection reports itself
	 * as handled.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {			
			
			case 1: {
				finish();
				break;
			}
	}
		return (true);
	}

	
	public void showTip(int msgResId, int length) {
		String msg = this.getLangString(msgResId);
		this.showTip(msg, length);
	}

	/**
	 * Posts the text under "Message" to msgHandler, so the warning is shown on the handler's
	 * thread, whatever thread calls this method.
	 */
	public void showWarnning(String msg) {
	    Bundle b = new Bundle();
	    b.putString("Message",msg);
	    
	    Message message = new Message();    
	    message.setData(b);		    
	    msgHandler.sendMessage(message);
	}	

	// Handler for show tip message 
	private Handler tipHandler = new Handler(){			
		// "type" 1 gives a long toast; any other value, including a missing one (read as 0), gives
		// a short toast.
		public void handleMessage(Message msg)
		{
			if (msg != null && msg.getData() != null) {
				String tip = msg.getData().getString("Tip");
				int length = msg.getData().getInt("type");
				if (length == 1) {
					Toast.makeText(TQAndroid.this, 
					           tip, Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(TQAndroid.this, 
					           tip, Toast.LENGTH_SHORT).show();
				}
			}
			super.handleMessage(msg);	
		}
	};		
	
	public void showMsg(String msg) {
		super.showMsg(msg);
	}		
	
	/**
	 * Safe to call from the network callbacks: the toast is built later by tipHandler, which
	 * belongs to the thread that created the activity.
	 */
	public void showTip(String msg, int length) {
	    Bundle b = new Bundle();
	    b.putString("Tip",msg);
	    b.putInt("type", length);
	    
	    Message message = new Message();    
	    message.setData(b);		    
	    tipHandler.sendMessage(message);
	}
	
	public String getLangString(int msgResId) {
		return this.getResources().getString(msgResId);
	}	
	
	/**
	 * Listener for the three test symbols registered by pingMarket. Each success sets that
	 * market's flag to 1 and each failure sets it to 0, recording the symbol once in receivedSyms.
	 * When all of testSyms have answered, the flags decide whether readHostFile runs.
	 */
	private class MarketSymWat implements ISymbolListener 
	{				
		public void onSymbolSuccess(int index,String sym)
		{	
			if (sym.trim().equalsIgnoreCase("T1101")) {
				twAvailable = 1;
				
				if (receivedSyms.contains(sym.trim()) == false) {
					receivedSyms.add(sym.trim());
				}
			} else if (sym.trim().equalsIgnoreCase("K1155"))  {
				myAvailable = 1;
				if (receivedSyms.contains(sym.trim()) == false) {
					receivedSyms.add(sym.trim());
				}
			} else if (sym.trim().equalsIgnoreCase("S.D05")) {
				snAvailable = 1;
				if (receivedSyms.contains(sym.trim()) == false) {
					receivedSyms.add(sym.trim());
				}	
			}
			
			// Flags are joined in the order T1101, K1155, S.D05; for example success, failure,
			// success gives "101". Only "111", "110" and "101" load the host file, so the T1101
			// market must always be available.
			if (receivedSyms.size() == testSyms.size()) {
				StringBuffer sb = new StringBuffer();
				sb.append(twAvailable);
				sb.append(myAvailable);
				sb.append(snAvailable);
				
				// The three-digit string also selects which section of the host file is read.
				if (sb.toString().equals("111") || sb.toString().equals("110") || sb.toString().equals("101")) {
					
					readHostFile(sb.toString());
				}
			}
		}
		
		/**
		 * Mirrors onSymbolSuccess, except that it clears the flag; a failure can still complete
		 * the set and trigger readHostFile for the remaining pattern.
		 */
		public void onSymbolFail(int index,String sym,String msg){
			if (sym.trim().equalsIgnoreCase("T1101")) {
				twAvailable = 0;
				if (receivedSyms.contains(sym.trim()) == false) {
					receivedSyms.add(sym.trim());
				}
				
			} else if (sym.trim().equalsIgnoreCase("K1155"))  {
				
				myAvailable = 0;
				if (receivedSyms.contains(sym.trim()) == false) {
					receivedSyms.add(sym.trim());
				}
				
			} else if (sym.trim().equalsIgnoreCase("S.D05")) {
				
				snAvailable = 0;
				if (receivedSyms.contains(sym.trim()) == false) {
					receivedSyms.add(sym.trim());
				}	
				
			}
			
			if (receivedSyms.size() == testSyms.size()) {
				StringBuffer sb = new StringBuffer();
				sb.append(twAvailable);
				sb.append(myAvailable);
				sb.append(snAvailable);	
				if (sb.toString().equals("111") || sb.toString().equals("110") || sb.toString().equals("101")) {
					readHostFile(sb.toString());
				}
				
			}
		}		
	}
	
	/**
	 * Downloads the host map as text and saves up to three hosts from the section whose code
	 * matches data. Any exception is logged and leaves the saved hosts unchanged. The finally
	 * block closes the stream and disconnects whether the read succeeds or not.
	 */
	private void readHostFile(String data) {
		HttpURLConnection conn = null;
		InputStream inStream = null;
		try {
			URL url = new URL("https://www.quote-hosts.example/temp/HostMap.txt");
			conn = (HttpURLConnection) url.openConnection();  
			inStream = conn.getInputStream();
			byte[] buffer = new byte[4096];
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			int count = 0;
			while ((count = inStream.read(buffer)) != -1) {
				output.write(buffer, 0, count);
			} 
			String page = output.toString();			
			output.close();
			inStream.close();
			
			String market="";
			String[] hosts = null;
			// number of hosts read for the current market section
			int hostCount = 0;
			// Splitting on both CR and LF makes blank lines vanish, so each token is a non-empty
			// line.
			StringTokenizer st = new StringTokenizer(page,"\r\n");
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				// Lines starting with '#' are comments. A line whose trimmed text starts with '['
				// opens a section, and characters 1 to 3 give its code, so "[110]" gives "110".
				if (token.startsWith("#") == false ) {							
					if (token.trim().startsWith("[") == true ) {
						// A new header is accepted while no host has been collected yet, and each
						// header gets a fresh array of three slots. Once the matching section has
						// supplied hosts, the next header ends the scan.
						if (hostCount <= 0) { 
							market = token.trim().substring(1,4);
							hosts = new String[3];
						} else {
						    break;
						}
					} else {
						if (market.equals(data)) {
							String host = token.trim();	
							// The first four characters of each host line are dropped and the rest
							// is kept; lines shorter than four characters are ignored.
							if (host.length() >= 4) {
								hosts[hostCount] = host.substring(4);
								hostCount++;
							}								
						}
					}
				}				
			}
			
			// hosts is non-null whenever any header was seen, even with no matching section; in
			// that case all three slots are null and the commit writes nothing new.
			if (hosts != null) {
				SharedPreferences settings = getSharedPreferences("TQAndroid", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				
				if (hosts[0] != null) editor.putString("host1", hosts[0]);
				
				if (hosts[1] != null) editor.putString("host2", hosts[1]);
				
				if (hosts[2] != null) editor.putString("host3", hosts[2]);
				
				editor.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
	            TQMisc.debugEx("Exception at TQLogonDialog.readHostFile()");
		} finally {
			try {
				if (inStream != null) inStream.close();
			} catch (Exception ex) {
			}
			if (conn != null) conn.disconnect();
		}
	}
	
	/**
	 * Round state for the market ping: testSyms holds the symbols asked for, receivedSyms those
	 * that have answered, and the three flags hold each market's last result.
	 */
	ArrayList<String> testSyms = new ArrayList<String>();
	MarketSymWat symWat = new MarketSymWat();
	ArrayList<String> receivedSyms = new ArrayList<String>();
	int twAvailable = 0;
	int myAvailable = 0;
	int snAvailable = 0;
	
	/**
	 * Both lists are cleared first, so that answers from an earlier round cannot make the size
	 * check in MarketSymWat pass too soon. The loop index becomes each symbol's registration
	 * index.
	 */
	private void pingMarket () {		
		receivedSyms.clear();
		testSyms.clear();		

		testSyms .add("T1101");		
		testSyms .add("K1155");		
		testSyms .add("S.D05");		
		
		for (int i=0; i<testSyms.size(); i++) {
			
			idata.registerSymbol(i,symWat, testSyms.get(i));
		}
	}
	
	public void connFailed() {
		super.connFailed();
	}

	/**
	 * After the base handling, it pings the markets when the first five characters of the saved id
	 * lie between "30000" inclusive and "30400" exclusive. It then starts the file download and
	 * shows the logon tip as a long toast.
	 */
	public void IOStarted() {
		super.IOStarted();
		SharedPreferences settings = getSharedPreferences("TQAndroid", MODE_PRIVATE);
		String id = settings.getString("id", "");
		
		String area = "";
		// Shorter ids leave area empty, and "" sorts below "30000", so the ping is skipped. The
		// comparison is lexicographic: for example "30123" lies inside the range and "30400" does
		// not.
		if (id.length() >= 5) {
			area = id.substring(0, 5);
		}
		if (area.compareTo("30000") >= 0 && area.compareTo("30400") < 0) {
			pingMarket();
		}
		idata.startDownloadFile ();
		isFileDownload = true;
		showTip(getResources().getString(R.string.lOGOK), 1);
	}
	
	/**
	 * Clears the news registration and chart request flags in the application's models.
	 */
	public void connBroken() {
		super.connBroken();
		app.getNewsModel().setRegisterNews(false);
		app.getChartModel().setRequested(false);		
	}	
	
	public void connSuccessed()
	{
		super.connSuccessed();
	}
	
	/**
	 * Makes at most one connect attempt per call. It builds a deduplicated list of the non-empty
	 * saved hosts and connects to the first one not yet in connTrys and not marked "ConnFailed" in
	 * everTryHosts. Calling it again moves on to the next host. With hosts [A, B], the first call
	 * connects to A (count 1) and the second to B (count 2). On the third call A is already in
	 * connTrys and the count equals 2, so the flags are cleared and ALL_FAIL is shown.
	 */
	public void login() {
		try {			
			super.dissmissFragmentDialog();
			if (checkNetWork() == false) {
				onCreateFragmentDialog(COM_DIALOG_NETWORK_NOT_AVAILABLE);				
				lastLoginHost = "";
				return;
			}
			
			SharedPreferences settings = getSharedPreferences("TQAndroid", MODE_PRIVATE);
			
			String host1 = settings.getString("host1", "ra.quote-server.example");
			
			String host2 = settings.getString("host2", "rb.quote-server.example");
			
			String host3 = settings.getString("host3", "");						
			
			String id = settings.getString("id", "");
			
			// Duplicates are dropped, so hosts.size() is the number of distinct attempts that make
			// up a full round.
			ArrayList<String> hosts = new ArrayList<String>();												
			if (host1.equals("") == false) {
				if (hosts.contains(host1) == false) {
					hosts.add(host1);
				}
			}
			
			if (host2.equals("") == false) {
				if (hosts.contains(host2) == false) {
					hosts.add (host2);
				}
			}
			
			if (host3.equals("") == false) {
				if (hosts.contains(host3) == false) {
					hosts.add(host3);
				}
			}						
			// An empty id, or no host at all, only shows a tip and makes no connection.
			if (id.trim().equals("")) {
				this.showTip(this.getResources().getString
								(R.string.IDCANTEMPTY), 1);
				lastLoginHost = "";
			} else {
								
				if (host1.equals("") && host2.equals("") && host3.equals("") ) {
					this.showTip(this.getResources().getString
									(R.string.ATLEASTONEHOST), 1);
				} else {
					for (int i=0;i<hosts.size();i++) {						
						String host = hosts.get(i);
						
						String hostFlag = "";
						if (everTryHosts.get(host) == null) {
							hostFlag = "";
						} else {
							hostFlag = everTryHosts.get(host);
						}							
						
						// Both the attempt record and the counter change before connecting, so
						// that a later call skips this host.
						if (connTrys.contains(host) == false && !hostFlag.equals("ConnFailed")) { 
							connTrys.add(host);
							reconnectCount++;
							
							// "name:port" gives an explicit port. A port that cannot be parsed
							// skips the host, or ends the round with ALL_FAIL when it was the last
							// one counted.
							int index = host.indexOf(":");
							if (index != -1) {
								String iP = host.substring(0,index);
								int port;
								try {
									port = Integer.parseInt(host.substring(index+1));
								} catch (NumberFormatException nfe) {
									if (reconnectCount == hosts.size()) {
										this.showTip(this.getResources().getString(
														R.string.ALL_FAIL), 0);
										lastLoginHost = "";
										dismissProcess();
										return;
									}
									continue;
								}
								idata.connect(iP, port);
							} else {
								// A host without a port uses the saved host_port, or 4200 when
								// none is saved.
								int port = settings.getInt("host_port", 4200);
								idata.connect(host, port);
							}
							
							// In isSg mode the id is lower-cased, prefixed with "5", and each
							// digit or letter is shifted back by one with wrap-around; other
							// characters are dropped. For example "ab10" becomes "5za09".
							if (TQMisc.isSg == true) {
								StringBuilder sb = new StringBuilder();
								sb.append("5");
								id = id.toLowerCase();								
								for (int j=0; j<id.length(); j++) {
									int c  = id.charAt(j);
									if (c >= 48 && c <= 57) {
										if (c == 48) {
											sb.append((char)57);
										} else {
											c--;
											sb.append((char)c);
										}																	
										
									} else if (c >= 97 && c<=122) {
										if (c == 97) {
											sb.append((char)122);
										} else {
											c--;
											sb.append((char)c);
										}											
									}									
								}
								id = sb.toString();
							}
							
							// The state becomes CONNECTING and lastLoginHost is recorded before
							// logon, so that checkLogin and getLastLoginHost see this attempt.
							TQMisc.setLogonFlag(TQMisc.STATE_CONNECTING);						

							lastLoginHost = host;

							idata.logon(id);
							
							return;
						} else if (hostFlag.equals("ConnFailed")) {
							// A host marked failed still counts once toward the round, and the
							// round ends with ALL_FAIL when every host has been counted.
							if (connTrys.contains(host) == false) {
								connTrys.add(host);
								reconnectCount++;
							}
							
							if (reconnectCount == hosts.size()) {
								this.showTip(this.getResources().getString(
												R.string.ALL_FAIL), 0);
								
								lastLoginHost = "";
								dismissProcess();
								return;
							}	
						} else if (reconnectCount == hosts.size()) {
							
							// Every host has been tried and none is marked failed, so the retry
							// state is reset before reporting ALL_FAIL, and the next login starts
							// again from the first host.
							this.clearReTryFlags();
							this.showTip(this.getResources().getString(
											R.string.ALL_FAIL), 0);
							
							lastLoginHost = "";
							dismissProcess();							
							return;
						}											
						
					}	
				}
			}
		} catch (Exception e) {
			Log.e("TQAndroid",String.valueOf(e.getMessage()));
		}
	}
	
	/**
	 * Resets the attempt counter, the per-host flags and the tried list, so that the next login()
	 * starts a new round from the first host.
	 */
	public void clearReTryFlags() {
		reconnectCount = 0;
		everTryHosts.clear(); 
		connTrys.clear();
	}
	
	/**
	 * Any exception, including a null active network, gives false; false is also returned when no
	 * ConnectivityManager is available.
	 */
	public boolean checkNetWork() {
		boolean available = false;
		try {
			ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);			
			
			if (conMan != null) {
				NetworkInfo info = conMan.getActiveNetworkInfo();
				available = info.isAvailable();
			}
			
			return available;
			
		} catch (Exception e) {
			
			return available;
		}				
	}
}
