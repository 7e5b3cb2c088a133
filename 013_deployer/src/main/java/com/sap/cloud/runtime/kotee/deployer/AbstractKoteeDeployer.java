/*
 * Helpers shared by this package's OpenEJB dynamic deployers. They find a resource by id in an
 * application module and build a web module id from its host and context root. They also trim JNDI
 * names down to a bare or last-segment name and render resources and resource references as
 * one-line text for logging. The helpers keep no state of their own, and the constants are the
 * property keys and defaults that subclasses write into resource definitions.
 */
package com.sap.cloud.runtime.kotee.deployer;

import java.util.Collection;
import java.util.Set;

import org.apache.openejb.config.AppModule;
import org.apache.openejb.config.DynamicDeployer;
import org.apache.openejb.config.WebModule;
import org.apache.openejb.config.sys.Resource;
import org.apache.openejb.jee.InjectionTarget;
import org.apache.openejb.jee.ResourceRef;

/**
 * Leaves DynamicDeployer.deploy to the subclasses, which call these helpers while building or
 * inspecting module resources.
 */
abstract class AbstractKoteeDeployer implements DynamicDeployer {

	protected static final String CONFIG_OBJECT_FACTORY = "com.sap.cloud.runtime.kotee.deployer.object_factory";
	/**
	 * CtsDataSourceDeployer writes this class name into each resource's factory property.
	 */
	protected static final String DEFAULT_OBJECT_FACTORY = "com.sap.cloud.runtime.kotyo.tomcat.support.DelegatingObjectFactory";

	/**
	 * CtsDataSourceDeployer stores a javax.naming.Reference under this key and a CompositeName
	 * under PROPERTY_NAME, both as non-String values in a Properties object.
	 */
	protected static final String PROPERTY_REFERENCE = "reference";
	protected static final String PROPERTY_FACTORY = "factory";
	protected static final String PROPERTY_APP_NAME = "appName";
	protected static final String PROPERTY_MAPPED_NAME = "mappedName";
	protected static final String PROPERTY_NAME = "name";
	
	/**
	 * Holds "true" or "false" depending on whether the resource is created lazily or eagerly.
	 */
	protected static final String PROPERTY_LAZY = "LAZY";
	
	protected static final String PROPERTY_RESOURCE_REF_NAME = "ResourceRefName";
	
	/**
	 * Scans the module's resources in order and returns the first whose id equals resourceId, or
	 * null if none matches; resourceId must not be null because equals is called on it, while
	 * resources with a null id simply never match.
	 */
	protected Resource findResource(AppModule ejbModule, String resourceId) {
		
		Collection<Resource> resources = ejbModule.getResources();
		
		for (Resource resource : resources) {
			if (resourceId.equals(resource.getId())) {
				return resource;
			}
		}
		
		return null;
	}
	
	/**
	 * Host and context root are joined with exactly one slash between them, e.g. host "localhost"
	 * with root "shop" or "/shop" both give "localhost/shop"; a null context root throws a
	 * NullPointerException.
	 */
	protected String getWebModuleId(WebModule webModule) {
		String host = webModule.getHost();
		String contextRoot = webModule.getContextRoot();
		if (!contextRoot.startsWith("/")) {
			contextRoot = "/" + contextRoot;
		}
		return host + contextRoot;
	}

	/**
	 * Strips "java:" and then "comp/env/", each at most once and only in that order, e.g.
	 * "java:comp/env/jdbc/DB1" becomes "jdbc/DB1" and "java:global/x" becomes "global/x"; other
	 * names are returned unchanged.
	 */
	protected String normalizeName(String resName) {
		String name = resName;
		if (name.startsWith("java:")) {
			name = name.substring("java:".length());
		}
		if (name.startsWith("comp/env/")) {
			name = name.substring("comp/env/".length());
		}
		return name;
	}

	/**
	 * Keeps only the text after the last slash, e.g. "jdbc/DB1" gives "DB1"; a name without a
	 * slash is returned as is, and a trailing slash yields an empty string.
	 */
	protected String getResourceName(String resourceRefName) {
		String name = resourceRefName;

		int subContextIndex = resourceRefName.lastIndexOf('/');
		if (subContextIndex >= 0) {
			name = name.substring(subContextIndex + 1);
		}
		return name;
	}
	
	/**
	 * Produces a one-line dump of every Resource attribute; null attributes appear as the text
	 * "null".
	 */
	protected String printResource(Resource resource) {
		
		String text = "Resource["
				+ "Id=" + resource.getId() + ", "
				+ "ClassName=" + resource.getClassName() + ", "
				+ "Constructor=" + resource.getConstructor() + ", "
				+ "ClassPath=" + resource.getClasspath() + ", "
				+ "FactoryName=" + resource.getFactoryName() + ", "
				+ "JAR=" + resource.getJar() + ", "
				+ "Jndi=" + resource.getJndi() + ", "
				+ "Type=" + resource.getType() + ", "
				+ "PostConstruct=" + resource.getPostConstruct() + ", "
				+ "PreDestroy=" + resource.getPreDestroy() + ", "
				+ "PropertiesProvider=" + resource.getPropertiesProvider() + ", "
				+ "Provider=" + resource.getProvider() + ", "
				+ "Properties=" + resource.getProperties()
			+ "]";
		
		return text;
	}
	
	/**
	 * Same style of dump for a resource reference, with its injection targets appended through
	 * printInjectionTargets.
	 */
	protected String printResourceRef(ResourceRef resourceRef) {
		
		String text = "ResourceRef["
				+ "Id=" + resourceRef.getId() + ", "
				+ "Key=" + resourceRef.getKey() + ", "
				+ "Type=" + resourceRef.getType() + ", "
				+ "ResType=" + resourceRef.getResType() + ", "
				+ "ResRefName=" + resourceRef.getResRefName() + ", "
				+ "LookUpName=" + resourceRef.getLookupName() + ", "
				+ "MappedName=" + resourceRef.getMappedName() + ", "
				+ "Name=" + resourceRef.getName() + ", "
				+ "Origin=" + resourceRef.getOrigin() + ", "
				+ "ResAuth=" + resourceRef.getResAuth() + ", "
				+ "ResSharingScope=" + resourceRef.getResSharingScope() + ", "
				+ "InjectionTargets=" + printInjectionTargets(resourceRef)
			+ "]";
		
		return text;
	}
	
	/**
	 * Returns "[]" for a null or empty set; otherwise each target appears as "class=..., name=...;
	 * " in the set's iteration order, so the last entry is followed by "; " before the closing
	 * bracket.
	 */
	private String printInjectionTargets(ResourceRef resourceRef) {
		
		Set<InjectionTarget> injectionTargets = resourceRef.getInjectionTarget();
		if (null == injectionTargets || injectionTargets.isEmpty()) {
			return "[]";
		}
		
		String targets = "[";
		
		for (InjectionTarget injectionTarget : injectionTargets) {
			targets += "class=" + injectionTarget.getInjectionTargetClass() + ", name=" + injectionTarget.getInjectionTargetName() + "; ";
		}
		
		targets += "]";
		
		return targets;
	}
}
