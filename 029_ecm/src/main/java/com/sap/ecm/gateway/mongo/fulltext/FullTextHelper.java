package com.sap.ecm.gateway.mongo.fulltext;

import com.sap.ecm.gateway.data.repositorydata.RepositoryInfoMongo;
import com.sap.ecm.server.internal.EcmConfigApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Decides whether a MIME type takes part in full-text indexing, from a fixed built-in list, global
 * admin settings and per-repository settings. Callers are expected to pass a MIME already run
 * through getNormalizedMime, since every check compares exactly or by case-sensitive regex.
 */
public class FullTextHelper {
    
    private static List<String> staticallyIncludedMimes = new ArrayList<String>();
    private static List<String> staticallyIncludedMimesPrefixes = new ArrayList<String>();
    
    static {
        staticallyIncludedMimes.add("text/plain");
        staticallyIncludedMimes.add("application/pdf");
        // Wrapped after filling so the lists handed out by the getters cannot be changed by
        // callers; adding entries after this line would throw.
        staticallyIncludedMimes = Collections.unmodifiableList(staticallyIncludedMimes);

        staticallyIncludedMimesPrefixes.add("application/msword");
        staticallyIncludedMimesPrefixes.add("application/vnd.openxmlformats-officedocument.wordprocessingml");
        staticallyIncludedMimesPrefixes.add("application/vnd.ms-word");

        staticallyIncludedMimesPrefixes.add("application/vnd.openxmlformats-officedocument.presentationml");
        staticallyIncludedMimesPrefixes.add("application/vnd.ms-powerpoint");

        staticallyIncludedMimesPrefixes.add("application/vnd.openxmlformats-officedocument.spreadsheetml");
        staticallyIncludedMimesPrefixes.add("application/vnd.ms-excel");
        
        // Entries here match by prefix, so "application/vnd.ms-excel" also covers e.g.
        // "application/vnd.ms-excel.sheet.macroenabled.12".
        staticallyIncludedMimesPrefixes = Collections.unmodifiableList(staticallyIncludedMimesPrefixes);
    }
    
    
    
    /**
     * Determines if MIME type is included based on the static included MIME types
     * @param mime
     * @return
     */
    protected static boolean isMimeTypeIncludedStatically(String mime) {
        // Exact match first; a null mime passes this check but throws on startsWith below.
        if (staticallyIncludedMimes.contains(mime)) {
            return true;
        }
        for (String s : staticallyIncludedMimesPrefixes) {
            if (mime.startsWith(s)) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Determines if MIME type is included based on the admin properties, which are valid for all tenants / repos
     * @param mime
     * @return
     */
    protected static boolean isMimeTypeIncludedDynamicallyGlobal(String mime) {
        Set<String> inMimes = null;
        // Exact-match set first, then the regex set; either hit is enough. A missing set (null)
        // counts as no entries.
        inMimes = EcmConfigApi.getGeneralStringsFromCache("ftInMime:");
        if ((inMimes != null) && (inMimes.contains(mime))) {
            return true;
        }
        
        inMimes = EcmConfigApi.getGeneralStringsFromCache("ftInPatMime:");
        if (inMimes != null) {
            for (String s : inMimes) {
                // String.matches needs the whole MIME to match the pattern, so "text/.*" matches
                // "text/html" but "text" does not. An invalid pattern throws
                // PatternSyntaxException.
                if (mime.matches(s)) {
                    return true;
                }
            }
        }
        
        return false;
    }

    
    /**
     * Determines if MIME type is excluded based on the admin properties, which are valid for all tenants / repos
     * @param mime
     * @return
     */
    protected static boolean isMimeTypeExcludedDynamicallyGlobal(String mime) {
        Set<String> exMimes = null;
        exMimes = EcmConfigApi.getGeneralStringsFromCache("ftExMime:");
        if ((exMimes != null) && (exMimes.contains(mime))) {
            return true;
        }
        
        exMimes = EcmConfigApi.getGeneralStringsFromCache("ftExPatMime:");
        if (exMimes != null) {
            for (String s : exMimes) {
                // Same whole-string regex rule as the include patterns; which of include or
                // exclude wins is up to the caller.
                if (mime.matches(s)) {
                    return true;
                }
            }
        }
        
        return false;
    }


    /**
     * Returns a "normalized" MIME string. 
     *
     * Removes everything after the first semicolon, which removes encoding information like
     *  "text/plain;charset=UTF-8"
     *   
     * Converts the mime string to lowercase, leading/tailing blanks are removed
     *
     * @param mimeString
     * @return
     */
    protected static String getNormalizedMime(String mimeString) {
        // determine the position of the first semicolon in the MIME string. This separates
        // from the first semicolon
        int semicolon = mimeString.indexOf(';');
        // Without a semicolon the whole string is kept, e.g. "Text/Plain ; charset=UTF-8" becomes
        // "text/plain" and "TEXT/HTML" becomes "text/html".
        if (semicolon == -1) { // no semicolon found -> take the whole String
            semicolon = mimeString.length();
        }

        String mime = mimeString.substring(0, semicolon);

        // use lower case only for comparison
        mime = mime.toLowerCase(Locale.ENGLISH);

        // remove unnecessary blanks
        mime = mime.trim();
        
        return mime;
    }


    public static List<String> getStaticallyIncludedMimes() {
        return staticallyIncludedMimes;
    }


    public static List<String> getStaticallyIncludedMimesPrefixes() {
        return staticallyIncludedMimesPrefixes;
    }


    /**
     * Determines if MIME type is included based on the repo / tenant properties
     * @param repInfo
     * @param mime
     * @return
     */
    protected static boolean isMimeTypeIncludedDynamicallyLocal(RepositoryInfoMongo repInfo, String mime) {
        // Assumes getAdditionalSettings() returns non-null; only the lists themselves are
        // null-checked.
        List<String> inMimes = repInfo.getAdditionalSettings().getFullTextIncludedMimes();
        if ((inMimes != null) && (inMimes.contains(mime))) {
            return true;
        }
        
        inMimes = repInfo.getAdditionalSettings().getFullTextIncludedMimesPattern();
        if (inMimes != null) {
            for (String s : inMimes) {
                if (mime.matches(s)) {
                    return true;
                }
            }
        }
        
        return false;
    }

    
    /**
     * Determines if MIME type is excluded based on the repo / tenant properties
     * @param repInfo
     * @param mime
     * @return
     */
    protected static boolean isMimeTypeExcludedDynamicallyLocal(RepositoryInfoMongo repInfo, String mime) {
        List<String> exMimes = repInfo.getAdditionalSettings().getFullTextExcludedMimes();
        if ((exMimes != null) && (exMimes.contains(mime))) {
            return true;
        }
        
        exMimes = repInfo.getAdditionalSettings().getFullTextExcludedMimesPattern();
        if (exMimes != null) {
            for (String s : exMimes) {
                if (mime.matches(s)) {
                    return true;
                }
            }
        }

        // Exclusion also checks tenant-wide patterns, which have no exact-match list here; an
        // extra settings object that must also be non-null.
        exMimes = repInfo.getAdditionalTenantRepoSettings().getFullTextTenantExcludedMimesPattern();
        if (exMimes != null) {
            for (String s : exMimes) {
                if (mime.matches(s)) {
                    return true;
                }
            }
        }

        return false;
    }


}
