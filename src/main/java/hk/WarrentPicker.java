/*
 * Lets the user pick a code from a list that the caller supplies through updateWarrList. Each row
 * shows the code and a name fetched from the owning TQTeletext. A tap dismisses the dialog and
 * hands the chosen code to the TQTeletext's onWarrentChanged. Updating the list before onCreate
 * only stores it; the adapter created in onCreate then reads the same codeArray.
 */
package hk;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tq.R;

import java.util.ArrayList;

public class WarrentPicker extends Dialog {

    EfficientAdapter adapter;
    Context context;
    TQTeletext teletext;
    ArrayList<String> codeArray = new ArrayList<String>();

    public WarrentPicker(TQTeletext context) {
        super(context);
        this.context = context;
        this.teletext = context;
        // setOwnerActivity must run here, because onCreate reads the title string through
        // getOwnerActivity.
        setOwnerActivity(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.warrent_picker);
        setTitle(this.getOwnerActivity().getResources().getString(R.string.TELE_WARR));
        ListView lv = (ListView) findViewById(R.id.warrent_items);
        this.adapter = new EfficientAdapter(this.context);
        lv.setAdapter(this.adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // The bound check keeps get in range. Since dismiss runs first, the dialog is
                // already closed by the time onWarrentChanged runs.
                if (position < codeArray.size()) {
                    WarrentPicker.this.dismiss();
                    teletext.onWarrentChanged(codeArray.get(position));
                }
            }
        });
    }

    /**
     * Copies the elements into the dialog's own list, so later changes to the caller's list do not
     * affect the rows shown.
     */
    public void updateWarrList(ArrayList<String> warrentList) {

        codeArray.clear();
        codeArray.addAll(warrentList);
        if (this.adapter != null)
            this.adapter.notifyDataSetChanged();
    }

    private class EfficientAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public EfficientAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return codeArray.size();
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
                v = mInflater.inflate(R.layout.warrent_item, null);
                holder = new ViewHolder();
                holder.code = (TextView) v.findViewById(R.id.code);
                holder.name = (TextView) v.findViewById(R.id.name);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            // Backgrounds alternate by parity: even positions take vintage_ex7 and odd ones
            // vintage_ex6. Both colours are set on the row and on both cells, so a recycled row is
            // always repainted for its new position.
            int line = position % 2;
            if (line == 0) {
                v.setBackgroundColor(context.getResources().getColor(R.drawable.vintage_ex7));
                holder.code.setBackgroundColor(context.getResources().getColor(R.drawable.vintage_ex7));
                holder.name.setBackgroundColor(context.getResources().getColor(R.drawable.vintage_ex7));
            } else {
                v.setBackgroundColor(context.getResources().getColor(R.drawable.vintage_ex6));
                holder.code.setBackgroundColor(context.getResources().getColor(R.drawable.vintage_ex6));
                holder.name.setBackgroundColor(context.getResources().getColor(R.drawable.vintage_ex6));
            }

            String code;
            if (position < codeArray.size()) {
                holder.code.setText(codeArray.get(position));
                code = codeArray.get(position);
                // An empty code skips the name lookup and clears the name cell, so a recycled row
                // does not keep an old name.
                if (!code.equals("")) {
                    String name = "";
                    name = teletext.getWarrentName(code);
                    holder.name.setText(name);
                } else {
                    holder.name.setText("");
                }
            }
            return v;
        }

        class ViewHolder {
            TextView code;
            TextView name;
        }
    }
}
