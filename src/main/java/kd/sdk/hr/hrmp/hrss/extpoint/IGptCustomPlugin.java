package kd.sdk.hr.hrmp.hrss.extpoint;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * HR智能搜索GPT扩展点: 客户自定义GPT能力时, 由插件把搜索输入解析为过滤条件
 */
public interface IGptCustomPlugin {

    /**
     * 把搜索输入解析为过滤条件
     *
     * @param input            搜索输入文本
     * @param wordPropRelation 字典词与过滤属性的匹配关系
     * @return 过滤条件, 返回null表示不提供过滤条件
     */
    QFilter getGptSQLResult(String input, List<Map<String, String>> wordPropRelation);
}
