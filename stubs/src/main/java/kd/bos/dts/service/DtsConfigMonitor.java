// Stand-in for the host platform's DTS config monitor (kd.bos.dts.service.DtsConfigMonitor): queryAndSend() reads
// the stored configs, records them as sent and queues the full sync of every config that became enabled; the data
// of a config goes to the receiving side its business type registers in the classpath file dts/<type>.properties.
package kd.bos.dts.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dts.init.DtsSnapConfigDao;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DtsConfigMonitor {

    private static final Log LOGGER = LogFactory.getLog(DtsConfigMonitor.class);

    private static final DtsConfigMonitor INSTANCE = new DtsConfigMonitor();

    private final Set<String> runningFullSyncs = ConcurrentHashMap.newKeySet();

    /** Full syncs sent and not handed over yet, by business type and mapping rule. */
    private final Map<String, List<Map<String, Object>>> pendingFullSyncs = new LinkedHashMap<>();

    public static DtsConfigMonitor get() {
        return INSTANCE;
    }

    /**
     * Sends the stored configs. The configs of one business type and mapping rule that became enabled get one full
     * sync, which counts as running from now on and is handed over by runFullSyncs().
     */
    public synchronized void queryAndSend() {
        DtsSnapConfigDao dao = DtsSnapConfigDao.instance;
        Map<Long, Map<String, Object>> configs = dao.queryAllConfigs();
        Map<Long, Map<String, Object>> sent = dao.getSnapshot();
        Map<String, List<Map<String, Object>>> enabledByRule = new LinkedHashMap<>();
        for (Map.Entry<Long, Map<String, Object>> entry : configs.entrySet()) {
            Map<String, Object> previous = sent.get(entry.getKey());
            boolean enabled = "1".equals(entry.getValue().get("fenable"));
            boolean wasEnabled = previous != null && "1".equals(previous.get("fenable"));
            if (enabled && !wasEnabled) {
                enabledByRule.computeIfAbsent(ruleKey(entry.getValue()), k -> new ArrayList<>()).add(entry.getValue());
            }
        }
        dao.saveSnapshot(configs);
        enabledByRule.values().forEach(group -> runningFullSyncs.addAll(keys(group)));
        pendingFullSyncs.putAll(enabledByRule);
        LOGGER.info("DtsConfigMonitor queryAndSend: {} configs sent, {} full syncs queued", configs.size(),
                enabledByRule.size());
    }

    /**
     * The host's DTS works apart from the caller that sent the configs (whose scheduled task still updates its sync
     * record after the send); it has no thread here: this hands the queued full syncs over now, on the calling
     * thread, one after the other, skipping those whose configs are no longer enabled. A failing receiver is logged.
     * Returns the number of full syncs handed over.
     */
    public int runFullSyncs() {
        List<List<Map<String, Object>>> fullSyncs;
        synchronized (this) {
            fullSyncs = new ArrayList<>(pendingFullSyncs.values());
            pendingFullSyncs.clear();
        }
        int handedOver = 0;
        for (List<Map<String, Object>> group : fullSyncs) {
            Map<Long, Map<String, Object>> sent = DtsSnapConfigDao.instance.getSnapshot();
            Map<String, Object> config = group.get(0);
            try {
                if (group.stream().map(each -> sent.get(each.get("fid")))
                        .anyMatch(each -> each != null && "1".equals(each.get("fenable")))) {
                    LOGGER.info("DtsConfigMonitor full sync of business type {}, mapping rule {}, entities {}",
                            config.get("fbusinesstype"), config.get("fmappingrule"),
                            group.stream().map(each -> each.get("fentitynumber")).collect(Collectors.toList()));
                    handedOver++;
                    send(config, "fullsync");
                }
            } catch (RuntimeException e) {
                LOGGER.error("DtsConfigMonitor full sync of mapping rule " + config.get("fmappingrule") + " failed", e);
            } finally {
                runningFullSyncs.removeAll(keys(group));
            }
        }
        return handedOver;
    }

    /**
     * Whether the full sync of this config (entity, region, destination type code, mapping rule) is running.
     */
    public boolean isFullSyncRunning(String entityNumber, String region, String destType, String mappingRule) {
        return runningFullSyncs.contains(key(entityNumber, region, destType, mappingRule));
    }

    /**
     * Called by the ORM after rows of an entity were saved or deleted (changeType "insert", "update" or "delete"):
     * every sent, enabled config of that entity gets the change at once, once per business type and mapping rule. A
     * failing receiver is logged; the ORM's write stands.
     */
    public void dataChanged(String entityNumber, String changeType, List<Object> pks) {
        if (pks.isEmpty()) {
            return;
        }
        Set<String> sentRules = new HashSet<>();
        for (Map<String, Object> config : DtsSnapConfigDao.instance.getSnapshot().values()) {
            if (entityNumber.equalsIgnoreCase((String) config.get("fentitynumber")) && "1".equals(config.get("fenable"))
                    && sentRules.add(ruleKey(config))) {
                try {
                    send(config, "change", entityNumber, changeType, new ArrayList<>(pks));
                } catch (RuntimeException e) {
                    LOGGER.error("DtsConfigMonitor change of " + entityNumber + " to mapping rule " + config.get("fmappingrule")
                            + " failed", e);
                }
            }
        }
    }

    private static List<String> keys(List<Map<String, Object>> configs) {
        return configs.stream().map(config -> key((String) config.get("fentitynumber"), (String) config.get("fregion"),
                (String) config.get("fdestinationtype"), (String) config.get("fmappingrule"))).collect(Collectors.toList());
    }

    /**
     * Calls the receiver's static method registered under methodKey with the config's key (its mapping rule without
     * the registered prefix) followed by args.
     */
    private static void send(Map<String, Object> config, String methodKey, Object... args) {
        String businessType = (String) config.get("fbusinesstype");
        Properties receiver = loadReceiver(businessType);
        if (receiver == null) {
            LOGGER.warn("DtsConfigMonitor: no receiver registered for business type {}", businessType);
            return;
        }
        String rule = (String) config.get("fmappingrule");
        String prefix = receiver.getProperty("mappingrule.prefix", "");
        Object[] callArgs = new Object[args.length + 1];
        callArgs[0] = rule.startsWith(prefix) ? rule.substring(prefix.length()) : rule;
        System.arraycopy(args, 0, callArgs, 1, args.length);
        try {
            Class<?> receiverClass = Class.forName(receiver.getProperty("receiver"));
            String methodName = receiver.getProperty(methodKey);
            for (Method method : receiverClass.getMethods()) {
                if (method.getName().equals(methodName) && Modifier.isStatic(method.getModifiers())
                        && method.getParameterCount() == callArgs.length) {
                    method.invoke(null, callArgs);
                    return;
                }
            }
            throw new IllegalStateException("DTS receiver " + receiverClass.getName() + " has no static method "
                    + methodName + " with " + callArgs.length + " parameters");
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Properties loadReceiver(String businessType) {
        InputStream stream = DtsConfigMonitor.class.getClassLoader().getResourceAsStream("dts/" + businessType + ".properties");
        if (stream == null) {
            return null;
        }
        try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            Properties properties = new Properties();
            properties.load(reader);
            return properties;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String ruleKey(Map<String, Object> config) {
        return config.get("fbusinesstype") + "|" + config.get("fmappingrule");
    }

    private static String key(String entityNumber, String region, String destType, String mappingRule) {
        return entityNumber + "|" + region + "|" + destType + "|" + mappingRule;
    }
}
