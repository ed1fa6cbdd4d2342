// Stand-in for the HR base layer's value converter (kd.hr.hbp.business.service.complexobj.util.DataTypeConvertUtil):
// turns a value (often text from a stored condition or an AI answer) into the Java type of a field's data type.
package kd.hr.hbp.business.service.complexobj.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Date;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class DataTypeConvertUtil {

    private DataTypeConvertUtil() {
    }

    /**
     * Converts the value to STRING: String, INTEGER: Integer, LONG: Long, BIGDECIMAL: BigDecimal, BOOLEAN: Boolean
     * ("1"/"true" are true, "0"/"false" false), DATETIME: Date (texts as in HRDateTimeUtils.parseDate, numbers as
     * epoch milliseconds). A referenced object counts as its primary key. Null stays null; a value that cannot be
     * converted throws KDBizException.
     */
    public static Object toConvert(DataTypeEnum dataType, Object value) {
        if (value instanceof DataEntityBase) {
            value = ((DataEntityBase) value).getPkValue();
        }
        if (value == null || dataType == null) {
            return value;
        }
        String text = value.toString().trim();
        try {
            switch (dataType) {
                case STRING:
                    return value instanceof String ? value : value.toString();
                case INTEGER:
                    return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : Integer.valueOf(new BigDecimal(text).intValueExact());
                case LONG:
                    return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(new BigDecimal(text).longValueExact());
                case BIGDECIMAL:
                    return value instanceof BigDecimal ? value : new BigDecimal(text);
                case BOOLEAN:
                    return toBoolean(value, text);
                case DATETIME:
                    return toDate(value, text);
                default:
                    return value;
            }
        } catch (NumberFormatException | ArithmeticException | ParseException e) {
            throw new KDBizException("value '" + value + "' can not be converted to " + dataType.getDataTypeKey());
        }
    }

    private static Boolean toBoolean(Object value, String text) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        if ("1".equals(text) || "true".equalsIgnoreCase(text)) {
            return Boolean.TRUE;
        }
        if ("0".equals(text) || "false".equalsIgnoreCase(text)) {
            return Boolean.FALSE;
        }
        throw new NumberFormatException(text);
    }

    private static Date toDate(Object value, String text) throws ParseException {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        return HRDateTimeUtils.parseDate(text);
    }
}
