/*
 * Checks the main menu's exit prompt under Robolectric, with no server started. back() presses
 * Back and returns the SURE_EXIT dialog, and the single test answers that prompt twice on the same
 * menu. Cancel must close the dialog, leave the activity running and leave the process alive; OK
 * must finish the activity and record a kill of this process's own pid.
 */
package com.tq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

/** Back on the main menu asks SURE_EXIT; Cancel stays, OK finishes and kills the own process. */
@RunWith(RobolectricTestRunner.class)
public class TQAndroidExitTest {

	/**
	 * Only a key-down is sent; the looper is then drained so that whatever the key handling posted
	 * runs before the newest AlertDialog is read and checked to be showing SURE_EXIT.
	 */
	static AlertDialog back(TQAndroid menu) {
		menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(menu.getString(R.string.SURE_EXIT), shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	@Test
	public void backAsksSureExitCancelStaysOkEnds() {
		android.content.Context context = RuntimeEnvironment.getApplication();
		TQAndroid menu = Robolectric.buildActivity(TQAndroid.class,
				context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog ask = back(menu);
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ask.isShowing());
		assertFalse(menu.isFinishing());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));

		AlertDialog again = back(menu);
		// A second Back builds a fresh dialog rather than showing the cancelled one again.
		assertNotSame(ask, again);
		again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(menu.isFinishing());
		// ShadowProcess only records the kill, so the test JVM goes on running.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
