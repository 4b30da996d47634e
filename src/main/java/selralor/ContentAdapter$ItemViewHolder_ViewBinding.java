/*
 * Binds an item holder's code text and horizontal value list to their views by id when
 * constructed, and fails if either view is missing.
 */
package selralor;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tq.R;

public class ContentAdapter$ItemViewHolder_ViewBinding implements Unbinder {
    private ContentAdapter.ItemViewHolder target;

    @UiThread
    public ContentAdapter$ItemViewHolder_ViewBinding(ContentAdapter.ItemViewHolder target, View source) {
        this.target = target;

        // The quoted field name is only used in the error raised when the view is absent.
        target.tvContentCode = Utils.findRequiredViewAsType(source, R.id.tv_content_code, "field 'tvContentCode'", TextView.class);
        target.rvItemRight = Utils.findRequiredViewAsType(source, R.id.rv_item_right, "field 'rvItemRight'", RecyclerView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        ContentAdapter.ItemViewHolder target = this.target;
        // A second unbind throws, because the first call already nulled target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvContentCode = null;
        target.rvItemRight = null;
    }
}
