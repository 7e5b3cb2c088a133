/*
 * Chains DynamicDeployer instances into one: deploy passes the AppModule through every deployer in
 * the order addDeployer registered them.
 */
package com.sap.cloud.runtime.kotee.deployer;

import java.util.ArrayList;
import java.util.List;

import org.apache.openejb.OpenEJBException;
import org.apache.openejb.config.AppModule;
import org.apache.openejb.config.DynamicDeployer;

final class DelegatingDeployer implements DynamicDeployer {
    private final List<DynamicDeployer> dynamicDeployers = new ArrayList<>(3);

    public DelegatingDeployer() {
    }

    @Override
    public AppModule deploy(final AppModule appModule) throws OpenEJBException {
        AppModule module = appModule;
        for (final DynamicDeployer dynamicDeployer : dynamicDeployers) {
            // Each deployer receives the module returned by the previous one; with none
            // registered, the input module comes back unchanged.
            module = dynamicDeployer.deploy(module);
        }
        return module;
    }

    public void addDeployer(final DynamicDeployer dynamicDeployer) {
        dynamicDeployers.add(dynamicDeployer);
    }
}
