/*
 * Builds MongoDB query fragments that limit results to documents the current user's principals may
 * see, and adds no restriction for admins.
 */
package com.sap.ecm.gateway.commons.mongo;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.sap.ecm.gateway.commons.acl.AclEngine;
import com.sap.ecm.gateway.commons.util.Const;
import com.sap.ecm.gateway.commons.util.EcmContext;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class MongoDbAclHelper {
	private static final String MONGO_DB_OR = "$or";

	/**
	 * For non-admins, puts an $or into the query: acl.prcpl matches one of the user's aliases, or
	 * the owner property is one of those aliases or null. This replaces any $or already in the
	 * query.
	 */
	public static void addAclQueryToAndQuery(final BasicDBObject query, final EcmContext context) {
		if (AclEngine.isAdmin(context)) {
			return;
		}
		List<String> ownerValues = new LinkedList<String>(AclEngine.getAliasesWithAddPrincipals(context));
		// In MongoDB, $in with null also matches a missing field, so documents without an owner
		// pass the filter.
		ownerValues.add(null);
		BasicDBObject owner = new BasicDBObject(Const.getPropSearchString("sap:owner"), new BasicDBObject(
				"$in", ownerValues));
		List<String> aliasesWithAdditionalPrincipals = AclEngine.getAliasesWithAddPrincipals(context);
		BasicDBObject acl = new BasicDBObject("acl.prcpl", new BasicDBObject(
				"$in", aliasesWithAdditionalPrincipals));
		query.put(MONGO_DB_OR, Arrays.asList(new BasicDBObject[] {
				acl, owner }));
	}

	/**
	 * An empty object matches every document, so admins get no filter; unlike
	 * addAclQueryToAndQuery, ownership is not considered.
	 */
	public static DBObject aclQuery(final EcmContext context) {
		BasicDBObject result;
		if (!AclEngine.isAdmin(context)) {
			List<String> principals = new LinkedList<String>(AclEngine.getAliasesWithAddPrincipals(context));
			result = new BasicDBObject("acl.prcpl", new BasicDBObject("$in", principals));
		} else {
			result = new BasicDBObject();
		}
		return result;
	}

}
