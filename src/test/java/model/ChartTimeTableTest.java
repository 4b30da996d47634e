package model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The session table asset timetable.conf as ChartTimeTable reads it for the server's symbol groups. */
@RunWith(RobolectricTestRunner.class)
public class ChartTimeTableTest {

	@Test
	public void sessionsOfTheHongKongGroups() {
		ChartTimeTable table = new ChartTimeTable();
		assertTrue(table.startParse(RuntimeEnvironment.getApplication()));

		// HK stocks (003): 09:30-12:00 and 13:00-16:00, the start not counted
		assertTrue(table.isSession("003", "5", "1000"));
		assertTrue(table.isSession("003", "5", "1600"));
		assertFalse(table.isSession("003", "5", "0930"));
		assertFalse(table.isSession("003", "5", "1230"));
		assertFalse(table.isSession("003", "5", "0000"));
		// a stock's bars on two dates are two session days
		assertFalse(table.isSameSessionDay("5", "003", "202403041500", "202403051000", 'D'));

		// HKFE futures (004) open at 09:15 and close at 16:30
		assertTrue(table.isSession("004", "HSIZ6", "0920"));
		assertTrue(table.isSession("004", "HKBZ6", "1630"));
		assertFalse(table.isSession("004", "HSIZ6", "1800"));

		// indices (001) and forex (002)
		assertTrue(table.isSession("001", "HSI", "1430"));
		assertTrue(table.isSession("002", "EUR", "2330"));
	}
}
