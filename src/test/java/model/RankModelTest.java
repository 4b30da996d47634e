package model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import data.IDUPListener;
import data.IData;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import misc.TQMisc;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rules of RankModel: which offsets of a rank symbol each row and column reads, and how RankUtil
 * cuts the text of each market's cells into code, name, volume, last and change.
 */
@RunWith(RobolectricTestRunner.class)
public class RankModelTest {

	RankModel model;
	/** "sym row col" -> offset, and the listener of each row, as registerOffset received them. */
	Map<String, Integer> offsets = new HashMap<String, Integer>();
	IDUPListener[] rows = new IDUPListener[20];
	/** What reached the screen: [row][col]. */
	String[][] shown = new String[20][5];

	@Before
	public void setUp() {
		IData idata = (IData) Proxy.newProxyInstance(IData.class.getClassLoader(), new Class<?>[] { IData.class },
				(proxy, method, a) -> {
					if (method.getName().equals("registerOffset")) {
						offsets.put(a[3] + " " + a[0] + " " + a[1], (Integer) a[4]);
						rows[(Integer) a[0]] = (IDUPListener) a[2];
					}
					return null;
				});
		model = new RankModel(idata);
		model.setIRankListener(new IRankListener() {
			public void updateRankValue(int row, int col, String value) {
				shown[row][col] = value;
			}

			public void onSymbolFail(int row, String sym, String reason) {
			}

			public void onSymbolSuccess(int row, String sym) {
			}
		});
		TQMisc.LOCALE = "zh_TW";
	}

	/** Starts market mk on tab and hands the model its symbol as the server's DQRF does. */
	void open(int mk, int tab, String sym) {
		model.requestSym(mk, tab);
		model.onSymbolSuccess(0, sym + " ");
	}

	void send(int row, int col, String text, String sym) {
		rows[row].valueUpdated(row, col, text, false, sym, "");
	}

	@Test
	public void hkRowsReadStartPlusFourPerRowThe20SymbolRows16To19AndEnglishOneLower() {
		model.updateMaxItemRow(20);
		open(0, 1, "HSD");
		assertEquals(193, (int) offsets.get("HSD 0 0"));
		assertEquals(194, (int) offsets.get("HSD 0 1"));
		assertEquals(193 + 4 * 15 + 2, (int) offsets.get("HSD 15 2"));
		assertNull(offsets.get("HSD 16 0"));
		model.onSymbolSuccess(1, "HSD20");
		assertEquals(49, (int) offsets.get("HSD20 16 0"));
		assertEquals(49 + 4 * 3 + 2, (int) offsets.get("HSD20 19 2"));

		// English names sit one offset before the Chinese ones; with 12 rows the main symbol has them all.
		TQMisc.LOCALE = "en";
		offsets.clear();
		model.updateMaxItemRow(12);
		open(0, 0, "HSU");
		assertEquals(128, (int) offsets.get("HSU 0 0"));
		assertEquals(130, (int) offsets.get("HSU 0 1"));
		assertEquals(129 + 4 * 11 - 1, (int) offsets.get("HSU 11 0"));
		assertNull(offsets.get("HSU 12 0"));
	}

	@Test
	public void hkCellsCutCodeAtFiveAndLastAtSeven() {
		open(0, 0, "HSU");
		send(2, 0, "2318 Ping An ", "HSU");
		send(2, 1, "25251000", "HSU");
		send(2, 2, "  45.70+5.01", "HSU");
		assertEquals("2318", shown[2][0]);
		assertEquals("Ping An", shown[2][1]);
		assertEquals("25251000", shown[2][2]);
		assertEquals("  45.70", shown[2][3]);
		assertEquals("+5.01", shown[2][4]);

		// Under 7 characters both last and change blank; a code cell under 5 is dropped, the row keeps its text.
		send(2, 2, "45.70", "HSU");
		assertEquals("", shown[2][3]);
		assertEquals("", shown[2][4]);
		send(2, 0, "23", "HSU");
		assertEquals("2318", shown[2][0]);
	}

	@Test
	public void singaporeAndKlCellsFollowMarketWidthsAndTheListLetter() {
		open(5, 0, "SI50G");
		assertEquals(4 * 3 + 2, (int) offsets.get("SI50G 3 2"));
		assertNull(offsets.get("SI50G 3 1"));
		send(3, 0, "O39     OCBC Bank", "SI50G");
		assertEquals("O39", shown[3][0]);
		assertEquals("OCBC Bank", shown[3][1]);
		// Gain/loss/up/down lists: cell 2 is the change, cell 3 last (5) and volume (6).
		send(3, 2, "-0.29", "SI50G");
		send(3, 3, "17.48  5.7M", "SI50G");
		assertEquals("-0.29", shown[3][4]);
		assertEquals("17.48", shown[3][3]);
		assertEquals("  5.7M", shown[3][2]);

		// Volume/turnover lists of KL: cell 2 is the volume, cell 3 last (6) and change (8).
		open(6, 2, "KL50V");
		send(0, 2, "3.2M", "KL50V");
		send(0, 3, " 55.20   -0.92", "KL50V");
		assertEquals("3.2M", shown[0][2]);
		assertEquals(" 55.20", shown[0][3]);
		assertEquals("   -0.92", shown[0][4]);
	}

	@Test
	public void chinaRowsAreOneLineSplitOnSpaces() {
		open(7, 0, "SHAU");
		assertEquals(1 + 2 * 4, (int) offsets.get("SHAU 4 0"));
		send(4, 0, "600519   貴州茅台   5.4M 1452.00 -0.68", "SHAU");
		assertEquals("600519", shown[4][0]);
		assertEquals("貴州茅台", shown[4][1]);
		assertEquals("5.4M", shown[4][2]);
		assertEquals("1452.00", shown[4][3]);
		assertEquals("-0.68", shown[4][4]);

		// A sign apart from its number makes six tokens: the change shows both.
		send(4, 0, "600519   貴州茅台   5.4M 1452.00 + 0.68", "SHAU");
		assertEquals("+ 0.68", shown[4][4]);

		// Spaces inside characters 9-15 are closed up before the split.
		send(5, 0, "000001   AB CD  1.5M 10.50 +0.12", "SHAU");
		assertEquals("ABCD", shown[5][1]);
		assertEquals("1.5M", shown[5][2]);
		assertEquals("+0.12", shown[5][4]);

		// A volume in 萬 run into the last price makes four tokens: they are split after the 萬.
		send(6, 0, "600028   中國石油化工 2.1萬6.30 +0.16", "SHAU");
		assertEquals("中國石油化工", shown[6][1]);
		assertEquals("2.1萬", shown[6][2]);
		assertEquals("6.30", shown[6][3]);
		assertEquals("+0.16", shown[6][4]);
	}
}
