/*
 * Abstract sink receiving transaction log data as an ordered list of strings.
 */
package com.sap.ecm.server.internal;

import java.util.LinkedList;

public abstract class AbstractTransactionLogger {
	public abstract void write(LinkedList<String> data);
}
