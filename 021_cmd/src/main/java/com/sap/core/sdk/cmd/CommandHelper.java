/*
 * Holds the constants shared by the local-server commands: group name, default ports and parameter
 * help texts. It also finds the SDK installation from the running JVM's class path. getSdkPath
 * calls getCommandArchivePath, which takes the first class path entry containing the command
 * archive name and canonicalizes it. traverseUp then walks up to the nearest directory named tools
 * and takes its parent, which counts as the SDK root only if it has a repository subdirectory.
 * Both results are cached in static fields. copyFileReplace copies a text file line by line,
 * replacing literal strings.
 */
package com.sap.core.sdk.cmd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Base command helper which provides command constants and common functionality.
 */
public class CommandHelper {

    static final String COMMAND_GROUP = "local-server";

    static final int DEFAULT_SHUTDOWN_PORT = 8003;
    static final int DEFAULT_JMX_PORT = 1717;
    static final int DEFAULT_HTTP_PORT = 8080;
    static final int DEFAULT_HTTPS_PORT = 8443;
    static final int DEFAULT_AJP_PORT = 8009;

    static final int CONSOLE_PORT_TIMEOUT = 60;
    static final int DEFAULT_WAIT_URL_TIMEOUT = 180; // in seconds
    static final String PARAM_DESCR_LOCATION = "Local server installation directory";
    static final String PARAM_DESCR_SHUTDOWN_PORT = "Shutdown port opened by server (default: " +
            DEFAULT_SHUTDOWN_PORT + ")";
    static final String PARAM_DESCR_HTTP_PORT = "HTTP port opened by server (default: " + DEFAULT_HTTP_PORT + ")";
    static final String PARAM_DESCR_HTTPS_PORT = "HTTPS port opened by server (default: " + DEFAULT_HTTPS_PORT + ")";
    static final String PARAM_DESCR_AJP_PORT = "AJP port opened by server (default: " + DEFAULT_AJP_PORT + ")";
    static final String PARAM_DESCR_JMX_PORT = "JMX port opened by server (default: " + DEFAULT_JMX_PORT + "; "
            + "JVM system property com.sun.management.jmxremote.port)";
    static final String PARAM_DESCR_HTTP_PROXY_HOST = "JVM system property http.ProxyHost (default: none)";
    static final String PARAM_DESCR_HTTP_PROXY_PORT = "JVM system property http.ProxyPort (default: none)";
    static final String PARAM_DESCR_HTTPS_PROXY_HOST = "JVM system property https.ProxyHost (default: none)";
    static final String PARAM_DESCR_HTTPS_PROXY_PORT = "JVM system property https.ProxyPort (default: none)";
    static final String PARAM_DESCR_HTTP_NON_PROXY_HOSTS = "JVM system property http.nonProxyHosts (default: none)";
    static final String PARAM_DESCR_WAIT_URL =
            "Waits for a 2xx response from the specified URL before exiting";
    static final String PARAM_DESCR_WAIT_URL_TIMEOUT =
            "Seconds to wait for a 2xx response from the wait-url before exiting (default: "
            + DEFAULT_WAIT_URL_TIMEOUT + ")";
    static final String PARAM_DESCR_DEPLOY_SOURCE =
            "Source for deployment (comma separated list of WAR files or folders containing one or more WAR files)";

    static final String DEPRECATED_PARAM_DESCR_HTTP_PORT = "Deprecated parameter replaced by --http-port";
    static final String DEPRECATED_PARAM_DESCR_HTTPS_PORT = "Deprecated parameter replaced by --https-port";
    static final String DEPRECATED_PARAM_DESCR_AJP_PORT = "Deprecated parameter replaced by --ajp-port";
    static final String DEPRECATED_PARAM_DESCR_JMX_PORT = "Deprecated parameter replaced by --jmx-port";
    static final String DEPRECATED_PARAM_DESCR_HTTP_PROXY_HOST = "Deprecated parameter replaced by --http-proxy-host";
    static final String DEPRECATED_PARAM_DESCR_HTTP_PROXY_PORT = "Deprecated parameter replaced by --http-proxy-port";
    static final String DEPRECATED_PARAM_DESCR_HTTPS_PROXY_HOST = "Deprecated parameter replaced by --https-proxy-host";
    static final String DEPRECATED_PARAM_DESCR_HTTPS_PROXY_PORT = "Deprecated parameter replaced "
            + "by --https-proxy-port";
    static final String DEPRECATED_PARAM_DESCR_DEBUG = "Deprecated and no longer necessary"
            + " to enable verbose debug output";
    static final String DEPRECATED_PARAM_DESCR_CONSOLE_PORT = "Deprecated parameter replaced by --shutdown-port";
    static final String DEPRECATED_PARAM_DESCR_WAIT_URL = "Deprecated parameter replaced by --wait-url";
    static final String DEPRECATED_PARAM_DESCR_WAIT_URL_TIMEOUT = "Deprecated parameter replaced "
            + "by --wait-url-timeout";
    /**
     * Has {0} and {1} placeholders, with {1} used twice, for the deprecated parameter and its
     * replacement.
     */
    static final String DUPLICATE_PARAMETER_MSG =
            "Deprecated parameter {0} must not be used with equivalent parameter {1}. Please use {1} only.";

    static final String P2_REPOSITORY_PATH = "repository";

    private static final String COMMAND_ARCHIVE = "neo-sdk-cmd-commands";
    private static final String SDK_SUBDIRECTORY_PATH = "tools";
    private static final String DESTINATION_PATH_DEFAULT = "server";

    private static File sdkPath = null;
    private static File archivePath = null;

    /**
     * Falls back to the current working directory when no SDK root is found, giving ./server
     * instead of <sdk>/server.
     */
    static File getDefaultServerDestination() {
        File sdkRoot = getSdkPath();
        if (sdkRoot == null) {
            sdkRoot = new File(".");
        }
        return new File(sdkRoot, DESTINATION_PATH_DEFAULT);
    }

    static File getSdkPath() {
        if (sdkPath == null) {
            File archivePath = getCommandArchivePath();
            // Example: an archive at /sdk/tools/lib/neo-sdk-cmd-commands.jar walks up to
            // /sdk/tools and yields /sdk. A null result means no ancestor is named tools.
            sdkPath = traverseUp(archivePath);

            // check that SDK includes local server
            if (sdkPath != null) {
                File serverRepoPath = new File(sdkPath, P2_REPOSITORY_PATH);
                // A root without a repository subdirectory is treated as not found. Because
                // sdkPath goes back to null, the whole lookup runs again on the next call.
                if (!serverRepoPath.exists()) {
                    sdkPath = null;
                }
            }
        }

        return sdkPath;
    }

    static File getCommandArchivePath() {
        if (archivePath == null) {
            final String classPath = getJavaClassPath();

            String path = null;
            // Entries are split on the platform path separator and matched by substring, so the
            // first entry whose path contains the archive name anywhere wins, even if it is a
            // directory.
            for (String s : classPath.split(File.pathSeparator)) {
                if (s.contains(COMMAND_ARCHIVE)) {
                    path = s;
                    break;
                }
            }
            if (path == null) {
                throw new RuntimeException("Error during SDK path evaluation:"
                        + " java class path didn't contain command archive");
            }

            // Canonicalizing makes the path absolute and resolves relative parts and symbolic
            // links, so traverseUp walks real parent directories. A bare relative entry such as a
            // jar name alone would have no parent to walk.
            archivePath = getCanonicalFile(new File(path));
        }

        return archivePath;
    }

    static void copyFileReplace(File srcFile, File dstFile, String searchText, String replacementText)
            throws IOException {
        // Wraps the single pair in a map so that both overloads share one implementation.
        Map<String, String> replacements = new HashMap<>(1);
        replacements.put(searchText, replacementText);
        copyFileReplace(srcFile, dstFile, replacements);
    }

    /**
     * All entries are applied to each line in one pass, so a replacement value that equals another
     * key is not replaced again.
     */
    static void copyFileReplace(File srcFile, File dstFile, Map<String, String> replacements) throws IOException {
        BufferedReader in = new BufferedReader(new FileReader(srcFile));
        PrintWriter out = new PrintWriter(new FileWriter(dstFile));
        // Each key is quoted so regex metacharacters match literally, and the keys are joined as
        // alternatives. Where one key is a prefix of another at the same position, the key that
        // comes first in the map's iteration order wins.
        Pattern keys = Pattern.compile(replacements.keySet().stream().map(Pattern::quote).collect(Collectors.joining("|")));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                // quoteReplacement keeps $ and backslash in replacement values literal. Example:
                // with the entry ${port} to 8080, the line port=${port} becomes port=8080.
                line = keys.matcher(line).replaceAll(m -> Matcher.quoteReplacement(replacements.get(m.group())));
                // println ends each line with the platform line separator, whatever the source
                // file used. Both files are read and written in the platform default charset.
                out.println(line);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    private static String getJavaClassPath() {
        String classPath = System.getProperty("java.class.path");
        if (classPath == null) {
            throw new RuntimeException("Error during SDK path evaluation: java.class.path = null");
        }

        return classPath;
    }

    private static File getCanonicalFile(File path) {
        try {
            return path.getCanonicalFile();
        } catch (IOException e) {
            throw new RuntimeException("Error during SDK path evaluation:"
                    + " couldn't get canonical file representation for " + path, e);
        }
    }

    /**
     * Checks the file itself first, then each parent, stopping at the first whose name is exactly
     * tools. Returns that directory's parent, or null if the walk passes the file system root
     * without a match.
     */
    private static File traverseUp(File file) {
        while (file != null && !file.getName().equals(SDK_SUBDIRECTORY_PATH)) {
            file = file.getParentFile();
        }
        if (file == null) {
            return null;
        }

        return file.getParentFile();
    }

}
