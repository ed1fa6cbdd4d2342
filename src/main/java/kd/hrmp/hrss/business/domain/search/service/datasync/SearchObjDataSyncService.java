/*
 * Sets up and manages full-text synchronisation of a search object into Elasticsearch through DTS
 * configuration. startFullSync checks the ES and DTS prerequisites, and refuses to run while a
 * full sync exists or another caller holds the object's distributed lock. It then creates the
 * index mapping and rebuilds the DTS configs. Every DTS call is keyed by the mapping rule built
 * from the search object number, with region hr and the business type code, so isFullSync,
 * stopIncrement and deleteDtsConfig address the configs that saveDtsConfig writes.
 */
package kd.hrmp.hrss.business.domain.search.service.datasync;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.dts.business.spi.DtsBusinessType;
import kd.bos.dts.configoperator.DtsConfigOperator;
import kd.bos.dts.configoperator.DtsConfigOperatorFactory;
import kd.bos.dts.configoperator.DtsConfigOperatorInfo;
import kd.bos.dts.enmu.DtsDestTypeEnum;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.util.EsCommonUtils;
import kd.hrmp.hrss.business.domain.search.service.common.DataSyncCheckUtil;
import kd.hrmp.hrss.business.domain.search.service.common.HRContextCache;

import org.apache.curator.shaded.com.google.common.collect.Maps;

/**
 * HR统一智能搜索dts同步具体实现类
 */
public class SearchObjDataSyncService implements IDtsDataSyncService {
    private static final Log LOGGER = LogFactory.getLog(SearchObjDataSyncService.class);
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile SearchObjDataSyncService instance = null;

    private SearchObjDataSyncService() {
    }

    public static SearchObjDataSyncService getInstance() {
        if (instance == null) {
            synchronized (SearchObjDataSyncService.class) {
                if (instance == null) {
                    instance = new SearchObjDataSyncService();
                }
            }
        }
        return instance;
    }

    /**
     * 全量同步逻辑：
     * 1.检验参数，包括ES服务、DTS服务等
     * 2.执行成功后创建createMapping
     * 3.保存dts任务
     * @param searchObjId    :智能搜索对象ID
     * @param searchObjNumber:智能搜索对象编码
     * @throws KDBizException
     */
    @Override
    public int startFullSync(Long searchObjId, String searchObjNumber, Long synRecordId) throws KDBizException {
        long startTime = System.currentTimeMillis();
        LOGGER.info("SS_DTS_SFS searchObjId:{},searchObjNumber:{},startTime:{}", searchObjId, searchObjNumber, startTime);
        // Prerequisites are checked in order, and the first failing one aborts before any lock or
        // index work.
        if (!DataSyncCheckUtil.esServiceConfig()) {
            throw new KDBizException("elasticsearch.server.hr the fulltext service is not configured");
        }
        if (!DataSyncCheckUtil.dtsEnable()) {
            throw new KDBizException("DTS not enabled");
        }
        if (!DataSyncCheckUtil.checkEsAnalyzer()) {
            throw new KDBizException(ResManager.loadKDString("请检查ES服务器是否安装ik_smart，ik_max_word分词器。", "SearchObjDataSyncService_3",
                    "hrmp-hrss-business", new Object[0]));
        }
        HRComplexObjContext context = HRContextCache.getComplexObjContext(searchObjId);
        if (context == null) {
            throw new KDBizException("search object error");
        }
        // A full sync already recorded for this object's mapping rule blocks a new run.
        if (isFullSync(searchObjNumber, context.getEntityNumber())) {
            throw new KDBizException(ResManager.loadKDString("全量同步中，请稍后重试。", "SearchObjDataSyncService_2", "hrmp-hrss-business", new Object[0]));
        }

        String mappingRule = getMappingRule(searchObjNumber); //搜索对象mapping 规则
        String businessType = getBusinessTypeCode();//自定义的BusinessTypeCode，hrss_searchobj
        // The lock is named per search object, so syncs of different objects do not contend with
        // each other.
        String lockKey = EsCommonUtils.getLockPath("hr", searchObjNumber) + "_lock"; //锁名称
        DLock lock = DLock.create(lockKey);
        try {
            boolean locked = lock.tryLock();
            // Throwing here still runs the finally block; any failure of its unlock call is only
            // logged.
            if (!locked) {
                throw new KDBizException(ResManager.loadKDString("全量同步中，无法获取锁，请稍后重试。", "SearchObjDataSyncService_1", "hrmp-hrss-business", new Object[0]));
            }
            IEsOperateService esOperateService = new SearchObjEsOperateService();
            // The index name includes synRecordId, so each sync record gets its own index name.
            String indexName = EsCommonUtils.getSearchObjEsIndexName("hr", searchObjId, synRecordId);
            // The mapping is created first; if it fails, saveDtsConfig is never reached and the
            // existing DTS configs stay untouched.
            esOperateService.createMapping(context, indexName);
            LOGGER.info("SS_DTS_SFS create Mapping success,indexName:{}", indexName);
            saveDtsConfig(mappingRule, businessType, context);
            LOGGER.info("SS_DTS_SFS dts config save success,mappingRule:{}", mappingRule);
        } catch (KDBizException e) {
            LOGGER.error("SS_DTS_SFS_exception: ", e);
            throw e;
        } catch (Exception e) {
            LOGGER.error("SS_DTS_SFS_exception:", e);
            throw new KDBizException(ResManager.loadKDString("同步ES数据报错，请联系管理员。", "SearchObjDataSyncService_0", "hrmp-hrss-business", new Object[0]));
        } finally {
            // Unlock errors are logged and swallowed so they never replace the outcome of the try
            // block.
            try {
                lock.unlock();
            } catch (Exception ignore) {
                LOGGER.error("SS_DTS_SFS lock.unlock()_exception: {}", CommonUtil.getStackTrace(ignore));
            }
        }
        long endTime = System.currentTimeMillis();
        LOGGER.info("SS_DTS_SFS searchObjNumber:{}, total time:{} ms", searchObjNumber, (endTime - startTime));
        // Always returns 0 when no exception is thrown.
        return 0;
    }


    /**
     * 是否全量同步了
     * @param searchObjNumber
     */
    @Override
    public boolean isFullSync(String searchObjNumber, String mainEntityName) {
        String mappingRule = getMappingRule(searchObjNumber);//搜索对象mapping 规则
        DtsConfigOperator dtsConfigOperator = DtsConfigOperatorFactory.getDefault();
        LOGGER.info("check full sync ,mainEntityName:{}, mappingRule:{}", mainEntityName, mappingRule);
        // Asks DTS whether a full sync exists for the main entity, region hr, the full-text
        // destination and this object's mapping rule.
        return dtsConfigOperator.isFullSync(mainEntityName, "hr", DtsDestTypeEnum.FULLTEXT.getCode(), mappingRule);
    }

    @Override
    public void stopIncrement(String searchObjNumber, String mainEntityName) {
        String mappingRule = getMappingRule(searchObjNumber);//搜索对象mapping 规则
        String businessType = getBusinessTypeCode();//自定义的BusinessTypeCode，hrss_searchobj
        LOGGER.info("deleteDtsConfig:mappingRule:{}", mappingRule);
        // Disables the configs for this business type, region and mapping rule instead of deleting
        // them as deleteDtsConfig does.
        DtsService.disableDtsConfig(false, businessType, "hr", mappingRule);
    }

    @Override
    public void deleteDtsConfig(String searchObjNumber, String mainEntityName) {
        String mappingRule = getMappingRule(searchObjNumber);//搜索对象mapping 规则
        String businessType = getBusinessTypeCode();//自定义的BusinessTypeCode，hrss_searchobj
        LOGGER.info("deleteDtsConfig:mappingRule:{}", mappingRule);
        // Uses the same mapping rule and business type as saveDtsConfig, so it targets what a full
        // sync saved under that main entity.
        DtsService.deleteDtsConfig(mainEntityName, businessType, "hr", mappingRule);
    }

    /**
     * 获取自定义的BusinessType
     */
    private String getBusinessTypeCode() {
        // Delegates to SearchObjDtsBusinessType so the code hrss_searchobj is defined in one
        // place.
        DtsBusinessType dtsBusinessType = new SearchObjDtsBusinessType();
        return dtsBusinessType.getBusinessTypeCode();
    }

    /**
     * 保存同步任务
     */
    private void saveDtsConfig(String mappingRule, String businessType, HRComplexObjContext context) {
        String mainEntityNumber = context.getEntityNumber();
        LOGGER.info("deleteDtsConfig:mappingRule:{}", mappingRule);
        // Deletes the configs stored under the main entity and this rule before new ones are
        // built; configs of related entities are not named in this call.
        DtsService.deleteDtsConfig(mainEntityNumber, businessType, "hr", mappingRule);//先删除旧的
        Map<String, Set<String>> entityFieldMap = getQueryEntitySelectFields(context);
        List<DtsConfigOperatorInfo> configOperatorInfoList = new ArrayList<>(10);
        // One config is built per entity number; getQueryEntitySelectFields never stores a null
        // set, and a null one would simply be skipped.
        entityFieldMap.forEach((entityNumber, fieldSet) -> {
            DtsConfigOperatorInfo dtsConfOpInfo = getDtsConfigOperatorInfo(entityNumber, mappingRule, businessType, fieldSet);
            if (dtsConfOpInfo != null) {
                configOperatorInfoList.add(dtsConfOpInfo);
            }
        });
        LOGGER.info("saveDtsConfig:mappingRule:{}", mappingRule);
        DtsService.saveDtsConfig(configOperatorInfoList);
    }

    /**
     * Builds a map from entity number to the top-level fields DTS watches on that entity. Related
     * entities get their primary key plus the fields matched by their alias prefix. Whatever is
     * left goes to the main entity, without its primary key. Two aliases that point at the same
     * entity number share one set.
     */
    private Map<String, Set<String>> getQueryEntitySelectFields(HRComplexObjContext context) {
        Map<String, Set<String>> entityFieldMap = Maps.newHashMapWithExpectedSize(16);
        MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();
        Map<String, String> relEntityAliasMap = context.getJoinRelationList().stream()
                .collect(Collectors.toMap(HRComplexObjJoinRelation::getRelEntityAlias,
                        HRComplexObjJoinRelation::getRelEntityNumber));

        Set<String> setSelectField = Sets.newHashSetWithExpectedSize(10);
        List<HRComplexObjFieldInfo> complexObjFieldInfoList = context.getComplexObjFieldInfoList();
        for (HRComplexObjFieldInfo fieldInfo : complexObjFieldInfoList) {
            String fieldAlias = fieldInfo.getAlias();
            //fieldAlias,可能为 主实体.字段 同 关联对象.字段 的多层子字段，通过"."分割后
            //首段为关联对象别名时，取 关联对象别名.字段 两段
            //否则只取首段，表示主实体的该字段
            String[] aliasArr = fieldAlias.split("\\.");
            // E.g. with relation alias p, p.dept.name becomes p.dept and org.name becomes org; a
            // bare p with no second segment counts as a main entity field.
            if (aliasArr.length >= 2 && relEntityAliasMap.containsKey(aliasArr[0])) {
                fieldAlias = aliasArr[0] + "." + aliasArr[1];
            } else {
                fieldAlias = aliasArr[0];
            }
            setSelectField.add(fieldAlias);
        }

        Set<String> dealFieldSet = Sets.newHashSetWithExpectedSize(10);
        relEntityAliasMap.forEach((relEntityAlias, relEntityNumber) -> {
            // Metadata is loaded once per relation alias, even when several aliases share an
            // entity number.
            MainEntityType entityType = mainEntityTypeUtil.getMainEntityType(relEntityNumber);
            DataEntityPropertyCollection dataEntityPropertyCollection = entityType.getProperties();
            Set<String> entityFieldSet = entityFieldMap.get(relEntityNumber);
            if (entityFieldSet == null) {
                entityFieldSet = new HashSet<>(10);
            }
            //增加主键字段
            entityFieldSet.add(entityType.getPrimaryKey().getName());
            String prex = relEntityAlias + ".";
            Map<String, IDataEntityProperty> propertyMap = dataEntityPropertyCollection.stream()
                    .collect(Collectors.toMap(IMetadata::getName, Function.identity()));
            for (String fieldAlias : setSelectField) {
                // replace removes every occurrence of the prefix, not only the leading one. What
                // remains must be a top-level property name of the related entity; otherwise
                // propertyMap returns null and getName throws a NullPointerException.
                if (fieldAlias.startsWith(prex)) {
                    dealFieldSet.add(fieldAlias);
                    fieldAlias = fieldAlias.replace(prex, "");
                    IDataEntityProperty dataEntityProperty = propertyMap.get(fieldAlias);
                    entityFieldSet.add(dataEntityProperty.getName());
                }
            }
            entityFieldMap.put(relEntityNumber, entityFieldSet);
        });

        // Fields claimed by a relation prefix are removed, leaving only main entity fields for the
        // loop below.
        setSelectField.removeAll(dealFieldSet);

        String mainEntityName = context.getEntityNumber();
        MainEntityType mainEntityType = mainEntityTypeUtil.getMainEntityType(mainEntityName);
        DataEntityPropertyCollection mainDataEntityPropertyCollection = mainEntityType.getProperties();
        Set<String> entityFieldSet = entityFieldMap.get(mainEntityName);
        if (entityFieldSet == null) {
            entityFieldSet = new HashSet<>(16);
        }
        //不需要主键字段
        Map<String, IDataEntityProperty> mainPropertyMap = mainDataEntityPropertyCollection.stream()
                .collect(Collectors.toMap(IMetadata::getName, Function.identity()));
        for (String fieldAlias : setSelectField) {
            // The same precondition applies: each remaining alias must be a top-level property of
            // the main entity.
            IDataEntityProperty dataEntityProperty = mainPropertyMap.get(fieldAlias);
            entityFieldSet.add(dataEntityProperty.getName());
        }
        entityFieldMap.put(mainEntityName, entityFieldSet);
        return entityFieldMap;
    }

    private String getMappingRule(String searchObjNumber) {
        // Locale.ROOT keeps the rule locale-independent, e.g. number abc gives
        // hrsearchobjmapping#searchObjNumber=abc. Every DTS call in this class builds its rule
        // here so they all address the same configs.
        return String.format(Locale.ROOT, "hrsearchobjmapping#searchObjNumber=%s", searchObjNumber);
    }

    private DtsConfigOperatorInfo getDtsConfigOperatorInfo(String entityName, String mappingRule, String businessType,
                                                           Set<String> entityFieldSet) {
        if (entityFieldSet == null) {
            return null;
        }
        // Every config is enabled, targets full text in region hr, and has an empty timing
        // sequence.
        DtsConfigOperatorInfo info = new DtsConfigOperatorInfo();
        info.setRegion("hr");
        info.setEntityFields(entityFieldSet.toArray(new String[0]));
        info.setMappingRule(mappingRule);
        info.setEnable("1");
        info.setDtsDestType(DtsDestTypeEnum.FULLTEXT);
        info.setEntityNumber(entityName);
        info.setBusinessType(businessType);
        info.setTimingSequence("");
        return info;
    }

}
