package com.lansadex.xmlupgrade;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
* Utility class that gets values from the windows registry
*/
public class RegistryUtil
{
	private String m_strRegBinDir = null;
	private String m_strCmdLine = null;
	/**
	 * Created eagerly, so all callers share one instance and the directory set through
	 * setRegisterBinDir.
	 */
	private static RegistryUtil m_instance = new RegistryUtil();
	
	private RegistryUtil()
	{
		
	}
	
	/**
	 * Get the one and only instance
	 * */
	public static RegistryUtil getInstance()
	{
		return m_instance;
	} 
	
	/**
	 * Set the Registry Manage binary directory
	 * This has to be done before a call to getValue is called
     * @param strRegBinDir the directory of the RegManage binary
	 * */
	public void setRegisterBinDir(String strRegBinDir)
	{
		m_strRegBinDir = strRegBinDir;
		// Adds a backslash unless one of either separator is already there, e.g. "C:\tools" gives
		// "C:\tools\RegManage.exe". A null directory throws here.
		if( false == m_strRegBinDir.endsWith("/") &&
			false == m_strRegBinDir.endsWith("\\"))
		{
			m_strRegBinDir += "\\";
		}
		
		m_strCmdLine = m_strRegBinDir + "RegManage.exe";
	}
	
	/**
     * get the key value from the registry
     * @param registryHive one of HKEY_LOCAL_MACHINE/HKEY_CURRENT_USER/HKEY_CLASSES_ROOT/HKEY_USERS
	 * @param keyPath the path to the key starting with key-name\\sub-key...\\sub-key   
	 * @param valueName the name of the value at the key path	   
     * @return key value
     */
    public String getValue(String registryHive, String keyPath, String valueName)
    {
    	// Needs setRegisterBinDir first. Builds e.g. RegManage.exe Get HKEY_LOCAL_MACHINE
    	// "Software\X" "Path", with key path and value name quoted.
    	StringBuffer sb = new StringBuffer(m_strCmdLine);
    	sb.append(" Get ");
    	
    	//add the registry hive
    	sb.append(registryHive);
    	sb.append(" \"");
    	
    	//add the key path
        sb.append(keyPath);
        sb.append("\" \"");
        
        // add the value name
        sb.append(valueName);
        sb.append("\"");
    	
        try
        {
        	//execute the command line
            Process p = Runtime.getRuntime().exec(sb.toString());
            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream())) ;
            // Only the first output line is read; no output or a line starting with "ERROR" yields
            // null.
            String result = br.readLine();
            if(null == result || result.startsWith("ERROR"))
            {
            	return null;
            }
            
            return result;
            
        }
        catch(Exception e)
        {
        	e.printStackTrace();    	
        }
    	
        return null;
    }
}
