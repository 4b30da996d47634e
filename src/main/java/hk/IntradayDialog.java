/*
 * Shows intraday text lines in a list, with a progress bar while they load. The methods fit this
 * order: preShow clears the old lines, show reveals the progress bar, and updateIntradayList hides
 * the bar and loads the full list. After that, updateIntradayValue adds each later line. Every
 * method works on intradayList, which the adapter reads directly.
 */
package hk;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tq.R;

import java.util.ArrayList;

public class IntradayDialog extends Dialog {

    EfficientAdapter adapter;
    ArrayList<String> intradayList = new ArrayList<String>();
    Context context;
    TQTeletext teletext;

    public IntradayDialog(TQTeletext context) {
        super(context);
        this.context = context;
        this.teletext = context;
        setOwnerActivity(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.intraday);
        ListView lv = (ListView) findViewById(R.id.intraday_items);
        this.adapter = new EfficientAdapter(this.context);
        lv.setAdapter(this.adapter);
    }

    public void preShow() {
        this.intradayList.clear();
        if (this.adapter != null)
            this.adapter.notifyDataSetChanged();
    }

    /**
     * Copies the caller's elements into the dialog's own list, so later changes to the passed list
     * do not reach the adapter. It also looks up the progress view, so it relies on the content
     * set in onCreate.
     */
    public void updateIntradayList(ArrayList<String> intradayList) {
        ProgressBar pb = (ProgressBar) findViewById(R.id.progress);
        pb.setVisibility(View.GONE);
        this.intradayList.clear();
        this.intradayList.addAll(intradayList);
        if (this.adapter != null)
            this.adapter.notifyDataSetChanged();
    }

    @Override
    public void show() {
        super.show();
        ProgressBar pb = (ProgressBar) findViewById(R.id.progress);
        // An argb value with alpha 0 is fully transparent, so only the bar itself is drawn over
        // the list.
        pb.setBackgroundColor(Color.argb(0, 0, 0, 0));
        pb.setVisibility(View.VISIBLE);
    }

    public void updateIntradayValue(String value) {
        // Inserting at index 0 puts the newest line at the top of the list.
        this.intradayList.add(0, value);
        if (this.adapter != null)
            this.adapter.notifyDataSetChanged();
    }

    private class EfficientAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public EfficientAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        /**
         * The row count follows the list size, so after preShow the list shows no rows until data
         * arrives.
         */
        public int getCount() {
            return intradayList.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder = null;
            if (v == null) {
                v = mInflater.inflate(R.layout.intraday_item, null);
                holder = new ViewHolder();
                holder.intraline = (TextView) v.findViewById(R.id.intraline);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            holder.intraline.setBackgroundColor(context.getResources().getColor(R.drawable.nature_b3));
            holder.intraline.setText(intradayList.get(position));
            return v;
        }

        class ViewHolder {
            TextView intraline;
        }
    }
}
