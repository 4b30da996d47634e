/*
 * Shows a bid list and an ask list, each backed by a ten-entry string list that callers fill
 * through updateBid and updateAsk. A button flips the shared isA flag, which switches both
 * adapters together between two modes. In one mode there are ten rows, each showing a stored
 * string whole. In the other there are forty rows: each string is cut into four-character fields,
 * and a name is looked up for each field through the owning TQTeletext. The update methods may run
 * before onCreate, because they pad the lists themselves and refresh only adapters that already
 * exist.
 */
package hk;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.tq.R;

import java.util.ArrayList;

public class BrokerDialog extends Dialog implements View.OnClickListener {

    EfficientAdapterBid adapterBid;
    EfficientAdapterAsk adapterAsk;
    Context context;
    TQTeletext teletext;
    /**
     * Once padded, each list holds ten strings. The index i of updateBid and updateAsk, and every
     * row position in the ten-row mode, map straight to an entry here.
     */
    ArrayList<String> bidArray = new ArrayList<String>();
    ArrayList<String> askArray = new ArrayList<String>();
    /**
     * Both adapters read this flag, and only onClick changes it. True selects ten rows of view
     * type 0; false selects forty rows of view type 1.
     */
    boolean isA = true;

    /**
     * The TQTeletext is both the dialog's Context and the source of broker-name lookups, so the
     * same object is kept in two fields.
     */
    public BrokerDialog(TQTeletext context) {
        super(context);
        this.context = context;
        this.teletext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.broker);
        Button bt = (Button) findViewById(R.id.switch_broker);
        bt.setOnClickListener(this);
        ListView lv;
        lv = (ListView) findViewById(R.id.broker_bid_items);
        this.adapterBid = new EfficientAdapterBid(context);
        lv.setAdapter(this.adapterBid);
        lv = (ListView) findViewById(R.id.broker_ask_items);
        this.adapterAsk = new EfficientAdapterAsk(context);
        lv.setAdapter(this.adapterAsk);
        // Padding here keeps get(position) for rows 0 to 9 in range even if no update arrived
        // before the list first draws. The lists start empty, so the first padding leaves exactly
        // ten blank entries.
        if (bidArray.size() < 10) {
            for (int i = 0; i < 10; i++)
                bidArray.add("");
        }
        if (askArray.size() < 10) {
            for (int i = 0; i < 10; i++)
                askArray.add("");
        }
    }

    @Override
    public void onClick(View v) {
        // Both adapters read this flag in getCount and getItemViewType, so notifying both makes
        // each list rebuild with the other row count and layout.
        if (isA)
            isA = false;
        else
            isA = true;
        if (this.adapterBid != null)
            this.adapterBid.notifyDataSetChanged();
        if (this.adapterAsk != null)
            this.adapterAsk.notifyDataSetChanged();

    }

    /**
     * After padding, i must lie between 0 and 9, or set throws. A call made before onCreate only
     * stores the value, because the adapter is still null.
     */
    public void updateBid(int i, String string) {
        if (bidArray.size() < 10) {
            for (int j = 0; j < 10; j++)
                bidArray.add("");
        }
        bidArray.set(i, string);
        if (this.adapterBid != null)
            this.adapterBid.notifyDataSetChanged();
    }

    /**
     * Works the same way as updateBid, but for the ask list, with the same 0 to 9 range for i.
     */
    public void updateAsk(int i, String string) {
        if (askArray.size() < 10) {
            for (int j = 0; j < 10; j++)
                askArray.add("");
        }
        askArray.set(i, string);
        if (this.adapterAsk != null)
            this.adapterAsk.notifyDataSetChanged();
    }

    private class EfficientAdapterAsk extends BaseAdapter {
        private LayoutInflater mInflater;

        public EfficientAdapterAsk(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Two view types keep recycled rows of the two layouts apart, so the cast of convertView's
         * tag in getView meets the holder that its layout was built with.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (isA)
                return 0;
            else
                return 1;
        }

        @Override
        public int getCount() {
            // The forty rows come from four fields for each of the ten stored strings.
            if (isA)
                return 10;
            else
                return 40;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (getItemViewType(position) == 0) {
                ViewHolderA holder = null;
                if (v == null) {
                    v = mInflater.inflate(R.layout.broker_item_a, null);

                    holder = new ViewHolderA();
                    holder.codes = (TextView) v.findViewById(R.id.broker_codes);

                    v.setTag(holder);
                } else {
                    holder = (ViewHolderA) v.getTag();
                }

                holder.codes.setBackgroundColor(context.getResources().getColor(R.drawable.nature_a4));
                holder.codes.setText(askArray.get(position));
            } else {
                ViewHolderB holderB = null;
                if (v == null) {
                    v = mInflater.inflate(R.layout.broker_item_b, null);
                    holderB = new ViewHolderB();
                    holderB.code = (TextView) v.findViewById(R.id.broker_code);
                    holderB.name = (TextView) v.findViewById(R.id.broker_name);
                    v.setTag(holderB);
                } else {
                    holderB = (ViewHolderB) v.getTag();
                }
                holderB.code.setBackgroundColor(context.getResources().getColor(R.drawable.nature_a4));
                holderB.name.setBackgroundColor(context.getResources().getColor(R.drawable.nature_a4));
                // Clearing first means that a row whose string is blank or too short shows
                // nothing, rather than text left over from a recycled view.
                holderB.code.setText("");
                holderB.name.setText("");
                int realPosition = position % 10;
                String string = askArray.get(realPosition);
                if (!string.equals("")) {
                    int line = position / 10;
                    int startLocation = line * 4 + line;
                    int endLocation = (line + 1) * 4 + line;
                    String code = "";
                    String name = "";
                    try {
                        // When a string is shorter than the field's end, substring throws. The
                        // exception is swallowed, which leaves the row cleared.
                        code = string.substring(startLocation, endLocation);
                        // Blank fields, and fields starting with + or -, are shown as they are,
                        // with no name lookup.
                        if (!code.trim().equals("") && !code.trim().startsWith("+") && !code.trim().startsWith("-"))
                            name = teletext.getBrokerName(code);
                        holderB.code.setText(code);
                        holderB.name.setText(name);
                    } catch (Exception e) {

                    }

                }
            }

            return v;
        }

        /**
         * The holders are cached in each row's tag, so findViewById runs only when a row is first
         * inflated.
         */
        class ViewHolderA {
            TextView codes;
        }

        class ViewHolderB {
            TextView code;
            TextView name;
        }
    }

    /**
     * Mirrors the ask adapter, but reads bidArray and uses the nature_b4 colour.
     */
    private class EfficientAdapterBid extends BaseAdapter {
        private LayoutInflater mInflater;

        public EfficientAdapterBid(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (isA)
                return 0;
            else
                return 1;
        }

        @Override
        public int getCount() {
            if (isA)
                return 10;
            else
                return 40;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (getItemViewType(position) == 0) {
                ViewHolderA holder = null;
                if (v == null) {
                    v = mInflater.inflate(R.layout.broker_item_a, null);

                    holder = new ViewHolderA();
                    holder.codes = (TextView) v.findViewById(R.id.broker_codes);

                    v.setTag(holder);
                } else {
                    holder = (ViewHolderA) v.getTag();
                }

                holder.codes.setBackgroundColor(context.getResources().getColor(R.drawable.nature_b4));
                holder.codes.setText(bidArray.get(position));

            } else {
                ViewHolderB holderB = null;
                if (v == null) {
                    v = mInflater.inflate(R.layout.broker_item_b, null);
                    holderB = new ViewHolderB();
                    holderB.code = (TextView) v.findViewById(R.id.broker_code);
                    holderB.name = (TextView) v.findViewById(R.id.broker_name);

                    v.setTag(holderB);
                } else {
                    holderB = (ViewHolderB) v.getTag();
                }
                holderB.code.setBackgroundColor(context.getResources().getColor(R.drawable.nature_b4));
                holderB.name.setBackgroundColor(context.getResources().getColor(R.drawable.nature_b4));
                holderB.code.setText("");
                holderB.name.setText("");
                // Uses the same slicing as the ask adapter: field line of string position % 10
                // spans characters 5 * line to 5 * line + 4.
                int realPosition = position % 10;
                String string = bidArray.get(realPosition);
                if (!string.equals("")) {
                    int line = position / 10;
                    int startLocation = line * 4 + line;
                    int endLocation = (line + 1) * 4 + line;
                    String code = "";
                    String name = "";
                    try {
                        code = string.substring(startLocation, endLocation);
                        if (!code.trim().equals("") && !code.trim().startsWith("+") && !code.trim().startsWith("-"))
                            name = teletext.getBrokerName(code);
                        holderB.code.setText(code);
                        holderB.name.setText(name);
                    } catch (Exception e) {

                    }
                }
            }

            return v;
        }

        class ViewHolderA {
            TextView codes;
        }

        class ViewHolderB {
            TextView code;
            TextView name;
        }
    }
}
