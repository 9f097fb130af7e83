package com.lansadex.xmlupgrade;

import com.lansadex.openfoundation.util.XPStringBuilder;
import com.lansadex.openfoundation.util.XPSystem;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.jxpath.JXPathContext;
import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Copies device settings from the device file into the portal:Devices component, adding only
 * settings that are not yet present.
 */
public class DeviceUpgrade extends BaseFileUpgrade
{

  public DeviceUpgrade( JXPathContext jxpathInput, JXPathContext jxpathOutput )
  {
    super();
    SetInputFile( jxpathInput );
    SetOutputFile( jxpathOutput );
  }

  /*
   * Builds a setting element in the OpenConfig namespace holding one
   * xsi-typed string value element with the given content.
   */
  private Element GetElementContent( String strSettingName,
                                     String strSettingValue )
  {
    // Produces setting/value elements in the OpenConfig namespace, with xsi:type="xsd:string" on
    // the value. The text nodes keep the tab indentation of the output file.
    Element result = new Element( "setting",
                                Namespace.getNamespace( NAMESPACE_URI_OPEN_CONFIG ) );
    result.setAttribute( "name", strSettingName );

    Element valueElement = new Element( "value",
                               Namespace.getNamespace(
                  NAMESPACE_URI_OPEN_CONFIG ) );
    result.addContent( "\n\t\t\t" );
    result.addContent( valueElement );
    result.addContent( "\n\t\t" );

    valueElement.setAttribute( "type", "xsd:string",
                               Namespace.getNamespace(
                  "xsi", "http://www.w3.org/2001/XMLSchema-instance" ) );
    valueElement.addContent( strSettingValue );

    return result;
  }

  /*
   * Returns the element selected by the given path, or null if it
   * cannot be selected.
   */
  protected Element GetXMLElement( JXPathContext jxpath, String jxpathEl )
  {
    Element setting = null;

    try
    {
      // A failed selection or a failed cast returns null, which callers treat as not present.
      setting = (Element)jxpath.selectSingleNode( jxpathEl );
    }
    catch ( Exception ex )
    {
      // say why in case of errors
      XPSystem.Out.WriteLine( "Error getting XML element: " + ex.getMessage() );

      // return null
      return null;
    }

    return setting;
  }

  /*
   * Builds the path to the given setting element in the given
   * "portal:" component of the output file.
   */
  public String GetJXElementPath( String strComponentName,
                                  String strSettingName )
  {
    // Example: ("Devices", "HTMLDevice.Foo") selects the first setting named "HTMLDevice.Foo" in
    // component "portal:Devices".
    XPStringBuilder sbToPath = new XPStringBuilder();

    sbToPath.
         Append( "/*[local-name()='OpenConfig']/*[local-name()='component' and @name='" ).
         Append( "portal:" ).Append( strComponentName ).Append( "']" ).
         Append( "/*[local-name()='setting' and @name='" ).Append(
              strSettingName ).Append( "'][1]" );

    return sbToPath.ToString();
  }

  protected void UpgradeDeviceType( String strDeviceType )
  {
    String
         strInputXPath = "/DevicesConfig/" + strDeviceType; 

	
    Element
         rootElement =
              GetXMLElement( m_InputContext, strInputXPath );  

    // no section for this device type
    if ( null == rootElement )
    {
      return;
    }

    // Each child element is one setting: the element name is the setting name, and its value
    // attribute holds the value.
    List
         xmlList =
              rootElement.getChildren(); 

    String
         strOutputXPath =
              "/*[local-name()='OpenConfig']/*[local-name()='component' and @name='portal:Devices']";
    
    // The output must already contain the portal:Devices component, since new settings are
    // appended to it.
    Element OpenConfigElement = (Element) m_OutputContext.selectSingleNode(strOutputXPath);

    Iterator
         itr =
              xmlList.iterator(); 

    while ( itr.hasNext() )
    {    
      Element
           xmlElement = null; 
      String
           sName = null,
           sValue = null; 
    
	  xmlElement = (Element) itr.next();
    	
      try
      {
		sName = xmlElement.getName();

        // A child without a value attribute throws here and is skipped by the catch.
        sValue = xmlElement.getAttribute( "value" ).getValue();

        // prepend the device type to the name
        if (null != sName)
        {
          // Example: "MaxSize" under HTMLDevice becomes "HTMLDevice.MaxSize", so both device types
          // share one component without name clashes.
          sName = strDeviceType + "." + sName;
        }
    
        // add/modify in the output file
			
	    // check to see if this setting already exists
	    Element setting = GetXMLElement(m_OutputContext, GetJXElementPath("Devices", sName));

	    // don't overwrite existing entries
	    if (null != setting)
	    {
		  // This continue also skips the trailing line break added at the end of the loop.
		  continue;
	    }			

	    OpenConfigElement.addContent("\n\t\t");
	    OpenConfigElement.addContent(GetElementContent(sName, sValue));
      }
      catch ( Exception ex )
      {
        ex.printStackTrace();
      }

	  // Reached after an added setting or a caught error, but not after an existing setting is
	  // skipped.
	  OpenConfigElement.addContent("\n\t");
    }
  }

  public void Execute()
  {
    if ( null == m_InputContext )
    {
      logWarning("Cannot read input file: device.xml!");
		
	  return;
    }
    
    // HTML settings are appended before WML settings.
    UpgradeDeviceType( "HTMLDevice" );
    UpgradeDeviceType( "WMLDevice" );
  }

}
