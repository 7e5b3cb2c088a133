// Stand-in for the Virgo Web Server's OpenEJB deployer interface (not served on Maven Central):
// the host hands a deployer the web application's Catalina context before it calls deploy.
package org.eclipse.virgo.web.enterprise.openejb.deployer;

import org.apache.catalina.core.StandardContext;
import org.apache.openejb.config.DynamicDeployer;

public interface DynamicDeployerWithStandardContext extends DynamicDeployer {

    void setStandardContext(StandardContext standardContext);
}
