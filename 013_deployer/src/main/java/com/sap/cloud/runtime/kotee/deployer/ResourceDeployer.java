/*
 * Turns the resource references declared by each web module of an application into resource
 * definitions on its AppModule. The white- and black-lists are read once, in the constructor, from
 * the ConfigurationProvider. deploy then checks each reference's type against the black-list first
 * and the white-list second, and skips names that findResource already reports. For every
 * reference that passes, it builds a Resource whose properties carry the web module id, a JNDI
 * Reference, the object factory class name and a Name. Any failure is wrapped in an
 * OpenEJBException.
 */
package com.sap.cloud.runtime.kotee.deployer;

import java.util.Collection;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

import org.apache.openejb.OpenEJBException;
import org.apache.openejb.config.AppModule;
import org.apache.openejb.config.WebModule;
import org.apache.openejb.config.sys.Resource;
import org.apache.openejb.jee.ResourceRef;

/**
 * This class is responsible for adding the missing resources for a web application. The available resource information
 * (provided by the web modules) is fetched from the {@link ResourceRef ResourceRefs} of the web application. Only
 * resource types matching the configured white-list and not matching the configured black-list are configured.
 */
final class ResourceDeployer extends AbstractKoteeDeployer {
    private static final Logger logger = Logger.getLogger(ResourceDeployer.class.getName());

    /**
     * Names the resource provider for every generated Resource; DEFAULT_RESOURCE_PROVIDER is used
     * when this property is not set.
     */
    static final String CONFIG_RESOURCE_PROVIDER = "com.sap.cloud.runtime.kotee.deployer.resource_provider";

    static final String DEFAULT_RESOURCE_PROVIDER = "com.sap.cloud.runtime.kotee.deployer:KoteeResourceProvider";

    static final String CONFIG_RESOURCE_DEPLOYER_WHITELIST = "com.sap.cloud.runtime.kotee.deployer.resource_whitelist";

    static final String CONFIG_RESOURCE_DEPLOYER_BLACKLIST = "com.sap.cloud.runtime.kotee.deployer.resource_blacklist";

    /**
     * String.split treats this as a regular expression, which for ";" is just a plain semicolon.
     */
    static final String SEPARATOR = ";";

    /**
     * Entries are type prefixes, not full type names; if this list is empty, isResourceMemberOf
     * never matches and no resource is configured at all.
     */
    private final Collection<String> resourceWhiteList;

    private final Collection<String> resourceBlackList;

    private final ConfigurationProvider configurationProvider;

    /**
     * Both lists are filled here once, so later changes to the underlying configuration are not
     * picked up by this instance.
     */
    public ResourceDeployer(ConfigurationProvider configurationProvider) {
        this.configurationProvider = configurationProvider;
        resourceWhiteList = new HashSet<>();
        resourceBlackList = new HashSet<>();

        initResourceWhiteList();
        initResourceBlackList();
    }

    private void initResourceWhiteList() {
        populateFromConfiguration(resourceWhiteList, CONFIG_RESOURCE_DEPLOYER_WHITELIST, "white-list");
    }

    private void initResourceBlackList() {
        populateFromConfiguration(resourceBlackList, CONFIG_RESOURCE_DEPLOYER_BLACKLIST, "black-list");
    }

    /**
     * A missing property leaves the collection empty. For example, " javax.sql. ; ;javax.jms"
     * yields "javax.sql." and "javax.jms"; blank pieces are dropped, and the HashSet removes
     * duplicates.
     */
    private void populateFromConfiguration(Collection<String> collection, String propertyName, String collectionName) {
        String values = configurationProvider.getConfiguration(propertyName);
        if (null != values) {
            String[] splittedValues = values.split(SEPARATOR);
            for (String value : splittedValues) {
                String trimmedValue = value.trim();
                if (!trimmedValue.isEmpty()) {
                    if (logger.isLoggable(Level.CONFIG)) {
                        logger.log(Level.CONFIG, "Adding value '" + trimmedValue + "' to the " + collectionName);
                    }
                    collection.add(trimmedValue);
                }
            }
        }
    }

    /**
     * Returns the same AppModule it was given, after adding resources to it; resources added for
     * earlier references stay in the module if a later reference fails.
     */
    @Override
    public AppModule deploy(AppModule appModule) throws OpenEJBException {
        try {
            for (WebModule webModule : appModule.getWebModules()) {
                processWebModuleResources(webModule, appModule);
            }

        } catch (Exception ex) {
            throw new OpenEJBException("Failed to perform resource configuration for AppModule '" //
                    + appModule.getModuleId() + "':", ex);
        }

        return appModule;
    }

    /**
     * Callers must expect a NamingException when any reference in the module has no type.
     */
    private void processWebModuleResources(WebModule webModule, AppModule appModule) throws NamingException {
        Collection<ResourceRef> webModuleResourceRefs = webModule.getWebApp().getResourceRef();
        for (ResourceRef resourceRef : webModuleResourceRefs) {
            String resourceType = resourceRef.getType();

            // The mapped name, if present, takes precedence over the resource reference name
            String resourceRefName = normalizeName(resourceRef.getResRefName());
            String resourceMappedName = resourceRef.getMappedName();
            // The Resource id uses the mapped name whenever it is non-null; resourceRefName is
            // still kept for the Reference and the Name below.
            String resourceName = resourceRefName;
            if (resourceMappedName != null) {
                resourceName = normalizeName(resourceMappedName);
            }

            // A null or empty type goes to the else branch and throws, which aborts the whole
            // deploy call.
            if (null != resourceType && !resourceType.isEmpty()) {
                // The black-list is checked before the white-list, so a type that matches a prefix
                // in both lists is skipped.
                if (isResourceMemberOf(resourceBlackList, resourceType)) {
                    if (logger.isLoggable(Level.CONFIG)) {
                        logger.log(Level.CONFIG, "The resource type associated with " //
                                + printContextInformation(resourceRef, appModule, webModule) + "' " //
                                + "is present in the resource type black-list. " //
                                + "Skipping resource configuration.");
                    }
                    // Black-listed - do not configure a resource.
                    continue;
                }

                if (!isResourceMemberOf(resourceWhiteList, resourceType)) {
                    if (logger.isLoggable(Level.CONFIG)) {
                        logger.log(Level.CONFIG, "The resource type associated with " //
                                + printContextInformation(resourceRef, appModule, webModule) + "' " //
                                + "is not present in the resource type white-list. " //
                                + "Skipping resource configuration.");
                    }
                    // not present in the white-list - do not configure a resource.
                    continue;
                }
                
                // The lookup uses the chosen resourceName, so a reference whose name maps to an
                // existing resource gets no second definition.
                Resource existingResource = findResource(appModule, resourceName);
                if (null != existingResource) {
                    if (logger.isLoggable(Level.CONFIG)) {
                        logger.log(Level.CONFIG, "Resource associated with " //
                                + printContextInformation(resourceRef, appModule, webModule) + "' " //
                                + "already exists: " + printResource(existingResource) + " " //
                                + "Skipping configuration.");
                    }
                    // We have not added anything to the appModule - thus just continue.
                    continue;
                }

                Resource resource = new Resource(resourceName);
                resource.setType(resourceType);
                // The provider comes from configuration on every resource, with
                // DEFAULT_RESOURCE_PROVIDER as the fallback.
                resource.setProvider(configurationProvider.getConfiguration(CONFIG_RESOURCE_PROVIDER, //
                        DEFAULT_RESOURCE_PROVIDER));

                // The keys appName, reference, factory and name match the setters of
                // KoteeServiceProvider.
                resource.getProperties().put("appName", getWebModuleId(webModule));

                Reference reference = new Reference(resourceType);
                reference.add(new StringRefAddr("ResourceRefName", resourceRefName));
                // The raw mapped name is stored here, not the normalized one, and it may be null.
                reference.add(new StringRefAddr("mappedName", resourceRef.getMappedName()));

                resource.getProperties().put("reference", reference);
                // The object factory class name can be configured; when it is not, the fixed
                // default class name given here is used.
                resource.getProperties().put("factory", configurationProvider.getConfiguration(
                        "com.sap.cloud.runtime.kotee.deployer.object_factory", //
                        "com.sap.cloud.runtime.kotyo.tomcat.support.DelegatingObjectFactory"));

                // The Name is derived from the reference name even when a mapped name chose the
                // resource id.
                Name name = new CompositeName(getResourceName(resourceRefName));
                resource.getProperties().put("name", name);

                if (logger.isLoggable(Level.CONFIG)) {
                    logger.log(Level.CONFIG, "Created resource definition for resource with " //
                            + printContextInformation(resourceRef, appModule, webModule));
                }

                appModule.getResources().add(resource);
            } else {
                throw new NamingException("The resource type for resource with " //
                        + printContextInformation(resourceRef, appModule, webModule) + " " //
                        + "is null or empty.");
            }
        }
    }

    /**
     * Matches by prefix; for example, the entry "javax.sql" matches "javax.sql.DataSource". An
     * empty collection always gives false.
     */
    private boolean isResourceMemberOf(Collection<String> resources, String resourceType) {
        for (String prefix : resources) {
            if (resourceType.startsWith(prefix)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds text used only in log messages and in the NamingException message.
     */
    private String printContextInformation(ResourceRef resourceRef, AppModule appModule, WebModule webModule) {
        return new StringBuilder().append("ResourceRef '") //
                .append(printResourceRef(resourceRef)).append("' ") //
                .append("in WebApp '").append(webModule.getWebApp().getId()).append("' ") //
                .append("with WebModule '").append(webModule.getModuleId()).append("' ") //
                .append("with AppModule '").append(appModule.getModuleId()).append("'") //
                .toString();
    }
}
