/*
 * Carries the inputs for creating a folder: repository, parent folder and properties, plus
 * optional policies, ACL changes and extension data that stay null unless given. Parent folder and
 * properties are fixed once built. Unlike in DocumentConfiguration, the repository id can still be
 * replaced afterwards through setRepositoryId.
 */
package com.sap.ecm.gateway.mongo.accessors;

import java.util.List;

import org.apache.chemistry.opencmis.commons.data.Acl;
import org.apache.chemistry.opencmis.commons.data.ExtensionsData;
import org.apache.chemistry.opencmis.commons.data.Properties;

public class FolderConfiguration
{
    
    private String parentFolderId = null;
    private String repositoryId = null;
    private Properties folderProperties = null;
    private List<String> policies = null;
    private  Acl acesToAdd = null;
    private Acl acesToRemove = null;
    private ExtensionsData extentionData = null;
    
    /**
     * Takes repositoryId first and parentFolderId second, the reverse of the long constructor;
     * both are Strings, so passing them in the wrong order compiles and silently swaps the two
     * ids.
     */
    public FolderConfiguration(String repositoryId, String parentFolderId, Properties folderProperties)
    {
        this.repositoryId = repositoryId;
        this.parentFolderId = parentFolderId;
        this.folderProperties = folderProperties;
    }

    public FolderConfiguration(String parentFolderId, String repositoryId, Properties folderProperties, List<String> policies, Acl acesToAdd, Acl acesToRemove, ExtensionsData extentionData)
    {
        this.parentFolderId = parentFolderId;
        this.repositoryId = repositoryId;
        this.folderProperties = folderProperties;
        this.policies = policies;
        this.acesToAdd = acesToAdd;
        this.acesToRemove = acesToRemove;
        this.extentionData = extentionData;
    }
    
    /**
     * Needs non-null folderProperties, because it reads their property list.
     */
    public String toString(){
          return "FolderConfig{" +
          "repositoryId='" + repositoryId + '\'' +
          ", parentFolderId='" + parentFolderId + '\'' +
          ", properties='" + folderProperties.getPropertyList().toString() + '}';
        } 

    public String getParentFolderId()
    {
        return parentFolderId;
    }

    public String getRepositoryId()
    {
        return repositoryId;
    }

    public Properties getFolderProperties()
    {
        return folderProperties;
    }

    public List<String> getPolicies()
    {
        return policies;
    }

    public void setPolicies(List<String> policies)
    {
        this.policies = policies;
    }

    public Acl getAcesToAdd()
    {
        return acesToAdd;
    }

    public void setAcesToAdd(Acl acesToAdd)
    {
        this.acesToAdd = acesToAdd;
    }

    public ExtensionsData getExtentionData()
    {
        return extentionData;
    }

    public void setExtentionData(ExtensionsData extentionData)
    {
        this.extentionData = extentionData;
    }

    public void setRepositoryId(String repositoryId)
    {
       this.repositoryId = repositoryId;  
    }

    public Acl getAcesToRemove()
    {
        return acesToRemove;
    }

    public void setAcesToRemove(Acl acesToRemove)
    {
        this.acesToRemove = acesToRemove;
    }
}
