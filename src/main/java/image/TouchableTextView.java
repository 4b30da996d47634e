/*
 * A list-cell text view that turns touches into listener callbacks through a GestureDetector. Each
 * down records its start point and clears moved, and scroll steps past about 5 dp report a
 * direction code to the IListListener. A long press reports this view with its row and column, and
 * a single tap reports the row. The listener, position and column should be set before touches
 * arrive, because the tap and long-press handlers use them directly.
 */
package image;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatTextView;

import misc.TQMisc;

import monitor.IListListener;

public class TouchableTextView extends AppCompatTextView {

	IListListener parent;
	int position = 0;
	int colIndex = 0;
    boolean moved = false;
    int mLastMotionX, mLastMotionY;
    int mGestureThreshold;
    int width;
	float density = 0.0f;

	public TouchableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		density = getContext().getResources().getDisplayMetrics().density;
		width = getContext().getResources().getDisplayMetrics().widthPixels;

		// Writes the shared static hold distance in TQMisc on every construction: 5 plus twice the
		// saved "sensadj_monitor" value, so a saved 2 gives 9.
		TQMisc.curr_hold_dip = 5+getContext().getSharedPreferences("TQAndroid",0).getInt("sensadj_monitor",0)*2;

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int width_ = metrics.widthPixels;
		int height_ = metrics.heightPixels;
		// Either screen dimension being 854 pixels, in any orientation, raises the text to 18 sp.
		if (width_==854||height_==854)
			setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
	}
	
	public void setIListListener(IListListener parent) {
		this.parent = parent;
	}
	
	public void setPosition(int position) {
		this.position = position;
	}
	
	public void setColIndex(int index) {
		colIndex = index;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			// Any exception from the detector is swallowed, and the event still counts as
			// consumed.
			return gestureDetector.onTouchEvent(event);
		} catch (Exception e) {
			System.out.println("Exception onTouchEvent");
		}
		return true;
	}

	final GestureDetector gestureDetector = new GestureDetector(
			new GestureDetector.SimpleOnGestureListener() {

				@Override
				public boolean onDoubleTap(MotionEvent event) {
					try {
						return super.onDoubleTap(event);
					} catch (Exception e) {
						System.out.println("Exception at onDoubleTap ");
					}
					return true;
				}

				@Override
				public boolean onDoubleTapEvent(MotionEvent event) {
					try {
						return super.onDoubleTapEvent(event);
					} catch (Exception e) {
						System.out.println("Exception onDoubleTapEvent ");
					}
					return true;
				}

				@Override
				public boolean onDown(MotionEvent event) {
					System.out.println("*********onDown*******");

					int x = (int) event.getX();
					int y = (int) event.getY();
					// Returning true from here lets the view consume the down event, so the move
					// and up events of the same gesture keep reaching the detector.
					mLastMotionX = x;
					mLastMotionY = y;
					moved = false;
					return true;
				}

				@Override
				public boolean onFling(MotionEvent event1, MotionEvent event2,
						float velocityX, float velocityY) {
					try {
						return super.onFling(event1, event2, velocityX,
								velocityY);
					} catch (Exception e) {
						System.out.println("Exception at onFling "
								+ velocityX + " " + velocityY);
					}
					return true;
				}

				@Override
				public void onLongPress(MotionEvent event) {
					// in finger action long off
					try {
						
						// Long press passes this view, row position and column index, while single
						// tap passes only the row.
						parent.onLongTouched(TouchableTextView.this,position,colIndex);
						
						System.out
								.println("onLongPress finger action.....................");
						super.onLongPress(event);
					} catch (Exception e) {
						System.out.println("Exception onLongPress");
					}
				}

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
					// in finger action on
					System.out.println("*********onScroll*******" + distanceX + "*******" + distanceY);
					int motionStartX = (int) distanceX;
					int motionStartY = (int) distanceY;
					// Threshold is 5 dp rounded to pixels, so a density of 2.0 gives 10 px. The
					// distances are per scroll step (previous minus current), not accumulated, so
					// a slow drag may never cross the threshold.
					mGestureThreshold = (int) (density * 5 + 0.5f);

					// report the scroll direction to the listener once it passes the threshold
					if (parent == null) {
                    } else {
                        // Horizontal wins when both axes pass. A positive distanceX means the
                        // finger moved left (code 1), and a negative one means right (code 0); Y
                        // gives 3 for up and 2 for down. For example, distanceX 12 and distanceY
                        // -15 against a threshold of 10 report 1.
                        if (motionStartX >= mGestureThreshold) {
                            parent.onTouchMoved(1);
                            moved = true;
                        } else if (motionStartX <= -mGestureThreshold) {
							parent.onTouchMoved(0);
                            moved = true;
                        } else if (motionStartY >= mGestureThreshold) {
							parent.onTouchMoved(3);
                            moved = true;
                        } else if (motionStartY <= -mGestureThreshold) {
							parent.onTouchMoved(2);
                            moved = true;
                        }
                    }

					System.out
							.println("move finger action.....................");
					return super.onScroll(e1, e2, distanceX, distanceY);
				}

				@Override
				public void onShowPress(MotionEvent event) {
					super.onShowPress(event);
				}

				@Override
				public boolean onSingleTapConfirmed(MotionEvent e) {
					System.out.println("*********onSingleTapConfirmed*******");
					return super.onSingleTapConfirmed(e);
				}

				@Override
				public boolean onSingleTapUp(MotionEvent event) {
					{
						// in finger action off
						
							parent.onListTouched(position);
						
					}
					// The listener has already been notified before this call, whatever the
					// superclass returns.
					return super.onSingleTapUp(event);
				}
			});
}
