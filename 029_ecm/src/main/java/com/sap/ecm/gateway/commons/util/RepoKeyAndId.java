package com.sap.ecm.gateway.commons.util;

import java.util.LinkedList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

/**
 * Helper class for passing around a 
 * repository key and an ID. 
 *
 */
public class RepoKeyAndId {
    private String repoKey = null;
    private String id = null;
    
    public static RepoKeyAndId create(String repoKey, String id) {
        // A null repoKey gives null instead of an exception; the constructor throws for it.
        if (repoKey == null) {
            return null;
        }
        
        return new RepoKeyAndId(repoKey, id);
    }
    
    private RepoKeyAndId(String repoKey, String id) {
        if (repoKey == null) {
            throw new CmisRuntimeException("repoKey is null");
        }
        
        this.repoKey = repoKey;
        this.id = id;
    }

    public String getRepoKey() {
        return repoKey;
    }

    public String getId() {
        return id;
    }
    
    // turn list of repo keys into a list of RepoKeyAndId objects with
    // id = null
    public static List<RepoKeyAndId> convert(List<String> repKeys) {
        if (repKeys == null) {
            return null;
        }
        
        List<RepoKeyAndId> result = new LinkedList<RepoKeyAndId>();
        
        // A null key in the list throws CmisRuntimeException, not skipped or mapped to null.
        for (String nextKey : repKeys) {
            result.add(new RepoKeyAndId(nextKey, null));
        }
        
        return result;
    }    
}
