/*
 * Builds Elasticsearch query DSL fragments as nested Document maps, each tagged as filter context
 * (no scoring) or query context. The leaf factories produce filters: term, terms, range, missing,
 * exists, regexp and ids. The full-text query_string builder produces a query instead. The and/or
 * combiners drop null arguments, so callers can pass optional clauses freely, and they wrap
 * filters in constant_score when a filter is mixed with a query. toQuery turns a finished
 * condition into the form placed under a search body's query key.
 */
package com.sap.ecm.gateway.elastic;

import static com.sap.ecm.gateway.elastic.Utils.*;

import com.sap.ecm.gateway.fulltext.PersistenceState;
import com.sap.ecm.gateway.mongo.fulltext.ElasticErrorState;

import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

/**
 * A Document whose isFilter flag records the context of the JSON it holds; bool, not and toQuery
 * read the flag to decide how to nest it.
 */
public class Condition extends Document {

  private static final long serialVersionUID = 3151759249110071531L;
	private boolean isFilter;

  private Condition(boolean isFilter) {
		this.isFilter = isFilter;
	}

	boolean isFilter() {
		return isFilter;
	}
	
	/**
	 * Each type becomes a term filter on queryableTypes(), and all are joined with must, so a
	 * document must carry every given type; an empty set reaches and() with no arguments and
	 * yields null.
	 */
	public static Condition of(Set<String> types) {
		return of(asArray(types));
	}

	private static Condition of(String... types) {
		Condition[] ofs = new Condition[types.length];
		for (int i = 0; i < types.length; i++) {
			ofs[i] = of(types[i]);
		}
		return and(ofs);
	}

	private static Condition of(String type) {
		return term(queryableTypes(), type);
	}
	
	private static String[] asArray(Set<String> strings) {
		if (strings != null) {
			return strings.toArray(new String[strings.size()]);
		} else {
			return null;
		}
	}

	/**
	 * A null set yields null, which and/or then discard instead of restricting by principals.
	 */
	public static Condition visibleFor(Set<String> principals) {
		return visibleFor(asArray(principals));
	}

	private static Condition visibleFor(String... principals) {
		if (principals != null) {
			return terms(principals(), Arrays.asList(principals));
		} else {
			return null;
		}
	}

	/**
	 * A null list turns into a missing filter on the property rather than a terms match.
	 */
	private static Condition terms(String property, List<?> value) {
		if (value != null) {
			return matches("terms", property, value);
		} else {
			return missing(property);
		}
	}

	/**
	 * Builds an ids filter whose type is objects() and whose values are the given list of object
	 * ids.
	 */
	public static Condition concerning(List<String> excludedObjectIds) {
		Condition result = makeFilter();
		Document spec = new Document();
		spec.put("type", objects());
		spec.put("values", excludedObjectIds);
		result.put("ids", spec);
		return result;
	}

	private static Condition makeFilter() {
		return makeCondition(true);
	}

	private static Condition makeCondition(boolean isFilter) {
		return new Condition(isFilter);
	}

	public static Condition at(long timestamp) {
		return term(timestamp(), timestamp);
	}

	/**
	 * A null value turns into a missing filter, so propertyTerm(p, null) selects documents that
	 * have no value for p.
	 */
	private static Condition term(String property, Object value) {
		if (value != null) {
			return matches("term", property, value);
		} else {
			return missing(property);
		}
	}

	/**
	 * Produces {operator: {property: value}}; for example matches("term", "s", "X") gives
	 * {"term":{"s":"X"}}.
	 */
	private static Condition matches(String operator, String property, Object value) {
		Condition result = makeFilter();
		Document equals = new Document();
		equals.put(property, value);
		result.put(operator, equals);
		return result;
	}

	private static Condition missing(String property) {
		return check("missing", property);
	}

	/**
	 * Produces {check: {"field": property}}, used for both the missing and exists checks.
	 */
	private static Condition check(String check, String property) {
		Condition result = makeFilter();
		Document field = new Document();
		field.put("field", property);
		result.put(check, field);
		return result;
	}

	public static Condition atOrAfter(long timestamp) {
		return compare(timestamp(), "gte", timestamp);
	}

	/**
	 * Produces {"range": {property: {operator: value}}}; before(10) gives
	 * {"range":{timestamp():{"lt":10}}}.
	 */
	private static Condition compare(String property, String operator, Object value) {
		Condition result = makeFilter();
		Document field = new Document();
		Document compares = new Document();
		compares.put(operator, value);
		field.put(property, compares);
		result.put("range", field);
		return result;
	}

	public static Condition before(long timestamp) {
		return compare(timestamp(), "lt", timestamp);
	}

	public static Condition inState(PersistenceState state) {
		return term(state(), state.toString());
	}

	/**
	 * Returns null when active is false, so the state clause drops out of an enclosing and/or.
	 */
	public static Condition inState(PersistenceState state, boolean active) {
	  if (active) {
	    return inState(state);
	  } else {
	    return null;
	  }
	}

	public static Condition inErrorState(ElasticErrorState errorState) {
		return term(errorState(), errorState.toString());
	}

	public static Condition withStateInfo(String stateInfo) {
		return term(stateInfo(), stateInfo);
	}

	public static Condition inTree(String folderId) {
		return term(ancestors(), folderId);
	}

	public static Condition propertyTerm(String cmisProperty, Object value) {
		return term(nameFor(cmisProperty), value);
	}

	public static Condition propertyTerms(String cmisProperty, List<?> values) {
		return terms(nameFor(cmisProperty), values);
	}

	public static Condition propertyRegExp(String cmisProperty, String pattern) {
		return regExp(nameFor(cmisProperty), pattern);
	}

	private static Condition regExp(String property, String pattern) {
		return matches("regexp", property, pattern);
	}

	public static Condition propertyMissing(String cmisProperty) {
		return missing(nameFor(cmisProperty));
	}

	public static Condition propertyExists(String cmisProperty) {
		return check("exists", nameFor(cmisProperty));
	}

	public static Condition propertyCompare(String cmisProperty, String operator, Object value) {
		return compare(nameFor(cmisProperty), operator, value);
	}

	/**
	 * Every language is checked before its clause is built; each language yields a query_string
	 * over its own name and content fields, and those clauses are ORed. With no languages the base
	 * fields are searched; containing("foo", "en", "de") searches analyzedName()+"_en" and
	 * content()+"_en", or the "_de" pair.
	 */
	public static Condition containing(String searchString, String... languages) {
		if (languages.length > 0) {
			Condition[] containings = new Condition[languages.length];
			for (int i = 0; i < languages.length; i++) {
				checkLanguage(languages[i]);
				containings[i] = containing(Arrays.asList(new String[] { analyzedNameIn(languages[i]),
						contentIn(languages[i]) }), searchString);
			}
			return or(containings);
		} else {
			return containing(Arrays.asList(new String[] { analyzedName(), content() }), searchString);
		}
	}

	/**
	 * Only "en" and "de" pass; anything else throws CmisRuntimeException and aborts the whole
	 * containing call.
	 */
	private static void checkLanguage(String language) {
		if (!supportedLanguages().contains(language)) {
			throw new CmisRuntimeException("Language '" + language + "' not supported for linguistic search");
		}
	}

	private static List<String> supportedLanguages() {
		return Arrays.asList(new String[] { "en", "de" });
	}

	private static String contentIn(String language) {
		return content() + "_" + language;
	}

	private static String analyzedNameIn(String language) {
		return analyzedName() + "_" + language;
	}

	/**
	 * Query context, so combining this with filters makes bool wrap those filters in
	 * constant_score.
	 */
	public static Condition containing(List<String> fields, String searchString) {
		Condition result = makeQuery();
		Document query = new Document();
		query.put("fields", fields);
		query.put("query", searchString);
		result.put("query_string", query);
		return result;
	}

	private static Condition makeQuery() {
		return makeCondition(false);
	}

	public static Condition and(Condition... conditions) {
		return bool("must", conditions);
	}

	/**
	 * Nulls are removed first; zero survivors give null, one survivor is returned unwrapped, and
	 * two or more are nested under bool. The result is a filter only if all survivors are filters:
	 * and(at(5), inTree("f")) stays a filter, while and(at(5), containing(...)) becomes a query
	 * with at(5) wrapped.
	 */
	private static Condition bool(String occurrence, Condition... conditions) {
		List<Condition> effectiveConditions = Utils.filterNulls(conditions);
		Condition result;
		if (effectiveConditions.size() > 1) {
			Document must = new Document();
			must.put(occurrence, toSame(effectiveConditions));
			result = makeCondition(isFilters(effectiveConditions));
			result.put("bool", must);
		} else if (effectiveConditions.size() == 1) {
			result = effectiveConditions.get(0);
		} else {
			result = null;
		}
		return result;
	}

	/**
	 * Mutates the given list in place, replacing each element by its query form via remove/add on
	 * the iterator; a list of only filters is returned unchanged.
	 */
	private static List<Condition> toSame(List<Condition> conditions) {
		if (!isFilters(conditions)) {
			ListIterator<Condition> iterator = conditions.listIterator();
			while (iterator.hasNext()) {
				Condition condition = iterator.next();
				iterator.remove();
				iterator.add(toQuery(condition));
			}
			return conditions;
		} else {
			return conditions;
		}
	}

	/**
	 * A filter is wrapped as {"constant_score":{"filter": condition}}, which gives it query
	 * context with a fixed score; a query passes through as is.
	 */
	static Condition toQuery(Condition condition) {
		Condition result;
		if (condition.isFilter()) {
			Document filter = new Document();
			filter.put("filter", condition);
			result = makeQuery();
			result.put("constant_score", filter);
		} else {
			result = condition;
		}
		return result;
	}

	private static boolean isFilters(List<Condition> conditions) {
		for (Condition condition : conditions) {
			if (!condition.isFilter()) {
				return false;
			}
		}
		return true;
	}

	public static Condition or(Condition... conditions) {
		return bool("should", conditions);
	}

	/**
	 * Keeps the inner condition's filter flag and nests it under must_not without conversion.
	 */
	public static Condition not(Condition condition) {
		Condition result = makeCondition(condition.isFilter());
		Document mustNot = new Document();
		mustNot.put("must_not", condition);
		result.put("bool", mustNot);
		return result;
	}

}
