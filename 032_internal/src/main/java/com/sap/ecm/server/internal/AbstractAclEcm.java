/*
 * Empty abstract type used as the ACL parameter of audit-log change events.
 */
package com.sap.ecm.server.internal;

public abstract class AbstractAclEcm {}
