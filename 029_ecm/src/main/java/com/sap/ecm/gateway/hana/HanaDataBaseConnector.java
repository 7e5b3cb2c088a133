/*
 * Presents the HANA database through one shared connector. The single instance, built at class
 * load, hands its HanaDataBase to the DataBaseConnector superclass and keeps its own reference for
 * the HANA-only query and tree operations. query first validates the space and the BigInteger
 * paging arguments, then converts them to long with noLimit() and noOffset() as defaults and
 * delegates. calcTrees delegates directly.
 */
package com.sap.ecm.gateway.hana;

import static com.sap.ecm.gateway.hana.Statements.noLimit;
import static com.sap.ecm.gateway.hana.Statements.noOffset;

import com.sap.ecm.gateway.fulltext.ContentInfo;
import com.sap.ecm.gateway.fulltext.DataBaseConnector;
import com.sap.ecm.gateway.fulltext.HanaPersistenceConnector;
import com.sap.ecm.gateway.hana.Conditions.HanaCondition;
import com.sap.ecm.gateway.hana.Orders.Order;
import com.sap.ecm.server.internal.PersistenceException;

import java.math.BigInteger;
import java.util.List;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

public class HanaDataBaseConnector extends DataBaseConnector implements HanaPersistenceConnector {

  private static HanaDataBaseConnector instance = 
           new HanaDataBaseConnector(new HanaDataBase());

  /**
   * This is the same object passed to super, kept typed as HanaDataBase because query and
   * calcTrees are not part of the DataBase interface.
   */
  private HanaDataBase dataBase;

  private HanaDataBaseConnector(HanaDataBase dataBase) {
    super(dataBase);
    this.dataBase = dataBase;
  }

  public static HanaDataBaseConnector getInstance() {
    return instance;
  }

  @Override
  public List<ContentInfo> query(
      String space,
      Set<String> types,
      Set<String> principals, 
      HanaCondition condition,
      List<Order> expressions,
      BigInteger maxItems,
      BigInteger skipCount) throws PersistenceException {
    checkArgumentsForQuery(space, maxItems, skipCount);
    List<ContentInfo> result =
        dataBase.query(space, types, principals, condition,
                 expressions, asLong(maxItems, noLimit()), asLong(skipCount, noOffset()));
    return result;
  }

  private static void checkArgumentsForQuery(
      String space,
      BigInteger maxItems,
      BigInteger skipCount) {
    checkForMissingSpace(space);
    checkForMaxLong(maxItems, "maxItems");
    checkForMaxLong(skipCount, "skipCount");
  }

  private static final BigInteger MAX_LONG = BigInteger.valueOf(Long.MAX_VALUE);
  private static final BigInteger MIN_LONG = BigInteger.valueOf(Long.MIN_VALUE);

  /**
   * Null means the argument was not given, and it passes. Any other value must lie within the long
   * range, otherwise a CmisRuntimeException names the parameter.
   */
  private static void checkForMaxLong(BigInteger value, String parameter) {
    if ((value != null) && !fitsInLong(value)) {
      throw new CmisRuntimeException(
          "Argument '" + parameter + "' outside of 'long' range is not allowed");
    }
  }

  /**
   * Both bounds are inclusive: 2^63-1 passes and 2^63 fails.
   */
  private static boolean fitsInLong(BigInteger value) {
    if (((MIN_LONG.compareTo(value) <= 0) && (value.compareTo(MAX_LONG) <= 0))) {
      return true;
    }
    return false;
  }

  /**
   * Null yields the default. Otherwise the result is the larger of the long value and the default,
   * so a value below the default is replaced by it. This relies on checkForMaxLong having run
   * first, because longValue silently drops high bits.
   */
  private static long asLong(BigInteger value, long defaultValue) {
    return (value != null) ? Math.max(value.longValue(), defaultValue) : defaultValue;
  }

  @Override
  public void calcTrees(String space) throws PersistenceException {
    dataBase.calcTrees(space);
  }
}
