package com.sap.ecm.gateway.mongo.db;

import com.mongodb.DBObject;
import com.sap.ecm.gateway.commons.util.Const;
import com.sap.ecm.gateway.commons.util.Tracer;

import org.apache.log4j.Logger;

/**
 * Checks the "cvers" field of stored documents. Only the current version or the one just before it
 * is accepted, and an older one is raised by writing the current number.
 */
public class DboUpgrader {
	private static Logger logger = Logger.getLogger(DboUpgrader.class);

	// define to true to activate version test mode
	public static boolean TEST_MODE = false; 

	//	 update CurrentObjectData
	static DBObject upgradeObjectData(DBObject dbo) {
		if (TEST_MODE) {
			// don't care. will be set correctly when db read and then written back
			return DboTestUpgrader.testUpgradeDbo(dbo, Const.CURRENT_VERSION_OBJECT_DATA);	
		}
		if (dbo == null) {
			return dbo;
		}
		// The cast expects the version stored as a 32 bit integer; any other numeric type fails
		// here with a ClassCastException.
		Integer dataVersion = (Integer) dbo.get("cvers");
		// Only a one-step gap is accepted. With a current version of 5, a stored 4 is upgraded,
		// while 3 or a missing field fails as too old.
		if ((dataVersion != null) && (dataVersion >= Const.CURRENT_VERSION_OBJECT_DATA - 1)) {
			if (dataVersion > Const.CURRENT_VERSION_OBJECT_DATA) {
				// A document written by a newer schema is refused rather than silently downgraded.
				throw (Tracer.createCmisRuntimeException("Version is too new", null, null, null, logger));
			} else if (dataVersion == Const.CURRENT_VERSION_OBJECT_DATA) {
				return dbo;
			} else {
				// upgrade dbo from CURRENT_VERSION_OBJECT_DATA minus one to CURRENT_VERSION_OBJECT_DATA
				dbo.put("cvers", Const.CURRENT_VERSION_OBJECT_DATA);
				return dbo;
			}
		} else {
			throw (Tracer.createCmisRuntimeException("Version  is too old", null, null, null, logger));
		}
	}

	/**
	 * Same rules as upgradeObjectData, checked against the repository info version.
	 */
	static DBObject upgradeRepositoryInfo(DBObject dbo) {
		if (TEST_MODE) {
			// don't care. will be set correctly when db read and then written back
			return DboTestUpgrader.testUpgradeDbo(dbo, Const.CURRENT_VERSION_OBJECT_DATA);	
		}
		if (dbo == null) {
			return dbo;
		}
		Integer dataVersion = (Integer) dbo.get("cvers");
		// Only a one-step gap is accepted. With a current version of 2, a stored 1 is upgraded,
		// while 0 or a missing field fails.
		if ((dataVersion != null) && (dataVersion >= Const.CURRENT_VERSION_REP_INFO - 1)) {
			if (dataVersion > Const.CURRENT_VERSION_REP_INFO) {
				throw (Tracer.createCmisRuntimeException("Version is too new", null, null, null, logger));
			} else if (dataVersion == Const.CURRENT_VERSION_REP_INFO) {
				return dbo;
			} else {
				// upgrade dbo from CURRENT_VERSION_REP_INFO minus one to CURRENT_VERSION_REP_INFO
				dbo.put("cvers", Const.CURRENT_VERSION_REP_INFO);
				return dbo;
			}
		} else {
			throw (Tracer.createCmisRuntimeException("Version is too old", null, null, null, logger));
		}
	}

	/**
	 * Same rules as upgradeObjectData, checked against the type definition version.
	 */
	static DBObject upgradeTypeDefinition(DBObject dbo) {
		if (TEST_MODE) {
			// don't care. will be set correctly when db read and then written back
			return DboTestUpgrader.testUpgradeDbo(dbo, Const.CURRENT_VERSION_OBJECT_DATA);	
		}
		if (dbo == null) {
			return dbo;
		}
		Integer dataVersion = (Integer) dbo.get("cvers");
		// A missing "cvers" field falls to the too old branch.
		if ((dataVersion != null) && (dataVersion >= Const.CURRENT_VERSION_TYPE_DEF - 1)) {
			if (dataVersion > Const.CURRENT_VERSION_TYPE_DEF) {
				throw (Tracer.createCmisRuntimeException("Version is too new", null, null, null, logger));
			} else if (dataVersion == Const.CURRENT_VERSION_TYPE_DEF) {
				return dbo;
			} else {
				// upgrade dbo from CURRENT_VERSION_TYPE_DEF minus one to CURRENT_VERSION_TYPE_DEF
				dbo.put("cvers", Const.CURRENT_VERSION_TYPE_DEF);
				return dbo;
			}
		} else {
			throw (Tracer.createCmisRuntimeException("Version is too old", null, null, null, logger));
		}
	}
}
