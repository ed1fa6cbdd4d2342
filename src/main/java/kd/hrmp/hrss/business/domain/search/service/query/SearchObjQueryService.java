/*
 * Runs report queries over an HRComplexObjContext through ReportQueryService: a total count, the
 * ids of the main objects, and the full rows for a given id list. queryListMap adds an id filter
 * to the context's filter list and sets its query flags before querying. It throws a
 * KDBizException when the row count reaches the limit.
 */
package kd.hrmp.hrss.business.domain.search.service.query;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.ReportQueryService;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;

import org.apache.commons.collections.CollectionUtils;

/**
 * 对象查询服务类
 *
 */
public class SearchObjQueryService {

    private static final Log LOGGER = LogFactory.getLog(SearchObjQueryService.class);

    /**
     * 查询所有的数据条数
     *
     * @param complexObjCont HRComplexObjContext
     * @return 数据条数
     */
    public static long queryDataCount(HRComplexObjContext complexObjCont) {
        ReportQueryService reportQueryService = new ReportQueryService(complexObjCont);
        return reportQueryService.queryDataCount(0, -1);
    }

    /**
     * 查询complexObjCont中的所有数据，并把数据封装到listMap
     *
     * @param complexObjCont HRComplexObjContext
     * @param idList         需要加上的 id 过滤条件
     * @param sizeLimit      数据条数上限
     * @return list map
     */
    public static List<Map<String, Object>> queryListMap(HRComplexObjContext complexObjCont, List<Object> idList, int sizeLimit) {
        // A null or empty id list returns null, not an empty list, and no query is run.
        if (CollectionUtils.isEmpty(idList)) {
            return null;
        }
        LOGGER.info("query list data by HRComplexObjContext, idsize:{}", idList.size());
        complexObjCont.getQfilterList().add(new QFilter("id", "in", idList));
        // 需要转换查询字段
        complexObjCont.setTransferField(true);
        // 不按隐私路由
        complexObjCont.setRouteByPrivacy(false);

        complexObjCont.setAlgoXDetailOptimize(false);
        // 执行查询数据
        ReportQueryService reportQueryService = new ReportQueryService(complexObjCont);
        LOGGER.info("queryDataSet filter{}", complexObjCont.getQfilterList());
        // Reading sizeLimit rows and then testing size > sizeLimit - 1 means reaching
        // the limit itself already counts as too much data.
        List<Map<String, Object>> dataList = reportQueryService.queryMap(0, sizeLimit);

        // 数据条数达到上限时，找出行数最多的主id并抛出异常
        if (dataList.size() > sizeLimit - 1) {
            Object maxDataKey = null;
            Long dataSize = 0L;
            // Rows are grouped by "id" and counted, and the id with the most rows is reported. For
            // example, rows for ids 1, 1, 1 and 2 give mainId 1 with dataSize 3.
            Map.Entry<Object, Long> maxDataMapEntry = dataList.parallelStream().collect(Collectors.groupingBy(map -> map.get("id"), Collectors.counting()))
                    .entrySet().stream().max(Map.Entry.comparingByValue()).orElse(null);
            // An empty list passes the size test only when sizeLimit is 0 or less; then no entry
            // is found and the message carries mainId null and dataSize 0.
            if (maxDataMapEntry != null) {
                maxDataKey = maxDataMapEntry.getKey();
                dataSize = maxDataMapEntry.getValue();
            }
            LOGGER.warn("queryException data too large,mainId:{},size:{}", maxDataKey, dataSize);
            throw new KDBizException("queryException data too large,mainId:" + maxDataKey + ",dataSize:" + dataSize);
        }
        return dataList;
    }

    /**
     * 获取对象主id
     * @param context 总对象
     * @return 非空的主id列表
     */
    public static List<Object> queryFieldValues(HRComplexObjContext context) {
        ReportQueryService reportQueryService = new ReportQueryService(context);
        List<Map<String, Object>> dataList = reportQueryService.queryMap();
        // Rows without an id are dropped, and duplicate ids are kept, one per returned row.
        return dataList.stream().map(map -> map.get("id")).filter(Objects::nonNull).collect(Collectors.toList());
    }
}
