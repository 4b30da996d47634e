/*
 * Callback contract for a touchable list: row taps, long presses with row and column, and moves
 * given as MOVE_* directions.
 */
package monitor;

import android.view.View;

public interface IListListener {
	public static final int MOVE_LEFT = 0;
	public static final int MOVE_RIGHT = 1;
	public static final int MOVE_DOWN = 2;
	public static final int MOVE_UP = 3;
	public void onListTouched(int row);
	public void onLongTouched(android.view.View view, int row,
			int col);
	public void onTouchMoved(int dir) ;
}
