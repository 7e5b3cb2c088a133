/*
 * Local implementation of the configuration adapter interface; its one method supplies no
 * configuration service, returning null to callers.
 */
package com.sap.core.persistence.osgi.local.config;

import com.sap.core.config.runtime.api.ConfigurationService;
import com.sap.core.persistence.osgi.config.internal.IConfigurationAdapter;

public class LocalConfigurationAdapterImpl implements IConfigurationAdapter {

    @Override
    public ConfigurationService getConfigurationService() {
        return null;
    }

}
