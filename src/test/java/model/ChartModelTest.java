package model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import chart.TQDataPoint;

import data.IData;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import misc.TQMisc;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** History requests per span and the cache they keep. */
@RunWith(RobolectricTestRunner.class)
public class ChartModelTest {
	List<Object[]> requests = new ArrayList<Object[]>();
	ChartModel model;

	@Before
	public void setUp() {
		TQMisc.setTimeZone(8);
		IData data = (IData) Proxy.newProxyInstance(IData.class.getClassLoader(), new Class<?>[] { IData.class },
				(proxy, method, args) -> {
					if (method.getName().equals("registerHDData"))
						requests.add(args);
					if (method.getReturnType() == int.class)
						return -1;
					return method.getReturnType() == String.class ? "3" : null;
				});
		model = new ChartModel(data, RuntimeEnvironment.getApplication());
	}

	Object[] last() {
		return requests.get(requests.size() - 1);
	}

	/**
	 * No cache: n bars up to now (count form). Cached history: only the tail from its last bar to
	 * now (range form), merged into the same list.
	 */
	@Test
	public void dailyHistoryIsCachedAndOnlyTheTailIsAskedAgain() {
		model.requestData("5", 'D', 100);
		String now = ChartModel.norm2fmt(TQMisc.getHKTime(), 'D');
		assertArrayEquals(new Object[] { (int) 'D', model, "5", 'D', 100, now, "OHLCVT" }, last());

		// 2024-03-04 and 2024-03-05: 5.00/5.02/4.98/5.01 and 5.01/5.10/5.00/5.08
		model.onData('D', "RmCD** O1F42 H1F62 L1F22 C1F52 V3E80 T4E20 RmCE** O1F52 H1FE2 L1F42 C1FC2 V7D00 T9C40".getBytes());
		model.onDataFinish();
		ArrayList<TQDataPoint> bars = model.getSymSpanDatas("5|D");
		assertEquals(2, bars.size());
		assertEquals("202403050000", bars.get(1).getDateTime());
		assertEquals(5.10, bars.get(1).getHigh(), 1e-9);
		assertEquals(2000, bars.get(1).getVolume());

		model.requestData("5", 'D', 100);
		assertArrayEquals(new Object[] { (int) 'D', model, "5", 'D', "mCE****", now, "OHLCVT" }, last());
		model.onData('D', "RmCE** O1F52 H1FE2 L1F42 C1FD2 RmCF** O1FD2 H1FE2 L1FC2 C1FC2".getBytes());
		model.onDataFinish();
		bars = model.getSymSpanDatas("5|D");
		assertEquals(3, bars.size());
		assertEquals(5.09, bars.get(1).getClose(), 1e-9);
		assertEquals(2, requests.size());
	}

	/**
	 * 2, 3 and 4 hour spans ask for hourly bars (n x hours) and fold them into bars ending on a
	 * multiple of the hours; they are cached under their own letter, apart from 'H'.
	 */
	@Test
	public void multiHourSpansFoldHourlyBarsAndKeepTheirOwnCache() {
		model.requestData("5", 'J', 100);
		Object[] req = last();
		assertEquals((int) 'H', req[0]);
		assertEquals('H', req[3]);
		assertEquals(300, req[4]);

		// 10:00, 11:00, 12:00 -> the 12:00 bar; 13:00 -> the 15:00 bar
		model.onData('H', ("RmCEM* O1F42 H1F62 L1F22 C1F52 RmCEN* O1F52 H1FE2 L1F02 C1FC2 "
				+ "RmCEO* O1FC2 H1FD2 L1F92 C1FA2 RmCEP* O1FA2 H1FA2 L1F72 C1F82").getBytes());
		model.onDataFinish();
		ArrayList<TQDataPoint> bars = model.getSymSpanDatas("5|J");
		assertEquals(2, bars.size());
		TQDataPoint first = bars.get(0);
		assertEquals("202403051200", first.getDateTime());
		assertEquals(5.00, first.getOpen(), 1e-9);
		assertEquals(5.10, first.getHigh(), 1e-9);
		assertEquals(4.96, first.getLow(), 1e-9);
		assertEquals(5.06, first.getClose(), 1e-9);
		assertEquals("202403051500", bars.get(1).getDateTime());
		assertNull(model.getSymSpanDatas("5|H"));
		assertEquals('H', model.getSpanType());
	}

	/** A day with no history yet: the first two trades make the bar, opening and low at the first. */
	@Test
	public void liveTradesWithoutHistoryMakeTheDayBar() {
		model.requestData("5", 'D', 100);
		model.onDataFinish();
		model.onUpdateData("202403061000", 5.00, 1000, 5000, 'D');
		model.onUpdateData("202403061001", 5.10, 2000, 10100, 'D');
		TQDataPoint bar = model.getSymSpanDatas("5|D").get(0);
		assertEquals(5.00, bar.getOpen(), 1e-9);
		assertEquals(5.10, bar.getHigh(), 1e-9);
		assertEquals(5.00, bar.getLow(), 1e-9);
		assertEquals(5.10, bar.getClose(), 1e-9);
	}

	/** Hours of the last day of a year that round up to 24 make a bar at 00:00 of the next year. */
	@Test
	public void multiHourBarOnNewYearsEveEndsInTheNextYear() {
		model.requestData("5", 'J', 100);
		// 2024-12-31 20:00 -> the 21:00 bar; 22:00 and 23:00 -> the 00:00 bar of 2025-01-01
		model.onData('H', ("RmL_W* O1F42 H1F62 L1F22 C1F52 RmL_Y* O1F52 H1FE2 L1F02 C1FC2 "
				+ "RmL_Z* O1FC2 H1FD2 L1F92 C1FA2").getBytes());
		model.onDataFinish();
		ArrayList<TQDataPoint> bars = model.getSymSpanDatas("5|J");
		assertEquals(2, bars.size());
		assertEquals("202412312100", bars.get(0).getDateTime());
		assertEquals("202501010000", bars.get(1).getDateTime());
		assertEquals(5.10, bars.get(1).getHigh(), 1e-9);
		assertEquals(5.06, bars.get(1).getClose(), 1e-9);
	}

	/** Zooming in on fewer than five bars keeps a valid window over them. */
	@Test
	public void zoomInOnFewBarsKeepsThemInView() {
		model.requestData("5", 'D', 100);
		model.onData('D', "RmCD** O1F42 H1F62 L1F22 C1F52 RmCE** O1F52 H1FE2 L1F42 C1FC2".getBytes());
		model.onDataFinish();
		model.zoomIn();
		assertEquals(0, model.getSelLeft());
		assertEquals(1, model.getSelRight());
		assertArrayEquals(new double[] { 5.08, 5.01 }, model.getMHighLow(), 1e-9);
	}
}
