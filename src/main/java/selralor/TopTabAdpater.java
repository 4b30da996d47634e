package selralor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tq.R;

import java.util.List;

/**
 * Shows the visible column titles as horizontal header cells above the value cells of
 * RightScrollAdapter. The context must be the TQMonitorNew, which gives the title font size.
 */
public class TopTabAdpater extends RecyclerView.Adapter<TopTabAdpater.TitleViewHolder> {
    private List<String> datas;
    private Context context;

    class TitleViewHolder extends RecyclerView.ViewHolder {
        TextView mTvScrollTitle;

        public TitleViewHolder(View itemView) {
            super(itemView);
            mTvScrollTitle = itemView.findViewById(R.id.tv_right_title_scroll);
        }
    }

    public TopTabAdpater(Context context) {
        this.context = context;
    }

    /**
     * Keeps the list by reference and redraws every cell.
     */
    public void setDatas(List<String> list) {
        datas = list;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public TitleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_title_scroll, parent, false);
        // A title cell takes the width of a value cell, so the header scrolls in step with the
        // rows and the columns stay lined up.
        View valueCell = LayoutInflater.from(context).inflate(R.layout.layout_item_scroll, parent, false);
        view.getLayoutParams().width = valueCell.getLayoutParams().width;
        return new TitleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TitleViewHolder holder, int position) {
        holder.mTvScrollTitle.setText(datas.get(position));
        holder.mTvScrollTitle.setTextSize(((TQMonitorNew) context).getTitleFontSize());
    }

    @Override
    public int getItemCount() {
        return datas == null ? 0 : datas.size();
    }
}
