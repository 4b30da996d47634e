/*
 * Collects a code, an open price, a quantity and a bid or ask side, and hands them to a listener
 * as an add or an edit, depending on editType. The caller creates the dialog with an owner
 * activity and shows it. Only then may it fill the fields through setLastCode and updateLastCols,
 * because the views are looked up in onCreate. The value given to setLastIndex is passed back
 * unchanged in both the add and edit callbacks.
 */
package monitor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.tq.R;

public class PortEditorDialog extends Dialog implements View.OnClickListener {
    String editType = "";
    private Button okButton;
    private Button cancelButton;
    private EditText codeTxt;
    private EditText openPriceTxt;
    private EditText quantityTxt;
    private ToggleButton bidAskToggle;
    private PortEditorDialogListener listener;
    int selectedIndex;

    public PortEditorDialog(Activity ownerActivity, Context context,
                                       PortEditorDialogListener listener) {
        super(context);
        this.listener = listener;
        // onCreate reads its title string through the owner activity, so that activity must be set
        // here.
        this.setOwnerActivity(ownerActivity);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.port_editor);
        this.setTitle(this.getOwnerActivity().getResources().getString(R.string.PORT));
        okButton = (Button) findViewById(R.id.okButton);
        cancelButton = (Button) findViewById(R.id.cancelButton);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        codeTxt = (EditText) findViewById(R.id.code_edit);
        openPriceTxt = (EditText) findViewById(R.id.open_price);
        quantityTxt = (EditText) findViewById(R.id.quantity);
        bidAskToggle = (ToggleButton) findViewById(R.id.isbid);
        // New entries default to the bid side.
        bidAskToggle.setChecked(true);
    }

    public void setLastIndex(int index) {
        this.selectedIndex = index;
    }

    /**
     * A null code is shown as an empty field.
     */
    public void setLastCode(String lastCode) {
        lastCode = lastCode == null ? "" : lastCode;
        codeTxt.setText(lastCode);
    }

    public void updateLastCols(String open_price, String quantity, int isBid) {
        openPriceTxt.setText(open_price);
        quantityTxt.setText(quantity);
        // Only 1 checks the toggle; any other value, such as -1, shows the ask side.
        bidAskToggle.setChecked(isBid == 1);
    }

    public void setEditType(String type) {
        this.editType = type;
    }

    /**
     * Cancel closes the dialog before notifying the listener. OK sends the toggle as 1 when
     * checked and -1 otherwise, then dismisses. When editType is neither edit nor add, as with its
     * initial empty value, OK does nothing and the dialog stays open.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancelButton:
                this.cancel();
                listener.onCancelClick();
                break;
            case R.id.okButton:
                if (this.editType.equals("edit")) {
                    listener.onEdit(codeTxt.getText().toString(), openPriceTxt.getText().toString(), quantityTxt.getText().toString(), bidAskToggle.isChecked()? 1 : -1, selectedIndex);
                    this.dismiss();
                }
                else if (this.editType.equals("add")){
                    listener.onAdd(codeTxt.getText().toString(), openPriceTxt.getText().toString(), quantityTxt.getText().toString(), bidAskToggle.isChecked()? 1 : -1, selectedIndex);
                    this.dismiss();
                }
                break;
        }
    }

    /**
     * Implemented by the caller: isBid is 1 for bid and -1 for ask, and selectedIndex echoes the
     * value given to setLastIndex.
     */
    interface PortEditorDialogListener {
        void onCancelClick();
        void onEdit(String code, String openPrice, String quantity, int isBid, int selectedIndex);
        void onAdd(String code, String openPrice, String quantity, int isBid, int selectedIndex);
    }
}
