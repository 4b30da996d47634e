/*
 * Fills eleven view fields of a TQMonitorNew from its inflated layout and later releases them. The
 * constructor looks up each view by id under the source view and stores it in the matching field
 * of the target. unbind sets those same fields back to null and drops the target. The fields are
 * usable only between the two calls, and unbind may run only once.
 */
package selralor;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tq.R;

/**
 * Binds the toolbar buttons, the header and content lists, the code title and the refresh layout
 * of the watch-list screen.
 */
public class TQMonitorNew_ViewBinding implements Unbinder {
    private TQMonitorNew target;

    /**
     * source must already hold the inflated layout, since every lookup below searches under it.
     */
    @UiThread
    public TQMonitorNew_ViewBinding(TQMonitorNew target, View source) {
        // Kept so that unbind knows whose fields to clear.
        this.target = target;

        // Throws if the layout lacks the view or it has another type.
        target.btnDel = Utils.findRequiredViewAsType(source, R.id.btn_del, "field 'btnDel'", ImageView.class);
        target.btnEdit = Utils.findRequiredViewAsType(source, R.id.btn_edit, "field 'btnEdit'", ImageView.class);
        target.btnAdd = Utils.findRequiredViewAsType(source, R.id.btn_add, "field 'btnAdd'", ImageView.class);
        target.btnUp = Utils.findRequiredViewAsType(source, R.id.btn_up, "field 'btnUp'", ImageView.class);
        target.btnDown = Utils.findRequiredViewAsType(source, R.id.btn_down, "field 'btnDown'", ImageView.class);
        target.btnMenu = Utils.findRequiredViewAsType(source, R.id.btn_menu, "field 'btnMenu'", ImageView.class);
        target.llTopRootLayout = Utils.findRequiredViewAsType(source, R.id.ll_top_root, "field 'llTopRootLayout'", LinearLayout.class);
        target.recyclerContent = Utils.findRequiredViewAsType(source, R.id.recycler_content, "field 'recyclerContent'", RecyclerView.class);
        target.rvTabRight = Utils.findRequiredViewAsType(source, R.id.rv_tab_right, "field 'rvTabRight'", RecyclerView.class);
        // The field name and the id differ; the id decides which view is found.
        target.tvLeftTitle = Utils.findRequiredViewAsType(source, R.id.tv_left_code, "field 'tvLeftTitle'", TextView.class);
        target.swipeRefresh = Utils.findRequiredViewAsType(source, R.id.swipe_refresh, "field 'swipeRefresh'", SwipeRefreshLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        TQMonitorNew target = this.target;
        // A second unbind throws instead of silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The local copy still reaches the fields below after this is cleared.
        this.target = null;

        // After this point, any use of these fields on the screen gets null instead of a view.
        target.btnDel = null;
        target.btnEdit = null;
        target.btnAdd = null;
        target.btnUp = null;
        target.btnDown = null;
        target.btnMenu = null;
        target.llTopRootLayout = null;
        target.recyclerContent = null;
        target.rvTabRight = null;
        target.tvLeftTitle = null;
        target.swipeRefresh = null;
    }
}
