/*
 * One message type implementing every extension interface, adding an on-behalf-of section and
 * caller attributes to the inherited message and choosing the delivery route at log time.
 * setOnBehalfOf builds a MessageOnBehalfOf from encoded values that toString, the header map and
 * the direct-send path all read, while setCaller stores its values as custom attributes instead.
 * log checks the server reference held statically by AuditLogMessageExtensionFactoryImpl: when
 * absent it defers to the superclass, otherwise it gathers the message parts through inherited
 * getters, passes them to the server in one call and records the outcome in the factory's shared
 * client status.
 */
package com.sap.core.service.auditlog.extension.impl;

import com.sap.cloud.auditlog.common.AuditLogServer;
import com.sap.cloud.auditlog.exception.AuditLogWriteException;
import com.sap.cloud.auditlog.extension.AuditLogMessageExtension;
import com.sap.cloud.auditlog.extension.ConfigurationChangeAuditMessageExtension;
import com.sap.cloud.auditlog.extension.DataModificationAuditMessageExtension;
import com.sap.cloud.auditlog.extension.ReadAccessAuditMessageExtension;
import com.sap.cloud.auditlog.extension.SecurityEventAuditMessageExtension;
import com.sap.core.service.auditlog.impl.AuditLogMessageImpl;
import com.sap.core.service.auditlog.impl.Utils;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditLogMessageExtensionImpl extends AuditLogMessageImpl implements AuditLogMessageExtension,
            ReadAccessAuditMessageExtension, DataModificationAuditMessageExtension,
            ConfigurationChangeAuditMessageExtension, SecurityEventAuditMessageExtension {

    private static final String ON_BEHALF_OF = "onBehalfOf";

    private static final String HEADER_ONBEHALFOF_TENANT = "onBehalfOfTenantId";
    private static final String HEADER_ONBEHALFOF_ACCOUNT = "onBehalfOfAccount";
    private static final String HEADER_ONBEHALFOF_VISIBILITY = "onBehalfOfVisible";

    /**
     * Null until setOnBehalfOf runs, and each later call replaces it; every reader below treats
     * null as having no on-behalf-of data.
     */
    private MessageOnBehalfOf messageOnbehalfof;

    private static Logger logger = LoggerFactory.getLogger(AuditLogMessageExtensionImpl.class);

    @Override
    public void setOnBehalfOf(boolean visibleToOnBehalfOf, String ipAddress, String hostname, String user, String account,
            String application, String component, String tenantId) {

        // Each text value is passed through Utils.encodeString before storage; only the visibility
        // flag is stored as given.
        MessageOnBehalfOf message = new MessageOnBehalfOf();
        message.setVisibleToOnbehalfOf(visibleToOnBehalfOf);
        message.setIpAddress(Utils.encodeString(ipAddress));
        message.setHostname(Utils.encodeString(hostname));
        message.setUser(Utils.encodeString(user));
        message.setAccount(Utils.encodeString(account));
        message.setApplication(Utils.encodeString(application));
        message.setComponent(Utils.encodeString(component));
        message.setTenantId(Utils.encodeString(tenantId));

        messageOnbehalfof = message;
    }

    public void setOnBehalfOf(String ipAddress, String hostname, String user, String account,
            String application, String component, String tenantId) {
        // Overload that defaults visibility to true.
        setOnBehalfOf(true, ipAddress, hostname, user, account, application, component, tenantId);

    }

    private static final String CALLER_IP_ADDRESS = "caller_IP_address";
    private static final String CALLER_HOSTNAME = "caller_hostname";
    private static final String CALLER_USER = "caller_user";
    private static final String CALLER_ACCOUNT = "caller_account";
    private static final String CALLER_APPLICATION = "caller_application";
    private static final String CALLER_COMPONENT = "caller_component";
    private static final String CALLER_TENANT_ID = "caller_tenant_ID";

    public void setCaller(String ipAddress, String hostname, String user, String account,
            String application, String component, String tenantId) {

        // Unlike setOnBehalfOf, these values are stored as given without the encoding step.
        addCustomAttribute(CALLER_IP_ADDRESS, ipAddress);
        addCustomAttribute(CALLER_HOSTNAME, hostname);
        addCustomAttribute(CALLER_USER, user);
        addCustomAttribute(CALLER_ACCOUNT, account);
        addCustomAttribute(CALLER_APPLICATION, application);
        addCustomAttribute(CALLER_COMPONENT, component);
        addCustomAttribute(CALLER_TENANT_ID, tenantId);
    }

    @Override
    public String toString() {
        StringBuilder requestBuilder = new StringBuilder();
        boolean addPairSeparator = false;
        // The flag returned here decides whether a comma goes before the superclass text; when the
        // superclass text is null or empty, only the on-behalf-of part is returned.
        addPairSeparator = Utils.writeMessagePart(requestBuilder, addPairSeparator, messageOnbehalfof, ON_BEHALF_OF);
        String messageStr = super.toString();
        if (messageStr != null && messageStr.length() > 0) {
            if (addPairSeparator) {
                requestBuilder.append(",");
            }
            requestBuilder.append(messageStr);
        }
        return requestBuilder.toString();
    }

    @Override
    protected Map<String, String> getHeadersForOnbehalfOf() {

        // Returns null rather than an empty map when no on-behalf-of data was set.
        if (this.messageOnbehalfof == null) {
            return null;
        }
        Map<String, String> headers = new HashMap<String, String>();
        headers.put(HEADER_ONBEHALFOF_TENANT, this.messageOnbehalfof.getTenantId());
        headers.put(HEADER_ONBEHALFOF_ACCOUNT, this.messageOnbehalfof.getAccount());
        headers.put(HEADER_ONBEHALFOF_VISIBILITY, this.messageOnbehalfof.getVisibleToOnBehalfOf());
        return headers;
    }

    @Override
    protected String ensambleOnbehalfOfMessage() {
        if (this.messageOnbehalfof != null) {
            return this.messageOnbehalfof.toString();
        }
        return null;
    }

    @Override
    public void log() throws AuditLogWriteException {

        // The reference is read on each call, so a bind or unbind between messages changes the
        // route of later messages.
        AuditLogServer auditlogServer = AuditLogMessageExtensionFactoryImpl.getAuditlogServer();

        if (auditlogServer == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Auditlog server is null (not injected by osgi framework). This is OK if this is not auditlog service node.");
            }
            // On this path CLIENT_STATUS is not updated by this class.
            super.log();
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Auditlog server is available. The message will be send directly by method invocation. S2S will NOT be used in this case.");
            }
            invokeSendOnTheServer(auditlogServer);
        }
    }

    private void invokeSendOnTheServer(AuditLogServer auditlogServer) throws AuditLogWriteException {
        // Parts are gathered in the argument order sendAuditLogMessage expects.
        String clientsideMetadata = ensambleClientSideMetaDataFields();
        String action = getVerbAsString();
        String object = getObjectAsString();
        String custom = getCustomAsString();
        String onbehalfof = ensambleOnbehalfOfMessage();
        String onbehalfOfAccount = getOnbehalfOfAccount();

        try {
            // Success is recorded only after the call returns; any exception, including runtime
            // ones, is recorded as a failure with its message (String.valueOf turns a null message
            // into "null"), logged with the message id and rethrown wrapped in
            // AuditLogWriteException.
            auditlogServer.sendAuditLogMessage("2", this.category, clientsideMetadata, action, object, custom, onbehalfof,
                    onbehalfOfAccount);
            AuditLogMessageExtensionFactoryImpl.CLIENT_STATUS.success();
        } catch (Exception e) {
            AuditLogMessageExtensionFactoryImpl.CLIENT_STATUS.failure(String.valueOf(e.getMessage()));
            logger.error(new StringBuilder("Unable to send auditlog message.").append(this.messageId).append(" on the auditlog server").toString(), e);
            throw new AuditLogWriteException("Unable to send auditlog message.", e);
        }
    }

    /**
     * Returns the account only when the visibility string parses as true, case-insensitively, and
     * the account is non-empty; e.g. visibility "TRUE" with account "" gives null, and a null
     * visibility parses as false.
     */
    private String getOnbehalfOfAccount() {
        if (messageOnbehalfof == null) {
            return null;
        }
        if (Boolean.parseBoolean(messageOnbehalfof.getVisibleToOnBehalfOf())
                && messageOnbehalfof.getAccount() != null
                && messageOnbehalfof.getAccount().length() > 0) {
            return messageOnbehalfof.getAccount();
        }
        return null;
    }

}
