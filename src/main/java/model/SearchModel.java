/*
 * Loads a symbol catalogue from a menu file and one symbol file per market into in-memory maps,
 * and answers lookups and searches over it. startParse reads tqsymbols.menu from the app's files
 * directory, or from the bundled asset of that name. readMenuFiles then registers the whitelisted
 * markets and their boards, and loadAllMarkets calls parseMarket for each market, whose
 * readStockFiles fills allMarkets with symbols and boardData with each board's codes. Every query
 * takes a market as an index into marketVec, and in getStocks board index 0 means the whole market
 * while board k is entry k-1 of that market's board list. Result ordering uses the inner
 * SortArrayList: numeric for the hkse market and case-insensitive text elsewhere.
 */
package model;

import android.content.Context;
import android.util.Log;

import com.tq.TQApp;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import misc.TQMisc;

public class SearchModel
{

	/**
	 * Match mode for getStocks(int, int, String, String): the symbol code starts with the search
	 * text, ignoring case.
	 */
	public static final String CONDITION_CD = "Code";

	/**
	 * Match mode: the symbol's current name starts with the search text, ignoring case.
	 */
	public static final String CONDITION_N_START = "NameStart";

	/**
	 * Match mode: the symbol's current name contains the search text anywhere, ignoring case.
	 */
	public static final String	CONDITION_N_CONTAIN = "NameContain";

	/**
	 * Suffix of the menu file; lower-cased and joined with FILENAME and DOT it gives
	 * "tqsymbols.menu".
	 */
	private static final String ROOT_EX = "MENU";

	/**
	 * The exchange codes below form the whitelist that readMenuFiles checks market codes and
	 * section names against.
	 */
	private static final String HKSE_EX = "HKSE";

	private static final String HKFE_EX = "HKFE";

	private static final String SHSE_EX = "SHSE";

	private static final String SZSE_EX = "SZSE";

	private static final String CBOT_EX = "CBOT";

	private static final String	CME_EX = "CME";

	private static final String	COM_EX = "COMEX";

	private static final String	NYBOT_EX = "NYBOT";

	private static final String	NYMEX_EX = "NYMEX";

	/**
	 * Accepted only when TQMisc.isSg is set, like SNSE_EX.
	 */
	private static final String	KLSE_EX = "KLSE";

	private static final String	SNSE_EX = "SNSE";

	public static final String FOREX_EX = "FOREX";

	private static final String INDICES_EX = "INDICES";

	public static final String DOT = ".";

	/**
	 * Base name shared by the menu file and the per-market files, e.g. "tqsymbols.hkse" for market
	 * HKSE.
	 */
	public static final String FILENAME = "tqsymbols";

    /**
     * Accepted market codes in menu-file order; its indices are the market indices that the query
     * methods take.
     */
    private ArrayList<String> marketVec = new ArrayList<String>();

    /**
     * Market code to the CellData of that market's row in the Main section, used for display
     * names.
     */
    private HashMap<String, CellData> marketList = new HashMap<String, CellData>();

    /**
     * Market code (the section name) to its "market|board" keys in file order; entry k-1 is board
     * k in getStocks.
     */
    private HashMap<String, ArrayList<String>> marketData = new HashMap<String, ArrayList<String>>();

    /**
     * "market|board" key to the board's CellData, read for board names and the full page copied
     * onto stocks.
     */
    private HashMap<String, CellData> boardList = new HashMap<String, CellData>();

    /**
     * "MARKETKEY|section" key to the distinct stock codes of that board, filled by readStockFiles.
     */
    private HashMap<String, SortArrayList> boardData = new HashMap<String, SortArrayList>();

    /**
     * Market code to a map of stock code to CellData; created empty for each accepted market and
     * filled by parseMarket.
     */
    private HashMap<String, HashMap<String, CellData>> allMarkets = new HashMap<String, HashMap<String, CellData>>();

    /**
     * Per market, the result of its parseMarket call; a market with an entry is not parsed again
     * by loadAllMarkets.
     */
    private HashMap<String, Boolean> loadFlags = new HashMap<String, Boolean>();

    /**
     * Result of the last startParse, reported by isLoaded; clearData leaves it unchanged.
     */
    boolean isSuccess = false;

    /**
     * Used to open bundled assets and passed into each CellData.
     */
    Context context;

    /**
     * Notified only after a successful startParse.
     */
    ISearchListener listener;

    public SearchModel(Context context) {
        this.context = context;
    }

	public void setSearchListener(ISearchListener l)
	{
		listener = l;
	}

	/**
	 * Entries are appended to the existing collections, so calling this again without clearData
	 * first adds each market and board a second time. Returns true once the menu and the market
	 * files have been read.
	 */
	public boolean startParse() {

		try
		{

            // Clearing the flags makes loadAllMarkets parse every market again on this run.
            loadFlags.clear();
            String fullPath = TQApp.getContext().getFilesDir() + "/"
                    + FILENAME + DOT + ROOT_EX.toLowerCase();
            // A FileNotFoundException here skips the rest of this block and switches to the
            // bundled asset of the same name.
            FileInputStream fis = new FileInputStream(fullPath);
            readMenuFiles(fis);
            // Must follow readMenuFiles, because the markets parsed are the ones it put in
            // marketVec and allMarkets.
            loadAllMarkets();

            isSuccess = true;
            if(listener != null)
            {
                listener.onSearchDataLoaded();
            }

		}
        catch(FileNotFoundException ex)
        {
            try
            {
                // When the asset cannot be opened either, the result is false and the listener is
                // not called.
                InputStream is = context.getResources().getAssets().open(FILENAME + DOT + ROOT_EX.toLowerCase());
                readMenuFiles(is);
                loadAllMarkets();

                isSuccess = true;
                if(listener != null)
                    listener.onSearchDataLoaded();
            }
            catch(IOException e)
            {
                isSuccess = false;
            }
        }

        catch (Exception e)
		{
			Log.e("TQAndroid", "Exception at SearchParser.startParse() "
					+ e.getMessage());
			isSuccess = false;
		}

		// Exceptions other than the missing file are logged and also give false.
		return isSuccess;
	}

    public boolean isLoaded()
    {
        return isSuccess;
    }

    /**
     * The returned list is the model's own marketVec, so clearData also empties it for callers
     * that hold it.
     */
    public ArrayList<String> getMarkets()
    {
        return marketVec;
    }

    /**
     * An index past the end gives ""; a negative index is not checked and makes ArrayList.get
     * throw.
     */
    public String getSelMarket(int selectedIndex) {
        if (marketVec != null && selectedIndex < marketVec.size()) {
            return marketVec.get(selectedIndex);
        } else {
            return "";
        }
    }

    /**
     * Reads tqsymbols.<key> for one market: the file name uses the lower-cased key and the maps
     * use the upper-cased key. For example, "Hkse" reads tqsymbols.hkse and fills allMarkets under
     * "HKSE".
     */
    public boolean parseMarket(String marketKey) {
		boolean isSuccess = false;
		try {
            String key = marketKey.toLowerCase();
            try
            {
                String fullPath = TQApp.getContext().getFilesDir() + "/"
                        + (FILENAME + DOT + key).toLowerCase();
                FileInputStream fis = new FileInputStream(fullPath);
                readStockFiles(fis, key.toUpperCase());
            }catch(FileNotFoundException e)
            {
                // Not downloaded yet: the bundled asset of the same name, as startParse does.
                readStockFiles(context.getResources().getAssets().open(FILENAME + DOT + key), key.toUpperCase());
            }catch(java.io.IOException e)
            {
                // An unreadable symbol file is only logged, and the market still counts as parsed
                // (with neither the file nor the asset it does not).
                Log.e("TQAndroid", "File not found at SearchParser.startParseStocks().FileInputStream() "
                                + e.getMessage());
            }
            // Also reached after the logged IOException, so only exceptions thrown outside the
            // inner handlers give false.
            isSuccess = true;

		} catch (Exception e) {
			Log.e("TQAndroid", "Exception at SearchParser.startParseStocks() "
					+ e.getMessage());

			isSuccess = false;
		}

		return isSuccess;
	}

	/**
	 * Section Main lists markets and every other section lists the boards of the market named by
	 * that section; accepted entries go into marketList, marketVec, allMarkets, boardList and
	 * marketData. Failures are logged per line, and the remaining lines are still read.
	 */
	private void readMenuFiles(InputStream is)
    {
		if (is == null) {
			return;
		}

		try
		{
            // Each byte becomes one char before decoding, so a multi-byte character split across
            // two 4096-byte reads is rejoined in pattern before TQMisc.getUnicodeString sees it.
            byte[] buffer = new byte[4096];
			int l;
			String pattern = "";
            while ((l = is.read(buffer)) != -1)
			{
				pattern += byteArrayToString(buffer, 0, l);
			}
			is.close();
			pattern = TQMisc.getUnicodeString(pattern, "Big5");

			String section = "";
			while (true)
			{
                // Lines end only at "\r\n"; text after the last "\r\n" is never processed, so a
                // final line without a line break is dropped.
                int i = pattern.indexOf("\r\n");
				if (i == -1)
					break;

				String line = pattern.substring(0, i);
				pattern = pattern.substring(i + 2);
				// Comment lines are skipped before the section test, so "# [x]" does not change
				// the section.
				if (line.trim().startsWith("#"))
				{
					continue;
				} else if (isSection(line))
				{
					section = getSection(line);
				} else
				{
					try
					{
						// Comparison ignores case, so "[main]" also opens the market list.
						if (section.equalsIgnoreCase("Main"))
						{
							CellData data = new CellData(context, line);
							String mkt = data.getCode();

							// Eleven exchange codes are accepted when TQMisc.isSg is false, and
							// thirteen (adding KLSE and SNSE) when it is true; any other market
							// row is ignored.
							if(!TQMisc.isSg)
							{
								if(mkt.equalsIgnoreCase(HKSE_EX)||mkt.equalsIgnoreCase(HKFE_EX)||
										mkt.equalsIgnoreCase(SHSE_EX) || mkt.equalsIgnoreCase(SZSE_EX)||
										mkt.equalsIgnoreCase(CBOT_EX)||mkt.equalsIgnoreCase(CME_EX)||
										mkt.equalsIgnoreCase(COM_EX)|| mkt.equalsIgnoreCase(NYBOT_EX)||
										mkt.equalsIgnoreCase(NYMEX_EX) || mkt.equalsIgnoreCase(FOREX_EX)||
										mkt.equalsIgnoreCase(INDICES_EX))
								{
									marketList.put(mkt, data);
									marketVec.add(mkt);
									allMarkets.put(mkt, new HashMap<String, CellData>());
								}
							}
							else
							{
								if(TQMisc.isSg && (mkt.equalsIgnoreCase(HKSE_EX)||mkt.equalsIgnoreCase(HKFE_EX)||
										mkt.equalsIgnoreCase(KLSE_EX) || mkt.equalsIgnoreCase(SNSE_EX)||
										mkt.equalsIgnoreCase(SHSE_EX) || mkt.equalsIgnoreCase(SZSE_EX)||
										mkt.equalsIgnoreCase(CBOT_EX)||mkt.equalsIgnoreCase(CME_EX)||
										mkt.equalsIgnoreCase(COM_EX)|| mkt.equalsIgnoreCase(NYBOT_EX)||
										mkt.equalsIgnoreCase(NYMEX_EX) || mkt.equalsIgnoreCase(FOREX_EX)||
										mkt.equalsIgnoreCase(INDICES_EX)))
								{
									marketList.put(mkt, data);
									marketVec.add(mkt);
									allMarkets.put(mkt, new HashMap<String, CellData>());
								}
							}

						} else
						{
							// Blank lines outside Main are skipped; a line that fails to parse is
							// logged by the per-line catch.
							if (!line.trim().equals(""))
							{
								CellData data = new CellData(context, line);
								String code = data.getCode();
								// Boards are keyed by the section name exactly as written in the
								// file, while marketVec holds the code from the Main row;
								// getBoards finds them only when the two match, case included.
								ArrayList<String> boards = marketData
										.get(section);

								if (!TQMisc.isSg) {
									if (section.equalsIgnoreCase(HKSE_EX)
											|| section.equalsIgnoreCase(HKFE_EX)
											|| section.equalsIgnoreCase(SHSE_EX)
											|| section.equalsIgnoreCase(SZSE_EX)
											|| section.equalsIgnoreCase(CBOT_EX)
											|| section.equalsIgnoreCase(CME_EX)
											|| section.equalsIgnoreCase(COM_EX)
											|| section.equalsIgnoreCase(NYBOT_EX)
											|| section
													.equalsIgnoreCase(NYMEX_EX)
											|| section
													.equalsIgnoreCase(FOREX_EX)
											|| section
													.equalsIgnoreCase(INDICES_EX)) {
										if (boards == null) {
											boards = new ArrayList<String>();
										}
										// A board code repeated in one section overwrites its
										// boardList entry but is appended to the list again.
										boardList.put(section + "|" + code,
												data);
										boards.add(section + "|" + code);
										marketData.put(section, boards);
									}
								} else {
									if (TQMisc.isSg) {
										if (section.equalsIgnoreCase(KLSE_EX)
												|| section
														.equalsIgnoreCase(SNSE_EX)
												|| section
														.equalsIgnoreCase(HKSE_EX)
												|| section
														.equalsIgnoreCase(HKFE_EX)
												|| section
														.equalsIgnoreCase(SHSE_EX)
												|| section
														.equalsIgnoreCase(SZSE_EX)
												|| section
														.equalsIgnoreCase(CBOT_EX)
												|| section
														.equalsIgnoreCase(CME_EX)
												|| section
														.equalsIgnoreCase(COM_EX)
												|| section
														.equalsIgnoreCase(NYBOT_EX)
												|| section
														.equalsIgnoreCase(NYMEX_EX)
												|| section
														.equalsIgnoreCase(FOREX_EX)
												|| section
														.equalsIgnoreCase(INDICES_EX)) {
											if (boards == null) {
												boards = new ArrayList<String>();
											}
											boardList.put(section + "|" + code,
													data);
											boards.add(section + "|" + code);
											marketData.put(section, boards);
										}
									}

								}

							}
						}

					} catch (Exception e)
					{
                        Log.e("TQAndroid", "Exception while SearchParser read menu file "
                                + e.getMessage());
					}
				}
			}
		} catch (Exception e)
		{
			Log.e("TQAndroid", "Exception at TQSearchParser.readRootFile "
					+ e.getMessage());
		}
	}

    /**
     * Lines containing "=" become stock CellData. Each stock goes into allMarkets under marketKey
     * and into boardData under marketKey|section, where section is the last bracketed section
     * seen.
     */
    private void readStockFiles(InputStream is, String marketKey) {
		if (is == null) {
			return;
		}

		try {
            byte[] buffer = new byte[4096];
			int l;

			String pattern = "";
            while ((l = is.read(buffer)) != -1)
			{
				pattern += byteArrayToString(buffer, 0, l);
			}
			is.close();
			pattern = TQMisc.getUnicodeString(pattern, "Big5");
			int startIndex = 0;

			// Null when the market was not registered by readMenuFiles under this exact key; the
			// stocks then still reach boardData but not allMarkets.
			HashMap<String, CellData> currentMarket = allMarkets.get(marketKey);

			String section = "";
			while (true)
			{
				// Scanning from startIndex leaves pattern intact; as in readMenuFiles, text after
				// the last "\r\n" is ignored.
				int i = pattern.indexOf("\r\n", startIndex);
				if (i == -1)
					break;

				String line = pattern.substring(startIndex, i);

				startIndex = i + 2;
				if (line.trim().startsWith("#"))
				{
					continue;
				} else if (isSection(line))
				{
					section = getSection(line);
				} else
				{
					// Lines without "=" are skipped. A stock line that contains both brackets is
					// taken as a section by isSection before this test.
					if (line.indexOf("=") != -1) {
						CellData data = new CellData(context, line);
						// The board is looked up by the upper-cased market key plus the section,
						// the same form as the boardList keys built from the menu file.
						CellData cell = boardList.get(marketKey + "|" + section);
						String code = data.getCode();
						if (cell != null) {
							String fullpage = cell.getFullPage();
							// Stocks under an HKFE section keep their own full page instead of
							// taking the board's.
							if (!section.equalsIgnoreCase("HKFE")) {
								data.setFullPage(fullpage);
							}

						}
						// Stocks with an empty code are dropped from both maps; a repeated code
						// replaces the earlier CellData in allMarkets.
						if (code.equals("")) {
						} else {
							if (currentMarket != null) {
								currentMarket.put(code, data);
							}
							// contains for the boards.
							SortArrayList tmpCls = boardData.get(marketKey + "|" + section);
							if (tmpCls == null) {
								tmpCls =  new SortArrayList(new StringCompare());
								tmpCls.add(code);
								boardData.put(marketKey + "|" + section, tmpCls);
							} else {
								if (!tmpCls.contains(code)) {
									tmpCls.add(code);
								}
							}
						}
					}
				}
			}

		} catch (Exception e)
		{
			Log.e("TQAndroid", "Exception at TQSearchParser.readRootFile "
					+ e.getMessage());

		}
	}

    public ArrayList<String> getMarketKeys()
    {
        return marketVec;
    }

    /**
     * Markets that already have a flag are skipped; a market whose parse failed is stored as false
     * and is not retried until startParse clears the flags.
     */
    public void loadAllMarkets()
    {
        for (Iterator<String> i = marketVec.iterator(); i.hasNext();)
        {
            String market = i.next();
            // Each market is parsed at most once per startParse, which resets loadFlags. clearData
            // does not reset loadFlags.
            if (loadFlags.get(market) == null)
            {
                Boolean isResult = parseMarket(market);
                loadFlags.put(market, isResult);
            }
        }
    }

    /**
     * Only the catalogue collections are emptied; isSuccess keeps the last startParse result.
     */
    public void clearData()
	{
		try
		{
			marketVec.clear();
			marketList.clear();
			marketData.clear();
			boardList.clear();
			boardData.clear();
			allMarkets.clear();
		} catch (Exception e)
		{
			Log.e("TQAndroid", "Exception at SearchParser.clearData() "
					+ e.getMessage());
		}
	}

    /**
     * Names follow marketVec order; if a market has no marketList entry the exception ends the
     * loop and the names gathered so far are returned.
     */
    public ArrayList<String> getMarketNames()
    {
        ArrayList<String> names = new ArrayList<String>();
        try
        {
            for (int i = 0; i < marketVec.size(); i++)
            {
                String key = marketVec.get(i);
                names.add(marketList.get(key).getCurrentName());
            }
        } catch (Exception e)
        {
            Log.e("TQAndroid", "Exception at SearchParser.getMarkets() "
                    + e.getMessage());
        }

        return names;
    }

    /**
     * Returns the board names of one market in file order, so board name i matches board index i+1
     * in getStocks. An unknown index or a market without boards gives an empty list through the
     * catch.
     */
    public ArrayList<String> getBoards(int selectedMarket)
    {
        ArrayList<String> boardNames = new ArrayList<String>();
        try
        {
            String marketKey = marketVec.get(selectedMarket);
            ArrayList<String> boardList = marketData.get(marketKey);

            for (int i = 0; i < boardList.size(); i++)
            {
                String key = boardList.get(i);
                boardNames.add(this.boardList.get(key).getCurrentName());
            }
        } catch (Exception e)
        {
            Log.e("TQAndroid", "Exception at SearchParser.getBoards() "
                    + e.getMessage());
        }

        return boardNames;
    }

    /**
     * Searches every loaded market in marketVec order for codes or current names that contain
     * searchExp, ignoring case, and sorts the matches per market. Returns null when nothing
     * matches, including a blank search, which adds nothing.
     */
    public ArrayList<CellData> getStocks(String searchExp)
    {
        ArrayList<CellData> stockList = new ArrayList<CellData>();

        SortArrayList tempList = null;

        try
        {
            for (Iterator<String> i = marketVec.iterator(); i.hasNext();)
            {
                String selectedmarket = i.next();
                HashMap<String, CellData> currentMarket = allMarkets
                        .get(selectedmarket);
                if (currentMarket == null)
                {
                    continue;
                }
                else
                {
                    StringCompare compare = new StringCompare();
                    Set<String> keysList = currentMarket.keySet();
                    Iterator<String> iter = keysList.iterator();
                    // hkse codes sort numerically, so a code that is not an integer makes
                    // Integer.parseInt throw during sort; the outer catch then ends the whole
                    // search with the markets gathered so far.
                    if (selectedmarket.equalsIgnoreCase("hkse"))
                    {
                        tempList = new SortArrayList(new IntegerCompare());
                    }
                    else
                    {
                        tempList = new SortArrayList(compare);
                    }

                    // Code matches are added first; the name pass then adds only codes not already
                    // present, so each symbol appears once per market.
                    if (!searchExp.trim().equals(""))
                    {
                        while (iter.hasNext())
                        {
                            String code = iter.next();
                            if (code.toLowerCase().indexOf(
                                    searchExp.toLowerCase()) != -1)
                            {
                                tempList.add(code);
                            }
                        }
                        iter = keysList.iterator();
                        while (iter.hasNext())
                        {
                            try
                            {
                                String key = iter.next();
                                CellData cell = currentMarket.get(key);
                                String name = cell.getCurrentName();
                                int index = name.toLowerCase().indexOf(
                                        searchExp.toLowerCase());

                                if ((cell != null) && (index != -1))
                                {
                                    if (!tempList.contains(cell.getCode()))
                                    {
                                        tempList.add(cell.getCode());
                                    }
                                }
                            } catch (Exception e)
                            {
                                System.out
                                        .println("ex:" + e.getLocalizedMessage());
                            }
                        }
                    }

                    // Results are grouped by market: each market's matches are sorted and appended
                    // before the next market is searched.
                    if (tempList.size() > 0)
                    {
                        tempList.sort();
                        for (int z = 0; z < tempList.size(); z++)
                        {
                            try
                            {
                                CellData cell = currentMarket.get(tempList
                                        .get(z));
                                if (cell != null)
                                {
                                    stockList.add(cell);
                                }

                            } catch (Exception e)
                            {
                                System.out
                                        .println("ex:" + e.getLocalizedMessage());
                            }
                        }
                    }

                }

            }
        } catch (Exception e)
        {
            Log.e("TQAndroid", "Exception at SearchParser.getStocks() "
                    + e.getMessage());
        }

        // Callers get null rather than an empty list when there is no result.
        if (stockList.isEmpty())
            return (null);

        return stockList;
    }

    /**
     * Lists symbols of one market, either all of them (selectedBoard 0) or one board
     * (selectedBoard k uses board k-1), filtered by type and searchExp. A blank searchExp lists
     * everything, and an unknown type matches nothing. Returns null when no symbol is found or an
     * exception is caught.
     */
    public ArrayList<CellData> getStocks(int selectedMarket,
                                         int selectedBoard, String type, String searchExp)
    {
        ArrayList<CellData> stockList = new ArrayList<CellData>();
        try
        {
            SortArrayList tmpCodes = null;
            SortArrayList filterBox = null;
            // A market index out of range throws here and the outer catch turns it into a null
            // result.
            String marketKey = marketVec.get(selectedMarket);

            //Add all symbols to stockList.
            if (selectedBoard == 0)
            {
                HashMap<String, CellData> currentMarket = allMarkets.get(marketKey);
                if (currentMarket != null)
                {
                    Set<String> keysList = currentMarket.keySet();
                    Iterator<String> iter = keysList.iterator();

                    // Numeric order for hkse: "9" sorts before "10", whereas the text comparison
                    // puts "10" before "9".
                    if (marketKey.equalsIgnoreCase("hkse"))
                    {
                        tmpCodes = new SortArrayList(new IntegerCompare());
                    }
                    else
                    {
                        tmpCodes = new SortArrayList(new StringCompare());
                    }

                    // With type Code only codes that start with the search text match; for example
                    // "00" matches "0005" but not "1000".
                    if (!searchExp.trim().equals(""))
                    {
                        if (type.equals(CONDITION_CD))
                        {
                            while (iter.hasNext())
                            {
                                String key = iter.next();

                                if (key.toLowerCase().startsWith(
                                        searchExp.toLowerCase()))
                                {
                                    if (!tmpCodes.contains(key))
                                        tmpCodes.add(key);
                                }
                            }
                        }
                        else if (type.equals(CONDITION_N_START))
                        {
                            while (iter.hasNext())
                            {
                                try
                                {
                                    String key = iter.next();

                                    CellData cell = currentMarket.get(key);
                                    if (cell != null)
                                    {
                                        String name = cell.getCurrentName();
                                        int index = name.toLowerCase().indexOf(
                                                searchExp.toLowerCase());
                                        if ((index == 0))
                                        {
                                            if (!tmpCodes.contains(cell
                                                    .getCode()))
                                            {
                                                tmpCodes.add(cell.getCode());
                                            }
                                        }
                                    }
                                } catch (Exception e)
                                {
                                    System.out.println("ex:"
                                            + e.getLocalizedMessage());
                                }
                            }

                        }
                        else if (type.equals(CONDITION_N_CONTAIN))
                        {
                            while (iter.hasNext())
                            {
                                try
                                {
                                    String key = iter.next();
                                    CellData cell = currentMarket.get(key);
                                    String name = cell.getCurrentName();
                                    int index = name.toLowerCase().indexOf(
                                            searchExp.toLowerCase());

                                    if ((cell != null) && (index != -1))
                                    {
                                        if (!tmpCodes.contains(cell.getCode()))
                                        {
                                            tmpCodes.add(cell.getCode());
                                        }
                                    }

                                } catch (Exception e)
                                {
                                    System.out.println("ex:"
                                            + e.getLocalizedMessage());
                                }
                            }
                        }
                    }
                    else
                    {
                        // Blank search: every code of the market is taken.
                        while (iter.hasNext())
                        {
                            String key = iter.next();
                            if (!tmpCodes.contains(key))
                                tmpCodes.add(key);
                        }
                    }

                    if (tmpCodes.size() > 0)
                    {
                        tmpCodes.sort();
                        for (int z = 0; z < tmpCodes.size(); z++)
                        {
                            try
                            {
                                CellData cell = currentMarket
                                        .get(tmpCodes.get(z));
                                if (cell != null)
                                {
                                    stockList.add(cell);
                                }
                            } catch (Exception e)
                            {
                                System.out
                                        .println("ex:" + e.getLocalizedMessage());
                            }
                        }
                    }
                }
            }

            else
            //Individual board locate
            {
                HashMap<String, CellData> currentMarket = allMarkets.get(marketKey);
                if (currentMarket != null)
                {
                    // Board keys come from the menu file, while boardData keys use the upper-cased
                    // market key from parseMarket; a board whose keys differ in case finds no
                    // codes.
                    ArrayList<String> boardList = marketData.get(marketKey);

                    // Negative board indices return nothing; an index beyond the board list throws
                    // and gives null.
                    if (selectedBoard > 0)
                    {
                        String key = boardList.get(selectedBoard - 1);
                        tmpCodes = boardData.get(key);
                        if (tmpCodes != null)
                        {
                            int size = tmpCodes.size();
                            if (size > 0)
                            {
                                // The board list is sorted once with the text comparison and then
                                // stays sorted, so for hkse a board holding "2", "10" and "1" is
                                // returned as "1", "10", "2".
                                if (!tmpCodes.isSorted())
                                    tmpCodes.sort();
                                if (!searchExp.trim().equals(""))
                                {
                                    if (marketKey.equalsIgnoreCase("hkse")) {
                                        filterBox = new SortArrayList(new IntegerCompare());
                                    }else{
                                        filterBox =  new SortArrayList(new StringCompare());
                                    }

                                    // filterBox is filled in the board list's sorted order and is
                                    // not sorted again.
                                    if (type.equals(CONDITION_CD))
                                    {
                                        for (int z = 0; z < size; z++)
                                        {
                                            try
                                            {
                                                String code = tmpCodes.get(z);
                                                if (code.toLowerCase()
                                                        .startsWith(
                                                                searchExp
                                                                        .toLowerCase()))
                                                {
                                                    filterBox.add(code);
                                                }
                                            } catch (Exception e)
                                            {
                                                System.out.println("ex:" + e.getLocalizedMessage());
                                            }
                                        }
                                    }else if (type.equals(CONDITION_N_START)) {
                                        for (int z = 0; z < size; z++)
                                        {
                                            String key2 = tmpCodes.get(z);

                                            CellData cell = currentMarket
                                                    .get(key2);
                                            if (cell != null)
                                            {
                                                String name = cell.getCurrentName();
                                                if (name.toLowerCase()
                                                        .startsWith(
                                                                searchExp
                                                                        .toLowerCase()))
                                                {
                                                    filterBox.add(cell.getCode());
                                                }
                                            }
                                        }
                                    }
                                    else if (type.equals(CONDITION_N_CONTAIN))
                                    {
                                        for (int z = 0; z < size; z++)
                                        {
                                            try
                                            {
                                                String key2 = tmpCodes.get(z);

                                                CellData cell = currentMarket
                                                        .get(key2);
                                                String name = cell
                                                        .getCurrentName();
                                                if (name.toLowerCase().indexOf(
                                                        searchExp.toLowerCase()) != -1)
                                                {
                                                    filterBox.add(cell.getCode());
                                                }
                                            } catch (Exception e)
                                            {
                                                System.out.println("ex:" + e.getLocalizedMessage());
                                            }

                                        }

                                    }

                                    // Codes with no CellData in the market map are skipped.
                                    for (int i = 0; i < filterBox.size(); i++)
                                    {
                                        CellData cell = currentMarket.get(filterBox.get(i));
                                        if (cell != null)
                                        {
                                            stockList.add(cell);
                                        }
                                    }



                                }
                                //search all boards
                                else
                                {
                                    // Blank search inside a board returns the whole board in its
                                    // sorted order.
                                    for (int z = 0; z <  tmpCodes.size(); z++)
                                    {
                                        CellData cell = currentMarket.get( tmpCodes.get(z));
                                        if (cell != null)
                                        {
                                            stockList.add(cell);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e)
        {
            Log.e("TQAndroid", "Exception at SearchParser.getStocks() " + e.getMessage());
        }

        if (stockList.isEmpty())
            return (null);

        return stockList;
    }

    /**
     * selectedSymbol must be a code of that market: a code missing from the map makes the null
     * lookup throw, and so does an out-of-range market index. A null or empty symbol, or an
     * unloaded market, gives "".
     */
    public String getFullPage(int selectedMarket, String selectedSymbol)
    {
        String fullPage = "";
        String marketKey = marketVec.get(selectedMarket);
        HashMap<String, CellData> currentMarket = allMarkets.get(marketKey);
        if (selectedSymbol != null && !selectedSymbol.equals("")
                && currentMarket != null)
        {
            CellData cell = currentMarket.get(selectedSymbol);
            fullPage = cell.getFullPage();

        }
        return fullPage;
    }

    /**
     * 'C' selects the Big5 name and any other character the English name; the preconditions are
     * the same as for getFullPage.
     */
    public String getSymbolName(int market, String code, char lang)
    {
        String marketKey = marketVec.get(market);
        HashMap<String, CellData> currentMarket = allMarkets.get(marketKey);
        String symbolName = "";
        if (code != null && !code.equals("") && currentMarket != null)
        {
            CellData cell = currentMarket.get(code);
            if (lang == 'C')
            {
                symbolName = cell.getBig5Name();
            }
            else
            {
                symbolName = cell.getEngName();
            }
        }

        return symbolName;
    }

    /**
     * True for any non-empty line containing both "[" and "]" anywhere, in any order; for example
     * "a=[b]" and "]x[" both count.
     */
    public static boolean isSection(String line)
    {
        boolean isIndex = false;

        try
        {
            if (line != null)
            {
                if ((!line.equals("")) && (line.indexOf("[") != -1)
                        && (line.indexOf("]") != -1))
                {
                    isIndex = true;
                }
            }
        } catch (Exception e)
        {
        }
        return isIndex;
    }

	/**
	 * Returns the text between the first "[" and the first "]". For "]x[" the start is 2 and the
	 * end is 0, so substring throws, and the catch returns "".
	 */
	public static String getSection(String line)
	{

		String marketKey = "";
		try
		{
			if (line != null)
			{
				if (!line.equals(""))
				{
					int startIndex = line.indexOf("[");
					if (startIndex != -1)
					{
						int endIndex = line.indexOf("]");
						if (endIndex != -1)
						{
							marketKey = line.substring(startIndex + 1, endIndex);
						}
					}
				}
			}
		} catch (Exception e)
		{

		}
		return marketKey;
	}

	/**
	 * Maps each byte to the char with the same unsigned value 0 to 255, e.g. byte -92 becomes char
	 * 164, leaving the real decoding to TQMisc.getUnicodeString.
	 */
	private String byteArrayToString(byte[] buff, int offset, int length)
	{
		char[] charArray = new char[length];
		int endIndex = offset + length;
		if (length == 0)
		{
			return "";
		}
		int c1 = 0;
		for (int i = offset; i < endIndex; i++)
		{
			int b1 = buff[i];
			if (b1 >= 0)
			{
				charArray[c1++] = (char) b1;
			} else
			{
				charArray[c1++] = (char) (256 + b1);
			}
		}

		return new String(charArray, 0, length);
	}



    /**
     * Ordering used by SortArrayList; lessThanorEqual must agree with lessThan for the same pair,
     * or the partition loops stop in the wrong places.
     */
    private interface Compare
    {
        public boolean lessThan(Object a, Object b);

        public boolean lessThanorEqual(Object a, Object b);
    }

    /**
     * A String list sorted in place by quickSort under the given Compare; the issorted flag is set
     * by sort and is not cleared by later adds.
     */
    class SortArrayList extends ArrayList<String>
    {
        private Compare compare;

        boolean issorted = false;

        public SortArrayList(Compare compare)
        {
            super();
            this.compare = compare;
        }

        public void sort()
        {
            issorted = true;
            // An empty list calls quickSort(0, -1), which does nothing.
            quickSort(0, this.size() - 1);
        }

        public boolean isSorted()
        {
            return issorted;
        }

        /**
         * Partitions around the last element: i moves right past smaller items and j moves left
         * past larger ones, out-of-place pairs are swapped, and the pivot is finally swapped to i.
         * For example [3,1,2] with pivot 2: i stops at 0 and j at 1, the swap gives [1,3,2], then
         * i stops at 1 and j at 0, and swapping i with r gives [1,2,3].
         */
        private void quickSort(int p, int r)
        {
            if (r > p)
            {
                int j = r;

                Object obj = this.get(j);
                int i = p - 1;
                do
                {
                    // Cannot run past r, because the pivot is not less than itself.
                    while ((compare.lessThan(this.get(++i), obj)))
                    {
                    }
                    // j > 0 keeps the downward scan inside the list when no item is less than or
                    // equal to the pivot.
                    while (j > 0 && !(compare.lessThanorEqual(get(--j), obj)))
                    {
                    }
                    if (i >= j)
                    {
                        break;
                    }
                    swap(i, j);
                }
                while (true);
                // Puts the pivot in its final place; everything left of i is no greater than it
                // and everything right of i is no smaller.
                swap(i, r);
                quickSort(p, i - 1);
                quickSort(i + 1, r);
            }
        }

        private void swap(int i, int j)
        {
            Object obj = this.get(i);
            this.set(i, this.get(j));
            this.set(j, (String) obj);

        }

    };

    /**
     * Orders codes as integers; any code that Integer.parseInt cannot read throws
     * NumberFormatException during sorting.
     */
    private class IntegerCompare implements Compare
    {
        public IntegerCompare()
        {

        }

        public boolean lessThan(Object a, Object b)
        {
            return (Integer.parseInt((String)a) < Integer.parseInt((String) b));
        }

        public boolean lessThanorEqual(Object a, Object b)
        {
            return (Integer.parseInt((String)a) <= Integer.parseInt((String) b));
        }
    };

    /**
     * Orders by the lower-cased text, so "abc" sorts before "ABD" and "ABC" equals "abc" for
     * lessThanorEqual.
     */
    private class StringCompare implements Compare
    {
        public StringCompare()
        {

        }

        public boolean lessThan(Object a, Object b)
        {
            return ((((String) a).toLowerCase().compareTo(
                    ((String) b).toLowerCase()) < 0));
        }

        public boolean lessThanorEqual(Object a, Object b)
        {
            return ((((String) a).toLowerCase().compareTo(
                    ((String) b).toLowerCase()) <= 0));
        }
    };

}
