package com.sap.ecm.gateway.fulltext;

import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;

import java.util.Set;

import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;

/**
 * Helpers that map full text flags, option sets and configuration to a search engine and check
 * option combinations.
 */
public class PersistenceUtils {
	
	
	public static final String FULL_TEXT_OPTION_HANA = "ha";
	public static final String FULL_TEXT_OPTION_ELASTIC_SEARCH = "es";
	/**
	 * Only accepted together with the "es" option, see verifyFullTextOptions.
	 */
	public static final String FULL_TEXT_OPTION_IN_TREE_SEARCH = "inTreeSearch";

	
	/** 
	 * returns true only if fullTextIndexed is set and the search is to be done on HANA
	 * i.e. either there are no options or an empty option list or the list does not contain elasticsearch option 
	 */
	public static boolean isHanaFullTextSearch(Long fullTextIndexed,Set<String> fullTextOptions)
	{
		// A null fullTextIndexed means the type is not full text indexed, so no engine applies.
		if(fullTextIndexed == null)
			return false;
		// HANA is the default engine: null, empty or any set without "es" selects it.
		if(fullTextOptions != null && fullTextOptions.contains(FULL_TEXT_OPTION_ELASTIC_SEARCH))
			return false;
		return true;
	}
	
	
	/**
	 * return true only if fullTextIndexed is set and the search is to be done on ElasticSearch
	 * i.e. the options contain the FULL_TEXT_OPTION_ELASTIC_SEARCH
	 */
	public static boolean isElasticSearchFullTextSearch(Long fullTextIndexed,Set<String> fullTextOptions)
	{
		if(fullTextIndexed == null)
			return false;
		// Elasticsearch is never a default; "es" must be listed explicitly.
		if(fullTextOptions == null || ! fullTextOptions.contains(FULL_TEXT_OPTION_ELASTIC_SEARCH))
			return false;
		return true;
	}
	
	public static boolean isInTreeSearch(Long fullTextIndexed, Set<String> fullTextOptions) {
		if(fullTextIndexed == null) {
			return false;
		}
		// Requires fullTextIndexed and the "inTreeSearch" option, independent of which engine is
		// chosen.
		if(fullTextOptions == null || !fullTextOptions.contains(FULL_TEXT_OPTION_IN_TREE_SEARCH)) {
			return false;
		}
		return true;
	}
	
	
/** 
* return true if Hana is configured for use in the EcmConfig
*/
public static boolean isHanaConfigured()
{
	// With full text search disabled no engine counts as configured.
	if(!isFullTextSearchEnabled())
		return false;
	if(EcmConfig.containsGeneralString("ftEngine:"+FULL_TEXT_OPTION_HANA))
		return true;
	// HANA also counts as configured when the general config string does not name Elasticsearch.
	if(EcmConfig.containsNotGeneralString("ftEngine:"+FULL_TEXT_OPTION_ELASTIC_SEARCH))
		return true;
	return false;
}

/** 
* return true if Elasticsearch is configured for use in the EcmConfig
*/
public static boolean isElasticSearchConfigured()
{
	if(!isFullTextSearchEnabled())
		return false;
	if(EcmConfig.containsGeneralString("ftEngine:"+FULL_TEXT_OPTION_ELASTIC_SEARCH))
		return true;
	return false;
}

/** 
* return true if Full Text Search is enabled in the EcmConfig
*/
public static boolean isFullTextSearchEnabled()
{
	return EcmConfig.isFullTextSearchEnabled();
}

	
/** 
* return true only if the persistence type requests an operation on HANA. 
*/
public static boolean isHanaOperation(PersistenceBackendType persistenceType) {
	if(persistenceType == null)
		return false;
	// ALL selects both HANA and Elasticsearch, so both checks return true for it.
	if(persistenceType.equals(PersistenceBackendType.HANA) || persistenceType.equals(PersistenceBackendType.ALL))
		return true;
	return false;
}

/** 
* return true only if the persistence type requests an operation on Elasticsearch. 
*/
public static boolean isElasticSearchOperation(PersistenceBackendType persistenceType) {
	if(persistenceType == null)
		return false;
	if(persistenceType.equals(PersistenceBackendType.ELASTIC_SEARCH) || persistenceType.equals(PersistenceBackendType.ALL))
		return true;
	return false;
}

/**
 * Allowed sets: none or empty (HANA), {"ha"}, {"es"}, or {"es","inTreeSearch"}; otherwise
 * CmisInvalidArgumentException.
 */
public static void verifyFullTextOptions(Set<String> fullTextOptions) {
	if(fullTextOptions == null || fullTextOptions.isEmpty()) {
		if(!isHanaConfigured()) {
			throw new CmisInvalidArgumentException("Hana engine not configured");
		}
	} else {
		// Sets with three or more entries pass this method without an exception.
		if(fullTextOptions.size() == 1) {
			if(fullTextOptions.contains("ha")) {
				if(!isHanaConfigured()) {
					throw new CmisInvalidArgumentException("Hana engine not configured");
				}
			} else if(fullTextOptions.contains("es")) {
				if(!isElasticSearchConfigured())
				{
					throw new CmisInvalidArgumentException("Elasticsearch engine not configured");
				}
			} else {
				throw new CmisInvalidArgumentException("Wrong full text options: " + fullTextOptions);
			}
		} else if(fullTextOptions.size() == 2) {
			// With two entries only "es" plus "inTreeSearch" is accepted, e.g.
			// {"ha","inTreeSearch"} is rejected.
			if(fullTextOptions.contains("es") && fullTextOptions.contains("inTreeSearch")) {
				if(!isElasticSearchConfigured())
				{
					throw new CmisInvalidArgumentException("Elasticsearch engine not configured");
				}
			} else {
				throw new CmisInvalidArgumentException("Wrong full text options: " + fullTextOptions);	
			}
		}
	}
}
	


}
