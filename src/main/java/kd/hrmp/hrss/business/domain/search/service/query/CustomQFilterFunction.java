/*
 * Rewrites query conditions whose property has the form fieldAlias$customKey into the QFilter
 * defined by the scene's custom filter; any other condition is returned unchanged. apply reads the
 * scene's filter entries, finds the entry whose search field alias matches and that has a custom
 * filter, then picks that filter's custom field by key and builds the result from a rule or from a
 * named class. The scene record and each custom filter's field list are loaded on first use and
 * kept in instance fields, so repeated conditions on one instance do not reload them.
 */
package kd.hrmp.hrss.business.domain.search.service.query;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.enums.smartsearch.CustomFilterTypeEnum;
import kd.hr.hbp.common.model.smartsearch.scene.SearchCustomFilterBo;
import kd.hrmp.hrss.business.domain.search.service.filter.CustomFilterRuleService;
import kd.hrmp.hrss.business.domain.search.service.searchscene.SearchSceneBusQueryService;

/**
 * 自定义过滤构建
 */
public class CustomQFilterFunction implements Function<QFilter, QFilter> {

    private final Long sceneId;

    /**
     * Scene configuration, loaded on the first call to getSceneDyo and reused afterwards.
     */
    private DynamicObject sceneDyo;

    /**
     * Custom filter fields keyed by custom filter primary key, filled by getCustomFilterList.
     */
    private Map<Long, List<SearchCustomFilterBo>> customFieldMap;

    public CustomQFilterFunction(Long sceneId) {
        this.sceneId = sceneId;
    }
    private static final Log LOGGER = LogFactory.getLog(CustomQFilterFunction.class);
    @Override
    public QFilter apply(QFilter qFilter) {
        String property = qFilter.getProperty();
        // Conditions without a dollar sign are not custom and pass through untouched.
        if (!property.contains("$")) {
            return qFilter;
        }
        String[] split = property.split("\\$");
        // For example "age$range" splits into alias "age" and key "range"; "a$b$c" gives three
        // parts and "a$" gives one, and both are rejected.
        if (split.length != 2) {
            throw new KDBizException("custom filter error:" + qFilter.getProperty());
        }

        String fieldAlias = split[0];
        DynamicObject curSceneDyo = getSceneDyo();
        // 0.查找配置了自定义过滤的过滤项
        DynamicObjectCollection searchFilterColl = curSceneDyo.getDynamicObjectCollection("filterentryentity");
        // Entries without a customfilter reference are skipped even when their alias matches, so a
        // field with no custom filter ends in the exception below.
        DynamicObject searchFilterDyo = searchFilterColl.stream()
                .filter(dyo -> dyo.getDynamicObject("customfilter") != null && fieldAlias.equals(dyo.getString("searchobjfield.fieldalias")))
                .findAny()
                .orElse(null);

        // 1.根据过滤项查找过滤类型
        if (searchFilterDyo == null) {
            throw new KDBizException("custom filter error:" + qFilter.getProperty());
        }
        // 2.获取自定义过滤和自定义字段标识
        DynamicObject customFilterDyo = searchFilterDyo.getDynamicObject("customfilter");
        String customFieldKey = split[1];
        // 3.根据自定义过滤查找自定义过滤字段列表
        List<SearchCustomFilterBo> customFilterList = getCustomFilterList(customFilterDyo.getLong("id"));
        // The part after the dollar sign must equal a custom field key exactly; if several fields
        // share a key, findAny may return any of them.
        SearchCustomFilterBo customFilter = customFilterList.stream()
                .filter(cf -> cf.getKey().equals(customFieldKey))
                .findAny()
                .orElse(null);
        if (customFilter == null) {
            throw new KDBizException("custom filter error:" + qFilter.getProperty());
        }
        // 4.根据自定义字段类型处理自定义过滤
        String filterRule = customFilter.getFilterRule();
        LOGGER.info("custom filter trans param:[filterRule:{}, type:{}, fieldAlias:{}]", filterRule, customFilter.getCustomFilterType(), fieldAlias);
        QFilter resultFilter;
        // RULE_CONFIG treats filterRule as a rule condition and PARSE_CLASS treats it as a fully
        // qualified class name; any other type, including null, is rejected.
        if (customFilter.getCustomFilterType() == CustomFilterTypeEnum.RULE_CONFIG) {
            resultFilter = CustomFilterRuleService.getQFilterByRule(filterRule, fieldAlias);
        } else if (customFilter.getCustomFilterType() == CustomFilterTypeEnum.PARSE_CLASS) {
            try {
                resultFilter = CustomFilterRuleService.getQFilterByClass(filterRule, fieldAlias);
            } catch (Exception e) {
                LOGGER.error("getQFilterByClass fail:", e);
                // Reflection failures and errors thrown by the loaded class are logged with their
                // stack trace and rethrown as a business exception that carries only the message.
                throw new KDBizException(e.getMessage());
            }
        } else {
            throw new KDBizException("custom filter error:" + qFilter.getProperty());
        }
        LOGGER.info("custom filter trans result:{}", resultFilter);
        return resultFilter;

    }

    private List<SearchCustomFilterBo> getCustomFilterList(Long customFilterPk) {
        // The map is created on first use, and each custom filter id is queried at most once per
        // instance as long as the query returns a list.
        if (customFieldMap == null) {
            customFieldMap = new HashMap<>(16);
        }
        List<SearchCustomFilterBo> customFilterList = customFieldMap.get(customFilterPk);
        if (customFilterList == null) {
            customFilterList = SearchSceneBusQueryService.genCustomFilterList(customFilterPk);
            customFieldMap.put(customFilterPk, customFilterList);
        }
        return customFilterList;
    }

    private DynamicObject getSceneDyo() {
        // The scene is fixed by the sceneId given to the constructor and is loaded only once per
        // instance.
        if (sceneDyo == null) {
            sceneDyo = SearchSceneBusQueryService.loadSceneConf(sceneId);
        }
        return sceneDyo;
    }
}
