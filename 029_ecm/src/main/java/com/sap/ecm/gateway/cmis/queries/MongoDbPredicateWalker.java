/*
 * Translates a parsed CMIS query condition tree into a MongoDB query document (BasicDBObject).
 * walkPredicate dispatches each node by token type. Leaf predicates first check that the property
 * exists and that its type and cardinality allow the operator, then turn the literal into the
 * stored form through walkExpr and getTypeCheckedValue. NOT is never emitted as an operator: the
 * inNot flag is toggled, each leaf translator switches to its complement, and AND and OR swap by
 * De Morgan. AND is expanded into an $or of merged terms, and OR folds same-key equalities into
 * $in; if a same-key merge has no MongoDB form, the whole walk is rerun with IN lists expanded to
 * $or. NOT parity, the CONTAINS flag and its injection list live in fields, so calls on one
 * instance share that state.
 */
package com.sap.ecm.gateway.cmis.queries;

import com.mongodb.BasicDBObject;
import com.sap.ecm.gateway.cmis.services.NavigationServiceEcm;
import com.sap.ecm.gateway.commons.exceptions.QueryNotSupportedException;
import com.sap.ecm.gateway.commons.exceptions.QuerySemanticsException;
import com.sap.ecm.gateway.commons.exceptions.QueryTooComplexException;
import com.sap.ecm.gateway.commons.util.Const;
import com.sap.ecm.gateway.data.property.PropertyDecimalMongo;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.antlr.runtime.tree.Tree;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.enums.Cardinality;
import org.apache.chemistry.opencmis.commons.enums.PropertyType;
import org.apache.chemistry.opencmis.server.support.query.CalendarHelper;

public class MongoDbPredicateWalker {

    /**
     * Passed to the navigation service when IN_TREE collects descendant folder ids.
     */
    private String repositoryId;
    /**
     * An IN_TREE on this folder id skips the descendant lookup and matches every object that has
     * an object id.
     */
    private String rootFolderId;
    /**
     * Supplies the request context for the old-versions checks in translateAsPredicate and the
     * descendant folder ids for IN_TREE.
     */
    private NavigationServiceEcm navigationService;
    private Environment environment;
    /**
     * Maps select-list aliases to query names. getQueryName uses a name that is not in the map as
     * it stands.
     */
    private Map<String, String> selectAliases;
    /**
     * Target type for a CONTAINS that has no qualifier.
     */
    private TypeDefinition fromTypeDefinition;

    /**
     * Set by walkPredicate after the first pass throws NonCollapsibleInException. While set,
     * positive IN, IN_TREE and IN_ACL lists become $or lists of equalities, and OR no longer folds
     * equalities into $in. Nothing in this class clears it again.
     */
    private boolean propertiesNeedCollapsibleIns = false;
    /**
     * Parity of the enclosing NOTs: true when an odd number of NOTs surround the node being
     * translated. Translators read it through outsideNot.
     */
    private boolean inNot = false;
    /**
     * Records that a CONTAINS was already translated, so checkForOtherContainsPredicates can
     * reject a second one.
     */
    private boolean containsPredicateEncountered = false;
    /**
     * A new list is created for each CONTAINS translation and placed by reference in an object-id
     * $in or $nin. deepClone leaves it uncopied so every term of an expansion shares it.
     */
    private List<String> containsInjectionList;

    private static final String MONGO_DB_OR = "$or";
    private static final String MONGO_DB_NOT = "$not"; 
    
    /**
     * Operator spellings used in error messages, plus the backslash escape and the quote character
     * that substituteEscapes and the LIKE translation look for.
     */
    private static final String SQL_EQUALS = "=";
    private static final String SQL_ESCAPE = "\\";
    private static final String SQL_QUOTE = "'";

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

    /**
     * The two LIKE wildcards, tested by containsWildcards and boundTail and rewritten into regex
     * by the substitute methods.
     */
    private static final String SQL_MULTI_WILDCARD = "%";

    private static final String SQL_SINGLE_WILDCARD = "_";

    /**
     * Plain regex fragments: the start-of-input and end-of-input anchors, and the two-character
     * end-quote that Pattern.quote appends and boundTail measures.
     */
    private static final String REGEX_ESCAPE = "\\";

    private static final String REGEX_BEGINNING_OF_INPUT = "\\A";

    private static final String REGEX_ENDQUOTE = "\\E";

    private static final String REGEX_END_OF_INPUT = "\\Z";

    /**
     * Negative lookbehind. A wildcard matches here only when the character before it is not a
     * backslash, so escaped wildcards are left for substituteEscapedWildcards.
     */
    private static final String NO_SQL_ESCAPE = "(?<!\\\\)";

    /**
     * The backslashes are doubled because these strings serve as replaceAll replacements, where a
     * backslash escapes the next character. Each one therefore inserts a literal start-quote or
     * end-quote.
     */
    private static final String ESCAPED_REGEX_QUOTE = "\\\\Q";

    private static final String ESCAPED_REGEX_ENDQUOTE = "\\\\E";

    /**
     * Closes the current literal quoting, inserts the regex wildcard and reopens quoting: %
     * becomes .* and _ becomes a single dot.
     */
    private static final String REGEX_MULTI_WILDCARD = ESCAPED_REGEX_ENDQUOTE + ".*" + ESCAPED_REGEX_QUOTE;

    private static final String REGEX_SINGLE_WILDCARD = ESCAPED_REGEX_ENDQUOTE + "." + ESCAPED_REGEX_QUOTE;

    private static final String SQL_NOT_LIKE = "NOT LIKE";

    

    /**
     * Thrown when an AND leaves the same operator on one key on both sides with no merge rule, for
     * example two $in lists. checkForNonCollapsibleConditionals throws it, and only walkPredicate
     * catches it.
     */
    private class NonCollapsibleInException extends QueryTooComplexException {
        private static final long serialVersionUID = 2783383831439733549L;

        public NonCollapsibleInException() {
            super("Same-key ANDs must be collapsible to MongoDB $ conditionals");
        }
    }


    /**
     * Stores the collaborators only. Translation state starts from the field defaults.
     */
    public MongoDbPredicateWalker(String repositoryId, String rootFolderId, NavigationServiceEcm navigationService, Environment environment, Map<String, String> selectAliases, TypeDefinition fromType) {
        this.repositoryId = repositoryId;
        this.rootFolderId = rootFolderId;
        this.navigationService = navigationService;
        this.environment = environment;
        this.selectAliases = selectAliases;
        this.fromTypeDefinition = fromType;
    }


    /** 
     * NB: This method first tries to translate using $in conditionals. If same-key ANDs cannot be collapsed, the 
     * initial attempt throws a NonCollapsibleInException. The method then retries with INs expanded to $or 
     * conditionals. 
     */
    public BasicDBObject walkPredicate(Tree node) {
        // First pass: IN lists stay as $in documents.
        try {
            return translateAsPredicate(node);
        }
        catch (NonCollapsibleInException e) {
            // Second pass: IN lists become $or lists of equalities, so translateAsAnd merges them
            // pairwise into $all. Example: x IN (1,2) AND x IN (3,4) fails the first pass with two
            // $in on one key. The retry yields four terms, such as {key: {$all: [1, 3]}}.
            propertiesNeedCollapsibleIns = true;
            // the retry starts from a clean walker state
            inNot = false;
            // The first pass may have stopped inside a NOT or after a CONTAINS. Without resetting,
            // the CONTAINS check would reject the retry.
            containsPredicateEncountered = false;
            return translateAsPredicate(node);
        }
    }

    // case labels are the token types of the query grammar
    private final BasicDBObject translateAsPredicate(Tree node) {
        // Each case returns one query document for its subtree, which may be an $or of term
        // documents. Binary operators take their operands from children 0 and 1.
        BasicDBObject result = null;
        if (node != null) {
            switch (node.getType()) {
                case 4:
                    result = walkAnd(node.getChild(0), node.getChild(1));
                    break;
                case 52:
                    result = walkOr(node.getChild(0), node.getChild(1));
                    break;
                case 45:
                    result = walkNot(node.getChild(0));
                    break;
                case 19:
                    result = walkEquals(node.getChild(0), node.getChild(1));
                    break;
                case 20:
                    result = walkEqAny(node.getChild(0), node.getChild(1));
                    break;
                case 44:
                    result = walkNotEquals(node.getChild(0), node.getChild(1));
                    break;
                case 24:
                    result = walkGreaterThan(node.getChild(0), node.getChild(1));
                    break;
                case 25:
                    result = walkGreaterOrEquals(node.getChild(0), node.getChild(1));
                    break;
                case 42:
                    result = walkLessThan(node.getChild(0), node.getChild(1));
                    break;
                case 43:
                    result = walkLessOrEquals(node.getChild(0), node.getChild(1));
                    break;
                case 27:
                    result = walkIn(node.getChild(0), node.getChild(1));
                    break;
                case 46:
                    result = walkNotIn(node.getChild(0), node.getChild(1));
                    break;
                case 30:
                    result = walkInAny(node.getChild(0), node.getChild(1));
                    break;
                case 47:
                    result = walkNotInAny(node.getChild(0), node.getChild(1));
                    break;
                case 36:
                    result = walkIsNull(node.getChild(0));
                    break;
                case 35:
                    result = walkIsNotNull(node.getChild(0));
                    break;
                case 39:
                    result = walkLike(node.getChild(0), node.getChild(1));
                    break;
                case 48:
                    result = walkNotLike(node.getChild(0), node.getChild(1));
                    break;
                case 33:
                    // IN_TREE, IN_FOLDER and IN_ACL are refused when the request context hints at
                    // an old-versions search.
                    if (navigationService != null && navigationService.getContext() != null && navigationService.getContext().isHintOldVersions()) {
                        throw new QuerySemanticsException("IN_TREE query not allowed for old versions search");
                    }
                    // A single child means no type qualifier was given. When a qualifier is
                    // present, it is the first child.
                    if (node.getChildCount() == 1)
                        result = walkInTree(null, node.getChild(0));
                    else
                        result = walkInTree(node.getChild(0), node.getChild(1));
                    break;
                case 31:
                    if (navigationService != null && navigationService.getContext() != null && navigationService.getContext().isHintOldVersions()) {
                        throw new QuerySemanticsException("IN_FOLDER query not allowed for old versions search");
                    }
                    if (node.getChildCount() == 1)
                        result = walkInFolder(null, node.getChild(0));
                    else
                        result = walkInFolder(node.getChild(0), node.getChild(1));
                    break;
                case 29:
                    if (navigationService != null && navigationService.getContext() != null && navigationService.getContext().isHintOldVersions()) {
                        throw new QuerySemanticsException("IN_ACL query not allowed for old versions search");
                    }
                    result = walkInAcl(node.getChild(0));
                    break;
                case 14:
                    // As with the folder predicates, the optional qualifier comes first and the
                    // search text comes last.
                    if (node.getChildCount() == 1)
                        result = walkContains(null, node.getChild(0));
                    else
                        result = walkContains(node.getChild(0), node.getChild(1));
                    break;
                default:
                    // Any other token type ends in QueryNotSupportedException.
                    result = walkOtherPredicate(node);
            }
        }
        else {
            // A missing condition yields an empty document, which MongoDB treats as matching every
            // document.
            result = new BasicDBObject();
        }
        
        return result;
    }


    /**
     * Emits no $not of its own. It flips inNot, translates the operand so that each translator
     * produces the complement, and flips back. A double NOT flips twice and cancels out.
     */
    public BasicDBObject walkNot(Tree node) {
        enterNot();
        BasicDBObject result = translateAsPredicate(node);
        exitNot();
        
        return result;
    }

    /**
     * enterNot and exitNot both toggle the flag, so they must be used in pairs. Leaf translators
     * call exitNot before delegating to their complement, so the complement sees the outside-NOT
     * state, and then call enterNot to restore it.
     */
    private void enterNot() {
        inNot = !inNot;        
    }
    
    private void exitNot() {
        inNot = !inNot;
    }
    
    
    /**
     * De Morgan: inside a NOT, A AND B is built as (NOT A) OR (NOT B). The operands are negated
     * through the still-set inNot flag.
     */
    public BasicDBObject walkAnd(Tree leftNode, Tree rightNode) {
        BasicDBObject result;
        if (outsideNot()) {
            result = translateAsAnd(leftNode, rightNode);
        }
        else {
            result = translateAsOr(leftNode, rightNode);
        }
        
        return result;
    }

    private boolean outsideNot() {
        return !inNot;
    }
    
    /**
     * Builds AND in disjunctive normal form. Both operands become $or lists, and every left term
     * is merged with every right term. Example: (a=1 OR b=2) AND c=3 gives {$or: [{a:1, c:3},
     * {b:2, c:3}]}. A one-term result is unwrapped.
     */
    private BasicDBObject translateAsAnd(Tree leftNode, Tree rightNode) {
        BasicDBObject leftOr = convertToOrIfAndEqualsOrRegex(translateAsPredicate(leftNode));
        BasicDBObject rightOr = convertToOrIfAndEqualsOrRegex(translateAsPredicate(rightNode));
        BasicDBObject result = expandToNormalForm(leftOr, rightOr);
        
        return stripOrIfMonadic(result);
    }
    
    /**
     * Wraps any document without an $or key as a one-element $or list. The list is a LinkedList
     * because mergeOr appends to these lists and removes from them.
     */
    private static BasicDBObject convertToOrIfAndEqualsOrRegex(BasicDBObject dbObject) {
        BasicDBObject result;
        if (dbObject.get(MONGO_DB_OR) == null) {
            result = new BasicDBObject(MONGO_DB_OR, new LinkedList<BasicDBObject>(Arrays.asList(dbObject)));
        }
        else {
            result = dbObject;
        }
        
        return result;
    }
    
    /**
     * The result has left size times right size terms: two ORs of three terms each expand to nine.
     * Each term can throw NonCollapsibleInException from mergeAnds.
     */
    private BasicDBObject expandToNormalForm(BasicDBObject leftOr, BasicDBObject rightOr) {
        @SuppressWarnings("unchecked")
        List<BasicDBObject> leftOrList = (List<BasicDBObject>) leftOr.get(MONGO_DB_OR);
        @SuppressWarnings("unchecked")
        List<BasicDBObject> rightOrList = (List<BasicDBObject>) rightOr.get(MONGO_DB_OR);
        List<BasicDBObject> resultOrList = new LinkedList<BasicDBObject>();
        
        for (BasicDBObject leftAnd : leftOrList) {
            for (BasicDBObject rightAnd : rightOrList) {
                // Clones keep a term from being mutated when it is combined with several partners
                // in the cross product. Nested condition documents and lists are copied too; only
                // the CONTAINS injection list stays shared.
                resultOrList.add(mergeAnds((BasicDBObject) deepClone(leftAnd), (BasicDBObject) deepClone(rightAnd)));
            }
        }
        
        return new BasicDBObject(MONGO_DB_OR, resultOrList);
    }

    /**
     * Rebuilds documents key by key and copies lists one level deep, so the merge steps can mutate
     * and append to the copies. Elements inside lists are reused as they are.
     */
    private Object deepClone(Object value) {
        if (value instanceof BasicDBObject) {
            BasicDBObject result = new BasicDBObject();
            for (String key : ((BasicDBObject) value).keySet()) {
                result.put(key, deepClone(((BasicDBObject) value).get(key)));
            }
            return result;
        }
        if (value instanceof List<?> && value != containsInjectionList) {
            return new LinkedList<Object>((List<?>) value);
        }
        return value;
    }

    /**
     * Disjoint keys are a plain union into the left copy. Overlapping keys need a per-key merge of
     * their conditions.
     */
    private BasicDBObject mergeAnds(BasicDBObject leftAnd, BasicDBObject rightAnd) {
        BasicDBObject result;
        if (Collections.disjoint(leftAnd.keySet(), rightAnd.keySet())) {
            result = leftAnd;
            result.putAll((Map<String, Object>) rightAnd);
        }
        else {
            result = mergeAndsPerKey(leftAnd, rightAnd);
        }
        
        return result;
    }
    
    /**
     * Keeps the left key order and merges the conditions of each shared key. The shared key is
     * then removed from the right copy, so the final putAll adds only keys found on the right
     * alone.
     */
    private BasicDBObject mergeAndsPerKey(BasicDBObject leftAnd, BasicDBObject rightAnd) {
        BasicDBObject result = new BasicDBObject();
        for (String key : leftAnd.keySet()) {
            if (rightAnd.containsField(key)) {
                result.put(key, mergeConditionals(leftAnd.get(key), rightAnd.get(key)));
                // Without this removal, putAll would overwrite the merged condition with the right
                // side's original one.
                rightAnd.removeField(key);
            }
            else {
                result.put(key, leftAnd.get(key));
            }
        }
        
        result.putAll((Map<String, Object>) rightAnd);
        
        return result;
    }

    /**
     * Normalises both conditions into operator documents and combines them into one. Throws
     * NonCollapsibleInException when an operator on both sides has no merge rule.
     */
    private BasicDBObject mergeConditionals(Object leftObject, Object rightObject) {
        BasicDBObject leftDbObject = convertToAllIfEqualsAndElseToNotIn(leftObject);
        BasicDBObject rightDbObject = convertToAllIfEqualsAndElseToNotIn(rightObject);
        BasicDBObject result = collapseConditionals(leftDbObject, rightDbObject);

        return result;
    }

    /**
     * A plain value v becomes {$all: [v]}, and a document led by $ne becomes {$nin: [v]}, so
     * repeated equalities and inequalities on one key merge by list concatenation. Example: k=1
     * AND k<>2 gives {$all: [1], $nin: [2]}.
     */
    private static BasicDBObject convertToAllIfEqualsAndElseToNotIn(Object object) {
        BasicDBObject result = convertToConditionalIfEquals("$all", object); 
        // Only the first key is examined. Documents such as {$gt: 5} or {$in: [...]} pass through
        // unchanged.
        if (getKey(result).equals("$ne")) {
            result = new BasicDBObject("$nin", new LinkedList<Object>(Arrays.asList(getValue(result))));
        }

        return result;
    }

    /**
     * A non-document value is wrapped as {conditional: [value]} in a new list. A document is
     * returned as the same object, so later changes to it also change the term copy it came from.
     */
    private static BasicDBObject convertToConditionalIfEquals(String conditional, Object object) {
        BasicDBObject result;
        if (!(object instanceof BasicDBObject)) {
            result = new BasicDBObject(conditional, new LinkedList<Object>(Arrays.asList(object)));
        }
        else {
            result = (BasicDBObject) object;
        }

        return result;
    }
    
    /**
     * Returns the first key that the key set yields, or null for an empty document. Callers use it
     * on single-key documents, where that is the only key.
     */
    @SuppressWarnings("rawtypes")
    private static String getKey(BasicDBObject dbObject) {
        for (Iterator iterator = dbObject.keySet().iterator(); iterator.hasNext();) {
            String key = (String) iterator.next();
            return key;
        }
        
        return null;
    }

    /**
     * Order matters. List operators are merged and duplicate bounds and $exists are removed from
     * the right first. The overlap check therefore fires only for operators without a merge rule,
     * such as $in or $not.
     */
    private BasicDBObject collapseConditionals(BasicDBObject leftDbObject, BasicDBObject rightDbObject) {
        collapseConditionalsFromRightToLeft(leftDbObject, rightDbObject);
        eliminateRedundantComparisons(leftDbObject, rightDbObject);
        eliminateRedundantExists(leftDbObject, rightDbObject);
        checkForNonCollapsibleConditionals(leftDbObject, rightDbObject);
        // The key sets are disjoint by now, so putAll only adds the remaining right operators.
        leftDbObject.putAll((Map<String, Object>) rightDbObject);
        
        return leftDbObject;
    }

    private static void collapseConditionalsFromRightToLeft(BasicDBObject leftDbObject, BasicDBObject rightDbObject) {
        collapseConditionalFromRightToLeft("$all", leftDbObject, rightDbObject);
        collapseConditionalFromRightToLeft("$nin", leftDbObject, rightDbObject);
    }
    
    /**
     * Appends the right list to the left list and drops the operator from the right. Example:
     * {$all: [1]} with {$all: [2]} leaves {$all: [1, 2]} on the left.
     */
    private static void collapseConditionalFromRightToLeft(String conditional, BasicDBObject leftDbObject, BasicDBObject rightDbObject) {
        if (leftDbObject.containsField(conditional) && rightDbObject.containsField(conditional)) { 
            @SuppressWarnings("unchecked")
            List<Object> leftAllValues = (List<Object>) leftDbObject.get(conditional);
            @SuppressWarnings("unchecked")
            List<Object> rightAllValues = (List<Object>) rightDbObject.get(conditional);
            // Mutates the left list, which belongs to this term's own copy made by deepClone.
            leftAllValues.addAll(rightAllValues);
            rightDbObject.removeField(conditional);
        }
    }
    
    /**
     * For each bound present on both sides, only the tighter bound survives.
     */
    private static void eliminateRedundantComparisons(BasicDBObject leftDbObject, BasicDBObject rightDbObject) {
        eliminateRedundantComparison("$gt", leftDbObject, rightDbObject);
        eliminateRedundantComparison("$gte", leftDbObject, rightDbObject);
        eliminateRedundantComparison("$lt", leftDbObject, rightDbObject);
        eliminateRedundantComparison("$lte", leftDbObject, rightDbObject);
    }

    /**
     * Keeps the left bound when it is at least as tight and otherwise drops it, leaving the right
     * one. Example: k>5 AND k>3 compares 5 with 3, keeps $gt 5 and removes the right $gt 3.
     */
    private static void eliminateRedundantComparison(String conditional, BasicDBObject leftDbObject, BasicDBObject rightDbObject) {
        if (leftDbObject.containsField(conditional) && rightDbObject.containsField(conditional)) {
            if (leftConditionalRight(leftDbObject.get(conditional), conditional, rightDbObject.get(conditional))) {
                rightDbObject.removeField(conditional);
            }
            else {
                leftDbObject.removeField(conditional);
            }
        }
    }
    
    /**
     * Tells whether the left value is the tighter bound: the larger one for $gt and $gte, the
     * smaller for $lt, and for anything else (only $lte reaches the end) the smaller or equal.
     * Values compare through their own compareTo, so both must share one comparable type. Decimals
     * compare as the strings from PropertyDecimalMongo.getOrderableString.
     */
    @SuppressWarnings("unchecked")
    private static <N> boolean leftConditionalRight(Object leftValue, String conditional, Object rightValue) {
        int comparedTo = ((Comparable<N>) leftValue).compareTo((N) rightValue);

        if (conditional.equals("$gt")) {
            if (comparedTo > 0) {
                return true;
            }
            else {
                return false;
            }
        }
        
        if (conditional.equals("$gte")) {
            if (comparedTo >= 0) {
                return true;
            }
            else {
                return false;
            }
        }
        
        if (conditional.equals("$lt")) {
            if (comparedTo < 0) {
                return true;
            }
            else {
                return false;
            }
        }
        
        if (comparedTo <= 0) {
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * Equal $exists flags keep one copy. Opposite flags, as from IS NULL AND IS NOT NULL on one
     * property, cannot both hold, so a contradictory pair of bounds takes their place.
     */
    private static void eliminateRedundantExists(BasicDBObject leftDbObject, BasicDBObject rightDbObject) {
        if (leftDbObject.containsField("$exists") && rightDbObject.containsField("$exists")) {
            if (leftDbObject.get("$exists").equals(rightDbObject.get("$exists"))) {
                rightDbObject.removeField("$exists");
            }
            else {
                fabricateFalseCondition(leftDbObject, rightDbObject);
            }
        }
    }

    /**
     * Replaces $exists with $lt 0 plus $gt 0 on the left, a pair no single number meets. Any $lt
     * or $gt already on the left is overwritten, and those on the right are removed so that the
     * overlap check passes.
     */
    private static void fabricateFalseCondition(BasicDBObject leftDbObject, BasicDBObject rightDbObject) {
        leftDbObject.removeField("$exists");
        leftDbObject.put("$lt", 0);
        leftDbObject.put("$gt", 0);

        rightDbObject.removeField("$exists");
        rightDbObject.removeField("$lt");
        rightDbObject.removeField("$gt");
    }
    
    /**
     * Any operator still present on both sides has no merge rule. Throwing here makes
     * walkPredicate retry with the IN lists expanded.
     */
    private void checkForNonCollapsibleConditionals(BasicDBObject leftDbObject, BasicDBObject rightDbObject) {
        if (!Collections.disjoint(leftDbObject.keySet(), rightDbObject.keySet())) {
            throw new NonCollapsibleInException();
        }
    }    
    
    /**
     * Unwraps a one-term $or into that term. Expects an $or key: a missing key or an empty list
     * would throw here.
     */
    @SuppressWarnings("unchecked")
    private static BasicDBObject stripOrIfMonadic(BasicDBObject or) {
        List<BasicDBObject> orList = (List<BasicDBObject>) or.get(MONGO_DB_OR);
        BasicDBObject result;
        if (orList.size() > 1) {
            result = or;
        }
        else {
            result = orList.get(0);
        }
        
        return result;
    }

    
    /**
     * Inside a NOT, OR is built as an AND of the negated operands.
     */
    public BasicDBObject walkOr(Tree leftNode, Tree rightNode) {
        BasicDBObject result;
        if (outsideNot()) {
            result = translateAsOr(leftNode, rightNode);
        } 
        else {
            result = translateAsAnd(leftNode, rightNode);
        }
        
        return result;
    }

    /**
     * Unlike AND, OR needs no cross product. The two $or lists are concatenated after same-key IN
     * and equality terms are folded together.
     */
    private BasicDBObject translateAsOr(Tree leftNode, Tree rightNode) {
        BasicDBObject leftSide = convertToOrIfAndEqualsOrRegex(translateAsPredicate(leftNode));
        BasicDBObject rightSide = convertToOrIfAndEqualsOrRegex(translateAsPredicate(rightNode));
        BasicDBObject result = mergeOr(leftSide, rightSide);

        return result;
    }

    /**
     * Mutates the left $or list in place. Right terms folded into left $in lists are removed from
     * the right list, the rest are appended, and a single surviving term is unwrapped. Example:
     * a=1 OR a=2 gives {a: {$in: [1, 2]}}.
     */
    @SuppressWarnings("unchecked")
    private BasicDBObject mergeOr(BasicDBObject leftOr, BasicDBObject rightOr) {
        List<BasicDBObject> leftOrList = (List<BasicDBObject>) leftOr.get(MONGO_DB_OR);
        List<BasicDBObject> rightOrList = (List<BasicDBObject>) rightOr.get(MONGO_DB_OR);
        collapseInFromRightToLeftPerKey(leftOrList, rightOrList);
        leftOrList.addAll(rightOrList);

        return stripOrIfMonadic(leftOr);
    }

    /**
     * Skipped once propertiesNeedCollapsibleIns is set, because folding would rebuild the $in
     * documents that the retry expanded. Only single-key terms holding a plain value or an $in
     * document take part, on both sides.
     */
    private void collapseInFromRightToLeftPerKey(List<BasicDBObject> leftOrList,
                    List<BasicDBObject> rightOrList) {
        if (!propertiesNeedCollapsibleIns) {
            for (BasicDBObject leftDbObject : leftOrList) {
                if (isInOrEquals(leftDbObject)) {
                    for (ListIterator<BasicDBObject> rightOrListIterator = rightOrList.listIterator(); rightOrListIterator.hasNext();) {
                        BasicDBObject rightDbObject = rightOrListIterator.next();
                        // The left term's only key must be present in a right term that also has a
                        // single key, so a match means the two terms share that key.
                        if (rightDbObject.containsField(getKey(leftDbObject)) && isInOrEquals(rightDbObject)) {
                            copyInFromRightToLeft(leftDbObject, rightDbObject);
                            // Removal goes through the iterator, so the right list can shrink
                            // while it is being walked.
                            rightOrListIterator.remove();
                        }
                    }
                }
            }
        }
    }

    /**
     * True for a one-key term whose value is an $in document, or any value that is neither a list
     * nor a document. A regex Pattern from LIKE therefore also counts, while $ne, $gt and similar
     * conditions do not.
     */
    private static boolean isInOrEquals(BasicDBObject dbObject) {
        boolean result = false;
        if (dbObject.keySet().size() == 1) {
            Object value = getValue(dbObject);
            if (value instanceof BasicDBObject) {
                result = ((BasicDBObject) value).containsField("$in");
            }
            else {
                result = !(value instanceof List<?>);
            }
        }
        
        return result;
    }

    private static Object getValue(BasicDBObject dbObject) {
        return dbObject.get(getKey(dbObject));
    }

    /**
     * Replaces the value stored under the document's first key.
     */
    private static void setValue(BasicDBObject dbObject, Object value) {
        dbObject.put(getKey(dbObject), value);
    }

    /**
     * Turns the left value into an $in document if it is a plain value, then appends the right
     * values to its list. The caller discards the right term.
     */
    private static void copyInFromRightToLeft(BasicDBObject leftDbObject,
                    BasicDBObject rightDbObject) {
        BasicDBObject leftIn = convertToConditionalIfEquals("$in", getValue(leftDbObject));
        BasicDBObject rightIn = convertToConditionalIfEquals("$in", getValue(rightDbObject));
        @SuppressWarnings("unchecked")
        List<Object> values = ((List<Object>) getValue(leftIn));
        @SuppressWarnings("unchecked")
        List<Object> rightValues = ((List<Object>) getValue(rightIn));
        values.addAll(rightValues);
        setValue(leftDbObject, leftIn);
    }

    
    /**
     * Equality on a multi-valued property is rejected; = ANY handles those properties.
     */
    public BasicDBObject walkEquals(Tree leftNode, Tree rightNode) {
        checkEqualsProperty(leftNode);
        return translateAsEquals(leftNode, rightNode);
    }

    private void checkEqualsProperty(Tree propertyName) {
        checkForProperty(propertyName);
        checkForProhibitedPropertyCardinality(propertyName, SQL_EQUALS, Cardinality.MULTI);
    }

    /**
     * An unknown name, including an alias that resolves to nothing, throws QuerySemanticsException
     * quoting the name as written.
     */
    private void checkForProperty(Tree propertyName) {
        if (getPropertyId(propertyName) == null) {
            throw new QuerySemanticsException("'" + walkExpr(propertyName) + "'" + " is an unknown property for the specified object type(s)");
        }
    }

    private void checkForProhibitedPropertyCardinality(Tree propertyName, String operator, Cardinality cardinality) {
        if (getCardinality(getPropertyId(propertyName)) == cardinality) {
            throw new QuerySemanticsException("'" + operator + "'" + " operators are not allowed for " + cardinality.toString() + " properties such as '" + walkExpr(propertyName) + "'");
        }
    }

    private Cardinality getCardinality(String propertyId) {
        return environment.getPropertyDefinition(propertyId).getCardinality();
    }

    /**
     * Outside a NOT this yields {key: value}. Inside a NOT it delegates to translateAsNotEquals
     * with the NOT state briefly cleared, giving {key: {$ne: value}}.
     */
    private BasicDBObject translateAsEquals(Tree leftNode, Tree rightNode) {
        BasicDBObject result;
        if (outsideNot()) {
            String propertyId = getPropertyId(leftNode);
            // The key is whatever Const.getPropSearchString returns for the property id, the same
            // call every leaf translator uses.
            result = new BasicDBObject(Const.getPropSearchString(propertyId), getTypeCheckedValue(propertyId, walkExpr(rightNode)));
        }
        else {
            exitNot();
            result = translateAsNotEquals(leftNode, rightNode);
            enterNot();
        }
        return result;
    }

    /**
     * Resolves the column text through the select aliases and then to a property id. Null means
     * the property is unknown.
     */
    private String getPropertyId(Tree node) {
        String queryName = getQueryName((String) walkExpr(node));
        String result = environment.getPropertyIdForQueryName(queryName);
        
        return result;
    }

    private String getQueryName(String actualQueryName) {
        if (!selectAliases.containsKey(actualQueryName)) {
            return actualQueryName;
        }
        else {
            return selectAliases.get(actualQueryName);
        }
    }

    /**
     * Converts a literal into the stored form. String-like types lose their quotes and escapes,
     * DECIMAL becomes an orderable string and INTEGER a Long, while BOOLEAN and DATETIME must
     * already be the Boolean or Long that walkExpr produced. Example: INTEGER against 'abc' fails
     * in new Long, and BOOLEAN against 1 fails the cast of the text "1". Both surface as
     * QuerySemanticsException.
     */
    private Object getTypeCheckedValue(String propertyId, Object value) {
        PropertyType propType = getPropertyType(propertyId);
        Object result;
        try {
            if (propType.equals(PropertyType.STRING) || propType.equals(PropertyType.ID)
                            || propType.equals(PropertyType.URI) || propType.equals(PropertyType.HTML)) {
                result = unpackSqlString((String) value);
            }
            else if (propType.equals(PropertyType.DECIMAL)) {
                result = PropertyDecimalMongo.getOrderableString(new BigDecimal((String) value));
            }
            else if (propType.equals(PropertyType.INTEGER)) { 
                result = new Long((String) value);
            }
            else if (propType.equals(PropertyType.BOOLEAN)) {
                result = (Boolean) value;
            }
            else if (propType.equals(PropertyType.DATETIME)) {
                result = (Long) value;
            }
            else {
                throw new QueryNotSupportedException("<UNKNOWN> property types are not allowed in queries");
            }
        }
        catch (ClassCastException e) {
            throw new QuerySemanticsException(e.getMessage(), e);
        }
        catch (NumberFormatException e) {
            throw new QuerySemanticsException(e.getMessage(), e);
        }
        
        return result;
    }
    
    /**
     * Example: the literal 'it\'s' arrives with its quotes as written. Stripping gives it\'s, and
     * escape substitution gives it's.
     */
    private static String unpackSqlString(String internalString) {
        internalString = stripQuotes(internalString);
        internalString = substituteEscapes(internalString);

        return internalString;
    }

    /**
     * Drops the first and last characters without checking that they are quotes. A text shorter
     * than two characters makes substring throw.
     */
    private static String stripQuotes(String internalString) {
        if (internalString != null) {
            internalString = internalString.substring(1, internalString.length() - 1);
        }
        
        return internalString;
    }

    /**
     * Turns backslash-quote into a quote and then a doubled backslash into one backslash.
     * Backslash-percent and backslash-underscore stay, so LIKE can still tell escaped wildcards
     * apart.
     */
    private static String substituteEscapes(String internalString) {
        if (internalString != null) {
            internalString = internalString.replace(SQL_ESCAPE + SQL_QUOTE, SQL_QUOTE);
            internalString = internalString.replace(SQL_ESCAPE + SQL_ESCAPE, SQL_ESCAPE);
        }

        return internalString;
    }

    private PropertyType getPropertyType(String propertyId) {
        return environment.getPropertyDefinition(propertyId).getPropertyType();
    }

    
    /**
     * Not-equals is rejected for BOOLEAN and for multi-valued properties.
     */
    public BasicDBObject walkNotEquals(Tree leftNode, Tree rightNode) {
        checkNotEqualsProperty(leftNode);
        return translateAsNotEquals(leftNode, rightNode);
    }

    private void checkNotEqualsProperty(Tree propertyName) {
        checkForProperty(propertyName);
        checkForProhibitedPropertyType(propertyName, SQL_NOT_EQUALS, PropertyType.BOOLEAN);
        checkForProhibitedPropertyCardinality(propertyName, SQL_NOT_EQUALS, Cardinality.MULTI);
    }

    private void checkForProhibitedPropertyType(Tree propertyName, String operator, PropertyType prohibitedType) {
        if (getPropertyType(getPropertyId(propertyName)) == prohibitedType) {
            throw new QuerySemanticsException("'" + operator + "'" + " operators are not allowed for " + prohibitedType.toString() + " properties such as '" + walkExpr(propertyName) + "'");
        }
    }

    /**
     * Inside a NOT this becomes plain equality.
     */
    private BasicDBObject translateAsNotEquals(Tree leftNode, Tree rightNode) {
        BasicDBObject result;
        if (outsideNot()) {
            String propertyId = getPropertyId(leftNode);
            result = new BasicDBObject(Const.getPropSearchString(propertyId), new BasicDBObject("$ne", getTypeCheckedValue(propertyId, walkExpr(rightNode))));
        }
        else {
            exitNot();
            result = translateAsEquals(leftNode, rightNode);
            enterNot();
        }
        return result;
    }


    public BasicDBObject walkGreaterThan(Tree leftNode, Tree rightNode) {
        checkGreaterThanProperty(leftNode);
        return translateAsGreaterThan(leftNode, rightNode);
    }

    /**
     * Only DECIMAL, INTEGER and DATETIME properties get through. String-like types, BOOLEAN and
     * multi-valued properties are rejected. The other three comparison checks apply the same
     * rules.
     */
    private void checkGreaterThanProperty(Tree propertyName) {
        checkForProperty(propertyName);
        checkForProhibitedPropertyType(propertyName, SQL_GREATER_THAN, PropertyType.STRING);
        checkForProhibitedPropertyType(propertyName, SQL_GREATER_THAN, PropertyType.ID);
        checkForProhibitedPropertyType(propertyName, SQL_GREATER_THAN, PropertyType.URI);
        checkForProhibitedPropertyType(propertyName, SQL_GREATER_THAN, PropertyType.HTML);
        checkForProhibitedPropertyType(propertyName, SQL_GREATER_THAN, PropertyType.BOOLEAN);
        checkForProhibitedPropertyCardinality(propertyName, SQL_GREATER_THAN, Cardinality.MULTI);
    }

    /**
     * Inside a NOT, > becomes <=. The other comparisons swap in the same way: >= with <, < with
     * >=, and <= with >.
     */
    private BasicDBObject translateAsGreaterThan(Tree leftNode, Tree rightNode) {
        BasicDBObject result;
        if (outsideNot()) {
            String propertyId = getPropertyId(leftNode);
            result = new BasicDBObject(Const.getPropSearchString(propertyId), new BasicDBObject("$gt", getTypeCheckedValue(propertyId, walkExpr(rightNode))));
        }
        else {
            exitNot();
            result = translateAsLessOrEquals(leftNode, rightNode);
            enterNot();
        }
        return result;
    }


    public BasicDBObject walkGreaterOrEquals(Tree leftNode, Tree rightNode) {
        checkGreaterOrEqualsProperty(leftNode);
        return translateAsGreaterOrEquals(leftNode, rightNode);
    }

    private void checkGreaterOrEqualsProperty(Tree propertyName) {
        checkForProperty(propertyName);
        checkForProhibitedPropertyType(propertyName, SQL_GREATER_OR_EQUALS, PropertyType.STRING);
        checkForProhibitedPropertyType(propertyName, SQL_GREATER_OR_EQUALS, PropertyType.ID);
        checkForProhibitedPropertyType(propertyName, SQL_GREATER_OR_EQUALS, PropertyType.URI);
        checkForProhibitedPropertyType(propertyName, SQL_GREATER_OR_EQUALS, PropertyType.HTML);
        checkForProhibitedPropertyType(propertyName, SQL_GREATER_OR_EQUALS, PropertyType.BOOLEAN);
        checkForProhibitedPropertyCardinality(propertyName, SQL_GREATER_OR_EQUALS, Cardinality.MULTI);
    }

    private BasicDBObject translateAsGreaterOrEquals(Tree leftNode, Tree rightNode) {
        BasicDBObject result;
        if (outsideNot()) {
            String propertyId = getPropertyId(leftNode);
            result = new BasicDBObject(Const.getPropSearchString(propertyId), new BasicDBObject("$gte", getTypeCheckedValue(propertyId, walkExpr(rightNode))));
        }
        else {
            exitNot();
            result = translateAsLessThan(leftNode, rightNode);
            enterNot();
        }
        return result;
    }


    public BasicDBObject walkLessThan(Tree leftNode, Tree rightNode) {
        checkLessThanProperty(leftNode);
        return translateAsLessThan(leftNode, rightNode);
    }

    private void checkLessThanProperty(Tree propertyName) {
        checkForProperty(propertyName);
        checkForProhibitedPropertyType(propertyName, SQL_LESS_THAN, PropertyType.STRING);
        checkForProhibitedPropertyType(propertyName, SQL_LESS_THAN, PropertyType.ID);
        checkForProhibitedPropertyType(propertyName, SQL_LESS_THAN, PropertyType.URI);
        checkForProhibitedPropertyType(propertyName, SQL_LESS_THAN, PropertyType.HTML);
        checkForProhibitedPropertyType(propertyName, SQL_LESS_THAN, PropertyType.BOOLEAN);
        checkForProhibitedPropertyCardinality(propertyName, SQL_LESS_THAN, Cardinality.MULTI);
    }

    private BasicDBObject translateAsLessThan(Tree leftNode, Tree rightNode) {
        BasicDBObject result;
        if (outsideNot()) {
            String propertyId = getPropertyId(leftNode);
            result = new BasicDBObject(Const.getPropSearchString(propertyId), new BasicDBObject("$lt", getTypeCheckedValue(propertyId, walkExpr(rightNode))));
        }
        else {
            exitNot();
            result = translateAsGreaterOrEquals(leftNode, rightNode);
            enterNot();
        }
        return result;
    }


    public BasicDBObject walkLessOrEquals(Tree leftNode, Tree rightNode) {
        checkLessOrEqualsProperty(leftNode);
        return translateAsLessOrEquals(leftNode, rightNode);
    }

    private void checkLessOrEqualsProperty(Tree propertyName) {
        checkForProperty(propertyName);
        checkForProhibitedPropertyType(propertyName, SQL_LESS_OR_EQUALS, PropertyType.STRING);
        checkForProhibitedPropertyType(propertyName, SQL_LESS_OR_EQUALS, PropertyType.ID);
        checkForProhibitedPropertyType(propertyName, SQL_LESS_OR_EQUALS, PropertyType.URI);
        checkForProhibitedPropertyType(propertyName, SQL_LESS_OR_EQUALS, PropertyType.HTML);
        checkForProhibitedPropertyType(propertyName, SQL_LESS_OR_EQUALS, PropertyType.BOOLEAN);
        checkForProhibitedPropertyCardinality(propertyName, SQL_LESS_OR_EQUALS, Cardinality.MULTI);
    }

    private BasicDBObject translateAsLessOrEquals(Tree leftNode, Tree rightNode) {
        BasicDBObject result;
        if (outsideNot()) {
            String propertyId = getPropertyId(leftNode);
            result = new BasicDBObject(Const.getPropSearchString(propertyId), new BasicDBObject("$lte", getTypeCheckedValue(propertyId, walkExpr(rightNode))));
        }
        else {
            exitNot();
            result = translateAsGreaterThan(leftNode, rightNode);
            enterNot();
        }
        return result;
    }


    public BasicDBObject walkIn(Tree colNode, Tree listNode) {
        checkInProperty(colNode);
        return translateAsIn(colNode, listNode);
    }

    private void checkInProperty(Tree propertyName) {
        checkForProperty(propertyName);
        checkForProhibitedPropertyType(propertyName, SQL_IN, PropertyType.BOOLEAN);
        checkForProhibitedPropertyCardinality(propertyName, SQL_IN, Cardinality.MULTI);
    }

    /**
     * Outside a NOT this yields {key: {$in: values}}, or an $or of equalities once
     * propertiesNeedCollapsibleIns is set. Inside a NOT it becomes NOT IN.
     */
    private BasicDBObject translateAsIn(Tree colNode, Tree listNode) {
        BasicDBObject result;
        if (outsideNot()) {
            String propertyId = getPropertyId(colNode);
            result = translateAsCollapsibleIn(Const.getPropSearchString(propertyId), getTypeCheckedValues(propertyId, (List<?>) walkExpr(listNode)));
        }
        else {
            exitNot();
            result = translateAsNotIn(colNode, listNode);
            enterNot();
        }
        return result;
    }

    /**
     * Example with the flag set: values [1, 2] give {$or: [{key: 1}, {key: 2}]}, which
     * translateAsAnd can cross with other terms. Without the flag they give {key: {$in: [1, 2]}}.
     */
    private <T> BasicDBObject translateAsCollapsibleIn(String key, List<T> values) {
        BasicDBObject result;
        if (propertiesNeedCollapsibleIns) {
            List<BasicDBObject> orList = new LinkedList<BasicDBObject>();
            for (T value : values) {
                orList.add(new BasicDBObject(key, value));
            }
            result = new BasicDBObject(MONGO_DB_OR, orList);
            return result;
        }
        
        result = new BasicDBObject(key, new BasicDBObject("$in", values));
        
        return result;
    }

    /**
     * Each element goes through getTypeCheckedValue, so one bad element fails the whole list.
     */
    private List<Object> getTypeCheckedValues(String propertyId, List<?> values) {
        List<Object> result = new LinkedList<Object>();
        for (Object value : values)
            result.add(getTypeCheckedValue(propertyId, value));

        return result;
    }

    
    public BasicDBObject walkNotIn(Tree colNode, Tree listNode) {
        checkNotInProperty(colNode);
        return translateAsNotIn(colNode, listNode);
    }

    private void checkNotInProperty(Tree propertyName) {
        checkForProperty(propertyName);
        checkForProhibitedPropertyType(propertyName, SQL_NOT_IN, PropertyType.BOOLEAN);
        checkForProhibitedPropertyCardinality(propertyName, SQL_NOT_IN, Cardinality.MULTI);
    }

    /**
     * $nin is not affected by propertiesNeedCollapsibleIns. Inside a NOT this becomes IN.
     */
    private BasicDBObject translateAsNotIn(Tree colNode, Tree listNode) {
        BasicDBObject result;
        if (outsideNot()) {
            String propertyId = getPropertyId(colNode);
            result = new BasicDBObject(Const.getPropSearchString(propertyId), 
                            new BasicDBObject("$nin", getTypeCheckedValues(propertyId, (List<?>) walkExpr(listNode))));
        }
        else {
            exitNot();
            result = translateAsIn(colNode, listNode);
            enterNot();
        }
        return result;
    }

    
    /**
     * ANY IN shares IN's translation but requires a multi-valued property. MongoDB's $in also
     * matches an array field when any element is in the list.
     */
    public BasicDBObject walkInAny(Tree colNode, Tree listNode) {
        checkInAnyProperty(colNode);
        return translateAsIn(colNode, listNode);
    }

    private void checkInAnyProperty(Tree propertyName) {
        checkForProperty(propertyName);
        checkForProhibitedPropertyCardinality(propertyName, SQL_IN_ANY, Cardinality.SINGLE);
    }

    
    /**
     * ANY NOT IN shares the NOT IN translation and likewise requires a multi-valued property.
     */
    public BasicDBObject walkNotInAny(Tree colNode, Tree listNode) {
        checkNotInAnyProperty(colNode);
        return translateAsNotIn(colNode, listNode);
    }

    private void checkNotInAnyProperty(Tree propertyName) {
        checkForProperty(propertyName);
        checkForProhibitedPropertyCardinality(propertyName, SQL_NOT_IN_ANY, Cardinality.SINGLE);
    }

    
    /**
     * In literal = ANY column the literal comes first, so the arguments are swapped before
     * equality is built. Only multi-valued properties pass the check.
     */
    public BasicDBObject walkEqAny(Tree literalNode, Tree colNode) {
        checkEqAnyProperty(colNode);
        return translateAsEquals(colNode, literalNode);
    }

    private void checkEqAnyProperty(Tree propertyName) {
        checkForProperty(propertyName);
        checkForProhibitedPropertyCardinality(propertyName, SQL_EQUALS_ANY, Cardinality.SINGLE);
    }


    public BasicDBObject walkIsNull(Tree colNode) {
        checkIsNullProperty(colNode);
        return translateAsIsNull(colNode);
    }

    private void checkIsNullProperty(Tree propertyName) {
        checkForProperty(propertyName);
    }

    private BasicDBObject translateAsIsNull(Tree colNode) {
        return translateAsIsNull(getPropertyId(colNode));
    }

    /**
     * IS NULL is translated as an absent field ($exists false). Inside a NOT it becomes the
     * $exists true form, and the reverse holds for IS NOT NULL.
     */
    private BasicDBObject translateAsIsNull(String propertyId) {
        BasicDBObject result;
        if (outsideNot()) {
            result = new BasicDBObject(Const.getPropSearchString(propertyId), new BasicDBObject("$exists", false));
        }
        else {
            exitNot();
            result = translateAsIsNotNull(propertyId);
            enterNot();
        }

        return result;
    }


    public BasicDBObject walkIsNotNull(Tree colNode) {
        checkIsNotNullProperty(colNode);
        return translateAsIsNotNull(colNode);
    }
    
    private void checkIsNotNullProperty(Tree propertyName) {
        checkForProperty(propertyName);
    }

    private BasicDBObject translateAsIsNotNull(Tree colNode) {
        return translateAsIsNotNull(getPropertyId(colNode));
    }
    
    private BasicDBObject translateAsIsNotNull(String propertyId) {
        BasicDBObject result;
        if (outsideNot()) {
            result = new BasicDBObject(Const.getPropSearchString(propertyId), new BasicDBObject("$exists", true));
        }
        else {
            exitNot();
            result = translateAsIsNull(propertyId);
            enterNot();
        }

        return result;
    }


    public BasicDBObject walkLike(Tree colNode, Tree stringNode) {
        checkLikePropertyType(colNode);
        return translateAsLike(colNode, stringNode);
    }

    /**
     * LIKE is allowed only for STRING, URI and HTML properties. ID, numeric, boolean and datetime
     * types and multi-valued properties are rejected.
     */
    private void checkLikePropertyType(Tree propertyName) {
        checkForProperty(propertyName);
        checkForProhibitedPropertyType(propertyName, SQL_LIKE, PropertyType.ID);
        checkForProhibitedPropertyType(propertyName, SQL_LIKE, PropertyType.DECIMAL);
        checkForProhibitedPropertyType(propertyName, SQL_LIKE, PropertyType.INTEGER);
        checkForProhibitedPropertyType(propertyName, SQL_LIKE, PropertyType.BOOLEAN);
        checkForProhibitedPropertyType(propertyName, SQL_LIKE, PropertyType.DATETIME);
        checkForProhibitedPropertyCardinality(propertyName, SQL_LIKE, Cardinality.MULTI);
    }
    
    /**
     * A pattern containing any % or _, escaped or not, becomes a regex value. A pattern without
     * wildcards falls back to equality, which reads and unquotes the same literal again.
     */
    private BasicDBObject translateAsLike(Tree colNode, Tree stringNode) {
        BasicDBObject result;
        if (outsideNot()) {
            String propertyId = getPropertyId(colNode);
            // The pattern is unquoted by now, but the backslashes before wildcards are still in
            // place.
            String pattern = (String) getTypeCheckedValue(propertyId, walkExpr(stringNode));
            if (containsWildcards(pattern)) {
                result = new BasicDBObject(Const.getPropSearchString(propertyId), translateToRegEx(pattern));
            }
            else {
                result = translateAsEquals(colNode, stringNode);
            }
        }
        else {
            exitNot();
            result = translateAsNotLike(colNode, stringNode);
            enterNot();
        }
        return result;
    }

    /**
     * Escaped wildcards also count: a pattern like 50\% takes the regex route, where the escape
     * turns into a literal percent sign.
     */
    private static boolean containsWildcards(String pattern) {
        if (pattern.contains(SQL_MULTI_WILDCARD) || pattern.contains(SQL_SINGLE_WILDCARD)) {
            return true;
        }
        else {
            return false;
        }
    }

    
    /**
     * Translates an SQL LIKE pattern into a regular expression anchored at the start and, unless the pattern ends
     * with an unescaped multi-character wildcard, at the end of the input.
     */
    private static Pattern translateToRegEx(String pattern) {
        // Pattern.quote wraps the whole text in literal quoting. The later steps cut this quoting
        // open where the wildcards occur.
        String intermediateRegEx = Pattern.quote(pattern);
        intermediateRegEx = boundHead(intermediateRegEx);
        intermediateRegEx = boundTail(intermediateRegEx);
        // Example: ab%c_ is quoted, anchored at the start, and anchored at the end because it ends
        // in _. The wildcards then become \A\Qab\E.*\Qc\E.\Q\E\Z, matching ab, any text, c and
        // exactly one more character.
        intermediateRegEx = substituteUnescapedWildcards(intermediateRegEx);
        intermediateRegEx = substituteEscapedWildcards(intermediateRegEx);
        Pattern result = Pattern.compile(intermediateRegEx);
        
        return result;
    }

    private static String boundHead(String intermediateRegEx) {
        return REGEX_BEGINNING_OF_INPUT + intermediateRegEx;
    }
    
    /**
     * Looks at the last character of the LIKE text, just before the closing end-quote. An
     * unescaped trailing % is dropped and no end anchor is added, so the regex matches any text
     * with that prefix; otherwise \Z anchors the end. Examples: ab% gives \A\Qab\E, and a lone %
     * gives \A\Q\E, which matches any text.
     */
    private static String boundTail(String intermediateRegEx) {
        // The end-quote is two characters long, so this is the index of the last quoted character.
        int actualLastIndex = intermediateRegEx.length() - REGEX_ENDQUOTE.length() - 1;
        if ((intermediateRegEx.charAt(actualLastIndex) == SQL_MULTI_WILDCARD.charAt(0))
                        && (intermediateRegEx.charAt(actualLastIndex - 1) != REGEX_ESCAPE.charAt(0))) {
            intermediateRegEx = intermediateRegEx.substring(0, actualLastIndex) + REGEX_ENDQUOTE;
        }
        else {
            intermediateRegEx = intermediateRegEx + REGEX_END_OF_INPUT;
        }

        return intermediateRegEx;
    }

    /**
     * replaceAll applies the lookbehind, so wildcards preceded by a backslash are skipped.
     */
    private static String substituteUnescapedWildcards(String intermediateRegEx) {
        intermediateRegEx = intermediateRegEx.replaceAll(NO_SQL_ESCAPE + SQL_MULTI_WILDCARD, REGEX_MULTI_WILDCARD);
        intermediateRegEx = intermediateRegEx.replaceAll(NO_SQL_ESCAPE + SQL_SINGLE_WILDCARD, REGEX_SINGLE_WILDCARD);     
        
        return intermediateRegEx;
    }

    /**
     * Runs after the unescaped pass. Inside the literal quoting, the remaining % and _ are plain
     * characters.
     */
    private static String substituteEscapedWildcards(String intermediateRegEx) {
        intermediateRegEx = intermediateRegEx.replace(SQL_ESCAPE + SQL_MULTI_WILDCARD, SQL_MULTI_WILDCARD);
        intermediateRegEx = intermediateRegEx.replace(SQL_ESCAPE + SQL_SINGLE_WILDCARD, SQL_SINGLE_WILDCARD);
        
        return intermediateRegEx;
    }


    public BasicDBObject walkNotLike(Tree colNode, Tree stringNode) {
        checkNotLikePropertyType(colNode);
        return translateAsNotLike(colNode, stringNode);
    }

    /**
     * NOT LIKE follows the same type and cardinality rules as LIKE.
     */
    private void checkNotLikePropertyType(Tree propertyName) {
        checkForProperty(propertyName);
        checkForProhibitedPropertyType(propertyName, SQL_NOT_LIKE, PropertyType.ID);
        checkForProhibitedPropertyType(propertyName, SQL_NOT_LIKE, PropertyType.DECIMAL);
        checkForProhibitedPropertyType(propertyName, SQL_NOT_LIKE, PropertyType.INTEGER);
        checkForProhibitedPropertyType(propertyName, SQL_NOT_LIKE, PropertyType.BOOLEAN);
        checkForProhibitedPropertyType(propertyName, SQL_NOT_LIKE, PropertyType.DATETIME);
        checkForProhibitedPropertyCardinality(propertyName, SQL_NOT_LIKE, Cardinality.MULTI);
    }


    /**
     * Outside a NOT, a pattern with wildcards gives {key: {$not: regex}} and one without gives
     * not-equals. Inside a NOT this becomes LIKE.
     */
    private BasicDBObject translateAsNotLike(Tree colNode, Tree stringNode) {
        BasicDBObject result;
        if (outsideNot()) {
            String propertyId = getPropertyId(colNode);
            String pattern = (String) getTypeCheckedValue(propertyId, walkExpr(stringNode));
            if (containsWildcards(pattern)) {
                result = new BasicDBObject(Const.getPropSearchString(propertyId), new BasicDBObject(MONGO_DB_NOT, translateToRegEx(pattern)));
            }
            else {
                result = translateAsNotEquals(colNode, stringNode);
            }
        }
        else {
            exitNot();
            result = translateAsLike(colNode, stringNode);
            enterNot();
        }
        
        return result;
    }

    
    /**
     * The one-CONTAINS check runs first, so the flag is already set even if the target check then
     * throws.
     */
    public BasicDBObject walkContains(Tree qualNode, Tree queryNode) {
        checkForOtherContainsPredicates();
        checkContainsTarget(qualNode);
        return translateContains(queryNode);
    }

    private void checkForOtherContainsPredicates() {
        if (containsPredicateEncountered) {
            throw new QuerySemanticsException("At most one 'CONTAINS' operator is allowed in queries");
        }

        containsPredicateEncountered = true;
    }

    /**
     * Without a qualifier, the FROM type is checked.
     */
    private void checkContainsTarget(Tree qualNode) {
        if (!getTargetTypeDefinition(qualNode).isFulltextIndexed()) {
            throw new QuerySemanticsException("'CONTAINS' operators are not allowed on non-full-text-indexed types such as '"
                            + getTargetTypeDefinition(qualNode).getQueryName() + "'");
        }
    }

    private TypeDefinition getTargetTypeDefinition(Tree qualNode) {
        TypeDefinition result = qualNode != null ? getTypeDefinition(qualNode) : fromTypeDefinition; 
        
        return result;
    }

    /**
     * Builds an object-id $in over a new empty list, or $nin under a NOT. The document holds that
     * very list object, so ids later added through getContainsInjectionList show up in the query.
     */
    private BasicDBObject translateContains(Tree queryNode) {
        containsInjectionList = new LinkedList<String>();
        BasicDBObject result;
        if (outsideNot()) {
            result = new BasicDBObject(Const.getPropSearchString(PropertyIds.OBJECT_ID), new BasicDBObject("$in", containsInjectionList));
        }
        else {
            exitNot();
            result = new BasicDBObject(Const.getPropSearchString(PropertyIds.OBJECT_ID), new BasicDBObject("$nin", containsInjectionList));
            enterNot();
        }
        
        return result;
    }
    

    public BasicDBObject walkInFolder(Tree qualNode, Tree paramNode) {
        checkQualifier("IN_FOLDER", qualNode);
        return translateInFolder(paramNode);
    }

    /**
     * Only a given type qualifier is checked, and only to reject secondary types.
     */
    private void checkQualifier(String operator, Tree node) {
        if (node != null) {
            TypeDefinition typeDefinition = getTypeDefinition(node);
            if (typeDefinition.getBaseTypeId() == BaseTypeId.CMIS_SECONDARY)
                throw new QuerySemanticsException("'" + operator + "'"
                                + " operators are not allowed on secondary types such as '" + typeDefinition.getQueryName() + "'");
        }
    }

    private TypeDefinition getTypeDefinition(Tree node) {
        String queryName = getQueryName((String) walkExpr(node));
        TypeDefinition result = environment.getTypeByQueryName(queryName);
        
        return result;
    }
    

    /**
     * Compares the folder id by equality with the parent-ids field; if that field holds an array,
     * MongoDB equality matches any element. Inside a NOT it uses $ne.
     */
    public BasicDBObject translateInFolder(Tree node) {
        BasicDBObject result;
        if (outsideNot()) {
            result = new BasicDBObject(Const.getPropSearchString("sap:parentIds"), getFolderId(node));
        }
        else {
            exitNot();
            result = new BasicDBObject(Const.getPropSearchString("sap:parentIds"), new BasicDBObject("$ne", getFolderId(node)));
            enterNot();
        }
        
        return result;
    }
        
    private String getFolderId(Tree node) {
        return  unpackSqlString((String) walkExpr(node));
    }


    public BasicDBObject walkInTree(Tree qualNode, Tree paramNode) {
        checkQualifier("IN_TREE", qualNode);
        return translateInTree(paramNode);
    }
    
    /**
     * The root folder needs no lookup: it becomes object-id IS NOT NULL, which under a NOT turns
     * into IS NULL. Any other folder becomes an $in, or an $or once the flag is set, over its
     * descendant folder ids plus itself. Under a NOT it becomes $nin.
     */
    public BasicDBObject translateInTree(Tree node) {
        String folderId = getFolderId(node);
        BasicDBObject result;
        
        if (!folderId.equals(rootFolderId)) {
            if (outsideNot()) {
                result = translateAsCollapsibleIn(Const.getPropSearchString("sap:parentIds"), getFolderIdsInTree(folderId));
            }
            else {
                exitNot();
                result = new BasicDBObject(Const.getPropSearchString("sap:parentIds"), new BasicDBObject("$nin", getFolderIdsInTree(folderId)));
                enterNot();
            }
        }
        else {
            result = translateAsIsNotNull(PropertyIds.OBJECT_ID);
        }
        
        return result;
    }

    /**
     * Adds the folder itself to the list the navigation service returns, so that list must be
     * modifiable.
     */
    private List<String> getFolderIdsInTree(String folderId) {
        List<String> result = null;
        result = navigationService.getDescendantFolderIds(this.repositoryId, folderId, null);
        result.add(folderId);
        
        return result;
    }


    /**
     * The node is a PreparsedList of quoted strings. Quotes are stripped but escapes are not, and
     * no qualifier or property checks apply.
     */
    private BasicDBObject walkInAcl(Tree node) {
        BasicDBObject result;
        if (outsideNot()) {
            result = translateAsCollapsibleIn("acl.prcpl", stripQuotes(getList(node)));
        }
        else {
            exitNot();
            result = new BasicDBObject("acl.prcpl", new BasicDBObject("$nin", stripQuotes(getList(node))));
            enterNot();
        }
        
        return result;
    }

    
    /**
     * Strips the outer characters of each entry into a new list.
     */
    private static List<String> stripQuotes(List<String> list) {
        List<String> result = new LinkedList<String>();
        for (String string : list)
            result.add(stripQuotes(string));

        return result;
    }


    /**
     * The cast throws ClassCastException when the node is not a PreparsedList.
     */
    private static List<String> getList(Tree node) {
        return ((PreparsedList) node).getList();
    }


    private static BasicDBObject walkOtherPredicate(Tree node) {
            throw new QueryNotSupportedException("<UNKNOWN> operators are not allowed in queries");
    }


    // case labels are the token types of the query grammar
    public Object walkExpr(Tree node) {
        // Strings, numbers and identifiers come back as raw text, with strings keeping their
        // quotes, for getTypeCheckedValue to convert. Booleans and timestamps are converted here.
        // Unknown token types throw QueryNotSupportedException.
        switch (node.getType()) {
            case 10:
                return walkBoolean(node);
            case 12:
                return walkCol(node);
            case 26:
                return walkId(node);
            case 32:
                return walkList(node);
            case 40:
                return getList(node);
            case 50:
                return walkNumber(node);
            case 64:
                return walkString(node);
            case 69:
                return walkTimestamp(node);
        }

        return walkOtherExpr(node);
    }
        

    /**
     * Each child is walked through walkExpr, so a nested list yields a nested List.
     */
    public Object walkList(Tree node) {
        List<Object> elements = new LinkedList<Object>();
        for (int i = 0; i < node.getChildCount(); i++) {
            elements.add(walkExpr(node.getChild(i)));
        }
        return elements;
    }


    /**
     * Boolean.valueOf gives true only for the text true in any letter case; any other text gives
     * false.
     */
    public Object walkBoolean(Tree node) {
        return Boolean.valueOf(node.getText());
    }


    public Object walkNumber(Tree node) {
        return node.getText();
    }


    public Object walkString(Tree node) {
        return node.getText();
    }
        
    /**
     * Keeps the text after the first quote and drops the final character, then parses it with
     * CalendarHelper into milliseconds since the epoch. That Long is the form getTypeCheckedValue
     * expects for DATETIME.
     */
    public Object walkTimestamp(Tree node) {
        try {
            String s = node.getText();
            s = s.substring(s.indexOf('\'') + 1, s.length() - 1);
            return CalendarHelper.fromString(s).getTimeInMillis();
        } 
        catch (IllegalArgumentException e) {
            throw new QuerySemanticsException("Syntax error in TIMESTAMP literal", e);
        }
    }

    public Object walkId(Tree node) {
        return node.getText();
    }

    /**
     * Returns the last child's text, so a qualified column name resolves by its final part only.
     */
    public Object walkCol(Tree node) {
        return node.getChild(node.getChildCount() - 1).getText();
    }
    
    private static BasicDBObject walkOtherExpr(Tree node) {
        throw new QueryNotSupportedException("<UNKNOWN> expression types are not allowed in queries");
    }

    
    /**
     * Builds a new BasicDBObject from the map view of the given one. Unlike deepClone, it does not
     * walk nested documents itself.
     */
    public static BasicDBObject cloneDbObject(BasicDBObject dbObject) {
        return new BasicDBObject(dbObject.toMap());
    }


    /**
     * Null until a CONTAINS is translated. Each CONTAINS translation replaces it with a new list.
     */
    public List<String> getContainsInjectionList() {
        return containsInjectionList;
    }

}
