// Stand-in for the host platform's DTS config monitor (kd.bos.dts.service.DtsConfigMonitor): queryAndSend() reads
// the stored configs, starts the full sync of every config that became enabled since the last send, and records
// the configs as sent. The stand-in does not move entity data yet: a full sync here only marks the config as
// running while it is handed over.
package kd.bos.dts.service;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dts.init.DtsSnapConfigDao;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DtsConfigMonitor {

    private static final Log LOGGER = LogFactory.getLog(DtsConfigMonitor.class);

    private static final DtsConfigMonitor INSTANCE = new DtsConfigMonitor();

    private final Set<String> runningFullSyncs = ConcurrentHashMap.newKeySet();

    public static DtsConfigMonitor get() {
        return INSTANCE;
    }

    public synchronized void queryAndSend() {
        DtsSnapConfigDao dao = DtsSnapConfigDao.instance;
        Map<Long, Map<String, Object>> configs = dao.queryAllConfigs();
        Map<Long, Map<String, Object>> sent = dao.getSnapshot();
        int started = 0;
        for (Map.Entry<Long, Map<String, Object>> entry : configs.entrySet()) {
            Map<String, Object> previous = sent.get(entry.getKey());
            boolean enabled = "1".equals(entry.getValue().get("fenable"));
            boolean wasEnabled = previous != null && "1".equals(previous.get("fenable"));
            if (enabled && !wasEnabled) {
                fullSync(entry.getValue());
                started++;
            }
        }
        dao.saveSnapshot(configs);
        LOGGER.info("DtsConfigMonitor queryAndSend: {} configs sent, {} full syncs started", configs.size(), started);
    }

    /**
     * Whether the full sync of this config (entity, region, destination type code, mapping rule) is running.
     */
    public boolean isFullSyncRunning(String entityNumber, String region, String destType, String mappingRule) {
        return runningFullSyncs.contains(key(entityNumber, region, destType, mappingRule));
    }

    private void fullSync(Map<String, Object> config) {
        String key = key((String) config.get("fentitynumber"), (String) config.get("fregion"),
                (String) config.get("fdestinationtype"), (String) config.get("fmappingrule"));
        runningFullSyncs.add(key);
        try {
            LOGGER.info("DtsConfigMonitor full sync of entity {} to {} (business type {}, mapping rule {}), fields: {}",
                    config.get("fentitynumber"), config.get("fdestinationtype"), config.get("fbusinesstype"),
                    config.get("fmappingrule"), config.get("fentityfields"));
        } finally {
            runningFullSyncs.remove(key);
        }
    }

    private static String key(String entityNumber, String region, String destType, String mappingRule) {
        return entityNumber + "|" + region + "|" + destType + "|" + mappingRule;
    }
}
