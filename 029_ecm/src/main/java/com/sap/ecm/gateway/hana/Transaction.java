/*
 * Runs statements on one JDBC connection that Utils.connectionFor hands out with auto-commit off,
 * naming the given space on every builder before it is used. At most one prepared statement is
 * tracked: each new query or update closes the previous result set and statement first, so a
 * returned ResultSet stays usable only until the next call, commit or rollback. pendingUpdates
 * records whether an update ran, so commit and rollback only reach the database when there is work
 * to settle. close rolls back and then releases the connection, and every SQLException surfaces as
 * a PersistenceException.
 */
package com.sap.ecm.gateway.hana;

import com.sap.ecm.server.internal.PersistenceException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

public class Transaction {

	private Connection connection;
	private String space;
	private PreparedStatement lastStatement;
	private ResultSet lastResultSet;
	private boolean pendingUpdates;

	public Transaction(DataSource dataSource, String space) throws PersistenceException {
		this.space = space;
		this.connection = Utils.connectionFor(dataSource);
		this.pendingUpdates = false;
	}

	public ResultSet executeQuery(Statements.StatementBuilder<?> statementBuilder) throws PersistenceException {
		try {
			return nextResultSet(nextStatement(statementBuilder).executeQuery());
		} catch (SQLException e) {
			throw Utils.wrap(e);
		}
	}

	/**
	 * Records the result set so that the next statement, commit or rollback closes it.
	 */
	private ResultSet nextResultSet(ResultSet resultSet) {
		this.lastResultSet = resultSet;
		return resultSet;
	}

	private PreparedStatement nextStatement(Statements.StatementBuilder<?> statementBuilder) throws SQLException {
		closeLastStatement();
		statementBuilder.in(space);
		PreparedStatement result = statementBuilder.end(connection);
		this.lastStatement = result;
		return result;
	}

	/**
	 * The finally block closes the statement even when closing the result set throws.
	 */
	private void closeLastStatement() throws SQLException {
		try {
			if (lastResultSet != null) {
				lastResultSet.close();
				lastResultSet = null;
			}
		} finally {
			if (lastStatement != null) {
				lastStatement.close();
				lastStatement = null;
			}
		}
	}

	/**
	 * Table metadata lookup; the builder's concerns() value is passed as the table-name pattern,
	 * and catalog and schema are left unrestricted.
	 */
	public ResultSet executeQuery(Statements.GetTableDescriptionBuilder getTableDescriptionBuilder)
			throws PersistenceException {
		try {
			DatabaseMetaData meta = connection.getMetaData();
			getTableDescriptionBuilder.in(space);
			return nextResultSet(meta.getTables(null, null, getTableDescriptionBuilder.concerns(), null));
		} catch (SQLException e) {
			throw Utils.wrap(e);
		}
	}

	public ResultSet executeQuery(Statements.GetColumnDescriptionsBuilder getColumnsDescriptionBuilder)
			throws PersistenceException {
		try {
			DatabaseMetaData meta = connection.getMetaData();
			getColumnsDescriptionBuilder.in(space);
			return nextResultSet(meta.getColumns(null, null, getColumnsDescriptionBuilder.concerns(), null));
		} catch (SQLException e) {
			throw Utils.wrap(e);
		}
	}

	/**
	 * Runs through executeUpdate, so any statement, including DDL, marks the transaction as having
	 * pending updates.
	 */
	public int execute(Statements.StatementBuilder<?> statementBuilder) throws PersistenceException {
		return executeUpdate(statementBuilder);
	}

	public int executeUpdate(Statements.StatementBuilder<?> statementBuilder) throws PersistenceException {
		try {
			// pendingUpdates is set only after the update succeeds.
			int result = nextStatement(statementBuilder).executeUpdate();
			pendingUpdates = true;
			return result;
		} catch (SQLException e) {
			throw Utils.wrap(e);
		}
	}

	/**
	 * reset runs in the finally block, so open statements are closed and the flag is cleared even
	 * if the commit fails.
	 */
	public void commit() throws PersistenceException {
		try {
			try {
				if (pendingUpdates) {
					connection.commit();
				}
			} finally {
				reset();
			}
		} catch (SQLException e) {
			throw Utils.wrap(e);
		}
	}

	private void reset() throws SQLException {
		pendingUpdates = false;
		closeLastStatement();
	}

	public void rollback() throws PersistenceException {
		try {
			try {
				if (pendingUpdates) {
					connection.rollback();
				}
			} finally {
				reset();
			}
		} catch (SQLException e) {
			throw Utils.wrap(e);
		}
	}

	/**
	 * Rolls back uncommitted updates first. The connection field is set to null even if close
	 * throws, so this object cannot be reused afterwards.
	 */
	public void close() throws PersistenceException {
		try {
			try {
				rollback();
			} finally {
				try {
					connection.close();
				} finally {
					connection = null;
				}
			}
		} catch (SQLException e) {
			throw Utils.wrap(e);
		}
	}

}
