/*
 * Translates the parsed WHERE clause of a CMIS query, given as an ANTLR tree, into a Condition
 * tree, validating each predicate against the property and type definitions supplied by an
 * Environment. walkPredicate hands the root to translateAsPredicate. That method dispatches on
 * token type to a walkX method, which first checks the property operand (known, allowed type,
 * allowed cardinality) and then calls a translateAsX method. The translateAsX method resolves the
 * property id, converts the literal through walkExpr and typeCheckedValue, and builds the
 * Condition. NOT is applied by a shared inNot flag that makes each leaf emit its complementary
 * condition, and CONTAINS search expressions are rewritten into a query string. The instance keeps
 * mutable walk state, so one instance serves one query walk at a time.
 */
package com.sap.ecm.gateway.cmis.queries;

import com.mongodb.BasicDBObject;
import com.sap.ecm.gateway.commons.exceptions.QueryNotSupportedException;
import com.sap.ecm.gateway.commons.exceptions.QuerySemanticsException;
import com.sap.ecm.gateway.data.property.PropertyDecimalMongo;
import com.sap.ecm.gateway.elastic.Condition;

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

public class ElasticPredicateWalker {

	/**
	 * Backslash used in query string literals and LIKE patterns to escape quotes, backslashes and
	 * wildcards; also the prefix of ESCAPED_REGEX_QUOTE.
	 */
	private static final String SQL_ESCAPE = "\\";
	/**
	 * Negative lookbehind prefix: the doubled backslash pair matches one literal backslash as a
	 * regex, so a wildcard after this prefix matches only when not preceded by a backslash.
	 * Example: in a\%b% only the final % matches.
	 */
	private static final String NO_SQL_ESCAPE = "(?<!" + "\\\\" + ")";
	/**
	 * Regex text inserted for each unescaped % in a LIKE pattern.
	 */
	private static final String REGEX_ANY = ".*";
	/**
	 * Prefix put before reserved characters in CONTAINS search words.
	 */
	private static final String REGEX_ESCAPE = "\\";

	/**
	 * Language codes passed unchanged to every CONTAINS condition.
	 */
	private String[] languages;
	/**
	 * Resolves query names to property ids, property definitions and type definitions; every check
	 * and translation that names a property goes through it.
	 */
	private Environment environment;
	/**
	 * Maps select-list aliases to query names; names missing from the map are used as they are.
	 */
	private Map<String, String> selectAliases;
	
	/**
	 * Set by the first CONTAINS and never reset, so a second CONTAINS over the instance's lifetime
	 * is rejected; walkPredicate also reads it to decide whether to return the translation.
	 */
	private boolean containsPredicateEncountered = false;
	/**
	 * True while an odd number of NOTs encloses the node being translated; each translateAs method
	 * reads it to choose between its own condition and the complement, and clears it before
	 * building the complement so that part is built in positive mode.
	 */
	private boolean inNot = false;
	
	public ElasticPredicateWalker(String[] languages, Environment environment, Map<String, String> selectAliases){
		
		this.languages = languages;
		this.environment = environment;
		this.selectAliases = selectAliases;
	}

	/**
	 * Translates the whole tree but returns the result only when a CONTAINS predicate occurred
	 * somewhere in it; otherwise it returns null, even if other predicates were translated.
	 * Validation exceptions propagate to the caller.
	 */
	public Condition walkPredicate(Tree node) {
		
		Condition translation = translateAsPredicate(node);
		
		if(containsPredicateEncountered)
			return translation;
		else
			return null;
	}

	// Dispatches on the query parser's token type of the predicate node.
	public Condition translateAsPredicate(Tree node) {
		
		Condition ret = null;
		// A null node yields a null Condition rather than an exception.
		if( node != null ) {
			switch(node.getType()) {
				case 19: // =
					ret = walkEquals( node.getChild( 0 ), node.getChild( 1 ) );
					break;
				case 24: // >
					ret =  walkGreaterThan( node.getChild( 0 ), node.getChild( 1 ) );
					break;
				case 25: // >=
					ret =  walkGreaterOrEquals( node.getChild( 0 ), node.getChild( 1 ) );
					break;
				case 42: // <
					ret = walkLessThan( node.getChild( 0 ), node.getChild( 1 ) );
					break;
				case 43: // <=
					ret =  walkLessOrEquals( node.getChild( 0 ), node.getChild( 1 ) );
					break;
				case 27: // IN
					ret =  walkIn( node.getChild( 0 ), node.getChild( 1 ) );
					break;
				case 45: // NOT
					ret =  walkNot( node.getChild( 0 ) );
					break;
				case 4: // AND
					ret =  walkAnd( node.getChild( 0 ), node.getChild( 1 ) );
					break;
				case 52: // OR
					ret =  walkOr( node.getChild( 0 ), node.getChild( 1 ) );
					break;
				case 39: // LIKE
					ret =  walkLike( node.getChild( 0 ), node.getChild( 1 ) );
					break;
				case 14: // CONTAINS
					// CONTAINS, IN_FOLDER and IN_TREE accept an optional leading qualifier; with a
					// single child the qualifier is passed as null and that child is the argument.
					ret = walkContains( ( node.getChildCount() > 1 ) ? node.getChild( 0 ) : null, 
										( node.getChildCount() > 1 ) ? node.getChild( 1 ) : node.getChild( 0 ) );
					break;
				case 31: // IN_FOLDER
					ret =  walkInFolder( ( node.getChildCount() > 1 ) ? node.getChild( 0 ) : null, 
										 ( node.getChildCount() > 1 ) ? node.getChild( 1 ) : node.getChild( 0 ) );
					break;
				case 33: // IN_TREE
					ret =  walkInTree( ( node.getChildCount() > 1 ) ? node.getChild( 0 ) : null, 
									   ( node.getChildCount() > 1 ) ? node.getChild( 1 ) : node.getChild( 0 ) );
					break;
				case 44: // <>
					ret =  walkNotEquals( node.getChild( 0 ), node.getChild( 1 ) );
					break;
				case 48: // NOT LIKE
					ret =  walkNotLike( node.getChild( 0 ), node.getChild( 1 ) );
					break;
				case 46: // NOT IN
					ret =  walkNotIn( node.getChild( 0 ), node.getChild( 1 ) );
					break;
				case 36: // IS NULL
					ret =  walkIsNull( node.getChild( 0 ) );
					break;
				case 35: // IS NOT NULL
					ret =  walkIsNotNull( node.getChild( 0 ) );
					break;
				case 20: // = ANY
					ret =  walkEqAny( node.getChild( 0 ), node.getChild( 1 ) );
					break;
				case 30: // ANY IN
					ret =  walkAnyIn( node.getChild( 0 ), node.getChild( 1 ) );
					break;
				case 47: // ANY NOT IN
					ret =  walkAnyNotIn( node.getChild( 0 ), node.getChild( 1 ) );
					break;
				default:
					// Any other token type ends the walk with QueryNotSupportedException.
					ret =  walkOtherPredicate( node );
					break;
			}
		}

		return ret;
	}

	/**
	 * Builds no negation node itself: it flips inNot for the subtree so the leaf translations emit
	 * their complements, then flips it back. Two nested NOTs flip the flag twice and so cancel
	 * out.
	 */
	public Condition walkNot( Tree node ) {
		enterNot();
		Condition result = translateAsPredicate(node);
		exitNot();
		return result;
	}

	private void enterNot() {
		inNot = !inNot;
	}

	private void exitNot() {
		inNot = !inNot;
	}

	/**
	 * Under NOT the AND is translated in positive mode and wrapped in one negation, because its
	 * children are not complemented one by one. The flag is cleared for the children and restored
	 * afterwards. Example: NOT (a = 1 AND b = 2) gives not(and(a = 1, b = 2)).
	 */
	public Condition walkAnd( Tree leftNode, Tree rightNode ) {
		Condition result;
		if( outsideNot() )
			result = translateAsAnd(leftNode, rightNode);
		else
		{
			exitNot();
			result = Condition.not(translateAsAnd(leftNode, rightNode));
			enterNot();
		}
		return result;
	}

	private boolean outsideNot() {
		return !inNot;
	}

	private Condition translateAsAnd(Tree leftNode, Tree rightNode) {
		Condition left = translateAsPredicate( leftNode );
		Condition right = translateAsPredicate( rightNode );
		return Condition.and(left, right);
	}

	/**
	 * Same scheme as walkAnd: under NOT the OR is translated positively and wrapped in a single
	 * negation.
	 */
	public Condition walkOr( Tree leftNode, Tree rightNode ) {
		Condition ret;
		if( outsideNot() )
			ret = translateAsOr( leftNode, rightNode );
		else
		{
			exitNot();
			ret = Condition.not(translateAsOr( leftNode, rightNode ));	
			enterNot();
		}
		return ret;
	}

	private Condition translateAsOr(Tree leftNode, Tree rightNode) {
		Condition left = translateAsPredicate( leftNode );
		Condition right = translateAsPredicate( rightNode );
		return Condition.or(left, right);
	}

	/**
	 * Each walk method validates the property operand before translating, so a
	 * QuerySemanticsException stops the walk before any condition is built. Equality is rejected
	 * for multi-valued properties.
	 */
	public Condition walkEquals( Tree leftNode, Tree rightNode ) {
		checkEqualsProperty( leftNode );
		return translateAsEquals( leftNode, rightNode );
	}

	private void checkEqualsProperty( Tree propertyName ) {
		checkForProperty( propertyName );
		checkForProhibitedPropertyCardinality( propertyName, SQL_EQUALS, Cardinality.MULTI );
	}

	/**
	 * Must run before the type and cardinality checks: those pass the resolved id to
	 * environment.getPropertyDefinition, and this check ensures the id is not null.
	 */
	private void checkForProperty(Tree propertyName) {
		if( propertyId( propertyName ) == null )
			throw new QuerySemanticsException( "'" + walkExpr( propertyName ) + "' is an unknown property for the specified object type(s)" );

	}

	/**
	 * The error message names the operator, the cardinality and the property as written in the
	 * query.
	 */
	private void checkForProhibitedPropertyCardinality( Tree propertyName, String operator, Cardinality cardinality ) {
		if( cardinality( propertyId( propertyName ) ) == cardinality )
			throw new QuerySemanticsException( "'" + operator + "' operators are not allowed for " + cardinality.toString() + " properties such as '" + walkExpr( propertyName ) + "'" );
	}

	private Cardinality cardinality(String propertyId) {
		return environment.getPropertyDefinition(propertyId).getCardinality();
	}

	/**
	 * Positive mode builds a term condition on the resolved id with the converted right operand.
	 * Under NOT it clears the flag, builds the not-equals form and sets the flag again, so
	 * enclosing translations still see it.
	 */
	private Condition translateAsEquals( Tree leftNode, Tree rightNode ) {
		Condition result;
		if( outsideNot() ) {
			String propertyId = propertyId( leftNode );
			result = Condition.propertyTerm( propertyId, typeCheckedValue( propertyId, walkExpr( rightNode ) ) );
		} else {
			exitNot();
			result = translateAsNotEquals( leftNode, rightNode );
			enterNot();
		}
		return result;
	}

	/**
	 * Resolves an operand in three steps: walkExpr gives the name text (for a column node, its
	 * last child), selectAliases maps an alias to its query name, and the environment maps the
	 * query name to an id. A null result means the property is unknown.
	 */
	private String propertyId( Tree node ) {
		String actualQueryName = (String) walkExpr( node );
		String queryName = queryName(actualQueryName);
		
		String result = environment.getPropertyIdForQueryName(queryName);
		return result;
	}

	private String queryName(String actualQueryName) {
		if( !selectAliases.containsKey(actualQueryName))
			return actualQueryName;
		else
			return selectAliases.get(actualQueryName);
	}

	/**
	 * Converts a literal from walkExpr into the form used for the property's type. String-like
	 * types lose their SQL quotes and escapes; DECIMAL text goes through BigDecimal to
	 * PropertyDecimalMongo's orderable string; INTEGER text is parsed to Long; BOOLEAN and
	 * DATETIME values must already be the Boolean and Long from walkBoolean and walkTimestamp.
	 * Example: an INTEGER property compared to 'abc' gives new Long("'abc'"), which throws
	 * NumberFormatException.
	 */
	private Object typeCheckedValue(String propertyId, Object value) {
		PropertyType propType = type(propertyId);

		try {
			Object result;
			if(	propType.equals( PropertyType.STRING ) || 
				propType.equals( PropertyType.ID  ) || 
				propType.equals( PropertyType.URI  ) ||
				propType.equals( PropertyType.HTML  ) )
				
				result = unpackSqlString((String) value);
			else if( propType.equals( PropertyType.DECIMAL  ) )
				result = PropertyDecimalMongo.getOrderableString(new BigDecimal( (String) value ) );
			else if( propType.equals( PropertyType.INTEGER  ) )
				result = new Long((String) value);
			else if( propType.equals( PropertyType.BOOLEAN  ) )
				result = (Boolean) value;
			else if( propType.equals( PropertyType.DATETIME  ) )
				result = (Long) value;
			else
				throw new QueryNotSupportedException( "<UNKNOWN> property types are not allowed in queries" );
	
			return result;
		} catch( ClassCastException exc ) {
			throw new QuerySemanticsException(exc.getMessage(), exc);
		} catch( NumberFormatException exc ) {
			throw new QuerySemanticsException(exc.getMessage(), exc);
		}
	}

	/**
	 * Turns a SQL string literal into its value by dropping the enclosing quotes and then undoing
	 * escapes. Example: 'it\'s' becomes it\'s, then it's.
	 */
	private static String unpackSqlString( String internalString ) {
	
		internalString = stripQuotes( internalString );
			
		internalString = substituteEscapes( internalString );
		
		return internalString;
	}

	/**
	 * Removes the first and last characters without checking them, so it relies on the literal
	 * arriving with its quotes; null passes through unchanged.
	 */
	private static String stripQuotes( String internalString ) {
	
		if( internalString != null )
			internalString = internalString.substring( 1, internalString.length() - 1 );
		return internalString;
	}

	/**
	 * Escaped quotes are replaced first, then each doubled backslash collapses to one.
	 */
	private static String substituteEscapes( String internalString ) {
	
		if( internalString != null ) {
			internalString = internalString.replace( SQL_ESCAPE + SQL_QUOTE, SQL_QUOTE );
			internalString = internalString.replace( SQL_ESCAPE + SQL_ESCAPE, SQL_ESCAPE );
		}
		return internalString;
	}

	private PropertyType type(String propertyId) {
		return environment.getPropertyDefinition(propertyId).getPropertyType();
	}

	/**
	 * Not-equals also rejects BOOLEAN properties, besides multi-valued ones.
	 */
	public Condition walkNotEquals( Tree leftNode, Tree rightNode ) {
		checkNotEqualsProperty( leftNode );
		return translateAsNotEquals( leftNode, rightNode );
	}

	private void checkNotEqualsProperty(Tree propertyName) {
		checkForProperty( propertyName );
		checkForProhibitedPropertyType( propertyName, SQL_NOT_EQUALS, PropertyType.BOOLEAN );
		checkForProhibitedPropertyCardinality( propertyName, SQL_NOT_EQUALS, Cardinality.MULTI );
	}

	private void checkForProhibitedPropertyType(Tree propertyName, String operator, PropertyType prohibitedType) {
		if( type( propertyId( propertyName ) ) == prohibitedType )
			throw new QuerySemanticsException( "'" + operator + "' operators are not allowed for " + prohibitedType.toString() + " properties such as '" + walkExpr( propertyName ) + "'" );
	}

	/**
	 * Positive mode negates a term condition; under NOT it resolves to plain equality, so NOT (a
	 * <> 1) becomes the term a = 1.
	 */
	private Condition translateAsNotEquals( Tree leftNode, Tree rightNode ) {
		Condition result;
		if( outsideNot() ){
			String propertyId = propertyId( leftNode );
			result = Condition.not(Condition.propertyTerm( propertyId, typeCheckedValue( propertyId, walkExpr( rightNode ) ) ));
		}
		else
		{
			exitNot();
			result = translateAsEquals( leftNode, rightNode );
			enterNot();
		}
		return result;
	}

	/**
	 * Ordering comparisons reject STRING, ID, URI, HTML and BOOLEAN properties and multi-valued
	 * ones, which leaves DECIMAL, INTEGER and DATETIME.
	 */
	public Condition walkGreaterThan( Tree leftNode, Tree rightNode ) {
		checkGreaterThanProperty( leftNode );
		return translateAsGreaterThan( leftNode, rightNode );
	}

	private void checkGreaterThanProperty( Tree propertyName ) {
		checkForProperty( propertyName );
		checkForProhibitedPropertyType( propertyName, SQL_GREATER_THAN, PropertyType.STRING );
		checkForProhibitedPropertyType( propertyName, SQL_GREATER_THAN, PropertyType.ID );
		checkForProhibitedPropertyType( propertyName, SQL_GREATER_THAN, PropertyType.URI );
		checkForProhibitedPropertyType( propertyName, SQL_GREATER_THAN, PropertyType.HTML );
		checkForProhibitedPropertyType( propertyName, SQL_GREATER_THAN, PropertyType.BOOLEAN );
		checkForProhibitedPropertyCardinality( propertyName, SQL_GREATER_THAN, Cardinality.MULTI );
	}

	/**
	 * Under NOT, a > b becomes a <= b. The four comparison translators form two complementary
	 * pairs, gt with lte and gte with lt. Example: NOT (size > 10) yields the lte comparison with
	 * 10.
	 */
	private Condition translateAsGreaterThan( Tree leftNode, Tree rightNode ) {
		Condition result;
		if( outsideNot() ){
			String propertyId = propertyId( leftNode );
			result = Condition.propertyCompare( propertyId, "gt",  typeCheckedValue( propertyId, walkExpr( rightNode ) ));
		}
		
		else
		{
			exitNot();
			result = translateAsLessOrEquals( leftNode, rightNode );
			enterNot();
		}
		return result;
	}

	public Condition walkGreaterOrEquals( Tree leftNode, Tree rightNode ) {
		checkGreaterOrEqualsProperty( leftNode );
		return translateAsGreaterOrEquals( leftNode, rightNode );
	}

	private void checkGreaterOrEqualsProperty(Tree propertyName) {
		checkForProperty( propertyName );
		checkForProhibitedPropertyType( propertyName, SQL_GREATER_OR_EQUALS, PropertyType.STRING );
		checkForProhibitedPropertyType( propertyName, SQL_GREATER_OR_EQUALS, PropertyType.ID );
		checkForProhibitedPropertyType( propertyName, SQL_GREATER_OR_EQUALS, PropertyType.URI );
		checkForProhibitedPropertyType( propertyName, SQL_GREATER_OR_EQUALS, PropertyType.HTML );
		checkForProhibitedPropertyType( propertyName, SQL_GREATER_OR_EQUALS, PropertyType.BOOLEAN );
		checkForProhibitedPropertyCardinality( propertyName, SQL_GREATER_OR_EQUALS, Cardinality.MULTI );
	}

	/**
	 * Complement under NOT is lt, reached through translateAsLessThan.
	 */
	private Condition translateAsGreaterOrEquals( Tree leftNode, Tree rightNode ) {
		Condition result;
		if( outsideNot() ){
			String propertyId = propertyId( leftNode );
			result = Condition.propertyCompare( propertyId, "gte", typeCheckedValue( propertyId, walkExpr( rightNode ) ) );
		}
		
		else
		{
			exitNot();
			result = translateAsLessThan( leftNode, rightNode );
			enterNot();
		}
		return result;

	}

	public Condition walkLessThan( Tree leftNode, Tree rightNode ) {
		checkLessThanProperty( leftNode );
		return translateAsLessThan( leftNode, rightNode );
	}

	private void checkLessThanProperty( Tree propertyName) {
		checkForProperty( propertyName );
		checkForProhibitedPropertyType( propertyName, SQL_LESS_THAN, PropertyType.STRING );
		checkForProhibitedPropertyType( propertyName, SQL_LESS_THAN, PropertyType.ID );
		checkForProhibitedPropertyType( propertyName, SQL_LESS_THAN, PropertyType.URI );
		checkForProhibitedPropertyType( propertyName, SQL_LESS_THAN, PropertyType.HTML );
		checkForProhibitedPropertyType( propertyName, SQL_LESS_THAN, PropertyType.BOOLEAN );
		checkForProhibitedPropertyCardinality( propertyName, SQL_LESS_THAN, Cardinality.MULTI );
	}

	/**
	 * Complement under NOT is gte.
	 */
	private Condition translateAsLessThan( Tree leftNode, Tree rightNode ) {
		Condition result;
		if( outsideNot() ){
			String propertyId = propertyId( leftNode );
			result = Condition.propertyCompare( propertyId, "lt", typeCheckedValue( propertyId, walkExpr( rightNode ) ) );
		}
		
		else
		{
			exitNot();
			result = translateAsGreaterOrEquals( leftNode, rightNode );
			enterNot();
		}
		return result;
	}

	public Condition walkLessOrEquals( Tree leftNode, Tree rightNode ) {
		checkLessOrEqualsProperty( leftNode );
		return translateAsLessOrEquals( leftNode, rightNode );
	}

	private void checkLessOrEqualsProperty(Tree propertyName) {
		checkForProperty( propertyName );
		checkForProhibitedPropertyType( propertyName, SQL_LESS_OR_EQUALS, PropertyType.STRING );
		checkForProhibitedPropertyType( propertyName, SQL_LESS_OR_EQUALS, PropertyType.ID );
		checkForProhibitedPropertyType( propertyName, SQL_LESS_OR_EQUALS, PropertyType.URI );
		checkForProhibitedPropertyType( propertyName, SQL_LESS_OR_EQUALS, PropertyType.HTML );
		checkForProhibitedPropertyType( propertyName, SQL_LESS_OR_EQUALS, PropertyType.BOOLEAN );
		checkForProhibitedPropertyCardinality( propertyName, SQL_LESS_OR_EQUALS, Cardinality.MULTI );
	}

	/**
	 * Complement under NOT is gt.
	 */
	private Condition translateAsLessOrEquals( Tree leftNode, Tree rightNode ) {
		Condition result;
		
		if( outsideNot() ){
			String propertyId = propertyId( leftNode );
			result = Condition.propertyCompare(propertyId, "lte", typeCheckedValue( propertyId, walkExpr( rightNode ) ) );
		}
		
		else {
			exitNot();
			result = translateAsGreaterThan( leftNode, rightNode );
			enterNot();
		}
		
		return result;
	}

	/**
	 * IN requires the walked list node to give a List; each element is converted on its own.
	 */
	public Condition walkIn( Tree colNode, Tree listNode ) {
		checkInProperty( colNode );
		return translateAsIn( colNode, listNode );
	}

	private void checkInProperty( Tree propertyName ) {
		checkForProperty( propertyName );
		checkForProhibitedPropertyType( propertyName, SQL_IN, PropertyType.BOOLEAN );
		checkForProhibitedPropertyCardinality( propertyName, SQL_IN, Cardinality.MULTI );
	}

	/**
	 * Positive mode matches the listed values through propertyTerms; under NOT it becomes the NOT
	 * IN form.
	 */
	private Condition translateAsIn( Tree colNode, Tree listNode ) {
		Condition result;
		if( outsideNot() ) {
			String propertyId = propertyId( colNode );
			result = Condition.propertyTerms
					( propertyId, 
					  typeCheckedValues( propertyId, (List<?>) walkExpr( listNode )) ) ;
		}
		else{
			exitNot();
			result =  translateAsNotIn( colNode, listNode );
			enterNot();
		}
		return result;

	}

	/**
	 * Converts element by element in list order, so one bad element fails the whole list; an empty
	 * list gives an empty result.
	 */
	private List<Object> typeCheckedValues( String propertyId, List<?> values ) {
		List<Object> result = new LinkedList<Object>();

		for( Object value : values )
			result.add( typeCheckedValue( propertyId, value ) );

		return result;
	}

	public Condition walkNotIn( Tree colNode, Tree listNode ) {
		checkNotInProperty( colNode );
		return translateAsNotIn( colNode, listNode );
	}

	private void checkNotInProperty(Tree propertyName) {
		checkForProperty( propertyName );
		checkForProhibitedPropertyType( propertyName, SQL_NOT_IN, PropertyType.BOOLEAN );
		checkForProhibitedPropertyCardinality( propertyName, SQL_NOT_IN, Cardinality.MULTI );
	}

	private Condition translateAsNotIn( Tree colNode, Tree listNode ) {
		Condition result;
		if ( outsideNot() ) {
			String propertyId = propertyId( colNode );
			result = Condition.not(Condition.propertyTerms
					( propertyId,
					  typeCheckedValues( propertyId, (List<?>) walkExpr( listNode ) ) ) );
		}
		else{
			exitNot();
			result =  translateAsIn( colNode, listNode );
			enterNot();
		}
			
		return result;
	}

	/**
	 * ANY IN and ANY NOT IN are for multi-valued properties: they reject SINGLE cardinality
	 * instead of MULTI, and otherwise build the same propertyTerms condition as IN.
	 */
	public Condition walkAnyIn( Tree colNode, Tree listNode ) {
		checkInAnyProperty( colNode );
		return translateAsAnyIn( colNode, listNode );
	}

	private void checkInAnyProperty(Tree propertyName) {
		checkForProperty( propertyName );
		checkForProhibitedPropertyCardinality( propertyName, SQL_IN_ANY, Cardinality.SINGLE );
	}

	private Condition translateAsAnyIn( Tree colNode, Tree listNode ) {
		Condition result;
		
		if ( outsideNot() ){
			String propertyId = propertyId( colNode );
			result = Condition.propertyTerms
					( propertyId,
					  typeCheckedValues( propertyId, (List<?>) walkExpr( listNode )));
		}
		
		else{
			exitNot();
			result =  translateAsAnyNotIn( colNode, listNode );
			enterNot();
		}
		
		return result;

	}

	/**
	 * ANY NOT IN is the negated propertyTerms condition; under NOT it turns back into ANY IN.
	 */
	public Condition walkAnyNotIn( Tree colNode, Tree listNode ) {
		checkNotInAnyProperty( colNode );
		return translateAsAnyNotIn( colNode, listNode );
	}

	private void checkNotInAnyProperty( Tree propertyName) {
		checkForProperty( propertyName );
		checkForProhibitedPropertyCardinality( propertyName, SQL_NOT_IN_ANY, Cardinality.SINGLE );
	}

	private Condition translateAsAnyNotIn( Tree colNode, Tree listNode ) {
		Condition result;
		
		if ( outsideNot() ){
			String propertyId = propertyId( colNode );
			Condition positiveCondition =  Condition.propertyTerms
					( propertyId,
					  typeCheckedValues( propertyId, (List<?>) walkExpr( listNode )) );
			result = Condition.not(positiveCondition);
		}
		
		else{
			exitNot();
			result =  translateAsAnyIn( colNode, listNode );
			enterNot();
		}
		return result;
	}

	/**
	 * In = ANY the literal comes first and the column second, so the check runs on the second
	 * child; the resulting term is the same as for plain equality.
	 */
	public Condition walkEqAny( Tree literalNode, Tree colNode ) {
		checkEqAnyProperty( colNode );
		return translateAsEqAny( literalNode, colNode );
	}

	private void checkEqAnyProperty( Tree propertyName) {
		checkForProperty( propertyName );
		checkForProhibitedPropertyCardinality( propertyName, SQL_EQUALS_ANY, Cardinality.SINGLE );
	}

	private Condition translateAsEqAny( Tree literalNode, Tree colNode ) {
		Condition result;
		if ( outsideNot() ){
			String propertyId = propertyId( colNode );
			result = Condition.propertyTerm( propertyId, typeCheckedValue( propertyId, walkExpr( literalNode ) ) );	
		}
		
		else{
			exitNot();
			result =  translateAsNotEqAny( literalNode, colNode );
			enterNot();
		}
		
		return result;
	}

	/**
	 * Complement of translateAsEqAny; only reached from it under NOT, as no token dispatches here
	 * directly.
	 */
	private Condition translateAsNotEqAny( Tree literalNode, Tree colNode ) {
		Condition result;
		if ( outsideNot() ){
			String propertyId = propertyId( colNode );
			Condition positiveCondition =  Condition.propertyTerm( propertyId, typeCheckedValue( propertyId, walkExpr( literalNode ) ) );
			
			result =  Condition.not(positiveCondition); 
		}
		
		else{
			exitNot();
			result =  translateAsEqAny( literalNode, colNode );
			enterNot();
		}
		
		return result;

	}

	/**
	 * IS NULL and IS NOT NULL only require a known property, of any type or cardinality. Under NOT
	 * each maps to the other, missing versus exists.
	 */
	public Condition walkIsNull( Tree colNode ) {
		checkIsNullProperty( colNode );
		return translateAsIsNull( colNode );
	}

	private void checkIsNullProperty(Tree propertyName) {
		checkForProperty( propertyName );
	}

	private Condition translateAsIsNull( Tree colNode ) {

		Condition result;
		
		if ( outsideNot() ) {
			String propertyId = propertyId( colNode );
			result = Condition.propertyMissing(propertyId );
		}
		
		else {
			exitNot();
			result = translateAsIsNotNull( colNode );
			enterNot();
		}
		
		return result;
	}

	public Condition walkIsNotNull( Tree colNode ) {
		checkIsNotNullProperty( colNode );
		return translateAsIsNotNull( colNode );
	}

	private void checkIsNotNullProperty( Tree propertyName ) {
		checkForProperty( propertyName );
	}

	private Condition translateAsIsNotNull( Tree colNode ) {
		Condition result;
		
		if ( outsideNot() ) {
			String propertyId = propertyId( colNode );
			result =  Condition.propertyExists( propertyId );
		}
		
		else {
			exitNot();
			result = translateAsIsNull( colNode );
			enterNot();
		}
		
		return result;
	}

	/**
	 * LIKE rejects ID, DECIMAL, INTEGER, BOOLEAN and DATETIME properties, which leaves
	 * single-valued STRING, URI and HTML properties.
	 */
	public Condition walkLike( Tree colNode, Tree stringNode ) {
		checkLikePropertyType( colNode );
		return translateAsLike( colNode, stringNode );
	}

	private void checkLikePropertyType(Tree propertyName) {
		checkForProperty( propertyName );
		checkForProhibitedPropertyType( propertyName, SQL_LIKE, PropertyType.ID );
		checkForProhibitedPropertyType( propertyName, SQL_LIKE, PropertyType.DECIMAL );
		checkForProhibitedPropertyType( propertyName, SQL_LIKE, PropertyType.INTEGER );
		checkForProhibitedPropertyType( propertyName, SQL_LIKE, PropertyType.BOOLEAN );
		checkForProhibitedPropertyType( propertyName, SQL_LIKE, PropertyType.DATETIME );
		checkForProhibitedPropertyCardinality( propertyName, SQL_LIKE, Cardinality.MULTI );
	}

	private Condition translateAsLike(Tree colNode, Tree stringNode) {

		Condition result;
		
		if ( outsideNot() ) {
			String propertyId = propertyId( colNode );
			String pattern = (String) typeCheckedValue( propertyId, walkExpr( stringNode ) );
			
			// A pattern without wildcards falls back to equality on the same nodes. Example: LIKE
			// 'abc' gives the same term as = 'abc', while LIKE 'ab%' becomes a regexp condition.
			if( containsWildcards(pattern))
				result = Condition.propertyRegExp( propertyId, translateToRegEx( pattern ) );
			
			else
				result = translateAsEquals( colNode, stringNode );
		}
	
		else {
			exitNot();
			result =  translateAsNotLike( colNode, stringNode );
			enterNot();
		}
		
		return result;
	}

	/**
	 * Looks for either wildcard anywhere, escaped or not, so a pattern whose only wildcard is
	 * escaped, such as a\%, still takes the regex path.
	 */
	private static boolean containsWildcards( String likePattern ) {
			
		if( !likePattern.contains( SQL_MULTI_WILDCARD ) && !likePattern.contains( SQL_SINGLE_WILDCARD ) )
			return false;
		
		else
			return true;
	}

	/**
	 * The steps must run in this order: escaped wildcards are restored only after unescaped ones
	 * are replaced, because the backslash is what keeps them from matching the lookbehind.
	 * Example: ab%c_ becomes "ab%c_", then "ab".*"c"."".
	 */
	private static String translateToRegEx( String likePattern ) {
	
		String result = quote( likePattern );
		result = substituteUnescapedWildcards( result );
		result = substituteEscapedWildcards( result );
		return result;
	}

	/**
	 * Wraps the whole pattern in double quotes, so its text starts as one quoted literal segment.
	 */
	private static String quote( String likePattern ) {
		
		StringBuilder result = new StringBuilder();
		result.append( REGEX_QUOTE );
		result.append( likePattern );
		result.append( REGEX_QUOTE );
		return result.toString();
	}

	/**
	 * In a replaceAll replacement the backslash before each quote is consumed, so each unescaped %
	 * becomes ".*" and each _ becomes ".". This closes the quoted segment, inserts the operator
	 * and reopens the quote.
	 */
	private static String substituteUnescapedWildcards( String regEx ) {
		
		regEx = regEx.replaceAll( NO_SQL_ESCAPE + SQL_MULTI_WILDCARD, REGEX_MULTI_WILDCARD );
		regEx = regEx.replaceAll( NO_SQL_ESCAPE + SQL_SINGLE_WILDCARD, REGEX_SINGLE_WILDCARD );
		return regEx;
	}

	/**
	 * Plain replace, not regex: drops the backslash from \% and \_, so they stay inside the quoted
	 * text as literal characters.
	 */
	private static String substituteEscapedWildcards( String regEx ) {
		
		regEx = regEx.replace( SQL_ESCAPE + SQL_MULTI_WILDCARD, SQL_MULTI_WILDCARD );
		regEx = regEx.replace( SQL_ESCAPE + SQL_SINGLE_WILDCARD, SQL_SINGLE_WILDCARD );
		return regEx;
	}

	public Condition walkNotLike( Tree colNode, Tree stringNode ) {
		checkNotLikePropertyType( colNode );
		return translateAsNotLike( colNode, stringNode );
	}

	private void checkNotLikePropertyType(Tree propertyName) {
		checkForProperty( propertyName );
		checkForProhibitedPropertyType( propertyName, SQL_NOT_LIKE, PropertyType.ID );
		checkForProhibitedPropertyType( propertyName, SQL_NOT_LIKE, PropertyType.DECIMAL );
		checkForProhibitedPropertyType( propertyName, SQL_NOT_LIKE, PropertyType.INTEGER );
		checkForProhibitedPropertyType( propertyName, SQL_NOT_LIKE, PropertyType.BOOLEAN );
		checkForProhibitedPropertyType( propertyName, SQL_NOT_LIKE, PropertyType.DATETIME );
		checkForProhibitedPropertyCardinality( propertyName, SQL_NOT_LIKE, Cardinality.MULTI );
	}

	private Condition translateAsNotLike( Tree colNode, Tree stringNode ) {
		Condition result;
		
		if ( outsideNot() ) {
			String propertyId = propertyId( colNode );
			String pattern = (String) typeCheckedValue( propertyId, walkExpr( stringNode ) );

			if( containsWildcards(pattern) )
				result = Condition.not(Condition.propertyRegExp( propertyId, translateToRegEx( pattern ) ));
			else
				result = translateAsNotEquals( colNode, stringNode );
		}
		
		else {
			exitNot();
			result = translateAsLike(colNode, stringNode );
			enterNot();
		}
		return result;
	}

	/**
	 * The qualifier is accepted but not used. The CONTAINS is registered, throwing if one was
	 * already seen, before the search string is translated.
	 */
	public Condition walkContains( Tree qualNode, Tree queryNode ) {
		checkForOtherContainsPredicates();
		return translateAsContains( queryNode );
	}

	private void checkForOtherContainsPredicates() {
		if( containsPredicateEncountered )
			throw new QuerySemanticsException( "At most one 'CONTAINS' operator is allowed in queries" );
		else
			containsPredicateEncountered = true;
	}

	/**
	 * CONTAINS has no complementary form, so under NOT the whole search condition is wrapped in a
	 * negation.
	 */
	private Condition translateAsContains( Tree queryNode ) {
		Condition contains = Condition.containing( translateSearchString( queryNode ), languages );
		return outsideNot() ? contains : Condition.not(contains);
	}

	// Dispatches on the search expression parser's token type.
	private static String translateSearchString( Tree string ) {
		// AND and OR become parenthesised composites, NOT prefixes "-" to a single word or phrase,
		// phrases keep their text as is, and words get reserved characters escaped; any other
		// token throws.
		switch( string.getType() ) {
			case 10: // AND
				return translateAndSearchString( string );
			case 11: // NOT
				return translateNegatedSearchTerm( string.getChild( 0 ) );
			case 12: // OR
				return translateOrSearchString( string );
			case 14: // phrase
				return translateSearchPhrase( string );
			case 15: // word
				return translateSearchWord( string );
			default:
				return translateOtherSearchString( string );
		}
	}

	/**
	 * Negation applies only to a simple term: a phrase child is kept as is, and any other child is
	 * treated as a word.
	 */
	private static String translateNegatedSearchTerm( Tree term ) {
		return "-" + translateSimpleSearchTerm( term );
	}

	private static String translateSimpleSearchTerm( Tree term ) {
		if( term.getType() == 14 )
			return translateSearchPhrase( term );
		return translateSearchWord(term);
	}

	private static String translateSearchPhrase( Tree phrase ) {
		return phrase.getText();
	}

	private static String translateSearchWord( Tree word ) {
		return translateSearchWord( word.getText() );
	}

	private static String translateSearchWord( String word ) {
		return quoteReservedCharacters( word );
	}

	/**
	 * Prefixes each reserved character with a backslash, so a+b:c becomes a\+b\:c. "&&" and "||"
	 * are escaped only as pairs, so a lone & or | is left unchanged. The backslash is not in the
	 * list, so inserted backslashes are never escaped again.
	 */
	private static String quoteReservedCharacters( String term ) {
		
		term = term.replace( "+", REGEX_ESCAPE + "+" );
		term = term.replace( "=", REGEX_ESCAPE + "=" );
		term = term.replace( "&&", REGEX_ESCAPE + "&&" );
		term = term.replace( "||", REGEX_ESCAPE + "||" );
		term = term.replace( ">", REGEX_ESCAPE + ">" );
		term = term.replace( "<", REGEX_ESCAPE + "<" );
		term = term.replace( "!", REGEX_ESCAPE + "!" );
		term = term.replace( "(", REGEX_ESCAPE + "(" );
		term = term.replace( ")", REGEX_ESCAPE + ")" );
		term = term.replace( "{", REGEX_ESCAPE + "{" );
		term = term.replace( "}", REGEX_ESCAPE + "}" );
		term = term.replace( "[", REGEX_ESCAPE + "[" );
		term = term.replace( "]", REGEX_ESCAPE + "]" );
		term = term.replace( "^", REGEX_ESCAPE + "^" );
		term = term.replace( "~", REGEX_ESCAPE + "~" );
		term = term.replace( ":", REGEX_ESCAPE + ":" );
		term = term.replace( "/", REGEX_ESCAPE + "/" );

		return term;
	}

	/**
	 * Word children and other children of AND are handled separately. The words form one combined
	 * clause, each non-word child is translated recursively, and all parts are ANDed with the word
	 * clause first.
	 */
	private static String translateAndSearchString(Tree andNode) {
		List<String> translatedSearchSubstrings = translateAndSearchWords( andNode );
		translatedSearchSubstrings.addAll( translateTrueAndSearchStrings( andNode ) );
		return translateCompositeSearchString(translatedSearchSubstrings, "AND");
	}

	/**
	 * With two or more words it ORs an exact AND of all of them with an any-word alternative
	 * carrying the LOW_RANKED suffix. Example for words a, b, c: ((a AND b AND c) OR (a OR b OR
	 * c)^0.1). With one word, that word goes through translateSearchWord again; with none, the
	 * list stays empty.
	 */
	private static List<String> translateAndSearchWords(Tree andNode) {
		List<String> searchWords = translateSearchWordsExact( andNode );
		List<String> result = new LinkedList<String>();
			
		if( trueComposite( searchWords ) ) {
			StringBuffer fuzzifiedAndSearchString = new StringBuffer();
			fuzzifiedAndSearchString.append( '(' );
			fuzzifiedAndSearchString.append( translateCompositeSearchString( searchWords, "AND" ) );
			fuzzifiedAndSearchString.append( " OR " );
			fuzzifiedAndSearchString.append( translateCompositeSearchString( searchWords, "OR" ) );
			fuzzifiedAndSearchString.append( LOW_RANKED );
			fuzzifiedAndSearchString.append( ')' );
			result.add( fuzzifiedAndSearchString.toString() );
		}
		
		else if( !searchWords.isEmpty() )
			result.add( translateSearchWord( searchWords.get(0) ) );
		
		return result;
	}

	/**
	 * Collects only direct children of the word type, each escaped, in child order.
	 */
	private static List<String> translateSearchWordsExact(Tree compositeNode) {
		List<String> result = new LinkedList<String>();
			
		for( int i = 0; i < compositeNode.getChildCount(); i++ ) {
			Tree child = compositeNode.getChild( i );
			if( isSearchWord( child ) )
				result.add( translateSearchWord( child ));
		}
		
		return result;
	}

	static boolean isSearchWord( Tree node ) {
		
		if( node.getType() == 15 )
			return true;
		else
			return false;
	}

	/**
	 * True for two or more terms.
	 */
	private static boolean trueComposite( List<String> terms ) {
		
		if( terms.size() > 1 )
			return true;
		else
			return false;
	}

	private static List<String> translateTrueAndSearchStrings( Tree compositeNode ) {
		List<String> result = new LinkedList<String>();
		for( int i = 0; i < compositeNode.getChildCount(); i++ ) {
			Tree child = compositeNode.getChild( i );
			if( !isSearchWord( child ) )
				result.add( translateSearchString( child ) );
		}
		
		return result;
	}

	/**
	 * Joins terms with the operator and adds parentheses only for two or more terms. Example: [x,
	 * y] with OR gives (x OR y), [x] gives x, and an empty list gives an empty string.
	 */
	private static String translateCompositeSearchString( List<String> terms, String operator ) {
		StringBuffer result = new StringBuffer();
		if( trueComposite( terms ) )
			result.append( '(' );
		for( int i = 0; i < terms.size(); i++ ) {
			result.append( terms.get( i ) );
			if( i < terms.size() - 1 ) {
				result.append( ' ' );
				result.append( operator );
				result.append( ' ' );
			}
		}
		if( trueComposite( terms ) )
			result.append( ')' ); 
		return result.toString();
	}

	/**
	 * OR translates every child recursively, words included, without the combined AND treatment.
	 */
	private static String translateOrSearchString( Tree orNode ) {
		return translateCompositeSearchString( translateSearchStrings( orNode ), "OR" );		
	}

	private static List<String> translateSearchStrings( Tree node ) {
		List<String> result = new LinkedList<String>();
			
		for ( int i = 0; i < node.getChildCount(); i++ )
			result.add( translateSearchString( node.getChild(i) ) );
			
		return result;
	}

	private static String translateOtherSearchString(Tree string) {
		throw new QueryNotSupportedException( "<UNKNOWN> search expressions are not allowed in 'CONTAINS' operators" );
	}

	/**
	 * IN_FOLDER rejects a qualifier naming a secondary type, then builds a term on the fixed
	 * parent-ids property equal to the folder id.
	 */
	public Condition walkInFolder( Tree qualNode, Tree paramNode ) {
		checkQualifier( "IN_FOLDER", qualNode );
		return translateInFolder(paramNode);
	}

	/**
	 * A null qualifier (the single-argument form) skips the check. Otherwise the qualifier is
	 * resolved like a property name, through selectAliases, and looked up as a type.
	 */
	private void checkQualifier( String operator, Tree node ) {
		if( node != null ) {
			TypeDefinition typeDefinition = typeDefinition( node );
			if( typeDefinition.getBaseTypeId() == BaseTypeId.CMIS_SECONDARY )
				throw new QuerySemanticsException( "'" + operator + "' operators are not allowed on secondary types such as '" + typeDefinition.getQueryName() + "'" );
		}
	}

	private TypeDefinition typeDefinition( Tree node ) {
		String  actualQueryName = (String) walkExpr( node );
		String queryName = queryName(actualQueryName);
		TypeDefinition result = environment.getTypeByQueryName(queryName);
		return result;
	}

	/**
	 * The folder id literal is unpacked like any string literal. Under NOT it is negated directly,
	 * without toggling the flag, since no complementary predicate exists.
	 */
	public Condition translateInFolder(Tree node) {
		String folderId = unpackSqlString( (String) walkExpr( node ) );
	
		Condition result;
		if ( outsideNot() ) {
			result = Condition.propertyTerm( "sap:parentIds", folderId );
		}
		
		else {
			result = Condition.not(Condition.propertyTerm( "sap:parentIds", folderId));
		}
		return result;
	}

	public Condition walkInTree(Tree qualNode, Tree paramNode) {
		checkQualifier( "IN_TREE", qualNode );
		return translateInTree( paramNode );
	}

	/**
	 * Same as translateInFolder, but builds an inTree condition.
	 */
	public Condition translateInTree( Tree node ) {
		String folderId = unpackSqlString( (String) walkExpr( node ) );
		
		Condition result;
		if ( outsideNot() ) { 
			result = Condition.inTree( folderId );
		}
		
		else { 
			result = Condition.not(Condition.inTree( folderId ));
		}
		return result;
	}

	/**
	 * Preparsed list nodes must be PreparsedList instances; otherwise the cast throws
	 * ClassCastException.
	 */
	private static List<String> getList( Tree node ) {
		return ((PreparsedList) node).getList();
	}

	private static Condition walkOtherPredicate(Tree node) {
		
		throw new QueryNotSupportedException( "<UNKNOWN> operators are not allowed in queries" );
	}

	// Dispatches on the query parser's token type of the expression node.
	public Object walkExpr( Tree node ) {
		// Returns raw values: string and number literals as their token text, with quotes kept for
		// strings; booleans as Boolean; timestamps as epoch milliseconds; lists recursively;
		// column and identifier nodes as name text. typeCheckedValue depends on these forms.
		switch( node.getType() ) {
			case 10: // boolean literal
				return walkBoolean( node );
			case 12: // column
				return walkCol(node);
			case 26: // identifier
				return walkId( node );
			case 32: // list
				return walkList( node );
			case 50: // number literal
				return walkNumber( node );
			case 64: // string literal
				return walkString( node );
			case 69: // timestamp literal
				return walkTimestamp( node );
			case 40: // preparsed list
				return getList( node );
			default:
				return walkOtherExpr( node );
		}
	}

	/**
	 * Walks each child recursively, so elements keep whatever form walkExpr gives them.
	 */
	public Object walkList( Tree node ) {
		List<Object> result = new LinkedList<Object>();
		for( int i = 0; i < node.getChildCount(); i++ )
			result.add(walkExpr( node.getChild( i ) ));
		return result;
	}

	public Object walkBoolean( Tree node ) {
		return Boolean.valueOf( node.getText() );
	}

	/**
	 * Number text is left unparsed so typeCheckedValue can choose BigDecimal or Long by property
	 * type.
	 */
	public Object walkNumber( Tree node ) {
		return node.getText();
	}

	public Object walkString( Tree node ) {
		return node.getText();
	}

	/**
	 * Keeps the text after the first single quote up to, but not including, the last character,
	 * which strips the keyword and both quotes before parsing; a parse failure becomes
	 * QuerySemanticsException.
	 */
	public Object walkTimestamp( Tree node ) {
		try {
			String s = node.getText();
			s = s.substring( s.indexOf( '\'' ) + 1, s.length() - 1 );
			return CalendarHelper.fromString( s ).getTimeInMillis();
		} catch( IllegalArgumentException e ) {
			throw new QuerySemanticsException( "Syntax error in TIMESTAMP literal", e );
		}
	}

	public Object walkId( Tree node ) {
		return node.getText();
	}

	/**
	 * Uses only the last child's text; earlier children are ignored.
	 */
	public Object walkCol( Tree node ) {
		return node.getChild( node.getChildCount() - 1 ).getText();
	}

	/**
	 * Always throws; the declared return value is never produced.
	 */
	private static BasicDBObject walkOtherExpr( Tree node) {
		throw new QueryNotSupportedException( "<UNKNOWN> expression types are not allowed in queries" );
	}
	
	// Private constants for assembling expressions.
	private static final String SQL_EQUALS = "=";
	/**
	 * Used by substituteEscapes to undo escaped quotes in string literals.
	 */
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
	/**
	 * Double quote that delimits the literal segments of a regex built from a LIKE pattern.
	 */
	private static final String REGEX_QUOTE = "\"";
	private static final String ESCAPED_REGEX_QUOTE = SQL_ESCAPE + "\"";
	/**
	 * Used as a replaceAll replacement, where the escaped quotes emit plain quotes, giving ".*" in
	 * the output.
	 */
	private static final String REGEX_MULTI_WILDCARD = ESCAPED_REGEX_QUOTE + REGEX_ANY + ESCAPED_REGEX_QUOTE;
	private static final String REGEX_SINGLE_WILDCARD = ESCAPED_REGEX_QUOTE + "." + ESCAPED_REGEX_QUOTE;
	private static final String SQL_NOT_LIKE = "NOT LIKE";
	/**
	 * Appended to the any-word alternative of a multi-word AND search.
	 */
	private static final String LOW_RANKED = "^0.1";
	
	/**
	 * Builds a new BasicDBObject from the entries of the given object's toMap(); nothing in this
	 * class calls it.
	 */
	public static BasicDBObject cloneDbObject(BasicDBObject dbObject) {      
		return new BasicDBObject(dbObject.toMap());           
	}
	
}
