/*
 * Builds a MongoDB document for an ACL: each addAce call appends one entry holding the principal
 * id and permission to a list under "acl". The list is created on the first addAce, so a converter
 * with no entries yields an empty document without an "acl" key.
 */
package com.sap.ecm.gateway.commons.mongo;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.sap.ecm.gateway.commons.acl.AclEcmToPersistenceConverter;

import java.util.LinkedList;
import java.util.List;

public class AclEcmToMongoDbConverter implements AclEcmToPersistenceConverter {
    private DBObject result;

	public AclEcmToMongoDbConverter() {
        this.result = new BasicDBObject();
    }
    
    @Override
    public void addAce(String principalId, int permission) {
        DBObject ace = new BasicDBObject();
        ace.put("prcpl",principalId);
        ace.put("prmn",permission);
        getAces().add(ace);
    }

    private List<DBObject> getAces(){
        // Creating the list lazily and storing it in the document means later calls append to the
        // same list.
        List<DBObject> result = (List<DBObject>) this.result.get("acl");
        if (result==null){
            result = new LinkedList<DBObject>();
            this.result.put("acl",result);
        }
        return result;
    }

    /**
     * Returns the live document, so entries added after this call still show up in it.
     */
    public DBObject getDbObject() {
        return result;
    }
}
