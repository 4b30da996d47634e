package model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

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

	/** A bar past midnight is in the same session day as the evening bar before it, when the night range comes after the day ranges. */
	@Test
	public void nightRangeListedAfterTheDayRanges() throws Exception {
		ChartTimeTable table = new ChartTimeTable();
		Method read = ChartTimeTable.class.getDeclaredMethod("readFiles", InputStream.class);
		read.setAccessible(true);
		read.invoke(table, new ByteArrayInputStream("[Session Time]\r\n9=0915-1200,1300-1630,1715-0300\r\n".getBytes("US-ASCII")));
		assertTrue(table.isSameSessionDay("HSIZ6", "009", "202403042300", "202403050030", 'Q'));
	}
}
