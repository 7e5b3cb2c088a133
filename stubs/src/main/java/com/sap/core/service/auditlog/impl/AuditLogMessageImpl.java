// Stand-in for the audit log client's message: category, id, time and custom attributes; log()
// without an in-process audit log server writes the message to the JDK log.
package com.sap.core.service.auditlog.impl;

import com.sap.cloud.auditlog.exception.AuditLogWriteException;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

public class AuditLogMessageImpl {

    private static final Logger LOG = Logger.getLogger(AuditLogMessageImpl.class.getName());

    protected String category = "audit";
    protected String messageId = UUID.randomUUID().toString();
    private final Map<String, String> customAttributes = new LinkedHashMap<>();

    public void addSubCategory(String subCategory) {
        category = category + "." + subCategory;
    }

    protected void addCustomAttribute(String name, String value) {
        customAttributes.put(name, Utils.encodeString(value));
    }

    protected String ensambleClientSideMetaDataFields() {
        return "messageId=" + messageId + ",time=" + Instant.now();
    }

    /** No caller sets a verb or an object on the messages. */
    protected String getVerbAsString() {
        return null;
    }

    protected String getObjectAsString() {
        return null;
    }

    protected String getCustomAsString() {
        StringBuilder builder = new StringBuilder();
        boolean separator = false;
        for (Map.Entry<String, String> attribute : customAttributes.entrySet()) {
            separator = Utils.writeMessagePart(builder, separator, attribute.getValue(), attribute.getKey());
        }
        return builder.length() == 0 ? null : builder.toString();
    }

    protected Map<String, String> getHeadersForOnbehalfOf() {
        return null;
    }

    protected String ensambleOnbehalfOfMessage() {
        return null;
    }

    public void log() throws AuditLogWriteException {
        LOG.info(toString());
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        boolean separator = Utils.writeMessagePart(builder, false, category, "category");
        separator = Utils.writeMessagePart(builder, separator, ensambleClientSideMetaDataFields(), "metadata");
        Utils.writeMessagePart(builder, separator, getCustomAsString(), "custom");
        return builder.toString();
    }
}
