/*
 * Parses CMIS QL statements with QueryUtil.traverseStatementAndCatchExc and checks two results.
 * One is the shape of the WHERE predicate tree as token type numbers; the other is what the walk
 * records in the QueryObject: select references, aliases with their types, WHERE references and
 * sort order. Malformed statements must raise CmisInvalidArgumentException.
 */
package com.sap.ecm.gateway.cmis.queries.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.antlr.runtime.tree.Tree;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.server.support.query.QueryObject;
import org.junit.Test;

/**
 * The generated CMIS QL parser and walker: the node types the predicate walkers switch on, and
 * what the walk puts into the query object.
 */
public class QueryUtilTest {

    /**
     * Prints a node's type number, then its children in parentheses separated by spaces,
     * recursively; a node of type 12 with one leaf child of type 26 prints as "12(26)".
     */
    private static String types(Tree node) {
        StringBuilder result = new StringBuilder().append(node.getType());
        for (int i = 0; i < node.getChildCount(); i++) {
            result.append(i == 0 ? "(" : " ").append(types(node.getChild(i)));
        }
        // Leaves print only their number, without parentheses.
        return node.getChildCount() > 0 ? result.append(")").toString() : result.toString();
    }

    @Test
    public void treesCarryTheTokenNumbersOfTheWalkers() {
        QueryObject queryObject = new QueryObject();
        // The statement holds each predicate form once, so each form's node type shows up in the
        // expected tree.
        Tree where = new QueryUtil().traverseStatementAndCatchExc("SELECT COUNT(*), SUM(n) FROM t WHERE "
                + "a = 'x' OR b <> 1 AND NOT c < 2.5 AND d > TIMESTAMP '2020-01-01T00:00:00.000Z' AND e <= true AND f >= 1 "
                + "AND g IN ('x') AND g NOT IN ('x') AND 'x' = ANY h AND ANY h IN ('x') AND ANY h NOT IN ('x') "
                + "AND i IS NULL AND i IS NOT NULL AND j LIKE 'x%' AND j NOT LIKE 'x' AND IN_FOLDER('f') AND IN_TREE(t, 'f') "
                + "AND CONTAINS('w -v OR \"p q\"')", queryObject, null).getWherePredicateTree();
        // The expected shape is tied to the parser's token numbering; a change in that numbering
        // changes this string.
        assertEquals("52(19(12(26) 64) 4(4(4(4(4(4(4(4(4(4(4(4(4(4(4(4(44(12(26) 50) 45(42(12(26) 50))) 24(12(26) 69)) 43(12(26) 10)) "
                + "25(12(26) 50)) 27(12(26) 32(64))) 46(12(26) 32(64))) 20(64 12(26))) 30(12(26) 32(64))) 47(12(26) 32(64))) "
                + "36(12(26))) 35(12(26))) 39(12(26) 64)) 48(12(26) 64)) 31(64)) 33(26 64)) 14(12(10(15 11(15)) 14))))", types(where));
        // COUNT(*) names no column, while SUM wraps a column reference to n.
        assertEquals("[FunctionReference(COUNT), FunctionReference(SUM(ColumnReference(n)))]", queryObject.getSelectReferences().toString());
    }

    @Test
    public void walkFillsSelectsTypesAndSorts() {
        QueryObject queryObject = new QueryObject();
        new QueryUtil().traverseStatementAndCatchExc("SELECT d.*, d.x AS y, SCORE() FROM cmis:document d JOIN s:sec ON d.cmis:objectId = s:sec.id "
                + "WHERE z = 1 ORDER BY d.x DESC, w", queryObject, null);
        assertEquals("[ColumnReference(d.*), ColumnReference(d.x AS y), FunctionReference(SCORE)]", queryObject.getSelectReferences().toString());
        assertEquals(FunctionReference.class, queryObject.getSelectReferences().get(2).getClass());
        // Alias d maps to cmis:document; s:sec has no alias and maps to its own name.
        assertEquals("{d=cmis:document, s:sec=s:sec}", queryObject.getTypes().toString());
        // Only the column in WHERE is listed; the JOIN condition's columns are not.
        assertEquals("[ColumnReference(z)]", queryObject.getWhereReferences().toString());
        // DESC records false; w has no direction and defaults to ascending, true.
        assertEquals("ColumnReference(d.x) false, ColumnReference(w) true", queryObject.getOrderBys().get(0).getSelector() + " "
                + queryObject.getOrderBys().get(0).isAscending() + ", " + queryObject.getOrderBys().get(1).getSelector() + " "
                + queryObject.getOrderBys().get(1).isAscending());
    }

    @Test
    public void syntaxErrorsAreInvalidArguments() {
        // Cases: empty select list, empty WHERE, unterminated string, stray character, and alias a
        // used twice.
        for (String statement : new String[] { "SELECT FROM t", "SELECT * FROM t WHERE", "SELECT * FROM t WHERE a = 'open",
                "SELECT * FROM t #", "SELECT * FROM t a JOIN u a" }) {
            try {
                new QueryUtil().traverseStatementAndCatchExc(statement, new QueryObject(), null);
                fail(statement);
            } catch (CmisInvalidArgumentException expected) {
            }
        }
    }
}
