/*
 * Shows one page of a watch list of market symbols: each row has a left code and name cell and
 * right-hand value columns whose titles come from saved preferences. onCreate reads the page index
 * from the intent and loads the page's comma-separated codes and visible column keys. onStart
 * builds the views, registers with the shared MonitorModel and asks it for data; onStop
 * unregisters, saves the codes and unbinds the views. The model pushes values back through
 * updateValue, which maps its fixed column order onto the visible column positions. The buttons
 * and popup menu edit, reorder or delete rows, change font sizes or open other screens, and each
 * row change is passed to the model and saved.
 */
package selralor;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import chart.TQChart;

import com.tq.R;
import com.tq.TQApp;

import hk.TQTeletext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import misc.TQCompatActivity;
import misc.TQMisc;

import model.IMonitorListener;
import model.MonitorModel;

import monitor.EditorDialog;
import monitor.TQMonitor;
import monitor.TQMonitorTitleEditor;

import quote.TQQuote;

public class TQMonitorNew extends TQCompatActivity implements IMonitorListener, View.OnClickListener, EditorDialog.EditorDialogListener {

    /**
     * Zero-based page number taken from the "index" extra, while every preference key adds one to
     * it, so page 0 reads and writes "Monitor1", "Monitor_Title1" and "Monitor_Title_Checks1".
     */
    int pageIndex = 0;
    /**
     * Row list built by loadSaved in onCreate and handed to the content adapter in createView, so
     * the adapter works on these same row objects.
     */
    private ArrayList<MonitorItem> mDataList = new ArrayList<MonitorItem>();
    public static final int DEFAULT_ROWS = 0;
    public static final String PREF_MONITOR = "Monitor";
    public static final String PREF_MONITOR_TIT = "Monitor_Title";
    public static final String PREF_MONITOR_TIT_CHK = "Monitor_Title_Checks";
    public static final int MAX_ROW = 100;
    private static final int ROWS = 20;

    /**
     * Column order used by updateValue: a model column col greater than 0 names the key
     * head_strs[col - 1], so col 4 means "TELE_BID".
     */
    public static final String[] head_strs = new String[]{"DN_LTRADE", "TELE_CH",
            "TELE_CHP_S", "TELE_BID", "TELE_ASK",
            "TELE_HIGH", "TELE_LOW", "TELE_OPEN",
            "TELE_PC_S", "TELE_V", "TELE_TO", "DN_TIME", "DN_OINT"};

    private String mParam1;
    private String mParam2;

    TopTabAdpater topTabAdpater;
    ContentAdapter contentAdapter;

    @BindView(R.id.btn_del)
    ImageView btnDel;
    @BindView(R.id.btn_edit)
    ImageView btnEdit;
    @BindView(R.id.btn_add)
    ImageView btnAdd;
    @BindView(R.id.btn_up)
    ImageView btnUp;
    @BindView(R.id.btn_down)
    ImageView btnDown;
    @BindView(R.id.btn_menu)
    ImageView btnMenu;
    @BindView(R.id.ll_top_root)
    LinearLayout llTopRootLayout;
    @BindView(R.id.recycler_content)
    RecyclerView recyclerContent;

    @BindView(R.id.rv_tab_right)
    RecyclerView rvTabRight;
    @BindView(R.id.tv_left_code)
    TextView tvLeftTitle;

    @BindView((R.id.swipe_refresh))
    SwipeRefreshLayout swipeRefresh;

    private List<String> topTabs = new ArrayList();
    /**
     * Resource ids parallel to the visible title keys; -1 marks a key with no string resource.
     * getTitleLength reports its length as the number of right-hand columns.
     */
    int[] tit_ids = null;
    /**
     * Maps each visible title key to its zero-based position among the visible columns.
     * updateValue uses it to place incoming values; keys the user has hidden are absent, so their
     * values are dropped.
     */
    HashMap<String, Integer> updateTitMap = new HashMap<String, Integer>();

    MonitorModel monitorModel;
    PopupMenu popup;
    ActivityResultLauncher<Intent> activityResultLauncher;

    private Unbinder unbinder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The model is owned by the application object, so its requested flag and font sizes
        // outlive this activity.
        monitorModel = app.getMonitorModel();


        // Must be registered in onCreate, before the activity starts. The title editor signals a
        // change by returning an intent whose action is "OK", which rebuilds the columns through
        // onTitleChanged; a result with no intent is ignored.
        activityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    Intent data = result.getData();
                    if (data != null) {

                        String action = data.getAction();
                        if (action.equals("OK"))
                            onTitleChanged();
                    }
                });

        // loadSaved sets pageIndex, which every later preference key depends on, so it runs before
        // loadUpdateMap reads this page's titles.
        loadSaved();
        loadUpdateMap();
    }

    protected String getPageTitle() {
        return null;
    }

    private void bindViews() {
        // The tags are the command strings that onClick dispatches on, so a tag must match its
        // branch exactly.
        btnAdd.setTag("add");
        btnAdd.setOnClickListener(this);

        btnUp.setTag("up");
        btnUp.setOnClickListener(this);

        btnEdit.setTag("edit");
        btnEdit.setOnClickListener(this);

        btnDown.setTag("down");
        btnDown.setOnClickListener(this);

        btnDel.setTag("del");
        btnDel.setOnClickListener(this);

        btnMenu.setTag("menu");
        btnMenu.setOnClickListener(this);
    }

    public void saveCodeMarkets() {
        // Writes the adapter's formatted codes under the page's key, for example "Monitor3" for
        // pageIndex 2. commit writes synchronously, so the codes are stored before onStop
        // continues.
        SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.PREF_NAME), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        String codemarks = contentAdapter.getFormatedSyms();
        editor.putString(PREF_MONITOR + (pageIndex + 1), codemarks);
        editor.commit();
    }

    public void onStart() {
        // The layout is rebuilt and rebound on every start, because onStop unbinds the views.
        createView();

        String title = getIntent().getStringExtra("name");
        tvLeftTitle.setText(title);

        // The listener is registered before any request so that the model's replies can reach this
        // activity.
        monitorModel.addIMonitorModel(this);

        //request teledata
        if (TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED) {
            // The row index is sent with each code so the model's replies can be matched to rows.
            // Blank codes and the literal text "null" are skipped, but the loop index still
            // advances, so row numbers stay aligned.
            for (int i = 0; i < mDataList.size(); i++) {

                MonitorItem rec = mDataList.get(i);
                String s = rec.getCode();
                if (s != null && !s.equals("") && !s.equals("null")) {
                    monitorModel.requestSym(i, s);
                }
            }
        } else if (monitorModel.isRequested()) {
            // When offline but the model already holds data, cached values are replayed for each
            // row instead of requesting again.
            for (int i = 0; i < mDataList.size(); i++) {
                monitorModel.requestCache(i);
            }
        }
        super.onStart();
    }

    public void onPause() {
        super.onPause();
    }

    public void onResume() {
        super.onResume();
    }

    public void onStop() {
        try {
            // Unregistering first stops model callbacks from touching views that are about to be
            // unbound.
            monitorModel.removeIMonitorModel(this);

            saveCodeMarkets();
            // ButterKnife returns Unbinder.EMPTY when there was nothing to bind; that instance is
            // left alone, and the field is cleared so a second stop does not unbind twice.
            if (unbinder != null && unbinder != Unbinder.EMPTY) {
                unbinder.unbind();
                unbinder = null;
            }

        } catch (Exception x) {
            // Any failure while saving or unbinding is only logged, so super.onStop still runs.
            TQMisc.debugEx("Exception at TQMonitor.onStop" + x.getMessage());
        }
        super.onStop();
    }

    public void createView() {
        final ActionBar ab = getActionBar();
        // The action bar title and home icon are hidden only on phones; tablets keep them.
        if (ab != null && !TQMisc.isTablet(this)) {
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayShowHomeEnabled(false);
        }


        setContentView(R.layout.selralor);
        // Binding must come before bindViews and every later use of the @BindView fields, which
        // are null until then.
        unbinder = ButterKnife.bind(this, this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        bindViews();
        setSupportActionBar(toolbar);


        LinearLayoutManager layoutManagerHeader = new LinearLayoutManager(this);
        layoutManagerHeader.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvTabRight.setLayoutManager(layoutManagerHeader);
        topTabAdpater = new TopTabAdpater(this);
        rvTabRight.setAdapter(topTabAdpater);
        // Recomputed here because the title settings may have changed while the activity was
        // stopped.
        tit_ids = getSavedTitIds();
        updateTitle(tit_ids);

        recyclerContent.setLayoutManager(new LinearLayoutManager(this));
        recyclerContent.setHasFixedSize(true);
        // The adapter also receives the header RecyclerView and this activity as its listener.
        contentAdapter = new ContentAdapter(this, this, rvTabRight);
        recyclerContent.setAdapter(contentAdapter);
        contentAdapter.setDatas(mDataList);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh runs after a one-second delay. The null check covers swipeRefresh
                // having been cleared by ButterKnife's unbind if the activity stopped during that
                // second.
                recyclerContent.postDelayed(new Runnable() {
                    public void run() {
                        contentAdapter.refreshMonitor();
                        if (swipeRefresh != null)
                            swipeRefresh.setRefreshing(false);
                    }
                }, 1000);

            }
        });
    }

    public int getPageIndex() {
        return pageIndex;
    }

    private void loadSaved() {
        pageIndex = getIntent().getIntExtra("index", 0);
        SharedPreferences settings_code = getSharedPreferences(getResources().getString(R.string.PREF_NAME), Context.MODE_PRIVATE);
        // A missing preference gives null and an empty page; it is not an error.
        String save_code = settings_code.getString(PREF_MONITOR + (pageIndex + 1), null);

        String[] codeList = null;

        if (save_code != null && !save_code.equals("")) {
            // StringTokenizer skips empty tokens, so "700,,5" yields two codes, not three. A value
            // with no comma becomes a single code.
            if (save_code.indexOf(",") != -1) {
                StringTokenizer st = new StringTokenizer(save_code, ",");
                codeList = new String[st.countTokens()];
                int a = 0;
                while (st.hasMoreElements()) {
                    codeList[a++] = st.nextToken();
                }
            } else
                codeList = new String[]{save_code};
        } else
            codeList = new String[0];

        // Each new row gets one empty string per visible column, so "700,5" with three visible
        // columns gives two rows of three blanks. updateValue relies on this size to know that a
        // row is ready.
        tit_ids = getSavedTitIds();
        for (int i = 0; i < codeList.length; i++) {
            MonitorItem tmpItem = new MonitorItem();
            tmpItem.setCode(codeList[i]);
            tmpItem.setName("");

            ArrayList<String> rightDatas = new ArrayList<>();
            for (int j = 0; j < tit_ids.length; j++) {
                rightDatas.add("");
            }
            tmpItem.setRightDatas(rightDatas);
            mDataList.add(tmpItem);
        }

    }

    // handles popup menu
    public void showMenu(View v, int selected) {

        // The code at the tapped row decides which navigation entries prepareMenu adds.
        String viewCode = contentAdapter.getCodeAtRow(selected);

        popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(popupClickWat);
        prepareMenu(popup.getMenu(), viewCode);
        popup.show();
    }

    public void prepareMenu(Menu menu, String viewCode) {
        // The entries inflated from popup_menu are cleared, so the menu holds only what this
        // method adds.
        menu.clear();
        // Navigation entries need a code; each carries an intent with the "symbol" extra, which
        // the click handler reuses after setting the target class.
        if (viewCode != null && !viewCode.equals("")) {
            Intent intent = new Intent();
            intent.putExtra("symbol", viewCode);

            String pg = ((TQApp) getApplicationContext()).getIData().getFullpage(viewCode.toUpperCase());
            // Item 0 (teletext) is offered only when the app data maps the upper-cased code to the
            // full page "hkexs.fpg" or "hkexw.fpg", compared without case; every other code gets
            // quote and chart only.
            if (pg != null && (pg.equalsIgnoreCase("hkexs.fpg") || pg.equalsIgnoreCase("hkexw.fpg"))) {
                menu.add(0, 0, 0, getString(R.string.GOTO) + getString(R.string.MENU_TELE)).setIntent(intent);
                menu.add(0, 1, 0, getString(R.string.GOTO) + getString(R.string.QUOTE)).setIntent(intent);
                menu.add(0, 2, 0, getString(R.string.GOTO) + getString(R.string.CHART)).setIntent(intent);
            } else {
                menu.add(0, 1, 0, getString(R.string.GOTO) + getString(R.string.QUOTE)).setIntent(intent);
                menu.add(0, 2, 0, getString(R.string.GOTO) + getString(R.string.CHART)).setIntent(intent);
            }
        }

        SharedPreferences settings = getSharedPreferences("TQAndroid", Context.MODE_PRIVATE);
        // The saved font offset is shown in both font labels: 2 gives "(CURRENT:+2)", -1 gives
        // "(CURRENT:-1)" using the resource text for CURRENT, and 0 adds nothing.
        int fontadj = settings.getInt("fontadj_" + "monitor", 0);
        String txt1 = getResources().getString(R.string.FONT_ADD);
        String txt2 = getResources().getString(R.string.FONT_REDUCE);
        if (fontadj > 0) {
            txt1 += "(" + getResources().getString(R.string.CURRENT) + ":+" + fontadj + ")";
            txt2 += "(" + getResources().getString(R.string.CURRENT) + ":+" + fontadj + ")";
        } else if (fontadj < 0) {
            txt1 += "(" + getResources().getString(R.string.CURRENT) + ":" + fontadj + ")";
            txt2 += "(" + getResources().getString(R.string.CURRENT) + ":" + fontadj + ")";
        }
        menu.add(0, 9, 0, R.string.TIT);
        menu.add(0, 10, 0, txt1);
        menu.add(0, 11, 0, txt2);

        // The login entry is added only when the connection state is not connected.
        if (TQMisc.getLogonFlag() == TQMisc.STATE_NOT_CONNECT) {
            menu.add(2, 12, 0, getString(R.string.LOGIN));
        }
    }

    /**
     * Dispatches on the numeric ids set in prepareMenu. Ids 13 and 14 are consumed with no action,
     * and any other id returns false so the event is not consumed.
     */
    PopupMenu.OnMenuItemClickListener popupClickWat = new PopupMenu.OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case 9://TIT
                    Intent aIntent = new Intent();
                    aIntent.setClass(TQMonitorNew.this, TQMonitorTitleEditor.class);
                    // The editor receives this page's index so it edits the same "Monitor_Title"
                    // and "Monitor_Title_Checks" keys that this class reads.
                    aIntent.putExtra("index", pageIndex);
                    activityResultLauncher.launch(aIntent);
                    return true;
                case 0://HKEX Telecast
                    Intent intent = item.getIntent();
                    intent.setClass(TQMonitorNew.this, TQTeletext.class);
                    startActivity(intent);
                    return true;
                case 1://Quote
                    intent = item.getIntent();
                    intent.setClass(TQMonitorNew.this, TQQuote.class);
                    startActivity(intent);
                    return true;
                case 2://Chart
                    intent = item.getIntent();
                    intent.setClass(TQMonitorNew.this, TQChart.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    return true;
                case 10://increase font
                    adjustFontSize(+1);
                    return true;
                case 11://decrease font
                    adjustFontSize(-1);
                    return true;
                case 12://login
                    showLogin();
                    return true;
                case 13:
                case 14:
                    return true;
            }

            return false;
        }
    };

    public void showMaxLineWarning() {

        // The limit is formatted into the MAX_LINES resource text. The OK handler is empty, so
        // pressing it only closes the dialog.
        String mesg = getString(R.string.MAX_LINES, MAX_ROW);
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.alert_dialog_icon)
                .setTitle(R.string.WARNING)
                .setMessage(mesg)
                .setPositiveButton(R.string.OK,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                            }
                        }).show();
    }

    public int getTitleLength() {
        return tit_ids.length;
    }

    public ArrayList<String> getSavedTitleKey() {
        SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.PREF_NAME), Context.MODE_PRIVATE);
        // Both preferences are comma-separated lists for this page: the ordered title keys and, by
        // position, "1" for each shown column.
        String save_tit = settings.getString(PREF_MONITOR_TIT + (pageIndex + 1), null);
        String save_tit_check = settings.getString(PREF_MONITOR_TIT_CHK + (pageIndex + 1), null);


        String[] headTitles = null;
        ArrayList<String> visibleTitles = new ArrayList<String>();

        if (save_tit != null && !save_tit.equals("")) {
            if (save_tit.indexOf(",") != -1) {
                StringTokenizer st = new StringTokenizer(save_tit, ",");
                headTitles = new String[st.countTokens()];
                int a = 0;
                while (st.hasMoreElements()) {
                    headTitles[a++] = st.nextToken();
                }
            } else {
                headTitles = new String[]{save_tit};
            }
        } else {
            // With no saved order, the default order is copied from TQMonitor.head_strs.
            int lenkey = TQMonitor.head_strs.length;
            headTitles = new String[lenkey];
            for (int x = 0; x < lenkey; x++)
                headTitles[x] = TQMonitor.head_strs[x];
        }

        //Check Box Checker
        int l = TQMonitor.head_strs.length;
        Boolean[] savedEnabled = new Boolean[l];

        // Entry i of the check list is true only when its token is exactly "1". With no saved
        // checks, every column is shown.
        if (save_tit_check != null && !save_tit_check.equals("")) {
            String[] tempSaverTitChecks = new String[]{save_tit_check};
            if (save_tit_check.indexOf(",") != -1) {
                StringTokenizer st = new StringTokenizer(save_tit_check, ",");
                tempSaverTitChecks = new String[st.countTokens()];
                int a = 0;
                while (st.hasMoreElements()) {
                    tempSaverTitChecks[a++] = st.nextToken();
                }
            }

            for (int i = 0; i < l && i < tempSaverTitChecks.length; i++) {
                if (tempSaverTitChecks[i].equals("1"))
                    savedEnabled[i] = true;
                else
                    savedEnabled[i] = false;
            }

        } else {
            for (int i = 0; i < l; i++)
                savedEnabled[i] = true;
        }

        // Keeps title i where its check is true, stopping at the shorter of the two lengths. For
        // example, titles "DN_LTRADE,TELE_CH,TELE_BID" with checks "1,0,1" give [DN_LTRADE,
        // TELE_BID].
        for (int i = 0; i < headTitles.length && i < l; i++) {
            if (savedEnabled[i])
                visibleTitles.add(headTitles[i]);
        }
        return visibleTitles;
    }

    /**
     * Resolves each visible key to a string resource id by name; updateTitle treats -1 as no
     * matching resource.
     */
    public int[] getSavedTitIds() {
        // Output position i matches position i of the visible key list, which is why updateTitle
        // can fall back to keyList.get(i).
        ArrayList<String> keyList = getSavedTitleKey();
        int[] out = new int[keyList.size()];
        for (int i = 0; i < keyList.size(); i++) {
            out[i] = TQMisc.getResId(keyList.get(i), this, R.string.class);
        }
        return out;
    }

    public void adjustFontSize(int delta) {
        // The offset is stored as a running total in "TQAndroid" under "fontadj_monitor", separate
        // from the page preferences, so it is shared by every monitor page.
        SharedPreferences settings = getSharedPreferences("TQAndroid", Context.MODE_PRIVATE);
        int fontadj = settings.getInt("fontadj_" + "monitor", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("fontadj_" + "monitor", fontadj + delta);
        editor.commit();

        float nameSize = monitorModel.getNameFontSize();
        float codeSize = monitorModel.getCodeFontSize();
        float titleSize = monitorModel.getTitleFontSize();
        float valSize = monitorModel.getValFontSize();

        // Each of the four sizes moves by the same delta. Both adapters are then redrawn to pick
        // up the sizes from the model.
        monitorModel.updateCodeFontSize(codeSize + delta);
        monitorModel.updateNameFontSize(nameSize + delta);
        monitorModel.updateTitleFontSize(titleSize + delta);
        monitorModel.updateValFontSize(valSize + delta);

        contentAdapter.notifyDataSetChanged();
        topTabAdpater.notifyDataSetChanged();
    }

    public void showCodeDialog() {
    }

    public float getNameFontSize() {
        return monitorModel.getNameFontSize();
    }

    public float getCodeFontSize() {
        return monitorModel.getCodeFontSize();
    }

    public float getTitleFontSize() {
        return monitorModel.getTitleFontSize();
    }

    public float getValFontSize() {
        return monitorModel.getValFontSize();
    }

    public void onUpDown(int index, int updown) {
        // The adapter moves the row first, then the model is told the same move so its row indexes
        // match, and only then is the new order saved. Callers ensure the move stays inside the
        // list.
        contentAdapter.onUpDown(index, updown);
        monitorModel.requestSymUpDown(index, updown);
        saveCodeMarkets();
        contentAdapter.refreshMonitor();

    }

    public void onDel(int idx) {
        // Out-of-range indexes leave the rows untouched, but the model is still told to delete
        // that index and the codes are saved again.
        if (idx >= 0 && idx < contentAdapter.getItemCount()) {
            contentAdapter.delRow(idx);
        }
        monitorModel.requestAddDelSym(idx, "", false);
        saveCodeMarkets();
        contentAdapter.refreshMonitor();
    }


    // IMonitorListener
    @Override
    public void onCancelClick() {

    }

    @Override
    public void onSymbolSuccess(int index, String code) {
    }

    @Override
    public void onSymbolFail(int index, String code, String mesg) {
    }

    @Override
    public void onChangePrice(String aCode, int index, int scale, int aFrozen) {
    }

    public void updateValue(int row, int col, String val) {
        // Column 0 carries the name. When the app locale is zh_CN it is converted with big5ToGB
        // before display, and rows past the end are ignored.
        if (col == 0) {
            if (TQMisc.LOCALE.equals("zh_CN"))
                val = app.big5ToGB(val);
            if (row < contentAdapter.getItemCount()) {
                contentAdapter.updateMonitorItemAt(row, col, val);
            }
        } else {
            // Other columns are placed by key. For example, col 4 is "TELE_BID"; if it is visible
            // at position 1, updateCol is 2. The write is skipped when the row's right-hand list
            // is shorter than that position, as before loadSaved or clearRightDatas has sized it.
            String key = head_strs[col - 1];
            if (updateTitMap.get(key) != null) {
                int updateCol = updateTitMap.get(key) + 1;
                if (row < contentAdapter.getItemCount() && (updateCol - 1) < contentAdapter.getItems().get(row).getRightDatas().size()) {//data has been ready
                    contentAdapter.updateMonitorItemAt(row, updateCol, val);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The tag set in bindViews names the command.
        String sender = (String) view.getTag();

        if (sender.equals("add")) {


            // Adding is blocked at MAX_ROW (100) rows, where the warning dialog appears instead.
            if (contentAdapter.getItemCount() < MAX_ROW) {
                EditorDialog dialog = new EditorDialog(this, this, this);
                dialog.setLastIndex(contentAdapter.getSelectIndex());
                dialog.setEditType(sender);
                dialog.show();
                // The starting code is set after show.
                dialog.setLastCode("");

            } else {
                showMaxLineWarning();
            }

        } else if (sender.equals("edit")) {
            // Edit and delete need a selected row, which getSelectIndex reports as 0 or more.
            if (contentAdapter.getSelectIndex() >= 0) {
                EditorDialog dialog = new EditorDialog(this, this, this);
                dialog.setLastIndex(contentAdapter.getSelectIndex());
                dialog.setEditType(sender);
                dialog.show();
                dialog.setLastCode(contentAdapter.getSelectCode());
            }

        } else if (sender.equals("del")) {
            if (contentAdapter.getSelectIndex() >= 0) {
                onDel(contentAdapter.getSelectIndex());
            }

        } else if (sender.equals("up")) {
            // Up needs index above 0 and down needs index below the last row, so a move never
            // leaves the list.
            if (contentAdapter.getSelectIndex() > 0) {
                onUpDown(contentAdapter.getSelectIndex(), -1);
            }
        } else if (sender.equals("down")) {
            if (contentAdapter.getSelectIndex() >= 0 && contentAdapter.getSelectIndex() < contentAdapter.getItemCount() - 1) {
                onUpDown(contentAdapter.getSelectIndex(), 1);
            }

        } else if (sender.equals("menu")) {
            popup = new PopupMenu(this, btnMenu);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.popup_menu, popup.getMenu());
            popup.setOnMenuItemClickListener(popupClickWat);
            // The menu button uses the selected row's code, so with no code only the title, font
            // and login entries appear.
            prepareMenu(popup.getMenu(), contentAdapter.getSelectCode());
            popup.show();
        }

    }

    // IConnListener
    @Override
    public void connBroken() {
        super.connBroken();
        Log.d("TQMonitor", "connBroken");
        // Clearing the flag makes the next IOStarted request every symbol again.
        monitorModel.setIsRequested(false);
    }

    @Override
    public void IOStarted() {
        super.IOStarted();
        // Only runs when the model has not already requested data, so a second I/O start does not
        // send duplicate requests.
        if (!monitorModel.isRequested()) {
            Log.d("TQMonitor", "IOStart");

            for (int i = 0; i < contentAdapter.getItemCount(); i++) {
                MonitorItem rec = contentAdapter.getItems().get(i);
                String s = rec.getCode();
                if (s != null && !s.equals("") && !s.equals("null")) {
                    monitorModel.requestSym(i, s);
                }
            }
        }
    }

    private void loadUpdateMap() {
        updateTitMap.clear();
        ArrayList<String> keyList = getSavedTitleKey();
        for (int i = 0; i < keyList.size(); i++) {
            // A key that appears twice maps to its last position, because put overwrites the
            // earlier one.
            updateTitMap.put(keyList.get(i), i);
        }
    }

    public void updateTitle(int[] tit_ids) {
        topTabs.clear();
        ArrayList<String> keyList = getSavedTitleKey();
        for (int i = 0; i < tit_ids.length; i++) {
            // Without a resource for the key, the raw visible key at the same position is
            // shown.
            if (tit_ids[i] != -1)
                topTabs.add(getResources().getString(tit_ids[i]));
            else
                topTabs.add(keyList.get(i));
        }
        // The header adapter receives the same list object, which is cleared and refilled on each
        // call.
        topTabAdpater.setDatas(topTabs);
    }

    public void onTitleChanged() {
        // The order matters: the key map and resource ids are rebuilt before the header, and old
        // right-hand values are cleared before new ones arrive. Cached values are then replayed
        // for each row if the model holds data; otherwise the rows are only redrawn.
        loadUpdateMap();
        tit_ids = getSavedTitIds();
        updateTitle(tit_ids);
        contentAdapter.clearRightDatas();
        if (monitorModel.isRequested()) {
            for (int i = 0; i < contentAdapter.getItemCount(); i++) {
                monitorModel.requestCache(i);
            }
        } else {
            contentAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onEdit(String code, int pos) {
        // The row is changed only when pos is in range, but the model is asked for the code at pos
        // either way, and the list is then saved.
        if (pos >= 0 && pos < contentAdapter.getItemCount()) {
            contentAdapter.setCode(pos, code);
        }
        monitorModel.requestSym(pos, code);
        contentAdapter.refreshMonitor();
        saveCodeMarkets();
    }

    @Override
    public void onAdd(String code, int pos) {
        // Accepts pos from 0 up to the row count, so a new row can go at the end. The model is
        // told about position pos + 1, and only for a code that is not blank after trimming.
        if (pos < contentAdapter.getItemCount() + 1) {
            contentAdapter.addCode(pos, code);
        }
        if (code.trim().length() > 0)
            monitorModel.requestAddDelSym(pos + 1, code, true);
        contentAdapter.refreshMonitor();
        saveCodeMarkets();
    }


}
