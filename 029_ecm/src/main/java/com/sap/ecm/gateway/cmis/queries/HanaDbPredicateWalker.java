/*
 * Translates a parsed CMIS query predicate tree into a HanaCondition tree, checking each operand
 * against the property and type definitions held by the Environment. translateAsPredicate
 * dispatches on node type to a walk method, which first validates the property and then calls the
 * matching translateAs method, which resolves the property id and converts the literal through
 * typeCheckedValue. NOT is never emitted for comparisons: the shared inNot flag records whether an
 * odd number of NOTs encloses the current node, and each translateAs method then emits the
 * complementary operator, flipping AND and OR by De Morgan's rule. CONTAINS is rendered as a
 * full-text search string, IN_FOLDER and IN_TREE as membership and subselect conditions.
 */
package com.sap.ecm.gateway.cmis.queries;

import static com.sap.ecm.gateway.hana.Artifacts.objectTreesCopy;
import static com.sap.ecm.gateway.hana.Conditions.and;
import static com.sap.ecm.gateway.hana.Conditions.containing;
import static com.sap.ecm.gateway.hana.Conditions.isNotSetMultiValued;
import static com.sap.ecm.gateway.hana.Conditions.isNotSetSingleValued;
import static com.sap.ecm.gateway.hana.Conditions.isSetMultiValued;
import static com.sap.ecm.gateway.hana.Conditions.isSetSingleValued;
import static com.sap.ecm.gateway.hana.Conditions.not;
import static com.sap.ecm.gateway.hana.Conditions.onProperty;
import static com.sap.ecm.gateway.hana.Conditions.onPropertyInverted;
import static com.sap.ecm.gateway.hana.Conditions.or;
import static com.sap.ecm.gateway.hana.Conditions.withinSubTreeOf;
import static com.sap.ecm.gateway.hana.Converters.objectIds;
import static com.sap.ecm.gateway.hana.Statements.select;

import com.mongodb.BasicDBObject;
import com.sap.ecm.gateway.commons.exceptions.QueryNotSupportedException;
import com.sap.ecm.gateway.commons.exceptions.QuerySemanticsException;
import com.sap.ecm.gateway.data.property.PropertyDecimalMongo;
import com.sap.ecm.gateway.hana.Conditions.HanaCondition;
import com.sap.ecm.gateway.hana.Workarounds;

import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.antlr.runtime.tree.Tree;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.enums.Cardinality;
import org.apache.chemistry.opencmis.commons.enums.PropertyType;
import org.apache.chemistry.opencmis.server.support.query.CalendarHelper;

public class HanaDbPredicateWalker {

	/**
	 * Passed unchanged to the full-text containing condition built for CONTAINS; this class never
	 * reads it otherwise.
	 */
	private String[] languages;
	
	private Environment environment;
	/**
	 * Maps a name used in the query to the query name it stands for; names absent from the map are
	 * looked up as they are.
	 */
	private Map<String, String> selectAliases;

	/**
	 * Set by the first CONTAINS and never cleared, so a walker instance accepts at most one
	 * CONTAINS over its lifetime and walkPredicate reports whether one was seen.
	 */
	private boolean containsPredicateEncountered = false;
	/**
	 * True while an odd number of NOT nodes encloses the node being translated; each NOT toggles
	 * it on entry and again on exit, so two nested NOTs cancel.
	 */
	private boolean inNot = false;

	/**
	 * These operator strings appear both in the emitted conditions and in the error messages built
	 * by the check methods.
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
	/**
	 * The ANY and EQUALS_ANY strings are used only for error messages; the translations themselves
	 * emit MEMBER OF and NOT MEMBER OF.
	 */
	private static final String SQL_IN_ANY = "ANY IN";
	private static final String SQL_NOT_IN_ANY = "ANY NOT IN";
	private static final String SQL_EQUALS_ANY = "= ANY";
	private static final String SQL_LIKE = "LIKE";
	private static final String SQL_NOT_LIKE = "NOT LIKE";

	public HanaDbPredicateWalker(String[] languages, Environment environment, Map<String, String> selectAliases) {
		this.languages = languages;
		this.environment = environment;
		this.selectAliases = selectAliases;
	}

	/**
	 * Translates the whole tree, which runs every check and can throw, but hands the result back
	 * only when a CONTAINS predicate was met during this walk or an earlier one on the same
	 * instance; otherwise it returns null.
	 */
	public HanaCondition walkPredicate(Tree node) {
		HanaCondition translation = translateAsPredicate(node);
		if (containsPredicateEncountered) {
			return translation;
		} else {
			return null;
		}
	}

	/**
	 * Routes each node type to its walk method, passing the first and second child as operands; a
	 * null node yields null and any unlisted type throws QueryNotSupportedException.
	 */
	public HanaCondition translateAsPredicate(Tree node) {
		if (node != null) {
			switch (node.getType()) {

			case 20:
				return walkEqAny(node.getChild(0), node.getChild(1));

			case 24:
				return walkGreaterThan(node.getChild(0), node.getChild(1));
			case 25:
				return walkGreaterOrEquals(node.getChild(0), node.getChild(1));
			case 27:
				return walkIn(node.getChild(0), node.getChild(1));
			case 30:
				return walkAnyIn(node.getChild(0), node.getChild(1));
			case 36:
				return walkIsNull(node.getChild(0));
			case 35:
				return walkIsNotNull(node.getChild(0));
			case 39:
				return walkLike(node.getChild(0), node.getChild(1));
			case 42:
				return walkLessThan(node.getChild(0), node.getChild(1));
			case 43:
				return walkLessOrEquals(node.getChild(0), node.getChild(1));
			case 44:
				return walkNotEquals(node.getChild(0), node.getChild(1));
			case 46:
				return walkNotIn(node.getChild(0), node.getChild(1));
			case 47:
				return walkAnyNotIn(node.getChild(0), node.getChild(1));
			case 48:
				return walkNotLike(node.getChild(0), node.getChild(1));
			case 19:
				return walkEquals(node.getChild(0), node.getChild(1));

			// These three operators take an optional qualifier: with one child the qualifier is
			// null and the only child is the operand.
			case 14:
				if (node.getChildCount() == 1) {
					return walkContains(null, node.getChild(0));
				}
				return walkContains(node.getChild(0), node.getChild(1));
			case 31:
				if (node.getChildCount() == 1) {
					return walkInFolder(null, node.getChild(0));
				}
				return walkInFolder(node.getChild(0), node.getChild(1));
			case 33:
				if (node.getChildCount() == 1) {
					return walkInTree(null, node.getChild(0));
				}
				return walkInTree(node.getChild(0), node.getChild(1));

			// AND and OR are binary here, using exactly the first two children; NOT takes one
			// child and only changes the negation state.
			case 4:
				return walkAnd(node.getChild(0), node.getChild(1));
			case 52:
				return walkOr(node.getChild(0), node.getChild(1));
			case 45:
				return walkNot(node.getChild(0));

			default:
				return HanaDbPredicateWalker.walkOtherPredicate(node);
			}
		}
		return null;
	}

	/**
	 * Emits no NOT of its own; the negation is pushed down into the child by toggling inNot around
	 * its translation, and the toggle back must follow so sibling nodes see the original state.
	 */
	public HanaCondition walkNot(Tree node) {
		enterNot();
		HanaCondition result = translateAsPredicate(node);
		exitNot();
		return result;
	}

	/**
	 * Both methods flip the same flag rather than set it, which is what lets nested NOTs and the
	 * temporary exits in translateAs methods balance out.
	 */
	private void enterNot() {
		this.inNot = !inNot;
	}

	private void exitNot() {
		this.inNot = !inNot;
	}

	/**
	 * Under an odd number of NOTs, NOT (a AND b) is produced as (NOT a) OR (NOT b): the operands
	 * are still translated with inNot set, so each leaf emits its complement.
	 */
	public HanaCondition walkAnd(Tree leftNode, Tree rightNode) {
		HanaCondition result;
		if (outsideNot()) {
			result = translateAsAnd(leftNode, rightNode);
		} else {
			result = translateAsOr(leftNode, rightNode);
		}
		return result;
	}

	private boolean outsideNot() {
		return !inNot;
	}

	private HanaCondition translateAsAnd(Tree leftNode, Tree rightNode) {
		HanaCondition left = translateAsPredicate(leftNode);
		HanaCondition right = translateAsPredicate(rightNode);
		return and(left, right);
	}

	public HanaCondition walkOr(Tree leftNode, Tree rightNode) {
		HanaCondition result;
		if (outsideNot()) {
			result = translateAsOr(leftNode, rightNode);
		} else {
			result = translateAsAnd(leftNode, rightNode);
		}
		return result;
	}

	private HanaCondition translateAsOr(Tree leftNode, Tree rightNode) {
		HanaCondition left = translateAsPredicate(leftNode);
		HanaCondition right = translateAsPredicate(rightNode);
		return or(left, right);
	}

	/**
	 * Each walk method validates the operand against the operator as written, then translates;
	 * flips under NOT go through translateAs methods directly, so the complementary operator is
	 * not re-checked.
	 */
	public HanaCondition walkEquals(Tree leftNode, Tree rightNode) {
		checkEqualsProperty(leftNode);
		return translateAsEquals(leftNode, rightNode);
	}

	private void checkEqualsProperty(Tree propertyName) {
		checkForProperty(propertyName);
		checkForProhibitedPropertyCardinality(propertyName, SQL_EQUALS, Cardinality.MULTI);
	}

	/**
	 * Must run before any cardinality or type check, because those fetch the property definition
	 * for the id this lookup returns and would get a null id for an unknown name.
	 */
	private void checkForProperty(Tree propertyName) {
		if (propertyId(propertyName) == null) {
			throw new QuerySemanticsException("'" + walkExpr(propertyName)
					+ "' is an unknown property for the specified object type(s)");
		}
	}

	private void checkForProhibitedPropertyCardinality(Tree propertyName, String operator,
			Cardinality prohibitedCardinality) {
		if (cardinality(propertyId(propertyName)) == prohibitedCardinality) {
			throw new QuerySemanticsException("'" + operator + "' operators are not allowed for "
					+ prohibitedCardinality.toString() + " properties such as '" + walkExpr(propertyName) + "'");
		}
	}

	/**
	 * Assumes the property id was already resolved by checkForProperty; the definition is fetched
	 * from the Environment on every call.
	 */
	private Cardinality cardinality(String propertyId) {
		return environment.getPropertyDefinition(propertyId).getCardinality();
	}

	/**
	 * Inside NOT, exitNot clears the flag so translateAsNotEquals emits the plain '<>' form
	 * instead of flipping back to '=', and enterNot restores it; for NOT (p = 'x') this yields p
	 * <> 'x'.
	 */
	private HanaCondition translateAsEquals(Tree leftNode, Tree rightNode) {
		HanaCondition result;
		if (outsideNot()) {
			String propertyId = propertyId(leftNode);
			result = onProperty(propertyId, SQL_EQUALS, typeCheckedValue(propertyId, walkExpr(rightNode)));
		} else {
			exitNot();
			result = translateAsNotEquals(leftNode, rightNode);
			enterNot();
		}
		return result;
	}

	/**
	 * Resolves aliases first, then asks the Environment for the property id; a null return means
	 * the name is unknown for the queried types.
	 */
	private String propertyId(Tree node) {
		String queryName = this.queryName((String) walkExpr(node));
		String id = environment.getPropertyIdForQueryName(queryName);
		return id;
	}

	private String queryName(String actualQueryName) {
		if (!selectAliases.containsKey(actualQueryName)) {
			return actualQueryName;
		} else {
			return selectAliases.get(actualQueryName);
		}
	}

	/**
	 * Converts the raw literal from walkExpr to the Java value the condition expects, chosen by
	 * the property type rather than the literal's form, so a mismatched literal surfaces as a cast
	 * or number error.
	 */
	private Object typeCheckedValue(String propertyId, Object value) {
		PropertyType propType = type(propertyId);
		try {
			Object result;
			if (propType.equals(PropertyType.STRING) || propType.equals(PropertyType.ID) || propType.equals(PropertyType.URI) || propType.equals(PropertyType.HTML)) {
				result = unpackSqlString((String) value);
			} else if (propType.equals(PropertyType.DECIMAL)) {
				// The literal text is parsed as BigDecimal and then rendered into the orderable
				// string form PropertyDecimalMongo produces, so comparisons act on that string.
				result = PropertyDecimalMongo.getOrderableString(new BigDecimal((String) value));
			} else if (propType.equals(PropertyType.INTEGER)) {
				// Number literals arrive as text; "12" becomes 12L, while "1.5" throws
				// NumberFormatException, reported below as a query semantics error.
				result = new Long((String) value);
			} else if (propType.equals(PropertyType.BOOLEAN)) {
				// Boolean and datetime values must already be converted by walkBoolean and
				// walkTimestamp; a quoted string compared with such a property fails the cast
				// here.
				result = (Boolean) value;
			} else if (propType.equals(PropertyType.DATETIME)) {
				// Any property type not matched by the branches above is rejected outright.
				result = (Long) value;
			} else { // UNKNOWN
				throw new QueryNotSupportedException("<UNKNOWN> property types are not allowed in queries");
			}
			return result;
		} catch (ClassCastException exc) {
			throw new QuerySemanticsException(exc.getMessage(), exc);
		} catch (NumberFormatException exc) {
			throw new QuerySemanticsException(exc.getMessage(), exc);
		}
	}

	/**
	 * Turns a quoted SQL literal into its content: for the text 'it\'s' the quotes are stripped to
	 * it\'s, and the escape substitution then gives it's.
	 */
	private static String unpackSqlString(String internalString) {
		internalString = stripQuotes(internalString);
		internalString = substituteEscapes(internalString);
		return internalString;
	}

	/**
	 * Drops the first and last characters whatever they are, so the input must carry one quote at
	 * each end and be at least two characters long.
	 */
	private static String stripQuotes(String internalString) {
		if (internalString != null) {
			internalString = internalString.substring(1, internalString.length() - 1);
		}
		return internalString;
	}

	private static String substituteEscapes(String internalString) {
		if (internalString != null) {
			// Escaped quotes are unescaped before escaped backslashes; a literal whose content is
			// a\\ comes out as a\ because the first replacement finds no backslash-quote pair.
			internalString = internalString.replace(SQL_ESCAPE + SQL_QUOTE, SQL_QUOTE);
			internalString = internalString.replace(SQL_ESCAPE + SQL_ESCAPE, SQL_ESCAPE);
		}
		return internalString;
	}

	private PropertyType type(String propertyId) {
		return environment.getPropertyDefinition(propertyId).getPropertyType();
	}

	public HanaCondition walkNotEquals(Tree leftNode, Tree rightNode) {
		checkNotEqualsProperty(leftNode);
		return translateAsNotEquals(leftNode, rightNode);
	}

	private void checkNotEqualsProperty(Tree propertyName) {
		checkForProperty(propertyName);
		checkForProhibitedPropertyType(propertyName, SQL_NOT_EQUALS, PropertyType.BOOLEAN);
		checkForProhibitedPropertyCardinality(propertyName, SQL_NOT_EQUALS, Cardinality.MULTI);
	}

	private void checkForProhibitedPropertyType(Tree propertyName, String operator, PropertyType propertyType) {
		if (type(propertyId(propertyName)) == propertyType) {
			throw new QuerySemanticsException("'" + operator + "' operators are not allowed for "
					+ propertyType.toString() + " properties such as '" + walkExpr(propertyName) + "'");
		}
	}

	/**
	 * Mirror of translateAsEquals: under NOT the flag is cleared so '=' is emitted, then restored
	 * for the caller.
	 */
	private HanaCondition translateAsNotEquals(Tree leftNode, Tree rightNode) {
		HanaCondition result;
		if (outsideNot()) {
			String propertyId = propertyId(leftNode);
			result = onProperty(propertyId, SQL_NOT_EQUALS, typeCheckedValue(propertyId, walkExpr(rightNode)));
		} else {
			exitNot();
			result = translateAsEquals(leftNode, rightNode);
			enterNot();
		}
		return result;
	}

	public HanaCondition walkGreaterThan(Tree leftNode, Tree rightNode) {
		checkGreaterThanProperty(leftNode);
		return translateAsGreaterThan(leftNode, rightNode);
	}

	/**
	 * Ordering comparisons are refused for string-like, boolean and multi-valued properties,
	 * leaving integer, decimal and datetime; the same list guards the other three ordering
	 * operators.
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
	 * The complement of '>' is '<=': NOT (p > 5) has inNot set, so exitNot clears it,
	 * translateAsLessOrEquals emits p <= 5, and enterNot sets it again.
	 */
	private HanaCondition translateAsGreaterThan(Tree leftNode, Tree rightNode) {
		HanaCondition result;
		if (outsideNot()) {
			String propertyId = propertyId(leftNode);
			result = onProperty(propertyId, SQL_GREATER_THAN, typeCheckedValue(propertyId, walkExpr(rightNode)));
		} else {
			exitNot();
			result = translateAsLessOrEquals(leftNode, rightNode);
			enterNot();
		}
		return result;
	}

	public HanaCondition walkGreaterOrEquals(Tree leftNode, Tree rightNode) {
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

	/**
	 * The complement of '>=' is '<', and vice versa in translateAsLessThan, so the four ordering
	 * operators form two complementary pairs.
	 */
	private HanaCondition translateAsGreaterOrEquals(Tree leftNode, Tree rightNode) {
		HanaCondition result;
		if (outsideNot()) {
			String propertyId = propertyId(leftNode);
			result = onProperty(propertyId, SQL_GREATER_OR_EQUALS, typeCheckedValue(propertyId, walkExpr(rightNode)));
		} else {
			exitNot();
			result = translateAsLessThan(leftNode, rightNode);
			enterNot();
		}
		return result;
	}

	public HanaCondition walkLessThan(Tree leftNode, Tree rightNode) {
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

	private HanaCondition translateAsLessThan(Tree leftNode, Tree rightNode) {
		HanaCondition result;
		if (outsideNot()) {
			String propertyId = propertyId(leftNode);
			result = onProperty(propertyId, SQL_LESS_THAN, typeCheckedValue(propertyId, walkExpr(rightNode)));
		} else {
			exitNot();
			result = translateAsGreaterOrEquals(leftNode, rightNode);
			enterNot();
		}
		return result;
	}

	public HanaCondition walkLessOrEquals(Tree leftNode, Tree rightNode) {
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

	private HanaCondition translateAsLessOrEquals(Tree leftNode, Tree rightNode) {
		HanaCondition result;
		if (outsideNot()) {
			String propertyId = propertyId(leftNode);
			result = onProperty(propertyId, SQL_LESS_OR_EQUALS, typeCheckedValue(propertyId, walkExpr(rightNode)));
		} else {
			exitNot();
			result = translateAsGreaterThan(leftNode, rightNode);
			enterNot();
		}
		return result;
	}

	/**
	 * IN on a single-valued, non-boolean property; the right operand is expected to evaluate to a
	 * list.
	 */
	@SuppressWarnings("unchecked")
	public HanaCondition walkIn(Tree colNode, Tree listNode) {
		checkInProperty(colNode);
		return translateAsIn(colNode, listNode);
	}

	private void checkInProperty(Tree propertyName) {
		checkForProperty(propertyName);
		checkForProhibitedPropertyType(propertyName, SQL_IN, PropertyType.BOOLEAN);
		checkForProhibitedPropertyCardinality(propertyName, SQL_IN, Cardinality.MULTI);
	}

	@SuppressWarnings("unchecked")
	private HanaCondition translateAsIn(Tree colNode, Tree listNode) {
		HanaCondition result;
		if (outsideNot()) {
			String propertyId = propertyId(colNode);
			result = onProperty(propertyId, SQL_IN, typeCheckedValues(propertyId, (List<Object>) walkExpr(listNode)));
		} else {
			exitNot();
			result = translateAsNotIn(colNode, listNode);
			enterNot();
		}
		return result;
	}

	/**
	 * Applies the property's type conversion to each element in order, so one bad element fails
	 * the whole predicate.
	 */
	private List<Object> typeCheckedValues(String propertyId, List<?> values) {
		List<Object> result = new LinkedList<Object>();
		for (Object value : values) {
			result.add(typeCheckedValue(propertyId, value));
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public HanaCondition walkNotIn(Tree colNode, Tree listNode) {
		checkNotInProperty(colNode);
		return translateAsNotIn(colNode, listNode);
	}

	private void checkNotInProperty(Tree propertyName) {
		checkForProperty(propertyName);
		checkForProhibitedPropertyType(propertyName, SQL_NOT_IN, PropertyType.BOOLEAN);
		checkForProhibitedPropertyCardinality(propertyName, SQL_NOT_IN, Cardinality.MULTI);
	}

	@SuppressWarnings("unchecked")
	private HanaCondition translateAsNotIn(Tree colNode, Tree listNode) {
		HanaCondition result;
		if (outsideNot()) {
			String propertyId = propertyId(colNode);
			result = onProperty(propertyId, SQL_NOT_IN, typeCheckedValues(propertyId, (List<Object>) walkExpr(listNode)));
		} else {
			exitNot();
			result = translateAsIn(colNode, listNode);
			enterNot();
		}
		return result;
	}

	public HanaCondition walkAnyIn(Tree colNode, Tree listNode) {
		checkInAnyProperty(colNode);
		return translateAsAnyIn(colNode, listNode);
	}

	/**
	 * ANY operators demand a multi-valued property, the opposite of the single-valued checks used
	 * elsewhere.
	 */
	private void checkInAnyProperty(Tree propertyName) {
		checkForProperty(propertyName);
		checkForProhibitedPropertyCardinality(propertyName, SQL_IN_ANY, Cardinality.SINGLE);
	}

	/**
	 * ANY p IN ('a','b') becomes ('a' MEMBER OF p) OR ('b' MEMBER OF p), one equals-any term per
	 * list child, each built through translateAsEqAny so it follows the current NOT state.
	 */
	private HanaCondition translateAsAnyIn(Tree colNode, Tree listNode) {
		HanaCondition result;
		if (outsideNot()) {
			HanaCondition[] memberOfs = new HanaCondition[listNode.getChildCount()];
			for (int i = 0; i < listNode.getChildCount(); i++) {
				memberOfs[i] = translateAsEqAny(listNode.getChild(i), colNode);
			}
			result = or(memberOfs);
		} else {
			exitNot();
			result = translateAsAnyNotIn(colNode, listNode);
			enterNot();
		}
		return result;
	}

	public HanaCondition walkAnyNotIn(Tree colNode, Tree listNode) {
		checkNotInAnyProperty(colNode);
		return translateAsAnyNotIn(colNode, listNode);
	}

	private void checkNotInAnyProperty(Tree propertyName) {
		checkForProperty(propertyName);
		checkForProhibitedPropertyCardinality(propertyName, SQL_NOT_IN_ANY, Cardinality.SINGLE);
	}

	/**
	 * ANY p NOT IN ('a','b') becomes ('a' NOT MEMBER OF p) AND ('b' NOT MEMBER OF p); under NOT it
	 * is translated as ANY IN with the flag cleared.
	 */
	private HanaCondition translateAsAnyNotIn(Tree colNode, Tree listNode) {
		HanaCondition result;
		if (outsideNot()) {
			HanaCondition[] notMemberOfs = new HanaCondition[listNode.getChildCount()];
			for (int i = 0; i < listNode.getChildCount(); i++) {
				notMemberOfs[i] = translateAsNotEqAny(listNode.getChild(i), colNode);
			}
			result = and(notMemberOfs);
		} else {
			exitNot();
			result = translateAsAnyIn(colNode, listNode);
			enterNot();
		}
		return result;
	}

	/**
	 * Operand order is literal first, column second, as in 'x' = ANY p; the cardinality check is
	 * therefore run on the second operand.
	 */
	public HanaCondition walkEqAny(Tree literalNode, Tree colNode) {
		checkEqAnyProperty(colNode);
		return translateAsEqAny(literalNode, colNode);
	}

	private void checkEqAnyProperty(Tree propertyName) {
		checkForProperty(propertyName);
		checkForProhibitedPropertyCardinality(propertyName, SQL_EQUALS_ANY, Cardinality.SINGLE);
	}

	/**
	 * The condition is built inverted, value on the left and property on the right, as value
	 * MEMBER OF property.
	 */
	private HanaCondition translateAsEqAny(Tree literalNode, Tree colNode) {
		HanaCondition result;
		if (outsideNot()) {
			String propertyId = propertyId(colNode);
			result = onPropertyInverted(typeCheckedValue(propertyId, walkExpr(literalNode)), "MEMBER OF", propertyId);
		} else {
			exitNot();
			result = translateAsNotEqAny(literalNode, colNode);
			enterNot();
		}
		return result;
	}

	private HanaCondition translateAsNotEqAny(Tree literalNode, Tree colNode) {
		HanaCondition result;
		if (outsideNot()) {
			String propertyId = propertyId(colNode);
			result = onPropertyInverted(typeCheckedValue(propertyId, walkExpr(literalNode)), "NOT MEMBER OF", propertyId);
		} else {
			exitNot();
			result = translateAsEqAny(literalNode, colNode);
			enterNot();
		}
		return result;
	}

	public HanaCondition walkIsNull(Tree colNode) {
		checkIsNullProperty(colNode);
		return translateAsIsNull(colNode);
	}

	private void checkIsNullProperty(Tree propertyName) {
		checkForProperty(propertyName);
	}

	/**
	 * When the Workarounds check returns true, or the property is single-valued, the single-valued
	 * form is used; only a multi-valued property with the check false gets the multi-valued form,
	 * returned directly.
	 */
	private HanaCondition translateAsIsNull(Tree colNode) {
		HanaCondition result;
		if (outsideNot()) {
			String propertyId = propertyId(colNode);
			if (Workarounds.ngpEcm323Closed() || cardinality(propertyId) != Cardinality.MULTI) {
				result = isNotSetSingleValued(propertyId);
			} else {
				return isNotSetMultiValued(propertyId);
			}
		} else {
			exitNot();
			result = translateAsIsNotNull(colNode);
			enterNot();
		}
		return result;
	}

	public HanaCondition walkIsNotNull(Tree colNode) {
		checkIsNotNullProperty(colNode);
		return translateAsIsNotNull(colNode);
	}

	private void checkIsNotNullProperty(Tree propertyName) {
		checkForProperty(propertyName);
	}

	/**
	 * Same branch choice as translateAsIsNull, with IS NULL as the complement used under NOT.
	 */
	private HanaCondition translateAsIsNotNull(Tree colNode) {
		HanaCondition result;
		if (outsideNot()) {
			String propertyId = propertyId(colNode);
			if (Workarounds.ngpEcm323Closed() || cardinality(propertyId) != Cardinality.MULTI) {
				result = isSetSingleValued(propertyId);
			} else {
				return isSetMultiValued(propertyId);
			}
		} else {
			exitNot();
			result = translateAsIsNull(colNode);
			enterNot();
		}
		return result;
	}

	public HanaCondition walkLike(Tree colNode, Tree stringNode) {
		checkLikePropertyType(colNode);
		return translateAsLike(colNode, stringNode);
	}

	/**
	 * LIKE is allowed only on single-valued string, URI and HTML properties; every other type is
	 * rejected by the checks below.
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
	 * The pattern is unpacked like any string literal, and the trailing ESCAPE clause declares
	 * backslash as the pattern escape character.
	 */
	private HanaCondition translateAsLike(Tree colNode, Tree stringNode) {
		HanaCondition result;
		if (outsideNot()) {
			String propertyId = propertyId(colNode);
			result = onProperty(propertyId, SQL_LIKE, typeCheckedValue(propertyId, walkExpr(stringNode)), "ESCAPE '\\'");
		} else {
			exitNot();
			result = translateAsNotLike(colNode, stringNode);
			enterNot();
		}
		return result;
	}

	public HanaCondition walkNotLike(Tree colNode, Tree stringNode) {
		checkNotLikePropertyType(colNode);
		return translateAsNotLike(colNode, stringNode);
	}

	private void checkNotLikePropertyType(Tree propertyName) {
		checkForProperty(propertyName);
		checkForProhibitedPropertyType(propertyName, SQL_NOT_LIKE, PropertyType.ID);
		checkForProhibitedPropertyType(propertyName, SQL_NOT_LIKE, PropertyType.DECIMAL);
		checkForProhibitedPropertyType(propertyName, SQL_NOT_LIKE, PropertyType.INTEGER);
		checkForProhibitedPropertyType(propertyName, SQL_NOT_LIKE, PropertyType.BOOLEAN);
		checkForProhibitedPropertyType(propertyName, SQL_NOT_LIKE, PropertyType.DATETIME);
		checkForProhibitedPropertyCardinality(propertyName, SQL_NOT_LIKE, Cardinality.MULTI);
	}

	private HanaCondition translateAsNotLike(Tree colNode, Tree stringNode) {
		HanaCondition result;
		if (outsideNot()) {
			String propertyId = propertyId(colNode);
			result = onProperty(propertyId, SQL_NOT_LIKE, typeCheckedValue(propertyId, walkExpr(stringNode)), "ESCAPE '\\'");
		} else {
			exitNot();
			result = translateAsLike(colNode, stringNode);
			enterNot();
		}
		return result;
	}

	/**
	 * The qualifier is not consulted; the one-CONTAINS rule is enforced before translation so the
	 * flag is set even when translation later throws.
	 */
	public HanaCondition walkContains(Tree qualNode, Tree queryNode) {
		checkForOtherContainsPredicates();
		return translateAsContains(queryNode);
	}

	private void checkForOtherContainsPredicates() {
		if (containsPredicateEncountered) {
			throw new QuerySemanticsException("At most one 'CONTAINS' operator is allowed in queries");
		}
		containsPredicateEncountered = true;
	}

	/**
	 * Unlike comparisons, a full-text condition has no complementary form, so under NOT it is
	 * wrapped in not().
	 */
	private HanaCondition translateAsContains(Tree queryNode) {
		HanaCondition contains = containing(translateSearchString(queryNode), languages);
		return outsideNot() ? contains : not(contains);
	}

	/**
	 * Renders the search expression tree as a search string; for an AND of a, NOT b and (c OR d)
	 * the result is a -b c OR d.
	 */
	private String translateSearchString(Tree node) {
		switch (node.getType()) {
		case 15:
			return translateSearchTerm(node);
		case 14:
			return translatePhraseSearchString(node);
		case 11:
			return translateNegatedSearchString(node.getChild(0));
		case 10:
			return translateAndSearchString(node);
		case 12:
			return translateOrSearchString(node);
		default:
			return translateOtherSearchString(node);
		}
	}

	/**
	 * Negation becomes a leading minus on the translated child.
	 */
	private String translateNegatedSearchString(Tree node) {
		return "" + '-' + translateSearchString(node);
	}

	private String translateAndSearchString(Tree andNode) {
		return translateMultiSearchString(andNode, " ");
	}

	/**
	 * Joins the translated children with the operator, adding it only between children, so a
	 * single child yields its own text and no children yield an empty string.
	 */
	private String translateMultiSearchString(Tree rootNode, String operator) {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < rootNode.getChildCount(); i++) {
			result.append(translateSearchString(rootNode.getChild(i)));
			if (i < rootNode.getChildCount() - 1) {
				result.append(operator);
			}
		}
		return result.toString();
	}

	private String translateOrSearchString(Tree orNode) {
		return translateMultiSearchString(orNode, " OR ");
	}

	private static String translatePhraseSearchString(Tree phrase) {
		return phrase.getText();
	}

	private static String translateOtherSearchString(Tree node) {
		throw new QueryNotSupportedException("<UNKNOWN> search expressions are not allowed in 'CONTAINS' operators");
	}

	public String translateSearchTerm(Tree node) {
		checkForSpecialCharacters(node.getText());
		return node.getText();
	}

	/**
	 * matches tests the entire term, so a term is rejected only when it consists of exactly one of
	 * the characters minus, quote, asterisk, question mark or backslash.
	 */
	private static void checkForSpecialCharacters(String term) {
		if (term.matches("[\\-'\\*\\?\\\\]")) {
			throw new QueryNotSupportedException("Escaping of special characters other "
					+ "than '\"' is not supported in 'CONTAINS' operators");
		}
	}

	public HanaCondition walkInFolder(Tree qualNode, Tree paramNode) {
		checkQualifier("IN_FOLDER", qualNode);
		return translateInFolder(paramNode);
	}

	/**
	 * A null qualifier, from the one-argument form, skips the check; otherwise the qualifier is
	 * resolved through the aliases to a type definition and secondary types are refused.
	 */
	private void checkQualifier(String operator, Tree node) {
		if (node != null) {
			TypeDefinition typeDefinition = typeDefinition(node);
			if (typeDefinition.getBaseTypeId() == BaseTypeId.CMIS_SECONDARY) {
				throw new QuerySemanticsException("'" + operator + "' operators are not allowed on secondary types such as '" + typeDefinition.getQueryName() + "'");
			}
		}
	}

	private TypeDefinition typeDefinition(Tree node) {
		String queryName = this.queryName((String) walkExpr(node));
		TypeDefinition type = environment.getTypeByQueryName(queryName);
		return type;
	}

	/**
	 * The folder id is unpacked from its quoted literal and matched against the sap:parentIds
	 * collection; under NOT the NOT MEMBER OF form is emitted.
	 */
	public HanaCondition translateInFolder(Tree node) {
		String folderId = unpackSqlString((String) walkExpr(node));
		HanaCondition result;
		if (outsideNot()) {
			result = onPropertyInverted(folderId, "MEMBER OF", "sap:parentIds");
		} else {
			exitNot();
			result = onPropertyInverted(folderId, "NOT MEMBER OF", "sap:parentIds");
			enterNot();
		}
		return result;
	}

	public HanaCondition walkInTree(Tree qualNode, Tree paramNode) {
		checkQualifier("IN_TREE", qualNode);
		return translateInTree(paramNode);
	}

	/**
	 * Subtree membership is expressed as cmis:objectId IN a subselect of object ids from the
	 * object tree copy within the folder's subtree; under NOT the subselect is kept and the
	 * operator becomes NOT IN.
	 */
	public HanaCondition translateInTree(Tree node) {
		String folderId = unpackSqlString((String) walkExpr(node));
		HanaCondition result;
		if (outsideNot()) {
			result = onProperty("cmis:objectId", "IN", select(objectIds()).from(objectTreesCopy()).thatAre(withinSubTreeOf(folderId)));
		} else {
			exitNot();
			result = onProperty("cmis:objectId", "NOT IN", select(objectIds()).from(objectTreesCopy()).thatAre(withinSubTreeOf(folderId)));
			enterNot();
		}
		return result;
	}

	/**
	 * The node must be a PreparsedList; its prepared list is returned as is, without walking
	 * children.
	 */
	private static List<String> getList(Tree node) {
		return ((PreparsedList) node).getList();
	}

	private static HanaCondition walkOtherPredicate(Tree node) {
		throw new QueryNotSupportedException("<UNKNOWN> operators are not allowed in queries");
	}

	/**
	 * Returns raw values: text for numbers, strings and ids, a Boolean, epoch milliseconds for
	 * timestamps, or a List; typing against the property happens later in typeCheckedValue.
	 */
	public Object walkExpr(Tree node) {
		switch (node.getType()) {
		case 10:
			return walkBoolean(node);
		case 50:
			return walkNumber(node);
		case 64:
			return walkString(node);
		case 69:
			return walkTimestamp(node);
		case 26:
			return walkId(node);
		case 12:
			return walkCol(node);
		case 40:
			return getList(node);
		case 32:
			return walkList(node);
		default:
			return HanaDbPredicateWalker.walkOtherExpr(node);
		}
	}

	/**
	 * Walks each child in order, so nested lists come back as nested Lists.
	 */
	public Object walkList(Tree node) {
		List<Object> result = new LinkedList<Object>();
		for (int i = 0; i < node.getChildCount(); i++) {
			result.add(walkExpr(node.getChild(i)));
		}
		return result;
	}

	/**
	 * Boolean.valueOf yields true only for text equal to true ignoring case; any other text gives
	 * false.
	 */
	public Object walkBoolean(Tree node) {
		return Boolean.valueOf(node.getText());
	}

	/**
	 * Kept as text so typeCheckedValue can parse it as Long or BigDecimal according to the
	 * property type.
	 */
	public Object walkNumber(Tree node) {
		return node.getText();
	}

	/**
	 * The text still carries its surrounding quotes and escapes; unpackSqlString removes them
	 * later.
	 */
	public Object walkString(Tree node) {
		return node.getText();
	}

	/**
	 * Keeps the text between the first quote and the last character, which must be the closing
	 * quote, and parses it with CalendarHelper into epoch milliseconds returned as a Long.
	 */
	public Object walkTimestamp(Tree node) {
		try {
			String s = node.getText();
			s = s.substring(s.indexOf('\'') + 1, s.length() - 1);
			return CalendarHelper.fromString(s).getTimeInMillis();
		} catch (IllegalArgumentException e) {
			throw new QuerySemanticsException("Syntax error in TIMESTAMP literal", e);
		}
	}

	public Object walkId(Tree node) {
		return node.getText();
	}

	/**
	 * Any qualifier children before the last one are ignored, so qualified and unqualified column
	 * references resolve the same property.
	 */
	public Object walkCol(Tree node) {
		// the column name is the last child
		return node.getChild(node.getChildCount() - 1).getText();
	}

	private static BasicDBObject walkOtherExpr(Tree node) {
		throw new QueryNotSupportedException("<UNKNOWN> expression types are not allowed in queries");
	}

	/**
	 * Builds a new BasicDBObject from the map returned by toMap of the given one.
	 */
	public static BasicDBObject cloneDbObject(BasicDBObject dbObject) {
		return new BasicDBObject(dbObject.toMap());
	}

}
