/*
 * Implements the OSGi DataSourceFactory for MaxDB. Each create method makes a new MaxDB data
 * source of the requested kind and fills it from the caller's properties through one shared
 * helper, while createDriver hands back the driver from DriverSapDB.singleton(). No state is kept
 * between calls.
 */
package com.sap.persistence.dbtech.osgi;

import com.sap.dbtech.jdbc.DriverSapDB;
import com.sap.dbtech.jdbcext.ConnectionPoolDataSourceSapDB;
import com.sap.dbtech.jdbcext.DataSourceSapDB;
import com.sap.dbtech.jdbcext.DataSourceSapDBBase;
import com.sap.dbtech.jdbcext.XADataSourceSapDB;

import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.XADataSource;

import org.osgi.service.jdbc.DataSourceFactory;

public class DataSourceFactoryMaxDB implements DataSourceFactory
{

    /**
     * Same value as the driver name the Activator registers with the service.
     */
    public static final String MAXDB_DRIVER_NAME = "MaxDB";

    public DataSourceFactoryMaxDB()
    {

    }

    /*
     * (non-Javadoc)
     * 
     * @see org.osgi.service.jdbc.DataSourceFactory#createDataSource(java.util.Properties)
     */
    public DataSource createDataSource(Properties props) throws SQLException
    {
        // A null argument becomes empty properties so setDSProperties can read it; url, user and
        // password then all come through as null.
        if (props == null)
        {
            props = new Properties();
        }

        DataSourceSapDB ds = new DataSourceSapDB();
        setDSProperties(ds, props);
        return ds;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.osgi.service.jdbc.DataSourceFactory#createConnectionPoolDataSource(java.util
     *      .Properties)
     */
    public ConnectionPoolDataSource createConnectionPoolDataSource(Properties props) throws SQLException
    {
        if (props == null)
        {
            props = new Properties();
        }

        ConnectionPoolDataSourceSapDB ds = new ConnectionPoolDataSourceSapDB();
        setDSProperties(ds, props);
        return ds;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.osgi.service.jdbc.DataSourceFactory#createXADataSource(java.util.Properties)
     */
    public XADataSource createXADataSource(Properties props) throws SQLException
    {
        if (props == null)
        {
            props = new Properties();
        }

        XADataSourceSapDB ds = new XADataSourceSapDB();
        setDSProperties(ds, props);
        return ds;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.osgi.service.jdbc.DataSourceFactory#createDriver(java.util.Properties)
     */
    public Driver createDriver(Properties props) throws SQLException
    {
        // The properties argument is not consulted here.
        Driver driver = DriverSapDB.singleton();
        return driver;
    }

    /**
     * Copies only the url, user and password keys; other keys are ignored, and an absent key
     * passes null to its setter. For example, props holding only url and user leave the password
     * set to null.
     */
    private void setDSProperties(DataSourceSapDBBase ds, Properties prop)
    {
        ds.setUrl(prop.getProperty("url"));
        ds.setUser(prop.getProperty("user"));
        ds.setPassword(prop.getProperty("password"));
    }
}
