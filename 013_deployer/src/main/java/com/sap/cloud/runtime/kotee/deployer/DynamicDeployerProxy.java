/*
 * Wraps another DynamicDeployer and skips it for app modules whose IDs are listed in
 * configuration. The constructor reads the disable_for_modules setting once and splits it on
 * semicolons into a set of trimmed IDs. deploy then checks each module's ID against that set and
 * either returns the module untouched or hands it to the delegate.
 */
package com.sap.cloud.runtime.kotee.deployer;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.openejb.OpenEJBException;
import org.apache.openejb.config.AppModule;
import org.apache.openejb.config.DynamicDeployer;

final class DynamicDeployerProxy implements DynamicDeployer {
    private static final Logger logger = Logger.getLogger(DynamicDeployerProxy.class.getName());

    private static final String CONFIG_DSABLE_FOR_MODULES = "com.sap.cloud.runtime.kotee.deployer.disable_for_modules";

    /** Separator between the module IDs in the configuration value. */
    private static final String MODULE_ID_SEPARATOR = ";";

    private final Set<String> blacklistedModuleIds;
    private final ConfigurationProvider configurationProvider;
    private final DynamicDeployer delegate;

    public DynamicDeployerProxy(final DynamicDeployer deployer, final ConfigurationProvider configurationProvider) {
        this.delegate = deployer;
        this.configurationProvider = configurationProvider;

        // Filled only here in the constructor, so the set stays fixed for the proxy's lifetime.
        blacklistedModuleIds = new HashSet<>(3);
        initTheModuleIdBlacklist();
    }

    private void initTheModuleIdBlacklist() {
        // A null value leaves the blacklist empty, so every module reaches the delegate.
        final String modulesBlackList = configurationProvider.getConfiguration(CONFIG_DSABLE_FOR_MODULES);
        if (null != modulesBlackList) {
            // Example: "a; ;b" splits into "a", " ", "b". Trimming gives "a", "", "b", and the
            // empty entry is skipped, leaving {a, b}.
            final String[] blacklistedModules = modulesBlackList.split(MODULE_ID_SEPARATOR);
            for (final String module : blacklistedModules) {
                final String moduleId = module.trim();
                if (!moduleId.isEmpty()) {
                    if (logger.isLoggable(Level.CONFIG)) {
                        logger.log(Level.CONFIG, "Adding module '" + moduleId + "' to the deployer blacklist.");
                    }
                    blacklistedModuleIds.add(moduleId);
                }
            }
        }
    }

    /**
     * Checks if the AppModule has been blacklisted via configuration and either deploys it or skips it.
     */
    @Override
    public AppModule deploy(final AppModule appModule) throws OpenEJBException {
        final String moduleId = appModule.getModuleId();
        // This is an exact, case-sensitive match on the whole module ID. A blacklisted module is
        // returned as given, without any of the delegate's changes.
        if (blacklistedModuleIds.contains(moduleId)) {
            if (logger.isLoggable(Level.CONFIG)) {
                logger.log(Level.CONFIG, "Skipping configuration for AppModule '" + moduleId
                        + "' because it was in the blacklist");
            }
            return appModule;
        }

        return delegate.deploy(appModule);
    }
}
