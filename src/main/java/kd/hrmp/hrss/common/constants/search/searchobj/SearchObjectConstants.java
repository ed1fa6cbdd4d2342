package kd.hrmp.hrss.common.constants.search.searchobj;

/**
 * 搜索对象常量
 */
public interface SearchObjectConstants {
}
