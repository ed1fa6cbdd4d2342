// Stand-in for the HR base layer's search-server helpers (kd.hr.hbp.common.util.EsCommonUtils): the server config of a
// region read from the setting elasticsearch.server.<region>, index and alias names, index settings and lock paths.
package kd.hr.hbp.common.util;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.hr.hbp.common.model.query.BosEsErrorCode;

import org.apache.commons.lang3.StringUtils;

public class EsCommonUtils {

    private static final String SERVER_KEY_PREFIX = "elasticsearch.server.";

    private static final int DEFAULT_PORT = 9200;

    private EsCommonUtils() {
    }

    /**
     * The server config of a region from the system property elasticsearch.server.&lt;region&gt;: a comma-separated
     * list of addresses, each host:port or scheme://[user:password@]host:port, e.g. http://127.0.0.1:9200. Keys:
     * urls (the addresses as scheme://host:port), ip, port and schema (of the first address), username and password
     * (from the first address, only when it has them) and index (the region, first part of index names and lock
     * paths).
     */
    @SuppressWarnings("unchecked")
    public static <T> Map<String, T> getServerConfig(String region) {
        String key = SERVER_KEY_PREFIX + region;
        String value = System.getProperty(key);
        if (StringUtils.isBlank(value)) {
            throw new KDException(BosEsErrorCode.esException, "setting " + key + " is not set");
        }
        List<String> urls = new ArrayList<>(4);
        Map<String, String> config = new HashMap<>(16);
        for (String address : value.split(",")) {
            if (StringUtils.isBlank(address)) {
                continue;
            }
            String url = address.trim();
            URI uri = URI.create(url.contains("://") ? url : "http://" + url);
            if (uri.getHost() == null) {
                throw new KDException(BosEsErrorCode.esException, "setting " + key + " has no host: " + url);
            }
            int port = uri.getPort() < 0 ? DEFAULT_PORT : uri.getPort();
            urls.add(uri.getScheme() + "://" + uri.getHost() + ":" + port);
            if (config.isEmpty()) {
                config.put("ip", uri.getHost());
                config.put("port", String.valueOf(port));
                config.put("schema", uri.getScheme());
                String userInfo = uri.getUserInfo();
                if (userInfo != null && userInfo.contains(":")) {
                    config.put("username", userInfo.substring(0, userInfo.indexOf(':')));
                    config.put("password", userInfo.substring(userInfo.indexOf(':') + 1));
                }
            }
        }
        config.put("urls", String.join(",", urls));
        config.put("index", region);
        return (Map<String, T>) config;
    }

    /**
     * The alias a search object's live index is reached by, per region and account, in lower case:
     * &lt;region&gt;_&lt;account&gt;_smartsearch_&lt;searchObjId&gt;.
     */
    public static String getAISearchIndexAliasName(String region, Long searchObjId) {
        String accountId = RequestContext.get().getAccountId();
        return toIndexName(region + "_" + accountId + "_smartsearch_" + searchObjId);
    }

    /**
     * The index of one sync record of a search object: the alias name followed by the record id.
     */
    public static String getSearchObjEsIndexName(String region, Long searchObjId, Long syncRecordId) {
        return getAISearchIndexAliasName(region, searchObjId) + "_" + syncRecordId;
    }

    /**
     * Settings of a new index: one shard and no replica, the search server being a single node.
     */
    public static Map<String, Object> getIndexSettings(String region) {
        Map<String, Object> settings = new HashMap<>(4);
        settings.put("index.number_of_shards", 1);
        settings.put("index.number_of_replicas", 0);
        return settings;
    }

    /**
     * Lock path of a key in a region for the current tenant and account: region/[tenant/]account/key, lower case.
     */
    public static String getLockPath(String region, String key) {
        RequestContext rc = RequestContext.get();
        StringBuilder path = new StringBuilder(region).append('/');
        if (StringUtils.isNotEmpty(rc.getTenantId())) {
            path.append(rc.getTenantId()).append('/');
        }
        path.append(StringUtils.remove(rc.getAccountId(), '/')).append('/').append(key);
        return path.toString().toLowerCase(Locale.ROOT);
    }

    /** Index names are lower case and hold no characters the server refuses (such as / \ * ? " < > | , # :). */
    private static String toIndexName(String name) {
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_\\-.]", "_");
    }
}
