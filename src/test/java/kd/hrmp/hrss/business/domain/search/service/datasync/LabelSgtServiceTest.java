/*
 * Builds the label suggestion index once for the class. It first makes sure the demo search object
 * is synced, then runs LabelSgtDataSyncTask with the current request context and an empty
 * parameter map. The completion tests call labelCompletion for up to 10 results and compare
 * display names, value ids and field alias. The cache test switches the account id on the shared
 * request context to show that cached label fields are kept apart per tenant.
 */
package kd.hrmp.hrss.business.domain.search.service.datasync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.hr.hbp.common.model.smartsearch.search.LabelValCompParam;
import kd.hr.hbp.common.model.smartsearch.search.LabelValCompResp;
import kd.hrmp.hrss.business.domain.search.service.common.SObjCacheService;
import kd.hrmp.hrss.business.domain.search.service.searchobj.SearchObjectService;
import kd.hrmp.hrss.example.DemoEnv;
import kd.hrmp.hrss.example.SyncJobs;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The label suggestion index (<alias>_lbsgt) built by LabelSgtDataSyncTask from the synced documents, and
 * labelCompletion over it: completion on the start of a value, the like search on a part of it, nothing otherwise;
 * the label fields it caches per tenant.
 */
class LabelSgtServiceTest {

    @BeforeAll
    static void syncDemoSearchObjectAndBuildSuggestions() {
        DemoEnv.start();
        SyncJobs.syncIfNoIndex(DemoEnv.SEARCH_OBJ_NUMBER);
        // The task builds suggestions from the synced documents, so it must run after the sync.
        new LabelSgtDataSyncTask().execute(RequestContext.get(), new HashMap<>(0));
    }

    @Test
    void labelSyncTaskBuildsSuggestionsThatCompleteTypedText() {
        List<LabelValCompResp> perf = complete("绩效");
        // 绩效 starts both 绩效 values, so both come back, each with its value id and under the
        // label_8102 field.
        assertEquals(new HashSet<>(Arrays.asList("绩效优秀", "绩效良好")), names(perf));
        assertEquals(new HashSet<>(Arrays.asList(8211L, 8212L)), perf.stream().map(LabelValCompResp::getLabelValKey).collect(Collectors.toSet()));
        assertTrue(perf.stream().allMatch(resp -> "label_8102".equals(resp.getFieldAlias())));
        // 开发 sits inside Java开发 and 前端开发 rather than at their start, so both are found by the like
        // search.
        assertEquals(new HashSet<>(Arrays.asList("Java开发", "前端开发")), names(complete("开发")));
        // No label value holds 区块链, so the result is an empty list, not null.
        assertTrue(complete("区块链").isEmpty());
    }

    @Test
    void theCachedLabelFieldsOfOneTenantAreNotReadByAnother() {
        RequestContext context = RequestContext.get();
        // The real account id is saved and restored in finally, because the context is shared by
        // other tests on this thread.
        String accountId = context.getAccountId();
        try {
            context.setAccountId("tenant_a");
            SearchObjectService.getInstance().queryAllLabelFieldsFromCache(DemoEnv.SEARCH_OBJ_ID);
            // Reading through SearchObjectService fills the cache entry keyed by
            // SOBJ_ALLLABELFIELD_ plus the search object id.
            assertNotNull(SObjCacheService.getInstance().get("SOBJ_ALLLABELFIELD_" + DemoEnv.SEARCH_OBJ_ID));
            context.setAccountId("tenant_b");
            // The same key under another account finds nothing.
            assertNull(SObjCacheService.getInstance().get("SOBJ_ALLLABELFIELD_" + DemoEnv.SEARCH_OBJ_ID));
        } finally {
            context.setAccountId(accountId);
        }
    }

    private static List<LabelValCompResp> complete(String text) {
        return LabelSgtService.labelCompletion(param(text));
    }

    private static LabelValCompParam param(String text) {
        LabelValCompParam param = new LabelValCompParam();
        param.setSearchObjId(DemoEnv.SEARCH_OBJ_ID);
        param.setInputText(text);
        param.setSize(10);
        return param;
    }

    private static Set<String> names(List<LabelValCompResp> respList) {
        return respList.stream().map(LabelValCompResp::getDisplayName).collect(Collectors.toSet());
    }
}
