// Stand-in for the HR base layer's query result (kd.hr.hbp.business.service.query.es.storage.EsResultVo): the
// source fields of each hit, in hit order.
package kd.hr.hbp.business.service.query.es.storage;

import java.util.List;
import java.util.Map;

public class EsResultVo {

    private final List<Map<String, Object>> resultData;

    public EsResultVo(List<Map<String, Object>> resultData) {
        this.resultData = resultData;
    }

    public List<Map<String, Object>> getResultData() {
        return resultData;
    }
}
