/*
 * Stand-in for the mobile ads SDK, which no registry here serves (see README). There is no ad server:
 * every load fails through onAdFailedToLoad and no ad is ever shown.
 */
package com.google.android.gms.internal.c;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.util.Map;

/** The measurement client's host; no measurement service exists here, so it never connects. */
class m {
	final String c = "FA";
	Map<Object, Object> f;
	Client j;

	interface Client {
		void a(com.google.android.gms.a.a context, k request, long id) throws RemoteException;
	}

	Client a(Context context) {
		return null;
	}

	boolean accepts(String first, String second) {
		return !TextUtils.isEmpty(first) && !TextUtils.isEmpty(second);
	}

	void reportFailure(Exception ex, boolean first, boolean second) {
		Log.w(c, ex);
	}

	static int e(Context context) {
		return 0;
	}

	static int f(Context context) {
		return 0;
	}

	abstract class b implements Runnable {
		final long a = System.currentTimeMillis();

		abstract void b();

		@Override
		public void run() {
			b();
		}
	}
}
