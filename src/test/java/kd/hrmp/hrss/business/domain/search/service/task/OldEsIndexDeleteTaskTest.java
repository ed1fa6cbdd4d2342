/*
 * Starts three syncs of the demo search object, each giving an index named by its sync record id,
 * and adds a label-suggestion index. It then runs OldEsIndexDeleteTask once and checks which
 * indexes are left. The task must drop the oldest sync index, keep the middle one, leave the alias
 * on the newest, and leave the suggestion index in place.
 */
package kd.hrmp.hrss.business.domain.search.service.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.cluster.metadata.AliasMetaData;

import kd.bos.context.RequestContext;
import kd.hr.hbp.common.util.EsCommonUtils;
import kd.hrmp.hrss.business.domain.search.service.datasync.LabelSgtService;
import kd.hrmp.hrss.business.domain.search.service.es.SmartSearchEsEsStorage;
import kd.hrmp.hrss.example.DemoEnv;
import kd.hrmp.hrss.example.SyncJobs;

import org.junit.jupiter.api.Test;

/**
 * After three syncs of a search object the cleanup keeps the index behind the alias and the second newest
 * finished one, drops the oldest, and keeps the label-suggestion index.
 */
class OldEsIndexDeleteTaskTest {

    @Test
    void keepsAliasAndNewestFinishedIndexesAndDropsOlder() {
        DemoEnv.start();
        Long oldest = SyncJobs.startSync(DemoEnv.SEARCH_OBJ_NUMBER);
        Long middle = SyncJobs.startSync(DemoEnv.SEARCH_OBJ_NUMBER);
        Long newest = SyncJobs.startSync(DemoEnv.SEARCH_OBJ_NUMBER);
        SmartSearchEsEsStorage storage = new SmartSearchEsEsStorage();
        String suggestIndex = LabelSgtService.getSgtIndexName(DemoEnv.SEARCH_OBJ_ID);
        LabelSgtService.createSgtIndex(storage, suggestIndex, false);
        // Confirms the oldest index exists beforehand, so its absence afterwards can only come
        // from the task.
        assertTrue(storage.getAllIndex().containsKey(indexName(oldest)));

        // The task runs with the current context and an empty parameter map.
        new OldEsIndexDeleteTask().execute(RequestContext.get(), new HashMap<>(0));

        Map<String, Set<AliasMetaData>> indexes = storage.getAllIndex();
        assertFalse(indexes.containsKey(indexName(oldest)));
        assertTrue(indexes.containsKey(indexName(middle)));
        // The newest index must carry the object's AI search alias; only its first alias is read.
        assertEquals(EsCommonUtils.getAISearchIndexAliasName("hr", DemoEnv.SEARCH_OBJ_ID),
                indexes.get(indexName(newest)).iterator().next().alias());
        assertTrue(indexes.containsKey(suggestIndex));
    }

    private static String indexName(Long recordId) {
        // Builds the same name the sync uses from the hr prefix, the search object id and the sync
        // record id.
        return EsCommonUtils.getSearchObjEsIndexName("hr", DemoEnv.SEARCH_OBJ_ID, recordId);
    }
}
