// Stand-in part of the local server runtime (see LocalServerMain): the class loader of its web
// applications (conf/context.xml). Loads as Tomcat does, the application's own classes first; a class
// that the application lacks comes from a bundle of the framework that exports its package, as for a
// web application of Tomcat inside the framework, before the server's class path. FrameworkUtil gives
// the application's classes the system bundle, whose context has the framework's services.
package standin.localserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.catalina.loader.ParallelWebappClassLoader;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleReference;
import org.osgi.framework.namespace.PackageNamespace;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleWiring;

public class BundleWebappClassLoader extends ParallelWebappClassLoader implements BundleReference {

    static {
        ClassLoader.registerAsParallelCapable();
    }

    private final Map<String, List<Bundle>> exporters = new HashMap<>();

    /**
     * The exporters are read once, here, so bundles installed or refreshed later are never seen.
     */
    public BundleWebappClassLoader(ClassLoader parent) {
        super(parent);
        for (Bundle bundle : LocalServerMain.framework.getBundleContext().getBundles()) {
            BundleWiring wiring = bundle.adapt(BundleWiring.class);
            if (bundle.getBundleId() != 0 && wiring != null) {
                for (BundleCapability export : wiring.getCapabilities(PackageNamespace.PACKAGE_NAMESPACE)) {
                    exporters.computeIfAbsent((String) export.getAttributes().get(PackageNamespace.PACKAGE_NAMESPACE),
                            name -> new ArrayList<>()).add(bundle);
                }
            }
        }
    }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {
        try {
            return super.findClass(name);
        } catch (ClassNotFoundException notOwn) {
            for (Bundle exporter : exporters.getOrDefault(name.substring(0, Math.max(name.lastIndexOf('.'), 0)), List.of())) {
                try {
                    return exporter.loadClass(name);
                } catch (ClassNotFoundException e) {
                    // a package split over bundles
                }
            }
            throw notOwn;
        }
    }

    @Override
    public Bundle getBundle() {
        return LocalServerMain.framework;
    }
}
