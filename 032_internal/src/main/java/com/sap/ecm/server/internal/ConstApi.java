package com.sap.ecm.server.internal;

/**
 * All constants for API/SPI projects should be defined in here. 
 *
 */
public class ConstApi {
    
    /**
     * Constants only; the values are matched against request data, so renaming one changes
     * behaviour.
     */
    public static final String ADMIN = "admin";
    
    /**
     * WHITE_LIST_ACCOUNT&APPLICATION is used while validation for tenantId/repositoryKey
     */
    public static final String WHITELIST_ACCOUNT = "ngjpinfra";
    /**
     * Account and component that are exempt from the tenantId/repositoryKey validation.
     */
    public static final String WHITELIST_COMPONENT = "datamanager";

    /**
     * header for servertoserver communication
     */
    public static final String HEADER_S2S_ACCOUNT = "S2S-Account";

    /**
     * filter attribute that indicates a server to server request
     */
    public static final String FILTER_ATTRIBUTE_S2S = "ECM_S2S";
    
    /**
     * Whitelisted account and application for communication with CIS
     */
    public static final String WHITELIST_CISACCOUNT = "services";
    public static final String WHITELIST_CISAPPLICATION = "cis";
    
    /**
     * Whitelisted account and applications for communication with ECM services
     */
    public static final String WHITELIST_ECMACCOUNT = "services";
    /**
     * The numbered and dev application names are whitelisted under the same ECM account.
     */
    public static final String WHITELIST_ECMAPPLICATION = "ecm";
    public static final String WHITELIST_ECMAPPLICATION1 = "ecm1";
    public static final String WHITELIST_ECMAPPLICATION2 = "ecm2";
    public static final String WHITELIST_ECMAPPLICATION3 = "ecm3";
    
    public static final String WHITELIST_ECMAPPLICATION_DEV = "dev019";
    public static final String WHITELIST_ECMAPPLICATION_DEV1 = "dev0191";
    public static final String WHITELIST_ECMAPPLICATION_DEV2 = "dev0192";
    public static final String WHITELIST_ECMAPPLICATION_DEV3 = "dev0193";
    

    /**
     * Whitelisted account and application for the command tunnel
     */
    public static final String WHITELIST_ACCOUNT_CMD_TUNNEL = "services";
    public static final String WHITELIST_APP_CMD_TUNNEL = "commands";

    /**
     * Whitelisted account and applications for the cockpit
     */
    public static final String WHITELIST_ACCOUNT_COCKPIT = "services";
    public static final String WHITELIST_APP_COCKPIT = "account";
    public static final String WHITELIST_APP_COCKPITTRIAL = "accounttrial";
    
    /**
     * Whitelisted accounts and application for the cockpit backdoor
     */
    public static final String WHITELIST_ACCOUNT_COCKPIT_BACKDOOR = "services";
    /**
     * The backdoor is reachable from either of these two accounts.
     */
    public static final String WHITELIST_ACCOUNT_COCKPIT_BACKDOOR2 = "intservices";
    public static final String WHITELIST_APP_COCKPIT_BACKDOOR = "backdoor";

    public static final String WHITELIST_ACCOUNT_ECMVALIDATION = "sap";
    public static final String WHITELIST_APP_ECMVALIDATION = "ecmvalidation";
    

    public static final String SYSTEM_DEV = "dev";
    /**
     * Typed as Object, so compare it with equals and not as a String constant.
     */
    public static final Object SYSTEM_STAGING = "staging";

    /**
     * character encoding iso-latin-1
     */
    public static final String STD_ENCODING = "ISO-8859-1";

    /**
     * character encoding utf-8
     */
    public static final String UTF8_ENCODING = "UTF-8";

    /**
     * UTF8_ENCODING and UTF_8_ENCODING hold the same value.
     */
    public static final String URL_SEPARATOR = "/";

    /**
     * utf 8 encoding
     */
    public static final String UTF_8_ENCODING = "UTF-8";

    public static final String BUILTIN_PREFIX = "{sap:builtin}";
    public static final String ROLE_PREFIX = "{sap:role}";

    /**
     * ADMIN_TENANT and PRINCIPAL_ADMIN are both "{sap:builtin}admin", so they compare equal.
     */
    public static final String ADMIN_TENANT = BUILTIN_PREFIX + "admin";
    /**
     * Built-in principals carry the prefix, so they cannot clash with plain user names.
     */
    public static final String PRINCIPAL_ANYONE = BUILTIN_PREFIX + "everyone";
    public static final String PRINCIPAL_ADMIN = BUILTIN_PREFIX + "admin";
    public static final String PRINCIPAL_ANONYMOUS = BUILTIN_PREFIX + "anonymous";

    
    /*
     * Permission granting full access to ECM resources.
     */
    public static final String ECM_ADMIN_FULL_PERMISSION = "accessECM";

    /*
     * Permission granting read access to the ECM configuration.
     */
    public static final String ECM_ADMIN_READ_PERMISSION = "readEcmConfig";


    /*
     * Request attributes for account membership and read config permission of the user.
     */
    public static final String ATTRIBUTE_ECM_USER_IS_ACCOUNT_MEMBER = "ECM_UserIsAccountMember";
    /**
     * Request attribute keys that hold per-request permission flags for the user.
     */
    public static final String ATTRIBUTE_ECM_USER_HAS_READ_ECM_READCONFIG = "ECM_UserHasReadEcmConfig";

    /**
     * header for user forwarding
     */
    public static final String HEADER_ECM_USER_FORWARDING = "X-EcmForwardUser";


    /**
    * default tenant id on Cloud Foundry
    **/
    public static final String CLOUD_FOUNDRY_TENANT = "cf_default_id";


    /**
     * User-defined tenant alias.
     * User can use this header in requests for defining his own alias for tenant.
     */
    public static final String HTTPHEADER_X_ECM_TENANT_ID_INV_ALIAS ="X-EcmTenantInvAlias";
    

}
