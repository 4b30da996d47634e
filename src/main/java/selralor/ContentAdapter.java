/*
 * Shows a watch list of codes as rows, each with a name cell, a code cell and a horizontal list of
 * values, and keeps every row's value list and a header list scrolled in step. Rows come from
 * setDatas, and setCode, addCode and delRow edit them and save the comma-joined codes to shared
 * preferences under the monitor's page key. Selection lives in selectedIndex and is copied into
 * each MonitorItem, which the per-row RightScrollAdapter reads for its colors. Value updates go
 * through refreshHandler so row redraws run on the main thread, and scroll sync uses observerList
 * with firstPos and firstOffset.
 */
package selralor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tq.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

public class ContentAdapter extends RecyclerView.Adapter<ContentAdapter.ItemViewHolder> implements IContentListener, ItemClickListener {
    // 搜集需要联动的scrollView
    private HashSet<RecyclerView> observerList = new HashSet<>();
    private ArrayList<MonitorItem> datas;
    TQMonitorNew monitor;
    private Context context;
    /**
     * Both stay -1 until some list scrolls; initRecyclerView restores them only when both are
     * above zero.
     */
    private int firstPos = -1;  //第一条可见的列表项目
    private int firstOffset = -1;  //第一列滚动位置 相对第一条可见的列表项目
    /**
     * -1 means no row is selected, and updateSelected then marks every item unselected.
     */
    private int selectedIndex = -1;
    Typeface tf;
    RecyclerView headRecycler;
    /**
     * Values returned by getUpDownFlag; RightScrollAdapter compares against them to pick green,
     * red or black text.
     */
    public static int FLAG_FAIR = 0, FLAG_UP = 1, FLAG_DOWN = -1;

    /**
     * Redraws the row whose index is in msg.what on the main looper, so updateMonitorItemAt and
     * updateMonitorNameAt can be called off the UI thread; a negative index is ignored.
     */
    Handler refreshHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            if (msg != null && msg.what >= 0)
                notifyItemChanged(msg.what);
        }
    };

    /**
     * The header list is registered at once, so scrolling it moves every row list and it follows
     * their scrolls.
     */
    public ContentAdapter(TQMonitorNew _monitor, Context _context, RecyclerView recycle) {
        this.context = _context;
        monitor = _monitor;
        headRecycler = recycle;
        //  增加头里面的滚动控件为observer
        initRecyclerView(recycle, 0);
    }

    /**
     * Each row first gets item.clearDatas(), then one empty string per saved title id; after that
     * all row lists leave scroll sync, so only lists bound later rejoin it.
     */
    public void clearRightDatas() {
        int[] ids = monitor.getSavedTitIds();
        for (MonitorItem item : datas) {
            item.clearDatas();
            for (int i = 0; i < ids.length; i++) {
                item.getRightDatas().add("");
            }
        }

        clearRightScrollViews();
    }


    /**
     * Replaces the rows, and a null list throws at size(). Old row lists are dropped from sync,
     * and a non-empty list gets row 0 selected and every row redrawn.
     */
    public void setDatas(ArrayList<MonitorItem> listDatas) {
        datas = listDatas;
        clearRightScrollViews();
        if (listDatas.size() > 0) {
            setSelected(0);
            updateSelected(true);
        }
    }

    /**
     * Resets the row at index to the new code with an empty name and getTitleLength blank values,
     * then saves. An index past the end changes and saves nothing, and no redraw is requested
     * here.
     */
    public void setCode(int index, String code) {
        if (index < datas.size()) {
            MonitorItem item = datas.get(index);
            item.setCode(code);
            item.setName("");
            ArrayList<String> right = item.getRightDatas();
            right.clear();
            int titLength = monitor.getTitleLength();
            for (int i = 0; i < titLength; i++)
                right.add("");
            //保存到SharedPreferences
            SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.PREF_NAME), 0);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            String s = getFormatedSyms();
            editor.putString("Monitor" + (monitor.getPageIndex() + 1), s);
            editor.commit();
        }
    }

    /**
     * Inserts a new row after index, selects it and saves; e.g. index 2 puts the code at position
     * 3 and selectedIndex becomes 3, while -1 inserts at the top.
     */
    public void addCode(int index, String code) {
        MonitorItem item = new MonitorItem();
        item.setCode(code);
        item.setName("");
        datas.add(index + 1, item);
        ArrayList<String> list = new ArrayList<>();
        int titLength = monitor.getTitleLength();
        for (int i = 0; i < titLength; i++)
            list.add("");
        item.setRightDatas(list);
        selectedIndex = index + 1;
        notifyItemInserted(index + 1);
        updateSelected(false);
        //保存到SharedPreferences
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.PREF_NAME), 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String s = getFormatedSyms();
        editor.putString("Monitor" + (monitor.getPageIndex() + 1), s);
        editor.commit();
    }

    public int getSelectIndex() {
        return selectedIndex;
    }

    public ArrayList<MonitorItem> getItems() {
        return datas;
    }

    /**
     * Returns an empty string when nothing is selected or the list is empty.
     */
    public String getSelectCode() {
        if (selectedIndex >= 0 && datas.size() > 0)
            return datas.get(selectedIndex).getCode();
        else
            return "";
    }

    public String getCodeAtRow(int row) {
        if (row >= 0 && row < datas.size())
            return datas.get(row).getCode();
        else
            return "";
    }


    /**
     * Swaps the row with the one offset rows away and selects the new position, e.g. fromPos 2
     * with offset 1 swaps rows 2 and 3 and selects 3. The swap only happens when the target lies
     * before the list end.
     */
    public void onUpDown(int fromPos, int offset) {
        int toPos = fromPos + offset;
        if (toPos < datas.size())
            Collections.swap(datas, fromPos, toPos);
        notifyItemMoved(fromPos, toPos);
        selectedIndex = toPos;
    }

    /**
     * Keeps the selection at the same index, which now holds the next row. Deleting the last row
     * selects the new last one, e.g. removing index 2 of 3 selects 1, and emptying the list sets
     * -1; the codes are then saved.
     */
    public void delRow(int selIndex) {
        datas.remove(selIndex);
        if (datas.size() == 0)
            selectedIndex = -1;
        else if (selIndex == datas.size())
            selectedIndex = selIndex - 1;
        else
            selectedIndex = selIndex;

        notifyItemRemoved(selIndex);
        updateSelected(false);
        //保存到SharedPreferences
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.PREF_NAME), 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String s = getFormatedSyms();
        editor.putString("Monitor" + (monitor.getPageIndex() + 1), s);
        editor.commit();
    }

    /**
     * Puts a comma after each code, e.g. A and B give "A,B,", and an empty list gives an empty
     * string.
     */
    public String getFormatedSyms() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < datas.size(); i++) {
            MonitorItem item = datas.get(i);
            sb.append(item.getCode());
            sb.append(",");
        }
        return sb.toString();
    }

    /**
     * Copies selectedIndex into each item's selected flag; refreshAll also redraws every row,
     * which the value cells need because they color themselves from that flag.
     */
    public void updateSelected(boolean refreshAll) {
        int i = 0;
        for (MonitorItem item : datas) {
            if (i != selectedIndex)
                item.setSelected(false);
            else
                item.setSelected(true);
            i++;
        }
        if (refreshAll)
            refreshMonitor();
    }

    /**
     * -1 is ignored, so the previous selection stays.
     */
    public void setSelected(int row) {
        if (row != -1) {
            selectedIndex = row;
            updateSelected(false);
        }
    }

    /**
     * Replaces the row object only; no redraw is requested.
     */
    public void updateMonitorItemAt(int row, MonitorItem item) {
        datas.set(row, item);
    }

    /**
     * Column 0 is the name and column n is value n-1, e.g. col 3 writes getRightDatas index 2. A
     * column past the values is skipped, but the row is still redrawn through refreshHandler.
     */
    public void updateMonitorItemAt(int row, int col, String val) {
        if (row < datas.size()) {
            MonitorItem item = datas.get(row);
            ArrayList<String> list = item.getRightDatas();
            if (col == 0)
                item.setName(val);
            else if (col - 1 < list.size())
                list.set(col - 1, val);

            Message msg = new Message();
            msg.what = row;
            refreshHandler.sendMessage(msg);
        }
    }

    /**
     * Sets the name only if the row holds this code, compared ignoring case after trimming the
     * given code; the row is redrawn either way.
     */
    public void updateMonitorNameAt(int row, String code, String name) {
        MonitorItem item = datas.get(row);
        if (item.getCode().equalsIgnoreCase(code.trim()))
            item.setName(name);
        Message msg = new Message();
        msg.what = row;
        refreshHandler.sendMessage(msg);
    }

    /**
     * The sign of the change-% value (TELE_CHP_S, wherever the chosen columns put it) picks the
     * color; with that column hidden the row is fair. An empty value counts as fair, and a
     * non-numeric one throws NumberFormatException.
     */
    @Override
    public int getUpDownFlag(int row) {
        int flag = FLAG_FAIR;
        Integer chp = monitor.updateTitMap.get("TELE_CHP_S");
        if (row < datas.size() && chp != null) {
            String valStr = datas.get(row).getRightDatas().get(chp);  //涨幅判断
            if (valStr != null && valStr.length() > 0) {
                double d = Double.valueOf(valStr.trim());
                if (d < 0)
                    flag = FLAG_DOWN;
                else if (d > 0)
                    flag = FLAG_UP;
            }
        }

        return flag;
    }

    @Override
    public float getValFontSize() {
        return monitor.getValFontSize();
    }

    /**
     * Clicking the already selected row does nothing. Otherwise only that item is flagged and all
     * rows are redrawn, so both the name and code cells and the value cells recolor.
     */
    @Override
    public void onItemClick(RightScrollAdapter adapter, int row) {
        if (selectedIndex == row)
            return;

        for (int i = 0; i < datas.size(); i++) {
            MonitorItem item = datas.get(i);
            if (i == row)
                item.setSelected(true);
            else
                item.setSelected(false);
        }
        selectedIndex = row;
        refreshMonitor();
    }

    @Override
    public void onItemLongClick(View v, int row) {
        monitor.showMenu(v, row);
    }

    public void onCodeItemLongClick(View v, int row) {
        monitor.showMenu(v, row);
    }

    /**
     * Same selection step as onItemClick, used for taps on the name or code cell.
     */
    public void onCodeItemClick(int row) {
        if (selectedIndex == row)
            return;

        for (int i = 0; i < datas.size(); i++) {
            MonitorItem item = datas.get(i);
            if (i == row)
                item.setSelected(true);
            else
                item.setSelected(false);
        }
        selectedIndex = row;
        refreshMonitor();
    }

    public void refreshMonitor() {
        notifyDataSetChanged();
    }

    /**
     * Removes every observed list except the header, going through the iterator so the set is not
     * modified behind the loop.
     */
    private void clearRightScrollViews() {
        Iterator<RecyclerView> iterator = observerList.iterator();
        while (iterator.hasNext()) {
            RecyclerView item = iterator.next();
            if (headRecycler != item)
                iterator.remove();
        }
    }

    /**
     * tvContentCode and rvItemRight are filled by the generated binding, tvContentName by a direct
     * lookup.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView tvContentName;
        @BindView(R.id.tv_content_code)
        TextView tvContentCode;
        @BindView(R.id.rv_item_right)
        RecyclerView rvItemRight;

        public ItemViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            tvContentName = itemView.findViewById(R.id.tv_content_name);
        }

    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_item_codename, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        holder.tvContentName.setText(datas.get(position).getName());
        holder.tvContentName.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        float dimension = monitor.getNameFontSize();
        holder.tvContentName.setTextSize(dimension);

        // The name and code cells share one click path: select this row, then redraw all rows.
        holder.tvContentName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCodeItemClick(position);
                notifyDataSetChanged();
            }
        });
        holder.tvContentName.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press first selects the row, then opens the menu for it; returning false
                // leaves the press unconsumed.
                onCodeItemClick(position);
                onCodeItemLongClick(v, position);
                return false;
            }
        });
        // The selected row gets a dark blue background with white text, and other rows white with
        // black.
        if (selectedIndex == position) {
            holder.tvContentName.setBackgroundResource(R.drawable.dark_blue0);
            holder.tvContentName.setTextColor(Color.WHITE);
        } else {
            holder.tvContentName.setBackgroundResource(R.drawable.white);
            holder.tvContentName.setTextColor(Color.BLACK);
        }

        String codeStr = datas.get(position).getCode();
        holder.tvContentCode.setText(codeStr);
        dimension = monitor.getCodeFontSize();
        holder.tvContentCode.setTextSize(dimension);

        holder.tvContentCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCodeItemClick(position);
                notifyDataSetChanged();
            }
        });
        if (selectedIndex == position) {
            holder.tvContentCode.setBackgroundResource(R.drawable.dark_blue0);
            holder.tvContentCode.setTextColor(Color.WHITE);
        } else {
            holder.tvContentCode.setBackgroundResource(R.drawable.white);
            holder.tvContentCode.setTextColor(Color.BLACK);
        }
        LinearLayoutManager manager = new LinearLayoutManager(context);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        holder.rvItemRight.setLayoutManager(manager);
        holder.rvItemRight.setHasFixedSize(true);
        //设置rvItemRight的数据
        RightScrollAdapter itemAdapter = new RightScrollAdapter(context, this, this);
        itemAdapter.setMonitorItem(datas.get(position));
        holder.rvItemRight.setAdapter(itemAdapter);
        itemAdapter.setRowIndex(position);
        // 设置rvItemRight的事件监听和RecyclerView 的滚动同步
        //  增加一个item右边滚动控件为observer
        initRecyclerView(holder.rvItemRight, position);
    }

    @Override
    public int getItemCount() {
        return datas == null ? 0 : datas.size();
    }

    /**
     * Adds a list to scroll sync: it is moved to the last shared position, its touches stop every
     * list's fling, and its scrolls drive all the others.
     */
    public void initRecyclerView(RecyclerView recyclerView, int row) {
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        //因为新增的recyclerview所以要把其滚动到最新的位置:记录的值是最新的
        if (linearLayoutManager != null) {
            // A position or offset of 0 is not restored either, so a list bound then stays at its
            // start.
            if (firstPos > 0 && firstOffset > 0)
                linearLayoutManager.scrollToPositionWithOffset(firstPos + 1, firstOffset);
        }

        //将新增的recyclerview加入
        observerList.add(recyclerView);
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                switch (action) {
                    // Any new finger stops the scrolling of every synced list; returning false
                    // lets the list still handle the touch itself.
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        for (RecyclerView recyclerView1 : observerList)
                            recyclerView1.stopScroll();
                        break;
                }
                return false;
            }
        });

        // A rebound row keeps its list, so the listener of its last bind is replaced.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);
                //拿到当前recyclerview的第一个可见列表项的position
                LinearLayoutManager layoutManager = (LinearLayoutManager) view.getLayoutManager();
                int visiblePos = layoutManager.findFirstVisibleItemPosition();
                //拿到当前recyclerview的第一列滚动的位置
                View childAt = layoutManager.getChildAt(0);
                if (childAt != null) {
                    // The right edge of the first visible child is where the next item starts, so
                    // the other lists put item visiblePos+1 at that x; e.g. item 2 with its right
                    // edge at 40px puts item 3 at 40px in every list.
                    int offset = layoutManager.getDecoratedRight(childAt);
                    for (RecyclerView recycle : observerList) {
                        if (view != recycle) {
                            LinearLayoutManager layoutManager1 = (LinearLayoutManager) recycle.getLayoutManager();
                            if (layoutManager1 != null) {
                                // The shared position is kept so that lists bound later start
                                // aligned.
                                firstPos = visiblePos;
                                firstOffset = offset;
                                layoutManager1.scrollToPositionWithOffset(firstPos + 1, offset);
                            }
                        }
                    }
                }

            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                //没用到
            }
        });
    }
}
