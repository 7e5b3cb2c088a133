package com.sap.persistence.sybase.osgi;

import com.sybase.jdbc4.jdbc.SybConnectionPoolDataSource;
import com.sybase.jdbc4.jdbc.SybDataSource;
import com.sybase.jdbc4.jdbc.SybDriver;
import com.sybase.jdbc4.jdbc.SybProperty;
import com.sybase.jdbc4.jdbc.SybUrlManager;
import com.sybase.jdbc4.jdbc.SybUrlProvider;
import com.sybase.jdbc4.jdbc.SybXADataSource;
import com.sybase.jdbc4.utils.SybVersion;

import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.XADataSource;

import org.osgi.service.jdbc.DataSourceFactory;

/**
 * @see org.osgi.service.jdbc.DataSourceFactory
 */
public class DataSourceFactorySybase implements DataSourceFactory {

	/**
	 * The same version value is passed to the driver, every data source and SybProperty, so
	 * changing it changes all three consistently.
	 */
	private static final int JCONNECT_VERSION = 0;

	public static final String SYBASE_OSGI_JDBC_DRIVER_NAME = SybVersion.PRODUCT_NAME;
	public static final String SYBASE_JDBC_DRIVER_VERSION = SybVersion.PRODUCT_VERSION;
	public static final String SYBASE_OSGI_JDBC_DRIVER_CLASS = SybDriver.class
			.getName();

	/**
	 * @see org.osgi.service.jdbc.DataSourceFactory#createDataSource(java.util.Properties)
	 */
	@Override
	public DataSource createDataSource(Properties props) throws SQLException {

		// A null argument is treated as no properties, so a data source is still returned with
		// only the defaults set.
		if (props == null)
			props = new Properties();

		// create the data source
		SybDataSource ds = new SybDataSource();

		// set the properties
		setDSProperties(ds, props);

		return ds;
	}

	/**
	 * @see org.osgi.service.jdbc.DataSourceFactory#createConnectionPoolDataSource(java.util.Properties)
	 */
	@Override
	public ConnectionPoolDataSource createConnectionPoolDataSource(
			Properties props) throws SQLException {

		if (props == null)
			props = new Properties();

		// create the connection pool data source
		SybConnectionPoolDataSource ds = new SybConnectionPoolDataSource();

		// set the properties
		setDSProperties(ds, props);

		return ds;
	}

	/**
	 * @see org.osgi.service.jdbc.DataSourceFactory#createXADataSource(java.util.Properties)
	 */
	@Override
	public XADataSource createXADataSource(Properties props) throws SQLException {

		if (props == null)
			props = new Properties();

		// create the xa data source
		SybXADataSource ds = new SybXADataSource();

		// set the properties
		setDSProperties(ds, props);

		return ds;
	}

	/**
	 * @see org.osgi.service.jdbc.DataSourceFactory#createDriver(java.util.Properties)
	 */
	@Override
	public Driver createDriver(Properties props) throws SQLException {

		// The given properties are ignored; the driver is created with the
		// fixed jConnect version.
		com.sybase.jdbcx.SybDriver sybDriver = new SybDriver();
		// The cast relies on SybDriver implementing java.sql.Driver.
		sybDriver.setVersion(JCONNECT_VERSION);
		return (Driver) sybDriver;
	}

	/**
	 * Set the properties for the DataSource
	 * 
	 */
	private void setDSProperties(com.sybase.jdbcx.SybDataSource ds, Properties props)
			throws SQLException {

		// Set the server properties
		ds.setVersion(JCONNECT_VERSION);

		// The URL and the servers and databases are retrieved
		String url = props.getProperty(JDBC_URL);
		// Query parameters are parsed before the URL provider is built, because the provider is
		// constructed from them and they are also applied as connection properties.
		Properties connectionProps = parseConnectionProperties(url);

		// Without a URL no address list or database name is set; user, password and timeout are
		// still applied.
		SybUrlProvider urlProvider = url == null ? null : getURLProvider(url, connectionProps);

		if (urlProvider != null) {
			
			ds.setAddressList(getAddressList(urlProvider));
			ds.setDatabaseName(urlProvider.getDatabaseName());

		}

		// Set user and password
		ds.setUser(props.getProperty(JDBC_USER));
		// A missing user or password passes null to the data source.
		ds.setPassword(props.getProperty(JDBC_PASSWORD));

		// Set additional connection properties
		ds.setConnectionProperties(connectionProps);

		// Could set the loginTimeout
		ds.setLoginTimeout(30);

	}

	/**
	 * Set the SybUrlProvider object
	 * 
	 * This code uses a Properties object to instantiate the SybProperty
	 * and then uses SybProperty to instantiate the SybUrlManager
	 * 
	 */
	private SybUrlProvider getURLProvider(String url, Properties props)
			throws SQLException {

		// SybProperty and SybUrlManager both receive the parsed query properties, so URL options
		// take effect in URL parsing.
		SybProperty sybProps = new SybProperty(props, JCONNECT_VERSION);

		SybUrlManager urlManager = new SybUrlManager(url, props, sybProps);

		SybUrlProvider urlProvider = urlManager.getUrlProvider();

		return urlProvider;
	}

	/**
	 * Joins host:port entries with commas, e.g. [h1:5000, h2:5001] gives "h1:5000,h2:5001"; an
	 * empty or null list gives "".
	 */
	private String getAddressList(SybUrlProvider urlProvider) {

		StringBuilder addressList = new StringBuilder();

		Vector<String> hostPortList = urlProvider.getHostPortList();

		if (hostPortList != null && hostPortList.size() > 0) {
			
			addressList.append(hostPortList.elementAt(0));
			
			for (int i = 1; i < hostPortList.size(); i++) {
				
				addressList.append(",").append(hostPortList.elementAt(i));
			}
		}
		
		return addressList.toString();
	}

	
	
	private Properties parseConnectionProperties(String url)
			throws SQLException {

		Properties connectionProps = new Properties();

		if (url == null)
			return connectionProps;

		// parse the query part of the URL into connection properties
		int i = url.indexOf('?');

		// Everything after the first '?' is the query; "a=1&b=2" yields a=1 and b=2.
		if (i >= 0) {
			// set the properties
			String queryParameters = url.substring(i + 1);
			String[] params = queryParameters.split("&");
			for (String param : params) {

				// A parameter without '=' or with an empty value is dropped; for "k=x=y" only "x"
				// is kept, as tokens past the second are ignored.
				String[] tokens = param.split("=");
				if (tokens.length > 1) {
					String parameterName = tokens[0];
					String parameterValue = tokens[1];
					// A repeated name keeps the last value.
					connectionProps.put(parameterName, parameterValue);
				}
			}
		}

		return connectionProps;
	}
}
