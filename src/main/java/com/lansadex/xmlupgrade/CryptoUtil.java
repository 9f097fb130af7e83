package com.lansadex.xmlupgrade;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * This class is a utility to call the CryptoUtil tool provided by the
 * Portal API.  It can be used to decrypt Ellington-style encrypted
 * passwords.  The CryptoUtil is called in a separate "java" process.
 */

public class CryptoUtil
{
  private String          m_strPortalHome = null;
  private String          m_strCmdLine = null;

  /**
   * One shared instance. setPortalHome must be called before decryptEllington, because the command
   * line is built only there.
   */
  private static CryptoUtil     m_instance = new CryptoUtil();

  /**
   * Private constructor for singleton design pattern
   */
  private CryptoUtil()
  {
  }

  /**
   * Get the singleton instance of the CryptoUtil, which decrypts
   * Ellington-style encypted passwords from Portal API.
   * 
   * @return the instance of CryptoUtil
   */
  public static CryptoUtil getInstance()
  {
    return m_instance;  
  }
  

  /**
   * Sets the Portal home, which is necessary to construct the java command
   * line to run the tool.
   * 
   * @param strPortalHome  the Portal home
   */
  public void setPortalHome(String strPortalHome)
  {
  	// hang on to this
	m_strPortalHome = strPortalHome;
    // Ensures a trailing separator so the relative paths below can be appended, e.g. "/opt/portal"
    // becomes "/opt/portal/".
    if (!m_strPortalHome.endsWith("/") && !m_strPortalHome.endsWith("\\"))
    {
	  m_strPortalHome = m_strPortalHome + File.separator;
    }
    
    
    String  PS = File.pathSeparator;
    String  JAVA = null;
    
    // A '/' separator is taken to mean a Unix-style system, where the paths are not quoted.
    if (File.separatorChar == '/')
    {
      JAVA = "java";
      m_strCmdLine = m_strPortalHome + "jre/bin/" + JAVA + " -Dapp=cryptoutil -cp " +
        m_strPortalHome + "lib/java/cryptoutil.jar" + PS + 
        m_strPortalHome + "lib/java/portalapi.jar " + "com.lansadex.openkernel.tools.CryptoUtil";
    }
    else
    {
      JAVA = "java.exe";
      // On Windows the java path and the classpath are quoted, so a portal home containing spaces
      // stays one argument.
      m_strCmdLine = "\"" + m_strPortalHome + "jre/bin/" + JAVA + "\" -Dapp=cryptoutil -cp \"" +
        m_strPortalHome + "lib/java/cryptoutil.jar" + PS + 
        m_strPortalHome + "lib/java/portalapi.jar\" " + "com.lansadex.openkernel.tools.CryptoUtil";
    }
    
    // clean up for windows
    if (File.separatorChar != '/')
    {
      // Turns every '/' in the built command into '\'. No other part of the command contains '/'.
      m_strCmdLine = m_strCmdLine.replace('/', File.separatorChar);
    }
  }
  
  /**
   * Rather than decrypt the password itself, Ellington passwords
   * are decrypted through a runtime call to the portal api tool.
   * 
   * @param cipherText the text to be decrypted
   * @return the decrypted string
   */
  public String decryptEllington(String cipherText)
  {
    // build the command
  	StringBuffer sb = new StringBuffer(m_strCmdLine);
   	sb.append(" -d ");
   	// The cipher text is appended as a single token, so it must not contain whitespace.
   	sb.append(cipherText); 	

  	// run
    try
    {
      Process p = Runtime.getRuntime().exec(sb.toString());
      BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
     
	  // Only the first line of the tool's output is read.
	  String result = br.readLine();
      
      // no output
      if (null == result)
      {
        return null;
      }
     
      // each result is of the form:  "data is decrypted"
      int ndx = result.indexOf(" is ");
      
      // just in case, make sure found
      if (-1 == ndx)
      {
        return null;
      }
      
      // the decrypted text follows the " is "
      // make sure there is text to read
      if ((ndx+4) >= result.length())
      {
      	return null;
      }
      // only send back what is decrypted
      return  result.substring(ndx+4);

    }
    catch(Exception ex)
    {
	  ex.printStackTrace();
	  return null;
    }
  }
}
