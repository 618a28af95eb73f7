/*
 * Holds the largest canvas bitmap width and height in two static fields that the whole app shares;
 * the class is never instantiated.
 */
package com.pelvemex.Dobson;

/**
 * The largest bitmap a hardware-accelerated canvas takes, recorded by MaxTextureSizeLinearLayout
 * on its first draw; 0 while unknown.
 */
final class TextureSizeHolder {
	static int maxTextureWidth;
	static int maxTextureHeight;

	private TextureSizeHolder() {
	}
}
