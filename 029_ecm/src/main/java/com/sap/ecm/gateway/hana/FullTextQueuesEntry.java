/*
 * Holds one row of a full-text index queue status query together with its SQL text. The
 * constructor reads fixed upper-case column names from the cursor's current row without advancing
 * it. The caller must therefore position the result set first and select every column it reads.
 */
package com.sap.ecm.gateway.hana;

import java.sql.ResultSet;
import java.sql.SQLException;

public class FullTextQueuesEntry {
    public static final String ERROR_DOCUMENT_COUNT = "ERROR_DOCUMENT_COUNT";
 
    private Long		indexOid = null;
    private String 		schemaName = null;
    private String		tableName = null;
    private String 		columnName = null;
    private String 		status = null;
    private Long   		totalDocumentCount = null;
    private Long		indexedDocumentCount = null;
    private Long   		queueDocumentCount = null;
    private Long   		errorDocumentCount = null;
	private String		sqlStatement;

	/**
	 * The null initializers are always overwritten here, and because getLong maps SQL NULL to 0,
	 * every Long field is non-null after construction.
	 */
	public FullTextQueuesEntry(ResultSet resultSet, String sqlStatement) throws SQLException {
		indexOid = resultSet.getLong("INDEX_OID");
		schemaName = resultSet.getString("SCHEMA_NAME");
		tableName = resultSet.getString("TABLE_NAME");
		columnName = resultSet.getString("COLUMN_NAME");
		status = resultSet.getString("STATUS");
		totalDocumentCount = resultSet.getLong("TOTAL_DOCUMENT_COUNT");
		indexedDocumentCount = resultSet.getLong("INDEXED_DOCUMENT_COUNT");
		queueDocumentCount = resultSet.getLong("QUEUE_DOCUMENT_COUNT");
		errorDocumentCount = resultSet.getLong(ERROR_DOCUMENT_COUNT);
		this.sqlStatement = sqlStatement;
	}

	public Long getIndexOid() {
		return indexOid;
	}
	public String getSchemaName() {
		return schemaName;
	}
	public String getTableName() {
		return tableName;
	}
	public String getColumnName() {
		return columnName;
	}
	public String getStatus() {
		return status;
	}
	public Long getTotalDocumentCount() {
		return totalDocumentCount;
	}
	public Long getIndexedDocumentCount() {
		return indexedDocumentCount;
	}
	public Long getQueueDocumentCount() {
		return queueDocumentCount;
	}
	public Long getErrorDocumentCount() {
		return errorDocumentCount;
	}
	
	/**
	 * Splits the output over two lines, the identity fields and then the four counts, and leaves
	 * out sqlStatement.
	 */
	@Override
	public String toString() {
		return "FullTextQueuesEntry" +
		        " indexOid=" + indexOid +
				", schemaName=" + schemaName +
				", tableName=" + tableName +
				", columnName=" + columnName +
				", status=" + status + "\n" +
				"totalDocumentCount=" + totalDocumentCount +
				", indexedDocumentCount=" + indexedDocumentCount +
				", queueDocumentCount=" + queueDocumentCount +
				", errorDocumentCount=" + errorDocumentCount;
	}

	public String getSqlStatement() {
		return sqlStatement;
	}

}
