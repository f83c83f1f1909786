/*
 * A task, run through b(), that connects outer's measurement client and sends it one k request. It
 * resets outer's f map, gets the client into outer.j via outer.a(context), and stops after a
 * warning if none is returned. The two strings and outer's tag are sent only when outer.accepts
 * approves them, and a RemoteException is passed to outer.reportFailure.
 */
package com.google.android.gms.internal.c;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import java.util.HashMap;

final class n
  extends m.b
{
  private final m outer;
  private final Context context;
  private final String first;
  private final String second;
  private final Bundle bundle;
  
  n(m outer, Context context, String first, String second, Bundle bundle)
  {
    // m.b is an inner class of m, so its constructor needs the enclosing m instance given through
    // this qualified super call.
    outer.super();
    this.outer = outer;
    this.context = context;
    this.first = first;
    this.second = second;
    this.bundle = bundle;
  }
  
  @Override
  public final void b()
  {
    try
    {
      // The map is replaced before the connection attempt, so it is fresh even when the client
      // cannot be obtained.
      this.outer.f = new HashMap<>();
      this.outer.j = this.outer.a(this.context);
      if (this.outer.j == null)
      {
        Log.w(this.outer.c, "Failed to connect to measurement client.");
        return;
      }
      String checkedFirst;
      String checkedSecond;
      String tag;
      // the strings and the tag are passed on only when the check accepts them
      if (this.outer.accepts(this.first, this.second))
      {
        checkedSecond = this.second;
        checkedFirst = this.first;
        tag = this.outer.c;
      }
      else
      {
        tag = null;
        checkedFirst = null;
        checkedSecond = null;
      }
      // The request takes the larger of the two numbers, plus a flag that is true when the second
      // is smaller; for example, 5 and 3 give 5 and true, while 3 and 5 give 5 and false.
      int firstNumber = m.f(this.context);
      int secondNumber = m.e(this.context);
      k request = new k(13001L, Math.max(firstNumber, secondNumber), secondNumber < firstNumber, tag, checkedFirst, checkedSecond, this.bundle);
      this.outer.j.a(com.google.android.gms.a.b.a(this.context), request, a);
    }
    catch (RemoteException ex)
    {
      // A remote failure is handed to reportFailure instead of escaping this method.
      this.outer.reportFailure(ex, true, false);
    }
  }
}
