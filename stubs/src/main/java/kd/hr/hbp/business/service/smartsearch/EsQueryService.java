// Stand-in for the HR base layer's query service of one search-server region
// (kd.hr.hbp.business.service.smartsearch.EsQueryService): made for a region once its server config is read; the
// project only checks that there is one.
package kd.hr.hbp.business.service.smartsearch;

import java.util.Map;

public class EsQueryService {

    EsQueryService(String region, Map<String, String> serverConfig) {
    }
}
