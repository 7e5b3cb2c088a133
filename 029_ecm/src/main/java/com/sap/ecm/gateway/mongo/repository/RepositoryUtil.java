package com.sap.ecm.gateway.mongo.repository;

import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongo;
import com.sap.ecm.gateway.data.property.AbstractPropertyMongo;

import java.util.GregorianCalendar;

/**
 * Copies version-series state from the latest version of a document onto an older version or a
 * private working copy.
 */
public class RepositoryUtil {

    public static void addPropsFromLastVersion(ObjectDataMongo lastVersion, ObjectDataMongo oldVersionOrPwc) {
        AbstractPropertyMongo<?> isCheckedOutProp = lastVersion.getProperty("cmis:isVersionSeriesCheckedOut");
        AbstractPropertyMongo<?> seriesId = lastVersion.getProperty("cmis:versionSeriesCheckedOutId");
        AbstractPropertyMongo<?> parentIds = lastVersion.getProperty("sap:parentIds");
        
        oldVersionOrPwc.setProperty(isCheckedOutProp);
        oldVersionOrPwc.setProperty(seriesId);
        oldVersionOrPwc.setProperty(parentIds);
        
        // we do not set following props for pwc, as end users could change them through the object store:
        // owner and ACL if we are pwc (only for documents there will be a working copy, for folders not)
        Boolean isPwc = (Boolean) oldVersionOrPwc.getFirstValueOrNull("sap:ispwc");
        // A null or false sap:ispwc counts as not a working copy, so owner and ACL are copied.
        if (isPwc == null || isPwc != true) { 
            AbstractPropertyMongo<?> owner = lastVersion.getProperty("sap:owner");
            oldVersionOrPwc.setProperty(owner);
            oldVersionOrPwc.setAcl(lastVersion.getAclEcm());
        }

        // Reads hold and destruction date including original data, so these values also reach
        // versions that do not store them.
        oldVersionOrPwc.setHoldFromLastVersion(lastVersion.getFirstValueOrNullIncludeOriginalData("cmis:rm_holdIds"));
        oldVersionOrPwc.setDestructionDateOfLastVersion((GregorianCalendar) lastVersion.getFirstValueOrNullIncludeOriginalData("cmis:rm_destructionDate"));
        oldVersionOrPwc.setIdOfLastVersion(lastVersion.getId());
    }
}
