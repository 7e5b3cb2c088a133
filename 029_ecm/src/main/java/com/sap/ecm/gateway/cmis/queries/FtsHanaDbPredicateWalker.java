/*
 * Checks the WHERE clause of a CMIS query, given as an ANTLR tree, and turns it into at most one
 * HANA full-text condition. walkPredicate dispatches each node by token type to a walk method.
 * Each comparison walker validates the property against the environment's definitions, then calls
 * a translate method. Every translate method returns null except CONTAINS outside a NOT, which
 * yields Conditions.containing with a rebuilt search string. NOT is tracked as a toggled flag, AND
 * and OR swap under it, and a flag that is never cleared allows one CONTAINS per walker instance.
 */
package com.sap.ecm.gateway.cmis.queries;

import com.mongodb.BasicDBObject;
import com.sap.ecm.gateway.commons.exceptions.QueryNotSupportedException;
import com.sap.ecm.gateway.commons.exceptions.QuerySemanticsException;
import com.sap.ecm.gateway.hana.Conditions;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.antlr.runtime.tree.Tree;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.enums.Cardinality;
import org.apache.chemistry.opencmis.commons.enums.PropertyType;
import org.apache.chemistry.opencmis.commons.spi.NavigationService;
import org.apache.chemistry.opencmis.server.support.query.CalendarHelper;

public class FtsHanaDbPredicateWalker {
    /**
     * Supplies property ids, property definitions and type definitions by query name for every
     * validation step.
     */
    private Environment environment;
    /**
     * Maps a select alias to the query name it stands for; it is held by reference and read on
     * every property or type lookup.
     */
    private Map<String, String> selectAliases;
    /**
     * Set by the first CONTAINS and never cleared, so a second CONTAINS anywhere in the tree, and
     * any reuse of this walker for another query that has one, throws.
     */
    private boolean containsPredicateEncountered = false;
    /**
     * Parity of the enclosing NOT nodes rather than a depth: true when an odd number of NOTs
     * encloses the node being walked.
     */
    private boolean inNot = false;

    /**
     * These operator strings appear only in the QuerySemanticsException messages built by the
     * check methods; no SQL text is produced from them.
     */
    private static final String SQL_EQUALS = "=";
    private static final String SQL_NOT_EQUALS = "<>";
    private static final String SQL_GREATER_THAN = ">";
    private static final String SQL_GREATER_OR_EQUALS = ">=";
    private static final String SQL_LESS_THAN = "<";
    private static final String SQL_LESS_OR_EQUALS = "<=";
    private static final String SQL_IN = "IN";
    private static final String SQL_NOT_IN = "NOT IN";
    private static final String SQL_IN_ANY = "ANY IN";
    private static final String SQL_NOT_IN_ANY = "ANY NOT IN";
    private static final String SQL_EQUALS_ANY = "= ANY";
    private static final String SQL_LIKE = "LIKE";
    private static final String SQL_NOT_LIKE = "NOT LIKE";


    /**
     * Only the environment and the alias map are stored; the walker starts outside any NOT and
     * with no CONTAINS seen.
     */
    public FtsHanaDbPredicateWalker(String repositoryId, NavigationService navigationService, Environment environment,
            Map<String, String> selectAliases) {
        this.environment = environment;
        this.selectAliases = selectAliases;
    }

    /**
     * Token types with no case here end in walkOtherPredicate, which throws
     * QueryNotSupportedException, so only the listed predicate forms reach translation.
     */
    public Conditions.HanaCondition walkPredicate(Tree node) {
        if (node != null) {
            switch (node.getType()) {
            case 4:
                return walkAnd(node.getChild(0), node.getChild(1));
            case 14:
                // With one child, CONTAINS has no qualifier and the col argument is null; the same
                // holds for IN_FOLDER and IN_TREE below, where checkQualifier then skips its type
                // check.
                if (node.getChildCount() == 1)
                    return walkContains(null, node.getChild(0));
                else
                    return walkContains(node.getChild(0), node.getChild(1));
            case 19:
                return walkEquals(node.getChild(0), node.getChild(1));
            case 20:
                return walkEqAny(node.getChild(0), node.getChild(1));
            case 24:
                return walkGreaterThan(node.getChild(0), node.getChild(1));
            case 25:
                return walkGreaterOrEquals(node.getChild(0), node.getChild(1));
            case 27:
                return walkIn(node.getChild(0), node.getChild(1));
            case 29:
                return walkInAcl(node.getChild(0));
            case 30:
                return walkInAny(node.getChild(0), node.getChild(1));
            case 31:
                if (node.getChildCount() == 1)
                    return walkInFolder(null, node.getChild(0));
                else
                    return walkInFolder(node.getChild(0), node.getChild(1));
            case 33:
                if (node.getChildCount() == 1)
                    return walkInTree(null, node.getChild(0));
                else
                    return walkInTree(node.getChild(0), node.getChild(1));
            case 35:
                return walkIsNotNull(node.getChild(0));
            case 36:
                return walkIsNull(node.getChild(0));
            case 39:
                return walkLike(node.getChild(0), node.getChild(1));
            case 42:
                return walkLessThan(node.getChild(0), node.getChild(1));
            case 43:
                return walkLessOrEquals(node.getChild(0), node.getChild(1));
            case 44:
                return walkNotEquals(node.getChild(0), node.getChild(1));
            case 45:
                return walkNot(node.getChild(0));
            case 46:
                return walkNotIn(node.getChild(0), node.getChild(1));
            case 47:
                return walkNotInAny(node.getChild(0), node.getChild(1));
            case 48:
                return walkNotLike(node.getChild(0), node.getChild(1));
            case 52:
                return walkOr(node.getChild(0), node.getChild(1));
            default:
                return walkOtherPredicate(node);
            }
        }

        // A null node, such as a query with no WHERE clause, gives no condition.
        return null;
    }

    /*
     * Top-level predicate walkers
     */

    public Conditions.HanaCondition walkNot(Tree child) {
        // The exitNot after the walk restores the flag for the caller. Example: NOT NOT
        // CONTAINS('x') toggles inNot to true and then back to false, so the inner CONTAINS sees
        // outsideNot() and returns its condition.
        enterNot();
        Conditions.HanaCondition result = walkPredicate(child);
        exitNot();

        return result;
    }

    private void enterNot() {
        // Toggling rather than setting true lets nested NOTs cancel in pairs.
        inNot = !inNot;
    }

    private void exitNot() {
        inNot = !inNot;
    }

    public Conditions.HanaCondition walkAnd(Tree leftChild, Tree rightChild) {
        Conditions.HanaCondition result;

        // Under NOT, De Morgan turns NOT (A AND B) into NOT A OR NOT B, so the OR translation is
        // used. For NOT (CONTAINS('x') AND p = 1), both children are walked with inNot still true
        // and the result is null.
        if (outsideNot()) {
            result = translateAsAnd(leftChild, rightChild);
        } else {
            result = translateAsOr(leftChild, rightChild);
        }

        return result;
    }

    private boolean outsideNot() {
        return !inNot;
    }

    private Conditions.HanaCondition translateAsAnd(Tree leftChild, Tree rightChild) {
        return chooseSupportedSubCondition(leftChild, rightChild);
    }

    private Conditions.HanaCondition chooseSupportedSubCondition(Tree leftChild, Tree rightChild) {
        // Both sides are walked before one is chosen, so both are validated and a CONTAINS on
        // either side is counted toward the one-per-query limit.
        Conditions.HanaCondition left = walkPredicate(leftChild);
        Conditions.HanaCondition right = walkPredicate(rightChild);

        // Only one side's condition survives, so the result narrows to the single supported
        // sub-condition rather than combining both.
        Conditions.HanaCondition result = ((left != null) ? left : right);

        return result;
    }

    public Conditions.HanaCondition walkOr(Tree leftChild, Tree rightChild) {
        Conditions.HanaCondition result;

        // NOT (A OR B) becomes NOT A AND NOT B, so under NOT the AND translation keeps the first
        // non-null side, which is null here because every leaf under NOT yields null.
        if (outsideNot()) {
            result = translateAsOr(leftChild, rightChild);
        } else {
            result = translateAsAnd(leftChild, rightChild);
        }

        return result;
    }

    private Conditions.HanaCondition translateAsOr(Tree leftChild, Tree rightChild) {
        // Both children are walked for their checks, but only CONTAINS yields a condition and a
        // query holds at most one, so the other side matches anything and the OR narrows nothing.
        walkPredicate(leftChild);
        walkPredicate(rightChild);

        return null;
    }

    public Conditions.HanaCondition walkEquals(Tree leftChild, Tree rightChild) {
        // Validation runs before translation, so an unknown or multi-valued property throws
        // QuerySemanticsException even though the translation gives no condition.
        checkEqualsProperty(leftChild);

        return translateAsEquals(leftChild, rightChild);
    }

    private void checkEqualsProperty(Tree leftChild) {
        checkForProperty(leftChild);
        checkForProhibitedPropertyCardinality(leftChild, SQL_EQUALS, Cardinality.MULTI);
    }

    private void checkForProperty(Tree leftChild) {
        // Runs first in every check sequence, so an unknown name is reported as unknown before
        // getPropertyType or getCardinality look up its definition.
        String leftPropertyId = getPropertyId(leftChild);
        if (leftPropertyId == null) {
            throw new QuerySemanticsException(
                    "'" + walkExpr(leftChild) + "' is an unknown property for the specified object type(s)");
        }
    }

    private void checkForProhibitedPropertyCardinality(Tree leftChild, String operator,
            Cardinality prohibitedCardinality) {
        // The property id is resolved again here from the same node; checkForProperty has already
        // ensured it is non-null.
        if (getCardinality(getPropertyId(leftChild)) == prohibitedCardinality) {
            throw new QuerySemanticsException("'" + operator + "' operators are not allowed for "
                    + prohibitedCardinality.toString() + " properties such as '" + walkExpr(leftChild) + "'");
        }
    }

    private org.apache.chemistry.opencmis.commons.enums.Cardinality getCardinality(String propertyId) {
        // Relies on propertyId having been found by checkForProperty.
        return (environment.getPropertyDefinition(propertyId)).getCardinality();
    }

    private Conditions.HanaCondition translateAsEquals(Tree leftChild, Tree rightChild) {
        Conditions.HanaCondition result;

        // Outside NOT, equality gives no condition. Under NOT, the negation is pushed down: NOT (p
        // = 1) is handled as p <> 1 with the flag cleared, so translateAsNotEquals takes its
        // outside branch and returns null, and enterNot then restores the flag.
        if (outsideNot()) {
            result = null;
        } else {
            // Clearing the flag first stops the opposite translation from bouncing straight back
            // here; it returns on its outside branch, so the mutual calls end after one step.
            exitNot();
            result = translateAsNotEquals(leftChild, rightChild);
            enterNot();
        }

        return result;
    }

    private String getPropertyId(Tree leftChild) {
        // walkExpr on a column node gives the name in its last child; the cast expects the node to
        // evaluate to a String.
        String leftPropertyName = getQueryName((String)walkExpr(leftChild));
        String leftPropertyId = environment.getPropertyIdForQueryName(leftPropertyName);

        return leftPropertyId;
    }

    private String getQueryName(String actualQueryName) {
        // A name that is not an alias passes through unchanged. If the map held n mapped to
        // cmis:name, a predicate on n would be checked against cmis:name.
        if (!selectAliases.containsKey(actualQueryName)) {
            return actualQueryName;
        }

        return selectAliases.get(actualQueryName);
    }

    private org.apache.chemistry.opencmis.commons.enums.PropertyType getPropertyType(String propertyId) {
        return (environment.getPropertyDefinition(propertyId)).getPropertyType();
    }

    public Conditions.HanaCondition walkNotEquals(Tree leftChild, Tree rightChild) {
        checkNotEqualsProperty(leftChild);

        return translateAsNotEquals(leftChild, rightChild);
    }

    private void checkNotEqualsProperty(Tree leftChild) {
        checkForProperty(leftChild);
        // Besides the cardinality rule that also applies to '=', '<>' is refused for boolean
        // properties.
        checkForProhibitedPropertyType(leftChild, SQL_NOT_EQUALS, PropertyType.BOOLEAN);
        checkForProhibitedPropertyCardinality(leftChild, SQL_NOT_EQUALS, Cardinality.MULTI);
    }

    private void checkForProhibitedPropertyType(Tree leftChild, String operator, PropertyType prohibitedType) {
        if (getPropertyType(getPropertyId(leftChild)) == prohibitedType) {
            throw new QuerySemanticsException("'" + operator + "' operators are not allowed for "
                    + prohibitedType.toString() + " properties such as '" + walkExpr(leftChild) + "'");
        }
    }

    private Conditions.HanaCondition translateAsNotEquals(Tree leftChild, Tree rightChild) {
        Conditions.HanaCondition result;

        if (outsideNot()) {
            result = null;
        } else {
            exitNot();
            result = translateAsEquals(leftChild, rightChild);
            enterNot();
        }

        return result;
    }

    public Conditions.HanaCondition walkGreaterThan(Tree leftChild, Tree rightChild) {
        checkGreaterThanProperty(leftChild);

        return translateAsGreaterThan(leftChild, rightChild);
    }

    private void checkGreaterThanProperty(Tree leftChild) {
        checkForProperty(leftChild);
        // After these five type checks, only INTEGER, DECIMAL and DATETIME properties remain for
        // ordering comparisons, and the cardinality check below also rules out multi-valued ones.
        checkForProhibitedPropertyType(leftChild, SQL_GREATER_THAN, PropertyType.STRING);
        checkForProhibitedPropertyType(leftChild, SQL_GREATER_THAN, PropertyType.ID);
        checkForProhibitedPropertyType(leftChild, SQL_GREATER_THAN, PropertyType.URI);
        checkForProhibitedPropertyType(leftChild, SQL_GREATER_THAN, PropertyType.HTML);
        checkForProhibitedPropertyType(leftChild, SQL_GREATER_THAN, PropertyType.BOOLEAN);
        checkForProhibitedPropertyCardinality(leftChild, SQL_GREATER_THAN, Cardinality.MULTI);
    }

    private Conditions.HanaCondition translateAsGreaterThan(Tree leftChild, Tree rightChild) {
        Conditions.HanaCondition result;

        if (outsideNot()) {
            result = null;
        } else {
            exitNot();
            // NOT (p > v) is pushed down as p <= v; the pairs below follow the same mapping (>=
            // with <, < with >=, <= with >), and each yields null.
            result = translateAsLessOrEquals(leftChild, rightChild);
            enterNot();
        }

        return result;
    }

    public Conditions.HanaCondition walkGreaterOrEquals(Tree leftChild, Tree rightChild) {
        checkGreaterOrEqualsProperty(leftChild);

        return translateAsGreaterOrEquals(leftChild, rightChild);
    }

    private void checkGreaterOrEqualsProperty(Tree leftChild) {
        checkForProperty(leftChild);
        checkForProhibitedPropertyType(leftChild, SQL_GREATER_OR_EQUALS, PropertyType.STRING);
        checkForProhibitedPropertyType(leftChild, SQL_GREATER_OR_EQUALS, PropertyType.ID);
        checkForProhibitedPropertyType(leftChild, SQL_GREATER_OR_EQUALS, PropertyType.URI);
        checkForProhibitedPropertyType(leftChild, SQL_GREATER_OR_EQUALS, PropertyType.HTML);
        checkForProhibitedPropertyType(leftChild, SQL_GREATER_OR_EQUALS, PropertyType.BOOLEAN);
        checkForProhibitedPropertyCardinality(leftChild, SQL_GREATER_OR_EQUALS, Cardinality.MULTI);
    }

    private Conditions.HanaCondition translateAsGreaterOrEquals(Tree leftChild, Tree rightChild) {
        Conditions.HanaCondition result;

        if (outsideNot()) {
            result = null;
        } else {
            exitNot();
            result = translateAsLessThan(leftChild, rightChild);
            enterNot();
        }

        return result;
    }

    public Conditions.HanaCondition walkLessThan(Tree leftChild, Tree rightChild) {
        checkLessThanProperty(leftChild);

        return translateAsLessThan(leftChild, rightChild);
    }

    private void checkLessThanProperty(Tree leftChild) {
        checkForProperty(leftChild);
        checkForProhibitedPropertyType(leftChild, SQL_LESS_THAN, PropertyType.STRING);
        checkForProhibitedPropertyType(leftChild, SQL_LESS_THAN, PropertyType.ID);
        checkForProhibitedPropertyType(leftChild, SQL_LESS_THAN, PropertyType.URI);
        checkForProhibitedPropertyType(leftChild, SQL_LESS_THAN, PropertyType.HTML);
        checkForProhibitedPropertyType(leftChild, SQL_LESS_THAN, PropertyType.BOOLEAN);
        checkForProhibitedPropertyCardinality(leftChild, SQL_LESS_THAN, Cardinality.MULTI);
    }

    private Conditions.HanaCondition translateAsLessThan(Tree leftChild, Tree rightChild) {
        Conditions.HanaCondition result;

        if (outsideNot()) {
            result = null;
        } else {
            exitNot();
            result = translateAsGreaterOrEquals(leftChild, rightChild);
            enterNot();
        }

        return result;
    }

    public Conditions.HanaCondition walkLessOrEquals(Tree leftChild, Tree rightChild) {
        checkLessOrEqualsProperty(leftChild);

        return translateAsLessOrEquals(leftChild, rightChild);
    }

    private void checkLessOrEqualsProperty(Tree leftChild) {
        checkForProperty(leftChild);
        checkForProhibitedPropertyType(leftChild, SQL_LESS_OR_EQUALS, PropertyType.STRING);
        checkForProhibitedPropertyType(leftChild, SQL_LESS_OR_EQUALS, PropertyType.ID);
        checkForProhibitedPropertyType(leftChild, SQL_LESS_OR_EQUALS, PropertyType.URI);
        checkForProhibitedPropertyType(leftChild, SQL_LESS_OR_EQUALS, PropertyType.HTML);
        checkForProhibitedPropertyType(leftChild, SQL_LESS_OR_EQUALS, PropertyType.BOOLEAN);
        checkForProhibitedPropertyCardinality(leftChild, SQL_LESS_OR_EQUALS, Cardinality.MULTI);
    }

    private Conditions.HanaCondition translateAsLessOrEquals(Tree leftChild, Tree rightChild) {
        Conditions.HanaCondition result;

        if (outsideNot()) {
            result = null;
        } else {
            exitNot();
            result = translateAsGreaterThan(leftChild, rightChild);
            enterNot();
        }

        return result;
    }

    public Conditions.HanaCondition walkIn(Tree col, Tree list) {
        checkInProperty(col);

        return translateAsIn(col, list);
    }

    private void checkInProperty(Tree col) {
        checkForProperty(col);
        // IN is refused for boolean and multi-valued properties; its value list is not evaluated
        // here.
        checkForProhibitedPropertyType(col, SQL_IN, PropertyType.BOOLEAN);
        checkForProhibitedPropertyCardinality(col, SQL_IN, Cardinality.MULTI);
    }

    private Conditions.HanaCondition translateAsIn(Tree col, Tree list) {
        Conditions.HanaCondition result;

        if (outsideNot()) {
            result = null;
        } else {
            exitNot();
            result = translateAsNotIn(col, list);
            enterNot();
        }

        return result;
    }

    public Conditions.HanaCondition walkNotIn(Tree col, Tree list) {
        checkNotInProperty(col);

        return translateAsNotIn(col, list);
    }

    private void checkNotInProperty(Tree col) {
        checkForProperty(col);
        checkForProhibitedPropertyType(col, SQL_NOT_IN, PropertyType.BOOLEAN);
        checkForProhibitedPropertyCardinality(col, SQL_NOT_IN, Cardinality.MULTI);
    }

    private Conditions.HanaCondition translateAsNotIn(Tree col, Tree list) {
        Conditions.HanaCondition result;

        if (outsideNot()) {
            result = null;
        } else {
            exitNot();
            result = translateAsIn(col, list);
            enterNot();
        }

        return result;
    }

    public Conditions.HanaCondition walkInAny(Tree col, Tree list) {
        checkInAnyProperty(col);

        // ANY ... IN shares the IN translation, and only the cardinality rule differs from plain
        // IN.
        return translateAsIn(col, list);
    }

    private void checkInAnyProperty(Tree col) {
        checkForProperty(col);
        // Prohibiting SINGLE means the ANY forms accept only multi-valued properties, the reverse
        // of the plain comparisons.
        checkForProhibitedPropertyCardinality(col, SQL_IN_ANY, Cardinality.SINGLE);
    }

    public Conditions.HanaCondition walkNotInAny(Tree col, Tree list) {
        checkNotInAnyProperty(col);

        return translateAsNotIn(col, list);
    }

    private void checkNotInAnyProperty(Tree col) {
        checkForProperty(col);
        checkForProhibitedPropertyCardinality(col, SQL_NOT_IN_ANY, Cardinality.SINGLE);
    }

    public Conditions.HanaCondition walkEqAny(Tree literal, Tree col) {
        // The grammar places the literal first for '= ANY', so the column is the second child; the
        // arguments are swapped to keep the column first for the equality translation.
        checkEqAnyProperty(col);

        return translateAsEquals(col, literal);
    }

    private void checkEqAnyProperty(Tree col) {
        checkForProperty(col);
        checkForProhibitedPropertyCardinality(col, SQL_EQUALS_ANY, Cardinality.SINGLE);
    }

    public Conditions.HanaCondition walkIsNull(Tree col) {
        checkIsNullProperty(col);

        return translateAsIsNull(col);
    }

    private void checkIsNullProperty(Tree col) {
        checkForProperty(col);
    }

    /**
     * IS NULL and IS NOT NULL swap under NOT the same way; both check only that the property
     * exists.
     */
    private Conditions.HanaCondition translateAsIsNull(Tree col) {
        Conditions.HanaCondition result;

        if (outsideNot()) {
            result = null;
        } else {
            exitNot();
            result = translateAsIsNotNull(col);
            enterNot();
        }

        return result;
    }

    public Conditions.HanaCondition walkIsNotNull(Tree col) {
        checkIsNotNullProperty(col);

        return translateAsIsNotNull(col);
    }

    private void checkIsNotNullProperty(Tree col) {
        checkForProperty(col);
    }

    private Conditions.HanaCondition translateAsIsNotNull(Tree col) {
        Conditions.HanaCondition result;

        if (outsideNot()) {
            result = null;
        } else {
            exitNot();
            result = translateAsIsNull(col);
            enterNot();
        }

        return result;
    }

    public Conditions.HanaCondition walkLike(Tree col, Tree string) {
        checkLikePropertyType(col);

        return translateAsLike(col, string);
    }

    private void checkLikePropertyType(Tree col) {
        checkForProperty(col);
        // With ID, DECIMAL, INTEGER, BOOLEAN and DATETIME refused, LIKE is left with STRING, URI
        // and HTML properties.
        checkForProhibitedPropertyType(col, SQL_LIKE, PropertyType.ID);
        checkForProhibitedPropertyType(col, SQL_LIKE, PropertyType.DECIMAL);
        checkForProhibitedPropertyType(col, SQL_LIKE, PropertyType.INTEGER);
        checkForProhibitedPropertyType(col, SQL_LIKE, PropertyType.BOOLEAN);
        checkForProhibitedPropertyType(col, SQL_LIKE, PropertyType.DATETIME);
        checkForProhibitedPropertyCardinality(col, SQL_LIKE, Cardinality.MULTI);
    }

    private Conditions.HanaCondition translateAsLike(Tree col, Tree string) {
        Conditions.HanaCondition result;

        if (outsideNot()) {
            result = null;
        } else {
            exitNot();
            result = translateAsNotLike(col, string);
            enterNot();
        }

        return result;
    }

    public Conditions.HanaCondition walkNotLike(Tree col, Tree string) {
        checkNotLikePropertyType(col);

        return translateAsNotLike(col, string);
    }

    private void checkNotLikePropertyType(Tree col) {
        checkForProperty(col);
        checkForProhibitedPropertyType(col, SQL_NOT_LIKE, PropertyType.ID);
        checkForProhibitedPropertyType(col, SQL_NOT_LIKE, PropertyType.DECIMAL);
        checkForProhibitedPropertyType(col, SQL_NOT_LIKE, PropertyType.INTEGER);
        checkForProhibitedPropertyType(col, SQL_NOT_LIKE, PropertyType.BOOLEAN);
        checkForProhibitedPropertyType(col, SQL_NOT_LIKE, PropertyType.DATETIME);
        checkForProhibitedPropertyCardinality(col, SQL_NOT_LIKE, Cardinality.MULTI);
    }

    private Conditions.HanaCondition translateAsNotLike(Tree col, Tree string) {
        Conditions.HanaCondition result;

        if (outsideNot()) {
            result = null;
        } else {
            exitNot();
            result = translateAsLike(col, string);
            enterNot();
        }

        return result;
    }

    public Conditions.HanaCondition walkContains(Tree col, Tree string) {
        // The limit is enforced before the NOT test in translateAsContains, so a CONTAINS under
        // NOT still counts and still blocks a second one.
        checkForOtherContainsPredicates();

        return translateAsContains(string);
    }

    private void checkForOtherContainsPredicates() {
        if (containsPredicateEncountered) {
            throw new QuerySemanticsException("At most one 'CONTAINS' operator is allowed in queries");
        }

        containsPredicateEncountered = true;
    }

    private Conditions.HanaCondition translateAsContains(Tree string) {
        // CONTAINS is the only predicate here that produces a non-null condition. Under NOT it
        // narrows nothing, like the comparisons.
        String searchString = translateSearchString(string);
        // The search string is rebuilt even under NOT, so its syntax errors are reported although
        // the condition is then dropped.
        return outsideNot() ? Conditions.containing(searchString) : null;
    }

    private String translateSearchString(Tree string) {
        // Dispatch on the search-expression node type; any other type throws
        // QueryNotSupportedException through translateOtherSearchString.
        switch (string.getType()) {
        case 10:
            return translateAndSearchString(string);
        case 11:
            return translateNegatedSearchString(string.getChild(0));
        case 12:
            return translateOrSearchString(string);
        case 14:
            return translatePhraseSearchString(string);
        case 15:
            return translateSearchTerm(string);
        default:
            return translateOtherSearchString(string);
        }
    }

    private String translateNegatedSearchString(Tree string) {
        // The negated child is rebuilt first and then prefixed with '-', so a negated term bar
        // becomes -bar.
        return '-' + translateSearchString(string);
    }

    private String translateAndSearchString(Tree string) {
        return translateMultiSearchString(string, " ");
    }

    private String translateMultiSearchString(Tree string, String sep) {
        // Children are rebuilt in order and recursively. No parentheses are added, so an AND of a
        // and an OR of b and c yields "a b OR c".
        StringBuffer result = new StringBuffer();

        for (int i = 0; i < string.getChildCount(); i++) {
            result.append(translateSearchString(string.getChild(i)));

            // The separator goes only between children; a single child comes back alone, and a
            // node with no children yields an empty string.
            if (i < string.getChildCount() - 1) {
                result.append(sep);
            }
        }

        return result.toString();
    }

    private String translateOrSearchString(Tree string) {
        // For an OR node over terms a and b the result is "a OR b"; an AND node over the same
        // terms would give "a b".
        return translateMultiSearchString(string, " OR ");
    }

    private static String translatePhraseSearchString(Tree string) {
        // Phrase text is passed through as written, without the special-character check applied to
        // single terms.
        return string.getText();
    }

    private static String translateOtherSearchString(Tree expression) {
        throw new QueryNotSupportedException("<UNKNOWN> search expressions are not allowed in 'CONTAINS' operators");
    }

    public String translateSearchTerm(Tree string) {
        // The term is validated first and then returned unchanged.
        checkForSpecialCharacters(string.getText());
        return string.getText();
    }

    private static void checkForSpecialCharacters(String text) {
        // The concatenation builds the class [\-'\*\?\\], which is one of - ' * ? or backslash;
        // String.matches must match the whole text, so this throws only when the term is exactly
        // one of those characters.
        if (text.matches("[\\" + "-" + "'" + "\\" + "*" + "\\" + "?" + "\\" + "\\]")) {
            throw new QueryNotSupportedException(
                    "Escaping of special characters other than '\"' is not supported in 'CONTAINS' operators");
        }
    }

    public Conditions.HanaCondition walkInFolder(Tree col, Tree string) {
        checkQualifier("IN_FOLDER", col);

        return translateInFolder(string);
    }

    private void checkQualifier(String operator, Tree col) {
        // A null qualifier, from the one-child form of IN_FOLDER or IN_TREE, skips the type check.
        if (col != null) {
            TypeDefinition td = getTypeDefinition(col);
            // The qualifier must name a type whose base type is not cmis:secondary; otherwise
            // QuerySemanticsException names that type's query name.
            if (td.getBaseTypeId() == BaseTypeId.CMIS_SECONDARY) {
                throw new QuerySemanticsException(
                        "'" + operator + "' operators are not allowed on secondary types such as '"
                                + td.getQueryName() + "'");
            }
        }
    }

    private TypeDefinition getTypeDefinition(Tree col) {
        String propertyName = getQueryName((String)walkExpr(col));
        // The qualifier goes through the same alias mapping as property names before the type
        // lookup.
        TypeDefinition td = environment.getTypeByQueryName(propertyName);

        return td;
    }

    public Conditions.HanaCondition translateInFolder(Tree string) {
        Conditions.HanaCondition result;

        // IN_FOLDER gives no condition either way; the exit and enter pair leaves inNot exactly as
        // the caller had it.
        if (outsideNot()) {
            result = null;
        } else {
            exitNot();
            // the negated form yields no condition either
            result = null;
            enterNot();
        }

        return result;
    }

    public Conditions.HanaCondition walkInTree(Tree col, Tree string) {
        checkQualifier("IN_TREE", col);

        return translateInTree(string);
    }

    public Conditions.HanaCondition translateInTree(Tree string) {
        Conditions.HanaCondition result;

        if (outsideNot()) {
            result = null;
        } else {
            exitNot();
            // the negated form yields no condition either
            result = null;
            enterNot();
        }

        return result;
    }

    private static Conditions.HanaCondition walkInAcl(Tree col) {
        // IN_ACL is accepted without any check and gives no condition.
        Conditions.HanaCondition result = null;

        return result;
    }

    /*
     * Lower-level predicate walkers
     */

    private static List<String> getList(Tree child) {
        // The node for this token type is expected to be a PreparsedList, whose already parsed
        // string list is returned instead of walking children.
        return ((PreparsedList)child).getList();
    }

    private static Conditions.HanaCondition walkOtherPredicate(Tree tree) {
        // Used for every predicate token type that walkPredicate does not list.
        throw new QueryNotSupportedException("<UNKNOWN> operators are not allowed in queries");
    }

    public Object walkExpr(Tree tree) {
        // Returns a Boolean, a String (columns, numbers, strings, ids), a List, or a Long holding
        // epoch milliseconds for timestamps; any other node type throws.
        switch (tree.getType()) {
        case 10:
            return walkBoolean(tree);

        case 12:
            return walkCol(tree);

        case 32:
            return walkList(tree);

        case 50:
            return walkNumber(tree);

        case 64:
            return walkString(tree);

        case 69:
            return walkTimestamp(tree);

        case 26:
            return walkId(tree);

        case 40:
            return getList(tree);

        default:
            return walkOtherExpr(tree);
        }
    }

    public Object walkList(Tree tree) {
        // Each child is evaluated with walkExpr in order, so a list can hold mixed types and
        // nested lists.
        List<Object> elements = new LinkedList<Object>();

        for (int i = 0; i < tree.getChildCount(); i++) {
            elements.add(walkExpr(tree.getChild(i)));
        }

        return elements;
    }

    public Object walkBoolean(Tree tree) {
        // Boolean.valueOf yields true only for text equal to "true", ignoring case; any other text
        // becomes false.
        return Boolean.valueOf(tree.getText());
    }

    public Object walkNumber(Tree tree) {
        // The number stays as its literal text and is not parsed.
        return tree.getText();
    }

    public Object walkString(Tree tree) {
        return tree.getText();
    }

    public Object walkTimestamp(Tree tree) {
        String s = tree.getText();

        // Keeps the text after the first single quote and drops the final character, so TIMESTAMP
        // 'x' becomes x. If there is no quote, indexOf returns -1 and the cut starts at index 0.
        s = s.substring(s.indexOf('\'') + 1, s.length() - 1);

        // CalendarHelper parses the stripped text, and the result is returned as a Long in epoch
        // milliseconds.
        return CalendarHelper.fromString(s).getTimeInMillis();
    }

    public Object walkId(Tree tree) {
        return tree.getText();
    }

    public Object walkCol(Tree tree) {
        // Only the last child's text is used, so a column written with a qualifier before its name
        // yields just the name.
        return tree.getChild(tree.getChildCount() - 1).getText();
    }

    private static BasicDBObject walkOtherExpr(Tree expr) {
        // Never returns normally; the BasicDBObject return type only lets it sit in the walkExpr
        // switch.
        throw new QueryNotSupportedException("<UNKNOWN> expression types are not allowed in queries");
    }

    public static BasicDBObject cloneDbObject(BasicDBObject dbObj) {
        // Builds a new BasicDBObject from the entries of dbObj.toMap(); this method does not clone
        // the values themselves.
        return new BasicDBObject(dbObj.toMap());
    }
}
