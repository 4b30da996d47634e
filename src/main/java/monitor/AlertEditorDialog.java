/*
 * Modal dialog for entering a code with a low and an up limit, handing the entry to an
 * AlertEditorDialogListener. setLastCode and updateLastCols write into views looked up in
 * onCreate, so they only work once the dialog has been created, for example by show(). The caller
 * also sets the edit type and index: OK routes to onEdit or onAdd by that type, while Cancel
 * cancels the dialog and then tells the listener.
 */
package monitor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.tq.R;

public class AlertEditorDialog extends Dialog implements android.view.View.OnClickListener {
	
	private Button okButton;
	private Button cancelButton;
	private EditText codeTxt;
	private EditText lowLimitTxt;
	private EditText upLimitTxt;
	String editType = "";
	int selectedIndex;
	
	private AlertEditorDialogListener listener;
	
	/**
	 * The Activity becomes the owner, whose resources supply the title in onCreate; context backs
	 * the dialog window itself.
	 */
	public AlertEditorDialog(Activity a, Context context,
			AlertEditorDialogListener listener) {
		super(context);
		this.listener = listener;
		setOwnerActivity(a);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.alert_editor);
		this.setTitle(this.getOwnerActivity().getResources().getString(R.string.ALERT));
		
		okButton = (Button) findViewById(R.id.okButton);
		cancelButton = (Button) findViewById(R.id.cancelButton);
		
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		
		// find the EditText Field by Id
		codeTxt = (EditText)findViewById(R.id.code_edit);
		lowLimitTxt = (EditText)findViewById(R.id.low_limit);
		upLimitTxt = (EditText)findViewById(R.id.up_limit);
		
		
	}
	
	public void setLastIndex(int index){
		this.selectedIndex = index;
	}
	
	public void setLastCode(String code){
		// A null code is shown as an empty field instead of being handed to setText.
		if(code == null)code = "";
		codeTxt.setText(code);
	}
	
	/**
	 * Both values go straight to setText, with no null replacement as in setLastCode.
	 */
	public void updateLastCols(String lowLimit, String upLimit){
		
		lowLimitTxt.setText(lowLimit);
		upLimitTxt.setText(upLimit);
	}
	
	public void setEditType(String type){
		editType = type;
		
	}
	
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.okButton:
			
			// Any type other than "edit" or "add", including the default empty string, makes OK do
			// nothing and leaves the dialog open.
			if(editType.equals("edit")){
				listener.onEdit(codeTxt.getText().toString(),
						lowLimitTxt.getText().toString(),
						upLimitTxt.getText().toString(),
						selectedIndex);
				dismiss();
			}else if(editType.equals("add")){
				listener.onAdd(codeTxt.getText().toString(), 
						lowLimitTxt.getText().toString(),
						upLimitTxt.getText().toString(),
						selectedIndex);
				dismiss();
			}
			break;
		case R.id.cancelButton:
			// cancel() closes the dialog first, so the listener is notified after it is gone.
			cancel();
			listener.onCancelClick();
			break;
		}
	}
	
	interface AlertEditorDialogListener {
		public void onCancelClick();
		public void onAdd(String symbol, 
				String lowLimit,
				String upLimit, int colIndex);
		public void onEdit(String symbol, 
				String lowLimit,
				String upLimit, int colIndex);
	}
	
	

}
