package model;

import com.tq.TQApp;

import java.util.StringTokenizer;

import misc.TQMisc;

/**
 * This class holds the information parsed from newsheadline msg
 */
public class HeadLine {
	char lang = 0;
	String id;
	String syms;
	String header;
	String groupNum;
	long   time;
	
	public HeadLine(String line) {
		StringTokenizer st = new StringTokenizer(line, "\t");
		// Fewer than three tab-separated tokens leaves every field at its default; extra tokens
		// are ignored.
		if (st.countTokens() >= 3) {
			String[] array = new String[st.countTokens()];
			int counter = 0;
			while(st.hasMoreElements()) {
				array[counter++] = st.nextToken();
			}

			id     = array[0];
			syms   = array[1];
			header = array[2];
			// id needs 14+ characters: char 0 is lang, 1-10 the time, 11-13 the group;
			// "S0000000123001" gives 'S', 123, "001".
			groupNum = id.substring(11, 14);
			lang = id.charAt(0);
			time = Long.parseLong(id.substring(1, 11));
		}

	}

	public HeadLine(String id, String syms, String header) {
		this.id = id;
		this.syms = syms;
		this.header = header;
		groupNum = id.substring(11, 14);
		lang = id.charAt(0);		

		time = Long.parseLong(id.substring(1, 11));

	}	
	
	
	public long getTime(){
		return time;
	}
	
	public String getSyms() {
		return syms;
	}
	
	public String getID(){
		return id;
	}
	
	public String getGroupNum() {
		return groupNum;
	}
	
	public String getHeader() {
		return header;
	}

	/**
	 * Get a headline which is comboed into one string. 
	 * Format: id + "\t" + syms + "\t" + header;
	 * 
	 * @return the comboed headline
	 */
	public String getComboedHeadLine() {
		return id + "\t" + syms + "\t" + header;
	}

	/**
	 * Get the header converted to the script of the current locale.
	 */
	public String getPerHeadLine(TQApp app) {
		String newHeader = header; 
		// Converted only when locale and id prefix match.
		if(TQMisc.LOCALE.equals("zh_TW")&&id.charAt(0)=='S'){
			newHeader=app.gbToBig5(header);
		}else if(TQMisc.LOCALE.equals("zh_CN")&&id.charAt(0)=='C'){
			newHeader=app.big5ToGB(header);
		}
		return newHeader;
	}
	
	
	
	
	@Override
	public int hashCode() {
	   return (int)(time ^ (time >>> 32));
	}

	@Override
	public boolean equals(Object obj) {
	   if (!(obj instanceof HeadLine)) {
		   return false;
	   }
	   HeadLine hl = (HeadLine)obj;
	   boolean ret = false;	   
	   
	   // Equality uses time alone.
	   if(this.getTime()==hl.getTime()){
		   ret = true;
	   }
	   return ret;	
	}
	
}
