/*
 * Holds shared values for the console commands: command-line option names and help texts, URL path
 * segments, JSON field names, an HTTP header name and the exit code that the request executor puts
 * on every failure it raises. Some option names are also used as map keys; for example, the
 * executor reads the repository key from its parameter map under "-k".
 */
package com.sap.ecm.consolecommands;

public class Constants {

  /**
   * Default service segment of the request path when --service is absent or empty.
   */
  public final static String ECM_URL_IDENTIFIER = "ecm";
  /**
   * Version segment placed right after the service name in the request path.
   */
  public final static String ECM_URL_VERSION_1 = "v1";

  /**
   * Returned by getGroup of every command derived from AbstractCommand.
   */
  public final static String ECM_GROUP = "document-service";

  public final static String PARAM_LONG_ECM_SERVICE = "--service";
  public final static String PARAM_ECM_SERVICE_DESCRIPTION = "Name of the service";

  /**
   * The value of this option replaces "services" as the first label of the tunnel host.
   */
  public final static String PARAM_LONG_TUNNEL_URL = "--tunnel";
  public final static String PARAM_TUNNEL_URL_DESCRIPTION = "URL prefix for command tunnel (short url)";

  /**
   * AbstractCommandRepository checks this option together with the long form, so repository
   * commands require it.
   */
  public final static String PARAM_ECM_SHORT_NAME = "-n";
  public final static String PARAM_ECM_LONG_NAME = "--name";
  public final static String PARAM_ECM_REPOSITORYNAME_DESCRIPTION = "Name of the repository";
  public final static String PARAM_ECM_TENANTALIAS_DESCRIPTION = "Tenant alias";

  /**
   * Also the map key under which the executor looks up the repository key for DELETE requests.
   */
  public final static String PARAM_ECM_SHORT_KEY = "-k";
  public final static String PARAM_ECM_LONG_KEY = "--key";
  public final static String PARAM_ECM_REPOSITORYKEY_DESCRIPTION = "Key of the repository";

  public final static String PARAM_ECM_SHORT_VIRUSSCANSTATUS = "-v";
  public final static String PARAM_ECM_LONG_VIRUSSCANSTATUS = "--virus-scan";
  public final static String PARAM_ECM_VIRUSSCANSTATUS_DESCRIPTION = "Virus scan status [true|false]";

  public final static String PARAM_ECM_SHORT_DISPLAYNAME = "-d";
  public final static String PARAM_ECM_LONG_DISPLAYNAME = "--display-name";
  public final static String PARAM_ECM_DISPLAYNAME_DESCRIPTION = "Display name";

  public final static String PARAM_ECM_SHORT_DESCRIPTION = "-e";
  public final static String PARAM_ECM_LONG_DESCRIPTION = "--description";
  public final static String PARAM_ECM_DESCRIPTION_DESCRIPTION = "Description";

  public final static String PARAM_ECM_SHORT_NEWNAME = "-o";
  public final static String PARAM_ECM_LONG_NEWNAME = "--newname";
  public final static String PARAM_ECM_NEWNAME_DESCRIPTION = "New name of the repository";

  public final static String PARAM_ECM_SHORT_NEWREPOSITORYKEY = "-q";
  public final static String PARAM_ECM_LONG_NEWREPOSITORYKEY = "--newkey";
  public final static String PARAM_ECM_NEWREPOSITORYKEY_DESCRIPTION = "New repository key";

  public final static String PARAM_ECM_LONG_PREMIUMDR = "--premium-dr";
  public final static String PARAM_ECM_PREMIUMDR_DESCRIPTION = "Premium Disaster Recovery [true|false]";

  public final static String PARAM_LONG_SILENT = "--silent";
  public final static String PARAM_SILENT_DESCRIPTION = "Suppresses the command line confirmation prompt";

  /**
   * Set on each CommandException that the request executor throws itself.
   */
  public final static int EXIT_CODE_ANY_PROBLEM = 255;

  public final static String URL_STATS = "statistics/";
  /**
   * getURL appends this after a "/" and before the encoded tenant id.
   */
  public final static String URL_PARAMETER_TENANTS = "tenants/";
  public final static String URL_REPOS = "repositories/";
  public final static String URL_KEY = "key";

  /**
   * Header that carries the repository key on DELETE requests.
   */
  public final static String HTTPHEADER_X_ECMREPKEY = "X-EcmRepKeyEnc";

  public final static String JSON_UNIQUENAME = "uniqueName";
  public final static String JSON_KEY = "key";
  public final static String JSON_REPOSITORYDESCRIPTION = "description";
  public final static String JSON_REPOSITORYNAME = "displayName";
  public final static String JSON_APPID = "applicationId";
  public final static String JSON_VIRUSSCANNER_STATUS = "virusScanStatus";
  public final static String JSON_NEW_UNIQUE_NAME = "newUniqueName";
  public final static String JSON_NEW_KEY = "newKey";
  public final static String JSON_TENANTALIAS= "tenantAlias";

  public final static String NEO_CLI_APP = "Neo CLI";

  // this one is used if we build strings for the PARAM_*_DESCRIPTION constants
  public final static String PARAM_ECM_OPTIONAL_PREFIX = "(Optional) ";

}
