package com.lansadex.xmlupgrade;

import com.lansadex.openfoundation.util.XPStringBuilder;
import com.lansadex.openfoundation.util.XPSystem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.jxpath.JXPathContext;
import org.jdom.Element;

/**
 * DynamicLoadUpgrade
 *
 * This updates the dynamicload.xml file, adding
 *  missing class entries and skipping deprecated ones
 */

public class DynamicLoadUpgrade extends BaseFileUpgrade
{
  public static final String
    DEPRECATED_PTUTIL_SUBPORTAL = "com.lansadex.portalpages.admin.ptutilities.settings.SubPortalEditorLansadexUtilities";

  public static final String
    DEPRECATED_PTUTIL_PACKEXPORT = "com.lansadex.portalpages.admin.ptutilities.settings.PackageExportLansadexUtilities";

  public static final String
    DEPRECATED_PTUTIL_PACKIMPORT = "com.lansadex.portalpages.admin.ptutilities.settings.PackageImportLansadexUtilities";

  public DynamicLoadUpgrade( JXPathContext jxpathInput, JXPathContext jxpathOutput )
  {
    super();
    SetInputFile( jxpathInput );
    SetOutputFile( jxpathOutput );

    // fill in the deprecated class names
    m_DeprecatedClasses.put( DEPRECATED_PTUTIL_SUBPORTAL, DEPRECATED_PTUTIL_SUBPORTAL );
    // The map is used as a set; only its keys are checked.
    m_DeprecatedClasses.put( DEPRECATED_PTUTIL_PACKEXPORT, DEPRECATED_PTUTIL_PACKEXPORT );
    m_DeprecatedClasses.put( DEPRECATED_PTUTIL_PACKIMPORT, DEPRECATED_PTUTIL_PACKIMPORT );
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
      setting = (Element) jxpath.selectSingleNode(jxpathEl);
    }
    catch (Exception ex)
    {
      // say why in case of errors
      XPSystem.Out.WriteLine( "Error getting XML element: " + ex.getMessage() );

      // return null
      return null;
    }

    return setting;
  }

  /*
   * Builds the path to the class entry with the given name in
   * dynamicload.xml.
   */  
  protected String GetJXElementPath( String strClassName )
  {
     XPStringBuilder sbToPath = new XPStringBuilder();

     sbToPath.Append("/root/*[local-name()='class' and @name='").
              Append(strClassName).
              Append("'][1]");
         
      return sbToPath.ToString();
  }
  
  protected Element GetElementContent(String strClassName )
  {  
     // The class element is created without a namespace. The "\n\t" text puts the closing tag on
     // its own line.
     Element result = new Element("class");
     result.setAttribute("name", strClassName);
     
     result.addContent("\n\t");

     return result;
  }  

  protected boolean IsDeprecatedClassName(String strClassName)
  {
    if (m_DeprecatedClasses.containsKey(strClassName))
    {
      return true;
    }
  
    return false;
  }

  public void Execute()
  {
    if (null == m_InputContext)
    {
        logWarning("Cannot read input file for dynamicload upgrade.");
        return;
    }

    // see if there is a classprefix
    String classPrefix= "";
    try
    {
      // A non-empty prefix gets a trailing ".", e.g. "com.lansadex" plus "Foo" gives
      // "com.lansadex.Foo". The deprecated check and the existing-entry lookup both use the
      // prefixed name.
      classPrefix = (String)m_InputContext.getValue( "/root/classprefix/@name" );
      if ((null!=classPrefix) && (classPrefix.length()>0))
      {
        classPrefix += ".";
      }
    }
    catch ( Exception ex )
    {
      // try without classprefix
      classPrefix = "";
    }

    String 
      strInputXPath = "/root/*[local-name()='class']";

    // Only direct class children of /root are matched, by local name.
    List 
      xmlList = m_InputContext.selectNodes( strInputXPath );  

    String 
      strOutputXPath = "/root";

    // The output must have a /root element, since new entries are appended to it.
    Element rootElement = (Element) m_OutputContext.selectSingleNode(strOutputXPath);

    // indicates a new class was added
    boolean newEntryAdded = false;

    Iterator 
      itr = xmlList.iterator();


    while ( itr.hasNext() )
    {
      Element xmlElement = null;     

      String 
        strClassName = null;

      xmlElement = (Element) itr.next();

      try
      {
        // An entry without a name attribute throws here and is skipped by the catch.
        strClassName = xmlElement.getAttribute("name").getValue();                    
       
        if (null==strClassName)
        {
          continue;
        }

        // apply the class prefix
        if (strClassName.length()>0)
        {
          // An empty name gets no prefix.
          strClassName = classPrefix + strClassName;
        }

        // skip deprecated classes
        if (IsDeprecatedClassName(strClassName))
        {
          continue;
        }

  
        // add/modify in the output file        
       
        // check to see if this entry already exists
        Element setting = GetXMLElement(m_OutputContext, GetJXElementPath(strClassName));

        // don't overwrite existing entries
        if ( null != setting )
        {
          continue;
        }

        // insert it here
        rootElement.addContent("\n\t");
        rootElement.addContent(GetElementContent(strClassName));
        // The flag is set only after an actual insertion, so an output with no new entries gets no
        // extra line break.
        newEntryAdded = true;
      }
      catch ( Exception ex )
      {
        ex.printStackTrace();
      } 
    }       

    // see if we need to add in a line break at the end
    if (newEntryAdded)
    {
      // A single trailing line break keeps the closing root tag on its own line.
      rootElement.addContent("\n");
    }
  }    

  protected HashMap m_DeprecatedClasses = new HashMap();
}
