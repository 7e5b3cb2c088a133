/*
 * Works through the ECM client API in one request: repository options, createRepository, connect
 * with the same name and key, a CMIS document created in the root folder, and a second connect
 * whose session fetches that document by path. Failures of the service are rethrown as
 * ServletException.
 */
package com.sap.core.sdk.cmd;

import com.sap.ecm.api.EcmService;
import com.sap.ecm.api.RepositoryAlreadyExistsException;
import com.sap.ecm.api.RepositoryOptions;
import com.sap.ecm.api.ServiceException;
import com.sap.ecm.impl.EcmServiceImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;

/** The servlet of the test WAR client.war (031's jar in WEB-INF/lib): /client/NAME creates repository NAME, stores a document there and answers its content read back. */
public class ClientServlet extends HttpServlet {

    private static final String KEY = "0123456789-key";

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Drops the leading slash of the path info: a request for /client/shop yields the name
        // shop.
        String name = request.getPathInfo().substring(1);
        try {
            EcmService ecm = new EcmServiceImpl();
            RepositoryOptions options = new RepositoryOptions();
            options.setUniqueName(name);
            // The same key must be given to both connect calls below, which is why it is a
            // constant.
            options.setRepositoryKey(KEY);
            options.setVisibility(RepositoryOptions.Visibility.PROTECTED);
            options.setApplicationId("client");
            // A second request with a name used before fails here with
            // RepositoryAlreadyExistsException, which ends as a ServletException.
            ecm.createRepository(options);
            Session session = ecm.connect(name, KEY);
            Map<String, Object> properties = new HashMap<>();
            properties.put("cmis:objectTypeId", "cmis:document");
            properties.put("cmis:name", "d.txt");
            // The length passed with the stream is the byte count of the UTF-8 text, e.g. 10 bytes
            // for hello shop.
            byte[] text = ("hello " + name).getBytes(StandardCharsets.UTF_8);
            session.getRootFolder().createDocument(properties, new ContentStreamImpl("d.txt", BigInteger.valueOf(text.length),
                    "text/plain", new ByteArrayInputStream(text)), null);
            try (InputStream in = ((Document) ecm.connect(name, KEY).getObjectByPath("/d.txt")).getContentStream().getStream()) {
                response.getWriter().print(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (ServiceException | RepositoryAlreadyExistsException e) {
            throw new ServletException(e);
        }
    }
}
