/*
 * Uploads a local file to the account's repository under a resource name. checkArguments, which
 * run calls before execute, requires --location and takes the resource name from --name or from
 * the file's own name. It then validates the file and the name. execute connects and uploads at
 * once with --overwrite or when no resource of that name exists; otherwise it asks the user first.
 * Fields set in checkArguments are read by execute, so that order is required.
 */
package com.sap.cloud.resources.filemanagement.cmd;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;
import com.sap.cloud.resources.filemanagement.client.ResourceManager;
import com.sap.cloud.resources.filemanagement.client.ResourceOperationException;
import com.sap.cloud.resources.filemanagement.client.UnauthorizedException;
import com.sap.cloud.resources.filemanagement.client.ValidationException;
import com.sap.cloud.resources.filemanagement.cmd.io.ConsoleInputReader;
import com.sap.cloud.resources.filemanagement.cmd.io.InputReader;
import com.sap.cloud.resources.filemanagement.cmd.util.StringUtils;
import com.sap.cloud.resources.filemanagement.cmd.validation.DirectoryCheck;
import com.sap.cloud.resources.filemanagement.cmd.validation.FileExistenceCheck;
import com.sap.cloud.resources.filemanagement.cmd.validation.InvalidFilenameCheck;
import com.sap.cloud.resources.filemanagement.cmd.validation.InvalidResourceNameCheck;
import com.sap.cloud.resources.filemanagement.cmd.validation.ResourceCheck;
import com.sap.cloud.resources.filemanagement.cmd.validation.ResourceFileValidationException;
import com.sap.jpaas.infrastructure.console.model.Hidden;
import com.sap.jpaas.infrastructure.console.util.CheckHelper;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * The upload-resource command implementation.
 * 
 */
@Hidden
@Parameters(commandDescription = Constants.COMMAND_UPLOAD_RESOURCE_DESCR)
public class UploadResourceCommand extends AbstractResourceCommand  {
    
    private static final Logger LOGGER = Logger.getLogger(UploadResourceCommand.class);

    // the configuration of the command
    @Parameter(names = { Constants.PARAM_NAME_SHORT, Constants.PARAM_NAME_LONG },
        description = Constants.PARAM_UPLOAD_RES_NAME_DESCR)
    private String providedResourceName;
    
    @Parameter(names = { Constants.PARAM_LOCATION_SHORT, Constants.PARAM_LOCATION_LONG }, 
        description = Constants.PARAM_LOCATION_DESCR)
    private String location;
    
    @Parameter(names = { Constants.PARAM_OVERWRITE_SHORT, Constants.PARAM_OVERWRITE_LONG }, 
        description = Constants.PARAM_OVERWRITE_DESCR)
    private boolean overwrite;
    
    /**
     * Head of the file-check chain; the public constructor builds it, the package-private one
     * takes it from the caller.
     */
    private final ResourceCheck resCheckChain;
    
    // helper members
    private ResourceManager rm;
    /**
     * resourceName and resourceLocation are set by checkArguments. rm is set by execute before
     * continueWithUpload uses it.
     */
    private String resourceName;
    private File resourceLocation;

    public UploadResourceCommand() {
        resCheckChain = createResCheckChain();
    }
    
    UploadResourceCommand(ResourceCheck resCheckChain) {
        this.resCheckChain = resCheckChain;
    }
    
    private ResourceCheck createResCheckChain() {
        ResourceCheck fileExistenceCheck = new FileExistenceCheck();
        ResourceCheck dirCheck = new DirectoryCheck();
        // The existence check is linked to the directory check, and the existence check is
        // returned so validation starts there.
        fileExistenceCheck.setNext(dirCheck);

        return fileExistenceCheck;        
    }
    
    @Override
    public String getName() {
        return Constants.COMMAND_UPLOAD_RESOURCE;
    }

    @Override
    protected String[] getDumpArguments() {
        return new String[] { "name", providedResourceName, "location", location, 
                              "overwrite", Boolean.toString(overwrite) };
    }

    @Override
    protected void checkArguments() {
        super.checkArguments();
        
        CheckHelper.checkArgSpecified(Constants.PARAM_LOCATION_SHORT, Constants.PARAM_LOCATION_LONG, location);

        resourceLocation = new File(location);
        // Without --name the last path element is used: -l /tmp/data/app.zip gives app.zip.
        resourceName = StringUtils.isEmpty(providedResourceName) ? resourceLocation.getName() : providedResourceName;
        
        // The file is validated before the name, so a bad file is reported even if the name is
        // also invalid.
        validateResourceFile();
        validateResourceName();
    }

    @Override
    protected void execute() throws UnauthorizedException, ResourceOperationException {
        
        // Connecting happens outside the try, so only the client ValidationException from exists
        // or upload is mapped below. The console ValidationException must be fully qualified
        // because the imported client class takes the simple name.
        rm = getResourceManager();
        
        try {
            if (continueWithUpload()) {
                rm.upload(resourceName, resourceLocation);
                dump(Constants.MSG_RESOURCE_UPLOADER, resourceName);
            }
        } catch (ValidationException ex) {
            LOGGER.error("Failed to upload resource with name " + resourceName, ex);
            throw new com.sap.jpaas.infrastructure.console.exception.ValidationException(ex.getMessage());
        }
    }

    private void validateResourceFile() {
        try {
            resCheckChain.validate(location);
        } catch (ResourceFileValidationException ex) {
            LOGGER.error(format("The provided file {0} is invalid.", location), ex);
            throw new com.sap.jpaas.infrastructure.console.exception.ValidationException(ex.getMessage());
        }
    }
    
    private void validateResourceName() {
        try {
            if (StringUtils.isEmpty(providedResourceName)) {
                // Without --name the check runs on the whole --location value; otherwise it runs
                // on the given name.
                new InvalidFilenameCheck().validate(location);
            } else {
                new InvalidResourceNameCheck().validate(resourceName);
            }
        } catch (ResourceFileValidationException e) {
            LOGGER.error("Invalid resource name: " + resourceName, e);
            throw new com.sap.jpaas.infrastructure.console.exception.ValidationException(e.getMessage());
        }
    }
    
    private boolean continueWithUpload() throws UnauthorizedException, ResourceOperationException {
        // --overwrite skips the existence query, so no exists request is made.
        if (overwrite) {
            return true;
        }
        
        // An absent resource uploads without a prompt; only an existing one makes the user
        // confirm.
        if (!rm.exists(resourceName)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Resource does not exist.");
            }
            return true;
        }
        
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Resource already exists. Will ask for confirmation");
        }
        
        return confirmOverwrite();
    }
    
    private boolean confirmOverwrite() {
        // Only a line read back as exactly y confirms. Anything else skips the upload without an
        // error.
        InputReader ir = new ConsoleInputReader(System.console());
        ActionConfirmer confirmer = new ActionConfirmer(Constants.CONTINUE_CHARACTER,
            format(Constants.MSG_CONFIRM_OVERWRITE, resourceName), ir);

        return confirmer.confirm();
    }
}
