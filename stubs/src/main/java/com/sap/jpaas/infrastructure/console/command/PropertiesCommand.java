// Stand-in for the console framework's base command (outside code). The console (ConsoleMain)
// parses the options of a command's JCommander fields, then calls init, run and cleanup.
package com.sap.jpaas.infrastructure.console.command;

public abstract class PropertiesCommand {

    public abstract String getName();

    public String getGroup() {
        return "";
    }

    public void init() {
    }

    public abstract void run();

    public void cleanup() {
    }

    public Object runForStructuredOutput() {
        run();
        return null;
    }
}
