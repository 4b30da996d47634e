/*
 * Loads a sectioned text asset into static tables and answers chart questions from them: whether a
 * time is inside a trading session, session start and end times, cut-off minutes, holidays,
 * non-trading weekend dates, and whether two timestamps fall on the same session day. startParse
 * must run first; readFiles clears and refills the tables that every instance shares. Session Time
 * lines become CellData objects keyed by group, and the Cut Off, Holidays and WeekEndNotTrade
 * lines fill the other maps and lists. Times are HHmm strings, and datetimes carry HHmm at
 * characters 8–12; both are compared as text.
 */
package model;

import android.content.Context;
import android.content.res.AssetManager;

import chart.IChartField;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import misc.TQMisc;

public class ChartTimeTable implements IChartField {
	private static final String ROOT_EX = "conf";
	private static final String FILENAME = "timetable";
	private static final String DOT = ".";
	/**
	 * Keyed by the text before '=' on each Session Time line. Lookups strip the caller's leading
	 * zeros, so the keys are expected without them.
	 */
	static HashMap<String, CellData> symsHash = new HashMap<String, CellData>();
	/**
	 * Keys are either the bare text before '=' or that text plus "_" plus the letters of one cut
	 * entry. Values are the leading run of digits and minus signs of that entry.
	 */
	static HashMap<String, String> cutsHash = new HashMap<String, String>();
	/**
	 * Stores each value exactly as written; isHoliday searches it as a substring.
	 */
	static HashMap<String, String> holidaysHash = new HashMap<String, String>();
	static ArrayList<String> weekendNotTradedList_Sat = new ArrayList<String>();
	static ArrayList<String> weekendNotTradedList_Sun = new ArrayList<String>();
	/**
	 * Marks that a load was attempted, not that it succeeded.
	 */
	public static boolean isReadFile = false;
	
	/**
	 * Opens "timetable.conf" from the app assets and parses it. Returns false when an exception is
	 * thrown, and is still marked as read in that case.
	 */
	public boolean startParse(Context context) {
		boolean bRet = true;
		try {
			AssetManager am = context.getResources().getAssets();	
			InputStream inputStream = am.open(FILENAME + DOT + ROOT_EX);		
			readFiles(inputStream);
		} catch (Exception e) {
			bRet = false;
			TQMisc.debugEx("Exception at ChartTimeTable.startParse() " + e.getMessage());
		}
		
		isReadFile = true;
		
		return bRet;
	}
	
	public boolean isRead() {
		return isReadFile;
	}

	/**
	 * Parses the whole stream in memory. Lines are split on CRLF and dispatched by the most recent
	 * [section] header; a section name that matches none of the four is ignored.
	 */
	private void readFiles(InputStream inputStream) {
		try {
			// Clearing happens before the null check, so a second parse replaces the tables
			// instead of appending, and null input leaves them empty.
			weekendNotTradedList_Sat.clear();
			weekendNotTradedList_Sun.clear();
			symsHash.clear();
			cutsHash.clear();
			holidaysHash.clear();
			
			if (inputStream == null)
				return;
			// Reads 4096-byte chunks and appends them to one string; byteArrayToString turns each
			// byte into one char with the same 0–255 value.
			byte[] buffer = new byte[4096];
			String szFileContent = "";
			String sysLine;
			String curSection = "";
			while (true) {
				int readCount = inputStream.read(buffer);
				if (readCount == -1)
					break;				
				sysLine = byteArrayToString(buffer, 0, readCount);
				szFileContent += sysLine;
			}
			inputStream.close();
			
			// Only text followed by "\r\n" is handled as a line; anything after the last CRLF is
			// not parsed.
			while (true) {
				// The remaining content has already been cut past the line before any parsing can
				// fail, so a bad line is logged and skipped and the loop moves on.
				try {									
					int closeFileIndex = szFileContent.indexOf("\r\n");									
					if (closeFileIndex == -1) break;
					sysLine = szFileContent.substring(0, closeFileIndex);
					szFileContent = szFileContent.substring(closeFileIndex + 2);
					// After trimming, a line starting with '#' is a comment.
					if (sysLine.trim().startsWith("#")) continue;
					if (isSection(sysLine)) {
						curSection = getSection(sysLine);						
						continue;
					}
					
					// Every line here goes to CellData, including an empty one. A line without '='
					// gives a cell with group "" and null sessions, stored under key "".
					if (curSection.equalsIgnoreCase("Session Time")) {
						CellData cell = new CellData(sysLine);
						String key = cell.getKey();
						symsHash.put(key, cell);
					} else if (curSection.equalsIgnoreCase("Cut Off")) {
						// Example "5=480A,-60": the entry "480A" stores "480" under "5_A", and
						// "-60" has no letters so it stores "-60" under "5". A line without '='
						// makes substring(0, -1) throw, which skips it.
						if (!sysLine.equals("")) {
							int equalIndex = sysLine.indexOf("=");
							String key = sysLine.substring(0, equalIndex);
							String value = sysLine.substring(equalIndex + 1).trim();	
							StringTokenizer st = new StringTokenizer(value, ",");							
							ArrayList<String> cutArr = new ArrayList<String>();
							while (st.hasMoreTokens())
								cutArr.add(st.nextToken());							
							for (int i = 0; i < cutArr.size(); i++) {
								String sym = getSymFromSession(cutArr.get(i));
								String timeOffset = getTimeOffset(cutArr.get(i));
								if (!sym.equals("")) {
									String symKey = key + "_" + sym;
									cutsHash.put(symKey, timeOffset);
								} else {
									cutsHash.put(key, timeOffset);
								}
							}
						}						
					} else if (curSection.equalsIgnoreCase("Holidays")) {
						if (!sysLine.equals("")) {
							int equalIndex = sysLine.indexOf("=");
							String key = sysLine.substring(0, equalIndex);
							String value = sysLine.substring(equalIndex + 1).trim();
							holidaysHash.put(key, value);
						}						
					} else if (curSection.equalsIgnoreCase("WeekEndNotTrade")) {
						// Only the keys Sat and Sun are used, compared without case; each
						// comma-separated token is appended, so repeated dates are kept.
						if (!sysLine.equals("")) {
							int equalIndex = sysLine.indexOf("=");
							String key = sysLine.substring(0, equalIndex);
							String value = sysLine.substring(equalIndex + 1).trim();
							StringTokenizer st = new StringTokenizer(value, ",");
							if (key.equalsIgnoreCase("Sat")) {
								while (st.hasMoreTokens())
									weekendNotTradedList_Sat.add(st.nextToken());
							} else if (key.equalsIgnoreCase("Sun")) {
								while (st.hasMoreTokens())
									weekendNotTradedList_Sun.add(st.nextToken());
							}							
						}						
					}							
				} catch (Exception e) {
					TQMisc.debugEx("Exception while ChartTimeTable readFiles " + e.getMessage());
				}				
			}			
		} catch (Exception ex) {
			TQMisc.debugEx("Exception at TQSearchParser.readRootFile " + ex.getMessage());
		}		
	}
	
	/**
	 * Takes the leading run of '-' and digits and stops at the first other char: "-30B" gives
	 * "-30", and "B30" gives "".
	 */
	private String getTimeOffset(String str) {
		StringBuilder sb = new StringBuilder();
		try {			
			int i = 0;
			while (i < str.length() && (str.charAt(i) == '-' || Character.isDigit(str.charAt(i)))) {
				sb.append(str.charAt(i));
				i++;
			}			
		} catch (Exception e) {
			TQMisc.debugEx("Exception at ChartTimeTable.getTimeOffset() " + e.getMessage());
		}
		return (sb.toString());
	}
	
	/**
	 * Keeps every char that is neither '-' nor a digit, wherever it sits: "1A2B" gives "AB".
	 */
	private String getSymFromSession(String str) {
		StringBuilder sb = new StringBuilder();
		try {			
			int i = 0;
			while (i < str.length()) {
				if (str.charAt(i) != '-' && !Character.isDigit(str.charAt(i)))
					sb.append(str.charAt(i));
				i++;
			}			
		} catch (Exception e) {
			TQMisc.debugEx("Exception at ChartTimeTable.getSymFromSession() " + e.getMessage());
		}
		return (sb.toString());
	}
	
	/**
	 * Matches only an exact entry in the Saturday list.
	 */
	public static boolean isWeekend_Sat_NotTrade(String date) {
		return weekendNotTradedList_Sat.contains(date);
	}
	
	public static boolean isWeekend_Sun_NotTrade(String date) {
		return weekendNotTradedList_Sun.contains(date);
	}
	
	/**
	 * Succeeds when the date text appears anywhere inside the stored value for the key, so a
	 * partial match also counts.
	 */
	public static boolean isHoliday(String key, String date) {
		String vals = holidaysHash.get(key);
		if (vals != null && vals.indexOf(date) != -1)
			return true;
		return false;
	}
	
	/**
	 * Strips leading zeros ("0005" becomes "5") before the lookup; an unknown symbol is never in
	 * session.
	 */
	public boolean isSession(String sym, String dealKey, String time) {
		while (sym.startsWith("0"))
			sym = sym.substring(1);
		CellData cell = symsHash.get(sym);
		if (cell != null)
			return cell.isSession(dealKey, time);
		return false;

	}

	/**
	 * Looks up the symbol as given, without stripping zeros, and returns "" when it is unknown.
	 */
	public String getSymSession(String sym, String mKeyDeal) {
		String session = "";
		try {
			if (symsHash != null) {
				CellData cell = symsHash.get(sym);
				if (cell != null) {
					session = symsHash.get(sym).getSymSess(mKeyDeal);
				}
			}	
		} catch (Exception e) {
			TQMisc.debugEx("exception at ChartTimeTable.getSymSession() " + e.getMessage());
		}

		return session;
	}
	
	/**
	 * Adds one span to an HHmm time: M=1, V=5, Q=15, F=30, H=60 minutes, and any other type 0. One
	 * carry is enough because 59+60 is below 120. Example: "2345" with 'F' gives 75 minutes, then
	 * 15 with hour 24, then hour 0, so "0015". Empty or unparsable input is returned unchanged.
	 */
	public String getFirstSpanTime(String endTime, char type) {
		int spanMins = 0;
		if (type == 'M')
			spanMins = 1;
		else if (type == 'V')
			spanMins = 5;
		else if (type == 'Q')
			spanMins = 15;
		else if (type == 'F')
			spanMins = 30;
		else if (type == 'H')
			spanMins = 60;
		
		try {
			if (!endTime.equals("")) {
				int endHour = Integer.parseInt(endTime.substring(0, 2));
				int endMin = Integer.parseInt(endTime.substring(2));
				endMin = endMin + spanMins;
				if (endMin >= 60) {
					endMin = endMin - 60;
					endHour++;
				}
				if (endHour >= 24)
					endHour = endHour - 24;
				StringBuffer sb = new StringBuffer();
				if (endHour < 10) {
					sb.append(0);
					sb.append(endHour);
				} else {
					sb.append(endHour);
				}
				if (endMin < 10) {
					sb.append(0);
					sb.append(endMin);
				} else {
					sb.append(endMin);
				}
				return sb.toString();
			}			
		} catch (Exception e) {
			TQMisc.debugEx("Exception at ChartTimeTable.getFirstSpanTime() " + e.getMessage());
		}
		return endTime;
	}
	
	/**
	 * Subtracts one span in the same way: "0010" with 'Q' gives -5 minutes, then 55 with hour -1,
	 * then 23, so "2355".
	 */
	public String getLastSpanTime(String endTime, char type) {
		int spanMins = 0;
		if (type == 'M')
			spanMins = 1;
		else if (type == 'V')
			spanMins = 5;
		else if (type == 'Q')
			spanMins = 15;
		else if (type == 'F')
			spanMins = 30;
		else if (type == 'H')
			spanMins = 60;
		
		try {
			if (!endTime.equals("")) {
				int endHour = Integer.parseInt(endTime.substring(0, 2));
				int endMin = Integer.parseInt(endTime.substring(2));
				endMin = endMin - spanMins;
				if (endMin < 0) {
					endMin = endMin + 60;
					endHour--;
				}
				if (endHour < 0)
					endHour = endHour + 24;
				StringBuffer sb = new StringBuffer();
				if (endHour < 10) {
					sb.append(0);
					sb.append(endHour);
				} else {
					sb.append(endHour);
				}
				if (endMin < 10) {
					sb.append(0);
					sb.append(endMin);
				} else {
					sb.append(endMin);
				}
				return sb.toString();
			}			
		} catch (Exception e) {
			TQMisc.debugEx("Exception at ChartTimeTable.getFirstSpanTime() " + e.getMessage());
		}
		return endTime;
	}
	
	/**
	 * Returns the configured session start that the bar's time equals, or "". For 'H' only the
	 * hour digits (8–10) are compared with the start's first two chars; other types compare the
	 * full HHmm. The first match in getStartTimes order wins.
	 */
	public String getPreSpanTime(String dealKey, String mSymbol, String startDatetime, char dataType) {
		String preTime = "";
		try {
			if (isHasSession(mSymbol)) {
				while (mSymbol.startsWith("0"))
					mSymbol = mSymbol.substring(1);
				CellData cell = symsHash.get(mSymbol);
				if (cell != null) {
					String[] startTime = cell.getStartTimes(dealKey);
					if (startTime != null) {
						for (int i = 0; i < startTime.length; i++) {
							String sTime = startTime[i];
							if (sTime != null && !sTime.equals("")) {
								if (dataType == 'H') {
									if (startDatetime.substring(8, 10).equals(sTime.substring(0, 2))) {
										preTime = sTime;
										break;
									}									
								} else if (startDatetime.substring(8, 12).equals(sTime)) {
									preTime = sTime;
									break;
								}
							}
						}
					}
				}
			}			
		} catch (Exception e) {
			TQMisc.debugEx("Exception at ChartTimeTable.getPreSpanTime() " + e.getMessage());
		}
		return preTime;
	}
	
	/**
	 * Like getPreSpanTime, but each session end is pushed forward one span first: end "1130" with
	 * 'V' becomes "1135", which a bar stamped 1135 matches. With 'H' it becomes "1230" and only
	 * "12" is compared.
	 */
	public String getAfterSpanTime(String dealKey, String mSymbol, String startDatetime, char dataType) {
		String afterTime = "";
		try {
			if (isHasSession(mSymbol)) {
				while (mSymbol.startsWith("0"))
					mSymbol = mSymbol.substring(1);			
				CellData cell = symsHash.get(mSymbol);
				if (cell != null) {
					String[] endTime = cell.getEndTimes(dealKey);
					if (endTime != null) {
						for (int i = 0; i < endTime.length; i++) {
							String eTime = getFirstSpanTime(endTime[i], dataType);
							if (eTime != null && !eTime.equals("")) {
								if (dataType == 'H') {
									if (startDatetime.substring(8, 10).equals(eTime.substring(0, 2))) {
										afterTime = eTime;
										break;
									}									
								} else if (startDatetime.substring(8, 12).equals(eTime)) {
									afterTime = eTime;
									break;
								}
							}
						}
					}
				}
			}		
		} catch (Exception e) {
			TQMisc.debugEx("Exception at ChartTimeTable.getAfterSpanTime() " + e.getMessage());
		}
		
		return afterTime;
	}
	
	/**
	 * True only when the symbol is known and has at least one session entry; cells built from a
	 * line without '=' have null sessions and give false.
	 */
	public boolean isHasSession(String sym) {
		while (sym.startsWith("0"))
			sym = sym.substring(1);
		CellData cell = symsHash.get(sym);
		if (cell != null) {
			ArrayList<String> sessions = cell.getSessions();
			if (sessions != null && sessions.size() > 0)
				return true;
		} 
		return false;
	}
	
	/**
	 * Builds "sym_DEALKEY" and takes the first cutsHash key containing "_" that is a prefix of it.
	 * For example, key "5_A" matches deal key "ab" on symbol "5". HashMap order is unspecified, so
	 * when several keys match, which one wins is not fixed. If none match, the bare symbol entry
	 * is used. Unparsable values, or no entry, give 0.
	 */
	public static int getCutOffMins(String sym, String mKeyDeal) {
		boolean bCutFound = false;
		int cutOffMins = 0;
		while (sym.startsWith("0"))
			sym = sym.substring(1);
		String cutKey = sym + "_" + mKeyDeal.toUpperCase();
		
		Iterator iter = cutsHash.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			if (cutKey.startsWith(key) && key.indexOf("_") != -1) {
				bCutFound = true;	
				try {
					cutOffMins = Integer.parseInt(cutsHash.get(key));
				} catch (Exception e) {					
				}
				break;					
			}	
		}
		
		if (!bCutFound) {
			if (cutsHash.get(sym) != null) {
				try {
					cutOffMins = Integer.parseInt(cutsHash.get(sym));
				} catch (Exception e) {					
				}
			}
		}			
		
		return cutOffMins;
	}

	public boolean isSameSessionDay(String mKeyDeal, String sym,
			String key_date, String latestTime, char dataType) {
		
		// Both stamps are shifted by 8 minus TQMisc.getTimeZone() through TQMisc.adjustTimeZone;
		// no shift happens when that value is 8.
		double i_timeZone = TQMisc.getTimeZone();
		double diff = 8 - i_timeZone;
		
		if (diff != 0) {
			key_date = TQMisc.adjustTimeZone(key_date, diff);
			latestTime = TQMisc.adjustTimeZone(latestTime, diff);
		}
				
		while (sym.startsWith("0"))
			sym = sym.substring(1);
		
		// A result of 0 means no cut-off, which selects the session-range path below.
		float cutOffMins = getCutOffMins(sym,mKeyDeal);
		
		if (cutOffMins != 0) { // a cut off time is configured
			int cutOffHour = 0;
			int cutOffMin = 0;
			// Positive minutes: 570 gives hour 9 and fraction 9.5-9=0.5, so minute 30 and "0930".
			// Negative minutes wrap into the previous day: -90 gives -1.5+24=22.5, so hour 22,
			// minute 30 and "2230".
			if (cutOffMins > 0) {
				cutOffHour = (int)cutOffMins / 60;
				double e = cutOffMins;
				e = e / 60 - (int)(cutOffMins / 60);
				cutOffMin = (int)(e * 60);
			} else {
				cutOffHour = (int)(cutOffMins / 60 + 24);
				double e = cutOffMins;
				e = e / 60 + 24 - cutOffHour;
				cutOffMin = (int)(e * 60);
			}
			
			String sCutOffMin = "";
			if (cutOffMin < 10)
				sCutOffMin = "0" + cutOffMin;
			else
				sCutOffMin = "" + cutOffMin;
			
			String sCutOffHour = "";
			// Hourly-type data rounds the cut-off up to the next whole hour: "0930" becomes
			// "1000", and hour 23 becomes "0000".
			if (dataType == 'H' || dataType == 'I' || dataType == 'J' || dataType == 'K') {
				// hourly-type data: cut off at the start of the next full hour
				cutOffHour = cutOffHour + 1;
				if (cutOffHour < 10)
					sCutOffHour = "0" + cutOffHour;
				else if (cutOffHour >= 24)
					sCutOffHour = "00";
				else
					sCutOffHour = "" + cutOffHour;
				
				sCutOffMin = "00";
			} else {
				if (cutOffHour < 10)
					sCutOffHour = "0" + cutOffHour;
				else
					sCutOffHour = "" + cutOffHour;
			}
			String cutOffTime = sCutOffHour + sCutOffMin;
		
			// Compares only the HHmm parts, not the dates: with cut-off "0930", key time "0900"
			// and latest "1000" are on different session days. Stamps of 8 chars or fewer are
			// treated as the same day.
			if (key_date.length() > 8 && latestTime.length() > 8) {
				if (key_date.substring(8, 12).compareTo(cutOffTime) <= 0
 						&& latestTime.substring(8, 12).compareTo(cutOffTime) > 0)
					return false;
					
			} else
				return true;
			
			return true;
			
		} else {
			// getSymSess returns comma-joined "HHmm-HHmm" ranges for the deal key; no ranges means
			// the same session day.
			CellData cell = symsHash.get(sym);
			if (cell != null) {
				String session = symsHash.get(sym).getSymSess(mKeyDeal);
				if (session.equals("")) {
					return true;
				}
				
				String[] timeArr = TQMisc.token(session, ",");
			
				// A range whose start is later than its end, such as "2100-0200", crosses
				// midnight.
				boolean bDepartMidnight = false;		
				for (int i = 0; i < timeArr.length; i++) {
					String preTime = timeArr[i].substring(0, 4);
					String afterTime = timeArr[i].substring(5, 9);
					if (preTime.compareTo(afterTime) > 0) {
						bDepartMidnight = true;
						break;
					}
				}

				// With no overnight range, different calendar dates (first 8 chars) can never
				// share a session day.
				if (!key_date.substring(0, 8).equals(latestTime.substring(0, 8))
						&& !bDepartMidnight)
					return false;
				
				// Each index records which range holds a time; the after-midnight part of an
				// overnight range records i+100 so it sorts after that range's evening part; -1
				// means no range was found.
				int preIndex = -1;
				int afterIndex = -1;
	
				/**determine which section the time grade in*/
				for (int i = 0; i < timeArr.length; i++) {
					String preTime = timeArr[i].substring(0, 4);
					String afterTime = timeArr[i].substring(5, 9);
					// A same-day range matches when the time, or the time one span earlier or
					// later, lies inside it inclusively, so bars at the edges still count.
					if (preTime.compareTo(afterTime) < 0) {		
						String sLasttime = getLastSpanTime(key_date.substring(8, 12), dataType);
						String sFirsttime = getFirstSpanTime(key_date.substring(8, 12), dataType);
						
						if ((key_date.substring(8, 12).compareTo(preTime) >= 0 && key_date.substring(8, 12).compareTo(afterTime) <= 0)
							|| (sLasttime.compareTo(preTime) >= 0 && sLasttime.compareTo(afterTime) <= 0)
							|| (sFirsttime.compareTo(preTime) >= 0 && sFirsttime.compareTo(afterTime) <= 0))
						{
							preIndex = i;
							break;
						} else if (key_date.substring(8, 12).compareTo(preTime) < 0) {
							// An overnight range later in the list may still hold the time.
							preIndex = 0;
							if (!bDepartMidnight)
								break;
						}					
						else if (key_date.substring(8, 12).compareTo(afterTime) > 0)
							continue;
					} else {
						// Overnight range: evening part gives i, morning part gives i+100, an edge
						// match one span away gives i, and as a last resort a time at or before
						// 1200 that is later than the start gives i.
						String sLasttime = getLastSpanTime(key_date.substring(8, 12), dataType);
						String sFirsttime = getFirstSpanTime(key_date.substring(8, 12), dataType);
						if ((key_date.substring(8, 12).compareTo(preTime) >= 0 && key_date.substring(8, 12).compareTo("2359") <= 0)) {
							preIndex = i;
							break;
						} else if (key_date.substring(8, 12).compareTo("0000") >= 0 && key_date.substring(8, 12).compareTo(afterTime) <= 0) {
							preIndex = i + 100;
							break;
						} else if((sLasttime.compareTo(preTime) >= 0 && sLasttime.compareTo("2359") <= 0)
								|| (sLasttime.compareTo("0000") >= 0 && sLasttime.compareTo(afterTime) <= 0)
								|| (sFirsttime.compareTo(preTime) >= 0 && sFirsttime.compareTo("2359") <= 0)
								|| (sFirsttime.compareTo("0000") >= 0 && sFirsttime.compareTo(afterTime) <= 0)) {
							preIndex = i;
							break;
						} else  {
							if ((key_date.substring(8, 12).compareTo("1200") <= 0 && key_date.substring(8, 12).compareTo(preTime) > 0)
								|| (sLasttime.compareTo("1200") <= 0 && sLasttime.compareTo(preTime) > 0)
								|| (sFirsttime.compareTo("1200") <= 0 && sFirsttime.compareTo(preTime) > 0)) {
								preIndex = i;
								break;
							}
						}						
					}
				}
				
				/**determine which section the time grade in*/
				for (int i = 0; i < timeArr.length; i++) {
					// The same classification is applied to latestTime and gives afterIndex.
					String preTime = timeArr[i].substring(0, 4);
					String afterTime = timeArr[i].substring(5, 9);
					
					if (preTime.compareTo(afterTime) < 0) {
						String sLasttime = getLastSpanTime(latestTime.substring(8, 12), dataType);
						String sFirsttime = getFirstSpanTime(latestTime.substring(8, 12), dataType);
						if ((latestTime.substring(8, 12).compareTo(preTime) >= 0 && latestTime.substring(8, 12).compareTo(afterTime) <= 0)
								|| (sLasttime.compareTo(preTime) >= 0 && sLasttime.compareTo(afterTime) <= 0)
								|| (sFirsttime.compareTo(preTime) >= 0 && sFirsttime.compareTo(afterTime) <= 0))
						{
							afterIndex = i;
							break;
						} else if (latestTime.substring(8, 12).compareTo(preTime) < 0) {
							afterIndex = 0;
							if (!bDepartMidnight)
								break;
						} else if (latestTime.substring(8, 12).compareTo(afterTime) > 0)
							continue;
					} else {
						
						String sLasttime = getLastSpanTime(latestTime.substring(8, 12), dataType);
						String sFirsttime = getFirstSpanTime(latestTime.substring(8, 12), dataType);
						if ((latestTime.substring(8, 12).compareTo(preTime) >= 0 && latestTime.substring(8, 12).compareTo("2359") <= 0)) {
							afterIndex = i;
							break;
						} else if (latestTime.substring(8, 12).compareTo("0000") >= 0 && latestTime.substring(8, 12).compareTo(afterTime) <= 0) {
							afterIndex = i + 100;
							break;
						} else if((sLasttime.compareTo(preTime) >= 0 && sLasttime.compareTo("2359") <= 0)
								|| (sLasttime.compareTo("0000") >= 0 && sLasttime.compareTo(afterTime) <= 0)
								|| (sFirsttime.compareTo(preTime) >= 0 && sFirsttime.compareTo("2359") <= 0)
								|| (sFirsttime.compareTo("0000") >= 0 && sFirsttime.compareTo(afterTime) <= 0)){
							afterIndex = i;
							break;
						} else  {
							if ((latestTime.substring(8, 12).compareTo("1200") <= 0 && latestTime.substring(8, 12).compareTo(preTime) > 0)
								|| (sLasttime.compareTo("1200") <= 0 && sLasttime.compareTo(preTime) > 0)
								|| (sFirsttime.compareTo("1200") <= 0 && sFirsttime.compareTo(preTime) > 0)) {
								afterIndex = i;
								break;
							}
						}						
					}
				}				
	
				// Worked example with ranges "0930-1130,1300-1500": key 1000 is in range 0 and
				// latest 1400 in range 1, so 0<1 and the result is true. Swapping them gives 1>0
				// and false. In the same range, the result is true for the same month-day, for a
				// key at or after latest, or when any range crosses midnight.
				if (preIndex == -1 || afterIndex == -1 || preIndex < afterIndex) {
					return true;
				} else if (preIndex == afterIndex) {
					if (key_date.substring(4, 8).equals(latestTime.substring(4, 8))
							|| key_date.substring(8, 12).compareTo(latestTime.substring(8, 12)) >= 0
							|| bDepartMidnight) {
						return true;						
					}												
				}				
				
				return false;
			}
			
			// The symbol is unknown, so only equal dates count as the same day.
			if (key_date.substring(0, 8).equals(latestTime.substring(0, 8)))
				return true;
			return false;
		}			
	}
	
	/**
	 * Any line containing both '[' and ']' anywhere is a section header.
	 */
	private boolean isSection(String i_sysLine) {		
		try {
			if (i_sysLine == null || i_sysLine.equals("")
					|| i_sysLine.indexOf("[") == -1
					|| i_sysLine.indexOf("]") == -1)
				return false;
		} catch (Exception e) {
			return false;
		}				
		return true;
	}
	
	/**
	 * Returns the text between the first '[' and the first ']', or "" when they are missing or out
	 * of order.
	 */
	private String getSection(String line) {
		String retString = "";
		try {
			if (line == null || line.equals(""))
				return retString;
			int index1 = line.indexOf("[");
			if (index1 == -1)
				return retString;
			int index2 = line.indexOf("]");
			if (index2 == -1)
				return retString;
			retString = line.substring(index1 + 1, index2);
		} catch (Exception e) {
			
		}		
		return retString;
	}

	/**
	 * Negative bytes get +256, so each byte maps to one char in 0–255 and no multi-byte decoding
	 * takes place.
	 */
	private String byteArrayToString(byte[] i_bytes, int i_offset, int i_length) {
		String retString = null;
		char[] dest = new char[i_length];
		int endIndex = i_offset + i_length;

		if (i_length == 0)
			return "";

		for (int count = 0, i = i_offset; i < endIndex; i++, count++) {
			if (i_bytes[i] >= 0)
				dest[count] = (char) i_bytes[i];
			else
				dest[count] = (char) (i_bytes[i] + 256);
		}
		retString = new String(dest, 0, i_length);
		return retString;
	}
	
	/**
	 * One Session Time line. Each session entry is "HHmm-HHmm" plus an optional suffix from char
	 * 9, and symSess maps each suffix ("" for none) to its comma-joined ranges. Without '=',
	 * sessions and symSess stay null.
	 */
	private class CellData {
		// sessions
		String group = "";
		ArrayList<String> sessions = null;
		HashMap<String, String> symSess = null;
		
		public CellData(String sysLine) {
			int i = sysLine.indexOf("=");
			if (i != -1) {
				group = sysLine.substring(0, i);
				symSess = new HashMap<String, String>();
				sysLine = sysLine.substring(i + 1);
				if (sysLine.trim().equals(""))
					sessions = new ArrayList<String>();
				else {
					sessions = readSessions(sysLine.trim());
				}					
			}						
		}
		
		/**
		 * Example "0930-1130,1300-1500A,1600-1700" returns ["0930-1130","1600-1700","1300-1500A"],
		 * and symSess becomes {""→"0930-1130,1600-1700", "A"→"1300-1500"}. Unsuffixed entries
		 * always come first. An entry shorter than 9 chars throws out of the constructor, and
		 * readFiles then skips the line.
		 */
		private ArrayList<String> readSessions(String str) {
			ArrayList<String> list = new ArrayList<String>();
			while (true) {
				int index = str.indexOf(",");
				if (index == -1)
					break;
				list.add(str.substring(0, index));
				str = str.substring(index + 1);
			}		
			list.add(str);
			ArrayList<String> preList = new ArrayList<String>();
			int i = 0;
			while (i < list.size()) {
				String str1 = list.get(i);
				String key = str1.substring(9);
				if (!key.equals("")) {
					i++;
					continue;
				}
				preList.add(str1);
				// After a removal the next element shifts into index i, so i is not advanced.
				list.remove(i);
				String symStr = symSess.get(key);
				if (symStr != null) {
					symStr += "," + str1;
					symSess.put(key, symStr);
				}						
				else {
					symSess.put(key, str1);
				}
			}
			for (int j = 0; j < list.size(); j++) {
				String str1 = list.get(j);
				preList.add(str1);
				String key = str1.substring(9);
				str1 = str1.substring(0, 9);
				String symStr = symSess.get(key);
				if (symStr != null) {
					symStr += "," + str1;
					symSess.put(key, symStr);
				}					
				else
					symSess.put(key, str1);
			}		
			return preList;
		}
		
		public String getKey() {
			return group;
		}
		
		public ArrayList<String> getSessions() {
			return sessions;
		}
		
		/**
		 * Scans from the end, so suffixed entries are checked before unsuffixed ones. The first
		 * suffix that prefixes the key returns that suffix's ranges; reaching an unsuffixed entry
		 * returns all unsuffixed ranges. With the example above, "AB" gives "1300-1500" and "C"
		 * gives "0930-1130,1600-1700".
		 */
		public String getSymSess(String key) {
			String retString = "";		
			if (sessions.size() > 0) {
				for (int i = sessions.size() - 1; i >= 0; i--) {
					String str = sessions.get(i);
					String key1 = str.substring(9);
					str = str.substring(0, 9);
					if (key1.equals(""))
						return symSess.get("");
					if (key.startsWith(key1)) 
						return symSess.get(key1);
				}				
			}
			return retString;
		}
		
		/**
		 * Collects the starts of every suffixed entry whose suffix prefixes the key, in reverse
		 * list order. If there are none, it uses the starts of the unsuffixed entries in list
		 * order, and returns null when both are empty.
		 */
		public String[] getStartTimes(String key) {			
			StringBuffer times = new StringBuffer();
			boolean bFound = false;
			
			for (int i = sessions.size() - 1; i >= 0; i--) {
				String str = sessions.get(i);
				String key1 = str.substring(9);
				str = str.substring(0, 9);
				if (key1.equals("")) {
					continue;
				}
				if (key.startsWith(key1)) {
					times.append(str.substring(0, 4));
					times.append("|");
					bFound = true;
				}
			}
			
			if (bFound) {
				String str = times.toString();
				if (str.endsWith("|"))
					str = str.substring(0, str.length() - 1);
				return TQMisc.token(str, "|");
			}
			
			for (int m = 0; m < sessions.size(); m++) {
				String str = sessions.get(m);
				String key1 = str.substring(9);
				str = str.substring(0, 9);
				if (key1.equals("")) {
					times.append(str.substring(0, 4));
					times.append("|");
				}
			}
			
			String str = times.toString();
			if (str.endsWith("|"))
				str = str.substring(0, str.length() - 1);
			if (!str.equals(""))
				return TQMisc.token(str, "|");
			return null;
		}
		
		/**
		 * Same selection as getStartTimes, but it takes the end time from chars 5–9.
		 */
		public String[] getEndTimes(String key) {
			
			StringBuffer times = new StringBuffer();
			boolean bFound = false;
			
			for (int i = sessions.size() - 1; i >= 0; i--) {
				String str = sessions.get(i);
				String key1 = str.substring(9);
				str = str.substring(0, 9);
				if (key1.equals("")) {
					continue;
				
				}
				if (key.startsWith(key1)) {
					times.append(str.substring(5, 9));
					times.append("|");
					bFound = true;
				}
			}
			
			if (bFound) {
				String str = times.toString();
				if (str.endsWith("|"))
					str = str.substring(0, str.length() - 1);
				return TQMisc.token(str, "|");
			}
			
			for (int m = 0; m < sessions.size(); m++) {
				String str = sessions.get(m);
				String key1 = str.substring(9);
				str = str.substring(0, 9);
				if (key1.equals("")) {
					times.append(str.substring(5, 9));
					times.append("|");
				}
			}
			
			String str = times.toString();
			if (str.endsWith("|"))
				str = str.substring(0, str.length() - 1);
			
			if (!str.equals(""))
				return TQMisc.token(str, "|");
			return null;
		}
		
		public boolean isSession(String key, String time) {
			
			String key1;
			// A symbol with no session entries counts as trading at every time.
			if (sessions.size() == 0)
				return true;
			
			// Unsuffixed ranges apply to every key; suffixed ranges apply only when the suffix
			// prefixes the key.
			for (int i = sessions.size() - 1; i >= 0; i--) {
				String str = sessions.get(i);
				key1 = str.substring(9);
				str = str.substring(0, 9);
				if (key1.equals("")) {
					if (inTimeSess(time, str))
						return true;
					continue;
				}
				
				if (key.startsWith(key1) && inTimeSess(time, str))
					return true;
			}
			return false;
		}
		
		/**
		 * The start is exclusive and the end inclusive: for "0900-1000", 0900 is out and 0901
		 * through 1000 are in. For an overnight range such as "2100-0200", times after 2100 or up
		 * to 0200 are in.
		 */
		private boolean inTimeSess(String key, String session) {
			// 0900-1000
			String i_startTime = session.substring(0, 4);
			String i_endTime = session.substring(5, 9);
			if (i_startTime.compareTo(i_endTime) <= 0) {
				if (key.compareTo(i_startTime) > 0 && key.compareTo(i_endTime) <= 0)
					return true;
			} else {
				if (key.compareTo(i_startTime) > 0 || key.compareTo(i_endTime) <= 0)
					return true;
			}
			return false;
		}
		
	}


}
