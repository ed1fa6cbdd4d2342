/*
 * Builds an Elasticsearch query from query filters for a search scene. Non-null filters are copied
 * into a new array, and each copy passes through four trans steps in a fixed order: custom scene
 * rules, multi-label expansion, index field conversion, then single-label handling. The results
 * become EsFilterField objects, which SmartSearchEsEsStorage turns into the query. Null or empty
 * input gives null.
 */
package kd.hrmp.hrss.business.domain.search.service.query;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.query.es.storage.BaseEsStorage;
import kd.hr.hbp.business.service.query.es.storage.EsFilterField;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hrmp.hrss.business.domain.search.service.es.SmartSearchEsEsStorage;

import org.elasticsearch.index.query.QueryBuilder;

public class QFilterQueryBuilder {

    public static QueryBuilder getQueryBuilder(Long sceneId, HRComplexObjContext complexObjContext, QFilter[] qFilters) {
        if (qFilters == null || qFilters.length == 0) {
            return null;
        }

        // Trans results replace entries in the new array, so the caller's array keeps its original
        // filter references.
        QFilter[] qFiltersCopy = copyQFilters(qFilters);

        CustomQFilterFunction customQFilterFunction = new CustomQFilterFunction(sceneId);
        MultipleLabelFilterFunction labelFilterFunction = new MultipleLabelFilterFunction(complexObjContext);
        SingleLabelFilterFunction singleLabelFilterFunction = new SingleLabelFilterFunction();
        QFilterESTransFunction esTransFunction = new QFilterESTransFunction(complexObjContext);

        int n = qFiltersCopy.length;
        for (int i = 0; i < n; i++) {
            QFilter qFilter = qFiltersCopy[i];
            if (qFilter != null) {
                // Each step receives the previous step's output, so index conversion also sees the
                // filters that label expansion produced.
                qFiltersCopy[i] = qFiltersCopy[i].trans(customQFilterFunction);
                qFiltersCopy[i] = qFiltersCopy[i].trans(labelFilterFunction);
                qFiltersCopy[i] = qFiltersCopy[i].trans(esTransFunction);
                qFiltersCopy[i] = qFiltersCopy[i].trans(singleLabelFilterFunction);
            }
        }

        // 转换es过滤条件字段信息
        EsFilterFieldTransfer esFilterFieldTransfer = new EsFilterFieldTransfer();
        List<EsFilterField> esFilterFields = esFilterFieldTransfer.transferQFilter(complexObjContext, qFiltersCopy);

        // 构造查询构造器
        BaseEsStorage esStorage = new SmartSearchEsEsStorage();
        return esStorage.buidQueryBuilder(esFilterFields);
    }

    /**
     * 复制过滤条件
     *
     * @param filterArray 过滤条件
     * @return 过滤条件
     */
    private static QFilter[] copyQFilters(QFilter[] filterArray) {
        QFilter[] filterArrayCopy = new QFilter[filterArray.length];
        for (int j = 0; j < filterArray.length; j++) {
            if (filterArray[j] != null) {
                filterArrayCopy[j] = filterArray[j].copy();
            }
        }
        return filterArrayCopy;
    }
}
