/*
 * Sends a JSON body by HTTP POST and returns the response text. Failures are logged and turned
 * into null instead of being thrown. Each call builds its own client with fixed timeouts and
 * closes both client and response when done, so no connection state is shared between calls.
 */
package kd.hrmp.hrss.common.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * HTTP请求工具
 */
public class HttpClientUtil {

    private static final Log LOGGER = LogFactory.getLog(HttpClientUtil.class);

    /**
     * In milliseconds, this limit is used both for opening the connection and for obtaining one
     * from the connection manager.
     */
    private static final int CONNECT_TIMEOUT = 5000;

    /**
     * In milliseconds, this is the longest allowed silence while reading the reply. Going past it
     * raises a SocketTimeoutException, an IOException, so the call returns null.
     */
    private static final int SOCKET_TIMEOUT = 30000;

    private HttpClientUtil() {
    }

    /**
     * 以 application/json (UTF-8) POST 请求体到 url, 返回响应文本; url 为空、请求失败或响应非 2xx 时返回 null
     *
     * @param jsonBody 请求体 JSON
     * @param url      请求地址
     * @return 响应文本
     */
    public static String doPost(String jsonBody, String url) {
        if (StringUtils.isBlank(url)) {
            LOGGER.warn("HttpClientUtil.doPost url is empty");
            return null;
        }
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(CONNECT_TIMEOUT)
                .setConnectionRequestTimeout(CONNECT_TIMEOUT)
                .setSocketTimeout(SOCKET_TIMEOUT)
                .build();
        HttpPost httpPost = new HttpPost(url);
        httpPost.setConfig(requestConfig);
        // A null body is sent as an empty string. ContentType.APPLICATION_JSON sets the
        // application/json header and UTF-8 encoding.
        httpPost.setEntity(new StringEntity(jsonBody == null ? "" : jsonBody, ContentType.APPLICATION_JSON));
        try (CloseableHttpClient httpClient = HttpClients.createDefault();
             CloseableHttpResponse response = httpClient.execute(httpPost)) {
            int statusCode = response.getStatusLine().getStatusCode();
            // The body is read before the status check so that error replies can be logged with
            // their text. A reply without an entity yields null.
            String responseStr = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            // Only 2xx counts as success, so a 204 without a body returns null. A 404 or 500 is
            // logged with its status and text and then also returns null.
            if (statusCode < 200 || statusCode >= 300) {
                LOGGER.warn("HttpClientUtil.doPost fail, url:{}, status:{}, response:{}", url, statusCode, responseStr);
                return null;
            }
            return responseStr;
        } catch (IOException | IllegalArgumentException e) {
            LOGGER.error("HttpClientUtil.doPost exception, url:" + url, e);
            return null;
        }
    }
}
