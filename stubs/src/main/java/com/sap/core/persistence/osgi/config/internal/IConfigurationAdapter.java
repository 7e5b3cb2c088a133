// Stand-in for the persistence service's configuration adapter interface.
package com.sap.core.persistence.osgi.config.internal;

import com.sap.core.config.runtime.api.ConfigurationService;

public interface IConfigurationAdapter {

    ConfigurationService getConfigurationService();
}
