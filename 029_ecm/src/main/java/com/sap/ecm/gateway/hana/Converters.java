/*
 * Builds SQL select lists and turns JDBC result rows into PersistenceInfo, ContentInfo and
 * ColumnInfo objects. Factories such as persistenceInfos(), contentInfos() and columnInfos() each
 * return a SelectListBuilder holding the Artifacts columns that the matching ...From reader later
 * fetches by name, so a query built from one factory must be read with its partner. A builder can
 * be qualified with a table through fromTable before end() renders the list. The readers walk the
 * cursor to its end and turn any SQLException into a PersistenceException through Utils.wrap.
 */
package com.sap.ecm.gateway.hana;

import com.sap.ecm.gateway.fulltext.ContentInfo;
import com.sap.ecm.gateway.fulltext.PersistenceInfo;
import com.sap.ecm.gateway.fulltext.PersistenceState;
import com.sap.ecm.server.internal.PersistenceException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

/**
 * Utility methods for the Artifacts, to get corresponding Java objects of 
 * result sets and vice versa. Contains builders for select lists to reduce 
 * the amount of code duplications.
 */
public class Converters {
	
	/**
	 * Advances the cursor by one row, so a caller that reads rows afterwards starts after the row
	 * this check used up.
	 */
	static boolean exists(ResultSet resultSet) throws PersistenceException {
		try {
			return resultSet.next();
		} catch (SQLException exception) {
			throw Utils.wrap(exception);
		}
	}
	
	public static SelectListBuilder star() {
		return new SelectListBuilder("*");
	}
	
	/**
	 * Returns the same seven-column list as persistenceInfos(), which is what the single-row
	 * reader persistenceInfoFrom needs.
	 */
	public static SelectListBuilder persistenceInfo() {
		return persistenceInfos();
	}

	/**
	 * Copies the list into an array, so later changes to the list do not alter the builder; an
	 * empty list renders as an empty string.
	 */
	public static SelectListBuilder selectList(List<String> items) {
		return new SelectListBuilder(items.toArray(new String[items.size()]));
	}

	public static SelectListBuilder persistenceInfos() {
		return new SelectListBuilder(
				Artifacts.objectId(),
				Artifacts.cmisChangeToken(),
				Artifacts.contentStreamId(),
				Artifacts.contentSet(),
				Artifacts.persistenceState(),
				Artifacts.persistenceChangeToken(),
				Artifacts.timestamp()
			);
	}
	
	/**
	 * A select list builder is used for a more structured creation of a select list.
	 * It allows for qualifying the already added tokens with a table name.
	 */
	public static class SelectListBuilder {
		
		/**
		 * Optional qualifier; while it is null, end() emits the items unqualified.
		 */
		private String table;
		private String[] items;

		private SelectListBuilder(String... items) {
			this.items = items;
		}

		/**
		 * Takes effect only for calls to end() made after it.
		 */
		public void fromTable(String table) {
			this.table = table;
		}

		/**
		 * Renders every item in order, qualified when a table is set. The flag is false only for
		 * the first item, which tells Utils.appendListElement whether an element already precedes
		 * it. For example, items A and B with table T yield T.A and T.B.
		 */
		public String end() {
			StringBuffer result = new StringBuffer();
			
			boolean elementAppended = false;
			for (String item : items) {
				Utils.appendListElement(result, elementAppended, qualify(item));
				elementAppended = true;
			}
			
			return result.toString();
		}
		
		private Object qualify(String item) {
			return table != null ? table + "." + item : item;
		}
		
	}
	
	/**
	 * Reads all rows before checking the count: one row gives its PersistenceInfo, none gives
	 * null, and two or more throw CmisRuntimeException.
	 */
	static PersistenceInfo persistenceInfoFrom(ResultSet resultSet) throws PersistenceException {
		List<PersistenceInfo> results = persistenceInfosFrom(resultSet);
		
		if (results.size() == 1)
			return results.get(0);
		else if (results.size() == 0)
			return null;
		else
			throw new CmisRuntimeException("Expected single or no query result but got many");
	}

	static List<PersistenceInfo> persistenceInfosFrom(ResultSet resultSet) throws PersistenceException {
		try {
			List<PersistenceInfo> result = new ArrayList<PersistenceInfo>();
			while (resultSet.next())
				result.add(persistenceInfoFromCurrent(resultSet));
			
			return result;
		} catch (SQLException exception) {
			throw Utils.wrap(exception);
		}
	}

	private static PersistenceInfo persistenceInfoFromCurrent(ResultSet resultSet) throws SQLException {
		String objectId = resultSet.getString(Artifacts.objectIdName());
		String cmisChangeToken = resultSet.getString(Artifacts.cmisChangeTokenName());
		// The content stream id is read only when the content-set column parses as true
		// (case-insensitively, through Boolean.parseBoolean); null or any other text leaves the id
		// null.
		String storedContentStreamId = havingContent(resultSet) ? resultSet.getString(Artifacts.contentStreamIdName()) : null;
		// valueOf throws for a null or unknown state name, and that exception propagates unwrapped
		// because only SQLException is caught.
		PersistenceState persistenceState = PersistenceState.valueOf(resultSet.getString(Artifacts.persistenceStateName()));
		String persistenceChangeToken = resultSet.getString(Artifacts.persistenceChangeTokenName());
		// A SQL NULL timestamp reads as 0 through getLong.
		long timestamp = resultSet.getLong(Artifacts.timestampName());
		
		// This reader always passes null for the last two constructor arguments.
		return new PersistenceInfo(objectId, cmisChangeToken, 
								   storedContentStreamId, persistenceState,
								   persistenceChangeToken, timestamp, null, null);
		
	}

	private static boolean havingContent(ResultSet resultSet) throws SQLException {
		return Boolean.parseBoolean(resultSet.getString(Artifacts.contentSetName()));
	}

	public static SelectListBuilder contentInfos() {
		return new SelectListBuilder(
				Artifacts.objectId(),
				Artifacts.cmisChangeToken() 
			);
	}
	
	static List<ContentInfo> contentInfosFrom(ResultSet resultSet) throws PersistenceException {
		try {
			List<ContentInfo> result = new ArrayList<ContentInfo>();
			while (resultSet.next())
				result.add(contentInfoFromCurrent(resultSet));
			
			return result;
		} catch (SQLException exception) {
			throw Utils.wrap(exception);
		}
	}

	private static ContentInfo contentInfoFromCurrent(ResultSet resultSet) throws SQLException {
		String objectId        = resultSet.getString(Artifacts.objectIdName());
		String cmisChangeToken = resultSet.getString(Artifacts.cmisChangeTokenName());
		return new ContentInfo(objectId, cmisChangeToken);
	}

	public static SelectListBuilder objectIds() {
		return new SelectListBuilder(
				Artifacts.resultNode()
		);
	}

	public static SelectListBuilder pathInfos() {
		return new SelectListBuilder(
				Artifacts.resultNode(),
				Artifacts.path()
		);
	}

	public static SelectListBuilder columnInfos() {
		return new SelectListBuilder(
				Artifacts.columnName(), 
				Artifacts.dataTypeName()
		);
	}
	
	/**
	 * Returns an empty list for an empty result set and leaves the cursor after the last row.
	 */
	static List<ColumnInfo> columnInfosFrom(ResultSet resultSet) throws PersistenceException {
		try {
			List<ColumnInfo> result = new ArrayList<ColumnInfo>();
			while (resultSet.next())
				result.add(columnInfoFromCurrent(resultSet));
			
			return result;
		} catch (SQLException exception) {
			throw Utils.wrap(exception);
		}		
	}
	
	private static ColumnInfo columnInfoFromCurrent(ResultSet resultSet) throws SQLException {
		String columnName   = resultSet.getString(Artifacts.columnNameName());
		String dataTypeName = resultSet.getString(Artifacts.dataTypeNameName());
		return new ColumnInfo(columnName, dataTypeName);
	}
	
}
