/*
 * Fetches the account's resources and prints them as a table of path, last-modified date and size.
 * When the account has no resources, it prints a not-found message instead.
 */
package com.sap.cloud.resources.filemanagement.cmd;

import com.beust.jcommander.Parameters;
import com.sap.cloud.resources.filemanagement.client.BasicResourceInfo;
import com.sap.cloud.resources.filemanagement.client.ResourceManager;
import com.sap.cloud.resources.filemanagement.client.ResourceOperationException;
import com.sap.jpaas.infrastructure.console.model.Hidden;

/**
 * Implementation of the list-resources command.
 *
 */
@Hidden
@Parameters(commandDescription = Constants.COMMAND_LIST_RESOURCES_DESCR)
public class ListResourcesCommand extends AbstractResourceCommand {


    @Override
    public String getName() {
        return Constants.COMMAND_LIST_RESOURCES;
    }

    @Override
    protected void execute() throws ResourceOperationException {
        ResourceManager rm = getResourceManager();
        BasicResourceInfo[] resourceInfos = rm.list();
        
        // An empty array prints the message rather than a table with only a header line.
        if (resourceInfos.length > 0) {
            printList(resourceInfos);
        } else {
            dump(Constants.MSG_NO_RESOURCES_FOUND, getAccount());
        }
    }
    
    private void printList(BasicResourceInfo[] resourceInfos) {
        ConsoleTable table = createConsoleTable();
        
        BasicResourceInfoFormatter formatter = new BasicResourceInfoFormatter();
        for (BasicResourceInfo resourceInfo : resourceInfos) {
            // Rows keep the order returned by list, and each row gives its three cells in column
            // order, as ConsoleTable requires.
            table.addRow(resourceInfo.getFilePath(), 
                formatter.getLastModified(resourceInfo), formatter.getSize(resourceInfo));
        }
        
        dump(Constants.MSG_RESOURCE_LIST_HEADER);
        table.print(System.out);
    }
    
    private ConsoleTable createConsoleTable() {
        // Arguments are alignment, trailing spaces, then left padding. Date and size are
        // right-aligned and start 3 spaces after the previous column, with their cells shifted 2
        // more.
        ConsoleTable.Column[] columns = {
            new ConsoleTable.Column(Constants.HEADER_RESOURCE, ConsoleTable.Alignment.LEFT, 2, 0),
            new ConsoleTable.Column(Constants.HEADER_DATE_MODIFIED, ConsoleTable.Alignment.RIGHT, 2, 3),
            new ConsoleTable.Column(Constants.HEADER_SIZE, ConsoleTable.Alignment.RIGHT, 2, 3)
        };
        return new ConsoleTable(columns);
    }

}
