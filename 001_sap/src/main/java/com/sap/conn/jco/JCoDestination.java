package com.sap.conn.jco;

import com.sap.conn.jco.monitor.JCoDestinationMonitor;

import java.util.Properties;

/**
 * The JCoDestination interface represents a destination to an ABAP system
 * providing functions to retrieve connection properties and to get information
 * about the remote ABAP system.
 */
public interface JCoDestination {

	/**
	 * Returns the destination name.
	 * 
	 * @return the current destination name.
	 * @see JCoDestinationManager#getDestination(String)
	 */
	String getDestinationName();

	/**
	 * Returns the destination ID.
	 * 
	 * @return the current destination ID.
	 */
	String getDestinationID();

	/**
	 * Returns the type of the current destination.
	 * 
	 * @return the destination type
	 */
	char getType();

	/**
	 * Returns the host name of the ABAP application server when connecting to a
	 * specific ABAP system.
	 * 
	 * @return the host name or IP address of the SAP application server as
	 *         specified by <code>ashost</code> the destination property.
	 */
	String getApplicationServerHost();

	/**
	 * Returns the router string as specified by the destination property
	 * <code>saprouter</code>
	 * 
	 * @return the saprouter string
	 */
	String getSAPRouterString();

	/**
	 * Returns the host name of the ABAP gateway host.
	 * 
	 * @return the gateway host name
	 */
	String getGatewayHost();

	/**
	 * Returns the host service of the ABAP gateway.
	 * 
	 * @return the gateway host service
	 */
	String getGatewayService();

	/**
	 * Returns the number of the instance to which you want to connect.
	 * 
	 * @return the system number as specified by the destinations property
	 *         <code>sysnr</code>.
	 */
	String getSystemNumber();

	/**
	 * Returns the logon group when connecting to an ABAP system via load
	 * balancing.
	 * 
	 * @return the logon group as specified by the destination property
	 *         <code>group</code>.
	 */
	String getLogonGroup();

	/**
	 * Returns the hostname of message server.
	 * 
	 * @return the hostname of message server as specified by the destination
	 *         property <code>mshost</code>.
	 */
	String getMessageServerHost();

	/**
	 * Returns the service of message server.
	 * 
	 * @return the service of message server as specified by the destination
	 *         property <code>msserv</code>.
	 */
	String getMessageServerService();

	/**
	 * Returns the SAP system name of the SAP system.
	 * 
	 * @return the SAP system name as specified by the destination property
	 *         <code>r3name</code>.
	 */
	String getR3Name();

	/**
	 * Returns the host name of the SAPTP execution server.
	 * 
	 * @return the SAPTP execution server name as specified by the destination
	 *         property <code>tphost</code>.
	 */
	String getTPHost();

	/**
	 * Returns the name of the registered program.
	 * 
	 * @return the name of the program specified by the destinations property
	 *         <code>tpname</code>.
	 */
	String getTPName();

	/**
	 * Returns the pathname of the SAP cryptographic library.
	 * 
	 * @return the pathname of the SAP cryptographic library specified by the
	 *         destination property <code>snc_lib</code>.
	 */
	String getSncLibrary();

	/**
	 * Returns the secure network communication (SNC) mode.
	 * 
	 * @return SNC mode as specified by the destination property
	 *         <code>snc_mode</code>.
	 */
	String getSncMode();

	/**
	 * Returns the SNC partner name.
	 * 
	 * @return the SNC partner name of the SAP system as specified by the
	 *         destination property <code>snc_partnername</code>.
	 */
	String getSncPartnerName();

	/**
	 * Returns the SNC name of the client.
	 * 
	 * @return SNC name of the client as specified by the destination property
	 *         <code>snc_myname</code>.
	 */
	String getSncMyName();

	/**
	 * Returns the secure network communication (SNC) level of security when
	 * connecting to a system.
	 * 
	 * @return the SNC level of security as specified by the destination
	 *         property <code>snc_qop</code>.
	 */
	String getSncQOP();

	/**
	 * Returns the SNC SSO property.
	 * 
	 * @return SNC SSO indicator as specified by the destination property
	 *         <code>snc_sso</code>.
	 */
	String getSncSSO();

	/**
	 * Returns the alias user name.
	 * 
	 * @return the alias user name, as specified by the destination property
	 *         <code>aliasuser</code>.
	 */
	String getAliasUser();

	/**
	 * Returns the SAP client number to which you want to connect.
	 * 
	 * @return the SAP client number as specified by the destinations property
	 *         <code>client</code>.
	 */
	String getClient();

	/**
	 * Returns the language to which you want to connect.
	 * 
	 * @return the language as specified by the destination property
	 *         <code>lang</code>.
	 */
	String getLanguage();

	/**
	 * Returns the user to which you want to connect.
	 * 
	 * @return the user as specified by the destination property <code>user</code>
	 *         .
	 */
	String getUser();

	/**
	 * Returns the logon check.
	 * 
	 * @return the logon check
	 * 
	 */
	String getLogonCheck();

	/**
	 * Returns the external SSO ID data of this destination
	 * 
	 * @return the external SSO ID data
	 */
	String getExternalIDData();

	/**
	 * Returns the token type of the SSO external ID associated to this
	 * destination
	 * 
	 * @return the external SSO ID type
	 */
	String getExternalIDType();

	/**
	 * Returns the maximum number of active connections.
	 * 
	 * @return the number of connections that can be open simultaneously
	 */
	int getPeakLimit();

	/**
	 * Returns the maximum number of idle connections to keep open.
	 * 
	 * @return the number of idle connections as specified by the destinations
	 *         property <code>pool_capacity</code>.
	 */
	int getPoolCapacity();

	/**
	 * Returns the expiration time of idle connections.
	 * 
	 * @return the expiration time as specified by the destinations property
	 *         <code>expiration_time</code>.
	 */
	long getExpirationTime();

	/**
	 * Returns the time interval between connection checks.
	 * 
	 * @return the expiration check period of idle connections as specified by
	 *         the destinations property <code>expiration_period</code>.
	 */
	long getExpirationCheckPeriod();

	/**
	 * Returns the maximum wait time for getting a connection.
	 * 
	 * @return the maximum wait time for getting the connection
	 */
	long getMaxGetClientTime();

	/**
	 * Returns whether idle connections are checked before they are provided to a
	 * requester.
	 * 
	 * @return status of check
	 */
	boolean isPooledConnectionChecked();

	/**
	 * Returns the destination properties as a Properties instance.
	 * 
	 * @return Properties instance.
	 */
	Properties getProperties();

	/**
	 * Returns the JCoAttributes of the remote ABAP system.
	 * 
	 * @return JCoAttributes of the remote ABAP system
	 * @throws JCoException
	 */
	JCoAttributes getAttributes() throws JCoException;

	/**
	 * Returns the associated repository.
	 * 
	 * @return the JCoRepository belonging to this destination
	 * @throws JCoException if an error occurs while retrieving repository
	 * @see #getRepositoryUser()
	 */
	JCoRepository getRepository() throws JCoException;

	/**
	 * Returns the associated repository user. This user may differ from the
	 * standard user.
	 * 
	 * @return the user that is used for repository calls
	 */
	String getRepositoryUser();

	/**
	 * Creates a custom destination instance which provides different
	 * connection parameters but uses the same repository as the main
	 * destination.
	 * 
	 * @return a newly created custom destination
	 * @see JCoDestinationManager#getDestination(String)
	 */
	JCoCustomDestination createCustomDestination();

	/**
	 * Confirms the given transaction identifier on the ABAP system.
	 * 
	 * @param tid the transaction identifier
	 * @throws JCoException
	 */
	void confirmTID(String tid) throws JCoException;

	/**
	 * Creates a new transaction identifier.
	 * 
	 * @return transaction identifier assigned to a TRFC
	 * @throws JCoException
	 */
	String createTID() throws JCoException;

	/**
	 * Confirms the given function unit on the ABAP system.
	 * 
	 * @param unitIdentifier the unique key of a function unit
	 * @throws JCoException
	 */
	void confirmFunctionUnit(JCoUnitIdentifier unitIdentifier) throws JCoException;

	/**
	 * Returns the state of the given function unit.
	 * 
	 * @param id the key of the unit
	 * @return state state of the function unit
	 * @throws JCoException
	 */
	JCoFunctionUnitState getFunctionUnitState(JCoUnitIdentifier id) throws JCoException;

	/**
	 * Set statistical monitoring for this destination.
	 * 
	 * @param throughput JCoThroughput
	 * @see JCoThroughput
	 */
	void setThroughput(JCoThroughput throughput);

	/**
	 * Returns an associated JCoThroughput instance for statistical
	 * monitoring.
	 * 
	 * @return an associated JCoThroughtput instance
	 * @see JCoThroughput
	 */
	JCoThroughput getThroughput();

	/**
	 * Removes the statistical monitoring for this destination.
	 * 
	 * @see JCoThroughput
	 */
	void removeThroughput();

	/**
	 * Tests the ABAP connection. Can be used for checking if the
	 * SAP back-end can be reached.
	 * 
	 * @throws JCoException if there is no connection to ABAP server
	 */
	void ping() throws JCoException;

	/**
	 * Returns whether this destination is valid.
	 * 
	 * @return <code>true</code>, if the destination is valid
	 */
	boolean isValid();

	/**
	 * Changes the password for the current user in the current client.
	 * 
	 * @param oldPassword the old password
	 * @param newPassword the new password
	 * @throws JCoException if the password could not be changed
	 */
	void changePassword(String oldPassword, String newPassword) throws JCoException;
	
	/**
	 * Returns a destination monitor data provider for this destination.
	 * 
	 * @return local destination monitor data provider
	 * @throws JCoRuntimeException
	 */
	JCoDestinationMonitor getMonitor() throws JCoRuntimeException;

	/**
	 * Returns a repository destination monitor data provider for the
	 * repository calls of this destination.
	 * 
	 * @return local destination monitor data provider
	 */
	JCoDestinationMonitor getRepositoryDestinationMonitor();

}
