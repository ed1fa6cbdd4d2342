// Stand-in for the host platform's DTS config operator (kd.bos.dts.operator.DtsConfigOperatorImpl): checks a config
// before it is stored and answers from the DTS monitor whether a config's full sync is running.
package kd.bos.dts.operator;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import kd.bos.dts.configoperator.DtsConfigOperator;
import kd.bos.dts.configoperator.DtsConfigOperatorInfo;
import kd.bos.dts.service.DtsConfigMonitor;
import kd.bos.exception.KDBizException;

public class DtsConfigOperatorImpl implements DtsConfigOperator {

    /**
     * Throws KDBizException naming the first missing or invalid item of the config.
     */
    public static void checkParams(DtsConfigOperatorInfo info) {
        if (info == null) {
            throw new KDBizException("dts config is null");
        }
        if (StringUtils.isBlank(info.getEntityNumber())) {
            throw new KDBizException("dts config: entityNumber is empty");
        }
        if (info.getDtsDestType() == null) {
            throw new KDBizException("dts config: dtsDestType is empty, entityNumber:" + info.getEntityNumber());
        }
        if (StringUtils.isBlank(info.getRegion())) {
            throw new KDBizException("dts config: region is empty, entityNumber:" + info.getEntityNumber());
        }
        if (StringUtils.isBlank(info.getBusinessType())) {
            throw new KDBizException("dts config: businessType is empty, entityNumber:" + info.getEntityNumber());
        }
        if (ArrayUtils.isEmpty(info.getEntityFields())) {
            throw new KDBizException("dts config: entityFields is empty, entityNumber:" + info.getEntityNumber());
        }
        if (!"1".equals(info.getEnable()) && !"0".equals(info.getEnable())) {
            throw new KDBizException("dts config: enable must be '1' or '0', entityNumber:" + info.getEntityNumber());
        }
    }

    @Override
    public boolean isFullSync(String entityNumber, String region, String destType, String mappingRule) {
        return DtsConfigMonitor.get().isFullSyncRunning(entityNumber, region, destType, mappingRule);
    }
}
