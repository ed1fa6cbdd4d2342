package kd.hrmp.hrss.example;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.smartsearch.search.LabelValCompParam;
import kd.hr.hbp.common.model.smartsearch.search.LabelValCompResp;
import kd.hrmp.hrss.business.domain.search.service.common.HRContextCache;
import kd.hrmp.hrss.business.domain.search.service.datasync.LabelSgtDataSyncTask;
import kd.hrmp.hrss.business.domain.search.service.datasync.LabelSgtService;
import kd.hrmp.hrss.business.domain.search.service.datasync.LabelSynESTask;
import kd.hrmp.hrss.business.domain.search.service.datasync.SearchObjEsOperateService;
import kd.hrmp.hrss.business.domain.search.service.es.SmartSearchEsEsStorage;
import kd.hrmp.hrss.business.domain.search.service.query.LabelService;
import kd.hrmp.hrss.business.domain.search.service.searchobj.SearchObjectService;
import kd.hrmp.hrss.common.constants.datasync.LabelSuggestConstants;

/**
 * Jobs of the labels: the label suggestion index, the label push into the documents, label completion and the label
 * queries. Labels come from the label service of the other HR module (stand-in data: demo/60-labels.json).
 */
public class LabelJobs {

    private LabelJobs() {
    }

    /**
     * label-sync: rebuilds the label suggestion index of every search object (LabelSgtDataSyncTask) and prints its
     * entries. A search object without an index is synced first.
     */
    public static void labelSync(String[] args) {
        // The demo search object must have an index before the suggestion task runs.
        SyncJobs.syncIfNoIndex(DemoEnv.SEARCH_OBJ_NUMBER);
        // The task runs in the current request context with no parameters.
        new LabelSgtDataSyncTask().execute(RequestContext.get(), new HashMap<>(0));
        printSuggestEntries(DemoEnv.SEARCH_OBJ_ID);
    }

    /**
     * label-push [business id label id label value id]: optionally sets the label value of a record in the label
     * service's data, then pushes the label values changed since the last push into the documents (LabelSynESTask)
     * and prints the push times and the label fields of the documents.
     */
    public static void labelPush(String[] args) {
        SyncJobs.syncIfNoIndex(DemoEnv.SEARCH_OBJ_NUMBER);
        // With fewer than three arguments, only the push runs.
        if (args.length >= 3) {
            // The business id stays text; the label ids must be numbers, or Long.valueOf throws
            // and the job fails.
            setLabelValue(args[0], Long.valueOf(args[1]), Long.valueOf(args[2]));
            System.out.println("label " + args[1] + " of record " + args[0] + " set to value " + args[2]);
        }
        new LabelSynESTask().execute(RequestContext.get(), new HashMap<>(0));
        // The push hands work to the thread pools. Waiting until they are idle lets the records
        // and documents printed below include its writes.
        ThreadPools.awaitIdle();
        // The sync-time records are listed newest first.
        for (DynamicObject record : new HRBaseServiceHelper("hrss_essyntimerecord").query("searchobjid,entitynumber,lastupdatetime",
                null, "lastupdatetime desc")) {
            System.out.println("pushed: search object " + record.get("searchobjid") + ", entity " + record.getString("entitynumber")
                    + ", up to " + record.getDate("lastupdatetime"));
        }
        for (Map<String, Object> doc : labelDocs(DemoEnv.SEARCH_OBJ_ID)) {
            // Removing id prints it apart, leaving only the label fields in the map.
            System.out.println("document " + doc.remove("id") + ": " + doc);
        }
        printSuggestEntries(DemoEnv.SEARCH_OBJ_ID);
    }

    /**
     * suggest &lt;search object number&gt; &lt;text&gt;: the label values that complete the typed text
     * (LabelSgtService.labelCompletion). The search object is synced and its suggestion index built first when missing.
     */
    public static void suggest(String[] args) {
        if (args.length < 2) {
            System.out.println("usage: suggest <search object number> <text>   (demo: " + DemoEnv.SEARCH_OBJ_NUMBER + ")");
            return;
        }
        Long searchObjId = SearchObjectService.getInstance().getSearchObjId(args[0]);
        SyncJobs.syncIfNoIndex(args[0]);
        // The suggestion index is built here only when it does not exist yet.
        if (!new SmartSearchEsEsStorage().isIndexExist(LabelSgtService.getSgtIndexName(searchObjId))) {
            LabelSgtService.syncLbSgtData(HRContextCache.getComplexObjContext(searchObjId), searchObjId, false);
        }
        LabelValCompParam param = new LabelValCompParam();
        param.setSearchObjId(searchObjId);
        param.setInputText(args[1]);
        // At most 10 completions are returned.
        param.setSize(10);
        List<LabelValCompResp> respList = LabelSgtService.labelCompletion(param);
        System.out.println("labelCompletion(\"" + args[1] + "\") returned " + respList.size() + " value(s):");
        for (LabelValCompResp resp : respList) {
            System.out.println("  " + resp.getDisplayName() + " (value " + resp.getLabelValKey() + ", field " + resp.getFieldAlias() + ")");
        }
    }

    /**
     * labels &lt;label object id&gt; &lt;label id&gt;: the label queries (query/LabelService): the number of labelled
     * records, the records page by page from a start row and by sort values, and the label's values.
     */
    public static void labels(String[] args) {
        if (args.length < 2) {
            System.out.println("usage: labels <label object id> <label id>   (demo: 8001 8101)");
            return;
        }
        Long labelObjectId = Long.valueOf(args[0]);
        Long labelId = Long.valueOf(args[1]);
        Map<String, Object> filters = new HashMap<>(0);
        int count = LabelService.getLabelResultCount(labelObjectId, labelId, filters);
        System.out.println("getLabelResultCount: " + count);
        // Offset paging, 2 rows a call: a count of 5 gives starts 0, 2 and 4.
        for (int start = 0; start < count; start += 2) {
            System.out.println("getLabelResult from row " + start + ": "
                    + LabelService.getLabelResult(labelObjectId, labelId, filters, start, 2).get("resultList"));
        }
        Object[] sortValues = null;
        // The same number of pages is fetched by sort values. Each page's objSortValues feed the
        // next call, and null starts from the beginning.
        for (int start = 0; start < count; start += 2) {
            Map<String, Object> page = LabelService.getLabelResult(labelObjectId, labelId, filters, 2, sortValues);
            System.out.println("getLabelResult after " + (sortValues == null ? "start" : sortValues[0]) + ": " + page.get("resultList"));
            sortValues = (Object[]) page.get("objSortValues");
        }
        // At most 20 values of the label are listed.
        System.out.println("queryModelLabelValues: " + LabelService.queryModelLabelValues(labelId, 20));
    }

    /**
     * Sets the value of the label on the business record in the label service's data (hrcs_labelresult), as the
     * other module does when a label is recomputed.
     */
    public static void setLabelValue(String bizId, Long labelId, Long labelValueId) {
        // One result row per label and business id: an existing row is updated, otherwise a new
        // one is created. If several exist, only the first is changed.
        HRBaseServiceHelper resultHelper = new HRBaseServiceHelper("hrcs_labelresult");
        DynamicObject label = new HRBaseServiceHelper("hrcs_label").loadSingle(labelId);
        DynamicObject[] rows = resultHelper.query("id", new QFilter[]{new QFilter("label", "=", labelId), new QFilter("bizid", "=", bizId)});
        DynamicObject row = rows.length > 0 ? rows[0] : resultHelper.generateEmptyDynamicObject();
        // The label must exist, since its label object is copied onto the row.
        row.set("labelobject", label.getDynamicObject("labelobject").getPkValue());
        row.set("label", labelId);
        row.set("bizid", bizId);
        row.set("labelvalue", labelValueId);
        row.set("modifytime", new Date());
        resultHelper.saveOne(row);
    }

    /**
     * The label fields (label_*, all_label_keys, all_label_val_txt) of the documents behind the search object's alias.
     */
    public static List<Map<String, Object>> labelDocs(Long searchObjId) {
        // Only TRUE counts as a valid index; false or null gives an empty list.
        if (!Boolean.TRUE.equals(new SearchObjEsOperateService().existsValidIndex(searchObjId))) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> docs = new ArrayList<>(16);
        // Only documents that have all_label_keys are read, at most the first 100.
        for (SearchHit hit : new SearchObjEsOperateService().search(searchObjId, Collections.emptyList(),
                QueryBuilders.existsQuery("all_label_keys"), "", "", null, 0, 100).getHits().getHits()) {
            // Insertion order puts the id first, then the label fields in source order.
            Map<String, Object> doc = new LinkedHashMap<>(8);
            doc.put("id", hit.getId());
            hit.getSourceAsMap().forEach((field, value) -> {
                if (field.startsWith("label_") || field.startsWith("all_label_")) {
                    doc.put(field, value);
                }
            });
            docs.add(doc);
        }
        return docs;
    }

    /**
     * Prints at most 100 entries of the suggestion index, or "none" when the index is missing.
     */
    private static void printSuggestEntries(Long searchObjId) {
        String sgtIndexName = LabelSgtService.getSgtIndexName(searchObjId);
        SmartSearchEsEsStorage esEsStorage = new SmartSearchEsEsStorage();
        if (!esEsStorage.isIndexExist(sgtIndexName)) {
            System.out.println(sgtIndexName + ": none");
            return;
        }
        SearchHit[] hits = esEsStorage.search(sgtIndexName, LabelSuggestConstants.ALL_LBSGT_FIELD, QueryBuilders.matchAllQuery(), 0, 100)
                .getHits().getHits();
        System.out.println(sgtIndexName + ": " + hits.length + " label value(s)");
        for (SearchHit hit : hits) {
            Map<String, Object> entry = hit.getSourceAsMap();
            System.out.println("  " + entry.get("label_key") + " " + entry.get("label_val_id") + " " + entry.get("label_val_name"));
        }
    }
}
