// Stand-in for the host platform's DTS config snapshot (kd.bos.dts.init.DtsSnapConfigDao): reads the configs in
// t_dts_datasyncconfig and keeps, in memory, the configs as the DTS monitor last sent them, so that a caller can
// see which configs changed and have not been sent yet.
package kd.bos.dts.init;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class DtsSnapConfigDao {

    public static final DtsSnapConfigDao instance = new DtsSnapConfigDao();

    private static final String[] COLUMNS = {"fid", "fentitynumber", "fdestinationtype", "fregion", "fbusinesstype",
            "fmappingrule", "fentityfields", "fenable", "ftimingsequence"};

    private static final String SELECT_SQL = "select " + String.join(",", COLUMNS) + " from t_dts_datasyncconfig";

    /** Configs by fid, as last sent. */
    private Map<Long, Map<String, Object>> snapshot = new HashMap<>();

    /**
     * Ids of the configs of this entity, destination, region and mapping rule that were added, changed or deleted
     * since the monitor last sent them; empty when every change has been sent.
     */
    public List<Long> getDtsConfigChanged(String entityNumber, String destType, String region, String mappingRule) {
        Map<Long, Map<String, Object>> current = queryConfigs(
                SELECT_SQL + " where fentitynumber = ? and fdestinationtype = ? and fregion = ? and fmappingrule = ?",
                new Object[] {entityNumber, destType, region, mappingRule});
        Map<Long, Map<String, Object>> sent = getSnapshot();
        List<Long> changed = new ArrayList<>();
        for (Map.Entry<Long, Map<String, Object>> entry : current.entrySet()) {
            if (!Objects.equals(entry.getValue(), sent.get(entry.getKey()))) {
                changed.add(entry.getKey());
            }
        }
        for (Map.Entry<Long, Map<String, Object>> entry : sent.entrySet()) {
            Map<String, Object> config = entry.getValue();
            if (!current.containsKey(entry.getKey()) && Objects.equals(entityNumber, config.get("fentitynumber"))
                    && Objects.equals(destType, config.get("fdestinationtype"))
                    && Objects.equals(region, config.get("fregion"))
                    && Objects.equals(mappingRule, config.get("fmappingrule"))) {
                changed.add(entry.getKey());
            }
        }
        return changed;
    }

    /** Every stored config, by fid; each config maps the lower-case column names to their values. */
    public Map<Long, Map<String, Object>> queryAllConfigs() {
        return queryConfigs(SELECT_SQL, new Object[0]);
    }

    public synchronized Map<Long, Map<String, Object>> getSnapshot() {
        return snapshot;
    }

    public synchronized void saveSnapshot(Map<Long, Map<String, Object>> configs) {
        this.snapshot = new HashMap<>(configs);
    }

    private static Map<Long, Map<String, Object>> queryConfigs(String sql, Object[] params) {
        return DB.query(DBRoute.basedata, sql, params, (ResultSet rs) -> {
            Map<Long, Map<String, Object>> configs = new LinkedHashMap<>();
            while (rs.next()) {
                Map<String, Object> config = new LinkedHashMap<>();
                for (String column : COLUMNS) {
                    config.put(column, "fid".equals(column) ? (Object) rs.getLong(column) : rs.getString(column));
                }
                configs.put(rs.getLong("fid"), config);
            }
            return configs;
        });
    }
}
