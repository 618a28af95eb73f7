/*
 * An ImageView that tints its image through a color filter taken from a color state list for its
 * current drawable state. The list comes from the tintColor attribute at inflation, or from
 * setTintList. drawableStateChanged reapplies it when the state changes, for example on press.
 */
package com.pelvemex.Dobson;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
	public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		loadTintAttributes(context, attrs, defStyleAttr);
	}

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadTintAttributes(context, attrs, 0);
	}

	private ColorStateList tintList;
	private PorterDuff.Mode tintMode;

	{
		// SRC_IN keeps the image's alpha and replaces its colors with the tint. It stays the mode
		// until setTintList changes it.
		tintMode = PorterDuff.Mode.SRC_IN;
	}

	private void applyTint() {
		if (tintList != null) {
			// Transparent is used when no state in the list matches.
			setColorFilter(tintList.getColorForState(getDrawableState(), Color.TRANSPARENT),
					tintMode);
		}
	}

	private void loadTintAttributes(Context context,
									AttributeSet attrs,
									int defStyle) {
		try {
			if (context != null) {
				TintTypedArray ta = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);

				// A resource reference is resolved through AppCompatResources so that color state
				// list resources load. Otherwise the attribute is read as an inline color.
				final int resId = ta.getResourceId(R.styleable.TintableImageView_tintColor, 0);
				if (resId != 0) {
					tintList = AppCompatResources.getColorStateList(context, resId);
				} else {
					tintList = ta.getColorStateList(R.styleable.TintableImageView_tintColor);
				}

				ta.recycle();

				applyTint();
			}
		} catch (Resources.NotFoundException e) {
			// nothing happen to preserve image tint
			// log and other actions are not required
		}
	}

	public final void setTintList(ColorStateList tint, PorterDuff.Mode tintMode) {
		this.tintList = tint;
		this.tintMode = tintMode;

		if (tintList != null) {
			super.setColorFilter(tintList.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
			invalidate();
		} else {
			// A null list removes any color filter, leaving the image untinted.
			super.clearColorFilter();
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// A list that is not stateful gives the same color in every state, so there is nothing to
		// reapply.
		if (tintList != null && tintList.isStateful()) {
			applyTint();
		}
	}
}
