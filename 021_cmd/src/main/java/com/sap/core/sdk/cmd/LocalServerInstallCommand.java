/*
 * Installs a server runtime into an empty or absent local folder, then tailors its ports and JVM
 * proxy settings. init resolves the SDK root and folds any deprecated camel-case options into
 * their hyphenated equivalents. It also checks that proxy hosts and ports come in pairs and that
 * the target folder is empty or absent. run loads the Equinox launcher from the SDK plugins folder
 * in its own class loader and starts the p2 director, which installs the SDK unit from the SDK
 * repository into the location. It then rewrites the server config and props.ini in place and
 * prints the resulting configuration.
 */
package com.sap.core.sdk.cmd;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;
import com.sap.jpaas.infrastructure.console.command.PropertiesCommand;
import com.sap.jpaas.infrastructure.console.exception.CommandException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

@Parameters(commandDescription = "Installs a server runtime into a local folder")
public class LocalServerInstallCommand extends PropertiesCommand {

  private static final String NEW_LINE = System.getProperty("line.separator");

  private static final String COMMAND_NAME = "install-local";

  /**
   * These constants are arguments for the p2 director run: the director application, the
   * installable unit to install, and the profile name it installs under.
   */
  private static final String DIRECTOR_APPLICATION = "org.eclipse.equinox.p2.director";
  private static final String P2_INSTALL_UNIT = "com.sap.js.jpaas.sdk";
  private static final String P2_PROFILE = "JavaServerJPaaSSDK";
  /**
   * This path is relative to the SDK root; getEquinoxLauncherArchive searches this folder for an
   * entry whose name starts with EQUINOX_LAUNCHER_ARCHIVE.
   */
  private static final String SDK_PLUGINS_PATH = "tools/lib/p2utils/plugins";
  private static final String EQUINOX_LAUNCHER_ARCHIVE = "org.eclipse.equinox.launcher";
  private static final String EQUINOX_LAUNCHER_CLASS = "org.eclipse.equinox.launcher.Main";
  private static final String EQUINOX_LAUNCHER_METHOD_NAME = "main";
  /**
   * Parameter type passed to getMethod so that it finds main(String[]) on the launcher class.
   */
  private static final Class<?> EQUINOX_LAUNCHER_METHOD_TYPES = String[].class;

  /**
   * Both paths are resolved against the installation location; configureProperties rewrites the
   * first and configureMasterConfig the second.
   */
  static final String SERVER_PROPERTIES_FILE = "props.ini";
  static final String SERVER_CONFIG_FILE = "config_master/org.eclipse.gemini.web.tomcat/default-server.xml";

  @Parameter(names = { "-l", "--location" }, description = "Local server installation directory")
  private File location = CommandHelper.getDefaultServerDestination();

  @Parameter(names = { "--jmx-port" }, description = "JMX port opened by server (default: 1717; JVM system property com.sun.management.jmxremote.port)")
  private int jmxPort = CommandHelper.DEFAULT_JMX_PORT;

  @Parameter(names = { "--http-port" }, description = "HTTP port opened by server (default: 8080)")
  private int httpPort = CommandHelper.DEFAULT_HTTP_PORT;

  @Parameter(names = { "--https-port" }, description = "HTTPS port opened by server (default: 8443)")
  private int httpsPort = CommandHelper.DEFAULT_HTTPS_PORT;

  @Parameter(names = { "--ajp-port" }, description = "AJP port opened by server (default: 8009)")
  private int ajpPort = CommandHelper.DEFAULT_AJP_PORT;

  @Parameter(names = { "--http-proxy-host" }, description = "JVM system property http.ProxyHost (default: none)")
  private String httpProxyHost = "";

  /**
   * -1 stands for 'not given'; init uses it to check this port against httpProxyHost.
   */
  @Parameter(names = { "--http-proxy-port" }, description = "JVM system property http.ProxyPort (default: none)")
  private int httpProxyPort = -1;

  @Parameter(names = { "--https-proxy-host" }, description = "JVM system property https.ProxyHost (default: none)")
  private String httpsProxyHost = "";

  @Parameter(names = { "--https-proxy-port" }, description = "JVM system property https.ProxyPort (default: none)")
  private int httpsProxyPort = -1;

  @Parameter(names = { "--http-non-proxy-hosts" }, description = "JVM system property http.nonProxyHosts (default: none)")
  private String httpNonProxyHosts = "";

  // Deprecated parameters jmxPort, httpPort, httpsPort, ajpPort, httpProxyHost, httpProxyPort,
  // httpsProxyHost and httpsProxyPort, replaced by the hyphenated parameters above.

  @Parameter(names = { "--jmxPort" }, description = "Deprecated parameter replaced by --jmx-port", hidden = true)
  private int old_jmxPort = -1;

  /**
   * Each hidden deprecated option defaults to -1 or an empty string, which
   * handleDeprecatedParameters reads as 'not given'.
   */
  @Parameter(names = { "--httpPort" }, description = "Deprecated parameter replaced by --http-port", hidden = true)
  private int old_httpPort = -1;

  @Parameter(names = { "--httpsPort" }, description = "Deprecated parameter replaced by --https-port", hidden = true)
  private int old_httpsPort = -1;

  @Parameter(names = { "--ajpPort" }, description = "Deprecated parameter replaced by --ajp-port", hidden = true)
  private int old_ajpPort = -1;

  @Parameter(names = { "--httpProxyHost" }, description = "Deprecated parameter replaced by --http-proxy-host", hidden = true)
  private String old_httpProxyHost = "";

  @Parameter(names = { "--httpProxyPort" }, description = "Deprecated parameter replaced by --http-proxy-port", hidden = true)
  private int old_httpProxyPort = -1;

  @Parameter(names = { "--httpsProxyHost" }, description = "Deprecated parameter replaced by --https-proxy-host", hidden = true)
  private String old_httpsProxyHost = "";

  @Parameter(names = { "--httpsProxyPort" }, description = "Deprecated parameter replaced by --https-proxy-port", hidden = true)
  private int old_httpsProxyPort = -1;

  /**
   * Set by init from CommandHelper.getSdkPath; the launcher archive and the p2 repository are both
   * looked up under it.
   */
  private File sdkRootFolder;

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public String getGroup() {
    return "local-server";
  }

  @Override
  public void run() throws CommandException {
    // Any failure, including a CommandException from the steps, is rewrapped with its message. The
    // configuration is adapted and printed only after the director run returns without throwing.
    try {
      executeP2DirectorApplication();
      adaptServerConfiguration().printConfiguration(System.out);
    } catch (Exception e) {
      throw new CommandException(e.getMessage(), e, 1);
    }
  }

  @Override
  public void init() throws CommandException {
    sdkRootFolder = CommandHelper.getSdkPath();
    if (sdkRootFolder == null) {
      throw new CommandException("Unable to determine SDK path. " + COMMAND_NAME + " must only be used inside the SAP HANA Cloud Platform SDK.");
    }
    // This must run before the proxy checks below, so values given through deprecated options are
    // validated the same way as the new ones.
    handleDeprecatedParameters();

    // A proxy host needs a port other than -1, and a positive port needs a host; for example,
    // --http-proxy-host proxy alone is rejected here.
    if (!httpProxyHost.isEmpty() && httpProxyPort == -1) {
      throw new CommandException("httpProxyPort must be configured if httpProxyHost is configured", 1);
    }
    if (httpProxyHost.isEmpty() && httpProxyPort > 0) {
      throw new CommandException("httpProxyHost must be configured if httpProxyPort is configured", 1);
    }
    if (!httpsProxyHost.isEmpty() && httpsProxyPort == -1) {
      throw new CommandException("httpsProxyPort must be configured if httpsProxyHost is configured", 1);
    }
    if (httpsProxyHost.isEmpty() && httpsProxyPort > 0) {
      throw new CommandException("httpsProxyHost must be configured if httpsProxyPort is configured", 1);
    }
    // The target folder is examined last, only once all option checks have passed.
    checkTargetLocation();
  }

  @Override
  public void cleanup() throws CommandException {
    // Nothing to do here
  }

  /**
   * An absent location passes; an existing directory must be empty, and an existing non-directory
   * is rejected. A null listing is treated as empty.
   */
  private void checkTargetLocation() {
    if (location.isDirectory()) {
      File[] destinationContent = location.listFiles();
      if (destinationContent != null && destinationContent.length > 0) {
        throw new CommandException(MessageFormat.format("The installation folder {0} must be empty.", location.getAbsolutePath()));
      }
    } else if (location.exists()) {
      // location is not a folder. Deny to copy eclipse there
      throw new CommandException(MessageFormat.format("The installation folder {0} is not an empty folder.", location.getAbsolutePath()));
    }
  }

  private void executeP2DirectorApplication() throws IOException {
    System.out.println("Installing server runtime into local folder:");
    System.out.println(location.getCanonicalPath());

    File launcher = getEquinoxLauncherArchive();
    String repository = new File(sdkRootFolder, "repository").toURI().toString();

    // -consoleLog sends the Equinox log to the console, and -noExit keeps the launcher from ending
    // the JVM when the director finishes, so control returns here. The repository is passed as a
    // file URI of the SDK's repository folder.
    String[] arguments = { "-application", DIRECTOR_APPLICATION, "-destination", location.getCanonicalPath(), "-repository",
        repository, "-installIU", P2_INSTALL_UNIT, "-profile", P2_PROFILE, "-consoleLog", "-noExit" };

    callEquinoxLauncher(launcher, arguments);
    System.out.println("Server installed to: " + location.getCanonicalPath());

    // remove the Eclipse.app folder from the installation
    silentDelete(new File(location, "Eclipse.app"));
  }

  private File getEquinoxLauncherArchive() throws IOException {
    File launcher = null;
    File plugins = new File(sdkRootFolder, SDK_PLUGINS_PATH);
    // Takes the first listed entry whose name starts with the launcher prefix. listFiles gives no
    // fixed order, so when several archives match, the chosen one depends on the listing.
    for (File f : plugins.listFiles()) {
      if (f.getName().startsWith(EQUINOX_LAUNCHER_ARCHIVE)) {
        launcher = f;
        break;
      }
    }
    if (launcher == null) {
      throw new CommandException("Couldn't find Equinox launcher archive in SDK plugins folder " + plugins.getCanonicalPath());
    }

    return launcher;
  }

  private void callEquinoxLauncher(File launcher, String[] arguments) {
    try {
      // Use reflection to access an external org.eclipse.equinox.launcher:
      URL url = launcher.toURI().toURL();

      // The loader is given only the launcher archive, so the launcher class comes from the SDK's
      // copy, with the default parent loader serving everything else.
      URLClassLoader urlClassLoader = new URLClassLoader(new URL[] { url });
      Class<?> clazz = urlClassLoader.loadClass(EQUINOX_LAUNCHER_CLASS);
      Method method = clazz.getMethod(EQUINOX_LAUNCHER_METHOD_NAME, EQUINOX_LAUNCHER_METHOD_TYPES);
      // main is static, so the receiver is null. The String[] is wrapped in an Object[] so that it
      // is passed as the single argument instead of being spread into separate arguments.
      method.invoke(null, new Object[] { arguments });
    } catch (Exception e) {
      throw new CommandException("Error during installation of local server runtime", e);
    }
  }

  /**
   * Children are deleted first because File.delete removes only empty directories. Every delete
   * result is ignored, and a missing path does nothing.
   */
  private void silentDelete(File f) {
    if (f.isDirectory()) {
      for (File c : f.listFiles()) {
        silentDelete(c);
      }
    }
    f.delete();
  }

  /**
   * configureMasterConfig runs first, so readFromTomcatConfiguration runs against the already
   * rewritten server config. configureProperties then rewrites props.ini and records the JMX port
   * and proxy settings on the returned object, which run prints.
   */
  private LocalServerConfiguration adaptServerConfiguration() throws IOException {
    LocalServerConfiguration localServerConfiguration = new LocalServerConfiguration(location);

    configureMasterConfig();
    localServerConfiguration.readFromTomcatConfiguration();
    configureProperties(localServerConfiguration);

    return localServerConfiguration;
  }

  @SuppressWarnings("nls")
  private void configureMasterConfig() throws IOException {
    Map<String, String> replacements = new HashMap<String, String>();

    // collect replacements for master config file
    replacements.clear();
    // Each changed port maps the default port's decimal text to the new value; for example,
    // --http-port 9090 adds the entry default-text to '9090'. Ports left at their default add
    // nothing, and with no entries the file is not touched.
    if (CommandHelper.DEFAULT_HTTP_PORT != httpPort) {
      replacements.put(Integer.toString(CommandHelper.DEFAULT_HTTP_PORT), Integer.toString(httpPort));
    }
    if (CommandHelper.DEFAULT_HTTPS_PORT != httpsPort) {
      replacements.put(Integer.toString(CommandHelper.DEFAULT_HTTPS_PORT), Integer.toString(httpsPort));
    }
    if (CommandHelper.DEFAULT_AJP_PORT != ajpPort) {
      replacements.put(Integer.toString(CommandHelper.DEFAULT_AJP_PORT), Integer.toString(ajpPort));
    }

    // write master config file
    if (!replacements.isEmpty()) {
      // The file is renamed to a .org copy, and CommandHelper.copyFileReplace writes it back under
      // its own name with the replacements applied. A failed rename stops with the original
      // untouched, while an IOException from the copy leaves the original under the .org name.
      File serverConfigFile = new File(location, SERVER_CONFIG_FILE);
      File tmpServerConfigFile = new File(serverConfigFile.getParentFile(), serverConfigFile.getName() + ".org");

      // write server config file
      if (!serverConfigFile.renameTo(tmpServerConfigFile)) {
        throw new CommandException(MessageFormat.format("Unable to write server configurations. Failed to rename file {0} to {1}",
            serverConfigFile.getAbsolutePath(), tmpServerConfigFile.getAbsolutePath()), 1);
      }
      CommandHelper.copyFileReplace(tmpServerConfigFile, serverConfigFile, replacements);
      // The temporary copy is removed only after the copy has succeeded; the delete result is not
      // checked.
      tmpServerConfigFile.delete();
    }
  }

  @SuppressWarnings("nls")
  private void configureProperties(LocalServerConfiguration configReport) throws IOException {
    Map<String, String> replacements = new HashMap<String, String>();

    if (CommandHelper.DEFAULT_JMX_PORT != jmxPort) {
      replacements.put(Integer.toString(CommandHelper.DEFAULT_JMX_PORT), Integer.toString(jmxPort));
    }
    // The JMX port is recorded for the report even when it equals the default and the file keeps
    // its text.
    configReport.setJmxPort(jmxPort);

    // Every entry is prefixed with the line separator; for host proxy and port 3128 the text is NL
    // -Dhttp.proxyHost=proxy NL -Dhttp.proxyPort=3128, where NL is NEW_LINE.
    StringBuilder proxySettings = new StringBuilder();

    if (!httpProxyHost.isEmpty()) {
      proxySettings.append(NEW_LINE + "-Dhttp.proxyHost=");
      proxySettings.append(httpProxyHost);
      proxySettings.append(NEW_LINE + "-Dhttp.proxyPort=");
      proxySettings.append(Integer.toString(httpProxyPort));
      // The report gets host:port here, or an empty string in the else branch when no HTTP proxy
      // is set.
      configReport.setHttpProxy(httpProxyHost + ":" + httpProxyPort);
    } else {
      configReport.setHttpProxy("");
    }
    if (!httpsProxyHost.isEmpty()) {
      proxySettings.append(NEW_LINE + "-Dhttps.proxyHost=");
      proxySettings.append(httpsProxyHost);
      proxySettings.append(NEW_LINE + "-Dhttps.proxyPort=");
      proxySettings.append(Integer.toString(httpsProxyPort));
      configReport.setHttpsProxy(httpsProxyHost + ":" + httpsProxyPort);
    } else {
      configReport.setHttpsProxy("");
    }
    if (!httpNonProxyHosts.isEmpty()) {
      proxySettings.append(NEW_LINE + "-Dhttp.nonProxyHosts=");
      proxySettings.append(httpNonProxyHosts);
      configReport.setHttpNonProxyHosts(httpNonProxyHosts);
    } else {
      configReport.setHttpNonProxyHosts("");
    }

    if (proxySettings.length() > 0) {
      // The proxy lines are inserted after the '#jvm' marker by replacing the marker with itself
      // plus the lines; with the example above the value is #jvm NL NL -Dhttp.proxyHost=proxy NL
      // -Dhttp.proxyPort=3128.
      replacements.put("#jvm", "#jvm" + NEW_LINE + proxySettings);
    }

    // write properties file
    if (!replacements.isEmpty()) {
      // Same rename, copy-replace and delete sequence as in configureMasterConfig, applied here to
      // props.ini.
      File serverPropsFile = new File(location, SERVER_PROPERTIES_FILE);
      File tmpPropsFile = new File(serverPropsFile.getParentFile(), serverPropsFile.getName() + ".org");

      // write server properties file
      if (!serverPropsFile.renameTo(tmpPropsFile)) {
        throw new CommandException(MessageFormat.format("Unable to write server configurations. Failed to rename file {0} to {1}",
            serverPropsFile.getAbsolutePath(), tmpPropsFile.getAbsolutePath()), 1);
      }
      CommandHelper.copyFileReplace(tmpPropsFile, serverPropsFile, replacements);
      tmpPropsFile.delete();
    }
  }

  @SuppressWarnings("nls")
  private void handleDeprecatedParameters() {
    // An old option counts as given when it is not -1 (or, for hosts, not empty). It is refused
    // only if the new option differs from its default, so --httpPort 9000 together with
    // --http-port set to the default value is accepted and yields 9000.
    if (old_jmxPort != -1) {
      if (jmxPort != CommandHelper.DEFAULT_JMX_PORT) {
        throw new CommandException(MessageFormat.format("Deprecated parameter {0} must not be used with equivalent parameter {1}. Please use {1} only.",
            "jmxPort", "jmx-port"), 1);
      }
      jmxPort = old_jmxPort;
    }
    if (old_httpPort != -1) {
      if (httpPort != CommandHelper.DEFAULT_HTTP_PORT) {
        throw new CommandException(MessageFormat.format("Deprecated parameter {0} must not be used with equivalent parameter {1}. Please use {1} only.",
            "httpPort", "http-port"), 1);
      }
      httpPort = old_httpPort;
    }
    if (old_httpsPort != -1) {
      if (httpsPort != CommandHelper.DEFAULT_HTTPS_PORT) {
        throw new CommandException(MessageFormat.format("Deprecated parameter {0} must not be used with equivalent parameter {1}. Please use {1} only.",
            "httpsPort", "https-port"), 1);
      }
      httpsPort = old_httpsPort;
    }
    if (old_ajpPort != -1) {
      if (ajpPort != CommandHelper.DEFAULT_AJP_PORT) {
        throw new CommandException(MessageFormat.format("Deprecated parameter {0} must not be used with equivalent parameter {1}. Please use {1} only.",
            "ajpPort", "ajp-port"), 1);
      }
      ajpPort = old_ajpPort;
    }

    // For proxy hosts and proxy ports, both sides use emptiness or -1 as the 'not given' test,
    // since the new options default to those values too.
    if (!old_httpProxyHost.isEmpty()) {
      if (!httpProxyHost.isEmpty()) {
        throw new CommandException(MessageFormat.format("Deprecated parameter {0} must not be used with equivalent parameter {1}. Please use {1} only.",
            "httpProxyHost", "http-proxy-host"), 1);
      }
      httpProxyHost = old_httpProxyHost;
    }
    if (old_httpProxyPort != -1) {
      if (httpProxyPort != -1) {
        throw new CommandException(MessageFormat.format("Deprecated parameter {0} must not be used with equivalent parameter {1}. Please use {1} only.",
            "httpProxyPort", "http-proxy-port"), 1);
      }
      httpProxyPort = old_httpProxyPort;
    }

    if (!old_httpsProxyHost.isEmpty()) {
      if (!httpsProxyHost.isEmpty()) {
        throw new CommandException(MessageFormat.format("Deprecated parameter {0} must not be used with equivalent parameter {1}. Please use {1} only.",
            "httpsProxyHost", "https-proxy-host"), 1);
      }
      httpsProxyHost = old_httpsProxyHost;
    }
    if (old_httpsProxyPort != -1) {
      if (httpsProxyPort != -1) {
        throw new CommandException(MessageFormat.format("Deprecated parameter {0} must not be used with equivalent parameter {1}. Please use {1} only.",
            "httpsProxyPort", "https-proxy-port"), 1);
      }
      httpsProxyPort = old_httpsProxyPort;
    }
  }

}
