// Stand-in for the MultiStateToggleButton library's widget: a row of plain buttons, one per value of the
// layout's android:entries string array; one is selected at a time.
package org.honorato.multistatetogglebutton;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class MultiStateToggleButton extends ToggleButton {

	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
	private static final int SELECTED_COLOR = Color.rgb(0x30, 0x3F, 0x9F);
	private static final int UNSELECTED_COLOR = Color.rgb(0xE0, 0xE0, 0xE0);

	public MultiStateToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		int entries = attrs == null ? 0 : attrs.getAttributeResourceValue(ANDROID_NS, "entries", 0);
		if (entries != 0) {
			String[] values = getResources().getStringArray(entries);
			for (int i = 0; i < values.length; i++) {
				addButton(values[i], i);
			}
		}
		setValue(-1);
	}

	private void addButton(String text, final int position) {
		Button button = new Button(getContext());
		button.setText(text);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setValue(position);
				if (listener != null) {
					listener.onValueChanged(position);
				}
			}
		});
		addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
	}

	/**
	 * Selects the button at this position; the others are shown unselected.
	 */
	public void setValue(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			Button button = (Button) getChildAt(i);
			boolean selected = i == position;
			button.setSelected(selected);
			button.setBackgroundColor(selected ? SELECTED_COLOR : UNSELECTED_COLOR);
			button.setTextColor(selected ? Color.WHITE : Color.BLACK);
		}
	}
}
