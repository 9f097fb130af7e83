/*
 * Copies a fixed list of portal settings from the PTconfig input document into the output
 * document, one inherited CopyValue call per setting. Each call pairs an input path from
 * GetJXFromPath with an output path from GetJXToPath, normally for the same component and setting
 * name. Two settings are handled differently: the style sheet name changes component, and
 * SSOCookieIsSecure gets a default. The constructor binds both contexts, and Execute only logs a
 * warning when the input context is null.
 */
package com.lansadex.xmlupgrade;

import org.apache.commons.jxpath.JXPathContext;

/**
* provides the hooks and processing needed for the settings upgrade
*/
public class PTConfigUpgrade extends BaseFileUpgrade
{        
	/**
    * Default constructor, takes the input and output XML contexts
    * @param inputContext the context of the XML document to read from
    * @param outputContext the context of the XML document to write to
    */
   public PTConfigUpgrade(JXPathContext inputContext, JXPathContext outputContext)
   {
       // Execute reads the m_InputContext set here, so both contexts must be in place before it
       // runs.
       super();  
       SetInputFile(inputContext);
       SetOutputFile(outputContext);
   }

    /**
     *  Executes the implemented upgrade step
     */
    @Override
    public void Execute()
    {
    	// Without an input document there is nothing to copy, so the output is left as it was.
    	if(null == m_InputContext) 
    	{
    		logWarning("Cannot read input file: PTconfig.xml!");
    		return;
    	}
    	
    	String strDocuments = "Documents";
    	// Every call below targets a different component and setting pair in the output, so no
    	// call writes over what an earlier one wrote.
    	CopyValue(GetJXFromPath(strDocuments, "NewDocumentTime"), GetJXToPath(strDocuments, "NewDocumentTime"));
    	CopyValue(GetJXFromPath(strDocuments, "DocumentLastUpdated"), GetJXToPath(strDocuments, "DocumentLastUpdated"));
    	CopyValue(GetJXFromPath(strDocuments, "OpenNewWindow"), GetJXToPath(strDocuments, "OpenNewWindow"));
    	CopyValue(GetJXFromPath(strDocuments, "SubFolderBrowseThroughSearch"), GetJXToPath(strDocuments, "SubFolderBrowseThroughSearch"));
    	
    	String strCrawlers = "Crawlers";
    	CopyValue(GetJXFromPath(strCrawlers, "MaxWebCrawlRadius"), GetJXToPath(strCrawlers, "MaxWebCrawlRadius"));
    	
    	String strSearch = "Search";
    	CopyValue(GetJXFromPath(strSearch, "NumSearchResultsPerPage"), GetJXToPath(strSearch, "NumSearchResultsPerPage"));
    	
    	// the style sheet name moves from the MyPages component to the Style component
    	String strMyPages = "MyPages";
    	String strStyle = "Style";
    	CopyValue(GetJXFromPath(strMyPages, "StyleSheetName"), GetJXToPath(strStyle, "StyleSheetName"));
    	
    	String strCommunities = "Communities";
    	CopyValue(GetJXFromPath(strCommunities, "DefaultCommunityID"), GetJXToPath(strCommunities, "DefaultCommunityID"));
    	CopyValue(GetJXFromPath(strCommunities, "CommKnowledgeDirLinksPerPage"), GetJXToPath(strCommunities, "CommKnowledgeDirLinksPerPage"));
    	
    	String strAdministration = "Administration";
    	CopyValue(GetJXFromPath(strAdministration, "IsAdminSite"), GetJXToPath(strAdministration, "IsAdminSite"));
    	CopyValue(GetJXFromPath(strAdministration, "AdminObjectsPerPage"), GetJXToPath(strAdministration, "AdminObjectsPerPage"));
    	
    	String strAuthentication = "Authentication";
    	CopyValue(GetJXFromPath(strAuthentication, "AllowDefaultLoginPageAuthSource"), 
    			  GetJXToPath(strAuthentication, "AllowDefaultLoginPageAuthSource"));
    	CopyValue(GetJXFromPath(strAuthentication, "DefaultAuthSourcePrefix"), 
    			  GetJXToPath(strAuthentication, "DefaultAuthSourcePrefix"));
    	CopyValue(GetJXFromPath(strAuthentication, "AllowAutoConnect"), GetJXToPath(strAuthentication, "AllowAutoConnect"));
    	CopyValue(GetJXFromPath(strAuthentication, "SSOVendor"), GetJXToPath(strAuthentication, "SSOVendor"));
    	CopyValue(GetJXFromPath(strAuthentication, "CookieDomain"), GetJXToPath(strAuthentication, "CookieDomain"));
    	CopyValue(GetJXFromPath(strAuthentication, "CookiePath"), GetJXToPath(strAuthentication, "CookiePath"));
    	// default to "0" when the input has no value for this setting
    	String strSSOCookieIsSecure = GetValue(GetJXFromPath(strAuthentication, "SSOCookieIsSecure"));
    	// An empty string counts as missing just like null, so the output setting is written in
    	// both branches. A value such as "1" is copied through, and an absent or empty one becomes
    	// "0".
    	if(null != strSSOCookieIsSecure && strSSOCookieIsSecure.length() > 0)
    	{
    		SetValue(GetJXToPath(strAuthentication, "SSOCookieIsSecure"), strSSOCookieIsSecure);    		
    	}
    	else
    	{
    		SetValue(GetJXToPath(strAuthentication, "SSOCookieIsSecure"), "0");
    	}
    	    
    	CopyValue(GetJXFromPath(strAuthentication, "CaptureBasicAuthenticationForPortlets"), 
    			  GetJXToPath(strAuthentication, "CaptureBasicAuthenticationForPortlets"));
    	CopyValue(GetJXFromPath(strAuthentication, "CustomSSOClass"), GetJXToPath(strAuthentication, "CustomSSOClass"));
    	CopyValue(GetJXFromPath(strAuthentication, "CustomSSOAssembly"), GetJXToPath(strAuthentication, "CustomSSOAssembly"));
    	CopyValue(GetJXFromPath(strAuthentication, "RememberPassword"), GetJXToPath(strAuthentication, "RememberPassword"));
    	CopyValue(GetJXFromPath(strAuthentication, "BrowserLoginTokenExpiration"), GetJXToPath(strAuthentication, "BrowserLoginTokenExpiration"));
    	
    	String strInvitations = "Invitations";
    	// Invitations and Gateway each carry a single setting, copied under the same component
    	// name.
    	CopyValue(GetJXFromPath(strInvitations, "IsInvitationURLSecure"), GetJXToPath(strInvitations, "IsInvitationURLSecure"));
    	
    	String strGateway = "Gateway";
    	CopyValue(GetJXFromPath(strGateway, "FrontedByProxy"), GetJXToPath(strGateway, "FrontedByProxy")); 
    }
}
