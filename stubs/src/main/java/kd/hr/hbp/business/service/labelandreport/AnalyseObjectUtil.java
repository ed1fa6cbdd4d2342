// Stand-in for the HR base layer's analysis-object helper (kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil):
// reads what kind of field a query-field path names (control type, base data, enum) from the entity metadata.
//
// complexType values are the schema field types: "basedata", "org" and "mulbasedata" are base data, "mulcombo"
// is a multi-select combo, "amount" a money field; controlType values are FieldControlType values.
package kd.hr.hbp.business.service.labelandreport;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.metadata.entity.EntityMetadata;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.QueryEntityUtil;

public class AnalyseObjectUtil {

    private AnalyseObjectUtil() {
    }

    /**
     * The control type (FieldControlType value) of the field at fieldPath of the entity: multi-language text,
     * combo (multi-select combo when complexType is "mulcombo"), amount when complexType is "amount", text
     * otherwise. The path may start with the entity number or a join alias. The form metadata maps are not needed:
     * the property types carry the answer.
     */
    public static String getFieldControlType(MainEntityType mainEntityType, Map<String, EntityMetadata> entityMetadataMap,
                                             Map<String, String> metadataNumberToIdMap, String fieldPath, String complexType,
                                             MainEntityTypeUtil mainEntityTypeUtil) {
        IDataEntityProperty property = QueryEntityUtil.findProperty(mainEntityType, relativePath(mainEntityType, fieldPath));
        if (property instanceof MuliLangTextProp) {
            return FieldControlType.MUL_LANG_TEXT.getValue();
        }
        if (property instanceof ComboProp) {
            return "mulcombo".equalsIgnoreCase(complexType) ? FieldControlType.MUL_COMBO.getValue() : FieldControlType.COMBO.getValue();
        }
        if ("amount".equalsIgnoreCase(complexType)) {
            return FieldControlType.AMOUNT.getValue();
        }
        return FieldControlType.TEXT.getValue();
    }

    /** True for the base data complex types: basedata, org, mulbasedata (case ignored). */
    public static boolean isBaseDataType(String complexType) {
        return "basedata".equalsIgnoreCase(complexType) || "org".equalsIgnoreCase(complexType)
                || "mulbasedata".equalsIgnoreCase(complexType);
    }

    /** True for the enum control types: combo and multi-select combo. */
    public static boolean isEnumType(String controlType) {
        return HRStringUtils.equals(controlType, FieldControlType.COMBO.getValue())
                || HRStringUtils.equals(controlType, FieldControlType.MUL_COMBO.getValue());
    }

    /**
     * The property at the end of a query-field alias of the entity ("name", "org.name", "entryentity.name", or the
     * same behind a join alias), or null.
     */
    public static IDataEntityProperty parseFieldAliasGetProperty(String entityNumber, String fieldAlias,
                                                                 MainEntityTypeUtil mainEntityTypeUtil) {
        MainEntityType entityType = mainEntityTypeUtil.getMainEntityType(entityNumber);
        return QueryEntityUtil.findProperty(entityType, relativePath(entityType, fieldAlias));
    }

    /**
     * The number of the base data entity the alias reads from: the entity of the last base data reference on the
     * path ("org.name" gives org's entity, "org" itself too); null when the path has no base data reference.
     */
    public static String parseFieldAliasGetBaseDataNum(String entityNumber, String fieldAlias, MainEntityTypeUtil mainEntityTypeUtil) {
        return parseFieldAliasGetBaseDataNumAndPkType(entityNumber, fieldAlias, mainEntityTypeUtil).get("baseDataNum");
    }

    /**
     * "baseDataNum": as parseFieldAliasGetBaseDataNum; "pkType": the DataTypeEnum key of that entity's primary key
     * ("string" or "long"). Both null when the path has no base data reference.
     */
    public static Map<String, String> parseFieldAliasGetBaseDataNumAndPkType(String entityNumber, String fieldAlias,
                                                                           MainEntityTypeUtil mainEntityTypeUtil) {
        Map<String, String> result = new HashMap<>(4);
        result.put("baseDataNum", null);
        result.put("pkType", null);
        MainEntityType entityType = mainEntityTypeUtil.getMainEntityType(entityNumber);
        String path = relativePath(entityType, fieldAlias);
        if (entityType == null || HRStringUtils.isEmpty(path)) {
            return result;
        }
        String[] segments = path.split("\\.");
        StringBuilder prefix = new StringBuilder();
        String baseDataNum = null;
        for (String segment : segments) {
            if (prefix.length() > 0) {
                prefix.append('.');
            }
            prefix.append(segment);
            IDataEntityProperty property = QueryEntityUtil.findProperty(entityType, prefix.toString());
            if (property instanceof BasedataProp) {
                baseDataNum = ((BasedataProp) property).getBaseEntityId();
            } else if (property instanceof MulBasedataProp) {
                baseDataNum = ((MulBasedataProp) property).getBaseEntityId();
            }
        }
        if (baseDataNum != null) {
            MainEntityType baseDataType = mainEntityTypeUtil.getMainEntityType(baseDataNum);
            result.put("baseDataNum", baseDataNum);
            result.put("pkType", baseDataType.getPrimaryKey().getPropertyType() == String.class
                    ? DataTypeEnum.STRING.getDataTypeKey() : DataTypeEnum.LONG.getDataTypeKey());
        }
        return result;
    }

    /** A copy of the multi-language value (all languages); null stays null. */
    public static LocaleString getLocaleString(OrmLocaleValue ormLocaleValue) {
        if (ormLocaleValue == null) {
            return null;
        }
        LocaleString localeString = new LocaleString();
        localeString.putAll(ormLocaleValue);
        return localeString;
    }

    /**
     * The path relative to the entity: without a leading "<entity number>." and without a leading join alias (a
     * first segment that is no property of the entity, e.g. "deptδ1" in "deptδ1.name").
     */
    private static String relativePath(MainEntityType entityType, String fieldAlias) {
        if (entityType == null || HRStringUtils.isEmpty(fieldAlias)) {
            return fieldAlias;
        }
        String path = fieldAlias;
        if (path.startsWith(entityType.getName() + ".")) {
            return path.substring(entityType.getName().length() + 1);
        }
        int dot = path.indexOf('.');
        if (dot > 0 && entityType.getProperty(path.substring(0, dot)) == null) {
            path = path.substring(dot + 1);
        }
        return path;
    }
}
