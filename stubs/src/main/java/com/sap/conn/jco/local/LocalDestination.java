/*
 * Builds a JCo destination from one properties file. Connection settings come from the
 * jco.client.* keys or from the named constants, and pool numbers come from the jco.destination.*
 * keys, giving 0 when a key is absent. In this stub every call that needs an ABAP system throws
 * JCoException, and several getters throw UnsupportedOperationException, unlike JCo, whose
 * destinations log on to the system and report these values.
 */
package com.sap.conn.jco.local;

import com.sap.conn.jco.JCoAttributes;
import com.sap.conn.jco.JCoCustomDestination;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunctionUnitState;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoThroughput;
import com.sap.conn.jco.JCoUnitIdentifier;
import com.sap.conn.jco.monitor.JCoDestinationMonitor;
import com.sap.core.connectivity.api.validation.consts.RfcConstants;

import java.util.Properties;

/**
 * Stand-in for a destination of the JCo runtime (outside code): one RFC destination of the local
 * server, answering from its jco.client.* and jco.destination.* properties. There is no ABAP
 * system behind it.
 */
class LocalDestination implements JCoDestination {

	private static final String CLIENT = "jco.client.";
	private static final String DESTINATION = "jco.destination.";

	private final String name;
	private final Properties properties;
	private volatile JCoThroughput throughput;

	LocalDestination(String name, Properties properties) {
		this.name = name;
		this.properties = properties;
	}

	static JCoException noAbapSystem() {
		return new JCoException(JCoException.JCO_ERROR_NOT_SUPPORTED, "The local JCo runtime has no ABAP system");
	}

	private String client(String key) {
		return properties.getProperty(CLIENT + key);
	}

	private long destination(String key) {
		String value = properties.getProperty(DESTINATION + key);
		return value == null ? 0 : Long.parseLong(value.trim());
	}

	@Override
	public String getDestinationName() {
		return name;
	}

	@Override
	public String getDestinationID() {
		return name;
	}

	@Override
	public char getType() {
		// getType throws here, while JCo's destinations return their type letter.
		throw new UnsupportedOperationException("The local JCo runtime has no destination types");
	}

	@Override
	public String getApplicationServerHost() {
		return properties.getProperty(RfcConstants.JCO_ASHOST);
	}

	@Override
	public String getSAPRouterString() {
		return client("saprouter");
	}

	@Override
	public String getGatewayHost() {
		return client("gwhost");
	}

	@Override
	public String getGatewayService() {
		return client("gwserv");
	}

	@Override
	public String getSystemNumber() {
		return properties.getProperty(RfcConstants.JCO_SYSNR);
	}

	@Override
	public String getLogonGroup() {
		return properties.getProperty(RfcConstants.JCO_GROUP);
	}

	@Override
	public String getMessageServerHost() {
		return properties.getProperty(RfcConstants.JCO_MSHOST);
	}

	@Override
	public String getMessageServerService() {
		return properties.getProperty(RfcConstants.JCO_MSSERV);
	}

	@Override
	public String getR3Name() {
		return properties.getProperty(RfcConstants.JCO_R3NAME);
	}

	@Override
	public String getTPHost() {
		return client("tphost");
	}

	@Override
	public String getTPName() {
		return client("tpname");
	}

	@Override
	public String getSncLibrary() {
		return client("snc_lib");
	}

	@Override
	public String getSncMode() {
		return client("snc_mode");
	}

	@Override
	public String getSncPartnerName() {
		return client("snc_partnername");
	}

	@Override
	public String getSncMyName() {
		return client("snc_myname");
	}

	@Override
	public String getSncQOP() {
		return client("snc_qop");
	}

	@Override
	public String getSncSSO() {
		return client("snc_sso");
	}

	@Override
	public String getAliasUser() {
		return client("aliasuser");
	}

	@Override
	public String getClient() {
		return properties.getProperty(RfcConstants.JCO_CLIENT);
	}

	@Override
	public String getLanguage() {
		return properties.getProperty(RfcConstants.JCO_LANG);
	}

	@Override
	public String getUser() {
		return properties.getProperty(RfcConstants.JCO_USER);
	}

	@Override
	public String getLogonCheck() {
		throw new UnsupportedOperationException("The local JCo runtime has no logon check");
	}

	@Override
	public String getExternalIDData() {
		throw new UnsupportedOperationException("The local JCo runtime has no external SSO ID");
	}

	@Override
	public String getExternalIDType() {
		throw new UnsupportedOperationException("The local JCo runtime has no external SSO ID");
	}

	@Override
	public int getPeakLimit() {
		throw new UnsupportedOperationException("The local JCo runtime has no connection pool");
	}

	@Override
	public int getPoolCapacity() {
		return (int) destination("pool_capacity");
	}

	@Override
	public long getExpirationTime() {
		return destination("expiration_time");
	}

	@Override
	public long getExpirationCheckPeriod() {
		return destination("expiration_period");
	}

	@Override
	public long getMaxGetClientTime() {
		throw new UnsupportedOperationException("The local JCo runtime has no connection pool");
	}

	@Override
	public boolean isPooledConnectionChecked() {
		return false;
	}

	@Override
	public Properties getProperties() {
		Properties copy = new Properties();
		copy.putAll(properties);
		return copy;
	}

	@Override
	public JCoAttributes getAttributes() throws JCoException {
		throw noAbapSystem();
	}

	@Override
	public JCoRepository getRepository() throws JCoException {
		throw noAbapSystem();
	}

	@Override
	public String getRepositoryUser() {
		String user = properties.getProperty(RfcConstants.JCO_REPOSITORY_USER);
		return user != null ? user : getUser();
	}

	@Override
	public JCoCustomDestination createCustomDestination() {
		throw new UnsupportedOperationException("The local JCo runtime has no custom destinations");
	}

	@Override
	public void confirmTID(String tid) throws JCoException {
		throw noAbapSystem();
	}

	@Override
	public String createTID() throws JCoException {
		throw noAbapSystem();
	}

	@Override
	public void confirmFunctionUnit(JCoUnitIdentifier unitIdentifier) throws JCoException {
		throw noAbapSystem();
	}

	@Override
	public JCoFunctionUnitState getFunctionUnitState(JCoUnitIdentifier id) throws JCoException {
		throw noAbapSystem();
	}

	@Override
	public void setThroughput(JCoThroughput throughput) {
		this.throughput = throughput;
	}

	@Override
	public JCoThroughput getThroughput() {
		return throughput;
	}

	@Override
	public void removeThroughput() {
		throughput = null;
	}

	@Override
	public void ping() throws JCoException {
		// ping always fails here, while JCo's ping opens a connection to the system to check it.
		throw noAbapSystem();
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public void changePassword(String oldPassword, String newPassword) throws JCoException {
		throw noAbapSystem();
	}

	@Override
	public JCoDestinationMonitor getMonitor() {
		throw new UnsupportedOperationException("The local JCo runtime has no destination monitors");
	}

	@Override
	public JCoDestinationMonitor getRepositoryDestinationMonitor() {
		throw new UnsupportedOperationException("The local JCo runtime has no destination monitors");
	}
}
