// Stand-in for the Virgo host's object factory that 025's deployer names for the Catalina resources it
// adds; it makes the same objects as the one 013 names.
package com.sap.core.services.accessor.tomcat.support;

public class DelegatingObjectFactory extends com.sap.cloud.runtime.kotyo.tomcat.support.DelegatingObjectFactory {
}
