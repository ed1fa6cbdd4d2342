/*
 * Runs the host's search-scene configuration pages from command-line arguments. Each public entry
 * point builds a FormView, fills its data model or page cache as the page would, calls the search
 * helpers and prints what they leave in the model, in the custom control "customsearch", or in a
 * TreeNode tree. designer dispatches to edit, guards or publish. edit relies on openDesigner
 * having written three page-cache entries, which printFieldTree reads back; the parent map that
 * printFieldTree returns then feeds addFieldEntry. In testPage, getInitData and changeSearchScene
 * run before searchParam, which reads the scene from the page-cache key searchSceneBo.
 */
package kd.hrmp.hrss.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.smartsearch.scene.SearchSceneBo;
import kd.hr.hbp.common.model.smartsearch.search.SearchParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrss.business.domain.search.service.QueryEntityServiceHelper;
import kd.hrmp.hrss.business.domain.search.service.QueryTreeNodeParseHelper;
import kd.hrmp.hrss.business.domain.search.service.SearchQueryHelper;
import kd.hrmp.hrss.business.domain.search.service.SearchSceneServiceHelp;
import kd.hrmp.hrss.business.domain.search.service.SearchSceneTestHelp;
import kd.hrmp.hrss.business.domain.search.service.searchobj.SearchObjectService;
import kd.hrmp.hrss.common.constants.search.RangeEntityModel;
import kd.hrmp.hrss.common.constants.search.SearchFieldLabelVO;
import kd.hrmp.hrss.common.constants.search.SearchRangeModel;
import kd.hrmp.hrss.common.model.searchobj.SchObjJoinEntity;
import kd.hrmp.hrss.common.model.searchobj.SchObjQueryField;

/**
 * Jobs of the host's configuration pages: the scene designer, the scene test page and the query-entity pickers. Each
 * opens the page as a plain form view (its data model and page cache), calls the project's page helper and prints
 * the model rows, the data pushed to the page's custom control or the tree.
 */
public class PageJobs {

    /**
     * Printed by designer when the arguments match no form, and by edit when an operation word is
     * neither add nor delete.
     */
    private static final String DESIGNER_USAGE = "usage: designer <scene number> add|delete <node id> [add|delete <node id> ...]"
            + " | designer guards <search object number> | designer publish <scene number>";

    private PageJobs() {
    }

    /**
     * designer &lt;scene number&gt; add|delete &lt;node id&gt; ...: opens the scene designer on the scene, prints the
     * field tree (node ids entity_, field_, label_) and the scene's field entry after each edit
     * (SearchSceneServiceHelp.addFieldEntry / deleteFieldEntry), then the save checks. The page is not saved.
     * <p>
     * designer guards &lt;search object number&gt;: what the scenes use of the search object (queryUsedField,
     * queryUsedEntity, usedLabelEntity). designer publish &lt;scene number&gt;: addDynamicFormControl, then the
     * hrcs_dynaformctrl records of the scene's pages.
     */
    public static void designer(String[] args) {
        // Exactly two arguments starting with guards or publish take those branches. Any other odd
        // count of at least one is a scene number followed by verb/node pairs: "demo_emp_scene add
        // field_5 delete label_7" has five arguments and gives edit four operation words. Every
        // even count, including zero, prints the usage.
        if (args.length == 2 && "guards".equals(args[0])) {
            guards(args[1]);
        } else if (args.length == 2 && "publish".equals(args[0])) {
            publish(args[1]);
        } else if (args.length >= 1 && args.length % 2 == 1) {
            // Drops the scene number so that operations holds only the verb/node pairs. A lone
            // scene number gives an empty array, so edit prints the tree, the fields and the save
            // checks without editing.
            edit(args[0], Arrays.copyOfRange(args, 1, args.length));
        } else {
            System.out.println(DESIGNER_USAGE + "   (demo scene: demo_emp_scene, search object: " + DemoEnv.SEARCH_OBJ_NUMBER + ")");
        }
    }

    /**
     * Edits act only on the page model and nothing is persisted. An unknown verb prints the usage
     * and returns, so the save checks are then skipped.
     */
    private static void edit(String sceneNumber, String[] operations) {
        FormView view = openDesigner(sceneNumber);
        // Builds the parent map before any edit, because add needs each node's parent id.
        Map<String, String> parents = printFieldTree(view);
        printSceneFields("scene fields of " + sceneNumber + ":", view);
        // Steps by two over the verb/node pairs. The argument count checked in designer guarantees
        // that i + 1 stays in range.
        for (int i = 0; i < operations.length; i += 2) {
            String nodeId = operations[i + 1];
            if ("add".equals(operations[i])) {
                // A node id missing from the tree gets the parent "", the same as an entity node.
                // For example, "add field_5" where field_5 sits under entity_2 passes "entity_2".
                String parentId = parents.getOrDefault(nodeId, "");
                SearchSceneServiceHelp.addFieldEntry(view, nodeId, parentId);
                printSceneFields("after addFieldEntry(" + nodeId + ", parent " + parentId + "):", view);
            } else if ("delete".equals(operations[i])) {
                SearchSceneServiceHelp.deleteFieldEntry(view, nodeId);
                printSceneFields("after deleteFieldEntry(" + nodeId + "):", view);
            } else {
                System.out.println(DESIGNER_USAGE);
                return;
            }
        }
        System.out.println("views refreshed: " + view.getUpdatedViews());
        // Reads the page's own data entity, so the checks see the unsaved edits made above.
        printSaveChecks(view.getModel().getDataEntity());
    }

    /**
     * The scene designer as the host opens it: the scene as the page's data, and the search object's entities,
     * fields and labels in the page cache (the designer's field tree).
     */
    public static FormView openDesigner(String sceneNumber) {
        // Looks the scene up by number. A null result means no scene has that number and ends the
        // run with IllegalArgumentException.
        DynamicObject scene = new HRBaseServiceHelper("hrss_searchscene").queryOne("id",
                new QFilter[]{new QFilter("number", "=", sceneNumber)});
        if (scene == null) {
            throw new IllegalArgumentException("no search scene " + sceneNumber);
        }
        Long searchObjId = (Long) scene.getDynamicObject("searchobj").getPkValue();
        // The page id carries the scene id, for example "hrss_searchscene_designer_12301", so each
        // scene's designer gets the same id.
        FormView view = new FormView("hrss_searchscene_designer_" + scene.getPkValue(), scene);
        List<SchObjJoinEntity> entities = SearchObjectService.getInstance().queryAndAssembleJoinEntities(searchObjId);
        // The three cache keys are spelled exactly as printFieldTree reads them back. Renaming one
        // here without changing it there leaves the tree without that part.
        view.getPageCache().put("searchEntityCach", SerializationUtils.toJsonString(entities));
        view.getPageCache().put("searchFieldCach",
                SerializationUtils.toJsonString(SearchObjectService.getInstance().queryAndAssembleQueryFields(searchObjId)));
        // Labels come from the joined entities just cached, and queryLabels keeps only the
        // search-target ones.
        view.getPageCache().put("searchFieldLabelCach", SerializationUtils.toJsonString(queryLabels(entities)));
        return view;
    }

    /**
     * The labels of the search-target entities, from the label service, as the designer caches them.
     */
    @SuppressWarnings("unchecked")
    private static List<SearchFieldLabelVO> queryLabels(List<SchObjJoinEntity> entities) {
        List<SearchFieldLabelVO> labels = new ArrayList<>();
        for (SchObjJoinEntity entity : entities) {
            // Entities that are not search targets contribute no labels.
            if (!entity.isSearchTarget()) {
                continue;
            }
            // Asks the hrcs label service of the hrmp cloud for the label objects of the entity's
            // number, and treats the reply as a map.
            Map<String, Object> result = (Map<String, Object>) HRMServiceHelper.invokeBizService("hrmp", "hrcs",
                    "IHRCSLabelService", "queryLabelObjectsByEntityNumber", entity.getEntityNumber());
            // Labels of the main entity are numbered "label_<id>"; all others get the entity alias
            // in front. For example, alias "dept" and label 42 give "dept.label_42".
            String prefix = "main".equals(entity.getType()) ? "" : entity.getEntityAlias() + ".";
            // Iterates the label rows that distinctLabelResult extracts from the service reply.
            for (Map<String, Object> label : SearchSceneServiceHelp.distinctLabelResult(result)) {
                SearchFieldLabelVO labelVO = new SearchFieldLabelVO();
                labelVO.setId((Long) label.get("labelId"));
                labelVO.setNumber(prefix + "label_" + label.get("labelId"));
                // The label name stored is the "GLang" entry of the labelName map.
                labelVO.setName(((Map<String, String>) label.get("labelName")).get("GLang"));
                // Stores the entity alias, not the entity number. printFieldTree attaches labels
                // to entities by comparing against this alias.
                labelVO.setEntityNumber(entity.getEntityAlias());
                labels.add(labelVO);
            }
        }
        return labels;
    }

    /**
     * Prints the designer's tree from the page cache and returns the parent node id of each node.
     */
    private static Map<String, String> printFieldTree(FormView view) {
        // Reads the entries that openDesigner wrote. On a view not opened by openDesigner, these
        // keys are absent.
        List<SchObjJoinEntity> entities = SerializationUtils.fromJsonStringToList(
                view.getPageCache().get("searchEntityCach"), SchObjJoinEntity.class);
        List<SchObjQueryField> fields = SerializationUtils.fromJsonStringToList(
                view.getPageCache().get("searchFieldCach"), SchObjQueryField.class);
        List<SearchFieldLabelVO> labels = SerializationUtils.fromJsonStringToList(
                view.getPageCache().get("searchFieldLabelCach"), SearchFieldLabelVO.class);
        // LinkedHashMap keeps the tree order. Entity nodes map to "" as roots, and fields and
        // labels map to their entity node.
        Map<String, String> parents = new LinkedHashMap<>(16);
        System.out.println("field tree (node ids):");
        for (SchObjJoinEntity entity : entities) {
            String entityNode = "entity_" + entity.getId();
            parents.put(entityNode, "");
            System.out.println("  " + entityNode + " " + entity.getDisplayName() + " (" + entity.getEntityAlias() + ", "
                    + entity.getType() + ")");
            boolean main = "main".equals(entity.getType());
            for (SchObjQueryField field : fields) {
                String alias = field.getFieldAlias();
                // The main entity owns fields whose entity number equals its own. A joined entity
                // owns fields whose alias starts with its alias and a dot, so "dept.name" falls
                // under alias "dept". A field claimed by several entities is printed under each,
                // and the map keeps the last one as its parent.
                boolean own = main ? entity.getEntityNumber().equals(field.getEntityNumber())
                        : alias.startsWith(entity.getEntityAlias() + ".");
                if (own) {
                    parents.put("field_" + field.getId(), entityNode);
                    System.out.println("    field_" + field.getId() + " " + alias + " " + field.getFieldName().getLocaleValue());
                }
            }
            for (SearchFieldLabelVO label : labels) {
                // Matches on the alias that queryLabels stored as the label's entity number.
                if (entity.getEntityAlias().equals(label.getEntityNumber())) {
                    parents.put("label_" + label.getId(), entityNode);
                    System.out.println("    label_" + label.getId() + " " + label.getNumber() + " " + label.getName());
                }
            }
        }
        System.out.println();
        return parents;
    }

    private static void printSceneFields(String title, FormView view) {
        // Rows of the scene's field entry in the page model, so each call shows the current state
        // after the previous edit.
        DynamicObjectCollection rows = view.getModel().getEntryEntity("sceneentryentity");
        System.out.println(title + " " + rows.size() + " row(s)");
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            // A fieldsource of "2" marks a label row, whose id is printed from label.id; any other
            // value prints the query field id.
            String source = row.getString("fieldsource");
            // The base-data part appears only when entitytype is not empty.
            System.out.println("  " + i + ": " + row.getString("fieldnumber") + " \"" + row.getString("fieldtext") + "\" source "
                    + source + ("2".equals(source) ? " label " + row.getString("label.id") : " query field " + row.getString("queryfield.id"))
                    + ", entity " + row.getString("searchobjentityid.id") + ", type " + row.getString("searchfieldtype")
                    + (HRStringUtils.isEmpty(row.getString("entitytype")) ? "" : ", base data " + row.getString("entitytype")));
        }
    }

    /**
     * The designer's checks before saving: the header, and each search range read back with its search modes.
     */
    private static void printSaveChecks(DynamicObject scene) {
        System.out.println("save checks:");
        // Prints whatever text getVerificationText builds from the name, search category and key
        // type.
        System.out.println("  header: " + SearchSceneServiceHelp.getVerificationText(scene.get("name"), scene.get("searchcategory"),
                scene.get("searchkeytype")));
        DynamicObjectCollection ranges = scene.getDynamicObjectCollection("searchentryentity");
        // Prints the checkEntity result next to the search info types joined by
        // spliceStringNoMapping.
        System.out.println("  every range has search modes: " + SearchSceneServiceHelp.checkEntity(ranges) + " ("
                + SearchSceneServiceHelp.spliceStringNoMapping(ranges, "searchinfotype") + ")");
        for (DynamicObject range : ranges) {
            // mode.substring(1) below drops the first character before mappingString, so each
            // range needs a searchmode of at least one character.
            String mode = range.getString("searchmode");
            // Rebuilds the range model from the stored columns, in the order getSearchRangeModel
            // takes them.
            SearchRangeModel model = SearchSceneServiceHelp.getSearchRangeModel(range.getString("searchinfotype"),
                    (OrmLocaleValue) range.get("searchdisplayname"), range.getString("rangenumber"), range.getString("rangenumber"),
                    mode, (OrmLocaleValue) range.get("inputprompt"));
            StringBuilder items = new StringBuilder();
            for (RangeEntityModel item : model.getRangeEntityList()) {
                // Joins the range items with ", ", each as its range number and search-mode key.
                items.append(items.length() == 0 ? "" : ", ").append(item.getRangeNumber()).append(' ')
                        .append(SearchSceneServiceHelp.getSearchModeKey(item.getSearchMode()));
            }
            System.out.println("  range " + SearchSceneServiceHelp.getSearchTypeKey(model.getRangeType()) + " \""
                    + model.getName().getLocaleValue() + "\" (modes " + SearchSceneServiceHelp.mappingString(mode.substring(1))
                    + "): " + items);
        }
    }

    private static void guards(String searchObjNumber) {
        // Resolves the search object's id from its number, then prints the three usage queries on
        // that id.
        Long searchObjId = SearchObjectService.getInstance().getSearchObjId(searchObjNumber);
        System.out.println("search object " + searchObjNumber + " (" + searchObjId + "), what its scenes use:");
        System.out.println("  queryUsedField: " + SearchSceneServiceHelp.queryUsedField(searchObjId));
        System.out.println("  queryUsedEntity: " + SearchSceneServiceHelp.queryUsedEntity(searchObjId));
        System.out.println("  usedLabelEntity: " + SearchSceneServiceHelp.usedLabelEntity(searchObjId));
    }

    private static void publish(String sceneNumber) {
        // The same lookup by number as openDesigner, with the same error when the scene is
        // missing.
        DynamicObject scene = new HRBaseServiceHelper("hrss_searchscene").queryOne("id",
                new QFilter[]{new QFilter("number", "=", sceneNumber)});
        if (scene == null) {
            throw new IllegalArgumentException("no search scene " + sceneNumber);
        }
        Long sceneId = (Long) scene.getPkValue();
        System.out.println("pages of scene " + sceneNumber + ": " + SearchSceneServiceHelp.getSearchPageNumber(sceneId));
        // After adding the controls, the query below uses an empty filter array, so it lists every
        // hrcs_dynaformctrl record, not only those of this scene.
        SearchSceneServiceHelp.addDynamicFormControl(sceneId);
        DynamicObject[] records = new HRBaseServiceHelper("hrcs_dynaformctrl").query("id", new QFilter[0]);
        System.out.println("addDynamicFormControl(" + sceneId + ") done; hrcs_dynaformctrl holds " + records.length + " record(s):");
        for (DynamicObject record : records) {
            System.out.println("  form " + record.getString("entitytype_id") + ", app " + record.getString("app_id") + ":");
            for (DynamicObject row : record.getDynamicObjectCollection("entryentity")) {
                // The base-data part is left out when bdtype_id is null, and the org-function part
                // when bucafunc is empty.
                System.out.println("    " + row.getString("propkey") + " \"" + row.getString("propname") + "\""
                        + (row.getString("bdtype_id") == null ? "" : " base data " + row.getString("bdtype_id"))
                        + (HRStringUtils.isEmpty(row.getString("bucafunc")) ? "" : " org function " + row.getString("bucafunc"))
                        + " preset " + row.getBoolean("issyspreset"));
            }
        }
    }

    /**
     * test-page &lt;scene number&gt; &lt;words...&gt;: opens the scene test page (getInitData), switches to the scene
     * (changeSearchScene), then searches the words over the whole text (searchSceneQuery, range "1") and prints
     * what the page's custom control received.
     */
    public static void testPage(String[] args) {
        // Needs the scene number and at least one search word.
        if (args.length < 2) {
            System.out.println("usage: test-page <scene number> <words...>   (demo scene: demo_emp_aiscene;"
                    + " the demo turns GPT on, so the scene needs a GPT prompt)");
            return;
        }
        // Joins every argument after the scene number with single spaces: "demo_emp_aiscene java
        // dev" searches "java dev".
        String words = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        FormView view = openTestPage();
        SearchSceneTestHelp testHelp = SearchSceneTestHelp.getInstance();
        // getInitData pushes its JSON to the customsearch control, which is read back and parsed
        // here.
        testHelp.getInitData(view);
        JSONObject init = JSON.parseObject(view.getControl("customsearch").getData());
        System.out.println("getInitData: scenes " + init.getJSONArray("searchScenes") + ", default scene "
                + init.getJSONObject("defaultSearchScene").getString("sceneId"));

        DynamicObject scene = new HRBaseServiceHelper("hrss_searchscene").queryOne("id",
                new QFilter[]{new QFilter("number", "=", args[0])});
        if (scene == null) {
            throw new IllegalArgumentException("no search scene " + args[0]);
        }
        // After the switch, the control's defaultSearchScene describes the chosen scene. The
        // ranges, filters and search below all read that data.
        testHelp.changeSearchScene(view, (Long) scene.getPkValue());
        JSONObject sceneVo = JSON.parseObject(view.getControl("customsearch").getData()).getJSONObject("defaultSearchScene");
        System.out.println("changeSearchScene(" + scene.getPkValue() + "): \"" + sceneVo.getString("displayname") + "\", prompt \""
                + sceneVo.getString("defSearchPrompt") + "\", category " + sceneVo.getString("defCategory") + ", key logic \""
                + sceneVo.getString("defSearchKeyLogic") + "\"");
        for (Object range : sceneVo.getJSONArray("searchRange")) {
            JSONObject rangeVo = (JSONObject) range;
            System.out.println("  range " + rangeVo.getString("primaryKey") + " \"" + rangeVo.getString("displayName") + "\" "
                    + rangeVo.getString("searchTargetType"));
        }
        for (Object filter : sceneVo.getJSONArray("filterCondition")) {
            JSONObject filterVo = (JSONObject) filter;
            System.out.println("  filter " + filterVo.getString("number") + " \"" + filterVo.getString("displayName") + "\" type "
                    + SearchSceneTestHelp.getFieldType(view, filterVo.getString("number"), filterVo.getString("realEntityNumber"))
                    + ", options " + filterVo.getJSONArray("filterOption"));
            // Selecting every option: custom options give their filter rules, base-data options their ids in the
            // pk type of the filter's entity.
            List<String> selected = new ArrayList<>();
            // Collects every option id except "-1".
            for (Object option : filterVo.getJSONArray("filterOption")) {
                String optionId = ((JSONObject) option).getString("id");
                if (!"-1".equals(optionId)) {
                    selected.add(optionId);
                }
            }
            String realEntityNumber = filterVo.getString("realEntityNumber");
            // A filterType of "2" is a custom filter, resolved to its rules. Otherwise, a filter
            // with a real entity number gets its ids converted. Any other filter prints nothing
            // more.
            if ("2".equals(filterVo.getString("filterType"))) {
                System.out.println("    all selected, rules: " + testHelp.queryCustomerFilter(selected, view));
            } else if (HRStringUtils.isNotEmpty(realEntityNumber)) {
                System.out.println("    all selected, " + realEntityNumber + " ids: " + testHelp.transformIDType(realEntityNumber, selected));
            }
        }

        Long searchObjId = (Long) scene.getDynamicObject("searchobj").getPkValue();
        System.out.println("  model labels of the search object: " + testHelp.getLabelBySearchObj(searchObjId));
        // Syncs the search object only when it has no index yet, so that the search below has data
        // to hit.
        SyncJobs.syncIfNoIndex(scene.getDynamicObject("searchobj").getString("number"));
        // Puts the words in the page cache as well as in the search parameter that searchParam
        // builds.
        view.getPageCache().put("searchWord", words);
        // 1L is the whole-text range "1" named in the method's comment. The list is empty.
        testHelp.searchSceneQuery(view, searchParam(view, words), 1L, new ArrayList<>());
        JSONObject result = JSON.parseObject(view.getControl("customsearch").getData()).getJSONObject("data");
        System.out.println();
        System.out.println("searchSceneQuery(\"" + words + "\", full text):");
        List<String> codes = new ArrayList<>();
        StringBuilder head = new StringBuilder();
        // The column codes keep the head's order, so each row's cells line up with the printed
        // head.
        for (Object column : result.getJSONArray("tableHead")) {
            codes.add(((JSONObject) column).getString("code"));
            head.append(head.length() == 0 ? "" : " | ").append(((JSONObject) column).getString("name"));
        }
        System.out.println("  " + head);
        JSONArray values = result.getJSONArray("valueList");
        for (Object value : values) {
            StringBuilder line = new StringBuilder();
            for (String code : codes) {
                // A row without a value for a code prints "null", since StringBuilder appends a
                // null object that way.
                line.append(line.length() == 0 ? "" : " | ").append(((JSONObject) value).get(code));
            }
            System.out.println("  " + line);
        }
        System.out.println("  (" + values.size() + " row(s))");
        // The search link is printed first by its own entities, then by each GPT category's
        // entities.
        JSONObject link = result.getJSONObject("searchLink");
        System.out.println("search link for \"" + link.getString("searchWord") + "\":");
        printLinkEntities(link.getJSONArray("searchEntity"), "  ");
        JSONArray gptWords = link.getJSONArray("gptAiWord");
        // gptAiWord may be absent; a null array skips the loop.
        for (int i = 0; gptWords != null && i < gptWords.size(); i++) {
            JSONObject gptWord = gptWords.getJSONObject(i);
            System.out.println("  category " + gptWord.getString("id") + " " + gptWord.getString("number") + " \""
                    + gptWord.getString("name") + "\"");
            printLinkEntities(gptWord.getJSONArray("searchEntity"), "    ");
        }
    }

    /**
     * The scene test page: it shows no data of its own, only what it pushes to its custom control.
     */
    public static FormView openTestPage() {
        // The page has no data entity. The nanoTime suffix gives each opened test page its own
        // page id.
        return new FormView("hrss_searchscenetest_" + System.nanoTime(), (DynamicObject) null);
    }

    /**
     * The search the test page sends for the words: the scene's id, version and default category and key logic.
     */
    public static SearchParam searchParam(FormView view, String words) {
        // Reads the scene that the page cached. In testPage this runs only after
        // changeSearchScene.
        SearchSceneBo sceneBo = SerializationUtils.fromJsonString(view.getPageCache().get("searchSceneBo"), SearchSceneBo.class);
        SearchParam searchParam = new SearchParam();
        searchParam.setSceneId(sceneBo.getSceneId());
        searchParam.setSearchContent(words);
        searchParam.setCategory(sceneBo.getDefCategory());
        searchParam.setSearchKeyLogic(sceneBo.getDefSearchKeyLogic());
        // The page id ties the search to this view.
        searchParam.setPageId(view.getPageId());
        return searchParam;
    }

    private static void printLinkEntities(JSONArray entities, String indent) {
        // Both loops tolerate a missing array and print nothing for it.
        for (int i = 0; entities != null && i < entities.size(); i++) {
            JSONObject entity = entities.getJSONObject(i);
            StringBuilder fields = new StringBuilder();
            JSONArray entityFields = entity.getJSONArray("searchField");
            for (int j = 0; entityFields != null && j < entityFields.size(); j++) {
                JSONObject field = entityFields.getJSONObject(j);
                // Each field prints its id and number, plus its name when one is present.
                fields.append(j == 0 ? "" : ", ").append(field.getString("id")).append(' ').append(field.getString("number"))
                        .append(field.getString("name") == null ? "" : " \"" + field.getString("name") + "\"");
            }
            System.out.println(indent + "entity " + entity.getString("id") + " " + entity.getString("number") + " \""
                    + entity.getString("name") + "\": " + fields);
        }
    }

    /**
     * query-entity &lt;entity id&gt;: the pickers of a configuration page: clouds, apps and forms as the HR cloud
     * filters allow them (SearchQueryHelper), then the query entity's entity tree and each entity's field tree
     * (QueryEntityServiceHelper, QueryTreeNodeParseHelper).
     */
    public static void queryEntity(String[] args) {
        // Needs the query entity's id as the first argument.
        if (args.length == 0) {
            System.out.println("usage: query-entity <entity id>   (demo query entity: demo_emp_query)");
            return;
        }
        String entityId = args[0];
        SearchQueryHelper queryHelper = SearchQueryHelper.getInstance();
        System.out.println("HR clouds (hbss_cloud): " + queryHelper.getCloudIdSet());
        HRBaseServiceHelper appHelper = new HRBaseServiceHelper("bos_devportal_bizapp");
        HRBaseServiceHelper formHelper = new HRBaseServiceHelper("bos_entityobject");
        // Walks clouds, apps and forms. Each level's filters come from the helper, keyed by the
        // parent's primary key as a String.
        for (DynamicObject cloud : new HRBaseServiceHelper("bos_devportal_bizcloud").query("id,name",
                queryHelper.getCloudFilters().toArray(new QFilter[0]))) {
            System.out.println("  cloud " + cloud.getPkValue() + " " + cloud.getString("name"));
            for (DynamicObject app : appHelper.query("id,name", queryHelper.getAppFilters((String) cloud.getPkValue())
                    .toArray(new QFilter[0]))) {
                System.out.println("    app " + app.getPkValue() + " " + app.getString("name"));
                for (DynamicObject form : formHelper.query("id,name", queryHelper.getQueryFilters((String) app.getPkValue())
                        .toArray(new QFilter[0]))) {
                    System.out.println("      form " + form.getPkValue() + " " + form.getString("name"));
                }
            }
        }
        // The no-argument getAppFilters spans all HR clouds at once. Only the app ids are printed.
        System.out.println("apps of the HR clouds: " + Arrays.toString(Arrays.stream(appHelper.query("id",
                queryHelper.getAppFilters().toArray(new QFilter[0]))).map(DynamicObject::getPkValue).toArray()));
        System.out.println();

        List<Map<String, String>> entities = QueryEntityServiceHelper.getQueryEntity(entityId);
        System.out.println("getQueryEntity(" + entityId + "): " + entities);
        // Loads the form by the entity id as primary key. When it is not found, the tree's root
        // text falls back to the id itself.
        DynamicObject form = formHelper.queryOne("id,name", entityId);
        String formName = form == null ? entityId : form.getString("name");
        System.out.println("entity tree:");
        printTree(QueryTreeNodeParseHelper.buildEntityTreeNode(entities, formName), "  ");
        // Builds one field tree per entity of the query entity, keyed by the entity's alias.
        for (Map<String, String> entity : entities) {
            String alias = entity.get("entityAlias");
            List<Map<String, String>> fields = QueryEntityServiceHelper.getQuerySelectFields(entityId, alias);
            System.out.println("field tree of " + alias + ":");
            printTree(QueryTreeNodeParseHelper.buildQueryFieldTreeNode(fields, alias, entity.get("entityName")), "  ");
        }
        // Prints only the count of all select fields, with null passed as the second argument.
        System.out.println("all select fields: " + QueryEntityServiceHelper.getAllQuerySelectFields(entityId, null).size());
    }

    /**
     * Prints the tree depth-first, indenting two spaces per level. A null root prints "(none)",
     * and a node with null children ends its branch.
     */
    private static void printTree(TreeNode node, String indent) {
        if (node == null) {
            System.out.println(indent + "(none)");
            return;
        }
        System.out.println(indent + node.getId() + " \"" + node.getText() + "\" (parent \"" + node.getParentid() + "\")");
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                printTree(child, indent + "  ");
            }
        }
    }
}
