/*
 * Translates long CMIS property ids to short codes and back, using two static hash maps filled
 * once in the static initializer. Each pair goes through setIdMapping, which writes it into both
 * maps so the two lookups stay inverse. convertIdToShortId and convertShortIdToId return any id
 * they do not know unchanged, so callers can pass every property id through them without checking
 * it first.
 */
package com.sap.ecm.gateway.commons.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Util to replace a longer propertyId with a shorter one
 *  
 */
public class ShortIds {

    // SAP custom properties
    private static final String SHORT_NEXT_VERSION_ID = "s:nvi";
    /**
     * Every short code must differ from all the others, because the reverse map is keyed by it. If
     * a code were repeated, the reverse lookup would return whichever property id was registered
     * last, while both forward entries would still exist.
     */
    private static final String SHORT_IS_PWC = "s:ip";
    private static final String SHORT_BLOCK_DATE = "s:bd";
    private static final String SHORT_PARENT_IDS = "s:pids";
    private static final String SHORT_OWNER = "s:o";
    private static final String SHORT_TAGS = "s:t";
    
    // Standard CMIS 1.0 properties
    private static final String SHORT_VERSION_SERIES_ID = "vsi";
    private static final String SHORT_VERSION_SERIES_CHECKED_OUT_ID = "vscoi";
    private static final String SHORT_VERSION_SERIES_CHECKED_OUT_BY = "vscob";
    private static final String SHORT_VERSION_LABEL = "vl";
    private static final String SHORT_TARGET_ID = "ti";
    private static final String SHORT_SOURCE_ID = "si";
    
    private static final String SHORT_POLICY_TEXT = "pt";
    private static final String SHORT_PATH = "p";
    private static final String SHORT_PARENT_ID = "pi";
    private static final String SHORT_OBJECT_TYPE_ID = "oti";
    private static final String SHORT_OBJECT_ID = "oi";
    
    private static final String SHORT_NAME = "n";
    private static final String SHORT_LAST_MODIFIED_BY = "lmb";
    private static final String SHORT_LAST_MODIFICATION_DATE = "lmd";
    private static final String SHORT_IS_VERSION_SERIES_CHECKED_OUT = "ivsco";
    private static final String SHORT_IS_MAJOR_VERSION = "imv";

    private static final String SHORT_IS_LATEST_VERSION = "ilv";
    private static final String SHORT_IS_LATEST_MAJOR_VERSION = "ilmv";
    private static final String SHORT_IS_IMMUTABLE = "ii";    
    private static final String SHORT_CREATION_DATE = "cd";
    private static final String SHORT_CREATED_BY = "cb";
    
    private static final String SHORT_CONTENT_STREAM_MIME_TYPE = "csmt";
    private static final String SHORT_CONTENT_STREAM_LENGTH = "csl";
    private static final String SHORT_CONTENT_STREAM_ID = "csi";
    private static final String SHORT_CONTENT_STREAM_FILE_NAME = "csfn";
    private static final String SHORT_CHECKIN_COMMENT = "cm";
    
    private static final String SHORT_CHANGE_TOKEN = "ct";
    private static final String SHORT_BASE_TYPE_ID = "bti";


    // Standard CMIS 1.1 properties
    private static final String SHORT_DESCRIPTION = "des";

    
    //SAP proprietary ShortId Properties
    private static final String SHORT_VERSION_SERIES_CONTENT_LENGTH = "s:vscl"; 
    
    private static final String SHORT_CONTENT_STREAM_HASH = "csh";    
    
    private static final String SHORT_ALLOWED_CHILD_OBJECT_TYPE_IDS = "acoti";
       
    
    /**
     * The forward map is keyed by the full property id and the reverse map by the short code. Only
     * the static initializer writes to them, through setIdMapping, so after class initialization
     * their contents stay fixed.
     */
    private static Map<String, String> standartPropIdMap = new HashMap<String, String>();
    private static Map<String, String> standartPropShortIdMap = new HashMap<String, String>();
    
    
    static {
    	
        // Registration order matters only if a key is repeated, because then the later put
        // replaces the earlier value.
        setIdMapping("cmis:allowedChildObjectTypeIds", SHORT_ALLOWED_CHILD_OBJECT_TYPE_IDS);
        setIdMapping("cmis:baseTypeId", SHORT_BASE_TYPE_ID);
        setIdMapping("cmis:changeToken", SHORT_CHANGE_TOKEN);
        setIdMapping("cmis:checkinComment", SHORT_CHECKIN_COMMENT);
        setIdMapping("cmis:contentStreamFileName", SHORT_CONTENT_STREAM_FILE_NAME);
        setIdMapping("cmis:contentStreamId", SHORT_CONTENT_STREAM_ID);
        setIdMapping("cmis:contentStreamLength", SHORT_CONTENT_STREAM_LENGTH);
        setIdMapping("cmis:contentStreamMimeType", SHORT_CONTENT_STREAM_MIME_TYPE);
        setIdMapping("cmis:createdBy", SHORT_CREATED_BY);
        setIdMapping("cmis:creationDate", SHORT_CREATION_DATE);        
        setIdMapping("cmis:isImmutable", SHORT_IS_IMMUTABLE);        
        setIdMapping("cmis:isLatestMajorVersion", SHORT_IS_LATEST_MAJOR_VERSION);
        setIdMapping("cmis:isLatestVersion", SHORT_IS_LATEST_VERSION);
        setIdMapping("cmis:isMajorVersion", SHORT_IS_MAJOR_VERSION);
        setIdMapping("cmis:isVersionSeriesCheckedOut", SHORT_IS_VERSION_SERIES_CHECKED_OUT);
        setIdMapping("cmis:lastModificationDate", SHORT_LAST_MODIFICATION_DATE);
        setIdMapping("cmis:lastModifiedBy", SHORT_LAST_MODIFIED_BY);
        setIdMapping("cmis:name", SHORT_NAME);
        setIdMapping("cmis:objectId", SHORT_OBJECT_ID);
        setIdMapping("cmis:objectTypeId", SHORT_OBJECT_TYPE_ID);
        setIdMapping("cmis:parentId", SHORT_PARENT_ID);
        setIdMapping("cmis:path", SHORT_PATH);
        setIdMapping("cmis:policyText", SHORT_POLICY_TEXT);
        setIdMapping("cmis:sourceId", SHORT_SOURCE_ID);
        setIdMapping("cmis:targetId", SHORT_TARGET_ID);
        setIdMapping("cmis:versionLabel", SHORT_VERSION_LABEL);
        setIdMapping("cmis:versionSeriesCheckedOutBy", SHORT_VERSION_SERIES_CHECKED_OUT_BY);
        setIdMapping("cmis:versionSeriesCheckedOutId", SHORT_VERSION_SERIES_CHECKED_OUT_ID);
        setIdMapping("cmis:versionSeriesId", SHORT_VERSION_SERIES_ID);
        
        setIdMapping("cmis:description", SHORT_DESCRIPTION);
        
        //SAP Standard Properties
        setIdMapping("sap:versionSeriesContentLength", SHORT_VERSION_SERIES_CONTENT_LENGTH);
        // This entry is registered among the sap: properties, but its key carries the cmis:
        // prefix. Lookups therefore need the exact string cmis:contentStreamHash.
        setIdMapping("cmis:contentStreamHash", SHORT_CONTENT_STREAM_HASH);
        
        //SAP Custom Properties
        setIdMapping("sap:blockdate", SHORT_BLOCK_DATE);        
        setIdMapping("sap:ispwc", SHORT_IS_PWC);
        setIdMapping("sap:nextVersionId", SHORT_NEXT_VERSION_ID);
        setIdMapping("sap:parentIds", SHORT_PARENT_IDS);
        setIdMapping("sap:owner", SHORT_OWNER);
        setIdMapping("sap:tags", SHORT_TAGS);
        
    }
    
	/**
	 * @param propertyId CMIS propertyId
	 * @param shortId CMIS short propertyId
	 */
    private static void setIdMapping(String propertyId, String shortId)
    {        
        // Both puts must happen together. If only the forward entry were written,
        // convertShortIdToId would pass that code through unconverted instead of restoring the
        // property id.
        standartPropIdMap.put(propertyId, shortId);
        standartPropShortIdMap.put(shortId, propertyId);
    }    

    
	/**
	 * @param id CMIS propertyId
	 * @return The CMIS short propertyId or given CMIS propertyId, if there is no short propertyId mapped to the propertyId
	 */
    public static String convertIdToShortId(String id) {
        
        // HashMap accepts a null key, so a null id is not found here and is returned as null at
        // the end.
        if(standartPropIdMap.containsKey(id)) {
            return standartPropIdMap.get(id);
        }
        
        // For example, cmis:name is found and comes back as n, while an unmapped id such as
        // my:prop is returned as my:prop. An unmapped id that happens to equal a short code, such
        // as n, is also returned unchanged here. Passing that result through convertShortIdToId
        // would then give cmis:name.
        return id;        
    }
    
	/**
	 * @param shortId The CMIS short propertyId
	 * @return The CMIS propertyId or given short propertyId, if there is no CMIS propertyId mapped to the short propertyId
	 */    
    public static String convertShortIdToId(String shortId) {
        
        // The same containsKey-then-get pattern as the forward lookup applies here. A null shortId
        // or an unknown code falls through and is returned as given.
        if(standartPropShortIdMap.containsKey(shortId)) {
            return standartPropShortIdMap.get(shortId);
        }
        
        // For example, lmd becomes cmis:lastModificationDate, and s:t becomes sap:tags. Any code
        // missing from the reverse map, including a full property id passed in by mistake, is
        // returned unchanged.
        return shortId;
    }
}
