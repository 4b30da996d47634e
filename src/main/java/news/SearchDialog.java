package news;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.tq.R;

/**
 * News search dialog: a keyword and whether it is a stock code. An empty keyword is reported
 * through onEmptyInput and the dialog stays open; otherwise the search runs and the dialog closes.
 */
public class SearchDialog extends Dialog implements View.OnClickListener {

	private Button okButton;
	private Button cancelButton;
	private EditText keywordEditText;
	private CheckBox isStockNumber;

	private SearchDialogListener listener;

	public SearchDialog(Activity a, Context context, SearchDialogListener listener) {
		super(context);
		this.listener = listener;
		setOwnerActivity(a);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.news_search_editor);
		setTitle(R.string.NEWS_SEARCH);

		okButton = (Button) findViewById(R.id.okButton);
		cancelButton = (Button) findViewById(R.id.cancelButton);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		keywordEditText = (EditText) findViewById(R.id.code_edit);
		isStockNumber = (CheckBox) findViewById(R.id.isStockNumber);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.okButton:
			String keyword = keywordEditText.getText().toString().trim();
			if (keyword.equals("")) {
				listener.onEmptyInput();
			} else {
				// Found and not-found results come back to the screen through the news model.
				listener.onSearch(keyword, isStockNumber.isChecked());
				dismiss();
			}
			break;
		case R.id.cancelButton:
			cancel();
			break;
		}
	}

	public interface SearchDialogListener {
		/**
		 * byCode: the keyword is matched against the headline's stock codes instead of its text.
		 */
		public boolean onSearch(String keyword, boolean byCode);
		public void onEmptyInput();
	}
}
