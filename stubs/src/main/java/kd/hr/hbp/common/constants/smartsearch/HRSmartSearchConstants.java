// Stand-in for the HR base layer's smart-search constants (kd.hr.hbp.common.constants.smartsearch.HRSmartSearchConstants):
// the error codes of the smart search.
package kd.hr.hbp.common.constants.smartsearch;

import kd.bos.exception.ErrorCode;

public class HRSmartSearchConstants {

    /** the scene was changed after the caller loaded it */
    public static final ErrorCode SCENE_CONFIG_MODIFY = new ErrorCode("hrss.smartsearch.sceneConfigModify",
            "搜索场景配置已修改，请刷新后重试。");

    private HRSmartSearchConstants() {
    }
}
