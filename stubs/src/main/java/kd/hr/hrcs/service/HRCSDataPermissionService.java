// Stand-in for the HR data-permission service of the other HR module (hrcs, IHRCSDataPermissionService):
// answers the data rule stored in hrcs_datarule for the user and page, as a real QFilter, or none.
package kd.hr.hrcs.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRCSDataPermissionService {

    public QFilter getDataRule(Long userId, String appId, String pageNumber, String permItemId, Map<String, Object> customParam) {
        return findRule(userId, pageNumber, null);
    }

    public QFilter getDataRuleForBdProp(Long userId, String appId, String pageNumber, String baseDataProp, String permItemId,
                                        Map<String, Object> customParam) {
        return findRule(userId, pageNumber, baseDataProp);
    }

    private QFilter findRule(Long userId, String pageNumber, String baseDataProp) {
        QFilter filter = new QFilter("user", "=", userId).and("page", "=", pageNumber);
        // a rule for no base-data property keeps bdprop empty: the ORM stores an unset text as ""
        QFilter propFilter = baseDataProp == null ? new QFilter("bdprop", "is null", null).or(new QFilter("bdprop", "=", ""))
                : new QFilter("bdprop", "=", baseDataProp);
        DynamicObject rule = new HRBaseServiceHelper("hrcs_datarule").queryOne("rule", new QFilter[]{filter, propFilter});
        return rule == null ? null : QFilter.of(rule.getString("rule"));
    }
}
