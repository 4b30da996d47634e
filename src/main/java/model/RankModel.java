/*
 * Follows one ranking list, chosen as a market and a ranking kind from a table of symbols. It
 * subscribes to that list through IData and turns each pushed row into up to five display columns
 * for an IRankListener. requestSym releases the previous list through clearLast and then registers
 * the new symbol, plus a second symbol with "20" appended for markets 0 to 4. When a symbol
 * resolves, onSymbolSuccess calls requestItems, which registers per-row offsets and gives each row
 * its own RankUtil as the listener. requestItems and clearLast compute the same offsets, so the
 * unregister calls match what was registered.
 */
package model;

import data.IDUPListener;
import data.IData;
import data.ISymbolListener;

import java.util.HashMap;

import misc.ILang;
import misc.TQMisc;

public class RankModel implements ISymbolListener, ILang {

	/**
	 * Stays -1 until the first requestSym, so that call skips clearLast. It picks the ranksyms row
	 * and the layout: above 6 the whole row arrives as one string, 5 and 6 use four fixed fields,
	 * and 0 to 4 use three fields split across two symbols.
	 */
	int marketIndex = -1;
	int rankIndex = 0, maxItemRow = 20;
	/**
	 * The array is built once with the initial count of 20, and updateMaxItemRow does not resize
	 * it. Loops bounded by maxItemRow therefore need that value to stay at 20 or below.
	 */
	RankUtil[] ranks = new RankUtil[maxItemRow];
	/**
	 * All RankUtil instances share this array, so it holds the last parsed fields of whichever row
	 * updated most recently, not one set per row.
	 */
	public String[] values = { "", "", "", "", "" };

	/**
	 * Base offsets per rankIndex for the plain symbol (start1) and the "20" symbol (start2). Only
	 * markets 0 to 4 use them, which is why each has four entries.
	 */
	int[] start1 = { 129, 193, 1, 65 }, start2 = { 33, 49, 1, 17 };

	/**
	 * One row per marketIndex and one column per rankIndex. Rows 5 and 6 have six entries and all
	 * other rows have four.
	 */
	String[][] ranksyms = { { "HSU", "HSD", "HSV", "HST" },
			{ "HRU", "HRD", "HRV", "HRT" },
			{ "HCU", "HCD", "HCV", "HCT" },
			{ "HWUC", "HWDC", "HWVC", "HWTC" },
			{ "HWUP", "HWDP", "HWVP", "HWTP" },
			{ "SI50G", "SI50L", "SI50V", "SI50T", "SI50U", "SI50D" },
			{ "KL50G", "KL50L", "KL50V", "KL50T", "KL50U", "KL50D" },
			{ "SHAU", "SHAD", "SHAV", "SHAT" },
			{ "SZAU", "SZAD", "SZAV", "SZAT" },
			{ "SHBU", "SHBD", "SHBV", "SHBT" },
			{ "SZBU", "SZBD", "SZBV", "SZBT" },
			{ "SZGU", "SZGD", "SZGV", "SZGT" },
			{ "SZMU", "SZMD", "SZMV", "SZMT" }
	};
	/**
	 * One flag per market and rank, set by requestSym. Six columns fit the widest ranksyms row.
	 */
	boolean[][] states = new boolean[ranksyms.length][6];
	String symbol = "", lastSym = "", lastSym2 = "";
	IRankListener rankListener;
	float codeFontSize = 0, nameFontSize = 0, itemFontSize = 0;
	HashMap<String, Boolean> stateMap = new HashMap<String, Boolean>();
	IData idata;

	public RankModel(IData d) {
		idata = d;
		for (int i = 0; i < ranks.length; i++) {
			ranks[i] = new RankUtil();
		}
		clearStates();
	}

	public void updateNameFontSize(float sz) {
		nameFontSize = sz;
	}

	public void updateCodeFontSize(float sz) {
		codeFontSize = sz;
	}

	public void updateItemFontSize(float sz) {
		itemFontSize = sz;
	}

	public float getCodeFontSize() {
		return codeFontSize;
	}

	public float getNameFontSize() {
		return nameFontSize;
	}

	public float getItemFontSize() {
		return itemFontSize;
	}

	public void updateMaxItemRow(int rc) {
		maxItemRow = rc;
	}

	public void setIRankListener(IRankListener rank) {
		this.rankListener = rank;
	}

	private class RankUtil implements IDUPListener {
		@Override
		public void valueUpdated(int row, int column, String val,
				boolean noCache, String operator, String key) {

			// A null or blank value is ignored, so the row keeps its earlier text.
			if (val != null && !val.trim().equals("")) {
				try {

					if (marketIndex > 6) {
						// If the trimmed field at chars 9 to 15 contains a space, for example "12
						// 345", the row is rebuilt. It becomes the first nine chars, then "12345",
						// a space, and the text after the next space at or after 15 with leading
						// spaces removed. This keeps the field as a single token when the row is
						// split.
						String vol = val.substring(9, 15).trim();
						if (vol.indexOf(" ") != -1) {
							String str = val.substring(0, 9);
							str += vol.replace(" ", "");
							int idx = val.indexOf(" ", 15);
							str += " ";
							String sub = val.substring(idx);
							while (sub.startsWith(" "))
								sub = sub.substring(1);
							val = str + sub;
						}

						String[] toks = val.split("\\s+");
						if (toks.length < 5) {
							// Four tokens: token 2 holds volume and last run together. It is split
							// after its Chinese characters, as the detached-sign case below does.
							String s1 = "";
							String s2 = "";
							int idx = 0;
							// Finds the first char that sorts strictly between 一 and 龥; both
							// bounds are excluded.
							for (idx = 0; idx <= toks[2].length() - 1; idx++) {
								if ((toks[2].substring(idx, idx + 1)
										.compareTo("一") > 0)
										&& (toks[2].substring(idx, idx + 1)
												.compareTo("龥") < 0)) {
									break;
								}
							}

							// If no such char is found, or it is the last char, s1 and s2 stay
							// empty. If the char after it is also in range, the cut moves one
							// place later. For example, with matches at idx 3 and 4, s1 is chars 0
							// to 4 and s2 is the rest.
							if (idx < toks[2].length()) {
								if (toks[2].substring(idx + 1).length() > 0) {
									String s = toks[2].substring(idx + 1)
											.substring(0, 1);
									if ((s.compareTo("一") > 0)
											&& (s.compareTo("龥") < 0)) {
										s1 = toks[2].substring(0, idx + 2);
										s2 = toks[2].substring(idx + 2);
									} else {
										s1 = toks[2].substring(0, idx + 1);
										s2 = toks[2].substring(idx + 1);
									}
								}
							}

							String some = toks[3];
							rankListener.updateRankValue(row, 0, toks[0]);
							rankListener.updateRankValue(row, 1, toks[1]);
							rankListener.updateRankValue(row, 2, s1);
							rankListener.updateRankValue(row, 3, s2);
							rankListener.updateRankValue(row, 4, toks[3]);
							return;
						} else if (toks.length < 6) {
							// Looks at the first '+' anywhere in the row, or if there is none, the
							// first '-'.
							int idx = 0;
							if (val.indexOf("+") != -1) {
								idx = val.indexOf("+");
							} else if (val.indexOf("-") != -1) {
								idx = val.indexOf("-");
							} else {
								idx = -1;
							}

							// A space right after the sign means the sign and its number came out
							// as separate tokens. Token 2 is then split the same way as above, and
							// tokens 3 and 4 are joined again for column 4.
							boolean insertSpace = false;
							String sub = null;
							if (idx != -1) {
								sub = val.substring(idx + 1, idx + 2);
								if (sub.equals(" ")) {
									insertSpace = true;
								}
							}
							if (insertSpace) {
								String s1 = "";
								String s2 = "";
								idx = 0;
								for (idx = 0; idx <= toks[2].length() - 1; idx++) {
									if ((toks[2].substring(idx, idx + 1)
											.compareTo("一") > 0)
											&& (toks[2].substring(idx, idx + 1)
													.compareTo("龥") < 0)) {
										break;
									}
								}

								if (idx < toks[2].length()) {
									if (toks[2].substring(idx + 1).length() > 0) {
										String s = toks[2].substring(idx + 1)
												.substring(0, 1);
										if ((s.compareTo("一") > 0)
												&& (s.compareTo("龥") < 0)) {
											s1 = toks[2].substring(0, idx + 2);
											s2 = toks[2].substring(idx + 2);
										} else {
											s1 = toks[2].substring(0, idx + 1);
											s2 = toks[2].substring(idx + 1);
										}
									}
								}

								String[] temps = new String[6];
								temps[0] = toks[0];
								temps[1] = toks[1];
								temps[2] = s1;
								temps[3] = s2;

								temps[4] = toks[3];
								temps[5] = toks[4];

								rankListener.updateRankValue(row, 0, temps[0]);
								rankListener.updateRankValue(row, 1, temps[1]);
								rankListener.updateRankValue(row, 2, temps[2]);
								rankListener.updateRankValue(row, 3, temps[3]);
								rankListener.updateRankValue(row, 4, temps[4]
										+ " " + temps[5]);
								return;

							} else {
								rankListener.updateRankValue(row, 0, toks[0]);
								rankListener.updateRankValue(row, 1, toks[1]);
								rankListener.updateRankValue(row, 2, toks[2]);
								rankListener.updateRankValue(row, 3, toks[3]);
								rankListener.updateRankValue(row, 4, toks[4]);
							}
						} else {
							// Six or more tokens: tokens 4 and 5 are joined into column 4, and any
							// later tokens are dropped.
							rankListener.updateRankValue(row, 0, toks[0]);
							rankListener.updateRankValue(row, 1, toks[1]);
							rankListener.updateRankValue(row, 2, toks[2]);
							rankListener.updateRankValue(row, 3, toks[3]);
							rankListener.updateRankValue(row, 4, toks[4] + " "
									+ toks[5]);

						}
						return;
					}

					// Fixed-width layouts. The code field is 8 chars wide for markets 5 and 6, and
					// 5 chars wide for the others.
					if (column == 0) {
						if (marketIndex > 4) {
							values[0] = val.substring(0, 8).trim();
							values[1] = val.substring(8).trim();
						} else {
							values[0] = val.substring(0, 5).trim();
							values[1] = val.substring(5).trim();
						}
						if (rankListener != null) {
							rankListener.updateRankValue(row, 0, values[0]);
							rankListener.updateRankValue(row, 1, values[1]);
						}
					} else if (column == 1) {
						if (marketIndex > 4) {
							values[1] = val;
							if (rankListener != null)
								rankListener.updateRankValue(row, 1, values[1]);
						} else {
							// A value ending in K or k gets "000" appended, so "12K" is sent as
							// "12K000".
							int idx = val.length();
							if ((idx > 0)
									&& (val.substring(idx - 1)
											.equalsIgnoreCase("K")))
								val += "000";
							values[2] = val;
							if (rankListener != null)
								rankListener.updateRankValue(row, 2, values[2]);
						}
					} else if (column == 2) {
						if (marketIndex > 4) {
							// An operator with neither V nor T sends the value to column 4.
							// Otherwise it goes to column 2.
							if ((operator.indexOf("V") == -1)
									&& (operator.indexOf("T") == -1)) {
								values[4] = val;
								if (rankListener != null)
									rankListener.updateRankValue(row, 4,
											values[4]);
							} else {
								values[2] = val;
								if (rankListener != null)
									rankListener.updateRankValue(row, 2,
											values[2]);
							}
						} else {
							String tempS1 = "", tempS2 = "";
							// Chars 0 to 7 go to column 3 and the rest to column 4. A value
							// shorter than 7 chars blanks both columns.
							if (val.length() >= 7) {
								tempS1 = val.substring(0, 7);
								tempS2 = val.substring(7);
							} else {
								tempS1 = "";
								tempS2 = "";
							}

							values[3] = tempS1;
							values[4] = tempS2;
							if (rankListener != null) {
								rankListener.updateRankValue(row, 3, values[3]);
								rankListener.updateRankValue(row, 4, values[4]);
							}
						}
					} else if (column == 3) {
						if (marketIndex > 4) {
							if ((operator.indexOf("V") == -1)
									&& (operator.indexOf("T") == -1)) {
								String tempS1 = "", tempS2 = "";
								// Without V or T, market 5 takes chars 0 to 5 for column 3 and 5
								// to 11 for column 2, while market 6 takes 0 to 7 and 7 to 15. The
								// return below skips the V/T layout.
								if (marketIndex == 5) {
									tempS1 = val.substring(0, 5);
									tempS2 = val.substring(5, 11);
								} else if (marketIndex == 6) {
									tempS1 = val.substring(0, 7);
									tempS2 = val.substring(7, 15);
								}

								values[2] = tempS2;
								values[3] = tempS1;
								if (rankListener != null) {
									rankListener.updateRankValue(row, 2,
											values[2]);
									rankListener.updateRankValue(row, 3,
											values[3]);
								}

								return;
							}

							String tempS1 = "", tempS2 = "";
							// With V or T, the cut points move. Market 6 takes chars 0 to 6 for
							// column 3 and 6 to 14 for column 4.
							if (marketIndex == 5) {
								tempS1 = val.substring(0, 5);
								tempS2 = val.substring(5, 11);
							} else if (marketIndex == 6) {
								tempS1 = val.substring(0, 6);
								tempS2 = val.substring(6, 14);
							}

							values[3] = tempS1;
							values[4] = tempS2;
							if (rankListener != null) {
								rankListener.updateRankValue(row, 3, values[3]);
								rankListener.updateRankValue(row, 4, values[4]);
							}
						} else {
							if ((operator.indexOf("V") == -1)
									&& (operator.indexOf("T") == -1)) {
								String tempS1 = "", tempS2 = "";
								tempS1 = val.substring(0, 5);
								tempS2 = val.substring(5, 11);
								values[2] = tempS2;
								values[3] = tempS1;
								if (rankListener != null) {
									rankListener.updateRankValue(row, 2,
											values[2]);
									rankListener.updateRankValue(row, 3,
											values[3]);
								}
								return;
							}

							// With V or T the order is reversed: chars 5 to 11 go to column 3 and
							// the first five chars go to column 4.
							String tempS1 = "", tempS2 = "";
							tempS1 = val.substring(0, 5);
							tempS2 = val.substring(5, 11);
							values[3] = tempS2;
							values[4] = tempS1;
							if (rankListener != null) {
								rankListener.updateRankValue(row, 3, values[3]);
								rankListener.updateRankValue(row, 4, values[4]);
							}
						}
					}
				} catch (Exception ex) {
					// Any parse failure, such as a substring past the end of a short value, is
					// only logged with the raw value. The row keeps what it showed before.
					TQMisc.debugEx("Exception at Rank Model " + val);
				}
			}
		}
	}

	public void clearStates() {
		for (int i = 0; i < states.length; i++) {
			for (int j = 0; j < states[i].length; j++) {
				states[i][j] = false;
			}
		}
	}

	@Override
	public void onSymbolSuccess(int key, String symbol) {
		requestItems(key, symbol.trim());
	}
	
	/**
	 * Releases the previous ranking and subscribes to the selected one.
	 */
	public void requestSym(int mkIdx, int rankIdx) {
		// Must run before the fields below are overwritten, because clearLast reads the current
		// marketIndex.
		if (marketIndex >= 0)
			clearLast(marketIndex, rankIndex);

		marketIndex = mkIdx;
		rankIndex = rankIdx;
		symbol = ranksyms[mkIdx][rankIdx];
		states[mkIdx][rankIdx] = true;

		// When not connected, the selection and its state flag are still recorded, but nothing is
		// registered.
		if (TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED) {
			idata.registerSymbol(0, this, symbol);

			// For markets 0 to 4, rows 16 and up come from this second symbol, registered under
			// key 1.
			if (marketIndex < 5) {
				idata.registerSymbol(1, this, symbol + "20");
			}
		}
	}

	public void requestItems(int key, String sym) {
		if (marketIndex > 6) {
			for (int r = 0; r < maxItemRow; r++) {
				// One field per row at odd offsets, so row 3 reads offset 7.
				idata.registerOffset(r, 0, ranks[r], sym, 1 + (r * 2));
			}
		} else if (marketIndex > 4) {
			// Column 1 is never registered here. Row 2, column 3 reads offset 11.
			for (int r = 0; r < maxItemRow; r++)
				for (int c = 0; c < 4; c++)
					if (c != 1)
						idata.registerOffset(r, c, ranks[r], sym, c + (r * 4));

		} else {
			int dif = 0;
			// With the "en" locale, the offset of column 0 is shifted down by one.
			if (TQMisc.LOCALE.equals("en"))
				dif = -1;

			int start = start1[rankIndex];
			if (key == 0) {
				int len = maxItemRow;
				// Only at exactly 20 rows does the main symbol cover rows 0 to 15. Any other count
				// registers every row from key 0.
				if (maxItemRow == 20) {
					len = maxItemRow - 4;
				}
				for (int r = 0; r < len; r++) {
					for (int c = 0; c < 3; c++) {
						// Because start also grows by one per row, the offset works out to start1
						// + 4r + c. For rankIndex 0, row 2, column 1, that is 129 + 8 + 1 = 138.
						int offset = start + (r * 3) + c;
						if (c == 0)
							offset += dif;
						idata.registerOffset(r, c, ranks[r], sym, offset);
					}
					start++;
				}
			} else {
				start = start2[rankIndex];
				for (int r = 16; r < maxItemRow; r++) {
					for (int c = 0; c < 3; c++) {
						// Rows from 16 on restart from start2, so the offset is start2 + 4(r - 16)
						// + c. For rankIndex 1, row 17, column 0, that is 49 + 4 = 53, or 52 under
						// "en".
						int offset = start + ((r - 16) * 3) + c;
						if (c == 0)
							offset += dif;
						idata.registerOffset(r, c, ranks[r], sym, offset);
					}
					start++;
				}
			}
		}
	}

	public void clearLast(int mkIdx, int rankIdx) {
		// Mirrors requestItems offset for offset, so every listener that was registered is
		// released.
		String s = ranksyms[mkIdx][rankIdx];
		
		// Tests the marketIndex field rather than mkIdx. The two match because requestSym passes
		// the field in.
		if (marketIndex > 6) {
			for (int r = 0; r < maxItemRow; r++) {
				idata.unregisterOffset(r, 0, ranks[r], s, 1 + (r * 2));
			}
		} else if (mkIdx > 4) {
			for (int r = 0; r < maxItemRow; r++)
				for (int c = 0; c < 4; c++)
					if (c != 1)
						idata.unregisterOffset(r, c, ranks[r], s, c + (r * 4));

		} else {
			int dif = 0;
			if (TQMisc.LOCALE.equals("en"))
				dif = -1;
			int start = start1[rankIdx];
			int len = maxItemRow;
			if (maxItemRow == 20)
				len = maxItemRow - 4;
			for (int r = 0; r < len; r++) {
				for (int c = 0; c < 3; c++) {
					int offset = start + (r * 3) + c;
					if (c == 0)
						offset += dif;
					
					idata.unregisterOffset(r, c, ranks[r], s, offset);
				}
				start++;
			}

			 start = start2[rankIdx];
			// The rows from 16 on were registered against the "20" symbol, so they are released
			// against it.
			s = ranksyms[mkIdx][rankIdx] + "20";
			
			// With 16 rows or fewer, no rows of the "20" symbol were registered, so there is
			// nothing more to release.
			if(maxItemRow <= 16)
				return;
			
			for (int r = 16; r < maxItemRow; r++) {
				for (int c = 0; c < 3; c++) {
					int offset = start + ((r - 16) * 3) + c;
					if (c == 0)
						offset += dif;
					idata.unregisterOffset(r, c, ranks[r], s, offset);
				}
				start++;
			}
		}
	}

	@Override
	public void updateLang() {

	}

	@Override
	public void onSymbolFail(int key, String sym, String err) {
		// The symbol is trimmed and passed on. The failure is dropped if no listener is set.
		sym = sym.trim();
		if (rankListener != null)
			rankListener.onSymbolFail(key, sym, err);
	}
}
