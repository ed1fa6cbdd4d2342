/*
 * Prints two diagnostic views to standard output, each taking command-line style arguments. The
 * scene job loads the search scene bound to a search page and prints its generated configuration:
 * fields, ranges, and filters. The context job resolves a search object number to its id and
 * prints the runtime context: joins, fields, and data filters. Both share only the private size
 * helper, which reports a null list as 0 so the count headers still print. In scene,
 * genSearchSceneBo is only reached with a loaded scene.
 */
package kd.hrmp.hrss.example;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.model.complexobj.HRComplexObjConditionRow;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.model.smartsearch.scene.SearchCustomFilterBo;
import kd.hr.hbp.common.model.smartsearch.scene.SearchFieldBo;
import kd.hr.hbp.common.model.smartsearch.scene.SearchFilterBo;
import kd.hr.hbp.common.model.smartsearch.scene.SearchRangFieldBo;
import kd.hr.hbp.common.model.smartsearch.scene.SearchRangeBo;
import kd.hr.hbp.common.model.smartsearch.scene.SearchSceneBo;
import kd.hrmp.hrss.business.domain.search.service.common.HRContextCache;
import kd.hrmp.hrss.business.domain.search.service.searchobj.SearchObjectService;
import kd.hrmp.hrss.business.domain.search.service.searchscene.SearchSceneBusQueryService;

/**
 * Jobs of the scene runtime configuration and the search-object context.
 */
public class SceneJobs {

    /**
     * The private constructor means the class is used only through its static job methods.
     */
    private SceneJobs() {
    }

    /**
     * scene &lt;page number&gt; [app number]: the scene bound to the search page
     * (SearchSceneBusQueryService.loadSceneConfBySearchPage), then its front-end configuration (genSearchSceneBo):
     * result fields, search ranges and filters with their preview values.
     */
    public static void scene(String[] args) {
        // Without a page number, the method prints usage with the demo page and returns before any
        // query is made.
        if (args.length == 0) {
            System.out.println("usage: scene <page number> [app number]   (demo page: " + DemoEnv.PAGE_NUMBER + ")");
            return;
        }
        String pageNumber = args[0];
        // The app number is optional; when it is absent, null is passed on to genSearchSceneBo.
        String appNumber = args.length > 1 ? args[1] : null;
        DynamicObject sceneDyo = SearchSceneBusQueryService.loadSceneConfBySearchPage(pageNumber);
        System.out.println("loadSceneConfBySearchPage(\"" + pageNumber + "\") returned: "
                + (sceneDyo == null ? "null (no scene is bound to this page)" : "scene " + sceneDyo.getPkValue()
                + " " + sceneDyo.getString("number")));
        // The message above has already explained the null case, and this return keeps
        // genSearchSceneBo from ever being given a missing scene.
        if (sceneDyo == null) {
            return;
        }
        SearchSceneBo sceneBo = SearchSceneBusQueryService.genSearchSceneBo(sceneDyo, pageNumber, appNumber);
        System.out.println("genSearchSceneBo returned:");
        // The version is printed raw and again through new Date, which reads it as milliseconds
        // since the epoch, so a version of 0 would show the epoch start.
        System.out.println("  scene " + sceneBo.getSceneId() + " \"" + sceneBo.getSceneName() + "\", search object "
                + sceneBo.getSearchObjId() + ", category " + sceneBo.getDefCategory() + ", key logic "
                + sceneBo.getDefSearchKeyLogic() + ", version " + sceneBo.getSceneVersion() + " ("
                + new Date(sceneBo.getSceneVersion()) + ")");
        System.out.println("  prompt: " + sceneBo.getDefSearchPrompt());

        // Each list is null-checked before its loop, because size reports null as 0 but iterating
        // a null list would throw.
        List<SearchFieldBo> fields = sceneBo.getSearchFieldList();
        System.out.println("  fields (" + size(fields) + "):");
        if (fields != null) {
            for (SearchFieldBo field : fields) {
                // Fields print as shown or hidden from isDisplayView, and the label marker is
                // added only when isLabelField is true.
                System.out.println("    " + field.getFieldAlias() + " \"" + field.getDisplayName() + "\""
                        + (field.isDisplayView() ? " shown" : " hidden") + (field.isLabelField() ? " label" : "")
                        + ", complex type " + field.getComplexType() + ", value type " + field.getValueType()
                        + ", control type " + field.getControlType());
            }
        }

        List<SearchRangeBo> ranges = sceneBo.getSearchRangeList();
        System.out.println("  ranges (" + size(ranges) + "):");
        if (ranges != null) {
            for (SearchRangeBo range : ranges) {
                StringBuilder rangeFields = new StringBuilder();
                for (SearchRangFieldBo rangeField : range.getSearchRangFieldList()) {
                    // The separator is added only once the builder holds text, so two range fields
                    // print as "a (m1), b (m2)" with no leading comma.
                    rangeFields.append(rangeFields.length() == 0 ? "" : ", ").append(rangeField.getRangeNumber())
                            .append(" (").append(rangeField.getSearchMode()).append(')');
                }
                // Each range line ends with its joined range fields; an empty builder prints as
                // nothing after the colon.
                System.out.println("    " + range.getPrimaryKey() + " " + range.getSearchTargetType() + " \""
                        + range.getDisplayName() + "\", prompt \"" + range.getDefSearchPrompt() + "\": " + rangeFields);
            }
        }

        List<SearchFilterBo> filters = sceneBo.getSearchFilterList();
        System.out.println("  filters (" + size(filters) + "):");
        if (filters != null) {
            for (SearchFilterBo filter : filters) {
                // The common marker appears only for common filters, and the real entity field and
                // number show where the filter applies.
                System.out.println("    " + filter.getFilterFieldType() + " " + filter.getFieldAlias() + " \""
                        + filter.getDisplayName() + "\"" + (filter.isCommonFilter() ? " common" : "")
                        + ", real field " + filter.getRealEntityField() + " of " + filter.getRealEntityNumber()
                        + ", complex type " + filter.getComplexType() + ", value type " + filter.getValueType()
                        + ", control type " + filter.getControlType());
                // The preview values map is printed through its own toString.
                System.out.println("      preview values: " + filter.getPartFilterValMap());
                // Custom filters are optional per filter, so a null list just skips this block.
                if (filter.getSearchCustomFilterList() != null) {
                    for (SearchCustomFilterBo customFilter : filter.getSearchCustomFilterList()) {
                        System.out.println("      custom filter " + customFilter.getKey() + " \"" + customFilter.getName()
                                + "\" " + customFilter.getCustomFilterType() + ": " + customFilter.getFilterRule());
                    }
                }
            }
        }
    }

    /**
     * context [search object number]: the runtime context of the search object (HRContextCache.getComplexObjContext,
     * which builds it with SearchObjectService.getComplexObjContext and checks its joins).
     */
    public static void context(String[] args) {
        // When no number is given, the demo search object is used, and any extra arguments are
        // ignored.
        String number = args.length > 0 ? args[0] : DemoEnv.SEARCH_OBJ_NUMBER;
        Long searchObjId = SearchObjectService.getInstance().getSearchObjId(number);
        // The context cache is keyed by id rather than number, which is why the number is resolved
        // first.
        HRComplexObjContext context = HRContextCache.getComplexObjContext(searchObjId);
        System.out.println("getComplexObjContext(" + searchObjId + ") for search object " + number + " returned:");
        System.out.println("  main entity: " + context.getEntityNumber());
        System.out.println("  entity tables: " + context.getEntityTable());

        // Relations, fields, and data filters are read from the one context object fetched above.
        List<HRComplexObjJoinRelation> relations = context.getJoinRelationList();
        System.out.println("  relations (" + size(relations) + "):");
        if (relations != null) {
            for (HRComplexObjJoinRelation relation : relations) {
                System.out.println("    " + relation.getEntityAlias() + " " + relation.getJoinType() + " join "
                        + relation.getRelEntityNumber() + " as " + relation.getRelEntityAlias() + " (long number "
                        + relation.getRelEntityLongNumber() + ")");
                // A relation may carry no condition list; in that case only its join line prints.
                if (relation.getCondition() != null) {
                    for (HRComplexObjConditionRow condition : relation.getCondition()) {
                        // isRightFieldItem tells whether the right side names another field or
                        // holds a literal value. The logic operator is omitted when it is null, as
                        // on a single-condition join.
                        System.out.println("      on " + condition.getLeftItem() + " " + condition.getCompareOp() + " "
                                + condition.getRightItem() + (condition.isRightFieldItem() ? " (field)" : " (value)")
                                + (condition.getLogicOp() == null ? "" : ", logic " + condition.getLogicOp()));
                    }
                }
            }
        }

        List<HRComplexObjFieldInfo> fields = context.getComplexObjFieldInfoList();
        System.out.println("  fields (" + size(fields) + "):");
        if (fields != null) {
            for (HRComplexObjFieldInfo field : fields) {
                System.out.println("    " + field.getAlias() + ": field " + field.getField() + ", type " + field.getFieldType()
                        + ", data type " + field.getDataType());
            }
        }
        // The data filter list is printed whole through its toString, including null when there is
        // none.
        System.out.println("  data filters: " + context.getQfilterList());
    }

    /**
     * Returns 0 for null, so the count headers above never throw on a missing list.
     */
    private static int size(List<?> list) {
        return list == null ? 0 : list.size();
    }
}
