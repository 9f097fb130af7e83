/*
 * Stand-in for the old portal's own crypto tool (Portal API,
 * com.lansadex.openkernel.tools.CryptoUtil in cryptoutil.jar), which the
 * upgrade runs to decrypt Ellington passwords. A plain stand-in: the real
 * cipher is the old portal's; here the cipher text is Base64.
 * Usage: CryptoUtil -d <cipher>, printing "<cipher> is <plain>", or nothing
 * for a cipher it cannot decode.
 */
package com.lansadex.openkernel.tools;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class CryptoUtil
{
  public static void main( String[] args )
  {
    if ( args.length < 2 || !args[0].equals( "-d" ) )
    {
      return;
    }

    try
    {
      String strPlain = new String( Base64.getDecoder().decode( args[1] ), StandardCharsets.UTF_8 );
      System.out.println( args[1] + " is " + strPlain );
    }
    catch ( IllegalArgumentException ex )
    {
      // not a cipher of this stand-in: print nothing
    }
  }
}
