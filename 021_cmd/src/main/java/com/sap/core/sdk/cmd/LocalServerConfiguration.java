/*
 * Collects the local server's network settings for display. HTTP, HTTPS and AJP ports come from
 * the Tomcat server XML under the root folder. The JMX port and proxy settings come from
 * props.ini, and the shutdown port, JMX port and proxies can also be set directly. Values are
 * strings, and null means unknown. readFromProperties resets the proxy fields to empty strings, so
 * it must run before the proxy setters, whose later writes win. printConfiguration then prints
 * each known value.
 */
package com.sap.core.sdk.cmd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

class LocalServerConfiguration {

    /**
     * The name() tests match elements by qualified name, so Server, Service and Connector are
     * found even when the document declares a default namespace.
     */
    private static final String HTTP_PORT_XPATH =
            "/*[name()=\"Server\"]/*[name()=\"Service\"]/*[name()=\"Connector\"][@protocol=\"HTTP/1.1\"]/@port";
    private static final String HTTPS_PORT_XPATH =
            "/*[name()=\"Server\"]/*[name()=\"Service\"]/*[name()=\"Connector\"][@SSLEnabled=\"true\"]/@port";
    private static final String AJP_PORT_XPATH =
            "/*[name()=\"Server\"]/*[name()=\"Service\"]/*[name()=\"Connector\"][@protocol=\"AJP/1.3\"]/@port";

    private static final String JMX_PORT_PROPERTY_ASSIGNMENT = "jmxremote.port=";
    private static final String HTTP_PROXY_HOST_PROPERTY_ASSIGNMENT = "http.proxyHost=";
    private static final String HTTP_PROXY_PORT_PROPERTY_ASSIGNMENT = "http.proxyPort=";
    private static final String HTTP_NON_PROXY_HOSTS_PROPERTY_ASSIGNMENT = "http.nonProxyHosts=";
    private static final String HTTPS_PROXY_HOST_PROPERTY_ASSIGNMENT = "https.proxyHost=";
    private static final String HTTPS_PROXY_PORT_PROPERTY_ASSIGNMENT = "https.proxyPort=";

    private final File rootFolder;

    private String httpPort;
    private String httpsPort;
    private String ajpPort;
    private String jmxPort;
    private String shutdownPort;
    private String httpProxy;
    private String httpsProxy;
    private String httpNonProxyHosts;

    LocalServerConfiguration(File rootFolder) {
        this.rootFolder = rootFolder;
    }

    void readFromTomcatConfiguration() {
        File srcConfig = new File(rootFolder, "config_master/org.eclipse.gemini.web.tomcat/default-server.xml");
        // A missing file leaves the ports unchanged, and only non-null XPath results overwrite
        // them. A parse or XPath failure ends reading quietly but keeps any ports already
        // assigned.
        if (srcConfig.isFile()) {
            try {
                Document configFile = XmlUtil.readXmlFile(srcConfig);

                String port = XmlUtil.getAttributeValue(configFile, HTTP_PORT_XPATH);
                if (port != null) {
                    httpPort = port;
                }

                port = XmlUtil.getAttributeValue(configFile, HTTPS_PORT_XPATH);
                if (port != null) {
                    httpsPort = port;
                }

                port = XmlUtil.getAttributeValue(configFile, AJP_PORT_XPATH);
                if (port != null) {
                    ajpPort = port;
                }
            } catch (ParserConfigurationException e) {
                // Do nothing in case of configuration parsing error
            } catch (SAXException e) {
                // Do nothing in case of configuration parsing error
            } catch (XPathExpressionException e) {
                // Do nothing in case of configuration parsing error
            } catch (IOException e) {
                // Do nothing in case of configuration parsing error
            }
        }
    }

    void readFromProperties() {
        File propsFile = new File(rootFolder, "props.ini");
        httpProxy = "";
        httpsProxy = "";
        httpNonProxyHosts = "";
        try {
            BufferedReader br = new BufferedReader(new FileReader(propsFile));
            String line;
            while ((line = br.readLine()) != null) {
                // Each key is searched anywhere in the line and its value runs to the end of the
                // line. For example, -Dcom.sun.management.jmxremote.port=1717 gives jmxPort 1717.
                // A later matching line overwrites an earlier one.
                int pos = line.indexOf(JMX_PORT_PROPERTY_ASSIGNMENT);
                if (pos >= 0) {
                    jmxPort = line.substring(pos + JMX_PORT_PROPERTY_ASSIGNMENT.length());
                }
                pos = line.indexOf(HTTP_PROXY_HOST_PROPERTY_ASSIGNMENT);
                if (pos >= 0) {
                    httpProxy = line.substring(pos + HTTP_PROXY_HOST_PROPERTY_ASSIGNMENT.length());
                }
                pos = line.indexOf(HTTP_PROXY_PORT_PROPERTY_ASSIGNMENT);
                if (pos >= 0) {
                    httpProxy += ":" + line.substring(pos + HTTP_PROXY_PORT_PROPERTY_ASSIGNMENT.length());
                }
                pos = line.indexOf(HTTPS_PROXY_HOST_PROPERTY_ASSIGNMENT);
                if (pos >= 0) {
                    // The https keys do not contain the http keys as substrings, so https lines
                    // never set the http fields.
                    httpsProxy = line.substring(pos + HTTPS_PROXY_HOST_PROPERTY_ASSIGNMENT.length());
                }
                pos = line.indexOf(HTTPS_PROXY_PORT_PROPERTY_ASSIGNMENT);
                if (pos >= 0) {
                    httpsProxy += ":" + line.substring(pos + HTTPS_PROXY_PORT_PROPERTY_ASSIGNMENT.length());
                }
                pos = line.indexOf(HTTP_NON_PROXY_HOSTS_PROPERTY_ASSIGNMENT);
                if (pos >= 0) {
                    httpNonProxyHosts = line.substring(pos + HTTP_NON_PROXY_HOSTS_PROPERTY_ASSIGNMENT.length());
                }
            }
            br.close();
        } catch (IOException e) {
            // Do nothing in case of configuration parsing error
        }
    }

    void setShutdownPort(int shutdownPort) {
        // Stored as decimal strings so they print the same way as values read from the files.
        this.shutdownPort = Integer.toString(shutdownPort);
    }

    void setJmxPort(int jmxPort) {
        this.jmxPort = Integer.toString(jmxPort);
    }

    void setHttpProxy(String httpProxy) {
        this.httpProxy = httpProxy;
    }

    void setHttpsProxy(String httpsProxy) {
        this.httpsProxy = httpsProxy;
    }

    void setHttpNonProxyHosts(String httpNonProxyHosts) {
        this.httpNonProxyHosts = httpNonProxyHosts;
    }

    void printConfiguration(final PrintStream outStream) {
        printValue("http-port", httpPort, outStream);
        printValue("https-port", httpsPort, outStream);
        printValue("ajp-port", ajpPort, outStream);
        printValue("jmx-port", jmxPort, outStream);
        printValue("shutdown-port", shutdownPort, outStream);
        printValue("http-proxy", httpProxy, outStream);
        printValue("https-proxy", httpsProxy, outStream);
        printValue("http-non-proxy-hosts", httpNonProxyHosts, outStream);
    }

    private void printValue(String name, String value, final PrintStream outStream) {
        if (value != null) {
            value = value.isEmpty() ? "<none>" : value;
            outStream.format("   %1$-21s: %2$s%n", name, value);
        }
    }

}
