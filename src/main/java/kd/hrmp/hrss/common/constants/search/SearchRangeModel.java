/*
 * Describes one search range of a scene: its range type, a localized name and input prompt, and
 * the entities or fields it covers as RangeEntityModel items. SearchSceneModel keeps a list of
 * these ranges. The name and prompt are LocaleString values, so each holds one text per language.
 */
package kd.hrmp.hrss.common.constants.search;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 搜索场景的一个搜索范围
 */
public class SearchRangeModel {

    /**
     * 范围类型
     */
    private String rangeType;

    /**
     * 搜索范围名称
     */
    private LocaleString name;

    /**
     * 默认搜索提示文案
     */
    private LocaleString inputPrompt;

    /**
     * 范围内的实体或字段
     */
    private List<RangeEntityModel> rangeEntityList;

    public String getRangeType() {
        return rangeType;
    }

    /**
     * rangeType is a free string. When it holds a SearchSceneEnum code, entity or fields,
     * SearchSceneEnum.getKey(String) gives its display name; any other value gives null.
     */
    public void setRangeType(String rangeType) {
        this.rangeType = rangeType;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setInputPrompt(LocaleString inputPrompt) {
        this.inputPrompt = inputPrompt;
    }

    public List<RangeEntityModel> getRangeEntityList() {
        return rangeEntityList;
    }

    public void setRangeEntityList(List<RangeEntityModel> rangeEntityList) {
        this.rangeEntityList = rangeEntityList;
    }
}
