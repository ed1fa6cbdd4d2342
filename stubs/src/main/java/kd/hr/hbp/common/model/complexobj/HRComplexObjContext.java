// Stand-in for the HR base layer's complex-object context (kd.hr.hbp.common.model.complexobj.HRComplexObjContext):
// a main entity, its related entities with join conditions, the selected fields and the data filters.
package kd.hr.hbp.common.model.complexobj;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class HRComplexObjContext {

    /** number of the main entity */
    private String entityNumber;

    /** entity number to its table name (filled by ComplexObjTransferUtil) */
    private Map<String, String> entityTable;

    private List<HRComplexObjFieldInfo> complexObjFieldInfoList;

    private List<HRComplexObjJoinRelation> joinRelationList;

    /** data filters; a fresh context starts with an empty mutable list that callers add to */
    private List<QFilter> qfilterList = new ArrayList<>();

    private boolean algoXDetailOptimize;

    private boolean routeByPrivacy;

    private boolean transferField;

    public HRComplexObjContext() {
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Map<String, String> getEntityTable() {
        return entityTable;
    }

    public void setEntityTable(Map<String, String> entityTable) {
        this.entityTable = entityTable;
    }

    public List<HRComplexObjFieldInfo> getComplexObjFieldInfoList() {
        return complexObjFieldInfoList;
    }

    public void setComplexObjFieldInfoList(List<HRComplexObjFieldInfo> complexObjFieldInfoList) {
        this.complexObjFieldInfoList = complexObjFieldInfoList;
    }

    public List<HRComplexObjJoinRelation> getJoinRelationList() {
        return joinRelationList;
    }

    public void setJoinRelationList(List<HRComplexObjJoinRelation> joinRelationList) {
        this.joinRelationList = joinRelationList;
    }

    public List<QFilter> getQfilterList() {
        return qfilterList;
    }

    public void setQfilterList(List<QFilter> qfilterList) {
        this.qfilterList = qfilterList;
    }

    public void setAlgoXDetailOptimize(boolean algoXDetailOptimize) {
        this.algoXDetailOptimize = algoXDetailOptimize;
    }

    public void setRouteByPrivacy(boolean routeByPrivacy) {
        this.routeByPrivacy = routeByPrivacy;
    }

    public void setTransferField(boolean transferField) {
        this.transferField = transferField;
    }

    @Override
    public String toString() {
        return "HRComplexObjContext{entityNumber=" + entityNumber + ", entityTable=" + entityTable
                + ", complexObjFieldInfoList=" + complexObjFieldInfoList + ", joinRelationList=" + joinRelationList
                + ", qfilterList=" + qfilterList + '}';
    }
}
