/*
 * Holds a text view's size in scaled pixels and moves it by a fixed step in either direction,
 * clamped to 10 through 100.
 */
package news;

import android.widget.TextView;

/**
 * ZoomTextView - a widget for enabling on screen zoom
 * 
 */
public class ZoomTextView extends ZoomView<TextView> {

	public final static float MAX_TEXT_SIZE = 100;
	public final static float MIN_TEXT_SIZE = 10;
	float scale;
	float textSize;
	
	public 
	ZoomTextView(TextView v, float s) {
		super(v);
		scale = s;
		// Converts the view's pixel size to scaled pixels to match setTextSize(float).
		textSize = v.getTextSize() / v.getResources().getDisplayMetrics().scaledDensity;
	}

	protected void
	zoomOut() {
		textSize += scale;
		// At 98 with a step of 5, the size would reach 103 and is held at 100.
		if(textSize > MAX_TEXT_SIZE) {
			textSize = MAX_TEXT_SIZE;
		} 
		view.setTextSize(textSize);
	}
	
	protected void 
	zoomIn() {
		textSize -= scale;
		if(textSize < MIN_TEXT_SIZE) {
			textSize = MIN_TEXT_SIZE;
		}
		view.setTextSize(textSize);
	}
}
