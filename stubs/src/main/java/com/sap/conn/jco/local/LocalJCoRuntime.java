/*
 * Serves JCo's runtime services from the local server's destination folder. The destination
 * manager reads the named properties file and rejects a missing file, or one whose type is not
 * RFC, with JCO_ERROR_CONFIGURATION. Otherwise it records the first opening of each name for the
 * connection monitor and wraps the properties in a LocalDestination. Runtime and middleware
 * properties, trace settings and trace listeners are only stored, and this stub writes no trace.
 */
package com.sap.conn.jco.local;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoAbapObject;
import com.sap.conn.jco.JCoBackgroundUnitAttributes;
import com.sap.conn.jco.JCoClassMetaData;
import com.sap.conn.jco.JCoCustomRepository;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoFunctionUnit;
import com.sap.conn.jco.JCoInterface;
import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoRepositoryQueryResult;
import com.sap.conn.jco.JCoRequestUnit;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.JCoThroughput;
import com.sap.conn.jco.JCoTraceListener;
import com.sap.conn.jco.JCoUnitIdentifier;
import com.sap.conn.jco.monitor.JCoConnectionData;
import com.sap.conn.jco.monitor.JCoConnectionMonitor;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;
import com.sap.core.connectivity.api.validation.consts.CommonConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the JCo runtime (outside code). Registered as a JCoInterface service, which JCo takes
 * as its runtime. Destinations are the local server's RFC destinations: the properties files in
 * ${path.to.runtime.installation.folder}/config_master/service.destinations/destinations/. There is
 * no ABAP system behind them, so calls that need one end in JCoException JCO_ERROR_NOT_SUPPORTED.
 */
public class LocalJCoRuntime implements JCoInterface {

	static final String INSTALLATION_FOLDER = "path.to.runtime.installation.folder";

	private final Map<String, LocalConnectionData> opened = new ConcurrentHashMap<>();
	private final Map<String, String> properties = new ConcurrentHashMap<>();
	private final Map<String, String> middlewareProperties = new ConcurrentHashMap<>();
	private final List<JCoTraceListener> traceListeners = new CopyOnWriteArrayList<>();
	private volatile int traceLevel;
	private volatile String tracePath;

	private final JCoDestinationManager destinationManager = new JCoDestinationManager() {
		@Override
		protected JCoDestination getDestinationInstance(String destinationName, String scopeType) throws JCoException {
			Properties destination = readDestination(destinationName);
			if (destination == null) {
				throw new JCoException(JCoException.JCO_ERROR_CONFIGURATION, "Destination " + destinationName
						+ " does not exist in " + destinationsFolder());
			}
			if (!CommonConstants.TYPE_RFC.equals(destination.getProperty(CommonConstants.TYPE))) {
				throw new JCoException(JCoException.JCO_ERROR_CONFIGURATION, "Destination " + destinationName
						+ " is not of type " + CommonConstants.TYPE_RFC);
			}
			opened.putIfAbsent(destinationName, new LocalConnectionData(destinationName, System.currentTimeMillis()));
			return new LocalDestination(destinationName, destination);
		}
	};

	private final JCoConnectionMonitor connectionMonitor = new JCoConnectionMonitor() {
		@Override
		protected List<? extends JCoConnectionData> getConnsData() {
			return new ArrayList<>(opened.values());
		}
	};

	static File destinationsFolder() {
		return new File(System.getProperty(INSTALLATION_FOLDER), "config_master/service.destinations/destinations");
	}

	private static Properties readDestination(String name) throws JCoException {
		File file = new File(destinationsFolder(), name);
		if (name == null || name.isEmpty() || !file.isFile()) {
			return null;
		}
		Properties destination = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			destination.load(in);
		} catch (IOException e) {
			throw new JCoException(JCoException.JCO_ERROR_CONFIGURATION, "Destination " + name + " can not be read", e);
		}
		return destination;
	}

	/** One destination this runtime opened. */
	public static class LocalConnectionData implements JCoConnectionData {
		private final String destinationName;
		private final long openedAt;

		LocalConnectionData(String destinationName, long openedAt) {
			this.destinationName = destinationName;
			this.openedAt = openedAt;
		}

		public String getDestinationName() {
			return destinationName;
		}

		public long getOpenedAt() {
			return openedAt;
		}

		@Override
		public String toString() {
			return destinationName;
		}
	}

	@Override
	public String getVersion() {
		// getImplementationVersion gives null when the jar manifest names no version, so this can
		// return null, unlike JCo, which reports its own version.
		return LocalJCoRuntime.class.getPackage().getImplementationVersion();
	}

	@Override
	public JCoDestinationManager getDestinationManager() {
		return destinationManager;
	}

	@Override
	public List<String> getDestinationIDs() {
		List<String> ids = new ArrayList<>();
		String[] names = destinationsFolder().list();
		if (names != null) {
			for (String name : names) {
				try {
					Properties destination = readDestination(name);
					if (destination != null && CommonConstants.TYPE_RFC.equals(destination.getProperty(CommonConstants.TYPE))) {
						ids.add(name);
					}
				} catch (JCoException e) {
					// an unreadable file is no destination
				}
			}
		}
		return ids;
	}

	@Override
	public JCoConnectionMonitor getConnectionMonitor() {
		return connectionMonitor;
	}

	@Override
	public String getMiddlewarePropertyValue(String key) {
		return middlewareProperties.get(key);
	}

	@Override
	public String getPropertyValue(String key) {
		return properties.get(key);
	}

	@Override
	public void setMiddlewarePropertyValue(String key, String value) {
		middlewareProperties.put(key, value);
	}

	@Override
	public void setPropertyValue(String key, String value) {
		properties.put(key, value);
	}

	@Override
	public void addTraceListener(JCoTraceListener traceListener) {
		traceListeners.add(traceListener);
	}

	@Override
	public void removeTraceListener(JCoTraceListener traceListener) {
		traceListeners.remove(traceListener);
	}

	@Override
	public void setRuntimeTrace(int level, String path) {
		traceLevel = level;
		tracePath = path;
	}

	@Override
	public int getTraceLevel() {
		return traceLevel;
	}

	@Override
	public String getTracePath() {
		return tracePath;
	}

	@Override
	public JCoRepositoryQueryResult queryMetaDataSet(JCoRepository dataProvider, List<String> functions,
			List<String> types, List<String> classes) throws JCoException {
		throw LocalDestination.noAbapSystem();
	}

	// Metadata, records, units, repositories and monitors belong to an ABAP system; there is none.

	private static UnsupportedOperationException unsupported() {
		return new UnsupportedOperationException("The local JCo runtime has no ABAP system");
	}

	/**
	 * Custom repositories, record, list, class and function metadata, structures, tables and units
	 * are all refused in this stub, while JCo builds these in memory without a connection to a
	 * system.
	 */
	@Override
	public JCoCustomRepository createCustomRepository(String name) {
		throw unsupported();
	}

	@Override
	public JCoRecordMetaData createRecordMetaData(String name) {
		throw unsupported();
	}

	@Override
	public JCoRecordMetaData createRecordMetaData(String name, int capacity) {
		throw unsupported();
	}

	@Override
	public JCoRecordMetaData createRecordMetaData(JCoRecordMetaData metaData) {
		throw unsupported();
	}

	@Override
	public JCoListMetaData createListMetaData(String name) {
		throw unsupported();
	}

	@Override
	public JCoListMetaData createListMetaData(String name, int capacity) {
		throw unsupported();
	}

	@Override
	public JCoListMetaData createListMetaData(JCoListMetaData metaData) {
		throw unsupported();
	}

	@Override
	public JCoClassMetaData createClassMetaData(String name, String[] parentClasses, String[] implementedInterfaces,
			int instanceAttributes) {
		throw unsupported();
	}

	@Override
	public JCoClassMetaData createClassMetaData(JCoClassMetaData metaData) {
		throw unsupported();
	}

	@Override
	public JCoFunctionTemplate createFunctionTemplate(String name, JCoListMetaData imports, JCoListMetaData exports,
			JCoListMetaData changing, JCoListMetaData tables, AbapException[] exceptions, boolean supportsASXML) {
		throw unsupported();
	}

	@Override
	public JCoStructure createStructure(JCoRecordMetaData metaData) {
		throw unsupported();
	}

	@Override
	public JCoStructure createStructure(JCoTable table, int row) {
		throw unsupported();
	}

	@Override
	public JCoTable createTable(JCoRecordMetaData metaData) {
		throw unsupported();
	}

	@Override
	public JCoAbapObject constructAbapObject(JCoClassMetaData classMetaData, Map<String, Object> initialValues) {
		throw unsupported();
	}

	@Override
	public JCoFunctionUnit createFunctionUnit(String unitID, JCoBackgroundUnitAttributes buInf) {
		throw unsupported();
	}

	@Override
	public JCoFunctionUnit createFunctionUnit(JCoBackgroundUnitAttributes buInf) {
		throw unsupported();
	}

	@Override
	public JCoRequestUnit createRequestUnit(String unitID, JCoBackgroundUnitAttributes unitAttributes) {
		throw unsupported();
	}

	@Override
	public JCoRequestUnit createRequestUnit(JCoBackgroundUnitAttributes unitAttributes) {
		throw unsupported();
	}

	@Override
	public JCoBackgroundUnitAttributes createBackgroundUnitAttributes() {
		throw unsupported();
	}

	@Override
	public JCoUnitIdentifier createUnitIdentifier(String unitID, JCoUnitIdentifier.Type unitType) {
		throw unsupported();
	}

	@Override
	public List<String> getRepositoryIDs() {
		return new ArrayList<>();
	}

	@Override
	public JCoRepository getRepository(String repositoryID) {
		throw unsupported();
	}

	@Override
	public List<String> getCustomDestinationIDs(String repositoryDestinationID) {
		return new ArrayList<>();
	}

	@Override
	public String getRepositoryDestinationID(String customDestinationID) {
		throw unsupported();
	}

	@Override
	public JCoDestinationMonitor getDestinationMonitor(String destinationID) {
		throw unsupported();
	}

	@Override
	public JCoDestinationMonitor getRepositoryDestinationMonitor(String destinationID) {
		throw unsupported();
	}

	@Override
	public JCoThroughput createThroughput() {
		throw unsupported();
	}
}
