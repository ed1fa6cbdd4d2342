/*
 * Runs the project's Elasticsearch storage wrapper end to end against an embedded search node. The
 * @BeforeAll hook starts the node, creates one index with a fixed mapping and saves two employees
 * into it. The nested classes then read that shared index through search, filter queries,
 * composite aggregation and completion suggestion. Tests that delete documents, move aliases or
 * need a different mapping build their own indexes from the same prefix and counter, so the shared
 * two-document index stays as saved. All state is static, so the @BeforeAll steps must finish
 * before any nested test runs.
 */
package kd.hrmp.hrss.business.domain.search.service.es;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.fulltext.server.EmbeddedSearchServer;
import kd.hr.hbp.business.service.query.es.EsBatchValue;
import kd.hr.hbp.business.service.query.es.EsContext;
import kd.hr.hbp.business.service.query.es.EsDataType;
import kd.hr.hbp.business.service.query.es.EsMappingProperty;
import kd.hr.hbp.business.service.query.es.EsPropertyValue;
import kd.hr.hbp.business.service.query.es.EsTokenizerType;
import kd.hr.hbp.business.service.query.es.storage.EsFilterField;
import kd.hrmp.hrss.business.domain.search.service.common.AnalyzerUtil;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.fetch.subphase.highlight.HighlightField;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/**
 * The project's Elasticsearch storage against a real local node (started once per JVM). Two employees are
 * indexed through SmartSearchEsEsStorage with a mapping built from EsMappingProperty.
 */
class SmartSearchEsEsStorageTest {

    /**
     * Document type passed to every mapping, save and query call, so all of them address the same
     * type.
     */
    private static final String TYPE = "t_data";

    /** Index names of this test only, so other tests' index clean-ups in the same JVM leave them alone. */
    private static final String INDEX_PREFIX = "storage_test_";

    /**
     * Suffix counter for index and alias names; incrementAndGet makes the first name
     * storage_test_1, and each later call gives a new name within the JVM.
     */
    private static final AtomicLong NEXT_INDEX = new AtomicLong();

    /**
     * E001's birthday in epoch milliseconds; E002 is born 3650 days later, and the chained filter
     * test compares against this value plus one second.
     */
    private static final long BIRTHDAY_E001 = 631152000000L;

    /**
     * Shared by all nested tests and set once in indexTwoEmployees.
     */
    private static SmartSearchEsEsStorage storage;

    /**
     * The shared index holding E001 and E002, read by numbers and by the Index, Search and
     * Aggregate tests.
     */
    private static String indexName;

    @BeforeAll
    static void indexTwoEmployees() {
        // The node must be running before createIndex and batchSave below reach it.
        EmbeddedSearchServer.start();
        storage = new SmartSearchEsEsStorage();
        indexName = newIndex();
        // The two employees differ in every field the tests use: name words, birthday (86400000 ms
        // per day times 3650), org D01 or D02, and label_key skill or cert. Both completion values
        // start with "Java", so only the context picks one of them.
        storage.batchSave(indexName, TYPE,
                employee(1L, "E001", "Java开发工程师 张三", new Date(BIRTHDAY_E001), "D01", "研发部", "skill", "Java开发"),
                employee(2L, "E002", "人力资源专员 李四", new Date(BIRTHDAY_E001 + 86400000L * 3650), "D02", "人力资源部",
                        "cert", "Java认证"));
    }

    private static String newIndex() {
        String name = INDEX_PREFIX + NEXT_INDEX.incrementAndGet();
        storage.createIndex("hr", name, null);
        storage.addMappingIndex(name, TYPE, "false", mapping().toArray(new EsMappingProperty[0]));
        return name;
    }

    /**
     * Builds the mapping: analysed text for name and org.name, keyword for the fields matched
     * exactly, a nested org, and a completion field that can be narrowed by label_key.
     */
    private static List<EsMappingProperty> mapping() {
        EsMappingProperty name = new EsMappingProperty("name", EsDataType.TEXT);
        // fitAnalyzer sets the analyzer of the text field; the IK highlight test depends on name
        // being split into words.
        AnalyzerUtil.fitAnalyzer(name);
        EsMappingProperty org = new EsMappingProperty("org", EsDataType.NESTED);
        EsMappingProperty orgName = new EsMappingProperty("name", EsDataType.TEXT);
        AnalyzerUtil.fitAnalyzer(orgName);
        // org.number is a keyword, so "D01" and "D02" match whole in filters, in deleteByQuery and
        // in the composite aggregation.
        org.nests.add(new EsMappingProperty("number", EsDataType.KEYWORD));
        org.nests.add(orgName);
        EsMappingProperty labelValName = new EsMappingProperty("label_val_name", EsDataType.COMPLETION);
        // A KEYWORD tokenizer keeps each completion value as one entry, such as "Java开发".
        labelValName.setTokenizerType(EsTokenizerType.KEYWORD);
        // The context name "labelkey_completion" is the one the suggest tests pass; its values are
        // read from each document's label_key.
        labelValName.setEsContextList(Collections.singletonList(context("labelkey_completion", "label_key")));
        return Arrays.asList(new EsMappingProperty("id", EsDataType.LONG), name,
                new EsMappingProperty("number", EsDataType.KEYWORD), new EsMappingProperty("birthday", EsDataType.DATE),
                org, new EsMappingProperty("label_key", EsDataType.KEYWORD), labelValName);
    }

    /**
     * Builds a category context whose value comes from the field at path.
     */
    private static EsContext context(String name, String path) {
        EsContext context = new EsContext();
        context.setName(name);
        context.setType("category");
        context.setPath(path);
        return context;
    }

    /**
     * Builds one document; the Long id is also the batch id, which is why the hits come back with
     * ids "1" and "2".
     */
    private static EsBatchValue employee(Long id, String number, String name, Date birthday, String orgNumber,
                                         String orgName, String labelKey, String labelValName) {
        // Each list added to nests becomes one inner org object; every employee here has exactly
        // one.
        EsPropertyValue org = new EsPropertyValue("org", EsDataType.NESTED, null);
        // Each employee gets one org object holding its orgNumber and orgName.
        org.nests.add(Arrays.asList(new EsPropertyValue("number", orgNumber), new EsPropertyValue("name", orgName)));
        return new EsBatchValue(id, new EsPropertyValue[]{new EsPropertyValue("id", EsDataType.LONG, id),
                new EsPropertyValue("number", number), new EsPropertyValue("name", name),
                new EsPropertyValue("birthday", EsDataType.DATE, birthday), org,
                new EsPropertyValue("label_key", labelKey), new EsPropertyValue("label_val_name", labelValName)});
    }

    /**
     * Queries only the number field, rows 0 to 9, and sorts the values so the assertions do not
     * depend on hit order.
     */
    private static List<Object> numbers(List<EsFilterField> filters) {
        return storage.query(indexName, TYPE, new String[]{"number"}, filters, null, true, 0, 10).getResultData()
                .stream().map(row -> row.get("number")).sorted().collect(Collectors.toList());
    }

    @Nested
    class Index {

        @Test
        void createIndexPutsTheMappingOfEveryProperty() {
            // Key "" stands for top-level fields and "org" for the nested path; each set holds one
            // name that is not in the mapping.
            Map<String, Set<String>> fields = new HashMap<>();
            fields.put("", new HashSet<>(Arrays.asList("name", "number", "birthday", "label_val_name", "nofield")));
            fields.put("org", new HashSet<>(Arrays.asList("number", "name", "noorgfield")));

            // For each path the result keeps only the names absent from the mapping, so "nofield"
            // and "noorgfield" are all that remain.
            Map<String, Set<String>> missing = storage.findNotExistsField(indexName, fields);

            assertTrue(storage.isIndexExist(indexName));
            assertEquals(Collections.singleton("nofield"), missing.get(""));
            assertEquals(Collections.singleton("noorgfield"), missing.get("org"));
        }

        @Test
        void batchSaveStoresBothDocumentsById() {
            // With a null query the test expects both documents back, as a match-all search would
            // return them.
            SearchResponse response = storage.search(indexName, null, null, 0, 10);

            // Hit ids are the string form of the Long ids passed to EsBatchValue.
            Set<String> ids = Arrays.stream(response.getHits().getHits()).map(SearchHit::getId).collect(Collectors.toSet());
            assertEquals(new HashSet<>(Arrays.asList("1", "2")), ids);
        }
    }

    @Nested
    class Search {

        @Test
        void searchFindsByIkWordsAndHighlights() {
            // The IK analyzer splits "开发工程师" into words; only E001's name holds them, and E002's
            // name "人力资源专员 李四" shares none.
            SearchResponse response = storage.search(indexName, new String[]{"number", "name"},
                    QueryBuilders.matchQuery("name", "开发工程师"), "<em>", "</em>", null, 0, 10);

            SearchHit[] hits = response.getHits().getHits();
            assertEquals(1, hits.length);
            assertEquals("E001", hits[0].getSourceAsMap().get("number"));
            HighlightField highlight = hits[0].getHighlightFields().get("name");
            // The fragment wraps "工程师" on its own, which shows the query text was split into words
            // rather than matched as one string.
            assertTrue(highlight.getFragments()[0].string().contains("<em>工程师</em>"), highlight.toString());
        }

        @Test
        void queryByFilterFieldsOnPlainAndNestedFields() {
            // "in" on the nested org.number picks E002, and "!=" on the same value picks the other
            // employee.
            EsFilterField inOrg = new EsFilterField("bos_org", "org.number", "in", new Object[]{"D02"});
            EsFilterField notInOrg = new EsFilterField("org", "org.number", "!=", new Object[]{"D02"});

            assertEquals(Collections.singletonList("E002"),
                    numbers(Collections.singletonList(new EsFilterField("number", "=", new Object[]{"E002"}))));
            assertEquals(Collections.singletonList("E002"), numbers(Collections.singletonList(inOrg)));
            assertEquals(Collections.singletonList("E001"), numbers(Collections.singletonList(notInOrg)));
        }

        @Test
        void queryByFilterFieldsChainedWithAndOr() {
            // The birthday bound admits E001 only, since E002 is 3650 days later.
            EsFilterField bornBefore = new EsFilterField("birthday", "<", new Object[]{new Date(BIRTHDAY_E001 + 1000L)});
            // The and-condition still matches E001, whose name holds "工程师".
            bornBefore.and(new EsFilterField("name", "like", new Object[]{"%工程师%"}));
            // The or-branch on name.keyword admits E002, whose name starts with "人力"; the expected
            // result of both numbers shows the or widens the and-chain.
            bornBefore.or(new EsFilterField("name.keyword", "like", new Object[]{"人力%"}));
            // No document has number E009; listed together with bornBefore, it empties the result,
            // so separate list entries must all hold.
            EsFilterField noSuchNumber = new EsFilterField("number", "in", new Object[]{"E009"});

            assertEquals(Arrays.asList("E001", "E002"), numbers(Collections.singletonList(bornBefore)));
            assertEquals(Collections.emptyList(), numbers(Arrays.asList(bornBefore, noSuchNumber)));
        }
    }

    @Nested
    class Aggregate {

        @Test
        void distinctCompositeCountsNestedAndPlainValues() {
            // The nested path "org" is passed for a nested field, and null for the top-level
            // number.
            List<Map<String, Object>> orgs = storage.distinctComposite(indexName, "org",
                    Collections.singletonList("org.number"), false);
            List<Map<String, Object>> numbers = storage.distinctComposite(indexName, null,
                    Collections.singletonList("number"), false);

            // Rows come back in ascending value order, keyed by the field name, with a "count" per
            // value; each org occurs in one document, hence 1 and 1.
            assertEquals(Arrays.asList("D01", "D02"), orgs.stream().map(row -> row.get("org.number")).collect(Collectors.toList()));
            assertEquals(Arrays.asList(1L, 1L), orgs.stream().map(row -> row.get("count")).collect(Collectors.toList()));
            assertEquals(Arrays.asList("E001", "E002"), numbers.stream().map(row -> row.get("number")).collect(Collectors.toList()));
        }

        @Test
        void suggestCompletesWithinTheGivenContext() {
            // Both labels start with "Java", but only E001 has label_key "skill", so one
            // suggestion comes back, carrying label_key and number from its source.
            List<Map<String, Object>> suggestions = storage.suggest(indexName, "label_val_name", "labelkey_completion",
                    "Java", Collections.singletonList("skill"), Arrays.asList("label_key", "number"), 5);

            assertEquals(1, suggestions.size());
            assertEquals("Java开发", suggestions.get(0).get("text"));
            assertEquals("skill", suggestions.get(0).get("label_key"));
            assertEquals("E001", suggestions.get(0).get("number"));
        }

        @Test
        void suggestCompletesWithinEachOfTwoContexts() {
            // A completion field with two contexts, on an index of its own, so the shared index
            // keeps its single-context mapping.
            EsMappingProperty labelValName = new EsMappingProperty("label_val_name", EsDataType.COMPLETION);
            labelValName.setTokenizerType(EsTokenizerType.KEYWORD);
            labelValName.setEsContextList(Arrays.asList(context("labelkey_completion", "label_key"),
                    context("number_completion", "number")));
            String index = INDEX_PREFIX + NEXT_INDEX.incrementAndGet();
            storage.createIndex("hr", index, null);
            storage.addMappingIndex(index, TYPE, "false", new EsMappingProperty("number", EsDataType.KEYWORD),
                    new EsMappingProperty("label_key", EsDataType.KEYWORD), labelValName);
            storage.batchSave(index, TYPE,
                    employee(21L, "E021", "张三", new Date(), "D01", "研发部", "skill", "Java开发"),
                    employee(22L, "E022", "李四", new Date(), "D02", "人力资源部", "cert", "Java认证"));

            // A null source-field list; only the suggested text is checked here.
            List<Map<String, Object>> bySkill = storage.suggest(index, "label_val_name", "labelkey_completion", "Java",
                    Collections.singletonList("skill"), null, 5);
            // Through the number context, the value E022 selects E022's label "Java认证" only.
            List<Map<String, Object>> byNumber = storage.suggest(index, "label_val_name", "number_completion", "Java",
                    Collections.singletonList("E022"), null, 5);

            assertEquals(Collections.singletonList("Java开发"), bySkill.stream().map(row -> row.get("text")).collect(Collectors.toList()));
            assertEquals(Collections.singletonList("Java认证"), byNumber.stream().map(row -> row.get("text")).collect(Collectors.toList()));
        }
    }

    @Nested
    class Server {

        @Test
        void existsAnalyzerKnowsTheIkAnalyzersOnly() {
            // The string form of the IKMAXWORD enum names an analyzer the node has; an invented
            // name is reported as absent.
            assertTrue(storage.existsAnalyzer(EsTokenizerType.IKMAXWORD.toString()));
            assertFalse(storage.existsAnalyzer("ik_no_such_analyzer"));
        }

        @Test
        void removeAndAddAliasesMovesTheAliasToTheNewIndex() {
            // The alias carries the test prefix, so other tests' clean-ups pass it by.
            String alias = INDEX_PREFIX + "alias_" + NEXT_INDEX.incrementAndGet();
            String oldIndex = newIndex();
            String newIndex = newIndex();

            // The first call points the alias at oldIndex.
            assertTrue(storage.removeAndAddAliases(oldIndex, alias));
            assertEquals(Collections.singleton(oldIndex), storage.getAliasIndex(alias).keySet());
            // The second call moves it: afterwards only newIndex is under the alias, so oldIndex
            // was removed from it.
            assertTrue(storage.removeAndAddAliases(newIndex, alias));
            assertEquals(Collections.singleton(newIndex), storage.getAliasIndex(alias).keySet());
        }

        @Test
        void deleteByQueryRemovesOnlyTheMatches() {
            // A separate index, so deleting does not touch the two documents the other tests read.
            String index = newIndex();
            storage.batchSave(index, TYPE,
                    employee(11L, "E011", "张三", new Date(), "D01", "研发部", "skill", "Java"),
                    employee(12L, "E012", "李四", new Date(), "D02", "人力资源部", "skill", "Go"));

            // The nested filter org.number = D01 matches only E011.
            storage.deleteByQuery(index, TYPE, Collections.singletonList(
                    new EsFilterField("org", "org.number", "=", new Object[]{"D01"})));

            // Only E012 is left.
            SearchResponse rest = storage.search(index, new String[]{"number"}, null, 0, 10);
            assertEquals(1, rest.getHits().getHits().length);
            assertEquals("E012", rest.getHits().getHits()[0].getSourceAsMap().get("number"));
        }
    }
}
