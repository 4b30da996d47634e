/*
 * Receives a row's click and long click from its value cells.
 */
package selralor;

import android.view.View;

public interface ItemClickListener {
    void onItemClick(RightScrollAdapter adapter, int row);

    void onItemLongClick(View v, int row);
}
