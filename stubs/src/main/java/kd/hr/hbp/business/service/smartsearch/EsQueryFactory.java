// Stand-in for the HR base layer's factory of region query services
// (kd.hr.hbp.business.service.smartsearch.EsQueryFactory): one service per region whose server is configured.
package kd.hr.hbp.business.service.smartsearch;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.hr.hbp.common.util.EsCommonUtils;

public class EsQueryFactory {

    private static final Map<String, EsQueryService> SERVICES = new ConcurrentHashMap<>(4);

    private EsQueryFactory() {
    }

    /**
     * The query service of a region; fails when the region's server setting (elasticsearch.server.&lt;region&gt;) is
     * not set.
     */
    public static EsQueryService getEsQuery(String region) {
        return SERVICES.computeIfAbsent(region,
                key -> new EsQueryService(key, EsCommonUtils.<String>getServerConfig(key)));
    }
}
