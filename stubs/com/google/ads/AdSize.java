/*
 * Stand-in for the ad SDK's AdSize, written for this project: the ad service is not rebuilt here.
 * It holds just the banner's height, in dp, which AdView reads.
 */
package com.google.ads;

public final class AdSize {
	/**
	 * Keeps only the height, 50 dp; the SDK's BANNER is 320 by 50 dp.
	 */
	public static final AdSize BANNER = new AdSize(50);

	final int height;

	private AdSize(int height) {
		this.height = height;
	}
}
