/*
 * Holds seven consecutive int constants in a nested class, all assigned once when that class is
 * initialized.
 */
package com.google.android.gms.ads.d;

public final class a
{
  public static final class a_2
  {
    public static final int s1;
    public static final int s2;
    public static final int s3;
    public static final int s4;
    public static final int s5;
    public static final int s6;
    public static final int s7;
    
    /**
     * Because the values are assigned in a static block and not at declaration, they are not
     * compile-time constants, so callers read them at run time instead of inlining them.
     */
    static
    {
      s1 = 2131558576;
      s2 = 2131558577;
      s3 = 2131558578;
      s4 = 2131558579;
      s5 = 2131558580;
      s6 = 2131558581;
      s7 = 2131558582;
    }
  }
}
