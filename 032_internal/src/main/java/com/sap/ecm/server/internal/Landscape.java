/*
 * Lists four fixed landscape constants; declaration order sets each ordinal.
 */
package com.sap.ecm.server.internal;

public enum Landscape
{
  LOCAL, CLOUD_NEO, TOMCAT, TOMCAT_CLOUD_FOUNDRY;
}
