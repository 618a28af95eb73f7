/*
 * Draws RecyclerView dividers only before items that need one, as decided per view holder, and
 * reserves space plus padding for them. getItemOffsets makes room and onDraw paints into it. Both
 * ask isDividerNeeded, so they agree on which items get a divider. The constructor fixes the
 * orientation to vertical or horizontal.
 */
package com.pelvemex.Dobson;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
	public interface DividerFilter {
		boolean shouldDivide();
	}

	private boolean defaultDivide;
	private Drawable divider;
	private int orientation;
	private boolean includeFirst;

	/**
	 * basePadding goes ahead of every divider, and edgePadding goes before the first counted item
	 * and after the last one. Both start as the material_padding dimension in pixels.
	 */
	private int edgePadding, basePadding;

	public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
		// Reads the theme's listDivider drawable, then recycles the TypedArray, as the platform
		// requires.
		final int[] ATTRS = new int[]{ android.R.attr.listDivider };
		final TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
		divider = a.getDrawable(0);
		a.recycle();

		// Only the two LinearLayoutManager orientations are accepted, because each later step
		// branches on vertical versus horizontal.
		if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL)
			throw new IllegalArgumentException("invalid orientation");
		this.orientation = orientation;

		includeFirst = true;
		basePadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		edgePadding = basePadding;
	}

	private boolean isDividerNeeded(View child, RecyclerView parent) {
		boolean needed;
		RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);
		// A holder that implements DividerFilter decides for itself. Any other holder takes
		// defaultDivide.
		if (holder instanceof SelectiveDividerItemDecoration.DividerFilter) {
			SelectiveDividerItemDecoration.DividerFilter filter = (SelectiveDividerItemDecoration.DividerFilter) holder;
			needed = filter.shouldDivide();
		} else {
			needed = defaultDivide;
		}

		return needed;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int pos = parent.getChildLayoutPosition(view);
		int count = parent.getAdapter().getItemCount();
		int first = 0, last = 0;

		// With includeFirst true and 5 items, position 1 gets edgePadding before it and position 4
		// gets it after, while position 0 gets neither. An item that is both first and last gets
		// only the leading padding.
		boolean isFirst = pos == (includeFirst ? 1 : 0), isLast = pos == parent.getAdapter().getItemCount() - 1;
		if (isFirst) {
			first = edgePadding;
		} else if (isLast) {
            last = edgePadding;
		}

		// Position 0 never gets a divider. When one is needed, the leading side holds the edge
		// padding, basePadding and the divider size. For example, 16 + 16 + 2 = 34 px above the
		// first counted item of a vertical list.
		if (pos > 0 && isDividerNeeded(view, parent)) {
			int leadingPadding = first + basePadding;
			if (orientation == LinearLayoutManager.VERTICAL) {
				outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
				outRect.set(0, leadingPadding + divider.getIntrinsicHeight(), 0, last);
			} else {
				outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
				outRect.set(leadingPadding + divider.getIntrinsicWidth(), 0, last, 0);
			}
		} else {
			if (orientation == LinearLayoutManager.VERTICAL)
				outRect.set(0, first, 0, last);
			else
				outRect.set(first, 0, last, 0);
		}
   }

	@Override
	public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
		// In a vertical list each divider spans the parent's width between its left and right
		// padding.
		if (orientation == LinearLayoutManager.VERTICAL) {
			final int left = parent.getPaddingLeft();
			final int right = parent.getWidth() - parent.getPaddingRight();
			int top;
			final int childCount = parent.getChildCount();
			final int dividerSize = divider.getIntrinsicHeight();

			// index starts at 1, because dividers are between items
			// and there's no divider above the first
			for (int i = 1; i < childCount; ++i) {
				final View child = parent.getChildAt(i);
				if (isDividerNeeded(child, parent)) {
					final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
					// add 0.5f so that any rounding in the system will
					// always raise us up to the nearest integer
					final int translationOffset = (int) (child.getTranslationY() + 0.5f);
					// The divider starts at the child's top less its top margin. It is shifted by
					// the child's current translationY, so it moves with animated items.
					top = child.getTop() - params.topMargin + translationOffset;
					final int bottom = top + dividerSize;
					divider.setBounds(left, top, right, bottom);
					divider.draw(canvas);
				}
			}
		} else {
			final int top = parent.getPaddingTop();
			final int bottom = parent.getHeight() - parent.getPaddingBottom();
			final int childCount = parent.getChildCount();
			final int dividerSize = divider.getIntrinsicWidth();

			// index starts at 1, because dividers are between items
			// and there's no divider before the first
			for (int i = 1; i < childCount; ++i) {
				final View child = parent.getChildAt(i);
				if (isDividerNeeded(child, parent)) {
					final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
					// add 0.5f so that any rounding in the system will
					// always raise us up to the nearest integer
					final int translationOffset = (int) (child.getTranslationX() + 0.5f);
					// Same placement along x: from the child's left less its left margin, moved by
					// translationX, as wide as the divider's intrinsic width.
					final int left = child.getLeft() - params.leftMargin + translationOffset;
					final int right = left + dividerSize;
					divider.setBounds(left, top, right, bottom);
					divider.draw(canvas);
				}
			}
		}
	}
}
