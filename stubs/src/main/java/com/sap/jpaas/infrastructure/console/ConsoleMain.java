// Stand-in for the console program (outside code): tools/console.sh <command> [options].
// Commands are registered by their modules in META-INF/services/
// com.sap.jpaas.infrastructure.console.command.PropertiesCommand and found by getName().
package com.sap.jpaas.infrastructure.console;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.ParameterException;
import com.sap.jpaas.infrastructure.console.command.PropertiesCommand;
import com.sap.jpaas.infrastructure.console.exception.CommandException;
import com.sap.jpaas.infrastructure.console.model.Hidden;

import java.util.Arrays;
import java.util.Iterator;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

public final class ConsoleMain {

    private ConsoleMain() {
    }

    public static void main(String[] args) {
        System.exit(run(args));
    }

    /** Runs one command and returns the exit code. */
    public static int run(String[] args) {
        String name = args.length > 0 ? args[0] : "";
        StringBuilder names = new StringBuilder();
        PropertiesCommand command = null;
        Iterator<PropertiesCommand> commands = ServiceLoader.load(PropertiesCommand.class).iterator();
        while (command == null && commands.hasNext()) {
            try {
                PropertiesCommand candidate = commands.next();
                if (candidate.getName().equals(name)) {
                    command = candidate;
                } else if (!candidate.getClass().isAnnotationPresent(Hidden.class)) {
                    names.append(String.format("   %1$-20s %2$s%n", candidate.getName(), candidate.getGroup()));
                }
            } catch (ServiceConfigurationError e) {
                System.err.println(e.getMessage() + (e.getCause() == null ? "" : ": " + e.getCause().getMessage()));
            }
        }
        if (command == null) {
            System.err.println((name.isEmpty() ? "No command given" : "Unknown command: " + name)
                    + ". Usage: console.sh <command> [options]; commands:");
            System.err.print(names);
            return 1;
        }
        JCommander parser = JCommander.newBuilder().addObject(command).programName(name).build();
        try {
            parser.parse(Arrays.copyOfRange(args, 1, args.length));
            command.init();
            try {
                command.run();
            } finally {
                command.cleanup();
            }
            return 0;
        } catch (ParameterException e) {
            System.err.println(e.getMessage());
            parser.usage();
            return 1;
        } catch (CommandException e) {
            System.err.println(e.getMessage());
            return e.getExitCode();
        }
    }
}
