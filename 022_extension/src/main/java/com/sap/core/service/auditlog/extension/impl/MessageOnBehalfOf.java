/*
 * Mutable holder, filled through setters, for the fields describing the party an audit log message
 * is written on behalf of. Only account, tenant id and the visibility flag have getters, and the
 * flag comes back as a string. toString writes every field in a fixed order between braces through
 * Utils.writeMessagePart, passing the boolean each call returns into the next call.
 */
package com.sap.core.service.auditlog.extension.impl;

import com.sap.core.service.auditlog.impl.Utils;

/**
 * The party an audit log message is written on behalf of.
 */
public class MessageOnBehalfOf {

    private String ipAddress;
    private String hostname;
    private String user;
    private String account;
    private String application;
    private String component;
    private String tenantId;
    /**
     * Defaults to false, so an unset flag renders as the string false.
     */
    private boolean visibleToOnbehalfOf;

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public void setVisibleToOnbehalfOf(boolean visibleToOnbehalfOf) {
        this.visibleToOnbehalfOf = visibleToOnbehalfOf;
    }

    public String getAccount() {
        return account;
    }

    public String getTenantId() {
        return tenantId;
    }

    /**
     * String.valueOf gives exactly true or false, never null.
     */
    public String getVisibleToOnBehalfOf() {
        return String.valueOf(visibleToOnbehalfOf);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("{");
        // The first call receives false because nothing has been written yet; each call's return
        // value is passed to the next.
        boolean separator = Utils.writeMessagePart(builder, false, ipAddress, "ipAddress");
        separator = Utils.writeMessagePart(builder, separator, hostname, "hostname");
        separator = Utils.writeMessagePart(builder, separator, user, "user");
        separator = Utils.writeMessagePart(builder, separator, account, "account");
        separator = Utils.writeMessagePart(builder, separator, application, "application");
        separator = Utils.writeMessagePart(builder, separator, component, "component");
        separator = Utils.writeMessagePart(builder, separator, tenantId, "tenantId");
        // The flag goes through the same writer as text, and its return value is dropped because
        // only the closing brace follows.
        Utils.writeMessagePart(builder, separator, getVisibleToOnBehalfOf(), "visible");
        return builder.append("}").toString();
    }
}
