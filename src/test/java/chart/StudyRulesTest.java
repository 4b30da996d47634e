package chart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.lang.reflect.Proxy;
import java.util.ArrayList;

import model.ChartModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The study computations the chart draws, against values worked by hand. */
@RunWith(RobolectricTestRunner.class)
public class StudyRulesTest {
	Context context;
	ArrayList<TQDataPoint> bars = new ArrayList<TQDataPoint>();
	IChartPane pane;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences("TQAndroid", 0).edit().clear().commit();
		final ChartModel model = new ChartModel(null, context) {
			@Override
			public ArrayList<TQDataPoint> getDatas() {
				return bars;
			}
		};
		pane = (IChartPane) Proxy.newProxyInstance(IChartPane.class.getClassLoader(),
				new Class<?>[] { IChartPane.class },
				(proxy, method, args) -> method.getName().equals("getChartData") ? model : null);
	}

	void closes(double... values) {
		bars.clear();
		for (int i = 0; i < values.length; i++) {
			TQDataPoint p = new TQDataPoint("202403" + (10 + i), values[i], values[i], values[i], values[i], 0, 0, 'D');
			p.setID(i);
			bars.add(p);
		}
	}

	/** SMA keeps one point per bar, the first n-1 not worked; EMA starts at the first close with 2/(n+1). */
	@Test
	public void movingAverages() {
		DataMain main = new DataMain(pane, context);
		closes(1, 2, 3, 4);
		ArrayList<TQDataPoint> sma = main.computeSMA(bars, 3);
		assertEquals(4, sma.size());
		assertFalse(sma.get(0).getIsWorked());
		assertFalse(sma.get(1).getIsWorked());
		assertEquals(2.0, sma.get(2).getClose(), 1e-9);
		assertEquals(3.0, sma.get(3).getClose(), 1e-9);
		assertEquals(3, sma.get(3).getID());

		closes(10, 13, 7);
		ArrayList<TQDataPoint> ema = main.computeEMA(bars, 5);
		assertEquals(10.0, ema.get(0).getClose(), 1e-9);
		assertEquals(11.0, ema.get(1).getClose(), 1e-9); // 13/3 + 10*2/3
		assertEquals(29.0 / 3, ema.get(2).getClose(), 1e-9); // 7/3 + 11*2/3

		// The periods come from the saved settings: SMA_Param_0 = 2 gives a first line of 2-bar means.
		context.getSharedPreferences("TQAndroid", 0).edit().putInt("SMA_Param_0", 2).commit();
		main = new DataMain(pane, context);
		ArrayList<String> studies = new ArrayList<String>();
		studies.add("SMA");
		main.computeStudies(studies);
		ArrayList<TQDataPoint> line = main.getStudyPoints("SMA").get(0);
		assertEquals(11.5, line.get(1).getClose(), 1e-9);
		assertEquals(10.0, line.get(2).getClose(), 1e-9);
	}

	/**
	 * RSI (default period 6): the first value at index 5 from the summed gains and losses, then
	 * Wilder smoothing. Changes +1 -0.5 +1 +0.5 -1 give 100 - 100/(1 + 2.5/1.5) = 62.5; then +1
	 * gives gain 18.5/36, loss 7.5/36 -> 71.15; then -0.5 gives 92.5/216 and 55.5/216 -> 62.5.
	 */
	@Test
	public void rsi() {
		DataStudy study = new DataStudy(pane, context);
		closes(10, 11, 10.5, 11.5, 12, 11, 12, 11.5);
		study.computeStudy("RSI");
		ArrayList<ArrayList<TQDataPoint>> lines = study.getStudyPoints("RSI");
		assertEquals(1, lines.size()); // period 14 needs more than 8 bars
		ArrayList<TQDataPoint> rsi = lines.get(0);
		assertEquals(8, rsi.size());
		for (int i = 1; i < 5; i++)
			assertFalse(rsi.get(i).getIsWorked());
		assertTrue(rsi.get(5).getIsWorked());
		assertEquals(62.5, rsi.get(5).getClose(), 1e-9);
		assertEquals(100 - 750.0 / 26, rsi.get(6).getClose(), 1e-9);
		assertEquals(62.5, rsi.get(7).getClose(), 1e-9);
	}

	/**
	 * Main studies while a new symbol's bars have not come yet (SAR, then SMA) and before the pivotal
	 * history has (PIVOTAL): SMA drops the last symbol's lines, and PIVOTAL adds nothing to the range.
	 */
	@Test
	public void mainStudiesBeforeTheirDataHasCome() {
		DataMain main = new DataMain(pane, context);
		ArrayList<String> studies = new ArrayList<String>();
		studies.add("SAR");
		studies.add("SMA");
		closes(1, 2, 3, 4);
		main.computeStudies(studies);
		assertFalse(main.getStudyPoints("SMA").isEmpty());
		double[] range = main.getMHighLow(studies);
		studies.add("PIVOTAL");
		assertArrayEquals(range, main.getMHighLow(studies), 0);

		bars.clear();
		main.computeStudies(studies);
		assertTrue(main.getStudyPoints("SMA").isEmpty());
	}
}
