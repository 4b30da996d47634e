/*
 * Shows the string from the launching intent's "Data" extra in a monospace text view, and lets the
 * user grow or shrink its text from the options menu. A signed size offset stored under
 * "fontadj_news_story" in the "TQAndroid" preferences ties the methods together: onStart applies
 * it once through updateFontSize, the menu labels display it, and adjustFontSize changes both the
 * stored offset and the view by the same step.
 */
package news;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.tq.R;

import misc.TQActivity;

/**
 * NewsStory - this activity presents a news story in a text view
 * 
 */
public class TQNewsStory extends TQActivity {

	/**
	 * Item ids for the menu entries, matched in onOptionsItemSelected.
	 */
	private static final int FONT_ADD = 0;
	private static final int FONT_REDUCE = 1;
	private static final int BACK = 2;
	
	// Set once the saved offset has been applied to this instance's text view.
	private boolean fontAdjApplied = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.news_story);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		
		// The launching intent must carry extras; with none, getExtras returns null and this line
		// throws.
		String story = extras.getString("Data");

		TextView storyView = findViewById(R.id.text_story);
		storyView.setText(story);
		Typeface mt = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
		storyView.setTypeface(mt);

	}

	@Override
	public void onStart() {

		SharedPreferences sp = getSharedPreferences("TQAndroid", 0);
		int fontsize_adj = sp.getInt("fontadj_news_story", 0);
		
		// The flag stops a later onStart, such as after returning from another activity, from
		// adding the offset again on top of text that is already resized.
		if(fontsize_adj != 0 && !fontAdjApplied) {
			updateFontSize(fontsize_adj);
		}
		fontAdjApplied = true;
		super.onStart();
	}
	
	protected String
	getPageTitle() {
		
		return this.getResources().getString(R.string.STORY);
	}

	public boolean 
	onCreateOptionsMenu(Menu menu) {
		
		// called only the first time the menu is brought up
		
	    return super.onCreateOptionsMenu(menu);
	}

	public boolean 
	onPrepareOptionsMenu(Menu menu) {
		
		// called every time menu is to be shown
		menu.clear();
		
		SharedPreferences sp = getSharedPreferences("TQAndroid", 0);
		int fontsize_adj = sp.getInt("fontadj_news_story", 0);
		String fontadd = getResources().getString(R.string.FONT_ADD);
		String fontred = getResources().getString(R.string.FONT_REDUCE);
		
		if(fontsize_adj > 0){
			// Positive offsets get an explicit plus sign because integer concatenation prints only
			// the minus sign, giving "(…:+2)" or "(…:-1)"; a zero offset adds no suffix.
			fontadd += "(" + getResources().getString(R.string.CURRENT) + ":+" + fontsize_adj + ")";
			fontred += "(" + getResources().getString(R.string.CURRENT) + ":+" + fontsize_adj + ")";
		} else if (fontsize_adj < 0){
			fontadd += "(" + getResources().getString(R.string.CURRENT) + ":" + fontsize_adj + ")";
			fontred += "(" + getResources().getString(R.string.CURRENT) + ":" + fontsize_adj + ")";
		}
		
		menu.add(0,FONT_ADD,0,fontadd);
		menu.add(0,FONT_REDUCE,1,fontred);
		menu.add(0,BACK,3,R.string.BACK);

		return super.onPrepareOptionsMenu(menu);
	}

	public boolean 
	onOptionsItemSelected(MenuItem item) {
		
		super.onOptionsItemSelected(item);
		
		switch (item.getItemId()) {
		case FONT_ADD:
			adjustFontSize(1);
			break;

		case FONT_REDUCE:
			adjustFontSize(-1);
			break;
			
		case BACK:
			finish();
		}
	    
		return true;
	}
	
	public void 
	updateFontSize(int sl) {

        Resources rs = getApplicationContext().getResources();
        float s2 = rs.getDisplayMetrics().scaledDensity;

		// textview
		TextView storyView = findViewById(R.id.text_story);
		// getTextSize returns pixels while setTextSize(float) takes scaled pixels, so the size is
		// divided by scaledDensity first: 32px at density 2.0 is 16sp, and an offset of 3 gives
		// 19sp.
		float txt_size = storyView.getTextSize();
		float x_size = txt_size / s2;
		x_size += sl;
		storyView.setTextSize(x_size);
		
		// Once a saved offset is applied, the text also turns bold.
		Typeface mt = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
		
		storyView.setTypeface(mt);		
	}
	
	public void
	adjustFontSize(int adj) {
		
		SharedPreferences sp = getSharedPreferences("TQAndroid", 0);
		int fontsize_adj = sp.getInt("fontadj_news_story", 0);
		SharedPreferences.Editor spe = sp.edit();
		fontsize_adj += adj;
		spe.putInt("fontadj_news_story", fontsize_adj);
		// commit writes synchronously, so the next onStart or menu rebuild reads the new value.
		spe.commit();

        Resources rs = getApplicationContext().getResources();
        float s2 = rs.getDisplayMetrics().scaledDensity;
		
		// textview
		TextView storyView = findViewById(R.id.text_story);
		float ts = storyView.getTextSize();
		float f = ts / s2;
		// Only the single step is added, because the view already shows the earlier offset.
		storyView.setTextSize(f + adj);
	}
}
