// Stand-in part of the local server runtime (see LocalServerMain): a context listener of
// conf/context.xml that gives each JNDI resource of a web application (web.xml resource-ref or
// Resource) whose type is one of "types" the object factory "factory", unless it names its own; the
// web application's class loader takes the factory from the bundle that exports it.
package standin.localserver;

import java.util.Arrays;

import org.apache.catalina.Context;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;
import org.apache.tomcat.util.descriptor.web.ContextResource;

public class ResourceFactoryListener implements LifecycleListener {

    private String types = "";
    private String factory;

    public void setTypes(String types) {
        this.types = types;
    }

    public void setFactory(String factory) {
        this.factory = factory;
    }

    @Override
    public void lifecycleEvent(LifecycleEvent event) {
        // after ContextConfig has read web.xml, before the naming context binds the resources
        if (Lifecycle.CONFIGURE_START_EVENT.equals(event.getType())) {
            for (ContextResource resource : ((Context) event.getLifecycle()).getNamingResources().findResources()) {
                if (Arrays.asList(types.split(",")).contains(resource.getType()) && resource.getProperty("factory") == null) {
                    resource.setProperty("factory", factory);
                }
            }
        }
    }
}
