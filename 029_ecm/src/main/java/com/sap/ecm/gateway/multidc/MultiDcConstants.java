/*
 * Shared string literals for the multi-DC package: media types and a charset name, HTTP method
 * names, standard and custom header names, parameter names for operations on spaces, partitions
 * and content, and strings used to report exceptions. The class and its fields are
 * package-private, so these values are visible only inside this package.
 */
package com.sap.ecm.gateway.multidc;

class MultiDcConstants {

    static final String MIMETYPE_JSON = "application/json";
    static final String MIMETYPE_TEXT_PLAIN = "text/plain";
    static final String UTF_8 = "UTF-8";

    static final String GET = "GET";
    static final String DELETE = "DELETE";
    static final String POST = "POST";
    static final String PUT = "PUT";

    static final String AUTHORIZATION = "Authorization";
    static final String CONTENT_TYPE = "Content-Type";
    /**
     * Custom headers beside the two standard ones above. Renaming a constant keeps behavior, but
     * changing its string changes what is sent or looked up.
     */
    static final String CLUSTER_ID = "X-EcmClusterId";
    static final String KEY = "X-EcmKey";
    static final String PASSWORD = "X-EcmPassword";
    static final String VERIFICATION_HASH = "X-EcmVerificationHash";
    static final String BACK_ZONE = "X-EcmBackZone";
    static final String BACK_URL = "X-EcmBackUrl";
    static final String BACK_PROXY_HOST = "X-EcmBackProxyHost";
    static final String BACK_PROXY_PORT = "X-EcmBackProxyPort";

    static final String FORCE = "force";
    static final String CONTENT_ID = "contentId";
    static final String IS_COMPRESSIBLE = "isCompressible";
    static final String MODE = "mode";
    static final String OPERATION = "operation";
    static final String PARTITION = "partition";
    static final String REPOSITORY_ID = "repositoryId";
    static final String TENANT_ID = "tenantId";
    static final String SPACE = "space";
    static final String FROM = "from";
    static final String TO = "to";

    /**
     * Exception-related strings, kept apart from the request parameter names above.
     */
    static final String EXCEPTION_MESSAGE = "message";
    static final String EXCEPTION_NAME = "exception";
    static final String EX_AUTHORIZATION = "authorization";
    static final String EX_INVALID_ARGUMENT = "invalidArgument";
    static final String EX_RUNTIME = "runtime";

}
