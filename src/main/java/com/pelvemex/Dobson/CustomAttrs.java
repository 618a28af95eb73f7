package com.pelvemex.Dobson;

/**
 * Attribute tables of the custom views, as aapt makes them from the declare-styleable entries of
 * res/values/attrs.xml. A view reads an attribute by its index in the table.
 */
public final class CustomAttrs {

	public static final class StyleableAttrs {
		/** index 0: the panel's animation duration in ms */
		public static final int[] SlidingPanel = R.styleable.SlidingPanel;
		/** index 0: the tint colour or colour state list */
		public static final int[] TintableImageView = R.styleable.TintableImageView;

		private StyleableAttrs() {
		}
	}

	private CustomAttrs() {
	}
}
