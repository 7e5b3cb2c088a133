/*
 * Extends the persistence connector with two operations for one space. The first is a query that
 * takes type and property sets, a HanaCondition tree, orderings and paging bounds, and returns
 * content info. The second computes trees for that space. Both may throw PersistenceException.
 */
package com.sap.ecm.gateway.fulltext;

import com.sap.ecm.gateway.hana.Conditions;
import com.sap.ecm.gateway.hana.Orders;
import com.sap.ecm.server.internal.PersistenceException;

import java.math.BigInteger;
import java.util.List;
import java.util.Set;

public interface HanaPersistenceConnector extends PersistenceConnector {

    List<ContentInfo> query(String space, Set<String> referencedTypeIds, Set<String> referencedProperties,
            Conditions.HanaCondition condition, List<Orders.Order> order, BigInteger skipCount, BigInteger maxItems)
                    throws PersistenceException;

    void calcTrees(String space) throws PersistenceException;

}
