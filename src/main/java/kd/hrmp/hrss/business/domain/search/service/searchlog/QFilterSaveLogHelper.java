/*
 * Turns QFilter arrays into strings for search logs, in either a serialized form or a readable
 * form. In the readable form, filters are copied first. On the copies, custom filter values become
 * option names and field aliases become display names. Operators become localized titles, and
 * filters are joined by a localized "and". Nested filters are written with brackets that follow
 * their and/or mix. rebuidFlikeQFilterEx separately replaces ftlike conditions with like
 * conditions. It also expands the multi-field form into OR groups.
 */
package kd.hrmp.hrss.business.domain.search.service.searchlog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.query.util.QFilterUtilHR;
import kd.hr.hbp.common.model.smartsearch.scene.SearchFieldBo;
import kd.hr.hbp.common.util.HRStringUtils;

public class QFilterSaveLogHelper {
    
    public static String qfilterArrSerializedString(QFilter[] qfilters) {
    	// A null array gives "[]", and null entries show as "null" through Arrays.toString.
    	if (qfilters == null) {
            return "[]";
        }
    	String[] strArr = new String[qfilters.length];
        for (int i = 0; i < qfilters.length; i++) {
        	QFilter qFilter = qfilters[i];
        	if (qFilter != null) {
            	strArr[i] = qFilter.toSerializedString();
            }
        }
    	return Arrays.toString(strArr);
    }
    
    public static String qfilterArrTransString(Long sceneId, QFilter[] qfilters, List<SearchFieldBo> allSearchFieldList) {
        // A null array gives an empty string rather than "[]".
        if (qfilters == null) {
            return "";
        }

        // The property and value rewrites below change the filters they act on, so they run on
        // copies.
        QFilter[] copyFilter = copyQFilters(qfilters);

        qFilterPropTransView(sceneId, copyFilter, allSearchFieldList);
        StringBuilder qFilterSb = new StringBuilder();

        for (int i = 0; i < copyFilter.length; i++) {
            QFilter qFilter = copyFilter[i];
            if (qFilter != null) {
                qFilterSb.append(qFilterToViewString(qFilter, QFilterUtilHR::parametertoString));
                // The "and" separator follows a filter only when a non-null filter comes after it.
                if (Arrays.stream(copyFilter, i + 1, copyFilter.length).anyMatch(Objects::nonNull)) {
                    qFilterSb.append(" ");
                    qFilterSb.append(ResManager.loadKDString("并且", "QFilterSaveLogHelper_0", "hrmp-hrss-business", new Object[0]));
                    qFilterSb.append("\r\n");
                }
            }

        }
        return qFilterSb.toString();
    }

    private static void qFilterPropTransView(Long sceneId, QFilter[] copyFilter, List<SearchFieldBo> allSearchFieldList) {
        // Alias to display name lookup; for duplicate aliases the first entry is kept. Each field
        // needs a non-null display name, since toMap rejects null values.
        Map<String, String> searchFieldMap = allSearchFieldList.stream().collect(Collectors.toMap(SearchFieldBo::getFieldAlias, SearchFieldBo::getDisplayName, (d1, d2) -> d1));
        // One instance serves all filters, so the scene is loaded at most once. Its pass must run
        // before renaming, because it needs the alias$key property that renaming replaces.
        CustomQFilterViewFunction cqf = new CustomQFilterViewFunction(sceneId);
        for (int i = 0, n = copyFilter.length; i < n; i++) {
            if (copyFilter[i] != null) {
                copyFilter[i] = copyFilter[i].trans(cqf);
            }
        }
        String customFilterPrefix = ResManager.loadKDString("自定义过滤项#",
                "QFilterSaveLogHelper_3",
                "hrmp-hrss-business", new Object[0]);

        for (int i = 0; i < copyFilter.length; i++) {
            QFilter qFilter = copyFilter[i];
            if (qFilter != null) {
                resetQFilterProp(searchFieldMap, customFilterPrefix, qFilter);
            }
        }
    }

    /**
     * For alias$key, only alias is looked up, and the localized custom-filter prefix marks the
     * name. Without a display name the property is left as it was. Nested filters are renamed
     * recursively.
     */
    private static void resetQFilterProp(Map<String, String> searchFieldMap, String customFilterPrefix, QFilter qFilter) {
        String property = qFilter.getProperty();
        boolean addPrefix = false;
        if (property.contains("$")) {
            String[] split = property.split("\\$");
            property = split[0];
            addPrefix = true;
        }
        String displayName = searchFieldMap.get(property);
        if (HRStringUtils.isNotEmpty(displayName)) {
            if (addPrefix) {
                displayName = customFilterPrefix + displayName;
            }
            qFilter.__setProperty(displayName);
        }
        List<QFilter.QFilterNest> nests = qFilter.getNests(false);
        for (QFilter.QFilterNest nest : nests) {
            resetQFilterProp(searchFieldMap, customFilterPrefix, nest.getFilter());
        }
    }

    private static String qFilterToViewString(QFilter qFilter, Function<Object, String> param2StringFnc) {
        StringBuilder qFilterSb = new StringBuilder(128);
        // A join SQL filter is shown by its property only, with no operator or value.
        if (qFilter.isJoinSQLFilter()) {
            qFilterSb.append(qFilter.getProperty());
        } else {
            String cpName = QCPTitleEnum.getName(qFilter.getCP());
            if (HRStringUtils.isEmpty(cpName)) {
                cpName = qFilter.getCP();
            }
            qFilterSb.append(qFilter.getProperty()).append(' ').append(cpName);

            Object value = qFilter.getValue();
            // Express values are printed as they are. Like-style hints add % wildcards, so a
            // contains hint on abc prints '%abc%'. Other values go through the supplied formatter.
            if (!qFilter.isExpressValue()) {
                if (ORMUtil.isContains(qFilter.getQFilterHint()) || ORMUtil.isNotContains(qFilter.getQFilterHint())) {
                    value = "'%" + value + "%'";
                } else if (ORMUtil.isStartWith(qFilter.getQFilterHint())) {
                    value = "'" + value + "%'";
                } else if (ORMUtil.isEndWith(qFilter.getQFilterHint())) {
                    value = "'%" + value + "'";
                } else {
                    value = param2StringFnc.apply(value);
                }
            }
            // The operator check here ignores case, unlike the title lookup above, so "IN" still
            // gets parentheses.
            if (!qFilter.getCP().equalsIgnoreCase("in") && !qFilter.getCP().equalsIgnoreCase("not in")){
                qFilterSb.append(' ').append(value);
            }else{
                qFilterSb.append(" (").append(value).append(')');
            }
        }


        List<QFilter.QFilterNest> nests = qFilter.getNests(false);
        if (!nests.isEmpty()) {
            // Each nest adds its localized and/or word, a line break, and the nest's own view,
            // built recursively with the same formatter. The function returns null only because
            // Function needs a return value.
            resolveNests(nests, qFilterSb, nest -> {
                String opStr;
                if (nest.isAnd()) {
                    opStr = ResManager.loadKDString("并且", "QFilterSaveLogHelper_0", "hrmp-hrss-business", new Object[0]);
                } else {
                    opStr = ResManager.loadKDString("或者", "QFilterSaveLogHelper_1", "hrmp-hrss-business", new Object[0]);
                }
                qFilterSb.append(' ').append(opStr).append("\r\n").append(qFilterToViewString(nest.getFilter(), param2StringFnc));
                return null;
            });
        }

        return qFilterSb.toString();
    }


    /**
     * Adds brackets around this filter's text and its nests according to the and/or mix. Example
     * with nests [and B, or C, and D] on A: an opening bracket gives "(A". B and C are appended,
     * giving "(A and B or C". D, an and after an or, wraps what exists so far, giving "((A and B
     * or C) and D". The closing bracket gives "((A and B or C) and D)". If every nest is or, one
     * pair of brackets encloses everything.
     */
    private static void resolveNests(List<QFilter.QFilterNest> nests, StringBuilder qFilterSb, Function<QFilter.QFilterNest, Void> nestFun) {

        // 如果同层次有or逻辑操作符，则加上开始括号
        // 如果同层次都都是是or，那么就不需要括号
        // 如果有混合，(or,)需要开始加括号， and or也需要加括号
        boolean withOr = false;
        boolean allOr = true;
        for (QFilter.QFilterNest nest : nests) {
            if (nest.isAnd()) {
                allOr = false;
            } else {
                withOr = true;
            }
        }

        if (withOr) {
            // The insert at index 0 works only because qFilterToViewString gives each filter its
            // own buffer, so the bracket encloses this filter and its nests.
            qFilterSb.insert(0, '(');
        }
        if (allOr) {
            for (QFilter.QFilterNest nest : nests) {
                nestFun.apply(nest);
            }
        } else {
            boolean preIsAnd = true;
            for (QFilter.QFilterNest nest : nests) {
                boolean and = nest.isAnd();


                if (!preIsAnd && and) {
                    qFilterSb.insert(0, '(');
                    qFilterSb.append(')');
                }
                nestFun.apply(nest);
                preIsAnd = and;
            }

        }

        if (withOr) {
            qFilterSb.append(')');
        }
    }


    /*
  * 重新构建模糊检索条件：
  * 将ftlike条件转为like条件，多字段多值时组装成OR条件
  * */
    public static QFilter[] rebuidFlikeQFilterEx(QFilter[] qFilters, String searchType) {
        // Only non-null ftlike filters are converted. Each converted entry is set to null in the
        // caller's array, while other entries stay there and are not in the result.
        List<QFilter> flikeFilters = new ArrayList<>();

        for (int i = 0; i < qFilters.length; i++) {
            QFilter filter = qFilters[i];
            if (filter == null) {
                continue;
            }
            if (!"ftlike".equals(filter.getCP())) {
                continue;
            }
            // For property "1" or "2", the value lists fields and values, as in f1,f2#v1\bv2. This
            // becomes (f1 like %v1% or f1 like %v2%) or (f2 like %v1% or f2 like %v2%). A value
            // without '#' is skipped and stays in the input.
            if (filter.getProperty().equals("1") || filter.getProperty().equals("2")) {
                // 值格式：字段1,字段2#值1\b值2
                String values = filter.getOriginValue().toString();
                int valSplitIdx = values.indexOf("#");
                if (valSplitIdx < 0)
                    continue;
                String properties = values.substring(0, valSplitIdx);
                String[] propertyArray = properties.split(",");
                values = values.substring(valSplitIdx + 1);
                // In this Java literal, "\b" is the backspace character, which the regex matches
                // literally, not as a word boundary.
                String[] valueArray = values.split("\b");
                QFilter parentFilter = null;
                for (String property : propertyArray) {
                    QFilter subFilter = null;
                    for (String value : valueArray) {
                        QFilter qf;
                        // searchType "2" gives a prefix match; "1" and any other value, including
                        // null, give a contains match.
                        if ("1".equals(searchType)) { // 模糊
                            qf = new QFilter(property, "like", "%" + value + "%");
                        } else if ("2".equals(searchType)) { // 前缀
                            qf = new QFilter(property, "like", value + "%");
                        } else {// 默认为模糊搜索
                            qf = new QFilter(property, "like", "%" + value + "%");
                        }
                        if (subFilter == null) {
                            subFilter = qf.copy();
                        } else {
                            subFilter = subFilter.or(qf);
                        }
                    }
                    if (subFilter != null) {
                        if (parentFilter == null) {
                            parentFilter = subFilter.copy();
                        } else {
                            parentFilter = parentFilter.or(subFilter);
                        }
                    }
                }
                flikeFilters.add(parentFilter);
                qFilters[i] = null;

            } else {
                // Any other ftlike filter becomes property like value, using the value as is.
                // Results from its nested filters are converted recursively and appended to the
                // result as separate entries.
                QFilter qf = new QFilter(filter.getProperty(), "like", filter.getValue());
                flikeFilters.add(qf);
                qFilters[i] = null;
                List<QFilter.QFilterNest> nests = filter.getNests(false);
                for (QFilter.QFilterNest nest : nests) {
                    QFilter nestFilter = nest.getFilter();
                    QFilter[] nestFilters = rebuidFlikeQFilterEx(nestFilter.toArray(), searchType);
                    flikeFilters.addAll(Arrays.asList(nestFilters));
                }
            }


        }
        return flikeFilters.toArray(new QFilter[0]);
    }


    public static QFilter[] copyQFilters(QFilter[] filterArray) {
        // Null entries stay null in the copy; the input array itself must not be null.
        QFilter[] filterArrayCopy = new QFilter[filterArray.length];
        for (int j = 0; j < filterArray.length; j++) {
            if (filterArray[j] != null) {
                filterArrayCopy[j] = filterArray[j].copy();
            }
        }
        return filterArrayCopy;
    }

	 /**
     * 高级检索QFilter转化成字符串语句
     * @param wordPropRelation
     * @param qFilter
     * @return 显示用的字符串语句
     */
    public static String qFilterArrTransString(List<Map<String, String>> wordPropRelation,QFilter qFilter) {

        // Unlike qfilterArrTransString, this renames properties directly on the given filter, with
        // no copy made first.
        resetQFilterProp(wordPropRelation,qFilter);
        StringBuilder qFilterSb = new StringBuilder();
       
        qFilterSb.append(qFilterToViewString(qFilter, QFilterUtilHR::parametertoString));
       
        return qFilterSb.toString();
    }

	private static void resetQFilterProp(List<Map<String, String>> wordPropRelation, QFilter qFilter) 
	{
		String property = qFilter.getProperty();
		// Each map pairs an alias under "k" with its display name under "v". The first matching
		// map wins, and an unmatched property stays unchanged.
		for(Map<String,String> map:wordPropRelation)
		{
			if(HRStringUtils.equals(map.get("k"), property)) 
			{
				qFilter.__setProperty(map.get("v"));
				break;
			}
		}
        List<QFilter.QFilterNest> nests = qFilter.getNests(false);
        // Nested filters are renamed with the same list, recursively.
        for (QFilter.QFilterNest nest : nests) {
        	resetQFilterProp(wordPropRelation, nest.getFilter());
        }
	}

}
