/*
 * Stand-in for XPStringBuilder of the maker's foundation library (openfoundation),
 * which no registry serves: only the members the tool calls, handed on to
 * java.lang.StringBuilder.
 */
package com.lansadex.openfoundation.util;

public class XPStringBuilder
{
  public XPStringBuilder()
  {
  }

  public XPStringBuilder Append( String str )
  {
    m_Builder.append( str );
    return this;
  }

  public String ToString()
  {
    return m_Builder.toString();
  }

  private final StringBuilder m_Builder = new StringBuilder();
}
