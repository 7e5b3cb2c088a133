package com.sap.cloud.resources.filemanagement.client;

import java.io.File;

/**
 * Every operation may surface a 403 as UnauthorizedException and a transport or unexpected status
 * failure as ResourceOperationException. The resource name is appended to the account path as
 * given, without encoding.
 */
public interface ResourceManager {

	/**
	 * Uploads a provided file and assigns the specified name to be used later to
	 * reference it.
	 * 
	 * @param resourceName A name to uniquely identify the resource within the given
	 *        user account.
	 * @param resource A resource file to upload.
	 */
	void upload(String resourceName, File resource) throws ValidationException, ResourceOperationException, UnauthorizedException;
	
	/**
	 * Deletes an existing resource.
	 * 
	 * If the resource does not exist a {@link ResourceNotFoundException} is thrown.
	 * 
	 * @param resourceName A name to uniquely identify the resource.
	 */
	void delete(String resourceName) throws ResourceNotFoundException, ResourceOperationException, UnauthorizedException;
	
	/**
	 * List all available resources data.
	 * 
	 * @return Array with the data of the resources that are available.
	 */
	BasicResourceInfo[] list() throws ResourceOperationException, UnauthorizedException;
	
	/**
	 * Checks for the existence of the specified resource.
	 *
	 * @param resourceName A name to uniquely identify the resource.
	 */
	boolean exists(String resourceName) throws ResourceOperationException, UnauthorizedException;
}
