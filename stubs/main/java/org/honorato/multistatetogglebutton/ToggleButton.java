// Stand-in for the MultiStateToggleButton library's base row: holds the listener that hears which value was picked.
package org.honorato.multistatetogglebutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public abstract class ToggleButton extends LinearLayout {

	public interface OnValueChangedListener {
		void onValueChanged(int value);
	}

	protected OnValueChangedListener listener;

	public ToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnValueChangedListener(OnValueChangedListener listener) {
		this.listener = listener;
	}
}
