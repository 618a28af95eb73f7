package com.pelvemex.Dobson;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A nested-scrolling web view that tells a WebViewPager whether it takes a horizontal drag.
 */
public class ExtendedWebView extends NestedScrollWebView {

	public ExtendedWebView(Context context) {
		super(context);
	}

	public ExtendedWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExtendedWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Does not scroll: true when the page can scroll horizontally in the direction of dx, so the
	 * drag belongs to this view rather than to the pager.
	 */
	public boolean scrollBy(int dx) {
		return canScrollHorizontally(dx);
	}
}
