/*
 * Stand-in for the mobile ads SDK, which no registry here serves (see README). There is no ad server:
 * every load fails through onAdFailedToLoad and no ad is ever shown.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	private AdListener listener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		if (listener != null)
			listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
	}

	/** No ad unit is configured in this project's layouts. */
	public String getAdUnitId() {
		return null;
	}

	public void destroy() {
		listener = null;
	}

	public void pause() {
	}

	public void resume() {
	}
}
