/*
 * A QFilter transform that turns a custom filter condition into readable text for search logs. A
 * property of the form alias$key is matched against the scene's filter entries that have a custom
 * filter and whose field alias equals alias. The custom filter's options are then loaded, and the
 * filter value is replaced by the name of the option whose key equals key. Properties without "$"
 * pass through unchanged. A malformed or unresolved property throws KDBizException. The scene
 * configuration is loaded once per instance and reused across calls.
 */
package kd.hrmp.hrss.business.domain.search.service.searchlog;

import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.smartsearch.scene.SearchCustomFilterBo;
import kd.hrmp.hrss.business.domain.search.service.searchscene.SearchSceneBusQueryService;

/**
 * 自定义过滤项，转成界面显示
 */
public class CustomQFilterViewFunction implements Function<QFilter, QFilter> {

    private final Long sceneId;

    /**
     * Cached scene configuration; it stays null until the first apply reaches getSceneDyo.
     */
    private DynamicObject sceneDyo;

    public CustomQFilterViewFunction(Long sceneId) {
        this.sceneId = sceneId;
    }

    private static final Log LOGGER = LogFactory.getLog(CustomQFilterViewFunction.class);

    @Override
    public QFilter apply(QFilter qFilter) {
        String property = qFilter.getProperty();
        if (!property.contains("$")) {
            return qFilter;
        }
        // The dollar sign is escaped because split takes a regex, where an unescaped $ means end
        // of input. Both "a$b$c" (three parts) and "a$" (trailing empty part dropped, one part)
        // fail the check below.
        String[] split = property.split("\\$");
        if (split.length != 2) {
            throw new KDBizException("custom filter error:" + qFilter.getProperty());
        }
        // 获取字段信息
        String fieldAlias = split[0];

        DynamicObject curSceneDyo = getSceneDyo();
        DynamicObjectCollection searchFilterColl = curSceneDyo.getDynamicObjectCollection("filterentryentity");

        // An entry is matched only if it has a custom filter and its field alias matches; when
        // several match, any one of them may be taken.
        DynamicObject searchFilterDyo = searchFilterColl.stream().filter(dyo -> {
            DynamicObject customFilter = dyo.getDynamicObject("customfilter");
            return customFilter != null && fieldAlias.equals(dyo.getString("searchobjfield.fieldalias")) ;
        }).findAny().orElse(null);
        if (searchFilterDyo == null) {
            throw new KDBizException("custom filter error:" + qFilter.getProperty());
        }
        DynamicObject customFilterDyo = searchFilterDyo.getDynamicObject("customfilter");
        String customFieldKey = split[1];

        // The option list is loaded again on every call; only the scene itself is cached.
        List<SearchCustomFilterBo> customFilterList = SearchSceneBusQueryService.genCustomFilterList(customFilterDyo.getLong("id"));
        SearchCustomFilterBo customFilter = customFilterList.stream().filter(cf -> cf.getKey().equals(customFieldKey)).findAny().orElse(null);
        if (customFilter == null) {
            throw new KDBizException("custom filter error:" + qFilter.getProperty());
        }
        // Only the value changes; the property keeps its alias$key form, which
        // QFilterSaveLogHelper.resetQFilterProp later turns into a prefixed display name.
        qFilter.__setValue(customFilter.getName());
        return qFilter;
    }


    private DynamicObject getSceneDyo() {
        if (sceneDyo == null) {
            // 获取场景信息
            sceneDyo = SearchSceneBusQueryService.loadSceneConf(sceneId);
        }
        return sceneDyo;
    }


}
