// Stand-in for the HR base layer's smart-search entry (kd.hr.hbp.business.service.smartsearch.HRSmartSearchService):
// hands the search to this project's ESSearchService and wraps the outcome in an HrApiResponse.
package kd.hr.hbp.business.service.smartsearch;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.model.smartsearch.search.SearchParam;
import kd.hr.hbp.common.model.smartsearch.search.SmartSearchResp;
import kd.hrmp.hrss.business.domain.search.service.query.ESSearchService;

public class HRSmartSearchService {

    private static final Log LOGGER = LogFactory.getLog(HRSmartSearchService.class);

    private HRSmartSearchService() {
    }

    /**
     * Searches as ESSearchService.search does; a failure becomes an unsuccessful response with the error message.
     *
     * @param searchField the field aliases to return (a List of String), or null
     */
    @SuppressWarnings("unchecked")
    public static HrApiResponse<SmartSearchResp> search(SearchParam searchParam, Object searchField, QFilter[] qFilters,
                                                        String highLightPreTag, String highLightPostTag, int start, int limit) {
        try {
            SmartSearchResp resp = ESSearchService.search(searchParam, (List<String>) searchField, qFilters,
                    highLightPreTag, highLightPostTag, start, limit);
            return HrApiResponse.success(resp);
        } catch (RuntimeException e) {
            LOGGER.error("smart search failed", e);
            return HrApiResponse.fail(e.getMessage());
        }
    }
}
