// Stand-in for the HR base layer's query service of one search-server region
// (kd.hr.hbp.business.service.smartsearch.EsQueryService): the region and its server config.
package kd.hr.hbp.business.service.smartsearch;

import java.util.Map;

public class EsQueryService {

    private final String region;

    private final Map<String, String> serverConfig;

    EsQueryService(String region, Map<String, String> serverConfig) {
        this.region = region;
        this.serverConfig = serverConfig;
    }
}
