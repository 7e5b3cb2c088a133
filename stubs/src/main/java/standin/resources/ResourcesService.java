// Stand-in for the remote resources file service (outside code, not served), for the resource
// commands of 011_cmd: stores the uploaded files in a folder, one subfolder per account, and answers
// PUT (204), DELETE (204/404), HEAD (204/404) and GET (list as JSON, or a file's bytes) under
// /resources/v1/accounts/{account}/files/. One user with one password may use one account:
// other or missing credentials get 401 with a Basic challenge, another account 403.
// Start: java -cp <stubs jar> standin.resources.ResourcesService PORT FOLDER USER PASSWORD ACCOUNT
package standin.resources;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class ResourcesService {

    private static final String PREFIX = "/resources/v1/accounts/";
    private static final String FILES = "/files/";

    private final HttpServer server;
    private final File store;
    private final String credentials;
    private final String user;
    private final String account;

    public ResourcesService(int port, File store, String user, String password, String account) throws IOException {
        this.store = store;
        this.user = user;
        this.account = account;
        this.credentials = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PREFIX, this::handle);
    }

    public static void main(String[] args) throws IOException {
        ResourcesService service = new ResourcesService(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3], args[4]);
        service.start();
        System.out.println("Resources service on port " + service.getPort() + ", files in " + args[1]);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (InputStream body = exchange.getRequestBody()) {
            if (!credentials.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"resources\"");
                send(exchange, 401, null);
                return;
            }
            String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
            int files = path.indexOf(FILES);
            if (files < 0) {
                send(exchange, 404, null);
                return;
            }
            String requested = path.substring(0, files);
            if (!requested.equals(account)) {
                send(exchange, 403, "User " + user + " has no rights for account " + requested);
                return;
            }
            String name = path.substring(files + FILES.length());
            Path folder = new File(store, account).toPath().toAbsolutePath().normalize();
            Path file = folder.resolve(name).normalize();
            if (!file.startsWith(folder)) {
                send(exchange, 400, "Invalid resource name");
                return;
            }
            switch (exchange.getRequestMethod()) {
            case "PUT":
                Files.createDirectories(file.getParent());
                Files.copy(body, file, StandardCopyOption.REPLACE_EXISTING);
                send(exchange, 204, null);
                break;
            case "DELETE":
                send(exchange, Files.isRegularFile(file) && file.toFile().delete() ? 204 : 404, null);
                break;
            case "HEAD":
                send(exchange, Files.isRegularFile(file) ? 204 : 404, null);
                break;
            case "GET":
                if (name.isEmpty()) {
                    send(exchange, 200, list(folder));
                } else if (Files.isRegularFile(file)) {
                    exchange.sendResponseHeaders(200, Files.size(file));
                    try (OutputStream out = exchange.getResponseBody()) {
                        Files.copy(file, out);
                    }
                } else {
                    send(exchange, 404, null);
                }
                break;
            default:
                send(exchange, 405, null);
            }
        } finally {
            exchange.close();
        }
    }

    /** JSON array of {filePath, lastModified (ms), size (bytes)}, paths relative to the account folder. */
    private static String list(Path folder) throws IOException {
        if (!Files.isDirectory(folder)) {
            return "[]";
        }
        try (Stream<Path> walk = Files.walk(folder)) {
            List<Path> found = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
            StringBuilder json = new StringBuilder("[");
            for (Path file : found) {
                String name = folder.relativize(file).toString().replace(File.separatorChar, '/');
                json.append(json.length() > 1 ? "," : "").append("{\"filePath\":\"")
                        .append(name.replace("\\", "\\\\").replace("\"", "\\\"")).append("\",\"lastModified\":")
                        .append(Files.getLastModifiedTime(file).toMillis()).append(",\"size\":").append(Files.size(file)).append('}');
            }
            return json.append(']').toString();
        }
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        if (text == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
