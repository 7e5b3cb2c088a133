// Stand-in part of the local server runtime (see LocalServerMain): the class loader of its web
// applications (conf/context.xml). A class of a package that a bundle of the framework exports comes
// from that bundle first, as for a web application of Tomcat inside the framework; the rest is loaded
// as Tomcat does.
package standin.localserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.catalina.loader.ParallelWebappClassLoader;
import org.osgi.framework.Bundle;
import org.osgi.framework.namespace.PackageNamespace;
import org.osgi.framework.wiring.BundleCapability;
import org.osgi.framework.wiring.BundleWiring;

public class BundleWebappClassLoader extends ParallelWebappClassLoader {

    static {
        ClassLoader.registerAsParallelCapable();
    }

    private final Map<String, List<Bundle>> exporters = new HashMap<>();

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
    public Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (Bundle exporter : exporters.getOrDefault(name.substring(0, Math.max(name.lastIndexOf('.'), 0)), List.of())) {
            try {
                return exporter.loadClass(name);
            } catch (ClassNotFoundException e) {
                // a package split over bundles, or the class is the application's own
            }
        }
        return super.loadClass(name, resolve);
    }
}
