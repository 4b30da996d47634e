package news;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Turns pinch gestures on a view into zoom steps: spreading two fingers calls zoomOut, pinching
 * them together calls zoomIn. Each step needs the fingers' span to change by a tenth.
 */
public abstract class ZoomView<V extends View> {

	static final float ZOOM_STEP = 1.1f;

	protected V view;
	ScaleGestureDetector detector;
	/**
	 * Span change since the last step, as a factor.
	 */
	float scaled = 1;

	public ZoomView(V v) {
		view = v;
		detector = new ScaleGestureDetector(v.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector d) {
				scaled = 1;
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector d) {
				scaled *= d.getScaleFactor();
				if (scaled > ZOOM_STEP) {
					zoomOut();
					scaled = 1;
				} else if (scaled < 1 / ZOOM_STEP) {
					zoomIn();
					scaled = 1;
				}
				return true;
			}
		});
		v.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				detector.onTouchEvent(event);
				// Events outside a pinch still reach the view itself. The whole gesture is kept, so
				// the second finger of a pinch reaches the detector.
				if (!detector.isInProgress())
					v.onTouchEvent(event);
				return true;
			}
		});
	}

	protected abstract void zoomIn();

	protected abstract void zoomOut();
}
