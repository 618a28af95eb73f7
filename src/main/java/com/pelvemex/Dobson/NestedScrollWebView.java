/*
 * WebView that shares vertical touch drags with a nested scrolling parent. The parent can scroll
 * first, take what the page cannot use, and move the view within the window. Each move first
 * offers the delta to the parent as a pre-scroll, then scrolls the page by what is left down to
 * the top bound. It then passes the remainder back as an unconsumed nested scroll. Every
 * NestedScrollingChild call goes to a NestedScrollingChildHelper using the touch type.
 */
package com.pelvemex.Dobson;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

/**
 * A {@link WebView} that reports its vertical touch scrolling to nested scrolling parents.
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild {
	public static final String TAG = NestedScrollWebView.class.getSimpleName();
	private NestedScrollingChildHelper childHelper;
	/**
	 * Output arrays reused on every move for the helper to fill; index 1 holds the vertical value.
	 */
	private final int[] scrollOffset = new int[2];
	private final int[] scrollConsumed = new int[2];
	private int lastY;
	/**
	 * Sum of the window offsets the parent caused during the current gesture; reset on
	 * ACTION_DOWN.
	 */
	private int totalScrollOffset;

	public NestedScrollWebView(final Context context) {
		super(context);
		this.initNestedScroll();
	}

	public NestedScrollWebView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.initNestedScroll();
	}

	public NestedScrollWebView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		this.initNestedScroll();
	}

	/**
	 * Initialize the compatibility {@link NestedScrollingChildHelper} and allow for nested scrolling events
	 */
	private void initNestedScroll() {
		this.childHelper = new NestedScrollingChildHelper(this);
		this.setNestedScrollingEnabled(true);
	}

	@Override
	public boolean dispatchNestedFling(final float velocityX, final float velocityY, final boolean consumed) {
		return this.childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	public boolean dispatchNestedPreFling(final float velocityX, final float velocityY) {
		return this.childHelper.dispatchNestedPreFling(velocityX, velocityY);
	}

	@Override
	public boolean dispatchNestedPreScroll(final int dx, final int dy, final int[] consumed, final int[] offsetInWindow) {
		return this.childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedScroll(final int dxConsumed, final int dyConsumed, final int dxUnconsumed, final int dyUnconsumed, final int[] offsetInWindow) {
		return this.childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
	}

	@Override
	public boolean hasNestedScrollingParent() {
		return this.childHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
	}

	@Override
	public boolean isNestedScrollingEnabled() {
		return this.childHelper.isNestedScrollingEnabled();
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		boolean returnValue = false;
		// Copied before the offset below, so the move path hands the WebView this copy shifted
		// only by the current move's offsets; it is recycled at the end.
		final MotionEvent returnEvent = MotionEvent.obtain(event);
		final int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			this.totalScrollOffset = 0;
		}
		// Read before offsetLocation, so lastY and deltaY use raw coordinates. The event passed on
		// for down, up and cancel is shifted by the gesture's total offset.
		final int eventY = (int) event.getY();
		event.offsetLocation(0, this.totalScrollOffset);

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			this.lastY = eventY;
			this.startNestedScroll(View.SCROLL_AXIS_VERTICAL);
			returnValue = super.onTouchEvent(event);
			break;
		// A second finger ends nested scrolling, and nested scrolling starts again only on the
		// next ACTION_DOWN.
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			this.stopNestedScroll();
			returnValue = super.onTouchEvent(event);
			break;
		case MotionEvent.ACTION_MOVE:
			// Positive when the finger moves up, so the content should scroll down.
			int deltaY = this.lastY - eventY;

			if (this.dispatchNestedPreScroll(0, deltaY, this.scrollConsumed, this.scrollOffset)) {
				deltaY -= this.scrollConsumed[1];
				returnEvent.offsetLocation(0, this.scrollOffset[1]);
				this.totalScrollOffset += this.scrollOffset[1];
			}
			final int oldY = this.getScrollY();
			this.lastY = eventY - this.scrollOffset[1];
			// Page scroll is clamped only at 0. With oldY 10 and deltaY -25, the page consumes -10
			// and the parent is offered -15.
			int newScrollY = Math.max(0, oldY + deltaY);
			final int dyConsumed = newScrollY - oldY;
			final int dyUnconsumed = deltaY - dyConsumed;

			if (this.dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, this.scrollOffset)) {
				// When the parent moves the view, lastY shifts with it so the next delta does not
				// count that movement twice.
				this.lastY -= this.scrollOffset[1];
				returnEvent.offsetLocation(0, this.scrollOffset[1]);
				this.totalScrollOffset += this.scrollOffset[1];
			}
			returnValue = super.onTouchEvent(returnEvent);
			break;
		}
		returnEvent.recycle();
		return returnValue;
	}

	@Override
	public void setNestedScrollingEnabled(final boolean enabled) {
		this.childHelper.setNestedScrollingEnabled(enabled);
	}

	@Override
	public boolean startNestedScroll(final int axes) {
		return this.childHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
	}

	@Override
	public void stopNestedScroll() {
		this.childHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
	}
}
