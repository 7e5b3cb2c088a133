/*
 * Carries the inputs for creating a document: target folder, repository, properties and content
 * stream, plus optional ACL changes, versioning state, extension data and policies. The four core
 * values can be set only through a constructor, while the optional ones can also be changed later
 * through setters. Any value not supplied stays null. policies has no constructor parameter and is
 * filled only through setPolicies.
 */
package com.sap.ecm.gateway.mongo.accessors;

import java.util.List;

import org.apache.chemistry.opencmis.commons.data.Acl;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.ExtensionsData;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;

public class DocumentConfiguration
{

    private String folderId = null;
    private String repositoryId = null;
    private Properties documentProperties = null;
    private ContentStream content = null;
    private Acl acesToAdd = null;
    private Acl acesToRemove = null;
    private VersioningState versioningState = null;
    private ExtensionsData extentionData;
    private List<String> policies = null;

    /**
     * Leaves ACLs, versioning state, extension data and policies null, so callers must set them
     * afterwards if needed.
     */
    public DocumentConfiguration(String folderId, String repositoryId, Properties documentProperties, ContentStream content)
    {
        this.folderId = folderId;
        this.repositoryId = repositoryId;
        this.documentProperties = documentProperties;
        this.content = content;
    }

    /**
     * The argument order puts folderId before repositoryId, which is the reverse of
     * FolderConfiguration's short constructor; both are Strings, so a swap compiles.
     */
    public DocumentConfiguration(String folderId, String repositoryId, Properties documentProperties, ContentStream content, Acl acesToAdd, Acl acesToRemove,
            VersioningState versioningState, ExtensionsData extentionData)
    {
        this.folderId = folderId;
        this.repositoryId = repositoryId;
        this.documentProperties = documentProperties;
        this.content = content;
        this.acesToAdd = acesToAdd;
        this.acesToRemove = acesToRemove;
        this.versioningState = versioningState;
        this.extentionData = extentionData;
    }

    /**
     * This reads documentProperties.getPropertyList(), so it throws NullPointerException when the
     * properties were passed as null.
     */
    public String toString()
    {
        return "DocumentConfig{" + "repositoryId='" + repositoryId + '\'' + ", repositoryId='" + repositoryId + '\'' + ", properties='"
                + documentProperties.getPropertyList().toString() + '}';
    }

    public String getFolderId()
    {
        return folderId;
    }

    public String getRepositoryId()
    {
        return repositoryId;
    }

    public Properties getDocumentProperties()
    {
        return documentProperties;
    }

    public ContentStream getContent()
    {
        return content;
    }

    public Acl getAcesToAdd()
    {
        return acesToAdd;
    }

    public void setAcesToAdd(Acl acesToAdd)
    {
        this.acesToAdd = acesToAdd;
    }

    public Acl getAcesToRemove()
    {
        return acesToRemove;
    }

    public void setAcesToRemove(Acl acesToRemove)
    {
        this.acesToRemove = acesToRemove;
    }

    public VersioningState getVersioningState()
    {
        return versioningState;
    }

    public void setVersioningState(VersioningState versioningState)
    {
        this.versioningState = versioningState;
    }

    public ExtensionsData getExtentionData()
    {
        return extentionData;
    }

    public void setExtentionData(ExtensionsData extentionData)
    {
        this.extentionData = extentionData;
    }

    public List<String> getPolicies()
    {
        return policies;
    }

    public void setPolicies(List<String> policies)
    {
        this.policies = policies;
    }

}
