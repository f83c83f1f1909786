/*
 * Hands every call to one ato delegate, so the delegate holds all ad state and this class keeps
 * none of its own. setAdListener passes the listener to the delegate, and also registers it in the
 * delegate's aqg slot when it implements aqg, or clears that slot when it is null.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.reward.a;
import com.google.android.gms.ads.reward.d;
import com.google.android.gms.internal.ads.aqg;
import com.google.android.gms.internal.ads.ato;

public final class InterstitialAd
{
  private final ato a;
  
  public InterstitialAd(Context context)
  {
    this.a = new ato(context);
    // The null check on the context runs only after the delegate has already been built from that
    // context.
    com.google.android.gms.common.internal.i.a(context, "Context cannot be null");
  }
  
  public final String getAdUnitId()
  {
    return this.a.a();
  }
  
  public final void setAdListener(AdListener listener)
  {
    this.a.a(listener);
    // A listener that is non-null but not an aqg leaves the delegate's aqg slot as it was.
    if ((listener != null) && ((listener instanceof aqg)))
    {
      this.a.a((aqg)listener);
      return;
    }
    if (listener == null) {
      this.a.a((aqg)null);
    }
  }
  
  public final void loadAd(AdRequest request)
  {
    // The request is converted with request.a() before forwarding, so a null request throws
    // NullPointerException here.
    this.a.a(request.a());
  }
  
  public final void a(com.google.android.gms.ads.reward.a rewardListener)
  {
    this.a.a(rewardListener);
  }
  
  public final void a(d rewardCallback)
  {
    this.a.a(rewardCallback);
  }
  
  public final void setAdUnitId(String adUnitId)
  {
    this.a.a(adUnitId);
  }
  
  public final void a(boolean enabled)
  {
    this.a.a(enabled);
  }
  
  public final void b(boolean enabled)
  {
    this.a.b(enabled);
  }
  
  public final boolean isLoaded()
  {
    return this.a.b();
  }
  
  public final void show()
  {
    this.a.d();
  }
  
  public final Bundle d()
  {
    return this.a.c();
  }
}
