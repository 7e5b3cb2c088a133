/*
 * Reads the database's full-text indexing queue views to report, for the content tables, each
 * queue's state and each document's indexing status and errors; it can also run arbitrary SQL for
 * diagnostics. Each method that queries opens its own connection from the default data source,
 * builds the SQL text by concatenation, runs it, and closes the result set, the statement and the
 * connection in that order in a finally block. Any failure is rethrown as a CMIS runtime exception
 * through Tracer. getFullTextErrors first calls getFullTextQueues to find the index OID for the
 * tenant's table. It then joins that table with the queue documents view. Error codes are bound as
 * parameters through bindStrings, while other values are inlined with quote or quoteSingle.
 */
package com.sap.ecm.gateway.hana;

import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.gateway.commons.util.Tracer;
import com.sap.ecm.gateway.data.baseobjects.ObjectDataMongo;
import com.sap.ecm.gateway.fulltext.PersistenceUtils;
import com.sap.ecm.gateway.mongo.repository.RepositoryDao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.spi.Holder;
import org.apache.log4j.Logger;

public class HanaPersistenceMonitor {
	private static Logger logger = Logger.getLogger(HanaPersistenceMonitor.class);

	/**
	 * Fully quoted, schema-qualified view names, pasted straight into SQL text and also used to
	 * qualify column names.
	 */
	private static final String SYS_M_FULLTEXT_QUEUES = "\"SYS\".\"M_FULLTEXT_QUEUES\"";
	private static final String SYS_M_FULLTEXT_QUEUE_DOCUMENTS = "\"SYS\".\"M_FULLTEXT_QUEUE_DOCUMENTS_\"";

    /**
     * Returns one entry per matching row of the queues view, limited to the content shadow column.
     * A null space matches every table whose name starts with "dbc_" (in LIKE, "_" matches any
     * single character); otherwise only "<space>_objects" matches. For example, space "x", limit
     * 10 and offset 20 give "... TABLE_NAME = 'x_objects' AND COLUMN_NAME = '...' LIMIT 10 OFFSET
     * 20".
     */
    public static List<FullTextQueuesEntry> getFullTextQueues(String space, Long limit, Long offset, boolean onlyErrors) {
		Connection connection = null; 
		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;
		List<FullTextQueuesEntry> result = new ArrayList<FullTextQueuesEntry>();
		try {
			DataSource dataSource = Utils.dataSourceFor(null);
			connection = Utils.connectionFor(dataSource);
			String sqlStatement = "SELECT * FROM " + SYS_M_FULLTEXT_QUEUES + " WHERE ";
			if (space == null) {
				sqlStatement += " TABLE_NAME LIKE " + quoteSingle("dbc_%");
			} else {
				sqlStatement += " TABLE_NAME = " + quoteSingle(getTableNameFromSpace(space));
			}
			sqlStatement += " AND  COLUMN_NAME = " + quoteSingle( Artifacts.contentShadowName());
		   
			if (onlyErrors) {
				sqlStatement += " AND ERROR_DOCUMENT_COUNT > 0";
			}
			if (limit != null) {
				sqlStatement += " LIMIT " + limit;
				// OFFSET is appended only inside the limit branch, so an offset without a limit is
				// ignored.
				if (offset != null) {
					sqlStatement += " OFFSET " + offset;
				}
			}
			preparedStatement = connection.prepareStatement(sqlStatement);
			
			resultSet = preparedStatement.executeQuery();
			if (null != resultSet) {
				while (resultSet.next()) {
					// Each entry receives the SQL text together with its row.
					result.add(new FullTextQueuesEntry(resultSet, sqlStatement)); 
				}
			}
	    }
	    catch (Exception e) {
	    	throw Tracer.createCmisRuntimeException("getFullTextQueues failed", null, null, e, logger);
	    }
		finally {
		    closeResultSet(resultSet);
		    closeStatement(preparedStatement);
			closeConnection(connection);
		}
		return result;
    }
        
    /**
     * Runs the given SQL text as is. In update mode it returns "Update returned: n" with the
     * affected row count. Otherwise each row becomes a newline-prefixed line with its zero-based
     * index followed by " - name=value" for every column, e.g. "\n0 - A=1 - B=x". A query with no
     * rows yields "".
     */
    public static String executeQuery(
    		String sqlStatement, boolean isUpdate)
    {
		Connection connection = null; 
		Statement statement = null;
		ResultSet resultSet = null;
		try {
			DataSource dataSource = Utils.dataSourceFor(null);
			connection = Utils.connectionFor(dataSource);
			statement = connection.createStatement();
			if (isUpdate) {
				int updateResult = statement.executeUpdate(
						sqlStatement);
				// Returning from inside try still runs the finally block, so the statement and the
				// connection are closed.
				return "Update returned: " + updateResult;
			}
			
			resultSet = statement.executeQuery(sqlStatement);

			StringBuffer result = new StringBuffer();
			
			int counter = 0;
			if (null != resultSet) {
				ResultSetMetaData metaData = resultSet.getMetaData();
				while (resultSet.next()) {
					String row = String.valueOf(counter); 
					int columnCount = metaData.getColumnCount();
					for (int i=1; i<columnCount+1; i++) {
			    		// get column name
			    		String name = metaData.getColumnName(i);
			    		// Values are looked up by column name, so when two columns share a name,
			    		// JDBC returns the first matching column for both.
			    		Object value = resultSet.getObject(name);
			    		row = row +" - " + name + "=" + value;
					}
					result.append("\n"+row);
					counter++;
				}
			}
			return result.toString();
	    }
	    catch (Exception e) {
	    	throw Tracer.createCmisRuntimeException("executeQuery failed", null, null, e, logger);
	    }
		finally {
		    closeResultSet(resultSet);
		    closeStatement(statement);
			closeConnection(connection);
		}
    }
    
    /**
     * Builds only a negated condition fragment, not a statement. With both arguments, "( NOT (
     * mime = 'm' AND ...ERROR_CODE = 5 ) )" excludes only rows that match both at once. The error
     * code is inlined as an int.
     */
    public static String getMimeOrErrorCondition(
    		String mimeType, Integer errorCode) 
    {
    	String sqlStatement = "( NOT ( ";
		if (mimeType != null) {
			sqlStatement += quote(Artifacts.columnNameFor(PropertyIds.CONTENT_STREAM_MIME_TYPE))+ " = "  + quoteSingle(mimeType);
		}
		if (mimeType != null && errorCode != null) {
			sqlStatement += " AND ";
		}
		if (errorCode != null) {
			sqlStatement += SYS_M_FULLTEXT_QUEUE_DOCUMENTS+"."+quote("ERROR_CODE")+ " = "  + errorCode.intValue();
		}
		sqlStatement += " ) )";
		return sqlStatement;
    }
    
    /**
     * Lists rows of the repository's content table joined with their full-text queue status, error
     * code and message, and returns them together with the final SQL text. It throws
     * CmisInvalidArgumentException before any query when the repository's cached settings don't
     * enable full-text search, or when no queue exists for its table.
     */
    public static FullTextErrors getFullTextErrors(
    			RepositoryDao repDao,
    						String objectId, 
    						String mimeType, String errorCode,
    						Set<String> includeErrors, Set<String> excludeErrors,
    						Long limit, Long offset, Long startTimeStamp,
    						 Long endTimeStamp, 
    						 FullTextQueueStates queueState,
    						 boolean onlyWhereContentSet
    						)
    { 
    	if (!PersistenceUtils.isHanaFullTextSearch(repDao.getFullTextIndexedFromCache(), repDao.getFullTextOptionsFromCache())) {
    		throw new CmisInvalidArgumentException("no Hana full text search enabled");
    	}
		String space = repDao.getCacheInfo().getTenantInfo().getContentDbName();
		Connection connection = null; 
		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;
		List<FullTextErrorEntry> tmpResult = new ArrayList<FullTextErrorEntry>();
		// lets get the INDEX_OID
		List<FullTextQueuesEntry> fullTextQueuesEntries = getFullTextQueues(space, null, null, false);
		if (fullTextQueuesEntries.isEmpty()) {
			throw new CmisInvalidArgumentException("No full text search enabled");
		}
		// Only the first queue entry's OID is used to restrict the queue documents.
		Long indexOid = fullTextQueuesEntries.get(0).getIndexOid();
		
		List<String> parameters = new ArrayList<String>();
		String sqlStatement = "SELECT ";
	    try {
			DataSource dataSource = Utils.dataSourceFor(null);
			connection = Utils.connectionFor(dataSource);
			sqlStatement += quote(Artifacts.columnNameFor(PropertyIds.NAME));
			sqlStatement += ", " + quote(Artifacts.columnNameFor(PropertyIds.OBJECT_ID));
			sqlStatement += ", " + quote(Artifacts.columnNameFor(PropertyIds.CREATED_BY));
			sqlStatement += ", " + quote(Artifacts.columnNameFor(PropertyIds.LAST_MODIFIED_BY));
			sqlStatement += ", " + quote(Artifacts.columnNameFor(PropertyIds.CONTENT_STREAM_MIME_TYPE));
			sqlStatement += ", " + quote(Artifacts.columnNameFor(PropertyIds.CONTENT_STREAM_LENGTH));
			sqlStatement += ", " + quote(Artifacts.columnNameFor(PropertyIds.CONTENT_STREAM_ID));
			sqlStatement += ", " + quote(Artifacts.contentSetName());
			sqlStatement += ", " + quote(Artifacts.persistenceStateName());
			sqlStatement += ", " + quote(Artifacts.timestampName());
			sqlStatement += ", " + SYS_M_FULLTEXT_QUEUE_DOCUMENTS+"."+quote("ERROR_CODE");
			sqlStatement += ", " + SYS_M_FULLTEXT_QUEUE_DOCUMENTS+"."+quote("ERROR_MESSAGE");
			sqlStatement += ", " + SYS_M_FULLTEXT_QUEUE_DOCUMENTS+"."+quote("STATUS");
			sqlStatement += " FROM "+ quote(getTableNameFromSpace(space));
			
			// Joins each table row to its queue document by matching the table's "$rowid$" column
			// against the view's ROW_ID.
			sqlStatement += " INNER JOIN " + 
			SYS_M_FULLTEXT_QUEUE_DOCUMENTS+ " ON " +
			quote("$rowid$") + " = " + SYS_M_FULLTEXT_QUEUE_DOCUMENTS+"."+quote("ROW_ID"); 

			sqlStatement += " WHERE "; 
			sqlStatement += SYS_M_FULLTEXT_QUEUE_DOCUMENTS+"."+quote("INDEX_OID")+ " = "  + indexOid;
			
			// define query state
			if (queueState.equals(FullTextQueueStates.NOERROR)) {
				sqlStatement += " AND " + SYS_M_FULLTEXT_QUEUE_DOCUMENTS+"."+quote("STATUS")+ " <> "  + quoteSingle(FullTextQueueStates.ERROR.toString()); 
			} else if (!queueState.equals(FullTextQueueStates.ALL)) {
				sqlStatement += " AND " + SYS_M_FULLTEXT_QUEUE_DOCUMENTS+"."+quote("STATUS")+ " = "  + quoteSingle(queueState.toString()); 
			}
			// With an objectId, only the state filter and the object filter apply: time range,
			// mime type, error codes, ordering and paging are all skipped.
			if (objectId != null) {
				sqlStatement += " AND " + quote(Artifacts.columnNameFor(PropertyIds.OBJECT_ID))+ " = "  + quoteSingle(objectId);
			} else {
				// afterQuery is exclusive and untilQuery is inclusive. Start 100 and end 200 keep
				// timestamps in the range 100 < t <= 200.
				sqlStatement = afterQuery(startTimeStamp, sqlStatement);
				sqlStatement = untilQuery(endTimeStamp, sqlStatement);
				if (onlyWhereContentSet) {
				   // The content-set column is compared with the string 'true', not with a
				   // boolean.
				   sqlStatement += " AND " + quote(Artifacts.contentSetName())+ " = "+quoteSingle("true");
				}
				if (mimeType != null) {
					sqlStatement += " AND " + quote(Artifacts.columnNameFor(PropertyIds.CONTENT_STREAM_MIME_TYPE))+ " = "  + quoteSingle(mimeType);
				}
				if (errorCode != null) {
					// Each "?" is matched to the parameters list in append order, which is the
					// order bindStrings binds them.
					sqlStatement += " AND "+SYS_M_FULLTEXT_QUEUE_DOCUMENTS+"."+quote("ERROR_CODE")+ " = ?";
					parameters.add(errorCode);
				}
				// The included codes are ORed inside one parenthesized group so they don't break
				// the surrounding ANDs. For example, {"1","2"} gives "AND ( ...ERROR_CODE = ? OR
				// ...ERROR_CODE = ? )". The parameters are added in the same loop, so they stay
				// aligned with the placeholders whatever the set's order.
				if (includeErrors != null && includeErrors.size() > 0) {
					sqlStatement += " AND ( ";
					int counter = 0;
					for (String nextCode : includeErrors) {
						if (counter > 0) {
							sqlStatement += " OR ";  
						} 
						sqlStatement += SYS_M_FULLTEXT_QUEUE_DOCUMENTS+"."+quote("ERROR_CODE")+ " = ?"; 
						parameters.add(nextCode);
						counter++;
					}
					sqlStatement += " ) ";  
				}
				if (excludeErrors != null && excludeErrors.size() > 0) {
					for (String nextToIgnore : excludeErrors) {
						// Each excluded code adds its own "<>" test, so a row must differ from all
						// of them.
						sqlStatement += " AND "+SYS_M_FULLTEXT_QUEUE_DOCUMENTS+"."+quote("ERROR_CODE")+ " <> ?";
						parameters.add(nextToIgnore);
					}
				}

				// Results are ordered by name, so LIMIT/OFFSET pages follow name order.
				sqlStatement += " ORDER BY " + quote(Artifacts.columnNameFor(PropertyIds.NAME)); 
				if (limit != null) {
					sqlStatement += " LIMIT " + limit;
					if (offset != null) {
						sqlStatement += " OFFSET " + offset;
					}
				}

			}
			preparedStatement = connection.prepareStatement(sqlStatement);
			// Binding must come after prepareStatement and before executeQuery.
			bindStrings(preparedStatement, parameters);
			
			resultSet = preparedStatement.executeQuery();
			if (null != resultSet) {
				while (resultSet.next()) {
					tmpResult.add(new FullTextErrorEntry(resultSet, sqlStatement)); 
				}
			}
	    }
	    catch (Exception e) {
	    	// The message carries as much of the SQL text as had been built when the failure
	    	// occurred.
	    	throw Tracer.createCmisRuntimeException("getFullTextErrors failed for statemant: " + sqlStatement, null, null, e, logger);
	    }
		finally {
		    closeResultSet(resultSet);
		    closeStatement(preparedStatement);
			closeConnection(connection);
		}
		return new FullTextErrors(tmpResult, sqlStatement);
    }

	/**
	 * Adds an inclusive upper bound on the timestamp column. The statement is returned unchanged
	 * when endTime is null.
	 */
	private static String untilQuery(Long endTime, String sqlStatement) {
		if (endTime != null) {
			sqlStatement += " AND "+quote(Artifacts.timestampName())+ " <= "  + endTime + " ";
		}
		return sqlStatement;
	}

	/**
	 * Adds an exclusive lower bound on the timestamp column. The statement is returned unchanged
	 * when startTime is null.
	 */
	private static String afterQuery(Long startTime, String sqlStatement) {
		if (startTime != null) {
			sqlStatement += " AND "+quote(Artifacts.timestampName())+ " > "  + startTime + " ";
		}
		return sqlStatement;
	}
    
	/**
	 * Double quotes make the database treat the text as a case-preserved identifier.
	 */
	private static String quote(String s) {
		return "\"" +s+"\"";
	}
	/**
	 * JDBC placeholders are 1-based, so list item i binds to placeholder i+1.
	 */
	private static void bindStrings(PreparedStatement preparedStatement, List<String> parameters) throws SQLException {
		for (int i = 0; i < parameters.size(); i++) {
			preparedStatement.setString(i + 1, parameters.get(i));
		}
	}
	/**
	 * A null argument yields the literal 'null', because string concatenation turns null into
	 * "null".
	 */
	private static String quoteSingle(String s) {
		// double embedded single quotes so the value stays a literal
		return "'" + (s == null ? s : s.replace("'", "''")) + "'";
	}

    /**
     * For example, space "dbc_a" maps to table "dbc_a_objects".
     */
    private static String getTableNameFromSpace(String space) {
		return space + "_" + "objects";
	}

	/**
	 * A close failure is rethrown. Because this runs in finally blocks, that exception replaces
	 * any exception from the try block, and the close calls after it do not run.
	 */
	private static void closeResultSet(ResultSet resultSet) {
    	if (resultSet != null) {
    		try {
				resultSet.close();
			} catch (SQLException e) {
				throw Tracer.createCmisRuntimeException("closing resultSet failed", null, null, e, logger);
			}
    	}	    	
    }
    
	private static void closeStatement(Statement statement) {
		if (statement != null) {
			try {
				statement.close();
			} catch (SQLException e) {
				throw Tracer.createCmisRuntimeException("closing preparedStatement failed", null, null, e, logger);
			}
		}	 
	}

	private static void closeConnection(Connection connection) {
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				throw Tracer.createCmisRuntimeException("closing connection failed", null, null, e, logger);
			}
		}
   }

	/**
	 * Appends every queue entry for one object, in any state, or a fixed notice when it has none.
	 * It uses getFullTextErrors' objectId path, so no paging or ordering applies.
	 */
	public static void appendFullTextQueueState(RepositoryDao repDao,
			ObjectDataMongo objectDataMongo, StringBuffer result) {
		FullTextErrors fullTextErrors = getFullTextErrors(repDao, objectDataMongo.getId(), null, null, 
				null, null, null, null,null, null, FullTextQueueStates.ALL, false);
		if (fullTextErrors.getEntries().size() != 0) {
			for (FullTextErrorEntry nextState : fullTextErrors.getEntries()) {
				result.append("\n\nFull Text Entry: " + nextState.toString());
			}
		} else {
			result.append("\n\nNo Full Text Queue Entries");
		}			
	}

	/**
	 * Counts queue documents of every "dbc_%" table, joining the two views on INDEX_OID and
	 * leaving out the configured ignore codes. There is no status filter. The statement text is
	 * stored in the holder, when one is given, before execution, so the holder is set even if the
	 * query then fails.
	 */
	public static int getNumOfUnprocessedDocs(Holder<String> sqlStatementHolder) {
		Connection connection = null; 
		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;
		String sqlStatement = "SELECT COUNT(*) AS COUNT ";
		List<String> parameters = new ArrayList<String>();
		try {
			DataSource dataSource = Utils.dataSourceFor(null);
			connection = Utils.connectionFor(dataSource);
			sqlStatement +=  " FROM "+SYS_M_FULLTEXT_QUEUE_DOCUMENTS;
			sqlStatement += " INNER JOIN " + SYS_M_FULLTEXT_QUEUES + " ON " +
					SYS_M_FULLTEXT_QUEUE_DOCUMENTS+"."+quote("INDEX_OID") + " =  " +   
					SYS_M_FULLTEXT_QUEUES+"."+quote("INDEX_OID"); 
			sqlStatement += " WHERE ";
			sqlStatement += SYS_M_FULLTEXT_QUEUES+"."+quote("TABLE_NAME") + " LIKE " + quoteSingle("dbc_%");
			Set<String> errorCodesToIgnore = getErrorCodesToIgnore();
			if (errorCodesToIgnore != null && errorCodesToIgnore.size() > 0) {
				for (String nextToIgnore : errorCodesToIgnore) {
					sqlStatement += " AND "+SYS_M_FULLTEXT_QUEUE_DOCUMENTS+"."+quote("ERROR_CODE")+ " <> ?";
					parameters.add(nextToIgnore);
				}
			}
			if (sqlStatementHolder != null) {
				sqlStatementHolder.setValue(sqlStatement);
			}
			preparedStatement = connection.prepareStatement(sqlStatement);
			bindStrings(preparedStatement, parameters);
			resultSet = preparedStatement.executeQuery();
			// COUNT(*) always returns exactly one row, so a single next() positions on it.
			resultSet.next();
			return resultSet.getInt("COUNT");
	    }
	    catch (Exception e) {
	    	throw Tracer.createCmisRuntimeException("getFullTextErrors failed for statemant: " + sqlStatement, null, null, e, logger);
	    }
		finally {
		    closeResultSet(resultSet);
		    closeStatement(preparedStatement);
			closeConnection(connection);
		}
	}
	
	/**
	 * Reads the "ftIgnoreErrCodes:" entry of the cached general configuration. The result may be
	 * null, and callers check for that.
	 */
	public static Set<String> getErrorCodesToIgnore() {
		return EcmConfig.getGeneralSystemInfoFromCache().getGeneralStrings("ftIgnoreErrCodes:");
	}
	
	/**
	 * Copies the "ftRemErrCodes:" entry into a new set, so callers get an empty set rather than
	 * null when nothing is configured.
	 */
	public static Set<String> getErrorCodesToRemoveContent() {
		Set<String> errorCodes = new HashSet<String>();
		Set<String> tmpCodes = EcmConfig.getGeneralSystemInfoFromCache().getGeneralStrings("ftRemErrCodes:");
		if (tmpCodes != null) {
			errorCodes.addAll(tmpCodes);
		}
		return errorCodes;
	}
}
