/*
 * Tests the translation of CMIS QL WHERE clauses and aggregate selects into MongoDB filter and
 * group documents, plus the full-text condition taken from CONTAINS. Each condition is wrapped in
 * a SELECT over cmis:document, parsed with QueryUtil, and the predicate tree is walked by
 * MongoDbPredicateWalker or FtsHanaDbPredicateWalker. Types come from a stub TypeManager built
 * only on the predefined model. Expected documents are built with the same property search keys,
 * so the tests check structure and operators rather than the key format.
 */
package com.sap.ecm.gateway.cmis.queries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.mongodb.BasicDBObject;
import com.sap.ecm.gateway.cmis.queries.parser.QueryUtil;
import com.sap.ecm.gateway.commons.exceptions.QuerySemanticsException;
import com.sap.ecm.gateway.commons.util.Const;
import com.sap.ecm.gateway.data.typedefinition.TypeDefinitionContainerMongo;
import com.sap.ecm.gateway.data.typedefinition.TypeDefinitionFactoryEcm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.antlr.runtime.tree.Tree;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinitionContainer;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.server.support.TypeManager;
import org.apache.chemistry.opencmis.server.support.query.QueryObject;
import org.junit.Test;

/**
 * CMIS QL statements through the generated parser and walker into MongoDB filters, over the
 * predefined types of the repository.
 */
public class QueryTranslationTest {

    /**
     * Keys in the generated filters come from Const.getPropSearchString, and the expected
     * documents are built the same way.
     */
    private static final String NAME = Const.getPropSearchString(PropertyIds.NAME);
    private static final String LENGTH = Const.getPropSearchString(PropertyIds.CONTENT_STREAM_LENGTH);
    private static final String TAGS = Const.getPropSearchString("sap:tags");
    private static final String PARENTS = Const.getPropSearchString("sap:parentIds");

    /**
     * Stub type manager: getTypeById and getRootTypes return null and the three mutators do
     * nothing. Lookups run only over the predefined model.
     */
    private static final TypeManager TYPES = new TypeManager() {
        public TypeDefinitionContainer getTypeById(String typeId) {
            return null;
        }

        public TypeDefinition getTypeByQueryName(String typeQueryName) {
            // getTypeDefinitionList builds a new list on every call, so each lookup scans a
            // freshly wrapped model. The match is exact and case-sensitive, and an unknown name
            // gives null.
            for (TypeDefinitionContainer next : getTypeDefinitionList()) {
                if (next.getTypeDefinition().getQueryName().equals(typeQueryName)) {
                    return next.getTypeDefinition();
                }
            }
            return null;
        }

        public Collection<TypeDefinitionContainer> getTypeDefinitionList() {
            List<TypeDefinitionContainer> result = new ArrayList<TypeDefinitionContainer>();
            for (TypeDefinition next : TypeDefinitionFactoryEcm.getPredefinedModel(null)) {
                result.add(new TypeDefinitionContainerMongo(next));
            }
            return result;
        }

        public List<TypeDefinitionContainer> getRootTypes() {
            return null;
        }

        // Gives null when no property has the query name; comparisonsBecomeMongoOperators expects
        // cmis:unknown to be rejected.
        public String getPropertyIdForQueryName(TypeDefinition typeDefinition, String propQueryName) {
            for (PropertyDefinition<?> next : typeDefinition.getPropertyDefinitions().values()) {
                if (next.getQueryName().equals(propQueryName)) {
                    return next.getId();
                }
            }
            return null;
        }

        public void addTypeDefinition(TypeDefinition typeDefinition, boolean addInheritedProperties) {
        }

        public void updateTypeDefinition(TypeDefinition typeDefinition) {
        }

        public void deleteTypeDefinition(String typeId) {
        }
    };

    /**
     * Parses "SELECT * FROM cmis:document WHERE " plus the condition, then walks only the
     * predicate tree against the cmis:document definition with an empty string map.
     */
    private static BasicDBObject where(String condition) {
        QueryObject queryObject = new QueryObject(TYPES);
        Tree tree = new QueryUtil().traverseStatementAndCatchExc("SELECT * FROM cmis:document WHERE " + condition, queryObject, null)
                .getWherePredicateTree();
        return new MongoDbPredicateWalker("repo", "root", null, Environment.getInstance(TYPES), Collections.<String, String>emptyMap(),
                TYPES.getTypeByQueryName("cmis:document")).walkPredicate(tree);
    }

    /**
     * Gives the walker's full-text result as an Object; the tests read null as "no full-text
     * narrowing".
     */
    private static Object fullText(String condition) {
        Tree tree = new QueryUtil().traverseStatementAndCatchExc("SELECT * FROM cmis:document WHERE " + condition,
                new QueryObject(TYPES), null).getWherePredicateTree();
        return new FtsHanaDbPredicateWalker("repo", null, Environment.getInstance(TYPES),
                Collections.<String, String>emptyMap()).walkPredicate(tree);
    }

    private static BasicDBObject is(String key, Object value) {
        return new BasicDBObject(key, value);
    }

    /**
     * fail throws AssertionError, which the catch below does not take, so a condition that
     * translates without error fails the test.
     */
    private static void assertRejected(String condition) {
        try {
            where(condition);
            fail(condition);
        } catch (CmisInvalidArgumentException expected) {
        }
    }

    @Test
    public void comparisonsBecomeMongoOperators() {
        // The Java literal "\\'" becomes \' in the query, so the value compared is it's. Equality
        // appears as the plain value rather than as an operator document.
        assertEquals(is(NAME, "it's"), where("cmis:name = 'it\\'s'"));
        assertEquals(is(NAME, is("$ne", "a")), where("cmis:name <> 'a'"));
        // Integer literals are expected as Long values, for example 10L.
        assertEquals(is(LENGTH, is("$lt", 10L)), where("cmis:contentStreamLength < 10"));
        assertEquals(is(LENGTH, is("$gt", 10L)), where("cmis:contentStreamLength > 10"));
        assertEquals(is(NAME, is("$exists", false)), where("cmis:name IS NULL"));
        assertEquals(is(NAME, is("$exists", true)), where("cmis:name IS NOT NULL"));
        // An ordering comparison on the string property cmis:name is expected to be rejected.
        assertRejected("cmis:name > 'a'");
        assertRejected("cmis:unknown = 'a'");
    }

    @Test
    public void listsBecomeInAndNin() {
        assertEquals(is(NAME, is("$in", Arrays.asList("a", "b"))), where("cmis:name IN ('a', 'b')"));
        assertEquals(is(NAME, is("$nin", Arrays.asList("a"))), where("cmis:name NOT IN ('a')"));
        assertEquals(is(TAGS, "t"), where("'t' = ANY sap:tags"));
        assertEquals(is(TAGS, is("$in", Arrays.asList("t", "u"))), where("ANY sap:tags IN ('t', 'u')"));
        assertRejected("sap:tags IN ('t')");
    }

    @Test
    public void likeBecomesAnchoredRegex() {
        // 'a%' becomes \A (start anchor) followed by the quoted literal a; a trailing % leaves the
        // end unanchored.
        assertEquals("\\A\\Qa\\E", where("cmis:name LIKE 'a%'").get(NAME).toString());
        // Trace of '_\%b': _ becomes an empty \Q\E followed by '.', the escaped % stays literal
        // inside \Q%b\E, and no trailing wildcard adds \Z.
        assertEquals("\\A\\Q\\E.\\Q%b\\E\\Z", where("cmis:name LIKE '_\\%b'").get(NAME).toString());
        // A LIKE pattern with no wildcard becomes a plain equality.
        assertEquals(is(NAME, "a"), where("cmis:name LIKE 'a'"));
        assertRejected("cmis:contentStreamLength LIKE '1%'");
    }

    @Test
    public void notIsPushedDownAndOrsOnOneKeyCollapse() {
        // NOT (a OR b) is pushed down as NOT a AND NOT b: = 'a' becomes $ne and < 5 becomes $gte
        // 5, and both end up as sibling keys.
        BasicDBObject expected = is(NAME, is("$ne", "a"));
        expected.put(LENGTH, is("$gte", 5L));
        assertEquals(expected, where("NOT (cmis:name = 'a' OR cmis:contentStreamLength < 5)"));
        // Two equalities ORed on one key collapse into one $in list.
        assertEquals(is(NAME, is("$in", Arrays.asList("a", "b"))), where("cmis:name = 'a' OR cmis:name = 'b'"));
        BasicDBObject both = is(NAME, "a");
        both.put(LENGTH, is("$gt", 1L));
        assertEquals(both, where("cmis:name = 'a' AND cmis:contentStreamLength > 1"));
    }

    @Test
    public void rangeAndedWithAnOrOfRangesOnOneKeyKeepsEachTerm() {
        // The >1 term is copied into each OR branch, giving {$gt 1, $lt 5} and {$gt 1, $lt 10},
        // instead of being merged into a single range.
        BasicDBObject below5 = is("$gt", 1L);
        below5.put("$lt", 5L);
        BasicDBObject below10 = is("$gt", 1L);
        below10.put("$lt", 10L);
        assertEquals(is("$or", Arrays.asList(is(LENGTH, below5), is(LENGTH, below10))),
                where("cmis:contentStreamLength > 1 AND (cmis:contentStreamLength < 5 OR cmis:contentStreamLength < 10)"));
    }

    @Test
    public void containsStaysAnInWhenSameKeyAndsAreExpanded() {
        // The two INs on cmis:name ANDed together become $all [a, b]. With an empty string map,
        // CONTAINS('x') becomes an objectId $in over an empty list.
        Tree tree = new QueryUtil().traverseStatementAndCatchExc("SELECT * FROM cmis:document WHERE cmis:name IN ('a')"
                + " AND cmis:name IN ('b') AND CONTAINS('x')", new QueryObject(TYPES), null).getWherePredicateTree();
        BasicDBObject expected = is(NAME, is("$all", Arrays.asList("a", "b")));
        expected.put(Const.getPropSearchString(PropertyIds.OBJECT_ID), is("$in", Collections.emptyList()));
        // Walks against a document type built with createDocumentTypeDefinition(1L) rather than
        // one looked up through TYPES.
        assertEquals(expected, new MongoDbPredicateWalker("repo", "root", null, Environment.getInstance(TYPES),
                Collections.<String, String>emptyMap(), TypeDefinitionFactoryEcm.createDocumentTypeDefinition(1L)).walkPredicate(tree));
    }

    @Test
    public void fullTextConditionNarrowsOnlyWhereContainsMustHold() {
        // Only under AND must CONTAINS hold, so only there is a condition returned; under OR or
        // NOT the result is null.
        assertNotNull(fullText("CONTAINS('x') AND cmis:name = 'a'"));
        assertNull(fullText("CONTAINS('x') OR cmis:name = 'a'"));
        assertNull(fullText("NOT CONTAINS('x')"));
    }

    @Test
    public void foldersBecomeParentConditions() {
        // IN_FOLDER compares sap:parentIds with the folder id, and NOT IN_FOLDER turns that into
        // $ne.
        assertEquals(is(PARENTS, "f1"), where("IN_FOLDER('f1')"));
        assertEquals(is(PARENTS, is("$ne", "f1")), where("NOT IN_FOLDER('f1')"));
        // IN_TREE of the same id as the walker's second constructor argument ("root") becomes only
        // an objectId $exists check.
        assertEquals(is(Const.getPropSearchString(PropertyIds.OBJECT_ID), is("$exists", true)), where("IN_TREE('root')"));
    }

    @Test
    public void aggregatesBecomeAGroupOfIntegerSums() {
        // COUNT(*) becomes $sum 1 and SUM(x) becomes $sum of "$" plus x's search key, under keys
        // COUNT_OF_STAR and SUM_OF_ plus the query name, all grouped under _id null.
        Query query = new Query("repo", "root", "SELECT COUNT(*), SUM(cmis:contentStreamLength) FROM cmis:document", null, TYPES, null);
        BasicDBObject group = is("_id", null);
        group.put("COUNT_OF_STAR", is("$sum", 1));
        group.put("SUM_OF_cmis:contentStreamLength", is("$sum", "$" + LENGTH));
        assertEquals(is("$group", group), query.getMongoDbSelectObject());
        try {
            // SUM over the string property cmis:name must raise QuerySemanticsException.
            new Query("repo", "root", "SELECT SUM(cmis:name) FROM cmis:document", null, TYPES, null).getMongoDbSelectObject();
            fail();
        } catch (QuerySemanticsException expected) {
        }
        try {
            // Mixing a plain column with an aggregate must also be rejected.
            new Query("repo", "root", "SELECT cmis:name, COUNT(*) FROM cmis:document", null, TYPES, null).getMongoDbSelectObject();
            fail();
        } catch (QuerySemanticsException expected) {
        }
    }
}
