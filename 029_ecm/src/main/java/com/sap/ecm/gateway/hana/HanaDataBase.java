/*
 * Stores and reads the full-text persistence rows of one space in a HANA database, implementing
 * DataBase by building SQL with the Statements, Conditions and Projectors helpers. Every public
 * method opens its own Transaction on the space's data source, runs one or more statements,
 * commits if it writes, and closes the transaction in a finally block. Writes use optimistic
 * change tokens: each write stamps the row with a fresh random token, conditional writes match the
 * token the caller last saw, and the new token is returned only when a row was affected. Several
 * steps change shape depending on the switches from Workarounds.
 */
package com.sap.ecm.gateway.hana;

import static com.sap.ecm.gateway.fulltext.PersistenceState.STORED;
import static com.sap.ecm.gateway.fulltext.PersistenceState.TO_BE_REMOVED;
import static com.sap.ecm.gateway.hana.Artifacts.cmisName;
import static com.sap.ecm.gateway.hana.Artifacts.contentShadow;
import static com.sap.ecm.gateway.hana.Artifacts.objectTrees;
import static com.sap.ecm.gateway.hana.Artifacts.objectTreesCopy;
import static com.sap.ecm.gateway.hana.Artifacts.objects;
import static com.sap.ecm.gateway.hana.Artifacts.propertyQueryNameFor;
import static com.sap.ecm.gateway.hana.Artifacts.sys;
import static com.sap.ecm.gateway.hana.Artifacts.timestamp;
import static com.sap.ecm.gateway.hana.Conditions.at;
import static com.sap.ecm.gateway.hana.Conditions.atOrAfter;
import static com.sap.ecm.gateway.hana.Conditions.before;
import static com.sap.ecm.gateway.hana.Conditions.concerning;
import static com.sap.ecm.gateway.hana.Conditions.currentWith;
import static com.sap.ecm.gateway.hana.Conditions.fulfilling;
import static com.sap.ecm.gateway.hana.Conditions.havingCurrentContent;
import static com.sap.ecm.gateway.hana.Conditions.inState;
import static com.sap.ecm.gateway.hana.Conditions.not;
import static com.sap.ecm.gateway.hana.Conditions.of;
import static com.sap.ecm.gateway.hana.Conditions.partOf;
import static com.sap.ecm.gateway.hana.Conditions.visibleFor;
import static com.sap.ecm.gateway.hana.Converters.columnInfos;
import static com.sap.ecm.gateway.hana.Converters.columnInfosFrom;
import static com.sap.ecm.gateway.hana.Converters.contentInfos;
import static com.sap.ecm.gateway.hana.Converters.contentInfosFrom;
import static com.sap.ecm.gateway.hana.Converters.exists;
import static com.sap.ecm.gateway.hana.Converters.pathInfos;
import static com.sap.ecm.gateway.hana.Converters.persistenceInfo;
import static com.sap.ecm.gateway.hana.Converters.persistenceInfoFrom;
import static com.sap.ecm.gateway.hana.Converters.persistenceInfos;
import static com.sap.ecm.gateway.hana.Converters.persistenceInfosFrom;
import static com.sap.ecm.gateway.hana.Orders.ascending;
import static com.sap.ecm.gateway.hana.Projectors.complete;
import static com.sap.ecm.gateway.hana.Projectors.content;
import static com.sap.ecm.gateway.hana.Projectors.stripped;
import static com.sap.ecm.gateway.hana.Projectors.zombie;
import static com.sap.ecm.gateway.hana.Statements.alter;
import static com.sap.ecm.gateway.hana.Statements.array;
import static com.sap.ecm.gateway.hana.Statements.create;
import static com.sap.ecm.gateway.hana.Statements.delete;
import static com.sap.ecm.gateway.hana.Statements.drop;
import static com.sap.ecm.gateway.hana.Statements.getColumnDescriptions;
import static com.sap.ecm.gateway.hana.Statements.getTableDescription;
import static com.sap.ecm.gateway.hana.Statements.insert;
import static com.sap.ecm.gateway.hana.Statements.select;
import static com.sap.ecm.gateway.hana.Statements.update;
import static com.sap.ecm.gateway.hana.Statements.upsert;
import static com.sap.ecm.gateway.hana.Utils.dataSourceFor;
import static com.sap.ecm.gateway.hana.Utils.wrap;
import static com.sap.ecm.gateway.hana.Workarounds.ngpEcm317Closed;
import static com.sap.ecm.gateway.hana.Workarounds.ngpEcm322Closed;
import static com.sap.ecm.gateway.hana.Workarounds.ngpEcm323Closed;
import static com.sap.ecm.gateway.hana.Workarounds.ngpEcm349Closed;
import static com.sap.ecm.gateway.hana.Workarounds.ngpEcm371Closed;

import com.sap.ecm.gateway.fulltext.ContentInfo;
import com.sap.ecm.gateway.fulltext.DataBase;
import com.sap.ecm.gateway.fulltext.PersistenceInfo;
import com.sap.ecm.gateway.fulltext.PersistenceObject;
import com.sap.ecm.gateway.hana.Conditions.HanaCondition;
import com.sap.ecm.gateway.hana.Orders.Order;
import com.sap.ecm.server.internal.PersistenceException;

import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;

public class HanaDataBase implements DataBase {

  @Override
  public void createSpace(String space, List<TypeDefinition> types) throws PersistenceException {
    // The existence check and the creation run in the same transaction.
    Transaction transaction = transactionIn(space);
    try {
      // Creation happens only when the objects table is missing. For an existing space the given
      // types are not used at all, and the call only commits.
      if (!exists(
          transaction.executeQuery(getTableDescription().on(objects())))) {
        // With ngpEcm322Closed() true the table is created bare and the type columns are added by
        // a separate alter. Otherwise one create statement carries the columns.
        if (ngpEcm322Closed()) {
          transaction.execute(create().table(objects()));
          transaction.execute(alter().table(objects()).addColumnsFor(types));
        } else {
          transaction.execute(create().table(objects()).withColumnsFor(types));
        }
        // The full-text index on the content shadow column is created only while ngpEcm317Closed()
        // is false. The cmisName index and the hierarchy view below are always created for a new
        // table.
        if (!ngpEcm317Closed()) {
          transaction.execute(create().fullTextIndexFor(objects()).on(contentShadow()));
        }
        transaction.execute(create().fullTextIndexFor(objects()).on(cmisName()));
        transaction.execute(create().hierarchyViewFor(objects()));
        // The objectTreesCopy table, which calcTrees fills, is made only while ngpEcm371Closed()
        // is false. It gets its own existence check, so a copy table that already exists is kept.
        if (!ngpEcm371Closed()) {
          if (!exists(transaction.executeQuery(getTableDescription().on(objectTreesCopy())))) {
            transaction.execute(create().table(objectTreesCopy()));
          }
        }
      }
      // Commits even when nothing was created, so for an existing space the call changes nothing.
      transaction.commit();
    } finally {
      transaction.close();
    }
  }

  /**
   * Each call gets a fresh Transaction bound to the space's data source. The caller must close it,
   * and every method here does so in finally.
   */
  private static Transaction transactionIn(String space) throws PersistenceException {
    return new Transaction(dataSourceFor(space), space);
  }

  @Override
  public void deleteSpace(String space) throws PersistenceException {
    Transaction transaction = transactionIn(space);
    try {
      if (exists(
          transaction.executeQuery(getTableDescription().on(objects())))) {
        // The copy table is dropped before the objects table, and only when the objects table
        // exists. A copy table alone, without an objects table, is left in place.
        if (!ngpEcm371Closed()) {
          if (exists(transaction.executeQuery(getTableDescription().on(objectTreesCopy())))) {
            transaction.execute(drop().table(objectTreesCopy()));
          }
        }
        transaction.execute(drop().table(objects()));
      }
      transaction.commit();
    } finally {
      transaction.close();
    }
  }

  @Override
  public PersistenceInfo getInfo(String space, String objectId) throws PersistenceException {
    Transaction transaction = transactionIn(space);
    try {
      ResultSet result =
          transaction.executeQuery(
              select(persistenceInfo()).from(objects()).thatIs(concerning(objectId)));
      // persistenceInfoFrom turns the row selected for objectId into the result. The transaction
      // is closed without a commit because the method only reads.
      return persistenceInfoFrom(result);
    } finally {
      transaction.close();
    }
  }

  @Override
  public List<PersistenceInfo> getInfosOrderedInTime(
      String space, long fromTimestamp, long toTimestamp, long aboutNumOfEntries,
      boolean toBeRemovedOnly) throws PersistenceException {
    Transaction transaction = transactionIn(space);
    try {
      // Filters on the timestamp window from fromTimestamp to toTimestamp and passes
      // toBeRemovedOnly to the TO_BE_REMOVED state condition. Rows are sorted ascending by
      // timestamp, so the earliest entries come first, and upTo caps the count at
      // aboutNumOfEntries.
      ResultSet result =
          transaction.executeQuery(
              select(persistenceInfos())
              .from(objects())
              .thatAre(
                  atOrAfter(fromTimestamp),
                  before(toTimestamp),
                  inState(TO_BE_REMOVED, toBeRemovedOnly))
              .orderedBy(ascending(timestamp()))
              .upTo(aboutNumOfEntries));
      return persistenceInfosFrom(result);
    } finally {
      transaction.close();
    }
  }

  @Override
  public List<PersistenceInfo> getInfos(
      String space, long withTimestamp, boolean toBeRemovedOnly, List<String> excludedObjectIds)
      throws PersistenceException {
    Transaction transaction = transactionIn(space);
    try {
      // Matches rows stamped with exactly withTimestamp, under the same state condition, minus the
      // ids listed in excludedObjectIds.
      ResultSet result =
          transaction.executeQuery(
              select(persistenceInfos())
                  .from(objects())
                  .thatAre(
                      at(withTimestamp),
                      inState(TO_BE_REMOVED, toBeRemovedOnly),
                      not(concerning(excludedObjectIds))));
      return persistenceInfosFrom(result);
    } finally {
      transaction.close();
    }
  }
  
  @Override
  public String insertStored(
      String space, PersistenceObject object, InputStream content, long timestamp)
      throws PersistenceException {
    Transaction transaction = transactionIn(space);
    try {
      // Each write gets a new token, which is handed back only if the insert produced a row.
      String newPersistenceChangeToken = newPersistenceChangeToken();
      // Inserts the complete projection of object together with its content, in state STORED.
      int rowsAffected =
          transaction.executeUpdate(
              insert()
                  .into(objects())
                  .values(
                      complete(object, content),
                      STORED,
                      newPersistenceChangeToken,
                      timestamp));
      transaction.commit();
      // A result of 0 rows yields null, and 1 row yields the new token.
      return effectivePersistenceChangeToken(rowsAffected, newPersistenceChangeToken);
    } finally {
      transaction.close();
    }
  }

  /**
   * Uses a random UUID string, so tokens from concurrent writers do not collide in practice.
   */
  private static String newPersistenceChangeToken() {
    return UUID.randomUUID().toString();
  }

  /**
   * Maps the affected row count to the token the caller should keep. Any positive count returns
   * the token, and zero returns null to signal that the statement's condition matched nothing.
   */
  private static String effectivePersistenceChangeToken(
      int rowsAffected, String persistenceChangeToken) {
    return rowsAffected > 0 ? persistenceChangeToken : null;
  }

  @Override
  public String updateStored(
      String space,
      String persistenceChangeToken,
      PersistenceObject object,
      InputStream content,
      long timestamp)
      throws PersistenceException {
    Transaction transaction = transactionIn(space);
    try {
      String newPersistenceChangeToken = newPersistenceChangeToken();
      // The property column list is read first, in the same transaction, because both updates
      // below pass it to reset. ngpEcm323Closed() picks which reader builds it.
      List<String> properties = ngpEcm323Closed() ? propertiesAfterClose(transaction) : properties(transaction);
      // Matches only the row whose stored token equals persistenceChangeToken and writes the
      // stripped projection, STORED, the new token and the timestamp. If another writer changed
      // the row meanwhile, zero rows match and the method returns null.
      int rowsAffected =
          transaction.executeUpdate(
              update()
                  .on(objects())
                  .reset(stripped(properties))
                  .set(
                      stripped(object),
                      STORED,
                      newPersistenceChangeToken,
                      timestamp)
                  .thatIs(currentWith(persistenceChangeToken)));
      // Writes the content projection in a second update that finds the row by the new token, so
      // it can only hit the row the first update just stamped. It also skips that row when it
      // already holds the object's current content, so a change that leaves content alone affects
      // 0 rows here.
      int rowsAffectedForContent =
          transaction.executeUpdate(
              update()
                  .on(objects())
                  .reset(content(properties))
                  .set(content(object, content))
                  .thatIs(
                      currentWith(newPersistenceChangeToken),
                      not(havingCurrentContent(object))));
      // Indexing is triggered explicitly only when content was rewritten and ngpEcm349Closed() is
      // false.
      if (!ngpEcm349Closed() && rowsAffectedForContent > 0) {
        transaction.executeUpdate(
          update().on(objects()).triggerIndexing()
            .thatIs(currentWith(newPersistenceChangeToken)));
      }
      transaction.commit();
      // The returned token depends only on the first update. The content update never changes it.
      return effectivePersistenceChangeToken(rowsAffected, newPersistenceChangeToken);
    } finally {
      transaction.close();
    }
  }

  /**
   * Reads the columns of objects from the system table-columns view. Columns for which
   * propertyQueryNameFor yields null are skipped, and ARRAY-typed columns are wrapped with
   * array().
   */
  private static List<String> properties(Transaction transaction)
      throws PersistenceException {
    ResultSet resultSet =
        transaction.executeQuery(
            select(columnInfos()).from(sys().tableColumns()).thatAre(partOf(objects())));
    List<ColumnInfo> columnInfos = columnInfosFrom(resultSet);
    List<String> result = new LinkedList<String>();
    for (ColumnInfo columnInfo : columnInfos) {
      String property = propertyQueryNameFor(columnInfo.getColumnName());
      if (property != null) {
        if (!columnInfo.getDataTypeName().equals("ARRAY")) {
          result.add(property);
        }
        else {
          result.add(array(property));
        }
      }
    }
    return result;
  }

  /**
   * Builds the same list from the column descriptions of objects, without the ARRAY distinction.
   * An SQLException raised while reading the rows is thrown on through wrap.
   */
  private static List<String> propertiesAfterClose(Transaction transaction) throws PersistenceException {
    ResultSet columns =
        transaction.executeQuery(getColumnDescriptions().on(objects()));
    try {
      List<String> result = new LinkedList<String>();
      while (columns.next()) {
        String property = propertyQueryNameFor(columns.getString("COLUMN_NAME"));
        if (property != null) {
          result.add(property);
        }
      }
      return result;
    } catch (SQLException e) {
      throw wrap(e);
    }
  }

  @Override
  public String upsertStored(
      String space, PersistenceObject object, InputStream content, long timestamp)
      throws PersistenceException {
    Transaction transaction = transactionIn(space);
    try {
      String newPersistenceChangeToken = newPersistenceChangeToken();
      List<String> properties = ngpEcm323Closed() ? propertiesAfterClose(transaction) : properties(transaction);
      // Unlike updateStored, this matches by the object itself rather than by change token. It
      // therefore writes whatever token is stored, and as an upsert it adds the row when none
      // exists.
      int rowsAffected =
          transaction.executeUpdate(
              upsert()
                  .on(objects())
                  .reset(stripped(properties))
                  .values(
                      stripped(object),
                      STORED,
                      newPersistenceChangeToken,
                      timestamp)
                  .thatIs(
                      concerning(object)));
      // Content is handled as in updateStored: only the row just stamped with the new token is
      // touched, and only when its content differs.
      int rowsAffectedForContent =
          transaction.executeUpdate(
              update()
                  .on(objects())
                  .reset(content(properties))
                  .set(content(object, content))
                  .thatIs(
                      currentWith(newPersistenceChangeToken),
                      not(havingCurrentContent(object))));
      if (!ngpEcm349Closed() && rowsAffectedForContent > 0) {
        transaction.executeUpdate(
          update().on(objects()).triggerIndexing()
            .thatIs(currentWith(newPersistenceChangeToken)));
      }
      transaction.commit();
      return effectivePersistenceChangeToken(rowsAffected, newPersistenceChangeToken);
    } finally {
      transaction.close();
    }
  }

  @Override
  public String updateToBeRemoved(
      String space, String persistenceChangeToken, String objectId, long timestamp)
      throws PersistenceException {
    Transaction transaction = transactionIn(space);
    try {
      String newPersistenceChangeToken = newPersistenceChangeToken();
      // Replaces the row with the zombie form of objectId in state TO_BE_REMOVED, resetting the
      // complete column list. This happens only when the stored token still equals
      // persistenceChangeToken.
      int rowsAffected =
          transaction.executeUpdate(
              update()
                  .on(objects())
                  .reset(complete(ngpEcm323Closed() ? propertiesAfterClose(transaction) : properties(transaction)))
                  .set(
                      zombie(objectId),
                      TO_BE_REMOVED,
                      newPersistenceChangeToken,
                      timestamp)
                  .thatIs(currentWith(persistenceChangeToken)));
      transaction.commit();
      return effectivePersistenceChangeToken(rowsAffected, newPersistenceChangeToken);
    } finally {
      transaction.close();
    }
  }

  @Override
  public String upsertToBeRemoved(String space, String objectId, long timestamp)
      throws PersistenceException {
    Transaction transaction = transactionIn(space);
    try {
      String newPersistenceChangeToken = newPersistenceChangeToken();
      // Marks the object the same way as updateToBeRemoved but is keyed on objectId alone. It
      // succeeds whatever token is stored, and as an upsert it also covers an id that has no row
      // yet.
      int rowsAffected =
          transaction.executeUpdate(
              upsert()
                  .on(objects())
                  .reset(complete(ngpEcm323Closed() ? propertiesAfterClose(transaction) : properties(transaction)))
                  .values(
                      zombie(objectId),
                      TO_BE_REMOVED,
                      newPersistenceChangeToken,
                      timestamp)
                  .thatIs(concerning(objectId)));
      transaction.commit();
      return effectivePersistenceChangeToken(rowsAffected, newPersistenceChangeToken);
    } finally {
      transaction.close();
    }
  }

  @Override
  public void remove(String space, String objectId, String persistenceChangeToken)
      throws PersistenceException {
    Transaction transaction = transactionIn(space);
    try {
      // Deletes only if the row is still TO_BE_REMOVED and still carries the caller's token, so a
      // row stored again after it was marked survives. The affected count is ignored, so a miss
      // passes silently.
      transaction.executeUpdate(
          delete()
          .from(objects())
          .thatIs(
              concerning(objectId),
              inState(TO_BE_REMOVED),
              currentWith(persistenceChangeToken)));
      transaction.commit();
    } finally {
      transaction.close();
    }
  }

  @Override
  public void remove(String space, String objectId) throws PersistenceException {
    Transaction transaction = transactionIn(space);
    try {
      // Deletes the object's row whenever it is in state TO_BE_REMOVED, whatever its token. A row
      // in another state is kept.
      transaction.executeUpdate(
          delete()
          .from(objects())
          .thatIs(
              concerning(objectId),
              inState(TO_BE_REMOVED)));
      transaction.commit();
    } finally {
      transaction.close();
    }
  }

  /**
   * Builds one select of content infos restricted to the given types, to rows visible for the
   * principals and to the caller's condition. It then applies the orders, the limit and the
   * offset, and converts the rows with contentInfosFrom.
   */
  public List<ContentInfo> query(String space, Set<String> types, Set<String> principals, HanaCondition condition,
                                 List<Order> expressions, long limit, long offset) throws PersistenceException {
    Transaction transaction = transactionIn(space);
    try {
      ResultSet result =
          transaction.executeQuery(
              select(contentInfos())
              .from(objects())
              .thatAre(of(types), visibleFor(principals), fulfilling(condition))
              .orderedBy(expressions)
              .upTo(limit)
              .startingWith(offset)
      );
      return contentInfosFrom(result);
    } finally {
      transaction.close();
    }
  }

  public void calcTrees(String space) throws PersistenceException {
    Transaction transaction = transactionIn(space);
    try {
      // Empties objectTreesCopy and refills it from the objectTrees view by an insert-select. Both
      // steps are committed together, so a failing insert leaves the old copy uncommitted-away
      // rather than half-deleted.
      transaction.executeUpdate(
          delete()
          .from(objectTreesCopy())
      );
      transaction.executeUpdate(
          insert()
          .into(objectTreesCopy())
          .values(
            select(pathInfos()).from(objectTrees())
          )
      );
      transaction.commit();
    } finally {
      transaction.close();
    }
  }
}
