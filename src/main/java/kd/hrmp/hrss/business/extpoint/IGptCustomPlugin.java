package kd.hrmp.hrss.business.extpoint;

import java.util.List;
import java.util.Map;

/**
 * Deprecated. The test plugin in this module implements the SDK interface of the same name
 * instead.
 */
@Deprecated
public interface IGptCustomPlugin {

    /**
     * 提供自定义插件, 实现对gpt提问结果的定制化修改的接口
     * @param input             输入的文本
     * @param wordPropRelation  字符串与属性的匹配关系
     * @param extraRelation     额外配置的匹配关系
     */
    List<Map<String, String>> getGptResult(String input, List<Map<String, String>> wordPropRelation, List<Map<String, String>> extraRelation);
}
