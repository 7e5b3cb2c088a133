package com.sap.cloud.runtime.kotee.deployer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.openejb.OpenEJBException;
import org.apache.openejb.config.AutoConfig;
import org.apache.openejb.config.ConfigurationFactory;
import org.apache.openejb.config.DynamicDeployer;

/**
 * This is an enhanced {@link ConfigurationFactory} which allows to participate in the OpenEJB configuration chain. It
 * inserts the Kotee deployers into the deployer chain right before the {@link AutoConfig} deployer.
 */
public final class EnhancedConfigurationFactory extends ConfigurationFactory {

    private static final Logger logger = Logger.getLogger(EnhancedConfigurationFactory.class.getName());

    private static final String CONFIG_REGISTER_DEFAULT_CTS_DS = //
    "com.sap.cloud.runtime.kotee.deployer.register_default_cts_datasources";

    /**
     * Always force the EnhancedConfigurationFactory to operate in online mode.
     */
    private static final boolean IS_OFFLINE = false;

    public EnhancedConfigurationFactory() throws OpenEJBException {
        // The pre-AutoConfig deployer is handed to the superclass, which places it in its chain;
        // reorderDeployers then moves it in front of the first AutoConfig, so it must run after
        // super has built the chain.
        super(IS_OFFLINE, initPreAutoConfigDeployers());

        reorderDeployers(this);
    }

    /**
     * Builds the chain of dynamic deployers which need access to the default TomEE configurations. The returned
     * deployers will be inserted in the deployers chain before the AutoConfig so that the configurations which they
     * provide will be considered by the standard TomEE AutoConfig.
     * 
     * @see {@link org.apache.openejb.config.AutoConfig}
     * @return - the deployers which need to run before the AutoConfig.
     * @throws OpenEJBException - if the pre-AutoConfig deployers cannot be initialized.
     */
    private static DynamicDeployer initPreAutoConfigDeployers() throws OpenEJBException {
        ConfigurationProvider configurationProvider = loadConfigurationProvider();

        DelegatingDeployer deployer = new DelegatingDeployer();
        deployer.addDeployer(new ResourceDeployer(configurationProvider));
        deployer.addDeployer(new DataSourceDeployer(configurationProvider));

        // Only the literal "true" in any letter case enables the CTS data sources; a missing key
        // yields "false" and any other value disables them.
        if (shouldRegisterDefaultCtsDataSources(configurationProvider)) {
            deployer.addDeployer(new CtsDataSourceDeployer());
        }

        // Wrap the DelegatingDeployer
        return new DynamicDeployerProxy(deployer, configurationProvider);
    }

    /**
     * Loads the configured {@link ConfigurationProvider}. If no alternative class name is set via the system property
     * named after the {@link ConfigurationProvider} class, a default instance of the
     * {@link SystemConfigurationProvider} will be returned. This allows to write custom {@link ConfigurationProvider}
     * implementations.
     * 
     * @return The configuration provider to use.
     * @throws OpenEJBException if the provided provider is invalid or cannot be initialized.
     */
    private static ConfigurationProvider loadConfigurationProvider() throws OpenEJBException {
        try {
            // The system property key is the fully qualified name of the ConfigurationProvider
            // interface itself, not a Kotee configuration key.
            String configurationProviderClassName = System.getProperty(ConfigurationProvider.class.getName());

            ConfigurationProvider configurationProvider;
            if (null == configurationProviderClassName) {
                configurationProvider = new SystemConfigurationProvider();
            } else {
                Class<?> configurationProviderClass = Class.forName(configurationProviderClassName);
                // Checking assignability before instantiating turns a wrong class name into a
                // clear OpenEJBException instead of a ClassCastException.
                if (!ConfigurationProvider.class.isAssignableFrom(configurationProviderClass)) {
                    throw new OpenEJBException("The provided configuration provider '" + configurationProviderClassName //
                            + "' is not an instance of '" + ConfigurationProvider.class + "'");
                }

                // The class needs an accessible no-argument constructor; a missing one surfaces as
                // a ReflectiveOperationException and is wrapped below.
                configurationProvider = (ConfigurationProvider) configurationProviderClass
                        .getDeclaredConstructor().newInstance();
            }

            return configurationProvider;

        } catch (ReflectiveOperationException ex) {
            throw new OpenEJBException(ex);
        }
    }

    /**
     * Inserts the pre-AutoConfig deployer before the first {@link AutoConfig} in the deployer chain of the given
     * {@link ConfigurationFactory}.
     * 
     * @param configurationFactory - the current configuration factory.
     * @throws OpenEJBException - if the deployer chain cannot be reordered.
     */
    private static void reorderDeployers(ConfigurationFactory configurationFactory) throws OpenEJBException {
        try {
            doReorderDeployers(configurationFactory);
        } catch (Exception ex) {
            // Reflection and state errors, including the IllegalStateExceptions thrown while
            // reordering, are all reported as a single OpenEJBException so the constructor fails
            // as a whole.
            throw new OpenEJBException("Failed to configure the deployer chain.", ex);
        }
    }

    private static void doReorderDeployers(ConfigurationFactory configurationFactory) throws ReflectiveOperationException {
        ConfigurationFactory.Chain chain = getDeployerChain(configurationFactory);
        List<DynamicDeployer> deployers = getDynamicDeployers(chain);

        // The guard checks FINER while the message is logged at FINE, so the chain is printed only
        // when FINER is enabled.
        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINE, "Deployer chain before reordering: " + printDeployerChain(deployers));
        }

        boolean reordered = false;
        DynamicDeployer preAutoConfigDeployer = null;
        ListIterator<DynamicDeployer> deployerIterator = deployers.listIterator();
        while (deployerIterator.hasNext()) {
            DynamicDeployer deployer = deployerIterator.next();
            // Both the proxy and the bare delegating deployer count as the pre-AutoConfig
            // deployer, and at most one of them may appear before AutoConfig.
            if (deployer instanceof DynamicDeployerProxy || (deployer instanceof DelegatingDeployer)) {
                // Ensure only one pre-AutoConfig deployer exists
                if (null != preAutoConfigDeployer) {
                    // Code defect
                    throw new IllegalStateException("Unexpected second instance of pre-AutoConfig deployer: "
                            + preAutoConfigDeployer.getClass());
                }

                // We got the pre-AutoConfig deployer, remove it from the old position -> we will re-add it before the
                // AutoConfig deployer
                preAutoConfigDeployer = deployer;
                // Removing through the iterator keeps it valid; removing through the list would
                // cause a ConcurrentModificationException on the next call.
                deployerIterator.remove();
            } else if (deployer instanceof AutoConfig) {
                // We found the AutoConfig (the first appearance of AutoConfig in the chain is intended)
                if (null == preAutoConfigDeployer) {
                    // Code defect
                    throw new IllegalStateException(
                            "The pre-AutoConfig deployer is not present in the deployer chain");
                }
                // Step back one element.
                deployerIterator.previous();
                // After previous(), add() inserts before AutoConfig, so the chain becomes "...
                // pre-AutoConfig, AutoConfig ...". The break stops before any later AutoConfig is
                // visited.
                deployerIterator.add(preAutoConfigDeployer);
                reordered = true;
                break;
            }
        }

        // This also triggers when the pre-AutoConfig deployer sits after the only AutoConfig,
        // because that AutoConfig is met first and throws.
        if (!reordered) {
            throw new IllegalStateException("Failed to reorder the deployer chain -> no AutoConfig deployer was found.");
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINE, "Deployer chain after reordering: " + printDeployerChain(deployers));
        }
    }

    private static ConfigurationFactory.Chain getDeployerChain(ConfigurationFactory configurationFactory) //
            throws ReflectiveOperationException {
        // Read the private deployer chain of the ConfigurationFactory via reflection.
        Field deployerChain = ConfigurationFactory.class.getDeclaredField("deployer");
        // The field is private in ConfigurationFactory, so access has to be forced; a renamed
        // field throws NoSuchFieldException, which is wrapped as an OpenEJBException.
        deployerChain.setAccessible(true);

        Object chainObject = deployerChain.get(configurationFactory);
        if (null == chainObject) {
            // Code defect
            throw new IllegalStateException("The deployer chain has not been initialized yet.");
        }

        if (!ConfigurationFactory.Chain.class.isAssignableFrom(chainObject.getClass())) {
            throw new IllegalStateException("This configuration factory is incompatible with the current TomEE version." //
                    + " Expected: " + Chain.class + " " //
                    + "Actual: " + chainObject.getClass());
        }

        return (ConfigurationFactory.Chain) chainObject;
    }

    private static List<DynamicDeployer> getDynamicDeployers(ConfigurationFactory.Chain chain)
            throws ReflectiveOperationException {
        // Reads the private "chain" list of Chain; the returned list is the live one, so edits
        // change deployment order directly.
        Field chainCollection = ConfigurationFactory.Chain.class.getDeclaredField("chain");
        chainCollection.setAccessible(true);
        Object chainObject = chainCollection.get(chain);
        if (null == chainObject) {
            // Code defect
            throw new IllegalStateException("The deployer chain collection is null!");
        }

        if (!List.class.isAssignableFrom(chainObject.getClass())) {
            throw new IllegalStateException("This configuration factory is incompatible with the current TomEE version." //
                    + " Expected: " + List.class + " " //
                    + "Actual: " + chainObject.getClass());
        }

        // The original list is returned, so that reordering it changes the actual deployer chain
        return (List<DynamicDeployer>) chainObject;
    }

    private static String printDeployerChain(List<DynamicDeployer> deployers) {
        // Starts with room for about 64 characters per deployer so that the class names usually
        // fit without the buffer growing.
        StringBuilder stringBuilder = new StringBuilder(deployers.size() * 64);
        stringBuilder.append("DeployerChain[");
        for (DynamicDeployer deployer : deployers) {
            stringBuilder.append(deployer.getClass());
            stringBuilder.append(";");
        }
        stringBuilder.append("]");

        return stringBuilder.toString();
    }

    private static boolean shouldRegisterDefaultCtsDataSources(ConfigurationProvider configurationProvider) {
        String value = configurationProvider
                .getConfiguration(CONFIG_REGISTER_DEFAULT_CTS_DS, Boolean.FALSE.toString());
        return Boolean.TRUE.toString().equalsIgnoreCase(value);
    }
}
