/*
 * Holds the status code that marks a successful response from the AI word segmentation service.
 */
package kd.hrmp.hrss.common.constants.search;

/**
 * AI分词服务常量
 */
public class AISearchConstants {

    /**
     * AI分词服务返回成功的状态码(响应中的statusCode)
     */
    public static final Integer AI_SUCCESS = 200;

    private AISearchConstants() {
    }
}
