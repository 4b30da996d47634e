/*
 * Parses one code-and-names entry, "code=english,big5,fullpage", or just the names part with the
 * code given, and returns the name for the current locale. The GB name is converted from the Big5
 * name through TQApp; parse errors are logged and leave fields at "".
 */
package model;

import android.content.Context;
import android.util.Log;

import com.tq.TQApp;

import misc.TQMisc;

public class CellData {

	private String code = "";
	private String en_Name = "";
	private String big5_Name = "";
	private String gb_Name = "";
	private String fp_Name = "";
	
	Context cnt;
	TQApp app;
	
	public CellData(Context cnt, String line) {
		
		this.cnt = cnt;
		this.app = (TQApp)cnt.getApplicationContext();
		
		parseLine(line);
	}
	
	public CellData(Context cnt, String code, String value) {
		
		this.code = code;
		this.cnt = cnt;
		this.app = (TQApp)cnt.getApplicationContext();
		
		parseValue(value);
	}
	
	private void parseLine(String l) {
		
		try {
			
			if (l == null || l.equals(""))
				return;
			
			// Without "=" nothing is set, so the code stays "".
			int index = l.indexOf("=");
			if (index != -1) {
				this.code = l.substring(0, index);
				String rest = l.substring(index + 1);
				parseValue(rest);
			}
		
		} catch(Exception e) {
			Log.e("TQAndroid", "Exception at SearchParser.CellData.parseLine() "+e.getMessage());
		}
	}
	
	private void parseValue(String rest) {
		
		try {
			
			if (rest == null || rest.equals(""))
				return;
			
			int index2 = rest.indexOf(",");
			if (index2 != -1) {
				this.en_Name = rest.substring(0, index2);
				String rest2 = rest.substring(index2 + 1);
				int index3 = rest2.indexOf(",");
				int index4;
				// With two commas the full-page part is everything after the second comma; with
				// one comma there is no full-page part.
				if (index3 != -1) {
					this.big5_Name = rest2.substring(0, index3);
					gb_Name = app.big5ToGB(big5_Name);
					index4 = index3 + 1;
					this.fp_Name = rest2.substring(index4);
				} else {
					this.big5_Name = rest.substring(index2 + 1);
					this.gb_Name = app.big5ToGB(big5_Name);
				}
			} else {
				// Without a comma the whole text serves as the name in all three scripts.
				this.en_Name = rest;
				big5_Name = rest;
				gb_Name = rest;
			}
			
		} catch(Exception e) {
			TQMisc.debugEx("Exception at SearchParser.CellData.parseValue() "+e.getMessage());
		}
	}
	
	public void setFullPage(String value) {
		this.fp_Name = value;
	}
	
	public String getCode() {
		return this.code;
	}
	
	public String getEngName() {
		return this.en_Name;
	}
	
	public String getBig5Name() {
		return this.big5_Name;
	}
	
	public String getGBName() {
		return this.gb_Name;
	}
	
	public String getCurrentName() {
		if (TQMisc.LOCALE.equals("zh_CN"))
			return this.gb_Name;
		else if (TQMisc.LOCALE.equals("zh_TW"))
			return this.big5_Name;
		else 
			return this.en_Name;
			
	}
	
	public String getItem() {
		String blanks = "                    ";
		// Pads or cuts the code to ten characters, e.g. "0005" becomes "0005" plus six spaces, so
		// names line up.
		String format = code.concat(blanks).substring(0, 10);
		return (format + getCurrentName());
	}
	
	public String getFullPage() {
		return this.fp_Name;
	}
	
}
