package com.tq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app under Robolectric (its host here) from the launcher intent, TQApp from the
 * manifest and then TQAndroid, with -Dhost, -Dport and -Did put into the "TQAndroid" preferences the
 * way the login screen stores them. It lets the app run for -Dseconds (default 8), writes what it
 * shows to target/screen.png and prints the preferences' host1-host3 (an id of 30000-30399 takes them
 * from HostMap.txt). Not a test: surefire's default includes leave it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		SharedPreferences.Editor editor = context.getSharedPreferences("TQAndroid", 0).edit();
		if (System.getProperty("host") != null) {
			editor.putString("host1", System.getProperty("host"));
			editor.putString("host2", "");
			editor.putInt("host_port", Integer.parseInt(System.getProperty("port", "4200")));
		}
		if (System.getProperty("id") != null) {
			editor.putString("id", System.getProperty("id"));
			editor.putBoolean("auto_login", true);
		}
		editor.commit();

		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity activity = Robolectric.buildActivity(TQAndroid.class, launcher).setup().get();
		long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("seconds", "8"));
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		screenshot(activity, new File("target/screen.png"));
		SharedPreferences prefs = context.getSharedPreferences("TQAndroid", 0);
		System.out.println("hosts: " + prefs.getString("host1", "") + " | " + prefs.getString("host2", "") + " | " + prefs.getString("host3", ""));
	}

	/** Draws the activity's window, and any dialog over it, into a PNG. */
	static void screenshot(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View d = dialog.getWindow().getDecorView();
			canvas.save();
			canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
			d.draw(canvas);
			canvas.restore();
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
