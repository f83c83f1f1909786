/*
 * Stand-in for the mobile ads SDK, which no registry here serves (see README). There is no ad server:
 * every load fails through onAdFailedToLoad and no ad is ever shown.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdOpened() {
	}

	public void onAdClosed() {
	}

	public void onAdLeftApplication() {
	}

	public void onAdClicked() {
	}

	public void onAdImpression() {
	}
}
