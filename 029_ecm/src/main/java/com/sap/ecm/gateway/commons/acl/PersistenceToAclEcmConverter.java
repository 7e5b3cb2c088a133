package com.sap.ecm.gateway.commons.acl;

/**
 * Converts ACL in their persistent form into the ACL-ECM representation, allowing backend-specific interpretation of a permission code.
 */
public interface PersistenceToAclEcmConverter {

    /**
     * Receives the externalised DB representation of the ACE; it is up to an implementation of the interface to interpret the permission code appropriately.
     * 
     * @param principal
     *            externalised DB representation of the principal.
     * @param permissionCode
     *            permission code.
     */
    void addAce(String principal, int permissionCode);

    /**
     * The ACL-ECM representation of the ACL known thus far.
     * 
     * @return The ACL-ECM representation.
     */
    AclEcm getAclEcm();

}
