// Stand-in for the host platform's ORM settings (kd.bos.orm.config.ORMConfig): switches read from System properties.
package kd.bos.orm.config;

public class ORMConfig {

    /**
     * Whether ORM filter handling writes its log records; System property orm.log.record (default false).
     */
    public static final ConfigItem LOG_RECORD = new ConfigItem("orm.log.record", false);

    public static class ConfigItem {

        private final String key;

        private final boolean defaultValue;

        ConfigItem(String key, boolean defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }

        public boolean getBoolean() {
            String value = System.getProperty(key);
            return value == null || value.trim().isEmpty() ? defaultValue : Boolean.parseBoolean(value.trim());
        }
    }
}
