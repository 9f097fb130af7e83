/*
 * Runs the upgrade end to end on fresh temporary copies of the /old and /new resource trees, then
 * checks what it wrote. setUp places the old settings at home/settings/config, and puts links to
 * the running JVM's java binary and to the code location of CryptoUtil under that same home. It
 * also makes a regbin folder holding a link to RegManage.exe and, when a test writes one,
 * registry.txt. Each test runs XmlUpgradeMgr in one mode, parses the written new files with JDOM
 * and JXPath, and checks setting values and counts. Several tests run the upgrade twice to show
 * that a rerun adds nothing twice.
 */
package com.lansadex.xmlupgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.apache.commons.jxpath.JXPathContext;
import org.jdom.input.SAXBuilder;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the upgrade on temporary copies of the old and new settings trees
 * under src/test/resources, with the old portal home laid out for the
 * crypto tool stand-in and a regBinDir holding the RegManage.exe stand-in.
 */
public class XmlUpgradeTest
{
  /**
   * TemporaryFolder gives each test its own root and removes it afterwards, so tests that edit or
   * delete old files cannot affect one another.
   */
  @Rule
  public TemporaryFolder m_Temp = new TemporaryFolder();

  private File m_OldDir;
  private File m_NewDir;
  private File m_RegBinDir;

  @Before
  public void setUp() throws Exception
  {
    File home = m_Temp.newFolder( "home" );
    m_OldDir = new File( home, "settings/config" );
    m_NewDir = new File( m_Temp.getRoot(), "new" );
    copyTree( "/old", m_OldDir );
    copyTree( "/new", m_NewDir );

    // the old portal's home: its java and its crypto tool
    Files.createDirectories( home.toPath().resolve( "jre/bin" ) );
    Files.createDirectories( home.toPath().resolve( "lib/java" ) );
    // The links are created in folders that setUp has just made, so none of the link paths exist
    // yet; createSymbolicLink throws where the file system does not allow links.
    Files.createSymbolicLink( home.toPath().resolve( "jre/bin/java" ),
                              Paths.get( System.getProperty( "java.home" ), "bin", "java" ) );
    // getCodeSource().getLocation() is the jar or class directory that CryptoUtil was loaded from,
    // so the link points at whatever the test classpath holds.
    Files.createSymbolicLink( home.toPath().resolve( "lib/java/cryptoutil.jar" ),
                              Paths.get( com.lansadex.openkernel.tools.CryptoUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI() ) );

    m_RegBinDir = m_Temp.newFolder( "regbin" );
    // The relative target resolves against the working directory, so the tests must run from a
    // directory that contains stubs/regbin.
    Files.createSymbolicLink( m_RegBinDir.toPath().resolve( "RegManage.exe" ),
                              Paths.get( "stubs/regbin/RegManage.exe" ).toAbsolutePath() );
  }

  @Test
  public void testUsageAndInvalidMode() throws Exception
  {
    // Two arguments are too few, so main prints usage text to standard output instead of
    // upgrading.
    String strOut = captureOut( () -> XmlUpgrade.main( new String[] { "a", "b" } ) );
    assertTrue( strOut.startsWith( "Usage:" ) );

    // The first three arguments are valid and are given in the same form as in upgrade(); only the
    // mode is unknown, and main must throw with this exact message.
    RuntimeException ex = assertThrows( RuntimeException.class,
         () -> XmlUpgrade.main( new String[] { m_OldDir.getPath(), m_NewDir.getPath(), m_RegBinDir.getPath() + "/", "perl" } ) );
    assertEquals( "Invalid mode: perl", ex.getMessage() );
  }

  @Test
  public void testServerConfig() throws Exception
  {
    upgrade( XmlUpgradeMgr.MODE_JAVA );

    JXPathContext server = read( XmlUpgradeMgr.PATH_NEW_SERVERCONFIG_XML );
    String strAS = "automation:server";
    assertEquals( "AS1", value( server, strAS, "config.lansadex.automationservers.name" ) );
    assertEquals( "AS1", value( server, strAS, "config.lansadex.automationservers.DefaultAutomationServer" ) );
    assertEquals( "7777", value( server, strAS, "config.lansadex.automationservers.communicator.port" ) );
    assertEquals( "12", value( server, strAS, "config.lansadex.automationservers.MaxConcurrentJobs" ) );
    assertEquals( "pool1", value( server, strAS, "database.ConnectionPoolID" ) );
    assertEquals( "2", value( server, strAS, "database.MinimumPooledDBConnections" ) );
    assertEquals( "20", value( server, strAS, "database.MaximumPooledDBConnections" ) );
    assertEquals( "Windows", value( server, strAS, "config.lansadex.automationservers.VirtualMachineArgs.DefaultVMConfig" ) );
    assertEquals( "-Xmx512m", value( server, strAS, "config.lansadex.automationservers.VirtualMachineArgs.Windows" ) );

    // the old password is decrypted by the old portal's crypto tool
    assertEquals( "dbhost", value( server, "portal:Database", "ServerName" ) );
    assertEquals( "portaldb", value( server, "portal:Database", "DatabaseName" ) );
    assertEquals( "portal", value( server, "portal:Database", "UserName" ) );
    // The expected value comes from the cipher text in the old serverconfig, passed through the
    // crypto tool reached through the linked jar.
    assertEquals( "secret", value( server, "portal:Database", "Password" ) );
  }

  @Test
  public void testServerConfigKeepsWhatCannotBeUpgraded() throws Exception
  {
    // a DefaultDebug vm config is not written, a password the tool cannot decrypt is not written
    replace( XmlUpgradeMgr.PATH_OLD_AUTOMATIONSERVER_XML, ">windows<", ">defaultDebug<" );
    // "%%%" makes Base64 decoding in CryptoUtil throw, so it prints nothing and the new file's
    // "changeme" password stays.
    replace( XmlUpgradeMgr.PATH_OLD_SERVERCONFIG_XML, "c2VjcmV0", "%%%" );
    upgrade( XmlUpgradeMgr.MODE_JAVA );

    JXPathContext server = read( XmlUpgradeMgr.PATH_NEW_SERVERCONFIG_XML );
    assertEquals( "Sun14", value( server, "automation:server", "config.lansadex.automationservers.VirtualMachineArgs.DefaultVMConfig" ) );
    assertEquals( "changeme", value( server, "portal:Database", "Password" ) );
  }

  @Test
  public void testPreEllingtonFromRegistry() throws Exception
  {
    // With the old automation server file gone, the server settings come only from registry.txt.
    // Each of its lines is key, tab, value name, tab, data, newline.
    assertTrue( new File( m_OldDir, XmlUpgradeMgr.PATH_OLD_AUTOMATIONSERVER_XML ).delete() );
    String strServers = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Lansadex\\3.0\\Servers";
    String strName = strServers + "\t\tAS9\n";
    String strThreads = strServers + "\\AS9\\Job Dispatcher Settings\tNumber of Job Dispatcher Threads\t3\n";
    String strMaxJobs = "config.lansadex.automationservers.MaxConcurrentJobs";

    // no thread count in the registry: the setting keeps its own value
    writeRegistry( strName );
    // Without a thread count line, MaxConcurrentJobs keeps the new file's 5.
    upgrade( XmlUpgradeMgr.MODE_JAVA );
    assertEquals( "5", value( read( XmlUpgradeMgr.PATH_NEW_SERVERCONFIG_XML ), "automation:server", strMaxJobs ) );

    // Running the upgrade again on the same temporary tree shows that the registry value replaces
    // the 5 already written.
    writeRegistry( strName + strThreads );
    upgrade( XmlUpgradeMgr.MODE_JAVA );
    assertEquals( "3", value( read( XmlUpgradeMgr.PATH_NEW_SERVERCONFIG_XML ), "automation:server", strMaxJobs ) );
  }

  @Test
  public void testPortalConfig() throws Exception
  {
    // a second run adds nothing twice
    upgrade( XmlUpgradeMgr.MODE_JAVA );
    upgrade( XmlUpgradeMgr.MODE_JAVA );

    JXPathContext portal = read( XmlUpgradeMgr.PATH_NEW_PORTALCONFIG_XML );
    assertEquals( "http://java/images", value( portal, "portal:MainURLs", "ImageServerBaseURL" ) );
    // written in UTF-8, as the file says, whatever the platform's charset
    assertEquals( "blå", value( portal, "portal:Style", "StyleSheetName" ) );
    assertEquals( "0", value( portal, "portal:Authentication", "SSOCookieIsSecure" ) );

    // The new file alone gives "a;bc" (see testMissingOldFilesKeepValues); the old file adds "b",
    // and because the upgrade ran twice, "a;bc;b" proves that "b" was not appended twice.
    assertEquals( "a;bc;b", value( portal, "portal:SSOVendor", "LoginURLs" ) );
    assertEquals( "/logout", value( portal, "portal:SSOVendor", "LogoutURL" ) );
    assertEquals( 1, count( portal, "portal:SSOVendor", "LogoutURL" ) );

    assertEquals( 1, count( portal, "portal:SecureActivitySpaces", "Admin" ) );
    assertEquals( 1, count( portal, "portal:SecureActivitySpaces", "Mail" ) );

    assertEquals( "9", value( portal, "portal:Navigation", "MaxTabs" ) );
    assertEquals( "4", value( portal, "portal:Navigation", "MaxRows" ) );
    assertEquals( 1, count( portal, "portal:Navigation", "MaxRows" ) );

    assertEquals( "1024", value( portal, "portal:Devices", "HTMLDevice.Width" ) );
    assertEquals( "html", value( portal, "portal:Devices", "HTMLDevice.Name" ) );
    assertEquals( "wml", value( portal, "portal:Devices", "WMLDevice.Name" ) );
    assertEquals( 1, count( portal, "portal:Devices", "WMLDevice.Name" ) );
  }

  @Test
  public void testDeviceTypeMissing() throws Exception
  {
    // a device file without an HTMLDevice section still upgrades its WMLDevice settings
    replace( XmlUpgradeMgr.PATH_OLD_DEVICE_XML, "<HTMLDevice><Width value=\"800\"/><Name value=\"html\"/></HTMLDevice>", "" );
    upgrade( XmlUpgradeMgr.MODE_JAVA );

    JXPathContext portal = read( XmlUpgradeMgr.PATH_NEW_PORTALCONFIG_XML );
    assertEquals( "wml", value( portal, "portal:Devices", "WMLDevice.Name" ) );
    // A count of 0 shows that no HTMLDevice setting is created when the old file has none.
    assertEquals( 0, count( portal, "portal:Devices", "HTMLDevice.Name" ) );
  }

  @Test
  public void testPortalConfigDotnet() throws Exception
  {
    upgrade( XmlUpgradeMgr.MODE_DOTNET );

    assertEquals( "http://dotnet/images",
                  value( read( XmlUpgradeMgr.PATH_NEW_PORTALCONFIG_XML ), "portal:MainURLs", "ImageServerBaseURL" ) );
  }

  @Test
  public void testDynamicLoads() throws Exception
  {
    upgrade( XmlUpgradeMgr.MODE_JAVA );
    upgrade( XmlUpgradeMgr.MODE_JAVA );

    String strPrefix = "com.lansadex.portalpages.admin.ptutilities.settings.";
    JXPathContext utilities = read( XmlUpgradeMgr.PATH_NEW_DYNA_PTUTILITIES_XML );
    assertEquals( 1, classCount( utilities, strPrefix + "MyUtility" ) );
    assertEquals( 1, classCount( utilities, strPrefix + "Existing" ) );
    // The old MyUtility is written with the package prefix, so the bare name appears 0 times; the
    // deprecated subportal class is dropped.
    assertEquals( 0, classCount( utilities, DynamicLoadUpgrade.DEPRECATED_PTUTIL_SUBPORTAL ) );
    assertEquals( 0, classCount( utilities, "MyUtility" ) );

    assertEquals( 1, classCount( read( XmlUpgradeMgr.PATH_NEW_DYNA_PAGEACTIONS_XML ), "com.example.MyAction" ) );
  }

  @Test
  public void testMissingOldFilesKeepValues() throws Exception
  {
    // The stream from Files.walk holds open directory handles, so try-with-resources closes it;
    // only regular files are deleted, and the folders stay.
    try ( Stream<Path> files = Files.walk( m_OldDir.toPath() ) )
    {
      files.filter( Files::isRegularFile ).forEach( p -> p.toFile().delete() );
    }

    // With no old files, the upgrade must still finish and leave every checked value as the new
    // tree had it.
    String strOut = captureOut( () -> upgrade( XmlUpgradeMgr.MODE_JAVA ) );
    assertTrue( strOut.contains( "Upgrade complete." ) );

    JXPathContext server = read( XmlUpgradeMgr.PATH_NEW_SERVERCONFIG_XML );
    assertEquals( "localhost", value( server, "portal:Database", "ServerName" ) );
    assertEquals( "5", value( server, "automation:server", "config.lansadex.automationservers.MaxConcurrentJobs" ) );
    JXPathContext portal = read( XmlUpgradeMgr.PATH_NEW_PORTALCONFIG_XML );
    assertEquals( "http://new/images", value( portal, "portal:MainURLs", "ImageServerBaseURL" ) );
    assertEquals( "1", value( portal, "portal:Authentication", "SSOCookieIsSecure" ) );
    assertEquals( "a;bc", value( portal, "portal:SSOVendor", "LoginURLs" ) );
    assertFalse( read( XmlUpgradeMgr.PATH_NEW_DYNA_PAGEACTIONS_XML ).iterate( "/root/class" ).hasNext() );
  }

  // ##########################################################################
  // helpers
  // ##########################################################################
  private interface Run
  {
    /**
     * Like Runnable, but it may throw checked exceptions, so lambdas that call main or execute can
     * be passed to captureOut.
     */
    void run() throws Exception;
  }

  private void upgrade( String strMode ) throws Exception
  {
    new XmlUpgradeMgr( m_OldDir.getPath(), m_NewDir.getPath(), m_RegBinDir.getPath() + "/", strMode ).execute();
  }

  private static String captureOut( Run run ) throws Exception
  {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // UTF-8 is used for both writing and reading, so non-ASCII output survives whatever the
    // platform charset is; autoflush writes each println straight to the buffer.
    System.setOut( new PrintStream( buffer, true, "UTF-8" ) );
    try
    {
      run.run();
    }
    finally
    {
      // The original stream is restored in finally, so a throwing run does not leave later tests
      // writing into this buffer.
      System.setOut( out );
    }
    return buffer.toString( "UTF-8" );
  }

  private void copyTree( String strResource, File dest ) throws Exception
  {
    // Paths.get on the resource URI only works when the resources are plain files, not inside a
    // jar; a missing resource gives null here and a NullPointerException.
    Path src = Paths.get( getClass().getResource( strResource ).toURI() );
    try ( Stream<Path> files = Files.walk( src ) )
    {
      // A for-each over the iterator, instead of forEach with a lambda, lets Files.copy throw its
      // checked IOException. Files.walk lists each directory before its contents, so parents exist
      // before files are copied into them.
      for ( Path p : (Iterable<Path>)files::iterator )
      {
        // The relative path is turned into a string so that it resolves against dest even from
        // another file system. For src itself, relativize gives an empty path, so target is dest.
        Path target = dest.toPath().resolve( src.relativize( p ).toString() );
        if ( Files.isDirectory( p ) ) Files.createDirectories( target );
        else Files.copy( p, target );
      }
    }
  }

  private void replace( String strOldFile, String strFrom, String strTo ) throws Exception
  {
    Path p = new File( m_OldDir, strOldFile ).toPath();
    String strText = new String( Files.readAllBytes( p ), StandardCharsets.UTF_8 );
    // This assertion makes a mistyped search text fail the test instead of leaving the file
    // unchanged; String.replace changes every occurrence.
    assertTrue( strText.contains( strFrom ) );
    Files.write( p, strText.replace( strFrom, strTo ).getBytes( StandardCharsets.UTF_8 ) );
  }

  private void writeRegistry( String strText ) throws Exception
  {
    // Each call overwrites registry.txt, so a later call fully replaces the earlier registry
    // contents.
    Files.write( m_RegBinDir.toPath().resolve( "registry.txt" ), strText.getBytes( StandardCharsets.UTF_8 ) );
  }

  private JXPathContext read( String strNewFile ) throws Exception
  {
    return JXPathContext.newContext( new SAXBuilder().build( new File( m_NewDir, strNewFile ) ) );
  }

  private static String settingPath( String strComponent, String strSetting )
  {
    // local-name() matches the elements whatever their namespace prefix. For example,
    // ("portal:Database", "Password") selects the setting named Password in the component named
    // portal:Database.
    return "/*[local-name()='OpenConfig']/*[local-name()='component' and @name='" + strComponent
         + "']/*[local-name()='setting' and @name='" + strSetting + "']";
  }

  private static String value( JXPathContext context, String strComponent, String strSetting )
  {
    // [1] takes the first value child, so a setting with several values reports only its first.
    return (String)context.getValue( settingPath( strComponent, strSetting ) + "/*[local-name()='value'][1]" );
  }

  private static int count( JXPathContext context, String strComponent, String strSetting )
  {
    // This counts the matching setting elements themselves, which is how the tests detect a
    // setting added twice.
    return context.selectNodes( settingPath( strComponent, strSetting ) ).size();
  }

  private static int classCount( JXPathContext context, String strClassName )
  {
    // The class name goes into the expression as it is, so a name containing a quote would break
    // the XPath.
    return context.selectNodes( "/root/class[@name='" + strClassName + "']" ).size();
  }
}
