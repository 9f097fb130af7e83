/*
 * Stand-in for XPStringTokenizer of the maker's foundation library (openfoundation),
 * which no registry serves: only the members the tool calls, handed on to
 * java.util.StringTokenizer.
 */
package com.lansadex.openfoundation.util;

import java.util.StringTokenizer;

public class XPStringTokenizer
{
  public XPStringTokenizer( String strText, String strDelimiters )
  {
    m_Tokenizer = new StringTokenizer( strText, strDelimiters );
  }

  public boolean HasMoreTokens()
  {
    return m_Tokenizer.hasMoreTokens();
  }

  public String GetNextToken()
  {
    return m_Tokenizer.nextToken();
  }

  private final StringTokenizer m_Tokenizer;
}
