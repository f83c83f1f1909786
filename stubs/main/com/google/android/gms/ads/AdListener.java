/*
 * Stand-in for the mobile ads SDK, which no registry here serves (see README). There is no ad server:
 * every load fails through onAdFailedToLoad and no ad is ever shown.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	/** Loaded. */
	public void a() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	/** Opened. */
	public void b() {
	}

	/** Closed. */
	public void c() {
	}

	/** Left the application. */
	public void d() {
	}

	/** Clicked. */
	public void e() {
	}

	/** Impression. */
	public void f() {
	}
}
