package chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;

import com.tq.LoggedOnApp;
import com.tq.R;

import java.lang.reflect.Proxy;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import misc.LangSetDialog;
import misc.TQLogin;
import misc.TQMisc;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSurfaceView;

import server.QuoteServer;

/**
 * Through the app with the stand-in server: the chart opened from the main menu cell 7, and with
 * a symbol as "Go to Chart" opens it.
 * Robolectric's surface gives no canvas, so the surface here is a bitmap the test reads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TQChartTest.ShadowChartSurface.class)
public class TQChartTest {
	LoggedOnApp standIn;
	QuoteServer server;
	ActivityController<TQChart> controller;
	TQChart chart;

	/**
	 * A surface that draws into a bitmap. As the window does, it is made in the traversal that lays
	 * the view out, before anything draws.
	 */
	@Implements(SurfaceView.class)
	public static class ShadowChartSurface extends ShadowSurfaceView {
		final Holder holder = new Holder();

		@Implementation
		@Override
		protected SurfaceHolder getHolder() {
			return holder;
		}

		@Implementation
		@Override
		protected void onAttachedToWindow() {
			realView.getViewTreeObserver().addOnPreDrawListener(() -> {
				if (holder.screen == null && realView.getWidth() > 0) {
					holder.screen = Bitmap.createBitmap(realView.getWidth(), realView.getHeight(), Bitmap.Config.ARGB_8888);
					for (SurfaceHolder.Callback c : holder.getCallbacks())
						c.surfaceCreated(holder);
					holder.emitSurfaceChanged(PixelFormat.RGBA_8888, realView.getWidth(), realView.getHeight());
				}
				return true;
			});
		}
	}

	static class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
		Bitmap screen;

		@Override
		public Canvas lockCanvas() {
			return screen == null ? null : new Canvas(screen);
		}
	}

	@Before
	public void setUp() throws Exception {
		// Wednesday 6 March 2024, 11:00 in Hong Kong, from where the server's clock runs on
		Instant start = ZonedDateTime.of(2024, 3, 6, 11, 0, 0, 0, QuoteServer.HK).toInstant();
		standIn = new LoggedOnApp(Clock.offset(Clock.system(QuoteServer.HK), Duration.between(Instant.now(), start)));
		server = standIn.server;
		TQMisc.updateHKTime("20240306110000");
		TQChart.backgroundColor = Color.WHITE;
	}

	@After
	public void tearDown() throws Exception {
		close();
		standIn.close();
		TQMisc.setTimeZone(8);
	}

	void close() {
		if (controller != null) {
			ChartPanel panel = chart.findViewById(R.id.chartpanel);
			panel.surfaceDestroyed(panel.getHolder());
			controller.pause().stop().destroy();
			controller = null;
		}
	}

	/** Runs the main looper until done holds, and still holds after what it posted has run. */
	static void idleUntil(String what, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		for (int held = 0; held < 2; Thread.sleep(150)) {
			shadowOf(Looper.getMainLooper()).idle();
			held = done.getAsBoolean() ? held + 1 : 0;
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
		}
	}

	/**
	 * Logs on through the launcher (once) and opens the chart, its surface shown: from the main menu,
	 * or with a symbol as the other screens' "Go to Chart" does.
	 */
	void openChart(String symbol) throws Exception {
		if (standIn.menu == null)
			standIn.logOn();
		Intent intent = standIn.tap(7, TQChart.class);
		if (symbol != null)
			intent = new Intent(standIn.menu, TQChart.class).putExtra("symbol", symbol).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		controller = standIn.start(TQChart.class, intent);
		chart = controller.get();
		idleUntil("the surface", () -> screen() != null);
	}

	Bitmap screen() {
		return ((Holder) ((ChartPanel) chart.findViewById(R.id.chartpanel)).getHolder()).screen;
	}

	/** Pixels of colour c, or of c blended into the chart's background by anti-aliasing, inside r. */
	int pixels(Rectangle r, int c) {
		Bitmap b = screen();
		int bg = TQChart.backgroundColor, n = 0;
		int[] cc = { Color.red(c), Color.green(c), Color.blue(c) }, bb = { Color.red(bg), Color.green(bg), Color.blue(bg) };
		int k = 0;
		for (int i = 1; i < 3; i++)
			if (Math.abs(cc[i] - bb[i]) > Math.abs(cc[k] - bb[k]))
				k = i;
		int[] all = new int[b.getWidth() * b.getHeight()];
		b.getPixels(all, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		for (int y = Math.max(0, r.y); y < Math.min(b.getHeight(), r.y + r.height); y++)
			for (int x = Math.max(0, r.x); x < Math.min(b.getWidth(), r.x + r.width); x++) {
				int p = all[y * b.getWidth() + x];
				int[] pp = { Color.red(p), Color.green(p), Color.blue(p) };
				double t = cc[k] == bb[k] ? 1 : (pp[k] - bb[k]) / (double) (cc[k] - bb[k]);
				boolean near = t >= 0.5 && t <= 1.05;
				for (int i = 0; i < 3; i++)
					near &= Math.abs(pp[i] - (bb[i] + t * (cc[i] - bb[i]))) < 24;
				if (near)
					n++;
			}
		return n;
	}

	/** Waits until the chart has the data of the span and the surface shows colour c in r. */
	void waitDrawn(char span, Rectangle r, int c) throws InterruptedException {
		idleUntil("bars and colour " + Integer.toHexString(c), () -> chart.isDataFinishedTrans
				&& chart.getChartData().getDatas() != null
				&& chart.getChartData().getDatas() == chart.getChartData().getSymSpanDatas("5|" + span)
				&& pixels(r, c) > 20);
	}

	/** Picks an item in the dialog of a header button, after a user's pause (redraws within 500 ms of the last are dropped). */
	AlertDialog choose(View button, int item) throws InterruptedException {
		Thread.sleep(Math.max(0, chart.lastRefreshTime + 600 - System.currentTimeMillis()));
		button.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.getListView() != null ? dialog.getListView() : (ListView) shadowOf(dialog).getView();
		list.performItemClick(null, item, item);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	/** An item of the chart's menu button. */
	void menu(int item) {
		chart.findViewById(R.id.menu).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A one-finger drag over the chart from (x0, y0) to (x1, y1). */
	void touch(int x0, int y0, int x1, int y1) {
		View panel = chart.findViewById(R.id.chartpanel);
		long t = SystemClock.uptimeMillis();
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x1, y1, 0));
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	String text(int id) {
		return ((TextView) chart.findViewById(id)).getText().toString();
	}

	@Test
	public void chartOfFiveWithSpansStudiesAndALiveTrade() throws Exception {
		openChart(null);
		EditText sym = chart.findViewById(R.id.chart_sym);
		sym.setText("5");
		sym.onEditorAction(EditorInfo.IME_ACTION_DONE);
		choose(chart.findViewById(R.id.chart_line_type), 2); // Candle
		Rectangle main = chart.getMainChart().getBounds();
		waitDrawn('D', main, DataMain.candleParamColors[0]);
		assertTrue(pixels(main, DataMain.candleParamColors[1]) > 20);
		ArrayList<TQDataPoint> days = chart.getChartData().getDatas();
		assertEquals(100, days.size());
		assertEquals("202403060000", days.get(99).getDateTime());
		assertEquals("HSBC Holdings", text(R.id.name));
		assertEquals("2024/03/06,", text(R.id.date));
		assertFalse(text(R.id.bid).isEmpty());
		assertFalse(text(R.id.ask).isEmpty());
		assertEquals(days.get(99).getClose(), Double.parseDouble(text(R.id.close)), 1e-9);
		double dayScale = chart.getMainXAxis().getXScale();

		// W: fewer, wider bars; then back to D
		choose(chart.findViewById(R.id.chart_span), 11);
		waitDrawn('W', main, DataMain.candleParamColors[0]);
		assertTrue(chart.getChartData().getDatas().size() < 40);
		assertTrue(chart.getMainXAxis().getXScale() > dayScale);
		choose(chart.findViewById(R.id.chart_span), 10);
		waitDrawn('D', main, DataMain.candleParamColors[0]);

		// SMA over the price (its 20-bar line is orange), RSI in the lower panel
		assertEquals(0, pixels(main, DataMain.smaParamColors[2]));
		choose(chart.findViewById(R.id.chart_main_study), 0);
		waitDrawn('D', main, DataMain.smaParamColors[2]);
		Rectangle sub = chart.getSubChart().getBounds();
		assertEquals(0, pixels(sub, DataStudy.rsiParamColors[0]));
		choose(chart.findViewById(R.id.chart_sub_study), 3);
		waitDrawn('D', sub, DataStudy.rsiParamColors[0]);

		// a trade on the server moves the last bar
		TQDataPoint last = chart.getChartData().getDatas().get(99);
		double price = last.getHigh() + 0.5;
		server.trade("5", price, 4000);
		idleUntil("the trade in the last bar", () -> text(R.id.close).equals(String.valueOf(price)));
		last = chart.getChartData().getDatas().get(99);
		assertEquals(price, last.getHigh(), 1e-9);
		assertEquals(price, last.getClose(), 1e-9);

		// Font + from the menu; a drag to the right pans back in time, one downwards zooms out;
		// the cross-hair shows the values of the bar under it
		float nameSize = ((TextView) chart.findViewById(R.id.name)).getTextSize();
		int axisHeight = ChartPanel.XAXIS_H;
		menu(6);
		assertTrue(((TextView) chart.findViewById(R.id.name)).getTextSize() > nameSize);
		// Font - takes the text and the time axis back
		menu(7);
		assertEquals(nameSize, ((TextView) chart.findViewById(R.id.name)).getTextSize(), 0);
		assertEquals(axisHeight, ChartPanel.XAXIS_H);
		menu(6);
		int left = chart.getChartData().getSelLeft();
		touch(200, 100, 300, 100);
		assertTrue(chart.getChartData().getSelLeft() < left);
		left = chart.getChartData().getSelLeft();
		touch(200, 100, 200, 160);
		assertTrue(chart.getChartData().getSelLeft() < left);
		menu(5);
		TQDataPoint under = chart.getChartData().getDatas().get(chart.selectPointId);
		assertTrue(chart.selectPointId < 99);
		assertEquals(chart.getFormatedDateFrom(under.getDateTime()) + ",", text(R.id.date));
		assertEquals(under.getClose(), Double.parseDouble(text(R.id.close)), 1e-9);

		// every span asks for its history; the tick spans R and T turn Bar and Candle off
		for (int n : new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 12 }) {
			choose(chart.findViewById(R.id.chart_span), n);
			waitDrawn(TQChart.spanTypes[n], main, DataMain.lineParamColors[0]);
			assertTrue(chart.getChartData().getDatas().size() > 1);
			if (n == 0) {
				assertEquals("Line", chart.getLineType());
				chart.findViewById(R.id.chart_line_type).performClick();
				AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
				ListView list = (ListView) shadowOf(types).getView();
				assertTrue(list.getAdapter().isEnabled(0));
				assertFalse(list.getAdapter().isEnabled(1) || list.getAdapter().isEnabled(2));
				types.dismiss();
			}
		}
	}

	/**
	 * Go to Chart with a symbol; a colour changed in the settings shows after OK and again after a
	 * restart from the menu, with the tick count and line width.
	 */
	@Test
	public void settingsShowAfterOkAndAfterRestart() throws Exception {
		openChart("5");
		Rectangle main = chart.getMainChart().getBounds();
		waitDrawn('D', main, Color.WHITE);

		chart.findViewById(R.id.chart_set_bt).performClick();
		Dialog settings = ShadowDialog.getLatestDialog();
		settings.findViewById(R.id.normal_back_bt).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		View ring = picker.findViewById(R.id.pickerView);
		long t = SystemClock.uptimeMillis();
		ring.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 180, 0)); // below the centre
		ring.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 180, 0));
		int picked = ((ColorDrawable) picker.findViewById(R.id.current_color).getBackground()).getColor();
		assertEquals(0xFF, Color.alpha(picked));
		assertTrue(Color.red(picked) > 100 && Color.green(picked) < 30 && Color.blue(picked) > 200); // a quarter round: violet
		picker.findViewById(R.id.color_ok).performClick();
		((EditText) settings.findViewById(R.id.normal_tick_txt)).setText("120");
		((android.widget.Spinner) settings.findViewById(R.id.line_width)).setSelection(2);
		settings.findViewById(R.id.okButton).performClick();
		waitDrawn('D', main, picked);
		assertEquals(picked, ((ColorDrawable) chart.findViewById(R.id.titleLinear1).getBackground()).getColor());
		assertEquals(120, TQChart.MAX_TICKS);

		// a new start of the app: the statics as a new process has them
		close();
		TQChart.backgroundColor = Color.WHITE;
		TQChart.MAX_TICKS = 100;
		TQChart.LINE_WIDTH_INDEX = 0;
		openChart(null);
		idleUntil("the saved background", () -> pixels(main, picked) > 1000);
		assertEquals(picked, ((ColorDrawable) chart.findViewById(R.id.titleLinear1).getBackground()).getColor());
		assertEquals(120, TQChart.MAX_TICKS);
		assertEquals(2, TQChart.LINE_WIDTH_INDEX);
	}

	/**
	 * Opened before the logon, with a saved code the server doesn't know: the menu's Login opens the
	 * login screen, and once the app is logged on the code is asked for and shown as not found.
	 */
	@Test
	public void openedBeforeLogonOffersLoginAndAsksForItsCodeOnceLoggedOn() throws Exception {
		standIn.savePrefs("1001", true);
		standIn.context.getSharedPreferences("TQAndroid", 0).edit().putString("chart_symbol", "QZQ").commit();
		controller = standIn.start(TQChart.class, new Intent(standIn.context, TQChart.class));
		chart = controller.get();
		chart.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, null);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(8));
		assertEquals(TQLogin.class.getName(), shadowOf(chart).getNextStartedActivity().getComponent().getClassName());

		standIn.logOn();
		idleUntil("QZQ not found", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().startsWith("QZQ "));
	}

	/**
	 * A live redraw of a chart of two candles draws the latest one again in its cleared column and
	 * leaves the paint and the canvas as they were.
	 */
	@Test
	public void liveRedrawOfTwoCandlesDrawsTheLatest() {
		IUIChart ui = (IUIChart) Proxy.newProxyInstance(IUIChart.class.getClassLoader(), new Class<?>[] { IUIChart.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getBounds":
					case "getChartBounds":
						return new Rectangle(0, 0, 100, 100);
					case "getLineType":
						return "Candle";
					case "getXScale":
						return 40.0;
					case "getYScale":
						return 10.0;
					case "getBaseLine":
						return 100;
					default:
						return method.getReturnType() == double.class ? 0.0 : method.getReturnType() == int.class ? 0 : null;
					}
				});
		TQUICurve curve = new TQUICurve(ui, 0);
		ArrayList<TQUIPoint> candles = new ArrayList<TQUIPoint>();
		for (int i = 0; i < 2; i++) {
			TQUIPoint candle = new TQUIPoint(ui, new TQDataPoint("2024030" + (4 + i) + "0000", 5, 8, 2, 7, 0, 0, 'D'));
			candle.setIndex(i);
			candle.computeUI();
			candles.add(candle);
		}
		curve.curves.add(candles);
		Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		Paint p = new Paint();
		p.setColor(Color.GRAY);
		curve.drawCurve("", c, p, false);
		assertEquals(Color.GRAY, p.getColor());
		assertEquals(1, c.getSaveCount());
		int drawn = 0;
		for (int y = 0; y < 100; y++)
			for (int x = 41; x < 100; x++)
				if (Color.alpha(b.getPixel(x, y)) > 0)
					drawn++;
		assertTrue(drawn > 20);
	}

	/** Time zone 0 set from the main menu moves the hourly bars of the chart loaded before. */
	@Test
	public void timeZoneSetFromTheMenuMovesTheBarsOfALoadedChart() throws Exception {
		openChart("5");
		Rectangle main = chart.getMainChart().getBounds();
		choose(chart.findViewById(R.id.chart_span), 6); // 1 hour
		waitDrawn('H', main, Color.WHITE);
		ArrayList<TQDataPoint> hours = chart.getChartData().getDatas();
		assertEquals("202403061100", hours.get(hours.size() - 1).getDateTime());
		close();
		Intent set = standIn.tap(14, LangSetDialog.class);
		LangSetDialog dialog = standIn.start(LangSetDialog.class, set).get();
		((RadioButton) dialog.findViewById(R.id.p0)).performClick();
		dialog.findViewById(R.id.okButton).performClick();
		shadowOf(standIn.menu).receiveResult(set, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		openChart(null);
		waitDrawn('H', main, Color.WHITE);
		hours = chart.getChartData().getDatas();
		assertEquals("202403060300", hours.get(hours.size() - 1).getDateTime());
	}
}
