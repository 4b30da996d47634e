/*
 * Checks that the package's launcher intent resolves to TQAndroid and that, on first start, the
 * activity shows its 16-cell menu grid and a tip dialog asking for an id. The grid labels are
 * compared against string resources looked up by name, so renaming a resource or reordering the
 * cells breaks the test.
 */
package com.tq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TQAndroidTest {

	/** The launcher intent starts TQAndroid with its 16 cells; with no id saved it asks to set one (dialog 7). */
	@Test
	public void launcherShowsMenuAndSetIdTip() {
		Context context = RuntimeEnvironment.getApplication();
		// Robolectric instantiates the application class named in the manifest, so this checks
		// that the manifest declares TQApp.
		assertTrue(context instanceof TQApp);
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(TQAndroid.class.getName(), launcher.getComponent().getClassName());

		TQAndroid activity = Robolectric.buildActivity(TQAndroid.class, launcher).setup().get();
		// Runs work posted to the main looper, such as committing the dialog fragment, before any
		// view or fragment is checked.
		shadowOf(Looper.getMainLooper()).idle();

		ListAdapter cells = ((GridView) activity.findViewById(R.id.myGridView)).getAdapter();
		assertEquals(16, cells.getCount());
		String[] labels = { "HKSTOCK", "MENU_RANK", "FUTURE", "FOREX", "MENU_INDEX", "MENU_MONITOR", "PORT", "CHART",
				"NEWS", "OPTION", "QUOTE", "ALERT", "SEARCH_SEARCH", "LOGIN", "SET", "ABOUT" };
		for (int i = 0; i < 16; i++) {
			// The labels are resource names in grid order; cell i passes only when its "ItemText"
			// entry equals the string resource of that name.
			int id = context.getResources().getIdentifier(labels[i], "string", "com.tq");
			assertEquals(context.getString(id), ((Map<?, ?>) cells.getItem(i)).get("ItemText"));
		}

		// A missing fragment yields null here and fails the next assertion.
		DialogFragment tip = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialogIdNotSet");
		assertNotNull(tip);
		TextView content = tip.getView().findViewById(R.id.tv_dialogContent);
		assertEquals(context.getString(R.string.TIP_SETTING), content.getText().toString());
	}
}
