/*
 * Shows thirteen ranking categories and opens a ranking screen for the one chosen, either by a tap
 * or by the Select option. The list position decides both the screen class and the market number
 * passed to it. The order of menuStrings therefore has to match the ranges tested in
 * onListItemClick and onOptionsItemSelected. Back closes the menu.
 */
package monitor;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.tq.R;

import misc.IUI;
import misc.TQMenuActivity;

public class RankMenu extends TQMenuActivity {
    IUI iui;
    /**
     * Last tapped position, read by the Select option; it stays 0 until an item is tapped.
     */
    int selected;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clearing translucent status and letting the window draw the system bar background are
        // needed for the status bar colour set below to show.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        this.setTitle(this.getString(R.string.MENU_RANK));
        if(Build.VERSION.SDK_INT >= 21) {
            this.getWindow().setStatusBarColor(getResources().getColor(R.drawable.bar_blue));
        }
        String menuStrings[] = {
            this.getResources().getString(R.string.RANK_STOCK),
            this.getResources().getString(R.string.RANK_HSCCI),
            this.getResources().getString(R.string.RANK_HSCEI),
            this.getResources().getString(R.string.RANK_CALL_W),
            this.getResources().getString(R.string.RANK_PUT_W),
            this.getResources().getString(R.string.SI),
            this.getResources().getString(R.string.KL),
            this.getResources().getString(R.string.SH),
            this.getResources().getString(R.string.SZ),
            this.getResources().getString(R.string.SHB),
            this.getResources().getString(R.string.SZB),
            this.getResources().getString(R.string.SZC),
            this.getResources().getString(R.string.SZZ)
        };
        // simple_list_item_1 renders each string as one plain text row.
        ArrayAdapter<String> aa = new ArrayAdapter<String>(
                this,
                android.R.layout.simple_list_item_1,
                menuStrings
                );
        this.setListAdapter(aa);
        this.getListView().setTextFilterEnabled(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void setIUI(IUI iui) {
        this.iui = iui;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 0 and 1 are the cases handled in onOptionsItemSelected.
        menu.add(0, 0, 0, R.string.SELECT);
        menu.add(0, 1, 1, R.string.BACK);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        this.selected = position;
        Intent mys_intent = new Intent();
        // Positions 0 to 4 go to TQRank, 5 and 6 to TQRank_SM, and 7 to 12 to TQRank_HS. For
        // example, SH at position 7 opens TQRank_HS with market 7.
        if (this.selected < 5) {
            mys_intent.setClass(this, TQRank.class);
        } else if (this.selected <= 6) {
            mys_intent.setClass(this, TQRank_SM.class);
        } else {
            mys_intent.setClass(this, TQRank_HS.class);
        }
        mys_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        // The raw list position is sent as market, so each target screen receives the same index
        // the list used, not a number counted within its own range.
        bundle.putInt("market", position);
        mys_intent.putExtras(bundle);
        startActivity(mys_intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case 0:
                Intent mys_intent = new Intent();
                // Repeats the routing of onListItemClick for the stored selection; choosing Select
                // before any tap opens TQRank with market 0.
                if (selected < 5)
                    mys_intent.setClass(this, TQRank.class);
                else if (selected <= 6)
                    mys_intent.setClass(this, TQRank_SM.class);
                else
                    mys_intent.setClass(this, TQRank_HS.class);
                mys_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle bundle = new Bundle();
                bundle.putInt("market", selected);
                mys_intent.putExtras(bundle);
                startActivity(mys_intent);
                break;
            case 1:
                finish();
                break;
        }
        // Returns true for every item, including ids not handled above.
        return true;
    }

    @Override
    protected String getPageTitle() {
        // The menu label is appended with no separator.
        return this.getResources().getString(R.string.MENU_RANK) + this.getResources().getString(R.string.MENU);
    }
}
