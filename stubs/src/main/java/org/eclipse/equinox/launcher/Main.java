// Stand-in for the Equinox launcher running the p2 director (outside code), as install-local calls it:
// -application org.eclipse.equinox.p2.director -destination DIR -repository file:<sdk>/repository ...
// Installing is copying the server that the SDK's repository/ folder holds into DIR.
package org.eclipse.equinox.launcher;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

public class Main {

    public static void main(String[] args) throws IOException {
        String destination = null;
        String repository = null;
        String unit = null;
        // -installIU only names the unit in the message, and every other argument is ignored;
        // nothing is resolved against the repository's metadata as the p2 director would.
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("-destination")) {
                destination = args[i + 1];
            } else if (args[i].equals("-repository")) {
                repository = args[i + 1];
            } else if (args[i].equals("-installIU")) {
                unit = args[i + 1];
            }
        }
        if (destination == null || repository == null) {
            throw new IllegalArgumentException("-destination and -repository are required");
        }
        Path source = Paths.get(URI.create(repository));
        Path target = Paths.get(destination);
        System.out.println("Installing " + unit + " from " + source);
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = target.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(file, copy, StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        System.out.println("Operation completed");
    }
}
