/*
 * Single-field dialog for entering a code, which it reports to an EditorDialogListener as an edit,
 * an add or a price change depending on the edit type. The caller sets the type, indexes, unit
 * type and last code beforehand; setLastCode needs the field bound in onCreate. The OK button and
 * the keyboard's done or Enter key both go through the same type switch and then dismiss the
 * dialog. Cancel cancels first and then notifies the listener.
 */
package monitor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tq.R;

public class EditorDialog extends Dialog implements android.view.View.OnClickListener {
	
	private Button okButton;
	private Button cancelButton;
	private EditText codeEditText;
	int colIndex = 0;
	/**
	 * Sent unchanged with onChangePrice unless setLastUniType replaces it.
	 */
	int unitype = 51;
	String editType = "";
	
	/**
	 * Kept so the editor action listener can look up the input method service.
	 */
	Context con;
	int selectedIndex;
	
	private EditorDialogListener listener;
	public EditorDialog(Activity a, Context context,
			EditorDialogListener listener) {
		super(context);
		this.con = context;
		this.listener = listener;
		
		
		setOwnerActivity(a);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.symbol_editor);
		
		okButton = (Button) findViewById(R.id.okButton);
		cancelButton = (Button) findViewById(R.id.cancelButton);
		
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		
		codeEditText = (EditText)findViewById(R.id.code_edit);
		codeEditText.setOnEditorActionListener(mEditorActionListener);
	}
	TextView.OnEditorActionListener mEditorActionListener = new TextView.OnEditorActionListener() {
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            
            // Accepts the IME done action and also a hardware Enter key; for IME actions the event
            // may be null, hence the null test before reading its key code.
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
				// For Enter only the key-down event passes, so one press does not submit twice; a
				// null event from an IME action passes directly.
				if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {

					// verify the query text valid
					String strSymbol = v.getText().toString().trim();
					// Blank or whitespace-only input is ignored and the dialog stays open; the
					// trimmed text is only tested here, while onEnter reads the field as typed.
					if (!strSymbol.equals("")) {

						InputMethodManager imm = (InputMethodManager) con.getSystemService(
								Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						onEnter();

					}
				}
	                                
			}   
			// Returning false leaves the action unconsumed, so the default handling still runs.
			return false;
        }
    };
	public void setLastIndex(int index){
		this.selectedIndex = index;
	}
	
	public void setLastColIndex(int index){
		this.colIndex = index;
	}
	
	public void setLastUniType(int unitype){
		this.unitype = unitype;
	}
	
	public void setLastCode(String code){
		if(code == null)code = "";
		codeEditText.setText(code);
	}
	
	
	
	/**
	 * Sets the title for "edit" and "add"; "price" or any other value leaves it unchanged. Reads
	 * resources from the owner activity set in the constructor.
	 */
	public void setEditType(String type){
		editType = type;
		if(editType.equals("edit")){
			this.setTitle(this.getOwnerActivity().getResources().getString(R.string.CODE));
		}else if(editType.equals("add")){
			this.setTitle(this.getOwnerActivity().getResources().getString(R.string.CODE));
		}else if(editType.equals("price")){
		}
	}
	
	/**
	 * Reached only after the non-blank check above; a type matching no branch still dismisses
	 * without notifying the listener.
	 */
	public void onEnter(){
		if(editType.equals("edit")){
			listener.onEdit(codeEditText.getText().toString(),
					selectedIndex);
		}else if(editType.equals("add")){
			listener.onAdd(codeEditText.getText().toString(),
					selectedIndex);
		}else if(editType.equals("price")){
			listener.onChangePrice(codeEditText.getText().toString(),
					selectedIndex, colIndex, unitype);
		}
		dismiss();
	}
	
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.okButton:
			
			if(editType.equals("edit")){
				listener.onEdit(codeEditText.getText().toString(),
						selectedIndex);
			}else if(editType.equals("add")){
				listener.onAdd(codeEditText.getText().toString(),
						selectedIndex);
			}else if(editType.equals("price")){
				listener.onChangePrice(codeEditText.getText().toString(),
						selectedIndex, colIndex, unitype);
			}
			// Dismisses whatever the type, even when no listener method was called.
			dismiss();
			break;
		case R.id.cancelButton:
			cancel();
			listener.onCancelClick();
			break;
		}
	}
	
	public interface EditorDialogListener {
		public void onCancelClick();
		public void onChangePrice(String symbol, int index, int col, int uni);
		public void onAdd(String symbol, int index);
		public void onEdit(String symbol, int index);
	}

}
