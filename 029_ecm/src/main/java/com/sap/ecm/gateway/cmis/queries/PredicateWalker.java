package com.sap.ecm.gateway.cmis.queries;

import com.mongodb.BasicDBObject;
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
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderContainer;
import org.apache.chemistry.opencmis.commons.enums.Cardinality;
import org.apache.chemistry.opencmis.commons.enums.PropertyType;
import org.apache.chemistry.opencmis.commons.spi.NavigationService;
import org.apache.chemistry.opencmis.server.support.query.CalendarHelper;

/**
 * Walks the AST of a predicate of a CMIS query in CMIS SQL-formatted
 * syntax and translates it into a MongoDB query document.
 * <p>
 * The following elements of the CMIS SQL-formatted syntax are supported:
 * <p>
 * Logical operators:
 * <p>
 * AND, OR, NOT
 * <p>
 * Binary comparison operators:
 * <p>
 * =, &lt;&gt;, &gt;, &gt;=, &lt;=, &lt;
 * <p>
 * Set membership operators:
 * <p>
 * IN, NOT IN, = ANY, ANY IN, ANY NOT IN
 * <p>
 * String search operators:
 * <p>
 * LIKE, NOT LIKE
 * <p>
 * Special predicates:
 * <p>
 * IS NULL, IS NOT NULL, IN_FOLDER, IN_TREE, IN_ACL
 */
public class PredicateWalker {

	private String repositoryId;
	private NavigationService navigationService;
	private Environment environment;
	private Map<String, String> selectAliases;
	/**
	 * Set only by walkPredicate after the first pass fails; it then stays true for the rest of
	 * this walker's life.
	 */
	private boolean propertiesNeedCollapsibleIns = false;
	/**
	 * Tracks whether the current subtree sits under an odd number of NOTs; every translateAs*
	 * method reads it to decide whether to emit the operator or its negation.
	 */
	private boolean inNot = false;
	
	//Used for translating logical expressions in MongoDB syntax:
	private static final String MONGO_DB_OR = "$or";
	private static final String MONGO_DB_NOT = "$not";

	//Used for parsing comparison expressions in SQL syntax:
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
	private static final String SQL_MULTI_WILDCARD = "%";
	private static final String SQL_SINGLE_WILDCARD = "_";

	//Used for translating comparison expressions from SQL syntax to MongoDB syntax:
	private static final String REGEX_ESCAPE = "\\";
	private static final String REGEX_BEGINNING_OF_INPUT = "\\A";
	private static final String REGEX_ENDQUOTE = "\\E";
	private static final String REGEX_END_OF_INPUT = "\\Z";
	private static final String NO_SQL_ESCAPE = "(?<!\\\\)";
	//Replacement strings for String.replaceAll, hence the doubled escapes:
	private static final String ESCAPED_REGEX_QUOTE = "\\\\Q";
	private static final String ESCAPED_REGEX_ENDQUOTE = "\\\\E";
	private static final String REGEX_MULTI_WILDCARD =
			ESCAPED_REGEX_ENDQUOTE + ".*" + ESCAPED_REGEX_QUOTE;
	private static final String REGEX_SINGLE_WILDCARD =
			ESCAPED_REGEX_ENDQUOTE + "." + ESCAPED_REGEX_QUOTE;
	private static final String SQL_NOT_LIKE = "NOT LIKE";


	/**
	 * Signals that conditionals on the same key within an AND expression
	 * could not be collapsed into a single MongoDB conditional.
	 */
	private class NonCollapsibleInException extends QueryTooComplexException {
		private static final long serialVersionUID = 2783383831439733549L;
		
		/**
		 * Constructs a {@link NonCollapsibleInException} with a message reflecting
		 * that same-key ANDs must be collapsible to MongoDB $ conditionals.
		 */
		public NonCollapsibleInException() {
			super("Same-key ANDs must be collapsible to MongoDB $ conditionals");
		}
		
	}

	/**
	 * Initializes this walker.
	 * 
	 * @param repositoryId ID of the repository on which the query is executed.
	 * @param navigationService {@link NavigationService} used for resolving folder trees.
	 * @param environment {@link Environment} providing the property definitions.
	 * @param selectAliases Map from property aliases to the corresponding query names present
	 * 		  in the query (extracted from its SELECT clause).
	 */
	public PredicateWalker(String repositoryId, NavigationService navigationService,
			Environment environment, Map<String, String> selectAliases) {
		this.repositoryId = repositoryId;
		this.navigationService = navigationService;
		this.environment = environment;
		this.selectAliases = selectAliases;
	}
	
	/**
	 * Main entry point for this walker.
	 * If conditionals on the same key cannot be collapsed, the predicate is
	 * translated again, this time expanding $in conditionals into $or lists.
	 * @param node Query tree returned from the query parser, represented by its root node.
	 * @return mongoDB query document corresponding to node
	 */
	public BasicDBObject walkPredicate(Tree node) {
		try {
			return translateAsPredicate(node);
		} catch (NonCollapsibleInException e) {
			// A same-key AND could not be collapsed, so translate again with every $in expanded
			// into an $or list of equalities; that form is never collapsed per key.
			propertiesNeedCollapsibleIns = true;
			// The exception can be thrown inside a NOT before exitNot runs, which leaves inNot
			// toggled, so it is reset before the second pass.
			inNot = false;
			return translateAsPredicate(node);
		}
	}

	/*
	 * Dispatches on the token type of the node in the query grammar.
	 */
	private BasicDBObject translateAsPredicate(Tree node) {
		BasicDBObject dbObject;
		if (node != null) {
			switch (node.getType()) {
			// The case labels are token types of the query grammar; each operator node holds its
			// operands as children.
			case 4:
				dbObject = walkAnd(node.getChild(0), node.getChild(1));
				break;
			case 52:
				dbObject = walkOr(node.getChild(0), node.getChild(1));
				break;
			case 45:
				dbObject = walkNot(node.getChild(0));
				break;
			case 19:
				dbObject = walkEquals(node.getChild(0), node.getChild(1));
				break;
			case 44:
				dbObject = walkNotEquals(node.getChild(0), node.getChild(1));
				break;
			case 24:
				dbObject = walkGreaterThan(node.getChild(0), node.getChild(1));
				break;
			case 25:
				dbObject = walkGreaterOrEquals(node.getChild(0), node.getChild(1));
				break;
			case 42:
				dbObject = walkLessThan(node.getChild(0), node.getChild(1));
				break;
			case 43:
				dbObject = walkLessOrEquals(node.getChild(0), node.getChild(1));
				break;
			case 20:
				dbObject = walkEqAny(node.getChild(0), node.getChild(1));
				break;
			case 27:
				dbObject = walkIn(node.getChild(0), node.getChild(1));
				break;
			case 46:
				dbObject = walkNotIn(node.getChild(0), node.getChild(1));
				break;
			case 30:
				dbObject = walkInAny(node.getChild(0), node.getChild(1));
				break;
			case 47:
				dbObject = walkNotInAny(node.getChild(0), node.getChild(1));
				break;
			case 36:
				dbObject = walkIsNull(node.getChild(0));
				break;
			case 35:
				dbObject = walkIsNotNull(node.getChild(0));
				break;
			case 39:
				dbObject = walkLike(node.getChild(0), node.getChild(1));
				break;
			case 48:
				dbObject = walkNotLike(node.getChild(0), node.getChild(1));
				break;
			case 14:
				if (node.getChildCount() == 1)
					dbObject = walkContains(null, node.getChild(0));
				else
					dbObject = walkContains(node.getChild(0), node.getChild(1));
				break;
			case 31:
				if (node.getChildCount() == 1)
					dbObject = walkInFolder(null, node.getChild(0));
				else
					dbObject = walkInFolder(node.getChild(0), node.getChild(1));
				break;
			case 33:
				if (node.getChildCount() == 1)
					dbObject = walkInTree(null, node.getChild(0));
				else
					dbObject = walkInTree(node.getChild(0), node.getChild(1));
				break;
			case 29:
				dbObject = walkInAcl(node.getChild(0));
				break;
			default:
				dbObject = walkOtherPredicate(node);
			}
		} else
			dbObject = new BasicDBObject();
		return dbObject;
	}
	
	/*
	 * Translates the subtree beneath a NOT operator with the negation
	 * pushed down to its conditionals.
	 */
	public BasicDBObject walkNot(Tree node) {
		enterNot();
		BasicDBObject result = translateAsPredicate(node);
		exitNot();
		return result;
	}
	
	/*
	 * Used by {@link PredicateWalker#walkNot(Tree) walkNot} to
	 * record entering a negated subquery, marked by the logical
	 * operator NOT.
	 */
	private void enterNot() {
		// Toggling rather than setting lets nested NOTs cancel: NOT NOT p is translated exactly
		// like p.
		inNot = !inNot;
	}
	
	/*
	 * Used by {@link PredicateWalker#walkNot(Tree) walkNot} to
	 * record exiting a negated subquery, marked by the logical
	 * operator NOT.
	 */
	private void exitNot() {
		inNot = !inNot;
	}
	
	/*
	 * Translates an AND expression; inside a NOT it is translated as an OR.
	 */
	public BasicDBObject walkAnd(Tree leftNode, Tree rightNode) {
		BasicDBObject result;
		// De Morgan: under a NOT, A AND B becomes (NOT A) OR (NOT B), and the operands negate
		// themselves through inNot.
		if (outsideNot()) {
			result = translateAsAnd(leftNode, rightNode);
		} else {
			result = translateAsOr(leftNode, rightNode);
		}
		return result;
	}
	
	/*
	 * Checks if the current token is outside of a subtree
	 * marked by the unary logical operator NOT.
	 */
	private boolean outsideNot() {
		return !inNot;
	}
	
	/*
	 * Used by {@link PredicateWalker#walkAnd(Tree, Tree) walkAnd} to
	 * translate a valid AST subtree beneath an operator AND.
	 */
	private BasicDBObject translateAsAnd(Tree leftNode, Tree rightNode) {
		// Both sides are wrapped into $or lists so that expandToNormalForm can treat every operand
		// uniformly as a disjunction.
		BasicDBObject leftOr = convertToOrIfAndEqualsOrRegex(translateAsPredicate(leftNode));
		BasicDBObject rightOr = convertToOrIfAndEqualsOrRegex(translateAsPredicate(rightNode));
		// The result is in disjunctive normal form; for example {$or:[A,B]} AND {$or:[C]} gives
		// {$or:[A+C, B+C]}, with one entry per pair, so sizes multiply (2 x 3 operands give 6
		// entries).
		BasicDBObject result = expandToNormalForm(leftOr, rightOr);
		// A single pair such as A AND C is returned as a plain document, without an $or wrapper.
		return stripOrIfMonadic(result);
	}
	
	/*
	 * Wraps an expression that is not already bound by an $or operator
	 * into an $or list with this expression as its only element.
	 */
	private BasicDBObject convertToOrIfAndEqualsOrRegex(BasicDBObject dbObject) {
		BasicDBObject result;
		// Only a top-level $or key counts; any other document, including a single conditional,
		// becomes a one-element $or list.
		if (dbObject.get(MONGO_DB_OR) == null) {
			result = new BasicDBObject(MONGO_DB_OR, new LinkedList<BasicDBObject>(
					Arrays.asList(dbObject)));
		} else {
			result = dbObject;
		}
		return result;
	}
	
	/*
	 * Used by {@link PredicateWalker#walkAnd(Tree, Tree) walkAnd} to
	 * convert an expression of the form A AND (B OR C) to the equivalent
	 * form (A AND B) OR (A AND C).
	 * <p>
	 * Assumes leftOr and rightOr to be of the simple MongoDB syntactic
	 * form MONGO_DB_OR:[exprA, exprB].
	 */
	@SuppressWarnings("unchecked")
	private BasicDBObject expandToNormalForm(BasicDBObject leftOr,
			BasicDBObject rightOr) {
		List<BasicDBObject> leftOrList = (List<BasicDBObject>) leftOr.get(PredicateWalker.MONGO_DB_OR);
		List<BasicDBObject> rightOrList = (List<BasicDBObject>) rightOr.get(PredicateWalker.MONGO_DB_OR);
		List<BasicDBObject> resultOrList = new LinkedList<BasicDBObject>();
		for(BasicDBObject leftAnd : leftOrList) {
			for(BasicDBObject rightAnd : rightOrList) {
				// Each operand is reused for several pairs and mergeAnds changes its arguments, so
				// every pair works on fresh deep copies.
				resultOrList.add(mergeAnds(cloneDbObject(leftAnd), cloneDbObject(rightAnd)));
			}
		}
		return new BasicDBObject(MONGO_DB_OR, resultOrList);
	}
	
	/*
	 * Used by {@link PredicateWalker#expandToNormalForm(BasicDBObject, BasicDBObject)
	 * expandToNormalForm} to merge two AND expressions into one MongoDB query
	 * document, like {key1:value1, key2:value2, ...}. If the same property is
	 * used in both expressions, the conditionals on it are collapsed into a
	 * single conditional.
	 * <p>
	 * Leaves leftAnd and rightAnd in an undefined state.
	 * 
	 * @param leftAnd AND-expression (to be merged with rightAnd)
	 * @param rightAnd AND-expression (to be merged with leftAnd)
	 * @return A single MongoDB query document corresponding to the
	 * 		   AND-expression (leftAnd, rightAnd).
	 */
	private BasicDBObject mergeAnds(BasicDBObject leftAnd, BasicDBObject rightAnd) {
		BasicDBObject result;
		// With no shared property keys the AND is just the union of both documents, and putAll
		// cannot overwrite anything.
		if (Collections.disjoint(leftAnd.keySet(), rightAnd.keySet())) {
			result = leftAnd;
			result.putAll((Map<String, Object>) rightAnd);
		} else {
			result = mergeAndsPerKey(leftAnd, rightAnd);
		}
		return result;
	}

	/*
	 * Used by {@link PredicateWalker#mergeAnds(BasicDBObject, BasicDBObject) mergeAnds}
	 * to merge conditionals within an AND expression (leftAnd, rightAnd)
	 * where there is a nonempty intersection between the top-level keys.
	 * <p>
	 * Leaves leftAnd and rightAnd in an undefined state.
	 * 
	 * @param leftAnd AND-expression (to be merged with rightAnd)
	 * @param rightAnd AND-expression (to be merged with leftAnd)
	 * @return The AND-expression (leftAnd, rightAnd) in a collapsed form,
	 * 		   making use of MongoDB operators such as $all or $nin.
	 */
	private BasicDBObject mergeAndsPerKey(BasicDBObject leftAnd,
			BasicDBObject rightAnd) {
		BasicDBObject result = new BasicDBObject();
		for (String key : leftAnd.keySet()) {
			if (rightAnd.containsField(key)) {
				result.put(key, mergeConditionals(leftAnd.get(key),
						rightAnd.get(key)));
				// The shared key is removed from the right side so that the putAll below adds only
				// the keys unique to the right.
				rightAnd.removeField(key);
			} else
				result.put(key, leftAnd.get(key));
		}
		result.putAll((Map<String, Object>) rightAnd);
		return result;
	}
	
	/*
	 * Used by {@link PredicateWalker#mergeAndsPerKey(BasicDBObject, BasicDBObject)
	 * mergeAndsPerKey} to merge two conditionals on the same key.
	 * <p>
	 * Plain values are turned into $all conditionals and $ne conditionals into
	 * $nin conditionals first. Then $all and $nin lists are concatenated, of
	 * two comparisons with the same operator only the more restrictive one is
	 * kept, and contradicting $exists conditionals are replaced by a condition
	 * that never matches.
	 * <p>
	 * Leaves leftObject and rightObject in an undefined state.
	 * 
	 * @param leftObject Conditional
	 * @param rightObject Conditional
	 * @return Merged conditional (leftDbObject, rightDbObject)
	 */
	private BasicDBObject mergeConditionals(Object leftObject,
			Object rightObject) {
		BasicDBObject leftDbObject;
		BasicDBObject rightDbObject;
		// A plain value v becomes {$all:[v]} and {$ne:v} becomes {$nin:[v]}, so x = 'a' AND x =
		// 'b' collapses to {$all:['a','b']}.
		leftDbObject = convertToAllIfEqualsAndElseToNotIn(leftObject);
		rightDbObject = convertToAllIfEqualsAndElseToNotIn(rightObject);
		BasicDBObject result = collapseConditionals(leftDbObject, rightDbObject);
		return result;
	}
	
	/*
	 * Used by {@link PredicateWalker#mergeConditionals(Object, Object) mergeConditionals} to
	 * convert a plain value into an $all conditional and an $ne conditional into an $nin
	 * conditional, so that they can be collapsed with other conditionals.
	 */
	private BasicDBObject convertToAllIfEqualsAndElseToNotIn(Object object) {
		BasicDBObject result = convertToConditionalIfEquals("$all", object);
		// This works because convertToConditionalIfEquals returns operator documents unchanged, so
		// their first key is still the original operator.
		if (getKey(result).equals("$ne")) {
			result = new BasicDBObject("$nin", new LinkedList<Object>(Arrays.asList(getValue(result))));
		}
		return result;
	}
	
	/*
	 * Converts the argument of an EQUALS-conditional into a conditional
	 * with the given operator and a list holding the argument.
	 */
	private BasicDBObject convertToConditionalIfEquals(String conditional, Object object) {
		BasicDBObject result;
		if (!(object instanceof BasicDBObject)) {
			result = new BasicDBObject(conditional, new LinkedList<Object>(Arrays.asList(object)));
		} else {
			result = (BasicDBObject) object;
		}
		return result;
	}
	
	/*
	 * Used by {@link PredicateWalker#mergeConditionals(Object, Object) mergeConditionals} to
	 * collapse two valid conditionals into one.
	 * <p>
	 * Leaves leftDbObject and rightDbObject in an undefined state.
	 * 
	 * @param leftDbObject Conditional in MongoDB syntax, to be collapsed with rightDbObject.
	 * @param rightDbObject Conditional in MongoDB syntax, to be collapsed with leftDbObject.
	 */
	private BasicDBObject collapseConditionals(BasicDBObject leftDbObject,
			BasicDBObject rightDbObject) {
		// The order matters: lists are joined first, then duplicate comparisons and $exists are
		// dropped, and only what is left is tested for overlap.
		collapseConditionalsFromRightToLeft(leftDbObject, rightDbObject);
		eliminateRedundantComparisons(leftDbObject, rightDbObject);
		eliminateRedundantExists(leftDbObject, rightDbObject);
		// Any operator still present on both sides, such as two $in or two $ne-free $nin-free
		// operators like $regex, cannot be merged and triggers the second pass.
		checkForNonCollapsibleConditionals(leftDbObject, rightDbObject);
		// After the check the key sets are disjoint, so putAll only adds operators and never
		// replaces one.
		leftDbObject.putAll((Map<String, Object>) rightDbObject);
		return leftDbObject;
	}

	/*
	 * Used by {@link PredicateWalker#collapseConditionals(BasicDBObject, BasicDBObject)
	 * collapseConditionals} to move the values of the $all and $nin lists of
	 * rightDbObject into the corresponding lists of leftDbObject.
	 * <p>
	 * After returning, rightDbObject no longer contains a field "$all" or "$nin"
	 * that leftDbObject contains as well.
	 */
	@SuppressWarnings("unchecked")
	private void collapseConditionalsFromRightToLeft(
			BasicDBObject leftDbObject, BasicDBObject rightDbObject) {
		collapseConditionalFromRightToLeft("$all", leftDbObject, rightDbObject);
		collapseConditionalFromRightToLeft("$nin", leftDbObject, rightDbObject);
	}

	/*
	 * Used by {@link PredicateWalker#collapseConditionalsFromRightToLeft(BasicDBObject, BasicDBObject)
	 * collapseConditionalsFromRightToLeft} to append the value list of the given conditional
	 * in rightDbObject to the one in leftDbObject, if both contain it.
	 * 
	 * @param conditional MongoDB operator whose value is a list, such as $all or $nin.
	 * @param leftDbObject Conditional to which the values of rightDbObject will be added.
	 * @param rightDbObject Conditional whose values will be added to leftDbObject; the
	 * 		  operator is removed from it afterwards.
	 */
	@SuppressWarnings("unchecked")
	private void collapseConditionalFromRightToLeft(String conditional,
			BasicDBObject leftDbObject, BasicDBObject rightDbObject) {
		if (leftDbObject.containsField(conditional) &&
				rightDbObject.containsField(conditional)) {
			List<Object> leftAllValues = (List<Object>) leftDbObject.get(conditional);
			List<Object> rightAllValues = (List<Object>) rightDbObject.get(conditional);
			// The left list is extended in place; the merged conditional shares this list object.
			leftAllValues.addAll(rightAllValues);
			rightDbObject.removeField(conditional);
		}
	}

	/*
	 * Used by {@link PredicateWalker#collapseConditionals(BasicDBObject, BasicDBObject)
	 * collapseConditionals} to keep only the more restrictive of two comparisons
	 * with the same operator out of "$gt", "$gte", "$lt" and "$lte".
	 * <ul>
	 * <li>leftDbObject('$gt': X1 / '$gte' : X1 / '$lt' : X1 / '$lte' : X1)</li>
	 * <li>rightDbObject('$gt': X2 / '$gte' : X2 / '$lt' : X2 / '$lte' : X2)</li>
	 * </ul>
	 * All other keys are unaffected.
	 */
	private void eliminateRedundantComparisons(BasicDBObject leftDbObject,
			BasicDBObject rightDbObject) {
		eliminateRedundantComparison("$gt", leftDbObject, rightDbObject);
		eliminateRedundantComparison("$gte", leftDbObject, rightDbObject);
		eliminateRedundantComparison("$lt", leftDbObject, rightDbObject);
		eliminateRedundantComparison("$lte", leftDbObject, rightDbObject);
	}

	/*
	 * Used by {@link PredicateWalker#eliminateRedundantComparisons(BasicDBObject, BasicDBObject)
	 * eliminateRedundantComparisons} to remove the less restrictive of two comparisons
	 * with the same operator.
	 * 
	 * @param conditional MongoDB comparison operator
	 * @param leftDbObject MongoDB document that contains (or might not contain) a key
	 * 		  conditional.
	 * @param rightDbObject MongoDB document that contains (or might not contain) a key
	 * 		  conditional.
	 */
	private void eliminateRedundantComparison(String conditional,
			BasicDBObject leftDbObject, BasicDBObject rightDbObject) {
		if (leftDbObject.containsField(conditional) &&
				rightDbObject.containsField(conditional)) {
			// The side that satisfies the operator against the other is the tighter bound: for $gt
			// 5 and $gt 3, 5 > 3, so $gt 3 is dropped; for $lt 3 and $lt 5, 3 < 5, so $lt 5 is
			// dropped.
			if (leftConditionalRight(leftDbObject.get(conditional), conditional,
					rightDbObject.get(conditional)))
				rightDbObject.removeField(conditional);
			else
				leftDbObject.removeField(conditional);
		}
	}
	
	/*
	 * Used by {@link PredicateWalker#eliminateRedundantComparison(String, BasicDBObject, BasicDBObject)
	 * eliminateRedundantComparison} to check whether leftValue relates to rightValue
	 * under the given comparison operator.
	 * @param <N> Type of comparison arguments (must implement java.lang.Comparable)
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private <N> boolean leftConditionalRight(Object leftValue, String conditional, Object rightValue) {
		// Both values must be of mutually comparable types (as produced by getTypeCheckedValue for
		// one property), otherwise this cast or compareTo throws ClassCastException.
		int comparedTo = ((Comparable) leftValue).compareTo(rightValue);
		//cond1 = "$gt" or cond1 = "$gte"
		if (conditional.equals("$gt")) {
			if (comparedTo > 0) return true;
			else return false;
		} else if (conditional.equals("$gte")) {
			if (comparedTo >= 0) return true;
			else return false;
		}
		//cond1 = "$lt" or cond1 = "$lte"
		else if (conditional.equals("$lt")) {
			if (comparedTo < 0) return true;
			else return false;
		} else {
			if (comparedTo <= 0) return true;
			else return false;
		}
	}

	/*
	 * Used by {@link PredicateWalker#collapseConditionals(BasicDBObject, BasicDBObject)
	 * collapseConditionals} to remove redundancies concerning the existence
	 * of properties and to fabricate a false condition if both conditionals
	 * cannot be true.
	 * <ul>
	 * <li>(leftDbObject('$exists': true), rightDbObject('$exists': true)) ==> $exists: true</li>
	 * <li>(leftDbObject('$exists': false), rightDbObject('$exists': false)) ==> $exists: false</li>
	 * <li>(leftDbObject('$exists': true), rightDbObject('$exists': false)) ==> fabricate FALSE</li>
	 * </ul>
	 * After execution, rightDbObject no longer contains the key $exists if leftDbObject did.
	 */
	private void eliminateRedundantExists(BasicDBObject leftDbObject,
			BasicDBObject rightDbObject) {
		if (leftDbObject.containsField("$exists") &&
				rightDbObject.containsField("$exists")) {
			// Equal $exists values are redundant; differing values mean the property must both
			// exist and not exist.
			if (leftDbObject.get("$exists").equals(rightDbObject.get("$exists")))
				rightDbObject.removeField("$exists");
			else {
				fabricateFalseCondition(leftDbObject, rightDbObject);
			}
		}
	}
	
	/*
	 * Used by {@link PredicateWalker#eliminateRedundantExists(BasicDBObject, BasicDBObject)
	 * eliminateRedundantExists} to replace contradicting $exists conditionals by the
	 * condition ($lt: 0, $gt: 0), which never matches.
	 */
	private void fabricateFalseCondition(BasicDBObject leftDbObject,
			BasicDBObject rightDbObject) {
		leftDbObject.removeField("$exists");
		// No value is both less than and greater than 0, so this pair never matches and stands for
		// FALSE.
		leftDbObject.put("$lt", 0);
		leftDbObject.put("$gt", 0);
		rightDbObject.removeField("$exists");
		// $lt and $gt are removed from the right too, otherwise they would collide with the
		// fabricated pair in the overlap check.
		rightDbObject.removeField("$lt");
		rightDbObject.removeField("$gt");
	}
	
	/*
	 * Used by {@link PredicateWalker#collapseConditionals(BasicDBObject, BasicDBObject)
	 * collapseConditionals} after all efforts have been made to collapse conditionals
	 * from (<b>left</b>Object, <b>right</b>Object) into one conditional.
	 * 
	 * @param leftDbObject A conditional on some property key ({"key": X}).
	 * @param rightDbObject A conditional on some property key ({"key": Y}).
	 * 
	 * @throws NonCollapsibleInException If the sets of keys of leftDbObject and rightDbObject
	 * 		   still have a nonempty intersection.
	 */
	private void checkForNonCollapsibleConditionals(
			BasicDBObject leftDbObject, BasicDBObject rightDbObject) {
		// For example x IN (1,2) AND x IN (3) leaves $in on both sides and ends up here.
		if (!Collections.disjoint(leftDbObject.keySet(), rightDbObject.keySet()))
			throw new NonCollapsibleInException();
	}

	/*
	 * Strips an $or list holding a single expression down to that expression.
	 * 
	 * @param or an expression of the form MONGO_DB_OR:[exprA, ...]
	 * @return object corresponding to or, stripped of MONGO_DB_OR
	 * 		   if possible
	 */
	@SuppressWarnings("unchecked")
	private BasicDBObject stripOrIfMonadic(BasicDBObject or) {
		List<BasicDBObject> orList = (List<BasicDBObject>) or
				.get(PredicateWalker.MONGO_DB_OR);
		BasicDBObject result;
		// The list must hold at least one element; an empty list makes get(0) throw
		// IndexOutOfBoundsException.
		if (orList.size() > 1)
			result = or;
		else
			result = (orList.get(0));
		return result;
	}

	/**
	 * Translates an OR expression; inside a NOT it is translated as an AND.
	 */
	public BasicDBObject walkOr(Tree leftNode, Tree rightNode) {
		BasicDBObject result;
		if (outsideNot()) {
			result = translateAsOr(leftNode, rightNode);
		} else {
			result = translateAsAnd(leftNode, rightNode);
		}
		return result;
	}
	
	/*
	 * Translates a valid AST subtree beneath an operator OR by
	 * concatenating the $or lists of both sides.
	 */
	private BasicDBObject translateAsOr(Tree leftNode, Tree rightNode) {
		BasicDBObject leftSide = convertToOrIfAndEqualsOrRegex(translateAsPredicate(leftNode));
		BasicDBObject rightSide = convertToOrIfAndEqualsOrRegex(translateAsPredicate(rightNode));
		BasicDBObject result = mergeOr(leftSide, rightSide);
		return result;
	}

	/*
	 * Used by translateAsOr to merge two OR expressions, collapsing
	 * same-key equality and $in conditionals into $in conditionals.
	 * <p>
	 * Leaves leftOr and rightOr in an undefined state.
	 * 
	 * @param leftOr An OR-expression in MongoDB syntax.
	 * @param rightOr An OR-expression in MongoDB syntax.
	 * @return The collapsed OR-expression (leftOr, rightOr).
	 */
	@SuppressWarnings("unchecked")
	private BasicDBObject mergeOr(BasicDBObject leftOr, BasicDBObject rightOr) {
		List<BasicDBObject> leftOrList = (List<BasicDBObject>) leftOr.get(MONGO_DB_OR);
		List<BasicDBObject> rightOrList = (List<BasicDBObject>) rightOr.get(MONGO_DB_OR);
		// Collapsing first means entries moved into a left $in are removed from the right list and
		// are not appended twice by addAll.
		collapseInFromRightToLeftPerKey(leftOrList, rightOrList);
		leftOrList.addAll(rightOrList);
		return stripOrIfMonadic(leftOr);
	}
	
	/*
	 * Moves the values of equality and $in conditionals in rightOrList into
	 * an $in conditional on the same key in leftOrList, removing them from
	 * rightOrList. Does nothing if $in conditionals must not be collapsed.
	 * <p>
	 * Leaves leftOrList and rightOrList in an undefined state.
	 * 
	 * @param leftOrList List of conditionals against property keys
	 * @param rightOrList List of conditionals against property keys
	 */
	private void collapseInFromRightToLeftPerKey(
			List<BasicDBObject> leftOrList, List<BasicDBObject> rightOrList) {
		// In the second pass $in conditionals are kept expanded as equalities, so folding them
		// back into $in here would recreate the conflict.
		if (!propertiesNeedCollapsibleIns) {
			for (BasicDBObject leftDbObject : leftOrList) {
				if (isInOrEquals(leftDbObject)) {
					ListIterator<BasicDBObject> rightOrListIterator =  rightOrList.listIterator();
					while(rightOrListIterator.hasNext()) {
						BasicDBObject rightDbObject = rightOrListIterator.next();
						// The right entry must hold the left entry's key and be a single-key
						// equality or $in; multi-key AND entries are never folded.
						if (rightDbObject.containsField(getKey(leftDbObject)) &&
								isInOrEquals(rightDbObject)) {
							copyInFromRightToLeft(leftDbObject, rightDbObject);
							// The iterator's remove is used so the list can be modified while it
							// is walked.
							rightOrListIterator.remove();
						}
					}
				}
			}
		}
	}
	
	/*
	 * Checks whether a conditional has a single key and is either in the
	 * EQUALS-syntax (BasicDBObject({key: value})) with a value that is not a
	 * list, or in the $in-syntax (BasicDBObject({key: BasicDBObject({$in: ...})})).
	 * 
	 * @param dbObject MongoDB conditional in an OR-expression
	 * @return True if dbObject is in the right form for collapsing on
	 * 		   its key, else false.
	 */
	@SuppressWarnings("unchecked")
	private boolean isInOrEquals(BasicDBObject dbObject) {
		boolean result = false;
		// Only single-key documents qualify, since folding a multi-key AND into an $in would
		// change its meaning.
		if (dbObject.keySet().size() == 1) {
			Object value = getValue(dbObject);
			if (value instanceof BasicDBObject)
				result = ((BasicDBObject) value).containsField("$in");
			else
				result = !(value instanceof List<?>);
		}
		return result;
	}
	
	/*
	 * Returns the first key of the document, or null if it has none.
	 */
	private String getKey(BasicDBObject dbObject) {
		Iterator<String> iterator = dbObject.keySet().iterator();
		String result;
		if (iterator.hasNext()) {
			result = iterator.next();
		} else {
			result = null;
		}
		return result;
	}
	
	/*
	 * Returns the value stored under the first key of the document.
	 */
	private Object getValue(BasicDBObject dbObject) {
		return dbObject.get(getKey(dbObject));
	}
	
	/*
	 * Replaces the value stored under the first key of the document.
	 */
	private void setValue(BasicDBObject dbObject, Object value) {
		dbObject.put(getKey(dbObject), value);
	}
	
	/*
	 * Used by collapseInFromRightToLeftPerKey to collapse two $ins.
	 * <p>
	 * Leaves leftDbObject and rightDbObject in an undefined state.
	 * 
	 * @param leftDbObject Conditional of the form {key: value} or {key: BasicDBObject({$in: [value1, value2, ...]})}
	 * @param rightDbObject Conditional of the same form that is to be collapsed with leftDbObject.
	 */
	@SuppressWarnings("unchecked")
	private void copyInFromRightToLeft(BasicDBObject leftDbObject, BasicDBObject rightDbObject) {
		// A plain value v becomes {$in:[v]}; an existing $in is reused and extended in place, so x
		// = 1 OR x IN (2,3) becomes {x:{$in:[1,2,3]}}.
		BasicDBObject leftIn = convertToConditionalIfEquals("$in", getValue(leftDbObject));
		BasicDBObject rightIn = convertToConditionalIfEquals("$in", getValue(rightDbObject));
		((List<Object>) getValue(leftIn)).addAll((List<Object>) getValue(rightIn));
		// Written back because a plain value on the left had to be replaced by the new $in
		// document.
		setValue(leftDbObject, leftIn);
	}

	/**
	 * Translates an = predicate.
	 */
	public BasicDBObject walkEquals(Tree leftNode, Tree rightNode) {
		checkEqualsProperty(leftNode);
		return translateAsEquals(leftNode, rightNode);
	}

	/**
	 * Checks the property on which an = predicate operates.
	 * 
	 * @param propertyName Tree representing the name of the property on which
	 * 		  the predicate operates
	 */
	@SuppressWarnings("unchecked")
	private void checkEqualsProperty(Tree propertyName) {
		checkForProperty(propertyName);
		checkForProhibitedPropertyCardinality(propertyName, SQL_EQUALS, Cardinality.MULTI);
	}

	private void checkForProperty(Tree propertyName) {
		// Unknown query names resolve to null and are rejected before any type or cardinality
		// lookup, which would otherwise have no definition to read.
		if (getPropertyId(propertyName) == null) {
			throw new QuerySemanticsException("'" +
					walkExpr(propertyName) +
					"' is an unknown property for the specified object type(s)");
		}
	}

	private void checkForProhibitedPropertyCardinality(Tree propertyName,
			String operator, Cardinality cardinality) {
		// The check compares against a single prohibited cardinality; the ANY operators pass
		// SINGLE so that they apply only to multi-valued properties.
		if (getCardinality(getPropertyId(propertyName)) == cardinality) {
			throw new QuerySemanticsException("'" + operator +
					"' operators are not allowed for " + cardinality.toString() + " properties such as '" +
					walkExpr(propertyName) + "'");
		}
	}
	
	private Cardinality getCardinality(String propertyId) {
		return environment.getPropertyDefinition(propertyId).getCardinality();
	}

	/**
	 * Creates a MongoDB query document for an equality conditional.
	 * 
	 * @param leftNode AST for a property key.
	 * @param rightNode AST for the value it must be equal to.
	 * @return A mongoDB query document.
	 */
	private BasicDBObject translateAsEquals(Tree leftNode, Tree rightNode) {
		BasicDBObject result;
		if (outsideNot()) {
			String propertyId = getPropertyId(leftNode);
			result = new BasicDBObject(Const.getPropSearchString(propertyId),
					getTypeCheckedValue(propertyId, walkExpr(rightNode)));
		} else {
			// Leave the NOT state before translating the negated operator so that it emits its
			// positive form, then re-enter so the caller sees the state it had.
			exitNot();
			result = translateAsNotEquals(leftNode, rightNode);
			enterNot();
		}
		return result;
	}

	private String getPropertyId(Tree node) {
		// Aliases from the SELECT clause are resolved to their query names before the property
		// lookup; names without an alias are used as they are.
		String queryName = getQueryName((String) walkExpr(node));
		String propertyId = environment.getPropertyIdForQueryName(queryName);
		return propertyId;
	}

	private String getQueryName(String actualQueryName) {
		if (!selectAliases.containsKey(actualQueryName)) {
			return actualQueryName;
		} else {
			return selectAliases.get(actualQueryName);
		}
	}
	
	private Object getTypeCheckedValue(String propertyId, Object value) {
		PropertyType propType = getPropertyType(propertyId);
		Object result;
		try {
			// Literals arrive as raw token text; this converts them to the stored representation
			// so equality and order comparisons match saved values.
			if (propType.equals(PropertyType.STRING)
					|| propType.equals(PropertyType.ID)
					|| propType.equals(PropertyType.URI)
					|| propType.equals(PropertyType.HTML)) {
				//All types above are given as quoted SQL strings.
				result = unpackSqlString((String) value);
			} else if (propType.equals(PropertyType.DECIMAL)) {
				/*
				 * We must return an orderable string from a BigDecimal
				 * in order to be able to match against saved values.
				 */
				result = PropertyDecimalMongo.getOrderableString(new BigDecimal((String) value));
			} else if (propType.equals(PropertyType.INTEGER)) {
				//Wrap as Long parameter:
				result = new Long((String) value);
			} else if (propType.equals(PropertyType.BOOLEAN)) {
				// A literal of the wrong kind fails this cast, and the ClassCastException is
				// reported as a query semantics error below.
				result = (Boolean) value;
			} else if (propType.equals(PropertyType.DATETIME)) {
				//Timestamps are already walked into milliseconds:
				result = (Long) value;
			} else {
				throw new QueryNotSupportedException("<UNKNOWN> "
						+ "property types are not allowed in "
						+ "queries");
			}
		} catch (ClassCastException exc) {
			// Conversion failures such as a non-numeric INTEGER literal become
			// QuerySemanticsException instead of escaping as runtime errors.
			throw new QuerySemanticsException(exc.getMessage(), exc);
		} catch (NumberFormatException exc) {
			throw new QuerySemanticsException(exc.getMessage(), exc);
		}
		return result;
	}
	
	/*
	 * At this stage, the string argument should be decorated with
	 * single quotation marks and possibly some escape-characters,
	 * although DATETIME is dealt with differently.
	 */
	private String unpackSqlString(String internalString) {
		internalString = stripQuotes(internalString);
		internalString = substituteEscapes(internalString);
		return internalString;
	}

	private String stripQuotes(String internalString) {
		// The string is expected to carry a quote at each end; a string shorter than two
		// characters makes substring throw.
		if (internalString != null)
			internalString = internalString
					.substring(1, internalString.length()-1);
		return internalString;
	}

	private String substituteEscapes(String internalString) {
		if (internalString != null) {
			// Escaped quotes are restored before escaped backslashes, which are collapsed to one.
			internalString = internalString.replace(SQL_ESCAPE + SQL_QUOTE, SQL_QUOTE);
			internalString = internalString.replace(SQL_ESCAPE + SQL_ESCAPE, SQL_ESCAPE);
		}
		return internalString;
	}
	
	private PropertyType getPropertyType(String propertyId) {
		return environment.getPropertyDefinition(propertyId)
				.getPropertyType();
	}

	/**
	 * Translates a &lt;&gt; predicate.
	 */
	public BasicDBObject walkNotEquals(Tree leftNode, Tree rightNode) {
		checkNotEqualsProperty(leftNode);
		return translateAsNotEquals(leftNode, rightNode);
	}
	
	/**
	 * Checks the property on which a &lt;&gt; predicate operates.
	 * 
	 * @param propertyName Tree representing the name of the property on which
	 * 		  the predicate operates
	 */
	@SuppressWarnings("unchecked")
	private void checkNotEqualsProperty(Tree propertyName) {
		checkForProperty(propertyName);
		checkForProhibitedPropertyType(propertyName, SQL_NOT_EQUALS, PropertyType.BOOLEAN);
		checkForProhibitedPropertyCardinality(propertyName, SQL_NOT_EQUALS, Cardinality.MULTI);
	}

	private void checkForProhibitedPropertyType(Tree propertyName,
			String operator, PropertyType prohibitedType) {
		if (getPropertyType(getPropertyId(propertyName)) == prohibitedType) {
			throw new QuerySemanticsException("'" + operator +
					"' operators are not allowed for " + prohibitedType.toString() + " properties such as '" +
					walkExpr(propertyName) + "'");
		}
	}

	/**
	 * Creates a MongoDB query document for a conditional of
	 * the type NOT EQUAL.
	 * 
	 * @param leftNode AST for a property key.
	 * @param rightNode AST for a value to which it may or may
	 * 		  not be equal.
	 * @return A mongoDB query document.
	 */
	private BasicDBObject translateAsNotEquals(Tree leftNode, Tree rightNode) {
		BasicDBObject result;
		if (outsideNot()) {
			String propertyId = getPropertyId(leftNode);
			result = new BasicDBObject(Const.getPropSearchString(propertyId),
					new BasicDBObject("$ne", getTypeCheckedValue(propertyId, walkExpr(rightNode))));			
		} else {
			exitNot();
			result = translateAsEquals(leftNode, rightNode);
			enterNot();
		}
		return result;
	}

	/**
	 * Translates a &gt; predicate.
	 */
	public BasicDBObject walkGreaterThan(Tree leftNode, Tree rightNode) {
		checkGreaterThanProperty(leftNode);
		return translateAsGreaterThan(leftNode, rightNode);
	}
	
	/**
	 * Checks the property on which a &gt; predicate operates.
	 * 
	 * @param propertyName Tree representing the name of the property on which
	 * 		  the predicate operates
	 */
	@SuppressWarnings("unchecked")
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
	 * Creates a MongoDB query document for a conditional of
	 * the type $gt.
	 * 
	 * @param leftNode AST for a property key.
	 * @param rightNode AST for a lower bound signaling the
	 * 		  conditional {key: $gt: bound}.
	 * @return A mongoDB query document.
	 */
	private BasicDBObject translateAsGreaterThan(Tree leftNode, Tree rightNode) {
		BasicDBObject result;
		if (outsideNot()) {
			String propertyId = getPropertyId(leftNode);
			result = new BasicDBObject(Const.getPropSearchString(propertyId),
				new BasicDBObject("$gt", getTypeCheckedValue(propertyId, walkExpr(rightNode))));			
		} else {
			exitNot();
			result = translateAsLessOrEquals(leftNode, rightNode);
			enterNot();
		}
		return result;
	}
	
	/**
	 * Translates a &gt;= predicate.
	 */
	public BasicDBObject walkGreaterOrEquals(Tree leftNode, Tree rightNode) {
		checkGreaterOrEqualsProperty(leftNode);
		return translateAsGreaterOrEquals(leftNode, rightNode);
	}
	
	/**
	 * Checks the property on which a &gt;= predicate operates.
	 * 
	 * @param propertyName Tree representing the name of the property on which
	 * 		  the predicate operates
	 */
	@SuppressWarnings("unchecked")
	private void checkGreaterOrEqualsProperty(Tree propertyName) {
		checkForProperty(propertyName);
		checkForProhibitedPropertyType(propertyName, SQL_GREATER_OR_EQUALS, PropertyType.STRING);
		checkForProhibitedPropertyType(propertyName, SQL_GREATER_OR_EQUALS, PropertyType.ID);
		checkForProhibitedPropertyType(propertyName, SQL_GREATER_OR_EQUALS, PropertyType.URI);
		checkForProhibitedPropertyType(propertyName, SQL_GREATER_OR_EQUALS, PropertyType.HTML);
		checkForProhibitedPropertyType(propertyName, SQL_GREATER_OR_EQUALS, PropertyType.BOOLEAN);
		checkForProhibitedPropertyCardinality(propertyName, SQL_GREATER_OR_EQUALS, Cardinality.MULTI);
	}
		
	/**
	 * Creates a MongoDB query document for a conditional of
	 * the type $gte.
	 * 
	 * @param leftNode AST for a property key.
	 * @param rightNode AST for a lower bound signaling the
	 * 		  conditional {key: $gte: bound}.
	 * @return A mongoDB query document.
	 */
	private BasicDBObject translateAsGreaterOrEquals(Tree leftNode,
			Tree rightNode) {
		BasicDBObject result;
		if (outsideNot()) {
			String propertyId = getPropertyId(leftNode);
			result = new BasicDBObject(Const.getPropSearchString(propertyId),
				new BasicDBObject("$gte", getTypeCheckedValue(propertyId, walkExpr(rightNode))));			
		} else {
			exitNot();
			result = translateAsLessThan(leftNode, rightNode);
			enterNot();
		}
		return result;
	}

	/**
	 * Translates a &lt; predicate.
	 */
	public BasicDBObject walkLessThan(Tree leftNode, Tree rightNode) {
		checkLessThanProperty(leftNode);
		return translateAsLessThan(leftNode, rightNode);
	}

	/**
	 * Checks the property on which a &lt; predicate operates.
	 * 
	 * @param propertyName Tree representing the name of the property on which
	 * 		  the predicate operates
	 */
	@SuppressWarnings("unchecked")
	private void checkLessThanProperty(Tree propertyName) {
		checkForProperty(propertyName);
		checkForProhibitedPropertyType(propertyName, SQL_LESS_THAN, PropertyType.STRING);
		checkForProhibitedPropertyType(propertyName, SQL_LESS_THAN, PropertyType.ID);
		checkForProhibitedPropertyType(propertyName, SQL_LESS_THAN, PropertyType.URI);
		checkForProhibitedPropertyType(propertyName, SQL_LESS_THAN, PropertyType.HTML);
		checkForProhibitedPropertyType(propertyName, SQL_LESS_THAN, PropertyType.BOOLEAN);
		checkForProhibitedPropertyCardinality(propertyName, SQL_LESS_THAN, Cardinality.MULTI);
	}

	/**
	 * Creates a MongoDB query document for a conditional of
	 * the form $lt.
	 * 
	 * @param leftNode AST for a property key.
	 * @param rightNode AST for an upper bound signaling the
	 * 		  conditional {key: $lt: bound}.
	 * @return A mongoDB query document.
	 */
	private BasicDBObject translateAsLessThan(Tree leftNode, Tree rightNode) {
		BasicDBObject result;
		if (outsideNot()) {
			String propertyId = getPropertyId(leftNode);
			result = new BasicDBObject(Const.getPropSearchString(propertyId),
				new BasicDBObject("$lt", getTypeCheckedValue(propertyId, walkExpr(rightNode))));			
		} else {
			exitNot();
			result = translateAsGreaterOrEquals(leftNode, rightNode);
			enterNot();
		}
		return result;
	}

	/**
	 * Translates a &lt;= predicate.
	 */
	public BasicDBObject walkLessOrEquals(Tree leftNode, Tree rightNode) {
		checkLessOrEqualsProperty(leftNode);
		return translateAsLessOrEquals(leftNode, rightNode);
	}

	/**
	 * Checks the property on which a &lt;= predicate operates.
	 * 
	 * @param propertyName Tree representing the name of the property on which
	 * 		  the predicate operates
	 */
	@SuppressWarnings("unchecked")
	private void checkLessOrEqualsProperty(Tree propertyName) {
		checkForProperty(propertyName);
		checkForProhibitedPropertyType(propertyName, SQL_LESS_OR_EQUALS, PropertyType.STRING);
		checkForProhibitedPropertyType(propertyName, SQL_LESS_OR_EQUALS, PropertyType.ID);
		checkForProhibitedPropertyType(propertyName, SQL_LESS_OR_EQUALS, PropertyType.URI);
		checkForProhibitedPropertyType(propertyName, SQL_LESS_OR_EQUALS, PropertyType.HTML);
		checkForProhibitedPropertyType(propertyName, SQL_LESS_OR_EQUALS, PropertyType.BOOLEAN);
		checkForProhibitedPropertyCardinality(propertyName, SQL_LESS_OR_EQUALS, Cardinality.MULTI);
	}

	/**
	 * Creates a MongoDB query document for a conditional of
	 * the type $lte.
	 * 
	 * @param leftNode AST for a property key.
	 * @param rightNode AST for an upper bound signaling the
	 * 		  conditional {key: $lte: bound}.
	 * @return A mongoDB query document.
	 */
	private BasicDBObject translateAsLessOrEquals(Tree leftNode, Tree rightNode) {
		BasicDBObject result;
		if (outsideNot()) {
			String propertyId = getPropertyId(leftNode);
			result = new BasicDBObject(Const.getPropSearchString(propertyId),
				new BasicDBObject("$lte", getTypeCheckedValue(propertyId, walkExpr(rightNode))));			
		} else {
			exitNot();
			result = translateAsGreaterThan(leftNode, rightNode);
			enterNot();
		}
		return result;
	}
	
	/**
	 * Translates an IN predicate.
	 */
	public BasicDBObject walkIn(Tree colNode, Tree listNode) {
		checkInProperty(colNode);
		return translateAsIn(colNode, listNode);
	}
	
	/**
	 * Checks the property on which an IN predicate operates.
	 * 
	 * @param propertyName Tree representing the name of the property on which
	 * 		  the predicate operates
	 */
	@SuppressWarnings("unchecked")
	private void checkInProperty(Tree propertyName) {
		checkForProperty(propertyName);
		checkForProhibitedPropertyType(propertyName, SQL_IN, PropertyType.BOOLEAN);
		checkForProhibitedPropertyCardinality(propertyName, SQL_IN, Cardinality.MULTI);
	}

	/*
	 * Creates a MongoDB query document for a conditional expression of
	 * the form $in.
	 */
	@SuppressWarnings("unchecked")
	private BasicDBObject translateAsIn(Tree colNode, Tree listNode) {
		BasicDBObject result;
		if (outsideNot()) {
			String propertyId = getPropertyId(colNode);
			result = translateAsCollapsibleIn(Const.getPropSearchString(propertyId),
					getTypeCheckedValues(propertyId, (List<Object>) walkExpr(listNode)));
		} else {
			exitNot();
			result = translateAsNotIn(colNode, listNode);
			enterNot();
		}
		return result;
	}

	/*
	 * Creates an $in conditional, or an $or list of equality conditionals
	 * if $in conditionals must not be collapsed.
	 */
	private <T> BasicDBObject translateAsCollapsibleIn(String key, List<T> values) {
		BasicDBObject result;
		// With no values this yields an empty $or list or an empty $in, both of which match
		// nothing in MongoDB.
		if (propertiesNeedCollapsibleIns) {
			List<BasicDBObject> orList = new LinkedList<BasicDBObject>();
			for (T value : values) {
				orList.add(new BasicDBObject(key, value));
			}
			result = new BasicDBObject(MONGO_DB_OR, orList);
			return result;
		} else {
			// One $in conditional, the form that mergeOr and mergeAnds can later collapse.
			return new BasicDBObject(key, new BasicDBObject("$in", values));
		}
	}
	
	private List<Object> getTypeCheckedValues(String propertyId, List<Object> values) {
		List<Object> result = new LinkedList<Object>();
		// Every list element is converted with the same property's type rules, so one bad element
		// rejects the whole predicate.
		for (Object value:values) {
			result.add(getTypeCheckedValue(propertyId, value));
		}
		return result;
	}


	/**
	 * Translates a NOT IN predicate.
	 */
	public BasicDBObject walkNotIn(Tree colNode, Tree listNode) {
		checkNotInProperty(colNode);
		return translateAsNotIn(colNode, listNode);
	}
	
	/**
	 * Checks the property on which a NOT IN predicate operates.
	 * 
	 * @param propertyName Tree representing the name of the property on which
	 * 		  the predicate operates
	 */
	@SuppressWarnings("unchecked")
	private void checkNotInProperty(Tree propertyName) {
		checkForProperty(propertyName);
		checkForProhibitedPropertyType(propertyName, SQL_NOT_IN, PropertyType.BOOLEAN);
		checkForProhibitedPropertyCardinality(propertyName, SQL_NOT_IN, Cardinality.MULTI);
	}

	/*
	 * Creates a MongoDB query document for a conditional expression of
	 * the form $nin.
	 */
	@SuppressWarnings("unchecked")
	private BasicDBObject translateAsNotIn(Tree colNode, Tree listNode) {
		BasicDBObject result;
		if (outsideNot()) {
			String propertyId = getPropertyId(colNode);
			result = new BasicDBObject(Const.getPropSearchString(propertyId),
					new BasicDBObject("$nin", getTypeCheckedValues(propertyId, (List<Object>) walkExpr(listNode))));
		} else {
			exitNot();
			result = translateAsIn(colNode, listNode);
			enterNot();
		}
		return result;
	}

	/**
	 * Translates an ANY IN predicate.
	 */
	public BasicDBObject walkInAny(Tree colNode, Tree listNode) {
		checkInAnyProperty(colNode);
		// ANY IN reuses the IN translation; only the cardinality check differs, and it requires a
		// multi-valued property.
		return translateAsIn(colNode, listNode);
	}
	
	/**
	 * Checks the property on which an ANY IN predicate operates.
	 * 
	 * @param propertyName Tree representing the name of the property on which
	 * 		  the predicate operates
	 */
	@SuppressWarnings("unchecked")
	private void checkInAnyProperty(Tree propertyName) {
		checkForProperty(propertyName);
		checkForProhibitedPropertyCardinality(propertyName, SQL_IN_ANY, Cardinality.SINGLE);
	}

	/**
	 * Translates an ANY NOT IN predicate.
	 */
	public BasicDBObject walkNotInAny(Tree colNode, Tree listNode) {
		checkNotInAnyProperty(colNode);
		return translateAsNotIn(colNode, listNode);
	}
	
	/**
	 * Checks the property on which an ANY NOT IN predicate operates.
	 * 
	 * @param propertyName Tree representing the name of the property on which
	 * 		  the predicate operates
	 */
	@SuppressWarnings("unchecked")
	private void checkNotInAnyProperty(Tree propertyName) {
		checkForProperty(propertyName);
		checkForProhibitedPropertyCardinality(propertyName, SQL_NOT_IN_ANY, Cardinality.SINGLE);
	}

	/**
	 * Translates an = ANY predicate.
	 */
	public BasicDBObject walkEqAny(Tree literalNode, Tree colNode) {
		checkEqAnyProperty(colNode);
		// The operands of = ANY are reversed, literal first, so they are swapped back before
		// reuse.
		return translateAsEquals(colNode, literalNode);
	}
	
	/**
	 * Checks the property on which an = ANY predicate operates.
	 * 
	 * @param propertyName Tree representing the name of the property on which
	 * 		  the predicate operates
	 */
	@SuppressWarnings("unchecked")
	private void checkEqAnyProperty(Tree propertyName) {
		checkForProperty(propertyName);
		checkForProhibitedPropertyCardinality(propertyName, SQL_EQUALS_ANY, Cardinality.SINGLE);
	}

	/**
	 * Translates an IS NULL predicate.
	 */
	public BasicDBObject walkIsNull(Tree colNode) {
		checkIsNullProperty(colNode);
		return translateAsIsNull(colNode);
	}
	
	/**
	 * Checks the property on which an IS NULL predicate operates.
	 * 
	 * @param propertyName Tree representing the name of the property on which
	 * 		  the predicate operates
	 */
	@SuppressWarnings("unchecked")
	private void checkIsNullProperty(Tree propertyName) {
		checkForProperty(propertyName);
	}

	/*
	 * Creates a MongoDB query document for the conditional that a prop-
	 * erty must not exist in a metadata document.
	 */
	private BasicDBObject translateAsIsNull(Tree colNode) {
		BasicDBObject result;
		if (outsideNot()) {
			result = new BasicDBObject(Const.getPropSearchString(getPropertyId(colNode)), new BasicDBObject("$exists", false));
		} else {
			exitNot();
			result = translateAsIsNotNull(colNode);
			enterNot();
		}
		return result;
	}

	/**
	 * Translates an IS NOT NULL predicate.
	 */
	public BasicDBObject walkIsNotNull(Tree colNode) {
		checkIsNotNullProperty(colNode);
		return translateAsIsNotNull(colNode);
	}
	
	/**
	 * Checks the property on which an IS NOT NULL predicate operates.
	 * 
	 * @param propertyName Tree representing the name of the property on which
	 * 		  the predicate operates
	 */
	@SuppressWarnings("unchecked")
	private void checkIsNotNullProperty(Tree propertyName) {
		checkForProperty(propertyName);
	}

	/*
	 * Creates a MongoDB query document for the conditional that
	 * a property must exist in a metadata document.
	 */
	private BasicDBObject translateAsIsNotNull(Tree colNode) {
		BasicDBObject result;
		if (outsideNot()) {
			result = new BasicDBObject(Const.getPropSearchString(getPropertyId(colNode)),
				new BasicDBObject("$exists", true));
		} else {
			exitNot();
			result = translateAsIsNull(colNode);
			enterNot();
		}
		return result;
	}

	/**
	 * Translates a LIKE predicate.
	 */
	public BasicDBObject walkLike(Tree colNode, Tree stringNode) {
		checkLikePropertyType(colNode);
		return translateAsLike(colNode, stringNode);
	}
	
	/**
	 * Checks the property on which a LIKE predicate operates.
	 * 
	 * @param propertyName Tree representing the name of the property on which
	 * 		  the predicate operates
	 */
	@SuppressWarnings("unchecked")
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
	 * Creates a MongoDB query document for the conditional that a pro-
	 * perty must match the pattern given as string AST <b>stringNode</b>.
	 * 
	 * @param colNode AST representing an ID for a repository property.
	 * @param stringNode AST representing the quoted string pattern.
	 * @return A mongoDB query document of the form propertyName: /pattern/,
	 * 		   or an equality conditional if the pattern has no wildcards.
	 */
	private BasicDBObject translateAsLike(Tree colNode, Tree stringNode) {
		BasicDBObject result;
		if (outsideNot()) {
			String propertyId = getPropertyId(colNode);
			String pattern = (String) getTypeCheckedValue(propertyId, walkExpr(stringNode));
			// Without wildcards LIKE means plain equality, which allows it to collapse with other
			// equality conditionals.
			if (containsWildcards(pattern))
				result = new BasicDBObject(Const.getPropSearchString(propertyId), translateToRegEx(pattern));
			else
				result = translateAsEquals(colNode, stringNode);
		} else {
			exitNot();
			result = translateAsNotLike(colNode, stringNode);
			enterNot();
		}
		return result;
	}

	/**
	 * Detects whether a query string contains any wildcard characters.
	 */
	private boolean containsWildcards(String pattern) {
		// Escaped wildcards also count here, so a pattern such as 'a\%b' still takes the regex
		// path and is made literal there.
		if (pattern.contains(SQL_MULTI_WILDCARD) ||
				pattern.contains(SQL_SINGLE_WILDCARD))
			return true;
		else
			return false;
	}

	/**
	 * Translates a query pattern in SQL syntax (string must be unquoted,
	 * escape-characters removed) to a regular expression pattern as defined
	 * by java.util.regex.Pattern.
	 * <p>
	 * The whole pattern is quoted literally via \Q and \E, bound to the
	 * beginning and end of the input, and unescaped wildcards are then
	 * replaced by their regex equivalents outside the quotes.
	 * 
	 * @param sqlPattern unquoted SQL query pattern.
	 * @return A regular expression pattern that represents the SQL pattern accord-
	 * 		   ing to the semantics of the LIKE-operator.
	 */
	private Pattern translateToRegEx(String sqlPattern) {
		// Pattern.quote wraps the text in \Q...\E, so every regex metacharacter in the input stays
		// literal.
		String intermediateRegEx = Pattern.quote(sqlPattern);
		intermediateRegEx = boundHead(intermediateRegEx);
		// The trailing % must be tested before wildcards are replaced, while it is still a raw
		// character just before the final \E.
		intermediateRegEx = boundTail(intermediateRegEx);
		// Unescaped wildcards are replaced before escaped ones are unescaped; reversing the order
		// would turn \% into a real wildcard.
		intermediateRegEx = substituteUnescapedWildcards(intermediateRegEx);
		intermediateRegEx = substituteEscapedWildcards(intermediateRegEx);
		Pattern result = Pattern.compile(intermediateRegEx);
		return result;
	}

	/**
	 * Binds the beginning of the pattern to the beginning of the input by
	 * prefixing it with \A.
	 * <p>
	 * Example:
	 * <p>
	 * Input pattern  : \Qmyf\E
	 * Output pattern : \A\Qmyf\E
	 */
	private String boundHead(String intermediateRegEx) {
		return REGEX_BEGINNING_OF_INPUT +
				intermediateRegEx;
	}
	
	/**
	 * Binds the end of the pattern to the end of the input by appending \Z,
	 * unless the quoted pattern ends in an unescaped multi-character wildcard,
	 * which is then removed so that the input may end in anything.
	 * <p>
	 * Example:
	 * <p>
	 * Input pattern  : \A\Qpdf\E
	 * Output pattern : \A\Qpdf\E\Z
	 * <p>
	 * Example:
	 * <p>
	 * Input pattern  : \A\Qdoc%\E
	 * Output pattern : \A\Qdoc\E
	 */
	private String boundTail(String intermediateRegEx) {
		// Index of the last pattern character, just before the closing \E; for \A\Qdoc%\E, length
		// 10 minus 2 minus 1 gives 7, the %.
		int actualLastIndex = intermediateRegEx.length() - REGEX_ENDQUOTE.length() - 1;
		if (intermediateRegEx.charAt(actualLastIndex) == SQL_MULTI_WILDCARD.charAt(0) &&
				intermediateRegEx.charAt(actualLastIndex - 1) != REGEX_ESCAPE.charAt(0)) {
			// Dropping the trailing % and leaving out \Z is equivalent to a trailing .* and lets
			// the input end in anything.
			intermediateRegEx = intermediateRegEx.substring(0, actualLastIndex) +
					REGEX_ENDQUOTE;
		} else {
			intermediateRegEx = intermediateRegEx + REGEX_END_OF_INPUT;
		}
		return intermediateRegEx;
	}

	/**
	 * Replaces any wildcard in the supplied string which is not
	 * preceded by a backslash by the corresponding regex pattern,
	 * closing and reopening the literal quote around it.
	 *
	 * @param patternWithWildcards quoted pattern
	 * @return Pattern with all regex-special characters literal,
	 * 		   unescaped wildcards substituted by their regex-
	 * 		   equivalents.
	 */
	private String substituteUnescapedWildcards(String patternWithWildcards) {
		// The lookbehind skips wildcards preceded by a backslash; the replacement closes the
		// literal quote, inserts .* and reopens it, so 'a%b' inside \Q...\E becomes \Qa\E.*\Qb\E.
		patternWithWildcards = patternWithWildcards.replaceAll(NO_SQL_ESCAPE + SQL_MULTI_WILDCARD,
				REGEX_MULTI_WILDCARD);
		patternWithWildcards = patternWithWildcards.replaceAll(NO_SQL_ESCAPE + SQL_SINGLE_WILDCARD,
				REGEX_SINGLE_WILDCARD);
		return patternWithWildcards;
	}

	/**
	 * Replaces any escaped wildcards (\%, \_) in the supplied string
	 * by the wildcard characters themselves and returns the modified string.
	 * 
	 * @param patternWithWildcards quoted pattern
	 * @return Pattern with escaped wildcards replaced by themselves
	 * 		   as literal characters.
	 */
	private String substituteEscapedWildcards(String patternWithWildcards) {
		// Inside \Q...\E the backslash of \% is literal, so it is removed to leave just %.
		patternWithWildcards = patternWithWildcards.replace(SQL_ESCAPE +
				SQL_MULTI_WILDCARD, SQL_MULTI_WILDCARD);
		patternWithWildcards = patternWithWildcards.replace(SQL_ESCAPE +
				SQL_SINGLE_WILDCARD, SQL_SINGLE_WILDCARD);
		return patternWithWildcards;
	}

	/**
	 * Translates a NOT LIKE predicate.
	 */
	public BasicDBObject walkNotLike(Tree colNode, Tree stringNode) {
		checkNotLikePropertyType(colNode);
		return translateAsNotLike(colNode, stringNode);
	}
	
	/**
	 * Checks the property on which a NOT LIKE predicate operates.
	 * 
	 * @param propertyName Tree representing the name of the property on which
	 * 		  the predicate operates
	 */
	@SuppressWarnings("unchecked")
	private void checkNotLikePropertyType(Tree propertyName) {
		checkForProperty(propertyName);
		checkForProhibitedPropertyType(propertyName, SQL_NOT_LIKE, PropertyType.ID);
		checkForProhibitedPropertyType(propertyName, SQL_NOT_LIKE, PropertyType.DECIMAL);
		checkForProhibitedPropertyType(propertyName, SQL_NOT_LIKE, PropertyType.INTEGER);
		checkForProhibitedPropertyType(propertyName, SQL_NOT_LIKE, PropertyType.BOOLEAN);
		checkForProhibitedPropertyType(propertyName, SQL_NOT_LIKE, PropertyType.DATETIME);
		checkForProhibitedPropertyCardinality(propertyName, SQL_NOT_LIKE, Cardinality.MULTI);
	}

	/*
	 * Creates a MongoDB query document for the conditional that
	 * a property must not match the pattern given as string AST
	 * <b>stringNode</b>.
	 */
	private BasicDBObject translateAsNotLike(Tree colNode, Tree stringNode) {
		BasicDBObject result;
		if (outsideNot()) {
			String propertyId = getPropertyId(colNode);
			String pattern = (String) getTypeCheckedValue(propertyId, walkExpr(stringNode));
			if (containsWildcards(pattern))
				result = new BasicDBObject(Const.getPropSearchString(propertyId),
						new BasicDBObject(MONGO_DB_NOT,
								translateToRegEx(pattern)));
			else
				result = translateAsNotEquals(colNode, stringNode);
		} else {
			exitNot();
			result = translateAsLike(colNode, stringNode);
			enterNot();
		}
		return result;
	}

	/**
	 * Rejects CONTAINS predicates, which are not supported.
	 */
	public BasicDBObject walkContains(Tree qualNode, Tree queryNode) {
		throw new QueryNotSupportedException("'CONTAINS' operators are "
				+ "not supported in queries (capabilityQuery = metadataonly)");
	}

	/**
	 * Translates an IN_FOLDER predicate.
	 */
	public BasicDBObject walkInFolder(Tree qualNode, Tree paramNode) {
		BasicDBObject result;
		if (outsideNot()) {
			// The qualifier node is ignored; only the quoted folder id is used, unquoted and
			// unescaped like a string literal.
			result = new BasicDBObject(Const.getPropSearchString("sap:parentIds"),
					unpackSqlString((String) walkExpr(paramNode)));
		} else {
			exitNot();
			result = new BasicDBObject(Const.getPropSearchString("sap:parentIds"), new BasicDBObject("$ne",
					unpackSqlString((String) walkExpr(paramNode))));
			enterNot();
		}
		return result;
	}

	/**
	 * Translates an IN_TREE predicate.
	 */
	public BasicDBObject walkInTree(Tree qualNode, Tree paramNode) {
		BasicDBObject result;
		if (outsideNot()) {
			// The folder itself and all its descendants are matched as one $in list, so this
			// collapses with other $in conditionals on the same key.
			result = translateAsCollapsibleIn(Const.getPropSearchString("sap:parentIds"),
					getFolderIdsOfTree(unpackSqlString((String) walkExpr(paramNode))));
		} else {
			exitNot();
			result = new BasicDBObject(Const.getPropSearchString("sap:parentIds"),
					new BasicDBObject("$nin", getFolderIdsOfTree(unpackSqlString((String) walkExpr(paramNode)))));
			enterNot();
		}
		return result;
	}
	
	/*
	 * Used by walkInTree to collect the ids of the folder and of all
	 * folders beneath it.
	 */
	private List<String> getFolderIdsOfTree(String folderId) {
		List<ObjectInFolderContainer> children = navigationService.getFolderTree(
				repositoryId, folderId, null, null, null, null, null, null, null);
		List<String> result = new LinkedList<String>();
		// The root folder id comes first, followed by descendants in depth-first pre-order.
		result.add(folderId);
		appendFolderIdListsOfSubtrees(result, children);
		return result;
	}

	/*
	 * Used by getFolderIdsOfTree to recursively add the id of a folder to the result
	 * list before walking the folder's children.
	 */
	private void appendFolderIdListsOfSubtrees(List<String> result,
			List<ObjectInFolderContainer> children) {
		for (ObjectInFolderContainer child : children) {
			// The descendant id is added before its own children are visited.
			result.add(child.getObject().getObject().getId());
			appendFolderIdListsOfSubtrees(result, child.getChildren());
		}
	}

	/*
	 * Translates an IN_ACL predicate into a conditional on the principals of the ACL.
	 */
	private BasicDBObject walkInAcl(Tree node) {
		// The list comes pre-parsed; each entry is only stripped of its quotes, without the escape
		// substitution done for string literals.
		BasicDBObject result = translateAsCollapsibleIn("acl.prcpl",
				stripQuotes(getList(node)));
		return result;
	}

	private List<String> stripQuotes(List<String> list) {
		List<String> result = new LinkedList<String>();
		for (String string : list) {
			result.add(stripQuotes(string));
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private List<String> getList(Tree node) {
		// Only nodes parsed as PreparsedList are valid here; any other node makes the cast throw
		// ClassCastException.
		return (List<String>) ((PreparsedList) node).getList();
	}

	private BasicDBObject walkOtherPredicate(Tree node) {
		throw new QueryNotSupportedException(
				"<UNKNOWN> operators are not allowed in queries");
	}

	/*
	 * Dispatches on the token type of the node in the query grammar.
	 */
	public Object walkExpr(Tree node) {
		switch (node.getType()) {
		case 12:
			return walkCol(node);
		case 50:
			return walkNumber(node);
		case 64:
			return walkString(node);
		case 69:
			return walkTimestamp(node);
		case 32:
			return walkList(node);
		case 40:
			return getList(node);
		case 10:
			return walkBoolean(node);
		default:
			return walkOtherExpr(node);
		}
	}

	public Object walkList(Tree node) {
		List<Object> elements = new LinkedList<Object>();
		for (int i = 0; i < node.getChildCount(); i++) {
			elements.add(walkExpr(node.getChild(i)));
		}
		return elements;
	}

	public Object walkBoolean(Tree node) {
		return Boolean.valueOf(node.getText());
	}

	public Object walkNumber(Tree node) {
		// Numbers stay as text and are parsed later by property type, so the same literal can
		// become a Long or a decimal.
		return node.getText();
	}

	public Object walkString(Tree node) {
		return node.getText();
	}

	public Object walkTimestamp(Tree node) {
		String text = node.getText();
		// Keeps only the text between the first quote and the final character; for TIMESTAMP 'x'
		// that is x.
		text = text.substring(text.indexOf('\'') + 1, text.length() - 1);
		// The timestamp is turned into epoch milliseconds, the form that getTypeCheckedValue
		// expects for DATETIME.
		return CalendarHelper.fromString(text).getTimeInMillis();
	}

	public Object walkCol(Tree node) {
		// Only the last child, the column name, is used; any qualifier before it is ignored.
		return node.getChild(node.getChildCount() - 1).getText();
	}

	private BasicDBObject walkOtherExpr(Tree node) {
		throw new QueryNotSupportedException(
				"<UNKNOWN> expression types are not allowed in queries");
	}
	
	public static BasicDBObject cloneDbObject(BasicDBObject dbObject) {
		// A new document is built with nested documents and lists copied as well, so changes on
		// the copy at any depth leave the original untouched.
		BasicDBObject result = new BasicDBObject();
		for (String key : dbObject.keySet()) {
			result.put(key, cloneValue(dbObject.get(key)));
		}
		return result;
	}

	private static Object cloneValue(Object value) {
		if (value instanceof BasicDBObject)
			return cloneDbObject((BasicDBObject) value);
		if (value instanceof List<?>) {
			List<Object> copy = new LinkedList<Object>();
			for (Object element : (List<?>) value) {
				copy.add(cloneValue(element));
			}
			return copy;
		}
		return value;
	}

}
