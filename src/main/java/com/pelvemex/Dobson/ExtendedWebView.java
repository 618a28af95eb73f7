/*
 * A subclass of NestedScrollWebView that only passes on the three standard view constructors, so
 * it can be built in code or inflated from XML, with or without a style.
 */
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
}
