/*
 * Checks that getKey turns known group constants into their names and turns the unknown group 200
 * into JCO_UNKNOWN_GROUP_200.
 */
package com.sap.conn.jco;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JCoExceptionTest {

	@Test
	public void keyComesFromTheGroupConstant() {
		assertEquals("JCO_ERROR_PASSIVATE_SESSION", new JCoException(JCoException.JCO_ERROR_PASSIVATE_SESSION, "m").getKey());
		assertEquals("JCO_ERROR_DESTROY_SESSION", new JCoException(JCoException.JCO_ERROR_DESTROY_SESSION, "m").getKey());
		assertEquals("JCO_UNKNOWN_GROUP_200", new JCoException(200, "m").getKey());
	}
}
