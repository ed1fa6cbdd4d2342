package kd.hrmp.hrss.common.constants.search;

/**
 * 搜索场景常量
 */
public interface SearchSceneConstants {
}
