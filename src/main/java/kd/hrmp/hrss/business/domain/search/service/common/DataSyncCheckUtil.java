/*
 * Static checks that report whether DTS is enabled for the account, whether the
 * elasticsearch.server.hr system property is set, and whether both IK analyzers exist in the
 * search storage.
 */
package kd.hrmp.hrss.business.domain.search.service.common;

import kd.bos.orm.datasync.DtsAccountPower;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.service.query.es.EsTokenizerType;
import kd.hrmp.hrss.business.domain.search.service.es.SmartSearchEsEsStorage;

public class DataSyncCheckUtil {
    /**
     * 判断账套是否启用DTS
     * @return
     */
    public static boolean dtsEnable(){
        return DtsAccountPower.isAccountDtsEnable();
    }

    /**
     * 判断 elasticsearch.server.hr 配置项 是否配置
     * @return
     */
    public static boolean esServiceConfig(){
        String key = "elasticsearch.server.hr";
        String value = System.getProperty(key);
        // A missing property and an empty value both count as not configured.
        return StringUtils.isNotEmpty(value);
    }

    /**
     * 判断同步位置的分析器是否都存在，必须都存在，才可用
     * @return
     */
    public static boolean checkEsAnalyzer(){
        SmartSearchEsEsStorage esEsStorage = new SmartSearchEsEsStorage();
        // Both analyzers must exist; the second lookup is skipped when the first one fails.
        return esEsStorage.existsAnalyzer(EsTokenizerType.IKMAXWORD.toString()) &&
                esEsStorage.existsAnalyzer(EsTokenizerType.IKSMART.toString());
    }
}
