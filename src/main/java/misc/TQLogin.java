/*
 * Login screen that edits saved host names, an id, a port choice and two checkboxes, and starts or
 * ends a session through the app's IUI and IData objects. onStart and onConfigurationChanged fill
 * the widgets from the "TQAndroid" preferences, and onStop and login clicks write them back
 * through saveInputs. Button and menu clicks are routed by tag or item id to onButtonLeft and
 * onButtonRight, which branch on the shared TQMisc logon flag. Network callbacks change that flag
 * and post an empty message to networkHandler, which relabels the buttons through updateBtText.
 */
package misc;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tq.R;
import com.tq.TQApp;

import data.IData;

import java.util.ArrayList;

public class TQLogin extends TQCompatActivity 
{

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		this.setTitle(this.getString(R.string.LOGIN));
		isLoginPage = true;
		idata = ((TQApp)getApplicationContext()).getIData();
		className = "Login";
		// The order of these adds fixes the spinner positions: 0 is 4200, 1 is 443 and 2 is 80.
		// saveInputs maps a position back to a port through this list.
		portlist.clear();
		portlist.add("4200");
		portlist.add("443");
		portlist.add("80");
		autoChk = (CheckBox)findViewById(R.id.autologin);
		showpwdChk = (CheckBox)findViewById(R.id.showpwd);
		// The tag tells mCheckListener which preference to write: 0 is auto_login and 1 is
		// show_pwd.
		autoChk.setTag(0);
		autoChk.setOnCheckedChangeListener(mCheckListener);
		showpwdChk.setTag(1);
		showpwdChk.setOnCheckedChangeListener(mCheckListener);
		loginBt = (Button)findViewById(R.id.login);
		backBt = (Button)findViewById(R.id.back);
		defaultBt = (Button)findViewById(R.id.defaultbt);
		// Tags 1, 2 and 3 pick the branch in mClickListener.
		backBt.setTag(1);
		loginBt.setTag(2);
		defaultBt.setTag(3);
		loginBt.setOnClickListener(mClickListener);
		backBt.setOnClickListener(mClickListener);
		defaultBt.setOnClickListener(mClickListener);
		// This must come after the buttons are looked up, because updateBtText dereferences
		// loginBt and backBt.
		updateBtText();
	}
	/**
	 * Defaults here must match those in isInputChanged and onConfigurationChanged, or a field left
	 * untouched would count as changed.
	 */
	public void onStart()
	{
		super.onStart();
		SharedPreferences settings = getSharedPreferences("TQAndroid",Activity.MODE_PRIVATE);
		String host1 = settings.getString("host1", "ra.tq.net");
		String host2 = settings.getString("host2", "rb.tq.net");
		String host3 = settings.getString("host3", "");
		String id = settings.getString("id", "");
		boolean autologin = settings.getBoolean("auto_login", false);
		boolean showpwd = settings.getBoolean("show_pwd", true);
		int selIndex = 0;
		int port = settings.getInt("host_port", 4200);

		EditText h1 = (EditText)findViewById(R.id.host1);
		EditText h2 = (EditText)findViewById(R.id.host2);
		EditText h3 = (EditText)findViewById(R.id.host3);
		EditText idtext = (EditText)findViewById(R.id.id);
		h1.setText(host1);
		h2.setText(host2);
		h3.setText(host3);
		idtext.setText(id);
		// Hides the host labels and fields. The default button is set INVISIBLE rather than GONE,
		// so it still takes up layout space.
		if(TQMisc.isSg)
		{
			TextView host1Lab = (TextView) findViewById(R.id.host1Lab);
			TextView host2Lab = (TextView) findViewById(R.id.host2Lab);
			TextView host3Lab = (TextView) findViewById(R.id.host3Lab);
			host1Lab.setVisibility(View.GONE);
			host2Lab.setVisibility(View.GONE);
			host3Lab.setVisibility(View.GONE);
			h1.setVisibility(View.GONE);
			h2.setVisibility(View.GONE);
			h3.setVisibility(View.GONE);
			defaultBt.setVisibility(View.INVISIBLE);
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,portlist);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);		
		Spinner spinner = (Spinner)findViewById(R.id.spinnerPort);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(itemListener);
		spinner.setAdapter(adapter);
		// Finds the spinner position of the saved port. For example, host_port 80 stops the loop
		// at idx 2. A saved port not in portlist leaves selIndex at 0, which is 4200.
		int idx = 0;
		for(String s : portlist)
		{
			if(s.equals(""+port))
			{
				selIndex = idx;
				break;
			}
			idx++;
		}
		updateBtText();
		spinner.setSelection(selIndex);
		// The listeners were attached in onCreate, so a change of state here fires mCheckListener,
		// which commits the same value it just read.
		autoChk.setChecked(autologin);
		showpwdChk.setChecked(showpwd);
		
        if(showpwd)
			idtext.setTransformationMethod(new DoNothingTransformation());
        else
	    	idtext.setTransformationMethod(new PasswordTransformationMethod());

	}
	/**
	 * Saves before super.onStop so edits reach the preferences whenever the screen leaves view.
	 */
	public void onStop()
	{
		saveInputs();
		super.onStop();
	}
	protected void onDestroy() 
	{
		super.onDestroy();
	}	
	public void showMainMenu()
	{
		finish();
	}
	int lastHostIndex = 0;
	/**
	 * The click handler increments this before calling onButtonRight, so a login from the button
	 * always clears the retry flags. A login from the menu clears them only if the inputs changed
	 * or an earlier count remains.
	 */
	int reTryCount = 0;
	ArrayList<String> portlist = new ArrayList<String>();
	
	Button loginBt;
	Button backBt;
	Button defaultBt;
	CheckBox autoChk;
	CheckBox showpwdChk;
	IData idata;
	/**
	 * Tag 3 resets only host1 and host2. host3 is left as is, and nothing is stored until
	 * saveInputs runs.
	 */
	View.OnClickListener mClickListener = new View.OnClickListener()
	{ 
		  public void onClick(View v)
		  {
			  int tag = (Integer)v.getTag();
			  if(tag == 1 )//back / cancel
			  {
				  onButtonLeft();				   
			   }
			   else if(tag == 2)//login / logout
			   {
				   reTryCount ++;
				   onButtonRight();
			   }
			   else if(tag == 3)//restore default hosts
			   {
				   EditText h1 = (EditText)findViewById(R.id.host1);
				   EditText h2 = (EditText)findViewById(R.id.host2);
				   h1.setText("ra.tq.net");
				   h2.setText("rb.tq.net");
			   }
		   }
	};
	/**
	 * Checkbox changes are committed at once, unlike the text fields, which are stored only by
	 * saveInputs.
	 */
	CompoundButton.OnCheckedChangeListener mCheckListener  = new CompoundButton.OnCheckedChangeListener()
	{
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
			{
	   			SharedPreferences settings = getSharedPreferences("TQAndroid",Activity.MODE_PRIVATE);
	   			SharedPreferences.Editor editor = settings.edit();
	   			int tag = (Integer)buttonView.getTag();
	   			if(tag == 0)
	   			{
		   			editor.putBoolean("auto_login", isChecked);
		   			editor.commit();
	   			}
	   			else if(tag == 1)
	   			{
		   			EditText idtext = (EditText)findViewById(R.id.id);
		   			editor.putBoolean("show_pwd", isChecked);
		   			editor.commit();
			        if(isChecked)
						idtext.setTransformationMethod(new DoNothingTransformation());
			        else
			        	idtext.setTransformationMethod(new PasswordTransformationMethod());
	   			}		
   		}
	};
	/**
	 * Returns the text unchanged so the id field shows plain characters. It takes the place of
	 * PasswordTransformationMethod when show_pwd is on.
	 */
	private class DoNothingTransformation implements TransformationMethod
	{
	    public CharSequence getTransformation(CharSequence source,View view) { return source; }
	    public void onFocusChanged(View view,CharSequence sourceText,boolean focused,int direction,Rect previouslyFocusedRect) {}
	}
	/**
	 * Any non-null message triggers a relabel and its contents are ignored. The network callbacks
	 * post here so that updateBtText runs on this handler's looper thread.
	 */
	Handler networkHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if(msg!=null)
			{
				updateBtText();	
			}
		   super.handleMessage(msg);
		}
	};
	protected String getPageTitle()
	{
		return getResources().getString(R.string.LOGIN);
	}
	/**
	 * Compares only the three hosts and the id with their stored values. Port and checkbox changes
	 * never count. Each test short-circuits once ret is true.
	 */
	boolean isInputChanged()
	{
		boolean ret = false;
		SharedPreferences settings = getSharedPreferences("TQAndroid",Activity.MODE_PRIVATE);
		String host1 = settings.getString("host1", "ra.tq.net");
		String host2 = settings.getString("host2", "rb.tq.net");
		String host3 = settings.getString("host3", "");
		String id = settings.getString("id", "");
		EditText h1 = (EditText)findViewById(R.id.host1);
		EditText h2 = (EditText)findViewById(R.id.host2);
		EditText h3 = (EditText)findViewById(R.id.host3);
		EditText idtext = (EditText)findViewById(R.id.id);
		ret = ret || !h1.getText().toString().equals(host1);
		ret = ret || !h2.getText().toString().equals(host2);
		ret = ret || !h3.getText().toString().equals(host3);
		ret = ret || !idtext.getText().toString().equals(id);
		return ret;
	}
	public boolean saveInputs()
	{
		// This must run before the writes below. Comparing afterwards would match the new values
		// and always report no change.
		boolean ret = isInputChanged();
		SharedPreferences settings = getSharedPreferences("TQAndroid",Activity.MODE_PRIVATE);
	   	SharedPreferences.Editor editor = settings.edit();
		EditText h1 = (EditText)findViewById(R.id.host1);
		EditText h2 = (EditText)findViewById(R.id.host2);
		EditText h3 = (EditText)findViewById(R.id.host3);
		EditText idtext = (EditText)findViewById(R.id.id);
		Spinner spi = (Spinner)findViewById(R.id.spinnerPort);
		int selindex = spi.getSelectedItemPosition();
		// getSelectedItemPosition is -1 when nothing is selected, so the port falls back to 4200.
		// Every portlist entry is numeric, so parseInt gets digits.
		String port = "4200";
		if(selindex>=0)
			port = portlist.get(selindex);
		editor.putString("host1",h1.getText().toString());
		editor.putString("host2",h2.getText().toString());
		editor.putString("host3",h3.getText().toString());
	    editor.putString("id",idtext.getText().toString());
	    editor.putInt("host_port",Integer.parseInt(port));
	    editor.commit();
		return ret;
	}
	AdapterView.OnItemSelectedListener itemListener = new AdapterView.OnItemSelectedListener() 
	{
	    // The chosen port is read from the spinner in saveInputs rather than tracked here.
	    public void onItemSelected(AdapterView<?> parent, View view,int pos, long id) 
	    {
	    	parent.getId();
	     }
	    public void onNothingSelected(AdapterView<?> parent)
	     {
	     }
	};
    /**
     * setContentView creates new widgets, so every field, tag and listener is bound again here.
     * Values come from the preferences, not the old widgets, so edits not yet saved are replaced
     * by the stored ones.
     */
    public void onConfigurationChanged(Configuration newConfig) 
    {
    	super.onConfigurationChanged(newConfig);
    	setContentView(R.layout.login);
		SharedPreferences settings = getSharedPreferences("TQAndroid",Activity.MODE_PRIVATE);
		String host1 = settings.getString("host1", "ra.tq.net");
		String host2 = settings.getString("host2", "rb.tq.net");
		String host3 = settings.getString("host3", "");
		String id = settings.getString("id", "");
		boolean autologin = settings.getBoolean("auto_login", false);
		boolean showpwd = settings.getBoolean("show_pwd", true);
		int port = settings.getInt("host_port", 4200);
		EditText h1 = (EditText)findViewById(R.id.host1);
		h1.setText(host1);
		EditText h2 = (EditText)findViewById(R.id.host2);
		h2.setText(host2);
		EditText h3 = (EditText)findViewById(R.id.host3);
		h3.setText(host3);
		EditText idtext = (EditText)findViewById(R.id.id);
		idtext.setText(id);
		if(TQMisc.isSg)
		{
			TextView host1Lab = (TextView) findViewById(R.id.host1Lab);
			TextView host2Lab = (TextView) findViewById(R.id.host2Lab);
			TextView host3Lab = (TextView) findViewById(R.id.host3Lab);
			host1Lab.setVisibility(View.GONE);
			host2Lab.setVisibility(View.GONE);
			host3Lab.setVisibility(View.GONE);
			h1.setVisibility(View.GONE);
			h2.setVisibility(View.GONE);
			h3.setVisibility(View.GONE);
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,portlist);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);		
		Spinner spinner = (Spinner)findViewById(R.id.spinnerPort);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(itemListener);
		int idx = 0;
		int selIndex = 0;
		for(String s : portlist)
		{
			if(s.equals(""+port)) 
			{
				selIndex = idx;
				break;
			}
			idx++;
		}		
		spinner.setSelection(selIndex);
		// The checked state is set before the listener is attached, so restoring it does not write
		// back to the preferences.
		CheckBox checkBox = (CheckBox)findViewById(R.id.autologin);
		checkBox.setChecked(autologin);
		checkBox.setTag(0);
		checkBox.setOnCheckedChangeListener(mCheckListener);
		checkBox = (CheckBox)findViewById(R.id.showpwd);
		checkBox.setChecked(showpwd);
		checkBox.setTag(1);
		checkBox.setOnCheckedChangeListener(mCheckListener);
		if(showpwd)
			idtext.setTransformationMethod(new DoNothingTransformation());
		else
		    idtext.setTransformationMethod(new PasswordTransformationMethod());
		loginBt = (Button)findViewById(R.id.login);
		backBt = (Button)findViewById(R.id.back);
		backBt.setTag(1);
		loginBt.setTag(2);
		loginBt.setOnClickListener(mClickListener);
		backBt.setOnClickListener(mClickListener);
		defaultBt = (Button)findViewById(R.id.defaultbt);
		defaultBt.setTag(3);
		defaultBt.setOnClickListener(mClickListener);
		if(TQMisc.isSg)
			defaultBt.setVisibility(View.INVISIBLE);
		updateBtText();
    }
	/**
	 * Marks the session connected, queues a relabel and closes the screen.
	 */
	public void IOStarted()
	{
		super.IOStarted();
		TQMisc.setLogonFlag(TQMisc.STATE_CONNECTED);
		networkHandler.sendMessage(new Message());	
		finish();
	}
	public void connBroken()
	{
		super.connBroken();
		TQMisc.setLogonFlag(TQMisc.STATE_NOT_CONNECT);
		networkHandler.sendMessage(new Message());
	}
	/**
	 * Leaves the logon flag to the superclass and only queues a relabel.
	 */
	public void logonFailed()
	{
		super.logonFailed();
        networkHandler.sendMessage(new Message());
	}
	public void connFailed() 
	{
		super.connFailed();
	    networkHandler.sendMessage(new Message());	
	}
	/**
	 * Back and Cancel share this. When not connected or when connected it just closes the screen.
	 * While connecting it records a user logout, logs off, stops the app's work and keeps the
	 * screen open with refreshed labels.
	 */
	public void onButtonLeft()
	{
		if(TQMisc.getLogonFlag() == TQMisc.STATE_NOT_CONNECT)
		{		
			showMainMenu();		
		}
		else if(TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTING)
		{
		 	TQApp app = (TQApp)getApplicationContext();
		   TQMisc.brokenType = TQMisc.BROKEN_USER_LOGOUT;
		   TQMisc.setLogonFlag(TQMisc.STATE_NOT_CONNECT);
		   app.setIsUserDisconnected(true);
	 	    idata.logoff();
		    app.stopAll();
		   updateBtText();
		}
		else if(TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED)
		{
			showMainMenu();
		}	
	}
	/**
	 * Login and Logout share this. When not connected it saves the inputs and starts a login, but
	 * only if the app has an IUI. While connecting it only relabels. When connected it logs out
	 * and shows a notice.
	 */
	public void onButtonRight()
	{
		try
		{
			if(TQMisc.getLogonFlag() == TQMisc.STATE_NOT_CONNECT)
			{			
				boolean isChanged = saveInputs();
				TQApp app = (TQApp)getApplicationContext();
				IUI iui = app.getIUI();
				if(iui != null)
				{
					if(isChanged || reTryCount > 0)
					{
						reTryCount = 0;
						iui.clearReTryFlags();
					}
					app.setIsUserDisconnected(false);
					app.getIUI().login();
					// A non-empty lastLoginHost gets the connecting dialog. Otherwise the flag
					// goes back to not connected so the buttons show Login again.
					if(lastLoginHost.length()>0)
					{
						showLogingDialog(lastLoginHost);
						TQMisc.brokenType = TQMisc.BROKEN_NORMAL;
					}
					else
						TQMisc.setLogonFlag(TQMisc.STATE_NOT_CONNECT);
					updateBtText();		
				}
			}
			else if(TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTING)
			{			
				updateBtText();	
			}
			else if(TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED)
			{
			 	TQApp app = (TQApp)getApplicationContext();
			    TQMisc.brokenType = TQMisc.BROKEN_USER_LOGOUT;
			    TQMisc.setLogonFlag(TQMisc.STATE_NOT_CONNECT);
			    app.setIsUserDisconnected(true);
		 	    idata.logoff();
			    app.stopAll();
				Toast.makeText(this, getResources().getString(R.string.TIP_LOGOUT), Toast.LENGTH_LONG).show();
				updateBtText();			
			}
		}catch(Exception e){}		
	}	
	/**
	 * Maps each of the three logon states to button labels and to whether Login is enabled. Any
	 * other flag value leaves the buttons as they were.
	 */
	public void updateBtText()
	{
		if(TQMisc.getLogonFlag() == TQMisc.STATE_NOT_CONNECT)
		{			
			loginBt.setEnabled(true);
			loginBt.setText(R.string.LOGIN);
			backBt.setText(R.string.BACK);
		}
		else if(TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTING)
		{			
			loginBt.setEnabled(false);
			loginBt.setText(R.string.LOGING);
			backBt.setText(R.string.CANCEL);
		}
		else if(TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED)
		{			
			loginBt.setEnabled(true);
			loginBt.setText(R.string.LOGOUT);
			backBt.setText(R.string.BACK);
		}
	}
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return super.onCreateOptionsMenu(menu);
	}
	/**
	 * The menu is rebuilt on each preparation so its labels follow the logon flag. Item ids 0 and
	 * 1 mirror the Back and Login buttons. While connecting, item 1 is still enabled, but
	 * onButtonRight only relabels in that state.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		menu.clear();
		if(TQMisc.getLogonFlag() == TQMisc.STATE_NOT_CONNECT)
		{		
			menu.add(Menu.NONE,0,0, R.string.BACK);
			menu.add(Menu.NONE,1,1, R.string.LOGIN);
		}
	    else if(TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTING)
	    {
	    	menu.add(Menu.NONE,0,0, R.string.CANCEL);
			menu.add(Menu.NONE,1,1, R.string.LOGING);
	 	}
	    else if(TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED)
	    {
			menu.add(Menu.NONE,0,0, R.string.BACK);
	    	menu.add(Menu.NONE,1,1, R.string.LOGOUT);
	    }
		return super.onPrepareOptionsMenu(menu);
	}
    /**
     * Returns true whatever the superclass returns. Ids other than 0 and 1 are ignored.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	super.onOptionsItemSelected(item);
    	switch (item.getItemId()) 
    	{
    	  case 0:
  			onButtonLeft();
    	    break;
    	  case 1:
  			onButtonRight();
   	    break;
      } 
    	return true;
    }
}
