/*
 * Loads search scene records and turns one into a SearchSceneBo with result fields, search ranges
 * and filter fields. genSearchSceneBo drives the build. It reads the scene's three entry
 * collections, then calls setFieldEntityInfo to add entity mapping, control metadata and preview
 * values to each non-label filter. Preview values come from combo items for enum fields. For other
 * fields they come from a query of the resolved entity, narrowed by F7 filters, a data permission
 * rule from getPermQFilters and per-entity special filters. Label filters get their preview values
 * from LabelService instead. Every member is static and shares one helper bound to the scene
 * entity.
 */
package kd.hrmp.hrss.business.domain.search.service.searchscene;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.enums.smartsearch.CustomFilterTypeEnum;
import kd.hr.hbp.common.enums.smartsearch.FilterFieldTypeEnum;
import kd.hr.hbp.common.enums.smartsearch.SearchCategoryEnum;
import kd.hr.hbp.common.enums.smartsearch.SearchKeyLogicEnum;
import kd.hr.hbp.common.enums.smartsearch.SearchModeEnum;
import kd.hr.hbp.common.enums.smartsearch.SearchTargetTypeEnum;
import kd.hr.hbp.common.model.smartsearch.scene.SearchCustomFilterBo;
import kd.hr.hbp.common.model.smartsearch.scene.SearchFieldBo;
import kd.hr.hbp.common.model.smartsearch.scene.SearchFilterBo;
import kd.hr.hbp.common.model.smartsearch.scene.SearchRangFieldBo;
import kd.hr.hbp.common.model.smartsearch.scene.SearchRangeBo;
import kd.hr.hbp.common.model.smartsearch.scene.SearchSceneBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrss.business.domain.search.service.common.AppMetaUtil;
import kd.hrmp.hrss.business.domain.search.service.common.BaseDataFilterUtil;
import kd.hrmp.hrss.business.domain.search.service.query.LabelService;
import kd.hrmp.hrss.business.domain.search.service.searchobj.SearchObjectService;

/**
 * 场景业务查询服务
 * 按场景id或某种条件加载场景数据
 */
public class SearchSceneBusQueryService {
	private static final Log LOGGER = LogFactory.getLog(SearchSceneBusQueryService.class);
	/**
	 * Shared by the loading methods here and by getPermQFilters. It is bound to the scene
	 * configuration entity.
	 */
	private static final HRBaseServiceHelper searchSceneHelper = new HRBaseServiceHelper("hrss_searchscene");
	/**
	 * Entity number for which getTopNOrderBy returns a fixed multi-column sort.
	 */
	private static final String ENTITY_POSITION="hbpm_positionhr";//岗位实体

	/**
	 * 根据搜索页面编码加载场景数据
	 *
	 * @param searchPageNumber
	 * @return
	 */
	public static DynamicObject loadSceneConfBySearchPage(String searchPageNumber) {
		// searchpage is a multi-basedata field, so this matches scenes whose page list contains a
		// page with this number.
		QFilter qFilter = new QFilter("searchpage.fbasedataid.number", "=", searchPageNumber);
		return searchSceneHelper.loadDynamicObject(qFilter);
	}

	/**
	 * 加载场景配置DynamicObject
	 *
	 * @param pk
	 * @return
	 */
	public static DynamicObject loadSceneConf(Long pk) {
		// Loads the full scene record by primary key, including the entry collections that
		// genSearchSceneBo reads.
		return searchSceneHelper.loadSingle(pk);
	}

	/**
	 * 生成场景BO对象
	 *
	 * @param dynamicObject 场景配置DynamicObject
	 * @return
	 */
	public static SearchSceneBo genSearchSceneBo(DynamicObject dynamicObject,String searchPageNumber,String appNumber) {
		// Every step runs inside this try. Any failure, including the helpers' own KDBizException
		// such as "config error" or a missing field, is logged and replaced by one generic
		// localized message.
		try {
			long searchObjId = dynamicObject.getLong("searchobj.id");
			SearchSceneBo sceneBo = new SearchSceneBo(dynamicObject.getLong("id")
					, dynamicObject.getString("name")
					, searchObjId
					, SearchCategoryEnum.of(dynamicObject.getString("searchcategory"))
					, SearchKeyLogicEnum.of(dynamicObject.getString("searchkeytype")),dynamicObject.getString("copywriting"));
			//显示字段列表
			long time1=System.currentTimeMillis();
			// searchObjId is passed so the search object's unselected fields can be appended as
			// hidden result fields.
			List<SearchFieldBo> searchFieldList = genSearchFieldList(dynamicObject,searchObjId);
			sceneBo.setSearchFieldList(searchFieldList);
			long time2=System.currentTimeMillis();
			LOGGER.info("SearchScene_Query genSearchFieldList,time:{} ms",time2-time1);

			//搜索范围列表
			List<SearchRangeBo> searchRangeList = genSearchRangeList(dynamicObject);
			sceneBo.setSearchRangeList(searchRangeList);
			long time3=System.currentTimeMillis();
			LOGGER.info("SearchScene_Query genSearchRangeList,time:{} ms",time3-time2);

			//场景自定义过滤列表
			List<SearchFilterBo> searchFilterList = genSearchFilterList(dynamicObject,searchObjId);
			// Runs after genSearchFilterList because it changes the same SearchFilterBo instances
			// in place. It adds the real entity field, entity number and preview values.
			setFieldEntityInfo(searchFilterList,searchObjId,dynamicObject.getLong("id"),searchPageNumber,appNumber);
			sceneBo.setSearchFilterList(searchFilterList);

			long time4=System.currentTimeMillis();
			LOGGER.info("SearchScene_Query genSearchFilterList,time:{} ms",time4-time3);
			// A null modifytime throws here, and the catch turns that into the generic failure.
			sceneBo.setSceneVersion(dynamicObject.getDate("modifytime").getTime()); // 以修改时间作为场景版本
			return sceneBo;
		} catch (Exception exception) {
			LOGGER.error(exception);
			throw new KDBizException(ResManager.loadKDString("场景配置信息获取失败。","SearchSceneBusQueryService_5",
					"hrmp-hrss-business",new Object[0]));
		}
	}

	/**
	 *
	 * 设置自定义查询过滤字段的字段映射信息、枚举的值映射信息
	 * @param searchFilterList 自定义查询过滤列表
	 * @param searchObjId 搜索对象id
	 */
	private static void setFieldEntityInfo(List<SearchFilterBo> searchFilterList,Long searchObjId,Long sceneId,
										   String searchPageNumber,String appNumber) {
		// Label filters carry made-up aliases (label_… or multiple_label_…) that are not search
		// object fields, so they are left out of the field lookup.
		List<String> fieldAliasList = searchFilterList.stream().filter(bo -> bo.getFilterFieldType()!=FilterFieldTypeEnum.LABEL)
				.map(SearchFilterBo::getFieldAlias).collect(Collectors.toList());
		// Returns early when the list is empty or holds only labels. This also avoids building an
		// "in" filter with an empty list.
		if (fieldAliasList.isEmpty()) {
			return;
		}
		QFilter fieldAliasFilter = new QFilter("fieldalias", "in", fieldAliasList);
		DynamicObject[] soFieldDyoArr = SearchObjectService.getInstance().queryFieldInfo(searchObjId, fieldAliasFilter);
		if (soFieldDyoArr != null) {
			MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();
			//加载场景数据用于计算权限过滤
			QFilter pkFilter = new QFilter("id", "=", sceneId);
			QFilter searchPageFilter = new QFilter("searchpage.fbasedataid.number", "=", searchPageNumber);
			// The scene is loaded once here and passed to getPermQFilters for every field. If no
			// scene matches both id and page, sceneDyo is null and getPermQFilters repeats this
			// query per field.
			DynamicObject sceneDyo = searchSceneHelper.loadDynamicObject(new QFilter[]{pkFilter, searchPageFilter});
			// toMap throws IllegalStateException if two returned records share a fieldalias, so
			// each alias must occur once per search object.
			Map<String, DynamicObject> fieldaliasDyoMap = Arrays.stream(soFieldDyoArr).collect(Collectors.toMap(dyo->dyo.getString("fieldalias"), Function.identity()));
			for (SearchFilterBo searchFilterBo : searchFilterList) {
				if (searchFilterBo.getFilterFieldType()==FilterFieldTypeEnum.LABEL) {
					continue;
				}
				// An alias that queryFieldInfo did not return gives null here, and the next line
				// then throws.
				DynamicObject dynamicObject = fieldaliasDyoMap.get(searchFilterBo.getFieldAlias());
				String entityNumber = dynamicObject.getString("entitynumber");
				String fieldAlias = dynamicObject.getString("fieldalias");
				// Resolves the alias path against entity metadata. A null result means no property
				// matches, and that is reported as a business exception naming the alias.
				IDataEntityProperty property = AnalyseObjectUtil.parseFieldAliasGetProperty(entityNumber, fieldAlias, mainEntityTypeUtil);
				if (property == null) {
					throw new KDBizException("field " + fieldAlias + " not exists");
				}
				String propertyName = property.getName();
				boolean isEntry = false;
				//分录特殊处理
				if (property.getParent() != null && property.getParent() instanceof EntryType) {
					String entryName = property.getParent().getName();
					propertyName = entryName + "." + propertyName;
					isEntry = true;
				}
				searchFilterBo.setRealEntityField(propertyName);
				// Returns the referenced basedata entity for basedata fields, otherwise null.
				String baseDataNum = AnalyseObjectUtil.parseFieldAliasGetBaseDataNum(entityNumber, fieldAlias, mainEntityTypeUtil);
				searchFilterBo.setRealEntityNumber(baseDataNum);
				//非基础资料的分录字段及非枚举字段取所属实体
				if(baseDataNum==null && (isEntry || !AnalyseObjectUtil.isEnumType(dynamicObject.getString("controltype")))){
					baseDataNum=entityNumber;
					searchFilterBo.setRealEntityNumber(entityNumber);
				}
				String controlType = dynamicObject.getString("controltype");
				searchFilterBo.setComplexType(dynamicObject.getString("complextype"));
				searchFilterBo.setValueType(dynamicObject.getString("valuetype"));
				searchFilterBo.setControlType(controlType);
				//默认展示前20条(key,name)
				Map<Object, Object> top20ValMap = getPartFilterVal(property, propertyName, baseDataNum, controlType, sceneId, fieldAlias, searchPageNumber,sceneDyo, soFieldDyoArr, appNumber);
				searchFilterBo.setPartFilterValMap(top20ValMap);
			}
		}
	}

	/**
	 * Returns preview values in insertion order: stored value to name for enums, record id to
	 * field value otherwise. Enum fields get every combo item, not only 20.
	 */
	private static Map<Object, Object> getPartFilterVal(IDataEntityProperty property, String propertyName, String baseDataNum, String controlType, Long sceneId, String fieldAlias, String searchPageNumber, DynamicObject sceneDyo, DynamicObject[] soFieldDyoArr, String appNumber) {
		Map<Object, Object> top20ValMap = new LinkedHashMap<>(16);
		boolean enumType = AnalyseObjectUtil.isEnumType(controlType);
		//枚举、辅助资料
		if (enumType) {
			// The enum branch casts the resolved property to ComboProp. A failed cast reaches the
			// catch in genSearchSceneBo.
			ComboProp comboProp = (ComboProp) property;
			List<ValueMapItem> comboItemList = comboProp.getComboItems();
			for (ValueMapItem comboItem : comboItemList) {
				top20ValMap.put(comboItem.getValue(), comboItem.getName().toString());
			}
		} else {
			// When called from setFieldEntityInfo, baseDataNum is null only for enum fields, so it
			// is set on this branch.
			HRBaseServiceHelper baService = new HRBaseServiceHelper(baseDataNum);
			// try-with-resources closes the Algo context, which releases the DataSet created
			// inside it.
			try (AlgoContext context = Algo.newContext()) {
				// A null rule means no restriction: test page, field not found, or not a basedata
				// field ending in name, number or id.
				QFilter permQFilters = getPermQFilters(sceneId, fieldAlias, searchPageNumber, sceneDyo, soFieldDyoArr, appNumber);
				// Extra filters are appended to the returned list, so it must be mutable.
				List<QFilter> qFilterList = BaseDataFilterUtil.getF7FilterList(baseDataNum);
				if (permQFilters != null) {
					qFilterList.add(permQFilters);
				}
				addSpecialFilter(baseDataNum, qFilterList);
				String orderBy = getTopNOrderBy(baseDataNum);
				// Selects id plus the field, which may carry an entry prefix, and caps the result
				// at 20 rows. An empty orderBy leaves the row order to the query.
				DataSet dataSet = baService.queryDataSet("SearchSceneBusQueryService.setFieldEntityInfo", "id," + propertyName, qFilterList.toArray(new QFilter[0]), orderBy, 20);
				for (Row row : dataSet) {
					// If two rows share an id, the later value replaces the earlier one, so the
					// map can hold fewer than 20 entries.
					top20ValMap.put(row.get("id"), row.get(propertyName));
				}
			} catch (Exception exp) {
				LOGGER.error(exp);
				throw new KDBizException(String.format(ResManager.loadKDString("获取常用过滤数据失败，实体：%1s，字段：%2s","SearchSceneBusQueryService_3",
						"hrmp-hrss-business",new Object[0]),baseDataNum,fieldAlias));
			}
		}
		return top20ValMap;
	}

	/**
	 * 针对一些过滤做个性化处理
	 * @param baseDataNum
	 * @param qFilterList
	 */
	private static void addSpecialFilter(String baseDataNum, List<QFilter> qFilterList) {
		//行政组织只需要取非虚拟组织
		if(baseDataNum.equals("haos_adminorghr")){
			// Keeps only non-virtual administrative organizations, matched by isvirtualorg "0".
			qFilterList.add(new QFilter("isvirtualorg","=","0"));
		}
	}
	/**
	 * Returns an empty string, meaning no explicit sort, for every entity other than the two
	 * handled here.
	 */
	private static String getTopNOrderBy(String baseDataNum) {
		String orderBy="";
		if(baseDataNum.equals("haos_adminorghr")){
			orderBy="sortcode asc";
		}else if(baseDataNum.equals(ENTITY_POSITION)){
			orderBy="adminorg.id asc,positiontype.id asc,isleader asc";
		}

		return orderBy;
	}

	/**
	 * Builds one filter BO per row of filterentryentity, in row order. Label rows go to
	 * genLabelSearchFilterBo; the other rows map to a search object field alias.
	 */
	private static List<SearchFilterBo> genSearchFilterList(DynamicObject dynamicObject, Long searchObjId) {
		DynamicObjectCollection searchFilterColl = dynamicObject.getDynamicObjectCollection("filterentryentity");
		List<SearchFilterBo> searchFilterList = new ArrayList<>(searchFilterColl.size());
		// Queried once per scene and used only by single-label filters to decide whether their
		// alias needs an entity prefix.
		String mainEntityNumber = SearchObjectService.getInstance().querySearchObjMainEntity(searchObjId);
		for (DynamicObject searchFilterDyo : searchFilterColl) {
			FilterFieldTypeEnum fieldType = FilterFieldTypeEnum.of(searchFilterDyo.getString("fieldtype"));
			if(fieldType==FilterFieldTypeEnum.LABEL){
				SearchFilterBo searchFilterBo = genLabelSearchFilterBo(searchFilterDyo, fieldType, mainEntityNumber);
				searchFilterList.add(searchFilterBo);
				continue;
			}else {
				SearchFilterBo searchFilter = new SearchFilterBo(fieldType
						, searchFilterDyo.getString("searchobjfield.fieldalias")
						, searchFilterDyo.getString("filterdisplayname")
						, searchFilterDyo.getBoolean("commonfilter"));
				// Falls back to the search object field's name when no display name is configured.
				if (HRStringUtils.isEmpty(searchFilter.getDisplayName())) {
					searchFilter.setDisplayName(searchFilterDyo.getString("searchobjfield.fieldname"));
				}
				//自定义过滤器
				DynamicObject customFilterDyo = searchFilterDyo.getDynamicObject("customfilter");
				// Each row with a custom filter loads that filter separately through
				// genCustomFilterList.
				if (customFilterDyo != null) {
					List<SearchCustomFilterBo> customFilterList = genCustomFilterList(customFilterDyo.getLong("id"));
					searchFilter.setSearchCustomFilterList(customFilterList);
				}
				searchFilterList.add(searchFilter);
			}
		}
		return searchFilterList;
	}

	/**
	 *
	 * 生成标签过滤的交互字段对象
	 * @param searchFilterDyo
	 * @param fieldType
	 * @param mainEntityNumber
	 * @return
	 */
	private static SearchFilterBo genLabelSearchFilterBo(DynamicObject searchFilterDyo, FilterFieldTypeEnum fieldType, String mainEntityNumber) {
		SearchFilterBo searchFilter;
		String labelType = searchFilterDyo.getString("labeltype");
		// labeltype "1" is the multi-label case. labeldefaultviewid is a comma list of
		// "entity.labelId" items, and only items with exactly two dot parts and a numeric id
		// survive. For example, "a.12,b.x,c.d.3" yields [12].
		if ("1".equals(labelType)) {
			String multipleLabelStr = searchFilterDyo.getString("labeldefaultviewid");
			Map<Object, Object> labelValueMap=null;
			if (HRStringUtils.isNotEmpty(multipleLabelStr)) {
				String[]entityLabelArr = multipleLabelStr.split(",");
				List<Long>labelIdList=new ArrayList<>(10);
                for(String entityLabel:entityLabelArr){
                    String[]split = entityLabel.split("\\.");
                    if(split.length==2 && StringUtils.isNumeric(split[1])){
                        labelIdList.add(Long.valueOf(split[1]));
                    }
                }
                // With no valid ids, the preview map stays null rather than empty.
                if(labelIdList.size()>0){
                    labelValueMap = LabelService.queryModelLabelValues(labelIdList, 20);
                }
			}
			// The alias uses the filter row id, because one filter here covers several labels and
			// has no single label id.
			String labelAlias="multiple_label_"+searchFilterDyo.getLong("id");
			searchFilter = new SearchFilterBo(fieldType
					, labelAlias
					, searchFilterDyo.getString("filterdisplayname")
					, searchFilterDyo.getBoolean("commonfilter"));
			if(HRStringUtils.isEmpty(searchFilter.getDisplayName())) {
				searchFilter.setDisplayName(ResManager.loadKDString("全量标签", "SearchSceneBusQueryService_4", "hrmp-hrss-business", new Object[0]));
			}
			searchFilter.setPartFilterValMap(labelValueMap);
		}else{
			// Single-label rows need labelfilterid to be set. A null value throws, and
			// genSearchSceneBo turns that into the generic failure.
			DynamicObject labelField = searchFilterDyo.getDynamicObject("labelfilterid");// 标签ID
			long labelPk = labelField.getLong("id");
			String labelEntityAlias = searchFilterDyo.getString("labelentity");
			String prefix = "";
			// Labels on the main entity get no prefix. Labels on another entity get one, for
			// example "alias.label_55".
			if (!labelEntityAlias.equals(mainEntityNumber)) {
				prefix = labelEntityAlias + ".";
			}
			String labelAlias = prefix + "label_" + labelPk;
			// Loads at most 20 values of this label as the preview.
			Map<Object, Object> labelValueMap = LabelService.queryModelLabelValues(Long.valueOf(labelPk), 20);
			searchFilter = new SearchFilterBo(fieldType
					, labelAlias
					, searchFilterDyo.getString("filterdisplayname")
					, searchFilterDyo.getBoolean("commonfilter"));
			if (HRStringUtils.isEmpty(searchFilter.getDisplayName())) {
				String labelName = labelField.getLocaleString("name").toString();
				searchFilter.setDisplayName(labelName);
			}
			searchFilter.setPartFilterValMap(labelValueMap);
		}
		return searchFilter;
	}

	/**
	 * 根据自定义过滤器id获取具体自定义过滤器内容
	 *
	 * @param customFilterPk 自定义过滤器id
	 * @return 自定义过滤器内容列表
	 */
	public static  List<SearchCustomFilterBo> genCustomFilterList(Long customFilterPk) {
		// Each row of the filter's entryentity becomes one SearchCustomFilterBo, in row order,
		// with key, name, rule and type copied directly.
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrss_customfilter");
		DynamicObject customFilterAllDyo = serviceHelper.loadSingle(customFilterPk);
		DynamicObjectCollection customFilterColl = customFilterAllDyo.getDynamicObjectCollection("entryentity");
		List<SearchCustomFilterBo> customFilterList = new ArrayList<>(10);
		for (DynamicObject filterItem : customFilterColl) {
			SearchCustomFilterBo customFilterBo = new SearchCustomFilterBo();
			customFilterBo.setKey(filterItem.getString("filternumber"));
			customFilterBo.setName(filterItem.getString("filtername"));
			customFilterBo.setFilterRule(filterItem.getString("filterrule"));
			customFilterBo.setCustomFilterType(CustomFilterTypeEnum.of(filterItem.getString("filtertype")));
			customFilterList.add(customFilterBo);
		}
		return customFilterList;
	}

	/**
	 * 生成搜索范围列表
	 *
	 * @param dynamicObject 场景配置界面dyo对象
	 * @return List<SearchRangeBo> 搜索范围列表
	 */
	private static List<SearchRangeBo> genSearchRangeList(DynamicObject dynamicObject) {
		// Builds one SearchRangeBo per row of searchentryentity, in row order.
		DynamicObjectCollection searchItemColl = dynamicObject.getDynamicObjectCollection("searchentryentity");
		List<SearchRangeBo> searchRangeList = new ArrayList<>(searchItemColl.size());
		for (DynamicObject searchItemDyo : searchItemColl) {
			String rangeNums = searchItemDyo.getString("rangenumber");
			String searchModes = searchItemDyo.getString("searchmode");
			// rangenumber and searchmode are parallel comma lists, and searchmode starts with a
			// comma that substring(1) drops. For example, "a,b" with ",m1,m2" pairs a with m1 and
			// b with m2.
			String[] rangeNumArr = rangeNums.split(",");
			String[] searchModeArr = searchModes.substring(1).split(",");// 去掉首字符那个逗号
			// Different counts in the two lists cannot be paired, so the configuration is
			// rejected.
			if (rangeNumArr.length != searchModeArr.length) {
				throw new KDBizException("config error");
			}
			List<SearchRangFieldBo> searchRangFieldList = new ArrayList<>(10);
			for (int i = 0; i < rangeNumArr.length; i++) {
				searchRangFieldList.add(new SearchRangFieldBo(rangeNumArr[i], SearchModeEnum.of(searchModeArr[i])));
			}
			SearchRangeBo searchRange = new SearchRangeBo(searchItemDyo.getLong("id")
					, SearchTargetTypeEnum.of(searchItemDyo.getString("searchinfotype"))
					, searchItemDyo.getString("searchdisplayname")
					, searchRangFieldList);
			// The input prompt is optional text copied as is.
			searchRange.setDefSearchPrompt(searchItemDyo.getString("inputprompt"));
			searchRangeList.add(searchRange);
		}
		return searchRangeList;
	}

	/**
	 * 生成场景结果字段列表
	 *
	 * @param dynamicObject
	 * @return
	 */
	public static List<SearchFieldBo> genSearchFieldList(DynamicObject dynamicObject,long searchObjId) {
		DynamicObjectCollection searchFieldColl = dynamicObject.getDynamicObjectCollection("sceneentryentity");
		List<SearchFieldBo> searchFieldList = new ArrayList<>(searchFieldColl.size());
		// 对比所有字段集
		Set<String> selectFields = new HashSet<>(16);
		for (DynamicObject searchFieldDyo : searchFieldColl) {
			// fieldsource "2" marks label columns. Their alias is built from the label id and is
			// never added to selectFields.
			boolean isLabelField = "2".equals(searchFieldDyo.getString("fieldsource"));
			if (isLabelField) {
				SearchFieldBo searchField = genLabelSearchField(searchFieldDyo);
				if (searchField == null) {
					continue;
				}
				searchFieldList.add(searchField);
			}else {
				DynamicObject queryFieldDyo = searchFieldDyo.getDynamicObject("queryfield");
				// Rows without a query field are skipped silently.
				if (queryFieldDyo == null) {
					continue;
				}
				String fieldAlias = queryFieldDyo.getString("fieldalias");
				// The third argument is true for fields chosen in the scene and false for the
				// supplementary ones built below.
				SearchFieldBo searchField = new SearchFieldBo(fieldAlias, searchFieldDyo.getString("viewname"), true);
				if (HRStringUtils.isEmpty(searchField.getDisplayName())) {
					searchField.setDisplayName(queryFieldDyo.getString("fieldname"));
				}
                String controlType = queryFieldDyo.getString("controltype");
                searchField.setComplexType(queryFieldDyo.getString("complextype"));
                searchField.setValueType(queryFieldDyo.getString("valuetype"));
                searchField.setControlType(controlType);
				searchFieldList.add(searchField);
				selectFields.add(fieldAlias);
			}
		}
		//补充后台拼接用于取数字段信息
		if (searchObjId != 0 && !selectFields.isEmpty()) {
			QFilter qFilter = new QFilter("fieldalias", "not in", selectFields);
			DynamicObject[] dynamicObjects = SearchObjectService.getInstance().queryFieldInfo(searchObjId, qFilter);
			if (dynamicObjects != null) {
				for (DynamicObject queryFieldDyo : dynamicObjects) {
					// Supplementary fields use the field name as display name and are appended
					// after the scene's own fields.
					SearchFieldBo searchField = new SearchFieldBo(queryFieldDyo.getString("fieldalias"), queryFieldDyo.getString("fieldname"), false);
					String controlType = queryFieldDyo.getString("controltype");
					searchField.setComplexType(queryFieldDyo.getString("complextype"));
					searchField.setValueType(queryFieldDyo.getString("valuetype"));
					searchField.setControlType(controlType);
					searchFieldList.add(searchField);
				}
			}
		}

		return searchFieldList;
	}

	private static SearchFieldBo genLabelSearchField(DynamicObject searchFieldDyo) {
		// Returns null when the entity or the label is missing, and the caller skips that row.
		DynamicObject searchObjEntityDyo = searchFieldDyo.getDynamicObject("searchobjentityid");
		if (searchObjEntityDyo == null) {
			return null;
		}
		String entityType = searchObjEntityDyo.getString("type");
		String prefix = "";
		// Entities other than the main one prefix the alias with their entity alias, for example
		// "alias.label_7".
		if (!entityType.equals("main")) {
			prefix = searchObjEntityDyo.getString("entityalias") + ".";
		}
		String labelId = searchFieldDyo.getString("label.id");
		String labelName = searchFieldDyo.getString("label.name");
		if (HRStringUtils.isEmpty(labelId) || HRStringUtils.isEmpty(labelName)) {
			return null;
		}
		SearchFieldBo searchField = new SearchFieldBo(prefix + "label_" + labelId, searchFieldDyo.getString("viewname"), true);
		if (HRStringUtils.isEmpty(searchField.getDisplayName())) {
			searchField.setDisplayName(labelName);
		}
		// Marks the field as a label column so consumers can tell it apart from search object
		// fields.
		searchField.setLabelField(true);
		return searchField;
	}

	public static String queryUniqueSearchPermCtrlPage(Long sceneId) {
		QFilter pkFilter = new QFilter("id", "=", sceneId);
		// Selects only searchpage. Each row of the multi-basedata collection holds the page record
		// under fbasedataid.
		DynamicObject sceneDyo = searchSceneHelper.queryOne("searchpage", new QFilter[]{pkFilter});
		MulBasedataDynamicObjectCollection mulDyoColl = (MulBasedataDynamicObjectCollection) sceneDyo.get("searchpage");
		// Only the first linked page is returned. A scene with no pages gives null.
		if (mulDyoColl != null && mulDyoColl.size() > 0) {
			DynamicObject dynamicObject = mulDyoColl.get(0);
			DynamicObject fbasedataid = (DynamicObject) dynamicObject.get("fbasedataid");
			return fbasedataid.getString("number");
		}
		return null;
	}

	/**
	 *
	 * 获取当前场景的指定控权字段对应的权限过滤规则
	 * @param sceneId
	 * @param fieldAlias
	 * @param searchPageNumber
	 * @return
	 */
	public static QFilter getPermQFilters(Long sceneId,String fieldAlias,String searchPageNumber
			, DynamicObject sceneDyo, DynamicObject[] soFieldDyoArr,String appNumber) {
		//测试页面不做权限过滤
		if("hrss_searchscenetest".equals(searchPageNumber)) {
			return null;
		}
		//入参校验
		if(sceneId==null || sceneId==0){
			throw new KDBizException(ResManager.loadKDString("权限检查：场景参数为空。","SearchSceneBusQueryService_0",
					"hrmp-hrss-business",new Object[0]));
		}
		if(HRStringUtils.isEmpty(fieldAlias)){
			throw new KDBizException(ResManager.loadKDString("权限检查：控权字段为空。","SearchSceneBusQueryService_1",
					"hrmp-hrss-business",new Object[0]));
		}
		if(HRStringUtils.isEmpty(searchPageNumber)){
			throw new KDBizException(ResManager.loadKDString("权限检查：控权页面为空。","SearchSceneBusQueryService_2",
					"hrmp-hrss-business",new Object[0]));
		}
		//未传入场景数据时按场景id和页面加载
		if(sceneDyo==null){
			QFilter pkFilter = new QFilter("id", "=", sceneId);
			QFilter searchPageFilter = new QFilter("searchpage.fbasedataid.number", "=", searchPageNumber);
			sceneDyo = searchSceneHelper.loadDynamicObject(new QFilter[]{pkFilter,searchPageFilter});
		}
		// A scene that is not linked to this page gets no rule.
		if(sceneDyo==null){
			return null;
		}
		DynamicObjectCollection searchFieldDyoColl = sceneDyo.getDynamicObjectCollection("sceneentryentity");
		String finalFieldAlias = fieldAlias;
		// Looks first among the scene's selected result fields for the alias.
		DynamicObject queryfieldDyo = searchFieldDyoColl.stream()
				.filter(dyo->dyo.getDynamicObject("queryfield")!=null).map(dyo->dyo.getDynamicObject("queryfield"))
				.filter(queryFieldDyo -> queryFieldDyo.getString("fieldalias").equals(finalFieldAlias))
				.findFirst().orElse(null);
		// Falls back to the provided search object fields, or to a query of the search object when
		// none were passed.
		if (queryfieldDyo == null) {
			if(soFieldDyoArr==null){
				DynamicObject[] dynamicObjects = SearchObjectService.getInstance().queryFieldInfo(sceneDyo.getDynamicObject("searchobj").getLong("id"),
						new QFilter("fieldalias", "=", fieldAlias));
				if(dynamicObjects!=null && dynamicObjects.length>0){
					queryfieldDyo=dynamicObjects[0];
				}
			}else {
				queryfieldDyo = Arrays.stream(soFieldDyoArr).filter(queryFieldDyo -> queryFieldDyo.getString("fieldalias").equals(finalFieldAlias))
						.findFirst().orElse(null);
			}
		}
		if(queryfieldDyo==null){
			return null;
		}
		//获取字段对应的复合类型
		String complexType = queryfieldDyo.getString("complextype");
		String appId = AppMetaUtil.getEntityAppId(searchPageNumber, appNumber);
		Map<String, Object> customParam = Maps.newHashMapWithExpectedSize(16);
		// A rule applies only to basedata fields whose alias ends in name, number or id. The last
		// segment is removed so the rule targets the basedata property, for example "org.name"
		// becomes "org".
		if(AnalyseObjectUtil.isBaseDataType(complexType) && isBaseDataEnd(fieldAlias)){
			fieldAlias=fieldAlias.substring(0,fieldAlias.lastIndexOf("."));
			// Asks the hrcs permission service for the rule of the current user, app and page on
			// that property.
			return (QFilter)HRMServiceHelper.invokeHRMPService("hrcs","IHRCSDataPermissionService","getDataRuleForBdProp",
					new Object[]{RequestContext.get().getCurrUserId(),appId,searchPageNumber,fieldAlias,"47150e89000000ac",customParam});
		}else{
			return null;
		}
	}

	/**
	 *
	 * 判断是否基础资料字段终止，目前基础资料权限仅支持到基础资料id、编码、名称
	 * @param fieldAlias
	 * @return
	 */
	private static boolean isBaseDataEnd(String fieldAlias) {
     // Plain suffix checks on the whole alias, so any alias ending in these letters matches.
     return fieldAlias.endsWith("name") || fieldAlias.endsWith("number") ||  fieldAlias.endsWith("id");
	}
}
