package kd.hrmp.hrss.business.domain.search.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import kd.hrmp.hrss.example.DemoEnv;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

/**
 * isWeightQuoted tells the grades a weight configuration uses (demo grades 6001 "高", 6002 "中") from a
 * grade nothing uses (6004 "备用"), and names only the used ones.
 */
class SearchQueryHelperTest {

    @Test
    void isWeightQuotedTellsUsedGradesFromUnusedOnes() {
        DemoEnv.start();
        SearchQueryHelper helper = SearchQueryHelper.getInstance();
        assertEquals(Pair.of(Boolean.TRUE, "\"高\"、\"中\""), helper.isWeightQuoted(Arrays.asList(6001L, 6002L)));
        assertEquals(Pair.of(Boolean.FALSE, null), helper.isWeightQuoted(Collections.singletonList(6004L)));
        assertEquals(Pair.of(Boolean.TRUE, "\"高\""), helper.isWeightQuoted(Arrays.asList(6004L, 6001L)));
    }
}
