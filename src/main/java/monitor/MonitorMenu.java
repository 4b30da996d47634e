/*
 * Lists ten monitor slots and opens the monitor screen for a tapped slot. Each row shows a shared
 * label plus the slot's user-given name, or its slot number when it has none. The names live in
 * the extras array: onCreate loads them once from one comma-joined preference string, and
 * saveNames writes them back. The title-bar Edit button turns on isEditing, so unnamed slots show
 * a placeholder and a tap opens a rename dialog instead. Done turns editing off and saves, so
 * renames are held only in memory until then.
 */
package monitor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.tq.R;

import misc.TQMenuActivity;
import misc.TQMisc;

import selralor.TQMonitorNew;

public class MonitorMenu extends TQMenuActivity {
    /**
     * Preference key under which the comma-joined slot names are stored.
     */
    public static final String PREF_MONITOR_MENU = "Monitor_Menu";

    String menu_key = "MENU_MONITOR";

    /**
     * Number of slots; the adapter always reports this many rows.
     */
    int MONITOR_MAX = 10;
    /**
     * Per-slot names indexed by list position, where an empty string marks an unnamed slot.
     */
    String[] extras = new String[MONITOR_MAX];

    MyAdapter adapter;
    /**
     * Switched by the Edit and Done buttons, and read by getItem and onListItemClick to choose
     * between rename and open behaviour.
     */
    boolean isEditing = false;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before the window content is created; getListView
        // then creates the list content, so the custom title layout can be installed after it.
        requestWindowFeature(android.view.Window.FEATURE_CUSTOM_TITLE);
        this.getListView();
        this.getWindow().setFeatureInt(android.view.Window.FEATURE_CUSTOM_TITLE, R.layout.monitor_menu_title_bar);
        // setStatusBarColor exists only from API level 21, so older devices keep their default bar
        // colour.
        if(Build.VERSION.SDK_INT >= 21) {
            this.getWindow().setStatusBarColor(getResources().getColor(R.drawable.bar_blue));
        }
        SharedPreferences prefs = getSharedPreferences(this.getResources().getString(R.string.PREF_NAME), MODE_PRIVATE);
        String names = prefs.getString(PREF_MONITOR_MENU, null);
        // With nothing stored, every slot starts as an empty string so later equals("") checks
        // never meet null.
        if (names == null || names.equals("")) {
            this.extras = new String[MONITOR_MAX];
            for (int i = 0; i < this.extras.length; i++) {
                this.extras[i] = "";
            }
        } else {
            // Text holding commas is split by TQMisc.token with MONITOR_MAX as its limit, and text
            // without a comma becomes a one-element array.
            if (names.indexOf(",") != -1) {
                this.extras = names.indexOf(",") != -1 ? TQMisc.token(names, ",", MONITOR_MAX) : new String[] { names };
            }
            else {
                this.extras = new String[] { names };
            }
        }
        String[] menuStrings = new String[MONITOR_MAX];
        for (int i = 0; i < MONITOR_MAX; i++) {
            String monitor_name = getString(R.string.MENU_MONITOR);
            menuStrings[i] = monitor_name;
            // Chinese labels join a name with no space. An unnamed slot gets the label, a space
            // and its one-based number in both branches, so index 2 gives the label followed by "
            // 3".
            if (TQMisc.LOCALE.equals("zh_CN")) {
                menuStrings[i] = this.extras[i].equals("") ? monitor_name + " " + (i + 1) : (monitor_name + this.extras[i]);
            } else {
                menuStrings[i] = this.extras[i].equals("") ? monitor_name + " " + (i + 1) : (monitor_name + " " + this.extras[i]);
            }

        }

        this.setListAdapter(adapter=(new MyAdapter()));
        this.getListView().setTextFilterEnabled(true);
        ImageButton editBtn = (ImageButton)findViewById(R.id.edit);
        Button doneBtn = (Button)findViewById(R.id.done);
        doneBtn.setTag("done");
        editBtn.setTag("edit");
        editBtn.setOnClickListener(mClickListener);
        doneBtn.setOnClickListener(mClickListener);
    }

    /**
     * Reads extras and isEditing directly, so notifyDataSetChanged is enough to show a rename or a
     * change of mode.
     */
    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return MONITOR_MAX;
        }

        @Override
        public Object getItem(int position) {
            // In edit mode an unnamed slot shows the CLICK_EDIT text; otherwise it shows its
            // one-based number, so position 0 holding "" shows "1".
            if (isEditing)
                return extras[position].equals("") ? getResources().getString(R.string.CLICK_EDIT) : extras[position];
            else
                return extras[position].equals("") ? position + 1 + "" : extras[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a view is inflated only when there is none to reuse, and both
            // text fields are reset on every call.
            if (convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.monitor_menu_item, parent, false);
            String monitor_name = getResources().getString(R.string.MENU_MONITOR);
            TextView item = (TextView)convertView.findViewById(R.id.item);
            item.setText(monitor_name);

            TextView ext = (TextView)convertView.findViewById(R.id.ext);
            String item_ext = (String)getItem(position);
            ext.setText(item_ext);

            return convertView;
        }
    }

    /**
     * commit writes synchronously, so the names are stored before this method returns.
     */
    public void saveNames() {
        SharedPreferences prefs = getSharedPreferences(this.getResources().getString(R.string.PREF_NAME), MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_MONITOR_MENU, getFormatedNames());
        editor.commit();
    }

    /**
     * Every entry is followed by a comma, the last one included, so ten slots where only the first
     * is named A give A followed by ten commas.
     */
    public String getFormatedNames() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < extras.length; i++) {
            sb.append(extras[i]).append(",");
        }
        return sb.toString();
    }
    @Override
    protected String getPageTitle() {
        return this.getResources().getString(R.string.MENU_MONITOR) + this.getResources().getString(R.string.MENU);
    }

    public void showKeyboard(EditText editText) {
        if(editText != null) {
            //设置可获得焦点
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            //请求获得焦点
            editText.requestFocus();
            //调用系统输入法
            InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(editText, 0);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, final int position, long id) {
        // In edit mode a tap opens a rename dialog and returns early; otherwise it opens the
        // monitor screen.
        if (isEditing) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(R.layout.input, null);
            builder.setView(view);

            final EditText monitorName = (EditText)view.findViewById(R.id.monitor_name);
            // The slot index travels in the field's tag and is parsed back when OK is pressed.
            monitorName.setTag(position + "");
            if (position < extras.length) {
                if (extras[position] == null)
                    monitorName.setText("");
                else
                    monitorName.setText(extras[position]);
            }
            builder.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        String origin_name = monitorName.getText().toString();
                        String m_name = origin_name.trim();
                        // Commas are refused because they separate names in the stored string. The
                        // text is trimmed first, so a name made only of spaces clears the slot.
                        if (m_name.indexOf(",") != -1) {
                            new AlertDialog.Builder(MonitorMenu.this).setTitle(MonitorMenu.this.getResources().getString(R.string.TIP)).setMessage(MonitorMenu.this.getResources().getString(R.string.NO_DOT)).setPositiveButton(MonitorMenu.this.getResources().getString(R.string.OK), null).show();
                        }
                        else {
                            int ext_pos = Integer.parseInt((String)monitorName.getTag());
                            if (ext_pos < extras.length)
                                extras[ext_pos] = m_name;
                            // Only the in-memory array changes here; it reaches preferences when
                            // Done calls saveNames.
                            adapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) { }
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
            monitorName.requestFocus();
            monitorName.selectAll();
            // The keyboard request is posted to run 300 ms later, after the dialog shown above has
            // appeared and the field has requested focus.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showKeyboard(monitorName);
                }
            },300);
            return;
        }
        // Passes the slot index and its stored name, which may be empty, to TQMonitorNew.
        Intent mys_intent = new Intent();
        mys_intent.setClass(this, TQMonitorNew.class);
        mys_intent.putExtra("index", position);
        mys_intent.putExtra("name", extras[position]);
        mys_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mys_intent);
    }

    /**
     * Both title buttons share this listener and are told apart by the string tags set in
     * onCreate. Each branch swaps which button is visible and refreshes the list so rows switch
     * between placeholders and numbers.
     */
    View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String type = (String)view.getTag();
            if (type.equals("edit")) {
                adapter.notifyDataSetChanged();
                isEditing = true;
                ImageButton edit = (ImageButton)findViewById(R.id.edit);
                edit.setVisibility(View.GONE);
                Button done = (Button)findViewById(R.id.done);
                done.setVisibility(View.VISIBLE);
            } else if (type.equals("done")) {
                adapter.notifyDataSetChanged();
                ImageButton edit = (ImageButton)findViewById(R.id.edit);
                edit.setVisibility(View.VISIBLE);
                Button done = (Button)findViewById(R.id.done);
                done.setVisibility(View.GONE);
                isEditing = false;
                // Names are saved only on Done, so leaving the screen while still editing keeps
                // them only in memory.
                saveNames();
            }
        }
    };
}
