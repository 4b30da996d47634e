/*
 * Shows four ranked tables of securities for one market, one table per tab, filled cell by cell
 * through the IRankListener callbacks from the application's shared RankModel. initUI builds the
 * tabs and the restored tab's list. The tab listener builds the other lists lazily, saves the
 * chosen tab per market and asks the model for that ranking when connected. Model callbacks only
 * write into the current adapter's string arrays and set isDataCome. A one-second Timer posts to a
 * Handler, which redraws the current list on the UI thread when that flag is set. Popup and
 * options menus open the selected symbol in a quote, teletext or chart screen, and step a stored
 * font offset that the model's three font sizes follow.
 */
package monitor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import chart.TQChart;

import com.tq.R;
import com.tq.TQApp;

import hk.TQTeletext;

import image.TouchableTextView;

import java.util.Timer;
import java.util.TimerTask;

import misc.TQActivity;
import misc.TQMisc;

import model.IRankListener;
import model.RankModel;

import quote.TQQuote;

/**
 * Implements IListListener so the touchable cells in each row can report taps and long presses
 * back to the activity with their row number.
 */
public class TQRank extends TQActivity implements IRankListener, IListListener, PopupMenu.OnMenuItemClickListener {

    /**
     * Screen size in pixels, read in initUI. Width drives every column width in getView, and width
     * plus height picks MAX_ROWS.
     */
    int height;
    ImageButton menuBt;

    RankModel rankModel;

    /**
     * scaledDensity, used in getView to turn a TextView's pixel text size back into sp.
     */
    float scale;

    int width;
    /**
     * One adapter per tab, indexed like the tabs. An entry stays null until that tab is first
     * shown.
     */
    EfficientAdapter[] adapters = new EfficientAdapter[4];

    Timer timer = new Timer();

    /**
     * Dirty flag. updateRankValue sets it after any cell changes, and timerHandler clears it once
     * it redraws, so a burst of updates within one second costs a single redraw.
     */
    boolean isDataCome = false;

    /**
     * Static, so the value chosen in initUI is shared with every adapter and passed to the model
     * through updateMaxItemRow. Adapters size their arrays from it when they are constructed, so
     * it must be settled before one is built.
     */
    public static int MAX_ROWS = 20;
    ListView[] lists = new ListView[4];
    /**
     * True only for screen heights of 854 or 800 px. It makes updateRankValue shorten long volume
     * strings.
     */
    boolean needCutVol = false;
    TabHost tabHost = null;
    /**
     * Current tab, 0 to 3, in the order of the tab labels set in initUI. Every callback writes to
     * adapters[index] and redraws it.
     */
    int index = 0;
    /**
     * Market number from the intent extra "market". Above 4, the go-to item opens TQQuote,
     * otherwise TQTeletext. It is also part of the saved-tab preference key.
     */
    int marketIndex = 0;
    /**
     * Handles the menu button, which initUI tags "menu". It builds a popup whose first two items
     * carry the selected row's symbol in an Intent extra. Those two items appear only when that
     * symbol is non-empty, followed by the two font items. Item ids 0 to 3 are what popupClickWat
     * switches on.
     */
    View.OnClickListener mClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (((String) v.getTag()).equals("menu")) {
                PopupMenu popup = new PopupMenu(TQRank.this, findViewById(R.id.menu));
                popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());
                Menu menu = popup.getMenu();
                String symbol = null;
                // An adapter's selection is 0 until a row is picked, so with no tap the first
                // row's symbol is used.
                symbol = adapters[index].getSymbol(adapters[index].getSelected());
                if (symbol != null && !symbol.equals("")) {
                    Intent itnt = new Intent();
                    itnt.putExtra("symbol", symbol);
                    if (marketIndex > 4)
                        menu.add(0, 0, 0, getString(R.string.GOTO) + getString(R.string.QUOTE)).setIntent(itnt);
                    else
                        menu.add(0, 0, 0, getString(R.string.GOTO) + getString(R.string.MENU_TELE)).setIntent(itnt);
                    menu.add(0, 1, 0, getString(R.string.GOTO) + getString(R.string.CHART)).setIntent(itnt);
                }

                SharedPreferences prefs = getSharedPreferences("TQAndroid", 0);
                int lastAdjustment = prefs.getInt("fontadj_rank", 0);
                String menu2 = getResources().getString(R.string.FONT_ADD);
                String menu3 = getResources().getString(R.string.FONT_REDUCE);
                // The label suffix shows the stored offset. An offset of 2 gives "(CURRENT:+2)".
                // An offset of -1 gives "(CURRENT:-1)", because the negative int prints its own
                // sign. An offset of 0 adds nothing.
                if (lastAdjustment > 0) {
                    menu2 += "(" + getResources().getString(R.string.CURRENT) + ":+" + lastAdjustment + ")";
                    menu3 += "(" + getResources().getString(R.string.CURRENT) + ":+" + lastAdjustment + ")";
                } else if (lastAdjustment < 0) {
                    menu2 += "(" + getResources().getString(R.string.CURRENT) + ":" + lastAdjustment + ")";
                    menu3 += "(" + getResources().getString(R.string.CURRENT) + ":" + lastAdjustment + ")";
                }
                menu.add(0, 2, 2, menu2);
                menu.add(0, 3, 3, menu3);
                popup.setOnMenuItemClickListener(popupClickWat);
                popup.show();
            }
        }

        ;
    };
/**
 * Shared click handler for every popup built here. Ids 0 and 1 reuse the Intent attached when the
 * item was added, so those items exist only when a symbol was found. It returns true to mark the
 * click as consumed.
 */
PopupMenu.OnMenuItemClickListener popupClickWat = new PopupMenu.OnMenuItemClickListener() {

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                Intent itnt = item.getIntent();
                // The target follows the same market split as the item label: above 4 opens the
                // quote screen, otherwise teletext.
                if (marketIndex > 4)
                    itnt.setClass(TQRank.this, TQQuote.class);
                else
                    itnt.setClass(TQRank.this, TQTeletext.class);
                itnt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(itnt);
                break;
            case 1:
                itnt = item.getIntent();
                itnt.setClass(TQRank.this, TQChart.class);
                itnt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(itnt);
                break;
            case 2:
                // Ids 2 and 3 step every font size by one sp and store the new offset.
                adjustFontSize(1);
                break;
            case 3:
                adjustFontSize(-1);
                break;
        }
        return true;
    }


};


    /**
     * Created on the thread that constructs the activity, the main thread, so handleMessage runs
     * there and may touch the list. The Timer thread only posts empty messages to it.
     */
    Handler timerHandler = new Handler() {
        public void handleMessage(Message msg) {

            if (isDataCome) {

                // Only the current tab's adapter is redrawn, since the callbacks only write into
                // that one.
                adapters[index].notifyDataSetChanged();
                isDataCome = false;
            }

            super.handleMessage(msg);
        }
    };
    /**
     * Runs on the Timer's background thread once a second. It carries no data and only wakes
     * timerHandler.
     */
    TimerTask task = new TimerTask() {

        public void run() {

            Message message = new Message();
            timerHandler.sendMessage(message);
        }
    };

    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        initUI();

        // First tick after one second, then every 1000 ms until onDestroy cancels the timer.
        timer.schedule(task, 1000, 1000);

    }

    /**
     * Builds the whole screen: tabs, rows per page, the restored tab's list and adapter, the model
     * reference and the menu button. onConfigurationChanged calls it again, so each step here runs
     * twice in that case. The launching Intent must carry extras with an int "market".
     */
    public void initUI() {

        setContentView(R.layout.rank);

        Bundle bd = this.getIntent().getExtras();
        marketIndex = bd.getInt("market");

        tabHost = (TabHost) findViewById(R.id.TabHostRank);
        tabHost.setup();

        // Tab height in pixels by density. 420 dpi and up gives 100, 320 and up gives 70, 240 and
        // up gives 60, 120 and up gives 50, and anything lower gives 40. A 160 dpi screen
        // therefore gets 50.
        int tabH = 40;
        DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
        if (dm.densityDpi >= DisplayMetrics.DENSITY_420)
            tabH = 100;
        else if (dm.densityDpi >= DisplayMetrics.DENSITY_XHIGH)
            tabH = 70;
        else if (dm.densityDpi >= DisplayMetrics.DENSITY_HIGH)
            tabH = 60;
        else if (dm.densityDpi >= DisplayMetrics.DENSITY_LOW)
            tabH = 50;

        width = dm.widthPixels;
        height = dm.heightPixels;

        scale = dm.scaledDensity;
        // Rows per page are keyed on width plus height. A 480x800 screen sums to 1280 and gets 12,
        // and a 1080x1920 screen sums to 3000 and gets 20. A sum not listed leaves the static
        // value as it was, which is 20 unless an earlier pass changed it.
        if (width + height == 800)
            MAX_ROWS = 12;
        else if (width + height == 1280)
            MAX_ROWS = 12;
        else if (width + height == 1334)
            MAX_ROWS = 12;
        else if (width + height == 1500)
            MAX_ROWS = 20;
        else if (width + height == 1600)
            MAX_ROWS = 20;
        else if (width + height == 1624)
            MAX_ROWS = 20;
        else if (width + height == 2000)
            MAX_ROWS = 20;
        else if (width + height == 2080)
            MAX_ROWS = 20;
        else if (width + height == 3000)
            MAX_ROWS = 20;
        else if (width + height == 3120)
            MAX_ROWS = 20;
        else if (width + height == 3200)
            MAX_ROWS = 20;

        if (height == 854 || height == 800)
            needCutVol = true;
        else {
            needCutVol = false;
        }

        // The two arrays are parallel by tab. Tab i shows item[i] as its label and layout[i] as
        // its content, and its tag is the string of i, which the tab listener parses back into the
        // tab number.
        int[] layout = {R.id.layout_gain, R.id.layout_loss, R.id.layout_vol, R.id.layout_tover};
        int[] item = {R.string.RANK_GAIN, R.string.RANK_LOS, R.string.RANK_VOL, R.string.RANK_TURN};

        for (int i = 0; i < 4; i++) {
            TabHost.TabSpec ts = tabHost.newTabSpec("" + i);
            ts.setIndicator(getResources().getString(item[i])).setContent(layout[i]);
            tabHost.addTab(ts);
            TabWidget tabWidget = tabHost.getTabWidget();
            View vw = tabWidget.getChildAt(i);

            // Height is set in raw pixels on the tab's own view, so tabH already holds the final
            // pixel value.
            vw.getLayoutParams().height = tabH;
            TextView tv = (TextView) tabWidget.getChildAt(i).findViewById(android.R.id.title);
            tv.setTextColor(getResources().getColorStateList(android.R.color.white));

            // While tabs are being added the current tab stays 0, so this loop marks only the
            // first tab light. The loop after setCurrentTab repaints all tabs for the restored
            // one.
            if (tabHost.getCurrentTab() == i) {
                vw.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_light));
            } else {
                vw.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_dark));
            }

        }
        SharedPreferences prefs = getSharedPreferences("TQAndroid", 0);
        // The last tab shown for this market is kept under "rank_" plus the market number, for
        // example "rank_3". A stored value of 4 or more falls back to the first tab.
        index = prefs.getInt("rank_" + marketIndex, 0);

        if (index >= 4)
            index = 0;

        // The change listener is attached only below, so restoring the tab here neither saves it
        // nor requests data. The restored tab's list is therefore built by hand further down.
        tabHost.setCurrentTab(index);

        TabWidget tabWidget = tabHost.getTabWidget();
        for (int i = 0; i < tabWidget.getChildCount(); i++) {
            View vw = tabWidget.getChildAt(i);
            if (index == i) {
                vw.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_light));
            } else {
                vw.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_dark));
            }
        }
        // ListView ids, parallel to the tabs, used to find each tab's list.
        final int[] list_items_ids = {R.id.rank_gain_items, R.id.rank_loss_items, R.id.rank_vol_items, R.id.rank_tover_items};
        // On every tab change: repaint the tab backgrounds, record and save the tab, build its
        // list and adapter on the first visit, retitle the change column for the volume and
        // turnover tabs, then request that ranking if logged on.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {

                TabWidget tabWidget = tabHost.getTabWidget();
                for (int i = 0; i < tabWidget.getChildCount(); i++) {
                    View vw = tabWidget.getChildAt(i);
                    if (tabHost.getCurrentTab() == i) {
                        vw.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_light));
                    } else {
                        vw.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_dark));
                    }

                }

                if (tabId != null) {
                    // tabId is "0" to "3", as given to newTabSpec, so this yields the tab number
                    // directly.
                    index = Integer.parseInt(tabId);

                    SharedPreferences prefs = getSharedPreferences("TQAndroid", 0);
                    SharedPreferences.Editor editor = prefs.edit();

                    // Saved per market, so each market reopens on its own last tab.
                    editor.putInt("rank_" + marketIndex, index);
                    editor.commit();

                    // Lazy build: a tab's list and adapter are made once. Because initUI resets
                    // lists, the next visit to a tab after a rebuild creates a fresh adapter with
                    // blank rows.
                    if (lists[index] == null) {
                        adapters[index] = new EfficientAdapter(TQRank.this);
                        lists[index] = (ListView) findViewById(list_items_ids[index]);
                        lists[index].setAdapter(adapters[index]);
                        lists[index].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                            // Both key selection and taps move the highlighted row. The inner
                            // classes read index at call time, and that equals this tab while it
                            // is shown.
                            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long id) {
                                adapters[index].setSelected(pos);
                            }

                            public void onNothingSelected(AdapterView<?> arg0) {

                            }
                        });
                        lists[index].setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                                adapters[index].setSelected(pos);
                            }
                        });
                    }

                    // The header of the volume and turnover tabs depends on the market: markets
                    // above 4 show TELE_CH, the others TELE_CHP_S.
                    if (index == 2) {
                        TextView tv = (TextView) findViewById(R.id.rank_tit_vol);
                        if (tv != null)
                            if (marketIndex > 4)
                                tv.setText(getResources().getString(R.string.TELE_CH));
                            else
                                tv.setText(getResources().getString(R.string.TELE_CHP_S));
                    } else if (index == 3) {
                        TextView tv = (TextView) findViewById(R.id.rank_tit_tover);
                        if (tv != null)
                            if (marketIndex > 4)
                                tv.setText(getResources().getString(R.string.TELE_CH));
                            else
                                tv.setText(getResources().getString(R.string.TELE_CHP_S));
                    }

                    // Data is requested only when logged on. Otherwise the list keeps its current
                    // rows.
                    if (TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED) {
                        // connected to server

                        rankModel.requestSym(marketIndex, index);

                    } else {

                        if (isLoginNow) {
                            tipNotConnect();
                        }
                    }
                }
            }
        });

        // Starts with no pending redraw. Rows of the new adapter stay blank until the model
        // answers.
        isDataCome = false;

        // Clearing lists makes the tab listener rebuild every other tab's list against the views
        // created by setContentView.
        lists = new ListView[4];
        // The restored tab's list is built here, because setCurrentTab ran before the listener
        // existed.
        adapters[index] = new EfficientAdapter(this);
        lists[index] = (ListView) findViewById(list_items_ids[index]);
        lists[index].setAdapter(adapters[index]);
        lists[index].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long id) {
                adapters[index].setSelected(pos);
            }

            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        lists[index].setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {

                adapters[index].setSelected(pos);
            }
        });

        TQApp app = (TQApp) getApplicationContext();
        // The model comes from the application context. It learns the row count here and holds the
        // three font sizes that getView and adjustFontSize read and update.
        rankModel = app.getRankModel();
        rankModel.updateMaxItemRow(MAX_ROWS);

        bd = this.getIntent().getExtras();
        marketIndex = bd.getInt("market");

        // The button may be absent from the layout. Its tag is what mClickListener checks.
        menuBt = (ImageButton) findViewById(R.id.menu);
        if (menuBt != null) {
            menuBt.setTag("menu");
            menuBt.setOnClickListener(mClickListener);
        }
    }

    protected String getPageTitle() {
        return getResources().getString(R.string.MENU_RANK);
    }

    @Override
    public void onTouchMoved(int i) {

    }

    @Override
    public void onListTouched(int i) {
        adapters[index].setSelected(i);
    }

    @Override
    public void onLongTouched(View view, int row, int col) {

        // The column is ignored: a long press on any numeric cell opens the row's popup, anchored
        // on that cell.
        showMenu(view, row);

    }
    /**
     * Builds the same items as the menu-button popup, but for row i instead of the selected row.
     * The listener set last, popupClickWat, replaces the one set first, so clicks on this popup go
     * to popupClickWat.
     */
    public void showMenu(View anchor, int i) {
        PopupMenu menu = new PopupMenu(this, anchor);
        menu.setOnMenuItemClickListener(this);
        MenuInflater infl = menu.getMenuInflater();
        infl.inflate(R.layout.popupmenu, menu.getMenu());
        Menu ret = menu.getMenu();
        String symbol = null;
        symbol = adapters[index].getSymbol(i);

        if (symbol != null && !symbol.equals("")) {

            Intent itnt = new Intent();
            itnt.putExtra("symbol", symbol);

            if (marketIndex > 4) {

                ret.add(0, 0, 0, getString(R.string.GOTO) + getString(R.string.QUOTE)).setIntent(itnt);
            } else {
                ret.add(0, 0, 0, getString(R.string.GOTO) + getString(R.string.MENU_TELE)).setIntent(itnt);

            }
            ret.add(0, 1, 0, getString(R.string.GOTO) + getString(R.string.CHART)).setIntent(itnt);
        }

        SharedPreferences prefs = getSharedPreferences("TQAndroid", 0);
        int lastAdjustment = prefs.getInt("fontadj_rank", 0);
        String menu2 = getResources().getString(R.string.FONT_ADD);
        String menu3 = getResources().getString(R.string.FONT_REDUCE);
        if (lastAdjustment > 0) {
            menu2 += "(" + getResources().getString(R.string.CURRENT) + ":+" + lastAdjustment + ")";
            menu3 += "(" + getResources().getString(R.string.CURRENT) + ":+" + lastAdjustment + ")";
        } else if (lastAdjustment < 0) {
            menu2 += "(" + getResources().getString(R.string.CURRENT) + ":" + lastAdjustment + ")";
            menu3 += "(" + getResources().getString(R.string.CURRENT) + ":" + lastAdjustment + ")";
        }
        ret.add(0, 2, 2, menu2);
        ret.add(0, 3, 3, menu3);

        menu.setOnMenuItemClickListener(popupClickWat);
        menu.show();
    }

    /** Called when a menu item is selected. */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Same ids as popupClickWat. Ids 0 and 1 need the Intent attached when the item was added,
        // and 2 and 3 step the font by one size. It returns false after handling.
        switch (item.getItemId()) {
            case 0:
                Intent itnt = item.getIntent();
                itnt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (marketIndex > 4)
                    itnt.setClass(this, TQQuote.class);
                else
                    itnt.setClass(this, TQTeletext.class);
                startActivity(itnt);
                break;
            case 1:

                itnt = item.getIntent();
                itnt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                itnt.setClass(this, TQChart.class);
                startActivity(itnt);

                break;
            case 2:
                adjustFontSize(1);
                break;
            case 3:
                adjustFontSize(-1);
                break;

        }
        return false;
    }

    /** Shows the popup menu when the options menu is opened. */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Shows the same popup as the menu button in place of the system options menu. Returning
        // false stops the system menu from being displayed.
        PopupMenu popup = new PopupMenu(this, findViewById(R.id.menu));
        popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());
        Menu ret = popup.getMenu();
        String symbol = null;
        symbol = adapters[index].getSymbol(adapters[index].getSelected());
        if (symbol != null && !symbol.equals("")) {
            Intent itnt = new Intent();
            itnt.putExtra("symbol", symbol);
            if (marketIndex > 4)
                ret.add(0, 0, 0, getString(R.string.GOTO) + getString(R.string.QUOTE)).setIntent(itnt);
            else
                ret.add(0, 0, 0, getString(R.string.GOTO) + getString(R.string.MENU_TELE)).setIntent(itnt);
            ret.add(0, 1, 0, getString(R.string.GOTO) + getString(R.string.CHART)).setIntent(itnt);
        }
        SharedPreferences prefs = getSharedPreferences("TQAndroid", 0);
        int lastAdjustment = prefs.getInt("fontadj_rank", 0);
        String menu2 = getResources().getString(R.string.FONT_ADD);
        String menu3 = getResources().getString(R.string.FONT_REDUCE);
        if (lastAdjustment > 0) {
            menu2 += "(" + getResources().getString(R.string.CURRENT) + ":+" + lastAdjustment + ")";
            menu3 += "(" + getResources().getString(R.string.CURRENT) + ":+" + lastAdjustment + ")";
        } else if (lastAdjustment < 0) {
            menu2 += "(" + getResources().getString(R.string.CURRENT) + ":" + lastAdjustment + ")";
            menu3 += "(" + getResources().getString(R.string.CURRENT) + ":" + lastAdjustment + ")";
        }
        ret.add(0, 2, 2, menu2);
        ret.add(0, 3, 3, menu3);
        popup.setOnMenuItemClickListener(popupClickWat);
        popup.show();
        return false;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt on every opening. The go-to items are added whatever the selection,
        // and onOptionsItemSelected checks for a symbol. Id 4 closes the screen, and id 5, login,
        // is added only when not connected.
        menu.clear();
        if (marketIndex > 4)
            menu.add(0, 0, 0, getString(R.string.GOTO) + getString(R.string.QUOTE));
        else
            menu.add(0, 0, 0, getString(R.string.GOTO) + getString(R.string.MENU_TELE));
        menu.add(0, 1, 1, getString(R.string.GOTO) + getString(R.string.CHART));
        SharedPreferences prefs = getSharedPreferences("TQAndroid", 0);
        int lastAdjustment = prefs.getInt("fontadj_rank", 0);
        String menu2 = getResources().getString(R.string.FONT_ADD);
        String menu3 = getResources().getString(R.string.FONT_REDUCE);
        if (lastAdjustment > 0) {
            menu2 += "(" + getResources().getString(R.string.CURRENT) + ":+" + lastAdjustment + ")";
            menu3 += "(" + getResources().getString(R.string.CURRENT) + ":+" + lastAdjustment + ")";
        } else if (lastAdjustment < 0) {
            menu2 += "(" + getResources().getString(R.string.CURRENT) + ":" + lastAdjustment + ")";
            menu3 += "(" + getResources().getString(R.string.CURRENT) + ":" + lastAdjustment + ")";
        }
        menu.add(0, 2, 2, menu2);
        menu.add(0, 3, 3, menu3);
        menu.add(0, 4, 4, R.string.BACK);
        if (TQMisc.getLogonFlag() == TQMisc.STATE_NOT_CONNECT) {
            menu.add(0, 5, 5, getString(R.string.LOGIN));
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle the action when a menu item is selected
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        Intent intent;
        Bundle data;
        String symbol;
        switch (item.getItemId()) {
            case 0:
                intent = new Intent();
                if (marketIndex > 4)
                    intent.setClass(this, TQQuote.class);
                else
                    intent.setClass(this, TQTeletext.class);
                // Reorder-to-front lets an existing instance of the target be brought forward.
                // New-task is added only when a symbol is present.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                data = new Bundle();
                // Reads the array directly, so the selected row must lie inside it. An empty
                // symbol means nothing is launched.
                symbol = adapters[index].symbolArray[adapters[index].getSelected()];
                if (symbol != null && !symbol.equals("")) {
                    data.putString("symbol", symbol);

                    intent.putExtras(data);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                break;
            case 1:
                intent = new Intent();
                intent.setClass(this, TQChart.class);
                data = new Bundle();
                symbol = adapters[index].symbolArray[adapters[index].getSelected()];
                if (symbol != null && !symbol.equals("")) {
                    data.putString("symbol", symbol);
                    intent.putExtras(data);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                break;
            case 2:
                adjustFontSize(1);
                break;
            case 3:
                adjustFontSize(-1);
                break;
            case 4:
                finish();
                break;
            case 5:
                showLogin();
                break;

        }
        // Always reports the item as handled.
        return true;
    }

    /**
     * Moves the stored offset and the model's three sizes by the same step, so the offset shown in
     * the menus matches the change since getView first set the sizes. From offset 0 and a code
     * size of 16 sp, two increases give offset 2 and 18 sp.
     */
    public void adjustFontSize(int sign) {
        SharedPreferences settings = getSharedPreferences("TQAndroid", 0);
        int lastSize = settings.getInt("fontadj_rank", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("fontadj_rank", lastSize + sign);
        editor.commit();
        float codeFont = rankModel.getCodeFontSize();
        float nameFont = rankModel.getNameFontSize();
        float itemFont = rankModel.getItemFontSize();
        rankModel.updateCodeFontSize(codeFont + sign);
        rankModel.updateNameFontSize(nameFont + sign);
        rankModel.updateItemFontSize(itemFont + sign);
        // Only the visible tab redraws now. Other tabs read the model sizes when they next draw.
        adapters[index].notifyDataSetChanged();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Column widths are fixed when row views are inflated, so the screen is rebuilt for the
        // new configuration. initUI creates a new, blank adapter. The model is then cleared for
        // this market and tab, and asked again if connected.
        super.onConfigurationChanged(newConfig);
        initUI();
        rankModel.clearLast(marketIndex, index);

        if (TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED) {
            // connected to server

            rankModel.requestSym(marketIndex, index);

        }
    }

    public void onStart() {

        // Registers before requesting, so answers reach this activity. onStop removes the
        // listener.
        rankModel.setIRankListener(this);

        if (TQMisc.getLogonFlag() == TQMisc.STATE_CONNECTED) {
            // connected to server

            rankModel.requestSym(marketIndex, index);

        }

        super.onStart();

    }

    public void onStop() {
        // Unregistering first stops callbacks from writing into the adapters after the activity
        // stops.
        rankModel.setIRankListener(null);
        rankModel.clearLast(marketIndex, index);

        TQApp app = (TQApp) this.getApplicationContext();
        app.getIData().unregisterConnListener(this);

        super.onStop();

    }

    public void onDestroy() {
        // A cancelled Timer cannot schedule again, so the refresh task ends with the activity.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public void connBroken() {
        super.connBroken();

    }

    @Override
    public void IOStarted() {
        super.IOStarted();

        // Once I/O has started, the current ranking is requested again without checking the logon
        // flag.
        rankModel.requestSym(marketIndex, index);

    }

    /**
     * Writes one cell of the current tab. itemIndex 0 is the symbol, 1 the name, 2 the volume, 3
     * the last trade and 4 the change. Any other value stores nothing but still marks data as
     * come. rowIndex must be below MAX_ROWS. It only stores strings and leaves the redraw to
     * timerHandler.
     */
    public void updateRankValue(int rowIndex, int itemIndex, String sym) {

        if (itemIndex == 0)
            adapters[index].symbolArray[rowIndex] = sym;
        else if (itemIndex == 1) {
            String name = sym.trim();
            // Names are trimmed and, under the zh_CN locale, passed through big5ToGB before
            // display.
            if (TQMisc.LOCALE.equals("zh_CN")) {
                name = app.big5ToGB(name);
            }
            adapters[index].nameArray[rowIndex] = name;
        } else if (itemIndex == 2) {
            // On short screens, a volume longer than six characters that ends in K, M or T loses
            // the character before that letter. For example, "1234.56M" becomes "1234.5M".
            if (needCutVol)
                if (sym != null && sym.length() > 6
                        && (sym.endsWith("K") || sym.endsWith("M") || sym.endsWith("T"))) {

                    String letter = sym.substring(sym.length() - 1);


                    sym = sym.substring(0, sym.length() - 2) + letter;

                }
            adapters[index].volArray[rowIndex] = sym;
        } else if (itemIndex == 3)
            adapters[index].ltradeArray[rowIndex] = sym;
        else if (itemIndex == 4)
            adapters[index].chArray[rowIndex] = sym;
        // Set for every call, so the next timer tick redraws the current list.
        isDataCome = true;


    }

    public void onSymbolSuccess(int row, String sym) {
    }

    /**
     * Reports a symbol error through superDialogHandler as message type 6, keeping only the first
     * word of the trimmed symbol. For example, " 0700 ABC " gives "0700".
     */
    public void onSymbolFail(int i, String errSym, String errText) {
        Bundle data = new Bundle();
        data.putInt("MessageType", 6);
        errSym = errSym.trim();
        int idx = errSym.indexOf(" ");
        if (idx != -1)
            errSym = errSym.substring(0, idx);
        data.putString("Symbol", errSym);

        Message msg = new Message();
        msg.setData(data);

        superDialogHandler.sendMessage(msg);
    }

    /**
     * Backs one tab's ListView with five parallel string arrays, one entry per row, all sized to
     * MAX_ROWS at construction. getCount reports MAX_ROWS rows, so blank rows show until data
     * arrives. It also remembers the selected row.
     */
    private class EfficientAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        String[] symbolArray = new String[MAX_ROWS];
        String[] nameArray = new String[MAX_ROWS];
        String[] ltradeArray = new String[MAX_ROWS];
        String[] volArray = new String[MAX_ROWS];
        String[] chArray = new String[MAX_ROWS];

        int selectedIndex;

        public EfficientAdapter(Context context) {

            mInflater = LayoutInflater.from(context);

            initStringArrays();

        }

        public int getCount() {
            return MAX_ROWS;
        }

        public Object getItem(int position) {
            return position;
        }

        /**
         * Redraws immediately so the orange highlight moves to row i.
         */
        public void setSelected(int i) {
            selectedIndex = i;
            notifyDataSetChanged();
        }

        /**
         * Positions at or past the array length give an empty string, which every caller treats as
         * no symbol.
         */
        public String getSymbol(int pos) {
            if (pos < symbolArray.length)
                return symbolArray[pos];
            else
                return "";
        }

        public int getSelected() {
            return selectedIndex;
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Column widths are computed only when a row view is first inflated. Recycled views
            // keep those widths and are reached through the ViewHolder tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.rank_item, null);

                holder = new ViewHolder();
                holder.symbol = (TextView) convertView.findViewById(R.id.symbol);
                holder.name = (TouchableTextView) convertView.findViewById(R.id.name);
                // Landscape widths are percentages of the screen width and add up to 100 for each
                // market group. Markets below 3 use 15, 26, 21, 19 and 19, so a 1920 px width
                // gives a 288 px symbol column.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (marketIndex < 3) {
                        holder.symbol.getLayoutParams().width = width * 15 / 100;

                        holder.name.getLayoutParams().width = width * 26 / 100;
                        holder.symbol.setGravity(Gravity.RIGHT);

                    } else if (marketIndex < 5) {

                        holder.symbol.getLayoutParams().width = width * 17 / 100;

                        holder.name.getLayoutParams().width = width * 24 / 100;
                        holder.symbol.setGravity(Gravity.RIGHT);

                    } else if (marketIndex < 6) {
                        holder.symbol.getLayoutParams().width = width * 19 / 100;
                        holder.symbol.setMinWidth(width * 19 / 100);

                        holder.name.getLayoutParams().width = width * 22 / 100;
                        holder.symbol.setGravity(Gravity.LEFT);
                    } else {

                        holder.symbol.getLayoutParams().width = width * 20 / 100;

                        holder.name.getLayoutParams().width = width * 21 / 100;
                        holder.symbol.setGravity(Gravity.LEFT);
                    }
                    // Only the three numeric cells get this activity as listener, so taps and long
                    // presses on them reach onListTouched and onLongTouched.
                    holder.volume = (TouchableTextView) convertView.findViewById(R.id.tvol);
                    holder.volume.getLayoutParams().width = width * 21 / 100;

                    holder.ltrade = (TouchableTextView) convertView.findViewById(R.id.ltrade);
                    holder.ltrade.getLayoutParams().width = width * 19 / 100;

                    holder.change = (TouchableTextView) convertView.findViewById(R.id.ch_per);
                    holder.change.getLayoutParams().width = width * 19 / 100;

                    holder.volume.setIListListener(TQRank.this);
                    holder.ltrade.setIListListener(TQRank.this);
                    holder.change.setIListListener(TQRank.this);

                } else {

                    // Portrait sets the code layout to 24 percent, volume to 28, and last trade
                    // and change to 24 each, again 100 in total.
                    LinearLayout code = (LinearLayout) convertView.findViewById(R.id.code_layout);
                    code.getLayoutParams().width = width * 24 / 100;

                    holder.volume = (TouchableTextView) convertView.findViewById(R.id.tvol);
                    holder.volume.getLayoutParams().width = width * 28 / 100;

                    holder.ltrade = (TouchableTextView) convertView.findViewById(R.id.ltrade);
                    holder.ltrade.getLayoutParams().width = width * 24 / 100;

                    holder.change = (TouchableTextView) convertView.findViewById(R.id.ch_per);
                    holder.change.getLayoutParams().width = width * 24 / 100;

                    holder.volume.setIListListener(TQRank.this);
                    holder.ltrade.setIListListener(TQRank.this);
                    holder.change.setIListListener(TQRank.this);

                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The selected row is orange. Other rows alternate colour in bands of five, since
            // position/5%2 is 0 for rows 0-4 and 1 for rows 5-9, with one colour pair per tab.
            if (position == selectedIndex) {
                convertView.setBackgroundColor(getResources().getColor(R.drawable.orange));
            } else {
                if (index == 0) {
                    if (position / 5 % 2 == 0)
                        convertView.setBackgroundColor(getResources().getColor(R.drawable.light_blue_vintage2));
                    else
                        convertView.setBackgroundColor(getResources().getColor(R.drawable.light_blue_vintage3));

                } else if (index == 1) {
                    if (position / 5 % 2 == 0)
                        convertView.setBackgroundColor(getResources().getColor(R.drawable.friendship4));
                    else
                        convertView.setBackgroundColor(getResources().getColor(R.drawable.friendship5));
                } else if (index == 2) {
                    if (position / 5 % 2 == 0)
                        convertView.setBackgroundColor(getResources().getColor(R.drawable.yummy_blue5));
                    else
                        convertView.setBackgroundColor(getResources().getColor(R.drawable.yummy_blue6));
                } else if (index == 3) {
                    if (position / 5 % 2 == 0)
                        convertView.setBackgroundColor(getResources().getColor(R.drawable.vintage_ex9));
                    else
                        convertView.setBackgroundColor(getResources().getColor(R.drawable.vintage_ex10));
                }
                if (index == 4) {
                    if (position / 5 % 2 == 0)
                        convertView.setBackgroundColor(getResources().getColor(R.drawable.light_blue_vintage2));
                    else
                        convertView.setBackgroundColor(getResources().getColor(R.drawable.light_blue_vintage3));

                } else if (index == 5) {
                    if (position / 5 % 2 == 0)
                        convertView.setBackgroundColor(getResources().getColor(R.drawable.friendship4));
                    else
                        convertView.setBackgroundColor(getResources().getColor(R.drawable.friendship5));
                }
            }

            // Markets below 5 get a trailing space after the symbol. In landscape these markets'
            // symbol column is right-aligned, so the space sits against its edge.
            if (marketIndex < 5)
                holder.symbol.setText(symbolArray[position] + " ");
            else
                holder.symbol.setText(symbolArray[position]);
            holder.name.setText(nameArray[position]);
            holder.volume.setText(volArray[position]);
            holder.ltrade.setText(ltradeArray[position]);

            float codeFont = rankModel.getCodeFontSize();
            float nameFont = rankModel.getNameFontSize();
            float itemFont = rankModel.getItemFontSize();

            // A code size of zero means the model has no sizes yet. They are taken from the
            // inflated layout, converted from pixels to the sp units setTextSize(float) expects.
            // 24 px at scaledDensity 1.5 gives 16 sp. The stored "fontadj_rank" offset is added
            // once before saving.
            if (codeFont == 0f) {
                codeFont = holder.symbol.getTextSize() / scale;
                nameFont = holder.name.getTextSize() / scale;
                itemFont = holder.ltrade.getTextSize() / scale;
                SharedPreferences prefs = getSharedPreferences("TQAndroid", 0);
                int fontadj = prefs.getInt("fontadj_rank", 0);
                if (fontadj != 0) {
                    codeFont += fontadj;
                    nameFont += fontadj;
                    itemFont += fontadj;
                }
                rankModel.updateCodeFontSize(codeFont);
                rankModel.updateNameFontSize(nameFont);
                rankModel.updateItemFontSize(itemFont);
            }

            // Sizes are in sp, the unit setTextSize(float) uses. All three numeric cells share the
            // item size.
            holder.symbol.setTextSize(codeFont);
            holder.name.setTextSize(nameFont);
            holder.ltrade.setTextSize(itemFont);
            holder.change.setTextSize(itemFont);
            holder.volume.setTextSize(itemFont);

            // Touchable cells report this row back through onListTouched and onLongTouched.
            holder.name.setPosition(position);

            holder.ltrade.setPosition(position);
            holder.volume.setPosition(position);
            holder.change.setPosition(position);

            // Change colour: a leading minus is red, and a leading plus is green unless the rest
            // parses to zero, so "+0.00" is gray. Anything else, including the blank string a row
            // starts with, is gray.
            if (chArray[position] != null) {
                if (chArray[position].trim().startsWith("-")) {

                    holder.change.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_red));
                    holder.change.setTextColor(Color.WHITE);
                } else if (chArray[position].trim().startsWith("+")) {

                    if (Double.valueOf(chArray[position].trim().substring(1)) == 0) {
                        holder.change.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_gray));
                        holder.change.setTextColor(Color.WHITE);
                    } else {
                        holder.change.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_green));
                        holder.change.setTextColor(Color.WHITE);
                    }
                } else {

                    holder.change.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_gray));
                    holder.change.setTextColor(Color.WHITE);
                }
            }
            holder.change.setText(chArray[position]);


            return convertView;
        }

        /**
         * Blank strings let every row draw before data arrives.
         */
        private void initStringArrays() {
            for (int i = 0; i < MAX_ROWS; i++) {
                symbolArray[i] = "";
                nameArray[i] = "";
                ltradeArray[i] = "";
                volArray[i] = "";
                chArray[i] = "";
            }
        }

        /**
         * Holds the cells of one inflated row, so recycled views skip the findViewById lookups.
         */
        class ViewHolder {

            TextView symbol;

            TouchableTextView name;
            TouchableTextView ltrade;
            TouchableTextView volume;
            TouchableTextView change;


        }

    }


}
