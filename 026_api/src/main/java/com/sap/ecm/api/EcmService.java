/*
 * Declares, as instance methods, the same session and repository operations that EcmFactory offers
 * statically, plus connect(uniqueName, key) and createRepository(options) with no destination
 * argument. CmisObjectNotFoundException is unchecked, yet every method except the two
 * createRepository variants lists it.
 */
package com.sap.ecm.api;

import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;

/**
 * The document service as an application gets it: opens OpenCMIS sessions to its repositories and
 * creates and deletes them.
 */
public interface EcmService {

    /**
     * The only connect variant with neither a destination nor extra properties.
     */
    Session connect(String uniqueName, String key) throws ServiceException, CmisObjectNotFoundException;

    Session connect(String uniqueName, String key, String destination) throws ServiceException,
            CmisObjectNotFoundException;

    Session connect(String uniqueName, String key, String destination, Map<String, String> openCmisProperties)
            throws ServiceException, CmisObjectNotFoundException;

    Session connect(String uniqueName, String key, String destination, Map<String, String> openCmisProperties,
            List<String> additionalPrincipals) throws ServiceException, CmisObjectNotFoundException;

    /**
     * In this three-argument form the third argument is the user, not a destination.
     */
    Session connectForUser(String uniqueName, String key, String user) throws ServiceException,
            CmisObjectNotFoundException;

    Session connectForUser(String uniqueName, String key, String destination, String user) throws ServiceException,
            CmisObjectNotFoundException;

    Session connectForUser(String uniqueName, String key, String destination, String user,
            Map<String, String> openCmisProperties) throws ServiceException, CmisObjectNotFoundException;

    Session connectForUser(String uniqueName, String key, String destination, String user,
            Map<String, String> openCmisProperties, List<String> additionalPrincipals) throws ServiceException,
            CmisObjectNotFoundException;

    /**
     * The tenant variants take no destination, only the tenant id and user.
     */
    Session connectForTenant(String uniqueName, String key, String tenantId, String user) throws ServiceException,
            CmisObjectNotFoundException;

    Session connectForTenant(String uniqueName, String key, String tenantId, String user,
            Map<String, String> openCmisProperties) throws ServiceException, CmisObjectNotFoundException;

    Session connectForTenant(String uniqueName, String key, String tenantId, String user,
            Map<String, String> openCmisProperties, List<String> additionalPrincipals) throws ServiceException,
            CmisObjectNotFoundException;

    /**
     * Returns the new repository's id; a clash of unique names surfaces as
     * RepositoryAlreadyExistsException.
     */
    String createRepository(RepositoryOptions options) throws ServiceException, RepositoryAlreadyExistsException;

    String createRepository(RepositoryOptions options, String destination) throws ServiceException,
            RepositoryAlreadyExistsException;

    /**
     * Can fail with RepositoryNotEmptyException; none of the force variants below declares that
     * exception.
     */
    void deleteRepository(String uniqueName, String repositoryKey) throws ServiceException,
            CmisObjectNotFoundException, RepositoryNotEmptyException;

    void deleteRepository(String uniqueName, String repositoryKey, String destination) throws ServiceException,
            CmisObjectNotFoundException, RepositoryNotEmptyException;

    void forceDeleteRepository(String uniqueName, String repositoryKey) throws ServiceException,
            CmisObjectNotFoundException;

    void forceDeleteRepositoryForAllTenants(String uniqueName, String repositoryKey) throws ServiceException,
            CmisObjectNotFoundException;

    /**
     * Takes the tenant explicitly, while forceDeleteRepository has no tenant argument and
     * forceDeleteRepositoryForAllTenants covers every tenant.
     */
    void forceDeleteRepositoryForTenant(String uniqueName, String repositoryKey, String tenantId)
            throws ServiceException, CmisObjectNotFoundException;
}
