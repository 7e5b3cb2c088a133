/*
 * Choice whose values are Boolean, with all behaviour inherited unchanged.
 */
package com.sap.ecm.gateway.data.dataobjects;

public class ChoiceBooleanMongo extends AbstractChoiceMongo<Boolean> {

	private static final long serialVersionUID = 1019155738798170242L;

}
