package image;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Root layout that tells its listener when the soft keyboard shows (-3) or hides (-2). It needs
 * windowSoftInputMode adjustResize: the keyboard then shrinks this view, and hiding it grows the
 * view back. Only a change of height by more than a quarter at an unchanged width counts, so
 * smaller changes and rotations are ignored. Only changes of state are reported.
 */
public class KeyboardLayout extends RelativeLayout {

	private static final int KEYBOARD_STATE_HIDE = -2;
	private static final int KEYBOARD_STATE_SHOW = -3;

	private onKybdsChangeListener listener;
	/**
	 * Last reported state; -1 until the first change is seen.
	 */
	private int keyboardState = -1;

	public KeyboardLayout(Context context) {
		super(context);
	}

	public KeyboardLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KeyboardLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnkbdStateListener(onKybdsChangeListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The first layout (old size 0) and a new width have nothing to compare with.
		if (oldw == 0 || oldh == 0 || w != oldw)
			return;
		int state = keyboardState;
		if (oldh - h > oldh / 4)
			state = KEYBOARD_STATE_SHOW;
		else if (h - oldh > h / 4)
			state = KEYBOARD_STATE_HIDE;
		if (state != keyboardState) {
			keyboardState = state;
			if (listener != null)
				listener.onKeyBoardStateChange(state);
		}
	}

	public interface onKybdsChangeListener {
		void onKeyBoardStateChange(int state);
	}
}
