/*
 * Keeps the news headline lists for the app's current language and passes them to registered
 * INewsModelListener objects. Headlines are loaded from a per-day file in app storage, or are
 * registered for with the IData source when the device is connected. Pushed headlines arrive
 * through the INewsListener callbacks, are merged newest first, and are appended to the same file.
 * allHeadLines holds everything, groupedHeadLines holds the headlines whose news group is enabled
 * in shared preferences, and filterHeadLines is what listeners see, narrowed further while a
 * search is active. onNewsChoiceChanged rebuilds the last two lists and must run before
 * onNewsSearch, which searches groupedHeadLines.
 */
package model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.tq.R;
import com.tq.TQApp;

import data.IData;
import data.INewsListener;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;

import misc.ILang;
import misc.TQActivity;
import misc.TQL;
import misc.TQMisc;

public class NewsModel implements INewsListener, ILang{
	
	List<INewsModelListener> newsList = new ArrayList<INewsModelListener>();
	
	Context context;
	IData idata;
	
	private char selLang;
	/**
	 * Language letter currently registered with idata, or '0' when none is registered; stopNews
	 * and startNews use it to unregister the previous language.
	 */
	char lastLang = '0';
	boolean isRegisterNews = false;
	
	List<HeadLine> allHeadLines = new ArrayList<HeadLine>();
	List<HeadLine> allUpdateHeadLines = new ArrayList<HeadLine>();
	List<HeadLine> groupedHeadLines = new ArrayList<HeadLine>();
	List<HeadLine> filterHeadLines = new ArrayList<HeadLine>();
	
	NewsGroupModel groupModel;
	
	/**
	 * Set by readFiles once today's file has been parsed; startNews skips re-reading while it is
	 * true, and updateLang clears it so a language switch reloads.
	 */
	boolean isLoadNews = false;
	boolean isSearching = false;
	/**
	 * The last search terms are kept so that onUpdatedHeadline can test new headlines with
	 * isMatchSearch.
	 */
	String keyword = "";
	boolean isCode = false;
	boolean isLangChanged = false;

	public NewsModel(Context context, IData idata)
	{
		this.context = context;
		this.idata = idata;
		deleteOldFiles();
	}
	

	@Override
	public void updateLang() {
		if(isRegisterNews)
		{
			isLoadNews = false;
			startNews();
		}
		isLangChanged = true;	
	}
	
	public boolean getIsLangChanged(){
		return isLangChanged;
	}
	
	public void setLangChanged(boolean islangchanged){
		isLangChanged = islangchanged;
	}

	// Removes cached news files that do not belong to the current date
	public void deleteOldFiles(){
		String[] fileList = context.fileList();
		for(String fileName:fileList){
			int passLen = fileName.length();
			int found =fileName.indexOf(".dat"); 
			if(found != -1)
			{
				// Drops ".dat" and the single language letter before it, so "YYYYMMddE.dat" yields
				// "YYYYMMdd"; files from any other day are deleted for both languages.
				String prefix = fileName.substring(0, found - 1);
				if(!prefix.equals(getNewsFileName())){
					context.deleteFile(fileName);
				}
			}
		}
	}
	
	public void addINewsModelListener(INewsModelListener newsLisener)
	{
		newsList.add(newsLisener);
	}
	
	public void removeINewsModelListener(INewsModelListener newsLisener)
	{
		newsList.remove(newsLisener);
	}

	public NewsGroupModel getNewsGroup()
	{
		return groupModel;
	}
	
	public boolean onNewsSearch(String newKeyword, boolean newIsCode)
	{
		keyword = newKeyword;
		isCode = newIsCode;
		// Matches against groupedHeadLines, so group filtering stays in effect during a search.
		List<HeadLine> tempHeadLines = new ArrayList<HeadLine>();
		for(HeadLine hl : groupedHeadLines)
		{
			if(isCode)
			{
				String syms = hl.getSyms();
				if(syms.equals(""))
					continue;
				// The first character of the symbol string is skipped and the rest is split on
				// commas; for ",0005,0700" the tokens are 0005 and 0700, so keyword 0005 matches
				// and 000 does not.
				syms = syms.substring(1);
				List<String> symsList = new ArrayList<String>();			
				StringTokenizer st1 = new StringTokenizer(syms, ",");
				while (st1.hasMoreTokens()) {
					symsList.add(st1.nextToken());
				} 
				if(symsList.contains(newKeyword))
				{
					tempHeadLines.add(hl);
				}				
			}
			else
			{
				if(hl.getHeader().indexOf(newKeyword) != -1)
				{
					tempHeadLines.add(hl);
				}
			}			
		}
		
		boolean bret = true;
		
		// When nothing matches, filterHeadLines and isSearching are left unchanged, so the
		// previous list stays shown and false is returned.
		if(tempHeadLines.size() > 0)
		{
			filterHeadLines.clear();
			filterHeadLines.addAll(tempHeadLines);
			for(INewsModelListener listener : newsList)
				listener.onSearchFound();
			isSearching = true;
			updateNewsList();
		}
		else
		{
			bret = false;
			// notify not found
			for(INewsModelListener listener : newsList)
				  listener.onSearchNotFound();
		}
		
		return bret;
	}
	
	public boolean getIsSearching(){
		return isSearching;
	}
	
	public void setisSearching(boolean issearching){
		isSearching  = issearching;
	}
	
	public void onNewsChoiceChanged() {
		try
		{
			filterHeadLines.clear();
			if(filterHeadLines.size() > 0)
				Log.v("TQAndroid","new filterheadlines clear fail");
			groupedHeadLines.clear();
			
			if (groupModel == null) {
				groupModel = new NewsGroupModel(context);
			}
			
			groupModel.loadNewsGroup();
			
			String langKey;
			
	        if(TQMisc.LOCALE.equals("en")) { langKey = "[ENGLISH]";}
	        else {  langKey = "[CHINESE]";  }
	        
	        ArrayList<String> langNum = groupModel.groupsNumDict.get(langKey);

	        // One character per group, in langNum order, and '1' means shown; the default "11111"
	        // enables the first five positions, and groups beyond the string's length are hidden.
	        String flags = context.getSharedPreferences("TQAndroid", Context.MODE_PRIVATE)
	        		.getString("NewsGroup_" + TQMisc.LOCALE.substring(0, 2), "11111");
			
	        // With no group list for the language key, both lists stay empty here, whereas
	        // onUpdatedHeadline then accepts every headline.
	        if(langNum != null)
	        {
				for(HeadLine hl : allHeadLines)
				{
					String groupNum1 = hl.getGroupNum();
					// Group 015 is skipped here and also in onNewsHeadline and onUpdatedHeadline.
					if(groupNum1.equals("015")) continue;
					int i = langNum.indexOf(groupNum1);
					// Example: langNum ["001","002","003"] with flags "10111" keeps group 001
					// (index 0, '1'), drops 002 (index 1, '0') and keeps 003.
					if (i != -1 && (i < flags.length() && flags.substring(i, i + 1).equals("1")))
					{	
						// The same copy is put into both lists, so filterHeadLines starts equal to
						// groupedHeadLines.
						HeadLine hl1 = new HeadLine(hl.getID(), hl.getSyms(), hl.getPerHeadLine(((TQApp) context.getApplicationContext())));				
						filterHeadLines.add(hl1);
						groupedHeadLines.add(hl1);
					}
				}
	        }
		}
		catch (Exception e){
			Log.v("Exception at NewViewController.onNewsChoiceChanged, Name", "" + 0);
		}
	}
	
	private void readFiles(FileInputStream fis){
		if(null == fis)
			return;
		try
		{
			allHeadLines.clear();
			byte[] buffer = new byte[4096];
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int i;			
			while ((i = fis.read(buffer)) != -1) {
				bos.write(buffer, 0, i);
			}
			String bigString = bos.toString();
			bos.close();
			fis.close();
			// StringTokenizer treats '\r' and '\n' each as a delimiter and drops empty tokens, so
			// blank lines create no headline.
			StringTokenizer st1 = new StringTokenizer(bigString, "\r\n");
			while (st1.hasMoreTokens()) {
				String headLine = st1.nextToken();
				HeadLine hl1 = new HeadLine(headLine);
				allHeadLines.add(hl1);
			}
			// Set only after a full parse; on an exception it stays false and allHeadLines may be
			// partly filled.
			isLoadNews = true;			
		}
		catch(Exception e)
		{
			TQMisc.debugEx("Exception at NewsModel.readFiles() "+e.getMessage());
		}		
	}
	
	public String getNewsFileName()
	{
		String newsFileName = null;
		String hkTime = TQMisc.getHKTime();	
		// The first eight characters of the HK time are used only when it is longer than eight
		// characters; otherwise the device calendar is used.
		if(hkTime!=null && hkTime.length()>8)
			newsFileName = hkTime.substring(0, 8);	// YYYYMMdd
		else{
			Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based, hence the +1; month and day are padded to two digits,
			// so month index 2 and day 7 give "03" and "07".
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			
			StringBuilder sb = new StringBuilder();
			sb.append(year);
			if(month +1 >= 10){
				sb.append(month+1);
			}
			else{
				sb.append(0);
				sb.append(month+1);
			}
			
			if(day >= 10){
				sb.append(day);
			}
			else{
				sb.append(0);
				sb.append(day);
			}
			newsFileName = sb.toString();
		}
		return newsFileName;
	}
	
	
	public void saveNewsToFile(String bigString){
		try
		{
			String fileName = null;
			if(TQMisc.LOCALE.equals("en"))
				fileName = getNewsFileName()+"E";
			else
				fileName = getNewsFileName()+"C";
			
			fileName = fileName + ".dat";
			// MODE_APPEND adds to today's file on each call; errors are swallowed, so a failed
			// write loses only the cached copy.
			FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_APPEND);
			fos.write(bigString.getBytes());
			fos.close();
		}
		catch(Exception e)
		{
			
		}
	}
	
	
	public void saveUpdateToFile(String bigString){
		try
		{
			String fileName = null;
			if(TQMisc.LOCALE.equals("en"))
				fileName = getNewsFileName()+"E";
			else
				fileName = getNewsFileName()+"C";
			
			fileName = fileName + ".dat";
			FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_APPEND);
			fos.write(bigString.getBytes());
			fos.close();
		}
		catch(Exception e)
		{
			
		}
	}
	

	public void stopNews() {
		char str = lastLang;
		// '0' means no language is currently registered.
		if(str != '0')
		{
			idata.unregisterNews(this, str);
			lastLang = '0';
		}
	}

	public void startNews() {
		// When connected, both lists are emptied first; the file read below, run when isLoadNews
		// is false, refills allHeadLines.
		if(TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED)
		{
			allHeadLines.clear();
			allUpdateHeadLines.clear();
		}
		
		String fileName = null;
		boolean fRegisterOldLang = false;
		
		if(TQMisc.LOCALE.equals("en"))
		{
			selLang = 'E';
    		fileName = getNewsFileName()+"E";
    		// True when another language is still registered and must be unregistered before
    		// selLang is registered.
    		if(lastLang != '0' && lastLang != 'E')
				fRegisterOldLang = true;
		}
    	else
    	{
    		selLang = 'C';
    		fileName = getNewsFileName()+"C";
    		if(lastLang != '0' && lastLang != 'C')
				fRegisterOldLang = true;
    	}
		
		fileName += ".dat";
		try {
			if(!isLoadNews)
				readFiles(context.openFileInput(fileName));
		} catch (FileNotFoundException e) {
			if(TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED)
			{
				if(fRegisterOldLang)
					idata.unregisterNews(this, lastLang);
				if(lastLang == '0' || fRegisterOldLang)
				{
					idata.registerNews(this, 0, selLang);
				}
				
				lastLang = selLang;
				for(INewsModelListener listener : newsList)
					  listener.onSendRegister();
				isRegisterNews = true;	
			}
			return;
		}
		
		if(allHeadLines.size() > 0)
		{
			ComparatorHeadLine comparator = new ComparatorHeadLine();
			Collections.sort(allHeadLines,comparator);
			onNewsChoiceChanged();
			updateNewsList();
			if(TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED)
			{
				// After the newest-first sort, element 0 is the newest headline, and its time is
				// passed to registerNews.
				HeadLine hl = allHeadLines.get(0);
				long nTime = hl.getTime();					
				if(fRegisterOldLang)
					idata.unregisterNews(this, lastLang);
				idata.registerNews(this, nTime, selLang);
				lastLang = selLang;
				for(INewsModelListener listener : newsList)
					  listener.onSendRegister();
				isRegisterNews = true;				
			}
		}
		else
		{
			if(TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED)
			{
				if(fRegisterOldLang)
					idata.unregisterNews(this, lastLang);
				idata.registerNews(this, 0, selLang);
				lastLang = selLang;
				for(INewsModelListener listener : newsList)
					  listener.onSendRegister();
			}
			// Set even when not connected, so a later updateLang calls startNews again.
			isRegisterNews = true;
		}
	}
	
	public boolean isRegisterNews() {
		return isRegisterNews;
	}
	
	public void setRegisterNews(boolean isRegisterNews) {
		this.isRegisterNews = isRegisterNews;
	}
	
	@Override
	public void onNewsHeadlineNone() {
		for(INewsModelListener listener : newsList)
			  listener.onNewsHeadlineNone();
	}
	
	// Orders headlines newest first
	public class ComparatorHeadLine implements Comparator<Object>
	{
		@Override
		public int compare(Object o1, Object o2) 
		{
			HeadLine f1 = (HeadLine) o1;
			HeadLine f2 = (HeadLine) o2;
			
			// Sorts descending by time; equal times compare as 0.
			return f2.getTime() > f1.getTime() ? 1 : (f2.getTime() < f1.getTime() ? -1 : 0);
		}
	}
	
	@Override
	public void onNewsHeadline(String ref, String sym, String pln) {			
		// Characters 11 to 13 of ref are the group number, as also read in onUpdatedHeadline.
		if(ref.substring(11, 14).equals("015"))	return;
		HeadLine hl1 = new HeadLine(ref, sym, pln);
		allUpdateHeadLines.add(hl1);
	}

	@Override
	public void onNewsHeadlineEnd() {
		// The first batch is sorted and appended; later batches are inserted ahead of the existing
		// headlines.
		if(allHeadLines.size() == 0)
		{
			ComparatorHeadLine comparator = new ComparatorHeadLine();
			Collections.sort(allUpdateHeadLines,comparator);
			allHeadLines.addAll(allUpdateHeadLines);
		}
		else
		{
			ComparatorHeadLine comparator = new ComparatorHeadLine();
			Collections.sort(allUpdateHeadLines,comparator);			
			// Walking from the end and inserting at 0 keeps the newest-first order ahead of the
			// existing headlines.
			for(int i = allUpdateHeadLines.size() - 1; i >= 0; i--)
			{
				HeadLine h = allUpdateHeadLines.get(i);
				allHeadLines.add(0, h);
			}				
		}
		StringBuilder sb = new StringBuilder();
		// Iterating in reverse writes the newest-first batch oldest first; startNews sorts after
		// reading, so file order does not decide display order.
		for(int i = allUpdateHeadLines.size() - 1; i >= 0; i--)
		{
			HeadLine h = allUpdateHeadLines.get(i);
			sb.append(h.getComboedHeadLine());
			sb.append("\r\n");
		}
		saveNewsToFile(sb.toString());
		onNewsChoiceChanged();
		updateNewsList();
	}
	
	public void updateNewsList()
	{
		for(INewsModelListener listener : newsList)
		  listener.onNewsHeadlineEnd(filterHeadLines);
	}

	public void requestNewsStory(String id) {
		idata.registerNewsStory(this, id);
	}
	
	@Override
	public void onNewsStory(String ref) {
		for(INewsModelListener listener : newsList)
		{
			String retString = ref;
			// For Chinese the story is decoded, and when the saved language index is 0 it is
			// further converted with big5ToGB; this runs once per listener.
			if(lastLang == 'C')
			{
				TQApp _app = (TQApp)context.getApplicationContext();
				SharedPreferences sp = context.getSharedPreferences(context.getResources().getString(R.string.PREF_NAME), Context.MODE_PRIVATE);
				int index = sp.getInt(TQActivity.SAVED_LANG_KEY, 0);
				retString = TQL.decodeMiscUnicode(ref);
				if(index == 0)
					retString = _app.big5ToGB(retString);
			}
			
			listener.onNewsStory(retString);
		}
	}
	
	
	public boolean isMatchSearch(HeadLine emp)
	{
		// Uses the same token rule as onNewsSearch; text mode tests getPerHeadLine, whereas
		// onNewsSearch tests getHeader.
		if(isCode)
		{
			String syms = emp.getSyms();
			if(syms.equals(""))
				return false;
			syms = syms.substring(1);
			List<String> symsList = new ArrayList<String>();			
			StringTokenizer st1 = new StringTokenizer(syms, ",");
			while (st1.hasMoreTokens()) {
				symsList.add(st1.nextToken());
			} 
			if(symsList.contains(keyword))
			{
				return true;
			}				
		}
		else
		{
			TQApp _app = (TQApp) context.getApplicationContext();
			
			if(emp.getPerHeadLine(_app).indexOf(keyword) != -1)
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public void onUpdatedHeadline(String ref, String sym, String pln) {
		HeadLine hl1 = new HeadLine(ref, sym, pln);
		// A pushed update is treated as the newest and is put at index 0 without sorting.
		allUpdateHeadLines.add(0, hl1);
		allHeadLines.add(0, hl1);
		
		// The group model is loaded here only when it is first created.
		if (groupModel == null) {
			groupModel = new NewsGroupModel(context);
			groupModel.loadNewsGroup();
		}
		
		String langKey;
		
        if(TQMisc.LOCALE.equals("en")) { langKey = "[ENGLISH]";}
        else {  langKey = "[CHINESE]";  } 
        
        ArrayList<String> langNum = groupModel.groupsNumDict.get(langKey);
        
        String flags = context.getSharedPreferences("TQAndroid", Context.MODE_PRIVATE)
        		.getString("NewsGroup_" + TQMisc.LOCALE.substring(0, 2), "11111");
        
        if(langNum!=null)
        {	
        	String groupNum1 = ref.substring(11, 14);
			if(groupNum1.equals("015"))
				return;
        	
        	int i = langNum.indexOf(groupNum1);
			
			if (i != -1 && (i < flags.length()
					&& flags.substring(i,i + 1).equals("1")))
			{
				groupedHeadLines.add(0, hl1);
				if(isSearching )
				{					
					if(isMatchSearch(hl1))
						filterHeadLines.add(0, hl1);	
				}
				else
				{
					filterHeadLines.add(0, hl1);
				}
			}

		}
		else
		{
			// With no group list for the language, every headline other than the early-returned
			// cases is accepted.
			groupedHeadLines.add(0, hl1);
			if(isSearching )
			{					
				if(isMatchSearch(hl1))
					filterHeadLines.add(0, hl1);	
			}
			else
			{
				filterHeadLines.add(0, hl1);
			}
		}
		
		for(INewsModelListener listener : newsList)
		  listener.onNewsHeadlineEnd(filterHeadLines);
		
		// The single headline is appended to today's file after listeners have been notified.
		saveUpdateToFile(hl1.getComboedHeadLine() + "\r\n");
	}

}
