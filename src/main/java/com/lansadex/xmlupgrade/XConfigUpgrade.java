/*
 * Copies configuration values from the old j_config.xml or n_config.xml file into the new
 * portalconfig.xml document. XmlUpgradeMgr picks the old file by mode. It builds this class with a
 * JXPath context over that parsed file and the shared portalconfig.xml context, then calls Execute
 * once. Execute walks a fixed list of section and key pairs. For each pair it hands source and
 * destination paths to CopyValue, which changes the destination document only in memory.
 * XmlUpgradeMgr writes that document to disk afterwards.
 */
package com.lansadex.xmlupgrade;

import org.apache.commons.jxpath.JXPathContext;

public class XConfigUpgrade extends BaseFileUpgrade
{
	/**
	 * The input context is null when XmlUpgradeMgr could not read or parse the old file. It is
	 * stored anyway, and the check happens in Execute. The output context is shared with the other
	 * portal upgrades, so writes made here land in the same document that they change.
	 */
	public XConfigUpgrade(JXPathContext inputContext, JXPathContext outputContext)
	{
    	SetInputFile(inputContext);
    	SetOutputFile(outputContext);
	}
	
	public void Execute()
	{
		// A missing or unparsable old file skips every copy below, so portalconfig.xml keeps its
		// existing values for these keys. The manager still saves the file afterwards with the
		// other upgrades' changes.
		if (null == m_InputContext) {
			logWarning("Cannot read input file: x_config.xml!");
			return;
		}
		
		// Each call passes the same section and key to both the source-path and destination-path
		// helpers. Adding a setting means adding one more line of the same form under its section.
		String strMainURLs = "MainURLs";
    	CopyValue(GetJXFromPath(strMainURLs, "ImageServerBaseURL"), GetJXToPath(strMainURLs, "ImageServerBaseURL"));
    	CopyValue(GetJXFromPath(strMainURLs, "ImageServerSecureBaseURL"), GetJXToPath(strMainURLs, "ImageServerSecureBaseURL"));
    	CopyValue(GetJXFromPath(strMainURLs, "ImageServerConnectionURL"), GetJXToPath(strMainURLs, "ImageServerConnectionURL"));
    	CopyValue(GetJXFromPath(strMainURLs, "AdminSiteBaseURL"), GetJXToPath(strMainURLs, "AdminSiteBaseURL"));
		
		String strSystemProperties = "SystemProperties";
    	CopyValue(GetJXFromPath(strSystemProperties, "ServerName"), GetJXToPath(strSystemProperties, "ServerName"));
    	CopyValue(GetJXFromPath(strSystemProperties, "MachineName"), GetJXToPath(strSystemProperties, "MachineName"));
    	CopyValue(GetJXFromPath(strSystemProperties, "PerformanceComments"), GetJXToPath(strSystemProperties, "PerformanceComments"));
    	CopyValue(GetJXFromPath(strSystemProperties, "DebuggingMode"), GetJXToPath(strSystemProperties, "DebuggingMode"));
    	CopyValue(GetJXFromPath(strSystemProperties, "DoctypeSpecification"), GetJXToPath(strSystemProperties, "DoctypeSpecification"));
    	CopyValue(GetJXFromPath(strSystemProperties, "VirtualDirectoryPath"), GetJXToPath(strSystemProperties, "VirtualDirectoryPath"));
    	CopyValue(GetJXFromPath(strSystemProperties, "HTTPEntryPoint"), GetJXToPath(strSystemProperties, "HTTPEntryPoint"));
    	CopyValue(GetJXFromPath(strSystemProperties, "HTTPPort"), GetJXToPath(strSystemProperties, "HTTPPort"));
    	CopyValue(GetJXFromPath(strSystemProperties, "HTTPSecurePort"), GetJXToPath(strSystemProperties, "HTTPSecurePort"));    	
    	CopyValue(GetJXFromPath(strSystemProperties, "SSOVirtualDirectoryPath"), GetJXToPath(strSystemProperties, "SSOVirtualDirectoryPath"));
    	CopyValue(GetJXFromPath(strSystemProperties, "SSOServletName"), GetJXToPath(strSystemProperties, "SSOServletName"));
    	
		String strURLMapping = "URLMapping";
    	// Only the mapping entries with suffix 0 are named here, so URLFromRequest1,
    	// ApplicationURL1 and similar entries in the old file are not carried over by this method.
    	CopyValue(GetJXFromPath(strURLMapping, "URLFromRequest0"), GetJXToPath(strURLMapping, "URLFromRequest0"));
    	CopyValue(GetJXFromPath(strURLMapping, "ApplicationURL0"), GetJXToPath(strURLMapping, "ApplicationURL0"));
    	CopyValue(GetJXFromPath(strURLMapping, "SecureApplicationURL0"), GetJXToPath(strURLMapping, "SecureApplicationURL0"));
    	
		String strPersonalSettings = "PersonalSettings";
    	CopyValue(GetJXFromPath(strPersonalSettings, "Greeting"), GetJXToPath(strPersonalSettings, "Greeting"));
    	CopyValue(GetJXFromPath(strPersonalSettings, "Accessibility"), GetJXToPath(strPersonalSettings, "Accessibility"));
    	CopyValue(GetJXFromPath(strPersonalSettings, "OverrideGuestAccessStyle"), GetJXToPath(strPersonalSettings, "OverrideGuestAccessStyle"));
    	
		String strCachedSettings = "CachedSettings";
    	// Greeting also appears under PersonalSettings, and Locale and TimeZone also appear under
    	// International. The section argument is what keeps these copies apart.
    	CopyValue(GetJXFromPath(strCachedSettings, "Greeting"), GetJXToPath(strCachedSettings, "Greeting"));
    	CopyValue(GetJXFromPath(strCachedSettings, "AccessStyle"), GetJXToPath(strCachedSettings, "AccessStyle"));
    	CopyValue(GetJXFromPath(strCachedSettings, "Locale"), GetJXToPath(strCachedSettings, "Locale"));
    	CopyValue(GetJXFromPath(strCachedSettings, "TimeZone"), GetJXToPath(strCachedSettings, "TimeZone"));
    	CopyValue(GetJXFromPath(strCachedSettings, "PortletTimeout"), GetJXToPath(strCachedSettings, "PortletTimeout"));
    	CopyValue(GetJXFromPath(strCachedSettings, "CollapsedGadgets"), GetJXToPath(strCachedSettings, "CollapsedGadgets"));
    	CopyValue(GetJXFromPath(strCachedSettings, "COMCollapsedGadgets"), GetJXToPath(strCachedSettings, "COMCollapsedGadgets"));
    	CopyValue(GetJXFromPath(strCachedSettings, "MyPageRefreshRate"), GetJXToPath(strCachedSettings, "MyPageRefreshRate"));
		
		String strAuthentication = "Authentication";
    	CopyValue(GetJXFromPath(strAuthentication, "AllowGuestAccess"), GetJXToPath(strAuthentication, "AllowGuestAccess"));
    	CopyValue(GetJXFromPath(strAuthentication, "GuestRedirectToLogin"), GetJXToPath(strAuthentication, "GuestRedirectToLogin"));
    	CopyValue(GetJXFromPath(strAuthentication, "RedirectOnLogout"), GetJXToPath(strAuthentication, "RedirectOnLogout"));
    	CopyValue(GetJXFromPath(strAuthentication, "AuthTokenExpiration"), GetJXToPath(strAuthentication, "AuthTokenExpiration"));
		
		String strSecurity = "Security";
    	CopyValue(GetJXFromPath(strSecurity, "SecurityMode"), GetJXToPath(strSecurity, "SecurityMode"));
    	
		String strInternational = "International";
    	CopyValue(GetJXFromPath(strInternational, "Locale"), GetJXToPath(strInternational, "Locale"));
    	CopyValue(GetJXFromPath(strInternational, "TimeZone"), GetJXToPath(strInternational, "TimeZone"));
    	CopyValue(GetJXFromPath(strInternational, "MandatoryObjectLanguage"), GetJXToPath(strInternational, "MandatoryObjectLanguage"));
	}
}
