/*
 * Keeps a list of price-alert rows, each a symbol with a lower and an upper limit, restored from
 * shared preferences on construction. Rows live in four parallel lists (codeArray, llArray,
 * ulArray, items) that share one row index. A symbol is requested through idata.registerSymbol,
 * and on success each field in unifyV is subscribed with the row's ItemsWat as listener. Each
 * price update is checked against the row's limits, and a hit posts a message to alertHandler,
 * which shows a toast and plays a sound. Reorder, insert and delete unregister the affected rows,
 * change the lists, then register the rows again under their new indexes.
 */
package model;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.tq.R;

import data.IConnListener;
import data.IDUPListener;
import data.IData;
import data.ISymbolListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import misc.TQL;
import misc.TQMisc;

import monitor.TQAlert;

public class AlertModel implements ISymbolListener, IConnListener {

	/**
	 * Also used by alertHandler, so it must stay valid while alerts can fire.
	 */
	Context context;
	IData idata;
	int streamVolume;
	boolean isLoadedSound;
	int playID;
	int streamId;

	/**
	 * Views told about formatted field values and symbol rejections, in the order they were added.
	 */
	List<IAlertListener> alertList = new ArrayList<IAlertListener>();

	public static final int KEY_SOUND_A1 = 1;
	private SoundPool mSoundPool;
	private HashMap<Integer, Integer> soundPoolMap;

	/**
	 * Field ids subscribed for each row; a field's position here is also its slot in ItemsWat.vals
	 * and the position given to IAlertListener.updateValue.
	 */
	int[] unifyV = { 142, 133, 140, 139 };
	List<ItemsWat> items = new ArrayList<ItemsWat>();
	List<String> codeArray = new ArrayList<String>();
	List<String> llArray = new ArrayList<String>();
	List<String> ulArray = new ArrayList<String>();
	
	boolean isRequested = false;
	float codeFontSize = 0f;

	/**
	 * Minimum gap in milliseconds between two shown alerts, checked in alertHandler against
	 * lastPlayTime.
	 */
	public static final long INTERVAL = 2000; // 2 sec
	long lastPlayTime = 0;
	Timer timer = new Timer();
 	

	public AlertModel(Context context, IData idata) {
		this.context = context;
		this.idata = idata;
		this.idata.registerConnListener(this);

		SharedPreferences pref = this.context.getSharedPreferences(this.context
				.getResources().getString(R.string.PREF_NAME), Context.MODE_PRIVATE);
		// The three saved strings are split by TQAlert.getArrayFromSaved and matched by position,
		// so entry i of each belongs to row i.
		String watchListCode1 = pref.getString("alert_syms", null);
		String watchListCode2 = pref.getString("alert_lls", null);
		String watchListCode3 = pref.getString("alert_uls", null);

		String[] savedCodes = TQAlert.getArrayFromSaved(watchListCode1);
		String[] savedLowerLimits = TQAlert.getArrayFromSaved(watchListCode2);
		String[] savedUpperLimits = TQAlert.getArrayFromSaved(watchListCode3);

		for (int i = 0; i < savedCodes.length; i++) {

			String lowerLimit = "";
			String upperLimit = "";
			// Rows end at the first null code; a code saved as "null" or "" becomes an empty row
			// so later rows keep their indexes.
			if (savedCodes[i] == null)
				break;
			if (savedCodes[i].equals("") || savedCodes[i].equals("null"))
				codeArray.add("");
			else
				codeArray.add(savedCodes[i]);

			ItemsWat items = new ItemsWat();
			this.items.add(items);

			// A limit missing from a shorter saved list is stored as "", which checkAlert reads as
			// no limit.
			if (i < savedLowerLimits.length)
				lowerLimit = savedLowerLimits[i];
			if (lowerLimit.equals(""))
				llArray.add("");
			else
				llArray.add(lowerLimit);

			if (i < savedUpperLimits.length)
				upperLimit = savedUpperLimits[i];
			if (upperLimit.equals(""))
				ulArray.add("");
			else
				ulArray.add(upperLimit);
		}
		
		// Any failure while setting up sound is swallowed; isLoadedSound then stays false and
		// playSound does nothing.
		try {
			AudioManager audioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			streamVolume = audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			mSoundPool = new SoundPool(5, AudioManager.STREAM_ALARM, 0);
			mSoundPool
					.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
						@Override
						public void onLoadComplete(SoundPool soundPool,
								int sampleId, int status) {
							// Set whatever the load status is, so playSound trusts any completed
							// load.
							isLoadedSound = true;
						}
					});
			soundPoolMap = new HashMap<Integer, Integer>();
			soundPoolMap.put(KEY_SOUND_A1,
					mSoundPool.load(context, R.raw.alert, 1));
		} catch(Exception e) {
			// sound problem
		}
	}

	public void updateCodeFontSize(float value) {
		this.codeFontSize = value;
	}

	public float getCodeFontSize() {
		return this.codeFontSize;
	}

	public void addIAlertModel(IAlertListener ia) {
		alertList.add(ia);
	}

	public void removeIAlertModel(IAlertListener ia) {
		alertList.remove(ia);
	}

	/**
	 * Builds one alert line from string resources, e.g. CODE, symbol, PRICE, last price, REACH,
	 * the ALERT_LL or ALERT_UL text with the target, then DN_TIME and the device time zero-padded
	 * to two digits, such as ":09:05:03".
	 */
	private String formatAlertString(String symbol, String lastPrice,
			boolean isLess, String targetPrice) {
		
		StringBuffer sb = new StringBuffer();
		sb.append(this.context.getResources().getString(R.string.CODE)).append(" ").append(symbol).append(",");
		sb.append(this.context.getResources().getString(R.string.PRICE)).append(" ").append(lastPrice).append(",");
		sb.append(this.context.getResources().getString(R.string.REACH));
		if (isLess) {
			sb.append(this.context.getResources().getString(R.string.ALERT_LL))
			  .append(" ").append(targetPrice);
		} else {
			sb.append(this.context.getResources().getString(R.string.ALERT_UL))
			  .append(" ").append(targetPrice);
		}
		sb.append(",");
		
		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get (Calendar.HOUR_OF_DAY);
		int minute = calendar.get (Calendar.MINUTE);
		int second = calendar.get (Calendar.SECOND);
		StringBuffer sbTime = new StringBuffer(this.context.getResources().getString(R.string.DN_TIME));
		sbTime.append(":");
		if (hour < 10) {
			sbTime.append("0").append(hour);
		} else {
			sbTime.append(hour);
		}	
		sbTime.append(":");
		if (minute < 10) {
			sbTime.append("0").append(minute);
		} else {
			sbTime.append(minute);
		}
		sbTime.append(":");
		if (second < 10) {
			sbTime.append("0").append(second);
		} else {
			sbTime.append(second);
		}
		sb.append(sbTime.toString());

		return sb.toString();
	}
	
    public void playSound() {
    	// lastPlayTime only moves here, so the two-second gap in alertHandler counts from the last
    	// sound that actually played.
    	if (isLoadedSound) {
	    	lastPlayTime = System.currentTimeMillis();
	        // Full volume on both channels, priority 0, no loop, normal rate.
	        playID = mSoundPool.play(soundPoolMap.get(KEY_SOUND_A1), 1, 1, 0, 0, 1);
    	}
    }	

	/**
	 * Compares a row's last price with its limits; an empty string parses as 0, and a zero price
	 * counts as no data. Example: limits "80" and "90" with last "79.5" send one lower-limit
	 * alert; with last "90" only the upper one fires. If the lower limit is at or above the upper
	 * one, a single price can send both.
	 */
	public void checkAlert(int index, String lastStr) {
		try {
			double last = 0;
			if (!lastStr.equals(""))
				last = Double.valueOf(lastStr);

			String limitPrice1 = llArray.get(index);
			double llPrice = 0;
			if (!limitPrice1.equals(""))
				llPrice = Double.valueOf(limitPrice1);

			String limitPrice2 = ulArray.get(index);
			double ulPrice = 0;
			if (!limitPrice2.equals(""))
				ulPrice = Double.valueOf(limitPrice2);

			// Checked after the limits are parsed, so a malformed limit is still logged even when
			// there is no price.
			if (last == 0)
				return;

			if (!limitPrice1.equals("") && last <= llPrice) {
				String msg = this.formatAlertString(codeArray.get(index),
						lastStr, true, limitPrice1);
				Bundle data = new Bundle();
				data.putString("alert", msg);
				Message m = new Message();
				m.setData(data);
				alertHandler.sendMessage(m);
			}
			if (!limitPrice2.equals("") && last >= ulPrice) {
				String msg = this.formatAlertString(codeArray.get(index),
						lastStr, false, limitPrice2);
				Bundle data = new Bundle();
				data.putString("alert", msg);
				Message m = new Message();
				m.setData(data);
				alertHandler.sendMessage(m);
			}

		} catch (Exception e) {
			Log.e("Alert.checkAlert()", e.getMessage());
		}
	}

	/**
	 * Handler bound to the Looper of the thread that builds this model, so toasts and sounds run
	 * there rather than on the data thread.
	 */
	private Handler alertHandler = new Handler() {
		public void handleMessage(Message m) {
			SharedPreferences pref = context.getSharedPreferences(context
					.getResources().getString(R.string.PREF_NAME), Context.MODE_PRIVATE);
			// Alerts are shown unless the "alert_istip" preference is set to something other than
			// "1"; messages inside the two-second gap are dropped, not queued.
			String isTipStr = pref.getString("alert_istip", "1");

			if (isTipStr.equals("1") && System.currentTimeMillis() - lastPlayTime
					>= INTERVAL) {
				String text = m.getData().getString("alert");
				Toast.makeText(context, 
						context.getResources().getString(R.string.ALERT) + ":" + text,
						Toast.LENGTH_SHORT).show();
				playSound();
			}

			super.handleMessage(m);
		}
	};

	/**
	 * Subscribes every non-empty saved row once; requestSym sets isRequested, so later calls do
	 * nothing until connSuccessed clears it.
	 */
	public void IOStarted() {
		if (this.isRequested == false) {
			for (int i = 0; i < codeArray.size(); i++) {
				String cd = codeArray.get(i);
				if (cd == null)
					continue;
				if (cd.equals("") || cd.equals("null"))
					continue;
				requestSym(i, cd);
			}
		}
	}

	/**
	 * Swaps a row with its neighbour while keeping subscriptions tied to row indexes. With delta
	 * -1 rows index-1 and index are swapped, e.g. [A,B,C] with index 2 becomes [A,C,B]; index 0 or
	 * past the end is ignored.
	 */
	public void requestSymUpDown(int index, int delta) {

		if (delta == -1) {

			if (index <= 0)
				return;
			if (index >= codeArray.size())
				return;

			for (int i = index - 1; i < index + 1; i++) {
				if (!codeArray.get(i).equals("")) {
					for (int j = 0; j < unifyV.length; j++)
						idata.unregisterUnify(i, j, items.get(i), codeArray
								.get(i), unifyV[j]);
				}
			}

			// Only the code and limit lists are swapped; each ItemsWat stays at its position and
			// is registered again under the symbol now in its row.
			String auxStr1 = codeArray.get(index);
			codeArray.set(index, codeArray.get(index + delta));
			codeArray.set(index + delta, auxStr1);

			String auxStr2 = llArray.get(index);
			llArray.set(index, llArray.get(index + delta));
			llArray.set(index + delta, auxStr2);

			String auxStr3 = ulArray.get(index);
			ulArray.set(index, ulArray.get(index + delta));
			ulArray.set(index + delta, auxStr3);

			for (int i = index + delta; i < index + 1; i++) {
				if (!codeArray.get(i).equals("")) {
					for (int j = 0; j < unifyV.length; j++)
						idata.registerUnify(i, j, items.get(i),
								codeArray.get(i), unifyV[j]);
				}
			}

		} else {

			if (index < 0)
				return;
			if (index >= codeArray.size())
				return;

			// Other delta: rows index and index+1 are unregistered and registered again; the swap
			// with index+delta happens only when that row exists, so the last row is just
			// registered again unchanged.
			for (int i = index; i < index + 2; i++) {
				if (i >= codeArray.size())
					break;
				if (!codeArray.get(i).equals("")) {
					for (int j = 0; j < unifyV.length; j++)
						idata.unregisterUnify(i, j, items.get(i), codeArray
								.get(i), unifyV[j]);
				}
			}

			String auxStr1 = codeArray.get(index);
			String auxStr2 = llArray.get(index);
			String auxStr3 = ulArray.get(index);
			if (index + delta < codeArray.size()) {
				codeArray.set(index, codeArray.get(index + delta));
				codeArray.set(index + delta, auxStr1);
				llArray.set(index, llArray.get(index + delta));
				llArray.set(index + delta, auxStr2);
				ulArray.set(index, ulArray.get(index + delta));
				ulArray.set(index + delta, auxStr3);
			}

			for (int i = index; i < index + 2; i++) {
				if (i < codeArray.size()) {
					if (!codeArray.get(i).equals("")) {
						for (int j = 0; j < unifyV.length; j++)
							idata.registerUnify(i, j, items.get(i), codeArray
									.get(i), unifyV[j]);
					}
				}
			}

		}
	}
 
	/**
	 * Changes only the limits, which take effect on the next price update; an index past the end
	 * is ignored.
	 */
	public void updateRow(int index, String price1, String price2) {
		if (index < llArray.size()) {
			llArray.set(index, price1);
			ulArray.set(index, price2);
		}
	}

	/**
	 * Inserts or deletes a row and shifts the subscriptions of every later row to match. Example:
	 * [A,B] with X added at 1 becomes [A,X,B], and B is unregistered at 1 and registered again at
	 * 2.
	 */
	public void requestAddDelSym(int index, String symbol, boolean isAdd,
			String price1, String price2) {

		if (isAdd) {
			// index equal to the size appends; a larger index does nothing.
			if (index <= codeArray.size()) {
				for (int i = index; i < codeArray.size(); i++) {
					String cd = codeArray.get(i);
					if (cd == null || cd.equals(""))
						continue;

					for (int j = 0; j < unifyV.length; j++)
						idata.unregisterUnify(i, j, items.get(i), cd,
								unifyV[j]);
				}

				codeArray.add(index, symbol);
				llArray.add(index, price1);
				ulArray.add(index, price2);
				ItemsWat item = new ItemsWat();
				this.items.add(index, item);
				
				// The new symbol is only requested here; its fields are subscribed later in
				// onSymbolSuccess.
				requestSym(index, symbol);

				for (int i = index + 1; i < codeArray.size(); i++) {
					if (!codeArray.get(i).equals(""))
						for (int j = 0; j < unifyV.length; j++)
							idata.registerUnify(i, j, items.get(i),
									codeArray.get(i), unifyV[j]);
				}
			}
		} else {
			// Deletion unregisters from index onward before removing, then registers the shifted
			// rows under their lower indexes.
			if (index < codeArray.size()) {
				for (int i = index; i < codeArray.size(); i++) {
					String cd = codeArray.get(i);
					if (cd == null || cd.equals(""))
						continue;

					for (int j = 0; j < unifyV.length; j++)
						idata.unregisterUnify(i, j, items.get(i), cd, unifyV[j]);
				}

				codeArray.remove(index);
				llArray.remove(index);
				ulArray.remove(index);
				items.remove(index);

				int position = 0 + index;
				for (int i = position; i < codeArray.size(); i++)
					if (!codeArray.get(i).equals(""))
						for (int j = 0; j < unifyV.length; j++)
							idata.registerUnify(i, j, items.get(i),
									codeArray.get(i), unifyV[j]);
			}
		}
		
	}

	public void reLoadSound() {		
	}

	public void setIsRequested(boolean b) {
		this.isRequested = b;
	}

	public boolean isRequested() {
		return this.isRequested;
	}

	/**
	 * Drops the row's old subscriptions, blanks its cached values and pushes the blanks to
	 * listeners, then requests the new symbol. A null or empty symbol leaves the row empty; the
	 * result comes back through onSymbolSuccess or onSymbolFail.
	 */
	public void requestSym(int index, String obj) {
		String symbol = obj;

		this.isRequested = true;
		if (index < codeArray.size()) {
			if (!codeArray.get(index).equals("")) {
				for (int j = 0; j < unifyV.length; j++)
					idata.unregisterUnify(index, j, items.get(index), codeArray.get(index), unifyV[j]);
				items.get(index).clearLast();
				items.get(index).updateCache();
				if (symbol == null || symbol.equals(""))
					codeArray.set(index, "");
			}
		}		
		if (symbol == null) {return;}
		if (!symbol.equals(""))
			idata.registerSymbol(index, this, symbol);
	}

	public void onSymbolSuccess(int index, String symbol) {
		symbol = symbol.trim();
		// Pads all four lists with empty rows until index exists, e.g. index 3 with two rows adds
		// rows 2 and 3.
		while (items.size() < index + 1) {
			ItemsWat items = new ItemsWat();
			this.items.add(items);
			codeArray.add("");
			llArray.add("");
			ulArray.add("");
		}
		for (int j = 0; j < unifyV.length; j++)
			idata.registerUnify(index, j, items.get(index), symbol, unifyV[j]);
		if (index < codeArray.size())
			codeArray.set(index, symbol.trim());
	}

	public void onSymbolFail(int index, String reqSymbol, String rejReason) {
		String sym = reqSymbol.trim();
		for (IAlertListener ia : alertList)
			ia.onSymbolFail(index, sym, rejReason);
	}

	/**
	 * Sends the row's cached values to listeners again without a new request.
	 */
	public void requestCache(int index) {
		if (index < codeArray.size()) {
			if (codeArray.get(index) == null) {return;}
			if (!codeArray.get(index).equals("")) {
				items.get(index).updateCache();
			}
		}
	}

	/**
	 * Clears cached values before unregistering, but listeners are not told; codes and limits stay
	 * so IOStarted can subscribe again.
	 */
	public void unRegisterAll() {
		for (int i = 0; i < codeArray.size(); i++) {
			String symbol = codeArray.get(i);
			if ((symbol == null) || symbol.equals("")) continue;
			if (items.get(i) == null) {continue;}
			items.get(i).clearLast();
			for (int j = 0; j < unifyV.length; j++)
				idata.unregisterUnify(i, j, items.get(i), symbol, unifyV[j]);
		}
	}

	public void connBroken() {
	}

	public void connFailed() {
	}

	/**
	 * A new connection holds no subscriptions, so the next IOStarted subscribes the rows again,
	 * also when TQAlert is not open.
	 */
	public void connSuccessed() {
		this.isRequested = false;
	}

	public void doubleLogon() {
	}

	public void logonFailed() {
	}

	/**
	 * Receives the field updates for one row and keeps the latest formatted text for each field
	 * position.
	 */
	private class ItemsWat implements IDUPListener {

		String[] vals = new String[unifyV.length];
		/**
		 * Length limit for a shown value; reset on each update, one more when the value carries a
		 * sign.
		 */
		int cutNum = 6;

		public ItemsWat() {
			clearLast();
		}

		public void updateCache() {
			for (IAlertListener ia : alertList) {
				// The row is found by its place in items at call time, so it follows inserts and
				// removals.
				int index = items.indexOf(this);
				for (int i = 0; i < vals.length; i++)
					ia.updateValue(index, i, vals[i]);
			}
		}

		public void clearLast() {
			for (int i = 0; i < vals.length; i++)
				vals[i] = "";
		}

		public void valueUpdated(int index, int position, String value,
				boolean isBS, String symbol, String v) {
			try {
				if (value == null)
					return;

				value = value.trim();
				String valueFormat = "";

				// For field 142 the text before "|" is used in the "en" locale, otherwise the
				// decoded text after it; without "|" both are the whole value.
				if (v.trim().equals("142")) {
					int index2 = value.indexOf("|");
					String first;
					String second;
					if (index2 != -1) {
						first = value.substring(0, index2);
						second = value.substring(index2 + 1);
						second = TQL.decodeMiscUnicode(second);
					} else {
						first = value;
						second = value;
					}

					if (TQMisc.LOCALE.equals("en"))
						valueFormat = first;
					else
						valueFormat = second;
					value = valueFormat;
				} else if (v.trim().equals("133")) {
					if (value.endsWith("A") || value.endsWith("B")
							|| value.endsWith("s")) {
						value = value.substring(0, value.length() - 1);
					}
					checkAlert(index, TQMisc.removeCharInString(value, ","));
				}

				if (value.indexOf(",") != -1)
					value = TQMisc.removeCharInString(value, ",");
				
				if (value.startsWith("+") || value.startsWith("-"))
					cutNum = 7;
				else
					cutNum = 6;

				// Example: "12,345.678" loses its commas to "12345.678", is cut to "12345." and
				// then to "12345"; "-0.12345" keeps seven characters, "-0.1234".
				if (value.length() > cutNum) {
					value = value.substring(0, cutNum);
					if (value.endsWith(".")) {
						value = value.substring(0, value.length() - 1);
					}
				}

				if (position < vals.length)
					vals[position] = value;

				for (IAlertListener ia : alertList)
					ia.updateValue(index, position, vals[position]);

			} catch (Exception e) {
				Log.e("TQAndroid", "Exception at TQForex Items.valueUpdated() "
						+ e.getMessage());
			}

		}
	}

}
