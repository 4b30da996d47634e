/*
 * Reads the news group list from newsgroupname.txt, preferring the app's private file and falling
 * back to the bundled asset, decodes it as Big5 and splits it into per-language group lists.
 * Section lines [CHINESE] and [ENGLISH] choose the target list; each following entry of the form
 * number=name,header becomes a map holding the header under kGroupHeader, and its three-digit
 * number is stored in groupsNumDict under the section label. getGroupInLang then picks the list
 * for the current locale. Each loadNewsGroup call clears and refills all lists.
 */
package model;

import android.content.Context;

import com.tq.TQApp;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import misc.TQMisc;

import org.apache.http.util.EncodingUtils;

public class NewsGroupModel
{
	public static String kGroupHeader = "GroupHeader";

	Context context;

	/**
	 * Chinese entries go to gbGroups under zh_CN, converted with big5ToGB, and to big5Groups under
	 * any other locale; English entries go to engGroups.
	 */
	ArrayList<HashMap<String, String>> gbGroups = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> big5Groups = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> engGroups = new ArrayList<HashMap<String, String>>();
	
	// language section to group numbers
	public HashMap<String, ArrayList<String>> groupsNumDict = new HashMap<String, ArrayList<String>>();

	public NewsGroupModel(Context ctx)
	{
		this.context = ctx;
	}
	
	public void loadNewsGroup()
	{
		try
		{
			// Read from newsgroupname.txt
		
			// read in file
			InputStream test = null;
			// openFileInput throws FileNotFoundException when the private file does not exist,
			// which sends control to the asset fallback below.
			test = context.openFileInput("newsgroupname.txt");
			if (test == null)
				test = context.getResources().getAssets().open("newsgroupname.txt");
			readFiles(test);

		} catch (FileNotFoundException e1)
		{
			try
			{	
				// fall back to the bundled asset
				readFiles(context.getResources().getAssets().open("newsgroupname.txt"));
			} catch (IOException e2) 
			{
				// do nothing
			}
			// This message is logged even when the asset fallback was read.
			TQMisc.debugEx("file newsgroupname.txt not found");

		} catch (IOException e1)
		{
			TQMisc.debugEx("red newsgroupname.txt ioexception");
		}	
	}
	
	private void readFiles(InputStream is)
	{
		if (is == null) return;
		
		try {

		InputStream inputStream = is;
		// Bytes are read in 4096-byte chunks and each chunk is decoded as Big5 before it is
		// appended.
		byte[] readBytes = new byte[4096];
		StringBuilder stringBuilder = new StringBuilder();
		int offset = 0;
		int inBytes = 0;
		String bufferString = "";
		TQApp app = (TQApp) context.getApplicationContext();

		while ((inBytes = inputStream.read(readBytes)) != -1)
		{
			bufferString = EncodingUtils.getString(readBytes, 0, inBytes, "Big5");
			stringBuilder.append(bufferString);
			offset += inBytes;
		}
		bufferString = stringBuilder.append("\r\n").toString();
		
		loadGroup(bufferString);
		
		} catch (Exception e)
		{
			TQMisc.debugEx("Exception at NewsGroupDialog.readFiles() " + e.getMessage());
		} finally
		{
			// The stream is closed here however reading ends, so the caller hands it over.
			try { is.close(); } catch (IOException e) {}
		}		
	}
	
	public ArrayList<HashMap<String, String>> getGroupInLang()
	{ 
		// Any locale other than zh_TW and zh_CN gets the English list, although for such locales
		// Chinese entries were stored in big5Groups.
		if (TQMisc.LOCALE.equals("zh_TW"))
			return big5Groups;
		else if (TQMisc.LOCALE.equals("zh_CN"))
			return gbGroups;
		return engGroups;
	}
	
	private void loadGroup(String str)
	{
		try
		{
			ArrayList<HashMap<String, String>> groups = null;
			  
			  // reset groups
			  gbGroups.clear();
			  big5Groups.clear();
			  engGroups.clear();
			  groupsNumDict.clear();
				
			    // group header text and parse position
			    String header = ""; 
			    int pos = 0;
			    
			    // store groups
			    ArrayList<String> lines = new ArrayList<String>();
		 
			    // tokenize string
			    StringTokenizer st = new StringTokenizer(str, "\r\n");
			    
			    // get app for conversion
			    TQApp app = (TQApp)context.getApplicationContext();
			    
			    // get token
			    while (st.hasMoreTokens())
			    	lines.add(st.nextToken());
			    
			    // for each line
			    String group = "";
			    for (String s : lines)
			    {
			    	// Section markers match in any letter case and only switch the target list;
			    	// they add no entry.
			    	if (s.toUpperCase().equals("[CHINESE]"))
			    	{
			    		group =  "[CHINESE]";
			    		
			    		if (TQMisc.LOCALE.equals("zh_CN"))
			    		{
	    					groups = gbGroups;
			    		}
			    		else if (TQMisc.LOCALE.equals("zh_TW"))
			    		{
			    			groups = big5Groups;
			    		}
			    		else
			    		{
			    			groups = big5Groups;
			    		}

			    		continue;
			    	}
			    	else if (s.toUpperCase().equals("[ENGLISH]"))
			    	{
			    		group = "[ENGLISH]";
			    		groups = engGroups;
			    		continue;
			    	}
			    	
			    	// skip empty and comment lines
			    	if(s.equals("") || s.startsWith("#")) continue;

			    	if (group.equals("[CHINESE]") && TQMisc.LOCALE.equals("zh_CN"))
			    		s = app.big5ToGB(s);

			    	// format line
			    	pos = s.indexOf("=");
			    	// A line without '=' makes substring throw, and the catch below ends parsing
			    	// silently, keeping only the entries read so far.
			    	String num = s.substring(0, pos);
			    	String name = s.substring(pos + 1);
			    	pos = name.indexOf(",");
			    	// The header is the text after the first comma of the name part; with no comma
			    	// indexOf gives -1 and the whole name part is kept.
			    	header = name.substring(pos + 1);

			    	ArrayList<String> dic = groupsNumDict.get(group);
	    			if(dic == null)
	    			{
	    				dic = new ArrayList<String>(5);
	    				groupsNumDict.put(group, dic);
	    			}
			    				    		
			    	// generate num side label
			    	String numStr ="000"+num;
			    	// Pads to three digits by keeping the last three characters: 7 becomes 007, 42
			    	// becomes 042, 1234 becomes 234.
			    	numStr = numStr.substring((numStr.length()-3));
			    	dic.add(numStr);
			    	 			    	
			    	// add group entry
			    	HashMap<String, String> list = new HashMap<String, String>();
			    	list.put(NewsGroupModel.kGroupHeader, header);
			    	groups.add(list);
			    }
		    
			} catch (Exception e)
			{}
	}
}
