// Stand-in for the HR base layer's search-server error codes (kd.hr.hbp.common.model.query.BosEsErrorCode).
package kd.hr.hbp.common.model.query;

import kd.bos.exception.ErrorCode;

public class BosEsErrorCode {

    public static final ErrorCode esException = new ErrorCode("bos.es.esException", "Elasticsearch 操作失败");

    private BosEsErrorCode() {
    }
}
