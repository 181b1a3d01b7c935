/*
 * Stand-in for the ad SDK's AdSize, written for this project: the ad service is not rebuilt here.
 * It holds just the banner size, in dp.
 */
package com.google.ads;

public final class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);

	final int width;
	final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
