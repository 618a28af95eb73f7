package com.pelvemex.Dobson;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class WebViewPager extends ViewPager {
	public WebViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * An ExtendedWebView takes the horizontal drag whenever it can scroll that way, so the
	 * pager then does not page.
	 */
	@Override
	protected final boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		return (v instanceof ExtendedWebView) ? v.canScrollHorizontally(-dx) : super.canScroll(v, checkV, dx, x, y);
	}
}
