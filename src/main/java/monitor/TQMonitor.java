/*
 * An Android activity that shows a watch list of symbols, each row holding a code, a name and a
 * sliding window of data columns. The symbol list for a page is read from shared preferences under
 * PREF_MONITOR plus the page number, kept in the inner adapter's parallel lists, and written back
 * on add, delete and onStop. MonitorModel pushes values through updateValue into the adapter's
 * arrays and sets isDataCome; a one-second Timer posts to a Handler that repaints the list only
 * when that flag is set. Column headers come from the saved title keys, updateTitMap maps each
 * shown key to its array position, and x is the first column on screen, shifted by horizontal
 * swipes.
 */
package monitor;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import chart.TQChart;

import com.tq.R;
import com.tq.TQApp;

import hk.TQTeletext;

import image.TouchableTextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import misc.TQActivity;
import misc.TQMisc;

import model.IMonitorListener;
import model.MonitorModel;

import quote.TQQuote;

public class TQMonitor extends TQActivity implements IMonitorListener, IListListener, EditorDialog.EditorDialogListener, PopupMenu.OnMenuItemClickListener {

    ListView listView;
    EfficientAdapter adapter;
    MonitorModel monitorModel;
    /**
     * Scaled density, used in getView to turn text sizes read in pixels back into sp.
     */
    float scale;
    /**
     * Display density; the portrait column-count rule gives 5 columns only when this is below 3.0.
     */
    float density;
    /**
     * Screen width in pixels. It picks the column count and code panel width, and it bounds the
     * touch sensitivity in adjustSensitivity.
     */
    int width;
    /**
     * Display metrics captured in onCreate; densityDpi is read from this object when choosing how
     * many landscape columns to bind and label.
     */
    DisplayMetrics metrics;
    /**
     * Set by updateValue whenever a cell changes. The timer handler repaints only while it is true
     * and then clears it, so a burst of updates costs at most one repaint per second.
     */
    boolean isDataCome = false;
    /**
     * Runs task every second after a one-second delay, starting in onCreate; cancelled in
     * onDestroy.
     */
    Timer timer = new Timer();
    /**
     * Request code for the title editor; onActivityResult ignores results carrying any other code.
     */
    private static final int GET_CODE = 0;
    /**
     * Preference key prefixes. Each gets the page number pageIndex + 1 appended, so page index 0
     * stores its symbols under "Monitor1".
     */
    public static final String PREF_MONITOR = "Monitor";
    public static final String PREF_MONITOR_TIT = "Monitor_Title";
    public static final String PREF_MONITOR_TIT_CHK = "Monitor_Title_Checks";
    /**
     * Array index of the leftmost data column on screen. onTouchMoved keeps it between 0 and
     * tit_ids.length minus the visible column count.
     */
    int x = 0;
    /**
     * Page number from the intent extra "index", default 0; it selects which saved symbol list and
     * title set are used.
     */
    int pageIndex = 0;
    /**
     * Visible data column counts by orientation and screen. getView and onTouchMoved pick among
     * them with the same width and density rules.
     */
    public static final int PORT480_COLS = 4;
    public static final int PORT720_COLS = 4;
    public static final int PORT600_COLS = 5;
    public static final int LAND720_COLS = 8;
    public static final int LAND800_COLS = 7;
    public static final int LAND1024_COLS = 9;
    /**
     * Once codeArray holds this many rows, the options menu add item shows showMaxLineWarning
     * instead of opening the editor.
     */
    public static final int MAX_ROW = 100;
    public static final int DEFAULT_ROWS = 0;

	/**
	 * String resource ids of the checked title keys, in saved order. tit_ids[i] labels array
	 * column i, and its length sets the length of every row array.
	 */
	int[] tit_ids = null;

    /**
     * Default column keys in model order. The model's column n (n >= 1) is head_strs[n - 1] in
     * updateValue; when no titles are saved this is also the default header list.
     */
    public static final String[] head_strs = new String[]{
            "DN_LTRADE", "TELE_CH", "TELE_CHP_S", "TELE_BID", "TELE_ASK", "TELE_HIGH", "TELE_LOW",
            "TELE_OPEN", "TELE_PC_S", "TELE_V", "TELE_TO",
            "DN_TIME", "DN_OINT"};

    /**
     * Maps each checked title key to its position in the row arrays and in tit_ids. Keys that are
     * unchecked are absent, so their incoming values are dropped.
     */
    HashMap<String,Integer> updateTitMap = new HashMap<>();
    /**
     * Base code to allowed percentage change, loaded from the filter-range asset and read by
     * checkPrice.
     */
    HashMap<String,Double> rangeMap = new HashMap<>();
    public static final boolean isDataEditable = false;
    /**
     * Codes reported as not found since the last batch of requests. Every place that sends a new
     * batch clears it first, so the toast names only the current failures.
     */
    ArrayList<String> failedSyms = new ArrayList<>();
    int sensitivityAdj = 0;

    /**
     * Dispatches on the clicked view's String tag: add, edit, del, up, down or menu. Edit, delete
     * and move act on the adapter's selected row and do nothing without a valid selection.
     */
    View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String tag = (String) v.getTag();
            if (tag.equals("add")) {
                // The activity serves as context and as both listeners. The selected index tells
                // onAdd where to insert, which is directly after that row.
                EditorDialog dialog = new EditorDialog(TQMonitor.this, TQMonitor.this, TQMonitor.this);
                dialog.setLastIndex(adapter.getSelectIndex());
                dialog.setEditType(tag);
                dialog.show();
                dialog.setLastCode("");
            } else if (tag.equals("edit")) {
                if (adapter.getSelectIndex() >= 0) {
                    EditorDialog dialog = new EditorDialog(TQMonitor.this, TQMonitor.this, TQMonitor.this);
                    dialog.setLastIndex(adapter.getSelectIndex());
                    dialog.setEditType(tag);
                    dialog.show();
                    dialog.setLastCode(adapter.getSelectCode());
                }
            } else if (tag.equals("del")) {
                if (adapter.getSelectIndex() >= 0)
                    onDel(adapter.getSelectIndex());
            } else if (tag.equals("up")) {
                // Up needs a selection above row 0. Down needs a selection that is not the last
                // row, so the swap partner always exists.
                if (adapter.getSelectIndex() > 0)
                    onUpDown(adapter.getSelectIndex(), -1);
            } else if (tag.equals("down")) {
                if (adapter.getSelectIndex() >= 0 && adapter.getSelectIndex() < adapter.codeArray.size() - 1)
                    onUpDown(adapter.getSelectIndex(), 1);
            } else if (tag.equals("menu")) {
                // Invalidating makes onPrepareOptionsMenu rebuild the items for the row that is
                // currently selected.
                openOptionsMenu();
                invalidateOptionsMenu();
            }
        }
    };

    // refreshes the list on the UI thread when new data has arrived
    Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The Handler was created with the activity on the main thread, so the adapter is
            // repainted on the UI thread even though the timer thread sends the message.
            if (isDataCome) {
                adapter.notifyDataSetChanged();
                isDataCome = false;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Runs on the Timer's own thread and only posts an empty message, so the adapter is never
     * touched from that thread.
     */
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            Message msg = new Message();
            timerHandler.sendMessage(msg);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar ab = getActionBar();
        // Title and home icon are hidden on phones only; tablets keep them.
        if(ab != null && !TQMisc.isTablet(this)) {
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayShowHomeEnabled(false);
        }
        setContentView(R.layout.monitor);

        metrics = getApplicationContext().getResources().getDisplayMetrics();
        scale = metrics.scaledDensity;
        density = metrics.density;
        width = metrics.widthPixels;
        Intent intent = getIntent();
        pageIndex = intent.getIntExtra("index", 0);

        String codes = null;
        SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.PREF_NAME), 0);
        // Saved codes are comma-joined with a trailing comma, as getFormatedSyms writes them, e.g.
        // "0005,0700,". StringTokenizer skips the empty token after the last comma, and also the
        // empty tokens left by blank rows.
        codes = settings.getString(TQMonitor.PREF_MONITOR + (this.pageIndex + 1), null);

        String[] strs;
        if (codes != null && !codes.equals("")) {
            if (codes.indexOf(",") != -1) {
                StringTokenizer st = new StringTokenizer(codes, ",");
                strs = new String[st.countTokens()];
                int index = 0;
                while (st.hasMoreElements()) {
                    String key = st.nextToken();
                    strs[index] = key;
                    index++;
                }
            } else
                strs = new String[]{codes};
        } else {
            strs = new String[0];
        }

        // The title map and tit_ids must exist before the adapter is built, because
        // reInitStringArrays sizes every row array by tit_ids.length.
        loadUpdateMap();
        loadFRFile();
        tit_ids = getSavedTitIds();
        x = 0;
        updateTitle(tit_ids);
        listView = findViewById(R.id.monitor_items);
        adapter = new EfficientAdapter(this, strs);
        listView.setAdapter(adapter);
        // Selecting or tapping a row both set the adapter's selected index, which drives the
        // highlight and the targets of edit, delete and move. onNothingSelected passes -1, which
        // setSelected ignores, so the last selection is kept.
        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                adapter.setSelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                adapter.setSelected(-1);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setSelected(position);
            }

        });

        // The model comes from the application object; this activity registers with it in onStart
        // and unregisters in onStop.
        monitorModel = ((TQApp) getApplicationContext()).getMonitorModel();
        isDataCome = false;
        timer.schedule(task, 1000, 1000);
    }

    /**
     * Reads the asset whole, skips its first two lines, and from each later line takes the second
     * and third space-separated tokens as base code and percentage. For example "X 0005 15" stores
     * 0005 -> 15.0. Any exception, such as a missing asset, a line with fewer than three tokens or
     * a non-numeric third token, ends the parse silently and keeps the entries read so far.
     */
    public void loadFRFile()
    {
        final int MAX_CHAR = 3;
        InputStream is = null;
        final String FILENAME = "filter-range.txt";
        try {
            is = getResources().getAssets().open(FILENAME);

            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder strBuilder = new StringBuilder();
            String line = null;

            try
            {
                // Each line gets a newline appended, including the last one, so the parse loop
                // below also finds the final line.
                while ((line = reader.readLine()) != null) {
                    strBuilder.append(line).append("\n");
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            String AllText = strBuilder.toString();
            String toParse = null;
            int idx = 0;
            int lineIndex = 0;
            // Each pass cuts the text before the first newline off as one line and keeps the rest,
            // so idx is reset to 0 to search the shortened text.
            while((idx = AllText.indexOf("\n", idx))!=-1)
            {
                String attribList = AllText.substring(0, idx);
                AllText = AllText.substring(idx+1);
                toParse = attribList;
                idx = 0;
                lineIndex++;
                // the first two lines are headers
                if(lineIndex <= 2)
                    continue;

                String[] vals = new String[MAX_CHAR];
                StringTokenizer st = new StringTokenizer(toParse, " ");
                int cnt = 0;
                while(st.hasMoreTokens())
                {
                    // Tokens after the third are ignored.
                    if(cnt>=MAX_CHAR)
                        break;
                    vals[cnt] = st.nextToken();
                    cnt++;
                }
                rangeMap.put(vals[1], Double.valueOf(vals[2]));

            }

        }
        catch(Exception e)
        {
        }

    }

    /**
     * Rebuilds the key-to-position map from the checked title keys; e.g. checked [DN_LTRADE,
     * TELE_CH, TELE_BID] gives DN_LTRADE->0, TELE_CH->1, TELE_BID->2. Clearing first drops keys
     * that were unchecked since the last load.
     */
    private void loadUpdateMap() {
        updateTitMap.clear();
        ArrayList<String> list = getSavedTitleKey();
        for(int i=0;i<list.size();i++)
        {
            updateTitMap.put(list.get(i), i);

        }
    }

    /**
     * Runs after the title editor returns OK. It rebuilds the map, the ids and the headers,
     * scrolls back to the first column, and blanks every row array to the new width. If the model
     * has requested data, it replays its cache row by row to refill cells through updateValue;
     * otherwise it only repaints the blank rows.
     */
    public void onTitleChanged() {
        loadUpdateMap();

        tit_ids = getSavedTitIds();
        x = 0;
        updateTitle(tit_ids);
        adapter.reInitStringArrays();
        if(monitorModel.isRequested())
        {
            for(int i=0;i<adapter.codeArray.size();i++)
            {
                monitorModel.requestCache(i);
            }
        }
        else
        {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected String getPageTitle() {
        return (getResources().getString(R.string.MENU_MONITOR));
    }

    /**
     * Reads two comma lists for this page: the ordered title keys and a parallel list of flags,
     * where "1" means shown. Without saved keys the head_strs order is used; without flags every
     * key counts as checked. For example keys "DN_LTRADE,TELE_CH,TELE_BID" with flags "1,0,1"
     * return [DN_LTRADE, TELE_BID].
     */
    public ArrayList<String> getSavedTitleKey() {
        SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.PREF_NAME), 0);
        String codes = settings.getString(TQMonitor.PREF_MONITOR_TIT + (this.pageIndex + 1), null);
        String bools = settings.getString(TQMonitor.PREF_MONITOR_TIT_CHK + (this.pageIndex + 1), null);

        String[] strs;
        int index = 0;
        if (codes != null && !codes.equals("")) {
            if (codes.indexOf(",") != -1) {
                StringTokenizer st = new StringTokenizer(codes, ",");
                strs = new String[st.countTokens()];

                while (st.hasMoreElements()) {
                    String key = st.nextToken();
                    strs[index] = key;
                    index++;
                }
            } else
                strs = new String[]{codes};
        } else {
            strs = new String[head_strs.length];
            int tmpLen = strs.length;
            for(int i=0;i<tmpLen;i++)
                strs[i] = head_strs[i];
        }
        Boolean[] checks;
        {
            // The flag array always has head_strs.length entries, so keys past that count are
            // never returned.
            checks = new Boolean[head_strs.length];
            if (bools != null && !bools.equals("")) {
                // A flag string with no comma is one flag for the first key.
                String[] checkStrs = new String[]{bools};
                if (bools.indexOf(",") != -1) {
                    StringTokenizer st = new StringTokenizer(bools, ",");
                    checkStrs = new String[st.countTokens()];
                    int checkIndex = 0;

                    while (st.hasMoreElements()) {
                        String key = st.nextToken();
                        checkStrs[checkIndex] = key;
                        checkIndex++;
                    }
                }
                for (int i = 0; i < checks.length && i < checkStrs.length; i++) {
                    checks[i] = checkStrs[i].equals("1") ? true : false;
                }
            } else {
                for (int i = 0; i < checks.length; i++) {
                    checks[i] = true;
                }
            }
        }
        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < strs.length; i++) {
            if (i < checks.length)
                if (checks[i])
                    result.add(strs[i]);
        }
        return result;
    }

    /**
     * Converts each checked key to a string resource id by name, keeping the same order as the
     * positions in updateTitMap so that the header for array column i is tit_ids[i].
     */
    public int[] getSavedTitIds() {
        ArrayList<String> titKeys = getSavedTitleKey();
        int[] intStrs = new int[titKeys.size()];
        for (int i = 0; i < titKeys.size(); i++) {
            intStrs[i] = TQMisc.getResId(titKeys.get(i), this, R.string.class);
        }

        return intStrs;
    }

    /**
     * Swaps the rows locally, then asks the model to swap the same rows so its row numbers stay
     * aligned with the adapter's.
     */
    public void onUpDown(int index, int step) {
        adapter.onUpDown(index, step);
        failedSyms.clear();
        monitorModel.requestSymUpDown(index, step);
    }

    /**
     * Checks that a new value (Val1) is close enough to the current cell value (Val2). After
     * upper-casing, one trailing A, B, M or K and one leading sign are removed from each, then
     * |Val1 - Val2| / Val2 must be below the base code's percentage from rangeMap, or 10% without
     * an entry. Example with no entry: current "10.00", new "10.50" gives 0.05 and passes; new
     * "11.50" gives 0.15, shows the range tip and fails.
     */
    public boolean checkPrice(String sym,String Val1,String Val2)
    {
        try {
            String bc = this.monitorModel.getIData().getBaseCode(sym);
            // With no base code or an empty value the method returns false without showing any
            // tip.
            if(bc!= null && !bc.equals("") && !Val1.equals("") && !Val2.equals("")) {
                bc = bc.trim();
                Val1 = Val1.toUpperCase();

                Val2 = Val2.toUpperCase();

                // The suffix is removed before the sign, so "+1.2M" becomes "+1.2" and then "1.2".
                if(Val1.endsWith("A") || Val1.endsWith("B")   || Val1.endsWith("M")  || Val1.endsWith("K"))
                    Val1 = Val1.substring(0,Val1.length()-1);

                if(Val2.endsWith("A") || Val2.endsWith("B")   || Val2.endsWith("M")  || Val2.endsWith("K"))
                    Val2 = Val2.substring(0,Val2.length()-1);


                if(Val1.startsWith("+") || Val1.startsWith("-"))
                    Val1 = Val1.substring(1).trim();
                if(Val2.startsWith("+") || Val2.startsWith("-"))
                    Val2 = Val2.substring(1).trim();

                if(rangeMap.get(bc)!=null)
                {
                    // The stored figure is a percentage, so 15 means a ratio limit of 0.15.
                    double ranger = rangeMap.get(bc);
                    double Val3 = Double.valueOf(Val2);
                    // A current value of 0 makes the ratio infinite or NaN, and neither passes the
                    // comparison.
                    double ratio = Math.abs(Double.valueOf(Val1)-Val3) / Val3;
                    if(ratio < (ranger/100)) {
                        return true;
                    } else {
                        ((TQApp) getApplicationContext()).getIUI().showTip(getResources().getString(R.string.CH_RANGE) + ranger+"%", Toast.LENGTH_LONG);
                        return false;
                    }
                }
                else
                {
                    double Val3 = Double.valueOf(Val2);
                    double ratio = Math.abs(Double.valueOf(Val1)-Val3) / Val3;
                    if(ratio < 0.1) {
                        return true;
                    } else {
                        ((TQApp) getApplicationContext()).getIUI().showTip(getResources().getString(R.string.CH_RANGE) + "10%" , Toast.LENGTH_LONG);
                        return false;
                    }
                }
            }
        }
        catch(Exception e)
        {
            String str = getResources().getString(R.string.ALERT_NUM);
            ((TQApp) getApplicationContext()).getIUI().showTip(str, Toast.LENGTH_LONG);
            return false;
        }
        return false;
    }

    /**
     * Applies an edited value to row and array column col only when checkPrice accepts it. The
     * cell is updated locally before the model request, and kind is passed to the model unchanged.
     */
    @Override
    public void onChangePrice(String value, int row, int col, int kind) {
        if (row >= 0) {
            String[] tmp = adapter.arrays.get(row);
            String code = adapter.codeArray.get(row);

            if(checkPrice(code,value,adapter.getSelectVal(row,col)))
            {
                if (tmp != null && col < tmp.length) {
                    tmp[col] = value;
                }
                monitorModel.requestChangePrice(row, code, kind, value);
            }

        }
    }

    /**
     * Replaces the code at the edited row when the index is in range. The row's name and values
     * stay as they are until the model sends new ones through updateValue.
     */
    @Override
    public void onEdit(String code, int lastIndex) {
        if (lastIndex >= 0 && lastIndex < adapter.codeArray.size()) {
            adapter.codeArray.set(lastIndex, code);
        }

        failedSyms.clear();
        monitorModel.requestSym(lastIndex, code);
    }

    /**
     * The new code goes after row lastIndex, and the model gets lastIndex + 1 as the new row's
     * position. Example: with row 1 of 3 selected the code lands at index 2 and the model is told
     * 2; with an empty list lastIndex is -1 and the code lands at 0.
     */
    @Override
    public void onAdd(String code, int lastIndex) {
        if (lastIndex < adapter.codeArray.size() + 1) {
            adapter.addCode(lastIndex, code);

        }
        adapter.notifyDataSetChanged();
        failedSyms.clear();
        monitorModel.requestAddDelSym(lastIndex + 1, code, true);
    }

    /**
     * The model is told the removed row with an empty code and false, the delete form of
     * requestAddDelSym. The adapter is set again after the repaint.
     */
    public void onDel(int index) {
        if (index >= 0 && index < adapter.codeArray.size()) {
            adapter.delRow(index);
        }
        failedSyms.clear();
        monitorModel.requestAddDelSym(index, "", false);
        adapter.notifyDataSetChanged();
        listView.setAdapter(adapter);
    }

    // pop out warning when too many rows added
    public void showMaxLineWarning() {
        // The message is formatted with MAX_ROW; the OK button only closes the dialog.
        String maxlines = getString(R.string.MAX_LINES, TQMonitor.MAX_ROW);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.alert_dialog_icon)
                .setTitle(R.string.TIP)
                .setMessage(maxlines)
                .setPositiveButton(R.string.OK,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                            }
                        }).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);

    }

    /**
     * Rebuilds the whole menu each time it is shown: the XML items, then navigation items for the
     * selected symbol, then the title editor, font and sensitivity items labelled with their
     * current offsets, and login when disconnected. Teletext is offered only when the symbol's
     * full page is hkexs.fpg or hkexw.fpg. Item ids 0 to 14 are handled in onOptionsItemSelected.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.listmenu, menu);
        String sym = this.adapter.getSelectCode();
        if (sym != null && !sym.equals("")) {
            // The intent carries only the symbol; the target activity is set when the item is
            // chosen.
            Intent intent = new Intent();
            intent.putExtra("symbol", sym);
            String fpg = ((TQApp) getApplicationContext()).getIData().getFullpage(sym.toUpperCase());
            if (fpg != null && (fpg.equalsIgnoreCase("hkexs.fpg") || fpg.equalsIgnoreCase("hkexw.fpg"))) {
                menu.add(0, 0, 0, getString(R.string.GOTO)
                        + getString(R.string.MENU_TELE)).setIntent(intent);
                menu.add(0, 1, 0, getString(R.string.GOTO)
                        + getString(R.string.QUOTE)).setIntent(intent);
                menu.add(0, 2, 0, getString(R.string.GOTO)
                        + getString(R.string.CHART)).setIntent(intent);
            } else {
                menu.add(0, 1, 0, getString(R.string.GOTO)
                        + getString(R.string.QUOTE)).setIntent(intent);
                menu.add(0, 2, 0,
                        getString(R.string.GOTO) + getString(R.string.CHART))
                        .setIntent(intent);
            }
        }
        String addstr = null;
        String mnsstr = null;
        menu.add(0, 9, 0, R.string.TIT);
        // Font and sensitivity offsets live in the preferences file named "TQAndroid".
        SharedPreferences settings = getSharedPreferences("TQAndroid", 0);

        int font_adj = settings.getInt("fontadj_monitor", 0);
        addstr = getResources().getString(R.string.FONT_ADD);
        mnsstr = getResources().getString(R.string.FONT_REDUCE);
        // A positive offset is shown with an explicit plus, a negative one with its own minus, and
        // zero adds no suffix; e.g. 2 gives "(CURRENT:+2)".
        if(font_adj > 0)
        {
            addstr += "(" + getResources().getString(R.string.CURRENT) + ":+" + font_adj + ")" ;
            mnsstr += "(" + getResources().getString(R.string.CURRENT) + ":+" + font_adj + ")" ;

        }
        else if (font_adj<0)
        {
            addstr += "(" + getResources().getString(R.string.CURRENT) + ":" + font_adj + ")" ;
            mnsstr += "(" + getResources().getString(R.string.CURRENT) + ":" + font_adj + ")" ;

        }
        menu.add(0, 10, 0, addstr);
        menu.add(0, 11, 0, mnsstr);

        int sens_adj = settings.getInt("sensadj_monitor", 0);
        addstr = getResources().getString(R.string.SENS_ADD);
        mnsstr = getResources().getString(R.string.SENS_REDUCE);

        // The sensitivity label shows the negated stored value, because the SENS_ADD item stores
        // -1 per press. Two presses store -2 and are shown as "+2".
        if(sens_adj > 0)
        {
            addstr += "(" + getResources().getString(R.string.CURRENT) + ":" + (0-sens_adj) + ")" ;
            mnsstr += "(" + getResources().getString(R.string.CURRENT) + ":" + (0-sens_adj) + ")" ;

        }
        else if (sens_adj<0)
        {
            addstr += "(" + getResources().getString(R.string.CURRENT) + ":+" + (0-sens_adj) + ")" ;
            mnsstr += "(" + getResources().getString(R.string.CURRENT) + ":+" + (0-sens_adj) + ")" ;
        }

        menu.add(0, 13, 0, addstr);
        menu.add(0, 14, 0, mnsstr);

        // The login item is in group 2, apart from the other items.
        if (TQMisc.getLogonFlag() == TQMisc.STATE_NOT_CONNECT)
            menu.add(2, 12, 0, getString(R.string.LOGIN));

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Ids 0 to 2 open teletext, quote or chart with the symbol intent attached in
     * onPrepareOptionsMenu; 9 opens the title editor for a result; 10 and 11 change the font; 13
     * and 14 change sensitivity in the opposite sign to their labels. The R.id cases come from the
     * inflated list menu. It always reports the item as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        Intent intent;
        int id = item.getItemId();
        switch (id) {
            case 0:
                intent = item.getIntent();
                intent.setClass(this, TQTeletext.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case 1:
                intent = item.getIntent();
                intent.setClass(this, TQQuote.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case 2:
                intent = item.getIntent();
                intent.setClass(this, TQChart.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case 9:
                intent = new Intent();
                intent.setClass(this, TQMonitorTitleEditor.class);
                intent.putExtra("index", pageIndex);
                startActivityForResult(intent, GET_CODE);

                break;
            case 10:
                adjustFontSize(1);
                break;
            case 11:
                adjustFontSize(-1);
                break;
            case 12:
                showLogin();
                break;
            case 13:
                adjustSensitivity(-1);
                break;
            case 14:
                adjustSensitivity(1);
                break;
            case R.id.menu_add:
                // The add item is refused once the list has MAX_ROW rows, and a warning is shown
                // instead.
                if (adapter.codeArray.size() < MAX_ROW) {
                    EditorDialog dialog = new EditorDialog(this, this, this);
                    dialog.setLastIndex(adapter.getSelectIndex());
                    dialog.setEditType("add");
                    dialog.show();
                    dialog.setLastCode("");
                } else {
                    showMaxLineWarning();
                }
                break;
            case R.id.menu_edit:
                if (adapter.getSelectIndex() >= 0) {

                    EditorDialog dialog = new EditorDialog(this, this, this);
                    dialog.setLastIndex(adapter.getSelectIndex());
                    dialog.setEditType("edit");
                    dialog.show();
                    dialog.setLastCode(adapter.getSelectCode());
                }
                break;
            case R.id.menu_del:
                if (adapter.getSelectIndex() >= 0)
                    onDel(adapter.getSelectIndex());
                break;
            case R.id.menu_up:
                if (adapter.getSelectIndex() > 0)
                    onUpDown(adapter.getSelectIndex(), -1);
                break;
            case R.id.menu_down:
                // getCount equals the number of codes, so down is allowed for every row but the
                // last.
                if (adapter.getSelectIndex() >= 0 && adapter.getSelectIndex() < adapter.getCount() - 1)
                    onUpDown(adapter.getSelectIndex(), 1);
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Stores the running font offset and shifts the model's shared code and name sizes by the same
     * step, so the offset saved and the model size stay in step. getView reads the model sizes on
     * the next repaint.
     */
    public void adjustFontSize(int fontDelta){
        SharedPreferences settings = getSharedPreferences("TQAndroid", 0);
        int font_adj = settings.getInt("fontadj_monitor", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("fontadj_monitor", font_adj + fontDelta);
        editor.commit();

        float codeSize = monitorModel.getCodeFontSize();
        float nameSize = monitorModel.getNameFontSize();

        monitorModel.updateCodeFontSize(codeSize+fontDelta);
        monitorModel.updateNameFontSize(nameSize+fontDelta);

        adapter.notifyDataSetChanged();
        listView.setAdapter(adapter);
    }

    /**
     * Moves TQMisc.curr_hold_dip by 2 * mSen and stores the running count. A step that would leave
     * it at or below 0, or at or above half the screen width, is refused with a tip and stores
     * nothing; e.g. at 2 with mSen -1 the result 0 is refused.
     */
    public void adjustSensitivity(int mSen){
        SharedPreferences settings = getSharedPreferences("TQAndroid", 0);
        int sens_adj = settings.getInt("sensadj_monitor", 0);
        if(TQMisc.curr_hold_dip + 2*mSen <= 0 || TQMisc.curr_hold_dip + 2*mSen >= width/2)
        {
            String str = getResources().getString(R.string.MAX_MIN_SENS);
            ((TQApp) getApplicationContext()).getIUI().showTip(str, Toast.LENGTH_SHORT);
        }
        else
        {
            TQMisc.curr_hold_dip += 2*mSen;

            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("sensadj_monitor", sens_adj + mSen);
            editor.commit();
        }

        // The list repaints in every case, including when the change was refused.
        adapter.notifyDataSetChanged();
    }

    /**
     * Refreshes the headers and registers with the model before any request, so the callbacks
     * reach this activity. When connected it requests every non-blank code by row index, treating
     * the text "null" as blank. When not connected but data was requested earlier, it replays the
     * cache row by row.
     */
    @Override
    public void onStart() {
        tit_ids = getSavedTitIds();
        x = 0;
        updateTitle(tit_ids);
        monitorModel.addIMonitorModel(this);
        if (TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED) {
            failedSyms.clear();
            for (int i = 0; i < adapter.codeArray.size(); i++) {
                String code = adapter.codeArray.get(i);
                if (code != null && !code.equals("") && !code.equals("null")) {
                    monitorModel.requestSym(i, code);
                }
            }
        } else
        {
            if(this.monitorModel.isRequested())
            {
                for(int i=0; i< adapter.codeArray.size(); i++)
                    monitorModel.requestCache(i);
            }
        }

        super.onStart();
    }

    /**
     * Persists the symbol list for this page before unregistering, so a later onCreate rebuilds
     * the same rows.
     */
    @Override
    public void onStop() {
        try {
            // Unregisters first. Any exception during the save is only logged, so super.onStop
            // still runs.
            monitorModel.removeIMonitorModel(this);
            SharedPreferences.Editor editor = getSharedPreferences(getResources().getString(R.string.PREF_NAME), 0).edit();
            // The saved string has the same comma-terminated form that onCreate parses.
            String formatedSyms = adapter.getFormatedSyms();
            editor.putString(TQMonitor.PREF_MONITOR + (pageIndex + 1), formatedSyms);
            editor.commit();
        } catch (Exception e) {
            TQMisc.debugEx("Exception at TQMonitor.onStop" + e.getMessage());
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Cancelling the timer and removing queued messages stops repaints of a destroyed
        // activity.
        timer.cancel();
        timerHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Rebuilds the layout and adapter from the current symbol list, because the column count and
     * widths depend on orientation. Every row is then refilled from the model's cache.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // These take the earlier captured metrics. The local metrics below then supply the values
        // for the new orientation, width in particular.
        scale = metrics.scaledDensity;
        density = metrics.density;
        width = metrics.widthPixels;
        setContentView(R.layout.monitor);

        Intent intent = getIntent();
        pageIndex = intent.getIntExtra("index", 0);
        String codes = null;
        // The codes come from the current adapter, not from preferences. Blank codes become empty
        // tokens, and StringTokenizer skips them, so blank rows are dropped by the rebuild.
        codes = adapter.getFormatedSyms();
        DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
        scale = metrics.scaledDensity;
        density = metrics.density;
        width = metrics.widthPixels;
        String[] strs;
        if (codes != null) {
            StringTokenizer st = new StringTokenizer(codes, ",");
            strs = new String[st.countTokens()];
            int index = 0;
            while (st.hasMoreElements()) {
                String key = st.nextToken();
                strs[index] = key;
                index++;
            }
        } else
            strs = new String[]{};

        listView = (ListView) findViewById(R.id.monitor_items);

        // The new adapter selects its last row and starts with blank values; the cache replay at
        // the end refills them.
        adapter = new EfficientAdapter(this, strs);

        listView.setAdapter(adapter);
        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                adapter.setSelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                adapter.setSelected(-1);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setSelected(position);
            }

        });
        tit_ids = getSavedTitIds();
        x = 0;
        updateTitle(tit_ids);
        // Asks the model to resend its cached values for each row index, which arrive through
        // updateValue.
        for (int i = 0; i < strs.length; i++) {
            monitorModel.requestCache(i);

        }
    }

    /**
     * dir 1 shifts the column window right by one while columns remain past the visible count;
     * otherwise a last-column tip is shown. dir 0 shifts left down to 0. The visible count follows
     * the same rule as getView. Example: 12 titles in portrait with 4 visible lets x rise to 8,
     * where 8 + 4 = 12 stops the next step.
     */
    @Override
    public void onTouchMoved(int dir) {
        if (dir == 1) {
            int cols = PORT480_COLS;
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                cols = LAND800_COLS;
                if (width > 1000) {
                    if (metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
                        cols = LAND720_COLS;
                    } else if (metrics.densityDpi < DisplayMetrics.DENSITY_HIGH) {
                        cols = LAND1024_COLS;
                    }
                }
            } else {
                if ((width >= 600 && !(density >= 3.0) && width != 720)) {
                    cols = PORT600_COLS;
                }
            }
            if (x + cols < tit_ids.length) {
                x++;
                // The repaint here also shows any pending values, so the flag ends up cleared.
                isDataCome = true;
                updateTitle(tit_ids);
                adapter.notifyDataSetChanged();
                isDataCome = false;
            } else {
                String str = getResources().getString(R.string.LAST_COL);
                ((TQApp) getApplicationContext()).getIUI().showTip(str, Toast.LENGTH_SHORT);
            }

        } else if (dir == 0) {

            if (this.x > 0) {
                x--;
                isDataCome = true;
                updateTitle(tit_ids);
                adapter.notifyDataSetChanged();
                isDataCome = false;
            }
        }

    }

    /**
     * Called with the row of a touched column view; that row becomes selected.
     */
    @Override
    public void onListTouched(int index) {
        adapter.setSelected(index);
    }

    /**
     * Finds the title key at array column index, takes its 1-based position in head_strs (unknown
     * keys fall back to 1), and returns MonitorModel.unifyV at that position, or 0 when the
     * position is past the array or no key is found.
     */
    private int getUniTypeFromColIndex(int index)
    {
        String keyStr = getTitleKey(index);
        if(!keyStr.equals(""))
        {
            int idx = 0;
            for(idx=0; idx < head_strs.length; idx++)
            {
                if(keyStr.equals(head_strs[idx]))
                {
                    break;
                }
            }
            idx = (idx < head_strs.length) ? idx + 1 : 1;
            return (idx < MonitorModel.unifyV.length) ? MonitorModel.unifyV[idx] : 0;

        }
        else
        {
            return 0;
        }

    }

    /**
     * Reverse lookup by scanning the map; returns "" when no key has that position.
     */
    private String getTitleKey(int index)
    {
        String key = "";
        for (Map.Entry<String, Integer> entry : updateTitMap.entrySet()) {
            key = entry.getKey();
            int val = entry.getValue();
            if(val ==index)
                return key;
        }
        return "";
    }

    /**
     * The column argument is not used; the popup is built for the row.
     */
    @Override
    public void onLongTouched(View v, int pos,int col) {
        showMenu(v, pos);
    }

    /**
     * Builds the same items as the options menu, without the XML list items and without the login
     * item, and anchors them to the pressed view. Choices come back through onMenuItemClick.
     */
    public void showMenu(View v, int position) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.setOnMenuItemClickListener(this);
        popup.inflate(R.layout.popupmenu);
        String sym = adapter.getSymbol(position);
        Menu menu = popup.getMenu();
        if (sym != null && !sym.equals("")) {
            Intent intent = new Intent();
            intent.putExtra("symbol", sym);
            String fpg = ((TQApp) getApplicationContext()).getIData().getFullpage(sym.toUpperCase());
            if (fpg != null && (fpg.equalsIgnoreCase("hkexs.fpg") || fpg.equalsIgnoreCase("hkexw.fpg"))) {
                menu.add(0, 0, 0, getString(R.string.GOTO)
                        + getString(R.string.MENU_TELE)).setIntent(intent);
                menu.add(0, 1, 0, getString(R.string.GOTO)
                        + getString(R.string.QUOTE)).setIntent(intent);
                menu.add(0, 2, 0, getString(R.string.GOTO)
                        + getString(R.string.CHART)).setIntent(intent);
            } else {
                menu.add(0, 1, 0, getString(R.string.GOTO)
                        + getString(R.string.QUOTE)).setIntent(intent);
                menu.add(0, 2, 0, getString(R.string.GOTO)
                        + getString(R.string.CHART)).setIntent(intent);
            }
        }
        String addstr = null;
        String mnsstr = null;

        SharedPreferences settings = getSharedPreferences("TQAndroid", 0);
        int font_adj = settings.getInt("fontadj_monitor", 0);
        addstr = getResources().getString(R.string.FONT_ADD);
        mnsstr = getResources().getString(R.string.FONT_REDUCE);
        if (font_adj > 0) {
            addstr += "(" + getResources().getString(R.string.CURRENT) + ":+" + font_adj + ")";
            mnsstr += "(" + getResources().getString(R.string.CURRENT) + ":+" + font_adj + ")";

        } else if (font_adj < 0) {
            addstr += "(" + getResources().getString(R.string.CURRENT) + ":" + font_adj + ")";
            mnsstr += "(" + getResources().getString(R.string.CURRENT) + ":" + font_adj + ")";

        }

        menu.add(0, 9, 0, R.string.TIT);
        menu.add(0, 10, 0, addstr);
        menu.add(0, 11, 0, mnsstr);

        int sens_adj = settings.getInt("sensadj_monitor", 0);
        addstr = getResources().getString(R.string.SENS_ADD);
        mnsstr = getResources().getString(R.string.SENS_REDUCE);

        if (sens_adj > 0) {
            addstr += "(" + getResources().getString(R.string.CURRENT) + ":" + (0 - sens_adj) + ")";
            mnsstr += "(" + getResources().getString(R.string.CURRENT) + ":" + (0 - sens_adj) + ")";

        } else if (sens_adj < 0) {
            addstr += "(" + getResources().getString(R.string.CURRENT) + ":+" + (0 - sens_adj) + ")";
            mnsstr += "(" + getResources().getString(R.string.CURRENT) + ":+" + (0 - sens_adj) + ")";
        }

        menu.add(0, 13, 0, addstr);
        menu.add(0, 14, 0, mnsstr);

        popup.show();
    }

    /**
     * Keeps three lists indexed by row, the codes, the names and one array of column values per
     * row of length tit_ids.length, and every add, delete and swap updates all three together.
     * selectedIndex marks the highlighted row that the edit, delete and move commands act on.
     */
    private class EfficientAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private List<String> codeArray = new ArrayList<String>();
        private List<String> nameArray = new ArrayList<String>();
        private List<String[]> arrays = new ArrayList<String[]>();
        /**
         * -1 means no row; otherwise a row index.
         */
        private int selectedIndex = 0;

        public EfficientAdapter(Context context, String[] strs) {
            // Cache the LayoutInflater to avoid
            // asking for a new one each time.
            selectedIndex = 0;
            mInflater = LayoutInflater.from(context);

            // Stops at the first null entry. Blank entries and the text "null" become rows with an
            // empty code, and every row starts with an empty name.
            for (int i = 0; i < strs.length; i++) {
                if (strs[i] == null)
                    break;
                if (!strs[i].equals("") && !strs[i].equals("null"))
                    codeArray.add(strs[i]);
                else
                    codeArray.add("");
                nameArray.add("");

            }

            reInitStringArrays();
            // The last row starts selected, or -1 for an empty list, so a first add inserts at
            // index 0.
            selectedIndex = codeArray.size() - 1;

        }

        /**
         * Discards all values and gives each code a blank array of the current title width; names
         * are kept.
         */
        private void reInitStringArrays() {
            arrays.clear();


            for (int j = 0; j < codeArray.size(); j++) {
                arrays.add(new String[tit_ids.length]);

                for (int i = 0; i < arrays.get(j).length; i++) {
                    arrays.get(j)[i] = "";
                }
            }
        }

        public int getCount() {
            return codeArray.size();
        }

        /**
         * Items are identified only by their position.
         */
        public Object getItem(int position) {

            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public int getSelectIndex() {
            return selectedIndex;
        }

        /**
         * Returns "" when nothing valid is selected, which the menus treat as no symbol.
         */
        public String getSelectCode() {
            return selectedIndex >= 0 && selectedIndex < codeArray.size() ? codeArray.get(selectedIndex) : "";
        }

        public String getSymbol(int index) {
            return index >= 0 && index < codeArray.size() ? codeArray.get(index) : "";
        }

        /**
         * Returns "" for a row or column past the stored arrays.
         */
        public String getSelectVal(int index, int col) {
            if(index<arrays.size())
            {
                String[] vals = arrays.get(index);
                return  col < vals.length ? vals[col] : "";
            }
            else
                return "";
        }

        /**
         * -1 is ignored, so a selection is never cleared here; each accepted call repaints.
         */
        public void setSelected(int index) {
            if (index != -1) {
                selectedIndex = index;
                notifyDataSetChanged();
            }
        }

        /**
         * Inserts a blank row after index, selects it and saves the list at once; index -1 inserts
         * at the top.
         */
        public void addCode(int index, String code) {
            codeArray.add(index + 1, code);

            String[] strv = new String[tit_ids.length];
            for (int j = 0; j < strv.length; j++) {
                strv[j] = "";
            }
            arrays.add(index + 1, strv);
            nameArray.add(index + 1, "");
            selectedIndex = index + 1;
            // save the new symbol list
            SharedPreferences.Editor editor = getSharedPreferences(getResources().getString(R.string.PREF_NAME), 0).edit();
            String formatedSyms = getFormatedSyms();
            editor.putString(TQMonitor.PREF_MONITOR + (pageIndex + 1), formatedSyms);
            editor.commit();
        }

        /**
         * After removal the selection stays at the same index, which now holds the following row,
         * moves to the new last row when the last row was deleted, or becomes -1 when the list
         * empties. Example: deleting row 2 of 3 leaves 2 rows and selects row 1. The list is saved
         * at once.
         */
        public void delRow(int index) {
            codeArray.remove(index);
            arrays.remove(index);
            nameArray.remove(index);

            if (codeArray.size() == 0) {
                selectedIndex = -1;
            } else if (index == codeArray.size()) {
                selectedIndex = index - 1;
            } else {
                selectedIndex = index;
            }

            // save the new symbol list
            SharedPreferences.Editor editor = getSharedPreferences(getResources().getString(R.string.PREF_NAME), 0).edit();
            String formatedSyms = getFormatedSyms();
            editor.putString(TQMonitor.PREF_MONITOR + (pageIndex + 1), formatedSyms);
            editor.commit();
        }

        /**
         * Saves row's entries, then swaps them with row + dir in each of the three lists and moves
         * the selection with the row. Example: row 2 with dir -1 swaps rows 1 and 2 and selects
         * row 1. Callers check that row + dir exists.
         */
        public void onUpDown(int row, int dir) {
            String tmpCode = row < codeArray.size() ? codeArray.get(row) : "";
            String[] tmpStrs = null;
            String tmpName = "";
            if (row < arrays.size())
                tmpStrs = arrays.get(row);

            if (row < nameArray.size())
                tmpName = nameArray.get(row);

            if (row + dir < codeArray.size()) {
                codeArray.set(row, codeArray.get(row + dir));
                codeArray.set(row + dir, tmpCode);
            }

            if (row + dir < nameArray.size()) {
                nameArray.set(row, nameArray.get(row + dir));
                nameArray.set(row + dir, tmpName);
            }


            if (row + dir < arrays.size()) {
                arrays.set(row, arrays.get(row + dir));
                if (tmpStrs != null)
                    arrays.set(row + dir, tmpStrs);
            }

            this.setSelected(row + dir);

        }

        /**
         * Binds up to nine column views once per new row view, the number set by orientation,
         * width and density, then fills code, name, font sizes and the values from x onward, and
         * colours the change and change-percent cells by sign. Any exception is swallowed and the
         * view is returned as far as it was filled.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            try {

                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.monitor_item, null);
                    holder = new ViewHolder();
                    holder.code = (TextView) convertView.findViewById(R.id.code);
                    holder.name = (TextView) convertView.findViewById(R.id.name);
                    LinearLayout codePanel = convertView.findViewById(R.id.code_layout);
                    // Layout param widths are in pixels. The code panel is 85 in portrait, 140 in
                    // landscape and 220 in landscape wider than 1000; portrait uses 130 from 600
                    // and 210 from 1000.
                    codePanel.getLayoutParams().width = 85;

                    holder.cols[0] = (TouchableTextView) convertView.findViewById(R.id.col1);
                    holder.cols[0].setColIndex(0);
                    holder.cols[1] = (TouchableTextView) convertView.findViewById(R.id.col2);
                    holder.cols[1].setColIndex(1);
                    holder.cols[2] = (TouchableTextView) convertView.findViewById(R.id.col3);
                    holder.cols[2].setColIndex(2);
                    holder.cols[3] = (TouchableTextView) convertView.findViewById(R.id.col4);
                    holder.cols[3].setColIndex(3);
                    holder.cols[0].setIListListener(TQMonitor.this);
                    holder.cols[1].setIListListener(TQMonitor.this);
                    holder.cols[2].setIListListener(TQMonitor.this);
                    holder.cols[3].setIListListener(TQMonitor.this);
                    if (TQMonitor.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        codePanel.getLayoutParams().width = 140;
                        holder.cols[4] = (TouchableTextView) convertView.findViewById(R.id.col5);
                        holder.cols[5] = (TouchableTextView) convertView.findViewById(R.id.col6);
                        holder.cols[6] = (TouchableTextView) convertView.findViewById(R.id.col7);
                        holder.cols[4].setIListListener(TQMonitor.this);
                        holder.cols[5].setIListListener(TQMonitor.this);
                        holder.cols[6].setIListListener(TQMonitor.this);
                        holder.cols[4].setColIndex(4);
                        holder.cols[5].setColIndex(5);
                        holder.cols[6].setColIndex(6);
                        if (TQMonitor.this.width > 1000) {
                            codePanel.getLayoutParams().width = 220;
                            if (TQMonitor.this.metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
                                // At extra-high density the eighth column is bound only when the
                                // layout has it.
                                if (convertView.findViewById(R.id.col8) != null) {
                                    holder.cols[7] = (TouchableTextView) convertView.findViewById(R.id.col8);
                                    holder.cols[7].setIListListener(TQMonitor.this);
                                    holder.cols[7].setColIndex(7);
                                }
                            } else if (TQMonitor.this.metrics.densityDpi >= DisplayMetrics.DENSITY_HIGH) {

                            } else {
                                holder.cols[7] = (TouchableTextView) convertView.findViewById(R.id.col8);
                                holder.cols[8] = (TouchableTextView) convertView.findViewById(R.id.col9);
                                holder.cols[7].setColIndex(7);
                                holder.cols[8].setColIndex(8);
                                holder.cols[7].setIListListener(TQMonitor.this);
                                holder.cols[8].setIListListener(TQMonitor.this);
                            }
                        }
                    } else {
                        if (TQMonitor.this.width >= 1000) {
                            codePanel.getLayoutParams().width = 210;
                        } else if (TQMonitor.this.width >= 600) {
                            codePanel.getLayoutParams().width = 130;
                        }
                        if (TQMonitor.this.width >= 600) {
                            TouchableTextView col5View = convertView.findViewById(R.id.col5);
                            if (col5View != null) {
                                holder.cols[4] = (TouchableTextView) convertView.findViewById(R.id.col5);
                                holder.cols[4].setIListListener(TQMonitor.this);
                                holder.cols[4].setColIndex(4);
                            }
                        }
                    }
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // telch and telchp are the array columns of the change and change-percent keys, or
                // -1 when that key is not shown.
                Integer idx = updateTitMap.get("TELE_CH");
                int telch = 0;
                if (idx != null)
                    telch = idx;
                else
                    telch = -1;

                idx = updateTitMap.get("TELE_CHP_S");
                int telchp = 0;
                if (idx != null)
                    telchp = idx;
                else
                    telchp = -1;

                // Each column view is told its row so touch callbacks report the right position.
                for (int k = 0; k < holder.cols.length; k++) {
                    if (holder.cols[k] != null)
                        holder.cols[k].setPosition(position);
                }

                // The selected row is orange; other rows alternate two colours by even and odd
                // position.
                if (position == this.selectedIndex) {
                    convertView.setBackgroundDrawable(null);
                    convertView.setBackgroundColor(getResources().getColor(R.drawable.orange));

                } else {

                    convertView.setBackgroundColor(position % 2 == 0 ? getResources().getColor(R.drawable.relax5) : getResources().getColor(R.drawable.relax4));
                }

                holder.code.setText(codeArray.get(position));
                holder.name.setText(nameArray.get(position));

                // Sizes are shared through the model, and 0 means not yet set.
                float code_text_size = monitorModel.getCodeFontSize();
                float name_text_size = monitorModel.getNameFontSize();

                if (code_text_size == 0) {
                    // initialization
                    code_text_size = holder.code.getTextSize() / TQMonitor.this.scale;
                    name_text_size = holder.name.getTextSize() / TQMonitor.this.scale;
                    SharedPreferences settings = getSharedPreferences("TQAndroid", 0);

                    int font_adj = settings.getInt("fontadj_monitor", 0);
                    if (font_adj != 0) {
                        code_text_size += font_adj;
                        name_text_size += font_adj;
                    }

                    monitorModel.updateCodeFontSize(code_text_size);
                    monitorModel.updateNameFontSize(name_text_size);
                }

                holder.code.setTextSize(code_text_size);
                holder.name.setTextSize(name_text_size);

                // shrink the font of long codes
                if (codeArray.get(position).length() > 8)
                {

                    // Codes longer than 8 characters are drawn 4 sp below the first data column's
                    // size, and codes of 7 or 8 characters 2 sp below.
                    float fsize = holder.cols[0].getTextSize() / TQMonitor.this.scale;
                    holder.code.setTextSize(TypedValue.COMPLEX_UNIT_SP, fsize - 4.0f);

                } else if (codeArray.get(position).length() > 6) {
                    float fsize = holder.cols[0].getTextSize() / TQMonitor.this.scale;
                    holder.code.setTextSize(TypedValue.COMPLEX_UNIT_SP, fsize - 2.0f);
                }

                // Visible column count: landscape gives 8 at extra-high density above width 1000,
                // 7 at high, 9 below high and 7 at width 1000 or less; portrait gives 5 when width
                // is at least 600, density is below 3 and width is not 720, otherwise 4.
                int cols = PORT480_COLS;
                if (TQMonitor.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (TQMonitor.this.width > 1000) {
                        if (TQMonitor.this.metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
                            cols = LAND720_COLS;
                        } else if (TQMonitor.this.metrics.densityDpi >= DisplayMetrics.DENSITY_HIGH) {
                            cols = LAND800_COLS;
                        } else {
                            cols = LAND1024_COLS;
                        }
                    } else
                        cols = LAND800_COLS;
                } else {

                    if ((TQMonitor.this.width >= 600 && !(TQMonitor.this.density >= 3.0) && TQMonitor.this.width != 720)) {
                        cols = PORT600_COLS;
                    }
                }

                if (position < arrays.size()) {

                    // Cell k shows array column x + k and is blanked past the end; with x = 2 and
                    // 4 cells, columns 2 to 5 are shown. Cell text takes the code font size.
                    for (int k = 0; k < cols; k++) {

                        if (TQMonitor.this.x + k < arrays.get(position).length) {
                            if (holder.cols[k] != null) {
                                holder.cols[k].setText(arrays.get(position)[TQMonitor.this.x + k]);
                                holder.cols[k].setTextSize(code_text_size);
                            }
                        } else {
                            if (holder.cols[k] != null) {
                                holder.cols[k].setText("");
                            }
                        }

                    }
                }

                // color the change column by sign
                if (telch >= 0) {
                    if (arrays.get(position)[telch].startsWith("-")) {

                        if (telch - TQMonitor.this.x >= 0 && telch - TQMonitor.this.x < cols && telch - TQMonitor.this.x < holder.cols.length) {
                            holder.cols[telch - TQMonitor.this.x].setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_red));
                            holder.cols[telch - TQMonitor.this.x].setTextColor(Color.WHITE);

                        }

                    } else if (arrays.get(position)[telch].startsWith("+")) {

                        if (telch - TQMonitor.this.x >= 0 && telch - TQMonitor.this.x < cols && telch - TQMonitor.this.x < holder.cols.length ) {
                            // A "+" followed by text that is not a number is coloured green.
                            if (arrays.get(position)[telch].length() > 0 && isZeroChange(arrays.get(position)[telch].substring(1))) {
                                holder.cols[telch - TQMonitor.this.x].setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_gray));
                                holder.cols[telch - TQMonitor.this.x].setTextColor(Color.WHITE);
                            } else {
                                holder.cols[telch - TQMonitor.this.x].setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_green));
                                holder.cols[telch - TQMonitor.this.x].setTextColor(Color.WHITE);
                            }
                        }

                    } else {

                        if (telch - TQMonitor.this.x >= 0 && telch - TQMonitor.this.x < cols && telch - TQMonitor.this.x < holder.cols.length) {
                            holder.cols[telch - TQMonitor.this.x].setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_gray));
                            holder.cols[telch - TQMonitor.this.x].setTextColor(Color.WHITE);

                        }
                    }
                }
                // color the change-percent column by sign
                if (telchp >= 0)
                {
                    // Same colouring rule as above for the change-percent column.
                    if (arrays.get(position)[telchp].startsWith("-")) {

                        if (telchp - TQMonitor.this.x >= 0 && telchp - TQMonitor.this.x < cols && telchp - TQMonitor.this.x < holder.cols.length) {
                            holder.cols[telchp - TQMonitor.this.x].setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_red));
                            holder.cols[telchp - TQMonitor.this.x].setTextColor(Color.WHITE);

                        }

                    } else if (arrays.get(position)[telchp].startsWith("+")) {

                        if (telchp - TQMonitor.this.x >= 0 && telchp - TQMonitor.this.x < cols && telchp - TQMonitor.this.x < holder.cols.length) {
                            if (isZeroChange(arrays.get(position)[telchp].substring(1))) {
                                holder.cols[telchp - TQMonitor.this.x].setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_gray));
                                holder.cols[telchp - TQMonitor.this.x].setTextColor(Color.WHITE);

                            } else {
                                holder.cols[telchp - TQMonitor.this.x].setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_green));
                                holder.cols[telchp - TQMonitor.this.x].setTextColor(Color.WHITE);
                            }
                        }

                    } else {

                        if (telchp - TQMonitor.this.x >= 0 && telchp - TQMonitor.this.x < cols && telchp - TQMonitor.this.x < holder.cols.length) {
                            holder.cols[telchp - TQMonitor.this.x].setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_gray));
                            holder.cols[telchp - TQMonitor.this.x].setTextColor(Color.WHITE);

                        }
                    }
                }

                // Row views are recycled, so every other visible cell is reset to no background
                // and black text to clear colours left from a previous row.
                for (int k = 0; k < cols && k < holder.cols.length; k++) {
                    if (k != telchp - TQMonitor.this.x && k != telch - TQMonitor.this.x) {
                        if (k < holder.cols.length && holder.cols[k] != null) {
                            holder.cols[k].setBackgroundDrawable(null);
                            holder.cols[k].setTextColor(Color.BLACK);
                        }
                    }
                }

            } catch (Exception e) {
            }
            return convertView;
        }

        /**
         * True when the text parses to zero, e.g. "0" or "0.00"; text that does not parse returns
         * false.
         */
        private boolean isZeroChange(String s) {
            try {
                return Double.parseDouble(s) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }

        /**
         * Every code gets a trailing comma, e.g. ["0005", "0700"] gives "0005,0700," and an empty
         * list gives "". Blank codes leave empty entries, which the comma parsers skip.
         */
        public String getFormatedSyms() {
            // format all items into a comma-split string
            StringBuffer codeBuffer = new StringBuffer();
            for (int i = 0; i < codeArray.size(); i++) {
                codeBuffer.append(codeArray.get(i)).append(",");
            }
            return codeBuffer.toString();
        }

        class ViewHolder {
            TextView code;
            TextView name;
            /**
             * Sized to the number of default keys, so unbound cells stay null and are checked
             * before each use.
             */
            TouchableTextView[] cols = new TouchableTextView[head_strs.length];
        }

    }

    /**
     * Handles the popup ids the same way as the options menu, except that teletext and quote start
     * without the new-task flag. It returns false in every case.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case 0:
                intent = item.getIntent();
                intent.setClass(this, TQTeletext.class);
                startActivity(intent);
                break;
            case 1:
                intent = item.getIntent();
                intent.setClass(this, TQQuote.class);
                startActivity(intent);
                break;
            case 2:
                intent = item.getIntent();
                intent.setClass(this, TQChart.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case 9:
                intent = new Intent();
                intent.setClass(this, TQMonitorTitleEditor.class);
                intent.putExtra("index", pageIndex);
                startActivityForResult(intent, GET_CODE);
                break;
            case 10:
                adjustFontSize(1);
                break;
            case 11:
                adjustFontSize(-1);
                break;
            case 12:
                showLogin();
                break;
            case 13:
                adjustSensitivity(-1);
                break;
            case 14:
                adjustSensitivity(1);
                break;
            default:
                return false;
        }
        return false;
    }

    @Override
    public void connBroken() {
        super.connBroken();
        Log.d("TQMonitor", "connBroken");
        // Clearing the flag makes the next IOStarted request every symbol again.
        this.monitorModel.setIsRequested(false);
    }

    @Override
    public void IOStarted() {
        super.IOStarted();
        // Re-requests every non-blank code only when nothing has been requested yet, for example
        // after connBroken.
        if (!this.monitorModel.isRequested()) {
            failedSyms.clear();
            Log.d("TQMonitor", "IOStart");
            for (int i = 0; i < adapter.codeArray.size(); i++) {
                String code = adapter.codeArray.get(i);
                if (code != null && !code.equals("") && !code.equals("null")) {
                    monitorModel.requestSym(i, code);
                }
            }
        }
    }

    /**
     * Header cell k shows the title at x + k. These indices stay in range because onTouchMoved
     * keeps x at most tit_ids.length minus the visible count, and x stays 0 while there are fewer
     * titles than cells. A missing header view is caught and logged.
     */
    public void updateTitle(int[] titsIds) {
        try {
            TouchableTextView titCol1 = (TouchableTextView) findViewById(R.id.monitor_tit_col1);
            TouchableTextView titCol2 = (TouchableTextView) findViewById(R.id.monitor_tit_col2);
            TouchableTextView titCol3 = (TouchableTextView) findViewById(R.id.monitor_tit_col3);
            TouchableTextView titCol4 = (TouchableTextView) findViewById(R.id.monitor_tit_col4);

            if (titsIds.length > 0)
                titCol1.setText(getResources().getString(titsIds[x]));
            else titCol1.setText("");
            if (titsIds.length > 1)
                titCol2.setText(getResources().getString(titsIds[x + 1]));
            else titCol2.setText("");
            if (titsIds.length > 2) {
                titCol3.setText(getResources().getString(titsIds[x + 2]));
            } else titCol3.setText("");
            // The fourth header is blanked first and filled only when x + 3 is a valid title.
            titCol4.setText("");
            if (titsIds.length > 3) {
                if (x + 3 < titsIds.length)
                    titCol4.setText(getResources().getString(titsIds[x + 3]));
            }
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                {
                    TouchableTextView titCol5 = (TouchableTextView) findViewById(R.id.monitor_tit_col5);
                    TouchableTextView titCol6 = (TouchableTextView) findViewById(R.id.monitor_tit_col6);
                    TouchableTextView titCol7 = (TouchableTextView) findViewById(R.id.monitor_tit_col7);
                    titCol5.setIListListener(this);
                    titCol6.setIListListener(this);
                    titCol7.setIListListener(this);

                    if (titsIds.length > 4)
                        titCol5.setText(getResources().getString(titsIds[x + 4]));
                    else titCol5.setText("");
                    if (titsIds.length > 5)
                        titCol6.setText(getResources().getString(titsIds[x + 5]));
                    else titCol6.setText("");
                    if (titsIds.length > 6)
                        titCol7.setText(getResources().getString(titsIds[x + 6]));
                    else titCol7.setText("");

                    // Above width 1000, extra-high density adds an eighth header and densities
                    // below high add eighth and ninth headers, matching the column counts in
                    // getView.
                    if (this.width > 1000) {

                        if (this.metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
                            TouchableTextView titCol8 = (TouchableTextView) findViewById(R.id.monitor_tit_col8);
                            if (titCol8 != null) {
                                titCol8.setText("");
                                if (titsIds.length > 7)
                                    titCol8.setText(getResources().getString(titsIds[x + 7]));
                            }
                        }

                        if (this.metrics.densityDpi >= DisplayMetrics.DENSITY_HIGH) {

                        } else {
                            TouchableTextView titCol8 = (TouchableTextView) findViewById(R.id.monitor_tit_col8);
                            TouchableTextView titCol9 = (TouchableTextView) findViewById(R.id.monitor_tit_col9);
                            if (titCol8 != null && titCol9 != null) {
                                titCol8.setText("");
                                titCol9.setText("");
                                if (titsIds.length > 7)
                                    titCol8.setText(getResources().getString(titsIds[x + 7]));
                                if (titsIds.length > 8)
                                    titCol9.setText(getResources().getString(titsIds[x + 8]));
                            }
                        }
                    }
                }
            } else {
                // A portrait screen at least 600 wide labels a fifth header when the layout has
                // that view.
                if (this.width >= 600) {
                    TouchableTextView titCol5 = (TouchableTextView) findViewById(R.id.monitor_tit_col5);
                    if (titCol5 != null) {
                        if (titsIds.length > 4) {
                            titCol5.setText(getResources().getString(titsIds[x + 4]));
                        } else
                            titCol5.setText("");
                    }
                }
            }

        } catch (Exception e) {
            Log.e("updateTitle ", "Exception");
        }
    }

    @Override
    public void onSymbolSuccess(int n, String Code) {
    }

    /**
     * Keeps only the code before the first space, e.g. "0005 HK" becomes "0005", adds it once to
     * the failed list, and toasts every failure since the last batch, e.g. "0005,9999" followed by
     * the not-found text.
     */
    @Override
    public void onSymbolFail(int n, String Code, String msg) {
        Bundle bundle = new Bundle();
        bundle.putInt("MessageType", 6);
        String Code1 = Code.trim();
        int sIndex = Code1.indexOf(" ");
        if (sIndex != -1)
            Code1 = Code1.substring(0, sIndex);

        if (!failedSyms.contains(Code1))
            failedSyms.add(Code1);

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < failedSyms.size(); i++) {
            sb.append(failedSyms.get(i));
            if (i != failedSyms.size() - 1)
                sb.append(",");
        }

        Toast.makeText(this, sb.toString() + " " + getResources().getString(R.string.SYM_NOTFOUND),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Model column 0 is the row's name, which passes through big5ToGB first in the zh_CN locale.
     * Column n >= 1 is head_strs[n - 1], stored at that key's position in updateTitMap, and
     * dropped when the key is not shown. Example: column 2 is TELE_CH, which lands in array column
     * 1 when TELE_CH is the second checked key. Nothing repaints here; the timer does it within a
     * second.
     */
    @Override
    public void updateValue(int row_n, int col_n, String fValue) {
        if (col_n == 0) {
            if (TQMisc.LOCALE.equals("zh_CN"))
                fValue = app.big5ToGB(fValue);
            // The row guard checks that an array exists for row_n; column 0 is always inside it.
            if (row_n < adapter.arrays.size() && col_n < adapter.arrays.get(row_n).length) {
                adapter.nameArray.set(row_n, fValue);
            }
        } else {
            String key = head_strs[col_n - 1];
            Integer val = updateTitMap.get(key);


            if (val != null) {
                col_n = updateTitMap.get(key);
                if (row_n < adapter.arrays.size() && col_n < adapter.arrays.get(row_n).length) {
                    adapter.arrays.get(row_n)[col_n] = fValue;
                }
            }
        }
        isDataCome = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Only a non-cancelled title editor result counts, and onTitleChanged runs only when its
        // action is "OK".
        if (requestCode != GET_CODE || resultCode == RESULT_CANCELED)
            return;
        Intent Rintent = intent;
        if (Rintent == null)
            return;

        String results = Rintent.getAction();
        if (results.equals("OK")) {
            onTitleChanged();
        }
    }

    @Override
    public void onCancelClick() {

    }

}
