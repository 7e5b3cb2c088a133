/*
 * Renders values as SQL text: quoted identifiers, escaped literals, parenthesised lists, ARRAY
 * constructors and function calls. It also holds the shared data source, prepares transactional
 * connections, checks arguments and wraps SQLExceptions. Lists are always joined by
 * appendListElement with ", ", and literal recurses through nested lists.
 */
package com.sap.ecm.gateway.hana;

import com.sap.ecm.gateway.commons.mongobasic.EcmConfig;
import com.sap.ecm.server.internal.EcmInternalException;
import com.sap.ecm.server.internal.PersistenceException;
import com.sap.ecm.server.internal.impl.DataSourceForLandscape;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

public class Utils {

	private static DataSource dataSource;

	/**
	 * Trims the text and wraps it in double quotes, doubling any inner double quote. For example,
	 * my"col becomes "my""col". "*" and parenthesised lists pass through unquoted, and null yields
	 * the keyword NULL.
	 */
	public static String identifier(Object object) {
		if (object != null) {
			String identifier = object.toString().trim();
			if (!isSpecial(identifier)) {
				return new StringBuilder("\"").append(escapeDoubleQuotes(identifier)).append("\"").toString();
			}
			return identifier;
		}
		return "NULL";
	}

	static boolean isSpecial(String identifier) {
		if (identifier.equals("*") || isList(identifier)) {
			return true;
		}
		return false;
	}

	static boolean isList(String identifier) {
		if (identifier.startsWith("(") && identifier.endsWith(")")) {
			return true;
		}
		return false;
	}

	private static String escapeDoubleQuotes(Object object) {
		return object.toString().replace("\"", "\"\"");
	}

	/**
	 * Removes only the outer pair of double quotes and does not undo doubled inner quotes: "a""b"
	 * becomes a""b.
	 */
	public static String deIdentifier(String string) {
		if (isIdentifier(string)) {
			return string.substring(1, string.length() - 1);
		}
		return string;
	}

	private static boolean isIdentifier(String string) {
		if (string.startsWith("\"") && string.endsWith("\"")) {
			return true;
		}
		return false;
	}

	/**
	 * The order of the checks decides the rendering. A SelectBuilder becomes a subquery, a
	 * Function is its call text, a List is rendered element by element, and anything else is a
	 * scalar. For example, [1, "x", null] gives (1, 'x', NULL).
	 */
	static String literal(Object object) {
		if (object instanceof Statements.SelectBuilder) {
			return subquery((Statements.SelectBuilder) object);
		}
		if (object instanceof Function) {
			return object.toString();
		}
		if (object instanceof List) {
			return list(literals((List<?>) object));
		}
		return scalar(object);
	}

	private static String subquery(Statements.SelectBuilder object) {
		StringBuffer result = new StringBuffer();
		result.append('(');
		appendListElements(result, false, object.build());
		result.append(')');
		return result.toString();
	}

	static String list(List<?> objects) {
		StringBuffer result = new StringBuffer();
		result.append('(');
		appendListElements(result, false, objects);
		result.append(')');
		return result.toString();
	}

	private static List<String> literals(List<?> objects) {
		List<String> result = new LinkedList<String>();
		for (Object object : objects) {
			result.add(literal(object));
		}
		return result;
	}

	/**
	 * Numbers stay unquoted and any other object is single-quoted with inner quotes doubled, so
	 * O'Brien becomes 'O''Brien' and a Boolean becomes 'true'.
	 */
	private static String scalar(Object object) {
		if (object != null) {
			if (object instanceof Number) {
				return object.toString();
			}
			return new StringBuilder("'").append(escapeSingleQuotes(object)).append("'").toString();
		}
		return "NULL";
	}

	private static String escapeSingleQuotes(Object object) {
		return object.toString().replace("'", "''");
	}

	/**
	 * Lists become ARRAY ('a', 'b') with nested elements rendered through literal; any other value
	 * is treated as a scalar.
	 */
	public static String value(Object object) {
		if (object instanceof List) {
			return array((List<?>) object);
		}
		return scalar(object);
	}

	private static String array(List<?> objects) {
		StringBuffer result = new StringBuffer();
		result.append("ARRAY ").append(list(literals(objects)));
		return result.toString();
	}

	static String argument(boolean value) {
		return Boolean.toString(value);
	}

	/**
	 * The function name and the arguments are inserted unescaped; only the column is quoted. For
	 * example, ("SUBSTR", "name", "1", "3") gives SUBSTR("name", 1, 3).
	 */
	public static String functionOn(String function, String column, String... arguments) {
		StringBuffer result = new StringBuffer();
		result.append(function).append('(');
		appendListElement(result, false, identifier(column));
		appendListElements(result, true, arguments);
		result.append(')');
		return result.toString();
	}

	public static Function function(String function, String... arguments) {
		return new Function(function, arguments);
	}

	/**
	 * Builds the call text once in the constructor with the arguments inserted as given; literal
	 * then inserts it as is.
	 */
	public static class Function {
		private String call;

		public Function(String function, String... arguments) {
			super();
			StringBuffer call = new StringBuffer();
			call.append(function).append('(');
			appendListElements(call, false, arguments);
			call.append(')');
			this.call = call.toString();
		}

		public String toString() {
			return call;
		}

	}

	/**
	 * Lets a builder be told the space it works in before it produces SQL.
	 */
	static interface Spaceable {

		void in(String space);

	}

	/**
	 * Creates the data source lazily, once per class, under the class lock. The space argument
	 * plays no part in the lookup. A failed lookup leaves the field null, so the next call tries
	 * again.
	 */
	synchronized static DataSource dataSourceFor(String space) throws PersistenceException {
		if (dataSource == null) {
			try {
				DataSourceForLandscape helper = new DataSourceForLandscape();
				dataSource = helper.getDataSourceForLandscape(EcmConfig.getHanaDbServer(), EcmConfig.getHanaDbUser(),
						EcmConfig.getHanaDbPassword());
			} catch (EcmInternalException e) {
				throw new CmisRuntimeException("Unexpected default data source lookup error", e);
			}
		}
		return dataSource;
	}

	/**
	 * Auto-commit is turned off so that only Transaction.commit and rollback end work. If that
	 * setting fails, the connection is closed before the error is wrapped.
	 */
	static Connection connectionFor(DataSource dataSource) throws PersistenceException {
		try {
			Connection result = dataSource.getConnection();
			try {
				result.setAutoCommit(false);
				return result;
			} catch (SQLException e) {
				result.close();
				throw e;
			}
		} catch (SQLException e) {
			throw Utils.wrap(e);
		}
	}

	/**
	 * elementAppended tells whether the buffer already holds an element. With true, even the first
	 * element is preceded by ", ".
	 */
	public static void appendListElements(StringBuffer result, boolean elementAppended, List<?> elements) {
		for (Object element : elements) {
			appendListElement(result, elementAppended, element);
			elementAppended = true;
		}
	}

	public static <T> void appendListElements(StringBuffer result, boolean elementAppended, T... elements) {
		appendListElements(result, elementAppended, Arrays.asList(elements));
	}

	public static void appendListElement(StringBuffer result, boolean elementAppended, Object element) {
		if (elementAppended) {
			result.append(listSeparator());
		}
		result.append(element);
	}

	static String listSeparator() {
		return ", ";
	}

	/**
	 * Passes as soon as one argument is non-null. It throws for a null array, an empty array or
	 * all-null arguments, so a single null object passed as a vararg fails.
	 */
	static void checkForMissing(String message, Object... arguments) {
		if (arguments == null) {
			throw new CmisRuntimeException(message);
		}
		for (Object argument : arguments) {
			if (argument != null) {
				return;
			}
		}
		throw new CmisRuntimeException(message);
	}

	/**
	 * The inverse check: it throws when the argument is already set.
	 */
	static void checkForSet(Object argument, String message) {
		if (argument != null) {
			throw new CmisRuntimeException(message);
		}
	}

	static PersistenceException wrap(SQLException cause) {
		return new PersistenceException(
				new StringBuilder("Unexpected data base error - ").append(cause.getMessage()).toString(), cause);
	}

}
