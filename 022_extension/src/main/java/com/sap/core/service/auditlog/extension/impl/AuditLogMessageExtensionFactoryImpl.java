/*
 * Creates audit log message extension objects and holds the process-wide state those objects read
 * when logging. A static initializer registers one shared ClientStatusMBeanImpl with the platform
 * MBean server, and messages report each direct send outcome into it. The factory maps each
 * requested extension interface to a new AuditLogMessageExtensionImpl tagged with a matching
 * subcategory. bindAuditlogServer and unbindAuditlogServer set or clear a static server reference
 * that AuditLogMessageExtensionImpl.log reads to choose between a direct method call and the
 * inherited log path.
 */
package com.sap.core.service.auditlog.extension.impl;

import com.sap.cloud.auditlog.ConfigurationChangeAuditMessage;
import com.sap.cloud.auditlog.common.AuditLogServer;
import com.sap.cloud.auditlog.exception.NotSupportedMessageTypeException;
import com.sap.cloud.auditlog.extension.AuditLogMessageExtension;
import com.sap.cloud.auditlog.extension.AuditLogMessageExtensionFactory;
import com.sap.cloud.auditlog.extension.ConfigurationChangeAuditMessageExtension;
import com.sap.cloud.auditlog.extension.DataModificationAuditMessageExtension;
import com.sap.cloud.auditlog.extension.ReadAccessAuditMessageExtension;
import com.sap.cloud.auditlog.extension.SecurityEventAuditMessageExtension;
import com.sap.core.service.auditlog.extension.mbean.ClientStatusMBeanImpl;
import com.sap.core.service.auditlog.impl.AuditLogMessageImpl;

import java.lang.management.ManagementFactory;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditLogMessageExtensionFactoryImpl implements AuditLogMessageExtensionFactory {

    /** Logger object */
    private static Logger LOGGER = LoggerFactory.getLogger(AuditLogMessageExtensionFactoryImpl.class);

    public static Class<ConfigurationChangeAuditMessage> ConfigurationMessageClass = ConfigurationChangeAuditMessage.class;

    /**
     * Static, so every message sees the same server no matter which factory instance bound it;
     * null, the default before any bind, means no server is available.
     */
    private static AuditLogServer auditlogServer;

    /**
     * Package-private so AuditLogMessageExtensionImpl can record success and failure on this one
     * shared instance.
     */
    static final ClientStatusMBeanImpl CLIENT_STATUS = new ClientStatusMBeanImpl();

    public static final String AUDITLOG_MBEAN_NAME = "com.sap.cloud.auditlog:name=AuditLogClientStatus,type=AuditLogClientStatus";
    
    static {
        // Runs once per class initialization; if the name is already registered, the error is only
        // logged at info level and the existing MBean stays in place, and any other failure is
        // logged without stopping class loading.
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName name;
        try {
            name = new ObjectName(AUDITLOG_MBEAN_NAME);
            server.registerMBean(CLIENT_STATUS, name);
        } catch (InstanceAlreadyExistsException exc) {
            LOGGER.info("MBean " + AUDITLOG_MBEAN_NAME + " is already registered.", exc);
        } catch (Exception e) {
            LOGGER.error("Unable to create/register auditlog clien check Mbean: ", e);
        }
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public <T extends AuditLogMessageExtension> T createAuditLogMessageExtension(Class<T> aMessage)
            throws NotSupportedMessageTypeException {
        // Matching uses equals on the exact Class, so subinterfaces, implementation classes or
        // null fall through to the exception; every branch builds the same concrete type, which
        // implements all four extension interfaces, so the unchecked cast holds and only the
        // subcategory differs, e.g. ReadAccessAuditMessageExtension.class yields a message with
        // subcategory "data-access".
        if (ConfigurationChangeAuditMessageExtension.class.equals(aMessage)) {
            AuditLogMessageImpl message = new AuditLogMessageExtensionImpl();
            message.addSubCategory("configuration");
            return (T) message;
        } else if (ReadAccessAuditMessageExtension.class.equals(aMessage)) {
            AuditLogMessageImpl message = new AuditLogMessageExtensionImpl();
            message.addSubCategory("data-access");
            return (T) message;
        } else if (SecurityEventAuditMessageExtension.class.equals(aMessage)) {
            AuditLogMessageImpl message = new AuditLogMessageExtensionImpl();
            message.addSubCategory("security-events");
            return (T) message;
        } else if (DataModificationAuditMessageExtension.class.equals(aMessage)) {
            AuditLogMessageImpl message = new AuditLogMessageExtensionImpl();
            message.addSubCategory("data-modification");
            return (T) message;
        } else if (AuditLogMessageExtension.class.equals(aMessage)) {
            // The generic extension type gets no subcategory.
            AuditLogMessageImpl message = new AuditLogMessageExtensionImpl();
            return (T) message;
        }

        throw new NotSupportedMessageTypeException();
    }

    /**
     * Overwrites any earlier reference, so the last bind wins.
     */
    public void bindAuditlogServer(AuditLogServer auditlogServer) {
        AuditLogMessageExtensionFactoryImpl.auditlogServer = auditlogServer;
        LOGGER.info("Audit log server is binded by osgi framework successfully. "
                + "All the auditlog messages will be send to auditlog service directly by method invocation, not by S2S communication.");
    }

    public void unbindAuditlogServer(AuditLogServer auditlogServer) {
        // Clears the reference whatever server is passed, so unbinding an older server after a
        // newer bind also clears the newer one.
        AuditLogMessageExtensionFactoryImpl.auditlogServer = null;
        LOGGER.info("Audit log server is un bind by osgi framework. All the auditlog messages will be send to auditlog service using S2S communication.");
    }

    /**
     * Read on every AuditLogMessageExtensionImpl.log call; null selects the inherited log path.
     */
    public static AuditLogServer getAuditlogServer() {
        return AuditLogMessageExtensionFactoryImpl.auditlogServer;
    }
}
