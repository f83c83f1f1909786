package com.google.android.gms.internal.c;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import java.util.HashMap;

final class n
  extends m.b
{
  private final m g;
  private final Context c;
  private final String d;
  private final String e;
  private final Bundle f;
  
  n(m outer, Context context, String first, String second, Bundle bundle)
  {
    outer.super();
    this.g = outer;
    this.c = context;
    this.d = first;
    this.e = second;
    this.f = bundle;
  }
  
  @Override
  public final void b()
  {
    try
    {
      // A new map replaces the old one before connecting, so it is emptied even when the connect
      // fails.
      this.g.f_2 = new HashMap<>();
      this.g.j = this.g.a(this.c);
      // Without a client, the method warns and returns; no request is sent.
      if (this.g.j == null)
      {
        Log.w(this.g.c, "Failed to connect to measurement client.");
        return;
      }
      String checkedFirst;
      String checkedSecond;
      String tag;
      // the strings and the tag are passed on only when the check accepts them
      if (m.access$1600(this.g, this.d, this.e))
      {
        checkedSecond = this.e;
        checkedFirst = this.d;
        tag = this.g.c;
      }
      else
      {
        tag = null;
        checkedFirst = null;
        checkedSecond = null;
      }
      int firstNumber = m.f(this.c);
      int secondNumber = m.e(this.c);
      // The second argument is the larger of the two numbers, and the flag is true when the second
      // is smaller. For example, 5 and 3 give 5 and true; 3 and 5 give 5 and false.
      k request = new k(13001L, Math.max(firstNumber, secondNumber), secondNumber < firstNumber, tag, checkedFirst, checkedSecond, this.f);
      this.g.j.a(com.google.android.gms.a.b.a(this.c), request, a);
    }
    catch (RemoteException ex)
    {
      // A remote failure is handed to access$1400 instead of escaping this method.
      m.access$1400(this.g, ex, true, false);
    }
  }
}
