/*
 * Lazily fetches one connection monitor from JCo and delegates to it for data on current
 * connections.
 */
package com.sap.conn.jco.monitor;

import com.sap.conn.jco.JCo;

import java.util.List;

public abstract class JCoConnectionMonitor {

	private static JCoConnectionMonitor singleInstance = null;

	protected abstract List<? extends JCoConnectionData> getConnsData();

	public static List<? extends JCoConnectionData> getConnectionsData() {
		if (singleInstance == null)
			synchronized (JCoConnectionMonitor.class) {
				// Rechecked under the class lock so that concurrent first callers assign the
				// monitor only once.
				if (singleInstance == null)
					singleInstance = JCo.getConnectionMonitor();
			}
		return singleInstance.getConnsData();
	}
}
