/*
 * Drives the local server commands install-local, deploy-local, start-local and stop-local through
 * ConsoleMain.run in this JVM, capturing what they print, and checks the files they write, the
 * HTTP answers of a started server and its osgi> console. Servers go into a TemporaryFolder on
 * ports from freePort; start records the shutdown port so the @After hook stops a server left
 * running, and tests that stop one themselves reset that field. Test WARs are assembled on the fly
 * from test resources and servlet class files, and the SDK folder under target/sdk must already be
 * built.
 */
package com.sap.core.sdk.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sap.core.connectivity.apiext.local.LocalConnectivityConfiguration;
import com.sap.jpaas.infrastructure.console.ConsoleMain;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The local server jobs through the console, in the SDK folder that the build assembles. */
public class LocalServerCommandsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Everything the last console call printed to standard out and error, used both for content
     * checks and as assertion messages.
     */
    private String output;
    /**
     * Shutdown port of a started server, or -1 when none needs stopping after the test.
     */
    private int shutdownPort = -1;

    /**
     * Runs one console command and returns its exit code; both standard streams go to one buffer
     * for the call and are restored in finally, so output is set even when the command throws.
     */
    private int console(String... args) {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(buffer, true);
        System.setOut(capture);
        System.setErr(capture);
        try {
            return ConsoleMain.run(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
            output = buffer.toString();
        }
    }

    /**
     * Binds port 0 so the system picks a free port, then frees it on close; another process could
     * take it before the server binds it.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Writes a minimal WAR holding only index.html with the text hello, enough to deploy and fetch
     * a page.
     */
    private File war(File dir, String name) throws IOException {
        dir.mkdirs();
        File war = new File(dir, name);
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(war))) {
            jar.putNextEntry(new ZipEntry("index.html"));
            jar.write("hello".getBytes(StandardCharsets.UTF_8));
        }
        return war;
    }

    private String text(File server, String path) throws IOException {
        return new String(Files.readAllBytes(new File(server, path).toPath()), StandardCharsets.UTF_8);
    }

    @After
    public void stopServer() {
        // Skipped when no server was started or the test already stopped it.
        if (shutdownPort > 0) {
            console("stop-local", "--shutdown-port", Integer.toString(shutdownPort));
        }
    }

    @Test
    public void installWritesPortsAndProxies() throws Exception {
        File server = new File(tmp.getRoot(), "server");
        int http = freePort();
        // the HTTPS port takes the HTTP default: each connector keeps its own port
        assertEquals(output, 0, console("install-local", "-l", server.getPath(), "--http-port", Integer.toString(http),
                "--https-port", "8080", "--http-proxy-host", "proxy", "--http-proxy-port", "3128"));
        String xml = text(server, LocalServerInstallCommand.SERVER_CONFIG_FILE);
        // Each connector carries its own port: 8080 is expected on the SSL-enabled connector and
        // not taken over by the HTTP one.
        assertTrue(xml, xml.contains("<Connector port=\"" + http + "\" protocol=\"HTTP/1.1\""));
        assertTrue(xml, xml.contains("<Connector port=\"8080\" protocol=\"HTTP/1.1\" SSLEnabled=\"true\""));
        String props = text(server, "props.ini");
        // The proxy setting is expected as a JVM option after the #jvm marker and one blank line.
        assertTrue(props, props.contains("#jvm" + System.lineSeparator() + System.lineSeparator() + "-Dhttp.proxyHost=proxy"));
        // The command echoes its settings as aligned name : value lines, host and port joined by a
        // colon.
        assertTrue(output, output.contains("http-proxy           : proxy:3128"));
        assertTrue(new File(server, "pickup").isDirectory());
    }

    @Test
    public void consoleScriptLoadsEveryCommand() throws Exception {
        // the SDK folder's own class path (tools/lib/cmd), not the test's
        Process script = new ProcessBuilder("sh", "target/sdk/tools/console.sh").redirectErrorStream(true).start();
        // Reading all output before waitFor keeps the script from blocking on a full pipe.
        String listing = new String(script.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Run without a command, the script exits with 1 after its listing; the check is that no
        // command class failed to load.
        assertEquals(listing, 1, script.waitFor());
        assertFalse(listing, listing.contains("could not be instantiated"));
    }

    @Test
    public void installChecksProxyPairsAndFolder() throws Exception {
        File server = tmp.newFolder("server");
        // A proxy port without its host is refused with exit code 1, as is a host without its port
        // below.
        assertEquals(1, console("install-local", "-l", server.getPath(), "--https-proxy-port", "3128"));
        assertTrue(output, output.contains("httpsProxyHost must be configured if httpsProxyPort is configured"));
        assertEquals(1, console("install-local", "-l", server.getPath(), "--http-proxy-host", "proxy"));
        assertTrue(output, output.contains("httpProxyPort must be configured if httpProxyHost is configured"));
        // One file in the target folder is enough for the install to refuse it as not empty.
        tmp.newFile("server/x");
        assertEquals(1, console("install-local", "-l", server.getPath()));
        assertTrue(output, output.contains("must be empty"));
    }

    /** Installs a server on free ports (its MongoDB too); returns its HTTP port. */
    private int install(File server) throws Exception {
        // The HTTP, HTTPS, AJP and JMX ports all come from freePort instead of fixed defaults.
        int http = freePort();
        assertEquals(output, 0, console("install-local", "-l", server.getPath(), "--http-port", Integer.toString(http),
                "--https-port", Integer.toString(freePort()), "--ajp-port", Integer.toString(freePort()),
                "--jmx-port", Integer.toString(freePort())));
        File props = new File(server, "props.ini");
        // props.ini names the database address localhost:27017; moving it to a free port keeps
        // this server apart from any database on the default port.
        Files.write(props.toPath(), text(server, "props.ini").replace("localhost:27017", "localhost:" + freePort())
                .getBytes(StandardCharsets.UTF_8));
        return http;
    }

    /** Installs a server on free ports with the WARs deployed and starts it; returns its HTTP port. */
    private int start(File server, String waitPath, File... wars) throws Exception {
        int http = install(server);
        for (File war : wars) {
            assertEquals(output, 0, console("deploy-local", "-l", server.getPath(), "-s", war.getPath()));
        }
        // The field is set before start-local runs, so the @After hook also stops a server whose
        // start assertion failed.
        shutdownPort = freePort();
        assertEquals(output, 0, console("start-local", "-l", server.getPath(), "--shutdown-port", Integer.toString(shutdownPort),
                "--wait-url", "http://localhost:" + http + waitPath, "--wait-url-timeout", "60"));
        return http;
    }

    /**
     * Sends one request with the repository name and key headers and appends the body to answer,
     * reading the error stream for codes of 400 and up because getInputStream throws for those;
     * answer is never cleared here, so callers reset it.
     */
    private static int request(String method, String url, String type, String body, StringBuilder answer) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-EcmRepUniqueNameEnc", "demo");
        connection.setRequestProperty("X-EcmRepKeyEnc", "0123456789-key");
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", type);
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        int code = connection.getResponseCode();
        answer.append(new String((code < 400 ? connection.getInputStream() : connection.getErrorStream()).readAllBytes(),
                StandardCharsets.UTF_8));
        return code;
    }

    @Test
    public void startDeployAndStopServe() throws Exception {
        File server = new File(tmp.getRoot(), "server");
        int http = start(server, "/hello/", war(tmp.newFolder("a"), "hello.war"));
        // The console reported the shutdown port it was given, and a second start-local on that
        // port is refused while the first server holds it.
        int port = shutdownPort;
        assertTrue(output, output.contains("shutdown-port        : " + port));
        assertEquals(1, console("start-local", "-l", server.getPath(), "--shutdown-port", Integer.toString(port)));
        assertTrue(output, output.contains("already in use"));

        HttpURLConnection page = (HttpURLConnection) new URL("http://localhost:" + http + "/hello/index.html").openConnection();
        assertEquals(200, page.getResponseCode());

        assertEquals(output, 0, console("stop-local", "--shutdown-port", Integer.toString(port)));
        // Cleared so the @After hook does not send a second stop.
        shutdownPort = -1;
        // Polls for up to 30 seconds, connecting every 200 ms; the first refused connection means
        // the server has closed its shutdown port.
        long end = System.currentTimeMillis() + 30000;
        boolean open = true;
        while (open && System.currentTimeMillis() < end) {
            try (Socket socket = new Socket("localhost", port)) {
                Thread.sleep(200);
            } catch (IOException e) {
                open = false;
            }
        }
        assertFalse("server still listens", open);
    }

    /** What the osgi> console on PORT answers to COMMANDS (through 021's console client). */
    private static String osgi(int port, String... commands) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            // The osgi> console is reached on the same port that was passed as --shutdown-port.
            Console osgi = new Console("localhost", port);
            osgi.setEcho(Console.Echo.ON);
            osgi.connect();
            for (String command : commands) {
                osgi.command(command);
            }
            osgi.close();
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    public void clientServiceTakesTheEcmserverDestination() throws Exception {
        File server = new File(tmp.getRoot(), "server");
        install(server);
        // A port from freePort with nothing started on it, so calls through this URL must end in
        // Connection refused.
        String url = "http://localhost:" + freePort() + "/n/json";
        Files.write(new File(server, "config_master/service.destinations/destinations/ecmserver").toPath(),
                Arrays.asList("Type=HTTP", "URL=" + url));
        shutdownPort = freePort();
        assertEquals(output, 0, console("start-local", "-l", server.getPath(), "--shutdown-port", Integer.toString(shutdownPort)));

        // The first line binds e to the registered EcmService in the console session; the second
        // connects through the ecmserver destination, the third names a destination that does not
        // exist.
        String answers = osgi(shutdownPort, "e = $.context getService ($.context getServiceReference com.sap.ecm.api.EcmService)",
                "$e connect r 0123456789-key", "$e connect r 0123456789-key no-such-destination");
        assertTrue(answers, answers.contains("Cannot access \"" + url + "\": Connection refused"));
        assertTrue(answers, answers.contains("Specified destination no-such-destination not found."));
    }

    @Test
    public void writeBlockAtTheConsoleStopsCmisWrites() throws Exception {
        String n = "http://localhost:" + start(new File(tmp.getRoot(), "server"), "/n/persistencetest") + "/n";
        StringBuilder answer = new StringBuilder();
        // Creates repository demo over HTTP; the same name and key also go into the headers of
        // every request.
        assertEquals(201, request("PUT", n + "/repositories/demo", "application/json; charset=UTF-8",
                "{\"visibility\":\"protected\",\"key\":\"0123456789-key\",\"appId\":\"app\"}", answer));
        // Pulls the id out of the JSON answer: ..."repositoryId":"r1"... becomes r1; without a
        // match replaceAll leaves the whole answer.
        String id = answer.toString().replaceAll(".*\"repositoryId\":\"(\\w+)\".*", "$1");
        // (?s) lets .* cross the console's line breaks, keeping only the word after content db:.
        String db = osgi(shutdownPort, "ecmShowRepository -r " + id + " -t default").replaceAll("(?s).*content db: (\\S+).*", "$1");
        // Form fields of a createFolder action; the folder name is appended as the last value.
        String folder = "cmisaction=createFolder&propertyId[0]=cmis:objectTypeId&propertyValue[0]=cmis:folder"
                + "&propertyId[1]=cmis:name&propertyValue[1]=";
        String root = n + "/json/" + id + "/root";
        assertEquals(201, request("POST", root, "application/x-www-form-urlencoded", folder + "a", answer));
        assertTrue(osgi(shutdownPort, "ecmWriteBlock " + db + " 1").contains("Done"));
        // With writes blocked on that database the same kind of request answers 409; after
        // unblocking, folder b is created with 201.
        assertEquals(409, request("POST", root, "application/x-www-form-urlencoded", folder + "b", answer));
        assertTrue(osgi(shutdownPort, "ecmWriteUnblock " + db).contains("Done"));
        assertEquals(201, request("POST", root, "application/x-www-form-urlencoded", folder + "b", answer));
    }

    /** The test WAR NAME.war: web.xml of the test resources' folder NAME, the servlet's class and the libraries. */
    private File testWar(String name, Class<?> servlet, File... libs) throws IOException {
        File war = new File(tmp.newFolder(name), name + ".war");
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(war))) {
            jar.putNextEntry(new ZipEntry("WEB-INF/web.xml"));
            jar.write(getClass().getResourceAsStream("/" + name + "/WEB-INF/web.xml").readAllBytes());
            // Only the servlet's own class file is copied, into a path fixed to the package
            // com.sap.core.sdk.cmd, so the servlet must not depend on nested classes.
            jar.putNextEntry(new ZipEntry("WEB-INF/classes/com/sap/core/sdk/cmd/" + servlet.getSimpleName() + ".class"));
            jar.write(servlet.getResourceAsStream(servlet.getSimpleName() + ".class").readAllBytes());
            for (File lib : libs) {
                jar.putNextEntry(new ZipEntry("WEB-INF/lib/" + lib.getName()));
                jar.write(Files.readAllBytes(lib.toPath()));
            }
        }
        return war;
    }

    @Test
    public void webApplicationReadsDestinationsThroughJndi() throws Exception {
        File war = testWar("jndi", DestinationServlet.class);
        File server = new File(tmp.getRoot(), "server");
        String jndi = "http://localhost:" + start(server, "/jndi/", war) + "/jndi/";
        StringBuilder answer = new StringBuilder();
        // The empty path after /jndi/ makes the servlet answer with the configuration's class
        // name.
        assertEquals(200, request("GET", jndi, null, null, answer));
        assertEquals(LocalConnectivityConfiguration.class.getName(), answer.toString());

        // The destination file is written while the server runs, and the next request already gets
        // its URL.
        Files.write(new File(server, "config_master/service.destinations/destinations/backend").toPath(),
                "Name=backend\nType=HTTP\nURL=http://localhost:1/backend\n".getBytes(StandardCharsets.UTF_8));
        answer.setLength(0);
        assertEquals(200, request("GET", jndi + "backend", null, null, answer));
        assertEquals("http://localhost:1/backend", answer.toString());
    }

    @Test
    public void webApplicationRunsItsOwnClientApi() throws Exception {
        // 031's jar alone: the classes of stubs/ and 001_sap come from their bundles
        File war = testWar("client", ClientServlet.class,
                new File("target/sdk/repository/plugins").listFiles((dir, name) -> name.startsWith("031_impl-"))[0]);
        String client = "http://localhost:" + start(new File(tmp.getRoot(), "server"), "/n/persistencetest", war) + "/client/";
        StringBuilder answer = new StringBuilder();
        // The path name shop becomes the repository name, so the servlet answers hello shop.
        assertEquals(200, request("GET", client + "shop", null, null, answer));
        assertEquals("hello shop", answer.toString());
    }

    @Test
    public void startAndDeployCheckTheirInput() throws Exception {
        File empty = tmp.newFolder("empty");
        // An empty folder is no server installation, so start-local refuses it.
        assertEquals(1, console("start-local", "-l", empty.getPath(), "--shutdown-port", Integer.toString(freePort())));
        assertTrue(output, output.contains("does not point to a valid server installation directory"));
        File one = war(tmp.newFolder("one"), "x.war");
        File two = war(tmp.newFolder("two"), "x.war");
        // A WAR file and a folder holding another x.war give the same source name twice, which
        // deploy-local refuses with this message rather than the missing-server one.
        assertEquals(1, console("deploy-local", "-l", empty.getPath(), "-s", one.getPath() + "," + two.getParent()));
        assertTrue(output, output.contains("Duplicate source file names specified"));
        assertEquals(1, console("deploy-local", "-l", empty.getPath(), "-s", one.getPath()));
        assertTrue(output, output.contains("No local server instance found in"));
    }
}
