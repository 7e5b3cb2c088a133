/*
 * Declares the whole runtime surface as one contract. It covers factories for metadata, function
 * templates, structures, tables, ABAP objects and units, and lookups of repositories and
 * destinations by ID. It also covers destination and connection monitors, plain and middleware
 * properties, and tracing. Every method takes its inputs as arguments and returns a result, and no
 * call order is declared between them. Only the metadata query declares a checked exception.
 */
package com.sap.conn.jco;

import com.sap.conn.jco.monitor.JCoConnectionMonitor;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;

import java.util.List;
import java.util.Map;

/**
 * The JCo runtime that {@link JCo} delegates every call to.
 */
public interface JCoInterface {

	String getVersion();

	JCoDestinationManager getDestinationManager();

	JCoCustomRepository createCustomRepository(String name);

	JCoRecordMetaData createRecordMetaData(String name);

	/**
	 * The extra int argument is passed to the implementation as given; no range for it is declared
	 * here.
	 */
	JCoRecordMetaData createRecordMetaData(String name, int capacity);

	/**
	 * Overloads that take an existing metadata object instead of a name exist for records, lists
	 * and classes alike.
	 */
	JCoRecordMetaData createRecordMetaData(JCoRecordMetaData metaData);

	JCoListMetaData createListMetaData(String name);

	JCoListMetaData createListMetaData(String name, int capacity);

	JCoListMetaData createListMetaData(JCoListMetaData metaData);

	JCoClassMetaData createClassMetaData(String name, String[] parentClasses, String[] implementedInterfaces,
			int instanceAttributes);

	JCoClassMetaData createClassMetaData(JCoClassMetaData metaData);

	/**
	 * Four list metadata objects describe the imports, exports, changing and tables parameters, in
	 * that argument order. The exceptions come as an array of the checked AbapException type.
	 */
	JCoFunctionTemplate createFunctionTemplate(String name, JCoListMetaData imports, JCoListMetaData exports,
			JCoListMetaData changing, JCoListMetaData tables, AbapException[] exceptions, boolean supportsASXML);

	JCoStructure createStructure(JCoRecordMetaData metaData);

	/**
	 * Takes a table and a row index rather than record metadata; the structure is derived from
	 * that one row.
	 */
	JCoStructure createStructure(JCoTable table, int row);

	JCoTable createTable(JCoRecordMetaData metaData);

	JCoAbapObject constructAbapObject(JCoClassMetaData classMetaData, Map<String, Object> initialValues);

	JCoFunctionUnit createFunctionUnit(String unitID, JCoBackgroundUnitAttributes buInf);

	JCoFunctionUnit createFunctionUnit(JCoBackgroundUnitAttributes buInf);

	JCoRequestUnit createRequestUnit(String unitID, JCoBackgroundUnitAttributes unitAttributes);

	JCoRequestUnit createRequestUnit(JCoBackgroundUnitAttributes unitAttributes);

	JCoBackgroundUnitAttributes createBackgroundUnitAttributes();

	/**
	 * The unit type is the nested enum of JCoUnitIdentifier, so callers pass one of its constants.
	 */
	JCoUnitIdentifier createUnitIdentifier(String unitID, JCoUnitIdentifier.Type unitType);

	List<String> getRepositoryIDs();

	JCoRepository getRepository(String repositoryID);

	List<String> getDestinationIDs();

	List<String> getCustomDestinationIDs(String repositoryDestinationID);

	String getRepositoryDestinationID(String customDestinationID);

	JCoDestinationMonitor getDestinationMonitor(String destinationID);

	JCoDestinationMonitor getRepositoryDestinationMonitor(String destinationID);

	JCoConnectionMonitor getConnectionMonitor();

	JCoThroughput createThroughput();

	String getMiddlewarePropertyValue(String key);

	String getPropertyValue(String key);

	void setMiddlewarePropertyValue(String key, String value);

	void setPropertyValue(String key, String value);

	void addTraceListener(JCoTraceListener traceListener);

	void removeTraceListener(JCoTraceListener traceListener);

	void setRuntimeTrace(int level, String path);

	int getTraceLevel();

	String getTracePath();

	/**
	 * The one method here that throws the checked JCoException; callers must catch it or declare
	 * it.
	 */
	JCoRepositoryQueryResult queryMetaDataSet(JCoRepository dataProvider, List<String> functions, List<String> types,
			List<String> classes) throws JCoException;
}
