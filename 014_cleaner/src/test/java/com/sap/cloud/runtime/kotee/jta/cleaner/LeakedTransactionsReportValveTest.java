/*
 * Starts an embedded TomEE container with two web contexts. In each, a servlet begins a JTA
 * transaction and returns without ending it, and a LeakedTransactionsReportValve sits in the
 * context's pipeline. A system property keyed by PROPERTY_BASE plus the ACTIVE status code is set
 * only around the first deploy. The test expects the first context to roll its leaked transaction
 * back and the second only to report it. A java.util.logging handler on the valve's logger
 * collects the messages in order, and the test checks each message's opening words and the status
 * of the transaction each servlet kept.
 */
package com.sap.cloud.runtime.kotee.jta.cleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.transaction.Status;
import javax.transaction.Transaction;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.openejb.OpenEJB;
import org.apache.tomee.embedded.Configuration;
import org.apache.tomee.embedded.Container;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LeakedTransactionsReportValveTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Begins a transaction and never ends it. */
    static final class LeakingServlet extends HttpServlet {
        /**
         * Keeps the transaction of the last request so the test can read its status after the
         * response; atomic because the request runs on a container thread.
         */
        final AtomicReference<Transaction> leaked = new AtomicReference<>();

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
            try {
                // begin binds the new transaction to the request thread, and the method then
                // returns without commit or rollback, which is the leak the valve has to handle.
                OpenEJB.getTransactionManager().begin();
                leaked.set(OpenEJB.getTransactionManager().getTransaction());
            } catch (Exception e) {
                // doGet here declares no checked exceptions, so any failure is rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    public void leakedTransactionIsRolledBackOrReported() throws Exception {
        Configuration configuration = new Configuration();
        // A random HTTP port and a separately probed stop port keep the test off fixed ports; get
        // reads the chosen HTTP port back from this configuration.
        configuration.randomHttpPort();
        configuration.setStopPort(freePort());
        configuration.setDir(tmp.newFolder("tomee").getAbsolutePath());
        configuration.property("securityService", "new://SecurityService?provider=org.apache.openejb:PseudoSecurityService");
        Container container = new Container(configuration);
        // Copy-on-write because records may be published from request threads while the test
        // thread reads the list.
        List<String> log = new CopyOnWriteArrayList<>();
        Logger.getLogger(LeakedTransactionsReportValve.class.getName()).addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                log.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        try {
            // Set only for the first deploy, so the override applies to the rollback context.
            System.setProperty(LeakedTransactionsReportValve.PROPERTY_BASE + Status.STATUS_ACTIVE, "ROLLBACK");
            LeakingServlet rollback = deploy(container, "/rollback", new LeakedTransactionsReportValve());
            // Cleared before the second deploy, so the report context runs without the override.
            System.clearProperty(LeakedTransactionsReportValve.PROPERTY_BASE + Status.STATUS_ACTIVE);
            LeakingServlet report = deploy(container, "/report", new LeakedTransactionsReportValve());

            assertEquals(200, get(configuration, "/rollback"));
            // Index 0 belongs to the rollback context because the two requests run one after the
            // other; the whole log becomes the failure message.
            assertTrue(log.toString(), log.get(0).startsWith("Rolling back leaked transaction"));
            // A rolled-back transaction reports STATUS_NO_TRANSACTION here.
            assertEquals(Status.STATUS_NO_TRANSACTION, rollback.leaked.get().getStatus());

            assertEquals(200, get(configuration, "/report"));
            assertTrue(log.toString(), log.get(1).startsWith("Detected leaked transaction"));
            // A transaction that is only reported stays active.
            assertEquals(Status.STATUS_ACTIVE, report.leaked.get().getStatus());
            // The test rolls the reported transaction back itself so it does not stay open when
            // the container stops.
            report.leaked.get().rollback();
        } finally {
            container.stop();
        }
    }

    private LeakingServlet deploy(Container container, String path, LeakedTransactionsReportValve valve) throws Exception {
        // Each context gets its own new temporary folder as its document base.
        Context context = container.addContext(path, tmp.newFolder().getAbsolutePath());
        LeakingServlet servlet = new LeakingServlet();
        Tomcat.addServlet(context, "leak", servlet);
        // Mapping "/" sends every path in the context to the leaking servlet; get appends a
        // trailing slash to reach it.
        context.addServletMapping("/", "leak");
        // The valve joins only this context's pipeline, so each valve sees only its own context's
        // requests.
        context.getPipeline().addValve(valve);
        return servlet;
    }

    private static int get(Configuration configuration, String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + configuration.getHttpPort() + path + "/").openConnection();
        try {
            // getResponseCode sends the request and waits for the answer; 200 shows that the leak
            // does not fail the response.
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    private static int freePort() throws Exception {
        // Port 0 lets the operating system pick a free port, which is read before the socket
        // closes.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
