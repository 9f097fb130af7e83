/*
 * Registers each secure space named in the input's SecureSpaces root as a setting of the
 * portal:SecureActivitySpaces component in the OpenConfig output. Execute reads each child's name
 * attribute and checks for a setting of that name through GetJXElementPath and GetXMLElement. It
 * appends an empty-valued setting from GetElementContent only when none exists, and leaves
 * existing settings untouched. DeleteSettingsInComponent removes every setting from a named
 * component of the output document.
 */
package com.lansadex.xmlupgrade;

import com.lansadex.openfoundation.util.XPStringBuilder;
import com.lansadex.openfoundation.util.XPSystem;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.jxpath.JXPathContext;
import org.jdom.Element;
import org.jdom.Namespace;

/**
* provides the hooks and processing needed for the settings upgrade
*/
public class SecureActivitySpacesUpgrade extends BaseFileUpgrade
{        
	/**
    * Default constructor, takes the input and output XML contexts
    * @param inputContext the context of the XML document to read from
    * @param outputContext the context of the XML document to write to
    */
   public SecureActivitySpacesUpgrade(JXPathContext inputContext, JXPathContext outputContext)
   {
       super();  
       SetInputFile(inputContext);
       SetOutputFile(outputContext);
   }
   
   protected Element GetXMLElement(JXPathContext context, String xpath)
   {
	   try
	   {
	   Element setting = (Element)context.selectSingleNode(xpath);
	   return setting;	   
	   }
	   catch(Exception e)
	   {
		   // Errors are written to XPSystem.Out rather than through log. The caller still gets
		   // null and treats the space as not yet present.
		   XPSystem.Out.WriteLine("Error getting XML element: " + e.getMessage());
		   return null;
	   }
   }
   
   protected String GetJXElementPath(String strComponentName, String strSettingName)
   {
	   XPStringBuilder sbToPath = new XPStringBuilder();
       sbToPath.Append("/*[local-name()='OpenConfig']/*[local-name()='component' and @name='portal:").Append(strComponentName).Append("']");
       sbToPath.Append("/*[local-name()='setting' and @name='").Append(strSettingName).Append("'][1]");
	   
       return sbToPath.ToString(); 
   }
      
   /**
    * Builds the indented setting/value layout with xsi:type "xsd:string". Execute passes an empty
    * value, so an input child with name="Finance" yields a setting named Finance whose value
    * element holds empty text.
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
	   
	   valueElement.setAttribute( "type","xsd:string",Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance"));
	   valueElement.addContent(strSettingValue);
	   
       return result;
   }
   
   protected void DeleteSettingsInComponent(String strComponentName)
   {
	   XPStringBuilder sbToPath = new XPStringBuilder();
       sbToPath.Append("/*[local-name()='OpenConfig']/*[local-name()='component' and @name='portal:").Append(strComponentName).Append("']");
       // Both paths share the component prefix: the first resolves the component element itself,
       // and the second selects every setting directly under it.
       Element componentNode = (Element)m_OutputContext.selectSingleNode(sbToPath.ToString());
       
       sbToPath = new XPStringBuilder();
       sbToPath.Append("/*[local-name()='OpenConfig']/*[local-name()='component' and @name='portal:").Append(strComponentName).Append("']");
       sbToPath.Append("/*[local-name()='setting']");

       List xmlList = m_OutputContext.selectNodes(sbToPath.ToString());
       Iterator itr = xmlList.iterator();
       while(itr.hasNext())
       {
    	   Element settingNode = (Element)itr.next();
    	   // Each selected setting is detached from the component, while the whitespace text nodes
    	   // between settings are not selected and stay in place.
    	   componentNode.removeContent(settingNode);
       }         
   }

   /**
     * Executes the implemented upgrade step
     */
    @Override
    public void Execute()
    {
    	if(null == m_InputContext) 
    	{
    		logWarning("Cannot read input file: SecureActivitySpaces.xml!");
    		return;
    	}
    	
    	String strInputXPath = "/SecureSpaces";
        Element rootElement = (Element)m_InputContext.selectSingleNode(strInputXPath);
        List xmlList = rootElement.getChildren();          
        
    	String strOutputXPath = "/*[local-name()='OpenConfig']/*[local-name()='component' and @name='portal:SecureActivitySpaces']";
    	Element OpenConfigElement = (Element)m_OutputContext.selectSingleNode(strOutputXPath);
    			    	
    	boolean newEntryAdded = false;    	
    	Iterator itr = xmlList.iterator();
        while(itr.hasNext())
        {
        	Element xmlElement = null;
        	String strSpaceName = null;
    		
    		xmlElement = (Element)itr.next();           	
        	try
        	{
        		// Spaces are keyed only by their name attribute; a child without one throws here
        		// and is skipped through the catch below.
        		strSpaceName = xmlElement.getAttribute("name").getValue();
        		
        		// An existing setting is left as it is, so running Execute again on the same
        		// documents appends nothing new for that space.
        		Element setting = GetXMLElement(m_OutputContext, GetJXElementPath("SecureActivitySpaces", strSpaceName));
        		// only add a setting for spaces that are not yet present in the target doc
        		if(null != setting)
        		{      
                   // already exists
        		}
        		else
        		{
                   OpenConfigElement.addContent("\n\t\t");
     	           OpenConfigElement.addContent(GetElementContent(strSpaceName, ""));
     	           newEntryAdded = true;        			
        		} 		         		
        	}
        	catch(Exception e)
        	{
        		e.printStackTrace();
        	}                     
        }
        
        // Closes the run of appended settings with a newline and one tab so the component's end
        // tag lines up.
        if(newEntryAdded)
        {
           OpenConfigElement.addContent("\n\t");
        }
    	
    }
}
