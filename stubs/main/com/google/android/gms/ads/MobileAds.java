/*
 * Stand-in for the mobile ads SDK, which no registry here serves (see README). There is no ad server:
 * every load fails through onAdFailedToLoad and no ad is ever shown.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
	private MobileAds() {
	}

	public static void initialize(Context context, String applicationId) {
	}
}
