/*
 * Stand-in for the mobile ads SDK, which no registry here serves (see README). There is no ad server:
 * every load fails through onAdFailedToLoad and no ad is ever shown.
 */
package com.google.android.gms.common.internal;

/** Argument checks. */
public final class i {
	private i() {
	}

	public static <T> T a(T reference, Object message) {
		if (reference == null)
			throw new NullPointerException(String.valueOf(message));
		return reference;
	}
}
