/*
 * Merges the flat child elements under the input's NavigationSettings root into the
 * portal:Navigation component of the OpenConfig output document. Execute walks each input child
 * and looks up a same-named setting through GetJXElementPath and GetXMLElement. If the setting is
 * found, its value is overwritten through the inherited SetValue; if not, a new setting built by
 * GetElementContent is appended. When the input context is null, Execute returns early and writes
 * nothing.
 */
package com.lansadex.xmlupgrade;

import com.lansadex.openfoundation.util.XPStringBuilder;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.jxpath.JXPathContext;
import org.jdom.Element;
import org.jdom.Namespace;

/**
* provides the hooks and processing needed for the settings upgrade
*/
public class NavigationSettingsUpgrade extends BaseFileUpgrade
{        
	/**
    * Default constructor, takes the input and output XML contexts
    * @param inputContext the context of the XML document to read from
    * @param outputContext the context of the XML document to write to
    */
   public NavigationSettingsUpgrade(JXPathContext inputContext, JXPathContext outputContext)
   {
       super();
       SetInputFile(inputContext);       
       SetOutputFile(outputContext); 
   }
   
   /**
    * Builds a setting element with a nested value child, both in the OpenConfig namespace, and
    * types the value as xsi:type "xsd:integer" whatever string is passed. The text nodes put the
    * value on its own line three tabs deep and the closing setting tag two tabs deep.
    */
   protected Element GetElementContent(String strSettingName, String strSettingValue)
   {
	   Element result = new Element("setting",
				NAMESPACE_URI_OPEN_CONFIG);
	   result.setAttribute("name", strSettingName);
	   
	   Element valueElement = new Element("value",
		NAMESPACE_URI_OPEN_CONFIG);
	   
	   result.addContent("\n\t\t\t");
	   result.addContent(valueElement);
	   result.addContent("\n\t\t");
	   
	   valueElement.setAttribute( "type","xsd:integer",Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance"));
	   valueElement.addContent(strSettingValue);
	   
       return result;
   }
   
   /**
    * Returns null both when no node matches and when the lookup throws, for example when the match
    * is not an Element. Execute treats both cases as "absent" and appends a new setting.
    */
   protected Element GetXMLElement(JXPathContext context, String xpath)
   {
	   try
	   {
	   Element setting = (Element)context.selectSingleNode(xpath);
	   return setting;	   
	   }
	   catch(Exception e)
	   {
		   log("Cannot get XML element: " + e.getMessage());
		   return null;
	   }
   }
   
   protected String GetJXElementPath(String strComponentName, String strSettingName)
   {
	   XPStringBuilder sbToPath = new XPStringBuilder();
       // Matching on local-name() ignores namespace prefixes, and the names are inserted as given.
       // For component Navigation and setting Foo, the path selects the first setting named Foo
       // under the component named portal:Navigation, because of the trailing [1].
       sbToPath.Append("/*[local-name()='OpenConfig']/*[local-name()='component' and @name='portal:").Append(strComponentName).Append("']");
       sbToPath.Append("/*[local-name()='setting' and @name='").Append(strSettingName).Append("'][1]");
	   
       return sbToPath.ToString(); 
   }
   

    /**
     * Executes the implemented upgrade step
     */
    @Override
    public void Execute()
    {
    	if(null == m_InputContext) 
    	{
    		logWarning("Cannot read input file: NavigationSettings.xml!");
    		return;
    	}
    	
    	String strInputXPath = "/NavigationSettings";    	
        Element navigationSettingsElement = (Element)m_InputContext.selectSingleNode(strInputXPath);
        List xmlList = navigationSettingsElement.getChildren();      
    	String NAVIGATION_COMPONENT = "Navigation";
    	
    	String strOutputXPath = "/*[local-name()='OpenConfig']/*[local-name()='component' and @name='portal:Navigation']";
    	Element OpenConfigElement = (Element)m_OutputContext.selectSingleNode(strOutputXPath);
    			
    	boolean newEntryAdded = false;  	
     	
    	Iterator itr = xmlList.iterator();
        while(itr.hasNext())
        {
        	Element xmlElement = null;
        	String sName = null;
    		String sValue = null;
    		
    		xmlElement = (Element)itr.next();           	
        	try
        	{
        		sName = xmlElement.getName();
        		// A child without a value attribute throws here; the catch below prints the trace
        		// and the loop goes on with the next child.
        		sValue = xmlElement.getAttribute("value").getValue();
        		
        		// GetJXElementPath finds the setting element, while GetJXToPath below gives the
        		// path passed to SetValue; both take the same component and setting names.
        		Element setting = GetXMLElement(m_OutputContext, GetJXElementPath(NAVIGATION_COMPONENT, sName));
        		// if the setting exists, overwrite its value; otherwise add a new setting element
        		if(null != setting)
        		{
        			SetValue(GetJXToPath(NAVIGATION_COMPONENT, sName), sValue);	
        		}
        		else
        		{
                   OpenConfigElement.addContent("\n\t\t");
     	           OpenConfigElement.addContent(GetElementContent(sName, sValue));
     	           newEntryAdded = true;        			
        		} 		         		
        	}
        	catch(Exception e)
        	{
        		e.printStackTrace();
        	}                     
        }
        
        // The final newline and tab put the component's closing tag back at one tab after the
        // appended settings. It is skipped when nothing was appended.
        if(newEntryAdded)
        {
           OpenConfigElement.addContent("\n\t");
        }        
    }
}
