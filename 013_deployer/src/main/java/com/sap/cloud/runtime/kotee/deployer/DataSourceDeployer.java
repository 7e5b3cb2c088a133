package com.sap.cloud.runtime.kotee.deployer;

import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.sql.DataSource;

import org.apache.openejb.OpenEJBException;
import org.apache.openejb.config.AppModule;
import org.apache.openejb.config.PersistenceModule;
import org.apache.openejb.config.WebModule;
import org.apache.openejb.config.sys.Resource;
import org.apache.openejb.jee.ResourceRef;
import org.apache.openejb.jee.WebApp;
import org.apache.openejb.jee.jpa.unit.Persistence;
import org.apache.openejb.jee.jpa.unit.PersistenceUnit;

/**
 * Configures {@link DataSource}s from the {@link WebApp} deployment descriptor.
 */
final class DataSourceDeployer extends AbstractKoteeDeployer {
    private static final Logger logger = Logger.getLogger(DataSourceDeployer.class.getName());

    static final String CONFIG_REGISTER_DEFAULT_DS = "com.sap.cloud.runtime.kotee.deployer.register_default_datasources";

    /**
     * Configuration for the name of the DS provider.
     * <p>
     * This is the 'provider' value for a {@link Resource} definition.
     * </p>
     */
    static final String CONFIG_DATA_SOURCE_PROVIDER = "com.sap.cloud.runtime.kotee.deployer.data_source_provider";

    /** The default jdbc data source provider from Kotee. */
    static final String DEFAULT_DATASOURCE_PROVIDER = "com.sap.cloud.runtime.kotee.deployer:KoteeDataSourceProvider";

    static final String JDBC_DEFAULT_UNMANAGED_DATA_SOURCE = "jdbc/defaultUnmanagedDataSource";
    static final String JDBC_DEFAULT_MANAGED_DATA_SOURCE = "jdbc/defaultManagedDataSource";

    /** Property used to differentiate resources defined by the user from those created by this deployer. */
    static final String PROPERTY_CREATED_BY = "created-by";

    static final String PROPERTY_JTA_MANAGED = "JtaManaged";

    static final String PROPERTY_TRANSACTION_TYPE = "transactionType";

    static final String TRANSACTION_TYPE_NON_TRANSACTIONAL = "non-transactional";

    static final String TYPE_DATASOURCE_SHORT = "DataSource";

    static final String TYPE_DATASOURCE_FULL = "javax.sql.DataSource";

    private final ConfigurationProvider configurationProvider;

    public DataSourceDeployer(final ConfigurationProvider configurationProvider) {
        this.configurationProvider = configurationProvider;
    }

    /**
     * Finds all of the {@link DataSource} definitions and configures the related OpenEJB resources.
     */
    @Override
    public AppModule deploy(final AppModule appModule) throws OpenEJBException {
        try {
            // Web module resource refs run first, so a ref named like a default data source claims
            // that id before the defaults are registered.
            processDataSourceReferences(appModule);
            // Defaults must exist before the persistence units are processed, so a unit naming a
            // default finds it and only updates it.
            if (shouldRegisterDefaultDataSources()) {
                createDefaultDataSources(appModule);
            }
            // Persistence units run last; a resource already created above is updated here rather
            // than created twice.
            processPersistenceModules(appModule);
            return appModule;
        } catch (final Exception ex) {
            final String moduleId = appModule.getModuleId();
            throw new OpenEJBException("Failed to perform DataSource configuration for AppModule '" + moduleId + "':",
                    ex);
        }
    }

    /**
     * A null web module list is tolerated here, but createDefaultDataSources calls isEmpty() on
     * the same list without a null check.
     */
    private void processDataSourceReferences(final AppModule appModule) throws InvalidNameException {
        final Collection<WebModule> webModules = appModule.getWebModules();
        if (null != webModules) {
            for (final WebModule webModule : webModules) {
                final WebApp webApp = webModule.getWebApp();
                final Collection<ResourceRef> resourceRefs = webApp.getResourceRef();
                for (final ResourceRef resourceRef : resourceRefs) {
                    processResourceRef(appModule, webModule, resourceRef);
                }
            }
        }
    }

    private void processResourceRef(final AppModule appModule, final WebModule webModule,
            final ResourceRef resourceRef) throws InvalidNameException {
        final String resType = resourceRef.getResType();
        // Only refs typed as "DataSource" or "javax.sql.DataSource" are handled; any other
        // resource type is ignored.
        if (TYPE_DATASOURCE_FULL.equals(resType) || TYPE_DATASOURCE_SHORT.equals(resType)) {
            final String resourceRefName = normalizeName(resourceRef.getResRefName());
            final String mappedName = resourceRef.getMappedName();
            // A mapped name, when present, replaces the ref name as the resource id; both are
            // normalized the same way.
            String name = resourceRefName;
            if (mappedName != null) {
                name = normalizeName(mappedName);
            }
            // An existing resource with the same id is left untouched, so a user-defined resource
            // always wins over one built here.
            if (!resourceExists(appModule, name)) {
                // The data source type is null, so no JtaManaged or transactionType property is
                // set for resource refs.
                createDataSourceForWebModule(appModule, webModule, CreationStrategy.EAGER, null, name);
            } else {
                if (logger.isLoggable(Level.CONFIG)) {
                    logger.log(Level.CONFIG,
                            new StringBuilder().append("Resource with ID='").append(name).append("' already exists ")
                                    .append("in AppModule '").append(appModule.getModuleId()).append("' ")
                                    .append("\nResource definition: ").append(printResource(findResource(appModule, name)))
                                    .append("\nResourceRef: [").append(resourceRef).append("]").toString());
                }
            }
        }
    }

    /**
     * Creates the default data sources to be used throughout the application.
     */
    private void createDefaultDataSources(final AppModule appModule) throws InvalidNameException {
        final List<WebModule> webModules = appModule.getWebModules();
        if (webModules.isEmpty()) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING,
                        new StringBuilder().append("Skipping default data source configuration for AppModule '")
                                .append(appModule.getModuleId()).append("' ").append("with path '")
                                .append(appModule.getModuleUri()).append("' ")
                                .append("because it does not have any web modules!").toString());
            }
            return;
        }

        // Only the first web module gets the defaults; the rest are reported but not configured.
        if (webModules.size() > 1) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, new StringBuilder().append("The app module '").append(appModule.getModuleId())
                        .append("' ").append("contains more than one web module. ").toString());
            }
        }

        final WebModule webModule = webModules.get(0);

        if (logger.isLoggable(Level.CONFIG)) {
            logger.log(Level.CONFIG,
                    new StringBuilder().append("Registering default data sources to web module '")
                            .append(webModule.getModuleId()).append("' ").append("with path '")
                            .append(webModule.getModuleUri()).append("'").toString());
        }

        // The managed default is lazy and JTA; an existing resource with this id is kept as is.
        if (resourceExists(appModule, JDBC_DEFAULT_MANAGED_DATA_SOURCE)) {
            if (logger.isLoggable(Level.CONFIG)) {
                logger.log(Level.CONFIG, "Resource with id '" + JDBC_DEFAULT_MANAGED_DATA_SOURCE + "' already exists.");
            }
        } else {
            createDataSourceForWebModule(appModule, webModule, CreationStrategy.LAZY, DataSourceType.JTA,
                    JDBC_DEFAULT_MANAGED_DATA_SOURCE);
        }

        if (resourceExists(appModule, JDBC_DEFAULT_UNMANAGED_DATA_SOURCE)) {
            if (logger.isLoggable(Level.CONFIG)) {
                logger.log(Level.CONFIG,
                        "Resource with id '" + JDBC_DEFAULT_UNMANAGED_DATA_SOURCE + "' already exists.");
            }
        } else {
            // The unmanaged default is lazy and non-JTA, so it also carries
            // transactionType=non-transactional.
            createDataSourceForWebModule(appModule, webModule, CreationStrategy.LAZY, DataSourceType.NON_JTA,
                    JDBC_DEFAULT_UNMANAGED_DATA_SOURCE);
        }
    }

    /**
     * Unset means enabled; any value other than "true", ignoring case, disables the defaults.
     */
    private boolean shouldRegisterDefaultDataSources() {
        final String value = configurationProvider.getConfiguration(CONFIG_REGISTER_DEFAULT_DS,
                Boolean.TRUE.toString());
        return Boolean.TRUE.toString().equalsIgnoreCase(value);
    }

    /**
     * Creates DataSources for the persistence modules.
     */
    private void processPersistenceModules(final AppModule appModule) throws InvalidNameException {
        final List<PersistenceModule> persistenceModules = appModule.getPersistenceModules();
        for (final PersistenceModule persistenceModule : persistenceModules) {
            processPersistenceModule(appModule, persistenceModule);
        }
    }

    /**
     * Scans the list of PersistenceUnits and creates the DataSource references if not already configured.
     */
    private void processPersistenceModule(final AppModule appModule, final PersistenceModule persistenceModule)
            throws InvalidNameException {
        final Persistence persistence = persistenceModule.getPersistence();
        final List<PersistenceUnit> persistenceUnits = persistence.getPersistenceUnit();
        for (final PersistenceUnit persistenceUnit : persistenceUnits) {
            processPersistenceUnit(appModule, persistenceModule, persistenceUnit);
        }
    }

    /**
     * Will configure the data source definitions for the persistence unit, in case they're missing.
     */
    private void processPersistenceUnit(final AppModule appModule, final PersistenceModule persistenceModule,
            final PersistenceUnit persistenceUnit) throws InvalidNameException {

        // handle the JTA data source
        final String jtaDataSource = persistenceUnit.getJtaDataSource();
        if (null != jtaDataSource) {
            handleDataSourceFromPersistenceUnit(appModule, persistenceModule, DataSourceType.JTA, jtaDataSource);
        }

        // handle the non-JTA data source
        final String nonJtaDataSource = persistenceUnit.getNonJtaDataSource();
        if (null != nonJtaDataSource) {
            handleDataSourceFromPersistenceUnit(appModule, persistenceModule, DataSourceType.NON_JTA, nonJtaDataSource);
        }
    }

    /**
     * Used to create the corresponding DataSource definition if it does not exist in the main app module, or add
     * necessary configuration fragments if it does.
     * 
     * @param dataSourceId
     *            The id of the data source resource in the persistence.xml file
     */
    private void handleDataSourceFromPersistenceUnit(final AppModule appModule,
            final PersistenceModule persistenceModule, final DataSourceType type, final String dataSourceId)
            throws InvalidNameException {

        final String resourceId = normalizeName(dataSourceId);
        // Ids under the OpenEJB global namespaces refer to container-level resources and are never
        // created or changed here.
        if (isGlobal(resourceId)) {
            if (logger.isLoggable(Level.CONFIG)) {
                logger.log(Level.CONFIG,
                        new StringBuilder().append("Skipping configuration for global ").append(type)
                                .append(" data source ").append("with id '").append(resourceId).append("' ")
                                .append("in persistence module '").append(persistenceModule.getModuleId()).append("' ")
                                .append("in app module '").append(appModule.getModuleId()).append("'").toString());
            }
            return;
        }

        final Resource resource = findResource(appModule, resourceId);
        if (null == resource) {
            // if the data source resource does not exists in the main app module,
            // create it - the WebModule will be resolved from the module paths
            createDataSourceForPersistenceUnit(appModule, persistenceModule, type, resourceId);
        } else {
            // if it already exists as a resource in the descriptor, then override
            // the configuration with the details from the persistence.xml, however
            // skip this step if it's a resource which was not created by this class.
            updateDataSourceDefinition(resource, type);
        }
    }

    /**
     * Determines whether the resource name is global and in such, will not be considered for configuration.
     */
    private boolean isGlobal(final String dataSourceName) {
        // Checked against the normalized name; for example "openejb:Resource/x" or
        // "java:openejb/Resource/x" counts as global, while "jdbc/x" does not.
        final String PREFIX = "openejb:";
        final String OPENEJB_RESOURCE_JNDI_PREFIX = "openejb/Resource";
        final String JAVA_OPENEJB_RESOURCE_JNDI_PREFIX = "java:openejb/Resource/";

        if (dataSourceName.startsWith(PREFIX)) {
            return true;
        }

        if (dataSourceName.startsWith(OPENEJB_RESOURCE_JNDI_PREFIX)) {
            return true;
        }

        if (dataSourceName.startsWith(JAVA_OPENEJB_RESOURCE_JNDI_PREFIX)) {
            return true;
        }

        return false;
    }

    private void createDataSourceForPersistenceUnit(final AppModule appModule,
            final PersistenceModule persistenceModule, final DataSourceType type, final String dataSourceId)
            throws InvalidNameException {

        // A null web module is allowed; the resource is then created without an appName property.
        final WebModule webModule = findCorrespondingWebModule(appModule, persistenceModule);
        if (logger.isLoggable(Level.CONFIG)) {
            logger.log(Level.CONFIG,
                    new StringBuilder().append("Creating ").append(type).append(" data source ").append("with name ")
                            .append(dataSourceId).append(" for web module ")
                            .append(webModule != null ? webModule.getModuleId() : null).toString());
        }
        createDataSourceForWebModule(appModule, webModule, CreationStrategy.EAGER, type, dataSourceId);
    }

    /**
     * Used to determine the corresponding web module for a persistence module.
     * 
     * @param appModule
     *            The app module being deployed.
     * @return The WebModule from within the application which is closest to the PersistenceModule. <code>null</code> may
     *         be returned if the persistence module does not reside inside any of the WebModules, the collection
     *         of web modules is empty, or there has been no match.
     */
    private WebModule findCorrespondingWebModule(final AppModule appModule, final PersistenceModule persistenceModule) {
        // The match is a plain prefix test on normalized URI paths, so a web module at "/app" also
        // matches a persistence module at "/app2/..."; the first match in list order wins.
        final String persistenceModulePath = persistenceModule.getModuleUri().normalize().getPath();
        if (null == persistenceModulePath) {
            return null;
        }

        final List<WebModule> webModules = appModule.getWebModules();
        for (final WebModule webModule : webModules) {
            final String webModulePath = webModule.getModuleUri().normalize().getPath();
            if (null != webModulePath && persistenceModulePath.startsWith(webModulePath)) {
                return webModule;
            }
        }
        return null;
    }

    /**
     * Updates the data source definition by adding some missing properties from the persistence.xml definition.
     */
    private void updateDataSourceDefinition(final Resource resource, final DataSourceType dataSourceType) {
        final Properties properties = resource.getProperties();

        // if the data source was not created by this deployer, it's configured
        // elsewhere and there's no point to try and update it
        if (!DataSourceDeployer.class.getName().equals(properties.getProperty(PROPERTY_CREATED_BY))) {
            if (logger.isLoggable(Level.CONFIG)) {
                logger.log(Level.CONFIG,
                        new StringBuilder().append("The resource for data source '").append(resource.getId())
                                .append("' ").append("was not created by the ")
                                .append(DataSourceDeployer.class.getName()).append(" ")
                                .append("hence will not update the resource definition with properties from ")
                                .append("the persistence unit definition.").toString());
            }
            return;
        }

        // check the type of the resource definition
        if (!DataSource.class.getName().equals(resource.getType())) {
            if (logger.isLoggable(Level.CONFIG)) {
                logger.log(Level.CONFIG, "Cannot update resource definition for " + printResource(resource)
                        + " because it's not a " + DataSource.class.getName());
            }
            return;
        }

        final String isJta = properties.getProperty(PROPERTY_JTA_MANAGED);
        // An explicit JtaManaged setting is never overwritten; a conflict with the persistence
        // unit's type fails the whole deployment.
        if (null != isJta) {
            // if it's configured to not be JTA managed, but the persistence.xml
            // DS is JTA DS, throw an exception
            if (DataSourceType.JTA.equals(dataSourceType) && Boolean.FALSE.toString().equalsIgnoreCase(isJta)) {
                throw new IllegalStateException(
                        new StringBuilder().append("DataSource with name '").append(resource.getId()).append("' ")
                                .append("is already configured to be NON-JTA DS.").toString());
            }

            // if it's configured to be JTA managed, but the persistence.xml
            // DS is non-JTA DS, throw an exception
            if (DataSourceType.NON_JTA.equals(dataSourceType) && Boolean.TRUE.toString().equalsIgnoreCase(isJta)) {
                throw new IllegalStateException(
                        new StringBuilder().append("DataSource with name '").append(resource.getId()).append("' ")
                                .append("is already configured to be JTA DS.").toString());
            }
        }
        // override the configuration if missing
        else {
            // Only when JtaManaged is unset is the type taken from the persistence unit.
            configureDataSourceType(properties, dataSourceType);

            // update the existing ResourceRef
            final Reference reference = buildReferenceFromProperties(properties);
            addProperty(reference, "ResourceRefName", resource.getId());
            properties.put("reference", reference);
        }
    }

    private boolean resourceExists(final AppModule appModule, final String resourceId) {
        return null != findResource(appModule, resourceId);
    }

    /**
     * Creates a data source resource and attaches it to the web module.
     * 
     * @param resourceId
     *            The id of the Resource to be created
     */
    private void createDataSourceForWebModule(final AppModule appModule, final WebModule webModule,
            final CreationStrategy creationStrategy, final DataSourceType dataSourceType, final String resourceId)
            throws InvalidNameException {

        final Properties properties = new Properties();
        configureCreationStrategy(properties, creationStrategy);
        configureDataSourceType(properties, dataSourceType);
        if (null != webModule) {
            final String webModuleId = getWebModuleId(webModule);
            properties.put("appName", webModuleId);
        }
        createDataSource(appModule, properties, resourceId);
    }

    private void configureCreationStrategy(final Properties properties, final CreationStrategy creationStrategy) {
        // EAGER writes LAZY=false, LAZY writes LAZY=true; a null strategy throws.
        if (CreationStrategy.EAGER.equals(creationStrategy)) {
            properties.setProperty("LAZY", Boolean.FALSE.toString());
        } else if (CreationStrategy.LAZY.equals(creationStrategy)) {
            properties.setProperty("LAZY", Boolean.TRUE.toString());
        } else {
            throw new IllegalArgumentException("Unexpected creation strategy: " + creationStrategy);
        }
    }

    /**
     * A null type is a valid "unspecified" and leaves the properties untouched.
     */
    private void configureDataSourceType(final Properties properties, final DataSourceType dataSourceType) {
        final boolean isJtaManaged;
        if (DataSourceType.JTA.equals(dataSourceType)) {
            isJtaManaged = true;
        } else if (DataSourceType.NON_JTA.equals(dataSourceType)) {
            isJtaManaged = false;
        } else {
            if (null == dataSourceType) {
                // don't do anything - the dataSourceType is not defined
                return;
            } else {
                throw new IllegalArgumentException("Unexpected DataSource type: " + dataSourceType);
            }
        }

        final Object oldValue = properties.setProperty(PROPERTY_JTA_MANAGED, Boolean.toString(isJtaManaged));
        if (null != oldValue && logger.isLoggable(Level.CONFIG)) {
            logger.log(Level.CONFIG,
                    new StringBuilder().append("Overriding value for property '").append(PROPERTY_JTA_MANAGED)
                            .append("' \tOld value: '").append(oldValue).append("' ").append("\tNew value: ")
                            .append(isJtaManaged).toString());
        }

        // for non-transactional data source, also add the transaction type
        if (isJtaManaged) {
            // Switching an existing entry to JTA drops any stale transactionType left from a
            // non-JTA setting.
            properties.remove(PROPERTY_TRANSACTION_TYPE);
        } else {
            properties.setProperty(PROPERTY_TRANSACTION_TYPE, TRANSACTION_TYPE_NON_TRANSACTIONAL);
        }
    }

    private void createDataSource(final AppModule appModule, final Properties config, final String resourceId)
            throws InvalidNameException {
        final Resource resource = new Resource(resourceId);
        resource.setType(DataSource.class.getName());
        // Provider comes from configuration, falling back to the built-in data source provider.
        resource.setProvider(configurationProvider.getConfiguration(CONFIG_DATA_SOURCE_PROVIDER,
                DEFAULT_DATASOURCE_PROVIDER));

        final Properties properties = resource.getProperties();
        // first, include configuration properties
        properties.putAll(config);

        // now, include properties specific for all resources
        if (null == properties.getProperty("appName") && logger.isLoggable(Level.WARNING)) {
            logger.log(Level.WARNING, "The property 'appName' is not present for "
                    + printResource(resource));
        }

        // configure the object factory used to create the data source
        properties.setProperty("factory", configurationProvider.getConfiguration("com.sap.cloud.runtime.kotee.deployer.object_factory", "com.sap.cloud.runtime.kotyo.tomcat.support.DelegatingObjectFactory"));

        // enable distinguishing user-defined resources and such
        // created by this deployer when updating resources
        properties.setProperty(PROPERTY_CREATED_BY, DataSourceDeployer.class.getName());

        // force name to be a composite name
        final Name name = new CompositeName(getResourceName(resourceId));
        properties.put("name", name);

        // The reference is built only after all config is merged, so it carries the final
        // JtaManaged and transactionType.
        final Reference reference = buildReferenceFromProperties(properties);
        addProperty(reference, "ResourceRefName", resourceId);
        properties.put("reference", reference);

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Adding javax.sql.DataSource resource definition '" + resourceId + "' to module '"
                    + appModule.getModuleId() + "' with configuration '" + config + "'");
        }
        appModule.getResources().add(resource);
    }

    /**
     * Only JtaManaged and transactionType are copied; the caller adds ResourceRefName separately.
     */
    private Reference buildReferenceFromProperties(final Properties properties) {
        final Reference reference = new Reference(DataSource.class.getName());
        if (properties.containsKey(PROPERTY_JTA_MANAGED)) {
            addProperty(reference, PROPERTY_JTA_MANAGED, properties.getProperty(PROPERTY_JTA_MANAGED));
        }
        if (properties.containsKey(PROPERTY_TRANSACTION_TYPE)) {
            addProperty(reference, PROPERTY_TRANSACTION_TYPE, properties.getProperty(PROPERTY_TRANSACTION_TYPE));
        }
        return reference;
    }

    private void addProperty(final Reference reference, final String key, final String value) {
        final RefAddr property = new StringRefAddr(key, value);
        reference.add(property);
    }
}
