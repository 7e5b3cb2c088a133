/*
 * Drives the resource commands end to end through ConsoleMain against a ResourcesService started
 * fresh for each test. That service uses a temporary store folder, the user "user", the password
 * "secret" and the account "acc". Uploaded resources appear as files under store/<account>/<name>,
 * so tests check the store directly. The console helper supplies the missing options, feeds the
 * given text to standard input and captures stdout and stderr into output. It returns the exit
 * code, which the tests expect to be 0 on success and 1 on failure. The last two tests exercise
 * the input reader and the name check without a server.
 */
package com.sap.cloud.resources.filemanagement.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sap.cloud.resources.filemanagement.cmd.io.ConsoleInputReader;
import com.sap.cloud.resources.filemanagement.cmd.validation.InvalidResourceNameCheck;
import com.sap.cloud.resources.filemanagement.cmd.validation.ResourceFileValidationException;
import com.sap.jpaas.infrastructure.console.ConsoleMain;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.resources.ResourcesService;

/** The resource commands through the console against the stand-in of the resources service. */
public class ResourceCommandsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ResourcesService service;
    private File store;
    /**
     * Printed after each command; a test that finds output ending with it knows the command left
     * System.out open.
     */
    private static final String END = "<end>";
    /**
     * Holds the text of the most recent console call and serves as the message of the assertions
     * that follow.
     */
    private String output;

    @Before
    public void startService() throws Exception {
        store = tmp.newFolder("store");
        // Port 0 leaves the choice of port to the service, and console reads it back through
        // getPort.
        service = new ResourcesService(0, store, "user", "secret", "acc");
        service.start();
    }

    @After
    public void stopService() {
        service.stop();
    }

    /** Runs a command as user/secret on this machine (the client adds "deployment." to the host). */
    private int console(String input, String... args) {
        // Copied into an ArrayList because Arrays.asList has a fixed size and options are appended
        // below.
        List<String> all = new ArrayList<>(Arrays.asList(args));
        // The password "secret" is added only when the caller gives no -p, so "-p wrong" is sent
        // as the only password.
        if (!all.contains("-p")) {
            all.addAll(Arrays.asList("-p", "secret"));
        }
        // Host and user are always appended after the caller's arguments.
        all.addAll(Arrays.asList("-h", "http://localhost:" + service.getPort(), "-u", "user"));
        // The original streams are kept so the finally block can restore them even when run
        // throws.
        PrintStream out = System.out;
        PrintStream err = System.err;
        InputStream in = System.in;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush, so text printed before a failure still reaches the buffer.
        PrintStream capture = new PrintStream(buffer, true);
        System.setOut(capture);
        // stderr shares the buffer, so error messages are found in output as well.
        System.setErr(capture);
        // Prompts read their y or n answers from this text; an empty string gives no answers.
        System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
        try {
            return ConsoleMain.run(all.toArray(new String[0]));
        } finally {
            capture.print(END); // lost if the command closed System.out
            System.setOut(out);
            System.setErr(err);
            System.setIn(in);
            // Set in finally, so output is filled even when the command throws.
            output = buffer.toString();
        }
    }

    /**
     * Writes a UTF-8 file in the temporary root and returns it for use as -l.
     */
    private File file(String name, String content) throws Exception {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void uploadListAndDelete() throws Exception {
        File a = file("a.txt", "first");
        // Without -n, the resource takes the local file name, here a.txt.
        assertEquals(output, 0, console("", "upload-resource", "-a", "acc", "-l", a.getPath()));
        assertTrue(output, output.contains("Resource uploaded: 'a.txt'"));
        // A name with a slash is stored nested, at acc/dir/b.txt.
        assertEquals(output, 0, console("", "upload-resource", "-a", "acc", "-l", a.getPath(), "-n", "dir/b.txt"));
        assertEquals("first", new String(Files.readAllBytes(new File(store, "acc/dir/b.txt").toPath()), StandardCharsets.UTF_8));

        // A char array of 1536 NULs becomes 1536 'x' characters, which is 1536 bytes in UTF-8. -w
        // overwrites a.txt without asking.
        File changed = file("a2.txt", new String(new char[1536]).replace('\0', 'x'));
        assertEquals(output, 0, console("", "upload-resource", "-a", "acc", "-l", changed.getPath(), "-n", "a.txt", "-w"));
        assertEquals(1536, new File(store, "acc/a.txt").length());
        // without -w the existing resource is kept unless the answer is y
        assertEquals(output, 0, console("n\n", "upload-resource", "-a", "acc", "-l", a.getPath()));
        assertTrue(output, output.contains("'a.txt' already exists in the repository"));
        assertEquals(1536, new File(store, "acc/a.txt").length());
        // The answer "y" lets the 5-byte content "first" replace the 1536-byte file.
        assertEquals(output, 0, console("y\n", "upload-resource", "-a", "acc", "-l", a.getPath()));
        assertEquals(5, new File(store, "acc/a.txt").length());

        // Time 0 is the epoch, so the listing shows a 19xx year: 1970, or 1969 in zones behind
        // UTC. The regex allows both.
        new File(store, "acc/dir/b.txt").setLastModified(0);
        assertEquals(output, 0, console("", "list-resources", "-a", "acc"));
        // (?s) lets .* cross line breaks. Each entry has a name, a dd-Mon-yyyy date and a size of
        // "5 B", and a.txt is listed before dir/b.txt.
        assertTrue(output, output.matches("(?s).*a\\.txt +\\d\\d-\\w{3}-\\d{4} +5 B.*dir/b\\.txt +\\d\\d-\\w{3}-19\\d\\d +5 B.*"));
        assertTrue(output, output.endsWith(END));

        // -s deletes without prompting, so no input is needed.
        assertEquals(output, 0, console("", "delete-resource", "-a", "acc", "-n", "dir/b.txt", "-s"));
        assertTrue(output, output.contains("Resource deleted: 'dir/b.txt'"));
        assertFalse(new File(store, "acc/dir/b.txt").exists());
        // Deleting the resource again fails with exit code 1 and a not-found message.
        assertEquals(1, console("", "delete-resource", "-a", "acc", "-n", "dir/b.txt", "-s"));
        assertTrue(output, output.contains("Resource 'dir/b.txt' not found in account 'acc'"));
        // Without -s the command asks first; the answer "n" keeps a.txt yet still exits 0.
        assertEquals(output, 0, console("n\n", "delete-resource", "-a", "acc", "-n", "a.txt"));
        assertTrue(new File(store, "acc/a.txt").exists());

        assertEquals(output, 0, console("", "delete-resource", "-a", "acc", "-n", "a.txt", "-s"));
        assertEquals(output, 0, console("", "list-resources", "-a", "acc"));
        assertTrue(output, output.contains("No resources found in account 'acc'"));
    }

    @Test
    public void wrongPasswordAndForeignAccountAreRefused() throws Exception {
        // A wrong password, an account the user may not use and a missing -a each exit 1 with
        // their own message.
        assertEquals(1, console("", "list-resources", "-a", "acc", "-p", "wrong"));
        assertTrue(output, output.contains("Wrong user name or password"));
        assertEquals(1, console("", "list-resources", "-a", "other"));
        assertTrue(output, output.contains("Authorization failed. Check if:"));
        assertEquals(1, console("", "list-resources"));
        assertTrue(output, output.contains("Missing required parameter -a, --account"));
    }

    @Test
    public void uploadChecksFileAndNames() throws Exception {
        // A location that does not exist and a location that is a folder are both refused.
        assertEquals(1, console("", "upload-resource", "-a", "acc", "-l", new File(tmp.getRoot(), "none.txt").getPath()));
        assertTrue(output, output.contains("Invalid value in parameter --location"));
        assertEquals(1, console("", "upload-resource", "-a", "acc", "-l", tmp.getRoot().getPath()));
        assertTrue(output, output.contains("The provided value for --location points to a"));
        File spaced = file("a b.txt", "x");
        // The file name "a b.txt" cannot serve as a resource name. The -n names that follow show
        // "a_b.txt" refused and "a-b.txt" accepted.
        assertEquals(1, console("", "upload-resource", "-a", "acc", "-l", spaced.getPath()));
        assertTrue(output, output.contains("File name of the resource must be in English"));
        assertEquals(1, console("", "upload-resource", "-a", "acc", "-l", spaced.getPath(), "-n", "a_b.txt"));
        assertEquals(output, 0, console("", "upload-resource", "-a", "acc", "-l", spaced.getPath(), "-n", "a-b.txt"));
        assertTrue(new File(store, "acc/a-b.txt").isFile());
    }

    @Test
    public void redirectedAnswersAreReadOneAfterAnother() {
        InputStream in = System.in;
        // Two answers in one stream; each new reader below must take exactly one line. The check
        // passes only if the first reader leaves the second line for the next one.
        System.setIn(new ByteArrayInputStream("y\nn\n".getBytes(StandardCharsets.UTF_8)));
        try {
            assertEquals("y", new ConsoleInputReader(null).readLine());
            assertEquals("n", new ConsoleInputReader(null).readLine());
        } finally {
            System.setIn(in);
        }
    }

    @Test(expected = ResourceFileValidationException.class)
    public void resourceNameAllowsNoBlank() throws Exception {
        // A blank in the last part of a nested name makes validate throw.
        new InvalidResourceNameCheck().validate("dir/a b.txt");
    }
}
