/*
 * Stand-in for the mobile ads SDK, which no registry here serves (see README). There is no ad server:
 * every load fails through onAdFailedToLoad and no ad is ever shown.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest {
	public static final int ERROR_CODE_NETWORK_ERROR = 2;
	private final Bundle extras = new Bundle();

	private AdRequest() {
	}

	/** The request's parameters as the loader takes them. */
	public Bundle a() {
		return extras;
	}

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
