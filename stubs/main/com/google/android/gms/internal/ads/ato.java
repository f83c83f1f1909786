/*
 * Stand-in for the mobile ads SDK, which no registry here serves (see README). There is no ad server:
 * every load fails through onAdFailedToLoad and no ad is ever shown.
 */
package com.google.android.gms.internal.ads;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

/** The interstitial behind com.google.android.gms.ads.InterstitialAd. */
public final class ato {
	private AdListener listener;
	private String adUnitId;

	public ato(Context context) {
	}

	public String a() {
		return adUnitId;
	}

	public void a(AdListener listener) {
		this.listener = listener;
	}

	public void a(aqg listener) {
	}

	/** Loads the ad: with no ad server, the listener hears of the failure. */
	public void a(Bundle request) {
		if (listener != null)
			listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
	}

	public void a(com.google.android.gms.ads.reward.a rewardListener) {
	}

	public void a(com.google.android.gms.ads.reward.d rewardCallback) {
	}

	public void a(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void a(boolean value) {
	}

	public void b(boolean value) {
	}

	/** Whether an ad is loaded: never, here. */
	public boolean b() {
		return false;
	}

	/** The ad's extras: none without an ad. */
	public Bundle c() {
		return new Bundle();
	}

	/** Shows the ad; there is none to show. */
	public void d() {
	}
}
