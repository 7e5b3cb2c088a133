package com.sap.cloud.runtime.kotee.deployer;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

import org.apache.openejb.assembler.classic.WebAppBuilder;
import org.apache.openejb.loader.SystemInstance;
import org.apache.tomee.catalina.TomcatWebAppBuilder;

/**
 * Creates resources at runtime through the configured {@link ObjectFactory}. If an application name is set, the class
 * loader of the corresponding web module is used to load the factory and as context class loader during the object
 * creation.
 */
public final class KoteeServiceProvider {
    private static final Logger logger = Logger.getLogger(KoteeServiceProvider.class.getName());

    private Reference reference;

    private Name name;

    private Hashtable<?, ?> environment;

    private Context nameCtx;

    private String factory;

    private String appName;

    /**
     * @param reference The JNDI reference of the resource to be created.
     */
    public void setReference(Reference reference) {
        this.reference = reference;
    }

    /**
     *
     * @param name The name of the resource to be created.
     */
    public void setName(Name name) {
        this.name = name;
    }

    /**
     * 
     * @param environment The environment to be used when creating the resource.
     */
    public void setEnvironment(Hashtable<?, ?> environment) {
        this.environment = environment;
    }

    /**
     * 
     * @param nameCtx the name context
     */
    public void setNameCtx(Context nameCtx) {
        this.nameCtx = nameCtx;
    }

    /**
     * @param factory The name of the object factory to use for the actual resource creation.
     */
    public void setFactory(String factory) {
        this.factory = factory;
    }

    /**
     * @param appName Used to indicate app resource.
     */
    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * Creates the resource through the configured object factory.
     * 
     * @return The result of the object factory instance being invoked with the internal properties as args.
     * @throws Exception If the creation process fails
     */
    public Object createObject() throws Exception {
        if (null == factory) {
            throw new IllegalStateException("The factory was not set. Cannot create resources without a valid factory.");
        }

        TomcatWebAppBuilder webAppBuilder = (TomcatWebAppBuilder) SystemInstance.get()
                .getComponent(WebAppBuilder.class);
        if (null == webAppBuilder) {
            throw new IllegalStateException("The WebAppBuilder is not initialized.");
        }

        // The original loader is captured first so the finally block can always restore it, even
        // if loading or creation fails.
        ClassLoader originalThreadContextClassLoader = Thread.currentThread().getContextClassLoader();
        ClassLoader webModuleClassLoader = getWebModuleClassLoader(webAppBuilder);
        // Falls back to the caller's context loader when there is no app name or no ContextInfo is
        // registered for it.
        ClassLoader selectedClassLoader = //
                (null != webModuleClassLoader) ? webModuleClassLoader : originalThreadContextClassLoader;

        if (logger.isLoggable(Level.CONFIG)) {
            logger.log(Level.CONFIG, "Using '" + selectedClassLoader //
                    + "' classloader for resource with name '" + name + "'");
        }

        // The selected class loader is the context class loader while the factory creates the object
        Thread.currentThread().setContextClassLoader(selectedClassLoader);
        try {
            // The factory is loaded through the selected loader so that classes bundled in the web
            // module can be found.
            Class<?> clazz = selectedClassLoader.loadClass(factory);
            if (!ObjectFactory.class.isAssignableFrom(clazz)) {
                throw new IllegalStateException("Unexpected factory class: " + clazz + ". It must be instance of: "
                        + ObjectFactory.class.getName());
            }

            Object factoryInstance = clazz.getDeclaredConstructor().newInstance();
            // The class must be an ObjectFactory with a no-argument constructor; a new factory
            // instance is created on every call.
            return ((ObjectFactory) factoryInstance).getObjectInstance(reference, name, nameCtx, environment);
        } finally {
            Thread.currentThread().setContextClassLoader(originalThreadContextClassLoader);
        }
    }

    private ClassLoader getWebModuleClassLoader(TomcatWebAppBuilder webAppBuilder) {
        if (null == appName) {
            // No application -> the current context class loader is used
            return null;
        }

        TomcatWebAppBuilder.ContextInfo info = webAppBuilder.getContextInfo(appName);
        // A missing ContextInfo is tolerated and only logged, whereas a ContextInfo without a
        // StandardContext is treated as an error.
        if (info == null) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "There is no ContextInfo for appName: " + appName
                        + "; default classloader will be used");
            }

            return null;
        }

        if (null == info.standardContext) {
            throw new IllegalStateException("There is no StandardContext available for: " + appName);
        }

        return info.standardContext.getLoader().getClassLoader();
    }
}
