// Stand-in for the console framework's command that talks to a landscape host (outside code).
package com.sap.jpaas.infrastructure.console.command;

import com.beust.jcommander.Parameter;
import com.sap.jpaas.infrastructure.console.util.CheckHelper;

public abstract class RemoteCommand extends PropertiesCommand {

    @Parameter(names = { "-h", "--host" }, description = "Landscape host, e.g. https://host:port (https:// is added when no scheme is given)")
    private String host;

    @Parameter(names = { "-u", "--user" }, description = "User name")
    private String user;

    @Parameter(names = { "-p", "--password" }, description = "Password (asked for when left out and a terminal is present)")
    private String password;

    @Override
    public void init() {
        CheckHelper.checkArgSpecified("-h", "--host", host);
        CheckHelper.checkArgSpecified("-u", "--user", user);
        if (password == null && System.console() != null) {
            char[] typed = System.console().readPassword("Password for %s: ", user);
            password = typed == null ? null : new String(typed);
        }
        CheckHelper.checkArgSpecified("-p", "--password", password);
    }

    public String getHost() {
        if (host == null || host.contains("://")) {
            return host;
        }
        return "https://" + host;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
