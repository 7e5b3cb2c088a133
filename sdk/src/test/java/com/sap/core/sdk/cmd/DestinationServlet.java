/*
 * Looks up the connectivity configuration in JNDI on each GET and answers either its
 * implementation class name or one destination's URL, chosen by the path after the servlet
 * mapping; a failed lookup becomes a ServletException.
 */
package com.sap.core.sdk.cmd;

import com.sap.core.connectivity.api.configuration.ConnectivityConfiguration;
import com.sap.core.connectivity.api.configuration.DestinationConfiguration;

import java.io.IOException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The servlet of the test WAR jndi.war: /jndi/ names the looked-up configuration's class, /jndi/NAME the destination's URL. */
public class DestinationServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ConnectivityConfiguration configuration;
        try {
            // The lookup is repeated for each request, so each answer comes from whatever
            // configuration is bound at that moment.
            configuration = (ConnectivityConfiguration) new InitialContext().lookup("java:comp/env/connectivityConfiguration");
        } catch (NamingException e) {
            throw new ServletException(e);
        }
        // An empty remainder, as for /jndi/, picks the class name; /jndi/backend asks for the
        // destination backend.
        String name = request.getPathInfo().substring(1);
        response.getWriter().print(name.isEmpty() ? configuration.getClass().getName()
                : configuration.getConfiguration(name).getProperty(DestinationConfiguration.DESTINATION_URL));
    }
}
