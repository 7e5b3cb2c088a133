/*
 * Shared constants for the content gateway: time spans, property and type ids with the "sap:"
 * prefix, short field keys for stored object documents, data version numbers, visibility names and
 * size and count limits. A few static helpers turn property ids into dotted search keys of the
 * form "p." plus a short id, and back, using ShortIds for both directions. The index hint helpers
 * build on getPropSearchString, so any change to the key format changes the hint names too.
 */
package com.sap.ecm.gateway.commons.util;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.PropertyIds;

public class Const {

    
        
    public static final String ECM_NAME_SPACE = "com.sap.ecm";
    
    /**
     * The time values keep millisecond ratios: MINUTE is 60 SECONDs, HOUR 60 MINUTEs, DAY 24
     * HOURs, so BLOCK_TIMEOUT is 600000 and TIME_BUFFER 300000.
     */
    public static final long SECOND = 1000;
    public static final long MINUTE = 60000;
    public static final long HOUR = 3600000;
    public static final long DAY = 86400000;
    public static final long BLOCK_TIMEOUT = MINUTE * 10;
    public static final long TIME_BUFFER = MINUTE * 5;
    
    public static final String STD_ENCODING = "ISO-8859-1"; 
    
    public static final String MIME_TEXT_UTF_8 = "text/plain; charset=\"utf-8\"";
    
    /**
     * These two are not final, so they can be reassigned at runtime and every reader then sees the
     * new value.
     */
    public static int NUM_OF_WRITE_TRIALS = 15;
    public static long RETRY_TIMEOUT = 100;

    public static final String PROPERTYID_BLOCK_DATE = "sap:blockdate";
    public static final String PROPERTYID_IS_PWC = "sap:ispwc";
    public static final String PROPERTYID_NEXT_VERSION_ID = "sap:nextVersionId";
    public static final String PROPERTYID_PARENT_IDS = "sap:parentIds";
    public static final String PROPERTYID_TAGS = "sap:tags";
    public static final String PROPERTYID_OWNER = "sap:owner";
    public static final String PROPERTYID_IDENT = "sap:ident";
    public static final String PROPERTYID_VERSION_SERIES_CONTENT_LENGTH = "sap:versionSeriesContentLength";
    public static final String PROPERTYID_NO_FULL_TEXT = "sap:noFullText";
    public static final String PROPERTYID_NO_FULL_TEXT_ERROR = "sap:noFullTextErr";
    public static final String CMIS_CONTENT_STREAM_HASH = "cmis:contentStreamHash";
    
    public static final String TYPEID_VERSIONED = "sap:versioned";
    
    public static final String NOT_SET = "not set";

    /**
     * Short field keys for stored documents; composed keys are joined with a dot, so ACL_PRINCIPAL
     * is "acl.prcpl".
     */
    public static final String PROPERTIES = "p";
    public static final String QUERYABLE_TYPES = "quTy";
    public static final String ACL = "acl";
    public static final String PRINCIPAL = "prcpl";
    public static final String ACL_PRINCIPAL = ACL + "." + PRINCIPAL;
    public static final String PERMISSION = "prmn";
    public static final String CHANGE_TOKEN = "ct";
    public static final String UNCHECKED_OLD_VER_OR_PWC = "unchOldVer";
    public static final String SEARCH_PATH = "searchPath";
    public static final String SEARCH_PATH_PROPAGATE = "searchPathProp";

    public static final String ERR = "err";
    public static final String N = "n";
    
    /**
     * Null gives false; only strings beginning with "p." count, so "p" alone or "px" give false.
     */
    public static boolean hasPropPrefix(String s) {
        if(s == null) return false;
        
        return s.startsWith(PROPERTIES + ".");
    }
    
    /**
     * The result is "p." followed by whatever short id ShortIds returns for the property id.
     */
    public static String getPropSearchString(String propertyId) {
        return PROPERTIES + "." + ShortIds.convertIdToShortId(propertyId);
    }

    /**
     * Reverses getPropSearchString: the input must not be null, since startsWith is called on it
     * directly. For a prefixed key the two characters of "p." are dropped and the rest is mapped
     * back to a full id; any other string is returned as given.
     */
    public static String getIndexKeyFromMongoFormat(String potentialSearchString) {
        if (potentialSearchString.startsWith(PROPERTIES + ".")) {
            String result = potentialSearchString.substring("p".length() + 1);
            return ShortIds.convertShortIdToId(result);
        }

        return potentialSearchString;
    }
    
    /**
     * Entries at positions before startToConvert are copied unchanged and the rest are converted,
     * keeping the order: for [a, b, c] and 1 the result is [a, p.<short b>, p.<short c>]. A start
     * of 0 or less converts all, one at or past the size converts none.
     */
    public static List<String> getPropIndexInMongoFormat(List<String> propIndex, int startToConvert) {
        List<String> result = new ArrayList<String>();
        int counter = 0;
        for (String next : propIndex) {
            if (counter >= startToConvert) {
                result.add(getPropSearchString(next));
            } else {
                result.add(next);
            }
            counter++;
        }

        return result;
    }

    
    /**
     * Like the version numbers below, this is not final and can be changed at runtime.
     */
    public static int ECM_SERVER_VERSION = 3;

    /**
     * Current Version Repo Info
     */
    public static int CURRENT_VERSION_REP_INFO = 1;

    /**
     * Current Version BSON Type Definition
     */
    public static int CURRENT_VERSION_TYPE_DEF = 1;

    /**
     * Current Version BSON Object Data
     */
    public static int CURRENT_VERSION_OBJECT_DATA = 1;

    /**
     * Current Version Content
     */
    public static int CURRENT_VERSION_CONTENT = 1;

    
    /**
     * Field names under which stored data and repositories record their version.
     */
    public static final String MONGO_DATA_VERSION = "cvers";
    public static final String MONGO_REPOSITORY_VERSION = "repositoryVersion";

    public static final String DEFAULT_VIRUS_SCANNER_PROFILE = "defaultVirusScannerProfile";

    public static final String APPLICATION_OCTET_STREAM = "application/octet-stream";

    public static final String VISIBILITY_PRIVATE = "private";
    public static final String VISIBILITY_PROTECTED = "protected";
    public static final String VISIBILITY_PUBLIC = "public";
    public static final String VISIBILITY_ACCOUNT_PUBLIC = "accountpublic";
    public static final String VISIBILITY_CERTPROTECTED = "certprotected";

    
    public static final String UNIQUE_NAME_PREFIX = "@";

    public static final String ERRORS = "errors";
    public static final String WARNINGS = "warnings";
    public static final String INFOS = "infos";
    
    public static final Integer CONTENT_ENCR_KEY_LENGTH_128 = 128;
    public static final Integer CONTENT_ENCR_KEY_LENGTH_256 = 256;

    public static final String ENABLED = "enabled";    


    /**
     * Derived counts: NUM_OF_BASIC_INDEXES_WITH_FULLTEXT is 31 and NUM_OF_DOC_PROPS is 37.
     */
    public static final int NUM_OF_BASIC_INDEXES = 28;
    public static final int NUM_OF_BASIC_INDEXES_WITH_FULLTEXT = NUM_OF_BASIC_INDEXES + 3;
    
    public static final int NUM_OF_FOLDER_PROPS = 20;
    public static final int NUM_OF_DOC_PROPS = (NUM_OF_FOLDER_PROPS + 17);

    
    public static final int MAX_HIERARCHY_DEPTH = 150;
    
    public static final int MAX_SIZE_OF_ONE_PROP_VALUE = 4500;
    
    /**
     * Appends "_1" to the search key, giving "p.<short id>_1".
     */
    public static String getHintForProperty(String propId) {
        return getPropSearchString(propId) + "_1";
    }

    /**
     * Joins the per-property hints with "_": for ids x and y the result is "p.<short x>_1_p.<short
     * y>_1"; an empty list gives "".
     */
    public static String getHintForProperties(List<String> propIds) {
        String result = "";

        for (String next : propIds) {
            if (result.length() > 0)
                result += "_";
            result += getHintForProperty(next);
        }

        return result;
    }
    
    /**
     * Parent ids come first and the name second; swapping them would give a different hint string.
     */
    public static String getHintForParentIdsName() {
        ArrayList<String> propIds = new ArrayList<String>();
        propIds.add(PROPERTYID_PARENT_IDS);
        propIds.add(PropertyIds.NAME);

        String mongoIndexHint = getHintForProperties(propIds);
        
        return mongoIndexHint;
    }
    
    
    /**
     * The same limit as MAX_SIZE_OF_ONE_PROP_VALUE, kept as a BigInteger for comparing BigInteger
     * values.
     */
    public static final BigInteger MAX_SIZE_OF_ONE_PROP_VALUE_BIG_INT = BigInteger.valueOf(MAX_SIZE_OF_ONE_PROP_VALUE);
    
    public static final String REPOSITORY_DOES_NOT_EXIST = "Repository does not exist!";

}
