package com.pelvemex.Dobson;

/**
 * Attribute tables of the custom views (res/values/attrs.xml). Each table must list its
 * attribute ids in ascending order, and a view reads an attribute by its index in the table.
 */
public final class CustomAttrs {

	public static final class StyleableAttrs {
		/** index 0: the panel's animation duration in ms */
		public static final int[] SlidingPanel = { R.attr.panelDuration };
		/** index 0: the tint colour or colour state list */
		public static final int[] TintableImageView = { R.attr.tintColor };

		private StyleableAttrs() {
		}
	}

	private CustomAttrs() {
	}
}
