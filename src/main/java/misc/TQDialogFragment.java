/*
 * Confirmation dialog built as an AlertDialog with a fixed title, the given message, and OK and
 * Cancel buttons. newInstance stores the text and a dialog id in the fragment arguments, onCreate
 * reads them back, and each button reports the id to an IConfirmDialogListener found on the target
 * fragment or else the hosting activity. onCreateView also inflates a layout with its own buttons,
 * which only dismiss.
 */
package misc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.tq.R;

/**
 * 描 述:内嵌的Dialog
 */
public class TQDialogFragment extends DialogFragment {

    private static final String TAG = "CustomDialogFragment";

    private TextView mTvDialogTitle;
    private TextView mTvDialogContent;
    private Button mBtnCancel;
    private Button mBtnConfirm;
    private String content;
    /**
     * Stays -1 when the fragment has no arguments.
     */
    private int dialogId = -1;


    /**
     * Prefers the target fragment, then the activity, and returns null when neither implements the
     * interface; the unchecked cast is covered by the isAssignableFrom test.
     */
    protected <T> T getDialogListener(Class<T> listenerInterface) {
        Fragment fragment = getTargetFragment();
        if (fragment != null && listenerInterface.isAssignableFrom(fragment.getClass()))
            return (T) fragment;
        if (getActivity() != null && listenerInterface.isAssignableFrom(getActivity().getClass()))
            return (T) getActivity();
        return null;
    }

    private IConfirmDialogListener getConfirmDialogListener() {
        return getDialogListener(IConfirmDialogListener.class);
    }

    public interface IConfirmDialogListener {
        // 点击确定按钮
        void onConfirmDialogPositiveListener(int dialogId);

        // 点击取消按钮
        void onConfirmDialogCancelListener(int dialogId);
    }


    /**
     * Text and id live in the arguments bundle, so the fragment manager restores them when the
     * fragment is recreated, for example after rotation.
     */
    public static TQDialogFragment newInstance(String content, int dialogId) {
        TQDialogFragment fragment = new TQDialogFragment();
        Bundle args = new Bundle();
        args.putString("content", content);
        args.putInt(TQActivity.DIA_ID, dialogId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 初始化内容
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            content = args.getString("content");
            // Read with the same key constant that newInstance writes.
            dialogId = args.getInt(TQActivity.DIA_ID);
        }
    }

    /**
     * 控制界面显示
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_dialog_fragment, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        mTvDialogTitle = view.findViewById(R.id.tv_dialogTitle);
        mTvDialogContent = view.findViewById(R.id.tv_dialogContent);
        mBtnCancel = view.findViewById(R.id.btn_cancel);
        mBtnConfirm = view.findViewById(R.id.btn_confirm);
        // These buttons belong to the inflated layout and close the dialog without calling the
        // listener.
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mBtnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mTvDialogContent.setText(content);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only these buttons notify the listener; AlertDialog closes itself after either is
        // pressed.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("提示");
        builder.setMessage(content);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                getConfirmDialogListener().onConfirmDialogPositiveListener(dialogId);
            }
        });
        builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                getConfirmDialogListener().onConfirmDialogCancelListener(dialogId);
            }
        });
        return builder.create();
    }
}
