package chart;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.tq.R;

/**
 * Dialog around a ColorPickerView. One instance is reused for every colour button: each use calls
 * onPrepareDialogBuilder after show() to set the colour and the button it is for. OK hands the
 * picked colour with that type and index to the listener; Cancel only closes.
 */
public class ColorPickerDialog extends Dialog implements View.OnClickListener,
		ColorPickerView.OnColorViewChangedListener {

	private OnColorChangedListener listener;
	private ColorPickerView pickerView;
	private View currentColor;
	int type;
	int index;
	int color;

	public ColorPickerDialog(Context context, OnColorChangedListener listener) {
		super(context);
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.color_picker_layout);
		setTitle(R.string.CHART_COLOR);
		pickerView = (ColorPickerView) findViewById(R.id.pickerView);
		// The view from the layout has no paints until initWithColor.
		pickerView.initWithColor(color);
		pickerView.setColorViewChangedListener(this);
		currentColor = findViewById(R.id.current_color);
		findViewById(R.id.color_ok).setOnClickListener(this);
		findViewById(R.id.color_cancel).setOnClickListener(this);
	}

	public void onPrepareDialogBuilder(int type, int index, int color) {
		this.type = type;
		this.index = index;
		this.color = color;
		if (pickerView != null) {
			pickerView.initWithColor(color);
			pickerView.invalidate();
		}
		if (currentColor != null)
			currentColor.setBackgroundColor(color);
	}

	public void colorViewChanged(int alpha, int red, int green, int blue) {
		colorViewChanged(Color.argb(alpha, red, green, blue));
	}

	public void colorViewChanged(int color) {
		this.color = color;
		currentColor.setBackgroundColor(color);
	}

	public void onClick(View v) {
		if (v.getId() == R.id.color_ok)
			listener.colorChanged(color, type, index);
		dismiss();
	}

	public interface OnColorChangedListener {
		void colorChanged(int color, int type, int index);
	}
}
