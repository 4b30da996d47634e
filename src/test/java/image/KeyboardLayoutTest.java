package image;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The soft-keyboard states KeyboardLayout reports from its size changes (-3 shown, -2 hidden). */
@RunWith(RobolectricTestRunner.class)
public class KeyboardLayoutTest {

	@Test
	public void reportsShowAndHideFromHeightChanges() {
		KeyboardLayout layout = new KeyboardLayout(RuntimeEnvironment.getApplication());
		List<Integer> states = new ArrayList<>();
		layout.setOnkbdStateListener(states::add);

		layout.layout(0, 0, 480, 800); // first layout: nothing to compare with
		layout.layout(0, 0, 480, 760); // a small change is no keyboard
		layout.layout(0, 0, 480, 400); // shrinks by more than a quarter: shown
		layout.layout(0, 0, 480, 380); // still shown: not reported again
		layout.layout(0, 0, 480, 800); // grows back: hidden
		layout.layout(0, 0, 800, 300); // rotation (new width) is ignored
		assertEquals(List.of(-3, -2), states);
	}
}
