// Stand-in for the dynamic-form-control service of the other HR module (hrcs, IHRCSDynamicFormControlService): keeps
// one hrcs_dynaformctrl record per form (entitytype = the form's bos_entityobject), read, saved and removed by form number.
package kd.hr.hrcs.service;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRCSDynamicFormControlService {

    private static final String ENTITY = "hrcs_dynaformctrl";

    /**
     * The stored records of these forms, by form number; forms without a record are absent.
     */
    public Map<String, DynamicObject> batchGetForMap(Collection<String> formNumbers) {
        Map<String, DynamicObject> records = new HashMap<>(formNumbers.size());
        DynamicObject[] found = new HRBaseServiceHelper(ENTITY).loadDynamicObjectArray(
                new QFilter[]{new QFilter("entitytype", "in", formNumbers)});
        for (DynamicObject record : found) {
            records.put(record.getString("entitytype_id"), record);
        }
        return records;
    }

    /**
     * Saves the records (new or loaded ones) with their entry rows.
     */
    public OperationResult batchSave(Collection<DynamicObject> records) {
        new HRBaseServiceHelper(ENTITY).save(records.toArray(new DynamicObject[0]));
        return new OperationResult();
    }

    /**
     * Removes the records of these forms.
     */
    public OperationResult batchRemove(Collection<String> formNumbers) {
        new HRBaseServiceHelper(ENTITY).deleteByFilter(new QFilter[]{new QFilter("entitytype", "in", formNumbers)});
        return new OperationResult();
    }

    /**
     * Removes the record of one form.
     */
    public OperationResult remove(String formNumber) {
        new HRBaseServiceHelper(ENTITY).deleteByFilter(new QFilter[]{new QFilter("entitytype", "=", formNumber)});
        return new OperationResult();
    }
}
