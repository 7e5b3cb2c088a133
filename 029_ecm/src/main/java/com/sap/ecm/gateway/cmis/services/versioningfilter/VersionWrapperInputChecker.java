/*
 * Checks input for the versioning filter. Incoming properties are converted to the internal form,
 * and a request for the base document type is mapped to the internal "sap:versioned" type, while
 * that internal id is refused when it comes from outside. An object is also looked up through an
 * admin-context service filter to learn whether it is stored as a plain cmis:document. Such an
 * object is rejected with a versioning exception where a private working copy is expected.
 * Unexpected runtime failures go through the log helper, which logs them and rethrows them as CMIS
 * exceptions.
 */
package com.sap.ecm.gateway.cmis.services.versioningfilter;

import com.sap.ecm.gateway.cmis.services.MongoServiceFilter;
import com.sap.ecm.gateway.commons.util.EcmContext;
import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongo;
import com.sap.ecm.gateway.data.property.DefaultPropertyFactory;
import com.sap.ecm.gateway.data.property.PropertiesMongo;
import com.sap.ecm.gateway.data.property.PropertyIdMongo;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisVersioningException;
import org.apache.chemistry.opencmis.commons.spi.Holder;
import org.apache.log4j.Logger;

public class VersionWrapperInputChecker {
	
	private static Logger logger = Logger.getLogger(VersionWrapperInputChecker.class);
	
	
	/**
	 * Returns null for null input. Example: typeId cmis:document comes back as sap:versioned,
	 * typeId sap:versioned throws CmisInvalidArgumentException, and any other type id, or none,
	 * leaves the converted properties unchanged.
	 */
	static PropertiesMongo checkInputProperties(Properties properties) {
		if (properties == null) {
			return null;
		}
		
		PropertiesMongo propertiesMongo = PropertiesMongo.convertExternalToInternal(properties);
		
		String typeId = (String) propertiesMongo.getFirstValueOrNull(PropertyIds.OBJECT_TYPE_ID);
		if (BaseTypeId.CMIS_DOCUMENT.value().equals(typeId)) {
			PropertyIdMongo prop = DefaultPropertyFactory.createObjectTypeIdProp("sap:versioned");
			propertiesMongo.setProperty(prop);
		} else if ("sap:versioned".equals(typeId)) {
			throw new CmisInvalidArgumentException("type does not exist: " + typeId);
		}
		
		return propertiesMongo;
	}
	
	/**
	 * Throws when the object is stored as cmis:document. Not-found and versioning exceptions
	 * propagate untouched, and any other runtime failure is logged and rethrown through the log
	 * helper. objectId must be non-null because its value is read directly.
	 */
	static void isCmisDocOrThrowException(String repositoryId, Holder<String> objectId, EcmContext context) { 
		try {
			if (isCmisDocWithMasterContext(repositoryId, objectId.getValue(), context)) {
				throw new CmisVersioningException("The object with id " + objectId.getValue() + " is not a private working copy");
			}
		} catch (CmisObjectNotFoundException e) {
			throw e;
		} catch (CmisVersioningException e) {
			throw e;
		} catch (RuntimeException e) {
			VersioningWrapperLogHelper.logAndThrowRuntimeException(logger, e, repositoryId, context);
		}
	}
	

	static boolean isCmisDocWithMasterContext(String repositoryId, String objectId, EcmContext context) {
		boolean isCmisDocumentType = false;
		
		// The lookup runs with an admin context derived from the caller's context, not with the
		// caller's own context.
		MongoServiceFilter adminServiceFilter = MongoServiceFilter.getServiceFilterWithAdminContext(context);
		ObjectDataMongo objectDataMongo  = (ObjectDataMongo) adminServiceFilter.getObject(repositoryId, objectId, null, null, null, null, null, null, null);
		// The result cast assumes the admin filter returns ObjectDataMongo; a different
		// implementation throws ClassCastException, which reaches the caller's RuntimeException
		// handler.
		String typeId = (String) objectDataMongo.getFirstValueOrNullOnlyOriginalData(PropertyIds.OBJECT_TYPE_ID);
		if (BaseTypeId.CMIS_DOCUMENT.value().equals(typeId)) {
			isCmisDocumentType = true;
		} 
		
		return isCmisDocumentType;
	}

}
