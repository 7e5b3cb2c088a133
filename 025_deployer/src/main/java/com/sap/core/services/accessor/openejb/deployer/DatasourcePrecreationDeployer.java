/*
 * Registers the data sources and JMS connection factories an application needs before they are
 * injected. Each one is added twice: to the Catalina naming resources of the held StandardContext,
 * and to the OpenEJB AppModule as a Resource whose id is "<moduleId>/<name>". deploy first handles
 * data sources named by persistence units, then resource refs of each web module that Catalina
 * naming lacks, then two default data sources. setStandardContext must be called before deploy,
 * because every lookup and registration goes through that field. A system property can switch the
 * whole step off.
 */
package com.sap.core.services.accessor.openejb.deployer;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.catalina.core.StandardContext;
import org.apache.catalina.deploy.ContextResource;
import org.apache.catalina.deploy.NamingResources;
import org.apache.openejb.OpenEJBException;
import org.apache.openejb.config.AppModule;
import org.apache.openejb.config.PersistenceModule;
import org.apache.openejb.config.WebModule;
import org.apache.openejb.config.sys.Resource;
import org.apache.openejb.jee.ResourceRef;
import org.apache.openejb.jee.WebApp;
import org.apache.openejb.jee.jpa.unit.Persistence;
import org.apache.openejb.jee.jpa.unit.PersistenceUnit;
import org.eclipse.virgo.web.enterprise.openejb.deployer.DynamicDeployerWithStandardContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * The purpose of this deployer is to ensure that all data sources required by the application are pre-created prior to being injected.
 */
public class DatasourcePrecreationDeployer implements DynamicDeployerWithStandardContext {

    /**
     * Default names checked and created at the end of every deploy that is not opted out.
     */
    private static final String JDBC_DEFAULT_UNMANAGED_DATA_SOURCE = "jdbc/defaultUnmanagedDataSource";
    private static final String JDBC_DEFAULT_MANAGED_DATA_SOURCE = "jdbc/defaultManagedDataSource";
    /**
     * System property read by isSAPPersistenceEnabled; only an absent value or exactly "true"
     * keeps the deployer active.
     */
    private static final String REGISTER_DEFAULT_DATASOURCES_PROP = "register.default.datasources";
    private static final String NON_TRANSACTIONAL_TYPE = "non-transactional";
    private static final String TRANSACTION_TYPE_PROP = "transactionType";
    private static final String DATA_SOURCE_TYPE_PROP = "javax.sql.DataSource";
    private static final String JMS_CONNECTION_FACTORY_TYPE_PROP = "javax.jms.ConnectionFactory";
    private static final String MAPPED_NAME_PROP = "mappedName";
    private static final String STANDARD_CONTEXT_PROPERTY = "standardContext";
    /**
     * Object factory class set on each created ContextResource, unless that resource already
     * carries a factory property.
     */
    static final String FACTORY_CLASS_NAME = "com.sap.core.services.accessor.tomcat.support.DelegatingObjectFactory"; 
    static final String FACTORY_PROPERTY = "factory";
    static final String RESOURCE_REF_NAME = "ResourceRefName";
    static final String PROVIDER_PROPERTY = "provider";
    /**
     * Provider passed to every Resource built in createResource.
     */
    final static String TOMCAT_PROVIDER_NAME = "com.sap.tomcat:ProvidedByTomcat";
    private static final Logger LOGGER = LoggerFactory.getLogger(DatasourcePrecreationDeployer.class);
    /**
     * Declared as Object but used only as a Properties key through put and get, so the key is
     * still this string.
     */
    private static final Object JTA_MANAGED_PROP = "JtaManaged";
    
	/**
	 * Stays null until setStandardContext runs; deploy then throws NullPointerException as soon as
	 * it registers or looks up any resource.
	 */
	private StandardContext standardContext = null;

	@Override
	public AppModule deploy(AppModule appModule) throws OpenEJBException {
	    // if user had opted out for sap persistence, no need to create any of the required data sources
	    if (!isSAPPersistenceEnabled()) {
	        // Returns the module untouched, so neither Catalina naming nor the module's resources
	        // gain anything.
	        return appModule;
	    }
	       
	    // Persistence units go first, so a ref such as "java:comp/env/jdbc/ds" that normalizes to
	    // a unit's "jdbc/ds" is already in Catalina naming and is skipped below.
	    processDatasourcesInPersistenceUnits(appModule);
		Collection<WebModule> webModules = appModule.getWebModules();
		for (WebModule webModule : webModules) {
			WebApp webApp = webModule.getWebApp();
			Map<String, ResourceRef> resourceRefMap = webApp.getResourceRefMap();
			Collection<ResourceRef> resourceRefCollection = resourceRefMap.values();
			// The resType is compared exactly; refs of any other type, or with no type, are
			// ignored.
			for (ResourceRef resourceRef : resourceRefCollection) {
				// process data source and JMS connection factory resource refs only
				if (DATA_SOURCE_TYPE_PROP.equals(resourceRef.getResType()) || JMS_CONNECTION_FACTORY_TYPE_PROP.equals(resourceRef.getResType())) {
				    // the data source does not exist in the catalina naming so we create it here
				    if (!isPresentInTomcatNaming(resourceRef)) {
				        // Built from the ref's own fields, with the "java:" and "comp/env/"
				        // prefixes removed from the name.
				        ContextResource contextResource = createContextResource(resourceRef);
                        standardContext.getNamingResources().addResource(contextResource);
                        
                        // Add similar resource information to appModule
                        Resource res = createResource(contextResource, appModule.getModuleId());
                        // Unlike the persistence and default paths, this add is not guarded by
                        // existsResource; only the Catalina naming check above prevents
                        // duplicates.
                        appModule.getResources().add(res);
				    } else {
				        // the data source already exists in the catalina naming so we simply ignore it
	                    if (LOGGER.isDebugEnabled()) {
	                        LOGGER.debug(new StringBuilder("ResourceRef [").append(resourceRef).append("] will not be transferred to Catalina naming since a ResourceRef for such a resource is already present there.").toString());
	                    }    				        
				    }
				}
			}
		}
		
	    // Create default data sources
	    createDefaultDatasources(appModule);
		
		return appModule;
	}

	/**
	 * Rewrites each unit's JTA and non-JTA data source names to module-scoped ids, and creates a
	 * data source for each id the module does not yet hold.
	 */
	private void processDatasourcesInPersistenceUnits(AppModule appModule) {
        List<PersistenceModule> persistenceModules = appModule.getPersistenceModules();
	    for (PersistenceModule persistenceModule : persistenceModules) {
	        Persistence persistence = persistenceModule.getPersistence();
	        List<PersistenceUnit> persistenceUnits = persistence.getPersistenceUnit();
	        for (PersistenceUnit persistenceUnit : persistenceUnits) {
	            String jtaDataSource = persistenceUnit.getJtaDataSource();
	            if (jtaDataSource != null) {
	                // prefix data source ids with the application id
	                persistenceUnit.setJtaDataSource(new StringBuilder().append(appModule.getModuleId()).append("/").append(jtaDataSource).toString());
	                // The check uses the prefixed id, while createDatasource gets the bare name
	                // because createResource adds the prefix itself. Example: module "shop" with
	                // JTA source "jdbc/ds" gives the unit "shop/jdbc/ds", a Resource with that id,
	                // and Catalina name "jdbc/ds". Units sharing a name yield one resource.
	                if (!existsResource(appModule, persistenceUnit.getJtaDataSource())) {
	                    createDatasource(appModule, jtaDataSource, true/*jta managed*/);
	                }
	            }
	            String nonJtaDataSource = persistenceUnit.getNonJtaDataSource();
	            if (nonJtaDataSource != null) {
	                // prefix data source ids with the application id
                    persistenceUnit.setNonJtaDataSource(new StringBuilder().append(appModule.getModuleId()).append("/").append(nonJtaDataSource).toString());
	                // If the same name is already used as a JTA source, the resource exists and
	                // keeps JtaManaged "true"; no unmanaged copy is made.
	                if (!existsResource(appModule, persistenceUnit.getNonJtaDataSource())) {
	                    createDatasource(appModule, nonJtaDataSource, false/*not jta managed*/);
	                }
	            }
	        }
	    }
	}

    /**
     * Linear scan with exact, case-sensitive matching of ids; an empty resource list returns
     * false.
     */
    private boolean existsResource(AppModule appModule, String resourceId) {
        Collection<Resource> resources = appModule.getResources();
        for (Resource resource : resources) {
            if (resourceId.equals(resource.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs after units and refs, so a unit that already named "jdbc/defaultManagedDataSource"
     * keeps its own settings.
     */
    private void createDefaultDatasources(AppModule appModule) {
        // These two are registered on every deploy unless a unit or resource ref already
        // declared the same name.
        if (!existsResource(appModule, new StringBuilder().append(appModule.getModuleId()).append('/').append(JDBC_DEFAULT_MANAGED_DATA_SOURCE).toString())) {
            createDatasource(appModule, JDBC_DEFAULT_MANAGED_DATA_SOURCE, true/*jta managed*/);
        }
        if (!existsResource(appModule, new StringBuilder().append(appModule.getModuleId()).append('/').append(JDBC_DEFAULT_UNMANAGED_DATA_SOURCE).toString())) {
            createDatasource(appModule, JDBC_DEFAULT_UNMANAGED_DATA_SOURCE, false/*not jta managed*/);
        }
    }

    /**
     * Registers in Catalina naming first, then mirrors the entry into the module with the same
     * name.
     */
    private void createDatasource(AppModule appModule, String name, boolean isManaged) {
        ContextResource contextResource = createDatasourceResource(name, isManaged);
        standardContext.getNamingResources().addResource(contextResource);
        
        // Add similar resource information to appModule
        Resource res = createResource(contextResource, appModule.getModuleId());
        // Sets JtaManaged from the flag, replacing the value populateResourceProperties derived
        // from transactionType. The two agree for resources built by createDatasourceResource.
        res.getProperties().put(JTA_MANAGED_PROP, Boolean.toString(isManaged));
        appModule.getResources().add(res);
    }

    /**
     * Copies only the non-null fields of the ref; the resAuth and sharing-scope enums are stored
     * by their toString names.
     */
    private ContextResource createContextResource(ResourceRef resourceRef) {
        ContextResource contextResource = new ContextResource();
		if (resourceRef.getResType() != null) {
			contextResource.setType(resourceRef.getResType());
		}
		if (resourceRef.getResRefName() != null) {
			contextResource.setName(normalizeName(resourceRef.getResRefName()));
		}
		if (resourceRef.getMappedName() != null) {
		    contextResource.setProperty(MAPPED_NAME_PROP, resourceRef.getMappedName());
		}
		if (resourceRef.getDescription() != null) {
			contextResource.setDescription(resourceRef.getDescription());
		}
		if (resourceRef.getResAuth() != null) {
			contextResource.setAuth(resourceRef.getResAuth().toString());
		}
		if (resourceRef.getResSharingScope() != null) {
			contextResource.setScope(resourceRef.getResSharingScope().toString());
		}
		// The factory and name properties are added last, so they are added only if nothing set
		// them before.
		addFactoryClassAsResourceProperty(contextResource);
		addResourceNameAsProperty(contextResource);
		
		return contextResource;
    }


    /**
     * A managed source gets no transactionType property. Any value other than "non-transactional"
     * is treated as JTA managed later.
     */
    private ContextResource createDatasourceResource(String name, boolean isManaged) {
        ContextResource ctxResource = new ContextResource();
        // set type
        ctxResource.setType(DATA_SOURCE_TYPE_PROP);
        // set name
        ctxResource.setName(name);
        // set transactionType property to non-transactional
        if (!isManaged) {
            ctxResource.setProperty(TRANSACTION_TYPE_PROP, NON_TRANSACTIONAL_TYPE);
        }
        // add factory class as data source property
        addFactoryClassAsResourceProperty(ctxResource);
        // add resource name as data source property
        addResourceNameAsProperty(ctxResource);
        
        return ctxResource;
    }

	/**
	 * Strips "java:" and then "comp/env/", in that order. "java:comp/env/jdbc/ds" and
	 * "java:jdbc/ds" both become "jdbc/ds", while "comp/env/java:x" loses only "comp/env/". A null
	 * name throws NullPointerException.
	 */
	private String normalizeName(String resName) {
		String normalizedResName = resName;
		if (normalizedResName.startsWith("java:")) {
			normalizedResName = normalizedResName.substring("java:".length());
		}
		if (normalizedResName.startsWith("comp/env/")) {
			normalizedResName = normalizedResName.substring("comp/env/".length());
		}
		return normalizedResName;
	}

	/*
	 * The method checks if the data source exists in the catalina naming resources.
	 */
	private boolean isPresentInTomcatNaming(ResourceRef resourceRef) {
		NamingResources namingResources = standardContext.getNamingResources();
		// Looks up the normalized name, the same form createContextResource registers, so a
		// repeated ref finds the earlier entry.
		ContextResource contextResource = namingResources.findResource(normalizeName(resourceRef.getResRefName()));
		if (contextResource != null) {
			return true;
		}
		return false;
	}

	public void setStandardContext(StandardContext standardContext) {
		this.standardContext = standardContext;
	}

	/**
	 * Builds the module-side twin of a Catalina resource. Its id is the module id, a slash and the
	 * Catalina name, e.g. "shop/jdbc/defaultManagedDataSource".
	 */
	private Resource createResource(ContextResource contextResource,
			String appModuleId) {
		String id = new StringBuilder().append(appModuleId).append('/').append(contextResource.getName()).toString();
		String type = contextResource.getType();
		String provider = TOMCAT_PROVIDER_NAME;
		Resource resource = new Resource(id, type, provider);
		
		populateResourceProperties(contextResource, resource);
		
		return resource;
	}

    private void populateResourceProperties(ContextResource contextResource, Resource resource) {
        Properties resProperties = resource.getProperties();
        // The JNDI name is the unprefixed Catalina name, while the Resource id carries the module
        // prefix.
        resProperties.setProperty("jndiName", contextResource.getName());
        // store reference to the Context
        resProperties.put(STANDARD_CONTEXT_PROPERTY, standardContext);
        for (Iterator<String> ctxResPropertiesItr=contextResource.listProperties(); ctxResPropertiesItr.hasNext(); ) {
            String key = ctxResPropertiesItr.next();
            Object value = contextResource.getProperty(key);
            if (value != null) {
                // Null values are skipped because Properties, as a Hashtable, rejects null values.
                resProperties.put(key, value);
            }
        }
        // set default values for required service properties if they have not been set yet
        if (resProperties.get(JTA_MANAGED_PROP) == null) {
            if (NON_TRANSACTIONAL_TYPE.equals(resProperties.get(TRANSACTION_TYPE_PROP))) {
                resProperties.put(JTA_MANAGED_PROP, "false");
            } else {
                resProperties.put(JTA_MANAGED_PROP, "true");
            }
        }
        if (contextResource.getAuth() != null) {
            resProperties.put("auth", contextResource.getAuth());
        }
        if (contextResource.getScope() != null) {
            resProperties.put("scope", contextResource.getScope());
        }
    }
	
	/*
	 * The method adds the factory class as resource property if none is set yet
	 */
	private void addFactoryClassAsResourceProperty(ContextResource contextResource) {
		// An existing factory is never overwritten, whatever class it names.
		if (contextResource.getProperty(FACTORY_PROPERTY) == null) {
			contextResource.setProperty(FACTORY_PROPERTY, FACTORY_CLASS_NAME);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(new StringBuilder().append("Injecting factory ").append(FACTORY_CLASS_NAME).append(" to ").append(contextResource).toString());
			}
		}
	}

	/*
	 * The method add resource name as property
	 */
	private void addResourceNameAsProperty(ContextResource contextResource) {
		if (contextResource.getProperty(RESOURCE_REF_NAME) == null) {
			// The value is the resource's current name, already normalized when built from a ref.
			contextResource.setProperty(RESOURCE_REF_NAME, contextResource.getName());
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(new StringBuilder().append("Injecting resource ref name as property to ").append(contextResource).toString());
			}
		}
	}

    /**
     * The deployer stays enabled when the property is unset or exactly "true". "false", "TRUE" or
     * an empty string disables it, since the comparison is exact and case-sensitive.
     */
    private boolean isSAPPersistenceEnabled() {
        if (System.getProperty(REGISTER_DEFAULT_DATASOURCES_PROP) != null 
                && !"true".equals(System.getProperty(REGISTER_DEFAULT_DATASOURCES_PROP))) {
            return false;
        }
        
        return true;
    }

}
