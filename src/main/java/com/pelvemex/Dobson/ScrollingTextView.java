/*
 * Makes a TextView act as if it always has focus, which its marquee scrolling needs, and drops
 * focus-loss events so they never stop it.
 */
package com.pelvemex.Dobson;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(Context context) {
		super(context);
	}

	@Override
	public boolean isFocused() { return true; }

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		// A loss is not passed to super, so the view's focus handling never sees focus go away.
		if (!focused) return;
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		if (!hasWindowFocus) return;
		super.onWindowFocusChanged(hasWindowFocus);
    }
}
