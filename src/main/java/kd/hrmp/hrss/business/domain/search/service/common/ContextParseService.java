/*
 * Builds and reshapes complex-object query contexts for a join-based search. It gathers the fields
 * to query for each entity alias, and it turns join condition rows into QFilter arrays using rows
 * that are already loaded. It also prunes or splits a context's join relation list into smaller
 * contexts, and picks out the filters that touch only the main entity. A field path belongs to a
 * related entity when its first dot-separated segment is one of the context's relation aliases;
 * otherwise it counts as a main-entity field. Relations are grouped through their long number,
 * whose "!"-separated segments describe parent levels. Every derived context passes through
 * checkContext, which throws when a relation lacks a condition row comparing two fields.
 */
package kd.hrmp.hrss.business.domain.search.service.common;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjConditionRow;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 复杂对象 context解析相关的方法类，需要查询语句解析的，可以放这个类下面
 */
public class ContextParseService {
    private static final Log LOGGER = LogFactory.getLog(ContextParseService.class);

    /**
     * Builds the filters for querying one related entity, one filter per condition row. A
     * field-to-field row becomes an "in" filter over the left field's values taken from the loaded
     * rows. A literal row becomes a direct comparison on the left field once its alias prefix is
     * stripped. entityDyoArrMap is keyed by relation alias, or by the main entity number for
     * main-entity rows.
     */
    public static QFilter[] getRightQueryFilter(HRComplexObjContext context, HRComplexObjJoinRelation objJoinRelation, Map<String, DynamicObject[]> entityDyoArrMap) {
        List<QFilter> qFilterList = new ArrayList<>(10);
        for (HRComplexObjConditionRow conditionRow : objJoinRelation.getCondition()) {
            if (conditionRow.isRightFieldItem()) {
                QFilter qFilter = genConditionFilter(context, entityDyoArrMap, conditionRow);
                qFilterList.add(qFilter);
            } else {
                // 单右值不需要给另一个条件，直接用字面值取过滤
                String leftItem = conditionRow.getLeftItem();
                // getRelEntityAlias returns null when the first path segment is not a relation
                // alias, so main-entity fields keep their full name.
                String rightEntityAlias = getRelEntityAlias(context, leftItem);
                if (rightEntityAlias != null) {
                    // replaceFirst takes a regex, so the dot is escaped. With alias "org",
                    // "org.name" becomes "name".
                    leftItem = leftItem.replaceFirst(rightEntityAlias + "\\.", "");
                }
                // The right item text becomes a Long, Double, Date or unquoted string through
                // condExprTransObj, depending on its form.
                QFilter qFilter = new QFilter(leftItem, conditionRow.getCompareOp(), ContextParseService.condExprTransObj(conditionRow.getRightItem()));
                qFilterList.add(qFilter);
            }
        }
        // genConditionFilter returns null when the left entity has no loaded rows; every such null
        // is dropped.
        qFilterList.removeAll(Collections.singleton(null));
        return qFilterList.toArray(new QFilter[0]);
    }

    // 这里只能做基本的数据类型转换，还有来自单表聚合字段没办法处理
    public static Object condExprTransObj(String expr) {
        if (HRStringUtils.isEmpty(expr) == false) {
            // Only the outermost quote at each end is removed; quotes inside the text are kept.
            if (expr.startsWith("'") && expr.endsWith("'")) {
                return expr.substring(1, expr.length() - 1);
            }
            if (expr.startsWith("{ts'") && expr.endsWith("'}")) {
                // Cuts the four-character prefix {ts' and the two-character suffix '}.
                String dateStr = expr.substring(4, expr.length() - 2);
                try {
                    return HRDateTimeUtils.parseDate(dateStr);
                } catch (ParseException e) {
                    return expr;
                }
            }

            // A plain or decimal number, with an optional leading '-'. Values too large for a long
            // fall back to the original string through the catch.
            if (NumberUtils.isParsable(expr) == true) {
                try {
                    // A dot after the first character selects the decimal path. "-2.25" goes
                    // through BigDecimal and ends as a double, so digits beyond double precision
                    // are lost.
                    if (expr.indexOf('.') > 0) {
                        BigDecimal bigDecimal = new BigDecimal(expr);
                        return bigDecimal.doubleValue();
                    } else {
                        return Long.parseLong(expr);
                    }
                } catch (NumberFormatException e) {
                    return expr;
                }
            }
            return expr;
        }
        return expr;
    }

    /**
     * Handles a field-to-field condition row. It reads the left field from each loaded row of the
     * left entity and returns "rightField in (values)", with the right alias removed from the
     * field name. The left entity is the main entity when the left item has no alias prefix.
     */
    private static QFilter genConditionFilter(HRComplexObjContext context, Map<String, DynamicObject[]> entityDyoArrMap, HRComplexObjConditionRow conditionRow) {
        // left:去除左侧实体的别名
        String leftItem = conditionRow.getLeftItem();
        String fieldNoPrefix;

        String entityAlias = getRelEntityAlias(context, leftItem);
        if (entityAlias == null) {
            // 主实体字段，没有别名前缀
            fieldNoPrefix = leftItem;
            // Main-entity rows are looked up in the map under the main entity number, not under an
            // alias.
            entityAlias = context.getEntityNumber();
        } else {
            fieldNoPrefix = leftItem.replaceFirst(entityAlias + "\\.", "");
        }
        DynamicObject[] leftDyoArr = entityDyoArrMap.get(entityAlias);
        if (leftDyoArr == null) {
            // 左边是可空的，导致整个ITEM是可空的
            return null;
        }
        // Values keep row order, and duplicates are passed into the in-list as they are.
        List<Object> leftJoinData = Arrays.stream(leftDyoArr)
                .map(dyo -> dyo.get(fieldNoPrefix))
                .collect(Collectors.toList());

        // 右侧的key需要去掉{实体别名}
        String rightItem = conditionRow.getRightItem();
        String rightEntityAlias = getRelEntityAlias(context, rightItem);
        if (rightEntityAlias != null) {
            rightItem = rightItem.replaceFirst(rightEntityAlias + "\\.", "");
        }
        // 构建QFilter
        if (leftJoinData.isEmpty()) {
            // An existing but empty row array yields an always-false filter, so the right-side
            // query matches nothing instead of being unfiltered.
            return QFilter.of("1!=1", new Object[]{});
        }
        return new QFilter(rightItem, "in", leftJoinData);
    }

    /**
     * Rebuilds the alias-to-entity-number map from the context on every call, then delegates.
     * Duplicate relation aliases make Collectors.toMap throw IllegalStateException.
     */
    public static String getRelEntityAlias(HRComplexObjContext context, String fieldAlias) {
        Map<String, String> relEntityMap = context.getJoinRelationList().stream()
                .collect(Collectors.toMap(HRComplexObjJoinRelation::getRelEntityAlias,
                        HRComplexObjJoinRelation::getRelEntityNumber));
        return getRelEntityAlias(relEntityMap, fieldAlias);
    }

    /**
     * Returns the first dot segment of fieldAlias when it is a key of relEntityMap, else null.
     * With key "org": "org.name" gives "org", "name" gives null, and "orgx.name" gives null. A
     * path without a dot is its own first segment.
     */
    public static String getRelEntityAlias(Map<String, String> relEntityMap, String fieldAlias) {
        String[] split = fieldAlias.split("\\.");
        String mayEntityAlias = split[0];
        String relEntityNumber = relEntityMap.get(mayEntityAlias);
        if (relEntityNumber == null) {
            return null;
        }
        return mayEntityAlias;
    }

    /**
     * 合并查询中，需要查询的所有字段
     *
     * @param context
     * @param entityTypeUtil
     * @return
     */
    public static Map<String, Set<String>> getAllNeedQueryFieldMap(HRComplexObjContext context,
                                                                   MainEntityTypeUtil entityTypeUtil) {

        // 1.收集出所有ITEM
        Set<String> allSelectField = context.getComplexObjFieldInfoList().stream()
                .filter(field -> field.getFieldType().equals("1"))
                .map(HRComplexObjFieldInfo::getAlias)
                .collect(Collectors.toSet());
        // Besides fields of type "1", the query needs the main id, each relation's alias.id and
        // every field named in a join condition, so that joins can be resolved from the loaded
        // rows.
        allSelectField.add("id");
        for (HRComplexObjJoinRelation joinRelation : context.getJoinRelationList()) {
            allSelectField.add(joinRelation.getRelEntityAlias() + "." + "id");
            List<HRComplexObjConditionRow> conditionRows = joinRelation.getCondition();
            for (HRComplexObjConditionRow conditionRow : conditionRows) {
                allSelectField.add(conditionRow.getLeftItem());
                if (conditionRow.isRightFieldItem()) {
                    allSelectField.add(conditionRow.getRightItem());
                }
            }
        }

        // 2.收集出relEntity,按实体+别名做不同查询 entityNumber字段
        Map<String, String> relEntityMap = context.getJoinRelationList().stream()
                .collect(Collectors.toMap(HRComplexObjJoinRelation::getRelEntityAlias,
                        HRComplexObjJoinRelation::getRelEntityNumber));
        // Keyed by relation alias, or by the main entity number for main fields. The values keep
        // the aliased path, such as "org.name", not the stripped name.
        Map<String, Set<String>> entityAllFieldMap = new HashMap<>(16);
        // With relation alias "org", "org.name" resolves property "name" on that relation's entity
        // and is stored under "org". "number" is resolved on the main entity and stored under the
        // main entity number.
        for (String fieldAlias : allSelectField) {
            // 去掉别名前缀后的属性全名
            String fullPropName = fieldAlias;
            String[] split = fieldAlias.split("\\.");
            // 别名
            String mayEntityAlias = split[0];
            String curEntityNumber = context.getEntityNumber();
            String relEntityNumber = relEntityMap.get(mayEntityAlias);

            if (relEntityNumber == null) {
                // 主实体字段，归到主实体下
                mayEntityAlias = context.getEntityNumber();
            } else {
                curEntityNumber = relEntityNumber;
                // The stripped name is used only for the property lookup; the aliased path is what
                // gets stored.
                fullPropName = fullPropName.replaceFirst(mayEntityAlias + "\\.", "");
            }

            MainEntityType entityType = entityTypeUtil.getMainEntityType(curEntityNumber);
            IDataEntityProperty fieldProperty = FieldParseUtil.getFieldProperty(entityType, fullPropName, entityTypeUtil);
            // 去除加密字段，不做查询
            if (fieldProperty instanceof ISimpleProperty
                    && PrivacyCenterServiceHelper.isEncryptField(fieldProperty)) {
                continue;
            }

            // 新建一个实体字段集合
            Set<String> singEntityField = entityAllFieldMap.get(mayEntityAlias);
            if (singEntityField == null) {
                singEntityField = new HashSet<>(16);
            }
            singEntityField.add(fieldAlias);
            // 分录下的字段，额外加入其上一级路径
            if (fieldProperty instanceof EntryProp) {
                String[] entryPropArr = fullPropName.split("\\.");
                if (fieldProperty.getName().equals(entryPropArr[0]) && entryPropArr.length > 2) {
                    singEntityField.add(fieldAlias.substring(0, fieldAlias.lastIndexOf(".")));
                }
            }

            // 更新map
            entityAllFieldMap.put(mayEntityAlias, singEntityField);
        }
        return entityAllFieldMap;
    }

    /**
     * 只保留该关联实体及其上级关联，后续查询不需要其他关联，减少判断条件
     *
     * @param context
     * @param relEntityNumber
     * @return
     */
    public static HRComplexObjContext optimizeRelEntity(HRComplexObjContext context, String relEntityNumber) {
        // Finds the long numbers of all relations pointing at the given entity number; several
        // aliases may point at the same entity.
        Set<String> relEntityLongNumberSet = context.getJoinRelationList().stream()
                .filter(relEntity -> relEntity.getRelEntityNumber().equals(relEntityNumber))
                .map(HRComplexObjJoinRelation::getRelEntityLongNumber).collect(Collectors.toSet());
        Set<String> allLongNumbers = new HashSet<>(relEntityLongNumberSet.size());
        // 上级层级的关联不能剪掉，否则会导致数据不全
        for (String longNumber : relEntityLongNumberSet) {
            allLongNumbers.add(longNumber);
            // Walks up the parent chain. "a!b!c" adds "a!b!c", then "a!b", then "a".
            while (longNumber.contains("!")) {
                longNumber = longNumber.substring(0, longNumber.lastIndexOf("!"));
                allLongNumbers.add(longNumber);
            }
        }
        // storage这个只用来查这个实体就行了，靠join来填数据即可
        HRComplexObjContext copyContext = new HRComplexObjContext();
        List<HRComplexObjJoinRelation> joinRelationList = new ArrayList<>(10);
        for (HRComplexObjJoinRelation joinRelation : context.getJoinRelationList()) {
            if (allLongNumbers.contains(joinRelation.getRelEntityLongNumber())) {
                joinRelationList.add(joinRelation);
            }
        }
        copyContext.setJoinRelationList(joinRelationList);
        copyContext.setEntityTable(context.getEntityTable());
        copyContext.setEntityNumber(context.getEntityNumber());
        // Throws when any kept relation lacks a field-to-field condition row.
        checkContext(copyContext);
        return copyContext;
    }

    /**
     * 将layer移除掉SmartSearch没用到的实体，后续查询不需要，减少判断条件，生成一个纯粹只有主实体查询+filter用到的实体
     */
    public static HRComplexObjContext optimizeRelEntity(HRComplexObjContext context, List<QFilter> qfilterList) {
        Set<String> relEntityAliasSet = getQFilterContainAllEntityAlias(context, qfilterList);
        // storage这个只用来查这个实体就行了，靠join来填数据即可
        HRComplexObjContext copyContext = new HRComplexObjContext();
        copyContext.setEntityTable(context.getEntityTable());
        copyContext.setEntityNumber(context.getEntityNumber());
        if (CollectionUtils.isNotEmpty(relEntityAliasSet)) {
            Set<String> relEntityLongNumberSet = context.getJoinRelationList().stream()
                    .filter(relEntity -> relEntityAliasSet.contains(relEntity.getRelEntityAlias()))
                    .map(HRComplexObjJoinRelation::getRelEntityLongNumber).collect(Collectors.toSet());
            Set<String> allLongNumbers = new HashSet<>(relEntityLongNumberSet.size());
            // 上级层级的关联不能剪掉，否则会导致数据不全
            for (String longNumber : relEntityLongNumberSet) {
                allLongNumbers.add(longNumber);
                while (longNumber.contains("!")) {
                    longNumber = longNumber.substring(0, longNumber.lastIndexOf("!"));
                    allLongNumbers.add(longNumber);
                }
            }
            List<HRComplexObjJoinRelation> joinRelationList = new ArrayList<>(10);
            for (HRComplexObjJoinRelation joinRelation : context.getJoinRelationList()) {
                if (allLongNumbers.contains(joinRelation.getRelEntityLongNumber())) {
                    joinRelationList.add(joinRelation);
                }
            }
            copyContext.setJoinRelationList(joinRelationList);
        }

        // Entity types are looked up through a new MainEntityTypeUtil instance on each call.
        MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();
        // 添加实体ID查询字段
        List<HRComplexObjFieldInfo> complexObjFieldInfoList = genAllPkQueryFieldList(copyContext.getEntityNumber(), mainEntityTypeUtil, copyContext.getJoinRelationList());
        copyContext.setComplexObjFieldInfoList(complexObjFieldInfoList);
        checkContext(copyContext);

        return copyContext;
    }

    // 收集qfilter（含第一层嵌套）中用到的关联实体别名
    public static Set<String> getQFilterContainAllEntityAlias(HRComplexObjContext context, List<QFilter> qFilters) {
        if (CollectionUtils.isEmpty(qFilters)) {
            return null;
        }
        Set<String> relEntityAlias = context.getJoinRelationList().stream()
                .map(HRComplexObjJoinRelation::getRelEntityAlias).collect(Collectors.toSet());
        Set<String> containRelEntityAlias = new HashSet<>(16);
        for (QFilter qFilter : qFilters) {
            findRelEntityAlias(relEntityAlias, containRelEntityAlias, qFilter);
            List<QFilter.QFilterNest> nestList = qFilter.getNests(false);
            for (QFilter.QFilterNest nest : nestList) {
                findRelEntityAlias(relEntityAlias, containRelEntityAlias, nest.getFilter());
            }
        }
        return containRelEntityAlias;
    }

    /**
     * Records the first segment of the property only when it is a known relation alias.
     */
    private static void findRelEntityAlias(Set<String> relEntityAlias, Set<String> containRelEntityAlias, QFilter qFilter) {
        String property = qFilter.getProperty();
        String[] split = property.split("\\.");
        if (relEntityAlias.contains(split[0])) {
            containRelEntityAlias.add(split[0]);
        }
    }

    /**
     * 因为锁死了只会用join查询，所以一个实体的设置必定就是landKey，就是一个等号+主实体字段=子实体字段。这点是原语义决定好了的，这里需要校验
     * 后续需要单实体或则多实体来的，需要把这个语义处理好，并做好这里的校验逻辑
     *
     * @param context
     */
    public static void checkContext(HRComplexObjContext context) {
        // An empty relation list passes. Each relation is checked separately, and the first
        // failing one is logged and stops the check with a KDBizException.
        List<HRComplexObjJoinRelation> joinRelationList = context.getJoinRelationList();
        for (HRComplexObjJoinRelation joinRelation : joinRelationList) {
            List<HRComplexObjConditionRow> conditionRows = joinRelation.getCondition();
            if (CollectionUtils.isEmpty(conditionRows)) {
                LOGGER.warn("joinRelation error:{}", joinRelation);
                throw new KDBizException("entityAlias:" + joinRelation.getRelEntityAlias() + " condition is Null");
            }
            boolean existsEq = false;
            for (HRComplexObjConditionRow conditionRow : conditionRows) {
                if (conditionRow.isRightFieldItem()) {
                    existsEq = true;
                    break;
                }
            }
            if (!existsEq) {
                LOGGER.warn("joinRelation error:{}", joinRelation);
                throw new KDBizException("entityAlias:" + joinRelation.getRelEntityAlias() + " condition error");
            }
        }
    }

    /**
     * 将Context的联接关系拆分成多个ObjContext
     *
     * @param context
     * @return
     */
    public static List<HRComplexObjContext> splitContextQueryPK(HRComplexObjContext context, int splitSize) {
        List<HRComplexObjJoinRelation> joinRelationList = context.getJoinRelationList();

        MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();

        // 数量小，直接生成一个
        if (joinRelationList.size() <= splitSize) {
            HRComplexObjContext splitContext = new HRComplexObjContext();
            splitContext.setEntityTable(context.getEntityTable());
            splitContext.setEntityNumber(context.getEntityNumber());

            // 添加实体ID查询字段
            List<HRComplexObjFieldInfo> complexObjFieldInfoList = genAllPkQueryFieldList(context.getEntityNumber(), mainEntityTypeUtil, joinRelationList);
            splitContext.setJoinRelationList(joinRelationList);
            splitContext.setComplexObjFieldInfoList(complexObjFieldInfoList);
            checkContext(splitContext);
            return Collections.singletonList(splitContext);
        }
        // Example: long numbers "a!b!c", "a!b!d" and "a" give {"a!b": 2, "a": 1}.
        Map<String, Integer> lgNumberPrexCountMap = countFirstLayer(joinRelationList);
        LOGGER.info("splitContextQueryPK:countdata:{}", lgNumberPrexCountMap);
        // [[以组织为关联实体、以邮箱为关联实体],[以员工-经历为关联实体]]
        List<List<Map.Entry<String, Integer>>> groupedEntityCount = groupByMapValue(lgNumberPrexCountMap, splitSize);
        LOGGER.info("splitContextQueryPK:groupedEntityCount:{}", groupedEntityCount);
        List<HRComplexObjContext> contextList = new ArrayList<>(16);
        for (List<Map.Entry<String, Integer>> groupPrexList : groupedEntityCount) {
            HRComplexObjContext splitContext = new HRComplexObjContext();
            splitContext.setEntityTable(context.getEntityTable());
            splitContext.setEntityNumber(context.getEntityNumber());

            List<String> curLongNumberPrex = groupPrexList.stream().map(Map.Entry::getKey).collect(Collectors.toList());
            List<HRComplexObjJoinRelation> splitRelationList = new ArrayList<>(16);
            for (HRComplexObjJoinRelation joinRelation : joinRelationList) {
                String longNumber = joinRelation.getRelEntityLongNumber();
                // The same prefix rule as countFirstLayer, so each relation falls into exactly one
                // group.
                String prex = getLongNumberPrex(longNumber);
                if (curLongNumberPrex.contains(prex)) {
                    splitRelationList.add(joinRelation);
                }
            }
            splitContext.setJoinRelationList(splitRelationList);

            // 添加实体ID查询字段
            List<HRComplexObjFieldInfo> complexObjFieldInfoList = genAllPkQueryFieldList(context.getEntityNumber(), mainEntityTypeUtil, splitRelationList);
            splitContext.setComplexObjFieldInfoList(complexObjFieldInfoList);
            checkContext(splitContext);
            contextList.add(splitContext);
        }
        return contextList;
    }

    /**
     * Builds the primary-key field list: the main "id", plus one field per relation named
     * "<relEntityNumber>.id" with "<alias>.id" as its third argument. A field is typed STRING when
     * the entity's primary key property type is String, and LONG otherwise. Example: alias "org"
     * on entity X gives "X.id" and "org.id".
     */
    public static List<HRComplexObjFieldInfo> genAllPkQueryFieldList(String mainEntityNumber, MainEntityTypeUtil mainEntityTypeUtil,
                                                                     List<HRComplexObjJoinRelation> splitRelationList) {
        List<HRComplexObjFieldInfo> complexObjFieldInfoList = new ArrayList<>(10);
        MainEntityType dataEntityType = mainEntityTypeUtil.getMainEntityType(mainEntityNumber);
        DataTypeEnum dataType = (dataEntityType.getPrimaryKey().getPropertyType() == String.class) ? DataTypeEnum.STRING : DataTypeEnum.LONG;
        HRComplexObjFieldInfo idField = new HRComplexObjFieldInfo("id", "1", "id", dataType, null);
        complexObjFieldInfoList.add(idField);
        for (HRComplexObjJoinRelation joinRelation : splitRelationList) {
            MainEntityType relEntityType = mainEntityTypeUtil.getMainEntityType(joinRelation.getRelEntityNumber());
            DataTypeEnum relEntitypkDataType = (relEntityType.getPrimaryKey().getPropertyType() == String.class) ? DataTypeEnum.STRING : DataTypeEnum.LONG;
            HRComplexObjFieldInfo relEntityIdField = new HRComplexObjFieldInfo(joinRelation.getRelEntityNumber() + '.' + "id", "1", joinRelation.getRelEntityAlias() + '.' + "id", relEntitypkDataType, null);
            complexObjFieldInfoList.add(relEntityIdField);
        }
        return complexObjFieldInfoList;
    }

    /**
     * 判断qfilter中包不包含主实体字段
     */
    public static boolean containMainFilter(Set<String> relEntityAlias, List<QFilter> qFilterList) {
        for (QFilter qFilter : qFilterList) {
            if (containMainFilter(relEntityAlias, qFilter)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the node itself first, then recurses through all nests, unlike the single-level scan
     * in getQFilterContainAllEntityAlias.
     */
    private static boolean containMainFilter(Set<String> relEntityAlias, QFilter qFilter) {
        // 只包含当前实体的是主实体qfilter,要提升到主实体
        String property = qFilter.getProperty();
        String[] split = property.split("\\.");
        if (relEntityAlias.contains(split[0]) == false) {
            return true;
        }
        List<QFilter.QFilterNest> nestList = qFilter.getNests(false);
        for (QFilter.QFilterNest nest : nestList) {
            if (containMainFilter(relEntityAlias, nest.getFilter())) {
                return true;
            }
        }
        return false;
    }

    // 在客户端，一个qfilter比较简单
    // C端暂时只支持OR []  [] AND这样的格式,其他的拼装情况暂时认为有问题
    public static List<QFilter> getOnlyMainQFilter(Set<String> relEntityAlias, List<QFilter> qFilterList) {
        // 1.无过滤条件或无关联实体时原样返回
        if (CollectionUtils.isEmpty(qFilterList) || CollectionUtils.isEmpty(relEntityAlias)) {
            // In this case the input list itself is returned, not a copy.
            return qFilterList;
        }
        // 2.只保留可以展开的过滤条件（嵌套中不含OR）
        List<QFilter> qFilterCopyList = new ArrayList<>(10);
        // A filter with an OR nest anywhere in its tree is dropped completely; none of its parts
        // are used.
        for (QFilter filter : qFilterList) {
            boolean canSpread = canSpread(filter);
            if (canSpread) {
                qFilterCopyList.add(filter);
            }
        }
        // 3.从中收集只属于主实体的过滤条件
        List<QFilter> mainQFilterList = new ArrayList<>(10);
        for (QFilter qFilter : qFilterCopyList) {
            // Example: "a=1 AND org.b=2 AND c=3", with "org" a relation alias, yields [a=1, c=3].
            reserveMainFilter(relEntityAlias, mainQFilterList, qFilter);
        }
        return mainQFilterList;
    }

    // 筛选只属于主实体的
    private static void reserveMainFilter(Set<String> relEntityAlias, List<QFilter> mainQFilterList, QFilter qFilter) {
        if (isMainQFilter(relEntityAlias, qFilter)) {
            // The copy has only property, operator and value, without nests, so an AND tree is
            // flattened into separate list entries.
            mainQFilterList.add(new QFilter(qFilter.getProperty(), qFilter.getCP(), qFilter.getValue()));
        }
        List<QFilter.QFilterNest> nests = qFilter.getNests(false);
        for (QFilter.QFilterNest nest : nests) {
            // 递归之
            reserveMainFilter(relEntityAlias, mainQFilterList, nest.getFilter());
        }
    }

    private static boolean canSpread(QFilter filter) {
        // True only when no nest, checked recursively, is joined with "OR". The comparison is
        // exact, so a differently cased op does not count as OR.
        List<QFilter.QFilterNest> nests = filter.getNests(true);
        if (CollectionUtils.isEmpty(nests)) {
            return true;
        }
        for (QFilter.QFilterNest qFilterNest : nests) {
            if (!"OR".equals(qFilterNest.getOp()) && canSpread(qFilterNest.getFilter())) {
                continue;
            }
            return false;
        }
        return true;
    }

    private static boolean isMainQFilter(Set<String> relEntityAlias, QFilter qFilter) {
        // 只包含当前实体的是主实体qfilter,要提升到主实体
        String property = qFilter.getProperty();
        // A property without a dot is its own first segment, so "name" is main unless "name" is
        // itself an alias.
        String[] split = property.split("\\.");
        return !relEntityAlias.contains(split[0]);
    }

    // 按长编码的第一层前缀统计关联数量，保证同一前缀的关联分在一组
    private static Map<String, Integer> countFirstLayer(List<HRComplexObjJoinRelation> joinRelationList) {
        // key:实体的第一层前缀
        Map<String, Integer> lgNumberPrexCountMap = new HashMap<>(joinRelationList.size());
        // Counts relations per long-number prefix so that relations sharing a prefix are never
        // split apart.
        for (HRComplexObjJoinRelation joinRelation : joinRelationList) {
            String longNumber = joinRelation.getRelEntityLongNumber();
            String prex = getLongNumberPrex(longNumber);
            Integer count = lgNumberPrexCountMap.get(prex);
            if (count == null) {
                count = 0;
            }
            count++;
            lgNumberPrexCountMap.put(prex, count);
        }
        return lgNumberPrexCountMap;
    }

    private static String getLongNumberPrex(String longNumber) {
        // layer is the number of "!" characters. Up to one "!", the whole long number is the
        // prefix; with more, only the first two segments are kept. "a!b!c" gives "a!b", "a!b"
        // gives "a!b", and "a" gives "a".
        int layer = longNumber.length() - longNumber.replace("!", "").length();
        String prex = longNumber;
        if (layer > 1) {
            String[] split = longNumber.split("!");
            prex = split[0] + "!" + split[1];
        }
        return prex;
    }

    /**
     * 按前缀的关联数量分组，每组数量之和尽量不超过splitSize，超过的单独成组
     *
     * @param lgNumberPrexCountMap
     * @param splitSize
     * @return
     */
    public static List<List<Map.Entry<String, Integer>>> groupByMapValue(Map<String, Integer> lgNumberPrexCountMap, int splitSize) {
        // First-fit packing in the map's iteration order, so the grouping follows that order.
        // Example with splitSize 5 and {p:3, q:4, r:2, s:7} in that order: [p], then q opens [q],
        // r joins [p,r] since 3+2=5, and s forms its own group.
        List<List<Map.Entry<String, Integer>>> groups = new ArrayList<>();
        Iterator<Map.Entry<String, Integer>> iterator = lgNumberPrexCountMap.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, Integer> entry = iterator.next();
            if (entry.getValue() > splitSize) {
                // This singleton list is immutable. It never receives more entries, because its
                // sum already exceeds splitSize, so the fit test below always fails for it.
                groups.add(Collections.singletonList(entry));
                // Each entry is removed from the input map after it is placed, so the caller's map
                // ends empty.
                iterator.remove();
                continue;
            }

            boolean added = false;
            for (List<Map.Entry<String, Integer>> group : groups) {
                if (group.stream().mapToInt(Map.Entry::getValue).sum() + entry.getValue() <= splitSize) {
                    group.add(entry);
                    iterator.remove();
                    added = true;
                    break;
                }
            }

            if (!added) {
                List<Map.Entry<String, Integer>> newGroup = new ArrayList<>();
                newGroup.add(entry);
                groups.add(newGroup);
                iterator.remove();
            }
        }

        return groups;
    }
}
