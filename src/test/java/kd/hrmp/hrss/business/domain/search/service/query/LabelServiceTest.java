/*
 * Checks LabelService's label queries against the demo data loaded by DemoEnv.start. It covers
 * counting the records that carry a label, with or without a pkIds restriction. It also covers two
 * ways of paging the labelled records: by a page number and size, or by passing back the previous
 * page's objSortValues. Finally it checks that queryModelLabelValues returns, for each label, up
 * to the given number of value ids mapped to their names. The two helpers pull the id list and one
 * row's label list out of the result map's resultList.
 */
package kd.hrmp.hrss.business.domain.search.service.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.hrmp.hrss.example.DemoEnv;

import org.junit.jupiter.api.Test;

/**
 * The label queries of query/LabelService over the label service's data (demo/60-labels.json): label object
 * 8001 on demo_employee, 专业技能 8101 on records 1001, 1002, 1003, 1006 (two values on 1006), 绩效等级 8102.
 */
class LabelServiceTest {

    private static final Long LABEL_OBJECT = 8001L;

    private static final Long SKILL = 8101L;

    @Test
    void labelResultsCountPageBySortValuesAndByStartRow() {
        DemoEnv.start();
        // With no filter map all four labelled records count. The pkIds restriction keeps 1001 and
        // 1003, because 1004 carries no skill label, giving 2. An unknown label id with a null map
        // gives 0.
        assertEquals(4, LabelService.getLabelResultCount(LABEL_OBJECT, SKILL, new HashMap<>(0)));
        assertEquals(2, LabelService.getLabelResultCount(LABEL_OBJECT, SKILL, Collections.singletonMap("pkIds", Arrays.asList(1001L, 1003L, 1004L))));
        assertEquals(0, LabelService.getLabelResultCount(LABEL_OBJECT, 999L, null));

        // Both paging numbers are 2, so this asks for the second pair of the order 1001, 1002,
        // 1003, 1006. Row index 1 is 1006, which holds two skill values.
        Map<String, Object> page = LabelService.getLabelResult(LABEL_OBJECT, SKILL, null, 2, 2);
        assertEquals(Arrays.asList("1003", "1006"), ids(page));
        assertEquals(2, labels(page, 1).size());

        // A null sort-value array starts at the first record. Each page's objSortValues, passed
        // back, resumes after that page's last row. After the last page the next call returns no
        // rows.
        Map<String, Object> first = LabelService.getLabelResult(LABEL_OBJECT, SKILL, null, 2, (Object[]) null);
        assertEquals(Arrays.asList("1001", "1002"), ids(first));
        Map<String, Object> second = LabelService.getLabelResult(LABEL_OBJECT, SKILL, null, 2, (Object[]) first.get("objSortValues"));
        assertEquals(Arrays.asList("1003", "1006"), ids(second));
        assertTrue(ids(LabelService.getLabelResult(LABEL_OBJECT, SKILL, null, 2, (Object[]) second.get("objSortValues"))).isEmpty());
    }

    @Test
    void modelLabelValuesAreTheTopValuesOfEachLabel() {
        DemoEnv.start();
        // Label 8102 with limit 20 returns both of its values. With limit 1 over two labels each
        // label gives only its first value, so 8212 drops out and 8201 of label 8101 comes in.
        Map<Object, Object> expected = new HashMap<>(4);
        expected.put(8211L, "绩效优秀");
        expected.put(8212L, "绩效良好");
        assertEquals(expected, LabelService.queryModelLabelValues(8102L, 20));
        expected.put(8201L, "Java开发");
        expected.remove(8212L);
        assertEquals(expected, LabelService.queryModelLabelValues(Arrays.asList(8101L, 8102L), 1));
    }

    @SuppressWarnings("unchecked")
    private static List<String> ids(Map<String, Object> page) {
        // Casts resultList to a list of row maps and reads each row's id, which the service
        // returns as a String.
        return ((List<Map<String, Object>>) page.get("resultList")).stream().map(row -> (String) row.get("id")).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> labels(Map<String, Object> page, int row) {
        // The row argument is an index into resultList; that row's labels entry is the list of its
        // label values.
        return (List<Map<String, Object>>) ((List<Map<String, Object>>) page.get("resultList")).get(row).get("labels");
    }
}
