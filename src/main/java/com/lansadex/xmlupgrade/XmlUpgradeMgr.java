/*
 * Upgrades a portal's XML settings by reading old files from the source directory and copying
 * their values into new files already in the destination directory, which are then overwritten in
 * place. The constructor checks and normalizes the directories and configures the registry and
 * crypto singletons. execute then runs the server config, portal config and dynamic-load steps in
 * that order. Each step parses one destination document and runs upgrade classes that read an old
 * file's context and write into a context over that document. It then saves the document.
 */
package com.lansadex.xmlupgrade;

import com.lansadex.openfoundation.util.XPSystem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.commons.jxpath.JXPathContext;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class XmlUpgradeMgr
{
    /**
     * New-layout paths are relative to the destination directory, and old-layout paths are
     * relative to the source directory. Both are appended to directories that the constructor
     * makes end in a separator.
     */
    public static final String PATH_NEW_SERVERCONFIG_XML = "common/" + "serverconfig.xml";
    public static final String PATH_NEW_PORTALCONFIG_XML = "portal/" + "portalconfig.xml";
    public static final String PATH_NEW_DYNA_PTUTILITIES_XML = "portal/dynamicloads/Utilities/" + "DisplayLansadexUtilities.xml";
    public static final String PATH_NEW_DYNA_PAGEACTIONS_XML = "portal/dynamicloads/PEIs/" + "PageActions.xml";
	
    public static final String PATH_OLD_SERVERCONFIG_XML = "serverconfig.xml";
    public static final String PATH_OLD_AUTOMATIONSERVER_XML = "automationserver.xml";
    public static final String PATH_OLD_J_CONFIG_XML = "j_config.xml";
    public static final String PATH_OLD_N_CONFIG_XML = "n_config.xml";
    public static final String PATH_OLD_PTCONFIG_XML = "PTconfig.xml";
    public static final String PATH_OLD_SSO_XML = "sso.xml";
    public static final String PATH_OLD_SECUREACTIVITYSPACES_XML = "SecureActivitySpaces.xml";
    public static final String PATH_OLD_NAVIGATIONSETTINGS_XML = "NavigationSettings.xml";
    public static final String PATH_OLD_DEVICE_XML = "device.xml";
    
    public static final String PATH_OLD_DYNA_PTUTILITIES_XML = "dynamicloads/" + "DisplayLansadexUtilities.xml";
    public static final String PATH_OLD_DYNA_PAGEACTIONS_XML = "dynamicloads/" + "PageActions.xml";
	
    public static final String MODE_JAVA = "java";
    public static final String MODE_DOTNET = "dotnet";
    
    String m_srcDir = "";
    String m_destDir = "";
    String m_regBinDir = "";
    String m_mode = MODE_JAVA;
    
    public XmlUpgradeMgr(String srcDir, String destDir, String regBinDir, String mode)
    {
    	if (null == srcDir) throw new RuntimeException("Invalid source directory: null");
    	if (null == destDir) throw new RuntimeException("Invalid destination directory: null");
    	if (null == regBinDir) throw new RuntimeException("Invalid register/bin/ directory: null");
    	// The comparison is case-sensitive, so Java or DOTNET is rejected with this exception.
    	if (null == mode || !(mode.equals(MODE_JAVA) || mode.equals(MODE_DOTNET))) throw new RuntimeException("Invalid mode: " + mode);
    	
    	m_srcDir = srcDir;
    	m_destDir = destDir;
    	m_regBinDir = regBinDir;
    	m_mode = mode.toLowerCase();
    	
    	// A trailing slash or backslash is kept as is; otherwise the platform separator is
    	// appended. For example, C:\portal\settings\config becomes C:\portal\settings\config\ on
    	// Windows, so the relative paths can be concatenated directly.
    	if (!m_srcDir.endsWith("/") && !m_srcDir.endsWith("\\")) m_srcDir = m_srcDir + File.separator;
    	if (!m_destDir.endsWith("/") && !m_destDir.endsWith("\\")) m_destDir = m_destDir + File.separator;

    	// need to set these for crypto
    	RegistryUtil.getInstance().setRegisterBinDir(regBinDir);
    	// regBinDir is passed above without the separator normalization. The portal home is two
    	// levels above the source directory: /opt/portal/settings/config/ gives
    	// /opt/portal/settings/config/../../, which resolves to /opt/portal/.
    	String strOldPortalHome = m_srcDir + ".." + File.separator + ".." + File.separator;
    	CryptoUtil.getInstance().setPortalHome(strOldPortalHome);
    }

	/**
	 * An exception in one step stops the remaining steps, but a file already saved by an earlier
	 * step stays written.
	 */
	public void execute() throws Exception
	{
		upgradeServerConfig();
		
		upgradePortalConfig();
		
		upgradeDynamicLoads();
		
	    XPSystem.Out.WriteLine("Upgrade complete.");
	}
	
	protected void upgradeServerConfig() throws Exception
	{
		// Parsing the destination first means a missing or unparsable serverconfig.xml throws
		// before any old file is read. The exception propagates out of execute.
		String strServerConfig = m_destDir + PATH_NEW_SERVERCONFIG_XML;
        Document serverConfigDoc = parseDoc(strServerConfig);	
        JXPathContext serverConfigContext = createJXPathContext(serverConfigDoc);
		
        if (null == serverConfigContext) throw new Exception("Cannot open destination target file: " + strServerConfig);
        
        XPSystem.Out.WriteLine("Upgrading " + m_srcDir + PATH_OLD_SERVERCONFIG_XML + "...");
        // Both upgrades write into serverConfigContext, which wraps serverConfigDoc, so one save
        // after both persists their combined changes. The contexts of the old files are null if
        // those files cannot be parsed.
        ServerConfigUpgrade serverConfigUpgrade = new ServerConfigUpgrade(createJXPathContext(parseDoc(m_srcDir + PATH_OLD_SERVERCONFIG_XML)), serverConfigContext);
        serverConfigUpgrade.Execute();

        XPSystem.Out.WriteLine("Upgrading " + m_srcDir + PATH_OLD_AUTOMATIONSERVER_XML + "...");
        AutomationServerUpgrade automationServerUpgrade = new AutomationServerUpgrade(createJXPathContext(parseDoc(m_srcDir + PATH_OLD_AUTOMATIONSERVER_XML)), serverConfigContext);
        automationServerUpgrade.Execute();		

		XPSystem.Out.WriteLine("Writing changes to " + strServerConfig);
        // A save failure is only reported, not thrown, so execute goes on to the portal config
        // step.
        if (saveFile(strServerConfig, serverConfigDoc)) 
        	XPSystem.Out.WriteLine("Successful updating serverconfig.xml.");
        else
        	XPSystem.Out.WriteLine("Failed updating serverconfig.xml!");
	}
	
	protected void upgradePortalConfig() throws Exception
	{
		String strPortalConfig = m_destDir + PATH_NEW_PORTALCONFIG_XML;
        Document portalConfigDoc = parseDoc(strPortalConfig);	
        JXPathContext portalConfigContext = createJXPathContext(portalConfigDoc);
		
        if (null == portalConfigContext) throw new Exception("Cannot open destination target file: " + strPortalConfig);
        
        XPSystem.Out.WriteLine("Upgrading x_config.xml...");
        String xconfigPath = PATH_OLD_J_CONFIG_XML;
        // Mode selects which old file supplies the values: j_config.xml for java, n_config.xml for
        // dotnet.
        if (m_mode.equals(MODE_DOTNET)) xconfigPath = PATH_OLD_N_CONFIG_XML;
        XConfigUpgrade xConfigUpgrade = new XConfigUpgrade(createJXPathContext(parseDoc(m_srcDir + xconfigPath)), portalConfigContext);
        xConfigUpgrade.Execute();
        
        // All six portal upgrades share portalConfigContext, so they work on one in-memory
        // document that is written once at the end.
        XPSystem.Out.WriteLine("Upgrading PTconfig.xml...");
        PTConfigUpgrade ptConfigUpgrade = new PTConfigUpgrade(createJXPathContext(parseDoc(m_srcDir + PATH_OLD_PTCONFIG_XML)), portalConfigContext);
        ptConfigUpgrade.Execute();
        
        XPSystem.Out.WriteLine("Upgrading sso.xml...");
        SSOUpgrade ssoUpgrade = new SSOUpgrade(createJXPathContext(parseDoc(m_srcDir + PATH_OLD_SSO_XML)), portalConfigContext);
        ssoUpgrade.Execute();
        
        XPSystem.Out.WriteLine("Upgrading SecureActivitySpaces.xml...");
        SecureActivitySpacesUpgrade secureActivitySpacesUpgrade = new SecureActivitySpacesUpgrade(createJXPathContext(parseDoc(m_srcDir + PATH_OLD_SECUREACTIVITYSPACES_XML)), portalConfigContext);
        secureActivitySpacesUpgrade.Execute();

        XPSystem.Out.WriteLine("Upgrading NavigationSettings.xml...");
        NavigationSettingsUpgrade navigationSettingsUpgrade = new NavigationSettingsUpgrade(createJXPathContext(parseDoc(m_srcDir + PATH_OLD_NAVIGATIONSETTINGS_XML)), portalConfigContext);
        navigationSettingsUpgrade.Execute();
        
        XPSystem.Out.WriteLine("Upgrading device.xml...");
        DeviceUpgrade deviceUpgrade = new DeviceUpgrade(createJXPathContext(parseDoc(m_srcDir + PATH_OLD_DEVICE_XML)), portalConfigContext);
        deviceUpgrade.Execute();
        
		XPSystem.Out.WriteLine("Writing changes to " + strPortalConfig);
        if (saveFile(strPortalConfig, portalConfigDoc))
        	XPSystem.Out.WriteLine("Successful updating portalconfig.xml.");
        else
        	XPSystem.Out.WriteLine("Failed updating portalconfig.xml!");
        
	}

	protected void upgradeDynamicLoads() throws Exception
	{
        XPSystem.Out.WriteLine("Upgrading dynamicloads: DisplayLansadexUtilities.xml...");
		// Each dynamic-load file is handled on its own. The destination is parsed, the old file is
		// applied, and the result is written back to the same destination path before the next
		// file starts.
		Document dynaLoadDoc = parseDoc(m_destDir + PATH_NEW_DYNA_PTUTILITIES_XML);
        DynamicLoadUpgrade dynaUpgrade = new DynamicLoadUpgrade(createJXPathContext(parseDoc(m_srcDir + PATH_OLD_DYNA_PTUTILITIES_XML)), JXPathContext.newContext(dynaLoadDoc));
        dynaUpgrade.Execute();
        if (saveFile(m_destDir + PATH_NEW_DYNA_PTUTILITIES_XML, dynaLoadDoc)) 
        	XPSystem.Out.WriteLine("Successful updating DisplayLansadexUtilities.xml.");
        else
        	XPSystem.Out.WriteLine("Failed updating DisplayLansadexUtilities.xml!");
        
        XPSystem.Out.WriteLine("Upgrading dynamicloads: PageActions.xml...");
		// dynaLoadDoc and dynaUpgrade are reused for the second file. The first document was
		// already saved, so none of its changes are lost.
		dynaLoadDoc = parseDoc(m_destDir + PATH_NEW_DYNA_PAGEACTIONS_XML);
        dynaUpgrade = new DynamicLoadUpgrade(createJXPathContext(parseDoc(m_srcDir + PATH_OLD_DYNA_PAGEACTIONS_XML)), JXPathContext.newContext(dynaLoadDoc));
        dynaUpgrade.Execute();
        if (saveFile(m_destDir + PATH_NEW_DYNA_PAGEACTIONS_XML, dynaLoadDoc)) 
        	XPSystem.Out.WriteLine("Successful updating PageActions.xml.");
        else
        	XPSystem.Out.WriteLine("Failed updating PageActions.xml!");
	}
    
    /**
     * Returns null rather than throwing when the file cannot be read or parsed.
     * createJXPathContext then passes that null on, so upgrade classes receive a null input
     * context instead of an exception.
     */
    public Document parseDoc(String strFile) throws Exception
    {
        SAXBuilder builder = new SAXBuilder();
        // do not resolve external entities
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        // With both features off, the builder does not include the content of external general or
        // parameter entities declared in the document.
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document doc = null;
        try
        {
        	doc = builder.build(new File(strFile));
        }
        catch(JDOMException ex)
        {
            // input file cannot be parsed
        	return null;
        }
        catch(IOException ex)
        {
            // input file cannot be opened
        	return null;
        }
        
    	return doc;
    }
    
    public JXPathContext createJXPathContext(Document doc)
    {
    	if (null == doc) return null;
    	
    	return JXPathContext.newContext(doc);
    }
    
    public boolean saveFile(String strFile, Document doc)
    {
		try
		{
			 // FileOutputStream truncates the file at the path the document was read from. The
			 // UTF-8 writer fixes the output encoding regardless of the platform default.
			 Writer writer = new OutputStreamWriter(new FileOutputStream(strFile), "UTF-8");
			 
			 // Pretty format re-indents the whole document, so the original file's whitespace and
			 // layout are not kept.
			 XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
			 outputter.output(doc, writer);
			 
			 writer.close();
		}
		catch (Exception e)
		{
			// Any failure is printed and returned as false, so the caller reports it and
			// continues.
			e.printStackTrace();
			return false;
		}
		
		return true;     
    }
}
