/*
 * Turns a natural-language search request into a query filter through a GPT service, then prunes
 * the filter down to the allowed dictionary keys. getQFilterByGpt checks the system switches and
 * collects the "k" value of each relation map as an allowed key. It then sends the request either
 * to a customer extension plugin or to the platform prompt service. It unwraps the reply with
 * processGptResp, parses it into a QFilter and prunes it with processQFilterByExt or
 * processQFilterByHR. Each path returns null when GPT is off, the reply is empty, or nothing
 * useful remains after pruning.
 */
package kd.hrmp.hrss.business.domain.search.service.ai;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hrss.business.domain.search.service.common.SystemParamUtil;
import kd.sdk.hr.hrmp.hrss.extpoint.IGptCustomPlugin;

public class SmartSearchGptService implements IGptCustomPlugin {

    private static final Log LOGGER = LogFactory.getLog(SmartSearchGptService.class);

    /**
     * AI服务类中，进行AI分析
     *
     * @param input            请求字符串
     * @param wordPropRelation 字典词-FilterKey 关联关系
     */
    public static QFilter getQFilterByGpt(String input, List<Map<String, String>> wordPropRelation, long promptId) {
        LOGGER.info("getQFilterByGpt.input:{},promptId:{}，wordPropRelation:{}", input, promptId, wordPropRelation);
        // GPT being off is checked before any validation, so an empty relation list is only
        // rejected when GPT is enabled.
        if (!SystemParamUtil.gptEnable()) {
            return null;
        }

        long start = System.currentTimeMillis();
        if (CollectionUtils.isEmpty(wordPropRelation)) {
            throw new KDBizException("getQFilterByGpt.wordPropRelation is Empty!");
        }
        List<String> wordKeys = Lists.newArrayListWithExpectedSize(16);
        // Only the "k" entry of each relation map is kept; these keys are the properties the
        // pruning step lets through.
        wordPropRelation.forEach(propRelationMap -> wordKeys.add(propRelationMap.get("k")));

        //客户GPT能力
        if (SystemParamUtil.useCustomerGpt()) {
            // An instance of this class, whose own getGptSQLResult returns null, is handed to the
            // plugin proxy together with the extension point's interface and name.
            HRPluginProxy<IGptCustomPlugin> proxy = new HRPluginProxy<>(new SmartSearchGptService(), IGptCustomPlugin.class, "kd.sdk.hr.hrmp.hrss.extpoint.IGptCustomPlugin", null);
            List<QFilter> callAfter = proxy.callReplace(plugin -> plugin.getGptSQLResult(input, wordPropRelation));
            LOGGER.info("getQFilterByGpt.callAfter");
            if (CollectionUtils.isEmpty(callAfter)) {
                return null;
            }
            long end = System.currentTimeMillis();
            LOGGER.info("getQFilterByGpt.result.IGptCustomPlugin promptObj :{}; total cost:{};", SerializationUtils.toJsonString(callAfter.get(0)), (end - start));
            // Only the first filter the plugin returns is used.
            return processQFilterByExt(callAfter.get(0), wordKeys);
        } else if (SystemParamUtil.useBosGpt()) {
            // A promptId of 0 counts as missing, because the platform service needs a real prompt
            // to call.
            if(promptId == 0){
                throw new KDBizException("getQFilterByGpt.promptId is Empty!");
            }
            //基于BOS的GPT能力
            Map<String, String> paramMap = Maps.newHashMapWithExpectedSize(2);
            paramMap.put("wordPropRelation", SerializationUtils.toJsonString(wordPropRelation));
            // The relation list goes to the prompt as a JSON string under "wordPropRelation", next
            // to the prompt id and the raw input.
            Object promptObj = HRMServiceHelper.invokeBizService("ai", "gai", "GaiPromptService",
                    "syncCall", new Object[]{promptId, input, paramMap});
            long end = System.currentTimeMillis();
            LOGGER.info("getQFilterByGpt.result promptObj :{}; total cost:{}",
                    SerializationUtils.toJsonString(promptObj), (end - start));
            try {
                String data = processGptResp(promptObj);
                if (!HRStringUtils.isNotEmpty(data)) {
                    return null;
                }
                QFilter qFilter = QFilter.of(data);
                return processQFilterByHR(qFilter, wordKeys);
            } catch (Exception exception) {
                LOGGER.error("getQFilterByGpt:", exception);
            }
        }
        return null;
    }

    @ExcludeFromJacocoGeneratedReport
    private static String processGptResp(Object promptObj) {
        // Expected reply shape: a map with errCode equal to the string "0" and a data map holding
        // the model text under "llmValue".
        if (!(promptObj instanceof Map)) {
            return null;
        }
        Map<String, Object> promptMap = (Map<String, Object>) promptObj;
        if (!"0".equals(promptMap.get("errCode"))) {
            return null;
        }
        Map<String, Object> dataMap = (Map<String, Object>) promptMap.get("data");
        if (dataMap == null || dataMap.isEmpty()) {
            return null;
        }
        String llmValueOrg = (String) dataMap.getOrDefault("llmValue", "");
        // The "```json" marker is removed before the bare fences; in the other order its "json"
        // text would be left behind. For example, ```json{"result":"a = 1"}``` becomes
        // {"result":"a = 1"}, and the method returns a = 1.
        String llmValue = llmValueOrg.replace("```json", "").replace("```", "");
        if (StringUtils.isEmpty(llmValue)) {
            return null;
        }
        try {
            Map<String, Object> valueMap = SerializationUtils.fromJsonString(llmValue, Map.class);
            // The filter text is taken from the "result" field of the model's JSON.
            return (String) valueMap.get("result");
        } catch (Exception exception) {
            LOGGER.error("getQFilterByGpt.parse prompt result llmValue error", exception);
            return null;
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private static QFilter processQFilterByHR(QFilter qFilter, List<String> wordKeys) {
        if (qFilter == null || CollectionUtils.isEmpty(wordKeys)) {
            return null;
        }
        LOGGER.info("SmartSearchGptService.processGptResp.qFilter:{},wordKeys：{}", qFilter, wordKeys);
        QFilterByHRFunction qFilterFunction = new QFilterByHRFunction(wordKeys);
        // The filter is transformed, and the transform is applied once more to that result; only
        // the second result is checked and returned.
        QFilter trans = qFilter.trans(qFilterFunction);
        QFilter reTrans = trans.trans(qFilterFunction);
        // A result whose property is "1" and that has no nested conditions is treated as carrying
        // no real condition, so null is returned.
        if (reTrans != null && (!HRStringUtils.equals(reTrans.getProperty(), "1") || !CollectionUtils.isEmpty(reTrans.getNests(false)))) {
            return reTrans;
        }
        return null;
    }

    @ExcludeFromJacocoGeneratedReport
    private static QFilter processQFilterByExt(QFilter qFilter, List<String> wordKeys) {
        if (qFilter == null || CollectionUtils.isEmpty(wordKeys)) {
            return null;
        }
        LOGGER.info("SmartSearchGptService.processGptResp.qFilter:{},wordKeys：{}", qFilter, wordKeys);
        QFilterFunction qFilterFunction = new QFilterFunction(wordKeys);
        QFilter trans = qFilter.trans(qFilterFunction);
        // If the first pass leaves nothing, there is nothing for the second pass to work on, so
        // null is returned at once.
        if (trans == null) {
            return null;
        }
        QFilter reTrans = trans.trans(qFilterFunction);
        if (reTrans != null && (!HRStringUtils.equals(reTrans.getProperty(), "1") || !CollectionUtils.isEmpty(reTrans.getNests(false)))) {
            return reTrans;
        }
        return null;
    }

    @Override
    public QFilter getGptSQLResult(String input, List<Map<String, String>> wordPropRelation) {
        return null;
    }
}
