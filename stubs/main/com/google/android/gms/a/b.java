/*
 * Stand-in for the mobile ads SDK, which no registry here serves (see README). There is no ad server:
 * every load fails through onAdFailedToLoad and no ad is ever shown.
 */
package com.google.android.gms.a;

public final class b implements a {
	private final Object wrapped;

	private b(Object wrapped) {
		this.wrapped = wrapped;
	}

	public static a a(Object wrapped) {
		return new b(wrapped);
	}
}
