/*
 * Implements EcmService by forwarding each call to the EcmFactory static method of the same name,
 * so every session, repository and exception comes from EcmFactory. The overloads form families
 * (connect, connectForUser, connectForTenant, createRepository, deleteRepository and the
 * force-delete variants), where shorter signatures take fewer arguments. Only the destination-less
 * connect and createRepository fill in an explicit null destination. The other short overloads
 * call the factory's matching shorter overload. The class keeps no fields, so its instances are
 * interchangeable.
 */
package com.sap.ecm.impl;

import com.sap.ecm.api.EcmFactory;
import com.sap.ecm.api.EcmService;
import com.sap.ecm.api.RepositoryAlreadyExistsException;
import com.sap.ecm.api.RepositoryNotEmptyException;
import com.sap.ecm.api.RepositoryOptions;
import com.sap.ecm.api.ServiceException;

import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;

public class EcmServiceImpl implements EcmService {

    /**
     * Passes null as the destination, so this call and connect(uniqueName, key, null) reach the
     * same factory method. What a null destination selects is decided inside EcmFactory.
     */
    public Session connect(final String uniqueName, final String key) throws ServiceException, CmisObjectNotFoundException {
        return EcmFactory.connect(uniqueName, key, null);
    }

    public Session connect(final String uniqueName, final String key, final String destination) throws ServiceException,
            CmisObjectNotFoundException {
        return EcmFactory.connect(uniqueName, key, destination);
    }

    /**
     * The openCmisProperties map is handed over as is. This class neither copies nor checks it
     * before the factory sees it.
     */
    public Session connect(final String uniqueName, final String key, final String destination,
            final Map<String, String> openCmisProperties) throws ServiceException, CmisObjectNotFoundException {
        return EcmFactory.connect(uniqueName, key, destination, openCmisProperties);
    }

    /**
     * Extends the four-argument connect by also forwarding additionalPrincipals unchanged as the
     * last argument.
     */
    public Session connect(final String uniqueName, final String key, final String destination,
            final Map<String, String> openCmisProperties, final List<String> additionalPrincipals) throws ServiceException,
            CmisObjectNotFoundException {
        return EcmFactory.connect(uniqueName, key, destination, openCmisProperties, additionalPrincipals);
    }

    /**
     * Unlike the two-argument connect, no null destination is inserted here. The user goes to the
     * factory's three-argument connectForUser as its third argument.
     */
    public Session connectForUser(final String uniqueName, final String key, final String user) throws ServiceException,
            CmisObjectNotFoundException {
        return EcmFactory.connectForUser(uniqueName, key, user);
    }

    public Session connectForUser(final String uniqueName, final String key, final String destination, final String user)
            throws ServiceException, CmisObjectNotFoundException {
        return EcmFactory.connectForUser(uniqueName, key, destination, user);
    }

    /**
     * Argument order must stay destination, then user, then openCmisProperties, matching the
     * factory overload it calls.
     */
    public Session connectForUser(final String uniqueName, final String key, final String destination, final String user,
            final Map<String, String> openCmisProperties) throws ServiceException, CmisObjectNotFoundException {
        return EcmFactory.connectForUser(uniqueName, key, destination, user, openCmisProperties);
    }

    /**
     * Forwards the longest connectForUser form, adding additionalPrincipals after
     * openCmisProperties.
     */
    public Session connectForUser(final String uniqueName, final String key, final String destination, final String user,
            final Map<String, String> openCmisProperties, final List<String> additionalPrincipals) throws ServiceException,
            CmisObjectNotFoundException {
        return EcmFactory.connectForUser(uniqueName, key, destination, user, openCmisProperties, additionalPrincipals);
    }

    /**
     * The tenant family takes no destination. tenantId goes third and user fourth, in the same
     * order as the factory method.
     */
    public Session connectForTenant(final String uniqueName, final String key, final String tenantId, final String user)
            throws ServiceException, CmisObjectNotFoundException {
        return EcmFactory.connectForTenant(uniqueName, key, tenantId, user);
    }

    /**
     * Adds openCmisProperties after user, passed through without changes.
     */
    public Session connectForTenant(final String uniqueName, final String key, final String tenantId, final String user,
            final Map<String, String> openCmisProperties) throws ServiceException, CmisObjectNotFoundException {
        return EcmFactory.connectForTenant(uniqueName, key, tenantId, user, openCmisProperties);
    }

    /**
     * Forwards both openCmisProperties and additionalPrincipals, mirroring the longest
     * connectForUser apart from the tenantId slot.
     */
    public Session connectForTenant(final String uniqueName, final String key, final String tenantId, final String user,
            final Map<String, String> openCmisProperties, final List<String> additionalPrincipals) throws ServiceException,
            CmisObjectNotFoundException {
        return EcmFactory.connectForTenant(uniqueName, key, tenantId, user, openCmisProperties, additionalPrincipals);
    }

    /**
     * Passes null as the destination, so this call matches createRepository(options, null). The
     * returned String is whatever EcmFactory produces.
     */
    public String createRepository(final RepositoryOptions options) throws ServiceException, RepositoryAlreadyExistsException {
        return EcmFactory.createRepository(options, null);
    }

    public String createRepository(final RepositoryOptions options, final String destination) throws ServiceException,
            RepositoryAlreadyExistsException {
        return EcmFactory.createRepository(options, destination);
    }

    /**
     * Calls the factory's two-argument deleteRepository rather than passing a null destination. It
     * can fail with RepositoryNotEmptyException, which the force-delete methods do not declare.
     */
    public void deleteRepository(final String uniqueName, final String repositoryKey) throws ServiceException,
            CmisObjectNotFoundException, RepositoryNotEmptyException {
        EcmFactory.deleteRepository(uniqueName, repositoryKey);
    }

    public void deleteRepository(final String uniqueName, final String repositoryKey, final String destination)
            throws ServiceException, CmisObjectNotFoundException, RepositoryNotEmptyException {
        EcmFactory.deleteRepository(uniqueName, repositoryKey, destination);
    }

    /**
     * Unlike deleteRepository, declares no RepositoryNotEmptyException and has no destination
     * overload.
     */
    public void forceDeleteRepository(final String uniqueName, final String repositoryKey) throws ServiceException,
            CmisObjectNotFoundException {
        EcmFactory.forceDeleteRepository(uniqueName, repositoryKey);
    }

    /**
     * Takes no tenantId. The scope across tenants is expressed only by which factory method is
     * called.
     */
    public void forceDeleteRepositoryForAllTenants(final String uniqueName, final String repositoryKey) throws ServiceException,
            CmisObjectNotFoundException {
        EcmFactory.forceDeleteRepositoryForAllTenants(uniqueName, repositoryKey);
    }

    /**
     * Narrows the force delete to one tenant, passing tenantId as the third argument.
     */
    public void forceDeleteRepositoryForTenant(final String uniqueName, final String repositoryKey, final String tenantId)
            throws ServiceException, CmisObjectNotFoundException {
        EcmFactory.forceDeleteRepositoryForTenant(uniqueName, repositoryKey, tenantId);
    }

}
