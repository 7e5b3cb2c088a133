/*
 * Pairs a list of FullTextErrorEntry rows with the SQL statement that produced them. The
 * constructor throws CmisRuntimeException if either is null and keeps the given list reference, so
 * later changes to that list show through getEntries.
 */
package com.sap.ecm.gateway.hana;

import java.util.List;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

public class FullTextErrors {
    private  List<FullTextErrorEntry> entries;
    private  String sqlStatement;
    
    public FullTextErrors( List<FullTextErrorEntry> entries, String sqlStatement){
        if ((entries == null) || (sqlStatement == null)) {
        	throw new CmisRuntimeException("parameter is null");
        }
        this.entries = entries;
        this.sqlStatement = sqlStatement;     
    }
    
    public List<FullTextErrorEntry> getEntries(){
    	return entries;
    }
    
    public String getSqlStatement(){
    	return sqlStatement;
    }
}
