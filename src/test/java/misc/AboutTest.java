/*
 * Drives the About screen from the main menu's grid and checks each text field it fills, then
 * checks that its confirm button closes it. The id is stored in the "TQAndroid" preferences before
 * the menu starts, so the About screen has an id to show.
 */
package misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.tq.R;
import com.tq.TQAndroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ABOUT on the main menu shows the id digits, version 3.5.7, build, density and copyright. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	/**
	 * Reads the current text of a TextView by id; every field check below goes through it.
	 */
	static String text(About about, int id) {
		return ((TextView) about.findViewById(id)).getText().toString();
	}

	@Test
	public void aboutShowsVersionAndIdAndConfirmCloses() {
		// commit writes synchronously, so the id is stored before the menu is created.
		RuntimeEnvironment.getApplication().getSharedPreferences("TQAndroid", 0).edit()
				.putString("id", "30123ab9").commit();
		TQAndroid menu = LangSetDialogTest.start().get();
		((GridView) menu.findViewById(R.id.myGridView)).performItemClick(null, 15, 15);
		// Grid cell 15 must start About; its recorded intent is reused to build the screen, as the
		// menu would have started it.
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(About.class.getName(), intent.getComponent().getClassName());

		About about = Robolectric.buildActivity(About.class, intent).setup().get();
		assertEquals(about.getString(R.string.ABOUT), about.getTitle().toString());
		assertEquals("TQ Android 3.5.7", text(about, R.id.version));
		assertEquals("Build20240311", text(about, R.id.Build));
		// From the stored "30123ab9", only "30123" is expected after "ID:".
		assertEquals("ID:30123", text(about, R.id.userid));
		// Built from the running display metrics, so the check holds for any screen qualifiers.
		assertEquals("density:" + about.getResources().getDisplayMetrics().density, text(about, R.id.density));
		// The end year is raised to the current year, never lowered.
		String year = TQMisc.getHKTime().substring(0, 4);
		// compareTo orders four-digit year strings as numbers, so "2026" gives "2010-2026" while
		// "2024" still gives "2010-2025".
		assertEquals("Copyright 2010-" + (year.compareTo("2025") > 0 ? year : "2025"), text(about, R.id.copyright));

		about.findViewById(R.id.confirm).performClick();
		assertTrue(about.isFinishing());
	}
}
