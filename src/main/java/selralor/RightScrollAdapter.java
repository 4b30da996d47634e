/*
 * Shows one row's values as horizontal cells and colors them: a selected row gets dark blue with
 * white text, otherwise the text is green, red or black from the owner's flag for rowIndex. A tap
 * or long press on any cell reports the row, not the column, to the ItemClickListener, and a long
 * press also reports onItemLongClick. setMonitorItem must be called before the list lays out,
 * since holder creation, binding and getItemCount all read itemData.
 */
package selralor;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tq.R;

public class RightScrollAdapter extends RecyclerView.Adapter<RightScrollAdapter.ScrollViewHolder> {
    private MonitorItem itemData;
    ItemClickListener onItemClickListener;
    /**
     * rowIndex is this list's row in the owning list; selectedCol is the last tapped column.
     */
    int rowIndex, selectedCol;
    private Context context;
    IContentListener iContentListener;

    class ScrollViewHolder extends RecyclerView.ViewHolder {
        TextView mTvScrollItem;

        public ScrollViewHolder(View itemView) {
            super(itemView);
            mTvScrollItem = itemView.findViewById(R.id.tv_right_item_scroll);
            // Colors are applied at creation, so itemData and iContentListener must already be
            // set.
            applyColors();
        }

        // Colors come from the item's selection and its row's flag, and are reapplied on each
        // bind.
        void applyColors() {
            if (itemData.isSelected()) {
                mTvScrollItem.setBackgroundResource(R.drawable.dark_blue0);
                mTvScrollItem.setTextColor(Color.WHITE);
            } else {
                mTvScrollItem.setBackgroundColor(Color.WHITE);
                int flag = iContentListener.getUpDownFlag(rowIndex);
                if (flag == ContentAdapter.FLAG_UP)
                    mTvScrollItem.setTextColor(Color.rgb(0,128,0));
                else if (flag == ContentAdapter.FLAG_DOWN)
                    mTvScrollItem.setTextColor(Color.RED);
                else
                    mTvScrollItem.setTextColor(Color.BLACK);
            }
        }
    }

    public RightScrollAdapter(Context context, ItemClickListener listener, IContentListener contentListener) {
        this.context = context;
        onItemClickListener = listener;
        iContentListener = contentListener;
    }

    public void setMonitorItem(MonitorItem item) {
        itemData = item;
    }

    public void setRowIndex(int row) {
        rowIndex = row;
    }

    @NonNull
    @Override
    public ScrollViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_item_scroll, parent, false);
        return new ScrollViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ScrollViewHolder holder, final int position) {
        // position indexes the row's value list, one cell per value.
        String val = itemData.getRightDatas().get(position);
        holder.mTvScrollItem.setText(val);
        float textSize = iContentListener.getValFontSize();
        holder.mTvScrollItem.setTextSize(textSize);
        holder.applyColors();

        holder.mTvScrollItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row is reported first so the owner updates its selection, then all cells
                // rebind to show the new colors.
                onItemClickListener.onItemClick(RightScrollAdapter.this, rowIndex);
                selectedCol = position;
                notifyDataSetChanged();
            }
        });
        holder.mTvScrollItem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onItemClickListener.onItemClick(RightScrollAdapter.this, rowIndex);
                onItemClickListener.onItemLongClick(v, rowIndex);
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null value list shows no cells, while a null itemData throws.
        return itemData.getRightDatas() == null ? 0 : itemData.getRightDatas().size();
    }

    public void setSelectedIndex(int index) {
        selectedCol = index;
        notifyDataSetChanged();
    }

}
