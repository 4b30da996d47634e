/*
 * Callbacks for directional touch moves, row touches and long touches at x, y.
 */
package selralor;

import android.view.View;

public interface IListListener {
    int MOVE_LEFT = 0, MOVE_RIGHT = 1, MOVE_DOWN = 2, MOVE_UP = 3;
    void onTouchMoved(int direction);
    void onListTouched(int row);
    void onLongTouched(View v, int x, int y);
}
