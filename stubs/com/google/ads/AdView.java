/*
 * Stand-in for the ad SDK's AdView, written for this project: the ad service is not rebuilt here.
 * It is a real, empty view of the banner's height; loadAd makes no network call and shows no ad.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		setMinimumHeight((int) (adSize.height * activity.getResources().getDisplayMetrics().density));
	}

	/**
	 * Does nothing in this stub, while the SDK's loadAd requests an ad and shows it; the view only
	 * reserves the banner's height and stays blank.
	 */
	public void loadAd(AdRequest request) {
	}
}
