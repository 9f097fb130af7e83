package com.lansadex.xmlupgrade;

import com.lansadex.openfoundation.util.XPStringBuilder;
import com.lansadex.openfoundation.util.XPSystem;

import java.io.File;
import java.io.IOException;

import org.apache.commons.jxpath.JXPathContext;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Holds the input and output JXPath contexts that subclasses copy between. The Get/Set/Copy
 * helpers log failures instead of throwing, so one unreadable setting does not stop an upgrade.
 */
public abstract class BaseFileUpgrade
{
  public abstract void Execute();

  public BaseFileUpgrade()
  {
  }

  // ##########################################################################
  // JDOM helper functions
  // ##########################################################################
  public static final String NAMESPACE_URI_OPEN_CONFIG =
       "http://www.lansadex.com/xmlschemas/config/1.0";

  /**
   * Builds a JXPath context for the given XML file.
   */
  public static JXPathContext CreateJXPathContext( String strFile )
       throws Exception
  {
    SAXBuilder builder = new SAXBuilder();
    // do not resolve external entities
    builder.setFeature( "http://xml.org/sax/features/external-general-entities", false );
    builder.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
    Document doc = null;
       
    try
    {
      doc = builder.build( new File( strFile ) );
    }
    catch ( JDOMException e )
    {
      // The stack is printed and the exception rethrown, so callers still see that the file could
      // not be parsed.
      e.printStackTrace();
      throw e;
    }
    catch ( IOException e )
    {
      e.printStackTrace();
      throw e;
    }

    // The context is rooted at the JDOM Document, so absolute paths start at the document root.
    JXPathContext pathContext = JXPathContext.newContext( doc );

    return pathContext;
  }

  public void SetInputFile( String strFile ) throws Exception
  {
    m_InputContext = CreateJXPathContext( strFile );
  }

  public void SetInputFile( Document doc )
  {
    m_InputContext = JXPathContext.newContext( doc );
  }

  public void SetInputFile( JXPathContext jxpath )
  {
    m_InputContext = jxpath;
  }

  public void SetOutputFile( String strFile ) throws Exception
  {
    m_OutputContext = CreateJXPathContext( strFile );
  }

  public void SetOutputFile( Document doc )
  {
    m_OutputContext = JXPathContext.newContext( doc );
  }

  public void SetOutputFile( JXPathContext jxpath )
  {
    m_OutputContext = jxpath;
  }
  
  public void CopyValue(String fromXPath, String toXPath)
  {
  	try
	{
      // A cast failure or a failed read is caught below, and the output is left unchanged. A
      // successful read that yields null is still passed to setValue.
      String s = (String) m_InputContext.getValue(fromXPath);
			
	  m_OutputContext.setValue(toXPath, s);
	}
	catch (Exception ex)
	{
	  // if could not copy because no value, don't write anything
	  log("Cannot copy the following XPath value (perhaps the tag is commented out):");
	  log("from " + fromXPath);
      log("to " + toXPath);
	}
  }
    
  public String GetValue(String fromXPath)
  {
  	try
	{
      // Callers must handle null, which is returned whenever the read fails.
      return (String) m_InputContext.getValue(fromXPath);
      
	}
	catch (Exception ex)
	{
	  // if the value cannot be read, return null
	  log("Cannot get the following XPath value (perhaps the tag is commented out): " + fromXPath);
      return null;
	}
  }
    
  public void SetValue(String toXPath, String value)
  {
  	try
	{
	  // Any failure is only logged; the output document stays as it was.
	  m_OutputContext.setValue(toXPath, value);
	}
	catch (Exception ex)
	{
	  // if the value cannot be set, leave the output unchanged
	  log("Cannot set XPath value " + toXPath + " to " + value);
	}
  }

  /**
   * Get JXPath string from input doc, pointing to the value attribute of
   * the given setting in the given component.
   * 
   * @param strComponentName
   * @param strSettingName
   * @return the JXPath string
   */
  public String GetJXFromPath( String strComponentName,
                               String strSettingName )
  {
    // Example: ("Foo", "Bar") gives "/PortalConfig/Foo/Bar/@value".
    XPStringBuilder sbFromPath = new XPStringBuilder();
    sbFromPath.Append( "/PortalConfig/" ).Append( strComponentName ).Append(
         "/" ).
         Append( strSettingName ).Append( "/@value" );

    return sbFromPath.ToString();
  }

  /**
   * Get JXPath string for output doc, pointing to the first value of the
   * given setting in the given "portal:" component.
   * 
   * @param strComponentName
   * @param strSettingName
   * @return String containing the dynamically built XPath. The format of
   *         the file is:
   *         <OpenConfig schema=..."
   *         namespace=...."namespacePrefix=........" docmetadata="0"...>"
   *         <component name="portal:space">" <setting
   *         name="pagecache::MaxAgeForAnonymous">60000</setting>"
   *         <setting name="pagecache::MaxAgeForAuthenticated">-1</setting>"
   *         </component> "</OpenConfig>"
   */
  public String GetJXToPath( String strComponentName, String strSettingName )
  {
    // Example: ("space", "pagecache::MaxAgeForAnonymous") selects the first value of that setting
    // in component "portal:space". Names are inserted inside single quotes, so they must not
    // contain a single quote.
    XPStringBuilder sbToPath = new XPStringBuilder();
    sbToPath.
         Append( "/*[local-name()='OpenConfig']/*[local-name()='component' and @name='" ).
         Append( "portal:" ).
         Append( strComponentName ).Append( "']" ).
         Append( "/*[local-name()='setting' and @name='" ).
              Append( strSettingName ).
         Append( "']/*[local-name()='value'][1]" );

    return sbToPath.ToString();
  }

  /**
   * log a String. Display informational message
   * @param message
   */
  protected void log(String message)
  {
  	XPSystem.Out.WriteLine("INFO: " + message);
  }
    
  /**
   * log a String. Display warning message
   * @param message
   */
  protected void logWarning(String message)
  {
  	XPSystem.Out.WriteLine("WARNING: " + message);
  }    
  
  /**
   * Stays null until a SetInputFile overload is called. Subclasses treat null as having no input
   * file.
   */
  protected JXPathContext m_InputContext = null;

  protected JXPathContext m_OutputContext = null;
}
