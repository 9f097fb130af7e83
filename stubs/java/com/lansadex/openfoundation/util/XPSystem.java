/*
 * Stand-in for XPSystem of the maker's foundation library (openfoundation),
 * which no registry serves: only XPSystem.Out.WriteLine, handed on to
 * standard output.
 */
package com.lansadex.openfoundation.util;

public final class XPSystem
{
  /** The standard output writer. */
  public static final Writer Out = new Writer();

  private XPSystem()
  {
  }

  public static final class Writer
  {
    public void WriteLine( String strLine )
    {
      System.out.println( strLine );
    }
  }
}
