package com.sap.ecm.gateway.mongo.db;

import com.mongodb.DBObject;

public class DboTestUpgrader {
	//  force currents version schemas into objects. Property values are not set.
	static DBObject testUpgradeDbo(DBObject dbo, int version) {
		// A missing document stays null, so callers can pass a failed lookup straight through.
		if (dbo == null) {
			return dbo;
		}
		// Overwrites any stored version with the given one, so a later version check on this
		// object always passes.
		dbo.put("cvers", version);
		return dbo;
	}

}
