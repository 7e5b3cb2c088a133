// Stand-in for the Virgo host's OpenEJB service provider "com.sap.tomcat:ProvidedByTomcat": OpenEJB
// builds each resource 025's deployer mirrors by looking up its jndiName in the Catalina naming of
// the web application's context.
package com.sap.tomcat;

import javax.naming.NamingException;

import org.apache.catalina.core.StandardContext;

public class ProvidedByTomcat {

    private String jndiName;

    private StandardContext standardContext;

    public void setJndiName(String jndiName) {
        this.jndiName = jndiName;
    }

    public void setStandardContext(StandardContext standardContext) {
        this.standardContext = standardContext;
    }

    public Object lookup() throws NamingException {
        return standardContext.getNamingContextListener().getEnvContext().lookup(jndiName);
    }
}
