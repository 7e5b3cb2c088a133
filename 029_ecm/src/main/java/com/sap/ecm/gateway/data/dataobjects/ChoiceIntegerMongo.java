/*
 * Choice whose values are BigInteger, relying entirely on the inherited accessors.
 */
package com.sap.ecm.gateway.data.dataobjects;

import java.math.BigInteger;

public class ChoiceIntegerMongo extends AbstractChoiceMongo<BigInteger> {

	private static final long serialVersionUID = 6651726551459534506L;

}
