/*
 * Fills multilingual field values into query result rows, reading them from each field's
 * multilingual table. reloadMuliLangField runs four steps in a fixed order over shared
 * ComplexTableInfo objects. First it groups the multilingual fields by table and key, then
 * collects the key values found in the rows. Next it queries each table once for those keys
 * together with its locale column. Last it writes one LocaleString per key and field back into
 * each row. Each step reads what the previous one set on the ComplexTableInfo (pk alias, pk list,
 * fetched values), so the steps cannot be reordered.
 */
package kd.hrmp.hrss.business.domain.search.service.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.PKTempTable;
import kd.bos.db.pktemptable.PKTempTables;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.complexobj.model.ComplexTableInfo;
import kd.hr.hbp.business.service.complexobj.model.EntityFieldInfo;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 多语言字段加载
 *
 */
public class MuliLangFieldLoader {
    private static final Log LOGGER = LogFactory.getLog(MuliLangFieldLoader.class);

    // 取所有主子表的实体名称、主键值
    public MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();

    /**
     * Rows in listDB are changed in place: each multilingual field alias gets a LocaleString, or
     * null when the row's key had no rows in the table. When there are no multilingual fields, the
     * group list is empty and the rows stay untouched.
     */
    public void reloadMuliLangField(List<Map<String, Object>> listDB, HRComplexObjContext complexObjCont, List<EntityFieldInfo> fieldInfoList) {
        // 拆分多语种字段（根据字段信息拆分出需要查询的字段集合）
        List<ComplexTableInfo> queryTableInfoList = parseQuerySpecialField(complexObjCont.getEntityNumber(), fieldInfoList);
        // 查询条件
        setSpecialTbPkField(listDB, queryTableInfoList);

        // 查询数据
        querySpecialFiledData(queryTableInfoList);

        fillDyoCollSpecialFielData(listDB, queryTableInfoList);
    }

    /**
     * 填充特殊字段信息（影响）
     *
     * @param listDB
     * @param complexTableInfoList
     */
    private void fillDyoCollSpecialFielData(List<Map<String, Object>> listDB,
                                                   List<ComplexTableInfo> complexTableInfoList) {
        // For each table group, dbDecFieldVal maps a db column name to a key-to-LocaleString map,
        // as built by getSpecialFileData.
        for (ComplexTableInfo complexTableInfo : complexTableInfoList) {
            String pkField = complexTableInfo.getPkAlias();
            Map<String, Map<Object, Object>> dbDecFieldVal = complexTableInfo.getDbDecFieldVal();
            // 每个字段
            dbDecFieldVal.forEach((fieldAlias, idData) -> {
                // The value is stored under the field's alias taken from dbDecFieldAliasMap, not
                // under the db column name it was selected by.
                String realField = complexTableInfo.getDbDecFieldAliasMap().get(fieldAlias);
                // 响应逻辑中加入
                for (Map<String, Object> dataMap : listDB) {
                    Object pkObj = dataMap.get(pkField);
                    // Rows without a key value are left as they are; their null key was also
                    // removed before the query.
                    if (pkObj == null) {
                        continue;
                    }
                    // 多语言字段
                    Object fieldVal = idData.get(pkObj);
                    if (fieldVal == null) {
                        fieldVal = idData.get(pkObj);
                    }

                    // A key missing from idData yields null, and that null is still put into the
                    // row.
                    setValue(dataMap, realField, fieldVal);
                }
            });
        }
    }

    public String specialCondition() {
        return null;
    }

    public void setValue(Map<String, Object> dataMap, String fieldName, Object fieldVal) {
        dataMap.put(fieldName, fieldVal);
    }

    /**
     * Only fields flagged as multilingual reach parseQuerySpecialField, which applies this filter
     * first.
     */
    private Predicate<? super EntityFieldInfo> fieldFilter() {
        return EntityFieldInfo::isMultiLangField;
    }

    /**
     * Being protected, this can be overridden by a subclass to return another table; here it is
     * the field's multilingual table.
     */
    protected String getFieldTable(EntityFieldInfo fieldInfo) {
        // 多语言表
        return fieldInfo.getMultiLanguageTb();
    }

    /**
     * 拆分多语种字段
     *
     * @param fieldInfos
     */
    private List<ComplexTableInfo> parseQuerySpecialField(String mainEntityNumber, List<EntityFieldInfo> fieldInfos) {
        // 过滤多语言字段
        List<EntityFieldInfo> fieldInfoList = fieldInfos.stream().filter(fieldFilter()).collect(Collectors.toList());

        // 将需要取的字段按表分类
        Map<String, ComplexTableInfo> tableFieldMap = new HashMap<>(fieldInfoList.size());
        // Fields that share a table and an entity key are merged into one ComplexTableInfo, so each
        // table is queried once per key.
        for (EntityFieldInfo fieldInfo : fieldInfoList) {
            String tableName = getFieldTable(fieldInfo);
            // Example: table "t_a_l", entity alias "entry" and pk field "id" give the key
            // "t_a_l#entry.id", and every field with that key joins the same group.
            String tableKey = tableName + "#" + fieldInfo.getFieldEntityAlias() + "." + fieldInfo.getPkField();
            ComplexTableInfo complexTableInfo = tableFieldMap.get(tableKey);
            if (Objects.isNull(complexTableInfo)) {
                complexTableInfo = new ComplexTableInfo(fieldInfo.getFieldEntityNumber(), tableName, fieldInfo.getPkField(), fieldInfo.getPkDbField());
                complexTableInfo.setPkType(fieldInfo.getPkType());
                complexTableInfo.setDbDecFieldAliasSet(new HashSet<>(16));
                complexTableInfo.setMulFields(new HashSet<>(16));
                complexTableInfo.setDbDecFieldAliasMap(new HashMap<>(16));
            }
            // 主子表时，主键字段应带上子表字段前缀
            String fieldEntityAlias = fieldInfo.getFieldEntityAlias();
            // Fields of the main entity get an unprefixed pk alias such as "id", while fields of
            // entity alias "entry" get "entry.id". These are the row map keys that
            // setSpecialTbPkField and fillDyoCollSpecialFielData read.
            if (mainEntityNumber.equals(fieldEntityAlias)) {
                fieldEntityAlias = "";
            } else {
                fieldEntityAlias += ".";
            }

            // Every field of one group gives the same pk alias and prefix.
            complexTableInfo.setPkAlias(fieldEntityAlias + fieldInfo.getPkField());
            complexTableInfo.setFieldAliasPrex(fieldEntityAlias);

            // 用数据库字段
            complexTableInfo.getDbDecFieldAliasSet().add(fieldInfo.getDbField());
            complexTableInfo.getDbDecFieldAliasMap().put(fieldInfo.getDbField(), fieldInfo.getAlias());
            // 多语言字段
            if (fieldInfo.isMultiLangField()) {
                complexTableInfo.getMulFields().add(fieldInfo.getDbField());
            }

            // Putting again under the same key keeps an existing group and registers a new one.
            tableFieldMap.put(tableKey, complexTableInfo);
        }

        // Group order follows the HashMap and has no meaning for later steps.
        return new ArrayList<>(tableFieldMap.values());
    }

    /**
     * 获取查询条件的主键
     *
     * @param listDB
     * @param complexTableInfoList
     */
    private void setSpecialTbPkField(List<Map<String, Object>> listDB, List<ComplexTableInfo> complexTableInfoList) {
        for (ComplexTableInfo complexTableInfo : complexTableInfoList) {
            // 主键
            Set<Object> pkList = new HashSet<>(listDB.size());
            for (Map<String, Object> dataMap : listDB) {
                Object pkObj = dataMap.get(complexTableInfo.getPkAlias());
                pkList.add(pkObj);
            }
            complexTableInfo.setPkList(pkList);
        }
    }

    /**
     * 查询多类型字段
     * @param complexTableInfoList
     */
    private void querySpecialFiledData(List<ComplexTableInfo> complexTableInfoList) {
        for (ComplexTableInfo complexTableInfo : complexTableInfoList) {
            // 影响到的字段/pk对应的语言及值<大字段名,<主键,语言与值>>
            Map<String, Map<Object, Object>> dbDecFieldValMap = getSpecialFileData(complexTableInfo);
            complexTableInfo.setDbDecFieldVal(dbDecFieldValMap);
        }
    }

    /**
     * Returns db column name to (key to LocaleString). An empty map comes back when the group has
     * no fields, no table, or no non-null key.
     */
    protected Map<String, Map<Object, Object>> getSpecialFileData(ComplexTableInfo queryTableInfo) {
        // <大字段名,<主键,语言与值>>
        Map<String, Map<Object, Object>> dbDecFieldValMap = new HashMap<>(16);

        if ((queryTableInfo.getDbDecFieldAliasSet().isEmpty()) || HRStringUtils.isEmpty(queryTableInfo.getTable())
                || CollectionUtils.isEmpty(queryTableInfo.getPkList())) {
            return dbDecFieldValMap;
        }

        MainEntityType entityType = mainEntityTypeUtil.getMainEntityType(queryTableInfo.getEntityName());

        // Nulls are removed after the first emptiness check, so a key set holding only null stops
        // at the second check.
        queryTableInfo.getPkList().remove(null);
        if (queryTableInfo.getPkList().isEmpty()) {
            return dbDecFieldValMap;
        }

        String idString = stringJoin(queryTableInfo.getPkList());
        String selectField = String.join(",", queryTableInfo.getDbDecFieldAliasSet());
        // The flocaleid column gives each row's locale; the table holds one row per key per
        // locale.
        selectField = selectField + ",flocaleid";

        StringBuilder selectSql = new StringBuilder();
        selectSql.append(" select ").append(queryTableInfo.getPkDbField()).append(", ").append(selectField);
        selectSql.append(" from ").append(queryTableInfo.getTable());

        PKTempTable tempTable = null;
        try {
            String inSQL = "";
            // With 5000 or more keys, the keys go into a temporary table built for long keys and
            // are matched through a sub-select. Below that count, they are inlined as a literal
            // list built by stringJoin.
            if (queryTableInfo.getPkList().size() >= 5000) {
                // 构造和复用PKTempTable对象
                tempTable = PKTempTables.createPKLong(DBRoute.of(entityType.getDBRouteKey()));
                tempTable.insert(queryTableInfo.getPkList());
                inSQL = " in (SELECT FID FROM " + tempTable.getName() + ") ";
            } else {
                inSQL = " in ( " + idString + " ) ";
            }
            selectSql.append(" where ").append(queryTableInfo.getPkDbField()).append(inSQL);
            // 查询数据
            HRDBUtil.query(DBRoute.of(entityType.getDBRouteKey()), selectSql.toString(), null, resultSet -> {
                // Each result row holds one locale of one key, so values accumulate. Key 10 with
                // rows in locales A and B ends as one LocaleString holding both items, for every
                // selected field.
                while (resultSet.next()) {
                    Object idVal = resultSet.getObject(queryTableInfo.getPkDbField());

                    for (String decField : queryTableInfo.getDbDecFieldAliasSet()) {
                        // <主键,大字段值>
                        Map<Object, Object> idDataMap = dbDecFieldValMap.get(decField);
                        if (idDataMap == null) {
                            idDataMap = new HashMap<>();
                        }
                        Object localObj = idDataMap.get(idVal);
                        LocaleString localeString;
                        if (localObj == null) {
                            localeString = new LocaleString();
                        } else {
                            localeString = (LocaleString) localObj;
                        }
                        localeString.setItem( resultSet.getString("flocaleid"), resultSet.getString(decField));
                        idDataMap.put(idVal, localeString);
                        dbDecFieldValMap.put(decField, idDataMap);
                    }

                }
                return null;
            });
        } catch (Exception e) {
            // A query error is logged and the map is returned holding whatever was filled before
            // the error, so the affected fields end up null in the rows.
            LOGGER.error("queryDecFiledData error:{}", e.getMessage());
        } finally {
            // The temporary table exists only on the large-key path and is closed whether the
            // query succeeds or fails.
            if (tempTable != null) {
                tempTable.close();
            }
        }

        return dbDecFieldValMap;
    }


    /**
     * 字符串连接函数
     * 对于String类型加''区分
     * 对于Long类型不加''
     *
     * @param set
     * @return
     */
    private String stringJoin(Set<Object> set) {
        // The first element decides quoting for the whole list: {1, 2} gives "1,2" and {"a", "b"}
        // gives "'a','b'". Element order follows the set's iteration.
        int index = 0;
        StringBuilder sb = new StringBuilder();
        boolean isString = false;
        for (Object object : set) {
            if (index == 0) {
                if (object instanceof String) {
                    isString = true;
                }
                if (isString) {
                    sb.append("'").append(object).append("'");
                } else {
                    sb.append(object);
                }
            } else {
                if (isString) {
                    sb.append(',').append("'").append(object).append("'");
                } else {
                    sb.append(',').append(object);
                }
            }
            index++;
        }
        return sb.toString();
    }
}
