package model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import misc.TQMisc;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The symbol search rules, over the bundled tqsymbols.menu and tqsymbols.<market> files. */
@RunWith(RobolectricTestRunner.class)
public class SearchModelTest {
	SearchModel model;

	@Before
	public void setUp() {
		TQMisc.LOCALE = "en";
		model = new SearchModel(RuntimeEnvironment.getApplication());
		assertTrue(model.startParse());
		assertEquals(Arrays.asList("HKSE", "HKFE", "INDICES", "FOREX"), model.getMarkets());
	}

	static List<String> codes(List<CellData> cells) {
		List<String> codes = new ArrayList<String>();
		for (CellData c : cells)
			codes.add(c.getCode());
		return codes;
	}

	@Test
	public void codeOrNamePartMatchesGroupedByMarket() {
		// a part of the code, HK codes in number order ("11" after "1", "941" before "2318"), then the other markets
		assertEquals(Arrays.asList("1", "11", "941", "2318", "13001", "13002", "13003", "17001", "17002", "17003"),
				codes(model.getStocks("1")).subList(0, 10));
		assertEquals(Arrays.asList("FTSE", "NDXI", "SZI9901"), codes(model.getStocks("1")).subList(10, 13));
		// a part of the name in any case, grouped by market in the menu's order
		assertEquals(Arrays.asList("11", "HSI"), codes(model.getStocks("HANG seng")));
		// a code that also matches by name is listed once
		assertEquals(Arrays.asList("EUR"), codes(model.getStocks("eur")));
		// names in the chosen language: Big5 names under zh_TW
		TQMisc.LOCALE = "zh_TW";
		assertEquals(Arrays.asList("5", "13001", "13002", "13003"), codes(model.getStocks("匯豐")).subList(0, 4));
		assertEquals("匯豐控股", model.getStocks("匯豐").get(0).getCurrentName());
	}

	@Test
	public void noMatchOrBlankGivesNull() {
		assertNull(model.getStocks("zzzz"));
		assertNull(model.getStocks("  "));
	}

	@Test
	public void boardsGiveTheirFullPage() {
		assertEquals("hkexs.fpg", model.getFullPage(0, "5"));
		assertEquals("hkexw.fpg", model.getFullPage(0, "13001"));
		assertEquals("", model.getFullPage(2, "HSI"));
	}
}
