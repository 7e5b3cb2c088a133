package com.sap.conn.jco;

import com.sap.conn.jco.monitor.JCoConnectionMonitor;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;

import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

/**
 * This class acts as an access point for all the functions provided by the JCo
 * runtime. For example queries can be executed to get information of the JCo
 * version, which destinations are available and what the current JCo trace
 * settings are.
 */
public abstract class JCo {

	/**
	 * Holds the runtime that every public method delegates to. It is private and assigned only in
	 * setRuntime, first with the registered JCoInterface service.
	 */
	private static JCoInterface runtime;

	static {
		// The runtime hands itself in as a JCoInterface service.
		ServiceLoader.load(JCoInterface.class).findFirst().ifPresent(JCo::setRuntime);
	}

	/**
	 * Returns null before a runtime is set or after it has been reset. In that case every
	 * delegating method in this class throws NullPointerException.
	 */
	static JCoInterface get() {
		return runtime;
	}

	/*
	 * An already set JCo runtime may not be overwritten; it can only be set
	 * once or reset to null.
	 */
	static void setRuntime(JCoInterface runtimeInterface) {
		// Rejects only the replacement of a non-null runtime by another non-null one. For example,
		// setRuntime(A) then setRuntime(B) throws, while setRuntime(A), setRuntime(null),
		// setRuntime(B) succeeds.
		if (runtime != null && runtimeInterface != null)
			throw new IllegalStateException("Illegaly trying to overwrite JCo runtime");
		// Also reached with a null argument, which clears the runtime so a new one can be set.
		runtime = runtimeInterface;
	}

	/**
	 * Returns the version of the JCo runtime.
	 * 
	 * @return The JCo version
	 */
	public static String getVersion() {
		// Like every method below, this calls get() without a null check.
		return get().getVersion();
	}

	static JCoDestinationManager getDestinationManager() {
		// Package-private; both JCoDestinationManager.getDestination overloads reach the manager
		// through this method.
		return get().getDestinationManager();
	}

	/**
	 * Creates a new empty custom repository. A custom repository could be
	 * provided to a {@link JCoDestination destination} by
	 * {@link JCoDestination#createCustomDestination()}.
	 * 
	 * @param name
	 *            the unique name of the custom repository
	 * @return an empty custom repository
	 */
	public static JCoCustomRepository createCustomRepository(String name) {
		// The name is passed to the runtime unchanged; this method does not check it.
		return get().createCustomRepository(name);
	}

	/**
	 * Creates a new record meta data with given name.
	 * 
	 * @param name
	 *            the meta data description name
	 * @return an empty meta data object
	 */
	public static JCoRecordMetaData createRecordMetaData(String name) {
		return get().createRecordMetaData(name);
	}

	/**
	 * Creates an empty record meta data with given name and the capacity of the
	 * record field list.
	 * 
	 * @param name
	 *            the meta data description name
	 * @param capacity
	 *            the capacity of the record field list
	 * @return an empty meta data object
	 */
	public static JCoRecordMetaData createRecordMetaData(String name, int capacity)

	{
		// The capacity is passed through unchecked. It sizes the field list up front and does not
		// limit how many fields can be added.
		return get().createRecordMetaData(name, capacity);
	}

	/**
	 * Creates a new record meta data object with same name and with a new copy
	 * of the record field list of given one.
	 * 
	 * @param metaData
	 *            the given meta data object
	 * @return meta data object
	 */
	public static JCoRecordMetaData createRecordMetaData(JCoRecordMetaData metaData)

	{
		// The field list is copied, so later changes to the result leave metaData unchanged.
		return get().createRecordMetaData(metaData);
	}

	/**
	 * Creates a new list meta data with given name.
	 * 
	 * @param name
	 *            the meta data description name
	 * @return an empty meta data object
	 */
	public static JCoListMetaData createListMetaData(String name) {
		return get().createListMetaData(name);
	}

	/**
	 * Creates an empty list meta data with given name and the capacity of the
	 * list field list.
	 * 
	 * @param name
	 *            the meta data description name
	 * @param capacity
	 *            the capacity of the list field list
	 * @return an empty meta data object
	 */
	public static JCoListMetaData createListMetaData(String name, int capacity) {
		// Capacity is passed through unchecked, as in the record variant.
		return get().createListMetaData(name, capacity);
	}

	/**
	 * Creates a new meta data object with same name and with a new copy of the
	 * list field list of given one.
	 * 
	 * @param metaData
	 *            the given meta data object
	 * @return meta data object
	 */
	public static JCoListMetaData createListMetaData(JCoListMetaData metaData) {
		// The list field list is copied, so the result and metaData can be changed independently.
		return get().createListMetaData(metaData);
	}

	/**
	 *
	 * @param name            the name of the abap-class
	 * @param parentClasses   the parent classes of the abap-class
	 * @param implementedInterfaces   the interfaces the abap-class implements
	 * @param instanceAttributes      the number of instance attributes
	 * @return the meta data
	 */
	public static JCoClassMetaData createClassMetaData(String name, String[] parentClasses,
			String[] implementedInterfaces, int instanceAttributes)

	{
		// Both arrays are passed as given, without copying or checks here.
		return get().createClassMetaData(name, parentClasses, implementedInterfaces, instanceAttributes);
	}

	/**
	 * @param name            the name of the abap-class
	 * @return the meta data
	 */
	public static JCoClassMetaData createClassMetaData(String name) {
		// Same as the four-argument overload with no parent classes, no interfaces (both null) and
		// zero instance attributes.
		return get().createClassMetaData(name, null, null, 0);
	}

	/**
	 * @param metaData the given meta data
	 * @return meta data object
	 */
	public static JCoClassMetaData createClassMetaData(JCoClassMetaData metaData)

	{
    
		return get().createClassMetaData(metaData);
	}

	/**
	 * Creates a new JCoFunctionTemplate of the given name that does not
	 * support the RFC_ABAP_AS_XML protocol.
	 * 
	 * @param name
	 *            the name of the function module
	 * @param imports
	 *            The import parameter list (Parameters sent from the client to
	 *            the abap-system)
	 * @param exports
	 *            The export parameter list (Parameters sent from the abap-
	 *            system to the client)
	 * @param changing
	 *            The changing parameter list (Parameters sent from the client
	 *            to the abap-system and vice versa)
	 * @param tables
	 *            The table parameter list (Parameters sent from the client to
	 *            the abap-system and vice versa)
	 * @param exceptions
	 *            The exceptions export list to add to a function
	 * @return the prepared template
	 */
	public static JCoFunctionTemplate createFunctionTemplate(String name, JCoListMetaData imports, JCoListMetaData exports,
			JCoListMetaData changing, JCoListMetaData tables, AbapException[] exceptions)

	{

		// Same as the seven-argument overload with supportsASXML set to false.
		return get().createFunctionTemplate(name, imports, exports, changing, tables, exceptions, false);

	}

	/**
	 * Creates a new JCoFunctionTemplate of the given name.
	 * 
	 * @param name
	 *            the name of the function module
	 * @param imports
	 *            The import parameter list (Parameters sent from the client to
	 *            the abap-system)
	 * @param exports
	 *            The export parameter list (Parameters sent from the abap-
	 *            system to the client)
	 * @param changing
	 *            The changing parameter list (Parameters sent from the client
	 *            to the abap-system and vice versa)
	 * @param tables
	 *            The table parameter list (Parameters sent from the client to
	 *            the abap-system and vice versa)
	 * @param exceptions
	 *            The exceptions export list to add to a function
	 * @param supportsASXML
	 *            flag whether the function supports RFC_ABAP_AS_XML protocol
	 * @return the prepared template
	 */
	public static JCoFunctionTemplate createFunctionTemplate(String name, JCoListMetaData imports, JCoListMetaData exports,
			JCoListMetaData changing, JCoListMetaData tables, AbapException[] exceptions, boolean supportsASXML)

	{

		// supportsASXML is the only difference from the six-argument overload.
		return get().createFunctionTemplate(name, imports, exports, changing, tables, exceptions, supportsASXML);

	}

	/**
	 * Creates a new structure class based on given record meta data.
	 * 
	 * @param metaData
	 *            the given record meta data
	 * @return the new structure
	 */
	public static JCoStructure createStructure(JCoRecordMetaData metaData) {
		return get().createStructure(metaData);
	}

	/**
	 * Creates a structure class based on given table and row.
	 * 
	 * @param table
	 *            the given table
	 * @param row
	 *            the table row used to create the structure
	 * @return the new structure
	 */
	public static JCoStructure createStructure(JCoTable table, int row) {
		// No range check is done on row here; the value goes to the runtime as given.
		return get().createStructure(table, row);
	}

	/**
	 * Creates a new table class based on the given table meta data.
	 * 
	 * @param metaData
	 *            the table meta data
	 * @return the new table
	 */
	public static JCoTable createTable(JCoRecordMetaData metaData) {
		return get().createTable(metaData);
	}

	/**
	 * @param classMetaData  The abap-classmetadata
	 * @param initialValues  initial values for the created object
	 * @return  the abap-object
	 */
	public static JCoAbapObject createAbapObject(JCoClassMetaData classMetaData, Map<String, Object> initialValues)

	{

		// Delegates to constructAbapObject; the names differ between this class and the runtime
		// interface.
		return get().constructAbapObject(classMetaData, initialValues);

	}

	/**
	 * Creates a new instance with given unit ID and information.
	 * 
	 * @param unitID
	 *            the desired backgroundUnitID
	 * @param buInf
	 *            the desired background unit information
	 * @return the new instance
	 */
	public static JCoFunctionUnit createFunctionUnit(String unitID, JCoBackgroundUnitAttributes buInf) {
		return get().createFunctionUnit(unitID, buInf);
	}

	/**
	 * Creates a new instance with given information.
	 * 
	 * @param buInf
	 *            the desired background unit information
	 * @return the new instance
	 */
	public static JCoFunctionUnit createFunctionUnit(JCoBackgroundUnitAttributes buInf) {
		return get().createFunctionUnit(buInf);
	}

	/**
	 * Creates a new instance with given unit ID and information.
	 * 
	 * @param unitID
	 *            the desired backgroundUnitID
	 * @param unitAttributes
	 *            the desired background unit attributes
	 * @return the new instance
	 */
	public static JCoRequestUnit createRequestUnit(String unitID, JCoBackgroundUnitAttributes unitAttributes)

	{
		return get().createRequestUnit(unitID, unitAttributes);
	}

	/**
	 * Creates a new instance with given information.
	 * 
	 * @param unitAttributes
	 *            the desired background unit attributes
	 * @return the new instance
	 */
	public static JCoRequestUnit createRequestUnit(JCoBackgroundUnitAttributes unitAttributes)

	{
		return get().createRequestUnit(unitAttributes);
	}

	/**
	 * Creates a new empty background unit information. This object can be
	 * filled with properties the desired unit has.
	 * 
	 * @return the newly created background unit information
	 */
	public static JCoBackgroundUnitAttributes createBackgroundUnitAttributes() {
		// Returns a new empty object each time. Fill it before passing it to createFunctionUnit or
		// createRequestUnit.
		return get().createBackgroundUnitAttributes();
	}

	/**
	 * Creates a new unit identifier with given unit ID and type.
	 * 
	 * @param unitID
	 *            the unit id
	 * @param unitType
	 *            the unit type
	 * @return the new instance
	 */
	public static JCoUnitIdentifier createUnitIdentifier(String unitID, JCoUnitIdentifier.Type unitType)

	{
		return get().createUnitIdentifier(unitID, unitType);
	}

	/**
	 * Returns a list of IDs of all available repositories.
	 * 
	 * @return a list of repository IDs
	 */
	public static List<String> getRepositoryIDs() {
		return get().getRepositoryIDs();
	}

	/**
	 * Returns the repository identified by the given ID.
	 * 
	 * @param repositoryID
	 *            the ID of the repository
	 * @return the repository
	 * @throws JCoRuntimeException
	 */
	public static JCoRepository getRepository(String repositoryID) throws JCoRuntimeException {
		// May throw the unchecked JCoRuntimeException, so callers are not forced to handle it.
		return get().getRepository(repositoryID);
	}

	/**
	 * Returns a list of IDs of all available destinations. These can be passed
	 * to {@link JCoDestinationManager#getDestination(String)} to get a
	 * particular destination instance.
	 * 
	 * @return a list of destination IDs
	 */
	public static List<String> getDestinationIDs() {
		return get().getDestinationIDs();
	}

	/**
	 * Returns a list of IDs of all associated custom destinations.
	 * 
	 * @param repositoryDestinationID
	 *            the data provider ID for the repository destination
	 * @return a list of object IDs for custom destinations
	 * @throws JCoRuntimeException
	 */
	public static List<String> getCustomDestinationIDs(String repositoryDestinationID)
			throws JCoRuntimeException {
		// The argument identifies the repository destination whose associated custom destinations
		// are listed.
		return get().getCustomDestinationIDs(repositoryDestinationID);
	}

	/**
	 * Returns the ID of the associated repository destination.
	 * 
	 * @param customDestinationID
	 *            the data provider ID for the custom destination
	 * @return the repository destination ID for the given custom destination
	 * @throws JCoRuntimeException
	 */
	public static String getRepositoryDestinationID(String customDestinationID)
			throws JCoRuntimeException {
		// The reverse lookup of getCustomDestinationIDs: from a custom destination to its
		// repository destination.
		return get().getRepositoryDestinationID(customDestinationID);
	}

	/**
	 * Returns a destination monitor data provider for the given destination.
	 * 
	 * @param destinationID
	 *            the destination ID
	 * @return local destination monitor data provider
	 * @throws JCoRuntimeException
	 */
	public static JCoDestinationMonitor getDestinationMonitor(String destinationID)
			throws JCoRuntimeException {
		return get().getDestinationMonitor(destinationID);
	}

	/**
	 * Returns a destination monitor data provider of repository calls for the
	 * given destination.
	 * 
	 * @param destinationID
	 *            the destination ID
	 * @return local destination monitor data provider
	 * @throws JCoRuntimeException
	 */
	public static JCoDestinationMonitor getRepositoryDestinationMonitor(String destinationID)
			throws JCoRuntimeException {
		// Covers repository calls only; getDestinationMonitor covers the destination's own calls.
		return get().getRepositoryDestinationMonitor(destinationID);
	}

	/**
	 * Returns a connection monitor data provider.
	 * 
	 * @return global connection monitor data provider
	 */
	public static JCoConnectionMonitor getConnectionMonitor() {
		return get().getConnectionMonitor();
	}

	/**
	 * Returns a new throughput data provider for statistical monitoring.
	 * 
	 * @return a new throughput instance
	 */
	public static JCoThroughput createThroughput() {
		// Each call creates a new instance; attach it with JCoDestination.setThroughput.
		return get().createThroughput();
	}

	/**
	 * Returns an advanced property.
	 * 
	 * @param key
	 *            the property key
	 * @return the property value
	 */
	public static String getMiddlewareProperty(String key) {
		// Reads the middleware property set, which is a separate runtime lookup from getProperty.
		return get().getMiddlewarePropertyValue(key);
	}

	/**
	 * Returns a JCo property.
	 * 
	 * @param key
	 *            the property key
	 * @return the property value
	 */
	public static String getProperty(String key) {
		// Reads JCo properties; middleware properties need getMiddlewareProperty instead.
		return get().getPropertyValue(key);
	}

	/**
	 * Sets an advanced property to be used by JCo.
	 * 
	 * @param key
	 *            the property key
	 * @param value
	 *            the property value to set
	 */
	public static void setMiddlewareProperty(String key, String value) {
		get().setMiddlewarePropertyValue(key, value);
	}

	/**
	 * Sets an JCo property to be used by JCo.
	 * 
	 * @param key
	 *            the property key
	 * @param value
	 *            the property value to set
	 */
	public static void setProperty(String key, String value) {
		get().setPropertyValue(key, value);
	}

	/**
	 * Add a trace listener.
	 * 
	 * @param traceListener
	 * @see com.sap.conn.jco.JCoTraceListener
	 */
	public static void addTraceListener(JCoTraceListener traceListener) {
		get().addTraceListener(traceListener);
	}

	/**
	 * Remove a trace listener.
	 * 
	 * @param traceListener
	 * @see com.sap.conn.jco.JCoTraceListener
	 */
	public static void removeTraceListener(JCoTraceListener traceListener) {
		get().removeTraceListener(traceListener);
	}

	/**
	 * Set user specific trace path and level used by JCo runtime
	 * 
	 * @param level
	 *            the trace level
	 * @param path
	 *            existing directory or file name
	 */
	public static void setTrace(int level, String path) {
		get().setRuntimeTrace(level, path);
	}

	/**
	 * Returns the configured trace level for the JCo runtime
	 * 
	 * @return the currently used trace level
	 */
	public static int getTraceLevel() {
		// Returns the level currently held by the runtime, for example the level from the last
		// setTrace call.
		return get().getTraceLevel();
	}

	/**
	 * Returns the configured trace path for the JCo runtime
	 * 
	 * @return the currently used trace path
	 */
	public static String getTracePath() {
		return get().getTracePath();
	}

	/**
	 * Returns a query result object of queried metadata which contains the
	 * requested functions, types and classes.
	 * 
	 * @param dataProvider
	 *            the repository from which the metadata will be queried
	 * @param functions
	 *            query for function templates
	 * @param types
	 *            query for type information
	 * @param classes
	 *            query for class description
	 * @return query result object
	 * @throws JCoException
	 */
	public static JCoRepositoryQueryResult queryMetaDataSet(JCoRepository dataProvider,
			List<String> functions, List<String> types, List<String> classes) throws JCoException

	{
		// Each list names the functions, types or classes to query. The lists are passed to the
		// runtime as given.
		return get().queryMetaDataSet(dataProvider, functions, types, classes);
	}
}
