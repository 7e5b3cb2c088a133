// Stand-in for the platform's object factory that 013's deployers name for the resources they add:
// it makes the object a Reference describes. A javax.sql.DataSource becomes a data source on an
// in-memory H2 database named after the reference's ResourceRefName, or after the lookup name where
// the reference carries none (013's CTS data sources); other types get null.
package com.sap.cloud.runtime.kotyo.tomcat.support;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;
import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;

public class DelegatingObjectFactory implements ObjectFactory {

    @Override
    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment) {
        Reference reference = (Reference) obj;
        RefAddr refName = reference.get("ResourceRefName");
        if (!DataSource.class.getName().equals(reference.getClassName())) {
            return null;
        }
        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL("jdbc:h2:mem:" + (refName == null ? name : refName.getContent()) + ";DB_CLOSE_DELAY=-1");
        return dataSource;
    }
}
