/*
 * Deletes one named resource from the account's repository, after the user confirms unless
 * --silent is given. checkArguments requires the account and then --name. execute asks for
 * confirmation before connecting, so a declined prompt sends no request. It then deletes through
 * the ResourceManager and prints the deleted name.
 */
package com.sap.cloud.resources.filemanagement.cmd;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;
import com.sap.cloud.resources.filemanagement.client.ResourceManager;
import com.sap.cloud.resources.filemanagement.client.ResourceNotFoundException;
import com.sap.cloud.resources.filemanagement.client.ResourceOperationException;
import com.sap.cloud.resources.filemanagement.cmd.io.ConsoleInputReader;
import com.sap.cloud.resources.filemanagement.cmd.io.InputReader;
import com.sap.jpaas.infrastructure.console.exception.BackendException;
import com.sap.jpaas.infrastructure.console.exception.FrontendException;
import com.sap.jpaas.infrastructure.console.model.Hidden;
import com.sap.jpaas.infrastructure.console.util.CheckHelper;

import org.apache.log4j.Logger;

@Hidden
@Parameters(commandDescription = Constants.COMMAND_DELETE_RESOURCE_DESCR)
public class DeleteResourceCommand extends AbstractResourceCommand {

    private static final Logger LOGGER = Logger.getLogger(DeleteResourceCommand.class);

    @Parameter(names = { Constants.PARAM_NAME_SHORT, Constants.PARAM_NAME_LONG },
        description = Constants.PARAM_DELETE_RES_NAME_DESCR)
    private String resName;

    @Parameter(names = { Constants.PARAM_SILENT_SHORT, Constants.PARAM_SILENT_LONG },
        description = Constants.PARAM_SILENT_DESCR)
    private boolean silent;

    @Override
    protected void execute() throws ResourceOperationException {
        if (!confirmDeletion()) {
            return;
        }

        // A missing resource becomes a BackendException naming the resource and account, e.g.
        // Resource 'x' not found in account 'acme'. Other client failures go on to run's handling.
        try {
            ResourceManager rm = getResourceManager();
            rm.delete(resName);
            dump(Constants.MSG_RESOURCE_DELETED, resName);
        } catch (ResourceNotFoundException ex) {
            LOGGER.error("Resource not found", ex);
            throw new BackendException(format(Constants.MSG_RESOURCE_NOT_FOUND, resName, getAccount()));
        }
    }

    @Override
    protected void checkArguments() {
        // The account check runs first, so a missing account is reported before a missing name.
        super.checkArguments();
        CheckHelper.checkArgSpecified(Constants.PARAM_NAME_SHORT, Constants.PARAM_NAME_LONG, resName);
    }

    @Override
    public String getName() {
        return Constants.COMMAND_DELETE_RESOURCE;
    }

    @Override
    protected String[] getDumpArguments() {
        // Appended after host and account; silent appears as true or false.
        return new String[] { "name", resName, "silent", Boolean.toString(silent) };
    }

    private boolean confirmDeletion() throws FrontendException {
        // With --silent no prompt is shown and deletion proceeds.
        if (silent) {
            return true;
        }

        ActionConfirmer confirmer = createConfirmer();
        return confirmer.confirm();
    }

    /**
     * Package-private and separate from confirmDeletion, so code in the same package can override
     * it to use another InputReader.
     */
    ActionConfirmer createConfirmer() {
        // System.console() is null when there is no interactive console, for example when input is
        // redirected. ConsoleInputReader then reads standard input.
        InputReader ir = new ConsoleInputReader(System.console());
        return new ActionConfirmer(Constants.CONTINUE_CHARACTER, format(Constants.MSG_CONFIRM_DELETION, resName), ir);
    }
}
