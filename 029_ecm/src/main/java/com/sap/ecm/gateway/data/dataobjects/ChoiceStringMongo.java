package com.sap.ecm.gateway.data.dataobjects;

/**
 * Choice whose values are String; it adds only a serialization id.
 */
public class ChoiceStringMongo extends AbstractChoiceMongo<String> {

	private static final long serialVersionUID = -3466084722017965376L;

}
