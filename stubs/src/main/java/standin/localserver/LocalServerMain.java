// Stand-in for the local server runtime (outside code), started by the server's daemon.sh in the
// server folder with the arguments of props.ini ("-console <port>") and its JVM options. It runs
// MongoDB (mongo-java-server on the port of ECM_MONGODB_SERVER), Equinox with its telnet console
// on the -console port and the bundles in plugins/ (Tomcat's servlet API is a system package), and
// Tomcat from config_master/org.eclipse.gemini.web.tomcat/default-server.xml (WARs in pickup/; the
// web applications load what they lack from the bundles that export it: conf/context.xml). "close" at
// the console stops the framework; then the rest stops and the process exits.
package standin.localserver;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Catalina;
import org.apache.catalina.webresources.TomcatURLStreamHandlerFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

public final class LocalServerMain {

    static final String TOMCAT_CONFIG = "config_master/org.eclipse.gemini.web.tomcat/default-server.xml";
    static final String SERVLET_PACKAGES = "javax.servlet;javax.servlet.annotation;javax.servlet.descriptor;javax.servlet.http;version=4.0.0";

    /** The running framework, whose bundles the web applications' class loaders ask. */
    static Framework framework;

    private LocalServerMain() {
    }

    public static void main(String[] args) throws Exception {
        File home = new File(".").getCanonicalFile();
        String consolePort = "";
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("-console")) {
                consolePort = args[i + 1];
            }
        }
        System.setProperty("path.to.runtime.installation.folder", home.getPath());

        String mongoAddress = System.getProperty("ECM_MONGODB_SERVER", "localhost:27017").split(",")[0];
        int colon = mongoAddress.lastIndexOf(':');
        // The memory backend keeps the databases only while this process runs, so they are empty
        // at each start, unlike a MongoDB server, which keeps them on disk.
        MongoServer mongo = new MongoServer(new MemoryBackend());
        try {
            // another local server's MongoDB listens there already: this server uses it
            new java.net.Socket(mongoAddress.substring(0, colon), Integer.parseInt(mongoAddress.substring(colon + 1))).close();
        } catch (java.io.IOException nothingListens) {
            mongo.bind(mongoAddress.substring(0, colon), Integer.parseInt(mongoAddress.substring(colon + 1)));
        }

        System.setProperty("catalina.base", home.getPath());
        System.setProperty("catalina.home", home.getPath());
        Catalina tomcat = new Catalina();
        tomcat.setConfigFile(new File(home, TOMCAT_CONFIG).getPath());
        tomcat.setUseShutdownHook(false);
        tomcat.load();
        if (tomcat.getServer() == null) {
            throw new IllegalStateException("Cannot read " + TOMCAT_CONFIG);
        }
        for (Connector connector : tomcat.getServer().findServices()[0].findConnectors()) {
            if ("HTTP/1.1".equals(connector.getProtocol()) && "http".equals(connector.getScheme())) {
                System.setProperty("config.server.port", Integer.toString(connector.getPort()));
                break;
            }
        }
        // Tomcat's URL handlers first: the framework adds its own to them (not the other way round)
        TomcatURLStreamHandlerFactory.register();
        framework = startFramework(home, consolePort);
        tomcat.start();
        framework.waitForStop(0);
        tomcat.stop();
        mongo.shutdownNow();
        System.exit(0);
    }

    private static Framework startFramework(File home, String consolePort) throws Exception {
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, SERVLET_PACKAGES);
        config.put(Constants.FRAMEWORK_STORAGE, new File(home, "work/osgi").getPath());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        config.put("osgi.install.area", home.toURI().toString()); // and as system property, as the launcher does
        System.setProperty("osgi.install.area", config.get("osgi.install.area"));
        config.put("osgi.console", consolePort);
        config.put("gosh.args", "--nointeractive");
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        BundleContext context = framework.getBundleContext();
        File[] jars = new File(home, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        Arrays.sort(jars);
        List<Bundle> bundles = new ArrayList<>();
        for (File jar : jars) {
            try {
                bundles.add(context.installBundle(jar.toURI().toString()));
            } catch (Exception e) {
                System.err.println("Cannot install " + jar.getName() + ": " + e.getMessage());
            }
        }
        for (Bundle bundle : bundles) {
            if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
                try {
                    bundle.start();
                } catch (Exception e) {
                    System.err.println("Cannot start " + bundle.getSymbolicName() + ": " + e.getMessage());
                }
            }
        }
        return framework;
    }
}
