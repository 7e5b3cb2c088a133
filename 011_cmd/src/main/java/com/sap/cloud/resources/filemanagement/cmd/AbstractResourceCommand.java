/*
 * Base for the resource console commands. run checks the arguments, then prints the requested
 * operation with its arguments, then calls the subclass's execute, and turns client failures from
 * execute into console exceptions. Subclasses connect through getResourceManager, which creates
 * the HTTP client kept in httpClient and builds a ResourceManager for the host and account.
 * cleanup later shuts that client's connection manager down. Subclasses extend checkArguments by
 * calling super first, and they add name/value pairs to the printed operation through
 * getDumpArguments.
 */
package com.sap.cloud.resources.filemanagement.cmd;

import com.beust.jcommander.ParameterException;
import com.sap.cloud.resources.filemanagement.client.AuthenticationException;
import com.sap.cloud.resources.filemanagement.client.ResourceManager;
import com.sap.cloud.resources.filemanagement.client.ResourceManagerFactory;
import com.sap.cloud.resources.filemanagement.client.ResourceOperationException;
import com.sap.cloud.resources.filemanagement.client.UnauthorizedException;
import com.sap.jpaas.infrastructure.console.command.AccountCommand;
import com.sap.jpaas.infrastructure.console.exception.BackendException;
import com.sap.jpaas.infrastructure.console.exception.FrontendException;
import com.sap.jpaas.infrastructure.console.exception.ValidationException;
import com.sap.jpaas.infrastructure.console.util.CheckHelper;
import com.sap.jpaas.infrastructure.console.util.DumpHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.log4j.Logger;

/**
 * Base handler class for the resource commands.
 * 
 */
public abstract class AbstractResourceCommand extends AccountCommand {

    private static final Logger LOGGER = Logger.getLogger(AbstractResourceCommand.class);

    /**
     * Set only by getResourceManager, so it stays null when a command stops before connecting.
     * Each call replaces it, and cleanup shuts down only the latest client.
     */
    protected HttpClient httpClient;

    @Override
    public void run() {
        checkArguments();
        dumpOperation();

        // Only these three client exceptions are translated, and their causes go only to the log.
        // Console exceptions thrown by execute, such as a subclass's BackendException, pass
        // through unchanged.
        try {
            execute();
        } catch (UnauthorizedException ex) {
            LOGGER.error("Authorization failed", ex);
            throw new ValidationException(Constants.MSG_AUTHORIZATION_FAILED);
        } catch (AuthenticationException ex) {
            LOGGER.error("Authentication failed", ex);
            throw new com.sap.jpaas.infrastructure.console.exception.SecurityException("Wrong user name or password");
        } catch (ResourceOperationException ex) {
            LOGGER.error("Command execution failed", ex);
            throw new BackendException(
                "Cannot execute command. Try again later and if the issue persists contact SAP support.");
        }
    }

    @Override
    public void cleanup() {
        // Covers commands whose execute never called getResourceManager, e.g. a declined delete
        // confirmation.
        if (httpClient != null) {
            httpClient.getConnectionManager().shutdown();
        }
    }

    @Override
    public String getGroup() {
        return Constants.GROUP_NAME;
    }

    /**
     * Executes the command.
     * 
     * @throws ResourceOperationException
     */
    protected abstract void execute() throws ResourceOperationException;

    /**
     * Check the arguments of the command.
     * 
     * @throws ParameterException
     */
    protected void checkArguments() throws ParameterException {
        CheckHelper.checkArgSpecified("-a", "--account", account);
    }

    /**
     * Override this method to add information to the command list.
     */
    protected String[] getDumpArguments() {
        return new String[0];
    }

    /**
     * Gets instance of <code>ResourceManager</code> implementation.
     * 
     * @return instance of <code>ResourceManager</code> implementation
     * @throws FrontendException
     */
    protected ResourceManager getResourceManager() throws FrontendException {
        // Stored before the factory call, so cleanup can still release the client if creating the
        // manager fails.
        httpClient = getHttpClient();

        try {
            return getResourceManagerFactory().createResourceManager(httpClient, new URL(getHost()), getAccount());
        } catch (MalformedURLException e) {
            LOGGER.error("Invalid ladscape host. It should have been validated", e);
            throw new FrontendException("Invalid landscape host", e);
        }
    }

    /**
     * Gets instance of <code>ResourceManagerFactory</code> implementation
     * 
     * @return instance of <code>ResourceManagerFactory</code> implementation
     */
    protected ResourceManagerFactory getResourceManagerFactory() {
        return ResourceManagerFactory.getInstance();
    }

    protected HttpClient getHttpClient() throws ValidationException {
        return getHttpClient("/", 20000);
    }

    protected void dump(String pattern, Object... arguments) {
        DumpHelper.dumpWithNewLine(format(pattern, arguments));
    }

    /**
     * Patterns follow MessageFormat rules: {0} takes the first argument and a doubled single quote
     * prints one quote. For example, "Resource deleted: ''{0}''" with app.zip gives Resource
     * deleted: 'app.zip'. A pattern passed with no arguments is still parsed this way.
     */
    protected String format(String pattern, Object... arguments) {
        return MessageFormat.format(pattern, arguments);
    }

    private void dumpOperation() {
        List<String> args = new ArrayList<String>();
        // Host and account always lead, and subclass pairs follow them. For delete-resource with
        // name x the list is host, <host>, account, <account>, name, x, silent, false.
        Collections.addAll(args, new String[] { "host", getHost(), "account", getAccount() });
        for (String arg : getDumpArguments()) {
            args.add(arg);
        }
        
        // MSG_DUMP gets the command name, e.g. Requesting list-resources with arguments:.
        DumpHelper.dumpOperationList(getUser(), format(Constants.MSG_DUMP, getName()), args.toArray());
    }
}
