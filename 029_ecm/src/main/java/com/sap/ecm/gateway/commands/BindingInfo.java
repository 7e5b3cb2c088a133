/*
 * Empty class with no fields or methods.
 */
package com.sap.ecm.gateway.commands;

public class BindingInfo {
}
