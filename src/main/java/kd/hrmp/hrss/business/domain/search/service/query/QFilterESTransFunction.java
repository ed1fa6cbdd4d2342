/*
 * Adapts one query filter to the search index's field names and value conventions before it is
 * turned into an index query. apply returns label fields, constant conditions and "1" properties
 * as they are. Other filters pass through QFilterUtil's permission conversion, and the field's
 * property is resolved from the sub entity named in the filter or from the main entity.
 * processSpecialFilter then rewrites operator, property name and value in place by property type,
 * and the same filter object is returned.
 */
package kd.hrmp.hrss.business.domain.search.service.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ILocaleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.complexobj.util.QFilterUtil;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.util.QueryEntityUtil;
import kd.hrmp.hrss.business.domain.search.service.common.LabelFieldUtil;

public class QFilterESTransFunction implements Function<QFilter, QFilter> {
    private static Log LOGGER = LogFactory.getLog(QFilterESTransFunction.class);
    private final HRComplexObjContext context;

    private final MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();

    public QFilterESTransFunction(HRComplexObjContext context) {
        this.context = context;
    }

    @Override
    public QFilter apply(QFilter filter) {
        boolean isLabelField = LabelFieldUtil.isLabelField(filter.getProperty());
        if(isLabelField){
            return filter;
        }

        // This runs before the checks below, so even filters returned early carry "like" instead
        // of "ftlike".
        if ("ftlike".equals(filter.getCP())) {
            filter.__setCP("like");
        }

        // A constant condition such as "1 != 1" has no field to map and is returned as is.
        if (filter.toString().equalsIgnoreCase("1 != 1")) {
            return filter;
        }

        if(filter.getProperty().equals("1")){
            return filter;
        }
        QFilterUtil.convertPermQFilterEx(filter, context, mainEntityTypeUtil);

        // A property that names no sub entity is looked up on the context's main entity.
        String entityName = QFilterUtil.getSubEntityName(filter.getProperty(), context);
        if (entityName == null) {
            entityName = context.getEntityNumber();
        }

        MainEntityType mainEntityType = mainEntityTypeUtil.getMainEntityType(entityName);
        IDataEntityProperty fieldProperty = QueryEntityUtil.getFieldProperty(mainEntityType, filter.getProperty());

        // A failure while rewriting fails the search rather than using a partly converted filter.
        try {
            processSpecialFilter(filter, fieldProperty);
        } catch (Exception er) {
            LOGGER.error(er);
            throw new KDBizException("filter trans error:" + filter.getProperty());
        }
        return filter;
    }

    private void processSpecialFilter(QFilter filter, IDataEntityProperty property) throws NoSuchFieldException, SecurityException, IllegalArgumentException, IllegalAccessException {
        // A "not exists" filter whose value is "1 = 1" becomes "= 0L" and returns at once,
        // skipping all type-based rewriting.
        if (filter.getCP().equalsIgnoreCase("not exists") && filter.getValue().toString().equalsIgnoreCase("1 = 1")) {
            filter.__setCP("=");
            filter.__setValue(0L);
            return;
        }
        // Localised properties point to the subfield for the current request's language. For
        // example, "name" becomes "name_l." followed by the language enum name.
        if (property instanceof ILocaleProperty) {
            String langStr = RequestContext.get().getLang().name();
            filter.__setProperty(filter.getProperty() + "_l." + langStr);
        } else if (property instanceof BooleanProp) {
            // Boolean values arrive as strings; "1" maps to true and anything else to false, for a
            // single value or for each element of a list.
            if (filter.getValue() instanceof Collection) {
                List<String> values = (List<String>) filter.getValue();
                List<Boolean> bolVals = new ArrayList<Boolean>(values.size());
                for (String val : values) {
                    bolVals.add(val.equals("1"));
                }
                filter.__setValue(bolVals);
            } else {
                filter.__setValue("1".equals(String.valueOf(filter.getValue())));
            }
        }
        // Combo, date-time and time fields are searched through a companion "_store_value4es"
        // field.
        if (property instanceof ComboProp || property instanceof DateTimeProp || property instanceof TimeProp) {
            filter.__setProperty(filter.getProperty() + "_store_value4es");
        }
        // The last segment of the possibly renamed property picks the empty-value rule. For a
        // property such as "org.id" with an empty value on a base data reference, the value
        // becomes QFilterUtil's empty marker for a long or varchar reference key. Every other
        // empty id becomes "is null".
        String[] nameKeys = filter.getProperty().split("\\.");
        if (nameKeys[nameKeys.length - 1].equalsIgnoreCase("id")) {
            if (null != filter.getValue() && filter.getValue() instanceof QEmptyValue) {
                if (property instanceof BasedataProp) {
                    IDataEntityProperty refIdProp = ((BasedataProp) property).getRefIdProp();
                    if (refIdProp instanceof LongProp) {
                        resetFilter(filter, QFilterUtil.hrEmptyDecimal);
                    } else if (refIdProp instanceof VarcharProp) {
                        resetFilter(filter, QFilterUtil.hrEmptyText);
                    } else {
                        filter.__setCP("is null");
                    }
                } else {
                    filter.__setCP("is null");
                }
            }
        } else if (filter.getCP().equals("=") && filter.getValue() instanceof QEmptyValue) {
            // 字段值为空
            if (property instanceof DecimalProp) {
                // Outside id fields, only "=" with an empty value is rewritten: decimals and texts
                // compare against QFilterUtil's empty constants, and other types become "is null".
                resetFilter(filter, QFilterUtil.hrEmptyDecimal);
            } else if (property instanceof TextProp) {
                resetFilter(filter, QFilterUtil.hrEmptyFieldText);
            } else {
                filter.__setCP("is null");
            }
        }
        // These checks run last. An "in" with a null value becomes "is null", and so does any
        // empty collection value, including the empty list a boolean filter can produce.
        if (filter.getCP().equalsIgnoreCase("in") && filter.getValue() == null) {
            filter.__setCP("is null");
        }
        if (filter.getValue() != null && filter.getValue() instanceof Collection) { //增加value=[]这种情况转换
            Collection valueCollection = (Collection) filter.getValue();
            if (valueCollection.isEmpty()) {
                filter.__setCP("is null");
            }
        }

    }

    /**
     * Delegates to the static resetFilter of the shared query util class with the same name,
     * passing one of QFilterUtil's empty-value constants. Its reflection exceptions surface in
     * apply as a KDBizException.
     */
    private void resetFilter(QFilter filter, String cp) throws NoSuchFieldException, IllegalAccessException {
        kd.hr.hbp.business.service.query.util.QFilterESTransFunction.resetFilter(filter, cp);
    }
}
