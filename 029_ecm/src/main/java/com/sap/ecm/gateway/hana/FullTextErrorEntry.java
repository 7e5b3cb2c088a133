/*
 * Captures one row of a full-text error query as a snapshot, paired with the SQL text that
 * produced it. The constructor reads the cursor's current row without moving it, so the caller
 * must position the result set first. Every named column must be present, or getString/getLong
 * throws SQLException. CMIS properties are looked up through Artifacts.columnNameFor, internal
 * state through other Artifacts names, and error details through the three public column-name
 * constants.
 */
package com.sap.ecm.gateway.hana;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class FullTextErrorEntry {
    public static final String ERROR_CODE		= "ERROR_CODE";
    public static final String ERROR_MESSAGE	= "ERROR_MESSAGE";
    public static final String STATUS			= "STATUS";

	private String 			name;
	private String 			objectId;
	/**
	 * createdBy, lastModifiedBy and timeStamp have no getters and appear only in toString.
	 */
	private String			createdBy;
	private String			lastModifiedBy;

	private String			mimeType;
	private Long			contentStreamLength;
	private String			contentSet;
	private String			contentStreamId;
	private String 			persistenceState;
	private Long   			errorCode;
	private String 			errorMessage;
	private String 			status;
	private Date  			timeStamp;
	private String			sqlStatement;
	

	/**
	 * Because getLong maps SQL NULL to 0, contentStreamLength and errorCode hold 0 rather than
	 * null for such rows.
	 */
	public FullTextErrorEntry(ResultSet resultSet, String sqlStatement) throws SQLException {
		name = resultSet.getString(Artifacts.columnNameFor("cmis:name"));
		objectId = resultSet.getString(Artifacts.columnNameFor("cmis:objectId"));
		createdBy = resultSet.getString(Artifacts.columnNameFor("cmis:createdBy"));
		lastModifiedBy = resultSet.getString(Artifacts.columnNameFor("cmis:lastModifiedBy"));

		mimeType = resultSet.getString(Artifacts.columnNameFor("cmis:contentStreamMimeType"));
		contentStreamLength = resultSet.getLong(Artifacts.columnNameFor("cmis:contentStreamLength"));

		contentSet = resultSet.getString(Artifacts.contentSetName());
		contentStreamId = resultSet.getString(Artifacts.contentStreamIdName());
		persistenceState = resultSet.getString(Artifacts.persistenceStateName());
		errorCode = resultSet.getLong(ERROR_CODE);
		errorMessage = resultSet.getString(ERROR_MESSAGE);
		status = resultSet.getString(STATUS);
		
	    // The column value goes through the Date(long) constructor, so it is read as milliseconds
	    // since the epoch.
	    Long tmpTime = resultSet.getLong(Artifacts.timestampName());
	    if(tmpTime != null){
	    	timeStamp = new Date(tmpTime);
	    }
	    
	    this.sqlStatement = sqlStatement;
	}

	public String getName() {
		return name;
	}

	public String getObjectId() {
		return objectId;
	}

	public String getMimeType() {
		return mimeType;
	}

	public Long getContentStreamLength() {
		return contentStreamLength;
	}

	public String getContentSet() {
		return contentSet;
	}

	public String getPersistenceState() {
		return persistenceState;
	}

	public Long getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getSqlStatement() {
		return sqlStatement;
	}

	public String getStatus() {
		return status;
	}

	public String getContentStreamId() {
		return contentStreamId;
	}

	/**
	 * Leaves out sqlStatement, which is available only through getSqlStatement.
	 */
	@Override
	public String toString() {
		return "FullTextErrorEntry [name=" + name + ", objectId=" + objectId + ", createdBy=" + createdBy
				+ ", lastModifiedBy=" + lastModifiedBy + ", mimeType=" + mimeType + ", contentStreamLength="
				+ contentStreamLength + ", contentSet=" + contentSet + ", contentStreamId=" + contentStreamId
				+ ", persistenceState=" + persistenceState + ", errorCode=" + errorCode + ", errorMessage="
				+ errorMessage + ", status=" + status + ", timeStamp=" + timeStamp + "]";
	}

}
