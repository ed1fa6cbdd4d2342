/*
 * Writes, toggles and removes full-text data-sync rows in t_dts_datasyncconfig on the basedata
 * route. After each change it calls DtsConfigMonitor.queryAndSend so the new configuration is
 * picked up. Disable and delete match rows by region, business type, mapping rule and the
 * full-text destination type, and do nothing when the mapping rule is empty. deleteDtsConfig also
 * blocks until DtsSnapConfigDao reports no pending change for the entity and rule.
 */
package kd.hrmp.hrss.business.domain.search.service.datasync;

import java.sql.ResultSet;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dts.configoperator.DtsConfigOperatorInfo;
import kd.bos.dts.enmu.DtsDestTypeEnum;
import kd.bos.dts.init.DtsSnapConfigDao;
import kd.bos.dts.operator.DtsConfigOperatorImpl;
import kd.bos.dts.service.DtsConfigMonitor;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 数据变更配置服务
 */
public class DtsService {

    private static final Log LOGGER = LogFactory.getLog(DtsService.class);

    /**
     * 保存同步数据配置
     *
     * @param dtsConfigInfoList        dtsConfigInfoList 数据变更配置信息
     */
    public static void saveDtsConfig(List<DtsConfigOperatorInfo> dtsConfigInfoList) {
        // Every item is checked before any insert, so if checkParams throws for any item, no row
        // is written.
        for (DtsConfigOperatorInfo dtsConfigInfo : dtsConfigInfoList) {
            DtsConfigOperatorImpl.checkParams(dtsConfigInfo);
        }
        // One timestamp is shared by all rows of the batch, and the monitor is notified once,
        // after the last insert.
        Date createTime = new Date();
        for (DtsConfigOperatorInfo dtsConfigInfo : dtsConfigInfoList) {
            insertDataSyncConfig(dtsConfigInfo, createTime);
        }
        LOGGER.info("saveDtsConfig success");
        DtsConfigMonitor.get().queryAndSend();
    }

    private static void insertDataSyncConfig(DtsConfigOperatorInfo info, Date createTime) {
        long id = IDService.get().genLongId();
        String mappingRule = info.getMappingRule();
        // A null or whitespace-only rule is stored as a single space rather than as null or "".
        if (mappingRule == null || (mappingRule.trim()).equals("")) {
            mappingRule = " ";
        }
        // Entity fields are stored as one comma-separated string, e.g. ["name","number"] becomes
        // "name,number".
        String entityFields = StringUtils.join(info.getEntityFields(), ",");

        String sql = "insert into t_dts_datasyncconfig(fentitynumber,fdestinationtype,fregion,fbusinesstype,fmappingrule,fentityfields,fenable,ftimingsequence,fid,fcreatetime) values(?,?,?,?,?,?,?,?,?,?)";
        DB.update(DBRoute.basedata, sql,
                new Object[] {info.getEntityNumber(), info.getDtsDestType().getCode(), info.getRegion(),
                        info.getBusinessType(), mappingRule, entityFields, info.getEnable(),
                        info.getTimingSequence(), id, createTime});
    }

    /**
     * 变更状态
     *
     * @param enable       状态
     * @param businessType 业务类型
     * @param region       业务节点
     * @param mappingRule  配置字段
     */
    public static void disableDtsConfig(boolean enable, String businessType, String region, String mappingRule) {
        if (HRStringUtils.isEmpty(mappingRule)) {
            return;
        }
        String fulltextCode = DtsDestTypeEnum.FULLTEXT.getCode();
        // The flag is stored as "1" or "0" and is applied to every matching row.
        String enableStr = enable?"1":"0";

        String sql =
                "update t_dts_datasyncconfig set fenable = ?  where fregion = ? and fbusinesstype = ? and fmappingrule= ? and fdestinationtype= ? ";
        DB.update(DBRoute.basedata, sql, new Object[] {enableStr, region, businessType, mappingRule, fulltextCode});
        DtsConfigMonitor.get().queryAndSend();
    }

    /**
     * 删除同步配置，并等待配置变更处理完毕
     */
    public static void deleteDtsConfig(String mainEntityNumber, String businessType, String region, String mappingRule) {
        if (HRStringUtils.isEmpty(mappingRule)) {
            return;
        }
        String fulltextCode = DtsDestTypeEnum.FULLTEXT.getCode();

        String querySql =
                "select fid from t_dts_datasyncconfig where fregion = ? and fbusinesstype = ? and fmappingrule= ? and fdestinationtype= ? ";
        // ResultSet::next yields true when the query returns at least one row.
        boolean existsData = HRDBUtil.query(DBRoute.basedata, querySql,
                new Object[] {region, businessType, mappingRule, fulltextCode}, ResultSet::next);
        LOGGER.info("deleteDtsConfig existsData:{}", existsData);
        // With no matching row nothing is deleted, the monitor is not notified and the method
        // returns without waiting.
        if (existsData) {
            String sql =
                    "delete from t_dts_datasyncconfig where fregion = ? and fbusinesstype = ? and fmappingrule= ? and fdestinationtype= ? ";
            DB.execute(DBRoute.basedata, sql, new Object[] {region, businessType, mappingRule, fulltextCode});

            DtsConfigMonitor.get().queryAndSend();
            LOGGER.info("deleteDtsConfig done:mappingRule{}", mappingRule);
            // Polls every 2 seconds (2,000,000,000 ns) on the calling thread and exits only once
            // getDtsConfigChanged returns an empty list.
            while (true) {
                List<?> changeList =
                        DtsSnapConfigDao.instance.getDtsConfigChanged(mainEntityNumber, fulltextCode, region,
                                mappingRule);
                if (changeList.isEmpty()) {
                    break;
                }
                LockSupport.parkNanos(2_000_000_000L);
            }
            LOGGER.info("deleteDtsConfig success:mappingRule{}", mappingRule);
        }

    }

}
