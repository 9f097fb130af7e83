/*
 * Command-line entry point that takes four positional arguments: source settings directory,
 * destination settings directory, register/bin directory and mode. It hands them to XmlUpgradeMgr
 * and runs the upgrade.
 */
package com.lansadex.xmlupgrade;

import com.lansadex.openfoundation.util.XPSystem;

public class XmlUpgrade
{
    public static void main(String[] args) 
    {
      // With fewer than four arguments only the usage text is printed, and arguments past the
      // fourth are ignored.
      if (args.length < 4) {
        usage();
        return;
      }	
      
      String srcDir = args[0];
      String destDir = args[1];
      String regBinDir = args[2];
      String mode = args[3];
      
      // The constructor sits outside the try, so its RuntimeException for a mode other than
      // exactly java or dotnet is not caught here. Only failures from execute are printed.
      XmlUpgradeMgr mgr = new XmlUpgradeMgr(srcDir, destDir, regBinDir, mode);
      
      try
      {
      	mgr.execute();
      }
      catch (Exception e)
      {
      	e.printStackTrace();
      }
    }
    
    public static void usage()
    {
      XPSystem.Out.WriteLine("Usage:");
      XPSystem.Out.WriteLine("   java XmlUpgrade srcSettingDir destSettingDir regBinDir mode");
      XPSystem.Out.WriteLine("where"); 
      XPSystem.Out.WriteLine("   srcSettingDir and destSettingDir are absolute paths where the settings directories are.");
      XPSystem.Out.WriteLine("   regBinDir is absolute path to the register/bin/ directory under uninstall directory.");
      XPSystem.Out.WriteLine("   mode is either 'java' or 'dotnet'."); 
      XPSystem.Out.WriteLine("");
      XPSystem.Out.WriteLine("Example:");
      XPSystem.Out.WriteLine("   java XmlUpgrade %PORTAL_HOME%\\settings\\config %PT_HOME%\\settings %PTHOME%\\uninstall\\ptportal\\5.0j\\register\\bin dotnet");
      }
}
