package model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.tq.R;
import com.tq.TQApp;

import data.IDUPListener;
import data.IData;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlertModelTest {

	/** Feeds one last price to the row's limit check; returns how many alert toasts it gave. */
	static int alerts(AlertModel model, int row, String last) {
		ShadowToast.reset();
		model.checkAlert(row, last);
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.shownToastCount();
	}

	static void alerted(Context c, String price, int limit, String value) {
		String toast = ShadowToast.getTextOfLatestToast();
		assertTrue(toast, toast.startsWith(c.getString(R.string.ALERT) + ":" + c.getString(R.string.CODE)));
		assertTrue(toast, toast.contains(c.getString(R.string.PRICE) + " " + price + ","));
		assertTrue(toast, toast.contains(c.getString(limit) + " " + value + ","));
	}

	/**
	 * The alert limit check on the rows saved by the alert screen (an empty limit keeps its row): the
	 * lower limit fires at or below it, the upper at or above it, an empty limit turns its side off,
	 * a missing or zero price never alerts, and with the pop-up toggle off no toast is shown.
	 */
	@Test
	public void limitsFireAtOrBeyondTheirSide() {
		Context c = RuntimeEnvironment.getApplication();
		c.getSharedPreferences("TQAndroid", 0).edit().putString("alert_syms", "5,700,11,")
				.putString("alert_lls", "60,,50,").putString("alert_uls", ",420,55,").commit();
		AlertModel model = new AlertModel(c, ((TQApp) c).getIData());

		assertEquals(1, alerts(model, 0, "60.00"));
		alerted(c, "60.00", R.string.ALERT_LL, "60");
		assertEquals(0, alerts(model, 0, "60.05"));
		assertEquals(0, alerts(model, 0, ""));
		assertEquals(0, alerts(model, 0, "0"));

		assertEquals(1, alerts(model, 1, "420"));
		alerted(c, "420", R.string.ALERT_UL, "420");
		assertEquals(0, alerts(model, 1, "419.8"));

		assertEquals(0, alerts(model, 2, "52"));
		assertEquals(1, alerts(model, 2, "49.9"));
		alerted(c, "49.9", R.string.ALERT_LL, "50");
		assertEquals(1, alerts(model, 2, "55.5"));
		alerted(c, "55.5", R.string.ALERT_UL, "55");

		c.getSharedPreferences("TQAndroid", 0).edit().putString("alert_istip", "0").commit();
		assertEquals(0, alerts(model, 0, "59"));
	}

	/** A last price pushed with a thousands separator is checked against the limits like any other. */
	@Test
	public void pushedPriceWithThousandsSeparatorAlerts() {
		Context c = RuntimeEnvironment.getApplication();
		c.getSharedPreferences("TQAndroid", 0).edit().putString("alert_syms", "5,")
				.putString("alert_lls", ",").putString("alert_uls", "1200,").commit();
		AlertModel model = new AlertModel(c, ((TQApp) c).getIData());
		IDUPListener row = (IDUPListener) ((List<?>) model.items).get(0);

		ShadowToast.reset();
		row.valueUpdated(0, 1, "1,234.5", false, "5", "133");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ShadowToast.shownToastCount());
		alerted(c, "1234.5", R.string.ALERT_UL, "1200");
	}

	/** A row whose code the user blanked stays blank: deleting a row above it registers nothing for it. */
	@Test
	public void clearedRowIsNotRegisteredAgainWhenRowsShift() {
		Context c = RuntimeEnvironment.getApplication();
		c.getSharedPreferences("TQAndroid", 0).edit().putString("alert_syms", "5,700,")
				.putString("alert_lls", ",").putString("alert_uls", ",").commit();
		final List<String> registered = new ArrayList<String>();
		IData idata = (IData) Proxy.newProxyInstance(IData.class.getClassLoader(), new Class<?>[] { IData.class },
				(proxy, method, a) -> {
					if (method.getName().equals("registerUnify"))
						registered.add(a[0] + " " + a[3]);
					return null;
				});
		AlertModel model = new AlertModel(c, idata);
		model.IOStarted();
		model.onSymbolSuccess(0, "5");
		model.onSymbolSuccess(1, "700");

		model.requestSym(1, "");
		registered.clear();
		model.requestAddDelSym(0, "", false, "", "");
		assertTrue(registered.toString(), registered.isEmpty());
	}
}
