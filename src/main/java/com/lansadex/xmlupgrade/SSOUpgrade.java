package com.lansadex.xmlupgrade;

import com.lansadex.openfoundation.util.XPStringBuilder;
import com.lansadex.openfoundation.util.XPStringTokenizer;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.jxpath.JXPathContext;
import org.jdom.Element;
import org.jdom.Namespace;

/**
* provides the hooks and processing needed for the settings upgrade
*/
public class SSOUpgrade extends BaseFileUpgrade
{        
	/**
    * Default constructor, takes the input and output XML contexts
    * @param inputContext the context of the XML document to read from
    * @param outputContext the context of the XML document to write to
    */
   public SSOUpgrade(JXPathContext inputContext, JXPathContext outputContext)
   {
       super();
       SetInputFile(inputContext);       
       SetOutputFile(outputContext); 
   }
   
   /**
    * Same as the other upgrades' element builder, but the value is typed "xsd:string".
    */
   protected Element GetElementContent(String strSettingName, String strSettingValue)
   {
	   Element result = new Element("setting",
				NAMESPACE_URI_OPEN_CONFIG);
	   result.setAttribute("name", strSettingName);
	   
	   Element valueElement = new Element("value",
		NAMESPACE_URI_OPEN_CONFIG);
	   
	   // Whitespace nodes keep the new setting indented like the existing ones.
	   result.addContent("\n\t\t\t");
	   result.addContent(valueElement);
	   result.addContent("\n\t\t");
	   
	   valueElement.setAttribute( "type","xsd:string",Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance"));
	   valueElement.addContent(strSettingValue);
	   
       return result;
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
		   log("Cannot get XML element: " + e.getMessage());
		   return null;
	   }
   }

   /**
    * Local-name matching ignores namespace prefixes; [1] takes the first setting of that name.
    */
   protected String GetJXElementPath(String strComponentName, String strSettingName)
   {
	   XPStringBuilder sbToPath = new XPStringBuilder();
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
    		logWarning("Cannot read input file: sso.xml!");
    		return;
    	}
    	    	
    	String strInputXPath = "/vendorSettings";    	
        Element vendorSettingsElement = (Element)m_InputContext.selectSingleNode(strInputXPath);
        // The input must have a vendorSettings root; a missing root throws outside the per-setting
        // try.
        List xmlList = vendorSettingsElement.getChildren();                 
    	String SSO_COMPONENT = "SSOVendor";
    	
    	String strOutputXPath = "/*[local-name()='OpenConfig']/*[local-name()='component' and @name='portal:SSOVendor']";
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
        		// The element name is the setting name; a child without a "value" attribute throws
        		// and is skipped.
        		sName = xmlElement.getName();
        		sValue = xmlElement.getAttribute("value").getValue();
        		
        		Element setting = GetXMLElement(m_OutputContext, GetJXElementPath(SSO_COMPONENT, sName));
        		// if the value exists, then adds the value to the list (if it's not already present in the list)
        		if(null != setting)
        		{      
        			String sResult;
        			// catches the exception that may occur if this xml tag has been commented out -> creating a NullPointer
        			try
        			{
        			   // The existing output value is a semicolon-separated list.
        			   String sOldValues = (String)m_OutputContext.getValue(GetJXToPath(SSO_COMPONENT, sName));
        			
           			// adds the value to the list (if it's not already present in the list)
        			   if(null != sOldValues)
        			   {
        			      // indexOf is a substring test, so a miss can append directly. A hit may
        			      // be only part of another entry, so AddToList compares whole tokens.
        			      // E.g. "ab" in "abc;x" gives "abc;x;ab".
        			      int ndx = sOldValues.indexOf(sValue);
        			      if(-1 == ndx)
        			      {
        				     sResult = sOldValues + ";" + sValue;
        			      }
        			      else
        			      {
        			    	  sResult = AddToList(sOldValues, sValue);
        			      }
        			   }
        			   else
        			   {
        				   // With no existing value, the list starts with the input value alone.
        				   sResult = sValue;
        			   }
        			}
        			catch(Exception e)
        			{
        				log("Cannot get the following XPath value (perhaps the tag is commented out): " + GetJXToPath(SSO_COMPONENT, sName));
        				sResult = sValue; // use the input value as the result of the copy
        			}
        			
        			SetValue(GetJXToPath(SSO_COMPONENT, sName), sResult);	
        		}
        		else
        		{
                   // New settings go on their own line at two tabs; one final newline and tab
                   // after the loop restores the end tag's indentation.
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
        
        if(newEntryAdded)
        {
           OpenConfigElement.addContent("\n\t");
        }
    	    	
    }
    
    /**
     * Adds a value to a string-list (if it's not already present in the list)
     * @param sOldValues the semicolon separated list of values
     * @param sNewValue the value to add
     */
    protected String AddToList(String sOldValues, String sNewValue)
    {
    	// A null or empty new value leaves the list unchanged.
    	if(null == sNewValue || sNewValue.length() == 0)
    	{
    		return sOldValues;
    	}
    	
		boolean bAlreadyExist = false;
		   
		// Tokens are compared exactly and case-sensitively: ("a;b", "b") gives "a;b", and ("a;b",
		// "c") gives "a;b;c".
		XPStringTokenizer st = new XPStringTokenizer(sOldValues, ";");
		 while (st.HasMoreTokens()) 
		 {
		     String value = st.GetNextToken(); 
		     if(value.equals(sNewValue))
		     {
		    	bAlreadyExist = true;
		    	break;    	 
		     }
		 }
		 
		 if(bAlreadyExist)
		 {
			 return sOldValues;
		 }
		 
		 return (sOldValues + ";" + sNewValue);    	
    }
}
