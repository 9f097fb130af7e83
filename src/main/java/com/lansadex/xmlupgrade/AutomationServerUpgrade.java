package com.lansadex.xmlupgrade;

import org.apache.commons.jxpath.JXPathContext;

/**
 * Copies automation server settings into the automation:server component of the output. The source
 * is the Windows registry when there is no input context, otherwise the input document.
 */
public class AutomationServerUpgrade extends BaseFileUpgrade
{
  /**
   * Per-server settings live under this prefix followed by the server name. Global ones, such as
   * the VM args below, sit directly under it.
   */
  public static final String JXFROM_PREFIX =
       "/Config/Lansadex/AutomationServers/";

  public static final String JXFROM_VMCONFIG_WIN =
       JXFROM_PREFIX + "VirtualMachineArgs/Windows";
  public static final String JXFROM_VMCONFIG_SUN =
       JXFROM_PREFIX + "VirtualMachineArgs/Sun14";
  public static final String JXFROM_VMCONFIG_LINUX =
       JXFROM_PREFIX + "VirtualMachineArgs/Linux";
  public static final String JXFROM_VMCONFIG_AIX =
       JXFROM_PREFIX + "VirtualMachineArgs/AIX";

  /**
   * Elements are matched by local-name(), so the paths work whatever namespace prefix the output
   * file uses.
   */
  public static final String JXAS_COMPONENT = 
	   "/*[local-name()='OpenConfig']/*[local-name()='component' and @name='automation:server']";

  /**
   * Target of the default automation server name in the
   * new automation:server component.
   */
  public static final String JXTO_ASNAME = 
	   JXAS_COMPONENT + "/*[local-name()='setting' and @name='config.lansadex.automationservers.name']/*[local-name()='value'][1]";  

  /**
   * Instructions on how to copy the default automation server name to the 
   * new automation:server component.
   */
  public static final String JXTO_DEFAULTAS = 
	   JXAS_COMPONENT + "/*[local-name()='setting' and @name='config.lansadex.automationservers.DefaultAutomationServer']/*[local-name()='value'][1]";

  /**
   * Instructions on how to copy the automation server port to the
   * new automation:server component.
   */
  public static final String JXTO_PORT = 
	   JXAS_COMPONENT + "/*[local-name()='setting' and @name='config.lansadex.automationservers.communicator.port']/*[local-name()='value'][1]";

  /**
   * Instructions on how to copy the max concurrent jobs setting to the
   * new automation:server component.
   */
  public static final String JXTO_MAXJOBS = 
	   JXAS_COMPONENT + "/*[local-name()='setting' and @name='config.lansadex.automationservers.MaxConcurrentJobs']/*[local-name()='value'][1]";

  /**
   * Instructions on how to copy the db pool id to the
   * new automation:server component.
   */
  public static final String JXTO_DBPOOLID =
	   JXAS_COMPONENT + "/*[local-name()='setting' and @name='database.ConnectionPoolID']/*[local-name()='value'][1]";

  /**
   * Instructions on how to copy the min db pool setting to the
   * new automation:server component.
   */
  public static final String JXTO_DBPOOLMIN =
	   JXAS_COMPONENT + "/*[local-name()='setting' and @name='database.MinimumPooledDBConnections']/*[local-name()='value'][1]";
   
  /**
   *  Instructions on how to copy db pool max setting to the new 
   * automation:server component.
   */
  public static final String JXTO_DBPOOLMAX =
	  JXAS_COMPONENT + "/*[local-name()='setting' and @name='database.MaximumPooledDBConnections']/*[local-name()='value'][1]";

  /**
   * Target of the default vm config setting in the 
   * new automation:server component.
   */
  public static final String JXTO_VMCONFIG = 
	   JXAS_COMPONENT + "/*[local-name()='setting' and @name='config.lansadex.automationservers.VirtualMachineArgs.DefaultVMConfig']/*[local-name()='value'][1]";

  /**
   * Target of the windows vm args setting in the 
   * new automation:server component.
   */
  public static final String JXTO_VMCONFIG_WIN = 
  	   JXAS_COMPONENT + "/*[local-name()='setting' and @name='config.lansadex.automationservers.VirtualMachineArgs.Windows']/*[local-name()='value'][1]";

  /**
   * Target of the sun vm args setting in the new
   * automation:server component.
   */
  public static final String JXTO_VMCONFIG_SUN = 
	   JXAS_COMPONENT + "/*[local-name()='setting' and @name='config.lansadex.automationservers.VirtualMachineArgs.Sun14']/*[local-name()='value'][1]";

  /**
   * Target of the linux vm args setting in the 
   * new automation:server component.
   */
  public static final String JXTO_VMCONFIG_LINUX = 
  	   JXAS_COMPONENT + "/*[local-name()='setting' and @name='config.lansadex.automationservers.VirtualMachineArgs.Linux']/*[local-name()='value'][1]";

  /**
   * Target of the AIX vm args setting in the new
   * automation:server component.
   */
  public static final String JXTO_VMCONFIG_AIX = 
	  JXAS_COMPONENT + "/*[local-name()='setting' and @name='config.lansadex.automationservers.VirtualMachineArgs.AIX']/*[local-name()='value'][1]";

  public static final String REG_LOCAL_MACHINE = "HKEY_LOCAL_MACHINE";

  /**
   * A null input context is kept as given, and Execute then reads from the registry instead.
   */
  public AutomationServerUpgrade( JXPathContext jxpathInput,
                                                JXPathContext jxpathOutput )
  {
    super();
    SetInputFile( jxpathInput );
    SetOutputFile( jxpathOutput );
  }

  public void Execute()
  {
    //  without an input file the settings are read from the windows registry
    if ( null == m_InputContext )
    {
      log( "Upgrading settings in Windows Registry to serverconfig.xml." );

      UpgradePreEllington();
    }
    else
    {
      UpgradeEllington();
    }
  }

  public void UpgradePreEllington()
  {
    // get the default automation server name
    RegistryUtil regUtil = RegistryUtil.getInstance();

    String
         regServer = "SOFTWARE\\Lansadex\\3.0\\Servers";

    // The name read here becomes part of the next key path, so both lookups depend on this one.
    String
         serverName =
              regUtil.getValue( REG_LOCAL_MACHINE, regServer, "" );

    // skip the setting if this key is not found in the registry
    String
         regJobServer = regServer + "\\" + serverName + "\\Job Dispatcher Settings";
    String
         maxJobs =
              regUtil.getValue( REG_LOCAL_MACHINE, regJobServer,
                         "Number of Job Dispatcher Threads" );

    // A missing registry value writes nothing, so the output keeps its existing max jobs setting.
    if ( null != maxJobs )
    {
      SetValue( JXTO_MAXJOBS, maxJobs );
    }
  }

  /**
   * The server name must be read first, because every per-server source path below is built from
   * it.
   */
  public void UpgradeEllington()
  {
    // set default automation server
    String
         serverName = GetValue( JXFROM_PREFIX + "DefaultAutomationServer" );

    SetValue( JXTO_DEFAULTAS, serverName );

    // the server name uses the DefaultAutomationServer setting too
    SetValue( JXTO_ASNAME, serverName );

    // get the port
    CopyValue(
         JXFROM_PREFIX + serverName + "/Communicator/Port",
         JXTO_PORT );

    // get the max jobs
    CopyValue(
         JXFROM_PREFIX + serverName + "/MaxConcurrentJobs",
         JXTO_MAXJOBS );

    // get the database pool settings
    CopyValue(
           JXFROM_PREFIX + serverName + "/Database/ConnectionPoolID",
           JXTO_DBPOOLID );

    CopyValue(
           JXFROM_PREFIX + serverName + "/Database/MinimumPooledDBConnections",
           JXTO_DBPOOLMIN );

    CopyValue(
           JXFROM_PREFIX + serverName + "/Database/MaximumPooledDBConnections",
           JXTO_DBPOOLMAX );

 
    // get default vm config setting found in Ellington
	String vmConfig = 
        GetValue( JXFROM_PREFIX + "VirtualMachineArgs/DefaultVMConfig" );
    // Capitalises only the first letter, e.g. "windows" becomes "Windows". An empty string is left
    // as it is and is still written below.
    if (null != vmConfig && vmConfig.length() > 0)
    {
	  vmConfig = Character.toUpperCase(vmConfig.charAt(0)) + vmConfig.substring(1);
    }
    //a "DefaultDebug" value is not supported, so do not write it into config
    //if there is no value present the setting is left unchanged
    if ( null != vmConfig && !vmConfig.equalsIgnoreCase( "DefaultDebug" ) )
    {
    // Only reached for a non-null value that is not "DefaultDebug" in any case. Otherwise the
    // target setting keeps its existing value.
    SetValue( JXTO_VMCONFIG, vmConfig );
    }

    // copy the os-specific vm args
    CopyValue( JXFROM_VMCONFIG_WIN, JXTO_VMCONFIG_WIN );
    CopyValue( JXFROM_VMCONFIG_SUN, JXTO_VMCONFIG_SUN );
    CopyValue( JXFROM_VMCONFIG_LINUX, JXTO_VMCONFIG_LINUX );
    CopyValue( JXFROM_VMCONFIG_AIX, JXTO_VMCONFIG_AIX );
  }
}
