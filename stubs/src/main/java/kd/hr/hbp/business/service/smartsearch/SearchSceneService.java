// Stand-in for the HR base layer's search-scene entry (kd.hr.hbp.business.service.smartsearch.SearchSceneService):
// hands the scene lookup to this project's SearchSceneBusQueryService and wraps the outcome in an HrApiResponse.
package kd.hr.hbp.business.service.smartsearch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.model.smartsearch.scene.SearchSceneBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrss.business.domain.search.service.searchscene.SearchSceneBusQueryService;

public class SearchSceneService {

    private static final Log LOGGER = LogFactory.getLog(SearchSceneService.class);

    /** The page used when the scene is bound to no search page (the scene test page, which has no permission rule). */
    private static final String SCENE_TEST_PAGE = "hrss_searchscenetest";

    private SearchSceneService() {
    }

    /**
     * The runtime configuration of the scene, built for the scene's first search page (or the scene test page when
     * it has none). An unknown scene or a failure gives an unsuccessful response.
     */
    public static HrApiResponse<SearchSceneBo> querySearchScene(Long sceneId) {
        try {
            DynamicObject sceneDyo = sceneId == null ? null : SearchSceneBusQueryService.loadSceneConf(sceneId);
            if (sceneDyo == null) {
                return HrApiResponse.fail("search scene not found: " + sceneId);
            }
            String searchPageNumber = SearchSceneBusQueryService.queryUniqueSearchPermCtrlPage(sceneId);
            if (HRStringUtils.isEmpty(searchPageNumber)) {
                searchPageNumber = SCENE_TEST_PAGE;
            }
            SearchSceneBo sceneBo = SearchSceneBusQueryService.genSearchSceneBo(sceneDyo, searchPageNumber, null);
            return HrApiResponse.success(sceneBo);
        } catch (RuntimeException e) {
            LOGGER.error("query search scene failed", e);
            return HrApiResponse.fail(e.getMessage());
        }
    }
}
