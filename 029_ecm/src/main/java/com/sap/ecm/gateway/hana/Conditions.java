/*
 * Builds HANA SQL WHERE fragments as a tree of HanaCondition objects: Predicate leaves, AND/OR
 * composites, negations and an empty condition. Factory methods map CMIS property IDs to "p_"
 * columns through Artifacts. They combine leaves for type membership, ACL visibility, persistence
 * state, timestamps, subtree joins and full-text search. A caller builds the tree, calls in(space)
 * on the root so every space-dependent value learns its space, then renders it with toString().
 * Empty conditions have cardinality 0 and are dropped from composites, so optional filters can be
 * passed as nullCondition() without changing the result.
 */
package com.sap.ecm.gateway.hana;

import static com.sap.ecm.gateway.hana.Artifacts.aclPrincipalsName;
import static com.sap.ecm.gateway.hana.Artifacts.columnFor;
import static com.sap.ecm.gateway.hana.Artifacts.columnNameFor;
import static com.sap.ecm.gateway.hana.Artifacts.contentSetName;
import static com.sap.ecm.gateway.hana.Artifacts.contentShadow;
import static com.sap.ecm.gateway.hana.Artifacts.contentShadowName;
import static com.sap.ecm.gateway.hana.Artifacts.interimTable;
import static com.sap.ecm.gateway.hana.Artifacts.persistenceChangeTokenName;
import static com.sap.ecm.gateway.hana.Artifacts.persistenceStateName;
import static com.sap.ecm.gateway.hana.Artifacts.queryableTypesName;
import static com.sap.ecm.gateway.hana.Artifacts.resultNode;
import static com.sap.ecm.gateway.hana.Artifacts.resultTable;
import static com.sap.ecm.gateway.hana.Artifacts.tableNameName;
import static com.sap.ecm.gateway.hana.Artifacts.timestampName;
import static com.sap.ecm.gateway.hana.Utils.function;
import static com.sap.ecm.gateway.hana.Utils.functionOn;
import static com.sap.ecm.gateway.hana.Utils.identifier;
import static com.sap.ecm.gateway.hana.Utils.list;
import static com.sap.ecm.gateway.hana.Utils.literal;

import com.sap.ecm.gateway.fulltext.PersistenceObject;
import com.sap.ecm.gateway.fulltext.PersistenceState;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

public class Conditions {

    /**
     * A null set becomes a null array, which gives the empty condition, meaning no type
     * restriction.
     */
    public static HanaCondition of(Set<String> types) {
        return of(asArray(types));
    }

    public static HanaCondition of(String... types) {
        if (types != null) {
            // Each type gets its own MEMBER OF test and all must hold; an empty array gives an AND
            // with no children, which renders as an empty string.
            HanaCondition[] ofs = new HanaCondition[types.length];
            for (int i = 0; i < types.length; i++) {
                ofs[i] = of(types[i]);
            }
            return and(ofs);
        } else {
            return nullCondition();
        }
    }

    /**
     * Inverted so the type value stands on the left: the literal type, MEMBER OF, then the
     * queryableTypes column identifier.
     */
    private static HanaCondition of(String type) {
        return onColumnInverted(type, "MEMBER OF", queryableTypesName());
    }

    private static String[] asArray(Set<String> strings) {
        if (strings != null) {
            return strings.toArray(new String[strings.size()]);
        } else {
            return null;
        }
    }

    /**
     * A null array means no visibility filter, and an empty array still lets through objects whose
     * sap:owner is unset. Otherwise an object is visible if its owner is among the principals, any
     * principal is in aclPrincipals, or it has no owner.
     */
    public static HanaCondition visibleFor(String... principals) {
        if (principals != null) {
            if (principals.length > 0) {
                return or(ownersOf(principals), principalsOf(principals), isNotSetSingleValued("sap:owner"));
            } else {
                return isNotSetSingleValued("sap:owner");
            }
        } else {
            return nullCondition();
        }
    }

    private static HanaCondition ownersOf(String... principals) {
        return onProperty("sap:owner", "IN", Arrays.asList(principals));
    }

    /**
     * One inverted MEMBER OF test per principal, joined with OR; e.g. u1 and u2 give (u1 MEMBER OF
     * aclPrincipals OR u2 MEMBER OF aclPrincipals), with sides passed through literal and
     * identifier.
     */
    private static HanaCondition principalsOf(String... principals) {
        HanaCondition[] results = new HanaCondition[principals.length];
        for (int i = 0; i < principals.length; i++) {
            results[i] = onColumnInverted(principals[i], "MEMBER OF", aclPrincipalsName());
        }
        return or(results);
    }

    public static HanaCondition visibleFor(Set<String> principals) {
        return visibleFor(asArray(principals));
    }

    /**
     * Returns its argument unchanged; nothing is wrapped or copied.
     */
    public static HanaCondition fulfilling(HanaCondition condition) {
        return condition;
    }

    public static HanaCondition concerning(String objectId) {
        return onProperty("cmis:objectId", "=", objectId);
    }

    public static HanaCondition concerning(List<String> objectIds) {
        return onProperty("cmis:objectId", "IN", objectIds);
    }

    public static HanaCondition concerning(PersistenceObject object) {
        return concerning(object.getObjectId());
    }

    /**
     * Both predicates are marked joined, so the result reports isJoined() true. The INTERIM row
     * must be the folder, and a RESULT row matches when its PATH is LIKE the folder's PATH
     * followed by %, e.g. folder path /a/b gives pattern /a/b% and matches /a/b/c.
     */
    public static HanaCondition withinSubTreeOf(String folderId) {
        return and(asRoot(folderId), hasRootPrefix());
    }

    private static HanaCondition asRoot(String folderId) {
        return joinedPredicate(interimTable() + "." + resultNode(), "=", folderId);
    }

    private static HanaCondition hasRootPrefix() {
        return joinedPredicate(resultTable() + "." + Artifacts.path(), "LIKE", function("CONCAT", interimTable() + "." + Artifacts.path(), literal("%")));
    }

    public static HanaCondition inState(PersistenceState state) {
        return inState(state, true);
    }

    /**
     * With active false the filter becomes an empty condition, so callers can switch it off
     * without changing the surrounding AND/OR.
     */
    public static HanaCondition inState(PersistenceState state, boolean active) {
        if (active) {
            return onColumn(persistenceStateName(), "=", state);
        } else {
            return nullCondition();
        }
    }

    public static HanaCondition currentWith(String persistenceChangetoken) {
        return onColumn(persistenceChangeTokenName(), "=", persistenceChangetoken);
    }

    /**
     * before(t) and atOrAfter(t) split non-null timestamps into two disjoint sets around t.
     */
    public static HanaCondition before(long timestamp) {
        return onColumn(timestampName(), "<", timestamp);
    }

    public static HanaCondition at(long timestamp) {
        return onColumn(timestampName(), "=", timestamp);
    }

    public static HanaCondition atOrAfter(long timestamp) {
        return onColumn(timestampName(), ">=", timestamp);
    }

    /**
     * Reads cmis:contentStreamId from the object's property DB values; a non-String value there
     * fails the cast.
     */
    public static HanaCondition havingCurrentContent(PersistenceObject object) {
        return havingCurrentContent((String) object.getPropertyDbValues().get("cmis:contentStreamId"));
    }

    /**
     * With a stream ID the row must carry that ID and have contentSet true; without one the row
     * must have no stream ID at all.
     */
    private static HanaCondition havingCurrentContent(String contentStreamId) {
        if (contentStreamId != null) {
            return and(hasValue("cmis:contentStreamId", contentStreamId), havingContent());
        } else {
            return hasValue("cmis:contentStreamId", null);
        }
    }

    /**
     * A null value turns into IS NULL rather than = NULL, since an SQL comparison with NULL never
     * matches; a non-null value also adds IS NOT NULL before the equality.
     */
    public static HanaCondition hasValue(String property, Object value) {
        if (value != null) {
            return and(isSetSingleValued(property), onProperty(property, "=", value));
        } else {
            return isNotSetSingleValued(property);
        }
    }

    public static HanaCondition isNotSetSingleValued(String property) {
        return onProperty(property, "IS", null);
    }

    public static HanaCondition isSetSingleValued(String property) {
        return onProperty(property, "IS NOT", null);
    }

    /**
     * A multi-valued property counts as unset when its column is NULL or holds zero elements;
     * isSetMultiValued is the exact complement.
     */
    public static HanaCondition isNotSetMultiValued(String property) {
        return or(onProperty(property, "IS", null),
                onPropertyFunction("CARDINALITY", property, "=", 0));
    }

    public static HanaCondition isSetMultiValued(String property) {
        return and(onProperty(property, "IS NOT", null),
                onPropertyFunction("CARDINALITY", property, ">", 0));
    }

    private static HanaCondition havingContent() {
        return onColumn(contentSetName(), "=", true);
    }

    /**
     * With languages, each must be en or de, or CmisRuntimeException aborts the whole build; per
     * language, a linguistic CONTAINS on the content shadow is ORed with one on cmis:name. With no
     * languages, one FUZZY CONTAINS covers both columns. The array must not be null.
     */
    public static HanaCondition containing(String searchString, String... languages) {
        if (languages.length > 0) {
            HanaCondition[] containings = new HanaCondition[languages.length];
            for (int i = 0; i < languages.length; i++) {
                checkLanguage(languages[i]);
                // The language is put inside LANGUAGE('...') only after checkLanguage has passed,
                // so only en or de reach the SQL text.
                containings[i] = or(
                        functionalPredicate("CONTAINS", true, contentShadowName(), literal(searchString), "LINGUISTIC", "LANGUAGE('" + languages[i] + "')"),
                        functionalPredicate("CONTAINS", true, columnNameFor("cmis:name"), literal(searchString), "LINGUISTIC", "LANGUAGE('" + languages[i] + "')"));
            }
            return or(containings);
        } else {
            return functionalPredicate("CONTAINS", true, list(Arrays.asList(contentShadow(), columnFor("cmis:name"))), literal(searchString), "FUZZY");
        }
    }

    private static void checkLanguage(String language) {
        if (!supportedLanguages().contains(language)) {
            throw new CmisRuntimeException("Language '" + language + "' not supported for linguistic search");
        }
    }

    /**
     * Returns a new fixed-size list on each call.
     */
    static List<String> supportedLanguages() {
        return Arrays.asList("en", "de");
    }

    /**
     * The right-hand value is a Table; a per-space table gets its space when in(space) reaches
     * this predicate, and that must happen before rendering.
     */
    public static HanaCondition partOf(Artifacts.Table table) {
        return onColumn(tableNameName(), "=", table);
    }

    /**
     * Cardinality 0 makes composites skip it entirely: it adds no operator, no parentheses and no
     * joined or full-text flag.
     */
    public static HanaCondition nullCondition() {
        return new HanaCondition() {

            @Override
            public int cardinality() {
                return 0;
            }

            @Override
            public boolean isJoined() {
                return false;
            }

            @Override
            public boolean includesFullTextSearch() {
                return false;
            }

            @Override
            public void in(String space) {
                // do nothing
            }

            @Override
            public String toString() {
                return "";
            }

        };
    }

    /**
     * Maps the property ID to its "p_" column, e.g. sap:owner becomes p_sap:owner, then compares
     * column, operator, value.
     */
    public static HanaCondition onProperty(String property, String operator, Object value, String... options) {
        return onColumn(columnNameFor(property), operator, value, options);
    }

    public static HanaCondition onPropertyInverted(Object value, String operator, String property, String... options) {
        return onColumnInverted(value, operator, columnNameFor(property), options);
    }

    /**
     * Column on the left, value on the right; the inverted variant swaps the two.
     */
    private static HanaCondition onColumn(String column, String operator, Object value, String... options) {
        return predicate(identifier(column), operator, value, false, options);
    }

    private static HanaCondition onColumnInverted(Object value, String operator, String column, String... options) {
        return invertedPredicate(value, operator, identifier(column), options);
    }

    private static HanaCondition onPropertyFunction(String function, String property, String operator, Object value) {
        return onColumnFunction(function, columnNameFor(property), operator, value);
    }

    /**
     * The left side is the function applied to the column, e.g. CARDINALITY on p_prop compared
     * with 0.
     */
    private static HanaCondition onColumnFunction(String function, String column, String operator, Object value) {
        return predicate(functionOn(function, column), operator, value, false);
    }

    private static HanaCondition predicate(String expression, String operator, Object value, boolean fullTextSearch, String... options) {
        return new Predicate(expression, operator, false, value, false, fullTextSearch, options);
    }

    private static HanaCondition invertedPredicate(Object value, String operator, String expression, String... options) {
        return new Predicate(expression, operator, true, value, false, false, options);
    }

    private static HanaCondition joinedPredicate(String expression, String operator, Object value, String... options) {
        return new Predicate(expression, operator, false, value, true, false, options);
    }

    /**
     * No operator and no value: the predicate renders just the function call with its arguments,
     * and fullTextSearch marks it for includesFullTextSearch.
     */
    private static HanaCondition functionalPredicate(String function, boolean fullTextSearch, String column,
            String... arguments) {
        return predicate(functionOn(function, column, arguments), null, null, fullTextSearch);
    }

    /**
     * Leaf condition with cardinality always 1; joined and fullTextSearch are fixed at
     * construction and reported through isJoined and includesFullTextSearch.
     */
    private static class Predicate implements HanaCondition {

        private String leftHand;

        private String operator;

        private boolean inverted;

        private Object rightHand;

        private boolean joined;

        private boolean fullTextSearch;

        private String[] options;

        private Predicate(String leftHand, String operator, boolean inverted, Object rightHand, boolean joined,
                boolean fullTextSearch, String... options) {
            this.leftHand = leftHand;
            this.operator = operator;
            this.inverted = inverted;
            this.rightHand = rightHand;
            this.joined = joined;
            this.fullTextSearch = fullTextSearch;
            this.options = options;
        }

        @Override
        public int cardinality() {
            return 1;
        }

        @Override
        public boolean isJoined() {
            return joined;
        }

        @Override
        public boolean includesFullTextSearch() {
            return fullTextSearch;
        }

        @Override
        public void in(String space) {
            // Only a Spaceable right-hand value, such as a per-space table, receives the space;
            // strings, numbers and lists are left alone.
            if (rightHand instanceof Utils.Spaceable) {
                Utils.Spaceable spaceableValue = (Utils.Spaceable) rightHand;
                spaceableValue.in(space);
            }
        }

        @Override
        public String toString() {
            StringBuffer result = new StringBuffer();
            // Three shapes: expression operator value; value operator expression when inverted; or
            // the bare expression when no operator is set. Options follow, each after a space.
            if (operator != null) {
                if (!inverted) {
                    result.append(leftHand);
                } else {
                    result.append(literal(rightHand));
                }
                result.append(' ');
                result.append(operator);
                result.append(' ');
                if (inverted) {
                    result.append(leftHand);
                } else {
                    result.append(literal(rightHand));
                }
            } else {
                result.append(leftHand);
            }
            for (String option : options) {
                result.append(' ');
                result.append(option);
            }
            return result.toString();
        }

    }

    public static HanaCondition and(HanaCondition... conditions) {
        return new CompositeCondition("AND", conditions);
    }

    /**
     * AND/OR node; children with cardinality 0 are ignored when counting, setting flags and
     * rendering, but still receive in(space).
     */
    private static class CompositeCondition implements HanaCondition {

        private String operator;

        private HanaCondition[] conditions;

        private int size;

        private boolean joined;

        private boolean fullTextSearch;

        private CompositeCondition(String operator, HanaCondition... conditions) {
            this.operator = operator;
            this.conditions = conditions;
            size = 0;
            joined = false;
            fullTextSearch = false;
            // Size and flags are computed once here from the children's state at construction, so
            // cardinality() counts non-empty direct children, not leaves.
            for (HanaCondition condition : conditions) {
                if (condition.cardinality() > 0) {
                    size += 1;
                    joined = joined || condition.isJoined();
                    fullTextSearch = fullTextSearch || condition.includesFullTextSearch();
                }
            }
        }

        @Override
        public void in(String space) {
            for (HanaCondition condition : conditions) {
                condition.in(space);
            }
        }

        @Override
        public int cardinality() {
            return size;
        }

        @Override
        public boolean isJoined() {
            return joined;
        }

        @Override
        public boolean includesFullTextSearch() {
            return fullTextSearch;
        }

        @Override
        public String toString() {
            StringBuffer result = new StringBuffer();
            // Parentheses only when two or more children render: and(nullCondition(), A) gives A,
            // and(A, B) gives (A AND B), and and() gives an empty string.
            if (cardinality() > 1) {
                result.append('(');
            }
            boolean predicateAppended = false;
            for (int i = 0; i < conditions.length; i++) {
                if (conditions[i].cardinality() > 0) {
                    if (predicateAppended) {
                        result.append(' ');
                        result.append(operator);
                        result.append(' ');
                    }
                    result.append(conditions[i].toString());
                    predicateAppended = true;
                }
            }
            if (cardinality() > 1) {
                result.append(')');
            }
            return result.toString();
        }

    }

    public static HanaCondition or(HanaCondition... conditions) {
        return new CompositeCondition("OR", conditions);
    }

    /**
     * The negated condition is held by reference; in(space) and both flags delegate to it.
     */
    public static NotCondition not(HanaCondition condition) {
        return new NotCondition(condition);
    }

    private static class NotCondition implements HanaCondition {

        private HanaCondition negated;

        private NotCondition(HanaCondition negated) {
            this.negated = negated;
        }

        @Override
        public void in(String space) {
            negated.in(space);
        }

        @Override
        public boolean isJoined() {
            return negated.isJoined();
        }

        @Override
        public boolean includesFullTextSearch() {
            return negated.includesFullTextSearch();
        }

        @Override
        public int cardinality() {
            // Reports 0 when the negated condition is empty, so nothing is rendered for it.
            return negated.cardinality() > 0 ? 1 : 0;
        }

        @Override
        public String toString() {
            // A composite with several children brings its own parentheses, so NOT covers the
            // whole group, e.g. NOT (A OR B).
            return negated.cardinality() > 0 ? "NOT " + negated.toString() : "";
        }

    }

    public interface HanaCondition extends Utils.Spaceable {

        /**
         * Returns the number of sub-conditions.
         *
         * @return Number of sub-conditions.
         */
        int cardinality();

        /**
         * Returns true if at least one sub-condition is based on a join, false otherwise.
         *
         * @return True if at least one sub-condition is based on a join, false otherwise.
         */
        boolean isJoined();

        /**
         * True when some non-empty part is a CONTAINS predicate built by containing; empty
         * conditions report false.
         */
        boolean includesFullTextSearch();

    }

}
